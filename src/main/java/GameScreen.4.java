/*
 * Draws a 320x225 battle screen and runs its timed effects: a top bar, a footer panel, unit cards
 * with markers, text boxes, a slot list, and multi-phase item animations. All state is held in
 * static fields shared by every method. graphics must be set before any draw call. Times are
 * stored as (int) clockMillis and measured with elapsedSince. A caller calls startSelection once
 * to seed effectX, effectY, effectPhase and the start times, then calls updateStageOne,
 * updateStageTwo or updateStageThree every frame until one returns true. Methods that narrow the
 * clip restore the full 320x225 clip before returning.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    static boolean running;
    static Unit[] units;
    static Animation[] sprites;
    static boolean soundOn;
    static int screenId;
    static int selectedIndex;
    /**
     * Both key fields start at -1 rather than 0, so a key code of 0 is not taken as already seen.
     */
    static int lastKey = -1;
    static int heldKey = -1;
    static int frameCount;
    static int fps;
    static Sprite[] friendSprites;
    static Sprite[] sprites2;
    static Sprite[] buttonSprites;
    static Sprite[] buttonSprites2;
    static Sprite[] crowdSprites;
    static Sprite[] bubbles2;
    static Sprite[] bubbles;
    static Animation[] uiSprites;
    static Sprite[] fonts;
    static Image[] images;
    static boolean trialMode;
    static boolean inputLocked;
    static int currentLevel;
    static int levelIndex;
    static boolean sessionOver;
    static int textHeight;
    static int cursorX2;
    static int optionIndex;
    /**
     * While true, drawTextBox reuses textLines instead of measuring the text again; drawTextBox
     * only ever sets it, never clears it.
     */
    static boolean dirty = false;
    static boolean soundPaused;
    static boolean vibrationOn;
    static boolean pulseEnabled = false;
    static int phaseIndex = 0;
    static int lastPhase = 0;
    static boolean bombArmed;
    static boolean rewardGiven;
    static boolean bossMode;
    static boolean animActive;
    static boolean bannerActive;
    static boolean isReplay;
    static boolean panelDrawn;
    static int flashColor;
    static boolean introRunning;
    static int headerHeight;
    static int cursorX3;
    static int hudMode;
    static int pathX;
    static int pathY;
    /**
     * Index of the highlighted slot, kept within 0..hudMode-1 by clampStep in handleSlotInput.
     */
    static int focusSlot;
    /**
     * Per-frame input code read by handleSlotInput: 0 means no input, 99 confirms, 98 raises
     * actionTaken, and any other value steps focusSlot.
     */
    static int moveDelta;
    static int messageId;
    static boolean actionTaken;
    /**
     * Counter that handleSlotInput and animateSelection raise by one per call up to 5, passed to
     * drawItemIcon as the current step out of 5; setting it low restarts the icon ramp.
     */
    static int lastSelected;
    static int barWidth;
    static int animStartTime;
    static int selectedUnit;
    static int drawX;
    static int drawY;
    /**
     * Start time of a unit card's shake; drawUnitCard shakes the card while elapsedSince of this
     * value is under 1000.
     */
    static int unitTimer;
    static int effectStartTime;
    /**
     * Scratch output for tween: each call writes a pair into [0] and [1], which is read
     * immediately before the next tween call overwrites it.
     */
    static int[] collisionResult;
    static boolean canMove2;
    static boolean effectFinished;
    static boolean isArmed;
    static boolean introFinished;
    static int introTimer;
    static boolean introStarted;
    static boolean introPending;
    static boolean fadeDone;
    static boolean clearTiles;
    static boolean introShown;
    static boolean pendingRedraw;
    static boolean hasExtraBar;
    static boolean extraBarFlag;
    static int effectX;
    static int effectY;
    /**
     * Step of the running effect; startSelection sets it to 1, and the update methods move it
     * forward once their time windows pass.
     */
    static int effectPhase;
    /**
     * Angle passed to GloftDEHO.sin in phase 4 of updateStageThree, ramped from 0 to 128.
     */
    static int liftAngle;
    static int liftFrame;
    static int phaseStartTime;
    static boolean footerDrawn;
    static int textLines;
    static int boxWidth2;
    static int boxHeight2;
    static int boxOffset;
    static boolean doneFlag;
    static int dialogChoice;
    static int targetIndex;
    static int prevScreenId;
    static boolean levelLoaded;
    static boolean playerTurn;
    static boolean isWarning;
    static boolean isCompleted;
    static Graphics graphics;
    /**
     * Indexed by key slot; updateStageThree zeroes index 5 in both arrays and treats a negative
     * value at index 5 as a press that ends its wait.
     */
    static byte[] keyStates;
    static byte[] keyHoldStates;
    static long clockMillis;

    static final void drawTopBar(boolean drawPanel, boolean drawSlots) throws Exception {
        // Clip to the header so the fills and sprites cannot spill into the play area; with
        // headerHeight 0 the header covers rows 0..19, the stripe covers rows 12..14 and the
        // separator sits on row 19.
        graphics.setClip(0, 0, 320, 20 + headerHeight);
        fillRect(0, 0, 320, 20 + headerHeight, 16777215);
        fillRect(0, 11 + headerHeight + 1, 320, 3, flashColor);
        if (drawPanel) {
            drawSprite(graphics, 53, 0, 0, 4, uiSprites, true);
        }

        // The slot row is shown only when no target string is set; a targetIndex other than -1
        // replaces it with that string and, unless cursorX3 is -1, a sprite drawn at x 300 using
        // cursorX3 as its frame.
        if (drawSlots && targetIndex == -1) {
            drawSlots(currentLevel);
        } else if (targetIndex != -1) {

            if (cursorX3 != -1) {
                drawSprite(graphics, World.animBase + 2, cursorX3, 300, 10 + headerHeight + 1, World.animations, false);
            }
            int i = 0;
            fonts[0].drawString(graphics, GloftDEHO.getString(targetIndex), 5, 2, 20, 1);
        }

        drawLine(0, 20 + headerHeight - 1, 320, 20 + headerHeight - 1, 15918579);
        if (hasExtraBar) {

            drawExtraBar(extraBarFlag, pendingRedraw);
        }

        if (cursorX3 == -1) {
            clearTiles = true;
        }
        // Later drawing expects the full play clip, so it is restored here rather than left at the
        // header size.
        graphics.setClip(0, 0, 320, 225);
    }

    /**
     * Three stacked bands, 3, 13 and 4 rows high, filling rows 205..224 and centred horizontally;
     * width 320 gives x 0, and width 100 gives x 110.
     */
    static final void drawProgressBar2(int width) {
        fillRect(160 - width / 2, 205, width, 3, 16777215);
        fillRect(160 - width / 2, 208, width, 13, flashColor);
        fillRect(160 - width / 2, 221, width, 4, 15918579);
    }

    static final void drawPanelFrame(boolean isPlayer) {
        graphics.setClip(0, 0, 320, 225);
        drawProgressBar2(320);
        // On the first call after panelDrawn is cleared, only the bands are drawn; later calls
        // also draw the footer sprites, and isPlayer adds a sprite clipped to the 13-row middle
        // band.
        if (panelDrawn) {
            if (isPlayer) {
                graphics.setClip(0, 208, 320, 13);
                drawSprite(graphics, 53, 1, 0, 16, uiSprites, true);
                graphics.setClip(0, 0, 320, 225);
            }
            drawSprite(graphics, 39, 19, 10, 223, uiSprites, true);
        }
        panelDrawn = true;
        footerDrawn = true;
    }

    static final void drawMarker(int x, int y, boolean flip, int color) {
        // mirror is +1 or -1 and multiplies each x offset, so flip mirrors the shape about x; the
        // two triangles in the first fill colour form a border, and the two in color sit about 5
        // px inside them.
        int mirror;
        if (flip) {
            mirror = -1;
        } else {
            mirror = 1;
        }
        fillTriangle(x - mirror * 35, y + 12, x - mirror * 12, y - 34, x + mirror * 35, y - 11, 16777215);
        // Each second triangle is shifted one pixel by mirror, so with flip set its y also moves
        // up by one pixel instead of down.
        fillTriangle(x + mirror * 1 - mirror * 36, y + mirror * 1 + 12, x + mirror * 1 + mirror * 11, y + mirror * 1 + 35, x + mirror * 1 + mirror * 34, y - 11, 16777215);
        fillTriangle(x - mirror * 29, y + 10, x - mirror * 10, y - 29, x + mirror * 30, y - 9, color);
        fillTriangle(x + mirror * 1 - mirror * 30, y + mirror * 1 + 10, x + mirror * 1 + mirror * 9 - 1, y + mirror * 1 + 29, x + mirror * 1 + mirror * 29 - 1, y + mirror * 1 - 9 - 1, color);
    }

    static final void drawUnitCard(int index, int x, int targetY, boolean allySide, boolean showButton, boolean reversed) throws Exception {
        // While input is locked the card, marker, badge and stars are all skipped.
        if (inputLocked) {
            return;
        }
        // targetY counts up from the bottom edge: targetY 112 gives drawY 113. Reversed cards
        // mirror x, so x 34 becomes 286.
        drawX = !reversed ? x : 320 - x;
        drawY = 225 - targetY;
        if (showButton) {
            graphics.setClip(0, 0, 320, 225);
            if (!reversed) {
                // The marker is placed 10 px above the card; unreversed it sits at 22+x, and
                // reversed at 298+x.
                drawMarker(22 + x, 215 - targetY, reversed, !allySide ? 7647222 : 16285621);
            } else {
                drawMarker(298 + x, 215 - targetY, reversed, !allySide ? 7647222 : 16285621);
            }
        }

        drawX = !reversed ? x : 320 - x;
        drawY = 225 - targetY;
        // shake the card for a second after a hit, fading out over time
        if (elapsedSince(unitTimer) < 1000) {
            // The sign comes from random(0,2) and the size from random over the time left, divided
            // by 333, so the offset can reach about 3 px just after the hit and shrinks to 0 by
            // 1000 ms.
            drawX += (-1 + GloftDEHO.random(0, 2) * 2) * (GloftDEHO.random(0, 1000 - elapsedSince(unitTimer) + 1) / 333);
            drawY += (-1 + GloftDEHO.random(0, 2) * 2) * (GloftDEHO.random(0, 1000 - elapsedSince(unitTimer) + 1) / 333);
            isReplay = true;
        }
        // frameOffset comes from setUnitBonus; reversed cards use frames six further on in the
        // same animation.
        drawSprite(graphics, units[index].animId, units[index].baseFrame + units[index].frameOffset + (!reversed ? 0 : 6), drawX, drawY, uiSprites, true);


        if (isWarning && units[index].badgeId != -1) {
            // Animation 27 moves the badge 20 px further in; the x is mirrored for reversed cards
            // in the same way as the card.
            int boostX = units[index].animId == 27 ? 20 : 0;
            int boostIconX = !reversed ? 70 + boostX : 320 - (70 + boostX);
            drawBadge(units[index].badgeId, boostIconX, 195);
        }
        if (isCompleted) {
            // Tier 1 shows three stars and every other tier shows four, drawn from string
            // 170+typeId-1.
            int color3stars = getTier(units[index].typeId);
            int starCount = 4;
            if (color3stars == 1) {
                starCount = 3;
            }
            drawOptionListShort(170 + units[index].typeId - 1, false, -1, -1, -1, -1, !reversed ? 80 : 118, 170, 92, true, starCount);
        }
    }

    /**
     * bonus is added to the card frame in drawUnitCard; startSelection passes 3.
     */
    static final void setUnitBonus(int index, int bonus) {
        units[index].frameOffset = bonus;
        units[index].animating = true;
    }

    static final void resetUnitBonus(int index) {
        units[index].frameOffset = 0;
        units[index].animating = false;

        // This also clears the shake start time that drawUnitCard measures from.
        unitTimer = 0;
    }


    static final void updateStartBanner() throws Exception {
        // Each frame until 1500 ms after introTimer, the banner is drawn with string 4; it then
        // marks the intro as finished and copies phaseIndex into lastPhase for setThemeColor.
        if (!introFinished) {
            fillRect(0, 86, 320, 31, 16777215);
            fillRect(0, 117, 320, 2, 0);
            drawHeader(true);
            fonts[0].drawString(graphics, GloftDEHO.getString(4), 160, 103, 3, 1, true);
            if (elapsedSince(introTimer) > 1500) {
                introFinished = true;
                introStarted = true;
                lastPhase = phaseIndex;

                introRunning = true;
                isReplay = true;
                introPending = false;

            }
        }
    }

    static final void setThemeColor(int time, int themeType) {
        // Theme 0 blends from the first RGB triple to the second over 1000 ms, and any other theme
        // blends the same pair in reverse.
        if (themeType == 0) {
            flashColor = interpolateColor(time, 1000, 135, 204, 255, 255, 156, 200);
        } else {
            flashColor = interpolateColor(time, 1000, 255, 156, 200, 135, 204, 255);
        }

        isReplay = true;
        bannerActive = true;
    }

    /**
     * The parameter named introTimer is passed as a unit index to resetUnitBonus; it shadows the
     * field, which this method leaves unchanged, while introStarted is copied into the field
     * through the GameScreen prefix.
     */
    static final void beginPhase(boolean introStarted, int introTimer) {
        GameScreen.introFinished = false;
        fadeDone = false;
        GameScreen.introStarted = introStarted;

        resetUnitBonus(introTimer);
    }

    static final void drawHeader(boolean isPlayer) {
        // Draws a 21-row band on rows 91..111 with a 2 px strip on the left and a 16 px strip on
        // the right; the colours depend on isPlayer.
        fillRect(0, 91, 320, 21, isPlayer ? 1089535 : 16751816);
        fillRect(0, 91, 2, 21, isPlayer ? 1599728 : 15753890);
        fillRect(304, 91, 16, 21, isPlayer ? 1599728 : 15753890);
        drawSprite(graphics, 53, 2, 64, 30, uiSprites, true);
    }

    static final void drawProgressBanner(int index, boolean isPlayer) throws Exception {
        // the banner is always shown in its finished state, so the animated branch is skipped
        introFinished = true;
        introRunning = false;
        if (!introFinished) {
            if (!introStarted) {
                introTimer = (int) clockMillis;
                introStarted = true;
            } else {
                if (elapsedSince(introTimer) > 500) {
                    introTimer = (int) clockMillis - 500;
                }

                int height1 = 31 * elapsedSince(introTimer) / 500;
                int height2 = 21 * elapsedSince(introTimer) / 500;
                fillRect(0, 115 + 2 * elapsedSince(introTimer) / 500, 320, 2, 0);
                fillRect(0, 117 - height1, 320, height1, 16777215);
                if (elapsedSince(introTimer) < 500) {
                    fillRect(0, 117 - height1 / 2 - height2 / 2, 320, height2, isPlayer ? 1089535 : 16751816);
                }
                setThemeColor(introTimer, lastPhase);
                drawPanelFrame(false);
                drawTopBar(false, introShown);
                graphics.setClip(0, 0, 320, 117 - height1 / 2 + height2 / 2);
                drawUnitCard(index, 34, 53 + 75 * elapsedSince(introTimer) / 500, false, false, false);
                if (elapsedSince(introTimer) >= 500) {
                    introFinished = true;
                    introRunning = false;
                    flashColor = phaseIndex == 0 ? 1089535 : 16751816;
                }
            }
        } else {
            // The banner covers rows 86..116 with a 2-row line under it; the clip then limits the
            // card to rows 20..111, so the card appears to rise out of the band.
            fillRect(0, 86, 320, 31, 16777215);
            fillRect(0, 117, 320, 2, 0);
            drawHeader(isPlayer);
            graphics.setClip(0, 20, 320, 92);
            drawMarker(53, 102, false, isPlayer ? 7647222 : 16285621);
            drawUnitCard(index, 34, 112, false, false, false);

            // Units 8 through 16 get no icon from animation 8.
            if (index != 8 && index != 9 && index != 10 && index != 11 && index != 12 && index != 13 && index != 14 && index != 15 && index != 16) {
                drawSprite(graphics, 8, isPlayer ? 0 : 1, 97, 5, uiSprites, false);
            }
            // Opponents show their own name, string 26+nameIndex, while the player side always
            // shows string 3.
            if (!isPlayer) {
                fonts[0].drawString(graphics, GloftDEHO.getString(26 + units[index].nameIndex), 139, 103, 6, 1, true);
            } else {
                fonts[0].drawString(graphics, GloftDEHO.getString(3), 139, 103, 6, 1, true);
            }
        }
        graphics.setClip(0, 0, 320, 225);
    }

    static final void drawLabelBox() throws Exception {
        // Sprite.digits is used as the line height and Sprite.images as the measured width; both
        // are read right after the calls that set them.
        int lineHeight = Sprite.digits;
        int textColor = 0;

        String junkText = GloftDEHO.getString(10);

        // measure the label without drawing it
        Sprite.measureOnly = true;
        fonts[0].measure(junkText);
        int textWidth = Sprite.images;

        // Measuring mode is switched off before the box is drawn, so the drawString below is not
        // run in measuring mode.
        Sprite.measureOnly = false;

        // The box drawn in color 0 is one pixel larger and offset by (1,1), so it shows as a
        // shadow under the lighter box and its border.
        fillRect(27, 204, textWidth + 4 + 1, lineHeight + 2 + 1, 0);
        fillRect(26, 203, textWidth + 4, lineHeight + 2, 16316664);
        drawRect(26, 203, textWidth + 4 - 1, lineHeight + 2 - 1, 6328552);
        fonts[0].drawString(graphics, junkText, 28, 205, 20, textColor, true);


        // Draws the footer sprite from animation 41 at y 220, under the label box.
        drawSprite(graphics, 41, 0, 0, 220, uiSprites, true);


    }

    static final void drawScrollPanel(int centerY, int panelHeight, int bottomPadding) {
        // An odd height is rounded up so that half of it is exact: 25 becomes 26, spanning
        // centerY-13 to centerY+13.
        if (panelHeight % 2 == 1) {
            panelHeight++;
        }

        fillRect(0, centerY - panelHeight / 2, 320, panelHeight, 16316664);
        // The border starts at x -1 and is 322 wide, so its side edges fall off screen and only
        // the top and bottom lines show.
        drawRect(-1, centerY - panelHeight / 2 + 1, 322, panelHeight - 3, 6328552);
        fillRect(0, centerY + panelHeight / 2, 320, bottomPadding, 0);
    }

    static final void drawCenteredText(int index, int lineCount) throws Exception {
        drawTextBlock(index, lineCount, null, 0, false);
    }

    static final void drawTextAt(int index, int lineCount, int yOffset, boolean centeredAll) throws Exception {
        drawTextBlock(index, lineCount, null, yOffset, centeredAll);
    }


    static final void drawTextBlock(int index, int lineCount, String extraLine, int yOffset, boolean centeredAll) throws Exception {
        String rawText = GloftDEHO.getText(index, lineCount);

        if (extraLine != null) {
            rawText = rawText + extraLine;
        }

        // Wraps to 304 px, which leaves 8 px on each side of the 320 px screen; the measured value
        // plus 20 px of padding becomes the panel height kept in cursorX2.
        String wrappedText = wrapText(0, rawText, 304, centeredAll);
        int lineCount2 = measureWrappedLines(0, wrappedText, 304, centeredAll);
        cursorX2 = 20 + lineCount2;

        drawScrollPanel(58 + yOffset, cursorX2, 3);
        // Text is anchored at the screen centre, 2 px below the panel centre.
        fonts[0].drawString(graphics, wrappedText, 160, 60 + yOffset, 3, 0, centeredAll);
    }


    static final void drawTextPanel(int startIndex, int endIndex, int align, boolean centered) throws Exception {
        drawTextBox(startIndex, endIndex, align, centered, 0);
    }

    static final void drawTextBox(int startIndex, int endIndex, int align, boolean centered, int yOffset) throws Exception {
        // the text height is measured once and then reused
        if (!dirty) {
            boolean narrowMode = false;
            if (!centered) {
                if (align == 1) {
                    narrowMode = true;
                }
            }
            String rawText = GloftDEHO.getText(startIndex, endIndex);
            textLines = measureWrappedLines(0, rawText, 122, narrowMode);
            dirty = true;
        }

        // The box is fixed at x 85..236 and its bottom edge is at 187-yOffset; its height is the
        // measured text value plus 6.
        boxWidth2 = 152;
        boxHeight2 = textLines + 6;
        boxOffset = 0;
        drawPanel(85, 187 - boxHeight2 - yOffset, boxWidth2, boxHeight2, false, true, boxOffset, 0);
        if (boxWidth2 >= 152) {
            if (!centered) {
                String outputText = wrapText(0, GloftDEHO.getText(startIndex, endIndex), 122, align == 1);


                // Text is inset 12 px from the box edge and wrapped to 122 px, and its y is taken
                // from textHeight.
                fonts[0].drawString(graphics, outputText, 97, 187 - (textHeight + 1) - yOffset, 20, align);
            } else {
                String outputText = wrapText(0, GloftDEHO.getText(startIndex, endIndex), 122, false);

                fonts[0].drawString(graphics, outputText, 97, 187 - (textHeight + 1) - yOffset, 20, align, 1);
            }
        }
    }

    /**
     * A slot value of 0 means empty; any other value counts as filled.
     */
    static final int countFilledSlots(int unitIndex) {
        int count = 0;
        for (int i = 0; i < units[unitIndex].slots.length; i++) {
            if (units[unitIndex].slots[i] != 0) {
                count++;
            }
        }

        return count;
    }

    static final void compactSlots(int unitIndex, boolean resetSelection) {
        // move filled slots to the front, leaving the empty ones at the end
        for (int i = 0; i < units[unitIndex].slots.length; i++) {
            if (units[unitIndex].slots[i] == 0) {
                int filledIndex;
                for (filledIndex = i; units[unitIndex].slots[filledIndex] == 0 && filledIndex < units[unitIndex].slots.length - 1; filledIndex++) {
                }

                if (filledIndex >= units[unitIndex].slots.length) {
                    break;
                }
                units[unitIndex].slots[i] = units[unitIndex].slots[filledIndex];
                units[unitIndex].slots[filledIndex] = 0;
            }
        }

        hudMode = countFilledSlots(unitIndex);
        // With no filled slots, pathX is -1 and pathY is 0; otherwise both move with the count, so
        // 2 filled slots give 8 and 11.
        if (resetSelection) {
            pathX = -1;
            pathY = 0;
            if (hudMode != 0) {
                pathX = 7 + hudMode - 1;
                pathY = 10 + hudMode - 1;
            }
            focusSlot = 0;
        }
    }

    static final boolean checkConfirmButton(int x, int y, int frameIndex) {
        boolean clicked = false;
        // Animation 12 is drawn every call; true is returned only on a call where it reports
        // finished, and that call also resets counter 11 and restarts the icon ramp at 1.
        drawSprite(graphics, 12, frameIndex, x, y, uiSprites, true);
        if (uiSprites[12].isFinished()) {
            resetCounter(11);
            lastSelected = 1;
            clicked = true;
        }
        return clicked;
    }

    static final void handleSlotInput(int x, int y, int unitIndex, int index) throws Exception {
        if (moveDelta != 0) {
            if (moveDelta == 99) {
                // A confirm that applyAction accepts returns before anything is drawn this frame;
                // when messageId is set, the confirm is ignored.
                if (messageId == -1 && applyAction(unitIndex, focusSlot, -1, true)) {
                    return;
                }
            } else if (moveDelta != 98) {
                focusSlot = clampStep(focusSlot, moveDelta, 0, hudMode - 1, false);
                messageId = -1;
            } else {

                actionTaken = true;
            }
            // Any input restarts the bar animation below.
            animStartTime = (int) clockMillis;
        }

        uiSprites[11].setAnimation(index);
        int frameIndex = getSpriteFrame(uiSprites[11]);
        if (lastSelected != 5) {
            lastSelected++;
        }
        for (int i = 0; i < hudMode; i++) {

            // Each filled slot's icon is placed at the module offset of the current frame of
            // animation 11, and only the focused slot is drawn highlighted.
            drawItemIcon(x + uiSprites[11].sprite.getModuleX(frameIndex, i), y + uiSprites[11].sprite.getModuleY(frameIndex, i), i == focusSlot, lastSelected, 5, units[unitIndex].slots[i] - 1, false);
        }
        // The info bar grows over 200 ms: 63 px at 100 ms, capped at 127 px from 200 ms on.
        barWidth = 127 * elapsedSince(animStartTime) / 200;
        if (elapsedSince(animStartTime) > 200) {
            barWidth = 127;
        }
        drawItemInfo(units[unitIndex].slots[focusSlot]);
        fonts[0].drawString(graphics, GloftDEHO.getString(44), 160, 1, 17, 0, true);
    }

    static final boolean animateSelection(int unitIndex, int arrowX, int y, int slotIndex) throws Exception {
        boolean ready = false;
        // While the ramp runs, animStartTime is reset on every call, so the 1000 ms wait counts
        // from the call where lastSelected reaches 5; only after that is the item name, string
        // 170+item-1, shown.
        if (lastSelected != 5) {
            lastSelected++;
            animActive = false;
            animStartTime = (int) clockMillis;
        } else {
            beginTimer(200);
            fonts[0].drawString(graphics, GloftDEHO.getString(170 + units[unitIndex].slots[slotIndex] - 1), 160, 29, 3, 1, true);
        }
        int slotY = 10;
        // The icon is drawn 92 px above y.
        drawItemIcon(arrowX, y - 50 - 52 + slotY, false, lastSelected, 5, units[unitIndex].slots[slotIndex] - 1, false);
        int arrowXX = 1000;
        if (elapsedSince(animStartTime) > arrowXX) {
            ready = true;
        }
        return ready;
    }

    /**
     * Returns the first slot of unit i that holds value, or -1 if none does.
     */
    static final int indexOfSlot(int i, int value) {
        int idx = -1;
        for (int i3 = 0; i3 < units[i].slots.length; i3++) {
            if (units[i].slots[i3] == value) {
                idx = i3;
                break;
            }
        }
        return idx;
    }

    static final void startSelection(int playerIndex, int direction, boolean active) {
        bombArmed = false;
        effectStartTime = (int) clockMillis;
        phaseStartTime = (int) clockMillis;
        effectFinished = false;
        // The position is refreshed before it is copied, so the effect starts from the unit's
        // current position.
        units[playerIndex].updatePosition();
        effectX = units[playerIndex].position[0];
        effectY = units[playerIndex].position[1];
        effectPhase = 1;

        liftAngle = 0;
        liftFrame = 1;
        // Direction 0 raises canMove2 and direction 1 raises isArmed; other values raise neither,
        // and neither flag is cleared here.
        if (direction == 0) {
            canMove2 = true;
        } else if (direction == 1) {

            isArmed = true;
        }

        setUnitBonus(playerIndex, 3);

    }

    static final void drawSpinner(int spinnerX, int spinnerY, int elapsed, int maxTime, int layerCount) throws Exception {

        // Each tween call fills collisionResult with a width and height for its own time window,
        // and the shape drawn next uses them; together the layered shapes form the burst.
        tween(elapsed, 830, 1105, 34, 22, false, false, collisionResult);
        fillArc(spinnerX - collisionResult[0] / 2, spinnerY - collisionResult[1] / 2, collisionResult[0], collisionResult[1], 0, 360, 16777215);
        tween(elapsed, 750, 1100, 19, 29, false, true, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY - collisionResult[1], collisionResult[0], collisionResult[1], 10079487);
        tween(elapsed, 830, 1105, 14, 31, false, true, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY + 1 - collisionResult[1], collisionResult[0], collisionResult[1], 13559807);
        tween(elapsed, 920, 1100, 6, 33, false, true, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY + 2 - collisionResult[1], collisionResult[0], collisionResult[1], 15529471);
        tween(elapsed, 665, 920, 1, 36, true, false, collisionResult);
        fillRect(spinnerX - collisionResult[0] / 2, spinnerY - collisionResult[1], collisionResult[0], collisionResult[1], 16777215);

        // The ring is clipped to the play area between the header and the footer, and it is raised
        // layerCount+15 px above the centre.
        graphics.setClip(0, 20, 320, 185);
        int progressY = layerCount + 15;
        int progressBase = maxTime + 250;
        // The ring and the line are drawn only when tween returns true, inside the window from
        // maxTime to maxTime+250.
        if (tween(elapsed, maxTime, progressBase, 60, 60, false, false, collisionResult)) {
            fillArc(spinnerX - (60 - collisionResult[0]) / 2, spinnerY - progressY - (60 - collisionResult[1]) / 2, 60 - collisionResult[0], 60 - collisionResult[1], 0, 360, 16777215);
        }
        if (tween(elapsed, maxTime, progressBase, 60, 0, false, true, collisionResult)) {
            drawLine(spinnerX - collisionResult[0] / 2, spinnerY - progressY, spinnerX + collisionResult[0] / 2, spinnerY - progressY, 15529471);
        }
        graphics.setClip(0, 0, 320, 225);
    }


    static final boolean updateStageOne(int bombX, int bombY) throws Exception {
        int startY = effectY;
        // Phase 1 runs the burst; from 1000 to 1500 ms, sprite 51 rises 40 px out of it. At 1750
        // ms the impact starts and phase 2 begins on the same start time.
        if (effectPhase == 1) {
            int upTime = 1500;
            drawSpinner(effectX, startY, elapsedSince(effectStartTime), upTime, 40);
            if (elapsedSince(effectStartTime) >= 1000 && elapsedSince(effectStartTime) < 1500) {
                tween(elapsedSince(effectStartTime), 1000, 1499, 0, 40, true, false, collisionResult);
                drawSprite(graphics, 51, 0, effectX, startY - collisionResult[1], uiSprites, true);
            }
            if (elapsedSince(effectStartTime) > 1750) {
                effectPhase = 2;
                startImpact(bombX, bombY);
            }
        } else if (effectPhase == 2) {
            // Phase 2 lasts from 1750 to 2750 ms, with the number rising 12 px above effectY-59.
            // At 2250 ms it is still drawn, and after 2750 ms the sprite stops and true is
            // returned.
            if (elapsedSince(effectStartTime) - 1750 > 1000) {
                stopAnimation(51);
                return true;
            }
            tween(elapsedSince(effectStartTime), 1750, 2750, 0, 12, true, false, collisionResult);

            int offset1 = startY - (59 + collisionResult[1]);
            drawNumberWobble(effectX, offset1, bombY, 1, 5, 52, 62, false);
        }
        return false;
    }

    static final boolean updateStageTwo(int bombX, int bombY) throws Exception {
        int yOffset = 0;
        boolean done = false;

        // yOffset is always 0 here, so the base is effectY-59.
        int tileBaseY = effectY - 59 - yOffset;
        // Phase 1 only waits 400 ms; each later phase restarts phaseStartTime, so its times count
        // from the start of that phase.
        if (effectPhase == 1) {
            if (elapsedSince(phaseStartTime) > 400) {
                effectPhase = 2;
                phaseStartTime = (int) clockMillis;
            }
        } else if (effectPhase == 2) {
            int offsetY = 20;
            int duration = 800;
            // The sprite rises 20 px over 800 ms: at 400 ms it sits at tileBaseY+10.
            int gravityOffsetY = tileBaseY + offsetY - offsetY * elapsedSince(phaseStartTime) / duration;

            drawSprite(graphics, 51, 3, effectX, gravityOffsetY, uiSprites, true);
            if (elapsedSince(phaseStartTime) > 800) {
                startImpact(bombX, bombY);
                effectPhase = 3;
                phaseStartTime = (int) clockMillis;
                int spinnerAngle = 360;
                int spinnerColor = 16777215;
                int spinnerRadius = 15;
                // At the moment of impact a circle of radius 15 is drawn for that single frame.
                fillArc(effectX - spinnerRadius, gravityOffsetY - spinnerRadius, spinnerRadius * 2, spinnerRadius * 2, 0, spinnerAngle, spinnerColor);
            }
        } else if (effectPhase == 3) {
            int phase2Start = 1000;
            if (elapsedSince(phaseStartTime) > phase2Start) {
                stopAnimation(51);
                done = true;
            } else {
                tween(elapsedSince(phaseStartTime), 0, phase2Start, 0, 12, true, false, collisionResult);
                int offsetY = tileBaseY - collisionResult[1];
                drawNumberWobble(effectX, offsetY, bombY, 1, 5, 52, 62, false);
            }
        }
        return done;
    }

    static final boolean updateStageThree(int playerIndex) throws Exception {
        boolean done = false;

        graphics.setClip(0, 20, 320, 185);
        if (effectPhase == 1) {
            drawSpinner(effectX, effectY, elapsedSince(effectStartTime), 1500, 57);
            // As in updateStageOne, but the icon from animation 11 rises 60 px between 1000 and
            // 1500 ms and then stays at the top.
            if (elapsedSince(effectStartTime) >= 1000 && elapsedSince(effectStartTime) <= 1500) {
                tween(elapsedSince(effectStartTime), 1000, 1500, 0, 60, true, false, collisionResult);
                drawSprite(graphics, 11, 13, effectX, effectY - collisionResult[1], uiSprites, true);
            } else if (elapsedSince(effectStartTime) > 1500) {
                drawSprite(graphics, 11, 13, effectX, effectY - 60, uiSprites, true);
            }
            if (elapsedSince(effectStartTime) > 1750) {
                int resetButton = 12;
                lastSelected = 0;
                resetCounter(resetButton);
                phaseStartTime = (int) clockMillis;
                beginTimer(800);
                // The value from selectSlotItem is stored minus one in selectedUnit, and
                // selectedUnit+1 is passed wherever that value is needed again.
                int bossUnit = selectSlotItem(playerIndex, false, -1);
                selectedUnit = bossUnit - 1;
                doneFlag = false;
                rewardGiven = false;
                playerTurn = isUsable(selectedUnit);
                if (!bossMode) {
                    selectSlotItem(playerIndex, true, selectedUnit + 1);
                }
                effectPhase = 2;
            }
        } else if (effectPhase == 2) {
            int iconGap = 33;
            drawItemIcon(effectX, effectY - 60 - iconGap, false, lastSelected, 5, selectedUnit, true);
            if (playerTurn) {
                int unitIndex = selectedUnit + 1;
                drawItemInfo(unitIndex);
                int slideOutDelayMs = 200;
                int dialogStartMs = 1000;
                int phaseDelayMs = slideOutDelayMs + dialogStartMs;
                // The player's branch waits 1200 ms. It then zeroes key 5 once, so an earlier
                // press cannot answer, and runs updateItemEffect until it returns true.
                if (elapsedSince(phaseStartTime) > phaseDelayMs) {
                    if (!rewardGiven) {
                        rewardGiven = true;
                        int opponentIndex = 5;
                        keyStates[opponentIndex] = 0;
                        keyHoldStates[opponentIndex] = 0;
                        dialogChoice = 0;
                    }
                    if (updateItemEffect(selectedUnit, true, false, false)) {
                        setFlag(true);
                        effectPhase = 3;
                        phaseStartTime = (int) clockMillis;
                    }
                }
            } else {
                updateItemEffect(selectedUnit, true, false, true);
                int turnTime = 1000;
                // Without the player, phase 2 ends after 1000 ms, or 4000 ms in boss mode, or when
                // key 5 reads negative; dialogChoice 1 then sends phase 3 on to the lift in phase
                // 4.
                if (bossMode) {
                    turnTime = 4000;
                }
                if (elapsedSince(phaseStartTime) > turnTime || keyStates[5] < 0) {
                    dialogChoice = 1;
                    effectPhase = 3;
                    phaseStartTime = (int) clockMillis;
                }
            }
        } else if (effectPhase == 3) {
            int flashInterval = 150;
            toggleFlagTimed(flashInterval);
            drawItemIcon(effectX, effectY - 60 - 33, false, lastSelected, 5, selectedUnit, true);
            // pulseEnabled is passed after toggleFlagTimed(150), so the effect alternates every
            // 150 ms.
            updateItemEffect(selectedUnit, pulseEnabled, true, !playerTurn);
            if (elapsedSince(phaseStartTime) > 1000) {
                if (dialogChoice != 1) {
                    int levelDelta = 1;
                    // Boss mode passes selectedUnit+1 directly; otherwise that value is turned
                    // into the slot index that holds it.
                    if (bossMode) {
                        applyAction(playerIndex, selectedUnit + levelDelta, levelIndex, false);
                    } else {
                        applyAction(playerIndex, indexOfSlot(playerIndex, selectedUnit + levelDelta), levelIndex, true);
                    }
                    targetIndex = -1;
                    cursorX3 = -1;
                    bannerActive = true;

                    stopAnimation(12);
                    sessionOver = false;
                    levelLoaded = true;
                    selectedIndex = -1;
                    // Closing the effect clears the header target and returns to the screen stored
                    // in prevScreenId.
                    screenId = prevScreenId;

                    bossMode = false;
                    graphics.setClip(0, 0, 320, 225);
                    return true;
                }
                resetCounter(12);
                liftAngle = 0;
                effectPhase = 4;
                phaseStartTime = (int) clockMillis;
                isReplay = true;
            }
        } else if (effectPhase == 4) {
            int clipY = 20;
            int clipHeight = 205;
            graphics.setClip(0, clipY, 320, clipHeight);
            int i3 = effectY - 60 - 33;
            int i4 = 15;
            // bob the icon on a sine wave, then lift the chest away
            int i5 = i3 + GloftDEHO.fixedToInt(GloftDEHO.sin(liftAngle) * i4);
            if (liftAngle < 128) {
                liftAngle = 128 * elapsedSince(phaseStartTime) / 600;
                drawItemIcon(effectX, i5, false, lastSelected, 5, selectedUnit, true);
            } else {
                int chestFrame = 33;
                liftFrame = chestFrame;
                liftAngle = 128;
                // The rise is timed from the start of the phase, not from when the angle reached
                // 128, so at 600 ms the chest is already 61 of its 112 px along; after 1100 ms
                // true is returned.
                int fallY = i5 - 112 * elapsedSince(phaseStartTime) / 1100;

                drawSprite(graphics, 12, liftFrame, effectX - 17, fallY - 26, uiSprites, true);
                if (elapsedSince(phaseStartTime) > 1100) {
                    stopAnimation(12);
                    graphics.setClip(0, 0, 320, 225);
                    return true;
                }
            }
            graphics.setClip(0, 0, 320, 225);
        }
        // The full clip is restored on every path that does not return earlier with its own reset.
        graphics.setClip(0, 0, 320, 225);
        return done;
    }
}
