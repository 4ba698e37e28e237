import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Splash, menu, options and the settings kept in rec_bool; each test starts and ends on the menu, all on. */
public class MenuTest {
  private static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
  private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, SELECT = Canvas.KEY_NUM5;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /** On/off shown for music, sound and vibra; the options screen must be shown. */
  private static int[] options() {
    // Samples x 81 at the same heights cursorRow checks for options rows with top 46, one per
    // setting, 12 pixels apart.
    Image img = Phone.frame();
    return new int[] {Phone.pixel(img, 81, 47), Phone.pixel(img, 81, 59), Phone.pixel(img, 81, 71)};
  }

  /** Starts the MIDlet again, as the host does on a resume, and waits for the new menu. */
  private static void restart() {
    Object old = Phone.screen();
    Phone.onEventThread(() -> {
      ((PuzzleMIDlet) MIDletBridge.getCurrentMIDlet()).startApp();
      return null;
    });
    // A new screen alone is not enough; the wait also needs the new menu painted with its cursor
    // on the first row.
    Phone.await(() -> Phone.screen() != old && Phone.cursorRow(Phone.frame(), 34) == 0);
  }

  @Test
  public void splashRunsToMenuAndMusicStarts() {
    assertEquals(0, Phone.cursorRow(Phone.frame(), 34));
    assertTrue(Phone.count("Sound.play(1)") >= 1);
  }

  @Test
  public void cursorMovesOverFiveItemsAndStopsAtTheEnds() {
    // -2 moves down like DOWN and -1 up like UP; the cursor clamps at rows 0 and 4, so the fifth
    // and tenth keys leave it in place.
    int[] keys = {DOWN, -2, DOWN, -2, DOWN, UP, -1, UP, -1, UP};
    int[] rows = {1, 2, 3, 4, 4, 3, 2, 1, 0, 0};
    for (int i = 0; i < keys.length; i++) {
      Phone.press(keys[i]);
      assertEquals("after key " + i, rows[i], Phone.cursorRow(Phone.frame(), 34));
    }
  }

  @Test
  public void optionsToggleMusicSoundAndVibra() {
    Phone.press(DOWN, SELECT);
    assertEquals(0, Phone.cursorRow(Phone.frame(), 46));
    assertArrayEquals(new int[] {Phone.ON, Phone.ON, Phone.ON}, options());
    int stops = Phone.count("Sound.stop()");
    // SELECT on the music row turns it off, which stops the tune once.
    Phone.press(SELECT);
    assertEquals(stops + 1, Phone.count("Sound.stop()"));
    // Besides SELECT, STAR, -6 and -5 also toggle the row under the cursor.
    Phone.press(DOWN, STAR);
    Phone.press(-2, -6);
    assertArrayEquals(new int[] {Phone.OFF, Phone.OFF, Phone.OFF}, options());
    Phone.press(-5, UP, SELECT, -1, SELECT);
    assertArrayEquals(new int[] {Phone.ON, Phone.ON, Phone.ON}, options());
    Phone.press(POUND);
    assertEquals(0, Phone.cursorRow(Phone.frame(), 34));
  }

  @Test
  public void settingsAreSavedAndReadOnTheNextStart() throws Exception {
    Phone.press(DOWN, SELECT, SELECT, DOWN, DOWN, SELECT);
    RecordStore store = RecordStore.openRecordStore("rec_bool", false);
    assertEquals(3, store.getNumRecords());
    // Records 1 to 3 hold music, sound and vibra, one byte each, 0 for off.
    assertArrayEquals(new byte[] {0, 1, 0}, new byte[] {store.getRecord(1)[0], store.getRecord(2)[0], store.getRecord(3)[0]});
    store.closeRecordStore();
    int tunes = Phone.count("Sound.play(1)");
    restart();
    // With music saved off, the restarted MIDlet plays no tune.
    assertEquals(tunes, Phone.count("Sound.play(1)"));
    Phone.press(DOWN, SELECT);
    assertArrayEquals(new int[] {Phone.OFF, Phone.ON, Phone.OFF}, options());
    // Turns music and vibra back on and restarts, so later tests start with all on.
    Phone.press(SELECT, DOWN, DOWN, SELECT, UP, UP, POUND);
    restart();
  }

  @Test
  public void controlsHelpAndAboutOpenAndHashComesBackToPlay() {
    Set<Integer> shown = new HashSet<>();
    shown.add(pixels(Phone.frame()));
    for (int item = 2; item <= 4; item++) {
      for (int i = 0; i < item; i++) Phone.press(DOWN);
      Phone.press(SELECT);
      Image img = Phone.frame();
      assertEquals(-1, Phone.cursorRow(img, 34));
      shown.add(pixels(img));
      Phone.press(POUND);
      assertEquals(0, Phone.cursorRow(Phone.frame(), 34));
    }
    assertEquals("menu, controls, help and about differ", 4, shown.size());
  }

  private static int pixels(Image img) {
    int[] rgb = new int[128 * 128];
    img.getRGB(rgb, 0, 128, 0, 0, 128, 128);
    return Arrays.hashCode(rgb);
  }

  @Test
  public void missingRecordsKeepTheirDefaults() throws Exception {
    try {
      RecordStore.deleteRecordStore("rec_bool");
    } catch (Exception none) {}
    RecordStore store = RecordStore.openRecordStore("rec_bool", true);
    // Only record 1 exists, setting music off; sound and vibra have no record and stay on.
    store.addRecord(new byte[] {0}, 0, 1);
    store.closeRecordStore();
    restart();
    Phone.press(DOWN, SELECT);
    assertArrayEquals(new int[] {Phone.OFF, Phone.ON, Phone.ON}, options());
    Phone.press(SELECT, POUND);
    restart();
  }
}
