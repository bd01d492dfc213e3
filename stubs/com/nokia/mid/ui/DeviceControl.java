// Stand-in for the phone's API (Nokia UI): there is no vibra motor; starting it prints one line.
package com.nokia.mid.ui;

public class DeviceControl {

  public static void startVibra(int frequency, long duration) {
    System.out.println("vibra started: frequency " + frequency + ", " + duration + " ms");
  }
}
