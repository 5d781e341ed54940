/**
 * The enemy waves of a level: statics for the wave state, one instance per spawn record.
 */
public class Level {
    public static int current;
    public static int maxLevel;
    public static int wave;
    public static int lastWave;
    public static int waveStep;
    public static byte activeIndex;
    public static byte activeVariant;
    public static int[] progress = new int[0];
    public static boolean[][] enemyKinds = new boolean[0][10];
    public static Object spawnQueue;
    public static Object spawnGroup;
    public static boolean allSpawned;
    public static boolean started;
    public static Object pendingScript;
    public static Object pendingDialog;
    public static Unit leftTarget;
    public static Unit rightTarget;
    public static boolean targetsCleared;
    public static int pendingTargets;

    public int levelIndex;

    public Level(short[] record) {
    }

    public static void reset(boolean restart) {
    }

    public void update() {
    }

    public void despawn() {
    }
}
