import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ArmyTest {
    private static void keys(int state, int... codes) throws Exception {
        for (int c : codes) {
            Phone.press(c);
        }
        assertTrue("state " + GameCanvas.screenState, Phone.waitFor(3000, () -> GameCanvas.screenState == state));
    }

    private static byte[] army() {
        return Arrays.copyOf(GameCanvas.cellData, 2 * GameCanvas.cellOffsets2[1]);
    }

    @Test
    public void theArmySplitsMergesAndDismissesStacks() throws Exception {
        Phone.newGame();
        // army: 5 of type 6, 3 of type 7; info on the first stack
        keys(15, -6);
        keys(17, -2, -2, -2, -5);
        keys(16, -5);
        assertEquals(5, GameCanvas.labelY);
        keys(17, -7);
        // split: the new stack, last, gets the larger half
        keys(19, -6);
        keys(17, -2, -5);
        assertArrayEquals(new byte[] {6, 2, 7, 3, 6, 3}, army());
        // merge: pick the first stack, then the third of the same type
        keys(19, -6);
        keys(17, -5);
        keys(17, -2, -2, -5);
        assertTrue(Phone.waitFor(3000, () -> army().length == 4));
        assertArrayEquals(new byte[] {6, 5, 7, 3}, army());
        // dismiss the second stack, confirmed
        keys(19, -1, -6);
        keys(22, -1, -5);
        keys(17, -5);
        assertArrayEquals(new byte[] {6, 5}, army());
        keys(0, -7);
    }
}
