package game.screen;

import app.ui.Component;
import app.ui.Effects;
import app.ui.ItemGrid;
import app.ui.TextBox;

import game.i.ButtonSequence;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the menu screens and of the scenes' card picker: owns the screen's item grids, the
 * focused cell that the arrow cursor follows, the shared pop-up text box and the key navigation
 * between cells, pages and grids.
 */
public class BaseScreen {
    /** The screen's grids; the subclasses fill them after init. */
    public ItemGrid[] grids;
    /** The focused cell. */
    public static Component focus;
    /** The one pop-up box, anchored at a cell or centred for messages. */
    public static TextBox messageBox;
    /** Index of the grid that holds the focus: 0 the tab grid, 1 the item grid. */
    public int activeGrid;

    /**
     * Nothing is built here; grids stay null until init and a subclass fill them, and paint and
     * update do nothing meanwhile.
     */
    public BaseScreen() {
    }

    /**
     * Resets the screen before a subclass builds its grids. The hit regions are not cleared here;
     * the subclasses do that before calling it.
     */
    public void init() {
        // Dropping the grids first means a subclass that throws while building leaves a screen
        // that paints and navigates nothing.
        this.grids = null;
        this.activeGrid = 0;
        focus = null;
        // The box is static and shared by every screen, so it is created once and only hidden on
        // later inits; a message left open by the previous screen does not carry over.
        if (messageBox == null) {
            messageBox = new TextBox((byte) 3, 6);
        } else if (messageBox.visible) {
            messageBox.hide();
        }
    }

    public void paint(Graphics g) {
        if (this.grids == null) {
            return;
        }
        for (int i = 0; i < this.grids.length; i++) {
            if (this.grids[i] != null) {
                this.grids[i].paint(g);
            }
        }
    }

    /**
     * Key navigation: up, down, left and right move the focus one cell inside the active grid.
     * Past the top or bottom row the grid scrolls a page when it has one, and otherwise the
     * focus goes to the previous or next grid. Taps and the action keys are the subclasses' own.
     */
    public void update() {
        if (this.grids == null) {
            return;
        }
        // This runs before the keys, so a focus moved by a tap or a subclass sets the key position
        // this frame.
        this.findFocus();
        // The active index can point past the grids or at an empty grid, so navigation is skipped
        // rather than indexing out of range.
        if (this.activeGrid >= this.grids.length || !isUsable(this.grids[this.activeGrid])) {
            return;
        }
        ItemGrid grid = this.grids[this.activeGrid];
        boolean moved = false;
        if (ButtonSequence.isNewPress(1)) {
            if (grid.scrollY > 0) {
                grid.scrollY--;
                moved = true;
            } else if (grid.page > 0) {
                grid.setPage(grid.page - 1);
                moved = true;
            } else {
                moved = this.moveToGrid(-1);
            }
        } else if (ButtonSequence.isNewPress(2)) {
            if (grid.scrollY < grid.rows - 1) {
                grid.scrollY++;
                moved = true;
            } else if (grid.page < grid.getPageCount() - 1) {
                grid.setPage(grid.page + 1);
                moved = true;
            } else {
                moved = this.moveToGrid(1);
            }
        } else if (ButtonSequence.isNewPress(4)) {
            if (grid.scrollX > 0) {
                grid.scrollX--;
                moved = true;
            }
        } else if (ButtonSequence.isNewPress(8)) {
            if (grid.scrollX < grid.columns - 1) {
                grid.scrollX++;
                moved = true;
            }
        }
        if (moved) {
            // This is read again because moveToGrid may have switched the active grid.
            grid = this.grids[this.activeGrid];
            // An empty target cell keeps the focus on the previous component, while the key
            // position still moves.
            if (grid.cells[grid.scrollY][grid.scrollX] != null) {
                focus = grid.cells[grid.scrollY][grid.scrollX];
            }
        }
    }

    /**
     * Drops the grids; safe to call more than once. The message box is hidden by the subclasses.
     */
    public void release() {
        this.grids = null;
    }

    /**
     * Draws the open box frames and the message box over the screen.
     */
    public static void drawOverlay(Graphics g) {
        // Effects are drawn first so the message box stays on top. This needs init to have created
        // the box.
        Effects.paint(g);
        messageBox.paint(g);
    }

    /**
     * Moves the key position to the focused cell when a tap or the subclass put the focus on a
     * cell of one of the grids.
     */
    private void findFocus() {
        // With no focus the key position stays where the keys left it.
        if (focus == null) {
            return;
        }
        for (int i = 0; i < this.grids.length; i++) {
            if (!isUsable(this.grids[i])) {
                continue;
            }
            Component[][] cells = this.grids[i].cells;
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    // This is an identity match, and the first grid in array order that holds the
                    // component wins.
                    if (cells[row][col] == focus) {
                        this.activeGrid = i;
                        this.grids[i].scrollY = row;
                        this.grids[i].scrollX = col;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Makes the nearest usable grid in direction step (-1 or 1) the active one, entering it at
     * its bottom row when going up and its top row when going down.
     */
    private boolean moveToGrid(int step) {
        // The search stops at either end of the array without wrapping, so moving up from grid 0
        // reports no move.
        for (int i = this.activeGrid + step; i >= 0 && i < this.grids.length; i += step) {
            ItemGrid grid = this.grids[i];
            if (!isUsable(grid)) {
                continue;
            }
            this.activeGrid = i;
            grid.scrollY = step < 0 ? grid.rows - 1 : 0;
            // The column is kept when the new grid is wide enough and clamped otherwise. For
            // example, column 3 becomes 1 in a two-column grid.
            if (grid.scrollX > grid.columns - 1) {
                grid.scrollX = grid.columns - 1;
            }
            return true;
        }
        return false;
    }

    /**
     * A grid with zero rows or columns has no cell that can take the focus.
     */
    private static boolean isUsable(ItemGrid grid) {
        return grid != null && grid.rows > 0 && grid.columns > 0;
    }
}
