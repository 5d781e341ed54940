/**
 * A walker's route over the map's cell grid (GameScreen.mapCells), found by a breadth-first search
 * over the four side neighbours. Only walkable cells (GameScreen.isWalkableTile) can be crossed, so
 * a built tower (cell value 4) blocks the way; the start and the goal cell are always allowed.
 */
public class Path {
    public Nodes nodes = new Nodes();
    /** Number of cells of the route, start first. */
    public int length;

    public boolean contains(int cell) {
        for (int i = 0; i < length; i++) {
            if (nodes.cells[i] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches a route from pixel (sx, sy) to pixel (tx, ty) on the live grid and keeps it.
     * Returns the number of cells of the route, or 0 when the goal cannot be reached.
     */
    public int find(int sx, int sy, int tx, int ty, Unit mover) {
        int width = GameScreen.mapWidth;
        int cells = width * GameScreen.mapHeight;
        int start = sx / 24 + sy / 24 * width;
        int goal = tx / 24 + ty / 24 * width;
        if (start < 0 || goal < 0 || start >= cells || goal >= cells) {
            return length = 0;
        }
        int[] cameFrom = new int[cells];
        for (int i = 0; i < cells; i++) {
            cameFrom[i] = -1;
        }
        int[] queue = new int[cells];
        int head = 0;
        int tail = 0;
        queue[tail++] = goal;
        cameFrom[goal] = goal;
        // searched from the goal, so following cameFrom from the start walks towards the goal
        while (head < tail && cameFrom[start] == -1) {
            int cell = queue[head++];
            int x = cell % width;
            for (int d = 0; d < 4; d++) {
                int next = d == 0 ? (x > 0 ? cell - 1 : -1) : d == 1 ? (x < width - 1 ? cell + 1 : -1)
                        : d == 2 ? cell - width : cell + width;
                if (next >= 0 && next < cells && cameFrom[next] == -1
                        && (next == start || GameScreen.isWalkableTile(GameScreen.mapCells[next]))) {
                    cameFrom[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (cameFrom[start] == -1) {
            return length = 0;
        }
        length = 0;
        for (int cell = start; ; cell = cameFrom[cell]) {
            nodes.grow(length + 1);
            nodes.cells[length++] = (short) cell;
            if (cell == goal) {
                break;
            }
        }
        return length;
    }

    /** Puts back a route saved from nodes; returns its length. */
    public int restore(short[] src, int n) {
        nodes.grow(n);
        System.arraycopy(src, 0, nodes.cells, 0, n);
        return n;
    }

    /** The cells of a route, as map cell indices. */
    public static class Nodes {
        short[] cells = new short[16];

        void grow(int n) {
            if (cells.length < n) {
                short[] more = new short[Math.max(n, cells.length * 2)];
                System.arraycopy(cells, 0, more, 0, cells.length);
                cells = more;
            }
        }

        public short[] toArray() {
            return cells;
        }
    }
}
