/*
 * Steps left and up toward the talker. Contact must open dialogue text 100 with the hero stopped
 * at (5,5), and fire must close it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
    @Test
    public void touchingTheTalkerShowsItsDialogueAndFireClosesIt() throws Exception {
        Phone.newGame();
        Phone.press(-3);
        Phone.press(-1);
        // The first fire plans the path and the second walks it.
        Phone.press(-5);
        Phone.press(-5);
        assertTrue("no dialogue on contact", Phone.waitFor(5000, () -> GameCanvas.screenState == 7 && !GameCanvas.needsRedraw));
        assertEquals(100, Phone.shownText());
        assertEquals("the hero stops next to the talker", 5 << 5 | 5, Phone.cell(0));
        Phone.press(-5);
        assertTrue("fire did not close the dialogue", Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
