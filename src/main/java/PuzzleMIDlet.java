/*
 * startApp builds the menu canvas, stores the Display in a static field that GameScreen uses to
 * switch screens, shows the menu and sets light 0 to level 100.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PuzzleMIDlet extends MIDlet {
  private static PuzzleCanvas menu;
  public static Display display;
  protected final void destroyApp(final boolean unconditional) {  }
  public final void quit() { notifyDestroyed(); }
  protected final void pauseApp() {  }
  protected final void startApp() {
    menu = new PuzzleCanvas(this);
    display = Display.getDisplay(this);
    display.setCurrent(menu);
    DeviceControl.setLights(0, 100);
  }
}
