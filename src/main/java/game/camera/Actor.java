package game.camera;

import app.ui.Rect;
import engine.core.graphics.sprite.SidePanel;

/**
 * A positioned thing in the world with an animated sprite: the base of the cursor cameras,
 * villagers and field plots, and itself the type of the fixed map objects. Positions are in
 * 1/256 pixel (pixels = pos >> 8).
 */
public class Actor {
    /** Cleared when the replayed input queue runs empty. */
    public static boolean O;

    public int posX;
    public int posY;
    public SidePanel sprite;
    public int flags;
    public int mode;
    public int direction;
    /** The object's item id; the screens switch on it and index the card tables with it. */
    public int id;
    public boolean visible = true;

    /**
     * Resets the mode only; position, sprite and flags are set by the subclasses before calling
     * this and are kept.
     */
    public void reset() {
        this.mode = 0;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Sets the mode and shows the sprite animation of the same number.
     */
    public boolean setCursor(int mode) {
        this.mode = mode;
        if (this.sprite != null) {
            this.sprite.setAction(mode);
        }
        return true;
    }

    /**
     * Places the actor at the pixel position (px, py).
     */
    public void moveTo(int px, int py) {
        // Positions use 8 fraction bits, so moveTo(3, 5) gives posX 768 and posY 1280, with no
        // sub-pixel part.
        this.posX = px << 8;
        this.posY = py << 8;
    }

    public int getX() {
        // The arithmetic shift rounds toward minus infinity, so a posX of -1 gives pixel -1, not
        // 0.
        return this.posX >> 8;
    }

    public int getY() {
        return this.posY >> 8;
    }

    /**
     * The hit box in map pixels: the frame box of the sprite's current frame at the actor's
     * position, or an empty box there when there is no sprite.
     */
    public Rect getBounds() {
        // The zero box leaves a size-0 Rect at the actor's position when there is no sprite.
        short[] box = new short[4];
        if (this.sprite != null) {
            box = this.sprite.getFrameBox((byte) 1, this.sprite.action, this.sprite.frame);
        }
        // Rect(int, int, int, int) keeps only the size, so the position goes in through the array.
        return new Rect(new short[] {(short) (this.getX() + box[0]), (short) (this.getY() + box[1]), box[2], box[3]});
    }

    /**
     * Straight-line distance in pixels between the two positions.
     */
    public int distanceTo(Actor other) {
        int dx = this.getX() - other.getX();
        int dy = this.getY() - other.getY();
        // The squared sum is int arithmetic, which holds for distances below about 46340 pixels.
        // The result is truncated: dx 1, dy 1 gives 1.
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }

    /**
     * Advances the sprite by one animation frame.
     */
    public void animate() {
        if (this.sprite != null) {
            this.sprite.nextFrame();
        }
    }

    /**
     * Per-tick hook for the actor the view follows, run just before Viewport.setFocusEnabled
     * recentres the view on it: it only keeps the sprite on the actor's position, the view itself
     * is moved by Viewport.
     */
    public void deselect() {
        if (this.sprite != null) {
            this.sprite.setPosition(this.posX >> 8, this.posY >> 8);
        }
    }
}
