/*
 * Walks the hero one cell up and quits to the main menu. Resume, row 0 of that menu, must bring
 * back the map with the hero on the walked cell and the typed name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeTest {
    @Test
    public void resumeGoesBackToTheGameLeftForTheMenu() throws Exception {
        Phone.newGame();
        int start = Phone.cell(0);
        // The first fire plans the one-cell path and the second walks it.
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-5);
        Phone.waitFor(5000, () -> Phone.cell(0) != start);
        int walked = Phone.cell(0);
        Phone.quitToMenu();
        assertEquals("resume is the first entry", 0, ((Number) Phone.field("menuOffset")).intValue());
        Phone.press(-5);
        Phone.waitFor(5000, () -> GameCanvas.screenState == 0);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(walked, Phone.cell(0));
        // These are the two glyphs newGame typed.
        assertArrayEquals(new byte[] {10, 11}, (byte[]) Phone.field("playerName"));
    }
}
