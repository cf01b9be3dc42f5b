/*
 * Holds the shared static state and helper routines of a Canvas game screen. They move level
 * objects and cards, load scripted paths from a numeric stream, and draw and run an info panel, a
 * three-choice list, a memory-pair grid, a three-reel slot machine with payouts, a result screen
 * and cards. Nearly every method reads and writes the static fields, so callers set inputs such as
 * cursorRowDelta, choiceDelta or reelResults, and the next draw call uses them up. layoutGrid or
 * layoutReels must allocate the arrays before the grid or reel methods run, and shuffleGrid must
 * fill the grid before it is drawn. Drawing goes through the shared graphics field, and any method
 * that narrows the clip sets it back to 320x225 or to the panel afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Compared with 54 in drawCounter and set to 8 by quitToMenu.
     */
    static int gameState;
    static boolean paused;
    static Actor[] actors;
    static Animation[] actorSprites;
    static boolean initialized;
    static int activeMessageId;
    static int selectedButton;
    static int queuedSound = -1;
    static int queuedMusic = -1;
    static int frameCount;
    static boolean repaintNeeded;
    static int viewX;
    static int viewY;
    static FontObject[] smallFonts;
    static FontObject[] largeFonts;
    static FontObject[] titleFonts;
    static FontObject[] menuFonts;
    static FontObject[] digitFonts;
    static Animation[] uiSprites;
    static FontObject[] fonts;
    static boolean loaded = false;
    static Image[] images;
    static int minigameId;
    static boolean newGameNames;
    static boolean suppressHealthBar;
    static int menuIndex;
    static int lastInputTime2;
    static boolean menuOpen;
    static int menuCount;
    static boolean inputLocked;
    static int cameraX;
    static int cameraY;
    static int targetX;
    static int targetY;
    static int cameraSpeed;
    static int cameraMode;
    static boolean[] itemFlags;
    static boolean dialogActive;
    static int dialogLine;
    static boolean skipIntro = false;
    static boolean fastForward;
    static boolean minigameActive = false;
    static boolean blinkOn = false;
    /**
     * Eight unlock flags; quitToMenu sets one from unlockIndex when unlockIndex is non-negative
     * and not 3.
     */
    static boolean[] unlockedFlags = new boolean[8];
    static int dataStreamPos;
    static boolean shaking;
    static int shakeStart;
    static int shakeDuration;
    static int m2RewardBase;
    static int contentBottom;
    static int highlightedCard;
    static int animTick;
    static boolean rewardScreenActive;
    static int playerSelection;
    static int selectedChoice;
    static int choiceDelta;
    static boolean[] aiOpponent;
    static boolean[] usedFlags;
    static boolean[] blockedTiles;
    /**
     * Maps a hand or card index to an object id, which then indexes Level.objectData,
     * Level.objectSprites and Level.objectBounds.
     */
    static short[] cardAnimIds;
    /**
     * Per index [x, y] in map units of 64 per tile, so tile (3, 4) is stored as (192, 256).
     */
    static int[][] objectPositions;
    /**
     * Indexed [path][command], each entry is {opcode, args...}; the entry length depends on the
     * opcode, as parsed by loadScript.
     */
    static int[][][] scriptCommands;
    /**
     * Per-path origin, taken as the stream values multiplied by 100.
     */
    static int[][] scriptOrigins;
    static boolean[] scriptDone;
    /**
     * Command count of each path, stored as a byte.
     */
    static byte[] scriptLengths;
    static int scriptCount;
    static int unlockIndex;
    static int cursorRowDelta;
    static int cursorColDelta;
    static int cursorIndex;
    static int remainingPairs;
    static boolean gridReady;
    /**
     * Sets the grid size, since cellTotal = 8 + 2 * this value.
     */
    static int cachedCellCountModifier;
    static int cellTotal;
    static int gridCols;
    static int gridOffsetX;
    static int gridOffsetY;
    static int selectedReel;
    /**
     * Per grid cell: 125 marks an empty or cleared cell, a value of 50 or more is drawn face up as
     * symbol value-50, and a value below 50 is drawn face down.
     */
    static byte[] cellSymbols;
    /**
     * The symbol chosen for each pair, written by shuffleGrid.
     */
    static byte[] tilePairs;
    /**
     * Pool of the seven symbols; a taken entry is overwritten with 99 so that no symbol is picked
     * twice.
     */
    static byte[] uniqueSymbols;
    /**
     * Per reel: 99 means no target, so the reel spins on; 0..6 is the target it is spinning
     * toward; target+50 means it has stopped on that target.
     */
    static byte[] reelResults;
    /**
     * Per reel scroll in pixels, kept within 0..19 for each 20-pixel slot.
     */
    static byte[] reelOffsets;
    /**
     * Seven-symbol strip per reel, rotated by rotateReel as it scrolls.
     */
    static byte[][] reelSymbols;
    /**
     * Two cell indices that drawMemoryGrid draws blinking.
     */
    static byte[] arrowHistory;
    static int resultTime;
    static int currentPlayer;
    static boolean shakeFinished;
    static boolean reelWin;
    static int resultMessageId;
    static boolean playerWon;
    static Graphics graphics;
    static byte[] keyBuffer;
    static long currentTimeMs;

    /**
     * Marks the card at index as used, then calls selectAnim with its object id.
     */
    static final void lockHand(int index) {
        usedFlags[index] = true;
        selectAnim(cardAnimIds[index], true);
    }

    static final void resetUsedFlags(int index) {
        usedFlags[index] = false;
        selectAnim(cardAnimIds[index], true);
    }

    /**
     * Copies the object's tile coordinates (data[5], data[6]) into objectPositions, scaled by 64.
     */
    static final void syncObjectPosition(int index) {
        short objectId = cardAnimIds[index];
        short[] data = Level.objectData[objectId];
        objectPositions[index][0] = data[5] << 6;
        objectPositions[index][1] = data[6] << 6;
    }

    /**
     * x and y are in the same 64-per-tile units as objectPositions. The method moves the object's
     * entry in Level.tileObjects to the new tile, updates its tile coordinates, shifts its sprite
     * by the isometric screen delta and rebuilds its bounds.
     */
    static final void moveObject(int index, int x, int y) {
        // The row offset of one tile (64) is added before anything else, so the delta, the new
        // tile and the stored position all include it.
        y += 64;
        short objectId = cardAnimIds[index];
        Animation sprite = Level.objectSprites[objectId];
        short[] data = Level.objectData[objectId];
        int dx = x - objectPositions[index][0];
        int dy = y - objectPositions[index][1];
        // Tiles are row-major: the index is column + row * Level.width. The old value is saved,
        // and its cell is cleared before data[5] and data[6] change, because the index is computed
        // from them.
        short tile = Level.tileObjects[data[5] + data[6] * Level.width];
        Level.tileObjects[data[5] + data[6] * Level.width] = 0;
        // x >> 6 turns map units back into a tile number; the cast narrows it to a byte.
        data[5] = (short) (byte) (x >> 6);
        data[6] = (short) (byte) (y >> 6);
        Level.tileObjects[data[5] + data[6] * Level.width] = tile;
        // map-space delta to isometric screen-space delta
        int screenDx = (-dy + dx) * 32 / 2 << 2;
        // Worked case: dx = 64, dy = 0 gives screenDx = 64*32/2<<2 = 4096 and screenDy =
        // -64*16/2<<2 = -2048. posY -= screenDy then adds 2048.
        int screenDy = (-dy - dx) * 16 / 2 << 2;
        sprite.posX += screenDx;
        sprite.posY -= screenDy;
        // Sprite bounds are in units 256 times finer than objectBounds, hence the >> 8. The old
        // entry is replaced by a new four-entry array.
        int[] bounds = sprite.getBounds();
        Level.objectBounds[objectId] = null;
        Level.objectBounds[objectId] = new int[4];
        Level.objectBounds[objectId][0] = bounds[0] >> 8;
        Level.objectBounds[objectId][1] = bounds[1] >> 8;
        Level.objectBounds[objectId][2] = bounds[2] >> 8;
        Level.objectBounds[objectId][3] = bounds[3] >> 8;
        objectPositions[index][0] = x;
        objectPositions[index][1] = y;
    }

    static final void blockObject(int index) {
        blockedTiles[index] = true;
    }

    static final void unblockObject(int index) {
        blockedTiles[index] = false;
    }

    /**
     * Sets the animation on the actor's first sprite (spriteIds[0] indexes actorSprites), then its
     * action and parameter.
     */
    static final void setActorAnimation(int actorIndex, int animation, int action, int param) {
        actorSprites[actors[actorIndex].spriteIds[0]].setAnim(animation);
        actors[actorIndex].setAction(action, param);
    }

    /**
     * Same as triggerEvent with a third argument of 0.
     */
    static final void triggerEventDefault(int first, int second) {
        triggerEvent(first, second, 0);
    }

    // Sections are separated by 254,0 and the stream ends with 255; within the
    // requested section each path starts with 254,1 and ends with 254,101.
    static final void loadScript(int scriptIndex) throws Exception {
        int value = 0;
        // True when the previous number read was 254, so a 254 followed by 0 counts as a section
        // boundary. Section 0 is the data after the first 254,0. For scriptIndex 1, the first
        // boundary is skipped and parsing starts after the second.
        boolean afterMarker = false;
        int section = 0;
        int pathIndex = 0;
        dataStreamPos = 0;
        while (value != 255) {
            value = readStreamNumber();
            if (afterMarker && value == 0) {
                if (section == scriptIndex) {
                    // The requested section begins with its path count, which sizes all four
                    // per-path arrays. Every path starts as not done.
                    int count = readStreamNumber();
                    scriptCount = count;
                    if (scriptCommands != null) {
                        scriptCommands = null;
                    }
                    scriptCommands = new int[count][][];
                    if (scriptOrigins != null) {
                        scriptOrigins = null;
                    }
                    scriptOrigins = new int[count][2];
                    if (scriptDone != null) {
                        scriptDone = null;
                    }
                    scriptDone = new boolean[count];
                    if (scriptLengths != null) {
                        scriptLengths = null;
                    }
                    scriptLengths = new byte[count];
                    for (int path = 0; path < count; path++) {
                        scriptDone[path] = false;
                    }
                    // The && means the second number is read only when the first was 254. Any pair
                    // other than 254,1 ends the section. pathIndex must stay below count, so the
                    // section must hold no more paths than it declares.
                    while (readStreamNumber() == 254 && readStreamNumber() == 1) {
                        int commandIndex = 0;
                        // Path header: command count, then origin x and y.
                        int length = readStreamNumber();
                        scriptLengths[pathIndex] = (byte) length;
                        if (scriptCommands[pathIndex] != null) {
                            scriptCommands[pathIndex] = null;
                        }
                        scriptCommands[pathIndex] = new int[length][];
                        int originX = readStreamNumber();
                        int originY = readStreamNumber();
                        scriptOrigins[pathIndex][0] = originX * 100;
                        scriptOrigins[pathIndex][1] = originY * 100;
                        while (true) {
                            // Each command opens with two numbers. The first matters only for the
                            // 254,101 end-of-path check; the second is the opcode.
                            int marker = readStreamNumber();
                            int opcode = readStreamNumber();
                            if (marker == 254 && opcode == 101) {
                                pathIndex++;
                                break;
                            }
                            // Number of arguments by opcode: 2, 3, 5 and 6 take one; 4 takes five;
                            // 7 takes six; 8 takes two. Any other opcode reads no arguments and
                            // stores nothing, so commandIndex does not advance.
                            switch (opcode) {
                                case 2:
                                case 3:
                                case 5:
                                case 6:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[2];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    scriptCommands[pathIndex][commandIndex][1] = readStreamNumber();
                                    commandIndex++;
                                    continue;
                                case 4:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[6];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    for (int arg = 1; arg < 6; arg++) {
                                        scriptCommands[pathIndex][commandIndex][arg] = readStreamNumber();
                                    }
                                    commandIndex++;
                                    continue;
                                case 7:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[7];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    for (int arg = 1; arg < 7; arg++) {
                                        scriptCommands[pathIndex][commandIndex][arg] = readStreamNumber();
                                    }
                                    commandIndex++;
                                    continue;
                                case 8:
                                    if (scriptCommands[pathIndex][commandIndex] != null) {
                                        scriptCommands[pathIndex][commandIndex] = null;
                                    }
                                    scriptCommands[pathIndex][commandIndex] = new int[3];
                                    scriptCommands[pathIndex][commandIndex][0] = opcode;
                                    scriptCommands[pathIndex][commandIndex][1] = readStreamNumber();
                                    scriptCommands[pathIndex][commandIndex][2] = readStreamNumber();
                                    commandIndex++;
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                    // Stops after the requested section. If that section never appears, reading
                    // ends at 255 and the script arrays are left as they were.
                    return;
                }
                section++;
            }
            afterMarker = value == 254;
        }
    }

    static final void drawInfoPanel(int titleId, int textId, int firstIcon, int firstTextId, int secondIcon,
            int secondTextId) throws Exception {
        // Narrows drawing to the 200x150 panel at (61, 15). The clip is set back to 320x225 before
        // the bottom bar is drawn.
        graphics.setClip(61, 15, 200, 150);
        drawSprite(graphics, 64, 4, 61, 15, uiSprites, true);
        fillRect(66, 48, 184, 3, 8899839);
        fonts[0].drawString(graphics, GloftDEHO.getString(titleId), 248, 37, 24, 1);
        fonts[0].drawStringSpaced(graphics, wrapText(0, GloftDEHO.getString(textId), 178, false), 69, 55, 20, 0, 1);
        // Passing -1 for an icon or for the second text leaves it out; the first text is always
        // drawn. Each line is wrapped to 124 pixels and placed 30 pixels below the one before.
        if (firstIcon != -1) {
            drawSprite(graphics, 36, firstIcon, 92, 105, uiSprites, true);
        }
        fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(firstTextId), 124, false), 118, 105, 6, 0);
        if (secondIcon != -1) {
            drawSprite(graphics, 36, secondIcon, 92, 135, uiSprites, true);
        }
        if (secondTextId != -1) {
            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(secondTextId), 124, false), 118, 135, 6, 0);
        }
        graphics.setClip(0, 0, 320, 225);
        drawBottomBar(220, 16777215);
    }

    static final void drawWipeScreen(int textId, int style, int step, boolean framed) throws Exception {
        // Limits the wipe to the band from y 20 to 205. The frame sprite is drawn on top only when
        // framed, and the bottom bar is drawn without text.
        graphics.setClip(0, 20, 320, 185);
        drawWipe(185, step, textId, framed);
        if (framed) {
            drawSprite(graphics, 64, 4, 61, 15, uiSprites, true);
        }
        drawBottomBar(-1, 16777215);
        graphics.setClip(0, 0, 320, 225);
    }

    static final void drawBottomBar(int textId, int color) throws Exception {
        // Three fills, each nested one pixel inside the last (16, 14 and 12 high), leave one-pixel
        // borders around the bar's colour. A textId of -1 draws no text.
        fillRect(50, 176, 270, 16, 0);
        fillRect(50, 177, 270, 14, 16777215);
        fillRect(50, 178, 270, 12, color);
        if (textId != -1) {
            fonts[0].drawString(graphics, GloftDEHO.getString(textId), 190, 180, 17, 0);
        }
    }

    static final void drawPlayerList(boolean resetCursor, boolean highlight) throws Exception {
        if (resetCursor) {
            // A reset calls toggleFlagTimed(150) before drawing.
            toggleFlagTimed(150);
        }
        graphics.setClip(0, 0, 320, 225);
        // drawSelection applies any pending choiceDelta and draws the highlight box first, using
        // currentPlayer as the box colour.
        drawSelection(true, true, highlight, currentPlayer);
        for (int row = 0; row < 3; row++) {
            // Rows are 25 pixels apart. The selected row is hidden while blinkOn is false, so it
            // blinks.
            if (row != selectedChoice || blinkOn) {
                fonts[0].drawText(graphics, new StringBuffer().append("").append(row + 1).toString(), 87, 82 + row * 25, 20,
                        0, true);
                fonts[0].drawText(graphics,
                        wrapText(0, GloftDEHO.getTextEntry(2 + 4 * playerSelection + row, 1), 142, row == selectedChoice),
                        99, 87 + row * 25 + 1, 6, row == selectedChoice ? 1 : 0, row == selectedChoice);
            }
        }
    }

    static final void layoutGrid(boolean allocate) {
        // cellTotal is always even, because the cells hold pairs.
        cellTotal = 8 + cachedCellCountModifier * 2;
        int shrink;
        // Starts from 5 columns and drops one while the last row would be short by more than one
        // cell (remainder from 1 to cols-2). For 12 cells, 12%5 = 2, so it tries 4 columns, and
        // 12%4 = 0 stops it. For 14 cells, 14%5 = 4 keeps 5 columns. An even total always stops by
        // 2 columns.
        for (shrink = 0; cellTotal % (5 - shrink) < 5 - shrink - 1 && cellTotal % (5 - shrink) > 0; shrink++) {}
        gridCols = 5 - shrink;
        // Cells are 22x33 with gaps of 4 and 3, so the 26 and 36 pitches used in drawMemoryGrid
        // match. The row count is rounded up, and the grid is centred in the 200x150 panel. With 4
        // columns and 3 rows: width 100, offsetX 50; height 108, offsetY 21.
        int gridWidth = gridCols * 22 + (gridCols - 1) * 4;
        int gridHeight = (cellTotal / gridCols + (cellTotal % gridCols != 0 ? 1 : 0)) * 33
                + (cellTotal / gridCols + (cellTotal % gridCols != 0 ? 1 : 0)) * 3;
        gridOffsetX = (200 - gridWidth) / 2;
        gridOffsetY = (150 - gridHeight) / 2;
        // Without allocate, the existing arrays are reused, so they must already match the current
        // cellTotal.
        if (allocate) {
            if (cellSymbols != null) {
                cellSymbols = null;
            }
            cellSymbols = new byte[cellTotal];
            if (tilePairs != null) {
                tilePairs = null;
            }
            tilePairs = new byte[cellTotal / 2];
            if (uniqueSymbols != null) {
                uniqueSymbols = null;
            }
            uniqueSymbols = new byte[7];
            if (arrowHistory != null) {
                arrowHistory = null;
            }
            arrowHistory = new byte[2];
        }
        fillBytes(cellSymbols, 99);
    }

    static final void layoutReels(boolean allocate) {
        // Arrays are allocated only when asked. Then results get 99 and offsets 0 through
        // fillBytes, and every strip is set back to the symbol order 0..6.
        if (allocate) {
            if (reelResults != null) {
                reelResults = null;
            }
            reelResults = new byte[3];
            if (reelOffsets != null) {
                reelOffsets = null;
            }
            reelOffsets = new byte[3];
            if (reelSymbols != null) {
                reelSymbols = null;
            }
            reelSymbols = new byte[3][7];
        }
        fillBytes(reelResults, 99);
        fillBytes(reelOffsets, 0);
        for (int reel = 0; reel < 3; reel++) {
            for (int slot = 0; slot < 7; slot++) {
                reelSymbols[reel][slot] = (byte) slot;
            }
        }
    }

    static final void drawMemoryGrid() {
        // A row move steps by whole rows and wraps top to bottom. With 12 cells and 4 columns,
        // cell 1 moving up gives -3, which wraps to 12-(4-1) = 9; cell 10 moving down gives 14,
        // which wraps to 10+4-12 = 2. Row moves do not skip cleared cells.
        if (cursorRowDelta != 0) {
            int previous = cursorIndex;
            cursorIndex += cursorRowDelta * gridCols;
            if (cursorIndex < 0) {
                cursorIndex = cellTotal - (gridCols - previous);
            } else if (cursorIndex > cellTotal - 1) {
                cursorIndex = previous + gridCols - cellTotal;
            }
        }
        if (cursorColDelta != 0) {
            boolean found = false;
            // skip cells that have already been cleared
            while (!found) {
                cursorIndex = wrapIndex(cursorIndex, cursorColDelta, 0, cellTotal - 1, false);
                if (cellSymbols[cursorIndex] != 125) {
                    found = true;
                }
            }
        }
        // Both deltas are cleared, so each input moves the cursor once.
        cursorColDelta = 0;
        cursorRowDelta = 0;
        for (int cell = 0; cell < cellTotal; cell++) {
            if (cellSymbols[cell] != 125) {
                if (cellSymbols[cell] >= 50) {
                    // Cells in arrowHistory are drawn face up only while blinkOn is true; other
                    // face-up cells are always drawn.
                    if (cell != arrowHistory[0] && cell != arrowHistory[1]
                            || (cell == arrowHistory[0] || cell == arrowHistory[1]) && blinkOn) {
                        drawSprite(graphics, 64, 7, 61 + gridOffsetX + 26 * (cell % gridCols),
                                15 + gridOffsetY + 36 * (cell / gridCols), uiSprites, true);
                        drawSprite(graphics, 67, 7 + (cellSymbols[cell] - 50), 61 + gridOffsetX + 26 * (cell % gridCols) + 11,
                                15 + gridOffsetY + 36 * (cell / gridCols) + 16, uiSprites, true);
                    }
                } else {
                    drawSprite(graphics, 64, 6, 61 + gridOffsetX + 26 * (cell % gridCols),
                            15 + gridOffsetY + 36 * (cell / gridCols), uiSprites, true);
                }
            }
        }
        // The cursor sits at the cell's bottom-right corner (+22, +33) and is hidden while
        // activeMessageId is 132.
        if (activeMessageId != 132) {
            drawSprite(graphics, 11, 6, 61 + gridOffsetX + 26 * (cursorIndex % gridCols) + 22,
                    15 + gridOffsetY + 36 * (cursorIndex / gridCols) + 33, uiSprites, true);
        }
    }

    static final void drawReels() {
        for (int reel = 0; reel < 3; reel++) {
            // Reels sit 29 pixels apart from x 120. The selected reel gets an extra frame, a
            // filled circle and an icon below it.
            if (reel == selectedReel) {
                drawSprite(graphics, 67, 14, 120 + reel * 29, 94, uiSprites, true);
                fillArc(120 + reel * 29 + 10 - 12, 140, 25, 22, 0, 360, 16777215);
                drawSprite(graphics, 36, 2, 120 + reel * 29 + 10, 151, uiSprites, true);
            }
            drawSprite(graphics, 64, 3, 120 + reel * 29, 94, uiSprites, true);
            // The clip limits drawing to the reel's 21x40 window; after each reel it is set back
            // to the panel.
            graphics.setClip(120 + reel * 29, 94, 21, 40);
            // A stopped reel is drawn at its rest slot positions. Slot 1 is the centre slot and
            // blinks while reelWin is set. The loop condition still uses the offset to stop at
            // slots above the window.
            if (reelResults[reel] != 99 && reelResults[reel] >= 50) {
                for (int slot = 0; slot < 7 && 133 - slot * 20 + reelOffsets[reel] >= 84; slot++) {
                    if (slot != 1 || !reelWin || slot == 1 && reelWin && blinkOn) {
                        drawSprite(graphics, 67, 0 + reelSymbols[reel][slot], 120 + reel * 29 + 10, 133 - slot * 20,
                                uiSprites, true);
                    }
                }
            } else {
                // stop the reel once the requested symbol reaches the centre slot
                if (reelSymbols[reel][1] == reelResults[reel] && reelOffsets[reel] > 5) {
                    reelOffsets[reel] = 5;
                    reelResults[reel] += 50;
                }
                for (int slot = 0; slot < 7 && 133 - slot * 20 + reelOffsets[reel] >= 84; slot++) {
                    drawSprite(graphics, 67, 0 + reelSymbols[reel][slot], 120 + reel * 29 + 10,
                            133 - slot * 20 + reelOffsets[reel], uiSprites, true);
                }
                // The reel scrolls 6 pixels per call. Passing a whole 20-pixel slot takes 20 off
                // the offset and rotates the strip one place.
                reelOffsets[reel] += 6;
                if (reelOffsets[reel] >= 20) {
                    reelOffsets[reel] -= 20;
                    rotateReel(reel);
                }
            }
            graphics.setClip(61, 15, 200, 150);
        }
    }

    /**
     * Returns the symbol of the slot nearest y 114 among slots with y < 119. At offset 5, slot 1
     * (y 118, distance 4) beats slot 2 (y 98, distance 16), and slot 0 (y 138) is excluded. Slot 6
     * always qualifies, so some slot is always chosen.
     */
    static final int getCenterSymbol(int reel) {
        byte symbol = 0;
        int bestDistance = 16777215;
        for (int slot = 0; slot < 7; slot++) {
            int y = 133 - slot * 20 + reelOffsets[reel];
            if (y - 5 < 114 && Math.abs(y - 114) < bestDistance) {
                bestDistance = Math.abs(y - 114);
                symbol = reelSymbols[reel][slot];
            }
        }
        return symbol;
    }

    /**
     * Shifts the strip left by one and moves the first symbol to the end, so [0..6] becomes
     * [1,2,3,4,5,6,0].
     */
    static final void rotateReel(int reel) {
        byte first = reelSymbols[reel][0];
        for (int slot = 0; slot < 7; slot++) {
            if (slot < 6) {
                reelSymbols[reel][slot] = reelSymbols[reel][slot + 1];
            } else {
                reelSymbols[reel][slot] = first;
            }
        }
    }

    /**
     * Reads results as value-50, so every reel must have stopped first. Returns the payout and
     * sets resultMessageId: three different symbols from {1,2,3} pay 8; three identical from
     * {1,2,3} pay 15; three 4s, 5s or 6s pay 5; three 0s pay 10; otherwise each 0 pays 2. For
     * example, 1,3,2 pays 8 and 0,4,0 pays 4.
     */
    static final int evaluateReels() {
        int zeroCount = 0;
        boolean allSame = true;
        boolean allInGroup = true;
        resultMessageId = 65;
        int firstSymbol = reelResults[0] - 50;
        int symbol = -1;
        for (int reel = 0; reel < 3; reel++) {
            symbol = reelResults[reel] - 50;
            if (firstSymbol != symbol) {
                allSame = false;
            }
            if (symbol == 0) {
                zeroCount++;
            }
            if (symbol != 1 && symbol != 3 && symbol != 2) {
                allInGroup = false;
            }
        }
        if (allInGroup && !allSame) {
            resultMessageId = 61;
            return 8;
        }
        if (allSame) {
            if (allInGroup) {
                resultMessageId = 62;
                return 15;
            }
            // Inside the allSame branch, symbol (the last reel's) equals every reel.
            if (symbol == 4) {
                resultMessageId = 60;
                return 5;
            }
            if (symbol == 5) {
                resultMessageId = 64;
                return 5;
            }
            if (symbol == 6) {
                resultMessageId = 63;
                return 5;
            }
            if (symbol == 0) {
                resultMessageId = 59;
                return 10;
            }
        } else if (zeroCount != 0) {
            resultMessageId = 59;
            return zeroCount * 2;
        }
        return 0;
    }

    static final void drawCounter(int value, int labelX, int labelY, int digitsX, int digitsY) throws Exception {
        // The label uses mode 0 only in gameState 54.
        int mode = 1;
        if (gameState == 54) {
            mode = 0;
        }
        fonts[0].drawText(graphics, GloftDEHO.getString(54), labelX, labelY, 20, mode, true);
        // Shows two digits as sprite frames 52+digit, 9 pixels apart, so value is expected in
        // 0..99; 37 uses frames 55 and 59.
        drawSprite(graphics, 5, 52 + value / 10, digitsX, digitsY, uiSprites, true);
        drawSprite(graphics, 5, 52 + value % 10, digitsX + 9, digitsY, uiSprites, true);
    }

    static final void shuffleGrid() {
        // Every cell is set to 125 so that placeTile can find free cells, and the pool is refilled
        // with symbols 0..6.
        for (int cell = 0; cell < cellSymbols.length; cell++) {
            cellSymbols[cell] = 125;
        }
        for (int symbol = 0; symbol < 7; symbol++) {
            uniqueSymbols[symbol] = (byte) symbol;
        }
        // pick a distinct symbol for each pair
        for (int pair = 0; pair < cellTotal / 2; pair++) {
            boolean picked = false;
            while (!picked) {
                // The result indexes the 7-entry pool, so it must fall in 0..6. A pick of a taken
                // entry (99) is retried, which needs cellTotal/2 to be at most 7.
                int choice = GloftDEHO.random(0, 7);
                if (uniqueSymbols[choice] != 99) {
                    tilePairs[pair] = uniqueSymbols[choice];
                    uniqueSymbols[choice] = 99;
                    picked = true;
                }
            }
        }
        // Each pair's symbol is placed twice, which fills every cell exactly once.
        for (int pair = 0; pair < cellTotal / 2; pair++) {
            placeTile(pair);
            placeTile(pair);
        }
        remainingPairs = cellTotal / 2;
        gridReady = true;
    }

    /**
     * Retries random cells until one still holds 125. shuffleGrid places exactly cellTotal tiles,
     * so a free cell always remains while it runs.
     */
    static final void placeTile(int pair) {
        boolean placed = false;
        while (!placed) {
            int cell = GloftDEHO.random(0, cellTotal);
            if (cellSymbols[cell] == 125) {
                cellSymbols[cell] = tilePairs[pair];
                placed = true;
            }
        }
    }

    static final void drawSelection(boolean drawBox, boolean showNumbers, boolean blink, int color) throws Exception {
        // Applies and clears the pending choiceDelta, wrapping the choice within 0..2.
        selectedChoice = wrapIndex(selectedChoice, choiceDelta, 0, 2, false);
        choiceDelta = 0;
        if (drawBox) {
            int textHeight = measureWrappedLines(0, GloftDEHO.getTextEntry(2 + 4 * playerSelection + selectedChoice, 1), 142,
                    true);
            int boxHeight = 20;
            int shift = 0;
            // Text taller than 20 pixels makes the box as tall as the text and raises it by 3
            // pixels. A colour of -1 uses the default.
            if (textHeight > 20) {
                boxHeight = textHeight;
                shift = 3;
            }
            fillRect(96, 75 + selectedChoice * 25 + 1 - shift, 153, boxHeight, color == -1 ? 16751816 : color);
        }
    }

    static final void updateShake() {
        // MIDP Graphics.translate adds to the current offset, so random steps of -1, 0 or +1 per
        // axis build up each frame. When the duration runs out, translating by the negated totals
        // puts the origin back at 0,0.
        if (shaking) {
            if (elapsedSince(shakeStart) > shakeDuration) {
                shaking = false;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                shakeFinished = true;
                return;
            }
            graphics.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2),
                    (-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2));
        }
    }

    static final void drawBar(int x, int y, int width, int height, int color) {
        // A fill with a one-pixel line across its top and a two-pixel line just below it.
        fillRect(x, y, width, height, color);
        fillRect(x, y, width, 1, 12632256);
        fillRect(x, y + height, width, 2, 0);
    }

    static final void drawResult(int reward, boolean allowQuit) throws Exception {
        drawBar(0, 56, 320, 22, playerWon ? 2932886 : 12594220);
        fonts[0].drawText(graphics, GloftDEHO.getString(playerWon ? 210 : 211), 160, 69, 3, 1, true);
        drawResultIcon(playerWon ? 9 : 4, 160, 112);
        // The message is centred between y 20 and contentBottom.
        fonts[0].drawText(graphics, GloftDEHO.getString(playerWon ? 47 : 49), 160, (20 + contentBottom) / 2 + 1 - 3, 3, 0,
                true);
        // With allowQuit, the result screen leaves on a negative keyBuffer[5] or once
        // elapsedSince(resultTime) passes 2500.
        if (allowQuit && (keyBuffer[5] < 0 || elapsedSince(resultTime) > 2500)) {
            quitToMenu(reward);
        }
    }

    static final void quitToMenu(int rewardBase) {
        // unlockIndex 3 and negative values unlock nothing.
        if (unlockIndex != 3 && unlockIndex >= 0) {
            unlockedFlags[0 + unlockIndex] = true;
        }
        gameState = 8;
        minigameActive = false;
        selectedButton = -1;
        activeMessageId = 49;
        newGameNames = false;
        lastInputTime2 = (int) currentTimeMs;
        suppressHealthBar = false;
        rewardScreenActive = false;
        // minigameId is 1-based against aiOpponent. A minigame without an AI opponent is reset;
        // one with an AI opponent returns to dialog instead.
        if (!aiOpponent[minigameId - 1]) {
            resetMinigame(minigameId);
            System.out.println("QUIT MG");
        } else {
            System.out.println("QUIT MG AI");
            returnToDialog(minigameId, 54, 66);
        }
        // The reward base is stored only after the branch above, and input is reset last.
        m2RewardBase = rewardBase;
        resetInput();
    }

    static final void drawCard(int x, int y, boolean bobbing, int frame, int cardId, int faceIndex, boolean playHover)
            throws Exception {
        // x arrives as the card's centre; subtracting 17 gives the left edge the sprites use. When
        // bobbing, the card moves by twice the sine amplitude that the pointer uses, both taken
        // through fromFixed.
        int pointerY = y;
        if (faceIndex < 0) {
            faceIndex = 0;
        }
        if (bobbing) {
            pointerY = y - GloftDEHO.fromFixed(GloftDEHO.sine(128 + animTick) * 2);
            y -= GloftDEHO.fromFixed(GloftDEHO.sine(128 + animTick) * 4);
        }
        x -= 17;
        drawSprite(graphics, 12, frame, x, y, uiSprites, true);
        // The face and its icon are drawn only when the frame equals cardId. A negative faceIndex
        // is treated as 0.
        if (frame == cardId) {
            drawCardFace(x, y, faceIndex);
            drawSprite(graphics, 67, 15 + cardIconFrame(faceIndex), x, y, uiSprites, true);
        }
        // The hover sound plays once for each newly highlighted card: recording highlightedCard
        // stops repeat frames on the same card from playing it again, and it plays only while
        // sound 12 is idle.
        if (playHover && highlightedCard != cardId && isSoundIdle(12)) {
            playSound(12);
            highlightedCard = cardId;
        }
        if (bobbing) {
            drawSprite(graphics, 11, 6, x + 35, pointerY + 52, uiSprites, true);
        }
    }

    static final void drawCardFace(int x, int y, int face) throws Exception {
        // Clips to the card's inner 25x42 window, and draws the face art centred at (x+17, y+26).
        graphics.setClip(x + 5, y + 5, 25, 42);
        drawSprite(graphics, 67, 19 + face, x + 17, y + 26, uiSprites, true);
        // Adds an overlay by face number (face+1); faces with no case keep only the base art.
        switch (face + 1) {
            case 1:
                drawSprite(graphics, 5, 66, x, y, uiSprites, true);
                break;
            case 2:
                drawSprite(graphics, 5, 67, x, y, uiSprites, true);
                break;
            case 3:
                fonts[0].drawText(graphics, GloftDEHO.getString(169), x + 17, y + 1 + 41 + 2, 3, 1, true);
                break;
            case 6:
                drawSprite(graphics, 5, 69, x, y, uiSprites, true);
                break;
            case 9:
                drawLine(x + 17 - 10, y + 2 + 26, x + 17 + 10, y + 2 + 26, 0);
                drawSprite(graphics, 5, 68, x, y, uiSprites, true);
                break;
            case 10:
                drawSprite(graphics, 52, 4, x, y, uiSprites, true);
                break;
            case 11:
                drawSprite(graphics, 52, 5, x, y, uiSprites, true);
                break;
            case 12:
                drawSprite(graphics, 5, 70, x, y, uiSprites, true);
                break;
            case 13:
                fonts[0].drawText(graphics, "?", x + 19 + 2 - 1, y + 1 + 9, 20, 0, true);
                break;
            case 16:
                drawSprite(graphics, 5, 71, x, y, uiSprites, true);
                break;
            case 17:
                drawSprite(graphics, 52, 6, x, y, uiSprites, true);
                break;
            case 18:
                drawSprite(graphics, 52, 7, x, y, uiSprites, true);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 320, 225);
    }
}
