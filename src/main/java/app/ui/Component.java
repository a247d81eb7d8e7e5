package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The base of the UI widgets: a bounds rectangle and the flags the grids and the arrow cursor
 * read. A plain Component is an empty grid cell.
 */
public class Component {
    public Rect bounds;
    public Rect focusBounds;
    public Object tag;
    public boolean marked;
    /**
     * -1 means the component has no colour of its own.
     */
    public int color = -1;
    public int align;
    public boolean visible = true;
    public int mode;

    public Component() {
        // Bounds are zero-sized until a subclass or caller sets them.
        this.bounds = new Rect(0, 0, 0, 0);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Moves the component and keeps its size.
     */
    public void setPosition(int x, int y) {
        // The bounds object is changed in place.
        this.bounds.setBounds(x, y, this.bounds.getWidth(), this.bounds.getHeight());
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Returns the kind of cell: 0 blank, 4 card slot, 5 tab cursor, 6 text item.
     */
    public int getType() {
        return 0;
    }

    /**
     * The base cell draws nothing, and clear and dispose do nothing.
     */
    public void paint(Graphics g) {
    }

    public void clear() {
    }

    public void dispose() {
    }
}
