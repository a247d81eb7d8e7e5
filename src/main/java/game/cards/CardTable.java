package game.cards;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static tables behind the cards, read once from /bin/card.bin and the English goods texts: the
 * config rows, the shop catalogues and, per card row, icon, price, building value, properties and
 * animal settings.
 */
public final class CardTable {
    /** Config rows: [0] game clock, [1] top farm grid, [2] bottom farm grid (rows at 1, columns at 3). */
    public static short[][] layout;
    /** Shop catalogues: [0] seeds, [1] animals, [2] farm items, [3] ranch items, [4] buildings. */
    public static short[][] ids;
    /** Per row: [0] name, [1] long text, [2] short text. */
    public static String[][] goods;
    /** Per row: [0] frame in the icon sprite set 45, -1 for none. */
    public static short[][] icons;
    /** Per id: [1] unit buy price. */
    public static short[][] prices;
    /** Per id: [0] value passed to Game.useItem when the building actor with this id is tapped. */
    public static short[][] entries;
    /** Per id: the card properties. */
    public static short[][] values;
    /** Per id: the animal settings. */
    public static short[][] settings;

    public static void init() {
        try {
            // A missing resource only fails at the first read. It ends in the catch below, with
            // the tables left unset.
            DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream("/bin/card.bin"));
            // The config rows and catalogues carry an int count and int row lengths. The per-id
            // rows further on carry short lengths.
            CardTable.layout = readRows(in, in.readInt());
            CardTable.ids = readRows(in, in.readInt());

            // One count sizes all five per-id tables, so an id is the same index in each of them.
            int count = in.readInt();
            CardTable.icons = new short[count][];
            CardTable.prices = new short[count][];
            CardTable.entries = new short[count][];
            CardTable.values = new short[count][];
            CardTable.settings = new short[count][];
            for (int i = 0; i < count; i++) {
                CardTable.icons[i] = new short[] { in.readShort() };
                // Slot 0 is padding. Card.getPrice reads the price at [1].
                CardTable.prices[i] = new short[] { 0, in.readShort() };
                CardTable.entries[i] = new short[] { in.readShort() };
                CardTable.values[i] = readShorts(in, in.readShort());
                CardTable.settings[i] = readShorts(in, in.readShort());
            }
            in.close();

            // The texts are allocated here so that the language step of the loader can overwrite
            // them entry by entry.
            CardTable.goods = new String[count][3];
            // Each text file must hold at least count strings; fewer end in the catch of init with
            // the texts only partly set.
            readGoods("/bin/goods_name_EN.bin", 0);
            readGoods("/bin/goods_long_EN.bin", 1);
            readGoods("/bin/goods_short_EN.bin", 2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static short[][] readRows(DataInputStream in, int count) throws IOException {
        short[][] rows = new short[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = readShorts(in, in.readInt());
        }
        return rows;
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] row = new short[count];
        for (int i = 0; i < count; i++) {
            row[i] = in.readShort();
        }
        return row;
    }

    private static void readGoods(String path, int column) throws IOException {
        DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream(path));
        // The count in the file is expected to match the rows of card.bin.
        in.readInt();
        for (int i = 0; i < CardTable.goods.length; i++) {
            CardTable.goods[i][column] = in.readUTF();
        }
        in.close();
    }
}
