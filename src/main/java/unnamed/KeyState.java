/*
 * Contract for a key-input buffer: Screen feeds key ids through press and release, and screens
 * poll nextKey.
 */
package unnamed;

public interface KeyState {

    void press(int keyCode);

    void release(int keyCode);

    int nextKey();

    int getHeldKeys();

    void reset();
}
