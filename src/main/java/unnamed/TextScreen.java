/*
 * Message screen that draws white lines on black. Each update polls one key: left soft key (17)
 * stops the game, right soft key (18) enters nextScreen when one is given. Any other result just
 * repaints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends Screen {

    private final Font font;
    private final String[] lines;
    private final Screen nextScreen;
    private final String title;

    public TextScreen(BaseMidlet context, String[] lines) {
        this(context, lines, null, null);
    }

    public TextScreen(BaseMidlet context, String[] lines, Screen nextScreen, String title) {
        super(context);
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lines = lines;
        this.nextScreen = nextScreen;
        this.title = title;
    }

    public void enter() {
        this.getGame().setScene(this);
        // The right label is the title, which the two-argument constructor leaves null.
        this.setSoftKeyLabels("結束", this.title);
        this.requestRepaint();
    }

    public void update() {
        try {
            int state = this.getController().nextKey();
            // After stop the else branch below still requests a repaint.
            if (state == 17) {
                this.getGame().stop();
            }
            // With no next screen, the right soft key only repaints.
            if (state == 18 && this.nextScreen != null) {
                this.nextScreen.enter();
            } else {
                this.requestRepaint();
            }
        } catch (Throwable ignored) {
        }
    }

    public void paint(Graphics g) {
        try {
            TextPainter.drawCenteredLines(this, g, this.lines, 0, 0xFFFFFF);
        } catch (Throwable ignored) {
        }
    }
}
