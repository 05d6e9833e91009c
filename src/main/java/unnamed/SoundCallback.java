package unnamed;

/**
 * Told by SoundPlayer when a sound reaches its end.
 */
public interface SoundCallback {

    void onSoundEnded(String locator);
}
