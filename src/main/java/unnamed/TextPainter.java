/*
 * Clears the whole screen and draws the lines as a centered block in the small system font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPainter {

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private TextPainter() {
    }

    public static void drawCenteredLines(Screen screen, Graphics g, String[] lines, int background, int foreground) {
        int width = screen.getWidth();
        int height = screen.getHeight();
        // Undoes any translation, such as GameView's play-area offset, so the fill covers the
        // whole screen.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
        g.setFont(font);
        // The mask drops any bits above 24-bit RGB.
        g.setColor(background & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        int maxWidth = 0;
        int lineHeight = font.getHeight();
        // The block height is (lineHeight+1) per line: 3 lines of a 15-pixel font on a 320-pixel
        // screen start at (320-48)/2 = 136.
        int y = (height - (lineHeight + 1) * lines.length) / 2;

        int x;
        for (x = 0; x < lines.length; ++x) {
            maxWidth = Math.max(maxWidth, font.stringWidth(lines[x]));
        }

        g.setColor(foreground & 0xFFFFFF);
        // Every line starts at the x that centers the widest line, so lines are left-aligned
        // within a centered block.
        x = (width - maxWidth) / 2;

        for (int line = 0; line < lines.length; ++line) {
            g.drawString(lines[line], x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + 1;
        }

    }
}
