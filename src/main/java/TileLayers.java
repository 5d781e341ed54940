/**
 * Static facade over the sound channels and the tile map of {@link Panel}: the game reaches the
 * same functions under these names too.
 */
public class TileLayers {

    /** Frees sound players that have finished. */
    public static void update() { Panel.releaseFinished(); }

    public static boolean isChannelPlaying(int ch) { return Panel.isChannelPlaying(ch); }
    public static int channelSound(int ch) { return Panel.channelSound(ch); }
    public static void stopChannel(int ch) { Panel.stopChannel(ch); }

    public static int getScrollX(int layer) { return Panel.originX(layer); }
    public static int getScrollY(int layer) { return Panel.originY(layer); }

    public static int getTile(int layer, int tx, int ty) { return Panel.getTile(layer, tx, ty); }
    public static int getTileFlip(int layer, int tx, int ty) { return Panel.getTileFlip(layer, tx, ty); }
    public static void drawTile(int layer, Sprite s, int frame, int x, int y, int flags) { Panel.drawTile(layer, s, frame, x, y, flags); }
}
