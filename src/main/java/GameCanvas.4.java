/*
 * Runs the per-frame turn logic of a two-player dice-and-board game on a full-screen canvas.
 * updateState2 switches on the static state field, draws the pieces and timed card effects, and
 * then either assigns state directly or hands off to helpers such as setScreen, setVolume and
 * advanceTurn. All game data lives in static fields of this class: piece positions in posX/posY
 * and baseX/baseY, board cells in cellPos, per-player hp and cooldown arrays, player 0's held
 * cards in holdTypes and player 1's pending cards in pieceRotations. The timed states record
 * elapsedTicks from clockMillis on their first frame, guarded by hudVisible, and then branch on
 * elapsedSince(elapsedTicks) windows. hudVisible must therefore be false when such a state is
 * entered, or its timer keeps the old start time.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static byte[] buffer;
	private static int[] entryOffsets;
	private static int[] entrySizes;
	/**
	 * Player 1's pending cards are read from pieceRotations, which holds up to queueLen entries
	 * and is kept in order.
	 */
	public static Sprite sprite;
	public static int tickCount;
	public static int score;
	public static int hitCount;
	/**
	 * Key input is read only through keyStates, where a negative entry counts as a press of that
	 * key index.
	 */
	public static int keyState;
	public static boolean exitRequested = false;
	public static int currentScreen;
	public static int nextScreen;
	public static int dropDelay;
	public static int animFrame;
	public static int pauseCounter = 0;
	public static int[] hpBackup;
	public static Random random;
	public static boolean autoAdvance;
	public static int lastInput = -1;
	public static int cursor;
	/**
	 * Board rows: each row is found as enemyBaseIndex + cellPos, column 1 holds the x coordinate,
	 * column 2 the y coordinate, and column 3 is compared with 2 when a roll is chosen.
	 */
	public static short[][] levelScript;
	/**
	 * Selects the branch of updateState2. The values run from -1 to 12, and any other value does
	 * nothing.
	 */
	public static int state;
	/**
	 * Frame counter for roll animations and player 0's badge. It is reset to 0 whenever a new
	 * animation starts.
	 */
	public static int blinkCounter;
	public static boolean choiceMade;
	/**
	 * Doubles as a first-frame latch for the timed states. When it is false, the state records the
	 * start time and sets it to true.
	 */
	public static boolean hudVisible;
	public static boolean attackPending;
	public static boolean defendPending;
	public static boolean itemPending;
	public static Sprite[] levelSprites;
	public static Actor[] animSet;
	public static Actor bgFrame;
	public static Sprite[] iconSprites;
	public static Sprite[] cardSprites;
	public static boolean busy = false;
	public static int currentPlayer;
	public static boolean busy2 = false;
	public static int[] posX;
	public static int[] posY;
	public static int[] baseX;
	public static int[] baseY;
	/**
	 * Board cell per player, stored as a byte so that the row index is enemyBaseIndex +
	 * cellPos[p].
	 */
	public static byte[] cellPos;
	/**
	 * Per-player points. The card effects move them between players and never let them go below
	 * zero.
	 */
	public static int[] hp;
	public static int[] collected;
	/**
	 * Saved copy of cooldown, taken before an effect overwrites cooldown with a fixed code, and
	 * copied back when the effect ends.
	 */
	public static int[] maxHealth;
	/**
	 * Per-player value that the effects set to fixed codes (1, 8, 9, 19, or 0/2/4/6 while
	 * flickering). It is restored from maxHealth afterwards.
	 */
	public static int[] cooldown;
	public static int boardW;
	public static int[] counters;
	public static boolean doubleRoll;
	public static int boardX;
	public static int boardY;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static boolean blinkOn;
	public static int holdCount;
	/**
	 * Cards kept by player 0. holdCount is the number in use, and the code never lets it go above
	 * 3.
	 */
	public static int[] holdTypes;
	/**
	 * Queue of cards that player 1 has deferred. queueLen never exceeds 3, because a full queue
	 * reuses its last slot.
	 */
	public static int[] pieceRotations;
	public static int queueLen;
	public static int currentMove;
	public static boolean hasHold;
	public static boolean finished;
	public static boolean cameraFollow;
	public static int diceValue;
	public static int moveRoll2;
	public static int enemyBaseIndex;
	public static boolean[] blocked;
	public static boolean attackFlag;
	public static boolean needRedraw;
	public static int bufferWidth;
	public static int bufferHeight;
	public static int cameraX;
	public static int cameraY;
	public static int finalStage;
	public static int levelCopy;
	public static int pieceSel;
	public static boolean alertRed;
	public static boolean endFlag;
	public static boolean[] bridgeFlag;
	public static boolean[] dropFlag;
	public static int[] landX;
	public static int[] prevX;
	public static int bonusTurns;
	public static int animTick;
	public static boolean drawPath;
	public static boolean needsRedraw;
	public static boolean blockedThisStep;
	public static int nextMove;
	public static boolean[] doubleSpeed;
	public static boolean[] halveSpeed;
	public static boolean[] dieFlags;
	/**
	 * Start time of the current timed state, taken from clockMillis and cut to int.
	 */
	public static int elapsedTicks;
	public static Graphics graphics;
	public static long clockMillis;
	public static byte[] keyStates;

	// Runs one frame of the turn state machine selected by state.
	public static final void updateState2() throws Exception {
		// Key 14 sends any state back to the menu, except states -1 and 9, which complete without
		// this check.
		if (keyStates[14] < 0 && state != -1 && state != 9) {
			resetMenu();
			return;
		}
		switch (state) {
		// Runs after a move ends. If player 1 has just moved, control returns to player 0 in state
		// 0 with a fresh HUD. Otherwise advanceTurn decides what comes next. busy and blinkCounter
		// are reset so the next stepPiece run and roll animation start from zero.
		case -1:
			drawPieces(currentPlayer);
			if (currentPlayer == 1) {
				drawPath = false;
				currentPlayer = 0;
				alertRed = true;
				state = 0;
				hudVisible = false;
			} else {
				advanceTurn();
			}
			blinkCounter = 0;
			busy = false;
			needsRedraw = true;
			return;
		case 0:
			currentPlayer = 0;
			drawPieces(currentPlayer);
			// The turn prompt is shown only while no roll is under way and no badge is being
			// shown.
			if (!drawPath && !dieFlags[0]) {
				drawTurnPrompt();
			}
			// The badge is drawn for 15 frames (blinkCounter 0 to 14). On the 16th frame the flag
			// is cleared and setVolume(-1) is called.
			if (dieFlags[0]) {
				if (blinkCounter++ < 15) {
					graphics.setColor(12594220);
					graphics.fillArc(posX[0] - cameraX - 7, posY[0] - cameraY - 30 - 7, 14, 14, 0, 360);
					graphics.setColor(16777215);
					graphics.fillArc(posX[0] - cameraX - 6, posY[0] - cameraY - 30 - 6, 12, 12, 0, 360);
					iconSprites[0].drawFrame(graphics, 14, posX[0] - cameraX, posY[0] - cameraY - 30, 0, 0, 0);
					return;
				}
				setVolume(-1);
				dieFlags[0] = false;
				return;
			}
			if (holdCount <= 0) {
				hasHold = false;
			} else {
				hasHold = true;
			}
			// Key 5 rolls the die. Math.abs(nextInt()) % 6 + 1 gives a value from 1 to 6, which is
			// written to both diceValue and moveRoll2.
			if (keyStates[5] < 0) {
				playSound(3);
				moveRoll2 = diceValue = Math.abs(random.nextInt()) % 6 + 1;
				// The roll is replaced when player 1 is more than 6 cells ahead and player 0 is
				// not blocked, or when only player 1 is blocked. The next six rows are then
				// scanned, and the first row whose column 3 equals 2 sets the roll to that
				// distance. For example, with cellPos[0] = 3 and a match at row enemyBaseIndex +
				// 5, the roll becomes 2. When that happens, bonusTurns becomes 1 or 3.
				if (cellPos[1] > cellPos[0] + 6 && !blocked[0] || !blocked[0] && blocked[1]) {
					for (int i = 1; i <= 6; i++) {
						if (levelScript[enemyBaseIndex + cellPos[0] + i][3] == 2) {
							diceValue = i;
							moveRoll2 = i;
							bonusTurns = (Math.abs(random.nextInt()) % 2 << 1) + 1;
							break;
						}
						// Reached only if none of the six rows matched, because a match breaks out
						// of the loop first. The roll is then 4, 5 or 6.
						if (i == 6) {
							moveRoll2 = diceValue = Math.abs(random.nextInt()) % 3 + 4;
						}
					}
				}
				// A roll stored with key 8 overrides everything above and is used only once:
				// doubleRoll and boardX are both cleared.
				if (doubleRoll) {
					moveRoll2 = diceValue = boardX;
					doubleRoll = false;
					boardX = 0;
				}
				adjustStep();
				blinkCounter = 0;
				drawPath = true;
				busy2 = false;
				state = 1;
				return;
			}
			// Key 7 opens screen 40 with attackFlag set.
			if (keyStates[7] < 0) {
				attackFlag = true;
				setScreen(40);
				return;
			}
			// Key 6 opens screen 41 only while player 0 holds a card and busy2 is false. The next
			// roll clears busy2.
			if (keyStates[6] < 0 && hasHold && !busy2) {
				needRedraw = true;
				setScreen(41);
				return;
			}
			// Each press of key 8 while autoAdvance is set adds 1 to boardX, up to a limit of 6,
			// and arms doubleRoll. For example, three presses make the next roll 3.
			if (keyStates[8] < 0 && autoAdvance) {
				doubleRoll = true;
				boardX++;
				if (boardX > 6) {
					boardX = 6;
					return;
				}
			}
			break;
		case 1:
			// During the first 15 frames bgFrame shows frame 0. After that it shows frame 7 +
			// moveRoll2, so a roll of 4 shows frame 11.
			if (blinkCounter < 15) {
				bgFrame.setFrame(0);
			}
			if (blinkCounter >= 15) {
				bgFrame.setFrame(7 + moveRoll2);
				// Without a speed flag the piece steps every frame until stepPiece sets busy,
				// which moves the turn to state 2. With a flag set, frames 17 to 34 draw the
				// marker or highlight, and frame 35 clears the flag. Stepping starts on the frame
				// after that.
				if (!doubleSpeed[0] && !halveSpeed[0]) {
					stepPiece(currentPlayer);
					if (busy) {
						state = 2;
						blinkCounter = 0;
					}
				} else if (blinkCounter < 35 && blinkCounter > 16) {
					if (doubleSpeed[0]) {
						drawMarker(0);
					} else {
						drawHighlight(0);
					}
				} else if (blinkCounter == 35) {
					if (doubleSpeed[0]) {
						doubleSpeed[0] = false;
					}
					if (halveSpeed[0]) {
						halveSpeed[0] = false;
					}
				}
			}
			drawPieces(currentPlayer);
			// blinkCounter advances only while drawPath is set. The roll sets it, so the animation
			// stays frozen until a roll has been made.
			if (drawPath) {
				blinkCounter++;
				bgFrame.draw(graphics);
				return;
			}
			break;
		case 2:
			setVolume(-1);
			return;
		case 3:
			// Either branch clears hudVisible so that state 4 or state 12 records a fresh start
			// time on its first frame.
			if (choiceMade) {
				state = 4;
				exitRequested = false;
				// Saves cooldown into maxHealth and hp into hpBackup. State 4 restores cooldown
				// from maxHealth and stops adding hp once the player has gained 5 over hpBackup.
				maxHealth[currentPlayer] = cooldown[currentPlayer];
				hpBackup[currentPlayer] = hp[currentPlayer];
				itemPending = true;
			} else {
				state = 12;
			}
			hudVisible = false;
			return;
		case 4:
			if (!hudVisible) {
				elapsedTicks = (int) clockMillis;
				hudVisible = true;
				cooldown[currentPlayer] = 8;
				animTick = 0;
			}
			drawPieces(currentPlayer);
			// Timeline, in milliseconds since the start: 1000 to 2000 restores cooldown, 2000 to
			// 2600 plays frames 34 to 37 while rising 20 pixels, 2600 to 4100 shows frame 22 while
			// rising 10 more, and after 4100 hp is added. At exactly 2000 ms the first window
			// wins, because it is tested first.
			if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
				cooldown[currentPlayer] = maxHealth[currentPlayer];
				animFrame = 34;
				if (defendPending) {
					drawText(graphics, getText(41, 1), posX[1] - cameraX, posY[1] - cameraY - 35, 17, 524376);
					return;
				}
				break;
			}
			if (elapsedSince(elapsedTicks) >= 2000 && elapsedSince(elapsedTicks) < 2600) {
				if (defendPending) {
					defendPending = false;
				}
				// The y offset grows as 20 * (t - 2000) / 600. At t = 2300 it is 10 pixels above
				// the piece.
				iconSprites[1].drawFrame(graphics, animFrame++, posX[currentPlayer] - cameraX,
						posY[currentPlayer] - cameraY - 20 * (elapsedSince(elapsedTicks) - 2000) / 600, 0, 0, 0);
				if (animFrame == 38) {
					animFrame = 34;
					return;
				}
				break;
			}
			if (elapsedSince(elapsedTicks) >= 2600 && elapsedSince(elapsedTicks) < 4100) {
				iconSprites[1].drawFrame(graphics, 22, posX[currentPlayer] - cameraX,
						posY[currentPlayer] - cameraY - 20 - 10 * (elapsedSince(elapsedTicks) - 2600) / 1500, 0, 0, 0);
				animFrame = 0;
				return;
			}
			if (elapsedSince(elapsedTicks) >= 4100) {
				// Adds one hp per frame until hp reaches hpBackup + 5. For example, with hpBackup
				// 7, hp climbs from 8 to 12 over five frames. collected grows by the same amount.
				if (animFrame < 5 && hpBackup[currentPlayer] > hp[currentPlayer] - 5) {
					hp[currentPlayer]++;
					collected[currentPlayer]++;
					animTick++;
				}
				// Once the gain is complete, player 0 sees a result panel and must press key 5 to
				// hand the turn to player 1. Player 1 instead rolls a new die value at once and
				// passes 9 to setVolume.
				if (itemPending && (animFrame == 5 || hpBackup[currentPlayer] == hp[currentPlayer] - 5)) {
					if (currentPlayer == 0) {
						drawLoading(getText(62, 1), 16777215, 6459883);
						drawText(graphics, getText(6, 1), 60, 150, 17, 16777215);
						endFlag = true;
						if (!exitRequested) {
							exitRequested = true;
							playSound(2);
						}
						if (keyStates[5] < 0) {
							endFlag = false;
							setVolume(-1);
							currentPlayer = 1;
							alertRed = false;
							itemPending = false;
							return;
						}
						break;
					}
					currentPlayer = 1;
					drawPath = true;
					diceValue = Math.abs(random.nextInt()) % 6 + 1;
					setVolume(9);
					itemPending = false;
					return;
				}
				// After itemPending has been cleared, a finished gain leads to setVolume(-1) on
				// the next frame.
				if (animFrame != 5 && hpBackup[currentPlayer] != hp[currentPlayer] - 5) {
					break;
				}
				setVolume(-1);
				return;
			}
			break;
		case 5:
			if (currentPlayer == 0) {
				hasHold = true;
			}
			drawPieces(currentPlayer);
			// First frame: saves cooldown into maxHealth, sets it to 19, and resets pauseCounter,
			// so player 0's choice starts on option 0.
			if (!hudVisible) {
				elapsedTicks = (int) clockMillis;
				hudVisible = true;
				maxHealth[currentPlayer] = cooldown[currentPlayer];
				cooldown[currentPlayer] = 19;
				animFrame = 0;
				pauseCounter = 0;
				needsRedraw = true;
			}
			// The 19 code is kept only until the player's animation finishes or the 1000 to 2000
			// ms window arrives, whichever comes first.
			if (animSet[currentPlayer].isFinished() && cooldown[currentPlayer] == 19) {
				cooldown[currentPlayer] = maxHealth[currentPlayer];
			}
			if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
				cooldown[currentPlayer] = maxHealth[currentPlayer];
			}
			if (elapsedSince(elapsedTicks) >= 2000 && elapsedSince(elapsedTicks) <= 3000) {
				if (currentPlayer == 0) {
					// Between 2000 and 3000 ms the card icon rises 10 pixels above the player's
					// piece. Player 1's icon uses frame 16 instead of its card number.
					iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
							posY[currentPlayer] - cameraY - 25 - 10 * (elapsedSince(elapsedTicks) - 2000) / 1000, 0, 0, 0);
					return;
				}
				iconSprites[0].drawFrame(graphics, 16, posX[currentPlayer] - cameraX,
						posY[currentPlayer] - cameraY - 25 - 10 * (elapsedSince(elapsedTicks) - 2000) / 1000, 0, 0, 0);
				return;
			}
			if (elapsedSince(elapsedTicks) >= 3000) {
				if (currentPlayer == 0) {
					iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
							posY[currentPlayer] - cameraY - 35, 0, 0, 0);
					drawChoice(false);
					// Key 5 confirms player 0's choice. Option 0 plays the card (setVolume(7),
					// with nextMove set to -1). Option 1 keeps the card in holdTypes if fewer than
					// 3 are held, and otherwise calls setVolume(6). Keys 3 and 4 pick option 0 or
					// 1.
					if (keyStates[5] < 0) {
						if (pauseCounter == 0) {
							setVolume(7);
							nextMove = -1;
						} else if (holdCount >= 3) {
							setVolume(6);
						} else {
							holdCount++;
							boardOffsetY++;
							holdTypes[holdCount - 1] = currentMove;
							// boardOffsetY counts cards stored this way. The first stored card
							// opens screen 41, and later ones end the turn through state -1.
							if (boardOffsetY == 1) {
								setScreen(41);
								hudVisible = false;
							} else {
								state = -1;
							}
							hudVisible = false;
						}
					}
					if (keyStates[3] < 0) {
						pauseCounter = 0;
					}
					if (keyStates[4] < 0) {
						pauseCounter = 1;
						return;
					}
					break;
				}
				// Player 1 either plays the drawn card now (setVolume(7)) or appends it to
				// pieceRotations and calls setVolume(-1). Each deferring test here is the opposite
				// of the firing test in state 8, so a queued card waits until that test passes.
				finished = true;
				// A full queue of 3 is cut to 2 before the append, so the new card takes the last
				// slot and the array index never goes past 2.
				if (queueLen == 3) {
					queueLen = 2;
				}
				switch (currentMove) {
				// Cards 0 and 4 are never deferred.
				case 0:
				case 4:
					finished = false;
					setVolume(7);
					nextMove = -1;
					break;
				case 1:
				case 5:
					if (cellPos[1] >= boardW - 3 - enemyBaseIndex) {
						pieceRotations[queueLen] = currentMove;
						queueLen++;
						setVolume(-1);
						break;
					}
					finished = false;
					setVolume(7);
					nextMove = -1;
					break;
				case 2:
					if (cellPos[0] < 2) {
						pieceRotations[queueLen] = currentMove;
						queueLen++;
						setVolume(-1);
						break;
					}
					finished = false;
					setVolume(7);
					nextMove = -1;
					break;
				case 3:
					if (cellPos[1] > cellPos[0] - 6) {
						pieceRotations[queueLen] = currentMove;
						queueLen++;
						setVolume(-1);
						break;
					}
					finished = false;
					setVolume(7);
					nextMove = -1;
					break;
				case 6:
					if (counters[0] == 0) {
						pieceRotations[queueLen] = currentMove;
						queueLen++;
						setVolume(-1);
						break;
					}
					finished = false;
					setVolume(7);
					nextMove = -1;
					break;
				case 7:
					// Card 7 is played at once only when hp[0] is at least 5 and the two players'
					// hp together is at least 10. Otherwise it is queued.
					if (hp[0] >= 5 && hp[1] + hp[0] >= 10) {
						finished = false;
						setVolume(7);
						nextMove = -1;
						break;
					}
					pieceRotations[queueLen] = currentMove;
					queueLen++;
					setVolume(-1);
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 6:
			// Redraws the scene and player 0's choice panel. Key 5 opens screen 41 with blinkOn
			// set.
			renderFrame();
			drawPieces(0);
			drawChoice(true);
			if (keyStates[5] < 0) {
				setScreen(41);
				hudVisible = false;
				blinkOn = true;
				return;
			}
			break;
		case 7:
			drawPieces(currentPlayer);
			// First frame: applies the card through applyMove (followed by adjustStep for player
			// 1), stamps the timer, and sets the cooldown code 8.
			if (!hudVisible) {
				hudVisible = true;
				elapsedTicks = (int) clockMillis;
				applyMove(currentPlayer);
				if (currentPlayer == 1) {
					adjustStep();
				}
				animFrame = 0;
				cooldown[currentPlayer] = 8;
			}
			if (animSet[currentPlayer].isFinished() && cooldown[currentPlayer] == 8) {
				cooldown[currentPlayer] = maxHealth[currentPlayer];
			}
			switch (currentMove) {
			case 0:
				// For the cards that target the opponent, the camera centres on the opponent's
				// base from 2000 to 4000 ms: cameraX = baseX - bufferWidth / 2. The icon drops
				// from 75 to 35 pixels above the opponent over 2000 to 3000 ms, so at 2500 ms the
				// offset is -75 + 20 = -55.
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					cameraFollow = true;
					cameraX = baseX[1 - currentPlayer] - (bufferWidth >> 1);
					cameraY = baseY[1 - currentPlayer] - (bufferHeight >> 1);
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000,
								0, 0, 0);
					} else {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 35, 0, 0, 0);
					}
					needsRedraw = true;
					break;
				}
				if (elapsedSince(elapsedTicks) > 4000) {
					cameraFollow = false;
					needsRedraw = true;
					setVolume(nextMove);
				}
				break;
			case 1:
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
								posY[currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000, 0, 0, 0);
						break;
					}
					iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
							posY[currentPlayer] - cameraY - 35, 0, 0, 0);
					break;
				}
				if (elapsedSince(elapsedTicks) > 4000) {
					setVolume(nextMove);
				}
				break;
			case 2:
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					cameraFollow = true;
					cameraX = baseX[1 - currentPlayer] - (bufferWidth >> 1);
					cameraY = baseY[1 - currentPlayer] - (bufferHeight >> 1);
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000,
								0, 0, 0);
					} else {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 35, 0, 0, 0);
					}
					needsRedraw = true;
					break;
				}
				if (elapsedSince(elapsedTicks) <= 5000 && elapsedSince(elapsedTicks) > 4000) {
					// From 4000 to 5000 ms the opponent's cooldown cycles through 0, 2, 4 and 6 by
					// adding 2 each frame and wrapping above 6.
					animFrame += 2;
					if (animFrame > 6) {
						animFrame = 0;
					}
					cooldown[1 - currentPlayer] = animFrame;
					break;
				}
				if (elapsedSince(elapsedTicks) <= 6000 && elapsedSince(elapsedTicks) > 5000) {
					cooldown[1 - currentPlayer] = maxHealth[1 - currentPlayer];
					// From 5000 to 6000 ms the opponent is drawn two rows back, or at row
					// enemyBaseIndex if it is on cell 2 or below. For example, cell 5 is drawn at
					// row enemyBaseIndex + 3.
					if (cellPos[1 - currentPlayer] > 2) {
						posX[1 - currentPlayer] = baseX[1 - currentPlayer] = levelScript[enemyBaseIndex + cellPos[1 - currentPlayer] - 2][1];
						posY[1 - currentPlayer] = baseY[1 - currentPlayer] = levelScript[enemyBaseIndex + cellPos[1 - currentPlayer] - 2][2];
						break;
					}
					posX[1 - currentPlayer] = baseX[1 - currentPlayer] = levelScript[enemyBaseIndex][1];
					posY[1 - currentPlayer] = baseY[1 - currentPlayer] = levelScript[enemyBaseIndex][2];
					break;
				}
				// Nothing happens between 6000 and 7000 ms. After 7000 ms cellPos drops by 2, but
				// not below 0, so that it matches the row already drawn.
				if (elapsedSince(elapsedTicks) > 7000) {
					cameraFollow = false;
					needsRedraw = true;
					cellPos[1 - currentPlayer] -= 2;
					if (cellPos[1 - currentPlayer] < 0) {
						cellPos[1 - currentPlayer] = 0;
					}
					setVolume(nextMove);
				}
				break;
			case 3:
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
								posY[currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000, 0, 0, 0);
						break;
					}
					iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
							posY[currentPlayer] - cameraY - 35, 0, 0, 0);
					break;
				}
				if (elapsedSince(elapsedTicks) <= 5000 && elapsedSince(elapsedTicks) > 4000) {
					animFrame += 2;
					if (animFrame > 6) {
						animFrame = 0;
					}
					cooldown[currentPlayer] = animFrame;
					break;
				}
				if (elapsedSince(elapsedTicks) <= 6000 && elapsedSince(elapsedTicks) > 5000) {
					// From 5000 to 6000 ms this player's piece is drawn on the opponent's row.
					// After 6000 ms its cellPos is set to the opponent's cell.
					posX[currentPlayer] = baseX[currentPlayer] = levelScript[cellPos[1 - currentPlayer] + enemyBaseIndex][1];
					posY[currentPlayer] = baseY[currentPlayer] = levelScript[cellPos[1 - currentPlayer] + enemyBaseIndex][2];
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					needsRedraw = true;
					break;
				}
				if (elapsedSince(elapsedTicks) > 6000) {
					cellPos[currentPlayer] = cellPos[1 - currentPlayer];
					setVolume(nextMove);
				}
				break;
			case 4:
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					cameraFollow = true;
					cameraX = baseX[1 - currentPlayer] - (bufferWidth >> 1);
					cameraY = baseY[1 - currentPlayer] - (bufferHeight >> 1);
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000,
								0, 0, 0);
					} else {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 35, 0, 0, 0);
					}
					needsRedraw = true;
					break;
				}
				if (elapsedSince(elapsedTicks) <= 6000 && elapsedSince(elapsedTicks) > 4000) {
					// From 4000 to 6000 ms the same badge used for dieFlags is drawn over the
					// opponent's piece.
					graphics.setColor(12594220);
					graphics.fillArc(posX[1 - currentPlayer] - cameraX - 7, posY[1 - currentPlayer] - cameraY - 30 - 7, 14, 14, 0, 360);
					graphics.setColor(16777215);
					graphics.fillArc(posX[1 - currentPlayer] - cameraX - 6, posY[1 - currentPlayer] - cameraY - 30 - 6, 12, 12, 0, 360);
					iconSprites[0].drawFrame(graphics, 14, posX[1 - currentPlayer] - cameraX,
							posY[1 - currentPlayer] - cameraY - 30, 0, 0, 0);
					break;
				}
				if (elapsedSince(elapsedTicks) > 6000) {
					cameraFollow = false;
					needsRedraw = true;
					setVolume(nextMove);
				}
				break;
			case 5:
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
								posY[currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000, 0, 0, 0);
						break;
					}
					iconSprites[0].drawFrame(graphics, currentMove, posX[currentPlayer] - cameraX,
							posY[currentPlayer] - cameraY - 35, 0, 0, 0);
					break;
				}
				if (elapsedSince(elapsedTicks) <= 5000 && elapsedSince(elapsedTicks) > 4000) {
					animFrame += 2;
					if (animFrame > 6) {
						animFrame = 0;
					}
					cooldown[currentPlayer] = animFrame;
					break;
				}
				if (elapsedSince(elapsedTicks) <= 6000 && elapsedSince(elapsedTicks) > 5000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					// Moves this player to row boardW - 3. The cell written after 6000 ms, boardW
					// - enemyBaseIndex - 3, maps back to the same row, because row =
					// enemyBaseIndex + cell.
					posX[currentPlayer] = baseX[currentPlayer] = levelScript[boardW - 3][1];
					posY[currentPlayer] = baseY[currentPlayer] = levelScript[boardW - 3][2];
					needsRedraw = true;
					animFrame = 0;
					break;
				}
				if (elapsedSince(elapsedTicks) > 6000) {
					cellPos[currentPlayer] = (byte) (boardW - enemyBaseIndex - 3);
					animFrame = 0;
					setVolume(nextMove);
				}
				break;
			case 6:
				// If the opponent's counter is already zero and player 0 played the card, only a
				// message panel is shown. Key 5 then continues and keeps card 6 in holdTypes if
				// fewer than 3 are held. Otherwise the opponent's counter drops by 1 after 4000
				// ms.
				if (counters[1 - currentPlayer] == 0 && currentPlayer == 0) {
					drawFrameDefault(graphics, 1, 44, 127, 45, 16777215, 35558);
					drawTextWidth(graphics, getText(128, 1), 64, 61, 125, 3, 524376);
					drawLine(6, 76, 116, 76, 13025986);
					drawText(graphics, getText(4, 1), 64, 78, 17, 524376);
					cooldown[0] = maxHealth[0];
					if (keyStates[5] < 0) {
						setVolume(nextMove);
						if (holdCount < 3) {
							holdCount++;
							holdTypes[holdCount - 1] = 6;
						}
					}
					break;
				}
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					cameraFollow = true;
					cameraX = baseX[1 - currentPlayer] - (bufferWidth >> 1);
					cameraY = baseY[1 - currentPlayer] - (bufferHeight >> 1);
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000,
								0, 0, 0);
					} else {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 35, 0, 0, 0);
					}
					needsRedraw = true;
					break;
				}
				if (elapsedSince(elapsedTicks) > 4000) {
					counters[1 - currentPlayer]--;
					cameraFollow = false;
					needsRedraw = true;
					setVolume(nextMove);
				}
				break;
			case 7:
				if (elapsedSince(elapsedTicks) <= 2000 && elapsedSince(elapsedTicks) >= 1000) {
					cooldown[currentPlayer] = maxHealth[currentPlayer];
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4000 && elapsedSince(elapsedTicks) > 2000) {
					cameraFollow = true;
					cameraX = baseX[1 - currentPlayer] - (bufferWidth >> 1);
					cameraY = baseY[1 - currentPlayer] - (bufferHeight >> 1);
					if (elapsedSince(elapsedTicks) <= 3000) {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 75 + 40 * (elapsedSince(elapsedTicks) - 2000) / 1000,
								0, 0, 0);
					} else {
						iconSprites[0].drawFrame(graphics, currentMove, posX[1 - currentPlayer] - cameraX,
								posY[1 - currentPlayer] - cameraY - 35, 0, 0, 0);
					}
					needsRedraw = true;
					break;
				}
				if (elapsedSince(elapsedTicks) <= 4600 && elapsedSince(elapsedTicks) > 4000) {
					cameraFollow = false;
					// When animFrame is 0 on entry to this window, it jumps to 34. It then cycles
					// through 34 to 37 while the icon rises 20 pixels over 600 ms.
					if (animFrame == 0) {
						needsRedraw = true;
						animFrame = 34;
					}
					iconSprites[1].drawFrame(graphics, animFrame++, posX[currentPlayer] - cameraX,
							posY[currentPlayer] - cameraY - 20 * (elapsedSince(elapsedTicks) - 4000) / 600, 0, 0, 0);
					if (animFrame == 38) {
						animFrame = 34;
					}
					break;
				}
				if (elapsedSince(elapsedTicks) <= 6100 && elapsedSince(elapsedTicks) > 4600) {
					// Frame 22 is shown while the opponent still has hp, and frame 23 once its hp
					// is 0.
					if (hp[1 - currentPlayer] > 0) {
						iconSprites[1].drawFrame(graphics, 22, posX[currentPlayer] - cameraX,
								posY[currentPlayer] - cameraY - 30 - 10 * (elapsedSince(elapsedTicks) - 4600) / 1500, 0, 0,
								0);
						break;
					}
					iconSprites[1].drawFrame(graphics, 23, posX[currentPlayer] - cameraX,
							posY[currentPlayer] - cameraY - 30 - 10 * (elapsedSince(elapsedTicks) - 4600) / 1500, 0, 0, 0);
					break;
				}
				// Takes 5 hp from the opponent when it has at least 5. Otherwise adds its
				// remaining hp and sets it to 0.
				if (elapsedSince(elapsedTicks) > 6100) {
					if (hp[1 - currentPlayer] >= 5) {
						hp[currentPlayer] += 5;
						collected[currentPlayer] += 5;
						hp[1 - currentPlayer] -= 5;
					} else {
						hp[currentPlayer] += hp[1 - currentPlayer];
						collected[currentPlayer] += hp[1 - currentPlayer];
						hp[1 - currentPlayer] = 0;
					}
					setVolume(nextMove);
				}
				break;
			default:
				break;
			}
			return;
		case 8:
			drawPieces(currentPlayer);
			// Player 1's card turn. For the first 2000 ms it shows the drawn card pieceSel, using
			// its text and card sprite.
			if (!hudVisible) {
				hudVisible = true;
				elapsedTicks = (int) clockMillis;
			}
			if (elapsedSince(elapsedTicks) <= 2000) {
				drawLoading(getText(9 + pieceSel, 1), 16777215, 16677862);
				cardSprites[pieceSel].drawFrame(graphics, 0, 2, 86, 0, 0, 0);
				return;
			}
			// A pending badge for player 1 is drawn from 2000 to 3000 ms. After that the flag is
			// cleared and setVolume(-1) is called.
			if (dieFlags[1]) {
				if (elapsedSince(elapsedTicks) <= 3000 && elapsedSince(elapsedTicks) > 2000) {
					graphics.setColor(12594220);
					graphics.fillArc(posX[1] - cameraX - 7, posY[1] - cameraY - 30 - 7, 14, 14, 0, 360);
					graphics.setColor(16777215);
					graphics.fillArc(posX[1] - cameraX - 6, posY[1] - cameraY - 30 - 6, 12, 12, 0, 360);
					iconSprites[0].drawFrame(graphics, 14, posX[1] - cameraX, posY[1] - cameraY - 30, 0, 0, 0);
					return;
				}
				setVolume(-1);
				dieFlags[1] = false;
				return;
			}
			if (!doubleSpeed[1] && !halveSpeed[1]) {
				// While finished is set, the queue is scanned from the front. Entries whose test
				// fails each call setVolume(9) and are skipped.
				if (finished) {
					int index = 0;
					while (index < queueLen) {
						// An entry fires when its test passes. Cards 1 and 5 fire when cellPos[1]
						// is below boardW - 3 - enemyBaseIndex. Card 2 fires when cellPos[0] >= 2,
						// card 3 when cellPos[1] < cellPos[0] - 6, and card 6 when counters[0] >
						// 0. Card 7 fires unless hp[0] <= 5 and the hp total is <= 10. At most one
						// entry fires per pass, because the loop breaks after removing it.
						switch (pieceRotations[index]) {
						case 1:
						case 5:
							if (cellPos[1] < boardW - 3 - enemyBaseIndex) {
								setVolume(7);
								if (pieceRotations[index] == 5) {
									nextMove = -1;
								} else {
									nextMove = 9;
								}
								adjustStep();
								blockedThisStep = true;
							}
							break;
						case 2:
							if (cellPos[0] >= 2) {
								setVolume(7);
								nextMove = 9;
								blockedThisStep = true;
							}
							break;
						case 3:
							if (cellPos[1] < cellPos[0] - 6) {
								setVolume(7);
								nextMove = -1;
								blockedThisStep = true;
							}
							break;
						case 6:
							if (counters[0] > 0) {
								setVolume(7);
								nextMove = 9;
								blockedThisStep = true;
							}
							break;
						case 7:
							if (hp[0] <= 5 && hp[1] + hp[0] <= 10) {
								break;
							}
							setVolume(7);
							nextMove = 9;
							blockedThisStep = true;
							break;
						default:
							setVolume(9);
							break;
						}
						if (!blockedThisStep) {
							setVolume(9);
							index++;
							continue;
						}
						blockedThisStep = false;
						currentMove = pieceRotations[index];
						// Remove the triggered entry from the queue.
						if (index < queueLen - 1) {
							// Shifts the later entries down by one. For example, [2, 6, 7] with
							// index 1 firing becomes [2, 7] with queueLen 2.
							for (int j = index; j < queueLen - 1; j++) {
								pieceRotations[j] = pieceRotations[j + 1];
							}
						}
						queueLen--;
						// An empty queue clears finished, so later card turns go straight to
						// setVolume(9).
						if (queueLen == 0) {
							finished = false;
						}
						break;
					}
					return;
				}
				setVolume(9);
				return;
			}
			// With a speed flag set, the marker or highlight is drawn from 2000 to 3000 ms. After
			// that the flag is cleared, doubleSpeed first, and setVolume(9) is called.
			if (elapsedSince(elapsedTicks) <= 3000 && elapsedSince(elapsedTicks) > 2000) {
				if (doubleSpeed[1]) {
					drawMarker(1);
					return;
				}
				drawHighlight(1);
				return;
			}
			if (doubleSpeed[1]) {
				doubleSpeed[1] = false;
			} else {
				halveSpeed[1] = false;
			}
			setVolume(9);
			return;
		case 9:
			// Stepping is skipped on frames where needsRedraw is set. The state changes to -1 once
			// stepPiece sets busy.
			if (!needsRedraw) {
				stepPiece(currentPlayer);
			}
			drawPieces(currentPlayer);
			if (busy) {
				state = -1;
				return;
			}
			break;
		case 10:
			return;
		case 11:
			// While the player's counter is below levelCopy, selection continues. When it equals
			// levelCopy, player 1 leads to screen 50, and player 0 plays sound 5, opens screen 26,
			// and sets finalStage to 6 and dropDelay to 43.
			if (counters[currentPlayer] < levelCopy) {
				drawPieces(currentPlayer);
				updateSelection(currentPlayer);
				return;
			}
			if (counters[currentPlayer] == levelCopy) {
				if (currentPlayer == 1) {
					setScreen(50);
					return;
				}
				playSound(5);
				setScreen(26);
				finalStage = 6;
				dropDelay = 43;
				return;
			}
			break;
		case 12:
			drawPieces(currentPlayer);
			// First frame: picks the target row. Normally the target is two rows back, or three if
			// the row two back equals landX. On a bridge, cells landX - enemyBaseIndex + 2 and + 1
			// map to prevX and prevX - 1. A drop targets landX - 1. Below cell 2 the target is row
			// enemyBaseIndex. For example, with enemyBaseIndex 10, cellPos 6 and landX 14, row 14
			// is skipped and the target is row 13.
			if (!hudVisible) {
				hudVisible = true;
				elapsedTicks = (int) clockMillis;
				cooldown[currentPlayer] = 9;
				if (cellPos[currentPlayer] >= 2 && !bridgeFlag[currentPlayer] && !dropFlag[currentPlayer]) {
					if (enemyBaseIndex + cellPos[currentPlayer] - 2 != landX[currentPlayer]) {
						boardY = levelScript[enemyBaseIndex + cellPos[currentPlayer] - 2][1];
						boardOffsetX = levelScript[enemyBaseIndex + cellPos[currentPlayer] - 2][2];
					} else {
						boardY = levelScript[enemyBaseIndex + cellPos[currentPlayer] - 3][1];
						boardOffsetX = levelScript[enemyBaseIndex + cellPos[currentPlayer] - 3][2];
					}
				} else if (bridgeFlag[currentPlayer]) {
					if (cellPos[currentPlayer] == landX[currentPlayer] - enemyBaseIndex + 2) {
						boardY = levelScript[prevX[currentPlayer]][1];
						boardOffsetX = levelScript[prevX[currentPlayer]][2];
					} else if (cellPos[currentPlayer] == landX[currentPlayer] - enemyBaseIndex + 1) {
						boardY = levelScript[prevX[currentPlayer] - 1][1];
						boardOffsetX = levelScript[prevX[currentPlayer] - 1][2];
					}
				} else if (dropFlag[currentPlayer]) {
					boardY = levelScript[(byte) (landX[currentPlayer] - 1)][1];
					boardOffsetX = levelScript[(byte) (landX[currentPlayer] - 1)][2];
				} else if (cellPos[currentPlayer] < 2) {
					boardY = levelScript[enemyBaseIndex][1];
					boardOffsetX = levelScript[enemyBaseIndex][2];
				}
			}
			// For the first 1500 ms the piece stays where it is, and player 1's text is shown if
			// attackPending is set.
			if (elapsedSince(elapsedTicks) <= 1500) {
				if (attackPending) {
					drawText(graphics, getText(40, 1), posX[1] - cameraX, posY[1] - cameraY - 35, 17, 0);
					return;
				}
				break;
			}
			if (elapsedSince(elapsedTicks) <= 3500) {
				if (attackPending) {
					attackPending = false;
				}
				// From 1500 to 3500 ms the position moves linearly from base to target. With baseX
				// 40 and a target of 80, at 2500 ms posX = 40 + 40 * 1000 / 2000 = 60.
				cooldown[currentPlayer] = 1;
				// Slide the piece back towards the target cell.
				posX[currentPlayer] = baseX[currentPlayer] + (boardY - baseX[currentPlayer]) * (elapsedSince(elapsedTicks) - 1500) / 2000;
				posY[currentPlayer] = baseY[currentPlayer] + (boardOffsetX - baseY[currentPlayer]) * (elapsedSince(elapsedTicks) - 1500) / 2000;
				return;
			}
			// Snaps to the target, then updates cellPos by the same tests used when the target was
			// picked. cellPos must not change during the slide, or the new cell would not match
			// the drawn row. In the example above, cellPos 6 becomes 3.
			posX[currentPlayer] = baseX[currentPlayer] = boardY;
			posY[currentPlayer] = baseY[currentPlayer] = boardOffsetX;
			if (cellPos[currentPlayer] >= 2 && !bridgeFlag[currentPlayer] && !dropFlag[currentPlayer]) {
				if (enemyBaseIndex + cellPos[currentPlayer] - 2 != landX[currentPlayer]) {
					cellPos[currentPlayer] -= 2;
				} else {
					cellPos[currentPlayer] -= 3;
				}
			} else if (bridgeFlag[currentPlayer]) {
				if (cellPos[currentPlayer] == landX[currentPlayer] - enemyBaseIndex + 2) {
					cellPos[currentPlayer] = (byte) (prevX[currentPlayer] - enemyBaseIndex);
				} else if (cellPos[currentPlayer] == landX[currentPlayer] - enemyBaseIndex + 1) {
					cellPos[currentPlayer] = (byte) (prevX[currentPlayer] - enemyBaseIndex - 1);
				}
			} else if (dropFlag[currentPlayer]) {
				cellPos[currentPlayer] = (byte) (landX[currentPlayer] - 1 - enemyBaseIndex);
			} else if (cellPos[currentPlayer] < 2) {
				cellPos[currentPlayer] = 0;
			}
			// Restores cooldown, ends the move through state -1, and clears hudVisible so the next
			// timed state starts its own timer.
			cooldown[currentPlayer] = maxHealth[currentPlayer];
			state = -1;
			hudVisible = false;
			break;
		default:
			break;
		}
	}
}
