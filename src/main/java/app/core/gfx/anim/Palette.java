package app.core.gfx.anim;

import java.io.DataInputStream;

import app.core.gfx.PanelData;
import game.GameUtils;

/**
 * An animation set: the actions of one sprite kind, each action's frames and each frame's image
 * rectangles. Also holds the loader and the image table that sprites currently draw from.
 */
public final class Palette {
    /** Image table that the image index of a frame part is resolved against when drawing. */
    public static PanelData[] panelData;

    /**
     * frames[action][frame] is the flat part list of that frame, 7 shorts per part:
     * image, srcX, srcY, width, height, dx, dy.
     */
    public short[][][] frames;

    public Palette() {
    }

    public void release() {
        this.frames = null;
    }

    /**
     * Reads the sets listed in ids from the file into out, and loads every image that a loaded
     * part uses into outImages unless it is there already. Sets not listed are skipped.
     */
    public static void load(String path, int[] ids, Palette[] out, PanelData[] outImages) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(("").getClass().getResourceAsStream(path));
            // Layout: a short image count, then the UTF image names, then a short set count, then
            // each set prefixed by its int byte length.
            int imageCount = in.readShort();
            String[] names = new String[imageCount];
            for (int i = 0; i < imageCount; i++) {
                names[i] = in.readUTF();
            }
            int setCount = in.readShort();
            for (int s = 0; s < setCount; s++) {
                int length = in.readInt();
                // The length prefix lets an unlisted set be skipped without parsing it. Duplicates
                // and the order in ids do not matter.
                if (!Palette.contains(ids, s)) {
                    in.skipBytes(length);
                    continue;
                }
                Palette set = new Palette();
                int actionCount = in.readShort();
                set.frames = new short[actionCount][][];
                for (int a = 0; a < actionCount; a++) {
                    int frameCount = in.readShort();
                    set.frames[a] = new short[frameCount][];
                    for (int f = 0; f < frameCount; f++) {
                        int partCount = in.readShort();
                        // Seven shorts per part, so a frame with 3 parts reads 21 shorts.
                        short[] parts = new short[partCount * 7];
                        for (int p = 0; p < parts.length; p++) {
                            parts[p] = in.readShort();
                        }
                        // Images are loaded only when a loaded set uses them.
                        for (int p = 0; p < parts.length; p += 7) {
                            int image = parts[p];
                            // The image index must be below imageCount and outImages.length. An
                            // image that is already present is kept, so an image shared by several
                            // sets loads only once.
                            if (outImages[image] == null) {
                                outImages[image] = new PanelData(GameUtils.loadImage(names[image]));
                            }
                        }
                        set.frames[a][f] = parts;
                    }
                }
                // out needs a slot for every set index in the file, including skipped ones.
                out[s] = set;
            }
            in.close();
        }
        catch (Exception e) {
            // After a read error, the sets and images loaded before it stay in out and outImages.
            e.printStackTrace();
        }
    }

    private static boolean contains(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }
}
