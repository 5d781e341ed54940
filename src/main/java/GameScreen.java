/*
 * Keeps the game screen's whole state in static fields, so every caller and every instance reads
 * and writes one shared copy: state-machine values, per-level lookup tables, input latches, widget
 * handles and fixed-size actor arrays. Most tables are filled by their initializers when the class
 * loads, in declaration order, so a field sized from another field depends on that order. The only
 * behaviour shown is queueState, which records a requested next state and raises
 * levelChangePending. It does not apply the change itself. A few fields are per-instance rather
 * than static, so each of those belongs to a single screen object.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static state of the game screen: state machine, level and cell tables, input latches,
// widgets and actor pools, plus a helper that queues a state change.
public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {

    private static int prevState;
    public static int level;
    /**
     * Holds the state most recently passed to queueState; each call overwrites it, so only the
     * latest request survives.
     */
    private static int lastState;
    public static int currentState;
    private static int loadStage;
    private static int phase;
    /**
     * Raised by queueState together with lastState, so a reader can tell a state request is
     * waiting.
     */
    private static boolean levelChangePending;
    private static boolean loadingDone;
    private static int animStage;
    private static int frameCount;
    public static boolean busy;
    private static boolean inputLocked;
    private static boolean keyHeld;
    private static int lastKey = -1;
    private static int lastAction = -1;
    private static boolean gameOver2 = false;
    /**
     * Null until assigned, so any read needs a null check first.
     */
    private static int[] blockedIds = null;
    /**
     * Eleven entries, 1 and then 3 through 12; 2 is absent, so this is not a plain range.
     */
    private static int[] introStages = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static int[] cellOwners = new int[]{20, 21, 22, 23, 70, 71, 72, 73, 74, 75};
    private static int[] baseFrames = new int[]{80, 81, 82, 83, 84};
    private static int[] bonusData = new int[]{10, 11, 12, 14, 15, 17, 18, 19, 20, 80};
    private static int[] cellCounts2 = new int[]{81, 82, 84, 85};
    private static int[] stateTable;
    private static int cursorX;
    private static int cursorY;
    private static boolean cursorVisible;
    private static boolean finished;
    private static int loadStep;
    private static int menuCount;
    private static int menuSelection;
    /**
     * One of several twelve-entry tables that line up by index (with labelNames, defaultWaves,
     * defaultBonuses, buildingLevels, levelFlags, levelData, buildingMap, mapIndices and
     * columnOffsets). Each key repeats for three consecutive indices: 0-2 share "/17", 3-5 share
     * "/18", and so on.
     */
    private static String[] labelKeys = new String[]{"/17", "/17", "/17", "/18", "/18", "/18", "/19", "/19", "/19", "/20", "/20", "/20"};
    private static String[] labelNames = new String[]{"/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32"};
    /**
     * Grouped in threes like labelKeys; each defaultBonuses entry is the matching value here plus
     * one, e.g. index 4 gives 203 here and 204 there.
     */
    private static int[] defaultWaves = new int[]{201, 201, 201, 203, 203, 203, 205, 205, 205, 207, 207, 207};
    private static int[] defaultBonuses = new int[]{202, 202, 202, 204, 204, 204, 206, 206, 206, 208, 208, 208};
    /**
     * Only index 0 starts at 1; the other eleven start at 0.
     */
    private static int[] buildingLevels = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * A permutation of 0..11 that walks a four-by-three grid column by column: entry i equals (i %
     * 4) * 3 + i / 4, so index 5 gives 1 * 3 + 1 = 4.
     */
    private static int[] levelFlags = new int[]{0, 3, 6, 9, 1, 4, 7, 10, 2, 5, 8, 11};
    private static int difficulty = 0;
    /**
     * Four pressed flags, all released at start.
     */
    private static boolean[] buttonDown = new boolean[]{false, false, false, false};
    /**
     * Twelve rows of differing lengths (8, 14, 15 or 16 entries), so loops must use each row's own
     * length rather than one shared constant.
     */
    private static int[][] levelData = new int[][]{{21, 28, 38, 34, 23, 27, 47, 29}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 27, 32, 41, 43, 36, 29}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 27, 32, 41, 43, 36, 29}, {21, 28, 35, 31, 38, 47, 34, 23, 33, 37, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 33, 37, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 33, 37, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 47, 34, 23, 40, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 40, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 40, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 47, 34, 23, 44, 45, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 44, 45, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 44, 45, 32, 41, 43, 36}};
    private static int[] buttonCodes = new int[]{10, 22, 30, 24, 26, 14, 15, 18, 19, 17, 39, 16, 13, 11, 12, 20, 46};
    public static int difficulty2 = 1;
    /**
     * Only the eight outer slots exist; each inner array is null until assigned, so indexing an
     * unfilled slot throws NullPointerException. spriteAnims and spriteVisible below have the same
     * shape and the same rule.
     */
    private static int[][][] cellPositions = new int[8][][];
    private static int[][][] spriteAnims = new int[8][][];
    private static boolean[][] spriteVisible = new boolean[8][];
    private static int[] rowOffsets = new int[]{0, 6, 10, -1, 17, -1, 21, 27, 0};
    private static int[] cellTerrain = new int[]{104, 39, 47, 41, 52};
    private static int[] cellOwners2 = new int[]{54, 55, 56};
    private static int[] menuIdsA = new int[]{91, 92, 93, 94, 95, 96, 97, 98, 99};
    /**
     * The same ids as menuIdsA plus 100 at the end: ten entries instead of nine.
     */
    private static int[] buttonIds = new int[]{91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    private static int[] cellKinds = new int[]{105, 107, 47, 48, 38, 52};
    private static int[] cellY = new int[]{87, 88, 89};
    private static int[] cellLevels = new int[]{13, 59};
    private static int[][] cellCosts = new int[][]{{18, 6, 7, 8}};
    /**
     * Two rows of different lengths, nine and ten, so the row must be known before bounding a
     * column index.
     */
    private static int[][] buildingIcons = new int[][]{{16, 24, 18, 22, 20, 26, 94, 95, 96}, {119, 120, 128, 122, 124, 123, 126, 121, 125, 127}};
    private static int[] bonusIds = new int[]{15, 16};
    private static int[] cellFlags = new int[]{57, 48, 44, 50};
    private static int[] cellStates = new int[]{13, 59, 28, 58};
    private static int[] colOffsets = new int[]{0};
    private static int[] pageStarts = new int[10];
    private static int[] pageEnds;
    private static int[] cellFlags2 = new int[20];
    private static int gridLeft;
    private static int gridTop;
    private static int gridRight;
    private static int gridBottom;
    private static int gridStepX;
    private static int gridStepY;
    private static int[][] cellSlots = new int[][]{{14, 4, 24}, {19, 9, 6}, {15, 5, 25}, {18, 8, 49}, {16, 6, 6}, {39, 29, 3}, {32, 22, 3}, {43, 33, 9}, {41, 31, 3}};
    /**
     * Declared final, but that only fixes the array reference; other classes can still change its
     * nine elements. The first five start at 1 and the last four at 0.
     */
    public static final int[] normalEnabled = new int[]{1, 1, 1, 1, 1, 0, 0, 0, 0};
    private static int[][] animTable = new int[][]{{20, 10, 3}, {21, 11, 3}, {47, 37, 3}, {28, 18, 3}, {35, 25, 2}, {31, 21, 9}, {38, 28, 3}, {25, 15, 10}, {36, 26, 3}, {42, 32, 0}};
    /**
     * A permutation of 0..9, so stepping through it visits every index exactly once.
     */
    private static final int[] dropOrder = new int[]{0, 1, 7, 3, 5, 4, 8, 6, 9, 2};
    /**
     * As with normalEnabled, the reference is fixed but the ten elements stay writable; only the
     * first four start at 1.
     */
    public static final int[] achievedFlags = new int[]{1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    /**
     * The same ordering as every row of cellSheets: i maps to (i % 2) * 3 + i / 2, so index 3
     * gives 3 + 1 = 4.
     */
    private static final int[] buildingIndex = new int[]{0, 4, 1, 3, 2, 5};
    private static int focusIndex = -1;
    private static boolean active;
    private static boolean hasKeyEvent;
    private static int menuState;
    private static int keyCode;
    private static int lastMenu;
    private static String menuTitle;
    private static int currentChoice;
    private static boolean flashing;
    public static int hudLayout = 100;
    public static int frameCounter2 = 50;
    public static int screenMargin = 50;
    private static byte[] saveData;
    private static byte[] saveBackup;
    /**
     * Starts true, unlike the other boolean flags here, which start false.
     */
    private static boolean dataSaved = true;
    static boolean debugMode = false;
    private static boolean dirty;
    private static boolean hasRadar;
    private static int lastCommand = -1;
    /**
     * Fixed at 50 slots; arrays do not grow, so any writer must keep its index within 0..49.
     */
    private static int[] actionHistory = new int[50];
    private static int candidateCount2 = 0;
    private static int lastItemSlot;
    private static int lastHit = -1;
    private static int bestScore = 101;
    private static boolean hasCheckpoint = false;
    private static int checkpointIndex = -1;
    private static int currentScore = 100;
    private static int healthLimit = 101;
    private static int healthPrev = -1;
    private static boolean cheatsActive = false;
    private static int jumpTimer = 0;
    private static int airTime = 0;
    private static int bridgeType = 1;
    public static int moveSpeedLow = 2;
    public static int moveSpeedHigh = 3;
    /**
     * Read as consecutive pairs, the sixteen values give eight neighbour offsets. The first four
     * are the sides (0,-1), (0,1), (-1,0) and (1,0), and the last four are the diagonals.
     */
    private static int[] dirOffsets = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Fixed at 2500 cells, so any map kept here can have at most 2500 tiles, for example 50 by 50.
     */
    private static short[] collisionMap = new short[2500];
    private static int mapWidthTiles;
    private static int[] cooldowns;
    public static int gravityLimit = -220;
    private static int waterLevel;
    private static boolean inWater = false;
    public static Actor focusActor;
    private static boolean[] blockedFlags = new boolean[]{true, true, true, true};
    private static int availableCount = 0;
    private static int builtCount = 4;
    private static int cameraLimit = 9;
    private static int buildType = -1;
    /**
     * A permutation of 0..4; pathY holds the same five values plus a trailing -1, so it is one
     * entry longer.
     */
    private static int[] pathX = new int[]{0, 4, 1, 3, 2};
    private static int[] pathY = new int[]{0, 4, 1, 3, 2, -1};
    /**
     * Only index 0 holds a non-negative value; the other eleven are -1.
     */
    private static int[] columnOffsets = new int[]{5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static int keyIndex = 0;
    public static int activeCount = -1;
    private static String[] mapNames = new String[]{"/10", "/11", "/12", "/13", "/14", "/15", "/16"};
    private static int[][] defaultTable;
    /**
     * Rows starting with 0 sit at indices 0, 1, 3, 6 and 9, exactly where mapIndices is not -1;
     * every other row is {-1, -1}.
     */
    static final int[][] buildingMap = new int[][]{{0, 1}, {0, -1}, {-1, -1}, {0, 5}, {-1, -1}, {-1, -1}, {0, -1}, {-1, -1}, {-1, -1}, {0, -1}, {-1, -1}, {-1, -1}};
    /**
     * Numbers the five used indices 1 to 5 in order (index 6 gives 4) and marks the remaining
     * seven -1.
     */
    private static int[] mapIndices = new int[]{1, 2, -1, 3, -1, -1, 4, -1, -1, 5, -1, -1};
    private static int mapLayerCount = 0;
    /**
     * Seven rows, one per mapNames entry; every row is the same permutation of 0..5 as
     * buildingIndex.
     */
    private static int[][] cellSheets = new int[][]{{0, 3, 1, 4, 2, 5},
                                                     {0, 3, 1, 4, 2, 5},
                                                     {0, 3, 1, 4, 2, 5},
                                                     {0, 3, 1, 4, 2, 5},
                                                     {0, 3, 1, 4, 2, 5},
                                                     {0, 3, 1, 4, 2, 5},
                                                     {0, 3, 1, 4, 2, 5}};
    /**
     * Row lengths (8, 2, 1, 2, 1, 1, 2) match frameTable row for row and match the number of inner
     * arrays in each tileGrid entry. The three tables can therefore share both a row index and a
     * column index.
     */
    private static int[][] animTable2 = new int[][]{{6, 7, 8, 9, 10, 11, 12, 13}, {6, 7}, {6}, {6, 7}, {6}, {6}, {6, 7}};
    /**
     * The outer index runs 0..6 like animTable2. The first entry holds eight groups of two or
     * three ids, and the rest hold one or two groups each.
     */
    private static int[][][] tileGrid = new int[][][]{{{189, 190, 191}, {192, 193, 194}, {195, 196, 197}, {337, 338}, {339, 340, 341},
                                     {332, 333, 334}, {335, 336}, {201, 202, 203}},
                                       {{189, 190, 191}, {192, 193}},
                                       {{195, 196, 197}},
                                       {{198},
                                        {199}},
                                       {{200}},
                                       {{201, 202, 203}},
                                       {{337, 338},
                                        {339, 340, 341}}};
    /**
     * Values are constant within a row: 14 throughout row 0, 8 in the two-entry rows and 7 in the
     * one-entry rows.
     */
    private static int[][] frameTable = new int[][]{{14, 14, 14, 14, 14, 14, 14, 14}, {8, 8}, {7}, {8, 8}, {7}, {7}, {8, 8}};
    private static int[][][] pathTable;
    private static int[] cellCounts;
    private static byte[][] tileData;
    public static int pageIndex = 0;
    private static Image mapImage;
    private static Graphics graphicsTarget;
    private static int hpBarWidth = 10;
    private static int cursorIndex2 = 0;
    public static boolean gameOver = false;
    private static boolean autoMove = false;
    private static int lastEvent = -1;
    private static int eventDelay = -1;
    static int[] slotCounts = new int[10];
    static int animTimer = -1;
    public static int bannerTimer = -1;
    static int frameCounter3 = 0;
    /**
     * Arrays cannot grow, so at most 100 actors fit here unless the field itself is replaced.
     */
    private static Actor[] objectPool = new Actor[100];
    private static int poolUsed;
    static int scrollX;
    static int scrollY;
    private static int bulletTimer;
    private static int bulletLimit;
    public static int cameraX;
    public static int cameraY;
    static int[] laneX = new int[4];
    private static int[] laneOffsets = new int[4];
    static int[] laneSpeed = new int[4];
    static int mapWidth;
    static int mapHeight;
    private static int cellCols;
    private static int cellRows;
    static byte[] mapCells;
    static byte[] soundPcmB;
    static byte[] defaultStates;
    /**
     * Two outer slots whose inner byte arrays start null; layerB and layerC have the same shape,
     * and cellLinks starts with four null slots.
     */
    private static byte[][] layerA = new byte[2][];
    private static byte[][] layerB = new byte[2][];
    private static byte[][] layerC = new byte[2][];
    private static int[][] cellLinks = new int[4][];
    private static int blockCount;
    /**
     * Four slots, the same count as defenders, channelMuted, buttonDown, blockedFlags and the
     * three lane arrays.
     */
    static Actor[] enemies = new Actor[4];
    static boolean[] channelMuted = new boolean[4];
    static Actor[] defenders = new Actor[4];
    static Actor[] entities = new Actor[3];
    static int enemyCount3;
    static int countB;
    static int countC;
    static Actor currentSound;
    static int buildPhase = 0;
    static int buildMode = 0;
    static int fightPhase = 0;
    static int continueCount = 0;
    static int elapsedTicks = 0;
    static int exitCount = 0;
    static boolean canPlace = false;
    static boolean rightPressed = false;
    static boolean spritesDirty = false;
    static boolean downPressed = false;
    static int countdownMs = -1;
    static int idleLimit = 3000;
    static int levelIndex;
    private static int idleFrame;
    private static int buildingRow;
    private static int buildingBase;
    static int demoRecordLength;
    private static int chapterIndex;
    static boolean cheatEnabled2 = false;
    static boolean autoStart = false;
    private static Widget activeMenu = null;
    public static Actor hero;
    public static Actor cursorSprite2;
    private static int cooldown = 0;
    private static boolean enemyWaveActive = false;
    private static int menuFont = 24;
    private static boolean menuOpen = false;
    private static boolean menuClosing = false;
    private static int levelIndex2 = -1;
    private static Widget cursorSprite;
    private static Widget hudRight;
    private static Widget gridSprites;
    private static int blinkTick;
    private static int gridIndex;
    private static int hudWidth;
    private static int bonusIndex;
    private static int[][] activeLayouts;
    public static boolean hudDirty = false;
    private static Widget buttonA;
    private static Widget buttonB;
    private static Widget buttonC;
    private static Widget buttonD;
    private static Widget buttonE;
    private static Widget buttonF;
    static int introState = -1;
    static int blockTimer = -1;
    private static int directionTimer = -1;
    private static boolean directionFlip = false;
    static boolean blinkState = false;
    private static boolean levelFailed = false;
    private static int scrollOffset2 = 0;
    private static Widget handlerK;
    private static Widget handlerL;
    private static int animFrame = 0;
    /**
     * Fixed when the class loads at 45 pixels above the bottom edge, e.g. 275 on a 320-pixel-high
     * screen.
     */
    private static int baseline = Screen.SCREEN_HEIGHT - 45;
    private static String infoText = "";
    private static int bonusCount = 0;
    private static int penaltyCount = 0;
    /**
     * An instance field, unlike almost everything else here, so each GameScreen object keeps its
     * own copy; cellPending, jumpLatch and cachedIndex behave the same way.
     */
    private boolean inputHandled = false;
    private static int slideOffset = 0;
    private static int slideTarget = -180;
    /**
     * Half the screen width by a right shift, e.g. 240 >> 1 = 120, computed once when the class
     * loads.
     */
    private static int titleY = Screen.SCREEN_WIDTH >> 1;
    /**
     * Must stay declared above the three texture arrays. Their initializers read it by simple
     * name, which Java allows only because this declaration comes first.
     */
    public static int cellWidth = 12;
    public static int cellHeight = 10;
    /**
     * Sized once at class load as 10 * 12 = 120; cellTextureB and cellTextureC use cellHeight *
     * cellWidth, also 120. Assigning new values to cellWidth or cellHeight later does not resize
     * any of the three.
     */
    private static int[] cellTextureA = new int[10 * cellWidth];
    private static int[] cellTextureB = new int[cellHeight * cellWidth];
    private static int[] cellTextureC = new int[cellHeight * cellWidth];
    private int cellPending = 0;
    private static int cellCount;
    private static int cursorSlot = 0;
    private static int cursorStep = 1;
    private static boolean cursorLocked = false;
    private static int backgroundIndex;
    private static boolean dragging;
    private static boolean confirmMode;
    private static Image[] iconImages;
    public static SpriteSet[] sprites;
    private static byte[] bitmapData;
    private static String fontName;
    private static short[] fontWidths;
    private static boolean needsRedraw;
    private static boolean fontItalic;
    private static int frameCounter;
    private static int fps;
    private static long lastFpsTime;
    public static Actor[] activeEntities;
    public static int entityCount;
    public static Actor[] allUnits = new Actor[400];
    public static int candidateCount;
    public static Actor[] alertedEntities = new Actor[30];
    public static int alertedCount;
    private static int effectTimer;
    private static int archerCount;
    private static Actor[] actors2 = new Actor[200];
    private static int actorCount2;
    public static Actor[] enemySprites = new Actor[4];
    public static int enemyCount;
    public static Actor[] actors = new Actor[5];
    public static int actorCount;
    public static Unit[] enemyList;
    public static int enemyCount2;
    private static int gold;
    private static int endTime;
    private static int enemySpawnGap;
    public static int[] stats = new int[5];
    public static int ammoA = 0;
    public static int ammoB = 0;
    public static int ammoC = 0;
    private static boolean fireLatch;
    private boolean jumpLatch = false;
    private int cachedIndex = -1;
    private static int lastDir = -1;
    private static int[] effectTimers = new int[7];
    private static Image overlayImage = null;
    private static int flashCounter = 0;
    private static boolean cheatEnabled;
    private static int cheatIndex = 0;
    /**
     * Holds the same six values as cheatCode2, but the two are separate array objects, so writing
     * to one leaves the other unchanged.
     */
    private static int[] cheatCode = new int[]{8, 14, 13, 14, 9, 9};
    private static int[] cheatCode2 = new int[]{8, 14, 13, 14, 9, 9};
    private static int cheatStepA = 0;
    private static int cheatStepB = 0;
    private static int cheatStepC = 0;
    private static int[] cheatCodeA = new int[]{7, 9, 13, 15};
    private static int[] cheatCodeB = new int[]{13, 15, 15, 13};
    private static int[] cheatCodeC = new int[]{9, 7, 7, 9};
    private static int cheatStepD = 0;
    private static int cheatStepE = 0;
    /**
     * Paired with boxHeights by index; only index 3 differs between the two (15 wide, 12 high).
     */
    private static int[] boxWidths = new int[]{7, 9, 17, 15};
    private static int[] boxHeights = new int[]{7, 9, 17, 12};
    private static boolean boxVisible = false;
    private static boolean boxBlink = false;
    private static boolean boxLocked = false;
    private static int boxIndex = 0;
    private static int[] cheatCodeF = new int[]{9, 13, 7, 13, 9};
    private static int menuCursor = 0;
    private static boolean menuOpen2 = false;
    private static byte[] occupancy = null;
    private static int gridCols = 0;
    private static int gridRows = 0;

    static {
        // Tables built during class setup but never stored.
        int[] iconIds = {35, 37, 30, 1, 31, 32, 0, 33, 36, 39};
        int[] slotIds = {3, 40, 0, 4, 41, 0, 2, 42, 43, 44, 0, 38};
        int[] directionIds = {22, 21, 20, 23};
        int[] activeData = {10, 12, 80};
        (new int[1])[0] = 82;
        int[] frameIds = {64, 65, 66, 53};
        int[] rangeIds = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 29};
        int[] pairIds = {6, 7};
        int[] orderIds = {0, 4, 1, 3, 2, 5};
    }

    /**
     * Records nextState as the pending state and raises levelChangePending, without touching
     * currentState. A second call before the first request is taken up overwrites lastState, so
     * the earlier request is lost: queueState(4) then queueState(7) leaves 7. The comparison below
     * treats -1 as nothing queued.
     */
    public static void queueState(int nextState) {
        if (lastState != -1) {
            new StringBuffer().append("Trying to change state to:").append(nextState);
            new StringBuffer().append("Next state queued already is:").append(lastState);
        }

        lastState = nextState;
        levelChangePending = true;
    }
}
