import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTurnMenuTest {
    @Test
    public void theMenuRowEndTurnGivesTheHeroNewMovesAndMana() throws Exception {
        Phone.newGame();
        assertTrue(Phone.waitFor(5000, () -> (short) Phone.field("busyFlag") == 0));
        // one step down uses one move
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.moveCount == 1 && !GameCanvas.busy));
        assertEquals(0, GameCanvas.coins);
        // the last row, up from the first
        Phone.press(-6);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 15));
        Phone.press(-1);
        Phone.press(-5);
        assertTrue(Phone.waitFor(5000, () -> GameCanvas.coins == 1));
        assertTrue(Phone.waitFor(5000, () -> (short) Phone.field("busyFlag") == 0));
        assertEquals(0, GameCanvas.moveCount);
        assertEquals(0, GameCanvas.screenState);
    }
}
