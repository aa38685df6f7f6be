/*
 * Touches the chest to earn the quest's 120 experience, passing the first level's 100. The
 * level-up screen, state 23, then raises the second stat, so attackBonus becomes 1, heroLevel 2
 * and the next threshold 150, while leadership stays 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelUpTest {
    @Test
    public void enoughExperienceLetsTheHeroRaiseAStat() throws Exception {
        Phone.newGame();
        // touch the chest at (6,7): its quest gives 120 experience, the first level needs 100
        Phone.press(-2);
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-5);
        // Each check presses fire until text 318 shows, stepping through the earlier chest
        // dialogues.
        assertTrue(Phone.waitFor(10000, () -> {
            if (GameCanvas.screenState == 7 && Phone.shownText() == 318) {
                return true;
            }
            Phone.press(-5);
            return false;
        }));
        assertEquals(120, GameCanvas.experience);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 23));
        // raise the second stat
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
        assertEquals(1, GameCanvas.attackBonus);
        assertEquals(2, GameCanvas.heroLevel);
        assertEquals(150, GameCanvas.nextLevelExperience);
        assertEquals(0, (byte) Phone.field("leadership"));
    }
}
