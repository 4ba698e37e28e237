import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts PuzzleMIDlet in MicroEmulator's Headless host, once per JVM, hands it keys on the host's
 * event thread and paints the shown screen into an Image, as the player would see it.
 */
final class Phone {
  static final int RED = 0xff0000, BLUE = 0x0000ff, CURSOR = 0xc86400, ON = 0x00aa00, OFF = 0xaa00aa;
  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  static void start() throws Exception {
    final PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        synchronized (printed) { printed.write(b); }
        console.write(b);
      }
    }, true));
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PuzzleMIDlet"});
    await(() -> PuzzleMIDlet.display != null && screen() instanceof PuzzleCanvas && cursorRow(frame(), 34) == 0);
  }

  /** How often the stand-ins have printed this line. */
  static int count(String line) {
    String all;
    synchronized (printed) { all = printed.toString(); }
    return all.split(java.util.regex.Pattern.quote(line + System.lineSeparator()), -1).length - 1;
  }

  static void await(BooleanSupplier state) {
    long deadline = System.currentTimeMillis() + 60000;
    while (!state.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static <T> T onEventThread(Callable<T> job) {
    FutureTask<T> task = new FutureTask<>(job);
    PuzzleMIDlet.display.callSerially(task);
    try { return task.get(60, TimeUnit.SECONDS); } catch (Exception e) { throw new AssertionError(e); }
  }

  static Displayable screen() { return PuzzleMIDlet.display.getCurrent(); }

  /** Presses and releases each key. */
  static void press(int... keys) {
    for (int key : keys) {
      onEventThread(() -> {
        Displayable s = screen();
        if (s instanceof GameScreen) {
          ((GameScreen) s).keyPressed(key);
          ((GameScreen) s).keyReleased(key);
        } else {
          ((PuzzleCanvas) s).keyPressed(key);
        }
        return null;
      });
    }
  }

  /** One paint of the shown screen; on the game screen that is one tick of the game. */
  static Image frame() {
    return onEventThread(() -> {
      Image img = Image.createImage(128, 128);
      Displayable s = screen();
      if (s instanceof GameScreen) ((GameScreen) s).paint(img.getGraphics());
      else ((PuzzleCanvas) s).paint(img.getGraphics());
      return img;
    });
  }

  static int pixel(Image img, int x, int y) {
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  /** The menu or options row the cursor stands on, rows 12 apart from top; -1 for none. */
  static int cursorRow(Image img, int top) {
    for (int i = 0; i < 5; i++) {
      if (pixel(img, 33, top + 1 + 12 * i) == CURSOR) return i;
    }
    return -1;
  }

  /** The cell [row, column] that a piece of this colour fills exactly, or null while it slides or falls. */
  static int[] find(Image img, int colour) {
    for (int r = 0; r < 8; r++) {
      for (int c = 0; c < 15; c++) {
        if (pixel(img, 4 + c * 8, 32 + r * 8) == colour && pixel(img, 11 + c * 8, 39 + r * 8) == colour) {
          return new int[] {r, c};
        }
      }
    }
    return null;
  }

  /**
   * Ticks the game until both pieces stand still on cells, the same in two frames running (the
   * frame of a win still shows the old level): {red row, red column, blue row, blue column}.
   */
  static int[] settle() {
    int[][] last = new int[1][];
    await(() -> {
      Image img = frame();
      int[] red = find(img, RED), blue = find(img, BLUE);
      int[] at = red == null || blue == null ? null : new int[] {red[0], red[1], blue[0], blue[1]};
      boolean still = at != null && Arrays.equals(at, last[0]);
      last[0] = at;
      return still;
    });
    return last[0];
  }

  /** Plays digit keys such as "686", each once the pieces stand still. */
  static int[] play(String keys) {
    int[] at = null;
    for (char key : keys.toCharArray()) {
      press(key);
      at = settle();
    }
    return at;
  }
}
