package game.core;

import app.data.stats.Stats;

/**
 * One row of the task list: a task of Stats.taskTexts with its tier (0 hidden, 1 to 3 shown).
 */
public final class LevelEntry {
    /** Task number: the name is Stats.taskTexts[2 * index], the content the next slot. */
    final int index;
    /** Tier, copied from GameCore.counts by GameCore.refresh. */
    int count;

    LevelEntry(int index) {
        this.index = index;
    }

    public int getCount() {
        return this.count;
    }

    public String getText() {
        // Index 4 reads slot 8.
        return Stats.taskTexts[this.index << 1];
    }

    /**
     * The key that GameCore.getText turns into the task content.
     */
    public String getCaption() {
        return String.valueOf(this.index);
    }

    public int getColor() {
        // Hidden and tier 1 share white. Tier 2 and tier 3 get their own RGB tints.
        switch (this.count) {
            case 2:
                return 0xFFD872;
            case 3:
                return 0x8CE65A;
            default:
                return 0xFFFFFF;
        }
    }
}
