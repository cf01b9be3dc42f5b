import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
