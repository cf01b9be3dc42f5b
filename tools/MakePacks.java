import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.function.IntUnaryOperator;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder data packs to src/main/resources; run from the project root with
 * "java tools/MakePacks.java". Packs are read by GloftDEHO.openResource/seekResource: a u32 LE
 * entry count, the u32 LE end offset of each entry, then the entries, each led by one byte the
 * seek skips. All numbers are little-endian. Art is blank, text names its own pack and index.
 */
public class MakePacks {
    static final String DIR = "src/main/resources/";
    static final int STAGES = 24;

    static class Out extends ByteArrayOutputStream {
        Out b(int... v) { for (int x : v) write(x); return this; }
        Out s(int... v) { for (int x : v) b(x, x >> 8); return this; }
        Out i(int... v) { for (int x : v) s(x, x >> 16); return this; }
        Out a(byte[] d) { write(d, 0, d.length); return this; }
    }

    interface Pix { int at(int image, int x, int y); }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(DIR + name)) { f.write(data); }
    }

    static void pack(String name, List<byte[]> entries) throws IOException {
        Out o = new Out().i(entries.size());
        int end = 0;
        for (byte[] e : entries) o.i(end += e.length + 1);
        for (byte[] e : entries) o.b(0).a(e);
        save(name, o.toByteArray());
    }

    static List<byte[]> copies(int n, byte[] e) { return new ArrayList<>(Collections.nCopies(n, e)); }

    static int rgb(int c) { return 0x8000 | (c >> 19 & 31) << 10 | (c >> 11 & 31) << 5 | (c >> 3 & 31); }

    /** Palettes of 16 1-5-5-5 colours: colour 0 transparent, then the given RGB colours. */
    static int[][] pals(int... colours) {
        int[][] p = new int[colours.length][16];
        for (int k = 0; k < colours.length; k++) Arrays.fill(p[k], 1, 16, rgb(colours[k]));
        return p;
    }

    /**
     * A sprite as Sprite.loadFromBytes and Sprite.loadLegacy both read it (flags 0x01000001:
     * image sizes, 1-5-5-5 palettes, 4-bit pixels): n images of w x h, frames 0..frames-1 of one
     * module each (frame f shows image img(f); frame 0's module x is the font's letter spacing),
     * and one animation per frame, one frame of one tick long.
     */
    static byte[] sprite(int n, int w, int h, Pix pix, int frames, IntUnaryOperator img, int[][] pals) {
        Out o = new Out().b(0, 0).i(0x01000001).s(n);
        for (int k = 0; k < n; k++) o.b(w, h);
        o.s(frames);
        for (int f = 0; f < frames; f++) o.b(img.applyAsInt(f), 0, 0, 0);
        o.s(frames);
        for (int f = 0; f < frames; f++) o.b(1, 0).s(f);
        for (int f = 0; f < frames; f++) o.b(0, 0, w, h);
        o.s(frames);
        for (int f = 0; f < frames; f++) o.b(f, 1, 0, 0, 0);
        o.s(frames);
        for (int f = 0; f < frames; f++) o.b(1, 0).s(f);
        o.s(0x5515).b(pals.length, 16);
        for (int[] p : pals) o.s(p);
        o.s(0x1600);
        for (int k = 0; k < n; k++) {
            o.s((w * h + 1) / 2);
            for (int q = 0; q < w * h; q += 2)
                o.b(pix.at(k, q % w, q / w) << 4 | (q + 1 < w * h ? pix.at(k, (q + 1) % w, (q + 1) / w) : 0));
        }
        return o.toByteArray();
    }

    /** Any sprite the game loads: one blank 8x8 image, 256 frames and animations, 8 palettes. */
    static final byte[] BLANK = sprite(1, 8, 8, (k, x, y) -> 0, 256, f -> 0, pals(0, 0, 0, 0, 0, 0, 0, 0));

    /** 3x5 glyphs, one octal digit per row: space, A-Z, 0-9, ':', '/', '.', '-'. */
    static final String GLYPHS = "00000257556565634443655567464774644345535575572227111525565544447577556555525552656442556365655"
            + "34216722225555755552557755525555222712477555726227612476121655711746163475771222757577571602020"
            + "112440000200700";

    /** Glyph bit at (x, y) of the 2x scaled glyph g, or 0 outside it. */
    static int bit(int g, int x, int y) {
        return x < 0 || y < 0 || x > 5 || y > 9 ? 0 : (GLYPHS.charAt(g * 5 + y / 2) - '0') >> 2 - x / 2 & 1;
    }

    /**
     * Font: frames as GameScreen.initCharTable numbers them (0 unknown, 1-26 A-Z, 27-36 0-9, 37
     * on: GameScreen.charMap, where '.' is 37, ':' 45, '-' 72 and '/' 74; its other characters
     * show blank), images 8x12: colour 1 the glyph, colour 2 its one-pixel outline; palettes
     * white, yellow, grey and black text, each outlined in black.
     */
    static byte[] font() {
        int[][] p = pals(0xFFFFFF, 0xFFFF00, 0xC0C0C0, 0, 0xFFFFFF, 0xFFFF00, 0xC0C0C0, 0);
        for (int[] q : p) q[2] = rgb(0);
        return sprite(41, 8, 12, (g, x, y) -> {
            if (bit(g, x - 1, y - 1) == 1) return 1;
            for (int d = 0; d < 9; d++) if (bit(g, x - 2 + d % 3, y - 2 + d / 3) == 1) return 2;
            return 0;
        }, 256, f -> f < 37 ? f : f == 45 ? 37 : f == 74 ? 38 : f == 37 ? 39 : f == 72 ? 40 : 0, p);
    }

    /** String table as GloftDEHO.loadBlock reads it: count, end offsets, ISO-8859-1 bytes. */
    static byte[] strings(String prefix, int count) {
        Out o = new Out().i(count), t = new Out();
        for (int k = 0; k < count; k++) o.i(t.a((prefix + k).getBytes()).size());
        return o.a(t.toByteArray()).toByteArray();
    }

    /** Table as GameScreen.readByteArray2D / readShortArray2D read it (readByteArray: one row). */
    static byte[] table(boolean shorts, int[]... rows) {
        Out o = new Out().b(0).i(rows.length);
        for (int[] r : rows) {
            o.i(r.length);
            for (int v : r) if (shorts) o.s(v); else o.b(v);
        }
        return o.toByteArray();
    }

    static byte[] row(int... v) { return new Out().b(0).i(v.length).b(v).toByteArray(); }

    static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", o);
        return o.toByteArray();
    }

    /** Images as GloftDEHO.readImage reads them: u16 length, then the PNG. */
    static byte[] pngs(int... sizes) throws IOException {
        Out o = new Out();
        for (int k = 0; k < sizes.length; k += 2) { byte[] p = png(sizes[k], sizes[k + 1]); o.s(p.length).a(p); }
        return o.toByteArray();
    }

    // The board, in tiles of a 20x20 map: a loop from the start tile (4,4) with a fork at (10,4),
    // and from the start a second way, a spur four tiles down to (4,8) and back (moves 7 and 8).
    // Moves are direction << 5 | length in tiles (directions 0 +x, 2 -y, 4 -x, 6 +y).
    static final int[] MOVES = {6, 6, 6 << 5 | 12, 6 << 5 | 12, 4 << 5 | 6, 4 << 5 | 6, 2 << 5 | 12, 6 << 5 | 4, 2 << 5 | 4};
    // Per node, its ways out: next node << 8 | move.
    static final int[][] NODES = {{1 << 8, 6 << 8 | 7}, {2 << 8 | 1, 4 << 8 | 2}, {3 << 8 | 3}, {4 << 8 | 4}, {5 << 8 | 5}, {6}, {8}};
    // World.spawnCounts: type-0, -1, -2, -8 and -9 squares end at 2, 4, 6, 7 and 8 (then one roam
    // square), 9 squares in all, 7 nodes and 9 moves.
    static final int[] COUNTS = {7, 6, 4, 8, 2, 9, 7, 9};
    static final int[][] SQUARES = {{6, 4}, {8, 4}, {12, 4}, {14, 4}, {16, 8}, {16, 12}, {12, 16}, {6, 16}, {4, 12}};
    // The objective's squares, one round each: the spur's two squares, so that a player who takes
    // it wins the first round at the first move and the second at the next, whichever way the
    // computer went in between. Squares, as the objective's are (World.findObject reaches them
    // in whole steps from the loop's last leg, which runs up over them).
    static final int[][] ROAM = {{4, 6}, {4, 8}};
    // Stage 1 (the second level): the start's second way runs straight down to (4,16) (move 7;
    // node 5 leads back up), with a mini-game square (type 8) on every tile where a first move
    // down it ends; two squares of type 9 and the objective on the loop.
    static final int[] MOVES1 = {6, 6, 6 << 5 | 12, 6 << 5 | 12, 4 << 5 | 6, 4 << 5 | 6, 2 << 5 | 12, 6 << 5 | 12};
    static final int[][] NODES1 = {{1 << 8, 5 << 8 | 7}, {2 << 8 | 1, 4 << 8 | 2}, {3 << 8 | 3}, {4 << 8 | 4}, {5 << 8 | 5}, {6}};
    static final int[] COUNTS1 = {6, 0, 0, 8, 0, 9, 6, 8};
    static final int[][] SQUARES1 = {{4, 6}, {4, 8}, {4, 10}, {4, 12}, {4, 14}, {4, 16}, {6, 4}, {8, 4}, {16, 12}};
    static final int[][] ROAM1 = {{16, 12}, {16, 16}};

    /** One World entity: type, pixel x and y of tile (tx, ty), sequence, palette, no tile, no flip. */
    static void entity(Out o, int type, int tx, int ty) { entity(o, type, tx, ty, 0); }

    /** With its kind, attribute 7, which World.findSprite looks for. */
    static void entity(Out o, int type, int tx, int ty, int kind) {
        int x = 20 * 16 + 16 * (tx - ty), y = 40 + 8 * (tx + ty) + 8;
        o.b(11).s(type, type < 26 ? x - 8 : x - 16, type < 26 ? y : y + 8, 0, 0, -1, -1, kind, 0, 0, 0);
    }

    static byte[] midi() {
        return new Out().b('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, 0xFF, 0x2F, 0).toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new File(DIR).mkdirs();
        // /0: curve tables A, B, C (GloftDEHO.loadTables): 256 ints, a sine of amplitude 64 (A, B
        // stored times 4).
        List<byte[]> e = new ArrayList<>();
        for (int t = 0; t < 3; t++) {
            Out o = new Out();
            for (int k = 0; k < 256; k++) o.i((int) Math.round(Math.sin(k * Math.PI / 128) * (t < 2 ? 256 : 64)));
            e.add(o.toByteArray());
        }
        pack("0", e);
        // /1: 0: per stage the dialogue table as decimal text (GameScreen.parseLevel): 254, 0,
        // rows + 2, rows of (opcode, parameter) that loadDialog(n, tag) and stepCell read: for
        // tags 1-20 but 2 (its absence sends stage 33 to the board) six times "254, tag" and one
        // row: tag 18 (quiz answer) "21, n": right row 0, tag 19 (list) "23, n": 3 texts from n,
        // others "55, n": portrait uiSprites 35 and text n (table C), but stage 0's first cell of
        // tag 1 (the opening, stage 33 step 41) is "100, 0": it carries cutscene 0 (stage 35);
        // then "254, 21" and the end
        // row "511, 511": parseLevel keeps the low byte, 255, where loadDialog's search stops,
        // while its own scan for the later tables goes on to the 255 that ends the entry.
        // 1, 2: unused. 3+level: level tables (GameScreen.loadLevel): 254, level, active slot
        // 1, then tables A (animation sets {0, 1, 2, 3}: the characters, three at least for the face
        // reels of GameScreen stage 56), E (units on the board {0, 1}), B {0}, C {0}
        // (0: set 20), each size, values, 253, and D {0}: size, values, 255 (loadLevel stores every
        // byte of D after its size but 255, which ends the read).
        StringBuilder text = new StringBuilder();
        for (int l = 0; l < STAGES; l++) {
            text.append("254,0,232,");
            for (int t = 1; t < 21; t++) for (int n = 0; t != 2 && n < 6; n++) text.append("254," + t + "," + (t == 18 ? 21 : t == 19 ? 23 : l == 0 && t == 1 && n == 0 ? 100 : 55) + "," + n + ",");
            text.append("254,21,511,511,");
        }
        e = new ArrayList<>(Arrays.asList((text + "255,").getBytes(), new byte[] {(byte) 255}, new byte[] {(byte) 255}));
        for (int l = 0; l < STAGES; l++)
            e.add(new Out().b(254, l, 1, 4, 0, 1, 2, 3, 253, 2, 0, 1, 253, 1, 0, 253, 1, 0, 253, 1, 0, 255).toByteArray());
        pack("1", e);
        // /2-/5: per stage (pack 2+stage/6, entry stage%6) the cutscene script read by
        // GameScreen.loadScript as decimal text: 16 sections, each one step of 0 to 3 s whose one
        // command (8: centerOnTile, which stage 33 also runs for a first command 8) shows the
        // start tile (4,4).
        StringBuilder script = new StringBuilder();
        for (int c = 0; c < 16; c++) script.append("254,0,1,254,1,1,0,30,0,8,4,4,254,101,");
        for (int p = 2; p < 6; p++) pack("" + p, copies(6, (script + "255,").getBytes()));
        // /6, /7: images (GameScreen.loadImage): splash, coin icon, menu tab, splash page x2;
        // the maze's closed cell.
        pack("6", Arrays.asList(png(96, 48), png(32, 32), png(16, 16), png(120, 60), png(120, 24)));
        pack("7", Arrays.asList(png(24, 24)));
        // /15: fonts (GameScreen.loadFontData).
        pack("15", copies(4, font()));
        // /16: map tables (World.loadBaseData, buildMap). 0: one 90-byte block record: 15 floor
        // blocks (image n, bank 0, kind 0) and 15 empty element blocks; 1: per map layers 0 and 1
        // with block record 0 (and map 24, the balance game's, GameScreen.initLevel(24)); 2: per entity type its sizes (x << 3 | y) for 8 sequences and 8
        // bytes: 1x1 (blocking) objects, but types 7 and 8 size 6 (overlays that do not block);
        // 3: the two 20x20 layers, 4 bits a cell: floor block 1 and nothing.
        Out o = new Out().b(1);
        for (int n = 0; n < 15; n++) o.b(n, 0, 0);
        for (int n = 0; n < 15; n++) o.b(255, 0, 0);
        e = new ArrayList<>(Arrays.asList(o.toByteArray()));
        o = new Out().b(STAGES + 1);
        for (int l = 0; l <= STAGES; l++) o.b(0, 1, 0);
        e.add(o.toByteArray());
        o = new Out();
        for (int t = 0; t < 26; t++) {
            int s = t == 7 || t == 8 ? 6 << 3 | 1 : 9;
            o.b(8, s, s, s, s, s, s, s, s, 8, 0, 0, 0, 0, 0, 0, 0, 0);
        }
        e.add(o.toByteArray());
        o = new Out().b(2, 20, 20);
        for (int k = 0; k < 200; k++) o.b(0x11);
        o.b(20, 20).a(new byte[200]);
        e.add(o.toByteArray());
        pack("16", e);
        // /17: element sprite and its palettes, floor sprite (15 iso tiles 32x16) and its
        // palettes: colour count, palette count, colours (World.loadPalettes).
        byte[] tiles = sprite(15, 32, 16, (k, x, y) -> Math.abs(2 * x - 31) + 2 * Math.abs(2 * y - 15) <= 32 ? 1 : 0, 15, f -> f, pals(0x3A7D44));
        o = new Out().b(16, 2);
        for (int[] p : pals(0x3A7D44, 0x808080)) o.s(p);
        pack("17", Arrays.asList(BLANK, o.toByteArray(), tiles, o.toByteArray()));
        // /18, /19: entities of map m in entry m%13 of pack 18+m/13 (World.buildMap): 11 shorts
        // each, ended by a 0 byte. The player start (30) and 24 deploy points (26) on the start
        // tile, a maze anchor (29), a camera marker (28), objects of types 1-4, the board squares
        // (8) and the six markers World.characterBase counts from the squares' end (7).
        o = new Out();
        entity(o, 30, 4, 4);
        for (int k = 0; k < 24; k++) entity(o, 26, 4, 4);
        entity(o, 29, 10, 10);
        entity(o, 28, 10, 10);
        for (int t = 1; t < 5; t++) entity(o, t, 6 + 2 * t, 8);
        for (int[] q : SQUARES) entity(o, 8, q[0], q[1]);
        for (int k = 0; k < 6; k++) entity(o, 7, 10, 10);
        byte[] map = new Out().a(o.toByteArray()).b(0).toByteArray();
        pack("18", copies(13, map));
        // Map 24, the balance game's (GameScreen state 59): the same, and its three actors of
        // kinds 1, 2 and 3 (World.findSprite) on the middle tile.
        e = copies(11, map);
        for (int k = 1; k < 4; k++) entity(o, 5, 10, 10, k);
        e.add(o.b(0).toByteArray());
        pack("19", e);
        // /8, /9: mini-game sheets (GameScreen.loadMiniGame), /9 9: the chase game's rows of item
        // types 0-5 (the last of a row is never spawned); /20: animation sets; /21-/24: entity
        // sprites, nine types a pack; /34: 0 unlock animation, 1-14 interface sheets (sprites3),
        // 15, 16: the sheet of each of the 75 uiSprites in the menus (loadMenuResources; 255
        // none: slot 39, the play HUD, which canStartPlay waits for) and in play (reloadSetA), as
        // the code pairs them (playAnim(sheet) before drawSprite(slot)): 53 -> 4, 71 -> 2,
        // 72 -> 3, 73 and 74 -> 13.
        pack("8", copies(8, BLANK));
        e = copies(9, BLANK);
        e.add(table(false, new int[] {0, 1, 2, 3, 4, 5, 0}, new int[] {5, 4, 3, 2, 1, 0, 0}, new int[] {2, 0, 4, 1, 5, 3, 0}));
        pack("9", e);
        pack("20", copies(24, BLANK));
        for (int p = 21; p < 25; p++) pack("" + p, copies(9, BLANK));
        e = copies(15, BLANK);
        o = new Out();
        for (int s = 0; s < 75; s++) o.b(s == 53 ? 4 : s == 71 ? 2 : s == 72 ? 3 : s > 72 ? 13 : s % 14);
        byte[] play = o.toByteArray(), menu = play.clone();
        menu[39] = (byte) 255;
        e.add(menu);
        e.add(play);
        pack("34", e);
        // /27: string tables 0-3; /28-/31: stage string tables (entry stage%6). Each string
        // names its pack, entry (when not 0) and index, e.g. "27:96" or "27/3:9".
        e = new ArrayList<>();
        for (int t = 0; t < 4; t++) e.add(strings(t == 0 ? "27:" : "27/" + t + ":", 512));
        pack("27", e);
        for (int p = 28; p < 32; p++) {
            e = new ArrayList<>();
            for (int t = 0; t < 6; t++) e.add(strings(t == 0 ? p + ":" : p + "/" + t + ":", 256));
            pack("" + p, e);
        }
        // /32: the RGB palette table as decimal text (GameScreen.loadTable): count, then triples.
        int[] colours = {0, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x808080, 0xC0C0C0};
        text = new StringBuilder(colours.length + ",");
        for (int c : colours) text.append((c >> 16) + "," + (c >> 8 & 255) + "," + (c & 255) + ",");
        pack("32", Arrays.asList(text.toString().getBytes()));
        // /33: sounds 0-8, silent MIDI clips of one beat.
        pack("33", copies(9, midi()));
        // /35: game tables (GameScreen.readByteArray/2D, readShortArray2D). 0-7: World.spawnCounts,
        // a byte per stage; 8: World.pathMoves per stage; 9-14: the computer's weights and
        // chances in percent as pairs (first turn, last turn) per move (9: 18 items a move);
        // 15, 16: per stage the time (x30) and earnings targets; 17: per stage the required
        // stages (-1 none; each needs the one before, as unlockReachable lists at most 5 newly
        // opened stages in rankBytes); 18+stage: World.slotPositions (the squares); 42+stage:
        // World.spawnPoints (the objective's squares); 66+stage: World.pathSegments; 90: the quiz's
        // answer (1-3) to each of its 92 questions (GameScreen.quizAnswers).
        e = new ArrayList<>();
        for (int k = 0; k < COUNTS.length; k++) {
            int[] c = fill(STAGES, COUNTS[k]);
            c[1] = COUNTS1[k];
            e.add(row(c));
        }
        int[][] moves = rows(STAGES, MOVES);
        moves[1] = MOVES1;
        e.add(table(false, moves));
        e.add(row(fill(16 * 36, 5)));
        e.add(row(fill(32, 30)));
        e.add(row(fill(32, 3)));
        e.add(row(fill(32, 2)));
        e.add(row(fill(32, 30)));
        e.add(row(fill(32, 30)));
        e.add(row(fill(STAGES, 4)));
        e.add(row(fill(STAGES, 20)));
        int[][] need = new int[STAGES][];
        for (int s = 0; s < STAGES; s++) need[s] = new int[] {s == 0 ? -1 : s};
        e.add(table(false, need));
        for (int l = 0; l < STAGES; l++) e.add(table(false, l == 1 ? SQUARES1 : SQUARES));
        for (int l = 0; l < STAGES; l++) e.add(table(false, l == 1 ? ROAM1 : ROAM));
        for (int l = 0; l < STAGES; l++) e.add(table(true, l == 1 ? NODES1 : NODES));
        int[] answers = new int[92];
        for (int q = 0; q < 92; q++) answers[q] = q % 3 + 1;
        e.add(row(answers));
        pack("35", e);
        // /dataIGP: the promotion screen's archive (ResourceMenu.loadArchive): u16 count, u32
        // start offsets (the last one the end). 0: its texts "IGP:n"; 1: arrows, soft keys,
        // placeholder and "more" icons; 5, 6: game icons; 7, 8: item pictures and footer.
        Out t = new Out(), ends = new Out();
        for (int k = 0; k < 19; k++) { t.a(("IGP:" + k).getBytes()).b(0); if (k < 18) ends.s(t.size()); }
        byte[][] igp = {new Out().s(0, t.size()).a(t.toByteArray()).s(0, 19).a(ends.toByteArray()).toByteArray(),
            pngs(8, 16, 8, 16, 8, 16, 8, 16, 16, 16, 16, 16, 64, 48, 24, 24), {}, {}, {},
            pngs(24, 24, 24, 24, 24, 24), pngs(24, 24, 24, 24, 24, 24), pngs(120, 80), pngs(120, 80, 16, 16)};
        o = new Out().s(igp.length + 1);
        int start = 0;
        for (byte[] d : igp) { o.i(start); start += d.length; }
        o.i(start);
        for (byte[] d : igp) o.a(d);
        save("dataIGP", o.toByteArray());
    }

    static int[] fill(int n, int v) { int[] r = new int[n]; Arrays.fill(r, v); return r; }

    static int[][] rows(int n, int[] r) { int[][] t = new int[n][]; Arrays.fill(t, r); return t; }
}
