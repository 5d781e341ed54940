/*
 * Loads game resources incrementally: each call to loadStage runs one numbered step and then
 * advances loadStep, so loading can be spread across frames. Which steps run depends on which
 * reference array activeData points to. introStages, cellOwners and baseFrames drive the main
 * level path in step windows 0–19, 20–79 and 80–84. bonusData and cellCounts2 drive a second path
 * split at step 80. Steps open resource packs, build sprites and map layers, and at step 75
 * restore or reset the saved state. createSprite and loadUnitTables fill the shared sprite,
 * position and bounds tables, and all state lives in static fields that every step reads and
 * writes.
 */
import javax.microedition.lcdui.Image;

/**
 * Every loader table is static, so later steps depend on what earlier step numbers left in these
 * fields, and the step order is the call order the code relies on.
 */
public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
    public static int phase;
    private static boolean busy;
    private static boolean flagS;
    private static boolean gameOver2 = false;
    /**
     * Left null here; nothing in this file assigns it.
     */
    private static int[] blockedIds = null;
    private static int[] introStages;
    private static int[] cellOwners;
    private static int[] baseFrames;
    private static int[] bonusData;
    private static int[] cellCounts2;
    /**
     * Compared by reference, not by content, against introStages, cellOwners, baseFrames,
     * bonusData and cellCounts2 to choose which loading path and step window run.
     */
    private static int[] activeData;
    private static int cursorX;
    private static boolean flagU;
    private static boolean finished;
    /**
     * Step counter for loadStage, advanced once per call even when the step did nothing or threw.
     */
    private static int loadStep;
    /**
     * On the baseFrames and cellCounts2 paths, loading ends once loadStep passes this value.
     */
    private static int menuSelection;
    private static String[] labelKeys;
    private static String[] labelNames;
    private static int[] defaultWaves;
    private static int[] defaultBonuses;
    public static int difficulty2;
    /**
     * Indexed as [sheet][slot]; holds the x and y offsets that loadUnitTables reads from pack
     * "/9".
     */
    private static int[][][] cellPositions;
    /**
     * Indexed as [sheet][slot]; holds four frame-bound values per slot, already shifted by that
     * slot's offset.
     */
    private static int[][][] spriteAnims;
    /**
     * Indexed as [sheet][slot]; loadUnitTables sets an entry only when a cancel-key or fire-key
     * record has a negative sixth value.
     */
    private static boolean[][] spriteVisible;
    private static int[] buttonIds;
    private static int[] cellKinds;
    private static int[] cellY;
    private static int[] cellStates;
    private static final int[] dropOrder;
    private static final int[] extraIds;
    /**
     * Working copy of the record read at step 75; saveBackup receives the same bytes.
     */
    private static byte[] saveData;
    private static byte[] saveBackup;
    static boolean debugMode;
    private static int[] actionHistory;
    private static int[] cooldowns;
    private static String[] mapNames;
    private static int[] mapIndices;
    private static int mapLayerCount;
    private static int[][] animTable2;
    /**
     * Indexed as [layer][row]; the first value of each row is a sprite index that the bonusData
     * path loads.
     */
    private static int[][][] pathTable;
    private static int[] cellCounts;
    private static byte[][] tileData;
    public static int pageIndex;
    static int[] slotCounts;
    private static int bulletTimer;
    private static int bulletLimit;
    public static int cameraX;
    public static int cameraY;
    /**
     * Entries 2 and 3 hold the map's pixel width and height multiplied by 256; entries 0 and 1
     * start at zero.
     */
    static int[] laneSpeed;
    static int mapWidth;
    static int mapHeight;
    /**
     * Per-cell bytes for the current map, read from level pack entry 6; defaultStates keeps an
     * untouched copy.
     */
    static byte[] mapCells;
    static byte[] soundPcmB;
    static byte[] defaultStates;
    /**
     * Four per-cell tables, recreated at step 72 with every entry set to -1.
     */
    private static int[][] cellLinks;
    private static int blockCount;
    static Unit[] defenders;
    static int countB;
    static int buildPhase;
    static int buildMode;
    static int fightPhase;
    static int elapsedTicks;
    static int exitCount;
    static int levelIndex;
    private static int idleFrame;
    private static int chapterIndex;
    static boolean autoStart;
    private static Image[] iconImages;
    public static Sprite[] sprites;
    private static byte[] bitmapData;
    private static boolean fontItalic;
    public static Unit[] activeEntities;
    public static int entityCount;
    public static Level[] enemyList;
    public static int enemyCount2;
    private static int gold;
    private static int enemySpawnGap;
    public static int ammoA;
    /**
     * One byte per map cell, sized gridCols by gridRows at step 72.
     */
    private static byte[] occupancy;
    private static int gridCols;
    private static int gridRows;

    // Runs one step of the incremental loader; sets finished once the last step is reached.
    private static void loadStage() {
        // Any exception in a step is caught below, and loadStep still advances afterward, so a
        // failing step is skipped rather than retried.
        try {
            // Any activeData other than bonusData or cellCounts2 takes the main path, where a step
            // runs only if loadStep lies in the window that matches the current array.
            if (activeData != bonusData && activeData != cellCounts2) {
                int stageMatch = 0;
                // For example, with activeData set to cellOwners, calls at loadStep 0–19 and 80–99
                // do nothing except advance the counter.
                if (loadStep < 20 && activeData == introStages) {
                    stageMatch = 1;
                } else if (loadStep >= 20 && loadStep < 80 && activeData == cellOwners) {
                    stageMatch = 1;
                } else if (loadStep >= 80 && loadStep < 85 && activeData == baseFrames) {
                    stageMatch = 1;
                }

                if (stageMatch != 0) {
                    int step;
                    // The chain that follows tests the step number, so the order of its branches
                    // does not matter; only the numeric order of the steps does.
                    if ((step = loadStep) == 1) {
                        flagU = false;
                    } else if (step == 75) {
                        if (autoStart) {
                            // Restore the game state from the saved record
                            byte[] data;
                            // Both buffers get the same bytes; the record must be no longer than
                            // either buffer.
                            System.arraycopy(data = GameCanvas.loadRecord("Invaders"), 0, saveData, 0, data.length);
                            System.arraycopy(data, 0, saveBackup, 0, data.length);
                            idleFrame = saveData[SaveLayout.idleFrameOffset];
                            // Two bytes, low byte first; for example, a low byte of 0x2C and a
                            // high byte of 0x01 give 300.
                            gold = saveData[SaveLayout.goldLowOffset] & 0xFF | (saveData[SaveLayout.goldHighOffset] & 0xFF) << 8;
                            enemySpawnGap = saveData[SaveLayout.spawnGapLowOffset] & 0xFF | (saveData[SaveLayout.spawnGapHighOffset] & 0xFF) << 8;
                            ammoA = saveData[SaveLayout.ammoOffset];
                            Level.activeIndex = saveData[SaveLayout.activeIndexOffset];
                            Level.activeVariant = saveData[SaveLayout.activeVariantOffset];
                            Unit.findSpriteById(Level.activeIndex);
                            // elapsedTicks is restored only when the saved buildPhase is nonzero;
                            // otherwise it keeps its current value.
                            if ((buildPhase = saveData[SaveLayout.buildPhaseOffset]) != 0) {
                                elapsedTicks = saveData[SaveLayout.elapsedTicksOffset];
                            }

                            buildMode = saveData[SaveLayout.buildModeOffset];
                            fightPhase = saveData[SaveLayout.fightPhaseOffset];
                            exitCount = saveData[SaveLayout.exitCountOffset];
                            // Ten 16-bit counts, low byte first, so this reads 20 bytes starting
                            // at slotCountsOffset.
                            int pos = SaveLayout.slotCountsOffset;

                            for (int idx = 0; idx < 10; idx++) {
                                // Java evaluates the two pos++ operands left to right, so the
                                // first byte read is the low byte and the second is the high byte.
                                slotCounts[idx] = saveData[pos++] & 255 | (saveData[pos++] & 255) << 8;
                            }

                            // Defenders, linked cells and markers are rebuilt only when
                            // entityCount is nonzero.
                            if (entityCount != 0) {
                                // debugMode stays true only while the saved defenders are placed,
                                // and is reset to false right after the loop.
                                debugMode = true;

                                // Each saved defender takes 7 bytes
                                for (int idx = SaveLayout.defendersOffset; idx < SaveLayout.defendersOffset + saveData[SaveLayout.defenderCountOffset] * 7; idx += 7) {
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

                                debugMode = false;
                                // The first defender whose properties[0] equals 2 replaces this
                                // fresh Unit and becomes the owner passed to spawnAtCell for each
                                // linked cell.
                                Unit unit = new Unit();

                                for (int idx = 0; idx < countB; idx++) {
                                    if (defenders[idx].properties[0] == 2) {
                                        unit = defenders[idx];
                                        break;
                                    }
                                }

                                if (unit != null) {
                                    int idx;
                                    // Reads 16-bit cell indices, low byte first, from
                                    // linkedCellsOffset up to defendersOffset, and stops at the
                                    // first zero. The ++ inside the condition and the one in the
                                    // update move two bytes per entry. Each cell spawns type 17
                                    // and is marked 2 in mapCells.
                                    for (int zIndex = SaveLayout.linkedCellsOffset; zIndex < SaveLayout.defendersOffset && (idx = saveData[zIndex++] & 0xFF | (saveData[zIndex] & 0xFF) << 8) != 0; zIndex++) {
                                        Unit.spawnAtCell(17, idx, unit, 0);
                                        mapCells[idx] = 2;
                                    }
                                }

                                int idx;
                                // Uses the same two-byte walk over the marker area, which ends at
                                // linkedCellsOffset or at a zero index; each entry spawns type 39
                                // with no owner.
                                for (int yIndex = SaveLayout.markersOffset; yIndex < SaveLayout.linkedCellsOffset && (idx = saveData[yIndex++] & 0xFF | (saveData[yIndex] & 0xFF) << 8) != 0; yIndex++) {
                                    Unit.spawnAtCell(39, idx, null, 0);
                                }
                            }
                        } else {
                            // Without autoStart, the save buffer is cleared and then written back.
                            clearSaveBuffer();
                            saveState2();
                        }

                        // Runs after both the restore and the fresh-start branch.
                        Unit.refreshAll();
                    } else if (step == 3) {
                        GameCanvas.openPackRange("/1", 0, 1);
                    } else if (step == 4) {
                        String language;
                        // Opens the language pack at entry 0.
                        GameCanvas.openPackAt(language = "/EN", 0);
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
                        short[] shorts = (short[])GameCanvas.readPackObject(2);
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
                        loadIcons();
                    } else if (step != 9) {
                        if (step == 10) {
                            GameCanvas.openPack("/5");
                            byte[] data = GameCanvas.readPackEntry(0);
                            Image image;
                            // Entries 0 and 5 of pack "/5" become icon images 0 and 7 before
                            // loadImages runs with the pack still open.
                            iconImages[0] = image = Image.createImage(data, 0, data.length);
                            byte[] data2 = GameCanvas.readPackEntry(5);
                            iconImages[7] = Image.createImage(data2, 0, data2.length);
                            loadImages();
                            GameCanvas.closePack();
                        } else if (step == 11) {
                            cursorX = 5;
                            cursorX = 3;
                        } else if (step == 12) {
                            initHud();
                        } else if (step == 16) {
                            // Row counts per sheet are 0:6, 1:4, 2:4, 3:4, 4:3, 5:11, 6:6 and 7:2,
                            // and any slot that loadUnitTables computes must stay below its
                            // sheet's count. Step 16 runs after step 14, so sprites[10] exists
                            // when loadUnitTables reads its bounds.
                            cellPositions[0] = new int[6][2];
                            cellPositions[1] = new int[4][2];
                            cellPositions[2] = new int[4][2];
                            cellPositions[6] = new int[6][2];
                            cellPositions[7] = new int[2][2];
                            cellPositions[3] = new int[4][2];
                            cellPositions[4] = new int[3][2];
                            cellPositions[5] = new int[11][2];
                            spriteAnims[0] = new int[6][4];
                            spriteAnims[1] = new int[4][4];
                            spriteAnims[2] = new int[4][4];
                            spriteAnims[6] = new int[6][4];
                            spriteAnims[7] = new int[2][4];
                            spriteAnims[3] = new int[4][4];
                            spriteAnims[4] = new int[3][4];
                            spriteAnims[5] = new int[11][4];
                            spriteVisible[0] = new boolean[6];
                            spriteVisible[1] = new boolean[4];
                            spriteVisible[2] = new boolean[4];
                            spriteVisible[6] = new boolean[6];
                            spriteVisible[7] = new boolean[2];
                            spriteVisible[3] = new boolean[4];
                            spriteVisible[4] = new boolean[3];
                            spriteVisible[5] = new boolean[11];
                            loadUnitTables();
                        } else if (step == 13) {
                            // Steps 13–15 open "/7", build sprites 10 and 17 from entries 0 and 7,
                            // then close the pack.
                            GameCanvas.openPack("/7");
                        } else if (step == 14) {
                            sprites[10] = createSprite(0, 0, spriteMode(10), spriteModeValue(10), true, true, false, 10);
                            sprites[17] = createSprite(7, 0, spriteMode(17), spriteModeValue(17), true, true, false, 17);
                        } else if (step == 15) {
                            GameCanvas.closePack();
                        } else if (step == 20) {
                            // The pack path is chosen by levelIndex from labelKeys.
                            GameCanvas.openPack(labelKeys[levelIndex]);
                        } else if (step == 21) {
                            sprites[8] = createSimpleSprite(0, 1, true, true, 8);
                            sprites[9] = createSimpleSprite(1, 1, true, true, 9);
                            GameCanvas.closePack();
                        } else if (step == 22) {
                            // Icons and images are released here, and steps 83–84 reload them.
                            releaseIcon();
                            releaseImages();
                            GameCanvas.openPack("/7");
                        } else if (step >= 23 && step < 70) {
                            int idx;
                            // Steps 23–60 map to sprite index step − 13 and pack entry step − 23;
                            // for example, step 25 gives sprite 12 from entry 2. Index 10 is
                            // skipped because step 14 built it, and steps 61–69 do nothing.
                            if (step - 23 < 38 && (idx = step + 10 - 23) != 10) {
                                // When isBlocked returns false, the slot is cleared to null
                                // instead.
                                if (isBlocked(idx)) {
                                    sprites[idx] = createSprite(step + 0 - 23, 0, spriteMode(idx), spriteModeValue(idx), true, true, false, idx);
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
                                cellLinks[idx] = null;
                            }

                            GameCanvas.openPack(labelNames[levelIndex]);
                        } else if (step == 72) {
                            activeEntities = new Unit[1500];
                            enemyList = new Level[150];
                            enemyCount2 = 0;
                            // Sets up 24-by-24 tiles; the map's tile dimensions below divide by
                            // the same 24.
                            Panel.setup(Screen.VIEW_WIDTH, Screen.VIEW_HEIGHT, 24, 24);
                            // Layer 0 comes from entries 0–2 drawn with sprites[8], and layer 1
                            // from entries 3–5 drawn with sprites[9]; steps 20–21 must have built
                            // both sprites.
                            Panel.loadMapLayer(0, GameCanvas.readPackEntry(0), GameCanvas.readPackEntry(1), GameCanvas.readPackEntry(2), sprites[8], true, 16, 0, 0);
                            Unit.loadPreset(defaultWaves[levelIndex]);
                            Panel.loadMapLayerFlagged(1, GameCanvas.readPackEntry(3), GameCanvas.readPackEntry(4), GameCanvas.readPackEntry(5), sprites[9], 0, 16, 0, 0);
                            Unit.loadPreset(defaultBonuses[levelIndex]);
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
                            cameraX = 0;
                            cameraY = 0;
                            // Map size in pixels, stored in laneSpeed multiplied by 256; for
                            // example, 20 columns give 480 and then 122880.
                            bulletTimer = mapWidth * 24;
                            bulletLimit = mapHeight * 24;
                            cooldowns = new int[mapWidth * mapHeight];
                            laneSpeed[0] = 0;
                            laneSpeed[1] = 0;
                            laneSpeed[2] = bulletTimer << 8;
                            laneSpeed[3] = bulletLimit << 8;
                            scaleDifficulty();
                            blockCount = 0;

                            // Every cell of each of the four link tables starts at -1.
                            for (int layer = 0; layer < 4; layer++) {
                                cellLinks[layer] = new int[mapWidth * mapHeight];

                                for (int cell = 0; cell < mapWidth * mapHeight; cell++) {
                                    cellLinks[layer][cell] = -1;
                                }
                            }

                            expandCells();
                        } else if (step == 73) {
                            // Pack entry 8 is kept in bitmapData and parsed before updateUnlocks
                            // runs.
                            parseLevelData(bitmapData = GameCanvas.readPackEntry(8));
                            updateUnlocks(true);
                        } else if (step == 74) {
                            GameCanvas.closePack();
                        } else if (step == 76) {
                            // A mapIndices value of -1 leaves chapterIndex at -1, which makes both
                            // this step and step 77 do nothing.
                            if ((chapterIndex = mapIndices[levelIndex]) != -1) {
                                GameCanvas.openPack(mapNames[chapterIndex]);
                                mapLayerCount = animTable2[chapterIndex].length;
                                allocateSheets();
                                loadLayers(chapterIndex);
                                loadSpriteData(chapterIndex);
                                GameCanvas.closePack();
                            }
                        } else if (step == 77) {
                            if (chapterIndex != -1) {
                                drawAllLayers();
                            }
                        } else if (step != 78) {
                            // Steps 80–84 tear down for the baseFrames window: they reset state,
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
                                    loadIcons();
                                    GameCanvas.closePack();
                                }
                            }
                        }
                    }
                }
            } else if (activeData == bonusData && loadStep <= 80 || activeData == cellCounts2 && loadStep > 80) {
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
                    GameCanvas.openPack(mapNames[0]);
                    mapLayerCount = animTable2[0].length;
                    allocateSheets();
                } else if (step == 15) {
                    loadLayers(0);
                } else if (step == 17) {
                    loadSpriteData(0);
                    drawAllLayers();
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

                    for (int layer = 0; layer < mapLayerCount; layer++) {
                        if (slot - 20 < cellCounts[layer]) {
                            int id = pathTable[layer][slot - 20][0];
                            if (sprites[id] == null) {
                                sprites[id] = createSprite(id - 10, 0, spriteMode(id), spriteModeValue(id), true, true, false, id);
                            }
                        }
                    }
                } else if (step == 80) {
                    GameCanvas.closePack();
                } else if (step == 81) {
                    releaseLayers();
                } else if (step != 82 && step != 84 && step == 85) {
                    for (int slot = 0; slot < mapLayerCount; slot++) {
                        cellCounts[slot] = 0;
                        tileData[slot] = null;
                    }

                    mapLayerCount = 0;
                    pathTable = null;
                    cellCounts = null;
                    tileData = null;
                    pageIndex = 0;
                }
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception during loading at step ").append(loadStep);
            // Failures are reported only by the stack trace, and execution falls through so the
            // counter below still advances.
            e.printStackTrace();
        }

        // Loading ends once loadStep reaches 100, or on the baseFrames and cellCounts2 paths once
        // it passes menuSelection. For example, with menuSelection at 84, the call that runs step
        // 84 moves loadStep to 85 and sets finished. This method never clears finished.
        if (!finished && (++loadStep >= 100 || (activeData == baseFrames || activeData == cellCounts2) && loadStep > menuSelection)) {
            finished = true;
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
     * UnitTable.hudFlags to decide the flag. An exception stops the remaining entries without any
     * report.
     */
    private static void initHud() {
        try {
            GameCanvas.loadPack("/0");
            Panel.ensureCapacity(31);

            for (int i = 0; i < 31; i++) {
                if (!Panel.isLoaded(i)) {
                    Panel.loadEntry("/3", i, UnitTable.hudFlags[i] == 1);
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
    private static boolean isFlyingType(int type) {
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
     * Reads the eight sheets of pack "/9" and fills cellPositions, spriteVisible and spriteAnims
     * for each record's slot. It needs the step-16 arrays and the sprites whose frame bounds it
     * queries.
     */
    private static void loadUnitTables() {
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
                    // On cancel-key sheets, only sheet 3 has a mapping, sending kinds 6, 7, 8 and
                    // 18 to slots 1, 2, 3 and 0.
                    if (isCancelKey(sheetId)) {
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
                    } else if (isFireKey(sheet)) {
                        // On fire-key sheets, kind 29 goes to slot 11, kind 41 to slot 10, and any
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
                    // Visibility is set only on cancel-key and fire-key sheets, and only when the
                    // sixth value is negative; it is never cleared here.
                    if ((isCancelKey(sheetId) || isFireKey(sheetId)) && values[5] < 0) {
                        spriteVisible[sheetId][slotIndex] = true;
                    }

                    // The third and fourth values are the slot's x and y offset.
                    cellPositions[sheetId][slotIndex][0] = values[2];
                    cellPositions[sheetId][slotIndex][1] = values[3];
                    if (isCancelKey(sheetId)) {
                        // Bounds for the record's frame come from sprites[6] on cancel-key sheets,
                        // from sprites[10] on fire-key sheets except slot 11, and otherwise from
                        // sprites[5].
                        sprites[6].getFrameBounds(buf, values[4], 0, 0, 0, 0);
                    } else if (isFireKey(sheetId) && slotIndex != 11) {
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
                    System.arraycopy(buf, 0, spriteAnims[sheetId][slotIndex], 0, buf.length);
                }
            }
        }

        // Closes "/9", which was opened at the top of this method.
        GameCanvas.closePack();
    }

}
