package game.cards;

import game.Game;

/**
 * One owned or shop item: a crop (kind 0), an item (kind 1), an animal (kind 2) or a building
 * (kind 3). The header holds kind, id, count, key and state; the properties are the shared row of
 * CardTable for the id.
 */
public final class Card {
    /** Header: [0] kind, [1] id, [2] count, [3] key, [8] state (0 shop, 1 seed/young, 2 grown, 3 product). */
    public int[] info;
    /** Kind-specific properties, the row CardTable.values[id]; shared, never written. */
    public short[] values;
    /** Animal extras, the row CardTable.settings[id]: [0] upkeep, [1] upkeep interval, [2] speed. */
    public short[] settings;

    private Card(byte kind, short id, byte count) {
        this.info = new int[9];
        this.info[0] = kind;
        this.info[1] = id;
        // The count arrives as a byte, so this constructor holds at most 127. SaveData.readCards
        // writes larger counts into info[2] afterwards.
        this.info[2] = count;
        this.info[8] = 0;
        // Runs after kind, id and state are set, because the key is built from all three.
        this.updateKey();
        this.values = CardTable.values[id];
        this.settings = CardTable.settings[id];
    }

    public static Card create(byte kind, short id, byte count) {
        return new Card(kind, id, count);
    }

    public static Card create(byte kind, short id) {
        return new Card(kind, id, (byte) 1);
    }

    /**
     * The key the Game tables use: kind, id and state packed as (kind << 24) | (id << 16) | state.
     */
    private void updateKey() {
        // The key packs kind, id and state into one int; for example kind 2, id 5, state 1 gives
        // 0x02050001 = 33882113. The state sits in the low bits, so the same id in another state
        // has another key.
        this.info[3] = (this.info[0] << 24) | (this.info[1] << 16) | this.info[8];
    }

    /**
     * Crops and animals use two rows of texts and icons: the id for seed or young, id + 1 once
     * grown; an animal's products (state 3) have a row of their own at id + 4.
     */
    private int getRow() {
        // For example, id 10 reads row 10 in states 0 and 1, row 11 when grown (state 2) and row
        // 14 for products (state 3).
        return this.info[1] + (this.info[8] == 2 ? 1 : this.info[8] == 3 ? 4 : 0);
    }

    public String getName() {
        return CardTable.goods[this.getRow()][0];
    }

    public String getDescription() {
        return CardTable.goods[this.getRow()][1];
    }

    public String getStatusText() {
        return CardTable.goods[this.getRow()][2];
    }

    public int getPrice() {
        return CardTable.prices[this.info[1]][1];
    }

    public String getPriceText() {
        return String.valueOf(this.getPrice());
    }

    /**
     * Frame of the icon sprite set 45, or -1 when the card has no icon.
     */
    public short getIconId() {
        return CardTable.icons[this.getRow()][0];
    }

    /**
     * Returns the state (info[8]), which the sell screen switches on inside the kind switch.
     */
    public byte getKind() {
        return (byte) this.info[8];
    }

    public void setState(byte state) {
        this.info[8] = state;
        // The key changes with the state. A Game table entry put under the old key is not moved
        // here.
        this.updateKey();
    }

    /** Takes this card out of whichever Game table holds it. */
    public void remove() {
        Game.removeCard(this);
    }

    /** Drops the references to the shared rows; the Game tables are not touched. */
    public void unload() {
        this.values = null;
        this.settings = null;
    }
}
