/*
 * Checks one melee exchange in battle. Unit 0 walks next to a reachable enemy and attacks, and
 * both hit-point changes must match damage. If the enemy survives, it strikes back with half its
 * attack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {
    /**
     * Copies the game's damage rule. hits is the attacker's hit points in tens, scaled by attack
     * against defense, and a result under 2 becomes hits + 2. Example: hp 50, a 2, d 2 gives hits
     * 5 and 5*2*(12-2)/(6+4) = 10.
     */
    static int damage(int hp, int a, int d) {
        int hits = hp / 10, dmg = hits * a * (6 * a - d) / (3 * a + 2 * d);
        return dmg < 2 ? hits + 2 : dmg;
    }

    @Test
    public void aUnitMovesNextToAnEnemyAttacksItAndTheEnemyStrikesBack() throws Exception {
        BattleStartTest.touchEnemy(0);
        short[] st = GameCanvas.actorStats;
        Phone.press(-4, -4, -4, -5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.actorPositions[0] == 3 && (short) Phone.field("selectedIndex") == 1));
        // the shooter waits (menu row 2); the enemy side acts; then unit 0 again, at (3,0)
        Phone.press(-7);
        Phone.waitFor(2000, () -> GameCanvas.screenState == 13);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(20000, () -> (short) Phone.field("selectedIndex") == 0 && (boolean) Phone.field("actorMoved")));
        byte[][] reach = (byte[][]) Phone.field("reachMap");
        // Enemies start at actor 2. The scan stops at the first living one on a cell the reach map
        // marks 100, the value these tests take as in attack range.
        int t = 2;
        while (reach[GameCanvas.actorPositions[t * 2]][GameCanvas.actorPositions[t * 2 + 1]] != 100 || st[t * 2 + 1] <= 0) {
            t++;
        }
        int a0 = st[1], t0 = st[t * 2 + 1], type = st[t * 2];
        byte[] atk = GameCanvas.attackBonuses, def = GameCanvas.defenseBonuses;
        // Unit 0 now stands at (3,0), so the cursor steps across the column difference one key at
        // a time: right while it is positive, left while it is negative.
        for (int x = GameCanvas.actorPositions[t * 2] - 3; x != 0; x -= Integer.signum(x)) {
            Phone.press(x > 0 ? -4 : -3);
        }
        for (int y = 0; y < GameCanvas.actorPositions[t * 2 + 1]; y++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        final int i = t;
        assertTrue(Phone.waitFor(5000, () -> st[i * 2 + 1] != t0));
        // The attacker is type 6 with its attack bonus, and a type 1 defender has its defense
        // halved.
        assertEquals(t0 - damage(a0, 2 + atk[6], (2 + def[type]) / (type == 1 ? 2 : 1)), st[t * 2 + 1]);
        if (st[t * 2 + 1] > 0) {
            int t1 = st[t * 2 + 1];
            assertTrue(Phone.waitFor(5000, () -> st[1] != a0));
            // The counterattack uses the defender's remaining points and half its attack, and
            // leaves counterUsed at 2 for that enemy.
            assertEquals(a0 - damage(t1, (2 + atk[type]) / 2, 2 + def[6]), st[1]);
            assertEquals(2, GameCanvas.counterUsed[t]);
        }
    }
}
