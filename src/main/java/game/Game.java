package game;

import app.core.gfx.map.MapData;
import app.core.gfx.map.MapLoader;
import app.data.stats.Stats;
import app.data.text.Strings;
import app.graphics.font.Font;
import app.ui.Engine;
import engine.core.graphics.sprite.SidePanel;
import engine.core.timing.Clock;
import game.battle.BattleScreen;
import game.battle.ChapterScreen;
import game.battle.GameScreen;
import game.battle.HomeScreen;
import game.battle.LanguageScreen;
import game.battle.Layer;
import game.battle.LoadingScreen;
import game.battle.MenuScreen;
import game.battle.ResourceScreen;
import game.battle.SoundScreen;
import game.battle.StageScreen;
import game.camera.Actor;
import game.camera.Cell;
import game.cards.Card;
import game.cards.CardTable;
import game.core.GameCore;
import game.i.ButtonSequence;
import game.save.SaveData;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static hub of the game and its full-screen Canvas: runs the main loop over the current
 * Layer, switches layers by state id, builds the farm and ranch from the map data, and holds the
 * player's card tables and counters.
 */
public final class Game extends Canvas implements Runnable {
    /** Length of one loop step in milliseconds. */
    static final int FRAME_MS = 100;

    /** The state ids of the table, one bit each: 0, 2, 3, 7, 9, 10, 12, 13 and 16 to 24. */
    private static final int STATES = 0x1FF368D;

    /** Taken by the loop step, the painting and the input handlers. */
    private static final Object LOCK = new Object();

    /** The hit-region registry of the current screen. */
    public static Engine hitMap = Engine.getInstance();
    public static Font font;
    public static Font bigFont;
    /** The tile map of the current stage. */
    public static MapData world;
    public static GameCore core;
    /** Animation set ids of the current stage, ascending. */
    public static int[] visibleIds;

    // Card tables, keyed by String.valueOf(card.info[3]).
    /** Ranch items (kind 1 bought on the ranch). */
    public static Hashtable inventory = new Hashtable();
    /** Buildings owned (kind 3). */
    public static Hashtable unlocks = new Hashtable();
    /** Farm seeds (kind 0, state 1). */
    public static Hashtable farmSeeds = new Hashtable();
    /** Farm items (kind 1 bought on the farm). */
    public static Hashtable farmItems = new Hashtable();
    /** Farm produce (kind 0, state 2). */
    public static Hashtable farmProduce = new Hashtable();
    /** Young animals (kind 2, state 1). */
    public static Hashtable youngAnimals = new Hashtable();
    /** Grown animals and animal products (kind 2, state 2 and 3). */
    public static Hashtable grownAnimals = new Hashtable();
    /** All seven card tables above. */
    public static final Hashtable[] cardTables = { Game.inventory, Game.unlocks, Game.farmSeeds,
            Game.farmItems, Game.farmProduce, Game.youngAnimals, Game.grownAnimals };

    /** Current scene: 0 farm (state 17), 1 ranch (state 19). */
    public static int gameMode;
    /** 1..5 = English, French, German, Italian, Spanish. */
    public static int language;
    /** Kind of load before state 3: 0 new game, 1 continue, 2 scene switch. */
    public static int menuMode;
    /** The scene a switch (menuMode 2) goes to. */
    public static int pendingScreen;
    /** The loop runs while this is true. */
    public static boolean running = true;
    public static boolean paused;
    /** Farm content built, ranch content built. */
    public static boolean started;
    public static boolean loaded;
    /** 2 would show the main menu image in StageScreen; nothing sets it. */
    public static int phase;
    /** Ticks per second of game time (one tick is FRAME_MS). */
    public static int tickRate = 10;
    public static int ticksPerMinute;
    public static int minutesPerHour;
    public static int actionTimer;
    public static int selectedSlot;
    public static int lastSlot;
    public static int turnCount;
    public static int lastTurn;
    /** Farm experience and the experience of the next farm level. */
    public static int farmExp;
    public static int farmExpMax = 100;
    /** Ranch experience and the experience of the next ranch level. */
    public static int ranchExp;
    public static int ranchExpMax = 100;
    public static boolean firstActorActive;
    public static boolean secondActorActive;
    public static boolean battleReset;
    public static boolean gameReset;
    // Written by ButtonSequence's script player (command 11: a hint at hintX, hintY); nothing
    // draws the hint.
    public static boolean hintShown;
    public static int hintX;
    public static int hintY;
    public static boolean l_2;

    private static Layer layer;
    private static int stateId = -1;
    /** A scene was entered and the player has not gone back to the menus. */
    private static boolean playing;
    private static boolean busy;
    /** Key and pointer bits released since the last step. */
    private static int releasedBits;
    /** The map actors of the current scene, by key, and in map order for drawing. */
    private static Hashtable actors = new Hashtable();
    private static Vector actorList = new Vector();

    private final GameMIDlet midlet;
    /** The frame the last step painted; paint copies it to the screen. */
    private final Image frame;

    /**
     * Makes a full-screen canvas and shows the first screen (LanguageScreen); start runs the loop.
     */
    public Game(GameMIDlet midlet) {
        // The frame is fixed at 240 x 378, the screen size that Effects and fillBackground also
        // assume.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.frame = Image.createImage(240, 378);
        // The first layer is set up under the lock, as step does when it switches layers.
        synchronized (Game.LOCK) {
            Game.running = true;
            ButtonSequence.resetState();
            Game.setState(0);
        }
    }

    /**
     * Starts the loop thread, which calls step every FRAME_MS until running is false.
     */
    public void start() {
        new Thread(this).start();
    }

    public void run() {
        // The loop ends after the step that sees running false; then the MIDlet exits.
        while (Game.running) {
            long start = System.currentTimeMillis();
            this.step();
            // This sleeps for the rest of the 100 ms step. E.g. a 30 ms step waits 70 ms. A step
            // that ran over still sleeps 1 ms.
            long wait = Game.FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException e) {
            }
        }
        this.midlet.exit();
    }

    /**
     * One loop iteration: turns the raw input into presses (ButtonSequence.update, then the
     * releases seen since the last step), updates the current layer (which may switch layers),
     * copies Engine.pointer into Engine.lastPointer, counts the frame in Clock.frames[5] and
     * paints the layer into the off-screen frame, then asks for that frame to be shown. The loop
     * thread calls it every FRAME_MS; tests call it directly to run frames one by one.
     */
    public void step() {
        synchronized (Game.LOCK) {
            ButtonSequence.update();
            // Releases are applied only after update has seen the press.
            ButtonSequence.currentState &= ~Game.releasedBits;
            // Cleared, so each release is applied only once.
            Game.releasedBits = 0;
            // update may call setState and replace the layer; the paint below then uses the new
            // one.
            if (Game.layer != null) {
                Game.layer.update();
            }
            // pointer - lastPointer is then the motion of one step.
            Engine.lastPointer.x = Engine.pointer.x;
            Engine.lastPointer.y = Engine.pointer.y;
            Clock.frames[5]++;
            if (Game.layer != null) {
                Game.layer.paint(this.frame.getGraphics());
            }
        }
        // This runs outside the lock: serviceRepaints waits for paint, which takes the lock too.
        this.repaint();
        this.serviceRepaints();
    }

    protected void paint(Graphics g) {
        synchronized (Game.LOCK) {
            // The copy runs under the lock, so it never shows a half-painted step.
            g.drawImage(this.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static Layer getLayer() {
        return Game.layer;
    }

    /**
     * Switches to the layer of state id at once: disposes the current layer, creates the new one
     * and runs its init. An unknown id leaves the current layer in place. State 3 (loading) first
     * saves the game when a scene is left and sets the scene to load.
     */
    public static void setState(int id) {
        // The range check comes first: a shift by an id above 31 would wrap around to a low bit.
        if (id < 0 || id > 24 || (Game.STATES >> id & 1) == 0) {
            return;
        }
        if (id == 3) {
            // The save runs while stateId and gameMode still name the scene being left.
            if (Game.stateId == 17 || Game.stateId == 19) {
                SaveData.save();
            }
            // menuMode 1 (continue) leaves gameMode as it is.
            if (Game.menuMode == 2) {
                Game.gameMode = Game.pendingScreen;
            }
            else if (Game.menuMode == 0) {
                Game.gameMode = 0;
            }
        }
        if (Game.layer != null) {
            // The old layer is disposed before the new one is created.
            Game.layer.dispose();
        }
        if (id == 12) {
            // The task list takes down the markers of the task buildings.
            GameCore.open();
        }
        Layer next;
        switch (id) {
            case 0:
                next = new LanguageScreen();
                break;
            case 2:
                next = new MenuScreen();
                break;
            case 3:
                // Loading reuses one instance; every other state builds a new layer.
                next = LoadingScreen.getInstance();
                break;
            case 7:
                next = new StageScreen(105);
                break;
            case 9:
                next = new ChapterScreen();
                break;
            case 10:
                next = new HomeScreen();
                break;
            case 12:
                next = new StageScreen(100);
                break;
            case 13:
                next = new StageScreen(0);
                break;
            case 16:
                next = new ResourceScreen();
                break;
            case 17:
                next = new BattleScreen();
                break;
            case 18:
                next = new StageScreen(1);
                break;
            case 19:
                next = new GameScreen();
                break;
            case 20:
                next = new StageScreen(2);
                break;
            case 21:
                next = new StageScreen(3);
                break;
            case 22:
                next = new SoundScreen();
                break;
            case 23:
                next = new StageScreen(101);
                break;
            // Only 24 can reach this, because STATES admits no other unlisted id.
            default:
                next = new StageScreen(106);
                break;
        }
        // The stage screens leave playing unchanged, so a pop-up over a scene still counts as a
        // game in progress for saveGame.
        if (id == 17 || id == 19) {
            Game.playing = true;
        }
        else if (id == 0 || id == 2 || id == 3 || id == 9 || id == 10 || id == 16 || id == 22) {
            Game.playing = false;
        }
        // stateId and layer are set before init, so a setState called from init wins.
        Game.stateId = id;
        Game.layer = next;
        next.init();
    }

    /**
     * Called by LoadingScreen once the stage of gameMode is loaded. A new game restarts the
     * counters; then the kept part of a continued game is restored, the farm cells are built from
     * the map if they are still missing, the map actors are bound, and the scene is entered.
     */
    public static void finishLoad() {
        MapLoader loader = MapLoader.getInstance();
        // menuMode 0 is a new game.
        if (Game.menuMode == 0) {
            // Stats.load also reads the English task texts; the ones of the chosen language stay.
            String[] taskTexts = Stats.taskTexts;
            Stats.load();
            if (taskTexts != null) {
                Stats.taskTexts = taskTexts;
            }
            Game.farmExp = 0;
            Game.farmExpMax = 100;
            Game.ranchExp = 0;
            Game.ranchExpMax = 100;
            Game.actionTimer = 0;
            Game.firstActorActive = false;
            Game.secondActorActive = false;
            // Task progress starts over too (the tap path of a new game loads the save first).
            GameCore.counts = null;
        }
        // For a new game this drops what a loaded save kept.
        SaveData.restoreScene(Game.gameMode);
        if (Game.gameMode == 0) {
            // The cells are built only while topCells is null; otherwise the farm keeps its
            // existing cells and their crops.
            if (BattleScreen.topCells == null) {
                BattleScreen.topCells = Game.buildCells(BattleScreen.top_rows, BattleScreen.top_columns, loader.grids[0]);
                BattleScreen.bottomCells = Game.buildCells(BattleScreen.bottom_rows, BattleScreen.bottom_columns,
                        loader.grids[1]);
                // The bottom plots start locked: they are the land bought at priceOf(2, n), whose
                // prices sit in CardTable.layout row 2 with the bottom grid's size.
                for (int i = 0; i < BattleScreen.bottomCells.length; i++) {
                    for (int j = 0; j < BattleScreen.bottomCells[i].length; j++) {
                        BattleScreen.bottomCells[i][j].setKind(20);
                    }
                }
            }
            Game.started = true;
        }
        else {
            Game.loaded = true;
        }
        // The actors are rebound on every load, after the cells exist.
        Game.bindActors(loader.actors);
        // gameMode 0 enters the farm (17); any other mode enters the ranch (19).
        Game.setState(Game.gameMode == 0 ? 17 : 19);
    }

    /**
     * A grid of new cells; grid = {x, y, stepX, stepY} in map pixels: cell [0][0] at (x, y), the
     * columns stepX and the rows stepY apart.
     */
    private static Cell[][] buildCells(int rows, int columns, short[] grid) {
        Cell[][] cells = new Cell[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                cells[i][j] = new Cell();
                // E.g. grid {10, 20, 32, 24}: cell [1][2] is at (74, 44).
                cells[i][j].moveTo(grid[0] + j * grid[2], grid[1] + i * grid[3]);
            }
        }
        return cells;
    }

    /**
     * Creates the map actors of the current stage from rows {key, id, set, x, y} (position in map
     * pixels), keeps them for findActor and paintSprites, and hands them to the screens by id:
     * <pre>
     * farm  (gameMode 0):  71 BattleScreen.well (waters all)      72 weedingShed (weeds all)
     *                      73 sprayer (sprays all)                80 farmhouse
     *                     104 noticeBoard                        103 mailbox
     * ranch (gameMode 1):  74 GameScreen.secondaryPiece           81 primaryPiece
     *                     104 leftTarget                         103 rightTarget
     * </pre>
     */
    private static void bindActors(short[][] rows) {
        // Only the current scene's fields are reset; the other scene's keep what its last load
        // bound.
        Game.actors.clear();
        Game.actorList.removeAllElements();
        if (Game.gameMode == 0) {
            BattleScreen.well = null;
            BattleScreen.weedingShed = null;
            BattleScreen.sprayer = null;
            BattleScreen.farmhouse = null;
            BattleScreen.noticeBoard = null;
            BattleScreen.mailbox = null;
        }
        else {
            GameScreen.secondaryPiece = null;
            GameScreen.primaryPiece = null;
            GameScreen.leftTarget = null;
            GameScreen.rightTarget = null;
        }
        for (int i = 0; i < rows.length; i++) {
            short[] row = rows[i];
            Actor actor = new Actor();
            actor.id = row[1];
            actor.visible = true;
            // row[2] indexes the stage's sprite sets. The sprite starts at action 0 at the map
            // position.
            actor.sprite = new SidePanel(Strings.sprites[row[2]], row[3], row[4], 0);
            actor.moveTo(row[3], row[4]);
            // A repeated key replaces the earlier actor in the table, but both stay in actorList
            // and are drawn.
            Game.actors.put(String.valueOf(row[0]), actor);
            Game.actorList.addElement(actor);
            if (Game.gameMode == 0) {
                // Ids 103 and 104 bind different fields on the farm and on the ranch.
                switch (actor.id) {
                    case 71:
                        BattleScreen.well = actor;
                        break;
                    case 72:
                        BattleScreen.weedingShed = actor;
                        break;
                    case 73:
                        BattleScreen.sprayer = actor;
                        break;
                    case 80:
                        BattleScreen.farmhouse = actor;
                        break;
                    case 104:
                        BattleScreen.noticeBoard = actor;
                        break;
                    case 103:
                        BattleScreen.mailbox = actor;
                        break;
                }
            }
            else {
                switch (actor.id) {
                    case 74:
                        GameScreen.secondaryPiece = actor;
                        break;
                    case 81:
                        GameScreen.primaryPiece = actor;
                        break;
                    case 104:
                        GameScreen.leftTarget = actor;
                        break;
                    case 103:
                        GameScreen.rightTarget = actor;
                        break;
                }
            }
        }
    }

    /**
     * The map actor of the current stage with this key (the map file's key, not Actor.id), or null.
     */
    public static Actor findActor(int key) {
        // Keys are stored as strings, so the int is converted the same way here.
        return (Actor) Game.actors.get(String.valueOf(key));
    }

    /**
     * Draws the world sprites in map space: on the farm every cell, then the visible map actors
     * of the current scene. Villagers and the cursor cameras are drawn by their screens.
     */
    public static void paintSprites(Graphics g) {
        // Cells are drawn before the actors, so the actors appear on top.
        if (Game.gameMode == 0) {
            Game.drawCells(g, BattleScreen.topCells);
            Game.drawCells(g, BattleScreen.bottomCells);
        }
        for (int i = 0; i < Game.actorList.size(); i++) {
            Actor actor = (Actor) Game.actorList.elementAt(i);
            if (actor.visible) {
                // With null images the sprite falls back to Palette.panelData.
                actor.sprite.draw(g, null);
            }
        }
    }

    private static void drawCells(Graphics g, Cell[][] cells) {
        if (cells == null) {
            return;
        }
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                if (cells[i][j] != null && cells[i][j].sprite != null) {
                    cells[i][j].sprite.draw(g, null);
                }
            }
        }
    }

    /**
     * Scene overlay drawn after Effects and before the message box. What it drew is not visible
     * to any caller, so it draws nothing.
     */
    public static void paintEffects(Graphics g) {
    }

    public static void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 378);
    }

    /**
     * End-of-frame hook of both scenes, called even while paused. Its work is not visible to any
     * caller; the loop does the painting, so nothing is left to do here.
     */
    public static void flush() {
    }

    /**
     * Per-tick world hook of both scenes: on the farm it grows the cells (the ranch refreshes
     * them itself). No game-level timer is visible: actionTimer is only ever reset and tested for
     * <= 0, and counting it here would stop the care actions.
     */
    public static void tick() {
        if (Game.gameMode == 0) {
            BattleScreen.refreshCells();
        }
        // The task tiers follow the player's progress in both scenes.
        if (Game.core == null) {
            // Created on the first tick.
            Game.core = new GameCore();
        }
        Game.core.progress();
    }

    /**
     * Called when the game is quit from the menu; the loop ends by itself once running is false.
     */
    public static void refresh() {
    }

    /**
     * LoadingScreen clears it at its first step; nothing reads it.
     */
    public static void setBusy(boolean b) {
        Game.busy = b;
    }

    /**
     * Adds count units of the card's kind and id in state to the table for kind, state and
     * side: crops by state to farmSeeds (1) or farmProduce (2), items to farmItems on the farm and
     * inventory on the ranch, animals by state to youngAnimals (1) or grownAnimals (2, 3),
     * buildings once (count 1, state 0) to unlocks.
     */
    public static void applyCard(Card c, int count, byte state) {
        int kind = c.info[0];
        Hashtable table;
        switch (kind) {
            case 0:
                // Any state other than 1 files the crop as produce.
                table = state == 1 ? Game.farmSeeds : Game.farmProduce;
                break;
            case 1:
                table = Game.gameMode == 0 ? Game.farmItems : Game.inventory;
                break;
            case 2:
                table = state == 1 ? Game.youngAnimals : Game.grownAnimals;
                break;
            default:
                table = Game.unlocks;
                state = 0;
                // Buildings always go in with count 1 and state 0, whatever the caller passes.
                count = 1;
                break;
        }
        // A fresh card of the same kind and id is stored, not c itself.
        Card card = Card.create((byte) kind, (short) c.info[1], (byte) 1);
        card.setState(state);
        String key = String.valueOf(card.info[3]);
        Card held = (Card) table.get(key);
        if (held == null) {
            card.info[2] = count;
            table.put(key, card);
        }
        else if (kind != 3) {
            held.info[2] += count;
        }
    }

    /**
     * A harvest or produce: adds the units like applyCard and gives the card's experience
     * (crop values[4] to the farm, animal values[10] to the ranch) once per call; a full bar
     * raises the level (Stats.values[3] farm, [6] ranch) and starts over.
     */
    public static void sell(Card src, byte state, int count, byte source) {
        Game.applyCard(src, count, state);
        // Experience is given once per call, not per unit: selling 5 at once gives the same as
        // selling 1.
        if (src.info[0] == 0) {
            Game.farmExp += src.values[4];
            // The rest carries over, and one sale may raise several levels. E.g. 90 + 130 with max
            // 100: two levels, 20 left.
            while (Game.farmExp >= Game.farmExpMax) {
                Game.farmExp -= Game.farmExpMax;
                Stats.values[3]++;
            }
        }
        else if (src.info[0] == 2) {
            Game.ranchExp += src.values[10];
            while (Game.ranchExp >= Game.ranchExpMax) {
                Game.ranchExp -= Game.ranchExpMax;
                Stats.values[6]++;
            }
        }
    }

    /**
     * Takes the card out of every table that holds this very card.
     */
    public static void removeCard(Card c) {
        String key = String.valueOf(c.info[3]);
        for (int i = 0; i < Game.cardTables.length; i++) {
            // This is an identity test: a different card under the same key stays.
            if (Game.cardTables[i].get(key) == c) {
                Game.cardTables[i].remove(key);
            }
        }
    }

    /**
     * Hook called when a crop (a Cell) or an animal (a Villager) is harvested. Its effect is not
     * visible to any caller; the sale itself is done by sell, so nothing is done here.
     */
    public static void harvest(Actor a) {
    }

    /**
     * Gold for the n-th (from 0) purchase of type: CardTable.layout[type] from column 4 on; past
     * its end the last price repeats.
     */
    public static int priceOf(int type, int n) {
        short[] row = CardTable.layout[type];
        int i = 4 + n;
        // E.g. a row of 4 leading columns and 3 prices (length 7): n 5 gives index 9, clamped to
        // 6, the last price.
        if (i >= row.length) {
            i = row.length - 1;
        }
        return row[i];
    }

    /**
     * Hook called when a building is tapped, with CardTable.entries[building id][0]. Its effect
     * is not visible to any caller (the building's action, e.g. watering all cells, is done by
     * the screen), so nothing is done here.
     */
    public static void useItem(int v) {
    }

    /**
     * Saves the game when one is in progress (a scene was entered since the menus).
     */
    static void saveGame() {
        synchronized (Game.LOCK) {
            // Before any scene has been entered there is nothing to save.
            if (Game.playing) {
                SaveData.save();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // The key is mapped outside the lock; only the state change needs it.
        int bit = this.keyBit(keyCode);
        synchronized (Game.LOCK) {
            // Presses take effect at once; releases wait for the next step.
            ButtonSequence.currentState |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = this.keyBit(keyCode);
        synchronized (Game.LOCK) {
            // Releases are queued, so a press and release between two steps is still seen by one
            // update.
            Game.releasedBits |= bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (Game.LOCK) {
            Engine.pointerPressed(x, y);
            // Pointer contact sets bit 262144 like a key; the release clears it at the next step.
            ButtonSequence.currentState |= 262144;
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (Game.LOCK) {
            Engine.pointerDragged(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (Game.LOCK) {
            Engine.pointerReleased(x, y);
            Game.releasedBits |= 262144;
        }
    }

    protected void showNotify() {
        Game.paused = false;
    }

    protected void hideNotify() {
        Game.paused = true;
    }

    /**
     * The ButtonSequence bit of a key: the keypad digits as in its script table, # 2048, the soft
     * keys 4096 (left) and 8192 (right), else the game action (arrows 1, 2, 4, 8, fire 16384);
     * 0 for any other key.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM3:
                return 64;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM5:
                return 16384;
            case Canvas.KEY_NUM6:
                return 8;
            case Canvas.KEY_NUM7:
                return 256;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM9:
                return 512;
            case Canvas.KEY_POUND:
                return 2048;
            // The soft keys are matched by their raw codes, before getGameAction.
            case -6:
                return 4096;
            case -7:
                return 8192;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a key; such a code
        // gives 0.
        try {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    return 1;
                case Canvas.DOWN:
                    return 2;
                case Canvas.LEFT:
                    return 4;
                case Canvas.RIGHT:
                    return 8;
                case Canvas.FIRE:
                    return 16384;
            }
        }
        catch (IllegalArgumentException e) {
        }
        return 0;
    }
}
