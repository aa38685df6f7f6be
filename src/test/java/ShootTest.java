/*
 * Starts a battle through BattleStartTest.touchEnemy(0) and waits until the selection is on actor
 * 1. It then aims at actor 2 and fires. The hit must land only after the projectile's flight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShootTest {
    @Test
    public void theShooterFiresAtADistantEnemyAndTheProjectileHitsAfterItsFlight() throws Exception {
        BattleStartTest.touchEnemy(0);
        Phone.press(-4);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> (short) Phone.field("selectedIndex") == 1 && (boolean) Phone.field("actorMoved")));
        short[] st = GameCanvas.actorStats;
        int t0 = st[5];
        Phone.press(-4, -4, -4, -4, -4, -4, -1, -5);
        assertTrue(Phone.waitFor(2000, () -> (boolean) Phone.field("shooting") && (int) Phone.field("animStep") >= 3));
        assertEquals((short) 2, Phone.field("targetActor"));
        // While shooting is true at animation step 3 or later, the target's short at index 5 is
        // still unchanged.
        assertEquals(t0, st[5]);
        assertTrue(Phone.waitFor(3000, () -> !(boolean) Phone.field("shooting")));
        int a = 2 + GameCanvas.attackBonuses[7], d = 2 + GameCanvas.defenseBonuses[1];
        // With a = 4 and d = 2: 3 * 4 * (24 - 2) / (12 + 4) = 264 / 16 = 16, by integer division.
        assertEquals(t0 - 3 * a * (6 * a - d) / (3 * a + 2 * d), st[5]);
        assertEquals(0, GameCanvas.actorPositions[2]);
    }
}
