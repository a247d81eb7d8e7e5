package app.data.stats;

/**
 * Four more game-state arrays that a new game clears and the saved game keeps; slot 7 of attack
 * starts at -1.
 */
public final class PlayerStats {
    /**
     * Each array has eight slots; only attack slot 7 starts at a non-zero value.
     */
    public static int[] attack = new int[] { 0, 0, 0, 0, 0, 0, 0, -1 };
    public static int[] toggles = new int[8];
    public static int[] hidden = new int[8];
    public static int[] personality = new int[8];
}
