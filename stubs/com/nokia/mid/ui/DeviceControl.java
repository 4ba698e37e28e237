// Stand-in for Nokia's UI API DeviceControl: the phone's lights and vibra are not here, so each
// call prints one line naming it and its values.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void setLights(int num, int level) {
    System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
  }

  public static void startVibra(int freq, long duration) {
    System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
  }
}
