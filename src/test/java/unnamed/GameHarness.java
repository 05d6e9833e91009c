package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real MIDlet inside MicroEmulator in the test's own JVM, headless, as
 * org.microemu.app.Headless does, and drives it with the key codes a phone sends.
 */
public abstract class GameHarness {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /** URLs the MIDlet handed to platformRequest. */
    protected static final Vector requests = new Vector();
    protected static BeachVolleyGirl midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.addElement(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "unnamed.BeachVolleyGirl"}));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = (BeachVolleyGirl) MIDletBridge.getCurrentMIDlet();
        // Display.getDisplay creates the MIDlet's display unsynchronized on its first call: ask for
        // it only once the game's own setScene has made it and shown the canvas.
        waitFor("the game's canvas is shown", new Condition() {
            public boolean holds() {
                return midlet.getScene() != null && Display.getDisplay(midlet).getCurrent() == midlet.getCanvas();
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls the condition for up to ten seconds. */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until the game loop has run the given number of frames. */
    public static void frames(int count) {
        sleep(count * (long) midlet.sleepLimit + 40);
    }

    /** Presses and releases a key as the phone sends it, leaving the game a few frames for each. */
    public static void key(int keyCode) {
        midlet.getCanvas().keyPressed(keyCode);
        frames(2);
        midlet.getCanvas().keyReleased(keyCode);
        frames(2);
    }

    public static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Waits until the title shows: state 1 with sub-state 0. */
    public static void waitForTitle() {
        waitForScreen(1, 0);
    }

    /** Title, main menu row VS, then opponent, team and special, each with 5, up to the rules screen. */
    public static void toVsRules() {
        waitForScreen(1, 0);
        key('5');
        waitForScreen(2, 0);
        keys("85");
        waitForScreen(2, 12);
        key('5');
        waitForScreen(2, 6);
        key('5');
        waitForScreen(2, 7);
        key('5');
        waitForScreen(2, 14);
    }

    /** Waits until VolleyScreen shows the given state and sub-state. */
    public static void waitForScreen(final int state, final int sub) {
        waitFor("state " + state + "/" + sub, () -> VolleyScreen.state == state && VolleyScreen.subState == sub);
    }

    /** Runs the step on the game thread at the start of the next frame, before that frame reads its key. */
    public static void onGameThread(final Runnable step) {
        final boolean[] done = {false};
        onGameThread(new Condition() {
            public boolean holds() {
                return true;
            }
        }, new Runnable() {
            public void run() {
                step.run();
                done[0] = true;
            }
        });
        waitFor("the game thread ran the step", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /** Runs the step once, at the start of the first frame in which the condition holds, and returns at once. */
    public static void onGameThread(final Condition when, final Runnable step) {
        final VolleyScreen screen = (VolleyScreen) midlet.getScene();
        final KeyState keys = screen.input;
        screen.input = new KeyState() {
            public int nextKey() {
                if (when.holds()) {
                    screen.input = keys;
                    step.run();
                }
                return keys.nextKey();
            }

            public void press(int keyCode) {
                keys.press(keyCode);
            }

            public void release(int keyCode) {
                keys.release(keyCode);
            }

            public int getHeldKeys() {
                return keys.getHeldKeys();
            }

            public void reset() {
                keys.reset();
            }
        };
    }
}
