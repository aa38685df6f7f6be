import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeTest {
    private static int heroCell() throws Exception {
        return ((short[]) Phone.field("itemData"))[1] & 1023;
    }

    @Test
    public void resumeGoesBackToTheGameLeftForTheMenu() throws Exception {
        Phone.newGame();
        int start = heroCell();
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-5);
        Phone.waitFor(5000, () -> heroCell() != start);
        int walked = heroCell();
        Phone.press(-7);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 20);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 1);
        assertEquals("resume is the first entry", 0, ((Number) Phone.field("menuCount")).intValue());
        Phone.press(-5);
        Phone.waitFor(5000, () -> GameCanvas.screenState == 0);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(walked, heroCell());
        assertArrayEquals(new byte[] {10, 11}, (byte[]) Phone.field("objectState"));
    }
}
