import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Plays the game in the emulator from its start, in order: one phone, one game, as a player
 * would go through it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static boolean at(int gameState, int lastState) throws Exception {
        return Phone.state("gameState") == gameState && Phone.state("lastState") == lastState;
    }

    static void expect(String what, int gameState, int lastState) throws Exception {
        assertTrue(what + ": at " + Phone.state("gameState") + "/" + Phone.state("lastState"),
            Phone.waitFor(() -> at(gameState, lastState), 10000));
    }

    /** The MIDlet starts, shows the splash pages, the sound question and the title, then the main menu. */
    @Test
    public void a_startsAndReachesMainMenu() throws Exception {
        Phone.start();
        assertTrue("sound question", Phone.waitFor(() -> at(48, 103), 20000));
        Phone.press(Phone.FIRE);
        expect("press-key title", 48, 104);
        Phone.press(Phone.FIRE);
        expect("main menu", 48, 106);
    }

    /** Moves the main menu's cursor down to an entry and opens it. */
    static void open(int entry) throws Exception {
        for (int i = 0; i < 8 && Phone.state("menuIndex") != entry; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(entry, Phone.state("menuIndex"));
        Phone.press(Phone.FIRE);
    }

    /** Each main-menu entry opens its screen, and its back key returns to the menu. */
    @Test
    public void b_menuEntriesOpenTheirScreens() throws Exception {
        expect("main menu", 48, 106);
        // No save yet: the cursor starts on entry 0 and entry 1 (continue) is hidden.
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.state("menuIndex"));
        Phone.press(Phone.UP);
        int[][] entries = {{4, 110}, {5, 112}, {6, 111}, {2, 159}};
        for (int[] entry : entries) {
            open(entry[0]);
            expect("menu entry " + entry[0], 48, entry[1]);
            if (entry[0] == 2) {
                // The promotion screen takes keys once its pages have loaded.
                assertTrue(Phone.waitFor(() -> ((Number) Phone.field("GloftDEHO", "state")).intValue() == 1, 10000));
                // Left and then Right within a few frames: the page goes back to where it was.
                Object page = Phone.field("GloftDEHO", "cursor");
                for (int key : new int[] {Phone.LEFT, Phone.RIGHT}) {
                    onPhone("keyPressed", key);
                    Thread.sleep(150);
                    onPhone("keyReleased", key);
                }
                Thread.sleep(300);
                assertEquals(page, Phone.field("GloftDEHO", "cursor"));
            }
            Phone.press(Phone.SOFT_LEFT);
            expect("back from entry " + entry[0], 48, 106);
        }
        // Exit asks first; its default answer (no) stays in the game.
        open(7);
        expect("exit confirm", 48, 166);
        Phone.press(Phone.FIRE);
        expect("no: back to the menu", 48, 106);
    }

    /** One of the canvas's own methods, called on the phone's event thread as the phone calls it. */
    static void onPhone(String method, Object... key) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                Phone.screen.getClass().getMethod(method, key.length == 0 ? new Class<?>[0] : new Class<?>[] {int.class})
                    .invoke(Phone.screen, key);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * New game: the opening's dialogue cell that carries a cutscene plays it (state 35); the pause
     * menu, opened during it by the right soft key and by hideNotify, resumes it.
     */
    @Test
    public void c_newGameCutscenePausesAndResumes() throws Exception {
        expect("main menu", 48, 106);
        open(0);
        assertTrue("cutscene: at " + Phone.state("gameState") + "/" + Phone.state("lastState"), Phone.waitFor(() -> {
            if (Phone.state("gameState") == 33) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state("gameState") == 35;
        }, 60000));
        // The cutscene lasts three seconds: the soft key goes down and up at once.
        onPhone("keyPressed", Phone.SOFT_RIGHT);
        onPhone("keyReleased", Phone.SOFT_RIGHT);
        expect("pause menu", 49, 113);
        Phone.press(Phone.FIRE);
        assertTrue("resumed", Phone.waitFor(() -> Phone.state("gameState") == 35, 2000));
        onPhone("hideNotify");
        onPhone("showNotify");
        onPhone("repaint");
        expect("pause menu after hideNotify", 49, 113);
        Phone.press(Phone.FIRE);
        assertTrue("resumed after hideNotify", Phone.waitFor(() -> Phone.state("gameState") == 35, 2000));
    }

    /** New game: the opening's dialogue is read, and play reaches the board. */
    @Test
    public void c_newGameReachesTheBoard() throws Exception {
        // The opening's dialogue pages go on with fire.
        assertTrue("board: at " + Phone.state("gameState") + "/" + Phone.state("lastState"), Phone.waitFor(() -> {
            if (Phone.state("gameState") != 8) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state("gameState") == 8;
        }, 60000));
    }

    /** A unit on the board (GameScreen.units), and a field of it, as the running game holds it. */
    static Object unit(int unit) throws Exception {
        return ((Object[]) Phone.field("GameScreen", "units"))[unit];
    }

    static Field unitField(String name) throws Exception {
        Field f = Phone.field("GameScreen", "units").getClass().getComponentType().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The slots of a unit on the board: its items, 0 where empty. */
    static byte[] slots(int unit) throws Exception {
        return (byte[]) unitField("slots").get(unit(unit));
    }

    /**
     * The player's turn: an item used (13, thrown at the computer in stage 46, takes its items)
     * and back to the turn, then the level menu's move (entry 5), the roll and the move, and the
     * computer's turn. A chest's item is drawn at random, so the items are put in the slots here.
     */
    @Test
    public void d_playerUsesAnItemAndMovesThenTheComputerPlays() throws Exception {
        int player = Phone.state("activeIndex"), computer = Phone.state("levelIndex2");
        slots(player)[0] = 13;
        slots(computer)[0] = 1;
        // the left soft key opens the items once the turn's banners are over
        assertTrue("items", Phone.waitFor(() -> {
            if (!at(8, 2)) {
                Phone.press(Phone.SOFT_LEFT);
            }
            return at(8, 2);
        }, 20000));
        Phone.press(Phone.FIRE);
        expect("the computer's items taken", 46, 24);
        expect("back to the turn", 8, 1);
        assertEquals(0, slots(player)[0] + slots(computer)[0]);
        Phone.press(Phone.FIRE);
        expect("level menu", 45, 157);
        while (Phone.state("menuChoice") < 5) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // fire takes the branch at the fork
        assertTrue("the computer's turn", Phone.waitFor(() -> {
            if ((Boolean) Phone.field("GameScreen", "atJunction")) {
                Phone.press(Phone.FIRE);
            }
            return Phone.state("currentPlayer") == computer;
        }, 30000));
    }

    /**
     * Item 6 moves the unit to a square before the objective, the level menu's entry 3 walks it to
     * the objective's next square: each leaves it seated on a square's cell and route, so that
     * the move after it stays on the board and the computer's turn follows.
     */
    @Test
    public void d_unitMovedByItem6AndEntry3MovesOn() throws Exception {
        int computer = Phone.state("levelIndex2");
        for (int use = 6; use <= 7; use++) {
            play("the player's turn", () -> at(8, 1) && Phone.state("currentPlayer") != computer, 60000);
            Object walker = unit(Phone.state("activeIndex"));
            if (use == 6) {
                slots(Phone.state("activeIndex"))[0] = 6;
                assertTrue("items", Phone.waitFor(() -> {
                    if (!at(8, 2)) {
                        Phone.press(Phone.SOFT_LEFT);
                    }
                    return at(8, 2);
                }, 20000));
            } else {
                unitField("score").setInt(walker, 25);
                assertTrue("level menu", Phone.waitFor(() -> {
                    if (at(8, 1)) {
                        Phone.press(Phone.FIRE);
                    }
                    return at(45, 157);
                }, 20000));
                while (Phone.state("menuChoice") < 3) {
                    Phone.press(Phone.DOWN);
                }
            }
            Phone.press(Phone.FIRE);
            expect("the roll after the unit moved", 8, 3);
            int[] xy = (int[]) unitField("pos").get(walker);
            assertEquals("on a tile's centre", "32,32", (xy[0] & 63) + "," + (xy[1] & 63));
            play("the computer's turn", () -> Phone.state("currentPlayer") == computer, 60000);
        }
    }

    /** The unit of the player (activeIndex) on the board, a field of it. */
    static int player(String field) throws Exception {
        return unitField(field).getInt(unit(Phone.state("activeIndex")));
    }

    /**
     * Plays on as a player does until done: the level menu's left soft key (a move without
     * buying anything), the start's second way (right) at its fork, two different cards in the
     * pairs game, steps in the maze, and fire wherever else the game waits (dialogues, the quiz,
     * results); the computer's turn and the moves run by themselves.
     */
    static void play(String what, Phone.Check done, long millis) throws Exception {
        assertTrue(what + ": at " + Phone.state("gameState") + "/" + Phone.state("lastState"), Phone.waitFor(() -> {
            int state = Phone.state("gameState"), step = Phone.state("lastState");
            boolean computer = (state == 8 || state == 45) && Phone.state("currentPlayer") != Phone.state("activeIndex");
            if (done.ok() || computer) {
                return done.ok();
            }
            if (state == 45 && step == 157) {
                Phone.press(Phone.SOFT_LEFT);
            } else if (state == 8 && step == 4 && (Boolean) Phone.field("GameScreen", "atJunction")) {
                Phone.press(Phone.RIGHT);
                Phone.press(Phone.FIRE);
            } else if (state == 54) {
                Phone.press(Phone.RIGHT);
                Phone.press(Phone.FIRE);
            } else if (state == 25) {
                Phone.press(new int[] {49, 51, 57, 55}[(int) (System.currentTimeMillis() / 1000 % 4)]);
            } else if (state != 8 && state != 45 || step == 1 || step == 97) {
                Phone.press(Phone.FIRE);
            }
            return done.ok();
        }, millis));
    }

    /**
     * The pause menu at a turn's start: the right soft key opens it, resume goes back to the same
     * turn and leaves an untimed pipe board untimed; quit to the main menu asks first, and yes
     * reaches the main menu.
     */
    @Test
    public void e_pauseMenuResumesAndQuitsToTheMainMenu() throws Exception {
        Phone.Check pause = () -> {
            if (at(8, 1) || Phone.state("gameState") == 45) {
                Phone.press(Phone.SOFT_RIGHT);
            }
            return at(49, 113);
        };
        assertTrue("pause menu", Phone.waitFor(pause, 30000));
        int turn = Phone.state("currentPlayer");
        // as a retried pipe board leaves its start time: -1, untimed, which a pause keeps
        Field pipeStart = Class.forName("GameScreen", true, Phone.screen.getClass().getClassLoader()).getDeclaredField("pipeStartTime");
        pipeStart.setAccessible(true);
        pipeStart.setInt(null, -1);
        Phone.press(Phone.FIRE);
        assertTrue("resumed", Phone.state("gameState") == 8 || Phone.state("gameState") == 45);
        assertEquals("the same turn", turn, Phone.state("currentPlayer"));
        assertEquals("untimed", -1, Phone.state("pipeStartTime"));
        assertTrue("pause menu again", Phone.waitFor(pause, 30000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        expect("quit asks first", 49, 169);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        expect("main menu", 48, 106);
    }

    /**
     * A new game won (stage 0's objective stands on the spur from the start: two quiz rounds, at
     * the first move and the next) ends in its results, every round won a lit star, and the rank.
     */
    @Test
    public void f_wonLevelReachesResultsAndRank() throws Exception {
        open(0);
        play("results", () -> at(34, 85), 120000);
        assertEquals("stars", Phone.state("starCount"), player("lives"));
        play("rank", () -> at(34, 86), 20000);
        play("saved", () -> at(34, 146), 20000);
    }

    /**
     * With a stage won, the main menu shows continue; it opens the level select, where fire on a
     * locked stage does nothing and on an open one loads it.
     */
    @Test
    public void g_continueOpensTheLevelSelect() throws Exception {
        // after the save, the chapter pages lead to the level select; back to the main menu
        play("level select", () -> at(48, 109), 30000);
        Phone.press(Phone.SOFT_LEFT);
        expect("main menu", 48, 106);
        // entry 1, continue, is shown now: down from entry 0 stops on it
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals("continue", 1, Phone.state("menuIndex"));
        Phone.press(Phone.FIRE);
        expect("level select", 48, 109);
        // the first row: stage 2 (open, the won stage 1's next) and stage 5 (locked)
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Thread.sleep(1000);
        assertTrue("a locked stage does nothing", at(48, 109));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue("loads", Phone.waitFor(() -> Phone.state("gameState") != 48, 5000));
        assertEquals("stage 2 (World.stage 1)", 1, ((Number) Phone.field("World", "stage")).intValue());
    }

    /**
     * On stage 2 a first move down the start's second way ends on a mini-game square: the
     * mini-game is played to its result and the game goes back to the board.
     */
    @Test
    public void h_miniGameFromABoardSquare() throws Exception {
        play("a mini-game", () -> Phone.state("gameState") >= 51 && Phone.state("gameState") <= 56
            || Phone.state("gameState") == 24 || Phone.state("gameState") == 25, 90000);
        play("back to the board", () -> Phone.state("gameState") == 8, 90000);
    }
}
