/*
 * Starts the MIDlet and checks that pressing POUND on the menu ends it, so the emulator no longer
 * runs PuzzleMIDlet.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
  @Test
  public void hashOnTheMenuEndsTheMidlet() throws Exception {
    Phone.start();
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof PuzzleMIDlet);
    Phone.press(Canvas.KEY_POUND);
    Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof PuzzleMIDlet));
  }
}
