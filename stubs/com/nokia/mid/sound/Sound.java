// Stand-in for Nokia's UI API Sound: the phone's speaker is not here and the tone data is not
// decoded, so play and stop print one line naming the call and its values.
package com.nokia.mid.sound;

public class Sound {
  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(byte[] data, int type) {
  }

  public void play(int loop) {
    System.out.println("Sound.play(" + loop + ")");
  }

  public void stop() {
    System.out.println("Sound.stop()");
  }
}
