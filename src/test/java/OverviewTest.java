/*
 * Opens the world overview from the game menu and checks that '*' only closes it. The first press
 * leaves screen state 0 and mana 0. Only a second '*' ends the turn and raises mana to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OverviewTest {
    @Test
    public void theWorldOverviewClosesOnAnyKeyAndTheKeyDoesNothingElse() throws Exception {
        Phone.newGame();
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 15));
        // Five presses of down move from the menu's first row to the overview row.
        for (int i = 0; i < 5; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0 && GameCanvas.overviewShown));
        // every map of the overview gets drawn
        assertTrue(Phone.waitFor(3000, () -> !GameCanvas.viewDirty));
        // '*' would end the turn (mana +1); here it only closes the overview
        Phone.press(42);
        assertTrue(Phone.waitFor(3000, () -> !GameCanvas.overviewShown));
        // The pause lets any late effect of the first '*' show before state and mana are checked.
        Thread.sleep(500);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(0, GameCanvas.mana);
        Phone.press(42);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.mana == 1));
    }
}
