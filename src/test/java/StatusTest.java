/*
 * The game menu's first row opens the status (state 4), and right soft returns to the map. The
 * menu must also close on a second left soft press.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusTest {
    @Test
    public void theGameMenuOpensTheStatusAndBackLeadsToTheMap() throws Exception {
        Phone.newGame();
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 15));
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 4));
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
        // left soft on the menu closes it too
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 15));
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
