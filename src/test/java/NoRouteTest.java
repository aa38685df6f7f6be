/*
 * Selects the cell five right and six down of the hero, (10,12), a floor cell that no path
 * reaches. Dialogue 316 must show, and pathBuffer must stay null because no route was built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoRouteTest {
    @Test
    public void aFloorCellThatNoPathReachesAnswersWithDialogue316() throws Exception {
        Phone.newGame();
        for (int i = 0; i < 5; i++) {
            Phone.press(-4);
        }
        for (int i = 0; i < 6; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue("no dialogue", Phone.waitFor(3000, () -> GameCanvas.screenState == 7));
        assertEquals(316, Phone.shownText());
        assertNull(Phone.field("pathBuffer"));
    }
}
