/*
 * Draws a short trail of copies of one image that chases the anchor point of a source component.
 * Each frame, the head moves part of the way toward that point and every trailing point takes its
 * predecessor's old place. resetPositions must run before paint, since it creates the points the
 * trail uses.
 */
package app.ui;

import game.GameUtils;
import game.screen.Point;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scroller {
    private boolean visible = true;
    public final void setVisible(boolean v) {
        visible = v;
        return;
    }

    private Image image;
    private int slotCount = 6;
    private int speed = 0x2;
    private int columns = 0x1;
    private Point[] positions;
    private Point spare;
    private Component source;
    private int itemWidth;
    private int itemHeight;
    /**
     * Static, so every Scroller shares one frame count.
     */
    private static int frameCounter = 0;

    public Scroller(String path) {
        this.positions = new Point[slotCount];
        image = GameUtils.loadImage(path);
        itemWidth = image.getWidth();
        itemHeight = image.getHeight();
    }

    public final void setSource(Component component) {
        if (source != component) {
            source = component;
        }
    }

    public final void resetPositions(Component component) {
        for (int i = 0; i < positions.length; i++) {
            // Every point starts at the same place, 120, 189, so the trail begins collapsed into
            // one spot.
            positions[i] = new Point(120, 189);
        }
        spare = new Point(120, 189);
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        else if (source != null) {
            short[] target = null;
            if (source == null || source.bounds == null) {
                target = new short[2];
                target[0] = target[1] = 0;
            }
            else {
                if (source.focusBounds != null) {
                    target = source.focusBounds.anchorPoint(3);
                }
                else {
                    target = source.bounds.anchorPoint(3);
                }
            }
            // The head moves by the remaining distance divided by speed and snaps once that step
            // would be zero. With speed 2, x = 100 heading for 107 goes 103, 105, 106, then 107.
            if (positions[0].x != target[0]) {
                if ((target[0] - positions[0].x) / speed == 0) {
                    positions[0].x = target[0];
                }
                else {
                    positions[0].x += (target[0] - positions[0].x) / speed;
                }
            }
            if (positions[0].y != target[1]) {
                if ((target[1] - positions[0].y) / speed == 0) {
                    positions[0].y = target[1];
                }
                else {
                    positions[0].y += (target[1] - positions[0].y) / speed;
                }
            }
            // Copying from the tail toward the head makes each point lag its predecessor by one
            // frame.
            for (int i = positions.length - 1; i > 0; i--) {
                boolean same = (positions[i].x == positions[i - 1].x) && (positions[i].y == positions[i - 1].y);
                if (!same) {
                    positions[i].x = positions[i - 1].x;
                    positions[i].y = positions[i - 1].y;
                }
            }
        }
        if (columns != 1) {
            ++frameCounter;
            for (int i = positions.length - 1; i >= 0; i--) {
                if (i >= 1 && positions[i].x == positions[i - 1].x && positions[i].y == positions[i - 1].y) {
                    continue;
                }
                // The image is treated as a strip of columns frames; the clip shows one frame,
                // chosen by frameCounter + i so neighbouring points differ, and points that
                // coincide with the next are skipped.
                g.setClip(positions[i].x, positions[i].y, itemWidth, itemHeight);
                g.drawImage(image, positions[i].x - (frameCounter + i) % columns * itemWidth, positions[i].y, 0);
                // Restores the clip to the 240 by 378 screen.
                g.setClip(0, 0, 240, 378);
            }
            return;
        }
        // Drawn tail first, so the head ends on top.
        for (int i = positions.length - 1; i >= 0; i--) {
            g.drawImage(image, positions[i].x, positions[i].y, 0);
        }
    }
}
