import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in the emulator and reaches the title's sound question, then the main menu. */
public class GameStartTest {
    @Test
    public void startsAndReachesMainMenu() throws Exception {
        Phone.start();
        assertTrue("sound question", Phone.waitFor(() -> Phone.state("gameState") == 48 && Phone.state("lastState") == 103, 20000));
        Phone.press(Phone.FIRE);
        assertTrue("press-key title", Phone.waitFor(() -> Phone.state("lastState") == 104, 5000));
        Phone.press(Phone.FIRE);
        assertTrue("main menu", Phone.waitFor(() -> Phone.state("lastState") == 106, 10000));
    }
}
