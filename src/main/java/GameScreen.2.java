/*
 * Holds the game screen's shared static state and the helpers that move the camera, load sprites,
 * images, fonts and number tables from resources, wrap text, and point an edge arrow at an
 * off-screen objective. The camera helpers share one protocol. World.camX/camY is the current view
 * and lastKey3/lastIndex2 is the pan destination. inputLocked marks a pan in progress, and
 * World.targetX/targetY are set to -10000 whenever the view is snapped. followTarget moves a pan
 * one step per call, so it must be called every frame. Resource loaders call
 * GloftDEHO.openResource before readResource and release afterwards, and their boolean flags
 * decide which of those calls happen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every member is static, so all helpers read and write one shared set of game-screen data.
 */
public final class GameScreen extends Canvas implements Runnable {
    static boolean busy;
    /**
     * Indexed by unit index; pos[0..1] are map coordinates that World.toScreen and
     * World.toMapPixels convert.
     */
    static Unit[] units;
    /**
     * Animation positions x/y are 8.8 fixed point, so the code shifts them right by 8 to get
     * pixels.
     */
    static Animation[] sprites;
    static boolean running;
    /**
     * Pan destination X in map pixels, paired with lastIndex2 for Y; -1 marks no destination after
     * a load that finds no entity.
     */
    static int lastKey3 = -1;
    static int lastIndex2 = -1;
    static int currentLevel = 0;
    /**
     * Rebuilt by initLevel with the same length as units.
     */
    static Sprite[] sprites2;
    /**
     * drawArrow draws entry 5 of this array as the arrow's icon.
     */
    static Animation[] uiSprites;
    static Sprite[] fonts;
    /**
     * Filled only from resource "/6"; images from any other resource go to images2 at the same
     * index.
     */
    static Image[] images;
    static Image[] images2;
    /**
     * While true, followTarget only steps the camera toward lastKey3/lastIndex2 and ignores its
     * mode.
     */
    static boolean inputLocked;
    static int currentPlayer;
    /**
     * With cursorX and bonusValue, these counts set the size of units and sprites2 in initLevel.
     */
    static int slotCount;
    static int cursorX;
    static int bonusValue;
    /**
     * resetCamera uses cameraLeft as camera X and bestScore as camera Y.
     */
    static int cameraLeft;
    static int bestScore;
    static boolean arrowsEnabled;
    /**
     * Packed entries: the low 4 bits hold a type, bits 4 to 9 hold tile Y and bits 10 to 15 hold
     * tile X, as updateOffscreenArrow reads them.
     */
    static short[] cursorWidths;
    /**
     * Set by wrapText to line count times Sprite.lineHeight.
     */
    static int textHeight;
    static int cachedSlotCount;
    /**
     * Pulses between about 0 and 50 as updateOffscreenArrow runs; pulseUp gives the direction.
     */
    static int fadeLevel;
    static boolean pulseUp = false;
    static int slideX = 0;
    /**
     * startSlide stores the slide's start time here and the hold time in holdTicks.
     */
    static int lastKey2 = 0;
    static int holdTicks = 0;
    /**
     * When not -1, the next loadAnimSet adds only this frame; every loadAnimSet call resets it to
     * -1.
     */
    static int lastSceneIndex = -1;
    /**
     * When true, loadAnimSet loads sprite data but skips adding, building and finishing frames.
     */
    static boolean loadingAssets = false;
    /**
     * Read cursor into pixelData that readStreamNumber advances.
     */
    static int readPos;
    /**
     * Triplets of bytes from resource "/32", filled by loadTable.
     */
    static byte[] tableData;
    static boolean dialogPending;
    static boolean dialogShown;
    static int dialogType2;
    static byte[] pixelData;
    static int startTime2;
    /**
     * Target for drawDebugInfo and drawArrow; it must be assigned before they run.
     */
    static Graphics graphics;
    /**
     * drawDebugInfo reports elapsed seconds as clockMillis minus startTime2.
     */
    static long clockMillis;

    // Moves the camera towards its target, or picks a new target depending on the mode.
    static final void followTarget(int mode, int unitIndex) {
        // When World.active is false the camera is left untouched.
        if (!World.active) return;
        int[] screen = {0, 0};
        // The unit's screen position is what mode 0 hands to findHovered and findNearest.
        World.toScreen(units[unitIndex].pos[0], units[unitIndex].pos[1], screen);
        Object placeholder = null;
        short[] slot = null;

        // A pan in progress takes priority over every mode, except while World.loading is set,
        // because the modes below answer loading with an immediate snap.
        if (inputLocked && !World.loading) {
            int dx = lastKey3 - World.camX;
            int dy = lastIndex2 - World.camY;
            // Within 16 pixels the camera snaps and the pan ends, since the fixed 16-pixel step
            // below would otherwise overshoot and swing back and forth.
            int dist; if ((dist = GloftDEHO.sqrt((long)(dx * dx + dy * dy))) < 16) {
                World.camX = lastKey3;
                World.camY = lastIndex2;
                inputLocked = false;
                return;
            }
            // Unit direction in 8.8 fixed point: dividing the shifted offset by the distance gives
            // a vector of length about 256. Example: dx=300, dy=400, dist=500 gives stepX=153 and
            // stepY=204.
            int stepX = (dx << 8) / dist;
            int stepY = (dy << 8) / dist;
            // Scaling by 16 and shifting back moves about 16 pixels per call. In the example,
            // 153*16=2448>>8 adds 9 to camX, and 204*16=3264>>8 adds 12 to camY.
            int moveX = stepX * 16;
            int moveY = stepY * 16;
            World.camX += moveX >> 8;
            World.camY += moveY >> 8;
            return;
        }

        if (mode == 0) {
            int dx = 0;
            int hit = World.findHovered(screen);
            int dy = 0;
            if (World.loading || hit != -1) {
                // Entity rows hold X at [1] and Y at [2]; a new pan starts only when the nearest
                // entity differs from the current destination on both axes.
                int found; if ((found = World.findNearest(screen)) != -1 && (slot = World.entities[found])[1] != lastKey3 && slot[2] != lastIndex2) {
                    lastKey3 = slot[1];
                    lastIndex2 = slot[2];
                    inputLocked = true;
                }
                // While loading, the view jumps straight to the nearest entity. If none was found,
                // slot stays null and the destination is cleared to -1.
                if (World.loading) {
                    World.targetX = -10000;
                    World.targetY = -10000;
                    if (slot != null) {
                        lastKey3 = slot[1];
                        lastIndex2 = slot[2];
                        World.camX = lastKey3;
                        World.camY = lastIndex2;
                    } else {
                        lastKey3 = -1;
                        lastIndex2 = -1;
                    }
                    World.loading = false;
                    return;
                }
            }
        } else if (mode == 1) {
            int[] pos = {0, 0};
            Animation sprite = sprites[unitIndex];
            pos[0] = sprite.x >> 8;
            pos[1] = (sprite.y >> 8) - 20;
            // Tests the sprite's pixel position, raised 20 pixels, against margins near the
            // 320-pixel width and the top and bottom bands.
            if (pos[0] <= 5 || pos[0] >= 315 || pos[1] - 40 <= 5 || pos[1] >= 180) {
                if (arrowsEnabled) {
                    centerCamera(2, false);
                }
            }
            if (World.loading) {
                World.targetX = -10000;
                World.targetY = -10000;
                World.camX = lastKey3;
                World.camY = lastIndex2;
                World.loading = false;
                inputLocked = false;
                return;
            }
        } else if (mode == 2) {
            // Mode 2 pans so the sprite, raised 20 pixels, ends at view centre (160,112); its
            // position is made absolute by adding the camera.
            int[] pos = {0, 0};
            Animation sprite = sprites[unitIndex];
            pos[0] = (sprite.x >> 8) + World.camX;
            pos[1] = (sprite.y >> 8) + World.camY - 20;
            // && binds tighter than ||, so a new destination is set when both axes differ, or
            // always while loading.
            if (lastKey3 != pos[0] - 160 && lastIndex2 != pos[1] - 112 || World.loading) {
                lastKey3 = pos[0] - 160;
                lastIndex2 = pos[1] - 112;
                inputLocked = true;
            }
            if (World.loading) {
                World.targetX = -10000;
                World.targetY = -10000;
                World.camX = lastKey3;
                World.camY = lastIndex2;
                World.loading = false;
                inputLocked = false;
                return;
            }
        }
    }

    /**
     * Same as centerOnWithOffset with no vertical offset.
     */
    static final void centerOn(int unitIndex) {
        centerOnWithOffset(unitIndex, 0);
    }

    /**
     * Places the unit at view centre, shifted yOffset pixels downward on screen. Example: yOffset
     * 20 leaves the unit at screen (160,132).
     */
    static final void centerOnWithOffset(int unitIndex, int yOffset) {
        int[] screen = {0, 0};
        Object placeholder = null;
        World.toMapPixels(units[unitIndex].pos[0], units[unitIndex].pos[1], screen);
        World.camX = screen[0] - 160;
        World.camY = screen[1] - 112 - yOffset;
        // Clearing the World target and ending any pan stops followTarget from dragging the view
        // away again.
        World.targetX = -10000;
        World.targetY = -10000;
        lastKey3 = World.camX;
        lastIndex2 = World.camY;
        inputLocked = false;
    }

    /**
     * Tile coordinates are shifted by 6 (times 64) into map units; toScreen returns view-relative
     * pixels, so the camera is added back to get absolute pixels.
     */
    static final void centerOnTile(int tileX, int tileY, int yOffset) {
        int[] screen = {0, 0};
        World.toScreen(tileX << 6, tileY << 6, screen);
        screen[0] += World.camX;
        screen[1] += World.camY;
        World.targetX = -10000;
        World.targetY = -10000;
        World.camX = screen[0] - 160;
        // The tile ends at screen y 92+yOffset, which is 20 pixels above centre when yOffset is 0.
        World.camY = screen[1] - 112 + 20 - yOffset;
        lastKey3 = World.camX;
        lastIndex2 = World.camY;
        inputLocked = false;
    }

    /**
     * Scrolls the view as little as needed so that a box fits inside the 320x225 view. The box is
     * width wide and centred on the unit, and it reaches height plus 20 pixels above the unit's
     * screen position.
     */
    static final void centerOnEntity(int unitIndex, int width, int height) {
        int left;
        int top;
        height += 20;
        units[unitIndex].refresh();
        left = units[unitIndex].screenPos[0] - width / 2 + World.camX;
        top = units[unitIndex].screenPos[1] - height + World.camY;
        // Example: width 40, unit at screen x 310, camX 0 gives left 290 and a right edge of 330,
        // so camX grows by 10.
        if (left + width >= World.camX + 320) {
            World.camX += left + width - (World.camX + 320);
        } else if (left <= World.camX) {
            World.camX = left;
        }
        if (top + height >= World.camY + 225) {
            World.camY += top + height - (World.camY + 225);
        } else if (top <= World.camY) {
            World.camY = top;
        }
        World.targetX = -10000;
        World.targetY = -10000;
        lastKey3 = World.camX;
        lastIndex2 = World.camY;
        inputLocked = false;
        // Setting World.loading makes the next followTarget call snap instead of pan.
        World.loading = true;
    }

    static final void resetCamera() {
        World.targetX = -10000;
        World.targetY = -10000;
        World.camX = cameraLeft;
        World.camY = bestScore;
        lastKey3 = World.camX;
        lastIndex2 = World.camY;
        inputLocked = false;
    }

    /**
     * Every type-28 entity moves the camera to the entity offset rows after it, so with several
     * markers the last one wins; i+offset must stay inside World.entities.
     */
    static final void snapToMarker(int offset) {
        Object placeholder = null;
        Object placeholder2 = null;
        for (int i = 0; i < World.entityCount; i++) {
            short[] entity;
            if ((entity = World.entities[i])[0] == 28) {
                short[] target;
                World.camX = (target = World.entities[i + offset])[1];
                World.camY = target[2];
                lastKey3 = World.camX;
                lastIndex2 = World.camY;
                World.targetX = -10000;
                World.targetY = -10000;
                inputLocked = false;
            }
        }
    }

    /**
     * With z3, builds sprs[index] from resource entry index, opening name first when z1 and
     * releasing afterwards when z2. Without z3, sprs[index] must already exist. Unless
     * loadingAssets is set, it adds either the single lastSceneIndex frame or frames 0 to
     * frames-1, then builds and finishes the sprite.
     */
    static final void loadAnimSet(int index, int count, Sprite[] sprs, String name, int frames, boolean z1, boolean z2, boolean z3) throws Exception {
        byte[] data;
        if (z3) {
            if (z1) {
                GloftDEHO.openResource(name);
            }
            data = GloftDEHO.readResource(index);
            sprs[index] = new Sprite();
            sprs[index].load(data, 0, frames);
            sprs[index].frameCount = (byte)frames;
        }
        if (!loadingAssets) {
            if (lastSceneIndex != -1) {
                sprs[index].addFrame(lastSceneIndex, 0, -1, -1, lastSceneIndex);
            } else {
                for (int i = 0; i < frames; i++) {
                    sprs[index].addFrame(i, 0, -1, -1, i);
                }
            }
            sprs[index].build();
            sprs[index].finish();
        }
        if (z2 && z3) {
            GloftDEHO.release();
        }
        lastSceneIndex = -1;
    }

    /**
     * Same flag handling as loadAnimSet but for one frame, which lands in slot 0, and without
     * build or finish.
     */
    static final void loadAnimSetSingle(int index, int frame, Sprite[] sprs, String name, boolean z1, boolean z2, boolean z3) throws Exception {
        byte[] data;
        if (z3) {
            if (z1) {
                GloftDEHO.openResource(name);
            }
            data = GloftDEHO.readResource(index);
            sprs[index] = new Sprite();
            sprs[index].load(data, 0, 1);
        }
        sprs[index].addFrame(frame, 0, -1, -1, 0);
        if (z2 && z3) {
            GloftDEHO.release();
        }
    }

    static final void playAnim(int index, int frame, Sprite[] sprs) throws Exception {
        sprs[index].setCount(frame);
    }

    /**
     * Nulls each of the first count entries of cache[frame], then drops the row itself; a null
     * array or sprite is ignored.
     */
    static final void clearAnimFrames(int index, int frame, Sprite[] sprs) {
        if (sprs == null) return;
        if (sprs[index] == null) return;
        for (int i = 0; i < sprs[index].count; i++) {
            if (sprs[index].cache != null && sprs[index].cache != null && sprs[index].cache[frame] != null) {
                sprs[index].cache[frame][i] = null;
            }
        }
        if (sprs[index].cache != null) {
            sprs[index].cache[frame] = null;
        }
    }

    /**
     * The animation is stored at anims[frame] and wraps sprs[index]; it gets flag 32 and starts
     * with frame -1.
     */
    static final void createSprite(int index, int frame, Sprite[] sprs, Animation[] anims) {
        anims[frame] = new Animation(sprs[index], 0, 0, null);
        Animation anim = anims[frame];
        Animation anim2 = anim;
        anim.flags |= 32;
        anim2.frame = -1;
    }

    /**
     * x and y are pixels, stored as 8.8 fixed point; an index beyond anims is skipped. The
     * condition reduces to z1 or not done, so z1 keeps a finished animation advancing.
     */
    static final void drawSprite(Graphics g, int index, int frame, int x, int y, Animation[] anims, boolean z1) {
    if (index < anims.length) {
        anims[index].setFrame(frame);
        anims[index].x = x << 8;
        anims[index].y = y << 8;
        anims[index].draw(g);
        if (z1 || !z1 && !anims[index].isDone()) {
            anims[index].update();
        }
    }
    }

    /**
     * Reads from whichever resource is already open. z1 adds a default frame, and z1 with z2 also
     * builds it.
     */
    static final void loadAnim(int index, Sprite[] sprs, int slot, boolean z1, boolean z2, int frames) throws Exception {
        byte[] data = GloftDEHO.readResource(index);
        sprs[slot] = new Sprite();
        sprs[slot].load(data, 0, frames);
        if (z1) {
            sprs[slot].addFrame(0, 0, -1, -1, 0);
        }
        if (z1 && z2) {
            sprs[slot].build();
        }
    }

    static final void loadAnimCompressed(int index, Sprite[] sprs, int slot, boolean z1, boolean z2) throws Exception {
        byte[] data = GloftDEHO.readResource(index);
        sprs[slot] = new Sprite();
        sprs[slot].loadCompressed(data, 0);
    if (sprs[slot].compressed) {
        int length = sprs[slot].compressedData.length;
        // One mask byte per frame, filled from the compressed records below.
        sprs[slot].mask = new byte[sprs[slot].count];
        // Records of five bytes; set a bit per frame unless flag 0x10 is set.
        for (int i = 0; i < length; i += 5) {
            if ((sprs[slot].compressedData[i + 4] & 16) != 0) {
                continue;
            }
            int frameIndex = sprs[slot].compressedData[i] & 255;
            byte bit = sprs[slot].compressedData[i + 3];
            // Example: a record with byte 0 equal to 3, byte 3 equal to 2 and flag 0x10 clear sets
            // mask[3] |= 4.
            sprs[slot].mask[frameIndex] = (byte)(sprs[slot].mask[frameIndex] | 1 << bit);
        }
        if (z1) {
            sprs[slot].addDefaultFrame(0, 0, -1, -1);
        }
        if (z1 && z2) {
            sprs[slot].build();
        }
        return;
    }
    // Sprites that are not compressed get the same optional default frame and build, without a
    // mask.
    if (z1) {
        sprs[slot].addDefaultFrame(0, 0, -1, -1);
    }
    if (z1 && z2) {
        sprs[slot].build();
    }
    }

    /**
     * Always opens name; z1 releases it before decoding. Resource "/6" fills images, any other
     * fills images2, both at index.
     */
    static final void loadImage(String name, int index, boolean z1) throws Exception {
    GloftDEHO.openResource(name);
    byte[] data = GloftDEHO.readResource(index);
    if (z1) {
        GloftDEHO.release();
    }
    if (name.compareTo("/6") == 0) {
        images[index] = Image.createImage(data, 0, data.length);
        return;
    }
    images2[index] = Image.createImage(data, 0, data.length);
    }

    /**
     * Opens and releases resource "/15" itself, then adds and builds one frame for each of the
     * count glyphs.
     */
    static final void loadFont(int index, int count) throws Exception {
        GloftDEHO.openResource("/15");
        byte[] data = GloftDEHO.readResource(index);
        fonts[index] = new Sprite();
        fonts[index].load(data, 0, count);
        GloftDEHO.release();
        for (int i = 0; i < count; i++) {
            fonts[index].addFrame(i, 0, -1, -1, i);
        }
        fonts[index].build();
        fonts[index].finish();
    }

    /**
     * Maps 'A' to 'Z' to 1 to 26, '0' to '9' to 27 to 36, and each charMap byte to 37 plus its
     * position; all other bytes stay 0. Example: 'C' gives 3 and '5' gives 32.
     */
    static final void initCharTable(int index, Sprite sprite) {
        sprite.charTable = new byte[256];
        for (int c = 65; c <= 90; c++) {
            sprite.charTable[c] = (byte)(c - 65 + 1);
        }
        for (int c = 48; c <= 57; c++) {
            sprite.charTable[c] = (byte)(c - 48 + 26 + 1);
        }
        for (int i = 0; i < charMap.length; i++) {
            sprite.charTable[charMap[i] & 255] = (byte)(37 + i);
        }
    }

    /**
     * Grows a substring one character at a time until its measured width reaches maxWidth, backs
     * up to the last space, emits that line with "\n" and restarts after the space. Example: if
     * "AB C" reaches the width, the line "AB" is emitted and "CD" is the last line. text must have
     * at least one character.
     */
    static final String wrapText(int index, String text, int maxWidth, boolean z1) {
        int start = 0;
        int end = 1;
        String result = "";
        cachedSlotCount = 1;
        do {
            Sprite.underline = z1;
            fonts[index].measure(text.substring(start, end));
            // Underline applies only to this one measurement.
            Sprite.underline = false;
            if (Sprite.textWidth >= maxWidth) {
                if (text.charAt(end) == ' ') {
                    end--;
                }
                for ( ; end >= 0 && text.charAt(end) != ' '; --end);
                if (z1) {
                    Sprite.underline = z1;
                }
                fonts[index].measure(text.substring(start, end));
                result = String.valueOf(result) + text.substring(start, end) + "\n";
                cachedSlotCount++;
                end = (start = end + 1) + 1;
                // Later lines use Sprite.keepSpace in place of the caller's z1.
                z1 = Sprite.keepSpace;
                continue;
            }
            ++end;
        } while (end < text.length());
        String last = String.valueOf(result) + text.substring(start, end);
        // Example: three lines with lineHeight 12 give textHeight 36.
        textHeight = cachedSlotCount * Sprite.lineHeight;
        return last;
    }

    /**
     * Runs the same wrapping loop as wrapText but builds no string; it returns line count times
     * Sprite.lineHeight and also updates cachedSlotCount.
     */
    static final int measureWrappedLines(int index, String text, int maxWidth, boolean z1) {
        int start = 0;
        int end = 1;
        cachedSlotCount = 1;
        do {
            Sprite.underline = z1;
            fonts[index].measure(text.substring(start, end));
            if (Sprite.textWidth >= maxWidth) {
                if (text.charAt(end) == ' ') {
                    end--;
                }
                for ( ; end >= 0 && text.charAt(end) != ' '; --end);
                if (z1) {
                    Sprite.underline = z1;
                }
                fonts[index].measure(text.substring(start, end));
                cachedSlotCount++;
                end = (start = end + 1) + 1;
                z1 = Sprite.keepSpace;
                continue;
            }
            ++end;
        } while (end < text.length());
        return cachedSlotCount * Sprite.lineHeight;
    }

    static final int getSpriteFrame(Animation anim) {
        // frameData holds five-byte records; the unsigned first byte of the selected record is
        // returned. Example: frameIndexes[frame]=4 and offset 1 read byte 25.
        int index = (anim.sprite.frameIndexes[anim.frame] + anim.offset) * 5;
        return anim.sprite.frameData[index] & 255;
    }

    static final void initLevel(int level) throws Exception {
        // slotCount, cursorX and bonusValue must be set before this call, because they size both
        // arrays.
        units = new Unit[1 + slotCount + cursorX + bonusValue];
        if (sprites2 != null) {
            sprites2 = null;
        }
        sprites2 = new Sprite[1 + slotCount + cursorX + bonusValue];
        World.resetView();
        currentLevel = level;
        new World(currentLevel, false, false);
    }

    static final void drawDebugInfo() {
    // Paints a band across the middle of the 320x225 screen showing elapsed seconds and free heap
    // bytes.
    graphics.setClip(0, 0, 320, 225);
    graphics.setColor(255);
    graphics.fillRect(0, 82, 320, 60);
    graphics.setColor(16777215);
    graphics.drawString(new StringBuffer().append("elapsed        ").append(String.valueOf((int)(clockMillis - startTime2) / 1000)).toString(), 10, 97, 20);
    graphics.drawString(new StringBuffer().append("freemem        ").append(String.valueOf(Runtime.getRuntime().freeMemory())).toString(), 10, 117, 20);
    }

    // Reads a decimal number of up to three digits, skipping leading non-digits.
    static final int readNumber() throws Exception {
        Object placeholder = null;
        byte[] digits = new byte[3];
        int count = 0;
        int digit;
        // Skips characters below '0' and ends on the first digit.
        for (digit = -1; digit < 0; digit = GloftDEHO.readDigit() - 48) {
        }
        // Reading stops after three digits or at a character below '0', and that character is
        // consumed too. Example: "7,12" yields 7, then 12 on the next call.
        for ( ; digit >= 0 && count <= 2; count++, digit = GloftDEHO.readDigit() - 48) {
            digits[count] = (byte)digit;
        }
        if (count == 1) return digits[0];
        if (count == 2) return digits[0] * 10 + digits[1];
        if (count == 3) return digits[0] * 100 + digits[1] * 10 + digits[2];
        return 0;
    }

    /**
     * Parses the same way as readNumber but reads pixelData from readPos and leaves readPos just
     * past the character that ended the number.
     */
    static final int readStreamNumber() throws Exception {
    Object placeholder = null;
    byte[] digits = new byte[3];
    int count = 0;
    int digit = -1;
    while (digit < 0) {
        digit = pixelData[readPos++] - 48;
    }
    while (digit >= 0 && count <= 2) {
        digits[count++] = (byte)digit;
        digit = pixelData[readPos++] - 48;
    }
    if (count == 1) return digits[0];
    if (count == 2) return digits[0] * 10 + digits[1];
    if (count == 3) return digits[0] * 100 + digits[1] * 10 + digits[2];
    return 0;
    }

    /**
     * Resource "/32" holds a count followed by count*3 numbers. They are stored as signed bytes,
     * so readers need & 255 for values above 127.
     */
    static final void loadTable() throws Exception {
        GloftDEHO.openResource("/32");
        GloftDEHO.seek(0);
        int count = readNumber();
        if (tableData != null) {
            tableData = null;
        }
        tableData = new byte[count * 3];
        for (int i = 0; i < count * 3; i++) {
            tableData[i] = (byte)readNumber();
        }
        GloftDEHO.release();
    }

    // Draws an arrow at the screen edge pointing to an off-screen target; false if the target is visible.
    static final boolean updateOffscreenArrow() {
        int[] screen = {0, 0};
        Animation anim;
        // Pixel position of the current player's first sprite.
        int unitX = (anim = sprites[units[currentPlayer].spriteIds[0]]).x >> 8;
        int unitY = anim.y >> 8;
        int found = 0;
        for (int i = 0; i < cursorWidths.length; i++) {
            // The first type-5 entry gives the objective tile, lowered 8 pixels. With no such
            // entry, screen stays (0,0), which counts as visible, so no arrow is drawn.
            if ((cursorWidths[i] & 15) == 5) {
                World.toScreen((cursorWidths[i] >> 10 & 63) << 6, (cursorWidths[i] >> 4 & 63) << 6, screen);
                screen[1] += 8;
                break;
            }
        }
        if (screen[0] >= 0 && screen[0] <= 320 && screen[1] >= 0 && screen[1] <= 225) {
            return false;
        }
        int dist; int size;
        // Distance bands choose the size passed to drawArrow: under 166 pixels gives 0, under 333
        // gives 1, anything else gives 2.
        if ((dist = GloftDEHO.sqrt((long)((screen[0] - unitX) * (screen[0] - unitX) + (screen[1] - unitY) * (screen[1] - unitY)))) < 166) {
            size = 0;
        } else if (dist < 333) {
            size = 1;
        } else {
            size = 2;
        }
        // fadeLevel rises by 4 until it reaches 50, then falls by 2 until it reaches 0.
        if (!pulseUp) {
            fadeLevel += 4;
            if (fadeLevel >= 50) {
                pulseUp = true;
            }
        } else {
            fadeLevel -= 2;
            if (fadeLevel <= 0) {
                pulseUp = false;
            }
        }
        // Screen y grows downward, so 1 is up-right, 2 up-left, 3 down-left and 4 down-right. A
        // target exactly level with the unit on either axis leaves 0 and the arrow at (0,20).
        int quadrant = 0;
        if (screen[0] > unitX && screen[1] < unitY) {
            quadrant = 1;
        } else if (screen[0] < unitX && screen[1] < unitY) {
            quadrant = 2;
        } else if (screen[0] < unitX && screen[1] > unitY) {
            quadrant = 3;
        } else if (screen[0] > unitX && screen[1] > unitY) {
            quadrant = 4;
        }
        int arrowX = 0;
        int arrowY = 0;
        int dir = 0;
        int dummy1 = 0;
        int dummy2 = 0;
        switch (quadrant) {
            case 1: {
                // Similar triangles in 1/1024 steps: edgeY is where the line to the target crosses
                // x=320 and edgeX where it crosses y=0. Example: unit (160,100) and target
                // (480,-60) give edgeY 20, so the arrow sits at (317,20) pointing right.
                int edgeY = unitY - 1024 * Math.abs(320 - unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX + 1024 * Math.abs(unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY >= 0) { arrowX = 317; arrowY = edgeY; dummy2 = 0; break; }
                arrowX = edgeX; arrowY = 3; dummy2 = 1; break;
            }
            case 2: {
                // Mirrors case 1 using the left edge x=0, which places the arrow at x=3 pointing
                // left (dir 2).
                int edgeY = unitY - 1024 * Math.abs(unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX - 1024 * Math.abs(unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY >= 0) { arrowX = 3; arrowY = edgeY; dummy2 = 2; break; }
                arrowX = edgeX; arrowY = 3; dummy2 = 1; break;
            }
            case 3: {
                // Crossings use the left edge and the bottom edge y=225; the bottom arrow sits at
                // y=182 pointing down (dir 3).
                int edgeY = unitY + 1024 * Math.abs(unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX - 1024 * Math.abs(225 - unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY <= 225) { arrowX = 3; arrowY = edgeY; dummy2 = 2; break; }
                arrowX = edgeX; arrowY = 182; dummy2 = 3; break;
            }
            case 4: {
                int edgeY = unitY + 1024 * Math.abs(320 - unitX) / Math.abs(screen[0] - unitX) * Math.abs(screen[1] - unitY) / 1024;
                int edgeX = unitX + 1024 * Math.abs(225 - unitY) / Math.abs(screen[1] - unitY) * Math.abs(screen[0] - unitX) / 1024;
                if (edgeY <= 225) { arrowX = 317; arrowY = edgeY; dummy2 = 0; break; }
                arrowX = edgeX; arrowY = 182; dummy2 = 3; break;
            }
        }
        // Shifts the arrow below the top 20-pixel band, matching the area drawArrow clips to.
        arrowY += 20;
        drawArrow(arrowX, arrowY, dummy2, size);
        return true;
    }

    /**
     * dir 0 points right, 1 up, 2 left and 3 down, with the tip at (x,y). Each arrow is a 13-pixel
     * outer triangle, a 9-pixel inner triangle set 2 pixels in, two lines along the base, and
     * uiSprites entry 5 frame 74 just past the base. Drawing is clipped to y 20 to 205, and the
     * full-screen clip is restored afterwards.
     */
    static final void drawArrow(int x, int y, int dir, int size) {
        int unused = 0;
        graphics.setClip(0, 20, 320, 185);
        switch (dir) {
            case 0:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y + 13, x - 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x - 2, y, x - 2 - 9, y + 9, x - 2 - 9, y - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13 - 1, y - 13, x - 13 - 1, y + 13);
                graphics.drawLine(x - 13 - 2, y - 12, x - 13 - 2, y + 12);
                drawSprite(graphics, 5, 74, x - 13 - 3, y, uiSprites, true);
                break;
            case 1:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y + 13, x + 13, y + 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x, y + 2, x - 9, y + 2 + 9, x + 9, y + 2 + 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13, y + 13 + 1, x + 13, y + 13 + 1);
                graphics.drawLine(x - 12, y + 13 + 2, x + 12, y + 13 + 2);
                drawSprite(graphics, 5, 74, x, y + 13 + 3, uiSprites, true);
                break;
            case 2:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x + 13, y + 13, x + 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x + 2, y, x + 2 + 9, y + 9, x + 2 + 9, y - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x + 13 + 1, y - 13, x + 13 + 1, y + 13);
                graphics.drawLine(x + 13 + 2, y - 12, x + 13 + 2, y + 12);
                drawSprite(graphics, 5, 74, x + 13 + 3, y, uiSprites, true);
                break;
            case 3:
                graphics.setColor(16773096);
                graphics.fillTriangle(x, y, x - 13, y - 13, x + 13, y - 13);
                graphics.setColor(16486715);
                graphics.fillTriangle(x, y - 2, x - 9, y - 2 - 9, x + 9, y - 2 - 9);
                graphics.setColor(5117222);
                graphics.drawLine(x - 13, y - 13 - 1, x + 13, y - 13 - 1);
                graphics.drawLine(x - 12, y - 13 - 2, x + 12, y - 13 - 2);
                drawSprite(graphics, 5, 74, x, y - 13 - 3, uiSprites, true);
                break;
        }
        graphics.setClip(0, 0, 320, 225);
    }

    static final void setPending(int state) {
        // Records the dialog type, marks it pending and not yet shown.
        dialogType2 = state;
        dialogPending = true;
        dialogShown = false;
    }

    static final void startSlide(boolean fromLeft, int holdTime) {
        // The slide starts at x 0 from the left or at x 320 from the right, timed from clockMillis
        // cut to an int.
        slideX = fromLeft ? 0 : 320;
        lastKey2 = (int)clockMillis;
        holdTicks = holdTime;
    }
}
