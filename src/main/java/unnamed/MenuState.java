/*
 * Global static state for a scrollable menu bubble. GameView key handlers set its flags,
 * layoutBubble computes the geometry from a font and row count, and scrollMenu moves scrollY by
 * whole rows within that geometry.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuState {

    public static int originX = 0;
    public static int originY = 0;
    public static boolean loaded = false;
    public static boolean ready = false;
    public static boolean closed = false;
    public static boolean visible = false;
    public static boolean pressed = false;
    public static boolean scrollDirty = false;
    /**
     * confirmed, cancelled, upHeld, downHeld and leftHeld are set by GameView on key press and
     * cleared on release.
     */
    public static boolean confirmed = false;
    public static boolean cancelled = false;
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    public static boolean leftHeld = false;
    public static Image menuImage;
    public static int maxWidth = 100;
    public static int textY = 5;
    public static int paddingY = 5;
    public static int bottomY = paddingY + 10;
    public static int bubbleLeft = 150;
    public static int bubbleRight = bubbleLeft + 20;
    public static boolean locked = false;
    public static boolean wrapped = false;
    public static boolean animating = false;
    public static boolean active = false;
    public static int bubbleX = 0;
    public static int bubbleY = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollStep = 0;
    public static int maxScrollX = 0;
    public static int maxScrollY = 0;
    public static int textWidth = 0;
    public static int bubbleHeight = 0;
    public static int fontHeight = 0;
    public static int listLength = 0;

    public static void loadMenuImage() {
        try {
            // On failure the stack trace is printed and menuImage keeps its old value, which is
            // null at first.
            menuImage = Image.createImage("/MenuWord.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets scrolling and measures text with the font currently set on g. Each row is 20 pixels:
     * with totalRows 4 and h 60, bubbleHeight is 100 and maxScrollY is 40. maxScrollX goes
     * negative when the text is narrower than w.
     */
    public static void layoutBubble(Graphics g, int x, int y, int w, int h, int totalRows, String text) {
        bubbleX = x;
        bubbleY = y;
        scrollX = 0;
        scrollY = 0;
        maxScrollX = 0;
        maxScrollY = 0;
        textWidth = 0;
        fontHeight = 0;
        fontHeight = g.getFont().getHeight();
        textWidth = g.getFont().stringWidth(text);
        int rowH = 20;
        bubbleHeight = (totalRows + 1) * rowH;
        scrollStep = rowH;
        maxScrollX = textWidth - w;
        maxScrollY = bubbleHeight - h;
        textY = bubbleY + (fontHeight / 2 - 4);
        // The left edge sits 10 pixels left of x, and the right edge is w+14 pixels to its right.
        bubbleLeft = x - 6 - 4;
        bubbleRight = bubbleLeft + w + 4 + 6 + 4;
        scrollDirty = false;
    }

    /**
     * scrollY stays zero or negative. With maxScrollY 40 and step 20, down moves it 0, -20, -40,
     * -60 and stops. Up moves it back toward 0, and both keys held in one call cancel out.
     */
    public static void scrollMenu() {
        if (maxScrollY > 0) {
            if (scrollY < 0 && upHeld) {
                scrollY += scrollStep;
            }
            if (scrollY > -(maxScrollY + scrollStep) && downHeld) {
                scrollY -= scrollStep;
            }
        }
    }
}
