import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Keeps the game screen's whole state in static fields, so every caller and every instance reads
 * and writes one shared copy: state-machine values, per-level lookup tables, input latches, widget
 * handles and fixed-size actor arrays. Most tables are filled by their initializers when the class
 * loads, in declaration order, so a field sized from another field depends on that order. The only
 * behaviour shown is queueState, which records a requested next state and raises
 * stateChangePending. It does not apply the change itself. A few fields are per-instance rather
 * than static, so each of those belongs to a single screen object.
 */

// Static state of the game screen: state machine, level and cell tables, input latches,
// widgets and actor pools, plus a helper that queues a state change.
public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2, UnitList, KeyHandler, MenuLayout {

    /**
     * Compared in states 12 and 15: 4 means the state was entered from the loading screen, which
     * queues the tier action, and 20 or 13 keeps the pause menu cursor where it was.
     */
    /**
     * Compared against 17, 12 and 5 to choose drawing and behaviour, and copied back into targetState
     * when the grid screen is left with key 19.
     */
    /**
     * Receives the old state when update() applies a pending change, so it always lags stateId by
     * exactly one change.
     */
    public static int prevState;
    /**
     * Current state id that handleMessage switches on; an id without a case reaches the default
     * branch.
     */
    public static int stateId;
    /**
     * Holds the state most recently passed to queueState; each call overwrites it, so only the
     * latest request survives.
     */
    /**
     * Read in the loading teardown, where 15 clears the preview choice, and in pause painting,
     * which draws only when it is 12 or -1.
     */
    /**
     * Target state for a pending change; update() moves it into stateId and resets it to -1.
     */
    private static int queuedState;
    public static int currentState;
    /**
     * Phase to enter once menuPanel's current animation ends; menus set it together with a
     * menuPanel.play call, so the move waits for the panel animation.
     */
    private static int nextPhase;
    /**
     * Current step of the selection flow run by the switch in updateFrame; 5 picks the unit under
     * the hero, 6, 7 and 8 are menus, 9 builds, and menus leave by reaching nextPhase 4, which
     * triggers resetRound(true).
     */
    public static int phase;
    /**
     * Raised by queueState together with queuedState, so a reader can tell a state request is
     * waiting.
     */
    /**
     * Set elsewhere to request a change; update() consumes it before anything else in the tick.
     */
    private static boolean stateChangePending;
    /**
     * True means update() must reset frameCount and elapsedTime and dispatch message 0 on its next
     * call; it starts true, so the first tick does this.
     */
    private static boolean entryPending;
    /**
     * Stage of the results screen, 0 to 3, reset on each entry.
     */
    private static int animStage;
    private static int frameCount;
    /**
     * Cleared on entering gameplay; while it is set, the next key 18 only clears it instead of
     * toggling auto fire.
     */
    public static boolean busy;
    private static boolean inputLocked;
    private static boolean keyHeld;
    /**
     * -1 means no key is set; drawHintLabels also treats -2 as showing no label.
     */
    private static int leftHint = -1;
    private static int rightHint = -1;
    private static boolean gameOver2 = false;
    /**
     * Null until assigned, so any read needs a null check first.
     */
    /**
     * Zeroed in place by resetState, never reallocated there.
     */
    /**
     * Left null here; nothing in this file assigns it.
     */
    private static int[] blockedIds = null;
    /**
     * Eleven entries, 1 and then 3 through 12; 2 is absent, so this is not a plain range.
     */
    private static int[] startupSteps = new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static int[] levelLoadSteps = new int[]{20, 21, 22, 23, 70, 71, 72, 73, 74, 75};
    private static int[] levelUnloadSteps = new int[]{80, 81, 82, 83, 84};
    private static int[] tutorialLoadSteps = new int[]{10, 11, 12, 14, 15, 17, 18, 19, 20, 80};
    private static int[] tutorialUnloadSteps = new int[]{81, 82, 84, 85};
    private static int[] stateTable;
    /**
     * Target state id for the loading screen: menus store it here, and state 4 passes it to
     * changeState and then sets it to -1. A value of 15, gameplay, also makes state 4 prepare a
     * unit preview.
     */
    /**
     * Receives the number of the screen to move to, always set together with pendingCommand when a
     * handler leaves its screen.
     */
    private static int targetState;
    /**
     * Vertical scroll position of the text in state 21; entering state 4 zeroes it.
     */
    private static int aboutTextY;
    public static boolean cursorVisible;
    /**
     * Entering state 4 sets this true and loadComplete false, and the switch to targetState waits
     * until both are true.
     */
    private static boolean finished;
    /**
     * Loading bar counter, starting at loadFirstStep; the bar shows loadStep - loadFirstStep + 1 steps out
     * of its range.
     */
    /**
     * Step counter for runLoadStep, advanced once per call even when the step did nothing or threw.
     */
    private static int loadStep;
    /**
     * Start of the loading range: 79 for levelUnloadSteps, 80 for tutorialUnloadSteps, 0 otherwise.
     * loadLastStep holds the matching end, so the known tables span 5 steps.
     */
    private static int loadFirstStep;
    /**
     * On the levelUnloadSteps and tutorialUnloadSteps paths, loading ends once loadStep passes this value.
     */
    private static int loadLastStep;
    /**
     * One of several twelve-entry tables that line up by index (with levelPacks, defaultWaves,
     * defaultBonuses, boardStates, boardLevels, levelSpriteIds, buildingMap, levelChapters and
     * rewardTowers). Each key repeats for three consecutive indices: 0-2 share "/17", 3-5 share
     * "/18", and so on.
     */
    private static String[] tilesetPacks = new String[]{"/17", "/17", "/17", "/18", "/18", "/18", "/19", "/19", "/19", "/20", "/20", "/20"};
    private static String[] levelPacks = new String[]{"/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32"};
    /**
     * Grouped in threes like tilesetPacks; each defaultBonuses entry is the matching value here plus
     * one, e.g. index 4 gives 203 here and 204 there.
     */
    private static int[] defaultWaves = new int[]{201, 201, 201, 203, 203, 203, 205, 205, 205, 207, 207, 207};
    private static int[] defaultBonuses = new int[]{202, 202, 202, 204, 204, 204, 206, 206, 206, 208, 208, 208};
    /**
     * Only index 0 starts at 1; the other eleven start at 0.
     */
    /**
     * Unlock level of each cell on the level board, indexed row * 4 + column for 3 rows and 4
     * columns; 0 means the cell cannot be chosen.
     */
    private static int[] boardStates = new int[]{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * A permutation of 0..11 that walks a four-by-three grid column by column: entry i equals (i %
     * 4) * 3 + i / 4, so index 5 gives 1 * 3 + 1 = 4.
     */
    /**
     * Level index for each board cell, read with the same row * 4 + column index; cells holding -1
     * are skipped by the unlock sequence.
     */
    private static int[] boardLevels = new int[]{0, 3, 6, 9, 1, 4, 7, 10, 2, 5, 8, 11};
    /**
     * Toggled together with bonusMode by the third key sequence, between (2, 2) and (0, 1); key
     * 6 flips bonusMode between 1 and 2 only while this is 2.
     */
    static int difficulty = 0;
    /**
     * Four pressed flags, all released at start.
     */
    /**
     * One entry per board column, true when any of that column's three cells has unlock level 1.
     */
    private static boolean[] columnHasNewLevel = new boolean[]{false, false, false, false};
    /**
     * Twelve rows of differing lengths (8, 14, 15 or 16 entries), so loops must use each row's own
     * length rather than one shared constant.
     */
    private static int[][] levelSpriteIds = new int[][]{{21, 28, 38, 34, 23, 27, 47, 29}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 27, 32, 41, 43, 36, 29}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 27, 32, 41, 43, 36, 29}, {21, 28, 35, 31, 38, 47, 34, 23, 33, 37, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 33, 37, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 33, 37, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 47, 34, 23, 40, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 40, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 40, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 47, 34, 23, 44, 45, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 44, 45, 32, 41, 43, 36}, {21, 28, 35, 25, 31, 38, 42, 47, 34, 23, 44, 45, 32, 41, 43, 36}};
    private static int[] commonSpriteIds = new int[]{10, 22, 30, 24, 26, 14, 15, 18, 19, 17, 39, 16, 13, 11, 12, 20, 46};
    public static int bonusMode = 1;
    /**
     * Only the eight outer slots exist; each inner array is null until assigned, so indexing an
     * unfilled slot throws NullPointerException. cellBounds and spriteVisible below have the same
     * shape and the same rule.
     */
    /**
     * Indexed as [sheet][slot]; holds the x and y offsets that loadGridLayouts reads from pack
     * "/9".
     */
    private static int[][][] cellPositions = new int[8][][];
    /**
     * Indexed as [sheet][slot]; holds four frame-bound values per slot, already shifted by that
     * slot's offset.
     */
    private static int[][][] cellBounds = new int[8][][];
    /**
     * Indexed as [sheet][slot]; loadGridLayouts sets an entry only when a level-board or guide
     * record has a negative sixth value.
     */
    private static boolean[][] spriteVisible = new boolean[8][];
    private static int[] rowOffsets = new int[]{0, 6, 10, -1, 17, -1, 21, 27, 0};
    private static int[] mainMenuItems = new int[]{104, 39, 47, 41, 52};
    private static int[] helpItems = new int[]{54, 55, 56};
    private static int[] towerGuideItems = new int[]{91, 92, 93, 94, 95, 96, 97, 98, 99};
    /**
     * The same ids as towerGuideItems plus 100 at the end: ten entries instead of nine.
     */
    private static int[] enemyGuideItems = new int[]{91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
    private static int[] pauseItems = new int[]{105, 107, 47, 48, 38, 52};
    private static int[] cellY = new int[]{87, 88, 89};
    private static int[] playSettingsItems = new int[]{13, 59};
    private static int[][] levelBoardCells = new int[][]{{18, 6, 7, 8}};
    /**
     * Two rows of different lengths, nine and ten, so the row must be known before bounding a
     * column index.
     */
    private static int[][] buildingIcons = new int[][]{{16, 24, 18, 22, 20, 26, 94, 95, 96}, {119, 120, 128, 122, 124, 123, 126, 121, 125, 127}};
    private static int[] onOffItems = new int[]{15, 16};
    private static int[] moreMenuItems = new int[]{57, 48, 44, 50};
    private static int[] settingsItems = new int[]{13, 59, 28, 58};
    private static int[] colOffsets = new int[]{0};
    private static int[] savedCursors = new int[10];
    private static int[] pageEnds;
    /**
     * Ids of the items in the current menu. Comparisons mask them with 0xfffffff, so only the low
     * 28 bits identify an item and higher bits can carry flags.
     */
    /**
     * Per-entry word: the low 28 bits hold the entry id, and bit 31 or bit 28 marks an entry that
     * the grid cursor steps over.
     */
    private static int[] menuItems = new int[20];
    private static int gridLeft;
    private static int gridTop;
    private static int gridRight;
    private static int gridBottom;
    private static int gridStepX;
    private static int gridStepY;
    private static int[][] towerPreviews = new int[][]{{14, 4, 24}, {19, 9, 6}, {15, 5, 25}, {18, 8, 49}, {16, 6, 6}, {39, 29, 3}, {32, 22, 3}, {43, 33, 9}, {41, 31, 3}};
    /**
     * Declared final, but that only fixes the array reference; other classes can still change its
     * nine elements. The first five start at 1 and the last four at 0.
     */
    /**
     * Non-zero where a towerPreviews entry may be previewed and animated.
     */
    public static final int[] towerKnown = new int[]{1, 1, 1, 1, 1, 0, 0, 0, 0};
    private static int[][] enemyPreviews = new int[][]{{20, 10, 3}, {21, 11, 3}, {47, 37, 3}, {28, 18, 3}, {35, 25, 2}, {31, 21, 9}, {38, 28, 3}, {25, 15, 10}, {36, 26, 3}, {42, 32, 0}};
    /**
     * A permutation of 0..9, so stepping through it visits every index exactly once.
     */
    private static final int[] dropOrder = new int[]{0, 1, 7, 3, 5, 4, 8, 6, 9, 2};
    /**
     * As with towerKnown, the reference is fixed but the ten elements stay writable; only the
     * first four start at 1.
     */
    /**
     * Non-zero where an enemyPreviews entry may be previewed.
     */
    public static final int[] enemyKnown = new int[]{1, 1, 1, 1, 0, 0, 0, 0, 0, 0};
    /**
     * The same ordering as every row of cellSheets: i maps to (i % 2) * 3 + i / 2, so index 3
     * gives 3 + 1 = 4.
     */
    private static final int[] buildingIndex = new int[]{0, 4, 1, 3, 2, 5};
    /**
     * Preview layout requested for the next load into gameplay; state 4 takes it once and sets it
     * back to -1.
     */
    private static int nextTipIndex = -1;
    /**
     * Set when a prompt is opened; menu painting draws its items only while it is false.
     */
    private static boolean active;
    /**
     * Marks that a prompt was answered; handlers clear it before they read promptId and
     * currentChoice.
     */
    /**
     * When set, the next mode-1 pass of the level board ignores keys once and clears the flag.
     */
    private static boolean promptAnswered;
    /**
     * Picks the menu that drawMenu draws: 6 is sell/upgrade around the selected unit, 7 is the
     * build bar, 8 is the buy menu; other values draw nothing.
     */
    public static int promptKind;
    private static int promptId;
    private static int prevPromptId;
    private static String promptText;
    /**
     * Answer of the last prompt: 1 confirms and 0 declines, while -1 makes state 12 skip leaving
     * the game.
     */
    private static int currentChoice;
    private static boolean promptCancelable;
    public static int hudLayout = 100;
    public static int frameCounter2 = 50;
    public static int screenMargin = 50;
    /**
     * Working copy of the save record, SaveLayout.SIZE bytes long; saveBackup holds the bytes read
     * at startup and supplies the continue block written from the pause menu.
     */
    /**
     * Working copy of the record read at step 75; saveBackup receives the same bytes.
     */
    private static byte[] saveData;
    /**
     * Byte image of progress that writeSaveData fills and clearSaveBuffer zeroes.
     */
    private static byte[] saveBackup;
    /**
     * Starts true, unlike the other boolean flags here, which start false.
     */
    /**
     * The reset item 58 in state 9 is shown only while this is true; it is set after a continue
     * point is stored and when the results screen saves.
     */
    private static boolean dataSaved = true;
    static boolean restoringTowers = false;
    /**
     * Toggled by menu item 13 and written by saveState; switching it off calls stopMusic
     * first.
     */
    private static boolean soundOn;
    /**
     * Loaded from save byte 4 and toggled by item 59; switching it on calls startVibration(300).
     */
    private static boolean vibrationOn;
    private static int startedSound = -1;
    /**
     * Fixed at 50 slots; arrays do not grow, so any writer must keep its index within 0..49.
     */
    /**
     * Ring buffer of 50 action codes; soundQueueLength is its next write index.
     */
    /**
     * Queue of candidate codes, filled from index 0 up to soundQueueLength, which update() scans
     * and then compacts from the front.
     */
    private static int[] soundQueue = new int[50];
    private static int soundQueueLength = 0;
    /**
     * Frame divider for the queue scan: it counts 1, 2, 3 and then wraps to 0, so the scan runs
     * once in every three eligible ticks.
     */
    private static int soundScanTick;
    private static int pickedSound = -1;
    private static int pickedTier = 101;
    private static boolean tierThreeReplaced = false;
    /**
     * Code and tier of the last committed selection; update() compares new candidates against
     * these.
     */
    private static int committedSound = -1;
    private static int committedTier = 100;
    /**
     * deferredTier and deferredSound hold a deferred tier and code while soundDeferred is set, until no
     * saved record remains and they can be committed.
     */
    private static int deferredTier = 101;
    private static int deferredSound = -1;
    private static boolean soundDeferred = false;
    /**
     * Counts the passes spent waiting on a deferred selection; see the post-increment test in
     * update().
     */
    private static int deferPasses = 0;
    private static int airTime = 0;
    private static int gridOverlayLayer = 1;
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
    /**
     * True while the selection flow is running; selectAtCursor sets it on entry to phase 5, and
     * leaving a menu clears it so the flow can start again.
     */
    private static boolean selecting = false;
    public static Unit focusActor;
    private static boolean[] blockedFlags = new boolean[]{true, true, true, true};
    /**
     * Counts buildChoices slots in phase 7; phase 5 also adds the number of affordable slots to it, and
     * phase 7 overwrites that total.
     */
    private static int availableCount = 0;
    /**
     * Number of buildChoices entries that are not -1, recomputed every frame; in the build menu this
     * index is the first page's cancel entry.
     */
    private static int optionCount = 4;
    private static int cameraLimit = 9;
    //一个类的当前对象
    private static int buildType = -1;
    /**
     * A permutation of 0..4; buildChoices holds the same five values plus a trailing -1, so it is one
     * entry longer.
     */
    private static int[] defaultBuildChoices = new int[]{0, 4, 1, 3, 2};
    /**
     * Build choices per slot, where -1 marks an empty slot; values index Table.costs and become
     * buildType.
     */
    private static int[] buildChoices = new int[]{0, 4, 1, 3, 2, -1};
    /**
     * Only index 0 holds a non-negative value; the other eleven are -1.
     */
    private static int[] rewardTowers = new int[]{5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Number of entries in the phase 8 menu; the last entry, guardMenuSize - 1, is cancel.
     */
    private static int guardMenuSize = 0;
    public static int waveCountdown = -1;
    private static String[] chapterPacks = new String[]{"/10", "/11", "/12", "/13", "/14", "/15", "/16"};
    private static int[][] defaultTable;
    /**
     * Rows starting with 0 sit at indices 0, 1, 3, 6 and 9, exactly where levelChapters is not -1;
     * every other row is {-1, -1}.
     */
    static final int[][] buildingMap = new int[][]{{0, 1}, {0, -1}, {-1, -1}, {0, 5}, {-1, -1}, {-1, -1}, {0, -1}, {-1, -1}, {-1, -1}, {0, -1}, {-1, -1}, {-1, -1}};
    /**
     * Numbers the five used indices 1 to 5 in order (index 6 gives 4) and marks the remaining
     * seven -1.
     */
    private static int[] levelChapters = new int[]{1, 2, -1, 3, -1, -1, 4, -1, -1, 5, -1, -1};
    static int chapterPageCount = 0;
    /**
     * Seven rows, one per chapterPacks entry; every row is the same permutation of 0..5 as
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
    private static int[][] chapterPageEntries = new int[][]{{6, 7, 8, 9, 10, 11, 12, 13}, {6, 7}, {6}, {6, 7}, {6}, {6}, {6, 7}};
    /**
     * The outer index runs 0..6 like chapterPageEntries. The first entry holds eight groups of two or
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
    /**
     * Indexed as [layer][row]; the first value of each row is a sprite index that the tutorialLoadSteps
     * path loads.
     */
    private static int[][][] pathTable;
    private static int[] cellCounts;
    private static byte[][] tileData;
    public static int pageIndex = 0;
    /**
     * Offscreen image the two map layers are pre-rendered into, 24 pixels per tile; drawPage blits
     * it whole.
     */
    private static Image mapImage;
    private static Graphics graphicsTarget;
    private static int hpBarWidth = 10;
    /**
     * Highlighted entry of whichever menu phase is active; each phase sets its own starting value
     * before the menu opens.
     */
    private static int commandCursor = 0;
    public static boolean gameOver = false;
    /**
     * Recomputed by selectAtCursor when nothing is grabbed; in phase 5 it decides whether an
     * empty pick opens the build menu or just resets.
     */
    private static boolean canBuildAtCursor = false;
    private static int lastKillType = -1;
    private static int gainTextTimer = -1;
    static int[] kindKills = new int[10];
    static int animTimer = -1;
    public static int bannerTimer = -1;
    static int waveFlashTimer = 0;
    /**
     * Arrays cannot grow, so at most 100 actors fit here unless the field itself is replaced.
     */
    private static Unit[] objectPool = new Unit[100];
    private static int poolUsed;
    /**
     * scrollX and scrollY carry 8 fractional bits, and drawGridOverlay shifts them right by 8 to
     * get whole units.
     */
    /**
     * Shake offsets in fixed point with 8 fraction bits; readers shift right by 8 to get whole
     * pixels.
     */
    static int scrollX;
    static int scrollY;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Camera position in fixed point with 8 fractional bits, so cameraX >> 8 is the pixel offset.
     */
    public static int cameraX;
    public static int cameraY;
    static int[] viewRect = new int[4];
    private static int[] laneOffsets = new int[4];
    /**
     * Entries 2 and 3 hold the map's pixel width and height multiplied by 256; entries 0 and 1
     * start at zero.
     */
    static int[] mapBounds = new int[4];
    static int mapWidth;
    static int mapHeight;
    private static int cellCols;
    private static int cellRows;
    /**
     * Per-cell bytes for the current map, read from level pack entry 6; defaultStates keeps an
     * untouched copy.
     */
    static byte[] mapCells;
    static byte[] soundPcmB;
    static byte[] defaultStates;
    /**
     * Two outer slots whose inner byte arrays start null; layerB and layerC have the same shape,
     * and blockGroups starts with four null slots.
     */
    private static byte[][] layerA = new byte[2][];
    private static byte[][] layerB = new byte[2][];
    private static byte[][] layerC = new byte[2][];
    /**
     * Four per-cell tables, recreated at step 72 with every entry set to -1.
     */
    /**
     * Four groups of cell indices, with -1 marking free slots at the end of each.
     */
    private static int[][] blockGroups = new int[4][];
    private static int blockCount;
    /**
     * Four slots, the same count as defenders, spawnPointActive, columnHasNewLevel, blockedFlags and the
     * three lane arrays.
     */
    static Unit[] enemies = new Unit[4];
    static boolean[] spawnPointActive = new boolean[4];
    static Unit[] defenders = new Unit[4];
    /**
     * Indexed by a worker's params[0] in phase 5; a non-null entry there stops the spawn menu from
     * opening.
     */
    /**
     * Slots referenced by type 27 units; guardCount is lowered when purgeDead frees one.
     */
    static Unit[] entities = new Unit[3];
    static int spawnPointCount;
    static int buildingCount;
    static int guardCount;
    static Unit castleUnit;
    static int buildPhase = 0;
    static int buildMode = 0;
    static int fightPhase = 0;
    /**
     * elapsedTicks must reach this count before key 16 can revive the hero during buildPhase 1.
     */
    static int continueCount = 0;
    static int elapsedTicks = 0;
    static int trapCount = 0;
    static boolean canPlace = false;
    static boolean rightPressed = false;
    static boolean spritesDirty = false;
    static boolean downPressed = false;
    static int countdownMs = -1;
    static int idleLimit = 3000;
    /**
     * Level being played; starting a game splits it into boardRow = levelIndex % 3 and
     * boardColumn = levelIndex / 3.
     */
    static int levelIndex;
    /**
     * Level stored as the continue point, read from SaveLayout.CONTINUE_OFFSET; main menu item 103
     * starts this level.
     */
    private static int continueLevel;
    /**
     * Row 0..2 on the level board; it also selects the info text and the level that is started.
     */
    private static int boardRow;
    /**
     * Column 0..3 on the level board.
     */
    private static int boardColumn;
    /**
     * Loaded from save byte 5 and cycled 0, 1, 2 by item 28; a new game sets it to 1 when
     * askSkill is on.
     */
    /**
     * Highlighted row 0..2 of updateDifficultyMenu, wrapping at both ends.
     */
    static int skillLevel;
    static int chapterIndex;
    /**
     * True once a continue point exists, either from a save record longer than the minimum or
     * after one is stored; it swaps main menu item 104 for 103.
     */
    static boolean hasContinue = false;
    static boolean continueGame = false;
    private static Panel activeMenu = null;
    public static Unit hero;
    public static Unit grabbedPlatform;
    private static int cooldown = 0;
    private static boolean panRequested = false;
    private static int panStep = 24;
    private static boolean smoothPanX = false;
    private static boolean smoothPanY = false;
    /**
     * Preview layout shown while loading into gameplay, or -1 while none has been picked.
     */
    private static int tipIndex = -1;
    private static Panel cursorSprite;
    private static Panel hudRight;
    private static Panel previewPanel;
    /**
     * Cycles 0, 1, 2 to offset the animation frame of the highlighted grid cell.
     */
    private static int blinkTick;
    /**
     * Grid entry whose preview is currently loaded.
     */
    private static int gridIndex;
    /**
     * Grid entry waiting to become the preview, or -1 when nothing is pending.
     */
    private static int pendingGridIndex;
    /**
     * Set by the start menu: 0 fills the grid from towerPreviews and towerGuideItems, 1 from enemyPreviews and
     * enemyGuideItems.
     */
    private static int guideKind;
    /**
     * Preview table, defaulting to towerPreviews; each row holds the sprite slot, the sprite source
     * and the animation to play.
     */
    /**
     * Either towerPreviews or enemyPreviews; column 0 of a row is a sprite slot released when the preview
     * changes, column 2 is a base animation frame.
     */
    private static int[][] previewTable;
    public static boolean hudDirty = false;
    private static Panel menuPanel;
    private static Panel resultPanel;
    private static Panel buttonC;
    private static Panel buttonD;
    private static Panel buttonE;
    private static Panel buttonF;
    static int waveBannerState = -1;
    /**
     * Millisecond countdown for the intro banner, decreased by frameDelta; -1 means finished.
     */
    static int waveBannerTimer = -1;
    /**
     * Horizontal position of the sliding direction banner; -1 means hidden.
     */
    private static int directionBannerX = -1;
    private static boolean directionBannerReturning = false;
    static boolean gridOverlayOn = false;
    private static boolean slideForward = false;
    private static int slideX = 0;
    private static Panel leftArrow;
    private static Panel rightArrow;
    private static int animFrame = 0;
    /**
     * Fixed when the class loads at 45 pixels above the bottom edge, e.g. 275 on a 320-pixel-high
     * screen.
     */
    /**
     * X position of the scrolling info text; it drops by 2 each frame and returns to screenWidth -
     * 45 once it passes -tickerWidth.
     */
    private static int tickerX = Screen.SCREEN_HEIGHT - 45;
    private static String infoText = "";
    /**
     * Extent of the current info text, taken from Sprite.measure() after the text is set, so the
     * ticker resets only after the whole text has scrolled off.
     */
    private static int tickerWidth = 0;
    /**
     * Value counted up on the results screen toward levelScore and drawn after text 145.
     */
    /**
     * Score value on screen while the results count up toward levelScore.
     */
    private static int shownScore = 0;
    /**
     * An instance field, unlike almost everything else here, so each GameScreen object keeps its
     * own copy; rankingsPage, screenPaused and pausedSound behave the same way.
     */
    private boolean inputHandled = false;
    /**
     * Current vertical offset of the sliding results frame; slideTarget is where the slide stops.
     */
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
    public static int levelCount = 12;
    public static int rankCount = 10;
    /**
     * Sized once at class load as 10 * 12 = 120; rankWaves and rankLives use rankCount *
     * levelCount, also 120. Assigning new values to levelCount or rankCount later does not resize
     * any of the three.
     */
    /**
     * Parallel per-level tables of rankCount rows each; insertScore writes a new row above any
     * row with a lower A value.
     */
    private static int[] rankScores = new int[10 * levelCount];
    private static int[] rankWaves = new int[rankCount * levelCount];
    private static int[] rankLives = new int[rankCount * levelCount];
    /**
     * Rankings page index, wrapping between 0 and levelCount - 1.
     */
    private int rankingsPage = 0;
    /**
     * Equal to slideRunning while a rankings page slide is running.
     */
    private static int slideState;
    private static int cursorSlot = 0;
    private static int slideRunning = 1;
    private static boolean newHighScore = false;
    private static int backgroundIndex;
    /**
     * Message 4 clears it and message 5 sets it in states 1 and 15. While a full redraw is pending
     * and this is false, gameplay pauses.
     */
    private static boolean suspended;
    private static boolean askSkill;
    private static Image[] iconImages;
    public static Sprite[] sprites;
    private static byte[] levelRecords;
    private static String messageText;
    private static short[] aboutLines;
    /**
     * Lets static screens paint only once: painting clears it, and GameCanvas.fullRedraw forces
     * another pass.
     */
    /**
     * Set whenever a handler changes what it shows; the draw modes that test it repaint their full
     * background only while it or forceRedraw is set.
     */
    private static boolean needsRedraw;
    private static boolean fontItalic;
    static int fpsFrameCount;
    private static int fps;
    private static long lastFpsTime;
    /**
     * Every unit slot up to entityCount; null slots are skipped by the tick loop.
     */
    public static Unit[] activeEntities;
    public static int entityCount;
    /**
     * Units that run think() this frame, capped at 399 entries.
     */
    public static Unit[] thinkingUnits = new Unit[400];
    public static int thinkingCount;
    /**
     * Alerted units this frame, capped at 30; the level picker clears their alertTimer before
     * switching levels.
     */
    public static Unit[] alertedEntities = new Unit[30];
    public static int alertedCount;
    /**
     * The number of towers (isTowerType) that thought this frame,
     * rebuilt from 0 every frame.
     */
    private static int towerCount;
    /**
     * Number of type 18 units that thought this frame.
     */
    private static int archerCount;
    /**
     * Draw list rebuilt each frame with at most 199 entries; the phase 5 pick also scans it, so
     * the pick follows draw order.
     */
    private static Unit[] drawList = new Unit[200];
    private static int drawCount;
    public static Unit[] enemySprites = new Unit[4];
    public static int enemyCount;
    public static Unit[] actors = new Unit[5];
    public static int actorCount;
    /**
     * Holds at most 150 entries, because parseLevelData drops any type-16 record beyond that.
     */
    public static Level[] waveEntries;
    public static int waveEntryCount;
    private static int gold;
    /**
     * Value of field 4 of the type-80 record, kept so that a restart can refill gold from it.
     */
    private static int startGold;
    /**
     * Final result that the results screen counts up to and that insertScore records.
     */
    private static int levelScore;
    /**
     * The first four entries come from the type-80 record, and a full unload zeroes five.
     */
    public static int[] stats = new int[5];
    public static int livesLost = 0;
    public static int leakFlash = 0;
    public static int ammoC = 0;
    /**
     * Set by markDead and cleared by purgeDead; tells purgeDead that the list needs compacting.
     */
    private static boolean purgePending;
    /**
     * Guards start() and stop() so that each takes effect only once per start/stop pair.
     */
    private boolean screenPaused = false;
    /**
     * Sound that was playing on channel 0 when start() stopped it, or -1 if none was.
     */
    private int pausedSound = -1;
    /**
     * Menu choice stored by stop() and applied by render() on the next redraw; -1 means there is
     * nothing pending.
     */
    private static int restoredChoice = -1;
    private static int[] shakeState = new int[7];
    private static Image overlayImage = null;
    /**
     * Frames counted since ammoC reached 5; at 180 both values return to 0.
     */
    private static int flashCounter = 0;
    private static boolean cheatEnabled;
    /**
     * Position in menuCheatCode reached by the keys typed so far on the main menu.
     */
    /**
     * Number of keys of unlockAllCode matched so far.
     */
    private static int cheatIndex = 0;
    /**
     * Holds the same six values as unlockAllCode, but the two are separate array objects, so writing
     * to one leaves the other unchanged.
     */
    /**
     * Key sequence matched on the main menu; only its length and entries are read here.
     */
    private static int[] menuCheatCode = new int[]{8, 14, 13, 14, 9, 9};
    private static int[] unlockAllCode = new int[]{8, 14, 13, 14, 9, 9};
    /**
     * Progress into winCode; the other step fields track their own sequences in the same way.
     */
    private static int winCodeStep = 0;
    private static int goldCodeStep = 0;
    private static int modeCodeStep = 0;
    private static int[] winCode = new int[]{7, 9, 13, 15};
    private static int[] goldCode = new int[]{13, 15, 15, 13};
    private static int[] modeCode = new int[]{9, 7, 7, 9};
    private static int fpsCodeStep = 0;
    private static int heapCodeStep = 0;
    /**
     * Paired with heapCode by index; only index 3 differs between the two (15 wide, 12 high).
     */
    /**
     * Read as a key sequence, like heapCode; completing it toggles showFps.
     */
    private static int[] fpsCode = new int[]{7, 9, 17, 15};
    private static int[] heapCode = new int[]{7, 9, 17, 12};
    private static boolean boxVisible = false;
    private static boolean showFps = false;
    private static boolean showHeap = false;
    /**
     * Progress into pickerCode, whose completion opens the wave picker.
     */
    private static int pickerCodeStep = 0;
    private static int[] pickerCode = new int[]{9, 13, 7, 13, 9};
    /**
     * Level highlighted in the picker, kept within 0 to Level.maxLevel inclusive.
     */
    private static int pickerWave = 0;
    private static boolean wavePickerOpen = false;
    /**
     * One byte per map cell, sized gridCols by gridRows at step 72.
     */
    /**
     * One byte per 24-pixel grid cell in row-major order, gridCols cells per row; 0 means no
     * overlay sprite.
     */
    private static byte[] occupancy = null;
    private static int gridCols = 0;
    private static int gridRows = 0;
    private static int elapsedTime;
    /**
     * Toggled by key 18 in gameplay; true goes with hint 105 and false with hint 102.
     */
    /**
     * While true, enemy updates and the intro and direction banners are skipped, and menus close
     * with hint 105 instead of 102.
     */
    public static boolean wavesHeld;
    private static boolean auxFlag;
    private static boolean extraFlag = false;
    private static int[] gameStages = levelLoadSteps;
    /**
     * Compared by reference, not by content, against startupSteps, levelLoadSteps, levelUnloadSteps,
     * tutorialLoadSteps and tutorialUnloadSteps to choose which loading path and step window run.
     */
    private static int[] loadPlan;
    private static boolean loadComplete;
    private static int[][][] layoutTables;
    private static int[] spareItems;
    private static int[] pauseMenuItems;
    private static int[] reserveItems;
    private static int[][] itemGrid;
    private static int[] soundPromptItems;
    private static int[] pageData;
    /**
     * Index of the highlighted item in menuItems; several menus copy it into a savedCursors slot
     * when they are left.
     */
    private static int cursorIndex;
    /**
     * Set together with each menu choice: 5 for most screen changes, 1 when a level starts and 2
     * when a prompt opens.
     */
    private static int pendingCommand;
    private static int[] unitStatIndices = buildingIndex;
    public static int selectedValue;
    private static int[][] tileTable;
    private static int[][][] frameLayouts;
    private static int[] effectValues;
    static int[] collectedItems = kindKills;
    public static int progress;
    private static int[] cheatCodeD;
    private static int[] cheatCodeE;
    private static int idleTicks;
    private static boolean resetFlag;
    private static boolean showHintIcons = false;
    private static boolean pending;
    /**
     * resetState sets this back to 1.
     */
    public static int difficultyLevel;
    /**
     * Unit the phase 6 and 8 menus act on, chosen by the scan in phase 5; it may be null, or a
     * unit of neither soldier nor worker type.
     */
    public static Unit pickedUnit;
    static int enemiesCount;
    static int defendersCount;
    static int entitiesCount;
    public static Unit cursorUnit;
    private static Unit[] extraActors;
    private static int extraActorCount;
    public static int enemyListCount;
    private static boolean flagS;
    private static boolean flagU;
    private static int[] extraIds;
    public static int subMode;
    public static int nextMode;
    private static int[] itemSource;
    /**
     * First visible entry of the grid list; it is kept so that cursorIndex stays within
     * scrollOffset .. scrollOffset + visibleRows - 1.
     */
    private static int scrollOffset;
    private static int itemCount;
    /**
     * Used by the grid handler as the number of entries visible at one time.
     */
    private static int visibleRows;
    public static int codeMaxSreoids;
    private static int[] unitTable;
    public static int screenState;
    private static boolean paused;
    private static boolean muted;
    private static int[] tileIds = null;
    private static int[] slotValues;
    private static boolean mapDirty;
    private static int[][][] waveTable;
    private static int[] routeX;
    private static int[] routeY;
    private static int[][] cellGrid;
    private static int[] spawnOrder;
    /**
     * Picking in phase 5 runs only while this is 0; it is set to 18 after one pick and reset to 0
     * by selectAtCursor, so each entry into phase 5 picks once.
     */
    private static int pickLatch;
    /**
     * Cancel entry of the build menu's second page, used in place of optionCount when the cursor is
     * past the first page.
     */
    // The back button of the build bar's second page, one past its last option (buildChoices[5]).
    private static int backIndex = 7;
    private static int[][] slotGrid;
    static Unit base;
    private static int actionMode;
    private static boolean initialized;
    private static boolean resumed;
    public static boolean checkLiveEnemies;
    private static int[] tileCache = null;
    private static int[] buildSlots;
    private static int[] tileLinks;
    private static String[] labels;
    private static int[][] levelTable;
    private static int[] baseTable;
    private static int[] bonusTable;
    public static int selectedIndex;
    private static int[] neighbors;
    private static int[] directionOffsets = dirOffsets;
    private static short[] pathBackup = collisionMap;
    /**
     * Number of valid entries in pathBackup; it is set just before a path search so the walker's
     * route can be put back afterwards.
     */
    private static int pathBackupLength;
    // 0 = unknown, 1 = blocked, 2 = free
    static int[] placementCache;
    /**
     * Unit that the range ring and the menu states 6 and 8 draw around; state 8 reads it without a
     * null check.
     */
    public static Unit selectedUnit;
    private static boolean[] slotFlags;
    private static int nextPageIndex;
    private static int prevPageIndex;
    /**
     * Option values shown in the build bar; -1 marks an empty slot, and slots are filled front to
     * back by addBuildOption.
     */
    private static int[] buildOptions;
    /**
     * Maps an item index to the option value copied into buildOptions.
     */
    private static int[] availableItems;
    private static String[] messages;
    private static int pageCount;
    private static int[][] mapResourceIds = cellSheets;
    private static int[][] pageRecordIds = chapterPageEntries;
    /**
     * Text ids per chapter and page, read as [chapter][page] in drawPage.
     */
    private static int[][][] pageTextIds = tileGrid;
    private static int[][] layerDataIds = frameTable;
    /**
     * Per page up to 200 records of [sheet index, frame, x, y, extra], filled by loadPageSprites
     * and drawn by drawPage.
     */
    private static int[][][] pageSprites;
    private static int[] pageSpriteCounts;
    private static byte[][] layerData;
    private static Graphics mapGraphics;
    private static int textColor;
    public static boolean menuDirty;
    private static int lastKilledType;
    /**
     * Set to 1850 for the stage bonus and to 370 for every other kill.
     */
    private static int rewardTimer;
    /**
     * One counter per rewarded enemy type, in the order the cases of onUnitKilled list them.
     */
    static int[] killCounts;
    private static int layerWidth;
    private static int layerHeight;
    /**
     * One byte per grid cell, row-major with width mapWidth; 0, 1 and 32 count as buildable, 16 as
     * a tower, and 4 is written only while a placement is being tested.
     */
    static byte[] tiles;
    private static byte[][] layerHeaders = layerA;
    private static byte[][] layerTiles = layerB;
    private static byte[][] layerFlags = layerC;
    static Unit[] walkers;
    static int walkerCount;
    static int gameMode;
    private static int chapter;
    public static Unit cursor;
    private static Panel menuAnimation;
    private static Panel rangeAnimation;
    private static Image[] icons;
    public static Unit[] liveEnemies;
    public static int liveEnemyCount;
    private static int money;
    private static int score;
    private static int[] gemSlots;
    public static boolean selectionActive;
    private static int[] viewBounds = laneOffsets;
    private static Panel activePanel;
    private static int[] menuIdsB;
    private static int[] menuIdsD;
    private static int[] menuIdsC;
    private static int dialogIndex;
    private static String[] textTable;
    private static int[][] slotTable;
    private boolean hasUnlocks = false;



    static {
        // Tables built during class setup but never stored.
        int[] iconIds = {35, 37, 30, 1, 31, 32, 0, 33, 36, 39};
        int[] slotIds = {3, 40, 0, 4, 41, 0, 2, 42, 43, 44, 0, 38};
        int[] directionIds = {22, 21, 20, 23};
        int[] loadPlan = {10, 12, 80};
        (new int[1])[0] = 82;
        int[] frameIds = {64, 65, 66, 53};
        int[] rangeIds = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 29};
        int[] pairIds = {6, 7};
        int[] orderIds = {0, 4, 1, 3, 2, 5};
    }


    /**
     * Records nextState as the pending state and raises stateChangePending, without touching
     * currentState. A second call before the first request is taken up overwrites queuedState, so
     * the earlier request is lost: queueState(4) then queueState(7) leaves 7. The comparison below
     * treats -1 as nothing queued.
     */
    public static void queueState(int nextState) {
        if (queuedState != -1) {
            new StringBuffer().append("Trying to change state to:").append(nextState);
            new StringBuffer().append("Next state queued already is:").append(queuedState);
        }

        queuedState = nextState;
        stateChangePending = true;
    }

    /*
     * Runs the game's screen state machine. handleMessage switches on stateId, the current state id, and
     * treats message 0 as entry setup, 1 as the per-tick update, 2 as painting and 3 as teardown,
     * while 4 and 5 clear and set suspended. States share static fields instead of passing data: a menu
     * stores a target state in targetState and a one-shot command in pendingCommand, and the loading state 4 later
     * enters targetState once loading is done. Progress comes from the "Invaders" record into saveData and
     * the progress arrays at startup and goes back out through saveState. Prompt answers arrive as
     * promptAnswered, promptId and currentChoice, where promptId matches the id that was passed to
     * showMessage.
     */
    
    /**
     * Main game canvas; its message handler drives the screen state machine.
     */


    /**
     * Handles one message id per call. Each case tests message itself, so a state that ignores an
     * id does nothing for it.
     */
    private void handleMessage(int message)
    {
        // Wraps the whole dispatch so an exception thrown by any state is caught below and
        // printed, and does not reach the caller.
        try
        {
            switch(stateId)
            {
            // Startup state: message 0 allocates the icon and sprite tables and sets defaults, and
            // the first update moves on to the splash state 2.
            case 1:
                if(message == 0)
                {
                    GameCanvas.setEncoding("UTF-8");
                    iconImages = new Image[8];
                    // Slots are filled by index as needed, and later states check a slot for null
                    // before loading into it.
                    sprites = new Sprite[48];
                    soundOn = false;
                    vibrationOn = true;
                    suspended = false;
                    backgroundIndex = 0;
                }
                if(message == 1)
                    queueState(2);
                if(message == 4)
                    suspended = false;
                if(message == 5)
                    suspended = true;
                break;

            case 2:
                // Splash state: loads the logo, keeps a copy of the default building map and reads
                // saved progress.
                if(message == 0)
                {
                    // The pack stays open only while the logo sprite is built, and is closed right
                    // after.
                    GameCanvas.openPack("/4");
                    sprites[0] = createSimpleSprite(0, 1, true, true, 0);
                    GameCanvas.closePack();
                    // The copy is taken before the save overwrites buildingMap, so the progress
                    // reset in state 9 can restore these defaults. Rows are two entries wide,
                    // matching the two-byte stride used to read the map from the save.
                    defaultTable = new int[levelCount][2];
                    for(int k = 0; k < buildingMap.length; k++)
                        System.arraycopy(buildingMap[k], 0, defaultTable[k], 0, buildingMap[k].length);

                    byte record[];
                    // A record is accepted only if it exists, is at least SaveLayout.MIN_SIZE
                    // bytes long and starts with byte 1; anything else takes the fresh-save
                    // branch.
                    if((record = GameCanvas.loadRecord("Invaders")) != null && record.length >= SaveLayout.MIN_SIZE && record[0] == 1)
                    {
                        saveData = new byte[SaveLayout.SIZE];
                        saveBackup = new byte[SaveLayout.SIZE];
                        // Copies record.length bytes into buffers of SaveLayout.SIZE, so the
                        // record may be no longer than that; a longer one throws, and the outer
                        // catch ends this message.
                        System.arraycopy(record, 0, saveData, 0, record.length);
                        System.arraycopy(record, 0, saveBackup, 0, record.length);
                        // a longer record also holds the saved continue level
                        if(record.length > SaveLayout.MIN_SIZE)
                        {
                            hasContinue = true;
                            continueLevel = saveData[SaveLayout.CONTINUE_OFFSET];
                        }
                        backgroundIndex = saveData[1];
                        soundOn = false;
                        // Byte 2 holds askSkill and byte 4 holds vibrationOn, each true only for
                        // the value 1.
                        askSkill = saveData[2] == 1;
                        vibrationOn = saveData[4] == 1;
                        backgroundIndex = colOffsets[0];
                        skillLevel = saveData[5];
                        // Bytes 6 through 5 + levelCount hold one building level each.
                        for(int k = 0; k < levelCount; k++)
                            boardStates[k] = saveData[k + 6];

                        for(int k = 0; k < buildChoices.length; k++)
                            buildChoices[k] = saveData[SaveLayout.BUILD_CHOICES + k];

                        // A stored difficulty of 1 is raised to 2; any other value is kept as
                        // read.
                        if((difficulty = record[SaveLayout.DIFFICULTY_OFFSET]) == 1)
                            difficulty = 2;
                        for(int k = 0; k < rankScores.length; k++)
                        {
                            // Texture A entries are 16-bit little-endian pairs, masked with 0xff
                            // so signed bytes do not sign-extend: the bytes 0x34 and 0x12 give
                            // 0x1234 = 4660. Textures B and C take one byte per entry.
                            rankScores[k] = saveData[SaveLayout.RANK_SCORES + (k << 1)] & 0xff | (record[SaveLayout.RANK_SCORES + (k << 1) + 1] & 0xff) << 8;
                            rankWaves[k] = saveData[SaveLayout.RANK_WAVES + k];
                            rankLives[k] = saveData[SaveLayout.RANK_LIVES + k];
                        }

                        for(int k = 0; k < buildingMap.length; k++)
                        {
                            // Each map row takes two bytes, so row 3, column 1 reads
                            // BUILDING_OFFSET + 7.
                            for(int n = 0; n < buildingMap[k].length; n++)
                                buildingMap[k][n] = saveData[SaveLayout.BUILDING_OFFSET + (k << 1) + n];
                        }

                        for(int k = 0; k < enemyKnown.length; k++)
                            enemyKnown[k] = saveData[SaveLayout.ENEMY_KNOWN + k];

                        for(int k = 0; k < towerKnown.length; k++)
                            towerKnown[k] = saveData[SaveLayout.TOWER_KNOWN + k];

                    } else
                    {
                        // Without a valid record, askSkill starts on and empty buffers are
                        // written out at once through saveState. dataSaved stays false, which
                        // keeps reset item 58 hidden.
                        askSkill = true;
                        saveData = new byte[SaveLayout.SIZE];
                        saveBackup = new byte[SaveLayout.SIZE];
                        saveState();
                        dataSaved = false;
                    }
                    needsRedraw = true;
                    // Sets up two palettes at levels 200 and 50, the same values the loading state
                    // applies again.
                    Sprite.allocatePalettes(2);
                    Sprite.setPaletteLevel(0, 200);
                    Sprite.setPaletteLevel(1, 50);
                }
                // Once elapsedTime passes 2000, the loading screen runs with startupSteps.
                if(message == 1 && elapsedTime > 2000)
                {
                    loadPlan = startupSteps;
                    queueState(4);
                }
                // Paints the black screen with the centred logo once; needsRedraw stops repeats
                // until a full redraw is requested.
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    GameCanvas.setColor(0);
                    drawFrame(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    sprites[0].paintFrame(GameCanvas.graphics, 0, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    needsRedraw = false;
                }
                break;

            // Prompt state: shows prompt 12 on entry, applies its answer on the next update and
            // then opens the title screen.
            case 3:
                if(message == 0)
                {
                    setHints(-1, -1, false);
                    showMessage(12, 0, false);
                    active = true;
                }
                if(message == 1)
                {
                    if(promptAnswered)
                    {
                        promptAnswered = false;
                        // Answer to prompt 12: choice 1 turns soundOn on and any other choice turns
                        // it off, and both cases save. Without an answer the flag is left as it
                        // is.
                        if(promptId == 12)
                            if(currentChoice == 1)
                            {
                                soundOn = true;
                                saveState();
                            } else
                            {
                                soundOn = false;
                                saveState();
                            }
                    }
                    // Runs on every update, whether or not an answer came, so this state lasts a
                    // single update.
                    queueState(5);
                }
                if(message == 2)
                {
                    drawImageAt(iconImages[0], 0, 0, 20);
                    drawLabel(1, 0, copyString(text(37)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                }
                break;

            // Loading screen: resets the progress, prepares a unit preview when gameplay is next,
            // and enters targetState once loading reports done.
            case 4:
                if(message == 0)
                {
                    setHints(-1, -1, false);
                    // finished starts out true here, so the exit check below waits only on
                    // loadComplete.
                    loadComplete = false;
                    finished = true;
                    aboutTextY = 0;
                    loadStep = 0;
                    applyPalette(0, 200);
                    applyPalette(1, 50);
                    stopMusic();
                    needsRedraw = true;
                    // Previews are prepared only when the load leads into gameplay, state 15.
                    if(targetState == 15)
                    {
                        // A pending nextTipIndex wins and is used up. Otherwise a preview already in
                        // tipIndex is kept, and only when none exists is one derived from
                        // levelIndex.
                        if(nextTipIndex != -1)
                        {
                            tipIndex = nextTipIndex;
                            nextTipIndex = -1;
                        } else
                        if(tipIndex == -1)
                        {
                            // Levels 1, 4, 7 and 9 have fixed previews 6, 7, 7 and 8; any other
                            // level falls through to the random pick.
                            switch(levelIndex)
                            {
                            case 1:
                                tipIndex = 6;
                                break;
                            case 4:
                            case 7:
                                tipIndex = 7;
                                break;
                            case 9:
                                tipIndex = 8;
                                break;
                            default:
                                break;
                            }
                            // otherwise pick a random enabled preview
                            while(tipIndex == -1)
                            {
                                // Keeps drawing random indices until one with towerKnown == 1
                                // comes up, so at least one entry must be 1 for the loop to end.
                                tipIndex = GameCanvas.random(0, towerKnown.length - 1);
                                if(towerKnown[tipIndex] == 1)
                                    break;
                                tipIndex = -1;
                            }
                        }
                        int layout = tipIndex;
                        // Falls back to towerPreviews when no table is set; the teardown after a load
                        // from gameplay sets it back to null.
                        if(previewTable == null)
                            previewTable = towerPreviews;
                        int spriteIndex = previewTable[layout][0];
                        // Each sprite slot is built only once, from pack "/7", with column 1 of
                        // the layout row as its source and the slot index used for the marker cost
                        // and the sprite lookup.
                        if(sprites[spriteIndex] == null)
                        {
                            GameCanvas.openPack("/7");
                            sprites[spriteIndex] = createSprite(previewTable[layout][1], 0, getLayerValueMode(spriteIndex), getLayerValue(spriteIndex), true, true, false, spriteIndex);
                            GameCanvas.closePack();
                        }
                    }
                    // Only the two known stage tables get a 5-step range, 79 to 84 or 80 to 85.
                    // Any other loadPlan leaves loadFirstStep at 0 and the bar uses a range of 100.
                    loadFirstStep = 0;
                    if(loadPlan == levelUnloadSteps)
                    {
                        loadFirstStep = 79;
                        loadLastStep = 84;
                    } else
                    if(loadPlan == tutorialUnloadSteps)
                    {
                        loadFirstStep = 80;
                        loadLastStep = 85;
                    }
                    loadStep = loadFirstStep;
                }
                if(message == 3)
                {
                    // Teardown drops the stage table and the logo sprite. The preview choice is
                    // cleared only when queuedState is 15, so other loads keep it.
                    loadPlan = null;
                    if(sprites[0] != null)
                        sprites[0] = null;
                    if(queuedState == 15)
                    {
                        previewTable = null;
                        tipIndex = -1;
                    }
                }
                if(message == 1)
                {
                    // Runs one loading step per update. changeState is called before targetState is
                    // reset, so it still receives the stored target.
                    runLoadStep();
                    if(finished && loadComplete)
                    {
                        queueState(targetState);
                        finished = false;
                        targetState = -1;
                    }
                }
                if(message == 2)
                {
                    // Between full redraws only the band around the bar is refilled.
                    if(!needsRedraw && !GameCanvas.fullRedraw)
                    {
                        fillRect(0, UnitList.BAR_Y - 20, Screen.WIDTH, Screen.HEIGHT - UnitList.BAR_Y + 50);
                    } else
                    {
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    }
                    // Shows the logo while it is still loaded, and text 17 above the bar once it
                    // has been dropped.
                    if(sprites[0] != null)
                    {
                        GameCanvas.setColor(0);
                        drawFrame(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        sprites[0].paintFrame(GameCanvas.graphics, 0, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    } else
                    {
                        GameCanvas.setColor(0);
                        drawFrame(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        sprites[1].setPalette(0);
                        sprites[1].drawString(GameCanvas.graphics, copyString(text(17)), Screen.WIDTH >> 1, UnitList.BAR_Y, 33);
                    }
                    // loading bar
                    GameCanvas.setColor(0);
                    drawFrame(UnitList.BAR_X, UnitList.BAR_Y, UnitList.BAR_WIDTH, 28);
                    GameCanvas.setColor(2039583);
                    drawFrame(UnitList.BAR_X + 7, UnitList.BAR_Y + 7, UnitList.BAR_WIDTH - 14, 14);
                    // Bar width is BAR_WIDTH * (loadStep - loadFirstStep + 1) / range, capped at
                    // BAR_WIDTH. With loadFirstStep 79, loadLastStep 84 and loadStep 81 this gives
                    // 3/5 of the bar, and the fill is inset 7 px on each side like the track.
                    int range = 100;
                    if(loadFirstStep > 0)
                        range = loadLastStep - loadFirstStep;
                    int barWidth;
                    if((barWidth = UnitList.BAR_WIDTH * (loadStep - loadFirstStep + 1) / range) > UnitList.BAR_WIDTH)
                        barWidth = UnitList.BAR_WIDTH;
                    GameCanvas.setColor(413329);
                    drawFrame(UnitList.BAR_X + 7, UnitList.BAR_Y + 7, barWidth - 14, 14);
                    // The preview is painted once per full redraw, only when loading into
                    // gameplay, using the tipIndex picked on entry.
                    if(targetState == 15 && (needsRedraw || GameCanvas.fullRedraw))
                    {
                        int layout = tipIndex;
                        int spriteIndex = previewTable[layout][0];
                        int previewX = UnitList.PREVIEW_X;
                        int offsetY = 0;
                        // Layouts at or beyond unitStatIndices.length are wide previews without a
                        // stat panel. Layouts 6 and 8 are moved a further 100 px left and 50 px
                        // down, with their text placed to the right.
                        if(layout >= unitStatIndices.length)
                            previewX = UnitList.PREVIEW_X_WIDE;
                        if(layout < unitStatIndices.length)
                        {
                            offsetY = 5;
                            sprites[10].paintAnimFrame(GameCanvas.graphics, 41, 0, previewX, UnitList.PREVIEW_Y, 0);
                        } else
                        if(layout != 6 && layout != 8)
                        {
                            sprites[10].paintAnimFrame(GameCanvas.graphics, 41, layout - 5, previewX, UnitList.PREVIEW_Y_WIDE, 0);
                        } else
                        {
                            sprites[10].paintAnimFrame(GameCanvas.graphics, 41, layout - 5, previewX - 100, UnitList.PREVIEW_Y_WIDE + 50, 0);
                        }
                        // Layouts 0 and 2 share frame 2 of sprite 17 as their base, layouts 1, 3
                        // and 4 each get their own frame, and other layouts get none.
                        if(layout != 0 && layout != 2)
                        {
                            if(layout == 1)
                                sprites[19].paintFrame(GameCanvas.graphics, 38, previewX, UnitList.PREVIEW_Y + 6, 0);
                            else
                            if(layout == 3)
                                sprites[18].paintFrame(GameCanvas.graphics, 120, previewX, UnitList.PREVIEW_Y, 0);
                            else
                            if(layout == 4)
                                sprites[16].paintFrame(GameCanvas.graphics, 15, previewX, UnitList.PREVIEW_Y + 13, 0);
                        } else
                        {
                            sprites[17].paintFrame(GameCanvas.graphics, 2, previewX, UnitList.PREVIEW_Y + offsetY, 0);
                        }
                        // The unit animation comes from column 2 of the layout row; layout 4 is
                        // drawn 8 px lower than the others.
                        if(layout < unitStatIndices.length)
                        {
                            if(layout == 4)
                                sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, previewTable[layout][2], 0, previewX, UnitList.PREVIEW_Y + 5 + 8, 0);
                            else
                                sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, previewTable[layout][2], 0, previewX, UnitList.PREVIEW_Y + 5, 0);
                        } else
                        if(layout != 6 && layout != 8)
                        {
                            sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, previewTable[layout][2], 0, previewX, UnitList.PREVIEW_Y + 5, 0);
                        } else
                        {
                            sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, previewTable[layout][2], 0, previewX - 100, UnitList.PREVIEW_Y + 5 + 50, 0);
                        }
                        if(layout < unitStatIndices.length)
                        {
                            // stat bars, each clipped to its value
                            sprites[10].paintFrame(GameCanvas.graphics, 97, previewX, UnitList.PREVIEW_Y, 0);
                            int statX = previewX + 75;
                            int statY = UnitList.PREVIEW_Y - 27;
                            int firstStat;
                            // Layout 0 shows stat 24 divided by 4. The others scale stat 24 by (10
                            // + s) / (10 * s), with s read at offset 180: stat 24 = 10 and s = 5
                            // give 10 * 15 / 50 = 3. An s of 0 throws, and the outer catch ends
                            // the paint.
                            if(layout == 0)
                                firstStat = UnitData.stats[unitStatIndices[layout] + 24] / 4;
                            else
                                firstStat = UnitData.stats[unitStatIndices[layout] + 24] * (10 + UnitData.stats[unitStatIndices[layout] + 180]) / (10 * UnitData.stats[unitStatIndices[layout] + 180]);
                            int secondStat = UnitData.stats[unitStatIndices[layout] + 120];
                            int thirdStat = UnitData.stats[unitStatIndices[layout] + 132];
                            int fourthStat = UnitData.stats[unitStatIndices[layout] + 138];
                            // Each bar is 60 px at full value. The first stat is scaled against 20
                            // and the other three against 200, so a second stat of 100 draws 30
                            // px.
                            fillRect(statX, statY, firstStat * 60 / 20, 10);
                            sprites[10].paintFrame(GameCanvas.graphics, 98, previewX, UnitList.PREVIEW_Y, 0);
                            fillRect(statX, statY + 17, secondStat * 60 / 200, 10);
                            sprites[10].paintFrame(GameCanvas.graphics, 98, previewX, UnitList.PREVIEW_Y, 0);
                            fillRect(statX, statY + 34, thirdStat * 60 / 200, 10);
                            sprites[10].paintFrame(GameCanvas.graphics, 98, previewX, UnitList.PREVIEW_Y, 0);
                            fillRect(statX, statY + 51, fourthStat * 60 / 200, 10);
                            sprites[10].paintFrame(GameCanvas.graphics, 98, previewX, UnitList.PREVIEW_Y, 0);
                            fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        }
                        sprites[1].setPalette(0);
                        sprites[1].setSpacing(3);
                        String name;
                        String description;
                        // Names start at text id 91 and descriptions at 159. Layouts up to 5 index
                        // them through unitStatIndices, and higher layouts use the layout number
                        // itself.
                        if(layout <= 5)
                        {
                            name = text(91 + unitStatIndices[layout]);
                            description = text(159 + unitStatIndices[layout]);
                        } else
                        {
                            name = text(layout + 91);
                            description = text(layout + 159);
                        }
                        int textWidth = UnitList.TEXT_WIDTH;
                        int nameY = UnitList.TITLE_Y;
                        int nameX = UnitList.TITLE_X;
                        int textY = UnitList.TEXT_Y;
                        int maxLines = 10;
                        if(layout >= unitStatIndices.length)
                        {
                            textWidth = UnitList.TEXT_WIDTH_WIDE;
                            nameY = UnitList.TITLE_Y_WIDE;
                            nameX = UnitList.TITLE_X_WIDE;
                            textY = UnitList.TEXT_Y_WIDE;
                            maxLines = 15;
                        }
                        // Layouts 6 and 8 are wrapped 100 px narrower because their image sits to
                        // the left of the text.
                        short[] lines = sprites[1].wrapText(description, textWidth, false);
                        if(layout == 6 || layout == 8)
                            lines = sprites[1].wrapText(description, textWidth - 100, false);
                        String displayText = copyString(description);
                        if(layout != 6 && layout != 8)
                        {
                            // Subtraction binds tighter than the shift, so (WIDTH - textWidth) >>
                            // 1 centres the block. Layout 7 starts 15 px lower, and layouts 6 and
                            // 8 move 102 px right and 40 px up.
                            if(layout == 7)
                                sprites[1].drawTextBlock(GameCanvas.graphics, displayText, lines, Screen.WIDTH - textWidth >> 1, textY + 15, 0, maxLines, 6, -1);
                            else
                                sprites[1].drawTextBlock(GameCanvas.graphics, displayText, lines, Screen.WIDTH - textWidth >> 1, textY, 0, maxLines, 6, -1);
                        } else
                        {
                            sprites[1].drawTextBlock(GameCanvas.graphics, displayText, lines, (Screen.WIDTH - textWidth >> 1) + 102, textY - 40, 0, maxLines, 6, -1);
                        }
                        // Titles use palette 3; layouts 6 and 8 place the name beside their image,
                        // and every other layout places it at the title position plus 10.
                        sprites[1].setPalette(3);
                        if(layout == 6)
                            sprites[1].drawString(GameCanvas.graphics, name, nameX - 43, nameY - 62, 20);
                        else
                        if(layout == 8)
                            sprites[1].drawString(GameCanvas.graphics, name, nameX - 43, nameY - 50, 20);
                        else
                            sprites[1].drawString(GameCanvas.graphics, name, nameX, nameY + 10, 17);
                        needsRedraw = false;
                    }
                }
                break;

            // Title screen: sets up ImageUtil for the screen size on entry, then waits for key 5
            // or 11 to open the main menu.
            case 5:
            {
                if(message == 0)
                {
                    setHints(-1, -1, false);
                    ImageUtil.init(GloftINVD.display, GloftINVD.instance, Screen.WIDTH, Screen.HEIGHT);
                    queueMusic(0, true);
                }
                if(message == 3)
                    iconImages[0] = null;
                if(message == 4)
                    startedSound = -1;
                int key;
                if(message == 1 && ((key = GameCanvas.getAction()) == 5 || key == 11))
                {
                    requestSound(27);
                    queueState(6);
                }
                if(message == 2)
                {
                    drawImageAt(iconImages[0], 0, 0, 20);
                    drawLabel(1, 0, copyString(text(37)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                    // Bit 9 of the clock flips every 512 ms, so prompt 19 shows for half of each
                    // 1024 ms cycle.
                    if((System.currentTimeMillis() & 0x200L) != 0L)
                    {
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawLabel(1, 0, copyString(text(19)), Screen.WIDTH >> 1, UnitList.PROMPT_Y, 3);
                    }
                }
                break;
            }

            // Main menu: builds its items from mainMenuItems and turns the id of the selected item
            // into a target state.
            case 6:
                if(message == 0)
                {
                    setItems(0, mainMenuItems, 9);
                    // When a continue point is saved, item 104 is replaced by 103, which resumes
                    // at continueLevel.
                    if(hasContinue)
                        replaceItem(104, 103);
                    setHints(-1, 0, true);
                    boardRow = 0;
                    needsRedraw = true;
                    // The animated cursor is built only if missing; leaving the menu drops it, so
                    // coming back rebuilds it.
                    if(cursorSprite == null)
                    {
                        (cursorSprite = new Panel()).setSprite(sprites[5]);
                        cursorSprite.setAnimation(1, -1);
                    }
                    // Item 41 depends on ImageUtil.getMode: mode -1 hides it, and modes 0, 1 and 2
                    // replace it with 41, 43 or 42 plus bit 30 (1073741865 is 0x40000029). The
                    // 0xfffffff mask in the checks below strips that bit, so only mode 0 still
                    // matches 41.
                    switch(ImageUtil.getMode())
                    {
                    case -1:
                        hideItem(41, true);
                        break;

                    case 0:
                        replaceItem(41, 1073741865);
                        break;

                    case 1:
                        replaceItem(41, 1073741867);
                        break;

                    case 2:
                        replaceItem(41, 1073741866);
                        break;

                    default:
                        break;
                    }
                    queueMusic(0, true);
                }
                if(message == 3)
                {
                    // Stores the highlighted item in slot 0; the other menus use their own
                    // savedCursors slots.
                    savedCursors[0] = cursorIndex;
                    cursorSprite = null;
                }
                if(message == 4)
                    startedSound = -1;
                if(message == 1)
                {
                    if(promptAnswered)
                    {
                        // Exit prompt 20 answered with choice 1 closes the application.
                        promptAnswered = false;
                        if(promptId == 20 && currentChoice == 1)
                        {
                            requestSound(27);
                            GameCanvas.exitApp();
                            break;
                        }
                    } else
                    {
                        // typed key sequence unlocks the cheat
                        int key;
                        // Each key that matches the next code entry advances cheatIndex, and the
                        // last one wraps it to 0, enables the cheat and shows a status line. Any
                        // other key except -1 resets the index, so a wrong key equal to the first
                        // entry still restarts the sequence at 0.
                        if((key = GameCanvas.getAction()) == menuCheatCode[cheatIndex])
                        {
                            if(++cheatIndex == menuCheatCode.length)
                            {
                                cheatIndex = 0;
                                cheatEnabled = true;
                                pendingCommand = 2;
                                setStatusMessage("cheat is enable!!");
                            }
                        } else
                        if(key != -1)
                            cheatIndex = 0;
                        moveSelection();
                        int selectKey;
                        // Keys 18, 5 and 11 select the highlighted item.
                        if((selectKey = GameCanvas.getAction()) == 18 || selectKey == 5 || selectKey == 11)
                            if((menuItems[cursorIndex] & 0xfffffff) == 39)
                            {
                                pendingCommand = 5;
                                // Item 39 leads to state 25 when askSkill is on and to state 7
                                // otherwise.
                                if(askSkill)
                                    targetState = 25;
                                else
                                    targetState = 7;
                                stopMusic();
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 47)
                            {
                                pendingCommand = 5;
                                targetState = 8;
                                savedCursors[2] = 0;
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 104)
                            {
                                // New game: sets skillLevel to 1 and saves when askSkill
                                // is on.
                                if(askSkill)
                                {
                                    skillLevel = 1;
                                    saveState();
                                }
                                // Picks random levels until one has a boardLevels entry other than
                                // -1 and a nonzero boardStates entry, so at least one such
                                // entry must exist.
                                int pick;
                                do
                                {
                                    pick = GameCanvas.random(0, boardLevels.length);
                                } while(boardLevels[pick] == -1 || boardStates[pick] == 0);
                                // Splits the level into row and base: levelIndex 7 gives
                                // boardRow 1 and boardColumn 2.
                                boardRow = (levelIndex = boardLevels[pick]) % 3;
                                boardColumn = levelIndex / 3;
                                pendingCommand = 1;
                                targetState = 15;
                                loadPlan = gameStages;
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 48)
                            {
                                pendingCommand = 5;
                                targetState = 17;
                                savedCursors[3] = 0;
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 41)
                            {
                                pendingCommand = 5;
                                targetState = 26;
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 52)
                            {
                                pendingCommand = 2;
                                showMessage(20, 0, true);
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 103)
                            {
                                // Continue: uses the same split as a new game but takes the level
                                // from continueLevel, sets continueGame and queues no sound.
                                boardRow = (levelIndex = continueLevel) % 3;
                                boardColumn = levelIndex / 3;
                                continueGame = true;
                                pendingCommand = 1;
                                targetState = 15;
                                loadPlan = gameStages;
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 50)
                            {
                                pendingCommand = 5;
                                targetState = 21;
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 44)
                            {
                                pendingCommand = 5;
                                targetState = 24;
                                requestSound(27);
                            }
                    }
                    // Runs on every update after the key checks, whatever was selected.
                    handlePendingCommand(true);
                    if(cursorSprite != null)
                        cursorSprite.update(GameCanvas.frameDelta);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawBackdrop(0);
                    // Draws the item list only while no prompt is open.
                    if(!active)
                    {
                        drawMenuList(UnitList.MENU_Y);
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        break;
                    }
                }
                break;

            case 7:
                updateLevelUnlockMenu(message);
                break;

            // Menu built from moreMenuItems: back key 19 returns to the main menu, and the selectable
            // items lead to states 21, 24, 9 or 17.
            case 8:
                if(message == 0)
                {
                    setItems(2, moreMenuItems, 9);
                    setHints(53, 0, true);
                    needsRedraw = true;
                    queueMusic(7, true);
                }
                if(message == 3)
                    savedCursors[2] = cursorIndex;
                if(message == 1)
                {
                    moveSelection();
                    int key;
                    if((key = GameCanvas.getAction()) != 18 && key != 5 && key != 11)
                    {
                        if(key == 19)
                        {
                            pendingCommand = 5;
                            targetState = 6;
                            requestSound(28);
                        }
                    } else
                    if((menuItems[cursorIndex] & 0xfffffff) == 50)
                    {
                        pendingCommand = 5;
                        targetState = 21;
                        requestSound(27);
                    } else
                    if((menuItems[cursorIndex] & 0xfffffff) == 44)
                    {
                        pendingCommand = 5;
                        targetState = 24;
                        requestSound(27);
                    } else
                    if((menuItems[cursorIndex] & 0xfffffff) == 57)
                    {
                        pendingCommand = 5;
                        targetState = 9;
                        requestSound(27);
                    } else
                    if((menuItems[cursorIndex] & 0xfffffff) == 48)
                    {
                        pendingCommand = 5;
                        targetState = 17;
                        savedCursors[3] = 0;
                        requestSound(27);
                    }
                    handlePendingCommand(true);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawBackdrop(1);
                    if(!active)
                    {
                        drawHeader(getString(47, true));
                        drawGrid(1, 4);
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        break;
                    }
                }
                break;

            // Settings menu built from settingsItems.
            case 9:
                if(message == 0)
                {
                    setItems(2, settingsItems, 9);
                    // Reset item 58 is hidden until dataSaved is true.
                    if(!dataSaved)
                        hideItem(58, false);
                    setHints(2, -1, true);
                    needsRedraw = true;
                    queueMusic(7, true);
                }
                if(message == 1)
                {
                    moveSelection();
                    if(promptAnswered)
                    {
                        promptAnswered = false;
                        // confirmed reset of all saved progress
                        if(promptId == 61 && currentChoice == 1)
                        {
                            // A yes to prompt 61 resets progress. Only the first building level
                            // stays unlocked, buildChoices is rebuilt from defaultBuildChoices, the building map
                            // returns to defaultTable, enemyKnown from index 4 and
                            // towerKnown from index 5 are cleared, and the textures are zeroed.
                            // Difficulty and skillLevel also return to 0 and the continue
                            // point is dropped, and clearSaveBuffer runs before saveState writes
                            // the result.
                            for(int k = 0; k < boardStates.length; k++)
                                if(k == 0)
                                    boardStates[k] = 1;
                                else
                                    boardStates[k] = 0;

                            boardColumn = 0;
                            // The first defaultBuildChoices.length entries of buildChoices take defaultBuildChoices's values, and
                            // every later entry becomes -1.
                            System.arraycopy(defaultBuildChoices, 0, buildChoices, 0, defaultBuildChoices.length);
                            for(int k = 0; k < buildChoices.length; k++)
                                if(k >= defaultBuildChoices.length)
                                    buildChoices[k] = -1;

                            for(int k = 0; k < buildingMap.length; k++)
                                System.arraycopy(defaultTable[k], 0, buildingMap[k], 0, buildingMap[k].length);

                            // Indexes 0 to 3 of enemyKnown and 0 to 4 of towerKnown keep
                            // their values.
                            for(int k = 0; k < enemyKnown.length; k++)
                                if(k > 3)
                                    enemyKnown[k] = 0;

                            for(int k = 0; k < towerKnown.length; k++)
                                if(k > 4)
                                    towerKnown[k] = 0;

                            for(int k = 0; k < rankScores.length; k++)
                            {
                                rankScores[k] = 0;
                                rankWaves[k] = 0;
                                rankLives[k] = 0;
                            }

                            skillLevel = 0;
                            difficulty = 0;
                            hasContinue = false;
                            clearSaveBuffer();
                            saveState();
                            requestSound(27);
                            setStatusMessage(text(62));
                            active = true;
                            // After the reset, item 58 is hidden again, dataSaved is false and the
                            // cursor returns to the top, since no progress is left.
                            hideItem(58, false);
                            dataSaved = false;
                            cursorIndex = 0;
                        }
                    } else
                    {
                        int key;
                        if((key = GameCanvas.getAction()) != 18 && key != 5 && key != 11)
                        {
                            if(key == 19)
                            {
                                pendingCommand = 5;
                                targetState = 8;
                                requestSound(28);
                            }
                        } else
                        if((menuItems[cursorIndex] & 0xfffffff) == 58)
                        {
                            pendingCommand = 2;
                            showMessage(61, 0, true);
                            requestSound(27);
                        } else
                        if((menuItems[cursorIndex] & 0xfffffff) == 13)
                        {
                            // Toggle trace: when soundOn is true, stopMusic runs and soundOn
                            // becomes false with no sound; when it is false, it becomes true and
                            // sound 27 plays. Either way the new value is saved.
                            if(soundOn)
                                stopMusic();
                            if(soundOn = !soundOn)
                                requestSound(27);
                            saveState();
                        } else
                        if((menuItems[cursorIndex] & 0xfffffff) == 59)
                        {
                            vibrationOn = !vibrationOn;
                            saveState();
                            requestSound(27);
                            if(vibrationOn)
                                startVibration(300);
                        } else
                        if((menuItems[cursorIndex] & 0xfffffff) == 28)
                        {
                            // Cycles skillLevel 0, 1, 2 and back to 0, saving each step.
                            if(++skillLevel > 2)
                                skillLevel = 0;
                            saveState();
                            requestSound(27);
                        }
                    }

                    // Runs on every update: hint 0 shows while item 58 is highlighted, and hint 11
                    // otherwise.
                    if((menuItems[cursorIndex] & 0xfffffff) == 58)
                        setHints(2, 0, true);
                    else
                        setHints(2, 11, true);
                    handlePendingCommand(true);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawBackdrop(1);
                    if(!active)
                    {
                        drawHeader(getString(57, true));
                        drawGrid(2, 4);
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        break;
                    }
                }
                break;

            // List built from soundPromptItems; any select key or back key returns to state 8.
            case 11:
                if(message == 0)
                {
                    setItems(-1, onOffItems, 9);
                    // The cursor starts on item 0 when soundOn is on and on item 1 otherwise.
                    cursorIndex = soundOn ? 0 : 1;
                    setHints(2, -1, true);
                    needsRedraw = true;
                }
                if(message == 1)
                {
                    moveSelection();
                    int key;
                    if((key = GameCanvas.getAction()) != 18 && key != 5 && key != 11)
                    {
                        if(key == 19)
                        {
                            pendingCommand = 5;
                            targetState = 8;
                        }
                    } else
                    {
                        pendingCommand = 5;
                        targetState = 8;
                    }
                    handlePendingCommand(true);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    GameCanvas.setColor(0);
                    drawFrame(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    drawTintedBackground(-2146694644);
                    drawMenuList(Updatable.PANEL_Y + (Updatable.PANEL_HEIGHT >> 1));
                    fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                }
                break;

            // Pause menu over the running game, built from pauseMenuItems.
            case 12:
                if(message == 0)
                {
                    setItems(4, pauseItems, 9);
                    setHints(2, 0, true);
                    needsRedraw = true;
                    // The cursor goes back to the top unless the menu is reopened from state 20 or
                    // 13.
                    if(prevState != 20 && prevState != 13)
                        cursorIndex = 0;
                    stopMusic();
                }
                if(message == 3)
                    savedCursors[4] = cursorIndex;
                if(message == 1)
                {
                    moveSelection();
                    if(promptAnswered)
                    {
                        promptAnswered = false;
                        // Restart prompt 22: yes reloads gameplay with resetState(true), queues
                        // the tier action and clears every cooldown; no only plays sound 27.
                        if(promptId == 22)
                        {
                            if(currentChoice == 1)
                            {
                                pendingCommand = 5;
                                targetState = 15;
                                resetState(true);
                                queueMusic(getLevelMusic(levelIndex), true);
                                for(int k = 0; k < cooldowns.length; k++)
                                    cooldowns[k] = 0;

                            } else
                            if(currentChoice == 0)
                                requestSound(27);
                        } else
                        if(promptId != 109 && promptId != 20)
                        {
                            // Answer to save prompt 108.
                            if(promptId == 108)
                            {
                                // store the current level as the continue point
                                if(currentChoice == 1)
                                {
                                    // Yes stores levelIndex as the continue point in saveBackup
                                    // and copies that buffer's tail from CONTINUE_OFFSET into
                                    // saveData, so the earlier bytes keep saveData's values. The
                                    // record is then written.
                                    hasContinue = true;
                                    clearSaveBuffer();
                                    writeSaveData();
                                    saveBackup[SaveLayout.CONTINUE_OFFSET] = (byte)levelIndex;
                                    // Copies saveData.length - CONTINUE_OFFSET bytes, so both
                                    // buffers must have the same length, as they do when allocated
                                    // in state 2.
                                    System.arraycopy(saveBackup, SaveLayout.CONTINUE_OFFSET, saveData, SaveLayout.CONTINUE_OFFSET, saveData.length - SaveLayout.CONTINUE_OFFSET);
                                    continueLevel = saveData[SaveLayout.CONTINUE_OFFSET];
                                    GameCanvas.saveRecord("Invaders", saveData);
                                    dataSaved = true;
                                    requestSound(27);
                                }
                                setHints(-1, -1, false);
                                // Any answer other than -1 then leaves the game: prevPromptId 109
                                // loads back to the main menu with levelUnloadSteps, and prevPromptId 20
                                // closes the app.
                                if(currentChoice != -1)
                                    if(prevPromptId == 109)
                                    {
                                        loadPlan = levelUnloadSteps;
                                        targetState = 6;
                                        queueState(4);
                                    } else
                                    if(prevPromptId == 20)
                                    {
                                        GameCanvas.exitApp();
                                        break;
                                    }
                            }
                        } else
                        if(currentChoice == 1)
                        {
                            // Prompts 109 and 20 answered yes open save prompt 108 instead. The
                            // break skips handlePendingCommand on this update.
                            pendingCommand = 2;
                            showMessage(108, 1, false);
                            requestSound(27);
                            active = true;
                            break;
                        }
                    } else
                    {
                        int key;
                        if((key = GameCanvas.getAction()) == 18 || key == 5 || key == 11)
                        {
                            // Item 105 resumes play and 107 opens the restart prompt. Item 52
                            // opens exit prompt 20 and 38 opens prompt 109, and both of those lead
                            // to save prompt 108. Item 47 goes to state 13, and 48 goes to state
                            // 20 with guideKind reset.
                            if((menuItems[cursorIndex] & 0xfffffff) == 105)
                            {
                                pendingCommand = 5;
                                targetState = 15;
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 107)
                            {
                                pendingCommand = 2;
                                showMessage(22, 0, true);
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 52)
                            {
                                pendingCommand = 2;
                                showMessage(20, 0, true);
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 47)
                            {
                                pendingCommand = 5;
                                targetState = 13;
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 48)
                            {
                                pendingCommand = 5;
                                targetState = 20;
                                guideKind = 0;
                                requestSound(27);
                            } else
                            if((menuItems[cursorIndex] & 0xfffffff) == 38)
                            {
                                pendingCommand = 2;
                                showMessage(109, 0, true);
                                requestSound(27);
                            }
                        }
                        // Back key 19 resumes the game like item 105, but plays sound 28.
                        if(key == 19)
                        {
                            pendingCommand = 5;
                            targetState = 15;
                            requestSound(28);
                        }
                    }
                    handlePendingCommand(true);
                }
                // Painted only when queuedState is 12 or -1, and the item rows only while no prompt
                // is open.
                if(message == 2 && (queuedState == 12 || queuedState == -1) && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawPlayScreen();
                    if(!active)
                    {
                        drawItemRows(6, 6);
                        break;
                    }
                }
                break;

            // In-game settings: offers the same sound and vibration toggles as state 9, and the back
            // key returns to the pause menu.
            case 13:
                if(message == 0)
                {
                    setItems(2, playSettingsItems, 9);
                    setHints(2, 11, true);
                    needsRedraw = true;
                    cursorIndex = 0;
                }
                if(message == 3)
                    savedCursors[2] = cursorIndex;
                if(message == 1)
                {
                    moveSelection();
                    if(promptAnswered)
                    {
                        // An answered prompt only moves the cursor to the top;
                        // handlePendingCommand runs only in the other branch.
                        promptAnswered = false;
                        cursorIndex = 0;
                    } else
                    {
                        int key;
                        if((key = GameCanvas.getAction()) != 18 && key != 5 && key != 11)
                        {
                            if(key == 19)
                            {
                                pendingCommand = 5;
                                targetState = 12;
                                requestSound(28);
                            }
                        } else
                        if((menuItems[cursorIndex] & 0xfffffff) == 13)
                        {
                            if(soundOn)
                                stopMusic();
                            if(soundOn = !soundOn)
                                requestSound(27);
                            saveState();
                            needsRedraw = true;
                        } else
                        if((menuItems[cursorIndex] & 0xfffffff) == 59)
                        {
                            vibrationOn = !vibrationOn;
                            saveState();
                            requestSound(27);
                            if(vibrationOn)
                                startVibration(300);
                            needsRedraw = true;
                        }
                        handlePendingCommand(true);
                    }
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawPlayScreen();
                    if(!active)
                        drawItemRows(7, 2);
                    needsRedraw = false;
                }
                break;

            case 14:
                updateOptionsMenu(message);
                break;

            // Gameplay state.
            case 15:
                if(message == 0)
                {
                    // With no active units and both targets empty, the hint follows wavesHeld
                    // (105 when on, 102 when off); otherwise hint 5 is shown.
                    if(waveCountdown <= 0 && Level.leftTarget == null && Level.rightTarget == null)
                    {
                        if(wavesHeld)
                            setHints(8, 105, true);
                        else
                            setHints(8, 102, true);
                    } else
                    {
                        setHints(8, 5, true);
                    }
                    loadPlan = null;
                    phase = 4;
                    hudDirty = false;
                    busy = false;
                    // A menu left open when play was left (a level won or lost) closes here.
                    resetRound(false);
                    menuPanel = new Panel();
                    cooldown = 0;
                    // The tier action is queued only on arrival from loading, so resuming from
                    // pause does not repeat it.
                    if(prevState == 4)
                        queueMusic(getLevelMusic(levelIndex), true);
                    flashCounter = 0;
                    ammoC = 0;
                    idleTicks = 0;
                }
                if(message == 1)
                {
                    // updateFrame is skipped on updates with a full redraw pending.
                    if(!GameCanvas.fullRedraw)
                        updateFrame();
                    if(GameCanvas.getAction() == 17)
                        gridOverlayOn = !gridOverlayOn;
                    int key;
                    // Key 19, or a pending full redraw while suspended is false, takes the pause
                    // branch; otherwise key 18 is handled.
                    if((key = GameCanvas.getAction()) != 19 && (!GameCanvas.fullRedraw || suspended))
                    {
                        if(key == 18)
                        {
                            // Key 18 priority: uncleared targets are killed first and auto fire is
                            // switched off. Failing that, a set busy flag is consumed, and only
                            // then is auto fire toggled; switching it off also kills any targets
                            // still present.
                            if(!Level.targetsCleared && (Level.leftTarget != null || Level.rightTarget != null))
                            {
                                if(Level.leftTarget != null || Level.rightTarget != null)
                                {
                                    markDead(Level.leftTarget);
                                    markDead(Level.rightTarget);
                                    Level.leftTarget = null;
                                    Level.rightTarget = null;
                                    Level.targetsCleared = true;
                                    wavesHeld = false;
                                    requestSound(27);
                                    // Hint 102 appears only when Level.pendingTargets is nonzero;
                                    // otherwise the current hint stays.
                                    if(Level.pendingTargets != 0)
                                        setHints(8, 102, true);
                                }
                            } else
                            if(busy)
                            {
                                busy = false;
                            } else
                            if(wavesHeld = !wavesHeld)
                            {
                                setHints(8, 105, true);
                                stopMusic();
                            } else
                            {
                                setHints(8, 102, true);
                                if(Level.leftTarget != null || Level.rightTarget != null)
                                {
                                    markDead(Level.leftTarget);
                                    markDead(Level.rightTarget);
                                    Level.targetsCleared = true;
                                    requestSound(27);
                                }
                            }
                        }
                    } else
                    {
                        // back key or lost focus pauses the game
                        suspended = true;
                        // Setting suspended before pausing keeps a pending full redraw from pausing
                        // again until message 4 clears it.
                        resetRound(false);
                        queueState(12);
                        if(key == 19)
                            requestSound(27);
                    }
                    // Checked on every update after the key handling, even right after a pause:
                    // hudDirty, or progress reaching castleUnit.limit, ends the round, queues
                    // action 6 and opens the results state 23.
                    if(hudDirty || progress >= castleUnit.limit)
                    {
                        suspended = true;
                        queueMusic(6, false);
                        queueState(23);
                    }
                }
                if(message == 2)
                    drawPlayScreen();
                if(message == 4)
                    suspended = false;
                if(message == 5)
                    suspended = true;
                break;

            case 17:
                updateHelpMenu(message);
                break;

            case 18:
                updateHelpPages(message);
                break;

            case 19:
                updateWaveHelp(message);
                break;

            case 20:
                updateGuideScreen(message);
                break;

            // Scrolling text screen: text 113 filled in with the MIDlet-Version property, wrapped
            // to WIDTH - 20 and started at HEIGHT - 32.
            case 21:
                if(message == 0)
                {
                    setHints(2, -1, true);
                    // The formatted text is then wrapped, and the drawn string is a copy of it.
                    messageText = GameCanvas.formatText(messageText = text(113), GameCanvas.midlet.getAppProperty("MIDlet-Version"));
                    aboutLines = sprites[1].wrapText(messageText, Screen.WIDTH - 20, false);
                    messageText = copyString(messageText);
                    aboutTextY = Screen.HEIGHT - 32;
                }
                if(message == 1)
                {
                    int key = GameCanvas.getAction();
                    int speed = 2;
                    // Back returns to state 8, and holding a select key raises the speed from 2 to
                    // 4 px per update. Once the top of the text is above minus its own height, it
                    // restarts at HEIGHT - 32: with HEIGHT 320 it starts again at 288.
                    if(key == 19)
                    {
                        queueState(8);
                        requestSound(28);
                    } else
                    if(key == 18 || key == 5 || key == 11)
                        speed = 4;
                    // scroll up and wrap around once the text has left the screen
                    if(aboutTextY < -sprites[1].getTextHeight(aboutLines[0]))
                        aboutTextY = Screen.HEIGHT - 32;
                    else
                        aboutTextY -= speed;
                }
                if(message == 2)
                {
                    GameCanvas.setColor(0);
                    drawFrame(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT - 24);
                    sprites[1].setPalette(0);
                    sprites[1].drawTextLines(GameCanvas.graphics, messageText, aboutLines, Screen.WIDTH >> 1, aboutTextY, 0, 999, 17);
                    fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                }
                break;

            case 22:
                updateWinScreen(message);
                break;

            // Results screen, shown when a round ends.
            case 23:
                if(message == 0)
                {
                    setHints(-1, -1, false);
                    needsRedraw = true;
                    animStage = 0;
                    shownScore = 0;
                    // insertScore's result decides whether label 144 blinks in stage 2. Saving on
                    // entry with dataSaved set also makes reset item 58 visible.
                    newHighScore = insertScore();
                    slideOffset = 0;
                    startShake(1000, 5, 5, 40);
                    dataSaved = true;
                    saveState();
                }
                if(message == 3)
                    levelScore = 0;
                if(message == 1)
                {
                    updateShake();
                    int key = GameCanvas.getAction();
                    // animStage moves through a slide-in, a count-up and a wait for a key, one
                    // stage per branch.
                    switch(animStage)
                    {
                    case 0:
                        // Stage 0 waits for shakeState[6] to run out, then adds slideTarget / 5
                        // per update and advances once slideOffset is at or below slideTarget.
                        // With slideTarget -100 the offsets are -20, -40, -60, -80 and -100; with
                        // a positive target the first step already passes the test.
                        if(shakeState[6] <= 0 && (slideOffset += slideTarget / 5) <= slideTarget)
                        {
                            slideOffset = slideTarget;
                            animStage++;
                        }
                        break;

                    case 1:
                        // count the score up, a key press skips to the end
                        if(shownScore >= levelScore || key == 5 || key == 11)
                        {
                            needsRedraw = true;
                            shownScore = levelScore;
                            animStage++;
                        }
                        // Stage 1 raises shownScore by one twentieth of levelScore per
                        // update, clamped to it, and key 5 or 11 jumps to the end. A gap of 400
                        // rises 20 per update and finishes after 20 updates.
                        if((shownScore += Math.max(1, levelScore / 20)) > levelScore)
                            shownScore = levelScore;
                        break;

                    case 2:
                        // Stage 2 waits for key 5 or 11, then loads state 7 with levelUnloadSteps.
                        if(key != 5 && key != 11)
                            break;
                        loadPlan = levelUnloadSteps;
                        targetState = 7;
                        queueState(4);
                        break;

                    default:
                        break;
                    }
                }
                if(message == 2)
                {
                    int frameRect[] = new int[4];
                    int panelRect[] = new int[4];
                    // Both frames are measured at their draw positions. The rects hold left, top,
                    // right and bottom, and each side is pulled in by 12 px.
                    sprites[6].getFrameBounds(frameRect, 19, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[6].getFrameBounds(panelRect, 17, Screen.WIDTH >> 1, titleY, 0);
                    for(int k = 0; k < panelRect.length; k++)
                    {
                        panelRect[k] = k > 1 ? panelRect[k] - 12 : panelRect[k] + 12;
                        frameRect[k] = k > 1 ? frameRect[k] - 12 : frameRect[k] + 12;
                    }

                    int itemX = panelRect[0] + 8;
                    int itemY = panelRect[1] + 2;
                    // Items sit in three columns, with rows 27 px apart. Column width is half the
                    // inner panel width less 16, minus 50: a 200 px panel gives (200 - 16) / 2 -
                    // 50 = 42.
                    int columnWidth = (panelRect[2] - panelRect[0] - 16) / 2 - 50;
                    int shown = 0;
                    GameCanvas.setAlphaColor(-2146694644);
                    switch(animStage)
                    {
                    // Stage 0 redraws on every update with the frame offset by slideOffset; the
                    // later stages use slideTarget.
                    case 0:
                        drawPlayScreen();
                        drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawTiledBackground(GameCanvas.graphics, frameRect[0], frameRect[1] + slideOffset, frameRect[2] - frameRect[0], frameRect[3] - frameRect[1]);
                        sprites[6].paintFrame(GameCanvas.graphics, 19, Screen.WIDTH >> 1, (Screen.HEIGHT >> 1) + slideOffset, 0);
                        break;

                    case 1:
                        drawPlayScreen();
                        drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawTiledBackground(GameCanvas.graphics, frameRect[0], frameRect[1] + slideTarget, frameRect[2] - frameRect[0], frameRect[3] - frameRect[1]);
                        sprites[6].paintFrame(GameCanvas.graphics, 19, Screen.WIDTH >> 1, (Screen.HEIGHT >> 1) + slideTarget, 0);
                        drawTiledBackground(GameCanvas.graphics, panelRect[0], panelRect[1], panelRect[2] - panelRect[0], panelRect[3] - panelRect[1]);
                        sprites[6].paintFrame(GameCanvas.graphics, 17, Screen.WIDTH >> 1, titleY, 0);
                        // Only items with a positive stored count are listed, and each is labelled
                        // with one less than that count.
                        for(int k = 0; k < 10; k++)
                            if(collectedItems[k] > 0)
                            {
                                sprites[10].paintFrame(GameCanvas.graphics, k + 29, itemX + shown % 3 * columnWidth, itemY + shown / 3 * 27, 0);
                                sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append("X").append(collectedItems[k] - 1).toString(), itemX + 24 + shown % 3 * columnWidth, itemY + shown / 3 * 27 + 27, 36);
                                shown++;
                            }

                        sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(copyString(text(145))).append(formatNumber(shownScore, false)).toString(), itemX, panelRect[3], 36);
                        break;

                    case 2:
                        // Stage 2 repaints the panel only once, but the blinking labels below are
                        // drawn on every paint.
                        if(needsRedraw || GameCanvas.fullRedraw)
                        {
                            drawPlayScreen();
                            drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            drawTiledBackground(GameCanvas.graphics, frameRect[0], frameRect[1] + slideTarget, frameRect[2] - frameRect[0], frameRect[3] - frameRect[1]);
                            sprites[6].paintFrame(GameCanvas.graphics, 19, Screen.WIDTH >> 1, (Screen.HEIGHT >> 1) + slideTarget, 0);
                            drawTiledBackground(GameCanvas.graphics, panelRect[0], panelRect[1], panelRect[2] - panelRect[0], panelRect[3] - panelRect[1]);
                            sprites[6].paintFrame(GameCanvas.graphics, 17, Screen.WIDTH >> 1, titleY, 0);
                            for(int k = 0; k < 10; k++)
                                if(collectedItems[k] > 0)
                                {
                                    sprites[10].paintFrame(GameCanvas.graphics, k + 29, itemX + shown % 3 * columnWidth, itemY + shown / 3 * 27, 0);
                                    sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append("X").append(collectedItems[k] - 1).toString(), itemX + 24 + shown % 3 * columnWidth, itemY + shown / 3 * 27 + 27, 36);
                                    shown++;
                                }

                            sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(copyString(text(145))).append(formatNumber(shownScore, false)).toString(), itemX, panelRect[3], 36);
                            needsRedraw = false;
                        }
                        if(newHighScore)
                        {
                            int blinkColor = 1;
                            // Bit 7 of the clock switches the colour every 128 ms.
                            if((System.currentTimeMillis() & 0x80L) != 0L)
                                blinkColor = 2;
                            drawLabel(1, blinkColor, copyString(text(144)), itemX, panelRect[3] - 25, 20);
                        }
                        GameCanvas.setColor(2039583);
                        drawFrame(0, Screen.HEIGHT - 11, Screen.WIDTH, 11);
                        // Bit 9 shows prompt 112 for 512 ms out of every 1024 ms.
                        if((System.currentTimeMillis() & 0x200L) != 0L)
                            drawLabel(1, 0, copyString(text(112)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 24:
                updateRankingsScreen(message);
                break;

            case 25:
                updateDifficultyMenu(message);
                break;

            case 26:
                handleDialog(message);
                break;

            // An unknown state id only builds a diagnostic string and changes no state.
            default:
                (new StringBuffer()).append("State [").append(stateId).append("] is undefined. Message sent was: ").append(message);
                break;
            }
        }
        catch(Exception exception)
        {
            (new StringBuffer()).append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(stateId).append("]");
            // Prints the trace and returns normally, so the next message is handled as usual.
            exception.printStackTrace();
        }
    }

    /*
     * Holds the game screen's shared state in static fields, plus the helpers that load, reset and
     * draw it. Level bytes are parsed into Level records, one type-80 record that sets gold, startGold
     * and stats, and other records passed to Unit.loadRecord. skillLevel picks both the stats
     * column read from that record and the percentage applied to Unit.scaledStats. resetState either
     * restarts the level from the data already loaded (true) or drops every loaded reference (false),
     * and always resets both Panel slots at the end. Integer helpers approximate vector length and
     * scale a value along a direction without floating point.
     */


    /**
     * Only stores the values; drawHintLabels reads them on the next draw.
     */
    public static void setHints(int action, int key, boolean flag) {
        leftHint = key;
        rightHint = action;
        showHintIcons = flag;
    }


    private static void drawHintLabels() {
        // No hints in states 19 and 27
        switch (stateId) {
            case 19: case 27:
                return;
            default:
                break;
        }
        // An icon is drawn for any value other than -1, including -2, while the text labels below
        // skip -2 as well.
        if (showHintIcons) {
            if (rightHint != -1) {
                sprites[10].drawFrame(GameCanvas.graphics, 86, 79, -80, 0);
            }
            if (leftHint != -1) {
                sprites[10].drawFrame(GameCanvas.graphics, 85, 0, -80, 0);
            }
        }
        if (sprites != null && sprites[1] != null) {
            sprites[1].setStyle(0);
            if (leftHint != -1 && leftHint != -2) {
                // Left label is anchored 25 pixels in from the left and 6 above Screen.y1; the
                // right label mirrors it from Screen.x1.
                sprites[1].drawString(GameCanvas.graphics, getString(leftHint, false).toUpperCase(), 25, Screen.y1 - 6, 33);
            }
            sprites[1].setStyle(0);
            if (rightHint != -1 && rightHint != -2) {
                sprites[1].drawString(GameCanvas.graphics, getString(rightHint, false).toUpperCase(), Screen.x1 - 25, Screen.y1 - 6, 33);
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


    private static void loadMenuSprites() {
        // Slots 5 to 7 are filled here, but releaseBackdrop frees only slot 7.
        sprites[5] = createSimpleSprite(0, 1, true, true, 5);
        sprites[6] = createSimpleSprite(1, 1, true, true, 6);
        sprites[7] = createSimpleSprite(2, 1, true, true, 7);
    }


    private static void releaseBackdrop() {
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
        switch (skillLevel) {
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
        towerCount = 0;
        continueGame = false;
        resetFlag = false;
        cooldown = 0;
        // Movement is zeroed only for state 12, so this check must run before hero.state is
        // overwritten below.
        if (hero.state == 12) {
            hero.moveY = 0;
            hero.moveX = 0;
        }
        pickedUnit = null;
        phase = 4;
        hero.state = 0;
        gameOver = false;
        canBuildAtCursor = false;
        buildType = -1;
        buttonC = null;
        leakFlash = 0;
        buildPhase = 0;
        buildMode = 0;
        fightPhase = 0;
        Unit.clearAll(true, true);
        livesLost = 0;
        ammoC = 0;
        levelScore = 0;
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }
        guardCount = 0;
        waveCountdown = -1;
        wavesHeld = false;
        directionBannerX = -1;
        directionBannerReturning = false;
        animTimer = -1;
        for (int i = 0; i < 10; i++) {
            if (reset) {
                // On a restart each of the 10 slots collapses to 1 if it held anything. A full
                // unload zeroes all of them.
                if (kindKills[i] > 0) {
                    kindKills[i] = 1;
                } else {
                    kindKills[i] = 0;
                }
            } else {
                kindKills[i] = 0;
            }
        }
        difficultyLevel = 1;
        buttonD = null;
        buttonE = null;
        fpsFrameCount = 0;
        gainTextTimer = -1;
        if (reset) {
            Level.reset(true);
            // Gold returns to the value the type-80 record gave. mapCells must be at least as long
            // as defaultStates, or arraycopy throws.
            gold = startGold;
            System.arraycopy(defaultStates, 0, mapCells, 0, defaultStates.length);
            Unit.restoreAll();
            purgePending = true;
            purgeDead(true);
            // Re-applies the percentage, since skillLevel may have changed since loading.
            scaleDifficulty();
            castleUnit.animation.setFrame(0, -1);
        } else {
            buttonF = null;
            activeEntities = null;
            entityCount = 0;
            for (int i = 0; i < thinkingCount; i++) thinkingUnits[i] = null;
            thinkingCount = 0;
            for (int i = 0; i < alertedCount; i++) alertedEntities[i] = null;
            alertedCount = 0;
            for (int i = 0; i < extraActorCount; i++) extraActors[i] = null;
            extraActorCount = 0;
            hero = null;
            pickedUnit = null;
            cursorUnit = null;
            Unit.selected = null;
            castleUnit = null;
            for (int i = 0; i < spawnPointCount; i++) enemies[i] = null;
            spawnPointCount = 0;
            for (int i = 0; i < buildingCount; i++) defenders[i] = null;
            buildingCount = 0;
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
            menuPanel = null;
            activeMenu = null;
            cursorSprite = null;
            leftArrow = null;
            rightArrow = null;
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
            short recordValues[] = new short[frameCount];
            int args = 0;
            while (args < frameCount) {
                short lowByte = (short) (data[c] & 0xFF);
                c++;
                short highByte = (short) (data[c] & 0xFF);
                c++;
                recordValues[args] = (short) ((highByte << 8) | lowByte);
                args++;
            }
            // The next record starts right after the last value consumed.
            pos = c;
            switch (recordValues[0]) {
                case 16: {
                    Level e1 = new Level(recordValues);
                    if (waveEntryCount < 150) {
                        waveEntries[waveEntryCount] = e1;
                        waveEntryCount++;
                    }
                    break;
                }
                case 80:
                    gold = startGold = recordValues[4];
                    // Case 0 reads fields 5 to 8, case 1 fields 9 to 12, case 2 fields 13 to 16.
                    // Any other value leaves stats unchanged.
                    switch (skillLevel) {
                        case 0:
                            stats[0] = recordValues[5];
                            stats[1] = recordValues[6];
                            stats[2] = recordValues[7];
                            stats[3] = recordValues[8];
                            break;
                        case 1:
                            stats[0] = recordValues[9];
                            stats[1] = recordValues[10];
                            stats[2] = recordValues[11];
                            stats[3] = recordValues[12];
                            break;
                        case 2:
                            stats[0] = recordValues[13];
                            stats[1] = recordValues[14];
                            stats[2] = recordValues[15];
                            stats[3] = recordValues[16];
                            break;
                    }
                    break;
                default:
                    Unit.loadRecord(recordValues);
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
     * Returns true on the first match, checking the global commonSpriteIds before the row for
     * levelIndex. Both arrays must be non-null, and levelIndex must be in range.
     */
    private static boolean isSpriteNeeded(int id) {
        int[] blocked = commonSpriteIds;
        for (int i = 0; i < blocked.length; i++) {
            if (blocked[i] == id) {
                return true;
            }
        }
        int[] levelRow = levelSpriteIds[levelIndex];
        for (int i = 0; i < levelRow.length; i++) {
            if (levelRow[i] == id) {
                return true;
            }
        }
        return false;
    }


    private static int getLayerValueMode(int id) {
        // Ids 35 and 42 give 1 and everything else 0. getLayerValue pairs these ids with 100 and
        // the rest with -1.
        return (id == 35 || id == 42) ? 1 : 0;
    }


    private static int getLayerValue(int id) {
        return (id == 35 || id == 42) ? 100 : -1;
    }


    /**
     * -1 is treated as no id, and returns null without scanning. Otherwise the first non-null
     * match in activeEntities wins.
     */
    public static Unit findUnitById(int id) {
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
     * approxHypot returns 0, for example (0, 0) or (1, 0), it divides by 1 instead.
     */
    public static final int scaledByDistance(int value, int dx, int dy) {
        return value * dx / Math.max(1, approxHypot(dx, dy));
    }


    /**
     * Same as the method above but uses dy. With value 10 and (3, 4): 40 / 5 = 8, and the same
     * zero-length inputs divide by 1.
     */
    public static final int scaledByInverseDistance(int value, int dx, int dy) {
        return value * dy / Math.max(1, approxHypot(dx, dy));
    }

    /*
     * Loads game resources incrementally: each call to runLoadStep runs one numbered step and then
     * advances loadStep, so loading can be spread across frames. Which steps run depends on which
     * reference array loadPlan points to. startupSteps, levelLoadSteps and levelUnloadSteps drive the main
     * level path in step windows 0–19, 20–79 and 80–84. tutorialLoadSteps and tutorialUnloadSteps drive a second path
     * split at step 80. Steps open resource packs, build sprites and map layers, and at step 75
     * restore or reset the saved state. createSprite and loadGridLayouts fill the shared sprite,
     * position and bounds tables, and all state lives in static fields that every step reads and
     * writes.
     */
    
    /**
     * Every loader table is static, so later steps depend on what earlier step numbers left in these
     * fields, and the step order is the call order the code relies on.
     */


    // Runs one step of the incremental loader; sets loadComplete once the last step is reached.
    private static void runLoadStep() {
        // Any exception in a step is caught below, and loadStep still advances afterward, so a
        // failing step is skipped rather than retried.
        try {
            // Any loadPlan other than tutorialLoadSteps or tutorialUnloadSteps takes the main path, where a step
            // runs only if loadStep lies in the window that matches the current array.
            if (loadPlan != tutorialLoadSteps && loadPlan != tutorialUnloadSteps) {
                int stageMatch = 0;
                // For example, with loadPlan set to levelLoadSteps, calls at loadStep 0–19 and 80–99
                // do nothing except advance the counter.
                if (loadStep < 20 && loadPlan == startupSteps) {
                    stageMatch = 1;
                } else if (loadStep >= 20 && loadStep < 80 && loadPlan == levelLoadSteps) {
                    stageMatch = 1;
                } else if (loadStep >= 80 && loadStep < 85 && loadPlan == levelUnloadSteps) {
                    stageMatch = 1;
                }

                if (stageMatch != 0) {
                    int step;
                    // The chain that follows tests the step number, so the order of its branches
                    // does not matter; only the numeric order of the steps does.
                    if ((step = loadStep) == 1) {
                        flagU = false;
                    } else if (step == 75) {
                        if (continueGame) {
                            // Restore the game state from the saved record
                            byte[] data;
                            // Both buffers get the same bytes; the record must be no longer than
                            // either buffer.
                            System.arraycopy(data = GameCanvas.loadRecord("Invaders"), 0, saveData, 0, data.length);
                            System.arraycopy(data, 0, saveBackup, 0, data.length);
                            continueLevel = saveData[SaveLayout.CONTINUE_LEVEL];
                            // Two bytes, low byte first; for example, a low byte of 0x2C and a
                            // high byte of 0x01 give 300.
                            gold = saveData[SaveLayout.goldLowOffset] & 0xFF | (saveData[SaveLayout.goldHighOffset] & 0xFF) << 8;
                            levelScore = saveData[SaveLayout.SCORE_LOW] & 0xFF | (saveData[SaveLayout.SCORE_HIGH] & 0xFF) << 8;
                            livesLost = saveData[SaveLayout.LIVES_LOST];
                            Level.savedWave = saveData[SaveLayout.SAVED_WAVE];
                            Level.savedWaveStep = saveData[SaveLayout.SAVED_WAVE_STEP];
                            Unit.skipToWave(Level.savedWave);
                            // elapsedTicks is restored only when the saved buildPhase is nonzero;
                            // otherwise it keeps its current value.
                            if ((buildPhase = saveData[SaveLayout.buildPhaseOffset]) != 0) {
                                elapsedTicks = saveData[SaveLayout.elapsedTicksOffset];
                            }

                            buildMode = saveData[SaveLayout.buildModeOffset];
                            fightPhase = saveData[SaveLayout.fightPhaseOffset];
                            trapCount = saveData[SaveLayout.TRAP_COUNT];
                            // Ten 16-bit counts, low byte first, so this reads 20 bytes starting
                            // at KIND_KILLS.
                            int pos = SaveLayout.KIND_KILLS;

                            for (int idx = 0; idx < 10; idx++) {
                                // Java evaluates the two pos++ operands left to right, so the
                                // first byte read is the low byte and the second is the high byte.
                                kindKills[idx] = saveData[pos++] & 255 | (saveData[pos++] & 255) << 8;
                            }

                            // Defenders, linked cells and markers are rebuilt only when
                            // entityCount is nonzero.
                            if (entityCount != 0) {
                                // restoringTowers stays true only while the saved defenders are placed,
                                // and is reset to false right after the loop.
                                restoringTowers = true;

                                // Each saved defender takes 7 bytes
                                for (int idx = SaveLayout.TOWER_RECORDS; idx < SaveLayout.TOWER_RECORDS + saveData[SaveLayout.TOWER_COUNT] * 7; idx += 7) {
                                    Unit unit = new Unit();
                                    // Saved type codes 0–5 each map to a fixed typeId and set
                                    // defenderType to the same code; any other code leaves both
                                    // fields as a new Unit has them.
                                    switch (saveData[idx]) {
                                        case 0:
                                            unit.typeId = 7;
                                            unit.defenderType = 0;
                                            break;
                                        case 1:
                                            unit.typeId = 8;
                                            unit.defenderType = 1;
                                            break;
                                        case 2:
                                            unit.typeId = 9;
                                            unit.defenderType = 2;
                                            break;
                                        case 3:
                                            unit.typeId = 5;
                                            unit.defenderType = 3;
                                            break;
                                        case 4:
                                            unit.typeId = 29;
                                            unit.defenderType = 4;
                                            break;
                                        case 5:
                                            unit.typeId = 36;
                                            unit.defenderType = 5;
                                            break;
                                        default:
                                        	new StringBuffer().append("Not have this defender type!!!!!!!!!! ").append(saveData[idx]);
                                    }

                                    // Record layout: byte 0 is the type, bytes 1, 2 and 3 are
                                    // passed as they are, bytes 4–5 form a 16-bit value with the
                                    // low byte first, and byte 6 is passed last.
                                    Unit.placeDefender(
                                            unit.typeId,
                                            saveData[idx + 1],
                                            saveData[idx + 2],
                                            unit.defenderType,
                                            saveData[idx + 3],
                                            saveData[idx + 4] & 0xFF | (saveData[idx + 5] & 0xFF) << 8,
                                            saveData[idx + 6]
                                    );
                                }

                                restoringTowers = false;
                                // The first defender whose properties[0] equals 2 replaces this
                                // fresh Unit and becomes the owner passed to spawnAtCell for each
                                // linked cell.
                                Unit unit = new Unit();

                                for (int idx = 0; idx < buildingCount; idx++) {
                                    if (defenders[idx].properties[0] == 2) {
                                        unit = defenders[idx];
                                        break;
                                    }
                                }

                                if (unit != null) {
                                    int idx;
                                    // Reads 16-bit cell indices, low byte first, from
                                    // CANNON_CELLS up to TOWER_RECORDS, and stops at the
                                    // first zero. The ++ inside the condition and the one in the
                                    // update move two bytes per entry. Each cell spawns type 17
                                    // and is marked 2 in mapCells.
                                    for (int cannonOffset = SaveLayout.CANNON_CELLS; cannonOffset < SaveLayout.TOWER_RECORDS && (idx = saveData[cannonOffset++] & 0xFF | (saveData[cannonOffset] & 0xFF) << 8) != 0; cannonOffset++) {
                                        Unit.spawnAtCell(17, idx, unit, 0);
                                        mapCells[idx] = 2;
                                    }
                                }

                                int idx;
                                // Uses the same two-byte walk over the marker area, which ends at
                                // CANNON_CELLS or at a zero index; each entry spawns type 39
                                // with no owner.
                                for (int trapOffset = SaveLayout.TRAP_CELLS; trapOffset < SaveLayout.CANNON_CELLS && (idx = saveData[trapOffset++] & 0xFF | (saveData[trapOffset] & 0xFF) << 8) != 0; trapOffset++) {
                                    Unit.spawnAtCell(39, idx, null, 0);
                                }
                            }
                        } else {
                            // Without continueGame, the save buffer is cleared and then written back.
                            clearSaveBuffer();
                            writeSaveData();
                        }

                        // Runs after both the restore and the fresh-start branch.
                        Unit.refreshAll();
                    } else if (step == 3) {
                        GameCanvas.openPackRange("/1", 0, 1);
                    } else if (step == 4) {
                        // Opens the language pack at entry 0.
                        GameCanvas.openPackAt("/EN", 0);
                    } else if (step == 5) {
                        GameCanvas.openPack("/2");
                    } else if (step == 6) {
                        // batchMode is true only while sprites[2] is built; it is switched off
                        // before sprites[3].
                        sprites[1] = createSimpleSprite(0, 15, true, false, 1);
                        Sprite.batchMode = true;
                        Sprite.configure(0, 0, 1, 1, true);
                        sprites[2] = createSimpleSprite(0, 3, true, false, 2);
                        Sprite.batchMode = false;
                        sprites[3] = createSimpleSprite(1, 1, true, false, 3);
                    } else if (step == 7) {
                        // Step 7 relies on step 6 having built sprites 1–3, which then all share
                        // one palette read from pack object 2.
                        short[] shorts = GameCanvas.readPackObject(2);
                        sprites[1].setColors(shorts);
                        sprites[2].setColors(shorts);
                        sprites[3].setColors(shorts);
                        // Both icons are 24 by 24.
                        iconImages[5] = createTileImage(1073763871, 24, 24);
                        iconImages[6] = createTileImage(1073807104, 24, 24);
                        GameCanvas.closePack();
                    } else if (step == 8) {
                        GameCanvas.openPack("/6");
                        // Pack "/6" is left open here; step 9 does nothing.
                        loadMenuSprites();
                    } else if (step != 9) {
                        if (step == 10) {
                            GameCanvas.openPack("/5");
                            byte[] data = GameCanvas.readPackEntry(0);
                            // Entries 0 and 5 of pack "/5" become icon images 0 and 7 before
                            // loadImages runs with the pack still open.
                            iconImages[0] = Image.createImage(data, 0, data.length);
                            byte[] data2 = GameCanvas.readPackEntry(5);
                            iconImages[7] = Image.createImage(data2, 0, data2.length);
                            loadImages();
                            GameCanvas.closePack();
                        } else if (step == 11) {
                            targetState = 5;
                            targetState = 3;
                        } else if (step == 12) {
                            loadSounds();
                        } else if (step == 16) {
                            // Row counts per sheet are 0:6, 1:4, 2:4, 3:4, 4:3, 5:11, 6:6 and 7:2,
                            // and any slot that loadGridLayouts computes must stay below its
                            // sheet's count. Step 16 runs after step 14, so sprites[10] exists
                            // when loadGridLayouts reads its bounds.
                            cellPositions[0] = new int[6][2];
                            cellPositions[1] = new int[4][2];
                            cellPositions[2] = new int[4][2];
                            cellPositions[6] = new int[6][2];
                            cellPositions[7] = new int[2][2];
                            cellPositions[3] = new int[4][2];
                            cellPositions[4] = new int[3][2];
                            cellPositions[5] = new int[11][2];
                            cellBounds[0] = new int[6][4];
                            cellBounds[1] = new int[4][4];
                            cellBounds[2] = new int[4][4];
                            cellBounds[6] = new int[6][4];
                            cellBounds[7] = new int[2][4];
                            cellBounds[3] = new int[4][4];
                            cellBounds[4] = new int[3][4];
                            cellBounds[5] = new int[11][4];
                            spriteVisible[0] = new boolean[6];
                            spriteVisible[1] = new boolean[4];
                            spriteVisible[2] = new boolean[4];
                            spriteVisible[6] = new boolean[6];
                            spriteVisible[7] = new boolean[2];
                            spriteVisible[3] = new boolean[4];
                            spriteVisible[4] = new boolean[3];
                            spriteVisible[5] = new boolean[11];
                            loadGridLayouts();
                        } else if (step == 13) {
                            // Steps 13–15 open "/7", build sprites 10 and 17 from entries 0 and 7,
                            // then close the pack.
                            GameCanvas.openPack("/7");
                        } else if (step == 14) {
                            sprites[10] = createSprite(0, 0, getLayerValueMode(10), getLayerValue(10), true, true, false, 10);
                            sprites[17] = createSprite(7, 0, getLayerValueMode(17), getLayerValue(17), true, true, false, 17);
                        } else if (step == 15) {
                            GameCanvas.closePack();
                        } else if (step == 20) {
                            // The pack path is chosen by levelIndex from tilesetPacks.
                            GameCanvas.openPack(tilesetPacks[levelIndex]);
                        } else if (step == 21) {
                            sprites[8] = createSimpleSprite(0, 1, true, true, 8);
                            sprites[9] = createSimpleSprite(1, 1, true, true, 9);
                            GameCanvas.closePack();
                        } else if (step == 22) {
                            // Icons and images are released here, and steps 83–84 reload them.
                            releaseBackdrop();
                            releaseImages();
                            GameCanvas.openPack("/7");
                        } else if (step >= 23 && step < 70) {
                            int idx;
                            // Steps 23–60 map to sprite index step − 13 and pack entry step − 23;
                            // for example, step 25 gives sprite 12 from entry 2. Index 10 is
                            // skipped because step 14 built it, and steps 61–69 do nothing.
                            if (step - 23 < 38 && (idx = step + 10 - 23) != 10) {
                                // When isSpriteNeeded returns false, the slot is cleared to null
                                // instead.
                                if (isSpriteNeeded(idx)) {
                                    sprites[idx] = createSprite(step + 0 - 23, 0, getLayerValueMode(idx), getLayerValue(idx), true, true, false, idx);
                                } else {
                                    sprites[idx] = null;
                                }
                            }
                        } else if (step == 70) {
                            GameCanvas.closePack();
                        } else if (step == 71) {
                            // The old link tables are dropped before the level pack opens, and
                            // step 72 builds new ones.
                            for (int idx = 0; idx < 4; idx++) {
                                blockGroups[idx] = null;
                            }

                            GameCanvas.openPack(levelPacks[levelIndex]);
                        } else if (step == 72) {
                            activeEntities = new Unit[1500];
                            waveEntries = new Level[150];
                            waveEntryCount = 0;
                            // Sets up 24-by-24 tiles; the map's tile dimensions below divide by
                            // the same 24.
                            Panel.setup(Screen.VIEW_WIDTH, Screen.VIEW_HEIGHT, 24, 24);
                            // Layer 0 comes from entries 0–2 drawn with sprites[8], and layer 1
                            // from entries 3–5 drawn with sprites[9]; steps 20–21 must have built
                            // both sprites.
                            Panel.loadMapLayer(0, GameCanvas.readPackEntry(0), GameCanvas.readPackEntry(1), GameCanvas.readPackEntry(2), sprites[8], true, 16, 0, 0);
                            Unit.addMapLayer(defaultWaves[levelIndex]);
                            Panel.loadMapLayerFlagged(1, GameCanvas.readPackEntry(3), GameCanvas.readPackEntry(4), GameCanvas.readPackEntry(5), sprites[9], 0, 16, 0, 0);
                            Unit.addMapLayer(defaultBonuses[levelIndex]);
                            mapCells = GameCanvas.readPackEntry(6);
                            soundPcmB = GameCanvas.readPackEntry(7);
                            // defaultStates keeps the map bytes as loaded, because mapCells is
                            // changed later, for example at step 75.
                            defaultStates = new byte[mapCells.length];
                            System.arraycopy(mapCells, 0, defaultStates, 0, mapCells.length);
                            // Converts layer 0's pixel size to tiles; for example, a layer 480
                            // pixels wide gives 20 columns.
                            mapWidth = Panel.getLayerWidth(0) / 24;
                            mapHeight = Panel.getLayerHeight(0) / 24;
                            int width = mapWidth;
                            int height = mapHeight;
                            int columns = width;
                            gridCols = width;
                            gridRows = height;
                            occupancy = new byte[gridCols * gridRows];
                            scrollX = 0;
                            scrollY = 0;
                            // Map size in pixels, stored in mapBounds multiplied by 256; for
                            // example, 20 columns give 480 and then 122880.
                            mapPixelWidth = mapWidth * 24;
                            mapPixelHeight = mapHeight * 24;
                            cooldowns = new int[mapWidth * mapHeight];
                            mapBounds[0] = 0;
                            mapBounds[1] = 0;
                            mapBounds[2] = mapPixelWidth << 8;
                            mapBounds[3] = mapPixelHeight << 8;
                            scaleDifficulty();
                            blockCount = 0;

                            // Every cell of each of the four link tables starts at -1.
                            for (int layer = 0; layer < 4; layer++) {
                                blockGroups[layer] = new int[mapWidth * mapHeight];

                                for (int cell = 0; cell < mapWidth * mapHeight; cell++) {
                                    blockGroups[layer][cell] = -1;
                                }
                            }

                            groupBlocks();
                        } else if (step == 73) {
                            // Pack entry 8 is kept in levelRecords and parsed before updateUnlocks
                            // runs.
                            parseLevelData(levelRecords = GameCanvas.readPackEntry(8));
                            updateUnlocks(true);
                        } else if (step == 74) {
                            GameCanvas.closePack();
                        } else if (step == 76) {
                            // A levelChapters value of -1 leaves chapterIndex at -1, which makes both
                            // this step and step 77 do nothing.
                            if ((chapterIndex = levelChapters[levelIndex]) != -1) {
                                GameCanvas.openPack(chapterPacks[chapterIndex]);
                                chapterPageCount = chapterPageEntries[chapterIndex].length;
                                allocatePages();
                                loadMapLayers(chapterIndex);
                                loadPageSprites(chapterIndex);
                                GameCanvas.closePack();
                            }
                        } else if (step == 77) {
                            if (chapterIndex != -1) {
                                renderLayers();
                            }
                        } else if (step != 78) {
                            // Steps 80–84 tear down for the levelUnloadSteps window: they reset state,
                            // release sprite 6, release layers, and then reload images from "/5"
                            // and icons from "/6".
                            if (step == 80) {
                                resetState(false);
                                if (sprites[6] != null) {
                                    sprites[6].release();
                                    sprites[6] = null;
                                }
                            } else if (step == 81) {
                                releaseLayers();
                            } else if (step != 82) {
                                if (step == 83) {
                                    GameCanvas.openPack("/5");
                                    loadImages();
                                    GameCanvas.closePack();
                                } else if (step == 84) {
                                    GameCanvas.openPack("/6");
                                    loadMenuSprites();
                                    GameCanvas.closePack();
                                }
                            }
                        }
                    }
                }
            } else if (loadPlan == tutorialLoadSteps && loadStep <= 80 || loadPlan == tutorialUnloadSteps && loadStep > 80) {
                int step;
                if ((step = loadStep) == 10) {
                    GameCanvas.openPack("/17");
                } else if (step == 11) {
                    sprites[8] = createSimpleSprite(0, 1, true, true, 8);
                    sprites[9] = createSimpleSprite(1, 1, true, true, 9);
                } else if (step == 12) {
                    GameCanvas.closePack();
                } else if (step == 14) {
                    // Steps 14–18 load chapter 0's sheets, layers and sprite data from one pack,
                    // with step 16 doing nothing between them; chapterIndex is set to 0 once the
                    // layers are drawn.
                    GameCanvas.openPack(chapterPacks[0]);
                    chapterPageCount = chapterPageEntries[0].length;
                    allocatePages();
                } else if (step == 15) {
                    loadMapLayers(0);
                } else if (step == 17) {
                    loadPageSprites(0);
                    renderLayers();
                    chapterIndex = 0;
                } else if (step == 18) {
                    GameCanvas.closePack();
                } else if (step == 19) {
                    GameCanvas.openPack("/7");
                } else if (step >= 20 && step < 80) {
                    // Steps 20–79 select row step − 20 of each layer that has that many cells. The
                    // row's first value is a sprite index built from pack entry index − 10, and
                    // only if that index is still empty, so indices shared across layers load
                    // once.
                    int slot = step;

                    for (int layer = 0; layer < chapterPageCount; layer++) {
                        if (slot - 20 < pageSpriteCounts[layer]) {
                            int id = pageSprites[layer][slot - 20][0];
                            if (sprites[id] == null) {
                                sprites[id] = createSprite(id - 10, 0, getLayerValueMode(id), getLayerValue(id), true, true, false, id);
                            }
                        }
                    }
                } else if (step == 80) {
                    GameCanvas.closePack();
                } else if (step == 81) {
                    releaseLayers();
                } else if (step != 82 && step != 84 && step == 85) {
                    for (int slot = 0; slot < chapterPageCount; slot++) {
                        pageSpriteCounts[slot] = 0;
                        layerData[slot] = null;
                    }

                    chapterPageCount = 0;
                    pageSprites = null;
                    pageSpriteCounts = null;
                    layerData = null;
                    pageIndex = 0;
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception during loading at step ").append(loadStep);
            // Failures are reported only by the stack trace, and execution falls through so the
            // counter below still advances.
            e.printStackTrace();
        }

        // Loading ends once loadStep reaches 100, or on the levelUnloadSteps and tutorialUnloadSteps paths once
        // it passes loadLastStep. For example, with loadLastStep at 84, the call that runs step
        // 84 moves loadStep to 85 and sets loadComplete. This method never clears loadComplete.
        if (!loadComplete && (++loadStep >= 100 || (loadPlan == levelUnloadSteps || loadPlan == tutorialUnloadSteps) && loadStep > loadLastStep)) {
            loadComplete = true;
        }
    }


    /**
     * Passes frame as the layer mask, with mode and modeValue zero; the loop flag becomes flagB.
     */
    private static Sprite createSimpleSprite(int sheetIndex, int frame, boolean unused1, boolean loop, int spriteIndex) {
        return createSprite(sheetIndex, frame, 0, 0, true, loop, false, spriteIndex);
    }


    /**
     * For every frame reference that is nonnegative and has a target, writes the split entry into
     * that target's cell, then resets the group and selects it with the given mode.
     */
    private static void applyPalette(int paletteIndex, int mode) {
        for (int k = 0; k < Sprite.frameRefs[paletteIndex].length; k++) {
            short entry;
            // Negative entries and null targets are skipped.
            if ((entry = Sprite.frameRefs[paletteIndex][k]) >= 0 && Sprite.frameTargets[paletteIndex][k] != null) {
                // Upper bits and lower 10 bits of the entry hold two separate values
                Sprite.frameTargets[paletteIndex][k].setCell(entry >> 10, entry & 1023);
            }
        }

        // Reset comes before select, so the group starts from a cleared state each time the
        // palette is applied.
        Sprite.resetGroup(paletteIndex);
        Sprite.selectGroup(paletteIndex, mode);
    }


    /**
     * Builds a sprite from pack entry sheetIndex of the currently open pack. UnitTable.layerModes
     * decides its layering: mode 1 is layered, mode 2 is layered and mirrored, and otherwise
     * render mode 1 applies to indices 1–3 and render mode 0 to all others.
     */
    private static Sprite createSprite(int sheetIndex, int layerMask, int mode, int modeValue, boolean flagA, boolean flagB, boolean flagC, int spriteIndex) {
        int mirror = 0;
        int layered = 0;
        int finalizeLayers = 0;
        Sprite sprite;
        (sprite = new Sprite()).load(GameCanvas.readPackEntry(sheetIndex), 0);
        if (UnitTable.layerModes[spriteIndex] == 1) {
            mirror = 0;
            layered = 1;
            finalizeLayers = 1;
        } else if (UnitTable.layerModes[spriteIndex] == 2) {
            mirror = 1;
            layered = 1;
            finalizeLayers = 1;
        } else if (spriteIndex > 0 && spriteIndex <= 3) {
            sprite.setRenderMode(1);
        } else {
            sprite.setRenderMode(0);
        }

        if (mirror != 0) {
            sprite.setMirrored(true);
        }

        // A zero mask selects every layer of the sprite
        if (layerMask == 0) {
            // For example, a sprite with 3 layers gets a mask of 0b111, which is 7.
            layerMask = (1 << sprite.getLayerCount()) - 1;
        }

        // The loop stops when no mask bits remain at or above the current layer, so high bits
        // beyond the sprite's layer count still get visited.
        for (int layer = 0; layerMask >> layer != 0; layer++) {
            if ((layerMask >> layer & 1) != 0) {
                // Only sprites 35 and 42 in mode 1 receive modeValue, and only on layer 2.
                if (mode != 0 && mode == 1 && (spriteIndex == 35 || spriteIndex == 42) && layer == 2) {
                    sprite.setLayerValue(layer, modeValue);
                }

                if (layered != 0) {
                    sprite.prepareLayer(layer, 0, -1, -1);
                }
            }
        }

        // finishLayers runs only for sprites whose layerModes is 1 or 2.
        if (layered != 0 && finalizeLayers != 0) {
            sprite.finishLayers();
        }

        return sprite;
    }


    /**
     * Loads "/0", then fills each of 31 panel entries not yet loaded from "/3", using
     * UnitTable.soundFlags to decide the flag. An exception stops the remaining entries without any
     * report.
     */
    private static void loadSounds() {
        try {
            GameCanvas.loadPack("/0");
            Panel.ensureCapacity(31);

            for (int i = 0; i < 31; i++) {
                if (!Panel.isLoaded(i)) {
                    Panel.loadEntry("/3", i, UnitTable.soundFlags[i] == 1);
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns -1 for coordinates outside the map, 0 if reading the cell fails, and otherwise the
     * cell's byte at x + y·mapWidth.
     */
    private static byte getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = x + y * mapWidth;

            try {
                return mapCells[index];
            } catch (Exception e) {
                return 0;
            }
        } else {
            return -1;
        }
    }


    /**
     * True only for types 10, 11, 12, 13, 27 and 28.
     */
    private static boolean isSettingsCell(int type) {
        switch (type) {
        case 10:
        case 11:
        case 12:
        case 13:
        case 27:
        case 28:
            return true;
        default:
            return false;
        }
    }


    /**
     * Reads the eight sheets of pack "/9" and fills cellPositions, spriteVisible and cellBounds
     * for each record's slot. It needs the step-16 arrays and the sprites whose frame bounds it
     * queries.
     */
    private static void loadGridLayouts() {
        int[] buf = new int[4];
        GameCanvas.openPack("/9");

        for (int sheetId = 0; sheetId < 8; sheetId++) {
            byte[] data = GameCanvas.readPackEntry(sheetId + 0);
            short pos = 0;

            // Each record: a count byte followed by that many little-endian shorts
            while (pos < data.length) {
                short start = pos;
                pos++;
                int count;
                // The first byte, taken unsigned, gives the number of 16-bit values that follow.
                short[] values = new short[count = data[start] & 255];

                for (int k = 0; k < count; k++) {
                    // Low byte first; for example, bytes 0x34 and 0x12 give 0x1234.
                    values[k] = (short)((data[pos] & 255) | (data[pos + 1] & 255) << 8);
                    pos += 2;
                }

                // Only records whose first value is below 100 are stored; the others are read past
                // and ignored.
                if (values[0] < 100) {
                    short kind = values[4];
                    int sheet = sheetId;
                    int slot;
                    // Of the level-board sheets, only sheet 3 has a mapping, sending kinds 6, 7, 8 and
                    // 18 to slots 1, 2, 3 and 0.
                    if (isLevelBoardGrid(sheetId)) {
                        if (sheet == 3) {
                            switch (kind) {
                            case 6:
                                slot = 1;
                                break;
                            case 7:
                                slot = 2;
                                break;
                            case 8:
                                slot = 3;
                                break;
                            case 18:
                                slot = 0;
                                break;
                            default:
                                slot = -1;
                            }
                        } else {
                            slot = -1;
                        }
                    } else if (isGuideGrid(sheet)) {
                        // On guide sheets, kind 29 goes to slot 11, kind 41 to slot 10, and any
                        // other kind to kind − 8; for example, kind 9 goes to slot 1.
                        slot = kind == 29 ? 11 : (kind == 41 ? 10 : kind - 8);
                    } else {
                        // Other sheets map kinds 6–28 through this table, and any kind not listed
                        // is used as the slot directly.
                        switch (kind) {
                        case 6:
                            slot = 0;
                            break;
                        case 7:
                            slot = 1;
                            break;
                        case 8:
                            slot = 2;
                            break;
                        case 9:
                            slot = 3;
                            break;
                        case 10:
                            slot = 0;
                            break;
                        case 11:
                            slot = 1;
                            break;
                        case 12:
                            slot = 2;
                            break;
                        case 13:
                            slot = 3;
                            break;
                        case 14:
                            slot = 4;
                            break;
                        case 17:
                            slot = 0;
                            break;
                        case 18:
                            slot = 1;
                            break;
                        case 19:
                            slot = 2;
                            break;
                        case 20:
                            slot = 3;
                            break;
                        case 21:
                            slot = 1;
                            break;
                        case 22:
                            slot = 0;
                            break;
                        case 23:
                            slot = 2;
                            break;
                        case 24:
                            slot = 3;
                            break;
                        case 25:
                            slot = 4;
                            break;
                        case 26:
                            slot = 5;
                            break;
                        case 27:
                            slot = 0;
                            break;
                        case 28:
                            slot = 1;
                            break;
                        default:
                            slot = kind;
                        }
                    }

                    int slotIndex = slot;
                    // Visibility is set only on level-board and guide sheets, and only when the
                    // sixth value is negative; it is never cleared here.
                    if ((isLevelBoardGrid(sheetId) || isGuideGrid(sheetId)) && values[5] < 0) {
                        spriteVisible[sheetId][slotIndex] = true;
                    }

                    // The third and fourth values are the slot's x and y offset.
                    cellPositions[sheetId][slotIndex][0] = values[2];
                    cellPositions[sheetId][slotIndex][1] = values[3];
                    if (isLevelBoardGrid(sheetId)) {
                        // Bounds for the record's frame come from sprites[6] on level-board sheets,
                        // from sprites[10] on guide sheets except slot 11, and otherwise from
                        // sprites[5].
                        sprites[6].getFrameBounds(buf, values[4], 0, 0, 0, 0);
                    } else if (isGuideGrid(sheetId) && slotIndex != 11) {
                        sprites[10].getFrameBounds(buf, values[4], 0, 0, 0, 0);
                    } else {
                        sprites[5].getFrameBounds(buf, values[4], 0, 0, 0, 0);
                    }

                    // Entries 0 and 2 shift by the x offset and entries 1 and 3 by the y offset;
                    // for example, bounds (−4, −8, 4, 0) with offset (10, 20) become (6, 12, 14,
                    // 20).
                    buf[0] += values[2];
                    buf[1] += values[3];
                    buf[2] += values[2];
                    buf[3] += values[3];
                    System.arraycopy(buf, 0, cellBounds[sheetId][slotIndex], 0, buf.length);
                }
            }
        }

        // Closes "/9", which was opened at the top of this method.
        GameCanvas.closePack();
    }

    /*
     * Static logic for a scrollable item menu and an info panel for the selected building or bonus.
     * setItems copies entry ids into menuItems and positions the cursor in a nine-row window.
     * moveSelection steps that cursor, and hideItem and replaceItem edit entries. drawItemRows and
     * drawHeader render the menu. handlePendingCommand consumes a one-shot code kept in pendingCommand.
     * showPreview and drawPreviewText use gridIndex and guideKind to place an animated sprite and
     * its name and description, and updateUnlocks copies progress into enemyKnown and
     * towerKnown.
     */


	/**
	 * Draws the header, then one icon and label per cell of the row. A cell whose id differs from
	 * the current entry's low 28 bits draws its own frame, rowOffsets[row]+col. The matching cell
	 * draws frame 15 or 16, chosen by isSettingsCell.
	 */
	private static void drawItemRows(int row, int count) {
		drawBackground(screenGraphics);
		// String 0x65 is the header text; state 13 uses 0x2f instead.
		int headerTextId = 0x65;
		if (stateId == 13) {
			headerTextId = 0x2f;
		}
		drawHeader(getString(headerTextId, true));
		for (int col = 0; col < count; col++) {
			if ((menuItems[cursorIndex] & 268435455) != getCellValue(row, col)) {
				sprites[5].drawFrameEx(screenGraphics,
						rowOffsets[row] + col, 0,
						cellPositions[row][col][0], cellPositions[row][col][1] - 15, 0);
			} else if (isSettingsCell(rowOffsets[row] + col)) {
				sprites[5].drawFrameEx(screenGraphics, 15, 0,
						cellPositions[row][col][0], cellPositions[row][col][1] - 15, 0);
			} else {
				sprites[5].drawFrameEx(screenGraphics, 16, 0,
						cellPositions[row][col][0], cellPositions[row][col][1] - 15, 0);
			}
			// Entries equal to 9 get no label. An entry with bit 31 or bit 28 set is masked with
			// 0x6fffffff, clearing both bits, so the string id is looked up without its flags.
			if (menuItems[col] != 9) {
				sprites[1].setStyle(0);
				String text = sprites[1].clipText(getString(
						((menuItems[col] & 0x90000000) == 0) ? menuItems[col] : (menuItems[col] & 0x6fffffff),
						false).toUpperCase(), 120);
				// Cells 27 and 28 are toggles. The name shifts 20 left, and an on/off word is
				// drawn 40 right: string 15 when the flag is true, 16 otherwise. Cell 27 follows
				// soundOn and cell 28 follows vibrationOn.
				if (rowOffsets[row] + col == 27) {
					sprites[1].drawLabel(
							screenGraphics, text, cellPositions[row][col][0] - 20,
							cellPositions[row][col][1] - 15, 3);
					sprites[1].drawLabel(screenGraphics,
							getString((!soundOn) ? 16 : 15, false),
							cellPositions[row][col][0] + 40,
							cellPositions[row][col][1] - 15, 3);
				} else if (rowOffsets[row] + col == 28) {
					sprites[1].drawLabel(
							screenGraphics, text, cellPositions[row][col][0] - 20,
							cellPositions[row][col][1] - 15, 3);
					sprites[1].drawLabel(screenGraphics,
							getString((!vibrationOn) ? 16 : 15, false),
							cellPositions[row][col][0] + 40,
							cellPositions[row][col][1] - 15, 3);
				} else {
					sprites[1].drawLabel(
							screenGraphics, text, cellPositions[row][col][0],
							cellPositions[row][col][1] - 15, 3);
				}
			}
		}
	}


	/**
	 * Each "-" directly followed by a newline is removed with that newline, so "FIRE-\nBALL"
	 * becomes "FIREBALL". The header frame and text are then centred horizontally, with the text
	 * at y 12.
	 */
	private static void drawHeader(String text) {
		StringBuffer buffer = new StringBuffer(text);
		for (int i = 0; i < buffer.length(); i++) {
			char ch;
			if ((ch = buffer.charAt(i)) == '-' && i + 1 < buffer.length() && buffer.charAt(i + 1) == '\n') {
				buffer.deleteCharAt(i);
				buffer.deleteCharAt(i);
			}
		}
		sprites[6].drawFrame(screenGraphics, 20, screenWidth >> 1, 0, 0);
		sprites[1].setStyle(0);
		sprites[1].drawSubstring(screenGraphics, buffer.toString(),
				screenWidth >> 1, 12, 3, 0, buffer.toString().length());
	}


	/**
	 * itemSource keeps the caller's array, while menuItems receives its values one by one. A
	 * negative cursor starts at entry 0, otherwise at savedCursors[cursor], reset to 0 if beyond
	 * itemCount.
	 */
	private static void setItems(int cursor, int[] items, int extra) {
		itemSource = items;
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++) {
			menuItems[i] = items[i];
		}
		// visibleRows stores the visible row count, 9, which the scrolling code uses throughout.
		int visible = 9;
		int cursorPos = cursor;
		scrollOffset = 0;
		visibleRows = visible;
		if ((cursorIndex = cursorPos < 0 ? 0 : savedCursors[cursorPos]) > itemCount) {
			cursorIndex = 0;
		}
		// Scrolls so the cursor sits on the last visible row: cursorIndex 12 gives scrollOffset
		// 12-8 = 4, showing entries 4 to 12.
		if (cursorIndex > visibleRows - 1) {
			scrollOffset = cursorIndex - (visibleRows - 1);
		}
	}


	/**
	 * Every entry equal to item gets the top bit, which moveSelection skips. With keep true, from
	 * the first match on each slot takes its successor's value, so the list shrinks by one and
	 * itemCount drops.
	 */
	private static void hideItem(int item, boolean keep) {
		boolean found = false;
		for (int i = 0; i < itemCount; i++) {
			if (menuItems[i] == item) {
				// top bit marks the entry as hidden
				menuItems[i] |= -2147483648;
				if (keep) {
					found = true;
				}
			}
			if (found) {
				menuItems[i] = menuItems[i + 1];
			}
		}
		if (found) {
			itemCount--;
			if (cursorIndex >= itemCount) {
				cursorIndex = 0;
			}
			if (cursorIndex > visibleRows - 1) {
				scrollOffset = cursorIndex - (visibleRows - 1);
			}
		}
	}


	/**
	 * Only the first entry equal to oldItem is replaced; later duplicates keep their value.
	 */
	private static void replaceItem(int oldItem, int newItem) {
		for (int i = 0; i < itemCount; i++) {
			if (menuItems[i] == oldItem) {
				menuItems[i] = newItem;
				break;
			}
		}
	}


	/**
	 * Keys 1 or 8 move up and keys 2 or 14 move down, each queueing action 29 and requesting a
	 * redraw.
	 */
	private static void moveSelection() {
		int key;
		if ((key = GameCanvas.getAction()) == 1 || key == 8) {
			requestSound(29);
			do {
				if (--cursorIndex < scrollOffset) {
					scrollOffset--;
				}
				// Wrapping above entry 0 jumps to the last entry and scrolls to max(0,
				// itemCount-9); with 15 items, scrollOffset becomes 6.
				if (cursorIndex < 0) {
					cursorIndex = itemCount - 1;
					scrollOffset = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
				}
			} while ((menuItems[cursorIndex] & -2147483648) == -2147483648
					|| (menuItems[cursorIndex] & 268435456) == 268435456);
			needsRedraw = true;
		}
		if (key == 2 || key == 14) {
			requestSound(29);
			do {
				// Passing the window's last row scrolls by one; reaching itemCount wraps to entry
				// 0 with no scroll.
				if (++cursorIndex > scrollOffset + visibleRows - 1) {
					scrollOffset++;
				}
				if (cursorIndex == itemCount) {
					cursorIndex = 0;
					scrollOffset = 0;
				}
			} while ((menuItems[cursorIndex] & -2147483648) == -2147483648
					|| (menuItems[cursorIndex] & 268435456) == 268435456);
			needsRedraw = true;
		}
	}


	/**
	 * pendingCommand values: 5 runs the stored command targetState, 1 runs command 4, and 2 or 3 set active
	 * true or false and request a redraw. Any nonzero code, even an unlisted one, is cleared and
	 * returns true. The force parameter is not read.
	 */
	private static boolean handlePendingCommand(boolean force) {
		if (pendingCommand != 0) {
			if (pendingCommand == 5) {
				queueState(targetState);
			} else if (pendingCommand == 1) {
				queueState(4);
			} else if (pendingCommand == 2) {
				active = true;
				needsRedraw = true;
			} else if (pendingCommand == 3) {
				GameScreen.active = false;
				needsRedraw = true;
			}
			pendingCommand = 0;
			return true;
		}
		return false;
	}


	private static void drawTintedBackground(int screen) {
		GameCanvas.setFlags(screen);
		drawTiledBackground(screenGraphics, 0, 0, screenWidth, screenHeight);
	}


	private static boolean isLevelBoardGrid(int key) {
		switch (key) {
			case 3:
				return true;
			default:
				return false;
		}
	}


	private static boolean isGuideGrid(int key) {
		if (key == 5) {
			return true;
		}
		return false;
	}


	/**
	 * Does nothing until previewTable is set. The entry's sprite is created lazily while resource
	 * "/7" is loaded, bracketed by loadResource and endLoad.
	 */
	private static void showPreview(int index) {
		if (previewTable == null) {
			return;
		}
		int spriteIndex = previewTable[index][0];
		if (sprites[spriteIndex] == null) {
			GameCanvas.loadResource("/7");
			sprites[spriteIndex] = createSprite(
					previewTable[index][1],
					0, getLayerValueMode(spriteIndex),
					getLayerValue(spriteIndex), true, true, false, spriteIndex);
			GameCanvas.endLoad();
		}
		// Position starts at cellPositions[5][10] and gets a per-entry offset. In bonus mode 1
		// every entry moves down 10, and gridIndex 2 or 3 then moves it up 7 or 10.
		int x = cellPositions[5][10][0];
		int y = cellPositions[5][10][1];
		if (guideKind == 0) {
			if (index == 0 || (index >= 2 && index <= 3)) {
				y += 10;
			} else if (index == 1 || index == 5) {
				y += 10;
			} else if (index == 4) {
				y += 18;
			} else if (index == 6) {
				x += 5;
				y += 40;
			} else if (index == 7) {
				x += 5;
				y += 12;
			} else if (index == 8) {
				x += 5;
				y += 28;
			} else {
				y -= 20;
			}
		} else if (guideKind == 1) {
			y += 10;
			if (gridIndex == 7) {
			}
			if (gridIndex == 2) {
				y -= 7;
			}
			if (gridIndex == 3) {
				y -= 10;
			}
		}
		previewPanel.setSprite(sprites[previewTable[index][0]]);
		previewPanel.setFrame(0);
		previewPanel.setPosition(x, y);
		if (guideKind == 0) {
			// Entries above 5 pass -1 as the second animation argument and the rest pass 1. Bonus
			// mode always passes -1.
			previewPanel.setAnimation(previewTable[index][2], (index > 5) ? -1 : 1);
			blinkTick = 0;
		} else if (guideKind == 1) {
			previewPanel.setAnimation(previewTable[index][2], -1);
		}
	}


	/**
	 * skip true bypasses the first two loops, leaving only the defender pass. Each of the ten
	 * slots with a positive count marks dropOrder[i] achieved. A building is enabled when its
	 * buildingIndex equals the current level's column offset, where -1 means none.
	 */
	private static void updateUnlocks(boolean skip) {
		if (!skip) {
			for (int i = 0; i < 10; i++) {
				if (enemyKnown[dropOrder[i]] != 1 && kindKills[i] > 0) {
					enemyKnown[dropOrder[i]] = 1;
				}
			}
			for (int i = 0; i < buildingIndex.length; i++) {
				if (rewardTowers[levelIndex] != -1 && towerKnown[i] != 1
						&& rewardTowers[levelIndex] == buildingIndex[i]) {
					towerKnown[i] = 1;
				}
				GameScreen.nextTipIndex = i;
			}
		}
		// Each defender's first kind enables a fixed entry: kind 0 enables 6, kind 1 enables 8,
		// and kind 2 enables 7.
		for (int i = 0; i < buildingCount; i++) {
			switch (defenders[i].properties[0]) {
				case 0: {
					if (towerKnown[6] != 1) {
						towerKnown[6] = 1;
					}
					break;
				}
				case 1: {
					if (towerKnown[8] != 1) {
						towerKnown[8] = 1;
					}
					break;
				}
				case 2: {
					if (towerKnown[7] != 1) {
						towerKnown[7] = 1;
					}
					break;
				}
			}
		}
	}


	private final static void drawBackground(final Graphics graphics) {
		GameCanvas.setFlags(-1342177280);
		drawTiledBackground(graphics, 0, 0, screenWidth, screenHeight);
	}


	/**
	 * Text box defaults to x 140, y 130, width 174. Bonus-0 entries above 5 use 100, 160, 204,
	 * except 6 to 8, which use 100, 42, 93.
	 */
	private static void drawPreviewText() {
		String name = "";
		String desc = "";
		int boxX = 140;
		int boxY = 130;
		int boxW = 174;
		if (guideKind == 0 && gridIndex > 5) {
			boxX = 100;
			boxY = 160;
			boxW = 204;
		}
		if (guideKind == 0 && (gridIndex == 6 || gridIndex == 7 || gridIndex == 8)) {
			boxX = 100;
			boxY = 42;
			boxW = 93;
		}
		if (guideKind == 0) {
			if (gridIndex <= 5) {
				name = getString(91 + buildingIndex[gridIndex], false);
				desc = getString(159 + buildingIndex[gridIndex], false);
			} else {
				name = getString(91 + gridIndex, false);
				desc = getString(159 + gridIndex, false);
			}
		} else if (guideKind == 1) {
			// Bonus strings are relative to the first icon. If
			// buildingIcons[1][gridIndex]-buildingIcons[1][0] is 2, the name is string 170 and the
			// description string 180.
			desc = getString(178 + buildingIcons[1][gridIndex] - buildingIcons[1][0], false);
			name = getString(168 + buildingIcons[1][gridIndex] - buildingIcons[1][0], false);
		}
		sprites[1].setStyle(3);
		if (guideKind == 0 && (gridIndex == 6 || gridIndex == 7 || gridIndex == 8)) {
			sprites[1].drawString(screenGraphics, name, boxX + (boxW >> 1) + 34, boxY + 100, 17);
		} else {
			sprites[1].drawString(screenGraphics, name, boxX + (boxW >> 1), boxY - 20, 17);
		}
		// Bonus-0 entries past 8 and bonus-1 entries past 9 show only their name.
		if ((gridIndex > 8 && guideKind == 0) || (gridIndex > 9 && guideKind == 1)) {
			return;
		}
		sprites[1].setStyle(0);
		sprites[1].setAlign(3);
		short[] lines = sprites[1].wrapText(desc, boxW, 60);
		String wrappedDesc = copyString(desc);
		// Entries 6 to 8 draw the same wrapped description twice, passing ranges 0,5 and 5,-1 at
		// two different positions.
		if (guideKind == 0 && (gridIndex == 6 || gridIndex == 7 || gridIndex == 8)) {
			sprites[1].drawWrappedLines(screenGraphics, wrappedDesc, lines, boxX + 37, boxY - 7 + 120, 0, 5, 20, -1);
			sprites[1].drawWrappedLines(screenGraphics, wrappedDesc, lines, boxX + 125, boxY - 7 + 5, 5, -1, 20, -1);
			return;
		}
		sprites[1].drawWrappedLines(screenGraphics, wrappedDesc, lines, boxX, boxY - 7, 0, 10, 20, -1);
	}

    /*
     * Draws the game's menu grids, the scrolling unit list and message dialogs, looks up display text,
     * and packs player progress into a saved byte record. All of it works on shared static state: the
     * cursor and selection indices (cursorIndex, gridIndex, guideKind, boardColumn), the per-item
     * flag words in menuItems, and the per-grid cell positions. drawGrid picks one of three layouts
     * for a grid, depending on whether isLevelBoardGrid or isGuideGrid accepts its gridOffset, and uses
     * getCellValue to find which cell to highlight. setStatusMessage and showMessage only set dialog
     * state and mark needsRedraw; the drawing happens later. saveState writes the current fields at
     * SaveLayout offsets and stores them under the record name "Invaders".
     */


  /**
   * Paints cells 0 to gridCount-1 of grid gridOffset at cellPositions[gridOffset][i]. The building
   * layout is used when isLevelBoardGrid(gridOffset) holds, and the unit and weapon layout when
   * isGuideGrid(gridOffset) holds. Otherwise each cell is a plain list entry labelled from
   * menuItems. gridCount must not exceed the number of entries in cellPositions[gridOffset].
   */
  private static final void drawGrid(int gridOffset, int gridCount) {
    for (int i = 0; i < gridCount; i++) {
      // The info text and the money label are drawn inside the loop, so they are painted again for
      // every cell, before that cell.
      if (isLevelBoardGrid(gridOffset)) {
        // The cell type always comes from row 0 of levelBoardCells, whatever gridOffset is.
        int type = levelBoardCells[0][i];
        if (cursorIndex != -1) {
          sprites[3].setStyle(0);
          String text;
          // Info text ids are grouped four per cursor entry. For example, cursorIndex 2 with
          // boardColumn 1 gives 75 + 8 + 1 = 84.
          int infoTextId = 75 + (cursorIndex << 2) + boardColumn;
          text = getString(infoTextId, false);
          short lines[] = sprites[3].wrapLines(text, 250, false);
          sprites[3].drawWrapped(graphics, text, lines, Screen.screenWidth >> 1, 10, 0,
              10, 3, -1);
        }
        sprites[1].setStyle(0);
        String skillLabel;
        skillLabel = copyString(
            getString(
                28,
                false));
        sprites[1].drawText(graphics, skillLabel + ": " +
            getString(29 + skillLevel,
                false)
            , Screen.screenWidth >> 1, Updatable2.skillCaptionY,
            33);
        int x = cellPositions[gridOffset][i][0];
        int y = cellPositions[gridOffset][i][1];
        sprites[1].setStyle(0);
        switch (type) {
          case 6:
          case 7:
          case 8:
            // Shift binds looser than minus, so this is ((type - 6) << 2) + boardColumn, meaning
            // boardStates holds four entries per building type. Type 7 with boardColumn 2
            // reads index 6. Level 0 draws frame 10 with its label in style 2.
            if (boardStates[(type - 6 << 2) + boardColumn] == 0) {
              sprites[6].paintFrame(graphics, 10, 0, x, y, 0);
              sprites[1].setStyle(2);
              sprites[1].drawText(graphics, getString(type + 87 - 6, false), x,
                  y, 3);
            } else {
              // The building whose index matches cursorIndex gets frame 11 instead of its own
              // frame.
              if (type - 6 == cursorIndex) {
                sprites[6].paintFrame(graphics, 11, 0, x, y, 0);
              } else
                sprites[6].paintFrame(graphics, type, 0, x, y, 0);
              sprites[1].setStyle(0);
              sprites[1].drawText(graphics, getString(type + 87 - 6, false), x, y,
                  3);
            }
            sprites[1].drawText(graphics, getString(type + 87 - 6, false), x, y,
                3);
            // At level 1 a red box with text 68 is added. It is offset by a quarter of frame 2's
            // size, because half of each half-dimension is added to x and y.
            if (boardStates[(type - 6 << 2) + boardColumn] == 1) {
              int width = sprites[6].getFrameWidth(2) >> 1;
              int height = sprites[6].getFrameHeight(2) >> 1;
              x += width / 2;
              y += height / 2;
              String text = getString(
                  68,
                  false);
              short lines[] = sprites[1].layoutLines(text, Screen.screenWidth, Screen.screenHeight);
              int boxHeight = sprites[1].getLineHeight() + 4;
              // lines[2] serves as the text width. The extra 13 pixels give the 7-pixel left inset
              // used at the drawText below, plus a right margin.
              int boxWidth = lines[2] + 13;
              int boxX = x - (boxWidth >> 1);
              // red label box behind the text
              graphics.setColor(0xFF0000);
              GameCanvas.fillRect(boxX, y, boxWidth, boxHeight);
              sprites[1].setStyle(0);
              sprites[1].drawText(graphics, text, boxX + 7, y + 3, 20);
            }
            break;
          case 18:
            drawImageAt(iconImages[boardColumn + 1], x - 15, y + 40, 20);
            if (boardStates[(boardRow << 2) + boardColumn] == 0)
              sprites[10].paintAt(graphics, 133, 105, 109, 0);
            break;
          case 29:
            // The mask keeps the low 28 bits of the cursor entry's flag word, dropping the high
            // flag bits. When what is left equals 53, the alternate frame 16 is drawn.
            if (cursorIndex == -1 || (menuItems[cursorIndex] & 0xFFFFFFF) != 53)
              sprites[5].paintFrame(graphics, type, 0, x, y, 0);
            else
              sprites[5].paintFrame(graphics, 16, 0, x, y, 0);
            sprites[1].drawText(graphics, getString(53, true), x, y,
                3);
            break;
          case 30:
            // Frame 16 is used only when the cursor entry's id is 106 and the current building row
            // has a non-zero level.
            if (cursorIndex == -1 || (menuItems[cursorIndex] & 0xFFFFFFF) != 106 ||
                boardStates[(boardRow << 2) + boardColumn] == 0)
              sprites[5].paintFrame(graphics, type, 0, x, y, 0);
            else
              sprites[5].paintFrame(graphics, 16, 0, x, y, 0);

            if (boardStates[(boardRow << 2) + boardColumn] == 0)
              sprites[1].setStyle(2);
            sprites[1].drawText(graphics, getString(106, true), x, y,
                3);
            break;
          default:
            break;
        }
      } else if (isGuideGrid(gridOffset)) {
        int x, y;
        // Cells 0 to 8 are selection slots and cell 10 is the detail panel for gridIndex. Case 9
        // and cases 0 to 8 both break out of the switch, so with guideKind 1 they reach the icon
        // block after it; every other case uses continue and skips that block.
        switch (i) {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8: {
            if (guideKind == 0) {
              // In the unit layout, slots above 5 use background frame 131 and the others use
              // frame 8.
              if (i > 5) {
                sprites[10].paintAt(graphics, 131, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
              } else {
                sprites[10].paintFrame(graphics, 8, 0, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
              }
              if (gridIndex == i) {
                sprites[10].paintAt(graphics,
                    92,
                    cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1],
                    0);
              }
              // A disabled slot gets the locked frame 107, and continue skips its unit icon.
              if (towerKnown[i] == 0) {
                sprites[10].paintAt(graphics, 107, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                continue;
              }
              sprites[10].paintAt(graphics, buildingIcons[guideKind][i],
                  cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
            }
            break;
          }
          case 9: {
            break;
          }
          case 10: {
            // With no active layout table the panel is left empty.
            if (null == previewTable) {
              continue;
            } else if (
            (previewTable == towerPreviews && towerKnown[gridIndex] == 0)
                || (previewTable == enemyPreviews && enemyKnown[gridIndex] == 0)) {
              if (needsRedraw) {
                sprites[10].paintAt(graphics, 133, 210, 80, 0);
                String hintText = getString(188, false);
                short lines[] = sprites[1].wrapLines(hintText, 174, false);
                hintText = copyString(hintText);
                sprites[1].drawWrapped(graphics, hintText, lines, 140, 130,
                    0, 10, 20, -1);
              }
              continue;
            }

            if (guideKind == 0) {
              // Entries above 5 draw their panel only while needsRedraw is set. Entries 6, 7 and 8
              // pick frame 144 + gridIndex - 6, each with its own vertical offset.
              if (gridIndex > 5 && needsRedraw == false) {
                continue;
              } else if (gridIndex <= 5) {
                sprites[10].paintFrame(graphics, 41, 0, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
              } else if (guideKind == 0 && gridIndex == 6) {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0] + 5,
                    cellPositions[gridOffset][i][1] - 20 + 60,
                    0);
              } else if (guideKind == 0 && gridIndex == 7) {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0] + 5,
                    cellPositions[gridOffset][i][1] - 20 + 32,
                    0);
              } else if (guideKind == 0 && gridIndex == 8) {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0] + 5,
                    cellPositions[gridOffset][i][1] - 20 + 48,
                    0);
              } else {
                sprites[10].paintAt(graphics,
                    144 + gridIndex - 6,
                    cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 20,
                    0);
              }
              if (previewPanel != null) {
                // The extra sprite on the panel depends on gridIndex; entries 5 and up get none.
                // flush is called even when nothing was painted.
                if (gridIndex == 0 || gridIndex == 2) {
                  sprites[17].paintAt(graphics, 2 + blinkTick,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10,
                      0);
                } else if (gridIndex == 3) {
                  sprites[18].paintAt(graphics,
                      120,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10,
                      0);
                } else if (gridIndex == 1) {
                  sprites[19].paintAt(graphics,
                      38,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10,
                      0);
                } else if (gridIndex == 4) {
                  sprites[16].paintAt(graphics,
                      15,
                      cellPositions[gridOffset][i][0],
                      cellPositions[gridOffset][i][1] + 10 + 8,
                      0);
                }
                previewPanel.flush();
              }
              if (gridIndex <= 5) {
                sprites[10].paintAt(graphics, 97, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                x = cellPositions[gridOffset][i][0] + 76;
                y = cellPositions[gridOffset][i][1] - 27;

                int attack;
                // Attack is scaled by the stat at offset 180, as value * (10 + s) / (10 * s). For
                // example, value 40 with s = 5 gives 40 * 15 / 50 = 12. Entry 0 uses a quarter of
                // the raw value instead.
                if (gridIndex != 0) {
                  attack = GameData.towerStats[buildingIndex[gridIndex] + 6 * (4 + blinkTick)]
                      * (10 + GameData.towerStats[buildingIndex[gridIndex] + 180])
                      / (10 * GameData.towerStats[buildingIndex[gridIndex] + 180]);
                } else {
                  attack = GameData.towerStats[buildingIndex[gridIndex] + 6 * (4 + blinkTick)] / 4;
                }
                int defense = GameData.towerStats[buildingIndex[gridIndex] + 120];
                int speed = GameData.towerStats[buildingIndex[gridIndex] + 132];
                int price = GameData.towerStats[buildingIndex[gridIndex] + 138];
                // each bar frame is clipped to the length of its value
                GameCanvas.setClip(x, y, attack * 60 / 20, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                GameCanvas.setClip(x, y + 17, defense * 60 / 200, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                GameCanvas.setClip(x, y + 34, speed * 60 / 200, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                GameCanvas.setClip(x, y + 51, price * 60 / 200, 10);
                sprites[10].paintAt(graphics, 98, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1], 0);
                // The clip must go back to the full screen, or everything drawn later would be cut
                // to the last bar.
                GameCanvas.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
              }
              if (needsRedraw) {
                drawPreviewText();
              }
            } else if (guideKind == 1) {
              sprites[10].paintAt(graphics, 102, cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
              if (previewPanel != null) {
                if (gridIndex == 8) {
                  previewPanel.setMode(2);
                }
                previewPanel.flush();
              }

              if (needsRedraw) {
                sprites[10].paintAt(graphics, 99, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 28, 0);
                x = cellPositions[gridOffset][i][0] + sprites[10].getFrameWidth(99) - 15;
                y = cellPositions[gridOffset][i][1] - 28;
                // Weapon stats are indexed relative to the first weapon icon id. The second value
                // sits 20 entries further on and is doubled before scaling.
                int start = buildingIcons[1][gridIndex] - buildingIcons[1][0];
                int enemyHealth = GameData.enemyStats[start];
                int enemySpeed = GameData.enemyStats[start + 20] << 1;

                // These bars also fill 60 pixels. The first is scaled against 1000 and the second
                // against 500, so a enemyHealth of 500 shows as 30 pixels.
                GameCanvas.setClip(x, y, enemyHealth * 60 / 1000, 10);
                sprites[10].paintAt(graphics, 100, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 28, 0);
                GameCanvas.setClip(x, y + 17, enemySpeed * 60 / 500, 10);
                sprites[10].paintAt(graphics, 100, cellPositions[gridOffset][i][0],
                    cellPositions[gridOffset][i][1] - 28, 0);

                GameCanvas.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                drawPreviewText();
              }
            }
            continue;
          }
          case 11: {
            // This uses the same rule as type 29 in the building layout, but draws frame 29
            // explicitly because this branch has no type variable.
            if (cursorIndex == -1 || (menuItems[cursorIndex] & 0xFFFFFFF) != 53)
              sprites[5].paintFrame(graphics, 29, 0, cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
            else
              sprites[5].paintFrame(graphics, 16, 0, cellPositions[gridOffset][i][0],
                  cellPositions[gridOffset][i][1], 0);
            sprites[1].setStyle(0);
            sprites[1].drawText(graphics, getString(53, true),
                cellPositions[gridOffset][i][0], cellPositions[gridOffset][i][1],
                3);
            continue;
          }
          default:
            continue;
        }
        // This is reached only from cases 0 to 9. The weapon layout marks a slot if it is either
        // gridIndex or pendingGridIndex, and draws the icon 13 pixels up and left, or the locked frame
        // when enemyKnown[i] is 0.
        if (guideKind == 1) {
          sprites[10].paintAt(graphics, 93, cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1], 0);
          if (gridIndex == i || pendingGridIndex == i) {
            sprites[10].paintAt(graphics,
                92,
                cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                0);
          }
          if (enemyKnown[i] == 0) {
            sprites[10].paintAt(graphics, 107, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1], 0);
          } else {
            sprites[10].paintAt(graphics, buildingIcons[guideKind][i],
                cellPositions[gridOffset][i][0] - 13,
                cellPositions[gridOffset][i][1] - 13,
                0);
          }
        }
      }

      else {

        // The cell is highlighted when its table value equals the cursor entry's id and its own
        // flag word has neither bit 31 nor bit 28 set (-0x70000000 is 0x90000000). isSettingsCell
        // chooses between frames 15 and 16.
        if ((menuItems[cursorIndex] & 268435455) == getCellValue(gridOffset, i) &&
            (menuItems[i] & -0x70000000) == 0) {
          // rowOffsets turns the cell index within this grid into an index over all grids, which
          // is also the frame number in the default case.
          int type = rowOffsets[gridOffset] + i;
          if (isSettingsCell(type))
            sprites[5].paintFrame(graphics, 15, 0, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                0);
          else
            sprites[5].paintFrame(graphics, 16, 0, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                0);
        } else if (rowOffsets[gridOffset] + i == 1) {
          cursorSprite.setPosition(cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1]);
          cursorSprite.flush();
        } else
          sprites[5].paintFrame(graphics, rowOffsets[gridOffset] + i, 0,
              cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1],
              0);

        int stringId;
        // A flag word of exactly 9 leaves the cell without a label.
        if (menuItems[i] == 9)
          continue;
        // When bit 31 or bit 28 is set, the label is drawn in style 2. Masking with 0x6FFFFFFF
        // clears both bits to recover the string id.
        if ((menuItems[i] & -0x70000000) == 0) {
          sprites[1].setStyle(0);
          // The label's flag word is read with the grid-local index i, not the global index.
          stringId = menuItems[i];
        } else {
          sprites[1].setStyle(2);
          stringId = menuItems[i] & 0x6FFFFFFF;
        }
        String text = sprites[1].wrapText(
            getString(stringId,
                true),
            100);
        if (gridOffset == 2) {
          // In grid 2, entries 10 to 12 put their label 20 pixels left and a value 40 pixels
          // right. The value is string 15 or 16 for the two booleans, and string 29 +
          // skillLevel for entry 12.
          if (rowOffsets[gridOffset] + i == 10) {
            sprites[1].drawTextAligned(graphics, text,
                cellPositions[gridOffset][i][0] - 20,
                cellPositions[gridOffset][i][1],
                3);
            int stateText = (soundOn ? 15 : 16);
            sprites[1].drawTextAligned(graphics, getString(stateText, false),
                cellPositions[gridOffset][i][0] + 40,
                cellPositions[gridOffset][i][1],
                3);
          } else if (rowOffsets[gridOffset] + i == 11) {
            sprites[1].drawTextAligned(graphics, text,
                cellPositions[gridOffset][i][0] - 20,
                cellPositions[gridOffset][i][1],
                3);
            int stateText = (vibrationOn ? 15 : 16);
            sprites[1].drawTextAligned(graphics, getString(stateText, false),
                cellPositions[gridOffset][i][0] + 40,
                cellPositions[gridOffset][i][1],
                3);
          } else if (rowOffsets[gridOffset] + i == 12) {
            sprites[1].drawTextAligned(graphics, text,
                cellPositions[gridOffset][i][0] - 20,
                cellPositions[gridOffset][i][1],
                3);
            int stateText = (29 + skillLevel);
            sprites[1].drawTextAligned(graphics, getString(stateText, false),
                cellPositions[gridOffset][i][0] + 40,
                cellPositions[gridOffset][i][1],
                3);
          } else {
            sprites[1].drawTextAligned(graphics, text, cellPositions[gridOffset][i][0],
                cellPositions[gridOffset][i][1],
                3);
          }
        } else {
          sprites[1].drawTextAligned(graphics, text, cellPositions[gridOffset][i][0],
              cellPositions[gridOffset][i][1],
              3);
        }

      }
    }
  }


  /**
   * Returns the value from the per-grid table that drawGrid matches against the cursor entry's id.
   * Grids 3 and 5, and any unlisted grid, always yield 0.
   */
  private static int getCellValue(int gridOffset, int cellIndex) {
    int result = 0;
    switch (gridOffset) {
      case 0:
        result = mainMenuItems[cellIndex];
        break;
      case 1:
        result = moreMenuItems[cellIndex];
        break;
      case 2:
        result = settingsItems[cellIndex];
        break;
      case 4:
        result = helpItems[cellIndex];
        break;
      case 6:
        result = pauseItems[cellIndex];
        break;
      case 7:
        result = playSettingsItems[cellIndex];
        break;
      case 3:
      case 5:
      default:
        break;
    }
    // While hasContinue is set, a value of 104 is reported as 103.
    if (hasContinue && result == 104) {
      result = 103;
    }
    return result;
  }


  /**
   * Draws up to visibleRows entries of the itemCount-long list, 30 pixels apart, centred on y,
   * starting from scrollOffset and wrapping around. With itemCount 0 and a non-negative
   * visibleRows the loop never runs, so the modulo is never evaluated.
   */
  private static final void drawMenuList(int y) {
    // The start moves up half the list's height. For example, three visible rows with y = 160
    // start at 130 and land at 130, 160 and 190.
    y -= ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 15;
    for (int i = 0; i < (itemCount < visibleRows ? itemCount : visibleRows); i++) {
      // Java's % keeps the sign of the dividend, so a negative scrollOffset can make j negative.
      // That row is left blank but still takes up its 30 pixels.
      int j = (scrollOffset + i) % itemCount;
      if (j < 0) {
        y += 30;
        continue;
      }
      // When itemSource is set, the name is the string for the low 28 bits of the flag word.
      // Otherwise it is string 0 followed by the 1-based position.
      String itemName = itemSource != null ? getString(menuItems[j] &
          268435455,
          true) :
          getString(0,
              true) + " " +
              (j + 1);
      sprites[1].setText(itemName);
      // Entries with bit 31 set are not drawn. The continue also skips the y step, so the next
      // entry takes their row.
      if ((menuItems[j] & -0x80000000) == -0x80000000) {
        sprites[1].setStyle(2);
        continue;
      } else if ((menuItems[j] & 268435456) == 268435456) {
        sprites[1].setStyle(2);
      } else if ((menuItems[j] & 0x40000000) == 0x40000000) {
        sprites[1].setStyle(1);
        ImageUtil.drawImage(graphics, iconImages[7], 215, y, Graphics.VCENTER | Graphics.LEFT);
      } else {
        sprites[1].setStyle(0);
      }
      // The selection check uses the wrapped index j, the entry this row shows.
      if (j == cursorIndex) {
        sprites[5].paintAt(graphics, 2, (Screen.screenWidth >> 1), y,
            0);
      } else {
        sprites[5].paintAt(graphics, 0, (Screen.screenWidth >> 1), y,
            0);
      }
      sprites[1].drawText(graphics, copyString(itemName),
          (Screen.screenWidth >> 1), y,
          3);
      y = y + 30;
    }
  }


  /**
   * Shows a literal message in menu state 0. The previous promptId is kept in prevPromptId, and promptId
   * becomes -1 because the message has no string id. The text is wrapped to the full menu width.
   */
  private static void setStatusMessage(String msg) {
    promptKind = 0;
    prevPromptId = promptId;
    promptId = -1;
    promptText = msg;
    messageText = sprites[1].wrapText(promptText, Updatable2.menuWidth);
    sprites[1].setText(messageText);
    needsRedraw = true;
  }


  /**
   * Shows string messageId in menu state 1, with initialChoice as the current choice. The message id
   * goes into promptId and the old value into prevPromptId. The text is wrapped 20 pixels narrower than
   * in setStatusMessage.
   */
  private static void showMessage(int messageId, int initialChoice, boolean cancelable) {
    promptKind = 1;
    promptCancelable = cancelable;
    prevPromptId = promptId;
    promptId = messageId;
    currentChoice = initialChoice;
    promptText = getString(messageId, false);
    messageText = sprites[1].wrapText(promptText, Updatable2.menuWidth - 20);
    sprites[1].setText(messageText);
    needsRedraw = true;
  }


  /**
   * Returns a fresh String built through a StringBuffer with the same characters. A null input is
   * returned as null.
   */
  public static final String copyString(String text) {
    return text == null ? null : new StringBuffer(text).toString();
  }


  /**
   * Looks text up by id through GameCanvas.textFor and optionally uppercases it. The result of
   * textFor must be non-null whenever useUpperCase is true.
   */
  public static final String getString(int id, boolean useUpperCase) {
    String text = GameCanvas.textFor(id);
    if (useUpperCase) {
      text = text.toUpperCase();
    }
    return text;
  }


  /**
   * Shorthand for getString without uppercasing.
   */
  public static final String text(int id) {
    return getString(id, false);
  }


  /**
   * Fills saveData at fixed SaveLayout offsets and writes it to the "Invaders" record. Each (byte)
   * cast keeps only the low 8 bits, so every stored value except the rankScores entries must fit
   * in one byte. saveData must be at least SaveLayout.totalSize long.
   */
  private static void saveState() {
    byte[] tmpArray = new byte[SaveLayout.totalSize];
    saveData[0] = 1;
    saveData[1] = (byte) backgroundIndex;
    saveData[2] = (byte) (askSkill ? 1 : 0);
    saveData[3] = (byte) Panel.soundMode;
    saveData[4] = (byte) (vibrationOn ? 1 : 0);
    saveData[5] = (byte) skillLevel;
    // One byte per building level, from offset 6 up to levelCount entries.
    for (int i = 0; i < levelCount; i++) {
      saveData[i + 6] = (byte) boardStates[i];
    }
    for (int i = 0; i < buildChoices.length; i++) {
      saveData[SaveLayout.BUILD_CHOICES + i] = (byte) buildChoices[i];
    }
    saveData[SaveLayout.difficultyOffset] = (byte) difficulty;
    for (int i = 0; i < rankScores.length; i++) {
      // rankScores values take two bytes each, low byte first. For example, 300 is stored as 44
      // and then 1.
      saveData[SaveLayout.RANK_SCORES + (i << 1)] = (byte) rankScores[i];
      saveData[SaveLayout.RANK_SCORES + (i << 1) + 1] = (byte) (rankScores[i] >> 8);
      saveData[SaveLayout.RANK_WAVES + i] = (byte) rankWaves[i];
      saveData[SaveLayout.RANK_LIVES + i] = (byte) rankLives[i];
    }
    for (int i = 0; i < buildingMap.length; i++) {
      for (int j = 0; j < buildingMap[i].length; j++) {
        // Rows of buildingMap are placed two bytes apart, so row 3, column 1 lands at
        // buildingMapOffset + 7.
        saveData[SaveLayout.buildingMapOffset + (i << 1) + j] = (byte) buildingMap[i][j];
      }
    }
    for (int i = 0; i < enemyKnown.length; i++) {
      saveData[SaveLayout.ENEMY_KNOWN + i] = (byte) enemyKnown[i];
    }
    for (int i = 0; i < towerKnown.length; i++) {
      saveData[SaveLayout.TOWER_KNOWN + i] = (byte) towerKnown[i];
    }
    // With hasContinue the whole buffer is written. Otherwise only its first
    // SaveLayout.totalSize bytes are copied out and written.
    if (hasContinue) {
      GameCanvas.writeRecord("Invaders", saveData);
    } else {
      System.arraycopy(saveData, 0, tmpArray, 0, tmpArray.length);
      GameCanvas.writeRecord("Invaders", tmpArray);
    }
  }

    /*
     * Holds one game screen's state in static fields and draws it. writeSaveData packs progress, slot
     * counts and selected units into the byte buffer saveBackup. queueSound and startSound
     * record action codes: a 50-entry ring buffer, and a single stored record whose tier can only
     * fall. drawPlayScreen paints actors, then in state 15 a pointer to the nearest alerted entity plus the
     * wave, gold, gain and countdown texts, then the type-21 actors and overlays on top.
     * drawTerrainTiles draws each grid cell the screen can see for one layer.
     */


	

	/**
	 * Each (byte) cast keeps only the low 8 bits, so one-byte fields above 255 wrap. Gold takes
	 * two bytes, high byte first: 1000 gives 3, then 232, since 3*256+232 = 1000.
	 */
	public static void writeSaveData() {
		saveBackup[SaveLayout.CONTINUE_LEVEL] = (byte) levelIndex;
		saveBackup[SaveLayout.GOLD_HIGH] = (byte) (gold >> 8);
		saveBackup[SaveLayout.GOLD_LOW] = (byte) gold;
		saveBackup[SaveLayout.SCORE_HIGH] = (byte) (levelScore >> 8);
		saveBackup[SaveLayout.SCORE_LOW] = (byte) levelScore;
		// A negative ammo count is stored as 0 rather than wrapping to a large byte.
		if (livesLost < 0) {
			saveBackup[SaveLayout.LIVES_LOST] = 0;
		} else
			saveBackup[SaveLayout.LIVES_LOST] = (byte) livesLost;
		saveBackup[SaveLayout.SAVED_WAVE] = (byte) Level.wave;
		saveBackup[SaveLayout.SAVED_WAVE_STEP] = (byte) Level.waveStep;
		saveBackup[SaveLayout.TOWER_COUNT] = (byte) towerCount;
		saveBackup[SaveLayout.BUILD_PHASE] = (byte) buildPhase;
		saveBackup[SaveLayout.ELAPSED_TICKS] = (byte) elapsedTicks;
		saveBackup[SaveLayout.BUILD_MODE] = (byte) buildMode;
		saveBackup[SaveLayout.FIGHT_PHASE] = (byte) fightPhase;
		saveBackup[SaveLayout.TRAP_COUNT] = (byte) trapCount;
		// slot counts are stored low byte first
		for (int slot = SaveLayout.KIND_KILLS, i = 0; i < 10; i++) {
			saveBackup[slot++] = (byte) kindKills[i];
			saveBackup[slot++] = (byte) (kindKills[i] >> 8);
		}
		// Three cursors run in parallel, one per region, and each moves only when its kind of unit
		// matches. thinkingUnits is re-checked for null on every pass, so a null array writes no units
		// at all.
		for (int unitPos = SaveLayout.TOWER_RECORDS, cannonPos = SaveLayout.CANNON_CELLS, sentryPos = SaveLayout.TRAP_CELLS, i = 0; thinkingUnits != null
				&& i < thinkingCount; i++) {
			// Each saved unit takes 7 bytes: variant, tile x, tile y, grade, stats[6] low then
			// high, and stats[7].
			if ((thinkingUnits[i].flags & 0x100) != 0 && thinkingUnits[i].type != 6) {
				saveBackup[unitPos++] = (byte) thinkingUnits[i].variant;
				saveBackup[unitPos++] = (byte) thinkingUnits[i].tileX();
				saveBackup[unitPos++] = (byte) thinkingUnits[i].tileY();
				saveBackup[unitPos++] = (byte) thinkingUnits[i].grade;
				saveBackup[unitPos++] = (byte) thinkingUnits[i].stats[6];
				saveBackup[unitPos++] = (byte) (thinkingUnits[i].stats[6] >> 8);
				saveBackup[unitPos++] = (byte) thinkingUnits[i].stats[7];
			}
			if (thinkingUnits[i].type == 17 && thinkingUnits[i].linked.type == 28) {
				saveBackup[cannonPos++] = (byte) thinkingUnits[i].storedValue();
				saveBackup[cannonPos++] = (byte) (thinkingUnits[i].storedValue() >> 8);
			}
			if (thinkingUnits[i].type == 39) {
				saveBackup[sentryPos++] = (byte) thinkingUnits[i].storedValue();
				saveBackup[sentryPos++] = (byte) (thinkingUnits[i].storedValue() >> 8);
			}
		}
	}

	
	private static void clearSaveBuffer() {
		for (int i = 0; i < saveBackup.length; i++)
			saveBackup[i] = 0;
	}


	private static void drawLabel(int row, int color, String str, int x, int y, int anchor) {
		sprites[1].setStyle(color);
		sprites[1].drawString(GameCanvas.graphics, str, x, y, anchor);
	}

	
	private static void drawBackdrop(int image) {
		GameCanvas.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		GameCanvas.graphics.setColor(263953);
		GameCanvas.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		sprites[7].drawTransformedFrame(GameCanvas.graphics, image, 0, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT >> 1, 0);
	}


	/**
	 * Every code ends up in queueSound, whether or not it is in the listed set. There, soundOn
	 * and code 30 decide whether it is kept.
	 */
	public static void requestSound(int code) {
		if (code != 9 && code != 12 && code != 16 && code != 13 && code != 14
				&& code != 15 && code != 20 && code != 21 && code != 19
				&& code != 22)
			queueSound(code);
		else
			queueSound(code);
	}


	public static void queueMusic(int code, boolean forced) {
		queueSound(code);
	}

	private static boolean isMenuCode(int code) {
		switch (code) {
			case 9:
			case 10:
			case 11:
				return true;
			default:
				return false;
		}
	}


	/**
	 * Any exception while checking is treated the same as having no record.
	 */
	private static boolean isSoundPlaying() {
		try {
			if (!Panel.isChannelPlaying(0))
				return false;
			else
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private static void clearDeferredSound() {
		deferredTier = 101;
		deferredSound = -1;
		soundDeferred = false;
		deferPasses = 0;
	}


	/**
	 * True for 0 through 7 inclusive.
	 */
	private static boolean isMusic(int i) {
		if (7 >= i && i >= 0)
			return true;
		else
			return false;
	}


	// ring buffer of the last 50 actions
	private static void queueSound(int code) {
		// Nothing is recorded while soundOn is false, and code 30 is never recorded. At 50 the index
		// wraps to 0, so the oldest entry is overwritten.
		if (soundOn && code != 30) {
			soundQueue[soundQueueLength++] = code;
			if (soundQueueLength >= 50)
				soundQueueLength = 0;
		}
	}

	private static void startSound(int i, int val, boolean silent) {
		// The record is replaced only when the new code's tier is strictly lower than the stored
		// one. With 18 stored (tier 4), code 0 (tier 1) replaces it. With 0 stored, code 17 (tier
		// 2) returns early. If the check throws, the write still happens.
		if (soundOn && val != 30) {
			try {
				if (Panel.isChannelPlaying(0) && getSoundTier(val) >= getSoundTier(Panel.channelSound(0)))
					return;
			} catch (Exception ex) {
			}
			Panel.playOnChannel(0, val, 1, 100, getSoundTier(val));
			startedSound = Panel.channelSound(0);
		}
	}


	/**
	 * Lower tier ranks higher in startSound. -1 gets 10 and any unlisted code gets 4.
	 */
	private static int getSoundTier(int code) {
		switch (code) {
			case 17:
			case 27:
			case 28:
			case 24:
			case 25:
			case 7:
			case 8:
				return 2;
			case 20:
			case 21:
				return 2;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 22:
			case 19:
				return 1;
			case 10:
			case 11:
			case 9:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 23:
				return 3;
			case 18:
			case 29:
				return 4;
			case -1:
				return 10;
			default:
				return 4;
		}
	}


	private static void stopMusic() {
		// The stored record is deleted only for values up to 7. startedSound becomes -1 in either
		// case.
		if (soundOn && Panel.channelSound(0) <= 7)
			Panel.stopChannel(0);
		startedSound = -1;
	}


	/**
	 * Groups of three map to bands: 0-2 give 1, 3-5 give 2, 6-8 give 3, 9-11 give 4. Anything from
	 * 12 up gives 1, as do -1 and -2, because integer division rounds toward zero.
	 */
	private static int getLevelMusic(int i) {
		switch (i / 3) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			default:
				return 1;
		}
	}


	public static void startVibration(int val) {
		// Sound is played only while vibrationOn is set.
		if (vibrationOn)
			GameCanvas.vibrateFor(val);
	}


	
	private void drawPlayScreen() {
		// An exception anywhere in the painting is printed and skips the rest of this frame's
		// drawing.
		try {
		
		GameCanvas.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);

		// Type-21 actors are left out here and painted after the HUD, so they appear above it.
		for (int i = 0; i < drawCount; i++) {
			if (drawList[i].type != 21) {
				drawList[i].paint();
			}
		}
		if (stateId == 15) {
			if (alertedCount > 0 && waveBannerTimer <= 0) {
				int target = -1;
				int dist = 65535;
				// Picks the living alerted entity, without flag 0x20, that lies nearest the screen
				// centre by approxHypot.
				for (int i = 0; i < alertedCount; i++) {
					if ((alertedEntities[i].flags & 0x20) == 0
							&& alertedEntities[i].health > 0) {
						int temp = approxHypot(
								alertedEntities[i].screenX - (Screen.SCREEN_WIDTH >> 1),
								alertedEntities[i].screenY - (Screen.SCREEN_HEIGHT >> 1));
						if (temp < dist) {
							dist = temp;
							target = i;
						}
					}
				}
				if (target != -1) {
					alertedEntities[target].highlight();
					int x = alertedEntities[target].screenX;
					// The marker is clamped to at least 60 pixels inside each edge. At difficulty
					// 2 the bottom limit moves up to 90.
					if (x > Screen.SCREEN_WIDTH - 60)
						x = Screen.SCREEN_WIDTH - 60;
					else if (x < 60)
						x = 60;
					int y = alertedEntities[target].screenY;
					if (y > Screen.SCREEN_HEIGHT - 60)
						y = Screen.SCREEN_HEIGHT - 60;
					else if (y < 60)
						y = 60;
					if (difficulty == 2 && (y > Screen.SCREEN_HEIGHT - 90))
						y = Screen.SCREEN_HEIGHT - 90;
					// round the angle to one of eight arrow frames
					int dir = GameCanvas.angle(x - alertedEntities[target].screenX,
							y - alertedEntities[target].screenY);
					// Adding angleUnits/16 (half a sector) rounds to the nearest eighth. An angle
					// of angleUnits/4 gives (2.5*angleUnits)/angleUnits = 2, so frame 40 +
					// 2*((2+6)%8) = 40. A full turn gives 8, which wraps through %8.
					dir = (dir + (GameCanvas.angleUnits >> 4)) << 3;
					dir = dir / GameCanvas.angleUnits;
					dir = (dir + 6) % 8;
					dir = 40 + (dir << 1);
					// On odd frames, while auto-fire is off, the next frame is shown instead, so
					// the arrow blinks.
					if (GameCanvas.frameCount % 2 != 0 && !wavesHeld)
						dir++;
					sprites[10].drawFrame(GameCanvas.graphics, dir, x, y, 0);
				}
			}
			sprites[10].drawFrame(GameCanvas.graphics, 78, 80, 0, 0);
			if (stateId == 22 || stateId == 23){
			} else {
				if (difficulty == 2) {
					if (bonusMode == 2) {
						sprites[10].drawFrame(GameCanvas.graphics, 118, 135, 40, 0);
						sprites[10].drawFrame(GameCanvas.graphics, 88, 135, 40, 0);
					} else {
						sprites[10].drawFrame(GameCanvas.graphics, 117, 135, 40, 0);
						sprites[10].drawFrame(GameCanvas.graphics, 87, 135, 40, 0);
					}
				}
				// The cursor is drawn only when gameOver is set and pickedUnit is null. It sits
				// at the hero's tile centre (tile*24+12), with scroll shifted right 8 bits to
				// pixels.
				if (gameOver || (pickedUnit != null && pickedUnit.type == 28))
					if (pickedUnit == null) {
						int c = (hero.tileX() * 24 + 12) - (scrollX >> 8);
						int r = (hero.tileY() * 24 + 12) - (scrollY >> 8);
						sprites[17].drawFrame(GameCanvas.graphics,
								Unit.cursorFrames[buildType], c, r, 0);
					}
			}
			int waveFlashing = 0;
			// While waveFlashTimer counts down, the wave label uses style 3 on every third frame,
			// so it flashes.
			if (waveFlashTimer > 0) {
				waveFlashing = 1;
				waveFlashTimer--;
				if (waveFlashTimer <= 0)
					waveFlashTimer = 0;
			}
			StringBuffer locale = new StringBuffer();
			// Wave numbers are shown 1-based as current/last.
			String val = locale.append(getString(150, false)).append(": ")
					.append(Level.wave + 1).append("/").append(Level.lastWave + 1)
					.toString();
			if (waveFlashing == 0)
				sprites[1].setStyle(0);
			else if (GameCanvas.frameCount % 3 != 0)
				sprites[1].setStyle(0);
			else
				sprites[1].setStyle(3);
			sprites[1].drawString(GameCanvas.graphics, val, (Screen.SCREEN_WIDTH >> 1), (10), 17);
			val = formatNumber(gold, true);
			sprites[3].setStyle(0);
			sprites[3].drawString(GameCanvas.graphics, val, 5, 7, 20);

			// Gain text blinks by skipping frames divisible by 3, except the -1 bonus, which shows
			// on every frame.
			gainText: if (gainTextTimer >= 0
					&& (GameCanvas.frameCount % 3 != 0 || lastKillType == -1)) {
				sprites[3].measure(val);
				// Placed 10 pixels to the right of the gold text that measure has just sized.
				int type = lastKillType, x = 10 + Sprite.lastWidth(), y = 28;
				int gain = 0;
				sprites[3].setStyle(0);
				switch (type) {

					case -1: {
						int delta = 0;
						// Bonus at wave index 4: (4+1)*3 = 15 in build mode 1, otherwise (4+1)*2 =
						// 10.
						if (buildMode == 1) {
							delta = (Level.wave + 1) * 3;
						} else
							delta = (Level.wave + 1) << 1;
						sprites[3].drawString(
								GameCanvas.graphics,
								copyString(getString(152, false)) + "+"
										+ formatNumber(delta, true),
								(Screen.SCREEN_WIDTH >> 1), (30), 17);
						break gainText;
					}
					case 12:
						gain = GameData.enemyStats[30];
						break;
					case 13:
						gain = GameData.enemyStats[31];
						break;
					case 20:
						gain = GameData.enemyStats[32];
						break;
					case 24:
						gain = GameData.enemyStats[33];
						break;
					case 26:
						gain = GameData.enemyStats[34];
						break;
					case 32:
						gain = GameData.enemyStats[35];
						break;
					case 34:
						gain = GameData.enemyStats[36];
						break;
					case 35:
						gain = GameData.enemyStats[37];
						break;
					case 38:
						gain = GameData.enemyStats[38];
						break;
					case 42:
						gain = GameData.enemyStats[39];
						break;

				}
				// An event type not handled above shows +0.
				sprites[3].drawString(GameCanvas.graphics, "+"
						+ formatNumber(gain, true), x, y, 20);
			}
			// gainTextTimer drops by the frame time and becomes -1 once below zero, which hides the
			// gain text.
			if (gainTextTimer >= 0 && (gainTextTimer -= GameCanvas.frameTime) < 0)
				gainTextTimer = -1;
			drawMenu();
			paintHud();
			paintLives();
			paintOverlay();
			if (waveCountdown > 0) {
				String s;
				// With auto-fire off the countdown is cleared at once, but this frame still draws
				// it once.
				if (!wavesHeld) {
					waveCountdown = 0;
					setHints(8, 102, true);
				}
				if ((s = copyString(getString(151, false))) == null)
					s = "";
				// Shows whole seconds rounded up: 2500 shows 3.
				sprites[3].drawString(GameCanvas.graphics, s + (waveCountdown / 1000 + 1),
						Screen.SCREEN_WIDTH >> 1, 90, 3);
				// On expiry auto-fire is switched off and the hint is set to 53 if busy, otherwise
				// to 102.
				if ((waveCountdown -= GameCanvas.frameTime) <= 0) {
					waveCountdown = 0;
					wavesHeld = false;
					if (busy)
						setHints(8, 53, true);
					else
						setHints(8, 102, true);
				}
			} else if (wavesHeld
					&& (Level.allSpawned || Level.spawnQueue == null
							&& Level.spawnGroup == null)) {
				sprites[3].setStyle(0);
				sprites[3].drawString(GameCanvas.graphics, copyString(getString(111, false)),
						Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT >> 1, 3);
			}

		}
		for (int i = 0; i < drawCount; i++) {
			if (drawList[i].type == 21) {
				drawList[i].paint();
			}
		}


		// Visible for 3 counts out of every 6, so the message blinks.
		if (flashCounter > 0 && flashCounter % 6 < 3) {
			sprites[3].setStyle(0);
			sprites[3].drawString(GameCanvas.graphics, getString(331, true),
					Screen.MESSAGE_X, Screen.MESSAGE_Y - 50, 3);
		}

		if (wavePickerOpen) {
			GameCanvas.setColor(0);
			GameCanvas.fillRect(Screen.SCREEN_WIDTH / 2 - 20,
					Screen.SCREEN_HEIGHT / 2 - 10, 40, 20);
			// The menu cursor is shown 1-based in a black box at the screen centre.
			sprites[3].drawString(GameCanvas.graphics, ""
					+ (pickerWave + 1), Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2,
					3);
		}
		}catch (Exception ex) {
			
			ex.printStackTrace();
			}
	}



	public static void drawTerrainTiles(int offX, int offY, int layer) {
		// The end column and row are inclusive, so tiles only partly on screen at the right and
		// bottom are drawn too.
		int startCol = offX / 24;
		int startRow = offY / 24;
		int endCol = (offX + Screen.SCREEN_WIDTH) / 24;
		int endRow = (offY + Screen.SCREEN_HEIGHT) / 24;

		for (int x = (startCol * 24) - offX, col = startCol; col <= endCol; col++, x += 24) {
			for (int y = (startRow * 24) - offY, row = startRow, idx = col + row
					* mapWidth; row <= endRow; row++, y += 24, idx = col + row
					* mapWidth) {
				// The tile is looked up from the pixel position plus scroll, not from col and row.
				byte tile = getTile((x + (scrollX >> 8)) / 24,
						(y + (scrollY >> 8)) / 24);
				// The first matching test wins: the gridOverlayLayer layer shows walkable tiles and tile
				// 1, moveSpeedLow shows tiles 8 and 1, moveSpeedHigh shows only tile 1, and any
				// other layer shows every tile.
				if (layer == gridOverlayLayer) {
					if ((!isWalkableTile(tile)) && tile != 1)
						continue;
				} else if (layer == moveSpeedLow) {
					if (tile != 8 && tile != 1)
						continue;
				} else if (layer == moveSpeedHigh && tile != 1)
					continue;
				if (layer != 0) {
					// checkerboard of two tile images
					if (mapWidth % 2 == 0) {
						if ((idx / mapWidth) % 2 == 0) {
							if (idx % 2 == 0)
								GameCanvas.graphics.drawImage(
										iconImages[5], x, y, 20);
							else
								GameCanvas.graphics.drawImage(
										iconImages[6], x, y, 20);
						} else {
							if (idx % 2 == 0)
								GameCanvas.graphics.drawImage(
										iconImages[6], x, y, 20);
							else
								GameCanvas.graphics.drawImage(
										iconImages[5], x, y, 20);
						}
					} else if (idx % 2 == 0)
						GameCanvas.graphics.drawImage(
								iconImages[5], x, y, 20);
					else
						GameCanvas.graphics.drawImage(
								iconImages[6], x, y, 20);
				} else {
					// dashed tile border with the tile value
					for (int i = 0; i < 5; i++) {
						// Only segments 0, 2 and 4 of the five are drawn, covering pixels 0-4,
						// 9-14 and 19-24 of each side.
						if ((i % 2) != 0)
							continue;

						GameCanvas.drawLine(x + (24 * i / 5), y, x
								+ (24 * (i + 1) / 5), y);
						GameCanvas.drawLine(x, y + (24 * i / 5), x, y
								+ (24 * (i + 1) / 5));

						GameCanvas.drawLine(x + (24 * i / 5), y + 24,
								x + (24 * (i + 1) / 5), y + 24);
						GameCanvas.drawLine(x + 24, y + (24 * i / 5), x + 24,
								y + (24 * (i + 1) / 5));
					}
					GameCanvas.graphics.drawString("" + tile, x + 6, y, 0);
				}
			}
		}
	}

    /**
     * Runs the per-frame logic of the play screen and keeps all of it in static fields that
     * updateFrame and the helpers share. Each frame, updateFrame matches typed key sequences, ticks
     * every active unit, and rebuilds the frame's lists: a draw list sorted by layer and y, the units
     * that think, and the alerted units. It then runs the thinkers and the enemies and advances a
     * phase-driven selection flow. selectAtCursor either grabs the actor under the pointer or
     * starts that flow in phase 5. Phases 6, 7 and 8 are key-driven menus, and they hand control on
     * through nextPhase once menuPanel finishes its animation. The remaining helpers check gold against
     * Table.costs, show panels and classify unit types.
     */


    /**
     * Advances the screen by one frame. Steps run in a fixed order: key sequences, unit tick and
     * list building, think, enemies, revive and hero mode keys, scroll, the phase switch, panel
     * animations, banners and the ammoC timer. Any exception is printed and ends the frame early
     * without reaching the caller.
     */
    private void updateFrame() {
        try {
            // key sequences typed during play unlock debug features
            cheats: {
                // Sequences and the level picker are read only while cheatEnabled is set.
                if (cheatEnabled) {
                    int key = GameCanvas.getAction();
                    // Once pickerCode is completed, keys drive the level picker instead of the
                    // sequence matching.
                    if (wavePickerOpen) {
                        // Key 7 moves the cursor down, stopping at 0; key 9 moves it up, stopping
                        // at Level.maxLevel; key 13 confirms.
                        if (key == 7) {
                            pickerWave--;
                            if (pickerWave < 0) {
                                pickerWave = 0;
                            }
                        } else {
                            if (key == 9) {
                                pickerWave++;
                                if (pickerWave >= Level.maxLevel) {
                                    pickerWave = Level.maxLevel;
                                }
                            } else if (key == 13) {
                                // Confirming the level already in play does nothing, and the
                                // picker stays open.
                                if (Level.current != pickerWave) {
                                    // Before switching, alerts are cleared, the old level's
                                    // enemies are despawned and progress is zeroed; switchWave
                                    // receives the old index because Level.current is updated only
                                    // after it.
                                    for (int i = 0; i < alertedCount; i++) {
                                        alertedEntities[i].alertTimer = 0;
                                    }
                                    for (int i = 0; i < waveEntryCount; i++) {
                                        if (waveEntries[i].levelIndex == Level.current) {
                                            waveEntries[i].stopSpawning();
                                        }
                                    }
                                    for (int i = 0; i < Level.progress.length; i++) {
                                        Level.progress[i] = 0;
                                    }
                                    Unit.switchWave(Level.current, pickerWave);
                                    Level.current = pickerWave;
                                    wavePickerOpen = false;
                                }
                            }
                        }
                    } else {
                        // Each sequence advances on a matching key and restarts on any other key;
                        // -1 means no key this frame and keeps progress. For example, with a
                        // three-key sequence, the third match runs its action and sets the step
                        // back to 0.
                        if (key == winCode[winCodeStep]) {
                            winCodeStep++;
                            if (winCodeStep == winCode.length) {
                                winCodeStep = 0;
                                winLevel();
                                // Breaking out of the label stops the sequences below from reading
                                // the same key this frame.
                                break cheats;
                            }
                        } else if (key != -1) {
                            winCodeStep = 0;
                        }
                        if (key == goldCode[goldCodeStep]) {
                            goldCodeStep++;
                            if (goldCodeStep == goldCode.length) {
                                goldCodeStep = 0;
                                // Adds 20000 gold, sets livesLost to -999 and fills slots 0 and 3.
                                gold += 20000;
                                livesLost = -999;
                                addBuildOption(0);
                                addBuildOption(3);
                                break cheats;
                            }
                        } else if (key != -1) {
                            goldCodeStep = 0;
                        }
                        if (key == modeCode[modeCodeStep]) {
                            modeCodeStep++;
                            if (modeCodeStep == modeCode.length) {
                                modeCodeStep = 0;
                                // Switches between the (2, 2) and (0, 1) settings of difficulty
                                // and bonusMode.
                                if (difficulty == 2) {
                                    bonusMode = 1;
                                    difficulty = 0;
                                } else {
                                    bonusMode = 2;
                                    difficulty = 2;
                                }
                                break cheats;
                            }
                        } else if (key != -1) {
                            modeCodeStep = 0;
                        }
                        if (key == fpsCode[fpsCodeStep]) {
                            fpsCodeStep++;
                            if (fpsCodeStep == fpsCode.length) {
                                // Completing this sequence also restarts the heapCode sequence;
                                // the heapCode sequence restarts this one in the same way.
                                fpsCodeStep = 0;
                                heapCodeStep = 0;
                                showFps = !showFps;
                                break cheats;
                            }
                        } else if (key != -1) {
                            fpsCodeStep = 0;
                        }
                        if (key == heapCode[heapCodeStep]) {
                            heapCodeStep++;
                            if (heapCodeStep == heapCode.length) {
                                heapCodeStep = 0;
                                fpsCodeStep = 0;
                                showHeap = !showHeap;
                                break cheats;
                            }
                        } else if (key != -1) {
                            heapCodeStep = 0;
                        }
                        // No break follows this sequence, because it is the last one checked.
                        if (key == pickerCode[pickerCodeStep]) {
                            pickerCodeStep++;
                            if (pickerCodeStep == pickerCode.length) {
                                pickerCodeStep = 0;
                                wavePickerOpen = true;
                            }
                        } else if (key != -1) {
                            pickerCodeStep = 0;
                        }
                    }
                }
            }
            // All per-frame lists and counters restart from zero before the tick loop fills them
            // again.
            drawCount = 0;
            thinkingCount = 0;
            alertedCount = 0;
            towerCount = 0;
            archerCount = 0;
            // Reset before any tick so this frame's distance search does not keep last frame's
            // result.
            Unit.closestDistance = 999;
            for (int i = 0; i < entityCount; i++) {
                Unit unit;
                if ((unit = activeEntities[i]) != null) {
                    // tick runs before classification, so the flag tests below use this frame's
                    // flags.
                    unit.tick();
                    int flag = 0;
                    // A unit is drawn when flags 64 and 4096 are clear and flag 8 or flag 32 is
                    // set.
                    if (((unit.flags & 64) == 0) && ((unit.flags & 4096) == 0) && (((unit.flags & 8) != 0) || ((unit.flags & 32) != 0))) {
                        flag = 1;
                    }
                    // drawList stays sorted by layer, then by y
                    if (flag != 0 && drawCount < 199) {
                        int pos = 0;
                        while (true) {
                            if (pos >= drawCount) {
                                insertAt(drawList, unit, drawCount, drawCount);
                                drawCount++;
                                break;
                            }
                            if (((unit.layer == drawList[pos].layer) && unit.posY <= drawList[pos].posY) || (unit.layer < drawList[pos].layer)) {
                                insertAt(drawList, unit, pos, drawCount);
                                drawCount++;
                                break;
                            }
                            pos++;
                        }
                    }
                    // Flag 64 also keeps a unit out of the think and alert lists.
                    if ((unit.flags & 64) == 0) {
                        int candidate = 0;
                        if (((unit.flags & 4096) == 0) && (((unit.flags & 4) != 0) || ((unit.flags & 16) != 0))) {
                            candidate = 1;
                        }
                        if (candidate != 0 && thinkingCount < 399) {
                            thinkingUnits[thinkingCount] = unit;
                            thinkingCount++;
                        }
                        // Alerted units are collected whether or not they think.
                        if (unit.isAlerted() && alertedCount < 30) {
                            alertedEntities[alertedCount] = unit;
                            alertedCount++;
                        }
                    }
                }
            }
            // think runs only after every unit has ticked, so each decision sees positions already
            // moved this frame.
            for (int i = 0; i < thinkingCount; i++) {
                Unit unit;
                (unit = thinkingUnits[i]).think();
                if (isTowerType(unit)) {
                    towerCount++;
                }
                if (unit.type == 18) {
                    archerCount++;
                }
            }
            // Enemies stay frozen while wavesHeld is set.
            if (!wavesHeld) {
                for (int i = 0; i < waveEntryCount; i++) {
                    waveEntries[i].update();
                }
            }
            // Charge rises by one per frame until it reaches chargeMax.
            if (Unit.charge < Unit.chargeMax) {
                Unit.charge++;
            }
            purgeDead(false);
            // In buildPhase 1, key 16 revives the hero once elapsedTicks reaches continueCount. It
            // also restarts the count, shakes the screen, clears wavesHeld and resets the round.
            if (GameCanvas.getAction() == 16 && buildPhase == 1 && elapsedTicks >= continueCount) {
                elapsedTicks = 0;
                hero.revive();
                startShake(1000, 5, 5, 40);
                wavesHeld = false;
                resetRound(true);
                bannerTimer = -1;
            }
            int pressed;
            // Key 16 enters hero mode 5 only during fightPhase 1 in phase 4 with exits left, and
            // leaves mode 5 when pressed again. Key 18 also leaves mode 5 and restores the hint
            // that matches wavesHeld.
            if ((pressed = GameCanvas.getAction()) == 16) {
                if (fightPhase == 1 && trapCount > 0 && hero.mode == 0 && phase == 4) {
                    hero.mode = 5;
                    bannerTimer = -1;
                    busy = true;
                    setHints(8, 53, true);
                } else if (hero.mode == 5) {
                    hero.mode = 0;
                    hero.subMode = 0;
                    resetRound(true);
                    bannerTimer = -1;
                }
            } else if (pressed == 18 && hero.mode == 5) {
                hero.mode = 0;
                hero.subMode = 0;
                resetRound(true);
                if (wavesHeld) {
                    setHints(8, 105, true);
                } else {
                    setHints(8, 102, true);
                }
                bannerTimer = -1;
            }
            updateScroll();
            // While a script or dialog is pending before the level starts, selection is reset
            // every frame unless phase is 4.
            if (!Level.started && (Level.pendingScript != null || Level.pendingDialog != null) && phase != 4) {
                resetRound(false);
            } else {
                // Counts slots in use; for example, buildChoices {3, -1, 5} gives 2.
                int count = 0;
                for (int i = 0; i < buildChoices.length; i++) {
                    if (buildChoices[i] != -1) {
                        count++;
                    }
                }
                optionCount = count;
                phaseSwitch:
                switch (phase) {
                    case 5:
                        // Phase 5 picks once per entry, then waits for menuPanel's animation before
                        // moving on.
                        if (pickLatch == 0 && selecting) {
                            buildType = 0;
                            hero.halt();
                            pickLatch = 18;
                            menuPanel.setSprite(sprites[10]);
                            // Shifting by 8 gives pixels, as with scrollX elsewhere, and dividing
                            // by 24 gives the cell; for example, posX 12800 gives pixel 50 and
                            // cell 2.
                            int cellX = (hero.posX >> 8) / 24;
                            int cellY = (hero.posY >> 8) / 24;
                            int i = 0;
                            Unit picked = null;
                            while (i < drawCount) {
                                // Only types below 201 are considered, apart from 4, 40 and 41. A
                                // type 28 unit's area also reaches the cell above and to its left.
                                if (drawList[i] != null && drawList[i].type < 201 && drawList[i].type != 4 && drawList[i].type != 40 && drawList[i].type != 41) {
                                    int[] area = new int[4];
                                    if (drawList[i].type == 28) {
                                        area[0] = ((drawList[i].posX >> 8) / 24) - 1;
                                        area[1] = ((drawList[i].posY >> 8) / 24) - 1;
                                        area[2] = area[0] + 1;
                                        area[3] = area[1] + 1;
                                    } else {
                                        area[0] = (drawList[i].posX >> 8) / 24;
                                        area[1] = (drawList[i].posY >> 8) / 24;
                                        area[2] = area[0];
                                        area[3] = area[1];
                                    }
                                    // picked keeps the last matching unit even when it is neither
                                    // soldier nor worker; the scan stops early only on those two
                                    // kinds.
                                    if (Unit.containsCell(cellX, cellY, area)) {
                                        if (isTowerType(picked = drawList[i])) {
                                            break;
                                        } else if (isGuardBuildingType(picked)) {
                                            break;
                                        }
                                    }
                                }
                                i++;
                            }
                            pickedUnit = picked;
                            // A soldier with params[5] equal to 1 only resets the round. An empty
                            // pick, a unit with flag 512, or types 23, 37 or 26 off tile 16 leads
                            // to the build menu. A worker on tile 16 leads to the spawn menu, and
                            // another soldier to the upgrade menu.
                            if (pickedUnit == null || !isTowerType(pickedUnit) || pickedUnit.params[5] != 1) {
                                if ((pickedUnit == null || pickedUnit != null && (pickedUnit.flags & 512) != 0 || pickedUnit.type == 23 || pickedUnit.type == 37 || pickedUnit.type == 26) && getCursorTile() != 16) {
                                    panRequested = true;
                                    pickedUnit = null;
                                    // Without canBuildAtCursor, an empty pick just resets instead of
                                    // opening the build menu.
                                    if (!canBuildAtCursor) {
                                        resetRound(true);
                                    } else {
                                        blockedFlags[1] = true;
                                        nextPhase = 7;
                                        phase = 7;
                                        busy = true;
                                        setHints(8, 53, true);
                                        // The cursor starts on slot 0 if that slot is affordable,
                                        // otherwise on the cancel entry.
                                        if (!hasEnoughGold(false, 0)) {
                                            commandCursor = optionCount;
                                        } else {
                                            commandCursor = 0;
                                        }
                                        menuPanel.play(51, 1);
                                        for (int slot = 0; slot < count; slot++) {
                                            if (hasEnoughGold(false, slot)) {
                                                availableCount++;
                                            }
                                        }
                                    }
                                } else if (pickedUnit == null || getCursorTile() == 16 || !isTowerType(pickedUnit)) {
                                    if (pickedUnit != null && getCursorTile() == 16) {
                                        if (pickedUnit.animator.getState() == 1 || !isGuardBuildingType(pickedUnit)) {
                                            resetRound(true);
                                        } else {
                                            // A worker whose params[0] entry in entities is
                                            // already set gets no spawn menu.
                                            if (entities[pickedUnit.params[0]] != null) {
                                                resetRound(true);
                                                break phaseSwitch;
                                            } else {
                                                menuPanel.play(56, 1);
                                                nextPhase = 8;
                                                busy = true;
                                                setHints(8, 53, true);
                                                // The spawn menu has two entries, spawn and cancel,
                                                // and opens with cancel highlighted.
                                                guardMenuSize = 2;
                                                commandCursor = guardMenuSize - 1;
                                            }
                                        }
                                    } else {
                                        resetRound(true);
                                    }
                                } else {
                                    menuPanel.play(48, 1);
                                    nextPhase = 6;
                                    requestSound(20);
                                    busy = true;
                                    setHints(8, 53, true);
                                    // The upgrade menu opens on entry 1, which leaves the menu.
                                    commandCursor = 1;
                                }
                            } else {
                                resetRound(true);
                            }
                        }
                        // When the pick animation ends, the flow moves to nextPhase if the
                        // selection is still open; otherwise the round resets.
                        if (menuPanel.isDone()) {
                            if (selecting) {
                                phase = nextPhase;
                                break;
                            }
                            resetRound(true);
                        }
                        break;
                    case 6: {
                        if (pickedUnit.params[5] == 1) {
                            resetRound(true);
                        }
                        panRequested = true;
                        // Entry 0 runs handleCommand(2), entry 1 leaves, and entry 2 runs
                        // handleCommand(1). maxOption drops to 1 to hide entry 2 when upgradeLevel
                        // is already 2 or the upgrade is unaffordable.
                        int maxOption = 2;
                        if (pickedUnit.upgradeLevel != 2) {
                            if (!hasEnoughGold(true, 0)) {
                                maxOption = 1;
                            }
                        } else {
                            maxOption = 1;
                        }
                        if ((GameCanvas.isKeyHit(3) || GameCanvas.isKeyHit(10)) && --commandCursor < 0) {
                            commandCursor = 0;
                        }
                        if ((GameCanvas.isKeyHit(4) || GameCanvas.isKeyHit(12)) && ++commandCursor > maxOption) {
                            commandCursor = maxOption;
                        }
                        if (GameCanvas.isKeyHit(18)) {
                            if (wavesHeld) {
                                setHints(8, 105, true);
                            } else {
                                setHints(8, 102, true);
                            }
                            selecting = false;
                            phase = 5;
                            requestSound(28);
                        } else if (GameCanvas.isKeyHit(11) || GameCanvas.isKeyHit(5)) {
                            switch (commandCursor) {
                                case 0:
                                    handleCommand(2, pickedUnit);
                                    nextPhase = 4;
                                    break;
                                case 1:
                                    selecting = false;
                                    busy = false;
                                    phase = 5;
                                    requestSound(28);
                                    break;
                                case 2:
                                    if (pickedUnit.upgradeLevel != 2) {
                                        if (hasEnoughGold(true, 0)) {
                                            pickedUnit.active = false;
                                            handleCommand(1, pickedUnit);
                                            nextPhase = 4;
                                            break;
                                        }
                                    }
                                    // An unaffordable upgrade leaves the switch at once, which
                                    // skips the animation check below for this frame.
                                    break phaseSwitch;
                                default:
                                    break;
                            }
                        }
                        // The assignment in the condition moves phase to nextPhase as soon as
                        // menuPanel is done and nextPhase has changed from 6; resetRound runs only
                        // when that stage is 4.
                        if (menuPanel.isDone() && nextPhase != 6 && (phase = nextPhase) == 4) {
                            resetRound(true);
                        }
                        if (menuPanel.isDone() && nextPhase != 6 && (phase = nextPhase) == 4) {
                            resetRound(true);
                        }
                        break;
                    }
                    case 7:
                        availableCount = 0;
                        for (int i = 0; i < buildChoices.length; i++) {
                            if (buildChoices[i] != -1) {
                                availableCount++;
                            }
                        }
                        // The build menu reads keys only while no unit is picked.
                        if (pickedUnit == null) {
                            if (availableCount > optionCount) {
                                // Entries 0 to optionCount form the first page, where optionCount is
                                // cancel; higher indices form the second page. Key 14 or touch 2
                                // jumps forward by optionCount + 1, and key 8 or touch 1 jumps
                                // back; for example, optionCount 3 moves the cursor from 1 to 5.
                                if (commandCursor <= optionCount && (GameCanvas.isKeyHit(14) || GameCanvas.isTouchHit(2))) {
                                    if (availableCount > optionCount) {
                                        commandCursor += optionCount + 1;
                                        if (commandCursor > buildChoices.length) {
                                            commandCursor = buildChoices.length;
                                        }
                                    } else {
                                        commandCursor = backIndex;
                                    }
                                } else if (commandCursor > optionCount && (GameCanvas.isKeyHit(8) || GameCanvas.isTouchHit(1))) {
                                    commandCursor -= optionCount + 1;
                                }
                            }
                            // Moving right wraps around and skips unaffordable slots. The loop
                            // always ends, because the cancel entry optionCount stops it.
                            if (GameCanvas.isKeyHit(12) || GameCanvas.isTouchHit(4)) {
                                if (commandCursor <= optionCount) {
                                    if (++commandCursor > optionCount) {
                                        commandCursor = 0;
                                    }
                                    while (commandCursor != optionCount && !hasEnoughGold(false, commandCursor)) {
                                        if (++commandCursor > optionCount) {
                                            commandCursor = 0;
                                        }
                                    }
                                    // A cursor past the last available slot snaps back to cancel.
                                    if (commandCursor > (availableCount - 1 >= optionCount ? optionCount - 1 : availableCount - 1)) {
                                        commandCursor = optionCount;
                                    }
                                } else if (commandCursor > optionCount) {
                                    if (++commandCursor > backIndex) {
                                        commandCursor = optionCount + 1;
                                    }
                                    if (commandCursor > buildChoices.length) {
                                        commandCursor = backIndex;
                                    }
                                    if (commandCursor > availableCount) {
                                        commandCursor = backIndex;
                                    }
                                }
                            }
                            // Moving left mirrors moving right: it wraps to the cancel entry and
                            // skips unaffordable slots.
                            if (GameCanvas.isKeyHit(10) || GameCanvas.isTouchHit(3)) {
                                if (commandCursor <= optionCount) {
                                    if (--commandCursor < 0) {
                                        commandCursor = optionCount;
                                    }
                                    while (commandCursor != optionCount && !hasEnoughGold(false, commandCursor)) {
                                        if (--commandCursor < 0) {
                                            commandCursor = optionCount;
                                        }
                                    }
                                } else if (commandCursor > optionCount) {
                                    if (--commandCursor >= optionCount + 1) {
                                        if (commandCursor > availableCount) {
                                            commandCursor = availableCount > optionCount ? availableCount : backIndex;
                                        }
                                    } else {
                                        commandCursor = backIndex;
                                    }
                                }
                            }
                            // Cancel entries leave buildType at 0, so phase 9 builds only a type
                            // taken from buildChoices.
                            if (commandCursor != optionCount && commandCursor != backIndex) {
                                buildType = buildChoices[commandCursor];
                            } else {
                                buildType = 0;
                            }
                            if (GameCanvas.isKeyHit(18)) {
                                if (wavesHeld) {
                                    setHints(8, 105, true);
                                } else {
                                    setHints(8, 102, true);
                                }
                                requestSound(28);
                                nextPhase = 4;
                                menuPanel.play(53, 1);
                                break;
                            }
                            // Confirming on a cancel entry closes the menu like key 18; any other
                            // entry moves to phase 9.
                            if (GameCanvas.isKeyHit(11) || GameCanvas.isKeyHit(5)) {
                                if (commandCursor == optionCount || commandCursor == backIndex) {
                                    requestSound(28);
                                    busy = false;
                                    nextPhase = 4;
                                    menuPanel.play(53, 1);
                                    break;
                                }
                                phase = 9;
                            }
                            if (menuPanel.isDone() && nextPhase != 7 && (phase = nextPhase) == 4) {
                                resetRound(true);
                            }
                            // The cursor is hidden only when a cancel entry is highlighted or the
                            // menu is closing.
                            if (commandCursor != optionCount && commandCursor != backIndex && nextPhase != 4) {
                                break;
                            }
                            cursorVisible = false;
                        }
                        break;
                    case 8:
                        // Both arrow keys wrap between entry 0 and the cancel entry at guardMenuSize -
                        // 1.
                        if ((GameCanvas.isKeyHit(10) || GameCanvas.isTouchHit(3)) && --commandCursor < 0) {
                            commandCursor = guardMenuSize - 1;
                        }
                        if ((GameCanvas.isKeyHit(12) || GameCanvas.isTouchHit(4)) && ++commandCursor > guardMenuSize - 1) {
                            commandCursor = 0;
                        }
                        // With less than 50 gold, or with the picked unit's animator in state 1,
                        // the cursor is forced onto cancel.
                        if (gold < 50 || pickedUnit.animator.getState() == 1) {
                            commandCursor = guardMenuSize - 1;
                        }
                        if (GameCanvas.isKeyHit(18)) {
                            if (wavesHeld) {
                                setHints(8, 105, true);
                            } else {
                                setHints(8, 102, true);
                            }
                            requestSound(28);
                            resetRound(true);
                            break;
                        }
                        if (!GameCanvas.isKeyHit(11) && !GameCanvas.isKeyHit(5)) {
                            break;
                        }
                        // Confirming spawn creates a type 27 unit at the base for 50 gold; every
                        // confirm then resets the round.
                        if (commandCursor != guardMenuSize - 1 && gold >= 50 && pickedUnit.animator.getState() != 1) {
                            Unit.spawn(27, base.posX, base.posY, base, pickedUnit);
                            gold -= 50;
                        } else {
                            requestSound(28);
                        }
                        busy = false;
                        resetRound(true);
                        break;
                    // Resets the round first, then builds the buildType chosen in phase 7 through
                    // the hero.
                    case 9:
                        resetRound(true);
                        handleCommand(0, hero);
                        break;
                    default:
                        break;
                }
            }

            // Panels advance by frameDelta every frame; menuPanel advances only once it has a
            // sprite.
            if (menuPanel != null && menuPanel.getSprite() != null) {
                menuPanel.update(GameCanvas.frameDelta);
            }
            if (buttonC != null) {
                buttonC.update(GameCanvas.frameDelta);
            }
            if (buttonD != null) {
                buttonD.update(GameCanvas.frameDelta);
            }
            if (buttonE != null) {
                buttonE.update(GameCanvas.frameDelta);
            }

            if (!wavesHeld) {
                // State 0 arms a 2500 ms countdown and moves to state 2, which counts down to -1.
                // The direction banner is armed only after the first level.
                switch (waveBannerState) {
                    case 0:
                        waveBannerState = 2;
                        waveBannerTimer = 2500;
                        animTimer = 0;
                        if (Level.current > 0) {
                            directionBannerX = Screen.SCREEN_WIDTH;
                        }
                        break;
                    case 2:
                        if (waveBannerTimer >= 0) {
                            waveBannerTimer -= GameCanvas.frameDelta;
                            if (waveBannerTimer <= 0) {
                                waveBannerTimer = -1;
                                waveBannerState = -1;
                            }
                            break;
                        }
                        System.out.println(" s_waveInfoDirectionShowTime may not init!");
                        break;
                    default:
                        break;
                }
                // The banner slides in by 15 per frame to x 400, then back out, and hides once it
                // passes the screen width; with width 640 each leg takes 16 frames.
                if (directionBannerX != -1 && Level.current > 0) {
                    if (!directionBannerReturning) {
                        directionBannerX -= 15;
                        if (directionBannerX < 400) {
                            directionBannerX = 400;
                            directionBannerReturning = true;
                        }
                    } else {
                        directionBannerX += 15;
                        if (directionBannerX > Screen.SCREEN_WIDTH) {
                            directionBannerX = -1;
                            directionBannerReturning = false;
                        }
                    }
                }
            }

            // Once ammoC reaches 5, it returns to 0 after 180 frames.
            if (ammoC >= 5) {
                flashCounter++;
                if (flashCounter >= 180) {
                    flashCounter = 0;
                    ammoC = 0;
                }
            }

            int pressedKey = GameCanvas.getAction();
            // Key 6 flips bonusMode between 1 and 2, but only while difficulty is 2.
            if (difficulty == 2 && pressedKey == 6) {
                bonusMode = (bonusMode == 1) ? 2 : 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * In hero mode 0, the first actor whose hitArea contains the pointer is grabbed. The pointer
     * is moved into map pixels with panel 0's origin and the scroll. Grabbing copies hero params 2
     * and 3 into the actor's params 9 and 10 and marks its params[11] listed map cells with 8.
     * With no grab, canBuildAtCursor is updated and the selection flow may start.
     */
    static void selectAtCursor() {
        boolean grabbed = false;
        if (hero.mode == 0 && actorCount > 0) {
            for (int i = 0; i < actorCount; i++) {
                int dx = Unit.pointerX - Panel.originX(0);
                int dy = Unit.pointerY - Panel.originY(0);
                if (pointInRect(dx + (scrollX >> 8), dy + (scrollY >> 8), actors[i].hitArea)) {
                    hero.mode = 4;
                    grabbedPlatform = actors[i];
                    actors[i].params[9] = hero.params[2];
                    actors[i].params[10] = hero.params[3];
                    int len = grabbedPlatform.params[11];
                    for (int ox = 0; ox < len; ox++) {
                        mapCells[grabbedPlatform.params[ox]] = 8;
                    }
                    grabbed = true;
                    break;
                }
            }
        }
        if (!grabbed) {
            if (isBuildableTile(getCursorTile()) && canPlaceAtCursor()) {
                canBuildAtCursor = true;
            } else {
                canBuildAtCursor = false;
            }
            // Phase 5 starts only once per selection, because selecting stays true until a menu
            // clears it.
            if (!selecting && (isBuildableTile(getCursorTile()) || getCursorTile() == 4 || getCursorTile() == 16)) {
                phase = 5;
                pickLatch = 0;
                selecting = true;
            }
        }
    }


    /**
     * A build checks Table.costs at buildChoices[idx]. An upgrade checks index (1 + upgradeLevel) * 6 +
     * kind; for example, level 0 and kind 2 read cost 8. Gold equal to the cost is enough.
     */
    private static boolean hasEnoughGold(boolean upgrade, int idx) {
        if (!upgrade) {
            if (gold >= Table.costs[buildChoices[idx]]) {
                return true;
            }
        } else if (gold >= Table.costs[(1 + pickedUnit.upgradeLevel) * 6 + pickedUnit.kind]) {
            return true;
        }
        return false;
    }


    /**
     * Shows panels during buildPhase 1 or fightPhase 1, creating buttonD and buttonE on first use.
     * buttonD plays animation 40 while fighting and animation 0 in a build phase unless it is
     * already at 0; the result tells the caller whether the panels apply.
     */
    static boolean showTowerPanels() {
        if (buildPhase == 1 || fightPhase == 1) {
            if (buttonD == null) {
                buttonD = new Panel();
                buttonD.setSprite(sprites[10]);
                buttonD.setPosition(0, 0);
            }
            if (buildPhase == 0 || buttonD.getAnimation() == 0) {
                if (fightPhase != 0) {
                    if (buttonD.getAnimation() != 40) {
                        buttonD.play(40, 1);
                    }
                }
            } else {
                buttonD.play(0, 1);
            }
            if (buttonE == null) {
                buttonE = new Panel();
                buttonE.setSprite(sprites[12]);
                buttonE.play(5, -1);
                buttonE.setPosition(20, 70);
            }
            return true;
        }
        return false;
    }


    /**
     * In buildPhase 2 or fightPhase 2, creates buttonD if needed and starts animation 46 unless it
     * is already playing.
     */
    static boolean showSellPanel() {
        if (buildPhase == 2 || fightPhase == 2) {
            if (buttonD == null) {
                buttonD = new Panel();
                buttonD.setSprite(sprites[10]);
                buttonD.setPosition(0, 0);
            }
            if (buttonD.getAnimation() != 46) {
                buttonD.play(46, 1);
            }
            return true;
        }
        return false;
    }


    static boolean isCannonType(Unit unit) {
        if (unit.type == 26 || unit.type == 20) {
            return true;
        }
        return false;
    }


    static boolean isWallType(Unit unit) {
        if (unit.type == 32 || unit.type == 38) {
            return true;
        }
        return false;
    }


    /**
     * Soldier types open the upgrade menu in phase 5 and are counted in towerCount each frame.
     */
    static boolean isTowerType(Unit unit) {
        if (unit.type == 7 || unit.type == 5 || unit.type == 29 || unit.type == 9 || unit.type == 8 || unit.type == 36) {
            return true;
        }
        return false;
    }


    /**
     * Type 28 units occupy a 2x2 area in the phase 5 pick and can open the spawn menu.
     */
    private static boolean isGuardBuildingType(Unit unit) {
        if (unit.type == 28) {
            return true;
        }
        return false;
    }

    /*
     * Runs the play grid's building rules and draws its overlays. It decides whether the cursor tile
     * may take a building, caching the answer per tile. For a contested tile it briefly marks the tile
     * blocked, re-runs each affected walker's path search, then restores the tile and path. It also
     * draws range rings and the sell, upgrade, build and buy menus, and pays money and score on kills.
     * Map pages need allocatePages, then loadPageSprites and loadMapLayers, then renderLayers before
     * drawPage; releaseLayers drops the offscreen image again. All state is static and shared by these
     * methods.
     */


    /**
     * Returns whether a building may go on the cursor tile without cutting off any walker. A
     * cached 1 or 2 answers at once. Otherwise a tile with fewer than two blocked neighbours is
     * accepted outright. Failing that, every live walker whose path crosses the tile must still
     * find a route with the tile blocked. The result is stored in placementCache and reused until
     * that entry is reset.
     */
    static boolean canPlaceAtCursor() {
        int tile = hero.getTileIndex();
        if (placementCache[tile] == 1) {
            return false;
        }
        if (placementCache[tile] == 2) {
            return true;
        }
        // Kept so the tile byte can be written back after each test placement.
        byte originalTile = getCursorTile();
        boolean reachable = true;
        if (tile >= 0 && tile <= mapCells.length) {
            int defaultMask = -1;
            int minBlocked = 2;
            int index = tile;
            // For example, with mapWidth 20, tile 47 gives tileX 7 and tileY 2.
            int tileX = tile % mapWidth;
            int tileY = index / mapWidth;
            int blocked = 0;
            int dir = 0;
            int crowded;
            // count blocked neighbours; outside the map counts as blocked
            while (true) {
                if (dir >= 8) {
                    crowded = 0;
                    break;
                }
                // directionOffsets holds eight (dx, dy) pairs, so direction dir reads its pair at
                // indices 2*dir and 2*dir+1.
                int neighborX = tileX + directionOffsets[dir << 1];
                int neighborY = tileY + directionOffsets[(dir << 1) + 1];
                int mask = -1;
                int row = neighborY;
                int col = neighborX;
                // The mask is -1, so any nonzero neighbour byte counts as blocked. The loop exits
                // as crowded as soon as the second blocked neighbour is counted.
                if ((neighborX >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? (mapCells[mapWidth * row + col] & mask) != 0 ? 1 : 0
                        : mask != 0 ? 1 : 0) != 0 && ++blocked >= 2) {
                    crowded = 1;
                    break;
                }
                dir++;
            }
            // With fewer than two blocked neighbours the tile is treated as unable to close off a
            // route, so the costly path searches are skipped and the tile is cached as free.
            if (crowded == 0) {
                placementCache[tile] = 2;
                return true;
            }
            // every walker whose path crosses the tile must still find a way around it
            for (int u = 0; u < walkerCount; u++) {
                if (walkers[u] != null && !walkers[u].isRemoved()) {
                    if (walkers[u].path.contains(tile)) {
                        // Marks the tile as an obstacle only for the search below; it is written
                        // back before the next walker is tried.
                        mapCells[tile] = 4;
                        Path path;
                        // find overwrites the walker's path, so its nodes are copied out first;
                        // pathBackup must hold at least path.length entries.
                        System.arraycopy((path = walkers[u].path).nodes.toArray(), 0, pathBackup, 0, walkers[u].path.length);
                        pathBackupLength = walkers[u].path.length;
                        if (walkers[u].path
                                .find(walkers[u].x >> 8, walkers[u].y >> 8, walkers[u].target.x >> 8, walkers[u].target.y >> 8, walkers[u])
                                <= 0) {
                            reachable = false;
                        } else {
                            reachable = true;
                        }
                        mapCells[tile] = originalTile;
                        // Puts back both the tile and the walker's original route, so a test
                        // placement never changes a walker's actual path.
                        walkers[u].path.length = walkers[u].path.restore(pathBackup, pathBackupLength);
                        if (!reachable) {
                            break;
                        }
                    } else {
                        reachable = true;
                    }
                }
            }
            if (!reachable) {
                placementCache[tile] = 1;
                return reachable;
            }
            // Extra units are checked only when this flag is set, and only if every walker still
            // has a route.
            if (checkLiveEnemies) {
                for (int u = 0; u < liveEnemyCount; u++) {
                    // Units with flag 0x40, type 38, or no path are skipped; skipped or untouched
                    // units set reachable to true.
                    if (liveEnemies[u] != null && (liveEnemies[u].flags & 0x40) == 0) {
                        if (liveEnemies[u].type != 38 && liveEnemies[u].path != null && liveEnemies[u].path.contains(tile)) {
                            mapCells[tile] = 4;
                            pathBackupLength = liveEnemies[u].path.length;
                            Path path;
                            System.arraycopy((path = liveEnemies[u].path).nodes.toArray(), 0, pathBackup, 0, pathBackupLength);
                            if (liveEnemies[u].path
                                    .find(liveEnemies[u].x >> 8, liveEnemies[u].y >> 8, liveEnemies[u].target.x >> 8, liveEnemies[u].target.y >> 8,
                                    liveEnemies[u]) <= 0) {
                                reachable = false;
                            } else {
                                reachable = true;
                            }
                            mapCells[tile] = originalTile;
                            liveEnemies[u].path.length = liveEnemies[u].path.restore(pathBackup, pathBackupLength);
                            if (!reachable) {
                                break;
                            }
                        } else {
                            reachable = true;
                        }
                    }
                }
            }
            if (reachable) {
                placementCache[tile] = 2;
            } else {
                placementCache[tile] = 1;
            }
            return reachable;
        }
        return false;
    }


    /**
     * Any failure while reading, for example an index outside tiles, yields 0, which
     * isBuildableTile accepts.
     */
    static byte getCursorTile() {
        try {
            return mapCells[hero.getTileIndex()];
        } catch (Exception e) {
            return 0;
        }
    }


    static boolean isCursorTileBuildable() {
        return isBuildableTile(getCursorTile());
    }


    /**
     * Only the tile values 0, 1 and 32 are buildable.
     */
    private static boolean isBuildableTile(byte tile) {
        if (tile != 0 && tile != 32 && tile != 1) {
            return false;
        }
        return true;
    }


    /**
     * Only free ground (0) is walkable: enemies path over it, and the grid overlay and the special
     * power's placement accept it.
     */
    static boolean isWalkableTile(int tile) {
        return tile == 0;
    }


    /**
     * Puts the level board's cursor back on the first cell.
     */
    static void clearSelection() {
        boardColumn = 0;
        boardRow = 0;
    }


    static boolean isCursorOnTower() {
        byte tile;
        if ((tile = getCursorTile()) == 16) {
            return true;
        }
        return false;
    }


    /**
     * Copies availableItems[item] into the first empty slot. Returns false for item -1, when the
     * value is already present, or when every slot is full. Because slots fill from the front, a
     * duplicate is always met before the first empty slot.
     */
    private static boolean addBuildOption(int item) {
        if (item == -1) {
            return false;
        }
        for (int slot = 0; slot < buildChoices.length; slot++) {
            if (buildChoices[slot] == rewardTowers[item]) {
                return false;
            }
            if (buildChoices[slot] == -1) {
                buildChoices[slot] = rewardTowers[item];
                return true;
            }
        }
        return false;
    }


    /**
     * Maps a raw range to ring level 3 (50 or less), 2 (51 to 64) or 1 (above 64). The middle
     * values 98, 122 and 148 only pick the case; for example, range 60 becomes 122 and returns 2.
     * All ints are covered, so the default is never reached.
     */
    private static int getRangeLevel(int range) {
        if (range <= 50) {
            range = 98;
        } else if (range > 50 && range <= 64) {
            range = 122;
        } else if (range > 64) {
            range = 148;
        }
        switch (range) {
            case 98:
                return 3;
            case 122:
                return 2;
            case 148:
                return 1;
            default:
                return 3;
        }
    }


    public static void showUnitRange(Unit unit) {
        int range;
        // stats[0] is fixed point, so shifting by 8 gives the whole-number range.
        showRange(getRangeLevel(range = unit.stats[0] >> 8), false);
    }


    public static void showCursorRange() {
        int range;
        // The range for the build type being placed is kept in GameData.costs from offset 48.
        showRange(getRangeLevel(range = GameData.costs[buildType + 48]), true);
    }


    /**
     * Draws the static ring frame and starts the ring animation, either at the centre of the
     * cursor tile or at the selected unit's screen position. Level 1 draws frame 24, level 2 frame
     * 25 and level 3 frame 26, and the animation plays the level index in a loop.
     */
    private static void showRange(int level, boolean atCursor) {
        if (rangeAnimation == null) {
            (rangeAnimation = new Panel()).setSprite(sprites[11]);
        }
        rangeAnimation.setMode(0);
        int x;
        int y;
        if (atCursor) {
            // Tile centre in map pixels (tile * 24 + 12) minus the camera's pixel offset gives the
            // screen position.
            x = hero.getTileX() * 24 + 12 - (scrollX >> 8);
            y = hero.getTileY() * 24 + 12 - (scrollY >> 8);
            // Mode 1 is used only while no new high score is pending; a new high score keeps mode 0.
            if (!newHighScore) {
                rangeAnimation.setMode(1);
            }
        } else {
            // Refreshes screenX and screenY from the unit's current position before they are read.
            pickedUnit.updateScreenPosition();
            x = pickedUnit.screenX;
            y = pickedUnit.screenY;
        }
        int frameOffset = 0;
        switch (level) {
            case 1:
                frameOffset = 2;
                break;
            case 2:
                frameOffset = 1;
                break;
            case 3:
                frameOffset = 0;
                break;
            default:
                break;
        }
        sprites[11].drawFrameEx(GameCanvas.graphics, 26 - frameOffset, x, y, 0, 0, 0);
        rangeAnimation.setPosition(x, y);
        rangeAnimation.play(level, -1);
        rangeAnimation.start();
    }


    /**
     * Must run before loadPageSprites and loadMapLayers, which write into these arrays; each page
     * holds at most 200 sprite records.
     */
    private static void allocatePages() {
        pageSprites = new int[chapterPageCount][200][5];
        pageSpriteCounts = new int[chapterPageCount];
        layerData = new byte[chapterPageCount][];
    }


    /**
     * Each record is one count byte followed by that many little-endian 16-bit values,
     * sign-extended to short. For example, a count of 6 is followed by 12 bytes. Values 0, 4, 2, 3
     * and 5 are kept, so every record needs at least six values. pos is a short, so data beyond
     * 32767 bytes cannot be addressed.
     */
    private static void loadPageSprites(int map) {
        for (int page = 0; page < chapterPageCount; page++) {
            byte[] data = GameCanvas.loadData(pageRecordIds[map][page]);
            short pos = 0;
            pageSpriteCounts[page] = 0;
            while (pos < data.length) {
                short countPos = pos;
                pos++;
                int valueCount;
                short[] values = new short[valueCount = data[countPos] & 0xff];
                for (int v = 0; v < valueCount; v++) {
                    values[v] = (short) (data[pos] & 0xff | (data[pos + 1] & 0xff) << 8);
                    pos += 2;
                }
                // The stored order (sheet, frame, x, y, extra) is what drawPage indexes; the fifth
                // value is kept but drawPage does not read it.
                pageSprites[page][pageSpriteCounts[page]][0] = values[0];
                pageSprites[page][pageSpriteCounts[page]][1] = values[4];
                pageSprites[page][pageSpriteCounts[page]][2] = values[2];
                pageSprites[page][pageSpriteCounts[page]][3] = values[3];
                pageSprites[page][pageSpriteCounts[page]][4] = values[5];
                pageSpriteCounts[page]++;
            }
        }
    }


    /**
     * Loads header, tile and flag data for both layers, then the per-page data. The grid size
     * comes from the first header's two shorts at offsets 0 and 2, and the offscreen image is 24
     * pixels per tile. It needs allocatePages first, because layerData is sized there.
     */
    private static void loadMapLayers(int map) {
        layerHeaders[0] = GameCanvas.loadData(mapResourceIds[map][0]);
        layerHeaders[1] = GameCanvas.loadData(mapResourceIds[map][1]);
        layerTiles[0] = GameCanvas.loadData(mapResourceIds[map][2]);
        layerTiles[1] = GameCanvas.loadData(mapResourceIds[map][3]);
        layerFlags[0] = GameCanvas.loadData(mapResourceIds[map][4]);
        layerFlags[1] = GameCanvas.loadData(mapResourceIds[map][5]);
        layerWidth = GameCanvas.readShort(layerHeaders[0], 0);
        layerHeight = GameCanvas.readShort(layerHeaders[0], 2);
        mapGraphics = (mapImage = Image.createImage(layerWidth * 24, layerHeight * 24)).getGraphics();
        for (int page = 0; page < chapterPageCount; page++) {
            layerData[page] = GameCanvas.loadData(layerDataIds[map][page]);
        }
    }


    /**
     * Layer 1 is drawn after layer 0, so it covers it.
     */
    private static void renderLayers() {
        renderLayer(0);
        renderLayer(1);
    }


    /**
     * Each cell holds a two-byte frame number and a flag byte. Frame -1 leaves the cell empty. The
     * flag byte is also passed to drawFrame as the draw transform. Layer 0 uses sprite sheet 8 and
     * layer 1 uses sheet 9.
     */
    private static void renderLayer(int layer) {
        int width = layerWidth;
        int height = layerHeight;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int index = col + row * width;
                short frame = GameCanvas.readShort(layerTiles[layer], index << 1);
                int flags = layerFlags[layer][index] & 0xff;
                int x = col * 24;
                int y = row * 24;
                if (frame != -1) {
                    // flipped tiles are anchored on the opposite edge
                    if ((flags & 1) != 0) {
                        x += 24;
                    }
                    if ((flags & 2) != 0) {
                        y += 24;
                    }
                    sprites[layer + 8].drawFrame(mapGraphics, frame & 0xffff, x, y, layerFlags[layer][index] & 0xff);
                }
            }
        }
    }


    /**
     * Drops the offscreen map and the layer buffers; loadMapLayers and renderLayers must run again
     * before drawPage can draw a map. layerData is kept.
     */
    private static void releaseLayers() {
        mapImage = null;
        mapGraphics = null;
        layerHeaders[0] = null;
        layerHeaders[1] = null;
        layerTiles[0] = null;
        layerTiles[1] = null;
        layerFlags[0] = null;
        layerFlags[1] = null;
    }


    /**
     * Draws the title, the pre-rendered map, the page's sprite records and the page's texts
     * stacked from y 33. Text ids come from the current chapter, and each text is wrapped to 140
     * pixels at x 172.
     */
    private static void drawPage(int page) {
        int tileSize = 24;
        drawHeader(getString(24, false));
        GameCanvas.drawScreenImage(mapImage, 15, 50, 20);
        // Page 6 lays a 6 by 4 checkerboard of icons 5 and 6. The extra increment per row flips
        // the parity, because six columns are even, so row 0 starts with icon 5 and row 1 with
        // icon 6.
        if (page == 6) {
            int cell = 0;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 6; col++) {
                    GameCanvas.drawImage(GameCanvas.graphics, cell % 2 == 0 ? iconImages[5] : iconImages[6], 20 + col * 24, 65 + row * 24, 20);
                    cell++;
                }
                cell++;
            }
        }
        Graphics spriteGraphics = GameCanvas.graphics;
        int spritePage = page;
        for (int s = 0; s < pageSpriteCounts[spritePage]; s++) {
            sprites[pageSprites[spritePage][s][0]].drawFrame(spriteGraphics, pageSprites[spritePage][s][1], pageSprites[spritePage][s][2], pageSprites[spritePage][s][3], 0);
        }
        Graphics textGraphics = GameCanvas.graphics;
        int textPage = page;
        int textY = 33;
        sprites[1].setPalette(0);
        sprites[1].setLineSpacing(3);
        int[] textIds = pageTextIds[chapterIndex][textPage];
        int lineHeight = sprites[1].getHeight() + sprites[1].getLineSpacing();
        for (int t = 0; t < textIds.length; t++) {
            int textId;
            String text;
            String source = text = getString(textId = textIds[t], false);
            String replacement = "\n";
            String pattern = "\n\n";
            String input = source;
            // Scans for the pattern and writes the replacement. After a match it skips the matched
            // characters, so three breaks in a row become two: the first pair collapses and the
            // third break is copied as it is.
            StringBuffer buffer = new StringBuffer();
            String result;
            // collapse double line breaks into single ones
            if (pattern.length() == 0) {
                result = input;
            } else {
                char first = pattern.charAt(0);
                for (int pos = 0; pos < input.length(); pos++) {
                    char current = input.charAt(pos);
                    if (first == current) {
                        int offset = 1;
                        if (pattern.length() <= 1) {
                            buffer.append(replacement);
                            continue;
                        }
                        int matched = 1;
                        for (; offset < pattern.length(); offset++) {
                            if (pos + offset >= input.length() || pattern.charAt(offset) != input.charAt(pos + offset)) {
                                matched = 0;
                                break;
                            }
                        }
                        if (matched != 0) {
                            pos += offset - 1;
                            buffer.append(replacement);
                            continue;
                        }
                    }
                    buffer.append(current);
                }
                result = buffer.toString();
            }
            String collapsed = result;
            short[] lines;
            // Line breaks are computed on the collapsed text; the first element of the returned
            // array is the line count.
            short lineCount = (lines = sprites[1].wrapText(collapsed, 140, false))[0];
            String formatted = formatText(collapsed);
            sprites[1].drawWrappedLines(textGraphics, formatted, lines, 172, textY, 0, -1, 20, -1);
            // Moves the next text down by its line count times the font height plus the 3-pixel
            // spacing.
            textY += lineCount * lineHeight;
        }
    }


    /**
     * Draws the menu chosen by promptKind. optionTotal counts the non-empty build options and is
     * used by state 7 to grey out entries past the last one.
     */
    private static void drawMenu() {
        int optionTotal = 0;
        for (int slot = 0; slot < buildChoices.length; slot++) {
            if (buildChoices[slot] != -1) {
                optionTotal++;
            }
        }
        switch (phase) {
            case 6:
                if (pickedUnit != null && isTowerType(pickedUnit)) {
                    menuDirty = true;
                }
                // The menu appears only after the opening animation 48 has been switched to 49.
                if (phase == 6 && menuPanel.getAnimation() == 48) {
                    menuPanel.play(49, 1);
                }
                if (pickedUnit != null && isTowerType(pickedUnit) && menuPanel.getAnimation() == 49) {
                    // Input to units stays off while this menu is on screen.
                    Unit.inputEnabled = false;
                    int centerX = pickedUnit.screenX;
                    int top;
                    // Buttons sit 30 pixels below the unit, or above it when they would pass the
                    // bottom edge.
                    if ((top = pickedUnit.screenY + 30) > Screen.HEIGHT - 36) {
                        top = pickedUnit.screenY - 30 - 36;
                    }
                    // Keeps all three 36-pixel-spaced buttons at least 18 pixels from each side.
                    // For example, with WIDTH 240 and centerX 220, 256 is past 222, so centerX
                    // becomes 186.
                    if (centerX + 36 > Screen.WIDTH - 18) {
                        centerX = Screen.WIDTH - 18 - 36;
                    }
                    if (centerX - 36 < 18) {
                        centerX = 54;
                    }
                    int sellX = centerX - 36;
                    int sellY = top;
                    int upgradeX = centerX + 36;
                    int upgradeY = top;
                    GameCanvas.graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    sprites[1].setPalette(0);
                    sprites[10].drawFrame(GameCanvas.graphics, commandCursor == 0 ? 8 : 7, sellX, sellY, 0);
                    sprites[10].drawFrame(GameCanvas.graphics, 9, sellX, sellY, 0);
                    sprites[1].drawString(GameCanvas.graphics, new StringBuffer().append("$").append(calcSellValue()).toString(), sellX + 5, sellY + 10, 3);
                    sprites[10].drawFrame(GameCanvas.graphics, commandCursor == 1 ? 8 : 7, centerX, top, 0);
                    sprites[10].drawFrame(GameCanvas.graphics, 141, centerX, top, 0);
                    // Upgrade cost rows hold six kinds each, indexed by (1 + level) * 6 + kind;
                    // for level 0 and kind 2 that is index 8. If money is short, the button is
                    // greyed with palette 2.
                    if (gold < GameData.costs[(1 + pickedUnit.level) * 6 + pickedUnit.kind]) {
                        sprites[1].setPalette(2);
                        sprites[10].drawFrame(GameCanvas.graphics, 6, upgradeX, upgradeY, 0);
                        sprites[10].drawFrame(GameCanvas.graphics, 14, upgradeX, upgradeY, 0);
                    } else {
                        sprites[10].drawFrame(GameCanvas.graphics, 7, upgradeX, upgradeY, 0);
                        sprites[10].drawFrame(GameCanvas.graphics, 12, upgradeX, upgradeY, 0);
                    }
                    // Below level 2 the upgrade price is shown. From level 2 on, the button stays
                    // greyed and shows text 149 instead.
                    if (pickedUnit.level < 2) {
                        if (commandCursor == 2) {
                            sprites[10].drawFrame(GameCanvas.graphics, 8, upgradeX, upgradeY, 0);
                            sprites[10].drawFrame(GameCanvas.graphics, 12, upgradeX, upgradeY, 0);
                        }
                        sprites[1].drawString(GameCanvas.graphics,
                                new StringBuffer().append("$").append(GameData.costs[(1 + pickedUnit.level) * 6 + pickedUnit.kind]).toString(),
                                upgradeX + 5, upgradeY + 10, 3);
                        return;
                    }
                    sprites[10].drawFrame(GameCanvas.graphics, 6, upgradeX, upgradeY, 0);
                    sprites[10].drawFrame(GameCanvas.graphics, 14, upgradeX, upgradeY, 0);
                    sprites[1].drawString(GameCanvas.graphics, getString(149, true), upgradeX, upgradeY, 3);
                    return;
                }
                break;
            case 7:
                {
                    // Positions nextPageIndex + 1 slots of 34 pixels centred on screen; startX is
                    // the centre of the first slot. For example, with WIDTH 240 and nextPageIndex
                    // 5, startX is (240 - 204) / 2 + 17 = 35.
                    if (pickedUnit == null && commandCursor != optionCount && commandCursor != backIndex && actionMode != 4) {
                        menuDirty = true;
                    }
                    int offsetY = 0;
                    int startX = (Screen.WIDTH - (optionCount + 1) * 34) / 2 + 17;
                    // While the bar is animating in (animations 51, 52 or 53) it is drawn 10
                    // pixels lower.
                    if (menuPanel.isFinished() && menuPanel.getAnimation() == 51) {
                        menuPanel.play(52, 1);
                    }
                    if (menuPanel.getAnimation() == 52 || menuPanel.getAnimation() == 51 || menuPanel.getAnimation() == 53) {
                        offsetY = 10;
                    }
                    for (int slot = 0; slot <= optionCount; slot++) {
                        int entry;
                        // A cursor past nextPageIndex means the second page is shown, so slot
                        // numbers are shifted by nextPageIndex + 1.
                        int lastEntry = (entry = commandCursor > optionCount ? slot + optionCount + 1 : slot) > optionCount ? optionTotal : optionTotal - 1;
                        int iconBase;
                        if (entry == commandCursor) {
                            sprites[1].setPalette(0);
                            iconBase = 16;
                            if (commandCursor != optionCount && commandCursor != backIndex) {
                                // The navigation slot sits at nextPageIndex, so options beyond it
                                // are one lower in buildOptions.
                                int optionIndex = commandCursor < optionCount ? commandCursor : commandCursor - 1;
                                String name = getString(137 + buildChoices[optionIndex], false);
                                int nameWidth = 0;
                                // Only slot 0 measures the name. If half its width would start
                                // left of the screen, the label is centred at half its width
                                // instead.
                                if (slot == 0) {
                                    for (int c = 0; c < name.length(); c++) {
                                        nameWidth += sprites[1].charWidth(name.charAt(c));
                                    }
                                }
                                sprites[1].drawString(GameCanvas.graphics, getString(137 + buildChoices[optionIndex], false),
                                        startX - nameWidth / 2 < 0 ? nameWidth / 2 : startX + slot * 34, Updatable2.LABEL_Y + offsetY, 3);
                            }
                        } else {
                            iconBase = 15;
                        }
                        // Slots equal to nextPageIndex or prevPageIndex are page buttons drawn
                        // with frame 141; all other slots show an option.
                        if (entry != optionCount && entry != backIndex) {
                            if (entry <= optionTotal) {
                                if (entry > lastEntry) {
                                    sprites[1].setPalette(2);
                                } else {
                                    sprites[1].setPalette(0);
                                }
                                if (entry == commandCursor) {
                                    sprites[10].drawFrame(GameCanvas.graphics, 8, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                } else if (hasEnoughGold(false, entry)) {
                                    sprites[10].drawFrame(GameCanvas.graphics, 7, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                } else {
                                    sprites[10].drawFrame(GameCanvas.graphics, 6, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                }
                                if (hasEnoughGold(false, entry)) {
                                    iconBase = 16;
                                }
                                // Option icons sit in pairs of frames: base 15 for normal and 16
                                // for selected or highlighted, plus twice the option value.
                                sprites[10].drawFrame(GameCanvas.graphics, iconBase + (buildChoices[commandCursor > optionCount ? entry - 1 : entry] << 1), startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                sprites[1].drawString(GameCanvas.graphics,
                                        new StringBuffer().append("$").append(GameData.costs[buildChoices[commandCursor > optionCount ? entry - 1 : entry]]).toString(),
                                        startX + slot * 34 - 5, Updatable2.ICON_Y + 17 + offsetY, 34);
                            }
                        } else {
                            if (entry == commandCursor) {
                                sprites[10].drawFrame(GameCanvas.graphics, 8, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                            } else {
                                sprites[10].drawFrame(GameCanvas.graphics, 7, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                            }
                            sprites[10].drawFrame(GameCanvas.graphics, 141, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                        }
                    }
                    break;
                }
            case 8:
                {
                    int[] offsets = new int[4];
                    int centerX = pickedUnit.screenX;
                    int top = pickedUnit.screenY + 30;
                    // The buy button sits 38 pixels left of the centre button, and centerX is
                    // clamped to [57, WIDTH - 19] so both stay on screen.
                    centerX += 19;
                    if (top > 0) {
                        if (top > Screen.HEIGHT - 38) {
                            top = pickedUnit.screenY - 30 - 38;
                        }
                    } else if ((top = pickedUnit.screenY + 30) > Screen.HEIGHT - 38) {
                        top = pickedUnit.screenY - 30 - 38;
                    }
                    if (centerX > Screen.WIDTH - 19) {
                        centerX = Screen.WIDTH - 19;
                    }
                    if (centerX < 57) {
                        centerX = 57;
                    }
                    int buyX = centerX - 38;
                    int buyY = top;
                    int iconFrame = 28;
                    StringBuffer buffer = new StringBuffer();
                    int labelId = 148;
                    String label = buffer.append(getString(148, false)).append(50).toString();
                    for (int o = 0; o < 4; o++) {
                        if (o > 1) {
                            offsets[o] += 20;
                        } else {
                            offsets[o] -= 20;
                        }
                    }
                    // Buying costs 50 and is offered only while the unit's animation is not 1;
                    // otherwise the button is grey and uses icon frame 27.
                    if (gold >= 50 && pickedUnit.animation.getAnimation() != 1) {
                        sprites[1].setPalette(0);
                        sprites[10].drawFrame(GameCanvas.graphics, commandCursor == 0 ? 8 : 7, buyX, buyY, 0);
                    } else {
                        iconFrame = 27;
                        sprites[1].setPalette(2);
                        sprites[10].drawFrame(GameCanvas.graphics, 6, buyX, buyY, 0);
                    }
                    sprites[10].drawFrame(GameCanvas.graphics, iconFrame, buyX, buyY, 0);
                    if (pickedUnit.animation.getAnimation() != 1) {
                        sprites[1].drawString(GameCanvas.graphics, label, buyX, buyY, 17);
                    }
                    sprites[1].setPalette(0);
                    sprites[10].drawFrame(GameCanvas.graphics, commandCursor == 1 ? 8 : 7, centerX, top, 0);
                    sprites[10].drawFrame(GameCanvas.graphics, 141, centerX, top, 0);
                    break;
                }
            default:
                break;
        }
    }


    /**
     * Pays money and score for a kill. On difficulty 2 the score is scaled by 150 percent, so a
     * reward of 40 scores 60. Each known type i pays money from GameData.enemyStats[30 + i], score
     * from enemyStats[50 + i], and adds to killCounts[i]. Unknown types pay nothing but still set
     * lastKilledType and the timer.
     */
    public static void onUnitKilled(int killedType) {
        int percent;
        switch (difficulty) {
            case 2:
                percent = 150;
                break;
            default:
                percent = 100;
                break;
        }
        lastKillType = killedType;
        switch (killedType) {
            // Type -1 is a stage bonus: (stage + 1) * 3 in mode 1, otherwise (stage + 1) << 1,
            // since + binds tighter than <<. At stage 2 that pays 9 or 6. It returns before the
            // timer is set to 370.
            case -1:
                if (buildMode == 1) {
                    gold += (Campaign.stage + 1) * 3;
                } else {
                    gold += Campaign.stage + 1 << 1;
                }
                gainTextTimer = 1850;
                requestSound(19);
                return;
            case 12:
                gold += GameData.enemyStats[30];
                levelScore += GameData.enemyStats[50] * percent / 100;
                kindKills[0]++;
                break;
            case 13:
                gold += GameData.enemyStats[31];
                levelScore += GameData.enemyStats[51] * percent / 100;
                kindKills[1]++;
                break;
            case 20:
                gold += GameData.enemyStats[32];
                levelScore += GameData.enemyStats[52] * percent / 100;
                kindKills[2]++;
                break;
            case 24:
                gold += GameData.enemyStats[33];
                levelScore += GameData.enemyStats[53] * percent / 100;
                kindKills[3]++;
                break;
            case 26:
                gold += GameData.enemyStats[34];
                levelScore += GameData.enemyStats[54] * percent / 100;
                kindKills[4]++;
                break;
            case 32:
                gold += GameData.enemyStats[35];
                levelScore += GameData.enemyStats[55] * percent / 100;
                kindKills[5]++;
                break;
            case 34:
                gold += GameData.enemyStats[36];
                levelScore += GameData.enemyStats[56] * percent / 100;
                kindKills[6]++;
                break;
            case 35:
                gold += GameData.enemyStats[37];
                levelScore += GameData.enemyStats[57] * percent / 100;
                kindKills[7]++;
                break;
            case 38:
                gold += GameData.enemyStats[38];
                levelScore += GameData.enemyStats[58] * percent / 100;
                kindKills[8]++;
                break;
            case 42:
                gold += GameData.enemyStats[39];
                levelScore += GameData.enemyStats[59] * percent / 100;
                kindKills[9]++;
                break;
            default:
                break;
        }
        gainTextTimer = 370;
    }

    // Game screen: overlay and HUD painting, wave countdown, build/upgrade/sell commands,
    // placement checks and camera scrolling.


    /**
     * Builds the display text for n. For n of 1000 or more, one comma goes three digits from the
     * end, so 12345 becomes "12,345". Only that one separator is ever added, so 1234567 becomes
     * "1234,567". Negative values get no comma.
     */
    private static String formatNumber(int n, boolean showUnit) {
        StringBuffer sb = new StringBuffer(Integer.toString(n));
        int len = sb.length();
        int sepPos = 0;
        if (n >= 1000) {
            sb.insert(len - 3, ',');
            // len is at least 4 whenever this point is reached, so this branch is not taken and
            // sepPos stays 0.
            if (len == 0) {
                sepPos = sb.length();
                len = sb.length();
            }
        }
        // sepPos matches len only when len is 0, and a number's decimal text is never empty. So
        // the unit text from string 148, followed by two spaces, is inserted at index 0, in front
        // of the digits.
        if (showUnit) {
            String unit = getString(148, false);
            if (sepPos == len) {
                sb.insert(sepPos, ' ');
                unit = getString(148, false);
                sepPos = sb.length();
            }
            sb.insert(sepPos, unit + " " + " ");
        }
        return sb.toString();
    }


    /**
     * Puts the game into phase 4 and clears the pending build state, the selection, the open panel
     * and the menu cursor. It also sets blockedFlags[1]. handleCommand calls it after a build or
     * upgrade while a sprite is active, or after that sprite is sold.
     */
    static void resetRound(boolean byPlayer) {
        phase = 4;
        pickLatch = 0;
        selecting = false;
        blockedFlags[1] = true;
        activePanel = null;
        pickerWave = 0;
        selectionActive = false;
        // Hints are set only when the reset comes from the player. With auto-fire on, hint 5 is
        // chosen only outside state 19, on Level.current 0, with at least one active unit;
        // otherwise hint 105 is used. With auto-fire off, hint 102 is always used.
        if (byPlayer) {
            if (wavesHeld) {
                if (stateId != 19 && Level.current == 0 && waveCountdown > 0) {
                    setHints(8, 5, true);
                } else {
                    setHints(8, 105, true);
                }
            } else {
                setHints(8, 102, true);
            }
        }
    }


    /**
     * Draws only in intro state 2; every other state returns before the timer update at the end.
     * First it draws an edge arrow for each enemy whose spawnPointActive entry is set. Then, unless
     * this is Level.current 0 with no active units, it draws a banner with the level number and
     * one icon for each enemy kind in that level.
     */
    private void paintOverlay() {
        switch (waveBannerState) {
            case 2: {
                int i, x2, y2;
                for (i = 0; i < spawnPointCount; i++) {
                    if (spawnPointActive[i]) {
                        enemies[i].updateScreenPos();

                        // The arrow is kept at least 40 px inside each screen edge. An enemy at
                        // screenX -100 gets its arrow at x 40.
                        x2 = enemies[i].screenX;
                        if (x2 > SCREEN_WIDTH - 40) {
                            x2 = SCREEN_WIDTH - 40;
                        } else if (x2 < 40) {
                            x2 = 40;
                        }

                        y2 = enemies[i].screenY;
                        if (y2 > SCREEN_HEIGHT - 40) {
                            y2 = SCREEN_HEIGHT - 40;
                        } else if (y2 < 40) {
                            y2 = 40;
                        }

                        // On difficulty 2 the arrow also stays above the bottom 90 px. The frame
                        // drawn next comes from the angle between the clamped point and the enemy.
                        // Adding fullAngle/16 rounds to the nearest of 8 sectors, and +6 mod 8
                        // rotates the sector index. The index is doubled because each direction
                        // has two frames from base frame 40. The odd frame is used on odd frames
                        // while auto-fire is off, which makes the arrow blink.
                        if (difficulty == 2 && y2 > SCREEN_HEIGHT - 90) {
                            y2 = SCREEN_HEIGHT - 90;
                        }

                        // arrow pointing towards the off-screen enemy, one of eight directions
                        sprites[10].drawFrame(graphics, 40 + ((((angleOf(x2 - enemies[i].screenX, y2 - enemies[i].screenY) + (fullAngle >> 4)) << 3) / fullAngle + 6) % 8 << 1) + ((frameCount % 2 != 0 && !wavesHeld) ? 1 : 0), x2, y2, 0);
                    }
                }
                if (Level.current == 0 && waveCountdown <= 0) {
                    break;
                }
                setFillColor(0x50000000);
                int count = 0;
                drawTiledBackground(graphics, 0, 28, SCREEN_WIDTH, 53);
                String text = GameCanvas.formatMessage(getString(153, false), (Level.current + 1) + "");
                sprites[3].setFontStyle(0);
                sprites[3].drawString(graphics, text, SCREEN_WIDTH >> 1, 41, 3);
                Sprite.textShadow = false;
                // Counts the enemy kinds flagged for this level, out of at most 10, so the icon
                // row can be centred.
                for (int kindIndex = 0; kindIndex < 10; kindIndex++) {
                    if (Level.enemyKinds[Level.current][kindIndex]) {
                        count++;
                    }
                }
                int iconSlot = 0;
                // Icons are 25 px wide with 15 px gaps, a 40 px step. For 3 kinds the row is
                // 3*25+15*2 = 105 px wide and starts 52 px left of centre.
                int startX = (SCREEN_WIDTH >> 1) - (count * 25 + 15 * (count - 1)) / 2;
                for (int kindIndex = 0; kindIndex < 10; kindIndex++) {
                    if (Level.enemyKinds[Level.current][kindIndex]) {
                        sprites[10].drawFrame(graphics, 29 + kindIndex, startX + iconSlot * 40, 51, 0);
                        iconSlot++;
                    }
                }
                // The border is yellow on every third frame and red otherwise, so it flashes.
                if (frameCount % 3 == 0) {
                    graphics.setColor(0xFFD200);
                } else {
                    graphics.setColor(0xFF0000);
                }
                // Five rectangles, each inset 1 px more than the last, form a 5 px thick frame
                // around the banner area from y 28.
                for (int frameInset = 0; frameInset < 5; frameInset++) {
                    drawRect(frameInset, frameInset + 28, HUD_WIDTH - frameInset * 2, 53 - frameInset * 2);
                }
            }
            break;
            default:
                return;
        }
        // animTimer counts milliseconds up to 2500 and then becomes -1, which stops further
        // counting. While auto-fire is on, it advances only when there are active units.
        if (animTimer < 2500) {
            if (animTimer != -1) {
                if (!wavesHeld || waveCountdown > 0) {
                    animTimer = (animTimer + frameMillis);
                }
            }
        } else {
            animTimer = (-1);
        }
    }


    /**
     * Paints the command HUD in one of two modes: the tower panel or the sell panel. Early returns
     * skip drawing while buttonD exists but is not ready. The clip is restored to the full screen
     * at the end of every path that reaches it.
     */
    private static void paintHud() {
        if (showTowerPanels()) {
            int markerX;
            if (hero.state != 7) {
                int[] r = new int[4];

                if (buttonD != null) {
                    buttonD.update();
                    if (!buttonD.isReady()) {
                        return;
                    }
                }
                // Reveals frame 3 from the bottom up as elapsedTicks approaches continueCount.
                // With bounds top 100, bottom 200 and 1 of 4 ticks elapsed, the clip is 25 px tall
                // starting at y 175. continueCount must be nonzero, or the division throws
                // ArithmeticException.
                sprites[10].getFrameBounds(r, 3, 0, 0, 0);
                setClip(0,
                        r[3] - (r[3] - r[1]) * elapsedTicks / continueCount,
                        r[2],
                        (r[3] - r[1]) * elapsedTicks / continueCount);
            }

            if (buildPhase != 0) {
                sprites[10].drawFrame(graphics, 3, 0, 0, 0);
                if (buttonE != null && elapsedTicks >= continueCount) {
                    buttonE.update();
                }
                setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // The banner text blinks three frames on, three frames off. It is hidden for good
                // by setting bannerTimer to -1 once it passes 180. In this branch it starts only
                // after the reveal has finished.
                if (bannerTimer >= 0 && elapsedTicks >= continueCount) {
                    if (bannerTimer % 6 < 3) {
                        sprites[3].drawString(graphics, getString(329, true), 40, 66, 20);
                    }
                    bannerTimer++;
                    if (bannerTimer > 180) {
                        bannerTimer = -1;
                    }
                }
            } else if (fightPhase != 0 && trapCount > 0) {
                setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                sprites[10].drawFrame(graphics, 83, 0, 0, 0);
                sprites[3].setFontStyle(0);
                sprites[3].drawString(graphics, trapCount + "", 37, 86, 40);
                if (bannerTimer >= 0 && hero.state != 5) {
                    if (bannerTimer % 6 < 3) {
                        sprites[3].drawString(graphics, getString(329, true), 40, 66, 20);
                    }
                    bannerTimer++;
                    if (bannerTimer > 180) {
                        bannerTimer = -1;
                    }
                }
                // Hero state 5 is the placement preview. The cursor is drawn at the centre of the
                // hero's cell, in screen pixels. For cell x 3 with scrollX at 10 px, that is
                // 3*24+12-10 = 74.
                if (hero.state == 5) {
                    markerX = hero.cellX() * 24 + 12 - (scrollX >> 8);
                    int top = hero.cellY() * 24 + 12 - (scrollY >> 8);
                    int number = 7;
                    canPlace = true;
                    int[] cell = new int[4];
                    int[] rect = new int[4];
                    castleUnit.anim.sprite.getFrameRect(rect,
                            castleUnit.anim.frame(),
                            0,
                            castleUnit.posX >> 8,
                            castleUnit.posY >> 8,
                            0);
                    // The castleUnit frame rectangle is shrunk by 60 px at the top and the
                    // bottom before the overlap test. This lets a cell near its vertical edges
                    // still be accepted.
                    rect[1] += 60;
                    rect[3] -= 60;
                    cell[0] = hero.cellX() * 24;
                    cell[1] = hero.cellY() * 24;
                    cell[2] = cell[0] + 24;
                    cell[3] = cell[1] + 24;
                    // Placement fails on any of these: a tile that is neither walkable nor type 2,
                    // tile type 1 itself, overlap with the trimmed rectangle, or a cell blocked
                    // per isCellFree. canPlace records the result for the build command.
                    // Animation 7 or 8 shows it.
                    if (!isWalkableTile(getCursorTile()) && getCursorTile() != 2 || getCursorTile() == 1
                            || Unit.overlaps(cell, rect) || !isCellFree(hero.cellX(), hero.cellY())) {
                        canPlace = false;
                        number = 8;
                    }
                    sprites[43].drawAnimation(graphics, number, 0, markerX, top, 0);
                }
            }
        } else {
            int count;
            if (showSellPanel()) {
                if (buildPhase != 0) {
                    count = 0;
                    // The loop stops at the first soldier found, so count works only as a 0 or 1
                    // flag saying whether any soldier exists.
                    for (int i = 0; i < thinkingCount; i++) {
                        if (isTowerType(thinkingUnits[i])) {
                            count++;
                            break;
                        }
                    }
                    if (count == 0) {
                        return;
                    }

                    if (Unit.selected != null) {
                        if (buttonD != null) {
                            buttonD.update();
                            if (!buttonD.isReady()) {
                                return;
                            }
                        }
                        // Each unit kind has a pair of icon frames starting at 15. The second
                        // frame of the pair is drawn over the first while rightPressed is set.
                        sprites[10].drawFrame(graphics, 15 + (Unit.selected.kind << 1), 20, 70, 0);
                        if (rightPressed) {
                            sprites[10].drawFrame(graphics, 16 + (Unit.selected.kind << 1), 20, 70, 0);
                        }
                    }
                } else if (fightPhase != 0) {
                    if (buttonD != null) {
                        buttonD.update();
                        if (!buttonD.isReady()) {
                            return;
                        }
                    }
                    sprites[10].drawFrame(graphics, 83, 0, 0, 0);
                }
                // Shows the remaining countdown in whole seconds, rounded up plus one: 2500 ms
                // shows 3, and 0 shows 1. It then counts down by the frame time, stopping at 0.
                if (rightPressed) {
                    sprites[3].setFontStyle(1);
                    sprites[3].drawString(graphics, (countdownMs / 1000 + 1) + "", 54, 76, 40);
                    countdownMs = (countdownMs - frameMillis);
                    if (countdownMs <= 0) {
                        countdownMs = 0;
                    }
                }
            }
        }
        setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }


    /**
     * When leakFlash is positive, a 10 px frame is drawn around the screen. Even values draw it yellow
     * shifted by -1 px; odd values draw it red, with font style 1, shifted by +1 px. The text
     * drawn afterwards uses the same offset, so the two alternate together.
     */
    private static void paintLives() {
        int flashShift = 0;
        sprites[2].setFontStyle(0);
        if (leakFlash > 0) {
            if (leakFlash % 2 == 0) {
                graphics.setColor(0xFFD200);
                flashShift = -1;
            } else {
                sprites[2].setFontStyle(1);
                graphics.setColor(0xff0000);
                flashShift = 1;
            }
            for (int i = 0; i < 10; i++) {
                drawRect(i + 0, i + flashShift, SCREEN_WIDTH - (i << 1), SCREEN_HEIGHT - ((i - flashShift) << 1));
            }
        }
        Sprite.textShadow = true;
        Sprite.setTextEffect(0, 0, 1, 0, true);

        // Shows 20 minus livesLost, for example 5 when livesLost is 15. Single-digit values are placed 2
        // px further left than two-digit ones.
        if (20 - livesLost < 10) {
            sprites[2].drawString(graphics, (20 - livesLost) + "", 150 + ((SCREEN_WIDTH - 6 + flashShift) >> 1), flashShift + 14, 10);
        } else {
            sprites[2].drawString(graphics, (20 - livesLost) + "", 150 + ((SCREEN_WIDTH - 2 + flashShift) >> 1), flashShift + 14, 10);
        }
        Sprite.textShadow = false;
    }


    /**
     * GameData.values holds six entries per row, one for each kind. Row 0 is the build price and
     * row i is the price of upgrade i. The refund is 70% of the base price plus every upgrade
     * bought, rounded down. For example, 100 + 50 for one upgrade gives 105. It reads
     * pickedUnit, not a parameter.
     */
    private static int calcSellValue() {
        int originalPrice = 0 + GameData.values[pickedUnit.kind];
        for (int i = 1; i < 1 + pickedUnit.upgradeLevel; i++) {
            originalPrice += GameData.values[pickedUnit.kind + 6 * i];
        }
        originalPrice = originalPrice * 70 / 100;
        return originalPrice;
    }


    /**
     * Runs build (0), upgrade (1) or sell (2) at target's position. Positions are fixed point with
     * 8 fractional bits and 24 px cells, so targets outside the map rectangle are ignored. After a
     * change that touches the open map, it rebuilds the sorted pool of units that need new orders.
     */
    static void handleCommand(int action, Unit target) {
        boolean refreshPool = false;

        if (target == null || target.posX < 0 || target.posX > (mapWidth * 24) << 8 || target.posY < 0 || target.posY > (mapHeight * 24) << 8) {
            return;
        }
        switch (action) {
            case 0:
                //开始建筑
                Unit spawned = null;
                // Build types 0 to 2 create unit types 7 to 9. Types 3, 4 and 5 create unit types
                // 5, 29 and 36. Any other buildType leaves spawned null.
                switch (buildType) {
                    case 0:
                    case 1:
                    case 2:
                        spawned = Unit.create(7 + buildType, target.cellIndex(), null, buildType);
                        break;
                    case 3:
                        spawned = Unit.create(5, target.cellIndex(), null, buildType);
                        break;
                    case 4:
                        spawned = Unit.create(29, target.cellIndex(), null, buildType);
                        break;
                    case 5:
                        spawned = Unit.create(36, target.cellIndex(), null, buildType);
                        break;
                    default:
                        break;
                }
                // The build price is taken from row 0 of GameData.values, indexed by buildType.
                gold -= GameData.values[buildType];
                // On tile type 1, the new unit is put into the first actor slot whose cell index
                // in params matches the target's cell. params[11] holds that actor's slot count.
                // The owner's groupId and the slot number are stored in params[6] and params[7].
                // Only builds off such tiles trigger the pool refresh.
                if (getCursorTile() == 1) {
                    spawned.attached = true;
                    findBuild:
                    for (int k = 0; k < actorCount; k++) {
                        int j = actors[k].params[11];
                        for (int w = 0; w < j; w++) {
                            if (actors[k].params[w] == target.cellIndex()) {
                                actors[k].slots[w] = spawned;
                                spawned.params[6] = actors[k].groupId;
                                spawned.params[7] = w;
                                break findBuild;
                            }
                        }
                    }

                } else {
                    refreshPool = true;
                }

                // Cell state 4 marks the cell as occupied. A sell restores the cell from
                // defaultStates.
                mapCells[spawned.cellIndex()] = 4;
                requestSound(21);
                busy = false;
                break;
            case 1:
                // An upgrade costs the entry in row 1 plus the current level, which is the same
                // entry calcSellValue later adds. The new level then selects row 8+level for
                // params[0], stored shifted into fixed point, and row 4+level for params[3].
                // refreshStats must run after these writes.
                gold -= GameData.values[(1 + target.upgradeLevel) * 6 + target.kind];
                target.upgradeLevel++;
                target.params[0] = GameData.values[target.kind + 6 * (8 + target.upgradeLevel)] << 8;
                target.params[3] = GameData.values[target.kind + 6 * (4 + target.upgradeLevel)];
                target.refreshStats();
                requestSound(22);
                busy = false;
                refreshAround(target);
                break;
            case 2:
                if (!isTowerType(target)) {
                    return;
                }
                refreshAround(target);

                // Gold is credited only when selling the active sprite, because calcSellValue
                // prices pickedUnit rather than target.
                if (target == pickedUnit) {
                    gold += calcSellValue();
                    requestSound(19);
                }
                markDead(target);

                mapCells[target.cellIndex()] = defaultStates[target.cellIndex()];

                refreshPool = true;
                // A unit held in an actor's slot is removed from that slot, and the actor rebuilds
                // its slots. This skips the pool refresh, which is used only for units standing on
                // the open map.
                c:
                for (int k = 0; k < actorCount; k++) {
                    int j = actors[k].params[11];
                    for (int w = 0; w < j; w++) {
                        if (actors[k].slots[w] == target) {
                            actors[k].slots[w] = null;
                            actors[k].rebuildSlots();
                            refreshPool = false;
                            break c;
                        }
                    }
                }
                busy = false;
                break;
            default:
                break;
        }
        if (refreshPool) {
            int i;
            for (i = 0; i < poolUsed; i++) {
                objectPool[i] = null;
            }
            poolUsed = 0;
            Unit.listRows = 0;
            Unit.listOffset = 0;
            // Type 38 units have their target and state reset. On a build this happens only when
            // their state is already 0. On a sell it happens unless they have a reach and their
            // target is missing or lacks flag 0x2000.
            for (i = 0; i < thinkingCount; i++) {
                if (thinkingUnits[i].type == 38) {
                    int w = 0;
                    switch (action) {
                        case 0:
                            if (thinkingUnits[i].state == 0) {
                                w = 1;
                            }
                            break;
                        case 2:
                            if (thinkingUnits[i].reach != null && (thinkingUnits[i].target == null || (thinkingUnits[i].target.flags & 0x2000) == 0)) {
                                break;
                            }
                            w = 1;
                            break;
                    }
                    if (w != 0) {
                        thinkingUnits[i].target = null;
                        thinkingUnits[i].state = 0;
                    }
                } else if (thinkingUnits[i] != null && ((thinkingUnits[i].flags & 0x200) != 0 || thinkingUnits[i].type == 0 && !thinkingUnits[i].isBusy())) {
                    if (thinkingUnits[i].target == castleUnit) {
                        if (!thinkingUnits[i].reach.contains(hero.cellIndex())) {
                            continue;
                        }
                        thinkingUnits[i].flags = (thinkingUnits[i].flags | 0x8000);
                    } else if (thinkingUnits[i].target.type == 33) {
                        if (Unit.isEngaged(thinkingUnits[i].target) || thinkingUnits[i].reach.contains(hero.cellIndex())) {
                            thinkingUnits[i].flags = (thinkingUnits[i].flags | 0x8000);
                        }
                    } else {
                        continue;
                    }
                    objectPool[poolUsed] = thinkingUnits[i];
                    poolUsed++;
                }
            }

            Unit temp;
            // A bubble sort orders the pool by ascending sortPriority. Adjacent items swap only
            // when strictly greater, so units of equal rank keep their gathering order.
            for (i = poolUsed - 1; i > 0; i--) {
                for (int w = 0; w < i; w++) {
                    if (sortPriority(objectPool[w]) > sortPriority(objectPool[w + 1])) {
                        temp = objectPool[w];
                        objectPool[w] = objectPool[w + 1];
                        objectPool[w + 1] = temp;
                    }
                }
            }

            // Pool entries are laid out three per row. Seven entries get rows 0,0,0,1,1,1,2, and
            // listRows ends as 2, the last row index. An empty pool leaves listRows at 0.
            int row = 0;
            for (i = 0; i < poolUsed; i++) {
                if (i != 0 && i % 3 == 0) {
                    row++;
                }
                objectPool[i].row = row;
            }
            Unit.listRows = row;
            Unit.listOffset = 0;
            for (i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = 0;
            }
        }
        // A build or upgrade resets the round whenever a sprite is active. A sell resets it only
        // when the sold unit is that sprite.
        if ((action != 2 && pickedUnit != null) || (action == 2 && pickedUnit != null && pickedUnit == target)) {
            resetRound(true);
        }
    }


    /**
     * Gives the order used to sort the pool: lower ranks come first. Types 0 and 42 and null rank
     * 0, and unlisted types rank 5.
     */
    private static int sortPriority(Unit s) {
        int result = 0;
        if (s == null) {
            return 0;
        }
        switch (s.type) {
            case 0:
                result = 0;
                break;
            case 12:
                result = 2;
                break;
            case 13:
                result = 1;
                break;
            case 24:
            case 35:
                result = 4;
                break;
            case 32:
            case 34:
                result = 3;
                break;
            case 42:
                result = 0;
                break;
            default:
                result = 5;
                break;
        }
        return result;
    }


    /**
     * Tells whether a building may go at cell (x, j). Actors of type 4 or 28, or of type 201 and
     * above, are ignored.
     */
    private static boolean isCellFree(int x, int j) {
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i] != null && drawList[i].type < 201 && drawList[i].type != 4 && drawList[i].type != 28) {
                // A type 1 actor blocks a rectangle from two cells left to two cells right, and
                // one cell above to one cell below, of its own cell. An actor at cell (10, 5)
                // gives [8, 4, 12, 6].
                if (drawList[i].type == 1) {
                    int[] rect = new int[4];
                    rect[0] = (drawList[i].posX >> 8) / 24;
                    rect[1] = (drawList[i].posY >> 8) / 24;
                    rect[2] = rect[0] + 2;
                    rect[3] = rect[1] + 1;
                    rect[0] -= 2;
                    rect[1] -= 1;
                    if (Unit.inRect(x, j, rect)) {
                        return false;
                    }
                } else {
                    // Other actors cover only their own cell, and only type 39 blocks placement
                    // there.
                    int[] rect = new int[4];
                    rect[0] = (drawList[i].posX >> 8) / 24;
                    rect[1] = (drawList[i].posY >> 8) / 24;
                    rect[2] = rect[0];
                    rect[3] = rect[1];
                    if (Unit.inRect(x, j, rect)) {
                        Unit cannon = drawList[i];
                        if (cannon.type == 39) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * True when an actor of type 35 without flag 0x200 stands on the given cell. The second
     * argument is not read.
     */
    public static boolean hasBuildingAt(int cellIndex, int unused) {
        for (int i = 0; i < drawCount; i++) {
            Unit actor = drawList[i];
            if ((actor.flags & 512) == 0 && actor.cellIndex() == cellIndex && actor.type == 35) {
                return true;
            }
        }
        return false;
    }


    /**
     * Applies the lower bound first, so when _min exceeds _max the result is _max. For example,
     * clamp(5, 0, 3) is 3.
     */
    public static int clamp(int v, int _min, int _max) {
        return Math.min(Math.max(v, _min), _max);
    }


    /**
     * Moves the camera toward Unit.focusX/focusY. It then pushes the new offset to both panel
     * layers and refreshes viewRect and viewBounds, so it must run before anything that reads them
     * this frame. scrollX and scrollY are fixed point with 8 fractional bits.
     */
    static void updateScroll() {
        // A pending enemy wave arms smooth panning on both axes once. Each axis's flag is cleared
        // as soon as its panning condition fails.
        if (panRequested) {
            smoothPanX = true;
            smoothPanY = true;
            panRequested = false;
        }
        // offX and offY are the focus's offset in pixels from a point 6 px left of and above the
        // screen centre. Panning moves panStep pixels per call and stops within 12 px of that
        // point.
        int offX = Unit.focusX - (scrollX >> 8) - (SCREEN_WIDTH - 12 >> 1);
        int offY = Unit.focusY - (scrollY >> 8) - (SCREEN_HEIGHT - 12 >> 1);
        if (Unit.focusX > offX && Unit.focusX < mapPixelWidth + 12 - offX && ((12 <= offX) || (offX <= -12)) && smoothPanX) {
            if (offX > 0) {
                scrollX += (panStep << 8);
            }
            if (offX < 0) {
                scrollX -= (panStep << 8);
            }
        } else {
            smoothPanX = false;
        }
        if (Unit.focusY > offY && Unit.focusY < mapPixelHeight - 12 - offY && ((12 <= offY) || (offY <= -12)) && smoothPanY) {
            if (offY > 0) {
                scrollY += (panStep << 8);
            }
            if (offY < 0) {
                scrollY -= (panStep << 8);
            }
        } else {
            smoothPanY = false;
        }

        // 6144 is 24 px in fixed point. Whatever the smooth pan does, the camera is snapped so
        // that focus minus 12 stays at least 24 px from the left and top edges. It also stays less
        // than width or height minus 48 px from them.
        if (((Unit.focusX - 12) << 8) <= scrollX + 6144) {
            scrollX = ((Unit.focusX - 12) << 8) - 6144;
        }
        if (((Unit.focusX - 12) << 8) >= scrollX + ((SCREEN_WIDTH - 48) << 8)) {
            scrollX = ((Unit.focusX - 12) << 8) - ((SCREEN_WIDTH - 48) << 8);
        }
        if (((Unit.focusY - 12) << 8) <= scrollY + 6144) {
            scrollY = ((Unit.focusY - 12) << 8) - 6144;
        }
        if (((Unit.focusY - 12) << 8) >= scrollY + ((SCREEN_HEIGHT - 48) << 8)) {
            scrollY = ((Unit.focusY - 12) << 8) - ((SCREEN_HEIGHT - 48) << 8);
        }
        // Limits the camera to the map size held in mapPixelWidth and mapPixelHeight, in pixels, minus
        // one screen.
        scrollX = clamp(scrollX, 0, (mapPixelWidth - SCREEN_WIDTH) << 8);
        scrollY = clamp(scrollY, 0, (mapPixelHeight - SCREEN_HEIGHT) << 8);
        updateShake();
        Panel.setLayerOffset(0, scrollX >> 8, scrollY >> 8);
        Panel.setLayerOffset(1, scrollX >> 8, scrollY >> 8);
        // viewRect holds the visible rectangle in fixed point as left, top, right, bottom.
        viewRect[0] = scrollX;
        viewRect[1] = scrollY;
        viewRect[2] = scrollX + (SCREEN_WIDTH << 8);
        viewRect[3] = scrollY + (SCREEN_HEIGHT << 8);
        // viewBounds is the visible rectangle grown on every side by 70% of the screen width; the
        // vertical sides use the width too. On a 240 px screen the margin is 168 px, which is
        // 43008 in fixed point.
        viewBounds[0] = (scrollX - ((SCREEN_WIDTH << 8) * 70 / 100));
        viewBounds[1] = (scrollY - ((SCREEN_WIDTH << 8) * 70 / 100));
        viewBounds[2] = (scrollX + (SCREEN_WIDTH << 8) + ((SCREEN_WIDTH << 8) * 70 / 100));
        viewBounds[3] = (scrollY + (SCREEN_HEIGHT << 8) + ((SCREEN_WIDTH << 8) * 70 / 100));
    }

    /*
     * Drives several menu screens (start menu, level intro, stage pages, a preview grid, a three-row
     * choice list, an options page and a 4×3 level-unlock board) through one handler per screen. Each
     * handler takes a mode: 0 prepares the screen, 1 reads keys once per frame, 2 draws, and 3 drops
     * the screen's Panels. All handlers share static state: cursorIndex and menuItems for the
     * highlighted entry, needsRedraw to skip full repaints, and targetState with pendingCommand to pick the next
     * screen. Cursor moves queue action 29, selections queue 27 and going back queues 28, and
     * handlePendingCommand(true) runs at the end of each mode-1 pass.
     */


    /**
     * Start menu: mode 0 loads menuIdsB and hints and records 7 through queueSound; mode 1
     * reacts to the chosen entry id; mode 2 draws text 48 and a 4 by 3 grid.
     */
    private void updateHelpMenu(int mode) {
        if (mode == 0) {
            setItems(3, helpItems, 9);
            setHints(2, 0, true);
            needsRedraw = true;
            int sfx = 1; int delay = 7;
            queueSound(delay);
        }

        if (mode == 1) {
            moveSelection();

            int key;
            if ((key = GameCanvas.getAction()) == 18
                    || key == 5 || key == 11) {
                // Only the low 28 bits are compared, so the skip flags in bits 28 and 31 do not
                // change which id matches; ids other than 54, 55 and 56 do nothing.
                if ((menuItems[cursorIndex] & 0xfffffff) == 54) {
                    pendingCommand = 1;
                    targetState = 18;
                    loadPlan = tutorialLoadSteps;
                    // The chosen row is kept in savedCursors[3] before moving on.
                    savedCursors[3] = cursorIndex;
                    requestSound(27);
                } else if ((menuItems[cursorIndex] & 0xfffffff) == 55) {
                    pendingCommand = 5;
                    targetState = 20;
                    // Ids 55 and 56 both go to screen 20 and differ only in guideKind, which
                    // decides in updateGuideScreen whether towerPreviews (0) or enemyPreviews (1) fills the
                    // grid.
                    guideKind = 0;
                    savedCursors[3] = cursorIndex;
                    requestSound(27);
                } else if ((menuItems[cursorIndex] & 0xfffffff) == 56) {
                    pendingCommand = 5;
                    targetState = 20;
                    guideKind = 1;
                    savedCursors[3] = cursorIndex;
                    requestSound(27);
                }
            } else if (key == 19) {
                // Key 19 leaves to screen 8 and queues action 28 instead of 27.
                pendingCommand = 5;
                targetState = 8;
                requestSound(28);
            }

            handlePendingCommand(true);
        }

        if (mode == 2) {
            drawBackdrop(1);
            int textId = 48;
            drawHeader(getString(48, false));

            drawGrid(4, 3);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }


    /**
     * Level intro: mode 0 resets the cursor, calls purgeDead(false) and builds the hudRight Panel
     * the first time; mode 1 starts screen 15 on a selection key; mode 3 drops the Panel so the
     * next mode 0 builds it again.
     */
    private void updateWaveHelp(int mode) {
        if (mode == 0) {
            needsRedraw = true;
            cursorIndex = 0;
            purgeDead(false);
            // The Panel is built only when null, so calling mode 0 again keeps the same instance
            // and its animation state.
            if (hudRight == null) {
                hudRight = new Panel();
                hudRight.setSprite(sprites[5]);
                hudRight.setItem(31, -1);
                hudRight.setPosition(25, MenuLayout.menuY);
            }
        }

        if (mode == 3) {
            hudRight = null;
        }

        if (mode == 1) {
            moveSelection();

            int key;
            if ((key = GameCanvas.getAction()) == 5
                    || key == 11 || key == 18) {
                pendingCommand = 5;
                targetState = 15;
                needsRedraw = true;
                requestSound(27);
            }

            handlePendingCommand(true);
            if (hudRight != null) {
                // Tick is skipped after mode 3 has cleared the Panel.
                hudRight.tick(GameCanvas.frameTicks);
            }
        }

        if (mode == 2) {
            // The HUD, background and menu page are repainted only when needed, but sprite 10 and
            // the title below are drawn on every frame.
            if (needsRedraw || GameCanvas.forceRedraw) {
                drawPlayScreen();
                drawBackground(GameCanvas.screenGraphics);
                drawPage(pageIndex);
            }

            sprites[10].drawSprite(GameCanvas.screenGraphics, 85, 0, -80, 0);

            sprites[1].setAnimation(0);

            Sprite titleSprite = sprites[1];
            Graphics gfx = GameCanvas.screenGraphics;
            int textId = 1;
            // The title is string 1 in upper case, drawn at x 25 on MenuLayout.menuY.
            titleSprite.drawText(gfx, getString(1, false).toUpperCase(), 25, MenuLayout.menuY, 3);
        }
    }


    /**
     * Stage pages: mode 0 resets to page 0 and builds the two arrow Panels once; mode 1 moves
     * between pages 0 .. chapterPageCount - 1 with no wrap; mode 2 shows the page and a 1-based page
     * counter.
     */
    private static void updateHelpPages(int mode) {
        if (mode == 0) {
            setHints(2, -1, true);
            needsRedraw = true;
            pageIndex = 0;
            cursorIndex = 0;
            if (leftArrow == null) {
                leftArrow = new Panel();
                leftArrow.setSprite(sprites[5]);
                leftArrow.setItem(35, -1);
                // Both arrows share sprite 5; the right one is placed 112 to the left of
                // MenuLayout.rightX.
                leftArrow.setPosition(MenuLayout.leftX, MenuLayout.labelY);
                rightArrow = new Panel();
                rightArrow.setSprite(sprites[5]);
                rightArrow.setItem(34, -1);
                rightArrow.setPosition(MenuLayout.rightX - 112, MenuLayout.labelY);
            }
        }

        if (mode == 3) {
            leftArrow = null;
            rightArrow = null;
        }

        if (mode == 1) {
            int key;
            // Key 19 returns to screen 17 with loadPlan pointing at tutorialUnloadSteps and backdrop
            // frame 4.
            if ((key = GameCanvas.getAction()) == 19) {
                loadPlan = tutorialUnloadSteps;
                targetState = 17;
                queueState(4);
                requestSound(28);
            } else if (key == 3

                    || key == 10) {
                // Left stops at page 0 and right stops at chapterPageCount - 1; a blocked move
                // neither redraws nor queues action 29.
                if (pageIndex > 0) {
                    --pageIndex;
                    needsRedraw = true;
                    requestSound(29);
                }
            } else if ((key == 4

                    || key == 12)
                    && pageIndex < chapterPageCount - 1) {
                ++pageIndex;
                needsRedraw = true;
                requestSound(29);
            }

            handlePendingCommand(true);
            if (leftArrow != null) {
                leftArrow.tick(GameCanvas.frameTicks);
                rightArrow.tick(GameCanvas.frameTicks);
            }
        }

        if (mode == 2) {
            if (needsRedraw || GameCanvas.forceRedraw) {
                drawBackdrop(1);
                drawBackground(GameCanvas.screenGraphics);
                drawPage(pageIndex);
            }

            int page = pageIndex;
            Graphics gfx = GameCanvas.screenGraphics;
            int current = page;

            sprites[1].setAnimation(0);

            // Arrows are only animated where another page exists in that direction
            if (current > 0) {
                leftArrow.advance();
            }

            if (current < chapterPageCount - 1) {
                rightArrow.advance();
            }

            // Items 35 and 34 are set again on every frame, so both arrows always show the same
            // items here.
            leftArrow.setItem(35, -1);
            rightArrow.setItem(34, -1);

            // The counter is 1-based: pageIndex 0 with chapterPageCount 3 reads 1/3, centred near the
            // bottom edge.
            sprites[3].drawText(gfx, pageIndex + 1 + "/" + chapterPageCount, Screen.screenWidth / 2,
                    Screen.screenHeight - 4, 33);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }


    /**
     * Preview grid: mode 0 picks the list and layout table from guideKind and loads preview 0;
     * mode 1 moves a cursor over a 3-column grid of up to 10 entries and swaps the preview; mode 2
     * draws text 55 or 56 or the HUD, depending on prevState.
     */
    private void updateGuideScreen(int mode) {
        if (mode == 0) {
            if (guideKind == 1) {
                setItems(2, enemyGuideItems, 9);
            } else {
                setItems(2, towerGuideItems, 9);
            }

            setHints(53, -1, true);
            needsRedraw = true;
            previewPanel = new Panel();
            // Any guideKind other than 0 or 1 leaves previewTable at its previous value.
            switch (guideKind) {
            case 0:
                previewTable = towerPreviews;
                break;
            case 1:
                previewTable = enemyPreviews;
                break;
            }

            gridIndex = 0;
            // pendingGridIndex -1 means no preview change is waiting.
            pendingGridIndex = -1;
            showPreview(gridIndex);
            cursorIndex = 0;
        }

        if (mode == 3) {
            pendingGridIndex = -1;
        }

        if (mode == 1) {
            if (previewPanel != null) {
                previewPanel.tick(GameCanvas.frameTicks);
                // Only the first six cells (0..5) of towerPreviews animate, and only while enabled and
                // visible; the item shown is the cell's base frame plus blinkTick, so a base of 40
                // cycles 40, 41, 42.
                if (previewTable == towerPreviews && towerKnown[cursorIndex] != 0
                        && cursorIndex <= 5 && previewPanel.isVisible()) {
                    if (++blinkTick > 2) {
                        blinkTick = 0;
                    }

                    previewPanel.setItem(towerPreviews[cursorIndex][2] + blinkTick, 1);
                }
            }

            // Cursor moves over a 3-column grid, skipping disabled or hidden cells
            int key;
            if ((key = GameCanvas.getAction()) == 1
                    || key == 8) {
                // Cells are numbered row * 3 + column and a tenth cell 9 exists only when
                // itemCount is at least 10; the loop repeats the step until it lands on an entry
                // with neither skip bit set.
                do {
                    cursorIndex -= 3;
                    // Up from the top row wraps to the bottom of the same column: 1 becomes -2 and
                    // then 7, 0 becomes -3 and then 6, or 9 when the tenth cell exists.
                    if (cursorIndex == -1) {
                        cursorIndex = 8;
                    } else if (cursorIndex == -2) {
                        cursorIndex = 7;
                    } else if (cursorIndex == -3) {
                        if (itemCount < 10) {
                            cursorIndex = 6;
                        } else {
                            cursorIndex = 9;
                        }
                    }

                    // Keeps the visible window following the cursor when it moves above
                    // scrollOffset.
                    if (cursorIndex < scrollOffset) {
                        --scrollOffset;
                    }

                    if (cursorIndex < 0) {
                        cursorIndex = itemCount - 1;
                        scrollOffset = 0 > itemCount - visibleRows
                                ? 0
                                : itemCount - visibleRows;
                    }
                } while ((menuItems[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (menuItems[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            if (key == 2 || key == 14) {
                do {
                    cursorIndex += 3;
                    // Down wraps to the top row: 6 goes to 9 only when that cell exists and
                    // otherwise to 0, and 7 and 8 become 10 and 11 and then 1 and 2.
                    if (cursorIndex == 9 && itemCount < 10) {
                        cursorIndex = 0;
                    }

                    if (cursorIndex == 10) {
                        cursorIndex = 1;
                    } else if (cursorIndex == 11) {
                        cursorIndex = 2;
                    } else if (cursorIndex == 12) {
                        cursorIndex = 0;
                    }

                    // Moves the window one entry down when the cursor passes its last visible
                    // entry.
                    if (cursorIndex > scrollOffset + visibleRows - 1) {
                        ++scrollOffset;
                    }

                    // Landing exactly on itemCount restarts at entry 0 with the window at the top.
                    if (cursorIndex == itemCount) {
                        cursorIndex = 0;
                        scrollOffset = 0;
                    }
                } while ((menuItems[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (menuItems[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            if (key == 3 || key == 10) {
                do {
                    // Left wraps within a row: 0 goes to 2, 3 to 5 and 6 to 8, while from 9 the
                    // step to 8 is turned back into 9.
                    --cursorIndex;
                    if (cursorIndex == -1) {
                        cursorIndex = 2;
                    } else if (cursorIndex == 2) {
                        cursorIndex = 5;
                    } else if (cursorIndex == 5) {
                        cursorIndex = 8;
                    } else if (cursorIndex == 8 && itemCount >= 10) {
                        cursorIndex = 9;
                    }

                    if (cursorIndex < scrollOffset) {
                        --scrollOffset;
                    }

                    if (cursorIndex < 0) {
                        cursorIndex = itemCount - 1;
                        scrollOffset = 0 > itemCount - visibleRows
                                ? 0
                                : itemCount - visibleRows;
                    }
                } while ((menuItems[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (menuItems[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            if (key == 4 || key == 12) {
                do {
                    // Right wraps within a row: 2 goes to 0, 5 to 3, 8 to 6 and 9 stays on 9.
                    ++cursorIndex;
                    if (cursorIndex == 3) {
                        cursorIndex = 0;
                    } else if (cursorIndex == 6) {
                        cursorIndex = 3;
                    } else if (cursorIndex == 9) {
                        cursorIndex = 6;
                    } else if (cursorIndex == 10) {
                        cursorIndex = 9;
                    }

                    if (cursorIndex > scrollOffset + visibleRows - 1) {
                        ++scrollOffset;
                    }

                    if (cursorIndex == itemCount) {
                        cursorIndex = 0;
                        scrollOffset = 0;
                    }
                } while ((menuItems[cursorIndex] & 0x80000000) == Integer.MIN_VALUE
                        || (menuItems[cursorIndex] & 0x10000000) == 268435456);

                needsRedraw = true;
            }

            int key2;
            // Any key reported this frame marks the current cell as the pending preview.
            if ((key2 = GameCanvas.getAction()) != -1) {
                pendingGridIndex = cursorIndex;
            }

            // The preview changes only when the pending cell differs from the loaded one, and the
            // previous sprite slot is released only for screen 17.
            if (pendingGridIndex != -1 && gridIndex != pendingGridIndex) {
                int prevGrid = gridIndex;
                // Release the sprite of the previous preview
                if (previewTable != null && prevState == 17) {
                    int slot = previewTable[prevGrid][0];
                    sprites[slot] = null;
                }

                gridIndex = pendingGridIndex;
                pendingGridIndex = -1;
                // A disabled or not yet achieved entry becomes gridIndex but loads no new preview;
                // it still redraws and queues action 29.
                if (previewTable == towerPreviews && towerKnown[gridIndex] != 0
                        || previewTable == enemyPreviews && enemyKnown[gridIndex] != 0) {
                    showPreview(gridIndex);
                }

                needsRedraw = true;
                requestSound(29);
            }

            // Leaving returns to prevState and drops the grid Panel and layout table.
            if (key2 == 19) {
                pendingCommand = 5;
                targetState = prevState;
                previewPanel = null;
                previewTable = null;
                needsRedraw = true;
                requestSound(28);
            }

            handlePendingCommand(true);
        }

        if (mode == 2) {
            // Screen 17 draws text 56 for guideKind 1 and text 55 otherwise; screen 12 draws the
            // HUD; any other prevState draws only the grid and the paintRect call.
            if (prevState == 17) {
                drawBackdrop(1);
                drawBackground(GameCanvas.screenGraphics);
                if (guideKind == 1) {
                    int textId = 56;
                    drawHeader(getString(56, false));
                } else {
                    int textId = 55;
                    drawHeader(getString(55, false));
                }
            } else if (prevState == 12) {
                drawPlayScreen();
                drawBackground(GameCanvas.screenGraphics);
            }

            drawGrid(5, 11);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }


    /**
     * Three-row choice: mode 0 clears askSkill; mode 1 cycles skillLevel through 0..2 and
     * moves to screen 7 on a selection key; mode 2 repaints only when needsRedraw or forceRedraw
     * is set.
     */
    private static void updateDifficultyMenu(int mode) {
        if (mode == 0) {
            setHints(-1, 1, true);
            needsRedraw = true;
            askSkill = false;
        }

        if (mode == 1) {
            int key;
            if ((key = GameCanvas.getAction()) == 8
                    || key == 1) {
                --skillLevel;
                needsRedraw = true;
                // Up from row 0 wraps to row 2, and down from row 2 below wraps to row 0.
                if (skillLevel < 0) {
                    skillLevel = 2;
                }

                requestSound(29);
            } else if (key == 14 || key == 2) {
                ++skillLevel;
                needsRedraw = true;
                if (skillLevel > 2) {
                    skillLevel = 0;
                }

                requestSound(29);
            } else if (key == 18
                    || key == 5 || key == 11) {
                pendingCommand = 5;
                needsRedraw = true;
                targetState = 7;
                // The selection is cleared before screen 7 is chosen.
                clearSelection();
                saveState();
                requestSound(27);
            }

            handlePendingCommand(true);
        }

        if (mode == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
            drawBackdrop(1);
            drawHeader(getString(33, true));

            // Rows are spaced 40 apart from MenuLayout.rowY; the chosen row uses frame 5 of sprite
            // 6, the others frame 4, and row idx is labelled with string 29 + idx.
            for (int idx = 0; idx < 3; ++idx) {
                if (skillLevel == idx) {
                    sprites[6].drawSprite(GameCanvas.screenGraphics, 5, Screen.screenWidth >> 1,
                            MenuLayout.rowY + idx * 40, 0);
                } else {
                    sprites[6].drawSprite(GameCanvas.screenGraphics, 4, Screen.screenWidth >> 1,
                            MenuLayout.rowY + idx * 40, 0);
                }

                sprites[1].setAnimation(0);
                sprites[1].drawAligned(GameCanvas.screenGraphics, getString(29 + idx, false),
                        Screen.screenWidth >> 1, MenuLayout.rowY + idx * 40, 3);
            }

            sprites[1].setAnimation(0);
            int titleId = 28;
            String title = copyString(getString(28, false));
            int rowA;
            int rowB;
            // The header reads string 28, a colon and the chosen row's label, and the limit passed
            // is the full length of that same text, so none of it is cut off.
            sprites[1].drawTextLimited(GameCanvas.screenGraphics, title + ": "
                    + getString(rowA = 29 + skillLevel, false), 119, 40,
                    4, 0,
                    (title + ": " + getString(rowB = 29 + skillLevel, false)).length());
            // The hint, string 158 in upper case and wrapped to screenWidth - 40, shows only while
            // askSkill is set and the previous screen is 5.
            if (askSkill && prevState == 5) {
                Sprite hint = sprites[1];
                int hintId = 158;
                String hintText = hint.wrapText(getString(158, false).toUpperCase(),
                        Screen.screenWidth - 40);
                sprites[1].drawAligned(GameCanvas.screenGraphics, hintText, Screen.screenWidth >> 1,
                        MenuLayout.hintY, 3);
            }

            // Clearing the flag here stops the next frames from repainting until something
            // changes.
            needsRedraw = false;
        }
    }


    /**
     * Draws terrain only while gridOverlayOn is set, converting the scroll position to whole units,
     * so scrollX 1280 gives 5.
     */
    public static void drawGridOverlay() {
        if (gridOverlayOn) {
            drawTerrainTiles(scrollX >> 8, scrollY >> 8, gridOverlayLayer);
        }
    }


    /**
     * Options page: mode 0 loads menuIdsC and starts on entry 0 when soundOn is set and on entry 1
     * otherwise; mode 1 moves to screen 13 on either a selection key or key 19; mode 2 repaints
     * the HUD and panel when needed and draws the menu entry on every frame.
     */
    private void updateOptionsMenu(int mode) {
        if (mode == 0) {
            setItems(-1, onOffItems, 9);
            cursorIndex = soundOn ? 0 : 1;
            setHints(2, -1, true);
            needsRedraw = true;
        }

        if (mode == 1) {
            moveSelection();

            int key;
            if ((key = GameCanvas.getAction()) == 18
                    || key == 5 || key == 11) {
                pendingCommand = 5;
                targetState = 13;
            } else if (key == 19) {
                pendingCommand = 5;
                targetState = 13;
            }

            handlePendingCommand(true);
        }

        if (mode == 2) {
            if (needsRedraw || GameCanvas.forceRedraw) {
                drawPlayScreen();
                drawTintedBackground(-2146694644);
                needsRedraw = false;
            }

            // The entry is placed at itemY plus half of listWidth.
            drawMenuList(Updatable.itemY + (Updatable.listWidth >> 1));
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }


    /**
     * Level board: mode 0 loads menuIdsD, builds the arrow Panels once, fills columnHasNewLevel and the
     * info text; mode 1 handles the unlock sequence, column and row movement and the level choice;
     * mode 2 draws the board, the scrolling info bar and one marker per column.
     */
    private void updateLevelUnlockMenu(int mode) {
        if (mode == 0) {
            setItems(1, cellY, 9);
            setHints(2, 0, true);
            needsRedraw = true;
            dialogIndex = 0;

            if (leftArrow == null) {
                leftArrow = new Panel();
                leftArrow.setSprite(sprites[5]);
                leftArrow.setItem(35, -1);
                leftArrow.setPosition(25, 110);
                rightArrow = new Panel();
                rightArrow.setSprite(sprites[5]);
                rightArrow.setItem(34, -1);
                rightArrow.setPosition(Screen.screenWidth - 25 - 112, 110);
            }

            // Column idx covers cells idx, idx + 4 and idx + 8, so column 1 is marked when any of
            // cells 1, 5 or 9 holds 1.
            for (int idx = 0; idx < 4; ++idx) {
                if (boardStates[idx] == 1 || boardStates[idx + 4] == 1
                        || boardStates[idx + 8] == 1) {
                    columnHasNewLevel[idx] = true;
                } else {
                    columnHasNewLevel[idx] = false;
                }
            }

            prepareInfoText();

            // queueSound(7) is skipped when startedSound is 7, so it is not recorded twice in
            // a row.
            if (startedSound != 7) {
                int sfx = 1; int delay = 7;
                queueSound(delay);
            }
        }

        if (mode == 3) {
            rightArrow = null;
            leftArrow = null;
        }

        if (mode == 1) {
            // One mode-1 pass is skipped while promptAnswered is set; the ticker and Panels still
            // update below.
            if (promptAnswered) {
                promptAnswered = false;
            } else {
                int key;
                // Entering the full key sequence unlocks every level
                if (cheatEnabled) {
                    // Each matching key moves one step through unlockAllCode; completing it sets
                    // every cell that has a real level (boardLevels not -1) and unlock level 0 to
                    // 1, then fills slots 0 and 3 and shows a status message.
                    if ((key = GameCanvas.getAction()) == unlockAllCode[cheatIndex]) {
                        ++cheatIndex;
                        if (cheatIndex == unlockAllCode.length) {
                            cheatIndex = 0;
                            needsRedraw = true;

                            for (int idx = 0; idx < boardLevels.length; ++idx) {
                                if (boardLevels[idx] != -1 && boardStates[idx] == 0) {
                                    boardStates[idx] = 1;
                                }
                            }

                            addBuildOption(0);
                            addBuildOption(3);
                            pendingCommand = 2;
                            setStatusMessage("all level unlock!!");
                        }
                    } else if (key != -1) {
                        // Any other real key restarts the sequence, while frames with no key (-1)
                        // keep the progress.
                        cheatIndex = 0;
                    }
                }

                key = GameCanvas.getAction();
                // The old column is kept so a move onto a locked column can be undone.
                int prevBase = boardColumn;
                if (key == 3

                        || key == 10) {
                    --boardColumn;
                    needsRedraw = true;
                    requestSound(29);
                    // Columns wrap 0..3, but the move is undone when row 0 of the target column is
                    // 0, so locked columns cannot be entered from the side.
                    if (boardColumn < 0) {
                        boardColumn = 3;
                    }

                    if (boardStates[boardColumn] == 0) {
                        boardColumn = prevBase;
                    } else {
                        prepareInfoText();
                    }
                } else if (key == 4

                        || key == 12) {
                    ++boardColumn;
                    needsRedraw = true;
                    requestSound(29);
                    if (boardColumn > 3) {
                        boardColumn = 0;
                    }

                    if (boardStates[boardColumn] == 0) {
                        boardColumn = prevBase;
                    } else {
                        prepareInfoText();
                    }
                }

                // The arrow items change to 37 and 36 when row 0 of the next column to the right
                // is locked.
                if (boardStates[(boardColumn + 1) % 4] == 0) {
                    leftArrow.setItem(37, -1);
                    rightArrow.setItem(36, -1);
                } else {
                    leftArrow.setItem(35, -1);
                    rightArrow.setItem(34, -1);
                }

                // Changing column puts the cursor back on row 0.
                if (prevBase != boardColumn) {
                    cursorIndex = 0;
                }

                int prevIndex = cursorIndex;
                moveSelection();

                // moveSelection runs again until the cursor rests on a cell of this column whose
                // unlock level is not 0, for example cell 6 for row 1 in column 2.
                while (boardStates[(cursorIndex << 2) + boardColumn] == 0) {
                    moveSelection();
                }

                if (cursorIndex != prevIndex) {
                    prepareInfoText();
                }

                // boardRow follows the cursor every frame, so the info text and the level
                // chosen below match the highlighted row.
                boardRow = cursorIndex;
                int key2;
                if ((key2 = GameCanvas.getAction()) == 18
                        || key2 == 5 || key2 == 11) {
                    boolean picked = false;
                    // Entry ids 87, 88 and 89 map to rows 0, 1 and 2; other ids pick nothing.
                    if ((menuItems[cursorIndex] & 0xfffffff) == 87) {
                        boardRow = 0;
                        needsRedraw = true;
                        picked = true;
                        requestSound(27);
                    } else if ((menuItems[cursorIndex] & 0xfffffff) == 88) {
                        boardRow = 1;
                        needsRedraw = true;
                        picked = true;
                        requestSound(27);
                    } else if ((menuItems[cursorIndex] & 0xfffffff) == 89) {
                        boardRow = 2;
                        needsRedraw = true;
                        picked = true;
                        requestSound(27);
                    }

                    // A level starts only for an unlocked cell: row 2 in column 1 reads
                    // boardLevels[9] into levelIndex, then screen 15 is chosen with loadPlan set
                    // to levelLoadSteps.
                    if (picked && boardRow != -1
                            && boardStates[(boardRow << 2) + boardColumn] != 0) {
                        levelIndex = boardLevels[(boardRow << 2) + boardColumn];
                        pendingCommand = 1;
                        targetState = 15;
                        loadPlan = levelLoadSteps;
                    }
                } else if (key2 == 19) {
                    // Key 19 goes back to screen 6.
                    pendingCommand = 5;
                    targetState = 6;
                    requestSound(28);
                }
            }

            handlePendingCommand(true);
            // Scroll the info text leftwards and wrap it around
            if (tickerX >= -tickerWidth) {
                tickerX -= 2;
            } else {
                // Once the text has moved past its own width it starts again 45 pixels inside the
                // right edge.
                tickerX = Screen.screenWidth - 45;
            }

            if (leftArrow != null) {
                leftArrow.tick(GameCanvas.frameTicks);
                rightArrow.tick(GameCanvas.frameTicks);
            }
        }

        if (mode == 2) {
            drawBackdrop(1);
            drawGrid(3, 4);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            needsRedraw = false;
            GameCanvas.screenGraphics.setColor(413329);

            // Each border of the info bar is three one-pixel lines, at tickerY..tickerY+2 and
            // tickerY+20..tickerY+22, running 45 pixels in from both screen edges.
            for (int i = 0; i < 3; ++i) {
                GameCanvas.drawLine(45, MenuLayout.tickerY + i, Screen.screenWidth - 45,
                        MenuLayout.tickerY + i);
                GameCanvas.drawLine(45, MenuLayout.tickerY + 20 + i, Screen.screenWidth - 45,
                        MenuLayout.tickerY + 20 + i);
            }

            GameCanvas.screenGraphics.setColor(2039583);
            // The bar is filled between the borders, and the area used to draw the ticker text
            // covers the bar area.
            GameCanvas.fillRect(45, MenuLayout.tickerY + 3, Screen.screenWidth - 90, 16);
            GameCanvas.paintRect(45, MenuLayout.tickerY - 3, Screen.screenWidth - 90, 26);
            sprites[1].setAnimation(0);
            sprites[1].drawText(GameCanvas.screenGraphics, infoText, tickerX, MenuLayout.tickerY + 10,
                    6);
            GameCanvas.paintRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            leftArrow.advance();
            rightArrow.advance();
            int prevBase = boardColumn;

            // One marker per column at x 73 + idx * 20 on y 165; the current column alternates
            // between frames 0 and 1 of item 38 as animFrame counts up.
            for (int idx = 0; idx < 4; ++idx) {
                if (idx != prevBase) {
                    sprites[5].drawSpriteBack(GameCanvas.screenGraphics, 8, 0, 73 + idx * 20, 165, 0);
                } else {
                    sprites[5].drawFrame(GameCanvas.screenGraphics, 38, animFrame++ % 2,
                            73 + idx * 20, 165, 0);
                }
            }
        }
    }


    /**
     * Chooses the info text for the current board cell and sets up the ticker. Text ids form
     * blocks of 15 per column and 5 per row, so column 1, row 2 starts at 269 + 15 + 10 = 294. A
     * locked cell uses the block's first id. Otherwise a random variant from minId upward is tried
     * until getString returns text; only cell 0 of column 0 allows variant 0.
     */
    private static void prepareInfoText() {
        infoText = null;
        int minId = 1;
        if (boardRow == 0 && boardColumn == 0) {
            minId = 0;
        }

        int textId;
        if (boardStates[(boardRow << 2) + boardColumn] == 0) {
            infoText = getString(textId = 269 + boardColumn * 15 + boardRow * 5, false);
        }

        while (infoText == null) {
            int rnd = GameCanvas.randomInt(minId, 4);
            infoText = getString(textId = 269 + boardColumn * 15 + boardRow * 5 + rnd, false);
        }

        int count = 3;
        // In column 0, rows 1 and 2 count down from 3 for each cell of the row above with unlock
        // level 2; for example two such cells leave 1.
        if ((boardRow == 1 || boardRow == 2) && boardColumn == 0) {
            for (int idx = 0; idx < 4; ++idx) {
                if (boardStates[(boardRow - 1 << 2) + idx] == 2) {
                    --count;
                }
            }
        }

        String[] parts;
        (parts = new String[2])[0] = count + "";
        // Counts above 1 take word 74 and counts of 1 or less take word 73, both in lower case,
        // and the number and word are passed as the two arguments to formatText.
        if (Integer.parseInt(parts[0]) > 1) {
            parts[1] = getString(74, false).toLowerCase();
        } else {
            parts[1] = getString(73, false).toLowerCase();
        }

        infoText = GameCanvas.formatText(infoText, parts);
        sprites[1].setText(infoText);
        tickerX = Screen.screenWidth - 45;
        // Measured after setText so tickerWidth matches the text now shown, and the ticker restarts
        // from the right edge.
        tickerWidth = Sprite.measure();
    }

    /**
     * Runs two phase-driven screens and the static bookkeeping they share. The results screen
     * (updateWinScreen) and the rankings browser (updateRankingsScreen) both take a phase number: 0 sets up, 1 reads
     * input and animates, 2 draws, 3 releases panels. On entry, the results screen marks the played
     * building cleared, opens more buildings, writes the result into three parallel per-level tables
     * and saves; the rankings browser later reads those same tables. Entities are appended to
     * activeEntities, flagged with 0x40 by markDead and compacted by purgeDead, and groupBlocks sorts
     * 2x2 blocks of map cell type 8 into four groups.
     */

    /**
     * The result shown is levelScore, and shownScore is the value on screen while it counts
     * up; animStage moves from 0 to 3 across update calls.
     */
    private void updateWinScreen(int i)
    {
        if(i == 0)
        {
            setHints(-1, -1, false);
            needsRedraw = true;
            shownScore = 0;
            animStage = 0;
            // boardStates is a grid four slots wide indexed row*4+slot, so row 1, base 2 writes
            // index 6; value 2 is what the loop below counts as cleared.
            int row = boardRow;
            int base = boardColumn;
            boardStates[(row << 2) + base] = 2;
            int unlocked = 0;
            int cleared = 0;
            // Every slot in this row whose boardLevels entry is not -1 and whose level is still 0
            // is raised to 1, so finishing one building opens the rest of its row.
            for(int slot = 0; slot < 4; slot++)
            {
                if(boardLevels[(row << 2) + slot] == -1)
                    continue;
                if(boardStates[(row << 2) + slot] == 0)
                {
                    boardStates[(row << 2) + slot] = 1;
                    unlocked = 1;
                }
                if(boardStates[(row << 2) + slot] == 2)
                    cleared++;
            }

            // Clearing three buildings of a row opens the first one of the next row
            if(cleared >= 3 && row < 2 && row < 3 && boardStates[row + 1 << 2] == 0)
            {
                boardStates[row + 1 << 2] = 1;
                unlocked = 1;
            }
            // Finishing the very first building with difficulty 0 moves difficulty to 1, and that
            // value makes stage 0 show the intro panel and queues action 26.
            if(row == 0 && base == 0 && difficulty == 0)
                difficulty = 1;
            // hasUnlocks decides whether the unlock frame, the unlock string and the rewardTowers
            // item are drawn in stages 2 and 3.
            hasUnlocks = addBuildOption(levelIndex);
            if(difficulty == 1)
                requestSound(26);
            updateUnlocks(false);
            // newHighScore is true only when insertScore placed the result in the table; stage 3
            // then blinks the high-score label.
            newHighScore = insertScore();
            hasContinue = false;
            // saveState runs with difficulty temporarily 2; the value in memory goes back to 1 so
            // stage 0 still shows the intro panel on this visit.
            if(difficulty == 1)
            {
                difficulty = 2;
                saveState();
                difficulty = 1;
            } else
            {
                saveState();
            }
            // The panel is kept between entries, and the update phase calls resultPanel methods
            // without a null check, so it must exist from here on.
            if(resultPanel == null)
                resultPanel = new Panel();
            if(difficulty == 1)
            {
                resultPanel.setSprite(sprites[6]);
                resultPanel.setAnimation(22, 1);
                resultPanel.setPosition(Screen.WIDTH >> 1, Screen.HEIGHT >> 1);
            }
            // bounds is filled as left, top, right, bottom; slideOffset is the vertical middle of
            // frame 10, so a top of 20 and a bottom of 60 give 40.
            int bounds[] = new int[4];
            sprites[6].getFrameBounds(bounds, 10, 0, 0, 0);
            slideOffset = bounds[1] + (bounds[3] - bounds[1] >> 1);
            dataSaved = true;
        }
        if(i == 3)
        {
            // Leaving drops the panel and clears the score and unlock flag so the next entry
            // starts fresh.
            resultPanel = null;
            levelScore = 0;
            hasUnlocks = false;
        }
        if(i == 1)
        {
            int action = GameCanvas.getAction();
            switch(animStage)
            {
            // While difficulty is 1 the stage stays put; action 5 or 11 changes it to 2, and the
            // next update falls through to start the sprites[30] panel animation.
            case 0:
                if(difficulty == 1)
                {
                    if((action == 5 || action == 11) && difficulty == 1)
                        difficulty = 2;
                    break;
                }
                animStage++;
                resultPanel.setSprite(sprites[30]);
                resultPanel.setAnimation(0, 1);
                resultPanel.setPosition(Screen.WIDTH >> 1, Screen.HEIGHT >> 1);
                break;

            case 1:
                // Stage 1 only waits for the panel animation to end.
                if(resultPanel.isFinished())
                    animStage++;
                break;

            case 2:
                // The score counts up until it reaches the final value or the player skips
                if(shownScore >= levelScore || action == 5 || action == 11)
                {
                    if(hasUnlocks)
                        requestSound(26);
                    needsRedraw = true;
                    shownScore = levelScore;
                    animStage = 3;
                    setHints(-1, -1, false);
                    resultPanel.setSprite(sprites[6]);
                    resultPanel.setAnimation(22, 1);
                    resultPanel.setPosition(Screen.WIDTH >> 1, Screen.HEIGHT >> 1);
                }
                // Each frame adds a twentieth of the final score, clamped to it, so 1000 climbs by
                // 50 and takes 20 frames; after a skip the clamp keeps shownScore at
                // levelScore.
                if((shownScore += Math.max(1, levelScore / 20)) > levelScore)
                    shownScore = levelScore;
                break;

            case 3:
                // Confirming in stage 3 points loadPlan back at levelUnloadSteps before switching to
                // state 4.
                if(action == 5 || action == 11)
                {
                    loadPlan = levelUnloadSteps;
                    targetState = 7;
                    queueState(4);
                }
                break;
            }
            // Runs on every update after input handling, whatever the stage, so actions queued
            // above are processed in the same frame.
            handlePendingCommand(true);
            if(resultPanel != null)
                resultPanel.update(GameCanvas.frameTime);
        }
        if(i == 2)
        {
            int bounds[] = new int[4];
            // The summary panel is frame 17 centred on screen; with a width of 300, columnWidth is
            // (300 - 6) / 2 - 50 = 97.
            sprites[6].getFrameBounds(bounds, 17, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
            int padX = 12;
            int padY = 12;
            int left = bounds[0] + padX;
            int top = bounds[1] + padY;
            int columnWidth = (bounds[2] - bounds[0] - 6) / 2 - 50;
            int shown = 0;
            GameCanvas.setFillColor(-2146694644);
            switch(animStage)
            {
            // Stage 0 draws only the HUD and backdrop unless difficulty is 1, in which case the
            // intro text and panel are shown.
            case 0:
                drawPlayScreen();
                drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                if(difficulty == 1)
                {
                    GameCanvas.setFillColor(-2146694644);
                    drawTiledBackground(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                    sprites[6].drawFrame(GameCanvas.graphics, 10, Screen.WIDTH >> 1, 0, 0);
                    sprites[6].drawFrame(GameCanvas.graphics, 11, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[6].drawFrame(GameCanvas.graphics, 12, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[3].drawString(GameCanvas.graphics, copyString(getString(35, true)), Screen.WIDTH >> 1, 12, 3);
                    sprites[10].drawFrame(GameCanvas.graphics, 87, 250, -26, 0);
                    sprites[1].setStyle(0);
                    sprites[1].setLineSpacing(3);
                    String s = getString(157, false);
                    // wrapText returns the break positions for text 160 pixels narrower than the
                    // screen, and drawLines then draws it starting at x 80.
                    short lineBreaks[] = sprites[1].wrapText(s, Screen.WIDTH - 160, false);
                    s = copyString(s);
                    sprites[1].drawLines(GameCanvas.graphics, s, lineBreaks, 80, Screen.HEIGHT >> 1, 0, 10, 6, -1);
                    if(resultPanel != null && !resultPanel.isFinished())
                        resultPanel.draw();
                    // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks at that
                    // rate.
                    if((System.currentTimeMillis() & 0x200L) != 0L)
                    {
                        drawLabel(1, 0, copyString(getString(19, false)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                    }
                }
                break;

            case 1:
                drawPlayScreen();
                drawTiledBackground(GameCanvas.graphics, 0, Screen.HEIGHT / 3, Screen.WIDTH, Screen.HEIGHT / 3);
                if(resultPanel != null && !resultPanel.isFinished())
                    resultPanel.draw();
                break;

            // Stages 2 and 3 share the same summary layout; stage 3 adds the high-score label, the
            // unlocked item and the bottom prompt.
            case 2:
                drawPlayScreen();
                drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setFillColor(-2146694644);
                drawTiledBackground(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                sprites[6].drawFrame(GameCanvas.graphics, 10, Screen.WIDTH >> 1, 0, 0);
                if(hasUnlocks)
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 11, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[3].drawString(GameCanvas.graphics, copyString(getString(146, false)), left + 195, bounds[3] - 38, 40);
                    sprites[6].drawAnimation(GameCanvas.graphics, 22, 0, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                } else
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 17, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                }
                sprites[3].drawString(GameCanvas.graphics, copyString(getString(147, false)), Screen.WIDTH >> 1, 12, 3);
                // Only items with a positive count are shown, three per row and 27 pixels apart;
                // the fifth shown item (shown 4) lands in column 1, row 1, and its label is the
                // count minus one.
                for(int item = 0; item < 10; item++)
                {
                    if(kindKills[item] <= 0)
                        continue;
                    sprites[10].drawFrame(GameCanvas.graphics, item + 29, left + shown % 3 * columnWidth, top + (shown / 3) * 27, 0);
                    sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append("X").append(kindKills[item] - 1).toString(), left + 24 + shown % 3 * columnWidth, top + (shown / 3) * 27 + 27, 36);
                    shown++;
                }

                String s1 = copyString(getString(145, false));
                // shownScore is the counting-up value, so during stage 2 this number grows frame
                // by frame.
                sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(s1).append(formatNumber(shownScore, false)).toString(), left, bounds[3] - 10, 36);
                break;

            case 3:
                drawPlayScreen();
                drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setFillColor(-2146694644);
                drawTiledBackground(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                sprites[6].drawFrame(GameCanvas.graphics, 10, Screen.WIDTH >> 1, 0, 0);
                if(hasUnlocks)
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 11, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    sprites[3].drawString(GameCanvas.graphics, copyString(getString(146, false)), left + 195, bounds[3] - 38, 40);
                    sprites[6].drawAnimation(GameCanvas.graphics, 22, 0, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                } else
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 17, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                }
                sprites[3].drawString(GameCanvas.graphics, copyString(getString(147, false)), Screen.WIDTH >> 1, 12, 3);
                for(int item = 0; item < 10; item++)
                {
                    if(kindKills[item] <= 0)
                        continue;
                    sprites[10].drawFrame(GameCanvas.graphics, item + 29, left + shown % 3 * columnWidth, top + (shown / 3) * 27, 0);
                    sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append("X").append(kindKills[item] - 1).toString(), left + 24 + shown % 3 * columnWidth, top + (shown / 3) * 27 + 27, 36);
                    shown++;
                }

                String s2 = copyString(getString(145, false));
                sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(s2).append(formatNumber(shownScore, false)).toString(), left, bounds[3] - 10, 36);
                if(newHighScore)
                {
                    // Blinking label for a new high score
                    int labelStyle = 1;
                    // Bit 0x80 flips every 128 ms, so this label blinks faster than the prompt.
                    if((System.currentTimeMillis() & 0x80L) != 0L)
                        labelStyle = 2;
                    drawLabel(1, labelStyle, copyString(getString(144, false)), left, bounds[3] - 35, 20);
                }
                if(hasUnlocks)
                {
                    sprites[6].drawFrame(GameCanvas.graphics, 12, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0);
                    int unlockX = 275;
                    // rewardTowers[levelIndex] picks both the frame and the name string; an
                    // offset of 3 gives frame 12 and string 140.
                    sprites[17].drawFrame(GameCanvas.graphics, 11 + rewardTowers[levelIndex] - 2, unlockX, 162, 0);
                    sprites[1].setStyle(0);
                    sprites[1].drawString(GameCanvas.graphics, getString(137 + rewardTowers[levelIndex], false), unlockX, 177, 17);
                    if(resultPanel != null && !resultPanel.isFinished())
                        resultPanel.draw();
                }
                GameCanvas.setColor(2039583);
                // A strip 11 pixels high along the bottom edge sits behind the blinking prompt
                // drawn at the screen's bottom.
                GameCanvas.fillRect(0, Screen.HEIGHT - 11, Screen.WIDTH, 11);
                if((System.currentTimeMillis() & 0x200L) != 0L)
                {
                    drawLabel(1, 0, copyString(getString(112, false)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                }
                break;
            }
        }
    }


    /**
     * Browses the ranking tables page by page; rankingsPage is the page shown, and a page change
     * slides the screen sideways before the index moves.
     */
    private void updateRankingsScreen(int i)
    {
        if(i == 0)
        {
            setHints(2, -1, true);
            needsRedraw = true;
            rankingsPage = 0;
            // The two arrow panels are built once per entry and placed 50 pixels in from each edge
            // at y 207.
            if(leftArrow == null)
            {
                leftArrow = new Panel();
                leftArrow.setSprite(sprites[10]);
                leftArrow.setAnimation(43, -1);
                leftArrow.setPosition(50, 207);
                rightArrow = new Panel();
                rightArrow.setSprite(sprites[10]);
                rightArrow.setAnimation(42, -1);
                rightArrow.setPosition(Screen.WIDTH - 50, 207);
            }
        }
        if(i == 3)
        {
            leftArrow = null;
            rightArrow = null;
            setHints(-1, -1, false);
        }
        if(i == 1)
        {
            moveSelection();
            int j;
            // Action 19 leaves the screen; page keys are accepted only while no slide is running,
            // that is while slideState differs from slideRunning.
            if((j = GameCanvas.getAction()) == 19)
            {
                pendingCommand = 5;
                targetState = 8;
                requestSound(28);
            } else
            if(slideState != slideRunning)
                if(j == 10 || j == 3)
                {
                    slideState = slideRunning;
                    slideForward = false;
                    slideX = 0;
                    requestSound(29);
                } else
                if(j == 12 || j == 4)
                {
                    slideState = slideRunning;
                    slideForward = true;
                    slideX = 0;
                    requestSound(29);
                }
            // Slide the table page sideways, then switch to the neighbouring page
            if(slideState == slideRunning)
            {
                needsRedraw = true;
                // slideForward holds the slide direction here: true slides left and moves to the
                // next page, wrapping from levelCount - 1 to 0; false slides right and moves back,
                // wrapping from 0 to levelCount - 1. At 60 pixels a frame a 240-wide screen takes 4
                // frames.
                if(slideForward)
                {
                    if((slideX -= 60) <= -Screen.WIDTH)
                    {
                        slideState = 0;
                        slideX = 0;
                        rankingsPage++;
                        if(rankingsPage > levelCount - 1)
                            rankingsPage = 0;
                    }
                } else
                if((slideX += 60) >= Screen.WIDTH)
                {
                    slideState = 0;
                    slideX = 0;
                    rankingsPage--;
                    if(rankingsPage < 0)
                        rankingsPage = levelCount - 1;
                }
            }
            handlePendingCommand(true);
            if(leftArrow != null)
            {
                leftArrow.update(GameCanvas.frameTime);
                rightArrow.update(GameCanvas.frameTime);
            }
        }
        if(i == 2)
        {
            // During a slide needsRedraw is set each update, so the tables are redrawn every frame
            // until it ends.
            if(needsRedraw || GameCanvas.fullRedraw)
            {
                drawBackdrop(1);
                // The current copy is drawn at the offset and a second one a screen width away on
                // the side it slides in from, with rankingsPage moved to the page that slides in.
                if(!active)
                    if(slideForward)
                    {
                        drawRankings(slideX);
                        rankingsPage = (rankingsPage + 1) % levelCount;
                        drawRankings(slideX + Screen.WIDTH);
                        rankingsPage = (rankingsPage + levelCount - 1) % levelCount;
                    } else
                    {
                        drawRankings(slideX);
                        rankingsPage = (rankingsPage + levelCount - 1) % levelCount;
                        drawRankings(slideX - Screen.WIDTH);
                        rankingsPage = (rankingsPage + 1) % levelCount;
                    }
                needsRedraw = false;
            }
            // Arrows are drawn only while no slide is in progress.
            if(slideState != slideRunning)
            {
                leftArrow.setAnimation(43, -1);
                rightArrow.setAnimation(42, -1);
                leftArrow.draw();
                rightArrow.draw();
            }
        }
    }


    /**
     * i shifts the whole table horizontally. The area is frame 18 inset by 18 on each side, split
     * into four columns and rankCount + 2 rows for the title and header; an inner height of 180
     * with rankCount 10 gives rows of 15 pixels.
     */
    private void drawRankings(int i)
    {
        int bounds[] = new int[4];
        sprites[6].getFrameBounds(bounds, 18, (Screen.WIDTH >> 1) + i, Screen.HEIGHT >> 1, 0);
        bounds[0] += 18;
        bounds[1] += 18;
        bounds[2] -= 18;
        bounds[3] -= 18;
        int left = bounds[0] + 12;
        int top = bounds[1] + 5;
        int colWidth = (bounds[2] - bounds[0]) / 4;
        int rowHeight = (bounds[3] - bounds[1]) / (rankCount + 2);
        int textId = 44;
        drawHeader(getString(44, false));
        GameCanvas.setFillColor(-2146694644);
        drawTiledBackground(GameCanvas.graphics, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        sprites[6].drawFrame(GameCanvas.graphics, 18, (Screen.WIDTH >> 1) + i, Screen.HEIGHT >> 1, 0);
        sprites[3].setStyle(0);
        // The title string is chosen by page, 75 plus rankingsPage.
        textId = 75 + rankingsPage;
        sprites[3].drawString(GameCanvas.graphics, getString(textId, false), (Screen.WIDTH >> 1) + i, top + (rowHeight >> 1) - 5, 3);
        sprites[1].setStyle(0);
        textId = 154;
        sprites[1].drawString(GameCanvas.graphics, getString(textId, false), left + colWidth + (colWidth >> 2), top + rowHeight + (rowHeight >> 1), 3);
        textId = 155;
        sprites[1].drawString(GameCanvas.graphics, getString(textId, false), left + (colWidth << 1) + (colWidth >> 2), top + rowHeight + (rowHeight >> 1), 3);
        textId = 156;
        sprites[1].drawString(GameCanvas.graphics, getString(textId, false), left + colWidth * 3 + (colWidth >> 2), top + rowHeight + (rowHeight >> 1), 3);
        // Each rank reads row boardLevels[rankingsPage] * rankCount + rank of the three tables;
        // with flag 2 and rankCount 5, rank 0 reads index 10, and a page whose flag is -1 shows
        // zeros.
        for(int rank = 0; rank < rankCount; rank++)
        {
            sprites[1].drawString(GameCanvas.graphics, (new StringBuffer()).append("").append(rank + 1).append(".").toString(), left + (colWidth >> 2), top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
            int rowScore = 0;
            int rowWave = 0;
            int rowLives = 0;
            if(boardLevels[rankingsPage] != -1)
            {
                rowScore = rankScores[boardLevels[rankingsPage] * rankCount + rank];
                rowWave = rankWaves[boardLevels[rankingsPage] * rankCount + rank];
                rowLives = rankLives[boardLevels[rankingsPage] * rankCount + rank];
            }
            sprites[1].drawString(GameCanvas.graphics, formatNumber(rowScore, false), left + (colWidth >> 2) + colWidth, top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
            sprites[1].drawString(GameCanvas.graphics, formatNumber(rowWave, false), left + (colWidth >> 2) + (colWidth << 1), top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
            sprites[1].drawString(GameCanvas.graphics, formatNumber(rowLives, false), left + (colWidth >> 2) + colWidth * 3, top + rowHeight * (rank + 2) + (rowHeight >> 1), 3);
        }

        // The whole screen is marked for a redraw because a sliding table can cover any part of it.
        GameCanvas.markDirty(0, 0, Screen.WIDTH, Screen.HEIGHT);
    }


    // Inserts the current result into the level's table, shifting lower entries down
    private static boolean insertScore()
    {
        // The level's rows are copied first so the shift below reads the values from before the
        // new row was written.
        int oldScores[] = new int[rankCount];
        int oldWaves[] = new int[rankCount];
        int oldLives[] = new int[rankCount];
        int inserted = -1;
        System.arraycopy(rankScores, levelIndex * rankCount, oldScores, 0, rankCount);
        System.arraycopy(rankWaves, levelIndex * rankCount, oldWaves, 0, rankCount);
        System.arraycopy(rankLives, levelIndex * rankCount, oldLives, 0, rankCount);
        // The new row goes at the first entry whose A value is strictly lower, so ties keep the
        // older row above; with A values 900, 500, 300 and a score of 500, it lands at index 2.
        for(int j = 0; j < rankCount; j++)
        {
            if(levelScore <= rankScores[levelIndex * rankCount + j])
                continue;
            rankScores[levelIndex * rankCount + j] = levelScore;
            // B stores the wave plus one and C stores 20 minus livesLost.
            rankWaves[levelIndex * rankCount + j] = GameState.wave + 1;
            rankLives[levelIndex * rankCount + j] = 20 - livesLost;
            inserted = j;
            break;
        }

        if(inserted != -1)
        {
            // Rows above the insert are copied back unchanged, rows from the insert point move
            // down one, and the last row falls off; with rankCount 5 and insert 1, old rows 1 to
            // 3 go to 2 to 4 and old row 4 is lost.
            System.arraycopy(oldScores, 0, rankScores, levelIndex * rankCount, inserted);
            System.arraycopy(oldScores, inserted, rankScores, levelIndex * rankCount + inserted + 1, rankCount - inserted - 1);
            System.arraycopy(oldWaves, 0, rankWaves, levelIndex * rankCount, inserted);
            System.arraycopy(oldWaves, inserted, rankWaves, levelIndex * rankCount + inserted + 1, rankCount - inserted - 1);
            System.arraycopy(oldLives, 0, rankLives, levelIndex * rankCount, inserted);
            System.arraycopy(oldLives, inserted, rankLives, levelIndex * rankCount + inserted + 1, rankCount - inserted - 1);
            return true;
        }
        return false;
    }


    static void addObject(Unit unit)
    {
        // Beyond 1500 entries the unit is dropped without notice.
        if(entityCount < 1500)
        {
            activeEntities[entityCount] = unit;
            entityCount++;
        }
    }


    /**
     * The unit stays in activeEntities until purgeDead runs, so loops over the list keep their
     * indexes during a frame.
     */
    static void markDead(Unit unit)
    {
        if(unit == null)
            return;
        unit.flags |= 0x40;
        purgePending = true;
    }


    // Compacts the entity list, dropping entries flagged for removal (0x40)
    private static void purgeDead(boolean flag)
    {
        // Nothing happens unless markDead has set purgePending, so the sweep requested by flag also
        // runs only then.
        if(purgePending)
        {
            // i is the write position; survivors move down in order and vacated slots are nulled,
            // so a, dead b, c becomes a, c, null with a count of 2.
            int i = 0;
            for(int j = 0; j < entityCount; j++)
            {
                if(activeEntities[j] == null)
                    continue;
                if(flag && (isTowerType(activeEntities[j]) || activeEntities[j].isExpired() || activeEntities[j].type == 27 || activeEntities[j].type == 21 || activeEntities[j].type == 39 || activeEntities[j].type == 17 || activeEntities[j].type == 15 || activeEntities[j].type == 22))
                    activeEntities[j].flags |= 0x40;
                if((activeEntities[j].flags & 0x40) != 0)
                {
                    // A type 27 unit holds a slot in entities at data.values[0]; removing the unit
                    // frees that slot and lowers guardCount.
                    if(activeEntities[j].type == 27 && entities[activeEntities[j].data.values[0]] != null)
                    {
                        entities[activeEntities[j].data.values[0]] = null;
                        guardCount--;
                    }
                    // GameState references are cleared so they never point at a removed unit.
                    if(activeEntities[j] == GameState.selectedUnit)
                        GameState.selectedUnit = null;
                    if(activeEntities[j] == GameState.focusUnit)
                        GameState.focusUnit = null;
                    activeEntities[j] = null;
                    continue;
                }
                if(i != j)
                {
                    activeEntities[i] = activeEntities[j];
                    activeEntities[j] = null;
                }
                i++;
            }

            entityCount = i;
        }
        // The latch is cleared whether or not a purge ran.
        purgePending = false;
    }


    /**
     * Entries i to j - 1 move up one place, overwriting units[j], and the unit goes in at i, so i
     * 1 and j 3 turn a, b, c, d into a, x, b, c; j must be below the array length.
     */
    private static void insertAt(Unit units[], Unit unit, int i, int j)
    {
        if(i < 0 || i >= units.length)
            return;
        for(int k = j; k > i; k--)
            units[k] = units[k - 1];

        units[i] = unit;
    }


    // Assigns each 2x2 block of cell type 8 to a group, joining a neighbouring group or starting a new one
    private static void groupBlocks()
    {
        // A cell qualifies only when it and its upper, left and upper-left neighbours are all type
        // 8, making it the bottom-right corner of a 2x2 block; the top row and left column never
        // qualify.
        for(int i = 0; i < mapCells.length; i++)
        {
            int j = i;
            int k = i;
            if(mapCells[k] != 8 || k / mapWidth <= 0 || k % mapWidth <= 0 || mapCells[k - mapWidth] != 8 || mapCells[k - 1] != 8 || mapCells[k - mapWidth - 1] != 8)
                continue;
            // Groups are tried in order 0 to 3: an empty group, whose first entry is -1, takes the
            // cell and counts a new block; otherwise the cell joins that group if it already holds
            // an orthogonal neighbour. An empty lower group is taken before a neighbour's higher
            // group is checked, and a cell matching none of the four stays ungrouped.
            for(int l = 0; l < 4; l++)
            {
                int group = l;
                if(blockGroups[group] != null && blockGroups[group][0] == -1)
                {
                    addToGroup(j, l);
                    blockCount++;
                    break;
                }
                if(j / mapWidth > 0 && groupHasCell(j - mapWidth, l))
                {
                    addToGroup(j, l);
                    break;
                }
                if(j % mapWidth > 0 && groupHasCell(j - 1, l))
                {
                    addToGroup(j, l);
                    break;
                }
                if(j / mapWidth < mapHeight - 1 && groupHasCell(j + mapWidth, l))
                {
                    addToGroup(j, l);
                    break;
                }
                if(j % mapWidth < mapWidth - 1 && groupHasCell(j + 1, l))
                {
                    addToGroup(j, l);
                    break;
                }
            }

        }

    }


    private static void addToGroup(int i, int j)
    {
        // The index goes into the first -1 slot; when the group has no free slot it is dropped.
        for(int k = 0; k < blockGroups[j].length; k++)
        {
            if(blockGroups[j][k] != -1)
                continue;
            blockGroups[j][k] = i;
            return;
        }

    }


    private static boolean groupHasCell(int i, int j)
    {
        // The search stops at the first -1, because addToGroup fills slots front to back with no
        // gaps.
        for(int k = 0; k < blockGroups[j].length; k++)
        {
            if(blockGroups[j][k] == i)
                return true;
            if(blockGroups[j][k] == -1)
                return false;
        }

        return false;
    }

    /*
     * Runs one game screen on a MIDP canvas: update() advances state each tick and render() paints it,
     * and the two share a large set of static fields rather than instance data. update() first applies
     * any pending state change and reload, then reads the pressed action, and on every third tick
     * picks one entry from the soundQueue queue by tier, either committing it or holding it back
     * while a saved record exists. render() repaints the menu or loading view only when needsRedraw or
     * a forced repaint asks for it, and can overlay heap and frame-rate readouts. Grid helpers keep
     * one occupancy byte per 24-pixel cell and redraw cells from two tile layers plus an overlay
     * sprite chosen by that byte, while startShake and updateShake drive a fixed-point offset that is
     * added to scrollX and scrollY.
     */

    GameScreen(Object first, Object second) {
        super(first, second);

        // Two groups of twelve key codes each map onto the same game actions 6 to 17, so either
        // group of keys drives the same controls.
        GameCanvas.mapKey(false, 49, 7);
        GameCanvas.mapKey(false, 50, 8);
        GameCanvas.mapKey(false, 51, 9);
        GameCanvas.mapKey(false, 52, 10);
        GameCanvas.mapKey(false, 53, 11);
        GameCanvas.mapKey(false, 54, 12);
        GameCanvas.mapKey(false, 55, 13);
        GameCanvas.mapKey(false, 56, 14);
        GameCanvas.mapKey(false, 57, 15);
        GameCanvas.mapKey(false, 48, 6);
        GameCanvas.mapKey(false, 42, 16);
        GameCanvas.mapKey(false, 35, 17);
        GameCanvas.mapKey(false, 114, 7);
        GameCanvas.mapKey(false, 116, 8);
        GameCanvas.mapKey(false, 121, 9);
        GameCanvas.mapKey(false, 102, 10);
        GameCanvas.mapKey(false, 103, 11);
        GameCanvas.mapKey(false, 104, 12);
        GameCanvas.mapKey(false, 118, 13);
        GameCanvas.mapKey(false, 98, 14);
        GameCanvas.mapKey(false, 110, 15);
        GameCanvas.mapKey(false, 109, 6);
        GameCanvas.mapKey(false, 117, 16);
        GameCanvas.mapKey(false, 106, 17);
        // Starts in state 1 with no previous or pending state; entryPending is true, so the first
        // update() resets the counters and dispatches message 0.
        stateId = 1;
        prevState = -1;
        queuedState = -1;

        stateChangePending = false;
        entryPending = true;
        frameCount = 0;
        elapsedTime = 0;
    }


    final void render() {
        try {
            try {
                if (active) {
                    // The whole screen is repainted only when asked, so a frame with no change
                    // draws just the overlays below.
                    if (needsRedraw || GameCanvas.forceRepaint) {
                        handleMessage(2);
                        // Applies a choice left by stop(): for example, after a stop with promptId
                        // 108, restoredChoice is 1, so the next redraw selects choice 1 and clears
                        // restoredChoice to -1.
                        if (restoredChoice > -1) {
                            currentChoice = restoredChoice;
                            restoredChoice = -1;
                        }

                        messageText = copyString(messageText);
                        // promptKind 0 shows the loading view with text centred at LOADING_Y over
                        // the translucent tiled backdrop; promptKind 1 shows the two-choice menu.
                        if (promptKind == 0) {
                            GameCanvas.clearScreen(-2146694644);
                            drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            sprites[6].drawFrame(GameCanvas.graphics, 22, Screen.WIDTH >> 1, Updatable2.LOADING_Y, 0);
                            sprites[1].drawTextBlock(GameCanvas.graphics, messageText, Screen.WIDTH >> 1, Updatable2.LOADING_Y, 3);
                        } else {
                            String text;
                            if (promptKind == 1) {
                                drawBackground(GameCanvas.graphics);
                                text = messageText;
                                StringBuffer buffer = new StringBuffer(text);
                                char pos = 0;

                                // join words hyphenated across line breaks
                                while (true) {
                                    if (pos >= buffer.length()) {
                                        sprites[6].drawFrame(GameCanvas.graphics, 21, Screen.WIDTH >> 1, 0, 0);
                                        sprites[1].setPalette(0);
                                        sprites[1].drawTextRange(GameCanvas.graphics, buffer.toString(), Screen.WIDTH >> 1, 23, 3, 0, buffer.toString().length());
                                        // Choice 2 hides both option frames; otherwise the
                                        // highlight frame 9 sits on the upper slot at 2/5 of the
                                        // height for choice 1, or on the lower slot at 3/5. With a
                                        // height of 240, that is y 96 or y 144.
                                        if (currentChoice != 2) {
                                            sprites[6].drawFrame(GameCanvas.graphics, 8, Screen.WIDTH >> 1, (Screen.HEIGHT << 1) / 5, 0);
                                            sprites[6].drawFrame(GameCanvas.graphics, 8, Screen.WIDTH >> 1, Screen.HEIGHT * 3 / 5, 0);
                                            sprites[6].drawFrame(GameCanvas.graphics, 9, Screen.WIDTH >> 1, currentChoice == 1 ? (Screen.HEIGHT << 1) / 5 : Screen.HEIGHT * 3 / 5, 0);
                                        }

                                        sprites[1].setPalette(0);
                                        sprites[1].drawText(GameCanvas.graphics, getString(6, false), Screen.WIDTH >> 1, Updatable2.CHOICE_Y1, 3);
                                        sprites[1].setPalette(0);
                                        sprites[1].drawText(GameCanvas.graphics, getString(7, false), Screen.WIDTH >> 1, Updatable2.CHOICE_Y2, 3);
                                        break;
                                    }

                                    if (buffer.charAt(pos) == '-' && pos + 1 < buffer.length() && buffer.charAt(pos + 1) == '\n') {
                                        buffer.deleteCharAt(pos);
                                        buffer.deleteCharAt(pos);
                                    }

                                    ++pos;
                                }
                            }
                        }

                        // The hint values in force before this paint are passed back through
                        // setHints after drawHintLabels, so the menu-specific hints last only for
                        // this frame.
                        int savedKey = leftHint;
                        int savedAction = rightHint;
                        boolean savedFlag = gameOver2;
                        if (promptKind == 1) {
                            if (promptCancelable) {
                                setHints(2, 0, true);
                            } else {
                                setHints(-1, 0, true);
                            }
                        } else {
                            setHints(-1, 1, true);
                        }

                        drawHintLabels();
                        setHints(savedAction, savedKey, savedFlag);
                        needsRedraw = false;
                    }
                } else {
                    handleMessage(2);
                    drawHintLabels();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Heap readout in kilobytes: used is total minus free, both divided by 1024 first. For
            // example, 2048000 total and 1024000 free give 2000K total and 1000K used.
            if (showHeap) {
                int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                GameCanvas.clipRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setDrawColor(-16777216);
                GameCanvas.fillBox(0, 0, Screen.WIDTH, 20);
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.graphics.drawString("HEAP = " + (totalKb - freeKb) + "K / " + totalKb + "K", 1, 1, 0);
            }

            // Frame rate is recomputed once more than a second has passed: frames times 1000
            // divided by the elapsed milliseconds. For example, 30 frames over 1200 ms gives 25.
            if (showFps) {
                ++fpsFrameCount;
                long now;
                if ((now = System.currentTimeMillis()) - lastFpsTime > 1000L) {
                    fps = 1000 * fpsFrameCount / (int) (now - lastFpsTime);
                    fpsFrameCount = 0;
                    lastFpsTime = now;
                }

                GameCanvas.clipRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                GameCanvas.setDrawColor(-16777216);
                GameCanvas.fillBox(0, 20, Screen.WIDTH, 20);
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.graphics.drawString("fps = " + fps, 1, 21, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Queues code 5 in the history and then requests state 22, in that order.
     */
    public static void winLevel() {
        queueSound(5);
        queueState(22);
    }


    public final void update() {
        try {
            // Message 3 is dispatched while stateId still holds the old value; only after that are
            // prevState and stateId moved along. Setting entryPending makes the same tick go on to
            // reset the counters and send message 0.
            if (stateChangePending) {
                handleMessage(3);
                stateChangePending = false;
                entryPending = true;
                prevState = stateId;
                stateId = queuedState;
                queuedState = -1;
            }

            if (entryPending) {
                entryPending = false;
                frameCount = 0;
                elapsedTime = 0;
                handleMessage(0);
            }

            if (active) {
                int action = GameCanvas.getAction();
                // In the menu, any of actions 1, 2, 8 or 14 toggles currentChoice between 0 and 1
                // and asks for a redraw.
                if (promptKind == 1 && (action == 2 || action == 14 || action == 1 || action == 8)) {
                    needsRedraw = true;
                    requestSound(29);
                    currentChoice = (currentChoice + 1) % 2;
                }

                if (action == 18 || action == 5 || action == 11) {
                    needsRedraw = true;
                    requestSound(27);
                    pendingCommand = 3;
                    promptAnswered = true;
                }

                // Action 19 selects choice 2 only while the prompt can be cancelled, which matches the
                // render path that hides the option frames for that choice.
                if (promptKind == 1 && promptCancelable && action == 19) {
                    promptAnswered = true;
                    pendingCommand = 3;
                    requestSound(28);
                    currentChoice = 2;
                }

                handlePendingCommand(true);
                // handlePendingCommand can clear active; keys are then reset so that presses from
                // the menu do not carry into the next state.
                if (!active) {
                    GameCanvas.resetKeys();
                    handleMessage(1);
                }
            } else {
                handleMessage(1);
            }

            ++frameCount;
            elapsedTime += GameCanvas.deltaTime;
            TileLayers.update();
            if (GameCanvas.forceRepaint) {
                soundQueueLength = 0;
                clearDeferredSound();
            } else if (!soundOn) {
                soundQueueLength = 0;
            } else if (stateId == 4) {
                clearDeferredSound();
            } else {
                ++soundScanTick;
                if (soundScanTick > 2) {
                    soundScanTick = 0;
                    if (soundQueueLength > 0) {
                        pickedSound = -1;
                        pickedTier = 101;
                        tierThreeReplaced = false;
                        int picked = -1;

                        // A candidate accepted by isMusic wins at once. Otherwise the lowest
                        // tier wins, as long as it differs from the committed code. At tier 3, a
                        // later tier-3 candidate may replace the pick when it is not a menu code
                        // and no tier-3 replacement has happened yet, or when the committed code
                        // is not a menu code.
                        for (int slot = 0; slot < soundQueueLength; ++slot) {
                            int candidate;
                            int tier = getSoundTier(candidate = soundQueue[slot]);
                            if (isMusic(candidate)) {
                                pickedTier = tier;
                                pickedSound = candidate;
                                picked = slot;
                                break;
                            }

                            if (pickedTier > tier && committedSound != candidate) {
                                pickedTier = tier;
                                pickedSound = candidate;
                                picked = slot;
                            }

                            if (pickedTier == 3 && tier == 3 && (!isMenuCode(candidate) && !tierThreeReplaced || !isMenuCode(committedSound))) {
                                pickedSound = candidate;
                                picked = slot;
                                tierThreeReplaced = true;
                            }
                        }

                        if (picked != -1) {
                            // Drops the picked entry and everything before it by shifting the rest
                            // down. For example, with 5 entries and picked 2, entries 3 and 4 move
                            // to 0 and 1, and the count becomes 2.
                            for (int shift = 0; shift < soundQueueLength - picked - 1; ++shift) {
                                soundQueue[shift] = soundQueue[picked + shift + 1];
                            }

                            soundQueueLength = soundQueueLength - picked - 1;
                        }

                        // pickedSound stays -1 only when nothing was picked; in that case the first
                        // queued code is taken and the queue is emptied.
                        if (pickedSound == -1 && soundQueueLength > 0) {
                            pickedSound = soundQueue[0];
                            soundQueueLength = 0;
                        }

                        if (pickedSound != -1) {
                            if (isMusic(pickedSound)) {
                                soundQueueLength = 0;
                            }

                            clearDeferredSound();
                            // While a saved record exists and neither code passes isMusic, a
                            // pick at least as high as the current tier is held in deferredTier and
                            // deferredSound instead of being committed.
                            if (isSoundPlaying() && !isMusic(committedSound) && !isMusic(pickedSound) && pickedTier >= committedTier) {
                                soundDeferred = true;
                                deferredTier = pickedTier;
                                deferredSound = pickedSound;
                            } else {
                                committedTier = pickedTier;
                                committedSound = pickedSound;
                                startSound(0, pickedSound, false);
                            }
                        }
                    } else if (soundDeferred && deferredSound >= 0) {
                        // Post-increment: the test fails with deferPasses at 0 and at 1, then passes
                        // at 2. So every third pass resets input, zeroes the timer and returns
                        // without checking the record.
                        if (deferPasses++ > 1) {
                            clearDeferredSound();
                            deferPasses = 0;
                            return;
                        }

                        // Once no saved record remains, the deferred tier and code become the
                        // committed ones.
                        if (!isSoundPlaying()) {
                            soundDeferred = false;
                            committedTier = deferredTier;
                            committedSound = deferredSound;
                            startSound(0, deferredSound, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends message 5 on hide and message 4 on show, the same codes handleDialog uses to pause and
     * resume the message box.
     */
    public final void hideNotify() {
        super.hideNotify();
        handleMessage(5);
    }


    public final void showNotify() {
        super.showNotify();
        handleMessage(4);
    }

    
    public final void start() {
        if (screenPaused) return;
        screenPaused = true;
        try {
            // The sound on channel 0 is read before the channel is stopped, because it cannot be
            // queried afterwards; any failure here is swallowed so that super.start() still runs.
            if (TileLayers.isChannelPlaying(0)) pausedSound = TileLayers.channelSound(0);
            else pausedSound = -1;
            stopMusic();
            TileLayers.stopChannel(0);
        } catch (Exception ignored) {}
        super.start();
    }


    public final void stop() {
        if (!screenPaused) return;
        super.stop();
        needsRedraw = true;
        // Records which menu choice to restore: 1 if the last promptId was 108, otherwise 0.
        // render() applies it on the next redraw.
        if (active && promptKind == 1) {
            if (promptId == 108) restoredChoice = 1;
            else restoredChoice = 0;
        }
        screenPaused = false;
    }


    /**
     * Each message code is tested on its own: 0 opens the box with string 26, 1 handles input, 2
     * paints, and 4 and 5 resume and pause it.
     */
    private static void handleDialog(int message) {
        if (message == 0) {
            setHints(-1, -1, false);
            MessageBox.open(getString(26, false), 0);
            stopMusic();
        }
        if (message == 1) {
            int action = GameCanvas.getAction();
            int dialogKey = 0;
            // Actions arrive in pairs (1/8, 2/14, 3/10, 4/12), and 5, 11 and 18 share one key, so
            // the paired inputs give the same dialog key; any other action sends 0.
            switch (action) {
                case 1:
                case 8:
                    dialogKey = 21;
                    break;
                case 2:
                case 14:
                    dialogKey = 32;
                    break;
                case 3:
                case 10:
                    dialogKey = 23;
                    break;
                case 4:
                case 12:
                    dialogKey = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    dialogKey = 25;
                    break;
                case 19:
                    dialogKey = 26;
                    break;
                default:
                    break;
            }
            // When the box reports that it is finished, pendingCommand and targetState are set and code 7 is
            // queued before the pending command is handled.
            if (MessageBox.handleInput(dialogKey)) {
                pendingCommand = 5;
                targetState = 6;
                queueSound(7);
            }
            handlePendingCommand(true);
        }
        if (message == 2) {
            MessageBox.paint(GameCanvas.graphics);
        }
        if (message == 4) {
            MessageBox.setPaused(false);
        }
        if (message == 5) {
            MessageBox.setPaused(true);
        }
    }


    private static void startShake(int x, int y, int width, int height) {
        // [0..1] offset, [2..3] speed, [4..5] amplitude, [6] remaining time
        shakeState[6] = 1000;
        // Start offsets are (random mod 5 minus 2) shifted left 8, because the shift binds looser
        // than the subtraction; a remainder of 0 to 4 gives -512 to 512, which is -2 to 2 pixels.
        shakeState[0] = GameCanvas.nextRandom() % 5 - 2 << 8;
        shakeState[1] = GameCanvas.nextRandom() % 5 - 2 << 8;
        // Amplitude 1280 is 5 pixels in fixed point, and speed is twice the amplitude divided by
        // 40, or 64 units per millisecond. A full sweep from -1280 to 1280 therefore takes 40 ms.
        shakeState[4] = 1280;
        shakeState[5] = 1280;
        shakeState[2] = (shakeState[4] << 1) / 40;
        shakeState[3] = (shakeState[5] << 1) / 40;
        startVibration(1000);
    }


    private static void updateShake() {
        // Each axis moves by speed times deltaTime; past the amplitude it is clamped to the edge
        // on the side it was moving toward and its speed is reversed. For example, an offset of
        // 1024 with a 16 ms step reaches 2048, is clamped to 1280, and turns back.
        if (shakeState[6] > 0) {
            int delta = GameCanvas.deltaTime;
            shakeState[6] -= delta;
            if (shakeState[6] <= 0) {
                shakeState[6] = 0;
            }
            shakeState[0] += shakeState[2] * delta;
            if (GameCanvas.abs(shakeState[0]) > GameCanvas.abs(shakeState[4])) {
                if (shakeState[2] > 0) {
                    shakeState[0] = shakeState[4];
                } else {
                    shakeState[0] = -shakeState[4];
                }
                shakeState[2] = -shakeState[2];
            }
            shakeState[1] += shakeState[3] * delta;
            if (GameCanvas.abs(shakeState[1]) > GameCanvas.abs(shakeState[5])) {
                if (shakeState[3] > 0) {
                    shakeState[1] = shakeState[5];
                } else {
                    shakeState[1] = -shakeState[5];
                }
                shakeState[3] = -shakeState[3];
            }
            // The current offset is added to scrollX and scrollY on every tick while time remains,
            // so the scroll values build up across frames.
            scrollX += shakeState[0];
            scrollY += shakeState[1];
        }
    }


    public final void sizeChanged(int w, int h) {
    }


    /**
     * Only sets the clip rectangle through GameCanvas.clipRect; it draws nothing itself.
     */
    public static void fillRect(int x, int y, int w, int h) {
        GameCanvas.clipRect(x, y, w, h);
    }


    private static void drawFrame(int x, int y, int w, int h) {
        GameCanvas.fillBox(x, y, w, h);
    }

    
    /**
     * Draws the whole image with anchor 20, which is Graphics.TOP | Graphics.LEFT, so (x, y) is
     * its top-left corner.
     */
    private static void drawImageAt(Image img, int x, int y, int anchor) {
        GameCanvas.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, 20);
    }

    
    static final void drawTiledBackground(Graphics graphics, int x, int y, int width, int height) {
        if (overlayImage == null) {
            // build a translucent black 48x48 tile once
            Graphics tileGraphics;
            (tileGraphics = (overlayImage = Image.createImage(48, 48)).getGraphics()).setColor(0);
            // 2304 is 48 times 48 pixels. The mask keeps the colour bits and cuts alpha to 0x88,
            // which turns the opaque black fill into a half-see-through tile.
            GameCanvas.fillRect(tileGraphics, 0, 0, 48, 48);
            int[] pixels = new int[2304];
            overlayImage.getRGB(pixels, 0, 48, 0, 0, 48, 48);

            for (int p = 0; p < pixels.length; ++p) {
                pixels[p] &= 0x88ffffff;
            }

            overlayImage = null;
            overlayImage = Image.createRGBImage(pixels, 48, 48, true);
        }

        graphics.setClip(x, y, width, height);

        // Loops run to width and height plus one extra 48-pixel tile, so partly covered edges are
        // filled; the clip trims the overflow.
        for (int dx = 0; dx < width + 48; dx += 48) {
            for (int dy = 0; dy < height + 48; dy += 48) {
                graphics.drawImage(overlayImage, x + dx, y + dy, 0);
            }
        }

        // The clip is reset to a fixed 320x240 area, not to what it was before the call.
        graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
    }


    /**
     * rect holds left, top, right and bottom, and all edges count as inside. For example, with
     * {10, 20, 50, 60}, the point (50, 60) is inside and (51, 60) is not.
     */
    public static boolean pointInRect(int pointX, int pointY, int[] rect) {
        if (pointX < rect[0]) return false;
        if (pointX > rect[2]) return false;
        if (pointY < rect[1]) return false;
        if (pointY > rect[3]) return false;
        return true;
    }


    static boolean collidesWithSprite() {
        if (actorCount > 0) {
            for (int idx = 0; idx < actorCount; idx++) {
                // The pointer is turned into layer-0 coordinates by removing the layer scroll,
                // then shifted by the whole-pixel part of the shake offset before being tested
                // against each actor's bounds; the first hit returns true, and no actors returns
                // false.
                int x = Unit.pointerX - TileLayers.getScrollX(0);
                int y = Unit.pointerY - TileLayers.getScrollY(0);
                int[] box = actors[idx].bounds;
                if (pointInRect(x + (GameScreen.scrollX >> 8), y + (GameScreen.scrollY >> 8), box)) {
                    return true;
                }
            }
        }
        return false;
    }


    private static void refreshAround(Unit unit) {
        // Unit positions are fixed point with 8 fraction bits, and cells are 24 pixels. For
        // example, x 12288 is 48 pixels, which is column 2.
        int centerX = ((unit.x >> 8) / 24);
        int centerY = ((unit.y >> 8) / 24);
        int centerIdx = centerX + centerY * gridCols;
        // The cell's overlay is cleared before the redraw, so the cell is redrawn from its layers
        // alone, along with its left, lower, lower-left and upper neighbours.
        occupancy[centerIdx] = 0;
        int leftIdx  = (centerX - 1) + centerY * gridCols;
        int belowIdx = centerX + (centerY + 1) * gridCols;
        int belowLeftIdx = (centerX - 1) + (centerY + 1) * gridCols;
        int aboveIdx = centerX + (centerY - 1) * gridCols;
        drawTile(centerIdx);
        drawTile(leftIdx);
        drawTile(belowIdx);
        drawTile(belowLeftIdx);
        drawTile(aboveIdx);
    }


    private static void drawTile(int index) {
        // Turns a row-major cell index back into pixel coordinates; with gridCols 10, index 23 is
        // column 3, row 2, which is pixel (72, 48).
        int tx = index % gridCols;
        int ty = index / gridCols;
        int sx = tx * 24;
        int sy = ty * 24;
        int y0 = sy;
        int x0 = sx;
        int idx;
        idx = TileLayers.getTile(0, x0 / 24, y0 / 24) & 255;
        int flipCode;
        int offX;
        int baseOffY;
        // Flip code 1 shifts the draw point right by 24, code 2 shifts it down by 24, and code 3
        // does both; any other code draws with no offset.
        switch (flipCode = TileLayers.getTileFlip(0, x0 / 24, y0 / 24)) {
            case 0:
            default:
                offX = 0;
                baseOffY = 0;
                break;
            case 1:
                offX = 24;
                baseOffY = 0;
                break;
            case 2:
                offX = 0;
                baseOffY = 24;
                break;
            case 3:
                offX = 24;
                baseOffY = 24;
        }

        // A masked value of 255 is never drawn on either layer.
        if (idx >= 0 && idx < 255) {
            TileLayers.drawTile(0, sprites[8], idx, x0 + offX, y0 + baseOffY, flipCode);
        }

        idx = TileLayers.getTile(1, x0 / 24, y0 / 24) & 255;
        int topOffX;
        int topOffY;
        switch (flipCode = TileLayers.getTileFlip(1, x0 / 24, y0 / 24)) {
            case 0:
            default:
                topOffX = 0;
                topOffY = 0;
                break;
            case 1:
                topOffX = 24;
                topOffY = 0;
                break;
            case 2:
                topOffX = 0;
                topOffY = 24;
                break;
            case 3:
                topOffX = 24;
                topOffY = 24;
        }

        if (idx >= 0 && idx < 255) {
            TileLayers.drawTile(1, sprites[9], idx, x0 + topOffX, y0 + topOffY, flipCode);
        }

        // The overlay is chosen by the occupancy byte: 2, 3 or 4 use sprite 17, 15 uses 16, 38
        // uses 19 and 120 uses 18, with the byte itself as the frame. It is drawn 12 pixels in
        // from the corner, at the cell centre.
        int flags = occupancy[index];
        if (flags == 0) return;

        Sprite spr = null;
        switch (flags) {
            case 2:
            case 3:
            case 4: spr = sprites[17]; break;
            case 15: spr = sprites[16]; break;
            case 38: spr = sprites[19]; break;
            case 120: spr = sprites[18]; break;
            default: break;
        }

        if (spr == null) {
            return;
        }
        int drawX = x0 + 12;
        int drawY = y0 + 12;
        TileLayers.drawTile(0, spr, flags, drawX, drawY, 0);
    }


    public static void setTile(Unit unit, Sprite tiles, int frame) {
        int index = frame;
        Unit unit1 = unit;
        int x = ((unit.x >> 8) / 24);
        int y = ((unit1.y >> 8) / 24);
        if (x > gridCols || y > gridRows)
            System.out.println("Error.");
        // The frame is cast to a byte, so values above 127 wrap negative. It is stored before
        // drawing, so a later drawTile of this cell repaints the same overlay.
        int key = x + y * gridCols;
        occupancy[key] = (byte)index;
        TileLayers.drawTile(0, tiles, frame, unit.x >> 8, unit.y >> 8, 0);
    }
}
