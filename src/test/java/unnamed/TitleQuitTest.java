package unnamed;

import org.junit.Test;

/** Ends the MIDlet, so it has a JVM of its own. */
public class TitleQuitTest extends GameHarness {

    @Test
    public void theExitDialogsFirstRowStopsTheGame() {
        waitForTitle();
        key(SOFT_LEFT);
        key('2');
        key('5');
        waitFor("the game loop stops", () -> !midlet.isRunning());
    }
}
