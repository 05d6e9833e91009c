/*
 * Full-screen canvas that centers a 240x240 play area, paints the current Screen into it, blacks
 * out the margins and draws a white 24-pixel soft-key footer. Key presses and releases become
 * numeric ids passed to the Screen as events 1 and 2. They also set or clear MenuState direction
 * flags while a menu flag is on. requestRepaint blocks its caller until paint has rendered the
 * screen. Visibility changes send events 512 and 513 and stop audio.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {

    /**
     * Set by the constructor and used by paint to place the play area.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean wasHidden = false;
    /**
     * Set on the first showNotify after a hideNotify; nothing in this class clears it.
     */
    public static boolean resumed = false;
    public static int leftX = 3;
    public static int rightX = 0;
    public static int unusedX = 0;
    public static int footerY = 0;
    public static String leftLabel = " ";
    public static String rightLabel = " ";
    private Screen screen;
    private final PaddingConfig messenger = new PaddingConfig(this);
    /**
     * repaintRequested gates rendering of the screen in paint; repainting keeps requestRepaint
     * looping until paint clears it.
     */
    private volatile boolean repaintRequested;
    private volatile boolean repainting;

    public GameView() {
        super(false);
        this.setFullScreenMode(true);
        // Center a 240x240 play area above the 24 pixel footer
        offsetX = (this.getWidth() - 240) / 2;
        // On a 240x320 display offsetX is 0 and offsetY is (320-240-24)/2 = 28.
        offsetY = (this.getHeight() - 240 - 24) / 2;
    }

    public final void setScreen(Screen scene) {
        this.screen = scene;
    }

    public final void clearScreen() {
        this.screen = null;
    }

    public final void paint(Graphics g) {
        g.translate(offsetX, offsetY);
        // A system-triggered paint with no pending request redraws only the margins and the
        // footer.
        if (this.repaintRequested && this.screen != null) {
            this.repaintRequested = false;

            try {
                this.screen.render(g);
            } catch (Throwable e) {
                // Errors from the screen go to the game instead of escaping the paint call.
                this.screen.getGame().setError(e);
            }

            // Cleared even after an error, so the requestRepaint loop can end.
            this.repainting = false;
        }

        // Restores the translation so the margins are drawn in canvas coordinates. drawFooter then
        // runs with the bottom-margin clip still set, and the footer lies inside that clip.
        g.translate(-offsetX, -offsetY);
        g.setColor(0);
        g.setClip(0, 0, this.getWidth(), offsetY);
        g.fillRect(0, 0, this.getWidth(), offsetY);
        g.setColor(0);
        g.setClip(0, offsetY + 240, this.getWidth(), this.getHeight() - offsetY - 240);
        g.fillRect(0, offsetY + 240, this.getWidth(), this.getHeight() - offsetY - 240);
        this.drawFooter(g);
    }

    public void drawFooter(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, this.getHeight() - 24, this.getWidth(), 24);
        int w = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(rightLabel);
        int h = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        // The right label is right-aligned 3 pixels from the edge. With a 14-pixel font, footerY
        // is height-24+5+1, which is height-18.
        rightX = this.getWidth() - w - 3;
        footerY = this.getHeight() - 24 + (24 - h) / 2 + 1;
        g.setColor(0);
        g.drawString(leftLabel, leftX, footerY, 0);
        g.drawString(rightLabel, rightX, footerY, 0);
    }

    /**
     * Returns at once when there is no screen or the canvas is hidden. Otherwise it loops until
     * paint clears repainting or the canvas is hidden.
     */
    public final void requestRepaint() {
        if (this.screen != null && this.isShown()) {
            this.repainting = true;

            do {
                this.repaintRequested = true;
                this.repaint();
                this.serviceRepaints();
                Thread.yield();
            } while (this.repainting && this.isShown());

        }
    }

    public void setSoftKeyLabels(String leftText, String rightText) {
        this.messenger.setSoftKeyLabels(leftText, rightText);
    }

    public final void keyPressed(int keyCode) {
        if (!MenuState.closed) {
            int id;
            switch (keyCode) {
                // The soft keys map to 18 and 17 only here; keyReleased sends every key through
                // mapKeyCode.
                case -7:
                    id = 18;
                    break;
                case -6:
                    id = 17;
                    break;
                default:
                    id = this.mapKeyCode(keyCode);
            }

            if (id != -1) {
                Screen s = this.screen;
                if (s != null) {
                    s.handleEvent(1, id, null);
                }
            }
        }

        // The '3' key sets leftHeld only while the menu is ready.
        if (keyCode == KEY_NUM3 && MenuState.ready) {
            MenuState.leftHeld = true;
        }

        int gameAction = 0;

        // getGameAction may throw for some key codes; gameAction then stays 0 and matches no
        // direction.
        try {
            gameAction = super.getGameAction(keyCode);
        } catch (Throwable ignored) {
        }

        // Left and 4 set confirmed, right and 6 set cancelled, up and 2 set upHeld, down and 8 set
        // downHeld. keyReleased clears the same flags, so each flag means the key is being held.
        if (MenuState.pressed || MenuState.visible || MenuState.closed || MenuState.loaded) {
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                MenuState.confirmed = true;
            }

            if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                MenuState.cancelled = true;
            }

            if (gameAction == UP || keyCode == KEY_NUM2) {
                MenuState.upHeld = true;
            }

            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                MenuState.downHeld = true;
            }

            // Each qualifying press moves the menu by at most one scroll step.
            if (VolleyGame.lineDone || MenuState.visible || MenuState.closed) {
                MenuState.scrollMenu();
            }
        }

    }

    public final void keyReleased(int keyCode) {
        if (!MenuState.closed) {
            int id = this.mapKeyCode(keyCode);
            if (id != -1) {
                Screen s = this.screen;
                if (s != null) {
                    s.handleEvent(2, id, null);
                }
            }
        }

        if (keyCode == KEY_NUM3 && MenuState.ready) {
            MenuState.leftHeld = false;
        }

        int gameAction = 0;

        try {
            gameAction = super.getGameAction(keyCode);
        } catch (Throwable ignored) {
        }

        if (MenuState.pressed || MenuState.visible || MenuState.closed || MenuState.loaded) {
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                MenuState.confirmed = false;
            }

            if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                MenuState.cancelled = false;
            }

            if (gameAction == UP || keyCode == KEY_NUM2) {
                MenuState.upHeld = false;
            }

            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                MenuState.downHeld = false;
            }
        }

    }

    /**
     * Maps digits to 0-9, star to 10 and pound to 11. Game actions up, left, right, down and fire
     * map to 12-16, and any other key maps to -1, which is not forwarded.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case KEY_POUND:
                return 11;
            case KEY_STAR:
                return 10;
            case KEY_NUM0:
                return 0;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 3;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 5;
            case KEY_NUM6:
                return 6;
            case KEY_NUM7:
                return 7;
            case KEY_NUM8:
                return 8;
            case KEY_NUM9:
                return 9;
            default:
                try {
                    switch (super.getGameAction(keyCode)) {
                        case UP:
                            return 12;
                        case LEFT:
                            return 13;
                        default:
                            return -1;
                        case RIGHT:
                            return 14;
                        case DOWN:
                            return 15;
                        case FIRE:
                            return 16;
                    }
                } catch (Throwable e) {
                    return -1;
                }
        }
    }

    public final void hideNotify() {
        if (this.screen != null) {
            // 513 makes the Screen clear its queued keys.
            this.screen.handleEvent(513, 0, null);
        }

        VolleyScreen.stopAllTracks(0);

        if (!wasHidden) {
            wasHidden = true;
        }

    }

    public final void showNotify() {
        if (this.screen != null) {
            this.screen.handleEvent(512, 0, null);
        }

        if (wasHidden) {
            wasHidden = false;
            resumed = true;
        }

    }
}
