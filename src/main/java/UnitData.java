/**
 * Per-unit values; the static tower table is the one of GameData.
 */
public class UnitData {
    public static final int[] stats = GameData.towerStats;
    public int[] values = new int[4];
}
