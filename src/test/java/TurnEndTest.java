/*
 * Ends the hero's turn with '*' and checks that the others move and that mana grows by one per
 * turn end. A second mover is planted by writing item 6 of itemData directly: four entries per
 * item, the cell at +1 and the moves at +2. It is later parked at 31 << 10 with 0 moves. The hero
 * then walks four cells and ends the turn from the game menu's seventh row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnEndTest {
    private static boolean heroTurn() throws Exception {
        return ((Number) Phone.field("turnOwner")).intValue() == 0 && !GameCanvas.centering;
    }

    @Test
    public void endingTheTurnLetsTheOthersMoveAndGrowsTheMana() throws Exception {
        Phone.newGame();
        assertTrue("the hero's turn never came", Phone.waitFor(5000, TurnEndTest::heroTurn));
        // A second mover, item 6 with 8 moves at (10,10), searches its route after item 1's search fails.
        GameCanvas.itemData[6 * 4 + 1] = 10 << 5 | 10;
        GameCanvas.itemData[6 * 4 + 2] = 8;
        Phone.pressTo(15, -6);
        Phone.pressTo(0, -7);
        // The round through the menu must hand the turn back before '*' is pressed.
        assertTrue(Phone.waitFor(5000, TurnEndTest::heroTurn));
        Phone.press('*');
        assertTrue("the hero's turn did not come back", Phone.waitFor(5000, () -> GameCanvas.mana == 1 && heroTurn()));
        // Cell 3 << 5 | 8 is (8,3).
        assertEquals("a far enemy stays", 3 << 5 | 8, Phone.cell(1));
        // From (10,10), eight moves reach (6,6).
        assertEquals("the second mover walks its 8 moves", 6 << 5 | 6, Phone.cell(6));
        GameCanvas.itemData[6 * 4 + 1] = 31 << 10;
        GameCanvas.itemData[6 * 4 + 2] = 0;
        Phone.pressTo(15, -6);
        Phone.pressTo(0, -7);
        for (int i = 0; i < 4; i++) {
            Phone.press(i < 3 ? -4 : -1);
        }
        Phone.press(-5);
        Phone.press(-5);
        // From the start at (5,6), three rights and one up lead to (8,5), which is 5 << 5 | 8,
        // using four moves.
        assertTrue(Phone.waitFor(5000, () -> Phone.cell(0) == (5 << 5 | 8) && !GameCanvas.busy));
        assertEquals(4, GameCanvas.movesUsed);
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 15));
        for (int i = 0; i < 6; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        // The enemy at (8,3) steps to (8,4), next to the hero at (8,5).
        assertTrue("the enemy did not step next to the hero", Phone.waitFor(5000, () -> Phone.cell(1) == (4 << 5 | 8)));
        // Two turn ends give two mana.
        assertEquals(2, GameCanvas.mana);
    }
}
