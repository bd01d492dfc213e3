// Stand-in for the phone's API (Nokia Sound): told when a Sound starts or stops.
package com.nokia.mid.sound;

public interface SoundListener {

  void soundStateChanged(Sound sound, int event);
}
