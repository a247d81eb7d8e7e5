/*
 * Runs the main field screen, where pieces move around, can be tapped, harvested, fed from cards,
 * or bet on through a small purchase panel. Each update ticks time and pieces, then handles input
 * in a fixed order: the card board overlay, the bet panel, the cursor animation, the sell queue,
 * taps on the HUD areas, targets and pieces, and finally the hardware keys. Paint draws the world,
 * the pieces sorted by y, the HUD, and then any open overlay. The static fields (pieces,
 * pieceCount, score, cursor, mode) are shared with reset, loadState and saveState. init creates
 * the HUD objects and hit rects that paint and update use, so it has to run before either of them.
 */
package game.battle;

import app.ui.CardSlot;
import app.ui.Effects;
import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.ItemGrid;
import app.ui.ProgressBar;
import app.ui.Rect;
import app.ui.TextBox;
import app.ui.TextItem;
import app.ui.TextLabel;
import app.ui.UiResources;

import app.audio.Sound;
import app.core.gfx.anim.Palette;
import engine.core.graphics.sprite.SidePanel;
import app.data.stats.Stats;
import app.data.text.Strings;

import game.Game;
import game.GameUtils;
import game.HudRenderer;
import game.Viewport;
import game.camera.Actor;
import game.camera.ViewCamera;
import game.camera.Villager;
import game.cards.Card;
import game.cards.CardTable;
import game.i.ButtonSequence;
import game.platform.Platform;
import game.screen.BaseScreen;
import game.screen.ScreenManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Most fields are static, so the pieces, score, cursor and HUD objects outlive an instance and are
 * reused by the next init. The hit rects, bet amount, idle counter, selected piece and previous
 * mode belong to each instance.
 */
public final class GameScreen implements Layer {

    /**
     * Counts the live pieces, up to the 15 slots of pieces. spawnPiece raises it and a harvest or
     * sale lowers it as soon as the piece is finished, even though the fading piece still holds
     * its slot for a while. saveState writes it as the number of piece records.
     */
    public static int pieceCount = 0;
    /**
     * Index of the slot that advanceSpawnQueue examines next; it wraps back to 0 after the last
     * slot.
     */
    private static int spawnIndex = 0;
    /**
     * Number of advanceSpawnQueue calls to skip before the next sale; it is set to 2 after each
     * sale.
     */
    private static int cooldown = 0;

    //--- State machine modes ---
    private static final byte MODE_CURSOR    = 0;
    private static final byte MODE_PIECES    = 1;
    private static final byte MODE_CLOSE     = 4;
    /**
     * Set after a harvest when the unlock key is present; while it holds, update runs one
     * advanceSpawnQueue step per tick and ignores input.
     */
    private static final byte MODE_SPAWNING  = 12;

    //--- Message box ---
    private static TextBox  messageBox;
    /**
     * Static, so it survives re-entry. saveState writes it, but loadState discards that value and
     * starts in MODE_CURSOR.
     */
    private static byte mode = MODE_CURSOR;
    private static int pendingTick = 0;
    /**
     * Counts updates while the message box is shown; the box hides once this passes 15, which is
     * on the 16th tick.
     */
    private int idleTicks = 0;

    //--- Overlay windows ---
    private static ItemGrid   board;
    /**
     * True while the card board overlay is open. It routes taps to the board and blocks field taps
     * and dragging.
     */
    private static boolean boardActive = false;
    /**
     * Slot of the piece that findPieceAt returned last; the card branch of update uses it to pick
     * the piece that receives the card.
     */
    private static int     selectedIndex = 0;

    //--- HUD panels/labels ---
    private static HudRenderer scene;

    // HUD sprites and menus
    private static ImageBox    hudPanel;
    private static ImageBox    levelIcon;
    private static ImageBox    levelBar;
    private static TextLabel   goldLabel;
    private static SidePanel   menuPanel;
    public static SidePanel   sideMenu;

    private static SidePanel   bonusIcon;
    /**
     * True while the bet panel is shown; setPlacing changes it together with the panel's
     * visibility.
     */
    private static boolean placementMode = false;
    /**
     * Price of one bet unit: the cost is betAmount * unitPrice, for example 7 * 1 = 7. Nothing in
     * this class changes it.
     */
    private static int unitPrice = 1;
    private static TextItem costLabel;
    private static TextItem countLabel;
    private static ProgressBar infoPanel;
    public static ViewCamera  cursor;
    private static TextItem  rateLabel;
    private static TextLabel secondsLabel;
    private static TextLabel minutesLabel;
    private static TextLabel coinLabel;
    private static ImageBox    panelIcon;
    private static ImageBox    scoreIcon;
    private static TextLabel   scoreLabel;
    public static int score = 0;
    //--- Rects/areas ---
    private Rect upgradeArea;
    /**
     * Hit map id for menuPanel's area; update tests the returned rect itself rather than this id.
     */
    private static short upgradeItemId = 0;
    private Rect buildArea;
    private static short buildItemId = 1;
    private Rect amountArea;
    private Rect buyArea;
    private Rect cancelArea;
    private Rect closeArea;

    // Pieces on the field and their drawing order keys
    public static Villager[] pieces;
    /**
     * Sort keys used by drawPieces, one per slot: the piece's posY, or -1 for an empty or already
     * drawn slot.
     */
    private static int[] sortKeys;

    public static Actor rightTarget;
    public static Actor leftTarget;
    public static Actor primaryPiece;
    public static Actor secondaryPiece;

    /**
     * Piece picked by the latest field tap. Its skipTick stays true until the cursor animation
     * started by the tap ends.
     */
    private Villager selectedPiece = null;

    /**
     * Mode before the last setMode call; advanceSpawnQueue returns to it when the queue reaches
     * the end. It starts at -1.
     */
    private int previousMode = -1;
    /**
     * Bet amount in the purchase panel, kept between 0 and 1000 by the wrap rules in update.
     */
    private int betAmount = 0;

    /**
     * Opens the card board overlay. It replaces the current ScreenManager screen with a new
     * BaseScreen and builds a grid of 2 rows and 3 columns of card slots. It registers each cell
     * in the hit map under id row*3+col, plus ids 11 and 12 for two resource rects, and then fills
     * the grid from entrySet.
     */
    private void initBoard(int entrySet) {

        // Clears the engine's item list so that items left from earlier screens are not drawn or
        // hit-tested with the board.
        Engine.getInstance().items.removeAllElements();

        boardActive = true;

        if (StageScreen.sharedState == null) {
            StageScreen.sharedState = new ScreenManager();
        }

        // The old screen is released before it is replaced, so two board screens never hold
        // resources at once.
        if (ScreenManager.currentScreen != null) {
            ScreenManager.currentScreen.release();
            ScreenManager.currentScreen = null;
        }

        ScreenManager.currentScreen = new BaseScreen();
        ScreenManager.currentScreen.init();

        ScreenManager.currentScreen.grids = new ItemGrid[1];

        ScreenManager.currentScreen.grids[0] = new ItemGrid(0, 3, 2, 1);
        board = ScreenManager.currentScreen.grids[0];
        board.addExtra(new ImageBox(4, 1));

        int index = 0;

        // Each cell is placed relative to cell [0][0], with 3 px gaps between columns and 6 px
        // gaps between rows. For example, row 1 col 2 lands at x0 + 2*w + 6 and y0 + h + 6.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {

                CardSlot slot = new CardSlot(4, 2, null);
                board.setItemAt(slot, row, col);

                int cellX = board.cells[0][0].bounds.getX()
                                + col * board.cells[0][0].bounds.getWidth()
                                + col * 3;
                int cellY=board.cells[0][0].bounds.getY()
                            + row * board.cells[0][0].bounds.getHeight()
                            + row * 6;
                board.cells[row][col].setPosition(cellX, cellY);
                short id = (short) index;

                Rect rect = board.cells[row][col].bounds;
                // The ids 0 to 5 registered here are turned back into cells in update as row = id
                // / 3 and col = id % 3.
                Game.hitMap.register(rect,id);

                index++;
            }
        }

        board.setLabel(4, 3, "scrollbar");
        board.buildSlots();

        Rect r125a=new Rect(UiResources.getRect(4, 4));

        // update treats a hit on id 11 as closing the board and id 12 as a scroll position; both
        // rects come from resource set 4.
        Game.hitMap.register(r125a, (short) 11);
        Rect r125b=new Rect(UiResources.getRect(4, 3));

        Game.hitMap.register(r125b,(short) 12);
		Palette.panelData=Strings.panelData;

        fillBoard(entrySet);

        // Focus starts on the first cell; the arrow cursor follows BaseScreen.focus in update.
        BaseScreen.focus = board.cells[0][0];
    }

    /**
     * Entry set 0 fills the board from youngAnimals and set 1 from inventory. Any other value
     * leaves the board unchanged.
     */
    private static void fillBoard(int entrySet) {
        switch (entrySet) {
            case 0:
                board.setEntries(Game.youngAnimals, true, true);
                return;
            case 1:
                board.setEntries(Game.inventory, true, true);
                break;
            default:
                break;
        }
    }

    /**
     * Turns a screen point into world coordinates by adding the viewport offset, then returns the
     * first piece in slot order whose bounds contain it. Finished (fading) pieces are skipped. On
     * a match it stores the slot in selectedIndex; it returns null when pieces is null or nothing
     * matches.
     */
    private static Villager findPieceAt(int x, int y) {
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null
                        && pieces[i].getBounds().contains(x + Viewport.offsetX, y + Viewport.offsetY)) {
						if(!pieces[i].finished){
                    selectedIndex = i;
                    return pieces[i];
						}
                }
            }
        }
        return null;
    }

    //-- initScreen --------------------------------------------------------
    public final void init() {
        // Focus is cleared first and set to the cursor further down, once the cursor exists.
        Viewport.setFocus(null);
        if (pieces == null) {
            // Holds 15 slots, the same limit that spawnPiece and loadState rely on.
            pieces = new Villager[15];
        }

        // The shared HudRenderer is created once and advanced once; its frame selects the
        // levelIcon frame below and in update.
        if (BattleScreen.mapc == null) {
            BattleScreen.mapc = new HudRenderer();
            HudRenderer.advance();
        }

        // --- HUD sprites/labels ---
        if (hudPanel == null) {
            hudPanel = new ImageBox(6, 1);
        }

        if (minutesLabel == null) {
            minutesLabel = new TextLabel(6, 4, 0);
        }

        if (secondsLabel == null) {
            secondsLabel = new TextLabel(6, 5, 0);
        }

        if (goldLabel == null) {
            goldLabel = new TextLabel(6, 7, 1);
            // Stats.values[4] is the gold amount; the bet purchase in update subtracts from the
            // same entry.
            goldLabel.text = Integer.toString(Stats.values[4]);
        }

        if (levelBar == null) {
            levelBar = new ImageBox(6, 2);
        }

        levelBar.setFrame(0);

        if (menuPanel == null) {
            menuPanel = new SidePanel(Strings.sprites[60], 15, 180, 0);
            Rect rect = menuPanel.getBounds();

            // Moves the panel right by half its width while keeping y at 189.
            menuPanel.setPosition(
                    rect.getX() + (rect.getWidth() >> 1),
                    189
            );

            menuPanel.select(1);
        } else {
            menuPanel.setSource(Strings.sprites[60]);
        }

        if (messageBox == null) {
            messageBox = new TextBox((byte) 3, 6);
        }

        if (sideMenu == null) {
            sideMenu = new SidePanel(Strings.sprites[59], 112, 348, 0);
        } else {
            sideMenu.setSource(Strings.sprites[59]);
        }

        // --- HUD/labels/player ---
        if (scoreIcon == null) {
            scoreIcon = new ImageBox(6, 9);
        }

        if (scoreLabel == null) {
            scoreLabel = new TextLabel(6, 10, 0);
        }

        scoreLabel.setAlpha(255);
        scoreLabel.text = String.valueOf(score);

        if (coinLabel == null) {
            coinLabel = new TextLabel(6, 6, 2);
        }

        if (panelIcon == null) {
            panelIcon = new ImageBox(9, 2);
        }

        // Rebuilt on every init and hidden until setPlacing(true) shows the bet panel.
        countLabel = new TextItem(9, 3);
        countLabel.setColor(0x0000FF00);

        costLabel = new TextItem(9, 4);
        costLabel.setColor(0x00FFD872);

        countLabel.visible = false;
        costLabel.visible = false;

        rateLabel = new TextItem(9, 5);
        rateLabel.visible = false;

        rateLabel.setText(Strings.texts[78]);
        rateLabel.setColor(0x00FFD872);

        if (infoPanel == null) {
            infoPanel = new ProgressBar(6, 8, Game.ranchExpMax, Game.ranchExp, 0x0038EFFF);
        }

        // The progress bar is synced to the current experience values on every init, not only when
        // it is created.
        infoPanel.setMax(Game.ranchExpMax);
        infoPanel.setValue(Game.ranchExp);
		panelIcon.visible=false;
        coinLabel.text = String.valueOf(Stats.values[6]);
		sideMenu.select(0);
		menuPanel.select(1);
		
        scene = BattleScreen.mapc;

        if (levelIcon == null) {
            levelIcon = new ImageBox(6, 3);
        }

        levelIcon.setFrame(HudRenderer.frame);

        Palette.panelData=Strings.panelData;

        // Pieces kept from an earlier visit reload their sprites here.
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null) {
                    pieces[i].refreshSprites();
                }
            }
        }

        placementMode = false;

        // On the first visit the cursor is created at (90, 150). Later visits reload its tiles and
        // set flag 1, the idle state that update returns the cursor to once flag 4 shows without
        // flag 1.
        if (cursor == null) {
            cursor = new ViewCamera(63);
            cursor.moveTo(90, 150);
        } else {
            cursor.loadTiles();
            cursor.sprite.setFlags(1);
        }

        cursor.setCursor(6);
        Viewport.setFocus(cursor);

        boardActive = false;

        if (bonusIcon == null) {
            bonusIcon = new SidePanel(Strings.sprites[71]);
        } else {
            bonusIcon.setSource(Strings.sprites[71]);
        }

        // The first unlock key that is present picks action 2, the second picks action 0, and
        // action 1 is used when neither is present.
        if (primaryPiece != null) {
            if (Game.unlocks.containsKey(String.valueOf(0x034E0000))) {
                primaryPiece.sprite.setAction(2);
            } else if (Game.unlocks.containsKey(String.valueOf(0x034D0000))) {
                primaryPiece.sprite.setAction(0);
            } else {
                primaryPiece.sprite.setAction(1);
            }
        }

        if (secondaryPiece != null) {
            if (Game.unlocks != null && Game.unlocks.containsKey(String.valueOf(0x034A0000))) {
                secondaryPiece.visible = true;
            } else {
                secondaryPiece.visible = false;
            }
        }

        if (Game.firstActorActive && leftTarget != null && leftTarget.sprite != null) {
            leftTarget.sprite.setAction(1);
        }

        if (Game.secondActorActive && rightTarget != null && rightTarget.sprite != null) {
            rightTarget.sprite.setAction(1);
        }

        // A sell queue that was still running when the screen was left is not resumed; the mode
        // becomes MODE_PIECES.
        if (mode == MODE_SPAWNING) {
            setMode(MODE_PIECES);
        }

        // register returns the rect, which update later tests with containsPoint for menu taps.
        upgradeArea = Game.hitMap.register(
                new Rect(menuPanel.getBounds()),
                upgradeItemId
        );

        buildArea = Game.hitMap.register(
                new Rect(sideMenu.getBounds()),
                buildItemId
        );

        // The cursor stays hidden until a tap starts one of its animations.
        cursor.visible = false;

        // The bet panel rects come from resource set 9, and the close button rect from set 6.
        amountArea = new Rect(UiResources.getRect(9, 6));
        buyArea = new Rect(UiResources.getRect(9, 8));
        cancelArea = new Rect(UiResources.getRect(9, 7));
        closeArea = new Rect(UiResources.getRect(6, 2));

        // With sound enabled, track 0 stops and track 1 plays (the second argument is -1).
        // Otherwise both tracks stop.
        if (Sound.enabled) {
            Sound.stop(0);
            Sound.play(1, -1);
        } else {
            Sound.stop(0);
            Sound.stop(1);
        }

    }

    private void resetIdle() {
        idleTicks = 0;
        messageBox.hide();
    }

    /**
     * Puts a new piece of type x in the first free slot, at (168, 168), facing a random direction.
     * Nothing happens when pieceCount is already 15 or when the scan reaches slot 14 and finds it
     * taken.
     */
    private static void spawnPiece(int x) {
        if (pieceCount >= 15) {
            return;
        }

        int y = 0;
        for (int i = 0; i < 15; i++) {
            if (pieces[i] == null) {
                y = i;
                break;
            }
            if (i >= 14 && pieces[i] != null) {
                return;
            }
        }

        pieces[y] = new Villager();
        pieceCount++;
        pieces[y].setType(x);
        if (pieces[y] != null) {
            pieces[y].moveTo(168, 168);
            pieces[y].setDirection(GameUtils.random(0, 8));
        }
    }

    /**
     * Releases nothing; the static state is released through reset instead.
     */
    public final void dispose() {}

    /**
     * Paints the HUD labels, recomputing the two time labels from the tick counter
     * Stats.values[5]. With ticksPerMinute 10, minutesPerHour 60 and 1234 ticks, minutesLabel
     * shows 1234 / 600 = 2 and secondsLabel shows (1234 % 600) / 10 = 3. Gold and coin are reread
     * from Stats on every paint.
     */
    private static void drawLabels(Graphics g) {
        hudPanel.paint(g);


		minutesLabel.text = String.valueOf(Stats.values[5]/( Game.ticksPerMinute*Game.minutesPerHour));
        secondsLabel.text = String.valueOf(Stats.values[5]%(Game.ticksPerMinute*Game.minutesPerHour)/Game.ticksPerMinute);

        secondsLabel.paint(g);
        minutesLabel.paint(g);
        levelBar.paint(g);
        levelIcon.paint(g);
        goldLabel.text = String.valueOf(Stats.values[4]);
        goldLabel.paint(g);
        coinLabel.text = String.valueOf(Stats.values[6]);
        coinLabel.paint(g);infoPanel.paint(g);
        scoreIcon.paint(g);
        scoreLabel.paint(g);
    }

    /**
     * Paints the same layers as the start of paint but leaves out the cursor, overlays, effects
     * and message box. It also advances menuPanel's frame.
     */
    public static void drawWorld(Graphics g) {
        drawBackground(g);
        drawPieces(g);
        scene.paint(g);
        drawLabels(g);
        sideMenu.paint(g);
        menuPanel.nextFrame();
        menuPanel.paint(g);
    }

    //-- paint -------------------------------------------------------------
    public final void paint(Graphics g) {

        drawBackground(g);
        drawPieces(g);
        scene.paint(g);
        drawLabels(g);
        sideMenu.paint(g);
        menuPanel.nextFrame();
        menuPanel.paint(g);

        // The cursor animation only advances while the cursor is visible, and it advances here in
        // paint rather than in update.
        if (cursor.visible) {
            cursor.animate();
            cursor.draw(g);
        }

        if (boardActive) {
            board.paint(g);
            ScreenManager.arrowCursor.paint(g);
            BaseScreen.drawOverlay(g);
        }

        if (placementMode) {
            panelIcon.paint(g);
            countLabel.paint(g);
            costLabel.paint(g);
            rateLabel.paint(g);
        }

        Effects.paint(g);
        Game.paintEffects(g);
        messageBox.paint(g);
    }

    /**
     * Closes the board overlay and releases its screen; ScreenManager.currentScreen keeps its
     * reference.
     */
    private static void cancelSelection() {
        boardActive = false;
        if (ScreenManager.currentScreen != null) {
            ScreenManager.currentScreen.release();
        }
    }

    /**
     * Remembers the outgoing mode so advanceSpawnQueue can return to it. Entering MODE_CURSOR also
     * resets the message style to 3.
     */
    private void setMode(byte newMode) {
        previousMode = mode;
        mode = newMode;
        if (newMode == MODE_CURSOR) {
            messageBox.style = (byte) 3;
        }
    }

    /**
     * Clears slots whose piece has no sprite and ticks every other piece. pieceCount is not
     * changed here.
     */
    public static void removeEmptyPieces() {
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null && pieces[i].sprite == null) {
                    pieces[i] = null;
                }
                if (pieces[i] != null && pieces[i].sprite != null) {
                    pieces[i].tick();
                }
            }
        }
    }

    // Draws the pieces ordered by their y position, removing finished dying pieces
    private static void drawPieces(Graphics g) {
        if (sortKeys == null) {
            sortKeys = new int[pieces.length];
        }
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) {
                pieces[i].sprite.getFrameBox((byte) 1, pieces[i].sprite.action, pieces[i].sprite.frame);
                sortKeys[i] = pieces[i].posY;
            } else {
                sortKeys[i] = -1;
            }
        }
        int next = 0;
        int last = -1;
        for (int n = 0; n < pieces.length; n++) {
            // A slot is only picked when its key is below this bound.
            int lowest = 268435455;
            for (int i = 0; i < pieces.length; i++) {
                if (sortKeys[i] < lowest && sortKeys[i] != -1) {
                    next = i;
                    lowest = sortKeys[i];
                }
            }
            sortKeys[next] = -1;
            if (pieces[next] != null && last != next) {
                last = next;
                pieces[next].paint(g);
                if (pieces[next].finished && pieces[next].fadeTicks >= 50) {
                    pieces[next].release();
                    pieces[next] = null;
                }
            }
        }
    }

    //-- update ------------------------------------------------------------
    public final void update() {

        // While paused, only the scene ticks and effects flush; time, pieces and input stay
        // frozen.
        if (Game.paused) {
            scene.tick();
            Game.flush();
            return;
        }

        scoreLabel.text = String.valueOf(score);

        scene.tick();
        BattleScreen.refreshCells();

        // The check uses the tick count before its increment below. With a period of 600 the
        // renderer advances at ticks 0, 600, 1200, and so on.
        if (Stats.values[5] % (Game.ticksPerMinute * Game.minutesPerHour) == 0) {
            HudRenderer.advance();
            levelIcon.setFrame(HudRenderer.frame);
        }

        Game.tick();
        Stats.values[5]++;

        // A shown message blocks all other input and piece ticks until it hides itself after 16
        // updates.
        if (messageBox.visible) {
            idleTicks++;
            if (idleTicks > 15) {
                messageBox.hide();
                idleTicks = 0;
            }
            return;
        }

        removeEmptyPieces();
        if (boardActive) {
            Rect hit;
            // A new press of 262144 or an ongoing drag counts as pressed. Cell selection and
            // closing also require the new press, while the scrollbar id 12 accepts a drag.
            boolean pressed = (ButtonSequence.isNewPress(262144))
                    || Engine.dragging;
            if (pressed && (hit = Game.hitMap.findAt(Engine.pointer.x, Engine.pointer.y)) != null) {
                if ((hit.groupId >= 0) && (hit.groupId <= 5)
                        && ButtonSequence.isNewPress(262144)) {
                    // Maps the hit id to a grid cell: for example, id 4 gives row 4 / 3 = 1 and
                    // col 4 % 3 = 1.
                    BaseScreen.focus = board.cells[hit.groupId / 3][hit.groupId % 3];

                    if (BaseScreen.focus.getType() == 4
                    && ((CardSlot) BaseScreen.focus).getCard() != null) {

                        Card owner;

                        if ((owner = ((CardSlot) BaseScreen.focus).getCard()) != null) {
                            // A card with info[0] 1 is applied to the selected piece; a card with
                            // info[0] 2 spawns a piece.
                            switch (owner.info[0]) {
                                case 1:

                                    if (BaseScreen.focus != null
                                            && BaseScreen.focus.getType() == 4
                                            && ((CardSlot) BaseScreen.focus).getCard() != null) {
										
                                        cursor.sprite.setAction(7);
                                        cursor.sprite.clearFlags(15);
                                        cursor.sprite.setFlags(8);
                                        cursor.sprite.setFrame(0);

                                        // Only acts when the slot from the last findPieceAt is
                                        // still filled; the camera moves to that piece and the
                                        // board closes.
                                        if (pieces[selectedIndex] != null) {
                                            Viewport.setFocus(pieces[selectedIndex]);
                                            cancelSelection();
                                            // state starts at 3 (use the card). A card with
                                            // values[0] set is not used on a piece that hasBoostA
                                            // (state 0). Otherwise a card with values[1] set is
                                            // not used on a piece that hasBoostB (state 2). Only
                                            // state 3 reaches useItem.
                                            int state = 3;

                                            if ((owner).values[0] != 0) {
                                                state = 3;
                                                if (selectedPiece.hasBoostA) {
                                                    state=0;
                                                }
                                            }
                                            else if (owner.values[1] != 0) {
                                                if (selectedPiece.hasBoostB) {
                                                    state = 2;
                                                }
                                            }

                                            switch (state) {

                                                default:
                                                    break;

                                                case 3:

                                                    selectedPiece.useItem(owner);
                                                    
                                                    // Once info[2], the remaining count, drops to 0 or
                                                    // below, the card is removed and the menu and mode
                                                    // return to their defaults.
                                                    if ((owner).info[2] <= 0) {
														
                                                        menuPanel.select(1);
                                                        setMode(MODE_CURSOR);
														menuPanel.select(1);
														
                                                        owner.remove();
                                                    }
                                                    break;
                                            }

                                        cancelSelection();
                                        // The piece position is shifted right by 8 (divided by
                                        // 256) before it is passed to setPosition.
                                        cursor.sprite.setPosition(pieces[selectedIndex].posX >> 8, pieces[selectedIndex].posY >> 8);
                                            setMode(MODE_CLOSE);
                                        }
                                    }
                                    break;
                                case 2:

                                    // The cap grows by one for every two coin units. Subtraction
                                    // binds before the shift, so values[6] = 5 gives (4 >> 1) + 6
                                    // = 8, and values[6] = 1 gives 6.
                                    int maxPieces = (Stats.values[6] - 1 >> 1) + 6;

                                    if (pieceCount + 1 > maxPieces) {
                                        messageBox.show(
                                                Strings.texts[85]
                                                + "|"
                                                + Strings.texts[86]
                                                + maxPieces);
                                    } else {
                                        // Spawns a piece of type info[1] and uses one of info[2].
                                        // At zero the entry is removed from youngAnimals under key
                                        // info[3] and the board is refilled, so focus goes back to
                                        // the first cell.
                                        spawnPiece((owner).info[1]);
                                        (owner).info[2]--;

                                        if ((owner).info[2] == 0) {
                                            Game.youngAnimals.remove(
                                                    String.valueOf(
                                                            (owner).info[3]));
                                            fillBoard(0);
                                            BaseScreen.focus = board.cells[0][0];
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (hit.groupId==12) {
                    Rect desc;
                    if ((desc = board.getLabelPart()) != null) {
                   
                        // Maps the pointer's offset into the scrollbar rect to a page. With a
                        // height of 120 and 4 pages each page gets 30 px, so a point 70 px below
                        // the top selects page 2.
                        board.setPage(
                                (Engine.pointer.y - desc.getY())
                                / (desc.getHeight() / board.getPageCount()));
                    }
                } else if ((hit.groupId==11) && ButtonSequence.isNewPress(262144)) {
                    cancelSelection();
                    menuPanel.select(1);
                }
            }
        }

        if (placementMode) {
            // Once a press or drag starts here, this block returns and the rest of update is
            // skipped. The amount area has no new-press check, so a drag across it changes the bet
            // on every tick.
            if (ButtonSequence.isNewPress(262144) || Engine.dragging) {
                if (cancelArea.containsPoint(Engine.pointer)
                        && ButtonSequence.isNewPress(262144)) {
                    setPlacing(false);
                    menuPanel.select(1);
                    return;
                } else if (amountArea.containsPoint(Engine.pointer)) {
                    // A tap in the top half of the amount rect raises the bet and a tap in the
                    // bottom half lowers it. The bet wraps between 0 and 1000 in both directions.
                    if (Engine.pointer.y
                        < amountArea.getY() + (amountArea.getHeight() >> 1)) {
                        betAmount++;
                        if (betAmount > 1000) {
                            betAmount = 0;
                        }
                        countLabel.setText(String.valueOf(betAmount));
                        // The cost label shows betAmount * unitPrice.
                        costLabel.setText(String.valueOf(betAmount * unitPrice));
                    } else {
                        betAmount--;

                        if (betAmount < 0) {
                            betAmount = 1000;
                        }

                        countLabel.setText(String.valueOf(betAmount));
                        costLabel.setText(String.valueOf(betAmount * unitPrice));
                    }
                } else if (buyArea.containsPoint(Engine.pointer)
                        && ButtonSequence.isNewPress(262144)) {
                    // If gold minus the cost would be negative, a message is shown and the panel
                    // closes without charging. Otherwise the cost is taken from gold, the bet is
                    // added to score, and the labels refresh.
                    if ((Stats.values[4] - betAmount * unitPrice < 0)) {
                        messageBox.show(Strings.texts[84]);
                        setPlacing(false);
                    } else {
                        Stats.values[4] -= betAmount * unitPrice;
                        score += betAmount;
                        setPlacing(false);
                        refreshLabels();
                        menuPanel.select(1);
                    }
                }
                return;
            }
            // Without a press the field focus is reset here, but update continues with the blocks
            // below.
            Game.flush();
            Actor focus;
            if ((focus = Viewport.getFocus()) != null) {
                focus.deselect();
            }
            Viewport.setFocusEnabled(true);
        }

        // Flag 4 without flag 1 ends a cursor animation: the cursor returns to flag 1, frame 0,
        // hidden, and the selected piece ticks again.
        if ((!cursor.sprite.hasFlags(1))
                && (cursor.sprite.hasFlags(4))) {
            if (selectedPiece != null) {
                selectedPiece.skipTick = false;
            }
            cursor.sprite.clearFlags(15);
            cursor.sprite.setFlags(1);
            cursor.sprite.setFrame(0);
            cursor.visible = false;
        }

        // While a visible cursor animation holds flag 8, input waits for it to finish.
        if (cursor.visible && cursor.sprite.hasFlags(8)) {
            return;
        }

        // The sell queue takes over the update: one step per tick, and nothing else is handled.
        if (mode == MODE_SPAWNING) {
            advanceSpawnQueue();
            Game.flush();
            Actor focus;
            if ((focus = Viewport.getFocus()) != null) {
                focus.deselect();
            }
            Viewport.setFocusEnabled(true);
            return;
        }

        if (ButtonSequence.isNewPress(262144)) {

            // Tapping the close area does the same as key 16 further down: it hides the message
            // and goes to state 3 with menuMode 2.
            if (closeArea.containsPoint(Engine.pointer)) {
                messageBox.hide();
                idleTicks = 0;
                Game.pendingScreen = 0;
                Game.menuMode = 2;
                Game.setState(3);
                return;
            }

            if (buildArea.containsPoint(Engine.pointer)) {
                // The build area is split into four equal columns, column = (x - left) / (width /
                // 4). With a width of 160, a tap 95 px in lands in column 2, which goes to state
                // 23.
                switch ((Engine.pointer.x - buildArea.getX())
                 / (buildArea.getWidth() / 4)) {

				case 0:
                        messageBox.hide();
                        menuPanel.select(0);
                        sideMenu.select(1);
                        Game.setState(13);
                        return;
                case 1:
                    messageBox.hide();
                    menuPanel.select(0);
                    sideMenu.select(2);
                    Game.setState(18);
                    return;
                case 2:
                    sideMenu.select(3);
                    messageBox.hide();
                    Game.setState(23);
                    return;
                case 3:
                    sideMenu.select(4);
                    messageBox.hide();
                    Game.setState(7);
                    return;
                default:
                    break;
                }
            }

            if (upgradeArea.containsPoint(Engine.pointer)) {

                // Rows 0 to 3 of the upgrade area match panel selections 1 to 4, so tapping the
                // row that is already selected does nothing.
                if ((Engine.pointer.y - upgradeArea.getY())
                        / (upgradeArea.getHeight() / 4)
					==menuPanel.getSelected()-1){
					return;
					
                }
            
                switch ((Engine.pointer.y - upgradeArea.getY())
                        / (upgradeArea.getHeight() / 4)) {

				case 0:
                        menuPanel.select(1);
                        cancelSelection();
                        setPlacing(false);
                        return;

                    // Row 1 opens the board with youngAnimals, row 2 opens the bet panel, and row
                    // 3 selects 4, after which a tap on a piece opens the inventory board.
                    case 1:
                        cancelSelection();
                        setPlacing(false);
                        menuPanel.select(2);
                        initBoard(0);
                        return;

                    case 2:
                        cancelSelection();
                        menuPanel.select(3);
                        setPlacing(true);
                        return;

                    case 3:
                        cancelSelection();
                        setPlacing(false);
                        menuPanel.select(4);
                        break;
                    default:
                        break;
                }
                return;
            }

            if (!placementMode && !boardActive) {

                int a = Engine.pointer.x;
                int b = Engine.pointer.y;
                int aObj = a;
                Actor bObj;

                // Checks rightTarget, then leftTarget, then secondaryPiece when it exists, each
                // against the world point; the first one that contains it is used.
                bObj = (rightTarget.getBounds().contains(aObj + Viewport.offsetX, b + Viewport.offsetY)
                            ? rightTarget
                            : (leftTarget.getBounds().contains(aObj + Viewport.offsetX, b + Viewport.offsetY)
                                    ? leftTarget
                                    : (secondaryPiece != null
                                            ? (secondaryPiece.getBounds().contains(aObj + Viewport.offsetX, b + Viewport.offsetY)
                                                    ? secondaryPiece
                                                    : null)
                                            : null)));

                // Hidden actors are ignored. Id 74 uses that actor's card table entry and clears
                // piece alarms, and ids 103 and 104 switch to state 12. Any other id falls through
                // to the piece search.
                if (bObj != null && bObj.visible) {
                    switch (bObj.id) {
    
                        case 74:
                            Game.useItem(CardTable.entries[bObj.id][0]);
                            clearPieceSelections();
                            return;
                        case 103:
                            Game.setState(12);
                            ScreenManager.titleScreen.setLayer((byte) 1);
                            return;
                        case 104:
                            Game.setState(12);
                            return;
                        default:
                            break;
                    }
                }

                selectedPiece = null;
                selectedPiece = findPieceAt(Engine.pointer.x, Engine.pointer.y);
        
                if (selectedPiece != null) {
                    // A selected piece stops its own ticking until the cursor animation ends.
                    selectedPiece.skipTick = true;
                }
        
                if (selectedPiece != null) {
            
                    // Tapping an alarmed piece clears the alarm and its cycle count, then plays
                    // cursor 1 over the piece.
                    if (selectedPiece.alarmed) {
                
                        cursor.setCursor(1);
                        cursor.sprite.clearFlags(15);
                        cursor.sprite.setFlags(8);
                        cursor.sprite.setFrame(0);
                        selectedPiece.alarmed = false;
                        selectedPiece.cycleTicks = 0;
                        cursor.posX = selectedPiece.posX;
                        cursor.posY = selectedPiece.posY;
                        cursor.visible = true;
                        return;
                    } else {
                        // A piece that is not showing its icon opens the inventory board when menu
                        // selection 4 is active. Otherwise it shows its description in style 3 and
                        // then restores the previous style.
                        if (!selectedPiece.showingIcon) {
                            if (menuPanel.getSelected() == 4) {
                                initBoard(1);
                                return;
                            }
                            cursor.sprite.clearFlags(15);
                            cursor.setCursor(8);
                            cursor.sprite.setFlags(8);
                            cursor.sprite.setFrame(0);

                            if (!messageBox.visible) {
                                byte d = messageBox.style;
                                messageBox.style = (byte) 3;
                                String s =  selectedPiece.describe();
                                messageBox.show(s);
                                messageBox.style = d;
                            }
                            return;
                        } else {

                            // A piece showing its icon is harvested and sold (count 1), then
                            // finished with profile.values[5], and pieceCount drops at once. With
                            // the unlock key present, the sell queue starts after a cooldown of 2.
                            if (!Game.unlocks.containsKey(String.valueOf(0x03510000))) {
                                cursor.setCursor(4);
                            } else {
                                cursor.setCursor(5);
                            }

                            cursor.sprite.clearFlags(15);
                            cursor.sprite.setFlags(8);
                            cursor.sprite.setFrame(0);
                            Game.harvest(selectedPiece);

                            Game.sell(
                                    selectedPiece.profile,
                                    (byte) 2,
                                    1,
                                    (byte) 2);

                            refreshLabels();

                            selectedPiece.finish(selectedPiece.profile.values[5]);

                            pieceCount--;

                            if (Game.unlocks.containsKey(String.valueOf(0x03510000))) {
                                setMode(MODE_SPAWNING);
                                cooldown = 2;
                            }

                            cursor.posX = selectedPiece.posX;
                            cursor.posY = selectedPiece.posY;
                            cursor.visible = true;
                            return;
                        }
                    }
                }
            }
        }

        // Dragging on the open field moves the cursor by the pointer's change since the last tick.
        if (Engine.dragging && !placementMode && !boardActive) {
            cursor.scrollBy(
                    Engine.pointer.x - Engine.lastPointer.x,
                    Engine.pointer.y - Engine.lastPointer.y);
        }

        // Hardware keys: 2048 goes to state 12 and 16 mirrors the close area. Keys 32 and 64 (only
        // while the board is closed), 256 and 512 change state without returning, so later blocks
        // in this update still run.
        if (ButtonSequence.isNewPress(2048)) {
            Game.setState(12);
            return;
        }
        if (ButtonSequence.isNewPress(16)) {
            messageBox.hide();
            idleTicks = 0;
            Game.pendingScreen = 0;
            Game.menuMode = 2;
            Game.setState(3);
            return;
        }
        if (ButtonSequence.isNewPress(32) && !boardActive) {
            resetIdle();
            menuPanel.select(0);
            sideMenu.select(1);
            Game.setState(20);
        }
        if (ButtonSequence.isNewPress(64) && !boardActive) {
            resetIdle();
            menuPanel.select(0);
            sideMenu.select(2);
            Game.setState(21);
        }
        if (ButtonSequence.isNewPress(256)) {
            resetIdle();
            Game.setState(23);
        }
        if (ButtonSequence.isNewPress(512)) {
            resetIdle();
            Game.setState(7);
        }

        // Key 2 lowers the bet and wraps at 0 or below to 1000, and key 1 raises it and wraps at
        // 1000 or above to 0. Unlike the pointer, key 2 from 1 gives 1000, and key 1 never shows
        // 1000. Held keys repeat on every tick.
        if (placementMode) {
            if (ButtonSequence.isNewPress(2)
                    || ButtonSequence.isHeld(2)) {
                betAmount--;

                if (betAmount <= 0) {
                    betAmount = 1000;
                }

                countLabel.setText(String.valueOf(betAmount));
                costLabel.setText(String.valueOf(betAmount * unitPrice));
            }
            if (ButtonSequence.isNewPress(1)
                    || ButtonSequence.isHeld(1)) {
                betAmount++;

                if (betAmount >= 1000) {
                    betAmount = 0;
                }

                countLabel.setText(String.valueOf(betAmount));
                costLabel.setText(String.valueOf(betAmount * unitPrice));
            }
            // Key 16384 buys with the same gold check as the buy area, and key 8192 closes the
            // panel.
            if (ButtonSequence.isNewPress(16384)) {
                if ((Stats.values[4]
                     - betAmount * unitPrice
                     < 0)) {
                    messageBox.show(Strings.texts[84]);
                    setPlacing(false);
                    return;
                }
                Stats.values[4] -= betAmount * unitPrice;

                score += betAmount;
                setPlacing(false);
                refreshLabels();
            }

            if (ButtonSequence.isNewPress(8192)) {
                setPlacing(false);
            }

            Game.flush();
            Actor focus;
            if ((focus = Viewport.getFocus()) != null) {
                focus.deselect();
            }

            Viewport.setFocusEnabled(true);
            return;
        }

        // While the board is open, any new press hides the message. The board screen then gets the
        // update, and the arrow cursor follows the focused cell.
        if (boardActive && !placementMode) {
            if (messageBox.visible) {
                idleTicks++;
                if (idleTicks > 15) {
                    messageBox.hide();
                    idleTicks = 0;
                }
                return;
            }

            if (ButtonSequence.hasNewPress()) {
                messageBox.hide();
                idleTicks = 0;
            }
            ScreenManager.currentScreen.update();
            ScreenManager.arrowCursor.setSource(BaseScreen.focus);

            if (ButtonSequence.isNewPress(8192)) {
                cancelSelection();
            }
            return;
        }

        if (mode != MODE_CURSOR || boardActive || placementMode) {
            if (!boardActive
                    && !placementMode
                    && messageBox.visible) {
                idleTicks++;
                if (idleTicks > 15) {
                    messageBox.hide();
                    idleTicks = 0;
                }
            }
        }
        // When nothing above returned, the camera focus goes back to the cursor.
        Viewport.setFocus(cursor);

        Actor focus;
        if ((focus = Viewport.getFocus()) != null) {
            focus.deselect();
        }

        Viewport.setFocusEnabled(true);
        Game.flush();
    }

    /**
     * Copies the current experience, coin, score and gold values into their HUD items; call it
     * after any change to them.
     */
    public static void refreshLabels() {
        infoPanel.setMax(Game.ranchExpMax);
        infoPanel.setValue(Game.ranchExp);
        coinLabel.text = String.valueOf(Stats.values[6]);
        scoreLabel.text = String.valueOf(score);
        goldLabel.text = String.valueOf(Stats.values[4]);
    }

    /**
     * Sells pieces one at a time. Every empty or ineligible slot from spawnIndex on is skipped in
     * the same call, until it sells a live, unfinished piece showing its icon or reaches the end.
     * After a sale cooldown is 2, so the next two calls only count down (2 to 1, 1 to 0) and the
     * third scans again. At the end the previous mode returns.
     */
    private void advanceSpawnQueue() {

        boolean flag = false;

        if (spawnIndex >= pieces.length) {
            spawnIndex = 0;
            setMode((byte) previousMode);
        }

        if (cooldown <= 0) {

            for (int i = 0; i < pieces.length && !flag; i++) {

                if (spawnIndex == i) {

                    if (pieces[i] != null
                        && pieces[i].profile != null
                        && pieces[i].sprite != null
                        && pieces[i].showingIcon
						&& !pieces[i].finished) {

                        // spawnIndex stays on this slot; on the next scan the piece is finished,
                        // so the index moves past it.
                        flag = true;
                        cooldown = 2;

                        Game.sell(
                            pieces[i].profile,
                            (byte) 2,
                            pieces[i].profile.values[5],
                            (byte) 2);

                        refreshLabels();

                        pieces[i].finish(
                            pieces[i].profile.values[5]);

                        pieceCount--;

                        // The cursor animation only restarts when the cursor is idle (flag 1), so
                        // an animation already running is not cut off.
                        if (cursor.sprite.hasFlags(1)) {
                            cursor.sprite.clearFlags(15);
                            cursor.sprite.setFlags(8);
                            cursor.sprite.setFrame(0);
                        }

                        cursor.moveTo(
                            pieces[i].getX(),
                            pieces[i].getY());

                    } else {

                        spawnIndex++;

                        if (spawnIndex >= pieces.length) {
                            spawnIndex = 0;
                            setMode((byte) previousMode);
                        }
                    }
                }
            }

        } else {
            cooldown--;
        }
    }

    /**
     * Shows or hides the bet panel's items and resets the count and cost labels to 1 and
     * unitPrice. The bet is reset to 1 only when the panel opens.
     */
    private void setPlacing(boolean mode) {
        placementMode = mode;
        panelIcon.visible = mode;
        countLabel.visible = mode;
        countLabel.setText(String.valueOf(1));
        rateLabel.visible = mode;
        costLabel.visible = mode;
        costLabel.setText(String.valueOf(unitPrice));

        if (mode) {
            betAmount = 1;
        }
    }

    /**
     * Platforms that skip the background only get the sprites; otherwise the world is painted at
     * the viewport offset first.
     */
    private static void drawBackground(Graphics g) {
        if (Platform.skipsBackground()) {
            Game.paintSprites(g);
            return;
        }
        Game.world.paint(g,Viewport.offsetX,Viewport.offsetY);
        Game.paintSprites(g);
    }

    /**
     * Clears the alarm and cycle count of every alarmed piece.
     */
    private static void clearPieceSelections() {
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                if ((pieces[i] != null) && (pieces[i].alarmed)) {
                    pieces[i].alarmed = false;
                    pieces[i].cycleTicks = 0;
                }
            }
        }
    }

    /**
     * Clears per-game state: it releases every piece, drops the array and the cursor so init and
     * loadState rebuild them, and resets count, mode and score. The HUD objects are kept.
     */
    public static void reset() {
        pieceCount=0;
        cursor = null;
        mode = MODE_CURSOR;
        score = 0;
        if (pieces != null) {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i] != null) {
                    pieces[i].release();
                }
                pieces[i] = null;
            }
            pieces = null;
        }
    }

    /**
     * Reads fields in the order saveState writes them: count, cursor x and y, a mode value that is
     * skipped, score, then pieceCount piece records. The records fill slots 0 to pieceCount-1, so
     * any gaps are closed up.
     */
    public static void loadState(DataInputStream stream) throws IOException {
        pieceCount = stream.readInt();

        if (cursor == null) {
            cursor = new ViewCamera(63);
        }

        cursor.posX = stream.readInt();
        cursor.posY = stream.readInt();
        mode = MODE_CURSOR;
        stream.readInt();
        score = stream.readInt();
        if (pieces == null) {
            pieces = new Villager[15];
        }

        for (int i = 0; i < pieceCount; i++) {
            if (pieces[i] == null) {
                pieces[i] = new Villager();
            }
            pieces[i].load(stream);
        }
    }

    public static void saveState(DataOutputStream stream) throws IOException {
        // The order of writes here must match the reads in loadState.
        stream.writeInt(pieceCount);
        stream.writeInt(cursor.posX);
        stream.writeInt(cursor.posY);
        stream.writeInt(mode);
        stream.writeInt(score);
        // Pieces fading out after being taken in are left out: loadState reads exactly
        // pieceCount records, and pieceCount no longer counts them.
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null && !pieces[i].finished) {
                pieces[i].save(stream);
            }
        }
    }
}
