/**
 * Play state shared with the results and the purge of dead units.
 */
public final class GameState {
    public static int wave;
    public static Unit selectedUnit;
    public static Unit focusUnit;
}
