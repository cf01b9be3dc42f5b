/*
 * Draws the animated overlays of a 320x225 turn screen and updates them once per frame: a marker
 * that swings in over a unit, holds, then either leaves or opens a chain prompt, plus a unit
 * counter, a sliding title, message and info panels, a cycling softkey hint strip and a fading bar
 * transition. All of them share the static Graphics g and currentTime, and time each effect as
 * milliseconds since a stored start stamp. Each caller must therefore set that stamp and step
 * value before calling the per-frame update, and keep calling it until it returns true. Methods
 * that narrow the clip set it back to the full 0,0,320,225 before they return.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

  static Unit[] units;

  static Animation[] extraAnimations;

  static boolean initialized;

  static int state;

  static int nextState;

  static int stepCount = 0;

  static int tick;

  static int phase;

  static Sprite[] menuSprites;

  static Sprite[] iconSprites;

  static Sprite[] tileSprites;

  static Sprite[] panelSprites;

  static Animation[] uiSprites;

  static Sprite[] fontSmall;

  static boolean exiting = false;

  static Image[] images;

  static Image[] backgrounds;

  static int currentUnit;

  static int actionTarget;

  static boolean inputLocked;

  static boolean ready;

  static int titleStartTime;

  static boolean started;

  static int panelOffset;

  static boolean actionActive;

  static boolean repaintNeeded;

  static int counterMax;

  static boolean counterReset;

  static boolean counterVisible;

  static boolean focusChanged;

  static boolean softkeysDirty;

  static boolean softkeysHidden;

  static int barColor;

  static int headerHeight;

  static int titleTextId;

  static int focusIndex;

  static boolean promptConfirmed;

  static boolean promptCancelled;

  static boolean promptVisible;

  static int promptChoice;

  static boolean blinkOn;

  static int markerX;

  static int markerY;

  static int markerStep;

  static int markerAngle;

  static int markerFrame;

  static int markerStartTime;

  static int hintStartTime;

  static int hintValue;

  static int[] hints;

  static int hintIndex;

  static int hintFrameCounter;

  static boolean hintAnimating;

  static int iconSpacing;

  static int blinkTime;

  static boolean hintLabelDirty;

  static boolean hintsCleared;

  static int hintCount;

  static int hintOffsetY;

  static int barsStartTime;

  static boolean transitionDone;

  static int barsHeight;

  static int barsColor;

  static int barsLineColor;

  static boolean transitionShown;

  static int transitionPos;

  static int transitionPrevPos;

  static boolean transitionFirst;

  static int panelScroll;

  static int transitionMode;

  static boolean transitionStarted;

  static int highlightIndex;

  static int gameMode;

  static int savedState;

  static boolean resumePending;

  static boolean chainPending;

  static int chainIndex;

  static Graphics g;

  static long currentTime;

  /**
   * Runs one frame of the marker's arrival and returns true once the sequence is over, either
   * after the swing-out in step 3 or after the prompt in step 4 is confirmed. The lift is
   * sin(markerAngle) times 30, scaled by fromFixed. It is applied before the angle is updated, so
   * each frame draws the angle from the frame before.
   */
  static final boolean updateMarkerArrival(int unitIndex) throws Exception {
    // Confines the marker to the band from y 20 to y 205. Every exit path restores the full clip.
    g.setClip(0, 20, 320, 185);
    int markerTop = markerY - 45;
    int visible = 1;
    if (markerStep == 1) {
      // swing in
      markerTop -= GloftDEHO.fromFixed(GloftDEHO.sin(markerAngle) * 30);
      // The angle ramps from 0 to 96 over 400 ms; at 200 ms it is 96*200/400 = 48.
      markerAngle = 96 * elapsedSince(markerStartTime) / 400;
      if (markerAngle >= 96) {
        markerAngle = 96;
        markerStep = 2;
        resetAnimation(12);
        markerFrame = 1;
        // Restarts the clock so that step 2's 500 ms hold counts from the end of the swing, not
        // from its start.
        markerStartTime = (int) currentTime;
      }
    } else if (markerStep == 2) {
      // hold, then resolve the step and decide whether to chain
      markerAngle = 96;
      markerTop -= GloftDEHO.fromFixed(GloftDEHO.sin(markerAngle) * 30);
      if (elapsedSince(markerStartTime) > 500) {
        // A chain continues only if the second resolveStep leaves chainIndex other than -1 and
        // canChain accepts that unit's y coordinate minus one.
        resolveStep(false, true, true);
        if (chainPending) {
          resolveStep(true, true, false);
          if (chainIndex == -1) {
            chainPending = false;
          } else {
            chainPending = canChain(units[unitIndex].yCoords[chainIndex] - 1);
          }
        }
        if (!chainPending) {
          resetAnimation(12);
          markerAngle = 0;
          markerFrame = 1;
          actionActive = false;
          markerStep = 3;
          markerStartTime = (int) currentTime;
        } else {
          // Clears the prompt flags so that step 4 waits for a new confirmation, with choice 1
          // preselected.
          promptChoice = 1;
          promptCancelled = false;
          promptConfirmed = false;
          markerStep = 4;
        }
      }
    } else if (markerStep == 3) {
      // swing out and leave upwards
      markerTop = markerTop - GloftDEHO.fromFixed(GloftDEHO.sin(96) * 30)
          + GloftDEHO.fromFixed(GloftDEHO.sin(markerAngle) * 15);
      if (markerAngle < 128) {
        markerAngle = 128 * elapsedSince(markerStartTime) / 600;
      } else {
        markerFrame = 33;
        markerAngle = 128;
        // After the angle reaches 128, the marker also rises by 112 px scaled over 1100 ms,
        // measured from the same start stamp as the swing. At 880 ms that is 112*880/1100 = 89 px.
        markerTop -= 112 * elapsedSince(markerStartTime) / 1100;
        if (elapsedSince(markerStartTime) > 1100) {
          finishAnimation(12);
          g.setClip(0, 0, 320, 225);
          return true;
        }
      }
    } else if (markerStep == 4) {
      // wait for the prompt to be confirmed
      visible = 0;
      promptVisible = true;
      if (promptConfirmed) {
        highlightIndex = -1;
        focusIndex = -1;
        focusChanged = true;
        // On confirmation the chained action starts, and the screen goes back to savedState with
        // nextState cleared to -1.
        startAction(unitIndex, chainIndex, actionTarget, true);
        resumePending = true;
        inputLocked = false;
        nextState = -1;
        state = savedState;
        finishAnimation(12);
        g.setClip(0, 0, 320, 225);
        return true;
      }
    }
    // visible is 0 only in step 4, so the marker is hidden while the prompt is up.
    if (visible != 0) {
      drawAnimation(g, 12, markerFrame, markerX - 17, markerTop - 26, uiSprites, true);
    }
    g.setClip(0, 0, 320, 225);
    return false;
  }

  /**
   * Runs one frame of the marker leaving a unit and returns true after step 2 has run for 1000 ms.
   * The unit is refreshed first, so the marker follows the unit's current position. Step 1 holds
   * frame 1 for 500 ms.
   */
  static final boolean updateMarkerDeparture(int unitIndex) {
    units[unitIndex].refresh();
    markerX = units[unitIndex].position[0];
    markerY = units[unitIndex].position[1] - 45;
    int drawY = markerY;
    if (markerStep == 1) {
      markerFrame = 1;
      if (elapsedSince(markerStartTime) > 500) {
        markerStartTime = (int) currentTime;
        markerStep++;
      }
    } else if (markerStep == 2) {
      markerFrame = 33;
      // Moves up by 2*markerY over 500 ms and keeps moving after that. With markerY 100, at 250 ms
      // drawY = 100 - 200*250/500 = 0.
      drawY = markerY - 2 * markerY * elapsedSince(markerStartTime) / 500;
      if (elapsedSince(markerStartTime) > 1000) {
        return true;
      }
    }
    g.setClip(0, 20, 320, 185);
    drawAnimation(g, 12, markerFrame, markerX - 17, drawY - 52, uiSprites, true);
    g.setClip(0, 0, 320, 225);
    return false;
  }

  /**
   * If counterReset is set, this frame only reinitialises the counter and draws nothing.
   */
  static final void drawUnitCounter(int unitIndex, int count) throws Exception {
    if (counterReset) {
      counterReset = false;
      counterVisible = false;
      initUnitCounter(unitIndex, count, false);
      return;
    }
    units[unitIndex].refresh();
    int x = units[unitIndex].position[0];
    int y = units[unitIndex].position[1];
    // Caps the count at counterMax. A positive count is drawn 59 px above the unit; zero or less
    // draws text 291 twice instead, the second copy one pixel right and down with the other
    // palette argument.
    if (count > counterMax) {
      count = counterMax;
    }
    if (count > 0) {
      drawNumber(x, y - 59, count, 1, 5, 52, 63, true);
      return;
    }
    fontSmall[0].drawString(g, GloftDEHO.getText(291), x, y - 59, 3, 1, true);
    fontSmall[0].drawString(g, GloftDEHO.getText(291), x + 1, y - 59 + 1, 3, 0, true);
  }

  static final void finishAnimation(int id) {
    resetAnimation(id);
  }

  /**
   * Returns true with out scaled by the progress of value through start..end, in thousandths. The
   * numerator reduces to value - start, and end must be greater than start because end - start is
   * the divisor. Example: start 100, end 300, value 200 gives progress 500, so targetX 40 gives
   * 20. Outside the range both outputs become 0.
   */
  static final boolean interpolateInRange(int value, int start, int end, int targetX, int targetY,
      boolean fixedX, boolean fixedY, int[] out) {
    if (value >= start && value <= end) {
      // progress through the range in thousandths
      int progress = (end - start - (end - value)) * 1000 / (end - start);
      if (fixedX) {
        out[0] = targetX;
      } else {
        out[0] = targetX * progress / 1000;
      }
      if (fixedY) {
        out[1] = targetY;
      } else {
        out[1] = targetY * progress / 1000;
      }
      return true;
    }
    out[1] = 0;
    out[0] = 0;
    return false;
  }

  static final void drawTitle(boolean skipSlide, boolean unused) throws Exception {
    // The title slides from x 0 to x 194 over 400 ms; at 100 ms x is 48. skipSlide draws it at 194
    // at once.
    if (elapsedSince(titleStartTime) < 400 && !skipSlide) {
      fontSmall[0].drawString(g, GloftDEHO.getText(titleTextId), 194 * elapsedSince(titleStartTime) / 400, 14, 10, 0);
      return;
    }
    fontSmall[0].drawString(g, GloftDEHO.getText(titleTextId), 194, 14, 10, 0);
  }

  static final void drawMessageScreen(String text, boolean withBar) throws Exception {
    g.setClip(0, 0, 320, 225);
    fillRect(0, 0, 320, 225, 0);
    fontSmall[0].drawString(g, text, 160, 112, 3, 0);
    // headerHeight is 4 when the bar is drawn and 0 otherwise.
    headerHeight = 0;
    if (withBar) {
      headerHeight = 4;
      fillRect(0, 15, 320, 3, barColor);
      drawAnimation(g, 53, 0, 0, 4, uiSprites, true);
    }
  }

  /**
   * With full set, redraws the whole panel: a title wrapped to 300 px, one icon row, and a second
   * row only when secondIcon is not -1. It then restarts the blink cycle in the shown phase.
   * Otherwise only the footer band from y 185 is redrawn, and the prompt blinks.
   */
  static final void drawInfoPanel(int titleId, int panelParam, int firstIcon, int firstTextId, int secondIcon,
      int secondTextId, boolean full, int promptId) throws Exception {
    if (full) {
      drawPanel(true, panelParam, 26, false, 0);
      fontSmall[0].drawString(g, wrapText(0, GloftDEHO.getText(titleId), 300, true), 160, 46, 17, 0, true);
      drawBox(107, 44, 2);
      drawAnimation(g, 36, firstIcon, 80, 107, uiSprites, true);
      fontSmall[0].drawString(g, wrapText(0, GloftDEHO.getText(firstTextId), 160, false), 155, 108, 6, 0);
      if (secondIcon != -1) {
        drawBox(163, 44, 2);
        drawAnimation(g, 36, secondIcon, 80, 163, uiSprites, true);
        fontSmall[0].drawString(g, wrapText(0, GloftDEHO.getText(secondTextId), 160, false), 155, 164, 6, 0);
      }
      fontSmall[0].drawString(g, GloftDEHO.getText(96), 5, 209, 6, 1, true);
      blinkTime = (int) currentTime;
      blinkOn = true;
    } else {
      // only the blinking prompt at the bottom is redrawn
      g.setClip(0, 185, 320, 40);
      drawFooter(false, 52);
      if (blinkOn) {
        fontSmall[0].drawString(g, GloftDEHO.getText(promptId), 160, 209, 3, 1, false);
      }
      // Flips the phase once more than 200 ms have passed. With blinkTime 1000, it flips at 1201.
      if ((int) currentTime - blinkTime > 200) {
        blinkOn = !blinkOn;
        blinkTime = (int) currentTime;
      }
    }
    g.setClip(0, 0, 320, 225);
  }

  static final void drawSoftkeys() throws Exception {
    drawSoftkeys(false, true);
  }

  static final void drawSoftkeys(boolean fullClear, boolean clear) throws Exception {
    drawSoftkeys(fullClear, clear, 0);
  }

  static final void drawSoftkeys(boolean fullClear, boolean clear, int shiftX) throws Exception {
    // A zero slot means no hint, and nothing is drawn.
    hintValue = hints[hintIndex];
    if (hintValue != 0) {
      // a hint packs kind, text id, second and first icon into one int
      int kind = hintValue >> 24 & 0xff;
      int firstIcon = hintValue & 0xff;
      int secondIcon = hintValue >> 8 & 0xff;
      int textId = hintValue >> 16 & 0xff;
      // Kind 4 is what showHint stores. It draws a fixed label and two icons, moved by shiftX and
      // hintOffsetY, and returns before the cycling code, so it never advances to another slot.
      if (kind == 4) {
        softkeysDirty = true;
        softkeysHidden = false;
        repaintNeeded = true;
        fontSmall[0].drawString(g, GloftDEHO.getText(12), 270 - shiftX, 216 - hintOffsetY, 10, 1, true);
        drawAnimation(g, 36, 0, 282 - shiftX, 213 - hintOffsetY, uiSprites, true);
        drawAnimation(g, 41, 1, 315 - shiftX, 216 - hintOffsetY, uiSprites, true);
        return;
      }
      // Kinds 0 and 2 use icon frames two higher; kinds 2 and 3 draw the icons 3 px lower.
      int frameOffset = kind != 0 && kind != 2 ? 0 : 2;
      int yOffset = kind != 2 && kind != 3 ? 0 : 3;
      iconSpacing = 0;
      // A second icon of 99 means there is none. With two icons, they sit 11 px either side of x
      // 160.
      if (secondIcon != 99) {
        iconSpacing = 11;
      }
      // For kind 1, during the first 400 ms white ellipses grow in place of the icons. At 200 ms
      // each is 14x14 at top 203. The flags force the label to be redrawn and keep repaints
      // coming.
      if (kind == 1 && (int) currentTime - hintStartTime < 400) {
        // growing white circles before the icons appear
        fillArc(160 - 14 * ((int) currentTime - hintStartTime) / 400 - iconSpacing,
            210 - 14 * ((int) currentTime - hintStartTime) / 400, 29 * ((int) currentTime - hintStartTime) / 400,
            28 * ((int) currentTime - hintStartTime) / 400, 0, 360, 16777215);
        if (secondIcon != 99) {
          fillArc(160 - 14 * ((int) currentTime - hintStartTime) / 400 + iconSpacing,
              210 - 14 * ((int) currentTime - hintStartTime) / 400,
              29 * ((int) currentTime - hintStartTime) / 400, 28 * ((int) currentTime - hintStartTime) / 400, 0, 360,
              16777215);
        }
        hintAnimating = true;
        hintLabelDirty = true;
        softkeysDirty = true;
        repaintNeeded = true;
        return;
      }
      hintAnimating = false;
      // The cleared width is 44 for two icons and 30 for one. A full clear wipes the whole strip
      // only while the label is dirty; otherwise it wipes the centred icon area, for example x 145
      // to 175 for width 30.
      if (clear) {
        if (!fullClear) {
          clearSoftkeyArea(secondIcon != 99 ? 44 : 30);
        } else if (hintLabelDirty) {
          fillRect(0, 205, 320, 20, 0);
        } else {
          fillRect(160 - (secondIcon != 99 ? 44 : 30) / 2, 205, secondIcon != 99 ? 44 : 30, 20, 0);
        }
      }
      // The label is drawn once per dirty flag, at x 184 with two icons or 177 with one.
      if (textId != 0 && hintLabelDirty) {
        hintLabelDirty = false;
        fontSmall[0].drawString(g, GloftDEHO.getText(textId), 173 + (secondIcon != 99 ? 11 : 4), 209, 20, 1, true);
      }
      drawAnimation(g, 36, firstIcon + frameOffset, 160 - iconSpacing, 210 + yOffset, uiSprites, true);
      if (secondIcon != 99) {
        // The second icon always uses a frame offset of at least 1.
        if (frameOffset == 0) {
          frameOffset = 1;
        }
        drawAnimation(g, 37, secondIcon + frameOffset, 160 + iconSpacing, 210 + yOffset, uiSprites, true);
      }
      // hintFrameCounter reaches 1 on its first increment, so the strip advances as soon as
      // animation 36 finishes. The scan ends because the current slot is non-zero. Example: with
      // slots [a,0,b,0], index 0 moves to 2. With only one slot filled, the scan wraps back to it
      // and nothing restarts.
      if (uiSprites[36].isFinished()) {
        hintFrameCounter++;
        if (hintFrameCounter >= 1) {
          hintFrameCounter = 0;
          // move on to the next non-empty hint
          int previousIndex = hintIndex;
          hintIndex++;
          while (hints[hintIndex % 4] == 0) {
            hintIndex++;
          }
          hintIndex %= 4;
          if (hintIndex != previousIndex) {
            restartHints(false);
            hintLabelDirty = true;
          }
        }
      }
    }
  }

  static final void showDefaultHint(int slot) {
    showHint(slot, 2);
  }

  /**
   * Stores a kind 4 hint with no icons or text, and the vertical offset used when it is drawn.
   */
  static final void showHint(int slot, int offsetY) {
    hintLabelDirty = true;
    hintsCleared = false;
    hintOffsetY = offsetY;
    setHint(slot, 99, 99, 0, 4);
  }

  static final void setHint(int slot, int firstIcon, int secondIcon, int textId, int kind) {
    // hintCount becomes slot+1 even if higher slots are still filled. Each field is masked to 8
    // bits, so 300 is stored as 44.
    hintCount = slot + 1;
    hintsCleared = false;
    hints[slot] = 0;
    hints[slot] = (kind & 0xff) << 24 | (textId & 0xff) << 16 | (secondIcon & 0xff) << 8 | firstIcon & 0xff;
  }

  /**
   * Always rewinds animations 36, 37 and 41 and restamps hintStartTime, so kind 1's growing effect
   * replays. With clear, it also empties the slots and returns to slot 0.
   */
  static final void restartHints(boolean clear) {
    if (clear) {
      clearHints();
      hintIndex = 0;
    }
    resetAnimation(36);
    resetAnimation(37);
    resetAnimation(41);
    hintFrameCounter = 0;
    hintStartTime = (int) currentTime;
  }

  static final void clearHints() {
    // Guarded by hintsCleared, so repeated calls do nothing until setHint or showHint fills a slot
    // again.
    if (!hintsCleared) {
      for (int index = 0; index < hints.length; index++) {
        hints[index] = 0;
      }
      softkeysDirty = true;
      hintsCleared = true;
    }
  }

  static final void drawBars(int height, int color, int lineColor, boolean withLines) throws Exception {
    drawBars(height, color, lineColor, withLines, true);
  }

  static final void drawBars(int height, int color, int lineColor, boolean withLines, boolean withTitle)
      throws Exception {
    fillRect(0, 0, 320, height, color);
    // The bottom bar starts at 225 - height and is always 34 high.
    fillRect(0, 225 - height, 320, 34, color);
    // Text 305 is centred in the top bar, except when Game.screen is 23.
    if (withTitle && Game.screen != 23) {
      fontSmall[0].drawString(g, GloftDEHO.getText(305), 160, height / 2, 3, 1, false);
    }
    if (withLines) {
      // With height 20, the 3 px line sits at y 11 and the 13 px line at y 208.
      fillRect(0, 11 + (height - 20), 320, 3, lineColor);
      fillRect(0, 225 - height + 3, 320, 13, lineColor);
    }
  }

  /**
   * Must be called before updateBarsTransition, because it sets the start stamp and resets the
   * bars to 34 px of black. It also prepares unit 0 and the current unit's type with argument 4,
   * and copies gameMode into transitionMode.
   */
  static final void startBarsTransition() {
    barsStartTime = (int) currentTime;
    transitionDone = false;
    transitionShown = true;
    transitionPos = 0;
    transitionPrevPos = transitionPos;
    panelOffset = 0;
    panelScroll = 0;
    transitionFirst = true;
    barsHeight = 34;
    barsColor = 0;
    barsLineColor = 0;
    prepareUnit(0, 4);
    prepareUnit(units[currentUnit].typeId, 4);
    refreshStatus();
    transitionMode = gameMode;
    transitionStarted = true;
  }

  static final void updateBarsTransition(boolean draw, int extraHeight) throws Exception {
    int unused = 0;
    // For the first 800 ms, fadeColor blends both colours from black, and the height shrinks from
    // 20 + extraHeight to 20. With extraHeight 14, at 400 ms the height is 27. After that the
    // colours and the 20 px height are fixed.
    if ((int) currentTime - barsStartTime < 800) {
      // fade from black and shrink the bars
      barsColor = fadeColor(barsStartTime, 800, 0, 0, 0, 255, 255, 255);
      barsLineColor = fadeColor(barsStartTime, 800, 0, 0, 0, 135, 204, 255);
      barsHeight = 20 + extraHeight - extraHeight * ((int) currentTime - barsStartTime) / 800;
    } else {
      barsColor = 16777215;
      barsLineColor = 1089535;
      barsHeight = 20;
    }
    if (draw) {
      drawBars(barsHeight, barsColor, barsLineColor, true, false);
    }
  }
}
