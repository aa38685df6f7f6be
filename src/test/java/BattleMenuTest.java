/*
 * Drives the battle menu. encounter walks the hero at a special tile until a random roll starts a
 * battle. Then row 0 opens unit info (state 16), row 2 makes the unit wait and passes the
 * selection to unit 1, and row 1 flees back to the map with half of each stack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleMenuTest {
    /**
     * Opens the battle menu (state 13) with the right soft key, moves down the given number of
     * rows and selects.
     */
    static void menuRow(int down) throws Exception {
        Phone.press(-7);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 13));
        for (int i = 0; i < down; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
    }

    /** The hero tries to step onto the special tile at (2,6) until the roll brings item 51. */
    static void encounter() throws Exception {
        for (int n = 0; GameCanvas.screenState != 6; n++) {
            assertTrue(n < 60);
            // At five used moves the test ends the turn with key 42. It waits for the count to
            // reset and for side 0 to own the turn before trying again.
            if ((int) Phone.field("movesUsed") >= 5) {
                Phone.press(42);
                assertTrue(Phone.waitFor(3000, () -> (int) Phone.field("movesUsed") == 0 && (short) Phone.field("turnOwner") == 0));
            }
            // The tile is in column 2, so the cursor moves left to it, and two fire presses send
            // the hero there.
            while (GameCanvas.cursorX > 2) {
                Phone.press(-3);
            }
            Phone.press(-5);
            Phone.press(-5);
            assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 7));
            int text = Phone.shownText();
            boolean met = GameCanvas.contactItem == 51;
            // Item 51 comes with text 321 and leads into the battle. Any other roll shows one of
            // texts 305 to 308 and returns to the map.
            assertTrue("text " + text, met ? text == 321 : text >= 305 && text <= 308);
            Phone.press(-5);
            assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == (met ? 6 : 0)));
            // itemData[1] packs the hero's column in the low five bits and the row above them. It
            // must stay 3 | 6 << 5 = 195, column 3 row 6, so the hero never enters the tile.
            assertEquals(3 | 6 << 5, ((short[]) Phone.field("itemData"))[1]);
        }
    }

    @Test
    public void aRandomEncounterStartsABattleWhereTheMenuShowsInfoWaitsAndFleesWithHalfTheArmy() throws Exception {
        Phone.newGame();
        encounter();
        menuRow(0);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 16));
        Phone.press(-7);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 6));
        menuRow(2);
        assertTrue(Phone.waitFor(2000, () -> (short) Phone.field("selectedIndex") == 1));
        assertEquals(0, GameCanvas.actorPositions[0]);
        menuRow(1);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 0));
        // Fleeing halves each stack with integer division: 5 of type 6 become 2, and 3 of type 7
        // become 1.
        assertArrayEquals(new byte[] {6, 2, 7, 1}, java.util.Arrays.copyOf(GameCanvas.slotEntries, 4));
        assertEquals(2, GameCanvas.slotOffsets[1]);
    }
}
