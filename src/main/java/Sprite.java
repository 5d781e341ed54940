import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet (frames drawn as boxes, and animations over them, read by {@link #load}) that is
 * also the game's text renderer: text is drawn with the host font in one of four styles. The
 * palette and layer calls of the game are kept as no-ops or stored values.
 */
public class Sprite {

    /** Palette references and their targets, per palette group (read by the game, kept empty). */
    public static short[][] frameRefs = new short[2][0];
    public static Sprite[][] frameTargets = new Sprite[2][0];
    public static boolean batchMode;
    /** When set, text gets a black shadow one pixel down and right. */
    public static boolean textShadow;
    /** Text of the last setText and widths of the last setText / measure. */
    public static String currentText = "";
    public static int currentWidth;
    public static int measuredWidth;

    private static final int[] STYLE_COLORS = {0xFFFFFF, 0xFFD040, 0x808080, 0xFFFFFF};
    private static Font plainFont;
    private static Font boldFont;

    // Frame k: box (x + ox, y + oy, w, h) drawn in style / rgb.
    public int frameCount;
    public int[] frameW, frameH, frameOx, frameOy, frameStyle, frameRgb;
    // Animation a: frame ids and durations in ms; null = missing.
    public int[][] animFrames, animTimes;

    public int style;
    public int lineSpacing;
    public int align;
    public int renderMode;
    public boolean mirrored;

    public Sprite() {
        load(null, 0);
    }

    /** Reads a sprite entry (see the README) at off; null, empty or short data leaves the rest empty. */
    public void load(byte[] data, int off) {
        frameCount = 0;
        frameW = frameH = frameOx = frameOy = frameStyle = frameRgb = new int[0];
        animFrames = animTimes = new int[0][];
        if (data == null || off + 2 > data.length) {
            return;
        }
        try {
            int n = u16(data, off);
            off += 2;
            frameW = new int[n];
            frameH = new int[n];
            frameOx = new int[n];
            frameOy = new int[n];
            frameStyle = new int[n];
            frameRgb = new int[n];
            frameCount = n;
            for (int k = 0; k < n; k++, off += 8) {
                frameW[k] = data[off] & 255;
                frameH[k] = data[off + 1] & 255;
                frameOx[k] = data[off + 2];
                frameOy[k] = data[off + 3];
                frameStyle[k] = data[off + 4] & 255;
                frameRgb[k] = (data[off + 5] & 255) << 16 | (data[off + 6] & 255) << 8 | data[off + 7] & 255;
            }
            int count = u16(data, off);
            off += 2;
            animFrames = new int[count][];
            animTimes = new int[count][];
            for (int a = 0; a < count; a++) {
                int len = data[off++] & 255;
                int[] f = new int[len];
                int[] t = new int[len];
                for (int i = 0; i < len; i++, off += 2) {
                    f[i] = data[off] & 255;
                    int ticks = data[off + 1] & 255;
                    t[i] = ticks == 0 ? 100 : ticks * 10;
                }
                animFrames[a] = f;
                animTimes[a] = t;
            }
        } catch (RuntimeException e) {
            // Truncated data: whatever was read stays, the rest is empty.
        }
    }

    private static int u16(byte[] d, int i) {
        return (d[i] & 255) | (d[i + 1] & 255) << 8;
    }

    public void release() {
        load(null, 0);
    }

    // ---- frames ----

    /** Draws frame k at (x, y); flags bit0 mirrors horizontally, bit1 vertically. */
    public void drawFrame(Graphics g, int k, int x, int y, int flags) {
        if (g == null || k < 0 || k >= frameCount || frameStyle[k] == 0) {
            return;
        }
        int w = frameW[k];
        int h = frameH[k];
        int left = (flags & 1) != 0 ? x - frameOx[k] - w : x + frameOx[k];
        int top = (flags & 2) != 0 ? y - frameOy[k] - h : y + frameOy[k];
        int color = g.getColor();
        g.setColor(frameRgb[k]);
        if (frameStyle[k] == 1) {
            g.drawRect(left, top, w - 1, h - 1);
        } else {
            g.fillRect(left, top, w, h);
        }
        g.setColor(color);
    }

    public void paintFrame(Graphics g, int k, int x, int y, int flags) { drawFrame(g, k, x, y, flags); }
    public void paintAt(Graphics g, int k, int x, int y, int flags) { drawFrame(g, k, x, y, flags); }
    public void drawSprite(Graphics g, int k, int x, int y, int flags) { drawFrame(g, k, x, y, flags); }

    /** Draws frame k moved by (dx, dy). */
    public void drawFrameEx(Graphics g, int k, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, k, x + dx, y + dy, flags);
    }

    /** Draws step f of animation a. */
    public void drawFrame(Graphics g, int a, int f, int x, int y, int flags) {
        drawFrame(g, animFrame(a, f), x, y, flags);
    }

    public void paintFrame(Graphics g, int a, int f, int x, int y, int flags) { drawFrame(g, a, f, x, y, flags); }
    public void drawFrameEx(Graphics g, int a, int f, int x, int y, int flags) { drawFrame(g, a, f, x, y, flags); }
    public void drawSpriteBack(Graphics g, int a, int f, int x, int y, int flags) { drawFrame(g, a, f, x, y, flags); }
    public void drawAnimation(Graphics g, int a, int f, int x, int y, int flags) { drawFrame(g, a, f, x, y, flags); }
    public void paintAnimFrame(Graphics g, int a, int f, int x, int y, int flags) { drawFrame(g, a, f, x, y, flags); }
    public void drawTransformedFrame(Graphics g, int a, int f, int x, int y, int flags) { drawFrame(g, a, f, x, y, flags); }

    /** Fills r with {left, top, right, bottom} of frame k drawn at (x, y); a missing frame is empty at (x, y). */
    public void getFrameBounds(int[] r, int k, int x, int y, int flags) {
        int left = x;
        int top = y;
        int w = getFrameWidth(k);
        int h = getFrameHeight(k);
        if (k >= 0 && k < frameCount) {
            left = (flags & 1) != 0 ? x - frameOx[k] - w : x + frameOx[k];
            top = (flags & 2) != 0 ? y - frameOy[k] - h : y + frameOy[k];
        }
        r[0] = left;
        r[1] = top;
        r[2] = left + w;
        r[3] = top + h;
    }

    /** Bounds of step f of animation a. */
    public void getFrameBounds(int[] r, int a, int f, int x, int y, int flags) {
        getFrameBounds(r, animFrame(a, f), x, y, flags);
    }

    public void getFrameRect(int[] r, int a, int f, int x, int y, int flags) { getFrameBounds(r, a, f, x, y, flags); }

    public int getFrameWidth(int k) {
        return k >= 0 && k < frameCount ? frameW[k] : 0;
    }

    public int getFrameHeight(int k) {
        return k >= 0 && k < frameCount ? frameH[k] : 0;
    }

    // ---- animations (a missing animation a is frame a for 100 ms) ----

    private boolean hasAnim(int a) {
        return a >= 0 && a < animFrames.length && animFrames[a] != null && animFrames[a].length > 0;
    }

    /** Number of steps of animation a. */
    public int animLength(int a) {
        return hasAnim(a) ? animFrames[a].length : 1;
    }

    /** Frame id shown at step f of animation a. */
    public int animFrame(int a, int f) {
        return hasAnim(a) ? animFrames[a][Math.max(0, Math.min(f, animFrames[a].length - 1))] : a;
    }

    /** Duration of step f of animation a in ms. */
    public int animTime(int a, int f) {
        return hasAnim(a) ? animTimes[a][Math.max(0, Math.min(f, animTimes[a].length - 1))] : 100;
    }

    // ---- palette and layer calls (no effect: frames are plain boxes) ----

    public static void allocatePalettes(int n) {
        if (n > frameRefs.length) {
            frameRefs = new short[n][0];
            frameTargets = new Sprite[n][0];
        }
    }

    public static void setPaletteLevel(int group, int level) {}
    public static void resetGroup(int group) {}
    public static void selectGroup(int group, int level) {}
    public static void configure(int a, int b, int c, int d, boolean e) {}

    /** Turns the text shadow on or off; the other values are not used. */
    public static void setTextEffect(int a, int b, int c, int d, boolean on) {
        textShadow = on;
    }

    public void setCell(int hi, int lo) {}
    public void setColors(short[] palette) {}
    public void setRenderMode(int mode) { renderMode = mode; }
    public void setMirrored(boolean m) { mirrored = m; }
    public int getLayerCount() { return 1; }
    public void setLayerValue(int layer, int value) {}
    public void prepareLayer(int layer, int a, int b, int c) {}
    public void finishLayers() {}

    // ---- text ----

    /** Text style: 0 normal, 1 highlight, 2 greyed, 3 title (bold). */
    public void setStyle(int s) {
        style = s >= 0 && s < 4 ? s : 0;
    }

    public void setPalette(int s) { setStyle(s); }
    public void setFontStyle(int s) { setStyle(s); }
    public void setAnimation(int s) { setStyle(s); }

    private Font font() {
        if (plainFont == null) {
            plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        return style == 3 ? boldFont : plainFont;
    }

    public int getHeight() { return font().getHeight(); }
    public int getLineHeight() { return getHeight(); }
    public int getLineSpacing() { return lineSpacing; }
    public void setLineSpacing(int s) { lineSpacing = s; }
    public void setSpacing(int s) { setLineSpacing(s); }
    public void setAlign(int a) { align = a; }
    public int charWidth(char c) { return font().charWidth(c); }

    /** Height of a block of n lines. */
    public int getTextHeight(int n) {
        return n > 0 ? n * getHeight() + (n - 1) * lineSpacing : 0;
    }

    /** Width of the widest line of s. */
    public int textWidth(String s) {
        short[] lines = wrapText(s, Integer.MAX_VALUE, false);
        int w = 0;
        for (int i = 0; i < lines[0]; i++) {
            w = Math.max(w, lines[2 + 2 * i]);
        }
        return w;
    }

    public void setText(String s) {
        currentText = s == null ? "" : s;
        currentWidth = textWidth(currentText);
    }

    /** Width of the text of the last setText. */
    public static int measure() {
        return currentWidth;
    }

    public int measure(String s) {
        return measuredWidth = textWidth(s == null ? "" : s);
    }

    /** Width of the text of the last measure(String). */
    public static int lastWidth() {
        return measuredWidth;
    }

    /** s cut so that it fits in maxW pixels, ending in "..." when cut. */
    public String clipText(String s, int maxW) {
        if (s == null || font().stringWidth(s) <= maxW) {
            return s;
        }
        int n = s.length();
        while (n > 0 && font().stringWidth(s.substring(0, n) + "...") > maxW) {
            n--;
        }
        return s.substring(0, n) + "...";
    }

    /**
     * Lays s out in lines at most width pixels wide, breaking at '\n' and spaces (words longer
     * than a line are cut). Result: [0] = line count, [1+2i] = end index of line i, [2+2i] =
     * width of line i in pixels. A line's break character (space or '\n') sits at its end index.
     */
    public short[] wrapText(String s, int width, boolean unused) {
        if (s == null) {
            s = "";
        }
        Font f = font();
        int len = s.length();
        short[] out = new short[1 + 2 * (len + 1)];
        int n = 0;
        int pos = 0;
        while (pos <= len) {
            int end = len;
            int next = len + 1;
            int space = -1;
            int w = 0;
            for (int i = pos; i < len; i++) {
                char c = s.charAt(i);
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                w += f.charWidth(c);
                if (c == ' ') {
                    space = i;
                } else if (w > width && i > pos) {
                    end = space > pos ? space : i;
                    next = space > pos ? space + 1 : i;
                    break;
                }
            }
            out[1 + 2 * n] = (short) end;
            out[2 + 2 * n] = (short) f.substringWidth(s, pos, end - pos);
            n++;
            pos = next;
        }
        out[0] = (short) n;
        short[] lines = new short[1 + 2 * n];
        System.arraycopy(out, 0, lines, 0, lines.length);
        return lines;
    }

    public short[] wrapLines(String s, int width, boolean unused) { return wrapText(s, width, unused); }

    /** Same as wrapText(s, width, false); the height is not used. */
    public short[] wrapText(String s, int width, int height) { return wrapText(s, width, false); }

    public short[] layoutLines(String s, int width, int height) { return wrapText(s, width, false); }

    /** s with a '\n' at every line break of its layout in width pixels. */
    public String wrapText(String s, int width) {
        if (s == null) {
            return "";
        }
        short[] lines = wrapText(s, width, false);
        StringBuffer b = new StringBuffer();
        int start = 0;
        for (int i = 0; i < lines[0]; i++) {
            int end = lines[1 + 2 * i];
            if (i > 0) {
                b.append('\n');
            }
            b.append(s.substring(start, end));
            start = lineStart(s, end);
        }
        return b.toString();
    }

    private static int lineStart(String s, int prevEnd) {
        return prevEnd < s.length() && (s.charAt(prevEnd) == ' ' || s.charAt(prevEnd) == '\n') ? prevEnd + 1 : prevEnd;
    }

    /**
     * Draws lines firstLine..endLine-1 (endLine -1 or past the end = all) of the layout of s.
     * The anchor places the block: LEFT/HCENTER/RIGHT per line, TOP/VCENTER/BOTTOM for the block
     * (0 = TOP|LEFT). The last argument is not used.
     */
    public void drawLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int endLine, int anchor, int unused) {
        if (g == null || s == null || lines == null) {
            return;
        }
        int n = lines[0];
        if (endLine < 0 || endLine > n) {
            endLine = n;
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        if (firstLine >= endLine) {
            return;
        }
        Font f = font();
        int step = f.getHeight() + lineSpacing;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - getTextHeight(endLine - firstLine) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - getTextHeight(endLine - firstLine);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            top = y - f.getBaselinePosition();
        }
        int len = s.length();
        int start = 0;
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(f);
        for (int i = 0; i < endLine; i++) {
            int end = Math.min(Math.max(lines[1 + 2 * i], start), len);
            if (i >= firstLine) {
                String line = s.substring(start, end);
                int w = f.stringWidth(line);
                int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
                if (textShadow) {
                    g.setColor(0);
                    g.drawString(line, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(STYLE_COLORS[style]);
                g.drawString(line, left, top, Graphics.TOP | Graphics.LEFT);
                top += step;
            }
            start = lineStart(s, end);
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    public void drawTextBlock(Graphics g, String s, short[] l, int x, int y, int first, int end, int anchor, int u) { drawLines(g, s, l, x, y, first, end, anchor, u); }
    public void drawWrapped(Graphics g, String s, short[] l, int x, int y, int first, int end, int anchor, int u) { drawLines(g, s, l, x, y, first, end, anchor, u); }
    public void drawWrappedLines(Graphics g, String s, short[] l, int x, int y, int first, int end, int anchor, int u) { drawLines(g, s, l, x, y, first, end, anchor, u); }
    public void drawTextLines(Graphics g, String s, short[] l, int x, int y, int first, int end, int anchor) { drawLines(g, s, l, x, y, first, end, anchor, -1); }

    /** Draws s (with '\n' line breaks) at the anchor point. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, wrapText(s, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) { drawString(g, s, x, y, anchor); }
    public void drawLabel(Graphics g, String s, int x, int y, int anchor) { drawString(g, s, x, y, anchor); }
    public void drawTextAligned(Graphics g, String s, int x, int y, int anchor) { drawString(g, s, x, y, anchor); }
    public void drawAligned(Graphics g, String s, int x, int y, int anchor) { drawString(g, s, x, y, anchor); }
    public void drawTextBlock(Graphics g, String s, int x, int y, int anchor) { drawString(g, s, x, y, anchor); }

    /** Draws characters start..end-1 of s (end -1 = to the end). */
    public void drawTextRange(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        if (s == null) {
            return;
        }
        int len = s.length();
        end = end < 0 || end > len ? len : end;
        start = Math.max(0, Math.min(start, end));
        drawString(g, s.substring(start, end), x, y, anchor);
    }

    public void drawSubstring(Graphics g, String s, int x, int y, int anchor, int start, int end) { drawTextRange(g, s, x, y, anchor, start, end); }
    public void drawTextLimited(Graphics g, String s, int x, int y, int anchor, int start, int end) { drawTextRange(g, s, x, y, anchor, start, end); }
}
