/*
 * Stores the whole game in one record of the RecordStore and reads it back. save writes a format
 * tag, the game mode, the stat arrays, Game's counters and flags, the task tiers, each card table
 * and then the farm and ranch scene bytes, and load must read them in exactly that order. load
 * applies everything except the two scene parts, which wait in farmState and ranchState until
 * restoreScene applies each one after its stage is loaded. While a part is waiting, save writes
 * those bytes again in place of the live scene.
 */
package game.save;

import app.data.stats.PlayerStats;
import app.data.stats.Stats;

import game.Game;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.cards.Card;
import game.core.GameCore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The saved game: one record in the RecordStore "save". Loading applies the counters, flags and
 * card tables at once and keeps the farm and ranch parts until their stage is loaded.
 */
public final class SaveData {
    private static final String STORE = "save";

    /** Saved farm (BattleScreen.save output) not yet restored, or null. */
    public static byte[] farmState;
    /** Saved ranch (GameScreen.saveState output) not yet restored, or null. */
    public static byte[] ranchState;

    public static boolean hasSave() {
        try {
            // Opening with false does not create the store, so a missing store throws and ends in
            // false.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            return records > 0;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static void erase() {
        // The waiting scene parts are dropped too; otherwise a later restoreScene would apply them
        // after the save is gone.
        SaveData.farmState = null;
        SaveData.ranchState = null;
        try {
            RecordStore.deleteRecordStore(STORE);
        }
        catch (Exception e) {
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A format tag that load reads and skips.
            out.writeInt(1);
            out.writeInt(Game.gameMode);

            // writeInts writes a null array as length 0, and readInts returns an empty array for
            // it, never null.
            writeInts(out, Stats.values);
            writeInts(out, PlayerStats.attack);
            writeInts(out, PlayerStats.toggles);
            writeInts(out, PlayerStats.hidden);
            writeInts(out, PlayerStats.personality);

            out.writeInt(Game.selectedSlot);
            out.writeInt(Game.lastSlot);
            out.writeInt(Game.turnCount);
            out.writeInt(Game.lastTurn);
            out.writeInt(Game.farmExp);
            out.writeInt(Game.farmExpMax);
            out.writeInt(Game.ranchExp);
            out.writeInt(Game.ranchExpMax);
            out.writeBoolean(Game.firstActorActive);
            out.writeBoolean(Game.secondActorActive);
            out.writeBoolean(Game.gameReset);
            out.writeBoolean(Game.battleReset);
            writeInts(out, GameCore.counts);

            // The tables are written in the order of Game.cardTables, so load needs the same
            // number of tables in the same order.
            for (int i = 0; i < Game.cardTables.length; i++) {
                writeCards(out, Game.cardTables[i]);
            }

            // A scene not restored yet keeps the bytes of the save it was loaded from (the live
            // one is still empty then: BattleScreen.init makes an empty ranch).
            byte[] farm = SaveData.farmState;
            if (farm == null && BattleScreen.topCells != null) {
                ByteArrayOutputStream scene = new ByteArrayOutputStream();
                BattleScreen.save(new DataOutputStream(scene));
                farm = scene.toByteArray();
            }
            writeScene(out, farm);

            byte[] ranch = SaveData.ranchState;
            // The live ranch is written only when both the cursor and the pieces exist; otherwise
            // the part is marked absent.
            if (ranch == null && GameScreen.cursor != null && GameScreen.pieces != null) {
                ByteArrayOutputStream scene = new ByteArrayOutputStream();
                GameScreen.saveState(new DataOutputStream(scene));
                ranch = scene.toByteArray();
            }
            writeScene(out, ranch);
            out.close();

            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The store holds a single record: the first save adds it, which makes it record 1 in
            // a new store, and later saves overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Continue action: reads the saved game and applies everything that needs no stage data;
     * the farm and ranch wait in farmState and ranchState for restoreScene.
     */
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // A missing store or record throws here, and the catch below only prints the
            // exception.
            byte[] record = store.getRecord(1);
            store.closeRecordStore();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            in.readInt();
            Game.gameMode = in.readInt();

            Stats.values = readInts(in);
            PlayerStats.attack = readInts(in);
            PlayerStats.toggles = readInts(in);
            PlayerStats.hidden = readInts(in);
            PlayerStats.personality = readInts(in);

            Game.selectedSlot = in.readInt();
            Game.lastSlot = in.readInt();
            Game.turnCount = in.readInt();
            Game.lastTurn = in.readInt();
            Game.farmExp = in.readInt();
            Game.farmExpMax = in.readInt();
            Game.ranchExp = in.readInt();
            Game.ranchExpMax = in.readInt();
            Game.firstActorActive = in.readBoolean();
            Game.secondActorActive = in.readBoolean();
            Game.gameReset = in.readBoolean();
            Game.battleReset = in.readBoolean();
            GameCore.counts = readInts(in);
            // An empty array read back becomes null again, so GameCore.refresh allocates a fresh
            // tier array of the right length.
            if (GameCore.counts.length == 0) {
                GameCore.counts = null;
            }

            // readCards clears each table before it refills it, so cards from the current session
            // do not stay next to the loaded ones.
            for (int i = 0; i < Game.cardTables.length; i++) {
                readCards(in, Game.cardTables[i]);
            }

            // These parts are kept, not applied; restoreScene parses them once the stage exists.
            SaveData.farmState = readScene(in);
            SaveData.ranchState = readScene(in);
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the kept part of the saved game for a stage that has just been loaded (0 farm,
     * 1 ranch). A new game (Game.menuMode 0) drops both kept parts instead.
     *
     * @return true if the scene was restored from the save
     */
    public static boolean restoreScene(int stage) {
        // For a new game, parts left from an earlier load are discarded so they are never applied
        // to it.
        if (Game.menuMode == 0) {
            SaveData.farmState = null;
            SaveData.ranchState = null;
            return false;
        }

        byte[] scene = (stage == 0) ? SaveData.farmState : SaveData.ranchState;
        if (scene == null) {
            return false;
        }
        // The part is cleared before parsing, so it is applied at most once, even when parsing
        // fails.
        if (stage == 0) {
            SaveData.farmState = null;
        } else {
            SaveData.ranchState = null;
        }

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(scene));
            if (stage == 0) {
                BattleScreen.load(in);
            } else {
                GameScreen.loadState(in);
            }
            in.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null array and an empty array are written the same way, as length 0.
     */
    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        if (values == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** Per card: kind, id, count and state. */
    private static void writeCards(DataOutputStream out, Hashtable table) throws IOException {
        out.writeInt(table.size());
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            Card card = (Card) e.nextElement();
            out.writeByte(card.info[0]);
            out.writeShort(card.info[1]);
            // The count is written as a full int even though Card.create takes a byte; readCards
            // puts it back into info[2] directly, so a count of 300 survives the round trip.
            out.writeInt(card.info[2]);
            out.writeByte(card.info[8]);
        }
    }

    private static void readCards(DataInputStream in, Hashtable table) throws IOException {
        table.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            byte kind = in.readByte();
            short id = in.readShort();
            int number = in.readInt();
            byte state = in.readByte();
            // The card is created with a count of 1 and then given the saved count and state.
            // setState recomputes the key, so the card goes back under the same key it had. For
            // example, kind 2, id 5 and state 1 give (2 << 24) | (5 << 16) | 1 = 33882113, stored
            // as the string "33882113".
            Card card = Card.create(kind, id, (byte) 1);
            card.info[2] = number;
            card.setState(state);
            table.put(String.valueOf(card.info[3]), card);
        }
    }

    /** A scene part: present flag, then its length and bytes. */
    private static void writeScene(DataOutputStream out, byte[] scene) throws IOException {
        out.writeBoolean(scene != null);
        if (scene != null) {
            out.writeInt(scene.length);
            out.write(scene);
        }
    }

    /**
     * readFully throws if the record ends before the stated length, and load's catch handles it.
     */
    private static byte[] readScene(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        byte[] scene = new byte[in.readInt()];
        in.readFully(scene);
        return scene;
    }
}
