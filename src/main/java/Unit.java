import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map. Positions are pixels << 8 and a cell is 24 pixels. One class serves every
 * type, switching on `type`:
 * 4 the cursor (the hero: moved by the player, picks a cell for the build and tower menus),
 * 1 the castle the enemies walk to, 2 an enemy spawn point,
 * 7, 8, 9, 5, 29, 36 the towers of build kinds 0..5, which shoot the nearest enemy in range,
 * 12, 13, 20, 24, 26, 32, 34, 35, 38, 42 the enemies of kinds 0..9, which walk a Path to the castle,
 * 28 a building that sends out a guard (27) for gold, 40 a platform towers stand on,
 * 39 a trap marker placed with the special power, 17 a cannon on a cell of a building,
 * 15 a shot, 22 a hit flash, and from 201 the map layers.
 * Level records (type-16 and type-80 aside) are {type, id, cell x, cell y, ...}: the castle adds
 * its limit, a building its guard slot and subtype, a platform its cell count and cell indices.
 */
public class Unit {
    static final int[] TOWER_TYPES = {7, 8, 9, 5, 29, 36};
    static final int[] TOWER_SPRITES = {14, 15, 16, 18, 19, 39};
    static final int[] ENEMY_SPRITES = {20, 21, 25, 28, 31, 35, 36, 47, 38, 42};

    public static int[] scaledStats = new int[10];
    public static Unit selected;
    /** Frame in sprites[17] of the build cursor of each build kind. */
    public static int[] cursorFrames = {8, 9, 10, 11, 12, 13};
    public static int focusX;
    public static int focusY;
    /** Touch position; there is no touch input, so it stays off the map. */
    public static int pointerX = -100000;
    public static int pointerY = -100000;
    public static int charge;
    public static int chargeMax;
    public static int closestDistance;
    public static boolean inputEnabled = true;
    public static int listRows;
    public static int listOffset;

    public int type;
    public int typeId;
    public int id = -1;
    public int flags;
    public int layer;
    public int posX;
    public int posY;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    public Unit target;
    public Unit linked;
    public Path reach;
    public Path path;
    public int[] params = new int[12];
    public int[] properties = new int[1];
    public int[] stats = new int[8];
    public int kind;
    public int variant;
    public int defenderType;
    public int upgradeLevel;
    public int level;
    public int grade;
    public boolean active;
    public boolean attached;
    public int state;
    public int mode;
    public int subMode;
    public int moveX;
    public int moveY;
    public int health;
    public int limit;
    public int row;
    public int groupId;
    public int alertTimer;
    public int[] hitArea = new int[4];
    public int[] bounds = hitArea;
    public Unit[] slots = new Unit[0];
    public UnitData data = new UnitData();
    public Panel anim;
    public Panel animation;
    public Panel animator;

    /** Milliseconds to the next shot, hit or spawn. */
    int timer;
    /** Milliseconds left for guards, shots and flashes. */
    int life;
    /** Pixels a second. */
    int speed;
    int maxHealth;
    int damage;
    /** The path node walked to. */
    int step;
    /** Starting cell of a level-placed unit. */
    int homeX;
    int homeY;
    /** Upgrade level whose base is drawn under a tower, -1 for none yet. */
    int baseShown = -1;

    public Unit() {
    }

    /** A unit of the type at the centre of a cell, added to the game's units. */
    static Unit make(int type, int cellX, int cellY) {
        Unit u = new Unit();
        u.type = u.typeId = type;
        u.homeX = cellX;
        u.homeY = cellY;
        u.moveTo((cellX * 24 + 12) << 8, (cellY * 24 + 12) << 8);
        GameScreen.addObject(u);
        return u;
    }

    void moveTo(int px, int py) {
        posX = x = px;
        posY = y = py;
    }

    static Panel animOf(int sprite) {
        Panel p = new Panel();
        p.setSprite(GameScreen.sprites[sprite]);
        p.play(0, -1);
        return p;
    }

    // ---- creation

    /** A tower of build kind buildType on a cell; the caller pays for it and marks the cell. */
    public static Unit create(int type, int cellIndex, Object owner, int buildType) {
        Unit u = make(type, cellIndex % GameScreen.mapWidth, cellIndex / GameScreen.mapWidth);
        u.kind = u.variant = u.defenderType = buildType;
        u.flags = 0x100 | 0x2000 | 0x4 | 0x8;
        u.layer = 1;
        u.upgradeLevel = 0;
        u.params[0] = GameData.values[buildType + 6 * 8] << 8;
        u.params[3] = GameData.values[buildType + 6 * 4];
        u.refreshStats();
        return u;
    }

    /** A guard sent out by a type-28 building, in the building's guard slot. */
    public static void spawn(int type, int x, int y, Unit owner, Unit link) {
        Unit u = make(type, 0, 0);
        u.moveTo(x, y);
        u.flags = 0x4 | 0x8;
        u.layer = 2;
        u.health = 100;
        u.speed = 50;
        u.damage = 15;
        u.life = 20000;
        u.linked = link;
        u.data.values[0] = link.params[0];
        GameScreen.entities[link.params[0]] = u;
        GameScreen.guardCount++;
        link.animator.play(1, 1);
    }

    /** A restored cell unit: a cannon (17) of a building, or a trap marker (39). */
    public static void spawnAtCell(int type, int cellIndex, Unit owner, int arg) {
        Unit u = make(type, cellIndex % GameScreen.mapWidth, cellIndex / GameScreen.mapWidth);
        u.flags = 0x4 | 0x8;
        u.linked = owner;
        // a cannon shoots like a tower (range params[0], damage params[3]); a trap hurts what steps on it
        u.params[0] = 70 << 8;
        u.params[3] = u.damage = type == 17 ? 20 : 40;
    }

    /** A saved tower placed again, at its saved upgrade level. */
    public static void placeDefender(int typeId, int tileX, int tileY, int defenderType, int grade, int v16, int v8) {
        int cell = tileX + tileY * GameScreen.mapWidth;
        Unit u = create(typeId, cell, null, defenderType);
        if (GameScreen.mapCells[cell] == 1) {
            u.attachToPlatform(cell);
        }
        GameScreen.mapCells[cell] = 4;
        u.upgradeLevel = grade;
        u.params[0] = GameData.values[defenderType + 6 * (8 + grade)] << 8;
        u.params[3] = GameData.values[defenderType + 6 * (4 + grade)];
        u.refreshStats();
        u.stats[6] = v16;
        u.stats[7] = v8;
    }

    void attachToPlatform(int cell) {
        for (int k = 0; k < GameScreen.actorCount; k++) {
            Unit platform = GameScreen.actors[k];
            for (int w = 0; w < platform.params[11]; w++) {
                if (platform.params[w] == cell) {
                    platform.slots[w] = this;
                    attached = true;
                    params[6] = platform.groupId;
                    params[7] = w;
                }
            }
        }
    }

    /** An enemy of a kind, walking from a spawn point to the castle. */
    static void spawnEnemy(int type, int enemyKind, Unit from) {
        Unit u = make(type, from.homeX, from.homeY);
        u.kind = enemyKind;
        u.flags = 0x200 | 0x4 | 0x8;
        u.layer = 2;
        u.health = u.maxHealth = scaledStats[enemyKind];
        u.speed = GameData.enemyStats[20 + enemyKind];
        u.target = GameScreen.castleUnit;
        u.path = u.reach = new Path();
        u.findPath();
        Unit[] enemies = GameScreen.liveEnemies;
        int n = 0;
        for (int i = 0; i < GameScreen.liveEnemyCount; i++) {
            if (!enemies[i].isRemoved()) {
                enemies[n++] = enemies[i];
            }
        }
        if (n < enemies.length) {
            enemies[n++] = u;
        }
        GameScreen.liveEnemyCount = n;
    }

    void findPath() {
        path.find(x >> 8, y >> 8, target.x >> 8, target.y >> 8, this);
        step = 1;
    }

    /** Builds one level object from a record of the level data. */
    public static void loadRecord(short[] record) {
        int type = record[0];
        Unit u = make(type, record[2], record[3]);
        u.id = record[1];
        switch (type) {
            case 4:
                u.flags = 0x4 | 0x8;
                u.layer = 10;
                u.params[2] = record[2];
                u.params[3] = record[3];
                GameScreen.hero = GameScreen.cursorUnit = u;
                break;
            case 1:
                u.flags = 0x8;
                u.limit = GameScreen.stats[0];
                u.anim = u.animation = u.animator = animOf(22);
                GameScreen.castleUnit = GameScreen.base = u;
                GameScreen.progress = 0;
                GameScreen.trapCount = GameScreen.stats[2];
                GameScreen.fightPhase = GameScreen.trapCount > 0 ? 1 : 0;
                GameScreen.continueCount = 1;
                break;
            case 2:
                u.target = GameScreen.castleUnit;
                u.path = u.reach = new Path();
                GameScreen.enemies[GameScreen.spawnPointCount++] = u;
                break;
            case 28:
                // stands on the corner of its 2 x 2 cells
                u.moveTo((record[2] * 24) << 8, (record[3] * 24) << 8);
                u.flags = 0x4 | 0x8;
                u.layer = 1;
                u.params[0] = record[4];
                u.properties[0] = record[5];
                u.anim = u.animation = u.animator = animOf(24);
                GameScreen.defenders[GameScreen.buildingCount++] = u;
                break;
            case 40:
                u.flags = 0x8;
                u.params[11] = record[4];
                u.slots = new Unit[record[4]];
                for (int i = 0; i < record[4]; i++) {
                    u.params[i] = record[5 + i];
                }
                u.groupId = GameScreen.actorCount;
                u.hitArea[0] = u.hitArea[1] = Integer.MAX_VALUE;
                for (int i = 0; i < record[4]; i++) {
                    int cx = u.params[i] % GameScreen.mapWidth * 24;
                    int cy = u.params[i] / GameScreen.mapWidth * 24;
                    u.hitArea[0] = Math.min(u.hitArea[0], cx);
                    u.hitArea[1] = Math.min(u.hitArea[1], cy);
                    u.hitArea[2] = Math.max(u.hitArea[2], cx + 23);
                    u.hitArea[3] = Math.max(u.hitArea[3], cy + 23);
                }
                GameScreen.actors[GameScreen.actorCount++] = u;
                break;
            default:
                break;
        }
    }

    /** The map: ids 201, 203, 205 and 207 draw both layers, which share one image. */
    public static void addMapLayer(int id) {
        Unit u = make(id, 0, 0);
        u.layer = -1;
        u.flags = id % 2 == 1 ? 0x8 : 0;
    }

    // ---- level-wide state

    /** Resets the shared unit state of a level. */
    public static void clearAll(boolean a, boolean b) {
        selected = null;
        charge = 0;
        closestDistance = 999;
        listRows = listOffset = 0;
        inputEnabled = true;
        GameScreen.liveEnemyCount = 0;
        GameState.selectedUnit = GameState.focusUnit = null;
    }

    /** On a restart: enemies go, level-placed units return to their start, and the castle is whole. */
    public static void restoreAll() {
        for (int i = 0; i < GameScreen.entityCount; i++) {
            Unit u = GameScreen.activeEntities[i];
            if ((u.flags & 0x200) != 0) {
                GameScreen.markDead(u);
            } else if (u.type == 4) {
                u.mode = u.subMode = 0;
                u.moveTo((u.homeX * 24 + 12) << 8, (u.homeY * 24 + 12) << 8);
            } else if (u.type == 28) {
                u.animator.play(0, -1);
            } else if (u.type == 40) {
                u.slots = new Unit[u.params[11]];
            }
        }
        GameScreen.progress = 0;
        GameScreen.trapCount = GameScreen.stats[2];
        GameScreen.fightPhase = GameScreen.trapCount > 0 ? 1 : 0;
        for (int k = 0; k < GameScreen.spawnPointActive.length; k++) {
            GameScreen.spawnPointActive[k] = false;
        }
    }

    /**
     * After a level is loaded or restored: the placement cache, and the walkers whose routes a
     * tower must not cut: the spawn points, and the living enemies (liveEnemies).
     */
    public static void refreshAll() {
        GameScreen.placementCache = new int[GameScreen.mapWidth * GameScreen.mapHeight];
        GameScreen.walkers = new Unit[GameScreen.spawnPointCount];
        System.arraycopy(GameScreen.enemies, 0, GameScreen.walkers, 0, GameScreen.spawnPointCount);
        GameScreen.walkerCount = GameScreen.spawnPointCount;
        GameScreen.liveEnemies = new Unit[100];
        GameScreen.liveEnemyCount = 0;
        GameScreen.checkLiveEnemies = true;
        // a continued level has lost as many lives as were saved
        GameScreen.progress = Math.max(0, GameScreen.livesLost);
    }

    /** Applies a restored wave: the waves before it are over. */
    public static void skipToWave(int wave) {
        Level.current = Level.wave = GameState.wave = Campaign.stage = wave;
        for (int i = 0; i < GameScreen.waveEntryCount; i++) {
            if (GameScreen.waveEntries[i].levelIndex < wave) {
                GameScreen.waveEntries[i].stopSpawning();
            }
        }
    }

    /** The wave picker: the living enemies go and wave `to` is armed. */
    public static void switchWave(int from, int to) {
        for (int i = 0; i < GameScreen.liveEnemyCount; i++) {
            GameScreen.markDead(GameScreen.liveEnemies[i]);
        }
        skipToWave(to);
        Level.started = false;
    }

    static int enemiesAlive() {
        int n = 0;
        for (int i = 0; i < GameScreen.liveEnemyCount; i++) {
            if (!GameScreen.liveEnemies[i].isRemoved()) {
                n++;
            }
        }
        return n;
    }

    public static boolean containsCell(int cx, int cy, int[] area) {
        return cx >= area[0] && cy >= area[1] && cx <= area[2] && cy <= area[3];
    }

    public static boolean inRect(int x, int y, int[] rect) {
        return containsCell(x, y, rect);
    }

    public static boolean overlaps(int[] a, int[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Whether some living unit is after this one. */
    public static boolean isEngaged(Unit u) {
        for (int i = 0; i < GameScreen.entityCount; i++) {
            Unit other = GameScreen.activeEntities[i];
            if (other != null && other.target == u && !other.isRemoved()) {
                return true;
            }
        }
        return false;
    }

    // ---- cells

    public int cellIndex() {
        return tileX() + tileY() * GameScreen.mapWidth;
    }

    public int getTileIndex() {
        return cellIndex();
    }

    public int tileX() {
        return (x >> 8) / 24;
    }

    public int tileY() {
        return (y >> 8) / 24;
    }

    public int cellX() {
        return tileX();
    }

    public int cellY() {
        return tileY();
    }

    public int getTileX() {
        return tileX();
    }

    public int getTileY() {
        return tileY();
    }

    public int storedValue() {
        return cellIndex();
    }

    public void updateScreenPos() {
        screenX = (posX >> 8) - (GameScreen.scrollX >> 8);
        screenY = (posY >> 8) - (GameScreen.scrollY >> 8);
    }

    public void updateScreenPosition() {
        updateScreenPos();
    }

    public boolean isRemoved() {
        return (flags & 0x40) != 0;
    }

    public boolean isExpired() {
        return (type == 15 || type == 22) && life <= 0;
    }

    public boolean isAlerted() {
        return alertTimer > 0;
    }

    public boolean isBusy() {
        return target != null;
    }

    // ---- every frame

    /** Movement, timers and the cursor's keys. */
    public void tick() {
        if (isRemoved()) {
            return;
        }
        updateScreenPos();
        int dt = GameCanvas.frameDelta;
        switch (type) {
            case 4:
                tickCursor();
                break;
            case 1:
                if (GameScreen.leakFlash > 0) {
                    GameScreen.leakFlash--;
                }
                break;
            case 2:
                // the way from here to the castle, kept current for the placement check
                findPath();
                break;
            case 28:
                if (animator.getAnimation() == 1 && animator.isDone()) {
                    animator.play(0, -1);
                }
                break;
            case 15:
            case 22:
            case 27:
                if ((life -= dt) <= 0) {
                    GameScreen.markDead(this);
                }
                break;
            default:
                if (isTower() && baseShown != upgradeLevel) {
                    baseShown = upgradeLevel;
                    GameScreen.setTile(this, GameScreen.sprites[17], 2 + upgradeLevel);
                }
                alertTimer = (flags & 0x200) != 0 && (screenX < 0 || screenY < 0
                        || screenX > Screen.SCREEN_WIDTH || screenY > Screen.SCREEN_HEIGHT) ? 1 : 0;
                break;
        }
        if (anim != null) {
            anim.update(dt);
        }
    }

    void tickCursor() {
        state = mode == 5 ? 5 : 0;
        // paths change every frame, so placement answers hold for one frame only
        for (int i = 0; i < GameScreen.placementCache.length; i++) {
            GameScreen.placementCache[i] = 0;
        }
        if (GameScreen.phase == 4 && GameScreen.stateId == 15) {
            inputEnabled = true;
            int key = GameCanvas.getAction();
            int cx = tileX() + (key == 3 || key == 10 ? -1 : key == 4 || key == 12 ? 1 : 0);
            int cy = tileY() + (key == 1 || key == 8 ? -1 : key == 2 || key == 14 ? 1 : 0);
            if (cx >= 0 && cy >= 0 && cx < GameScreen.mapWidth && cy < GameScreen.mapHeight) {
                moveTo((cx * 24 + 12) << 8, (cy * 24 + 12) << 8);
            }
            if (key == 5 || key == 11) {
                if (mode == 5) {
                    placeTrap();
                } else {
                    GameScreen.selectAtCursor();
                }
            }
        }
        focusX = posX >> 8;
        focusY = posY >> 8;
    }

    /** The special power: a trap on the cursor's cell, where the placement preview allows it. */
    void placeTrap() {
        if (!GameScreen.canPlace || GameScreen.trapCount <= 0) {
            GameScreen.requestSound(28);
            return;
        }
        spawnAtCell(39, cellIndex(), null, 0);
        GameScreen.trapCount--;
        GameScreen.requestSound(21);
        mode = subMode = 0;
        GameScreen.busy = false;
        GameScreen.resetRound(true);
    }

    /** Aiming, shooting, walking and fighting. */
    public void think() {
        if (isRemoved()) {
            return;
        }
        int dt = GameCanvas.frameDelta;
        if ((flags & 0x200) != 0) {
            walk(dt);
        } else if (isTower() || type == 17) {
            if (active && (timer -= dt) <= 0) {
                Unit enemy = nearestEnemy(params[0] >> 8);
                if (enemy != null) {
                    Unit shot = make(15, 0, 0);
                    shot.moveTo(x, y);
                    shot.flags = 0x4 | 0x8;
                    shot.layer = 5;
                    shot.target = enemy;
                    shot.damage = params[3];
                    shot.speed = 240;
                    shot.life = 2000;
                    timer = isTower() ? GameData.values[kind + 6 * 7] : 1000;
                }
            }
        } else if (type == 15) {
            if (target.isRemoved() || life <= 0) {
                GameScreen.markDead(this);
            } else if (moveToward(target.x, target.y, dt) < 6) {
                target.hurt(damage);
                GameScreen.markDead(this);
            }
        } else if (type == 27) {
            Unit enemy = nearestEnemy(Integer.MAX_VALUE);
            if (enemy != null && moveToward(enemy.x, enemy.y, dt) < 12 && (timer -= dt) <= 0) {
                enemy.hurt(damage);
                timer = 500;
            }
        } else if (type == 39 && (timer -= dt) <= 0) {
            timer = 500;
            for (int i = 0; i < GameScreen.liveEnemyCount; i++) {
                Unit enemy = GameScreen.liveEnemies[i];
                if (!enemy.isRemoved() && enemy.cellIndex() == cellIndex()) {
                    enemy.hurt(damage);
                }
            }
        }
    }

    /** An enemy's step along its path; at the castle it costs a life and is gone. */
    void walk(int dt) {
        if (target == null || (flags & 0x8000) != 0) {
            target = GameScreen.castleUnit;
            flags &= ~0x8000;
            findPath();
        }
        if (GameScreen.wavesHeld) {
            return;
        }
        if (step >= path.length) {
            GameScreen.progress = Math.max(0, ++GameScreen.livesLost);
            GameScreen.leakFlash = 12;
            GameScreen.ammoC++;
            GameScreen.markDead(this);
            return;
        }
        int cell = path.nodes.cells[step];
        if (moveToward((cell % GameScreen.mapWidth * 24 + 12) << 8, (cell / GameScreen.mapWidth * 24 + 12) << 8, dt) == 0) {
            step++;
        }
    }

    /** Moves towards a point (pixels << 8) by this frame's share of speed; returns the pixels left. */
    int moveToward(int toX, int toY, int dt) {
        int dx = (toX - x) >> 8;
        int dy = (toY - y) >> 8;
        int distance = GameScreen.approxHypot(dx, dy);
        int move = (speed << 8) * dt / 1000;
        if (distance == 0 || move >= distance << 8) {
            moveTo(toX, toY);
            return 0;
        }
        moveTo(x + GameScreen.scaledByDistance(move, dx, dy), y + GameScreen.scaledByInverseDistance(move, dx, dy));
        return distance;
    }

    Unit nearestEnemy(int range) {
        Unit best = null;
        int bestDistance = range;
        for (int i = 0; i < GameScreen.liveEnemyCount; i++) {
            Unit enemy = GameScreen.liveEnemies[i];
            int d = GameScreen.approxHypot((enemy.x - x) >> 8, (enemy.y - y) >> 8);
            if (!enemy.isRemoved() && d <= bestDistance) {
                best = enemy;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Takes damage; a kill pays its reward. */
    void hurt(int amount) {
        if (isRemoved()) {
            return;
        }
        Unit flash = make(22, 0, 0);
        flash.moveTo(x, y);
        flash.flags = 0x8;
        flash.layer = 6;
        flash.life = 150;
        if ((health -= amount) <= 0) {
            GameScreen.onUnitKilled(type);
            GameScreen.markDead(this);
        }
    }

    boolean isTower() {
        for (int k = 0; k < TOWER_TYPES.length; k++) {
            if (type == TOWER_TYPES[k]) {
                return true;
            }
        }
        return false;
    }

    // ---- drawing

    public void paint() {
        Graphics g = GameCanvas.graphics;
        updateScreenPos();
        Sprite[] sprites = GameScreen.sprites;
        if (type > 200) {
            Panel.paint(g);
            GameScreen.drawGridOverlay();
        } else if (type == 4) {
            sprites[17].drawFrame(g, mode == 5 ? 1 : 0, screenX, screenY, 0);
            if (GameScreen.phase == 7) {
                GameScreen.showCursorRange();
            } else if (GameScreen.phase == 6 && GameScreen.pickedUnit != null) {
                GameScreen.showUnitRange(GameScreen.pickedUnit);
            }
        } else if (anim != null) {
            anim.setPosition(screenX, screenY);
            anim.draw();
        } else if (isTower()) {
            sprites[TOWER_SPRITES[kind]].drawFrame(g, upgradeLevel, screenX, screenY, 0);
        } else if ((flags & 0x200) != 0) {
            Sprite s = sprites[ENEMY_SPRITES[kind]];
            if (s != null) {
                s.drawFrame(g, 0, screenX, screenY, 0);
            } else {
                sprites[10].drawFrame(g, 29 + kind, screenX - 12, screenY - 12, 0);
            }
            g.setColor(0xFF0000);
            g.fillRect(screenX - 10, screenY - 14, 20, 3);
            g.setColor(0x00FF00);
            g.fillRect(screenX - 10, screenY - 14, 20 * Math.max(0, health) / Math.max(1, maxHealth), 3);
        } else if (type == 40) {
            for (int i = 0; i < params[11]; i++) {
                sprites[17].drawFrame(g, 1, params[i] % GameScreen.mapWidth * 24 + 12 - (GameScreen.scrollX >> 8),
                        params[i] / GameScreen.mapWidth * 24 + 12 - (GameScreen.scrollY >> 8), 0);
            }
        } else {
            int frame = type == 15 ? 107 : type == 22 ? 133 : type == 27 ? 28 : type == 39 ? 9 : 12;
            sprites[10].drawFrame(g, frame, screenX, screenY, 0);
        }
    }

    /** The arrow of the HUD points at this enemy: it blinks. */
    public void highlight() {
        alertTimer = 1;
    }

    /** The cursor stops where it is. */
    public void halt() {
        moveX = moveY = 0;
    }

    public void revive() {
        state = 0;
    }

    /** A tower's range and level after an upgrade. */
    public void refreshStats() {
        stats[0] = params[0];
        level = grade = upgradeLevel;
        active = true;
    }

    /** A platform whose tower was sold keeps the others in their slots. */
    public void rebuildSlots() {
        for (int w = 0; w < slots.length; w++) {
            if (slots[w] != null && slots[w].isRemoved()) {
                slots[w] = null;
            }
        }
    }
}
