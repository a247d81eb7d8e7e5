package app.ui;

import game.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A vertical scroll or page indicator: a thumb image moved down the layout rect by the progress.
 */
final class Label extends Component {
    private Image thumb;
    private int pos;
    private int max;

    Label(int conf, int item, String imageName) {
        super();
        this.bounds = new Rect(UiResources.getRect(conf, item));
        this.thumb = GameUtils.loadImage(imageName);
    }

    void setProgress(int pos, int max) {
        this.pos = pos;
        this.max = max;
    }

    public void paint(Graphics g) {
        if (!this.visible || this.thumb == null) {
            return;
        }
        int y = this.bounds.y;
        // With no second position (max 0) the thumb stays at the top.
        if (this.max > 0) {
            // The travel is the rect height minus the thumb height, so pos == max puts the thumb's
            // bottom on the rect's bottom. E.g. height 100, thumb 20, pos 2 of 4: y + 40.
            y += this.pos * (this.bounds.height - this.thumb.getHeight()) / this.max;
        }
        // '-' binds before '>>', so the free width is halved to centre the thumb.
        g.drawImage(this.thumb, this.bounds.x + (this.bounds.width - this.thumb.getWidth() >> 1), y, 0);
    }

    /**
     * Drops the thumb image.
     */
    public void clear() {
        this.thumb = null;
    }
}
