/*
 * Checks that the game starts in the intro, screen state -2. Within 15 seconds the intro must set
 * loadStep to 0 or more, starting the loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theIntroHandsOverToTheLoader() throws Exception {
        Phone.start();
        assertEquals(-2, GameCanvas.screenState);
        assertTrue("the intro never started the loader", Phone.waitFor(15000, () -> GameCanvas.loadStep >= 0));
    }
}
