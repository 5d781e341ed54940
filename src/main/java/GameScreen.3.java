/*
 * Holds the game screen's shared state in static fields, plus the helpers that load, reset and
 * draw it. Level bytes are parsed into Level records, one type-80 record that sets gold, endTime
 * and stats, and other records passed to Unit.loadRecord. demoRecordLength picks both the stats
 * column read from that record and the percentage applied to Unit.scaledStats. resetState either
 * restarts the level from the data already loaded (true) or drops every loaded reference (false),
 * and always resets both Panel slots at the end. Integer helpers approximate vector length and
 * scale a value along a direction without floating point.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Screen, Updatable, KeyHandler {
    public static int level;
    public static int phase;
    private static boolean loadingDone;
    public static boolean autoFireOn;
    private static boolean busy;
    private static boolean resetFlag;
    /**
     * -1 means no key is set; drawHintLabels also treats -2 as showing no label.
     */
    private static int lastKey = -1;
    private static int lastAction = -1;
    private static boolean showHintIcons = false;
    /**
     * Zeroed in place by resetState, never reallocated there.
     */
    private static int[] blockedIds = null;
    private static boolean pending;
    private static boolean finished;
    private static int[][] levelData;
    private static int[] buttonCodes;
    /**
     * resetState sets this back to 1.
     */
    public static int difficultyLevel;
    public static Unit activeSprite;
    private static int buildType;
    public static int activeCount;
    private static int[][][] tileGrid;
    public static boolean gameOver;
    private static boolean autoMove;
    private static int eventDelay;
    static int[] slotCounts;
    static int animTimer;
    static int frameCounter;
    static byte[] mapCells;
    static byte[] soundPcmB;
    static byte[] defaultStates;
    static Unit[] enemies;
    static Unit[] defenders;
    static Unit[] entities;
    static int enemiesCount;
    static int defendersCount;
    static int entitiesCount;
    static Unit currentSound;
    static int buildPhase;
    static int buildMode;
    static int fightPhase;
    static int levelIndex;
    static int demoRecordLength;
    static boolean autoStart;
    private static Panel activeMenu;
    public static Unit hero;
    public static Unit cursorUnit;
    private static int cooldown;
    private static Panel cursorSprite;
    private static Panel buttonA;
    private static Panel buttonC;
    private static Panel buttonD;
    private static Panel buttonE;
    private static Panel buttonF;
    private static int directionTimer;
    private static boolean directionFlip;
    private static Panel handlerK;
    private static Panel handlerL;
    private static Image[] iconImages;
    public static Sprite[] sprites;
    public static Unit[] activeEntities;
    public static int entityCount;
    public static Unit[] allUnits;
    public static int candidateCount;
    public static Unit[] alertedEntities;
    public static int alertedCount;
    private static int effectTimer;
    private static Unit[] extraActors;
    private static int extraActorCount;
    public static Unit[] enemySprites;
    public static int enemyCount;
    public static Unit[] actors;
    public static int actorCount;
    /**
     * Holds at most 150 entries, because parseLevelData drops any type-16 record beyond that.
     */
    public static Level[] enemyList;
    public static int enemyListCount;
    private static int gold;
    /**
     * Value of field 4 of the type-80 record, kept so that a restart can refill gold from it.
     */
    private static int endTime;
    private static int enemySpawnGap;
    /**
     * The first four entries come from the type-80 record, and a full unload zeroes five.
     */
    public static int[] stats;
    public static int ammoA;
    public static int ammoB;
    public static int ammoC;
    private static boolean fireLatch;
    private static byte[] occupancy;

    /**
     * Only stores the values; drawHintLabels reads them on the next draw.
     */
    public static void setHints(int action, int key, boolean flag) {
        lastKey = key;
        lastAction = action;
        showHintIcons = flag;
    }

    private static void drawHintLabels() {
        // No hints on levels 19 and 27
        switch (level) {
            case 19: case 27:
                return;
            default:
                break;
        }
        // An icon is drawn for any value other than -1, including -2, while the text labels below
        // skip -2 as well.
        if (showHintIcons) {
            if (lastAction != -1) {
                sprites[10].drawFrame(GameCanvas.graphics, 86, 79, -80, 0);
            }
            if (lastKey != -1) {
                sprites[10].drawFrame(GameCanvas.graphics, 85, 0, -80, 0);
            }
        }
        if (sprites != null && sprites[1] != null) {
            sprites[1].setStyle(0);
            if (lastKey != -1 && lastKey != -2) {
                // Left label is anchored 25 pixels in from the left and 6 above Screen.y1; the
                // right label mirrors it from Screen.x1.
                sprites[1].drawString(GameCanvas.graphics, getString(lastKey, false).toUpperCase(), 25, Screen.y1 - 6, 33);
            }
            sprites[1].setStyle(0);
            if (lastAction != -1 && lastAction != -2) {
                sprites[1].drawString(GameCanvas.graphics, getString(lastAction, false).toUpperCase(), Screen.x1 - 25, Screen.y1 - 6, 33);
            }
        }
    }

    /**
     * Builds a solid 24x24 square of one colour, 576 pixels. The last two arguments are ignored.
     */
    private static Image createTileImage(int color, int unused1, int unused2) {
        int[] pixels = new int[24 * 24];
        for (int i = pixels.length; --i >= 0; ) {
            pixels[i] = color;
        }
        return GameCanvas.createRgbImage(pixels, 24, 24, true);
    }

    private static void loadIcons() {
        // Slots 5 to 7 are filled here, but releaseIcon frees only slot 7.
        sprites[5] = createSimpleSprite(0, 1, true, true, 5);
        sprites[6] = createSimpleSprite(1, 1, true, true, 6);
        sprites[7] = createSimpleSprite(2, 1, true, true, 7);
    }

    private static void releaseIcon() {
        // The loop visits 6 and 7, but the i != 6 test means only sprites[7] is released and
        // cleared; slot 6 is left as it is.
        for (int i = 6; i <= 7; i++) {
            if (i != 6 && sprites[7] != null) {
                sprites[7].release();
                sprites[7] = null;
            }
        }
    }

    private static void scaleDifficulty() {
        int percent;
        // 0 gives 85%, 2 gives 115%, any other value 100%. For example, a base of 200 becomes 170
        // or 230.
        switch (demoRecordLength) {
            case 0: percent = 85; break;
            case 2: percent = 115; break;
            default: percent = 100; break;
        }
        // Multiplying before dividing keeps precision, yet the result still truncates: a base of 7
        // at 85% gives 595/100 = 5.
        Unit.scaledStats[0] = GameData.baseStats[0] * percent / 100;
        Unit.scaledStats[1] = GameData.baseStats[1] * percent / 100;
        Unit.scaledStats[2] = GameData.baseStats[2] * percent / 100;
        Unit.scaledStats[3] = GameData.baseStats[3] * percent / 100;
        Unit.scaledStats[4] = GameData.baseStats[4] * percent / 100;
        Unit.scaledStats[5] = GameData.baseStats[5] * percent / 100;
        Unit.scaledStats[6] = GameData.baseStats[6] * percent / 100;
        Unit.scaledStats[7] = GameData.baseStats[7] * percent / 100;
        Unit.scaledStats[8] = GameData.baseStats[8] * percent / 100;
        Unit.scaledStats[9] = GameData.baseStats[9] * percent / 100;
    }

    /**
     * With true, the level restarts from the data already parsed. With false, every loaded
     * reference is dropped. hero must be non-null on entry, and the false path sets it to null.
     */
    private static void resetState(boolean reset) {
        if (occupancy != null) {
            for (int i = 0; i < occupancy.length; i++) {
                occupancy[i] = 0;
            }
        }
        if (reset) {
            for (int i = 0; i < entityCount; i++) {
                // On a restart, entities of type 6 are passed to markDead before the other lists
                // are cleared.
                if (activeEntities[i].type == 6) {
                    markDead(activeEntities[i]);
                }
            }
        }
        effectTimer = 0;
        autoStart = false;
        resetFlag = false;
        cooldown = 0;
        // Movement is zeroed only for state 12, so this check must run before hero.state is
        // overwritten below.
        if (hero.state == 12) {
            Unit heroUnit = hero;
            Unit heroUnit2 = hero;
            heroUnit2.moveY = 0;
            heroUnit.moveX = 0;
        }
        activeSprite = null;
        phase = 4;
        hero.state = 0;
        gameOver = false;
        autoMove = false;
        buildType = -1;
        buttonC = null;
        ammoB = 0;
        buildPhase = 0;
        buildMode = 0;
        fightPhase = 0;
        Unit.clearAll(true, true);
        ammoA = 0;
        ammoC = 0;
        enemySpawnGap = 0;
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }
        entitiesCount = 0;
        activeCount = -1;
        autoFireOn = false;
        directionTimer = -1;
        directionFlip = false;
        animTimer = -1;
        for (int i = 0; i < 10; i++) {
            if (reset) {
                // On a restart each of the 10 slots collapses to 1 if it held anything. A full
                // unload zeroes all of them.
                if (slotCounts[i] > 0) {
                    slotCounts[i] = 1;
                } else {
                    slotCounts[i] = 0;
                }
            } else {
                slotCounts[i] = 0;
            }
        }
        difficultyLevel = 1;
        buttonD = null;
        buttonE = null;
        frameCounter = 0;
        eventDelay = -1;
        if (reset) {
            Level.reset(true);
            // Gold returns to the value the type-80 record gave. mapCells must be at least as long
            // as defaultStates, or arraycopy throws.
            gold = endTime;
            System.arraycopy(defaultStates, 0, mapCells, 0, defaultStates.length);
            Unit.restoreAll();
            fireLatch = true;
            purgeDead(true);
            // Re-applies the percentage, since demoRecordLength may have changed since loading.
            scaleDifficulty();
            currentSound.animation.setFrame(0, -1);
        } else {
            buttonF = null;
            activeEntities = null;
            entityCount = 0;
            for (int i = 0; i < candidateCount; i++) allUnits[i] = null;
            candidateCount = 0;
            for (int i = 0; i < alertedCount; i++) alertedEntities[i] = null;
            alertedCount = 0;
            for (int i = 0; i < extraActorCount; i++) extraActors[i] = null;
            extraActorCount = 0;
            hero = null;
            activeSprite = null;
            cursorUnit = null;
            Unit.selected = null;
            currentSound = null;
            for (int i = 0; i < enemiesCount; i++) enemies[i] = null;
            enemiesCount = 0;
            for (int i = 0; i < defendersCount; i++) defenders[i] = null;
            defendersCount = 0;
            for (int i = 0; i < enemyCount; i++) enemySprites[i] = null;
            enemyCount = 0;
            for (int i = 0; i < actorCount; i++) actors[i] = null;
            actorCount = 0;
            Level.reset(false);
            for (int i = 0; i < 5; i++) stats[i] = 0;
            soundPcmB = null;
            // Slots 10 and 17 survive a full unload, and slots below 8 are never touched here.
            for (int i = 8; i < 48; i++) {
                if (sprites[i] != null && i != 17 && i != 10) {
                    sprites[i] = null;
                }
            }
            buttonA = null;
            activeMenu = null;
            cursorSprite = null;
            handlerK = null;
            handlerL = null;
            Panel.clear(0, true);
            Panel.clear(1, true);
        }
        Panel.reset(0);
        Panel.reset(1);
    }

    // Each record is a count byte followed by that many little-endian 16-bit values.
    private static void parseLevelData(byte[] data) {
        short pos = 0;
        while (pos < data.length) {
            short c = (short) (pos + 1);
            short frameCount = (short) (data[pos] & 0xFF);
            short frameData[] = new short[frameCount];
            int args = 0;
            while (args < frameCount) {
                short c1 = (short) (data[c] & 0xFF);
                c++;
                short c2 = (short) (data[c] & 0xFF);
                c++;
                frameData[args] = (short) ((c2 << 8) | c1);
                args++;
            }
            // The next record starts right after the last value consumed.
            pos = c;
            switch (frameData[0]) {
                case 16: {
                    Level e1 = new Level(frameData);
                    if (enemyListCount < 150) {
                        enemyList[enemyListCount] = e1;
                        enemyListCount++;
                    }
                    break;
                }
                case 80:
                    gold = endTime = frameData[4];
                    // Case 0 reads fields 5 to 8, case 1 fields 9 to 12, case 2 fields 13 to 16.
                    // Any other value leaves stats unchanged.
                    switch (demoRecordLength) {
                        case 0:
                            stats[0] = frameData[5];
                            stats[1] = frameData[6];
                            stats[2] = frameData[7];
                            stats[3] = frameData[8];
                            break;
                        case 1:
                            stats[0] = frameData[9];
                            stats[1] = frameData[10];
                            stats[2] = frameData[11];
                            stats[3] = frameData[12];
                            break;
                        case 2:
                            stats[0] = frameData[13];
                            stats[1] = frameData[14];
                            stats[2] = frameData[15];
                            stats[3] = frameData[16];
                            break;
                    }
                    break;
                default:
                    Unit.loadRecord(frameData);
                    break;
            }
        }
    }

    private static void loadImages() {
        // Resources 1 to 4 are decoded into iconImages 1 to 4, and slot 0 is never set here. i + 1
        // - 1 is just i.
        for (int i = 1; i <= 4; i++) {
            byte icon[] = GameCanvas.loadResource(i + 1 - 1);
            iconImages[i] = Image.createImage(icon, 0, icon.length);
        }
    }

    private static void releaseImages() {
        for (int i = 1; i <= 4; i++) {
            iconImages[i] = null;
        }
    }

    /**
     * Returns true on the first match, checking the global buttonCodes before the row for
     * levelIndex. Both arrays must be non-null, and levelIndex must be in range.
     */
    private static boolean isBlocked(int id) {
        int[] blocked = buttonCodes;
        for (int i = 0; i < blocked.length; i++) {
            if (blocked[i] == id) {
                return true;
            }
        }
        int[] levelRow = levelData[levelIndex];
        for (int i = 0; i < levelRow.length; i++) {
            if (levelRow[i] == id) {
                return true;
            }
        }
        return false;
    }

    private static int getMarkerValue(int id) {
        // Ids 35 and 42 give 1 and everything else 0. getMarkerCost pairs these ids with 100 and
        // the rest with -1.
        return (id == 35 || id == 42) ? 1 : 0;
    }

    private static int getMarkerCost(int id) {
        return (id == 35 || id == 42) ? 100 : -1;
    }

    /**
     * -1 is treated as no id, and returns null without scanning. Otherwise the first non-null
     * match in activeEntities wins.
     */
    public static Unit findSpriteById(int id) {
        if (id == -1) {
            return null;
        }
        for (int i = 0; i < entityCount; i++) {
            if (activeEntities[i] != null && activeEntities[i].id == id) {
                return activeEntities[i];
            }
        }
        return null;
    }

    public static void drawPercentRect(int x, int y, int width, int height, int color, int percent) {
        GameCanvas.setColor(color);
        // Only the width scales. For example, width 40 at 25% fills 10 pixels, and a percent over
        // 100 draws wider than width.
        GameCanvas.fillRect(x, y, width * percent / 100, height);
    }

    // Integer approximation of sqrt(x*x + y*y): about 0.96 * max + 0.40 * min.
    public static final int approxHypot(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int lower, higher;
        if (x < y) {
            lower = x; higher = y;
        } else {
            lower = y; higher = x;
        }
        // Coefficients are 246/256 for the larger axis and 102/256 for the smaller. For (3, 4):
        // 4*246 + 3*102 = 1290, and 1290 >> 8 = 5. Small inputs round down, so (1, 0) gives 246 >>
        // 8 = 0.
        return ((higher << 8) + (higher << 3) - (higher << 4) - (higher << 1)
                + (lower << 7) - (lower << 5) + (lower << 3) - (lower << 1)) >> 8;
    }

    /**
     * Gives the dx share of a length-value vector. With value 10 and (3, 4): 30 / 5 = 6. When
     * approxHypot returns 0, for example (0, 0) or (1, 0), the integer division throws
     * ArithmeticException.
     */
    public static final int scaledByDistance(int value, int dx, int dy) {
        return value * dx / approxHypot(dx, dy);
    }

    /**
     * Same as the method above but uses dy. With value 10 and (3, 4): 40 / 5 = 8, and the same
     * zero-length inputs throw.
     */
    public static final int scaledByInverseDistance(int value, int dx, int dy) {
        return value * dy / approxHypot(dx, dy);
    }
}
