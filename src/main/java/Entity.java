import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration: one MIDI track per object, played through the MIDP media API, and the two
 * switches that the settings store keeps.
 */
public final class Entity {
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    private static Player playing;

    private Player player;

    /** Opens the MIDI resource; a track that cannot be opened stays silent. */
    public Entity(String resourceName) {
        try {
            player = Manager.createPlayer(Entity.class.getResourceAsStream("/" + resourceName), "audio/midi");
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    /** Plays track n once from its start, stopping the one playing; nothing while the sound is off. */
    public static void playEffect(int n) {
        if (!soundEnabled || GameCanvas.tracks == null || GameCanvas.tracks[n] == null) {
            return;
        }
        stop();
        Player p = GameCanvas.tracks[n].player;
        if (p == null) {
            return;
        }
        try {
            p.setMediaTime(0);
            p.start();
            playing = p;
        } catch (Exception e) {
        }
    }

    /** Plays track n, then vibrates while the vibration is on. */
    public static void trigger(int n) {
        playEffect(n);
        if (vibrationEnabled && GameMidlet.midlet != null) {
            Display.getDisplay(GameMidlet.midlet).vibrate(200);
        }
    }

    public static void setSoundEnabled(boolean on) {
        soundEnabled = on;
        if (!on) {
            stop();
        }
    }

    public static void setVibrationEnabled(boolean on) {
        vibrationEnabled = on;
    }

    static void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }
}
