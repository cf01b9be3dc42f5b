/*
 * Runs a self-contained menu screen on a 128 by 160 drawing area. It loads a resource archive,
 * builds text, a bitmap font and images from its entries, and reads application properties to
 * decide which item pages exist. All data lives in static fields shared by every method, and
 * readPos is the common cursor for the read helpers. Init must run first and startScreen must
 * follow, since startScreen allocates lineWidths. Each handleKey call in state 0 performs one
 * loadStep, while paint draws whatever the current state is. handleKey returns true once the menu
 * is finished, and release frees what loading built.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ResourceMenu
{

	//<editor-fold defaultstate="collapsed" desc=" Variables ">
	//Archive
	public static String archivePath;
	/**
	 * Taken from the archive header; entries 0 to entryCount-2 hold data, and the last offset
	 * marks where the data ends.
	 */
	public static int entryCount;
	/**
	 * Byte positions measured from the end of the header, so entry i spans entryOffsets[i] to
	 * entryOffsets[i+1].
	 */
	public static int[] entryOffsets;
	/**
	 * Cache of every entry's bytes when the archive is loaded with data; readEntry hands out these
	 * arrays directly.
	 */
	public static byte[][] entryData;
	/**
	 * Shared cursor for readShort, readByte and readImage; each caller resets it before parsing an
	 * entry.
	 */
	public static int readPos;
	//Font and text layout
	private static byte[][] glyphs;
	/**
	 * Tallest glyph height seen while reading the glyph table, used as the line height.
	 */
	private static int fontHeight;
	/**
	 * Slot 0 holds the font as stored; slot 1 holds the same PNG with palette entry 1 recoloured
	 * red. The 0 control byte in text selects between them.
	 */
	private static Image[] fontImages;
	public static int fontIndex;
	/**
	 * Width of each text line from the last drawTextBlock call; six slots, because at most five
	 * line breaks are honoured.
	 */
	public static int[] lineWidths;
	public static int textHeight;
	public static int textWidth;
	/**
	 * Extra gap added after every glyph; -1 makes neighbouring glyphs overlap by one pixel.
	 */
	public static int SPLC = -1;
	/**
	 * Extra gap added between lines; -1 pulls lines one pixel closer together.
	 */
	public static int LISC = -1;
	/**
	 * One-shot flag: the next drawTextBlock call only measures, then clears the flag. With the
	 * flag set, Graphics may be null.
	 */
	public static boolean measureOnly;
	/**
	 * Concatenated text strings from archive entry 0, indexed through ctk.
	 */
	public static byte[] bin;
	/**
	 * End offset in bin of each string, read as unsigned 16-bit values; the last slot is set to
	 * bin's length.
	 */
	public static short[] ctk;
	//Selection
	public static String pendingUrl;
	public static int arrowAnimTimer;
	public static boolean showLeftArrow;
	public static boolean showRightArrow;
	public static Image cursorImage = null;
	public static String selectedUrl = null;
	public static boolean inited;
	//Screen state
	public static int state;
	/**
	 * Item kind (0 to 6) shown on the main page, always one of the values in buttons.
	 */
	public static int currentItem;
	public static int pageIndex;
	public static int loadCounter;
	public static int totalCount;
	public static int vEntriesCount;
	/**
	 * Item kinds that have a page, in ascending kind order; only the first vEntriesCount slots are
	 * valid, and pageIndex indexes them.
	 */
	public static int[] buttons;
	public static Image[] uiImages;
	public static Image[] pageImages;
	public static Image[][] listIcons;
	public static String[][] listUrls;
	/**
	 * For each list row, which of the four property keys of its group supplied it; this picks both
	 * the row's icon and its text id.
	 */
	public static int[][] listIndices;
	public static int whCount;
	public static int bsCount;
	//List
	public static int listGroup;
	public static int listSize;
	public static int listTextBase;
	public static int visibleRows;
	public static int scrollTop;
	/**
	 * Index of the highlighted list row within the compacted row list; scrollTop is the first row
	 * drawn.
	 */
	public static int listCursor;
	public static String[] itemUrls;
	public static boolean hasUrl;
	public static boolean canSelect;
	public static boolean isList;
	//Hint box
	public static int hintTextId;
	public static int hintWidth;
	public static int hintHeight;
	public static int hintX;
	public static int hintY;
	public static String loadingText;

	//</editor-fold>
	
	public static final void gradient2(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor)
	{
		// Red is shifted without a mask, so colours are expected to fit in 24 bits.
		int topR = topColor >> 16;
		int topG = (topColor >> 8) & 0xFF;
		int topB = topColor & 0xFF;
		int bottomR = bottomColor >> 16;
		int bottomG = (bottomColor >> 8) & 0xFF;
		int bottomB = bottomColor & 0xFF;
		if (y + height > 160)
		{
			height = 160 - y;
		}
		if (x + width > 128)
		{
			width = 128 - x;
		}
		int deltaR = bottomR - topR;
		int deltaG = bottomG - topG;
		int deltaB = bottomB - topB;
		int baseR = topR;
		int baseG = topG;
		int baseB = topB;
		int step = 0;
		for (int line = y; line < y + height; line++)
		{
			// The lower half runs back from the bottom colour towards the top colour
			if (line < (160 / 2))
			{
				step = line;
			}
			else if (line == (160 / 2))
			{
				baseR = bottomR;
				baseG = bottomG;
				baseB = bottomB;
				step = 0;
			}
			else
			{
				step = (160 / 2) - line;
			}
			int red = baseR + deltaR * step / (160 / 2);
			int green = baseG + deltaG * step / (160 / 2);
			int blue = baseB + deltaB * step / (160 / 2);
			g.setColor(red, green, blue);
			g.drawLine(x, line, x + width, line);
		}
	}

	/**
	 * The bar is centred horizontally and its inner fill width scales with current/total. For
	 * example, width 96 with current 5 and total 11 gives c = 92 and w = 92*5/11+1 = 42. At
	 * current -1 the width is negative (-7), so MIDP's fillRect draws nothing.
	 */
	public static final void drawProgressBar(Graphics g, int y, int width, int current, int total)
	{
		if (current > total)
		{
			current = total;
		}
		int x = (128 - width) / 2;
		g.setColor(0xffffff);
		g.drawRect(x, y, width, 6);
		int c = width - 2 - 2;
		int w = c * current / total + 1;
		g.setColor(0xff0000);
		g.fillRect(x + 1 + 1, y + 1 + 1, w, 3);
	}

	/**
	 * The archive format is a 16-bit little-endian entry count, then that many 32-bit
	 * little-endian offsets, then the entry bytes. With loadData false only the header is kept,
	 * and readEntry rereads bytes from the resource on demand. Any failure, including a missing
	 * resource (getResourceAsStream returns null), is caught and returns false.
	 */
	public static final boolean loadArchive(String name, boolean loadData)
	{
		clearArchive();
		archivePath = name;
		try
		{
			System.gc();
			InputStream is = "a".getClass().getResourceAsStream(name);
			System.gc();
			entryCount = is.read() & 0xFF;
			entryCount += (is.read() & 0xFF) << 8;
			entryOffsets = new int[entryCount];
			for (int i = 0; i < entryCount; i++)
			{
				entryOffsets[i] = is.read() & 0xFF;
				entryOffsets[i] += (is.read() & 0xFF) << 8;
				entryOffsets[i] += (is.read() & 0xFF) << 16;
				entryOffsets[i] += (is.read() & 0xFF) << 24;
			}
			if (loadData)
			{
				entryData = new byte[entryCount][];
				// Entries are read in sequence right after the header, so offsets must be
				// ascending and contiguous; each entry is read until it is full or the stream
				// ends.
				for (int i = 0; i < (entryCount - 1); i++)
				{
					int K = entryOffsets[i + 1] - entryOffsets[i];
					if (K > 0)
					{
						entryData[i] = new byte[K];
						int n = 0;
						while (n < K)
						{
							int r = is.read(entryData[i], n, K - n);
							if (r < 0)
							{
								break;
							}
							n += r;
						}
					}
				}
			}
			is.close();
			System.gc();
			return true;
		}
		catch (Exception w)
		{
		}
		return false;
	}

	public static final void clearArchive()
	{
		archivePath = null;
		entryOffsets = null;
		entryData = null;
		entryCount = 0;
		System.gc();
	}

	/**
	 * Valid ids run from 0 to entryCount-2, and empty entries return null. If data is cached, the
	 * shared array is returned unless copy is requested, so callers that change it change the
	 * cache. Otherwise the resource is reopened and skipped past the header (2 + 4*entryCount
	 * bytes) plus the entry offset. Read errors are swallowed and the array is returned as far as
	 * it was filled.
	 */
	public static final byte[] readEntry(int id, boolean copy)
	{
		if (id < 0 || id >= entryCount - 1)
		{
			return null;
		}
		int K = entryOffsets[id + 1] - entryOffsets[id];
		if (K == 0)
		{
			return null;
		}
		if (entryData != null)
		{
			if (copy)
			{
				byte[] data = new byte[K];
				System.arraycopy(entryData[id], 0, data, 0, K);
				return data;
			}
			return entryData[id];
		}
		Object e = null;
		byte[] data = null;
		try
		{
			InputStream is = "a".getClass().getResourceAsStream(archivePath);
			is.skip(2 + 4 * entryCount + entryOffsets[id]);
			data = new byte[K];
			int n = 0;
			while (n < K)
			{
				int r = is.read(data, n, K - n);
				if (r < 0)
				{
					break;
				}
				n += r;
			}
			is.close();
		}
		catch (Exception ex)
		{
		}
		System.gc();
		return data;
	}

	/**
	 * Unsigned little-endian 16-bit read that advances readPos by two; the bytes 0x34, 0x12 give
	 * 0x1234.
	 */
	public static final int readShort(byte[] data)
	{
		return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
	}

	/**
	 * The result is a signed byte, so callers mask with 0xFF to get 0 to 255.
	 */
	public static final byte readByte(byte[] data)
	{
		return (byte) (data[readPos++] & 0xFF);
	}

	/**
	 * Reads a 16-bit length prefix, then decodes that many bytes at readPos as an image and moves
	 * past them.
	 */
	public static final Image readImage(byte[] data)
	{
		int p = readShort(data);
		Image im = Image.createImage(data, readPos, p);
		readPos += p;
		return im;
	}

	// Replaces one palette entry of the PNG and recomputes the PLTE chunk CRC
	private static Image createPngImage(byte[] in, int o, int len, int within, int color)
	{
		// The data must contain a PLTE chunk. The four bytes before the chunk type hold its
		// big-endian data length.
		int pos = 0;
		for (int i = o; pos == 0 && i < o + len; i++)
		{
			if (((in[i] & 255) == 80) && // P 
				((in[i + 1] & 255) == 76) && // L 
				((in[i + 2] & 255) == 84) && // T 
				((in[i + 3] & 255) == 69)) // E
			{
				pos = i;
			}
		}
		int PLTE_len = ((in[pos - 4] << 24) & 0xFF000000) + ((in[pos - 3] << 16) & 0x00FF0000) + ((in[pos - 2] << 8) & 0x0000FF00) + ((in[pos - 1] << 0) & 0x000000FF);
		// Entry within is three bytes (R, G, B) past the chunk type, and the array is changed in
		// place. For the font this is the cached archive entry itself.
		in[pos + 4 + (within * 3)] = (byte) ((color & 0xFF0000) >> 16);
		in[pos + 4 + (within * 3) + 1] = (byte) ((color & 0x00FF00) >> 8);
		in[pos + 4 + (within * 3) + 2] = (byte) (color & 0x0000FF);
		byte[] crc = new byte[PLTE_len + 4];
		System.arraycopy(in, pos, crc, 0, PLTE_len + 4);
		long c;
		// Standard PNG CRC-32 table (reflected polynomial 0xEDB88320), computed over the chunk
		// type plus its data and written big-endian right after the data. Without it the decoder
		// would reject the PNG.
		long[] crc_table = new long[256];
		for (int n = 0; n < 256; n++)
		{
			c = (long) n;
			for (int k = 0; k < 8; k++)
			{
				if (((c & 1)) == 1)
				{
					c = ((0xedb88320L ^ (c >> 1)));
				}
				else
				{
					c = c >> 1;
				}
			}
			crc_table[n] = c;
		}
		long _crc = 0xFFFFFFFFL;
		for (int i = 0; i < crc.length; i++)
		{
			_crc = crc_table[(int) (_crc ^ crc[i]) & 0xff] ^ (_crc >> 8);
		}
		_crc = _crc ^ 0xFFFFFFFFL;
		in[pos + 4 + PLTE_len] = (byte) ((_crc & 0xFF000000) >> 24);
		in[pos + 4 + PLTE_len + 1] = (byte) ((_crc & 0x00FF0000) >> 16);
		in[pos + 4 + PLTE_len + 2] = (byte) ((_crc & 0x0000FF00) >> 8);
		in[pos + 4 + PLTE_len + 3] = (byte) ((_crc & 0x000000FF) >> 0);
		System.gc();
		return Image.createImage(in, o, len);
	}

	/**
	 * String id runs from the previous string's end up to its own end minus one trailing byte.
	 * With ctk[2] = 30 and ctk[3] = 45, id 3 draws 14 bytes starting at offset 30.
	 */
	public static final void drawItemText(int id, Graphics g, int x, int y, int anchor)
	{
		int off = id == 0 ? 0 : ctk[id - 1] & 0xFFFF;
		int len = (ctk[id] & 0xFFFF) - off - 1;
		if (len == 0)
		{
			return;
		}
		drawTextBlock(bin, off, len, g, x, y, anchor);
	}

	/**
	 * The first pass measures each line: each glyph adds its width plus SPLC, and one SPLC is
	 * removed per line. Widths 5, 6 and 4 give 4+5+3 = 12, then 13. Byte 10 starts a new line, for
	 * up to five breaks. textHeight is lines*fontHeight plus (lines-1)*LISC, so two lines of
	 * height 10 give 19. The second pass draws each glyph by clipping to it and copying its region
	 * from the current font image.
	 */
	public static final void drawTextBlock(byte[] txt, int off, int len, Graphics g, int x, int y, int anchor)
	{
		int i;
		int lines = 0;
		lineWidths[0] = 0;
		textWidth = 0;
		for (i = off; i < off + len; i++)
		{
			int idx = txt[i] & 0xFF;
			if (idx == 10 && lines < 5)
			{
				lineWidths[lines] -= SPLC;
				if (lineWidths[lines] > textWidth)
				{
					textWidth = lineWidths[lines];
				}
				lineWidths[++lines] = 0;
			}
			else if (idx != 0 && idx != 1)
			{
				lineWidths[lines] += glyphs[idx][2] + SPLC;
			}
		}
		lineWidths[lines] -= SPLC;
		if (lineWidths[lines] > textWidth)
		{
			textWidth = lineWidths[lines];
		}
		textHeight = (lines + 1) * fontHeight + lines * LISC;
		if (measureOnly)
		{
			measureOnly = false;
			return;
		}
		// The vertical origin is moved by half the total line-gap adjustment before anchoring. The
		// anchor bits are MIDP's Graphics constants (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32).
		int tx = 0, ty = y + lines * LISC / 2;
		if ((anchor & 0x20) != 0) //BOTTOM
		{
			ty -= textHeight;
		}
		else if ((anchor & 2) != 0) //VCENTER
		{
			ty -= textHeight >> 1;
		}
		int count = 0;
		boolean startLine = true;
		for (i = off; i < off + len; i++)
		{
			int idx = txt[i] & 0xFF;
			if (startLine)
			{
				tx = x;
				if ((anchor & 8) != 0) //RIGHT
				{
					tx -= lineWidths[count];
				}
				else if ((anchor & 1) != 0) //HCENTER
				{
					tx -= lineWidths[count] >> 1;
				}
				startLine = false;
			}
			if (idx == 10 && count < 5)
			{
				ty += fontHeight + LISC;
				startLine = true;
				count++;
			}
			else if (idx == 0)
			{
				// The next byte selects the font image
				i++;
				fontIndex = txt[i] & 0xFF;
			}
			else
			{
				g.setClip(tx, ty, glyphs[idx][2], glyphs[idx][3]);
				g.drawRegion(fontImages[fontIndex], glyphs[idx][0], glyphs[idx][1], glyphs[idx][2], glyphs[idx][3], 0, tx, ty, Graphics.LEFT | Graphics.TOP);
				tx += glyphs[idx][2] + SPLC;
			}
		}
		// Restores the full-screen clip and the default font, so a font switch inside one string
		// does not carry over to the next.
		g.setClip(0, 0, 128, 160);
		fontIndex = 0;
	}

	/**
	 * Only the archive header is read here; loadConfig can still clear inited if no item page
	 * qualifies. totalCount is the last load step that handleKey runs.
	 */
	public static final void Init()
	{
		inited = loadArchive("/dataIGP", false);
		if (inited)
		{
			loadConfig();
		}
		totalCount = 11;
	}

	/**
	 * Builds the page list from application properties for seven item kinds. Kinds 3 and 4 are
	 * lists: each of their four keys that is present, non-empty and not DEL or NO (any case)
	 * becomes a row. The kind is kept only if it gets at least one row. The other kinds read
	 * propsK in order (kinds 0, 1, 2, 5 and 6 use keys 0 to 4). An empty value keeps the kind
	 * without a URL, except kind 5, which is then dropped. DEL drops a kind. NO drops kind 5 but
	 * only clears the URL for the others.
	 */
	private static void loadConfig()
	{
		String propsK[] = {"URL-DOND", "URL-MMN", "URL-BBRK", "URL-SIMULATIONS", "URL-OPERATOR"};
		String propsK2[][] = {{"URL-WH-RRRA", "URL-WH-NBCO", "URL-WH-ASP3", "URL-WH"}, {"URL-BS-DOGZ", "URL-BS-BRBO", "URL-BS-NYN", "URL-BS"}};
		vEntriesCount = 0;
		buttons = new int[7];
		itemUrls = new String[7];
		listUrls = new String[2][];
		listIndices = new int[2][];
		listUrls[0] = new String[4];
		listIndices[0] = new int[4];
		listUrls[1] = new String[4];
		listIndices[1] = new int[4];
		int pp = 0;
		for (int i = 0; i < 7; i++)
		{
			int bb = 0;
			if (i == 3 || i == 4 || i == -1)
			{
				if (i == 4)
				{
					bb = 1;
				}
				int rr = 0;
				for (int j = 0; j < propsK2[bb].length; j++)
				{
					String val = ((MIDlet) GloftDEHO.midlet).getAppProperty(propsK2[bb][j]);
					if (val == null)
					{
						continue;
					}
					val = val.trim();
					if (val.length() == 0 || val.toUpperCase().compareTo("DEL") == 0 || val.toUpperCase().compareTo("NO") == 0)
					{
						continue;
					}
					listUrls[bb][rr] = val;
					listIndices[bb][rr++] = j;
				}
				if (rr > 0)
				{
					buttons[vEntriesCount++] = i;
					if (i == 3)
					{
						whCount = rr;
					}
					if (i == 4)
					{
						bsCount = rr;
					}
				}
				continue;
			}
			itemUrls[i] = ((MIDlet) GloftDEHO.midlet).getAppProperty(propsK[pp++]);
			if (itemUrls[i] == null || itemUrls[i].length() == 0 || itemUrls[i].trim().compareTo("") == 0)
			{
				itemUrls[i] = null;
				if (i != 5)
				{
					buttons[vEntriesCount++] = i;
				}
			}
			else
			{
				itemUrls[i] = itemUrls[i].trim();
				if (itemUrls[i].toUpperCase().compareTo("DEL") == 0)
				{
					continue;
				}
				if (i == 6)
				{
					buttons[vEntriesCount++] = i;
				}
				else if (i == 5)
				{
					if (itemUrls[i].toUpperCase().compareTo("NO") != 0)
					{
						buttons[vEntriesCount++] = i;
					}
					else
					{
						itemUrls[i] = null;
					}
					continue;
				}
				else
				{
					buttons[vEntriesCount++] = i;
				}
				if (itemUrls[i].toUpperCase().compareTo("NO") == 0)
				{
					itemUrls[i] = null;
				}
			}
		}
		inited = vEntriesCount > 0;
	}

	/**
	 * Resets the menu to the loading state. loadCounter -1 makes the first handleKey run load step
	 * 0. It needs at least one entry in buttons and allocates lineWidths, which all text drawing
	 * uses.
	 */
	public static final void startScreen(String msg, int arrowsStyle)
	{
		loadingText = msg;
		loadCounter = -1;
		state = 0;
		pageIndex = 0;
		currentItem = buttons[0];
		scrollTop = 0;
		listCursor = 0;
		fontIndex = 0;
		lineWidths = new int[6];
	}

	/**
	 * Linear search over the valid part of buttons.
	 */
	public static final boolean hasItemKind(int id)
	{
		boolean found = false;
		for (int i = 0; i < vEntriesCount; i++)
		{
			if (buttons[i] == id)
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * For steps 6 to 11, er is the item kind. Steps for absent kinds do nothing; present kinds
	 * first get uiImages[6] as a placeholder page image. Steps must run in order: 0 creates the
	 * arrays, 1 caches the archive, and 4 loads the UI images that later steps copy. Step 11 (kind
	 * 6) only sets the placeholder.
	 */
	private static void loadStep(int stp)
	{
		readPos = 0;
		int er = stp - 5;
		int group = 0, entry = 0, count = 0;
		if (er > 0 && er < 7)
		{
			if (!hasItemKind(er))
			{
				return;
			}
			pageImages[er] = uiImages[6];
		}
		switch (stp)
		{
			case 0:
			{ //Image arrays
				uiImages = new Image[8];
				pageImages = new Image[7];
				listIcons = new Image[2][];
				listIcons[0] = new Image[4];
				listIcons[1] = new Image[4];
			}
			break;
			case 1:
			{ //Read archive
				loadArchive("/dataIGP", true);
			}
			break;
			case 2:
			{ //Read text data and its offsets
				// Entry 0 layout: a skipped short, the text length and bytes, another skipped
				// short, the count of end offsets, then that count minus one little-endian
				// offsets.
				byte[] data = readEntry(0, false);
				readShort(data);
				int binLen = readShort(data);
				bin = new byte[binLen];
				System.arraycopy(data, readPos, bin, 0, binLen);
				readPos += binLen;
				readShort(data);
				int ctkLen = data[readPos++] & 0xFF;
				ctkLen = ctkLen | ((data[readPos++] & 0xFF) << 8);
				ctk = new short[ctkLen];
				for (int i = 0; i < ctkLen - 1; i++)
				{
					ctk[i] = (short) ((data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8));
				}
				ctk[ctkLen - 1] = (short) binLen;
			}
			break;
			case 3:
			{ //Font images and glyph table
				byte[] dstr;
				fontImages = new Image[2];
				glyphs = new byte[256][4];
				dstr = readEntry(1, false);
				// The image length is peeked and readPos rewound, so readImage rereads the prefix.
				// The recoloured copy's PNG starts at byte 2 with that same length. Glyph records
				// follow: five bytes each (character, x, y, width, height), stored as signed
				// bytes.
				int imageLen = readShort(dstr);
				readPos = 0;
				fontImages[0] = readImage(dstr);
				fontImages[1] = createPngImage(dstr, 2, imageLen, 1, 0x0FF0000);
				int glyphCount = readShort(dstr);
				glyphCount /= 5;
				for (int i = 0; i < glyphCount; i++)
				{
					int ch = readByte(dstr) & 0xFF;
					glyphs[ch][0] = readByte(dstr);
					glyphs[ch][1] = readByte(dstr);
					glyphs[ch][2] = readByte(dstr);
					glyphs[ch][3] = readByte(dstr);
					fontHeight = glyphs[ch][3] > fontHeight ? (int) glyphs[ch][3] : fontHeight;
				}
			}
			break;
			case 4:
			{ //UI images
				byte[] dat;
				dat = readEntry(2, false);
				for (int i = 0; i < 8; i++)
				{
					uiImages[i] = readImage(dat);
				}
			}
			break;
			case 5:
			case 6:
			case 7:
			{ //Page images
				byte[] dat;
				dat = readEntry(3 + er, false);
				pageImages[er] = readImage(dat);
			}
			break;
			case 8:
			{ //First list icons
				entry = 6;
				count = 3;
				group = 0;
			}
			case 9:
			{ //Second list icons
				if (stp == 9)
				{
					entry = 7;
					count = 3;
					group = 1;
				}
				byte[] dat;
				dat = readEntry(entry, false);
				for (int i = 0; i < count; i++)
				{
					listIcons[group][i] = readImage(dat);
				}
				listIcons[group][count] = uiImages[7];
			}
			break;
			case 10:
			{ //Page image of item 5
				byte[] dat;
				dat = readEntry(8, false);
				pageImages[5] = readImage(dat);
			}
			break;
			case 13:
			{ //Clear archive
				clearArchive();
			}
			break;
		}
	}

	/**
	 * A partial release only empties the page and icon slots; a full release also drops the
	 * archive, font, UI images and text. Both need the arrays from load step 0 to exist.
	 */
	public static final void release(boolean all)
	{
		if (all)
		{
			clearArchive();
			glyphs = null;
			fontImages = null;
			for (int i = 0; i < 8; i++)
			{
				uiImages[i] = null;
			}
			uiImages = null;
		}
		for (int i = 0; i < 7; i++)
		{
			pageImages[i] = null;
		}
		if (all)
		{
			pageImages = null;
		}
		for (int i = 0; i < listIcons.length; i++)
		{
			if (listIcons[i] != null)
			{
				for (int j = 0; j < listIcons[i].length; j++)
				{
					listIcons[i][j] = null;
				}
			}
		}
		if (all)
		{
			listIcons = null;
		}
		if (all)
		{
			ctk = null;
			bin = null;
			lineWidths = null;
			loadingText = null;
		}
		System.gc();
	}

	/**
	 * Keys are 1 up, 2 down, 3 left, 4 right, 5 select and 6 back; state 0 ignores the key.
	 * Returns true when there is nothing to show, when a URL is confirmed into selectedUrl, or
	 * after the exit state frees everything. Back only sets state 4, so the release happens on the
	 * next call. In state 0 the counter is compared before incrementing: steps 0 to 11 run, and
	 * the twelfth further call selects the first page.
	 */
	public static final boolean handleKey(int k)
	{
		if (!inited)
		{
			return true;
		}

		switch (state)
		{
			case 0:
			{
				if (loadCounter++ >= totalCount)
				{
					selectItem();
					state = 1;
				}
				else
				{
					loadStep(loadCounter);
				}
			}
			break;
			case 1: //Main page
			{
				switch (k)
				{
					case 5: //Selection
					{
						pendingUrl = itemUrls[currentItem];
						if (isList)
						{
							pendingUrl = listUrls[listGroup][listCursor];
						}
						if (canSelect)
						{
							state = 3;
						}
					}
					break;
					case 6: //Back
					{
						state = 4;
					}
					break;
					case 2: //Down
					{
						// visibleRows comes from the last paint. With 4 rows shown, moving the
						// cursor from 3 to 4 shifts scrollTop from 0 to 1.
						if (listCursor < listSize - 1)
						{
							listCursor++;
							if (listCursor - scrollTop >= visibleRows)
							{
								scrollTop++;
							}
						}
					}
					break;
					case 3: //Left
					{
						if (vEntriesCount <= 1)
						{
							break;
						}
						// Left wraps to the last page and then falls into the Right case, which
						// skips its own move because the key is Left.
						if (pageIndex-- == 0)
						{
							pageIndex = vEntriesCount - 1;
						}
						showLeftArrow = true;
					}
					case 4: //Right
					{
						if (vEntriesCount <= 1)
						{
							break;
						}
						if (k == 4)
						{
							if (pageIndex++ == vEntriesCount - 1)
							{
								pageIndex = 0;
							}
							showRightArrow = true;
						}
						scrollTop = listCursor = 0;
						selectItem();
						break;
					}
					case 1: //Up
					{
						if (listCursor > 0)
						{
							listCursor--;
							if (listCursor - scrollTop < 0)
							{
								scrollTop--;
							}
						}
					}
					break;
				}
			}
			break;
			case 3: //Confirmation page
			{
				if (k == 5)
				{
					selectedUrl = pendingUrl;
					return true;
				}
				if (k == 6)
				{
					state = 1;
				}
			}
			break;
			case 4: //Exit
			{ //Delete all menu data
				release(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Derives the page flags from buttons[pageIndex]. List kinds use row text ids from
	 * listTextBase: kind 3 uses 10 to 13 and kind 4 uses 14 to 17, chosen by listIndices. The hint
	 * is text 9 for kinds 0 to 2 and text 8 otherwise. It is measured once here, then centred, or
	 * placed 10 pixels above the bottom for kinds 3 and up.
	 */
	public static final void selectItem()
	{
		currentItem = buttons[pageIndex];
		isList = currentItem == 3 || currentItem == 4;
		hasUrl = itemUrls[currentItem] != null;
		if (currentItem == 3)
		{
			listGroup = 0;
			listSize = whCount;
			listTextBase = 10;
			isList = true;
		}
		if (currentItem == 4)
		{
			listGroup = 1;
			listSize = bsCount;
			listTextBase = 14;
			isList = true;
		}
		canSelect = hasUrl || isList;
		hintTextId = 8;
		if (currentItem < 3)
		{
			hintTextId = 9;
		}
		// Only measures the hint text, nothing is drawn
		measureOnly = true;
		drawItemText(hintTextId, null, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
		hintWidth = textWidth + 4;
		hintHeight = textHeight - 2 + 2;
		hintX = 128 / 2 - hintWidth / 2;
		hintY = 160 / 2 - hintHeight / 2;
		if (currentItem >= 3)
		{
			hintY = 160 - hintHeight - 10;
		}
	}

	/**
	 * The image is loaded lazily; a failed load leaves it null, so loading is tried again on the
	 * next call.
	 */
	public static final void drawLogo(Graphics g, int x, int y)
	{
		if (cursorImage == null)
		{
			try
			{
				cursorImage = Image.createImage("/n.png");
			}
			catch (Exception w)
			{
			}
		}
		if (cursorImage != null)
		{
			g.drawImage(cursorImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws state 0 as a progress screen, state 1 as the item page and state 3 as a confirmation
	 * with text 18. Whatever the state, a 10-pixel strip below row 160 is then cleared to black.
	 */
	public static final void paint(Graphics g)
	{
		g.setClip(0, 0, 128, 160);
		if (!inited)
		{
			return;
		}
		switch (state)
		{
			case 0:
			{
				g.setColor(0x0);
				g.fillRect(0, 0, 128, 160);
				drawProgressBar(g, 160 / 2, 128 - 2 * 16, loadCounter, totalCount);
				g.setColor(16777215);
				g.setFont(Font.getFont(0, 1, Font.SIZE_MEDIUM));
				g.drawString(loadingText, 128 / 2, (160 / 2) - 5, Graphics.BOTTOM | Graphics.HCENTER);
			}
			break;
			case 1: //Main page
			{
				int topColor = 0;
				int bottomColor = 250;
				if (currentItem == 5)
				{
					topColor = 0x5C2300;
					bottomColor = 0xFE9012;
				}
				gradient2(g, 0, 0, 128, 160, topColor, bottomColor);
				if (canSelect)
				{
					g.drawImage(uiImages[5], 2, 160 - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
				g.drawImage(uiImages[4], 128 - 2, 160 - 2, Graphics.RIGHT | Graphics.BOTTOM);
				int imageY = 0, textY = 0, textAnchor = Graphics.TOP | Graphics.HCENTER;
				boolean img = pageImages[currentItem] != null;
				if (currentItem == 0 || currentItem == 1 || currentItem == 2)
				{
					imageY = 15;
					// Kinds 0 to 2 always have a page image from load steps 5 to 7, so its height
					// places the text below it.
					textY = 15 + pageImages[currentItem].getHeight();
					textY -= 2;
					textAnchor = Graphics.TOP | Graphics.HCENTER;
				}
				if (currentItem == 5)
				{
					imageY = 0;
					textY = 79;
					textAnchor = Graphics.HCENTER | Graphics.VCENTER;
				}
				else if (currentItem == 6)
				{
					imageY = 2;
					textY = 20;
					drawItemText(7, g, 128 / 2, 79, Graphics.HCENTER | Graphics.VCENTER);
				}
				else if (isList)
				{
					imageY = 2;
					textY = 20;
				}
				if (img)
				{
					g.drawImage(pageImages[currentItem], 128 / 2, imageY, Graphics.TOP | Graphics.HCENTER);
				}
				drawItemText(currentItem, g, 128 / 2, textY + 2, textAnchor);
				if (isList)
				{
					// Row height is twice the font height or the first row's icon height,
					// whichever is larger. At most four rows are shown, centred vertically, and a
					// full four-row list is pushed down by half the space the title text takes.
					int rowHeight = Math.max(2 * fontHeight, listIcons[listGroup][listIndices[listGroup][0]].getHeight()) + 0;
					visibleRows = Math.min(listSize, 4);
					int listY = (160 - (visibleRows * rowHeight)) / 2;
					if (visibleRows > 3)
					{
						listY += (textY + fontHeight) / 2;
					}
					if (visibleRows < listSize)
					{
						if (listCursor > 0)
						{
							drawArrow(g, 128 / 2, listY - 5, 10, 0xFFFF, true, false);
						}
						if (listCursor < listSize - 1)
						{
							drawArrow(g, 128 / 2, listY + (visibleRows * rowHeight) + 5, 10, 0xFFFF, true, true);
						}
					}
					int rowY = listY;
					for (int i = scrollTop; i < scrollTop + visibleRows; i++)
					{
						int index = listIndices[listGroup][i];
						int centerY = rowY + (rowHeight / 2);
						g.drawImage(listIcons[listGroup][index], 20, centerY, Graphics.LEFT | Graphics.VCENTER);
						drawItemText(listTextBase + index, g, 20 + listIcons[listGroup][index].getWidth() + 0, centerY - 1, Graphics.LEFT | Graphics.VCENTER);
						rowY = centerY + (rowHeight / 2);
					}
					int cursorRow = listCursor - scrollTop;
					int boxHeight = rowHeight - 2;
					int boxY = listY + (rowHeight * cursorRow) + 1;
					g.setColor(0xFF0000);
					// The highlight box is drawn around the cursor row, counted from scrollTop.
					g.drawRect(20 - 1, boxY, 93, boxHeight);
				}
				if (hasUrl)
				{
					// Blinking hint box
					if ((System.currentTimeMillis() % 1000) > 500)
					{
						g.setColor(0xFF0000);
						g.fillRect(hintX, hintY, hintWidth, hintHeight);
						drawItemText(hintTextId, g, 128 / 2, hintY - 1, Graphics.TOP | Graphics.HCENTER);
					}
				}
				if (vEntriesCount <= 1)
				{
					break;
				}
				// The offset is a triangle wave with a 700 ms period. (ms/50)%14 runs 0 to 13;
				// minus 7 and abs gives 0 to 7, so the result ranges from -3 to 4.
				int bounce = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
				int leftImage = 1;
				int rightImage = 3;
				// A pressed arrow shows its highlighted image. arrowAnimTimer counts painted
				// frames and clears both flags after five, or fewer if both arrows are lit.
				if (showLeftArrow)
				{
					leftImage = 0;
					arrowAnimTimer++;
				}
				g.drawImage(uiImages[leftImage], 2 + bounce, 160 / 2, Graphics.LEFT | Graphics.VCENTER);
				if (showRightArrow)
				{
					rightImage = 2;
					arrowAnimTimer++;
				}
				g.drawImage(uiImages[rightImage], 128 - 2 - bounce, 160 / 2, Graphics.RIGHT | Graphics.VCENTER);
				if (arrowAnimTimer > 4)
				{
					showLeftArrow = false;
					showRightArrow = false;
					arrowAnimTimer = 0;
				}
			}
			break;
			case 3:
			{
				gradient2(g, 0, 0, 128, 160, 0, 250);
				drawItemText(18, g, 128 / 2, 160 / 2, Graphics.HCENTER | Graphics.VCENTER);
				if (canSelect)
				{
					g.drawImage(uiImages[5], 2, 158, Graphics.LEFT | Graphics.BOTTOM);
				}
				g.drawImage(uiImages[4], 128 - 2, 160 - 2, Graphics.RIGHT | Graphics.BOTTOM);
			}
			break;
		}
		g.setColor(0x0);
		g.fillRect(0, 160, 128, 10);
	}

	/**
	 * An odd size keeps the triangle symmetric. A white triangle is drawn first, then a smaller
	 * coloured one inset by one pixel at the tip and two at the base edges. With down true, dir -1
	 * puts the base above the tip: size 10 becomes 9 with half 4, giving tip (64,y) and base
	 * (60,y-4) to (68,y-4).
	 */
	public static final void drawArrow(Graphics g, int x, int y, int size, int color, boolean vert, boolean down)
	{
		int dir = down ? -1 : 1;
		if (size % 2 == 0)
		{
			size--;
		}
		g.setColor(255, 255, 255);
		if (vert)
		{
			g.fillTriangle(x, y, x - (size >> 1), y + dir * (size >> 1), x + (size >> 1), y + dir * (size >> 1));
		}
		else
		{
			g.fillTriangle(x, y, x - dir * (size >> 1), y - (size >> 1), x - dir * (size >> 1), y + (size >> 1));
		}
		g.setColor(color);
		if (vert)
		{
			g.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + dir * (size >> 1) - dir, x + (size >> 1) - 2, y + dir * (size >> 1) - dir);
		}
		else
		{
			g.fillTriangle(x - dir, y, x - dir * (size >> 1) + dir, y - (size >> 1) + 2, x - dir * (size >> 1) + dir, y + (size >> 1) - 2);
		}
	}
}
