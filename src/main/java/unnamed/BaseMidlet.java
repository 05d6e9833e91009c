/*
 * Runs the app's main loop on its own thread. The first startApp calls init and starts that
 * thread; run calls onStart, then calls processFrame on the current scene until stop clears
 * looping, and then calls destroyApp. Each frame updates the scene and sleeps so that a new frame
 * begins at most once every sleepLimit milliseconds. A throwable thrown during a frame is held in
 * pendingError, and the next frame shows an error TextScreen instead of updating the scene.
 * setScene swaps the screen on the shared GameView canvas and waits until the canvas is actually
 * shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** メインループを持つMIDletの基底クラス */
public abstract class BaseMidlet extends MIDlet implements Runnable {
	/** 起動済みかどうか */
	private boolean started;

	/** アクティブかどうか */
	private boolean active;

	/** 引数のパラメータ */
	private final String[] appParams;

	/** メインループ継続フラグ */
	private volatile boolean looping = true;

	/** 最小処理間隔 */
	public int sleepLimit = 100; // ms

	/** 最後の処理開始時刻 */
	public long lastFrameTime;

	/** 最後に1秒周期のチェックを行った時刻 */
	private long lastCheckTime;

	/** 未処理のエラー */
	private Throwable pendingError;

	/** 1秒周期のチェックを行うかどうか */
	private boolean periodicCheck = true;
	
	/**
	 * These lines are passed to a TextScreen when a pending error is handled.
	 */
	private static final String[] errorMessages = {
		"エラーが発生しました",
		"アプリを終了してください"
	};

	/** 描画中の画面 */
	private final GameView canvas = new GameView();

	/** 現在のシーン */
	private Screen currentScene;

	/** アプリコントローラ */
	public static MainController controller;

	/**
	 * Splits the Gmode-AppParam property into space-separated tokens, so runs of spaces yield no
	 * empty entries; for example "a  bc" gives {"a", "bc"}, and a null or empty value gives an
	 * empty array.
	 */
	public BaseMidlet() {
		String str = getAppProperty("Gmode-AppParam");
		if (str == null || str.length() == 0) {
			appParams = new String[0];
		} else {
			Vector v = new Vector(16);
			StringBuffer buff = new StringBuffer(64);
			int i = 0;
			int n = str.length();
			char[] c = str.toCharArray();
			for (; i < n; i++) {
				buff.delete(0, buff.length());
				if (c[i] == ' ') {
					continue;
				}
				// The inner loop stops on a space (or the end), and the outer loop's i++ then
				// steps past that space.
				for (; i < n && c[i] != ' '; i++) {
					buff.append(c[i]);
				}
				if (buff.length() > 0) {
					v.addElement(buff.toString());
				}
			}
			appParams = new String[v.size()];
			v.copyInto(appParams);
		}
		// Registers this instance so that static helpers such as ResourceLoader.openResource can
		// reach the MIDlet.
		MainController.midlet = this;
	}

	public final void startApp() {
		// Later calls come after a pause: they mark the app active again, re-show the current
		// scene and call onResume, without starting a second loop thread.
		if (started) {
			active = true;
			onFocus(false);
			Screen currentScene = getScene();
			if (currentScene != null) {
				currentScene.setVisible(true);
			}
			onResume();
		} else {
			started = true;
			init();
			new Thread(this).start();
		}
	}

	public final void run() {
		onStart();
		while (looping) {
			try {
				processFrame(getScene());
			} catch (Throwable t) {
				// Only the first error is kept until processFrame handles it; later ones are
				// dropped.
				setError(t);
			}
		}
		destroyApp(true);
	}

	public void processFrame(Screen scene) {
		// While an error is pending, no scene update happens; if showing the error screen itself
		// fails, the loop is stopped instead.
		if (pendingError != null) {
			try {
				new TextScreen(this, errorMessages).enter();
			} catch (Throwable t) {
				stop();
				return;
			}
			pendingError = null;
			return;
		} else {
			if (scene != null) {
				if (periodicCheck && System.currentTimeMillis() - lastCheckTime >= 1000) {
					lastCheckTime = System.currentTimeMillis();
				}
				scene.update();
				// Sleeps for whatever remains of sleepLimit since the last frame started; for
				// example, with a limit of 100 and a frame that started 40 ms ago, it sleeps 60
				// ms, and a frame slower than the limit gives a negative value, which only yields.
				throttle(sleepLimit - (System.currentTimeMillis() - lastFrameTime));
				lastFrameTime = System.currentTimeMillis();
			}
		}
	}

	public void throttle(long sleepTime) {
		// The sleep is capped at sleepLimit, and a sleepLimit of 0 or less makes every frame just
		// yield.
		if (sleepTime > 0 && sleepLimit > 0) {
			if (sleepTime > sleepLimit) {
				sleepTime = sleepLimit;
			}
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// do nothing
			}
		} else {
			Thread.yield();
		}
	}

	public void setError(Throwable t) {
		if (pendingError == null) {
			pendingError = t;
		}
	}

	public void pauseApp() {
	}

	/**
	 * Errors from onCleanup or stop are swallowed, so notifyDestroyed is still reached.
	 */
	public final void destroyApp(boolean unconditional) {
		try {
			onCleanup();
			stop();
		} catch (Throwable e) {
			// アプリ終了時のエラーレポートは不要とする。
		}
		notifyDestroyed();
	}

	public final GameView getCanvas() {
		return canvas;
	}

	public final boolean isRunning() {
		return this.looping;
	}

	public final boolean isActive() {
		return this.active;
	}

	/**
	 * アプリを中断する。
	 */
	public final void pause() {
		active = false;
	}

	/**
	 * メインループを終了する。
	 */
	public final void stop() {
		looping = false;
	}

	/**
	 * 現在のシーンを設定する。
	 */
	public final void setScene(Screen screen) {
		// A null screen is ignored; the old scene is hidden and the canvas cleared before the new
		// one is attached.
		if (screen != null) {
			Display display = Display.getDisplay(this);
			if (this.currentScene != null) {
				canvas.clearScreen();
				this.currentScene.setVisible(false);
			}
			canvas.setScreen(screen);
			screen.setVisible(true);
			if (display.getCurrent() != canvas) {
				display.setCurrent(canvas);
				// setCurrent takes effect asynchronously, so this polls every 50 ms until the
				// canvas is shown, or until the loop has been stopped so the wait cannot hang
				// shutdown.
				while (!canvas.isShown() && isRunning()) {
					try {
						Thread.sleep(50);
					} catch (Throwable t) {
					}
				}
			}
			// currentScene is assigned only after the canvas is up, so getScene returns the old
			// scene during the wait.
			this.currentScene = screen;
		}
	}

	/**
	 * 現在のシーンを取得する。
	 */
	public final Screen getScene() {
		return this.currentScene;
	}

	/** アプリのライフサイクルのフック */
	public void onFocus(boolean lastState) {
	}

	public void init() {
	}

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onCleanup();
}
