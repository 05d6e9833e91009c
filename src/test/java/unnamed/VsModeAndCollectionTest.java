/*
 * Drives the front end by key presses from a saved game and checks, after each step, the scene
 * number reached with at and the named cursors, covering a VS match through its retry menu, the
 * venue list on the rules screen and the collection's swimsuit and special pages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VsModeAndCollectionTest extends FrontEndHarness {

    @Test
    public void vsModeRunsFromTheOpponentToTheRetryMenu() throws Exception {
        save(0);
        keys("585");
        at(12);
        key('6');
        assertEquals("opponents 0-2 are open by default", 1, cursor("opponentCursor"));
        key('5');
        at(6);
        key('5');
        at(7);
        key('5');
        at(14);
        keys("86");
        assertEquals("three sets", 1, cursor("ruleToggle"));
        key('5');
        // The first match ends through endMatch(2) and shows the losing story line; the second
        // ends through endMatch(1) and shows the winning one.
        endMatch(2);
        at(11);
        assertEquals("VS模式 失敗", game().storyLines[0]);
        finish(11);
        at(13);
        key('5');
        at(12);
        key('5');
        at(6);
        key('5');
        at(7);
        keys("55");
        endMatch(1);
        at(11);
        assertEquals("VS模式 勝利", game().storyLines[0]);
    }

    @Test
    public void theRulesShowEachOfTheSevenVenues() throws Exception {
        save(0);
        // With bit 6 of saveData[9] set, key 4 is expected to move the venue cursor from its start
        // to index 6, the seventh venue.
        game().saveData[9] |= 1 << 6;
        keys("585");
        at(12);
        keys("555");
        at(14);
        key('4');
        frames(2);
        assertTrue("no error screen", midlet.getScene() instanceof VolleyScreen);
        assertEquals(6, cursor("venueCursor"));
    }

    @Test
    public void theCollectionBrowsesUnlockedSwimsuitsAndSpecials() throws Exception {
        save(0);
        // With bit 3 of saveData[4] set, key 6 is expected to land on team 3, and the next press
        // wraps to 0.
        game().saveData[4] |= 1 << 3;
        keys("5885");
        at(6);
        key('6');
        assertEquals(3, cursor("teamCursor"));
        key('6');
        assertEquals(0, cursor("teamCursor"));
        key(GameHarness.SOFT_RIGHT);
        at(7);
        key('8');
        assertEquals(1, cursor("specialCursor"));
        key(GameHarness.SOFT_LEFT);
        at(6);
        key(GameHarness.SOFT_LEFT);
        at(0);
        // Backing out of the collection returns to scene 0 with subState 2.
        assertEquals(2, VolleyGame.subState);
    }

    @Test
    public void key3OpensTheDetailsWhere2And8ScrollThemAndClosesThem() throws Exception {
        save(0);
        keys("5885");
        at(6);
        key(GameHarness.SOFT_RIGHT);
        at(7);
        key('3');
        assertTrue("details open", MenuState.closed);
        frames(2);
        key('8');
        assertEquals("the details scroll a row", -20, MenuState.scrollY);
        key('2');
        assertEquals(0, MenuState.scrollY);
        assertEquals("the cursor stays", 0, cursor("specialCursor"));
        key('3');
        assertTrue("details closed", !MenuState.closed);
        // Once the details close, key 8 moves the special cursor again instead of scrolling.
        key('8');
        assertEquals(1, cursor("specialCursor"));
    }
}
