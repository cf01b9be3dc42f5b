/*
 * Loads an isometric level and draws it with a scrolling, wrapping back buffer. build reads the
 * shared block table, per-map layout table and path table once; the constructor then runs buildMap
 * (tile layers, block and entity sprites, shadows, collision map, entity bounds) and spawnActors,
 * and allocates the back buffer. Each paint moves the camera, redraws into the back buffer only
 * what scrolled into view (layers 0 to 2 through drawViewport), copies the buffer to the screen in
 * up to four wrapped pieces, then draws entities and the per-tile object and unit layer over it.
 * The path tables (pathKeys, pathCells, pathCosts) drive spawn placement and walker moves, and all
 * state is static and shared with GameScreen and Walker.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class World
{
  static byte[] markerIds = { -1 };
  /**
   * Segment groups, one per depth: each short's low byte indexes pathMoves and its high byte is
   * the depth stored for the node reached at the end of that move (see buildPathCells).
   */
  static short[][] pathSegments = null;
  /**
   * Each move byte holds a direction in bits 5 to 7 (an index into Walker.directionDeltas) and a
   * length in bits 0 to 4, walked in steps of two tiles.
   */
  static byte[] pathMoves = null;
  /**
   * Tile x and y for each spawn entry, read by initSpawnEntities; entries past its length are
   * placed at tile (0,0).
   */
  static byte[][] slotPositions = null;
  /**
   * Tiles handed out in turn to the roaming (type 5) spawn entries, with spawnIndex as the
   * rotating cursor.
   */
  static byte[][] spawnPoints = null;
  /**
   * Counters read by the path and spawn code: index 5 is the number of spawn entries, indices 4,
   * 2, 1, 0 and 3 are the rising thresholds that pick entry types, 6 is the number of segment
   * groups and 7 the number of moves counted when sizing pathCells.
   */
  static byte[] spawnCounts = new byte[8];
  /**
   * Number of type 5 entries added after the spawnCounts[3] threshold.
   */
  static byte roamCount = 1;
  static byte[][][] bossPositions = { { { 5, 37 }, { 17, 35 }, { 33, 37 }, { 29, 45 }, { 21, 51 }, { 7, 51 } }, { { 10, 16 }, { 30, 22 }, { 34, 10 }, { 36, 16 }, { 38, 26 }, { 24, 20 }, { 14, 30 } }, { { 21, 32 }, { 31, 26 }, { 45, 28 }, { 39, 38 }, { 31, 44 }, { 19, 54 }, { 15, 40 } }, { { 8, 18 }, { 10, 6 }, { 22, 10 }, { 24, 20 }, { 20, 30 }, { 10, 28 } } };
  static byte[] levelUnlocked = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
  static byte[] bonusLevels = { 9, 21 };
  static byte[] storyEvents = { -125, -57, 73, -51, -111, 85 };
  static int spawnIndex;
  static boolean challengeMode;
  // stage progress kept for the screens
  static boolean twoRatingMode;
  static boolean skipEnabled;
  static boolean bonusAvailable;
  static int stageColumn;
  static int stageBytesUnused;
  static byte[] stageIds = { 7, 11, 13, 20 };
  /**
   * On stage 10 the entity third from the end of the list is drawn from the back buffer only once
   * GameScreen.specialObjectShown is set.
   */
  static int stage;
  /**
   * Slot 0 holds the texture blocks, slot 1 the element blocks, and slot 3 + type the sprite of
   * entity type 0 to 25; buildMap clears slots 3 and up on each load.
   */
  static Sprite[] sprites;
  static Animation[] instances;
  static boolean mapChanged = false;
  /**
   * One record per map entity: [0] type (below 26 a sprite, 26 and up a marker), [1],[2] map pixel
   * position, [3] sequence, [4] palette, [5],[6] tile, [7] kind for findSprite, [8] flip flag, [9]
   * hidden while gameState is 41, [10] nonzero means drawn only at its revealed position.
   */
  static short[][] entityData;
  static int entityCount;
  static Graphics graphics;
  static byte[] blockData;
  static byte[] layoutData;
  /**
   * Each decoded layer is cols, rows, then one cell per byte; after the shadow pass layer 0 cells
   * carry the block in the low nibble and shadow kind + 1 in the high nibble.
   */
  static byte[][] layers;
  static byte[] layer0 = null;
  static byte[] layer1 = null;
  /**
   * Stay -1 until buildMap copies the header bytes of layer 0.
   */
  static int layerCols = -1;
  static int layerRows = -1;
  static int mapWidth;
  static int mapHeight;
  static int mapPixelHeight;
  /**
   * Projection axes in 1/64 units: a full tile step along x moves the screen by +16,+8 pixels and
   * along y by -16,+8 (see isoToScreen).
   */
  static int[] isoXAxis = { 32, 32 };
  static int[] isoYAxis = { -32, 32 };
  // Per tile: low 2 bits == 2 marks an object slot, bits 2..10 hold the slot index
  static short[] colMap;
  /**
   * Two entries per slot, each an entity index or -1; a colMap value with low bits 2 names the
   * slot in bits 2 to 10, so 600 entries give 300 slots.
   */
  static short[] objectSlots;
  // Per tile: up to four 4-bit unit indices
  static short[] layerFlags;
  /**
   * Wrapping image: scrolled content is written relative to (cameraX, cameraY) modulo its size, so
   * only newly exposed strips need redrawing.
   */
  static Image backBuffer;
  static int bufferWidth;
  static int bufferHeight;
  static int layer0Index;
  static int layer1Index;
  static int shadowIndex;
  static int blockInfoOffset;
  /**
   * Camera position in map pixels; entity positions and the back buffer origin are both measured
   * from it.
   */
  static int cameraX;
  static int cameraY;
  /**
   * Camera position the back buffer currently matches; the far-off start makes the first paint see
   * a jump of more than 16 pixels and redraw the whole buffer.
   */
  static int targetX = -10000;
  static int targetY = -10000;
  static byte[] pathData = null;
  /**
   * Tile coordinates of the four corners of the rectangle drawViewport is filling, reused on every
   * call.
   */
  static int[] cornerTopLeft = { 0, 0 };
  static int[] cornerTopRight = { 0, 0 };
  static int[] cornerBottomRight = { 0, 0 };
  static int[] cornerBottomLeft = { 0, 0 };
  /**
   * Per tile row of that rectangle, the first and last column in 8.8 fixed point; 32 rows fit.
   */
  static int[] leftEdge = new int[32];
  static int[] rightEdge = new int[32];
  /**
   * Destination rectangle of the current drawViewport call, tested by updateAndRender.
   */
  static int clipX;
  static int clipY;
  static int clipWidth;
  static int clipHeight;
  /**
   * Indices of single-frame entities without the visible flag that overlap the buffer area,
   * rebuilt each paint; they are baked into the back buffer by layer 2 and redrawn in front by
   * drawEntitiesInRect.
   */
  static short[] visibleEntities = new short[100];
  static int visibleCount;
  static boolean debugDraw = false;
  /**
   * Per block 1 to 15 (indexed block - 1): texture frame and bank, element frame, bank and
   * vertical lift, and the block kind copied from blockData (1 and 2 are the kinds the shadow and
   * seam code test).
   */
  static byte[] texBlockIndex;
  static byte[] texBlockBank;
  static byte[] elmtBlockIndex;
  static byte[] elmtBlockBank;
  static byte[] elmtYOffset;
  static byte[] blockIsWide;
  /**
   * Footprint in tiles from pathValue; sizes 6 and 7 also select draw passes in paint (6 in the
   * front pass, 7 last), and anything over 6 is kept off the visible list.
   */
  static byte[] entitySizeX;
  static byte[] entitySizeY;
  /**
   * Left, top, right, bottom in map pixels of each sprite entity's frame at its record position;
   * callers subtract the camera to test visibility.
   */
  static int[][] entityBounds;
  /**
   * Set by selectFrame from the frame rectangle: left, top and width in pixels.
   */
  static int frameBoundX;
  static int frameBoundY;
  static int frameWidth;
  static short[] layerFlagsUnused;
  static boolean pathDone;
  static boolean pathFound;
  static boolean loading;
  /**
   * Camera move: [0],[1] target and [2],[3] start, all in 1/64 pixels, [4] duration and [5]
   * elapsed time in frameDelta units; paint reads it while cameraSettled is false.
   */
  static int[] cameraTween = { -1, -1, -1, -1, 0, 0 };
  static boolean cameraSettled = true;
  /**
   * Cells are x << 8 | y; pathCells lists every tile walked by the moves, pathKeys the end node of
   * each move with its depth in pathDepths. Tile (0,0) packs to 0, the same value as an empty or
   * cleared entry.
   */
  static short[] pathCells;
  static short[] pathKeys;
  static byte[] pathDepths;
  /**
   * Tile of the first type 30 entity, used as the root of the path graph and as the start for unit
   * currentIndex.
   */
  static int playerTileX;
  static int playerTileY;
  /**
   * Tile last reached by the tracked unit in updateTargetPosition.
   */
  static int lastPlayerX;
  static int lastPlayerY;
  /**
   * Index of the entity right after the spawn entries' entities, set by findPlayerEntity;
   * characterBase + 1 is the follower and characterBase + 5 the arrow sprite.
   */
  static int characterBase;
  /**
   * Entity index of the last roaming entry placed by initSpawnEntities.
   */
  static int targetIndex;
  /**
   * One packed walker state per pathCells entry, decoded by moveActor and findObject; left 0 for
   * cleared cells.
   */
  static int[] pathCosts;

  /**
   * Must run before the constructor: it fills blockData (90 bytes per block set: 15 texture
   * entries then 15 element entries of 3 bytes) and layoutData (3 bytes per map) and loads
   * pathData. Any exception is swallowed, leaving the tables null or partly read.
   */
  static final void build()
  {
    if (leftEdge == null)
      leftEdge = new int[32];
    if (rightEdge == null)
      rightEdge = new int[32];
    sprites = new Sprite[35];
    try {
      GloftDEHO.openResource("/16");

      GloftDEHO.seekResource(0);
      // Entry 0 starts with the number of block sets.
      blockData = new byte[90 * GloftDEHO.readUnsignedByte()];
      GloftDEHO.readBytesRange(blockData, 0, blockData.length);

      GloftDEHO.seekResource(1);
      // Entry 1 starts with the number of maps; each map has a layer 0 index, a layer 1 index and
      // a block set index.
      layoutData = new byte[3 * GloftDEHO.readUnsignedByte()];
      GloftDEHO.readBytesRange(layoutData, 0, layoutData.length);

      loadPathTable();

      GloftDEHO.closePack();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Entry layout: number of colours, number of palettes, then each colour as a 16-bit 1-5-5-5
   * value. The sprite's palettes array must already have room for count rows; a read error stops
   * loading silently.
   */
  static final void loadPalettes(int entry, Sprite sprite)
  {
    try {
      GloftDEHO.seekResource(entry);
      int colors = GloftDEHO.readUnsignedByte();
      int count = GloftDEHO.readUnsignedByte();
      sprite.paletteCount = count;
      for (int p = 0; p < count; p++) {
        sprite.palettes[p] = new int[colors];
        for (int c = 0; c < colors; c++) {
          sprite.palettes[p][c] = toArgb(GloftDEHO.readShort());
        }
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * The old back buffer is dropped and collected before loading so the new level's data and the
   * new buffer do not have to fit beside it.
   */
  World(int mapIndex, boolean singlePlayer, boolean keepPositions) throws Exception
  {
    Debug.log(new StringBuffer().append(" -----------------> AT LEVEL BUILD START mapIndex=").append(mapIndex).toString());
    if (backBuffer != null)
      backBuffer = null;
    System.gc();
    buildMap(mapIndex);
    spawnActors(singlePlayer, keepPositions);
    mapChanged = true;
    Debug.log(" BEFORE RECREATING BB");
    backBuffer = Image.createImage(bufferWidth, bufferHeight);
    Debug.log(" AFTER RECREATING BB");
  }

  static final void buildMap(int mapIndex) throws Exception
  {
    Debug.log(" mapBuild: START");
    // Entity instances and entity sprites (slots 3 and up) are dropped, while the block sprites in
    // slots 0 and 1 are kept but emptied of cached images.
    if (instances != null) {
      for (int n = 0; n < instances.length; n++)
        instances[n] = null;
      Debug.log(" mapBuild: after clearing Objects Sprites Instances");
    }
    if (sprites != null) {
      for (int n = 3; n < sprites.length; n++)
        sprites[n] = null;
      Debug.log(" mapBuild: after clearing Objects Sprites");
      if (sprites[0] != null)
        sprites[0].clearCache();
      Debug.log(" mapBuild: after clearing Texture cached blocks");
      if (sprites[1] != null)
        sprites[1].clearCache();
      Debug.log(" mapBuild: after clearing Elmt cached blocks");
    }
    System.gc();

    int layoutOffset = 3 * mapIndex;
    layer0Index = layoutData[layoutOffset + 0];
    layer1Index = layoutData[layoutOffset + 1];
    shadowIndex = layoutData[layoutOffset + 2];

    GloftDEHO.openResource("/16");
    GloftDEHO.seekResource(3);
    layers = new byte[GloftDEHO.readUnsignedByte()][];
    // Layers are stored back to back, so every layer up to layer1Index is read or skipped in
    // order; only the two this map uses are decoded.
    for (int n = 0; n <= layer1Index; n++) {
      int cols = GloftDEHO.readUnsignedByte();
      int rows = GloftDEHO.readUnsignedByte();
      // Two 4-bit cells per byte, so 20 by 15 cells take 150 bytes; two extra bytes in the decoded
      // array hold the size.
      int packedSize = cols * rows >> 1;
      if (n != layer0Index && n != layer1Index) {
        GloftDEHO.skipBytes(packedSize);
      } else {
        int pos = 0;
        layers[n] = new byte[cols * rows + 2];
        layers[n][pos++] = (byte) cols;
        layers[n][pos++] = (byte) rows;
        // two 4-bit cells per byte
        for (int b = 0; b < packedSize; b++) {
          int packed = GloftDEHO.readUnsignedByte();
          layers[n][pos++] = (byte) (packed >> 4 & 0xf);
          layers[n][pos++] = (byte) (packed & 0xf);
        }
      }
    }
    GloftDEHO.closePack();
    System.gc();

    // Selects this map's 90-byte block set inside blockData.
    blockInfoOffset = shadowIndex * 90;
    GloftDEHO.openResource("/17");
    // Texture blocks go to slot 0 with palettes from entry 3, element blocks to slot 1 with
    // palettes from entry 1; both come from the same open pack, so the pack is closed only after
    // both.
    GameScreen.loadAnim(2, sprites, 0, false, false, 256);
    loadPalettes(3, sprites[0]);
    GameScreen.loadAnim(0, sprites, 1, false, false, 256);
    loadPalettes(1, sprites[1]);
    GloftDEHO.closePack();
    System.gc();
    Debug.log(" mapBuild: AFTER FULL BLOCK DATA LOADING ");

    // Caches one image per used texture block: a frame of 255 means the block has no image, and a
    // bank of 255 is read as bank 0 (drawViewport does the same).
    for (int n = 0; n < 15; n++) {
      int bank = blockData[blockInfoOffset + n * 3 + 1] & 0xff;
      int frame = blockData[blockInfoOffset + n * 3 + 0] & 0xff;
      if (bank == 255)
        bank = 0;
      if (frame != 255)
        sprites[0].addFrame(bank, frame, frame, -1, bank);
    }
    Debug.log(" mapBuild: AFTER TEX BLOCKS BUILDING");
    // The element entries start 45 bytes into the block set.
    for (int n = 0; n < 15; n++) {
      int bank = blockData[blockInfoOffset + 45 + n * 3 + 1] & 0xff;
      int frame = blockData[blockInfoOffset + 45 + n * 3 + 0] & 0xff;
      if (bank == 255)
        bank = 0;
      if (frame != 255)
        sprites[1].addFrame(bank, frame, frame, -1, bank);
    }
    Debug.log(" mapBuild: AFTER ELMT BLOCKS BUILDING");
    // build must follow all addFrame calls on a sprite; the raw data is released afterwards.
    sprites[0].build();
    sprites[0].freeRawData();
    sprites[1].build();
    sprites[1].freeRawData();
    Debug.log(" mapBuild: AFTER FULL BLOCK DATA UNLOADING ");

    byte[] baseLayer = layers[layer0Index];
    int cols = baseLayer[0] & 0xff;
    int rows = baseLayer[1] & 0xff;
    mapWidth = cols;
    mapHeight = rows;
    // Height of the diamond-shaped map: (rows + cols) * 8 pixels plus 48, e.g. 20 by 20 tiles
    // gives 368.
    mapPixelHeight = (rows * isoXAxis[1] + cols * isoYAxis[1]) * 16 >> 6;
    mapPixelHeight += 48;
    Debug.log(" mapBuild: AFTER COMPUTE MAP SIZE");

    // Entity lists are stored 13 maps per pack: map 15 reads entry 2 of the pack named 18 + 1.
    GloftDEHO.openResource(new StringBuffer().append("/").append(String.valueOf(18 + mapIndex / 13)).toString());
    Debug.log("GloftDEHO.Data_init(Data.PACK_AURORALAYERS)");
    entityData = new short[256][];
    GloftDEHO.seekResource(mapIndex % 13);
    entityCount = 0;
    int attrCount;
    // Each record is a length byte followed by that many little-endian shorts; a zero or negative
    // length ends the list, and at most 256 records fit.
    while ((attrCount = GloftDEHO.readByte()) > 0) {
      int length = attrCount & 0xff;
      entityData[entityCount] = new short[length];
      for (int n = 0; n < length; n++) {
        entityData[entityCount][n] = (short) (GloftDEHO.readUnsignedByte() | GloftDEHO.readUnsignedByte() << 8);
      }
      entityCount++;
    }
    GloftDEHO.closePack();
    Debug.log(" mapBuild: AFTER LOADING ENTITIES ATTRIBUTES");

    if (instances != null) {
      for (int n = 0; n < instances.length; n++)
        instances[n] = null;
    }
    instances = null;
    System.gc();
    Debug.log(" mapBuild: create a sprite instance for each entity");
    instances = new Animation[entityCount];

    // Flags the sprite types actually present so only those sprites are loaded.
    byte[] usedTypes = new byte[26];
    for (int n = 0; n < entityCount; n++) {
      short type = entityData[n][0];
      if (type < 26)
        usedTypes[type] = 1;
    }
    int pack = 0;
    for (int type = 0; type < usedTypes.length; type++) {
      // nine sprite types per resource pack
      if (type % 9 == 0) {
        switch (pack = type / 9) {
        case 0:
          GloftDEHO.openResource("/21");
          break;
        case 1:
          GloftDEHO.openResource("/22");
          break;
        case 2:
          GloftDEHO.openResource("/23");
          break;
        case 3:
          GloftDEHO.openResource("/24");
          break;
        default:
          break;
        }
      }
      if (usedTypes[type] == 1) {
        GameScreen.loadAnimCompressed(type - pack * 9, sprites, 3 + type, false, false);
        Sprite sprite = sprites[3 + type];
        // Colour 0 of every palette becomes 0, a fully transparent ARGB value.
        for (int p = 0; p < sprite.palettes.length; p++) {
          if (sprite.palettes[p] != null)
            sprite.palettes[p][0] = 0;
        }
      }
    }
    GloftDEHO.closePack();
    Debug.log(" mapBuild: AFTER LOADING NEW ENTITIES SPRITES");

    for (int n = 0; n < entityCount; n++) {
      short type = entityData[n][0];
      if (type < 26) {
        Sprite sprite = sprites[3 + type];
        short x = entityData[n][1];
        short y = entityData[n][2];
        // Records carry pixel positions; Animation stores them with 8 fractional bits.
        instances[n] = new Animation(sprite, x, y, null);
        instances[n].setAnim(entityData[n][3]);
        if (entityData[n][8] == 1)
          instances[n].zoom = 1;
        int frames = instances[n].owner.getFrameCount(instances[n].sequence);
        instances[n].frameTick = 0;
        // Starting frame comes from the x position, so copies of one sprite are out of step: x =
        // 103 with 4 frames starts on frame 3.
        instances[n].frame = x % frames;
        int palette;
        // A negative palette means a random palette and a random sequence; both are written back
        // into the record, which later draws read through selectFrame(def[4]).
        if ((palette = entityData[n][4]) < 0) {
          palette = GloftDEHO.random(0, instances[n].owner.paletteCount);
          entityData[n][4] = (short) palette;
          int sequence = GloftDEHO.random(0, instances[n].owner.sequenceSizes.length);
          entityData[n][3] = (short) sequence;
          instances[n].setAnim(sequence);
        }
        // Makes sure the chosen palette has images before the sprites are built below.
        if (sprite.images == null || sprite.images[palette] == null)
          sprite.addDefaultFrame(palette, 0, -1, -1);
        instances[n].visible = false;
      }
    }
    Debug.log(" mapBuild: AFTER BUILD CACHE IMAGE ON ENTITIES SPRITES");
    for (int n = 3; n < sprites.length; n++) {
      if (sprites[n] != null)
        sprites[n].build();
    }
    Debug.log(" mapBuild: AFTER FreeCompressedData ON ENTITIES SPRITES");

    layer0 = layers[layer0Index];
    layer1 = layers[layer1Index];
    layerCols = layer0[0];
    layerRows = layer0[1];
    Debug.log(" mapBuild: AFTER SETUP LAYER INFO");

    // store a shadow kind in the high nibble of every base cell
    for (int row = 0; row < layerRows; row++) {
      for (int col = 0; col < layerCols; col++) {
        int cell = 2 + col + row * layerCols;
        int left = 0;
        int right = 0;
        int below = 0;
        if (col < layerCols - 1)
          right = layer0[cell + 1] & 0xf;
        if (col > 0)
          left = layer0[cell - 1] & 0xf;
        if (row < layerRows - 1)
          below = layer0[cell + layerCols] & 0xf;
        int block = layer0[cell] & 0xf;
        int shadow = -1;
        // Kind 1 blocks get shadow 5 or 6 by whether the cell below is empty, none if the left
        // neighbour is kind 2; kind 2 blocks get 7 or 8 by the right cell, none if the right
        // neighbour is kind 1. Other blocks under 14 use the count of non-empty neighbours: e.g.
        // filled left and right only gives 2, shadow 0, so block 3 is stored as 3 | 1 << 4 = 19.
        if (block != 0) {
          int kind;
          if ((kind = blockData[blockInfoOffset + (block - 1) * 3 + 2] & 0xff) == 1) {
            if (below == 0)
              shadow = 5;
            else
              shadow = 6;
            int neighbour;
            if (col > 0 && (neighbour = layer0[cell - 1] & 0xf) > 0 && (blockData[blockInfoOffset + (neighbour - 1) * 3 + 2] & 0xff) == 2)
              shadow = -1;
          } else if (kind == 2) {
            if (right == 0)
              shadow = 7;
            else
              shadow = 8;
            int neighbour;
            if (col < layerCols - 1 && (neighbour = layer0[cell + 1] & 0xf) > 0 && (blockData[blockInfoOffset + (neighbour - 1) * 3 + 2] & 0xff) == 1)
              shadow = -1;
          } else if (block < 14) {
            int open;
            if ((open = countOpenNeighbors(col, row)) == 2) {
              shadow = 0;
            } else if (open == 3) {
              if (right == 0 && left != 0)
                shadow = 2;
              else
                shadow = 1;
            }
          } else if (block == 14) {
            shadow = 4;
          } else if (block == 15) {
            shadow = 3;
          }
        }
        // Stored plus one, so a high nibble of 0 means no shadow.
        shadow++;
        layer0[cell] = (byte) (block | shadow << 4);
      }
    }
    Debug.log(" mapBuild: AFTER SETUP SHADOWS");

    colMap = new short[mapWidth * mapHeight];
    layerFlags = new short[mapWidth * mapHeight];
    objectSlots = new short[600];
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapWidth; col++) {
        int blocked = 0;
        int block;
        // Only non-empty cells whose block kind is 0 are walkable (0); everything else starts
        // blocked (1).
        if ((block = baseLayer[2 + col + row * mapWidth] & 0xf) == 0 || (blockData[blockInfoOffset + (block - 1) * 3 + 2] & 0xff) != 0)
          blocked = 1;
        colMap[col + row * mapWidth] = (short) blocked;
      }
    }
    Debug.log(" mapBuild: AFTER SETUP BASIC COLMAP");

    int slotCount = 0;
    for (int n = 0; n < objectSlots.length; n++)
      objectSlots[n] = -1;
    // Each entity covers sizeX by sizeY tiles from pathValue; markers and entities wider than 4
    // tiles take a single tile.
    for (int n = 0; n < entityCount; n++) {
      short type = entityData[n][0];
      boolean isMarker = type >= 26;
      int sizeX = -1;
      int sizeY = -1;
      if (!isMarker) {
        short sequence = entityData[n][3];
        sizeX = pathValue(type, 1, sequence);
        sizeY = pathValue(type, 2, sequence);
      }
      if (sizeX > 4 || isMarker) {
        sizeX = 1;
        sizeY = 1;
      }
      boolean flipped = !isMarker && entityData[n][8] == 1;
      int[] tile = { 0, 0 };
      // A stored tile pair is read swapped and moved one step, and written back in x, y order, so
      // [5] and [6] hold the entity's tile x and y from here on.
      if (!isMarker && entityData[n][5] != -1 && entityData[n][6] != -1) {
        tile[0] = entityData[n][6];
        tile[1] = entityData[n][5];
        tile[0]++;
        tile[1]++;
        if (!isMarker) {
          entityData[n][5] = (short) tile[0];
          entityData[n][6] = (short) tile[1];
        }
      } else {
        int px = entityData[n][1];
        int py = entityData[n][2];
        // Otherwise the tile comes from the pixel position nudged by a fixed offset (markers
        // +16,-8, flipped -8, others +8) and converted with screenToIso.
        if (isMarker) {
          px += 16;
          py -= 8;
        } else if (flipped) {
          px -= 8;
        } else {
          px += 8;
        }
        screenToIso(px, py, tile);
        tile[0] >>= 6;
        tile[1] >>= 6;
        if (!isMarker) {
          entityData[n][5] = (short) tile[0];
          entityData[n][6] = (short) tile[1];
        }
      }
      // Unflipped footprints run toward +x with dy and toward -y with dx, flipped ones toward -x
      // and +y: an unflipped 2 by 1 entity at (5,7) takes (5,7) and (5,6).
      for (int dy = 0; dy < sizeY; dy++) {
        for (int dx = 0; dx < sizeX; dx++) {
          int tx;
          int ty;
          if (flipped) {
            tx = tile[0] - dx;
            ty = tile[1] + dy;
          } else {
            tx = tile[0] + dy;
            ty = tile[1] - dx;
          }
          if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
            short value = colMap[tx + ty * mapWidth];
            int used = 0;
            int slot;
            // A tile already holding a slot shares it, up to two entities; a third is left out of
            // that tile. Other tiles get a new slot number.
            if ((value & 3) == 2) {
              slot = (value & 0x7fc) >> 2;
              for (int k = 0; k < 2; k++) {
                if (objectSlots[slot * 2 + k] != -1)
                  used++;
              }
              if (used > 1)
                continue;
            } else {
              slot = slotCount++;
            }
            for (int k = 0; k < 2; k++) {
              if (objectSlots[slot * 2 + k] == -1) {
                // Indices fit in a byte because at most 256 records are loaded.
                objectSlots[slot * 2 + k] = (short) (n & 0xff);
                break;
              }
            }
            // The tile's own walkability is replaced; isBlockedCell decides from the slot's
            // entities instead.
            colMap[tx + ty * mapWidth] = (short) (2 | slot << 2);
          }
        }
      }
    }
    Debug.log(" mapBuild: AFTER ADDING OBJECTS IN COLMAP");

    texBlockIndex = new byte[15];
    texBlockBank = new byte[15];
    elmtBlockIndex = new byte[15];
    elmtBlockBank = new byte[15];
    elmtYOffset = new byte[15];
    blockIsWide = new byte[15];
    // Flat copies of the block set read on every tile drawViewport draws.
    for (int n = 0; n < 15; n++) {
      texBlockIndex[n] = (byte) (blockData[blockInfoOffset + n * 3 + 0] & 0xff);
      texBlockBank[n] = (byte) (blockData[blockInfoOffset + n * 3 + 1] & 0xff);
      elmtBlockIndex[n] = (byte) (blockData[blockInfoOffset + 45 + n * 3 + 0] & 0xff);
      elmtBlockBank[n] = (byte) (blockData[blockInfoOffset + 45 + n * 3 + 1] & 0xff);
      elmtYOffset[n] = blockData[blockInfoOffset + 45 + n * 3 + 2];
      blockIsWide[n] = (byte) (blockData[blockInfoOffset + n * 3 + 2] & 0xff);
    }

    entitySizeX = new byte[entityCount];
    entitySizeY = new byte[entityCount];
    entityBounds = new int[entityCount][];
    for (int n = 0; n < entityCount; n++) {
      short[] def = entityData[n];
      Animation sprite = instances[n];
      if (def[0] < 26) {
        entitySizeX[n] = (byte) pathValue(def[0], 1, def[3]);
        entitySizeY[n] = (byte) pathValue(def[0], 2, def[3]);
        // Bounds are taken with the sprite at its record position and no camera offset.
        sprite.posX = def[1] << 8;
        sprite.posY = def[2] << 8;
        int[] rect = sprite.getFrameBuffer();
        entityBounds[n] = new int[4];
        entityBounds[n][0] = rect[0] >> 8;
        entityBounds[n][1] = rect[1] >> 8;
        entityBounds[n][2] = rect[2] >> 8;
        entityBounds[n][3] = rect[3] >> 8;
      }
    }
    Debug.log(" mapBuild: AFTER CREATE BLOCK INFOS");
  }

  /**
   * Releases all per-level data; the tables loaded by build and the sprite objects in slots 0 and
   * 1 stay, with their caches cleared.
   */
  static final void resetView()
  {
    colMap = null;
    objectSlots = null;
    if (instances != null) {
      for (int n = 0; n < instances.length; n++)
        instances[n] = null;
      Debug.log(" mapClear: after clearing Objects Sprites Instances");
    }
    instances = null;
    if (sprites != null) {
      for (int n = 3; n < sprites.length; n++)
        sprites[n] = null;
      Debug.log(" mapClear: after clearing Objects Sprites");
      if (0 < sprites.length && sprites[0] != null)
        sprites[0].clearCache();
      Debug.log(" mapClear: after clearing Texture cached blocks");
      if (1 < sprites.length && sprites[1] != null)
        sprites[1].clearCache();
      Debug.log(" mapClear: after clearing Elmt cached blocks");
    }
    texBlockIndex = null;
    texBlockBank = null;
    elmtBlockIndex = null;
    elmtBlockBank = null;
    elmtYOffset = null;
    blockIsWide = null;
    entitySizeX = null;
    entitySizeY = null;
    entityBounds = null;
    backBuffer = null;
    graphics = null;
    System.gc();
  }

  // 1-5-5-5 colour to ARGB
  static final int toArgb(int color)
  {
    // Each channel scales 0..31 to 0..255 and alpha is either 0 or 255: 0xFFFF gives 0xFFFFFFFF
    // and 0x7C00 gives 0x00FF0000.
    int alpha = (color >> 15 & 0x1) * 255;
    int red = (color >> 10 & 0x1F) * 255 / 31;
    int green = (color >> 5 & 0x1F) * 255 / 31;
    int blue = (color >> 0 & 0x1F) * 255 / 31;

    return alpha << 24 | red << 16 | green << 8 | blue;
  }

  /**
   * Game view: 320 by 185 pixels starting 20 pixels down, the same rectangle the back buffer is
   * copied into.
   */
  static final void setViewClip(Graphics pass) {
    pass.setClip(0, 20, 320, 185);
  }

  /**
   * First entity of the given type; sequence -1 accepts any sequence, otherwise [3] must match.
   */
  static final int findEntity(int type, int sequence)
  {
    for (int i = 0; i < entityCount; i++) {
      if (entityData[i][0] == type) {
        if (sequence == -1) return i;
        if (entityData[i][3] == sequence) return i;
      }
    }
    return -1;
  }

  /**
   * Converts an entity's pixel position (nudged +16,-8 as in buildMap) to 1/64-tile units and
   * moves it near the middle of its tile: 200 becomes 192 + 31 = 223, still tile 3.
   */
  static final void tileToCamera(int entity, int[] out)
  {
    screenToIso(entityData[entity][1] + 16, entityData[entity][2] - 8, out);

    out[0] &= -64; out[1] &= -64;
    out[0] += 31; out[1] += 31;
  }

  static final void tileToScreen(int x, int y, int[] out)
  {
    isoToScreen(x, y, out);
    out[0] -= cameraX;
    out[1] -= cameraY;
  }

  /**
   * Input is in 1/64 tiles: x = 128, y = 64 gives 16 + layerRows * 16 across and 64 down, placing
   * the map's left corner layerRows * 16 pixels from the edge and its top 40 pixels down.
   */
  static final void isoToScreen(int x, int y, int[] out)
  {
    int i = layerRows * 32 / 2;

    int j = 0;

    int k = (x * isoXAxis[j] + y * isoYAxis[j] >> 6) * 32;
    int m = (x * isoXAxis[(j + 1)] + y * isoYAxis[(j + 1)] >> 6) * 16;

    int n = k >> 6;
    int i1 = m >> 6;

    int i2 = n + i;
    int i3 = i1 + 40;
    out[0] = i2;
    out[1] = i3;
  }

  /**
   * Inverse of isoToScreen about the same origin: a +16,+8 pixel step gives one unit of x and none
   * of y. Callers shift the results right by 6 to get tile indices.
   */
  static final void screenToIso(int x, int y, int[] out)
  {
    int i = GloftDEHO.shiftLeft6(layerRows * 32 / 2);
    int j = GloftDEHO.shiftLeft6(40);
    int k = GloftDEHO.shiftLeft6(x);
    int m = GloftDEHO.shiftLeft6(y);
    out[0] = ((k - i) / 32 + (m - j) / 16);
    out[1] = ((m - j) / 16 - (k - i) / 32);
  }

  static final int colAt(int layer, int x, int y)
  {
    if (layer == 0) {
      // Layer 0 drops the shadow nibble; layer 1 returns the whole byte.
      int i = layer0[(2 + x + y * layerCols)] & 0xFF;

      return i & 0xF;
    }

    return layer1[(2 + x + y * layerCols)] & 0xFF;
  }

  /**
   * Counts the non-empty cells among the four edge neighbours on layer 0; cells off the map are
   * not counted.
   */
  static final int countOpenNeighbors(int x, int y)
  {
    int i = 0;

    int[][] offsets = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };

    for (int j = 0; j < 4; j++) {
      int k = x + offsets[j][0];
      int m = y + offsets[j][1];
      if ((k >= 0) && (k < layerCols) && (m >= 0) && (m < layerRows))
      {
        if (colAt(0, k, m) != 0) i++;
      }
    }
    return i;
  }

  /**
   * Tests the four corners of a size-wide square around (x, y) in 1/64-tile units; points off the
   * map count as blocked, and unit 0 never blocks because it is passed as ignoreUnit.
   */
  static final boolean isBlockedArea(int x, int y, int size)
    throws Exception
  {
    int i = colAtPoint(x - size / 2, y - size / 2);
    int j = colAtPoint(x + size / 2, y - size / 2);
    int k = colAtPoint(x + size / 2, y + size / 2);
    int m = colAtPoint(x - size / 2, y + size / 2);

    if ((i == 1) || (isBlockedCell(i, x, y, 0))) return true;
    if ((j == 1) || (isBlockedCell(j, x, y, 0))) return true;
    if ((k == 1) || (isBlockedCell(k, x, y, 0))) return true;
    if ((m == 1) || (isBlockedCell(m, x, y, 0))) return true;

    return false;
  }

  static final int colAtPoint(int x, int y)
  {
    if ((x < 0) || (x >= mapWidth << 6) || (y < 0) || (y >= mapHeight << 6))
    {
      return 1;
    }
    // Values keep the unit bits (11 to 15) and slot bits, which isBlockedCell decodes.
    int i = colMap[((x >> 6) + (y >> 6) * mapWidth)];

    return i;
  }

  static final boolean isBlockedCell(int cell, int x, int y, int ignoreUnit)
    throws Exception
  {
    // A unit recorded on the cell blocks when it is within 32 units (half a tile) of the point, or
    // always when either coordinate is -1.
    if ((cell & 0xF800) != 0)
    {
      if ((x == -1) || (y == -1)) return true;
      int unit = (cell & 0xF800) >> 11;

      if (ignoreUnit != unit)
      {
        Walker walker = GameScreen.units[unit];
        int j = walker.pos[0] - x;
        int k = walker.pos[1] - y;

        if (GloftDEHO.sqrt(j * j + k * k) <= 32) {
          return true;
        }
      }
    }

    // An object slot blocks when either entity in it is a sprite type whose footprint width is
    // below 5.
    if ((cell & 0x3) == 2)
    {
      int slot = (cell & 0x7FC) >> 2;
      for (int n = 0; n < 2; n++)
      {
        short entity;
        if (((entity = objectSlots[slot * 2 + n]) != -1) && (entityData[entity][0] < 26)
            && (pathValue(entityData[entity][0], 1, entityData[entity][3]) < 5))
        {
          return true;
        }
      }
    }

    return false;
  }

  static final void updateAndRender(Graphics pass, Image image, int x, int y, int anchor)
  {
    // Tests against the rectangle of the current drawViewport call, so images wholly outside the
    // strip being redrawn are not drawn.
    if (rectsOverlap(x, y, image.getWidth(), image.getHeight(), clipX, clipY, clipX + clipWidth, clipY + clipHeight))
    {
      pass.drawImage(image, x, y, anchor);
    }
  }

  /**
   * Takes a position and size; an edge that only touches left or top still counts as overlapping.
   */
  static final boolean rectsOverlap(int x, int y, int width, int height, int left, int top, int right, int bottom)
  {
    if (x >= right) return false;
    if (x + width < left) return false;
    if (y >= bottom) return false;
    if (y + height < top) return false;
    return true;
  }

  /**
   * Same test with both corners given instead of a size.
   */
  static final boolean rectsOverlapStrict(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom)
  {
    if (x1 >= right) return false;
    if (x2 < left) return false;
    if (y1 >= bottom) return false;
    if (y2 < top) return false;
    return true;
  }

  /**
   * Returns the entity that is the skip-th (counting from 0) sprite entity whose [7] equals kind,
   * or -1.
   */
  static final int findSprite(int kind, int skip)
  {
    for (int i = 0; i < entityCount; i++) {
      if ((entityData[i][0] < 26) && (entityData[i][7] == kind))
      {
        if (skip <= 0) return i;
        skip--;
      }
    }
    return -1;
  }

  /**
   * Layers 0 to 2 draw map tiles into the back buffer through the shared graphics field, with
   * (startX, startY) the map pixel that lands at (clipLX, clipTY); layer 3 draws objects and units
   * onto pass. clipX and friends record the target rectangle for updateAndRender.
   */
  static final void drawViewport(Graphics pass, int layer, int startX, int startY, int width, int height, int clipLX, int clipTY)
    throws Exception
  {
    graphics.getClipWidth();
    graphics.getClipHeight();

    graphics.setClip(clipLX, clipTY, width, height);
    clipX = clipLX;
    clipY = clipTY;
    clipWidth = width;
    clipHeight = height;

    // Block images stand up from their base tile, so rows down to 64 pixels below the rectangle
    // are visited to catch images that reach up into it.
    if (layer < 3)
      height += 64;
    int spanX = width;
    int spanY = height;

    // Thin strips are widened in the tile search only, so the corners stay apart; the clip still
    // limits the drawing.
    if (spanX < 32) spanX = 32;
    if (spanY < 16) spanY = 16;

    // Layer 0 first clears the rectangle to a fixed background colour.
    if (layer == 0)
    {
      graphics.setColor(273265);
      graphics.fillRect(clipLX, clipTY, width, height);
    }

    screenToIso(startX, startY, cornerTopLeft);
    screenToIso(startX + spanX, startY, cornerTopRight);
    screenToIso(startX + spanX, startY + spanY, cornerBottomRight);
    screenToIso(startX, startY + spanY, cornerBottomLeft);

    cornerTopLeft[0] >>= 6; cornerTopLeft[1] >>= 6;
    cornerTopRight[0] >>= 6; cornerTopRight[1] >>= 6;
    cornerBottomRight[0] >>= 6; cornerBottomRight[1] >>= 6;
    cornerBottomLeft[0] >>= 6; cornerBottomLeft[1] >>= 6;

    // The top-right corner maps to the smallest tile row and the bottom-left to the largest.
    int rowCount = cornerBottomLeft[1] - cornerTopRight[1] + 1;
    // 8.8 fixed-point column steps along the four edges of the view
    int stepTopEdge = (cornerTopLeft[0] - cornerTopRight[0] << 8) / (cornerTopLeft[1] - cornerTopRight[1]);
    int stepRightEdge = (cornerBottomRight[0] - cornerTopRight[0] << 8) / (cornerBottomRight[1] - cornerTopRight[1]);
    int stepLeftEdge = (cornerBottomLeft[0] - cornerTopLeft[0] << 8) / (cornerBottomLeft[1] - cornerTopLeft[1]);
    int stepBottomEdge = (cornerBottomLeft[0] - cornerBottomRight[0] << 8) / (cornerBottomLeft[1] - cornerBottomRight[1]);

    // The right column edge runs from the top-right corner to the bottom-right and then toward the
    // bottom-left; the left edge runs toward the top-left and then toward the bottom-left.
    for (int n = 0; n < rowCount; n++) {
      int row = n + cornerTopRight[1];

      if (row < cornerBottomRight[1])
        rightEdge[n] = (cornerTopRight[0] << 8) + (row - cornerTopRight[1]) * stepRightEdge;
      else
        rightEdge[n] = (cornerBottomRight[0] << 8) + (row - cornerBottomRight[1]) * stepBottomEdge;
      if (row < cornerTopLeft[1])
        leftEdge[n] = (cornerTopRight[0] << 8) + (row - cornerTopRight[1]) * stepTopEdge;
      else
        leftEdge[n] = (cornerTopLeft[0] << 8) + (row - cornerTopLeft[1]) * stepLeftEdge;
    }

    // Layer 2 bakes the visible-list objects into the back buffer, shifted from map pixels to
    // buffer pixels by the clip-to-start offset. Records with [10] set are drawn only when
    // revealed, at their objectPositions tile, and drawEntity then redraws whatever stands in
    // front of them.
    if (layer == 2)
    {
      int offsetX = clipLX - startX;
      int offsetY = clipTY - startY;
      for (int n = 0; n < visibleCount; n++)
      {
        short index = visibleEntities[n];
        int[] bounds = entityBounds[index];
        Animation sprite = instances[index];
        short[] def = entityData[index];

        if (rectsOverlapStrict(bounds[0] + offsetX, bounds[1] + offsetY, bounds[2] + offsetX, bounds[3] + offsetY, clipX, clipY, clipX + clipWidth, clipY + clipHeight)
            && (GameScreen.gameState != 41 || GameScreen.gameState == 41 && def[9] != 1)
            && (stage != 10 || stage == 10 && (index != entityCount - 3 || index == entityCount - 3 && GameScreen.specialObjectShown)))
        {
          if (def[10] == 0)
          {
            sprite.posX = offsetX + def[1] << 8;
            sprite.posY = offsetY + def[2] << 8;
            sprite.owner.selectFrame(def[4]);
            sprite.draw(graphics);
          }
          else if (def[10] != 0 && GameScreen.revealAll && GameScreen.cellSeen[GameScreen.indexOfSlot(index)])
          {
            int[] screen = { 0, 0 };

            tileToScreen(GameScreen.objectPositions[GameScreen.indexOfSlot(index)][0], GameScreen.objectPositions[GameScreen.indexOfSlot(index)][1], screen);

            sprite.posX = screen[0] << 8;
            sprite.posY = screen[1] + 20 << 8;
            sprite.owner.selectFrame(def[4]);
            sprite.draw(graphics);
            drawEntity(graphics, index);
          }
        }
      }
      return;
    }

    byte[] cells = layer == 0 ? layer0 : layer1;
    int halfWidth = layerRows * 32 / 2;
    // Same projection as isoToScreen, moved so the start point lands on the clip corner, with
    // fixed -16 and +16 offsets.
    int originX = halfWidth + (clipLX - startX - 16);
    int originY = 40 + (clipTY - startY + 16);

    Image[][] images = null;
    if (layer == 0)
      images = sprites[0].images;
    else if (layer == 1)
      images = sprites[1].images;

    // At unit 0's tile the view clip is restored and the shared graphics field is pointed at pass.
    int playerCol = -1;
    int playerRow = -1;

    if (layer == 3)
    {
      if (GameScreen.units != null)
      {
        Walker walker = GameScreen.units[0];
        playerCol = walker.pos[0] >> 6;
        playerRow = walker.pos[1] >> 6;
      }
    }

    // When the arrow is behind, it is drawn before the rows so tiles and objects cover it;
    // otherwise it is drawn after them below. actorDone is indexed from 0 for units from 1.
    if (GameScreen.arrowVisible && GameScreen.arrowBehind && GameScreen.gameState != 41)
    {
      Walker walker = GameScreen.units[GameScreen.currentPlayer];
      Animation sprite = GameScreen.sprites[walker.ids[0]];
      int[] screen = { 0, 0 };
      tileToScreen(walker.pos[0], walker.pos[1], screen);
      sprite.posX = screen[0] + 0 << 8;
      sprite.posY = screen[1] + 20 + 0 << 8;

      if (GameScreen.arrowFrame != -1 && pass != null && !GameScreen.actorDone[GameScreen.currentPlayer - 1])
      {
        GameScreen.drawSprite(pass, characterBase + 5, 8 + GameScreen.arrowFrame, sprite.posX >> 8, sprite.posY >> 8, instances, true);
      }
    }

    for (int n = 0; n < rowCount; n++)
    {
      int row;
      if ((row = cornerTopRight[1] + n) >= 0 && row < layerRows)
      {
        // One extra column on each side catches tiles whose images overlap the edge.
        int firstCol = (leftEdge[n] >> 8) - 1;
        int lastCol = (rightEdge[n] >> 8) + 1;
        int rowStart = 2 + row * layerCols;
        int mapRow = row * mapWidth;

        for (int col = firstCol; col <= lastCol; col++)
        {
          if (col >= 0 && col < layerCols)
          {
            // Rows go top to bottom and columns left to right, so each tile's objects and units
            // are drawn after those behind them.
            if (layer == 3)
            {
              short cell;
              if (((cell = colMap[col + mapRow]) & 3) == 2)
              {
                int slotBase = ((cell & 0x7fc) >> 2) << 1;
                short index;
                for (int k = 0; k < 2 && (index = objectSlots[slotBase + k]) != -1; k++)
                {
                  short[] def;
                  Animation sprite;
                  // Skips sprites already baked into the back buffer (single-frame and not
                  // visible), size 6 ones drawn in paint's front pass, records hidden in state 41,
                  // and targetIndex while it is moving.
                  if ((def = entityData[index])[0] < 26
                      && (((sprite = instances[index]).owner.sequenceSizes[sprite.sequence] & 0xff) > 1 || sprite.visible)
                      && entitySizeX[index] != 6
                      && (GameScreen.gameState != 41 || GameScreen.gameState == 41 && def[9] != 1)
                      && (index != targetIndex || index == targetIndex && !GameScreen.specialMoving))
                  {
                    setViewClip(pass);
                    sprite.posX = def[1] - cameraX + 0 << 8;
                    sprite.posY = def[2] - cameraY + 20 << 8;
                    sprite.owner.selectFrame(def[4]);
                    // Three fixed entity, state and position combinations are not drawn, though
                    // they still advance.
                    if ((GameScreen.gameState != 33 || index != 48 || sprite.posY != 13312)
                        && (GameScreen.gameState != 46 || index != 48 || sprite.posY != 15360)
                        && (GameScreen.gameState != 34 && GameScreen.gameState != 35 || index != 68 || sprite.posY != 10240))
                    {
                      sprite.draw(pass);
                    }
                    // Then redraws baked objects deeper than this tile (col + row) over this
                    // sprite's rectangle, so objects standing in front stay in front.
                    int[] rect = sprite.getFrameBuffer();
                    rect[0] >>= 8;
                    rect[1] >>= 8;
                    rect[2] >>= 8;
                    rect[3] >>= 8;
                    drawEntitiesInRect(pass, rect, col + row);
                    sprite.advance();
                  }
                }
              }

              int mapCell = col + row * mapWidth;
              // Up to four units per tile: their screen y is taken first, and a unit is drawn only
              // if that y is nonzero.
              if (layerFlags[mapCell] != 0)
              {
                int[] unitY = { 0, 0, 0, 0 };
                for (int u = 0; u < 4; u++) {
                  if ((layerFlags[mapCell] >> u * 4 & 0xF) != 0)
                  {
                    int unit = layerFlags[mapCell] >> u * 4 & 0xF;
                    int[] screen = { 0, 0 };
                    tileToScreen(GameScreen.units[unit].pos[0], GameScreen.units[unit].pos[1], screen);
                    unitY[u] = screen[1];
                  }
                }

                for (int u = 0; u < 4; u++)
                {
                  int unit = layerFlags[mapCell] >> u * 4 & 0xF;

                  if (unitY[u] != 0)
                  {
                    Walker walker = GameScreen.units[unit];
                    if (GameScreen.revealAll || !GameScreen.revealAll && !GameScreen.notContains(GameScreen.dataA, walker.ids[0] - 1))
                    {
                      walker.draw(pass);
                    }
                  }
                }
              }

              if (col == playerCol && row == playerRow)
              {
                setViewClip(pass);
                graphics = pass;
              }
            }
            else
            {
              int block;
              if (layer <= 2 && (block = cells[rowStart + col] & 0xF) > 0)
              {
                int drawX = originX + (col - row) * 32 / 2;
                int drawY = originY + (col + row) * 16 / 2;

                int baseBlock;
                if (layer == 0)
                  baseBlock = block;
                else
                  baseBlock = layer0[rowStart + col] & 0xF;
                // A wide base block moves both its own image and the element above it 16 pixels
                // right.
                if (baseBlock > 0 && blockIsWide[baseBlock - 1] == 1)
                  drawX += 16;
                block--;

                if (layer == 0)
                {
                  int frame = texBlockIndex[block] & 0xFF;
                  Image image = images[(texBlockBank[block] & 0xFF) == 255 ? 0 : texBlockBank[block] & 0xFF][frame];
                  // Anchor 20 is TOP | LEFT, so drawing at drawY minus the height puts the image's
                  // bottom on the tile.
                  updateAndRender(graphics, image, drawX, drawY - image.getHeight(), 20);

                  int next;
                  // A kind 2 block with a kind 1 block on its right is drawn again 16 right and 8
                  // down to cover the seam between them.
                  if ((blockData[blockInfoOffset + block * 3 + 2] & 0xFF) == 2 && col < layerCols - 1
                      && (next = cells[rowStart + col + 1] & 0xF) > 0
                      && (blockData[blockInfoOffset + (next - 1) * 3 + 2] & 0xFF) == 1)
                  {
                    updateAndRender(graphics, image, drawX + 16, drawY - image.getHeight() + 8, 20);
                  }
                }
                else
                {
                  int frame;
                  // Element frame 255 means the block has no element; elements are lifted by
                  // elmtYOffset pixels.
                  if (layer == 1 && (frame = elmtBlockIndex[block] & 0xFF) != 255)
                  {
                    Image image = images[elmtBlockBank[block] & 0xFF][frame];
                    updateAndRender(graphics, image, drawX, drawY - image.getHeight() - elmtYOffset[block], 20);
                  }
                }
              }
            }
          }
        }
      }
    }

    // Arrow in front of the rows; the target unit is then drawn again, between the HUD bands, when
    // it stands lower on screen than the current player and its phase is 0, and the clip goes back
    // to the full 320 by 225 screen.
    if (GameScreen.arrowVisible && !GameScreen.arrowBehind && GameScreen.gameState != 41)
    {
      Walker walker = GameScreen.units[GameScreen.currentPlayer];
      Animation sprite = GameScreen.sprites[walker.ids[0]];

      if (GameScreen.arrowFrame != -1 && pass != null && !GameScreen.actorDone[GameScreen.currentPlayer - 1])
      {
        GameScreen.drawSprite(pass, characterBase + 5, 8 + GameScreen.arrowFrame, sprite.posX >> 8, sprite.posY >> 8, instances, true);
      }

      if (pass != null)
      {
        Walker other = GameScreen.units[GameScreen.targetUnit];
        Animation otherSprite = GameScreen.sprites[other.ids[0]];
        int[] screen = { 0, 0 };
        tileToScreen(other.pos[0], other.pos[1], screen);
        otherSprite.posX = screen[0] + 0 << 8;
        otherSprite.posY = screen[1] + 20 + 0 << 8;
        if (otherSprite.posY > sprite.posY && other.phase == 0) {
          pass.setClip(0, GameScreen.hudHeight, 320, 225 - 2 * GameScreen.hudHeight);
          otherSprite.draw(pass);
          pass.setClip(0, 0, 320, 225);
        }
      }
    }
  }

  static final void paint(Graphics pass)
    throws Exception
  {
    if (GameScreen.shaking)
    {
      // Random offset of up to one pixel left or right and up to two down; once the shake time is
      // over the translation is undone and a full redraw of view and HUD is requested.
      pass.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2), GloftDEHO.random(0, 3) * GloftDEHO.random(1, 2));
      if (GameScreen.elapsedSince(GameScreen.shakeStart) >= GameScreen.shakeDuration)
      {
        GameScreen.shaking = false;
        pass.translate(-pass.getTranslateX(), -pass.getTranslateY());
        GameScreen.redrawAll = true;
        GameScreen.redrawHud = true;
      }
    }

    // Each paint moves the camera toward the interpolated point by at most 16 pixels per axis:
    // start 0, target 6400 (100 pixels), duration 10, elapsed 5 gives 50, so the camera steps 16.
    // targetX and targetY are set first so that step is redrawn as a strip.
    if (!cameraSettled)
    {
      cameraTween[5] += GameScreen.frameDelta;

      targetX = cameraX;
      targetY = cameraY;

      int i = cameraTween[0] - cameraTween[2];
      int j = cameraTween[1] - cameraTween[3];

      int k = cameraTween[2] + i * cameraTween[5] / cameraTween[4] >> 6;
      int m = cameraTween[3] + j * cameraTween[5] / cameraTween[4] >> 6;

      int n = GloftDEHO.clamp(k - cameraX, -16, 16);
      int i1 = GloftDEHO.clamp(m - cameraY, -16, 16);

      cameraX += n;
      cameraY += i1;

      // The move ends only when time is up and the last step was under 16 pixels on both axes,
      // snapping to the exact target and copying it to GameScreen.
      if ((cameraTween[5] >= cameraTween[4]) && 
        (n > -16) && (n < 16) && (i1 > -16) && (i1 < 16))
      {
        cameraX = (GameScreen.cameraX = cameraTween[0] >> 6);
        cameraY = (GameScreen.cameraY = cameraTween[1] >> 6);
        cameraSettled = true;
      }

    }

    graphics = backBuffer.getGraphics();

    int width = backBuffer.getWidth();
    int height = backBuffer.getHeight();

    // the back buffer wraps around; (cx, cy) is the camera's position inside it
    int cx = cameraX % width; if (cx < 0) cx += width;
    int cy = cameraY % height; if (cy < 0) cy += height;

    int vw = width - cx;
    int vh = height - cy;

    // Collects baked objects for this frame: sprite entities up to size 6 overlapping the buffer
    // area at the camera, single-frame and not visible, while every in-range sprite has its
    // palette selected.
    visibleCount = 0;
    for (int i3 = 0; i3 < entityCount; i3++)
    {
      Animation sprite = instances[i3];
      short[] def = entityData[i3];
      if ((def[0] < 26)) {
        if (entitySizeX[i3] > 6)
          continue;
        sprite.posX = (def[1] - cameraX << 8);
        sprite.posY = (def[2] - cameraY << 8);

        int[] bounds = entityBounds[i3];

        if (!rectsOverlapStrict(bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] - cameraX, bounds[3] - cameraY, 0, 0, width, height)) {
          continue;
        }
        if (sprite.owner.getFrameCount(sprite.sequence) == 1)
        {
          if (!sprite.visible)
          {
            visibleEntities[visibleCount] = (short)i3;
            visibleCount++;
          }
        }
        sprite.owner.selectFrame(def[4]);
      }
    }

    int dx = cameraX - targetX;
    int dy = cameraY - targetY;

    // A jump of more than 16 pixels, or the first paint, redraws all three layers as the four
    // wrapped quadrants of the buffer.
    if ((Math.abs(dx) > 16) || (Math.abs(dy) > 16))
    {
      for (int i2 = 0; i2 < 3; i2++) {
        drawViewport(null, i2, cameraX, cameraY, vw, vh, cx, cy);
        drawViewport(null, i2, cameraX + vw, cameraY + vh, cx, cy, 0, 0);
        drawViewport(null, i2, cameraX, cameraY + vh, vw, cy, cx, 0);
        drawViewport(null, i2, cameraX + vw, cameraY, cx, vh, 0, cy);
      }

      targetX = cameraX;
      targetY = cameraY;
    }
    else
    {
      int i2;
      // Otherwise only a 16-pixel strip at the edge the camera moved toward is redrawn; since a
      // step is at most 16 pixels, that covers all new content. Moving right, the strip is the
      // view's rightmost 16 columns, stored just left of cx.
      if ((dx > 0) || (dx < 0))
      {
        int destX;
        int srcX;
        if (dx > 0)
        {
          destX = cx - 16;
          srcX = cameraX + width - 16;
        }
        else
        {
          destX = cx;
          srcX = cameraX;
        }

        i2 = 1;
        // A strip crossing the buffer edge is drawn twice, the second copy moved by the buffer
        // width: width 336, cx 5 moving right gives destX -11, then 325.
        if ((destX < 0) || (destX + 16 >= width)) i2 = 2;
        for (int i5 = 0; i5 < 3; i5++) {
          for (int i6 = 0; i6 < i2; i6++)
          {
            if (i6 == 1) {
              if (destX < 0)
              {
                destX = width + destX;
              } else if (destX + 16 >= width) {
                destX = -(width - destX);
              }
            }

            // Each strip is drawn in two parts, for the view rows above and below the buffer's
            // vertical wrap.
            drawViewport(null, i5, srcX, cameraY + vh, 16, cy, destX, 0);
            drawViewport(null, i5, srcX, cameraY, 16, vh, destX, cy);
          }

        }

        targetX = cameraX;
      }

      // Same for vertical moves, with a 16-row strip split at the horizontal wrap.
      if ((dy > 0) || (dy < 0))
      {
        int srcY;
        int destY;
        if (dy > 0)
        {
          srcY = cameraY + height - 16;
          destY = cy - 16;
        }
        else
        {
          srcY = cameraY;
          destY = cy;
        }

        i2 = 1;
        if ((destY < 0) || (destY + 16 >= height)) i2 = 2;
        for (int i5 = 0; i5 < 3; i5++) {
          for (int i6 = 0; i6 < i2; i6++)
          {
            if (i6 == 1) {
              if (destY < 0)
              {
                destY = height + destY;
              } else if (destY + 16 >= height) {
                destY = -(height - destY);
              }
            }

            drawViewport(null, i5, cameraX, srcY, vw, 16, cx, destY);
            drawViewport(null, i5, cameraX + vw, srcY, cx, 16, 0, destY);
          }

        }

        targetY = cameraY;
      }

    }

    setViewClip(pass);
    // Reassembles the wrapped buffer on screen: the buffer's top-left piece (0,0, cx by cy) is the
    // view's bottom-right, placed at (vw, vh).
    drawIfVisible(pass, 0, 0, cx, cy, vw, vh);
    drawIfVisible(pass, 0, cy, cx, vh, vw, 0);
    drawIfVisible(pass, cx, 0, vw, cy, 0, vh);
    drawIfVisible(pass, cx, cy, vw, vh, 0, 0);

    GameScreen.scrollX = cx;
    GameScreen.scrollY = cy;

    setViewClip(pass);
    // Front pass over the baked view: size 6 or force-drawn sprites, plus the player character
    // while walking and not hidden, the follower while its trail shows, and the target object
    // while not moving; records with [10] set appear only at their revealed position.
    for (int i4 = 0; i4 < entityCount; i4++)
    {
      Animation sprite = instances[i4];
      short[] def = entityData[i4];
      int[] bounds;

      if (sprite != null && (entitySizeX[i4] == 6 || sprite.forceDraw)
          && (sprite.owner.getFrameCount(sprite.sequence) >= 1 || sprite.forceDraw)
          && (rectsOverlapStrict((bounds = entityBounds[i4])[0] - cameraX, bounds[1] - cameraY, bounds[2] - cameraX, bounds[3] - cameraY, 0, 0, width, height)
              && i4 != characterBase && i4 != targetIndex
              || i4 == characterBase && !GameScreen.playerHidden && GameScreen.units[GameScreen.currentPlayer].walking && !GameScreen.specialMoving
              || i4 == characterBase + 1 && GameScreen.trailVisible
              || i4 == targetIndex && !GameScreen.specialMoving
              || sprite.forceDraw)
          && (GameScreen.gameState != 41 || GameScreen.gameState == 41 && def[9] != 1))
      {
        if (def[10] == 0)
        {
          sprite.posX = (0 + def[1] - cameraX << 8);
          sprite.posY = (20 + def[2] - cameraY << 8);

          // On level 1 two fixed entity and position combinations are skipped.
          if (GameScreen.currentLevel != 1 || (i4 != 51 || sprite.posY != 9216) && (i4 != 73 || sprite.posY != 84992))
          {
            sprite.draw(pass);
            sprite.advance();
          }
        }
        else if (def[10] != 0 && GameScreen.revealAll && GameScreen.cellSeen[GameScreen.indexOfSlot(i4)])
        {
          int[] newPos = { 0, 0 };

          tileToScreen(GameScreen.objectPositions[GameScreen.indexOfSlot(i4)][0], GameScreen.objectPositions[GameScreen.indexOfSlot(i4)][1], newPos);

          sprite.posX = (newPos[0] << 8);
          sprite.posY = (20 + newPos[1] << 8);
          sprite.draw(pass);
          sprite.advance();
          drawEntity(pass, i4);
        }
      }
    }

    setViewClip(pass);
    // Objects and units tile by tile over everything drawn so far.
    drawViewport(pass, 3, cameraX, cameraY, 320, 185, 0, 20);
    setViewClip(pass);

    // Size 7 sprites are drawn last, above the units, when their rectangle touches the view or
    // they are forced.
    for (int i5 = 0; i5 < entityCount; i5++)
    {
      Animation sprite = instances[i5];
      short[] def = entityData[i5];
      if ((def[0] >= 26) || (entitySizeX[i5] != 7))
        continue;
      sprite.posX = (0 + def[1] - cameraX << 8);
      sprite.posY = (20 + def[2] - cameraY << 8);

      int[] rect = sprite.getFrameBuffer();

      if ((rectsOverlapStrict(rect[0] >> 8, rect[1] >> 8, rect[2] >> 8, rect[3] >> 8, 0, 20, 320, 205) || sprite.forceDraw)
          && ((GameScreen.gameState != 41) || ((GameScreen.gameState == 41) && (def[9] != 1)))) {
        if (def[10] == 0)
        {
          sprite.owner.selectFrame(def[4]);
          sprite.draw(pass);
          sprite.advance();
        }
        else if ((def[10] != 0) && (GameScreen.revealAll) && (GameScreen.cellSeen[GameScreen.indexOfSlot(i5)])) {
          sprite.owner.selectFrame(def[4]);
          int[] newPos = { 0, 0 };

          tileToScreen(GameScreen.objectPositions[GameScreen.indexOfSlot(i5)][0], GameScreen.objectPositions[GameScreen.indexOfSlot(i5)][1], newPos);

          sprite.posX = (newPos[0] << 8);
          sprite.posY = (20 + newPos[1] << 8);
          sprite.draw(pass);
          sprite.advance();
          drawEntity(pass, i5);
        }
      }
    }
    // Undoes any shake translation so later drawing on pass starts untranslated.
    pass.translate(-pass.getTranslateX(), -pass.getTranslateY());
  }

  /**
   * Copies the buffer rectangle (eWidth, startY, width by height) to view position (startX, eXPos)
   * 20 pixels down, trimmed to the 320 by 185 view; empty rectangles and negative source origins
   * are skipped.
   */
  static final void drawIfVisible(Graphics pass, int eWidth, int startY, int width, int height, int startX, int eXPos)
  {
    if (startX + width >= 320)
      width -= startX + width - 320;
    if (eXPos + height >= 185) {
      height -= eXPos + height - 185;
    }
    if ((width <= 0) || (height <= 0)) {
      return;
    }
    if ((eWidth < 0) || (startY < 0))
      return;
    drawRegion(pass, backBuffer, eWidth, startY, width, height, startX + 0, eXPos + 20);
  }

  static final void drawRegion(Graphics pass, Image image, int eWidth, int startY, int width, int height, int startX, int eXPos)
  {
    pass.drawRegion(image, eWidth, startY, width, height, 0, startX, eXPos, 20);
  }

  /**
   * Redraws baked objects that stand in front (tile x + y greater than zLimit) and overlap bounds,
   * clipped to bounds within the view. With zLimit 10, an object at tile (6,5) is redrawn and one
   * at (5,5) is not.
   */
  static final void drawEntitiesInRect(Graphics pass, int[] bounds, int zLimit)
  {
    Animation sprite = null;
    short[] def = null;

    int offsetX = -cameraX + 0;
    int offsetY = -cameraY + 20;
    int i;
    int z;
    for (i = 0; i < visibleCount; i++) {
      z = visibleEntities[i];
      if (entitySizeX[z] == 6) {
        continue;
      }
      int[] eb = entityBounds[z];

      def = entityData[z];
      int zPos = (def[5] & 0xFF) + (def[6] & 0xFF);
      if (zPos <= zLimit) {
        continue;
      }
      if (!rectsOverlapStrict(eb[0] + offsetX, eb[1] + offsetY, eb[2] + offsetX, eb[3] + offsetY, bounds[0], bounds[1], bounds[2], bounds[3]))
      {
        continue;
      }

      pass.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
      pass.clipRect(0, 20, 320, 185);

      if (debugDraw)
      {
        pass.setColor(65280);
        pass.drawRect(bounds[0], bounds[1], bounds[2] - bounds[0] - 1, bounds[3] - bounds[1] - 1);
      }

      sprite = instances[z];
      sprite.posX = (offsetX + def[1] << 8);
      sprite.posY = (offsetY + def[2] << 8);

      sprite.draw(pass);

      if (debugDraw)
      {
        setViewClip(pass);

        pass.setColor(255);
        pass.drawRect(eb[0] + offsetX, eb[1] + offsetY, eb[2] - eb[0], eb[3] - eb[1]);
      }
    }
    setViewClip(pass);
  }

  /**
   * Depth comes from the walker's tile, its position shifted right by 6.
   */
  static final void drawActor(Graphics pass, Walker walker)
  {
    drawEntitiesInRect(pass, walker.bounds, (walker.pos[0] >> 6) + (walker.pos[1] >> 6));
  }

  static final void drawEntity(Graphics pass, int i)
  {
    drawEntitiesInRect(pass, entityBounds[i], entityData[i][5] + entityData[i][6]);
  }

  /**
   * The point is in view pixels and is moved to map pixels. Each type 28 record spans 320 by 185
   * pixels from its position; of those containing the point, the one whose middle (+160, +92) is
   * nearest by squared distance wins, or -1 if none.
   */
  static final int findNearestTrigger(int[] point)
  {
    int i = point[0] + cameraX;
    int j = point[1] + cameraY;

    short[] def = null;

    int k = -1;
    int m = 100000;

    for (int n = 0; n < entityCount; n++)
    {
      def = entityData[n];
      if (def[0] != 28) {
        continue;
      }
      if ((i < def[1]) || (j < def[2]) || 
        (i >= def[1] + 320) || 
        (j >= def[2] + 185))
        continue;
      int i1 = i - (def[1] + 160);
      int i2 = j - (def[2] + 92);

      int i3 = i1 * i1 + i2 * i2;
      if (i3 >= m)
      {
        continue;
      }
      k = n;
      m = i3;
    }

    return k;
  }

  /**
   * Returns 0 left, 1 right, 2 top (y below 63), 3 bottom or -1, checked in that order, so corners
   * report left or right.
   */
  static final int edgeOfScreen(int[] point)
  {
    if (point[0] < 15) return 0;
    if (point[0] > 305) return 1;
    if (point[1] - 46 < 17) return 2;
    if (point[1] > 168) return 3;
    return -1;
  }

  static final void loadPathTable()
    throws Exception
  {
    pathData = GloftDEHO.readResource(2);
  }

  /**
   * Per type the table holds a count n, n size bytes (one per sequence, passed as flags), a count
   * m and m more bytes. Field 0 gives n, field 1 a size byte shifted right by 3, field 2 its low 3
   * bits, field 3 m and field 4 one of the later bytes. A size byte of 25 means 3 by 1 tiles.
   */
  static final int pathValue(int entityType, int field, int flags)
    throws Exception
  {
    int i = 0;

    // skip the records of the preceding types
    while (entityType > 0) {
      int j = pathData[(i++)] & 0xFF;

      i += j;
      j = pathData[(i++)] & 0xFF;

      i += j;

      entityType--;
    }

    int k = pathData[(i++)] & 0xFF;

    if (field == 0) return k;

    if (field == 1) {
      // The byte is signed, so values of 128 and up give negative widths.
      return pathData[(i + flags)] >> 3;
    }
    if (field == 2) {
      return pathData[(i + flags)] & 0x7;
    }
    i += k;

    if (field == 3) {
      return pathData[i] & 0xFF;
    }
    if (field == 4) {
      return pathData[(i + 1 + flags)] & 0xFF;
    }
    return -1;
  }

  static final void spawnActors(boolean singlePlayer, boolean keepPositions)
    throws Exception
  {
    // per-unit tables the walkers read and write
    GameScreen.startPasses = new int[GameScreen.units.length];
    GameScreen.shownActors = new boolean[GameScreen.units.length];
    GameScreen.shiftBubble = new boolean[GameScreen.units.length];
    // Unit 0 is not a player; players are units 1 to 4 in single player or 1 to slotCount, each
    // reset from consecutive deploy records starting at the first type 26 entity, except in
    // gameState 58.
    GameScreen.units[0] = new Walker(0, 0, singlePlayer, 0);

    int i = findEntity(26, -1);

    for (int j = 1; j <= (singlePlayer ? 4 : GameScreen.slotCount); j++) {
      GameScreen.units[j] = new Walker(j, j - 1, singlePlayer, j);

      if (GameScreen.gameState != 58)
        resetActor(j, i, keepPositions);
    }
    if (!singlePlayer) {
      // In multiplayer, bonusValue more walkers are created after slotCount + cursorX without
      // being placed.
      for (int j = GameScreen.slotCount + GameScreen.cursorX + 1; j <= GameScreen.slotCount + GameScreen.cursorX + GameScreen.bonusValue; j++)
      {
        GameScreen.units[j] = new Walker(j, j - 1, singlePlayer, j);
      }
    }

  }

  /**
   * The deploy position (record deployIdx + i - 1) is computed first, but keepPositions leaves the
   * unit where it is. Unit currentIndex goes to the middle of the type 30 entity's tile instead;
   * others go to their deploy point, or (0,0) when no deploy record exists.
   */
  static final void resetActor(int i, int deployIdx, boolean keepPositions)
  {
    int[] camPos = { 0, 0 };
    if (deployIdx >= 0) {
      tileToCamera(deployIdx + i - 1, camPos);
    }

    if (keepPositions) return;

    if (GameScreen.currentIndex == i) {
      int[] tile = new int[2];
      tileToCamera(findEntity(30, -1), tile);
      tile[0] >>= 6; tile[1] >>= 6;
      playerTileX = tile[0]; playerTileY = tile[1];
      GameScreen.units[i].setPosition((playerTileX << 6) + 32, (playerTileY << 6) + 32);
      return;
    }

    GameScreen.units[i].setPosition(camPos[0], camPos[1]); }

  /**
   * Scales the vector by 64 divided by its length with integer division; a zero length leaves it
   * unchanged.
   */
  static final void normalizeVec(int[] vector)
  {
    int i;
    if ((i = GloftDEHO.sqrt(vector[0] * vector[0] + vector[1] * vector[1])) != 0)
    {
      vector[0] = (vector[0] << 6) / i;
      vector[1] = (vector[1] << 6) / i;
    }
  }

  /**
   * Changes the sequence, which rewinds the frame, and stores the frame's left, top and width in
   * pixels.
   */
  static final void selectFrame(Animation sprite, int sequence)
  {
    sprite.setAnim(sequence);
    int[] rect = sprite.getFrameBuffer();
    frameBoundX = (rect[0] >> 8);
    frameBoundY = (rect[1] >> 8);
    frameWidth = (rect[2] >> 8) - frameBoundX;
  }

  static final void buildPathCells()
  {
    // Capacity is half the length of each of the first spawnCounts[7] moves plus 10; cells found
    // beyond it are counted but not stored.
    int i = 0;
    for (int j = 0; j < spawnCounts[7]; j++)
      i += (pathMoves[j] & 0x1F) / 2;
    i += 10;

    int[] tilePos = new int[2];
    tileToCamera(findEntity(30, -1), tilePos);
    tilePos[0] >>= 6;
    tilePos[1] >>= 6;
    playerTileX = tilePos[0];
    playerTileY = tilePos[1];

    int k = 0;
    int m = 0;

    if (pathCells != null) pathCells = null;

    pathCells = new short[i];

    if (pathKeys != null) {
      pathKeys = null;
    }
    pathKeys = new short[spawnCounts[6] + 10];

    if (pathDepths != null) {
      pathDepths = null;
    }
    pathDepths = new byte[spawnCounts[6] + 10];

    int ax1 = playerTileX;
    int ay1 = playerTileY;
    int ox = 0;
    int oy = 0;

    // cells are packed as (x << 8 | y)
    pathKeys[0] = (short)((ax1 + ox & 0xFF) << 8 | ay1 + oy & 0xFF);
    pathDepths[0] = 0;
    m++;

    // Each group j starts at the first key of depth j; each of its moves walks two tiles per step
    // from that node, listing every new cell once, and its last cell becomes a new key with the
    // depth from the segment's high byte.
    for (int j = 0; j < spawnCounts[6]; j++) {
      for (int n = 0; n < pathKeys.length; n++) {
        if ((pathKeys[n] != 0) && (pathDepths[n] == j)) {
          ax1 = pathKeys[n] >> 8 & 0xFF;
          ay1 = pathKeys[n] & 0xFF;
          break;
        }
      }

      for (int n = 0; n < pathSegments[j].length; n++) {
        ox = 0;
        oy = 0;
        int n1 = pathSegments[j][n] & 0xFF;
        int n2 = pathMoves[n1] >> 5 & 0x7;
        int n3 = pathMoves[n1] & 0x1F;
        int n5 = n3 / 2;
        for (int n6 = 0; n6 < n5; n6++) {
          ox += Walker.directionDeltas[(n2 * 2 + 0)] * 2;
          oy += Walker.directionDeltas[(n2 * 2 + 1)] * 2;
          int n8;
          if (indexOfShort(n8 = (ax1 + ox & 0xFF) << 8 | ay1 + oy & 0xFF, pathCells) == -1)
          {
            if (k < pathCells.length)
            {
              pathCells[k] = (short)n8;
            }
            k++;
          }
          if ((n6 == n5 - 1) && 
            (indexOfShort(n8, pathKeys) == -1))
          {
            pathKeys[m] = (short)n8;
            pathDepths[m] = (byte)(pathSegments[j][n] >> 8 & 0xFF);
            m++;
          }
        }
      }
    }

    // Cells that are keys of a group with more than one move, the junctions, are cleared to 0 so
    // random picks and cost building skip them.
    for (int j = 0; j < pathKeys.length; j++)
    {
      if (pathSegments[pathDepths[j]].length == 1)
        continue;
      for (int n = 0; n < pathCells.length; n++)
        if (pathCells[n] == pathKeys[j])
          pathCells[n] = 0;
    }
  }

  static final void initSpawnEntities()
  {
    if (GameScreen.cursorWidths != null)
      GameScreen.cursorWidths = null;
    GameScreen.cursorWidths = new short[spawnCounts[5]];

    short[] levelInfo = null;

    int i = 0;
    for (int m = 0; m < entityCount; m++) {
      levelInfo = entityData[m];
      // Spawn entry m belongs to entity i + m, where i is the first type 8 record.
      if (levelInfo[0] + 1 == 9) {
        i = m;
        break;
      }
    }

    // entry: x (6 bits) << 10 | y (6 bits) << 4 | type (4 bits)
    for (int m = 0; m < spawnCounts[5]; m++) {
      int xPosition = 0;
      int yPosition = 0;

      if (m < slotPositions.length) {
        xPosition = slotPositions[m][0];
        yPosition = slotPositions[m][1];
      }

      int type;
      // Types come from cumulative thresholds checked in order: below spawnCounts[4] type 0, then
      // [2] type 1, [1] type 2, [0] type 8, [3] type 9, then roamCount type 5 entries; later
      // entries stay 0. Tile (12,7) of type 2 packs to 12402.
      if (m < spawnCounts[4])
      {
        type = 0;

        GameScreen.cursorWidths[m] = (short)((xPosition & 0x3F) << 10 | (yPosition & 0x3F) << 4 | type);
      }
      else if (m < spawnCounts[2])
      {
        type = 1;

        GameScreen.cursorWidths[m] = (short)((xPosition & 0x3F) << 10 | (yPosition & 0x3F) << 4 | type);
      }
      else if (m < spawnCounts[1])
      {
        type = 2;

        GameScreen.cursorWidths[m] = (short)((xPosition & 0x3F) << 10 | (yPosition & 0x3F) << 4 | type);
      }
      else if (m < spawnCounts[0])
      {
        type = 8;

        GameScreen.cursorWidths[m] = (short)((xPosition & 0x3F) << 10 | (yPosition & 0x3F) << 4 | type);
      }
      else if (m < spawnCounts[3])
      {
        type = 9;

        GameScreen.cursorWidths[m] = (short)((xPosition & 0x3F) << 10 | (yPosition & 0x3F) << 4 | type);
      }
      else if (m < spawnCounts[3] + roamCount)
      {
        type = 5;

        xPosition = spawnPoints[spawnIndex][0];
        yPosition = spawnPoints[spawnIndex][1];

        spawnIndex = ((spawnIndex + 1) % spawnPoints.length);

        targetIndex = i + m;

        GameScreen.cursorWidths[m] = (short)((xPosition & 0x3F) << 10 | (yPosition & 0x3F) << 4 | type);
      }

    }

    spawnIndex = 1;
  }

  /**
   * Moves each spawn entry's entity (first type 8 record + m) to the entry's tile, except type 7
   * entries. The old tile's collision value moves along and the old tile becomes 0.
   */
  static final void syncEntityPositions()
  {
    Animation sprite = null;
    short[] def = null;

    int i = 0;
    for (int m = 0; m < entityCount; m++) {
      def = entityData[m];
      if (def[0] + 1 == 9) {
        i = m;
        break;
      }
    }

    for (int m = 0; m < spawnCounts[5]; m++) {
      sprite = instances[(i + m)];
      def = entityData[(i + m)];

      int newTileX = GameScreen.cursorWidths[m] >> 10 & 0x3F;
      int newTileY = GameScreen.cursorWidths[m] >> 4 & 0x3F;

      int type = GameScreen.cursorWidths[m] & 0xF;
      if (type == 7) {
        continue;
      }
      int dx = newTileX - def[5];
      int dy = newTileY - def[6];

      short tileCode = colMap[(def[5] + def[6] * mapWidth)];
      colMap[(def[5] + def[6] * mapWidth)] = 0;

      def[5] = ((short)(byte)newTileX);
      def[6] = ((short)(byte)newTileY);
      colMap[(def[5] + def[6] * mapWidth)] = tileCode;

      // Tile deltas use the projection steps: dx = 1, dy = 0 moves the entity 16 right and 8 down.
      def[1] += (-dy + dx) * 32 / 2;
      def[2] -= (-dy - dx) * 16 / 2;

      sprite.posX += ((-dy + dx) * 32 / 2 << 8);
      sprite.posY -= ((-dy - dx) * 16 / 2 << 8);

      int[] rect = sprite.getFrameBuffer();
      entityBounds[(i + m)] = null;
      entityBounds[(i + m)] = new int[4];
      entityBounds[(i + m)][0] = (rect[0] >> 8);
      entityBounds[(i + m)][1] = (rect[1] >> 8);
      entityBounds[(i + m)][2] = (rect[2] >> 8);
      entityBounds[(i + m)][3] = (rect[3] >> 8);
      mapChanged = true;
    }
  }

  /**
   * Returns the last matching index, or -1.
   */
  static final int indexOfShort(int value, short[] values) {
    int i = -1;
    for (int j = 0; j < values.length; j++)
      if ((int)values[j] == value) i = j;
    return i;
  }

  /**
   * Returns the type of the first spawn entry on the tile, or -1.
   */
  static final int tileAt(int tileX, int tileY) {
    int i = -1;
    for (int j = 0; j < GameScreen.cursorWidths.length; j++) {
      if ((((GameScreen.cursorWidths[j] >> 10 & 0x3F) == tileX) && 
        ((GameScreen.cursorWidths[j] >> 4 & 0x3F) == tileY)))
      {
        i = GameScreen.cursorWidths[j] & 0xF;
        break;
      }
    }
    return i;
  }

  /**
   * Moves the entity standing on the spawn entry at (tileX, tileY): single player picks random
   * non-zero path cells until one holds no entry, multiplayer uses the given target. targetX and
   * targetY here are the parameters, not the camera fields. specialMoving is cleared on every way
   * out.
   */
  static final void moveTo(int tileX, int tileY, boolean singlePlayer, int targetX, int targetY)
  {
    Animation sprite = null;
    short[] def = null;
    for (int m = 0; m < GameScreen.cursorWidths.length; m++) {
      if (((GameScreen.cursorWidths[m] >> 10 & 0x3F) == tileX) && 
        ((GameScreen.cursorWidths[m] >> 4 & 0x3F) == tileY)) {
        for (int k = 0; k < entityCount; k++) {
          sprite = instances[k];
          def = entityData[k];
          if ((def.length >= 6) && (def[5] == tileX) && (def[6] == tileY)) {
            // pick random path cells until one is not used by any spawn entry
            while (true) {
              // Loops until a free cell is found; the entry becomes type 5 at its new tile.
              int pick = GloftDEHO.random(0, pathCells.length);
              if (pathCells[pick] != 0)
              {
                int j = pathCells[pick] >> 8 & 0xFF;
                int i2 = pathCells[pick] & 0xFF;

                boolean taken = false;
                for (int m2 = 0; m2 < GameScreen.cursorWidths.length; m2++) {
                  if ((j == (GameScreen.cursorWidths[m2] >> 10 & 0x3F)) && 
                    (i2 == (GameScreen.cursorWidths[m2] >> 4 & 0x3F))) {
                    taken = true;
                    break;
                  }
                }
                if (!taken) {
                  int newX = j;
                  int newY = i2;
                  if (singlePlayer) {
                    GameScreen.cursorWidths[m] = ((short)((j & 0x3F) << 10 | (i2 & 0x3F) << 4 | 5));
                  }
                  else
                  {
                    GameScreen.cursorWidths[m] = ((short)((targetX & 0x3F) << 10 | (targetY & 0x3F) << 4 | 5));
                  }
                  if (!singlePlayer) {
                    newX = targetX;
                    newY = targetY;
                  }
                  int i4 = newX - def[5];
                  int i5 = newY - def[6];
                  // Same move as syncEntityPositions: collision value carried along, pixel
                  // position shifted by the projection steps, bounds rebuilt.
                  short s = colMap[(def[5] + def[6] * mapWidth)];
                  colMap[(def[5] + def[6] * mapWidth)] = 0;
                  def[5] = ((short)(byte)newX);
                  def[6] = ((short)(byte)newY);
                  colMap[(def[5] + def[6] * mapWidth)] = s;
                  def[1] += (-i5 + i4) * 32 / 2;
                  def[2] -= (-i5 - i4) * 16 / 2;

                  sprite.posX += ((-i5 + i4) * 32 / 2 << 8);
                  sprite.posY -= ((-i5 - i4) * 16 / 2 << 8);

                  int[] rect = sprite.getFrameBuffer();
                  entityBounds[k] = null;
                  entityBounds[k] = new int[4];
                  entityBounds[k][0] = (rect[0] >> 8);
                  entityBounds[k][1] = (rect[1] >> 8);
                  entityBounds[k][2] = (rect[2] >> 8);
                  entityBounds[k][3] = (rect[3] >> 8);
                  mapChanged = true;
                  GameScreen.specialMoving = false;
                  return;
                }
              }
            }
          }
        }
        GameScreen.specialMoving = false;
        return;
      }
    }

    GameScreen.specialMoving = false;
  }

  /**
   * Direction of the unit's current move (segment animFrame of its path group) picks the arrow
   * frame: directions 0, 1 and 7 give 3 in front, 6 gives 2 in front, 2 gives 0 behind, 3 to 5
   * give 1 behind.
   */
  static final void selectAnimation(int unit)
  {
    int i = GameScreen.animFrame;

    int k = pathSegments[GameScreen.units[unit].pathIndex][i] & 0xFF;
    int m = pathMoves[k] >> 5 & 0x7;

    int i2 = -1;
    switch (m) {
    case 0:
      GameScreen.arrowBehind = false;
      i2 = 3;
      break;
    case 1:
      GameScreen.arrowBehind = false;
      i2 = 3;
      break;
    case 2:
      GameScreen.arrowBehind = true;
      i2 = 0;
      break;
    case 3:
      GameScreen.arrowBehind = true;
      i2 = 1;
      break;
    case 4:
      GameScreen.arrowBehind = true;
      i2 = 1;
      break;
    case 5:
      GameScreen.arrowBehind = true;
      i2 = 1;
      break;
    case 6:
      GameScreen.arrowBehind = false;
      i2 = 2;
      break;
    case 7:
      GameScreen.arrowBehind = false;
      i2 = 3;
      break;
    }

    GameScreen.arrowFrame = i2; }

  static final void findPlayerEntity()
  {
    short[] def = null;

    // characterBase ends as the first type 8 record plus the number of spawn entries, 0 plus that
    // count if none is found. lastPlayerX and lastPlayerY come from that type 8 record (or the
    // last record scanned).
    for (int i = 0; i < entityCount; i++)
    {
      def = entityData[i];
      if ((def[0] + 1 != 9))
        continue;
      characterBase = i;
      break;
    }

    characterBase += spawnCounts[5];

    lastPlayerX = (int)def[5];
    lastPlayerY = (int)def[6];
  }

  /**
   * Moves the marker (characterBase, or characterBase + 1 as follower) to the unit's tile in
   * two-tile jumps: from (4,4), tile (6,4) moves it but (5,4) or (7,4) do not, nor does any move
   * while an enemy is near. The follower also resets its frame and flags a redraw each call.
   */
  static final void updateTargetPosition(int unit, boolean follower)
  {
    Animation sprite = null;
    short[] def2 = null;

    sprite = instances[(follower ? characterBase + 1 : characterBase)];
    def2 = entityData[(follower ? characterBase + 1 : characterBase)];

    if (follower) {
      mapChanged = true;
      sprite.frame = 0;
    }

    int i = GameScreen.units[unit].pos[0] >> 6;
    int j = GameScreen.units[unit].pos[1] >> 6;

    if ((i == lastPlayerX) && (j == lastPlayerY)) {
      return;
    }

    if ((Math.abs(i - lastPlayerX) < 2) && (Math.abs(j - lastPlayerY) < 2))
      return;
    if (Math.abs(i - lastPlayerX) % 2 != 0)
      return;
    if (Math.abs(j - lastPlayerY) % 2 != 0)
      return;
    if (GameScreen.enemyNear)
    {
      return;
    }
    int k = i - def2[5];
    int m = j - def2[6];

    int n = colMap[(def2[5] + def2[6] * mapWidth)];
    colMap[(def2[5] + def2[6] * mapWidth)] = 0;

    def2[5] = ((short)(byte)i);
    def2[6] = ((short)(byte)j);
    colMap[(def2[5] + def2[6] * mapWidth)] = ((short)n);

    def2[1] += (-m + k) * 32 / 2;
    def2[2] -= (-m - k) * 16 / 2;

    sprite.posX += ((-m + k) * 32 / 2 << 8);
    sprite.posY -= ((-m - k) * 16 / 2 << 8);

    int[] rect = sprite.getFrameBuffer();
    entityBounds[(follower ? characterBase + 1 : characterBase)] = null;
    entityBounds[(follower ? characterBase + 1 : characterBase)] = new int[4];
    entityBounds[(follower ? characterBase + 1 : characterBase)][0] = (rect[0] >> 8);
    entityBounds[(follower ? characterBase + 1 : characterBase)][1] = (rect[1] >> 8);
    entityBounds[(follower ? characterBase + 1 : characterBase)][2] = (rect[2] >> 8);
    entityBounds[(follower ? characterBase + 1 : characterBase)][3] = (rect[3] >> 8);

    // Only the main marker updates the reference tile, so the follower moves on the same steps.
    if (!follower) {
      lastPlayerX = i;
      lastPlayerY = j;
    }
  }

  /**
   * True when the unit's tile is a junction key, one whose group has more than one move.
   */
  static final boolean isPathCell(int unit)
  {
    int i = GameScreen.units[unit].pos[0] >> 6;
    int j = GameScreen.units[unit].pos[1] >> 6;

    for (int k1 = 0; k1 < pathKeys.length; k1++)
      if ((i == (pathKeys[k1] >> 8 & 0xFF)) && (j == (pathKeys[k1] & 0xFF)) && (pathSegments[pathDepths[k1]].length != 1))
      {
        return true;
      }
    return false;
  }

  /**
   * Same junction test for a given tile.
   */
  static final boolean isPathCellXY(int tileX, int tileY) {
    for (int i = 0; i < pathKeys.length; i++) {
      if ((tileX == (pathKeys[i] >> 8 & 0xFF)) && (tileY == (pathKeys[i] & 0xFF)) && 
        (pathSegments[pathDepths[i]].length != 1))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Repeats unit 0's prediction for each non-zero cell until pathDone is set; a cell taking more
   * than 500 tries ends the whole build, leaving the remaining costs 0.
   */
  static final void buildPathCosts() {
    if (pathCosts != null)
      pathCosts = null;
    pathCosts = new int[pathCells.length];
    for (int i1 = 0; i1 < pathCells.length; i1++) {
      pathDone = false;
      int i2 = 0;
      if (pathCells[i1] != 0) {
        while (!pathDone)
        {
          GameScreen.units[0].predictOffset(2 * pathCells.length, false, -1, true, pathCells[i1] >> 8 & 0xFF, pathCells[i1] & 0xFF, i1);

          if (++i2 > 500) {
            return;
          }
        }
      }
    }
  }

  /**
   * Same as the full form with keepState false.
   */
  static final void moveActor(int id, int tileX, int tileY, boolean warp, boolean center)
    throws Exception
  {
    moveActor(id, tileX, tileY, warp, center, false);
  }

  /**
   * Centres and warps first if asked, then restores the walker's path state from the first path
   * cell on the tile; the move counter is reset unless keepState is set. Distance 64 is one tile,
   * and advance steps in the restored facing. A tile with no path cell gets only the centring and
   * warp.
   */
  static final void moveActor(int id, int tileX, int tileY, boolean warp, boolean center, boolean keepState)
    throws Exception
  {
    if (center) GameScreen.centerOnTile(tileX, tileY, 0);
    if (warp) GameScreen.units[id].setPosition((tileX << 6) + 32, (tileY << 6) + 32);
    for (int i = 0; i < pathCells.length; i++) {
      if ((pathCells[i] >> 8 & 0xFF) == tileX && (pathCells[i] & 0xFF) == tileY)
      {
        // cost entry: flag bit, path index, node, facing, steps, cell size
        Walker walker = GameScreen.units[id];
        walker.needPath = ((pathCosts[i] & 0x1) == 1);
        walker.pathIndex = (pathCosts[i] >> 1 & 0x3F);
        walker.nodeId = (pathCosts[i] >> 7 & 0x3F);
        walker.facing = (pathCosts[i] >> 13 & 0x7);
        walker.stepsLeft = (pathCosts[i] >> 16 & 0xFF);
        if (!keepState) {
          GameScreen.moveCount = (pathCosts[i] >> 24 & 0xFF);
          GameScreen.moveCount -= 1;
        }
        walker.stepping = false;
        walker.distance = 64;
        walker.pathChanged = true;
        walker.advance(GameScreen.units[id].facing);
        if (!keepState) walker.walking = false;
        Animation sprite = GameScreen.sprites[walker.ids[0]];
        sprite.setAnim(0);
        return;
      }
    }
  }

  /**
   * Tries up to 32 search depths; at each, every path cell's stored state is loaded into unit 0
   * and searched toward the tile, returning the first cell that sets pathFound. Unit 0 keeps the
   * last loaded state.
   */
  static final int findObject(int range, int tileX, int tileY)
  {
    Walker walker = GameScreen.units[0];

    GameScreen.searchDepth = 0;
    pathFound = false;
    for (int i1 = 0; i1 < 32; i1++) {
      GameScreen.searchMode = 0;
      for (int i3 = 0; i3 < pathCells.length; i3++) {
        walker.needPath = ((pathCosts[i3] & 0x1) == 1);

        walker.pathIndex = (pathCosts[i3] >> 1 & 0x3F);
        walker.nodeId = (pathCosts[i3] >> 7 & 0x3F);
        walker.facing = (pathCosts[i3] >> 13 & 0x7);
        walker.stepsLeft = (pathCosts[i3] >> 16 & 0xFF);
        GameScreen.moveCount = (pathCosts[i3] >> 24 & 0xFF);

        walker.predictOffset(2 * range, false, -1, false, tileX, tileY, i3, true);

        if (pathFound) {
          GameScreen.searchDepth = 0;
          GameScreen.searchMode = -1;
          return i3;
        }
      }
      GameScreen.searchDepth += 1;
    }

    GameScreen.searchDepth = 0;
    GameScreen.searchMode = -1;
    return -1;
  }

  // round reset (GameScreen.resetRound): takes the bubble and timer objects off the players
  static final void clearObjects()
  {
    for (int i = 1; i <= GameScreen.slotCount; i++) {
      GameScreen.units[i].highlighted = false;
      GameScreen.units[i].hasTimer = false;
      GameScreen.units[i].effectIndex = -1;
    }
  }

  // puts the current player back on its deploy point (entity 26), as resetActor places it
  static final void resetPlayer()
  {
    resetActor(GameScreen.currentPlayer, findEntity(26, -1), false);
  }

  // puts the other players back on their deploy points
  static final void resetEnemies()
  {
    for (int i = 1; i <= GameScreen.slotCount; i++)
      if (i != GameScreen.currentPlayer)
        resetActor(i, findEntity(26, -1), false);
  }

  // lays the item slots out again from the level's slot positions and moves their objects there;
  // the objective starts again at the first spawn point (initSpawnEntities leaves spawnIndex 1)
  static final void resetItems()
  {
    spawnIndex = 0;
    initSpawnEntities();
    syncEntityPositions();
  }

  // marks a story/game event (GameScreen.eventFlags) as seen or not
  static final void setEvent(int event, boolean seen)
  {
    GameScreen.eventFlags[event] = seen;
  }
}
