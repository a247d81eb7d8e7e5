package game;

/**
 * Layout constants of the loading text and of the anchor points.
 */
public final class GameConfig {
    /**
     * Lift in pixels of each character of the loading text. Character i is drawn with entry
     * index - i, and the index runs from the text length to the end of the table, so the hop
     * in the middle travels along the text. The table must be longer than the longest loading
     * text.
     */
    public static int[] scrollSteps = {
        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        12, 16, 18, 16, 12,
        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8
    };
    /**
     * X step per character of the loading text; 2 + length * 9 <= 240 keeps loading texts of up
     * to 26 characters on the screen.
     */
    public static int charSpacing = 9;
    /** Extra y offset of anchor 65 in Rect.anchorPoint; 0 makes it the centre. */
    public static int anchorOffsetY = 0;
}
