import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static byte[] arc;
	public static InputStream ims;
	public static Sprite fontRegular;
	public static Sprite sprite;
	public static int lastSelectedIndex = 0;
	public static int lastState = 0;
	public static Image logoImage;
	public static int textEntryCount;
	public static int[][] textOffsets = new int[3][];
	public static byte[][] textData = new byte[3][];
	public static boolean screenChanged = false;
	public static byte[] dataBlock;
	public static byte[] colorData;
	public static int trailerValue;
	public static int soundArc;
	public static int lastOtherValue;
	public static byte[][] recordTable;
	public static int recordIndex;
	public static int recordValue;
	public static int recordColumn;
	public static boolean statusFlag = false;
	public static int firstRecordValue;
	public static boolean soundOn = false;
	public static byte[][] soundClips = new byte[8][];
	public static Sound bgm;
	public static int currentScreen;
	public static int nextScreen;
	public static int animFrame;
	public static boolean fastDrop;
	public static int[] hpBackup;
	public static boolean dirty;
	public static boolean keyPressed;
	public static Random random;
	public static int state;
	public static boolean hudVisible;
	public static int levelCopy;
	public static boolean recordShifted;
	public static Image stripImage;
	public static int menuOffset;
	public static boolean needsRedraw;
	public static int actionTimer;
	public static Graphics bufferGraphics;
	public static byte[] keyStates;

	/**
	 * Menu with four entries and a highlight bar on the selected one;
	 * the third entry toggles sound. Up/down move the selection,
	 * fire or the left soft key activate it.
	 *
	 * @param graphics graphics context for the menu box
	 * @throws Exception propagated from sub-calls
	 */
	public static final void paintMenu(Graphics graphics) throws Exception {
		// A key press puts the highlight back on the first entry.
		if (keyPressed) {
			actionTimer = 0;
		}

		// Both flags are cleared before drawing, so the menu body is repainted only once per
		// change.
		if (dirty || fastDrop) {
			dirty = false;
			fastDrop = false;
			fillRectangle(0, 0, 128, 160, 0x000000);
			fillRect(graphics, 0, 42, 128, 54, 0);
			graphics.setColor(0xFF0000);
			graphics.drawLine(0, 41, 128, 41);
			graphics.drawLine(0, 96, 128, 96);

			int y = 45;
			for (int i = 0; i < 4; i++) {
				if (actionTimer == i) {
					fillRect(graphics, 0, y, 128, 10, 0xCF1700);
				}

				String label = getText(32 + i, 1);
				if (i == 2) label += (soundOn ? getText(36, 1) : getText(37, 1));
				drawText(graphics, label, 64, y + 1, 1 | 16, 0xFFFFFF);
				y += 12;
			}
		}

		// The soft-key strip is repainted every frame, even when the menu body is not.
		fillRectangle(0, 130, 128, 30, 0);
		drawSoftKeys(getText(4, 0), null, 0xFFFFFF);

		if (keyStates[1] < 0) {
			// Java's % keeps the sign of a negative left operand, so 4 is added first to keep the
			// result in 0..3; from entry 0 this gives (0 - 1 + 4) % 4 = 3.
			actionTimer = (actionTimer - 1 + 4) % 4;
			dirty = true;
		}
		if (keyStates[2] < 0) {
			actionTimer = (actionTimer + 1) % 4;
			dirty = true;
		}

		// A key counts as pressed when its state byte is negative.
		if (keyStates[13] < 0 || keyStates[5] < 0) {
			switch (actionTimer) {
				case 0:
					fastDrop = true;
					needsRedraw = true;
					// nextScreen must be 47 before setScreen runs, because setScreen sets
					// needsRedraw only when the current or next screen is 47.
					nextScreen = 47;
					setScreen(lastSelectedIndex);
					break;
				case 1:
					nextScreen = currentScreen;
					lastState = 6;
					currentScreen = 16;
					break;
				case 2:
					soundOn = !soundOn;
					break;
				case 3:
					nextScreen = currentScreen;
					lastState = -1;
					currentScreen = 16;
					break;
			}

			// soundOn has already been flipped here, and playSound returns at once when sound is
			// off, so this must follow the toggle.
			if (actionTimer == 2) {
				if (!soundOn) stopSound();
				else playSound(2);
			}
			dirty = true;
		}
	}

	/**
	 * Draws soft-key labels at the bottom of the screen.
	 *
	 * @param option1 left soft-key string; null skips it
	 * @param option2 right soft-key string; null skips it
	 * @param color   text color (0xRRGGBB)
	 */
	public static final void drawSoftKeys(String option1, String option2, int color) {
		// 4|32 and 8|32 are LEFT|BOTTOM and RIGHT|BOTTOM, which put the labels against the bottom
		// corners.
		if (option1 != null) drawText(bufferGraphics, option1, 2, 160, 4 | 32, color);
		if (option2 != null) drawText(bufferGraphics, option2, 126, 160, 8 | 32, color);
	}

	// Draws the background image (sp.png, bottom-left anchored) and the
	// title strip (S.png), loading both on first use.
	public static final void paintHeader() {
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/sp.png");
			} catch (Exception e) {
				// A failed load leaves the field null, so loading is tried again on the next call.
				logoImage = null;
			}
		}
		if (stripImage == null) {
			try {
				stripImage = Image.createImage("/S.png");
			} catch (Exception e) {
				stripImage = null;
			}
		}
		if (logoImage != null) {
			fillRectangle(0,-1,128,161, 0xFFFFFF);
			// Anchor 36 is BOTTOM|LEFT, so y = 160 puts the image on the bottom edge of the
			// 128x160 screen.
			bufferGraphics.drawImage(logoImage, 0, 160, 36); // bottom-left anchor
		}
		if (stripImage != null) {
			// On screen 5 the strip is drawn lower without a backing bar;
			// on all other screens it sits on a colored bar at the top.
			if (currentScreen == 5) {
				bufferGraphics.drawImage(stripImage, 128 / 2, 72, 1 | 16);
				return;
			}
			bufferGraphics.setColor(0x471A1F);
			bufferGraphics.fillRect(0, 5, 128, stripImage.getHeight()+4);
			bufferGraphics.drawImage(stripImage, 128 / 2, 7, 1 | 16);
		}
	}

	public static final void releaseImages() {
		logoImage = null;
		stripImage = null;
	}

	public static final void loadTextPack(String resourcePath, int packId, int slot, boolean closeStream) throws Exception {
		openResource(resourcePath);
		seekEntry(packId);
		textEntryCount = 0;
		textOffsets[slot] = null;
		textData[slot] = null;
		textEntryCount = readIntEntry();
		textOffsets[slot] = null;
		// Entry 0 stays 0 and entry k+1 is where text k ends, so text k spans offsets[k] to
		// offsets[k+1]. Read ends 5 and 9 give {0, 5, 9}: text 0 is bytes 0..4 and text 1 is bytes
		// 5..8.
		textOffsets[slot] = new int[textEntryCount + 1];
		for (int i = 1; i < textEntryCount + 1; i++) textOffsets[slot][i] = readIntEntry();
		textData[slot] = null;
		// The last offset is the total byte length of the pack.
		textData[slot] = new byte[textOffsets[slot][textEntryCount]];
		readBytes(textData[slot]);
		// When closeStream is false the resource stays open for the caller's further reads.
		if (closeStream) closeResource();
	}

	public static final String getText(int index, int slot) {
		try {
			int size;
			// An empty entry returns a marker string. A bad index or an unloaded slot ends in the
			// catch instead.
			if ((size = textOffsets[slot][index + 1] - textOffsets[slot][index]) == 0) {
				return "TEXT PACK ERROR";
			}
			return (new String(textData[slot], textOffsets[slot][index], size));
		} catch (Exception e) {
			return "TXT ERR(" + index + "," + slot + ")";
		}
	}

	// Reads a decimal number of up to three digits, skipping leading non-digits.
	public static final int readNumber() throws Exception {
		Object obj = null;
		byte[] dig = new byte[3];
		int index = 0;
		int c = -1;
		// Only bytes below '0' are skipped; any byte at or above '0' is taken as a digit.
		while (c < 0) {
			c = (readUnsignedByte() - '0');
		}
		// Stops after three digits. The byte after the last digit read is always consumed, so one
		// separator between numbers is used up here.
		while ((c >= 0) && (index <= 2)) {
			dig[index++] = (byte) c;
			c = (readUnsignedByte() - '0');
		}
		if (index == 1) return dig[0];
		if (index == 2) return ((dig[0] * 10) + dig[1]);
		// Digits 1, 2, 5 give 1*100 + 2*10 + 5 = 125.
		if (index == 3) {
			return (((dig[0] * 100) + (dig[1] * 10)) + dig[2]);
		}
		return 0;
	}


	public static final void drawRectangle(int x, int y, int width, int height, int color) {
		bufferGraphics.setColor(color);
		bufferGraphics.drawRect(x, y, width, height);
	}

	public static final void fillRectangle(int x, int y, int width, int height, int color) {
		bufferGraphics.setColor(color);
		bufferGraphics.fillRect(x, y, width, height);
	}

	public static final void fillRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static final void fillRoundRect(Graphics g, int x, int y, int width, int height, int diameterWidth, int diameterHeight, int color) {
		g.setColor(color);
		g.fillRoundRect(x, y, width, height, diameterWidth, diameterHeight);
	}

	/**
	 * Switches to screen 5, clears the screen and draws text 0 of pack 0
	 * near the bottom.
	 *
	 * @throws Exception propagated from sub-calls
	 */
	public static final void showSplash() throws Exception {
		setScreen(5);
		if (bufferGraphics != null) {
			bufferGraphics.setClip(0, 0, 128, 160);
			fillRectangle(0, 0, 128, 160, 0x000000);
		}
		drawText(bufferGraphics, getText(0, 0), 64, 136, 1 | 16, 0xFFFFFF);
		drawSoftKeys(null, null, 0xFFFFFF);
		if (bufferGraphics != null) {
			bufferGraphics.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * Draws a staircase of 2-pixel-wide bars, each bar one pixel higher or lower than the previous.
	 *
	 * @param graphics active graphics context
	 * @param color    bar color
	 * @param height   height of each bar
	 * @param x        horizontal reference position
	 * @param y        vertical start position
	 * @param length   horizontal extent of the staircase
	 * @param left     true to run right from x; false to end just after x
	 * @param down     reverses the vertical step direction
	 */
	public static final void drawBars(Graphics graphics, int color, int height, int x, int y, int length, boolean left, boolean down) {
		int multiplier = down ? -1 : 1;
		// For left false, x = 20, length = 6, bars sit at 16, 18 and 20. j starts at y + 2 and
		// steps up to y, mirroring the left-running staircase.
		int i = left ? x : x - length + 2;
		int max = left ? x + length : x + 2;
		int j = y;
		if (!left) {
			j += (length >> 1) - 1;
			multiplier = -multiplier;
		}
		graphics.setColor(color);
		while (i < max) {
			graphics.fillRect(i, j, 2, height);
			i += 2;
			j += multiplier;
		}
	}

	/**
	 * Loads the data block tagged {@code audioId} from entry 2 + audioId of resource /6.
	 * After the marker 254 and the id follow a reference value, two
	 * byte blocks (each starting with its length and ending with 253)
	 * and a trailing value.
	 *
	 * @param audioId index identifier
	 * @throws Exception if the resource cannot be opened or read
	 */
	public static final void loadSoundData(int audioId) throws Exception {
		openResource("/6");
		seekEntry(2 + audioId);
		int value = 0;
		while (value != 255) {
			// The id is read only after a 254. Anything else keeps the scan going until the 255
			// that ends the entry.
			if ((value = readNumber()) == 254 && (value = readNumber()) == audioId) {
				soundArc = readNumber();
				int started = 0;
				int blockIndex = 0;
				// The first number is the block length and the bytes follow until 253.
				while (value != 253) {
					value = readNumber();
					if (started == 0) {
						dataBlock = null;
						dataBlock = new byte[value];
						started = 1;
						continue;
					}
					if (value != 253) {
						dataBlock[blockIndex] = (byte) value;
						// Keeps the last byte in the block that differs from soundArc.
						if (dataBlock[blockIndex] != soundArc) lastOtherValue = dataBlock[blockIndex];
						blockIndex++;
					}
				}
				int arr = 0;
				int i = 0;
				int colorIndex = 0;
				while (arr != 253) {
					arr = readNumber();
					if (i == 0) {
						colorData = null;
						colorData = new byte[arr];
						i = 1;
						continue;
					}
					if (arr != 253) {
						colorData[colorIndex] = (byte) arr;
						colorIndex++;
					}
				}
				// value is 253 after the first block loop, so it is reset to enter the trailer
				// loop. trailerValue keeps the last number before 253, and a 255 there closes the
				// resource and returns early.
				value = 0;
				while (value != 253) {
					if ((value = readNumber()) == 255) {
						closeResource();
						return;
					}
					trailerValue = value;
				}
			}
		}
		closeResource();
	}

	public static final boolean notInArray(byte[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) return false;
		}
		// An empty array gives true.
		return true;
	}

	// Steps to the next row; returns true when the row after it starts with the marker 254.
	public static final boolean advanceRecord() {
		recordIndex++;
		recordValue = (recordTable[recordIndex][1] & 0xFF);
		// First-column codes: 99 sets recordShifted and keeps the column; 20..98 give column code
		// - 20, shifted (23 gives column 3); 0..19 give the column unshifted; 100 and above change
		// neither.
		if ((recordTable[recordIndex][0] & 0xFF) < 100) {
			if ((recordTable[recordIndex][0] & 0xFF) == 99) {
				recordShifted = true;
			} else if ((recordTable[recordIndex][0] & 0xFF) >= 20) {
				recordColumn = ((recordTable[recordIndex][0] & 0xFF) - 20);
				recordShifted = true;
			} else {
				recordColumn = (recordTable[recordIndex][0] & 0xFF);
				recordShifted = false;
			}
		}
		// A row must exist after the new recordIndex.
		if ((recordTable[recordIndex + 1][0] & 0xFF) == (254)) return true;
		return false;
	}

	public static final void drawLine(int x1, int y1, int x2, int y2, int color) {
		bufferGraphics.setColor(color);
		bufferGraphics.drawLine(x1, y1, x2, y2);
	}

	public static final void loadSounds(int soundFlag, int count) throws Exception {
		for (int i = 0; i < soundFlag; i++) loadSound(i);
	}

	public static final void loadSound(int id) throws Exception {
		openResource("/7");
		soundClips[id] = readEntry(id);
		closeResource();
	}

	public static final void releaseSounds() {
		if (null != soundClips) {
			for (int i = 0; i < 8; i++) {
				soundClips[i] = null;
			}
		}
		soundClips = null;
		bgm = null;
	}

	public static final void playSound(int id) throws Exception {
		if (!soundOn || id < 0 || id >= 8) {
			return;
		}
		if (soundClips[id] == null) {
			loadSound(id);
		}
		// Any playing clip is stopped before its Sound is replaced. Ids outside 0..7 and sound off
		// return silently, and clips are loaded on first use.
		stopSound();
		bgm = new Sound(soundClips[id], Sound.FORMAT_TONE);
		bgm.setGain(240);
		bgm.play(1);
	}

	public static final void stopSound() {
		try {
			if (null != bgm) bgm.stop();
			bgm.release();
			bgm = null;
		} catch (Exception exception) {}
	}

	public static final void setScreen(int screen) {
		currentScreen = screen;
		animFrame = 0;
		// Each screen change returns the menu selection to entry 0.
		actionTimer           = 0;
		if (currentScreen == 47 || nextScreen == 47) {
			needsRedraw = true;
		} else {
			hudVisible = false;
		}
		dirty       = true;
		screenChanged = true;
		menuOffset = 0;
		requestRedraw();
	}

	public static final void setVolume(int value) {
		state = value;
		hudVisible = false;
		animFrame = 0;
	}
}
