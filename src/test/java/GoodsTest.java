import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoodsTest {
    private static void keys(int state, int... codes) throws Exception {
        for (int c : codes) {
            Phone.press(c);
        }
        assertTrue("state " + GameCanvas.screenState, Phone.waitFor(3000, () -> GameCanvas.screenState == state));
    }

    @Test
    public void goodsAndSpellsShowTheirInfoAndCanBeDiscarded() throws Exception {
        Phone.newGame();
        // goods (slot 1: one stack of type 0): info shows its name 40 and description 80
        keys(15, -6);
        keys(2, -2, -5);
        keys(16, -5);
        assertEquals(40, GameCanvas.lavaLevel);
        assertEquals((short) 80, Phone.field("descTextId"));
        keys(2, -7);
        // item menu, discard, answer no: the stack stays
        keys(19, -6);
        keys(22, -2, -2, -5);
        keys(2, -3, -5);
        assertEquals(1, GameCanvas.cellOffsets2[3]);
        keys(19, -6);
        keys(22, -1, -5);
        keys(2, -5);
        assertEquals(0, GameCanvas.cellOffsets2[3]);
        keys(0, -7);
        // spells (slot 2: one of type 8): info, then discard with yes
        keys(15, -6);
        keys(18, -2, -2, -5);
        keys(16, -5);
        assertEquals(48, GameCanvas.lavaLevel);
        keys(18, -7);
        keys(19, -6);
        keys(22, -1, -5);
        keys(18, -5);
        assertEquals(0, GameCanvas.cellOffsets2[5]);
        keys(0, -7);
    }
}
