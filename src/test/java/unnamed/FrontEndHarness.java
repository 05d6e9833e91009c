package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.StreamConnection;

import org.junit.Before;

/** Drives the front end (VolleyScreen state 2, whose sub-state is VolleyGame's screen number). */
public abstract class FrontEndHarness extends GameHarness {

    static VolleyGame game() {
        return ((VolleyScreen) midlet.getScene()).board;
    }

    /** Frames of 50 ms rather than 100 ms keep the walks through the screens short. */
    static final int FRAME = 50;

    /** Each test starts at the title, as after start-up. */
    @Before
    public void atTheTitle() {
        waitFor("start-up", () -> midlet.getScene() instanceof VolleyScreen && VolleyScreen.state > 0);
        midlet.sleepLimit = FRAME;
        onGameThread(() -> {
            VolleyScreen.state = 1;
            VolleyScreen.nextState = 1;
            VolleyScreen.subState = -1;
            VolleyGame.returnCanvasState = -1;
            VolleyGame.returnState = -1;
        });
        waitFor("the title", () -> VolleyScreen.state == 1 && VolleyScreen.subState == 0);
    }

    /** Waits until the front end shows the given screen, and one more frame for its first paint. */
    static void at(final int screen) {
        waitFor("screen " + screen, () -> VolleyScreen.state == 2 && VolleyScreen.nextState == 2
                && VolleyScreen.subState == screen);
        frames(1);
    }

    /** Presses 5 until a script screen is left. */
    static void finish(int screen) {
        at(screen);
        while (VolleyScreen.subState == screen) {
            key('5');
        }
    }

    /** A save with the default unlocks at the given story progress, as if read at start. */
    static void save(final int progress) {
        onGameThread(() -> {
            byte[] data = game().saveData;
            System.arraycopy(new byte[] {0, 60, 60, (byte) progress, 1, 0, 1, 7, 0, 1, 0, 0}, 0, data, 0, 12);
            game().writeSaveRecord();
        });
    }

    static byte[] record() throws Exception {
        byte[] data = new byte[12];
        StreamConnection connection = ConnectionFactory.openConnection("rms://bvg");
        DataInputStream in = connection.openDataInputStream();
        in.readFully(data);
        in.close();
        connection.close();
        return data;
    }

    /** Ends the match from the intro the way VolleyScreen ends one: option 1 a win, 2 a loss. */
    static void endMatch(final int option) {
        at(8);
        onGameThread(() -> {
            VolleyScreen screen = (VolleyScreen) midlet.getScene();
            screen.setState(2, 11);
            screen.pendingSelect = -1;
            screen.board.loadStoryStep(11, option);
        });
    }

    static int cursor(String name) throws Exception {
        java.lang.reflect.Field field = VolleyGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(game());
    }
}
