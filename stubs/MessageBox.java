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

    /** Draws the box with the text wrapped to its width, from the scrolled line on. */
    public static void paint(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(20, 20, 280, 200);
        g.setColor(0xFFFFFF);
        g.drawRect(20, 20, 280, 200);
        int lineHeight = g.getFont().getHeight();
        int y = 30 - scroll * lineHeight;
        String line = "";
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != ' ' && text.charAt(i) != '\n') {
                continue;
            }
            String word = text.substring(start, i);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (g.getFont().stringWidth(joined) > 260 && line.length() > 0) {
                y = drawLine(g, line, y, lineHeight);
                joined = word;
            }
            line = joined;
            if (i == text.length() || text.charAt(i) == '\n') {
                y = drawLine(g, line, y, lineHeight);
                line = "";
            }
            start = i + 1;
        }
    }

    private static int drawLine(Graphics g, String line, int y, int lineHeight) {
        if (y >= 30 && y + lineHeight <= 215) {
            g.drawString(line, 30, y, Graphics.TOP | Graphics.LEFT);
        }
        return y + lineHeight;
    }

    public static void setPaused(boolean paused) {
        MessageBox.paused = paused;
    }
}
