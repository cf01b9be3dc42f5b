/*
 * Loads a packed binary sprite set (cell sizes, placement entries, groups, sub-groups, palettes
 * and pixel data), turns sprite cells into in-memory PNG files so the platform can create Images
 * from them, and draws cells, groups and text. load fills the instance arrays. buildImages and
 * drawCell call encodePng, which calls decodePixels to unpack palette indices into the shared
 * static pixelBuffer and wraps them in IHDR, PLTE, tRNS, IDAT and IEND chunks. Images are cached
 * per palette with four flip variants per cell. Text maps characters through charMap to entries of
 * group 0, and the static fields textStart, textEnd, maxLineWidth, lineHeight and writePos carry
 * state between calls and across all instances.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PngSpriteFont {
	/**
	 * Scratch buffer shared by every instance, overwritten by each decodePixels call; a cell over
	 * 4096 pixels (64x64 fits exactly, 65x64 does not) gets no pixels.
	 */
	public static byte[] pixelBuffer = new byte[4096];

	// Sprite font data
	public int entryCount;
	/**
	 * Cell sizes, read unsigned with & 0xff, so 0..255.
	 */
	public byte[] widths, heights;
	/**
	 * Entries per group; groupStarts holds the index of each group's first record in entries.
	 */
	public byte[] groupCounts;
	public short[] groupStarts;
	/**
	 * Placement records of 4 bytes (cell or group index, signed x, signed y, flip flags) or, when
	 * compact, 5 bytes with the flags at byte 4.
	 */
	public byte[] entries;
	/**
	 * Kinds 1 and 2 take their colour from extraColors instead of pixel data.
	 */
	public byte[] kinds; // 1=rect, 2=filledrect, 3=sprite
	/**
	 * Set from flag bit 0x4000; selects 5-byte entry records and makes buildImages build every
	 * palette at once.
	 */
	public boolean compact;

	/**
	 * Sub-entry records are 5 bytes: group index, a byte read by getSubEntryIndex, signed x and y
	 * origin offsets, and flip bits.
	 */
	public byte[] subCounts;
	public short[] subStarts;
	public byte[] subEntries;

	// Palettes and their alpha tables
	public byte[][] palettes, alphas;
	/**
	 * Number of palettes read from the data; palettes and alphas are allocated with 16 slots.
	 */
	public int paletteCount;
	/**
	 * Palette used by drawCell; selectPalette sets it and drawText changes it per control code,
	 * then restores it.
	 */
	private int currentPalette;

	// Pixel data
	public short compression;
	/**
	 * Concatenated per-cell pixel streams; pixelOffsets gives each start, stored as short and read
	 * back with & 0xffff, so up to 65535.
	 */
	public byte[] pixelData;
	public short[] pixelOffsets;
	/**
	 * Indexed as [palette][cell * 4 + variant], with variant from flipVariant.
	 */
	public Image[][] imageCache;
	/**
	 * List of {cell, colour} pairs for rectangle cells.
	 */
	public Vector extraColors;

	/**
	 * Standard PNG file signature.
	 */
	public static final byte pngSignature[] = {
			(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
	};
	/**
	 * IHDR length and type, width and height left zero for encodePng to fill, bit depth 8, colour
	 * type 3 (indexed), then zero compression, filter and interlace; its CRC is computed per
	 * image.
	 */
	public static final byte ihdrChunk[] = {
			0, 0, 0, 13, (byte) 'I', (byte) 'H', (byte) 'D', (byte) 'R', 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0
	};
	/**
	 * IDAT type, a zlib header, then a deflate stored-block header with the final bit set, so
	 * pixels are stored uncompressed.
	 */
	public static final byte idatHeader[] = {(byte) 'I', (byte) 'D', (byte) 'A', (byte) 'T', 0x78, (byte) 0x9C, 1};
	/**
	 * Zero-length IEND chunk with its fixed CRC.
	 */
	public static final byte iendChunk[] = {
			0, 0, 0, 0, (byte) 'I', (byte) 'E', (byte) 'N', (byte) 'D', (byte) 0xAE, (byte) 0x42, 0x60, (byte) 0x82
	};

	// PNG encoder state (used in encodePng())
	public static int outputLength = 0;
	/**
	 * Write cursor shared by encodePng and writeInt.
	 */
	public static int writePos = 0;

	private static int crcTable[]; //crc32

	// Text measurement results and settings
	public static int maxLineWidth, lineHeight;
	/**
	 * Maps character codes 0..255 to entry positions in group 0.
	 */
	public byte[] charMap;
	private int lineSpacing = 1;
	/**
	 * -1 means the whole string; drawWrappedText sets them to line bounds and resets them
	 * afterwards.
	 */
	public static int textStart = -1, textEnd = -1;
	/**
	 * When true, drawWrappedText only counts lines, then clears this flag.
	 */
	public boolean measureOnly = false;
	
	/**
	 * Reads little-endian fields from pos onward; any exception, such as reading past a truncated
	 * buffer, is swallowed and leaves the fields partly filled.
	 */
	public final void load(byte[] data, int pos) {
		try {
			System.gc();

			// Skip two header bytes
			pos++;
			pos++;

			// Parse flags and entry definitions
			int flags = (data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8)
					+ ((data[pos++] & 0xff) << 16)
					+ ((data[pos++] & 0xff) << 24);
			compact = (flags & 0x00004000) != 0;
			entryCount = (data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8);
			if (entryCount > 0) {
				widths = new byte[entryCount];
				heights = new byte[entryCount];
				kinds = new byte[entryCount];
				byte b;
				for (int i = 0; i < entryCount; i++) {
					// Marker 0xff gives an outline rectangle and 0xfe a filled one, each followed
					// by a 4-byte colour, width and height; any other byte is a sprite width, so a
					// sprite cannot be 254 or 255 wide.
					if ((b = data[pos++]) == (byte) 0xff) {
						int color = (data[pos++] & 0xff)
								+ ((data[pos++] & 0xff) << 8)
								+ ((data[pos++] & 0xff) << 16)
								+ ((data[pos++] & 0xff) << 24);
						widths[i] = data[pos++];
						heights[i] = data[pos++];
						putExtra(i, color);
						kinds[i] = 1;
					} else if (b == (byte) 0xfe) {
						int color = (data[pos++] & 0xff)
								+ ((data[pos++] & 0xff) << 8)
								+ ((data[pos++] & 0xff) << 16)
								+ ((data[pos++] & 0xff) << 24);
						widths[i] = data[pos++];
						heights[i] = data[pos++];
						putExtra(i, color);
						kinds[i] = 2;
					} else {
						widths[i] = b;
						heights[i] = data[pos++];
						kinds[i] = 3;
					}
				}
			}

			// Parse sprite element list
			int entriesListLength = (data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8);
			if (entriesListLength > 0) {
				if (compact) {
					// Record size follows compact: 10 records take 50 bytes when compact, else 40.
					entries = new byte[entriesListLength * 5];
				} else {
					entries = new byte[entriesListLength << 2];
				}
				System.arraycopy(data, pos, entries, 0, entries.length);
				pos += entries.length;
			}

			// Parse group list
			int groupCount = (data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8);
			if (groupCount > 0) {
				groupCounts = new byte[groupCount];
				groupStarts = new short[groupCount];
				for (int i = 0; i < groupCount; i++) {
					// Each group takes 4 bytes: count, one skipped byte, and a 16-bit start; a
					// further 4 bytes per group follow the loop and are skipped.
					groupCounts[i] = data[pos++];
					pos++; // unused byte
					groupStarts[i] = (short) ((data[pos++] & 0xff)
							+ ((data[pos++] & 0xff) << 8));
				}
				pos += groupCount << 2; // skip 4 more bytes per group
			}

			// Parse sub-entry list
			int subEntryCount = (data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8);
			if (subEntryCount > 0) {
				subEntries = new byte[subEntryCount * 5];
				System.arraycopy(data, pos, subEntries, 0, subEntries.length);
				pos += subEntries.length;
			}
			int subCount = (data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8);
			if (subCount > 0) {
				subCounts = new byte[subCount];
				subStarts = new short[subCount];
				for (int i = 0; i < subCount; i++) {
					subCounts[i] = data[pos++];
					pos++; // unused byte
					subStarts[i] = (short) ((data[pos++] & 0xff)
							+ ((data[pos++] & 0xff) << 8));
				}
			}
			// With no cells there are no palette or pixel sections to read.
			if (entryCount <= 0) {
				System.gc();
				return;
			}

			// Parse colour palette
			short paletteFormat = (short) ((data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8));
			// A palette size byte of 0 stands for 256 colours.
			paletteCount = data[pos++] & 0xff;
			int paletteSize = data[pos++] & 0xff;
			if (paletteSize == 0) {
				paletteSize = 256;
			}
			palettes = new byte[16][];
			alphas = new byte[16][];
			for (int iPalette = 0; iPalette < paletteCount; iPalette++) {
				palettes[iPalette] = new byte[3 * paletteSize];
				alphas[iPalette] = new byte[paletteSize];
				// Each 4-bit channel is widened by copying the nibble into both halves, so 0xA
				// becomes 0xAA; alpha and red come from the second byte, green and blue from the
				// first.
				if (paletteFormat == (short) 0x4444) { //4-4-4-4 palette. 2 bytes per palette color.
					for (int i = 0; i < paletteSize; i++) {
						int byte0 = data[pos++] & 0xff; //GB
						int byte1 = data[pos++] & 0xff; //AR
						alphas[iPalette][i] = (byte) (byte1 & 0xf0 | byte1 >> 4);
						palettes[iPalette][i * 3] = (byte) (byte1 << 4 | byte1 & 0x0f);
						palettes[iPalette][i * 3 + 1] = (byte) (byte0 & 0xf0 | byte0 >> 4);
						palettes[iPalette][i * 3 + 2] = (byte) (byte0 << 4 | byte0 & 0x0f);
					}
				} else if (paletteFormat == (short) 0x5515) { //5-5-5-1 palette. 2 bytes per palette color.
					for (int i = 0; i < paletteSize; i++) {
						int rgb = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						alphas[iPalette][i] = (rgb & 0x8000) != 0 ? (byte) 0xff : 0;
						palettes[iPalette][i * 3] = (byte) ((rgb & 0x7c00) >> 7);
						palettes[iPalette][i * 3 + 1] = (byte) ((rgb & 0x03e0) >> 2);
						palettes[iPalette][i * 3 + 2] = (byte) ((rgb & 0x001f) << 3);
					}
				}
			}

			// Parse pixel data
			compression = (short) ((data[pos++] & 0xff)
					+ ((data[pos++] & 0xff) << 8));
			if (entryCount > 0) {
				pixelOffsets = new short[entryCount];
				int totalLength = 0;
				// First pass walks the length prefixes with pos2 only to size pixelData and record
				// offsets; lengths 10 and 20 give offsets 0 and 10 and 30 bytes in total. The
				// second pass copies and advances pos.
				for (int i = 0, pos2 = pos; i < entryCount; i++) {
					int length = (data[pos2++] & 0xff) + ((data[pos2++] & 0xff) << 8);
					pixelOffsets[i] = (short) totalLength;
					pos2 += length;
					totalLength += length;
				}
				pixelData = new byte[totalLength];
				for (int i = 0; i < entryCount; i++) {
					int length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
					System.arraycopy(data, pos, pixelData, pixelOffsets[i] & 0xffff, length);
					pos += length;
				}
				System.gc();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Replaces the colour of a cell already listed, else appends a new pair.
	 */
	public final void putExtra(int pos, int value) {
		if (extraColors == null) {
			extraColors = new Vector();
		}
		Enumeration en = extraColors.elements();
		boolean found = false;
		while (en.hasMoreElements()) {
			int[] entry = (int[]) en.nextElement();
			if (entry[0] == pos) {
				entry[1] = value;
				found = true;
			}
		}
		if (!found) {
			extraColors.addElement(new int[]{pos, value});
		}
	}
	
	/**
	 * A cell with no stored colour gets 0.
	 */
	public final int getExtraValue(int pos) {
		if (extraColors != null) {
			Enumeration en = extraColors.elements();
			while (en.hasMoreElements()) {
				int[] entry = (int[]) en.nextElement();
				if (entry[0] == pos) {
					return entry[1];
				}
			}
		}
		return 0;
	}
	
	// Bit 1 = horizontal flip, bit 2 = vertical flip
	public static final int flipVariant(int flip) {
		return (flip & 1) != 0 && (flip & 2) != 0 ? 3 :
				(flip & 1) != 0 ? 1 :
						(flip & 2) != 0 ? 2 : 0;
	}

	/**
	 * Builds cached images for one palette, or for all when compact, from fromPos to toPos; toPos
	 * -1 means the last cell.
	 */
	public final void buildImages(int iCurrentPalette, int fromPos, int toPos, int color) {
		if (entryCount == 0) return;
		if (toPos == -1) {
			toPos = entryCount - 1;
		}
		if (imageCache == null) {
			imageCache = new Image[paletteCount][];
		}
		int iPaletteEnd = iCurrentPalette + 1;
		if (compact) {
			iCurrentPalette = 0;
			iPaletteEnd = paletteCount;
		}

		int tempPalette = currentPalette;
		for (int p = iCurrentPalette; p < iPaletteEnd; p++) {
			// A palette that is already built ends the whole call.
			if (imageCache[p] != null) return;
			imageCache[p] = new Image[entryCount * 4];
			currentPalette = p;

			// Create images only for sprites, not rects
			for (int i = fromPos; i <= toPos; i++) {
				// Only sprite cells with a positive size get images.
				if (kinds[i] != 3 || (widths[i] & 0xff) <= 0 || (heights[i] & 0xff) <= 0) continue;

				byte[] imageData = encodePng(p, i, 0);
				if (imageData == null) continue;
				imageCache[p][i * 4] = Image.createImage(imageData, 0, imageData.length);

				// Create flipped variants only for sprites whose groups use them
				int[] entryFlags = new int[groupCounts.length];
				if (subCounts != null) {
					for (int j = 0; j < subCounts.length; j++) {
						int count = subCounts[j] & 0xff;
						for (int k = 0; k < count; k++) {
							int offsetSub = (subStarts[j] + k) * 5;
							entryFlags[subEntries[offsetSub] & 0xff] |= subEntries[offsetSub + 4] & 0xff;
						}
					}
				}
				for (int j = 0; j < groupCounts.length; j++) {
					int count = groupCounts[j] & 0xff;
					for (int k = 0; k < count; k++) {
						int offset;
						if (compact) {
							offset = (groupStarts[j] + k) * 5;
						} else {
							offset = (groupStarts[j] + k) << 2;
						}
						int flip = entries[offset + (compact ? 4 : 3)] & 0xff;
						if (i != (entries[offset] & 0xff)) continue; // not the correct sprite cell
						int index;
						// Builds the variant named by the entry's own flip bits if it is missing.
						if ((index = flipVariant(flip & 0x0f)) != 0 && imageCache[p][i * 4 + index] == null) {
							byte[] image = encodePng(p, i, index);
							imageCache[p][i * 4 + index] = Image.createImage(image, 0, image.length);
						}
						// The entry's flip XORed with the group's sub-entry flips gives the
						// combined variant that drawing through a sub-entry will ask for.
						if (subCounts != null && entryFlags[j] != 0 &&
								(index = flipVariant((flip ^= entryFlags[j]) & 0x0f)) != 0 &&
								imageCache[p][i * 4 + index] == null) {
							byte[] image = encodePng(p, i, index);
							imageCache[p][i * 4 + index] = Image.createImage(image, 0, image.length);
						}
					}
				}
			}
			// encodePng reads palettes[p], so every image this palette needs must be created
			// before these lines.
			palettes[p] = null;
			alphas[p] = null;
		}
		// Once every palette is cleared, the pixel data is dropped too and no further PNG can be
		// encoded.
		boolean remaining = false;
		currentPalette = tempPalette;
		for (int p = 0; p < palettes.length; p++) {
			remaining = remaining || palettes[p] != null;
		}
		if (!remaining) {
			palettes = null;
			pixelData = null;
			pixelOffsets = null;
		}
	}

	/**
	 * Builds a full PNG for one cell and flip. For width 3, height 2 and 16 colours: dataLen 8,
	 * blockLen 19, and total size 8+25+12+48+12+16+12+19+12 = 164 bytes.
	 */
	private byte[] encodePng(int iPalette, int i, int flip) {
		int width = widths[i] & 0xff;
		int height = heights[i] & 0xff;
		if (width <= 0 || height <= 0) return null;
		int dataLen = (width + 1) * height;
		// Adds 2 zlib header bytes, 1 block header byte, 4 LEN/NLEN bytes and 4 Adler-32 bytes to
		// the raw rows.
		int blockLen = dataLen + 5 + 6;
		int paletteLength = palettes[iPalette].length;
		int alphaLength = paletteLength / 3;
		outputLength = 8 + 25 + 12
				+ paletteLength + 12
				+ alphaLength + 12
				+ blockLen + 12;
		byte[] output = new byte[outputLength];
		System.arraycopy(pngSignature, 0, output, 0, 8);
		System.arraycopy(ihdrChunk, 0, output, 8, 21);
		// Only the low byte of the big-endian width and height is set, matching the 0..255 cell
		// sizes.
		output[19] = (byte) width;
		output[23] = (byte) height;
		// Past signature, IHDR length, type and 13 data bytes; the IHDR CRC covers type and data
		// from offset 12.
		writePos = 8 + 8 + 13;
		writeInt(output, crc32Final(output, 12, 17));

		writeInt(output, paletteLength);
		output[writePos++] = (byte) 'P';
		output[writePos++] = (byte) 'L';
		output[writePos++] = (byte) 'T';
		output[writePos++] = (byte) 'E';
		System.arraycopy(palettes[iPalette], 0, output, writePos, paletteLength);
		writePos += paletteLength;
		// Chunk CRCs cover the type and data but not the length.
		writeInt(output, crc32Final(output, writePos - paletteLength - 4, paletteLength + 4));

		// tRNS carries one alpha byte per palette colour.
		writeInt(output, alphaLength);
		output[writePos++] = (byte) 't';
		output[writePos++] = (byte) 'R';
		output[writePos++] = (byte) 'N';
		output[writePos++] = (byte) 'S';
		System.arraycopy(alphas[iPalette], 0, output, writePos, alphaLength);
		writePos += alphaLength;
		writeInt(output, crc32Final(output, writePos - alphaLength - 4, alphaLength + 4));

		writeInt(output, blockLen);
		System.arraycopy(idatHeader, 0, output, writePos, 7);
		writePos += 7;
		// Stored blocks need LEN little-endian followed by its one's complement NLEN.
		output[writePos++] = (byte) (dataLen & 0xff);
		output[writePos++] = (byte) ((dataLen & 0xff00) >> 8);
		output[writePos++] = (byte) (~dataLen & 0xff);
		output[writePos++] = (byte) ((~dataLen & 0xff00) >> 8);

		// Write raw pixels
		byte[] pixelBuffer = decodePixels(i, 0);
		if (pixelBuffer == null) return null;
		// Each scanline gets filter byte 0 (None) before its width indices.
		for (int row = 0, pos = writePos; row < height; row++) {
			output[pos++] = 0;
			System.arraycopy(pixelBuffer, row * width, output, pos, width);
			pos += width;
		}

		// Flip the decoded pixels as necessary
		if (flip == 1 || flip == 3) {// horizontal
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width / 2; x++) {
					byte tmp = output[1 + writePos + x + y * (width + 1)];
					output[1 + writePos + x + y * (width + 1)] = output[1 + writePos + (width - 1 - x) + y * (width + 1)];
					output[1 + writePos + (width - 1 - x) + y * (width + 1)] = tmp;
				}
			}
		}
		if (flip == 2 || flip == 3) {// vertical
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height / 2; y++) {
					byte tmp = output[1 + writePos + x + y * (width + 1)];
					output[1 + writePos + x + y * (width + 1)] = output[1 + writePos + x + (height - 1 - y) * (width + 1)];
					output[1 + writePos + x + (height - 1 - y) * (width + 1)] = tmp;
				}
			}
		}
		writePos += (width + 1) * height;

		// Adler-32 covers only the raw scanlines, as zlib requires.
		long adler32 = adler32(1L, output, writePos - dataLen, dataLen);
		writeInt(output, (int) adler32);
		// The IDAT CRC spans its type plus 11 framing bytes plus the scanlines, which is 15 +
		// dataLen bytes ending after the Adler-32.
		writeInt(output, crc32Final(output, writePos - 15 - dataLen, 15 + dataLen));

		System.arraycopy(iendChunk, 0, output, writePos, 12); // IEND chunk
		writePos += 12;
		return output;
	}

	// CRC-32 lookup table (polynomial 0xedb88320)
	private static void initCrcTable() {
		crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					c = 0xedb88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	/**
	 * Starts from all ones; crc32Final inverts the result, giving the value PNG stores.
	 */
	private static int crc32(byte buf[], int offset, int len) {
		int c = 0xFFFFFFFF;
		if (crcTable == null) {
			initCrcTable(); // Create look-up table
		}
		for (int n = offset; n < len + offset; n++) {
			c = crcTable[(c ^ buf[n]) & 0xff] ^ (c >>> 8); // Update CRC
		}
		return c;
	}

	private static int crc32Final(byte buf[], int offset, int len) {
		return ~crc32(buf, offset, len);
	}

	// Adler-32 checksum of the zlib stream
	private static long adler32(long adler, byte[] buf, int off, int len) {
		long s1 = adler & 0xffff;
		long s2 = (adler >> 16) & 0xffff;
		while (len-- > 0) {
			s1 = (s1 + (buf[off++] & 0xff)) % 65521L;
			s2 = (s2 + s1) % 65521L;
		}
		return (s2 << 16) | s1;
	}

	// Extra accessor functions
	public final int getSubEntryIndex(int group, int entry) {
		return subEntries[(subStarts[group] + entry) * 5 + 1] & 0xff;
	}

	public final int getSubCount(int subGroup) {
		return subCounts[subGroup] & 0xff;
	}

	public final int getGroupCount(int group) {
		return groupCounts[group] & 0xff;
	}

	/**
	 * These accessors always use the 4-byte record stride.
	 */
	public final int getEntryX(int group, int entry) {
		int offset = (groupStarts[group] + entry) << 2;
		return entries[offset + 1];
	}

	public final int getEntryY(int group, int entry) {
		int offset = (groupStarts[group] + entry) << 2;
		return entries[offset + 2];
	}

	public final int getEntryWidth(int group, int entry) {
		int offset = (groupStarts[group] + entry) << 2;
		int index = entries[offset] & 0xff;
		return widths[index] & 0xff;
	}

	public final int getEntryHeight(int group, int entry) {
		int offset = (groupStarts[group] + entry) << 2;
		int index = entries[offset] & 0xff;
		return heights[index] & 0xff;
	}

	// Extra layout functions. (NB. Values are 8.8 fixed-point.)
	public final void layoutSubEntry(int[] rect, int group, int entry, int x, int y, int trans, int origx, int origy) {
		int offset = (subStarts[group] + entry) * 5;
		int index = subEntries[offset] & 0xff;
		int subOrigx = (trans & 1) != 0 ?
				origx + subEntries[offset + 2] :
				origx - subEntries[offset + 2];
		int subOrigy = (trans & 2) != 0 ?
				origy + subEntries[offset + 3] :
				origy - subEntries[offset + 3];
		layoutGroup(rect, index, x, y, trans ^ (subEntries[offset + 4] & 0x0f), subOrigx, subOrigy);
	}

	/**
	 * Grows a box that starts as zero size at (0, 0), so the origin is always inside. Boxes
	 * -256..512 then 0..1024 give minx -256 and width 1280.
	 */
	public final void layoutGroup(int[] rect, int group, int x, int y, int trans, int origx, int origy) {
		// Calculate entire group's bounding rectangle
		int minx = 0, miny = 0;
		int width = 0, height = 0;
		int count = groupCounts[group] & 0xff;
		for (int i = 0; i < count; i++) {
			computeEntryBounds(rect, group, i, x, y, trans, origx, origy); // in 8.8 fixed-point
			if (rect[0] < minx) {
				width = minx + width - rect[0];
				minx = rect[0];
			}
			if (rect[1] < miny) {
				height = miny + height - rect[1];
				miny = rect[1];
			}
			if (rect[2] > minx + width) {
				width = rect[2] - minx;
			}
			if (rect[3] > miny + height) {
				height = rect[3] - miny;
			}
		}
		// Apply the group's origin as well (NB. In 8.8 fixed-point)
		origx <<= 8;
		origy <<= 8;
		// Under a flip the far edge is measured from the origin instead of the near one.
		int x0 = (trans & 0x01) != 0 ? origx + (minx + width) : origx - minx;
		int y0 = (trans & 0x02) != 0 ? origy + (miny + height) : origy - miny;
		rect[0] = x - x0;
		rect[1] = y - y0;
		rect[2] = rect[0] + width;
		rect[3] = rect[1] + height;
	}

	/**
	 * Returns the entry's offset and size in 8.8; the position, trans and origin arguments are not
	 * read.
	 */
	public final void computeEntryBounds(int[] rect, int group, int entry, int x, int y, int trans, int origx, int origy) {
		int spriteX = getEntryX(group, entry) << 8;
		int spriteY = getEntryY(group, entry) << 8;
		rect[0] = spriteX;
		rect[1] = spriteY;
		rect[2] = rect[0] + (getEntryWidth(group, entry) << 8);
		rect[3] = rect[1] + (getEntryHeight(group, entry) << 8);
	}

	/**
	 * x and y are used as given while the size is shifted to 8.8; trans is not read.
	 */
	public final void computeEntryRect(int[] rect, int index, int x, int y, int trans) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = x + ((widths[index] & 0xff) << 8);
		rect[3] = y + ((heights[index] & 0xff) << 8);
	}

	// Layout and drawing functions
	public final void drawSubEntry(Graphics g, int group, int entry, int x, int y,
								   int trans, int origx, int origy) {
		// Draws the referenced group shifted by the adjusted origin and with the sub-entry's flips
		// XORed into trans.
		int offset = (subStarts[group] + entry) * 5;
		int index = subEntries[offset] & 0xff;
		int subOrigx = (trans & 1) != 0 ?
				origx + subEntries[offset + 2] :
				origx - subEntries[offset + 2];
		int subOrigy = (trans & 2) != 0 ?
				origy + subEntries[offset + 3] :
				origy - subEntries[offset + 3];
		drawGroup(g, index, x - subOrigx, y - subOrigy, trans ^ (subEntries[offset + 4] & 0x0f), subOrigx, subOrigy);
	}

	public final void drawGroup(Graphics g, int group, int x, int y,
								int trans, int origx, int origy) {
		// Entries are drawn in record order, so later ones cover earlier ones.
		int count = groupCounts[group] & 0xff;
		for (int i = 0; i < count; i++) {
			drawEntry(g, group, i, x, y, trans, origx, origy);
		}
	}

	public final void drawEntry(Graphics g, int group, int entry, int x, int y,
								int trans, int origx, int origy) {
		int offset = compact ? (groupStarts[group] + entry) * 5 : (groupStarts[group] + entry) << 2;
		int flip = entries[offset + (compact ? 4 : 3)] & 0xff;
		int index = entries[offset] & 0xff;

		// Normalise the coordinates
		if ((trans & 1) != 0) {
			// Signed offsets are mirrored under a horizontal flip, and likewise for y below.
			x -= entries[offset + 1];
		} else {
			x += entries[offset + 1];
		}
		if ((trans & 2) != 0) {
			y -= entries[offset + 2];
		} else {
			y += entries[offset + 2];
		}

		// Handle subgroup drawing case
		if ((flip & 0x10) != 0) {
			// Flag 0x10 marks index as a group, drawn recursively with the flips combined.
			drawGroup(g, index, x, y,
					trans ^ (flip & 0x0f),
					origx, origy);
		} else {
			if ((trans & 1) != 0) {
				// Under a flip the cell's own size is subtracted too: offset 4 and width 6 put the
				// cell at x-10 to x-4.
				x -= widths[index] & 0xff;
			}
			if ((trans & 2) != 0) {
				y -= heights[index] & 0xff;
			}
			drawCell(g, index, x, y, trans ^ (flip & 0x0f));
		}
	}

	public final void drawCell(Graphics g, int index, int x, int y,
							   int trans) {
		if (kinds[index] != 3) {
			if (kinds[index] == 1) { //rect
				g.setColor(getExtraValue(index));
				// MIDP drawRect covers width+1 by height+1 pixels, so fillRect gets +1 to match
				// it.
				g.drawRect(x, y, widths[index] & 0xff, heights[index] & 0xff);
			} else if (kinds[index] == 2) { //filledrect
				g.setColor(getExtraValue(index));
				g.fillRect(x, y, (widths[index] & 0xff) + 1, (heights[index] & 0xff) + 1);
			}
			return;
		}
		int width = widths[index] & 0xff;
		int height = heights[index] & 0xff;
		if (width <= 0 || height <= 0) return;
		int variant = flipVariant(trans);

		// A missing image is encoded on demand, which needs that palette's colours and pixel data
		// still loaded.
		Image img =
				imageCache != null && currentPalette < imageCache.length &&
						imageCache[currentPalette] != null ?
						imageCache[currentPalette][index * 4 + variant] :
						null;
		if (img == null) {
			byte[] data = encodePng(currentPalette, index, variant);
			if (data == null) return;
			if (imageCache == null) {
				imageCache = new Image[paletteCount][];
			}
			if (imageCache[currentPalette] == null) {
				imageCache[currentPalette] = new Image[entryCount * 4];
			}
			imageCache[currentPalette][index * 4 + variant] = Image.createImage(data, 0, data.length);
			img = imageCache[currentPalette][index * 4 + variant];
		}
		// Anchor 0 means top-left in MIDP.
		g.drawImage(img, x, y, 0);
	}

	// Image creation function
	public final byte[] decodePixels(int i, int iPalette) {
		if (pixelData == null || pixelOffsets == null) return null;

		// Unpack the entry's pixels according to the compression format
		int width = widths[i] & 0xff;
		int height = heights[i] & 0xff;
		if (width * height > pixelBuffer.length) return null;

		byte[] output = pixelBuffer;
		byte[] data = pixelData;
		int pos = pixelOffsets[i] & 0xffff;
		int posEnd = 0;
		// A byte over 127 is a run of (b - 128) copies of the next byte, so 0x83 0x05 gives three
		// 5s; otherwise it is a single index.
		if (compression == (short) 0x27F1) {
			while (posEnd < width * height) {
				int b = data[pos++] & 0xff;
				if (b > 127) { // Run of one repeated pixel
					int c = data[pos++] & 0xff;
					for (b -= 128; b-- > 0; ) {
						output[posEnd++] = (byte) c;
					}
				} else { // Single pixel
					output[posEnd++] = (byte) b;
				}
			}
		} else if (compression == (short) 0x1600) {
			// Packed formats put the high bits first; the last byte may write spare indices past
			// width*height, which encodePng never reads.
			while (posEnd < width * height) {
				output[posEnd++] = (byte) ((data[pos] >> 4) & 0x0f);
				output[posEnd++] = (byte) (data[pos] & 0x0f);
				pos++;
			}
		} else if (compression == (short) 0x0400) {
			while (posEnd < width * height) {
				output[posEnd++] = (byte) ((data[pos] >> 6) & 0x03);
				output[posEnd++] = (byte) ((data[pos] >> 4) & 0x03);
				output[posEnd++] = (byte) ((data[pos] >> 2) & 0x03);
				output[posEnd++] = (byte) (data[pos] & 0x03);
				pos++;
			}
		} else if (compression == (short) 0x0200) {
			while (posEnd < width * height) {
				output[posEnd++] = (byte) ((data[pos] >> 7) & 0x01);
				output[posEnd++] = (byte) ((data[pos] >> 6) & 0x01);
				output[posEnd++] = (byte) ((data[pos] >> 5) & 0x01);
				output[posEnd++] = (byte) ((data[pos] >> 4) & 0x01);
				output[posEnd++] = (byte) ((data[pos] >> 3) & 0x01);
				output[posEnd++] = (byte) ((data[pos] >> 2) & 0x01);
				output[posEnd++] = (byte) ((data[pos] >> 1) & 0x01);
				output[posEnd++] = (byte) (data[pos] & 0x01);
				pos++;
			}
		} else if (compression == (short) 0x5602) {
			while (posEnd < width * height) {
				output[posEnd++] = (byte) (data[pos++] & 0xff);
			}
		} else if (compression == (short) 0x56F2) {
			// A length over 127 copies (len - 128) literal bytes; otherwise the next byte repeats
			// len times. 0x82 a b gives a b, and 0x03 c gives c c c.
			while (posEnd < width * height) {
				int len = data[pos++] & 0xff;
				if (len > 127) {
					for (len -= 128; len-- > 0; ) {
						output[posEnd++] = (byte) (data[pos++] & 0xff);
					}
					continue;
				}
				int b = data[pos++] & 0xff;
				for (; len-- > 0; ) {
					output[posEnd++] = (byte) b;
				}
			}
		}
		return output;
	}

	/**
	 * Sets maxLineWidth to the widest line and lineHeight to the height of all lines, between
	 * textStart and textEnd. Two glyphs of width 5 measure 12.
	 */
	public final void measureText(String text) {
		int x = 0;
		maxLineWidth = 0;
		lineHeight = heights[0] & 0xff;
		int fromPos = textStart >= 0 ? textStart : 0;
		int toPos = textEnd >= 0 ? textEnd : text.length();
		for (int i = fromPos; i < toPos; i++) {
			char ch;
			if ((ch = text.charAt(i)) > ' ' && ch != '^') {
				// Codes above 0xff map through charMap[0].
				if (ch > 0xff) ch = 0;
				ch = (char) (charMap[ch] & 0xff);
			} else if (ch == ' ') {
				// A space advances by cell 0's width plus the x byte of the first entry record.
				x += (widths[0] & 0xff) + entries[1];
				continue;
			} else if (ch == '^' || ch == '\n') {
				if (x > maxLineWidth) {
					maxLineWidth = x;
				}
				x = 0;
				lineHeight += (lineSpacing + (heights[0] & 0xff));
				continue;
			} else if (ch == 0x01) {
				// Code 0x01 skips the next character, which drawText uses as a palette index.
				i++;
				continue;
			} else if (ch == 0x02) {
				// Code 0x02 takes the next character as a direct entry position.
				i++;
				ch = text.charAt(i);
			} else continue;
			// Out-of-range positions fall back to entry 0; offsets come from ch alone, so records
			// are read from the start of entries.
			if (ch >= getGroupCount(0)) ch = 0;
			int offset = compact ? ch * 5 : ch << 2;
			int index = entries[offset] & 0xff;
			if (index >= entryCount) index = 0;
			x += (widths[index] & 0xff) + 1;
		}
		if (x > maxLineWidth) {
			maxLineWidth = x;
		}
	}

	/**
	 * Maps listed RGB codes to palettes 0, 1 or 2, with any other code using palette 1, then
	 * builds that palette's images for all cells.
	 */
	public final void selectPalette(int colorCode) {
		switch (colorCode) {
			case 0x008000:
			case 0x00FF00:
			case 0x080058:
			case 0x698ED2:
				currentPalette = 1;
				break;
			case 0x008AE6:
			case 0xC6C2C2:
			case 0xFFFFFF:
				currentPalette = 0;
				break;
			case 0xC02C2C:
			case 0xE9BBE7:
			case 0xFE7BE6:
			case 0xFF0000:
			case 0xFFFF00:
				currentPalette = 2;
				break;
			default:
				currentPalette = 1;
				break;
		}
		buildImages(currentPalette, 0, -1, -1);
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		y--; // adjust vertical position
		// The text is measured only when a right, centre or bottom anchor needs its size.
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			measureText(text);
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= maxLineWidth;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= maxLineWidth >> 1;
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= lineHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= lineHeight >> 1;
			}
		}
		int orig_current_palette = currentPalette;
		int pen_x = x;
		int pen_y = y;
		int fromPos = textStart >= 0 ? textStart : 0;
		int toPos = textEnd >= 0 ? textEnd : text.length();
		for (int i = fromPos; i < toPos; i++) {
			char ch;
			if ((ch = text.charAt(i)) > ' ' && ch != '^') {
				if (ch > 0xff) ch = 0;
				if (charMap == null) break;
				ch = (char) (charMap[ch] & 0xff);
			} else if (ch == ' ') {
				pen_x += (widths[0] & 0xff) + entries[1];
				continue;
			} else if (ch == '^' || ch == '\n') {
				pen_x = x;
				pen_y += (lineSpacing + (heights[0] & 0xff));
				continue;
			} else if (ch == 0x01) {
				i++;
				// The character after 0x01 gives the palette index for the following glyphs.
				currentPalette = text.charAt(i);
				continue;
			} else if (ch == 0x02) {
				i++;
				ch = text.charAt(i);
			} else continue;
			if (ch >= getGroupCount(0)) ch = 0;
			int offset = compact ? ch * 5 : ch << 2;
			int index = entries[offset] & 0xff;
			if (index >= entryCount) {
				index = 0;
				ch = 0;
			}
			// Draws entry ch of group 0 unflipped, then advances by the cell width plus 1.
			drawEntry(g, 0, ch, pen_x, pen_y, 0, 0, 0);
			pen_x += (widths[index] & 0xff) + 1;
		}
		currentPalette = orig_current_palette;
	}

	/**
	 * Breaks at spaces and newlines to fit width w and returns the line count, or -1 for empty
	 * input. Each word is measured with its leading space. For "ab cd", glyph width 5, space 3 and
	 * w 20: "ab" is 12, " cd" brings the total to 27, over 18, so the break is at index 2. The
	 * lines drawn are "ab" and "cd".
	 */
	public final int drawWrappedText(Graphics g, String s, int x, int y, int w, int anchor) {
		if (s == null || s.length() == 0 || w <= 0) return -1;
		w -= 2;
		int lines = 0;
		int len = s.length();
		// Holds up to 50 line ends.
		int[] lineEndings = new int[50];
		int lineStart = 0;
		int totalW = 0;
		for (int i = 0; i < len; i++) {
			if (s.charAt(i) == ' ' || i == len - 1) {
				textStart = lineStart;
				textEnd = i == len - 1 ? i + 1 : i;
				measureText(s);
				if ((totalW += maxLineWidth) > w) {
					// A line ending is the index of the space where the break falls; drawing
					// resumes one character after it.
					lineEndings[lines++] = lineStart;
					totalW = maxLineWidth;
				}
				lineStart = i;
			}
			if (s.charAt(i) == '^' || s.charAt(i) == '\n') {
				textStart = lineStart;
				textEnd = i + 1;
				measureText(s);
				if ((totalW += maxLineWidth) > w) {
					lineEndings[lines++] = lineStart;
				}
				// A newline always ends the line and resets the running width.
				lineEndings[lines++] = i;
				lineStart = i;
				totalW = 0;
			}
		}
		lineEndings[lines++] = len;
		int fontHeight = (heights[0] & 0xff) + lineSpacing;
		lineHeight = fontHeight * lines;
		if (measureOnly) {
			measureOnly = false;
			textStart = -1;
			textEnd = -1;
			return lines;
		}
		// Vertical anchoring is done here on the whole block.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight >> 1;
		}
		for (int i = 0; i < lines; i++) {
			if (i > 0) {
				textStart = lineEndings[i - 1] + 1;
			} else {
				textStart = 0;
			}
			textEnd = lineEndings[i];
			// Only horizontal anchor bits are passed on, so each line is measured and aligned on
			// its own.
			drawText(g, s, x, y + fontHeight * i, anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT));
		}
		textStart = -1;
		textEnd = -1;
		return lines;
	}

	/**
	 * Writes big-endian at writePos, as PNG lengths and checksums require.
	 */
	public static final void writeInt(byte[] output, int input) {
		output[writePos++] = (byte) ((input >> 24) & 0xff);
		output[writePos++] = (byte) ((input >> 16) & 0xff);
		output[writePos++] = (byte) ((input >> 8) & 0xff);
		output[writePos++] = (byte) (input & 0xff);
	}
}
