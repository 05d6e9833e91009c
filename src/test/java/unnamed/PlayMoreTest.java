package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Ends the MIDlet, so it has a JVM of its own. */
public class PlayMoreTest extends GameHarness {

    @Test
    public void theRightSoftKeyOpensSurlAndEndsTheMidlet() {
        waitForTitle();
        key(SOFT_RIGHT);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // surl from /fi, without the CR that loadValues drops
        assertEquals("[http://localhost/]", requests.toString());
    }
}
