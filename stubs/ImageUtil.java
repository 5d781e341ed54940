import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for an outside component (not this project's code): it keeps the display it is given
 * and reports mode 0, which shows main-menu item 41 and opens the message box of state 26.
 */
public final class ImageUtil {
    static Object display;
    static Object midlet;

    public static void init(Object display, Object midlet, int width, int height) {
        ImageUtil.display = display;
        ImageUtil.midlet = midlet;
    }

    public static int getMode() {
        return 0;
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
