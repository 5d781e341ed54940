/**
 * A route of map cells.
 */
public class Path {
    public Nodes nodes = new Nodes();
    public int length;

    public boolean contains(int cell) {
        return false;
    }

    public int find(int sx, int sy, int tx, int ty, Unit mover) {
        return 0;
    }

    public int restore(short[] src, int n) {
        return n;
    }

    /** The cells of the route. */
    public static class Nodes {
        short[] cells = new short[0];

        public short[] toArray() {
            return cells;
        }
    }
}
