package app.data.stats;

import java.io.DataInputStream;

/**
 * The player's counters ([3] farm level, [4] gold, [5] game clock in ticks, [6] ranch level) and
 * the task and script texts.
 */
public final class Stats {
    /** Player counters, started from /bin/stats.bin. */
    public static int[] values;
    /** Task texts in pairs: [2i] name, [2i + 1] content. */
    public static String[] taskTexts;
    /** Script lines of the current stage. */
    public static String[] statNames;

    /**
     * Reads the starting counters and the English task names and contents.
     */
    public static void load() {
        try {
            // stats.bin holds an int count, then that many int counters.
            DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream("/bin/stats.bin"));
            int count = in.readInt();
            Stats.values = new int[count];
            for (int i = 0; i < count; i++) {
                Stats.values[i] = in.readInt();
            }
            in.close();

            in = new DataInputStream(("").getClass().getResourceAsStream("/bin/taskname_EN.bin"));
            count = in.readInt();
            // Two slots per task, with names at even indices and contents at odd ones; 5 tasks
            // give 10 slots.
            Stats.taskTexts = new String[count << 1];
            for (int i = 0; i < count; i++) {
                Stats.taskTexts[i << 1] = in.readUTF();
            }
            in.close();

            in = new DataInputStream(("").getClass().getResourceAsStream("/bin/taskcontent_EN.bin"));
            // The content file's count must not exceed the name file's, because the array was
            // sized from the names.
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                Stats.taskTexts[(i << 1) + 1] = in.readUTF();
            }
            in.close();
        }
        catch (Exception e) {
            // A failure leaves the tables read before it loaded and the later ones as they were.
            e.printStackTrace();
        }
    }

    /**
     * Reads the English script lines of a stage; the counters are left as they are.
     */
    public static void load(int stage) {
        try {
            DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream(
                    new StringBuffer().append("/bin/script").append(stage).append("_EN.bin").toString()));
            int count = in.readInt();
            // The array is replaced whole, so the previous stage's lines are dropped.
            Stats.statNames = new String[count];
            for (int i = 0; i < count; i++) {
                Stats.statNames[i] = in.readUTF();
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
