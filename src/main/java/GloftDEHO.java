/*
 * A MIDlet entry point plus a toolbox of static helpers the rest of the game calls. The biggest
 * part is a promotional menu. loadConfig builds the list of menu items from application
 * properties, and startScene resets it. handleKey is then called repeatedly: first it loads one
 * resource stage per call behind a progress bar, then it handles navigation keys, and finally it
 * frees the menu. paintGame draws whichever state is current. Other helpers read entries from
 * packed resource files through one shared forward-only stream. There are also fixed-point curve
 * and trig helpers, three lazily decoded string tables, and eight MIDI player slots driven through
 * the Mobile Media API.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Also registered as the listener for every Player it creates; nearly all state lives in static
 * fields shared by the helpers below.
 */
public final class GloftDEHO extends MIDlet implements PlayerListener
{
    /**
     * Set by the constructor; used as the source of application properties and as the player
     * listener.
     */
    public static GloftDEHO midlet;
    public static GameScreen gameCanvas = null;
    public static Display display = null;
    /**
     * Shared read cursor for readUShort and readImage over whichever byte array is being parsed;
     * loadStage resets it to 0 before each stage.
     */
    public static int readPos = 0;
    /**
     * Concatenated menu texts; each entry is followed by one separator byte that is never drawn.
     */
    public static byte[] textData;
    /**
     * End offset of each text entry, stored as short and read back through 0xFFFF. Entry i starts
     * at the previous end (0 for entry 0) and has length end minus start minus 1, so the trailing
     * separator byte is dropped.
     */
    public static short[] textOffsets;
    public static int animTick = 0;
    public static boolean isMovingLeft = false;
    public static boolean isMovingRight = false;
    public static Graphics graphics;
    public static String selectedText = null;
    public static boolean active;
    /**
     * Menu phase: 0 loads stages, 1 shows the item menu, 3 tears the menu down over two calls.
     */
    public static int state;
    /**
     * Slot id (0..6) of the item on screen; it indexes urls, itemImages and the caption text
     * entry.
     */
    public static int currentItem;
    /**
     * Position in itemIds, wrapped by the left and right keys.
     */
    public static int cursor;
    /**
     * Last loading stage started; startScene sets it to -1 so the first handleKey call loads stage
     * 0.
     */
    public static int frameIndex;
    public static int maxFrames;
    /**
     * Number of listed items; itemIds holds their slot ids in slot order, at most one per slot.
     */
    public static int itemCount;
    public static int[] itemIds;
    /**
     * Eight images from entry 1. 0..3 are the left and right arrows (normal and pressed), 4 and 5
     * are the corner icons, 6 is the per-item placeholder and 7 is the last cell of each group
     * grid.
     */
    public static Image[] images;
    public static Image[] itemImages;
    public static Image[][] itemGridImages;
    /**
     * For group 0 (slot 3) and group 1 (slot 4), the accepted property values in key order;
     * urlIndices records which key of the group each value came from.
     */
    public static String[][] urlValues;
    public static int[][] urlIndices;
    /**
     * Number of accepted values in group 0; countB is the same for group 1.
     */
    public static int countA;
    public static int countB;
    /**
     * Active group, its number of rows, and the first text entry of its row labels (11 or 15).
     */
    public static int group;
    public static int groupSize;
    public static int groupBase;
    /**
     * List scrolling keeps scrollOffset <= selectedIndex < scrollOffset + visibleRows.
     */
    public static int visibleRows;
    public static int scrollOffset;
    public static int selectedIndex;
    /**
     * One URL per slot, or null when the slot has none or its value was "NO".
     */
    public static String[] urls;
    public static boolean hasUrl;
    public static boolean hasSelection;
    public static boolean isSpecialGroup;
    /**
     * Text entry drawn in the blinking highlight box (9 or 10); the four fields after it give the
     * box's measured size and top-left corner.
     */
    public static int textIndex;
    public static int textWidth;
    public static int textHeight;
    public static int textX;
    public static int textY;
    public static Image footerImage;
    public static String title;
    public static boolean isSpecialMode;
    /**
     * 256-byte scratch buffer that skipBytes reads into and discards.
     */
    private static byte[] readBuffer;
    public static InputStream resourceStream;
    private static String resourceName;
    private static int resourceCount;
    /**
     * resourceOffsets has resourceCount + 1 entries, starting at 0. headerSize is the byte length
     * of the pack header, and streamPos is the absolute position in the current stream.
     */
    private static int[] resourceOffsets;
    private static int headerSize;
    private static int[] resourceSizes;
    private static int streamPos;
    public static Random random;
    /**
     * 256-entry lookup tables loaded by loadTables; sin and cos index table A.
     */
    public static int[] curveTableA;
    public static int[] curveTableB;
    public static int[] curveTableC;
    /**
     * Result of blendPoint.
     */
    public static int outX;
    public static int outY;
    public static int entryCount;
    /**
     * Three independent string tables (A, B, C), each a byte block, its end offsets and a lazily
     * filled cache.
     */
    public static byte[] stringBytesA;
    public static byte[] stringBytesB;
    public static byte[] stringBytesC;
    public static int[] stringOffsetsA;
    public static int[] stringOffsetsB;
    public static int[] stringOffsetsC;
    public static String[] stringCacheA;
    public static String[] stringCacheB;
    public static String[] stringCacheC;
    public static int channelCount;
    /**
     * Raw MIDI bytes per track index, filled by loadSound.
     */
    public static byte[][] midiData;
    public static int[] trackLengths;
    /**
     * Eight player slots. playerStates uses 0 for idle, 2 for prepared or stopped, 3 for started
     * and 4 for paused to be resumed. playingIds is the track in each slot, or -1.
     */
    public static Player[] players;
    public static int[] playingIds;
    public static int[] playerTimes;
    public static int[] playerStates;
    public static int[] playerDelays;
    public static int[] playerLoopCounts;
    /**
     * Slot last started by playSound, or -1; pendingPlayer is the slot paused by pauseForResume,
     * or -1.
     */
    public static int currentPlayer = -1;
    public static int pendingPlayer = -1;

    public GloftDEHO() {
        midlet = this;
    }

    /**
     * The first call creates the canvas and starts its thread. Later calls, when the app resumes,
     * only show the existing canvas again and clear it.
     */
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (gameCanvas == null) {
            gameCanvas = new GameScreen();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            display.setCurrent(gameCanvas);
            GameScreen.clearScreen();
        }
    }

    public final void pauseApp() {
        GameScreen.pause();
    }

    /**
     * Order matters: state is saved before the canvas stops. Media release errors are swallowed so
     * notifyDestroyed is still reached.
     */
    public final void destroyApp(boolean unconditional) {
        GameScreen.saveState(true);
        if (gameCanvas != null) {
            GameScreen.stop();
        }
        try {
            releaseMedia();
        } catch (Exception ex) {
        }
        ((MIDlet) this).notifyDestroyed();
    }

    /**
     * Draws a white triangle and a smaller coloured one inside it, which leaves a white outline.
     * With horizontal true the apex is at (x, y) and the base lies half a size below, or above
     * when reverse is set. So reverse false gives an arrow pointing up and reverse true one
     * pointing down.
     */
    public static final void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean horizontal, boolean reverse) {
        int dir = reverse ? -1 : 1;
        // An even size is made odd so the base runs symmetrically size>>1 pixels either side of
        // the apex; size 14 becomes 13, which gives half-width 6.
        if (size % 2 == 0) {
            --size;
        }
        graphics.setColor(0xFFFFFF);
        if (horizontal) {
            graphics.fillTriangle(x, y, x - (size >> 1), y + dir * (size >> 1), x + (size >> 1), y + dir * (size >> 1));
        } else {
            graphics.fillTriangle(x, y, x - dir * (size >> 1), y - (size >> 1), x - dir * (size >> 1), y + (size >> 1));
        }
        graphics.setColor(color);
        // The inner triangle moves its apex one pixel inward and pulls each base corner in by 2
        // pixels across and 1 pixel back, exposing the white border.
        if (horizontal) {
            graphics.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + dir * (size >> 1) - dir, x + (size >> 1) - 2, y + dir * (size >> 1) - dir);
        } else {
            graphics.fillTriangle(x - dir, y, x - dir * (size >> 1) + dir, y - (size >> 1) + 2, x - dir * (size >> 1) + dir, y + (size >> 1) - 2);
        }
    }

    /**
     * Colours are 0xRRGGBB; red is taken by shifting alone, so the top byte must be zero.
     */
    public static final void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
        int fromR = colorFrom >> 16;
        int fromG = colorFrom >> 8 & 0xFF;
        int fromB = colorFrom & 0xFF;
        int toR = colorTo >> 16;
        int toG = colorTo >> 8 & 0xFF;
        int toB = colorTo & 0xFF;
        // The rectangle is clipped to the 176x208 screen before drawing.
        if (y + height > 208) {
            height = 208 - y;
        }
        if (x + width > 176) {
            width = 176 - x;
        }
        int deltaR = toR - fromR;
        int deltaG = toG - fromG;
        int deltaB = toB - fromB;
        int curR = fromR;
        int curG = fromG;
        int curB = fromB;
        int unused = 0;
        // The blend uses the absolute screen row. It runs from colorFrom at the top to colorTo at
        // row 104, then back toward colorFrom at the bottom. For colors 0 and 250, row 52 gets
        // blue 250*52/104 = 125, row 104 gets 250, and row 156 gets 250 + 250*(-52)/104 = 125.
        for (int row = y; row < y + height; ++row) {
            int t;
            if (row < 104) {
                t = row;
            } else if (row == 104) {
                t = 0;
                curR = toR;
                curG = toG;
                curB = toB;
            } else {
                t = 104 - row;
            }
            graphics.setColor(curR + deltaR * t / 104, curG + deltaG * t / 104, curB + deltaB * t / 104);
            graphics.drawLine(x, row, x + width, row);
        }
    }

    /**
     * Centres a 7-pixel-tall outlined bar on the 176-pixel width; max must be non-zero because it
     * divides the fill.
     */
    public static final void drawProgressBar(Graphics graphics, int y, int width, int value, int max) {
        if (value > max) {
            value = max;
        }
        int barX = (176 - width) / 2;
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(barX, y, width, 6);
        // The fill spans the inner width minus borders in proportion to value. For width 132,
        // value 6 and max 12, the fill is 128*6/12 + 1 = 65 pixels.
        int fillWidth = (width - 2 - 2) * value / max + 1;
        graphics.setColor(16711680);
        graphics.fillRect(barX + 1 + 1, y + 1 + 1, fillWidth, 3);
    }

    /**
     * Little-endian unsigned 16-bit read at readPos that advances the cursor by 2; bytes 0x34,
     * 0x12 give 0x1234. Java evaluates the left operand first, so the low byte is read first.
     */
    public static final int readUShort(byte[] data) {
        return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
    }

    /**
     * Reads a 16-bit length, decodes that many following bytes as an image, and leaves readPos
     * just past them so images can be read back to back.
     */
    public static final Image readImage(byte[] data) {
        int size = readUShort(data);
        Image image = Image.createImage(data, readPos, size);
        readPos += size;
        return image;
    }

    /**
     * Empty entries draw nothing, and any drawing exception is swallowed.
     */
    public static final void drawTextIndex(int index, Graphics graphics, int x, int y, int anchor) {
        int start = index == 0 ? 0 : textOffsets[index - 1] & 0xFFFF;
        int len;
        if ((len = (textOffsets[index] & 0xFFFF) - start - 1) == 0) {
            return;
        }
        try {
            String text = new String(textData, start, len);
            if (index != 9 && index != 10) {
                // Entries 3, 4 and 6 are drawn eight times at one-pixel offsets with style 3, then
                // once on top with style 1, producing an outline. Entries 9 and 10 instead get a
                // single shadow one pixel down and right.
                if (index == 6 || index == 4 || index == 3) {
                    GameScreen.fonts[0].drawString(graphics, text, x + 1, y, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x - 1, y, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x, y + 1, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x, y - 1, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x + 1, y + 1, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x + 1, y - 1, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x - 1, y + 1, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x - 1, y - 1, anchor, 3, true);
                    GameScreen.fonts[0].drawString(graphics, text, x, y, anchor, 1, true);
                } else {
                    GameScreen.fonts[0].drawString(graphics, text, x, y, anchor, 1, true);
                }
            } else {
                GameScreen.fonts[0].drawString(graphics, text, x + 1, y + 1, anchor, 0, true);
                GameScreen.fonts[0].drawString(graphics, text, x, y, anchor, 1, true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only a successful archive open leads to reading properties, and readAppProperties can still
     * clear active when no item qualifies. maxFrames 12 means handleKey runs stages 0 to 12 before
     * the menu appears.
     */
    public static final void loadConfig() {
        active = ResourceMenu.loadArchive("/dataIGP", false);
        if (active) {
            readAppProperties();
        }
        maxFrames = 12;
    }

    // Slots 3 and 4 collect game lists from grouped keys; the other slots take one URL each.
    private static void readAppProperties() {
        String[] urlKeys = {"URL-MMN", "URL-PHBJ", "URL-BBRK", "URL-SIMULATIONS", "URL-OPERATOR", "URL-ORANGE"};
        String[][] urlKeyGroups = {{"URL-WH-RRRA", "URL-WH-NBCO", "URL-WH-ASP3", "URL-WH"}, {"URL-BS-DOGZ", "URL-BS-BRBO", "URL-BS-NYN", "URL-BS"}};
        itemCount = 0;
        itemIds = new int[7];
        urls = new String[7];
        urlValues = new String[2][];
        urlIndices = new int[2][];
        urlValues[0] = new String[4];
        urlIndices[0] = new int[4];
        urlValues[1] = new String[4];
        urlIndices[1] = new int[4];
        int mode = 0;
        try {
            // Parsing errors, including a missing property, leave mode at 0.
            mode = Integer.parseInt(((MIDlet) midlet).getAppProperty(urlKeys[urlKeys.length - 1]));
        } catch (Exception ex) {
        }
        isSpecialMode = mode == 1;
        int urlCursor = 0;
        for (int slot = 0; slot < 7; ++slot) {
            if (!isSpecialMode || slot != -1 && slot != 3 && slot != 4 && slot != 5) {
                int groupIndex = 0;
                if (slot == -1 || slot == 3 || slot == 4) {
                    if (slot == 4) {
                        groupIndex = 1;
                    }
                    int count = 0;
                    for (int keyIndex = 0; keyIndex < urlKeyGroups[groupIndex].length; ++keyIndex) {
                        String property;
                        String value;
                        // A group value is kept only if it is present, non-empty after trimming,
                        // and not "DEL" or "NO" in any letter case. Its key position is stored so
                        // the row later picks the matching icon and label.
                        if ((property = ((MIDlet) midlet).getAppProperty(urlKeyGroups[groupIndex][keyIndex])) != null && (value = property.trim()).length() != 0 && value.toUpperCase().compareTo("DEL") != 0 && value.toUpperCase().compareTo("NO") != 0) {
                            urlValues[groupIndex][count] = value;
                            urlIndices[groupIndex][count++] = keyIndex;
                        }
                    }
                    // A group slot is listed only when at least one of its keys was accepted.
                    if (count > 0) {
                        itemIds[itemCount++] = slot;
                        if (slot == 3) {
                            GloftDEHO.countA = count;
                        }
                        if (slot == 4) {
                            countB = count;
                        }
                    }
                } else {
                    if (urlCursor == 3 && isSpecialMode) {
                        urls[slot] = ((MIDlet) midlet).getAppProperty("URL-OPERATOR");
                    } else {
                        urls[slot] = ((MIDlet) midlet).getAppProperty(urlKeys[urlCursor++]);
                    }
                    // A missing or empty URL still lists slots 0, 1, 2 and 6, with no URL; slot 5
                    // needs a value to be listed.
                    if (urls[slot] == null || urls[slot].length() == 0) {
                        urls[slot] = null;
                        if (slot != 5) {
                            itemIds[itemCount++] = slot;
                        }
                    } else {
                        urls[slot] = urls[slot].trim();
                        // A value of "DEL" removes the slot from the menu entirely.
                        if (urls[slot].toUpperCase().compareTo("DEL") != 0) {
                            if (slot == 6) {
                                itemIds[itemCount++] = slot;
                            } else if (slot == 5) {
                                // Slot 5 is dropped when its value is "NO"; the continue skips the
                                // "NO" handling below.
                                if (urls[slot].length() > 0 && urls[slot].toUpperCase().compareTo("NO") != 0) {
                                    itemIds[itemCount++] = slot;
                                } else {
                                    urls[slot] = null;
                                    continue;
                                }
                            } else {
                                itemIds[itemCount++] = slot;
                            }
                            // For the other slots, "NO" keeps the item listed but leaves it
                            // without a URL, so nothing can be selected on it.
                            if (urls[slot].toUpperCase().compareTo("NO") == 0) {
                                urls[slot] = null;
                            }
                        }
                    }
                }
            }
        }
        // Properties can remove every item, in which case the menu is inactive and handleKey
        // reports it finished at once.
        active = itemCount > 0;
    }

    /**
     * Must follow loadConfig, since it starts on the first listed item and sets state 0 so the
     * next handleKey calls load resources.
     */
    public static final void startScene(String title, int sceneId) {
        GloftDEHO.title = title;
        frameIndex = -1;
        state = 0;
        cursor = 0;
        currentItem = itemIds[0];
        scrollOffset = 0;
        selectedIndex = 0;
    }

    /**
     * Linear search over the listed slot ids; slots removed by readAppProperties report false.
     */
    public static final boolean isItemEnabled(int id) {
        boolean found = false;
        for (int i = 0; i < itemCount; ++i) {
            if (itemIds[i] == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Stages 4 to 10 map to slots 0 to 6. Unlisted slots return before the switch, so their image
     * stages are skipped; listed ones first get the placeholder image 6, which stages 9 and 10 may
     * replace. Stage 0 must run before the others because it creates the arrays they fill.
     */
    private static void loadStage(int stage) {
        readPos = 0;
        int index = stage - 4;
        int row = 0;
        int archiveId = 0;
        int imageCount = 0;
        if (index >= 0 && index < 7) {
            if (!isItemEnabled(index)) return;
            itemImages[index] = images[6];
        }
        
        switch (stage) {
            case 0:
                images = new Image[8];
                itemImages = new Image[7];
                itemGridImages = new Image[2][];
                itemGridImages[0] = new Image[4];
                itemGridImages[1] = new Image[4];
                break;
            case 1:
                ResourceMenu.loadArchive("/dataIGP", true);
                break;
            case 2:
                byte[] data2;
                // Entry 0 holds an unread 16-bit value, the text length and the text bytes, then
                // another unread 16-bit value, an offset count and count-1 end offsets.
                readUShort(data2 = ResourceMenu.readEntry(0, false));
                int textLength;
                textData = new byte[textLength = readUShort(data2)];
                System.arraycopy(data2, readPos, textData, 0, textLength);
                readPos += textLength;
                readUShort(data2);
                int offsetCount;
                textOffsets = new short[offsetCount = data2[readPos++] & 0xFF | (data2[readPos++] & 0xFF) << 8];
                for (int idx = 0; idx < offsetCount - 1; ++idx) {
                    textOffsets[idx] = (short) ((data2[readPos++] & 0xFF) + ((data2[readPos++] & 0xFF) << 8));
                }
                // The final end offset is not stored in the data; the text length closes the last
                // entry.
                textOffsets[offsetCount - 1] = (short) textLength;
                break;
            case 3:
                byte[] data = ResourceMenu.readEntry(1, false);
                for (int idx = 0; idx < 8; ++idx) {
                    images[idx] = readImage(data);
                }
                break;
            // Stage 7 falls into case 8. Stage 7 fills grid row 0 from entry 5 and stage 8 fills
            // row 1 from entry 6, each with three images plus the shared image 7 in the fourth
            // cell.
            case 7:
                imageCount = 3;
                archiveId = 5;
            case 8:
                if (stage == 8) {
                    row = 1;
                    imageCount = 3;
                    archiveId = 6;
                }
                byte[] data4 = ResourceMenu.readEntry(archiveId, false);
                int col;
                for (col = 0; col < imageCount; ++col) {
                    itemGridImages[row][col] = readImage(data4);
                }
                itemGridImages[row][col] = images[7];
                break;
            case 9:
                byte[] data3 = ResourceMenu.readEntry(7, false);
                itemImages[5] = readImage(data3);
                break;
            case 10:
                // Only mode 1 uses entry 8, which holds the slot 6 image followed by the footer
                // image.
                if (isSpecialMode) {
                    byte[] data5 = ResourceMenu.readEntry(8, false);
                    itemImages[6] = readImage(data5);
                    footerImage = readImage(data5);
                }
                break;
            case 11:
                ResourceMenu.clearArchive();
                break;
        }
    }

    /**
     * Returns true once the menu is finished: immediately when inactive, or at the end of
     * teardown. While loading, each call performs one stage and ignores the key.
     */
    public static final boolean handleKey(int key) {
        if (!active) {
            return true;
        }
        switch (state) {
            case 0:
                // frameIndex goes from -1 up through 12, loading stages 0 to 12. The call that
                // finds it at 12 selects the first item and enters the menu.
                if (frameIndex++ < maxFrames) {
                    loadStage(frameIndex);
                    break;
                }
                updateSelection();
                state = 1;
                break;
            case 1:
                switch (key) {
                    // Key 1 moves up and scrolls the window when the selection leaves its top; key
                    // 2 moves down within groupSize and scrolls when it passes the last visible
                    // row.
                    case 1:
                        if (selectedIndex > 0) {
                            --selectedIndex;
                            if (selectedIndex - scrollOffset < 0) {
                                --scrollOffset;
                            }
                        }
                        break;
                    case 2:
                        if (selectedIndex < groupSize - 1) {
                            ++selectedIndex;
                            if (selectedIndex - scrollOffset >= visibleRows) {
                                ++scrollOffset;
                            }
                        }
                        break;
                    case 3:
                        if (itemCount <= 1) {
                            break;
                        }
                        // Left wraps from the first item to the last, then falls into case 4 so
                        // the list resets; case 4 moves right only for the Right key.
                        if (cursor-- == 0) {
                            cursor = itemCount - 1;
                        }
                        isMovingLeft = true;
                    case 4:
                        if (itemCount <= 1) {
                            break;
                        }
                        if (key == 4) {
                            if (cursor++ == itemCount - 1) {
                                cursor = 0;
                            }
                            isMovingRight = true;
                        }
                        scrollOffset = 0;
                        selectedIndex = 0;
                        updateSelection();
                        break;
                    // Key 5 picks the current slot's URL, or the selected row's value for a group
                    // item. Only a non-empty choice is stored in selectedText.
                    case 5:
                        String text = urls[currentItem];
                        if (isSpecialGroup) {
                            text = urlValues[group][selectedIndex];
                        }
                        if (text != null && text.length() > 0) {
                            selectedText = text;
                        }
                        break;
                    // Key 6 starts teardown.
                    case 6:
                        state = 3;
                        break;
                }
                break;
            // Teardown draws on the Graphics saved by the last paintGame call, so painting must
            // have happened first. The first call only drops images and returns false; the second
            // frees the rest, closes the archive and loads the level item set.
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(Font.getFont(0, 1, 0));
                GameScreen.fonts[0].drawString(graphics, title, 88, 99, 33, 1, true);
                if (images != null) {
                    images = null;
                    return false;
                }
                ResourceMenu.clearArchive();
                itemImages = null;
                itemImages = null;
                footerImage = null;
                itemGridImages = null;
                textOffsets = null;
                textData = null;
                title = null;
                System.gc();
                try {
                    GameScreen.loadLevelItemSet(true);
                } catch (Exception ex) {
                }
                return true;
        }
        return false;
    }

    /**
     * Recomputes everything that depends on the item under the cursor; it needs the text table
     * from stage 2.
     */
    public static final void updateSelection() {
        currentItem = itemIds[cursor];
        isSpecialGroup = currentItem == 3 || currentItem == 4;
        hasUrl = urls[currentItem] != null && urls[currentItem].length() > 0;
        if (currentItem == 3) {
            group = 0;
            groupSize = GloftDEHO.countA;
            groupBase = 11;
        }
        if (currentItem == 4) {
            group = 1;
            groupSize = countB;
            groupBase = 15;
        }
        hasSelection = hasUrl || isSpecialGroup;
        // Slots 0 to 2 use entry 10 in the highlight box, the others entry 9.
        textIndex = 9;
        if (currentItem < 3) {
            textIndex = 10;
        }
        // The box size comes from measuring the upper-cased text in bold. An empty entry returns
        // early and keeps the previous geometry.
        int start = textIndex == 0 ? 0 : textOffsets[textIndex - 1] & 0xFFFF;
        int len;
        if ((len = (textOffsets[textIndex] & 0xFFFF) - start - 1) == 0) {
            return;
        }
        try {
            String text = new String(textData, start, len).toUpperCase();
            Sprite.bold = true;
            GameScreen.fonts[0].measure(text);
        } catch (Exception ex) {
        }
        // The box is padded by 4 and 2 pixels and centred on the screen by default. A 60x12 text
        // gives a 64x14 box at (56, 97); for slots 3 to 6 it moves to y = 208 - 14 - 40 = 154.
        textWidth = Sprite.textWidth + 4;
        textHeight = Sprite.textHeight + 2;
        textX = 88 - textWidth / 2;
        textY = 104 - textHeight / 2;
        if (currentItem >= 3) {
            textY = 208 - textHeight - 40;
        }
        if (currentItem == 6 && isSpecialMode) {
            textY = 208 - textHeight - 62;
        }
    }

    public static final void paintGame(Graphics paintGraphics) {
        // The Graphics is kept for handleKey's teardown state, which draws outside a paint call.
        graphics = paintGraphics;
        if (!active) {
            return;
        }
        switch (state) {
            case 0:
                paintGraphics.setColor(0);
                paintGraphics.fillRect(0, 0, 176, 208);
                drawProgressBar(paintGraphics, 104, 132, frameIndex, maxFrames);
                paintGraphics.setColor(0xFFFFFF);
                paintGraphics.setFont(Font.getFont(0, 1, 0));
                GameScreen.fonts[0].drawString(paintGraphics, title, 88, 99, 33, 1, true);
                break;
            case 1:
                int gradientFrom = 0;
                int gradientTo = 250;
                // Slot 5 gets its own gradient colours, and slot 6 in mode 1 a plain black
                // background.
                if (currentItem == 5) {
                    gradientFrom = 6038272;
                    gradientTo = 16683026;
                }
                if (currentItem == 6 && isSpecialMode) {
                    gradientTo = gradientFrom = 0;
                }
                drawGradientRect(paintGraphics, 0, 0, 176, 208, gradientFrom, gradientTo);
                // Graphics anchors: 36 is bottom-left and 40 bottom-right. The left icon appears
                // only when the item has something to select.
                if (hasSelection) {
                    paintGraphics.drawImage(images[5], 2, 206, 36);
                }
                paintGraphics.drawImage(images[4], 174, 206, 40);
                int imageY = 0;
                int iconY = 0;
                int iconAnchor = 17;
                // Item layout: slots 0 to 2 put the caption centred near the bottom, slot 5
                // centres it on screen, and group items put it near the top. For slot 6, mode 1
                // shows the footer image and entry 7 top-left, otherwise entry 8 centred.
                int hasItemImage = itemImages[currentItem] != null ? 1 : 0;
                if (currentItem == 0 || currentItem == 1 || currentItem == 2) {
                    imageY = 5;
                    iconY = 191;
                    iconAnchor = 3;
                }
                if (currentItem == 5) {
                    imageY = 10;
                    iconY = 104;
                    iconAnchor = 3;
                }
                if (currentItem == 6) {
                    if (isSpecialMode) {
                        imageY = 10;
                        paintGraphics.drawImage(footerImage, 161, 193, 40);
                        drawTextIndex(7, paintGraphics, 30, 45, 20);
                    } else {
                        imageY = 2;
                        iconY = 24;
                        drawTextIndex(8, paintGraphics, 88, 104, 3);
                    }
                }
                if (isSpecialGroup) {
                    imageY = 2;
                    iconY = 24;
                }
                if (hasItemImage != 0) {
                    paintGraphics.setClip(0, 0, 176, 208);
                    // For slots 0 to 2, the listed placeholder only acts as a flag here; the
                    // picture is built from uiSprites frames instead of the image.
                    if (currentItem == 0) {
                        for (int frameIdx = 0; frameIdx < 5; ++frameIdx) {
                            GameScreen.drawSprite(paintGraphics, 7 + frameIdx, 0, 88, 88, GameScreen.uiSprites, false);
                        }
                    } else if (currentItem == 1) {
                        GameScreen.drawSprite(paintGraphics, 12, 0, 88, 96, GameScreen.uiSprites, false);
                        GameScreen.drawSprite(paintGraphics, 13, 0, 88, 96, GameScreen.uiSprites, false);
                    } else if (currentItem == 2) {
                        GameScreen.drawSprite(paintGraphics, 5, 0, 88, 88, GameScreen.uiSprites, false);
                        GameScreen.drawSprite(paintGraphics, 6, 0, 88, 88, GameScreen.uiSprites, false);
                        GameScreen.drawSprite(paintGraphics, 5, 1, 88, 88, GameScreen.uiSprites, false);
                    } else {
                        paintGraphics.drawImage(itemImages[currentItem], 88, imageY, 17);
                    }
                }
                // The caption is the text entry numbered like the slot itself.
                if (currentItem != 6 || !isSpecialMode) {
                    drawTextIndex(currentItem, paintGraphics, 88, iconY, iconAnchor);
                }
                if (isSpecialGroup) {
                    // Each row fits two text lines or the first listed icon, whichever is taller,
                    // plus 2 pixels. With text height 12 and a 30-pixel icon, a row is 34; four
                    // rows make 136, so listTop = (208 - 136) / 2 = 36.
                    int rowHeight = Math.max(2 * (Sprite.textHeight + 4), itemGridImages[group][urlIndices[group][0]].getHeight()) + 2;
                    visibleRows = Math.min(groupSize, 4);
                    int listTop = (208 - visibleRows * rowHeight) / 2;
                    int pageFlag = 0;
                    // Arrows appear only when the list is longer than four rows, one 7 pixels
                    // above and one 7 pixels below it. They depend on whether selection can still
                    // move, not on the scroll position.
                    if (visibleRows < groupSize) {
                        if (selectedIndex > 0) {
                            drawArrow(paintGraphics, 88, listTop - 7, 14, 65535, true, false);
                        }
                        if (selectedIndex < groupSize - 1) {
                            drawArrow(paintGraphics, 88, listTop + visibleRows * rowHeight + 7, 14, 65535, true, true);
                        }
                    }
                    int rowY = listTop;
                    for (int row = scrollOffset; row < scrollOffset + visibleRows; ++row) {
                        // A row's key position selects both its grid icon and its label, entries
                        // 11 to 14 for group 0 and 15 to 18 for group 1.
                        int rowItem = urlIndices[group][row];
                        int rowCenterY = rowY + rowHeight / 2;
                        paintGraphics.drawImage(itemGridImages[group][rowItem], 23, rowCenterY, 6);
                        drawTextIndex(groupBase + rowItem, paintGraphics, 23 + itemGridImages[group][rowItem].getWidth() + 2, rowCenterY + 2, 6);
                        rowY = rowCenterY + rowHeight / 2;
                    }
                    // Two nested rectangles one pixel apart draw a 2-pixel frame around the
                    // selected visible row.
                    int selRow = selectedIndex - scrollOffset;
                    int selHeight = rowHeight - 2;
                    int selY = listTop + rowHeight * selRow + 1;
                    int selFlag = 0;
                    paintGraphics.setColor(16711680);
                    paintGraphics.drawRect(22, selY, 132, selHeight);
                    paintGraphics.drawRect(21, selY - 1, 134, selHeight + 2);
                }
                // The highlight box blinks, shown only when the millisecond clock is between 501
                // and 999 within each second. It re-measures the text to set the bold flag, then
                // uses the geometry from updateSelection.
                if (hasUrl && GameScreen.clockMillis % 1000L > 500) {
                    int start = textIndex == 0 ? 0 : textOffsets[textIndex - 1] & 0xFFFF;
                    int len;
                    if ((len = (textOffsets[textIndex] & 0xFFFF) - start - 1) == 0) {
                        return;
                    }
                    try {
                        String text = new String(textData, start, len).toUpperCase();
                        Sprite.bold = true;
                        GameScreen.fonts[0].measure(text);
                    } catch (Exception ex) {
                    }
                    GameScreen.setClipArea(paintGraphics, 0, 0, 176, 208);
                    paintGraphics.setColor(16711680);
                    paintGraphics.fillRect(textX, textY, textWidth, textHeight);
                    drawTextIndex(textIndex, paintGraphics, textX + textWidth / 2 - 1, textY + textHeight / 2 + 1, 3);
                }
                if (itemCount <= 1) {
                    break;
                }
                // Oscillates from 4 down to -3 and back every 700 ms; at 0 ms the offset is
                // |0-7|-3 = 4, and at 350 ms it is |7-7|-3 = -3. The two side arrows move in
                // opposite directions.
                int bob = Math.abs(Math.abs((int) GameScreen.clockMillis) / 50 % 14 - 7) - 3;
                int leftFrame = 1;
                int rightFrame = 3;
                // After a left or right key, the pressed arrow frame (0 or 2) shows until animTick
                // exceeds 4. animTick counts paints, twice per paint if both flags are set.
                if (isMovingLeft) {
                    leftFrame = 0;
                    ++animTick;
                }
                paintGraphics.drawImage(images[leftFrame], 2 + bob, 104, 6);
                if (isMovingRight) {
                    rightFrame = 2;
                    ++animTick;
                }
                paintGraphics.drawImage(images[rightFrame], 174 - bob, 104, 10);
                if (animTick > 4) {
                    isMovingLeft = false;
                    isMovingRight = false;
                    animTick = 0;
                }
        }
    }

    /**
     * Skips reopening only for the very same String object, because the check compares references.
     * Otherwise it opens the resource and reads a little-endian count followed by count end
     * offsets.
     */
    public static final boolean openResource(String path) throws Exception {
        if (path == resourceName) {
            return true;
        }
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        resourceName = path;
        resourceStream = resourceName.getClass().getResourceAsStream(path);
        streamPos = 0;
        resourceCount = readIntLE();
        headerSize = 4;
        if (resourceOffsets != null) {
            resourceOffsets = null;
        }
        resourceOffsets = new int[resourceCount + 1];
        if (resourceSizes != null) {
            resourceSizes = null;
        }
        resourceSizes = new int[resourceCount];
        resourceOffsets[0] = 0;
        for (int idx = 0; idx < resourceCount; ++idx) {
            resourceOffsets[idx + 1] = readIntLE();
            headerSize += 4;
            // Each entry begins with one byte that seekResource consumes, so its data size is the
            // offset gap minus 1. Offsets 10 and 25 give header size 12 and data sizes 9 and 14.
            resourceSizes[idx] = resourceOffsets[idx + 1] - resourceOffsets[idx] - 1;
        }
        return true;
    }

    /**
     * The stream only moves forward. Seeking backwards reopens the resource and skips from the
     * start; seeking forward skips only the gap. Either way the entry's leading byte is read and
     * dropped.
     */
    public static final void seekResource(int index) throws Exception {
        int target = resourceOffsets[index] + headerSize;
        if (streamPos == target) {
            readByte();
            return;
        }
        if (streamPos > target) {
            resourceStream.close();
            resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            streamPos = 0;
        } else {
            target -= streamPos;
        }
        skipBytes(target);
        readByte();
    }

    /**
     * Skips by reading into a 256-byte scratch buffer; a read may return fewer bytes than asked
     * for, so only the bytes actually read are counted.
     */
    public static final void skipBytes(int count) throws Exception {
        if (readBuffer == null) {
            readBuffer = new byte[256];
        }
        while (count > 256) {
            int read = resourceStream.read(readBuffer, 0, 256);
            if (read < 0) {
                return;
            }
            streamPos += read;
            count -= read;
        }
        while (count > 0) {
            int read = resourceStream.read(readBuffer, 0, count);
            if (read < 0) {
                return;
            }
            streamPos += read;
            count -= read;
        }
    }

    /**
     * Clearing resourceName makes the next openResource reopen even the same path object.
     */
    public static final void closePack() throws Exception {
        if (resourceName != null) {
            if (resourceStream != null) {
                resourceStream.close();
                resourceStream = null;
            }
            streamPos = -1;
            resourceName = null;
        }
    }

    /**
     * End of stream returns -1 without advancing streamPos.
     */
    public static final int readByte() throws Exception {
        int value;
        if ((value = resourceStream.read()) >= 0) {
            ++streamPos;
        }
        return value;
    }

    public static final int readFully(byte[] buffer) throws Exception {
        return readAll(buffer);
    }

    public static final int readBytesRange(byte[] buffer, int offset, int length) throws Exception {
        return readInto(buffer, offset, length);
    }

    public static final int readAll(byte[] buffer) throws Exception {
        return readInto(buffer, 0, buffer.length);
    }

    /**
     * Loops because a single read may return fewer bytes than asked; streamPos advances by the
     * full length once at the end.
     */
    public static final int readInto(byte[] buffer, int offset, int length) throws Exception {
        int pos = offset;
        int remaining = length;
        int unused = 0;
        while (remaining > 0) {
            int count = resourceStream.read(buffer, pos, remaining);
            remaining -= count;
            pos += count;
        }
        streamPos += length;
        return length;
    }

    /**
     * Out-of-range indexes return null. Otherwise the result is exactly the entry's data size,
     * without its leading byte.
     */
    public static final byte[] readResource(int index) throws Exception {
        if (index >= 0 && index < resourceCount) {
            Object unused = null;
            seekResource(index);
            byte[] data;
            readAll(data = new byte[resourceSizes[index]]);
            return data;
        }
        return null;
    }

    public static final int readUnsignedByte() throws Exception {
        return readByte() & 255;
    }

    public static final int readUnsignedShort() throws Exception {
        return readShort();
    }

    /**
     * Little-endian; Java's left-to-right evaluation makes the first byte read the low byte.
     */
    public static final int readShort() throws Exception {
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    public static final int readIntLE() throws Exception {
        return readInt32();
    }

    /**
     * Little-endian 32-bit read; bytes 01 00 00 00 give 1.
     */
    public static final int readInt32() throws Exception {
        return (readByte() & 255 | (readByte() & 255) << 8 | ((readByte() & 255) << 16 | (readByte() & 255) << 24));
    }

    /**
     * Each non-negative entry index yields 256 little-endian ints. Tables A and B are divided by 4
     * on load; table C keeps raw values. The random generator is reseeded from the clock and the
     * pack is closed afterwards.
     */
    public static final void loadTables(String path, int offsetA, int offsetB, int offsetC) throws Exception {
        openResource(path);
        if (offsetA >= 0) {
            seekResource(offsetA);
            if (curveTableA != null) {
                curveTableA = null;
            }
            curveTableA = new int[256];
            for (int entry = 0; entry < 256; ++entry) {
                curveTableA[entry] = divideBy4(readIntLE());
            }
        }
        if (offsetB >= 0) {
            seekResource(offsetB);
            if (curveTableB != null) {
                curveTableB = null;
            }
            curveTableB = new int[256];
            for (int entry = 0; entry < 256; ++entry) {
                curveTableB[entry] = divideBy4(readIntLE());
            }
        }
        if (offsetC >= 0) {
            seekResource(offsetC);
            if (curveTableC != null) {
                curveTableC = null;
            }
            curveTableC = new int[256];
            for (int entry = 0; entry < 256; ++entry) {
                curveTableC[entry] = readIntLE();
            }
        }
        random = new Random(System.currentTimeMillis());
        closePack();
    }

    public static final int clamp(int value, int min, int max) throws Exception {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * An arithmetic shift rounds toward negative infinity, so -5 gives -2.
     */
    public static final int divideBy4(int value) {
        return value >> 2;
    }

    public static final int shiftLeft6(int value) {
        return value << 6;
    }

    /**
     * Converts a value with six fraction bits to an integer, rounding to nearest: 96 (1.5) gives 2
     * and 95 gives 1.
     */
    public static final int fromFixed(int value) {
        return value + 32 >> 6;
    }

    /**
     * Returns a value from min up to but excluding max. With min 3, max 7 and a draw of 10, the
     * result is 3 + 10 % 4 = 5. When both are equal, max itself is returned.
     */
    public static final int random(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt *= -1;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    /**
     * Index wraps to 0..255 through sin, so cos(0) reads entry 64 and cos(65)
     * reads entry 255.
     */
    public static final int cos(int value) throws Exception {
        return sin(64 - value);
    }

    /**
     * 256 steps make a full turn, and the index wraps through a mask; sin(300) reads entry 44.
     */
    public static final int sin(int index) throws Exception {
        return curveTableA[index & 0xFF];
    }

    // Integer square root, found bit by bit from the highest result bit down.
    public static final int sqrt(long value) {
        // Tests result bits 15 down to 0, so the result is at most 65535. The trial (2*result +
        // bit) << shift equals (result+bit)^2 - result^2, because bit is 2 to the power of shift;
        // when the remainder covers it, that bit is set. For 10 the result is 3.
        long result = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long prevShift = shift;
            shift = prevShift - 1L;
            long trial;
            if (value >= (trial = (result << 1) + bit << (int) prevShift)) {
                result += bit;
                value -= trial;
            }
        } while ((bit >>= 1) > 0L);
        return (int) result;
    }

    /**
     * The three weights sum to 64*64 = 4096, so dividing by 4096 undoes the scaling; integer
     * division truncates toward zero.
     */
    private static int interpolate(int c0, int c1, int c2, int b0, int b1, int b2) {
        return (c0 * b1 + 2 * c1 * b0 + c2 * b2) / 4096;
    }

    // Quadratic curve point for t in 0..64; the result goes to outX and outY.
    public static final void blendPoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        // Quadratic Bezier weights scaled by 64: (64-t)^2 for the start, 2t(64-t) for the control
        // point and t^2 for the end. At t = 32 each product is 1024, giving (p0 + 2*p1 + p2) / 4.
        int tSquared = t * t;
        int invT;
        int invSquared = (invT = 64 - t) * invT;
        int mixMid = invT * t;
        outX = interpolate(x0, x1, x2, mixMid, invSquared, tSquared);
        outY = interpolate(y0, y1, y2, mixMid, invSquared, tSquared);
    }

    public static final void loadPack(String path, int index, boolean keep) throws Exception {
        loadPackRange(path, index, 0, keep);
    }

    /**
     * The entry holds a little-endian count, count end offsets (the start of entry 0 is implicitly
     * 0) and the string bytes, whose total length is the last offset. kind 0, 1 or any other value
     * selects table A, B or C. When keep is true the pack is closed right after reading. The cache
     * is recreated empty so strings are built lazily.
     */
    public static final void loadPackRange(String path, int index, int kind, boolean keep) throws Exception {
        openResource(path);
        seekResource(index);
        entryCount = 0;
        if (kind == 0) {
            stringOffsetsA = null;
            stringBytesA = null;
            entryCount = readIntLE();
            if (stringOffsetsA != null) {
                stringOffsetsA = null;
            }
            stringOffsetsA = new int[entryCount + 1];
            for (int entry = 1; entry < entryCount + 1; ++entry) {
                stringOffsetsA[entry] = readIntLE();
            }
            if (stringBytesA != null) {
                stringBytesA = null;
            }
            stringBytesA = new byte[stringOffsetsA[entryCount]];
            readFully(stringBytesA);
            if (keep) {
                closePack();
            }
            stringCacheA = null;
            if (stringCacheA != null) {
                stringCacheA = null;
            }
            stringCacheA = new String[entryCount];
        } else if (kind == 1) {
            stringOffsetsB = null;
            stringBytesB = null;
            entryCount = readIntLE();
            if (stringOffsetsB != null) {
                stringOffsetsB = null;
            }
            stringOffsetsB = new int[entryCount + 1];
            for (int entry = 1; entry < entryCount + 1; ++entry) {
                stringOffsetsB[entry] = readIntLE();
            }
            if (stringBytesB != null) {
                stringBytesB = null;
            }
            stringBytesB = new byte[stringOffsetsB[entryCount]];
            readFully(stringBytesB);
            if (keep) {
                closePack();
            }
            stringCacheB = null;
            if (stringCacheB != null) {
                stringCacheB = null;
            }
            stringCacheB = new String[entryCount];
        } else {
            stringOffsetsC = null;
            stringBytesC = null;
            entryCount = readIntLE();
            if (stringOffsetsC != null) {
                stringOffsetsC = null;
            }
            stringOffsetsC = new int[entryCount + 1];
            for (int entry = 1; entry < entryCount + 1; ++entry) {
                stringOffsetsC[entry] = readIntLE();
            }
            if (stringBytesC != null) {
                stringBytesC = null;
            }
            stringBytesC = new byte[stringOffsetsC[entryCount]];
            readFully(stringBytesC);
            if (keep) {
                closePack();
            }
            stringCacheC = null;
            if (stringCacheC != null) {
                stringCacheC = null;
            }
            stringCacheC = new String[entryCount];
        }
    }

    public static final String getString(int index) throws Exception {
        return getText(index, 0);
    }

    /**
     * Indexes below the cache length are decoded once as ISO-8859-1 and cached. Larger indexes are
     * decoded as UTF-8 on every call without caching. An empty entry returns null either way.
     */
    public static final String getText(int index, int kind) throws Exception {
        if (kind == 0) {
            if (index < stringCacheA.length) {
                ensureLoaded(index);
                return stringCacheA[index];
            }
            int len;
            if ((len = stringOffsetsA[index + 1] - stringOffsetsA[index]) == 0) {
                return null;
            }
            return new String(stringBytesA, stringOffsetsA[index], len, "UTF-8");
        } else if (kind == 1) {
            if (index < stringCacheB.length) {
                cacheString(index, 1);
                return stringCacheB[index];
            }
            int len;
            if ((len = stringOffsetsB[index + 1] - stringOffsetsB[index]) == 0) {
                return null;
            }
            return new String(stringBytesB, stringOffsetsB[index], len, "UTF-8");
        } else {
            if (index < stringCacheC.length) {
                cacheString(index, 2);
                return stringCacheC[index];
            }
            int len;
            if ((len = stringOffsetsC[index + 1] - stringOffsetsC[index]) == 0) {
                return null;
            }
            return new String(stringBytesC, stringOffsetsC[index], len, "UTF-8");
        }
    }

    public static final void ensureLoaded(int index) throws Exception {
        cacheString(index, 0);
    }

    /**
     * Offsets are read through a 16-bit mask, so they are treated as 0 to 65535. Each byte becomes
     * one character under ISO-8859-1, and an empty entry leaves its cache slot null.
     */
    public static final void cacheString(int index, int kind) throws Exception {
        Object unusedA = null;
        Object unusedB = null;
        Object unusedC = null;
        String[] cache;
        int[] offsets;
        byte[] bytes;
        if (kind == 0) {
            cache = stringCacheA;
            offsets = stringOffsetsA;
            bytes = stringBytesA;
        } else if (kind == 1) {
            cache = stringCacheB;
            offsets = stringOffsetsB;
            bytes = stringBytesB;
        } else {
            cache = stringCacheC;
            offsets = stringOffsetsC;
            bytes = stringBytesC;
        }
        if (index < offsets.length && cache[index] == null) {
            int len = 0;
            if ((len = (offsets[index + 1] & 0xFFFF) - (offsets[index] & 0xFFFF)) == 0) {
                return;
            }
            cache[index] = new String(bytes, offsets[index] & 0xFFFF, len, "ISO-8859-1");
        }
    }

    /**
     * Every slot starts idle (state 0), with no track (-1), an infinite-loop count of 0 and a
     * delay of 20; playSound treats a delay of 0 as "already handled" and returns at once.
     */
    public static final void initMidi(int channels, int presetId) throws Exception {
        // Fixes eight player slots whatever channels is; channels only sizes the MIDI data and
        // length arrays.
        if (players != null) {
            players = null;
        }
        players = new Player[8];
        if (playingIds != null) {
            playingIds = null;
        }
        playingIds = new int[8];
        if (playerTimes != null) {
            playerTimes = null;
        }
        playerTimes = new int[8];
        if (playerStates != null) {
            playerStates = null;
        }
        playerStates = new int[8];
        if (playerDelays != null) {
            playerDelays = null;
        }
        playerDelays = new int[8];
        if (playerLoopCounts != null) {
            playerLoopCounts = null;
        }
        playerLoopCounts = new int[8];
        for (int slot = 0; slot < 8; ++slot) {
            playerStates[slot] = 0;
            playerLoopCounts[slot] = 0;
            playerDelays[slot] = 20;
            playingIds[slot] = -1;
        }
        GloftDEHO.channelCount = channels;
        if (midiData != null) {
            midiData = null;
        }
        midiData = new byte[GloftDEHO.channelCount][];
        if (trackLengths != null) {
            trackLengths = null;
        }
        trackLengths = new int[GloftDEHO.channelCount];
    }

    /**
     * Stops the current track, drops all MIDI data, then stops and closes each player before
     * discarding the slot arrays; initMidi must run again before any more sound calls.
     */
    public static final void releaseMedia() throws Exception {
        stopAllSounds();
        for (int slot = 0; slot < channelCount; ++slot) {
            midiData[slot] = null;
        }
        midiData = null;
        trackLengths = null;
        for (int slot = 0; slot < 8; ++slot) {
            stopSound(slot);
            if (players[slot] != null) {
                players[slot].close();
                players[slot] = null;
            }
        }
        players = null;
        playingIds = null;
        playerTimes = null;
        playerStates = null;
        playerDelays = null;
        playerLoopCounts = null;
    }

    /**
     * Reads entry index of the currently open pack, so the sound pack must be opened first and
     * index must be below channelCount. Negative indexes are ignored.
     */
    public static final void loadSound(int index) throws Exception {
        if (index < 0) {
            return;
        }
        midiData[index] = readResource(index);
    }

    public static final void unloadSound(int index) throws Exception {
        if (index < 0) {
            return;
        }
        midiData[index] = null;
        trackLengths[index] = 0;
    }

    /**
     * Stops the current track first, so only one slot plays at a time. A successfully created
     * player is marked prepared (state 2).
     */
    public static final void playTrack(int trackId, int slot) throws Exception {
        if (currentPlayer != -1) {
            stopSound(currentPlayer);
        }
        if (createPlayer(slot, trackId)) {
            playingIds[slot] = trackId;
            playerStates[slot] = 2;
        }
    }

    /**
     * Returns false if a player already exists in slot dataIndex. The player is realized and
     * prefetched so start can begin with less delay. On any failure the slot is closed and reset
     * to idle.
     */
    private static boolean createPlayer(int slot, int dataIndex) {
        if (players[dataIndex] != null) {
            return false;
        }
        try {
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(midiData[dataIndex]), "audio/midi");
            players[slot].addPlayerListener(midlet);
            if (players[slot] == null) {
                return false;
            }
            players[slot].realize();
            players[slot].prefetch();
            return true;
        } catch (Exception ex) {
            try {
                if (players[slot] != null) {
                    players[slot].close();
                }
            } catch (Exception innerEx) {
            }
            playerStates[slot] = 0;
            playingIds[slot] = -1;
            players[slot] = null;
            return false;
        }
    }

    /**
     * Returns true without playing when the slot's delay is 0. The player is rebuilt unless it
     * already holds this track in state 2 or 3. A loop count of 0 means -1, endless looping in the
     * Mobile Media API. Slots 0 and 7 restart from the beginning. On success the slot becomes
     * current and started.
     */
    public static final boolean playSound(int slot, int extra, int loops) throws Exception {
        if (!GameScreen.gameRunning) {
            return false;
        }
        int index = slot;
        if (playerDelays[index] == 0) {
            return true;
        }
        if (playingIds[index] != slot || playerStates[index] != 2 && playerStates[index] != 3) {
            playTrack(slot, index);
        }
        if (players[index] == null) {
            return false;
        }
        try {
            playerLoopCounts[index] = loops;
            if (playerLoopCounts[index] == 0) {
                players[index].setLoopCount(-1);
            } else {
                players[index].setLoopCount(playerLoopCounts[index]);
            }
            if (slot == 0 || slot == 7) {
                players[index].setMediaTime(0L);
            }
            players[index].start();
        } catch (Exception ex) {
            return false;
        }
        currentPlayer = slot;
        playerStates[index] = 3;
        return true;
    }

    // Plays a track once; ids past the 8 player slots play nothing.
    public static final void playSound(int id) throws Exception {
        if (id < 8) {
            playSound(id, 0, 1);
        }
    }

    /**
     * Leaves the track prepared (state 2) rather than idle and clears any pending resume; it needs
     * a valid currentPlayer.
     */
    public static final void pauseTrack(int timeMs) {
        playerStates[currentPlayer] = 2;
        pendingPlayer = -1;
        stopPlayer(currentPlayer);
    }

    /**
     * Returns true when there is nothing to stop; on a failed stop the player is closed and the
     * slot reset, and false is returned so stopSound keeps no stale id.
     */
    private static boolean stopPlayer(int slot) {
        try {
            if (players != null && players[slot] != null) {
                players[slot].stop();
            }
            return true;
        } catch (Exception ex) {
            players[slot].close();
            players[slot] = null;
            playerStates[slot] = 0;
            playingIds[slot] = -1;
            return false;
        }
    }

    /**
     * Acts only when the current player is actually started. State 4 and pendingPlayer mark it so
     * resumeTrack can restart it.
     */
    public static final void pauseForResume(int timeMs) throws Exception {
        if (currentPlayer == -1 || !isPlayerPlaying(currentPlayer)) {
            return;
        }
        playerStates[currentPlayer] = 4;
        pendingPlayer = currentPlayer;
        stopPlayer(currentPlayer);
    }

    /**
     * Restarts only when a pause recorded a pending player. The loop count is applied again before
     * start, and the 60 ms sleep runs before the slot is marked started.
     */
    public static final void resumeTrack(int timeMs) throws Exception {
        if (playingIds == null) {
            return;
        }
        if (currentPlayer != -1 && players != null && players[currentPlayer] != null) {
            if (pendingPlayer == -1) {
                return;
            }
            if (playerLoopCounts[currentPlayer] == 0) {
                players[currentPlayer].setLoopCount(-1);
            } else {
                players[currentPlayer].setLoopCount(playerLoopCounts[currentPlayer]);
            }
            players[currentPlayer].start();
            Thread.sleep(60L);
            playerStates[currentPlayer] = 3;
        }
    }

    public static final boolean isPlayerPlaying(int slot) throws Exception {
        if (players == null || players[slot] == null) {
            return false;
        }
        // 400 is Player.STARTED in the Mobile Media API.
        if (players[slot].getState() == 400) {
            return true;
        }
        return false;
    }

    /**
     * The state is set to idle even when the slot has no player. The track id is cleared only when
     * stop succeeds, because a failed stop has already reset the slot.
     */
    public static final void stopSound(int slot) throws Exception {
        playerStates[slot] = 0;
        if (players[slot] == null) {
            return;
        }
        if (stopPlayer(slot)) {
            playingIds[slot] = -1;
        }
    }

    public static final void stopAllSounds() throws Exception {
        if (currentPlayer != -1) {
            pauseTrack(0);
        }
    }

    /**
     * The duration is in milliseconds, passed to Display.vibrate.
     */
    public static final void vibrate(int duration) {
        display.vibrate(duration);
    }

    /**
     * At end of media, only slot 7 (when current) is restarted by hand, after which the thread
     * sleeps 50 ms. The check uses currentPlayer, not the player that sent the event; other tracks
     * rely on their loop count.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("endOfMedia")) {
            try {
                if (currentPlayer == 7) {
                    player.start();
                    Thread.sleep(50L);
                }
            } catch (Exception ex) {
            }
        }
    }

}
