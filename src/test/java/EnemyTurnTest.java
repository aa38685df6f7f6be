/*
 * Both player units wait through menu row 2, so the enemy side acts alone. Its first enemy, type
 * 1, shoots unit 1, and the damage must match the game's formula. Control then returns to unit 0,
 * and every living enemy not of type 1 must have moved left of column 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {
    @Test
    public void theEnemySideShootsAndMovesByItselfThenTheTurnComesBack() throws Exception {
        BattleStartTest.touchEnemy(0);
        short[] st = GameCanvas.actorStats;
        for (int unit = 1; unit <= 2; unit++) {
            BattleMenuTest.menuRow(2);
            final int next = unit;
            assertTrue(Phone.waitFor(2000, () -> (short) Phone.field("selectedIndex") >= next));
        }
        // Same rule as AttackTest.damage: hits is the shooter's points in tens, attack comes from
        // type 1, defense from type 7.
        int hits = st[5] / 10, a = 2 + GameCanvas.attackBonuses[1], d = 2 + GameCanvas.defenseBonuses[7];
        int dmg = hits * a * (6 * a - d) / (3 * a + 2 * d);
        assertTrue(Phone.waitFor(3000, () -> st[3] != 30));
        assertEquals(30 - (dmg < 2 ? hits + 2 : dmg), st[3]);
        assertTrue(Phone.waitFor(20000, () -> (short) Phone.field("selectedIndex") == 0));
        for (int i = 2; i < st.length / 2; i++) {
            assertTrue(st[i * 2] == 1 || st[i * 2 + 1] <= 0 || GameCanvas.actorPositions[i * 2] < 6);
        }
    }
}
