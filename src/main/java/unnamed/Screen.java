/*
 * Base class for screens: it holds the midlet and a KeyEventQueue, and forwards repaint requests
 * and soft-key labels to the canvas. handleEvent routes canvas events: 1 presses and 2 releases a
 * key, while 512 and 513 come from showNotify and hideNotify. Subclasses supply enter, update and
 * paint.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    public final BaseMidlet game;
    private KeyState controller = new KeyEventQueue();

    public Screen(BaseMidlet context) {
        this.game = context;
    }

    public final BaseMidlet getGame() {
        return this.game;
    }

    public KeyState getController() {
        return this.controller;
    }

    public final int getWidth() {
        return ((Displayable) this.game.getCanvas()).getWidth();
    }

    public final int getHeight() {
        return ((Displayable) this.game.getCanvas()).getHeight();
    }

    public abstract void enter();

    /**
     * The argument is ignored: showing and hiding both just discard buffered keys.
     */
    public final void setVisible(boolean visible) {
        this.controller.reset();
    }

    public void setSoftKeyLabels(String leftText, String rightText) {
        this.getGame().getCanvas().setSoftKeyLabels(leftText, rightText);
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    /**
     * GameView.paint calls this; by default it only delegates to paint.
     */
    public void render(Graphics g) {
        this.paint(g);
    }

    public void requestRepaint() {
        this.game.getCanvas().requestRepaint();
    }

    public void handleEvent(int type, int key, String touchKey) {
        switch (type) {
            case 1:
                // Locks the controller so each press and release from the canvas thread is
                // serialized with other code that locks the same object.
                synchronized (this.controller) {
                    this.controller.press(key);
                    break;
                }
            case 2:
                synchronized (this.controller) {
                    this.controller.release(key);
                    break;
                }
            case 512:
                this.setVisible(true);
                break;
            case 513:
                this.setVisible(false);
                break;
            default:
        }

    }
}
