package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One single-set VS match, played in order: serve, rally, system menu, power and specials, the end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends MatchHarness {

    /**
     * The game's own array, so reads and writes here act on the live players; 0 and 1 are the left
     * side, where 0 is the lead, and 2 and 3 the right side.
     */
    static final PlayerState[] players = VolleyScreen.players;

    @Test
    public void a_serveWaitsForFiveTossesOnFiveAndServesOnFiveAsTheBallFalls() {
        // Without best of three, so e_ can end the match with a single set.
        startVsMatch(false);
        // Five idle frames show that the banner and the toss do not move on by time alone.
        frames(5);
        assertEquals("the 0-0 banner waits for 5", 1, VolleyScreen.subState);
        key('5');
        waitFor("the serve stance", () -> VolleyScreen.subState == 2 && anim(0) == 150);
        frames(5);
        assertEquals("the toss waits for 5", 2, VolleyScreen.subState);
        key('5');
        waitFor("the toss", () -> VolleyScreen.subState == 3 && VolleyScreen.ball.vy < 0);
        // The serve needs the falling half of the toss, with vy positive and y past 150, the same
        // test play uses for its own serves.
        waitFor("the ball falling", () -> VolleyScreen.ball.vy > 0 && VolleyScreen.ball.y > 150);
        key('5');
        waitFor("the serve", () -> VolleyScreen.subState == 0);
        assertEquals(850, VolleyScreen.ball.vx);
    }

    @Test
    public void b_rallyWalksWithHeldKeysJumpsOnTwoAndCountsTouchesPerSide() {
        // Stops when our side has three touches, the other side none and no point is pending, so
        // the next 5 would be a fourth touch.
        play("the serve", 30, true, 0, () -> VolleyScreen.subState == 0 && VolleyScreen.touches[0] == 3
                && VolleyScreen.touches[1] == 0 && VolleyScreen.pointDelay == 0);
        key('5');
        assertFalse("no fourth touch", players[0].hitRequested);
        int x = players[0].x;
        // keyPressed and keyReleased are called directly so the key stays held across four frames;
        // walking follows the held-key bits, not a single queued press.
        midlet.getCanvas().keyPressed('4');
        frames(4);
        midlet.getCanvas().keyReleased('4');
        assertTrue("walks left with 4 held", players[0].x < x);
        x = players[0].x;
        midlet.getCanvas().keyPressed(RIGHT);
        frames(4);
        midlet.getCanvas().keyReleased(RIGHT);
        assertTrue("walks right with right held", players[0].x > x);
        // Faster frames for the rallies that follow.
        midlet.sleepLimit = 8;
        play("the other side's touch", 30, true, 0, () -> VolleyScreen.touches[1] > 0);
        assertEquals("a touch clears the other side's count", 0, VolleyScreen.touches[0]);
        int power = players[0].power;
        // The wait also ends on a point, and then no touch was made, so the power check is
        // skipped.
        play("our side's touch", 60, true, 0, () -> VolleyScreen.touches[0] > 0 || VolleyScreen.pointDelay != 0);
        if (VolleyScreen.pointDelay == 0) {
            assertEquals(0, VolleyScreen.touches[1]);
            assertEquals("a touch adds power", power + 1, players[0].power);
        }
        // Waits until the lead can jump: on the ground, in animation 130, with the ball rising
        // faster than 300 a frame.
        play("the lead on the ground in a rally", 60, true, 0, () -> VolleyScreen.subState == 0 && VolleyScreen.pointDelay == 0
                && players[0].airborne == 0 && anim(0) == 130 && VolleyScreen.ball.vy < -300);
        key('2');
        // A y below 700 shows the jump has lifted the lead.
        waitFor("the jump", () -> players[0].airborne == 1 && players[0].y < 700);
    }

    @Test
    public void c_rightSoftKeyOpensTheSystemMenuAndItsBackKeyReturnsToTheRally() {
        play("a rally", 60, true, 0, () -> VolleyScreen.subState == 0 && VolleyScreen.pointDelay == 0);
        key(SOFT_RIGHT);
        waitForScreen(2, 4);
        // The system menu stores the place to return to: returnCanvasState 3, the match state, and
        // returnState, the rally's sub-state.
        int rally = VolleyGame.returnState;
        assertEquals(3, VolleyGame.returnCanvasState);
        int ballX = VolleyScreen.ball.x;
        frames(3);
        assertEquals("the rally waits", ballX, VolleyScreen.ball.x);
        key(SOFT_LEFT);
        waitFor("the match", () -> VolleyScreen.state == 3);
        assertEquals(rally, VolleyScreen.subState);
        // Checking both ends of the image range shows the menu kept the loaded images.
        assertNotNull("the players' images kept", VolleyScreen.images[0]);
        assertNotNull(VolleyScreen.images[99]);
        // The counter is read after the return, so three more frames prove the match runs again.
        final int frame = VolleyScreen.frameCounter;
        waitFor("three frames", () -> VolleyScreen.frameCounter >= frame + 3);
        assertTrue("the rally goes on", ballX != VolleyScreen.ball.x);
    }

    /** The receive outcome after a special: 2 leaves the ball as it is, 1 pops it up, 0 passes. */
    static int counterOutcome(int skill, int percent) {
        // Reads the thresholds as three per skill. Outcome 2 holds if entry skill*3+2 exceeds
        // percent, else 1 if 100 minus entry skill*3 exceeds it, else 0. For skill 3 at 35,
        // outcome 2 means entry 11 is above 35.
        int[] odds = VolleyScreen.counterThresholds;
        return odds[2 + skill * 3] > percent ? 2 : 100 - odds[skill * 3] > percent ? 1 : 0;
    }

    @Test
    public void c2_thePartnerReceivesTheOpponentsSpecialWithThatSpecialsOdds() {
        // Neither the lead nor the first opponent may be attacking, so the attack staged below is
        // the only one.
        play("a rally", 60, true, 0, () -> VolleyScreen.subState == 0 && VolleyScreen.pointDelay == 0
                && !players[0].attacking && !players[2].attacking);
        int leadSkill = players[0].skill, opponentSkill = players[2].skill;
        // At 35 the outcome differs between skill 0 and skill 3, so the result shows whose odds
        // the receive used.
        players[0].skill = 0;
        players[2].skill = 3;
        assertTrue("at 35 skill 3 leaves the ball and skill 0 does not", counterOutcome(3, 35) == 2 && counterOutcome(0, 35) != 2);
        // Kept so the next frame can put the game's generator back.
        final java.util.Random random = VolleyScreen.random;
        onGameThread(() -> {
            // rand(100) gives 35 for every draw this frame.
            VolleyScreen.random = new java.util.Random() {
                public int nextInt() {
                    return 367002;
                }
            };
            // Stages an opponent's special landing on our partner: our side has no touches and the
            // other side one, the lead has touched already, so the partner receives, and the ball
            // is over the partner's x, 90 above, and falling.
            VolleyScreen.serveInPlay = false;
            VolleyScreen.touches[0] = 0;
            VolleyScreen.touches[1] = 1;
            players[0].touched = true;
            players[1].touched = false;
            players[2].attacking = true;
            players[1].x = 200;
            players[1].y = 650;
            players[1].targetX = 200;
            PlayerState ball = VolleyScreen.ball;
            ball.x = 200;
            ball.y = 560;
            ball.vx = 1000;
            ball.vy = 100;
            ball.targetX = 200;
            ball.touched = false;
        });
        final int[] vy = new int[1];
        // Runs at the start of the next frame, after exactly one frame played the staged touch,
        // and captures vy before later frames change it.
        onGameThread(() -> {
            VolleyScreen.random = random;
            vy[0] = VolleyScreen.ball.vy;
        });
        // Both skills are restored before the asserts, so a failed assert does not leave them
        // changed for later tests.
        players[0].skill = leadSkill;
        players[2].skill = opponentSkill;
        assertEquals("the partner's touch", 1, VolleyScreen.touches[0]);
        // A vy still above 0 means the ball kept falling, outcome 2, rather than being popped up
        // or passed.
        assertTrue("skill 3's odds leave the ball as it comes", vy[0] > 0);
    }

    /**
     * Static so the method reference can keep them from frame to frame; each stays true once the
     * event is seen.
     */
    static boolean powerSpike, special, specialFlight, opponentSpecial;

    /**
     * Gives the lead 20 power at each serve, 64 once it has made a power spike, and the opponent 64;
     * notes the power spike, the special's banner and trajectory, and the opponent's special.
     */
    static boolean powerAndSpecials() {
        // Power is reset only during the banner or the toss with no point pending, so the rally
        // spends what was given.
        if (VolleyScreen.subState > 0 && VolleyScreen.subState < 3 && VolleyScreen.pointDelay == 0) {
            players[0].power = powerSpike ? 64 : 20;
            players[2].power = 64;
        }
        // Shot type 2 with the lead in animation 131 is taken as the power spike.
        if (!powerSpike && VolleyScreen.shotType == 2 && anim(0) == 131) {
            assertTrue("12 power spent", players[0].power < 20);
            powerSpike = true;
        }
        // 64 given at the serve, minus 24 for the special, plus 2 back, leaves 42.
        if (powerSpike && !special && VolleyScreen.subState == 4 && players[0].skillTimer != 0) {
            assertEquals("the special's cost paid, 2 back", 64 - 24 + 2, players[0].power);
            special = true;
        }
        // Ball animation 24 while the attacker's skillTimer has run out marks the special in
        // flight.
        specialFlight |= special && players[0].attacking && players[0].skillTimer == 0 && VolleyScreen.ball.animation == 24;
        opponentSpecial |= players[2].attacking && players[2].skillTimer == 0 && VolleyScreen.ball.animation == 24;
        return powerSpike && specialFlight && opponentSpecial;
    }

    @Test
    public void d_powerSpikeSpecialAndTheOpponentsSpecial() {
        // spikeKey '8' lets play jump and spike; the 240 s allow for the special, which needs the
        // power spike first.
        play("a power spike, a special and the opponent's special", 240, true, '8', MatchTest::powerAndSpecials);
    }

    @Test
    public void e_aSetOfFifteenNeedsALeadOfTwo() {
        // Starts at a banner or a toss, so the forced 14-14 applies to a fresh point.
        play("a serve", 60, true, 0, () -> VolleyScreen.subState < 3 && VolleyScreen.subState > 0 && VolleyScreen.pointDelay == 0);
        VolleyScreen.scores[0] = 14;
        VolleyScreen.scores[1] = 14;
        // Each pass plays one passive point, then checks that the set ended just when the lead
        // reached two: at 15-14 no set is won, at 16-14 one is.
        while (VolleyScreen.subState != 5) {
            final int points = VolleyScreen.scores[0] + VolleyScreen.scores[1];
            play("a point", 120, false, 0, () -> VolleyScreen.scores[0] + VolleyScreen.scores[1] > points);
            // One more frame lets the game record the set before setsWon is read.
            frames(1);
            int lead = Math.abs(VolleyScreen.scores[0] - VolleyScreen.scores[1]);
            assertEquals(lead > 1, VolleyScreen.setsWon[0] + VolleyScreen.setsWon[1] == 1);
            waitFor("the next serve or the end", () -> VolleyScreen.subState == 1 || VolleyScreen.subState == 2
                    || VolleyScreen.subState == 5);
        }
    }

    @Test
    public void f_heldKeysAreBitsOfTheirIds() {
        // A fresh queue, so no game frame takes its keys.
        KeyEventQueue queue = new KeyEventQueue();
        queue.press(4);
        queue.press(14);
        // Key id n sets bit n: 4 gives 0x10 and 14 gives 0x4000.
        assertEquals(0x10 | 0x4000, queue.getHeldKeys());
        queue.release(4);
        assertEquals(0x4000, queue.getHeldKeys());
        // Releasing cleared only the held bit; the press itself is still queued for nextKey.
        assertEquals("the press is queued too", 4, queue.nextKey());
        queue.reset();
        assertEquals("hiding the screen drops held keys", 0, queue.getHeldKeys());
    }
}
