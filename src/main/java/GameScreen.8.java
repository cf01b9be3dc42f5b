/*
 * Draws the game's menus, dialogs, screen frames, scrolling rows of item slots, slice transitions
 * and a bottom ticker onto a 320 by 225 canvas. Every method draws through the shared static
 * `graphics`, `fonts` and `uiSprites`, and times its animations by comparing `clockMillis`
 * snapshots with `elapsedSince`. Input is read from `keyState`, where a negative entry counts as a
 * press. Indices 1 and 2 scroll between rows, 3 and 4 move inside a row or toggle a setting, and 5
 * selects. `updateMenuSelection` is the main per-frame path: it applies input, draws the banner,
 * calls `drawRow` for the visible rows (which calls `drawSlot` per slot), then draws the footer,
 * `drawTicker` and page markers. Because the state is static and kept between frames, start times
 * and one-shot flags such as `isRowSliding` and `isQueueReset` must be reset by the caller for an
 * animation to restart.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: menu panels, dialogs, screen frames, row and slot drawing, transitions and the ticker.
public final class GameScreen extends Canvas implements Runnable {

    /**
     * State value 49 marks the confirm dialog entered through `enterSavedState`;
     * `drawConfirmDialog` then skips its background and fills the box in black.
     */
    static int gameState;
    static boolean loading;
    static boolean busy;
    static boolean running;
    /**
     * Value 168 switches `drawOptionList` to its three-item settings layout; 113 is set when the
     * confirm dialog opens.
     */
    static int screenId;
    static int lastIndex2 = -1;
    static int currentLevel = 0;

    static Sprite[] sprites2;
    static Sprite[] buttonSprites;
    static Sprite[] backgroundSprites;
    static Sprite[] sprites3;
    static Animation[] uiSprites;
    static Sprite[] fonts;
    static Image[] images;

    static boolean dialogOpen;
    static int animFrame;
    static int lastKey;

    static boolean hasNetwork;
    static boolean isBossFight;
    static boolean dialogOpen2;

    static int slotCount;
    static int cursorX;
    static int cursorY;
    static int scrollOffset;

    static boolean mirrored;
    static boolean isLoading;
    static int elapsed2;

    static boolean vibrateOn;
    static boolean hasShownHintLeft = false;
    static boolean hasShownHintRight = false;

    static int coinDisplayIndex = 0;

    static boolean isWarningShown;
    static int lastLevel;
    static int lastScore2;
    static boolean clickedFlag;
    static boolean clickPending;
    static boolean isProgressDirty;

    static int coinCount;
    static Image coinIcon;

    static int[] cardPos;
    static int animStartTime2;
    static int currentQueueEntry;
    /**
     * Ticker queue of packed entries read by `drawTicker`, indexed by `queueIndex` and wrapped at
     * `queueLength`.
     */
    static int[] flags;
    static int queueIndex;
    static boolean isQueueReset;
    static int queueOffset;
    static int queueLength;
    static boolean isBusy;
    static int dialogChoice;
    static int entryStartTime;
    static int pressStartTime;
    /**
     * Index of the focused row (0 to 4) in the row menu, or of the highlighted entry in the option
     * lists.
     */
    static byte activeGroup;
    /**
     * Option-list entry whose highlight is already on screen; when it equals `activeGroup` nothing
     * is redrawn, and setting it to -1 forces a redraw.
     */
    static byte pendingAction;
    /**
     * Slot index inside the active row; on selection it is overwritten with the chosen item id.
     */
    static int activeIndex2;
    /**
     * Group shown in the top visible row; a row's group is its row number plus this value.
     */
    static int highlightGroup;
    /**
     * -1, 0 or 1: direction of the current row slide, with 0 meaning no slide.
     */
    static int scrollDirection;
    static boolean needsRedraw;
    static boolean isRowSliding;
    static boolean isRowStopped;
    static boolean isDetailView;
    /**
     * Entry 0 decides whether the save option is listed; `updateMenuSelection` writes progress
     * values at index screen-1.
     */
    static byte[] cardDeck;
    /**
     * Per-group flag: 0 means the group is empty and its slots are not drawn, and 1 enables the
     * detail text under the rows.
     */
    static byte[] cardCounts;
    /**
     * Item ids per group and slot, passed to `getItemLevel`; a level of 0 marks an item that
     * cannot be selected.
     */
    static byte[][] rowItemOptions;
    /**
     * Per group: [0] is the sprite id of the row artwork, and [1] is how many slots `drawRow`
     * draws.
     */
    static byte[][] rowItemData;
    /**
     * Holds level, id, mirrored flag and active row, saved by `enterSavedState` before they are
     * reset.
     */
    static int[] savedState;
    static byte dialogPhase;
    static Graphics graphics;
    static byte[] keyState;
    static long clockMillis;

    /** Draws the options menu panel. */
    static final void drawOptionsPanel(boolean showSubMenu) throws Exception {
        if (showSubMenu) {
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 320, 61);
            drawSprite(graphics, 69, 0, 160,  45, uiSprites,true);
        }
        // The save entry (index 1) is listed only when `cardDeck[0]` is at least 2.
        boolean showSave = cardDeck[0] >= 2;
        // The box is 134 px tall and shrinks by one text line plus 4 px for each hidden entry,
        // with 5 px added back. When both audio options are on it grows by 12. For example, with
        // textHeight 12, no save and option two off, the height is 134 - 32 + 5 = 107.
        int boxHeight = !Audio.optionTwoEnabled() ?
                        (showSave ? ((225 - 91) - (Sprite.textHeight + 4) + 5) :
                                     ((225 - 91) - ((Sprite.textHeight + 4) * 2) + 5)) :
                        ((!Audio.optionThreeEnabled() ?
                             (showSave ? (225 - 91) : ((225 - 91) - (Sprite.textHeight + 4) + 5)) :
                             ((showSave ? (225 - 91) : ((225 - 91) - (Sprite.textHeight + 4) + 5)) + 12)));
        fillRect(75, 77, 170, boxHeight, 4659743);
        drawRect(75, 77, 170, boxHeight, 13571840);
        // Eight entries are drawn at y = 93 + 17 * visIdx. With the save entry and option two both
        // hidden, entry 4 gets visIdx 2 and is drawn at y 127.
        for (int optIdx = 0; optIdx < 8; optIdx++) {
            // entries that are hidden shift the following ones up
            int visIdx = optIdx;
            if (!showSave && optIdx == 1) continue;
            else if (!showSave && optIdx > 1) visIdx--;
            if (!Audio.optionTwoEnabled() && optIdx == 2) continue;
            else if (!Audio.optionTwoEnabled() && optIdx > 2) visIdx--;
            if (!Audio.optionThreeEnabled() && optIdx == 3) continue;
            else if (!Audio.optionThreeEnabled() && optIdx > 3) visIdx--;
            // The bold measure fills `Sprite.textHeight`, which sizes the highlight bar behind the
            // selected entry.
            Sprite.bold = true;
            fonts[0].measure(GloftDEHO.getText(9 + optIdx, 1));
            Sprite.bold = false;
            int optH = Sprite.textHeight;
            int optY = 95 + visIdx * 17 + 10 - 12;
            if (optIdx == activeGroup) {
                fillRect(75, optY - 4 - optH / 2, 170, optH + 4, 13571840);
            }
            int icon = 9 + optIdx;
            boolean hl = (optIdx == activeGroup);
            // Entries 2 and 3 are drawn with size 2; all others use 1.
            int size = (optIdx == 2) || (optIdx == 3) ? 2 : 1;
            if ((!showSave) && (optIdx == (true ? 1 : 3))) {
                fillRect(75 + 1, optY - 4 - optH / 2 + 10, 170 - 1, optH + 4, 0);
            }
            // Entry 3 is moved 13 px left to make room for the coin icon at x 180. Any exception
            // from drawImage is printed and the panel goes on drawing.
            if (optIdx == 3) {
                fonts[0].drawString(graphics, GloftDEHO.getText(icon, 1), 160 - 13, optY, 3, size, hl);
                try {
                    graphics.drawImage(coinIcon, 180, optY - 9, 0);
                } catch(Exception e) {
                    System.out.println("Exception " + e);
                }
            } else {
                fonts[0].drawString(graphics, GloftDEHO.getText(icon, 1), 160, optY, 3, size, hl);
            }
        }
        // Blinking markers point at entries 2 and 3 until the matching hint flag is set. Their y
        // follows the same row formula, one row higher when the save entry is hidden.
        if (!hasShownHintLeft) {
            if (Audio.optionTwoEnabled()) if (isBlinkOn(500)) drawSprite(graphics, 68, 9, 80 + 141, 95 + (17 * (2 - (!showSave ? 1 : 0))) - (showSubMenu ? 0 : 0) - 2 + 10 - 12, uiSprites,true);
        }
        if (!hasShownHintRight) {
            if (Audio.optionThreeEnabled()) if (isBlinkOn(500)) {
                // When option two is hidden, entry 3 has moved up a row, so the marker is drawn 25
                // px higher.
                if (Audio.optionTwoEnabled()) drawSprite(graphics, 68, 9, 80 + 141, 95 + (17 * (3 - (!showSave ? 1 : 0))) - (showSubMenu ? 0 : 0) - 4, uiSprites,true);
                else drawSprite(graphics, 68, 9, 80 + 141, 95 + (17 * (3 - (!showSave ? 1 : 0))) - (showSubMenu ? 0 : 0) - 4 -
                                                                                          (26 - 1), uiSprites,true);
            }
        }
    }

    /** Draws a confirmation dialog (Yes / No). */
    static final void openIntro() throws Exception {
        drawConfirmDialog(300);
    }

    /** Draws a two-choice dialog with the given title and moves the choice with the left and right keys. */
    static final void drawConfirmDialog(int titleIndex) throws Exception {
        // The one-shot `needsRedraw` repaints the full background once. It is never done in state
        // 49, where the dialog is drawn over the existing screen.
        if ((gameState != 49) && (needsRedraw)) {
            needsRedraw = false;
            playAnim(2, 0, sprites3);
            drawSprite(graphics, 71, 0, 0, 0, uiSprites,true);
            playAnim(3, 0, sprites3);
            drawSprite(graphics, 72, 0, 0, 225 - 225 + 112 + 1, uiSprites,true);
            graphics.setColor(4659743);
            graphics.fillRect(0, 13, 320, 61);
            drawSprite(graphics, 69, 0, 160, 45, uiSprites,true);
        }
        int boxWidth = 170;
        Sprite.bold = true;
        fonts[0].measure(GloftDEHO.getString(titleIndex));
        Sprite.bold = false;
        // The box is at least 170 px wide and is widened to the title width plus 4. A 200 px title
        // gives a 204 px box starting at x 58.
        if ((Sprite.textWidth + 4) > 170) boxWidth = (Sprite.textWidth + 4);
        if (gameState != 49) graphics.setColor(4659743);
        else graphics.setColor(0);
        graphics.fillRect(160 - boxWidth / 2, 225 - 225 + 95 + 1, boxWidth, 32);
        graphics.setColor(13571840);
        graphics.drawRect(160 - boxWidth / 2, 225 - 225 + 95 + 1, boxWidth - 1, 32 - 1);
        fonts[0].drawString(graphics, GloftDEHO.getString(titleIndex), 160, (225 - 225 + 95 + 1) + 4, 17, 1, true);
        // Choice buttons
        fonts[0].drawString(graphics, GloftDEHO.getString(301), 225 - 225 + 86 + 1, (225 - 225 + 95 + 1) + 31, 36, 1, dialogChoice == 0);
        fonts[0].drawString(graphics, GloftDEHO.getString(302), 225 - 225 + 81 + 151, (225 - 225 + 95 + 1) + 31, 40, 1,
              dialogChoice == 1);
        Sprite.bold = true;
        fonts[0].measure(GloftDEHO.getString(dialogChoice == 0 ? 301 : 302));
        Sprite.bold = false;
        // Arrows surround the current choice. For choice 1 the left edge is found by subtracting
        // the bold width from its right end at 232.
        int x = (dialogChoice == 0 ? (225 - 225 + 86 + 1) : ((225 - 225 + 81 + 151) - (Sprite.textWidth)));
        GloftDEHO.drawArrow(graphics, x - 8, ((225 - 225 + 95 + 1) + 31) - fonts[0].metrics[0] + 3 + 1, 8, 0xffffff, false, true);
        GloftDEHO.drawArrow(graphics, x + (Sprite.textWidth - 1) + 8, ((225 - 225 + 95 + 1) + 31) - fonts[0].metrics[0] + 3 + 1, 8, 0xffffff, false, false);
        // Left at choice 0 wraps to 1 and returns. Right adds one modulo 2, so it alternates 0 and
        // 1.
        if (keyState[3] < 0) {
            dialogChoice--;
            if (dialogChoice < 0) {
                dialogChoice = 1;
                return;
            }
        } else if (keyState[4] < 0) {
            dialogChoice++;
            dialogChoice %= 2;
        }
    }

    /**
     * Draws a vertical list of menu strings 77 to 80, or, on screen 168, a settings list whose
     * first two entries are on/off toggles changed with left and right. Entry rows sit at y = 42 +
     * 28 * (idx + 1), so y 70, 98, 126 and 154.
     */
    static final void drawOptionList() throws Exception {
        graphics.setClip(0, 0, 320, 225);
        int firstItem = 77;
        int itemCount = 4;
        if (screenId == 168) {
            firstItem = 289;
            itemCount = 3;
        }
        // During loading the whole area is cleared and framed by lines at y 42 and 181, and every
        // entry is drawn. Otherwise only changed entries are redrawn.
        if (loading) {
            fillRect(0, 0, 320, 225, 0);
            drawLine(0, (225 - 225 + 41 + 1), 320, (225 - 225 + 41 + 1), 13571840);
            drawLine(0, 225 - 225 + 180 + 1, 320, 225 - 225 + 180 + 1, 13571840);
        }
        for (int idx = 0; idx < itemCount; idx++) {
            int stringIdx = firstItem + idx;
            int subLabelId = -1;
            if (screenId == 168) {
                // On screen 168 the third entry shows string 25 instead of 291.
                if (idx == 2) stringIdx = 25;
                if (idx == 0) {
                    // Left or right on the focused entry 0 flips vibration and starts or stops the
                    // effect. pendingAction is set to -1 so the row is redrawn this frame.
                    if ((keyState[4] < 0) || (keyState[3] < 0)) if (idx == activeGroup) {
                            pendingAction = -1;
                            vibrateOn = !vibrateOn;
                            if (!vibrateOn) GloftDEHO.stopEffect();
                            else GloftDEHO.startEffect(2, 0, 1);
                        }
                    subLabelId = (vibrateOn) ? 156 : 157;
                }
                if (idx == 1) {
                    if ((keyState[4] < 0) || (keyState[3] < 0)) if (idx == activeGroup) {
                            pendingAction = -1;
                            // Entry 1 flips `cardPos[1]` between 0 and 1 in the same way; labels
                            // 156 and 157 show its two states.
                            cardPos[1] = (cardPos[1] + 1) % 2;
                        }
                    subLabelId = (cardPos[1] == 1) ? 156 : 157;
                }
            }
            String itemName = GloftDEHO.getString(stringIdx);
            Sprite.bold = (idx == activeGroup);
            // The name is measured with the 15-space gap appended, so baseWidth is where the
            // sub-label begins. The arrow math treats x 240 as the right end of the full text.
            fonts[0].measure(itemName + "               ");
            int baseWidth = Sprite.textWidth;
            if (subLabelId != -1) itemName += "               " + GloftDEHO.getString(subLabelId);
            fonts[0].measure(itemName);
            int posY = 42 + (idx + 1) * 140 / 5;
            Sprite.bold = false;
            // When the focus has moved away from pendingAction, the old row is cleared to black
            // and the new one is highlighted. Only those two rows are redrawn.
            boolean subMenuActive = pendingAction != activeGroup;
            if (idx == activeGroup) if ((loading) || (subMenuActive)) fillRect(0, (posY
                                - (Sprite.textHeight / 2)) - 2 - 1, 320 - 0, (Sprite.textHeight + 1) + 1, 13571840);
            if (subMenuActive) if (idx == pendingAction) fillRect(0, (42 + (pendingAction + 1) * 140 / 5)
                                                   - (Sprite.textHeight / 2) - 2 - 1, 320 - 0,
                                            (Sprite.textHeight + 1) + 1, 0);
            if ((loading) || (subMenuActive && ((idx == pendingAction) || (idx == activeGroup)))) fonts[0].drawString(graphics, itemName, 160 + 80, posY,
                        10, 1, idx == activeGroup);
            // Toggle entries get arrows on both sides of the sub-label: one 6 px before its start
            // and one 6 px past x 240.
            if ((screenId == 168) && (idx != 2)) if ((loading) || (subMenuActive)) {
                    GloftDEHO.drawArrow(graphics, (160 + 80) - Sprite.textWidth + baseWidth - 4 - 2, posY
                                   + 2 - 4, 8, 0xffffff, false, true);
                    GloftDEHO.drawArrow(graphics, (160 + 80) - Sprite.textWidth + baseWidth +
                                  (Sprite.textWidth - baseWidth) + 4 + 2, posY + 2 - 4, 8,
                                  0xffffff, false, false);
                }
        }
    }

    static final boolean canStartPlay() {
        // Returns false on screens 46, 47, 48 and 174, in states 9, 21, 58 and 49, while loading
        // or busy, or until `uiSprites[39]` has loaded data. The null checks short-circuit in
        // order, so the indexing never happens on a null array.
        if (screenId != 46 && screenId != 174 && screenId != 47 && screenId != 48
         && gameState != 9 && gameState != 21 && gameState != 58 && gameState != 49
         && !isLoading && !isBusy && uiSprites != null
         && uiSprites[39] != null && uiSprites[39].source != null
         && uiSprites[39].source.data != null) return true;
        return false;
    }

    /**
     * Saves four values before resetting them so they can be restored when the dialog closes.
     * Because state 49 fails `canStartPlay`, a second call while the dialog is open returns early
     * and cannot overwrite the saved values.
     */
    static final void enterSavedState(int fromLevel, int gid) throws Exception {
        if (!canStartPlay()) return;
        savedState[0] = fromLevel;
        savedState[1] = gid;
        savedState[2] = mirrored ? 1 : 0;
        savedState[3] = activeGroup;
        dialogPhase = -100;
        gameState = 49;
        mirrored = false;
        activeGroup = 0;
        screenId = 113;
        GloftDEHO.pauseEffects(0);
    }

    /** Always true. */
    static final boolean isEnabled(boolean disabled) {
        return true;
    }

    /** Reveals or hides a region slice by slice; returns true once the transition is over. */
    static final boolean drawSlideTransition(int x, int y, int width, int height, int nSlices, int startTime,
                                 int imgIdx, int drawMode, boolean animMode, int type, boolean clipImage) {
        // Ten bars are drawn whatever `nSlices` is. With `clipImage` set, y is treated as the
        // region's vertical centre.
        int sliceHeight = height / nSlices;
        for (int i = 0; i < 10; i++) {
            int origin = !animMode ? (y - (clipImage ? (height / 2) : 0) + (i * sliceHeight)) : (y - (clipImage ? (height / 2) : 0) + (i * sliceHeight));
            int barHeight = !animMode ? sliceHeight : 0;
            // Bar i starts after lean * 50 ms. Without `animMode` the bars start from the top;
            // with it they start from the bottom, since lean = 10 - i.
            int lean = !animMode ? i : ((10) - i);
            // Before its delay a bar is fully visible without `animMode`, or hidden with it
            // (height 0).
            graphics.setClip(0, origin, 320, barHeight);
            if (elapsedSince(startTime) > (lean * 50)) {
                // The visible height changes linearly over 300 ms and stays anchored to the bar's
                // bottom. With slice 20 px, i 2 and 250 ms elapsed, 20 - 20 * 150 / 300 = 10, so
                // only the lower 10 px show.
                barHeight = !animMode ? (sliceHeight - (sliceHeight * (elapsedSince(startTime) - (lean * 50)) / 300)) : ((sliceHeight * (elapsedSince(startTime) - (lean * 50)) / 300));
                graphics.setClip(0, origin + sliceHeight - barHeight, 320, barHeight);
            }
            // Type 0 draws images[imgIdx] with drawMode as the anchor. Type 1 draws sprite
            // drawMode at frame imgIdx. Type 2 fills the region with colour drawMode.
            if (type == 0) graphics.drawImage(images[imgIdx], x, y, drawMode);
            else if (type == 1) {
                drawSprite(graphics, drawMode, imgIdx, x, y, uiSprites,true);
            } else if (type == 2) fillRect(x, y, width, height, drawMode);
        }
        graphics.setClip(0, 0, 320, 225);
        // Reports completion after 800 ms, the last delay of 450 ms plus the 300 ms run and some
        // margin.
        if (elapsedSince(startTime) > (800)) return true;
        return false;
    }

    static final void drawHeader(boolean full, int text, int visitTextSetId) throws Exception {
        drawScreenFrameWithTitle(full, text, 26, true, visitTextSetId);
    }

    static final void drawBanner(boolean full, int text) throws Exception {
        drawScreenFrameWithTitle(full, text, 26, true, 1);
    }

    static final void drawScreenFrame(boolean full, int text, int topLimit, boolean withFooter) throws Exception {
        drawScreenFrameWithTitle(full, text, topLimit, withFooter, 1);
    }

    /**
     * Paints from the top down: a white band topLimit px tall, a 2 px black line, a 197 px body
     * and a stripe at y 14 to 16 that overlays the band. The optional footer covers y 199 to 217.
     */
    static final void drawScreenFrameWithTitle(boolean full, int text, int topLimit, boolean withFooter, int textSet) throws Exception {
        fillRect(0, 0, 320, topLimit, 16777215);
        fillRect(0, topLimit, 320, 2, 0);
        fillRect(0, topLimit + 2, 320, 197, 11131647);
        fillRect(0, 14, 320, 3, 8703487);
        if (withFooter) {
            fillRect(0, 199, 320, 17, 16777215);
            fillRect(0, 201, 320, 13, 6328552);
            fillRect(0, (228 - 12), 320, (225 - 223), 0);
        }
        // The footer sprite and the title centred at x 160 are drawn only when `full` is set. A
        // text of -1 means no title.
        if (full) {
            if (withFooter) drawSprite(graphics, 53, 3, 0, 225 - 24, uiSprites,true);
            if (text != -1) fonts[0].drawString(graphics, GloftDEHO.getText(text, textSet), 160,
                      (topLimit / 2) - 4, 3, 0, true);
        }
    }

    /** Draws the current ticker entry and moves on to the next one every two seconds. */
    static final void drawTicker() throws Exception {
        // The start time is taken on the first frame after a reset, so each entry is shown for 2 s
        // from when it first appears.
        if (isQueueReset == true) {
            isQueueReset = false;
            animStartTime2 = (int) clockMillis;
        }
        currentQueueEntry = flags[queueIndex];
        // A zero entry draws nothing and leaves queueIndex where it is.
        if (currentQueueEntry != 0) {
            // entry packs two icon frames and a text id
            int imgId = currentQueueEntry & 0xff;
            int imgId2 = (currentQueueEntry >> 8) & 0xff;
            int textId = (currentQueueEntry >> 16) & 0xff;
            queueOffset = (imgId2 != 99) ? 10 : 0;
            drawSprite(graphics, 36, imgId, 21 - queueOffset, 225 - 19, uiSprites,true);
            if (imgId2 != 99) {
                drawSprite(graphics, 36, imgId2, 21 + queueOffset, 225 - 19, uiSprites,true);
            }
            fonts[0].drawText(graphics, GloftDEHO.getText(textId, 1), 46, 225 - 19, 6, 0);
            if (elapsedSince(animStartTime2) > 2000) {
                queueIndex++;
                // Wraps to 0 at queueLength, so queueLength must not exceed the length of `flags`.
                if (queueIndex == queueLength) {
                    queueIndex = 0;
                }
                isQueueReset = true;
            }
        }
    }

    /**
     * Row menu: with screen -1 it shows up to three scrolling rows and handles input. Otherwise it
     * shows only the group holding stage `screen`, and its `isBusy` parameter hides the field of
     * the same name. Returns true only when an item is chosen.
     */
    static final boolean updateMenuSelection(boolean isActive, int screen, boolean isBusy) throws Exception {
        if (isActive && !isDetailView && screen == -1) {
            if (keyState[1] < 0) {
                scrollDirection = -1;
                isRowStopped = false;
                setFlag(true);
                // Moving back also lowers the top visible group, never below 0.
                highlightGroup--;
                if (highlightGroup < 0) highlightGroup = 0;
            } else if (keyState[2] < 0) {
                scrollDirection = 1;
                isRowStopped = false;
                setFlag(true);
            }
            // Left and right move the slot only in a non-empty group; the index is clamped to the
            // row length below.
            if (keyState[3] < 0 && cardCounts[activeGroup] != 0) {
                activeIndex2--;
                setFlag(true);
            } else if (keyState[4] < 0 && cardCounts[activeGroup] != 0) {
                activeIndex2++;
                setFlag(true);
            }
            // A slide past group 0 or group 4 is cancelled. Setting `isRowSliding` keeps `drawRow`
            // from restarting its tab animation.
            if (((activeGroup + scrollDirection) < 0) || (((activeGroup + scrollDirection) > 4))) {
                isRowSliding = true;
                isRowStopped = true;
                scrollDirection = 0;
            }
            if ((activeIndex2 < 0) || (activeIndex2 > (rowItemOptions[activeGroup].length - 1))) {
                activeIndex2 = activeIndex2 < 0 ? 0 : (rowItemOptions[activeGroup].length - 1);
            }
            // Selecting an item whose level is nonzero stores the item id in `activeIndex2` and id
            // - 1 in `World.selectedLevel`, then returns before anything is drawn.
            if (keyState[5] < 0 && getItemLevel(rowItemOptions[activeGroup][activeIndex2]) != 0) {
                activeIndex2 = rowItemOptions[activeGroup][activeIndex2];
                World.selectedLevel = activeIndex2 - 1;
                return true;
            }
            // The slide timer is taken once per new key press; `isRowStopped` is cleared by each
            // press above.
            if (!isRowStopped) {
                isRowStopped = true;
                pressStartTime = (int) clockMillis;
            }
        }
        if (isDetailView) graphics.setClip(0, 29, 320, 138);
        else graphics.setClip(0, 0, 320, 225);
        if (screen == -1) drawBanner(true, 17);
        else drawBanner(true, -1);
        if (screen == -1) {
            fillRect(320 - 24, 0, 24, 14, 1599728);
            drawSprite(graphics, 53, 6, 308, 0, uiSprites,true);
            drawLine(0, 14, 320, 14, 8703487);
            fonts[0].drawString(graphics, "" + coinCount, 320 - 9, 3, 24, 1, true);
            fonts[0].drawString(graphics, "%", 320 - 8, 4, 20, 1, false);
        }
        if (isActive) {
            if (screen == -1) {
                int offset = 0;
                if (scrollDirection != 0) {
                    // Forward, the offset runs from 0 to -76 over 300 ms; backward, from -76 to 0.
                    // At 150 ms forward it is -38.
                    if (scrollDirection == 1) offset = (-1) * scrollDirection * 76 * elapsedSince(pressStartTime) / 300;
                    else offset = ((-76) + (-1) * scrollDirection * 76 * elapsedSince(pressStartTime) / 300);
                    // When the slide ends, the focus moves one group and the slot is reset through
                    // `findActiveIndex`. Moving forward sets highlightGroup to the new group, at
                    // most 4.
                    if ((Math.abs(offset) > 76) || ((scrollDirection == -1) && (offset > 0))) {
                        offset = 0;
                        activeGroup += scrollDirection;
                        activeIndex2 = findActiveIndex(activeGroup);
                        isRowSliding = false;
                        isDetailView = false;
                        if (scrollDirection == 1) {
                            if (activeGroup <= 3) highlightGroup = activeGroup;
                            else highlightGroup = 4;
                        }
                        scrollDirection = 0;
                    }
                }
                for (int i = 0; i < 3; i++) {
                    // Outside the detail view only the top row is drawn, marked active when its
                    // group is the focused one.
                    if ((isDetailView) || (i < 1)) drawRow(i, (i + highlightGroup) == activeGroup, -1, offset, false, false);
                }
            } else {
                // locateStage may change the focus fields, so they are saved here and put back
                // after drawing.
                byte activeRowTmp = activeGroup;
                int activeIdxTmp = activeIndex2;
                locateStage(screen);
                // One less than the located group, so `drawRow(1, …)` draws exactly that group.
                highlightGroup = activeGroup - 1;
                if (isBusy == false) drawRow(1, true, activeIndex2, 0, false, true);
                else {
                    // After a single step with a click, or more steps once 1 s has passed since
                    // elapsed2, the final value lastLevel is stored and progress is marked dirty.
                    // The warning runs once, and only when lastLevel differs from lastScore2.
                    if (((lastScore2 == 1) && (clickedFlag == true)) || ((lastScore2 > 1) && (elapsedSince(elapsed2) > (1000)))) {
                        if ((isWarningShown == false) && (lastLevel != lastScore2)) {
                            isWarningShown = true;
                            logIfEnabled(6, 0, 1);
                            clickPending = true;
                        }
                        // `screen` is 1-based here, so stage 1 writes cardDeck[0].
                        cardDeck[screen - 1] = (byte) (lastLevel);
                        isProgressDirty = true;
                    } else {
                        cardDeck[screen - 1] = (byte) (lastScore2);
                        clickPending = false;
                    }
                    drawRow(1, true, -1, 0, true, true);
                }
                activeGroup = (byte) (activeRowTmp);
                activeIndex2 = (byte) (activeIdxTmp);
            }
        }
        // The cursor sits at x = 112 + 21 * slot and y = 96 + 76 * (visible row). Slot 2 in the
        // top row gives x 154, y 96.
        if (isActive && (screen == -1) && !isDetailView) drawSprite(graphics, 68, 4, 93 + activeIndex2 * 21 + 19, 67 + ((activeGroup - highlightGroup) * 76) + 19 + 10, uiSprites, true);
        if (!isDetailView) drawScrollPanel(176, 36, 2);
        if (isActive && !isDetailView) {
            // The stage number and name are shown only for groups whose count is 1. Otherwise
            // string 6 is shown further left.
            if (cardCounts[activeGroup] == 1) {
                byte tmpActiveGroup = 0;
                int tmpActiveIndex = 0;
                if (screen != -1) {
                    tmpActiveGroup = activeGroup;
                    tmpActiveIndex = activeIndex2;
                }
                locateStage(screen);
                if (screen == -1) fonts[0].drawString(graphics, "#" + rowItemOptions[activeGroup][activeIndex2], 2, 171, 20, 0, false);
                else fonts[0].drawString(graphics, "#" + (screen), 2, 171, 20, 0, false);
                if (isRecentId(rowItemOptions[activeGroup][activeIndex2])) drawSprite(graphics, 68, 10, 2, 182, uiSprites, true);
                if (getItemLevel(rowItemOptions[activeGroup][activeIndex2]) != 0) {
                    // Names come from text 23 + id - 1, wrapped to 120 px. A level of 0 shows
                    // string 6 instead.
                    if (screen == -1) fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(23 + rowItemOptions[activeGroup][activeIndex2] - 1, 1), 120, false), 180 - 10, 177, 3, 0, true);
                    else fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(23 + (screen) - 1, 1), 120, false), 180 - 10, 177, 3, 0, true);
                } else {
                    fonts[0].drawString(graphics, GloftDEHO.getText(6, 1), 180 - 10, 177, 3, 0, false);
                }
                if (screen != -1) {
                    activeGroup = (byte) (tmpActiveGroup);
                    activeIndex2 = (byte) (tmpActiveIndex);
                }
            } else fonts[0].drawString(graphics, GloftDEHO.getText(6, 1), 180 - 20, 177, 3, 0, false);
        }
        if (!isDetailView) if (screen == -1) {
                fonts[0].drawString(graphics, GloftDEHO.getText(47, 1), 99, (225) - 22, 24, 0, false);
                fonts[0].drawString(graphics, GloftDEHO.getString(266 + coinDisplayIndex), 101, (225) - 22, 20, 1, false);
            } else {
                fonts[0].drawString(graphics, GloftDEHO.getString(303), 1, (225) - 22, 20, 1, true);
            }
        // The ticker and prompt run only on the full menu, not in the detail view.
        if (!isDetailView) drawTicker();
        if (!isDetailView && screen == -1) showPrompt(true);
        graphics.setClip(0, 0, 320, 225);
        if (screen == -1) {
            // The arrow down is shown while a later group exists (groups run 0 to 4), and the
            // arrow up while an earlier one exists.
            if (activeGroup < 4) {
                drawSprite(graphics, 68, 7, 320 / 2, 136, uiSprites,true);
            }
            if (activeGroup > 0) {
                drawSprite(graphics, 68, 8, 320 / 2, 34, uiSprites,true);
            }
            drawPageDots();
        }
        return false;
    }

    /**
     * Draws one row at y = 67 + 76 * row + scroll, all clipped to the band from y 67 to 167.
     * `shifted` lifts it by 30 px for the single-stage view.
     */
    static final void drawRow(int row, boolean isActive, int selectedSlot, int scroll, boolean confirming, boolean shifted) throws Exception {
        // The first draw after `isRowSliding` is cleared records when the highlight tab starts
        // sliding in.
        if (isRowSliding == false) {
            isRowSliding = true;
            entryStartTime = (int) clockMillis;
        }
        boolean setEmpty = cardCounts[row + highlightGroup] == 0;
        byte freeItem = rowItemData[row + highlightGroup][0];
        byte unlockedItem = rowItemData[row + highlightGroup][1];
        int y = 67 + (row * 76) + scroll;
        if (shifted) y -= (25 - 3) + 8;
        graphics.setClip(0, 67, 320 + 0, 100 + 0);
        fillRect(0, y, 320 + 0, 36, 16777215);
        fillRect(0 - 0, y + 36, 320 + 0 + 0, isActive ? 4 : 1, 0);
        fillRect(0, y + 15, 320 + 0, 17, isActive ? 16092595 : 8703487);
        if (isActive) {
            fillRect(0, y - 1, 320 + 0, 15, 16113664);
            fillRect(0, y + 36 - 4 + 1, 320 + 0, 3, 16113664);
            drawLine(0, y + 36, 320, y + 36, 6328552);
        }
        if (isGroupActive(row + highlightGroup)) {
            drawSprite(graphics, 68, 10, 203, y - 8 - 2, uiSprites, true);
        }
        if (!isActive) {
            playAnim(4, 0, sprites3);
            drawSprite(graphics, 53, 5, 0, y + 15, uiSprites, true);
            if (!setEmpty) {
                int temp = 0;
                temp = y + 36 - 29;
                // The artwork under an inactive row is clipped from y 29 down to the row's bottom
                // edge, with the height capped at 138 so it ends at y 167.
                if (y + 36 > 167) temp = 138 + 0;
                graphics.setClip(0 - 0, 29 - 0 + 0, 320 + 0 + 0, temp - 0);
                drawSprite(graphics, freeItem, 0, -8, y + 36 + 12, uiSprites, true);
                graphics.setClip(0, 67, 320 + 0, 100 + 0);
            }
        } else {
            int temp = 0;
            // the highlight tab slides in over 150 ms
            temp = (20 * elapsedSince(entryStartTime)) / 150;
            // The tab grows 20 px over 150 ms and then stops; at 75 ms it is 10 px in.
            if (temp > 20) temp = 20;
            fillRect(0 - 0 + temp - 21, y + 15, 21, 21, 15816848);
            playAnim(4, 1, sprites3);
            drawSprite(graphics, 53, 5, 0 - 0 + temp, y + 15, uiSprites, true);
            if (!setEmpty) {
                int h = y + 36 - 29 + 1;
                graphics.setClip(0 - 0, 29 - 0 + 0, 320 + 0 + 0, h - 0);
                drawSprite(graphics, freeItem, 0, -9, y + 36 + 12, uiSprites, true);
                graphics.setClip(0, 67, 320 + 0, 100 + 0);
            }
        }
        // An empty group shows a placeholder sprite at the row centre instead of its slots.
        if (setEmpty) {
            drawSprite(graphics, 68, 3, 160, (y + 8 + 15) + 1, uiSprites, true);
            graphics.setClip(0, 67, 320 + 0, 100 + 0);
        }
        // Row titles are texts 18 onwards, one per group.
        fonts[0].drawString(graphics, GloftDEHO.getText(18 + (row + highlightGroup), 1), 228,
              y + 1 + 2, 17, 0, isActive);
        if (!setEmpty) {
            // the selected slot is drawn last so it lies on top
            for (int i = (unlockedItem - 1); i >= 0; i--) {
                int level = getItemLevel(rowItemOptions[row + highlightGroup][i]);
                // The focused slot is lifted only in the focused group and only when its item has
                // a nonzero level. It is skipped here and drawn last, after the loop.
                boolean lifted = (i == activeIndex2) && ((row + highlightGroup) == activeGroup) && (level != 0);
                if ((!lifted) || (!isActive)) drawSlot(i, row + highlightGroup, y, level, isActive,
                                     (lifted) && (selectedSlot == -1), selectedSlot == i);
            }
            if (isActive) if (getItemLevel(rowItemOptions[row + highlightGroup][activeIndex2]) >= 1) drawSlot(activeIndex2, row + highlightGroup, y,
                                      getItemLevel(rowItemOptions[row + highlightGroup][activeIndex2]), true,
                                      selectedSlot == -1, selectedSlot == activeIndex2);
        }
        // Resets sprite animation 4 to frame 0 for later callers. In the detail view the caller's
        // clip from y 29 is left in place.
        playAnim(4, 0, sprites3);
        if (!isDetailView) graphics.setClip(0, 0, 320 + 0, 225);
    }
}
