package app.ui;

import app.core.gfx.PanelData;
import app.core.gfx.anim.Palette;
import app.data.text.Strings;
import engine.core.graphics.sprite.SidePanel;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one frame of a sprite set at the position of its bounds: screen backgrounds, HUD icons,
 * highlights whose frame follows a selection, and the inline icons of text boxes.
 */
public final class ImageBox extends Component {
    private int set;
    private int frame;
    private SidePanel sprite;
    private Palette source;
    // Icons are sized to their frame and draw the frame box's top-left corner at the bounds.
    private boolean fitFrame;
    private int offsetX;
    private int offsetY;

    /**
     * The set and the first frame come from fields 2 and 3 of the layout entry.
     */
    public ImageBox(int conf, int item) {
        this(conf, item, UiResources.getX(conf, item), UiResources.getY(conf, item));
    }

    public ImageBox(int conf, int item, int set, int frame) {
        this(new Rect(UiResources.getRect(conf, item)), set, frame);
    }

    private ImageBox(Rect bounds, int set, int frame) {
        super();
        this.bounds = bounds;
        this.set = set;
        this.frame = frame;
    }

    /**
     * Creates an inline icon whose bounds have the size of the frame.
     */
    static ImageBox icon(int set, int frame) {
        ImageBox box = new ImageBox(new Rect(0, 0, 0, 0), set, frame);
        // fitFrame is set before fit, so that later setFrame calls keep the bounds sized to the
        // frame.
        box.fitFrame = true;
        box.fit();
        return box;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        if (this.fitFrame) {
            this.fit();
        }
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        Palette palette = ImageBox.paletteOf(this.set);
        // A missing set or an out-of-range frame draws nothing.
        if (palette == null || ImageBox.partsOf(palette, this.frame) == null) {
            return;
        }
        SidePanel panel = this.spriteFor(palette);
        // The frame is set on every paint because a rebuilt sprite starts at frame 0.
        panel.setFrame(this.frame);
        panel.setPosition(this.bounds.x + this.offsetX, this.bounds.y + this.offsetY);
        // SidePanel.paint draws with the static Palette.panelData. It is swapped to this set's
        // images for the call and put back afterwards, so other sprites keep theirs.
        PanelData[] saved = Palette.panelData;
        Palette.panelData = ImageBox.imagesOf(this.set);
        panel.paint(g);
        Palette.panelData = saved;
    }

    /**
     * Drops the cached sprite only; the sprite sets belong to UiResources and Strings.
     */
    public void clear() {
        this.sprite = null;
        this.source = null;
    }

    private void fit() {
        this.offsetX = 0;
        this.offsetY = 0;
        Palette palette = ImageBox.paletteOf(this.set);
        if (palette == null || ImageBox.partsOf(palette, this.frame) == null) {
            // A missing frame keeps the position but gets zero size.
            this.bounds.setBounds(this.bounds.x, this.bounds.y, 0, 0);
            return;
        }
        short[] box = this.spriteFor(palette).getFrameBox((byte) 1, 0, this.frame);
        this.bounds.setBounds(this.bounds.x, this.bounds.y, box[2], box[3]);
        // The offsets cancel the frame box's left and top, so its top-left corner lands on the
        // bounds. E.g. box left -5, top -12: the sprite is drawn at (x + 5, y + 12).
        this.offsetX = -box[0];
        this.offsetY = -box[1];
    }

    /**
     * Keeps one sprite per box and builds it again when the set was loaded again.
     */
    private SidePanel spriteFor(Palette palette) {
        // The identity test catches a reload, which gives a new Palette object for the same set.
        if (this.sprite == null || this.source != palette) {
            this.sprite = new SidePanel(palette);
            this.source = palette;
        }
        return this.sprite;
    }

    /**
     * The UI sets 0-15 come from UiResources; the others from the stage's sets in Strings.
     */
    private static Palette paletteOf(int set) {
        if (set < 0) {
            return null;
        }
        // A null UI slot falls through to the stage set with the same index.
        if (UiResources.screens != null && set < UiResources.screens.length && UiResources.screens[set] != null) {
            return UiResources.screens[set];
        }
        // Strings.sprites[set] may itself be null; the callers check for that.
        if (Strings.sprites != null && set < Strings.sprites.length) {
            return Strings.sprites[set];
        }
        return null;
    }

    private static PanelData[] imagesOf(int set) {
        // This is the same test as in paletteOf, so the images always match the set chosen there.
        if (UiResources.screens != null && set < UiResources.screens.length && UiResources.screens[set] != null) {
            return UiResources.panels;
        }
        return Strings.panelData;
    }

    private static short[] partsOf(Palette palette, int frame) {
        // Only action 0 is used, which is the action a new SidePanel starts with.
        if (palette.frames == null || palette.frames.length == 0 || frame < 0 || frame >= palette.frames[0].length) {
            return null;
        }
        return palette.frames[0][frame];
    }
}
