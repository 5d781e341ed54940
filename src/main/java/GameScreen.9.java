/*
 * Runs the play grid's building rules and draws its overlays. It decides whether the cursor tile
 * may take a building, caching the answer per tile. For a contested tile it briefly marks the tile
 * blocked, re-runs each affected walker's path search, then restores the tile and path. It also
 * draws range rings and the sell, upgrade, build and buy menus, and pays money and score on kills.
 * Map pages need allocatePages, then loadPageSprites and loadMapLayers, then renderLayers before
 * drawPage; releaseLayers drops the offscreen image again. All state is static and shared by these
 * methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
    /**
     * Picks the menu that drawMenu draws: 6 is sell/upgrade around the selected unit, 7 is the
     * build bar, 8 is the buy menu; other values draw nothing.
     */
    public static int menuState;
    private static int actionMode;
    private static boolean initialized;
    private static boolean resumed;
    public static boolean checkExtraUnits;
    private static int[] tileCache = null;
    private static int[] buildSlots;
    private static int[] tileLinks;
    private static String[] labels;
    private static int[][] levelTable;
    private static final int[] baseTable;
    private static final int[] bonusTable;
    public static int selectedIndex;
    private static int[] neighbors;
    private static int[] directionOffsets;
    private static short[] pathBackup;
    /**
     * Number of valid entries in pathBackup; it is set just before a path search so the walker's
     * route can be put back afterwards.
     */
    private static int pathBackupLength;
    // 0 = unknown, 1 = blocked, 2 = free
    private static int[] placementCache;
    /**
     * Unit that the range ring and the menu states 6 and 8 draw around; state 8 reads it without a
     * null check.
     */
    public static Unit selectedUnit;
    private static boolean[] slotFlags;
    private static int nextPageIndex;
    private static int prevPageIndex;
    private static int buildType;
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
    private static int[][] mapResourceIds;
    private static int[][] layerResourceIds;
    /**
     * Text ids per chapter and page, read as [chapter][page] in drawPage.
     */
    private static int[][][] pageTextIds;
    private static int[][] layerDataIds;
    /**
     * Per page up to 200 records of [sheet index, frame, x, y, extra], filled by loadPageSprites
     * and drawn by drawPage.
     */
    private static int[][][] pageSprites;
    private static int[] pageSpriteCounts;
    private static byte[][] layerData;
    /**
     * Offscreen image the two map layers are pre-rendered into, 24 pixels per tile; drawPage blits
     * it whole.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static int textColor;
    private static int menuCursor;
    public static boolean menuDirty;
    private static boolean cursorLocked;
    private static int lastKilledType;
    /**
     * Set to 1850 for the stage bonus and to 370 for every other kill.
     */
    private static int rewardTimer;
    /**
     * One counter per rewarded enemy type, in the order the cases of onUnitKilled list them.
     */
    static int[] killCounts;
    /**
     * Camera position in fixed point with 8 fractional bits, so cameraX >> 8 is the pixel offset.
     */
    static int cameraX;
    static int cameraY;
    static int mapWidth;
    static int mapHeight;
    private static int layerWidth;
    private static int layerHeight;
    /**
     * One byte per grid cell, row-major with width mapWidth; 0, 1 and 32 count as buildable, 16 as
     * a tower, and 4 is written only while a placement is being tested.
     */
    static byte[] tiles;
    private static byte[][] layerHeaders;
    private static byte[][] layerTiles;
    private static byte[][] layerFlags;
    static Unit[] walkers;
    static int walkerCount;
    static int gameMode;
    static int difficulty;
    private static int chapter;
    public static Unit cursor;
    private static Animation menuAnimation;
    private static Animation rangeAnimation;
    private static Image[] icons;
    public static SpriteSheet[] sprites;
    public static Unit[] extraUnits;
    public static int extraUnitCount;
    private static int money;
    private static int score;

    /**
     * Returns whether a building may go on the cursor tile without cutting off any walker. A
     * cached 1 or 2 answers at once. Otherwise a tile with fewer than two blocked neighbours is
     * accepted outright. Failing that, every live walker whose path crosses the tile must still
     * find a route with the tile blocked. The result is stored in placementCache and reused until
     * that entry is reset.
     */
    static boolean canPlaceAtCursor() {
        int tile = cursor.getTileIndex();
        if (placementCache[tile] == 1) {
            return false;
        }
        if (placementCache[tile] == 2) {
            return true;
        }
        // Kept so the tile byte can be written back after each test placement.
        byte originalTile = getCursorTile();
        boolean reachable = false;
        if (tile >= 0 && tile <= tiles.length) {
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
                if ((neighborX >= 0 && col <= mapWidth && row >= 0 && row <= mapHeight ? (tiles[mapWidth * row + col] & mask) != 0 ? 1 : 0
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
                        tiles[tile] = 4;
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
                        tiles[tile] = originalTile;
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
            if (checkExtraUnits) {
                for (int u = 0; u < extraUnitCount; u++) {
                    // Units with flag 0x40, type 38, or no path are skipped; skipped or untouched
                    // units set reachable to true.
                    if (extraUnits[u] != null && (extraUnits[u].flags & 0x40) == 0) {
                        if (extraUnits[u].type != 38 && extraUnits[u].path != null && extraUnits[u].path.contains(tile)) {
                            tiles[tile] = 4;
                            pathBackupLength = extraUnits[u].path.length;
                            Path path;
                            System.arraycopy((path = extraUnits[u].path).nodes.toArray(), 0, pathBackup, 0, pathBackupLength);
                            if (extraUnits[u].path
                                    .find(extraUnits[u].x >> 8, extraUnits[u].y >> 8, extraUnits[u].target.x >> 8, extraUnits[u].target.y >> 8,
                                    extraUnits[u]) <= 0) {
                                reachable = false;
                            } else {
                                reachable = true;
                            }
                            tiles[tile] = originalTile;
                            extraUnits[u].path.length = extraUnits[u].path.restore(pathBackup, pathBackupLength);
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
            return tiles[cursor.getTileIndex()];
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
        for (int slot = 0; slot < buildOptions.length; slot++) {
            if (buildOptions[slot] == availableItems[item]) {
                return false;
            }
            if (buildOptions[slot] == -1) {
                buildOptions[slot] = availableItems[item];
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
            (rangeAnimation = new Animation()).setSprite(sprites[11]);
        }
        rangeAnimation.setMode(0);
        int x;
        int y;
        if (atCursor) {
            // Tile centre in map pixels (tile * 24 + 12) minus the camera's pixel offset gives the
            // screen position.
            x = cursor.getTileX() * 24 + 12 - (cameraX >> 8);
            y = cursor.getTileY() * 24 + 12 - (cameraY >> 8);
            // Mode 1 is used only while the cursor is free to move; a locked cursor keeps mode 0.
            if (!cursorLocked) {
                rangeAnimation.setMode(1);
            }
        } else {
            // Refreshes screenX and screenY from the unit's current position before they are read.
            selectedUnit.updateScreenPosition();
            x = selectedUnit.screenX;
            y = selectedUnit.screenY;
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
        pageSprites = new int[pageCount][200][5];
        pageSpriteCounts = new int[pageCount];
        layerData = new byte[pageCount][];
    }

    /**
     * Each record is one count byte followed by that many little-endian 16-bit values,
     * sign-extended to short. For example, a count of 6 is followed by 12 bytes. Values 0, 4, 2, 3
     * and 5 are kept, so every record needs at least six values. pos is a short, so data beyond
     * 32767 bytes cannot be addressed.
     */
    private static void loadPageSprites(int map) {
        for (int page = 0; page < pageCount; page++) {
            byte[] data = GameCanvas.loadData(layerResourceIds[map][page]);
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
        for (int page = 0; page < pageCount; page++) {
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
        drawTitle(getString(24, false));
        GameCanvas.drawScreenImage(mapImage, 15, 50, 20);
        // Page 6 lays a 6 by 4 checkerboard of icons 5 and 6. The extra increment per row flips
        // the parity, because six columns are even, so row 0 starts with icon 5 and row 1 with
        // icon 6.
        if (page == 6) {
            int cell = 0;
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 6; col++) {
                    GameCanvas.drawImage(GameCanvas.graphics, cell % 2 == 0 ? icons[5] : icons[6], 20 + col * 24, 65 + row * 24, 20);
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
        int[] textIds = pageTextIds[chapter][textPage];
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
            sprites[1].drawWrappedText(textGraphics, formatted, lines, 172, textY, 0, textColor, 20, -1);
            // Moves the next text down by its line count times the font height plus the 3-pixel
            // spacing.
            textY += lineCount * lineHeight;
        }
    }

    /**
     * Draws the menu chosen by menuState. optionTotal counts the non-empty build options and is
     * used by state 7 to grey out entries past the last one.
     */
    private static void drawMenu() {
        int optionTotal = 0;
        for (int slot = 0; slot < buildOptions.length; slot++) {
            if (buildOptions[slot] != -1) {
                optionTotal++;
            }
        }
        switch (menuState) {
            case 6:
                if (selectedUnit != null && isSelectable(selectedUnit)) {
                    menuDirty = true;
                }
                // The menu appears only after the opening animation 48 has been switched to 49.
                if (menuState == 6 && menuAnimation.getAnimation() == 48) {
                    menuAnimation.play(49, 1);
                }
                if (selectedUnit != null && isSelectable(selectedUnit) && menuAnimation.getAnimation() == 49) {
                    // Input to units stays off while this menu is on screen.
                    Unit.inputEnabled = false;
                    int centerX = selectedUnit.screenX;
                    int top;
                    // Buttons sit 30 pixels below the unit, or above it when they would pass the
                    // bottom edge.
                    if ((top = selectedUnit.screenY + 30) > Screen.HEIGHT - 36) {
                        top = selectedUnit.screenY - 30 - 36;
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
                    sprites[10].drawFrame(GameCanvas.graphics, menuCursor == 0 ? 8 : 7, sellX, sellY, 0);
                    sprites[10].drawFrame(GameCanvas.graphics, 9, sellX, sellY, 0);
                    sprites[1].drawString(GameCanvas.graphics, new StringBuffer().append("$").append(getSellPrice()).toString(), sellX + 5, sellY + 10, 3);
                    sprites[10].drawFrame(GameCanvas.graphics, menuCursor == 1 ? 8 : 7, centerX, top, 0);
                    sprites[10].drawFrame(GameCanvas.graphics, 141, centerX, top, 0);
                    // Upgrade cost rows hold six kinds each, indexed by (1 + level) * 6 + kind;
                    // for level 0 and kind 2 that is index 8. If money is short, the button is
                    // greyed with palette 2.
                    if (money < GameData.costs[(1 + selectedUnit.level) * 6 + selectedUnit.kind]) {
                        sprites[1].setPalette(2);
                        sprites[10].drawFrame(GameCanvas.graphics, 6, upgradeX, upgradeY, 0);
                        sprites[10].drawFrame(GameCanvas.graphics, 14, upgradeX, upgradeY, 0);
                    } else {
                        sprites[10].drawFrame(GameCanvas.graphics, 7, upgradeX, upgradeY, 0);
                        sprites[10].drawFrame(GameCanvas.graphics, 12, upgradeX, upgradeY, 0);
                    }
                    // Below level 2 the upgrade price is shown. From level 2 on, the button stays
                    // greyed and shows text 149 instead.
                    if (selectedUnit.level < 2) {
                        if (menuCursor == 2) {
                            sprites[10].drawFrame(GameCanvas.graphics, 8, upgradeX, upgradeY, 0);
                            sprites[10].drawFrame(GameCanvas.graphics, 12, upgradeX, upgradeY, 0);
                        }
                        sprites[1].drawString(GameCanvas.graphics,
                                new StringBuffer().append("$").append(GameData.costs[(1 + selectedUnit.level) * 6 + selectedUnit.kind]).toString(),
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
                    if (selectedUnit == null && menuCursor != nextPageIndex && menuCursor != prevPageIndex && actionMode != 4) {
                        menuDirty = true;
                    }
                    int offsetY = 0;
                    int startX = (Screen.WIDTH - (nextPageIndex + 1) * 34) / 2 + 17;
                    // While the bar is animating in (animations 51, 52 or 53) it is drawn 10
                    // pixels lower.
                    if (menuAnimation.isFinished() && menuAnimation.getAnimation() == 51) {
                        menuAnimation.play(52, 1);
                    }
                    if (menuAnimation.getAnimation() == 52 || menuAnimation.getAnimation() == 51 || menuAnimation.getAnimation() == 53) {
                        offsetY = 10;
                    }
                    for (int slot = 0; slot <= nextPageIndex; slot++) {
                        int entry;
                        // A cursor past nextPageIndex means the second page is shown, so slot
                        // numbers are shifted by nextPageIndex + 1.
                        int lastEntry = (entry = menuCursor > nextPageIndex ? slot + nextPageIndex + 1 : slot) > nextPageIndex ? optionTotal : optionTotal - 1;
                        int iconBase;
                        if (entry == menuCursor) {
                            sprites[1].setPalette(0);
                            iconBase = 16;
                            if (menuCursor != nextPageIndex && menuCursor != prevPageIndex) {
                                // The navigation slot sits at nextPageIndex, so options beyond it
                                // are one lower in buildOptions.
                                int optionIndex = menuCursor < nextPageIndex ? menuCursor : menuCursor - 1;
                                int nameId;
                                String name = getString(nameId = 137 + buildOptions[optionIndex], false);
                                int nameWidth = 0;
                                // Only slot 0 measures the name. If half its width would start
                                // left of the screen, the label is centred at half its width
                                // instead.
                                if (slot == 0) {
                                    for (int c = 0; c < name.length(); c++) {
                                        nameWidth += sprites[1].charWidth(name.charAt(c));
                                    }
                                }
                                int labelId;
                                sprites[1].drawString(GameCanvas.graphics, getString(labelId = 137 + buildOptions[optionIndex], false),
                                        startX - nameWidth / 2 < 0 ? nameWidth / 2 : startX + slot * 34, Updatable2.LABEL_Y + offsetY, 3);
                            }
                        } else {
                            iconBase = 15;
                        }
                        // Slots equal to nextPageIndex or prevPageIndex are page buttons drawn
                        // with frame 141; all other slots show an option.
                        if (entry != nextPageIndex && entry != prevPageIndex) {
                            if (entry <= optionTotal) {
                                if (entry > lastEntry) {
                                    sprites[1].setPalette(2);
                                } else {
                                    sprites[1].setPalette(0);
                                }
                                if (entry == menuCursor) {
                                    sprites[10].drawFrame(GameCanvas.graphics, 8, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                } else if (isHighlighted(false, entry)) {
                                    sprites[10].drawFrame(GameCanvas.graphics, 7, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                } else {
                                    sprites[10].drawFrame(GameCanvas.graphics, 6, startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                }
                                if (isHighlighted(false, entry)) {
                                    iconBase = 16;
                                }
                                // Option icons sit in pairs of frames: base 15 for normal and 16
                                // for selected or highlighted, plus twice the option value.
                                sprites[10].drawFrame(GameCanvas.graphics, iconBase + (buildOptions[menuCursor > nextPageIndex ? entry - 1 : entry] << 1), startX + slot * 34, Updatable2.ICON_Y + offsetY, 0);
                                sprites[1].drawString(GameCanvas.graphics,
                                        new StringBuffer().append("$").append(GameData.costs[buildOptions[menuCursor > nextPageIndex ? entry - 1 : entry]]).toString(),
                                        startX + slot * 34 - 5, Updatable2.ICON_Y + 17 + offsetY, 34);
                            }
                        } else {
                            if (entry == menuCursor) {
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
                    int centerX = selectedUnit.screenX;
                    int top = selectedUnit.screenY + 30;
                    // The buy button sits 38 pixels left of the centre button, and centerX is
                    // clamped to [57, WIDTH - 19] so both stay on screen.
                    centerX += 19;
                    if (top > 0) {
                        if (top > Screen.HEIGHT - 38) {
                            top = selectedUnit.screenY - 30 - 38;
                        }
                    } else if ((top = selectedUnit.screenY + 30) > Screen.HEIGHT - 38) {
                        top = selectedUnit.screenY - 30 - 38;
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
                    if (money >= 50 && selectedUnit.animation.getAnimation() != 1) {
                        sprites[1].setPalette(0);
                        sprites[10].drawFrame(GameCanvas.graphics, menuCursor == 0 ? 8 : 7, buyX, buyY, 0);
                    } else {
                        iconFrame = 27;
                        sprites[1].setPalette(2);
                        sprites[10].drawFrame(GameCanvas.graphics, 6, buyX, buyY, 0);
                    }
                    sprites[10].drawFrame(GameCanvas.graphics, iconFrame, buyX, buyY, 0);
                    if (selectedUnit.animation.getAnimation() != 1) {
                        sprites[1].drawString(GameCanvas.graphics, label, buyX, buyY, 17);
                    }
                    sprites[1].setPalette(0);
                    sprites[10].drawFrame(GameCanvas.graphics, menuCursor == 1 ? 8 : 7, centerX, top, 0);
                    sprites[10].drawFrame(GameCanvas.graphics, 141, centerX, top, 0);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Pays money and score for a kill. On difficulty 2 the score is scaled by 150 percent, so a
     * reward of 40 scores 60. Each known type i pays money from GameData.rewards[30 + i], score
     * from rewards[50 + i], and adds to killCounts[i]. Unknown types pay nothing but still set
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
        lastKilledType = killedType;
        switch (killedType) {
            // Type -1 is a stage bonus: (stage + 1) * 3 in mode 1, otherwise (stage + 1) << 1,
            // since + binds tighter than <<. At stage 2 that pays 9 or 6. It returns before the
            // timer is set to 370.
            case -1:
                if (gameMode == 1) {
                    money += (Campaign.stage + 1) * 3;
                } else {
                    money += Campaign.stage + 1 << 1;
                }
                rewardTimer = 1850;
                playSound(19);
                return;
            case 12:
                money += GameData.rewards[30];
                score += GameData.rewards[50] * percent / 100;
                killCounts[0]++;
                break;
            case 13:
                money += GameData.rewards[31];
                score += GameData.rewards[51] * percent / 100;
                killCounts[1]++;
                break;
            case 20:
                money += GameData.rewards[32];
                score += GameData.rewards[52] * percent / 100;
                killCounts[2]++;
                break;
            case 24:
                money += GameData.rewards[33];
                score += GameData.rewards[53] * percent / 100;
                killCounts[3]++;
                break;
            case 26:
                money += GameData.rewards[34];
                score += GameData.rewards[54] * percent / 100;
                killCounts[4]++;
                break;
            case 32:
                money += GameData.rewards[35];
                score += GameData.rewards[55] * percent / 100;
                killCounts[5]++;
                break;
            case 34:
                money += GameData.rewards[36];
                score += GameData.rewards[56] * percent / 100;
                killCounts[6]++;
                break;
            case 35:
                money += GameData.rewards[37];
                score += GameData.rewards[57] * percent / 100;
                killCounts[7]++;
                break;
            case 38:
                money += GameData.rewards[38];
                score += GameData.rewards[58] * percent / 100;
                killCounts[8]++;
                break;
            case 42:
                money += GameData.rewards[39];
                score += GameData.rewards[59] * percent / 100;
                killCounts[9]++;
                break;
            default:
                break;
        }
        rewardTimer = 370;
    }
}
