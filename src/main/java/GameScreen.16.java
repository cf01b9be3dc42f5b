import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主界面
public final class GameScreen extends Canvas implements Runnable {
	/**
	 * Outer stage number that runStateMachine switches on; the code changes it through setStage,
	 * and each stage then reads lastState to pick its step.
	 */
	static int gameState;
	static int menuCursor;
	static boolean loading;
	static boolean busy;
	static Unit[] actors;
	static Animation[] sprites;
	static boolean visible;
	/**
	 * Step within the current stage. Cases assign it directly and the new step runs on the next
	 * frame, so a change is usually paired with clearing mirrored so the new step does its entry
	 * work.
	 */
	static int lastState;
	static int pendingState;
	static int selectedIndex = -1;
	static int hoverIndex = -1;
	static int scrollOffset = 0;
	static int frameCount;
	static boolean needsRedraw;
	static int originX;
	static int originY;
	static Sprite[] tileSprites;
	static Sprite[] itemSprites;
	static Sprite[] effectSprites;
	static Sprite[] iconSprites;
	static Sprite[] faceSprites;
	static Sprite[] menuSprites;
	static Sprite[] hudSprites;
	static Animation[] uiSprites;
	static Sprite[] fonts;
	static boolean demoMode = false;
	static Image[] images;
	static Image[] backImages;
	static boolean softkeysShown;
	static boolean hudShown;
	static int hudX;
	static int hudY;
	static boolean hudDirty;
	static boolean menuOpen;
	static boolean popupOpen;
	static int popupX;
	static int currentPlayer;
	static int nextIndex;
	static int slotCount;
	static boolean retryAllowed;
	static boolean skipIntro;
	static int timerStart;
	static int timerLimit;
	static int targetCol;
	static int targetRow;
	static int returnState;
	/**
	 * One-shot entry flag shared by every step: a step sees false on its first frame, does its
	 * setup (timers, dialogue loads, sounds) and sets it true. Any step that hands over to another
	 * must set it back to false, or the next step skips its setup and may read stale timers.
	 */
	static boolean mirrored;
	static boolean ready2;
	static boolean ready;
	static int cameraX;
	static int stageStartTime;
	static boolean cameraLocked;
	static int cameraY;
	static boolean cutscenePlaying;
	static int unlockStage;
	static int unlockTitle;
	static int unlockText;
	static int scrollX;
	static int scrollY;
	static boolean dialogDrawn = false;
	static boolean cutsceneActive;
	static boolean menuLocked;
	static boolean menuReady;
	static boolean turnStarted;
	static boolean turnEnded;
	static int turnCount;
	static boolean cursorVisible;
	static boolean[] actorActive;
	static boolean[] actorDone;
	static boolean aiTurn;
	static int aiDelay;
	static boolean aiThinking = false;
	static boolean autoPlay;
	static int phaseStartTime;
	static boolean confirmed;
	static boolean fastForward = false;
	static int savedState = 0;
	static boolean achievedFlag = false;
	static int achievementId = 0;
	static boolean achievementShown = false;
	static boolean confirmPending = false;
	static boolean animating;
	static int bonusCount;
	static int effectId;
	static boolean vibrateOn;
	static boolean swapPending = false;
	static boolean selectionLocked;
	static boolean succeeded;
	static boolean cutsceneBackdrop;
	static boolean firstFrame;
	static Animation activeDialog;
	/**
	 * Reel minigame state: [0] is how many reels have been stopped (0 to 3), [1..3] are each
	 * reel's horizontal offset in 0..319, [4] counts frames after all reels stop, [5..7] are the
	 * face indices shown, and [8..10] are the stop targets, where -1 means spinning and -2 means
	 * stopped.
	 */
	static int[] reelState = new int[11];
	static Image[] faceImages;
	static boolean counterAttack;
	static int destCol;
	static int destRow;
	static boolean exitRequested = false;
	static int resultStep;
	static int resultStepTime;
	static boolean resultStepInit;
	/**
	 * Level duration in whole seconds, set in step 80 from (now - levelStartTime - pausedTime) /
	 * 1000 and shown as minutes:seconds. For example 65 shows as "1:05", because a seconds part
	 * below 10 gets a leading "0".
	 */
	static int levelSeconds = 120;
	static int secretsFound = 0;
	static int secretsTotal;
	static int shownBonus = 0;
	static int bonusPercent = 0;
	/**
	 * Per-level time goal in units of 30 seconds: an entry of 4 is shown as 4*30 = 120 s, which
	 * prints as "2:00".
	 */
	static byte[] timeTargets;
	static byte[] killTargets;
	static int totalScore = 0;
	static int targetScore = 0;
	static int savedScore = 0;
	static int rank = 0;
	/**
	 * Upper bounds of the rank tiers used in step 86: the tier is the index of the first bound the
	 * score is below, so 5000 gives tier 2 (below 9300), and a score of 16300 or more falls
	 * through to tier 4.
	 */
	static int[] difficultyThresholds = {1500, 4500, 9300, 16300};
	static int battleSubState;
	static int battleStage;
	static boolean soundPlayed;
	static int loadStep;
	static int loadTarget;
	static boolean loadDone;
	/**
	 * Entries 0 to 3 record that a minigame intro has been seen and are indexed by minigameType
	 * (the reel game sets entry 3 itself); entries 5 to 7 are set when finishing a level unlocks a
	 * story stage in step 146.
	 */
	static boolean[] eventFlags = new boolean[8];
	static int attackerIndex;
	static boolean blocked;
	/**
	 * Filled by computeScores. Entries 0, 2 and 4 are the time, kill and secret percentages shown
	 * as rows (100 earns a highlight frame), 5 is the bonus percent, 6 and 7 are the rank and
	 * total recorded for the level, and 1 and 3 are turned into points at 20 each.
	 */
	static int[] scoreArray = {0, 0, 0, 0, 0, 0, 0, 0};
	static boolean showLoading = true;
	static int cutsceneIndex;
	static boolean dialogMode;
	static boolean scoresComputed;
	static int saveMode;
	static boolean returnToMenu;
	static boolean showingMessage;
	static boolean rankShown;
	static boolean turnFinished;
	static boolean settingsChanged;
	/**
	 * Step that sub-state 174 returns to once its 1500 ms banner has been shown.
	 */
	static int ctrlFlag = -1;
	static boolean dirty;
	static int levelStartTime;
	static int pausedTime;
	static boolean clearTiles;
	static byte[] slotFlags;
	static int leaderIndex;
	static int rivalIndex;
	static int[] endingState;
	static int moveType;
	static int attackPower;
	static int maxDamage;
	static boolean damageShown;
	static boolean scoreTick;
	static boolean endFlag;
	static boolean flashing;
	static int headerHeight;
	static int loadingStage;
	static int hitTarget;
	static int itemsLeft;
	static boolean attackPending;
	static boolean hudVisible;
	static boolean actorHudVisible;
	static boolean showCursor;
	static int messageIndex;
	static boolean inBattle;
	static boolean menuVisible2;
	static int hurtPhase;
	static int hurtStart;
	static boolean menuFlag;
	static int portraitOffset;
	static int victoryStart;
	static int backdrop;
	static int backdropX;
	static int backdropY;
	static boolean turnInitialized;
	static int victoryFramePending;
	static boolean dialogReady;
	static int markerX;
	static int markerY;
	static boolean choiceMade;
	static int choiceIndex;
	static boolean victoryDone;
	static int roundStartTime;
	static int saveSlot;
	static boolean saveError;
	static boolean battleStarted;
	static boolean cameraArrived;
	static boolean cameraMoved;
	static boolean actorMoved;
	static int trapCol;
	static int trapRow;
	static boolean cutsceneLoaded;
	static int nextCode;
	static int nextStageB;
	static int hitCount;
	static byte dialogPhase;
	static int dialogTextId;
	static int dialogFrame;
	static int dialogCutscene;
	static boolean dialogDone;
	static int lastRound;
	static int cutsceneStart;
	static byte[] quizAnswers;
	static int quizIndex;
	static int quizTime;
	static int quizPhase;
	static int quizResult;
	static int quizChoice;
	static int quizMove;
	static boolean[] cinematicActor;
	/**
	 * Maze cells indexed by column then row: 0 blocks movement, 1 is not yet visited and 2 is
	 * visited. The player fails by stepping onto a 2 and wins when no 1 remains.
	 */
	static int[][] mapGrid;
	static int facing;
	static int moveStart;
	static boolean moving2;
	static int gridX;
	static int gridY;
	static int pathY2;
	static int pathX2;
	static int moveStartTick;
	static int targetY2;
	static int targetX2;
	static int fromY;
	static int fromX;
	static int mazeSteps;
	static boolean stepInProgress;
	static int lastMoveTime;
	static int cutsceneTime;
	static boolean[] doneFlags;
	static boolean[] seenFlags;
	static int returnStage;
	static int returnSubState;
	static int[][] tilePos;
	/**
	 * Cutscene script, indexed by step and then command: [0] is the opcode (2 to 8), [1] the
	 * actor, caption or effect id, [2],[3] the start tile, [4],[5] the end tile, and [6] an extra
	 * effect argument. Tile coordinates are shifted left by 6 into position units.
	 */
	static int[][][] events;
	/**
	 * Time window of each script step in ms since cutsceneTime: [0] is the start and [1] the end,
	 * and a step is active while the elapsed time is strictly above the start and no more than the
	 * end.
	 */
	static int[][] tileOffsets;
	/**
	 * Set the first frame a step's window is entered, so one-shot commands fire once while moves
	 * keep interpolating on later frames.
	 */
	static boolean[] tileFlags;
	/**
	 * Number of commands in each script step, which bounds the inner loop over events[step].
	 */
	static byte[] tileCosts;
	static int actionCount;
	static boolean fireNow;
	static int minigameType;
	static int minigameScore;
	static int cursorDx;
	static int cursorDy;
	static int cursorCell;
	static int pairsLeft;
	static boolean pairMatched;

	// 游戏状态机
	final void runStateMachine() throws Exception {
		// Drives one frame of the game: the outer switch on gameState picks the stage, an inner
		// switch on lastState picks the step within it, and each case both advances state and
		// draws that frame. Moves between stages use setStage plus a new lastState; most steps run
		// their one-time setup while mirrored is false and then set it true. The stages shown are
		// the maze minigame, level-end dialogue and cutscenes, the result and rank screens with
		// saving, timed cutscene scripts, the battle action sequences, the quiz, card, slot and
		// reel minigames, and a random success roll. Timing comes from clockMillis and
		// elapsedSince, and input from keyState.
		switch (gameState) {
	
		// 迷宫小游戏初始化
		case 24:
			// Entry to the maze: it builds the grid, clears the per-step flags, and hands off
			// through stage 30 with nextCode/nextStageB naming stage 25 and step 142 as the
			// destination.
			buildMaze();
			moving2 = false;
			mirrored = false;
			setStage(30);
			nextCode = 25;
			nextStageB = 142;
			break;

		// 迷宫逻辑更新
		case 25:
			// The side panel is redrawn only on the first play frame (142) or when the screen has
			// to be rebuilt, which keeps the per-frame cost to the board and top bar.
			if (loading || lastState == 142) {
				drawPanelFrame(false);
			}
			
			switch (lastState) {
			case 142:
				lastState = 143;
				headerHeight = 13;
				break;
			
			// 迷宫移动逻辑
			case 143:
				// A new step starts only when no 400 ms move is under way. Each direction checks
				// both the 0..5 grid bound and that the target cell is not a wall before changing
				// gridX/gridY.
				if (!stepInProgress) {
					// Moving up subtracts 64 from the view Y target while gridY drops by one. The
					// view offset always moves opposite to the grid step, so moving right
					// (gridX+1) moves targetX2 by -64.
					if (keyState[7] > 0 && gridY > 0 && mapGrid[gridX][gridY - 1] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetY2 = pathY2 - 64;
						targetX2 = pathX2;
						gridY--;
						// The cell is checked before it is marked, so a 2 here means the player
						// has walked back onto a visited cell, and mazeSteps = 2 ends the game as
						// a loss below.
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 1;
					}
					else if (keyState[8] > 0 && gridX < 5 && mapGrid[gridX + 1][gridY] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetX2 = pathX2 - 64;
						targetY2 = pathY2;
						gridX++;
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 0;
					}
					else if (keyState[9] > 0 && gridX > 0 && mapGrid[gridX - 1][gridY] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetX2 = pathX2 + 64;
						targetY2 = pathY2;
						gridX--;
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 2;
					}
					else if (keyState[10] > 0 && gridY < 5 && mapGrid[gridX][gridY + 1] != 0) {
						stepInProgress = true;
						moveStartTick = (int)clockMillis;
						targetY2 = pathY2 + 64;
						targetX2 = pathX2;
						gridY++;
						if (mapGrid[gridX][gridY] == 2) {
							mazeSteps = 2;
						}
						moveStart = (int)clockMillis;
						moving2 = true;
						facing = 3;
					}
					// 更新移动起点
					fromX = pathX2;
					fromY = pathY2;
				} else {
					// 插值移动动画
					int elapsed = (int)(clockMillis - moveStartTick);
					// Linear slide over 400 ms: with fromY = 0 and targetY2 = -64, 200 ms in gives
					// 0 + (-64)*200/400 = -32. After 400 ms the position is snapped to the target
					// exactly, so integer rounding never leaves it short.
					pathY2 = fromY + (targetY2 - fromY) * elapsed / 400;
					pathX2 = fromX + (targetX2 - fromX) * elapsed / 400;
					if (elapsed >= 400) {
						stepInProgress = false;
						lastMoveTime = (int)clockMillis;
						pathY2 = targetY2;
						pathX2 = targetX2;
					}
					// 标记格子已走过
					int moveEnd;
					// Marking the cell as visited waits 200 ms into the slide, so the old cell's
					// state stays on screen until the move is half done.
					if (moving2 && (moveEnd = (int)(clockMillis - moveStart)) >= 200) {
						moving2 = false;
						mapGrid[gridX][gridY] = 2;
					}
				}
				// 踩到走过的格子失败，全部走完成功
				if (mazeSteps == 2) {
					succeeded = false;
					mirrored = false;
					lastState = 144;
				} else if (!stepInProgress) {
					// Scans all 36 cells for a remaining 1. The break leaves only the inner loop,
					// but any 1 clears allVisited and nothing sets it back, so one unvisited cell
					// is enough to keep playing.
					int allVisited = 1;
					for (int row = 0; row < 6; row++) {
						for (int col = 0; col < 6; col++) {
							if (mapGrid[row][col] == 1) { allVisited = 0; break; }
						}
					}
					// Reaching here means every reachable cell is 2: this is a win, and mazeSteps
					// = 1 keeps the loss test above from firing on later frames.
					if (allVisited != 0) {
						mazeSteps = 1;
						succeeded = true;
						mirrored = false;
						lastState = 144;
					}
				}
				// 绘制迷宫
				World.paint(graphics);
				drawBoard();
				drawTopBar(false, false);
				fonts[0].drawStringStyled(graphics, GloftDEHO.getString(113), 160, 1, 17, 0, 1);
				fonts[0].drawString(graphics, GloftDEHO.getString(114), 160, 15, 17, 0);
				break;
			
			// 迷宫结果显示
			case 144:
				// The result sound plays once on entry, and moveStartTick is reused as the start
				// time of the result display.
				if (!mirrored) {
					mirrored = true;
					moveStartTick = (int)clockMillis;
					stepInProgress = true;
					if (succeeded) {
						startSound(6, 0, 1);
					} else {
						startSound(4, 0, 1);
					}
				}
				World.paint(graphics);
				drawBoard();
				headerHeight = 4;
				drawTopBar(false, false);
				minigameWon = succeeded;
				if (elapsedSince(moveStartTick) > 800) {
					drawHeader(0, false);
				}
				// The result stays up for at least 800 ms. After that the confirm key leaves
				// early, and at 3800 ms the screen leaves by itself and goes through stage 30 back
				// to stage 8, step 49.
				if ((elapsedSince(moveStartTick) > 800 && keyState[5] < 0) || elapsedSince(moveStartTick) > 3800) {
					mirrored = false;
					headerHeight = 0;
					centerOn(currentPlayer);
					headerHeight = 0;
					setStage(30);
					nextCode = 8;
					nextStageB = 49;
					moveType = 5;
				}
				break;
			
			case 145:
				centerOn(currentPlayer);
				headerHeight = 0;
				setStage(30);
				nextCode = 8;
				nextStageB = 50;
				World.paint(graphics);
				drawBoard();
				fonts[0].drawString(graphics, GloftDEHO.getString(0), 160, 0, 17, 0);
				if (!mirrored) {
					mirrored = true;
					// Starting the clock 666 ms early makes the growing rectangle begin at a third
					// of full size instead of at nothing.
					moveStartTick = (int)clockMillis - 666;
				}
				// The rectangle grows from the centre (160, 112) and reaches 320x185 at 2000 ms.
				// For example at 666 ms the width is 320*666/2000 = 106, the height 61, and the
				// left edge is 160 - 53 = 107.
				fillRect(160 - 320 * elapsedSince(moveStartTick) / 2000 / 2,
						112 - 185 * elapsedSince(moveStartTick) / 2000 / 2,
						320 * elapsedSince(moveStartTick) / 2000,
						185 * elapsedSince(moveStartTick) / 2000, 0);
				break;
			}
			break;

		case 33:
			// The skip key (index 6) asks to leave the dialogue, except in step 39, in step 88
			// before its setup has run, and on level 23. The request is kept in blocked and acted
			// on only while dirty is false.
			if (keyState[6] < 0 && lastState != 39 && (lastState != 88 || lastState == 88 && mirrored) && World.level != 23) {
				blocked = true;
			}
			if (blocked && !dirty) {
				blocked = false;
				achievedFlag = false;
				focusOn(true, currentPlayer);
				ready2 = false;
				resetInput(true);
				mirrored = false;
				if (vibrateOn) {
					GloftDEHO.stopSound(0);
				}
				endFlag = true;
				// nextDelay is the stage passed to setStage below. It stays 8 except on the two
				// dialogue-mode paths, which move to stage 34 step 154.
				int nextDelay = 8;
				if (menuVisible2) {
					endFlag = true;
					flashing = true;
					lastState = 1;
				}
				else if (!dialogMode) {
					setTurnPhase(4, false);
					if (World.challengeMode) {
						lastState = 9;
					} else {
						lastState = 64;
					}
					turnStarted = false;
					turnInitialized = false;
				} else {
					if (World.challengeMode) {
						lastState = 154;
						nextDelay = 34;
						currentPlayer = nextIndex;
						mirrored = false;
					} else if (actors[currentPlayer].lives == lastRound) {
						nextDelay = 34;
						lastState = 154;
						currentPlayer = nextIndex;
						mirrored = false;
					} else {
						prepareActor(currentPlayer);
						centerOn(currentPlayer);
						lastState = 9;
						turnStarted = false;
						showCursor = true;
						endFlag = true;
					}
					dialogMode = false;
					turnInitialized = false;
				}
				setStage(nextDelay);
				cutsceneBackdrop = false;
				// A pending swap puts actors 1..slotCount back at tile 26. Then every slot whose
				// bit in slotFlags is clear has its first sprite reset to animation 0.
				if (swapPending) {
					swapPending = false;
					for (int i = 1; i <= slotCount; i++) {
						World.resetActor(i, World.findTile(26, -1), false);
					}
					for (int i = 0; i < slotCount; i++) {
						if (!isCellSet(slotFlags, i)) {
							Animation anim1;
							(anim1 = sprites[actors[i + 1].spriteIds[0]]).setAnim(0);
						}
					}
				}
			}
			
			switch (lastState) {
			case 39:
				// endingState[0] runs this step in phases: 0 sets the backdrop, 1 runs a
				// two-option choice, 2 waits one frame for the mirrored setup, and the next frame
				// moves to step 40.
				if (endingState[0] == 0) {
					endingState[0] = 1;
					setBackdrop(0, 15);
					choiceIndex = 0;
					break;
				}
				else if (endingState[0] == 1) {
					graphics.setClip(0, 0, 320, 225);
					drawScreenFrame(false, -1, 46, false);
					fillRect(0, 188, 320, 22, 16777215);
					fillRect(0, 190, 320, 18, 6328552);
					fillRect(0, 210, 320, 3, 0);
					drawSoftkeys();
					drawOptionListShort(228, true, 156, 2, choiceIndex, -1, 88, 78, 144, true, 0);
					// Up and down wrap choiceIndex between 0 and 1. The returns skip the shared
					// effect update at the end of the stage for that frame.
					if (keyState[1] < 0) {
						choiceIndex--;
						if (choiceIndex < 0) {
							choiceIndex = 1;
							return;
						}
					} else if (keyState[2] < 0) {
						choiceIndex = (choiceIndex + 1) % 2;
						return;
					} else if (keyState[5] < 0) {
						// The choice is stored as endingState[1] = 1 for option 0 and 0 for option
						// 1, then saved at once with saveState.
						endingState[0] = 2;
						if (choiceIndex == 0) {
							endingState[1] = 1;
						} else {
							endingState[1] = 0;
						}
						saveState(true);
						resetInput(true);
					}
					return;
				} else if (!mirrored) {
					dialogDrawn = false;
					mirrored = true;
					break;
				} else {
					confirmed = false;
					mirrored = false;
					dialogDrawn = false;
					menuVisible2 = true;
					lastState = 40;
				}
				break;
			
			case 40:
				if (!mirrored) {
					startSound(7, 0, 1000);
					mirrored = true;
					backdrop = 34;
					setBackdrop(0, 16);
					break;
				}
				else if (confirmed) {
					cutsceneBackdrop = true;
					lastState = 41;
					mirrored = false;
					// If the first script command is opcode 8, the view is scrolled to its
					// coordinates and redrawn before the cutscene begins.
					if (events[0][0][0] == 8) {
						scrollTo(events[0][0][1], events[0][0][2], 0);
						World.redraw = true;
						World.paint(graphics);
					}
					setCameraMode(-1);
				}
				drawScreenFrame(false, -1, 46, false);
				fillRect(0, 188, 320, 22, 16777215);
				fillRect(0, 190, 320, 18, 6328552);
				fillRect(0, 210, 320, 3, 0);
				drawEmblem(160, 42, 2);
				fillRect(0, 22, 320, 18, 12594220);
				fillRect(0, 22, 320, 1, 12632256);
				fonts[0].drawStringShadowed(graphics, GloftDEHO.getText(0, 2), 160, 27, 17, 1, false);
				fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(dialogTextId, 2), 304, false), 160, 160, 3, 0);
				fonts[0].drawStringShadowed(graphics, new StringBuffer().append(GloftDEHO.getString(271)).append(World.level + 1).toString(), 13, 10, 6, 0, true);
				drawSoftkeys();
				if (confirmed) {
					loadDialog(0, 1);
					dialogDone = stepCell();
				}
				// Confirm either steps the dialogue with stepCell, whose result tells whether it
				// has run out, or, once it is done, sets confirmed. Setting confirmed moves to
				// step 41 on the next frame.
				if (keyState[5] < 0 && !confirmed) {
					if (dialogDone) {
						confirmed = true;
						resetInput(true);
						phaseStartTime = (int)clockMillis;
					} else {
						dialogDone = stepCell();
					}
				}
				break;
			
			case 41:
				if (!cutsceneLoaded) {
					loadCutscene(-1);
					graphics.setClip(0, 0, 320, 225);
					drawStageView(backdrop, 0, 0, false);
					break;
				}
				// A dialogue cell can carry a cutscene (dialogCutscene is not -1). In that case
				// the script stage 35 plays it and then returns to stage 33 step 43 through
				// returnStage/returnSubState.
				if (dialogCutscene != -1) {
					swapPending = true;
					returnStage = 33;
					returnSubState = 43;
					setStage(35);
					lastState = 91;
				} else {
					dialogDrawn = false;
					resetDialog(0);
					lastState = 42;
				}
				mirrored = false;
				flushKeys();
				break;
			
			case 42:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawDialogText(dialogTextId, 2);
				drawStageView(backdrop, 0, 0, false);
				drawSoftkeys();
				if (keyState[5] < 0) {
					lastState = 43;
				}
				break;
			
			case 43:
				if (dialogDone) {
					resetDialog(0);
					lastState = 44;
					// Dialogue set 2 is tried first. When loadDialog reports failure, set 3 is
					// loaded and step 46 is used instead of 44.
					if (!loadDialog(0, 2)) {
						loadDialog(0, 3);
						lastState = 46;
					}
					dialogDrawn = false;
					mirrored = false;
					stepCell();
					dialogDone = false;
					break;
				} else {
					dialogDone = stepCell();
				}
				if (dialogCutscene != -1) {
					returnStage = 33;
					returnSubState = 43;
					setStage(35);
					lastState = 91;
				} else {
					resetDialog(0);
					lastState = 42;
				}
				mirrored = false;
				dialogDrawn = false;
				break;
			
			case 44:
				// The step advances on confirm, or by itself 3500 ms after the dialogue has
				// finished. A finished dialogue leaves for step 99, or for stage 34 step 84 on
				// level 23.
				if (keyState[5] < 0 || dialogDone && elapsedSince(phaseStartTime) > 3500) {
					if (dialogDone) {
						if (World.level != 23) {
							lastState = 99;
						} else {
							setStage(34);
							lastState = 84;
						}
						phaseStartTime = (int)clockMillis;
						mirrored = false;
					} else {
						cutsceneActive = false;
						dialogDrawn = false;
						dialogDone = stepCell();
						// Steps that carry a cutscene go to stage 35 and come back to step 45,
						// which continues the same dialogue after playback.
						if (dialogCutscene != -1) {
							swapPending = true;
							cutsceneActive = true;
							returnStage = 33;
							returnSubState = 45;
							drawStageView(backdrop, 0, 0, false);
							setStage(35);
							lastState = 91;
						} else if (dialogDone) {
							soundPlayed = false;
							resetInput(true);
						}
					}
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(backdrop, 0, 0, false);
				drawSoftkeys();
				if (!cutsceneActive) {
					// Frame id 99 means a text-only dialogue. Any other id draws that UI frame
					// behind the text.
					if (dialogFrame == 99) {
						drawDialogText(dialogTextId, 2);
					} else {
						drawFrame(graphics, dialogFrame, 0, 0, 225, uiSprites, true);
						drawDialog(dialogTextId, 2, 0, false);
					}
				}
				if (dialogDone && !soundPlayed) {
					soundPlayed = true;
					if (vibrateOn) {
						GloftDEHO.stopSound(0);
						GloftDEHO.playSound(5, 0, 1);
					}
					phaseStartTime = (int)clockMillis;
				}
				break;
			
			case 45:
				if (dialogDone) {
					if (World.level != 23) {
						loadDialog(0, 3);
						lastState = 46;
						stepCell();
					} else {
						setStage(34);
						lastState = 84;
					}
					mirrored = false;
					dialogDone = false;
					break;
				}
				dialogDone = stepCell();
				if (dialogCutscene != -1) {
					returnStage = 33;
					returnSubState = 45;
					setStage(35);
					lastState = 91;
				} else {
					resetDialog(0);
					lastState = 44;
					if (dialogDone) {
						if (vibrateOn) {
							GloftDEHO.stopSound(0);
							GloftDEHO.playSound(5, 0, 1);
						}
						phaseStartTime = (int)clockMillis;
						resetInput(true);
					}
				}
				dialogDrawn = false;
				mirrored = false;
				cutsceneActive = false;
				break;
			
			case 46:
				if (!mirrored) {
					cutsceneBackdrop = false;
					mirrored = true;
					dialogDrawn = false;
					phaseStartTime = (int)clockMillis;
					resetDialog(0);
					playMusic(5, 20);
					World.paint(graphics);
					graphics.setClip(0, 0, 320, 225);
					drawStageView(backdrop, 0, 0, false);
					if (vibrateOn) {
						GloftDEHO.stopSound(0);
						GloftDEHO.playSound(5, 0, 1);
					}
					if (swapPending) {
						swapPending = false;
						for (int i = 1; i <= slotCount; i++) {
							World.resetActor(i, World.findTile(26, -1), false);
						}
					}
					break;
				} else {
					World.paint(graphics);
					graphics.setClip(0, 0, 320, 225);
					drawDialogText(dialogTextId, 2);
					drawStageView(backdrop, 0, 0, false);
					drawSoftkeys();
					if (keyState[5] < 0) {
						// When returnState is 64 or 9 the scene goes to the step 100 victory
						// exchange. Otherwise it goes to the step 99 wipe.
						if (returnState == 64 || returnState == 9) {
							menuVisible2 = false;
							lastState = 100;
						} else {
							lastState = 99;
							phaseStartTime = (int)clockMillis;
						}
					}
					break;
				}
			
			case 47:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				if (!mirrored) {
					drawOverlay(true, 14);
					drawPortrait(0);
					// victoryFramePending is set by step 100. The frame is reset once after it
					// finishes, so it can play again later.
					if (victoryFramePending == 1 && isFrameDone(dialogFrame)) {
						resetFrame(dialogFrame);
						victoryFramePending = 0;
					}
					// The overlay and portrait play for 800 ms before the dialogue box is shown.
					// The start sound is skipped for return states 64 and 9.
					if (elapsedSince(victoryStart) > 800) {
						resetDialog(0);
						mirrored = true;
						dialogDrawn = false;
						endCutscene();
						if (returnState != 64 && returnState != 9) {
							startSound(2, 0, 1);
						}
					}
				} else {
					drawPanelFrame(true);
					drawTopBar(true, showCursor);
					drawPortrait(0);
					drawDialog(dialogTextId, 2, 0, true);
					drawSoftkeys();
					portraitOffset = 0;
				}
				if (mirrored && keyState[5] < 0) {
					if (dialogDone) {
						lastState = 48;
					} else {
						dialogDone = stepCell();
					}
					mirrored = false;
				}
				break;
			
			case 48:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				if (!mirrored) {
					if (!inBattle) {
						drawStageView(34, 0, 0, false);
					} else {
						drawPanelFrame(true);
						drawTopBar(true, showCursor);
					}
					mirrored = true;
					victoryDone = true;
					resetInput(true);
				}
				setStage(39);
				// The return target moves into savedState and returnState is cleared before
				// control goes to stage 39.
				savedState = returnState;
				returnState = 0;
				setReturnStage(false, 8);
				break;
			
			case 88:
				World.paint(graphics);
				updateEffect(effectId);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				if (!mirrored) {
					setActorAnim(currentPlayer, 2, 2);
					dialogMode = true;
					resetInput(true);
					resetDialog(0);
					// Marker positions are 8-bit fixed point, so >> 8 gives pixels. The marker Y
					// is drawn 20 pixels lower.
					markerX = World.markers[World.cursor].posX >> 8;
					markerY = (World.markers[World.cursor].posY >> 8) + 20;
					byte b1 = 0;
					byte b2 = 1;
					// Outside challenge mode the camera offset comes from the current spawn point,
					// and the index then moves round-robin. For example with 3 spawn points, index
					// 2 wraps back to 0.
					if (!World.challengeMode) {
						b1 = World.spawnPoints[World.spawnIndex][0];
						b2 = World.spawnPoints[World.spawnIndex][1];
					}
					World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
					World.moveCamera(actors[currentPlayer].pos[0] >> 6, actors[currentPlayer].pos[1] >> 6,
							false, b1, b2);
					mirrored = true;
					dialogDrawn = false;
				} else {
					drawPortrait(0);
					drawDialog(messageIndex, 0, 0, false);
				}
				if (mirrored && keyState[5] < 0 && !animating) {
					if (World.challengeMode) {
						blocked = false;
						setStage(34);
						lastState = 154;
						dialogMode = false;
						currentPlayer = nextIndex;
					} else {
						lastState = 90;
					}
					mirrored = false;
				}
				drawSoftkeys();
				break;
			
			case 89:
				if (!mirrored) {
					playMusic(5, 0);
					++messageIndex;
					mirrored = true;
					dialogDrawn = false;
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawPortrait(0);
				drawDialog(messageIndex, 0, 0, false);
				drawSoftkeys();
				if (mirrored && keyState[5] < 0) {
					centerOn(currentPlayer);
					lastState = returnState;
					setStage(8);
					turnStarted = false;
					turnInitialized = false;
					dialogMode = false;
					showCursor = true;
					endFlag = true;
				}
				break;
			
			case 90:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawPortrait(0);
				if (!mirrored) {
					roundStartTime = (int)clockMillis;
					mirrored = true;
					break;
				} else {
					fillBanner(0, 36, 320, 28, 12594220);
					fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(26 + actors[currentPlayer].type), 160, 53, 33, 1, true);
					// Lives are lowered only for the drawLives call and restored straight after,
					// so the display shows one fewer than the stored count.
					actors[currentPlayer].lives--;
					drawLives(112);
					actors[currentPlayer].lives++;
					// The banner must show for 2000 ms before the softkeys and confirm key are
					// active.
					if (elapsedSince(roundStartTime) > 2000) {
						drawSoftkeys();
						if (keyState[5] < 0) {
							if (actors[currentPlayer].lives == lastRound) {
								blocked = false;
								setStage(34);
								lastState = 154;
								dialogMode = false;
							} else {
								lastState = 89;
							}
							mirrored = false;
						}
					}
					break;
				}
			
			case 99: {
				// 从左向右的黑幕过渡
				int animProgress = 320 * elapsedSince(phaseStartTime) / 500;
				if (elapsedSince(phaseStartTime) > 500) {
					if (!mirrored) {
						animProgress = 320;
						mirrored = true;
					} else {
						playMusic(5, 0);
						cutsceneBackdrop = false;
						if (swapPending) {
							swapPending = false;
							for (int i = 1; i <= slotCount; i++) {
								World.resetActor(i, World.findTile(26, -1), false);
							}
						}
						setStage(47);
						lastState = 94;
						mirrored = false;
					}
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(backdrop, 0, 0, false);
				graphics.setClip(0, 0, animProgress, 225);
				fillRect(0, 0, animProgress, 225, 0);
				if (World.challengeMode) {
					fillBanner(0, 6, 320, 22, 2932886);
				}
				drawPortrait(0);
				graphics.setClip(0, 0, 320, 225);
				break;
			}
			
			case 100:
				lastState = 47;
				mirrored = false;
				victoryStart = (int)clockMillis;
				// Return states other than 64 and 9 are turned into 57, and the victory dialogue
				// is loaded with the actor's lives as its first argument.
				if (returnState != 64 && returnState != 9) {
					returnState = 57;
					loadDialog(actors[currentPlayer].lives, 5);
				}
				dialogDone = stepCell();
				resetFrame(dialogFrame);
				victoryFramePending = 1;
				break;
			
			case 174:
				// A screen rebuild clears mirrored, which runs the entry work (including
				// storeProgress) again.
				if (loading || busy) {
					mirrored = false;
				}
				if (!mirrored) {
					resetInput(true);
					phaseStartTime = (int)clockMillis;
					mirrored = true;
					storeProgress();
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawBackdrop(34, 0, 0, false, false);
				fillBanner(0, 41, 320, 22, 12594220);
				fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(317), 160, 48, 17, 1, true);
				// After 1500 ms this step goes back to the step saved in ctrlFlag and clears the
				// skip and turn flags.
				if (elapsedSince(phaseStartTime) > 1500) {
					lastState = ctrlFlag;
					mirrored = false;
					dirty = false;
					turnStarted = false;
					blocked = false;
				}
				break;
			}
			updateEffects();
			break;

		case 34:
			// Skipping is not accepted in the result, save and ending steps (85, 86, 146, 154,
			// 155) or on level 23. An accepted skip jumps straight to the step 85 results.
			if (keyState[6] < 0 && lastState != 85 && lastState != 86 && lastState != 146 && lastState != 155 && lastState != 154 && World.level != 23) {
				blocked = true;
			}
			if (blocked && lastState != 85 && lastState != 86 && lastState != 146) {
				blocked = false;
				mirrored = false;
				lastState = 85;
				dialogPhase = 0;
				if (vibrateOn) {
					GloftDEHO.stopSound(0);
				}
			}
			
			switch (lastState) {
			case 80:
				actors[rivalIndex].state = 0;
				actors[leaderIndex].state = 0;
				mirrored = false;
				dialogDrawn = false;
				menuVisible2 = false;
				selectionLocked = false;
				cutsceneIndex = cutsceneStart;
				// Time spent paused is taken out before turning milliseconds into seconds. For
				// example 95000 ms elapsed with 5000 paused gives 90 s.
				levelSeconds = ((int)clockMillis - levelStartTime - pausedTime) / 1000;
				// A level whose entry in levelUnlocked is 0 skips the closing dialogue and goes
				// straight to the results.
				if (World.levelUnlocked[World.level] == 0) {
					lastState = 85;
					dialogPhase = 0;
					scoresComputed = false;
					break;
				} else {
					loadDialog(0, 6);
					dialogDone = stepCell();
				}
				
				lastState = 81;
				cutsceneBackdrop = true;
				backdrop = 34;
				if (!GloftDEHO.isSoundPlaying(0)) {
					startSound(7, 0, 1000);
				}
				if (dialogCutscene != -1) {
					swapPending = true;
					resetInput(true);
					returnStage = 34;
					returnSubState = 82;
					setStage(35);
					lastState = 91;
				}
				break;
			
			case 81:
				selectionLocked = false;
				if (!mirrored) {
					mirrored = true;
					dialogDrawn = false;
					cutsceneActive = false;
					dialogReady = false;
					resetInput(true);
					resetDialog(0);
				}
				if (keyState[5] < 0) {
					if (dialogDone) {
						lastState = 83;
					} else {
						cutsceneActive = false;
						dialogDone = stepCell();
						// Frames other than the text-only id 99 are reset so their animation
						// starts over on each new dialogue cell.
						if (dialogFrame != 99) {
							resetFrame(dialogFrame);
						}
						if (dialogCutscene != -1) {
							swapPending = true;
							cutsceneActive = true;
							resetInput(true);
							returnStage = 34;
							returnSubState = 82;
							drawStageView(backdrop, 0, 0, false);
							setStage(35);
							lastState = 91;
						}
					}
					mirrored = false;
					dialogDrawn = false;
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawSoftkeys();
				if (!cutsceneActive) {
					if (dialogFrame == 99) {
						drawDialogText(dialogTextId, 2);
					} else {
						drawFrame(graphics, dialogFrame, 0, 0, 225, uiSprites, true);
						drawDialog(dialogTextId, 2, 0, false);
					}
				}
				break;
			
			case 82:
				if (dialogDone) {
					lastState = 83;
					mirrored = false;
					resetDialog(0);
					break;
				} else {
					dialogDone = stepCell();
					lastState = 81;
					dialogReady = false;
				}
				break;
			
			case 83:
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawStageView(34, 0, 0, false);
				drawSoftkeys();
				if (!mirrored) {
					cutsceneBackdrop = true;
					loadDialog(0, 10);
					dialogDone = stepCell();
					dialogDrawn = false;
					mirrored = true;
					break;
				} else {
					drawDialogText(dialogTextId, 2);
					if (keyState[5] < 0) {
						if (dialogDone) {
							lastState = 84;
							mirrored = false;
							break;
						}
						dialogDone = stepCell();
						dialogDrawn = false;
					}
					break;
				}
			
			case 84:
				graphics.setClip(0, 0, 320, 225);
				drawScreenFrame(false, -1, 46, false);
				fillRect(0, 188, 320, 22, 16777215);
				fillRect(0, 190, 320, 18, 6328552);
				fillRect(0, 210, 320, 3, 0);
				if (!mirrored) {
					cutsceneBackdrop = false;
					dialogDrawn = false;
					resetInput(true);
					setBackdrop(0, 15);
					loadDialog(0, 11);
					dialogDone = stepCell();
					mirrored = true;
				} else {
					drawEmblem(160, 42, 2);
					fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(dialogTextId, 2), 304, false), 160, 160, 3, 0);
					if (keyState[5] < 0) {
						if (dialogDone) {
							mirrored = false;
							// On every level but 23 this moves to the results. Level 23 records a
							// fixed 100 for the next level number and goes to the step 147 ending.
							if (World.level != 23) {
								resultStep = 4;
								lastState = 85;
								scoresComputed = false;
							} else {
								recordScore(World.level + 1, 100, true);
								lastState = 147;
							}
							dialogPhase = 0;
							if (vibrateOn) {
								GloftDEHO.stopSound(0);
							}
						} else {
							dialogDrawn = false;
							dialogDone = stepCell();
						}
					}
				}
				drawSoftkeys();
				break;
			
			// 关卡结算：逐项显示得分
			case 85:
				// A screen rebuild clears mirrored, so the full static results screen is drawn
				// again on the next pass.
				if (loading || busy) {
					mirrored = false;
				}
				if (!mirrored) {
					graphics.setClip(0, 0, 320, 225);
					drawScreenFrame(false, -1, 46, false);
					drawEmblem(111, 122, 2);
					drawResultRow(true, false, 0);
					drawResultRow(true, false, 1);
					if (!World.challengeMode) {
						drawResultRow(true, false, 2);
					}
					fillBanner(0, 12, 320, 22, 2932886);
					fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(297), 160, 19, 17, 1, true);
					drawResultBackground(16092595);
					drawScoreBar(totalScore, true, false, false, true, -1, -1);
				}
				if (!mirrored) {
					phaseStartTime = (int)clockMillis;
					resultStep = 4;
					mirrored = true;
					// computeScores runs once per visit. totalScore and rank are swapped for the
					// computed values only long enough for recordScore to store them, then put
					// back, so the tally in step 86 starts from the old total.
					if (!scoresComputed) {
						computeScores();
						int savedTotal = totalScore;
						int savedRank = rank;
						totalScore = scoreArray[7];
						rank = scoreArray[6];
						recordScore(World.level + 1, scoreArray[5], true);
						totalScore = savedTotal;
						rank = savedRank;
						scoresComputed = true;
						savedScore = totalScore;
					}
				} else {
					// The 800 ms timer or the confirm key moves forward only once resultStep
					// reaches 8, which happens after the bonus line is shown.
					if (keyState[5] < 0 || elapsedSince(phaseStartTime) > 800) {
						if (resultStep == 8) {
							mirrored = false;
							lastState = 86;
							totalScore = savedScore;
							dialogPhase = 0;
							resultStep = 0;
							break;
						}
						// resultStep starts at 4 in this step, so the confirm key in practice
						// jumps to step 6. Setting blocked then draws every row at once and skips
						// the sounds.
						if (keyState[5] < 0) {
							if (resultStep <= 3) {
								resultStep = 1;
								resultStepTime = (int)clockMillis - 501;
							} else if (resultStep <= 6) {
								resultStep = 6;
							}
							blocked = true;
						}
					}
					
					int shown = 0;
					if (resultStep <= 6) {
						if (!resultStepInit) {
							resultStepTime = (int)clockMillis;
							shown = 0;
							resetFrame(12);
							resultStepInit = true;
							soundPlayed = false;
							Sprite.highlight = false;
						}
						
						// 时间
						if (resultStep == 4 || blocked) {
							// Shows actual and target time as m:ss/m:ss. With levelSeconds 75 and
							// a target entry of 4, this gives "1:15/2:00".
							fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(levelSeconds / 60).append(":").append(levelSeconds % 60 < 10 ? "0" : "").append(levelSeconds % 60).append("/").append(timeTargets[World.level] * 30 / 60).append(":").append(timeTargets[World.level] * 30 % 60 < 10 ? "0" : "").append(timeTargets[World.level] * 30 % 60).toString(), 141, 64, 17, 0, true);
							if (elapsedSince(resultStepTime) > 400 || blocked) {
								if ((shown = scoreArray[0]) == 100) {
									drawFrame(graphics, 12, 37, 210, 62, uiSprites, false);
								}
								fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(shown).append("%").toString(), 210, 64, 24, 1, false);
							}
						}
						
						if (resultStep == 5 || blocked) {
							fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(actors[currentPlayer].kills).append("/").append(killTargets[World.level]).toString(), 141, 95, 17, 0, true);
							if (elapsedSince(resultStepTime) > 400 || blocked) {
								if ((shown = scoreArray[2]) == 100) {
									drawFrame(graphics, 12, 37, 210, 93, uiSprites, false);
								}
								fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(shown).append("%").toString(), 210, 95, 24, 1, false);
							}
						}
						
						if (resultStep == 6) {
							if (!World.challengeMode) {
								fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(secretsFound).append("/").append(secretsTotal).toString(), 141, 126, 17, 0, true);
								if (elapsedSince(resultStepTime) > 400 || blocked) {
									if ((shown = scoreArray[4]) == 100) {
										drawFrame(graphics, 12, 37, 210, 124, uiSprites, false);
									}
									fonts[0].drawStringShadowed(graphics, new StringBuffer().append("").append(shown).append("%").toString(), 210, 126, 24, 1, false);
								}
							} else {
								blocked = true;
							}
						}
						if (shown == 100 && !soundPlayed && !blocked) {
							startSound(2, 0, 1);
							soundPlayed = true;
						}
						// Each of the rows 4, 5 and 6 is shown for 1000 ms before the next one.
						// When leaving step 6, the bonus percent is taken from scoreArray[5].
						if (elapsedSince(resultStepTime) > 1000 || blocked) {
							resultStep++;
							resultStepInit = false;
							bonusPercent = scoreArray[5];
						}
					} else {
						if (!resultStepInit) {
							drawHud2(true);
							resultStepTime = (int)clockMillis;
							resetFrame(12);
							resultStepInit = true;
							shownBonus = 0;
							recordScore(World.level + 1, bonusPercent, false);
						}
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(247), 160, 160, 10, 0, true);
						if (resultStep != 8 && (shownBonus < bonusPercent || blocked)) {
							shownBonus = bonusPercent;
							resultStep = 8;
							drawHud2(true);
							phaseStartTime = (int)clockMillis;
						}
						updateBlink(500);
						if (confirmPending) {
							// The bonus is drawn digit by digit from frame base 52. For 137, the
							// digits 1, 3 and 7 use frames 53, 55 and 59, and the hundreds digit
							// is left out below 100. A fixed frame 65 follows the digits.
							if (shownBonus / 100 > 0) {
								drawFrame(graphics, 5, 52 + shownBonus / 100, 169, 154, uiSprites, true);
							}
							drawFrame(graphics, 5, 52 + shownBonus % 100 / 10, 176, 154, uiSprites, true);
							drawFrame(graphics, 5, 52 + shownBonus % 100 % 10, 184, 154, uiSprites, true);
							drawFrame(graphics, 5, 65, 193, 154, uiSprites, true);
						}
					}
				}
				drawResultFooter();
				break;
			
			// 累加总分并检查评级变化
			case 86: {
				boolean dirtyFlag1 = false;
				int labelId = -1, labelValue = -1;
				if (!loading && !busy) {
					if (!mirrored) {
						graphics.setClip(0, 0, 320, 225);
						if (resultStep >= 5) {
							drawScreenFrame(false, -1, 46, false);
						}
						drawResultBackground(16092595);
						drawScoreBar(totalScore, true, false, false, true, -1, -1);
						phaseStartTime = (int)clockMillis;
						mirrored = true;
						if (resultStep < 5) {
							resultStep = 0;
							startSound(5, 0, 1);
						}
						targetScore = totalScore;
					}
					if (keyState[5] < 0 && resultStep < 4) {
						// Confirm before step 4 adds every remaining bonus at once:
						// bonusPercent*10 plus 20 points for each unit of scoreArray[1] and of
						// scoreArray[3]. For example 80, 5 and 3 give 800 + 100 + 60 = 960.
						targetScore += bonusPercent * 10;
						targetScore += scoreArray[1] * 10 * 2;
						targetScore += scoreArray[3] * 20;
						totalScore = targetScore;
						resultStep = 4;
						flushKeys();
					}
					
					if (resultStep == 0 && elapsedSince(phaseStartTime) > 500) {
						phaseStartTime = (int)clockMillis;
						resultStep = 1;
						scoreTick = false;
						resultStepInit = false;
					}
					
					// Each tally step adds its points once (resultStepInit guards this) and holds
					// for 1200 ms. Steps 2 and 3 are skipped at once when their count is 0.
					if (resultStep == 1) {
						if (!resultStepInit) {
							totalScore += bonusPercent * 10;
							resultStepInit = true;
						}
						dirtyFlag1 = true;
						if (elapsedSince(phaseStartTime) > 1200) {
							phaseStartTime = (int)clockMillis;
							resultStep = 2;
							scoreTick = false;
							resultStepInit = false;
						}
					}
					if (resultStep == 2) {
						if (scoreArray[1] > 0) {
							if (!resultStepInit) {
								totalScore += scoreArray[1] * 10 * 2;
								resultStepInit = true;
							}
							labelId = 244;
							labelValue = scoreArray[1] * 10 * 2;
							dirtyFlag1 = true;
						}
						if (elapsedSince(phaseStartTime) > 1200 || scoreArray[1] <= 0) {
							phaseStartTime = (int)clockMillis;
							resultStep = 3;
							scoreTick = false;
							resultStepInit = false;
						}
					}
					if (resultStep == 3) {
						if (scoreArray[3] > 0) {
							if (!resultStepInit) {
								totalScore += scoreArray[3] * 20;
								resultStepInit = true;
							}
							labelId = 245;
							labelValue = scoreArray[3] * 20;
							dirtyFlag1 = true;
						}
						if (elapsedSince(phaseStartTime) > 800 || scoreArray[3] <= 0) {
							// targetScore gets the same three sums that totalScore collected step
							// by step, so both end at the same value.
							targetScore += bonusPercent * 10;
							targetScore += scoreArray[1] * 10 * 2;
							targetScore += scoreArray[3] * 20;
							phaseStartTime = (int)clockMillis;
							resultStep = 4;
							soundPlayed = false;
						}
					}
					if (resultStep == 4 && keyState[5] < 0) {
						// Finds the rank tier of the new score. With a score of 10000 the first
						// bound it is below is 16300, so the tier is 3.
						int tier = 4;
						for (int t = 0; t < difficultyThresholds.length; t++) {
							if (targetScore < difficultyThresholds[t]) {
								tier = t;
								break;
							}
						}
						// A changed tier plays the rank animation (steps 5 and 6). An unchanged
						// tier goes straight to saving in step 146.
						if (tier != rank) {
							rank = tier;
							if (rank > 4) {
								rank = 4;
							}
							startSound(1, 0, 1);
							resultStep = 5;
							dialogDrawn = false;
							totalScore = targetScore;
							phaseStartTime = (int)clockMillis;
						} else {
							totalScore = targetScore;
							mirrored = false;
							lastState = 146;
							dialogPhase = 0;
						}
						rankShown = true;
					}
					// 显示评级变化
					if (resultStep == 5) {
						drawEmblem(111, 122, 2);
						fillRect(0, 80, 320, 20, 16092595);
						drawLine(0, 101, 320, 101, 16092595);
						fonts[0].drawString(graphics, GloftDEHO.getString(263), 160, 67, 3, 0);
						drawRankIcon(2, 57);
						if (isFrameDone(35)) {
							resetFrame(35);
							resultStep = 6;
							phaseStartTime = (int)clockMillis;
							dialogDrawn = false;
							drawHud2(true);
							resultStepInit = false;
						}
					}
					if (resultStep == 6) {
						if (!resultStepInit) {
							resultStepInit = true;
							drawEmblem(111, 122, 2);
							fillRect(0, 80, 320, 20, 16092595);
							drawLine(0, 101, 320, 101, 16092595);
						}
						fonts[0].drawString(graphics, GloftDEHO.getString(263), 160, 67, 3, 0);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(266 + rank), 160, 92, 3, 1, true);
						drawRankIcon(0, 57);
						drawCaption(264, 0, 0, true, 57);
						if (keyState[5] < 0) {
							mirrored = false;
							lastState = 146;
							dialogPhase = 0;
							GloftDEHO.stopSound(0);
						}
					}
				} else {
					// During a screen rebuild, before the rank display, the tally restarts from
					// step 85 with the saved total, so points are not added twice.
					mirrored = false;
					if (resultStep < 5) {
						resultStep = 4;
						lastState = 85;
						blocked = true;
						totalScore = savedScore;
					} else {
						resultStep = 5;
						resetFrame(35);
					}
				}
				drawResultBackground(16092595);
				drawScoreBar(totalScore, resultStep <= 4, dirtyFlag1, resultStep >= 4, resultStep <= 4, labelId, labelValue);
				drawResultFooter();
				break;
			}
			
			case 146:
				// When the screen has to be rebuilt, dialogPhase is forced to -1 so the unlock
				// animation is loaded again, and either the loading text is drawn or the save is
				// written again.
				if (loading) {
					dialogPhase = -1;
					if (unlockStage != -1) {
						graphics.setClip(0, 0, 320, 225);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 320, 225);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(96), 160, 112, 3, 1, true);
					} else {
						graphics.setClip(0, 0, 320, 225);
						saveError = false;
						saveSlot = saveMode != 2 ? 1 : 0;
						writeSave(false, saveMode == 2);
						ready = true;
					}
				}
				if (!mirrored) {
					mirrored = true;
					unlockStage = -1;
					// 检查本关是否触发剧情解锁
					if (saveMode == 0) {
					for (int i = 0; i < World.storyEvents.length; i++) {
						int kind = World.storyEvents[i] >> 6 & 3;
						int level = World.storyEvents[i] & 0x3F;
						if (World.level + 1 == level) {
							if (kind == 1) {
								eventFlags[7] = true;
								unlockStage = 58;
								unlockTitle = 229;
							} else if (kind == 2) {
								eventFlags[6] = true;
								unlockStage = 21;
								unlockTitle = 230;
							} else if (kind == 3) {
								eventFlags[5] = true;
								unlockStage = 9;
								unlockTitle = 231;
							} else {
								// Kind 0 does not unlock anything: it moves to the next level and
								// to stage 5.
								World.level++;
								setStage(5);
							}
						}
						// The first matching event ends the search, and its index picks the text
						// (237 + i).
						if (unlockStage != -1) {
							unlockText = 237 + i;
							break;
						}
					}
					}
				}
				
				// Phase -1 loads the unlock animation, -2 plays it and waits for confirm, -3 frees
				// it and leaves, and 0 draws the loading text or writes the save before
				// processSavePhase runs.
				if (dialogPhase == -1) {
					if (unlockStage == -1) {
						dialogPhase = -3;
						break;
					}
					GloftDEHO.loadPack("/34");
					World.sprites = new Sprite[1];
					loadSprites(0, World.sprites, 0, true, true, 1);
					activeDialog = new Animation(World.sprites[0], 160, 97, null);
					activeDialog.flags |= 0x20;
					activeDialog.setAnim(0);
					dialogPhase = -2;
					break;
				}
				
				if (dialogPhase == -2) {
					graphics.setClip(0, 0, 320, 225);
					fillRect(0, 0, 320, 50, 16777215);
					fillRect(0, 50, 320, 100, 0);
					fillRect(0, 150, 320, 3, 16777215);
					fillRect(0, 153, 320, 72, 11131903);
					drawLine(0, 47, 320, 47, 0);
					drawLine(0, 153, 320, 153, 0);
					
					graphics.setClip(91, 59, 138, 77);
					activeDialog.draw(graphics);
					graphics.setClip(0, 0, 320, 225);
					// Animation 0 plays once, then animation 1 starts. The title, blinking prompt
					// and text appear only after animation 1 has also finished.
					if (!activeDialog.isFinished()) {
						activeDialog.update();
					} else if (activeDialog.anim == 0) {
						drawHud2(true);
						activeDialog.setAnim(1);
					}
					
					fillRect(0, 11, 320, 3, 1089535);
					fonts[0].drawString(graphics, GloftDEHO.getString(232), 160, 2, 17, 0);
					
					// 动画结束
					if (activeDialog.isFinished() && activeDialog.anim == 1) {
						fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(unlockTitle), 320, true), 160, 25, 17, 1);
						updateBlink(400);
						if (confirmPending) {
							fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(9), 160, 224, 33, 1, true);
						}
						fonts[0].drawStringShadowed(graphics, wrapText(0, GloftDEHO.getString(unlockText), 256, false), 160, 187, 3, 0, false);
						if (keyState[5] < 0) {
							dialogPhase = -3;
						}
					}
					break;
				}
				
				if (dialogPhase == -3) {
					activeDialog = null;
					World.sprites = null;
					loadingStage = 52;
					cutscenePlaying = false;
					if (unlockStage == -1) {
						setStage(5);
					} else {
						setStage(unlockStage);
					}
					break;
				}
				
				if (dialogPhase == 0) {
					showLoading = false;
					if (unlockStage != -1) {
						graphics.setClip(0, 0, 320, 225);
						graphics.setColor(0);
						graphics.fillRect(0, 0, 320, 225);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(96), 160, 112, 3, 1, true);
					} else {
						graphics.setClip(0, 0, 320, 225);
						saveError = false;
						saveSlot = saveMode != 2 ? 1 : 0;
						writeSave(false, saveMode == 2);
						ready = true;
					}
				}
				processSavePhase(true);
				break;
			
			case 147:
				graphics.setClip(0, 0, 320, 225);
				drawScreenFrame(false, -1, 46, false);
				fillRect(0, 188, 320, 22, 16777215);
				fillRect(0, 190, 320, 18, 6328552);
				fillRect(0, 210, 320, 3, 0);
				showLoading = false;
				drawEmblem(160, 42, 2);
				fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(21, 2), 304, false), 160, 160, 3, 0);
				drawSoftkeys();
				if (keyState[5] < 0) {
					if (MessageBox.isActive()) {
						showingMessage = true;
						showLoading = false;
						MessageBox.show(GloftDEHO.getString(96), 0);
						graphics.setClip(0, 0, 320, 225);
						if (dialogPhase == -1) {
							dialogPhase = 0;
						} else {
							// Runs all save phases 0 to 7 in one pass, leaving dialogPhase at 7.
							for (int i = 0; i <= 7; i++) {
								dialogPhase = (byte)i;
								processSavePhase(false);
							}
						}
						lastState = 159;
						exitRequested = true;
						setStage(48);
					} else {
						graphics.setClip(0, 0, 320, 225);
						saveError = false;
						saveSlot = 0;
						writeSave(false, false);
						if (dialogPhase == -1) {
							dialogPhase = 0;
						} else {
							// Writes the save after each phase, then loads pack data and resets
							// the menu and loading state so stage 48 opens step 102 with step 106
							// pending.
							for (int i = 0; i <= 7; i++) {
								dialogPhase = (byte)i;
								processSavePhase(false);
								writeSave(false, false);
							}
							GloftDEHO.loadPackData("/27", 0, false);
							GloftDEHO.loadPackRange("/27", 3, 1, true);
							loadDone = false;
							mirrored = false;
							returnToMenu = true;
							menuCursor = 0;
							pendingState = 106;
							lastState = 102;
							releaseResources();
							setStage(48);
							loadTarget = -1;
							loadStep = 0;
							return;
						}
					}
				}
				break;
			
			case 154:
				if (!mirrored) {
					resetInput(true);
					resetDialog(0);
					centerOn(leaderIndex);
					setActorAnim(leaderIndex, 20, 1);
					loadDialog(0, 20);
					dialogDone = stepCell();
					// In challenge mode the first dialogue cell is stepped over straight away.
					if (World.challengeMode) {
						dialogDone = stepCell();
					}
					dialogDrawn = false;
					mirrored = true;
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawBackdrop(34, 0, 0, false, false);
				if (dialogFrame != 35) {
					drawFrame(graphics, dialogFrame, 0, 0, 225, uiSprites, true);
				} else {
					drawPortrait(0);
				}
				if (dialogTextId != 0) {
					drawDialog(dialogTextId, 2, 0, false);
				} else {
					drawDialog(312, 0, 0, false);
				}
				if (!animating) {
					drawSoftkeys();
					if (keyState[5] < 0) {
						if (!dialogDone) {
							dialogDone = stepCell();
							dialogDrawn = false;
						} else {
							lastState = 155;
							mirrored = false;
						}
					}
				}
				updateEffect(effectId);
				break;
			
			case 155:
				if (!mirrored) {
					choiceMade = false;
					mirrored = true;
					choiceIndex = 0;
					resetInput(true);
					showPanel(0, 0, 99, 15, 3);
				}
				World.paint(graphics);
				graphics.setClip(0, 0, 320, 225);
				drawBackdrop(34, 0, 0, false, false);
				menuFlag = true;
				drawMenuLayer(true, true);
				if (keyState[1] < 0) {
					choiceIndex--;
					if (choiceIndex < 0) {
						choiceIndex = 1;
					}
				} else if (keyState[2] < 0) {
					choiceIndex++;
					if (choiceIndex > 1) {
						choiceIndex = 0;
					}
				}
				fillBanner(0, 56, 320, 22, 12594220);
				fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(306), 160, 63, 17, 1, true);
				drawOptionListShort(258, true, 156, 2, choiceIndex, -1, 122, 104, 76, true, 0);
				if (keyState[5] < 0) {
					releaseResources();
					// Option 0 saves with saveMode 2, which makes step 146 use save slot 0. Option
					// 1 uses saveMode 1 and slot 1.
					if (choiceIndex == 0) {
						mirrored = false;
						lastState = 146;
						dialogPhase = 0;
						saveMode = 2;
					} else {
						mirrored = false;
						lastState = 146;
						dialogPhase = 0;
						saveMode = 1;
					}
					settingsChanged = false;
					applySettings();
				}
				break;
			}
			break;

		// 过场脚本播放
		case 35:
			switch (lastState) {
				case 91:
					drawStageView(backdrop, 0, 0, false);
					cutsceneTime = (int)clockMillis;
					dialogDrawn = false;
					if (tilePos != null) {
						// The table of tile positions is rebuilt for each cutscene with room for
						// 20 entries.
						tilePos = (int[][])null;
					}
					tilePos = new int[20][2];
					startCutscene(cutsceneIndex);
					// The index moves forward as each cutscene starts, so consecutive calls play
					// the cutscenes in order.
					++cutsceneIndex;
					firstFrame = true;
					lastState = 93;
					break;

				case 93:
					// 画面需要重建时重新开始当前过场
					if (loading || busy) {
						lastState = 91;
						for (int i = 0; i < seenFlags.length; i++) seenFlags[i] = false;
						for (int i = 0; i < doneFlags.length; i++) doneFlags[i] = false;
						if (cutsceneIndex > 0) --cutsceneIndex;
					}
					// Skip leaves the script at once for the return stage and step, except on
					// level 23.
					if (keyState[6] < 0 && World.level != 23) {
						blocked = true;
						World.redraw = true;
						setStage(returnStage);
						lastState = returnSubState;
					}
					// 按时间执行当前时间段内的脚本指令
					int step = 0;
					// Only the first step whose window contains the current time is run each frame
					// (the break after the commands). The end check runs for each step tested
					// before that one.
					while (step < actionCount) {
						if (elapsedSince(cutsceneTime) > tileOffsets[step][0] && elapsedSince(cutsceneTime) <= tileOffsets[step][1]) {
							if (!tileFlags[step]) {
								tileFlags[step] = true;
								fireNow = true;
							} else {
								fireNow = false;
							}
							
							for (int j = 0; j < tileCosts[step]; j++) {
								switch (events[step][j][0]) {
									case 2:
										if (fireNow) {
											showActor(events[step][j][1]);
										}
										break;
									case 3:
										if (fireNow) {
											hideActor(events[step][j][1]);
										}
										break;
									case 4:
										if (fireNow) {
											activateActor(events[step][j][1]);
											placeActor(events[step][j][1], events[step][j][2], events[step][j][3]);
										} else if (elapsedSince(cutsceneTime) - tileOffsets[step][0] >= tileOffsets[step][1] - tileOffsets[step][0] - 100) {
											placeActor(events[step][j][1], events[step][j][4] << 6, events[step][j][5] << 6);
										} else {
											// Linear tile motion: moving from tile (2,3) to (6,3)
											// in a 1000 to 3000 ms window, at 2000 ms x = 128 +
											// (384-128)*1000/2000 = 256, which is tile 4.
											placeActor(events[step][j][1], 
												(events[step][j][2] << 6) + ((events[step][j][4] << 6) - (events[step][j][2] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]),
												(events[step][j][3] << 6) + ((events[step][j][5] << 6) - (events[step][j][3] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]));
										}
										break;
									case 5:
										if (fireNow) {
											showCaption(events[step][j][1]);
										}
										break;
									case 6:
										if (fireNow) {
											hideCaption(events[step][j][1]);
										}
										break;
									case 7:
										if (fireNow) {
											placeEffect(events[step][j][1], events[step][j][6], events[step][j][2] << 6, events[step][j][3] << 6);
										} else {
											placeEffect(events[step][j][1], events[step][j][6],
												(events[step][j][2] << 6) + ((events[step][j][4] << 6) - (events[step][j][2] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]),
												(events[step][j][3] << 6) + ((events[step][j][5] << 6) - (events[step][j][3] << 6)) * (elapsedSince(cutsceneTime) - tileOffsets[step][0]) / (tileOffsets[step][1] - tileOffsets[step][0]));
										}
										break;
									case 8:
										if (fireNow) {
											setActorFacing(events[step][j][1], events[step][j][2]);
										}
										break;
								}
							}
							break;
						}
						// Once the time passes the end of the last step, control goes back to the
						// saved stage and step and the world is marked for a redraw.
						if (elapsedSince(cutsceneTime) > tileOffsets[actionCount - 1][1]) {
							World.redraw = true;
							setStage(returnStage);
							lastState = returnSubState;
						}
						step++;
					}

					// 第一帧不重绘世界
					if (firstFrame) {
						firstFrame = false;
					} else {
						graphics.setClip(0, 0, 320, 225);
						World.paint(graphics);
						graphics.setClip(0, 0, 320, 225);
					}
					drawStageView(backdrop, 0, 0, false);
					if (dialogTextId != 0) {
						drawDialogText(dialogTextId, 2);
					}
					break;
			}
			break;

		case 46:
			updateEffect(effectId);
			World.paint(graphics);
			graphics.setClip(0, 0, 320, 225);
			drawStageView(backdrop, backdropX, backdropY, true);
			drawTopBar(true, showCursor);
			drawPanelFrame(true);
			// A cinematic actor (indexed from 1, so the array index is one less) gets black
			// letterbox bars at the top and bottom.
			if (cinematicActor[currentPlayer - 1]) {
				fillRect(0, 20, 320, 15, 0);
				fillRect(0, 190, 320, 15, 0);
				drawCinemaBars();
			}
			if (!counterAttack && hudVisible) {
				drawActorHud(currentPlayer, true);
			}
			
			Unit current = actors[currentPlayer];
			Unit target = actors[nextIndex];
			
			switch (lastState) {
			case 16:
				if (!mirrored) {
					setActorAnim(currentPlayer, 18, 1);
					mirrored = true;
					phaseTime = (int)clockMillis;
					current.resetAnim();
					break;
				}
				// The projectile rises from 50 px above the actor to the top of the screen over
				// 500 ms. With a screen Y of 150 it sits at 100, then 50 at 250 ms, then 0.
				moveProjectile(target.projectile, current.screenPos[0], current.screenPos[1] - 50 - (current.screenPos[1] - 50) * elapsedSince(phaseTime) / 500);
				if (!animating && elapsedSince(phaseTime) > 500) {
					if (!counterReady) {
						setActorState(nextIndex, 20);
					} else {
						playMusic(5, 20);
					}
					lastState = afterState;
					phaseTime = (int)clockMillis;
					mirrored = false;
					break;
				}
				break;
			
			case 17:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					mirrored = true;
					target.resetAnim();
					break;
				}
				target.highlighted = false;
				if (elapsedSince(phaseTime) < 750) {
					int progress;
					// The drop is capped at the actor's Y minus 50, so it stops just above the
					// target however late the frame is.
					if ((progress = (target.screenPos[1] - 50) * elapsedSince(phaseTime) / 750) > target.screenPos[1] - 50) {
						progress = target.screenPos[1] - 50;
					}
					moveProjectile(target.projectile, target.screenPos[0], progress);
				} else if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 950) {
					target.highlighted = true;
					flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
				} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
					target.highlighted = true;
					flashLevel = 0;
					showEffects = true;
				} else if (elapsedSince(phaseTime) > 1750 && !animating) {
					if (flashLevel == 0) {
						flashLevel = 1;
						setActorAnim(nextIndex, 20, 1);
					} else {
						mirrored = false;
						afterState = 5;
						lastState = 32;
						break;
					}
				}
				break;
			
			case 18:
				if (!mirrored) {
					showEffects = true;
					phaseTime = (int)clockMillis;
					mirrored = true;
					setActorAnim(nextIndex, 20, 1);
					break;
				} else if (!animating) {
					afterState = 5;
					attackerIndex = nextIndex;
					battleStage = 46;
					battleSubState = 32;
					setStage(8);
					lastState = 54;
					mirrored = false;
					battleStarted = true;
					break;
				}
				break;
			
			case 19:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					mirrored = true;
					break;
				} else {
					flashLevel = 0;
					target.highlighted = true;
					if (elapsedSince(phaseTime) < 750) {
						target.highlighted = false;
					} else if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 950) {
						flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
					} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
						// 继续等待
					} else {
						attackPower = 10;
						actorHudVisible = false;
						mirrored = false;
						target.highlighted = true;
						resetFrame(target.portrait);
						lastState = 20;
					}
					break;
				}

			case 20:
				if (!mirrored) {
					drawFrame(graphics, target.portrait, 1, 0, 225, uiSprites, true);
					if (isFrameDone(target.portrait)) {
						phaseTime = (int)clockMillis;
						mirrored = true;
						dialogDrawn = false;
						attackHit = true;
						// The hit stands only if attackPower is no greater than the target's
						// defense. A miss marks the target defeated and jumps to the cleanup steps
						// 32 and 33.
						if (attackPower > target.defense) {
							attackHit = false;
						}
						break;
					}
					break;
				}
				
				if (elapsedSince(phaseTime) > 2000) {
					target.highlighted = false;
					mirrored = false;
					actorHudVisible = true;
					if (!attackHit) {
						attackPower = 0;
						afterState = 5;
						setReturnStage(true, 8);
						lastState = 32;
						target.defeated = true;
						target.hurtFrames = 8;
						break;
					} else {
						lastState = 23;
						break;
					}
				}
				drawFrame(graphics, target.portrait, 0, 0, 225, uiSprites, true);
				drawDialog(attackHit ? 206 : 207, 0, 0, true);
				break;
			
			case 21:
				if (!mirrored) {
					showEffects = true;
					phaseTime = (int)clockMillis;
					cameraArrived = false;
					mirrored = true;
					break;
				} else {
					if (elapsedSince(phaseTime) > 800) {
						// While the camera has not arrived or moved, the hit is applied once the
						// actor reports ready. The end wait needs 3000 ms and no running
						// animation.
						if (!cameraArrived || !cameraMoved) {
							if (isActorReady(nextIndex)) {
								applyHit(nextIndex, cinematicActor[nextIndex - 1]);
								setActorAnim(nextIndex, 20, 1);
							}
							break;
						} else if (!animating && elapsedSince(phaseTime) > 3000) {
							afterState = 5;
							setReturnStage(true, 8);
							lastState = 32;
							mirrored = false;
							break;
						}
					}
					break;
				}
			
			case 22:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					cameraArrived = false;
					mirrored = true;
					cameraMoved = false;
					byte[] pos1;
					// findFreeCell fills the two-byte array with a column and row, which become
					// the trap target the camera moves to first.
					findFreeCell(pos1 = new byte[]{0, 0});
					trapCol = pos1[0];
					trapRow = pos1[1];
					World.moveCamera(World.zones[World.cursor][5], World.zones[World.cursor][6], false, 0, 1);
				}
				// Runs in order: the camera moves to the trap cell, then the actor walks to the
				// next spawn point, then after 100 ms the sequence ends. Each part waits for its
				// move call to return true.
				if (!cameraMoved) {
					if (moveCameraTo(trapCol, trapRow)) {
						cameraMoved = true;
						actorMoved = false;
						cameraArrived = false;
						targetCol = World.spawnPoints[World.spawnIndex][0];
						targetRow = World.spawnPoints[World.spawnIndex][1];
						scrollTo(targetCol, targetRow, 0);
						World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
						break;
					}
				} else if (!actorMoved) {
					if (moveActorTo(targetCol, targetRow)) {
						actorMoved = true;
						World.moveCamera(0, 1, false, targetCol, targetRow);
						break;
					}
				} else if (elapsedSince(phaseTime) > 100) {
					afterState = 5;
					setReturnStage(true, 8);
					lastState = 32;
					mirrored = false;
					break;
				}
				break;

			case 23:
				if (!mirrored) {
					showEffects = true;
					phaseTime = (int)clockMillis;
					mirrored = true;
					damageShown = true;
					flashLevel = 0;
					break;
				} else if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 2150) {
					// Damage is applied on every frame of the 750 to 2150 ms window, and
					// attackPower is capped at maxDamage.
					applyDamage(nextIndex, attackPower);
					if (maxDamage < attackPower) {
						attackPower = maxDamage;
					}
					hudVisible = false;
					break;
				} else if (elapsedSince(phaseTime) > 2150 && elapsedSince(phaseTime) < 3650) {
					if (flashLevel == 0) {
						flashLevel = 1;
						setActorAnim(nextIndex, 20, 1);
						break;
					}
					break;
				} else if (elapsedSince(phaseTime) > 3650 && !animating) {
					mirrored = false;
					if (returnToMap) {
						setActorState(currentPlayer, 20);
					} else {
						setTurnPhase(4, false);
						endTurn();
					}
					lastState = 25;
					break;
				}
				break;
			
			case 24:
				if (!mirrored) {
					showEffects = true;
					hurtStart = (int)clockMillis;
					hurtPhase = 1;
					mirrored = true;
					setActorHurt(nextIndex, false);
					break;
				}
				flashLevel = 0;
				target.highlighted = false;
				if (elapsedSince(phaseTime) < 750) {
					target.highlighted = false;
				} else if (elapsedSince(phaseTime) >= 750 && elapsedSince(phaseTime) <= 950) {
					target.highlighted = true;
					flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
				} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
					target.highlighted = true;
				} else if (itemsLeft > 0) {
					// Items are dropped one per pass from the end of the list, each slot cleared
					// after dropItem succeeds. Clearing mirrored runs the entry setup again before
					// the next drop.
					if (dropItem(nextIndex)) {
						itemsLeft--;
						target.items[itemsLeft] = 0;
						if (itemsLeft > 0) {
							mirrored = false;
							break;
						} else {
							setActorAnim(nextIndex, 20, 1);
							break;
						}
					}
					break;
				} else if (!animating) {
					afterState = 5;
					setReturnStage(true, 8);
					lastState = 32;
					mirrored = false;
					break;
				}
				break;
			
			case 25: {
				if (!mirrored) {
					hitCount = -1;
					hitTarget = -1;
					hudVisible = true;
					showEffects = true;
					phaseTime = (int)clockMillis;
					mirrored = true;
					startAttack(currentPlayer, 0, true);
					break;
				}
				
				// When updateAttack succeeds while an attack is pending, the pending flag is
				// cleared and the actor's return animation starts. The step ends once that
				// animation has finished.
				if (updateAttack(currentPlayer, attackPower) && attackPending) {
					attackPending = false;
					setActorAnim(currentPlayer, 2, 2);
					break;
				}
				if (!attackPending && !animating) {
					mirrored = false;
					setReturnStage(true, 8);
					afterState = 5;
					lastState = 32;
				}
				
				break;
			}
			
			case 26:
				if (!mirrored) {
					phaseTime = (int)clockMillis;
					mirrored = true;
					if (!counterAttack) {
						current.resetAnim();
					}
					nextStage = -1;
					break;
				}
				if (counterAttack) {
					current.resetAnim();
				}
				current.highlighted = false;
				if (elapsedSince(phaseTime) > 750 && elapsedSince(phaseTime) < 950) {
					current.highlighted = true;
					flashLevel = 128 * elapsedSince(phaseTime + 750) / 200;
					if (counterAttack && !soundPlayed) {
						startSound(4, 0, 1);
						soundPlayed = true;
					} else {
						break;
					}
				} else if (elapsedSince(phaseTime) > 950 && elapsedSince(phaseTime) < 1750) {
					current.highlighted = true;
					flashLevel = 0;
					break;
				} else if (elapsedSince(phaseTime) > 1750 && !animating) {
					if (flashLevel == 0) {
						flashLevel = 1;
						setActorPose(currentPlayer, 4);
						if (!counterAttack) {
							setActorAnim(currentPlayer, 20, 1);
						}
						break;
					} else {
						mirrored = false;
						afterState = 59;
						lastState = 32;
						break;
					}
				}
				break;
			
			case 27:
				if (!mirrored) {
					showEffects = true;
					actorActive[currentPlayer - 1] = false;
					mirrored = true;
					phaseTime = (int)clockMillis;
					break;
				}
				if (elapsedSince(phaseTime) > 500) {
					lastState = afterState;
					mirrored = false;
				}
				break;
			
			case 28:
				if (!mirrored) {
					byte[] pos2;
					findFreeCell(pos2 = new byte[]{0, 0});
					if (World.level < 19) {
						int objectIndex;
						if ((objectIndex = World.findObject(3, pos2[0], pos2[1])) == -1) {
							objectIndex = World.findObject(4, pos2[0], pos2[1]);
						}
						if (objectIndex == -1) {
							objectIndex = World.findObject(2, pos2[0], pos2[1]);
						}
						// Object positions pack the column in bits 8-15 and the row in bits 0-7.
						// For example 0x0305 gives column 3, row 5. The lookup tries object type
						// 3, then 4, then 2.
						destCol = World.objectPositions[objectIndex] >> 8 & 0xFF;
						destRow = World.objectPositions[objectIndex] & 0xFF;
					} else {
						// Boss levels (19 and above) use the spawn point before the current one.
						// Adding the length before the modulo keeps index 0 from going negative.
						destCol = World.bossPositions[World.level - 19][(World.spawnIndex + World.spawnPoints.length - 1) % World.spawnPoints.length][0];
						destRow = World.bossPositions[World.level - 19][(World.spawnIndex + World.spawnPoints.length - 1) % World.spawnPoints.length][1];
					}
					setActorAnim(currentPlayer, 17, 1);
					mirrored = true;
					break;
				}
				if (!animating) {
					current.hidden = true;
					World.moveActor(currentPlayer, destCol, destRow, true, false);
					lastState = 30;
					mirrored = false;
					phaseTime = (int)clockMillis;
					break;
				}
				break;
			
			case 29:
				if (!mirrored) {
					destCol = target.pos[0] >> 6;
					destRow = target.pos[1] >> 6;
					setActorAnim(currentPlayer, 17, 1);
					mirrored = true;
					break;
				}
				if (!animating) {
					World.moveActor(currentPlayer, destCol, destRow, true, false);
					lastState = 30;
					mirrored = false;
					phaseTime = (int)clockMillis;
					break;
				}
				break;
			
			case 30:
				if (!mirrored) {
					if (elapsedSince(phaseTime) > 800) {
						current.hidden = false;
						Animation anim2;
						(anim2 = sprites[current.spriteIds[0]]).setAnim(0);
						setActorAnim(currentPlayer, 22, 1);
						setActorState(currentPlayer, 20);
						mirrored = true;
					}
					break;
				} else if (!animating) {
					showEffects = true;
					lastState = 31;
					mirrored = false;
					phaseTime = (int)clockMillis;
					break;
				}
				break;
			
			case 31:
				if (!mirrored) {
					if (elapsedSince(phaseTime) > 500) {
						setActorAnim(currentPlayer, 2, 2);
						mirrored = true;
					}
					break;
				} else if (!animating) {
					lastState = 32;
					mirrored = false;
					afterState = 53;
					turnFinished = true;
					break;
				}
				break;
			
			// One-frame step that clears mirrored before the common 600 ms pause in step 33.
			case 32:
				mirrored = false;
				lastState = 33;
				break;
				
			case 33:
				if (!mirrored) {
					mirrored = true;
					phaseTime = (int)clockMillis;
					break;
				}
				if (elapsedSince(phaseTime) > 600) {
					// With no queued stage (nextStage -1) the sequence goes back to stage 8 at
					// afterState. returnToMap forces step 53 instead, and a cinematic actor ends
					// the turn.
					if (nextStage == -1) {
						setStage(8);
						lastState = afterState;
						mirrored = false;
						battleStarted = false;
						if (returnToMap) {
							setActorState(currentPlayer, 20);
							lastState = 53;
						}  else if (cinematicActor[currentPlayer - 1])  {
							setTurnPhase(4, false);
							endTurn();
						}
						returnToMap = false;
						pendingState = -1;
					} else {
						setStage(nextStage);
						lastState = nextSubState;
						mirrored = false;
					}
					pendingAction = -1;
				}
				break;
			
			case 171:
				if (!mirrored) {
					setActorAnim(currentPlayer, 17, 1);
					mirrored = true;
					break;
				}
				if (!animating) {
					current.hidden = true;
					setActorState(nextIndex, 20);
					setActorAnim(nextIndex, 17, 1);
					lastState = 172;
					mirrored = false;
					break;
				}
				break;
			
			// 两个角色交换位置
			case 172:
				if (!mirrored) {
					if (!animating) {
						target.hidden = true;
						destCol = target.pos[0] >> 6;
						destRow = target.pos[1] >> 6;
						// The two actors swap tiles: the target moves to the current actor's tile
						// now, and the current actor moves to the saved target tile after 300 ms.
						int fromCol = current.pos[0] >> 6;
						int fromRow = current.pos[1] >> 6;
						World.moveActor(nextIndex, fromCol, fromRow, true, false);
						phaseTime = (int)clockMillis;
						mirrored = true;
						break;
					}
					break;
				}
				if (elapsedSince(phaseTime) > 300) {
					World.moveActor(currentPlayer, destCol, destRow, true, false);
					current.hidden = false;
					target.hidden = false;
					lastState = 30;
					mirrored = false;
					// Setting the start 1000 ms in the past lets step 30's 800 ms wait pass at
					// once.
					phaseTime = (int)clockMillis - 1000;
					break;
				}
				break;
			}
			drawSoftkeys();
			if (actorHudVisible) {
				drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, cinematicActor[currentPlayer - 1]);
			}
			break;

		// 小游戏入口
		case 51:
			switch (lastState) {
				case 116:
					if (!mirrored) {
						initMinigame();
						headerHeight = 0;
						prepareActor(currentPlayer);
						minigameTime = (int)clockMillis;
						mirrored = true;
					}
					fillGradient(11131647, 16643341, 0, false);
					drawTopBar(true, false);
					drawPanelFrame(true);
					setActorPose(currentPlayer, 3);
					drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					redrawBoard = true;
					minigameScore = 0;
					roundIndex = 0;
					int gameType = minigameType;
					mirrored = false;
					// Minigame types 0 to 3 map to stages 53 to 56 and intro steps 118 to 121.
					// Once eventFlags shows the intro was seen, play starts at 122, 129, 134 or
					// 138 instead.
					setStage(53 + gameType);
					if (!eventFlags[0 + minigameType]) {
						pendingState = lastState = 118 + gameType;
					} else {
						pendingState = lastState = 118 + gameType;
						if (gameType == 0) {
							mirrored = false;
							lastState = 122;
						} else if (gameType == 1) {
							lastState = 129;
						} else if (gameType == 2) {
							lastState = 134;
						} else if (gameType == 3) {
							lastState = 138;
						}
						pendingState = lastState;
					}
					if (pendingState == 138 || pendingState == 121) {
						fillBanner(0, 56, 320, 22, 2932886);
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(96), 160, 60, 17, 1, true);
					}
					return;
			}
			break;
			
		// 问答小游戏
		case 53:
			System.out.println(new StringBuffer().append("Define.k_state_QUICK_MG_QUIZZ s_game_refreshAll=").append(loading).toString());
			tickMinigame();
			if (loading) {
				drawTopBar(true, false);
				drawPanelFrame(true);
				fillGradient(11131647, 16643341, 0, false);
			}
			
			if (lastState != 118) {
				if (redrawAll) {
					redrawAll = false;
					fillGradient(11131647, 16643341, 0, false);
					if (lastState == 118 || lastState == 122) {
						drawMinigameFrame(currentPlayer);
					}
				}
				if (lastState != 127) {
					graphics.setClip(45, 38, 222, 160);
					if (lastState == 124 || lastState == 125 || lastState == 127 || lastState == 126) {
						drawFrame(graphics, 64, 0, 35, -10, uiSprites, true);
					} else {
						drawFrame(graphics, 64, 1, 35, -10, uiSprites, true);
					}
				}
			}
			 
			if (lastState == 118) {
				drawIntro(70, 71, 14, 72, 13, 73);
			}
			drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			switch (lastState) {
				case 118:
					if (keyState[5] < 0) {
						mirrored = false;
						lastState = 122;
						redrawAll = true;
					}
					break;
				
				// 显示题目
				case 122:
					if (loading) {
						quizTime = (int)clockMillis;
						redrawAll = true;
					}
					if (!mirrored) {
						++quizIndex;
						// Questions wrap after 92. Question n uses text id 1 + 4n, so question 2
						// uses id 9.
						if (quizIndex >= 92) {  // 最多92个题目
							quizIndex = 0;
						}
						quizChoice = 0;
						quizTime = (int)clockMillis;
						mirrored = true;
					}
					
					// The question stays up until confirm or 12000 ms, then the answer step starts
					// with a fresh timer.
					if (keyState[5] < 0 || elapsedSince(quizTime) > 12000) {
						quizTime = (int)clockMillis;
						lastState = 124;
					}
					
					drawTitle(9, 16777215);
					drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getText(1 + 4 * quizIndex, 1), 270, false), 160, 38, 3, 0);
					break;

				// 选择答案
				case 124:
					answerColor = -1;
					confirmPending = true;
					if (!mirrored) {
						drawTitle(-1, 16777215);
						drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					}
					if (keyState[5] < 0) {
						quizResult = 0;
						answerIndex = quizAnswers[quizIndex] - 1;
						// quizAnswers holds 1-based answer numbers, so choice 0 matches an answer
						// of 1. quizResult is 1 when right, 0 when wrong and 2 on timeout.
						if (quizChoice + 1 == quizAnswers[quizIndex]) {
							quizResult = 1;
						}
						drawHud2(true);
						quizTime = (int)clockMillis;
						quizPhase = 0;
						lastState = 125;
					} else if (keyState[1] < 0) {
						quizMove = -1;
					} else if (keyState[2] < 0) {
						quizMove = 1;
					}
					drawQuizAnswers(false, true);
					if (lastState != 125) {
						drawQuizTimer(elapsedSince(quizTime));
					}
					// 超时
					if (elapsedSince(quizTime) > 12000) {
						quizResult = 2;
						quizTime = (int)clockMillis;
						lastState = 128;
					}
					break;

				case 125:
					drawQuizAnswers(quizPhase == 0, false);
					if (quizPhase == 0) {
						if (elapsedSince(quizTime) > 1000) {
							resetFrame(12);
							quizPhase = 1;
							quizTime = (int)clockMillis;
							if (quizResult == 1) {
								startSound(6, 0, 1);
							} else {
								startSound(4, 0, 1);
							}
						}
					} else if (quizPhase == 1) {
						confirmPending = true;
						answerColor = quizResult == 1 ? 1820852 : 13919597;  
						// The highlight sits 25 px apart for each answer, starting at 82. The
						// second answer (index 1) is drawn at y 107.
						drawFrame(graphics, 12, 36, 87, 82 + answerIndex * 25, uiSprites, false);
						if (elapsedSince(quizTime) > 1500) {
							minigameWon = quizResult == 1;
							quizTime = (int)clockMillis;
							lastState = 126;
						}
					}
					break;

				case 126:
					drawQuizAnswers(quizPhase == 0, false);
					drawFrame(graphics, 12, 36, 87, 82 + answerIndex * 25, uiSprites, false);
					if (elapsedSince(quizTime) > 2000) {
						lastState = 127;
						mirrored = false;
					}
					break;

				case 127:
					if (!mirrored) {
						redrawAll = true;
						mirrored = true;
						minigameTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						}
					} else {
						drawHeader(3, true);
					}
					break;

				case 128:
					fonts[0].drawStringShadowed(graphics, GloftDEHO.getText(0, 1), 160, 118, 3, 0, true);
					if (elapsedSince(quizTime) > 1500) {
						minigameWon = false;
						lastState = 127;
						mirrored = false;
					}
					break;
			}
			break;

		// 翻牌配对小游戏
		case 54:
			// A screen rebuild or a tile clear forces a full redraw, and that flag is cleared only
			// after the frame is painted again.
			redrawAll |= loading | clearTiles;
			tickMinigame();
			if (loading || clearTiles) {
				drawTopBar(true, false);
				drawPanelFrame(true);
			}
			
			if (redrawAll) {
				if (lastState == 119 || lastState == 129) {
					drawMinigameFrame(currentPlayer);
				}
				redrawAll = false;
				fillGradient(11131647, 16643341, 0, false);
			}
			if (lastState != 133) {
				if (lastState != 119) {
					drawFrame(graphics, 64, 4, 61, 15, uiSprites, true);
					if (lastState == 132) {
						fillRect(66, 36, 184, 112, pairMatched ? 12117943 : 15955317);
					}
					drawFrame(graphics, 64, 5, 61, 34, uiSprites, true);
					drawScore(minigameScore, 122, 29, 172, 28);
				} else {
					drawIntro(66, 67, 12, 68, 13, 69);
				}
				graphics.setClip(0, 0, 320, 225);
				if (lastState != 119) {
					drawTitle(55 + roundIndex, 16777215);
				} else {
					drawTitle(220, 16777215);
				}
			}
			graphics.setClip(0, 0, 320, 225);
			drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			if (boardReady && lastState != 119 && lastState != 133) {
				drawCards();
			}
			switch (lastState) {
				case 119:
					if (keyState[5] < 0) {
						lastState = 129;
						boardReady = false;
					}
					break;
				case 129:
					boardReady = false;
					drawMinigameFrame(currentPlayer);
					shuffleCards();
					lastState = 130;
					break;
				case 130:
					cursorCell = 0;
					roundIndex = 0;
					cardsPicked = 0;
					matchStreak = 0;
					matchPoints = 0;
					cursorDx = 0;
					cursorDy = 0;
					lastState = 131;
					confirmPending = true;
					break;

				case 131:
					confirmPending = true;
					if (keyState[1] < 0) {
						cursorDx = -1;
					} else if (keyState[2] < 0) {
						cursorDx = 1;
					} else if (keyState[3] < 0) {
						cursorDy = -1;
					} else if (keyState[4] < 0) {
						cursorDy = 1;
					} else if (keyState[5] < 0 && cardsPicked < 2 && cardValues[cursorCell] < 50) {
						cardsPicked++;
						matchCells[cardsPicked - 1] = (byte) cursorCell;
						cardValues[cursorCell] += 50;
						// 已选中两张牌，判断是否匹配
						if (cardsPicked == 2) {
							matchCounted = false;
							pairMatched = (cardValues[matchCells[0]] == cardValues[matchCells[1]]);
							minigameTime = (int)clockMillis;
							drawHud2(true);
							if (!pairMatched) {
								startShake(200);
							}
							lastState = 132;
						}
					}
					break;

				case 132:
					if (pairMatched) {
						if (!matchCounted) {
							matchCounted = true;
							matchStreak++;
							// Each matched pair adds 3 points once, guarded by matchCounted.
							matchPoints += 3;
							minigameScore = matchPoints;
						}
						updateBlink(100);
						if (elapsedSince(minigameTime) > 1500) {
							lastState = 131;
							cardsPicked = 0;
							// Matched cards are set to 125, which is never below 50, so they can't
							// be picked again.
							cardValues[matchCells[0]] = 125;
							cardValues[matchCells[1]] = 125;
							cursorDy = 1;
							pairsLeft--;
							if (pairsLeft == 0) {
								// Clearing a board moves up a level. Every third level grows the
								// board, and the size stops at 3.
								boardLevel++;
								if (boardLevel == 3) {
									boardLevel = 0;
									boardSize++;
									if (boardSize == 4) {
										boardSize = 3;
									} else {
										growBoard(true);
									}
								}
								boardReady = false;
								lastState = 129;
							}
						}
					} else if (elapsedSince(minigameTime) > 1000) {
						cardValues[matchCells[0]] -= 50;
						cardValues[matchCells[1]] -= 50;
						lastState = 131;
						cardsPicked = 0;
						matchStreak = 0;
					}
					// Every resolved pick, matched or not, uses one of three rounds, and the game
					// is won if any points were scored.
					if (lastState != 132) {
						roundIndex++;
						if (roundIndex >= 3) {
							minigameWon = minigameScore > 0;
							lastState = 133;
							mirrored = false;
						}
					}
					break;

				case 133:
					if (!mirrored) {
						redrawAll = true;
						mirrored = true;
						minigameTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						} else {
							startSound(4, 0, 1);
						}
						break;
					} else {
						drawHeader(minigameScore, true);
						break;
					}
			}
			break;

		case 55:
			redrawAll |= loading | clearTiles;
			redrawBoard |= loading | clearTiles;
			tickMinigame();
			if (loading || clearTiles) {
				drawTopBar(true, false);
				drawPanelFrame(true);
			}
			 
			if (lastState == 120) {
				if (loading) {
					fillGradient(11131647, 16643341, 0, false);
				}
				drawIntro(74, 75, 13, 76, -1, -1);
			} else {
				if (redrawAll) {
					fillGradient(11131647, 16643341, 0, false);
					redrawAll = false;
				}
				graphics.setClip(0, 20, 320, 185);
				if (lastState != 137) {
					if (redrawBoard) {
						if (lastState == 120 || lastState == 134) {
							drawMinigameFrame(currentPlayer);
						}
						if (lastState == 136) {
							fillRect(0, 95, 320, 35, slotWin ? 12117943 : 15955317);
						} else {
							fillRect(0, 95, 320, 35, 12161515);
						}
						drawFrame(graphics, 64, 2, 72, 33, uiSprites, true);
						drawTitle(58, 16777215);
						redrawBoard = false;
					}
					graphics.setClip(61, 15, 200, 150);
					drawSlots();
					if (lastState != 136) {
						drawScore(minigameScore, 118, 69, 168, 68);
					}
				}
			}
			drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			switch (lastState) {
				case 120:
					if (keyState[5] < 0) {
						redrawAll = true;
						lastState = 134;
						minigameScore = 0;
					}
					break;
				case 134:
					fillBytes(slotValues, 99);
					slotPos = 0;
					lastState = 135;
					break;
				case 135:
					// Each confirm locks the next of three slots. The value 99, written by
					// fillBytes, marks a slot as not yet read.
					if (keyState[5] < 0 && slotPos < 3 && slotPos < 3) {
						slotValues[slotPos] = (byte) readSlot(slotPos);
						slotPos++;
						redrawAll = true;
						redrawBoard = true;
					}
					if (slotPos == 3) {
						boolean allGood = true;
						for (int i = 0; i < 3; i++) {
							// Scoring waits until all three slots hold a read value of at least
							// 50.
							if (slotValues[i] < 50 || slotValues[i] == 99) {
								allGood = false;
							}
						}
						if (allGood) {
							int gain;
							slotWin = (gain = scoreSlots()) != 0;
							minigameScore += gain;
							if (slotWin) {
								slotBonus = true;
							}
							drawHud2(true);
							redrawBoard = true;
							minigameTime = (int)clockMillis;
							lastState = 136;
						}
					}
					break;

				case 136:
					if (elapsedSince(minigameTime) > 1250) {
						slotBonus = false;
						roundIndex++;
						redrawBoard = true;
						lastState = 134;
						// Only one round is played: after the 1250 ms result display the game
						// ends, and it is won when minigameScore is above 0.
						if (roundIndex >= 1) {
							minigameWon = minigameScore > 0;
							lastState = 137;
							mirrored = false;
						}
					} else {
						redrawBoard = true;
						updateBlink(156);
						graphics.setClip(70, 114, 101, 15);
						for (int i = 0; i < 5; i++) {
							if (i != 1) {
								// The sweep lines cross the 101 px bar every 625 ms, reaching x =
								// 70 + 101*1250/625 = 272 by the end of the display.
								drawLine(70 + 101 * elapsedSince(minigameTime) / 625 + i, 114, 70
										+ 101 * elapsedSince(minigameTime) / 625 + i - 5, 129, 15002879);
							}
						}
						fonts[0].drawStringShadowed(graphics, GloftDEHO.getString(slotMessage), 160, 75, 3, 1, true);
					}
					break;

				case 137:
					if (!mirrored) {
						redrawAll = true;
						mirrored = true;
						minigameTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						}
						break;
					} else {
						drawHeader(minigameScore, true);
						break;
					}
			}
			break;

		// 转轮小游戏
		case 56: {
			int bestH = -1;
			for (int i = 0; i < 3; i++) {
				Animation anim3;
				// The tallest face animation (bounds in 8-bit fixed point) sets the reel height.
				// It stays -1 when no face sprite is loaded, and the reels then wait.
				if ((anim3 = uiSprites[19 + reelState[5 + i]]) != null && anim3.sprite != null) {
					anim3.setAnim(0);
					int[] bounds = anim3.getBounds();
					int h3;
					if ((h3 = (bounds[3] - bounds[1]) >> 8) > bestH) {
						bestH = h3;
					}
				}
			}
			
			redrawAll |= loading;
			if (loading) {
				fillGradient(11131647, 16643341, 0, false);
				drawTopBar(true, false);
				drawPanelFrame(true);
			}
			
			if (World.backBuffer == null || lastState == 141) {
				if (lastState == 121) {
					drawIntro(234, 235, 1, 236, -1, -1);
				} else if (redrawAll) {
					if (lastState == 121 || lastState == 138) {
						drawMinigameFrame(currentPlayer);
					}
					redrawAll = false;
					fillGradient(11131647, 16643341, 0, false);
					if (lastState != 141) {
						drawTitle(236, 16777215);
					}
				}
				drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
			}
			switch (lastState) {
				case 121:
					if (World.backBuffer != null) {
						lastState = 138;
					} else {
						redrawAll = true;
						if (keyState[5] < 0) {
							lastState = 139;
						}
						break;
					}
					break;

				case 138:
					reelState[0] = 0;
					reelState[1] = GloftDEHO.random(0, 320);
					reelState[2] = GloftDEHO.random(0, 320);
					reelState[3] = GloftDEHO.random(0, 320);
					reelState[8] = -1;
					reelState[9] = -1;
					reelState[10] = -1;
					reelState[4] = 0;

					// 随机选择三张不同的脸
					int count = 0;
					for (int i = 0; i < 16; i++) {
						if (faceSprites[i] != null) {
							count++;
						}
					}
					int[] picks = new int[count];
					int slot = 0;
					for (int i = 0; i < 16; i++) {
						if (faceSprites[i] != null) {
							picks[slot++] = i;
						}
					}
					// Picks three different faces from the loaded ones. Each pick is set to -1 to
					// block repeats, and face 11 is never chosen.
					for (int i = 0; i < 3; i++) {
						int pick;
						do {
							pick = GloftDEHO.random(0, slot);
						} while (picks[pick] == -1 || picks[pick] == 11);
						reelState[5 + i] = picks[pick];
						picks[pick] = -1;
					}

					if (bestH != -1) {
						// 释放后台缓冲以腾出内存
						World.backBuffer = null;
						World.backGraphics = null;
						System.gc();
						if (!eventFlags[3]) {
							lastState = 121;
							eventFlags[3] = true;
						} else {
							redrawAll = true;
							lastState = 139;
						}
						Debug.log("After freeing BB");
						if (faceImages == null) {
							faceImages = new Image[6];
							for (int i = 0; i < 6; i++) {
								// Only even entries are drawn, with animation 0. Each odd entry
								// refers to the same image as the entry before it.
								if ((i & 1) == 0) {
									faceImages[i] = Image.createImage(106, bestH);
									Graphics faceGraphics = faceImages[i].getGraphics();
									Animation anim4;
									(anim4 = uiSprites[19 + reelState[5 + i / 2]]).posX = 0;
									anim4.posY = bestH << 8;
									anim4.setAnim(i % 2 * 3);
									anim4.draw(faceGraphics);
									System.gc();
								} else {
									faceImages[i] = faceImages[i - 1];
								}
								Debug.log(new StringBuffer().append("After face creation ").append(i).toString());
							}
						}
						fillGradient(11131647, 16643341, 0, false);
						redrawAll = true;
						drawActor(currentPlayer, 0, 0, cinematicActor[currentPlayer - 1], true, false);
					}
					break;

				case 139:
				case 140: {
					int pickIndex;
					// 按键停止下一条转轮
					if (keyState[5] == 1 && reelState[0] < 3 && ((pickIndex = reelState[0]) == 0 || reelState[8 + pickIndex - 1] == -2)) {
						reelState[0]++;
						int start;
						int s1 = start = reelState[1 + pickIndex];
						int s2 = (start + 106) % 320;
						int zone;
						// The reel stops on the face under the centre line at x 160. For an offset
						// of 100, 160 lies in [100, 206), so the target is 106. For an offset of
						// 30, 160 lies in [136, 242), the second face, so the target is 0.
						if (160 >= s1 && 160 < s1 + 106) {
							zone = 0;
						} else if (160 >= s2 && 160 < s2 + 106) {
							zone = 1;
						} else {
							zone = 2;
						}
						if (zone == 0) {
							reelState[8 + pickIndex] = 106;
						} else if (zone == 1) {
							reelState[8 + pickIndex] = 0;
						} else {
							reelState[8 + pickIndex] = 212;
						}
						reelState[1 + pickIndex] = reelState[8 + pickIndex];
						reelState[8 + pickIndex] = -2;
						if (reelState[0] == 3) {
							lastState = 140;
							reelState[4] = -1;
						}
					}
					graphics.setColor(16777215);
					graphics.fillRect(0, 53, 320, bestH + 4);
					graphics.setClip(0, 0, 320, 225);
					graphics.setColor(16711680);
					for (int i = 0; i < 3; i++) {
						int stop = reelState[8 + i];
						// The reel area is split into three horizontal bands, one for each reel,
						// and the last band gets the leftover rows. With bestH 50 the bands are
						// 16, 16 and 18 rows.
						graphics.setClip(0,  55 + i * (bestH / 3), 320, i == 2 ? bestH / 3 + (bestH - bestH / 3 * 3) : bestH / 3);
						if (stop <= -1 || reelState[4] % 4 > 1) {
							for (int k = 0; k < 3; k++) {
								Image image = faceImages[k % 3 * 2 + 0];
								Animation anim5;
								int[] bounds2;
								int w1 = ((bounds2 = (anim5 = uiSprites[19 + reelState[5 + k % 3]]).getBounds())[2] - bounds2[0]) >> 8;
								int drawX = reelState[1 + i] + k * 106 + (106 - w1) / 2;
								if (lastState == 140) {
									if (minigameWon) {
										if (reelState[4] % 4 > 2) {
											image = faceImages[k % 3 * 2 + 0];
										} else {
											image = faceImages[k % 3 * 2 + 1];
										}
									}
									graphics.drawImage(image, drawX, 55 + bestH, 36);
								} else {
									graphics.drawImage(image, drawX, 55 + bestH, 36);
								}

								// A face that runs past the right edge is drawn again 320 px to
								// the left, so the reel wraps around without a gap.
								if (drawX + 106 >= 320) {
									graphics.drawImage(image, drawX - 320, 55 + bestH, 36);
								}
							}
						}
						// Reels move 5, 7 and 10 px a frame, and the middle reel turns the other
						// way.
						int speed = 5;
						if (i == 1) {
							speed = 7;
						} else if (i == 2) {
							speed = 10;
						}

						if (stop > -1) {
							int dist = reelState[8 + i] - reelState[1 + i];
							int travel = dist;
							if (dist < 0) {
								travel += 320;
							}
							int step;
							// Approaching the stop point, each move is the reel speed times the
							// remaining distance divided by 320, but never less than 3 px.
							if ((step = speed * travel / 320) < 3) {
								step = 3;
							}
							if (travel <= step) {
								if (reelState[0] == 3) {
									lastState = 140;
									reelState[4] = -1;
								}
								reelState[1 + i] = reelState[8 + i];
								reelState[8 + i] = -2;
							} else {
								reelState[1 + i] += step * (i == 1 ? -1 : 1);
							}
						} else if (stop != -2) {
							reelState[1 + i] += speed * (i == 1 ? -1 : 1);
						}
						if (reelState[1 + i] < 0) {
							reelState[1 + i] += 319;
						}
						reelState[1 + i] %= 320;
					}
					graphics.setClip(0, 0, 320, 225);
					graphics.fillTriangle(152, 53 + bestH + 4, 168, 53 + bestH + 4, 160, 53 + bestH + 4 - 8);
					graphics.fillTriangle(152, 53, 168, 53, 160, 61);
					found:
					if (lastState == 140 && reelState[4] >= 0) {
						if (reelState[4] == 0)	{
							// 三条转轮停在同一张脸上即为胜利
							minigameWon = true;
							for (int i5 = 1; i5 < 3; i5++) {
								// The game is won when all three offsets divided by 106 are equal,
								// meaning every reel stopped on the same face.
								if (reelState[1 + i5 - 1] / 106 != reelState[1 + i5] / 106) {
									minigameWon = false;
									break found;
								}
							}
							break found;
						}
						else {
							// For frames 1 to 8 after the stop the actor's expression flashes: it
							// is neutral when the count mod 6 is 4 or 5, otherwise happy or sad
							// depending on the result. From frame 9 the game moves to step 141.
							if (reelState[4] <= 8) {
								redrawAll = true;
								if (reelState[4] % 6 > 3) {
									actors[currentPlayer].expression = 0;
								} else {
									if (minigameWon) {
										actors[currentPlayer].expression = 3;
									} else {
										actors[currentPlayer].expression = 4;
									}
								}
							} else {
								lastState = 141;
								mirrored = false;
							}
						}
					}
					reelState[4]++;
				}
					break;

				case 141:
					if (!mirrored) {
						// 释放脸部图片内存
						faceImages = null;
						System.gc();
						Debug.log("After freeing images");
						redrawAll = true;
						mirrored = true;
						minigameTime = (int)clockMillis;
						if (minigameWon) {
							startSound(6, 0, 1);
						} else {
							startSound(4, 0, 1);
						}
						System.gc();
						break;
					} else {
						// 重建后台缓冲
						if (World.backBuffer == null)
						{
							// Runs the garbage collector repeatedly before creating the full-size
							// back buffer again, to free the memory the face images used.
							for (int i = 0; i < 50; i++) {
								System.gc();
							}
							System.gc();
							World.backBuffer = Image.createImage(World.width, World.height);
							Debug.log("After recreating BB");
						}
						drawHeader(minigameWon ? 5 : 0, true);
						break;
					}
			}
			break;
		}

		case 57:
			positionActor(currentPlayer, 54, 66);
			World.paint(graphics);
			stageStartTime = (int)clockMillis;
			ready = false;
			achievementShown = false;
			fillRect(0, 20, 320, 15, 0);
			fillRect(0, 190, 320, 15, 0);
			drawPanelFrame(true);
			drawActor(currentPlayer, 0, 0, true, true, true);
			drawCinemaBars();
			// The success limit comes from two chanceTable entries picked by settings[5]. The move
			// succeeds when a random roll does not exceed it. For example a limit of 60 with a
			// roll of 45 succeeds.
			int limit = computeChance(chanceTable[settings[5] * 2 + 0], chanceTable[settings[5] * 2 + 1]);
			int roll;
			succeeded = (roll = GloftDEHO.random(0, 101)) <= limit;
			if (succeeded) {
				retryAllowed = false;
			}
			minigameWon = succeeded;
			moveType = 3;
			// moveType depends on difficultyLevel: 3 by default, 5 at level 1 and 10 at level 2.
			if (difficultyLevel == 1) {
				moveType = 5;
			} else if (difficultyLevel == 2) {
				moveType = 10;
			}
			pendingState = -1;
			lastState = 49;
			setStage(8);
			break;
		}

	}
}
