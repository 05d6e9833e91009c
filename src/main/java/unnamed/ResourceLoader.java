/*
 * Loads resources from the JAR through the MIDlet's class. openResource wraps the stream,
 * readResourceBytes copies a whole resource into memory, readStrings reads a count-prefixed list
 * of UTF strings, and readSounds opens a SoundPlayer for each name in such a list. Every read
 * closes its stream, even on failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * リソース・ローダークラス。
 * 
 */
public class ResourceLoader{

    /** リソースキャッシュ */
    public static Hashtable cache = new Hashtable();

    private static RecordStore recordStore = null;
    private static int recordCount = 0;

    /**
     * JAR 内のリソースを開く。
     * @param name
     * @return input stream
     */
    public static DataInputStream openResource(final String name) throws IOException{
      // The leading "/" resolves the name from the JAR root; MainController.midlet must already be
      // set.
      InputStream in = MainController.midlet.getClass().getResourceAsStream("/" + name);
      if (in == null) throw new IOException(name);
      return new DataInputStream(in);
    }

    /**
     * Reads all bytes from a resource.
     */
    public static ByteArrayInputStream readResourceBytes(final String name)
        throws IOException{

      InputStream is = openResource(name);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        int ch;
        // Copies the stream one byte at a time until it returns -1.
        while ((ch = is.read()) != -1) {
          os.write(ch);
        }
        os.flush();
        return new ByteArrayInputStream(os.toByteArray());
      } finally {
        is.close();
        os.close();
      }
    }

    /**
     * Reads all strings from a resource.
     */
    public static String[] readStrings(final String name,
        final ProgressTracker tracker) throws IOException{

      final DataInputStream in = openResource(name);
      try {
        // The expected format is an unsigned 16-bit count followed by that many readUTF strings.
        String[] r = new String[in.readUnsignedShort()];
        for (int i = 0; i < r.length; i++) {
          r[i] = in.readUTF();
          if (tracker != null) {
            tracker.advance(r[i]);
          }
        }
        return r;
      } finally {
        in.close();
      }
    }

    /**
     * Reads all records from a resource.
     */
    public static SoundPlayer[] readSounds(final String name,
        final ProgressTracker tracker) throws IOException {

      // The tracker advances once for each name read here and once more for each sound opened, so
      // its total should count both.
      final String[] names = ResourceLoader.readStrings(name, tracker);
      final SoundPlayer[] r = new SoundPlayer[names.length];
      for (int i = 0; i < names.length; i++)
        try {
          r[i] = SoundPlayer.open(names[i]);
          if (tracker != null)
            tracker.advance(r[i]);
        } catch (final Throwable ex) {
          // they'll have to do without this record
        }
      return r;
    }


}
