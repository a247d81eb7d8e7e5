package engine.core.timing;

/**
 * Global frame counters; frames[5] counts the frames of the main loop.
 */
public final class Clock {
    /**
     * Game.step increments index 5 once per loop step, inside its lock.
     */
    public static final int[] frames = new int[6];
}
