package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Main menu, system menu (help, sound, back to title), the save record in "rms://bvg" and the
 * music after a resume. Each game test starts and ends on the title.
 */
public class SystemMenuTest extends GameHarness {

    private static final String STORE = "rms://bvg";
    /**
     * A fresh start writes this record. Byte 0 is the sound flag, with 0 on and 1 off; byte 3 is
     * story progress; byte 4 set to 0 makes start-up replace the record.
     */
    private static final byte[] DEFAULTS = {0, 60, 60, 0, 1, 0, 1, 7, 0, 1, 0, 0};

    private static VolleyScreen screen() {
        return (VolleyScreen) midlet.getScene();
    }

    private static void toMainMenu() {
        waitForScreen(1, 0);
        key('5');
        waitForScreen(2, 0);
    }

    /** From the main menu's fourth row. */
    private static void toSystemMenu() {
        toMainMenu();
        // From row 0, 2 wraps to the last row, the fourth.
        key('2');
        key('5');
        waitForScreen(2, 4);
    }

    private static byte[] record() throws Exception {
        // Opened without creating, so a missing store throws instead of reading as empty.
        RecordStore rs = RecordStore.openRecordStore(STORE, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void setRecord(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        // Replaces record 1 when the store has one; otherwise adds it, and as the store's first
        // record it gets id 1.
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** A restart: a fresh board with no save data, then the start-up state again, up to the title. */
    private static void restart() {
        waitForScreen(1, 0);
        // The wait needs tracks to differ from this array, which tells a finished rerun from the
        // title still showing.
        final SoundPlayer[] before = VolleyScreen.tracks;
        // A fresh board holds no save data, and setState(0, 0) runs start-up again, which reads
        // the record into it.
        screen().board = new VolleyGame(screen());
        screen().setState(0, 0);
        waitFor("start-up ran again", new Condition() {
            public boolean holds() {
                return VolleyScreen.tracks != before && VolleyScreen.state == 1 && VolleyScreen.subState == 0;
            }
        });
    }

    private static void waitForMusic() {
        waitFor("a track plays", new Condition() {
            public boolean holds() {
                return SoundPlayer.current != null;
            }
        });
    }

    @Test
    public void mainMenuRowsMoveWith2And8AndLeftSoftKeyReturnsToTitle() {
        toMainMenu();
        key('5');
        waitForScreen(2, 1);
        key(SOFT_LEFT);
        waitForScreen(2, 0);
        // Three presses of 8 reach row 3, and one more wraps to row 0.
        keys("888");
        assertEquals(3, VolleyGame.subState);
        key('8');
        assertEquals(0, VolleyGame.subState);
        key('2');
        key('5');
        waitForScreen(2, 4);
        // Leaving the system menu gives the main menu back its row 3.
        key(SOFT_LEFT);
        waitForScreen(2, 0);
        assertEquals(3, VolleyGame.subState);
        key(SOFT_LEFT);
        waitForScreen(1, 0);
    }

    @Test
    public void systemMenuFromTheRulesScreenReturnsToItWithItsCursor() {
        toVsRules();
        // The system menu uses subState for its own cursor from 0; leaving restores the rules row
        // 1.
        key('8');
        assertEquals(1, VolleyGame.subState);
        key(SOFT_RIGHT);
        waitForScreen(2, 4);
        assertEquals(0, VolleyGame.subState);
        key(SOFT_LEFT);
        waitForScreen(2, 14);
        assertEquals(1, VolleyGame.subState);
        key(SOFT_RIGHT);
        // 885 opens back-to-title, and its dialog starts on cancel, so 2 moves to confirm before
        // 5.
        keys("885");
        key('2');
        key('5');
        waitForScreen(1, 0);
    }

    @Test
    public void helpTurnsEightPagesAndScrollsOnlyALongPage() {
        toSystemMenu();
        key('5');
        waitForScreen(2, 15);
        assertTrue(MenuState.visible);
        // 4 from page 0 wraps to page 7 and 6 from page 7 wraps to 0: eight pages.
        key('4');
        assertEquals(7, VolleyGame.subState);
        key('6');
        assertEquals(0, VolleyGame.subState);
        // page 1 is longer than its box, page 2 fits
        key('8');
        assertTrue(MenuState.scrollY < 0);
        key('2');
        assertEquals(0, MenuState.scrollY);
        key('6');
        key('8');
        assertEquals(0, MenuState.scrollY);
        key(SOFT_LEFT);
        waitForScreen(2, 4);
        assertFalse(MenuState.visible);
        key(SOFT_LEFT);
        waitForScreen(2, 0);
        key(SOFT_LEFT);
        waitForScreen(1, 0);
    }

    @Test
    public void soundRowFlipsWith4_6_5AndIsSaved() throws Exception {
        toSystemMenu();
        key('8');
        // 4 sets the flag to 1 and stops the music, 6 sets it to 0, and 5 flips it.
        key('4');
        assertEquals(1, screen().board.saveData[0]);
        assertNull("off stops the music", SoundPlayer.current);
        key('6');
        assertEquals(0, screen().board.saveData[0]);
        assertSame("on asks for the menu cue again", VolleyScreen.tracks[0], SoundPlayer.current);
        key('5');
        assertNull(SoundPlayer.current);
        // The record changes only when the system menu is left, not at each flip.
        key(SOFT_LEFT);
        assertEquals(1, record()[0]);
        key('5');
        // 8 to the sound row and 5 flips sound back on before the menu is left again.
        keys("85");
        key(SOFT_LEFT);
        assertEquals(0, record()[0]);
        key(SOFT_LEFT);
        waitForScreen(1, 0);
    }

    @Test
    public void backToTitleAsksFirstOnCancelAndWritesTheSaveEitherWay() throws Exception {
        toSystemMenu();
        keys("88");
        key('5');
        assertEquals(1, VolleyGame.choice);
        // Byte 2 is marked in the record so any later write by the game shows.
        byte[] marked = (byte[]) screen().board.saveData.clone();
        marked[2] = 99;
        setRecord(marked);
        // Cancel writes the save too and stays in the system menu.
        key('5');
        assertArrayEquals(screen().board.saveData, record());
        assertEquals(4, VolleyScreen.subState);
        // 5 reopens the dialog and 2 moves to confirm; the mark is set again so the write on the
        // way to the title shows as well.
        key('5');
        key('2');
        setRecord(marked);
        key('5');
        waitForScreen(1, 0);
        assertArrayEquals(screen().board.saveData, record());
    }

    @Test
    public void saveIsReadAtStartAndDefaultsReplaceARecordWithoutTeam0() throws Exception {
        waitForScreen(1, 0);
        // Without a store, start-up finds no record and writes the defaults.
        RecordStore.deleteRecordStore(STORE);
        restart();
        assertArrayEquals(DEFAULTS, record());
        byte[] soundOffProgress5 = {1, 60, 60, 5, 1, 0, 1, 7, 0, 1, 0, 0};
        setRecord(soundOffProgress5);
        restart();
        assertArrayEquals(soundOffProgress5, screen().board.saveData);
        byte[] noTeam0 = (byte[]) soundOffProgress5.clone();
        // A record whose byte 4 is 0 is replaced at start-up, both in memory and in the store.
        noTeam0[4] = 0;
        setRecord(noTeam0);
        restart();
        assertArrayEquals(DEFAULTS, screen().board.saveData);
        assertArrayEquals(DEFAULTS, record());
    }

    @Test
    public void hiddenCanvasStopsTheMusicAndItPlaysAgainAfterTheCountedTicks() {
        toMainMenu();
        // twice in a menu, where the cue comes back after six key calls
        for (int i = 0; i < 2; i++) {
            midlet.getCanvas().hideNotify();
            assertNull(SoundPlayer.current);
            midlet.getCanvas().showNotify();
            waitForMusic();
            assertSame(VolleyScreen.tracks[0], SoundPlayer.current);
        }
        key(SOFT_LEFT);
        waitForScreen(1, 0);
        midlet.getCanvas().hideNotify();
        midlet.getCanvas().showNotify();
        // Ten frames plus 40 ms are fewer than the title's count, so nothing plays yet.
        frames(10);
        assertNull("the title's track waits for its 16 ticks", SoundPlayer.current);
        waitForMusic();
        assertEquals(97, VolleyScreen.currentTrack);
    }

    @Test
    public void recordConnectionRefusesMissingOrEmptyStoresAndSecondStreams() throws Exception {
        // A missing store fails on read with RecordMissingException, and the failed read creates
        // no store.
        StreamConnection missing = ConnectionFactory.openConnection("rms://menus-missing");
        try {
            missing.openInputStream();
            fail("missing store read");
        } catch (RecordMissingException e) {
        }
        String[] stores = RecordStore.listRecordStores();
        assertFalse("a read creates no store", stores != null && Arrays.asList(stores).contains("rms://menus-missing"));

        // The empty store exists but has no record 1, so reading it fails the same way.
        RecordStore.openRecordStore("rms://menus-empty", true).closeRecordStore();
        StreamConnection c = ConnectionFactory.openConnection("rms://menus-empty");
        try {
            c.openInputStream();
            fail("empty store read");
        } catch (RecordMissingException e) {
        }
        // Each round writes one byte and closes the connection; a second output stream while one
        // is open throws IOException. After both rounds the store holds one record, byte 2.
        for (int round = 1; round <= 2; round++) {
            OutputStream out = c.openOutputStream();
            out.write(round);
            try {
                c.openOutputStream();
                fail("second output stream");
            } catch (IOException e) {
            }
            c.close();
        }
        // A second input stream while one is open is refused.
        InputStream in = c.openInputStream();
        try {
            c.openInputStream();
            fail("second input stream");
        } catch (RecordMissingException e) {
        }
        assertEquals("the second write replaced record 1", 2, in.read());
        assertEquals(-1, in.read());
        c.close();
        RecordStore rs = RecordStore.openRecordStore("rms://menus-empty", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // After close, the same connection opens a new input stream and reads the record again.
        assertEquals(2, c.openInputStream().read());
        c.close();
    }
}
