import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * An instance is an animation player: a sprite's animation played at a position, advanced by
 * milliseconds and drawn on {@link GameCanvas#graphics}. The statics are two facades: a sound
 * player (sound ids loaded from a pack, played on channels through javax.microedition.media) and
 * a two-layer tile map rendered once into one cached map image.
 */
public class Panel {

    // ---- animation player ----

    public Sprite sprite;
    public int anim = -1;
    public int loops;
    public int loopsDone;
    public int step;
    public int time;
    public int x;
    public int y;
    /** Draw flags of the frames (bit0 mirror x, bit1 mirror y). */
    public int mode;
    public boolean done;

    public Panel() {
    }

    public void setSprite(Sprite s) { sprite = s; }
    public Sprite getSprite() { return sprite; }

    /** Starts animation a from its first step; loops 1 = once, -1 = forever, n = n times. */
    public void play(int a, int n) {
        anim = a;
        loops = n;
        start();
    }

    public void setAnimation(int a, int n) { play(a, n); }
    public void setItem(int a, int n) { play(a, n); }
    public void setFrame(int a, int n) { play(a, n); }

    /** Jumps to step f of the current animation. */
    public void setFrame(int f) {
        step = Math.max(0, f);
        time = 0;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public void setMode(int m) { mode = m; }

    /** Rewinds the current animation. */
    public void start() {
        step = 0;
        time = 0;
        loopsDone = 0;
        done = false;
    }

    /** Advances the animation by ms milliseconds; a finite one stops on its last step. */
    public void update(int ms) {
        if (sprite == null || anim < 0 || done || ms <= 0) {
            return;
        }
        time += ms;
        int len = sprite.animLength(anim);
        int d;
        while (!done && time >= (d = sprite.animTime(anim, step))) {
            time -= d;
            if (++step >= len) {
                loopsDone++;
                if (loops > 0 && loopsDone >= loops) {
                    step = len - 1;
                    time = 0;
                    done = true;
                } else {
                    step = 0;
                }
            }
        }
    }

    public void tick(int ms) { update(ms); }

    /** Draws the current step on GameCanvas.graphics. */
    public void draw() {
        if (sprite != null && anim >= 0) {
            sprite.drawFrame(GameCanvas.graphics, anim, step, x, y, mode);
        }
    }

    public void advance() { draw(); }
    public void flush() { draw(); }
    public void update() { draw(); }

    /** True once a finite animation has ended, or when there is nothing to play. */
    public boolean isDone() {
        return sprite == null || anim < 0 || done;
    }

    public boolean isFinished() { return isDone(); }
    public boolean isReady() { return isDone(); }

    public int getAnimation() { return anim; }
    public int getState() { return getAnimation(); }

    /** Frame id shown now. */
    public int frame() {
        return sprite == null ? 0 : sprite.animFrame(anim, step);
    }

    public boolean isVisible() {
        return sprite != null;
    }

    // ---- sound: ids loaded from a pack, played on channels ----

    /** Sound mode (saved by the game, not used here). */
    public static int soundMode;
    public static byte[][] sounds = new byte[0][];
    public static String[] soundTypes = new String[0];
    public static Player[] players = new Player[0];
    public static int[] playing = new int[0];

    public static void ensureCapacity(int n) {
        if (n > sounds.length) {
            byte[][] s = new byte[n][];
            String[] t = new String[n];
            System.arraycopy(sounds, 0, s, 0, sounds.length);
            System.arraycopy(soundTypes, 0, t, 0, soundTypes.length);
            sounds = s;
            soundTypes = t;
        }
    }

    public static boolean isLoaded(int id) {
        return id >= 0 && id < sounds.length && sounds[id] != null;
    }

    /** Loads entry id of pack as sound id (MIDI or WAV by its header); the flag is not used. */
    public static void loadEntry(String pack, int id, boolean flag) {
        try {
            byte[] d = GameCanvas.entryOf(GameCanvas.readResource(pack), id);
            String type = startsWith(d, "MThd") ? "audio/midi" : startsWith(d, "RIFF") ? "audio/x-wav" : null;
            if (type != null && id >= 0) {
                ensureCapacity(id + 1);
                sounds[id] = d;
                soundTypes[id] = type;
            }
        } catch (Throwable e) {
            // No sound then.
        }
    }

    private static boolean startsWith(byte[] d, String magic) {
        if (d == null || d.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (d[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static void ensureChannel(int ch) {
        if (ch >= players.length) {
            Player[] p = new Player[ch + 1];
            int[] id = new int[ch + 1];
            System.arraycopy(players, 0, p, 0, players.length);
            System.arraycopy(playing, 0, id, 0, playing.length);
            players = p;
            playing = id;
        }
    }

    /** True while a sound plays on channel ch. */
    public static boolean isChannelPlaying(int ch) {
        try {
            return ch >= 0 && ch < players.length && players[ch] != null && players[ch].getState() == Player.STARTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Id of the sound playing on channel ch, -1 if none. */
    public static int channelSound(int ch) {
        return isChannelPlaying(ch) ? playing[ch] : -1;
    }

    /** Plays sound id on channel ch (stopping what played there) loops times at volume 0..100. */
    public static void playOnChannel(int ch, int id, int loops, int volume, int priority) {
        if (ch < 0) {
            return;
        }
        stopChannel(ch);
        if (!isLoaded(id)) {
            return;
        }
        ensureChannel(ch);
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), soundTypes[id]);
            p.realize();
            p.setLoopCount(loops == 0 ? 1 : loops);
            VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
            if (v != null) {
                v.setLevel(volume);
            }
            p.start();
            players[ch] = p;
            playing[ch] = id;
        } catch (Throwable e) {
            // No audio device or bad data: stay silent.
            close(p);
        }
    }

    /** Stops and frees the sound on channel ch. */
    public static void stopChannel(int ch) {
        if (ch >= 0 && ch < players.length && players[ch] != null) {
            close(players[ch]);
            players[ch] = null;
            playing[ch] = -1;
        }
    }

    private static void close(Player p) {
        try {
            if (p != null) {
                p.close();
            }
        } catch (Throwable e) {
            // ignored
        }
    }

    /** Frees players that have finished. */
    public static void releaseFinished() {
        for (int ch = 0; ch < players.length; ch++) {
            if (players[ch] != null && !isChannelPlaying(ch)) {
                stopChannel(ch);
            }
        }
    }

    // ---- tile map: 2 layers of tiles, rendered into one opaque image ----

    public static int viewWidth;
    public static int viewHeight;
    public static int tileWidth = 24;
    public static int tileHeight = 24;
    /** Per layer: size in tiles, tiles (s16 LE, -1 empty), flags (u8), tileset, scroll offset. */
    public static int[] mapWidth = new int[2];
    public static int[] mapHeight = new int[2];
    public static byte[][] mapTiles = new byte[2][];
    public static byte[][] mapFlags = new byte[2][];
    public static Sprite[] tilesets = new Sprite[2];
    public static int[] offsetX = new int[2];
    public static int[] offsetY = new int[2];
    public static Image mapImage;
    public static Graphics mapGraphics;

    public static void setup(int viewW, int viewH, int tileW, int tileH) {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW > 0 ? tileW : 24;
        tileHeight = tileH > 0 ? tileH : 24;
    }

    /**
     * Loads a layer from its header (u16 LE width, height in tiles), tiles and flags, and renders
     * the map image again. The remaining arguments are not used.
     */
    public static void loadMapLayer(int layer, byte[] header, byte[] tiles, byte[] flags, Sprite tileset, boolean opt, int n, int ox, int oy) {
        if (layer < 0 || layer > 1) {
            return;
        }
        boolean ok = header != null && header.length >= 4;
        mapWidth[layer] = ok ? (header[0] & 255) | (header[1] & 255) << 8 : 0;
        mapHeight[layer] = ok ? (header[2] & 255) | (header[3] & 255) << 8 : 0;
        mapTiles[layer] = tiles;
        mapFlags[layer] = flags;
        tilesets[layer] = tileset;
        render();
    }

    public static void loadMapLayerFlagged(int layer, byte[] header, byte[] tiles, byte[] flags, Sprite tileset, int opt, int n, int ox, int oy) {
        loadMapLayer(layer, header, tiles, flags, tileset, opt != 0, n, ox, oy);
    }

    /** Layer width in pixels. */
    public static int getLayerWidth(int layer) {
        return layer >= 0 && layer < 2 ? mapWidth[layer] * tileWidth : 0;
    }

    /** Layer height in pixels. */
    public static int getLayerHeight(int layer) {
        return layer >= 0 && layer < 2 ? mapHeight[layer] * tileHeight : 0;
    }

    /** Scroll offset: map pixel shown at the viewport's top-left corner. */
    public static void setLayerOffset(int layer, int ox, int oy) {
        if (layer >= 0 && layer < 2) {
            offsetX[layer] = ox;
            offsetY[layer] = oy;
        }
    }

    /** Screen position of the viewport (the map is shown from the screen's corner). */
    public static int originX(int layer) {
        return 0;
    }

    public static int originY(int layer) {
        return 0;
    }

    /** Drops a layer's data; all also drops the map image. */
    public static void clear(int layer, boolean all) {
        if (layer >= 0 && layer < 2) {
            mapWidth[layer] = mapHeight[layer] = 0;
            mapTiles[layer] = mapFlags[layer] = null;
            tilesets[layer] = null;
        }
        if (all) {
            mapImage = null;
            mapGraphics = null;
        }
    }

    /** Renders the map image again from the tiles, erasing whatever was drawn on it. */
    public static void reset(int layer) {
        render();
    }

    /** Draws the map image at the scroll offset of layer 0. */
    public static void paint(Graphics g) {
        if (g != null && mapImage != null) {
            g.drawImage(mapImage, -offsetX[0], -offsetY[0], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Tile frame (low 8 bits) at tile (tx, ty); 255 when empty or outside. */
    public static int getTile(int layer, int tx, int ty) {
        int i = cell(layer, tx, ty);
        if (i < 0 || mapTiles[layer] == null || 2 * i + 1 >= mapTiles[layer].length) {
            return 255;
        }
        return mapTiles[layer][2 * i] & 255;
    }

    /** Flip bits (bit0 x, bit1 y) of tile (tx, ty); 0 outside. */
    public static int getTileFlip(int layer, int tx, int ty) {
        int i = cell(layer, tx, ty);
        return i < 0 || mapFlags[layer] == null || i >= mapFlags[layer].length ? 0 : mapFlags[layer][i] & 3;
    }

    /** Draws frame of s into the map image at map pixel (x, y); the layer is not used. */
    public static void drawTile(int layer, Sprite s, int frame, int x, int y, int flags) {
        if (s != null && mapGraphics != null) {
            s.drawFrame(mapGraphics, frame, x, y, flags);
        }
    }

    private static int cell(int layer, int tx, int ty) {
        if (layer < 0 || layer > 1 || tx < 0 || ty < 0 || tx >= mapWidth[layer] || ty >= mapHeight[layer]) {
            return -1;
        }
        return tx + ty * mapWidth[layer];
    }

    /** (Re)creates the map image at the size of the larger layer: black, then layer 0, then layer 1. */
    private static void render() {
        int w = Math.max(mapWidth[0], mapWidth[1]) * tileWidth;
        int h = Math.max(mapHeight[0], mapHeight[1]) * tileHeight;
        if (w <= 0 || h <= 0) {
            mapImage = null;
            mapGraphics = null;
            return;
        }
        if (mapImage == null || mapImage.getWidth() != w || mapImage.getHeight() != h) {
            mapImage = Image.createImage(w, h);
            mapGraphics = mapImage.getGraphics();
        }
        Graphics g = mapGraphics;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        for (int layer = 0; layer < 2; layer++) {
            byte[] t = mapTiles[layer];
            if (t == null || tilesets[layer] == null) {
                continue;
            }
            for (int ty = 0; ty < mapHeight[layer]; ty++) {
                for (int tx = 0; tx < mapWidth[layer]; tx++) {
                    int i = tx + ty * mapWidth[layer];
                    if (2 * i + 1 >= t.length) {
                        continue;
                    }
                    int frame = (short) ((t[2 * i] & 255) | t[2 * i + 1] << 8);
                    if (frame < 0) {
                        continue;
                    }
                    // A flipped tile is drawn from its opposite edge so it stays in its cell.
                    int f = getTileFlip(layer, tx, ty);
                    int px = tx * tileWidth + ((f & 1) != 0 ? tileWidth : 0);
                    int py = ty * tileHeight + ((f & 2) != 0 ? tileHeight : 0);
                    tilesets[layer].drawFrame(g, frame, px, py, f);
                }
            }
        }
    }
}
