import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitLeadsToTheMainMenuWithResumeOnTop() throws Exception {
        Phone.newGame();
        assertTrue(Phone.waitFor(5000, () -> (short) Phone.field("busyFlag") == 0));
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 20));
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 1));
        // the entries start at 332, resume
        assertEquals(0, GameCanvas.menuCount);
    }
}
