/*
 * Static helpers behind a Canvas game screen: timed wipe transitions with a wavy edge, a
 * single-actor animation player (startAnim, then tickAnim every frame until the loop count is met
 * or stopAnim restores the start animation), turn updates driven by tile flag nibbles, a fill
 * counter that spawns objects, loaders for level scripts and resource tables, end-of-level
 * ratings, and HUD score drawing. Everything shares static state: clockMillis, truncated to int,
 * is the time base for every timer; graphics must be set before any draw helper runs; uiSprites is
 * rebuilt by initLevel and indexed by sheet number in the draw calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

	static final boolean updateSlideIn()
			throws Exception {
		// Width grows linearly from 0 to 320 over 500 ms after lastActionTime; at 250 ms it is
		// 320*250/500 = 160.
		slideX = 320 * ((int) clockMillis - lastActionTime) / 500;
		fillRect(0, 20, slideX, 185, 0);
		pendingKey = 0;
		// Every second row gets a 2-pixel strip past the filled edge; its width follows
		// GloftDEHO.sin of a phase that advances 12 per row and wraps at 255, so the edge ripples.
		// pendingKey is only used here as that phase counter.
		for (int y = 20; y < 187; y += 2) {
			fillRect(slideX, y, 6 + GloftDEHO.fromFixed(GloftDEHO.sin(pendingKey) * 6), 2, 0);
			pendingKey = (pendingKey + 12) % 255;
		}
		if (slideX >= 320)
			return true;
		else
			return false;
	}

	static final boolean updateSlideOut()
			throws Exception {
		// Shrinks by 326 pixels per 500 ms, so it passes zero; with integer division slideX + 12
		// first reaches 0 or less at 510 ms (326*510/500 = 332, and 320 - 332 = -12).
		slideX = 320 - 326 * ((int) clockMillis - lastActionTime) / 500;
		fillRect(320 - slideX, 20, slideX, 185, 0);
		pendingKey = 0;
		for (int y = 20; y < 187; y += 2) {
			// The strip sits left of the edge, so it still shows while slideX is slightly
			// negative.
			fillRect(320 - slideX - 6 - GloftDEHO.fromFixed(GloftDEHO.sin(pendingKey) * 6), y, 6 + GloftDEHO.fromFixed(GloftDEHO.sin(pendingKey) * 6), 2, 0);
			pendingKey = (pendingKey + 12) % 255;
		}
		if (slideX + 12 <= 0)
			return true;
		else
			return false;
	}

	static final void scheduleAnim(int actor, int endFrame, int loops)
			throws Exception {
	  	if (endFrame!=2){
		    startAnim(actor, endFrame, loops, -1);
	  	}else{
		    startAnim( actor,  endFrame,  loops, -1);
	  	}
	  	
	}

	static final void startAnim(int actor, int endFrame, int loops, int sound)
			throws Exception {
		// A sound of -1 means no effect is played.
		if (sound != -1)
			logIfEnabled(sound, 0, 1);
		animCounter = 0;
		animLoops = loops;
		animActor = actor;
		actionDone2 = true;
		animEndFrame = endFrame;
		// Remembers the actor's current animation so tickAnim and stopAnim can put it back
		// afterwards.
		animStartFrame = sprites[actors[animActor].spriteIds[0]].currentAnim;
	}

	/**
	 * Restores the remembered animation at once and ends the player, whatever the loop count
	 * reached.
	 */
	static final void stopAnim(int actor) {
		Animation anim = sprites[actors[actor].spriteIds[0]];
		anim.setAnim(animStartFrame);
		actionDone2 = false;
	}

	static final void tickAnim(int actor) {
		if (actionDone2) {
			Animation anim = sprites[actors[actor].spriteIds[0]];
			if (anim.currentAnim != animEndFrame)
				anim.setAnim(animEndFrame);
			int[] unusedRect = { 0, 0, 0, 0 };
			int[] rect = anim.getRect();
			// Each rect value is divided by 256 (right shift by 8) before being tested against the
			// 320x185 area that starts at y = 20.
			rect[0] = rect[0] >> 8;
			rect[1] = rect[1] >> 8;
			rect[2] = rect[2] >> 8;
			rect[3] = rect[3] >> 8;
			// a loop counts when the animation ends or leaves the play area
			if ((anim.isAnimDone())
					|| !World.rectsIntersect(rect[0], rect[1], rect[2],
							rect[3], 0, 20, 320, 185)) {
				// Rises once per tick while the condition holds, not once per distinct pass.
				animCounter++;
			}
			// The test is an exact match after the increment, so animLoops of 0 or less never
			// matches and the animation runs until stopAnim.
			if (animCounter == animLoops) {
				anim.setAnim(animStartFrame);
				actionDone2 = false;
			}
		}
	}

	static final void updateTurn() {
	  	Animation activeAnim = sprites[actors[activeActor].spriteIds[0]];
	  	
	  	if (activeAnim == null)
	  		return;
	  	if (!actionDone) {
	  		// With the values setScale leaves, cooldownTime*2 equals lastKey when lastKey is even,
	  		// so this reduces to elapsed <= 3; for an odd lastKey the difference is -1 and the
	  		// test becomes elapsed <= 2.
	  		if ((dialogOpen3)
	  		&& (elapsed - (cooldownTime * 2 - lastKey) <= 3)) {
	  			actionDone = true;
	  			// actors index the slots from 1, actorFlags from 0, so the active actor's flag
	  			// sits at activeActor - 1.
	  			actorFlags[activeActor-1] = true;
	  			// Directions 0 and 4 pick animation 9, 2 and 6 pick 11; the odd directions leave
	  			// the animation unchanged.
	  			switch (actors[activeActor].direction) {
	  			case 0:
	  			case 4:
	  				activeAnim.setAnim(9);
	  				break;
	  			case 2:
	  			case 6:
	  				activeAnim.setAnim(11);
	  				break;
	  			case 1:
	  			case 3:
	  			case 5:
	  			default:
	  			}
	  		}
	  	}
	  	// Position divided by 64 gives the tile column and row, flattened row-major by
	  	// World.mapWidth.
	  	int tileX = actors[activeActor].position[0] >> 6;
	  	int tileY = actors[activeActor].position[1] >> 6;
	  	int tile = tileX + tileY * World.mapWidth;
	  	// A tile with exactly two non-zero flag nibbles sets blockerFound; this method never
	  	// clears it.
	  	if (countNonZeroNibbles(tile) == 2)blockerFound = true;
	  	for (int slot = 0; slot < slotCount; slot++) {
	  		Animation anim = sprites[actors[slot + 1].spriteIds[0]];
	  		if (anim == null)
	  			continue;
	  		if ((actorFlags[slot]) && (blockerFound)) {
	  			int slotTileX = actors[slot+1].position[0] >> 6;
	  			int slotTileY = actors[slot+1].position[1] >> 6;
	  			int slotTile = slotTileX + slotTileY * World.mapWidth;
	  			// A flagged slot standing on a tile with exactly one non-zero nibble is released,
	  			// and its animation is chosen from the active actor's direction, not its own.
	  			if (countNonZeroNibbles(slotTile) == 1) {
	  				actorFlags[slot] = false;
	  				switch (actors[activeActor].direction) {
	  				case 0:
	  				case 4:
	  					anim.setAnim(10);
	  					break;
	  				case 2:
	  				case 6:
	  					anim.setAnim(12);
	  					break;
	  				case 1:
	  				case 3:
	  				case 5:
	  				default:
	  				}
	  			}
	  			
	  		} else if (((anim.currentAnim == 10) || (anim.currentAnim == 12)) && (anim.isAnimDone()))
	  			anim.setAnim(0);
	  	}
	}

	// counts the non-zero 4-bit fields of the tile's flags
	static final int countNonZeroNibbles(int tile) {
		int count = 0;
		for (int nibble = 0; nibble < 4; nibble++) {
			// Only the low 16 bits are read; for flags 0x0102 the nibbles are 2, 0, 1, 0, giving
			// 2.
			int value = World.tileFlags[tile] >> nibble * 4 & 0xF;
			if (value != 0)count++; }
		return count;
	}

	static final void initStack() {
		// prevEnergy counts pushes from -1 and lastIndex is checkpointA - 1; with checkpointA = 3
		// goalReached stays true until prevEnergy passes 2.
		prevEnergy = -1;
		stackBits = 0;
		lastIndex = checkpointA  - 1;
		goalReached = true;
	}

	static final void pushBit(boolean keepIndex) {
		// slotsFilled rises on every call, even when keepIndex leaves prevEnergy alone.
		actors[currentPlayer].slotsFilled++;
		if (!keepIndex) {
			// Records the current index in stackBits before advancing it.
			stackBits |= 1 << prevEnergy;
			prevEnergy++;
		}
		if (prevEnergy <= lastIndex) {
			goalReached = true;
		} else {
			goalReached = false;
	  	}
	}

	static final void popBit(int actor, boolean keepIndex) {
		// slotsFilled never drops below 0.
		if (actors[actor].slotsFilled > 0)actors[actor].slotsFilled--;
		if (!keepIndex)prevEnergy--;
		if (prevEnergy <= lastIndex) {
			goalReached = true;
		} else {
			goalReached = false;		
		}
		// Whenever the index is at or below lastIndex after the pop, one object is added at the
		// next spawn point; spawnIndex cycles through World.spawnPoints round-robin, even when
		// keepIndex is true.
		if (goalReached) {
			byte spawnX = World.spawnPoints[World.spawnIndex][0];
			byte spawnY = World.spawnPoints[World.spawnIndex][1];
			World.spawnIndex = (World.spawnIndex + 1) % World.spawnPoints.length;
			World.addObject(0, 1, false, spawnX, spawnY);
		}
	}

	static final void triggerEvent(int type, int value) {
		for (int index = 0; index < cursorWidths.length; index++) {
			// Each cursorWidths entry packs a type in bits 0-3, a 6-bit value in bits 4-9 and
			// another in bits 10-15; the masks also strip sign extension from the short. Only the
			// first entry of the given type is used, and no match does nothing.
			if ((cursorWidths[index] & 0x000F) == type) {
				fillRectAt(cursorWidths[index] >> 10 & 0x0000003F,
						cursorWidths[index]  >> 4 & 0x0000003F, value);
				return;
			}
		}
	}

	static final void readStartPos(byte[] target) {

		for (int index = 0; index < cursorWidths.length; index++) {
			if ((cursorWidths[index] & 0x000F) == 5) {
				// Uses the first type-5 entry; the entry 5173 = (5 << 10) | (3 << 4) | 5 gives
				// target {5, 3}. With no such entry target is left as it was.
				target[0] = (byte) (cursorWidths[index] >> 10 & 0x3F);
				target[1] = (byte) (cursorWidths[index] >> 4 & 0x3F);
				return;
			}
		}
	}

	
	static final void beginTimer(int duration) {
	  	// While animActive is set, later calls keep the first start time and duration.
	  	if (!animActive) {
	  		shakeStart = (int) clockMillis;
	  		shakeDuration = duration;
	  		animActive = true;
	  	}
	}

	static final void pauseAction(int event) {
		pausedByUser = true;
		World.setEvent(event, true);
	}

	static final void clearPaused() {
		pausedByUser = false;
	}

	// 254 followed by the level id starts a level; it is followed by five
	// tables, each given as its size, its values and the end mark 253
	static final void loadLevel(int level)
			throws Exception {
		int sizeReadA;
		int posA;
		int valueE;
		int sizeReadE;
		int posE;
		int valueB;
		int sizeReadB;
		int posB;
		// The outer loop scans byte by byte until 255; a 254 whose next byte is another level id
		// consumes that id and keeps scanning. For the bytes 254, 2, 7, 3, a, b, c, 253 with level
		// 2, activeIndex becomes 7 and dataA becomes {a, b, c}.
		GloftDEHO.openPack("/1");
		GloftDEHO.openEntry(3 + level);
		int value = 0;
		while (value != 255)
			if ((value = readScriptByte()) == 254 && 
				(value = readScriptByte()) == level) {
				activeIndex = readScriptByte();
				sizeReadA = 0;
				posA = 0;
				while (value != 253) {
					value = readScriptByte();
					// The first byte of each table is its size and allocates the array; later
					// bytes are stored until 253. A table holding fewer values than its size keeps
					// zeros at the end; more values than the size throws
					// ArrayIndexOutOfBoundsException to the caller.
					if (sizeReadA != 0) {
						if (value != 253) {
							dataA[posA] = (byte) value;
							posA++;
						}
					} else {
						if (dataA != null)
							dataA =  null;
						dataA = new byte[value];
						sizeReadA = 1;
					}
				}
				valueE = 0;
				sizeReadE = 0;
				posE = 0;
				while (valueE != 253) {
					valueE = readScriptByte();
					if (sizeReadE != 0) {
						if (valueE != 253) {
							dataE[posE] =  (byte) valueE;
							posE++; }
					} else {
						if (dataE != null)
							dataE = null;
						dataE = new byte[valueE];
						sizeReadE = 1;
					}
				}
				valueB = 0;
				sizeReadB = 0;
				posB = 0;
				while (valueB != 253) {
					valueB = readScriptByte();
					if (sizeReadB != 0) {
						if (valueB != 253) {
							dataB[posB] = (byte) valueB;	
							posB++;	
						}
					} else {
						if (dataB != null) 
							dataB = null;
						dataB = new byte[valueB];
						sizeReadB = 1;
					}
				}
				int valueC = 0;
				int sizeReadC = 0;
				int posC = 0;
				while (valueC != 253) {
					valueC = readScriptByte();
					if (sizeReadC != 0) {
						if (valueC != 253) {
							dataC[posC] = (byte) valueC;	
							posC++;	
						}
					} else {
						if (dataC != null)
							dataC = null;
						dataC = new byte[valueC];
						sizeReadC = 1;
					}
				}
				// In this last table a 255 byte closes the pack and returns at once; otherwise the
				// outer scan continues after the table until 255.
				value = 0;
				int sizeReadD = 0;
				int posD = 0;
				while (value != 253) {
					value = readScriptByte();
					if (sizeReadD != 0) {
						if (value != 255) {
							dataD[posD] = (byte) value;	
							posD++;	
						} else {
							GloftDEHO.closePack();
							return;
						}
					} else {
						if (dataD != null)
							dataD = null;
						dataD = new byte[value];
						sizeReadD = 1;
					}
				}
			}

		GloftDEHO.closePack();
	}

	static final boolean notContains(byte[] values,
			int value) {
		for (int index = 0; index < values.length; index++) {
			if (value == values[index])return false; }
		return true;
	}

	static final void setScale(int scale) {
		if (scale > 0) {
			// A positive scale sets lastKey directly; otherwise the actor state is set and the
			// base width is used.
			lastKey = 2 * scale;
		} else {
	   		setActorState(false, actorDone[currentPlayer - 1], true);
	   		lastKey = 2 * baseWidth;
	  	}
	  // animFrame3 keeps the unscaled half; only lastKey and cooldownTime take the multiplier.
	  // With scale 5 and scaleFactor 2: lastKey 10, animFrame3 5, lastKey 20, cooldownTime 10.
	  animFrame3 = lastKey / 2;
	  lastKey *= scaleFactor;
	  cooldownTime = lastKey / 2;
	  // Resetting scaleFactor makes a multiplier apply to one call only.
	  scaleFactor = 1;
	}

	static final void rollDifficulty() {
		int[] normalLimits = { 50, 60, 70, 85, 100 };
		int[] bonusLimits = { 50, 65, 80, 100, 100 };

		// From difficulty2 = 92 on, the first band is removed and the second halved: normal
		// becomes {0, 30, 70, 85, 100}, bonus {0, 32, 80, 100, 100}.
		if (difficulty2 >= 92) {
			bonusLimits[0] = 0;
			normalLimits[0] = 0;
			normalLimits[1] /= 2;
			bonusLimits[1] /= 2;
	  	}
	  	
	  	boolean bonusLevel = false;
	  	for (int index = 0; index < World.bonusLevels.length; index++) {
	  		if (World.currentLevel == World.bonusLevels[index])
	  			bonusLevel = true;
	  	}
	  	int roll = GloftDEHO.random(0, 101);
	  	int choice = -1;
	  	// The first cumulative limit at or above the roll wins; a normal roll of 65 skips 50 and
	  	// 60 and picks index 2.
	  	for (int index = 0; index < normalLimits.length; index++) {
	  		if (roll <= (bonusLevel ? bonusLimits[index] : normalLimits[index])) {
	  			choice = index;
	  			if (index == 0)
	  				difficulty2++;
	  			break;
	  		}
	  	}
	  	// A roll above every limit leaves choice at -1 and falls back to 0 without raising
	  	// difficulty2. The bonus table already ends at index 3 with 100, so choice 4 only comes
	  	// from the normal table.
	  	if ((choice < 0) || (choice > 4))
	  		choice = 0;
	  	choiceA = choice;
	  	resultCode = 51;
	  	if (choiceA == 4) {
	  		choiceA = -1;
	  		resultCode = 24;
	  	}
	}

	static final void logIfEnabled(int effect,
			int param1, int param2) throws Exception {
		if (vibrateOn) {
			GloftDEHO.playEffect(effect, param1, param2);
	  	}
	}

	/**
	 * The entry holds one skipped byte, a row count, then per row a length and that many shorts;
	 * rows of length 0 stay null. Any exception is swallowed, returning null if it came before
	 * allocation, otherwise the partly filled array.
	 */
	static final short[][] readShortArray2D(int entry) {
	  short[][] result = (short[][])null;
	  try {
	    GloftDEHO.openEntry(entry);
	    GloftDEHO.readByte();
	    int rows = GloftDEHO.readInt();
	    result = new short[rows][];
	    for (int row = 0; row < rows; row++) {
	      int length = GloftDEHO.readInt();
	      if (length != 0) {
	        result[row] = new short[length];
	        for (int col = 0; col < length; col++) {
	          result[row][col] = (short)GloftDEHO.readShort();
	          }
	         }
	      }
	  } catch (Exception localException) {
	  }
	  return result;
	}

	/**
	 * Same layout as readShortArray2D with a single row of bytes.
	 */
	static final byte[] readByteArray(int entry) {
		byte[] result = (byte[]) null;
		try {
			GloftDEHO.openEntry(entry);
			GloftDEHO.readByte();
			int length = GloftDEHO.readInt();
			result = new byte[length];
			for (int index = 0; index < length; index++)
				result[index] = (byte) GloftDEHO.readByte();
		} catch (Exception localException) {
		}
		return result;
	}

	static final byte[][] readByteArray2D(int entry) {
		byte[][] result = (byte[][]) null;
		try {
			GloftDEHO.openEntry(entry);
			GloftDEHO.readByte();
			int rows = GloftDEHO.readInt();
			result = new byte[rows][];
			for (int row = 0; row < rows; row++) {
				int length = GloftDEHO.readInt();
				if (length != 0) {
					result[row] = new byte[length];
					for (int col = 0; col < length; col++)
						result[row][col] = (byte) GloftDEHO.readByte();
				}
			}
		} catch (Exception localException) {
		}
		return result;
	}

	static final void initLevel()
			throws Exception {
		gameState = 48;
		if (uiSprites != null) 
			uiSprites = null;
		// Replaces the UI sprite table with 75 empty slots before the packs are loaded.
		uiSprites = new Animation[75];
		GloftDEHO.loadPack("/27", 0, false);
		GloftDEHO.loadPackRange("/27", 3, 1, true);
		loadCounter = 0;
		GloftDEHO.loadPackEntries("/0", 0, 1, 2);
		mirrored = false;
		// difficulty3 = 1 also sets isRowStopped and picks the other start index.
		if (difficulty3 != 1) 
			selectedIndex = 170; 
		else {
			isRowStopped = true;
			selectedIndex = 109;
		}
	    isCameraFixed = false;
	    menuVisible = true;
	    screenId = 102;
	    firstRun = false;
	}

	static final void updateStats() {
		int timeRating = 0;
		// At or under the limit (the level byte times 30) the time rating is 100; otherwise it
		// drops one point per unit over and stops at 0. With a byte of 4 the limit is 120, so
		// timeLeft 150 rates 70.
		if (timeLeft <= dataBytesA[World.currentLevel] * 30)
			timeRating = 100;
		else if ((timeRating = 100 - (timeLeft - dataBytesA[World.currentLevel] * 30)
				/ 1) < 0)
			timeRating = 0;
		scoreArray[0] = (byte) timeRating;
		// The bonus counts only at a full rating: timeLeft 90 against limit 120 gives (120 -
		// 90)/10 = 3.
		scoreArray[1] = timeRating < 100 ? 0 : (dataBytesA[World.currentLevel] * 30 - timeLeft) / 10;
		// A target of 0 is written back as 10, so the division below never divides by zero.
		if ((dataBytesB[World.currentLevel] & 0xFF) == 0)
			dataBytesB[World.currentLevel] = 10;
		int earnedRating = 100 * (actors[currentPlayer].earned & 0xFF)
				/ (dataBytesB[World.currentLevel] & 0xFF);
		if (earnedRating > 100)
			earnedRating = 100;
		else if (earnedRating < 0)
			earnedRating = 0;
		scoreArray[2] = (byte) earnedRating;
		scoreArray[3] = earnedRating < 100 ? 0 : actors[currentPlayer].earned - dataBytesB[World.currentLevel];
		// Same guard for combos: a startFrame of 0 becomes 3.
		if (startFrame == 0)
			startFrame = 3;
		int comboRating = 100 * combo / startFrame;
		if (comboRating > 100)
			comboRating = 100;
		else if (comboRating < 0)
			comboRating = 0;
		scoreArray[4] = (byte) comboRating;
		// In two-rating mode the combo rating is left out of the average.
		if (!World.twoRatingMode)
			scoreArray[5] = (byte) ((scoreArray[0] + scoreArray[2] + scoreArray[4]) / 3);
		else {
			scoreArray[5] = (byte) ((scoreArray[0] + scoreArray[2]) / 2);		
		}
		scoreArray[6] = coinDisplayIndex;
		// Average times 10 plus 20 per time and earning bonus; with baseScore 0, an average of 80
		// and a time bonus of 3 the total is 860.
		int total = baseScore + 10 * scoreArray[5];
		total += 20 * scoreArray[1];
		total += 20 * scoreArray[3];
		// At most one step per call, and only against the threshold for the current index, capped
		// at 4.
		if (coinDisplayIndex < 4)
			if (total >= difficultyThresholds[coinDisplayIndex]) {
				scoreArray[6]++;
				if (scoreArray[6] > 4)
					scoreArray[6] = 4;
	      	}
	    scoreArray[7] = total;
	}

	static final void drawHud2() {
		if (!canStartPlay())
			return;
		graphics.setClip(0, 0, 320, 225);
		drawSprite(graphics, 39, 19, 10, 223, uiSprites, true);
	}

	/**
	 * Each of these helpers sets the color first, so callers need no separate setColor.
	 */
	static final void fillRect(int x, int y,
			int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}
	
	static final void drawLine(int x1, int y1,
			int x2, int y2, int color) {
		graphics.setColor(color);
		graphics.drawLine(x1, y1,  x2, y2);
	}
	
	static final void drawRect(int x, int y,
			int width, int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}
	
	static final void fillArc(int x, int y,
			int width, int height, int startAngle, int arcAngle, int color) {
		graphics.setColor(color); 
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}
	
	static final void drawArc(int x, int y,
			int width, int height, int startAngle, int arcAngle, int color) {
		graphics.setColor(color); 
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}
	
	static final void fillTriangle(int x1, int y1,
			int x2, int y2, int x3, int y3, int color) { 
		graphics.setColor(color); 
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	
	static final void fillBytes(byte[] values,
			int value) {
		for (int index = 0; index < values.length; index++) {
			values[index] = (byte) value;
	    }
	}

	static final void fillInts(int[] values,
			int value) {
		for (int index = 0; index < values.length; index++) {
			values[index] = value;
	    }
	}

	
	static final void resetCounter(int index) {
		uiSprites[index].frameCounter = 0;
	}

	static final boolean isSpriteDone(int index) {
		return uiSprites[index].isAnimDone();
	}

	/**
	 * Each channel moves linearly from its start to its end value over d0 ms from t0, and the end
	 * color holds once d0 has passed. From red 0 to 200 over 1000 ms, at 250 ms red is 50.
	 * colorTemp must hold at least three ints before the first call.
	 */
	static final int interpolateColor(int t0, int d0, int r0, int g0, int b0 , int r1, int g1, int b1) { 
			colorTemp[2] = r1;
			colorTemp[1] = g1;
			colorTemp[0] = b1;
			if ((int) clockMillis - t0 < d0) {
					colorTemp[2] = r0 + (r1 - r0)
							* ((int) clockMillis - t0) / d0;
					colorTemp[1] = g0 + (g1 - g0)
							* ((int) clockMillis - t0) / d0;
	
					colorTemp[0] = b0 + (b1 - b0)
							* ((int) clockMillis - t0) / d0;
		}
		// Channels are masked to 8 bits and packed as 0xRRGGBB.
		return (colorTemp[2] & 0xFF) << 16
				| (colorTemp[1] & 0xFF) << 8
				| colorTemp[0] & 0xFF;
	}

	static final int elapsedSince(int start) {
		return (int) clockMillis - start;
	}

	static final void setFlag(boolean flag) {
		confirmPending = flag;
		toggleTime = (int) clockMillis;
	}

	/**
	 * Flips confirmPending each time more than interval ms pass since the last flip; setFlag sets
	 * the value and restarts that phase.
	 */
	static final boolean toggleFlagTimed(int interval) {
		if (elapsedSince(toggleTime) > interval) {
			confirmPending = !confirmPending;
			toggleTime = (int) clockMillis;
		}
		return confirmPending;
	}

	// adds step to value; past a bound it wraps to the other bound or clamps when clamp is set
	static final int clampStep(int value, int step, int min, int max, boolean clamp) {
	  	int result;
		
		if ((result = value + step) < min) {
			result = !clamp ? max : min;
		} else if (result > max)
			result = clamp ? max : min;
		return result;
	}

	/**
	 * Measures the drawn width without drawing: each digit, least significant first, selects its
	 * frame and adds that frame's width plus spacing. The do-while makes 0 still take one digit,
	 * so 305 measures three digit frames.
	 */
	static final int drawNumber(int value,
			int spacing, int sheet, int baseFrame, int suffixFrame) {
		int width = 0;
		do {
			World.selectFrame(uiSprites[sheet], baseFrame + value % 10);
			width += World.frameWidth + spacing;
		} while ((value /= 10) != 0); 
		if (suffixFrame != -1) {
			World.selectFrame(uiSprites[sheet], suffixFrame);
			width += World.frameWidth + spacing;
		}
		return width;
	}

	static final void drawNumberWobble(int x, int y, int value, int spacing, int sheet, int baseFrame, int suffixFrame,
			boolean wobble) {
		shakeX = 0;
		shakeY = 0;
		// The jitter starts at 4 pixels on the first wobbling call and shrinks linearly to 0 over
		// 800 ms; at 400 ms it is 4 - 4*400/800 = 2.
		if (wobble) {
			if (!shakeStarted) {
				shakeStart2 = (int) clockMillis;
				shakeStarted = true;
			}
			if ((int) clockMillis - shakeStart2 < 800) {
				shakeX = 4 - 4 * ((int) clockMillis - shakeStart2) / 800;
				shakeY = 4 - 4 * ((int) clockMillis - shakeStart2) / 800;
			}
		}
		do {
			drawSprite(graphics, sheet, baseFrame + value % 10, x + GloftDEHO.random(-shakeX, shakeX), y + GloftDEHO.random(-shakeY, shakeY), uiSprites, true);
			// Digits are drawn right to left from x; before moving left, the next digit's frame is
			// selected so x steps back by that digit's width plus spacing.
			World.selectFrame(uiSprites[sheet], baseFrame + value / 10 % 10);
			x -= World.frameWidth + spacing;
		} while ((value /= 10) != 0); 
		if (suffixFrame != -1)
			drawSprite(graphics, sheet, suffixFrame, x + GloftDEHO.random(-shakeX, shakeX), y + GloftDEHO.random(-shakeY, shakeY), uiSprites, true);
	}

	static final void drawBanner(int actor,
			boolean unusedFlag) throws Exception {
		// scorePending from addScore or subtractScore starts a 6-pixel jitter on the score digits.
		if (scorePending) {
			scorePending = false;
			bannerTimer = 6;
			bannerStep = 0;
		}
		if (bannerTimer > 0) {
			bannerActive = true;
			clearTiles = true;
			// Integer division makes the jitter fall one step per call: 240/40 = 6, 239/40 = 5,
			// 198/40 = 4, down to 0 on the seventh call.
			bannerTimer = (bannerTimer * 40 - bannerStep) / 40;
			bannerStep++;
			if (bannerStep > 40) {
				bannerStep = 0;
				bannerTimer = 0;
				bannerActive = false;
			}
		}
		drawSprite(graphics, 52, 1, 148, 2, uiSprites, true);
		drawSprite(graphics, 5, 64, 281, 5, uiSprites, true);
		// The three digits are hundreds, tens and ones, each drawn as frame 52 plus the digit from
		// sheet 5.
		drawSprite(graphics, 5, 52 + actors[actor].score / 100, 290 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			3 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			uiSprites, true);
		
		drawSprite(graphics, 5, 52 + actors[actor].score % 100 / 10, 299 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
        				3 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
        				uiSprites, true);
		
		drawSprite(graphics, 5, 52 + actors[actor].score % 100 % 10, 308 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			3 + GloftDEHO.random(-bannerTimer, bannerTimer + 1),
		    			uiSprites, true);
	 }

	static final void drawSlots(int actor) {
		for (int slot = 0; slot < checkpointA ; slot++) {
			// One icon per checkpoint, 17 pixels apart; the first slotsFilled get frame 17, the
			// rest frame 18.
			drawSprite(graphics, 39, slot < actors[actor].slotsFilled ? 17 : 18, 15 + slot * 17, 9, uiSprites, true);
	    }
	}

	static final void addScore(int actor, int amount) {
		cursorX3 = -1;
		clearTiles = true;
		actors[actor].score  += amount;
		// earned grows with score and feeds the earning rating in updateStats; subtractScore
		// lowers only score.
		actors[actor].earned += amount;
		scorePending = true;
	}

	static final void subtractScore(
			int actor, int amount, boolean showBanner) {
		// Keeps the value before the cut; the score never goes below 0.
		previousScore = actors[actor].score;
		actors[actor].score -= amount;
		if (actors[actor].score < 0)
			actors[actor].score = 0;
		scorePending = showBanner;
		clearTiles = true;
	}

	static int gameState;
	static int loadCounter;
	static boolean stateFlag;
	/**
	 * Slots are stored from index 1 to slotCount; updateTurn reads actors[slot + 1].
	 */
	static Unit[] actors;
	static Animation[] sprites;
	static boolean screenFlag;
	static int screenId;
	static int selectedIndex;
	static int selectedItem = -1;
	static int previousItem = -1;
	static int itemOffset = 0;
	static int itemCount;
	static boolean itemsVisible;
	static int originX;
	static int originY;
	static SpriteSheet[] fontSheets;
	static SpriteSheet[] menuSheets;
	static SpriteSheet[] hudSheets;
	static SpriteSheet[] levelSheets;
	static Animation[] uiSprites;
	static int lastKey;
	static int currentPlayer;
	static int slotCount;
	static boolean mirrored;
	/**
	 * Packed type and position entries read by triggerEvent and readStartPos.
	 */
	static short[] cursorWidths;
	static boolean dialogOpen3;
	static int elapsed;
	static int activeActor;
	static boolean actionDone;
	static boolean[] actorFlags;
	static boolean blockerFound;
	static int slideX = 0;
	static int pendingKey = 0; 
	static boolean confirmPending = false;
	static int toggleTime = 0;
	static int lastActionTime = 0;
	static boolean actionDone2;
	static int animStartFrame;
	static int animEndFrame;
	static int animLoops;
	static int animCounter;
	static int animActor;
	static int scaleFactor = 1;
	static boolean vibrateOn;
	static int resultCode;
	static int timeLeft = 120;
	static int combo = 0;
	static int startFrame;
	static byte[] dataBytesA;
	static byte[] dataBytesB;
	static int baseScore = 0; 
	static int coinDisplayIndex = 0; 
	/**
	 * Total needed to move the coin index from 0, 1, 2 or 3 up one step in updateStats.
	 */
	static int[] difficultyThresholds = { 1500, 4500, 9300, 16300 };
	static boolean isCameraFixed;
	/**
	 * Holds time rating and bonus, earning rating and bonus, combo rating, average, coin index and
	 * total, in that order.
	 */
	static int[] scoreArray = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static int difficulty2;
	
	static boolean firstRun = true;
  static int difficulty3;
  static boolean menuVisible;
  static int stackBits;
  static int lastIndex;
  static boolean goalReached;
  static boolean animActive;
  static int shakeStart;
  static int shakeDuration;
  static boolean pausedByUser;
  static byte[] dataA;
  static byte[] dataB;
  static byte[] dataC;
  static byte[] dataD;
  static byte[] dataE;
  static int activeIndex;
  static int previousScore;
  static boolean scorePending;
  static int bannerTimer; 
  static int bannerStep;
  static boolean shakeStarted;
  static int shakeX;
  static int shakeY;
  static int shakeStart2;
  static boolean bannerActive;
  static int cursorX3;
  static boolean clearTiles;
  static int[] colorTemp;
  
  static boolean isRowStopped;
  static int animFrame3;
  static int cooldownTime;
  static int prevEnergy;
  static int checkpointA;
  static boolean[] actorDone;
  static int choiceA;
  static int baseWidth;
  static Graphics graphics;
  /**
   * Shared time base; every timer here reads it truncated to int.
   */
  static long clockMillis;

}
