package game.core;

import app.data.stats.Stats;

/**
 * The task list behind the task screen: the tasks of Stats.taskTexts split into two categories
 * (first half, second half), each task with a tier kept in counts so that the saved game holds it.
 */
public final class GameCore {
    public static LevelEntry[] firstEntries;
    public static LevelEntry[] secondEntries;
    /** Tier of every task by task number: 0 hidden, 1 to 3 shown; null means every task at 1. */
    public static int[] counts;

    public int firstCountLow;
    public int firstCountMid;
    public int firstCountHigh;
    public int secondCountLow;
    public int secondCountMid;
    public int secondCountHigh;

    public GameCore() {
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
        refresh();
    }

    /**
     * Copies the tiers from counts into the entries and counts the entries of each tier per
     * category.
     */
    public void refresh() {
        int total = GameCore.firstEntries.length + GameCore.secondEntries.length;
        if (GameCore.counts == null || GameCore.counts.length != total) {
            GameCore.counts = new int[total];
            for (int i = 0; i < total; i++) {
                GameCore.counts[i] = 1;
            }
        }

        int[] tiers = new int[4];
        for (int i = 0; i < GameCore.firstEntries.length; i++) {
            GameCore.firstEntries[i].count = GameCore.counts[GameCore.firstEntries[i].index];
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
     * The detail text of a row: the content of the task whose caption is given.
     */
    public String getText(String caption) {
        return Stats.taskTexts[(Integer.parseInt(caption) << 1) + 1];
    }
}
