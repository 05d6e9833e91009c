package unnamed;

import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void theMidletShowsItsGameView() {
        assertSame(midlet.getCanvas(), Display.getDisplay(midlet).getCurrent());
    }
}
