/*
 * Draws and steps the game's overlay screens on one shared static Graphics: dialogs, the loading
 * screen, a vertical choice list, the shop, the status bar, star ratings, a column wipe and two
 * units on the map. All state sits in static fields that carry over from frame to frame. A caller
 * opens something with openDialog, initList or setPending, then calls the matching draw or update
 * method each frame until it reports completion. Dialogs close in two steps: closeDialog marks the
 * close, and the next prepareDialog clears dialogActive so that checkDialogEnd can return true.
 * Timers compare elapsedSince against start times copied from currentTime.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all screen state is shared by every instance of this Canvas.
 */
public final class GameScreen extends Canvas
  implements Runnable
{
  static boolean paused;
  static Unit[] units;
  static Animation[] sprites;
  static boolean running;
  static int gameState;
  static int nextState;
  static int pendingState = -1;
  static boolean loaded;
  static int frameCount;
  static int loadStep;
  static Sprite[] menuSprites;
  static Sprite[] hudSprites;
  static Sprite[] mapSprites;
  static Sprite[] cardSprites;
  static Sprite[] effectSprites;
  static Animation[] uiSprites;
  static Sprite[] buttonSprites;
  static boolean initialized = false;
  static Image[] images;
  static Image[] backImages;
  static boolean repaintAll;
  static boolean repaintPending;
  static int viewX;
  static int viewY;
  static boolean menuActive;
  static boolean selectorHidden;
  static int currentPlayer;
  static int currentIndex;
  static int playerCount;
  static boolean ready;
  static boolean isMenuOpen;
  static int listConfirmTime;
  static boolean confirmPending = false;
  static boolean dialogActive = false;
  static boolean clearFooter;
  static boolean dialogPrepared;
  static boolean dialogClosing;
  static boolean dialogShown;
  static int dialogTime;
  static int dialogPage;
  static boolean dialogHasIcon;
  static int dialogIcon;
  static int dialogPages;
  static int dialogText;
  static int dialogTitle;
  static int dialogWidth;
  static int dialogHeight;
  static int dialogType;
  static int shopMessageTime;
  static boolean shopMessageShown;
  static int baseScore = 0;
  static int goalIndex = 0;
  /**
   * Score thresholds indexed by goalIndex; drawStatusBar shows one only while goalIndex is below
   * 4, the length of this table.
   */
  static int[] goalScores = { 1500, 4500, 9300, 16300 };
  /**
   * Indexed by World.stage; drawHud adds the value to uiSprites slot 19 for the banner and to text
   * index 26 for the region label.
   */
  static byte[] stageRegions = { 4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2 };
  /**
   * updateShop copies this table on every call before marking slots; getCost keeps its own
   * identical table, so a price change must be made in both.
   */
  static int[] shopPrices = { 10, 15, 20, 25, 30, 0 };
  static boolean listDirty;
  static byte[] playerFlags;
  static int[] settings;
  static boolean messagePending;
  static int messageValue;
  static boolean messageShown;
  static boolean selectorActive;
  static int buttonWidth;
  static int letterbox;
  static int shopSelection;
  static int starsTime;
  static int loadProgress;
  static int loadingHint;
  static boolean loadingDrawn;
  static boolean boxPending;
  static int boxWidth;
  static int boxHeight;
  static boolean boxFlag;
  static int listHeight;
  static int listText;
  static int listCount;
  static int listSelection;
  static int listChosen;
  static int listScroll;
  static boolean listConfirmed;
  static boolean hintShown;
  static int messageText;
  static int selectorFrame;
  static int currentCell;
  static int cellType;
  static int starCount;
  static int wipeX;
  static int wipeY;
  static Graphics graphics;
  static byte[] keyState;
  static long currentTime;

  /**
   * When settings[1] is 0 a type 1 dialog is not shown at all: closeDialog runs and dialogActive
   * keeps its previous value.
   */
  static final void openDialog(int pages, int firstText, int title, int icon, int type) throws Exception
  {
    if ((settings[1] == 0) && (type == 1))
    {
      closeDialog();
      return;
    }

    dialogActive = true;
    dialogClosing = false;
    dialogPrepared = false;
    dialogPage = 0;
    dialogShown = true;
    dialogTime = (int)currentTime;
    dialogPages = pages;
    dialogText = firstText;
    dialogIcon = icon;
    // An icon id of 99 means no icon. With an icon, page 0 shows the icon, so page p reads text
    // dialogText + p - 1.
    dialogHasIcon = icon != 99;
    dialogType = type;
    dialogTitle = title;
    if (type == 1)
    {
      dialogWidth = 160;
      dialogHeight = 130;
    }
    else if ((type == 2) || (type == 4) || (type == 5))
    {
      dialogWidth = 140;
      // The height fits the first page's text wrapped at 124 plus 16 for the border; with an icon
      // that page is text dialogText - 1.
      dialogHeight = (measureWrappedLines(0, GloftDEHO.text(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), 124, false) + 16);
    }
    else if (type == 3)
    {
      dialogWidth = 100;
      // Type 3 wraps at 48 to leave room for the portrait that drawDialog puts at the right; the
      // height never goes below 44.
      dialogHeight = (measureWrappedLines(0, GloftDEHO.text(dialogText), 48, false) + 16);
      if (dialogHeight < 44)
        dialogHeight = 44;
    }
  }

  static final void closeDialog()
  {
    flushInput(true);
    dialogTime = (int)currentTime;
    dialogClosing = true;
  }

  /**
   * Returns false while a dialog is active and advances dialogPage when its key test or its
   * timeout against dialogTime holds. Returns true, and clears dialogShown, only after
   * prepareDialog has cleared dialogActive.
   */
  static final boolean checkDialogEnd()
  {
    if (dialogActive)
    {
      // type 1 waits for a key, the other types turn the page after a timeout
      if (((dialogType == 1) && ((keyState[5] < 0) || (keyState[2] < 0))) || ((dialogType == 2) && (elapsedSince(dialogTime) > 2500)) || ((dialogType == 4) && (elapsedSince(dialogTime) > 2500)) || ((dialogType == 5) && (elapsedSince(dialogTime) > 2500)) || ((dialogType == 3) && (elapsedSince(dialogTime) > 2000)))
      {
        dialogPage += 1;
      }

      return false;
    }
    dialogShown = false;
    return true;
  }

  static final void drawDialog()
    throws Exception
  {
    // Running past the last page starts the close, and the prepareDialog call just below then
    // clears dialogActive.
    if ((dialogPage > dialogPages - 1) && (!dialogClosing))
      closeDialog();

    // The box is drawn before the text so the text lands on top of it.
    prepareDialog();
    if ((!dialogPrepared) || (dialogClosing))
      return;
    if (dialogTitle != -1)
      buttonSprites[0].drawString(graphics, GloftDEHO.text(dialogTitle), 160, 57, 17, 1);

    if ((dialogPage == 0) && (dialogHasIcon))
    {
      // The icon appears only on frames where confirmPending is set after blink(500).
      blink(500);
      if (confirmPending)
        drawSprite(graphics, World.actorFlags + 2, dialogIcon, 160, 112, World.animations, false);

    }
    else if (dialogType == 1)
    {
      // Text starts 8 pixels inside the left edge of a box centred on x 160; width 160 puts it at
      // 88.
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.text(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), dialogWidth - 16, false), 160 - dialogWidth / 2 + 8, 112, 6, 0);
    }
    else if ((dialogType == 2) || (dialogType == 4) || (dialogType == 5))
    {
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.text(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), dialogWidth - 16, false), 160 - dialogWidth / 2 + 8, 112, 6, 0);
    }
    else if (dialogType == 3)
    {
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.text(dialogText + dialogPage - (dialogHasIcon ? 1 : 0)), 48, false), 160 - dialogWidth / 2 + 8, 112, 6, 0);

      // The portrait sits 22 pixels inside the right edge; width 100 puts it at 188.
      drawIcon(units[currentPlayer].portrait, 160 + dialogWidth / 2 - 8 - 14, 112);
    }

    // The next-page marker is drawn only when there are several pages and the current page is not
    // the last.
    if ((dialogPages <= 1) || (dialogPage >= dialogPages - 1))
      return;
    drawSprite(graphics, 39, 20, 160, 167, uiSprites, true);
  }

  /**
   * setFlag(true) runs once per dialog, because openDialog resets dialogPrepared. While closing,
   * this draws nothing and clears dialogActive.
   */
  static final void prepareDialog()
  {
    if (!dialogPrepared)
    {
      dialogPrepared = true;
      setFlag(true);
    }
    if (!dialogClosing)
    {
      // Box style is 4 for type 4, 0 for type 2 and 3 for every other type.
      drawBox(160, 112, dialogWidth, dialogHeight, true, false, 0, dialogType == 4 ? 4 : dialogType != 2 ? 3 : 0);
    }
    else
    {
      dialogActive = false;
    }
  }

  static final void drawHud(boolean show, boolean alignRight) throws Exception
  {
    // The static part of the loading screen is drawn once, until something resets loadingDrawn;
    // the bar and hint below are redrawn on every call.
    if (!loadingDrawn)
    {
      resetScreen(false, -1);
      fillRect(0, 0, 320, 96, 16777215);
      fillRect(0, 86, 320, 2, 8899839);
      drawLine(0, 96, 320, 96, 6328552);
      drawLine(0, 97, 320, 97, 0);
      if ((show) || (alignRight))
        buttonSprites[0].draw(graphics, GloftDEHO.text(96), 316, 68, 24, 0, true);
      else
        buttonSprites[0].draw(graphics, GloftDEHO.text(96), 160, 68, 17, 0, true);
      if ((show) && (uiSprites[(19 + stageRegions[World.stage])] != null))
        drawSprite(graphics, 19 + stageRegions[World.stage], 0, 0, 86, uiSprites, true);
      loadingDrawn = true;
    }
    fillRect(8, 205, 304, 6, 16777215);
    int i;
    // Bar width is loadProgress tenths of 302 pixels, capped: progress 5 gives 151, and progress
    // 12 gives 362, which is clamped to 302.
    if ((i = loadProgress * 302 / 10) > 302)
      i = 302;
    fillRect(9, 206, i, 4, 13373970);
    // Every multiple of 11, including 0, resets the hint, and the next line then sets it to text
    // 115 plus the stage.
    if (loadProgress % 11 == 0)
      loadingHint = -1;
    if (loadingHint == -1)
      loadingHint = (115 + World.stage);
    String str = null;
    int j = 0;
    int k = 0;
    if (show)
    {
      str = wrapText(0, GloftDEHO.text(loadingHint), 280, false);
      j = measureWrappedLines(0, GloftDEHO.text(loadingHint), 280, false);
      // k is a line height plus the font header's first byte plus 1, used to centre the hint on y
      // 147.
      k = buttonSprites[0].lineHeight() + (buttonSprites[0].header[0] & 0xFF) + 1;
    }
    if (show)
      setThemeColor(147, 80, 1);
    if ((show) && (loadingHint != -1))
    {
      buttonSprites[0].drawString(graphics, str, 160, 147 - k / 2, 3, 0);
      // The region label is right-aligned at x 266, half the hint's measured height below the
      // centre line.
      buttonSprites[0].drawString(graphics, GloftDEHO.text(26 + stageRegions[World.stage]), 266, 147 + j / 2 - k / 2, 24, 1);
    }
  }

  /**
   * Keeps only the size and mark and raises boxPending.
   */
  static final void setMenuBox(int x, int y, int width, int height, boolean opaque, boolean marked)
  {
    boxWidth = width;
    boxHeight = height;
    boxFlag = marked;
    boxPending = true;
  }

  static final void drawKeypad(boolean hideKeys)
    throws Exception
  {
    // Draws the frame and, unless hideKeys is set, four labelled digit tabs on the left, right,
    // top and bottom edges, each label drawn twice one pixel apart.
    drawRect(4, 24, 311, 176, 16777215);
    if (!hideKeys)
    {
      graphics.setColor(0);
      graphics.drawLine(2, 116, 11, 116);
      graphics.drawLine(309, 116, 317, 116);
      graphics.drawLine(156, 33, 164, 33);
      graphics.drawLine(156, 202, 164, 202);

      graphics.setColor(16270370);
      graphics.fillRect(2, 105, 10, 11);
      graphics.fillRect(309, 105, 9, 11);
      graphics.fillRect(156, 22, 9, 11);
      graphics.fillRect(156, 191, 9, 11);

      buttonSprites[0].draw(graphics, "4", 5, 113, 6, 0, true);
      buttonSprites[0].draw(graphics, "6", 317, 113, 10, 0, true);
      buttonSprites[0].draw(graphics, "2", 161, 25, 17, 0, true);
      buttonSprites[0].draw(graphics, "8", 161, 204, 33, 0, true);

      buttonSprites[0].draw(graphics, "4", 4, 112, 6, 1, true);
      buttonSprites[0].draw(graphics, "6", 316, 112, 10, 1, true);
      buttonSprites[0].draw(graphics, "2", 160, 24, 17, 1, true);
      buttonSprites[0].draw(graphics, "8", 160, 203, 33, 1, true);
    }
    // Resets the clip to the full 320 by 225 area so later drawing is not limited.
    graphics.setClip(0, 0, 320, 225);
    // clearFooter is a one-shot request: it blanks the footer once and then resets itself.
    if (clearFooter)
    {
      clearFooter = false;
      fillRect(0, 205, 320, 20, 0);
    }
  }

  static final void showPrompt(boolean force)
    throws Exception
  {
    showPromptAt(force, 25);
  }

  static final void showPromptAt(boolean force, int textIdx)
    throws Exception
  {
    drawMessageButton(force, textIdx, 317, 208, false);
  }

  static final void drawMessageButton(boolean force, int textIdx, int rx, int ry, boolean centered)
    throws Exception
  {
    // With force, only the text is drawn near the bottom-right corner, and rx, ry and centered are
    // ignored.
    if (force)
    {
      buttonSprites[0].draw(graphics, GloftDEHO.text(textIdx), 319, 209, 10, 1, true);
      return;
    }

    // setText runs with Sprite.measureOnly set and fills Sprite.textWidth. The button is 4 pixels
    // wider than the text, its right edge is at rx, or half its width further left when centered.
    Sprite.measureOnly = true;
    buttonSprites[0].setText(GloftDEHO.text(textIdx));
    buttonWidth = (Sprite.textWidth + 4);

    int xAdd = 0;
    if (centered)
      xAdd = buttonWidth / 2;
    drawRect(rx + 1 - xAdd - buttonWidth, ry, buttonWidth - 3, 12, 0);
    fillRect(rx - xAdd - buttonWidth, ry, buttonWidth, 12, 15677029);
    buttonSprites[0].draw(graphics, GloftDEHO.text(textIdx), rx + 2 - xAdd - buttonWidth, ry + 2, 20, 1, true);
  }

  static final void drawSelector()
  {
    if (selectorHidden)
      return;
    // The ring and frame 7 + selectorFrame - 1 of sprite 13 appear only while the current player
    // has specialCount left; selectorFrame 1 gives frame 7.
    if (units[currentPlayer].specialCount > 0)
    {
      // white ring with a coloured border
      fillArc(275, 167, 36, 36, 0, 360, 16777215);
      fillArc(276, 168, 34, 34, 0, 360, 1089535);
      fillArc(279, 171, 28, 28, 0, 360, 16777215);

      drawSprite(graphics, 13, 7 + (selectorFrame - 1), 292, 182, uiSprites, true);
    }
    else
    {
      clearSlot(13);
      selectorActive = false;
    }
  }

  static final void drawTitleBar(int frame)
  {
    drawTitleBarAt(frame, 0);
  }

  static final void drawTitleBarAt(int frame, int yAdd)
  {
    drawTitleStrip(frame, yAdd, 24);
  }

  static final void drawTitleStrip(int frame, int yAdd, int barHeight)
  {
    fillRect(0, 169 - yAdd, 320, 4, 16777215);
    fillRect(0, 173 - yAdd, 320, 32, 0);

    // The coloured bar is centred on y 189 - yAdd; a height of 24 spans y 177 to 200.
    fillRect(0, 189 - barHeight / 2 - yAdd, 320, barHeight, 11450620);

    drawSprite(graphics, 35, frame, -5, 201 - yAdd, uiSprites, true);
  }

  static final void drawWipe(int height, int unused, int color, boolean skipCenter)
    throws Exception
  {
    boolean done = false;

    wipeX = 0;
    // The band is centred in the 225 pixel height; a height of 65 starts at y 80.
    wipeY = (225 - height) / 2;

    fillRect(0, (225 - height) / 2, 320, height, color);
    int m;
    // columns of sprite 65 sweep from left to right over the band
    while (!(done))
    {
      int k = wipeX;
      for (m = wipeY; m <= (225 - height) / 2 + height; m += 8)
      {
        // With skipCenter, sprites inside x 62 to 260 and y 16 to 164 are left out, so the middle
        // stays visible.
        if ((!skipCenter) || (k <= 61) || (k >= 261) || (m <= 15) || (m >= 165))
          drawSprite(graphics, 65, 0, k, m, uiSprites, true);
      }
      wipeX += 5;
      wipeY += 1;
      // wipeY cycles through 8 offsets, so neighbouring columns start at staggered heights.
      if (wipeY - (225 - height) / 2 >= 8)
        wipeY = ((225 - height) / 2);
      done = wipeX > 320;
    }
  }

  static final void initList(int section)
    throws Exception
  {
    listHeight = 0;
    // findLayoutSection leaves the first text index in currentCell and the item count in cellType.
    findLayoutSection(section, 19);
    initShuffle();
    listText = currentCell;
    listCount = cellType;
    for (int i = 0; i < listCount; ++i)
      listHeight += measureWrappedLines(0, GloftDEHO.textAt(listText + i, 2), 288, false);
    // Adds 30 per gap between items plus 16; three items add 76 to the summed wrapped lines.
    listHeight += (cellType - 1) * 30 + 16;
  }

  /**
   * With init it draws only listChosen and returns true when key 5 is pressed. Otherwise it moves
   * listSelection within 0 to listCount - 1, sets listDirty only when the selection actually
   * moved, and returns true 1050 ms after confirmation.
   */
  static final boolean updateList(boolean init)
    throws Exception
  {
    if ((keyState[1] < 0) && (!listConfirmed) && (!init))
    {
      listSelection -= 1;
      if (listSelection < 0)
        listSelection = 0;
      else
        listDirty = true;
    }
    else if ((keyState[2] < 0) && (!listConfirmed) && (!init))
    {
      listSelection += 1;
      if (listSelection > listCount - 1)
        listSelection = (listCount - 1);
      else
        listDirty = true;
    }
    else if ((keyState[5] < 0) && (!listConfirmed))
    {
      if (init)
        return true;
      flushInput(true);
      listConfirmed = true;
      setFlag(true);
      listConfirmTime = (int)currentTime;
    }

    if ((listConfirmed) && (!init))
    {
      blink(200);
      if (elapsedSince(listConfirmTime) > 1050)
      {
        return true;
      }
    }

    // The list area is 94 pixels high for two items and 136 for any other count.
    int j = listCount == 2 ? 94 : 136;
    if (init)
    {
      setThemeColor(112, 47, 2);
    }
    else if ((listDirty) || (listConfirmed))
    {
      setThemeColor(112, j, 2);
      if (listCount == 2)
      {
        drawLine(24, 112, 312, 112, 13025986);
      }
      else
      {
        // For 136 the separators sit 22 pixels either side of y 112, at 90 and 134.
        drawLine(24, 112 - (j - 4) / 3 / 2, 312, 112 - (j - 4) / 3 / 2, 13025986);

        drawLine(24, 112 + (j - 4) / 3 / 2, 312, 112 + (j - 4) / 3 / 2, 13025986);
      }
    }
    if (init)
    {
      drawSprite(graphics, 5, 40 + listChosen, 10, 112, uiSprites, true);
      buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.textAt(listText + listChosen, 2), 288, false), 24, 112, 6, 0);
    }
    else if ((listDirty) || (listConfirmed))
    {
      for (int i = 0; i < listCount; ++i)
      {
        // Row centres split j - 4 evenly; with three items each row is 44 high, giving y 68, 112
        // and 156.
        int k = 112 - (j - 4) / 2 + i * ((j - 4) / listCount) + (j - 4) / listCount / 2;

        // After confirmation the highlight shows only on frames where confirmPending is set, so
        // the choice blinks.
        if ((i == listSelection - listScroll) && ((!listConfirmed) || ((listConfirmed) && (confirmPending))))
          fillRect(0, k - 20, 320, 40, 11131647);

        drawSprite(graphics, 5, 40 + i, 10, k + 3, uiSprites, true);

        buttonSprites[0].drawString(graphics, wrapText(0, GloftDEHO.textAt(listText + listScroll + i, 2), 288, false), 24, k + 2, 6, 0);
      }
    }

    if (listConfirmed)
      fillRect(0, 225 - letterbox, 320, letterbox, 0);
    // Rows are redrawn only when listDirty was set or a choice is confirmed.
    listDirty = false;
    return false;
  }

  static final void setPending(int text, int value)
  {
    // messageShown is cleared so the new message gets drawn.
    messagePending = true;
    messageText = text;
    messageValue = value;
    messageShown = false;
  }

  static final void clearPending()
  {
    messagePending = true;
    messageText = -1;
    messageValue = -1;
  }

  static final void drawTab(boolean selected, boolean focused, int index)
    throws Exception
  {
    int j = 0;
    // Rows are 31 pixels apart from y 62. Only a selected tab draws anything, showing text 244 +
    // index.
    int k = 62 + index * 31;

    if (selected)
    {
      fillRect(0, k - 4, 320, 21, 7383280);

      buttonSprites[0].draw(graphics, GloftDEHO.text(244 + index), 7, k + 2, 20, 1, true);
    }
  }

  static final void drawStatusBar(int mode, boolean show, boolean highlight, boolean canContinue, boolean isPlayerTurn, int bonusText, int bonusValue)
    throws Exception
  {
    int i = 0;

    fillRect(0, 180, 320, 8, 11131647);
    if ((show) && (goalIndex < 4))
    {
      // setText is called before drawing so Sprite.textWidth sizes the white backing behind the
      // goal text.
      buttonSprites[0].setText(new StringBuffer().append(GloftDEHO.text(265)).append(" ").append(goalScores[goalIndex]).toString());

      fillRect(0, 180, Sprite.textWidth + 2, 9, 16777215);

      buttonSprites[0].drawString(graphics, new StringBuffer().append(GloftDEHO.text(265)).append(" ").append(goalScores[goalIndex]).toString(), 1, 181, 20, 0);
    }

    // The bonus line shows when either its text or its value is not -1.
    if ((bonusText != -1) || (bonusValue != -1))
      buttonSprites[0].drawString(graphics, new StringBuffer().append(GloftDEHO.text(bonusText)).append(": +").append(bonusValue).toString(), 180, 181, 20, 0);

    // When the player cannot continue, text 259 stays lit; otherwise text 9 blinks on a 500 ms
    // period.
    if (!canContinue)
    {
      buttonSprites[0].drawString(graphics, GloftDEHO.text(259), 10, 201, 6, 1);
    }
    else if (blink(500))
    {
      buttonSprites[0].draw(graphics, GloftDEHO.text(9), 10, 201, 6, 1, true);
    }

    if (isPlayerTurn)
      drawCardAt(baseScore, 240, 193, highlight);
  }

  static final void drawRankingDefault()
    throws Exception
  {
    drawRankingRows(0);
  }

  static final void drawRankingRows(int yAdd)
    throws Exception
  {
    buttonSprites[0].draw(graphics, GloftDEHO.text(257), 160, 164 - yAdd, 17, 1, false);

    // Stars are 19 pixels wide with 1 pixel gaps; three stars span 59, so their centres fall at x
    // 140, 160 and 180.
    int i = starCount * 19 + (starCount - 1);
    if (elapsedSince(starsTime) < 2000)
      blink(200);

    // the newly earned star blinks for two seconds before it stays lit
    for (int j = 0; j < starCount; ++j)
      if ((j < units[currentPlayer].stars) || ((j == units[currentPlayer].stars) && (((elapsedSince(starsTime) < 2000) && (confirmPending)) || (elapsedSince(starsTime) > 2000))))
        drawSprite(graphics, 39, 17, 160 - i / 2 + j * 20 + 9, 186 - yAdd, uiSprites, true);
      else
        drawSprite(graphics, 39, 18, 160 - i / 2 + j * 20 + 9, 186 - yAdd, uiSprites, true);
  }

  static final void updateShop(boolean force)
    throws Exception
  {
    // A copy, so marking slots with -1 never changes shopPrices.
    int[] prices = new int[shopPrices.length];
    for (int i = 0; i < prices.length; ++i)
      prices[i] = shopPrices[i];

    // When the unit at currentIndex has a nonzero status, slots 2 and 4 are marked -1.
    if (units[currentIndex].status != 0)
    {
      prices[2] = -1;
      prices[4] = -1;
    }

    if (!shopMessageShown)
    {
      // When the player cannot afford slot 0 and force is not set, the selection jumps to slot 5,
      // whose price is 0.
      if ((units[currentPlayer].coins < prices[0]) && (!force))
      {
        shopSelection = 5;
        drawSlideMenu(256, true, 249, 6, shopSelection, -1, 0, 50, 320, true, 0, true, prices, false, true);
      }
      else
      {
        drawSlideTransition(248, true, 249, 6, shopSelection, -1, 0, 50, 320, true, 0, true, prices);
      }
    }
    else if ((int)(currentTime - shopMessageTime) <= 2000)
    {
      showMessage(255, 0);
    }
    else
    {
      shopMessageShown = false;
    }
  }

  /**
   * Returns the slot's price, or -1 when the player's coins fall short; 12 coins for slot 1 at 15
   * gives -1. A slot outside 0 to 5 throws.
   */
  static final int getCost(int playerIdx, int slot)
  {
    int[] prices = { 10, 15, 20, 25, 30, 0 };
    if (units[playerIdx].coins < prices[slot])
      return -1;
    return prices[slot];
  }

  static final void drawCardAt(int cardId, int centerX, int y, boolean selected)
  {
    // drawSlot receives centerX plus half of measureLine's result.
    int j = measureLine(cardId, 0, 5, 52, -1) / 2;
    drawSlot(centerX + j, y, cardId, 0, 5, 52, -1, selected);
  }

  static final void drawFooter(int color)
  {
    fillRect(0, 188, 320, 22, 16777215);

    fillRect(0, 190, 320, 18, color);

    fillRect(0, 210, 320, 3, 0);

  }

  static final void drawBadge(int count)
  {
    // Drawn only for a positive count while neither hintShown nor isMenuOpen is set.
    if ((count > 0) && (!hintShown) && (!isMenuOpen))
    {
      drawBox(182, 140, 40, 31, false, false, 0, 1);

      drawSprite(graphics, 37, 11, 222, 171, uiSprites, true);

      int i = 0;
      int j = 0;
      int k = 0;
      int m = 0;
      fillRect(188, 146, 11, 16, 16777215);
      drawLine(189, 146, 197, 146, 12695729);
      drawLine(188, 147, 188, 161, 12695729);
      drawLine(188, 161, 198, 161, 12695729);
      drawLine(189, 161, 197, 161, 5832774);
      drawLine(198, 147, 198, 160, 7696750);

      buttonSprites[0].draw(graphics, "?", 193, 155, 3, 0, true);

      buttonSprites[0].draw(graphics, new StringBuffer().append("X").append(count).toString(), 201, 150, 20, 0, true);
    }
  }

  static final void drawCards() throws Exception
  {
    graphics.setClip(0, letterbox, 320, 225 - 2 * letterbox);

    int i = 0;
    byte[] arrayOfByte = { 0, 0 };
    // pick the first two players whose flag is not set
    for (int j = 0; j < playerCount; ++j)
    {
      if ((notContains(playerFlags, j)) || (i > 1))
        continue;
      // Stores j + 1, so the units index is one above the loop index. If fewer than two players
      // qualify, the remaining entries stay 0 and units[0] is used.
      arrayOfByte[i] = (byte)(j + 1);
      ++i;
    }

    Animation animA = sprites[units[arrayOfByte[0]].animationIds[0]];
    Animation animB = sprites[units[arrayOfByte[1]].animationIds[0]];

    int[] arrayOfInt1 = { 0, 0 };
    World.toScreen(units[arrayOfByte[0]].position[0], units[arrayOfByte[0]].position[1], arrayOfInt1);

    // Positions are stored shifted left by 8 bits, 20 pixels below the point that toScreen
    // returns.
    animA.posX = ((arrayOfInt1[0] + 0) << 8);
    animA.posY = ((arrayOfInt1[1] + 20 + 0) << 8);

    World.toScreen(units[arrayOfByte[1]].position[0], units[arrayOfByte[1]].position[1], arrayOfInt1);
    animB.posX = ((arrayOfInt1[0] + 0) << 8);
    animB.posY = ((arrayOfInt1[1] + 20 + 0) << 8);

    graphics.setClip(0, letterbox, 320, 225 - 2 * letterbox);
    // the unit further up the screen is painted first
    if (animB.posY < animA.posY)
    {
      // Only units with status 0 are painted.
      if (units[arrayOfByte[1]].status == 0)
        animB.paint(graphics);
      if (units[arrayOfByte[0]].status == 0)
        animA.paint(graphics);
    }
    else
    {
      if (units[arrayOfByte[0]].status == 0)
        animA.paint(graphics);
      if (units[arrayOfByte[1]].status == 0)
        animB.paint(graphics);
    }

    // Restores the full-screen clip that the letterbox clip replaced.
    graphics.setClip(0, 0, 320, 225);
  }
}
