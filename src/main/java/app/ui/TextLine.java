package app.ui;

/**
 * One parsed line of a TextBox: its text tokens, inline icons, colour changes and size.
 */
final class TextLine {
    String[] tokens;
    String[] wrappedTokens;
    ImageBox[] icons;
    int[] colorIndices;
    int[] colorValues;
    int colorCount;
    int[] rowHeights;
    boolean marked;
    int width;
    int height;

    TextLine() {
    }

    TextLine(boolean marked) {
        this.marked = marked;
    }

    /**
     * Adds the icon named by a tag such as "#2,45,3#": kind 2 (a sprite icon), sprite set 45,
     * frame 3.
     */
    void addIcon(String tag, int index) {
        // The tag needs two commas and one closing character. E.g. "#2,45,3#" gives set "45" and
        // frame "3". Any other shape makes substring or parseInt throw, and icons must have room
        // for index.
        int first = tag.indexOf(',');
        int second = tag.indexOf(',', first + 1);
        int set = Integer.parseInt(tag.substring(first + 1, second).trim());
        int frame = Integer.parseInt(tag.substring(second + 1, tag.length() - 1).trim());
        this.icons[index] = ImageBox.icon(set, frame);
    }
}
