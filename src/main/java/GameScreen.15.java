/*
 * Runs one step of the game states that sit outside the main play loop: a pipe-rotation board
 * (states 9 to 14), a scripted sequence with its own mini game (21 to 23), a balance mini game (58
 * to 60), the HUD slide transitions (29 to 32), a level action menu (45), the front-end screens
 * with loading, splash, link and confirm pages (48), the pause menu (49) and a 24-entry level list
 * (50). Every path reads and writes the shared static fields, draws into the static Graphics and
 * returns, so all progress is carried in those fields between calls. gameState and subState pick
 * the branch, initialized and stateReady mark the first pass through a state, and setGameState
 * hands control on. Each mini game goes through the same order: intro screen, one-time load, play,
 * result, then a loading screen that unloads resources step by step before returnToAlbum. Timers
 * are int snapshots of currentTime, and the pause menu shifts them forward by the paused span on
 * resume.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also implements Runnable; nearly all of its state is static, so the fields below are
 * shared by every update and drawing routine and keep their values across frames and state
 * changes.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Top-level state that updateSpecialStates switches on; within this method it is changed
     * through setGameState everywhere except the new-game confirm path, which assigns 6 to it
     * directly.
     */
    static int gameState;
    static int loadStep;
    /**
     * When set, the pipe and result states repaint their background or overlay before the frame's
     * partial updates; the pause menu sets it on entry and again on resume so the restored state
     * repaints fully.
     */
    static boolean fullRedraw;
    /**
     * Tested by intro and menu states to drop back into their first-pass setup, by clearing
     * stateReady or initialized, so the whole screen is drawn again on the next call.
     */
    static boolean repaintRequested;
    static Unit[] units;
    static AnimSprite[] animSprites;
    static boolean optionsOpened;
    /**
     * Second-level state used inside gameState 45, 48, 49 and 59; it is also restored from
     * pauseReturn when the pause menu resumes and from transitionSubState when a reverse
     * transition ends.
     */
    static int subState;
    /**
     * Where the menu loader in subState 102 continues when no splash is shown; subState 166 reads
     * -1 here as "the confirm dialog exits the application" and any other value as "start a new
     * game".
     */
    static int nextSubState;
    /**
     * Set to -10000 together with targetY when the balance game starts; -1 is only the initial
     * value.
     */
    static int targetX = -1;
    static int targetY = -1;
    static int idleCounter = 0;
    static int menuOffset;
    /**
     * Set when the hidden key sequence in gameState 48 has reached step 6 and the key at index 6
     * is pressed again.
     */
    static boolean cheatEnabled;
    static int scrollOffset;
    static int selectedItem;
    static SpriteSheet[] hudSheets;
    static SpriteSheet[] mapSheets;
    static SpriteSheet[] actorSheets;
    static SpriteSheet[] effectSheets;
    static SpriteSheet[] popupSheets;
    static SpriteSheet[] menuSheets;
    static AnimSprite[] interfaceSprites;
    /**
     * fonts[0] draws every string in this method; its images 2 and 3 are released right before the
     * level select load to free memory.
     */
    static SpriteSheet[] fonts;
    static boolean paused = false;
    /**
     * Entry 0 is drawn centred while the menu pack loads, entry 2 marks the selected answer of the
     * sound question, and entries 3 and 4 form the first splash page; 0, 3 and 4 are dropped once
     * the second splash page is dismissed.
     */
    static Image[] splashImages;
    static Image[] iconImages;
    static boolean soundOn;
    static int frameCount;
    static boolean vibrationOn;
    static boolean hudVisible;
    static boolean mapVisible;
    static boolean cursorVisible;
    static int cursorFrame;
    static int currentActor;
    static int currentUnit;
    static int unitCount;
    static boolean menuAnimating;
    static boolean dialogOpen;
    static int dialogTimer;
    static int viewX;
    static int viewY;
    static boolean viewLocked;
    static int savedSubState;
    /**
     * First-pass flag of the current subState: most branches run their setup while it is false,
     * set it to true, and clear it again whenever they move to another subState so the next one
     * also gets its setup.
     */
    static boolean initialized;
    static boolean textScrolling;
    /**
     * First-pass flag of the mini game and unload states: while false the state draws its intro or
     * loading screen, sets the flag and returns, so that screen is shown before the slower loading
     * or unloading runs on the next call.
     */
    static boolean stateReady;
    static int textOffset;
    static short[] textIndices;
    static boolean hintShown;
    static int hintTimer;
    static int subStateStartTime;
    static boolean tutorialActive;
    /**
     * Moment the current state was entered from a transition; the mini game intro states show only
     * a loading message for the first 1000 ms after it.
     */
    static int transitionTime;
    /**
     * Set once the current mini game's resources are loaded, so the intro screen loads only once
     * and accepts the confirm key only afterwards; cleared again when pipe play starts.
     */
    static boolean miniGameLoaded;
    static int scoreValue;
    static int scoreTarget;
    static int bonusValue;
    static int bonusTarget;
    static int comboCount;
    static boolean showArrows = false;
    static boolean arrowUp;
    static boolean arrowDown;
    static boolean arrowLeft;
    static boolean arrowRight;
    static int popupType;
    static boolean popupVisible;
    static int chapterStartTime;
    static boolean chapterShown;
    static boolean endingShown = false;
    static boolean transitionRunning = false;
    static boolean showPressKey = false;
    static int loadingFrame;
    static int levelEnterTime = 0;
    static boolean resultShown;
    static boolean soundEnabled;
    static boolean unitBusy;
    static int popupTime;
    static boolean notEnoughPopup;
    static boolean showLevelIntro = false;
    /**
     * Working slots of the balance game: [0] points, [1] run time in ms, [2] balance value kept
     * within -127..127, [5] drift direction of +1 or -1, [6] tutorial page counter, [7] drift kept
     * within -15..15, [8] push kept within -22..22, [9] time accumulated toward the next tick,
     * [10] time the drift has followed its direction, [11] balance timer kept within -1000..1000
     * and [12] tick period in ms.
     */
    static int[] saloonState = new int[13];
    /**
     * Time base for the balance game's tutorial pages and its end message; compared against
     * currentTime as a long.
     */
    static long saloonTimer;
    static boolean firstLinkOpened = false;
    static boolean secondLinkOpened = false;
    static int savedCounter = 0;
    static int savedStage = 0;
    static int stepTime;
    static boolean chapterMusicStarted;
    static int cheatStep;
    static int cheatLevel;
    static int chapterIndex;
    static int chapterPage;
    /**
     * Page numbers shown one after another in subState 164; the end of the array or a zero entry
     * ends the sequence and starts the level load.
     */
    static byte[] chapterPages = {0, 0, 0, 0, 0};
    static boolean chapterSkipped;
    static boolean chapterReady;
    static boolean showSplash;
    /**
     * After loadSaveData, entries 7 and 6 are copied into savedCounter and savedStage, but only
     * when freshStart is false.
     */
    static int[] savedValues = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean fullRepaint = true;
    /**
     * Lowered by one, never below zero, when the pause menu resumes into gameState 35.
     */
    static int retryCount;
    static boolean showProgress;
    static boolean linkFinished;
    static boolean freshStart;
    static boolean continueGame;
    /**
     * Records which main-menu entry opened the question in subState 173: 0 for the first entry, 1
     * for the level select entry; it decides where the second answer leads after the progress is
     * reset.
     */
    static int confirmAction;
    static int playTime;
    /**
     * Start of the running play-time span, or 0 when no span is running; the pause menu folds the
     * span into playTime on entry and restarts it on resume.
     */
    static int playTimeStart;
    /**
     * One bit per unit; when quitting from the pause menu, every unit whose bit is clear has
     * animation 0 set on its first sprite.
     */
    static byte[] unlockedMask;
    static int pipePhase;
    static int levelIntroStep;
    static int tutorialStep;
    static boolean hudExpanded;
    static int[] menuOffsets;
    static boolean highlightActive;
    static int selectScroll;
    static boolean selectRedraw;
    static int lastMiniGame;
    static int indicatorFrame;
    static boolean indicatorVisible;
    static boolean popupActive;
    static int menuChoice;
    static int menuTime;
    static int aboutScroll;
    /**
     * Highlighted entry of whichever menu is active; the pause flow also stores -1 or -2 here to
     * remember whether the confirm dialog was opened by "quit to menu" or by "exit".
     */
    static byte menuIndex;
    static byte prevMenuIndex;
    static int pauseStartTime;
    static int scoreCounter;
    static int pageIndex;
    static boolean menuRedraw;
    static boolean submenuActive;
    static boolean titleVisible;
    static boolean titleAnimating;
    /**
     * A first byte of 2 or more is treated as existing progress: the main menu then starts on
     * entry 1, lets entry 1 be selected, and makes entry 0 ask for confirmation first.
     */
    static byte[] saveHeader;
    /**
     * Snapshot taken before pausing: [0] gameState, [1] subState, [2] 1 if initialized was set,
     * [3] menuIndex; resuming restores all four.
     */
    static int[] pauseReturn;
    /**
     * Value drawn by drawLoadingScreen; the menu loader derives it as 100 * loadStep / 2 / 10, so
     * load steps 1, 2 and 3 give 5, 10 and 15.
     */
    static int loadingProgress;
    static boolean loadingDone;
    static boolean hintVisible;
    /**
     * When non-null at the moment the player quits from the pause menu, releaseMiniGame is called
     * before the menu reloads.
     */
    static int[] miniGameData;
    static boolean dialogVisible;
    static boolean transitionDone;
    /**
     * State that the forward transition hands over to when it finishes in gameState 31, and the
     * reverse one in gameState 32.
     */
    static int transitionTarget;
    /**
     * subState restored when the reverse transition in gameState 32 completes.
     */
    static int transitionSubState;
    static int pendingSelection;
    /**
     * Step counter for unloadStepResources; the unload loops here start it at 0 and spin until it
     * becomes -1, so they rely on unloadStepResources setting -1 when it has nothing left to
     * release.
     */
    static byte unloadStep;
    /**
     * Tile bytes of the pipe board, 7 per row, addressed as row * 7 + col; the cursor limits of
     * rows 0 to 3 and columns 0 to 6 keep every index within 0..27.
     */
    static byte[] pipeBoard;
    static boolean inputLocked;
    /**
     * currentTime of the last cursor move or action; inputLocked clears once 300 ms have passed
     * since it.
     */
    static int inputLockTime;
    static int cursorRow;
    static int cursorCol;
    /**
     * Cell the cursor occupied before the latest move; the play frame erases the cursor there and
     * then copies the current cell into it.
     */
    static int prevRow;
    static int prevCol;
    /**
     * Asks the next play frame to redraw the board in its true mode plus the flow; set after every
     * action and on a full redraw.
     */
    static boolean boardDirty;
    static boolean timerDirty;
    static boolean tickPlayed;
    /**
     * True on the frames where the timer is drawn in its warning look during the last part of the
     * round.
     */
    static boolean timerWarning;
    static boolean piecesDirty;
    /**
     * Milliseconds since pipeStartTime, recomputed each play frame; the round is lost after 50 000
     * and the timer warns after 25 000.
     */
    static int pipeElapsed;
    /**
     * currentTime when pipe play began; a retry sets it to -1, and because the time bar and the
     * 50-second timeout both require a positive start, a retried board has no time limit.
     */
    static int pipeStartTime;
    /**
     * 0 makes the action key rotate the tile under the cursor, 1 makes it place the current piece
     * and draw the next; the load step here sets 0.
     */
    static int pipeMode;
    static int pieceType;
    static int pipeBonus;
    static boolean levelLost;
    static boolean resultAnimDone;
    static int resultTime;
    /**
     * Result of the round: true when the path trace succeeds, false on timeout or after the loss
     * animation; the result states 11 and 13 branch on it.
     */
    static boolean levelWon;
    static int gameClockStart;
    /**
     * Indexed with currentActor - 1, so actor numbers start at 1; a true entry makes the level
     * menu in gameState 45 run its cursor automatically.
     */
    static boolean[] actorCompleted;
    /**
     * Selects the branch of gameState 22: 0 plays the timed scene, 1 and 2 are two closing
     * sequences that count frames in tomTick and end with a message box whose confirm leads to
     * state 23.
     */
    static int tomPhase;
    static int tomSceneTime;
    static int tomTick;
    static int tomAnimDelay;
    static int tomStartTime;
    static int tomTextY;
    static int tomX;
    static int tomY;
    static int tomFrameIndex;
    /**
     * Both tile arrays are cleared when the pause menu resumes into gameState 35.
     */
    static boolean[] tilesVisited;
    static boolean[] tilesMarked;
    /**
     * Set to 45 and 158 with returnSubState before the level menu hands off to gameState 46, so
     * that state knows to come back to the menu's closing step.
     */
    static int returnState;
    static int returnSubState;
    /**
     * Entry the level menu cursor walks to by itself when the actor is completed; -1 means there
     * is no target and the menu cancels instead.
     */
    static int autoSelectTarget;
    static Graphics graphics;
    /**
     * Per-key state read by index; this method takes a negative entry as the trigger for one-shot
     * actions such as confirm and menu steps, and a positive entry for held movement in the pipe
     * and balance games.
     */
    static byte[] keyStates;
    /**
     * Milliseconds of the last frame; the balance game adds it to its run time, tick and balance
     * timers.
     */
    static long frameDelta;
    static long currentTime;

    /**
     * Dispatches on gameState and performs one step of that state: read keyStates, draw, and
     * possibly set gameState or subState for the next call. Exceptions from the loaders and draw
     * helpers propagate, except in the menu load step, which prints its own exception and retries
     * the same step on the next call.
     */
    final void updateSpecialStates() throws Exception
    {
        switch (gameState)
        {
            // Pipe game intro: during the first second after transitionTime only a loading message
            // is shown, then the intro panel is drawn once, the board is loaded on the following
            // call, and the intro is redrawn each call until confirm starts play.
            case 9:
                if (elapsedSince(transitionTime) < 1000)
                {
                    showLoadingMessage(GloftDEHO.getString(52), true);
                    stateReady = false;
                    return;
                }
                // A full redraw request sends this state back through the first-pass intro drawing
                // on this same call.
                if (fullRedraw)
                {
                    stateReady = false;
                }
                if (!stateReady)
                {
                    drawMiniGameIntro(97, 231, 12, 98, 13, 99, true, 9);
                    stateReady = true;
                    return;
                }
                if (!miniGameLoaded)
                {
                    // Loading and board setup run only once per visit because miniGameLoaded
                    // guards them; System.gc follows the load to reclaim memory before the board
                    // arrays are built.
                    loadPipeGame();
                    System.gc();
                    pipeMode = 0;
                    initPipeBoard();
                    // The cursor starts in the last row and last column, and prevRow/prevCol match
                    // it so no stale cursor is erased on the first play frame.
                    cursorRow = 3;
                    cursorCol = 6;
                    prevRow = 3;
                    prevCol = 6;
                    // Connections are computed before the two tracePipePath calls, which run
                    // between the same two corner cells in opposite directions, so the flow drawn
                    // on the first play frame already matches the starting tiles.
                    updatePipeConnections();
                    tracePipePath(6, 3, 1, 0, 0, 4);
                    tracePipePath(0, 0, 4, 6, 3, 1);
                    miniGameLoaded = true;
                    Debug.log("**** AFTER LOADING MIKE MINIGAME ****");
                }
                drawMiniGameIntro(97, 231, 12, 98, 13, 99, false, 9);
                // Confirm is only accepted once loading has finished; it switches to play, clears
                // the round flags, records pipeStartTime and draws every layer once, so later play
                // frames only have to redraw what is marked dirty.
                if (keyStates[5] < 0 && miniGameLoaded)
                {
                    setGameState(10);
                    stateReady = false;
                    miniGameLoaded = false;
                    boardDirty = true;
                    timerDirty = false;
                    levelLost = false;
                    inputLocked = false;
                    pipePhase = 0;
                    pipeBonus = 0;
                    pipeStartTime = (int) currentTime;
                    drawPipeBackground(false, false);
                    drawPipeTimer(0, false);
                    drawPipeBoard(false);
                    drawPipeFlow(0);
                    drawPipeCursor(cursorRow, cursorCol);
                    drawPipeTimeBar(0);
                    // The piece slot and current piece exist only in placement mode, so they are
                    // drawn only when pipeMode is 1.
                    if (pipeMode == 1)
                    {
                        drawPieceSlot(-1, 1, false);
                        drawPiece(-1, 1, pieceType);
                    }
                    drawSoftKeys();
                    drawDialogFrame();
                    fullRepaint = false;
                    return;
                }
                break;
            // Pipe game play frame: redraw the dirty layers, handle at most one input, then test
            // for a win, the timeout and the exit key. Every move or action sets inputLocked,
            // which clears after 300 ms, so a held direction moves the cursor at most about three
            // cells per second.
            case 10:
                if (fullRedraw)
                {
                    drawPipeBackground(false, false);
                    timerDirty = true;
                    boardDirty = true;
                }
                // With timing disabled by a retry, the exit key leads to unload state 14; the exit
                // check further down does the same in every case.
                if (pipeStartTime <= -1 && keyStates[13] < 0)
                {
                    stateReady = false;
                    setGameState(14);
                }
                // Example: a start of 10 000 and a currentTime of 36 050 give 26 050 ms, which is
                // past the 25-second mark used by the timer warning.
                pipeElapsed = (int) (currentTime - pipeStartTime);
                if (inputLocked && (int) (currentTime - inputLockTime) >= 300)
                {
                    inputLocked = false;
                }
                // after 25 seconds the timer flashes once per second
                if (pipeStartTime != -1 && pipeStartTime >= 0 && pipeElapsed % 1000 < 100 && pipeElapsed > 25000)
                {
                    // The warning look is drawn during the first 100 ms of each second: with 26
                    // 050 ms, 26 050 % 1000 is 50, below 100, so this frame draws the warning and
                    // clears tickPlayed.
                    timerDirty = true;
                    tickPlayed = false;
                    timerWarning = true;
                }
                else if (!tickPlayed)
                {
                    // tickPlayed lets the plain timer be redrawn only once after each warning
                    // frame instead of on every frame.
                    timerDirty = true;
                    tickPlayed = true;
                    timerWarning = false;
                }
                if (timerDirty)
                {
                    // Whenever the timer changes, the board in its false mode and the flow are
                    // painted again after it; boardDirty below asks for the board in its true mode
                    // instead.
                    drawPipeTimer(pipeElapsed, timerWarning);
                    drawPipeBoard(false);
                    drawPipeFlow(pipeElapsed);
                    timerDirty = false;
                }
                if (boardDirty)
                {
                    drawPipeBoard(true);
                    drawPipeFlow(pipeElapsed);
                    boardDirty = false;
                }
                // After a move the cursor is erased at its old cell first, then the old position
                // is brought up to date so it is erased only once.
                if (prevCol != cursorCol || prevRow != cursorRow)
                {
                    erasePipeCursor(prevRow, prevCol);
                    prevCol = cursorCol;
                    prevRow = cursorRow;
                }
                animatePipes();
                if (levelLost)
                {
                    // On a lost round the background is painted in its loss form, and in placement
                    // mode the piece slot is marked dirty so it reappears on top of it.
                    drawPipeBackground(true, true);
                    if (pipeMode == 1)
                    {
                        piecesDirty = true;
                    }
                }
                graphics.setClip(0, 0, 320, 225);
                if (piecesDirty)
                {
                    drawPieceSlot(-1, 1, false);
                    drawPiece(-1, 1, pieceType);
                    piecesDirty = false;
                }
                // The cursor is erased and drawn again at its current cell on every frame, not
                // only after a move.
                erasePipeCursor(cursorRow, cursorCol);
                drawPipeCursor(cursorRow, cursorCol);
                // The time bar is drawn only while timing is active, that is, with a positive
                // start time.
                if (pipeStartTime != -1 && pipeStartTime > 0)
                {
                    drawPipeTimeBar(pipeElapsed);
                }
                drawPipeProgress(pipeElapsed);
                if (!inputLocked)
                {
                    // Key 4 moves right and key 3 left within columns 0 to 6, key 1 and key 2 move
                    // between rows 0 to 3; at an edge the cursor stays put but input is still
                    // locked for 300 ms.
                    if (keyStates[4] > 0)
                    {
                        if (cursorCol < 6)
                        {
                            prevCol = cursorCol;
                            cursorCol++;
                        }
                        inputLocked = true;
                        inputLockTime = (int) currentTime;
                    }
                    else if (keyStates[3] > 0)
                    {
                        if (cursorCol > 0)
                        {
                            prevCol = cursorCol;
                            cursorCol--;
                        }
                        inputLocked = true;
                        inputLockTime = (int) currentTime;
                    }
                    else if (keyStates[1] > 0)
                    {
                        if (cursorRow > 0)
                        {
                            prevRow = cursorRow;
                            cursorRow--;
                        }
                        inputLocked = true;
                        inputLockTime = (int) currentTime;
                    }
                    else if (keyStates[2] > 0)
                    {
                        if (cursorRow < 3)
                        {
                            prevRow = cursorRow;
                            cursorRow++;
                        }
                        inputLocked = true;
                        inputLockTime = (int) currentTime;
                    }
                    else if (keyStates[5] < 0)
                    {
                        // The action key either rotates the tile under the cursor, written back at
                        // row * 7 + col (row 2, column 5 is index 19), or places the current piece
                        // and draws the next; connections are then recomputed and the first trace
                        // decides the win.
                        if (pipeMode == 0)
                        {
                            pipeBoard[cursorRow * 7 + cursorCol] = rotateTile(pipeBoard[cursorRow * 7 + cursorCol], 1);
                        }
                        else if (pipeMode == 1)
                        {
                            placePiece(cursorCol, cursorRow);
                            nextPiece();
                            piecesDirty = true;
                        }
                        updatePipeConnections();
                        if (tracePipePath(6, 3, 1, 0, 0, 4))
                        {
                            // A successful trace ends the round as a win: resultTime is stamped,
                            // the cursor and progress display are cleared, and the result setup in
                            // state 12 runs on the next call.
                            levelWon = true;
                            resultTime = (int) currentTime;
                            erasePipeCursor(cursorRow, cursorCol);
                            drawPipeProgress(0);
                            setGameState(12);
                        }
                        inputLocked = true;
                        inputLockTime = (int) currentTime;
                        // The reverse trace runs after every action, whether or not the round was
                        // won, and the board is marked dirty so the next frame shows the new flow.
                        tracePipePath(0, 0, 4, 6, 3, 1);
                        boardDirty = true;
                    }
                }
                if (keyStates[13] < 0)
                {
                    stateReady = false;
                    setGameState(14);
                }
                // After 50 seconds of timed play the round is lost; a retried board, with
                // pipeStartTime at -1, never reaches this.
                if (pipeElapsed > 50000 && pipeStartTime != -1 && pipeStartTime > 0)
                {
                    levelWon = false;
                    setGameState(12);
                }
                graphics.setClip(0, 0, 320, 225);
                drawSoftKeys();
                drawSoftKeyBar(false, 18);
                finishFrame();
                return;
            // Result screen: after a win it shows the win or lose message and waits for confirm or
            // exit; after a loss it waits 2 seconds and then offers a two-entry menu where entry 0
            // retries the board and entry 1 leaves.
            case 11:
                {
                    // On a full redraw only the overlay, plus the dialog frame when there was no
                    // win, is painted this call; the content follows on the next call.
                    if (fullRedraw)
                    {
                        drawLoadingOverlay();
                        if (!levelWon)
                        {
                            drawDialogFrame();
                        }
                        return;
                    }
                    // menuShown stays 0 until the choice menu has been drawn this frame, so
                    // confirm cannot act on a menu the player has not seen yet.
                    int menuShown = 0;
                    // resultTime is stamped only on the first pass, which starts the 2-second wait
                    // before the menu appears.
                    if (!initialized)
                    {
                        initialized = true;
                        resultTime = (int) currentTime;
                    }
                    if (levelWon)
                    {
                        drawPipeBackground(true, false);
                        graphics.setClip(0, 16, 320, 54);
                        prepareDialog();
                        drawDialog(false, 73, false);
                        if (!resultShown)
                        {
                            resultShown = true;
                        }
                        if (!levelLost)
                        {
                            drawWinMessage();
                        }
                        else
                        {
                            drawLoseMessage();
                        }
                        pipePhase = 10;
                        if (keyStates[13] < 0)
                        {
                            stateReady = false;
                            setGameState(14);
                        }
                    }
                    else
                    {
                        updateResultAnimation();
                        if (elapsedSince(resultTime) > 2000)
                        {
                            inputLocked = false;
                            menuShown = 1;
                            graphics.setClip(0, 0, 320, 225);
                            // Up from entry 0 wraps to 1 and down uses (menuChoice + 1) % 2, so
                            // the two entries alternate in both directions.
                            drawChoiceMenu(215, true, 156, 2, menuChoice, -1, 88, 140, 144, true, 0);
                            if (keyStates[1] < 0)
                            {
                                menuChoice--;
                                if (menuChoice < 0)
                                {
                                    menuChoice = 1;
                                }
                            }
                            else if (keyStates[2] < 0)
                            {
                                menuChoice = (menuChoice + 1) % 2;
                            }
                            drawCharacter(false, false);
                        }
                    }
                    graphics.setClip(0, 0, 320, 225);
                    if (levelWon)
                    {
                        drawSoftKeys();
                        graphics.translate(0, -16);
                        drawCharacter(false, false);
                        graphics.translate(0, 16);
                        drawSoftKeyBar(false, 18);
                    }
                    // Confirm is accepted either on the win screen or on the loss screen once the
                    // choice menu is showing.
                    if (keyStates[5] < 0 && (!levelWon && menuShown != 0 || levelWon))
                    {
                        // Retry keeps the current tiles: timing is disabled with -1, the flow is
                        // traced again from the board as it is, and the board is repainted before
                        // play resumes.
                        if (!levelWon && menuChoice != 1)
                        {
                            pipeStartTime = -1;
                            levelLost = false;
                            setGameState(10);
                            updatePipeConnections();
                            tracePipePath(6, 3, 1, 0, 0, 4);
                            tracePipePath(0, 0, 4, 6, 3, 1);
                            drawPipeBackground(false, false);
                            drawPipeTimer(0, false);
                            drawPipeBoard(false);
                        }
                        else
                        {
                            // Leaving goes through unload state 14 after the input state is reset.
                            resetInput();
                            graphics.translate(graphics.getTranslateX(), graphics.getTranslateY());
                            setGameState(14);
                        }
                    }
                    finishFrame();
                    return;
                }
            // One-shot step between the round and its result: the final board and flow are drawn
            // at the last elapsed time, result flags are cleared, a small two-colour strip is
            // painted within the clip at x 224 to 240, and state 13 takes over on the next call.
            case 12:
                {
                    initResultScreen();
                    tracePipePath(0, 0, 4, 6, 3, 1);
                    drawPipeBoard(false);
                    drawPipeFlow(pipeElapsed);
                    drawResultBoard();
                    resetInput();
                    setCharacterAnimation(0, 0, 99, 0, 3);
                    resultShown = false;
                    levelLost = false;
                    popupActive = false;
                    graphics.setClip(224, 180, 16, 29);
                    graphics.setColor(6336728);
                    graphics.fillRect(229, 180, 6, 29);
                    graphics.setColor(11591928);
                    graphics.fillRect(230, 180, 4, 29);
                    graphics.setClip(0, 0, 320, 225);
                    updatePipeConnections();
                    setGameState(13);
                    drawSoftKeys();
                    drawSoftKeyBar(false, 18);
                    finishFrame();
                    return;
                }
            // After a win, the result bar runs until updateResultBar returns true, then a second
            // small strip is painted and state 11 shows the message; after a loss, the result
            // animation runs until resultAnimDone, and state 11 opens with menu entry 0, the
            // retry, preselected.
            case 13:
                if (fullRedraw)
                {
                    // A full redraw paints only the overlay on this call and the result continues
                    // on the next.
                    drawLoadingOverlay();
                    return;
                }
                if (levelWon)
                {
                    if (updateResultBar())
                    {
                        graphics.setColor(6336728);
                        graphics.fillRect(85, 71, 6, 13);
                        graphics.setColor(11591928);
                        graphics.fillRect(86, 71, 4, 13);
                        setGameState(11);
                    }
                    drawSoftKeyBar(false, 18);
                    if (keyStates[13] < 0)
                    {
                        stateReady = false;
                        setGameState(14);
                    }
                }
                else
                {
                    updateResultAnimation();
                    if (resultAnimDone)
                    {
                        levelWon = false;
                        resultTime = (int) currentTime;
                        menuChoice = 0;
                        tickPlayed = false;
                        setGameState(11);
                    }
                }
                finishFrame();
                return;
            // Pipe game unload: the first call shows the loading screen at progress 1 and returns
            // so it is visible; the next call releases everything in one loop and returns to the
            // album.
            case 14:
                fullRepaint = false;
                if (!stateReady)
                {
                    graphics.setClip(0, 0, 320, 225);
                    loadingDone = false;
                    loadingProgress = 1;
                    drawLoadingScreen(false, false);
                    stateReady = true;
                    return;
                }
                // release the mini game step by step until the unloader reports -1
                unloadStep = 0;
                while (unloadStep != -1)
                {
                    // The whole unload runs inside this one call, so the loading screen is not
                    // updated between steps.
                    unloadStepResources(false);
                }
                Debug.log("AFTER MASSIVE UNLOADING AFTER PIPE GAME");
                returnToAlbum();
                return;
            // Intro of the second mini game, following the same pattern as state 9: one second of
            // loading message, the intro panel drawn once, a one-time load, then the intro redrawn
            // until confirm; a repaint request also sends it back to the first pass.
            case 21:
                if (repaintRequested)
                {
                    stateReady = false;
                }
                if (elapsedSince(transitionTime) < 1000)
                {
                    showLoadingMessage(GloftDEHO.getString(52), true);
                    stateReady = false;
                    return;
                }
                if (!stateReady)
                {
                    drawMiniGameIntro(101, 230, 15, 102, 13, 103, true, 9);
                    stateReady = true;
                    return;
                }
                if (!miniGameLoaded)
                {
                    loadTomGame();
                    System.gc();
                    miniGameLoaded = true;
                }
                drawMiniGameIntro(101, 230, 15, 102, 13, 103, false, 9);
                if (keyStates[5] < 0 && miniGameLoaded)
                {
                    // initTomGame prepares the scene and tomStartTime becomes the time base of
                    // phase 0; the pause menu shifts it by the paused span.
                    setGameState(22);
                    initTomGame();
                    tomStartTime = (int) currentTime;
                    fullRepaint = false;
                    return;
                }
                break;
            // Phase 0 is driven by the time elapsed since tomStartTime, while phases 1 and 2 count
            // frames in tomTick, so their timing depends on the frame rate.
            case 22:
                {
                    if (tomPhase == 0)
                    {
                        updateTomIntro(elapsedSince(tomStartTime));
                        drawTomScene(elapsedSince(tomStartTime), true);
                        graphics.setClip(0, 0, 320, 225);
                        drawTomForeground();
                        updateTomStars(elapsedSince(tomStartTime));
                    }
                    else if (tomPhase == 1)
                    {
                        tomTextY = 170;
                        showPressKey = true;
                        graphics.setClip(0, 0, 320, 225);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 225);
                        drawTomScene(tomSceneTime, false);
                        graphics.setClip(0, 0, 320, 225);
                        // Phase 1 shows the sprite and message for ticks 0 to 40, 41 frames in
                        // all, then switches to a message box that waits for confirm.
                        if (tomTick <= 40)
                        {
                            tomFrameIndex = 9;
                            tomAnimDelay = 10;
                            drawSprite(graphics, 26, 3, 0, 225, interfaceSprites, true);
                            showMessage(105, 0, 0, true);
                            dialogVisible = true;
                            showArrows = false;
                        }
                        else
                        {
                            showArrows = false;
                            drawMessageBox(108, 0);
                            if (keyStates[5] < 0)
                            {
                                stateReady = false;
                                setGameState(23);
                            }
                            // fonts[0] draws string 9 near the bottom while the message box waits
                            // for confirm.
                            fonts[0].drawString(graphics, GloftDEHO.getString(9), 160, 215, 3, 1, true);
                        }
                        drawSoftKeyBar(false, 18);
                        tomTick++;
                    }
                    else if (tomPhase == 2)
                    {
                        tomTextY = 170;
                        showPressKey = true;
                        graphics.setClip(0, 0, 320, 225);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 225);
                        drawTomScene(tomSceneTime, false);
                        graphics.setClip(0, 0, 320, 225);
                        // Phase 2 bounces tomY by 10 per frame: ticks 0 to 2 move it up 30, ticks
                        // 3 and 4 down 20, ticks 5 and 6 up 20, ticks 7 to 9 down 30, so it ends
                        // where it started; afterwards tomX moves 4 per frame until it passes 330.
                        if (tomTick <= 2)
                        {
                            tomY -= 10;
                        }
                        else if (tomTick <= 4)
                        {
                            tomY += 10;
                        }
                        else if (tomTick <= 6)
                        {
                            tomY -= 10;
                        }
                        else if (tomTick <= 9)
                        {
                            tomY += 10;
                        }
                        else if (tomX <= 330)
                        {
                            tomX += 4;
                        }
                        else if (tomTick <= 50)
                        {
                            tomFrameIndex = 9;
                            tomAnimDelay = 10;
                            drawSprite(graphics, 26, 4, 0, 225, interfaceSprites, true);
                            showMessage(106, 0, 0, true);
                            showArrows = false;
                        }
                        else
                        {
                            drawMessageBox(107, 0);
                            if (keyStates[5] < 0)
                            {
                                stateReady = false;
                                setGameState(23);
                            }
                            fonts[0].drawString(graphics, GloftDEHO.getString(9), 160, 215, 3, 1, true);
                        }
                        drawSoftKeyBar(false, 18);
                        tomTick++;
                    }
                    // The dialog is drawn on top of whichever phase ran, as long as dialogVisible
                    // is set.
                    if (dialogVisible)
                    {
                        prepareDialog();
                        drawDialog(true, 225, true);
                    }
                    // The exit key leaves this mini game through state 14's unload loop.
                    if (keyStates[13] < 0)
                    {
                        stateReady = false;
                        setGameState(14);
                        return;
                    }
                    break;
                }
            // Unload of the second mini game: same two-call pattern as state 14, but with progress
            // 0 and releaseMiniGame called before the step-by-step unload.
            case 23:
                fullRepaint = false;
                if (!stateReady)
                {
                    graphics.setClip(0, 0, 320, 225);
                    loadingDone = false;
                    loadingProgress = 0;
                    drawLoadingScreen(false, false);
                    stateReady = true;
                    return;
                }
                releaseMiniGame();
                unloadStep = 0;
                while (unloadStep != -1)
                {
                    unloadStepResources(false);
                }
                Debug.log("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                returnToAlbum();
                return;
            // Starts the forward slide, takes one step right away if it is not already done,
            // paints the HUD and status bar in full, and lets state 31 keep stepping on later
            // calls.
            case 29:
                pendingSelection = -1;
                startTransition(1);
                if (!transitionDone)
                {
                    stepTransition(1);
                }
                drawHud(true, false);
                drawStatusBar(true);
                setGameState(31);
                return;
            // Starts the reverse slide; the world is painted once behind it if it has not been
            // yet, and state 32 keeps stepping on later calls.
            case 30:
                startTransition(-1);
                highlightActive = false;
                hintVisible = false;
                if (!initialized)
                {
                    initialized = true;
                    World.paint(graphics);
                }
                if (!transitionDone)
                {
                    stepTransition(-1);
                }
                tutorialStep = 0;
                drawHud(true, hudExpanded);
                drawStatusBar(true);
                setGameState(32);
                return;
            // Steps the forward slide and repaints only the 20-pixel top bar, the HUD in the right
            // half and the status bar in the left. When it finishes, transitionTime is stamped,
            // which is what the mini game intros measure their one second from.
            case 31:
                if (!transitionDone)
                {
                    stepTransition(1);
                    graphics.setClip(160, 0, 160, 20);
                    drawHud(false, hudExpanded);
                    graphics.setClip(0, 0, 160, 20);
                    drawStatusBar(false);
                    return;
                }
                transitionTime = (int) currentTime;
                tutorialStep = 0;
                setGameState(transitionTarget);
                return;
            // Steps the reverse slide like state 31; when done it restores transitionSubState,
            // clears the first-pass flags and stamps subStateStartTime so the restored state
            // starts its own setup and timing afresh.
            case 32:
                if (!initialized)
                {
                    initialized = true;
                    World.paint(graphics);
                }
                if (!transitionDone)
                {
                    stepTransition(-1);
                    graphics.setClip(160, 0, 160, 20);
                    drawHud(false, hudExpanded);
                    graphics.setClip(0, 0, 160, 20);
                    drawStatusBar(false);
                    return;
                }
                // The clip keeps only the play area between the top and bottom bars, y 20 to 205,
                // for the state being entered.
                graphics.setClip(0, 20, 320, 185);
                setGameState(transitionTarget);
                transitionRunning = false;
                initialized = false;
                subState = transitionSubState;
                nextSubState = -1;
                subStateStartTime = (int) currentTime;
                stateReady = false;
                return;
            // Level action menu with entries 0 to 5. actorDone is read once at the top, so the
            // automatic cursor mode stays fixed for the whole call even if an action changes the
            // actor's entry.
            case 45:
                {
                    boolean actorDone = actorCompleted[currentActor - 1];
                    switch (subState)
                    {
                        case 157:
                            {
                                // First-pass setup: the cursor starts on entry 0, the step timer
                                // is stamped, and autoSelectTarget is cleared to -1.
                                if (!initialized)
                                {
                                    showArrows = false;
                                    popupActive = false;
                                    initialized = true;
                                    menuChoice = 0;
                                    resetMenuAnimation(true);
                                    stepTime = (int) currentTime;
                                    autoSelectTarget = -1;
                                }
                                World.paint(graphics);
                                graphics.setClip(0, 0, 320, 225);
                                drawHud(true, hudExpanded);
                                drawStatusBar(true);
                                // For a completed actor, black bands cover y 20 to 35 and 190 to
                                // 205 before the banner is drawn.
                                if (actorCompleted[currentActor - 1])
                                {
                                    fillRect(0, 20, 320, 15, 0);
                                    fillRect(0, 190, 320, 15, 0);
                                    drawLevelBanner();
                                }
                                drawLevelIcons();
                                drawLevelList(currentActor, true);
                                drawLevelPanel(currentActor, 0, 0, actorCompleted[currentActor - 1], true, actorCompleted[currentActor - 1]);
                                // The menu scrolls each frame unless the actor is completed or key
                                // 14 is being pressed.
                                if (!actorCompleted[currentActor - 1] && keyStates[14] >= 0)
                                {
                                    scrollLevelMenu(false);
                                }
                                boolean confirmed = false;
                                int cancelled = 0;
                                if (actorDone)
                                {
                                    // the cursor walks by itself to the target entry
                                    if (autoSelectTarget == -1)
                                    {
                                        resetLevelMenu(true, true, true);
                                        menuAnimating = false;
                                    }
                                    // Every 500 ms the cursor moves one entry toward
                                    // autoSelectTarget and confirms when it arrives: a target of 3
                                    // from entry 0 reaches 3 after three steps and confirms on the
                                    // fourth, about 2 seconds in; with no target it cancels
                                    // instead.
                                    if ((int) (currentTime - stepTime) >= 500)
                                    {
                                        if (autoSelectTarget == -1)
                                        {
                                            cancelled = 1;
                                        }
                                        else if (autoSelectTarget > menuChoice)
                                        {
                                            menuChoice++;
                                        }
                                        else if (autoSelectTarget < menuChoice)
                                        {
                                            menuChoice--;
                                        }
                                        else
                                        {
                                            confirmed = true;
                                        }
                                        stepTime = (int) currentTime;
                                    }
                                }
                                else if (keyStates[1] < 0 && menuChoice > 0)
                                {
                                    menuChoice--;
                                }
                                else if (keyStates[2] < 0 && menuChoice < 5)
                                {
                                    menuChoice++;
                                }
                                else
                                {
                                    confirmed = keyStates[5] < 0;
                                    cancelled = keyStates[13] < 0 ? 1 : 0;
                                }
                                if (confirmed)
                                {
                                    int closeMenu = 1;
                                    // When checkLevelCost returns -1, a popup is shown and the
                                    // menu stays open; otherwise the chosen entry starts its
                                    // action.
                                    if (checkLevelCost(currentActor, menuChoice) == -1)
                                    {
                                        notEnoughPopup = true;
                                        popupTime = (int) currentTime;
                                        closeMenu = 0;
                                    }
                                    else
                                    {
                                        switch (menuChoice)
                                        {
                                            // Entry 0 starts the level intro in gameState 8 at
                                            // subState 55, recording progress value 10.
                                            case 0:
                                                setGameState(8);
                                                levelIntroStep = 1;
                                                initialized = false;
                                                showLevelIntro = true;
                                                subState = 55;
                                                nextSubState = 55;
                                                recordProgress(currentActor, 10, false);
                                                break;
                                            // Entry 1 puts the actor into mode 4, marks the unit
                                            // busy and opens gameState 8 at subState 64.
                                            case 1:
                                                setActorMode(4, false);
                                                unitBusy = true;
                                                setGameState(8);
                                                subState = 64;
                                                initialized = false;
                                                recordProgress(currentActor, 15, true);
                                                break;
                                            // Entry 2 works only while the unit is in mode 0: it
                                            // moves the unit, sets it walking in direction 8 for 3
                                            // steps and opens gameState 46 at subState 17,
                                            // returning to this menu's closing step afterwards. In
                                            // any other mode the menu stays open.
                                            case 2:
                                                if (units[currentUnit].mode == 0)
                                                {
                                                    moveUnit(currentUnit, 20);
                                                    setGameState(46);
                                                    subState = 17;
                                                    initialized = false;
                                                    units[currentUnit].moving = true;
                                                    units[currentUnit].direction = 8;
                                                    units[currentUnit].steps = 3;
                                                    returnState = 45;
                                                    returnSubState = 158;
                                                    recordProgress(currentActor, 20, true);
                                                    break;
                                                }
                                                closeMenu = 0;
                                                break;
                                            // Entry 3 sets up actor scene 5 and opens gameState 46
                                            // at subState 22, with the same return point as entry
                                            // 2.
                                            case 3:
                                                setupActorScene(5, 0);
                                                setGameState(46);
                                                subState = 22;
                                                initialized = false;
                                                returnState = 45;
                                                returnSubState = 158;
                                                recordProgress(currentActor, 25, true);
                                                break;
                                            // Entry 4 likewise requires mode 0 and opens gameState
                                            // 46 at subState 171; in any other mode the menu stays
                                            // open.
                                            case 4:
                                                if (units[currentUnit].mode == 0)
                                                {
                                                    setGameState(46);
                                                    subState = 171;
                                                    initialized = false;
                                                    returnState = 45;
                                                    returnSubState = 158;
                                                    recordProgress(currentActor, 30, true);
                                                    break;
                                                }
                                                closeMenu = 0;
                                                break;
                                            // Entry 5 leaves through the closing step without
                                            // starting anything.
                                            case 5:
                                                subState = 158;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // The menu is closed here only when an action was started;
                                    // cost failures and unit-mode refusals leave it open.
                                    if (closeMenu != 0)
                                    {
                                        closeLevelMenu();
                                    }
                                }
                                else if (cancelled != 0)
                                {
                                    subState = 158;
                                }
                                // The cursor is drawn every frame, in its confirmed look on the
                                // frame an entry is confirmed.
                                drawLevelCursor(confirmed);
                                return;
                            }
                        // Closing takes two calls: the first closes the menu and returns so the
                        // close is drawn, the second returns to gameState 8 at subState 53 and
                        // stamps levelEnterTime.
                        case 158:
                            if (!initialized)
                            {
                                initialized = true;
                                closeLevelMenu();
                                return;
                            }
                            setGameState(8);
                            levelEnterTime = (int) currentTime;
                            subState = 53;
                            initialized = false;
                            return;
                        default:
                            return;
                    }
                }
            // Front-end screens: loading, splash, sound question, title, main menu and its sub
            // screens, link browsing, chapter pages and confirm dialogs. Every subState that ends
            // with break continues into handleMenuTouch and the hidden key sequence below.
            case 48:
                switch (subState)
                {
                    case 101:
                        // Entry step: a white screen with splash image 0 is shown, 14 menu sprite
                        // sheet slots are created, the menu pack is opened, and loading continues
                        // in subState 102 with loadStep 0.
                        if (!initialized)
                        {
                            graphics.setClip(0, 0, 320, 225);
                            fillRect(0, 0, 320, 225, 16777215);
                            graphics.drawImage(splashImages[0], 160, 112, 3);
                            if (menuSheets != null)
                            {
                                menuSheets = null;
                            }
                            menuSheets = new SpriteSheet[14];
                            GloftDEHO.loadPack("/27", 0, false);
                            GloftDEHO.loadPackRange("/27", 3, 1, true);
                            menuTime = (int) currentTime;
                            initialized = false;
                            loadStep = 0;
                            showProgress = false;
                            freshStart = true;
                            subState = 102;
                        }
                        break;
                    case 102:
                        // A repaint during a loading screen that shows progress sets loadingDone,
                        // changing what drawLoadingScreen paints.
                        if (repaintRequested && showProgress)
                        {
                            loadingDone = true;
                        }
                        // One load step per call: step 0 loads menu resources and font 0, step 1
                        // loads pack 6 items and either the splash images or sounds 0 and 6;
                        // loadStep is incremented only if the step did not throw, so a failing
                        // step is retried on the next call.
                        try
                        {
                            switch (loadStep)
                            {
                                case 0:
                                    loadMenuResources();
                                    loadFontData(0, 4);
                                    initFont(0, fonts[0]);
                                    break;
                                case 1:
                                    loadResource("/6", 2, false);
                                    if (menuOffsets != null)
                                    {
                                        menuOffsets = null;
                                    }
                                    menuOffsets = new int[3];
                                    // With a splash pending, items 3 and 4 of pack 6 are loaded
                                    // for the splash page; otherwise menu sounds 0 and 6 are
                                    // loaded from pack 33 and memory is collected.
                                    if (showSplash)
                                    {
                                        loadResource("/6", 3, false);
                                        loadResource("/6", 4, true);
                                    }
                                    else
                                    {
                                        GloftDEHO.openPack("/33");
                                        GloftDEHO.loadSound(0);
                                        GloftDEHO.loadSound(6);
                                        GloftDEHO.closePack();
                                        System.gc();
                                    }
                                    GloftDEHO.closePack();
                                    menuIndex = 0;
                                    Debug.log("MAIN MENU LOAD ENDED");
                                    break;
                                default:
                                    break;
                            }
                            loadStep++;
                        }
                        catch (Exception ex)
                        {
                            System.out.println(new StringBuffer().append("exception : ").append(ex).toString());
                            ex.printStackTrace();
                        }
                        if (showProgress)
                        {
                            // Example: after the second step loadStep is 2, giving 100 * 2 / 2 /
                            // 10 = 10.
                            loadingProgress = 100 * loadStep / 2 / 10;
                            graphics.setClip(0, 0, 320, 225);
                            drawLoadingScreen(false, false);
                        }
                        else if (repaintRequested)
                        {
                            graphics.setClip(0, 0, 320, 225);
                            fillRect(0, 0, 320, 225, 16777215);
                            graphics.drawImage(splashImages[0], 160, 112, 3);
                        }
                        // Loading ends once loadStep has reached 3 and, when a splash is due, at
                        // least 3 seconds have passed since menuTime, so the splash image stays up
                        // long enough to be seen.
                        if (loadStep >= 3 && (!showSplash || currentTime - menuTime >= 3000L))
                        {
                            initialized = false;
                            if (showSplash)
                            {
                                // With a splash the first splash page follows; otherwise
                                // nextSubState is entered, starting the menu music for the main
                                // menu or the game load for level select.
                                subState = 161;
                                stepTime = (int) currentTime;
                            }
                            else
                            {
                                subState = nextSubState;
                                if (subState == 106)
                                {
                                    playMusic(0, 0, 1);
                                }
                                if (subState == 109)
                                {
                                    startGameLoad();
                                }
                            }
                        }
                        fullRepaint = false;
                        break;
                    case 103:
                        // The sound question: a repaint preselects entry 1 and forces the redraw
                        // that happens only while initialized is false.
                        if (repaintRequested)
                        {
                            menuIndex = 1;
                            initialized = false;
                        }
                        if (!initialized)
                        {
                            fillRect(0, 0, 320, 225, 0);
                            fonts[0].drawString(graphics, GloftDEHO.getMenuString(1, 1), 160, 58, 3, 1, true);
                            // The marker sits at 320 * (1 + menuIndex) / 3 - 2, so x 104 for entry
                            // 0 and x 211 for entry 1, next to the two answers.
                            graphics.drawImage(splashImages[2], 320 * (1 + menuIndex) / 3 - 2, 183, 10);
                            fonts[0].drawString(graphics, GloftDEHO.getMenuString(2, 1), 108, 185, 3, 1, menuIndex == 0);
                            fonts[0].drawString(graphics, GloftDEHO.getMenuString(3, 1), 212, 185, 3, 1, menuIndex == 1);
                            initialized = true;
                            clearKeyStates();
                        }
                        if (keyStates[3] < 0 || keyStates[3] < 0 || keyStates[4] < 0 || keyStates[4] < 0)
                        {
                            // Either horizontal key toggles between the two answers, and the
                            // screen is redrawn on the next call.
                            menuIndex = (byte) ((menuIndex + 1) % 2);
                            initialized = false;
                        }
                        // The screen stays here until confirm; confirming entry 0 turns sound on,
                        // and music playback is requested either way.
                        if (keyStates[5] >= 0 && keyStates[5] >= 0)
                        {
                            break;
                        }
                        resetMenuAnimation(true);
                        soundEnabled = menuIndex == 0;
                        playMusic(0, 0, 1);
                        initialized = false;
                        subState = 104;
                        break;
                    case 104:
                        {
                            if (!initialized)
                            {
                                resetMenuAnimation(true);
                                initialized = true;
                            }
                            graphics.setClip(0, 0, 320, 225);
                            loadSpriteSheet(2, 0, menuSheets);
                            try
                            {
                                drawSprite(graphics, 71, 0, 0, 0, interfaceSprites, true);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            loadSpriteSheet(3, 0, menuSheets);
                            drawSprite(graphics, 72, 0, 0, 113, interfaceSprites, true);
                            // Addition binds tighter than the bit mask, so the mask is applied to
                            // 2 plus the first character height.
                            int barHeight = 2 + fonts[0].charHeights[0] & 0xff;
                            graphics.setClip(0, 0, 320, 225);
                            drawSprite(graphics, 69, 0, 160, 112, interfaceSprites, true);
                            menuRedraw = false;
                            if (keyStates[5] < 0)
                            {
                                showPressKey = false;
                                initialized = false;
                                subState = 105;
                            }
                            else
                            {
                                blink(500);
                            }
                            // When showPressKey is set, a black bar sized from the font height is
                            // painted above the bottom edge and the press-key string is drawn
                            // inside it.
                            if (showPressKey)
                            {
                                fillRect(80, 225 - barHeight - 7, 160, barHeight, 0);
                                fonts[0].drawString(graphics, GloftDEHO.getMenuString(5, 1), 160, 218, 33, 1, true);
                            }
                            break;
                        }
                    // The first pass only sets the cursor and menuTime; later calls draw the
                    // background and run playIntro until it returns true, then the main menu opens
                    // on entry 1 if progress exists and on entry 0 otherwise.
                    case 105:
                        if (!initialized)
                        {
                            menuChoice = 0;
                            menuTime = (int) currentTime;
                            initialized = true;
                            break;
                        }
                        graphics.setClip(0, 0, 320, 225);
                        loadSpriteSheet(2, 0, menuSheets);
                        drawSprite(graphics, 71, 0, 0, 0, interfaceSprites, true);
                        loadSpriteSheet(3, 0, menuSheets);
                        drawSprite(graphics, 72, 0, 0, 113, interfaceSprites, true);
                        graphics.setClip(0, 0, 320, 225);
                        if (playIntro(false))
                        {
                            if (saveHeader[0] >= 2)
                            {
                                menuIndex = 1;
                            }
                            else
                            {
                                menuIndex = 0;
                            }
                            titleAnimating = false;
                            titleVisible = true;
                            initialized = false;
                            subState = 106;
                            playMusic(0, 0, 1);
                        }
                        break;
                    // Main menu with entries 0 to 7. Entry 1 exists only when progress exists and
                    // entries 2 and 3 only when PromoLinks offers the matching link; moves skip
                    // the missing entries and stop at 0 and 7 without wrapping.
                    case 106:
                        {
                            if (repaintRequested)
                            {
                                initialized = false;
                            }
                            if (!initialized)
                            {
                                clearKeyStates();
                                graphics.setClip(0, 0, 320, 225);
                                menuRedraw = true;
                                initialized = true;
                            }
                            else
                            {
                                // After the first pass, only the region below y 66 is repainted.
                                graphics.setClip(0, 66, 320, 159);
                            }
                            int hasProgress = saveHeader[0] >= 2 ? 1 : 0;
                            int nextScreen = -1;
                            loadSpriteSheet(2, 0, menuSheets);
                            drawSprite(graphics, 71, 0, 0, 0, interfaceSprites, true);
                            loadSpriteSheet(3, 0, menuSheets);
                            drawSprite(graphics, 72, 0, 0, 113, interfaceSprites, true);
                            if (keyStates[1] < 0)
                            {
                                // skip the entries that are not available
                                if (!PromoLinks.hasSecondLink() && !PromoLinks.hasFirstLink() && menuIndex == 4)
                                {
                                    menuIndex--;
                                }
                                // Example moving up from entry 4 with neither link and no
                                // progress: the first check gives 3, the step gives 2, the link
                                // checks give 1, and the progress check gives 0.
                                menuIndex--;
                                if (!PromoLinks.hasFirstLink() && menuIndex == 2)
                                {
                                    menuIndex--;
                                }
                                if (!PromoLinks.hasSecondLink() && menuIndex == 3)
                                {
                                    menuIndex--;
                                }
                                if (hasProgress == 0 && menuIndex == 1)
                                {
                                    menuIndex--;
                                }
                                if (menuIndex < 0)
                                {
                                    menuIndex = 0;
                                }
                            }
                            else if (keyStates[2] < 0)
                            {
                                // Example moving down from entry 0 with no progress and neither
                                // link: 1 is skipped to 2, 2 to 3 and 3 to 4.
                                menuIndex++;
                                if (hasProgress == 0 && menuIndex == 1)
                                {
                                    menuIndex++;
                                }
                                if (!PromoLinks.hasFirstLink() && menuIndex == 2)
                                {
                                    menuIndex++;
                                }
                                if (!PromoLinks.hasSecondLink() && menuIndex == 3)
                                {
                                    menuIndex++;
                                }
                                if (menuIndex > 7)
                                {
                                    menuIndex = 7;
                                }
                            }
                            else if (keyStates[5] < 0 || keyStates[14] < 0)
                            {
                                switch (menuIndex)
                                {
                                    case 0:
                                        // With progress, entry 0 opens the confirm dialog in
                                        // subState 166, where confirming starts a new game.
                                        // Without progress it starts loading at once unless
                                        // hasActiveGame reports a game, in which case the question
                                        // in subState 173 asks first.
                                        if (saveHeader[0] >= 2)
                                        {
                                            menuChoice = 1;
                                            initialized = false;
                                            subState = 166;
                                            nextSubState = 0;
                                        }
                                        else
                                        {
                                            if (!hasActiveGame())
                                            {
                                                continueGame = false;
                                                scoreCounter = 0;
                                                World.currentLevel = 0;
                                                loadStep = 0;
                                                loadingDone = false;
                                                graphics.setClip(0, 0, 320, 225);
                                                loadingProgress = 0;
                                                drawLoadingScreen(true, true);
                                                loadingDone = false;
                                                GloftDEHO.stopAllSounds();
                                                System.gc();
                                                setGameState(6);
                                                return;
                                            }
                                            confirmAction = 0;
                                            nextScreen = 173;
                                        }
                                        continueGame = false;
                                        break;
                                    case 1:
                                        // Entry 1 with an active game asks the question first;
                                        // otherwise it reads the save data and opens level select,
                                        // taking the saved counter and stage unless freshStart is
                                        // set.
                                        if (hasActiveGame())
                                        {
                                            confirmAction = 1;
                                            nextScreen = 173;
                                            break;
                                        }
                                        continueGame = false;
                                        nextScreen = 109;
                                        loadSaveData();
                                        if (!freshStart)
                                        {
                                            savedCounter = savedValues[7];
                                            savedStage = savedValues[6];
                                        }
                                        break;
                                    case 2:
                                        // Entries 2 and 3 open their link only if PromoLinks still
                                        // offers it, then switch to the browsing screen with all
                                        // sounds stopped.
                                        if (PromoLinks.hasFirstLink())
                                        {
                                            PromoLinks.openFirstLink(GloftDEHO.getString(96), 0);
                                            subState = 159;
                                            firstLinkOpened = true;
                                            showConnecting(true);
                                            GloftDEHO.stopAllSounds();
                                        }
                                        break;
                                    case 3:
                                        if (PromoLinks.hasSecondLink())
                                        {
                                            PromoLinks.openSecondLink(GloftDEHO.getString(96), 0);
                                            subState = 159;
                                            secondLinkOpened = true;
                                            showConnecting(true);
                                            GloftDEHO.stopAllSounds();
                                        }
                                        break;
                                    case 4:
                                        nextScreen = 110;
                                        break;
                                    case 5:
                                        nextScreen = 112;
                                        optionsOpened = true;
                                        break;
                                    case 6:
                                        nextScreen = 111;
                                        break;
                                    case 7:
                                        // Entry 7 opens the confirm dialog with nextSubState -1,
                                        // so confirming exits the application instead of starting
                                        // a game.
                                        initialized = false;
                                        menuChoice = 1;
                                        subState = 166;
                                        nextSubState = -1;
                                        GloftDEHO.stopSound(0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The menu is not drawn on the frame a link is opened, because the
                            // browsing screen takes over.
                            if (subState != 159)
                            {
                                drawMainMenu(menuRedraw);
                            }
                            if (menuRedraw)
                            {
                                menuRedraw = false;
                            }
                            // Leaving for a sub screen stops the menu sound unless sound is off or
                            // the target is subState 110; for level select the menu sounds and
                            // font images 2 and 3 are also released before the game load starts.
                            if (nextScreen != -1)
                            {
                                initialized = false;
                                subState = nextScreen;
                                if (soundEnabled && subState != 110)
                                {
                                    GloftDEHO.stopSound(0);
                                    if (subState == 109)
                                    {
                                        GloftDEHO.unloadSound(0);
                                        GloftDEHO.unloadSound(6);
                                    }
                                    System.gc();
                                }
                                if (subState == 109)
                                {
                                    fonts[0].images[2] = null;
                                    fonts[0].images[3] = null;
                                    System.gc();
                                    startGameLoad();
                                }
                                menuTime = (int) currentTime;
                            }
                            break;
                        }
                    case 108:
                        // Return point of every sub screen: the first call only stamps menuTime,
                        // the second reloads font 0, picks the default entry and redraws the main
                        // menu in full.
                        if (!initialized)
                        {
                            menuTime = (int) currentTime;
                            initialized = true;
                            break;
                        }
                        if (saveHeader[0] >= 2)
                        {
                            menuIndex = 1;
                        }
                        else
                        {
                            menuIndex = 0;
                        }
                        loadFontData(0, 4);
                        initFont(0, fonts[0]);
                        initialized = false;
                        menuRedraw = true;
                        subState = 106;
                        break;
                    case 109:
                        // Level select: the back key returns through subState 108, and when
                        // updateSelectScreen reports a choice the level load starts in gameState 6
                        // from loadStep 0.
                        if (!initialized)
                        {
                            resetMenuAnimation(true);
                            selectScroll = 0;
                            selectRedraw = true;
                            initialized = true;
                            initLevelSelect();
                        }
                        if (keyStates[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            subState = 108;
                        }
                        if (updateSelectScreen(true, -1, false))
                        {
                            loadStep = 0;
                            loadingDone = false;
                            setGameState(6);
                        }
                        break;
                    case 110:
                        // Each of the three sub screens sets up on its first pass, draws every
                        // frame and returns to the main menu through subState 108 on the back key.
                        if (!initialized)
                        {
                            menuIndex = 0;
                            pageIndex = 0;
                            initialized = true;
                        }
                        drawHelp();
                        if (keyStates[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            subState = 108;
                        }
                        break;
                    case 111:
                        if (!initialized)
                        {
                            initialized = true;
                            // The about text starts at scroll position 49.
                            aboutScroll = 49;
                            menuTime = (int) currentTime;
                            submenuActive = false;
                        }
                        drawAbout();
                        if (keyStates[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            subState = 108;
                        }
                        break;
                    case 112:
                        if (!initialized)
                        {
                            menuIndex = 0;
                            pageIndex = 0;
                            initialized = true;
                        }
                        drawOptions();
                        if (keyStates[13] < 0)
                        {
                            submenuActive = false;
                            initialized = false;
                            subState = 108;
                        }
                        break;
                    case 159:
                        {
                            // While neither confirm key is pressed, the directional and back keys
                            // are translated into the codes that PromoLinks.handleKey takes; a
                            // confirm key sends 25.
                            int keyCode = 0;
                            if (keyStates[5] >= 0 && keyStates[14] >= 0)
                            {
                                if (keyStates[3] < 0)
                                {
                                    keyCode = 23;
                                }
                                else if (keyStates[4] < 0)
                                {
                                    keyCode = 24;
                                }
                                else if (keyStates[2] < 0)
                                {
                                    keyCode = 32;
                                }
                                else if (keyStates[1] < 0)
                                {
                                    keyCode = 21;
                                }
                                else if (keyStates[13] < 0)
                                {
                                    keyCode = 26;
                                }
                            }
                            else
                            {
                                keyCode = 25;
                            }
                            // When handleKey returns true and the link has finished, the menu pack
                            // is reloaded and loading restarts in subState 102 with a progress
                            // bar, heading for the main menu; otherwise control goes back to the
                            // intro in subState 105.
                            if (PromoLinks.handleKey(keyCode))
                            {
                                if (linkFinished)
                                {
                                    drawMenuBackground(false, -1);
                                    fillRect(0, 0, 320, 96, 16777215);
                                    fillRect(0, 86, 320, 2, 8899839);
                                    drawLine(0, 96, 320, 96, 6328552);
                                    drawLine(0, 97, 320, 97, 0);
                                    GloftDEHO.loadPack("/27", 0, false);
                                    fonts[0].drawString(graphics, GloftDEHO.getString(96), 160, 68, 17, 0, true);
                                    GloftDEHO.loadPack("/27", 0, false);
                                    GloftDEHO.loadPackRange("/27", 3, 1, true);
                                    showSplash = false;
                                    initialized = false;
                                    showProgress = true;
                                    loadStep = 0;
                                    nextSubState = 106;
                                    subState = 102;
                                    resetInput();
                                    setGameState(48);
                                    cheatLevel = -1;
                                    cheatStep = 0;
                                    return;
                                }
                                initialized = false;
                                subState = 105;
                                break;
                            }
                            PromoLinks.paint(graphics);
                            break;
                        }
                    case 161:
                        // First splash page, then the second: each stays until 3 seconds have
                        // passed, or until confirm once at least 1 second has passed, so confirm
                        // at 600 ms is ignored and confirm at 1200 ms moves on.
                        fillRect(0, 0, 320, 225, 0);
                        graphics.drawImage(splashImages[3], 162, 82, 3);
                        graphics.drawImage(splashImages[4], 160, 75 + splashImages[3].getHeight() + 7, 17);
                        if (currentTime - stepTime < 3000L && (keyStates[5] >= 0 || currentTime - stepTime < 1000L))
                        {
                            break;
                        }
                        stepTime = (int) currentTime;
                        subState = 162;
                        clearKeyStates();
                        break;
                    case 162:
                        fillRect(0, 0, 320, 225, 0);
                        fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getMenuString(48, 1), 280, false), 160, 112, 3, 1, false);
                        if (currentTime - stepTime < 3000L && (keyStates[5] >= 0 || currentTime - stepTime < 1000L))
                        {
                            break;
                        }
                        // The splash images are dropped once both pages have been shown, and the
                        // sound question opens with entry 1 selected.
                        splashImages[0] = null;
                        splashImages[3] = null;
                        splashImages[4] = null;
                        subState = 103;
                        initialized = false;
                        menuIndex = 1;
                        clearKeyStates();
                        break;
                    case 163:
                        // chapterIndex is reset before loadSaveData; any other value afterwards
                        // leads to the chapter pages with a fade, and -1 goes straight to the game
                        // load and level select.
                        chapterIndex = -1;
                        loadSaveData();
                        if (chapterIndex != -1)
                        {
                            indicatorFrame = 2;
                            chapterMusicStarted = false;
                            startFade(35);
                            subState = 164;
                        }
                        else
                        {
                            startGameLoad();
                            subState = 109;
                        }
                        initialized = false;
                        break;
                    case 164:
                        {
                            // The page of chapterPages at chapterPage is drawn each frame, while
                            // the fade runs until updateFade(35) reports done; the chapter music
                            // starts only once, guarded by chapterMusicStarted.
                            updateSelectScreen(initialized, chapterPages[chapterPage], false);
                            drawIndicator(indicatorFrame, 207, 24);
                            fillRect(0, -2, 320, 3, 16777215);
                            if (initialized)
                            {
                                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getMenuString(7, 1), 165, false), 75, -16, 6, 0, false);
                            }
                            if (!initialized)
                            {
                                if (updateFade(35))
                                {
                                    initialized = true;
                                    indicatorFrame = 0;
                                    menuTime = (int) currentTime;
                                    if (!chapterMusicStarted)
                                    {
                                        chapterMusicStarted = true;
                                        playMusic(6, 0, 1);
                                    }
                                }
                                break;
                            }
                            if (keyStates[5] >= 0 && keyStates[14] >= 0)
                            {
                                break;
                            }
                            // Each confirm shows the next page; with pages 3, 5 and then 0,
                            // confirming on the second page finds 0 at index 2 and starts the game
                            // load.
                            chapterPage++;
                            if (chapterPage > chapterPages.length - 1 || chapterPages[chapterPage] == 0)
                            {
                                startGameLoad();
                                subState = 109;
                            }
                            initialized = false;
                            break;
                        }
                    // Confirm dialog: a repaint resets the answer to entry 1. Answer 0 either
                    // starts a new game or, when nextSubState is -1, exits the application; answer
                    // 1 returns to the main menu.
                    case 166:
                        if (repaintRequested)
                        {
                            initialized = false;
                            menuChoice = 1;
                        }
                        if (!initialized)
                        {
                            initialized = true;
                            menuRedraw = true;
                        }
                        drawConfirmDialog();
                        if (keyStates[5] < 0)
                        {
                            if (menuChoice == 0)
                            {
                                if (nextSubState != -1)
                                {
                                    scoreCounter = 0;
                                    World.currentLevel = 0;
                                    loadStep = 0;
                                    loadingDone = false;
                                    graphics.setClip(0, 0, 320, 225);
                                    loadingProgress = 0;
                                    drawLoadingScreen(true, true);
                                    loadingDone = false;
                                    GloftDEHO.stopAllSounds();
                                    System.gc();
                                    prepareNewGame();
                                    System.gc();
                                    // The new-game path assigns gameState directly after
                                    // prepareNewGame and returns right away.
                                    gameState = 6;
                                    return;
                                }
                                GloftDEHO.instance.destroyApp(true);
                                break;
                            }
                            initialized = false;
                            subState = 108;
                        }
                        break;
                    case 170:
                        {
                            // Chapter title: the chapter after World.currentLevel is loaded once,
                            // and confirm is accepted only after chapterReady has been set,
                            // leading on to subState 163.
                            if (!initialized)
                            {
                                chapterIndex = World.currentLevel;
                                loadChapter(chapterIndex + 1);
                                initialized = true;
                                chapterSkipped = false;
                                chapterStartTime = (int) currentTime;
                                titleAnimating = false;
                                titleVisible = true;
                                chapterReady = false;
                                resetInput();
                            }
                            updateSelectScreen(initialized, chapterIndex + 1, true);
                            fonts[0].drawString(graphics, GloftDEHO.getString(297), 161, -15, 17, 0, true);
                            fonts[0].drawString(graphics, GloftDEHO.getString(297), 160, -16, 17, 1, true);
                            if (keyStates[5] >= 0 && keyStates[14] >= 0 || !chapterReady)
                            {
                                break;
                            }
                            subState = 163;
                            break;
                        }
                    case 173:
                        // Continue question: answer 0 resumes the saved game in gameState 6.
                        // Answer 1 resets level progress and then, depending on confirmAction,
                        // opens level select with the menu sounds and font images released, or
                        // starts a new game from level 0.
                        if (repaintRequested)
                        {
                            initialized = false;
                            menuChoice = 1;
                        }
                        if (!initialized)
                        {
                            initialized = true;
                            menuRedraw = true;
                        }
                        drawQuestionDialog(316);
                        if (keyStates[5] < 0)
                        {
                            if (menuChoice == 0)
                            {
                                continueGame = true;
                                loadStep = 0;
                                loadingDone = false;
                                setGameState(6);
                                break;
                            }
                            resetLevelProgress();
                            continueGame = false;
                            if (confirmAction == 1)
                            {
                                initialized = false;
                                subState = 109;
                                loadSaveData();
                                if (!freshStart)
                                {
                                    savedCounter = savedValues[7];
                                    savedStage = savedValues[6];
                                }
                                if (soundEnabled)
                                {
                                    GloftDEHO.stopSound(0);
                                    GloftDEHO.unloadSound(0);
                                    GloftDEHO.unloadSound(6);
                                    System.gc();
                                }
                                fonts[0].images[2] = null;
                                fonts[0].images[3] = null;
                                System.gc();
                                startGameLoad();
                                menuTime = (int) currentTime;
                                break;
                            }
                            scoreCounter = 0;
                            World.currentLevel = 0;
                            loadStep = 0;
                            loadingDone = false;
                            graphics.setClip(0, 0, 320, 225);
                            loadingProgress = 0;
                            drawLoadingScreen(true, true);
                            loadingDone = false;
                            GloftDEHO.stopAllSounds();
                            System.gc();
                            setGameState(6);
                        }
                        break;
                    default:
                        break;
                }
                // handleMenuTouch runs after every front-end subState that ends with break, but
                // not after those that return.
                handleMenuTouch();
                // key sequence that opens the level select screen
                if (keyStates[1] < 0 && cheatStep == 0 || keyStates[6] < 0 && cheatStep == 1 || keyStates[6] < 0 && cheatStep == 2 || keyStates[4] < 0 && cheatStep == 3
                        || keyStates[2] < 0 && cheatStep == 4 || keyStates[6] < 0 && cheatStep == 5)
                {
                    // Each correct key moves cheatStep on by one and ends the call; a wrong key
                    // does not reset the count, only key 11 does.
                    cheatStep++;
                    return;
                }
                if (keyStates[3] < 0 && cheatStep == 6)
                {
                    // At step 6, key 3 opens the level list starting on level 1, while key 6 sets
                    // cheatEnabled instead.
                    cheatLevel = 0;
                    setGameState(50);
                    return;
                }
                if (keyStates[6] < 0 && cheatStep == 6)
                {
                    cheatEnabled = true;
                    return;
                }
                if (keyStates[11] < 0)
                {
                    cheatStep = 0;
                    return;
                }
                break;
            case 49:
                switch (subState)
                {
                    case 113:
                        // Pause menu with four entries that wrap both ways. Entry 0 resumes, 1
                        // asks to quit to the main menu, 2 opens the second pause screen, and 3
                        // asks to exit the application.
                        if (!initialized)
                        {
                            // On entry the running play-time span is folded into playTime and the
                            // pause start is stamped for the later timer shift.
                            pauseStartTime = (int) currentTime;
                            if (playTimeStart > 0)
                            {
                                playTime += elapsedSince(playTimeStart);
                                playTimeStart = 0;
                            }
                            fullRedraw = true;
                            menuIndex = 0;
                            initialized = true;
                        }
                        drawPauseMenu();
                        prevMenuIndex = menuIndex;
                        if (keyStates[1] < 0)
                        {
                            menuIndex--;
                            if (menuIndex < 0)
                            {
                                menuIndex = 3;
                            }
                            break;
                        }
                        if (keyStates[2] < 0)
                        {
                            menuIndex = (byte) ((menuIndex + 1) % 4);
                            break;
                        }
                        if (keyStates[5] < 0)
                        {
                            switch (menuIndex)
                            {
                                case 0:
                                    initialized = false;
                                    // Resuming restores gameState, subState, initialized and
                                    // menuIndex from the snapshot and forces a full redraw.
                                    menuIndex = (byte) pauseReturn[3];
                                    initialized = pauseReturn[2] == 1;
                                    subState = pauseReturn[1];
                                    setGameState(pauseReturn[0]);
                                    clearKeyStates();
                                    fullRedraw = true;
                                    // Resuming into gameState 35 always restarts it at subState 91
                                    // with both tile arrays cleared and one retry used up.
                                    if (gameState == 35)
                                    {
                                        subState = 91;
                                        for (int i = 0; i < tilesMarked.length; i++)
                                        {
                                            tilesMarked[i] = false;
                                        }
                                        for (int i = 0; i < tilesVisited.length; i++)
                                        {
                                            tilesVisited[i] = false;
                                        }
                                        if (retryCount > 0)
                                        {
                                            retryCount--;
                                        }
                                    }
                                    // If sound 0 is in state 4 it is resumed; otherwise sound 7
                                    // restarts only for state 35, state 8 when the last mini game
                                    // was 9, and states 33 or 34 outside the listed subStates,
                                    // which are the ones already restored from the snapshot.
                                    if (soundEnabled)
                                    {
                                        int pausedState = pauseReturn[0];
                                        if (GloftDEHO.soundStates[0] == 4)
                                        {
                                            GloftDEHO.resumeSound(0);
                                        }
                                        else if (pausedState == 35 || pausedState == 8 && lastMiniGame == 9 || pausedState == 33 && subState != 39 && subState != 46
                                                && subState != 99 && subState != 100 && subState != 47 && subState != 48 && subState != 88 && subState != 90
                                                && subState != 89
                                                || pausedState == 34 && subState != 154 && subState != 155 && subState != 85 && subState != 86 && subState != 146)
                                        {
                                            GloftDEHO.playSound(7, 0, 1000);
                                        }
                                    }
                                    // shift the running timers by the time spent paused
                                    playTime += elapsedSince(pauseStartTime);
                                    // Example: with pipeStartTime 10 000, a pause at 40 000 and a
                                    // resume at 52 000, it becomes 22 000, so the pipe timer
                                    // carries on from 30 000 ms.
                                    playTimeStart = (int) currentTime;
                                    tomStartTime += elapsedSince(pauseStartTime);
                                    pipeStartTime += elapsedSince(pauseStartTime);
                                    gameClockStart += elapsedSince(pauseStartTime);
                                    return;
                                case 1:
                                    // Before the quit confirmation, every unit whose bit in
                                    // unlockedMask is clear gets animation 0 on its first sprite;
                                    // unit entries are read from index 1.
                                    if (unlockedMask != null)
                                    {
                                        for (int i = 0; i < unitCount; i++)
                                        {
                                            if (!isBitSet(unlockedMask, i))
                                            {
                                                animSprites[units[i + 1].spriteIds[0]].setAnimation(0);
                                            }
                                        }
                                    }
                                    menuChoice = 1;
                                    menuIndex = -1;
                                    subState = 169;
                                    break;
                                case 2:
                                    initialized = false;
                                    subState = 168;
                                    break;
                                case 3:
                                    menuIndex = -2;
                                    menuChoice = 1;
                                    subState = 169;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 114:
                        // Transition into the pause menu: the slide runs with the top bar redrawn
                        // each step, and the menu opens in subState 113 when it is done.
                        if (!initialized)
                        {
                            startTransition(1);
                            initialized = true;
                            transitionDone = false;
                        }
                        if (!transitionDone)
                        {
                            stepTransition(1);
                            graphics.setClip(0, 0, 320, 225);
                            drawHud(false, hudExpanded);
                            drawStatusBar(false);
                            break;
                        }
                        initialized = false;
                        subState = 113;
                        break;
                    case 168:
                        // Second pause screen with three wrapping entries; entry 2 returns to the
                        // main pause menu, doing the same sound restore and timer shift as a
                        // resume.
                        if (!initialized)
                        {
                            menuIndex = 0;
                            pageIndex = 0;
                            initialized = true;
                            fullRedraw = true;
                        }
                        drawPauseMenu();
                        prevMenuIndex = menuIndex;
                        if (keyStates[1] < 0)
                        {
                            menuIndex--;
                            if (menuIndex < 0)
                            {
                                menuIndex = 2;
                            }
                            break;
                        }
                        if (keyStates[2] < 0)
                        {
                            menuIndex = (byte) ((menuIndex + 1) % 3);
                            break;
                        }
                        if (keyStates[5] < 0 && menuIndex == 2)
                        {
                            subState = 113;
                            menuIndex = 0;
                            initialized = false;
                            if (soundEnabled)
                            {
                                int pausedState = pauseReturn[0];
                                if (GloftDEHO.soundStates[0] == 4)
                                {
                                    GloftDEHO.resumeSound(0);
                                }
                                else if (pausedState == 35 || pausedState == 8 && lastMiniGame == 9 || pausedState == 33 && subState != 39 && subState != 46 && subState != 99
                                        && subState != 100 && subState != 47 && subState != 48 && subState != 88 && subState != 90 && subState != 89
                                        || pausedState == 34 && subState != 154 && subState != 155 && subState != 85 && subState != 86 && subState != 146)
                                {
                                    GloftDEHO.playSound(7, 0, 1000);
                                }
                            }
                            // subState 113 stamps pauseStartTime again on its next first pass, so
                            // the next resume shifts only by the time after this point.
                            playTime += elapsedSince(pauseStartTime);
                            playTimeStart = (int) currentTime;
                            tomStartTime += elapsedSince(pauseStartTime);
                            pipeStartTime += elapsedSince(pauseStartTime);
                            gameClockStart += elapsedSince(pauseStartTime);
                        }
                        break;
                    case 169:
                        // Confirm dialog of the pause menu: answer 0 quits to the main menu when
                        // menuIndex is -1 and exits the application otherwise; answer 1 returns to
                        // the pause menu.
                        if (repaintRequested)
                        {
                            drawPauseMenu();
                            menuChoice = 1;
                        }
                        drawConfirmDialog();
                        if (keyStates[5] < 0)
                        {
                            if (menuChoice == 0)
                            {
                                if (menuIndex == -1)
                                {
                                    graphics.setClip(0, 0, 320, 225);
                                    loadingDone = false;
                                    loadingProgress = 0;
                                    drawLoadingScreen(false, false);
                                    // If an unload has just finished, this call only resets
                                    // unloadStep to 0 and waits for the next confirm; otherwise
                                    // steps 0 to 7 run one after another with the loading screen
                                    // redrawn after each.
                                    if (unloadStep == -1)
                                    {
                                        unloadStep = 0;
                                        break;
                                    }
                                    for (int step = 0; step <= 7; step++)
                                    {
                                        unloadStep = (byte) step;
                                        unloadStepResources(false);
                                        drawLoadingScreen(false, false);
                                    }
                                    // The menu pack is reopened and loading restarts at subState
                                    // 102 with a progress bar and the main menu as its target; the
                                    // mini game is released first if its data is still held.
                                    GloftDEHO.loadPack("/27", 0, false);
                                    GloftDEHO.loadPackRange("/27", 3, 1, true);
                                    showSplash = false;
                                    initialized = false;
                                    showProgress = true;
                                    loadStep = 0;
                                    nextSubState = 106;
                                    subState = 102;
                                    resetInput();
                                    if (miniGameData != null)
                                    {
                                        releaseMiniGame();
                                    }
                                    setGameState(48);
                                    cheatLevel = -1;
                                    cheatStep = 0;
                                    return;
                                }
                                GloftDEHO.instance.destroyApp(true);
                                break;
                            }
                            subState = 113;
                            menuIndex = 0;
                            initialized = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                // Level list: 24 entries on a white screen at y = 10 + i * 8, so level 12 sits at
                // y 98; the entry equal to cheatLevel is drawn in the second font style.
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 320, 225);
                graphics.fillRect(0, 0, 320, 225);
                fonts[0].drawText(graphics, "SELECT THE LEVEL", 160, 0, 17, 0);
                for (int i = 0; i < 24; i++)
                {
                    if (i == cheatLevel)
                    {
                        fonts[0].drawText(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), 106,
                                10 + i * 8, 20, 1);
                    }
                    else
                    {
                        fonts[0].drawText(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), 106,
                                10 + i * 8, 20, 0);
                    }
                }
                // Keys 1 and 2 move within levels 0 to 23 without wrapping; confirm resets
                // progress and loads the chosen level in gameState 6.
                if (keyStates[1] < 0 && cheatLevel > 0)
                {
                    cheatLevel--;
                    return;
                }
                if (keyStates[2] < 0 && cheatLevel < 23)
                {
                    cheatLevel++;
                    return;
                }
                if (keyStates[5] < 0)
                {
                    continueGame = false;
                    resetLevelProgress();
                    loadStep = 0;
                    World.currentLevel = cheatLevel;
                    loadingDone = false;
                    setGameState(6);
                    return;
                }
                break;
            case 58:
                {
                    // Balance game intro: the first pass draws the panel; the next call loads the
                    // game, keeps the current subState and sets up the first tutorial step; after
                    // that the panel is redrawn each call until confirm starts play.
                    int showIntro = 0;
                    if (repaintRequested)
                    {
                        stateReady = false;
                    }
                    if (!stateReady)
                    {
                        drawMiniGameIntro(217, 229, 15, 218, -1, -1, true, 9);
                        stateReady = true;
                    }
                    else
                    {
                        if (!miniGameLoaded)
                        {
                            loadSaloonGame(24);
                            savedSubState = subState;
                            miniGameLoaded = true;
                            subState = 148;
                            saloonState[0] = 0;
                            saloonState[1] = 0;
                            saloonState[6] = 0;
                        }
                        else
                        {
                            showIntro = 1;
                        }
                        if (miniGameLoaded && keyStates[5] < 0)
                        {
                            setGameState(59);
                            stateReady = false;
                            initialized = false;
                            // The camera target is moved far off screen and the camera reset
                            // before play begins.
                            targetX = -10000;
                            targetY = -10000;
                            resetCamera(0);
                            showIntro = 0;
                            fullRepaint = false;
                        }
                    }
                    if (showIntro != 0)
                    {
                        drawMiniGameIntro(217, 229, 15, 218, -1, -1, false, 9);
                        // While the intro waits, 16 is added to the run-time slot each frame; the
                        // tutorial's first step sets it back to 0.
                        saloonState[1] += 16;
                        return;
                    }
                    break;
                }
            case 59:
                {
                    fullRepaint = false;
                    if (saloonState[6] > 0)
                    {
                        fillRect(0, 0, 320, 225, 0);
                    }
                    graphics.translate(0, -20);
                    graphics.setClip(0, 0, 320, 225);
                    int mainIndex = World.findSprite(1, 0);
                    AnimSprite mainSprite = World.sprites[mainIndex];
                    int secondIndex = World.findSprite(2, 0);
                    AnimSprite secondSprite = World.sprites[secondIndex];
                    int thirdIndex = World.findSprite(3, 0);
                    AnimSprite thirdSprite = World.sprites[thirdIndex];
                    if (saloonState[6] > 0)
                    {
                        World.paint(graphics);
                        fullRepaint = true;
                    }
                    graphics.translate(0, -20);
                    // The balance value in -127..127 becomes a gauge position: Java division
                    // truncates, so -127 gives -63 + 64 = 1 and 127 gives 127.
                    int gaugePos = saloonState[2] / 2 + 64;
                    switch (subState)
                    {
                        case 148:
                            {
                                // Tutorial step 0 resets the slots and places the second and third
                                // actors on the first one with matching world data; step 1 waits
                                // one frame, and step 2 shows a message box until confirm.
                                if (saloonState[6] <= 2)
                                {
                                    if (saloonState[6] == 0)
                                    {
                                        showArrows = false;
                                        saloonState[1] = 0;
                                        saloonState[0] = 0;
                                        saloonState[2] = 0;
                                        saloonState[5] = 1;
                                        saloonState[7] = 0;
                                        saloonState[8] = 0;
                                        saloonState[9] = 0;
                                        saloonState[12] = 200;
                                        dialogVisible = false;
                                        World.focusX = -1000;
                                        World.focusY = -1000;
                                        mainSprite.setAnimation(1);
                                        secondSprite.setAnimation(mainSprite.animation + 3);
                                        secondSprite.posX = mainSprite.posX;
                                        secondSprite.posY = mainSprite.posY;
                                        World.spriteData[secondIndex][1] = World.spriteData[mainIndex][1];
                                        World.spriteData[secondIndex][2] = World.spriteData[mainIndex][2];
                                        thirdSprite.setAnimation(mainSprite.animation);
                                        thirdSprite.posX = mainSprite.posX;
                                        thirdSprite.posY = mainSprite.posY;
                                        World.spriteData[thirdIndex][1] = World.spriteData[mainIndex][1];
                                        World.spriteData[thirdIndex][2] = World.spriteData[mainIndex][2];
                                        saloonState[6]++;
                                        break;
                                    }
                                    if (saloonState[6] == 1)
                                    {
                                        saloonState[6]++;
                                        break;
                                    }
                                    showArrows = false;
                                    drawMessageBox(220, 0);
                                    if (keyStates[5] < 0)
                                    {
                                        saloonState[6]++;
                                        saloonTimer = currentTime;
                                    }
                                    break;
                                }
                                // From step 3 on, pages from text 221 upward advance by themselves
                                // after 700 ms (1500 ms for page 1); once the counter reaches 6,
                                // that is page 5, play begins in subState 151.
                                int page = saloonState[6] - 1;
                                showArrows = false;
                                drawTutorialPage(221 + page - 2, 0, 0, true);
                                long pageTime = currentTime - saloonTimer;
                                if (page != 1 && pageTime >= 700L || pageTime >= 1500L)
                                {
                                    saloonState[6]++;
                                    saloonTimer = currentTime;
                                }
                                if (page > 4)
                                {
                                    subState = 151;
                                }
                                break;
                            }
                        case 149:
                        case 150:
                            // End screens: 149 shows the dialog and keeps the actors moving, 150
                            // does not; after 1 second a message box waits for confirm, which
                            // leads to unload state 60.
                            if (subState == 149)
                            {
                                dialogVisible = true;
                            }
                            else
                            {
                                dialogVisible = false;
                            }
                            if (currentTime - saloonTimer > 1000L)
                            {
                                showArrows = false;
                                if (subState == 150)
                                {
                                    drawMessageBox(226, 0);
                                }
                                else
                                {
                                    drawMessageBox(225, 0);
                                }
                                if (keyStates[5] < 0)
                                {
                                    setGameState(60);
                                }
                            }
                            if (subState == 149)
                            {
                                updateSaloonActors(mainSprite, secondSprite, thirdSprite, mainIndex, secondIndex);
                            }
                            break;
                        case 151:
                            {
                                // The run time sets the speed: before 15 s one tick every 200 ms,
                                // from 15 s every 150 ms, and from 30 s every 100 ms; each change
                                // waits until the current animation finishes.
                                if (saloonState[1] < 15000)
                                {
                                    mainSprite.setAnimation(1);
                                    saloonState[12] = 200;
                                }
                                else if (saloonState[1] < 30000)
                                {
                                    if (mainSprite.isAnimationDone())
                                    {
                                        mainSprite.setAnimation(2);
                                        saloonState[12] = 150;
                                    }
                                }
                                else if (mainSprite.isAnimationDone())
                                {
                                    mainSprite.setAnimation(3);
                                    saloonState[12] = 100;
                                }
                                World.spriteData[mainIndex][3] = (short) mainSprite.animation;
                                // During 15 to 17 s and 30 to 32 s string 227 flashes, shown in
                                // the first 250 ms of every 500.
                                if ((saloonState[1] >= 15000 && saloonState[1] <= 17000 || saloonState[1] >= 30000 && saloonState[1] <= 32000)
                                        && currentTime % 500L < 250L)
                                {
                                    fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(227), 300, true), 160, 112, 17, 1, true);
                                }
                                // 0: centred, 1: near the edge, 2: out of balance
                                int zone = 0;
                                // Example: a balance value of 50 gives gauge 89, within 85..109,
                                // so zone 1; 43..84 is zone 0, and 17 or less or 110 or more is
                                // zone 2.
                                if (gaugePos > 17 && gaugePos < 110)
                                {
                                    if (gaugePos <= 42 || gaugePos >= 85)
                                    {
                                        zone = 1;
                                    }
                                }
                                else
                                {
                                    zone = 2;
                                }
                                // The second actor's animation follows the zone, except that a
                                // balance timer at -1000 overrides it with animation 8.
                                if (saloonState[11] <= -1000)
                                {
                                    secondSprite.setAnimation(8);
                                }
                                else if (zone == 0)
                                {
                                    secondSprite.setAnimation(mainSprite.animation + 3);
                                }
                                else if (zone == 1)
                                {
                                    secondSprite.setAnimation(6);
                                }
                                else if (zone == 2)
                                {
                                    secondSprite.setAnimation(7);
                                }
                                thirdSprite.setAnimation(mainSprite.animation);
                                updateSaloonActors(mainSprite, secondSprite, thirdSprite, mainIndex, secondIndex);
                                // The balance timer rises by the frame time in zone 2, falls in
                                // zone 0, and resets to 0 in zone 1, each time kept within
                                // -1000..1000.
                                if (zone == 2)
                                {
                                    saloonState[11] += (int) frameDelta;
                                    if (saloonState[11] > 1000)
                                    {
                                        saloonState[11] = 1000;
                                    }
                                }
                                else if (zone == 0)
                                {
                                    saloonState[11] -= (int) frameDelta;
                                    if (saloonState[11] < -1000)
                                    {
                                        saloonState[11] = -1000;
                                    }
                                }
                                else
                                {
                                    saloonState[11] = 0;
                                }
                                // Key 4 pushes -6 and key 3 pushes +6. Without a key, a push of 6
                                // or more pulls back by 6, and anything between -5 and 5 is reset
                                // to 0.
                                int push = 0;
                                if (keyStates[4] > 0)
                                {
                                    push = -6;
                                }
                                else if (keyStates[3] > 0)
                                {
                                    push = 6;
                                }
                                else if (saloonState[8] >= 6)
                                {
                                    push = -6;
                                }
                                else if (saloonState[8] <= -6)
                                {
                                    push = 6;
                                }
                                else
                                {
                                    saloonState[8] = 0;
                                }
                                // Each time the tick accumulator reaches the period, points are
                                // added (20 in zone 0 when the balance timer is at -1000, 10
                                // otherwise in zone 0, 2 in zone 1, none in zone 2) and the
                                // balance value moves by drift plus push.
                                if (saloonState[9] >= saloonState[12])
                                {
                                    if (zone == 0)
                                    {
                                        if (saloonState[11] <= -1000)
                                        {
                                            saloonState[0] += 20;
                                        }
                                        else
                                        {
                                            saloonState[0] += 10;
                                        }
                                    }
                                    else if (zone == 1)
                                    {
                                        saloonState[0] += 2;
                                    }
                                    else if (zone == 2)
                                    {
                                        saloonState[0] += 0;
                                    }
                                    // After at least 500 ms of drift along its direction, while
                                    // the player pushes in zone 0 or 1, a draw of
                                    // GloftDEHO.random(0, 101) of 10 or less reverses the drift
                                    // direction.
                                    if (saloonState[10] >= 500 && (zone == 0 || zone == 1) && push != 0
                                            && GloftDEHO.random(0, 101) <= 10)
                                    {
                                        saloonState[5] *= -1;
                                        saloonState[10] = 0;
                                    }
                                    // Subtracting the period keeps the remainder, so a period of
                                    // 200 and an accumulator of 230 carry 30 into the next tick.
                                    saloonState[9] -= saloonState[12];
                                    // Example: direction 1, drift 12, push slot 0 and push -6 give
                                    // drift 15 after the clamp, push slot -6, and a balance change
                                    // of 9.
                                    int drift = 3 * saloonState[5];
                                    saloonState[7] += drift;
                                    saloonState[7] = GloftDEHO.clamp(saloonState[7], -15, 15);
                                    saloonState[8] += push;
                                    saloonState[8] = GloftDEHO.clamp(saloonState[8], -22, 22);
                                    saloonState[2] += saloonState[7] + saloonState[8];
                                    saloonState[2] = GloftDEHO.clamp(saloonState[2], -127, 127);
                                }
                                saloonState[1] += (int) frameDelta;
                                saloonState[9] += (int) frameDelta;
                                // The direction timer runs only while the drift is zero or has the
                                // same sign as the direction.
                                if (saloonState[7] >= 0 && saloonState[5] > 0 || saloonState[7] <= 0 && saloonState[5] < 0)
                                {
                                    saloonState[10] += (int) frameDelta;
                                }
                                // Reaching 30 s ends the run in subState 149.
                                if (saloonState[1] >= 30000)
                                {
                                    secondSprite.setAnimation(8);
                                    subState = 149;
                                }
                                // A balance timer at 1000, after a full second in zone 2, ends the
                                // run: the second actor plays animation 9 on the first actor's
                                // spot, the third is moved off screen, and subState 150 follows,
                                // or 149 if 30 s have already passed.
                                if (saloonState[11] >= 1000)
                                {
                                    secondSprite.setAnimation(9);
                                    secondSprite.posX = mainSprite.posX;
                                    secondSprite.posY = mainSprite.posY;
                                    World.spriteData[secondIndex][1] = World.spriteData[mainIndex][1];
                                    World.spriteData[secondIndex][2] = World.spriteData[mainIndex][2];
                                    World.spriteData[thirdIndex][1] = -1000;
                                    World.spriteData[thirdIndex][2] = -1000;
                                    if (saloonState[1] >= 30000)
                                    {
                                        subState = 149;
                                    }
                                    else
                                    {
                                        subState = 150;
                                    }
                                    saloonTimer = currentTime;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 320, 225);
                    // The gauge and its two arrows appear once the tutorial has passed its first
                    // two steps; each arrow is drawn first in black one pixel down and right, then
                    // in colour on top.
                    if (subState != 148 || saloonState[6] > 1)
                    {
                        drawBalanceGauge(graphics, gaugePos, 128, 155);
                        for (int layer = 1; layer >= 0; layer--)
                        {
                            graphics.setColor(layer == 0 ? 16742400 : 0);
                            graphics.fillTriangle(124 + layer, 171 + layer + 32 - 16, 124 + layer, 155 + layer + 32 - 16, 116 + layer,
                                    163 + layer + 32 - 16);
                            graphics.fillTriangle(198 + layer, 171 + layer + 32 - 16, 198 + layer, 155 + layer + 32 - 16, 206 + layer,
                                    163 + layer + 32 - 16);
                        }
                    }
                    // The time bar below the play area is filled to 318 * runTime / 30000 pixels,
                    // so 159 at 15 s; after 30 s it blinks unless an end screen is showing.
                    if (saloonState[6] > 1)
                    {
                        graphics.setClip(0, 0, 320, 410);
                        graphics.setColor(0);
                        graphics.fillRect(0, 205, 320, 410);
                        fillRect(0, 199, 320, 12, 6381921);
                        if (saloonState[1] < 30000 || subState == 149 || subState == 150 || saloonState[1] % 500 < 250)
                        {
                            fillRect(1, 200, 318 * saloonState[1] / 30000, 10, 65280);
                        }
                    }
                    graphics.translate(0, 20);
                    if (dialogVisible)
                    {
                        prepareDialog();
                        drawDialog(true, 225, true);
                    }
                    // On subState 150 the press-key string is drawn whenever blink(500) returns
                    // true and key 14 is not pressed.
                    if ((subState == 150 || subState == 150) && blink(500) && keyStates[14] >= 0)
                    {
                        fonts[0].drawString(graphics, GloftDEHO.getString(9), 160, 223, 33, 1, true);
                    }
                    if (saloonState[6] > 1 && keyStates[14] >= 0)
                    {
                        drawSoftKeyBar(false, 18);
                    }
                    // The exit key leaves through state 14's unload loop.
                    if (keyStates[13] < 0)
                    {
                        setGameState(14);
                        return;
                    }
                    break;
                }
            // Balance game unload: same two-call pattern as state 23, with releaseMiniGame before
            // the step-by-step unload and a return to the album afterwards.
            case 60:
                fullRepaint = false;
                if (!stateReady)
                {
                    graphics.setClip(0, 0, 320, 225);
                    loadingDone = false;
                    loadingProgress = 0;
                    drawLoadingScreen(false, false);
                    stateReady = true;
                    return;
                }
                releaseMiniGame();
                unloadStep = 0;
                while (unloadStep != -1)
                {
                    unloadStepResources(false);
                }
                Debug.log("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
                returnToAlbum();
                return;
            default:
                break;
        }
    }
}
