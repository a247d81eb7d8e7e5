/*
 * Loads the UI form table from /bin/uiform.bin once, through a lazily created singleton, and
 * answers layout lookups from it through static getters. The tables are static but filled by the
 * constructor, so getInstance must be called before any getter or loadResources. release drops the
 * tables and releases every loaded screen and panel but keeps the instance, so a later getInstance
 * does not read the file again.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import app.core.gfx.PanelData;
import app.core.gfx.anim.Palette;

public final class UiResources {
    private static short[][][] layouts;
    private static String[] texts;
    private static short[][] values;
    public static Palette[] screens;
    public static PanelData[] panels;
    private static Palette loader;
    private static UiResources instance = null;

    private UiResources() {
        String path = "/bin/uiform.bin";
        DataInputStream in = null;
        try {
            in = new DataInputStream(("").getClass().getResourceAsStream(path));
            // Texts come before layouts in the stream, so this order must match the file. Any
            // exception is only printed, which can leave the tables null.
            readTexts(in);
            readLayouts(in);
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // loadResources passes these arrays on, so they must exist before it runs.
        UiResources.screens = new Palette[50];
        UiResources.panels = new PanelData[50];
    }

    public static UiResources getInstance() {
        if (UiResources.instance == null) {
            UiResources.instance = new UiResources();
        }
        return UiResources.instance;
    }

    private static void readTexts(DataInputStream in) throws IOException {
        int count = in.readShort();
        UiResources.texts = new String[count];
        UiResources.values = new short[count][];
        // Each record is a short count, that many shorts, then a UTF string.
        for (int i = 0; i < count; i++) {
            int len = in.readShort();
            UiResources.values[i] = new short[len];
            for (int j = 0; j < len; j++) {
                UiResources.values[i][j] = in.readShort();
            }
            UiResources.texts[i] = in.readUTF();
        }
    }

    public static void release() {
        UiResources.texts = null;
        UiResources.values = null;
        UiResources.layouts = null;
        if (UiResources.screens != null) {
            for (int i = 0; i < UiResources.screens.length; i++) {
                if (UiResources.screens[i] != null) {
                    UiResources.screens[i].release();
                }
            }
        }
        if (UiResources.panels != null) {
            for (int i = 0; i < UiResources.panels.length; i++) {
                if (UiResources.panels[i] != null) {
                    UiResources.panels[i].release();
                }
            }
        }
    }

    private static void readLayouts(DataInputStream in) throws IOException {
        int count = in.readShort();
        UiResources.layouts = new short[count][][];
        for (int i = 0; i < count; i++) {
            int len = in.readShort();
            UiResources.layouts[i] = new short[len][];
            for (int j = 0; j < len; j++) {
                // Every entry holds 18 shorts; getRect reads indices 9 to 12 as x, y, width and
                // height, while getX, getY and getWidth read indices 2 to 4.
                UiResources.layouts[i][j] = new short[18];
                for (int k = 0; k < 18; k++) {
                	UiResources.layouts[i][j][k] = in.readShort();
                }
                // The rectangle's y in every form except form 6 is moved down by 58 pixels.
                if (i != 6) {
                	UiResources.layouts[i][j][10] += 58; // 오프셋 추가
                }
            }
        }
    }

    public static void loadResources() {
        // loader only guards against loading twice.
        if (UiResources.loader == null) {
            UiResources.loader = new Palette();
            Palette.load("/bin/uires.bin", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, UiResources.screens, UiResources.panels);
        }
    }

    public static short getX(int confIndex, int itemIndex) {
        return layouts[confIndex][itemIndex][2];
    }

    public static short getY(int confIndex, int itemIndex) {
        return layouts[confIndex][itemIndex][3];
    }

    public static short getWidth(int confIndex, int itemIndex) {
        return layouts[confIndex][itemIndex][4];
    }

    public static short[] getRect(int confIndex, int itemIndex) {
        short[] rect = new short[4];
        rect[0] = 0x0;
        rect[1] = 0x0;
        // The copy overwrites all four values, so each caller gets its own array and may change it
        // without touching the table.
        System.arraycopy(UiResources.layouts[confIndex][itemIndex], 9, rect, 0, 4);
        return rect;
    }
}
