package unnamed;

import static org.junit.Assert.assertTrue;

/**
 * Reaches a VS match with keys and plays it as a player does: 5 for the banner and the toss, 5 as
 * the served ball falls, 5 whenever the ball comes to the left court, and a jump with a spike key
 * over the partner's toss.
 */
public abstract class MatchHarness extends GameHarness {

    static int anim(int player) {
        return VolleyScreen.players[player].action + 128;
    }

    /** The VS flow to the rules screen, then rules and intro, each with 5. */
    static void startVsMatch(boolean bestOfThree) {
        toVsRules();
        if (bestOfThree) {
            key('8');
            key('6');
        }
        key('5');
        waitForScreen(2, 8);
        key('5');
        waitForScreen(3, 1);
    }

    static void tap(int keyCode) {
        midlet.getCanvas().keyPressed(keyCode);
        sleep(midlet.sleepLimit + 5);
        midlet.getCanvas().keyReleased(keyCode);
    }

    /**
     * Plays until the goal holds, once a frame. A passive player only starts the serves (and so
     * lets its own serve drop); spikeKey 0 never jumps.
     */
    static void play(String what, int seconds, boolean active, int spikeKey, Condition goal) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        int frame = -1;
        while (!goal.holds()) {
            assertTrue("playing until " + what + ": " + VolleyScreen.state + "/" + VolleyScreen.subState + " at "
                    + VolleyScreen.scores[0] + "-" + VolleyScreen.scores[1] + " in " + midlet.getScene(),
                    System.currentTimeMillis() < end && midlet.getScene() instanceof VolleyScreen);
            if (VolleyScreen.frameCounter == frame || VolleyScreen.state != 3) {
                sleep(5);
                continue;
            }
            frame = VolleyScreen.frameCounter;
            assertTrue("three touches a side", VolleyScreen.touches[0] <= 3 && VolleyScreen.touches[1] <= 3);
            int sub = VolleyScreen.subState;
            PlayerState lead = VolleyScreen.players[0];
            PlayerState ball = VolleyScreen.ball;
            if (sub == 1 || sub == 2) {
                tap('5');
            } else if (!active || VolleyScreen.pointDelay != 0) {
                continue;
            } else if (sub == 3 && VolleyScreen.server == 0 && anim(0) == 136 && lead.animFrame > 3 && ball.vy > 0 && ball.y > 150) {
                tap('5');
            } else if (sub != 0) {
                continue;
            } else if (spikeKey != 0 && lead.airborne == 0 && anim(0) != 151 && VolleyScreen.touches[0] < 3 && ball.x < 560
                    && ball.vy > 0 && ball.y > -100 && ball.y < 0 && Math.abs(ball.x + ball.vx * 8 / 15 - lead.x) < 100) {
                tap('2');
            } else if (spikeKey != 0 && lead.airborne == 1 && anim(0) == 148 && !lead.touched) {
                tap(spikeKey);
            } else if (ball.targetX < 590 && VolleyScreen.touches[0] < 3 && !lead.hitRequested && frame % 3 == 0) {
                tap('5');
            }
        }
    }
}
