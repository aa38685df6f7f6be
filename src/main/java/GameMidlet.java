/*
 * Shows the shared canvas on every startApp call. Only the first call stamps GameCanvas.timerStart
 * and runs commands -2 then -1. destroyApp sets the quit flag, stops the playing track and ends
 * the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that starts the game: it shows GameCanvas and starts its loader and repaint threads. */
public class GameMidlet extends MIDlet {
    public static GameMidlet midlet, instance;
    public static volatile boolean quitting;
    private static boolean started;

    public GameMidlet() {
        midlet = instance = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        // The started flag keeps a later startApp, such as one after pauseApp, from running the
        // two start commands again.
        if (!started) {
            started = true;
            GameCanvas.timerStart = System.currentTimeMillis();
            GameCanvas.runCommand(-2);
            GameCanvas.runCommand(-1);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // quitting is volatile, so the canvas threads see the change without locking.
        quitting = true;
        Entity.stop();
        notifyDestroyed();
    }
}
