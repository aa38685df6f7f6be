/*
 * Plays two battles at difficulty 0. With both stacks dismissed, touching the enemy loses at once,
 * and continuing restores the saved army. A simple loop then steers the player's units until the
 * battle is won. The test checks the experience and gold rewards, and that the surviving units,
 * rounded up to tens, become the army again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleEndTest {
    /**
     * Reads a private boolean of the canvas by name through Phone.field.
     */
    static boolean is(String name) throws Exception {
        return (boolean) Phone.field(name);
    }

    @Test
    public void withoutAnArmyTheBattleIsLostAndAFoughtBattleIsWonWithItsRewards() throws Exception {
        Phone.startToMenu();
        Phone.press(-2, -5, -2, -2, -2, -2, -5, -7, -1, -5); // options: difficulty down to 0; back; new game
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 12));
        Phone.press(-5, -4, -5, -7);
        assertTrue(Phone.waitFor(5000, () -> GameCanvas.screenState == 0));
        // Each stack goes through the item menu and a confirmed dismiss, which leaves
        // slotOffsets[1], the stack count, at zero.
        Phone.press(-6, -2, -2, -2, -5, -6, -2, -2, -5, -5, -6, -2, -2, -5, -5, -7); // dismiss both stacks
        assertEquals(0, GameCanvas.slotOffsets[1]);
        BattleStartTest.touch(0);
        // With no units, contact goes to state 25 instead of the battle state 6. The right soft
        // key then leads back to the main menu, state 1.
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 25));
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 1));
        Phone.press(-1, -1, -1, -5); // continue: the game saved at its start
        assertTrue(Phone.waitFor(5000, () -> GameCanvas.screenState == 0));
        assertArrayEquals(new byte[] {6, 5, 7, 3}, java.util.Arrays.copyOf(GameCanvas.slotEntries, 4));
        BattleStartTest.touch(0);
        int exp = GameCanvas.experience, gold = GameCanvas.gold;
        short[] st = GameCanvas.actorStats;
        byte[] p = GameCanvas.actorPositions;
        // Each pass waits until side 0 is idle or the battle has ended, then aims at a target. The
        // 80-pass limit fails the test rather than loop forever.
        for (int n = 0; GameCanvas.screenState == 6; n++) {
            assertTrue(n < 80);
            Phone.waitFor(20000, () -> GameCanvas.screenState != 6
                || (short) Phone.field("turnOwner") == 0 && is("actorMoved") && !is("busy") && !is("shooting"));
            final int sel = (short) Phone.field("selectedIndex");
            byte[][] reach = (byte[][]) Phone.field("reachMap");
            // The default target is three columns right, capped at 5. The loop runs down from the
            // last enemy to actor 2, so the lowest-index living enemy in range wins. A type 7
            // unit, the shooter, takes any living enemy whatever the reach map says.
            int tx = Math.min(p[sel * 2] + 3, 5), ty = p[sel * 2 + 1];
            for (int i = st.length / 2 - 1; i >= 2; i--) {
                if (st[i * 2 + 1] > 0 && (reach[p[i * 2]][p[i * 2 + 1]] == 100 || st[sel * 2] == 7)) {
                    tx = p[i * 2];
                    ty = p[i * 2 + 1];
                }
            }
            while (GameCanvas.cursorX != tx && GameCanvas.screenState == 6) {
                Phone.press(GameCanvas.cursorX < tx ? -4 : -3);
            }
            while (GameCanvas.cursorY != ty && GameCanvas.screenState == 6) {
                Phone.press(GameCanvas.cursorY < ty ? -2 : -1);
            }
            Phone.press(-5);
            // If the selection has not moved after five seconds, menu row 2 makes the unit wait so
            // the loop can go on.
            if (!Phone.waitFor(5000, () -> (short) Phone.field("selectedIndex") != sel || GameCanvas.screenState != 6)) {
                BattleMenuTest.menuRow(2);
            }
        }
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 24));
        // The won battle adds 30 experience and 200 gold.
        assertEquals(exp + 30, GameCanvas.experience);
        assertEquals(gold + 200, GameCanvas.gold);
        byte[] army = new byte[0];
        // Expected army: each of the two player units still alive, with its hit points rounded up
        // to tens. For example, 43 points give (43+9)/10 = 5 creatures.
        for (int i = 0; i < 2; i++) {
            if (st[i * 2 + 1] > 0) {
                army = java.util.Arrays.copyOf(army, army.length + 2);
                army[army.length - 2] = (byte) st[i * 2];
                army[army.length - 1] = (byte) ((st[i * 2 + 1] + 9) / 10);
            }
        }
        assertArrayEquals(army, java.util.Arrays.copyOf(GameCanvas.slotEntries, army.length));
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
