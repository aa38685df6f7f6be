import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {
    private static int shownText() throws Exception {
        short[] offsets = (short[]) Phone.field("textOffsets");
        int i = 0;
        while (offsets[i] != GameCanvas.animationFrames[0]) {
            i++;
        }
        return i;
    }

    @Test
    public void touchingTheTalkerShowsItsDialogueAndFireClosesIt() throws Exception {
        Phone.newGame();
        assertTrue("the hero's turn never came", Phone.waitFor(5000, () -> ((Number) Phone.field("busyFlag")).intValue() == 0 && !GameCanvas.dragging));
        Phone.press(-3);
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue("no dialogue on contact", Phone.waitFor(5000, () -> GameCanvas.screenState == 7 && !GameCanvas.needsRedraw));
        assertEquals(100, shownText());
        assertEquals("the hero stops next to the talker", 5 << 5 | 5, GameCanvas.itemData[1] & 0x3FF);
        Phone.press(-5);
        assertTrue("fire did not close the dialogue", Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
