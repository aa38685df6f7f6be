import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoodsTest {
    @Test
    public void goodsAndSpellsShowTheirInfoAndCanBeDiscarded() throws Exception {
        Phone.newGame();
        // goods (slot 1: one stack of type 0): info shows its name 40 and description 80
        Phone.pressTo(15, -6);
        Phone.pressTo(2, -2, -5);
        Phone.pressTo(16, -5);
        assertEquals(40, GameCanvas.nameTextId);
        assertEquals((short) 80, Phone.field("descTextId"));
        Phone.pressTo(2, -7);
        // item menu, discard, answer no: the stack stays
        Phone.pressTo(19, -6);
        Phone.pressTo(22, -2, -2, -5);
        Phone.pressTo(2, -3, -5);
        assertEquals(1, GameCanvas.slotOffsets[3]);
        Phone.pressTo(19, -6);
        Phone.pressTo(22, -1, -5);
        Phone.pressTo(2, -5);
        assertEquals(0, GameCanvas.slotOffsets[3]);
        Phone.pressTo(0, -7);
        // spells (slot 2: one of type 8): info, then discard with yes
        Phone.pressTo(15, -6);
        Phone.pressTo(18, -2, -2, -5);
        Phone.pressTo(16, -5);
        assertEquals(48, GameCanvas.nameTextId);
        Phone.pressTo(18, -7);
        Phone.pressTo(19, -6);
        Phone.pressTo(22, -1, -5);
        Phone.pressTo(18, -5);
        assertEquals(0, GameCanvas.slotOffsets[5]);
        Phone.pressTo(0, -7);
    }
}
