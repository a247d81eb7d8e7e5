package app.graphics.font;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Text font drawn with the device's lcdui font. A font file holds only the lcdui face, style and
 * size (three ints); each instance has its own colour.
 */
public final class Font {
    // The lcdui font of the first font loaded from a file; new Font() uses it.
    private static javax.microedition.lcdui.Font first;
    private javax.microedition.lcdui.Font font;
    /**
     * New fonts draw in white until setColor.
     */
    private int color = 0xFFFFFF;

    public Font(String path) {
        try {
            DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream(path));
            int face = in.readInt();
            int style = in.readInt();
            int size = in.readInt();
            in.close();
            // getFont rejects unknown face, style or size values with an exception, which falls
            // through to the default font below.
            this.font = javax.microedition.lcdui.Font.getFont(face, style, size);
            if (Font.first == null) {
                Font.first = this.font;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // After a read or font error, this instance uses the device default and first stays
            // unset.
            this.font = javax.microedition.lcdui.Font.getDefaultFont();
        }
    }

    /**
     * Shares the face, style and size of the first font loaded from a file, or the device's
     * default font if none is loaded yet.
     */
    public Font() {
        this.font = Font.first != null ? Font.first : javax.microedition.lcdui.Font.getDefaultFont();
    }

    public void setColor(int rgb) {
        this.color = rgb;
    }

    public int getColor() {
        return this.color;
    }

    public int stringWidth(String s) {
        return this.font.stringWidth(s);
    }

    public int getHeight() {
        return this.font.getHeight();
    }

    /**
     * Draws s in this font's colour; anchor 0 and 20 both put the top-left of the text at (x, y).
     * Leaves g's colour set to this font's colour.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        javax.microedition.lcdui.Font old = g.getFont();
        g.setFont(this.font);
        g.setColor(this.color);
        // Any anchor other than 0 is passed to lcdui unchanged.
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        g.setFont(old);
    }
}
