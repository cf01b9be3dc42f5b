/*
 * Draws and times the phases of a two-player board game on a 128x160 canvas, with the whole
 * session kept in static fields that every method shares. The update methods follow one pattern:
 * while stateInitialized is false they do one-time setup and stamp elapsedTicks from clockMillis.
 * Later calls compare elapsedSince(elapsedTicks) against thresholds to pick what to draw, or which
 * state, screen or player comes next. Every drawing method paints through the static graphics
 * field, so that field must be set before any of them runs. Rows of levelScript, addressed by
 * enemyBaseIndex plus a per-player cellPos, hold cell coordinates and types that the countdown and
 * selection phases read and rewrite.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all methods here act on one shared game session and draw through the
 * graphics field rather than a Graphics argument.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private static byte[] byteBuffer;

    private static int[] workTable;

    private static int[] auxTable;

    public static Sprite sprite;

    public static Image logoImage;

    public static int tickCount;

    /**
     * Three cached slots; closeResource frees slots 1 and 2 only when currentScreen is 48, and
     * slot 0 always survives it.
     */
    public static int[][] cachedRows = new int[3][];

    /**
     * Indexed like cachedRows and released under the same rule in closeResource.
     */
    public static byte[][] blockRows = new byte[3][];

    public static byte[] saveBuffer;

    public static byte[] flags;

    public static int textBase;

    public static int score;

    public static byte[][] mapData;

    public static int keyState;

    /**
     * Once updateSelection's hold phase sets this, playSound(5) there no longer runs; no method
     * here sets it back to false.
     */
    public static boolean exitRequested = false;

    public static int currentScreen;

    public static int levelIndex;

    public static int animFrame;

    public static int pauseCounter = 0;

    public static Random random;

    public static int lastInput = -1;

    public static int roundCount;

    /**
     * A row is addressed as enemyBaseIndex + cell: column 1 and 2 give the cell's x and y, column
     * 3 its type (0, 1, 2 and 5 are read or written here), and column 9 is matched against
     * bonusType % keyState + 1.
     */
    public static short[][] levelScript;

    public static int turnCount;

    public static int iconRowX;

    /**
     * updateCountdown moves this to 8, and updateSelection sets it to -1 when its sequence ends.
     */
    public static int state;

    public static int blinkCounter;

    public static int menuIndex;

    /**
     * One-shot setup flag shared by all phased methods; clearing it makes the next phase run its
     * setup branch on its next call.
     */
    public static boolean stateInitialized;

    public static Sprite[] levelSprites;

    public static Actor[] animSet;

    public static Actor[] actors;

    public static Actor playerSprite;

    public static Actor bgFrame;

    public static Sprite[] iconSprites;

    public static Sprite[] cardSprites;

    public static boolean busy = false;

    /**
     * Player index, 0 or 1, into posX, posY, cellPos, counters and cooldown; drawMenuButtons shows
     * input hints only for 0.
     */
    public static int currentPlayer;

    public static boolean busy2 = false;

    public static int[] posX;

    public static int[] posY;

    /**
     * Per-player cell number; adding enemyBaseIndex gives the player's levelScript row.
     */
    public static byte[] cellPos;

    public static int[] cooldown;

    public static int bonusType;

    public static int exitX;

    public static int exitY;

    public static int boardW;

    public static int[] counters;

    public static boolean advanceFlag;

    public static boolean doubleRoll;

    public static int boardOffsetY;

    public static boolean blinkOn;

    public static int holdCount;

    public static int[] holdTypes;

    public static int[] pieceRotations;

    public static int queueLen;

    public static int currentMove;

    public static boolean hasHold;

    public static boolean finished;

    public static int attackCount;

    public static boolean overlayActive;

    public static int scrollX;

    public static int diceValue;

    public static int enemyBaseIndex;

    public static int mapLength;

    public static boolean menuOpen;

    public static boolean[] blocked;

    public static boolean needRedraw;

    public static Image backBuffer;

    public static int bufferWidth;

    public static int bufferHeight;

    public static int cameraX;

    public static int cameraY;

    public static int levelCopy;

    public static int curStartX;

    public static boolean alertRed;

    public static boolean endFlag;

    public static boolean drop;

    public static boolean hasExtra;

    public static boolean[] bridgeFlag;

    public static boolean[] dropFlag;

    public static int shakeX;

    public static int shakeY;

    public static int bonusTurns;

    public static int bonusSteps;

    public static int menuOffset;

    public static boolean drawPath;

    public static boolean needsRedraw;

    public static int actionTimer;

    public static boolean[] doubleSpeed;

    public static boolean[] halveSpeed;

    public static boolean[] rowFilled;

    public static boolean[] reverse;

    public static boolean[] dieFlags;

    public static boolean[] rowMarked;

    public static boolean[] ghost;

    public static boolean[] rowDone;

    /**
     * Frame counter whose value mod 30 drives the hint cycle in drawMenuButtons.
     */
    public static int frame;

    /**
     * 6x6 grid from generateBoard: 0 unvisited, 1 on the walk, 2 the start cell.
     */
    public static int[][] board;

    public static int cursorRow;

    public static int cursorCol;

    public static int goalRow;

    public static int goalCol;

    /**
     * Holds clockMillis cast to int, taken when a phase runs its setup branch.
     */
    public static int elapsedTicks;

    public static Actor focusSprite;

    public static int cursor;

    public static Graphics graphics;

    public static long clockMillis;

    /**
     * Entry 5 being negative counts as the confirm press in updateSelection and updateMenu.
     */
    public static byte[] keyStates;


    /**
     * Repaints the bottom strip (y 148 to 160) each call; for player 0 the branch taken depends on
     * drawPath, menuOpen and endFlag, and for the other player a fixed label is drawn.
     */
    public static final void drawMenuButtons() throws Exception {
        fillRect(graphics, 0, 148, 128, 12, 16777215);
        fillRect(graphics, 0, 149, 128, 10, 6459883);
        if (currentPlayer == 0) {
            if (!drawPath) {
                // With a hold pending, frame % 30 cycles the three labels: 0 to 10 shows text 123,
                // 11 to 20 text 6, 21 to 29 text 7.
                if (hasHold && !busy2) {
                    if (frame % 30 <= 10) {
                        // drawText anchor 17 is HCENTER|TOP, so the text is centred on x 60 and
                        // the icon sits 8 px left of its left edge: with a text width of 40 the
                        // text spans 40 to 80 and the icon is at 32.
                        iconSprites[1].paint(graphics, 5, 52 - measureText(getText(123, 1)) / 2, 158, 0, 0, 0);
                        drawText(graphics, getText(123, 1), 60, 150, 17, 16777215);
                    } else if (frame % 30 <= 20) {
                        iconSprites[1].paint(graphics, 10, 52 - measureText(getText(6, 1)) / 2, 158, 0, 0, 0);
                        drawText(graphics, getText(6, 1), 60, 150, 17, 16777215);
                    } else {
                        iconSprites[1].paint(graphics, 6, 52 - measureText(getText(7, 1)) / 2, 158, 0, 0, 0);
                        drawText(graphics, getText(7, 1), 60, 150, 17, 16777215);
                    }
                } else if (state != 7) {
                    if (frame % 30 <= 15) {
                        iconSprites[1].paint(graphics, 10, 52 - measureText(getText(6, 1)) / 2, 158, 0, 0, 0);
                        drawText(graphics, getText(6, 1), 60, 150, 17, 16777215);
                    } else {
                        iconSprites[1].paint(graphics, 6, 52 - measureText(getText(7, 1)) / 2, 158, 0, 0, 0);
                        drawText(graphics, getText(7, 1), 60, 150, 17, 16777215);
                    }
                }
                // frame advances only here and in the menuOpen test, so the blink stops while
                // drawPath is set and menuOpen is not.
                frame++;
                return;
            }
            if (menuOpen) {
                fillRect(graphics, 0, 148, 128, 12, 16777215);
                fillRect(graphics, 0, 149, 128, 10, 6459883);
                // The test uses frame before the increment, but the next line reads the
                // incremented value: with frame at 9, 9 < 20 passes, frame becomes 10, and 10 < 10
                // fails, so text 122 is drawn.
                if (frame++ % 30 < 20) {
                    if (frame % 30 < 10 && (drop || hasExtra)) {
                        iconSprites[1].paint(graphics, 10, 52 - measureText(getText(129, 1)) / 2, 158, 0, 0, 0);
                        drawText(graphics, getText(129, 1), 60, 150, 17, 16777215);
                    } else {
                        iconSprites[1].paint(graphics, 9, 52 - measureText(getText(122, 1)) / 2, 158, 0, 0, 0);
                        // Two icons precede text 122, which is centred at 70; they land 18 px and
                        // 10 px left of the text's left edge.
                        iconSprites[1].paint(graphics, 11, 60 - measureText(getText(122, 1)) / 2, 158, 0, 0, 0);
                        drawText(graphics, getText(122, 1), 70, 150, 17, 16777215);
                    }
                } else {
                    iconSprites[1].paint(graphics, 6, 52 - measureText(getText(7, 1)) / 2, 158, 0, 0, 0);
                    drawText(graphics, getText(7, 1), 60, 150, 17, 16777215);
                }
                return;
            }
            if (endFlag) {
                iconSprites[1].paint(graphics, 10, 52 - measureText(getText(6, 1)) / 2, 158, 0, 0, 0);
                drawText(graphics, getText(6, 1), 60, 150, 17, 16777215);
                return;
            }
        } else {
            fillRect(graphics, 0, 148, 128, 12, 16777215);
            // alertRed swaps the strip's inner fill for the non-active player.
            fillRect(graphics, 0, 149, 128, 10, !alertRed ? 6459883 : 16677862);
            drawText(graphics, getText(5, 1), 64, 150, 17, 16777215);
        }
    }

    /**
     * Draws the mid-screen banner with text 2 and a card picked by curStartX, which must be a
     * valid index into cardSprites.
     */
    public static final void drawTitleBlock() throws Exception {
        if (!stateInitialized) {
            stateInitialized = true;
        }
        fillRect(graphics, 0, 72, 128, 16, 16777215);
        fillRect(graphics, 0, 74, 128, 12, 6459883);
        drawText(graphics, getText(2, 1), 64, 80, 3, 16777215);
        cardSprites[curStartX].paint(graphics, 0, 2, 86, 0, 0, 0);
    }

    /**
     * Countdown before the second player's move: nothing is shown up to 500, the banner shows
     * between 500 and 1500, and after 1500 control passes to player 1 with a dice roll.
     */
    public static final void updateCountdown() throws Exception {
        if (!stateInitialized) {
            stateInitialized = true;
            elapsedTicks = (int) clockMillis;
        }
        if (elapsedSince(elapsedTicks) < 1500 && elapsedSince(elapsedTicks) > 500) {
            fillRect(graphics, 0, 72, 128, 16, 16777215);
            fillRect(graphics, 0, 74, 128, 12, 6459883);
            drawText(graphics, getText(3, 1), 64, 80, 3, 16777215);
            return;
        }
        // Passing 1500 switches to state 8, hands the turn to player 1 and turns on drawPath
        // before rolling.
        if (elapsedSince(elapsedTicks) > 1500) {
            state = 8;
            stateInitialized = false;
            currentPlayer = 1;
            drawPath = true;
            // Uniform roll from 1 to 6.
            diceValue = Math.abs(random.nextInt()) % 6 + 1;
            // && binds tighter than ||: the override applies when player 1 is unblocked and is
            // either more than 6 cells behind player 0 or player 0 is blocked.
            if (cellPos[0] > cellPos[1] + 6 && !(blocked[1] == true) || !(blocked[1] == true) && blocked[0] == true) {
                for (int i = 1; i <= 6; i++) {
                    // Scans the six cells ahead of player 1, so levelScript needs rows up to
                    // enemyBaseIndex + cellPos[1] + 6; the first type-1 or type-2 cell fixes the
                    // roll to land on it.
                    if (levelScript[enemyBaseIndex + cellPos[1] + i][3] == 1) {
                        diceValue = i;
                        bonusSteps = 100;
                        break;
                    } else if (levelScript[enemyBaseIndex + cellPos[1] + i][3] == 2) {
                        diceValue = i;
                        // Math.abs(...) % 2 is 0 or 1, so the shift and add give 1 or 3 bonus
                        // turns.
                        bonusTurns = (Math.abs(random.nextInt()) % 2 << 1) + 1;
                        break;
                    } else {
                        // When none of the six cells is type 1 or 2, the roll is redrawn from 4 to
                        // 6.
                        if (i == 6)
                            diceValue = Math.abs(random.nextInt()) % 3 + 4;
                    }
                }
            }
            // adjustStep runs once, right after the roll is final, in the same call that leaves
            // state 8.
            adjustStep();
        }
    }

    // Timed sequence: message, camera pan down to the target cell, hold there, then return to the player.
    public static final void updateSelection(int step) throws Exception {
        // Setup finds the first of mapLength cells whose column 9 equals bonusType % keyState + 1
        // (bonusType 7 and keyState 3 give 2), so keyState must be non-zero; that cell becomes the
        // camera target and is retyped 5.
        if (!stateInitialized) {
            for (int i = 0; i < mapLength; i++) {
                if (levelScript[enemyBaseIndex + i][9] == (bonusType % keyState) + 1) {
                    exitX = levelScript[enemyBaseIndex + i][1];
                    exitY = levelScript[enemyBaseIndex + i][2];
                    boardW = enemyBaseIndex + i;
                    levelScript[enemyBaseIndex + i][3] = 5;
                    break;
                }
            }
            stateInitialized = true;
            elapsedTicks = (int) clockMillis;
            // advanceFlag grants one count to the current player; reaching levelCopy returns
            // before the player's cell type is cleared.
            if (advanceFlag) {
                counters[currentPlayer]++;
                advanceFlag = false;
                if (counters[currentPlayer] == levelCopy) {
                    return;
                }
            }
            // The cell the stepping player stands on loses its type, so it cannot trigger again.
            levelScript[enemyBaseIndex + cellPos[step]][3] = 0;
        }

        // Timeline for step 0: message until 2000, pan to 4000, hold to 6000, return to 7000,
        // result after. Step 1 shifts each later boundary by 2000 and shows the counter overlay
        // first.
        if ((elapsedSince(elapsedTicks) < 2000 && step == 0) || (elapsedSince(elapsedTicks) < 4000 && step == 1)) {
            if (step == 0) {
                drawLoading(getText(121, 1), 16777215, 6459883);
            }
            else if (elapsedSince(elapsedTicks) < 2000) {
                fillRect(graphics, 0, 36, 128, 50, 16777215);
                fillRect(graphics, 0, 38, 128, 46, 6459883);
                drawTextWrapped(graphics, getText(119, 1), 64, 38, 17, 16777215);
                drawTextWrapped(graphics, getText(120, 1), 64, 56, 17, 16777215);
                // Counter row for levelCopy 3 and a count of 2: icon 0 shows frame 0, icon 1
                // blinks between frames 0 and 1 for the first 1000, and icon 2 shows frame 1.
                for (int j = 0; j < levelCopy; j++) {
                    if (j < counters[currentPlayer] - 1) {
                        iconSprites[1].paint(graphics, 0, iconRowX + j * 22, 71, 0, 0, 0);
                    } else if (j == counters[currentPlayer] - 1) {
                        if (elapsedSince(elapsedTicks) < 1000) {
                            animFrame++;
                            if (animFrame > 1)
                                animFrame = 0;
                        } else {
                            animFrame = 0;
                        }
                        iconSprites[1].paint(graphics, animFrame, iconRowX + j * 22, 73, 0, 0, 0);
                    } else {
                        iconSprites[1].paint(graphics, 1, iconRowX + j * 22, 73, 0, 0, 0);
                    }
                }
            }
            // For step 1 these flags stay set from 2000 to 4000 even though nothing new is drawn.
            needsRedraw = true;
            overlayActive = true;
            return;
        }

        if ((elapsedSince(elapsedTicks) <= 4000 && step == 0) || (elapsedSince(elapsedTicks) <= 6000 && step == 1)) {
            cameraX = exitX - (bufferWidth >> 1);
            if (step == 0) {
                // The camera starts 50 px above the target and glides down to it: at 3000 the
                // offset is 50 - 50*1000/2000 = 25 px.
                cameraY = exitY - 50 + 50 * (elapsedSince(elapsedTicks) - 2000) / 2000 - (bufferHeight >> 1);
            } else {
                cameraY = exitY - 50 + 50 * (elapsedSince(elapsedTicks) - 4000) / 2000 - (bufferHeight >> 1);
            }
            needsRedraw = true;
            return;
        }

        // Hold phase: the camera centres on the target cell, and the sound plays on the first call
        // while exitRequested is still false.
        if (((elapsedSince(elapsedTicks) >= 4000 && elapsedSince(elapsedTicks) < 6000) && step == 0) || ((elapsedSince(elapsedTicks) >= 6000 && elapsedSince(elapsedTicks) < 8000) && step == 1)) {
            cameraX = exitX - (bufferWidth >> 1);
            cameraY = exitY - (bufferHeight >> 1);
            needsRedraw = true;
            if (false == exitRequested) {
                exitRequested = true;
                playSound(5);
                return;
            }
        } else {
            // Returns the camera to the stepping player and zeroes animFrame for the result
            // screen's sound check.
            if (((elapsedSince(elapsedTicks) >= 6000 && elapsedSince(elapsedTicks) < 7000) && step == 0) || ((elapsedSince(elapsedTicks) >= 8000 && elapsedSince(elapsedTicks) < 9000) && step == 1)) {
                cameraX = posX[step] - (bufferWidth >> 1);
                cameraY = posY[step] - (bufferHeight >> 1);
                needsRedraw = true;
                animFrame = 0;
                return;
            }
            if ((elapsedSince(elapsedTicks) > 7000 && step == 0) || (elapsedSince(elapsedTicks) > 9000 && step == 1)) {
                if (step == 0) {
                    drawLoading(getText(62, 1), 16777215, 6459883);
                    // animFrame was zeroed in the return phase, so sound 2 plays on the first
                    // result frame only.
                    if (animFrame++ == 0)
                        playSound(2);
                    iconSprites[1].paint(graphics, 10, 52 - measureText(getText(6, 1)) / 2, 158, 0, 0, 0);
                    drawText(graphics, getText(6, 1), 60, 150, 17, 16777215);
                    endFlag = true;
                    // The confirm press ends the sequence with state -1 and hands the turn to
                    // player 1.
                    if (keyStates[5] < 0) {
                        overlayActive = false;
                        endFlag = false;
                        state = -1;
                        stateInitialized = false;
                        currentPlayer = 1;
                        alertRed = false;
                        return;
                    }
                } else {
                    // Step 1 ends without waiting for a key.
                    overlayActive = false;
                    state = -1;
                    stateInitialized = false;
                }
            }
        }
    }

    /**
     * Handles one key code per call: setup draws the bar, the first 1500 animate a piece, and
     * after that key 28 or 30 picks a screen; any other key leaves an info page up until confirm
     * is pressed.
     */
    public static final void updateMenu(int key) throws Exception {
        if (!stateInitialized) {
            stateInitialized = true;
            fillRect(graphics, 0, 148, 128, 12, 16777215);
            fillRect(graphics, 0, 149, 128, 10, 6459883);
            drawText(graphics, getText(38, 1), 60, 150, 17, 16777215);
            elapsedTicks = (int) clockMillis;
            return;
        } else if (elapsedSince(elapsedTicks) < 1500) {
            if (key == 38) {
                // random.nextInt() % 3 can be negative, so each shake offset lies in -2 to 2.
                shakeX = random.nextInt() % 3;
                shakeY = random.nextInt() % 3;
            }
            // After 750, every call steps animFrame through 0, 2, 4, 6 and back to 0 (6 + 2 = 8
            // wraps), and stores it as the player's cooldown.
            if (key == 28 || key == 30 || elapsedSince(elapsedTicks) > 750) {
                animFrame += 2;
                if (animFrame > 6)
                    animFrame = 0;
                cooldown[currentPlayer] = animFrame;
                shakeX = 0;
                shakeY = 0;
            }
            // Redraws the scene each call during the animation and returns before any screen
            // change.
            renderFrame();
            drawPieces(currentPlayer);
            drawScreen();
            return;
        }
        if (key == 28) {
            // The board is generated before the switch to screen 29.
            generateBoard();
            setScreen(29);
        } else if (key == 30) {
            stateInitialized = false;
            setScreen(31);
        } else {
            drawMenu(3, null, null);
            drawText(graphics, getText(30, 1), 64, 0, 17, 524376);
            // Text rows come in groups of four per attack, starting at textBase.
            drawTextWidth(graphics, getText(textBase + attackCount * 4, 2), 64, 76, 108, 3, 524376);
            if (keyStates[5] < 0) {
                setScreen(38);
                blinkCounter = 0;
                stateInitialized = false;
            }
            drawText(graphics, getText(4, 1), 64, 151, 17, 16777215);
        }
        // Reset only on paths that reach here, not during setup or the animation window.
        menuIndex = 0;
    }

    /**
     * Paints the full 128x160 layout: background, header band, white panel between dividers at y
     * 34 and 104, and the bottom bar.
     */
    public static final void drawFrame() {
        fillRect(graphics, 0, 0, 128, 160, 10212863);
        fillRect(graphics, 0, 0, 128, 20, 16777215);
        fillRect(graphics, 0, 5, 128, 10, 13382451);
        fillRect(graphics, 0, 20, 128, 2, 0);
        fillRect(graphics, 0, 32, 128, 75, 16777215);
        graphics.setColor(6917842);
        graphics.drawLine(0, 34, 128, 34);
        graphics.drawLine(0, 104, 128, 104);
        fillRect(graphics, 0, 107, 128, 2, 0);
        fillRect(graphics, 0, 148, 128, 2, 16777215);
        fillRect(graphics, 0, 150, 128, 10, 6459883);
    }

    public static final void drawMarker(int index) {
        graphics.setColor(3394713);
        // Screen position is world position minus camera, lifted 35 px: posX 100 and cameraX 40
        // put the disc's centre at x 60, so fillArc starts at 50 for a 20 px disc.
        graphics.fillArc(posX[index] - cameraX - 10, posY[index] - cameraY - 35 - 10, 20, 20, 0, 360);
        graphics.setColor(16777215);
        graphics.fillArc(posX[index] - cameraX - 9, posY[index] - cameraY - 35 - 9, 18, 18, 0, 360);
        iconSprites[0].paint(graphics, 12, posX[index] - cameraX, posY[index] - cameraY - 35, 0, 0, 0);
    }

    /**
     * Same layout as drawMarker with a larger 24 px ring and icon 11.
     */
    public static final void drawHighlight(int index) {
        graphics.setColor(12594220);
        graphics.fillArc(posX[index] - cameraX - 12, posY[index] - cameraY - 35 - 12, 24, 24, 0, 360);
        graphics.setColor(16777215);
        graphics.fillArc(posX[index] - cameraX - 11, posY[index] - cameraY - 35 - 11, 22, 22, 0, 360);
        iconSprites[0].paint(graphics, 11, posX[index] - cameraX, posY[index] - cameraY - 35, 0, 0, 0);
    }

    public static final void drawActionPanel(boolean confirm) throws Exception {
        // The panel is anchored 10 px above the current player's screen y, so it follows the
        // camera.
        int y0 = posY[currentPlayer] - cameraY - 10;
        fillFramedRect(graphics, 1, y0, 127, 48, 16777215, 35558);
        if (confirm) {
            drawTextWidth(graphics, getText(112, 1), 64, y0 + 18, 124, 3, 524376);
            drawLine(6, y0 + 48 - 10, 116, y0 + 48 - 10, 13025986);
            // animFrame increments on each call, and the prompt shows for 10 of every 20; the
            // highlight colour is used only when the increment brings it to 1.
            if (animFrame++ % 20 < 10) {
                drawText(graphics, getText(4, 1), 64, y0 + 48 - 10, 17, animFrame == 1 ? 524376 : 2702038);
                return;
            }
        } else {
            // Title and description come from parallel text ranges at 46 and 54 indexed by
            // currentMove.
            drawText(graphics, getText(46 + currentMove, 1), 64, y0 + 3, 17, 524376);
            drawLine(6, y0 + 11, 116, y0 + 11, 13025986);
            drawTextWidth(graphics, getText(54 + currentMove, 1), 64, y0 + 23, 126, 3, 2702038);
            drawText(graphics, getText(28, 1), 10, y0 + 48 - 12, 20, pauseCounter == 0 ? 524376 : 2702038);
            drawText(graphics, getText(29, 1), 88, y0 + 48 - 12, 20, pauseCounter == 1 ? 524376 : 2702038);
            drawLine(10, y0 + 48 - 4, 10 + measureText(getText(28, 1)), y0 + 48 - 4, 32768);
            drawLine(88, y0 + 48 - 4, 88 + measureText(getText(29, 1)), y0 + 48 - 4, 32768);
            // pauseCounter 0 or 1 puts the cursor at x 0 or 78, 10 px left of the chosen option at
            // 10 or 88.
            iconSprites[1].paint(graphics, 30, pauseCounter * 78, y0 + 48 - 5, 0, 0, 0);
        }
    }

    /**
     * Draws a three-slot list of held items, each 40 px tall and scrolled by menuOffset, with
     * actionTimer marking the highlighted slot, plus a blinking footer.
     */
    public static final void drawBlinkHint() throws Exception {
        fillRect(graphics, 0, 0, 128, 160, 16777215);
        fillRect(graphics, 0, 0, 128, 2, 6917842);
        fillRect(graphics, 0, 10, 128, 2, 6917842);
        drawText(graphics, getText(27, 1), 64, 2, 17, 524376);
        fillRect(graphics, 0, 14, 128, 3, 10212863);
        for (int i = 0; i < 3; i++) {
            // Slot y is 25 + (i - menuOffset) * 40: with menuOffset 1, slot 0 sits at -15 and slot
            // 1 at 25.
            fillRect(graphics, 0, 25 + (i - menuOffset) * 40, 128, 38, 10212863);
            if (actionTimer == i) {
                fillRect(graphics, 0, 25 + (i - menuOffset) * 40 + 1, 128, 36, 16677862);
            }
            // Slots at or beyond holdCount stay empty; holdTypes indexes the same description
            // texts (54 + type) as drawActionPanel.
            if (i < holdCount) {
                drawTextWidth(graphics, getText(54 + holdTypes[i], 1), 30, 45 + (i - menuOffset) * 40, 98, 6, 524376);
                iconSprites[0].paint(graphics, holdTypes[i], 12, 43 + (i - menuOffset) * 40, 0, 0, 0);
            }
        }
        // Resets the clip to the full screen before the footer is drawn.
        graphics.setClip(0, 0, 128, 160);
        fillRect(graphics, 0, 150, 128, 10, 1089535);
        if (blinkOn) {
            if (blinkCounter++ % 30 < 15)
                drawText(graphics, getText(113, 1), 64, 151, 17, 16777215);
            else
                drawText(graphics, getText(114, 1), 64, 151, 17, 16777215);
        } else {
            // The old blinkCounter picks the half cycle; the incremented value gates text 115, so
            // an old value of 29 (new 30, mod 30 is 0) draws nothing.
            if (blinkCounter++ % 30 < 15)
                drawText(graphics, getText(114, 1), 64, 151, 17, 16777215);
            else {
                if (blinkCounter % 30 > 15 && boardOffsetY != 1)
                    drawText(graphics, getText(115, 1), 64, 151, 17, 16777215);
            }
        }
    }

    /**
     * Drops level data and sprites and resets per-level flags so the next level starts clean; the
     * per-player arrays must already hold at least two entries.
     */
    public static final void closeResource() {

        // A fresh five-slot array rather than null, so levelSprites stays indexable after cleanup.
        levelSprites = new Sprite[5];
        attackCount = -1;
        mapData = (null);
        saveBuffer = null;
        flags = null;
        levelScript = (null);
        holdTypes = null;
        boardOffsetY = 0;
        holdCount = 0;
        pieceRotations = null;
        queueLen = 0;
        busy = false;
        hasHold = false;
        doubleRoll = false;
        finished = false;
        drawPath = false;
        needRedraw = false;
        blinkOn = false;
        busy2 = false;
        scrollX = 0;
        // Clears both players' flags and counters in one pass.
        for (int i = 0; i < 2; i++) {
            doubleSpeed[i] = halveSpeed[i] = rowFilled[i] = reverse[i] = dieFlags[i] = rowMarked[i] = ghost[i] = rowDone[i] = blocked[i] = false;
            counters[i] = 0;
            bridgeFlag[i] = dropFlag[i] = false;
            if (currentScreen == 48) {
                cachedRows[i + 1] = null;
                blockRows[i + 1] = null;
            }

        }
        backBuffer = null;
        iconSprites = null;
        cardSprites = null;
        animSet = null;
        actors = null;
        playerSprite = bgFrame = null;
        // Asks the VM to collect the buffers just released.
        System.gc();
    }

    // Random walk from a random start cell, marking visited cells on the 6x6 board until a round makes no move.
    public static final void generateBoard() throws Exception {
        // Replaces any previous grid and resets cursor before the walk.
        cursor = 0;
        board = null;
        board = new int[6][6];

        // Math.abs is applied after % 6, so the start row and column are always 0 to 5.
        cursorRow = Math.abs(random.nextInt() % 6);
        cursorCol = Math.abs(random.nextInt() % 6);
        int a = cursorRow;
        int b = cursorCol;
        board[a][b] = 1;
        do {
            int ok = 0;
            int count = 0;
            // Each round makes 16 direction tries and keeps walking after a success, so one round
            // can extend the path by several cells.
            while (count < 16) {
                int random2 = Math.abs(random.nextInt() % 4);

                // 0 moves down a row, 1 left, 2 up a row, 3 right; a try that would leave the grid
                // or enter a marked cell is wasted but still counts.
                switch (random2) {
                    case 0:
                        if (a < 5) {
                            if (board[a + 1][b] == 0) {
                                board[a + 1][b] = 1;
                                a++;
                                ok = 1;
                            }
                        }
                        break;
                    case 1:
                        if (b > 0) {
                            if (board[a][b - 1] == 0) {
                                board[a][b - 1] = 1;
                                b--;
                                ok = 1;
                            }
                        }
                        break;
                    case 2:
                        if (a > 0) {
                            if (board[a - 1][b] == 0) {
                                board[a - 1][b] = 1;
                                a--;
                                ok = 1;
                            }
                        }
                        break;
                    case 3:
                        if (b < 5) {
                            if (board[a][b + 1] == 0) {
                                board[a][b + 1] = 1;
                                b++;
                                ok = 1;
                            }
                        }
                        break;
                }
                count++;
            }
            // A round of 16 tries with no move ends the walk; marked cells are never re-entered,
            // so the path never crosses itself.
            if (ok == 0) {
                break;
            }
        } while (true);

        // Marks the start after the walk, since the walk itself writes only 1.
        board[cursorRow][cursorCol] = 2;
        goalRow = 5;
        goalCol = 10;
        focusSprite = new Actor();
        focusSprite.sprite = createSprite("/5", 0, true, true);
    }
}
