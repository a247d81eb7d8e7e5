/*
 * Draws a bar in its own color whose filled length is value out of max, inside bounds built from a
 * UI resource rectangle; the setters change value, max and color between paints.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends Component
{

	private int color;
	private int value;
	private int max;
	private Image image;

	public final void setValue(int value)
	{
		this.value = value;
	}
	public final void setMax(int max)
	{
		this.max = max;
	}

	public final void dispose()
	{
		super.dispose();
		image = null;
	}
	public final void setColor(int color)
	{
		this.color = color;
	}
	public final int getKind()
	{
		return 3;
	}

	public ProgressBar(int x, int y, int value, int max, int color)
	{
		short[] rect = UiResources.getRect(6, 8);

		this.bounds = new Rect(rect);

		this.value = value;
		this.max = max;
		this.color = color;

	}
	public final void paint(Graphics g)
	{
		int previousColor = g.getColor();
		g.setColor(this.color);
		// The width is value * width / max in integer math, so value 30, max 120 and width 80 fill
		// 20 pixels; max must be nonzero.
		g.fillRect(this.bounds.x, this.bounds.y, this.value * this.bounds.width / this.max, this.bounds.height);
		g.setColor(previousColor);
	}
}
