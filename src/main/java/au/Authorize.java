/*
 * Supplies five configuration strings, loaded lazily on the first getValue call. They come from
 * the application properties when "sid" is set, and otherwise from "key=value" lines in the
 * bundled "fi" resource. getAuthMode turns the first string into a mode number from 0 to 3. A
 * failed load leaves values null, so every later getValue call tries the load again.
 */
package au;

import java.io.DataInputStream;

import unnamed.MainController;
import unnamed.ResourceLoader;

public class Authorize {

    public static String[] values;

    /**
     * Returns 0 when no first value can be loaded, 1 for "-1", 2 for "0" and 3 for any other
     * string.
     */
    public static final int getAuthMode() {
        String s = getValue(0);

        if (s == null) {
            return 0;
        }
        if (s.equals("-1")) {
            return 1;
        } else if (s.equals("0")) {
            return 2;
        }
        return 3;
    }

    public static int keyIndex = 31;

    /**
     * Returns null when loading fails or the index is outside 0..4.
     */
    public static final String getValue(int i) {
        if (values == null && !loadValues()) {
            return null;
        }
        if (i < 0 || i >= values.length) {
            return null;
        }
        return values[i];
    }

    public static final boolean loadValues() {
        String[] info;
        try {
            values = new String[5];
            values[0] = MainController.midlet.getAppProperty("sid");
            if (values[0] != null) {
                values[1] = MainController.midlet.getAppProperty("auth-mode");
                values[2] = MainController.midlet.getAppProperty("auth-value");
                values[3] = MainController.midlet.getAppProperty("opid");
                values[4] = MainController.midlet.getAppProperty("surl");
                return true;
            }
            // Without application properties, read "key=value" lines from the bundled "fi" resource
            DataInputStream sio = null;
            try {
                sio = ResourceLoader.openResource("fi");
                byte[] sinfo = new byte[sio.available()];
                int read = sio.read(sinfo);
                info = MainController.splitString(new String(sinfo, 0, read), '\n');
                for (int i = 0; i < values.length; i++) {
                    // Keeps the text after the first "=" and drops the line's last character, such
                    // as a trailing carriage return: "sid=abc\r" gives "abc". Fewer than five
                    // lines throws here, and the load then fails.
                    values[i] = info[i].substring(info[i].indexOf("=") + 1, info[i].length() - 1);
                }
                return true;
            } catch (Exception e) {
            } finally {
                if (sio != null) {
                    try {
                        sio.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable e) {
        }
        // Reached on any failure, so a partly filled array is never kept.
        values = null;
        return false;
    }
}
