/*
 * Runs the game's screen state machine. handleMessage switches on level, the current state id, and
 * treats message 0 as entry setup, 1 as the per-tick update, 2 as painting and 3 as teardown,
 * while 4 and 5 clear and set dragging. States share static fields instead of passing data: a menu
 * stores a target state in cursorX and a fade length in fadeTime, and the loading state 4 later
 * enters cursorX once loading is done. Progress comes from the "Invaders" record into saveData and
 * the progress arrays at startup and goes back out through saveState. Prompt answers arrive as
 * hasKeyEvent, keyCode and currentChoice, where keyCode matches the id that was passed to
 * showMessage.
 */
import javax.microedition.lcdui.Image;

/**
 * Main game canvas; its message handler drives the screen state machine.
 */
public final class GameScreen extends GameCanvas implements Screen, Updatable, UnitList {

    /**
     * Compared in states 12 and 15: 4 means the state was entered from the loading screen, which
     * queues the tier action, and 20 or 13 keeps the pause menu cursor where it was.
     */
    private static int prevState;
    /**
     * Current state id that handleMessage switches on; an id without a case reaches the default
     * branch.
     */
    public static int level;
    /**
     * Read in the loading teardown, where 15 clears the preview choice, and in pause painting,
     * which draws only when it is 12 or -1.
     */
    private static int lastState;
    public static int phase;
    private static int animStage;
    private static int elapsedTime;
    /**
     * Toggled by key 18 in gameplay; true goes with hint 105 and false with hint 102.
     */
    public static boolean autoFireOn;
    /**
     * Cleared on entering gameplay; while it is set, the next key 18 only clears it instead of
     * toggling auto fire.
     */
    private static boolean busy;
    private static boolean auxFlag;
    private static boolean extraFlag = false;
    private static int[] blockedIds = null;
    private static int[] introStages;
    private static int[] gameStages;
    private static int[] baseFrames;
    private static int[] cellCounts2;
    private static int[] activeData;
    /**
     * Target state id for the loading screen: menus store it here, and state 4 passes it to
     * changeState and then sets it to -1. A value of 15, gameplay, also makes state 4 prepare a
     * unit preview.
     */
    private static int cursorX;
    /**
     * Vertical scroll position of the text in state 21; entering state 4 zeroes it.
     */
    private static int cursorY;
    /**
     * Entering state 4 sets this true and loadComplete false, and the switch to cursorX waits
     * until both are true.
     */
    private static boolean finished;
    private static boolean loadComplete;
    /**
     * Loading bar counter, starting at menuCount; the bar shows loadStep - menuCount + 1 steps out
     * of its range.
     */
    private static int loadStep;
    /**
     * Start of the loading range: 79 for baseFrames, 80 for cellCounts2, 0 otherwise.
     * menuSelection holds the matching end, so the known tables span 5 steps.
     */
    private static int menuCount;
    private static int menuSelection;
    private static int[] buildingLevels;
    private static int[] levelFlags;
    private static int difficulty;
    private static int[][][] layoutTables;
    private static int[] cellTerrain;
    private static int[] spareItems;
    private static int[] pauseMenuItems;
    private static int[] reserveItems;
    private static int[] cellLevels;
    private static int[][] itemGrid;
    private static int[] soundPromptItems;
    private static int[] cellFlags;
    private static int[] cellStates;
    private static int[] colOffsets;
    private static int[] pageStarts;
    private static int[] pageData;
    /**
     * Ids of the items in the current menu. Comparisons mask them with 0xfffffff, so only the low
     * 28 bits identify an item and higher bits can carry flags.
     */
    private static int[] cellFlags2;
    /**
     * Index of the highlighted item in cellFlags2; several menus copy it into a pageStarts slot
     * when they are left.
     */
    private static int cursorIndex;
    /**
     * Set together with each menu choice: 5 for most screen changes, 1 when a level starts and 2
     * when a prompt opens.
     */
    private static int fadeTime;
    private static int[][] cellSlots;
    public static final int[] normalEnabled;
    public static final int[] achievedFlags;
    private static final int[] unitStatIndices;
    /**
     * Preview layout requested for the next load into gameplay; state 4 takes it once and sets it
     * back to -1.
     */
    private static int focusIndex;
    /**
     * Set when a prompt is opened; menu painting draws its items only while it is false.
     */
    private static boolean active;
    /**
     * Marks that a prompt was answered; handlers clear it before they read keyCode and
     * currentChoice.
     */
    private static boolean hasKeyEvent;
    private static int keyCode;
    private static int lastMenu;
    /**
     * Answer of the last prompt: 1 confirms and 0 declines, while -1 makes state 12 skip leaving
     * the game.
     */
    private static int currentChoice;
    public static int selectedValue;
    /**
     * Working copy of the save record, SaveLayout.SIZE bytes long; saveBackup holds the bytes read
     * at startup and supplies the continue block written from the pause menu.
     */
    private static byte[] saveData;
    private static byte[] saveBackup;
    /**
     * The reset item 58 in state 9 is shown only while this is true; it is set after a continue
     * point is stored and when the results screen saves.
     */
    private static boolean dataSaved;
    /**
     * Toggled by menu item 13 and written by saveState; switching it off calls releaseRecord
     * first.
     */
    private static boolean dirty;
    /**
     * Loaded from save byte 4 and toggled by item 59; switching it on calls setSoundOn(300).
     */
    private static boolean hasRadar;
    private static int lastCommand;
    private static int[] cooldowns;
    private static int[] pathX;
    private static int[] pathY;
    public static int activeCount;
    private static int[][] defaultTable;
    static final int[][] buildingMap;
    private static int[][] tileTable;
    private static int[][][] frameLayouts;
    private static int[] effectValues;
    static int[] collectedItems;
    static Unit currentSound;
    /**
     * Level being played; starting a game splits it into buildingRow = levelIndex % 3 and
     * buildingBase = levelIndex / 3.
     */
    static int levelIndex;
    /**
     * Level stored as the continue point, read from SaveLayout.CONTINUE_OFFSET; main menu item 103
     * starts this level.
     */
    private static int idleFrame;
    private static int buildingRow;
    private static int buildingBase;
    /**
     * Loaded from save byte 5 and cycled 0, 1, 2 by item 28; a new game sets it to 1 when
     * confirmMode is on.
     */
    static int demoRecordLength;
    /**
     * True once a continue point exists, either from a save record longer than the minimum or
     * after one is stored; it swaps main menu item 104 for 103.
     */
    static boolean cheatEnabled2;
    static boolean autoStart;
    private static int cooldown;
    /**
     * Preview layout shown while loading into gameplay, or -1 while none has been picked.
     */
    private static int levelIndex2;
    private static Panel cursorSprite;
    private static int bonusIndex;
    /**
     * Preview table, defaulting to cellSlots; each row holds the sprite slot, the sprite source
     * and the animation to play.
     */
    private static int[][] activeLayouts;
    public static boolean hudDirty;
    private static Panel buttonA;
    static boolean blinkState;
    /**
     * Value counted up on the results screen toward enemySpawnGap and drawn after text 145.
     */
    private static int penaltyCount;
    /**
     * Current vertical offset of the sliding results frame; slideTarget is where the slide stops.
     */
    private static int slideOffset;
    private static int slideTarget;
    private static int titleY;
    public static int cellWidth;
    private static int[] cellTextureA;
    private static int[] cellTextureB;
    private static int[] cellTextureC;
    private static boolean cursorLocked;
    private static int backgroundIndex;
    /**
     * Message 4 clears it and message 5 sets it in states 1 and 15. While a full redraw is pending
     * and this is false, gameplay pauses.
     */
    private static boolean dragging;
    private static boolean confirmMode;
    private static Image[] iconImages;
    public static Sprite[] sprites;
    private static String fontName;
    private static short[] fontWidths;
    /**
     * Lets static screens paint only once: painting clears it, and GameCanvas.fullRedraw forces
     * another pass.
     */
    private static boolean needsRedraw;
    private static int enemySpawnGap;
    public static int progress;
    public static int ammoC;
    private static int[] effectTimers;
    private static int flashCounter;
    private static boolean cheatEnabled;
    /**
     * Position in cheatCode reached by the keys typed so far on the main menu.
     */
    private static int cheatIndex;
    /**
     * Key sequence matched on the main menu; only its length and entries are read here.
     */
    private static int[] cheatCode;
    private static int[] cheatCodeA;
    private static int[] cheatCodeB;
    private static int[] cheatCodeC;
    private static int[] cheatCodeD;
    private static int[] cheatCodeE;
    private static int idleTicks;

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
            switch(level)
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
                    dirty = false;
                    hasRadar = true;
                    dragging = false;
                    backgroundIndex = 0;
                }
                if(message == 1)
                    changeState(2);
                if(message == 4)
                    dragging = false;
                if(message == 5)
                    dragging = true;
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
                    defaultTable = new int[cellWidth][2];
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
                            cheatEnabled2 = true;
                            idleFrame = saveData[SaveLayout.CONTINUE_OFFSET];
                        }
                        backgroundIndex = saveData[1];
                        dirty = false;
                        // Byte 2 holds confirmMode and byte 4 holds hasRadar, each true only for
                        // the value 1.
                        confirmMode = saveData[2] == 1;
                        hasRadar = saveData[4] == 1;
                        backgroundIndex = colOffsets[0];
                        demoRecordLength = saveData[5];
                        // Bytes 6 through 5 + cellWidth hold one building level each.
                        for(int k = 0; k < cellWidth; k++)
                            buildingLevels[k] = saveData[k + 6];

                        for(int k = 0; k < pathY.length; k++)
                            pathY[k] = saveData[SaveLayout.PATH_OFFSET + k];

                        // A stored difficulty of 1 is raised to 2; any other value is kept as
                        // read.
                        if((difficulty = record[SaveLayout.DIFFICULTY_OFFSET]) == 1)
                            difficulty = 2;
                        for(int k = 0; k < cellTextureA.length; k++)
                        {
                            // Texture A entries are 16-bit little-endian pairs, masked with 0xff
                            // so signed bytes do not sign-extend: the bytes 0x34 and 0x12 give
                            // 0x1234 = 4660. Textures B and C take one byte per entry.
                            cellTextureA[k] = saveData[SaveLayout.TEXTURE_A_OFFSET + (k << 1)] & 0xff | (record[SaveLayout.TEXTURE_A_OFFSET + (k << 1) + 1] & 0xff) << 8;
                            cellTextureB[k] = saveData[SaveLayout.TEXTURE_B_OFFSET + k];
                            cellTextureC[k] = saveData[SaveLayout.TEXTURE_C_OFFSET + k];
                        }

                        for(int k = 0; k < buildingMap.length; k++)
                        {
                            // Each map row takes two bytes, so row 3, column 1 reads
                            // BUILDING_OFFSET + 7.
                            for(int n = 0; n < buildingMap[k].length; n++)
                                buildingMap[k][n] = saveData[SaveLayout.BUILDING_OFFSET + (k << 1) + n];
                        }

                        for(int k = 0; k < achievedFlags.length; k++)
                            achievedFlags[k] = saveData[SaveLayout.ACHIEVED_OFFSET + k];

                        for(int k = 0; k < normalEnabled.length; k++)
                            normalEnabled[k] = saveData[SaveLayout.NORMAL_OFFSET + k];

                    } else
                    {
                        // Without a valid record, confirmMode starts on and empty buffers are
                        // written out at once through saveState. dataSaved stays false, which
                        // keeps reset item 58 hidden.
                        confirmMode = true;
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
                // Once elapsedTime passes 2000, the loading screen runs with introStages.
                if(message == 1 && elapsedTime > 2000)
                {
                    activeData = introStages;
                    changeState(4);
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
                    if(hasKeyEvent)
                    {
                        hasKeyEvent = false;
                        // Answer to prompt 12: choice 1 turns dirty on and any other choice turns
                        // it off, and both cases save. Without an answer the flag is left as it
                        // is.
                        if(keyCode == 12)
                            if(currentChoice == 1)
                            {
                                dirty = true;
                                saveState();
                            } else
                            {
                                dirty = false;
                                saveState();
                            }
                    }
                    // Runs on every update, whether or not an answer came, so this state lasts a
                    // single update.
                    changeState(5);
                }
                if(message == 2)
                {
                    drawCentered(iconImages[0], 0, 0, 20);
                    drawLabel(1, 0, copyString(getText(37)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                }
                break;

            // Loading screen: resets the progress, prepares a unit preview when gameplay is next,
            // and enters cursorX once loading reports done.
            case 4:
                if(message == 0)
                {
                    setHints(-1, -1, false);
                    // finished starts out true here, so the exit check below waits only on
                    // loadComplete.
                    loadComplete = false;
                    finished = true;
                    cursorY = 0;
                    loadStep = 0;
                    applyPalette(0, 200);
                    applyPalette(1, 50);
                    releaseRecord();
                    needsRedraw = true;
                    // Previews are prepared only when the load leads into gameplay, state 15.
                    if(cursorX == 15)
                    {
                        // A pending focusIndex wins and is used up. Otherwise a preview already in
                        // levelIndex2 is kept, and only when none exists is one derived from
                        // levelIndex.
                        if(focusIndex != -1)
                        {
                            levelIndex2 = focusIndex;
                            focusIndex = -1;
                        } else
                        if(levelIndex2 == -1)
                        {
                            // Levels 1, 4, 7 and 9 have fixed previews 6, 7, 7 and 8; any other
                            // level falls through to the random pick.
                            switch(levelIndex)
                            {
                            case 1:
                                levelIndex2 = 6;
                                break;
                            case 4:
                            case 7:
                                levelIndex2 = 7;
                                break;
                            case 9:
                                levelIndex2 = 8;
                                break;
                            default:
                                break;
                            }
                            // otherwise pick a random enabled preview
                            while(levelIndex2 == -1)
                            {
                                // Keeps drawing random indices until one with normalEnabled == 1
                                // comes up, so at least one entry must be 1 for the loop to end.
                                levelIndex2 = GameCanvas.random(0, normalEnabled.length - 1);
                                if(normalEnabled[levelIndex2] == 1)
                                    break;
                                levelIndex2 = -1;
                            }
                        }
                        int layout = levelIndex2;
                        // Falls back to cellSlots when no table is set; the teardown after a load
                        // from gameplay sets it back to null.
                        if(activeLayouts == null)
                            activeLayouts = cellSlots;
                        int spriteIndex = activeLayouts[layout][0];
                        // Each sprite slot is built only once, from pack "/7", with column 1 of
                        // the layout row as its source and the slot index used for the marker cost
                        // and the sprite lookup.
                        if(sprites[spriteIndex] == null)
                        {
                            GameCanvas.openPack("/7");
                            sprites[spriteIndex] = createSprite(activeLayouts[layout][1], 0, findSpriteById(spriteIndex), getMarkerCost(spriteIndex), true, true, false, spriteIndex);
                            GameCanvas.closePack();
                        }
                    }
                    // Only the two known stage tables get a 5-step range, 79 to 84 or 80 to 85.
                    // Any other activeData leaves menuCount at 0 and the bar uses a range of 100.
                    menuCount = 0;
                    if(activeData == baseFrames)
                    {
                        menuCount = 79;
                        menuSelection = 84;
                    } else
                    if(activeData == cellCounts2)
                    {
                        menuCount = 80;
                        menuSelection = 85;
                    }
                    loadStep = menuCount;
                }
                if(message == 3)
                {
                    // Teardown drops the stage table and the logo sprite. The preview choice is
                    // cleared only when lastState is 15, so other loads keep it.
                    activeData = null;
                    if(sprites[0] != null)
                        sprites[0] = null;
                    if(lastState == 15)
                    {
                        activeLayouts = null;
                        levelIndex2 = -1;
                    }
                }
                if(message == 1)
                {
                    // Runs one loading step per update. changeState is called before cursorX is
                    // reset, so it still receives the stored target.
                    advanceLoading();
                    if(finished && loadComplete)
                    {
                        changeState(cursorX);
                        finished = false;
                        cursorX = -1;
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
                        sprites[1].drawString(GameCanvas.graphics, copyString(getText(17)), Screen.WIDTH >> 1, UnitList.BAR_Y, 33);
                    }
                    // loading bar
                    GameCanvas.setColor(0);
                    drawFrame(UnitList.BAR_X, UnitList.BAR_Y, UnitList.BAR_WIDTH, 28);
                    GameCanvas.setColor(2039583);
                    drawFrame(UnitList.BAR_X + 7, UnitList.BAR_Y + 7, UnitList.BAR_WIDTH - 14, 14);
                    // Bar width is BAR_WIDTH * (loadStep - menuCount + 1) / range, capped at
                    // BAR_WIDTH. With menuCount 79, menuSelection 84 and loadStep 81 this gives
                    // 3/5 of the bar, and the fill is inset 7 px on each side like the track.
                    int range = 100;
                    if(menuCount > 0)
                        range = menuSelection - menuCount;
                    int barWidth;
                    if((barWidth = UnitList.BAR_WIDTH * (loadStep - menuCount + 1) / range) > UnitList.BAR_WIDTH)
                        barWidth = UnitList.BAR_WIDTH;
                    GameCanvas.setColor(413329);
                    drawFrame(UnitList.BAR_X + 7, UnitList.BAR_Y + 7, barWidth - 14, 14);
                    // The preview is painted once per full redraw, only when loading into
                    // gameplay, using the levelIndex2 picked on entry.
                    if(cursorX == 15 && (needsRedraw || GameCanvas.fullRedraw))
                    {
                        int layout = levelIndex2;
                        int spriteIndex = activeLayouts[layout][0];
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
                                sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, activeLayouts[layout][2], 0, previewX, UnitList.PREVIEW_Y + 5 + 8, 0);
                            else
                                sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, activeLayouts[layout][2], 0, previewX, UnitList.PREVIEW_Y + 5, 0);
                        } else
                        if(layout != 6 && layout != 8)
                        {
                            sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, activeLayouts[layout][2], 0, previewX, UnitList.PREVIEW_Y + 5, 0);
                        } else
                        {
                            sprites[spriteIndex].paintAnimFrame(GameCanvas.graphics, activeLayouts[layout][2], 0, previewX - 100, UnitList.PREVIEW_Y + 5 + 50, 0);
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
                            name = getText(91 + unitStatIndices[layout]);
                            description = getText(159 + unitStatIndices[layout]);
                        } else
                        {
                            name = getText(layout + 91);
                            description = getText(layout + 159);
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
                    queueAction(0, true);
                }
                if(message == 3)
                    iconImages[0] = null;
                if(message == 4)
                    lastCommand = -1;
                int key;
                if(message == 1 && ((key = GameCanvas.getKey()) == 5 || key == 11))
                {
                    queueFilteredAction(27);
                    changeState(6);
                }
                if(message == 2)
                {
                    drawCentered(iconImages[0], 0, 0, 20);
                    drawLabel(1, 0, copyString(getText(37)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                    // Bit 9 of the clock flips every 512 ms, so prompt 19 shows for half of each
                    // 1024 ms cycle.
                    if((System.currentTimeMillis() & 0x200L) != 0L)
                    {
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawLabel(1, 0, copyString(getText(19)), Screen.WIDTH >> 1, UnitList.PROMPT_Y, 3);
                    }
                }
                break;
            }

            // Main menu: builds its items from cellTerrain and turns the id of the selected item
            // into a target state.
            case 6:
                if(message == 0)
                {
                    setItems(0, cellTerrain, 9);
                    // When a continue point is saved, item 104 is replaced by 103, which resumes
                    // at idleFrame.
                    if(cheatEnabled2)
                        replaceItem(104, 103);
                    setHints(-1, 0, true);
                    buildingRow = 0;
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
                    queueAction(0, true);
                }
                if(message == 3)
                {
                    // Stores the highlighted item in slot 0; the other menus use their own
                    // pageStarts slots.
                    pageStarts[0] = cursorIndex;
                    cursorSprite = null;
                }
                if(message == 4)
                    lastCommand = -1;
                if(message == 1)
                {
                    if(hasKeyEvent)
                    {
                        // Exit prompt 20 answered with choice 1 closes the application.
                        hasKeyEvent = false;
                        if(keyCode == 20 && currentChoice == 1)
                        {
                            queueFilteredAction(27);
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
                        if((key = GameCanvas.getKey()) == cheatCode[cheatIndex])
                        {
                            if(++cheatIndex == cheatCode.length)
                            {
                                cheatIndex = 0;
                                cheatEnabled = true;
                                fadeTime = 2;
                                setStatusMessage("cheat is enable!!");
                            }
                        } else
                        if(key != -1)
                            cheatIndex = 0;
                        moveSelection();
                        int selectKey;
                        // Keys 18, 5 and 11 select the highlighted item.
                        if((selectKey = GameCanvas.getKey()) == 18 || selectKey == 5 || selectKey == 11)
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 39)
                            {
                                fadeTime = 5;
                                // Item 39 leads to state 25 when confirmMode is on and to state 7
                                // otherwise.
                                if(confirmMode)
                                    cursorX = 25;
                                else
                                    cursorX = 7;
                                releaseRecord();
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 47)
                            {
                                fadeTime = 5;
                                cursorX = 8;
                                pageStarts[2] = 0;
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 104)
                            {
                                // New game: sets demoRecordLength to 1 and saves when confirmMode
                                // is on.
                                if(confirmMode)
                                {
                                    demoRecordLength = 1;
                                    saveState();
                                }
                                // Picks random levels until one has a levelFlags entry other than
                                // -1 and a nonzero buildingLevels entry, so at least one such
                                // entry must exist.
                                int pick;
                                do
                                {
                                    pick = GameCanvas.random(0, levelFlags.length);
                                } while(levelFlags[pick] == -1 || buildingLevels[pick] == 0);
                                // Splits the level into row and base: levelIndex 7 gives
                                // buildingRow 1 and buildingBase 2.
                                buildingRow = (levelIndex = levelFlags[pick]) % 3;
                                buildingBase = levelIndex / 3;
                                fadeTime = 1;
                                cursorX = 15;
                                activeData = gameStages;
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 48)
                            {
                                fadeTime = 5;
                                cursorX = 17;
                                pageStarts[3] = 0;
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 41)
                            {
                                fadeTime = 5;
                                cursorX = 26;
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 52)
                            {
                                fadeTime = 2;
                                showMessage(20, 0, true);
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 103)
                            {
                                // Continue: uses the same split as a new game but takes the level
                                // from idleFrame, sets autoStart and queues no sound.
                                buildingRow = (levelIndex = idleFrame) % 3;
                                buildingBase = levelIndex / 3;
                                autoStart = true;
                                fadeTime = 1;
                                cursorX = 15;
                                activeData = gameStages;
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 50)
                            {
                                fadeTime = 5;
                                cursorX = 21;
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 44)
                            {
                                fadeTime = 5;
                                cursorX = 24;
                                queueFilteredAction(27);
                            }
                    }
                    // Runs on every update after the key checks, whatever was selected.
                    handlePendingCommand(true);
                    if(cursorSprite != null)
                        cursorSprite.update(GameCanvas.frameDelta);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawMenuBackground(0);
                    // Draws the item list only while no prompt is open.
                    if(!active)
                    {
                        drawUnitList(UnitList.MENU_Y);
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        break;
                    }
                }
                break;

            case 7:
                handleState7(message);
                break;

            // Menu built from cellFlags: back key 19 returns to the main menu, and the selectable
            // items lead to states 21, 24, 9 or 17.
            case 8:
                if(message == 0)
                {
                    setItems(2, cellFlags, 9);
                    setHints(53, 0, true);
                    needsRedraw = true;
                    queueAction(7, true);
                }
                if(message == 3)
                    pageStarts[2] = cursorIndex;
                if(message == 1)
                {
                    moveSelection();
                    int key;
                    if((key = GameCanvas.getKey()) != 18 && key != 5 && key != 11)
                    {
                        if(key == 19)
                        {
                            fadeTime = 5;
                            cursorX = 6;
                            queueFilteredAction(28);
                        }
                    } else
                    if((cellFlags2[cursorIndex] & 0xfffffff) == 50)
                    {
                        fadeTime = 5;
                        cursorX = 21;
                        queueFilteredAction(27);
                    } else
                    if((cellFlags2[cursorIndex] & 0xfffffff) == 44)
                    {
                        fadeTime = 5;
                        cursorX = 24;
                        queueFilteredAction(27);
                    } else
                    if((cellFlags2[cursorIndex] & 0xfffffff) == 57)
                    {
                        fadeTime = 5;
                        cursorX = 9;
                        queueFilteredAction(27);
                    } else
                    if((cellFlags2[cursorIndex] & 0xfffffff) == 48)
                    {
                        fadeTime = 5;
                        cursorX = 17;
                        pageStarts[3] = 0;
                        queueFilteredAction(27);
                    }
                    handlePendingCommand(true);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawMenuBackground(1);
                    if(!active)
                    {
                        drawWrappedText(getString(47, true));
                        drawGrid(1, 4);
                        fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        break;
                    }
                }
                break;

            // Settings menu built from cellStates.
            case 9:
                if(message == 0)
                {
                    setItems(2, cellStates, 9);
                    // Reset item 58 is hidden until dataSaved is true.
                    if(!dataSaved)
                        hideItem(58, false);
                    setHints(2, -1, true);
                    needsRedraw = true;
                    queueAction(7, true);
                }
                if(message == 1)
                {
                    moveSelection();
                    if(hasKeyEvent)
                    {
                        hasKeyEvent = false;
                        // confirmed reset of all saved progress
                        if(keyCode == 61 && currentChoice == 1)
                        {
                            // A yes to prompt 61 resets progress. Only the first building level
                            // stays unlocked, pathY is rebuilt from pathX, the building map
                            // returns to defaultTable, achievedFlags from index 4 and
                            // normalEnabled from index 5 are cleared, and the textures are zeroed.
                            // Difficulty and demoRecordLength also return to 0 and the continue
                            // point is dropped, and clearSaveBuffer runs before saveState writes
                            // the result.
                            for(int k = 0; k < buildingLevels.length; k++)
                                if(k == 0)
                                    buildingLevels[k] = 1;
                                else
                                    buildingLevels[k] = 0;

                            buildingBase = 0;
                            // The first pathX.length entries of pathY take pathX's values, and
                            // every later entry becomes -1.
                            System.arraycopy(pathX, 0, pathY, 0, pathX.length);
                            for(int k = 0; k < pathY.length; k++)
                                if(k >= pathX.length)
                                    pathY[k] = -1;

                            for(int k = 0; k < buildingMap.length; k++)
                                System.arraycopy(defaultTable[k], 0, buildingMap[k], 0, buildingMap[k].length);

                            // Indexes 0 to 3 of achievedFlags and 0 to 4 of normalEnabled keep
                            // their values.
                            for(int k = 0; k < achievedFlags.length; k++)
                                if(k > 3)
                                    achievedFlags[k] = 0;

                            for(int k = 0; k < normalEnabled.length; k++)
                                if(k > 4)
                                    normalEnabled[k] = 0;

                            for(int k = 0; k < cellTextureA.length; k++)
                            {
                                cellTextureA[k] = 0;
                                cellTextureB[k] = 0;
                                cellTextureC[k] = 0;
                            }

                            demoRecordLength = 0;
                            difficulty = 0;
                            cheatEnabled2 = false;
                            clearSaveBuffer();
                            saveState();
                            queueFilteredAction(27);
                            setStatusMessage(getText(62));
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
                        if((key = GameCanvas.getKey()) != 18 && key != 5 && key != 11)
                        {
                            if(key == 19)
                            {
                                fadeTime = 5;
                                cursorX = 8;
                                queueFilteredAction(28);
                            }
                        } else
                        if((cellFlags2[cursorIndex] & 0xfffffff) == 58)
                        {
                            fadeTime = 2;
                            showMessage(61, 0, true);
                            queueFilteredAction(27);
                        } else
                        if((cellFlags2[cursorIndex] & 0xfffffff) == 13)
                        {
                            // Toggle trace: when dirty is true, releaseRecord runs and dirty
                            // becomes false with no sound; when it is false, it becomes true and
                            // sound 27 plays. Either way the new value is saved.
                            if(dirty)
                                releaseRecord();
                            if(dirty = !dirty)
                                queueFilteredAction(27);
                            saveState();
                        } else
                        if((cellFlags2[cursorIndex] & 0xfffffff) == 59)
                        {
                            hasRadar = !hasRadar;
                            saveState();
                            queueFilteredAction(27);
                            if(hasRadar)
                                setSoundOn(300);
                        } else
                        if((cellFlags2[cursorIndex] & 0xfffffff) == 28)
                        {
                            // Cycles demoRecordLength 0, 1, 2 and back to 0, saving each step.
                            if(++demoRecordLength > 2)
                                demoRecordLength = 0;
                            saveState();
                            queueFilteredAction(27);
                        }
                    }

                    // Runs on every update: hint 0 shows while item 58 is highlighted, and hint 11
                    // otherwise.
                    if((cellFlags2[cursorIndex] & 0xfffffff) == 58)
                        setHints(2, 0, true);
                    else
                        setHints(2, 11, true);
                    handlePendingCommand(true);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawMenuBackground(1);
                    if(!active)
                    {
                        drawWrappedText(getString(57, true));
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
                    setItems(-1, soundPromptItems, 9);
                    // The cursor starts on item 0 when dirty is on and on item 1 otherwise.
                    cursorIndex = dirty ? 0 : 1;
                    setHints(2, -1, true);
                    needsRedraw = true;
                }
                if(message == 1)
                {
                    moveSelection();
                    int key;
                    if((key = GameCanvas.getKey()) != 18 && key != 5 && key != 11)
                    {
                        if(key == 19)
                        {
                            fadeTime = 5;
                            cursorX = 8;
                        }
                    } else
                    {
                        fadeTime = 5;
                        cursorX = 8;
                    }
                    handlePendingCommand(true);
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    GameCanvas.setColor(0);
                    drawFrame(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    showScreen(-2146694644);
                    drawUnitList(Updatable.PANEL_Y + (Updatable.PANEL_HEIGHT >> 1));
                    fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                }
                break;

            // Pause menu over the running game, built from pauseMenuItems.
            case 12:
                if(message == 0)
                {
                    setItems(4, pauseMenuItems, 9);
                    setHints(2, 0, true);
                    needsRedraw = true;
                    // The cursor goes back to the top unless the menu is reopened from state 20 or
                    // 13.
                    if(prevState != 20 && prevState != 13)
                        cursorIndex = 0;
                    releaseRecord();
                }
                if(message == 3)
                    pageStarts[4] = cursorIndex;
                if(message == 1)
                {
                    moveSelection();
                    if(hasKeyEvent)
                    {
                        hasKeyEvent = false;
                        // Restart prompt 22: yes reloads gameplay with resetState(true), queues
                        // the tier action and clears every cooldown; no only plays sound 27.
                        if(keyCode == 22)
                        {
                            if(currentChoice == 1)
                            {
                                fadeTime = 5;
                                cursorX = 15;
                                resetState(true);
                                queueAction(getTierBand(levelIndex), true);
                                for(int k = 0; k < cooldowns.length; k++)
                                    cooldowns[k] = 0;

                            } else
                            if(currentChoice == 0)
                                queueFilteredAction(27);
                        } else
                        if(keyCode != 109 && keyCode != 20)
                        {
                            // Answer to save prompt 108.
                            if(keyCode == 108)
                            {
                                // store the current level as the continue point
                                if(currentChoice == 1)
                                {
                                    // Yes stores levelIndex as the continue point in saveBackup
                                    // and copies that buffer's tail from CONTINUE_OFFSET into
                                    // saveData, so the earlier bytes keep saveData's values. The
                                    // record is then written.
                                    cheatEnabled2 = true;
                                    saveBackup[SaveLayout.CONTINUE_OFFSET] = (byte)levelIndex;
                                    // Copies saveData.length - CONTINUE_OFFSET bytes, so both
                                    // buffers must have the same length, as they do when allocated
                                    // in state 2.
                                    System.arraycopy(saveBackup, SaveLayout.CONTINUE_OFFSET, saveData, SaveLayout.CONTINUE_OFFSET, saveData.length - SaveLayout.CONTINUE_OFFSET);
                                    idleFrame = saveData[SaveLayout.CONTINUE_OFFSET];
                                    GameCanvas.saveRecord("Invaders", saveData);
                                    dataSaved = true;
                                    queueFilteredAction(27);
                                }
                                setHints(-1, -1, false);
                                // Any answer other than -1 then leaves the game: lastMenu 109
                                // loads back to the main menu with baseFrames, and lastMenu 20
                                // closes the app.
                                if(currentChoice != -1)
                                    if(lastMenu == 109)
                                    {
                                        activeData = baseFrames;
                                        cursorX = 6;
                                        changeState(4);
                                    } else
                                    if(lastMenu == 20)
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
                            fadeTime = 2;
                            showMessage(108, 1, false);
                            queueFilteredAction(27);
                            active = true;
                            break;
                        }
                    } else
                    {
                        int key;
                        if((key = GameCanvas.getKey()) == 18 || key == 5 || key == 11)
                        {
                            // Item 105 resumes play and 107 opens the restart prompt. Item 52
                            // opens exit prompt 20 and 38 opens prompt 109, and both of those lead
                            // to save prompt 108. Item 47 goes to state 13, and 48 goes to state
                            // 20 with bonusIndex reset.
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 105)
                            {
                                fadeTime = 5;
                                cursorX = 15;
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 107)
                            {
                                fadeTime = 2;
                                showMessage(22, 0, true);
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 52)
                            {
                                fadeTime = 2;
                                showMessage(20, 0, true);
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 47)
                            {
                                fadeTime = 5;
                                cursorX = 13;
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 48)
                            {
                                fadeTime = 5;
                                cursorX = 20;
                                bonusIndex = 0;
                                queueFilteredAction(27);
                            } else
                            if((cellFlags2[cursorIndex] & 0xfffffff) == 38)
                            {
                                fadeTime = 2;
                                showMessage(109, 0, true);
                                queueFilteredAction(27);
                            }
                        }
                        // Back key 19 resumes the game like item 105, but plays sound 28.
                        if(key == 19)
                        {
                            fadeTime = 5;
                            cursorX = 15;
                            queueFilteredAction(28);
                        }
                    }
                    handlePendingCommand(true);
                }
                // Painted only when lastState is 12 or -1, and the item rows only while no prompt
                // is open.
                if(message == 2 && (lastState == 12 || lastState == -1) && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawHud();
                    if(!active)
                    {
                        drawItemRows(6, 6);
                        break;
                    }
                }
                break;

            // In-game settings: offers the same dirty and radar toggles as state 9, and the back
            // key returns to the pause menu.
            case 13:
                if(message == 0)
                {
                    setItems(2, cellLevels, 9);
                    setHints(2, 11, true);
                    needsRedraw = true;
                    cursorIndex = 0;
                }
                if(message == 3)
                    pageStarts[2] = cursorIndex;
                if(message == 1)
                {
                    moveSelection();
                    if(hasKeyEvent)
                    {
                        // An answered prompt only moves the cursor to the top;
                        // handlePendingCommand runs only in the other branch.
                        hasKeyEvent = false;
                        cursorIndex = 0;
                    } else
                    {
                        int key;
                        if((key = GameCanvas.getKey()) != 18 && key != 5 && key != 11)
                        {
                            if(key == 19)
                            {
                                fadeTime = 5;
                                cursorX = 12;
                                queueFilteredAction(28);
                            }
                        } else
                        if((cellFlags2[cursorIndex] & 0xfffffff) == 13)
                        {
                            if(dirty)
                                releaseRecord();
                            if(dirty = !dirty)
                                queueFilteredAction(27);
                            saveState();
                            needsRedraw = true;
                        } else
                        if((cellFlags2[cursorIndex] & 0xfffffff) == 59)
                        {
                            hasRadar = !hasRadar;
                            saveState();
                            queueFilteredAction(27);
                            if(hasRadar)
                                setSoundOn(300);
                            needsRedraw = true;
                        }
                        handlePendingCommand(true);
                    }
                }
                if(message == 2 && (needsRedraw || GameCanvas.fullRedraw))
                {
                    drawHud();
                    if(!active)
                        drawItemRows(7, 2);
                    needsRedraw = false;
                }
                break;

            case 14:
                handleState14(message);
                break;

            // Gameplay state.
            case 15:
                if(message == 0)
                {
                    // With no active units and both targets empty, the hint follows autoFireOn
                    // (105 when on, 102 when off); otherwise hint 5 is shown.
                    if(activeCount <= 0 && Level.leftTarget == null && Level.rightTarget == null)
                    {
                        if(autoFireOn)
                            setHints(8, 105, true);
                        else
                            setHints(8, 102, true);
                    } else
                    {
                        setHints(8, 5, true);
                    }
                    activeData = null;
                    phase = 4;
                    hudDirty = false;
                    busy = false;
                    buttonA = new Panel();
                    cooldown = 0;
                    // The tier action is queued only on arrival from loading, so resuming from
                    // pause does not repeat it.
                    if(prevState == 4)
                        queueAction(getTierBand(levelIndex), true);
                    flashCounter = 0;
                    ammoC = 0;
                    idleTicks = 0;
                }
                if(message == 1)
                {
                    // updateFrame is skipped on updates with a full redraw pending.
                    if(!GameCanvas.fullRedraw)
                        updateFrame();
                    if(GameCanvas.getKey() == 17)
                        blinkState = !blinkState;
                    int key;
                    // Key 19, or a pending full redraw while dragging is false, takes the pause
                    // branch; otherwise key 18 is handled.
                    if((key = GameCanvas.getKey()) != 19 && (!GameCanvas.fullRedraw || dragging))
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
                                    autoFireOn = false;
                                    queueFilteredAction(27);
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
                            if(autoFireOn = !autoFireOn)
                            {
                                setHints(8, 105, true);
                                releaseRecord();
                            } else
                            {
                                setHints(8, 102, true);
                                if(Level.leftTarget != null || Level.rightTarget != null)
                                {
                                    markDead(Level.leftTarget);
                                    markDead(Level.rightTarget);
                                    Level.targetsCleared = true;
                                    queueFilteredAction(27);
                                }
                            }
                        }
                    } else
                    {
                        // back key or lost focus pauses the game
                        dragging = true;
                        // Setting dragging before pausing keeps a pending full redraw from pausing
                        // again until message 4 clears it.
                        resetRound(false);
                        changeState(12);
                        if(key == 19)
                            queueFilteredAction(27);
                    }
                    // Checked on every update after the key handling, even right after a pause:
                    // hudDirty, or progress reaching currentSound.limit, ends the round, queues
                    // action 6 and opens the results state 23.
                    if(hudDirty || progress >= currentSound.limit)
                    {
                        dragging = true;
                        queueAction(6, false);
                        changeState(23);
                    }
                }
                if(message == 2)
                    drawHud();
                if(message == 4)
                    dragging = false;
                if(message == 5)
                    dragging = true;
                break;

            case 17:
                handleState17(message);
                break;

            case 18:
                handleState18(message);
                break;

            case 19:
                handleState19(message);
                break;

            case 20:
                handleState20(message);
                break;

            // Scrolling text screen: text 113 filled in with the MIDlet-Version property, wrapped
            // to WIDTH - 20 and started at HEIGHT - 32.
            case 21:
                if(message == 0)
                {
                    setHints(2, -1, true);
                    // The formatted text is then wrapped, and the drawn string is a copy of it.
                    fontName = GameCanvas.formatText(fontName = getText(113), GameCanvas.midlet.getAppProperty("MIDlet-Version"));
                    fontWidths = sprites[1].wrapText(fontName, Screen.WIDTH - 20, false);
                    fontName = copyString(fontName);
                    cursorY = Screen.HEIGHT - 32;
                }
                if(message == 1)
                {
                    int key = GameCanvas.getKey();
                    int speed = 2;
                    // Back returns to state 8, and holding a select key raises the speed from 2 to
                    // 4 px per update. Once the top of the text is above minus its own height, it
                    // restarts at HEIGHT - 32: with HEIGHT 320 it starts again at 288.
                    if(key == 19)
                    {
                        changeState(8);
                        queueFilteredAction(28);
                    } else
                    if(key == 18 || key == 5 || key == 11)
                        speed = 4;
                    // scroll up and wrap around once the text has left the screen
                    if(cursorY < -sprites[1].getTextHeight(fontWidths[0]))
                        cursorY = Screen.HEIGHT - 32;
                    else
                        cursorY -= speed;
                }
                if(message == 2)
                {
                    GameCanvas.setColor(0);
                    drawFrame(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT - 24);
                    sprites[1].setPalette(0);
                    sprites[1].drawTextLines(GameCanvas.graphics, fontName, fontWidths, Screen.WIDTH >> 1, cursorY, 0, 999, 17);
                    fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                }
                break;

            case 22:
                handleState22(message);
                break;

            // Results screen, shown when a round ends.
            case 23:
                if(message == 0)
                {
                    setHints(-1, -1, false);
                    needsRedraw = true;
                    animStage = 0;
                    penaltyCount = 0;
                    // insertScore's result decides whether label 144 blinks in stage 2. Saving on
                    // entry with dataSaved set also makes reset item 58 visible.
                    cursorLocked = insertScore();
                    slideOffset = 0;
                    initShake(1000, 5, 5, 40);
                    dataSaved = true;
                    saveState();
                }
                if(message == 3)
                    enemySpawnGap = 0;
                if(message == 1)
                {
                    updateShake();
                    int key = GameCanvas.getKey();
                    // animStage moves through a slide-in, a count-up and a wait for a key, one
                    // stage per branch.
                    switch(animStage)
                    {
                    case 0:
                        // Stage 0 waits for effectTimers[6] to run out, then adds slideTarget / 5
                        // per update and advances once slideOffset is at or below slideTarget.
                        // With slideTarget -100 the offsets are -20, -40, -60, -80 and -100; with
                        // a positive target the first step already passes the test.
                        if(effectTimers[6] <= 0 && (slideOffset += slideTarget / 5) <= slideTarget)
                        {
                            slideOffset = slideTarget;
                            animStage++;
                        }
                        break;

                    case 1:
                        // count the score up, a key press skips to the end
                        if(penaltyCount >= enemySpawnGap || key == 5 || key == 11)
                        {
                            needsRedraw = true;
                            penaltyCount = enemySpawnGap;
                            animStage++;
                        }
                        // Stage 1 raises penaltyCount by one twentieth of enemySpawnGap per
                        // update, clamped to it, and key 5 or 11 jumps to the end. A gap of 400
                        // rises 20 per update and finishes after 20 updates.
                        if((penaltyCount += enemySpawnGap / 20) > enemySpawnGap)
                            penaltyCount = enemySpawnGap;
                        break;

                    case 2:
                        // Stage 2 waits for key 5 or 11, then loads state 7 with baseFrames.
                        if(key != 5 && key != 11)
                            break;
                        activeData = baseFrames;
                        cursorX = 7;
                        changeState(4);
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
                        drawHud();
                        drawTiledBackground(GameCanvas.graphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        drawTiledBackground(GameCanvas.graphics, frameRect[0], frameRect[1] + slideOffset, frameRect[2] - frameRect[0], frameRect[3] - frameRect[1]);
                        sprites[6].paintFrame(GameCanvas.graphics, 19, Screen.WIDTH >> 1, (Screen.HEIGHT >> 1) + slideOffset, 0);
                        break;

                    case 1:
                        drawHud();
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

                        sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(copyString(getText(145))).append(formatNumber(penaltyCount, false)).toString(), itemX, panelRect[3], 36);
                        break;

                    case 2:
                        // Stage 2 repaints the panel only once, but the blinking labels below are
                        // drawn on every paint.
                        if(needsRedraw || GameCanvas.fullRedraw)
                        {
                            drawHud();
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

                            sprites[3].drawString(GameCanvas.graphics, (new StringBuffer()).append(copyString(getText(145))).append(formatNumber(penaltyCount, false)).toString(), itemX, panelRect[3], 36);
                            needsRedraw = false;
                        }
                        if(cursorLocked)
                        {
                            int blinkColor = 1;
                            // Bit 7 of the clock switches the colour every 128 ms.
                            if((System.currentTimeMillis() & 0x80L) != 0L)
                                blinkColor = 2;
                            drawLabel(1, blinkColor, copyString(getText(144)), itemX, panelRect[3] - 25, 20);
                        }
                        GameCanvas.setColor(2039583);
                        drawFrame(0, Screen.HEIGHT - 11, Screen.WIDTH, 11);
                        // Bit 9 shows prompt 112 for 512 ms out of every 1024 ms.
                        if((System.currentTimeMillis() & 0x200L) != 0L)
                            drawLabel(1, 0, copyString(getText(112)), Screen.WIDTH >> 1, Screen.HEIGHT, 33);
                        break;

                    default:
                        break;
                    }
                }
                break;

            case 24:
                handleState24(message);
                break;

            case 25:
                handleState25(message);
                break;

            case 26:
                handleMode(message);
                break;

            // An unknown state id only builds a diagnostic string and changes no state.
            default:
                (new StringBuffer()).append("State [").append(level).append("] is undefined. Message sent was: ").append(message);
                break;
            }
        }
        catch(Exception exception)
        {
            (new StringBuffer()).append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(level).append("]");
            // Prints the trace and returns normally, so the next message is handled as usual.
            exception.printStackTrace();
        }
    }

}
