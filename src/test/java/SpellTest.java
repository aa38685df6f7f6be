import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Casts the second spell at a round's start through two left soft presses (states 18 and 19). It
 * checks that the spell costs 10 mana and takes exactly 50 from actor 2's short at index 5.
 */
public class SpellTest {
    @Test
    public void aSpellPickedAtTheStartOfARoundCostsManaAndHitsTheTargetFor50() throws Exception {
        BattleStartTest.touchEnemy(10);
        int mana = GameCanvas.mana;
        // Ten mana is needed for the cast below.
        assertTrue(mana >= 10);
        Phone.press(-6);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 18));
        Phone.press(-6);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 19));
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(2000, () -> GameCanvas.screenState == 6));
        assertEquals(mana - 10, GameCanvas.mana);
        short[] st = GameCanvas.actorStats;
        int t0 = st[5];
        Phone.press(-4, -4, -4, -4, -4, -4, -5);
        assertTrue(Phone.waitFor(3000, () -> st[5] != t0));
        assertEquals(t0 - 50, st[5]);
        assertEquals(50, st[1]);
        assertEquals(0, GameCanvas.slotOffsets[5]);
        boolean enemyLeft = false;
        // Each actor has two shorts in actorStats. From actor 2 on, one counts as left when its
        // second short, at i * 2 + 1, is above 0.
        for (int i = 2; i < st.length / 2; i++) {
            enemyLeft |= st[i * 2 + 1] > 0;
        }
        // A second left soft key in the same round opens no spell list; a spell that killed the
        // last enemy has won the battle instead.
        Phone.press(-6);
        Thread.sleep(500);
        // State 6 is the battle still running; 24 is the won battle.
        assertEquals(enemyLeft ? 6 : 24, GameCanvas.screenState);
    }
}
