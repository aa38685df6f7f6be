/*
 * Walks the hero to (10,6) on level 0 and leaves with the '#' key through the loading state -1.
 * Level 1 must open with the hero at (1,6) and levelItems holding only 0. One step left then
 * brings back level 0 at (10,6) with its six items.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelChangeTest {
    /**
     * Arrival needs the map state, the expected level number and the camera centering to have
     * finished.
     */
    private static boolean arrived(int level) throws Exception {
        return GameCanvas.screenState == 0 && GameCanvas.currentLevel == level && !GameCanvas.centering;
    }

    @Test
    public void walkingOffAnExitLoadsTheNextLevelAndBack() throws Exception {
        Phone.newGame();
        for (int i = 0; i < 6; i++) {
            Phone.press(-4);
        }
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitFor(10000, () -> Phone.cell(0) == (6 << 5 | 10) && GameCanvas.mana == 1
            && Phone.field("pathBuffer") != null && !GameCanvas.centering));
        Phone.press('#');
        assertTrue("no loading screen", Phone.waitFor(5000, () -> GameCanvas.screenState == -1));
        assertTrue("level 1 never showed", Phone.waitFor(5000, () -> arrived(1)));
        assertEquals(6 << 5 | 1, Phone.cell(0));
        assertArrayEquals(new short[] {0}, GameCanvas.levelItems);
        Phone.press(-3);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue("level 0 never came back", Phone.waitFor(8000, () -> arrived(0)));
        assertEquals(6 << 5 | 10, Phone.cell(0));
        assertEquals(6, GameCanvas.levelItems.length);
    }
}
