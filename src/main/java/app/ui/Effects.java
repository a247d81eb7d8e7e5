package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The table of open message-box frames. A text box opens a frame, keeps the handle, and reads
 * the frame's position back from boxes[handle][1..2]; paint draws every open frame under the
 * text.
 */
public final class Effects {
    /**
     * One row per handle: {in use, x, y, width, height}. Row 0 is never used, so the handle 0
     * that a text box holds before its first show closes nothing.
     */
    public static int[][] boxes = new int[8][5];
    /** The frame graphic; null draws a plain filled rectangle with a border. */
    public static Image defaultStyle;
    private static int last;

    private Effects() {
    }

    /**
     * Opens a w x h box at (toX, toY) and returns its handle; (x, y) is the start position.
     */
    public static int openBox(int x, int y, int toX, int toY, int w, int h, int p7, Image style, boolean p9, int p10, int p11) {
        return Effects.open(toX, toY, w, h);
    }

    /**
     * Opens a box for content of w x h next to the point (ax, ay): centred on ax, below ay, or
     * above it when there is no room below, and kept inside the screen. With anchor 20 the
     * content is inset by 3 pixels, so the box is 6 pixels larger.
     */
    public static int openAnchoredBox(int p1, int ax, int ay, int w, int h, int anchor, Image style, boolean p8, int p9) {
        if (anchor == 20) {
            w += 6;
            h += 6;
        }
        int x = ax - (w >> 1);
        int y = ay;
        // No room below the point, so the box goes above it. E.g. ay 300, h 100: 400 > 378, so y
        // becomes 200.
        if (y + h > 378) {
            y = ay - h;
        }
        // The box is kept on the 240 x 378 screen. The right edge is clamped before the left, so a
        // box wider than the screen ends up at x 0.
        if (x + w > 240) {
            x = 240 - w;
        }
        if (x < 0) {
            x = 0;
        }
        // Going above may still not fit when ay < h, so the box is pulled back inside. The top is
        // clamped last, so a box taller than the screen starts at 0.
        if (y + h > 378) {
            y = 378 - h;
        }
        if (y < 0) {
            y = 0;
        }
        return Effects.open(x, y, w, h);
    }

    /**
     * Handles outside 1..7, including 0, are ignored. Closing a handle twice changes nothing
     * unless its row was opened again in between.
     */
    public static void remove(int handle) {
        if (handle > 0 && handle < Effects.boxes.length) {
            Effects.boxes[handle][0] = 0;
        }
    }

    public static void paint(Graphics g) {
        // Row 0 is skipped. Rows draw in order, so a higher row is drawn over a lower one.
        for (int i = 1; i < Effects.boxes.length; i++) {
            int[] box = Effects.boxes[i];
            if (box[0] == 0) {
                continue;
            }
            if (Effects.defaultStyle == null) {
                g.setColor(0xF5F7D0);
                g.fillRect(box[1], box[2], box[3], box[4]);
                g.setColor(0x62272F);
                // drawRect covers one pixel more than its width and height, so the -1 keeps the
                // border on the filled area.
                g.drawRect(box[1], box[2], box[3] - 1, box[4] - 1);
            }
            else {
                // The image keeps its own size; only the box corner places it.
                g.drawImage(Effects.defaultStyle, box[1], box[2], 0);
            }
        }
    }

    private static int open(int x, int y, int w, int h) {
        // Rows are handed out round-robin after the last one opened, so a stale handle that is
        // closed a second time rarely hits a newer box. A full table reuses the next row, so
        // the handle is always valid.
        int rows = Effects.boxes.length - 1;
        // This is the fallback when every row is in use: the row after the last one opened. E.g. 7
        // rows, last 7: 7 % 7 + 1 = 1.
        int handle = Effects.last % rows + 1;
        for (int i = 0; i < rows; i++) {
            // The search starts after the last row opened and wraps. E.g. last 3 tries rows 4, 5,
            // 6, 7, 1, 2, 3.
            int row = (Effects.last + i) % rows + 1;
            if (Effects.boxes[row][0] == 0) {
                handle = row;
                break;
            }
        }
        Effects.last = handle;
        int[] box = Effects.boxes[handle];
        box[0] = 1;
        box[1] = x;
        box[2] = y;
        box[3] = w;
        box[4] = h;
        return handle;
    }
}
