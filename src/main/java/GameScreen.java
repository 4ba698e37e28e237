/*
 * Runs a maze puzzle in which two pieces move together, drawn on a 128 by 128 off-screen buffer.
 * drawLevel loads a level resource into cells and paints the floor, goals and walls into the
 * buffer once. It then puts both pieces on their start cells through resetPlayers. A thread
 * started by startLevel asks for a repaint every interval milliseconds, and each paint call is one
 * game step: it slides each piece toward its requested direction, tests walls, falls and goals,
 * then draws the buffer, the status icons and the pieces. keyPressed only sets flags that paint
 * reads, and a level that is won or switched with star or pound goes back through drawLevel.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas covers the whole screen, and the class is its own Runnable so that run can drive the
 * repaints.
 */
public final class GameScreen extends FullCanvas implements Runnable{

    /**
     * startLevel makes a new thread only when this is null or no longer alive, so repeated calls
     * reuse the loop that is already running.
     */
    private Thread thread;
    private Graphics bufferGraphics;
    /**
     * Holds the static picture of the level. drawLevel writes it through bufferGraphics, and paint
     * copies it to the screen first, then draws the moving pieces over it.
     */
    private Image buffer;
    private int canvasWidth = 128;
    private int canvasHeight = 128;
    /**
     * Each repaint is one game step. With moveSpeed 1, a slide of one 8-pixel cell takes 8 steps,
     * about 400 ms.
     */
    private int interval = 50;
    private boolean running = true;
    private PuzzleCanvas menuScreen;
    private PuzzleMIDlet midlet;

    /**
     * Column 0 is drawn at x 4 and row 0 at y 32. renderX and renderY are drawLevel's moving
     * cursor and go back to these values after each pass. resetPlayers repeats the literals 4 and
     * 32, so both places must change together.
     */
    private int gridOriginX = 4;
    private int renderX = 4;
    private int renderY = 32;

    /**
     * Top-left pixel position and animation frame of each piece. Frame 0 is standing, and frames 1
     * to 3 are the falling frames that paint steps through before a reset.
     */
    private int mainY = 0;
    private int mainX = 0;
    private int mainFrame = 0;
    private int secondaryY = 0;
    private int secondaryX = 0;
    private int secondaryFrame = 0;

    /**
     * The current grid cell changes only when a slide completes, so during a slide it still names
     * the cell being left.
     */
    private int mainColumn = 0;
    private int mainRow = 0;

    /**
     * Set by drawLevel from the cells of type 2 (main) and type 4 (secondary), and read by
     * resetPlayers.
     */
    private int mainStartColumn = 0;
    private int mainStartRow = 0;

    private int secondaryStartColumn = 0;
    private int secondaryStartRow = 0;

    private int secondaryColumn = 0;
    private int secondaryRow = 0;
    /**
     * Pixels slid so far toward the next cell. Each piece has one counter shared by all four
     * directions, and it goes back to 0 on arrival or when a move is blocked.
     */
    private int mainMoveProgress = 0;
    private int secondaryMoveProgress = 0;

    /**
     * Ranges from 0 to 11 and wraps both ways. It selects one of twelve level resources in
     * drawLevel.
     */
    private int levelIndex = 0;
    /**
     * The arrival tests in paint check for progress equal to 8, so this must divide 8. A value of
     * 3 would count 3, 6, 9 and the piece would never arrive.
     */
    private int moveSpeed = 1;

    // [row][column][0] = cell type, [row][column][1] = wall layout
    private int[][][] cells = new int[8][15][2];

    /**
     * Digit images indexed by digit value, replaced by the array the constructor receives.
     */
    private Image[] levelNumberImages = new Image[10];
    /**
     * Indexed by frame 0 to 3. tileImages holds floor [0], side wall [1], top or bottom wall [2]
     * and goal mark [3]. uiImages holds the off-goal and on-goal icons [0] and [1], the two footer
     * images [2] and [3], and the full background [4].
     */
    private Image[] mainImages = new Image[4];
    private Image[] secondaryImages = new Image[4];
    private Image[] tileImages = new Image[4];
    private Image[] uiImages = new Image[5];
    /**
     * A horizontal strip of 7-pixel-wide glyphs in the order of alphabet.
     */
    private Image fontImage;

    private int drawAnchor = Graphics.LEFT | Graphics.TOP;

    /**
     * Set by keyPressed and read by paint. A wanted flag asks for a slide and is cleared when the
     * slide ends or is blocked.
     */
    private boolean mainUpWanted;
    private boolean mainDownWanted;
    private boolean mainLeftWanted;
    private boolean mainRightWanted;
    private boolean secondaryUpWanted;
    private boolean secondaryDownWanted;
    private boolean secondaryLeftWanted;
    private boolean secondaryRightWanted;

    /**
     * While still true at the moment a slide completes, the piece carries on into the next cell in
     * the same direction.
     */
    private boolean rightHeld = false;
    private boolean leftHeld = false;
    private boolean upHeld = false;
    private boolean downHeld = false;

    /**
     * True while paint is sliding that piece. keyPressed takes no new direction while any of these
     * is set.
     */
    private boolean mainMovingUp;
    private boolean mainMovingDown;
    private boolean mainMovingLeft;
    private boolean mainMovingRight;
    private boolean secondaryMovingUp;
    private boolean secondaryMovingDown;
    private boolean secondaryMovingLeft;
    private boolean secondaryMovingRight;

    /**
     * Goal tests from the last paint. When both are true in the same step, the level counts as
     * won.
     */
    private boolean mainOnGoal = false;
    private boolean secondaryOnGoal = false;

    private boolean vibrationEnabled = true;
    private boolean soundEnabled = true;
    /**
     * Starts false, so the level-switch keys do nothing until drawLevel has run once. It is
     * cleared before each switch and set again at the end of drawLevel.
     */
    private boolean keyReady = false;
    /**
     * Set only by paint on a win, so a level changed with a key plays no sound.
     */
    private boolean levelWon = false;

    private Sound sound;

    /**
     * The glyph for entry j sits at x offset j*7 in fontImage.
     */
    private char[] alphabet = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', ':', '.', '-', '*', '#', ' '};

  /**
   * Loads every image the screen needs and the level-won sound. Each image resource is read whole
   * into memory, and the images are cut from it by byte offset and length. A failure in one block
   * is caught and printed, leaving the images not yet decoded null, and the next block still runs.
   * No level is loaded until startLevel.
   */
  public GameScreen(final PuzzleMIDlet midlet, final PuzzleCanvas menuScreen, final Image fontImage, Image[] levelNumberImages) {
    this.midlet = midlet;
    this.menuScreen = menuScreen;
    this.fontImage = fontImage;
    this.levelNumberImages = levelNumberImages;
    try {
      final InputStream is = this.getClass().getResourceAsStream("/g.aga");
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int b;
      // Copies one byte at a time until read returns -1 at the end of the stream. A missing
      // resource gives a null stream, and the exception is caught below.
      while ((b = is.read()) != -1) {
          bos.write(b);
      }
      is.close();
      final byte[] imageData = bos.toByteArray();
      // Each call decodes the byte range that starts at the given offset and has the given length.
      // Index 3 of mainImages and of secondaryImages is decoded from the same range.
      mainImages[0] = Image.createImage(imageData, 0, 192);
      mainImages[1] = Image.createImage(imageData, 192, 145);
      mainImages[2] = Image.createImage(imageData, 337, 123);
      mainImages[3] = Image.createImage(imageData, 1377, 103);
      secondaryImages[0] = Image.createImage(imageData, 460, 204);
      secondaryImages[1] = Image.createImage(imageData, 664, 151);
      secondaryImages[2] = Image.createImage(imageData, 815, 126);
      secondaryImages[3] = Image.createImage(imageData, 1377, 103);
      tileImages[0] = Image.createImage(imageData, 941, 122);
      tileImages[1] = Image.createImage(imageData, 1063, 92);
      tileImages[2] = Image.createImage(imageData, 1155, 92);
      tileImages[3] = Image.createImage(imageData, 1247, 130);
      System.gc();
    } catch (Exception e) {
        System.out.println("here cast");
    }
    try {
        final InputStream is = this.getClass().getResourceAsStream("/gm.aga");
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            bos.write(b);
        }
        is.close();
        final byte[] imageData = bos.toByteArray();
        uiImages[0] = Image.createImage(imageData, 0, 199);
        uiImages[1] = Image.createImage(imageData, 199, 212);
        uiImages[2] = Image.createImage(imageData, 411, 148);
        uiImages[3] = Image.createImage(imageData, 559, 158);
        uiImages[4] = Image.createImage(imageData, 717, 1583);
        System.gc();
      } catch (Exception e) {
          System.out.println("here g_menu");
      }
    // The buffer matches the canvas size constants.
    buffer = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = buffer.getGraphics();
    try {    
      final InputStream is = this.getClass().getResourceAsStream("/l.ott");
      // Only the bytes returned by this single read call are filled; the rest of the 1000-byte
      // array stays zero. If building the sound fails, sound stays null.
      final byte[] soundData = new byte[1000];
      is.read(soundData, 0, soundData.length);
      is.close();
      sound = new Sound(soundData, 1);
      sound.init(soundData, 1);
    } catch (final Exception e) {}
  }

  /**
   * The menu key and the level keys are handled before the sliding check, so they work during a
   * slide. Each direction key sets the same direction for both pieces, and paint tests each piece
   * against its own walls.
   */
  public final void keyPressed(final int keyCode) {
    getGameAction(keyCode);
    // Key 0 stops any playing sound and shows the menu. The repaint thread is not stopped, and the
    // checks below still run.
    if (keyCode == Canvas.KEY_NUM0) {
        if (sound != null) {
            try { sound.stop(); } catch (Exception ex) {}
        }
        PuzzleMIDlet.display.setCurrent(menuScreen);}
    // Star or -6 steps back one level, wrapping from 0 to 11, and redraws at once.
    if ((keyCode == Canvas.KEY_STAR || keyCode == -6) && keyReady) {
        keyReady = false;
        if (levelIndex > 0) {
            levelIndex--;
            drawLevel();
        } else {
            levelIndex = 11;
            drawLevel();
        }
    }
    // Pound or -7 steps forward one level, wrapping from 11 to 0.
    if ((keyCode == Canvas.KEY_POUND || keyCode == -7) && keyReady) {
        keyReady = false;
        if (levelIndex < 11) {
            levelIndex++;
            drawLevel();
        } else {
            levelIndex = 0;
            drawLevel();
        }
    }
    // no new move while a piece is still sliding
    if (mainMovingRight || mainMovingLeft || mainMovingUp || mainMovingDown ||
        secondaryMovingRight || secondaryMovingLeft || secondaryMovingUp || secondaryMovingDown) {
        return;
    }
    if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
        mainRightWanted = true;
        secondaryRightWanted = true;
        rightHeld = true;
    }
    if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
        mainLeftWanted = true;
        secondaryLeftWanted = true;
        leftHeld = true;
    }
    if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
        mainUpWanted = true;
        secondaryUpWanted = true;
        upHeld = true;
    }
    if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
        mainDownWanted = true;
        secondaryDownWanted = true;
        downHeld = true;
    }
  }

  /**
   * Any key release clears all four held flags. Letting go of any key therefore ends a repeated
   * slide at the next cell boundary, even if another direction key is still down.
   */
  public final void keyReleased(final int keyCode) {
    rightHeld = false;
    leftHeld = false;
    upHeld = false;
    downHeld = false;
  }

  /**
   * Each call is a game step as well as a draw. The order is movement, main goal test, secondary
   * goal test, fall handling, drawing, then the win test. On a win, this step therefore shows the
   * pieces on their goals, and drawLevel then rebuilds the buffer for the next step.
   */
  public final void paint(final Graphics g) {
    g.drawImage(buffer, 0, 0, drawAnchor);
    // All eight movement blocks, for both pieces, run only while the main piece stands on a
    // non-zero cell. Once the main piece is on an empty cell, neither piece moves until the reset.
    if (cells[mainRow][mainColumn][0] > 0) {
        if (mainLeftWanted) {
            // The bounds checks keep the neighbour index inside the 8 by 15 grid before it is
            // read; a move toward the grid edge is dropped.
            if (mainColumn > 0) {
                // Moving left lowers the column, so mainX changes here. A left-edge wall in
                // this cell (2, 5, 7, 9) or a right-edge wall in the next (1, 6, 8, 9) blocks it.
                if (cells[mainRow][mainColumn][1] == 2 ||
                    cells[mainRow][mainColumn][1] == 5 ||
                    cells[mainRow][mainColumn][1] == 7 ||
                    cells[mainRow][mainColumn][1] == 9 ||
                    cells[mainRow][mainColumn-1][1] == 1 ||
                    cells[mainRow][mainColumn-1][1] == 6 ||
                    cells[mainRow][mainColumn-1][1] == 8 ||
                    cells[mainRow][mainColumn-1][1] == 9) {
                    mainMovingLeft = false;
                } else {
                    mainMovingLeft = true;
                }
                // The wall test is repeated each step, but the cell and its neighbour stay the
                // same during a slide, so the answer does not change mid-slide. Example: from
                // column 5 at x 44, eight steps with moveSpeed 1 bring x to 36 and the column to
                // 4, which matches 4 + 4*8.
                if (mainMovingLeft) {
                    mainX = mainX - moveSpeed;
                    mainMoveProgress = mainMoveProgress + moveSpeed;
                    if (mainMoveProgress == 8) {
                        mainColumn--;
                        mainMoveProgress = 0;
                        if (!leftHeld) {
                            mainLeftWanted = false;
                            mainMovingLeft = false;
                        }
                    }
                } else {
                    mainLeftWanted = false;
                    mainMoveProgress = 0;
                }
            } else {
                mainLeftWanted = false;
                mainMovingLeft = false;
            }
        }

        // The secondary piece keeps its own counter, secondaryMoveProgress, so a blocked main piece
        // does not reset the secondary's slide, nor the reverse.
        if (secondaryLeftWanted) {
            if (secondaryColumn > 0) {
                if (cells[secondaryRow][secondaryColumn][1] == 2 ||
                    cells[secondaryRow][secondaryColumn][1] == 5 ||
                    cells[secondaryRow][secondaryColumn][1] == 7 ||
                    cells[secondaryRow][secondaryColumn][1] == 9 ||
                    cells[secondaryRow][secondaryColumn-1][1] == 1 ||
                    cells[secondaryRow][secondaryColumn-1][1] == 6 ||
                    cells[secondaryRow][secondaryColumn-1][1] == 8 ||
                    cells[secondaryRow][secondaryColumn-1][1] == 9) {
                    secondaryMovingLeft = false;
                } else {
                    secondaryMovingLeft = true;
                }
                if (secondaryMovingLeft) {
                    secondaryX = secondaryX - moveSpeed;
                    secondaryMoveProgress = secondaryMoveProgress + moveSpeed;
                    if (secondaryMoveProgress == 8) {
                        secondaryColumn--;
                        secondaryMoveProgress = 0;
                        if (!leftHeld) {
                            secondaryLeftWanted = false;
                            secondaryMovingLeft = false;
                        }
                    }
                } else {
                    secondaryLeftWanted = false;
                    secondaryMoveProgress = 0;
                }
            } else {
                secondaryLeftWanted = false;
                secondaryMovingLeft = false;
            }
        }

        if (mainRightWanted) {
            // Column 14 is the last of the 15 columns.
            if (mainColumn < 14) {
                // Right mirrors left: a right-edge wall here or a left-edge wall in the next cell
                // blocks it.
                if (cells[mainRow][mainColumn][1] == 1 ||
                    cells[mainRow][mainColumn][1] == 6 ||
                    cells[mainRow][mainColumn][1] == 8 ||
                    cells[mainRow][mainColumn][1] == 9 ||
                    cells[mainRow][mainColumn+1][1] == 2 ||
                    cells[mainRow][mainColumn+1][1] == 5 ||
                    cells[mainRow][mainColumn+1][1] == 7 ||
                    cells[mainRow][mainColumn+1][1] == 9) {
                    mainMovingRight = false;
                } else {
                    mainMovingRight = true;
                }
                if (mainMovingRight) {
                    mainX = mainX + moveSpeed;
                    mainMoveProgress = mainMoveProgress + moveSpeed;
                    if (mainMoveProgress == 8) {
                        mainColumn++;
                        mainMoveProgress = 0;
                        if (!rightHeld) {
                            mainRightWanted = false;
                            mainMovingRight = false;
                        }
                    }
                } else {
                    mainRightWanted = false;
                    mainMoveProgress = 0;
                }
            } else {
                mainRightWanted = false;
                mainMovingRight = false;
            }
        }

        if (secondaryRightWanted) {
            if (secondaryColumn < 14) {
                if (cells[secondaryRow][secondaryColumn][1] == 1 ||
                    cells[secondaryRow][secondaryColumn][1] == 6 ||
                    cells[secondaryRow][secondaryColumn][1] == 8 ||
                    cells[secondaryRow][secondaryColumn][1] == 9 ||
                    cells[secondaryRow][secondaryColumn+1][1] == 2 ||
                    cells[secondaryRow][secondaryColumn+1][1] == 5 ||
                    cells[secondaryRow][secondaryColumn+1][1] == 7 ||
                    cells[secondaryRow][secondaryColumn+1][1] == 9) {
                    secondaryMovingRight = false;
                } else {
                    secondaryMovingRight = true;
                }
                if (secondaryMovingRight) {
                    secondaryX = secondaryX + moveSpeed;
                    secondaryMoveProgress = secondaryMoveProgress + moveSpeed;
                    if (secondaryMoveProgress == 8) {
                        secondaryColumn++;
                        secondaryMoveProgress = 0;
                        if (!rightHeld) {
                            secondaryRightWanted = false;
                            secondaryMovingRight = false;
                        }
                    }
                } else {
                    secondaryRightWanted = false;
                    secondaryMoveProgress = 0;
                }
            } else {
                secondaryRightWanted = false;
                secondaryMovingRight = false;
            }
        }

        if (mainUpWanted) {
            if (mainRow > 0) {
                // Moving up lowers the row, so mainY changes. A top wall here (3, 6, 7, 10)
                // or a bottom wall in the next cell (4, 5, 8, 10) blocks it.
                if (cells[mainRow][mainColumn][1] == 3 ||
                    cells[mainRow][mainColumn][1] == 6 ||
                    cells[mainRow][mainColumn][1] == 7 ||
                    cells[mainRow][mainColumn][1] == 10 ||
                    cells[mainRow-1][mainColumn][1] == 4 ||
                    cells[mainRow-1][mainColumn][1] == 5 ||
                    cells[mainRow-1][mainColumn][1] == 8 ||
                    cells[mainRow-1][mainColumn][1] == 10) {
                    mainMovingUp = false;
                } else {
                    mainMovingUp = true;
                }
                if (mainMovingUp) {
                    mainY = mainY - moveSpeed;
                    mainMoveProgress = mainMoveProgress + moveSpeed;
                    if (mainMoveProgress == 8) {
                        mainRow--;
                        mainMoveProgress = 0;
                        if (!upHeld) {
                            mainUpWanted = false;
                            mainMovingUp = false;
                        }
                    }
                } else {
                    mainUpWanted = false;
                    mainMoveProgress = 0;
                }
            } else {
                mainUpWanted = false;
                mainMovingUp = false;
            }
        }

        if (secondaryUpWanted) {
            if (secondaryRow > 0) {
                if (cells[secondaryRow][secondaryColumn][1] == 3 ||
                    cells[secondaryRow][secondaryColumn][1] == 6 ||
                    cells[secondaryRow][secondaryColumn][1] == 7 ||
                    cells[secondaryRow][secondaryColumn][1] == 10 ||
                    cells[secondaryRow-1][secondaryColumn][1] == 4 ||
                    cells[secondaryRow-1][secondaryColumn][1] == 5 ||
                    cells[secondaryRow-1][secondaryColumn][1] == 8 ||
                    cells[secondaryRow-1][secondaryColumn][1] == 10) {
                    secondaryMovingUp = false;
                } else {
                    secondaryMovingUp = true;
                }
                if (secondaryMovingUp) {
                    secondaryY = secondaryY - moveSpeed;
                    secondaryMoveProgress = secondaryMoveProgress + moveSpeed;
                    if (secondaryMoveProgress == 8) {
                        secondaryRow--;
                        secondaryMoveProgress = 0;
                        if (!upHeld) {
                            secondaryUpWanted = false;
                            secondaryMovingUp = false;
                        }
                    }
                } else {
                    secondaryUpWanted = false;
                    secondaryMoveProgress = 0;
                }
            } else {
                secondaryUpWanted = false;
                secondaryMovingUp = false;
            }
        }

        if (mainDownWanted) {
            // Row 7 is the last of the 8 rows.
            if (mainRow < 7) {
                // Down mirrors up: a bottom wall here or a top wall in the next cell blocks it.
                if (cells[mainRow][mainColumn][1] == 4 ||
                    cells[mainRow][mainColumn][1] == 8 ||
                    cells[mainRow][mainColumn][1] == 5 ||
                    cells[mainRow][mainColumn][1] == 10 ||
                    cells[mainRow+1][mainColumn][1] == 3 ||
                    cells[mainRow+1][mainColumn][1] == 6 ||
                    cells[mainRow+1][mainColumn][1] == 7 ||
                    cells[mainRow+1][mainColumn][1] == 10) {
                    mainMovingDown = false;
                } else {
                    mainMovingDown = true;
                }
                if (mainMovingDown) {
                    mainY = mainY + moveSpeed;
                    mainMoveProgress = mainMoveProgress + moveSpeed;
                    if (mainMoveProgress == 8) {
                        mainRow++;
                        mainMoveProgress = 0;
                        if (!downHeld) {
                            mainDownWanted = false;
                            mainMovingDown = false;
                        }
                    }
                } else {
                    mainDownWanted = false;
                    mainMoveProgress = 0;
                }
            } else {
                mainDownWanted = false;
                mainMovingDown = false;
            }
        }

        if (secondaryDownWanted) {
            if (secondaryRow < 7) {
                if (cells[secondaryRow][secondaryColumn][1] == 4 ||
                    cells[secondaryRow][secondaryColumn][1] == 8 ||
                    cells[secondaryRow][secondaryColumn][1] == 5 ||
                    cells[secondaryRow][secondaryColumn][1] == 10 ||
                    cells[secondaryRow+1][secondaryColumn][1] == 3 ||
                    cells[secondaryRow+1][secondaryColumn][1] == 6 ||
                    cells[secondaryRow+1][secondaryColumn][1] == 7 ||
                    cells[secondaryRow+1][secondaryColumn][1] == 10) {
                    secondaryMovingDown = false;
                } else {
                    secondaryMovingDown = true;
                }
                if (secondaryMovingDown) {
                    secondaryY = secondaryY + moveSpeed;
                    secondaryMoveProgress = secondaryMoveProgress + moveSpeed;
                    if (secondaryMoveProgress == 8) {
                        secondaryRow++;
                        secondaryMoveProgress = 0;
                        if (!downHeld) {
                            secondaryDownWanted = false;
                            secondaryMovingDown = false;
                        }
                    }
                } else {
                    secondaryDownWanted = false;
                    secondaryMoveProgress = 0;
                }
            } else {
                secondaryDownWanted = false;
                secondaryMovingDown = false;
            }
        }

        // The main goal test runs only inside the non-empty branch, while the secondary test below
        // runs on every call.
        if (cells[mainRow][mainColumn][0] == 3) {
            mainOnGoal = true;
        } else {
            mainOnGoal = false;
        }
    }

    if (cells[secondaryRow][secondaryColumn][0] == 5) {
        secondaryOnGoal = true;
    } else {
        secondaryOnGoal = false;
    }

    // stepping onto an empty cell plays the falling frames, then restarts the level
    if (cells[mainRow][mainColumn][0] == 0) {
        // One frame is added per step. On frame 3, resetPlayers returns both pieces to their
        // starts at frame 0, so either piece falling restarts both. Row and column change only on
        // arrival, so a fall begins once the piece has fully entered the empty cell.
        switch (mainFrame) {
            case 0:
                mainFrame = 1;
                if (vibrationEnabled) {
                    try {
                        // A vibration of 250 ms, started only on the first falling frame. A device
                        // that cannot vibrate has its exception ignored.
                        DeviceControl.startVibra(20, 250L);
                    } catch (final Exception e) {}
                }
                break;
            case 1:
                mainFrame = 2;
                break;
            case 2:
                mainFrame = 3;
                break;
            case 3:
                resetPlayers();
                break;
        }
    }

    if (cells[secondaryRow][secondaryColumn][0] == 0) {
        switch (secondaryFrame) {
            case 0:
                secondaryFrame = 1;
                if (vibrationEnabled) {
                    try {
                        DeviceControl.startVibra(20, 250L);
                    } catch (final Exception e) {}
                }
                break;
            case 1:
                secondaryFrame = 2;
                break;
            case 2:
                secondaryFrame = 3;
                break;
            case 3:
                resetPlayers();
                break;
        }
    }

    // The left icon at x 30 shows the main piece and the right icon at x 88 shows the secondary,
    // switching to uiImages[1] while that piece is on its goal.
    if (mainOnGoal == false) {
        g.drawImage(uiImages[0], 30, 12, drawAnchor);
    } else {
        g.drawImage(uiImages[1], 30, 12, drawAnchor);
    }
    if (secondaryOnGoal == false) {
        g.drawImage(uiImages[0], 88, 12, drawAnchor);
    } else {
        g.drawImage(uiImages[1], 88, 12, drawAnchor);
    }
    // The pieces are drawn after the buffer and icons so they appear on top of the maze.
    g.drawImage(mainImages[mainFrame], mainX, mainY, drawAnchor);
    g.drawImage(secondaryImages[secondaryFrame], secondaryX, secondaryY, drawAnchor);

    // Both goals must hold in the same step. The level index wraps from 11 to 0, and levelWon
    // makes drawLevel play the sound.
    if (mainOnGoal == true && secondaryOnGoal == true) {
        if (levelIndex < 11) {
            levelIndex++;
        } else {
            levelIndex = 0;
        }
        levelWon = true;
        drawLevel();
    }
}

  /**
   * Draws the chosen level, then starts the repaint thread unless it is still running from an
   * earlier call; that one thread drives the game through paint.
   */
  public final void startLevel(int startLevel, boolean vibration, boolean sound) {
    // vibrationEnabled is read by paint on each fall, and soundEnabled by drawLevel after a win.
    levelIndex = startLevel;
    vibrationEnabled = vibration;
    soundEnabled = sound;
    drawLevel();
    try {
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    } catch (final Exception e) {}
  }

 /**
  * Rebuilds the whole buffer: the background, the level number, the floor, goals and walls, then
  * the footer images and header text. It also reloads cells, records the start cells and resets
  * the pieces, so paint never moves a piece on a half-loaded level. It is called from startLevel,
  * from keyPressed and from paint.
  */
 private void drawLevel() {
    // The full background is drawn first and covers everything from the previous level.
    bufferGraphics.drawImage(uiImages[4], 0, 0, drawAnchor);
    String levelFile = "";
    // The number shown is levelIndex + 1. Indexes 9 to 11 draw two digits at x 57 and 64; for
    // example, index 10 shows digit 1 twice, giving 11.
    switch (levelIndex) {
        case 0:
            levelFile = "/m_1.aga";
            bufferGraphics.drawImage(levelNumberImages[1], 60, 105, drawAnchor);
            break;
        case 1:
            levelFile = "/m_2.aga";
            bufferGraphics.drawImage(levelNumberImages[2], 60, 105, drawAnchor);
            break;
        case 2:
            levelFile = "/m_3.aga";
            bufferGraphics.drawImage(levelNumberImages[3], 60, 105, drawAnchor);
            break;
        case 3:
            levelFile = "/m_4.aga";
            bufferGraphics.drawImage(levelNumberImages[4], 60, 105, drawAnchor);
            break;
        case 4:
            levelFile = "/m_5.aga";
            bufferGraphics.drawImage(levelNumberImages[5], 60, 105, drawAnchor);
            break;
        case 5:
            levelFile = "/m_6.aga";
            bufferGraphics.drawImage(levelNumberImages[6], 60, 105, drawAnchor);
            break;
        case 6:
            levelFile = "/m_7.aga";
            bufferGraphics.drawImage(levelNumberImages[7], 60, 105, drawAnchor);
            break;
        case 7:
            levelFile = "/m_8.aga";
            bufferGraphics.drawImage(levelNumberImages[8], 60, 105, drawAnchor);
            break;
        case 8:
            levelFile = "/m_9.aga";
            bufferGraphics.drawImage(levelNumberImages[9], 60, 105, drawAnchor);
            break;
        case 9:
            levelFile = "/m_10.aga";
            bufferGraphics.drawImage(levelNumberImages[1], 57, 105, drawAnchor);
            bufferGraphics.drawImage(levelNumberImages[0], 64, 105, drawAnchor);
            break;
        case 10:
            levelFile = "/m_11.aga";
            bufferGraphics.drawImage(levelNumberImages[1], 57, 105, drawAnchor);
            bufferGraphics.drawImage(levelNumberImages[1], 64, 105, drawAnchor);
            break;
        case 11:
            levelFile = "/m_12.aga";
            bufferGraphics.drawImage(levelNumberImages[1], 57, 105, drawAnchor);
            bufferGraphics.drawImage(levelNumberImages[2], 64, 105, drawAnchor);
            break;
    }
    try {
        final InputStream is = this.getClass().getResourceAsStream(levelFile);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        // A file shorter than the 240 bytes read below throws partway through. The cells read so
        // far are kept with the old values in the rest, and the message is printed.
        while ((b = is.read()) != -1) {
            bos.write(b);
        }
        is.close();
        final byte[] levelData = bos.toByteArray();
        int offset = 0;
        // Level files are read in index order, two bytes per cell, so cell [row][column] starts at
        // offset (row*15+column)*2; for [1][2] that is 34. A full level is 8*15*2 = 240 bytes.
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 15; column++) {
                for (int z = 0; z < 2; z++) {
                    // Bytes are signed in Java, so each stored code is in the range -128 to 127.
                    cells[row][column][z] = levelData[offset];
                    offset++;
                }
            }
        }
        System.gc();
    } catch (final Exception e) {
        System.out.println("Error reading binary file");
    }
    // The first index steps the drawing cursor down the screen and the second steps it right, so
    // cell [row][column] is drawn at (4 + column*8, 32 + row*8). Type 0 cells get no floor tile;
    // every other type does.
    for (int row = 0; row < 8; row++) {
        for (int column = 0; column < 15; column++) {
            if (cells[row][column][0] > 0) {
                bufferGraphics.drawImage(tileImages[0], renderX, renderY, drawAnchor);
                // Types 2 and 4 record the start cells of the two pieces, where resetPlayers below
                // puts them. Types 3 and 5 are the goals of main and secondary and
                // share one tile image.
                switch (cells[row][column][0]) {
                    // If several cells have type 2 or 4, the last one in row-major order wins. A
                    // level with none keeps the start from the previous level.
                    case 2:
                        mainStartColumn = column;
                        mainStartRow = row;
                        break;
                    case 4:
                        secondaryStartColumn = column;
                        secondaryStartRow = row;
                        break;
                    case 3:
                        bufferGraphics.drawImage(tileImages[3], renderX, renderY, drawAnchor);
                        break;
                    case 5:
                        bufferGraphics.drawImage(tileImages[3], renderX, renderY, drawAnchor);
                        break;
                }
                // Wall codes are 1 right, 2 left, 3 top, 4 bottom, 5 bottom and left, 6 top and
                // right, 7 top and left, 8 bottom and right, 9 left and right, 10 top and bottom.
                // Any other value draws no wall. These must match the blocking tests in paint.
                switch (cells[row][column][1]) {
                    case 1:
                        bufferGraphics.drawImage(tileImages[1], renderX + 7, renderY + 1, drawAnchor);
                        break;
                    case 2:
                        bufferGraphics.drawImage(tileImages[1], renderX, renderY + 1, drawAnchor);
                        break;
                    case 3:
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY, drawAnchor);
                        break;
                    case 4:
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY + 7, drawAnchor);
                        break;
                    case 5:
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY + 7, drawAnchor);
                        bufferGraphics.drawImage(tileImages[1], renderX, renderY + 1, drawAnchor);
                        break;
                    case 6:
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY, drawAnchor);
                        bufferGraphics.drawImage(tileImages[1], renderX + 7, renderY + 1, drawAnchor);
                        break;
                    case 7:
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY, drawAnchor);
                        bufferGraphics.drawImage(tileImages[1], renderX, renderY + 1, drawAnchor);
                        break;
                    case 8:
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY + 7, drawAnchor);
                        bufferGraphics.drawImage(tileImages[1], renderX + 7, renderY + 1, drawAnchor);
                        break;
                    case 9:
                        bufferGraphics.drawImage(tileImages[1], renderX, renderY + 1, drawAnchor);
                        bufferGraphics.drawImage(tileImages[1], renderX + 7, renderY + 1, drawAnchor);
                        break;
                    case 10:
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY + 7, drawAnchor);
                        bufferGraphics.drawImage(tileImages[2], renderX + 1, renderY, drawAnchor);
                        break;
                }
            }
            // Example: the last cell [7][14] is drawn at x 4 + 14*8 = 116 and y 32 + 7*8 = 88, so
            // the grid fits inside the 128-pixel buffer.
            renderX += 8;
        }
        renderY += 8;
        renderX = gridOriginX;
    }
    // Without putting renderY back, the next call would start drawing below the grid.
    renderY = 32;
    // Every level, switched to or won, starts both pieces still on their start cells.
    resetPlayers();
    bufferGraphics.drawImage(uiImages[2], 30, 116, drawAnchor);
    bufferGraphics.drawImage(uiImages[3], 94, 116, drawAnchor);
    // The header has nine glyphs, and every one of them is in alphabet. Starting at x 38 and
    // stepping 6 each, the text ends at x 92, and each 7-pixel clip overlaps the next glyph by one
    // pixel. A character not in alphabet would draw nothing and not move x.
    final String header = "* level #";
    int i = 0;
    int x = 38;
    // each glyph is a 7 pixel wide slice of the font strip
    for (i = 0; i < header.length(); i++) {
        final char text = header.charAt(i);
        for (int j = 0; j < alphabet.length; j++) {
            if (text == alphabet[j]) {
                bufferGraphics.setClip(x, 116, 7, 9);
                // Example: 'l' is entry 11, so the strip is drawn at x - 77, which puts glyph 11
                // under the 7 by 9 clip window.
                bufferGraphics.drawImage(fontImage, x - (j * 7), 116, drawAnchor);
                x = x + 6;
            }
            // The clip is reset to the full buffer after each comparison, so drawing after the
            // loop is not clipped.
            bufferGraphics.setClip(0, 0, 128, 128);
        }
    }
    // levelWon is cleared before play. If sound was never built, the exception from the null
    // reference is swallowed.
    if (soundEnabled && levelWon == true) {
        levelWon = false;
        try {
            sound.play(1);
        } catch (final Exception e) {}
    }
    // Set last, so a level key is accepted only after the new level is fully in place.
    keyReady = true;
  }
  
  /**
   * Puts both pieces on their recorded start cells, with pixel positions from the same grid
   * formula drawLevel uses; for example, row 2 column 5 gives (44, 48). It clears every frame,
   * progress, key and goal flag so no slide, fall or win carries over.
   */
  private void resetPlayers() {
    mainColumn = mainStartColumn;
    mainRow = mainStartRow;
    mainX = (mainStartColumn * 8) + 4;
    mainY = (mainStartRow * 8) + 32;
    mainFrame = 0;
    mainMoveProgress = 0;
    secondaryColumn = secondaryStartColumn;
    secondaryRow = secondaryStartRow;
    secondaryX = (secondaryStartColumn * 8) + 4;
    secondaryY = (secondaryStartRow * 8) + 32;
    secondaryFrame = 0;
    secondaryMoveProgress = 0;
    upHeld = false;
    downHeld = false;
    rightHeld = false;
    leftHeld = false;
    secondaryUpWanted = false;
    secondaryDownWanted = false;
    secondaryLeftWanted = false;
    secondaryRightWanted = false;
    mainUpWanted = false;
    mainDownWanted = false;
    mainLeftWanted = false;
    mainRightWanted = false;
    mainMovingUp = false;
    mainMovingDown = false;
    mainMovingLeft = false;
    mainMovingRight = false;
    secondaryMovingUp = false;
    secondaryMovingDown = false;
    secondaryMovingLeft = false;
    secondaryMovingRight = false;
    mainOnGoal = false;
    secondaryOnGoal = false;
  }

  /**
   * Asks for a repaint of the whole canvas, then sleeps. Paint does the game step, so this loop
   * sets the game's pace. Any exception, including an interrupt during sleep, ends the loop
   * without a message.
   */
  public final void run() {
    try{
        while (running) {
            repaint(0, 0, canvasWidth, canvasHeight);
            Thread.sleep(interval);
        }
    } catch (Exception etc) { }
  }
}
