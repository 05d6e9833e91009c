/*
 * Buffers key presses in an 8-slot ring so that several presses made between reads each come out
 * of nextKey in order, and tracks currently held keys as a bitmask; all methods are synchronized.
 */
package unnamed;

/*
	Queue of key events.
	
	キーイベントキュー。
	
	思いがけずキーを複数同時に押しても個別にとれるようにキーバッファーメソッドを定義．
	
*/

public class KeyEventQueue implements KeyState {
	private int[] buffer = new int[8];
	private int readIndex;
	private int writeIndex;
	private int held;

	public KeyEventQueue(){
	}
	
	public synchronized void press(int keyCode) {
		if (keyCode != -1) {
			this.held |= 1 << keyCode;
			// The pending count is (write - read) & 7, for example (2 - 6) & 7 = 4; a press is
			// queued only while fewer than 6 are pending, but its held bit is set regardless.
			if (((this.writeIndex - (this.readIndex & 7)) & 7) < 6) {
				this.buffer[this.writeIndex] = keyCode;
				this.writeIndex = (this.writeIndex + 1) & 7;
			}
		}
	}

	public synchronized void release(int keyCode) {
		this.held &= ~(1 << keyCode);
	}

	public synchronized int getHeldKeys() {
		return this.held;
	}

	public synchronized void reset() {
		this.readIndex = this.writeIndex;
		this.held = 0;
	}

	public synchronized int nextKey() {
		if (this.readIndex == this.writeIndex) {
			return -1;
		}
		int keyCode = this.buffer[this.readIndex];
		this.readIndex = (this.readIndex + 1) & 7;
		return keyCode;
	}
	

}
