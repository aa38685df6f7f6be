import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMidlet the way the host does, in MicroEmulator's headless device, and presses keys on its canvas. */
final class Phone {
    private Phone() {
    }

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
    }

    /** Presses and releases each key in turn, as the device hands it to the current Displayable. */
    static void press(int... codes) throws InterruptedException {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            Thread.sleep(120);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
            Thread.sleep(120);
        }
    }

    /** Presses the keys, then waits for the screen state they lead to. */
    static void pressTo(int state, int... codes) throws Exception {
        press(codes);
        if (!waitFor(3000, () -> GameCanvas.screenState == state)) {
            throw new AssertionError("state " + GameCanvas.screenState + ", not " + state);
        }
    }

    /** Reads a static field of GameCanvas by name, private ones included. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Starts the game and waits for the main menu (screenState 1). */
    static void startToMenu() throws Exception {
        start();
        if (!waitFor(30000, () -> GameCanvas.screenState == 1)) {
            throw new AssertionError("the main menu never showed; screenState " + GameCanvas.screenState);
        }
    }

    /** Starts the game, picks new game on the main menu, types a two-glyph name and enters the world map (screenState 0), on the hero's turn. */
    static void newGame() throws Exception {
        startToMenu();
        press(-5);
        if (!waitFor(3000, () -> GameCanvas.screenState == 12)) {
            throw new AssertionError("new game did not open the name entry; screenState " + GameCanvas.screenState);
        }
        press(-5);
        press(-4);
        press(-5);
        press(-7);
        if (!waitFor(5000, () -> GameCanvas.screenState == 0)) {
            throw new AssertionError("the world map never showed; screenState " + GameCanvas.screenState);
        }
        // A new game hands the first map turn to item 1; keys count again once the hero's turn is back.
        if (!waitFor(5000, () -> ((Number) field("turnOwner")).intValue() == 0 && !GameCanvas.centering)) {
            throw new AssertionError("the hero's turn never came");
        }
    }

    /** From the world map: the system menu's last row, quit, back to the main menu (screenState 1). */
    static void quitToMenu() throws Exception {
        press(-7);
        waitFor(3000, () -> GameCanvas.screenState == 20);
        press(-2);
        press(-2);
        press(-5);
        if (!waitFor(3000, () -> GameCanvas.screenState == 1)) {
            throw new AssertionError("quit did not reach the main menu; screenState " + GameCanvas.screenState);
        }
    }

    /** The id of the text whose glyphs the open dialogue shows. */
    static int shownText() throws Exception {
        short[] offsets = (short[]) field("textOffsets");
        int i = 0;
        while (offsets[i] != GameCanvas.textLines[0]) {
            i++;
        }
        return i;
    }

    /** The cell of a map item, y << 5 | x. */
    static int cell(int item) {
        return GameCanvas.itemData[item * 4 + 1] & 0x3FF;
    }

    /** Waits until the condition holds; false if it does not within the given milliseconds. */
    static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }
}
