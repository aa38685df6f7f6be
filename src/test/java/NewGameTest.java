/*
 * Enters a name on the new-game screen, state 12. Each key press adds a glyph to playerName, and
 * selecting the last cell deletes one. The right soft key opens the map on level 0 with 500 gold
 * and creates store G. A second new game from the menu must start with an empty name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void theNameEntryTakesGlyphsAndDeletesThenTheWorldMapOpensWithTheStartGold() throws Exception {
        Phone.startToMenu();
        Phone.press(-5);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 12);
        Phone.press(-5);
        Phone.press(-4);
        Phone.press(-6);
        Phone.press(-5);
        assertArrayEquals(new byte[] {10, 11, 11}, (byte[]) Phone.field("playerName"));
        Phone.press(-1);
        Phone.press(-3);
        Phone.press(-3);
        Phone.press(-5);
        assertArrayEquals("the last cell deletes", new byte[] {10, 11}, (byte[]) Phone.field("playerName"));
        Phone.press(-7);
        Phone.waitFor(5000, () -> GameCanvas.screenState == 0);
        assertEquals(0, GameCanvas.screenState);
        assertEquals("difficulty 1 starts with 500 gold", 500, ((Number) Phone.field("gold")).intValue());
        assertEquals(0, ((Number) Phone.field("currentLevel")).intValue());
        // Opening store G with create set to false throws RecordStoreNotFoundException if the new
        // game wrote no save.
        RecordStore.openRecordStore("G", false).closeRecordStore();

        Phone.quitToMenu();
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 12);
        assertEquals("a second new game starts with an empty name", 0, ((byte[]) Phone.field("playerName")).length);
    }
}
