/*
 * Opens a popup, state 15, then writes settings record 1 of store S as sound off, vibration off,
 * difficulty 1, speed 2, grid off. The canvas is then hidden behind a form and shown again.
 * Showing it must close the popup to the map and reload the settings, leaving sound off and
 * moveSpeed at 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void returningAfterAnInterruptionClosesThePopupAndReloadsTheSettings() throws Exception {
        Phone.newGame();
        Phone.press(-6);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 15);
        assertEquals(15, GameCanvas.screenState);
        RecordStore store = RecordStore.openRecordStore("S", true);
        byte[] settings = {0, 0, 1, 2, 0};
        store.setRecord(1, settings, 0, settings.length);
        store.closeRecordStore();
        Display display = Display.getDisplay(GameMidlet.midlet);
        display.setCurrent(new Form("call"));
        Thread.sleep(500);
        display.setCurrent(GameCanvas.instance);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 0);
        assertEquals(0, GameCanvas.screenState);
        assertFalse(Entity.soundEnabled);
        assertEquals(2, ((Number) Phone.field("moveSpeed")).intValue());
    }
}
