/*
 * Lays out components in a fixed grid of rows by columns visible cells over a longer ordered list,
 * and scrolls that list one row per page step. Cells are placed first with addItem or setItemAt.
 * buildSlots then records each cell's rectangle once. loadCategory, setEntries and setPage reuse
 * those rectangles, so whatever fills a position lands in the same place. The list in sorted is
 * shared state: setEntries puts its components straight into cells, while loadCategory copies text
 * and tags into the existing cells. paint and getPageCount size the progress label from the list's
 * length.
 */
package app.ui;

import game.Game;
import game.cards.Card;
import game.core.GameCore;
import game.core.LevelEntry;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid {
    /**
     * Row-major rectangles, one per grid position (index = row * columns + column), captured from
     * the cells by buildSlots; a position whose cell was null at that time gets a null slot.
     */
    public Rect[] slots;
    /**
     * The full ordered list across all pages; the cell at grid index i shows sorted[page * columns
     * + i].
     */
    public Component[] sorted;
    public Hashtable entries;
    public Component[] extras;
    public int columns;
    public int rows;
    public Component[][] cells;
    /**
     * A row offset rather than a screen of rows: each step moves the view by columns items.
     */
    public int page;
    public int scrollX = 0;
    public int scrollY = 0;
    private short kind;
    public Label label;
    public boolean visible = true;

    /**
     * The grid has height rows of width cells each; extras stays null unless extra is positive, so
     * addExtra needs extra > 0.
     */
    public ItemGrid(int kind, int width, int height, int extra) {
        this.kind = (short) kind;
        this.columns = width;
        this.rows = height;
        this.cells = new Component[this.rows][this.columns];
        if (extra > 0) {
            extras = new Component[extra];
        }

        this.page = 0;
    }

    public final void buildSlots() {
        // Slots are captured once; later calls keep the first rectangles even if cells have moved
        // since.
        if (slots != null) {
            return;
        }
        slots = new Rect[rows * columns];
        for (int i = 0; i < slots.length; i++) {
            // i / columns is the row and i % columns the column; with 3 columns, i = 4 is row 1,
            // column 1.
            if (cells[i / columns][i % columns] == null) {
                continue;
            }
            slots[i] = new Rect(cells[i / columns][i % columns].bounds);
        }
    }

    public final void setLabel(int x, int y, String format) {
        if (label == null) {
            label = new Label(x, y, format);
            return;
        }
        label = null;
        label = new Label(x, y, format);
    }

    public final Rect getLabelPart() {
        if (label == null) {
            return null;
        }
        return label.bounds;
    }

    public final void loadCategory(int category) {
        page = 0;
        Game.core.refresh();

        LevelEntry[] list = null;
        // Only categories 0 and 1 select a list; the static arrays are sorted in place below, so
        // every other reader of them sees the new order.
        switch (category) {
            case 0:
                list = GameCore.firstEntries;
                break;
            case 1:
                list = GameCore.secondEntries;
                break;
        }
        if (list != null) {
            // Exchange sort, ascending by getCount; equal counts are never swapped. Counts 3, 1, 2
            // end as 1, 2, 3.
            for (int i = 0; i < list.length; i++) {
                for (int j = i + 1; j < list.length; j++) {
                    if (list[i].getCount() > list[j].getCount()) {
                        LevelEntry t = list[j];
                        list[j] = list[i];
                        list[i] = t;
                    }
                }
            }
        }

        int count = 0;
        switch (category) {
            case 0:
                // The list is sized by the three counters' sum, which must be at least the number
                // of entries with a nonzero count, or the fill below runs past its end.
                count = Game.core.firstCountLow + Game.core.firstCountMid + Game.core.firstCountHigh;
                break;
            case 1:
                count = Game.core.secondCountLow + Game.core.secondCountMid + Game.core.secondCountHigh;
                break;
        }
        this.sorted = null;
        this.sorted = new Component[count];

        int totalOwned = 0;
        LevelEntry[] levels = null;
        switch (category) {
            case 0:
                levels = GameCore.firstEntries;
                break;
            case 1:
                levels = GameCore.secondEntries;
                break;
        }
        for (int i = 0; i < levels.length; i++) {
            // Entries with a zero count get no item, so sorted holds only owned entries, in
            // ascending count order.
            if (levels[i].getCount() == 0) {
                continue;
            }
            this.sorted[totalOwned] = new TextItem(0, 0);
            ((TextItem) this.sorted[totalOwned]).startMarquee(true);
            ((TextItem) this.sorted[totalOwned]).setText(levels[i].getText());
            ((TextItem) this.sorted[totalOwned]).setCaption(levels[i].getCaption());
            ((TextItem) this.sorted[totalOwned]).setColor(levels[i].getColor());
            ++totalOwned;
        }

        page = 0;
        // Fills the existing cells from page 0; every cell must be non-null and buildSlots must
        // have run, since each cell's bounds are reset from slots[index].
        for (int index = 0, i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j, ++index) {
                if (index + page * columns >= this.sorted.length) {
                    // Type 4 is a card slot and type 6 a text item; a cell past the list's end is
                    // emptied and its tag cleared, not replaced.
                    if (this.cells[i][j].getType() == 4) {
                        ((CardSlot) this.cells[i][j]).card = null;
                    } else if (this.cells[i][j].getType() == 6) {
                        ((TextItem) this.cells[i][j]).setText(null);
                        ((TextItem) this.cells[i][j]).setCaption((String) null);
                    }
                    this.cells[i][j].tag = null;
                    continue;
                }
                // Values are copied into the cell instead of placing the list's component, so the
                // cells keep their own objects.
                this.cells[i][j].tag = this.sorted[page * columns + index].tag;
                if (this.cells[i][j].getType() == 4) {
                    ((CardSlot) this.cells[i][j]).card = ((CardSlot) this.sorted[page * columns + index]).getCard();
                } else if (this.cells[i][j].getType() == 6) {
                    ((TextItem) this.cells[i][j]).startMarquee(true);
                    ((TextItem) this.cells[i][j]).setText(((TextItem) this.sorted[page * columns + index]).text);
                    ((TextItem) this.cells[i][j]).setCaption(((TextItem) this.sorted[page * columns + index]).getCaption());
                    ((TextItem) this.cells[i][j]).setColor(((TextItem) this.sorted[page * columns + index]).color);
                }
                this.cells[i][j].bounds.copyFrom(slots[index]);
            }
        }
    }

    public final void setEntries(Hashtable entries, boolean single, boolean hold) {
        page = 0;
        // With no entries, every position up to the first null cell gets a fresh blank component
        // at its slot, and sorted is left as it was.
        if (entries == null || entries.isEmpty()) {
            this.entries = null;
            int index = this.page * this.columns;
            for (int i = 0; index < this.page * this.columns + this.columns * this.rows; ++i, ++index) {
                if (cells[i / columns][i % columns] == null) {
                    break;
                }
                this.cells[i / columns][i % columns] = null;
                this.cells[i / columns][i % columns] = new Component();
                this.cells[i / columns][i % columns].bounds.copyFrom(slots[i]);
            }
            return;
        }
        this.entries = entries;
        this.sorted = null;

        CardSlot[] cs = new CardSlot[this.entries.size()];
        this.sorted = new Component[this.entries.size()];
        int index = 0;
        // Each key is cast to String and each value to Card; the hold flag goes to every slot.
        for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
            (cs[index] = new CardSlot(2, 4, (Card) this.entries.get((String) keys.nextElement()))).setHold(hold);

            ++index;
        }
        // selection sort by the card's fourth stat, marking each picked slot
        index = 0;
        // Each pass takes the unmarked slot with the smallest info[3], starting from a large
        // sentinel; with strict less-than, the earliest of equal values wins. Values 5, 2, 9 come
        // out as 2, 5, 9. The marked flag stays set on each slot afterwards.
        for (int i = 0; i < cs.length; ++i) {
            int t = 117440511;
            int best = 0;
            for (int j = 0; j < cs.length; ++j) {
                if (cs[j].marked) {
                    continue;
                }
                if ((cs[j]).card.info[3] < t) {
                    best = j;
                    t = cs[best].card.info[3];
                }
            }
            sorted[index] = cs[best];
            (sorted[index++]).marked = true;
        }
        index = this.page * this.columns;
        // Unlike loadCategory, the list's own components go into the cells and are moved to each
        // slot's rectangle, so a component's bounds change with the page it appears on.
        for (int i = 0; index < this.page * this.columns + this.columns * this.rows; ++i, ++index) {
            if (cells[i / columns][i % columns] == null) {
                break;
            }
            if (i + page * columns >= sorted.length) {
                cells[i / columns][i % columns] = null;
                cells[i / columns][i % columns] = new Component();
                cells[i / columns][i % columns].bounds.copyFrom(slots[i]);
                continue;
            }
            cells[i / columns][i % columns] = null;
            cells[i / columns][i % columns] = sorted[index];
            cells[i / columns][i % columns].bounds.copyFrom(slots[i]);
            cells[i / columns][i % columns].setColor((sorted[index]).color);
        }
    }

    public final Component addItem(Component item) {
        // Row-major search for the first empty cell; returns null when the grid is full.
        for (int i = 0; i < this.cells.length; ++i) {
            for (int j = 0; j < this.cells[i].length; ++j) {
                if (this.cells[i][j] == null) {
                    return this.cells[i][j] = item;
                }
            }
        }
        return null;
    }

    public final Component setItemAt(Component item, int row, int col) {
        // No range check: row and col must be inside the grid.
        return this.cells[row][col] = item;
    }

    public final Component addExtra(Component item) {
        for (int i = 0; i < this.extras.length; ++i) {
            if (this.extras[i] == null) {
                return this.extras[i] = item;
            }
        }
        // When every extra is taken, the item is returned without being stored.
        return item;
    }

    public final int getPageCount() {
        if (sorted != null) {
            // Counts row offsets: rows the list needs, minus visible rows, plus one, at least 1.
            // For 10 items, 3 columns and 2 rows: 1 + (3 - 2 + 1) = 3 pages, the last showing
            // items 6 to 11.
            int pages = (sorted.length % columns) == 0 ? 0 : 1;
            pages += (sorted.length / columns - rows + 1);
            return (pages <= 1 ? 1 : pages);
        }
        return 1;
    }

    public final void setPage(int newPage) {
        // Asking for the current page again does nothing; any other page needs sorted to be
        // non-null.
        if (this.page == newPage) {
            return;
        }
        this.page = newPage;
        int index = this.page * this.columns;
        // index is the list position for grid position i; positions past the list's end get blank
        // components, and the loop stops at the first null cell.
        for (int i = 0; index < this.page * this.columns + this.columns * this.rows; ++i, ++index) {
            if (cells[i / columns][i % columns] == null) {
                break;
            }
            if (index >= sorted.length) {
                cells[i / columns][i % columns] = null;
                cells[i / columns][i % columns] = new Component();
                cells[i / columns][i % columns].bounds.copyFrom(slots[i]);
                continue;
            }
            this.cells[i / columns][i % columns] = null;
            this.cells[i / columns][i % columns] = this.sorted[index];
            this.cells[i / columns][i % columns].bounds.copyFrom(slots[i]);
            this.cells[i / columns][i % columns].setColor((this.sorted[index]).color);
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        else if (extras != null) {
            for (int i = 0; i < extras.length; i++) {
                if (extras[i] == null) {
                    continue;
                }
                extras[i].paint(g);
            }
        }
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if (cells[i][j] == null) {
                    continue;
                }
                cells[i][j].paint(g);
            }
        }
        if (label == null || sorted == null || sorted.length == 0) {
            return;
        }
        // Same page count as getPageCount; a page past the last is shown as the last.
        int pages = (sorted.length % columns) == 0 ? 0 : 1;
        pages += (sorted.length / columns - rows + 1);
        pages = (pages <= 1 ? 1 : pages);
        int max = pages - 1;
        if (page > max) {
            label.setProgress(max, max);
        }
        else {
            label.setProgress(page, max);
        }
        label.paint(g);
    }
}
