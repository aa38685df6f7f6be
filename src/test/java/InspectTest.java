import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InspectTest {
    @Test
    public void zeroOverAnArmedUnitTellsItsStrength() throws Exception {
        Phone.newGame();
        // the cursor starts on the hero (5,6); the merchant at (6,5) has no army: nothing shows
        Phone.press(-1, -4, 48);
        Thread.sleep(500);
        assertEquals(0, GameCanvas.screenState);
        // the enemy at (8,3) has power 8 on map 0, under 30: text 408
        Phone.press(-1, -1, -4, -4, 48);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 7));
        assertEquals(408, Phone.shownText());
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
