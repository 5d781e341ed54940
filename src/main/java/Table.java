/**
 * The tower table under the name the build bar reads it by.
 */
public final class Table {
    public static final int[] costs = GameData.towerStats;
}
