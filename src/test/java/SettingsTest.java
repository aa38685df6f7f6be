/*
 * Writes a five-byte record into store S right after start, then checks the loaded settings at the
 * main menu: sound, vibration and grid off, difficulty 2, move speed 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void savedSettingsComeBackWhenTheGameStarts() throws Exception {
        Phone.start();
        // The record goes in while the intro still runs, before the main menu appears.
        RecordStore store = RecordStore.openRecordStore("S", true);
        byte[] settings = {0, 0, 2, 0, 0};
        store.addRecord(settings, 0, settings.length);
        store.closeRecordStore();
        Phone.waitFor(30000, () -> GameCanvas.screenState == 1);
        assertFalse(Entity.soundEnabled);
        assertFalse(Entity.vibrationEnabled);
        assertEquals(2, ((Number) Phone.field("difficulty")).intValue());
        assertEquals(0, ((Number) Phone.field("moveSpeed")).intValue());
        assertFalse((Boolean) Phone.field("gridShown"));
    }
}
