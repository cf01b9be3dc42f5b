/*
 * Loads an isometric level from resource packs into shared static tables and draws it every frame.
 * loadMap does the decoding: the level's tile maps, its tile-set records and its actor records. It
 * then builds a walk grid that links cells to actors and caches each actor's footprint size and
 * bounds; the constructor then creates and places the units. renderFrame keeps the tile layers and
 * static actors in a wrap-around off-screen buffer, repaints only the strips that come into view
 * on small scrolls, copies the buffer to the screen in four pieces, then draws animated actors,
 * units and top-most actors on top. The route methods turn packed step data into route tiles,
 * nodes and object slots that movement code queries. loadLevelData must run before loadMap, and
 * loadMap before any drawing or route call.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelBuilder {
    /**
     * Sprite slots: 0 holds the foreground tile modules, 1 the background tile modules, and 3 +
     * type the sprite of each actor type 0-25 the current level uses.
     */
    public static Sprite[] layers;
    /**
     * One Actor per record in actorDefs, same index; entries for marker records (type 26 or above)
     * stay null.
     */
    public static Actor[] actors;
    /**
     * Raised when a level is built and whenever an actor's tile or position is changed here.
     */
    public static boolean dirty = false;
    /**
     * Actor records read by loadMap. Fields used here: 0 type (26 and above are markers with no
     * sprite), 1 and 2 world x and y, 3 animation, 4 palette, 5 and 6 tile column and row after
     * loadMap, 7 the key findNthActor matches, 8 flip flag, 9 value 1 hides the actor while
     * Game.gameMode is 41, 10 non-zero when the actor is drawn at Game.movablePositions.
     */
    public static short[][] actorDefs;
    public static int actorCount;
    public static Graphics bufferGraphics;
    /**
     * Tile-set records of 90 bytes: 15 foreground triples (module, palette, kind) then 15
     * background triples (module, palette, vertical offset); tile value t uses triple t - 1, so
     * tile 0 means empty.
     */
    public static byte[] levelData;
    /**
     * Three bytes per level: foreground map index, background map index, tile-set index.
     */
    public static byte[] mapTable;
    /**
     * Decoded tile maps, only the current level's two filled; each begins with a column byte and a
     * row byte, followed by one byte per tile.
     */
    public static byte[][] tileMaps;
    /**
     * One cell per foreground tile. Low two bits: 0 walkable, 1 blocked terrain, 2 holds an actor
     * slot whose index is in bits 2-10.
     */
    public static short[] walkGrid;
    /**
     * Two entries per slot, each an actor index or -1, so 600 entries give 300 slots.
     */
    public static short[] cellActors;
    /**
     * Off-screen image used as a ring buffer for layers 0-2; made once at bufferWidth by
     * bufferHeight and kept across levels.
     */
    public static Image buffer;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * After loadMap the foreground map keeps the tile id in each byte's low nibble and an edge
     * decoration index plus one in the high nibble.
     */
    public static byte[] foregroundTiles = null;
    public static byte[] backgroundTiles = null;
    public static int tileCols = -1;
    public static int mapRows = -1;
    public static int gridCols;
    public static int gridRows;
    public static int originY;
    /**
     * Isometric axis vectors: with them a step in column moves right and down on screen and a step
     * in row moves left and down.
     */
    public static int[] isoX = {32, 32};
    public static int[] isoY = {-32, 32};
    public static int foregroundMap;
    public static int backgroundMap;
    public static int tileSetIndex;
    public static int levelDataOffset;
    /**
     * World pixel position shown at the viewport's top-left corner.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Scroll position the buffer was last painted for; the far-off start makes the first
     * renderFrame repaint the whole buffer.
     */
    public static int prevScrollX = -10000;
    public static int prevScrollY = -10000;
    public static byte[] actorTypeData = null;
    /**
     * Tile indices of the view's four corners, rewritten by every drawTileLayer call.
     */
    public static int[] cornerTopLeft;
    public static int[] cornerTopRight;
    public static int[] cornerBottomRight;
    public static int[] cornerBottomLeft;
    /**
     * Per visible tile row, first and last column in 8.8 fixed point; 32 entries cap the rows one
     * drawTileLayer call can cover.
     */
    public static int[] rowStart;
    public static int[] rowEnd;
    /**
     * Clip rectangle of the current drawTileLayer call, also tested by drawPixelRegion.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    /**
     * Indices of single-frame, non-animated actors on screen this frame, rebuilt by renderFrame;
     * room for 80.
     */
    public static short[] staticActors;
    public static int staticActorCount;
    public static boolean debugBounds;
    /**
     * Per tile id 1-15 (index id - 1), copies of the levelData triples so drawing avoids offset
     * arithmetic.
     */
    public static byte[] fgModules;
    public static byte[] fgPalettes;
    public static byte[] bgModules;
    public static byte[] bgPalettes;
    public static byte[] bgOffsets;
    public static byte[] fgKinds;
    /**
     * Footprint width and height per actor from actorTypeData; width 6 and width 7 actors are
     * drawn in their own passes in renderFrame.
     */
    public static byte[] actorSizeX;
    public static byte[] actorSizeY;
    /**
     * Each actor's box in world pixels (left, top, right, bottom), from getBounds with the 8-bit
     * fraction dropped.
     */
    public static int[][] actorBounds;
    public static int frameLeft;
    public static int frameTop;
    public static int frameWidth;
    /**
     * One short per walk cell packing up to four unit indices, one per nibble; zero means no unit.
     */
    public static short[] occupancyFlags;
    public static boolean pathFound;
    public static boolean searchHit;
    public static boolean searchFlag;
    /**
     * Scroll animation: 0 and 1 target, 2 and 3 start (both scaled by 64), 4 duration, 5 elapsed
     * time; clearing scrollDone starts it.
     */
    public static int[] scrollAnim;
    public static boolean scrollDone;
    public static byte[][][] shapePoints;
    public static int spawnCycleBase;
    public static int spawnCycle;
    public static byte[] enabledFlags;
    public static byte[] rangePair;
    public static byte[] byteTable;
    public static boolean optionFlag;
    public static byte[] thresholds;
    public static int stageId;
    /**
     * Route tiles packed as column << 8 | row; zero marks a removed entry.
     */
    public static short[] routeTiles;
    /**
     * Route node tiles in the same packing; routeNodeSegment holds the segment that continues from
     * each node.
     */
    public static short[] routeNodes;
    public static byte[] routeNodeSegment;
    public static int startTileX;
    public static int startTileY;
    public static byte[] emptyMarker;
    /**
     * Per segment, shorts whose low byte indexes routeSteps and whose high byte names the segment
     * starting where that step ends.
     */
    public static short[][] routeSegments;
    /**
     * Step bytes: bits 5-7 direction, bits 0-4 length.
     */
    public static byte[] routeSteps;
    public static byte[][] slotPositions;
    public static byte[][] spawnPositions;
    /**
     * Bytes 0-4 are slot-type thresholds, 5 the slot count, 6 the segment count, 7 the step count.
     */
    public static byte[] routeInfo;
    public static byte spawnCount;
    public static int playerTileX;
    public static int playerTileY;
    /**
     * Index of the player marker actor, set by FindPlayerActor; playerActor + 1 is its trail
     * marker.
     */
    public static int playerActor;
    public static int specialActor;
    public static int emitterWidth;
    public static int emitterHeight;
    /**
     * One packed state per route tile: bit 0 flipped, bits 1-6 segment, 7-12 step, 13-15
     * direction, 16-23 steps left, 24-31 move count.
     */
    public static int[] routeStates;

    static {
        int[][] anchorOffsets = {{0, 5}, {0, 5}, {16, 5}, {0, 2}, {0, 2}, {-6, 5}, {0, -61}, {0, 5}, {0, -59}};
        int[] originA = {0, 0};
        int[] originB = {0, 0};
        cornerTopLeft = new int[]{0, 0};
        cornerTopRight = new int[]{0, 0};
        cornerBottomRight = new int[]{0, 0};
        cornerBottomLeft = new int[]{0, 0};
        rowStart = new int[32];
        rowEnd = new int[32];
        staticActors = new short[80];
        debugBounds = false;
        // The scroll animation starts idle; renderFrame skips it while scrollDone is true.
        scrollAnim = new int[]{-1, -1, -1, -1, 0, 0};
        scrollDone = true;
        shapePoints = new byte[][][]{{{5, 37}, {17, 35}, {33, 37}, {29, 45}, {21, 51}, {7, 51}},
                {{10, 16}, {30, 22}, {34, 10}, {36, 16}, {38, 26}, {24, 20}, {14, 30}},
                {{21, 32}, {31, 26}, {45, 28}, {39, 38}, {31, 44}, {19, 54}, {15, 40}},
                {{8, 18}, {10, 6}, {22, 10}, {24, 20}, {20, 30}, {10, 28}}};
        enabledFlags = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        rangePair = new byte[]{9, 21};
        byteTable = new byte[]{-125, -57, 73, -51, -111, 85};
        thresholds = new byte[]{7, 11, 13, 20};
        emptyMarker = new byte[]{-1};
        routeSegments = null;
        routeSteps = null;
        slotPositions = null;
        spawnPositions = null;
        routeInfo = new byte[8];
        spawnCount = 1;
    }

    /**
     * Reads the shared tables from pack "/16": entry 0 gives the level count and its 90-byte
     * records, entry 1 the map count and three bytes per level, and entry 2 becomes actorTypeData.
     * Any exception ends loading silently, leaving later tables unset. layers is replaced with an
     * empty array on each call.
     */
    public static final void loadLevelData() {
        if (rowStart == null) {
            rowStart = new int[32];
        }
        if (rowEnd == null) {
            rowEnd = new int[32];
        }
        layers = new Sprite[35];
        try {
            GloftDEHO.openPack("/16");
            GloftDEHO.openEntry(0);
            int levelCount;
            int size;
            levelData = new byte[size = (levelCount = GloftDEHO.readByte()) * 90];
            GloftDEHO.readBytes(levelData, 0, size);
            GloftDEHO.openEntry(1);
            int mapCount;
            mapTable = new byte[(mapCount = GloftDEHO.readByte()) * 3];
            GloftDEHO.readBytes(mapTable, 0, mapTable.length);
            loadActorTypeData();
            GloftDEHO.closePack();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads a palette block from the open pack: a colour count, a palette count, then that many
     * 16-bit colours per palette, each turned into 4444 ARGB by toRgb444. Exceptions are
     * swallowed, so the layer keeps whatever palettes were read before the failure.
     */
    public static final void loadLayerData(int layerIndex, Sprite layer) {
        try {
            GloftDEHO.openEntry(layerIndex);
            int colorCount = GloftDEHO.readByte();
            int paletteCount = GloftDEHO.readByte();
            layer.paletteCount = paletteCount;
            for (int p = 0; p < paletteCount; p++) {
                layer.palettes[p] = new short[colorCount];
                for (int c = 0; c < colorCount; c++) {
                    layer.palettes[p][c] = toRgb444(GloftDEHO.readShort());
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * loadMap first decodes the map and actors, then spawnPlayers creates and places the units on
     * them. The buffer is made only on the first construction, so bufferWidth and bufferHeight
     * must be set before it.
     */
    public LevelBuilder(int levelIndex, boolean isFirstLoad, boolean fromBattle) throws Exception {
        new StringBuffer().append(" -----------------> AT LEVEL BUILD START mapIndex=").append(levelIndex).toString();
        loadMap(levelIndex);
        spawnPlayers(isFirstLoad, fromBattle);

        dirty = true;

        if (buffer == null) {
            buffer = Image.createImage(bufferWidth, bufferHeight);
        }
    }

    /**
     * Rebuilds every per-level table for levelIndex. The order matters: records are read before
     * sprites so that only the used types load. Sprites load before Actors are created. The edge
     * pass runs before walkGrid is built, and walkGrid exists before actors are linked into slots.
     */
    public static final void loadMap(int levelIndex) throws Exception {
        // Old actors and type sprites are dropped first; slots 0 and 1 keep their Sprite objects,
        // which are unloaded here and refilled below.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
        }
        if (layers != null) {
            for (int i = 3; i < layers.length; i++) {
                layers[i] = null;
            }
            if (layers[0] != null) {
                layers[0].unload();
            }
            if (layers[1] != null) {
                layers[1].unload();
            }
        }

        // For example, level 4 reads mapTable bytes 12, 13 and 14.
        int tableIndex = 3 * levelIndex;
        foregroundMap = mapTable[tableIndex + 0];
        backgroundMap = mapTable[tableIndex + 1];
        tileSetIndex = mapTable[tableIndex + 2];
        GloftDEHO.openPack("/16");
        GloftDEHO.openEntry(3);
        int mapCount;
        tileMaps = new byte[mapCount = GloftDEHO.readByte()][];
        // Maps lie one after another, so every map up to backgroundMap is read in turn and the
        // unneeded ones skipped; packedSize halves the tile count, e.g. a 10 by 12 map takes 60
        // bytes.
        for (int map = 0; map <= backgroundMap; map++) {
            int cols = GloftDEHO.readByte();
            int rows = GloftDEHO.readByte();
            int packedSize = cols * rows >> 1;
            if (map != foregroundMap && map != backgroundMap) {
                GloftDEHO.skip(packedSize);
            } else {
                int pos = 0;
                tileMaps[map] = new byte[cols * rows + 2];
                tileMaps[map][pos++] = (byte) cols;
                tileMaps[map][pos++] = (byte) rows;
                // Two tiles are packed into each byte, one per nibble.
                for (int b = 0; b < packedSize; b++) {
                    int packed = GloftDEHO.readByte();
                    tileMaps[map][pos++] = (byte) (packed >> 4 & 0xf);
                    tileMaps[map][pos++] = (byte) (packed & 0xf);
                }
            }
        }
        GloftDEHO.closePack();
        // The tile-set index, not the level index, selects the 90-byte record.
        levelDataOffset = tileSetIndex * 90;
        GloftDEHO.openPack("/17");
        // Pack "/17" supplies the foreground and background tile sprites, then their palette
        // blocks from entries 3 and 1.
        Game.loadSpriteFlags(2, layers, 0, false, false, 256);
        loadLayerData(3, layers[0]);
        Game.loadSpriteFlags(0, layers, 1, false, false, 256);
        loadLayerData(1, layers[1]);
        GloftDEHO.closePack();

        // Images are built only for modules the tile set uses; module 255 means the tile has none,
        // and palette 255 falls back to palette 0.
        for (int t = 0; t < 15; t++) {
            int palette = levelData[levelDataOffset + t * 3 + 1] & 0xff;
            int module = levelData[levelDataOffset + t * 3 + 0] & 0xff;
            if (palette == 255) {
                palette = 0;
            }
            if (module != 255) {
                layers[0].buildModuleImages(palette, module, module, -1, palette);
            }
        }
        for (int t = 0; t < 15; t++) {
            int palette = levelData[levelDataOffset + 45 + t * 3 + 1] & 0xff;
            int module = levelData[levelDataOffset + 45 + t * 3 + 0] & 0xff;
            if (palette == 255) {
                palette = 0;
            }
            if (module != 255) {
                layers[1].buildModuleImages(palette, module, module, -1, palette);
            }
        }

        layers[0].finishLoading();
        layers[0].freeRaw();
        layers[1].finishLoading();
        layers[1].freeRaw();
        byte[] grid = tileMaps[foregroundMap];
        int gridWidth = grid[0] & 0xff;
        int gridHeight = grid[1] & 0xff;
        gridCols = gridWidth;
        gridRows = gridHeight;
        // With the default axes this is (rows + columns) * 8 + 48; e.g. 10 columns and 12 rows
        // give 176 + 48 = 224.
        originY = (gridHeight * isoX[1] + gridWidth * isoY[1]) * 16 >> 6;
        originY += 48;
        // Actor files hold 13 levels per pack, e.g. level 27 reads entry 1 of pack "/20".
        GloftDEHO.openPack(new StringBuffer().append("/").append(String.valueOf(18 + levelIndex / 13)).toString());
        actorDefs = new short[256][];
        GloftDEHO.openEntry(levelIndex % 13);
        actorCount = 0;
        int length;
        // Each record starts with a length whose low byte counts its 16-bit fields, read low byte
        // first; a length of zero or less ends the list, and at most 256 records fit.
        while ((length = GloftDEHO.readLength()) > 0) {
            int fieldCount = length & 0xff;
            actorDefs[actorCount] = new short[fieldCount];
            for (int f = 0; f < fieldCount; f++) {
                actorDefs[actorCount][f] = (short) (GloftDEHO.readByte() | GloftDEHO.readByte() << 8);
            }
            actorCount++;
        }
        GloftDEHO.closePack();

        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
        }
        actors = null;
        actors = new Actor[actorCount];
        // Flags each sprite type 0-25 that some record needs, so only those sprites are loaded.
        byte[] usedTypes = new byte[26];
        for (int index = 0; index < actorCount; index++) {
            short type;
            boolean isMarker = (type = actorDefs[index][0]) >= 26;
            if (!isMarker) {
                usedTypes[type] = 1;
            }
        }

        int pack = 0;
        // Types come nine to a pack: 0-8 from "/21", 9-17 from "/22", 18-25 from "/23"; the entry
        // inside the pack is type - pack * 9, e.g. type 11 is entry 2 of "/22".
        for (int type = 0; type < usedTypes.length; type++) {
            if (type % 9 == 0) {
                switch (pack = type / 9) {
                    case 0:
                        GloftDEHO.openPack("/21");
                        break;
                    case 1:
                        GloftDEHO.openPack("/22");
                        break;
                    case 2:
                        GloftDEHO.openPack("/23");
                        break;
                    case 3:
                        GloftDEHO.openPack("/24");
                        break;
                    default:
                        break;
                }
            }
            if (usedTypes[type] == 1) {
                Game.loadSprite(type - pack * 9, layers, 3 + type, false, false);
                Sprite sprite = layers[3 + type];
                // Colour 0 of every palette is zeroed, which in the 4444 format has zero alpha and
                // so draws transparent.
                for (int p = 0; p < sprite.palettes.length; p++) {
                    if (sprite.palettes[p] != null) {
                        sprite.palettes[p][0] = 0;
                    }
                }
            }
        }
        GloftDEHO.closePack();

        for (int index = 0; index < actorCount; index++) {
            short type;
            boolean isMarker = (type = actorDefs[index][0]) >= 26;
            if (!isMarker) {
                Sprite sprite = layers[3 + type];
                short x = actorDefs[index][1];
                short y = actorDefs[index][2];
                actors[index] = new Actor(sprite, x, y, null);
                actors[index].setAnimation(actorDefs[index][3]);
                if (actorDefs[index][8] == 1) {
                    actors[index].flags = 1;
                }
                int frameCount = actors[index].sprite.getFrameCount(actors[index].animation);
                actors[index].frameTime = 0;
                // Starting at x mod frame count spreads the phases of identical actors; e.g. x 37
                // with 4 frames starts at frame 1.
                actors[index].frame = x % frameCount;
                int palette;
                // A negative palette picks a random palette and animation and writes both back, so
                // later footprint lookups through field 3 see the animation actually shown.
                if ((palette = actorDefs[index][4]) < 0) {
                    palette = GloftDEHO.random(0, actors[index].sprite.paletteCount);
                    actorDefs[index][4] = (short) palette;
                    int animation = GloftDEHO.random(0, actors[index].sprite.animFrameCounts.length);
                    actorDefs[index][3] = (short) animation;
                    actors[index].setAnimation(animation);
                }
                // Palette images are built once per sprite and palette and shared by every actor
                // using them.
                if (sprite.paletteImages == null || sprite.paletteImages[palette] == null) {
                    sprite.buildPaletteImages(palette, 0, -1, -1);
                }
                actors[index].animated = false;
            }
        }

        for (int i = 3; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].finishLoading();
            }
        }

        foregroundTiles = tileMaps[foregroundMap];
        backgroundTiles = tileMaps[backgroundMap];
        tileCols = foregroundTiles[0];
        mapRows = foregroundTiles[1];

        // Edge pass: each non-empty foreground tile gets a decoration from its kind and
        // neighbours, stored plus one in the high nibble so 0 means none. Neighbour reads mask
        // with 0xf because cells already visited carry their new high nibble.
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < tileCols; col++) {
                int pos = 2 + col + row * tileCols;
                int left = 0;
                int right = 0;
                int below = 0;
                if (col < tileCols - 1) {
                    right = foregroundTiles[pos + 1] & 0xf;
                }
                if (col > 0) {
                    left = foregroundTiles[pos - 1] & 0xf;
                }
                if (row < mapRows - 1) {
                    below = foregroundTiles[pos + tileCols] & 0xf;
                }
                int tile = foregroundTiles[pos] & 0xf;
                int edge = -1;
                if (tile != 0) {
                    int kind;
                    // Kind 1 gives 5 with nothing below and 6 otherwise, cancelled by a kind-2
                    // tile on the left; kind 2 gives 7 with nothing to the right and 8 otherwise,
                    // cancelled by a kind-1 tile on the right.
                    if ((kind = levelData[levelDataOffset + (tile - 1) * 3 + 2] & 0xff) == 1) {
                        if (below == 0) {
                            edge = 5;
                        } else {
                            edge = 6;
                        }
                        int neighbor;
                        int neighborKind;
                        if (col > 0 && (neighbor = foregroundTiles[pos - 1] & 0xf) > 0
                                && (neighborKind = levelData[levelDataOffset + (neighbor - 1) * 3 + 2] & 0xff) == 2) {
                            edge = -1;
                        }
                    } else if (kind == 2) {
                        if (right == 0) {
                            edge = 7;
                        } else {
                            edge = 8;
                        }
                        int neighbor;
                        int neighborKind;
                        if (col < tileCols - 1 && (neighbor = foregroundTiles[pos + 1] & 0xf) > 0
                                && (neighborKind = levelData[levelDataOffset + (neighbor - 1) * 3 + 2] & 0xff) == 1) {
                            edge = -1;
                        }
                    } else if (tile < 14) {
                        int open;
                        if ((open = countOpenNeighbors(col, row)) == 2) {
                            edge = 0;
                        } else if (open == 3) {
                            if (right == 0 && left != 0) {
                                edge = 2;
                            } else {
                                edge = 1;
                            }
                        }
                    } else if (tile == 14) {
                        edge = 4;
                    } else if (tile == 15) {
                        edge = 3;
                    }
                }
                edge++;
                // The edge decoration index goes into the high nibble.
                foregroundTiles[pos] = (byte) (tile | edge << 4);
            }
        }

        // Both grids are sized from the foreground map; cellActors gives room for 300 slots.
        walkGrid = new short[gridCols * gridRows];
        occupancyFlags = new short[gridCols * gridRows];
        cellActors = new short[600];

        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                int blocked = 0;
                int tile;
                // A cell is blocked when it is empty or its tile kind is non-zero; grid is the
                // foreground map, masked because it now carries edge bits.
                if ((tile = grid[2 + col + row * gridCols] & 0xf) == 0 || (levelData[levelDataOffset + (tile - 1) * 3 + 2] & 0xff) != 0) {
                    blocked = 1;
                }
                walkGrid[col + row * gridCols] = (short) blocked;
            }
        }

        int nextSlot = 0;
        for (int i = 0; i < cellActors.length; i++) {
            cellActors[i] = -1;
        }

        for (int index = 0; index < actorCount; index++) {
            short type;
            boolean isMarker = (type = actorDefs[index][0]) >= 26;
            int width = -1;
            int height = -1;
            if (!isMarker) {
                short animation = actorDefs[index][3];
                // Footprint comes from actorTypeData for the record's animation; widths above 4
                // and all markers collapse to a single cell.
                width = readRouteEntry(type, 1, animation);
                height = readRouteEntry(type, 2, animation);
            }
            if (width > 4 || isMarker) {
                width = 1;
                height = 1;
            }
            boolean flipped = !isMarker && actorDefs[index][8] == 1;
            int[] tilePos = {0, 0};
            // Stored tile coordinates are swapped and shifted by one, so afterwards field 5 is the
            // column and field 6 the row; e.g. 3 and 8 become column 9, row 4.
            if (!isMarker && actorDefs[index][5] != -1 && actorDefs[index][6] != -1) {
                tilePos[0] = actorDefs[index][6];
                tilePos[1] = actorDefs[index][5];
                tilePos[0]++;
                tilePos[1]++;
                if (!isMarker) {
                    actorDefs[index][5] = (short) tilePos[0];
                    actorDefs[index][6] = (short) tilePos[1];
                }
            } else {
                // Without stored coordinates the tile comes from the world position, nudged 16
                // right and 8 up for markers or 8 sideways by flip for sprites; marker records are
                // not updated.
                int worldX = actorDefs[index][1];
                int worldY = actorDefs[index][2];
                if (isMarker) {
                    worldX += 16;
                    worldY -= 8;
                } else if (flipped) {
                    worldX -= 8;
                } else {
                    worldX += 8;
                }
                worldToTile(worldX, worldY, tilePos);
                tilePos[0] >>= 6;
                tilePos[1] >>= 6;
                if (!isMarker) {
                    actorDefs[index][5] = (short) tilePos[0];
                    actorDefs[index][6] = (short) tilePos[1];
                }
            }

            // Each walk cell marked 2 holds a slot with up to two actors in cellActors.
            for (int h = 0; h < height; h++) {
                for (int w = 0; w < width; w++) {
                    int cellX;
                    int cellY;
                    // Flipped footprints extend toward lower columns and higher rows; others
                    // toward higher columns and lower rows, with the h and w loops on swapped
                    // axes.
                    if (flipped) {
                        cellX = tilePos[0] - w;
                        cellY = tilePos[1] + h;
                    } else {
                        cellX = tilePos[0] + h;
                        cellY = tilePos[1] - w;
                    }
                    if (cellX >= 0 && cellX < gridCols && cellY >= 0 && cellY < gridRows) {
                        short cell = walkGrid[cellX + cellY * gridCols];
                        int used = 0;
                        int slot;
                        // A cell that already has a slot takes this actor as its second entry, and
                        // a full slot skips the cell; otherwise a new slot is used. Writing 2 also
                        // replaces a terrain-blocked value, leaving blocking to isBlockedFor.
                        if ((cell & 3) == 2) {
                            slot = (cell & 0x7fc) >> 2;
                            for (int k = 0; k < 2; k++) {
                                if (cellActors[slot * 2 + k] != -1) {
                                    used++;
                                }
                            }
                            if (used > 1) {
                                continue;
                            }
                        } else {
                            slot = nextSlot++;
                        }
                        for (int k = 0; k < 2; k++) {
                            if (cellActors[slot * 2 + k] == -1) {
                                // Only the low 8 bits of the actor index are stored.
                                cellActors[slot * 2 + k] = (short) (index & 0xff);
                                break;
                            }
                        }
                        walkGrid[cellX + cellY * gridCols] = (short) (2 | slot << 2);
                    }
                }
            }
        }

        fgModules = new byte[15];
        fgPalettes = new byte[15];
        bgModules = new byte[15];
        bgPalettes = new byte[15];
        bgOffsets = new byte[15];
        fgKinds = new byte[15];

        for (int t = 0; t < 15; t++) {
            fgModules[t] = (byte) (levelData[levelDataOffset + t * 3 + 0] & 0xff);
            fgPalettes[t] = (byte) (levelData[levelDataOffset + t * 3 + 1] & 0xff);
            bgModules[t] = (byte) (levelData[levelDataOffset + 45 + t * 3 + 0] & 0xff);
            bgPalettes[t] = (byte) (levelData[levelDataOffset + 45 + t * 3 + 1] & 0xff);
            bgOffsets[t] = levelData[levelDataOffset + 45 + t * 3 + 2];
            fgKinds[t] = (byte) (levelData[levelDataOffset + t * 3 + 2] & 0xff);
        }

        actorSizeX = new byte[actorCount];
        actorSizeY = new byte[actorCount];
        actorBounds = new int[actorCount][];

        // Bounds are taken with the actor at its world position in 8.8 fixed point, so actorBounds
        // holds world pixels.
        for (int index = 0; index < actorCount; index++) {
            short[] def = actorDefs[index];
            Actor actor = actors[index];
            if (def[0] < 26) {
                actorSizeX[index] = (byte) readRouteEntry(def[0], 1, def[3]);
                actorSizeY[index] = (byte) readRouteEntry(def[0], 2, def[3]);
                actor.x = def[1] << 8;
                actor.y = def[2] << 8;
                int[] bounds = actor.getBounds();
                actorBounds[index] = new int[4];
                actorBounds[index][0] = bounds[0] >> 8;
                actorBounds[index][1] = bounds[1] >> 8;
                actorBounds[index][2] = bounds[2] >> 8;
                actorBounds[index][3] = bounds[3] >> 8;
            }
        }
    }

    /**
     * Drops per-level arrays and actors; layers 0 and 1 keep their objects but unload their
     * content, while actorDefs, tileMaps and the route tables stay set.
     */
    public static final void releaseLevel() {
        walkGrid = null;
        cellActors = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = null;
            }
        }

        actors = null;
        if (layers != null) {
            for (int i = 3; i < layers.length; ++i) {
                layers[i] = null;
            }

            if (0 < layers.length && layers[0] != null) {
                layers[0].unload();
            }

            if (1 < layers.length && layers[1] != null) {
                layers[1].unload();
            }
        }

        fgModules = null;
        fgPalettes = null;
        bgModules = null;
        bgPalettes = null;
        bgOffsets = null;
        fgKinds = null;
        actorSizeX = null;
        actorSizeY = null;
        actorBounds = null;
        bufferGraphics = null;
    }

    /**
     * Turns a colour with one alpha bit and three 5-bit channels into 4444 ARGB: alpha becomes 0
     * or 15 and each channel is scaled by 15/31 with truncation. 0xFFFF stays 0xFFFF; a red of 16
     * becomes 16 * 15 / 31 = 7.
     */
    public static final short toRgb444(int rgb1555) {
        return (short) ((rgb1555 >> 15 & 1) * 15 << 12 | (rgb1555 >> 10 & 31) * 15 / 31 << 8 | (rgb1555 >> 5 & 31) * 15 / 31 << 4 | (rgb1555 >> 0 & 31) * 15 / 31);
    }

    /**
     * Resets the clip to the map viewport, 176 by 180 pixels starting 14 pixels down, after
     * drawing that narrowed or widened it.
     */
    public static final void drawOverlay(Graphics graphics) {
        Game.setClip(graphics, 0, 14, 176, 180);
    }

    /**
     * Returns the first record of the given type whose animation field equals variant, or of any
     * animation when variant is -1; -1 if none.
     */
    public static final int findActorIndex(int type, int variant) {
        for (int i = 0; i < actorCount; ++i) {
            if (actorDefs[i][0] == type) {
                if (variant == -1) {
                    return i;
                }

                if (actorDefs[i][3] == variant) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Converts a marker's world position, offset 16 right and 8 up, into 1/64-tile units snapped
     * inside its tile: low six bits cleared, then 31 added, so 200 (tile 3) becomes 223, near the
     * tile's centre.
     */
    public static final void getActorPosition(int index, int[] output) {
        worldToTile(actorDefs[index][1] + 16, actorDefs[index][2] - 8, output);
        output[0] &= ~0x3f;
        output[1] &= ~0x3f;
        output[0] += 31;
        output[1] += 31;
    }

    /**
     * Same as tileToWorld, made relative to the current scroll so the result is in view pixels.
     */
    public static final void worldToScreen(int tileX, int tileY, int[] result) {
        tileToWorld(tileX, tileY, result);
        result[0] -= scrollX;
        result[1] -= scrollY;
    }

    /**
     * Inputs are in 1/64-tile units and both axes add their isoX/isoY parts. Tile (2,1), given as
     * 128 and 64, gives x = originX + 16 and y = 24 + 40 = 64. originX is half the map's row count
     * times 32, which keeps row-heavy tiles from going negative.
     */
    public static final void tileToWorld(int tileX, int tileY, int[] result) {
        int originX = mapRows * 32 / 2;
        int originOffsetX = 0;
        int isoBasedX = (tileX * isoX[0] + tileY * isoY[0] >> 6) * 32;
        int isoBasedY = (tileX * isoX[1] + tileY * isoY[1] >> 6) * 16;
        int divX = isoBasedX >> 6;
        int divY = isoBasedY >> 6;
        int tileWorldX = divX + originX;
        int tileWorldY = divY + 40;
        result[0] = tileWorldX;
        result[1] = tileWorldY;
    }

    /**
     * Inverse of tileToWorld's layout: column grows with x/32 plus y/16 from the same origin, row
     * with y/16 minus x/32. Callers shift the results right by 6 to get whole tile indices.
     */
    public static final void worldToTile(int worldX, int worldY, int[] result) {
        int originX = GloftDEHO.toFixed(mapRows * 32 / 2);
        int originTop = GloftDEHO.toFixed(40);
        int fixedX = GloftDEHO.toFixed(worldX);
        int fixedY = GloftDEHO.toFixed(worldY);
        result[0] = (fixedX - originX) / 32 + (fixedY - originTop) / 16;
        result[1] = (fixedY - originTop) / 16 - (fixedX - originX) / 32;
    }

    /**
     * Layer 0 returns the foreground tile id without its edge nibble; any other layer returns the
     * full background byte, indexed with the foreground width, so both maps must share their size.
     */
    public static final int getTileLayer(int layerIndex, int col, int row) {
        if (layerIndex == 0) {
            return (layerIndex = foregroundTiles[2 + col + row * tileCols] & 255) & 15;
        } else {
            return backgroundTiles[2 + col + row * tileCols] & 255;
        }
    }

    /**
     * Counts the up to four side neighbours whose foreground tile is non-empty; cells off the map
     * count as empty.
     */
    public static final int countOpenNeighbors(int col, int row) {
        int count = 0;
        int[][] directions = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

        for (int i = 0; i < 4; ++i) {
            int neighborCol = col + directions[i][0];
            int neighborRow = row + directions[i][1];
            if (neighborCol >= 0 && neighborCol < tileCols && neighborRow >= 0 && neighborRow < mapRows && getTileLayer(0, neighborCol, neighborRow) != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Checks the four corners of a square of side size centred on the point, in 1/64-tile units.
     * The square is blocked if any corner is off the map or on blocked terrain, or if isBlockedFor
     * reports a unit or actor there, checked for owner 0.
     */
    public static final boolean isAreaBlocked(int tileX, int tileY, int size) throws Exception {
        int attrTopLeft = getGridValue(tileX - (size / 2), tileY - (size / 2));
        int attrTopRight = getGridValue(tileX + (size / 2), tileY - (size / 2));
        int attrBottomRight = getGridValue(tileX + (size / 2), tileY + (size / 2));
        int attrBottomLeft = getGridValue(tileX - (size / 2), tileY + (size / 2));
        if (attrTopLeft != 1 && !isBlockedFor(attrTopLeft, tileX, tileY, 0) && attrTopRight != 1 && !isBlockedFor(attrTopRight, tileX, tileY, 0) && attrBottomRight != 1 && !isBlockedFor(attrBottomRight, tileX, tileY, 0) && attrBottomLeft != 1 && !isBlockedFor(attrBottomLeft, tileX, tileY, 0)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Coordinates are in 1/64-tile units, e.g. (130, 200) reads column 2, row 3; anything outside
     * the grid returns 1, so off-map counts as blocked.
     */
    public static final int getGridValue(int tileX, int tileY) {
        return !(tileX >= 0) || !(tileX < gridCols << 6) || !(tileY >= 0) || !(tileY < gridRows << 6) ? 1 : walkGrid[(tileX >> 6) + (tileY >> 6) * gridCols];
    }

    public static final boolean isBlockedFor(int attr, int tileX, int tileY, int ownerID) throws Exception {
        // Bits 11-15 hold the index of a unit standing on the cell.
        if ((attr & 0xf800) != 0) {
            // Without a point, any unit on the cell blocks.
            if (tileX == -1 || tileY == -1) {
                return true;
            }

            int unitIndex = (attr & 0xf800) >> 11;
            // Another unit blocks when it is within 32 units of the point; the owner never blocks
            // itself.
            if (ownerID != unitIndex) {
                Unit unit;
                int dx = (unit = Game.units[unitIndex]).position[0] - tileX;
                int dy = unit.position[1] - tileY;
                int distance;
                if ((distance = GloftDEHO.sqrt((long) (dx * dx + dy * dy))) <= 32) {
                    return true;
                }
            }
        }

        // A slot blocks when it holds a non-marker actor whose footprint width is below 5.
        if ((attr & 3) == 2) {
            int slot = (attr & 0x7fc) >> 2;

            for (int k = 0; k < 2; ++k) {
                short actorIndex;
                int sizeX;
                if ((actorIndex = cellActors[slot * 2 + k]) != -1 && actorDefs[actorIndex][0] < 26
                        && (sizeX = readRouteEntry(actorDefs[actorIndex][0], 1, actorDefs[actorIndex][3])) < 5) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Draws a 4444 ARGB pixel array through DirectUtils with transparency on, skipping it when the
     * rectangle misses the clip recorded by drawTileLayer.
     */
    public static final void drawPixelRegion(Graphics graphics, short[] pixels, int destX, int destY, int scanlength, int width, int height) {
        if (rectsOverlap(destX, destY, width, height, clipX, clipY, clipX + clipW, clipY + clipH)) {
            DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, width, destX, destY, width, height, 0, 4444);
        }
    }

    /**
     * a is given by corner and size, but bw and bh are b's right and bottom edges, as callers pass
     * clipX + clipW; touching edges count as overlap except at b's right and bottom.
     */
    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        int ax1 = ax;
        if (ax >= bw) {
            return false;
        } else {
            if (ax1 + aw < bx) {
                return false;
            } else {
                if (ay >= bh) {
                    return false;
                } else {
                    if (ay + ah < by) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Both boxes are given by edges; a box ending where the other starts overlaps it, e.g. a from
     * 0 to 10 and b from 10 to 20 overlap, but a from 10 to 20 and b from 0 to 10 do not.
     */
    public static final boolean rectsOverlapBox(int ax, int ay, int ax1, int ay1, int bx, int by, int bx1, int by1) {
        if (ax >= bx1) {
            return false;
        } else if (ax1 < bx) {
            return false;
        } else if (ay >= by1) {
            return false;
        } else if (ay1 < by) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Walks the non-marker records whose field 7 equals type and returns the one at zero-based
     * position n (n at or below 0 gives the first); -1 when there are fewer.
     */
    public static final int findNthActor(int type, int n) {
        for (int i = 0; i < actorCount; ++i) {
            if (actorDefs[i][0] < 26 && actorDefs[i][7] == type) {
                if (n <= 0) {
                    return i;
                }

                --n;
            }
        }

        return -1;
    }

    /**
     * Draws one layer of the world rectangle at (viewX, viewY), sized mapWidth by mapHeight, to
     * (offsetX, offsetY). Layers 0 and 1 paint tiles and layer 2 static actors into
     * bufferGraphics; layer 3 draws slot actors, units and the arrow straight to graphics. Tiles
     * are walked row by row over the diamond of tile space the view covers.
     */
    public static final void drawTileLayer(Graphics graphics, int layer, int viewX, int viewY, int mapWidth, int mapHeight, int offsetX, int offsetY) throws Exception {
        int clipWidth = bufferGraphics.getClipWidth();
        int clipHeight = bufferGraphics.getClipHeight();
        Game.setClip(bufferGraphics, offsetX, offsetY, mapWidth, mapHeight);
        clipX = offsetX;
        clipY = offsetY;
        clipW = mapWidth;
        clipH = mapHeight;
        // Layers 0-2 cover 64 extra pixels below, so tiles anchored below the strip whose images
        // reach up into it still draw; the clip set above is unchanged.
        if (layer < 3) {
            mapHeight += 64;
        }

        int spanWidth = mapWidth;
        int spanHeight = mapHeight;
        // A strip is widened to at least one tile diamond, 32 by 16 pixels.
        if (spanWidth < 32) {
            spanWidth = 32;
        }
        if (spanHeight < 16) {
            spanHeight = 16;
        }

        if (layer == 0) {
            bufferGraphics.setColor(273265);
            bufferGraphics.fillRect(offsetX, offsetY, mapWidth, mapHeight);
        }

        // In tile space the view's top-right corner has the lowest row and the bottom-left the
        // highest, so rows run from cornerTopRight to cornerBottomLeft.
        worldToTile(viewX, viewY, cornerTopLeft);
        worldToTile(viewX + spanWidth, viewY, cornerTopRight);
        worldToTile(viewX + spanWidth, viewY + spanHeight, cornerBottomRight);
        worldToTile(viewX, viewY + spanHeight, cornerBottomLeft);
        cornerTopLeft[0] = cornerTopLeft[0] >> 6;
        cornerTopLeft[1] = cornerTopLeft[1] >> 6;
        cornerTopRight[0] = cornerTopRight[0] >> 6;
        cornerTopRight[1] = cornerTopRight[1] >> 6;
        cornerBottomRight[0] = cornerBottomRight[0] >> 6;
        cornerBottomRight[1] = cornerBottomRight[1] >> 6;
        cornerBottomLeft[0] = cornerBottomLeft[0] >> 6;
        cornerBottomLeft[1] = cornerBottomLeft[1] >> 6;
        int rowCount = cornerBottomLeft[1] - cornerTopRight[1] + 1;
        // Columns gained per row along each diamond edge, in 8.8 fixed point.
        int slopeTopLeft = (cornerTopLeft[0] - cornerTopRight[0] << 8) / (cornerTopLeft[1] - cornerTopRight[1]);
        int slopeTopRight = (cornerBottomRight[0] - cornerTopRight[0] << 8) / (cornerBottomRight[1] - cornerTopRight[1]);
        int slopeBottomLeft = (cornerBottomLeft[0] - cornerTopLeft[0] << 8) / (cornerBottomLeft[1] - cornerTopLeft[1]);
        int slopeBottomRight = (cornerBottomLeft[0] - cornerBottomRight[0] << 8) / (cornerBottomLeft[1] - cornerBottomRight[1]);

        // Column span (8.8 fixed point) of the visible diamond for each tile row.
        for (int r = 0; r < rowCount; r++) {
            int tileRow;
            // Row ends follow the top-right edge down to the right corner, then the bottom-right
            // edge; row starts follow the top-left edge, then the bottom-left one.
            if ((tileRow = r + cornerTopRight[1]) < cornerBottomRight[1]) {
                rowEnd[r] = (cornerTopRight[0] << 8) + (tileRow - cornerTopRight[1]) * slopeTopRight;
            } else {
                rowEnd[r] = (cornerBottomRight[0] << 8) + (tileRow - cornerBottomRight[1]) * slopeBottomRight;
            }

            if (tileRow < cornerTopLeft[1]) {
                rowStart[r] = (cornerTopRight[0] << 8) + (tileRow - cornerTopRight[1]) * slopeTopLeft;
            } else {
                rowStart[r] = (cornerTopLeft[0] << 8) + (tileRow - cornerTopLeft[1]) * slopeBottomLeft;
            }
        }

        // Layer 2 draws only the static actor list, shifted by offset minus view so world bounds
        // land in buffer space, then returns without touching tiles.
        if (layer == 2) {
            int shiftX = offsetX - viewX;
            int shiftY = offsetY - viewY;
            for (int s = 0; s < staticActorCount; s++) {
                short actorIndex = staticActors[s];
                int[] bounds = actorBounds[actorIndex];
                Actor actor = actors[actorIndex];
                short[] def = actorDefs[actorIndex];
                if (rectsOverlapBox(bounds[0] + shiftX, bounds[1] + shiftY, bounds[2] + shiftX, bounds[3] + shiftY, clipX, clipY, clipX + clipW, clipY + clipH)
                        && (Game.gameMode != 41 || Game.gameMode == 41 && def[9] != 1)
                        && (stageId != 10 || stageId == 10 && (actorIndex != actorCount - 3 || actorIndex == actorCount - 3 && Game.specialObjectShown))) {
                    if (def[10] == 0) {
                        actor.x = shiftX + def[1] << 8;
                        actor.y = shiftY + def[2] << 8;
                        actor.sprite.palette = def[4];
                        actor.draw(bufferGraphics);
                    } else if (def[10] != 0 && Game.revealAll && Game.movableVisible[Game.movableIndex(actorIndex)]) {
                        int[] screen = {0, 0};
                        worldToScreen(Game.movablePositions[Game.movableIndex(actorIndex)][0], Game.movablePositions[Game.movableIndex(actorIndex)][1], screen);
                        actor.x = screen[0] << 8;
                        actor.y = screen[1] + 14 << 8;
                        actor.sprite.palette = def[4];
                        actor.draw(bufferGraphics);
                        drawActor(bufferGraphics, actorIndex);
                    }
                }
            }
            return;
        }

        byte[] tiles = layer == 0 ? foregroundTiles : backgroundTiles;
        int originX = mapRows * 32 / 2;
        int originOffsetX = 0;
        // Destination position of tile (0,0) for this strip, matching tileToWorld's origin.
        int baseX = originX + (offsetX - viewX - 16);
        int baseY = 40 + (offsetY - viewY + 16);
        short[][][] images = null;
        Sprite sprite = null;
        if (layer == 0) {
            images = layers[0].paletteImages;
        } else if (layer == 1) {
            images = layers[1].paletteImages;
        }
        if (layer == 0) {
            sprite = layers[0];
        } else if (layer == 1) {
            sprite = layers[1];
        }

        int leaderCol = -1;
        int leaderRow = -1;
        // Only layer 3 needs the leader's tile, where it resets the clip.
        if (layer == 3) {
            if (Game.units != null) {
                Unit leader;
                leaderCol = (leader = Game.units[0]).position[0] >> 6;
                leaderRow = leader.position[1] >> 6;
            }
        }

        // An arrow behind the unit is drawn before the layer's content; buffer calls pass null
        // graphics, so only layer 3 draws it, though the unit actor is repositioned on every call.
        if (Game.arrowVisible && Game.arrowBehind && Game.gameMode != 41) {
            Unit unit = Game.units[Game.currentUnit];
            Actor unitActor = Game.unitActors[unit.spriteIds[0]];
            int[] screen = {0, 0};
            worldToScreen(unit.position[0], unit.position[1], screen);
            unitActor.x = screen[0] + 0 << 8;
            unitActor.y = screen[1] + 14 + 0 << 8;
            if (Game.arrowFrame != -1 && graphics != null && !Game.unitDone[Game.currentUnit - 1]) {
                Game.drawActorFrame(graphics, playerActor + 5, 8 + Game.arrowFrame, unitActor.x >> 8, unitActor.y >> 8, actors, true);
            }
        }

        for (int r = 0; r < rowCount; r++) {
            int row;
            if ((row = cornerTopRight[1] + r) >= 0 && row < mapRows) {
                // One extra column each side absorbs rounding of the fixed-point span.
                int firstCol = (rowStart[r] >> 8) - 1;
                int lastCol = (rowEnd[r] >> 8) + 1;
                int rowOffset = 2 + row * tileCols;
                int gridRowOffset = row * gridCols;
                for (int col = firstCol; col <= lastCol; col++) {
                    if (col >= 0 && col < tileCols) {
                        if (layer == 3) {
                            short cell;
                            // Animated actors in this cell's slot are drawn as the rows advance,
                            // so later cells overdraw them. Then drawActorsOver repaints static
                            // actors deeper than col + row in front of them.
                            if (((cell = walkGrid[col + gridRowOffset]) & 3) == 2) {
                                int slot;
                                int slotBase = (slot = (cell & 0x7fc) >> 2) << 1;
                                short actorIndex;
                                for (int k = 0; k < 2 && (actorIndex = cellActors[slotBase + k]) != -1; k++) {
                                    short[] def;
                                    Actor actor;
                                    // Width-6 actors, single-frame non-animated ones and the
                                    // moving special actor are drawn elsewhere.
                                    if ((def = actorDefs[actorIndex])[0] < 26 && (((actor = actors[actorIndex]).sprite.animFrameCounts[actor.animation] & 0xff) > 1 || actor.animated)
                                            && actorSizeX[actorIndex] != 6 && (Game.gameMode != 41 || Game.gameMode == 41 && def[9] != 1)
                                            && (actorIndex != specialActor || actorIndex == specialActor && !Game.specialMoving)) {
                                        drawOverlay(graphics);
                                        actor.x = def[1] - scrollX + 0 << 8;
                                        actor.y = def[2] - scrollY + 14 << 8;
                                        actor.sprite.palette = def[4];
                                        actor.draw(graphics);
                                        int[] bounds = actor.getBounds();
                                        bounds[0] >>= 8;
                                        bounds[1] >>= 8;
                                        bounds[2] >>= 8;
                                        bounds[3] >>= 8;
                                        drawActorsOver(graphics, bounds, col + row);
                                        actor.update();
                                    }
                                }
                            }

                            // Up to four unit indices are packed into the cell, one per nibble.
                            int cellIndex = col + row * gridCols;
                            if (occupancyFlags[cellIndex] != 0) {
                                // Screen y of each unit is gathered first; a zero entry is later
                                // treated as no unit.
                                int[] unitScreenY = {0, 0, 0, 0};
                                for (int n = 0; n < 4; n++) {
                                    if ((occupancyFlags[cellIndex] >> n * 4 & 0xf) != 0) {
                                        int unitIndex = occupancyFlags[cellIndex] >> n * 4 & 0xf;
                                        int[] screen = {0, 0};
                                        worldToScreen(Game.units[unitIndex].position[0], Game.units[unitIndex].position[1], screen);
                                        unitScreenY[n] = screen[1];
                                    }
                                }
                                for (int n = 0; n < 4; n++) {
                                    int unitIndex = occupancyFlags[cellIndex] >> n * 4 & 0xf;
                                    if (unitScreenY[n] != 0) {
                                        Unit unit = Game.units[unitIndex];
                                        // Units flagged in Game.hiddenUnits draw only under
                                        // Game.revealAll.
                                        if (Game.revealAll || !Game.revealAll && !Game.hasFlag(Game.hiddenUnits, unit.spriteIds[0] - 1)) {
                                            unit.draw(graphics);
                                        }
                                    }
                                }
                            }

                            // From the leader's cell on, bufferGraphics points at the screen until
                            // renderFrame takes the buffer's graphics again.
                            if (col == leaderCol && row == leaderRow) {
                                drawOverlay(graphics);
                                bufferGraphics = graphics;
                            }
                        } else {
                            int tile;
                            if (layer <= 2 && (tile = tiles[rowOffset + col] & 0xf) > 0) {
                                // Tile (col, row) lands (col - row) * 16 right and (col + row) * 8
                                // down of the base, the same layout as tileToWorld; e.g. (3,1) is
                                // 32 right and 32 down.
                                int drawX = baseX + (col - row) * 32 / 2;
                                int drawY = baseY + (col + row) * 16 / 2;
                                int foregroundTile;
                                if (layer == 0) {
                                    foregroundTile = tile;
                                } else {
                                    foregroundTile = foregroundTiles[rowOffset + col] & 0xf;
                                }
                                // Kind comes from the foreground tile, so both layers shift 16
                                // right over a kind-1 tile.
                                if (foregroundTile > 0 && fgKinds[foregroundTile - 1] == 1) {
                                    drawX += 16;
                                }
                                tile--;
                                if (layer == 0) {
                                    int module = fgModules[tile] & 0xff;
                                    short[] pixels = images[(fgPalettes[tile] & 0xff) == 255 ? 0 : fgPalettes[tile] & 0xff][module];
                                    int width = sprite.moduleWidths[module] & 0xff;
                                    int height = sprite.moduleHeights[module] & 0xff;
                                    // Modules hang upward from the tile's position: the image's
                                    // bottom edge sits at drawY.
                                    drawPixelRegion(bufferGraphics, pixels, drawX, drawY - height, 20, width, height);
                                    int kind;
                                    int next;
                                    int nextKind;
                                    // A kind-2 tile followed by a kind-1 tile to its right is
                                    // drawn a second time, 16 right and 8 lower.
                                    if ((kind = levelData[levelDataOffset + tile * 3 + 2] & 0xff) == 2 && col < tileCols - 1
                                            && (next = tiles[rowOffset + col + 1] & 0xf) > 0
                                            && (nextKind = levelData[levelDataOffset + (next - 1) * 3 + 2] & 0xff) == 1) {
                                        drawPixelRegion(bufferGraphics, pixels, drawX + 16, drawY - height + 8, 20, width, height);
                                    }
                                } else {
                                    int module;
                                    if (layer == 1 && (module = bgModules[tile] & 0xff) != 255) {
                                        short[] pixels = images[bgPalettes[tile] & 0xff][module];
                                        int width = sprite.moduleWidths[module] & 0xff;
                                        int height = sprite.moduleHeights[module] & 0xff;
                                        // Background modules are raised by the tile set's per-tile
                                        // offset.
                                        drawPixelRegion(bufferGraphics, pixels, drawX, drawY - height - bgOffsets[tile], 20, width, height);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // An arrow in front is drawn after the layer. The target unit is then redrawn on top when
        // it is lower on screen than the current unit and its state is 0, clipped between the HUD
        // bars, and the clip returns to the full 176 by 208 screen.
        if (Game.arrowVisible && !Game.arrowBehind && Game.gameMode != 41) {
            Unit unit = Game.units[Game.currentUnit];
            Actor unitActor = Game.unitActors[unit.spriteIds[0]];
            if (Game.arrowFrame != -1 && graphics != null && !Game.unitDone[Game.currentUnit - 1]) {
                Game.drawActorFrame(graphics, playerActor + 5, 8 + Game.arrowFrame, unitActor.x >> 8, unitActor.y >> 8, actors, true);
            }
            if (graphics != null) {
                Unit target = Game.units[Game.targetUnit];
                Actor targetActor = Game.unitActors[target.spriteIds[0]];
                int[] screen = {0, 0};
                worldToScreen(target.position[0], target.position[1], screen);
                targetActor.x = screen[0] + 0 << 8;
                targetActor.y = screen[1] + 14 + 0 << 8;
                if (targetActor.y > unitActor.y && target.state == 0) {
                    Game.setClip(graphics, 0, Game.hudHeight, 176, 208 - 2 * Game.hudHeight);
                    targetActor.draw(graphics);
                    Game.setClip(graphics, 0, 0, 176, 208);
                }
            }
        }
    }

    /**
     * Draws one frame: shake, scroll animation, buffer upkeep, blits, then directly drawn actors,
     * layer 3 and top-most actors. The static list must be rebuilt before the buffer is repainted
     * because layer 2 reads it, and the translation is removed at the end so the next frame starts
     * clean.
     */
    public static final void renderFrame(Graphics graphics) throws Exception {
        if (Game.shaking) {
            graphics.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2), GloftDEHO.random(0, 3) * GloftDEHO.random(1, 2));
            // After Game.shakeDuration the offset is removed and full redraws are requested.
            if (Game.elapsedSince(Game.shakeStart) >= Game.shakeDuration) {
                Game.shaking = false;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                Game.redrawAll = true;
                Game.redrawHud = true;
            }
        }

        if (!scrollDone) {
            scrollAnim[5] += (int) Game.frameTime;
            prevScrollX = scrollX;
            prevScrollY = scrollY;
            int deltaX = scrollAnim[0] - scrollAnim[2];
            int deltaY = scrollAnim[1] - scrollAnim[3];
            // The interpolated target is computed in 1/64 units, then shifted; e.g. start 0,
            // target 6400, duration 1000 and elapsed 500 give 3200 >> 6 = 50. Each frame may move
            // at most 16 pixels per axis.
            int targetX = scrollAnim[2] + deltaX * scrollAnim[5] / scrollAnim[4] >> 6;
            int targetY = scrollAnim[3] + deltaY * scrollAnim[5] / scrollAnim[4] >> 6;
            int stepX = GloftDEHO.clamp(targetX - scrollX, -16, 16);
            int stepY = GloftDEHO.clamp(targetY - scrollY, -16, 16);
            scrollX += stepX;
            scrollY += stepY;
            // The animation ends when time is up and the last step was under the cap on both axes,
            // snapping scroll and camera to the exact target.
            if (scrollAnim[5] >= scrollAnim[4] && stepX > -16 && stepX < 16 && stepY > -16 && stepY < 16) {
                Game.cameraX = scrollX = scrollAnim[0] >> 6;
                Game.cameraY = scrollY = scrollAnim[1] >> 6;
                scrollDone = true;
            }
        }

        int[] unusedPoint = {0, 0};
        bufferGraphics = buffer.getGraphics();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        // The buffer wraps around; split it at the scroll position.
        int wrapX;
        // Buffer column wrapX shows world x scrollX; e.g. width 192 and scrollX -10 give -10,
        // corrected to 182.
        if ((wrapX = scrollX % width) < 0) {
            wrapX += width;
        }
        int wrapY;
        if ((wrapY = scrollY % height) < 0) {
            wrapY += height;
        }
        // restX and restY are the buffer pixels from the wrap point to its right and bottom edges,
        // holding the view's left and top parts.
        int restX = width - wrapX;
        int restY = height - wrapY;

        staticActorCount = 0;
        for (int index = 0; index < actorCount; index++) {
            Actor actor = actors[index];
            short[] def;
            // Only actors on the buffer-sized view with one frame and no animation join the static
            // list; all get their palette set.
            if ((def = actorDefs[index])[0] < 26 && actorSizeX[index] <= 6) {
                actor.x = def[1] - scrollX << 8;
                actor.y = def[2] - scrollY << 8;
                int[] bounds;
                if (rectsOverlapBox((bounds = actorBounds[index])[0] - scrollX, bounds[1] - scrollY, bounds[2] - scrollX, bounds[3] - scrollY, 0, 0, width, height)) {
                    int frameCount;
                    if ((frameCount = actor.sprite.getFrameCount(actor.animation)) == 1 && !actor.animated) {
                        staticActors[staticActorCount] = (short) index;
                        staticActorCount++;
                    }
                    actor.sprite.palette = def[4];
                }
            }
        }

        int moveX = scrollX - prevScrollX;
        int moveY = scrollY - prevScrollY;
        // Small moves repaint a 16-pixel strip per axis at the newly exposed edge; larger moves,
        // including the first frame after prevScroll's far-off start, repaint the whole buffer.
        if (Math.abs(moveX) <= 16 && Math.abs(moveY) <= 16) {
            if (moveX > 0 || moveX < 0) {
                int destX;
                int sourceX;
                // Moving right, the strip is the 16 buffer columns just before wrapX, showing
                // world x scrollX + width - 16; moving left, the 16 from wrapX, showing scrollX.
                if (moveX > 0) {
                    destX = wrapX - 16;
                    sourceX = scrollX + width - 16;
                } else {
                    destX = wrapX;
                    sourceX = scrollX;
                }
                int passes = 1;
                // A strip crossing a buffer edge is drawn again at the opposite end; e.g. width
                // 192 and destX -6 also draw at 186.
                if (destX < 0 || destX + 16 >= width) {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int pass = 0; pass < passes; pass++) {
                        if (pass == 1) {
                            if (destX < 0) {
                                destX = width + destX;
                            } else if (destX + 16 >= width) {
                                destX = -(width - destX);
                            }
                        }
                        // Buffer rows above wrapY show the view's lower part (world y from scrollY
                        // + restY); rows from wrapY show its upper part.
                        drawTileLayer(null, layer, sourceX, scrollY + restY, 16, wrapY, destX, 0);
                        drawTileLayer(null, layer, sourceX, scrollY, 16, restY, destX, wrapY);
                    }
                }
                prevScrollX = scrollX;
            }

            if (moveY > 0 || moveY < 0) {
                int sourceY;
                int destY;
                if (moveY > 0) {
                    sourceY = scrollY + height - 16;
                    destY = wrapY - 16;
                } else {
                    sourceY = scrollY;
                    destY = wrapY;
                }
                int passes = 1;
                if (destY < 0 || destY + 16 >= height) {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int pass = 0; pass < passes; pass++) {
                        if (pass == 1) {
                            if (destY < 0) {
                                destY = height + destY;
                            } else if (destY + 16 >= height) {
                                destY = -(height - destY);
                            }
                        }
                        drawTileLayer(null, layer, scrollX, sourceY, restX, 16, wrapX, destY);
                        drawTileLayer(null, layer, scrollX + restX, sourceY, wrapX, 16, 0, destY);
                    }
                }
                prevScrollY = scrollY;
            }
        } else {
            // Full repaint: the four quadrants of the view go to their wrapped buffer places.
            for (int layer = 0; layer < 3; layer++) {
                drawTileLayer(null, layer, scrollX, scrollY, restX, restY, wrapX, wrapY);
                drawTileLayer(null, layer, scrollX + restX, scrollY + restY, wrapX, wrapY, 0, 0);
                drawTileLayer(null, layer, scrollX, scrollY + restY, restX, wrapY, wrapX, 0);
                drawTileLayer(null, layer, scrollX + restX, scrollY, wrapX, restY, 0, wrapY);
            }
            prevScrollX = scrollX;
            prevScrollY = scrollY;
        }

        drawOverlay(graphics);
        // The four blits put the buffer's quadrants back in view order: the part from (wrapX,
        // wrapY) goes to the screen's top-left, the parts before wrapX or wrapY to the right or
        // bottom.
        blitBuffer(graphics, 0, 0, wrapX, wrapY, restX, restY);
        blitBuffer(graphics, 0, wrapY, wrapX, restY, restX, 0);
        blitBuffer(graphics, wrapX, 0, restX, wrapY, 0, restY);
        blitBuffer(graphics, wrapX, wrapY, restX, restY, 0, 0);
        Game.bufferOffsetX = wrapX;
        Game.bufferOffsetY = wrapY;
        drawOverlay(graphics);

        // Width-6 and alwaysDraw actors are drawn over the blitted buffer; the player, its trail
        // and the special actor follow their own visibility flags.
        for (int index = 0; index < actorCount; index++) {
            Actor actor = actors[index];
            short[] def = actorDefs[index];
            int frameCount;
            int[] bounds;
            if (actor != null && (actorSizeX[index] == 6 || actor.alwaysDraw) && ((frameCount = actor.sprite.getFrameCount(actor.animation)) >= 1 || actor.alwaysDraw)
                    && (rectsOverlapBox((bounds = actorBounds[index])[0] - scrollX, bounds[1] - scrollY, bounds[2] - scrollX, bounds[3] - scrollY, 0, 0, width, height) && index != playerActor
                    && index != specialActor || index == playerActor && !Game.playerHidden && Game.units[Game.currentUnit].canAct && !Game.specialMoving || index == playerActor + 1 && Game.trailVisible
                    || index == specialActor && !Game.specialMoving || actor.alwaysDraw) && (Game.gameMode != 41 || Game.gameMode == 41 && def[9] != 1)) {
                if (def[10] == 0) {
                    actor.x = 0 + def[1] - scrollX << 8;
                    actor.y = 14 + def[2] - scrollY << 8;
                    actor.draw(graphics);
                    actor.update();
                } else if (def[10] != 0 && Game.revealAll && Game.movableVisible[Game.movableIndex(index)]) {
                    int[] screen = {0, 0};
                    worldToScreen(Game.movablePositions[Game.movableIndex(index)][0], Game.movablePositions[Game.movableIndex(index)][1], screen);
                    actor.x = screen[0] << 8;
                    actor.y = screen[1] + 14 << 8;
                    actor.draw(graphics);
                    actor.update();
                    drawActor(graphics, index);
                }
            }
        }

        drawOverlay(graphics);
        // Layer 3 draws onto the screen viewport, 14 pixels down.
        drawTileLayer(graphics, 3, scrollX, scrollY, 176, 180, 0, 14);
        drawOverlay(graphics);

        for (int index = 0; index < actorCount; index++) {
            Actor actor = actors[index];
            short[] def;
            // Width-7 actors are drawn last, above units and slot actors, when they touch the
            // viewport.
            if ((def = actorDefs[index])[0] < 26 && actorSizeX[index] == 7) {
                actor.x = 0 + def[1] - scrollX << 8;
                actor.y = 14 + def[2] - scrollY << 8;
                int[] bounds;
                if ((rectsOverlapBox((bounds = actor.getBounds())[0] >> 8, bounds[1] >> 8, bounds[2] >> 8, bounds[3] >> 8, 0, 14, 176, 194) || actor.alwaysDraw)
                        && (Game.gameMode != 41 || Game.gameMode == 41 && def[9] != 1)) {
                    if (def[10] == 0) {
                        actor.sprite.palette = def[4];
                        actor.draw(graphics);
                        actor.update();
                    } else if (def[10] != 0 && Game.revealAll && Game.movableVisible[Game.movableIndex(index)]) {
                        actor.sprite.palette = def[4];
                        int[] screen = {0, 0};
                        worldToScreen(Game.movablePositions[Game.movableIndex(index)][0], Game.movablePositions[Game.movableIndex(index)][1], screen);
                        actor.x = screen[0] << 8;
                        actor.y = screen[1] + 14 << 8;
                        actor.draw(graphics);
                        actor.update();
                        drawActor(graphics, index);
                    }
                }
            }
        }

        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Copies a buffer region to the viewport 14 pixels down, cut at 176 by 180; e.g. destX 100
     * with width 100 shrinks to 76. Empty regions and negative sources are skipped.
     */
    public static final void blitBuffer(Graphics graphics, int sourceX, int sourceY, int width, int height, int destX, int destY) {
        if (destX + width >= 176) {
            width -= destX + width - 176;
        }
        if (destY + height >= 180) {
            height -= destY + height - 180;
        }
        if (width > 0 && height > 0 && sourceX >= 0 && sourceY >= 0) {
            drawRegion(graphics, buffer, sourceX, sourceY, width, height, destX + 0, destY + 14);
        }
    }

    /**
     * Anchor 20 is TOP | LEFT, so destX and destY are the region's top-left corner.
     */
    public static final void drawRegion(Graphics graphics, Image image, int sourceX, int sourceY, int width, int height, int destX, int destY) {
        graphics.drawRegion(image, sourceX, sourceY, width, height, 0, destX, destY, 20);
    }

    /**
     * Repaints static actors that are deeper than zOrder (column plus row) and whose screen box
     * meets region, clipped to region inside the viewport, so they cover what was just drawn. With
     * zOrder 11 an actor at column 5, row 7 (depth 12) is repainted, one at depth 11 is not. The
     * clip is reset at the end.
     */
    public static final void drawActorsOver(Graphics graphics, int[] region, int zOrder) {
        int shiftX = -scrollX + 0;
        int shiftY = -scrollY + 14;

        for (int i = 0; i < staticActorCount; ++i) {
            short actorIndex = staticActors[i];
            if (actorSizeX[actorIndex] != 6) {
                int[] bounds = actorBounds[actorIndex];
                short[] def;
                int depth;
                if ((depth = ((def = actorDefs[actorIndex])[5] & 0xff) + (def[6] & 0xff)) > zOrder
                        && rectsOverlapBox(bounds[0] + shiftX, bounds[1] + shiftY, bounds[2] + shiftX, bounds[3] + shiftY, region[0], region[1], region[2], region[3])) {
                    Game.setClip(graphics, region[0], region[1], region[2] - region[0], region[3] - region[1]);
                    graphics.clipRect(0, 14, 176, 180);
                    if (debugBounds) {
                        graphics.setColor(65280);
                        graphics.drawRect(region[0], region[1], region[2] - region[0] - 1, region[3] - region[1] - 1);
                    }

                    Actor actor;
                    (actor = actors[actorIndex]).x = shiftX + def[1] << 8;
                    actor.y = shiftY + def[2] << 8;
                    actor.draw(graphics);
                    if (debugBounds) {
                        drawOverlay(graphics);
                        graphics.setColor(255);
                        graphics.drawRect(bounds[0] + shiftX, bounds[1] + shiftY, bounds[2] - bounds[0], bounds[3] - bounds[1]);
                    }
                }
            }
        }

        drawOverlay(graphics);
    }

    /**
     * Uses the unit's box and the depth of its current tile.
     */
    public static final void drawActorAt(Graphics graphics, Unit movingEntity) {
        drawActorsOver(graphics, movingEntity.bounds, (movingEntity.position[0] >> 6) + (movingEntity.position[1] >> 6));
    }

    /**
     * Uses the actor's cached box and its tile depth from fields 5 and 6.
     */
    public static final void drawActor(Graphics graphics, int index) {
        drawActorsOver(graphics, actorBounds[index], actorDefs[index][5] + actorDefs[index][6]);
    }

    /**
     * Turns a screen point into world pixels and, among type-28 markers whose 176 by 176 area from
     * their x and y contains it, returns the one whose area centre (offset 88) is nearest by
     * squared distance; -1 if none.
     */
    public static final int findNearestShrine(int[] screenPos) {
        int worldX = screenPos[0] + scrollX;
        int worldY = screenPos[1] + scrollY;
        int nearest = -1;
        int nearestDistance = 100000;

        for (int i = 0; i < actorCount; ++i) {
            short[] def;
            if ((def = actorDefs[i])[0] == 28 && worldX >= def[1] && worldY >= def[2] && worldX < def[1] + 176 && worldY < def[2] + 176) {
                int dx = worldX - (def[1] + 88);
                int dy = worldY - (def[2] + 88);
                int distance;
                if ((distance = dx * dx + dy * dy) < nearestDistance) {
                    nearest = i;
                    nearestDistance = distance;
                }
            }
        }

        return nearest;
    }

    /**
     * Returns 0 near the left edge, 1 near the right, 2 near the top (y below 57), 3 near the
     * bottom, else -1; the tests run in that order, so corners count as left or right.
     */
    public static final int getEdgeIndex(int[] screenPos) {
        if (screenPos[0] < 11) {
            return 0;
        } else if (screenPos[0] > 165) {
            return 1;
        } else if (screenPos[1] - 46 < 11) {
            return 2;
        } else {
            return screenPos[1] > 169 ? 3 : -1;
        }
    }

    /**
     * Reads entry 2 of whichever pack is open, so it belongs inside loadLevelData while "/16" is
     * open.
     */
    public static final void loadActorTypeData() throws Exception {
        actorTypeData = GloftDEHO.loadEntry(2);
    }

    /**
     * Each type's entry is a counted byte list followed by a second counted list, and earlier
     * entries are skipped on every call. Field 0 gives the first count, field 3 the second. Fields
     * 1 and 2 split first-list byte subField into its bits above 3 and its low 3 bits; e.g. 19
     * gives width 2, height 3. Field 4 gives second-list byte subField.
     */
    public static final int readRouteEntry(int index, int field, int subField) throws Exception {
        int pos = 0;
        // Each entry is a counted byte list followed by a second counted byte list.
        for (; index > 0; index--) {
            int count = actorTypeData[pos++] & 0xff;
            int next = pos + count;
            int extraCount = actorTypeData[next++] & 0xff;
            pos = next + extraCount;
        }
        int count = actorTypeData[pos++] & 0xff;
        if (field == 0) {
            return count;
        }
        if (field == 1) {
            return actorTypeData[pos + subField] >> 3;
        }
        if (field == 2) {
            return actorTypeData[pos + subField] & 7;
        }
        int extra = pos + count;
        if (field == 3) {
            return actorTypeData[extra] & 0xff;
        }
        if (field == 4) {
            return actorTypeData[extra + 1 + subField] & 0xff;
        }
        return -1;
    }

    /**
     * Unit 0 is made unplaced. Units 1 to 4 on a first load, or to Game.teamSize otherwise, take
     * consecutive type-26 markers in order unless Game.gameMode is 58. Later loads also create the
     * units after the team and reserve.
     */
    public static final void spawnPlayers(boolean isFirstLoad, boolean fromBattle) throws Exception {
        Game.units[0] = new Unit(0, 0, isFirstLoad, 0);
        int firstSpawn = findActorIndex(26, -1);

        for (int unitIndex = 1; unitIndex <= (isFirstLoad ? 4 : Game.teamSize); ++unitIndex) {
            Game.units[unitIndex] = new Unit(unitIndex, unitIndex - 1, isFirstLoad, unitIndex);
            if (Game.gameMode != 58) {
                placeUnit(unitIndex, firstSpawn, fromBattle);
            }
        }

        if (!isFirstLoad) {
            for (int unitIndex = Game.teamSize + Game.reserveCount + 1; unitIndex <= Game.teamSize + Game.reserveCount + Game.extraCount; ++unitIndex) {
                Game.units[unitIndex] = new Unit(unitIndex, unitIndex - 1, isFirstLoad, unitIndex);
            }
        }
    }

    /**
     * Positions come from the marker firstSpawn + unitIndex - 1, or stay zero when no marker
     * exists. Game.specialUnit instead goes to the centre of the type-30 marker's tile. Coming
     * from battle leaves positions unchanged.
     */
    public static final void placeUnit(int unitIndex, int firstSpawn, boolean fromBattle) {
        int[] position = {0, 0};
        if (firstSpawn >= 0) {
            getActorPosition(firstSpawn + unitIndex - 1, position);
        }

        if (!fromBattle) {
            if (Game.specialUnit == unitIndex) {
                int[] start = new int[2];
                int startActor;
                getActorPosition(startActor = findActorIndex(30, -1), start);
                start[0] >>= 6;
                start[1] >>= 6;
                startTileX = start[0];
                startTileY = start[1];
                Game.units[unitIndex].setPosition((startTileX << 6) + 32, (startTileY << 6) + 32);
                return;
            }
            Game.units[unitIndex].setPosition(position[0], position[1]);
        }
    }

    /**
     * Scales the vector to length 64; a vector (3,4) whose length comes back as 5 becomes (38,
     * 51). A zero length leaves it unchanged.
     */
    public static final void normalizeVector(int[] vector) {
        int lengthSquared;
        int length;
        if ((length = GloftDEHO.sqrt((long) (lengthSquared = vector[0] * vector[0] + vector[1] * vector[1]))) != 0) {
            vector[0] = (vector[0] << 6) / length;
            vector[1] = (vector[1] << 6) / length;
        }
    }

    /**
     * Records the new frame's left, top and width in pixels for later layout.
     */
    public static final void setActorFrame(Actor actor, int animation) {
        actor.setAnimation(animation);
        int[] bounds;
        frameLeft = (bounds = actor.getBounds())[0] >> 8;
        frameTop = bounds[1] >> 8;
        frameWidth = (bounds[2] >> 8) - frameLeft;
    }

    /**
     * Walks the route from the type-30 marker's tile. Each step moves length / 2 times, two tiles
     * at a time in its direction; e.g. step byte 102 (direction 3, length 6) makes three moves.
     * New tiles go to routeTiles and each step's last tile becomes a node. Segment 0 starts at
     * node 0.
     */
    public static final void buildRoute() {
        int tileCount = 0;
        for (int s = 0; s < routeInfo[7]; s++) {
            tileCount += (routeSteps[s] & 0x1f) / 2;
        }
        // Each step adds at most length / 2 tiles; 10 spare entries are added, and tiles past the
        // end are counted but not stored.
        tileCount += 10;

        int[] start = new int[2];
        int startActor;
        getActorPosition(startActor = findActorIndex(30, -1), start);
        start[0] >>= 6;
        start[1] >>= 6;
        startTileX = start[0];
        startTileY = start[1];
        int tileIndex = 0;
        int nodeIndex = 0;
        if (routeTiles != null) {
            routeTiles = null;
        }
        routeTiles = new short[tileCount];
        if (routeNodes != null) {
            routeNodes = null;
        }
        routeNodes = new short[routeInfo[6] + 10];
        if (routeNodeSegment != null) {
            routeNodeSegment = null;
        }
        routeNodeSegment = new byte[routeInfo[6] + 10];
        int x = startTileX;
        int y = startTileY;
        // Tile positions are packed as (x << 8 | y).
        routeNodes[0] = (short) ((x + 0 & 0xff) << 8 | y + 0 & 0xff);
        routeNodeSegment[0] = 0;
        nodeIndex++;

        for (int segment = 0; segment < routeInfo[6]; segment++) {
            // A segment starts from the first node tagged with it.
            for (int n = 0; n < routeNodes.length; n++) {
                if (routeNodes[n] != 0 && routeNodeSegment[n] == segment) {
                    x = routeNodes[n] >> 8 & 0xff;
                    y = routeNodes[n] & 0xff;
                    break;
                }
            }

            for (int b = 0; b < routeSegments[segment].length; b++) {
                int offsetX = 0;
                int offsetY = 0;
                int step = routeSegments[segment][b] & 0xff;
                int direction = routeSteps[step] >> 5 & 7;
                int length = routeSteps[step] & 0x1f;
                int half = length / 2;
                for (int k = 0; k < half; k++) {
                    offsetX += Unit.directionDeltas[(direction << 1) + 0] * 2;
                    offsetY += Unit.directionDeltas[(direction << 1) + 1] * 2;
                    int packed;
                    if (indexOf(packed = (x + offsetX & 0xff) << 8 | y + offsetY & 0xff, routeTiles) == -1) {
                        if (tileIndex < routeTiles.length) {
                            routeTiles[tileIndex] = (short) packed;
                        }
                        tileIndex++;
                    }
                    // The node carries the high byte of the segment entry, naming the segment that
                    // continues from it.
                    if (k == half - 1 && indexOf(packed, routeNodes) == -1) {
                        routeNodes[nodeIndex] = (short) packed;
                        routeNodeSegment[nodeIndex] = (byte) (routeSegments[segment][b] >> 8 & 0xff);
                        nodeIndex++;
                    }
                }
            }
        }

        // Nodes whose segment has more than one step are cleared from routeTiles, leaving 0 in
        // their place.
        for (int n = 0; n < routeNodes.length; n++) {
            if (routeSegments[routeNodeSegment[n]].length != 1) {
                for (int t = 0; t < routeTiles.length; t++) {
                    if (routeTiles[t] == routeNodes[n]) {
                        routeTiles[t] = 0;
                    }
                }
            }
        }
    }

    /**
     * Fills Game.objectSlots, one per slot, packed as column << 10 | row << 4 | type; e.g. column
     * 12, row 7, type 1 gives 12401. Slot indices below routeInfo 4, 2, 1, 0 and 3 in turn get
     * types 0, 1, 2, 8 and 9. The next spawnCount slots get type 5 at the next spawnPositions
     * entry, and that slot's actor becomes specialActor. Slot actors follow the first type-8
     * record.
     */
    public static final void buildSlots() {
        if (Game.objectSlots != null) {
            Game.objectSlots = null;
        }
        Game.objectSlots = new short[routeInfo[5]];
        int firstSlotActor = 0;
        for (int index = 0; index < actorCount; index++) {
            short[] def;
            if ((def = actorDefs[index])[0] + 1 == 9) {
                firstSlotActor = index;
                break;
            }
        }

        // Slots are packed as (col << 10 | row << 4 | type).
        for (int s = 0; s < routeInfo[5]; s++) {
            byte col = 0;
            byte row = 0;
            if (s < slotPositions.length) {
                col = slotPositions[s][0];
                row = slotPositions[s][1];
            }
            if (s < routeInfo[4]) {
                Game.objectSlots[s] = (short) ((col & 0x3f) << 10 | (row & 0x3f) << 4 | 0);
            } else if (s < routeInfo[2]) {
                Game.objectSlots[s] = (short) ((col & 0x3f) << 10 | (row & 0x3f) << 4 | 1);
            } else if (s < routeInfo[1]) {
                Game.objectSlots[s] = (short) ((col & 0x3f) << 10 | (row & 0x3f) << 4 | 2);
            } else if (s < routeInfo[0]) {
                Game.objectSlots[s] = (short) ((col & 0x3f) << 10 | (row & 0x3f) << 4 | 8);
            } else if (s < routeInfo[3]) {
                Game.objectSlots[s] = (short) ((col & 0x3f) << 10 | (row & 0x3f) << 4 | 9);
            } else if (s < routeInfo[3] + spawnCount) {
                byte spawnCol = spawnPositions[spawnCycle][0];
                byte spawnRow = spawnPositions[spawnCycle][1];
                spawnCycle = (spawnCycle + 1) % spawnPositions.length;
                specialActor = firstSlotActor + s;
                Game.objectSlots[s] = (short) ((spawnCol & 0x3f) << 10 | (spawnRow & 0x3f) << 4 | 5);
            }
        }
        spawnCycle = 1;
    }

    /**
     * Moves each slot actor whose type is not 7 to its slot tile. The walk cell value moves with
     * it. The world position shifts by the isometric delta, x by (dx - dy) * 16 and y by (dx + dy)
     * * 8; e.g. dx 2, dy 1 gives 16 right and 24 down. The cached bounds are then retaken.
     */
    public static final void applySpawnMoves() {
        int firstSlotActor = 0;
        for (int index = 0; index < actorCount; index++) {
            short[] def;
            if ((def = actorDefs[index])[0] + 1 == 9) {
                firstSlotActor = index;
                break;
            }
        }

        for (int s = 0; s < routeInfo[5]; s++) {
            Actor actor = actors[firstSlotActor + s];
            short[] def = actorDefs[firstSlotActor + s];
            int col = Game.objectSlots[s] >> 10 & 0x3f;
            int row = Game.objectSlots[s] >> 4 & 0x3f;
            int type;
            if ((type = Game.objectSlots[s] & 0xf) != 7) {
                int dx = col - def[5];
                int dy = row - def[6];
                short cell = walkGrid[def[5] + def[6] * gridCols];
                walkGrid[def[5] + def[6] * gridCols] = 0;
                def[5] = (short) (byte) col;
                def[6] = (short) (byte) row;
                walkGrid[def[5] + def[6] * gridCols] = (short) cell;
                def[1] += (-dy + dx) * 32 / 2;
                def[2] -= (-dy - dx) * 16 / 2;
                actor.x += (-dy + dx) * 32 / 2 << 8;
                actor.y -= (-dy - dx) * 16 / 2 << 8;
                int[] bounds = actor.getBounds();
                actorBounds[firstSlotActor + s] = null;
                actorBounds[firstSlotActor + s] = new int[4];
                actorBounds[firstSlotActor + s][0] = bounds[0] >> 8;
                actorBounds[firstSlotActor + s][1] = bounds[1] >> 8;
                actorBounds[firstSlotActor + s][2] = bounds[2] >> 8;
                actorBounds[firstSlotActor + s][3] = bounds[3] >> 8;
                dirty = true;
            }
        }
    }

    /**
     * Returns the last matching index, or -1.
     */
    public static final int indexOf(int value, short[] values) {
        int found = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Returns the type nibble of the first slot at that tile, or -1.
     */
    public static final int getSlotType(int col, int row) {
        int type = -1;
        for (int s = 0; s < Game.objectSlots.length; s++) {
            if ((Game.objectSlots[s] >> 10 & 0x3f) == col && (Game.objectSlots[s] >> 4 & 0x3f) == row) {
                type = Game.objectSlots[s] & 0xf;
                break;
            }
        }
        return type;
    }

    /**
     * Finds the slot at (col, row) and the actor standing there. It then keeps drawing random
     * non-zero route tiles until one holds no slot. The slot becomes type 5 at the drawn tile, or
     * at the target when randomTarget is false. The actor, its walk cell and its bounds move there
     * as in applySpawnMoves, and Game.specialMoving is cleared on every exit.
     */
    public static final void relocateSlotActor(int col, int row, boolean randomTarget, int targetCol, int targetRow) {
        for (int s = 0; s < Game.objectSlots.length; s++) {
            if ((Game.objectSlots[s] >> 10 & 0x3f) == col && (Game.objectSlots[s] >> 4 & 0x3f) == row) {
                int index = 0;
                while (true) {
                    if (index >= actorCount) {
                        Game.specialMoving = false;
                        return;
                    }
                    Actor actor = actors[index];
                    short[] def;
                    if ((def = actorDefs[index]).length >= 6 && def[5] == col && def[6] == row) {
                        while (true) {
                            int pick = GloftDEHO.random(0, routeTiles.length);
                            if (routeTiles[pick] != 0) {
                                int pickCol = routeTiles[pick] >> 8 & 0xff;
                                int pickRow = routeTiles[pick] & 0xff;
                                boolean taken = false;
                                for (int k = 0; k < Game.objectSlots.length; k++) {
                                    if (pickCol == (Game.objectSlots[k] >> 10 & 0x3f) && pickRow == (Game.objectSlots[k] >> 4 & 0x3f)) {
                                        taken = true;
                                        break;
                                    }
                                }
                                if (!taken) {
                                    int newCol = pickCol;
                                    int newRow = pickRow;
                                    if (randomTarget) {
                                        Game.objectSlots[s] = (short) ((pickCol & 0x3f) << 10 | (pickRow & 0x3f) << 4 | 5);
                                    } else {
                                        Game.objectSlots[s] = (short) ((targetCol & 0x3f) << 10 | (targetRow & 0x3f) << 4 | 5);
                                    }
                                    if (!randomTarget) {
                                        newCol = targetCol;
                                        newRow = targetRow;
                                    }
                                    int dx = newCol - def[5];
                                    int dy = newRow - def[6];
                                    short cell = walkGrid[def[5] + def[6] * gridCols];
                                    walkGrid[def[5] + def[6] * gridCols] = 0;
                                    def[5] = (short) (byte) newCol;
                                    def[6] = (short) (byte) newRow;
                                    walkGrid[def[5] + def[6] * gridCols] = (short) cell;
                                    def[1] += (-dy + dx) * 32 / 2;
                                    def[2] -= (-dy - dx) * 16 / 2;
                                    actor.x += (-dy + dx) * 32 / 2 << 8;
                                    actor.y -= (-dy - dx) * 16 / 2 << 8;
                                    int[] bounds = actor.getBounds();
                                    actorBounds[index] = null;
                                    actorBounds[index] = new int[4];
                                    actorBounds[index][0] = bounds[0] >> 8;
                                    actorBounds[index][1] = bounds[1] >> 8;
                                    actorBounds[index][2] = bounds[2] >> 8;
                                    actorBounds[index][3] = bounds[3] >> 8;
                                    dirty = true;
                                    Game.specialMoving = false;
                                    return;
                                }
                            }
                        }
                    }
                    index++;
                }
            }
        }
        Game.specialMoving = false;
    }

    /**
     * Direction of the unit's current step picks the arrow: 2-5 draw it behind the unit, others in
     * front; frames are 3 for 0, 1 and 7, 0 for 2, 1 for 3-5 and 2 for 6.
     */
    public static final void updateArrow(int unitIndex) {
        int step = Game.currentStep;
        int stepIndex = routeSegments[Game.units[unitIndex].routeSegment][step] & 0xff;
        int direction = routeSteps[stepIndex] >> 5 & 7;
        int frame = -1;
        switch (direction) {
            case 0:
                Game.arrowBehind = false;
                frame = 3;
                break;
            case 1:
                Game.arrowBehind = false;
                frame = 3;
                break;
            case 2:
                Game.arrowBehind = true;
                frame = 0;
                break;
            case 3:
                Game.arrowBehind = true;
                frame = 1;
                break;
            case 4:
                Game.arrowBehind = true;
                frame = 1;
                break;
            case 5:
                Game.arrowBehind = true;
                frame = 1;
                break;
            case 6:
                Game.arrowBehind = false;
                frame = 2;
                break;
            case 7:
                Game.arrowBehind = false;
                frame = 3;
                break;
            default:
                break;
        }
        Game.arrowFrame = frame;
    }

    /**
     * The player marker follows the routeInfo[5] slot actors that start at the first type-8
     * record. Its tile is read from that first record, or from the last record when none matches.
     */
    public static final void FindPlayerActor() {
        short[] def = null;
        for (int index = 0; index < actorCount; ++index) {
            if ((def = actorDefs[index])[0] + 1 == 9) {
                playerActor = index;
                break;
            }
        }

        playerActor += routeInfo[5];
        playerTileX = def[5];
        playerTileY = def[6];
    }

    /**
     * Moves the player marker, or its trail at playerActor + 1, to the unit's tile only when both
     * differences are even, at least one is 2 or more, and Game.markerLocked is off. From (4,6), a
     * unit at (6,6) moves it and one at (5,6) does not. Only the marker updates playerTileX and
     * playerTileY.
     */
    public static final void movePlayerActor(int unitIndex, boolean trail) {
        Actor actor = actors[trail ? playerActor + 1 : playerActor];
        short[] def = actorDefs[trail ? playerActor + 1 : playerActor];
        if (trail) {
            dirty = true;
            actor.frame = 0;
        }
        int col = Game.units[unitIndex].position[0] >> 6;
        int row = Game.units[unitIndex].position[1] >> 6;
        if ((col != playerTileX || row != playerTileY) && (Math.abs(col - playerTileX) >= 2 || Math.abs(row - playerTileY) >= 2) && Math.abs(col - playerTileX) % 2 == 0
                && Math.abs(row - playerTileY) % 2 == 0 && !Game.markerLocked) {
            int dx = col - def[5];
            int dy = row - def[6];
            short cell = walkGrid[def[5] + def[6] * gridCols];
            walkGrid[def[5] + def[6] * gridCols] = 0;
            def[5] = (short) (byte) col;
            def[6] = (short) (byte) row;
            walkGrid[def[5] + def[6] * gridCols] = (short) cell;
            def[1] += (-dy + dx) * 32 / 2;
            def[2] -= (-dy - dx) * 16 / 2;
            actor.x += (-dy + dx) * 32 / 2 << 8;
            actor.y -= (-dy - dx) * 16 / 2 << 8;
            int[] bounds = actor.getBounds();
            actorBounds[trail ? playerActor + 1 : playerActor] = null;
            actorBounds[trail ? playerActor + 1 : playerActor] = new int[4];
            actorBounds[trail ? playerActor + 1 : playerActor][0] = bounds[0] >> 8;
            actorBounds[trail ? playerActor + 1 : playerActor][1] = bounds[1] >> 8;
            actorBounds[trail ? playerActor + 1 : playerActor][2] = bounds[2] >> 8;
            actorBounds[trail ? playerActor + 1 : playerActor][3] = bounds[3] >> 8;
            if (!trail) {
                playerTileX = col;
                playerTileY = row;
            }
        }
    }

    /**
     * True when the unit's tile is a node of a segment with more than one step.
     */
    public static final boolean isRouteTile(int movableID) {
        int col = Game.units[movableID].position[0] >> 6;
        int row = Game.units[movableID].position[1] >> 6;

        for (int i = 0; i < routeNodes.length; ++i) {
            if (col == (routeNodes[i] >> 8 & 255) && row == (routeNodes[i] & 255) && routeSegments[routeNodeSegment[i]].length != 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same node test as isRouteTile for an explicit tile.
     */
    public static final boolean isRouteTileAt(int col, int row) {
        for (int i = 0; i < routeNodes.length; ++i) {
            if (col == (routeNodes[i] >> 8 & 255) && row == (routeNodes[i] & 255) && routeSegments[routeNodeSegment[i]].length != 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts emitter 2 over the special actor's screen box, using its full width and two thirds of
     * its height.
     */
    public static final void initEmitter() {
        int left = actorBounds[specialActor][0] - scrollX;
        int top = actorBounds[specialActor][1] - scrollY + 14;
        int width = actorBounds[specialActor][2] - actorBounds[specialActor][0];
        int height = (actorBounds[specialActor][3] - actorBounds[specialActor][1]) * 2 / 3;
        emitterWidth = width;
        emitterHeight = height;
        Game.emitters[2].start(left, top, width, height, 0, 255, 10, 3, 1000, 10, 2, 1, 1, 2, 1, 2, 1, true);
    }

    /**
     * For each non-zero route tile, runs unit 0's path search with the tile index and repeats it
     * until pathFound is set. More than 500 attempts on one tile ends the whole computation early.
     */
    public static final void computeRouteStates() {
        if (routeStates != null) {
            routeStates = null;
        }
        routeStates = new int[routeTiles.length];
        for (int t = 0; t < routeTiles.length; t++) {
            pathFound = false;
            int attempts = 0;
            if (routeTiles[t] != 0) {
                while (!pathFound) {
                    Game.units[0].searchPath(2 * routeTiles.length, false, -1, true, routeTiles[t] >> 8 & 0xff, routeTiles[t] & 0xff, t);
                    if (++attempts > 500) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same as moveUnitToRouteTile with the unit's move count and action flag reset.
     */
    public static final void moveUnitToRoute(int unitIndex, int col, int row, boolean setPosition, boolean focus) throws Exception {
        moveUnitToRouteTile(unitIndex, col, row, setPosition, focus, false);
    }

    /**
     * Optionally focuses the camera and puts the unit at the tile's centre. Then it loads that
     * route tile's packed state into the unit and leaves it standing, arrived, on animation 0.
     * Unless keepState is set, Game.moveCount is taken from the state minus one and the unit
     * cannot act.
     */
    public static final void moveUnitToRouteTile(int unitIndex, int col, int row, boolean setPosition, boolean focus, boolean keepState) throws Exception {
        if (focus) {
            Game.focusOn(col, row, 0);
        }
        if (setPosition) {
            Game.units[unitIndex].setPosition((col << 6) + 32, (row << 6) + 32);
        }
        for (int t = 0; t < routeTiles.length; t++) {
            if ((routeTiles[t] >> 8 & 0xff) == col && (routeTiles[t] & 0xff) == row) {
                Unit unit;
                (unit = Game.units[unitIndex]).flipped = (routeStates[t] & 1) == 1;
                unit.routeSegment = routeStates[t] >> 1 & 0x3f;
                unit.routeStep = routeStates[t] >> 7 & 0x3f;
                unit.direction = routeStates[t] >> 13 & 7;
                unit.stepsLeft = routeStates[t] >> 16 & 0xff;
                if (!keepState) {
                    Game.moveCount = routeStates[t] >> 24 & 0xff;
                    Game.moveCount--;
                }
                unit.moving = false;
                unit.stepProgress = 64;
                unit.arrived = true;
                unit.setDirection(Game.units[unitIndex].direction);
                if (!keepState) {
                    unit.canAct = false;
                }
                Actor actor;
                (actor = Game.unitActors[unit.spriteIds[0]]).setAnimation(0);
                return;
            }
        }
    }

    /**
     * Up to 32 passes of growing Game.searchDepth; each pass loads every route tile's state into
     * unit 0 and searches toward (col, row), returning the first tile whose search sets searchHit,
     * or -1. Unit 0's state and Game.moveCount are overwritten.
     */
    public static final int findRouteState(int depth, int col, int row) {
        int pass = 0;
        Unit unit = Game.units[0];
        Game.searchDepth = 0;
        searchHit = false;
        for (; pass < 32; pass++) {
            Game.searchMode = 0;
            for (int t = 0; t < routeTiles.length; t++) {
                unit.flipped = (routeStates[t] & 1) == 1;
                unit.routeSegment = routeStates[t] >> 1 & 0x3f;
                unit.routeStep = routeStates[t] >> 7 & 0x3f;
                unit.direction = routeStates[t] >> 13 & 7;
                unit.stepsLeft = routeStates[t] >> 16 & 0xff;
                Game.moveCount = routeStates[t] >> 24 & 0xff;
                unit.searchPathFrom(2 * depth, false, -1, false, col, row, t, true);
                if (searchHit) {
                    int found = t;
                    Game.searchDepth = 0;
                    Game.searchMode = -1;
                    return found;
                }
            }
            Game.searchDepth++;
        }
        Game.searchDepth = 0;
        Game.searchMode = -1;
        return -1;
    }
}
