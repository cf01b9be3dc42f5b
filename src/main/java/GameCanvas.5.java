/*
 * Runs the turn logic for two pieces moving along a track and draws the result. stepPiece walks
 * the current piece one cell per call along levelScript. At fork cells player 0 chooses a branch;
 * when the move ends, the landing tile is turned into a screen, a state or a move. applyMove and
 * adjustStep turn the chosen move into per-player flags and scale diceValue. drawPieces slides
 * posX/posY toward baseX/baseY, and stepPiece waits until they match before taking the next step.
 * updateMenu3 runs a two-choice question checked against moveTable, and drawScreen and drawHud
 * paint the top bar and a corner icon.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	private static byte[] data;
	public static int tick;
	public static int[][] intTables = new int[3][];
	public static int selection;
	public static int cursorIndex;
	public static int score;
	public static Sound bgm;
	public static boolean exitRequested = false;
	public static int currentScreen;
	public static int cursor;
	public static int nextScreen;
	public static boolean fastDrop;
	public static int[] hpBackup;
	public static boolean dirty;
	public static Random random;
	public static int round;
	public static int stage = 0;
	/**
	 * One row per board cell, read at enemyBaseIndex + cellPos + scrollX. The columns used here
	 * are: 3 tile type, 5 extra-path offset, 6 jump offset or -1, 7 alternate direction, 9 bonus
	 * type and 10 direction kind.
	 */
	public static short[][] levelScript;
	public static int timer;
	public static int counter;
	public static int state;
	public static int blinkCounter;
	public static boolean hudVisible;
	public static boolean menuOpen;
	public static boolean attackPending;
	public static boolean defendPending;
	public static boolean itemPending;
	public static Actor[] animSet;
	public static Actor[] actors;
	public static SpriteSheet[] iconSprites;
	public static boolean busy = false;
	public static int currentPlayer;
	public static int[] posX;
	public static int[] posY;
	public static int[] baseX;
	public static int[] baseY;
	/**
	 * Base cell offset of each piece relative to enemyBaseIndex. The cell currently being walked
	 * is cellPos + scrollX.
	 */
	public static byte[] cellPos;
	public static int[] hp;
	public static int[] maxHealth;
	/**
	 * Sprite frame passed to setFrame when a piece is drawn. Each step sets it from the direction
	 * kind, and tile resolution lowers it by one, never below zero.
	 */
	public static int[] cooldown;
	public static int bonusType;
	public static int boardW;
	public static int[] counters;
	public static boolean advanceFlag;
	/**
	 * Rows are indexed by stage and columns by the player's counter. Each value is the option
	 * index (0 or 1) that updateMenu3 accepts as correct.
	 */
	public static final int[][] moveTable = {{1, 1, 1}, {1, 0, 0}, {0, 0, 0}, {1, 0, 0}, {0, 0, 0}, {1, 1, 1}, {0, 1, 1}};
	public static int mode;
	public static int currentMove;
	public static int attackCount;
	public static int choiceCount;
	public static int scrollX;
	/**
	 * Number of cells to walk this turn. scrollX counts the steps already taken.
	 */
	public static int diceValue;
	public static int enemyBaseIndex;
	public static int mapLength;
	public static boolean selectingPath;
	public static boolean[] blocked;
	public static boolean attackFlag;
	public static int cameraX;
	public static int cameraY;
	public static int finalStage;
	public static int levelCopy;
	public static boolean alertRed;
	public static boolean shifted;
	public static boolean drop;
	public static boolean hasExtra;
	public static int bonusCol;
	public static int baseRow;
	public static boolean pauseRequested;
	public static boolean[] bridgeFlag;
	public static boolean[] dropFlag;
	public static int[] landX;
	public static int[] prevX;
	public static int[] landY;
	public static int bonusTurns;
	public static int bonusSteps;
	public static int animIndex;
	public static int animTick;
	public static boolean drawPath;
	public static boolean needsRedraw;
	public static int actionTimer;
	public static int nextRow;
	public static int lastX;
	public static int lastY;
	public static boolean[] doubleSpeed;
	public static boolean[] halveSpeed;
	public static boolean[] rowFilled;
	public static boolean[] reverse;
	public static boolean[] dieFlags;
	public static boolean[] rowMarked;
	public static boolean[] ghost;
	public static boolean[] rowDone;
	public static int titleTextId;
	public static Graphics graphics;
	public static int collectedCount;
	/**
	 * A negative entry means that key is pressed. The indices are used as fixed key slots.
	 */
	public static byte[] keyStates;

	/**
	 * Each call advances the move by at most one cell, so callers invoke it repeatedly until
	 * scrollX is reset to 0.
	 */
	public static final void stepPiece(int player) throws Exception {
		// Fork cells (tile type 9 or above) hold player 0 until a branch is confirmed. shifted
		// records that confirmation, so the next call falls through to the normal step.
		if (cellPos[player] + scrollX < mapLength &&
				levelScript[enemyBaseIndex + cellPos[player] + scrollX][3] >= 9 &&
				player == 0 && !shifted) {
			landX[player] = enemyBaseIndex + cellPos[player] + scrollX;
			dropFlag[player] = false;
			bridgeFlag[player] = false;


			// Caches the fork's tile type the first time. It is reset to 0 only after the step
			// that follows confirmation.
			if (baseRow == 0) {
				baseRow = levelScript[enemyBaseIndex + cellPos[player] + scrollX][3];
			}
			// Before any choice, the highlight alternates every 5 ticks: blinkCounter % 10 of 0–4
			// shows baseRow+1 and 5–9 shows baseRow+2.
			if (!drop && !hasExtra) {
				if (blinkCounter % 10 < 5) {
					nextRow = baseRow + 1;
				} else {
					nextRow = baseRow + 2;
				}
			}
			selectingPath = true;
			int prev = cooldown[player];
			if (cooldown[player] >= 1) {
				cooldown[player] = prev - 1;
			}

			// Key 3 picks the main path (drop). Key 4 picks the extra path and takes its direction
			// from column 7.
			if (keyStates[3] < 0) {
				nextRow = baseRow + 1;
				drop = true;
				hasExtra = false;
			}

			if (keyStates[4] < 0) {
				bonusCol = levelScript[enemyBaseIndex + cellPos[player] + scrollX][7];
				nextRow = baseRow + 2;
				hasExtra = true;
				drop = false;
			}

			actors[enemyBaseIndex + cellPos[player] + scrollX].setFrame(nextRow);
			actors[enemyBaseIndex + cellPos[player] + scrollX].paint(graphics);


			// Confirming needs a prior choice. For the extra path, landY is the landing row plus
			// the column 5 offset, and dropFlag lets the resolution block clear it later.
			if (keyStates[5] < 0 && (drop || hasExtra)) {
				if (hasExtra) {
					landY[player] = landX[player] + levelScript[enemyBaseIndex + cellPos[player] + scrollX][5];
					dropFlag[player] = true;
				}
				selectingPath = false;
				shifted = true;
				cooldown[player]++;


				levelScript[enemyBaseIndex + cellPos[player] + scrollX][3] = (short) (baseRow);
				// A fork on the last cell of the move extends the move by one, so it continues
				// past the fork; for example, diceValue 3 at scrollX 3 becomes 4.
				if (scrollX == diceValue) {
					diceValue++;
				}
			}


			// Key 7 pauses from the fork and switches to screen 40.
			if (keyStates[7] < 0) {
				pauseRequested = true;
				attackFlag = true;
				currentScreen = 40;
			}
			return;
		} else if (levelScript[enemyBaseIndex + cellPos[player] + scrollX][3] >= 9 &&
				player == 1 && scrollX == diceValue) {
			// Player 1 does not choose at a fork. A fork on its final cell simply extends the move
			// by one.
			diceValue++;
			landX[player] = enemyBaseIndex + cellPos[player] + scrollX;
			return;
		} else if (scrollX < diceValue) {
			// Waits until drawPieces has brought the sprite onto its target before taking another
			// step.
			if (posX[player] != baseX[player] || posY[player] != baseY[player]) {
				return;
			}

			int kind;
			if (!hasExtra) {
				kind = levelScript[enemyBaseIndex + cellPos[player] + scrollX][10];
			} else {
				kind = bonusCol;
			}


			// Each kind shifts the target 20 px horizontally and/or 10 or 20 px vertically and
			// sets the sprite frame. For example, kind 1 moves up 10 and right 20 and uses frame
			// 7.
			switch (kind) {
				case 0:
					baseY[player] -= 20;
					cooldown[player] = 5;
					break;

				case 1:
					baseY[player] -= 10;
					baseX[player] += 20;
					cooldown[player] = 7;
					break;

				case 2:
					baseX[player] += 20;
					cooldown[player] = 7;
					break;

				case 3:
					baseY[player] += 10;
					baseX[player] += 20;
					cooldown[player] = 3;
					break;

				case 4:
					baseY[player] += 20;
					cooldown[player] = 1;
					break;

				case 5:
					baseY[player] += 10;
					baseX[player] -= 20;
					cooldown[player] = 1;
					break;

				case 6:
					baseX[player] -= 20;
					cooldown[player] = 5;
					break;

				case 7:
					baseY[player] -= 10;
					baseX[player] -= 20;
					cooldown[player] = 5;
					break;
			}


			// A column 6 value other than -1 jumps the piece. prevX keeps the row before the jump
			// and landX the row after it.
			if (levelScript[enemyBaseIndex + cellPos[player] + scrollX][6] != -1) {
				prevX[player] = cellPos[player] + enemyBaseIndex + scrollX;
				cellPos[player] += levelScript[enemyBaseIndex + cellPos[player] + scrollX][6];
				landX[player] = cellPos[player] + enemyBaseIndex + scrollX;
				bridgeFlag[player] = true;


			}


			// The extra-path offset is applied only once, on the step after confirmation.
			if (hasExtra) {
				cellPos[player] += levelScript[enemyBaseIndex + cellPos[player] + scrollX][5];
				hasExtra = false;
			}

			if (drop) {
				drop = false;
			}
			scrollX++;
			// Wraps past the track end so that cellPos + scrollX restarts at 0. With mapLength 20,
			// cellPos 18 and scrollX 2, cellPos becomes 20 % 20 - 2 = -2, and the sum is 0.
			if (cellPos[player] + scrollX >= mapLength) {
				cellPos[player] = (byte) ((cellPos[player] + scrollX) % mapLength - scrollX);
				blocked[player] = true;
			}

			// Clearing shifted after leaving the fork makes the next fork ask for a choice again.
			if (shifted) {
				shifted = false;
				baseRow = 0;
			}


			// A tile of type 5 passed mid-move cuts the move short, so the block below resolves
			// this cell.
			if (cellPos[player] + scrollX < mapLength &&
					levelScript[enemyBaseIndex + cellPos[player] + scrollX][3] == 5) {
				diceValue = scrollX;
			}
		}

		// Resolves the landing tile once every step is taken and the sprite has arrived.
		if (scrollX == diceValue && posX[player] == baseX[player] && posY[player] == baseY[player]) {
			busy = true;
			hudVisible = false;

			short tile;
			switch (tile = levelScript[enemyBaseIndex + cellPos[player] + scrollX][3]) {
				case 0:
					int roll;

					// Player 0 has a 30% chance of screen 37, but only while attackCount stays
					// below choiceCount - 1.
					if ((roll = Math.abs(random.nextInt()) % 100) < 30 && player == 0
							&& attackCount < choiceCount - 1) {
						attackCount++;
						setScreen(37);
						playSound(5);
					} else if (player == 0) {
						playSound(2);
					}
					break;

				case 1:
					roll = Math.abs(random.nextInt()) % 100;
					if (player == 0) {
						if (roll < 33) {
							if (attackCount < choiceCount - 1) {
								attackCount++;
								setScreen(37);
								playSound(5);
								break;
							}
							// When screen 37 is used up, the roll is redrawn in 33–98. Values
							// 33–65 then lead to screen 28 and 66–98 to screen 30.
							roll = Math.abs(random.nextInt()) % 66 + 33;
						}
						if (roll < 66) {
							nextScreen = 28;
						} else {
							nextScreen = 30;
						}
						playSound(5);
						hudVisible = false;
					} else {
						// Player 1 compares the roll against 50, or against bonusSteps if it is
						// set; bonusSteps is consumed after one use. A roll above the threshold
						// gives state 12.
						int threshold = 50;
						if (bonusSteps != -1) {
							threshold = bonusSteps;
							bonusSteps = -1;
						}

						if (roll > threshold) {
							state = 12;
							attackPending = true;
						} else {
							state = 4;
							defendPending = true;
							hpBackup[currentPlayer] = hp[currentPlayer];
							maxHealth[currentPlayer] = cooldown[currentPlayer];
							itemPending = true;


							exitRequested = true;
						}
						busy = false;
					}
					break;

				case 2:
					state = 5;
					maxHealth[currentPlayer] = cooldown[currentPlayer];
					// Picks a move from 0 to 7. Move 2 becomes 0 when the opponent's cellPos is
					// below 3. Player 1 rerolls a 6 into -1 to 5, and -1 becomes 7, so it never
					// gets 6. A set bonusTurns forces the move once.
					currentMove = Math.abs(random.nextInt() % 8);


					if (currentMove == 2 && cellPos[1 - currentPlayer] < 3) {
						currentMove = 0;
					}
					if (currentPlayer == 1 && currentMove == 6) {
						currentMove = Math.abs(random.nextInt() % 7) - 1;
						if (currentMove == -1) {
							currentMove = 7;
						}
					}
					if (bonusTurns != -1) {
						currentMove = bonusTurns;
						bonusTurns = -1;
					}

					playSound(6);
					busy = false;
					break;

				case 3:
					state = 4;
					hpBackup[currentPlayer] = hp[currentPlayer];
					maxHealth[currentPlayer] = cooldown[currentPlayer];
					playSound(6);

					exitRequested = true;
					busy = false;
					break;

				case 4:
					setScreen(33);

					maxHealth[currentPlayer] = cooldown[currentPlayer];
					playSound(6);

					// Only player 1 releases busy here; for player 0, busy stays set after
					// switching to screen 33.
					if (player == 1) {
						busy = false;
					}
					break;

				case 5:
					if (player == 0) {
						nextScreen = 35;
						menuOpen = false;
						animIndex = 0;
						actionTimer = 0;
						playSound(1);
					} else {
						// Player 1 takes its bonus type from column 9 and goes to state 11 instead
						// of opening screen 35.
						bonusType = levelScript[enemyBaseIndex + cellPos[player] + scrollX][9];
						advanceFlag = true;
						state = 11;


						exitRequested = false;
						busy = false;
					}
					break;

				default:
					if (currentPlayer == 0) {
						playSound(2);
					}
					break;
			}

			// Lowers the frame index by one, clamped so it never goes below 0.
			cooldown[player]--;

			if (cooldown[player] < 0) {
				cooldown[player] = 0;
			}
			maxHealth[currentPlayer] = cooldown[player];
			needsRedraw = true;
			// Folds the walked steps into the base position before scrollX resets. For example,
			// cellPos 4 with diceValue 3 becomes 7 at scrollX 0, which is the same cell.
			cellPos[player] += diceValue;

			// landX and landY are absolute rows, so enemyBaseIndex is subtracted. Each flag clears
			// once the piece is more than 2 cells past its landing row.
			if (cellPos[player] > landY[player] + 2 - enemyBaseIndex &&
					dropFlag[player]) {
				dropFlag[player] = false;
			}

			if (cellPos[player] > landX[player] + 2 - enemyBaseIndex &&
					bridgeFlag[player]) {
				bridgeFlag[player] = false;
			}

			scrollX = 0;
		}
	}

	public static final void drawPieces(int player) {

		// The piece with the smaller posY is painted first, so the lower piece overlaps it. On
		// equal posY, player is drawn here and skipped at the later check.
		if (posY[player] <= posY[1 - player]) {
			animSet[player].x = posX[player] - cameraX << 8;
			animSet[player].y = posY[player] - cameraY << 8;
			animSet[player].setFrame(cooldown[player]);
			animSet[player].paint(graphics);
		}


		// When both pieces rest on the same cell, the other piece is offset by 10 px so both stay
		// visible. Since << binds looser than + and -, the whole camera-relative sum is scaled by
		// 256.
		if (posX[player] == posX[1 - player] && posY[player] == posY[1 - player] && posX[player] == baseX[player] && posY[player] == baseY[player]) {
			animSet[1 - player].x = posX[1 - player] - cameraX + 10 << 8;
			animSet[1 - player].y = posY[1 - player] - cameraY + 10 << 8;
		} else {
			animSet[1 - player].x = posX[1 - player] - cameraX << 8;
			animSet[1 - player].y = posY[1 - player] - cameraY << 8;
		}

		animSet[1 - player].setFrame(cooldown[1 - player]);
		animSet[1 - player].paint(graphics);


		if (posY[player] > posY[1 - player]) {
			animSet[player].x = posX[player] - cameraX << 8;
			animSet[player].y = posY[player] - cameraY << 8;
			animSet[player].setFrame(cooldown[player]);
			animSet[player].paint(graphics);
		}


		if (drawPath) {
			if (posX[player] == baseX[player] && posY[player] == baseY[player]) {
				return;
			}

			lastX = posX[player];
			lastY = posY[player];


			// X moves 4 px per call toward baseX: from the left only within 40 px, from the right
			// only within 20 px. For example, posX = baseX - 12 matches step 3 and gains 4. An
			// offset that is not a multiple of 4 never moves.
			for (int step = 1; step < 11; step++) {
				if (posX[player] == baseX[player] - step * 4) {
					posX[player] += 4;
					break;
				}
			}


			for (int step = 1; step < 6; step++) {
				if (posX[player] == baseX[player] + step * 4) {
					posX[player] -= 4;
					break;
				}
			}


			// Y moves 2 px per call toward baseY, from within 20 px on either side.
			for (int step = 1; step < 11; step++) {
				if (posY[player] == baseY[player] - step * 2) {
					posY[player] += 2;
					break;
				}
			}


			for (int step = 1; step < 11; step++) {
				if (posY[player] == baseY[player] + step * 2) {
					posY[player] -= 2;
					break;
				}
			}

			// If the moved point falls outside the 8,0,120,148 area, a full redraw is requested.
			if (!rectsOverlap(posX[player] - cameraX, posY[player] - cameraY,
					posX[player] - cameraX, posY[player] - cameraY,
					8, 0, 120, 148)) {
				needsRedraw = true;
			}


			// The step counter appears only in states 9 or 1, and not at the track's first or last
			// cell.
			if ((state == 9 || state == 1) &&
					cellPos[player] != boardW - enemyBaseIndex - scrollX && (cellPos[player] != 0 || scrollX != 0)) {


				// Frames 5–14 are digits, as drawHud uses them, so frame 6 + n shows n + 1. For n
				// of 9 or more, frames 6 and n - 4 show "1" and n - 9; for example, n = 9 shows
				// 10.
				if (diceValue - scrollX >= 9) {


					iconSprites[1].draw(graphics, 6, lastX - cameraX - 6, lastY - cameraY - 27, 0, 0, 0);
					iconSprites[1].draw(graphics, diceValue - scrollX - 4, lastX - cameraX, lastY - cameraY - 27, 0, 0, 0);
				} else {


					iconSprites[1].draw(graphics, 6 + (diceValue - scrollX), lastX - cameraX, lastY - cameraY - 27, 0, 0, 0);
				}
			}
		}
	}


	/**
	 * Moves 1, 3 and 5 flag the mover itself; moves 0, 2, 4, 6 and 7 flag the opponent.
	 */
	public static final void applyMove(int player) {
		switch (currentMove) {
			case 0:
				halveSpeed[1 - player] = true;
				break;

			case 1:
				doubleSpeed[player] = true;
				break;

			case 2:
				reverse[1 - player] = true;
				break;

			case 3:
				ghost[player] = true;
				break;

			case 4:
				dieFlags[1 - player] = true;
				break;

			case 5:
				rowFilled[player] = true;
				break;

			case 6:
				rowDone[1 - player] = true;
				break;

			case 7:
				rowMarked[1 - player] = true;
				break;
		}
	}


	/**
	 * Both flags together cancel out for even values: 3 doubles to 6 and halves back to 3. A value
	 * of 1 is never halved.
	 */
	public static final void adjustStep() {
		if (doubleSpeed[currentPlayer]) {
			diceValue *= 2;
		}

		if (halveSpeed[currentPlayer] && diceValue != 1) {
			diceValue /= 2;
		}
	}


	public static final void updateMenu3() throws Exception {
		if (!hudVisible) {
			hudVisible = true;
			// hudVisible acts as a guard so the record lookup runs once per visit; stepPiece
			// clears it when a tile is resolved.
			findRecord(counters[currentPlayer], 18);
			advanceRecord();
		}


		// animIndex 0 shows the intro page and 1 shows the two options. Either page is repainted
		// only when dirty (or fastDrop) is set.
		if (animIndex == 0 && dirty) {
			drawFrame();
			drawSoftKeys(getText(98, 1), null, 524376);

			drawText(graphics, getText(titleTextId, 2), 64, 6, 17, 16777215);

			drawText(graphics, getText(99, 1), 64, 36, 17, 0);


			graphics.setColor(6459883);
			graphics.drawLine(15, 45, 113, 45);

			drawTextWrapped(graphics, getText(cursorIndex, 2), 64, 65, 3, 524376);
		} else if (dirty || fastDrop) {
			drawMenu(1, getText(100, 1), getText(8, 1));


			int i1 = 0;


			graphics.setColor(13025986);
			graphics.drawLine(4, 81, 124, 81);


			// Highlights the selected option: y 39 for option 0 and 84 for option 1, matching its
			// text at 60 or 106.
			fillRect(graphics, 5, actionTimer * 45 + 39, 118, 40, 10212863);

			graphics.setColor(12295527);
			graphics.drawRect(1, actionTimer * 45 + 39, 125, 40);
			iconSprites[1].draw(graphics, 31, 1, actionTimer * 45 + 55, 0, 0, 0);

			drawTextWidth(graphics, getText(cursorIndex + 1, 2), 64, 60, 117, 3, 524376);

			drawTextWidth(graphics, getText(cursorIndex + 2, 2), 64, 106, 117, 3, 524376);
		}


		// Key 1 moves up and wraps, so actionTimer 0 becomes -1 and then 1. Key 2 toggles between
		// 0 and 1.
		if (animIndex == 1 && keyStates[1] < 0) {
			actionTimer--;
			dirty = true;

			if (actionTimer < 0) {
				actionTimer = 1;
			}
		}


		if (animIndex == 1 && keyStates[2] < 0) {
			dirty = true;
			actionTimer = (actionTimer + 1) % 2;
			dirty = true;
		}


		if (keyStates[14] < 0) {
			animIndex = 0;
			dirty = true;
		}

		if (keyStates[13] < 0 || keyStates[5] < 0) {
			dirty = true;

			// A confirm on the intro page opens the options, except at stage 6, where any confirm
			// counts as correct.
			if (animIndex == 0 && stage != 6) {
				animIndex = 1;
				animTick = 0;
				clearInput();
				return;
			}

			// The answer is correct when actionTimer equals moveTable[stage][counter]; for
			// example, stage 1 with counter 0 expects 1. The length check keeps counters of 3 or
			// more from being read as answers.
			if (counters[currentPlayer] < moveTable[stage].length && actionTimer == moveTable[stage][counters[currentPlayer]] || stage == 6) {
				advanceFlag = true;

				// Clearing the tile to 0 stops it from triggering again. The last counter
				// (levelCopy - 1) goes to screen 26 and queues 27.
				levelScript[enemyBaseIndex + cellPos[currentPlayer]][3] = 0;
				needsRedraw = true;

				cursor = currentScreen;
				if (counters[currentPlayer] < levelCopy - 1) {
					setScreen(32);

					exitRequested = false;
				} else {
					setScreen(26);
					finalStage = 8;
					nextScreen = 27;
					playSound(5);
					exitRequested = true;
				}
				state = 11;

				exitRequested = false;
				return;
			}

			advanceFlag = false;
			collectedCount++;
			advanceFlag = false;


			// A wrong answer rewrites the tile as type 5, counts in collectedCount and sets state
			// 12.
			levelScript[enemyBaseIndex + cellPos[currentPlayer]][3] = 5;
			needsRedraw = true;
			cursor = currentScreen;
			setScreen(32);


			exitRequested = false;
			state = 12;
		}
	}


	public static final void drawScreen() throws Exception {
		drawHud();

		drawMenuButtons();


		// The corner icon is hidden in states -1 and 9 and on screens 47 and 38, but screens 29
		// and 31 always show it.
		if (state != -1 && state != 9 && currentScreen != 47 && 38 != currentScreen ||
				currentScreen == 29 || currentScreen == 31) {
			iconSprites[1].draw(graphics, 2, 128, 158, 0, 0, 0);
		}
	}


	public static final void drawHud() {
		if (currentScreen != 26) {
			fillRect(graphics, 0, 0, 128, 12, 16777215);
			fillRect(graphics, 0, 7, 128, 4, currentPlayer != 0 && alertRed ? 16743398 : 6459883);


			// Draws one slot per levelCopy, with frame 0 for indices below the player's counter
			// and frame 1 for the rest.
			for (int index = 0; index < levelCopy; index++) {
				if (index < counters[currentPlayer]) {
					iconSprites[1].draw(graphics, 0, 8 + index * 13, 5, 0, 0, 0);
				} else {
					iconSprites[1].draw(graphics, 1, 8 + index * 13, 5, 0, 0, 0);
				}
			}

			iconSprites[1].draw(graphics, 29, 89, 10, 0, 0, 0);
			iconSprites[1].draw(graphics, 21, 97, 8, 0, 0, 0);


			// Reads player 1's hp in the alert case and player 0's otherwise. Its digits are split
			// as, for example, 247 giving 2, 4 and 7.
			int ones = hp[currentPlayer != 0 && alertRed ? 1 : 0] % 10;
			int tens = hp[currentPlayer != 0 && alertRed ? 1 : 0] % 100 / 10;
			int hucdreds = hp[currentPlayer != 0 && alertRed ? 1 : 0] / 100;


			iconSprites[1].draw(graphics, 5 + hucdreds, 106, 10, 0, 0, 0);
			iconSprites[1].draw(graphics, 5 + tens, 113, 10, 0, 0, 0);
			iconSprites[1].draw(graphics, 5 + ones, 120, 10, 0, 0, 0);
		} else {
			fillRect(graphics, 0, 0, 128, 12, 0);
		}
	}

}
