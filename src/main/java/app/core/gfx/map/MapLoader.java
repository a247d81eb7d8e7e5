package app.core.gfx.map;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads one stage record of the map file: the tileset name, the tile and collision layers, the
 * map actors and the farm cell grids.
 */
public final class MapLoader {
    /**
     * One shared loader; each load overwrites the previous stage's fields.
     */
    private static MapLoader instance;

    String tileset;
    int cols;
    int rows;
    short[] tiles;
    short[] blocks;
    /** Map actors, rows {key, id, set, x, y}; x and y in map pixels. */
    public short[][] actors;
    /** Cell grids, rows {x, y, stepX, stepY}: [0] top cells, [1] bottom cells. */
    public short[][] grids;

    private MapLoader() {
    }

    public static MapLoader getInstance() {
        if (MapLoader.instance == null) {
            MapLoader.instance = new MapLoader();
        }
        return MapLoader.instance;
    }

    public void load(int stage, String path) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(("").getClass().getResourceAsStream(path));
            // The file's leading short is read and not used.
            in.readShort();
            // Each record starts with its length, so the records before the stage are skipped.
            for (int i = 0; i < stage; i++) {
                // Every record starts with its int byte length.
                in.skipBytes(in.readInt());
            }
            // This is the chosen record's own length, which is not needed once the stream is
            // positioned on it.
            in.readInt();
            this.tileset = in.readUTF();
            this.cols = in.readShort();
            this.rows = in.readShort();
            // Both layers are cols * rows shorts, row-major, as Grid expects.
            this.tiles = MapLoader.readShorts(in, this.cols * this.rows);
            this.blocks = MapLoader.readShorts(in, this.cols * this.rows);
            // Actors and grids are count-prefixed lists of fixed-size rows: 5 shorts per actor and
            // 4 per grid.
            this.actors = new short[in.readShort()][];
            for (int i = 0; i < this.actors.length; i++) {
                this.actors[i] = MapLoader.readShorts(in, 5);
            }
            this.grids = new short[in.readShort()][];
            for (int i = 0; i < this.grids.length; i++) {
                this.grids[i] = MapLoader.readShorts(in, 4);
            }
            in.close();
        }
        catch (Exception e) {
            // On failure, the fields read so far hold this stage's values and the rest keep the
            // previous stage's.
            e.printStackTrace();
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
