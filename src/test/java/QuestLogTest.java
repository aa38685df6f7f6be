import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestLogTest {
    @Test
    public void aDoneQuestIsListedWithItsMark() throws Exception {
        Phone.newGame();
        assertTrue(Phone.waitFor(5000, () -> (short) Phone.field("busyFlag") == 0));
        // the chest at (6,7) marks quest 4 done; its dialogues lead on to a level-up
        Phone.press(-2);
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitFor(5000, () -> GameCanvas.screenState == 7));
        assertTrue(Phone.waitFor(10000, () -> {
            if (GameCanvas.screenState == 0) {
                return true;
            }
            Phone.press(-5);
            return false;
        }));
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 15));
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 21));
        short[] log = (short[]) Phone.field("highlightCells");
        short[] offs = (short[]) Phone.field("textOffsets");
        short[] text = (short[]) Phone.field("colIndex");
        assertEquals(2 + offs[329] - offs[328], log.length);
        assertEquals(116, log[0]);
        assertEquals(text[offs[328]], log[2]);
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
