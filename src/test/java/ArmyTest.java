import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ArmyTest {
    private static byte[] army() {
        return Arrays.copyOf(GameCanvas.slotEntries, 2 * GameCanvas.slotOffsets[1]);
    }

    @Test
    public void theArmySplitsMergesAndDismissesStacks() throws Exception {
        Phone.newGame();
        // army: 5 of type 6, 3 of type 7; info on the first stack
        Phone.pressTo(15, -6);
        Phone.pressTo(17, -2, -2, -2, -5);
        Phone.pressTo(16, -5);
        assertEquals(5, GameCanvas.infoCount);
        Phone.pressTo(17, -7);
        // split: the new stack, last, gets the larger half
        Phone.pressTo(19, -6);
        Phone.pressTo(17, -2, -5);
        assertArrayEquals(new byte[] {6, 2, 7, 3, 6, 3}, army());
        // merge: pick the first stack, then the third of the same type
        Phone.pressTo(19, -6);
        Phone.pressTo(17, -5);
        Phone.pressTo(17, -2, -2, -5);
        assertTrue(Phone.waitFor(3000, () -> army().length == 4));
        assertArrayEquals(new byte[] {6, 5, 7, 3}, army());
        // dismiss the second stack, confirmed
        Phone.pressTo(19, -1, -6);
        Phone.pressTo(22, -1, -5);
        Phone.pressTo(17, -5);
        assertArrayEquals(new byte[] {6, 5}, army());
        Phone.pressTo(0, -7);
    }
}
