package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.data.stats.Stats;

/**
 * World overlay tied to the in-game hour. frame is the frame of the HUD hour icon; at night a
 * dark blue tint that fades in and out is laid over the map and sprites, below the HUD.
 */
public final class HudRenderer {
    /** Frames of the hour icon, 6 hours each: 0 morning, 1 day, 2 evening, 3 night. */
    private static final int FRAME_COUNT = 4;
    private static final int NIGHT = 3;
    private static final int HOURS_PER_DAY = 24;
    /** Tint strength (alpha) at night. */
    private static final int NIGHT_ALPHA = 0x60;
    private static final int TINT_RGB = 0x000030;
    private static final int TILE_HEIGHT = 16;

    public static int frame;
    // Current tint strength, moved one step per tick toward the strength of the hour.
    private int alpha;
    // One 240-pixel-wide strip of the tint, drawn down the screen; made for tileAlpha.
    private Image tile;
    private int tileAlpha;

    public HudRenderer() {
    }

    /**
     * Sets frame for the current hour of the game clock (Stats.values[5] in ticks).
     */
    public static void advance() {
        int hour = Stats.values[5] / (Game.ticksPerMinute * Game.minutesPerHour);
        // The clock wraps to the hour of the day and is then divided into four 6-hour frames. For
        // example, hour 30 becomes 6, which is frame 1; hour 13 is frame 2.
        HudRenderer.frame = hour % HOURS_PER_DAY / (HOURS_PER_DAY / FRAME_COUNT);
    }

    public void tick() {
        // The tint moves one alpha step per tick, so fading from 0 to 0x60 (96) takes 96 ticks,
        // and fading out takes the same.
        int target = HudRenderer.frame == NIGHT ? NIGHT_ALPHA : 0;
        if (this.alpha < target) {
            this.alpha++;
        }
        else if (this.alpha > target) {
            this.alpha--;
        }
    }

    public void paint(Graphics g) {
        // With no tint there is nothing to draw, and no strip is built.
        if (this.alpha == 0) {
            return;
        }
        // The strip is rebuilt only when alpha has changed, which means once per tick while fading
        // and never while steady.
        if (this.tile == null || this.tileAlpha != this.alpha) {
            int[] rgb = new int[240 * TILE_HEIGHT];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = this.alpha << 24 | TINT_RGB;
            }
            this.tile = Image.createRGBImage(rgb, 240, TILE_HEIGHT, true);
            this.tileAlpha = this.alpha;
        }
        // Strips go at y 0, 16, ... 368, which is 24 rows over the 378-pixel height; the last row
        // is cut off by the screen edge.
        for (int y = 0; y < 378; y += TILE_HEIGHT) {
            g.drawImage(this.tile, 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
