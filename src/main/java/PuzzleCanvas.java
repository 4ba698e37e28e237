/*
 * Runs the front end of a small game on a 128x128 canvas: a timed splash animation, a five-item
 * menu, options, controls, help and about screens, and a loading screen that hands control to
 * GameScreen. A background thread calls repaint every frameDelay milliseconds while running is
 * true. paint draws the current screen and also advances the frame counter, which sequences the
 * splash and loading steps. keyPressed moves the cursors, switches screens and toggles three
 * on/off settings; these are saved to a record store on every toggle and read back once at
 * construction. Text is drawn one character at a time by clipping cells out of a glyph strip
 * image.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own Runnable, but run() only requests repaints; every change of screen, frame
 * or setting happens in paint or keyPressed.
 */
public final class PuzzleCanvas
    extends FullCanvas
    implements Runnable
{
  /**
   * Filled in the constructor from one packed resource. Index 1 is a horizontal font strip in
   * which the glyph for alphabet[j] occupies columns j*7 to j*7+6, as every text loop in paint
   * assumes.
   */
  private Image[] uiImages = new Image[5];
  /**
   * Pieces of the splash animation. startGame nulls every slot and the array itself, so nothing
   * may read them after splash frame 18.
   */
  private Image[] splashImages = new Image[10];
  /**
   * Indexed by digit value, in the same order as digits[]. The array is passed to GameScreen, and
   * paint draws it directly on the controls and about screens.
   */
  private Image[] digitImages = new Image[10];
  /**
   * Loaded only on splash frame 14 and dropped again in startGame.
   */
  private Image splashImage;
  private GameScreen gameScreen;
  private PuzzleMIDlet midlet;
  private Thread thread;

  private Sound sound;
  private RecordStore recordStore;
  private String recordName = "rec_bool";
  /**
   * Scratch array used only by saveSettings, so the flags are written in a fixed order: music,
   * sound, vibra.
   */
  private boolean[] settings = new boolean[3];
  /**
   * Defaults are all true. loadSettings overwrites them from stored records, and any failure while
   * reading keeps these defaults.
   */
  private boolean musicOn = true;
  private boolean soundOn = true;
  private boolean vibraOn = true;

  /**
   * Loop condition for run(). enterGame clears it to stop repainting once the game screen is
   * shown, and the loading screen sets it again before starting a new repaint thread.
   */
  private boolean running = true;
  /**
   * True means the loading screen's one-time setup has already run.
   */
  private boolean loadStarted = true;
  /**
   * Each cursor y is the first row's y plus 12 per index step. For example, menuIndex 2 gives 34 +
   * 24 = 58, which is the y of "controls".
   */
  private int optionsCursorY = 36 + 10;
  private int menuCursorY = 24 + 10;
  /**
   * Counts paints on the splash and loading screens only; the other screens never advance it.
   */
  private int frame = 0;
  /**
   * Milliseconds slept between repaint requests in run().
   */
  private int frameDelay = 200;
  private int anchor = Graphics.TOP | Graphics.LEFT;
  /**
   * Screen size used for splash and repaint areas; the clip resets in paint use the literal 128
   * instead.
   */
  private int width = 128;
  private int height = 128;

  private int menuIndex = 0;
  private int optionIndex = 0;

  private int screen = SPLASHTEXT_SCREEN;

  /**
   * keyPressed treats every value strictly between MENU_SCREEN and LOAD_GAME as a sub-screen that
   * '#' leaves, so a new screen must keep this ordering.
   */
  private static final int MENU_SCREEN = 0;
  private static final int OPTIONS_SCREEN = 1;
  private static final int CONTROLS_SCREEN = 2;
  private static final int HELP_SCREEN = 3;
  private static final int ABOUT_SCREEN = 4;
  private static final int LOAD_GAME = 5;
  private static final int SPLASHTEXT_SCREEN = 6;

  /**
   * Position in this array is the glyph index in the font strip. Characters not listed, such as
   * digits or capitals, draw nothing and do not advance x. Space is index 31, so it draws that
   * cell and advances like any other letter.
   */
  private char alphabet[] = {
      'a', 'b', 'c', 'd', 'e', 'f',
      'g', 'h', 'i', 'j', 'k', 'l',
      'm', 'n', 'o', 'p', 'q', 'r',
      's', 't', 'u', 'v', 'w', 'x',
      'y', 'z', ':', '.', '-', '*', '#', ' '};
  /**
   * Only used by the controls screen to map a key character to its digit image.
   */
  private char digits[] = {
      '0', '1', '2', '3', '4', '5',
      '6', '7', '8', '9'};

  public PuzzleCanvas(PuzzleMIDlet midlet)
  {
    int b;

    this.midlet = midlet;

    // All image loading shares one try block. An exception at any step leaves every later slot
    // null, and the constructor still goes on to settings and the thread.
    try
    {
      InputStream in = getClass().getResourceAsStream("/logo.aga");
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      // The whole resource is read into memory one byte at a time, because createImage takes a
      // byte array with an offset and a length.
      while ( (b = in.read()) != -1)
      {
        out.write(b);
      }
      in.close();

      // The resource holds several encoded images back to back, and offset advances by each
      // length, so the slices must stay in this order. For example, the second image spans bytes
      // 360 to 478.
      byte[] src = out.toByteArray();
      int dstlen = 0;
      int offset = 0;
      dstlen = 360;
      splashImages[0] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 119;
      splashImages[1] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 120;
      splashImages[2] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 119;
      splashImages[3] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 112;
      splashImages[4] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 116;
      splashImages[5] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 119;
      splashImages[6] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 119;
      splashImages[7] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 117;
      splashImages[8] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 132;
      splashImages[9] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      System.gc();

      in = getClass().getResourceAsStream("/num.aga");

      out = new ByteArrayOutputStream();

      while ( (b = in.read()) != -1)
      {
        out.write(b);
      }
      in.close();

      // Same slicing scheme for the ten digit images, stored in digit order 0 to 9.
      src = out.toByteArray();
      dstlen = 0;
      offset = 0;
      dstlen = 144;
      digitImages[0] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 138;
      digitImages[1] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 141;
      digitImages[2] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 141;
      digitImages[3] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 143;
      digitImages[4] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 142;
      digitImages[5] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 143;
      digitImages[6] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 140;
      digitImages[7] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 143;
      digitImages[8] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      dstlen = 141;
      digitImages[9] = Image.createImage(src, offset, dstlen);
      offset += dstlen;
      System.gc();

      in = getClass().getResourceAsStream("/m.aga");

      out = new ByteArrayOutputStream();

      while ( (b = in.read()) != -1)
      {
        out.write(b);
      }
      in.close();

      // Five interface images packed the same way; their order fixes the uiImages indices that
      // paint uses.
      src = out.toByteArray();
      dstlen = 0;
      offset = 0;
      dstlen = 158;
      uiImages[0] = Image.createImage(src, offset, dstlen); // cursor
      offset += dstlen;
      dstlen = 726;
      uiImages[1] = Image.createImage(src, offset, dstlen); // abc
      offset += dstlen;
      dstlen = 196;
      uiImages[2] = Image.createImage(src, offset, dstlen); // on
      offset += dstlen;
      dstlen = 221;
      uiImages[3] = Image.createImage(src, offset, dstlen); // off
      offset += dstlen;
      dstlen = 799;
      uiImages[4] = Image.createImage(src, offset, dstlen); // bkg
      offset += dstlen;
      System.gc();
    }
    catch (Exception ioe)
    {
    }

    // Settings are read before the thread starts, so the music check at splash frame 18 sees the
    // stored value.
    loadSettings();
    try
    {
      // Starts the repaint loop that drives the splash animation from frame 0.
      thread = new Thread(this);
      thread.start();
    }
    catch (Exception e)
    {}
  }

  private void startGame()
  {
    splashImage = null;

    // All splash images are released before GameScreen is built, and the gc call asks the VM to
    // reclaim them first.
    splashImages[9] = null;
    splashImages[8] = null;
    splashImages[7] = null;
    splashImages[6] = null;
    splashImages[5] = null;
    splashImages[4] = null;
    splashImages[3] = null;
    splashImages[2] = null;
    splashImages[1] = null;
    splashImages[0] = null;
    splashImages = null;
    System.gc();

    // GameScreen receives the font strip and the digit images, the only images it is given here.
    gameScreen = new GameScreen(midlet, this, uiImages[1], digitImages);
  }

  public void keyPressed(int keyCode)
  {
    switch (screen)
    {
      case SPLASHTEXT_SCREEN:
        break;

      case MENU_SCREEN:
        // Up moves only when the cursor is below the first item. Each step is 12 pixels, the row
        // spacing used when the menu is drawn.
        if (keyCode == KEY_NUM2 || keyCode == -1)
        {
          if (menuIndex > 0)
          {
            menuCursorY -= 12;
            menuIndex--;
            repaint();
            System.gc();
          }
        }
        if (keyCode == KEY_NUM8 || keyCode == -2)
        {
          // The index is capped at 4, the last of the five menu rows.
          if (menuIndex < 4)
          {
            menuCursorY += 12;
            menuIndex++;
            repaint();
            System.gc();
          }
        }
        // Any of four codes acts as select, and menuIndex picks the target in menu order.
        if (keyCode == KEY_STAR || keyCode == -5 ||
            keyCode == KEY_NUM5 || keyCode == -6)
        {
          switch (menuIndex)
          {
            case 0:
              // With loadStarted false, the next paint draws "loading..." once, starts a repaint
              // thread and zeroes frame. enterGame follows on the fifth paint of this screen.
              screen = LOAD_GAME;
              loadStarted = false;
              if (sound != null)
              {
                try
                {
                  sound.stop();
                }
                catch (Exception e)
                {}
              }
              repaint();
              break;

            case 1:
              screen = OPTIONS_SCREEN;
              repaint();
              break;

            case 2:
              screen = CONTROLS_SCREEN;
              repaint();
              break;

            case 3:
              screen = HELP_SCREEN;
              repaint();
              break;

            case 4:
              screen = ABOUT_SCREEN;
              repaint();
              break;
          }
        }
        // On the menu '#' quits. The back check after the switch never fires here, because screen
        // is still MENU_SCREEN.
        if (keyCode == KEY_POUND || keyCode == -7)
        {
          midlet.quit();
        }
        break;

      case OPTIONS_SCREEN:
        if (keyCode == KEY_NUM2 || keyCode == -1)
        {
          if (optionIndex > 0)
          {
            optionsCursorY -= 12;
            optionIndex--;
            repaint();
          }
        }
        if (keyCode == KEY_NUM8 || keyCode == -2)
        {
          // Options has three rows, so the index stops at 2.
          if (optionIndex < 2)
          {
            optionsCursorY += 12;
            optionIndex++;
            repaint();
          }
        }

        // Select toggles the flag under the cursor, repaints, then rewrites all three settings to
        // the record store on every toggle.
        if (keyCode == KEY_NUM5 || keyCode == -6 ||
            keyCode == KEY_STAR || keyCode == -5)
        {
          switch (optionIndex)
          {
            case 0:
              // Turning music off stops the tune. Turning it on only sets the flag, since playback
              // starts only at the end of the splash sequence.
              if (musicOn)
              {
                musicOn = false;
                if (sound != null)
                {
                  try
                  {
                    sound.stop();
                  }
                  catch (Exception e)
                  {}
                }
              }
              else
              {
                musicOn = true;
              }
              break;
            case 1:
              if (soundOn)
              {
                soundOn = false;
              }
              else
              {
                soundOn = true;
              }
              break;
            case 2:
              if (vibraOn)
              {
                vibraOn = false;
              }
              else
              {
                vibraOn = true;
              }
              break;
          }
          repaint();
          saveSettings();
        }
        break;

      // Controls, about and help react only to '#', which the check after the switch handles.
      case CONTROLS_SCREEN:
        break;

      case ABOUT_SCREEN:
        break;

      case HELP_SCREEN:
        break;
    }
    // This check runs after the switch and covers options, controls, help and about (1 to 4). On
    // the menu, '#' goes to midlet.quit instead, and the load and splash screens ignore it.
    // Going back resets the cursor to "play".
    if (screen > MENU_SCREEN && screen < LOAD_GAME)
    {
      if (keyCode == KEY_POUND || keyCode == -7)
      {
        screen = MENU_SCREEN;
        menuIndex = 0;
        menuCursorY = 24 + 10;
        repaint();
      }
    }
  }

  public void paint(Graphics g)
  {
    int x, y, i, j;

    switch (screen)
    {
      case LOAD_GAME:
        if (!loadStarted)
        {
          g.drawImage(uiImages[4], 0, 0, anchor);
          String loadingText = "loading...";
          int mapX = 0;
          x = mapX + 40;
          // A character that matches alphabet[j] clips a 7x9 box at x and draws the strip shifted
          // left by j*7, so only glyph j shows. For 'l' (j 11) at x 40, the strip is drawn at 40 -
          // 77 = -37. The 6-pixel advance makes neighbouring 7-pixel cells overlap by one column.
          for (i = 0; i < loadingText.length(); i++)
          {
            char c = loadingText.charAt(i);
            for (j = 0; j < alphabet.length; j++)
            {
              if (c == alphabet[j])
              {
                g.setClip(x, 60, 7, 9);
                g.drawImage(uiImages[1], x - j * 7, 60, anchor);
                x += 6;
              }
              // The clip is reset after every comparison, so later drawing is not confined to the
              // last glyph box.
              g.setClip(0, 0, 128, 128);
            }
          }
          running = true;
          try
          {
            thread = new Thread(this);
            thread.start();
          }
          catch (Exception e)
          {}
          frame = 0;
          loadStarted = true;
        }
        // After enterGame, frame is still incremented, but the next load zeroes it again before it
        // is read.
        if (frame == 4)
        {
          enterGame();
        }
        frame++;
        break;

      case MENU_SCREEN:
        g.drawImage(uiImages[4], 0, 0, anchor);
        String menuItems[] =
            {
            "play", "options", "controls", "help", "about"};
        int mapX = 0, mapY = 0;
        // Rows start at y 34 and are 12 apart, the same values used for menuCursorY. The cursor
        // image is drawn at x 32, left of the text at x 46.
        y = mapY + 34;
        for (i = 0; i < menuItems.length; i++)
        {
          x = mapX + 46;
          for (int k = 0; k < menuItems[i].length(); k++)
          {
            char c = menuItems[i].charAt(k);
            for (j = 0; j < alphabet.length; j++)
            {
              if (c == alphabet[j])
              {
                g.setClip(x, y, 7, 9);
                g.drawImage(uiImages[1], x - j * 7, y, anchor);
                x += 6;
              }
              g.setClip(0, 0, 128, 128);
            }
          }
          y += 12;
        }
        g.drawImage(uiImages[0], 32, menuCursorY, anchor);
        // '*' and '#' are glyphs in the strip and label the select and quit/back keys handled in
        // keyPressed.
        String menuSelectLabel = "select*";
        // Bottom labels sit at y 118: select at x 2 and the right-hand label at x 95. With the
        // 6-pixel advance, "quit#" ends near 95 + 30 = 125, inside the 128-pixel width.
        x = mapX + 2;
        for (i = 0; i < menuSelectLabel.length(); i++)
        {
          char c = menuSelectLabel.charAt(i);
          for (j = 0; j < alphabet.length; j++)
          {
            if (c == alphabet[j])
            {
              g.setClip(x, 94 + 24, 7, 9);
              g.drawImage(uiImages[1], x - j * 7, 94 + 24, anchor);
              x += 6;
            }
            g.setClip(0, 0, 128, 128);
          }
        }
        String quitLabel = "quit#";
        x = mapX + 93 + 2;
        for (i = 0; i < quitLabel.length(); i++)
        {
          char c = quitLabel.charAt(i);
          for (j = 0; j < alphabet.length; j++)
          {
            if (c == alphabet[j])
            {
              g.setClip(x, 94 + 24, 7, 9);
              g.drawImage(uiImages[1], x - j * 7, 94 + 24, anchor);
              x += 6;
            }
            g.setClip(0, 0, 128, 128);
          }
        }
        break;

      case SPLASHTEXT_SCREEN:
        // Each frame draws one piece on top of what earlier paints left, and only frame 0 fills
        // the background. Frames with no case (13 and 15 to 17) draw nothing and simply take one
        // repaint interval each.
        switch (frame)
        {
          case 0:
            g.setColor(108, 166, 209);
            g.fillRect(0, 0, width, height);
            g.drawImage(splashImages[0], 11, 41, anchor);
            break;

          case 1:
            g.drawImage(splashImages[4], 11, 89, anchor);
            break;

          case 2:
            g.drawImage(splashImages[5], 19, 90, anchor);
            break;

          case 3:
            g.drawImage(splashImages[7], 30, 89, anchor);
            break;

          case 4:
            g.drawImage(splashImages[3], 40, 90, anchor);
            break;

          case 5:
            g.drawImage(splashImages[6], 51, 90, anchor);
            break;

          case 6:
            g.drawImage(splashImages[1], 62, 90, anchor);
            break;

          case 7:
            g.drawImage(splashImages[2], 73, 90, anchor);
            break;

          case 8:
            g.drawImage(splashImages[7], 84, 89, anchor);
            break;

          case 9:
            g.drawImage(splashImages[4], 94, 89, anchor);
            break;

          case 10:
            g.drawImage(splashImages[8], 102, 90, anchor);
            break;

          case 11:
            g.drawImage(splashImages[3], 113, 90, anchor);
            break;

          case 12:
            g.drawImage(splashImages[9], 41, 71, anchor);
            break;

          case 14:
            try
            {
              // The full splash image is loaded from its own resource, not from the packed one.
              splashImage = Image.createImage("/splash.aga");
              g.drawImage(splashImage, 0, 0, anchor);
            }
            catch (Exception error)
            {}
            break;

          case 18:
            // Frame 18 ends the splash: splash images are released, GameScreen is built and the
            // menu becomes current. The repaint thread keeps running and now repaints the menu.
            startGame();
            screen = MENU_SCREEN;
            try
            {
              if (musicOn)
              {
                // A single read fills at most 1000 bytes of the buffer. Format code 1 is passed to
                // both the constructor and init, and play's argument is the loop count. Any
                // exception, such as a missing resource, leaves the menu silent.
                InputStream r = getClass().getResourceAsStream("/m.ott");
                byte[] midiData = new byte[1000];
                r.read(midiData, 0, midiData.length);
                r.close();
                sound = new Sound(midiData, 1);
                sound.init(midiData, 1);
                sound.play(1);
              }
            }
            catch (Exception error)
            {}
            break;

          case 19:
            running = false;
            break;
        }
        frame++;
        break;

      case OPTIONS_SCREEN:
        g.drawImage(uiImages[4], 0, 0, anchor);
        String optionItems[] =
            {
            "music", "sound", "vibra"};
        mapX = 0;
        mapY = 0;
        y = mapY + 46;
        for (i = 0; i < optionItems.length; i++)
        {
          x = mapX + 46;
          for (int k = 0; k < optionItems[i].length(); k++)
          {
            char c = optionItems[i].charAt(k);
            for (j = 0; j < alphabet.length; j++)
            {
              if (c == alphabet[j])
              {
                g.setClip(x, y, 7, 9);
                g.drawImage(uiImages[1], x - j * 7, y, anchor);
                x += 6;
              }
              g.setClip(0, 0, 128, 128);
            }
          }
          y += 12;
        }
        // Each flag's on or off image sits at x 80 on the same row as its label: 46, 58 and 70.
        if (musicOn)
        {
          g.drawImage(uiImages[2], 80, 46, anchor);
        }
        else
        {
          g.drawImage(uiImages[3], 80, 46, anchor);
        }
        if (soundOn)
        {
          g.drawImage(uiImages[2], 80, 58, anchor);
        }
        else
        {
          g.drawImage(uiImages[3], 80, 58, anchor);
        }
        if (vibraOn)
        {
          g.drawImage(uiImages[2], 80, 70, anchor);
        }
        else
        {
          g.drawImage(uiImages[3], 80, 70, anchor);
        }
        g.drawImage(uiImages[0], 32, optionsCursorY, anchor);
        String optionsSelectLabel = "select*";
        x = mapX + 2;
        for (i = 0; i < optionsSelectLabel.length(); i++)
        {
          char c = optionsSelectLabel.charAt(i);
          for (j = 0; j < alphabet.length; j++)
          {
            if (c == alphabet[j])
            {
              g.setClip(x, 94 + 24, 7, 9);
              g.drawImage(uiImages[1], x - j * 7, 94 + 24, anchor);
              x += 6;
            }
            g.setClip(0, 0, 128, 128);
          }
        }
        String optionsBackLabel = "back#";
        x = mapX + 93 + 2;
        for (i = 0; i < optionsBackLabel.length(); i++)
        {
          char c = optionsBackLabel.charAt(i);
          for (j = 0; j < alphabet.length; j++)
          {
            if (c == alphabet[j])
            {
              g.setClip(x, 94 + 24, 7, 9);
              g.drawImage(uiImages[1], x - j * 7, 94 + 24, anchor);
              x += 6;
            }
            g.setClip(0, 0, 128, 128);
          }
        }
        break;

      case CONTROLS_SCREEN:
        g.drawImage(uiImages[4], 0, 0, anchor);
        String controlLines[] =
            {
            "joystick or:",
            "- up",
            "- down",
            "- right",
            "- left",
            "- menu"};
        String controlKeys[] =
            {
            " ",
            "2",
            "8",
            "6",
            "4",
            "0"};
        mapX = 0;
        mapY = 0;
        x = mapX + 30;
        y = mapY + 30;
        for (i = 0; i < controlLines.length; i++)
        {
          for (int k = 0; k < controlLines[i].length(); k++)
          {
            char c = controlLines[i].charAt(k);
            for (j = 0; j < alphabet.length; j++)
            {
              if (c == alphabet[j])
              {
                g.setClip(x, y, 7, 9);
                g.drawImage(uiImages[1], x - j * 7, y, anchor);
                x += 6;
              }
              g.setClip(0, 0, 128, 128);
            }
          }
          // lines after the first are indented
          x = mapX + 45;
          y += 12;
        }
        // The second pass draws each row's key digit at x 30, in the gap left by the indented
        // labels. Row 0 holds a space, which is not in digits, so that row gets no image.
        x = mapX + 30;
        y = mapY + 30;
        for (i = 0; i < controlKeys.length; i++)
        {
          for (int k = 0; k < controlKeys[i].length(); k++)
          {
            char c = controlKeys[i].charAt(k);
            for (j = 0; j < digits.length; j++)
            {
              if (c == digits[j])
              {
                if (c != ' ')
                {
                  // Digit images are drawn whole, without the clipping the font strip needs.
                  g.drawImage(digitImages[j], x, y, anchor);
                }
                x += 6;
              }
            }
          }
          x = mapX + 30;
          y += 12;
        }

        String controlsBackLabel = "back#";
        x = mapX + 93 + 2;
        for (i = 0; i < controlsBackLabel.length(); i++)
        {
          char c = controlsBackLabel.charAt(i);
          for (j = 0; j < alphabet.length; j++)
          {
            if (c == alphabet[j])
            {
              g.setClip(x, 94 + 24, 7, 9);
              g.drawImage(uiImages[1], x - j * 7, 94 + 24, anchor);
              x += 6;
            }
            g.setClip(0, 0, 128, 128);
          }
        }
        break;

      case HELP_SCREEN:
        g.drawImage(uiImages[4], 0, 0, anchor);
        String helpLines[] =
            {
            "try to put",
            "red and blue",
            "balls",
            "on yellow",
            "squares",
            "simultaneously"};
        mapX = 0;
        mapY = 0;
        // Six lines from y 29 at 12-pixel spacing end at y 89, above the bottom labels at 118.
        y = mapY + 29;
        for (i = 0; i < helpLines.length; i++)
        {
          x = mapX + 20;
          for (int k = 0; k < helpLines[i].length(); k++)
          {
            char c = helpLines[i].charAt(k);
            for (j = 0; j < alphabet.length; j++)
            {
              if (c == alphabet[j])
              {
                g.setClip(x, y, 7, 9);
                g.drawImage(uiImages[1], x - j * 7, y, anchor);
                x += 6;
              }
              g.setClip(0, 0, 128, 128);
            }
          }
          y += 12;
        }
        String helpBackLabel = "back#";
        x = mapX + 93 + 2;
        for (i = 0; i < helpBackLabel.length(); i++)
        {
          char c = helpBackLabel.charAt(i);
          for (j = 0; j < alphabet.length; j++)
          {
            if (c == alphabet[j])
            {
              g.setClip(x, 94 + 24, 7, 9);
              g.drawImage(uiImages[1], x - j * 7, 94 + 24, anchor);
              x += 6;
            }
            g.setClip(0, 0, 128, 128);
          }
        }
        break;

      case ABOUT_SCREEN:
        g.drawImage(uiImages[4], 0, 0, anchor);
        String aboutLines[] =
            {
            "mazeness",
            "version 1.0",
            "j.doe",
            "r.roe",
            "m.stone",
            "sample co."};
        mapX = 0;
        mapY = 0;
        y = mapY + 29;
        for (i = 0; i < aboutLines.length; i++)
        {
          x = mapX + 20;
          for (int k = 0; k < aboutLines[i].length(); k++)
          {
            char c = aboutLines[i].charAt(k);
            for (j = 0; j < alphabet.length; j++)
            {
              if (c == alphabet[j])
              {
                g.setClip(x, y, 7, 9);
                g.drawImage(uiImages[1], x - j * 7, y, anchor);
                x += 6;
              }
              g.setClip(0, 0, 128, 128);
            }
          }
          y += 12;
        }
        // digits are not in the font strip, so they are drawn separately
        g.drawImage(digitImages[2], 82, 89, anchor);
        g.drawImage(digitImages[0], 89, 89, anchor);
        g.drawImage(digitImages[0], 96, 89, anchor);
        g.drawImage(digitImages[5], 103, 89, anchor);
        // These two sit on the second text line (y 41 = 29 + 12), where the text loop skipped the
        // digits without advancing x.
        g.drawImage(digitImages[1], 65, 41, anchor);
        g.drawImage(digitImages[0], 75, 41, anchor);
        String aboutBackLabel = "back#";
        x = mapX + 93 + 2;
        for (i = 0; i < aboutBackLabel.length(); i++)
        {
          char c = aboutBackLabel.charAt(i);
          for (j = 0; j < alphabet.length; j++)
          {
            if (c == alphabet[j])
            {
              g.setClip(x, 94 + 24, 7, 9);
              g.drawImage(uiImages[1], x - j * 7, 94 + 24, anchor);
              x += 6;
            }
            g.setClip(0, 0, 128, 128);
          }
        }
        break;
    }
  }

  /**
   * Opens the store, creating it if absent, and maps record ids 1, 2 and 3 to music, sound and
   * vibra. Records with other ids are read but ignored.
   */
  private void loadSettings()
  {
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
    }
    catch (Exception e)
    {}

    try
    {
      // One 50-byte buffer and stream pair is reused. getRecord overwrites the buffer from index
      // 0, and bios.reset returns the read position to 0, so each record's first byte is read as
      // its boolean.
      byte[] recData = new byte[50];
      ByteArrayInputStream bios = new ByteArrayInputStream(recData);

      DataInputStream dios = new DataInputStream(bios);
      boolean result = false;
      // Record ids are assumed to run from 1 to getNumRecords, the layout saveSettings produces.
      // An empty store skips the loop and keeps the defaults. If opening failed, the null store
      // throws here and the catch also keeps the defaults.
      for (int i = 1; i <= recordStore.getNumRecords(); i++)
      {
        recordStore.getRecord(i, recData, 0);
        result = dios.readBoolean();

        switch (i)
        {
          case 1:
            if (result)
            {
              musicOn = true;
            }
            else
            {
              musicOn = false;
            }
            break;
          case 2:
            if (result)
            {
              soundOn = true;
            }
            else
            {
              soundOn = false;
            }
            break;
          case 3:
            if (result)
            {
              vibraOn = true;
            }
            else
            {
              vibraOn = false;
            }
            break;
        }
        bios.reset();
      }
      bios.close();
      dios.close();
    }
    catch (Exception e)
    {}

    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {}
  }

  /**
   * Requests a full-screen repaint every frameDelay ms until running is false. paint, not this
   * loop, advances frame, so the animation moves only as repaints are actually serviced.
   */
  public void run()
  {
    try
    {
      while (running)
      {
        repaint(0, 0, width, height);
        Thread.sleep(frameDelay);
      }
    }
    catch (Exception ex)
    {}
  }

  /**
   * Starts level 0 with the current vibra and sound flags and shows the game screen. The canvas is
   * left on the menu, so it shows the menu when displayed again. Clearing running ends the repaint
   * loop at its next check.
   */
  private void enterGame()
  {
    gameScreen.startLevel(0, vibraOn, soundOn);
    PuzzleMIDlet.display.setCurrent(gameScreen);
    screen = MENU_SCREEN;
    running = false;
  }

  /**
   * Deleting and recreating the store makes the three new records receive ids 1 to 3 again,
   * matching what loadSettings expects; appending to the old store would give ids 4 and up.
   */
  private void saveSettings()
  {
    settings[0] = musicOn;
    settings[1] = soundOn;
    settings[2] = vibraOn;

    try
    {
      RecordStore.deleteRecordStore(recordName);
    }
    catch (Exception e)
    {}

    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
    }
    catch (Exception e)
    {}

    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      byte[] recData = null;
      // Each flag is written alone and bos is reset after every record, so each record holds
      // exactly the one byte that writeBoolean produces.
      for (int i = 0; i < settings.length; i++)
      {
        dos.writeBoolean(settings[i]);
        dos.flush();
        recData = bos.toByteArray();
        recordStore.addRecord(recData, 0, recData.length);
        bos.reset();
      }
      bos.close();
      dos.close();
    }
    catch (Exception e) {}
    try
    {
      // The store is closed after each save, so it is not held open between toggles.
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {}
  }
}
