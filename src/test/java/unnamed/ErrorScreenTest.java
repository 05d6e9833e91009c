package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Ends the MIDlet, so it has a JVM of its own. */
public class ErrorScreenTest extends GameHarness {

    @Test
    public void anExceptionInAFrameShowsTheErrorScreenWhoseLeftSoftKeyEndsTheGame() {
        waitForTitle();
        // the next update throws a NullPointerException out of the frame
        ((VolleyScreen) midlet.getScene()).input = null;
        waitFor("the error screen", () -> midlet.getScene() instanceof TextScreen);
        assertEquals("\u7d50\u675f", GameView.leftLabel);
        key(SOFT_LEFT);
        waitFor("the game loop stops", () -> !midlet.isRunning());
    }
}
