/*
 * Runs two mini-games and the result panel that follows them on a Nokia full-screen canvas, with
 * all state shared through static fields. updateMenu drives a three-reel game and updateGame a
 * path puzzle on a 6x6 isometric board painted by drawBoard. Each steps menuIndex from intro (0)
 * through setup (1) to play (2). When a game ends, it stores the outcome in choiceMade, sets
 * nextScreen to currentScreen and calls setScreen(32). drawStatusPanel turns that outcome, or
 * advanceFlag when nextScreen is 36, into a message and a one-shot sound, then moves on when
 * keyStates[5] goes negative.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
  private static byte[] buffer;

  public static Sprite sprite;

  public static int tickCount;

  public static int[][] cachedRows = new int[3][];

  public static byte[][] blockRows = new byte[3][];

  public static boolean needsRedraw2 = false;

  public static byte[] flags;

  public static int score;

  public static int hitCount;

  /**
   * One-shot guard: drawStatusPanel plays its sound only while this is false and then sets it;
   * leaving a screen clears it so the next result sounds again.
   */
  public static boolean exitRequested = false;

  public static int currentScreen;

  public static int nextScreen;

  public static int dropDelay;

  public static int pauseCounter = 0;

  public static boolean fastDrop;

  public static boolean dirty;

  public static boolean keyPressed;

  public static Random random;

  public static int stage = 0;

  public static int bonus;

  public static int state;

  public static int blinkCounter;

  /**
   * Phase of the running mini-game: 0 intro, 1 setup, 2 play, and 3 finish (updateGame only).
   */
  public static int menuIndex;

  /**
   * Outcome of the last mini-game: true when all three reels stop on the same position, or when no
   * unvisited board cell remains.
   */
  public static boolean choiceMade;

  public static boolean hudVisible;

  public static int[] animState;

  public static Sprite[] levelSprites;

  public static Actor[] animSet;

  public static Actor bgFrame;

  public static Sprite[] iconSprites;

  public static Sprite[] cardSprites;

  public static int currentPlayer;

  public static int boardW;

  public static int[] counters;

  public static boolean advanceFlag;

  public static int boardX;

  public static int boardY;

  public static int boardOffsetX;

  public static int boardOffsetY;

  public static int holdCount;

  public static int finalStage;

  public static int levelCopy;

  public static boolean needsRedraw;

  /**
   * Six by six grid indexed [row][col], holding the cell codes described in updateGame.
   */
  public static int[][] board;

  public static int pieceDir;

  public static int cursorRow;

  public static int cursorCol;

  public static int goalRow;

  public static int goalCol;

  public static int screenX;

  public static int screenY;

  public static int elapsedTicks;

  public static Actor focusSprite;

  /**
   * Set to 2 when the walker steps onto an already visited cell, and to 1 when no unvisited cell
   * remains; either value ends the play phase.
   */
  public static int lastMove;

  public static int drawX;

  public static int drawY;

  public static Graphics graphics;

  public static long clockMillis;

  public static boolean running;

  /**
   * Indexed by key. The code treats a negative entry as a press for indices 5 and 14, and paces
   * direction keys 7 to 10 by their value modulo 4.
   */
  public static byte[] keyStates;

  public static byte[] dpadStates;


  /**
   * Repaints the whole puzzle scene after clearing dirty: background and title, one tile for each
   * blocked (0) or unvisited (1) cell, arrows and icons around the cursor cell, and the walker
   * frame pieceDir. Visited cells (2) get no tile.
   */
  public static final void drawBoard()
    throws Exception
  {
    dirty = false;
    drawScreen();
    fillRect(graphics, 0, 24, 128, 123, 39680);
    fillRect(graphics, 0, 0, 128, 24, 16777215);
    fillRect(graphics, 0, 1, 128, 2, 35558);
    fillRect(graphics, 0, 20, 128, 2, 35558);
    drawLine(0, 23, 128, 23, 15317991);
    drawText(graphics, getText(105, 1), 64, 12, 3, 524376);
    int row;
    int col;
    // isometric tiles: x = (row - col) * 10, y = (row + col) * 5
    for (row = 0; row < 6; row++) {
      for (col = 0; col < 6; col++) {
        if (board[row][col] == 0)
        {
          // goalRow and goalCol shift the whole grid; with both at 0, cell (2,1) lands at x 10, y
          // 15.
          focusSprite.sprite.drawFrame(graphics, 7, (goalRow + row - col) * 

            10, (goalCol + row + col) * 5, 0, 0, 0);
        } else if (board[row][col] == 1)
        {
          focusSprite.sprite.drawFrame(graphics, 4, (goalRow + row - col) * 

            10, (goalCol + row + col) * 5, 0, 0, 0);
        }
      }
    }
    // animSet[0] receives the position computed on the previous call, so it trails the walker by
    // one repaint.
    animSet[0].posX = screenX;
    animSet[0].posY = screenY;
    drawX = (goalRow + cursorRow - cursorCol) * 10;
    drawY = (goalCol + cursorRow + cursorCol) * 5;

    // The right-hand pair uses dirs 0 and 3, which extend left of their x; the left-hand pair uses
    // 1 and 2, which extend right.
    drawArrow(drawX + 20, drawY - 6, 4, 0);
    drawArrow(drawX - 6, drawY - 6, 4, 1);
    drawArrow(drawX - 6, drawY + 10, 4, 2);
    drawArrow(drawX + 20, drawY + 10, 4, 3);

    iconSprites[1].drawFrame(graphics, 6, drawX - 9, 

      drawY - 5 - 3, 0, 0, 0);
    iconSprites[1].drawFrame(graphics, 8, drawX + 20 + 6, 

      drawY - 5 - 3, 0, 0, 0);
    iconSprites[1].drawFrame(graphics, 12, drawX - 9, drawY + 10 + 

      6, 0, 0, 0);
    iconSprites[1].drawFrame(graphics, 14, drawX + 20 + 6, 

      drawY + 10 + 6, 0, 0, 0);

    row = 0;
    col = 0;
    int extra = 0;
    // pieceDir chooses a pixel offset from the cursor tile, and dir 3 leaves col at 0. For
    // example, dir 1 with drawX 40 gives screenX (40 + 21) << 8 = 15616.
    switch (pieceDir)
    {
    case 0:
      col = 7;
      row = -3;
      break;
    case 1:
      row = 21;
      col = 12;
      break;
    case 2:
      row = 20;
      col = 2;
      break;
    case 3:
      row = -3;
    }

    // positions are stored in 8.8 fixed point
    screenX = drawX + row << 8;
    screenY = drawY + col << 8;

    focusSprite.sprite.drawFrame(graphics, pieceDir, drawX, 

      drawY, 0, 0, 0);
  }

  /**
   * Draws size horizontal lines that all end at x and shrink by one pixel per row, forming a right
   * triangle. Dirs 0 and 3 extend left, 1 and 2 right; 0 and 1 step down, 2 and 3 up. With size 4
   * and dir 0, the rows span x-4..x down to x-1..x. Any other dir draws nothing.
   */
  public static final void drawArrow(int x, int y, int size, int dir)
  {
    graphics.setColor(16711680);
    int k;
    switch (dir) {
    case 0:
      for (k = 0; k < size; k++) {
        graphics.drawLine(x - size + k, y + k, x, y + k);
      }
      break;
    case 1:
      for (k = 0; k < size; k++) {
        graphics.drawLine(x + size - k, y + k, x, y + k);
      }
      break;
    case 2:
      for (k = 0; k < size; k++) {
        graphics.drawLine(x + size - k, y - k, x, y - k);
      }
      break;
    case 3:
      for (k = 0; k < size; k++)
        graphics.drawLine(x - size + k, y - k, x, y - k);
    }
  }

  /**
   * Stored times are also cast with (int), so int subtraction still gives the right gap when the
   * truncated clock wraps.
   */
  public static final int elapsedSince(int since)
  {
    return (int)clockMillis - since;
  }

  /**
   * One frame of the reel game. Phase 0 waits on keyStates[5], phase 1 randomises the reels, and
   * phase 2 spins, stops and scores them. A negative keyStates[14] calls resetMenu after that
   * frame is drawn.
   */
  public static final void updateMenu()
    throws Exception
  {
    switch (menuIndex) {
    case 0:
      drawMenu(0, null, null);
      drawText(graphics, getText(64, 1), 64, 48, 17, 524376);
      drawTextWrapped(graphics, getText(65, 1), 64, 81, 3, 524376);
      drawText(graphics, getText(4, 1), 64, 151, 17, 16777215);
      if (keyStates[5] < 0) {
        menuIndex = 1;
        drawMenu(2, null, null);
        dirty = true;
      }
      break;
    case 1:
      // animState: 0-2 reel offsets, 3 stopped reels, 4-6 symbols, 11-13 reel positions, 14-16 speeds
      animState[3] = 0;
      // random.nextInt() % 128 lies in -127..127, so after /3, abs and negation, each offset
      // starts in -42..0, within one card width.
      animState[0] = (0 - Math.abs(random.nextInt() % 128 / 3));
      animState[1] = (0 - Math.abs(random.nextInt() % 128 / 3));
      animState[2] = (0 - Math.abs(random.nextInt() % 128 / 3));

      animState[14] = -5;
      animState[15] = 6;
      animState[16] = -7;
      shuffleBytes(flags);
      for (int row = 0; row < 3; row++) {
        animState[4 + row] = flags[row];
        // Positions 4..6 index the symbol slots in animState rather than holding symbols.
        animState[11 + row] = (4 + Math.abs(random.nextInt() % 3));
      }
      animState[7] = animState[4];
      menuIndex = 2;
      break;
    case 2:
      if ((dirty) || (fastDrop)) {
        drawMenu(2, null, null);
        drawText(graphics, getText(64, 1), 64, 1, 17, 524376);
        fillRect(graphics, 0, 20, 128, 13, 16777215);
        graphics.setColor(6917842);
        graphics.drawLine(0, 20, 128, 20);
        graphics.drawLine(0, 33, 128, 33);
        drawText(graphics, getText(65, 1), 64, 23, 17, 524376);
      }
      int row = 0;
      int col = 0;
      int color = 16777215;
      // blinkCounter advances only while a win is shown; remainders 6 to 9 give a highlight on 4
      // frames of every 10.
      if ((animState[3] == 3) && (choiceMade) && 

        (blinkCounter++ % 10 > 5))
      {
        color = 65280;
      }
      fillRect(graphics, 0, 56, 128, 42, color);
      for (row = 0; row < 3; row++) {
        graphics.setClip(0, 60 + row * 12, 128, 12);
        col = animState[11 + row];
        // Cards sit 128/3 = 42 pixels apart, and each row is clipped to its own 12-pixel band. The
        // extra card at offset+128 repeats the reel's first symbol at the right edge.
        for (int j = 0; j < 3; j++) {
          cardSprites[animState[col]].drawFrame(
            graphics, 0, animState[0 + row] + j * 128 / 3, 95, 0, 

            0, 0);
          if (++col > 6) {
            col = 4;
          }
        }
        cardSprites[animState[animState[(11 + row)]]].drawFrame(
          graphics, 0, animState[0 + row] + 128, 95, 0, 0, 0);
      }

      graphics.setClip(0, 0, 128, 160);
      for (row = 0; row < 3; row++) {
        // Reels stop in order 0, 1, 2, so reel row keeps spinning while the stopped count is at
        // most row.
        if (animState[3] <= row) {
          animState[0 + row] += animState[14 + row];
          // For example, offset -40 at speed -5 becomes -45, wraps to -3, and the position goes
          // from 5 to 6.
          if (animState[0 + row] < -42) {
            animState[0 + row] += 42;
            animState[11 + row] += 1;
          }
          if (animState[0 + row] > 0) {
            animState[0 + row] -= 42;
            animState[11 + row] -= 1;
          }
          if (animState[11 + row] < 4) {
            animState[11 + row] = 6;
          }
          if (animState[11 + row] > 6) {
            animState[11 + row] = 4;
          }
        }

      }

      // A press stops the next spinning reel. If it is more than 26 of its 42 pixels into a card,
      // it snaps one position forward, and its offset is pinned at 5.
      if ((keyStates[5] < 0) && (animState[3] < 3)) {
        if ((row = animState[3]) == 1) {
          if (animState[0 + row] < -26) {
            animState[11 + row] += 1;
          }
        } else if (animState[0 + row] < -26) {
          animState[11 + row] += 1;
        }
        animState[0 + row] = 5;
        if (animState[11 + row] > 6) {
          animState[11 + row] = 4;
        } else if (animState[11 + row] < 4) {
          animState[11 + row] = 6;
        }
        animState[3] += 1;
        // The win test compares reel positions, not the symbol values they point at.
        if (animState[3] == 3) {
          elapsedTicks = (int)clockMillis;
          choiceMade = true;
          for (row = 0; row < 2; row++) {
            if (animState[11 + row] != animState[11 + row + 1])
            {
              choiceMade = false;
              break;
            }
          }
        }
      }

      // elapsedTicks was taken when the third reel stopped, so the result stays on screen for 2000
      // ms.
      if (animState[3] == 3) {
        if (elapsedSince(elapsedTicks) > 2000)
        {
          nextScreen = currentScreen;
          setScreen(32);
          exitRequested = false;
        }
      }
      iconSprites[1].drawFrame(graphics, 32, 58, 98, 0, 0, 0);
      iconSprites[1].drawFrame(graphics, 38, 58, 49, 0, 0, 0);
    }

    if (keyStates[14] < 0) {
      resetMenu();
      return;
    }
    iconSprites[1].drawFrame(graphics, 2, 128, 158, 0, 0, 0);
  }

  public static final void drawStatusPanel()
    throws Exception
  {
    int choice = 0;
    String msg;
    int nextScr;
    // nextScreen 36 reports advanceFlag; any other value reports choiceMade.
    if (36 == nextScreen) {
      if (advanceFlag) {
        if (!exitRequested) {
          exitRequested = true;
          playSound(6);
        }
        if (stage != 6)
        {
          msg = getText(101, 1);
        }
        else msg = "";
        choice = 1;
        nextScr = 26;
        finalStage = 8;
        dropDelay = 27;
        state = 11;
        hudVisible = false;

        // On stage 6, once the current player's counter reaches levelCopy - 1, the panel is
        // skipped and screen 26 opens directly.
        if ((stage == 6) && (counters[currentPlayer] >= levelCopy - 1))
        {
          exitRequested = false;
          setScreen(26);
          return;
        }
      } else {
        if (stage != 6)
        {
          msg = getText(102, 1);
        }
        else msg = "";
        nextScr = 27;

        if (!exitRequested) {
          exitRequested = true;
          playSound(4);
        }
      }

    }
    else {
      if (choiceMade) {
        msg = getText(103, 1);
        choice = 1;
        if (!exitRequested) {
          exitRequested = true;
          playSound(6);
        }
      } else {
        msg = getText(104, 1);
        if (!exitRequested) {
          exitRequested = true;
          playSound(4);
        }
      }

      dropDelay = -1;
      nextScr = 27;
    }

    // The header and banner repaint only when dirty; the disc below is redrawn on every call.
    if (dirty) {
      drawMenu(2, null, null);
      fillRect(graphics, 0, 0, 128, 20, 0);
      drawText(graphics, msg, 64, 6, 17, 16777215);

      fillRect(graphics, 0, 50, 128, 12, choice != 0 ? 3261606 : 

        12594220);

      drawTextWrapped(graphics, getText(choice != 0 ? 62 : 63, 1), 

        64, 56, 3, 16777215);

      fillRect(graphics, 0, 62, 128, 2, 0);
    }

    // A black disc one pixel lower and right acts as a shadow under the coloured ring and white
    // face.
    graphics.setColor(0);
    graphics.fillArc(52, 71, 26, 26, 0, 360);

    graphics.setColor(choice != 0 ? 6215614 : 12594220);

    graphics.fillArc(51, 69, 26, 26, 0, 360);

    graphics.setColor(16777215);
    graphics.fillArc(52, 70, 24, 24, 0, 360);
    if (choice == 0) {
      iconSprites[0].drawFrame(graphics, 15, 64, 81, 0, 0, 0);
    }
    else
    {
      // In 8.8 fixed point, 16384 and 20992 place bgFrame at 64, 82, the centre of the disc.
      bgFrame.posX = 16384;
      bgFrame.posY = 20992;

      bgFrame.setFrame(0);
      bgFrame.paint(graphics);
    }

    drawText(graphics, getText(4, 1), 64, 151, 17, 16777215);
    if (keyStates[5] < 0) {
      // Parks bgFrame at 100, 120 (25600 and 30720 shifted right by 8) and clears exitRequested
      // before switching screens.
      bgFrame.posX = 25600;
      bgFrame.posY = 30720;
      exitRequested = false;
      setScreen(nextScr);
    }
  }

  /**
   * One frame of the path puzzle. Unlike updateMenu, it checks keyStates[14] before drawing
   * anything.
   */
  public static final void updateGame()
    throws Exception
  {
    if (keyStates[14] < 0) {
      resetMenu();
      return;
    }
    switch (menuIndex) {
    case 0:
      drawMenu(0, null, null);
      drawText(graphics, getText(105, 1), 64, 48, 17, 524376);
      drawTextWidth(graphics, getText(106, 1), 64, 81, 122, 3, 

        524376);

      drawText(graphics, getText(4, 1), 64, 151, 17, 16777215);
      if (keyStates[5] < 0) {
        menuIndex = 1;
        dirty = true;
      }
      break;
    case 1:
      drawBoard();
      menuIndex = 2;
      break;
    case 2:
      int free;
      // board cells: 0 blocked, 1 unvisited, 2 visited
      if ((Math.abs(keyStates[7] % 4) == 1) && (cursorRow > 0) && 

        (board[(cursorRow - 1)][cursorCol] != 0))
      {
        dirty = true;
        cursorRow -= 1;
        // Stepping back onto a visited cell ends the game as a loss.
        if (board[cursorRow][cursorCol] == 2)
        {
          lastMove = 2;
        }

        pieceDir = 1;
        board[cursorRow][cursorCol] = 2;
      }
      else if ((Math.abs(keyStates[8] % 4) == 1) && (cursorCol > 0) && 

        (board[cursorRow][(cursorCol - 1)] != 0))
      {
        dirty = true;
        cursorCol -= 1;
        if (board[cursorRow][cursorCol] == 2)
        {
          lastMove = 2;
        }

        pieceDir = 0;
        board[cursorRow][cursorCol] = 2;
      }
      else if ((Math.abs(keyStates[9] % 4) == 1) && (cursorCol < 5) && 

        (board[cursorRow][(cursorCol + 1)] != 0))
      {
        dirty = true;
        cursorCol += 1;
        if (board[cursorRow][cursorCol] == 2)
        {
          lastMove = 2;
        }

        pieceDir = 2;
        board[cursorRow][cursorCol] = 2;
      }
      else if ((Math.abs(keyStates[10] % 4) == 1) && (cursorRow < 5) && 

        (board[(cursorRow + 1)][cursorCol] != 0))
      {
        dirty = true;
        cursorRow += 1;
        if (board[cursorRow][cursorCol] == 2)
        {
          lastMove = 2;
        }

        pieceDir = 3;
        board[cursorRow][cursorCol] = 2;
        needsRedraw = true;
      }

      if (lastMove == 2) {
        choiceMade = false;
        menuIndex = 3;
      } else {
        int row;
        int col;
        // The break leaves only the inner loop; the outer loop keeps scanning, but free is already
        // 0.
        free = 1;
        for (row = 0; row < 6; row++) {
          for (col = 0; col < 6; col++) {
            if (board[row][col] == 1) {
              free = 0;
              break;
            }
          }
        }
        if (free != 0) {
          lastMove = 1;
          choiceMade = true;
          menuIndex = 3;
        }
      }
      // Phase 2 repaints the board every frame, whether or not a move happened.
      drawBoard();
      break;
    case 3:
      nextScreen = currentScreen;
      setScreen(32);
      // With focusSprite nulled, drawBoard cannot run again until it is reassigned.
      focusSprite.sprite = null;
      focusSprite = null;
      exitRequested = false;
    }

    iconSprites[1].drawFrame(graphics, 2, 128, 158, 0, 0, 0);
  }

  /**
   * Left empty, so repeat events do nothing here; movement is read only from keyStates.
   */
  public final void keyRepeated(int i)
  {
  }

}
