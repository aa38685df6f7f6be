/*
 * Saves after one step down, takes a second step, then loads. movesUsed must return to 1, the hero
 * to column 5 row 7, and the turn to side 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadTest {
    /**
     * Each step goes one cell down with two fire presses, then waits until movesUsed reaches the
     * expected count and busy clears.
     */
    private static void stepDown(int moves) throws Exception {
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.movesUsed == moves && !GameCanvas.busy));
    }

    @Test
    public void loadBringsBackTheSavedGame() throws Exception {
        Phone.newGame();
        stepDown(1);
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 20));
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 7));
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
        stepDown(2);
        // system menu, row 2: load
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 20));
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(5000, () -> GameCanvas.movesUsed == 1 && GameCanvas.screenState == 0));
        short[] items = (short[]) Phone.field("itemData");
        assertEquals(7 << 5 | 5, items[1]);
        assertEquals(0, (short) Phone.field("turnOwner"));
    }
}
