import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for an outside component (not this project's code): a modal text box. Keys come as
 * 21 up, 32 down, 23 left, 24 right, 25 select, 26 back; up and down scroll, select or back close.
 */
public final class MessageBox {
    static String text = "";
    static int scroll;
    static boolean paused;

    public static void open(String message, int mode) {
        text = message;
        scroll = 0;
    }

    /** Returns true once the box is closed. */
    public static boolean handleInput(int key) {
        if (key == 21 && scroll > 0) {
            scroll--;
        } else if (key == 32) {
            scroll++;
        }
        return key == 25 || key == 26;
    }

    public static void paint(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(20, 20, 280, 200);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 20, 280, 200);
        int y = 30 - scroll * g.getFont().getHeight();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                if (y >= 30) {
                    g.drawString(text.substring(start, i), 30, y, Graphics.TOP | Graphics.LEFT);
                }
                y += g.getFont().getHeight();
                start = i + 1;
            }
        }
    }

    public static void setPaused(boolean paused) {
        MessageBox.paused = paused;
    }
}
