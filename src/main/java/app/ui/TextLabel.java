package app.ui;

import game.Game;

import javax.microedition.lcdui.Graphics;

/**
 * One line of HUD text (time, gold, turn, score, coins) drawn with the big font inside its layout
 * rect.
 */
public final class TextLabel extends Component {
    public String text;
    private int style;
    private int alpha = 255;

    /**
     * @param style the horizontal alignment inside the bounds: 0 left, 1 right, 2 centred
     */
    public TextLabel(int conf, int item, int style) {
        super();
        this.bounds = new Rect(UiResources.getRect(conf, item));
        this.style = style;
    }

    /**
     * Stores the alpha; MIDP text has no alpha, so the text is always drawn opaque.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void paint(Graphics g) {
        if (!this.visible || this.text == null) {
            return;
        }
        int x = this.bounds.x;
        if (this.style == 1) {
            // The text ends at bounds.right.
            x = this.bounds.right - Game.bigFont.stringWidth(this.text);
        }
        else if (this.style == 2) {
            // '-' binds before '>>', so this is half the free width. E.g. width 100, text 60: x +
            // 20.
            x += this.bounds.width - Game.bigFont.stringWidth(this.text) >> 1;
        }
        // The text is centred vertically the same way.
        int y = this.bounds.y + (this.bounds.height - Game.bigFont.getHeight() >> 1);
        int oldColor = 0;
        // Color -1 keeps the font's colour. Otherwise the shared bigFont colour is restored after
        // drawing, so later text is not tinted.
        if (this.color != -1) {
            oldColor = Game.bigFont.getColor();
            Game.bigFont.setColor(this.color);
        }
        Game.bigFont.drawString(g, this.text, x, y, 0);
        if (this.color != -1) {
            Game.bigFont.setColor(oldColor);
        }
    }
}
