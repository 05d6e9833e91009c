package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Start and the title's jobs that keep the MIDlet running; each test starts and ends on the title. */
public class StartTest extends GameHarness {

    @Test
    public void theMidletShowsItsGameView() {
        assertSame(midlet.getCanvas(), Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void startShowsTheTitleWithItsLabelsAndAsksForCue97() {
        waitForTitle();
        waitFor("the title's footer labels", () -> "\u73a9\u66f4\u591a".equals(GameView.rightLabel));
        assertEquals("\u7d50\u675f", GameView.leftLabel);
        assertEquals(97, VolleyScreen.currentTrack);
        assertEquals(12, VolleyScreen.tracks.length);
        // sound is on in a fresh save, so the first track of /mid was started
        assertSame(VolleyScreen.tracks[0], SoundPlayer.current);
    }

    @Test
    public void theExitDialogMovesItsCursorWith2And8AndCancels() {
        waitForTitle();
        key(SOFT_LEFT);
        waitFor("the dialog opens on its cancel row", () -> VolleyScreen.subState == 1 && VolleyScreen.menuCursor == 1);
        key('2');
        waitFor("2 moves up", () -> VolleyScreen.menuCursor == 0);
        key('8');
        waitFor("8 moves down", () -> VolleyScreen.menuCursor == 1);
        key('5');
        waitFor("its cancel row closes it", () -> VolleyScreen.subState == 0);
        key(SOFT_LEFT);
        waitFor("it opens again", () -> VolleyScreen.subState == 1);
        key(SOFT_LEFT);
        waitFor("the left soft key closes it", () -> VolleyScreen.subState == 0);
        assertTrue(midlet.isRunning());
    }

    @Test
    public void key5LeavesTheTitleForTheMainMenu() {
        waitForTitle();
        key('5');
        waitFor("the main menu", () -> VolleyScreen.state == 2 && VolleyScreen.subState == 0);
        // the main menu's left soft key leads back, so the other tests here still start on the title
        key(SOFT_LEFT);
        waitForTitle();
    }
}
