// Stand-in for the phone's API (Nokia Sound): plays nothing, keeps its state, tells its listener
// and prints one line each time it is started or stopped.
package com.nokia.mid.sound;

public class Sound {

  public static final int SOUND_PLAYING = 0;

  public static final int SOUND_STOPPED = 1;

  public static final int SOUND_UNINITIALIZED = 3;

  private int state = SOUND_UNINITIALIZED;

  private int length;

  private SoundListener listener;

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
    length = data.length;
    state = SOUND_STOPPED;
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public void play(int loop) {
    System.out.println("sound started: " + length + " bytes, " + (loop == 0 ? "looped" : "played " + loop + " time(s)"));
    setState(SOUND_PLAYING);
  }

  public void stop() {
    if (state == SOUND_PLAYING) {
      System.out.println("sound stopped: " + length + " bytes");
      setState(SOUND_STOPPED);
    }
  }

  private void setState(int newState) {
    state = newState;
    if (listener != null) {
      listener.soundStateChanged(this, newState);
    }
  }
}
