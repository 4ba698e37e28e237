import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test enters the game from the menu, on level 1: red starts at [3, 3], blue at [5, 3]. */
public class GameTest {
  private static final int[] LEVEL_1 = {3, 3, 5, 3}, LEVEL_2 = {3, 9, 3, 5}, LEVEL_12 = {3, 1, 2, 8};
  private static final String VIBRA = "DeviceControl.startVibra(20, 250)", TONE = "Sound.play(1)";

  /** The shown level's cells, [row][column] = {type, wall}, to be changed on the event thread. */
  private static int[][][] cells() throws Exception {
    Field field = GameScreen.class.getDeclaredField("cells");
    field.setAccessible(true);
    return (int[][][]) field.get(Phone.screen());
  }

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Before
  public void play() {
    if (Phone.screen() instanceof GameScreen) {
      Phone.press(Canvas.KEY_NUM0);
      Phone.await(() -> Phone.screen() instanceof PuzzleCanvas);
    }
    Phone.press(Canvas.KEY_NUM5);
    Phone.await(() -> Phone.screen() instanceof GameScreen);
  }

  @Test
  public void playShowsLevelOneWithBothPiecesOnTheirStarts() {
    assertArrayEquals(LEVEL_1, Phone.settle());
  }

  @Test
  public void directionKeyMovesBothAndAWallStopsOne() {
    assertArrayEquals(new int[] {3, 4, 5, 4}, Phone.play("6"));
    assertArrayEquals(LEVEL_1, Phone.play("4"));
    // blue's start cell has a wall on its left
    assertArrayEquals(new int[] {3, 2, 5, 3}, Phone.play("4"));
  }

  @Test
  public void pieceOnAnEmptyCellFallsVibratesAndBothRestart() {
    int falls = Phone.count(VIBRA);
    // red steps onto floor, blue off it
    assertArrayEquals(LEVEL_1, Phone.play("8"));
    assertEquals(falls + 1, Phone.count(VIBRA));
  }

  @Test
  public void bothOnTheirGoalsLoadsTheNextLevelWithTheTone() {
    int tones = Phone.count(TONE);
    assertArrayEquals(LEVEL_2, Phone.play("666"));
    assertEquals(tones + 1, Phone.count(TONE));
    Phone.press(Canvas.KEY_STAR, Canvas.KEY_STAR);
    assertArrayEquals(LEVEL_12, Phone.settle());
    assertArrayEquals(LEVEL_1, Phone.play("626842486842666"));
    assertEquals(tones + 2, Phone.count(TONE));
  }

  @Test
  public void starAndPoundStepLevelsAndWrapAtBothEnds() {
    int[][] after = {LEVEL_2, LEVEL_1, LEVEL_12, LEVEL_1};
    int[] keys = {Canvas.KEY_POUND, -6, Canvas.KEY_STAR, -7};
    for (int i = 0; i < keys.length; i++) {
      Phone.press(keys[i]);
      assertArrayEquals("after key " + i, after[i], Phone.settle());
    }
  }

  @Test
  public void aLevelSwitchMidSlideOrMidFallStartsThePiecesAfresh() {
    // {move, ticks, switch}: on level 1 blue one frame into its fall, on level 2 one pixel into a slide
    for (int[] keys : new int[][] {{Canvas.KEY_NUM8, 9, Canvas.KEY_POUND}, {Canvas.KEY_NUM6, 1, Canvas.KEY_STAR}}) {
      Phone.onEventThread(() -> {
        GameScreen game = (GameScreen) Phone.screen();
        game.keyPressed(keys[0]);
        game.keyReleased(keys[0]);
        for (int tick = 0; tick < keys[1]; tick++) game.paint(Image.createImage(128, 128).getGraphics());
        game.keyPressed(keys[2]);
        return null;
      });
      assertArrayEquals(keys[2] == Canvas.KEY_POUND ? LEVEL_2 : LEVEL_1, Phone.settle());
    }
  }

  @Test
  public void zeroReturnsToTheMenuAndPlayingAgainKeepsOneGameThread() {
    Phone.press(Canvas.KEY_NUM0);
    Phone.await(() -> Phone.screen() instanceof PuzzleCanvas);
    assertEquals(0, Phone.cursorRow(Phone.frame(), 34));
    // playing again ticks the game on the one repaint thread, at the same speed
    Phone.press(Canvas.KEY_NUM5);
    Phone.await(() -> Phone.screen() instanceof GameScreen);
    assertEquals(1, Thread.getAllStackTraces().keySet().stream()
        .filter(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals("GameScreen"))).count());
  }

  @Test
  public void holdingAKeyKeepsSlidingUntilReleased() {
    int falls = Phone.count(VIBRA);
    // held, red slides on past [3, 2] into the hole at [3, 1]
    Phone.onEventThread(() -> {
      ((GameScreen) Phone.screen()).keyPressed(Canvas.KEY_NUM4);
      return null;
    });
    Phone.await(() -> Phone.count(VIBRA) == falls + 1);
    Phone.onEventThread(() -> {
      ((GameScreen) Phone.screen()).keyReleased(Canvas.KEY_NUM4);
      return null;
    });
    assertArrayEquals(LEVEL_1, Phone.settle());
    assertArrayEquals(new int[] {3, 2, 5, 3}, Phone.play("4"));
  }

  @Test
  public void aMoveAgainstTheGridEdgeIsDropped() throws Exception {
    int[][][] cells = cells();
    Phone.onEventThread(() -> {
      cells[3][0][0] = cells[3][1][0] = 1;
      return null;
    });
    // red walks along its row to the edge column, where a fourth 4 must not wait for it to leave
    assertArrayEquals(new int[] {3, 0, 5, 3}, Phone.play("4444"));
    assertArrayEquals(new int[] {3, 1, 5, 4}, Phone.play("6"));
  }

  @Test
  public void eachDirectionStopsAtItsWallCodes() throws Exception {
    // wall codes 1 to 10 and the cell edges they close: Right, Left, Top, Bottom
    String[] edges = {"", "R", "L", "T", "B", "BL", "TR", "TL", "BR", "LR", "TB"};
    String keys = "2846", own = "TBLR", next = "BTRL";
    int[][] step = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    for (int d = 0; d < 4; d++) {
      for (int wall = 1; wall <= 10; wall++) {
        for (int onNext = 0; onNext < 2; onNext++) {
          Phone.press(Canvas.KEY_POUND, Canvas.KEY_STAR);
          assertArrayEquals(LEVEL_1, Phone.settle());
          int[][][] cells = cells();
          int dr = step[d][0], dc = step[d][1], w = wall, n = onNext;
          Phone.onEventThread(() -> {
            for (int r : new int[] {3, 5}) {
              cells[r][3][1] = n == 0 ? w : 0;
              cells[r + dr][3 + dc][1] = n == 0 ? 0 : w;
              cells[r + dr][3 + dc][0] = 1;
            }
            return null;
          });
          boolean stops = edges[wall].indexOf((onNext == 0 ? own : next).charAt(d)) >= 0;
          int move = stops ? 0 : 1;
          assertArrayEquals("key " + keys.charAt(d) + ", wall " + wall + (onNext == 0 ? " here" : " ahead"),
              new int[] {3 + dr * move, 3 + dc * move, 5 + dr * move, 3 + dc * move},
              Phone.play(keys.substring(d, d + 1)));
        }
      }
    }
  }
}
