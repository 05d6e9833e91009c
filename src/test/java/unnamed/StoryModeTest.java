package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryModeTest extends FrontEndHarness {

    /**
     * The script line at the reader's position in the front end's VolleyGame.
     */
    static String line() {
        return game().storyLines[game().lineIndex];
    }

    @Test
    public void startAsksBeforeClearingProgressAndContinueRestoresTheSavedPicks() throws Exception {
        // Progress 3 is saved, so start must ask before clearing it and continue must keep it.
        save(3);
        keys("55");
        at(1);
        assertEquals("the cursor starts on continue", 1, VolleyGame.subState);
        // 2 moves up to the start row and 5 opens the clear-save dialog.
        keys("25");
        assertEquals("the clear-save dialog starts on cancel", 1, VolleyGame.choice);
        key('5');
        assertEquals(3, game().saveData[3]);
        // 5 reopens the dialog, 8 moves to its confirm row, and 5 accepts, which clears progress
        // in the record too.
        keys("585");
        at(9);
        assertEquals("第1章 開始", line());
        assertEquals(0, record()[3]);

        save(1);
        // Bytes 10 and 11 hold the team and special picks, which continue restores into the
        // private cursors read by reflection.
        game().saveData[10] = 2;
        game().saveData[11] = 1;
        atTheTitle();
        keys("555");
        at(9);
        assertEquals("第2章 開始", line());
        assertEquals(2, cursor("teamCursor"));
        assertEquals(1, cursor("specialCursor"));
    }

    @Test
    public void aChapterRunsFromItsOpeningToTheMatchAndOnToTheNextChapter() {
        save(0);
        final int[] shown = {-1};
        // Runs at the first frame of screen 9: it notes how many characters show, then queues 5,
        // which completes the line.
        onGameThread(() -> VolleyScreen.subState == 9, () -> {
            shown[0] = game().visibleChars;
            ((VolleyScreen) midlet.getScene()).input.press(5);
        });
        keys("555");
        at(9);
        assertEquals("a character a frame", 1, shown[0]);
        assertEquals("5 completes the line", line().length(), game().visibleChars);
        assertEquals(9, VolleyScreen.subState);
        key('5');
        at(6);
        key('5');
        at(7);
        key('5');
        at(10);
        assertEquals("第1章 比賽前", line());
        // The right soft key skips the script to screen 8, where endMatch ends the match.
        key(GameHarness.SOFT_RIGHT);
        at(8);
        assertEquals(107, VolleyScreen.currentTrack);
        endMatch(1);
        at(11);
        assertEquals("第1章 勝利", line());
        finish(11);
        at(9);
        assertEquals("第2章 開始", line());
    }

    @Test
    public void aWinUnlocksTheChaptersRewardsWithTheirNoticesAndSaves() throws Exception {
        // Progress 3, so the win below completes the fourth chapter and its rewards.
        save(3);
        keys("555");
        at(6);
        keys("55");
        at(10);
        key(GameHarness.SOFT_RIGHT);
        endMatch(1);
        at(11);
        assertEquals("第4章 勝利", line());
        finish(11);
        at(6);
        assertEquals(105, VolleyScreen.currentTrack);
        assertEquals("the new swimsuit is shown", 4, cursor("teamCursor"));
        byte[] saved = record();
        assertEquals(4, saved[3]);
        assertEquals("team 4, special 2, skill 3, venue 2", "17 5 15 5",
                saved[4] + " " + saved[6] + " " + saved[7] + " " + saved[9]);
        keys("55");
        at(7);
        assertEquals("the new special is shown", 2, cursor("specialCursor"));
        keys("55");
        at(10);
        assertEquals("第5章 比賽前", line());
    }

    @Test
    public void aLossOpensTheRetryMenu() {
        save(0);
        keys("555");
        at(9);
        key(GameHarness.SOFT_RIGHT);
        at(6);
        keys("55");
        at(10);
        key(GameHarness.SOFT_RIGHT);
        endMatch(2);
        at(11);
        assertEquals("第1章 失敗", line());
        finish(11);
        at(13);
        assertEquals(99, VolleyScreen.currentTrack);
        assertEquals(0, game().saveData[3]);
        key('5');
        at(6);
    }

    @Test
    public void theEndingRollsTheCreditsAndLeavesThroughTheNewSwimsuit() throws Exception {
        // Progress 11 leads straight to the last chapter.
        save(11);
        keys("555");
        at(9);
        assertEquals("第12章 開始", line());
        key(GameHarness.SOFT_RIGHT);
        at(6);
        keys("55");
        at(9);
        assertEquals("第12章 結局", line());
        assertEquals(12, record()[3]);
        key(GameHarness.SOFT_RIGHT);
        at(16);
        assertEquals("progress starts over", 0, record()[3]);
        // Faster frames shorten the credits, and FRAME is restored before the next key.
        midlet.sleepLimit = 10;
        waitFor("the credits end", () -> game().phase == 5);
        midlet.sleepLimit = FRAME;
        assertEquals(6, game().chapter);
        key('5');
        at(6);
        assertEquals(11, cursor("teamCursor"));
        keys("55");
        waitFor("the title", () -> VolleyScreen.state == 1 && VolleyScreen.subState == 0);
    }
}
