/*
 * Selects main menu row 4, exit. Exiting must set quitting and, within three seconds, leave no
 * thread running GameCanvas.run.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    /**
     * A thread counts as a game thread when any frame of its stack is GameCanvas.run.
     */
    private static boolean gameThreadsRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitEndsTheMidletAndStopsBothThreads() throws Exception {
        Phone.startToMenu();
        assertTrue(gameThreadsRunning());
        for (int i = 0; i < 4; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        assertTrue(GameMidlet.quitting);
        assertTrue("the loader and repaint threads still run", Phone.waitFor(3000, () -> !gameThreadsRunning()));
    }
}
