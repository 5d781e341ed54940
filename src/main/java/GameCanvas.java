import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game screen: a full-screen Canvas that runs the frame loop (update, then
 * render into one 320 x 240 off-screen buffer, then paint), turns key presses into game actions
 * (one action per frame), and offers the shared drawing helpers, resource packs, text, records,
 * random numbers and vibration as statics. The game's code reaches most helpers under several
 * names; each alias forwards to one implementation.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    /** Milliseconds between frames. */
    static final int FRAME_MS = 50;

    public static MIDlet midlet;
    public static Display display;
    static GameCanvas canvas;
    static Image buffer;
    /** The buffer's Graphics; the screen keeps its pixels between frames. */
    public static Graphics graphics;
    public static Graphics screenGraphics;

    /** True for exactly the frame after the screen was first shown or shown again. */
    public static boolean fullRedraw;
    public static boolean forceRedraw;
    public static boolean forceRepaint;
    static boolean redrawPending = true;

    /** Milliseconds since the previous frame, under each name the code reads. */
    public static int frameTicks;
    public static int frameDelta;
    public static int frameTime;
    public static int deltaTime;
    public static int frameMillis;
    /** Frames run since the start. */
    public static int frameCount;

    /** A full turn in the units that angle() returns. */
    public static final int angleUnits = 256;
    public static final int fullAngle = angleUnits;

    static boolean running;
    static boolean paused;
    static boolean tickPending;
    static long lastTick;

    /** Key codes added by mapKey and the actions they give. */
    static int[] mappedCodes = new int[32];
    static int[] mappedActions = new int[32];
    static int mappedCount;
    /** Actions pressed but not yet handed to a frame, oldest first. */
    static int[] pressed = new int[8];
    static int pressedCount;
    /** The action of this frame, -1 for none. */
    static int action = -1;

    static byte[] pack;
    static String[] texts;
    static String encoding = "UTF-8";
    static Random rnd = new Random();
    /** Translucent colour stored for the tiled backdrop. */
    static int overlayColor;

    GameCanvas(Object first, Object second) {
        midlet = (MIDlet) first;
        display = second instanceof Display ? (Display) second : Display.getDisplay(midlet);
        canvas = this;
        setFullScreenMode(true);
        buffer = Image.createImage(Screen.WIDTH, Screen.HEIGHT);
        graphics = screenGraphics = buffer.getGraphics();
    }

    /** The timer thread: asks the display to run one frame every FRAME_MS, one at a time. */
    public void run() {
        while (running) {
            if (!tickPending) {
                tickPending = true;
                display.callSerially(new Runnable() {
                    public void run() {
                        tick();
                    }
                });
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame, on the display's thread together with key events. */
    void tick() {
        tickPending = false;
        if (paused || !running) {
            return;
        }
        long now = System.currentTimeMillis();
        int dt = (int) Math.max(0, Math.min(200, now - lastTick));
        lastTick = now;
        frameTicks = frameDelta = frameTime = deltaTime = frameMillis = dt;
        frameCount++;
        fullRedraw = forceRedraw = forceRepaint = redrawPending;
        redrawPending = false;
        action = -1;
        if (pressedCount > 0) {
            action = pressed[0];
            System.arraycopy(pressed, 1, pressed, 0, --pressedCount);
        }
        graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
        update();
        render();
        fullRedraw = forceRedraw = forceRepaint = false;
        action = -1;
        repaint();
        serviceRepaints();
    }

    public abstract void update();

    abstract void render();

    /** Pause hook: frames stop until stop() is called. */
    public void start() {
        paused = true;
    }

    /** Resume hook: frames run again and the next one redraws the whole screen. */
    public void stop() {
        paused = false;
        lastTick = System.currentTimeMillis();
        resetKeys();
        redrawPending = true;
    }

    protected void hideNotify() {
        start();
    }

    /** Starts the frame loop on the first show; later shows resume it. */
    protected void showNotify() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
        stop();
    }

    /** Draws the buffer centred, with black borders when the screen is larger. */
    protected void paint(Graphics g) {
        int x = (getWidth() - Screen.WIDTH) / 2;
        int y = (getHeight() - Screen.HEIGHT) / 2;
        if (x > 0 || y > 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        int a = actionOf(code);
        if (a > 0 && pressedCount < pressed.length) {
            pressed[pressedCount++] = a;
        }
    }

    protected void keyRepeated(int code) {
        keyPressed(code);
    }

    /** The game action of a key: the mapKey table first, then the soft keys and the d-pad. */
    int actionOf(int code) {
        for (int i = 0; i < mappedCount; i++) {
            if (mappedCodes[i] == code) {
                return mappedActions[i];
            }
        }
        if (code == -6) {
            return 18;
        }
        if (code == -7) {
            return 19;
        }
        int gameAction;
        try {
            gameAction = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (gameAction) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return -1;
        }
    }

    /** Maps a raw key code onto a game action; the flag is always false (raw codes). */
    public static void mapKey(boolean flag, int code, int gameAction) {
        if (mappedCount < mappedCodes.length) {
            mappedCodes[mappedCount] = code;
            mappedActions[mappedCount++] = gameAction;
        }
    }

    /** The action pressed this frame, or -1; reading it does not consume it. */
    public static int getAction() {
        return action;
    }

    public static boolean isKeyHit(int gameAction) {
        return action == gameAction;
    }

    public static boolean isTouchHit(int gameAction) {
        return action == gameAction;
    }

    /** Drops this frame's action and every press still waiting. */
    public static void resetKeys() {
        action = -1;
        pressedCount = 0;
    }

    /** Ends the program: frames stop and the MIDlet is destroyed. */
    public static void exitApp() {
        running = false;
        TileLayers.stopChannel(0);
        midlet.notifyDestroyed();
    }

    /** Vibrates for the given milliseconds. */
    public static void vibrateFor(int ms) {
        display.vibrate(ms);
    }

    // Drawing helpers, all on the buffer's Graphics.

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void setDrawColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    /** Replaces the clip. */
    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void clipRect(int x, int y, int w, int h) {
        setClip(x, y, w, h);
    }

    public static void paintRect(int x, int y, int w, int h) {
        setClip(x, y, w, h);
    }

    public static void markDirty(int x, int y, int w, int h) {
        setClip(x, y, w, h);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void fillBox(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /** Stores the translucent colour of the tiled backdrop; draws nothing. */
    public static void setFillColor(int argb) {
        overlayColor = argb;
    }

    public static void setAlphaColor(int argb) {
        setFillColor(argb);
    }

    public static void setFlags(int argb) {
        setFillColor(argb);
    }

    public static void clearScreen(int argb) {
        setFillColor(argb);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public static void drawScreenImage(Image image, int x, int y, int anchor) {
        drawImage(graphics, image, x, y, anchor);
    }

    public static void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    public static Image createRgbImage(int[] argb, int w, int h, boolean alpha) {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    // Resource packs: u16 count, (count + 1) u32 offsets from the start, then the entries.

    /** Opens a pack, replacing the open one; a missing pack reads as empty. */
    public static void openPack(String name) {
        pack = readResource(name);
    }

    public static void loadResource(String name) {
        openPack(name);
    }

    public static void loadPack(String name) {
        openPack(name);
    }

    public static void openPackRange(String name, int first, int last) {
        openPack(name);
    }

    /** Opens a language pack and keeps the text table of the given entry. */
    public static void openPackAt(String name, int entry) {
        openPack(name);
        texts = readTexts(readPackEntry(entry));
    }

    public static void closePack() {
        pack = null;
    }

    public static void endLoad() {
        closePack();
    }

    /** The bytes of entry i of the open pack; empty when the pack or the entry is missing. */
    public static byte[] readPackEntry(int i) {
        return entryOf(pack, i);
    }

    /** The bytes of entry i of a pack's data; empty when the data or the entry is missing. */
    static byte[] entryOf(byte[] pack, int i) {
        if (pack == null || pack.length < 2 || i < 0 || i >= (readShort(pack, 0) & 0xFFFF)) {
            return new byte[0];
        }
        int start = readInt(pack, 2 + 4 * i);
        byte[] data = new byte[readInt(pack, 6 + 4 * i) - start];
        System.arraycopy(pack, start, data, 0, data.length);
        return data;
    }

    public static byte[] loadData(int i) {
        return readPackEntry(i);
    }

    public static byte[] loadResource(int i) {
        return readPackEntry(i);
    }

    /** Entry i read as little-endian shorts. */
    public static short[] readPackObject(int i) {
        byte[] data = readPackEntry(i);
        short[] values = new short[data.length / 2];
        for (int k = 0; k < values.length; k++) {
            values[k] = readShort(data, 2 * k);
        }
        return values;
    }

    /** Signed little-endian 16-bit value. */
    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    static int readInt(byte[] b, int off) {
        return (readShort(b, off) & 0xFFFF) | ((readShort(b, off + 2) & 0xFFFF) << 16);
    }

    static byte[] readResource(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            byte[] data = new byte[0];
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(chunk, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Text: u16 count, then per string u16 byte length and the bytes.

    static String[] readTexts(byte[] data) {
        if (data.length < 2) {
            return null;
        }
        String[] table = new String[readShort(data, 0) & 0xFFFF];
        for (int i = 0, off = 2; i < table.length; i++) {
            int len = readShort(data, off) & 0xFFFF;
            try {
                table[i] = new String(data, off + 2, len, encoding);
            } catch (Exception e) {
                table[i] = new String(data, off + 2, len);
            }
            off += 2 + len;
        }
        return table;
    }

    public static void setEncoding(String name) {
        encoding = name;
    }

    /** Text id of the language pack; never null, "" when the id has no text. */
    public static String textFor(int id) {
        return texts != null && id >= 0 && id < texts.length ? texts[id] : "";
    }

    /** The text itself: the lines of a help page were laid out on it. */
    public static String formatText(String s) {
        return s;
    }

    /** Puts the argument in place of %0. */
    public static String formatText(String format, String arg) {
        return formatText(format, new String[]{arg});
    }

    public static String formatMessage(String format, String arg) {
        return formatText(format, arg);
    }

    /** Puts args[i] in place of each %i. */
    public static String formatText(String format, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            int k = i + 1 < format.length() ? format.charAt(i + 1) - '0' : -1;
            if (c == '%' && k >= 0 && k < args.length) {
                out.append(args[k]);
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Records: the first record of a record store.

    /** The first record of the store, or null when there is none. */
    public static byte[] loadRecord(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces the first record of the store, adding it when the store is empty. */
    public static void saveRecord(String store, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeRecord(String store, byte[] data) {
        saveRecord(store, data);
    }

    // Numbers.

    /** A random value with lo <= value < hi. */
    public static int random(int lo, int hi) {
        return hi > lo ? lo + rnd.nextInt(hi - lo) : lo;
    }

    public static int randomInt(int lo, int hi) {
        return random(lo, hi);
    }

    /** A random value that is never negative. */
    public static int nextRandom() {
        return rnd.nextInt() >>> 1;
    }

    public static int abs(int v) {
        return Math.abs(v);
    }

    /**
     * Direction of (dx, dy) in angleUnits per turn, 0 along +x and a quarter turn along +y (down),
     * close enough for eight-way arrows.
     */
    public static int angle(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int quarter = angleUnits / 4;
        int a = ax >= ay ? quarter / 2 * ay / ax : quarter - quarter / 2 * ax / ay;
        if (dx < 0) {
            a = angleUnits / 2 - a;
        }
        if (dy < 0) {
            a = angleUnits - a;
        }
        return a % angleUnits;
    }

    public static int angleOf(int dx, int dy) {
        return angle(dx, dy);
    }
}
