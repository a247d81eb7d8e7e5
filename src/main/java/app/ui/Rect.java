/*
 * Holds a rectangle as 16-bit x, y, width and height, plus cached right and bottom edges, and
 * answers anchor-point and containment queries. The setters, setBounds, copyFrom and the
 * constructors keep right = x + width and bottom = y + height in step. containsPoint reads those
 * cached edges, while contains recomputes them from width and height.
 */
package app.ui;

import game.GameConfig;
import game.screen.Point;

public final class Rect {

	public short getX() {
		return x;
	}

	public void setX(int x) {
		this.x = (short) x;
		// right is recomputed so containsPoint, which reads the cached edge, sees the move.
		right = (short) (this.x + width);
	}

	short x;

	public short getY() {
		return y;
	}

	short y;
	/**
	 * Cached x + width and y + height, written only together with the fields they derive from.
	 */
	short right;
	short bottom;

	public short getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = (short) width;
		this.right = (short) (x + this.width);
	}

	short width;

	public short getHeight() {
		return height;
	}

	short height;
	/**
	 * TextBox records here the line a marker rectangle belongs to; copyFrom leaves it and groupId
	 * untouched.
	 */
	public short lineIndex;
	public short groupId;

	public Rect(int x, int y, int width, int height) {
		this.x = (short) (0 + 0);
		this.y = (short) (0 + 0);
		this.right = (short) (0 + width + 0);
		this.bottom = (short) (0 + height + 0);
		this.width = (short) width;
		this.height = (short) height;

		this.groupId = (short) -1;
	}
	public Rect(Rect rect) {
		this.x = (short) rect.x;
		this.y = (short) rect.y;
		this.width = (short) rect.width;
		this.height = (short) rect.height;
		this.right = (short) (rect.x + rect.width);
		this.bottom = (short) (rect.y + rect.height);
		// groupId starts again at -1 instead of being copied.
		this.groupId = (short) -1;

	}

	public Rect(short[] dimensions) {
		this.x = (short) dimensions[0];
		this.y = (short) dimensions[1];
		this.width = (short) dimensions[2];
		this.height = (short) dimensions[3];
		this.right = (short) (dimensions[0] + dimensions[2]);
		this.bottom = (short) (dimensions[1] + dimensions[3]);
		this.groupId = (short) -1;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.x = (short) x;

		this.y = (short) y;

		this.width = (short) width;

		this.height = (short) height;

		this.right = (short) (x + width);

		this.bottom = (short) (y + height);
	}

	public final void copyFrom(Rect rect) {
		if (rect == null) {
			return;
		}
		this.x = rect.x;
		this.y = rect.y;
		this.width = rect.width;
		this.height = rect.height;
		this.right = rect.right;
		this.bottom = rect.bottom;

	}
	/**
	 * Returns a new {x, y} pair moved into the box by the anchor code. For a box at (10, 20) sized
	 * 40 x 30, code 3 gives (30, 35), code 40 gives (50, 50), and an unlisted code gives the
	 * top-left (10, 20).
	 */
	public final short[] anchorPoint(int anchor) {
		short[] point = new short[2];

		point[0] = this.x;

		point[1] = this.y;
		switch (anchor) {
			case 3:
				point[0] += this.width >> 1;
				point[1] += this.height >> 1;
				break;
			case 6:
				point[1] += this.height >> 1;
				break;
			case 10:
				point[0] += this.width;
				point[1] += this.height >> 1;
				break;
			case 17:
				point[0] += this.width >> 1;
				break;
			case 24:
				point[0] += this.width;
				break;
			case 33:
				point[0] += this.width >> 1;
				point[1] += this.height;
				break;
			case 36:
				point[1] += this.height;
				break;
			case 40:
				point[0] += this.width;
				point[1] += this.height;
				break;
			case 65:
				point[0] += this.width >> 1;
				// Horizontal centre, moved down from mid-height by GameConfig.anchorOffsetY.
				point[1] += (this.height >> 1) + GameConfig.anchorOffsetY;
				break;
			default:
				break;
		}

		return point;
	}

	public final boolean contains(int px, int py) {
		// Edges are excluded: with x 10 and width 40, only px 11 to 49 count.
		if ((px > this.x && px < this.x + this.width) && (py > this.y && py < this.y + this.height))
			return true;

		return false;
	}
	public final boolean containsPoint(Point point) {
		if (point.x > this.x && point.y > this.y && point.x < this.right && point.y < this.bottom)
			return true;
		return false;
	}

}
