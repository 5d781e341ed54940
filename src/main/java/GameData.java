/**
 * Numbers of the towers and the enemies.
 * The tower table has 6 columns (build kind 0..5: gun, cannon, frost, archer, laser, heavy) and is
 * read as T[kind + 6 * row]: row 0 build price, rows 1-2 upgrade prices, row 3 shown at the top
 * level, rows 4-6 damage, row 7 milliseconds between shots, rows 8-10 range in pixels, by upgrade
 * level; rows 20, 22 and 23 fill the info bars (out of 200), row 30 is the divisor of the damage
 * shown.
 * The enemy table has 10 columns (enemy kind 0..9) and is read as E[kind + 10 * row]: row 0 hit
 * points, row 2 speed in pixels a second, row 3 gold per kill, row 5 score per kill.
 */
public final class GameData {
    public static final int[] towerStats = {
        10, 25, 40, 30, 50, 70,
        15, 30, 45, 35, 55, 75,
        25, 45, 60, 50, 70, 90,
        0, 0, 0, 0, 0, 0,
        10, 26, 8, 14, 30, 60,
        15, 36, 12, 20, 42, 85,
        22, 50, 16, 28, 60, 120,
        500, 1200, 700, 600, 1000, 1800,
        70, 72, 60, 84, 64, 96,
        76, 80, 66, 92, 70, 104,
        82, 90, 72, 100, 76, 112,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        160, 70, 110, 130, 80, 50,
        0, 0, 0, 0, 0, 0,
        70, 72, 60, 84, 64, 96,
        40, 120, 60, 50, 90, 180,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        4, 2, 2, 3, 2, 3,
    };
    public static final int[] costs = towerStats;
    public static final int[] values = towerStats;
    public static final int[] enemyStats = {
        60, 40, 150, 90, 120, 300, 80, 200, 500, 900,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        45, 70, 35, 55, 40, 30, 65, 38, 28, 25,
        3, 3, 6, 4, 5, 10, 4, 7, 15, 30,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        10, 10, 25, 15, 20, 40, 15, 30, 60, 120,
    };
    /** Hit points of the enemy kinds, scaled by difficulty into Unit.scaledStats. */
    public static final int[] baseStats = {60, 40, 150, 90, 120, 300, 80, 200, 500, 900};
}
