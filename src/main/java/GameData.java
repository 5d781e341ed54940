/**
 * Numbers of the towers and the enemies.
 * The tower table has 6 columns (tower kind 0..5) and is read as T[kind + 6 * row]: row 0 build
 * price, rows 1-2 upgrade prices, rows 4-6 damage, rows 8-10 range in pixels by upgrade level,
 * rows 20, 22, 23 the info bars, row 30 the divisor of the damage shown.
 * The enemy table has 10 columns (enemy index 0..9) and is read as E[index + 10 * row]: row 0 hit
 * points, row 2 speed, row 3 gold per kill, row 5 score per kill.
 */
public final class GameData {
    public static final int[] unitStats = new int[186];
    public static final int[] costs = unitStats;
    public static final int[] values = unitStats;
    public static final int[] rewards = new int[60];
    public static final int[] weaponStats = rewards;
    public static final int[] baseStats = new int[10];
}
