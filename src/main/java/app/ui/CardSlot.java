package app.ui;

import game.Game;
import game.cards.Card;

import javax.microedition.lcdui.Graphics;

/**
 * A grid cell that shows one card: its icon from sprite set 45 and, for owned cards, the count.
 */
public final class CardSlot extends Component {
    public Card card;
    private boolean hold;
    private ImageBox icon;

    /**
     * The slot's bounds are a copy of the layout rectangle (conf, item).
     */
    public CardSlot(int conf, int item, Card card) {
        super();
        this.bounds = new Rect(UiResources.getRect(conf, item));
        this.card = card;
    }

    public Card getCard() {
        return this.card;
    }

    /**
     * Whether the slot lists an owned card, whose count is drawn over the icon.
     */
    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public int getType() {
        return 4;
    }

    public void paint(Graphics g) {
        if (!this.visible || this.card == null) {
            return;
        }
        int frame = this.card.getIconId();
        // A card with no icon (-1) shows frame 0 of set 45.
        if (frame == -1) {
            frame = 0;
        }
        // The icon is created on the first paint and reused; later paints change only its frame.
        if (this.icon == null) {
            this.icon = ImageBox.icon(45, frame);
        }
        else {
            this.icon.setFrame(frame);
        }
        // The icon is centred in the slot.
        this.icon.setPosition(this.bounds.x + (this.bounds.width - this.icon.bounds.width >> 1),
                this.bounds.y + (this.bounds.height - this.icon.bounds.height >> 1));
        this.icon.paint(g);
        if (this.hold) {
            // info[2] is the count drawn.
            String count = String.valueOf(this.card.info[2]);
            int oldColor = 0;
            // A colour of -1 keeps the shared font's colour. Any other value is swapped into
            // Game.font and restored after drawing, since the font is shared.
            if (this.color != -1) {
                oldColor = Game.font.getColor();
                Game.font.setColor(this.color);
            }
            // The count sits 2 pixels in from the right edge, against the bottom.
            Game.font.drawString(g, count, this.bounds.right - Game.font.stringWidth(count) - 2,
                    this.bounds.bottom - Game.font.getHeight(), 0);
            if (this.color != -1) {
                Game.font.setColor(oldColor);
            }
        }
    }
}
