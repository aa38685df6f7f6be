/*
 * Plans a path with fire and walks it with a second fire. It checks that the hero stops when his
 * five moves run out and that '#' walks the rest. The five lefts at the start aim at a wall, which
 * gives text 317 instead of a walk.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void fireWalksThePlannedPathWithinTheMoveRange() throws Exception {
        Phone.newGame();
        for (int i = 0; i < 5; i++) {
            Phone.press(-3);
        }
        Phone.press(-5);
        assertTrue("a wall gives no dialogue", Phone.waitFor(3000, () -> GameCanvas.screenState == 7 && !GameCanvas.needsRedraw));
        assertEquals(317, Phone.shownText());
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
        for (int i = 0; i < 6; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        // pathBuffer holds x,y byte pairs from the first step below the start, six cells down to
        // (5,12).
        assertArrayEquals(new byte[] {5, 7, 5, 8, 5, 9, 5, 10, 5, 11, 5, 12}, (byte[]) Phone.field("pathBuffer"));
        Phone.press(-5);
        // Five steps bring the hero to (5,11), 11 * 32 + 5 = 357, and leave only (5,12) in
        // pathBuffer.
        assertTrue("the hero did not stop after his 5 moves, and his turn did not come back",
            Phone.waitFor(10000, () -> Phone.cell(0) == (11 << 5 | 5) && GameCanvas.mana == 1
                && Phone.field("pathBuffer") != null && !GameCanvas.centering));
        assertArrayEquals(new byte[] {5, 12}, (byte[]) Phone.field("pathBuffer"));
        // '#' walks the remaining step once the turn is back.
        Phone.press('#');
        assertTrue("# did not walk the rest", Phone.waitFor(5000, () -> Phone.cell(0) == (12 << 5 | 5)));
    }
}
