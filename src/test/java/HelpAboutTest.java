/*
 * Opens help from main menu row 2, state 9. There down must move textScroll by more than one line
 * and up must return it to 0. About is on row 3, state 8. Both go back to the main menu with the
 * right soft key, and the menu stays on row 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpScrollsByPageAndAboutShowsAndBothGoBack() throws Exception {
        Phone.startToMenu();
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 9));
        Phone.press(-2);
        int page = ((Number) Phone.field("textScroll")).intValue();
        assertTrue("down turns a whole page, not one line: " + page, page > 1);
        Phone.press(-1);
        assertEquals(0, ((Number) Phone.field("textScroll")).intValue());
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 1));
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 8));
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 1));
        assertEquals(3, ((Number) Phone.field("menuRow")).intValue());
    }
}
