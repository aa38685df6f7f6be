/*
 * Walks the hero onto the chest at (6,7) and follows its dialogues. Text 100 comes first. Text 322
 * shows as the reward joins the goods and the chest leaves levelItems. Text 318 shows as quest 4
 * reaches state 2 and experience reaches 120.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ChestTest {
    private static void dialogue(int text) throws Exception {
        // needsRedraw must be false as well, so the text being checked has been drawn.
        assertTrue("no dialogue " + text, Phone.waitFor(5000, () -> GameCanvas.screenState == 7 && Phone.shownText() == text && !GameCanvas.needsRedraw));
    }

    @Test
    public void theChestTalksGivesItsRewardGoesAndCompletesTheQuest() throws Exception {
        Phone.newGame();
        Phone.press(-4);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-5);
        dialogue(100);
        Phone.press(-5);
        dialogue(322);
        assertArrayEquals("the reward joins the goods", new byte[] {0, 2, 3, 1}, Arrays.copyOfRange(GameCanvas.slotEntries, 4, 8));
        for (short item : GameCanvas.levelItems) {
            assertTrue("the chest is gone", item != 5);
        }
        Phone.press(-5);
        dialogue(318);
        assertEquals("quest 4 done", 2, GameCanvas.questStates[4]);
        assertEquals(120, GameCanvas.experience);
    }
}
