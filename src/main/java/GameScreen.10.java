// Game screen: overlay and HUD painting, wave countdown, build/upgrade/sell commands,
// placement checks and camera scrolling.
public final class GameScreen extends GameCanvas implements Screen, Updatable, Updatable2 {
    public static int level;
    public static int phase;
    public static boolean autoFireOn;
    private static boolean busy;
    private static int[] blockedIds = null;
    private static int difficulty;
    private static int[][][] tileGrid;
    private static boolean[][] spriteVisible;
    private static int[][] animTable;
    public static final int[] normalEnabled;
    private static int[][] buildingIcons;
    private static byte[] saveData;
    private static int[] cooldowns;
    private static int buildTimer;
    private static boolean inWater;
    public static Unit activeSprite;
    private static boolean[] blockedFlags;
    private static int menuCursor;
    private static int buildType;
    private static int[] gemSlots;
    private static int[] pathX;
    public static int activeCount;
    private static int[][][] cellPositions;
    private static int[] pathY;
    public static boolean selectionActive;
    static int animTimer;
    public static int bannerTimer;
    private static Unit[] objectPool;
    private static int poolUsed;
    static int scrollX;
    static int scrollY;
    private static int bulletTimer;
    private static int bulletLimit;
    static int[] laneX;
    private static int[] viewBounds;
    static int mapWidth;
    static int mapHeight;
    static byte[] mapCells;
    static byte[] defaultStates;
    static Unit[] enemies;
    static boolean[] channelMuted;
    static int enemyCount3;
    static Unit currentSound;
    static int buildPhase;
    static int fightPhase;
    static int continueCount;
    static int elapsedTicks;
    static int exitCount;
    static boolean canPlace;
    static boolean rightPressed;
    static int countdownMs;
    public static Unit hero;
    private static boolean enemyWaveActive;
    private static int menuFont;
    private static boolean menuOpen;
    private static boolean menuClosing;
    private static Panel activePanel;
    private static Panel buttonD;
    private static Panel buttonE;
    static int introState;
    public static Sprite[] sprites;
    public static Unit[] allUnits;
    public static int candidateCount;
    private static Unit[] actors2;
    private static int actorCount2;
    public static Unit[] actors;
    public static int actorCount;
    private static int gold;
    public static int ammoA;
    public static int ammoB;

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
        buildTimer = 0;
        inWater = false;
        blockedFlags[1] = true;
        activePanel = null;
        menuCursor = 0;
        selectionActive = false;
        // Hints are set only when the reset comes from the player. With auto-fire on, hint 5 is
        // chosen only outside level 19, on Level.current 0, with at least one active unit;
        // otherwise hint 105 is used. With auto-fire off, hint 102 is always used.
        if (byPlayer) {
            if (autoFireOn) {
                if (level != 19 && Level.current == 0 && activeCount > 0) {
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
     * First it draws an edge arrow for each enemy whose channelMuted entry is set. Then, unless
     * this is Level.current 0 with no active units, it draws a banner with the level number and
     * one icon for each enemy kind in that level.
     */
    private void paintOverlay() {
        switch (introState) {
            case 2: {
                int i, x2, y2;
                for (i = 0; i < enemyCount3; i++) {
                    if (channelMuted[i]) {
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
                        sprites[10].drawFrame(graphics, 40 + ((((angleOf(x2 - enemies[i].screenX, y2 - enemies[i].screenY) + (fullAngle >> 4)) << 3) / fullAngle + 6) % 8 << 1) + ((frameCount % 2 != 0 && !autoFireOn) ? 1 : 0), x2, y2, 0);
                    }
                }
                if (Level.current == 0 && activeCount <= 0) {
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
                for (int i2 = 0; i2 < 10; i2++) {
                    if (Level.enemyKinds[Level.current][i2]) {
                        count++;
                    }
                }
                int i3 = 0;
                // Icons are 25 px wide with 15 px gaps, a 40 px step. For 3 kinds the row is
                // 3*25+15*2 = 105 px wide and starts 52 px left of centre.
                int startX = (SCREEN_WIDTH >> 1) - (count * 25 + 15 * (count - 1)) / 2;
                for (int i2 = 0; i2 < 10; i2++) {
                    if (Level.enemyKinds[Level.current][i2]) {
                        sprites[10].drawFrame(graphics, 29 + i2, startX + i3 * 40, 51, 0);
                        i3++;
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
                for (int i4 = 0; i4 < 5; i4++) {
                    drawRect(i4, i4 + 28, HUD_WIDTH - i4 * 2, 53 - i4 * 2);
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
                if (!autoFireOn || activeCount > 0) {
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
            int distant;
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
            } else if (fightPhase != 0 && exitCount > 0) {
                setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                sprites[10].drawFrame(graphics, 83, 0, 0, 0);
                sprites[3].setFontStyle(0);
                sprites[3].drawString(graphics, exitCount + "", 37, 86, 40);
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
                    distant = hero.cellX() * 24 + 12 - (scrollX >> 8);
                    int top = hero.cellY() * 24 + 12 - (scrollY >> 8);
                    int number = 7;
                    canPlace = true;
                    int[] cell = new int[4];
                    int[] rect = new int[4];
                    currentSound.anim.sprite.getFrameRect(rect,
                            currentSound.anim.frame(),
                            0,
                            currentSound.posX >> 8,
                            currentSound.posY >> 8,
                            0);
                    // The currentSound frame rectangle is shrunk by 60 px at the top and the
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
                    // per isPathClear. canPlace records the result for the build command.
                    // Animation 7 or 8 shows it.
                    if (!isWalkableTile(tileUnderPlayer()) && tileUnderPlayer() != 2 || tileUnderPlayer() == 1
                            || Unit.overlaps(cell, rect) || !isPathClear(hero.cellX(), hero.cellY())) {
                        canPlace = false;
                        number = 8;
                    }
                    sprites[43].drawAnimation(graphics, number, 0, distant, top, 0);
                }
            }
        } else {
            int count;
            if (showSellPanel()) {
                if (buildPhase != 0) {
                    count = 0;
                    // The loop stops at the first soldier found, so count works only as a 0 or 1
                    // flag saying whether any soldier exists.
                    for (int i = 0; i < candidateCount; i++) {
                        if (isSoldierType(allUnits[i])) {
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
     * When ammoB is positive, a 10 px frame is drawn around the screen. Even values draw it yellow
     * shifted by -1 px; odd values draw it red, with font style 1, shifted by +1 px. The text
     * drawn afterwards uses the same offset, so the two alternate together.
     */
    private static void paintWaveCountdown() {
        int xo = 0;
        sprites[2].setFontStyle(0);
        if (ammoB > 0) {
            if (ammoB % 2 == 0) {
                graphics.setColor(0xFFD200);
                xo = -1;
            } else {
                sprites[2].setFontStyle(1);
                graphics.setColor(0xff0000);
                xo = 1;
            }
            for (int i = 0; i < 10; i++) {
                drawRect(i + 0, i + xo, SCREEN_WIDTH - (i << 1), SCREEN_HEIGHT - ((i - xo) << 1));
            }
        }
        Sprite.textShadow = true;
        Sprite.setTextEffect(0, 0, 1, 0, true);

        // Shows 20 minus ammoA, for example 5 when ammoA is 15. Single-digit values are placed 2
        // px further left than two-digit ones.
        if (20 - ammoA < 10) {
            sprites[2].drawString(graphics, (20 - ammoA) + "", 150 + ((SCREEN_WIDTH - 6 + xo) >> 1), xo + 14, 10);
        } else {
            sprites[2].drawString(graphics, (20 - ammoA) + "", 150 + ((SCREEN_WIDTH - 2 + xo) >> 1), xo + 14, 10);
        }
        Sprite.textShadow = false;
    }

    /**
     * GameData.values holds six entries per row, one for each kind. Row 0 is the build price and
     * row i is the price of upgrade i. The refund is 70% of the base price plus every upgrade
     * bought, rounded down. For example, 100 + 50 for one upgrade gives 105. It reads
     * activeSprite, not a parameter.
     */
    private static int calcSellValue() {
        int originalPrice = 0 + GameData.values[activeSprite.kind];
        for (int i = 1; i < 1 + activeSprite.upgradeLevel; i++) {
            originalPrice += GameData.values[activeSprite.kind + 6 * i];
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
                if (tileUnderPlayer() == 1) {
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
                queueFilteredAction(21);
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
                queueFilteredAction(22);
                busy = false;
                refreshAround(target);
                break;
            case 2:
                if (!isSoldierType(target)) {
                    return;
                }
                refreshAround(target);

                // Gold is credited only when selling the active sprite, because calcSellValue
                // prices activeSprite rather than target.
                if (target == activeSprite) {
                    gold += calcSellValue();
                    queueFilteredAction(19);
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
            for (i = 0; i < candidateCount; i++) {
                if (allUnits[i].type == 38) {
                    int w = 0;
                    switch (action) {
                        case 0:
                            if (allUnits[i].state == 0) {
                                w = 1;
                            }
                            break;
                        case 2:
                            if (allUnits[i].reach != null && (allUnits[i].target == null || (allUnits[i].target.flags & 0x2000) == 0)) {
                                break;
                            }
                            w = 1;
                            break;
                    }
                    if (w != 0) {
                        allUnits[i].target = null;
                        allUnits[i].state = 0;
                    }
                } else if (allUnits[i] != null && ((allUnits[i].flags & 0x200) != 0 || allUnits[i].type == 0 && !allUnits[i].isBusy())) {
                    if (allUnits[i].target == currentSound) {
                        if (!allUnits[i].reach.contains(hero.cellIndex())) {
                            continue;
                        }
                        allUnits[i].flags = (allUnits[i].flags | 0x8000);
                    } else if (allUnits[i].target.type == 33) {
                        if (Unit.isEngaged(allUnits[i].target) || allUnits[i].reach.contains(hero.cellIndex())) {
                            allUnits[i].flags = (allUnits[i].flags | 0x8000);
                        }
                    } else {
                        continue;
                    }
                    objectPool[poolUsed] = allUnits[i];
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
        if ((action != 2 && activeSprite != null) || (action == 2 && activeSprite != null && activeSprite == target)) {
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
    private static boolean isPathClear(int x, int j) {
        for (int i = 0; i < actorCount2; i++) {
            if (actors2[i] != null && actors2[i].type < 201 && actors2[i].type != 4 && actors2[i].type != 28) {
                // A type 1 actor blocks a rectangle from two cells left to two cells right, and
                // one cell above to one cell below, of its own cell. An actor at cell (10, 5)
                // gives [8, 4, 12, 6].
                if (actors2[i].type == 1) {
                    int[] rect = new int[4];
                    rect[0] = (actors2[i].posX >> 8) / 24;
                    rect[1] = (actors2[i].posY >> 8) / 24;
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
                    rect[0] = (actors2[i].posX >> 8) / 24;
                    rect[1] = (actors2[i].posY >> 8) / 24;
                    rect[2] = rect[0];
                    rect[3] = rect[1];
                    if (Unit.inRect(x, j, rect)) {
                        Unit cannon = actors2[i];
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
        for (int i = 0; i < actorCount2; i++) {
            Unit actor = actors2[i];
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
     * layers and refreshes laneX and viewBounds, so it must run before anything that reads them
     * this frame. scrollX and scrollY are fixed point with 8 fractional bits.
     */
    static void updateScroll() {
        // A pending enemy wave arms smooth panning on both axes once. Each axis's flag is cleared
        // as soon as its panning condition fails.
        if (enemyWaveActive) {
            menuOpen = true;
            menuClosing = true;
            enemyWaveActive = false;
        }
        // offX and offY are the focus's offset in pixels from a point 6 px left of and above the
        // screen centre. Panning moves menuFont pixels per call and stops within 12 px of that
        // point.
        int offX = Unit.focusX - (scrollX >> 8) - (SCREEN_WIDTH - 12 >> 1);
        int offY = Unit.focusY - (scrollY >> 8) - (SCREEN_HEIGHT - 12 >> 1);
        if (Unit.focusX > offX && Unit.focusX < bulletTimer + 12 - offX && ((12 <= offX) || (offX <= -12)) && menuOpen) {
            if (offX > 0) {
                scrollX += (menuFont << 8);
            }
            if (offX < 0) {
                scrollX -= (menuFont << 8);
            }
        } else {
            menuOpen = false;
        }
        if (Unit.focusY > offY && Unit.focusY < bulletLimit - 12 - offY && ((12 <= offY) || (offY <= -12)) && menuClosing) {
            if (offY > 0) {
                scrollY += (menuFont << 8);
            }
            if (offY < 0) {
                scrollY -= (menuFont << 8);
            }
        } else {
            menuClosing = false;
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
        // Limits the camera to the map size held in bulletTimer and bulletLimit, in pixels, minus
        // one screen.
        scrollX = clamp(scrollX, 0, (bulletTimer - SCREEN_WIDTH) << 8);
        scrollY = clamp(scrollY, 0, (bulletLimit - SCREEN_HEIGHT) << 8);
        updateShake();
        Panel.setLayerOffset(0, scrollX >> 8, scrollY >> 8);
        Panel.setLayerOffset(1, scrollX >> 8, scrollY >> 8);
        // laneX holds the visible rectangle in fixed point as left, top, right, bottom.
        laneX[0] = scrollX;
        laneX[1] = scrollY;
        laneX[2] = scrollX + (SCREEN_WIDTH << 8);
        laneX[3] = scrollY + (SCREEN_HEIGHT << 8);
        // viewBounds is the visible rectangle grown on every side by 70% of the screen width; the
        // vertical sides use the width too. On a 240 px screen the margin is 168 px, which is
        // 43008 in fixed point.
        viewBounds[0] = (scrollX - ((SCREEN_WIDTH << 8) * 70 / 100));
        viewBounds[1] = (scrollY - ((SCREEN_WIDTH << 8) * 70 / 100));
        viewBounds[2] = (scrollX + (SCREEN_WIDTH << 8) + ((SCREEN_WIDTH << 8) * 70 / 100));
        viewBounds[3] = (scrollY + (SCREEN_HEIGHT << 8) + ((SCREEN_WIDTH << 8) * 70 / 100));
    }

}
