/**
 * Runs the per-frame logic of the play screen and keeps all of it in static fields that
 * updateFrame and the helpers share. Each frame, updateFrame matches typed key sequences, ticks
 * every active unit, and rebuilds the frame's lists: a draw list sorted by layer and y, the units
 * that think, and the alerted units. It then runs the thinkers and the enemies and advances a
 * phase-driven selection flow. updateHoverTarget either grabs the actor under the pointer or
 * starts that flow in phase 5. Phases 6, 7 and 8 are key-driven menus, and they hand control on
 * through loadStage once buttonA finishes its animation. The remaining helpers check gold against
 * Table.costs, show panels and classify unit types.
 */
public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
    public static int screenState;
    /**
     * Current step of the selection flow run by the switch in updateFrame; 5 picks the unit under
     * the hero, 6, 7 and 8 are menus, 9 builds, and menus leave by reaching loadStage 4, which
     * triggers resetRound(true).
     */
    public static int phase;
    /**
     * Phase to enter once buttonA's current animation ends; menus set it together with a
     * buttonA.play call, so the move waits for the panel animation.
     */
    private static int loadStage;
    private static boolean paused;
    private static boolean muted;
    /**
     * While true, enemy updates and the intro and direction banners are skipped, and menus close
     * with hint 105 instead of 102.
     */
    public static boolean autoFireOn;
    private static boolean busy;
    private static int[] tileIds = null;
    private static int[] slotValues;
    private static boolean hudDirty;
    private static boolean mapDirty;
    /**
     * Toggled together with difficulty2 by the third key sequence, between (2, 2) and (0, 1); key
     * 6 flips difficulty2 between 1 and 2 only while this is 2.
     */
    private static int difficulty;
    public static int difficulty2;
    private static int[][][] waveTable;
    private static int[] routeX;
    private static int[] routeY;
    private static int[][] cellGrid;
    private static int[] spawnOrder;
    /**
     * Picking in phase 5 runs only while this is 0; it is set to 18 after one pick and reset to 0
     * by updateHoverTarget, so each entry into phase 5 picks once.
     */
    private static int buildTimer;
    /**
     * True while the selection flow is running; updateHoverTarget sets it on entry to phase 5, and
     * leaving a menu clears it so the flow can start again.
     */
    private static boolean inWater;
    /**
     * Unit the phase 6 and 8 menus act on, chosen by the scan in phase 5; it may be null, or a
     * unit of neither soldier nor worker type.
     */
    public static Unit activeSprite;
    private static boolean[] blockedFlags;
    /**
     * Counts pathY slots in phase 7; phase 5 also adds the number of affordable slots to it, and
     * phase 7 overwrites that total.
     */
    private static int availableCount;
    /**
     * Number of pathY entries that are not -1, recomputed every frame; in the build menu this
     * index is the first page's cancel entry.
     */
    private static int builtCount;
    /**
     * Cancel entry of the build menu's second page, used in place of builtCount when the cursor is
     * past the first page.
     */
    private static int backIndex;
    private static int buildType;
    /**
     * Build choices per slot, where -1 marks an empty slot; values index Table.costs and become
     * buildType.
     */
    private static int[] pathY;
    /**
     * Number of entries in the phase 8 menu; the last entry, keyIndex - 1, is cancel.
     */
    private static int keyIndex;
    private static int[][] slotGrid;
    /**
     * Highlighted entry of whichever menu phase is active; each phase sets its own starting value
     * before the menu opens.
     */
    private static int cursorIndex2;
    public static boolean cursorVisible;
    /**
     * Recomputed by updateHoverTarget when nothing is grabbed; in phase 5 it decides whether an
     * empty pick opens the build menu or just resets.
     */
    private static boolean autoMove;
    static int animTimer;
    public static int bannerTimer;
    static int scrollX;
    static int scrollY;
    static byte[] mapCells;
    /**
     * Indexed by a worker's params[0] in phase 5; a non-null entry there stops the spawn menu from
     * opening.
     */
    static Unit[] entities;
    static Unit base;
    static int buildPhase;
    static int fightPhase;
    /**
     * elapsedTicks must reach this count before key 16 can revive the hero during buildPhase 1.
     */
    static int continueCount;
    static int elapsedTicks;
    static int exitCount;
    public static Unit hero;
    public static Unit cursorSprite2;
    private static boolean enemyWaveActive;
    private static Panel buttonA;
    private static Panel buttonC;
    private static Panel buttonD;
    private static Panel buttonE;
    static int introState;
    /**
     * Millisecond countdown for the intro banner, decreased by frameDelta; -1 means finished.
     */
    static int blockTimer;
    /**
     * Horizontal position of the sliding direction banner; -1 means hidden.
     */
    private static int directionTimer;
    private static boolean directionFlip;
    public static Sprite[] sprites;
    /**
     * Every unit slot up to entityCount; null slots are skipped by the tick loop.
     */
    public static Unit[] activeEntities;
    public static int entityCount;
    /**
     * Units that run think() this frame, capped at 399 entries.
     */
    public static Unit[] allUnits;
    public static int candidateCount;
    /**
     * Alerted units this frame, capped at 30; the level picker clears their alertTimer before
     * switching levels.
     */
    public static Unit[] alertedEntities;
    public static int alertedCount;
    /**
     * Despite its name, this holds the number of soldier-type units that thought this frame,
     * rebuilt from 0 every frame.
     */
    private static int effectTimer;
    /**
     * Number of type 18 units that thought this frame.
     */
    private static int archerCount;
    /**
     * Draw list rebuilt each frame with at most 199 entries; the phase 5 pick also scans it, so
     * the pick follows draw order.
     */
    private static Unit[] actors2;
    private static int actorCount2;
    public static Unit[] actors;
    public static int actorCount;
    public static Level[] enemyList;
    public static int enemyCount2;
    private static int gold;
    public static int ammoA;
    public static int ammoC;
    /**
     * Frames counted since ammoC reached 5; at 180 both values return to 0.
     */
    private static int flashCounter;
    private static boolean cheatEnabled;
    /**
     * Progress into cheatCodeA; the other step fields track their own sequences in the same way.
     */
    private static int cheatStepA;
    private static int cheatStepB;
    private static int cheatStepC;
    private static int[] cheatCodeA;
    private static int[] cheatCodeB;
    private static int[] cheatCodeC;
    private static int cheatStepD;
    private static int cheatStepE;
    /**
     * Read as a key sequence, like boxHeights; completing it toggles boxBlink.
     */
    private static int[] boxWidths;
    private static int[] boxHeights;
    private static boolean boxBlink;
    private static boolean boxLocked;
    /**
     * Progress into cheatCodeF, whose completion opens the level picker.
     */
    private static int boxIndex;
    private static int[] cheatCodeF;
    /**
     * Level highlighted in the picker, kept within 0 to Level.maxLevel inclusive.
     */
    private static int menuCursor;
    private static boolean menuOpen2;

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
                    int key = GameCanvas.lastKey();
                    // Once cheatCodeF is completed, keys drive the level picker instead of the
                    // sequence matching.
                    if (menuOpen2) {
                        // Key 7 moves the cursor down, stopping at 0; key 9 moves it up, stopping
                        // at Level.maxLevel; key 13 confirms.
                        if (key == 7) {
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 0;
                            }
                        } else {
                            if (key == 9) {
                                menuCursor++;
                                if (menuCursor >= Level.maxLevel) {
                                    menuCursor = Level.maxLevel;
                                }
                            } else if (key == 13) {
                                // Confirming the level already in play does nothing, and the
                                // picker stays open.
                                if (Level.current != menuCursor) {
                                    // Before switching, alerts are cleared, the old level's
                                    // enemies are despawned and progress is zeroed; switchLevel
                                    // receives the old index because Level.current is updated only
                                    // after it.
                                    for (int i = 0; i < alertedCount; i++) {
                                        alertedEntities[i].alertTimer = 0;
                                    }
                                    for (int i = 0; i < enemyCount2; i++) {
                                        if (enemyList[i].levelIndex == Level.current) {
                                            enemyList[i].despawn();
                                        }
                                    }
                                    for (int i = 0; i < Level.progress.length; i++) {
                                        Level.progress[i] = 0;
                                    }
                                    Unit.switchLevel(Level.current, menuCursor);
                                    Level.current = menuCursor;
                                    menuOpen2 = false;
                                }
                            }
                        }
                    } else {
                        // Each sequence advances on a matching key and restarts on any other key;
                        // -1 means no key this frame and keeps progress. For example, with a
                        // three-key sequence, the third match runs its action and sets the step
                        // back to 0.
                        if (key == cheatCodeA[cheatStepA]) {
                            cheatStepA++;
                            if (cheatStepA == cheatCodeA.length) {
                                cheatStepA = 0;
                                startLevel();
                                // Breaking out of the label stops the sequences below from reading
                                // the same key this frame.
                                break cheats;
                            }
                        } else if (key != -1) {
                            cheatStepA = 0;
                        }
                        if (key == cheatCodeB[cheatStepB]) {
                            cheatStepB++;
                            if (cheatStepB == cheatCodeB.length) {
                                cheatStepB = 0;
                                // Adds 20000 gold, sets ammoA to -999 and fills slots 0 and 3.
                                gold += 20000;
                                ammoA = -999;
                                fillSlot(0);
                                fillSlot(3);
                                break cheats;
                            }
                        } else if (key != -1) {
                            cheatStepB = 0;
                        }
                        if (key == cheatCodeC[cheatStepC]) {
                            cheatStepC++;
                            if (cheatStepC == cheatCodeC.length) {
                                cheatStepC = 0;
                                // Switches between the (2, 2) and (0, 1) settings of difficulty
                                // and difficulty2.
                                if (difficulty == 2) {
                                    difficulty2 = 1;
                                    difficulty = 0;
                                } else {
                                    difficulty2 = 2;
                                    difficulty = 2;
                                }
                                break cheats;
                            }
                        } else if (key != -1) {
                            cheatStepC = 0;
                        }
                        if (key == boxWidths[cheatStepD]) {
                            cheatStepD++;
                            if (cheatStepD == boxWidths.length) {
                                // Completing this sequence also restarts the boxHeights sequence;
                                // the boxHeights sequence restarts this one in the same way.
                                cheatStepD = 0;
                                cheatStepE = 0;
                                boxBlink = !boxBlink;
                                break cheats;
                            }
                        } else if (key != -1) {
                            cheatStepD = 0;
                        }
                        if (key == boxHeights[cheatStepE]) {
                            cheatStepE++;
                            if (cheatStepE == boxHeights.length) {
                                cheatStepE = 0;
                                cheatStepD = 0;
                                boxLocked = !boxLocked;
                                break cheats;
                            }
                        } else if (key != -1) {
                            cheatStepE = 0;
                        }
                        // No break follows this sequence, because it is the last one checked.
                        if (key == cheatCodeF[boxIndex]) {
                            boxIndex++;
                            if (boxIndex == cheatCodeF.length) {
                                boxIndex = 0;
                                menuOpen2 = true;
                            }
                        } else if (key != -1) {
                            boxIndex = 0;
                        }
                    }
                }
            }
            // All per-frame lists and counters restart from zero before the tick loop fills them
            // again.
            actorCount2 = 0;
            candidateCount = 0;
            alertedCount = 0;
            effectTimer = 0;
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
                    // actors2 stays sorted by layer, then by y
                    if (flag != 0 && actorCount2 < 199) {
                        int pos = 0;
                        while (true) {
                            if (pos >= actorCount2) {
                                insertAt(actors2, unit, actorCount2, actorCount2);
                                actorCount2++;
                                break;
                            }
                            if (((unit.layer == actors2[pos].layer) && unit.posY <= actors2[pos].posY) || (unit.layer < actors2[pos].layer)) {
                                insertAt(actors2, unit, pos, actorCount2);
                                actorCount2++;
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
                        if (candidate != 0 && candidateCount < 399) {
                            allUnits[candidateCount] = unit;
                            candidateCount++;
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
            for (int i = 0; i < candidateCount; i++) {
                Unit unit;
                (unit = allUnits[i]).think();
                if (isSoldierType(unit)) {
                    effectTimer++;
                }
                if (unit.type == 18) {
                    archerCount++;
                }
            }
            // Enemies stay frozen while autoFireOn is set.
            if (!autoFireOn) {
                for (int i = 0; i < enemyCount2; i++) {
                    enemyList[i].update();
                }
            }
            // Charge rises by one per frame until it reaches chargeMax.
            if (Unit.charge < Unit.chargeMax) {
                Unit.charge++;
            }
            purgeDead(false);
            // In buildPhase 1, key 16 revives the hero once elapsedTicks reaches continueCount. It
            // also restarts the count, shakes the screen, clears autoFireOn and resets the round.
            if (GameCanvas.lastKey() == 16 && buildPhase == 1 && elapsedTicks >= continueCount) {
                elapsedTicks = 0;
                hero.revive();
                initShake(1000, 5, 5, 40);
                autoFireOn = false;
                resetRound(true);
                bannerTimer = -1;
            }
            int pressed;
            // Key 16 enters hero mode 5 only during fightPhase 1 in phase 4 with exits left, and
            // leaves mode 5 when pressed again. Key 18 also leaves mode 5 and restores the hint
            // that matches autoFireOn.
            if ((pressed = GameCanvas.lastKey()) == 16) {
                if (fightPhase == 1 && exitCount > 0 && hero.mode == 0 && phase == 4) {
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
                if (autoFireOn) {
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
                // Counts slots in use; for example, pathY {3, -1, 5} gives 2.
                int count = 0;
                for (int i = 0; i < pathY.length; i++) {
                    if (pathY[i] != -1) {
                        count++;
                    }
                }
                builtCount = count;
                phaseSwitch:
                switch (phase) {
                    case 5:
                        // Phase 5 picks once per entry, then waits for buttonA's animation before
                        // moving on.
                        if (buildTimer == 0 && inWater) {
                            buildType = 0;
                            hero.halt();
                            buildTimer = 18;
                            buttonA.setSprite(sprites[10]);
                            // Shifting by 8 gives pixels, as with scrollX elsewhere, and dividing
                            // by 24 gives the cell; for example, posX 12800 gives pixel 50 and
                            // cell 2.
                            int cellX = (hero.posX >> 8) / 24;
                            int cellY = (hero.posY >> 8) / 24;
                            int i = 0;
                            Unit picked = null;
                            while (i < actorCount2) {
                                // Only types below 201 are considered, apart from 4, 40 and 41. A
                                // type 28 unit's area also reaches the cell above and to its left.
                                if (actors2[i] != null && actors2[i].type < 201 && actors2[i].type != 4 && actors2[i].type != 40 && actors2[i].type != 41) {
                                    int[] area = new int[4];
                                    if (actors2[i].type == 28) {
                                        area[0] = ((actors2[i].posX >> 8) / 24) - 1;
                                        area[1] = ((actors2[i].posY >> 8) / 24) - 1;
                                        area[2] = area[0] + 1;
                                        area[3] = area[1] + 1;
                                    } else {
                                        area[0] = (actors2[i].posX >> 8) / 24;
                                        area[1] = (actors2[i].posY >> 8) / 24;
                                        area[2] = area[0];
                                        area[3] = area[1];
                                    }
                                    // picked keeps the last matching unit even when it is neither
                                    // soldier nor worker; the scan stops early only on those two
                                    // kinds.
                                    if (Unit.containsCell(cellX, cellY, area)) {
                                        if (isSoldierType(picked = actors2[i])) {
                                            break;
                                        } else if (isWorkerType(picked)) {
                                            break;
                                        }
                                    }
                                }
                                i++;
                            }
                            activeSprite = picked;
                            // A soldier with params[5] equal to 1 only resets the round. An empty
                            // pick, a unit with flag 512, or types 23, 37 or 26 off tile 16 leads
                            // to the build menu. A worker on tile 16 leads to the spawn menu, and
                            // another soldier to the upgrade menu.
                            if (activeSprite == null || !isSoldierType(activeSprite) || activeSprite.params[5] != 1) {
                                if ((activeSprite == null || activeSprite != null && (activeSprite.flags & 512) != 0 || activeSprite.type == 23 || activeSprite.type == 37 || activeSprite.type == 26) && tileUnderPlayer() != 16) {
                                    enemyWaveActive = true;
                                    activeSprite = null;
                                    // Without autoMove, an empty pick just resets instead of
                                    // opening the build menu.
                                    if (!autoMove) {
                                        resetRound(true);
                                    } else {
                                        blockedFlags[1] = true;
                                        loadStage = 7;
                                        phase = 7;
                                        busy = true;
                                        setHints(8, 53, true);
                                        // The cursor starts on slot 0 if that slot is affordable,
                                        // otherwise on the cancel entry.
                                        if (!hasEnoughGold(false, 0)) {
                                            cursorIndex2 = builtCount;
                                        } else {
                                            cursorIndex2 = 0;
                                        }
                                        buttonA.play(51, 1);
                                        for (int slot = 0; slot < count; slot++) {
                                            if (hasEnoughGold(false, slot)) {
                                                availableCount++;
                                            }
                                        }
                                    }
                                } else if (activeSprite == null || tileUnderPlayer() == 16 || !isSoldierType(activeSprite)) {
                                    if (activeSprite != null && tileUnderPlayer() == 16) {
                                        if (activeSprite.animator.getState() == 1 || !isWorkerType(activeSprite)) {
                                            resetRound(true);
                                        } else {
                                            // A worker whose params[0] entry in entities is
                                            // already set gets no spawn menu.
                                            if (entities[activeSprite.params[0]] != null) {
                                                resetRound(true);
                                                break phaseSwitch;
                                            } else {
                                                buttonA.play(56, 1);
                                                loadStage = 8;
                                                busy = true;
                                                setHints(8, 53, true);
                                                // The spawn menu has two entries, spawn and cancel,
                                                // and opens with cancel highlighted.
                                                keyIndex = 2;
                                                cursorIndex2 = keyIndex - 1;
                                            }
                                        }
                                    } else {
                                        resetRound(true);
                                    }
                                } else {
                                    buttonA.play(48, 1);
                                    loadStage = 6;
                                    queueFilteredAction(20);
                                    busy = true;
                                    setHints(8, 53, true);
                                    // The upgrade menu opens on entry 1, which leaves the menu.
                                    cursorIndex2 = 1;
                                }
                            } else {
                                resetRound(true);
                            }
                        }
                        // When the pick animation ends, the flow moves to loadStage if the
                        // selection is still open; otherwise the round resets.
                        if (buttonA.isDone()) {
                            if (inWater) {
                                phase = loadStage;
                                break;
                            }
                            resetRound(true);
                        }
                        break;
                    case 6: {
                        if (activeSprite.params[5] == 1) {
                            resetRound(true);
                        }
                        enemyWaveActive = true;
                        // Entry 0 runs doTowerAction(2), entry 1 leaves, and entry 2 runs
                        // doTowerAction(1). maxOption drops to 1 to hide entry 2 when upgradeLevel
                        // is already 2 or the upgrade is unaffordable.
                        int maxOption = 2;
                        if (activeSprite.upgradeLevel != 2) {
                            if (!hasEnoughGold(true, 0)) {
                                maxOption = 1;
                            }
                        } else {
                            maxOption = 1;
                        }
                        if ((GameCanvas.isKeyHit(3) || GameCanvas.isKeyHit(10)) && --cursorIndex2 < 0) {
                            cursorIndex2 = 0;
                        }
                        if ((GameCanvas.isKeyHit(4) || GameCanvas.isKeyHit(12)) && ++cursorIndex2 > maxOption) {
                            cursorIndex2 = maxOption;
                        }
                        if (GameCanvas.isKeyHit(18)) {
                            if (autoFireOn) {
                                setHints(8, 105, true);
                            } else {
                                setHints(8, 102, true);
                            }
                            inWater = false;
                            phase = 5;
                            queueFilteredAction(28);
                        } else if (GameCanvas.isKeyHit(11) || GameCanvas.isKeyHit(5)) {
                            switch (cursorIndex2) {
                                case 0:
                                    doTowerAction(2, activeSprite);
                                    loadStage = 4;
                                    break;
                                case 1:
                                    inWater = false;
                                    phase = 5;
                                    queueFilteredAction(28);
                                    break;
                                case 2:
                                    if (activeSprite.upgradeLevel != 2) {
                                        if (hasEnoughGold(true, 0)) {
                                            activeSprite.active = false;
                                            doTowerAction(1, activeSprite);
                                            loadStage = 4;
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
                        // The assignment in the condition moves phase to loadStage as soon as
                        // buttonA is done and loadStage has changed from 6; resetRound runs only
                        // when that stage is 4.
                        if (buttonA.isDone() && loadStage != 6 && (phase = loadStage) == 4) {
                            resetRound(true);
                        }
                        if (buttonA.isDone() && loadStage != 6 && (phase = loadStage) == 4) {
                            resetRound(true);
                        }
                        break;
                    }
                    case 7:
                        availableCount = 0;
                        for (int i = 0; i < pathY.length; i++) {
                            if (pathY[i] != -1) {
                                availableCount++;
                            }
                        }
                        // The build menu reads keys only while no unit is picked.
                        if (activeSprite == null) {
                            if (availableCount > builtCount) {
                                // Entries 0 to builtCount form the first page, where builtCount is
                                // cancel; higher indices form the second page. Key 14 or touch 2
                                // jumps forward by builtCount + 1, and key 8 or touch 1 jumps
                                // back; for example, builtCount 3 moves the cursor from 1 to 5.
                                if (cursorIndex2 <= builtCount && (GameCanvas.isKeyHit(14) || GameCanvas.isTouchHit(2))) {
                                    if (availableCount > builtCount) {
                                        cursorIndex2 += builtCount + 1;
                                        if (cursorIndex2 > pathY.length) {
                                            cursorIndex2 = pathY.length;
                                        }
                                    } else {
                                        cursorIndex2 = backIndex;
                                    }
                                } else if (cursorIndex2 > builtCount && (GameCanvas.isKeyHit(8) || GameCanvas.isTouchHit(1))) {
                                    cursorIndex2 -= builtCount + 1;
                                }
                            }
                            // Moving right wraps around and skips unaffordable slots. The loop
                            // always ends, because the cancel entry builtCount stops it.
                            if (GameCanvas.isKeyHit(12) || GameCanvas.isTouchHit(4)) {
                                if (cursorIndex2 <= builtCount) {
                                    if (++cursorIndex2 > builtCount) {
                                        cursorIndex2 = 0;
                                    }
                                    while (cursorIndex2 != builtCount && !hasEnoughGold(false, cursorIndex2)) {
                                        if (++cursorIndex2 > builtCount) {
                                            cursorIndex2 = 0;
                                        }
                                    }
                                    // A cursor past the last available slot snaps back to cancel.
                                    if (cursorIndex2 > (availableCount - 1 >= builtCount ? builtCount - 1 : availableCount - 1)) {
                                        cursorIndex2 = builtCount;
                                    }
                                } else if (cursorIndex2 > builtCount) {
                                    if (++cursorIndex2 > backIndex) {
                                        cursorIndex2 = builtCount + 1;
                                    }
                                    if (cursorIndex2 > pathY.length) {
                                        cursorIndex2 = backIndex;
                                    }
                                    if (cursorIndex2 > availableCount) {
                                        cursorIndex2 = backIndex;
                                    }
                                }
                            }
                            // Moving left mirrors moving right: it wraps to the cancel entry and
                            // skips unaffordable slots.
                            if (GameCanvas.isKeyHit(10) || GameCanvas.isTouchHit(3)) {
                                if (cursorIndex2 <= builtCount) {
                                    if (--cursorIndex2 < 0) {
                                        cursorIndex2 = builtCount;
                                    }
                                    while (cursorIndex2 != builtCount && !hasEnoughGold(false, cursorIndex2)) {
                                        if (--cursorIndex2 < 0) {
                                            cursorIndex2 = builtCount;
                                        }
                                    }
                                } else if (cursorIndex2 > builtCount) {
                                    if (--cursorIndex2 >= builtCount + 1) {
                                        if (cursorIndex2 > availableCount) {
                                            cursorIndex2 = availableCount > builtCount ? availableCount : backIndex;
                                        }
                                    } else {
                                        cursorIndex2 = backIndex;
                                    }
                                }
                            }
                            // Cancel entries leave buildType at 0, so phase 9 builds only a type
                            // taken from pathY.
                            if (cursorIndex2 != builtCount && cursorIndex2 != backIndex) {
                                buildType = pathY[cursorIndex2];
                            } else {
                                buildType = 0;
                            }
                            if (GameCanvas.isKeyHit(18)) {
                                if (autoFireOn) {
                                    setHints(8, 105, true);
                                } else {
                                    setHints(8, 102, true);
                                }
                                queueFilteredAction(28);
                                loadStage = 4;
                                buttonA.play(53, 1);
                                break;
                            }
                            // Confirming on a cancel entry closes the menu like key 18; any other
                            // entry moves to phase 9.
                            if (GameCanvas.isKeyHit(11) || GameCanvas.isKeyHit(5)) {
                                if (cursorIndex2 == builtCount || cursorIndex2 == backIndex) {
                                    queueFilteredAction(28);
                                    loadStage = 4;
                                    buttonA.play(53, 1);
                                    break;
                                }
                                phase = 9;
                            }
                            if (buttonA.isDone() && loadStage != 7 && (phase = loadStage) == 4) {
                                resetRound(true);
                            }
                            // The cursor is hidden only when a cancel entry is highlighted or the
                            // menu is closing.
                            if (cursorIndex2 != builtCount && cursorIndex2 != backIndex && loadStage != 4) {
                                break;
                            }
                            cursorVisible = false;
                        }
                        break;
                    case 8:
                        // Both arrow keys wrap between entry 0 and the cancel entry at keyIndex -
                        // 1.
                        if ((GameCanvas.isKeyHit(10) || GameCanvas.isTouchHit(3)) && --cursorIndex2 < 0) {
                            cursorIndex2 = keyIndex - 1;
                        }
                        if ((GameCanvas.isKeyHit(12) || GameCanvas.isTouchHit(4)) && ++cursorIndex2 > keyIndex - 1) {
                            cursorIndex2 = 0;
                        }
                        // With less than 50 gold, or with the picked unit's animator in state 1,
                        // the cursor is forced onto cancel.
                        if (gold < 50 || activeSprite.animator.getState() == 1) {
                            cursorIndex2 = keyIndex - 1;
                        }
                        if (GameCanvas.isKeyHit(18)) {
                            if (autoFireOn) {
                                setHints(8, 105, true);
                            } else {
                                setHints(8, 102, true);
                            }
                            queueFilteredAction(28);
                            resetRound(true);
                            break;
                        }
                        if (!GameCanvas.isKeyHit(11) && !GameCanvas.isKeyHit(5)) {
                            break;
                        }
                        // Confirming spawn creates a type 27 unit at the base for 50 gold; every
                        // confirm then resets the round.
                        if (cursorIndex2 != keyIndex - 1 && gold >= 50 && activeSprite.animator.getState() != 1) {
                            Unit.spawn(27, base.posX, base.posY, base, activeSprite);
                            gold -= 50;
                        } else {
                            queueFilteredAction(28);
                        }
                        resetRound(true);
                        break;
                    // Resets the round first, then builds the buildType chosen in phase 7 through
                    // the hero.
                    case 9:
                        resetRound(true);
                        doTowerAction(0, hero);
                        break;
                    default:
                        break;
                }
            }

            // Panels advance by frameDelta every frame; buttonA advances only once it has a
            // sprite.
            if (buttonA != null && buttonA.getSprite() != null) {
                buttonA.update(GameCanvas.frameDelta);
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

            if (!autoFireOn) {
                // State 0 arms a 2500 ms countdown and moves to state 2, which counts down to -1.
                // The direction banner is armed only after the first level.
                switch (introState) {
                    case 0:
                        introState = 2;
                        blockTimer = 2500;
                        animTimer = 0;
                        if (Level.current > 0) {
                            directionTimer = Screen.SCREEN_WIDTH;
                        }
                        break;
                    case 2:
                        if (blockTimer >= 0) {
                            blockTimer -= GameCanvas.frameDelta;
                            if (blockTimer <= 0) {
                                blockTimer = -1;
                                introState = -1;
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
                if (directionTimer != -1 && Level.current > 0) {
                    if (!directionFlip) {
                        directionTimer -= 15;
                        if (directionTimer < 400) {
                            directionTimer = 400;
                            directionFlip = true;
                        }
                    } else {
                        directionTimer += 15;
                        if (directionTimer > Screen.SCREEN_WIDTH) {
                            directionTimer = -1;
                            directionFlip = false;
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

            int lastKey = GameCanvas.lastKey();
            // Key 6 flips difficulty2 between 1 and 2, but only while difficulty is 2.
            if (difficulty == 2 && lastKey == 6) {
                difficulty2 = (difficulty2 == 1) ? 2 : 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In hero mode 0, the first actor whose hitArea contains the pointer is grabbed. The pointer
     * is moved into map pixels with panel 0's origin and the scroll. Grabbing copies hero params 2
     * and 3 into the actor's params 9 and 10 and marks its params[11] listed map cells with 8.
     * With no grab, autoMove is updated and the selection flow may start.
     */
    static void updateHoverTarget() {
        boolean grabbed = false;
        if (hero.mode == 0 && actorCount > 0) {
            for (int i = 0; i < actorCount; i++) {
                int dx = Unit.pointerX - Panel.originX(0);
                int dy = Unit.pointerY - Panel.originY(0);
                if (hasInCell(dx + (scrollX >> 8), dy + (scrollY >> 8), actors[i].hitArea)) {
                    hero.mode = 4;
                    cursorSprite2 = actors[i];
                    actors[i].params[9] = hero.params[2];
                    actors[i].params[10] = hero.params[3];
                    int len = cursorSprite2.params[11];
                    for (int ox = 0; ox < len; ox++) {
                        mapCells[cursorSprite2.params[ox]] = 8;
                    }
                    grabbed = true;
                    break;
                }
            }
        }
        if (!grabbed) {
            if (isBlocked2(tileUnderPlayer()) && isBlocked()) {
                autoMove = true;
            } else {
                autoMove = false;
            }
            // Phase 5 starts only once per selection, because inWater stays true until a menu
            // clears it.
            if (!inWater && (isBlocked2(tileUnderPlayer()) || tileUnderPlayer() == 4 || tileUnderPlayer() == 16)) {
                phase = 5;
                buildTimer = 0;
                inWater = true;
            }
        }
    }

    /**
     * A build checks Table.costs at pathY[idx]. An upgrade checks index (1 + upgradeLevel) * 6 +
     * kind; for example, level 0 and kind 2 read cost 8. Gold equal to the cost is enough.
     */
    private static boolean hasEnoughGold(boolean upgrade, int idx) {
        if (!upgrade) {
            if (gold >= Table.costs[pathY[idx]]) {
                return true;
            }
        } else if (gold >= Table.costs[(1 + activeSprite.upgradeLevel) * 6 + activeSprite.kind]) {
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
     * Soldier types open the upgrade menu in phase 5 and are counted in effectTimer each frame.
     */
    static boolean isSoldierType(Unit unit) {
        if (unit.type == 7 || unit.type == 5 || unit.type == 29 || unit.type == 9 || unit.type == 8 || unit.type == 36) {
            return true;
        }
        return false;
    }

    /**
     * Type 28 units occupy a 2x2 area in the phase 5 pick and can open the spawn menu.
     */
    private static boolean isWorkerType(Unit unit) {
        if (unit.type == 28) {
            return true;
        }
        return false;
    }

}
