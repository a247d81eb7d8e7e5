package app.core.gfx;

import javax.microedition.lcdui.Image;

/**
 * One loaded image of a sprite image table; frame parts refer to it by its index in a
 * PanelData array.
 */
public final class PanelData {
    public Image image;

    public PanelData(Image image) {
        this.image = image;
    }

    /**
     * Drops the reference so that the image can be garbage collected.
     */
    public void release() {
        this.image = null;
    }
}
