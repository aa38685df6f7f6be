/*
 * Opens a battle by walking the hero onto the enemy at (8,3), then checks the opening layout. The
 * two army stacks become units 0 and 1 at (0,0) and (0,1), with ten hit points per creature. One
 * to five enemies of type 0 or 1 stand in column 6, from row 0 down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleStartTest {
    /** New game; the hero ends the given number of turns, steps right, ends his turn, then walks onto the enemy at (8,3). */
    static void touchEnemy(int turns) throws Exception {
        Phone.newGame();
        touch(turns);
    }

    /**
     * touch works on the game already running. Each ended turn must raise mana to the turn count
     * before the next one, so the walk starts on a known turn.
     */
    static void touch(int turns) throws Exception {
        for (int i = 1; i <= turns; i++) {
            Phone.press(42);
            final int mana = i;
            Phone.waitFor(3000, () -> GameCanvas.mana == mana && (short) Phone.field("turnOwner") == 0);
        }
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-5);
        // The low five bits of itemData[1] hold the hero's column. Waiting for column 6 and not
        // busy makes sure the step right has finished before the turn ends.
        Phone.waitFor(5000, () -> (((short[]) Phone.field("itemData"))[1] & 31) == 6 && !(Boolean) Phone.field("busy"));
        Phone.press(42);
        Phone.waitFor(5000, () -> (short) Phone.field("turnOwner") == 0 && (int) Phone.field("movesUsed") == 0);
        // From (6,6), two right and three up put the cursor on (8,3), and two fire presses walk
        // the hero there to make contact.
        Phone.press(-4, -4, -1, -1, -1, -5, -5);
        assertTrue(Phone.waitFor(8000, () -> GameCanvas.screenState == 6));
    }

    @Test
    public void touchingTheEnemyOpensTheBattleWithTheArmyAgainstItsUnits() throws Exception {
        touchEnemy(0);
        assertEquals(1, GameCanvas.contactItem);
        short[] st = GameCanvas.actorStats;
        byte[] pos = GameCanvas.actorPositions;
        assertArrayEquals(new short[] {6, 50, 7, 30}, java.util.Arrays.copyOf(st, 4));
        assertArrayEquals(new byte[] {0, 0, 0, 1}, java.util.Arrays.copyOf(pos, 4));
        // Two player units plus one to five enemies, and the first enemy is type 1.
        assertTrue(st.length >= 6 && st.length <= 14);
        assertEquals(1, st[4]);
        for (int i = 2; i < st.length / 2; i++) {
            assertTrue(st[i * 2] <= 1 && st[i * 2 + 1] > 0);
            assertEquals(6, pos[i * 2]);
            assertEquals(i - 2, pos[i * 2 + 1]);
        }
        assertEquals((short) 0, Phone.field("turnOwner"));
        assertEquals((short) 0, Phone.field("selectedIndex"));
    }
}
