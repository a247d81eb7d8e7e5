package app.core.gfx.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameUtils;

/**
 * The stage's tile map: the drawn layer (map), the collision layer (pieceCount, 0 = free) and the
 * 16x16 tileset the drawn layer's tiles come from.
 */
public final class MapData {
    public final Grid map;
    public final Grid pieceCount;
    private final Image tileset;

    public MapData(MapLoader loader) {
        this.map = new Grid(loader.cols, loader.rows, loader.tiles);
        this.pieceCount = new Grid(loader.cols, loader.rows, loader.blocks);
        this.tileset = GameUtils.loadImage(loader.tileset);
    }

    /**
     * Draws the tiles that intersect the 240x378 view whose top-left map pixel is (x, y).
     * Tile n >= 1 is the n-th 16x16 square of the tileset, row by row; 0 draws nothing.
     */
    public void paint(Graphics g, int x, int y) {
        if (this.tileset == null) {
            return;
        }
        // This is the number of tiles per tileset row. A tileset narrower than 16 pixels gives 0
        // here, and the divisions below would then fail.
        int perRow = this.tileset.getWidth() / 16;
        if (perRow == 0) {
            return;
        }
        // The view may start left of or above the map, so the first tile is clamped to 0.
        int firstCol = Math.max(0, x / 16);
        int firstRow = Math.max(0, y / 16);
        // 239 and 377 are the last pixel of the 240x378 view. For example, x = 100 covers columns
        // 6 to 21.
        int lastCol = Math.min(this.map.cols - 1, (x + 239) / 16);
        int lastRow = Math.min(this.map.rows - 1, (y + 377) / 16);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                int n = this.map.valueAt(c, r);
                if (n <= 0) {
                    continue;
                }
                // For a 128-pixel-wide tileset, perRow is 8; tile n = 10 is then read from source
                // (16, 16).
                g.drawRegion(this.tileset, (n - 1) % perRow * 16, (n - 1) / perRow * 16, 16, 16, Sprite.TRANS_NONE,
                        c * 16 - x, r * 16 - y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * One layer of the map; width and height are in pixels.
     */
    public static final class Grid {
        public final int width;
        public final int height;
        final int cols;
        final int rows;
        private final short[] cells;

        Grid(int cols, int rows, short[] cells) {
            this.cols = cols;
            this.rows = rows;
            this.cells = cells;
            this.width = cols * 16;
            this.height = rows * 16;
        }

        /**
         * The value of tile (tx, ty); 1 (blocked) outside the map.
         */
        public int valueAt(int tx, int ty) {
            if (tx < 0 || ty < 0 || tx >= this.cols || ty >= this.rows) {
                // Off-map tiles read as blocked, so callers need no bounds test of their own.
                return 1;
            }
            // Cells are stored row-major, and the array must hold cols * rows values.
            return this.cells[ty * this.cols + tx];
        }
    }
}
