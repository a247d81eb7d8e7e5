package engine.core.graphics.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.core.gfx.PanelData;
import app.core.gfx.anim.Palette;
import app.ui.Rect;
import game.Viewport;

/**
 * One animated sprite: plays the actions of a Palette at a position. paint draws it in screen
 * space (HUD strips), draw in map space, minus the camera offset (world sprites).
 * Flags: 1 = looping, 4 = the action reached its end, 8 = a one-shot action is playing.
 */
public final class SidePanel {
    private Palette source;
    private int x;
    private int y;
    public int action;
    public int frame;
    private int tick;
    private int delay = 1;
    /**
     * New sprites loop.
     */
    private int flags = 1;
    private int mirror;
    private int anchor;
    private int selected;

    public SidePanel() {
    }

    public SidePanel(Palette source) {
        this.source = source;
    }

    /**
     * The tag (a set index or 0) is not kept; no caller reads it back.
     */
    public SidePanel(Palette source, int tag) {
        this.source = source;
    }

    public SidePanel(Palette source, int x, int y, int action) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.action = action;
    }

    /**
     * Attaches other art; position, action and flags stay.
     */
    public void setSource(Palette source) {
        this.source = source;
    }

    public void dispose() {
        this.source = null;
    }

    public void setAction(int action) {
        this.playAction(action, 0);
    }

    /**
     * Starts the action at startFrame; does nothing while that action is already playing.
     */
    public void playAction(int action, int startFrame) {
        // For the same action, frame and timing are kept, so calling this every tick does not
        // restart it.
        if (action == this.action) {
            return;
        }
        this.action = action;
        this.frame = startFrame;
        this.tick = 0;
        this.delay = 1;
        // Only the end flag is cleared, so the new action's end can be detected; looping stays as
        // set.
        this.flags &= ~4;
    }

    public int getAnimation() {
        return this.action;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        this.tick = 0;
        // The end flag is cleared even on the last frame; the next advance there sets it again.
        this.flags &= ~4;
    }

    public void setVariant(int variant) {
        this.setFrame(variant);
    }

    /**
     * Number of nextFrame calls per frame; reset to 1 when the action changes.
     */
    public void setDelay(int ticks) {
        this.delay = ticks;
    }

    public void setFlags(int mask) {
        this.flags |= mask;
    }

    public void clearFlags(int mask) {
        this.flags &= ~mask;
    }

    public boolean hasFlags(int mask) {
        return (this.flags & mask) != 0;
    }

    /**
     * Advances the animation. At the last frame flag 4 is set, and a looping sprite (flag 1)
     * starts over while any other stays on the last frame.
     */
    public void nextFrame() {
        if (this.source == null) {
            return;
        }
        // With delay n the frame changes on every n-th call. A delay of 0 or less advances on
        // every call.
        if (++this.tick < this.delay) {
            return;
        }
        this.tick = 0;
        // An action without frames (count 0) takes the else branch: flag 4 is set and a looping
        // sprite resets to frame 0.
        if (this.frame < this.frameCount(this.action) - 1) {
            this.frame++;
        }
        else {
            // Flag 4 stays set while a looping sprite plays on; only playAction, setFrame or
            // clearFlags remove it.
            this.flags |= 4;
            if ((this.flags & 1) != 0) {
                this.frame = 0;
            }
        }
    }

    /**
     * Highlights entry index of a HUD strip (0 = none); the strip's set has one action per
     * highlight state.
     */
    public void select(int index) {
        this.selected = index;
        // setAction ignores the current action, so selecting the same index again keeps its frame.
        this.setAction(index);
    }

    public int getSelected() {
        return this.selected;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * The x given to setPosition; for world sprites this is a map coordinate.
     */
    public int getScreenX() {
        return this.x;
    }

    public int getScreenY() {
        return this.y;
    }

    public void setMirror(int mirror) {
        this.mirror = mirror;
    }

    /**
     * 1 centres the frame box on x; 0 draws the parts at their offsets.
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    /**
     * The rectangle the current frame covers, at the sprite's position.
     */
    public Rect getBounds() {
        short[] box = this.getFrameBox((byte) 1, this.action, this.frame);
        // Mirrored, the box is flipped around x. E.g. a box from 3 to 13 covers -13 to -3.
        int left = this.mirror != 0 ? -(box[0] + box[2]) : box[0];
        left += this.anchorShift(box);
        // The values are narrowed to short, so positions outside the short range wrap.
        return new Rect(new short[] {(short) (this.x + left), (short) (this.y + box[1]), box[2], box[3]});
    }

    /**
     * The union of the frame's rectangles as {left, top, width, height} relative to the
     * position, mirror ignored; all 0 when the frame is missing. Only kind 1 is used.
     */
    public short[] getFrameBox(byte kind, int action, int frame) {
        short[] box = new short[4];
        short[] parts = this.parts(action, frame);
        // Each part is 7 shorts: {image index, source x, source y, width, height, offset x, offset
        // y}. A frame with fewer than 7 gives an empty box.
        if (parts == null || parts.length < 7) {
            return box;
        }
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        // A trailing incomplete group of fewer than 7 shorts is skipped.
        for (int i = 0; i + 6 < parts.length; i += 7) {
            left = Math.min(left, parts[i + 5]);
            top = Math.min(top, parts[i + 6]);
            right = Math.max(right, parts[i + 5] + parts[i + 3]);
            bottom = Math.max(bottom, parts[i + 6] + parts[i + 4]);
        }
        box[0] = (short) left;
        box[1] = (short) top;
        box[2] = (short) (right - left);
        box[3] = (short) (bottom - top);
        return box;
    }

    /**
     * Screen space: draws the current frame at (x, y) with Palette.panelData.
     */
    public void paint(Graphics g) {
        this.paintAt(g, this.x, this.y, Palette.panelData);
    }

    /**
     * World space: draws the current frame at the map position minus the camera offset, with
     * images, or Palette.panelData when images is null.
     */
    public void draw(Graphics g, PanelData[] images) {
        // Only the drawing position follows the camera; x and y stay in map space.
        this.paintAt(g, this.x - Viewport.offsetX, this.y - Viewport.offsetY, images != null ? images : Palette.panelData);
    }

    private void paintAt(Graphics g, int px, int py, PanelData[] images) {
        short[] parts = this.parts(this.action, this.frame);
        if (parts == null || images == null) {
            return;
        }
        // The box is taken for the same action and frame, so the shift matches what is drawn.
        if (this.anchor == 1) {
            px += this.anchorShift(this.getFrameBox((byte) 1, this.action, this.frame));
        }
        for (int i = 0; i + 6 < parts.length; i += 7) {
            int index = parts[i];
            // A part without its image is skipped; the rest of the frame still draws.
            if (index < 0 || index >= images.length || images[index] == null) {
                continue;
            }
            Image image = images[index].image;
            if (image == null) {
                continue;
            }
            int w = parts[i + 3];
            int h = parts[i + 4];
            if (this.mirror != 0) {
                // Mirrored, a part at offset ox with width w lands at px - ox - w, its mirror
                // image around px. E.g. ox 2, w 10: from px - 12 to px - 2.
                g.drawRegion(image, parts[i + 1], parts[i + 2], w, h, Sprite.TRANS_MIRROR,
                        px - parts[i + 5] - w, py + parts[i + 6], Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawRegion(image, parts[i + 1], parts[i + 2], w, h, Sprite.TRANS_NONE,
                        px + parts[i + 5], py + parts[i + 6], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // With anchor 1, the x shift that puts the centre of the drawn frame box on x.
    private int anchorShift(short[] box) {
        if (this.anchor != 1) {
            return 0;
        }
        int left = this.mirror != 0 ? -(box[0] + box[2]) : box[0];
        // E.g. box left 0, width 16: shift -8, so x is the centre. Box left -8, width 16: shift 0.
        return -(left + (box[2] >> 1));
    }

    private short[] parts(int action, int frame) {
        // Any bad index gives null, which callers treat as nothing to draw or an empty box.
        if (this.source == null || this.source.frames == null || action < 0 || action >= this.source.frames.length) {
            return null;
        }
        short[][] actionFrames = this.source.frames[action];
        if (actionFrames == null || frame < 0 || frame >= actionFrames.length) {
            return null;
        }
        return actionFrames[frame];
    }

    private int frameCount(int action) {
        if (this.source == null || this.source.frames == null || action < 0 || action >= this.source.frames.length) {
            return 0;
        }
        return this.source.frames[action].length;
    }
}
