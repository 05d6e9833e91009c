/*
 * Plays a best-of-three VS match with a passive player, which only starts the serves. Before each
 * set it raises team 1's score to one short of winScore, so a single point ends the set. It checks
 * the set count, who serves the second set, the four closing poses and the result script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MatchEndTest extends MatchHarness {

    @Test
    public void bestOfThreeSetsToTenEndsInThePosesAndTheResultScript() {
        startVsMatch(true);
        assertEquals(10, VolleyScreen.winScore);
        // Frames of 8 ms make the passive points pass quickly in real time.
        midlet.sleepLimit = 8;
        VolleyScreen.scores[1] = 9;
        play("a set to team 1", 120, false, 0, () -> VolleyScreen.setsWon[1] == 1);
        waitFor("the second set", () -> VolleyScreen.subState == 1 && VolleyScreen.scores[0] + VolleyScreen.scores[1] == 0);
        assertEquals("team 1 serves it", 2, VolleyScreen.server);
        VolleyScreen.scores[1] = 9;
        play("the match to team 1", 120, false, 0, () -> VolleyScreen.subState == 5);
        assertEquals(2, VolleyScreen.setsWon[1]);
        waitFor("the poses", () -> anim(0) == 154 && anim(1) == 154 && anim(2) == 153 && anim(3) == 153);
        waitForScreen(2, 11);
        assertNotNull("the result script", ((VolleyScreen) midlet.getScene()).board.storyLines);
    }
}
