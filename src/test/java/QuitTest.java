/*
 * Starts the game, sets savedLevel to 3, picks menu entry 5 and waits until MIDletBridge reports a
 * different current MIDlet. It then reads record 1 of the coppers record store and expects 63
 * bytes, with byte 5 holding the saved level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17: Quit saves the records and ends the MIDlet (a class of its own: the MIDlet is gone). */
public class QuitTest {
    @Test
    public void quitSavesTheRecordsAndEndsTheMidlet() throws Exception {
        GameHost.start();
        MIDlet coppers = MIDletBridge.getCurrentMIDlet();
        GameHost.toMenu();
        GameHost.atomically(() -> GameScreen.savedLevel = 3);
        GameHost.select(5);
        GameHost.await("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != coppers);
        assertNotSame(coppers, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("coppers", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(63, record.length);
        assertEquals(3, record[5]);
    }
}
