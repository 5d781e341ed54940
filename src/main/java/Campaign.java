/**
 * The wave being played, as the wave-clear bonus reads it.
 */
public final class Campaign {
    public static int stage;
}
