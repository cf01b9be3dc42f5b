/*
 * Draws and advances a full-screen round sequence on a 320x225 canvas. drawHud3 is called once per
 * frame: it paints the top and bottom bars, the hero, banner and text layers for the current
 * gameState2, then runs a switch that performs the state's entry setup and transition. States
 * share a few static fields: stateEntered marks whether entry setup has run, startTime with
 * elapsedSince times each state, and a negative keyState entry counts as a press. drawPanel draws
 * framed boxes used by the option-list drawers, which cache their measured height in doneFlag.
 * drawLevelRow lays out a row of character slots that playWinAnimation redraws with a growing
 * wobble.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    static int menuState;
    static boolean forceRedraw;
    static boolean resumed;
    static Unit[] units;
    static Animation[] animations;
    static boolean paused;
    static int screenId;
    static int frameCounter;
    static int selectedIndex = -1;
    static int scrollX;
    static int scrollY;
    static Sprite[] largeFonts;
    static Sprite[] mediumFonts;
    static Sprite[] smallFonts;
    static Sprite[] numberFonts;
    static Animation[] uiSprites;
    static Sprite[] fonts;
    static Image[] images;
    static boolean loading;
    static boolean demoMode;
    static int eventId;
    static int currentUnit;
    static boolean soundOn;
    static boolean hintShown;
    static boolean autoAdvance;
    static boolean dirty = false;
    static boolean battleWon;
    /**
     * Snapshot of clockMillis taken on most state changes; elapsedSince(startTime) drives
     * slide-ins, key delays and the timed jump at the end of drawHud3.
     */
    static int startTime;
    static boolean confirmPending = false;
    static boolean actionDone2;
    static int bonusCount;
    static boolean isCheat;
    static boolean bombArmed;
    static boolean vibrateOn;
    static boolean needsReload = false;
    static boolean gotStar;
    static int combo = 0;
    static boolean isWarningShown;
    static boolean blocked;
    static boolean helpOpened;
    static boolean isActive;
    static boolean levelFinished;
    static boolean isMusicOn;
    static boolean goalReached;
    static int lastFrameIndex;
    /**
     * Output array filled by checkCollision; drawHud3 reads indexes 0 and 1 as amounts to subtract
     * from a 60-pixel size.
     */
    static int[] collisionResult;
    static boolean drawSprites;
    static boolean chosen;
    static int lastTick2;
    /**
     * Set once more than 800 ms have passed since lastTick2, which freezes the bar height at 34.
     */
    static boolean smallScreen;
    /**
     * Height in pixels of the top and bottom bars, recomputed every frame from lastTick2.
     */
    static int bgColor;
    static int fadeX;
    static int fadeY;
    /**
     * Current step of the round sequence. The switch handles 1 to 7, 9, 10 and 13 to 16, and
     * several steps hand over to 17.
     */
    static int gameState2;
    /**
     * Step that the timed jump at the end of drawHud3 moves to.
     */
    static int nextState;
    /**
     * When true and more than scoreC ms have passed since startTime, drawHud3 jumps to nextState.
     * Step 3 is the only one that sets it.
     */
    static boolean timeLimited;
    /**
     * False means the current step still has to run its entry block. Every transition clears it,
     * so the next frame sets the new step up.
     */
    static boolean stateEntered;
    /**
     * Time limit in ms for timeLimited steps; step 3 sets it to 3500.
     */
    static int scoreC;
    static boolean backgroundDrawn;
    static int heroTextId;
    static int heroX;
    static int heroY;
    /**
     * Cleared on entry to step 1, so heroX and heroY are read from the actor only once per
     * sequence.
     */
    static boolean heroPosSet;
    static boolean tutorialActive;
    static int panelX;
    static int panelY;
    static boolean confirmedChoice;
    /**
     * True once drawOptionListFull has measured listHeight. While it stays true, the height is not
     * recomputed even if the text changes.
     */
    static boolean doneFlag;
    static int listHeight;
    static int listTitleHeight;
    static int dialogChoice;
    /**
     * Height of the band that playWinAnimation scans, set by drawLevelRow to 46.
     */
    static int listRowCount;
    /**
     * Top of that band, set by drawLevelRow to 66. That is the slot baseline 112 minus 46.
     */
    static int listTop;
    /**
     * Sine phase stepped by 15 per strip and wrapped at 255 in playWinAnimation.
     */
    static int flashPhase;
    /**
     * Wobble amplitude that grows from 0 to 12 over 800 ms in playWinAnimation.
     */
    static int flashStep;
    static int cursorX;
    static int cursorY;
    static int roundStartTime;
    static int savedScore2;
    /**
     * Row chosen in the list. It counts as the matching answer when it equals lastRow, which step
     * 6 sets to cellType - 1.
     */
    static int currentRow;
    static int lastRow;
    static int listBase;
    static boolean listDrawn;
    static boolean alertFlag;
    static boolean levelStarted;
    static int messageId;
    static int cellType;
    static boolean actionReady;
    static int levelCount;
    static Graphics graphics;
    /**
     * Key flags; a negative entry counts as pressed. Index 5 advances most steps, and index 6
     * forces the finish path in step 9.
     */
    static byte[] keyState;
    static long clockMillis;

    // Draws the current step of the round sequence and advances its state machine.
    static final void drawHud3() throws Exception {
        // fadeX is passed as the fill value for both bars.
        fadeX = 0;
        fadeY = 0;
        bgColor = 34;
        // Bars grow from 20 to 34 pixels over 800 ms. At 400 ms the height is 20 + 14*400/800 =
        // 27.
        smallScreen = elapsedSince(lastTick2) > 800;
        if(!smallScreen)
            bgColor = 20 + (14 * elapsedSince(lastTick2)) / 800;
        // Step 6 draws its own full-screen list, so the bars are skipped there unless forceRedraw
        // asks for them.
        if(forceRedraw || gameState2 != 6) {
            graphics.setClip(0, 0, 320, 225);
            fillRect(0, 0, 320, bgColor, fadeX);
            fillRect(0, 225 - bgColor, 320, bgColor, fadeX);
        }
        // Sparkles appear in steps 2 to 5 and 8. They are clipped to the band between the bars,
        // for example y 34 to 191 when bgColor is 34.
        if(gameState2 >= 2 && gameState2 < 9 && gameState2 != 6 && gameState2 != 7) {
            addSparkle();
            graphics.setClip(0, bgColor, 320, 225 - 2 * bgColor);
            updateSparkles(false, 225 - bgColor, true);
        }
        // The hero is drawn only in these steps, and in step 1 only after its entry frame.
        if((stateEntered && gameState2 == 1) || gameState2 == 2 || gameState2 == 3 || gameState2 == 14 || gameState2 == 13 || gameState2 == 16 || gameState2 == 4 || gameState2 == 5 || gameState2 == 15) {
            if(!heroPosSet) {
                // Actor coordinates are fixed-point, so shifting right by 8 gives pixels. The
                // sprite sits 20 pixels below the actor's y.
                heroX = World.actors[World.heroIndex].x >> 8;
                heroY = (World.actors[World.heroIndex].y >> 8) + 20;
                heroPosSet = true;
            }
            if(gameState2 == 1) {
                // The frame saved after the previous draw is put back before drawing, so animation
                // 18 continues across frames.
                if(World.actors[World.characterBase + 3].frame != lastFrameIndex)
                    World.actors[World.characterBase + 3].frame = lastFrameIndex;
                drawSprite(graphics, World.characterBase + 3, 18, heroX, heroY, World.actors, true);
                lastFrameIndex = World.actors[World.characterBase + 3].frame;
                drawCards();
            } else
            if(gameState2 == 16) {
                drawSprite(graphics, World.characterBase + 3, 16, heroX, heroY, World.actors, true);
                drawCards();
            } else
            if(gameState2 == 15 && (gameState2 != 15 || stateEntered)) {
                if(stateEntered) {
                    drawSprite(graphics, World.characterBase + 3, 27, heroX, heroY, World.actors, true);
                    drawCards();
                }
            } else {
                drawSprite(graphics, World.characterBase + 3, 14, heroX, heroY, World.actors, true);
                drawCards();
            }
        }
        // Banner sprite 37 picks its frame by step: 22 in step 2, 23 in steps 3 to 5, 25 in step
        // 14 and on step 15's entry frame, and 24 in step 13.
        if(gameState2 == 2 || gameState2 == 3 || gameState2 == 4 || gameState2 == 5 || gameState2 == 14 || gameState2 == 13 || gameState2 == 15) {
            if(gameState2 == 2) {
                drawSprite(graphics, 37, 22, heroX, heroY, uiSprites, true);
            } else
            if(gameState2 == 3 || gameState2 == 4 || gameState2 == 5) {
                drawSprite(graphics, 37, 23, heroX, heroY, uiSprites, true);
            } else
            if(gameState2 == 14 || (gameState2 == 15 && !stateEntered)) {
                drawSprite(graphics, 37, 25, heroX, heroY, uiSprites, true);
            } else
            if(gameState2 == 13)
                drawSprite(graphics, 37, 24, heroX, heroY, uiSprites, true);
        }
        if(gameState2 == 2 || gameState2 == 3 || gameState2 == 4 || gameState2 == 5 || gameState2 == 9)
            drawCards();
        if((stateEntered && gameState2 == 1) || gameState2 == 3 || gameState2 == 2)
            drawCenteredText(150, 0);
        // The panel slides in over the first 250 ms. At 100 ms it is at (256, 63), and near 250 ms
        // it is at about (161, 158), just before it snaps to (160, 159).
        if(gameState2 == 3) {
            if(elapsedSince(startTime) < 250) {
                panelX = 320 - (320 * elapsedSince(startTime)) / 500;
                panelY = (318 * elapsedSince(startTime)) / 500;
            } else {
                panelX = 160;
                panelY = 159;
            }
            // Two triangles share the base from panelX-50 to panelX+50. One apex is 42 pixels
            // above it and the other 42 below.
            fillTriangle(panelX - 50, panelY, (panelX - 50) + 66, panelY - 42, panelX + 50, panelY, 0xffffff);
            fillTriangle(panelX - 50, panelY, panelX + 50, panelY, (panelX - 50) + 33, panelY + 42, 0xffffff);
        }
        if(tutorialActive && gameState2 == 3) {
            // The box is 227 wide and 10 pixels taller than the text wrapped to 213, so the text
            // has a 7-pixel margin on each side.
            drawPanel(160, 159, 227, measureWrappedLines(0, GloftDEHO.getText(heroTextId, 2), 213, true) + 10, true, false, 0, 4);
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(heroTextId, 2), 213, true), 160, 161, 3, 0, true);
        }
        if(gameState2 == 4)
            fonts[0].drawString(graphics, GloftDEHO.getText(heroTextId, 2), 160, bgColor / 2, 3, 1, true);
        if(gameState2 == 9)
            fonts[0].drawString(graphics, GloftDEHO.getString(305), 160, bgColor / 2, 3, 1, false);
        switch(gameState2) {
        case 1:
            timeLimited = false;
            // Entry setup for step 1 ends the frame early with break, so the animation-finished
            // check starts on the next frame.
            if(!stateEntered) {
                listDrawn = false;
                needsReload = false;
                levelStarted = false;
                stateEntered = true;
                startTime = (int)clockMillis;
                triggerEvent(5, 20);
                heroPosSet = false;
                animations[units[currentUnit].animationIds[0]].setAnimation(21);
                World.actors[World.characterBase + 3].setAnimation(18);
                isWarningShown = false;
                break;
            } else
            if(!isWarningShown) {
                isWarningShown = true;
                System.out.println("tester111111111111111111111111111111111111111111111111111111111111111111111111111111");
                logIfEnabled(5, 0, 1);
            }
            // When the character animation ends, the banner counter is restarted because step 2
            // waits on isSpriteDone(37).
            if(World.actors[World.characterBase + 3].isFinished()) {
                World.actors[World.characterBase + 3].setAnimation(14);
                gameState2 = 2;
                resetCounter(37);
                lastFrameIndex = 0;
            }
            break;

        // Waits for the banner, then clears tutorialActive so that step 3 calls beginTimer exactly
        // once.
        case 2:
            if(isSpriteDone(37)) {
                tutorialActive = false;
                gameState2 = 3;
                startTime = (int)clockMillis;
                resetCounter(35);
            }
            break;

        case 3:
            // The only timed step. Without a key press it moves to step 4 after 3500 ms.
            timeLimited = true;
            scoreC = 3500;
            nextState = 4;
            if(elapsedSince(startTime) > 250) {
                if(!tutorialActive)
                    beginTimer(200);
                tutorialActive = true;
                // When checkCollision reports true for the window 250 to 500 ms after entry, its
                // results are subtracted from 60 to size a circle that stays centred on (160,
                // 159).
                if(checkCollision((int)clockMillis, startTime + 250, startTime + 250 + 250, 60, 60, false, false, collisionResult))
                    fillArc(160 - (60 - collisionResult[0]) / 2, 159 - (60 - collisionResult[1]) / 2, 60 - collisionResult[0], 60 - collisionResult[1], 0, 360, 0xffffff);
                if(checkCollision((int)clockMillis, startTime + 250, startTime + 250 + 250, 60, 0, false, true, collisionResult))
                    drawLine(160 - collisionResult[0] / 2, 159, 160 + collisionResult[0] / 2, 159, 0xecf5ff);
            }
            // Presses are ignored for the first 500 ms, so a key still held from an earlier step
            // cannot skip this one.
            if(elapsedSince(startTime) > 500 && keyState[5] < 0) {
                startTime = (int)clockMillis;
                gameState2 = nextState;
                stateEntered = false;
            }
            break;

        case 4:
            timeLimited = false;
            if(!stateEntered) {
                digits(0);
                startTime = (int)clockMillis;
                stateEntered = true;
                dirty = false;
                showMessage(units[currentUnit].level, 15);
                stepCell();
            }
            drawTitleBar(0);
            drawTextPanel(messageId, 2, 0, true);
            if(keyState[5] < 0) {
                // With skipEnabled, or on map 22 once help has been opened, the press jumps
                // straight to the success path (step 14) instead of step 5.
                if(!World.skipEnabled && (World.mapId != 22 || !helpOpened)) {
                    gameState2 = 5;
                } else {
                    refreshGame(true);
                    gotStar = true;
                    gameState2 = 14;
                    combo++;
                    // confirmedChoice records whether the chosen row matches, as it does on the
                    // other routes into step 14.
                    confirmedChoice = currentRow == lastRow;
                    resetCounter(37);
                }
                stateEntered = false;
                dirty = false;
            }
            break;

        case 5:
            timeLimited = false;
            // Runs in three frames: entry and refresh, then digits once, then waiting for the key.
            if(!stateEntered) {
                stateEntered = true;
                backgroundDrawn = false;
                startTime = (int)clockMillis;
                refreshGame(true);
            } else
            if(!backgroundDrawn) {
                backgroundDrawn = true;
                digits(0);
            } else
            if(keyState[5] < 0)
                if(World.mapId == 22) {
                    gotStar = true;
                    gameState2 = 14;
                    combo++;
                    confirmedChoice = currentRow == lastRow;
                    resetCounter(37);
                } else {
                    startTime = (int)clockMillis;
                    gameState2 = 6;
                    stateEntered = false;
                    clearKeyStates();
                }
            drawTitleBar(0);
            if(World.mapId == 22 && !helpOpened)
                drawTextPanel(315, 0, 0, false);
            else
                drawTextPanel(212, 0, 1, false);
            break;

        case 6:
            // A resumed game forces the list back into its active state.
            if(resumed) {
                chosen = true;
                isActive = true;
            }
            timeLimited = false;
            if(!stateEntered) {
                clearKeyStates();
                showMessage(units[currentUnit].level, 18);
                stepCell();
                // The message id picked by stepCell is kept as the list heading, because messageId
                // changes later.
                savedScore2 = messageId;
                isActive = true;
                dirty = false;
                currentRow = 0;
                // The matching row is one less than the cell type that stepCell left.
                lastRow = cellType - 1;
                alertFlag = false;
                listBase = 0;
                initList(units[currentUnit].level);
                fillRect(0, 225 - bgColor, 320, bgColor, fadeX);
                refreshGame(true);
                chosen = true;
                setupColumn(0, 0, 99, 23, 3);
                setupColumn(1, 75, 75, 22, 3);
            }
            // The full background and heading are painted only on entry or when forceRedraw is
            // set. Later frames let updateList redraw just its own area.
            if(!stateEntered || forceRedraw) {
                listDrawn = true;
                graphics.setClip(0, 34, 320, 157);
                drawWipe(185, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 320, 225);
                fillRect(0, 0, 320, 41, 0);
                fillRect(0, 225 - bgColor, 320, bgColor, 0);
                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(savedScore2, 2), 280, true), 160, 3, 17, 1, true);
                stateEntered = true;
            }
            // updateList returns true once a row is chosen, and the result is then shown in step
            // 7.
            if(updateList(false)) {
                startTime = (int)clockMillis;
                gameState2 = 7;
                stateEntered = false;
            }
            fillRect(138, 225 - bgColor, 44, bgColor - 20, 0);
            break;

        case 7:
            // On resume the entry block runs again to repaint the background that was lost.
            if(resumed)
                stateEntered = false;
            if(!stateEntered) {
                graphics.setClip(0, 34, 320, 157);
                drawWipe(185, 0, 0xa9daff, false);
                graphics.setClip(0, 0, 320, 225);
                fillRect(0, 0, 320, 41, 0);
                setFlag(true);
                stateEntered = true;
                digits(0);
                // The logged event depends on the outcome: 6 for a match with levels left, 5 for a
                // match on the last level, and 4 for a mismatch.
                if(currentRow == lastRow)
                    if(units[currentUnit].level + 1 < levelCount)
                        logIfEnabled(6, 0, 1);
                    else
                        logIfEnabled(5, 0, 1);
                else
                    logIfEnabled(4, 0, 1);
            } else {
                drawStripe(0, 76, 320, 22, currentRow != lastRow ? 12594220 : 2932886);
                toggleFlagTimed(500);
                fillRect(0, 0, 320, 41, 0);
                // On a match, the text and badge also depend on whether units[currentUnit].level +
                // 1 is still below levelCount.
                if(currentRow == lastRow) {
                    if(confirmPending)
                        fonts[0].drawString(graphics, GloftDEHO.getString(208), 160, 20, 3, 1, true);
                    if(units[currentUnit].level + 1 < levelCount) {
                        fonts[0].drawString(graphics, GloftDEHO.getString(210), 160, 90, 3, 1, true);
                        drawBadge(9, 160, 128);
                    } else {
                        fonts[0].drawString(graphics, GloftDEHO.getString(296), 160, 90, 3, 1, true);
                    }
                } else {
                    if(confirmPending)
                        fonts[0].drawString(graphics, GloftDEHO.getString(209), 160, 20, 3, 1, true);
                    fonts[0].drawString(graphics, GloftDEHO.getString(211), 160, 90, 3, 1, true);
                    drawBadge(4, 160, 128);
                }
                if(keyState[5] < 0) {
                    gotStar = currentRow == lastRow;
                    stateEntered = false;
                    listDrawn = false;
                    // combo grows only when the previous round also matched. isMusicOn holds the
                    // previous result here, and a mismatch resets it.
                    if(currentRow == lastRow) {
                        gameState2 = 14;
                        if(isMusicOn)
                            combo++;
                        isMusicOn = true;
                    } else {
                        gameState2 = 13;
                        isMusicOn = false;
                    }
                    confirmedChoice = currentRow == lastRow;
                    resetCounter(37);
                    refreshGame(true);
                }
            }
            break;

        // Entry picks the message for this step, resets battleWon and dirty, and asks stepCell
        // whether this is the last cell.
        case 9:
            timeLimited = false;
            if(!stateEntered) {
                stateEntered = true;
                if(gameState2 == 9) {
                    blocked = false;
                    showMessage(units[currentUnit].level, 8);
                    logIfEnabled(7, 0, 1000);
                } else
                if(gameState2 == 13)
                    showMessage(units[currentUnit].level - 1, 13);
                else
                    showMessage(0, 14);
                refreshGame(true);
                digits(0);
                battleWon = false;
                dirty = false;
                actionReady = stepCell();
                // Cell type 99 is drawn as plain centred text with no sprite. Marking it drawn
                // lets the key act at once.
                if(cellType == 99)
                    backgroundDrawn = true;
            } else {
                // The key at index 6 sets blocked, which takes the finish path on this same frame
                // whatever actionReady was.
                if(keyState[6] < 0) {
                    blocked = true;
                    actionReady = true;
                    if(World.skipEnabled)
                        confirmedChoice = true;
                }
                // Because && binds tighter than ||, this reads as (backgroundDrawn and key
                // pressed) or blocked.
                if(backgroundDrawn && keyState[5] < 0 || blocked)
                    if(actionReady) {
                        if(gameState2 == 9) {
                            stateEntered = false;
                            actionReady = false;
                            startTime = (int)clockMillis;
                            pushBit(false);
                            // The vibration runs only while the unit's level is below levelCount
                            // and vibrateOn is set.
                            if(units[currentUnit].level < levelCount && vibrateOn)
                                GloftDEHO.vibrate(0);
                            if(units[currentUnit].level != levelCount) {
                                if(goalReached) {
                                    // When goalReached, the move uses the next spawn point in
                                    // turn. spawnIndex wraps, so with three points index 2 goes
                                    // back to 0.
                                    byte byte0 = World.spawnPoints[World.spawnIndex][0];
                                    byte byte1 = World.spawnPoints[World.spawnIndex][1];
                                    World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
                                    // Unit positions are shifted right by 6 to get map coordinates
                                    // for moveTo.
                                    World.moveTo(units[currentUnit].position[0] >> 6, units[currentUnit].position[1] >> 6, false, byte0, byte1);
                                } else {
                                    World.moveTo(units[currentUnit].position[0] >> 6, units[currentUnit].position[1] >> 6, false, 0, 1);
                                }
                            } else {
                                World.moveTo(units[currentUnit].position[0] >> 6, units[currentUnit].position[1] >> 6, false, 0, 1);
                            }
                            setFlag(true);
                            levelFinished = true;
                            gameState2 = 17;
                        } else {
                            if(gameState2 == 14) {
                                goalReached = false;
                                units[currentUnit].level = levelCount;
                            }
                            gameState2 = 17;
                        }
                        battleWon = true;
                        refreshGame(true);
                    } else {
                        dirty = false;
                        actionReady = stepCell();
                        backgroundDrawn = false;
                        battleWon = false;
                    }
                // Clip is reset to the full screen because the sparkle pass above may have
                // narrowed it.
                graphics.setClip(0, 0, 320, 225);
                // The cell sprite is painted on the first frame after each step. backgroundDrawn
                // then also gates the key in the check above.
                if(!backgroundDrawn) {
                    backgroundDrawn = true;
                    dirty = false;
                    startTime = (int)clockMillis;
                    drawSprite(graphics, cellType, 0, 0, 225, uiSprites, true);
                }
                if(!battleWon)
                    if(cellType == 99)
                        drawCenteredText(messageId, 2);
                    else {
                        drawSprite(graphics, cellType, 0, 0, 225, uiSprites, true);
                        drawTextPanel(messageId, 2, 0, false);
                    }
            }
            break;

        case 10:
            timeLimited = false;
            // Sets up the menu and moves to step 9 in the same frame. stateEntered stays false, so
            // step 9 runs its entry block next frame.
            if(!stateEntered) {
                stopAnim(currentUnit);
                menuState = 47;
                screenId = 97;
                hintShown = false;
                roundStartTime = (int)clockMillis;
                levelStarted = true;
                bombArmed = false;
                gameState2 = 9;
                stateEntered = false;
                drawSprites = true;
            }
            break;

        // After a mismatch, waits for the banner restarted in step 7, then plays the step 16 pose.
        case 13:
            timeLimited = false;
            if(isSpriteDone(37)) {
                gameState2 = 16;
                stateEntered = false;
            }
            break;

        case 14:
            timeLimited = false;
            // Setting helpOpened changes the map 22 routes in steps 4 and 5 on later rounds.
            helpOpened = true;
            if(isSpriteDone(37)) {
                gameState2 = 15;
                stateEntered = false;
            }
            break;

        // Plays animation 27 once. When it ends, the character goes back to 18 and control passes
        // to step 10.
        case 15:
            timeLimited = false;
            if(!stateEntered) {
                World.actors[World.characterBase + 3].setAnimation(27);
                stateEntered = true;
            } else
            if(World.actors[World.characterBase + 3].isFinished()) {
                World.actors[World.characterBase + 3].setAnimation(18);
                gameState2 = 10;
                stateEntered = false;
            }
            break;

        case 16:
            timeLimited = false;
            // Leaves for step 17 as soon as actionDone2 is false after the pose is set.
            if(!stateEntered) {
                World.actors[World.characterBase + 3].setAnimation(16);
                stateEntered = true;
            } else
            if(!actionDone2) {
                isCheat = false;
                gameState2 = 17;
                stateEntered = false;
            }
            break;
        }
        // Timed steps move on by themselves once their time is up
        if(elapsedSince(startTime) > scoreC && timeLimited) {
            startTime = (int)clockMillis;
            gameState2 = nextState;
            stateEntered = false;
        }
    }

    /**
     * Draws a framed box in 3-pixel layers. With centered, posX and posY are the box centre;
     * otherwise they are the top-left corner. style picks the border and fill colours and the
     * corner sprite set.
     */
    static final void drawPanel(int posX, int posY, int boxW, int boxH, boolean centered, boolean showTail, int offset, int style) {
        if(centered) {
            posX -= boxW / 2;
            posY -= boxH / 2;
        }
        // The usable width is 3 pixels less than boxW, and every later coordinate uses this
        // reduced width.
        boxW -= 3;
        // Two fills offset 2 to 3 pixels right and down, each with its corners cut, make the drop
        // shadow behind the frame.
        fillRect(posX + 3 + 2, posY + 3, boxW - 6 + 1, boxH + 1, 0);
        fillRect(posX + 2, posY + 3 + 3, boxW + 1, boxH - 6 + 1, 0);
        // Corner and shadow sprites are skipped on screen 166 and when the box is too narrow for
        // them.
        if(boxW > 6 && screenId != 166) {
            drawSprite(graphics, 11, 30, posX + boxW + 2, posY + 3, uiSprites, true);
            drawSprite(graphics, 11, 31, posX + 2, (posY + boxH) + 3, uiSprites, true);
            drawSprite(graphics, 11, 32, posX + boxW + 2, (posY + boxH) + 3, uiSprites, true);
        }
        // Border colour: styles 1 and 3 share one, styles 2 and 4 share another, and any other
        // style keeps the first value.
        int i = 6328552;
        if(style == 3 || style == 1)
            i = 15681137;
        else
        if(style == 4 || style == 2)
            i = 3385933;
        drawRect(posX + 3, posY, boxW - 6, boxH, 0xffffff);
        drawRect(posX + 3, posY + 1, boxW - 6, boxH - 2, i);
        drawRect(posX, posY + 3, boxW, boxH - 6, 0xffffff);
        drawRect(posX + 1, posY + 3, boxW - 2, boxH - 6, i);
        // Only styles 1 and 2 get a tinted fill; every other style, including 3 and 4, is filled
        // with 0xffffff.
        if(style == 2 || style == 1)
            fillRect(posX + 2, posY + 2, boxW - 4 + 1, boxH - 4 + 1, style != 2 ? 16763337 : 15004898);
        else
            fillRect(posX + 2, posY + 2, boxW - 4 + 1, boxH - 4 + 1, 0xffffff);
        if(boxW > 6 && screenId != 166) {
            // Styles 3 and 4 reuse the corner frames of 1 and 2. For example, style 4 gives j = 2
            // and frames 19, 22, 25 and 28.
            int j = style != 3 && style != 4 ? style : style - 2;
            drawSprite(graphics, 11, 17 + j, posX, posY, uiSprites, true);
            drawSprite(graphics, 11, 20 + j, posX + boxW, posY, uiSprites, true);
            drawSprite(graphics, 11, 23 + j, posX, posY + boxH, uiSprites, true);
            drawSprite(graphics, 11, 26 + j, posX + boxW, posY + boxH, uiSprites, true);
        }
        // The tail sprite hangs below the bottom edge, 14 pixels in from the left and moved left
        // by offset.
        if(showTail && boxW > 14)
            drawSprite(graphics, 11, 29, posX + 14 - offset, posY + boxH, uiSprites, true);
    }

    /**
     * Draws an option list without per-row values, with showValues false and values null.
     */
    static final void drawOptionListShort(int titleId, boolean hasRows, int rowFirstId, int rowCount, int selectedRow, int markedRow, int left, int top, int width, boolean highlightSelected, int panelStyle) throws Exception {
        drawOptionListChecked(titleId, hasRows, rowFirstId, rowCount, selectedRow, markedRow, left, top, width, highlightSelected, panelStyle, false, null);
    }

    /**
     * Draws an option list with optional per-row values; the title is always shown and is drawn in
     * the normal size.
     */
    static final void drawOptionListChecked(int titleId, boolean hasRows, int rowFirstId, int rowCount, int selectedRow, int markedRow, int left, int top, int width, boolean highlightSelected, int panelStyle, boolean showValues, int values[])
          throws Exception {
        drawOptionListFull(titleId, hasRows, rowFirstId, rowCount, selectedRow, markedRow, left, top, width, highlightSelected, panelStyle, showValues, values, false, false);
    }

    /**
     * Draws a panel with an optional wrapped title and one line per row. It places a cursor sprite
     * on selectedRow and an optional tag on the right of each row.
     */
    static final void drawOptionListFull(int titleId, boolean hasRows, int rowFirstId, int rowCount, int selectedRow, int markedRow, int left, int top, int width, boolean highlightSelected, int panelStyle, boolean showValues, int values[], boolean smallTitle,
          boolean titleEnabled)
            throws Exception {
        int j = 0;
        // Panel height is measured once and kept until the list is reset
        if(!doneFlag) {
            dialogChoice = 0;
            listTitleHeight = 0;
            if(titleId != -1)
                listTitleHeight = measureWrappedLines(0, GloftDEHO.getString(titleId), width - 10, smallTitle);
            listHeight = 10 + listTitleHeight;
            if(hasRows)
                for(j = 0; j < rowCount; j++)
                    listHeight += 5 + measureWrappedLines(0, GloftDEHO.getString(rowFirstId + j), width - 10, true);
            doneFlag = true;
        }
        drawPanel(left, top, width, listHeight, false, false, 0, panelStyle);
        toggleFlagTimed(500);
        // When titleEnabled is set, the title appears only while confirmPending is true.
        if(titleId != -1 && (!titleEnabled || (titleEnabled && confirmPending)))
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(titleId), width - 10, smallTitle), left + 5, top + 5, 20, smallTitle ? 1 : 0);
        if(hasRows) {
            for(j = 0; j < rowCount; j++) {
                // Rows are indented 20 pixels when there is a title, leaving room for the cursor
                // sprite.
                int i = left + 5 + (titleId != -1 ? 20 : 0);
                // The selected row's text is left out unless highlightSelected is set. When it is
                // drawn, it uses text style 1.
                if(j == selectedRow && highlightSelected || j != selectedRow)
                    fonts[0].drawText(graphics, GloftDEHO.getString(rowFirstId + j), i, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9 + 2, 20, j != selectedRow ? 0 : 1);
                // A zero in values hides the tag for that row. With showValues, values must be
                // non-null, or values[j] throws.
                if(values != null && values[j] == 0)
                    continue;
                if(showValues) {
                    // A value of -1 is shown as X instead of a number.
                    if(values[j] != -1)
                        drawNumberTag(left + width - 25, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9, values[j]);
                    else
                        fonts[0].drawString(graphics, "X", left + width - 25, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9 + 2, 20, 0, true);
                    continue;
                }
                // Without values, only markedRow gets a tag, and it always shows 30.
                if(j == markedRow)
                    drawNumberTag(left + width - 25, top + 5 + listTitleHeight + (j + 1) * 5 + j * 9, 30);
            }

            // The cursor uses the same y formula as the rows without the +2 text offset. It is
            // left out on screen 166.
            if(screenId != 166)
                drawSprite(graphics, 11, 16, left + 5 + (titleId != -1 ? 20 : 0), top + 5 + listTitleHeight + (selectedRow + 1) * 5 + selectedRow * 9, uiSprites, true);
        }
    }

    /**
     * Draws value as text anchored at posX, with sprite 52 frame 2 drawn 8 pixels to its right.
     */
    static final void drawNumberTag(int posX, int posY, int value) {
        fonts[0].drawString(graphics, "" + value, posX, posY + 2, 24, 0, true);
        drawSprite(graphics, 52, 2, posX + 8, posY + 1, uiSprites, true);
    }

    /**
     * Draws cellCount character slots 38 pixels apart, centred on x 160 at y 112. With 5 slots,
     * startX is 160 - 76 = 84 and the last slot is at 236.
     */
    static final void drawLevelRow(int cellCount, boolean locked, int selected, int offsetX, boolean showFrame) throws Exception {
        int col = 0;
        int rowIdx = 0;
        int startX = 160 - ((cellCount - 1) * 38) / 2;
        // This outer loop runs only once, so col is always 0 and every slot sits at y 112.
        for(col = 0; col < 1; col++) {
            for(rowIdx = 0; rowIdx < cellCount; rowIdx++) {
                if(showFrame)
                    drawSprite(graphics, World.characterBase + 4, 14, startX + rowIdx * 38 + offsetX, 112 + col * 46, World.actors, true);
                // Slots drawn: with locked false and selected -1, all of them; with -2, those
                // before the unit's level; with 0 or more, all but selected. With locked true,
                // only the selected slot.
                if((!locked && selected == -1) || (!locked && selected == -2 && rowIdx < units[currentUnit].level) || (!locked && selected >= 0 && selected != rowIdx) || (locked && selected == rowIdx))
                    drawCharacterAt(startX + rowIdx * 38 + offsetX, 112 + col * 46, true, 7, false);
                // cursorX and cursorY mark the selected slot when locked, or the slot at the
                // unit's level when selected is -2.
                if((locked && rowIdx == selected) || (!locked && selected == -2 && rowIdx == units[currentUnit].level)) {
                    cursorX = startX + rowIdx * 38 + offsetX;
                    cursorY = 112 + col * 46;
                }
            }

        }

        listRowCount = 46;
        listTop = 66;
    }

    /**
     * Redraws the level row over 800 ms from roundStartTime as a horizontal wobble, with dark bars
     * closing in over it. Returns true once 800 ms have passed.
     */
    static final boolean playWinAnimation(int selected) throws Exception {
        boolean done = false;
        int i = 0;
        // Every third scanline is redrawn with a wobbling horizontal offset
        for(i = listTop; i < listTop + listRowCount; i++)
            if(i % 3 == 0) {
                // Each strip is clipped to 3 rows, and the unlocked row is drawn with a sine
                // offset of amplitude flashStep/2. Neighbouring strips differ by 15 in phase.
                graphics.setClip(0, i, 320, 3);
                drawLevelRow(levelCount, false, selected, GloftDEHO.fixedToInt((GloftDEHO.sine(flashPhase) * flashStep) / 2), false);
                flashPhase = (flashPhase + 15) % 255;
                graphics.setClip(0, 0, 320, 225);
                // Bar height grows as 4*elapsed/800. At 400 ms a 2-pixel bar is centred on the
                // strip, and after 800 ms it keeps growing past 4.
                int barHeight = 4 * elapsedSince(roundStartTime) / 800;
                fillRect(0, i - barHeight / 2, 320, barHeight, 0);
            }

        // The locked row, with only the selected slot, is drawn last without offset, so it stays
        // steady on top of the wobble.
        drawLevelRow(levelCount, true, selected, 0, false);
        // Amplitude rises from 0 to 12 over 800 ms and is clamped to 12 after that.
        flashStep = (12 * elapsedSince(roundStartTime)) / 800;
        if(elapsedSince(roundStartTime) > 800) {
            flashStep = 12;
            done = true;
        }
        return done;
    }

    /**
     * Sets the shared character actor's frame, then draws it with animation 17 at posX, posY. The
     * condition reduces to forceFrame or frame not equal to -1.
     */
    static final void drawCharacterAt(int posX, int posY, boolean forceFrame, int frame, boolean flip) throws Exception {
        if(forceFrame || (!forceFrame && frame != -1))
            World.actors[World.characterBase + 3].frame = frame;
        drawSprite(graphics, World.characterBase + 3, 17, posX, posY, World.actors, true);
    }
}
