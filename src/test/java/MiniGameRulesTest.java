import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the mini-games score by: the pipe board's flow, the reels' payout, the pairs' deal,
 * the chase's items.
 */
public class MiniGameRulesTest {
    static final int DOWN = 1, LEFT = 2, UP = 4, RIGHT = 8;

    /** A straight row of pipes carries the flow from the left edge out of the right edge. */
    @Test
    public void pipeFlowCrossesAConnectedRowAndStopsAtAGap() {
        GameScreen.pipeTiles = new byte[28];
        GameScreen.visitedCells = new boolean[28];
        for (int col = 0; col < 7; col++) {
            GameScreen.pipeTiles[col] = LEFT | RIGHT;
        }
        assertTrue(GameScreen.tracePipePath(0, 0, LEFT, 6, 0, RIGHT));

        // One tile turned a quarter stands across the row: the flow stops in front of it.
        GameScreen.pipeTiles[3] = GameScreen.rotateMask(LEFT | RIGHT, 1);
        assertEquals(UP | DOWN, GameScreen.pipeTiles[3]);
        GameScreen.updatePipeConnections();
        assertFalse(GameScreen.tracePipePath(0, 0, LEFT, 6, 0, RIGHT));
    }

    /** A bend turns the flow: in from the left, out through the bottom of the board. */
    @Test
    public void pipeFlowFollowsABendDownToTheBottomEdge() {
        GameScreen.pipeTiles = new byte[28];
        GameScreen.visitedCells = new boolean[28];
        GameScreen.pipeTiles[0] = LEFT | DOWN;
        for (int row = 1; row < 4; row++) {
            GameScreen.pipeTiles[row * 7] = UP | DOWN;
        }
        assertTrue(GameScreen.tracePipePath(0, 0, LEFT, 0, 3, DOWN));
    }

    static int pay(int a, int b, int c) {
        GameScreen.reelResults = new byte[] {(byte) (50 + a), (byte) (50 + b), (byte) (50 + c)};
        return GameScreen.evaluateReels();
    }

    @Test
    public void reelsPayByTheirSymbols() {
        assertEquals(8, pay(1, 3, 2));
        assertEquals(15, pay(2, 2, 2));
        assertEquals(5, pay(4, 4, 4));
        assertEquals(10, pay(0, 0, 0));
        assertEquals(4, pay(0, 4, 0));
        assertEquals(0, pay(4, 5, 6));
    }

    /** Every symbol dealt on the memory board lies on exactly two cells. */
    @Test
    public void pairsDealEachSymbolTwice() {
        GloftDEHO.random = new java.util.Random(7);
        GameScreen.cellTotal = 12;
        GameScreen.cellSymbols = new byte[12];
        GameScreen.tilePairs = new byte[7];
        GameScreen.uniqueSymbols = new byte[7];
        GameScreen.shuffleGrid();
        int[] seen = new int[7];
        for (int cell = 0; cell < 12; cell++) {
            seen[GameScreen.cellSymbols[cell]]++;
        }
        int pairs = 0;
        for (int symbol = 0; symbol < 7; symbol++) {
            assertTrue(seen[symbol] == 0 || seen[symbol] == 2);
            pairs += seen[symbol] / 2;
        }
        assertEquals(6, pairs);
    }

    /** A fast item (type 5) behind a slow one (type 0) leaves the screen first: it alone goes. */
    @Test
    public void chaseItemsLeaveTheScreenEachAtItsOwnSpeed() throws Exception {
        GameScreen.uiSprites = new Animation[0];
        GameScreen.itemSlots = new int[] {20 << 16 | 0, 5 << 16 | 5, -1};
        GameScreen.moveItems();
        assertArrayEquals(new int[] {16 << 16 | 0, -1, -1}, GameScreen.itemSlots);
    }
}
