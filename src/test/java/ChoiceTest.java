/*
 * Touching the cell one left and one down of the hero opens a choice, state 14. Right and left
 * move optionIndex between 1 and 0. Fire on option 1 runs its event, a long dialogue (state 11)
 * showing text 104, which fire closes back to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChoiceTest {
    @Test
    public void theChosenOptionRunsItsEventHereALongDialogue() throws Exception {
        Phone.newGame();
        Phone.press(-3);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue("no choice on contact", Phone.waitFor(5000, () -> GameCanvas.screenState == 14));
        Phone.press(-4);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.optionIndex == 1));
        Phone.press(-3);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.optionIndex == 0));
        Phone.press(-4);
        Phone.press(-5);
        assertTrue("the option's event, a long dialogue, did not run",
            Phone.waitFor(3000, () -> GameCanvas.screenState == 11 && !GameCanvas.needsRedraw));
        assertEquals(104, Phone.shownText());
        Phone.press(-5);
        assertTrue("fire did not close the long dialogue", Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
