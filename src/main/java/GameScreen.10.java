/*
 * Runs a pipe puzzle, a water-rise win scene, a time bar, a quiz timer and setup for a running
 * game, all drawn through the shared static Graphics onto a 320 by 225 screen. The pipe puzzle
 * keeps a 7 by 4 grid of direction masks: generatePipeGrid lays a random path with findPath, then
 * scrambles every tile with rotateMask. The flow walk in stepFlow uses the same grid and
 * visitedCells to trace water through connected openings. Every draw routine sets its own clip
 * rectangle and positions cells at 76 + col * 24, 84 + row * 24. Timed effects such as the message
 * bubble and the bubbles compare against currentTime.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
	static int gameState;
	static boolean keyLocked;
	static Animation[] menuAnimations;
	static boolean paused;
	static int keyCode;
	static int frameCounter;
	static int selectedItem = -1;
	static int previousState = -1;
	static int loadStep = 0;
	static int nextState;
	static GameSprite[] iconSprites;
	static GameSprite[] menuSprites;
	static GameSprite[] gameSprites;
	static GameSprite[] hudSprites;
	static GameSprite[] backgroundSprites;
	static Animation[] animations;
	static GameSprite[] fontSprites;
	static boolean stateChanged;
	static int menuSelection;
	static boolean soundEnabled;
	static boolean vibrationEnabled;
	static boolean needsRepaint;
	static boolean exitRequested;
	static int scrollOffset;
	static short[] levelScores;
	static boolean loadingDone;
	static int pointerX;
	static int pointerY;
	static boolean pointerDown;
	static int softKeyLeft;
	static boolean interrupted;
	static int menuTop;
	static int menuCount;
	static int menuPage;
	static int listOffset;
	static int listCount;
	static int tutorialStep;
	static boolean tutorialShown = false;
	static boolean showTutorial;
	static boolean gameWon;
	static boolean gameLost;
	static boolean timeUp;
	static boolean resultShown;
	static boolean runInitialized = false;
	static byte[][] scriptData;
	static int scriptIndex;
	static int scriptParam;
	static int scriptAction;
	static int scriptChoice;
	// Pipe grid, 7 columns by 4 rows; each tile is a mask of 1 = down, 2 = left, 4 = up, 8 = right
	static byte[] pipeTiles;
	static boolean[] visitedCells;
	static boolean pipeGameStarted;
	static boolean pipeGameFinished;
	static int pressure;
	static int attemptsLeft;
	// Bubbles packed as column << 24 | sway phase << 16 | height << 8 | size
	static int[] bubbles;
	/**
	 * 0 builds a scrambled full grid to rotate back into place; 1 instead keeps a single heldTile
	 * to place.
	 */
	static int pipeMode;
	static int heldTile;
	static int pathLength;
	/**
	 * Direction of travel for each step of the generated path, first and last entries being the
	 * fixed downward entry and exit.
	 */
	static byte[] pathDirections;
	static int flowX;
	static int flowY;
	/**
	 * The opening through which the flow enters cell flowX, flowY; after a walk stops at the
	 * border it holds the exit opening instead.
	 */
	static int flowDir;
	static int messageStartTime;
	static int hintLevel;
	static boolean messageOpened;
	static boolean messageVisible;
	static boolean messagePersistent;
	static int messageTextId;
	static int wavePhase;
	static int waveStartPhase;
	static int waveAmplitudePhase;
	static int waterLevel;
	static boolean waterFull;
	static int titleOffset;
	static boolean splitHeader;
	static int bubbleInterval;
	static int lastBubbleTime;
	static boolean flowNeedsStep;
	static int flowFrameOffset;
	static int runDistance;
	static int runLevel;
	static int questionIndex;
	static int runFrame;
	static byte[][] questions;
	static int runLives;
	static boolean runStarted;
	static int obstacleX1;
	static int obstacleX2;
	static int obstacleX3;
	static int playerX;
	static int targetX;
	static int runSpeed;
	static int runTimer;
	static int runScore;
	static boolean runFinished;
	static boolean runPaused;
	static int bonusIndex;
	static int runStartTime;
	static int[] runSlots;
	static Graphics graphics;
	static long currentTime;

	static final boolean advanceScript() {
		// The index moves before reading, so scriptIndex must start one before the first entry to
		// run.
		scriptIndex++;
		scriptParam = scriptData[scriptIndex][1] & 0xff;
		scriptChoice = -1;
		// Opcode 100 or more only sets scriptChoice (for example 103 gives choice 3) and leaves
		// scriptAction as it was; 99 passes through; 20 to 98 map to 0 to 78, and 0 to 19 map to
		// 19 to 38.
		if ((scriptData[scriptIndex][0] & 0xff) >= 100) {
			scriptChoice = (scriptData[scriptIndex][0] & 0xff) - 100;
		} else if ((scriptData[scriptIndex][0] & 0xff) == 99) {
			scriptAction = scriptData[scriptIndex][0] & 0xff;
		} else if ((scriptData[scriptIndex][0] & 0xff) >= 20) {
			scriptAction = (scriptData[scriptIndex][0] & 0xff) - 20;
		} else {
			scriptAction = 19 + (scriptData[scriptIndex][0] & 0xff);
		}
		// 254 marks the end of the script
		if ((scriptData[scriptIndex + 1][0] & 0xff) == 254) {
			return true;
		}
		return false;
	}

	final void startPipeGame() throws Exception {
		pipeGameStarted = true;
		pipeGameFinished = false;
		messageVisible = false;
		flowNeedsStep = true;
		// Screen, grid background, marked cells and pipes are drawn in that order so pipes land on
		// top of the cell fills.
		drawPipeScreen(false, false);
		drawGridBackground(0, false);
		drawVisitedCells(false);
		drawPipes(0);
		graphics.setClip(0, 0, 320, 225);
		drawFlow();
		drawPressureGauge(0);
		if (pipeMode == 1) {
			// Row -1 puts the cell one cell above the grid, at y 60, where the held tile is shown.
			drawCell(-1, 1, false);
			drawPipe(-1, 1, heldTile);
		}
		changeState(12);
	}

	// A tile with two distinct openings
	static final byte randomPipeTile() {
		// The wrap with % 4 moves a repeated index to the next direction bit, so both openings
		// differ; for example 0 and 0 become 0 and 1, giving mask 3.
		int first = GloftDEHO.random(0, 4);
		int second = GloftDEHO.random(0, 4);
		if (first == second) {
			second = (second + 1) % 4;
		}
		return (byte) (1 << first | 1 << second);
	}

	static final void generatePipeGrid() {
		if (pipeTiles != null) {
			pipeTiles = null;
		}
		pipeTiles = new byte[28];
		if (visitedCells != null) {
			visitedCells = null;
		}
		visitedCells = new boolean[28];
		if (pathDirections != null) {
			pathDirections = null;
		}
		// 21 entries covers the leading downward entry, at most 19 search depths and the trailing
		// exit.
		pathDirections = new byte[21];
		if (pipeMode == 0) {
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 7; col++) {
					pipeTiles[row * 7 + col] = randomPipeTile();
				}
			}
			pathLength = 0;
			// The path starts by travelling down into the top-left cell, so that cell opens
			// upward.
			pathDirections[pathLength++] = 1;
			findPath(0, 0, pathLength, 6, 3);
			// The path leaves the bottom-right cell downward, where startFlow later feeds the flow
			// in.
			pathDirections[pathLength++] = 1;
			int col = 0;
			int row = 0;
			// Lay a solvable path from the top left to the bottom right
			for (int step = 1; step < pathLength; step++) {
				// Reversing the previous travel direction gives the side the flow came in by; for
				// example travel down (1) then right (8) gives 4 | 8 = 12, up and right.
				int tile = rotateMask(pathDirections[step - 1], 2) | pathDirections[step];
				pipeTiles[row * 7 + col] = (byte) tile;
				if (pathDirections[step] == 2) {
					col--;
				} else if (pathDirections[step] == 8) {
					col++;
				} else if (pathDirections[step] == 4) {
					row--;
				} else if (pathDirections[step] == 1) {
					row++;
				}
			}
			// findPath leaves the successful path marked, so the marks are cleared before the flow
			// walk reuses them.
			clearVisited();
			// Rotation keeps two openings per tile, so every scrambled tile still has a pipe frame
			// and the laid path can be restored by rotating.
			shufflePipeRotations();
			return;
		}
		if (pipeMode == 1) {
			pickNextTile();
		}
	}

	// Random depth-first search for a path of at most 20 steps
	static final boolean findPath(int col, int row, int depth, int targetCol, int targetRow) {
		// Depth counts from 1 because index 0 holds the entry step, so paths stop at 19 cells and
		// stay inside pathDirections.
		if (depth >= 20) {
			return false;
		}
		if (col >= 0 && col < 7 && row >= 0 && row < 4) {
			if (visitedCells[row * 7 + col]) {
				return false;
			}
			if (col == targetCol && row == targetRow) {
				// pathLength becomes the index of the target cell, where the caller then writes
				// the exit step.
				pathLength = depth;
				return true;
			}
			// Starting at a random side and turning one quarter per attempt tries all four
			// neighbours in a random cyclic order.
			byte direction = (byte) (1 << GloftDEHO.random(0, 4));
			visitedCells[row * 7 + col] = true;
			for (int attempt = 0; attempt < 4; attempt++) {
				switch (direction) {
					case 1:
						if (findPath(col, row + 1, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					case 2:
						if (findPath(col - 1, row, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					case 4:
						if (findPath(col, row - 1, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					case 8:
						if (findPath(col + 1, row, depth + 1, targetCol, targetRow)) {
							pathDirections[depth] = direction;
							return true;
						}
						break;
					default:
						break;
				}
				direction = rotateMask(direction, 1);
			}
			// Unmarking on failure lets other branches pass through this cell; success keeps the
			// marks along the path.
			visitedCells[row * 7 + col] = false;
			return false;
		}
		return false;
	}

	static final int getPipeFrame(int mask) {
		int frame = -1;
		// Only the six two-opening masks have a frame, four apart so the flow animation can add 2
		// or 3; any other mask gives -1 and is not drawn.
		if (mask == 5) {
			frame = 0;
		} else if (mask == 10) {
			frame = 4;
		} else if (mask == 3) {
			frame = 8;
		} else if (mask == 9) {
			frame = 12;
		} else if (mask == 12) {
			frame = 16;
		} else if (mask == 6) {
			frame = 20;
		}
		return frame;
	}

	static final void placeHeldTile(int col, int row) {
		pipeTiles[row * 7 + col] = (byte) heldTile;
	}

	static final void pickNextTile() {
		heldTile = randomPipeTile();
	}

	static final void drawPipeScreen(boolean headerOnly, boolean withMessage) throws Exception {
		if (headerOnly) {
			// The header strip from y 14 to 73 is all that is redrawn when only the header
			// changes.
			graphics.setClip(0, 14, 320, 59);
		} else {
			graphics.setClip(0, 0, 320, 225);
		}
		fillRect(0, 0, 320, 14, 11131647);
		fillRect(0, 14, 320, 211, 15850714);
		drawLine(0, 14, 320, 14, 7693410);
		drawLine(0, 73, 320, 73, 16710392);
		if (messageVisible && withMessage) {
			graphics.setClip(0, 14, 320, 64);
		}
		drawFrame(graphics, 4, 0, 72, 15, animations, true);
		if (gameState == 11 && splitHeader) {
			// In state 11 with splitHeader, the right half of the header is redrawn a second time
			// under its own clip.
			graphics.setClip(160, 14, 160, 64);
			drawFrame(graphics, 4, 0, 72, 15, animations, true);
		}
		if (messageVisible && withMessage) {
			drawMessage();
		}
		if (!headerOnly) {
			fontSprites[0].drawString(graphics, GloftDEHO.getString(100), 160, 9, 3, 0, true);
			drawLine(0, 78, 320, 78, 8418933);
			drawLine(0, 185, 320, 185, 8418933);
			fillRect(0, 79, 320, 106, 13033946);
			fillRect(74, 82, 172, 100, 15850714);
			fillRect(75, 83, 170, 98, 0);
			fillRect(0, 186, 168, 2, 12951232);
			if (attemptsLeft > -1) {
				fontSprites[0].drawString(graphics, GloftDEHO.getString(142), 75, 194, 20, 0, true);
			}
			drawSoftKeys(false, 18);
		}
	}

	static final void drawGridBackground(int unused, boolean highlighted) {
		if (!highlighted) {
			graphics.setColor(16112053);
		} else {
			graphics.setColor(13978633);
		}
		graphics.fillRect(76, 84, 168, 96);
		int offset = 0;
		for (int row = 0; row < 4; row++) {
			drawLine(77, 83 + (row + 1) * 24, 243, 83 + (row + 1) * 24, 16102297);
		}
		for (int col = 0; col < 6; col++) {
			drawLine(75 + (col + 1) * 24, 85, 75 + (col + 1) * 24, 179, 15787728);
		}
	}

	static final void drawCell(int row, int col, boolean filled) {
		int offset = 0;
		// Cell origins match the grid background: 7 columns of 24 px fill the 168 px wide area
		// starting at x 76.
		int cellX = 76 + col * 24;
		int cellY = 84 + row * 24;
		if (filled) {
			graphics.setColor(6998697);
			graphics.fillRect(cellX, cellY + 1, 22, 22);
			graphics.setColor(4887612);
			graphics.drawRect(cellX, cellY + 1, 22, 22);
			graphics.setColor(12910438);
			graphics.drawRect(cellX + 1, cellY, 22, 22);
			return;
		}
		// An empty cell repaints its own bottom and right grid lines so it blends back into
		// drawGridBackground.
		graphics.setColor(16112053);
		graphics.fillRect(cellX, cellY, 24, 24);
		graphics.setColor(16102297);
		graphics.drawLine(cellX, cellY + 24 - 1, cellX + 24, cellY + 24 - 1);
		graphics.setColor(15787728);
		graphics.drawLine(cellX + 24 - 1, cellY, cellX + 24 - 1, cellY + 24);
	}

	static final void drawVisitedCells(boolean redrawEmpty) {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				if (visitedCells[row * 7 + col]) {
					drawCell(row, col, true);
				} else if (redrawEmpty) {
					drawCell(row, col, false);
				}
			}
		}
	}

	static final void drawCursor(int row, int col) {
		int offset = 0;
		drawFrame(graphics, 0, 28, 76 + col * 24, 84 + row * 24, animations, true);
	}

	static final void drawPipes(int unused) {
		int index = 0;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				drawPipe(row, col, pipeTiles[index]);
				index++;
			}
		}
	}

	static final void drawPressureGauge(int value) {
		graphics.setColor(12951232);
		graphics.fillRect(224, 180, 16, 29);
		int shake;
		// 12500 is a quarter of the 50000 full scale; above it the gauge gets a random sideways
		// offset.
		if (value < 12500) {
			shake = 0;
			int offset = 0;
		} else {
			shake = GloftDEHO.random(0, 3) - 1;
			int offset = 0;
		}
		drawFrame(graphics, 47, 24, 72, 5, animations, true);
		drawFrame(graphics, 46, 27, shake + 72, 5, animations, true);
		graphics.setClip(224, 180, 16, 29);
		graphics.setColor(6336728);
		// The fill top is value * 29 / 50000 px above y 209; for example 25000 gives 14 px, a top
		// at y 195.
		graphics.fillRect(224 + shake + 5, 209 - value * 29 / 50000, 6, 29);
		graphics.setColor(11591928);
		graphics.fillRect(224 + shake + 6, 209 - value * 29 / 50000, 4, 29);
		drawFrame(graphics, 1, 29, 224 + shake + 5, 209 - value * 29 / 50000, animations, true);
	}

	// Rotates a 4-bit direction mask by the given number of quarter turns
	static final byte rotateMask(int mask, int turns) {
		int offset = 0;
		int shifted;
		// A circular shift within four bits, stepping through down, left, up, right; for example 9
		// (down and right) turned once becomes 18, giving 2 | 1 = 3 (down and left).
		return (byte) ((shifted = mask << turns % 4) & 0xf | shifted >> 4 & 0xf);
	}

	static final void shufflePipeRotations() {
		int offset = 0;
		for (int index = 0; index < 28; index++) {
			pipeTiles[index] = rotateMask(pipeTiles[index], GloftDEHO.random(0, 4));
		}
	}

	static final void clearVisited() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				visitedCells[row * 7 + col] = false;
			}
		}
	}

	static final boolean flowReaches(int startCol, int startRow, int startDir, int endCol, int endRow, int endDir) {
		setFlow(startCol, startRow, startDir);
		// Walks until the flow leaks or loops, so visitedCells must be clear first or an old mark
		// ends the walk early.
		while (stepFlow()) {}
		// After leaking at the border flowDir is the exit opening, so endDir names the side the
		// flow must leave by.
		if (flowX == endCol && flowY == endRow && flowDir == endDir) {
			return true;
		}
		return false;
	}

	static final void setFlow(int col, int row, int dir) {
		flowX = col;
		flowY = row;
		flowDir = dir;
	}

	// Moves the flow one tile on; false when it leaks out or loops back
	static final boolean stepFlow() {
		int index = flowY * 7 + flowX;
		if ((pipeTiles[index] & flowDir) != 0) {
			// The other opening of the tile becomes the exit; with tile 5 entered from below (1)
			// the exit is 4, up.
			flowDir = pipeTiles[index] & ~flowDir;
			// A cell already crossed means the flow has looped, which ends the walk.
			if (visitedCells[index]) {
				return false;
			}
			visitedCells[index] = true;
			switch (flowDir) {
				case 1:
					// Moving past the grid edge returns false with the flow still in this cell,
					// pointing at its exit.
					if (flowY < 3) {
						flowY++;
						break;
					}
					return false;
				case 2:
					if (flowX > 0) {
						flowX--;
						break;
					}
					return false;
				case 4:
					if (flowY > 0) {
						flowY--;
						break;
					}
					return false;
				case 8:
					if (flowX < 6) {
						flowX++;
						break;
					}
					return false;
				default:
					break;
			}
			// Turning the exit half a turn gives the opening the neighbour must have; leaving up
			// (4) means entering the next cell through its down opening (1).
			flowDir = rotateMask(flowDir, 2);
			return true;
		}
		return false;
	}

	static final void drawGridBorder() {
		// Covers everything outside the window from x 72 to 248 and y 14 to 209, then outlines it.
		fillRect(0, 14, 72, 211, 11131647);
		fillRect(248, 14, 72, 211, 11131647);
		fillRect(0, 209, 320, 16, 11131647);
		graphics.setColor(0);
		graphics.drawRect(71, 13, 177, 196);
	}

	static final void clearTimeBar() {
		fillRect(103, 191, 118, 13, 15850714);
		fillRect(0, 191, 160, 13, 15850714);
	}

	static final void drawTimeBar(int time) throws Exception {
		// The bob from the sine shifts the bar and shrinks its height by twice that amount, so it
		// pulses around the same middle line.
		int bob = GloftDEHO.fixedToInt(1 * GloftDEHO.sin(128 * time / 500));
		fillRect(103, 192, 118, 13, 15850714);
		fillRect(106, 194 + bob + 1, 112, 7 - 2 * bob, 0);
		fillRect(107, 195 + bob + 1, 110, 5 - 2 * bob, 10375710);
		// The green part shrinks from 110 px at time 0 to none at 50000; time 25000 leaves 55 px.
		fillRect(107, 195 + bob + 1, 110 - 110 * time / 50000, 5 - 2 * bob, 2752256);
	}

	static final void redrawCell(int row, int col) {
		drawCell(row, col, visitedCells[row * 7 + col]);
		drawPipe(row, col, pipeTiles[row * 7 + col]);
	}

	static final void drawPipe(int row, int col, int mask) {
		int offset = 0;
		int frame;
		if ((frame = getPipeFrame(mask)) >= 0) {
			drawFrame(graphics, 2, frame, 76 + col * 24, 84 + row * 24, animations, false);
		}
	}

	static final void updateHints() {
		// Running out of attempts shows message 147 once and sets level 3, which also blocks the
		// pressure hints.
		if (attemptsLeft == -1 && hintLevel != 3) {
			showMessage(147, false);
			hintLevel = 3;
			return;
		}
		// These two checks run in sequence, so a jump past 37500 at level 0 shows 143 then
		// immediately replaces it with 144 in the same call.
		if (pressure > 25000 && hintLevel == 0) {
			showMessage(143, false);
			hintLevel++;
		}
		if (pressure > 37500 && hintLevel == 1) {
			showMessage(144, false);
			hintLevel++;
		}
	}

	static final void showMessage(int textId, boolean persistent) {
		// Clearing messageOpened and rewinding animation 31 replays the opening animation even if
		// a message is already on screen.
		messageOpened = false;
		resetAnimation(31);
		messageVisible = true;
		messagePersistent = persistent;
		messageTextId = textId;
	}

	// Speech bubble: opens, shows the text, and closes after two seconds unless persistent
	static final void drawMessage() throws Exception {
		graphics.setClip(0, 14, 320, 64);
		if (!messageOpened) {
			drawFrame(graphics, 31, 11, 238, 93, animations, true);
			if (isAnimationDone(31)) {
				resetAnimation(31);
				messageOpened = true;
				// The display time starts only once the opening animation has finished.
				messageStartTime = (int) currentTime;
			}
		} else if (elapsedSince(messageStartTime) >= 2000 && !messagePersistent) {
			drawFrame(graphics, 31, 12, 248, 93, animations, true);
			if (isAnimationDone(31)) {
				resetAnimation(31);
				messageVisible = false;
			}
		} else {
			drawFrame(graphics, 31, 13, 238, 93, animations, true);
			// The white box is sized to the wrapped text height plus 4 px, with a tail triangle
			// under its right side.
			int textHeight = getTextHeight(0, GloftDEHO.getString(messageTextId), 121, false);
			fillRect(73, 17, 127, textHeight + 4, 16777215);
			fillTriangle(200, 17 + textHeight + 4, 193, 17 + textHeight + 4, 202, 17 + textHeight + 4 + 5, 16777215);
			fontSprites[0].drawText(graphics, wrapText(0, GloftDEHO.getString(messageTextId), 121, false), 76, 20, 20, 0);
		}
		// Leaves the clip on the header strip for whatever draws next.
		graphics.setClip(0, 14, 320, 59);
	}

	static final void initWaterRise() {
		waveStartPhase = GloftDEHO.random(0, 180);
		// 225 is the screen bottom, so the water starts empty.
		waterLevel = 225;
		waterFull = false;
		titleOffset = 0;
		bubbleInterval = 0;
		lastBubbleTime = 0;
	}

	static final void drawWaterRise() throws Exception {
		int amplitude = GloftDEHO.fixedToInt(GloftDEHO.cos(waveAmplitudePhase) * 6);
		graphics.setClip(0, 0, 320, 225);
		if (!waterFull) {
			waveAmplitudePhase += 5;
			wavePhase = waveStartPhase;
			for (int x = 0; x < 320; x++) {
				// The water is drawn in 5 px columns, each with its own wave offset from
				// wavePhase.
				if (x % 5 == 0) {
					int waveOffset = GloftDEHO.fixedToInt(GloftDEHO.sin(wavePhase) * amplitude);
					fillRect(x, waterLevel + waveOffset, 5, 225 - (waterLevel + waveOffset), 10795763);
					drawLine(x, waterLevel + waveOffset, x + 5, waterLevel + waveOffset, 16777215);
					wavePhase += 12;
					// Each wrap of the phase also advances the amplitude phase, so the wave height
					// varies across the screen.
					if (wavePhase > 180) {
						waveAmplitudePhase++;
						amplitude = GloftDEHO.fixedToInt(GloftDEHO.cos(waveAmplitudePhase) * 5 + 1);
						wavePhase %= 180;
					}
					int foamCount = GloftDEHO.random(1, 5);
					for (int foam = 0; foam < foamCount; foam++) {
						int size = GloftDEHO.random(4, 8);
						fillArc(GloftDEHO.random(x - size, x + 5 - size), waterLevel + waveOffset + foam * 3, size, size, 0, 360, 16777215);
					}
				}
			}
			waveStartPhase += 10;
			waveStartPhase %= 256;
			// Rising 15 px per call, the level reaches 0 after 15 calls and goes below 0 on the
			// 16th, which marks the water full and opens a persistent message.
			waterLevel -= 15;
			if (waterLevel < 0) {
				waterFull = true;
				showMessage(146, true);
			}
		} else {
			fillRect(0, 0, 320, 225, 10795763);
		}
		// New bubbles appear at random intervals of 300 to 900 or more, in multiples of 100,
		// measured against currentTime.
		if (elapsedSince(lastBubbleTime) > bubbleInterval) {
			bubbleInterval = GloftDEHO.random(3, 10) * 100;
			lastBubbleTime = (int) currentTime;
			spawnBubble();
		}
		drawBubbles();
		if (waterFull) {
			drawWinTitle();
		}
		if (messageVisible) {
			drawMessage();
		}
	}

	static final void spawnBubble() {
		for (int index = 0; index < bubbles.length; index++) {
			// A zero entry is a free slot; when every slot is taken no bubble is added.
			if (bubbles[index] == 0) {
				bubbles[index] = (GloftDEHO.random(0, 11) & 0xff) << 24 | (GloftDEHO.random(0, 256) & 0xff) << 16 | 0
						| GloftDEHO.random(0, 5) & 0xff;
				return;
			}
		}
	}

	static final void drawBubbles() throws Exception {
		graphics.setClip(0, 0, 320, 225);
		for (int index = 0; index < bubbles.length; index++) {
			if (bubbles[index] != 0) {
				int column = bubbles[index] >> 24 & 0xff;
				int sway = bubbles[index] >> 16 & 0xff;
				int height = bubbles[index] >> 8 & 0xff;
				int size = bubbles[index] & 0xff;
				// Columns are spaced 32 px apart and swayed by the cosine; height is a percentage
				// of the 225 px screen counted from the bottom.
				fillArc(320 * column / 10 + GloftDEHO.fixedToInt(GloftDEHO.cos(sway) * (5 + size)), 225 - 225 * height / 100, 4 + 2 * size, 4 + 2 * size,
						0, 360, 16777215);
				// Bigger bubbles rise faster; size 2 climbs 6 per frame and is removed on the 17th
				// frame, when height reaches 102.
				int newHeight = height + (4 + size * 1);
				int newSway = (sway + 30) % 256;
				if (newHeight > 100) {
					bubbles[index] = 0;
				} else {
					bubbles[index] = (column & 0xff) << 24 | (newSway & 0xff) << 16 | (newHeight & 0xff) << 8 | size & 0xff;
				}
			}
		}
	}

	static final void drawWinTitle() throws Exception {
		graphics.setClip(0, 0, 320, 112);
		// The clip hides the title below y 112, so it appears to rise out of the middle line by 1
		// px per call.
		fontSprites[0].drawString(graphics, GloftDEHO.getString(139), 160, 112 - titleOffset, 17, 1, true);
		titleOffset++;
		graphics.setClip(0, 0, 320, 225);
		// Sparks burst around the title only for its first 20 frames.
		if (titleOffset < 20) {
			for (int spark = 0; spark < 15; spark++) {
				fillArc(160 + GloftDEHO.random(-20, 20) - 3, 112 + GloftDEHO.random(-1, 2) - 3, 6, 6, 0, 360, 16777215);
			}
		}
	}

	static final void drawResultTitle() throws Exception {
		graphics.setClip(0, 15, 320, 29);
		fontSprites[0].drawString(graphics, GloftDEHO.getString(141), 160, 43 - titleOffset, 17, 0, true);
		titleOffset++;
		// Once the title has risen 15 px it stays there and the final message is chosen by
		// attemptsLeft, 148 when no attempts remain and 145 otherwise.
		if (titleOffset > 15) {
			titleOffset = 15;
			messageOpened = false;
			if (attemptsLeft <= -1) {
				showMessage(148, true);
				return;
			}
			showMessage(145, true);
		}
	}

	static final void startFlow() {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 7; col++) {
				visitedCells[row * 7 + col] = false;
			}
		}
		clearVisited();
		// The flow starts at the bottom-right cell entering through its down opening, the end
		// where the generated path exits, and runs back towards the top-left.
		setFlow(6, 3, 1);
		flowFrameOffset = getFlowFrameOffset(flowX, flowY, flowDir);
		// Clearing the step flag draws the first cell before the flow moves on.
		flowNeedsStep = false;
		animations[3].setAnimation(1);
	}

	static final boolean drawFlow() {
		if (flowNeedsStep) {
			if (!stepFlow()) {
				// True tells the caller the flow can go no further.
				return true;
			}
			flowFrameOffset = getFlowFrameOffset(flowX, flowY, flowDir);
			flowNeedsStep = false;
		}
		int offset = 0;
		drawFrame(graphics, 3, getPipeFrame(pipeTiles[flowY * 7 + flowX]) + flowFrameOffset, 76 + flowX * 24, 84 + flowY * 24, animations, false);
		// The next cell is stepped to only after this cell's flow animation has finished.
		if (animations[3].isFinished()) {
			flowNeedsStep = true;
		}
		return false;
	}

	static final int getFlowFrameOffset(int col, int row, int dir) {
		int offset = 0;
		byte tile;
		int frameOffset;
		// Picks one of two flow frames by comparing the entry bit with the exit bit; tile 12
		// entered through 4 gives 2, entered through 8 gives 3.
		if (dir < ((tile = pipeTiles[row * 7 + col]) & ~dir)) {
			frameOffset = 2;
		} else {
			frameOffset = 3;
		}
		return frameOffset;
	}

	static final void drawQuizTimeBar(int time) throws Exception {
		System.out.println("Draw quizz");
		int bob = GloftDEHO.fixedToInt(1 * GloftDEHO.sin(128 * time / 500));
		fillRect(105, 59 + bob, 112, 7 - 2 * bob, 0);
		fillRect(106, 60 + bob, 110, 5 - 2 * bob, 10375710);
		// Same bar as drawTimeBar but emptied over 12000 instead of 50000; time 6000 leaves 55 px.
		fillRect(106, 60 + bob, 110 - 110 * time / 12000, 5 - 2 * bob, 2752256);
	}

	static final void initRunGame() throws Exception {
		runDistance = 0;
		playerX = 170;
		runScore = 0;
		runFinished = false;
		runLevel = 7;
		runFrame = 0;
		// questions must be loaded and non-empty before the run starts.
		questionIndex = GloftDEHO.random(0, questions.length);
		runStarted = true;
		runSpeed = 1;
		runTimer = 0;
		graphics.setClip(0, 0, 320, 225);
		fillRect(0, 0, 320, 225, 0);
		drawSoftKeys(false, 18);
		runLives = 3;
		obstacleX1 = 61;
		obstacleX2 = 170;
		obstacleX3 = 280;
		bonusIndex = GloftDEHO.random(0, 53);
		runSpeed = 1;
		if (runSlots != null) {
			runSlots = null;
		}
		runSlots = new int[10];
		// Ten new slots are created and handed to fillArray with -1.
		fillArray(runSlots, -1);
		runStartTime = (int) currentTime;
		runInitialized = true;
		targetX = 280;
		runPaused = false;
	}

	// Three repeating scenery layers, each drawn only where it is on screen
	static final void drawScenery(int farX, int middleX, int nearX) {
		int x = farX;
		for (int piece = 0; piece < 3; piece++) {
			// Each layer places three copies a fixed spacing apart and skips any not on screen;
			// with farX -150 the copies sit at -150 (skipped), 20 and 190.
			if (x >= -102 && x <= 320) {
				drawFrame(graphics, 63, 5, x, 125, animations, true);
			}
			x += 170;
		}
		int middle = middleX;
		for (int piece = 0; piece < 3; piece++) {
			// The middle layer is spaced 95 px and skipped left of -52.
			if (middle >= -52 && middle <= 320) {
				drawFrame(graphics, 63, 6, middle, 135, animations, true);
			}
			middle += 95;
		}
		int near = nearX;
		for (int piece = 0; piece < 3; piece++) {
			// The near layer is spaced 100 px and skipped left of -47.
			if (near >= -47 && near <= 320) {
				drawFrame(graphics, 63, 4, near, 145, animations, true);
			}
			near += 100;
		}
	}
}
