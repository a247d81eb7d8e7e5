package game.core;

import app.data.stats.Stats;

import game.Game;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.camera.Actor;
import game.cards.Card;

import java.io.DataInputStream;

/**
 * The task list behind the task screen: the tasks of Stats.taskTexts split into two categories
 * (first half, second half), each task with a tier kept in counts so that the saved game holds it.
 * The tiers follow the player's progress by the conditions of /bin/tasks.bin.
 */
public final class GameCore {
    public static LevelEntry[] firstEntries;
    public static LevelEntry[] secondEntries;
    /** Tier of every task by task number: 0 hidden, 1 to 3 shown; null means every task hidden. */
    public static int[] counts;
    /**
     * Per task the conditions of tiers 1, 2 and 3, three ints each: the source (0
     * Stats.values[key], 1 the units of the card with key key in Game's tables), key, and the
     * least value that reaches the tier.
     */
    private static int[] rules;

    public int firstCountLow;
    public int firstCountMid;
    public int firstCountHigh;
    public int secondCountLow;
    public int secondCountMid;
    public int secondCountHigh;

    public GameCore() {
        // Stats.taskTexts holds a name and a content per task, so half its length is the task
        // count. The first category takes the extra task when the count is odd: 5 tasks split 3
        // and 2.
        int total = Stats.taskTexts.length >> 1;
        int first = (total + 1) >> 1;
        GameCore.firstEntries = new LevelEntry[first];
        GameCore.secondEntries = new LevelEntry[total - first];
        for (int i = 0; i < total; i++) {
            if (i < first) {
                GameCore.firstEntries[i] = new LevelEntry(i);
            } else {
                GameCore.secondEntries[i - first] = new LevelEntry(i);
            }
        }
        try {
            DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream("/bin/tasks.bin"));
            // Nine ints per task: three tiers with three ints each.
            GameCore.rules = new int[in.readInt() * 9];
            for (int i = 0; i < GameCore.rules.length; i++) {
                GameCore.rules[i] = in.readInt();
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Also creates counts when no saved tiers exist yet.
        refresh();
    }

    /**
     * Copies the tiers from counts into the entries and counts the entries of each tier per
     * category.
     */
    public void refresh() {
        int total = GameCore.firstEntries.length + GameCore.secondEntries.length;
        // A counts array of another length, for example from a save made with a different task
        // list, is replaced by all zeros, so every task is hidden.
        if (GameCore.counts == null || GameCore.counts.length != total) {
            GameCore.counts = new int[total];
        }

        int[] tiers = new int[4];
        for (int i = 0; i < GameCore.firstEntries.length; i++) {
            GameCore.firstEntries[i].count = GameCore.counts[GameCore.firstEntries[i].index];
            // Tiers must stay 0 to 3; progress never goes past 3.
            tiers[GameCore.firstEntries[i].count]++;
        }
        this.firstCountLow = tiers[1];
        this.firstCountMid = tiers[2];
        this.firstCountHigh = tiers[3];

        tiers = new int[4];
        for (int i = 0; i < GameCore.secondEntries.length; i++) {
            GameCore.secondEntries[i].count = GameCore.counts[GameCore.secondEntries[i].index];
            tiers[GameCore.secondEntries[i].count]++;
        }
        this.secondCountLow = tiers[1];
        this.secondCountMid = tiers[2];
        this.secondCountHigh = tiers[3];
    }

    /**
     * Game.tick calls it: raises every task tier by tier while the condition of its next tier is
     * met (a tier never drops) and, for each task that changed, raises the marker of the building
     * that opens its category: the notice board (104) for the first, the mailbox (103) for the
     * second.
     */
    public void progress() {
        // refresh runs first, so counts exists and matches the entries before it is indexed.
        refresh();
        for (int i = 0; i < GameCore.counts.length; i++) {
            int tier = GameCore.counts[i];
            // Tiers are tested in order, and the loop stops at the first unmet one. A met tier 3
            // does not count while tier 2 is unmet. For example, task 2 at tier 1 reads rules[21]
            // to rules[23].
            while (tier < 3 && GameCore.reached((i * 3 + tier) * 3)) {
                tier++;
            }
            if (tier != GameCore.counts[i]) {
                GameCore.counts[i] = tier;
                // Entries were built in task order, so a task number below the first category's
                // size belongs to it.
                GameCore.raise(i < GameCore.firstEntries.length);
            }
        }
    }

    private static boolean reached(int r) {
        int value = 0;
        if (GameCore.rules[r] == 0) {
            value = Stats.values[GameCore.rules[r + 1]];
        }
        else {
            for (int i = 0; i < Game.cardTables.length; i++) {
                // The tables are keyed by the decimal string of Card.info[3], and that key
                // includes the state. Only cards in the state packed into the rule key count,
                // summed over every table.
                Card card = (Card) Game.cardTables[i].get(String.valueOf(GameCore.rules[r + 1]));
                if (card != null) {
                    value += card.info[2];
                }
            }
        }
        return value >= GameCore.rules[r + 2];
    }

    /**
     * Sets the marker flag, and shows the marker at once when its building is in the current
     * scene (the scenes show it from the flag when they open).
     */
    private static void raise(boolean first) {
        Actor marker;
        if (first) {
            Game.firstActorActive = true;
            // gameMode 0 uses the farm's buildings, any other mode the GameScreen targets. Either
            // can be null when that scene is not built.
            marker = Game.gameMode == 0 ? BattleScreen.noticeBoard : GameScreen.leftTarget;
        }
        else {
            Game.secondActorActive = true;
            marker = Game.gameMode == 0 ? BattleScreen.mailbox : GameScreen.rightTarget;
        }
        if (marker != null && marker.sprite != null) {
            marker.sprite.setAction(1);
        }
    }

    /**
     * Game.setState calls it before the task screen opens: the raised markers are handed to
     * gameReset and battleReset, which the task screen's init consumes to take them down.
     */
    public static void open() {
        // The flags are cleared here so a raise is handed to the task screen only once.
        Game.gameReset = Game.firstActorActive;
        Game.battleReset = Game.secondActorActive;
        Game.firstActorActive = false;
        Game.secondActorActive = false;
    }

    /**
     * The detail text of a row: the content of the task whose caption is given.
     */
    public String getText(String caption) {
        // The caption is the task number in decimal. Its content sits in the slot after the name:
        // caption "4" reads slot 9.
        return Stats.taskTexts[(Integer.parseInt(caption) << 1) + 1];
    }
}
