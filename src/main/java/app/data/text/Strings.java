package app.data.text;

import app.core.gfx.PanelData;
import app.core.gfx.anim.Palette;

import java.io.DataInputStream;

/**
 * The game's texts and stage tables: the UI strings, the animation ids each stage needs, and the
 * stage sprite sets and images loaded from /bin/animation.bin.
 */
public final class Strings {
    /** All UI strings, read from /bin/string_EN.bin. */
    public static String[] texts;
    /** Number of animation sets in /bin/animation.bin. */
    public static int itemCount;
    /** Per stage (0 farm, 1 ranch) the animation set ids it needs. */
    public static short[][] stageItems;
    /** Stage sprite sets, indexed by animation set id. */
    public static Palette[] sprites = new Palette[130];
    /** Stage images, the image table of /bin/animation.bin. */
    public static PanelData[] panelData = new PanelData[64];

    public static void loadItems() {
        try {
            DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream("/bin/items.bin"));
            // items.bin holds the set count, the stage count, and per stage an int count followed
            // by short set ids.
            Strings.itemCount = in.readInt();
            int stages = in.readInt();
            Strings.stageItems = new short[stages][];
            for (int i = 0; i < stages; i++) {
                int count = in.readInt();
                Strings.stageItems[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    Strings.stageItems[i][j] = in.readShort();
                }
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadStrings() {
        try {
            DataInputStream in = new DataInputStream(("").getClass().getResourceAsStream("/bin/string_EN.bin"));
            int count = in.readInt();
            Strings.texts = new String[count];
            for (int i = 0; i < count; i++) {
                Strings.texts[i] = in.readUTF();
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every text table is read by loadItems and loadStrings; nothing is left for this step.
     */
    public static void loadTables() {
    }

    /**
     * Empties the stage sprite sets and images from index first on, so the next stage load reads
     * them again.
     */
    public static void loadPanels(int first) {
        // Indices below first survive; loadPanels(10) keeps entries 0 to 9 in both tables. The
        // same bound is used for set ids and image indices.
        for (int i = first; i < Strings.sprites.length; i++) {
            Strings.sprites[i] = null;
        }
        for (int i = first; i < Strings.panelData.length; i++) {
            Strings.panelData[i] = null;
        }
    }

    /**
     * Runs after the sets of the stage are loaded: releases the sets the stage does not list and
     * the images none of the remaining sets draws, which the previous stage left behind.
     */
    public static void load(int stage) {
        // Every id in stageItems must be below 130, the size of sprites.
        boolean[] keep = new boolean[Strings.sprites.length];
        for (int i = 0; i < Strings.stageItems[stage].length; i++) {
            keep[Strings.stageItems[stage][i]] = true;
        }

        boolean[] used = new boolean[Strings.panelData.length];
        for (int i = 0; i < Strings.sprites.length; i++) {
            // A set the stage does not list is dropped even if it is loaded.
            if (!keep[i]) {
                Strings.sprites[i] = null;
                continue;
            }
            // A listed set that was never loaded marks no images.
            if (Strings.sprites[i] == null || Strings.sprites[i].frames == null) {
                continue;
            }
            // Each frame is a flat list of parts, 7 shorts each, the first being the image index.
            short[][][] frames = Strings.sprites[i].frames;
            for (int a = 0; a < frames.length; a++) {
                for (int f = 0; f < frames[a].length; f++) {
                    for (int p = 0; p < frames[a][f].length; p += 7) {
                        // Image indices must be below 64, the size of panelData.
                        used[frames[a][f][p]] = true;
                    }
                }
            }
        }

        // An image that any kept set draws survives, even if the previous stage loaded it.
        for (int i = 0; i < Strings.panelData.length; i++) {
            if (!used[i]) {
                Strings.panelData[i] = null;
            }
        }
    }
}
