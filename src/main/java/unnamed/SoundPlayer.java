/*
 * Plays bundled sounds one at a time through MIDP media players. openWithType reads a resource's
 * bytes into an in-memory stream and fixes a MIME type, defaulting to MIDI. play stops the sound
 * held in the static current and closes its player if it belongs to another sound, then creates or
 * reuses this sound's player and starts it. The static stop closes whatever is current. Player
 * events update a private static active flag and report end of media to the optional listener.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {
    /**
     * The sound last passed to play; play and stop use it to halt the previous player before
     * another starts.
     */
    public static SoundPlayer current = null;
    public static boolean enabled = true; 
    /**
     * Of these flags only disabled is read here: when true, play skips playback but still records
     * this sound as current.
     */
    public static boolean disabled, paused = false, ready = false;
    public ByteArrayInputStream dataStream;
    public int loopCount;
    public String mimeType, locator;
    public SoundCallback listener;
    public volatile Player player;
    
    public static SoundPlayer open(String locator) throws IOException {
        return openWithType(locator, null);
    }
    public static SoundPlayer openWithType(String locator, String soundType) throws IOException {
        SoundPlayer soundPlayer = new SoundPlayer();
        soundPlayer.mimeType = (soundType != null) ? soundType : "audio/midi"; 
        try {
            soundPlayer.locator = locator;
            soundPlayer.dataStream = ResourceLoader.readResourceBytes(locator);
        } catch (Throwable t) {}
        return soundPlayer;
    }

    /**
     * @param repeats 0 for looping the sound
     */

    public void play(int repeats) {
        try {
            if(!disabled) {
                if(current != null && current.player != null) {
                    if(current.player.getState() == Player.STARTED) {
                        current.player.stop();
                    }
                    // The same sound's player is only stopped, not closed, so it can be restarted
                    // or reused below; a 3GPP player is closed below before its replacement.
                    if(current != this) {
                        current.player.close();
                        current.player = null;
                    }
                }
                // 3GPP players are rebuilt on every play rather than reused; if creation fails
                // under one 3GPP type the other is tried once, and the switched type is kept for
                // later calls.
                if(mimeType.equals("video/3gpp")||mimeType.equals("audio/3gpp")) {
                    if(player != null) player.close();
                    // Rewinds the byte stream to its mark, the start unless marked, so a new
                    // player reads the whole sound again.
                    dataStream.reset();
                    try {
                        player = Manager.createPlayer(dataStream, mimeType);
                    } catch (MediaException e) {
                        if(mimeType.equals("video/3gpp")) {
                            mimeType = "audio/3gpp";
                        } else mimeType = "video/3gpp";
                        player = Manager.createPlayer(dataStream, mimeType);
                    }
                    player.realize();
                    player.addPlayerListener(this);
                } else {
                    if(player == null) { // an existing player is reused when the sound is repeated
                        dataStream.reset();
                        player = Manager.createPlayer(dataStream, mimeType);
                        player.addPlayerListener(this);
                    }
                }
                if(player != null) {
                    // A freshly created player needs prefetching; a reused stopped player is
                    // already prefetched and is only rewound to time 0.
                    if(player.getState() < Player.PREFETCHED) player.prefetch();
                    player.setMediaTime(0);
                    // repeats 0 maps to -1, which loops without end; play(3) plays the sound three
                    // times.
                    player.setLoopCount(repeats==0?-1:repeats);
                    player.start();
                }
            }
        } catch (Throwable t) {}
        // Set even when playback threw or sound is disabled, so a later stop or play acts on this
        // sound.
        current = this;
        loopCount = repeats;

    }
    public static void stop() {
        if(current != null) {
            try {
                if(current.player != null) {
                    if(current.player.getState() == Player.STARTED) {
                        current.player.stop();
                    }
                    if(current.mimeType.equals("video/3gpp")||current.mimeType.equals("audio/3gpp")) current.player.removePlayerListener(current);
                    current.player.close();
                    current.player = null;
                } 
            } catch (Throwable t) {
                // The reference is dropped even on failure so the next play builds a fresh player.
                current.player = null;
            }
            current = null;
        }
    }
    public void playerUpdate(Player source, String event, Object eventData) {
        if(event == PlayerListener.END_OF_MEDIA) {
            // A loopCount of 0 means the sound keeps looping, so end of media leaves the flag
            // true; any other count clears it.
            if(loopCount == 0) {
                setActive(true);
            } else setActive(false);
        }
        if(event == PlayerListener.STARTED) {
            setActive(true);
        }
        if(event == PlayerListener.STOPPED) {
            setActive(false);
        }
        if(event == PlayerListener.END_OF_MEDIA) {
            if(listener != null) listener.onSoundEnded(locator);
        }
    }
    private static boolean active = false;
    private static void setActive(boolean active) {
        SoundPlayer.active = active;
    }

    private SoundPlayer() {}
}
