/**
 * Per-slot switches of the sprite loader and the sound loader.
 */
public final class UnitTable {
    /** For each of the 48 sprite slots: 0 plain, 1 layered, 2 layered and mirrored. */
    public static final int[] layerModes = new int[48];
    /** For each of the 31 sounds: 1 loads it with the flag set. */
    public static final int[] soundFlags = new int[31];
}
