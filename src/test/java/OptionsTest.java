/*
 * Changes each option on the options screen, state 10, then leaves with the right soft key. That
 * key must return to the main menu and write record 1 of store S. The record holds five bytes in
 * order: sound, vibration, difficulty, speed, grid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void eachOptionChangesAndTheRightSoftKeySavesThem() throws Exception {
        Phone.startToMenu();
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 10);
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-6);
        Phone.press(-7);
        Phone.waitFor(3000, () -> GameCanvas.screenState == 1);
        assertEquals(1, GameCanvas.screenState);
        // Opening with create set to false throws if leaving the options screen wrote no store S.
        RecordStore store = RecordStore.openRecordStore("S", false);
        assertArrayEquals("sound off, vibration off, difficulty 0, speed 2, grid off",
                new byte[] {0, 0, 0, 2, 0}, store.getRecord(1));
        store.closeRecordStore();
    }
}
