/**
 * A unit on the map: the cursor, towers, enemies, buildings, markers, projectiles and effects.
 */
public class Unit {
    public static int[] scaledStats = new int[10];
    public static Unit selected;
    public static int[] cursorFrames = new int[6];
    public static int focusX;
    public static int focusY;
    public static int pointerX;
    public static int pointerY;
    public static int charge;
    public static int chargeMax;
    public static int closestDistance;
    public static boolean inputEnabled = true;
    public static int listRows;
    public static int listOffset;

    public int type;
    public int typeId;
    public int id = -1;
    public int flags;
    public int layer;
    public int posX;
    public int posY;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public Unit target;
    public Unit linked;
    public Path reach;
    public Path path;
    public int[] params = new int[12];
    public int[] properties = new int[1];
    public int[] stats = new int[8];
    public int kind;
    public int variant;
    public int defenderType;
    public int upgradeLevel;
    public int level;
    public int grade;
    public boolean active;
    public boolean attached;
    public int state;
    public int mode;
    public int subMode;
    public int moveX;
    public int moveY;
    public int health;
    public int limit;
    public int row;
    public int groupId;
    public int alertTimer;
    public int[] hitArea = new int[4];
    public int[] bounds = new int[4];
    public Unit[] slots = new Unit[0];
    public UnitData data = new UnitData();
    public Panel anim;
    public Panel animation;
    public Panel animator;

    public static Unit create(int type, int cellIndex, Object owner, int buildType) {
        return new Unit();
    }

    public static void spawn(int type, int x, int y, Unit owner, Unit link) {
    }

    public static void spawnAtCell(int type, int cellIndex, Unit owner, int arg) {
    }

    public static void placeDefender(int typeId, int tileX, int tileY, int defenderType, int grade, int v16, int v8) {
    }

    public static void loadRecord(short[] record) {
    }

    public static void loadPreset(int id) {
    }

    public static void clearAll(boolean a, boolean b) {
    }

    public static void restoreAll() {
    }

    public static void refreshAll() {
    }

    public static void findSpriteById(int wave) {
    }

    public static void switchLevel(int from, int to) {
    }

    public static boolean containsCell(int cx, int cy, int[] area) {
        return cx >= area[0] && cy >= area[1] && cx <= area[2] && cy <= area[3];
    }

    public static boolean inRect(int x, int y, int[] rect) {
        return containsCell(x, y, rect);
    }

    public static boolean overlaps(int[] a, int[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean isEngaged(Unit u) {
        return false;
    }

    public int cellIndex() {
        return 0;
    }

    public int getTileIndex() {
        return cellIndex();
    }

    public int tileX() {
        return (x >> 8) / 24;
    }

    public int tileY() {
        return (y >> 8) / 24;
    }

    public int cellX() {
        return tileX();
    }

    public int cellY() {
        return tileY();
    }

    public int getTileX() {
        return tileX();
    }

    public int getTileY() {
        return tileY();
    }

    public void halt() {
    }

    public void highlight() {
    }

    public boolean isAlerted() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isExpired() {
        return false;
    }

    public boolean isRemoved() {
        return false;
    }

    public void paint() {
    }

    public void rebuildSlots() {
    }

    public void refreshStats() {
    }

    public void revive() {
    }

    public int storedValue() {
        return 0;
    }

    public void think() {
    }

    public void tick() {
    }

    public void updateScreenPos() {
    }

    public void updateScreenPosition() {
    }
}
