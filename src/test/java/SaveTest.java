/*
 * Saves from the system menu after one step, then reads record 1 of store G directly. The record
 * is walked with skips: one byte, blocks whose length byte is read first, and fixed gaps. The
 * asserted shorts fall at the right offsets only while that layout matches the save code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void saveWritesTheGameIntoRecordG() throws Exception {
        Phone.newGame();
        // one step down: the hero at (5,7), one move used
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.movesUsed == 1 && !GameCanvas.busy));
        Phone.press(-7);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 20));
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 7));
        // Text 314 is the dialogue shown after saving; the fire at the end closes it.
        assertEquals(314, Phone.shownText());
        RecordStore rs = RecordStore.openRecordStore("G", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.skipBytes(1);
        // The byte read first sets how many bytes to skip; DataInputStream skips nothing for a
        // negative count.
        in.skipBytes(in.readByte());
        assertEquals(500, in.readShort());
        in.skipBytes(11);
        assertEquals(1, in.readShort());
        in.skipBytes(in.readByte());
        in.skipBytes(in.readByte());
        in.skipBytes(4);
        // Cells pack as y << 5 | x, so (5,7) is 7 * 32 + 5 = 229.
        assertEquals(7 << 5 | 5, in.readShort());
        Phone.press(-5);
        assertTrue(Phone.waitFor(3000, () -> GameCanvas.screenState == 0));
    }
}
