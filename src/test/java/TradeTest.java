/*
 * Walks to the shop, buys two goods and sells one, checking gold against the prices and the slot
 * bytes afterwards. trade moves the cursor three times and opens the amount screen (state 5) with
 * left soft. Each fire raises the amount by one, and right soft confirms back to the shop (state
 * 3).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TradeTest {
    private static void trade(int arrow, int fires) throws Exception {
        for (int i = 0; i < 3; i++) {
            Phone.press(arrow);
        }
        Phone.press(-6);
        // Fire presses only count once the amount screen has drawn.
        assertTrue("no amount screen", Phone.waitFor(2000, () -> GameCanvas.screenState == 5 && !GameCanvas.needsRedraw));
        for (int i = 0; i < fires; i++) {
            Phone.press(-5);
        }
        Phone.press(-7);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 3));
    }

    @Test
    public void buyingAndSellingMoveGoldAndGoodsByThePrice() throws Exception {
        Phone.newGame();
        int gold = GameCanvas.gold;
        Phone.press(-4);
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue("no shop on contact", Phone.waitFor(5000, () -> GameCanvas.screenState == 3));
        trade(-4, 2);
        assertEquals("two at 40 each", gold - 80, GameCanvas.gold);
        trade(-3, 1);
        // Selling one at 32 gives back 32 of the 80 spent: gold - 80 + 32 = gold - 48.
        assertEquals("one sold at 32", gold - 48, GameCanvas.gold);
        Phone.press(-7);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 0));
        // Bytes 4 to 15 of slotEntries are compared after both trades.
        assertArrayEquals("goods (slot 1) and the stock (slot 4) after the trade",
            new byte[] {0, 1, 1, 2, 8, 1, 1, 7, 2, 9, 0, 1}, Arrays.copyOfRange(GameCanvas.slotEntries, 4, 16));
    }
}
