/**
 * The enemy waves of a level. Each type-16 record of the level data is one instance: a group of
 * enemies of one kind that wave `levelIndex` sends from one spawn point, laid out as
 * {16, wave, enemy kind 0..9, count, interval ms, delay ms, spawn point}. The statics hold the
 * wave being played: its entries spawn while waves are not held (GameScreen.wavesHeld); once all
 * of a wave is spawned and killed, the next wave is set, the bonus the HUD shows for it is paid and,
 * after a countdown, that wave starts.
 * Clearing the last wave wins the level.
 */
public class Level {
    /** Unit type of each enemy kind 0..9. */
    static final int[] ENEMY_TYPES = {12, 13, 20, 24, 26, 32, 34, 35, 38, 42};

    public static int current;
    public static int maxLevel;
    public static int wave;
    public static int lastWave;
    public static int waveStep;
    public static byte savedWave;
    public static byte savedWaveStep;
    /** Enemies spawned so far by each entry of GameScreen.waveEntries. */
    public static int[] progress = new int[150];
    /** Which enemy kinds each wave sends. */
    public static boolean[][] enemyKinds = new boolean[0][10];
    /** The entry still spawning, null when none is. */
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
    /** The frame the wave state was last checked in, so it is checked once a frame. */
    static int checkedFrame = -1;
    static boolean won;

    public int levelIndex;
    int kind;
    int count;
    int interval;
    int delay;
    int spawnPoint;
    int timer;
    /** This entry's place in GameScreen.waveEntries, where the loader appends it. */
    int index;

    public Level(short[] record) {
        levelIndex = record[1];
        kind = record[2];
        count = record[3];
        interval = record[4];
        delay = record[5];
        spawnPoint = record[6];
        timer = delay;
        index = GameScreen.waveEntryCount;
        if (levelIndex > lastWave) {
            lastWave = maxLevel = levelIndex;
        }
        if (enemyKinds.length <= levelIndex) {
            boolean[][] more = new boolean[levelIndex + 1][10];
            System.arraycopy(enemyKinds, 0, more, 0, enemyKinds.length);
            enemyKinds = more;
        }
        enemyKinds[levelIndex][kind] = true;
        GameScreen.kindKills[kind] = 1;
    }

    /** true: back to the first wave with every entry re-armed; false: drop the level's waves. */
    public static void reset(boolean restart) {
        current = wave = waveStep = 0;
        savedWave = savedWaveStep = 0;
        GameState.wave = Campaign.stage = 0;
        for (int i = 0; i < progress.length; i++) {
            progress[i] = 0;
        }
        spawnQueue = spawnGroup = null;
        allSpawned = started = won = false;
        leftTarget = rightTarget = null;
        targetsCleared = false;
        checkedFrame = -1;
        if (restart) {
            for (int i = 0; i < GameScreen.waveEntryCount; i++) {
                GameScreen.waveEntries[i].timer = GameScreen.waveEntries[i].delay;
            }
        } else {
            enemyKinds = new boolean[0][10];
            lastWave = maxLevel = 0;
        }
    }

    /** Holds the enemies for the countdown before the current wave and shows its banner. */
    static void startWave() {
        started = true;
        GameScreen.wavesHeld = true;
        GameScreen.waveCountdown = GameScreen.stats[1] * 1000;
        GameScreen.waveBannerState = 0;
        GameScreen.waveFlashTimer = 30;
        if (current < GameScreen.chapterPageCount && GameScreen.chapterIndex != -1) {
            GameScreen.pageIndex = current;
            GameScreen.queueState(19);
        }
    }

    /** Spawns this entry's enemies while its wave runs; the level's first update starts wave 1. */
    public void update() {
        if (!started) {
            startWave();
            return;
        }
        if (checkedFrame != GameCanvas.frameCount) {
            checkedFrame = GameCanvas.frameCount;
            checkWave();
        }
        if (levelIndex != current || progress[index] >= count || won) {
            return;
        }
        spawnQueue = this;
        if ((timer -= GameCanvas.frameDelta) > 0) {
            return;
        }
        timer = interval;
        Unit spawnAt = GameScreen.enemies[spawnPoint];
        Unit.spawnEnemy(ENEMY_TYPES[kind], kind, spawnAt);
        GameScreen.spawnPointActive[spawnPoint] = true;
        progress[index]++;
        waveStep++;
    }

    /** Ends the wave once all of it is spawned and no enemy is left: the next wave, then its bonus; or the bonus and the win. */
    static void checkWave() {
        allSpawned = true;
        for (int i = 0; i < GameScreen.waveEntryCount; i++) {
            Level entry = GameScreen.waveEntries[i];
            if (entry.levelIndex == current && progress[i] < entry.count) {
                allSpawned = false;
            }
        }
        if (allSpawned) {
            spawnQueue = null;
            for (int k = 0; k < GameScreen.spawnPointActive.length; k++) {
                GameScreen.spawnPointActive[k] = false;
            }
        }
        if (!allSpawned || Unit.enemiesAlive() > 0 || won) {
            return;
        }
        if (current >= lastWave) {
            GameScreen.onUnitKilled(-1);
            won = true;
            GameScreen.winLevel();
            return;
        }
        current++;
        wave = current;
        GameState.wave = Campaign.stage = current;
        GameScreen.onUnitKilled(-1);
        waveStep = 0;
        startWave();
        GameScreen.writeSaveData();
    }

    /** Stops this entry: nothing more of it spawns. */
    public void stopSpawning() {
        progress[index] = count;
    }
}
