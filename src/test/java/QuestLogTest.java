/*
 * Checks that finishing the first quest adds an entry to the quest log. The log is read through
 * the private detailText array, which the log screen (state 21) fills. openLog reaches that screen
 * through the game menu. The test then walks to the quest giver, steps through its dialogue texts
 * and reads the log again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestLogTest {
    private static short[] openLog() throws Exception {
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 15));
        // Four downs reach the fifth row of the game menu.
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue("no quest log", Phone.waitFor(3000, () -> GameCanvas.screenState == 21));
        return (short[]) Phone.field("detailText");
    }

    @Test
    public void aQuestDoneShowsInTheQuestLog() throws Exception {
        Phone.newGame();
        assertEquals("no quest yet", 0, openLog().length);
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
        Phone.press(-4);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-5);
        short[] offsets = (short[]) Phone.field("textOffsets");
        // Each text id must show in a settled dialogue (state 7, no pending redraw) before fire
        // moves on. The -1 entry waits for state 23 instead, and one more fire leaves it.
        for (int text : new int[] {100, 322, 318, -1}) {
            assertTrue(Phone.waitFor(5000, () -> text < 0 ? GameCanvas.screenState == 23
                : GameCanvas.screenState == 7 && Phone.shownText() == text && !GameCanvas.needsRedraw));
            Phone.press(-5);
        }
        assertTrue(Phone.waitFor(5000, () -> GameCanvas.screenState == 0 && !GameCanvas.centering));
        short[] log = openLog();
        assertEquals("the done mark", 116, log[0]);
        // The log holds the mark, one glyph, then text 328's glyphs; that text's length is the gap
        // between the start offsets of texts 328 and 329.
        assertEquals("mark, space and text 328", 2 + offsets[329] - offsets[328], log.length);
    }
}
