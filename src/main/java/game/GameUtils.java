package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading, outlined text, string splitting and random numbers.
 */
public final class GameUtils {
    private static final Random rng = new Random();

    /**
     * Loads "/name.png"; null if that fails.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws s with g's lcdui font in color over a one-pixel outline in outlineColor. A VCENTER
     * anchor is drawn as TOP, half the font height higher.
     */
    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
        // lcdui rejects VCENTER as a text anchor, so it is drawn as TOP, moved up by half the font
        // height.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            y -= g.getFont().getHeight() / 2;
        }
        // The four one-pixel shifts in outlineColor go down first, and the text in color is drawn
        // over them last.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * The pieces of s cut after each separator; a piece keeps its separator at its end, so the
     * word-wrapping callers that join pieces back keep the spaces between words.
     */
    public static String[] split(String s, char sep) {
        // With n separators there are n + 1 pieces, so count starts at 1. "a b" on ' ' gives "a "
        // and "b". A trailing separator leaves an empty last piece, and an empty s gives one empty
        // piece.
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                count++;
            }
        }
        String[] pieces = new String[count];
        int start = 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                pieces[n++] = s.substring(start, i + 1);
                start = i + 1;
            }
        }
        pieces[n] = s.substring(start);
        return pieces;
    }

    /**
     * A uniform random number in [lo, hi).
     */
    public static int random(int lo, int hi) {
        // hi must be greater than lo, because Random.nextInt throws for a bound of 0 or below.
        // random(0, 100) gives 0 to 99.
        return lo + GameUtils.rng.nextInt(hi - lo);
    }
}
