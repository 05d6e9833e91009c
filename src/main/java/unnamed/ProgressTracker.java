/*
 * Counts items toward total and refreshes the canvas each time the done percentage reaches
 * nextPercent, which then rises by 10; total must be nonzero, and done never exceeds it.
 */
package unnamed;

/**
 * 読み込みの進捗を数え，10%進むごとに画面を再描画する。
 */
public class ProgressTracker {
	public MainController controller;
	public int total;
	public int done;
	public int nextPercent;

	public void refresh() {
		MainController.refreshCanvas();
	}

	public void advance(Object extra) {
		if (++done > total) {
			done = total;
		}
		if (done * 100 / total >= nextPercent) {
			nextPercent += 10;
			refresh();
		}
	}
}
