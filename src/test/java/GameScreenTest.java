/*
 * Exercises GameScreen's time formatting and record rule, the shared game's gauge, and saving to
 * and loading from the record store named "coppers". Fields the game loop also reads are set under
 * the canvas lock. After one round trip, the store is deleted and then replaced by a record of the
 * wrong length. Each failed load must print its message and leave the loaded values alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's rules: times, records, the gauge and the record store. */
public class GameScreenTest {
    @BeforeClass
    public static void host() {
        GameHost.start();
    }

    static GameScreen game() {
        return GameHost.game();
    }

    /**
     * 83456 ms is 1 minute, 23 s and 456 ms. Hundredths show as 45, so the last digit is cut, not
     * rounded, and 5999 without fractions likewise gives 0:05. 720070 shows that minutes take two
     * digits when needed.
     */
    @Test
    public void formatTimePadsAndShowsNegativeTimesAsZero() {
        assertEquals("1:23.45", GameScreen.formatTime(83456, true));
        assertEquals("0:05", GameScreen.formatTime(5999, false));
        assertEquals("0:00.00", GameScreen.formatTime(-1, true));
        assertEquals("12:00.07", GameScreen.formatTime(720070, true));
    }

    /**
     * A best time of 0 means no record, so any time beats it. Otherwise a tie also counts as
     * beaten.
     */
    @Test
    public void aRecordIsBeatenByAnEqualOrBetterTimeOrWhenThereIsNone() {
        GameScreen.bestTimes[1] = 50000;
        assertTrue(game().isRecordBeaten(50000, 1));
        assertTrue(game().isRecordBeaten(40000, 1));
        assertFalse(game().isRecordBeaten(50001, 1));
        GameScreen.bestTimes[1] = 0;
        assertTrue(game().isRecordBeaten(999999, 1));
    }

    /**
     * lastDrain 0 lets the first drain through; the second comes at once and is skipped, leaving
     * 10 - 4 = 6. Setting lastDrain 1300 ms back lets a later drain through, and taking 20 from 6
     * stops at 0.
     */
    @Test
    public void theGaugeDrainsAtMostOncePerRateAndNotBelowZero() {
        GameHost.atomically(() -> {
            game().gaugeValue = 10;
            game().gaugeLastDrain = 0;
            game().drainGauge(4);
            game().drainGauge(4);
        });
        assertEquals(6, game().gaugeValue);
        GameHost.atomically(() -> {
            game().gaugeLastDrain = System.currentTimeMillis() - 1300;
            game().drainGauge(20);
        });
        assertEquals(0, game().gaugeValue);
    }

    /**
     * Every saved field is overwritten with a different value before loading, so each assertion
     * proves the value came from the store. 0x01020304 has a different byte in each position, so
     * any byte-order slip would show. Deleting the store, and then writing a 62-byte record, must
     * each print an error and keep savedLevel at 6.
     */
    @Test
    public void recordsRoundTripAndAWrongLengthOrMissingRecordIsIgnored() throws Exception {
        GameHost.atomically(() -> {
            GameScreen.vibrationOn = false;
            GameScreen.backlightOn = true;
            game().initials[0] = 'X';
            GameScreen.savedLevel = 6;
            GameScreen.unlockedLevel = 7;
            GameScreen.bestTimes[5] = 0x01020304;
            GameScreen.bestNames[5] = "Q-9";
            game().saveRecords();
            GameScreen.vibrationOn = true;
            GameScreen.backlightOn = false;
            game().initials[0] = 'A';
            GameScreen.savedLevel = GameScreen.unlockedLevel = 0;
            GameScreen.bestTimes[5] = 0;
            GameScreen.bestNames[5] = "---";
            game().loadRecords();
        });
        assertFalse(GameScreen.vibrationOn);
        assertTrue(GameScreen.backlightOn);
        assertEquals('X', game().initials[0]);
        assertEquals(6, GameScreen.savedLevel);
        assertEquals(7, GameScreen.unlockedLevel);
        assertEquals(0x01020304, GameScreen.bestTimes[5]);
        assertEquals("Q-9", GameScreen.bestNames[5]);

        RecordStore.deleteRecordStore("coppers");
        String out = GameHost.output(() -> GameHost.atomically(() -> game().loadRecords()));
        assertTrue(out.contains("could not read record"));
        assertEquals(6, GameScreen.savedLevel);

        RecordStore store = RecordStore.openRecordStore("coppers", true);
        store.addRecord(new byte[62], 0, 62);
        store.closeRecordStore();
        out = GameHost.output(() -> GameHost.atomically(() -> game().loadRecords()));
        assertTrue(out.contains("Error in saved record"));
        assertEquals(6, GameScreen.savedLevel);
    }
}
