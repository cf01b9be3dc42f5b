/*
 * A per-tick screen state machine for a game canvas: updateState switches on currentScreen, draws
 * straight to the shared static graphics, reads the per-tick keyStates and dpadStates arrays, and
 * moves on by calling setScreen or by assigning currentScreen directly. The splash screens follow
 * each other on 3000 ms timers measured from elapsedTicks against clockMillis. Screen 21 loads a
 * level in ten steps, one per tick, indexed by animFrame. Screen 26 shows dialogue and then jumps
 * to the screen parked in dropDelay. Play runs in 27, the shop in 33 and 34, the quiz in 38 and
 * 39, and the level summary in 48. All of these share the class's static fields, and fastDrop is
 * cleared after the switch unless a case returns early.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that is also a Runnable. Almost all game state lives in public static
 * fields, and updateState and the other methods of the class read and change them directly from
 * tick to tick.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * gameStarted stays false until a game is under way; while it is false, menu screen 7 keeps
	 * repainting the hint column on the right with the blinking logo.
	 */
	public static boolean menuReady, gameStarted = false;
	private static byte[] buffer;
	public static InputStream packStream;
	private static String resName;
	public static Sprite fontBold, sprite;
	/**
	 * lastState is the screen that confirm screens 16 and 20 jump to when key index 13 is pressed
	 * (or key 5 on screen 20).
	 */
	public static int lastState = 0, tickCount;
	public static int[][] cachedRows = new int[3][];
	public static boolean needsRedraw2 = false;
	public static byte[] saveBuffer;
	public static byte flags[];
	public static int lastByte;
	/**
	 * score is copied into pieceSel while a level loads and then used as the sprite index for the
	 * second player actor, so it is not a points value here.
	 */
	public static int startX, score, hitCount,
			cursorIndex, cursorRow2;
	public static boolean flagRecord = false;
	public static int keyState;
	public static boolean soundOn = false;
	public static Sound bgm;
	public static boolean exitRequested = false;
	/**
	 * currentScreen picks the case in updateState. nextScreen is a return target and also a marker
	 * that screen 27 checks. dropDelay is the screen to enter after the current dialogue, with -1
	 * meaning none. animFrame is a per-screen step or cursor counter.
	 */
	public static int currentScreen, nextScreen, dropDelay, animFrame,
			pauseCounter = 0;
	public static boolean fastDrop;
	public static int[] hpBackup;
	public static boolean dirty, keyPressed;
	public static Random random;
	/**
	 * stage is the 0-based level index and selects the rows of correctChoices, levelTargets,
	 * cameraBounds and levelStepCounts. It is incremented when a level summary is confirmed.
	 */
	public static int lastInput = -1, stage = 0;
	/**
	 * One record per level object, read in load step 4. Index 0 is a type below 5 that selects a
	 * sprite, 1 and 2 are the x and y in pixels, 3 is an animation id, and 8 and 9 are read for
	 * the base entry and for bonusType.
	 */
	public static short[][] levelScript;
	/**
	 * During loading this holds the number of levelScript records read, and it then sizes the
	 * actors and objectBounds arrays.
	 */
	public static int bonus;
	public static int baseY2, state, blinkCounter;
	public static boolean choiceMade;
	public static boolean hudVisible;
	public static boolean dirty2;
	public static int[] animState;
	public static Sprite[] levelSprites;
	public static Actor[] animSet,
			actors;
	public static Actor playerSprite,
			bgFrame;
	public static Sprite[] iconSprites, cardSprites;
	public static int currentPlayer;
	public static boolean helpVisible = false;
	public static boolean busy2 = false;
	/**
	 * These two-element arrays, like hp, collected, maxHealth, cooldown, cellPos and counters,
	 * hold one slot per player and are indexed by currentPlayer, which is 0 or 1.
	 */
	public static int[] posX, posY, baseX, baseY;
	public static byte[] cellPos;
	public static int[] hp, collected, maxHealth, cooldown;
	public static int bonusType, exitX,
			exitY, boardW;
	public static int[] counters;
	public static boolean advanceFlag;
	public static int boardX;
	/**
	 * One row per stage (seven rows) and one column per quiz question. Each value is the index, 0
	 * to 2, of the answer row that counts as correct on screen 38.
	 */
	public static final int[][] correctChoices = { { 2, 1, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 2, 0 }, { 0, 0, 0 }, { 2, 2, 2 }, { 0, 1, 0 } };
	/**
	 * The item target for each stage. It is the divisor in the summary's item percentage and the
	 * threshold above which extra items earn a bonus.
	 */
	public static final int[] levelTargets;
	public static int boardY,
			boardOffsetX, boardOffsetY;
	public static boolean blinkOn;
	/**
	 * holdTypes keeps up to three held item ids, with holdCount of them in use. pieceRotations is
	 * a three-slot queue filled by the automatic shop, with queueLen entries.
	 */
	public static int holdCount,
			holdTypes[],
			pieceRotations[], queueLen,
			currentMove;
	/**
	 * The shop price list, indexed by row. Rows 0 to 5 are drawn with their prices, and the
	 * automatic buyer also uses the last entry and scans the list in order.
	 */
	public static final int[] levelCosts;
	public static int attackCount,
			choiceCount;
	public static boolean cameraFollow;
	public static int enemyBaseIndex, mapLength;
	public static boolean menuOpen, attackFlag;
	public static boolean needRedraw;
	public static int[][] objectBounds;
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int bufferWidth,
			bufferHeight, cameraX,
			cameraY, finalStage,
			levelCopy,
			pieceSel;
	public static int curStartX;
	public static boolean inMenu, pauseRequested;
	public static Image titleImage,
			stripImage;
	public static int menuOffset;
	private static int hintY;
	/**
	 * Makes sure the level summary adds its score and time to the running totals only once, even
	 * though the summary screen repaints many times. It is re-armed when dialogue hands off to
	 * screen 48.
	 */
	private static boolean summaryCounted;
	public static int[] levelStepCounts, groupSizes, menuLabelIds;
	public static int animIndex, animTick;
	/**
	 * Per-stage camera limits as {minX, minY, maxX, maxY}. Screen 40 clamps cameraX and cameraY to
	 * them while scrolling.
	 */
	public static final int[][] cameraBounds;
	public static boolean needsRedraw;
	public static int nextMove, actionTimer,
			currentItem,
			elapsedTicks;
	public static Graphics graphics;
	/**
	 * clockMillis is the time source for every timer. Timers keep a truncated int copy in
	 * elapsedTicks and measure the time since it with elapsedSince. levelStartMillis at 0 means
	 * the level clock has not started.
	 */
	public static long clockMillis, levelStartMillis,
			levelEndMillis;
	public static int collectedCount, totalScore,
			totalTime;
	/**
	 * For keyStates, a negative entry counts as a press on this tick. For dpadStates, a positive
	 * entry counts as held, which screen 40 uses for continuous scrolling.
	 */
	public static byte[] keyStates,
			dpadStates;

	/**
	 * Runs one tick of the current screen: it draws, polls input and possibly picks the next
	 * screen. It throws Exception because it creates images and reads packed resources while
	 * loading.
	 */
	public final void updateState() throws Exception {
        switch (currentScreen) {
            case 0:
                // Other screens narrow the clip, so the full 128x160 clip is restored before the
                // screen is cleared.
                graphics.setClip(0, 0, 128, 160);
                fillRect(graphics, 0, 0, 128, 160, 0);
                titleImage = Image.createImage("/L.png");
                setScreen(1);
                // Starts the 3000 ms timer that the logo screen checks with elapsedSince.
                elapsedTicks = (int) clockMillis;
                break;
            case 1:
                // force is true only on the pass that finds animFrame at 0, so the logo is painted
                // once; fastDrop forces it to be painted again.
                boolean force = animFrame++ == 0;
                if (force || fastDrop) {
                    fillRect(graphics, 0, 0, 128, 160, 0);
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on 64,80, the middle of
                    // the 128x160 screen.
                    graphics.drawImage(titleImage, 64, 80, 3);
                }
                // On the first tick animFrame goes from 0 to 1 and on the second from 1 to 2, so
                // fonts and text packs load on the second tick, after the logo has already been
                // shown once.
                if (animFrame == 2) {
                    loadFonts();
                    loadTextPack("/9", 1, 1, false);
                    loadTextPack("/9", 0, 0, true);
                }
                // Clearing titleImage here lets screen 2 see null and load its own title image
                // instead of reusing the logo.
                if (elapsedSince(elapsedTicks) > 3000) {
                    setScreen(2);
                    titleImage = null;
                    elapsedTicks = (int) clockMillis;
                }
                break;
            case 2:
                // Both images are created lazily and only when null, so a forced repaint through
                // fastDrop does not reload them.
                if (animFrame++ == 0 || fastDrop) {
                    if (titleImage == null) titleImage = Image.createImage("/T.png");
                    if (stripImage == null) stripImage = Image.createImage("/Ts.png");
                    fillRect(graphics, 0, 0, 128, 160, 0);
                    // Anchor 17 is HCENTER|TOP, so both images are centred horizontally, with
                    // their top edges at y 40 and 88.
                    graphics.drawImage(titleImage, 64, 40, 17);
                    graphics.drawImage(stripImage, 64, 88, 17);
                }
                if (elapsedSince(elapsedTicks) > 3000) {
                    setScreen(3);
                    titleImage = null;
                    stripImage = null;
                    elapsedTicks = (int) clockMillis;
                }
                break;
            case 3:
                if (animFrame++ == 0 || fastDrop) {
                    fillRect(graphics, 0, 0, 128, 160, 0);
                    drawTextLines(graphics, getText(31, 0), 64, 80, 3, 16777215);
                }
                if (elapsedSince(elapsedTicks) > 3000) {
                    setScreen(4);
                    setSounds(8, 250);
                    // After the last splash, the open resource stream is closed and a garbage
                    // collection is requested before the screen that picks the sound setting.
                    closeResource();
                    System.gc();
                }
                break;
            case 4:
                // The full prompt is redrawn only when forced. On every tick only the bottom
                // 30-pixel strip is cleared and the two soft-key labels are redrawn.
                boolean hasBottomInput = fastDrop || needsRedraw2;
                if (hasBottomInput) {
                    fillRect(graphics, 0, 0, 128, 160, 0);
                    drawText(graphics, getText(1, 0), 64, 80, 3, 16777215);
                    needsRedraw2 = false;
                }
                fillRect(graphics, 0, 130, 128, 30, 0);
                drawSoftKeys(getText(2, 0), getText(3, 0), 16777215);
                // Key index 14 picks sound off and index 13 picks sound on. Either one then goes
                // on to showSplash.
                if (keyStates[14] < 0) {
                    soundOn = false;
                    showSplash();
                }
                if (keyStates[13] < 0) {
                    soundOn = true;
                    showSplash();
                }
                break;
            case 5:
                // The header is first repainted only inside the bottom 20-pixel strip, and then
                // the full clip is restored for the rest of the screen.
                graphics.setClip(0, 142, 128, 20);
                paintHeader();
                graphics.setClip(0, 0, 128, 160);
                // nextScreen is set to 5 so a confirm screen that returns to nextScreen comes back
                // here.
                nextScreen = 5;
                // exitRequested works as a latch that is set once the music has started, so
                // playSound(0) runs only once per entry. Other screens clear it so their own sound
                // can play.
                if (!exitRequested) {
                    exitRequested = true;
                    playSound(0);
                }
                if (fastDrop || needsRedraw2) {
                    paintHeader();
                    setTickFlag(true);
                    needsRedraw2 = false;
                }
                // When checkTimer(500) is true the prompt is drawn into its box; otherwise the
                // header is repainted inside that same box, which erases it, so the prompt appears
                // and disappears.
                if (checkTimer(500)) {
                    fillRect(graphics, 37, 97, 54, 10, 0);
                    drawText(graphics, getText(4, 1), 64, 98, 17, 16777215);
                } else {
                    graphics.setClip(37, 97, 54, 10);
                    paintHeader();
                }
                if (keyStates[5] < 0) {
                    // nextScreen records 5 before moving on, and exitRequested stays set so the
                    // music is not restarted on screen 6.
                    nextScreen = currentScreen;
                    setScreen(6);
                    exitRequested = true;
                }
                break;
            case 6:
                // This takes two ticks. If needsRedraw2 is set, the bottom message is drawn and
                // the case stops for this tick, so the message is visible before the slower
                // record-store sync and menu setup run on the next tick.
                if (needsRedraw2) {
                    needsRedraw2 = false;
                    dirty = true;
                    lastInput = -1;
                    fillRect(graphics, 0, 148, 128, 12, 0);
                    drawText(graphics, getText(38, 1), 64, 157, 33, 16777215);
                    break;
                }
                setScreen(7);
                syncRecordStore(false);
                setTickFlag(true);
                initMenu();
                break;
            case 7:
                // The menu logic runs every tick. The logo in the hint column is redrawn only
                // while no game has started, and only when hintY is not -20.
                if (keyPressed) requestRedraw();
                updateMenu2();
                if (false == gameStarted) {
                    graphics.setClip(109, 80, 20, 54);
                    paintHeader();
                    if (ResourceMenu.loaded && checkTimer(500)) {
                        if (hintY != -20) ResourceMenu.drawLogo(graphics, 108, hintY);
                    }
                    graphics.setClip(0, 0, 128, 160);
                }
                if (!exitRequested) {
                    exitRequested = true;
                    playSound(0);
                }
                // Setting nextScreen to 6 makes confirm screens that return to nextScreen go back
                // through screen 6, which sets the menu up again.
                nextScreen = 6;
                break;
            case 9:
                graphics.setClip(0, 0, 128, 160);
                fillRect(graphics, 0, 0, 128, 160, 0);
                drawText(graphics, getText(0, 0), 64, 146, 17, 16777215);
                setScreen(21);
                break;
            case 12:
                // Gives each of the 8 slots the label id 81 plus its group, where groupSizes gives
                // the length of each run. With groupSizes {3,2,3}, slots 0 to 2 get 81, slots 3
                // and 4 get 82 (groupEnd goes from 3 to 5), and slots 5 to 7 get 83 (groupEnd goes
                // to 8). The sizes must add up to at least 8, or group runs past the end of
                // groupSizes.
                int group = 0;
                int groupEnd = groupSizes[0];
                for (int slot = 0; slot < 8; slot++) {
                    if (slot >= groupEnd) {
                        group++;
                        groupEnd += groupSizes[group];
                    }
                    menuLabelIds[slot] = 81 + group;
                }
                animIndex = 0;
                setScreen(13);
                break;
            case 13:
                updateIntro();
                break;
            case 14:
                // The animation counters are reset so the credits sequence starts from its first
                // frame.
                animIndex = 0;
                animTick = 0;
                setScreen(15);
                break;
            case 15:
                updateCredits();
                break;
            case 16:
                // A confirm screen. Key index 14 returns to nextScreen. Key index 13 goes to
                // lastState, and when that is the menu screen 6 it also clears the screen and
                // resets the game state before the menu takes over.
                fillRect(graphics, 0, 0, 128, 160, 0);
                drawText(graphics, getText(17, 0), 64, 80, 17, 16777215);
                drawSoftKeys(getText(2, 0), getText(3, 0), 16777215);
                // When this confirm screen will return to the menu, any key press restarts the
                // menu music and marks it as started.
                if (keyPressed && nextScreen == 6) {
                    playSound(0);
                    exitRequested = true;
                }
                if (keyStates[14] < 0) {
                    currentScreen = nextScreen;
                    // dirty forces the screen being returned to to repaint fully, because this
                    // screen covered it.
                    dirty = true;
                    break;
                }
                if (keyStates[13] < 0) {
                    currentScreen = lastState;
                    if (lastState == 6) {
                        graphics.setClip(0, 0, 128, 160);
                        fillRect(graphics, 0, 0, 128, 160, 0);
                        resetState();
                        exitRequested = false;
                    }
                    dirty = true;
                }
                break;
            // Another confirm screen. Key index 14 cancels back to nextScreen. Key 13 or key 5
            // goes to lastState after clearing progress: stage, totalScore and totalTime are set
            // to 0 and the cleared values are saved with syncRecordStore(true).
            case 20:
                if (keyPressed) {
                    playSound(0);
                    exitRequested = true;
                }
                fillRect(graphics, 0, 0, 128, 160, 0);
                drawText(graphics, getText(16, 0), 64, 80, 17, 16777215);
                drawSoftKeys(getText(2, 0), getText(3, 0), 16777215);
                if (keyStates[14] < 0) {
                    currentScreen = nextScreen;
                    dirty = true;
                    fillRect(graphics, 0, 0, 128, 160, 0);
                    break;
                }
                // If neither confirming key is down, the screen stays as it is for this tick.
                if (keyStates[13] >= 0 && keyStates[5] >= 0) {
                    break;
                }
                currentScreen = lastState;
                dirty = true;
                helpVisible = false;
                stage = 0;
                totalScore = 0;
                totalTime = 0;
                fillRect(graphics, 0, 0, 128, 160, 0);
                syncRecordStore(true);
                break;
            case 21:
                // The loading background is painted on the first step, when dirty is set, or when
                // fastDrop is set; otherwise only the progress bar grows.
                if (!(animFrame == 0 || dirty || fastDrop)) {
                } else {
                    stopSound();
                    graphics.setClip(0, 0, 128, 160);
                    fillRect(graphics, 0, 0, 128, 160, 0);
                    drawText(graphics, getText(0, 0), 64, 146, 17, 16777215);
                    dirty = false;
                }
                // The bar grows by 15 pixels per step, from 0 at step 0 to 120 pixels at step 8,
                // the last step that draws before loading ends.
                int barY = animFrame * 15;
                fillRect(graphics, 1, 140, barY, 2, 16711680);
                // loading is spread over several ticks, one step per frame
                switch (animFrame) {
                    case 0:
                        // Step 0 drops the previous level's images and back buffer before the text
                        // packs are loaded, so memory is freed before new data arrives.
                        menuOpen = false;
                        releaseImages();
                        loadTextPack("/9", 1, 1, false);
                        // Loads text pack stage+2, so each level loads its own pack into table 2.
                        loadTextPack("/9", stage + 2, 2, true);
                        backBuffer = null;
                        backGraphics = null;
                        break;
                    case 1:
                        iconSprites = null;
                        iconSprites = new Sprite[3];
                        cardSprites = null;
                        cardSprites = new Sprite[14];
                        flagRecord = false;
                        loadSoundData(stage);
                        // Stages 5 and up allow three quiz answers to count and earlier stages
                        // two. Screen 38 compares attackCount against this limit.
                        if (stage >= 5) {
                            choiceCount = 3;
                        } else {
                            choiceCount = 2;
                        }
                        // Copies the two sprite selectors so step 2 can build the two player
                        // actors from them.
                        curStartX = startX;
                        pieceSel = score;
                        break;
                    case 2:
                        // Every per-level array is allocated fresh here, so no values from the
                        // previous level carry over. Most have two slots, one per player, and
                        // holdTypes and pieceRotations have three.
                        animSet = null;
                        animSet = new Actor[2];
                        posX = null;
                        posX = new int[2];
                        posY = null;
                        posY = new int[2];
                        baseX = null;
                        baseX = new int[2];
                        hpBackup = null;
                        hpBackup = new int[2];
                        baseY = null;
                        baseY = new int[2];
                        hp = null;
                        hp = new int[2];
                        collected = null;
                        collected = new int[2];
                        int[] collectedRef = collected;
                        collected[1] = 0;
                        collectedRef[0] = 0;
                        maxHealth = null;
                        maxHealth = new int[2];
                        cooldown = null;
                        cooldown = new int[2];
                        cellPos = null;
                        cellPos = new byte[2];
                        counters = null;
                        counters = new int[2];
                        holdTypes = null;
                        holdTypes = new int[3];
                        pieceRotations = null;
                        pieceRotations = new int[3];
                        animState = null;
                        animState = new int[17];
                        // Level data is loaded before the player actors are built from sprite pack
                        // /3. The first actor uses curStartX and the second uses pieceSel, each
                        // with its own pair of flags.
                        loadLevelData(stage);
                        animSet[0] = new Actor(loadSprite("/3", curStartX, true, false), 0, 0, null);
                        animSet[1] = new Actor(loadSprite("/3", pieceSel, false, true), 0, 0, null);
                        break;
                    case 3:
                        // The back buffer has the same size as the 128x160 screen and is recreated
                        // for each level after step 0 released it.
                        bufferWidth = 128;
                        bufferHeight = 160;
                        backBuffer = Image.createImage(bufferWidth, bufferHeight);
                        backGraphics = backBuffer.getGraphics();
                        break;
                    case 4:
                        // Stage 4 has no object script, so steps 4 to 6 skip everything that
                        // depends on levelScript.
                        if (stage != 4) {
                            openResource("/2");
                            skipToEntry(0 + stage);
                            levelScript = new short[300][];
                            bonus = 0;
                            int header;
                            // Records are read until a header of 0 or less. The low 8 bits of the
                            // header give the number of 16-bit values. readByte must return 0 to
                            // 255 for the OR to join bytes correctly: bytes 0x34 then 0x12 give
                            // 0x1234. levelScript has room for 300 records, and bonus ends up
                            // holding how many were read.
                            while ((header = readCount()) > 0) {
                                int count = header & 0xff;
                                levelScript[bonus] = new short[count];
                                for (int idx = 0; idx < count; idx++) {
                                    // little-endian 16-bit values
                                    levelScript[bonus][idx] = (short) (readByte() | readByte() << 8);
                                }
                                bonus++;
                            }
                            closeResource();
                        }
                        break;
                    case 5:
                        if (stage != 4) {
                            actors = null;
                            // One actor per script record, so actors and levelScript share the
                            // same index.
                            actors = new Actor[bonus];
                            random = new Random();
                            // mapLength counts the type 1 records found below.
                            mapLength = 0;
                        }
                        levelSprites = null;
                        levelSprites = new Sprite[5];
                        openResource("/4");
                        // All five level sprites are read from pack /4 while it is open, and it is
                        // closed once the player sprite has been set up.
                        for (int idx = 0; idx < 5; idx++) {
                            levelSprites[idx] = loadPackedSprite(idx);
                        }
                        playerSprite = new Actor();
                        // The player marker uses sprite 1, the same sprite as the type 1 map
                        // records.
                        playerSprite.sprite = levelSprites[1];
                        closeResource();
                        if (stage != 4) {
                            for (int idx = 0; idx < bonus; idx++) {
                                actors[idx] = new Actor();
                                // Only records whose type is below 5 get a sprite; other records
                                // keep an actor with no sprite set here.
                                if (levelScript[idx][0] < 5) {
                                    actors[idx].sprite = levelSprites[levelScript[idx][0]];
                                    if (levelScript[idx][0] == 1) {
                                        // A type 1 record whose field 8 is 0 is the start base. If
                                        // several match, the last one wins. Both players start at
                                        // it, at offsets (8,4) and (16,6). The camera is centred
                                        // on it: a base at x 200 gives cameraX 200 - 64 = 136.
                                        if (levelScript[idx][8] == 0) {
                                            enemyBaseIndex = idx;
                                            baseX[0] = levelScript[idx][1];
                                            baseX[1] = baseX[0];
                                            baseY[0] = levelScript[idx][2];
                                            baseY[1] = baseY[0];
                                            posX[0] = baseX[0] + 8;
                                            posX[1] = baseX[0] + 16;
                                            posY[0] = baseY[0] + 4;
                                            posY[1] = baseY[0] + 6;
                                            cameraX = baseX[0] - (bufferWidth >> 1);
                                            cameraY = baseY[0] - (bufferHeight >> 1);
                                        }
                                        Math.abs(random.nextInt() % 5);
                                        // The record with animation 5 is the exit. Its index and
                                        // position are remembered, and its animation is switched
                                        // to 6 until screen 45 sets it back to 5.
                                        if (levelScript[idx][3] == 5) {
                                            levelScript[idx][3] = 6;
                                            exitX = levelScript[idx][1];
                                            exitY = levelScript[idx][2];
                                            boardW = idx;
                                        }
                                        mapLength++;
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        if (stage != 4) {
                            // Each object record gets its bounding box in pixels. The actor's
                            // bounds are in 8.8 form, so each one is shifted right by 8. Records
                            // of type 5 or higher keep a null entry.
                            objectBounds = new int[bonus][];
                            for (int idx = 0; idx < bonus; idx++) {
                                short[] entry = levelScript[idx];
                                Actor actor = actors[idx];
                                if (entry[0] < 5) {
                                    // actor positions are kept in 8-bit fixed point
                                    actor.x = entry[1] << 8;
                                    actor.y = entry[2] << 8;
                                    // The animation is set before getBounds, so the box matches
                                    // the animation the object starts with.
                                    actor.setAnimation(entry[3]);
                                    int[] bounds = actor.getBounds();
                                    objectBounds[idx] = new int[4];
                                    objectBounds[idx][0] = bounds[0] >> 8;
                                    objectBounds[idx][1] = bounds[1] >> 8;
                                    objectBounds[idx][2] = bounds[2] >> 8;
                                    objectBounds[idx][3] = bounds[3] >> 8;
                                }
                            }
                        }
                        break;
                    case 7:
                        // Pack /1 supplies the frame actor, placed at 100,120 from sprite 3, and
                        // the three icon sprites 0 to 2.
                        openResource("/1");
                        bgFrame = new Actor(loadSprite("/1", 3, true, false), 100, 120, null);
                        for (int idx = 0; idx < 3; idx++) {
                            iconSprites[idx] = loadSprite("/1", idx, false, false);
                        }
                        closeResource();
                        break;
                    case 8:
                        openResource("/0");
                        for (int idx = 0; idx < 14; idx++) {
                            // Only cards whose bit is clear in flags are loaded; the others stay
                            // null. Dialogue screen 26 draws cardSprites[cursorRow2], so that
                            // entry must have been loaded.
                            if (!isFlagSet(flags, idx)) {
                                cardSprites[idx] = loadSprite("/0", idx, false, false);
                            }
                        }
                        closeResource();
                        // initLevel runs only after every sprite and actor for the level exists.
                        initLevel(false);
                        break;
                    case 9:
                        setScreen(23);
                        // A start time of 0 marks the level clock as not yet started. It starts
                        // when dialogue first hands off to screen 44.
                        levelStartMillis = 0L;
                        collectedCount = 0;
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                // The step counter moves forward after every pass. Steps above 9 fall to the
                // default case and do nothing, because step 9 has already left the loader.
                animFrame++;
                break;
            case 23:
                // Briefing pages, shown for every stage except 4 and 6. Each press of key 13 or
                // key 5 moves to the next page. After levelStepCounts[stage] pages the game goes
                // to dialogue screen 26 with finalStage 1, which leads to screen 25.
                if (stage != 4 && stage != 6) {
                    if (dirty) {
                        dirty = false;
                        fillRect(graphics, 0, 0, 128, 160, 10212863);
                        fillRect(graphics, 0, 0, 128, 20, 16777215);
                        fillRect(graphics, 0, 5, 128, 10, 13382451);
                        fillRect(graphics, 0, 20, 128, 2, 0);
                        fillRect(graphics, 0, 32, 128, 75, 16777215);
                        graphics.setColor(6917842);
                        graphics.drawLine(0, 34, 128, 34);
                        graphics.drawLine(0, 105, 128, 105);
                        fillRect(graphics, 0, 107, 128, 2, 0);
                        drawText(graphics, new StringBuffer().append(getText(79, 1)).append(" ").append(stage + 1).toString(), 64, 6, 17,
                                16777215);
                        drawSoftKeys(getText(98, 1), null, 0);
                        // The page text id is 61, plus the page counts of all earlier stages, plus
                        // the current page. With levelStepCounts {2,3,...}, stage 1 and page 0,
                        // the id is 61 + 2 + 0 = 63.
                        int textBase = 0;
                        for (int lvl = 0; lvl < stage; lvl++) {
                            textBase += levelStepCounts[lvl];
                        }
                        drawTextLines(graphics, getText(61 + textBase + actionTimer, 0), 64, 70, 3, 524376);
                    }
                    if (keyStates[13] >= 0 && keyStates[5] >= 0) {
                        break;
                    }
                    actionTimer++;
                    if (actionTimer >= levelStepCounts[stage]) {
                        setScreen(26);
                        dropDelay = 25;
                        finalStage = 1;
                        hudVisible = false;
                    }
                    dirty = true;
                    break;
                }
                // Stages 4 and 6 skip the briefing and go straight to the same dialogue handoff.
                setScreen(26);
                dropDelay = 25;
                finalStage = 1;
                break;
            case 24:
                setScreen(26);
                dropDelay = 25;
                finalStage = 1;
                break;
            case 25:
                setScreen(26);
                // After the opening dialogue, stage 4 goes through dialogue to screen 43. Other
                // stages go to screen 44 with player 1 active and state set to -1.
                if (stage == 4) {
                    dropDelay = 43;
                    finalStage = 2;
                    break;
                }
                dropDelay = 44;
                currentPlayer = 1;
                state = -1;
                finalStage = 2;
                break;
            case 26:
                // Before the summary screens 48 and 51, the sound latch is cleared so their sound
                // can play.
                if (48 == dropDelay || 51 == dropDelay) {
                    exitRequested = false;
                }
                if (!hudVisible) {
                    // For finalStage 4, 8, 15, 18 and 19 the dialogue depends on the active
                    // player's counter; all other stages use dialogue 0. It is loaded once, and
                    // hudVisible marks it as loaded.
                    if (finalStage != 4 && finalStage != 8 && finalStage != 19 && finalStage != 15 && finalStage != 18) {
                        loadDialogue(0, finalStage);
                    } else {
                        loadDialogue(counters[currentPlayer], finalStage);
                    }
                    // A true result from nextDialogueLine ends the dialogue on the next press of
                    // key 5 instead of moving to another line.
                    flagRecord = nextDialogueLine();
                    hudVisible = true;
                }
                if (!inMenu) {
                    if (dirty) {
                        if (stage != 4) {
                            drawScene();
                            drawPlayer(currentPlayer);
                            fillRect(graphics, 0, 148, 128, 12, 0);
                            fillRect(graphics, 0, 0, 128, 15, 0);
                        } else {
                            drawSpecialScene();
                        }
                        // first pass off-screen only to count the lines
                        int lines;
                        // The first pass draws at x 129, just past the 128-pixel screen, so it
                        // only counts lines; at least 2 are used. With 3 lines the panel starts at
                        // y 143 - 33 = 110 and is 34 pixels high, and the visible text starts at y
                        // 114.
                        if ((lines = drawWrappedText(graphics, getText(cursorIndex, 2), 129, 72, 83, 20, 1)) < 2) {
                            lines = 2;
                        }
                        drawPanel(graphics, 40, 143 - (lines * 10 + 3), 87, lines * 10 + 4, 16777215, 35558, 3);
                        drawWrappedText(graphics, getText(cursorIndex, 2), 44, 142 - (lines * 10 + 3) + 5, 83, 20, 524376);
                        // The portrait card is drawn after the panel so it sits on top of it. The
                        // text, panel and portrait are redrawn only when dirty.
                        cardSprites[cursorRow2].paintFrame(graphics, 0, 0, 160, 0, 0, 0);
                        iconSprites[1].paintFrame(graphics, 33, 46, 141, 0, 0, 0);
                        drawText(graphics, getText(4, 1), 64, 150, 17, 16777215);
                        dirty = false;
                        drawSoftKeys(null, null, 0);
                    }
                } else if (dirty) {
                    // In menu mode the dialogue is drawn in a full frame, with a title that
                    // depends on finalStage: the level number for 1 and 2, and the current item's
                    // text for 15.
                    drawDialogueFrame();
                    if (finalStage != 2 && finalStage != 1) {
                        if (finalStage == 15) {
                            fillRect(graphics, 0, 5, 128, 10, 13382451);
                            drawText(graphics, getText(currentItem, 2), 64, 6, 17, 16777215);
                        }
                    } else {
                        drawText(graphics, new StringBuffer().append(getText(79, 1)).append(" ").append(stage + 1).toString(), 64, 6, 17,
                                16777215);
                    }
                    drawText(graphics, getText(110, 1), 64, 151, 17, 16777215);
                    drawTextLines(graphics, getText(cursorIndex, 2), 64, 68, 3, 524376);
                    dirty = false;
                    drawSoftKeys(null, null, 0);
                }
                // Key 5 moves to the next line. On the last line it ends the dialogue, except when
                // the player's counter is at levelCopy - 1 and the pending screen is 27. In that
                // case one more dialogue (finalStage 6) is inserted, leading to 43, and the
                // counter moves forward.
                if (keyStates[5] < 0) {
                    dirty = true;
                    if (flagRecord) {
                        stopSound();
                        if (counters[currentPlayer] == levelCopy - 1 && dropDelay == 27) {
                            setScreen(26);
                            finalStage = 6;
                            dropDelay = 43;
                            counters[currentPlayer]++;
                            return;
                        }
                        // Leaving dialogue: screen 48 stamps the level end time and re-arms the
                        // summary totals. Screen 44 starts the level clock only if it has not
                        // started yet.
                        nextScreen = 36;
                        setScreen(dropDelay);
                        if (48 == dropDelay) {
                            levelEndMillis = clockMillis;
                            summaryCounted = false;
                        } else if (44 == dropDelay && levelStartMillis == 0L) {
                            levelStartMillis = clockMillis;
                            collectedCount = 0;
                        }
                        // -1 marks that no handoff is pending, which screen 27 checks.
                        dropDelay = -1;
                        break;
                    }
                    flagRecord = nextDialogueLine();
                }
                break;
            case 27:
                // A handoff target still pending in dropDelay is applied here. The rest of this
                // tick still runs the play logic.
                if (dropDelay != -1) {
                    setScreen(dropDelay);
                    dropDelay = -1;
                }
                // Coming back from the move, event or quiz screens resets the HUD latch and puts
                // the game logic into state 3.
                if (nextScreen == 29 || nextScreen == 31 || nextScreen == 38) {
                    nextScreen = -1;
                    hudVisible = false;
                    state = 3;
                }
                // The scene is drawn first, then updateGame may change state, and the HUD is drawn
                // last so it sits on top.
                drawScene();
                updateGame();
                drawHud();
                break;
            case 28:
                updateTransition(currentScreen);
                break;
            case 29:
                updateMove();
                break;
            case 30:
                updateTransition(currentScreen);
                break;
            case 31:
                updateEvent();
                break;
            case 32:
                updateQuizResult();
                break;
            case 33:
                drawScene();
                drawPlayer(currentPlayer);
                drawHud();
                // On the first tick the player's cooldown value is saved in maxHealth and replaced
                // with 8. It is set back when the animation finishes, or while 1000 to 2000 ms
                // have passed.
                if (!hudVisible) {
                    elapsedTicks = (int) clockMillis;
                    hudVisible = true;
                    maxHealth[currentPlayer] = cooldown[currentPlayer];
                    cooldown[currentPlayer] = 8;
                }
                if (animSet[currentPlayer].isAnimationDone() && cooldown[currentPlayer] == 8) {
                    cooldown[currentPlayer] = maxHealth[currentPlayer];
                }
                if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
                    cooldown[currentPlayer] = maxHealth[currentPlayer];
                    break;
                }
                // After 2 seconds the shop opens. If player 0 cannot afford item 0, the list is
                // scrolled to offset 4 with the cursor on the last row, so only rows 4 to 6 and
                // the leave option are in view.
                if (elapsedSince(elapsedTicks) > 2000) {
                    setScreen(34);
                    menuOffset = 0;
                    if (hp[currentPlayer] < levelCosts[0] && currentPlayer == 0) {
                        menuOffset = 4;
                        animFrame = 6;
                    }
                }
                break;
            case 34:
                // Key index 14 closes the shop. The return skips the fastDrop reset at the end of
                // the method.
                if (keyStates[14] < 0) {
                    closeShop();
                    menuOffset = 0;
                    return;
                }
                if (currentPlayer == 0) {
                    if (dirty || fastDrop) {
                        dirty = false;
                        drawScene();
                        drawPlayer(currentPlayer);
                        drawHud();
                        nextScreen = -1;
                        // The list is clipped to y 46 to 75, so three rows of 10 pixels are
                        // visible. A row's y is 41 + (row - menuOffset) * 10 + 6: at offset 0, row
                        // 0 is at 47 and row 2 at 67, while row 3 at 77 falls outside the clip.
                        fillRect(graphics, 0, 16, 128, 14, 6917842);
                        fillRect(graphics, 0, 18, 128, 10, 16777215);
                        drawWrappedText(graphics, getText(124, 1), 64, 23, 128, 3, 524376);
                        drawBox(graphics, 1, 41, 127, 48, 16777215, 35558);
                        // Scroll arrows appear only when there are hidden rows above (offset above
                        // 0) or below (offset below 4).
                        if (menuOffset > 0) {
                            iconSprites[1].paintFrame(graphics, 32, 58, 39, 0, 0, 0);
                        }
                        if (menuOffset < 4) {
                            iconSprites[1].paintFrame(graphics, 38, 58, 84, 0, 0, 0);
                        }
                        graphics.setClip(0, 46, 128, 30);
                        for (int row = 0; row < 7; row++) {
                            // Row 6 is the leave option. It shows label 72 and no price, and the
                            // loop stops there.
                            if (row == 6) {
                                drawText(graphics, getText(72, 1), 15, 41 + (row - menuOffset) * 10 + 6, 20,
                                        animFrame == row ? 524376 : 2702038);
                                break;
                            }
                            drawText(graphics, getText(46 + row, 1), 15, 41 + (row - menuOffset) * 10 + 6, 20,
                                    animFrame == row ? 524376 : 2702038);
                            drawText(graphics, String.valueOf(levelCosts[row]), 103, 41 + (row - menuOffset) * 10 + 6, 20,
                                    animFrame == row ? 524376 : 2702038);
                            iconSprites[1].paintFrame(graphics, 29, 118, 46 + (row - menuOffset + 1) * 10, 0, 0, 0);
                        }
                        graphics.setClip(0, 0, 128, 160);
                        iconSprites[1].paintFrame(graphics, 30, 1, 51 + (animFrame - menuOffset) * 10, 0, 0, 0);
                        drawLine(15, 41 + (animFrame - menuOffset) * 10 + 14, 110, 41 + (animFrame - menuOffset) * 10 + 14, 32768);
                        // Only item rows show a description. When the player's hp is below the
                        // price, text 73 is shown instead.
                        if (animFrame < 6) {
                            drawBox(graphics, 1, 92, 127, 24, 16777215, 32768);
                            if (hp[currentPlayer] >= levelCosts[animFrame]) {
                                drawWrappedText(graphics, getText(54 + animFrame, 1), 64, 104, 126, 3, 524376);
                            } else {
                                drawWrappedText(graphics, getText(73, 1), 64, 104, 126, 3, 524376);
                            }
                        }
                    }
                    if (keyStates[5] < 0) {
                        // Confirming row 6 leaves without buying. Confirming an item the player
                        // can afford takes its price from hp, stores the row in currentMove and
                        // returns to play in state 5. An item the player cannot afford does
                        // nothing.
                        if (animFrame == 6) {
                            setScreen(27);
                            state = -1;
                            break;
                        }
                        if (hp[currentPlayer] >= levelCosts[animFrame]) {
                            hp[currentPlayer] -= levelCosts[animFrame];
                            currentMove = animFrame;
                            setScreen(27);
                            state = 5;
                            hudVisible = false;
                        }
                    }
                    // The cursor is kept between 0 and 6, and menuOffset follows it so that
                    // animFrame - menuOffset stays between 0 and 2. Moving down from row 2 at
                    // offset 0 gives row 3, and 3 - 0 > 2 raises the offset to 1.
                    if (keyStates[1] < 0) {
                        dirty = true;
                        if (--animFrame < 0) {
                            animFrame = 0;
                        }
                        if (animFrame < menuOffset) {
                            menuOffset--;
                        }
                    }
                    if (keyStates[2] < 0) {
                        dirty = true;
                        if (++animFrame > 6) {
                            animFrame = 6;
                        }
                        if (animFrame - menuOffset > 2) {
                            menuOffset++;
                        }
                    }
                    break;
                }
                // The second player buys automatically. Above 20 hp it buys the last item.
                // Otherwise it buys the item just before the first one it cannot afford: with
                // prices {5,10,15,...} and hp 12, item 2 is the first above hp, so item 1 is
                // bought and 2 hp remain.
                if (hp[currentPlayer] >= levelCosts[0]) {
                    if (hp[currentPlayer] > 20) {
                        if (!hudVisible) {
                            // The queue holds at most three entries. When it is full, slot 2 is
                            // overwritten instead of growing past the array.
                            if (queueLen == 3) {
                                queueLen = 2;
                            }
                            pieceRotations[queueLen] = levelCosts.length - 1;
                            queueLen++;
                            hp[currentPlayer] -= levelCosts[levelCosts.length - 1];
                            elapsedTicks = (int) clockMillis;
                            hudVisible = true;
                            break;
                        }
                        // While the elapsed time is from 500 up to 2000 ms, the icon is drawn
                        // above the player and rises 10 pixels over 1500 ms, so at 1250 ms it is 5
                        // pixels up. Outside that window the shop returns to play.
                        if (elapsedSince(elapsedTicks) >= 500 && elapsedSince(elapsedTicks) < 2000) {
                            iconSprites[0].paintFrame(graphics, 17, posX[currentPlayer] - cameraX,
                                    posY[currentPlayer] - cameraY - 25 - 10 * (elapsedSince(elapsedTicks) - 500) / 1500, 0, 0, 0);
                            break;
                        }
                        setScreen(27);
                        state = -1;
                        break;
                    }
                    int item = 0;
                    while (true) {
                        // If no price is above hp, nothing is bought. The method returns without
                        // leaving the shop.
                        if (item >= levelCosts.length) {
                            fastDrop = false;
                            return;
                        }
                        if (hp[currentPlayer] < levelCosts[item]) {
                            if (!hudVisible) {
                                if (queueLen == 3) {
                                    queueLen = 2;
                                }
                                pieceRotations[queueLen] = item - 1;
                                queueLen++;
                                hp[currentPlayer] -= levelCosts[item - 1];
                                elapsedTicks = (int) clockMillis;
                                hudVisible = true;
                                fastDrop = false;
                                return;
                            }
                            if (elapsedSince(elapsedTicks) >= 500 && elapsedSince(elapsedTicks) < 2000) {
                                iconSprites[0].paintFrame(graphics, 17, posX[currentPlayer] - cameraX,
                                        posY[currentPlayer] - cameraY - 25 - 10 * (elapsedSince(elapsedTicks) - 500) / 1500, 0, 0, 0);
                                fastDrop = false;
                                return;
                            }
                            setScreen(27);
                            state = -1;
                            fastDrop = false;
                            return;
                        }
                        item++;
                    }
                }
                // The second player cannot afford even item 0, so play resumes at once.
                setScreen(27);
                state = -1;
                break;
            case 35:
                // dirty2 makes this setup run once: it reads bonusType from field 9 of the
                // player's cell record (counted from the base entry), loads dialogue 4 for the
                // player, and keeps the current line id in currentItem.
                if (!dirty2) {
                    dirty2 = true;
                    elapsedTicks = (int) clockMillis;
                    bonusType = levelScript[enemyBaseIndex + cellPos[currentPlayer]][9];
                    loadDialogue(counters[currentPlayer], 4);
                    nextDialogueLine();
                    currentItem = cursorIndex;
                    animFrame = 0;
                }
                // A 7-second sequence. For the first 2 seconds a banner is shown. From 2 to 7
                // seconds the record's animation is cleared and the marker sprite is placed on the
                // record's screen position and animated.
                if (elapsedSince(elapsedTicks) < 7000) {
                    drawScene();
                    cooldown[currentPlayer] = 16;
                    drawPlayer(currentPlayer);
                    if (elapsedSince(elapsedTicks) < 2000) {
                        drawBanner(getText(42, 1), 16777215, 6459883);
                    } else if (elapsedSince(elapsedTicks) < 7000 && elapsedSince(elapsedTicks) >= 2000) {
                        if (animFrame == 0) {
                            needsRedraw = true;
                            levelScript[enemyBaseIndex + cellPos[currentPlayer]][3] = 0;
                            // Shift binds more loosely than minus, so this is (x - cameraX) << 8:
                            // world pixels are turned into screen pixels and then into 8.8 fixed
                            // point.
                            playerSprite.x = levelScript[enemyBaseIndex + cellPos[currentPlayer]][1] - cameraX << 8;
                            playerSprite.y = levelScript[enemyBaseIndex + cellPos[currentPlayer]][2] - cameraY << 8;
                            animFrame++;
                        } else {
                            playerSprite.setAnimation(8);
                            playerSprite.draw(graphics);
                        }
                    }
                    drawHud();
                    break;
                }
                // After the sequence, dialogue 15 follows. On stage 6 it then leads to screen 32
                // with a sound and the record cleared; on other stages it leads to screen 36.
                setScreen(26);
                finalStage = 15;
                if (stage == 6) {
                    advanceFlag = true;
                    dropDelay = 32;
                    playSound(1);
                    exitRequested = true;
                    nextScreen = 36;
                    levelScript[enemyBaseIndex + cellPos[currentPlayer]][3] = 0;
                    needsRedraw = true;
                } else {
                    dropDelay = 36;
                }
                playerSprite.setAnimation(5);
                dirty = true;
                hudVisible = false;
                actionTimer = 0;
                break;
            case 36:
                updateStageEnd();
                break;
            case 37:
                updateTransition(38);
                break;
            case 38:
                // Quiz screen. There are three answer rows, and each question has four consecutive
                // text ids. With lastByte 10 and attackCount 1, the rows show ids 15, 16 and 17.
                drawWindow(3, null, null);
                drawText(graphics, getText(30, 1), 64, 0, 17, 524376);
                for (int row = 0; row < 3; row++) {
                    int color = 524376;
                    // The selected row is filled in one colour while the player is choosing and in
                    // one of two others after answering, depending on whether choiceMade marks the
                    // answer as correct.
                    if (row == actionTimer) {
                        if (hudVisible) {
                            if (choiceMade) {
                                fillRect(graphics, 14, 49 + row * 15, 100, 10, 32768);
                            } else {
                                fillRect(graphics, 14, 49 + row * 15, 100, 10, 12594220);
                            }
                        } else {
                            fillRect(graphics, 14, 49 + row * 15, 100, 10, 16677862);
                            iconSprites[1].paintFrame(graphics, 31, 11, 48 + row * 15, 0, 0, 0);
                        }
                        color = 16777215;
                    }
                    drawText(graphics, getText(lastByte + attackCount * 4 + row + 1, 2), 64, 50 + row * 15, 17, color);
                    drawLine(14, 50 + row * 15 - 3, 114, 50 + row * 15 - 3, 13025986);
                }
                drawLine(14, 92, 114, 92, 13025986);
                drawSoftKeys(getText(4, 0), null, 16777215);
                // The timer bar is 80 pixels wide and shrinks by blinkCounter/2: at a count of 80
                // it is 40 pixels wide. The counter only advances before an answer. Once it passes
                // 159 the question times out to screen 39 and counts as wrong.
                fillRect(graphics, 23, 98, 82, 4, 0);
                fillRect(graphics, 24, 99, 80, 2, 9377799);
                fillRect(graphics, 24, 99, 80 - blinkCounter / 2, 2, 65280);
                if (!hudVisible && blinkCounter++ >= 159) {
                    choiceMade = false;
                    nextScreen = 38;
                    setScreen(39);
                    break;
                }
                if (keyStates[1] < 0 && !hudVisible) {
                    // Adding 3 before the modulo keeps the index non-negative, so moving up from
                    // row 0 gives (0 - 1 + 3) % 3 = 2.
                    actionTimer = (actionTimer - 1 + 3) % 3;
                    dirty = true;
                }
                if (keyStates[2] < 0 && !hudVisible) {
                    actionTimer++;
                    actionTimer %= 3;
                    dirty = true;
                }
                if (keyStates[13] < 0 || keyStates[5] < 0) {
                    if (!hudVisible) {
                        hudVisible = true;
                        dirty = true;
                        elapsedTicks = (int) clockMillis;
                    }
                    // An answer is correct only while fewer than choiceCount questions have been
                    // asked and the cursor row equals correctChoices[stage][attackCount]. Both
                    // outcomes clear the sound latch.
                    if (attackCount < choiceCount && actionTimer == correctChoices[stage][attackCount]) {
                        choiceMade = true;
                        exitRequested = false;
                    } else {
                        choiceMade = false;
                        exitRequested = false;
                    }
                }
                // Once 1.5 seconds have passed after an answer, the result screen 32 is shown.
                if (hudVisible && elapsedSince(elapsedTicks) > 1500) {
                    setScreen(32);
                    nextScreen = 38;
                }
                break;
            case 39:
                drawWindow(3, null, null);
                // A time-out message. Key 5 goes on to the result screen 32, which treats the
                // answer as wrong because choiceMade is false.
                drawTextLines(graphics, getText(39, 1), 64, 61, 3, 524376);
                if (keyStates[5] < 0) {
                    setScreen(32);
                }
                drawText(graphics, getText(4, 1), 64, 150, 17, 16777215);
                break;
            case 40:
                // Map view. Each held direction scrolls the camera by 8 pixels per tick and is
                // clamped to cameraBounds[stage]. Key 5 centres on the exit by taking off half the
                // 128x160 screen: exitX - 64, exitY - 80.
                drawScene();
                drawPlayer(currentPlayer);
                graphics.setColor(0);
                graphics.drawRect(5, 23, 118, 114);
                fillRect(graphics, 0, 0, 128, 20, 0);
                fillRect(graphics, 0, 140, 128, 20, 0);
                drawSoftKeys(null, getText(5, 0), 16777215);
                drawText(graphics, getText(130, 1), 64, 141, 17, 16777215);
                drawText(graphics, getText(109, 1), 64, 150, 17, 16777215);
                drawText(graphics, getText(1, 1), 64, 5, 17, 16777215);
                dirty = false;
                iconSprites[1].paintFrame(graphics, 7, 64, 31, 0, 0, 0);
                iconSprites[1].paintFrame(graphics, 13, 64, 138, 0, 0, 0);
                iconSprites[1].paintFrame(graphics, 9, 10, 84, 0, 0, 0);
                iconSprites[1].paintFrame(graphics, 11, 118, 84, 0, 0, 0);
                if (dpadStates[3] > 0) {
                    needsRedraw = true;
                    cameraX -= 8;
                    if (cameraX < cameraBounds[stage][0]) {
                        cameraX = cameraBounds[stage][0];
                    }
                    dirty = true;
                }
                if (dpadStates[4] > 0) {
                    needsRedraw = true;
                    cameraX += 8;
                    if (cameraX > cameraBounds[stage][2]) {
                        cameraX = cameraBounds[stage][2];
                    }
                    dirty = true;
                }
                if (dpadStates[1] > 0) {
                    dirty = true;
                    needsRedraw = true;
                    cameraY -= 8;
                    if (cameraY < cameraBounds[stage][1]) {
                        cameraY = cameraBounds[stage][1];
                    }
                }
                if (dpadStates[2] > 0) {
                    dirty = true;
                    needsRedraw = true;
                    cameraY += 8;
                    if (cameraY > cameraBounds[stage][3]) {
                        cameraY = cameraBounds[stage][3];
                    }
                }
                if (keyStates[5] < 0) {
                    dirty = true;
                    needsRedraw = true;
                    cameraX = exitX - 64;
                    cameraY = exitY - 80;
                }
                // Key index 7 or 14 closes the map. After a pause request play goes back to state
                // 1 with blinkCounter set to 30; otherwise it goes back to state 0.
                if (keyStates[7] >= 0 && keyStates[14] >= 0) {
                    break;
                }
                if (pauseRequested) {
                    pauseRequested = false;
                    currentScreen = 27;
                    state = 1;
                    blinkCounter = 30;
                } else {
                    setScreen(27);
                    state = 0;
                }
                attackFlag = false;
                needsRedraw = true;
                break;
            case 41:
                // Item list. The cursor is clamped to the held items. Key 5 is ignored when
                // boardOffsetY is 1.
                drawItemMenu();
                if (keyStates[1] < 0 && --actionTimer < 0) {
                    actionTimer = 0;
                }
                if (keyStates[2] < 0 && ++actionTimer >= holdCount) {
                    actionTimer = holdCount - 1;
                }
                if (keyStates[5] < 0 && boardOffsetY != 1) {
                    // In replace mode, the pending currentMove is stored into the selected slot.
                    // Otherwise the selected item is taken out and the later items move down:
                    // {a,b,c} with slot 0 taken becomes {b,c,c} with holdCount 2.
                    if (blinkOn) {
                        holdTypes[actionTimer] = currentMove;
                        blinkOn = false;
                        needRedraw = false;
                    } else {
                        currentMove = holdTypes[actionTimer];
                        if (actionTimer < holdCount - 1) {
                            for (int slot = actionTimer; slot < holdCount - 1; slot++) {
                                holdTypes[slot] = holdTypes[slot + 1];
                            }
                        }
                        holdCount--;
                        setScreen(27);
                        triggerEffect(7);
                        // Items 3 and 5 never start a move; other items start one only when
                        // needRedraw is set.
                        if (currentMove != 3 && currentMove != 5 && needRedraw) {
                            nextMove = 0;
                            busy2 = true;
                        } else {
                            nextMove = -1;
                        }
                    }
                    needRedraw = false;
                }
                // Key index 6 cancels back to play. needRedraw decides whether play resumes in
                // state 0 or -1, and every cancel adds one to boardOffsetY.
                if (keyStates[6] < 0) {
                    blinkOn = false;
                    hudVisible = false;
                    setScreen(27);
                    if (needRedraw) {
                        state = 0;
                        needRedraw = false;
                    } else {
                        state = -1;
                    }
                    hudVisible = false;
                    boardOffsetY++;
                }
                break;
            case 43:
                setScreen(26);
                // The end of a level first goes through dialogue 10. On stage 6 the dialogue leads
                // to screen 51; on other stages it leads to the summary screen 48.
                if (stage == 6) {
                    dropDelay = 51;
                } else {
                    dropDelay = 48;
                }
                exitRequested = false;
                dirty = true;
                finalStage = 10;
                break;
            case 44:
            case 52:
                // A one-time setup marks the start time, plays a sound and blanks the soft keys.
                if (!hudVisible) {
                    hudVisible = true;
                    elapsedTicks = (int) clockMillis;
                    dropDelay = -1;
                    drawSoftKeys(null, null, 0);
                    playSound(5);
                }
                if (elapsedSince(elapsedTicks) < 1000) {
                    // A wipe that is 138 * t / 1000 pixels wide: at 500 ms it is 69 pixels. It
                    // covers all 128 pixels from about 928 ms on.
                    fillRect(graphics, 0, 0, 138 * elapsedSince(elapsedTicks) / 1000, 160, 0);
                    dirty = true;
                    break;
                }
                if (elapsedSince(elapsedTicks) > 1000) {
                    // The keyState icons are spaced 22 pixels apart and the start x is chosen to
                    // centre them on x 64: with 2 icons, 53 and 75; with 3 icons, 42, 64 and 86.
                    if (keyState == 2) {
                        baseY2 = 53;
                    } else if (keyState == 3) {
                        baseY2 = 42;
                    } else {
                        baseY2 = 31;
                    }
                    if (dirty) {
                        fillRect(graphics, 0, 0, 128, 160, 0);
                        for (int idx = 0; idx < keyState; idx++) {
                            playerSprite.sprite.paintFrame(graphics, 18, baseY2 + idx * 22, 50, 0, 0, 0);
                        }
                        fillRect(graphics, 0, 107, 128, 36, 16777215);
                        drawLine(0, 108, 128, 108, 35558);
                        drawLine(0, 141, 128, 141, 35558);
                        drawText(graphics, getText(116, 1), 64, 111, 17, 524376);
                        drawTextLines(graphics,
                                new StringBuffer().append(getText(117, 1)).append(" ").append(keyState).append(" ").append(getText(118, 1))
                                .toString(), 64, 129, 3, 524376);
                        fillRect(graphics, 0, 146, 128, 14, 16777215);
                        fillRect(graphics, 0, 148, 128, 12, 6328552);
                        drawText(graphics, getText(4, 1), 64, 150, 17, 16777215);
                        dirty = false;
                    }
                    // The sprite is placed at the first icon in 8.8 fixed point. 12800 is 50 << 8,
                    // the icons' row at y 50.
                    if (keyStates[5] < 0) {
                        setScreen(45);
                        playerSprite.setAnimation(7);
                        playerSprite.x = baseY2 << 8;
                        playerSprite.y = 12800;
                        dirty = true;
                        exitRequested = false;
                    }
                }
                break;
            case 45:
                // Setup for the exit reveal: the camera is centred on the exit and follows it, and
                // the timer starts.
                if (!hudVisible) {
                    hudVisible = true;
                    elapsedTicks = (int) clockMillis;
                    needsRedraw = true;
                    cameraX = exitX - (bufferWidth >> 1);
                    cameraY = exitY - (bufferHeight >> 1);
                    cameraFollow = true;
                    drawSoftKeys(null, null, 0);
                }
                // For 3 seconds the sprite moves in a straight line from (baseY2, 50) to (64, 80):
                // with baseY2 42 at 1500 ms, x = 42 + 22 * 1500 / 3000 = 53. The screen stays
                // black for the first 2 seconds.
                if (elapsedSince(elapsedTicks) <= 3000) {
                    if (elapsedSince(elapsedTicks) <= 2000) {
                        fillRect(graphics, 0, 0, 128, 160, 0);
                    } else {
                        drawScene();
                        fillRect(graphics, 128 * (elapsedSince(elapsedTicks) - 2000) / 1000, 0,
                                128 - 128 * (elapsedSince(elapsedTicks) - 2000) / 3000, 160, 0);
                    }
                    playerSprite.draw(graphics);
                    playerSprite.x = baseY2 + (64 - baseY2) * elapsedSince(elapsedTicks) / 3000 << 8;
                    playerSprite.y = 50 + 30 * elapsedSince(elapsedTicks) / 3000 << 8;
                    break;
                }
                drawScene();
                // 16384 and 20480 are 64 << 8 and 80 << 8, the centre of the screen in 8.8 fixed
                // point.
                playerSprite.x = 16384;
                playerSprite.y = 20480;
                playerSprite.draw(graphics);
                fillRect(graphics, 0, 16, 128, 25, 16777215);
                drawLine(0, 17, 128, 17, 35558);
                drawLine(0, 39, 128, 39, 35558);
                fillRect(graphics, 0, 41, 128, 2, 0);
                drawTextLines(graphics, getText(125, 1), 64, 29, 3, 524376);
                fillRect(graphics, 0, 148, 128, 12, 6328552);
                fillRect(graphics, 0, 146, 128, 2, 16777215);
                drawText(graphics, getText(4, 1), 64, 150, 17, 16777215);
                dirty = false;
                if (!exitRequested) {
                    exitRequested = true;
                    playSound(2);
                }
                if (keyStates[5] < 0) {
                    setScreen(27);
                    cameraFollow = false;
                    // Gives the exit record back the animation 5 that the loader had changed to 6.
                    levelScript[boardW][3] = 5;
                }
                break;
            case 47:
                drawEndScreen(graphics);
                break;
            case 48:
                if (!exitRequested) {
                    exitRequested = true;
                    playSound(5);
                }
                // The summary is painted only when dirty or forced, and never on stage 4.
                if ((dirty || fastDrop) && stage != 4) {
                    dirty = false;
                    fillRect(graphics, 0, 0, 128, 160, 10212863);
                    fillRect(graphics, 0, 2, 128, 14, 16777215);
                    fillRect(graphics, 0, 12, 128, 1, 6328552);
                    drawText(graphics, getText(131, 1), 64, 3, 17, 524376);
                    fillRect(graphics, 0, 26, 128, 82, 16777215);
                    fillRect(graphics, 0, 28, 128, 1, 6328552);
                    fillRect(graphics, 0, 107, 128, 1, 6328552);
                    fillRect(graphics, 0, 40, 128, 10, 6328552);
                    fillRect(graphics, 0, 62, 128, 10, 6328552);
                    fillRect(graphics, 0, 84, 128, 10, 6328552);
                    // Items are scored as a percentage of the stage target, capped at 100: 3 of 5
                    // gives 60. Lives are the part of levelCopy not used up by collectedCount,
                    // with a floor of 0: levelCopy 4 and collectedCount 1 give 75. levelCopy must
                    // be above 0.
                    int itemPercent = collected[0] / levelTargets[stage] >= 1 ? 100 : collected[0] * 100 / levelTargets[stage];
                    int lifePercent = (levelCopy - collectedCount > 0 ? levelCopy - collectedCount : 0) * 100 / levelCopy;
                    int seconds;
                    // The time limit is (4 + stage) minutes. Finishing within it gives 100%. Past
                    // it, 1% is lost for every 4 seconds, down to 0 after 400 seconds: on stage 0
                    // with 300 s against a 240 s limit, 100 - 60 / 4 = 85.
                    int minutes = (seconds = (int) (levelEndMillis - levelStartMillis) / 1000) / 60;
                    int limit;
                    int timePercent = (limit = (4 + stage) * 60) - seconds > 0 ? 100
                            : limit - seconds + 400 > 0 ? 100 - (seconds - limit) / 4 : 0;
                    drawText(graphics, getText(67, 1), 3, 41, 20, 524376);
                    drawText(graphics, new StringBuffer().append(timePercent).append("%").toString(), 125, 41, 24, 524376);
                    // Shows the elapsed time as mm:ss with leading zeros, followed by the limit in
                    // whole minutes.
                    drawText(graphics, new StringBuffer()
                            .append(minutes < 10 ? new StringBuffer().append("0").append(minutes).toString()
                            : String.valueOf(minutes)).append(":")
                            .append(seconds % 60 < 10 ? new StringBuffer().append("0").append(seconds % 60).toString()
                            : String.valueOf(seconds % 60)).append("/").append(limit / 60).append(":00").toString(), 98, 41,
                            24, 16777215);
                    drawText(graphics, getText(68, 1), 3, 63, 20, 524376);
                    drawText(graphics, new StringBuffer().append(itemPercent).append("%").toString(), 125, 63, 24, 524376);
                    drawText(graphics, new StringBuffer().append(collected[0]).append("/").append(levelTargets[stage]).toString(), 98, 63, 24,
                            16777215);
                    drawText(graphics, getText(69, 1), 3, 85, 20, 524376);
                    drawText(graphics, new StringBuffer().append(lifePercent).append("%").toString(), 125, 85, 24, 524376);
                    drawText(graphics, new StringBuffer().append(levelCopy - collectedCount > 0 ? levelCopy - collectedCount : 0).append("/")
                            .append(levelCopy).toString(), 98, 85, 24, 16777215);
                    fillRect(graphics, 0, 108, 128, 2, 0);
                    fillRect(graphics, 0, 132, 128, 14, 16777215);
                    fillRect(graphics, 0, 134, 128, 10, 16677862);
                    // Two bonus points for each second under the limit, and 20 for each item
                    // beyond the target. With percentages 85, 60 and 75 and no bonuses, (220 / 3 *
                    // 10) * 4 = 2920. Finishing stage 0 in 200 s adds 80 * 2 * 4 = 640.
                    int timeBonus = seconds < (4 + stage) * 60 ? ((4 + stage) * 60 - seconds) * 2 : 0;
                    int extraItems = collected[0] - levelTargets[stage] > 0 ? collected[0] - levelTargets[stage] : 0;
                    int levelScore = ((timePercent + itemPercent + lifePercent) / 3 * 10 + timeBonus * 2 + extraItems * 20) * 4;
                    drawText(graphics, new StringBuffer().append(getText(70, 1)).append("  ").append(String.valueOf(levelScore)).toString(),
                            80, 136, 17, 16777215);
                    fillRect(graphics, 0, 148, 128, 2, 0);
                    drawSoftKeys(getText(98, 1), null, 524376);
                    // The level's score and time are added to the totals only once, and the totals
                    // are saved right away.
                    if (!summaryCounted) {
                        summaryCounted = true;
                        totalScore += levelScore;
                        totalTime += seconds;
                        syncRecordStore(true);
                    }
                }
                // Stage 4 does not wait for a key. It goes on to the next stage at once, resetting
                // state, raising stage and reloading through screen 21.
                if (keyStates[13] >= 0 && keyStates[5] >= 0 && stage != 4) {
                    break;
                }
                levelStartMillis = 0L;
                resetState();
                stage++;
                helpVisible = true;
                setScreen(21);
                syncRecordStore(true);
                break;
            case 50:
                drawScene();
                drawPlayer(0);
                // For 3 seconds a message is shown. After that, a two-option menu is drawn in
                // which the cursor is animFrame, 0 or 1.
                if (!hudVisible) {
                    elapsedTicks = (int) clockMillis;
                    hudVisible = true;
                }
                if (elapsedSince(elapsedTicks) < 3000) {
                    fillRect(graphics, 0, 68, 128, 24, 16777215);
                    fillRect(graphics, 0, 70, 128, 20, 6459883);
                    drawTextLines(graphics, getText(43, 1), 64, 80, 3, 0);
                    drawSoftKeys(null, null, 524376);
                    break;
                }
                if (elapsedSince(elapsedTicks) >= 3000) {
                    fillRect(graphics, 0, 56, 128, 16, 16777215);
                    fillRect(graphics, 0, 58, 128, 12, 6459883);
                    drawText(graphics, getText(40, 1), 64, 60, 17, 16777215);
                    fillRect(graphics, 30, 76, 64, 37, 16777215);
                    fillRect(graphics, 32, 78, 60, 33, 6459883);
                    drawText(graphics, getText(75, 1), 64, 80, 17, 0);
                    drawText(graphics, getText(44, 1), 64, 90, 17, 2702038);
                    drawText(graphics, getText(45, 1), 64, 100, 17, 2702038);
                    drawLine(59, 98 + animFrame * 10, 69, 98 + animFrame * 10, 32768);
                    iconSprites[1].paintFrame(graphics, 30, 39, 93 + animFrame * 10, 0, 0, 0);
                    drawSoftKeys(getText(100, 1), null, 524376);
                    if (keyPressed) {
                        animFrame = 0;
                    }
                    if (keyStates[1] < 0) {
                        animFrame--;
                        // Adding 2 before the modulo wraps -1 to 1, so moving up from the first
                        // option selects the second.
                        animFrame = (animFrame + 2) % 2;
                    }
                    if (keyStates[2] < 0) {
                        animFrame = (animFrame + 1) % 2;
                    }
                    if (keyStates[13] >= 0 && keyStates[5] >= 0) {
                        break;
                    }
                    // On confirm, the time played so far is added to totalTime and saved. Option 0
                    // reloads the level through screen 21, and option 1 returns to the menu screen
                    // 6.
                    resetState();
                    levelEndMillis = clockMillis;
                    totalTime += (int) (levelEndMillis - levelStartMillis) / 1000;
                    syncRecordStore(true);
                    if (animFrame == 0) {
                        setScreen(21);
                        break;
                    }
                    setScreen(6);
                    exitRequested = false;
                }
                break;
            case 51:
                System.out.println("STATE_CLEAR_ALL_LEVELS ");
                // Resets state and returns to the menu screen 6 with the sound latch cleared, so
                // the menu music starts again.
                resetState();
                setScreen(6);
                exitRequested = false;
                break;
            case 53:
                // Turns this tick's keys into one code for ResourceMenu. Key 13 or 5 gives 5 and
                // takes precedence. Otherwise the first of keys 4, 3, 2 and 1 that is pressed
                // gives its own index, key 14 gives 6, and no key gives 0.
                int key = 0;
                if (keyStates[13] >= 0 && keyStates[5] >= 0) {
                    if (keyStates[4] < 0) {
                        key = 4;
                    } else if (keyStates[3] < 0) {
                        key = 3;
                    } else if (keyStates[2] < 0) {
                        key = 2;
                    } else if (keyStates[1] < 0) {
                        key = 1;
                    } else if (keyStates[14] < 0) {
                        key = 6;
                    }
                } else {
                    key = 5;
                }
                // When handleInput reports it has finished, the game goes back to menu screen 6
                // and repaints; otherwise the resource menu paints itself.
                if (ResourceMenu.handleInput(key)) {
                    hudVisible = false;
                    setScreen(6);
                    exitRequested = false;
                    dirty = true;
                    break;
                }
                ResourceMenu.paint(graphics);
                break;
            default:
                break;
        }
        // fastDrop asks for a full repaint for a single tick, so it is cleared here after the
        // screen has handled it.
        fastDrop = false;
    }
}
