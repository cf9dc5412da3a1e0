import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws to a shared Graphics, doubling the given logical coordinates and sizes.
 */
public final class ScaledGraphics {
    /**
     * One Graphics is shared by every instance and all static calls, so setGraphics must run
     * before any drawing call.
     */
    private static Graphics graphics;

    public final ScaledGraphics setGraphics(Graphics graphics) {
        ScaledGraphics.graphics = graphics;
        return this;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public static void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public static void setColorRgb(int cRgb) {
        graphics.setColor(cRgb);
    }

    public static void setClip(int x, int y, int width, int height) {
        // For example, (10, 5, 20, 15) becomes (20, 10, 40, 30).
        graphics.setClip(x * 2, y * 2, width * 2, height * 2);
    }

    // Two adjacent one-pixel lines give a line of doubled thickness.
    public static void drawThickLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 * 2, y1 * 2, x2 * 2, y2 * 2);
        // The copy is offset one pixel down, so horizontal lines become two pixels thick while
        // vertical lines stay one pixel wide.
        graphics.drawLine(x1 * 2, y1 * 2 + 1, x2 * 2, y2 * 2 + 1);
    }

    public static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x * 2, y * 2, width * 2, height * 2);
    }

    public static void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x * 2, y * 2, width * 2, height * 2);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        // Only the position is doubled; the image is drawn at its own pixel size.
        graphics.drawImage(image, x * 2, y * 2, anchor);
    }

    // The source position is passed through unscaled; only the size and destination are doubled.
    public static void drawRegion(Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, sourceX, sourceY, width * 2, height * 2, transform, x * 2, y * 2, anchor);
    }
}
