package game.platform;

/**
 * Build platform switches. The lite build skips the tile map and paints only the sprites.
 */
public final class Platform {
    /**
     * A compile-time constant, so skipsBackground is always false in this build.
     */
    private static final boolean LITE = false;

    public static boolean skipsBackground() {
        return Platform.LITE;
    }
}
