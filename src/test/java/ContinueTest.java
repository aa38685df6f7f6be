/*
 * Saves a new game from the system menu, walks the hero one step up, quits and continues. The
 * saved hero cell, name, 500 gold, level 1 and zero experience must come back, not the moved
 * state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        Phone.newGame();
        int saved = Phone.cell(0);
        // The right soft key opens the system menu, state 20, where fire saves. The dialogue that
        // follows, state 7, closes with fire.
        Phone.press(-7);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 20);
        Phone.press(-5);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 7);
        Phone.press(-5);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 0);
        Phone.press(-1);
        Phone.press(-5);
        Phone.press(-5);
        // The wait ends once the hero has left the saved cell, so the save and the current state
        // differ.
        Phone.waitFor(5000, () -> Phone.cell(0) != saved);
        assertNotEquals("the hero walked", saved, Phone.cell(0));
        Phone.quitToMenu();
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(5000, () -> GameCanvas.screenState == 0);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(saved, Phone.cell(0));
        assertArrayEquals(new byte[] {10, 11}, (byte[]) Phone.field("playerName"));
        assertEquals(500, ((Number) Phone.field("gold")).intValue());
        assertEquals(1, ((Number) Phone.field("heroLevel")).intValue());
        assertEquals(0, ((Number) Phone.field("experience")).intValue());
    }
}
