package app.ui;

import game.i.ButtonSequence;

import javax.microedition.lcdui.Graphics;

/**
 * A tab selector: it holds the selected tab in [0, count) and shows it with a highlight whose
 * frame is the tab index.
 */
public final class Cursor extends Component {
    public ImageBox highlight;
    private int index;
    private int count;

    /**
     * @param set the sprite set of the highlight
     */
    public Cursor(int conf, int item, int index, int count, int set) {
        super();
        // The highlight uses the same layout rectangle and starts on the frame of the initial
        // index.
        this.bounds = new Rect(UiResources.getRect(conf, item));
        this.index = index;
        this.count = count;
        this.highlight = new ImageBox(conf, item, set, index);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        // The index is not range-checked; callers keep it in [0, count).
        this.index = index;
        this.highlight.setFrame(index);
    }

    /**
     * Moves to the previous tab on key 4 and to the next one on key 8, wrapping around.
     */
    public void cycle() {
        // Only one move per call; if both keys are newly pressed, key 4 wins. count must be above
        // 0.
        if (ButtonSequence.isNewPress(4)) {
            // Adding count keeps the remainder non-negative: index 0 with count 3 wraps to 2.
            this.setIndex((this.index - 1 + this.count) % this.count);
        }
        else if (ButtonSequence.isNewPress(8)) {
            this.setIndex((this.index + 1) % this.count);
        }
    }

    public int getType() {
        return 5;
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        this.highlight.paint(g);
    }
}
