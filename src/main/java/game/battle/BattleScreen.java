/*
 * Runs a farm field made of two static grids of Cell objects, a cursor camera `ca`, a card picker,
 * a confirm box and a HUD of clock, gold, turn and energy. update is called once per tick and
 * hands input to exactly one handler: the visible confirm box, the open picker (`inbf`), taps on
 * the HUD, actors or cells, or the key-driven state machine held in `state` and `state2`. The cell
 * lookups store the chosen cell's grid and position in `top_state`, `cellColumn` and
 * `bf_card_selected_ind`, and advanceTurn later reads that position back as the start of its
 * harvest scan. init indexes `topCells[0][0]`, so the grids must be filled, for example by load,
 * before init runs. save writes in exactly the order load reads.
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
import app.ui.TextLabel;
import app.ui.UiResources;
import app.audio.Sound;
import app.core.gfx.anim.Palette;
import engine.core.graphics.sprite.SidePanel;
import app.data.stats.Stats;
import app.data.text.Strings;
import game.Game;
import game.HudRenderer;
import game.Viewport;
import game.cards.Card;
import game.cards.CardTable;
import game.i.ButtonSequence;
import game.platform.Platform;
import game.camera.Actor;
import game.camera.Cell;
import game.camera.Villager;
import game.camera.ViewCamera;
import game.screen.BaseScreen;
import game.screen.ScreenManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Field screen with two grids of cells worked through a cursor camera, a card picker for
 * tool and seed cards, and the time, gold, turn and energy HUD.
 */
public final class BattleScreen implements Layer
{
    public static int e_counter = 0;

    public static int rowCount = 0;

    /**
     * Column count of the top grid. load uses it when it first allocates `topCells` as `top_rows`
     * by `top_columns`, which gives 4 rows of 3 cells if neither value has been changed.
     */
    public static int top_columns = 3;

    public static int top_rows = 4;

    /**
     * Column count of the bottom grid. Together with `bottom_rows` it sizes `bottomCells` at first
     * load: 3 by 3, so save and load handle 12 + 9 = 21 cell records with the defaults.
     */
    public static int bottom_columns = 3;

    public static int bottom_rows = 3;

    /**
     * Top grid, indexed [row][column]. Every scan in this class walks it before `bottomCells`, so
     * where bounds overlap the top cell is the one returned. It stays null until load allocates
     * it, and release disposes it and sets it back to null.
     */
    public static Cell[][] topCells;

    /**
     * Bottom grid, indexed [row][column]. It is scanned only after the whole top grid, and
     * findCellAtCamera, findCellAt and the bulk actions all do nothing unless both grids are
     * non-null.
     */
    public static Cell[][] bottomCells;

    /**
     * Tool selector panel. In idle key mode it shows `level + 1`, and it shows 0 while a key
     * action runs. Selection 4 makes a cell tap offer crop removal and makes confirm option 0
     * clear a crop instead of buying a conversion.
     */
    private static SidePanel toolPanel;

    /**
     * Optional actors, like the sprayer and weeding shed below. init makes each one visible only
     * when its unlock key is present, and both the tap and camera hit tests skip these three when
     * they are null.
     */
    public static Actor well = null;

    public static Actor farmhouse = null;

    public static Actor sprayer = null;

    public static Actor weedingShed = null;

    /**
     * Grid that the stored position refers to: 0 for `topCells`, 1 for `bottomCells`. findCellAt
     * and findCellAtCamera set it, and advanceTurn changes it from 0 to 1 when its scan runs past
     * the last top row.
     */
    private static int top_state;

    /**
     * Column of the stored cell, paired with `bf_card_selected_ind` as its row. advanceTurn treats
     * the pair as a scan cursor and moves it one column forward for every cell that is not ripe.
     */
    private static int cellColumn;

    /**
     * Row of the stored cell in the grid named by `top_state`. Although the name suggests a card
     * index, this field is read and written only as a grid row.
     */
    private static int bf_card_selected_ind;

    /**
     * Ticks to wait before advanceTurn looks for the next cell. A sale sets it to 2, so the two
     * calls after a sale only count down and the third call resumes the scan.
     */
    private static int turnDelay;

    /**
     * State before the latest setState call. Its first value is -1. advanceTurn restores this
     * value when the auto-harvest scan has passed the last bottom cell.
     */
    private static byte state2 = -1;

    /**
     * Key-mode state, where 0 means idle. Fire runs the action for the current value: 1 describes,
     * 2 uses `cardt` as a tool, 3 plants `cardt`, 4 clears, 5 waters, 6 weeds, 7 sprays, 8
     * harvests, 10 clears a harvested crop and 11 offers conversion. While the value is 12,
     * advanceTurn runs on every tick.
     */
    private static byte state;

    /**
     * Key-mode tool index from 0 to 3, which wraps on left and right presses. The tool panel shows
     * `level + 1`. Fire at level 0 enters state 1, at level 3 enters state 4, and at level 1 or 2
     * opens the picker with `startBattle(level - 1)`.
     */
    private static int level;

    /**
     * Message box for cell descriptions and seed results. While it is visible, update handles no
     * field input and hides the box on its own after 16 ticks.
     */
    private static TextBox textbox;

    /**
     * Two-option confirm box used for conversions and crop removal. While it is visible, update
     * handles only this box.
     */
    private static TextBox convertcard;

    /**
     * Number of ticks the text box has been visible. closeTextbox and the exit paths reset it, and
     * it hides the box once it passes 15.
     */
    private int skipCounter;

    /**
     * HUD renderer. update ticks it on every call, including while the game is paused, and paint
     * draws it over the map.
     */
    public static HudRenderer mapc;

    /**
     * Four-column menu bar. A tap picks a column from its x position, and each column switches the
     * game to its own state.
     */
    public static SidePanel menuPanel;

    /**
     * True while the card picker is open. update then sends every input to the picker and returns
     * before any field handling runs.
     */
    private static boolean inbf;

    /**
     * Card taken from the picker for key states 2 and 3. It is removed and set to null once its
     * `info[2]` falls to zero or below.
     */
    private static Card cardt;

    /**
     * The picker's 2 by 3 grid of card slots, built by startBattle and painted only while `inbf`
     * is true.
     */
    private static ItemGrid bf_card_selected;

    private static ImageBox bg;

    private static ImageBox clockIcon;

    private static TextLabel b_time;

    private static TextLabel b_seconds;

    private static TextLabel b_gold;

    private static ImageBox b_turn;

    private static TextLabel b_curturn;

    private static ProgressBar b_hpline;

    private static SidePanel b_info;

    /**
     * Cursor camera that doubles as the action marker. Its sprite flags control the flow: while
     * flag 8 is set, update ignores all input, and paint replaces flag 8 with flag 1 once flag 4
     * also appears.
     */
    private static ViewCamera ca;

    public static Actor noticeBoard = null;

    public static Actor mailbox = null;

    /**
     * Count of conversions made so far. It is passed as the second argument to `Game.priceOf(2,
     * resource)`, so each conversion changes the price of the next one, and it is saved and loaded
     * with the field.
     */
    public static int resource = 0;

    /**
     * Screen rectangles hit-tested for taps. init rebuilds all three on every call from the
     * current bounds of the panels and the UI resource rectangle.
     */
    private Rect toolArea;

    private Rect exitArea;

    private Rect menuArea;

    /**
     * Cell that the current tap or camera position refers to. The confirm box and the picker act
     * on this cell after it has been chosen.
     */
    private static Cell targetcell = null;

    /**
     * Drops the picked card and the camera, resets the state and disposes both cell grids.
     */
    public static void release()
    {
        // The camera is dropped together with the card, so the next init or load builds a new
        // ViewCamera. The grids are left null, so load has to run again before init or update can
        // use them.
        cardt = null;
        ca = null;
        state = 0;
        int i;
        int j;
        // Each cell is disposed before its slot is set to null. Null slots are skipped, so a grid
        // that was only partly filled is released without error.
        if(topCells!= null)
        {
            for (i = 0; i < topCells.length; i++)
            {
                for (j = 0; j < topCells[i].length; j++)
                {
                    if(topCells[i][j]!= null)
                    {
                        topCells[i][j].dispose();
                        topCells[i][j] = null;
                    }
                }
            }

        }
        topCells = null;
        if(bottomCells!= null)
        {
            for (i = 0; i < bottomCells.length; i++)
            {
                for (j = 0; j < bottomCells[i].length; j++)
                {
                    if(bottomCells[i][j]!= null)
                    {
                        bottomCells[i][j].dispose();
                        bottomCells[i][j] = null;
                    }
                }
            }

        }
        bottomCells = null;
    }

    /**
     * Sells the next ready cell every few ticks, walking the top grid and then the bottom one;
     * after the last cell the previous state comes back.
     */
    private void advanceTurn()
    {
        // `found` stops both loops after one sale, so each call sells at most one cell.
        boolean found = false;
        int i;
        int j;
        // Countdown after a sale: with `turnDelay` at 2, the next two calls only decrement it and
        // the third call scans again.
        if(turnDelay > 0)
        {
            turnDelay = (turnDelay - 1);
        }
        else
        {
            // The inner condition matches only the stored position. When that cell is not ripe the
            // cursor moves forward, and the loop's `j` moves with it, so a single call can pass
            // over several unripe cells.
            if(top_state == 0)
            {
                for (i = 0; (i < topCells.length) && (found == false); i++)
                {
                    for (j = 0; (j < topCells[i].length) && (found == false); j++)
                    {
                        if((cellColumn == j) && (bf_card_selected_ind == i))
                        {
                            // A cell is sold only if it has a crop and a growth whose stage is 3.
                            // Taps and the camera use the same ripeness test.
                            if((topCells[i][j]!= null) && (topCells[i][j].crop!= null) && (topCells[i][j].growth!= null) && (topCells[i][j].growth.getStage() == 3))
                            {
                                found = true;
                                turnDelay = 2;
                                Game.harvest(topCells[i][j]);
                                // The sale value is `crop.values[2]` scaled by the bonus
                                // percentage, using integer division. For example, values[2] = 40
                                // and bonus = 25 give 40 * 125 / 100 = 50, and the same figure is
                                // stored in `lastSale`.
                                Game.sell(topCells[i][j].crop,(byte) 2,((topCells[i][j].crop.values[2] * (100 + topCells[i][j].bonus)) / 100),(byte) 2);
                                topCells[i][j].lastSale = (topCells[i][j].crop.values[2] * (100 + topCells[i][j].bonus)) / 100;
                                refreshStatus();
                                // If the camera sprite has flag 1, it is switched to flag 8 at
                                // frame 0. This makes update ignore input until paint sees flag 4
                                // and changes it back.
                                if(ca.sprite.hasFlags(1))
                                {
                                    ca.sprite.clearFlags(15);
                                    ca.sprite.setFlags(8);
                                    ca.sprite.setFrame(0);
                                }
                                // The cursor is moved to the sold cell. It is not advanced after a
                                // sale, so the next scan starts by checking the same cell again.
                                ca.moveTo(topCells[i][j].getX(), topCells[i][j].getY());
                                topCells[i][j].harvested = true;
                            }
                            else
                            {
                                // Cell not ripe: the column steps to the right. At the end of a
                                // row it wraps to column 0 of the next row. The outer loop's next
                                // `i` then matches, and `j` restarts at 0.
                                cellColumn = (cellColumn + 1);
                                if(cellColumn >= topCells[i].length)
                                {
                                    cellColumn = 0;
                                    bf_card_selected_ind = (bf_card_selected_ind + 1);
                                    if(bf_card_selected_ind >= topCells.length)
                                    {
                                        bf_card_selected_ind = 0;
                                        // After the last top row, the scan moves to row 0 of the
                                        // bottom grid, and the block below continues in this same
                                        // call because `found` is still false.
                                        top_state = 1;
                                    }
                                }
                            }
                        }
                    }

                }

            }
            // Bottom grid scan, using the same cursor and delay rules as the top scan.
            if((top_state == 1) && (found == false))
            {
                for (i = 0; (i < bottomCells.length) && (found == false); i++)
                {
                    for (j = 0; (j < bottomCells[i].length) && (found == false); j++)
                    {
                        if((cellColumn == j) && (bf_card_selected_ind == i))
                        {
                            if((bottomCells[i][j]!= null) && (bottomCells[i][j].crop!= null) && (bottomCells[i][j].growth!= null) && (bottomCells[i][j].growth.getStage() == 3))
                            {
                                found = true;
                                turnDelay = 2;
                                Game.harvest(bottomCells[i][j]);
                                // Bottom cells are paid through `Game.applyCard` with the same
                                // bonus-scaled value, where top cells go through `Game.sell`.
                                // `lastSale` is recorded in the same way.
                                Game.applyCard(bottomCells[i][j].crop,((bottomCells[i][j].crop.values[2] * (100 + bottomCells[i][j].bonus)) / 100),(byte) 2);
                                bottomCells[i][j].lastSale = (bottomCells[i][j].crop.values[2] * (100 + bottomCells[i][j].bonus)) / 100;
                                refreshStatus();
                                if(ca.sprite.hasFlags(1))
                                {
                                    ca.sprite.clearFlags(15);
                                    ca.sprite.setFlags(8);
                                    ca.sprite.setFrame(0);
                                }
                                ca.moveTo(bottomCells[i][j].getX(), bottomCells[i][j].getY());
                                bottomCells[i][j].harvested = true;
                            }
                            else
                            {
                                cellColumn = (cellColumn + 1);
                                if(cellColumn >= bottomCells[i].length)
                                {
                                    cellColumn = 0;
                                    bf_card_selected_ind = (bf_card_selected_ind + 1);
                                    if(bf_card_selected_ind >= bottomCells.length)
                                    {
                                        bf_card_selected_ind = 0;
                                        // After the last bottom cell, the state saved before
                                        // auto-harvest is restored. Because setState stores the
                                        // state it replaces, `state2` becomes 12 at this point.
                                        setState(state2);
                                    }
                                }
                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * Closes the text box and restarts its timer.
     */
    private void closeTextbox()
    {
        // Resetting the counter here means the next box starts its 16-tick countdown from zero.
        skipCounter = 0;
        textbox.hide();
    }

    /**
     * Sets state, remembering the previous one.
     *
     * @param _sta the new state.
     */
    private static void setState(byte _sta)
    {
        // Only one step of history is kept: two calls in a row lose the older state.
        state2 = state;
        state = _sta;
    }

    /**
     * Opens the card picker with the tool cards (0) or the seed cards (1).
     */
    private void startBattle(int camp)
    {
        // Engine items are cleared and any current ScreenManager screen is released and replaced,
        // so the picker's BaseScreen receives the key updates that update forwards.
        Engine.getInstance().items.removeAllElements();
        inbf = true;
        // The shared StageScreen manager is created on first use.
        if(StageScreen.sharedState == null)
        {
            StageScreen.sharedState = new ScreenManager();
        }
        if(ScreenManager.currentScreen!= null)
        {
            ScreenManager.currentScreen.release();
            ScreenManager.currentScreen = null;
        }
        ScreenManager.currentScreen = new BaseScreen();
        ScreenManager.currentScreen.init();
        ScreenManager.currentScreen.grids = new ItemGrid[1];
        // The loops below fill 2 rows by 3 columns of CardSlot items, which gives hit ids 0 to 5.
        ScreenManager.currentScreen.grids[0] = new ItemGrid(0, 3, 2, 1);
        bf_card_selected = ScreenManager.currentScreen.grids[0];
        bf_card_selected.addExtra(new ImageBox(4, 1));
        int count = 0;
        for(int y = 0; y < 2; y++)
        {
            for(int x = 0; x < 3; x++)
            {
                bf_card_selected.setItemAt(new CardSlot(4, 2,null), y, x);
                // Each slot is placed relative to the first slot: x = x0 + x * width + x * 3 and y
                // = y0 + y * height + y * 6. With a slot width of 40, the third column starts 86
                // pixels right of the first.
                bf_card_selected.cells[y][x].setPosition((bf_card_selected.cells[0][0].bounds.getX() + (x * bf_card_selected.cells[0][0].bounds.getWidth())) + (x * 3),(bf_card_selected.cells[0][0].bounds.getY() + (y * bf_card_selected.cells[0][0].bounds.getHeight())) + (y * 6));
                // Hit ids run row by row as y * 3 + x. update converts them back with `id / 3` and
                // `id % 3`, so id 4 selects row 1, column 1.
                Game.hitMap.register(bf_card_selected.cells[y][x].bounds,(short) count);
                count++;
            }

        }

        bf_card_selected.setLabel(4, 3,"scrollbar");
        bf_card_selected.buildSlots();
        // Id 11 closes the picker. Id 12 uses the same rectangle (4, 3) as the scrollbar label and
        // pages the grid from the pointer's y position.
        Game.hitMap.register(new Rect(UiResources.getRect(4, 4)),(short) 11);
        Game.hitMap.register(new Rect(UiResources.getRect(4, 3)),(short) 12);
        Palette.panelData = Strings.panelData;
        // Camp 0 fills the slots from `Game.farmSeeds` and camp 1 from `Game.farmItems`. Any other
        // value leaves every slot with a null card.
        switch(camp)
        {
            case  0  :
                bf_card_selected.setEntries(Game.farmSeeds, true, true);
                break;
            case  1  :
                bf_card_selected.setEntries(Game.farmItems, true, true);
                break;
            default:
                break;
        }
        // Focus starts on the first slot, so key navigation and a fire press with no taps act on
        // slot (0, 0).
        BaseScreen.focus = bf_card_selected.cells[0][0];
    }

    /**
     * Closes the card picker.
     */
    private static void closeBattle()
    {
        // Clearing `inbf` makes the next update return to field input. The picker's screen is
        // released here.
        inbf = false;
        ScreenManager.currentScreen.release();
    }

    /**
     * Builds the HUD widgets on first use, focuses the camera and sets the actors from the
     * unlock flags.
     */
    public final void init()
    {
        // Focus is cleared first. Further down it is set to `topCells[0][0]` and then to the
        // camera.
        Viewport.setFocus(null);
        // Widgets are created once and kept in static fields. Later calls only reload sprite
        // sources or refresh values, so these objects survive leaving and re-entering the screen.
        if(menuPanel == null)
        {
            menuPanel = new SidePanel(Strings.sprites[59],112,348,0);
        }
        else
        {
            menuPanel.setSource(Strings.sprites[59]);
        }
        if(bg == null)
        {
            bg = new ImageBox(6, 1);
        }
        if(mapc == null)
        {
            // The renderer advances once when it is created. After that, update advances it once
            // per in-game hour.
            mapc = new HudRenderer();
            HudRenderer.advance();
        }
        if(textbox == null)
        {
            textbox = new TextBox((byte) 3, 6);
        }
        if(convertcard == null)
        {
            convertcard = new TextBox((byte) 1, 3);
        }
        if(toolPanel == null)
        {
            toolPanel = new SidePanel(Strings.sprites[10],15,180,0);
            Rect bounds = toolPanel.getBounds();
            // The panel's x becomes its left edge plus half its width (`width >> 1`), and its y is
            // fixed at 189. This happens only when the panel is first created.
            toolPanel.setPosition((bounds.getX() + (bounds.getWidth() >> 1)),189);
            toolPanel.select(1);
        }
        else
        {
            toolPanel.setSource(Strings.sprites[10]);
        }
        if(clockIcon == null)
        {
            clockIcon = new ImageBox(6, 3);
        }
        clockIcon.setFrame(HudRenderer.frame);
        if(b_time == null)
        {
            b_time = new TextLabel(6, 4, 0);
        }
        if(b_seconds == null)
        {
            b_seconds = new TextLabel(6, 5, 0);
        }
        if(b_gold == null)
        {
            b_gold = new TextLabel(6, 7, 1);
        }
        b_gold.text = Integer.toString(Stats.values[4]);
        if(b_turn == null)
        {
            b_turn = new ImageBox(6, 2);
        }
        b_turn.setFrame(1);
        if(b_curturn == null)
        {
            b_curturn = new TextLabel(6, 6, 2);
        }
        b_curturn.setColor(65280);
        if(b_hpline == null)
        {
            // The energy bar is created from the farm experience values, and the two lines below
            // reset it on every init, so a changed maximum is picked up.
            b_hpline = new ProgressBar(6, 8,Game.farmExpMax,Game.farmExp,3731455);
        }
        b_hpline.setValue(Game.farmExp);
        b_hpline.setMax(Game.farmExpMax);
        b_curturn.text = String.valueOf(Stats.values[3]);
        menuPanel.select(0);
        // The tool panel shows `level + 1`, matching what idle key mode displays.
        toolPanel.select(level +1);
        Palette.panelData = Strings.panelData;
        // `topCells` must already be allocated with a cell at [0][0] here. Otherwise init fails,
        // so load or another fill step has to run before it.
        Viewport.setFocus(topCells[0][0]);
        if(ca == null)
        {
            ca = new ViewCamera(12);
            // A new camera starts on the first top cell. The cell's `posX` and `posY` are shifted
            // right by 8 bits, so 23040 becomes 90.
            ca.moveTo(topCells[0][0].posX >> 8,topCells[0][0].posY >> 8);
        }
        else
        {
            ca.reset();
        }
        // Cursor 10 is the same cursor update shows when no cell is under the camera.
        ca.setCursor(10);
        Viewport.setFocus(ca);
        inbf = false;
        if(b_info == null)
        {
            b_info = new SidePanel(Strings.sprites[71]);
        }
        else
        {
            b_info.setSource(Strings.sprites[71]);
        }
        // The cursor and piece array shared with GameScreen are created here if that screen has
        // not created them yet.
        if(GameScreen.cursor == null)
        {
            GameScreen.cursor = new ViewCamera(63);
            GameScreen.cursor.moveTo(90,150);
        }
        if(GameScreen.pieces == null)
        {
            GameScreen.pieces = new Villager[15];
        }
        // Farmhouse action: 2 if the first unlock key is present, otherwise 0 if the second is
        // present, otherwise 1. The first key takes priority when both exist.
        if(farmhouse!= null)
        {
            if(Game.unlocks.containsKey(String.valueOf(55312384)))
            {
                farmhouse.sprite.setAction(2);
            }
            else
            {
                if(Game.unlocks.containsKey(String.valueOf(55508992)))
                {
                    farmhouse.sprite.setAction(0);
                }
                else
                {
                    farmhouse.sprite.setAction(1);
                }
            }
        }
        // The next three actors are visible only when their own unlock key is present. A null
        // unlock map hides all three.
        if(sprayer!= null)
        {
            if(Game.unlocks!= null && Game.unlocks.containsKey(String.valueOf(55115776)))
            {
                sprayer.visible = true;
            }
            else
            {
                sprayer.visible = false;
            }
        }
        if(weedingShed!= null)
        {
            if(Game.unlocks!= null && Game.unlocks.containsKey(String.valueOf(55050240)))
            {
                weedingShed.visible = true;
            }
            else
            {
                weedingShed.visible = false;
            }
        }
        if(well!= null)
        {
            if(Game.unlocks!= null && Game.unlocks.containsKey(String.valueOf(54984704)))
            {
                well.visible = true;
            }
            else
            {
                well.visible = false;
            }
        }
        // The mailbox and notice board switch to action 1 when their game flags are active.
        // Otherwise their action is left unchanged.
        if(Game.secondActorActive && (mailbox!= null) && (mailbox.sprite!= null))
        {
            mailbox.sprite.setAction(1);
        }
        if(Game.firstActorActive && (noticeBoard!= null) && (noticeBoard.sprite!= null))
        {
            noticeBoard.sprite.setAction(1);
        }
        // A saved auto-harvest state 12 is not resumed. It is replaced by state 1, and `state2`
        // records the 12.
        if(state == 12)
        {
            setState((byte) 1);
        }
        // Hit areas are rebuilt from the panels' current bounds, so position changes made earlier
        // in this call are included.
        toolArea = new Rect(toolPanel.getBounds());
        menuArea = new Rect(menuPanel.getBounds());
        // The camera stays hidden until a tap action or key mode shows it.
        ca.visible = false;
        exitArea = new Rect(UiResources.getRect(6, 2));
        // With sound enabled, channel 1 stops and track 0 plays with argument -1. With sound
        // disabled, both are stopped.
        if(Sound.enabled)
        {
            Sound.stop(1);
            Sound.play(0,-1);
        }
        else
        {
            Sound.stop(0);
            Sound.stop(1);
        }
    }

    /**
     * Copies energy, turn and gold into the HUD.
     */
    public static void refreshStatus()
    {
        // Called after every sale so the HUD shows the new gold and energy at once. paintStatus
        // also rewrites the gold and turn text on every frame.
        b_hpline.setValue(Game.farmExp);
        b_hpline.setMax(Game.farmExpMax);
        b_curturn.text = String.valueOf(Stats.values[3]);
        b_gold.text = String.valueOf(Stats.values[4]);
    }

    /**
     * Refreshes every cell of both grids.
     */
    public static void refreshCells()
    {
        // Both grids must be allocated, and every slot in them must hold a cell, because cells are
        // refreshed without a per-slot null check.
        if((topCells!= null) && (bottomCells!= null))
        {
            int i;
            int j;
            for(i = 0; i < topCells.length; i++)
            {
                for(j = 0; j < topCells[i].length; j++)
                {
                    topCells[i][j].refresh();
                }

            }
            for(i = 0; i < bottomCells.length; i++)
            {
                for(j = 0; j < bottomCells[i].length; j++)
                {
                    bottomCells[i][j].refresh();
                }

            }
        }
    }

    /**
     * Per-tick handling of the confirm box, the card picker, touch input and keys.
     */
    public final void update()
    {
        // While paused, only the HUD ticks and `Game.flush` runs. No field, clock or input state
        // changes.
        if(Game.paused == true)
        {
            mapc.tick();
            Game.flush();
            return;
        }
        // A camera sprite that has flag 4 but not flag 1 is reset to flag 1 at frame 0 and hidden.
        if((ca.sprite.hasFlags(1) != true) && (ca.sprite.hasFlags(4) == true))
        {
            ca.sprite.clearFlags(15);
            ca.sprite.setFlags(1);
            ca.sprite.setFrame(0);
            ca.visible = false;
        }
        // While flag 8 is set, all input is ignored for the tick, so a tap during an action
        // animation is lost.
        if(ca.sprite.hasFlags(8) == true)
        {
            return;
        }
        // The confirm box is modal: while it is visible, none of the field logic in the else
        // branch runs, including the clock.
        if(convertcard.visible == true)
        {
            TextBox box = convertcard;
            if(convertcard.visible)
            {
                // Key 1 moves the selection up. If that goes below 0 or reaches an unused option
                // (marker -1), the selection wraps to the last used option.
                if(ButtonSequence.isNewPress(1))
                {
                    box.pageIndex--;
                    if((box.pageIndex >= 0) && (box.markers[box.pageIndex]!=-1))
                    {
                        box.focusIndex = box.markers[box.pageIndex];
                    }
                    else
                    {
                        // last used option, searching down from the end
                        int index = 9;
                        // The scan stops at the first marker that is not -1, or at index 0. With
                        // markers 0 and 1 set and the rest -1, it stops at 1.
                        while(true)
                        {
                            if(box.markers[index]!=-1)
                            {
                                break;
                            }

                            index--;
                            if(index == 0)
                            {
                                break;
                            }

                        }
                        box.pageIndex = index;
                        box.focusIndex = box.markers[box.pageIndex];
                    }
                }
                else
                {
                    // Key 2 moves the selection down. When the next marker is -1, the selection
                    // wraps to option 0.
                    if(ButtonSequence.isNewPress(2))
                    {
                        box.pageIndex++;
                        if(box.markers[box.pageIndex]!=-1)
                        {
                            box.focusIndex = box.markers[box.pageIndex];
                        }
                        else
                        {
                            box.pageIndex = 0;
                            box.focusIndex = box.markers[box.pageIndex];
                        }
                    }
                    else
                    {
                        // Keys 4 and 8 are absorbed: the empty branch keeps them from reaching the
                        // 8192 and 16384 checks further down this chain.
                        if((ButtonSequence.isNewPress(4) == true) || (ButtonSequence.isNewPress(8) == true))
                        {
                        }
                        else
                        {
                            // Key 8192 closes the box without acting and also removes its layout
                            // effect.
                            if(ButtonSequence.isNewPress(8192))
                            {
                                box.visible = false;
                                Effects.remove(box.layoutHandle);
                            }
                            else
                            {
                                // Key 16384 closes the box only when the last option is focused.
                                // Option 0 is handled by the 20480 check below.
                                if(ButtonSequence.isNewPress(16384))
                                {
                                    if(((box.markerCount - 1) == box.pageIndex))
                                    {
                                        box.visible = false;
                                        Effects.remove(box.layoutHandle);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Option 0 buys a conversion. Gold (`Stats.values[4]`) must be at least
            // `Game.priceOf(2, resource)`. If it is not, text 84 is shown and the box closes.
            if(ButtonSequence.isNewPress(20480))
            {
                if((convertcard.pageIndex == 0) && ((Stats.values[4] - Game.priceOf(2,resource)) < 0))
                {
                    textbox.show(Strings.texts[84]);
                    convertcard.hide();
                    return;
                }
                // A successful purchase deducts the price, sets the target cell to kind 22 and
                // increments `resource`, so the next price lookup uses the new count.
                switch(convertcard.pageIndex)
                {
                    case  0  :
                        if(targetcell!= null)
                        {
                            Stats.values[4] -= Game.priceOf(2,resource);
                            targetcell.setKind(22);
                            resource++;
                        }
                        convertcard.hide();
                        break;
                    case  1  :
                        convertcard.hide();
                        break;
                    default:
                        break;
                }
            }
            // Touch on the box: each of the five anchors is tested against the pointer, and a
            // press and a drag are treated the same way.
            if((ButtonSequence.isNewPress(262144) == true) || (Engine.dragging == true))
            {
                for(int i = 0; i < 5; i++)
                {
                    if(convertcard.anchors[i]!= null)
                    {
                        if(convertcard.anchors[i].containsPoint(Engine.pointer) == true)
                        {
                            // The first tap on an option only moves the focus there and ends the
                            // tick. A tap on the option that already has focus runs it.
                            if(convertcard.focusIndex!= convertcard.anchors[i].lineIndex)
                            {
                                convertcard.focusIndex = convertcard.anchors[i].lineIndex;
                                return;
                            }
                            switch(i)
                            {
                                case  0  :
                                    // With tool 4 selected, option 0 removes the target cell's
                                    // crop and returns the tool panel to 1. No gold is charged.
                                    if(toolPanel.getSelected() != 4)
                                    {
                                        if((Stats.values[4] - Game.priceOf(2,resource)) < 0)
                                        {
                                            textbox.show(Strings.texts[84]);
                                            convertcard.hide();
                                            return;
                                        }
                                        // In this path, gold is deducted before the target cell is
                                        // checked, and the conversion applies only when a target
                                        // cell exists.
                                        Stats.values[4] -= Game.priceOf(2,resource);
                                        if(targetcell!= null)
                                        {
                                            targetcell.setKind(22);
                                            resource++;
                                        }
                                        convertcard.hide();
                                    }
                                    else
                                    {
                                        if(targetcell!= null)
                                        {
                                            targetcell.setCrop(-1);
                                            toolPanel.select(1);
                                        }
                                        convertcard.hide();
                                    }
                                    break;
                                case  1  :
                                    convertcard.hide();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

            }
        }
        else
        {
            // Normal tick: the HUD ticks, empty pieces are removed and the tick counter advances.
            mapc.tick();
            GameScreen.removeEmptyPieces();
            // `Stats.values[5]` counts ticks. Every `ticksPerMinute * minutesPerHour` ticks, the
            // clock icon advances a frame; with 10 and 60, that is every 600 ticks.
            Stats.values[5]++;
            if(Stats.values[5] % (Game.ticksPerMinute * Game.minutesPerHour) == 0)
            {
                HudRenderer.advance();
                clockIcon.setFrame(HudRenderer.frame);
            }
            Game.tick();
            // A visible text box blocks all field input. `skipCounter` reaches 16 on the 16th
            // call, and the box hides then.
            if(textbox.visible == true)
            {
                skipCounter++;
                if(skipCounter > 15)
                {
                    textbox.hide();
                    skipCounter = 0;
                }
            }
            else
            {
                // While the picker is open, taps are resolved through `Game.hitMap`, and key input
                // is forwarded to the picker's screen.
                if(inbf == true)
                {
                    Rect selectedContainer;
                    // The hit map entry under the pointer is assigned inside the condition, so
                    // `selectedContainer` is non-null in the body.
                    if(((ButtonSequence.isNewPress(262144) == true) || (Engine.dragging == true)) && (selectedContainer = Game.hitMap.findAt(Engine.pointer.x,Engine.pointer.y))!= null)
                    {
                        // Slot ids 0 to 5 react only to a fresh press. A drag over a slot falls
                        // through to the other id checks.
                        if((selectedContainer.groupId >= 0) && (selectedContainer.groupId <= 5) && (ButtonSequence.isNewPress(262144) == true))
                        {
                            BaseScreen.focus = bf_card_selected.cells[selectedContainer.groupId / 3][selectedContainer.groupId % 3];
                            if((BaseScreen.focus.getType() == 4) && (((CardSlot)BaseScreen.focus).getCard()!= null))
                            {
                                Card selectedCard = ((CardSlot)BaseScreen.focus).getCard();
                                // Card type `info[0]` 0 is applied to the target cell as a tool,
                                // and type 1 is checked as a seed. Kind 20 cells receive neither,
                                // but the picker still closes.
                                switch(selectedCard.info[0])
                                {
                                    case  0  :
                                        if(targetcell.kind != 20)
                                        {
                                            targetcell.useTool(selectedCard);
                                        }
                                        closeBattle();
                                        return;
                                    case  1  :
                                        if(targetcell.kind != 20)
                                        {
                                            String message = null;
                                            byte result = targetcell.checkSeed(selectedCard);
                                            // checkSeed results 0, 1, 2 and 4 show texts 44, 45,
                                            // 46 and 47 after a fixed markup prefix. Result 3
                                            // plants the seed.
                                            switch(result)
                                            {
                                                case  0  :
                                                    message = "#2,61,0#"+ "|"+ Strings.texts[44];
                                                    textbox.show(message);
                                                    break;
                                                case  1  :
                                                    message = "#2,61,0#"+ "|"+ Strings.texts[45];
                                                    textbox.show(message);
                                                    break;
                                                case  2  :
                                                    message = "#2,61,0#"+ "|"+ Strings.texts[46];
                                                    textbox.show(message);
                                                    break;
                                                case  3  :
                                                    targetcell.plant(selectedCard);
                                                    // A card whose `info[2]` is zero or below after
                                                    // planting is removed, and the tool panel goes back
                                                    // to `level + 1`.
                                                    if(selectedCard.info[2] <=0)
                                                    {
                                                        toolPanel.select(level+1);
                                                        selectedCard.remove();
                                                    }
                                                    break;
                                                case  4  :
                                                    message = "#2,61,0#"+ "|"+ Strings.texts[47];
                                                    textbox.show(message);
                                                    break;
                                            }
                                        }
                                        closeBattle();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // A tap on any slot ends the tick, including an empty slot or a card
                            // of another type.
                            return;
                        }
                        else
                        {
                            if(selectedContainer.groupId == 12)
                            {
                                Rect labelArea = bf_card_selected.getLabelPart();
                                if(labelArea!= null)
                                {
                                    // Page = (pointer y - label top) / (label height / page
                                    // count). With a label height of 120 and 3 pages, a tap 85
                                    // pixels down gives 85 / 40 = page 2.
                                    bf_card_selected.setPage((Engine.pointer.y - labelArea.getY()) / (labelArea.getHeight() / bf_card_selected.getPageCount()));
                                }
                                return;
                            }
                            else
                            {
                                if((selectedContainer.groupId == 11) && (ButtonSequence.isNewPress(262144) == true))
                                {
                                    closeBattle();
                                    return;
                                }
                            }
                        }
                    }
                    // The picker's screen handles key navigation, and the arrow cursor follows
                    // whatever slot now has focus.
                    ScreenManager.currentScreen.update();
                    ScreenManager.arrowCursor.setSource(BaseScreen.focus);
                    if(ButtonSequence.isNewPress(8192))
                    {
                        closeBattle();
                    }
                    // Fire keeps the focused card. Level 1 enters state 2 with camera action 11,
                    // and level 2 enters state 3 with action 0. Other levels ignore fire, and
                    // empty focus returns without closing.
                    if(ButtonSequence.isNewPress(16384) == true)
                    {
                        switch(level)
                        {
                            case  1  :
                                if((BaseScreen.focus == null) || !(BaseScreen.focus.getType() == 4) || (((CardSlot)BaseScreen.focus).getCard() == null))
                                {
                                    return;
                                }
                                cardt = ((CardSlot)BaseScreen.focus).getCard();
                                setState((byte) 2);
                                ca.sprite.setAction(11);
                                ca.sprite.setFlags(1);
                                ca.sprite.setFrame(0);
                                closeBattle();
                                break;
                            case  2  :
                                if((BaseScreen.focus == null) || !(BaseScreen.focus.getType() == 4) || (((CardSlot)BaseScreen.focus).getCard() == null))
                                {
                                    return;
                                }
                                cardt = ((CardSlot)BaseScreen.focus).getCard();
                                setState((byte) 3);
                                ca.sprite.setAction(0);
                                ca.sprite.setFlags(1);
                                ca.sprite.setFrame(0);
                                closeBattle();
                                break;
                            default:
                                break;
                        }
                    }
                    // Returning here ensures that no field input is handled while the picker is
                    // open.
                    Game.flush();
                    return;
                }
                // Field touch: panels are tested first, then actors, then cells. A press and a
                // drag both enter this block.
                if(((ButtonSequence.isNewPress(262144) == true) || (Engine.dragging == true)))
                {
                    // The exit area also reacts to a drag. It hides the text box and switches the
                    // game to state 3 with pending screen 1 and menu mode 2.
                    if((exitArea.containsPoint(Engine.pointer) == true))
                    {
                        textbox.hide();
                        skipCounter = 0;
                        Game.pendingScreen = 1;
                        Game.menuMode = 2;
                        Game.setState(3);
                        return;
                    }
                    else
                    {
                        if((menuArea.containsPoint(Engine.pointer) == true)
                             && (Engine.dragging == false))
                        {
                            // Column = (x - left) / (width / 4). In a 200-pixel menu the columns
                            // are 50 pixels wide, so a tap 120 pixels from the left picks column
                            // 2. Columns 0 to 3 switch to game states 13, 18, 23 and 7.
                            int line = (Engine.pointer.x - menuArea.getX()) / (menuArea.getWidth() / 4);
                            switch(line)
                            {
                                case  0  :
                                    textbox.hide();
                                    toolPanel.select(0);
                                    menuPanel.select(1);
                                    Game.setState(13);
                                    return;
                                case  1  :
                                    textbox.hide();
                                    toolPanel.select(0);
                                    menuPanel.select(2);
                                    Game.setState(18);
                                    return;
                                case  2  :
                                    menuPanel.select(3);
                                    textbox.hide();
                                    Game.setState(23);
                                    break;
                                case  3  :
                                    menuPanel.select(4);
                                    textbox.hide();
                                    Game.setState(7);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        else
                        {
                            if((toolArea.containsPoint(Engine.pointer) == true)
                                 && (Engine.dragging == false))
                            {
                                // Row = (y - top) / (height / 4). Rows 0 to 3 select tools 1 to 4,
                                // and the tap ends the tick either way.
                                int line = (Engine.pointer.y - toolArea.getY()) / (toolArea.getHeight() / 4);
                                switch(line)
                                {
                                    case  0  :
                                        toolPanel.select(1);
                                        return;
                                    case  1  :
                                        toolPanel.select(2);
                                        return;
                                    case  2  :
                                        toolPanel.select(3);
                                        return;
                                    case  3  :
                                        toolPanel.select(4);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                        }
                    }
                    // Actors are tested in screen coordinates plus the viewport offset, in this
                    // order: notice board, mailbox, well, sprayer, weeding shed. The first hit
                    // wins. The notice board and mailbox are not null-checked here, so both must
                    // exist.
                    if(Engine.dragging == false)
                    {
                        targetcell = null;
                        int curtx = Engine.pointer.x, curty = Engine.pointer.y;
                        Actor selectedActor = (noticeBoard.getBounds().contains(curtx+Viewport.offsetX,curty+Viewport.offsetY)?noticeBoard:(mailbox.getBounds().contains(curtx+Viewport.offsetX,curty+Viewport.offsetY)?mailbox:(well != null && well.getBounds().contains(curtx+Viewport.offsetX,curty+Viewport.offsetY)?well:(sprayer != null && sprayer.getBounds().contains(curtx+Viewport.offsetX,curty+Viewport.offsetY)?sprayer:(weedingShed != null && weedingShed.getBounds().contains(curtx+Viewport.offsetX,curty+Viewport.offsetY)?weedingShed:null)))));
                        if((selectedActor!= null)
                             && (selectedActor.visible == true))
                        {
                            // Ids 71, 72 and 73 use the item `CardTable.entries[id][0]`, then
                            // water, weed or spray every cell. Ids 103 and 104 switch to game
                            // state 12, and 103 also sets title layer 1. Any other visible actor
                            // ends the tick.
                            switch(selectedActor.id)
                            {
                                case  71  :
                                    Game.useItem(CardTable.entries[selectedActor.id][0]);
                                    waterAll();
                                    return;
                                case  72  :
                                    Game.useItem(CardTable.entries[selectedActor.id][0]);
                                    weedAll();
                                    return;
                                case  73  :
                                    Game.useItem(CardTable.entries[selectedActor.id][0]);
                                    sprayAll();
                                    return;
                                case  103  :
                                    Game.setState(12);
                                    ScreenManager.titleScreen.setLayer((byte) 1);
                                    return;
                                case  104  :
                                    Game.setState(12);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                    // findCellAt also stores the cell's grid and position, which the auto-harvest
                    // branch below uses as its starting point.
                    targetcell = findCellAt(Engine.pointer.x,Engine.pointer.y);
                    if(targetcell != null)
                    {
                        if((ButtonSequence.isNewPress(262144) == true) && (Engine.dragging == false))
                        {
                            String dialog = null;
                            int lx = 0;
                            int ly = 0;
                            // On the first tap, a kind 20 cell offers conversion at the current
                            // price, placed at the cell's screen position and offering texts 17
                            // and 18.
                            if((targetcell.kind == 20) && (Engine.tapCount == 1))
                            {
                                dialog = Strings.texts[76]+" "+ Game.priceOf(2,resource)+ " "+ Strings.texts[77];
                                lx = targetcell.sprite.getScreenX()-Viewport.offsetX;
                                ly = targetcell.sprite.getScreenY()-Viewport.offsetY;
                                dialog += "?||@"+ Strings.texts[17]+"||@"+ Strings.texts[18];
                                convertcard.showAt(dialog, lx, ly);
                                return;
                            }
                            else
                            {
                                // With tool 4 selected, tapping a cell that has a crop offers
                                // removal through the same confirm box.
                                if(((toolPanel.getSelected() == 4) && (targetcell.crop!= null)))
                                {
                                    dialog = Strings.texts[94];
                                    lx = targetcell.sprite.getScreenX()-Viewport.offsetX;
                                    ly = targetcell.sprite.getScreenY()-Viewport.offsetY;
                                    dialog += "?||@"+ Strings.texts[17]+"||@"+ Strings.texts[18];
                                    convertcard.showAt(dialog, lx, ly);
                                    return;
                                }
                            }
                            // A kind 20 cell reaches the care actions only when `tapCount` is
                            // above 2. With a count of exactly 2, such a tap does nothing.
                            if((targetcell.kind != 20) || (Engine.tapCount > 2))
                            {
                                // One action per tap, in priority order: water, then pests, then
                                // weeds, then a ripe crop, then a harvested crop, then the
                                // selected tool.
                                if(targetcell.needsWater == true)
                                {
                                    // The camera is placed on the cell with flag 8, so update
                                    // ignores input until that animation finishes.
                                    targetcell.water();
                                    ca.setCursor(1);
                                    ca.sprite.clearFlags(15);
                                    ca.sprite.setFlags(8);
                                    ca.sprite.setFrame(0);
                                    ca.posX = targetcell.posX;
                                    ca.posY = targetcell.posY;
                                    ca.visible = true;
                                    return;
                                }
                                else
                                {
                                    if(targetcell.hasPests == true)
                                    {
                                        targetcell.spray();
                                        ca.setCursor(4);
                                        ca.sprite.clearFlags(15);
                                        ca.sprite.setFlags(8);
                                        ca.sprite.setFrame(0);
                                        ca.posX = targetcell.posX;
                                        ca.posY = targetcell.posY;
                                        ca.visible = true;
                                        return;
                                    }
                                    else
                                    {
                                        if(targetcell.hasWeeds == true)
                                        {
                                            targetcell.weed();
                                            ca.setCursor(12);
                                            ca.sprite.clearFlags(15);
                                            ca.sprite.setFlags(8);
                                            ca.sprite.setFrame(0);
                                            ca.posX = targetcell.posX;
                                            ca.posY = targetcell.posY;
                                            ca.visible = true;
                                            return;
                                        }
                                        else
                                        {
                                            if(((targetcell.growth!= null) && (targetcell.growth.getStage() == 3)))
                                            {
                                                // With this unlock present, tapping a ripe cell
                                                // starts auto-harvest (state 12) instead of selling
                                                // only that cell. advanceTurn begins at the grid
                                                // position findCellAt just stored.
                                                if(Game.unlocks.containsKey(String.valueOf(55574528)))
                                                {
                                                    setState((byte) 12);
                                                    turnDelay = 2;
                                                }
                                                else
                                                {
                                                    // Without the unlock, only this cell is sold, using
                                                    // the same bonus-scaled value as advanceTurn, and
                                                    // the scan cursor is reset to row 0, column 0.
                                                    if(targetcell.crop!= null && (targetcell.growth.getStage() == 3))
                                                    {
                                                        Game.harvest(targetcell);
                                                        Game.sell(targetcell.crop,(byte) 2,((targetcell.crop.values[2] * (100 + targetcell.bonus)) / 100),(byte) 2);
                                                        targetcell.lastSale = (targetcell.crop.values[2] * (100 + targetcell.bonus)) / 100;
                                                        refreshStatus();
                                                        cellColumn = 0;
                                                        bf_card_selected_ind = 0;
                                                        targetcell.harvested = true;
                                                    }
                                                }
                                                // Cursor 8 marks a single sale and cursor 9 marks
                                                // the auto-harvest start. The choice uses the same
                                                // unlock key as the branch above.
                                                if(!Game.unlocks.containsKey(String.valueOf(55574528)))
                                                {
                                                    ca.setCursor(8);
                                                }
                                                else
                                                {
                                                    ca.setCursor(9);
                                                }
                                                ca.sprite.clearFlags(15);
                                                ca.sprite.setFlags(8);
                                                ca.sprite.setFrame(0);
                                                ca.posX = targetcell.posX;
                                                ca.posY = targetcell.posY;
                                                ca.visible = true;
                                                return;
                                            }
                                            else
                                            {
                                                // A harvested cell is cleared only on a fresh press.
                                                // The cursor is shown even if the crop is already
                                                // null.
                                                if((targetcell.harvested == true) && (ButtonSequence.isNewPress(262144) == true))
                                                {
                                                    if(targetcell.crop!= null)
                                                    {
                                                        targetcell.setCrop(-1);
                                                    }
                                                    ca.setCursor(16);
                                                    ca.sprite.clearFlags(15);
                                                    ca.sprite.setFlags(8);
                                                    ca.sprite.setFrame(0);
                                                    ca.posX = targetcell.posX;
                                                    ca.posY = targetcell.posY;
                                                    ca.visible = true;
                                                    return;
                                                }
                                                else
                                                {
                                                    if((ButtonSequence.isNewPress(262144) == true))
                                                    {
                                                        // Tool 1 describes the cell, tool 2 opens the picker
                                                        // with `Game.farmSeeds` and tool 3 opens it with
                                                        // `Game.farmItems`.
                                                        switch(toolPanel.getSelected())
                                                        {
                                                            case  1  :
                                                                if(textbox.visible != true)
                                                                {
                                                                    dialog = targetcell.describe();
                                                                    lx = targetcell.sprite.getScreenX()-Viewport.offsetX;
                                                                    ly = targetcell.sprite.getScreenY()-Viewport.offsetY;
                                                                    skipCounter = 0;
                                                                    textbox.showAt(dialog, lx, ly);
                                                                    ca.sprite.setDelay(7);
                                                                    ca.sprite.clearFlags(15);
                                                                    ca.sprite.setFlags(8);
                                                                    ca.sprite.setFrame(0);
                                                                    ca.posX = targetcell.posX;
                                                                    ca.posY = targetcell.posY;
                                                                    ca.visible = true;
                                                                    return;
                                                                }
                                                                break;
                                                            case  2  :
                                                                startBattle(0);
                                                                return;
                                                            case  3  :
                                                                startBattle(1);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Any press on a cell ends the tick here, even when no branch above
                            // acted.
                            return;
                        }
                    }
                }
                // A drag hides the confirm box and scrolls the camera by the pointer's movement
                // since the last tick. A drag reaches this point because the tap block acts only
                // on presses without a drag.
                if(Engine.dragging)
                {
                    if(convertcard.visible == true)
                    {
                        convertcard.hide();
                    }
                    ca.scrollBy(Engine.pointer.x - Engine.lastPointer.x,Engine.pointer.y - Engine.lastPointer.y);
                }
                // Key 2048 switches to game state 12, and key 16 follows the same path as the exit
                // area.
                if(ButtonSequence.isNewPress(2048))
                {
                    Game.setState(12);
                    return;
                }
                if(ButtonSequence.isNewPress(16))
                {
                    textbox.hide();
                    skipCounter = 0;
                    Game.pendingScreen = 1;
                    Game.menuMode = 2;
                    Game.setState(3);
                    return;
                }
                if((ButtonSequence.isNewPress(32) == true) && (inbf == false))
                {
                    textbox.hide();
                    toolPanel.select(0);
                    menuPanel.select(1);
                    Game.setState(13);
                    return;
                }
                if((ButtonSequence.isNewPress(64) == true) && (inbf == false))
                {
                    textbox.hide();
                    toolPanel.select(0);
                    menuPanel.select(2);
                    Game.setState(18);
                    return;
                }
                // Unlike the other key checks, this branch does not return, so the key-mode
                // handling below still runs in the same tick.
                if(ButtonSequence.isNewPress(256))
                {
                    textbox.hide();
                    menuPanel.select(3);
                    Game.setState(23);
                }
                if(ButtonSequence.isNewPress(512))
                {
                    menuPanel.select(4);
                    textbox.hide();
                    Game.setState(7);
                    return;
                }
                // Idle key mode: left and right change `level`, and fire starts the action for the
                // selected tool.
                if((state == 0) && (inbf == false))
                {
                    if(ButtonSequence.isNewPress(1) == true)
                    {
                        // Stepping left from 0 wraps to 3, and stepping right from 3 wraps to 0.
                        // In both cases any message box is closed.
                        level--;
                        if(level < 0)
                        {
                            level = 3;
                        }
                        toolPanel.select(level+1);
                        closeTextbox();
                    }
                    if(ButtonSequence.isNewPress(2) == true)
                    {
                        level++;
                        if(level >= 4)
                        {
                            level = 0;
                        }
                        toolPanel.select(level+1);
                        closeTextbox();
                    }
                    // Fire starts the selected tool's key mode: look (state 1), the card picker for the
                    // cell under the camera, or clear (state 4).
                    if((ButtonSequence.isNewPress(16384) == true) && ((level == 1) || (level == 2)) && ((targetcell = findCellAtCamera())!= null))
                    {
                        // The picker opens only when a cell is under the camera. findCellAtCamera
                        // also stores that cell as the target.
                        startBattle(level - 1);
                    }
                    if((ButtonSequence.isNewPress(16384) == true) && ((level == 0) || (level == 3)))
                    {
                        // Level 0 enters look mode (state 1), and level 3 enters clear mode (state
                        // 4).
                        setState((byte) (level == 0 ? 1 : 4));
                    }
                }
                else
                {
                    // Active key mode runs only while the camera is not playing a flag-8 action
                    // animation.
                    if((inbf == false) && (ca.sprite.hasFlags(8) == false))
                    {
                        ca.visible = true;
                        if(state == 12)
                        {
                            // In auto-harvest, advanceTurn runs once per tick, and this state
                            // handles no other keys.
                            advanceTurn();
                        }
                        else
                        {
                            // Each tick shows tool 0, advances the camera, clears the target and
                            // zeroes `Game.actionTimer` before the hit tests.
                            toolPanel.select(0);
                            ca.tick();
                            targetcell = null;
                            Actor selectedActor = null;
                            Game.actionTimer = 0;
                            // Each actor must be within range (35721, which is 189 * 189) and its
                            // bounds must contain the camera. The notice board is tested first,
                            // then mailbox, well, sprayer and weeding shed.
                            if((ca.distanceTo(noticeBoard) < 35721) && (noticeBoard.getBounds().contains(ca.getX(),ca.getY())))
                            {
                                selectedActor = noticeBoard;
                            }
                            else
                            {
                                if((ca.distanceTo(mailbox) < 35721) && (mailbox.getBounds().contains(ca.getX(),ca.getY())))
                                {
                                    selectedActor = mailbox;
                                }
                                else
                                {
                                    if((well!= null) && (ca.distanceTo(well) < 35721) && (well.getBounds().contains(ca.getX(),ca.getY())))
                                    {
                                        selectedActor = well;
                                    }
                                    else
                                    {
                                        if((sprayer!= null) && (ca.distanceTo(sprayer) < 35721) && (sprayer.getBounds().contains(ca.getX(),ca.getY())))
                                        {
                                            selectedActor = sprayer;
                                        }
                                        else
                                        {
                                            if((weedingShed!= null) && (ca.distanceTo(weedingShed) < 35721) && (weedingShed.getBounds().contains(ca.getX(),ca.getY())))
                                            {
                                                selectedActor = weedingShed;
                                            }
                                        }
                                    }
                                }
                            }
                            // With a visible actor under the camera, cursor 7 is shown and fire
                            // triggers the same action as tapping that actor.
                            if((selectedActor!= null) && (selectedActor.visible == true))
                            {
                                ca.setCursor(7);
                                ca.sprite.setFlags(1);
                                ca.sprite.setFrame(0);
                                switch(selectedActor.id)
                                {
                                    case  71  :
                                        if(ButtonSequence.isNewPress(16384))
                                        {
                                            Game.useItem(CardTable.entries[selectedActor.id][0]);
                                            waterAll();
                                        }
                                        break;
                                    case  72  :
                                        if(ButtonSequence.isNewPress(16384))
                                        {
                                            Game.useItem(CardTable.entries[selectedActor.id][0]);
                                            weedAll();
                                        }
                                        break;
                                    case  73  :
                                        if(ButtonSequence.isNewPress(16384))
                                        {
                                            Game.useItem(CardTable.entries[selectedActor.id][0]);
                                            sprayAll();
                                        }
                                        break;
                                    case  103  :
                                        if(ButtonSequence.isNewPress(16384))
                                        {
                                            Game.setState(12);
                                            ScreenManager.titleScreen.setLayer((byte) 1);
                                        }
                                        break;
                                    case  104  :
                                        if(ButtonSequence.isNewPress(16384))
                                        {
                                            Game.setState(12);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            else
                            {
                                // The cell under the camera, found with the same range and bounds
                                // tests used for the scan position.
                                Cell curcell = findCellAtCamera();
                                // The cursor is updated only when the sprite has flag 4 and is not
                                // playing animation 17, or when animation 17 is playing.
                                if(((ca.sprite.getAnimation() != 17) && (ca.sprite.hasFlags(4) == true)) ||( (ca.sprite.getAnimation() == 17)))
                                {
                                    // Outside states 2, 3 and 4, the state follows the cell, in
                                    // priority order: kind 20 gives 11, needs water gives 5, pests
                                    // give 7, weeds give 6, harvested gives 10, ripe gives 8, and
                                    // anything else gives 1.
                                    if(((curcell != null) && (state != 2) && (state != 4) && (state != 3)) )
                                    {
                                        targetcell = curcell;
                                        // Cursor 17 is set only if it is not already showing, so
                                        // its animation is not restarted on every tick.
                                        if(curcell.kind == 20)
                                        {
                                            if(ca.sprite.getAnimation() != 17)
                                            {
                                                ca.setCursor(17);
                                                ca.sprite.setFrame(0);
                                            }
                                            ca.sprite.clearFlags(15);
                                            setState((byte) 11);
                                        }
                                        else
                                        {
                                            if(curcell.needsWater == true)
                                            {
                                                ca.setCursor(1);
                                                ca.sprite.setFlags(1);
                                                ca.sprite.setFrame(0);
                                                setState((byte) 5);
                                                Game.actionTimer = 0;
                                                // `Game.actionTimer` was just zeroed above, so
                                                // updateInfoPanel picks variant 1 here.
                                                updateInfoPanel();
                                            }
                                            else
                                            {
                                                if(curcell.hasPests== true)
                                                {
                                                    ca.setCursor(4);
                                                    ca.sprite.setFlags(1);
                                                    ca.sprite.setFrame(0);
                                                    setState((byte) 7);
                                                    Game.actionTimer = 0;
                                                    updateInfoPanel();
                                                }
                                                else
                                                {
                                                    if(curcell.hasWeeds == true)
                                                    {
                                                        ca.setCursor(12);
                                                        ca.sprite.setFlags(1);
                                                        ca.sprite.setFrame(0);
                                                        setState((byte) 6);
                                                        Game.actionTimer = 0;
                                                        updateInfoPanel();
                                                    }
                                                    else
                                                    {
                                                        if(curcell.harvested == true)
                                                        {
                                                            ca.setCursor(16);
                                                            ca.sprite.setFlags(1);
                                                            ca.sprite.setFrame(0);
                                                            setState((byte) 10);
                                                        }
                                                        else
                                                        {
                                                            if((curcell.growth!= null) && (curcell.growth.getStage()==3))
                                                            {
                                                                if(!Game.unlocks.containsKey(String.valueOf(55574528)))
                                                                {
                                                                    ca.setCursor(8);
                                                                }
                                                                else
                                                                {
                                                                    ca.setCursor(9);
                                                                }
                                                                ca.sprite.setFlags(1);
                                                                ca.sprite.setFrame(0);
                                                                setState((byte) 8);
                                                            }
                                                            else
                                                            {
                                                                ca.setCursor(7);
                                                                ca.sprite.setFlags(1);
                                                                ca.sprite.setFrame(0);
                                                                setState((byte) 1);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // States 2, 3 and 4 keep their state and only change the
                                        // cursor: state 2 shows 11, states 3 and 4 show 0 or 16
                                        // when the cell has a crop and 10 when it does not. A kind
                                        // 20 cell always shows 10.
                                        if((curcell != null) &&((state == 2) || (state == 4) || (state == 3)))
                                        {
                                            targetcell = curcell;
                                            switch(state)
                                            {
                                                case  2  :
                                                    ca.setCursor(11);
                                                    break;
                                                case  3  :
                                                    if(curcell.crop!= null)
                                                    {
                                                        ca.setCursor(0);
                                                    }
                                                    else
                                                    {
                                                        ca.setCursor(10);
                                                    }
                                                    break;
                                                case  4  :
                                                    if(targetcell.crop!= null)
                                                    {
                                                        ca.setCursor(16);
                                                    }
                                                    else
                                                    {
                                                        ca.setCursor(10);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            ca.sprite.setFlags(1);
                                            ca.sprite.setFrame(0);
                                            if(curcell.kind == 20)
                                            {
                                                ca.setCursor(10);
                                                ca.sprite.setFrame(0);
                                                ca.sprite.setFlags(1);
                                            }
                                        }
                                        else
                                        {
                                            // With no cell under the camera, the target becomes
                                            // null and cursor 10 is shown.
                                            targetcell = curcell;
                                            ca.setCursor(10);
                                            ca.sprite.setFrame(0);
                                            ca.sprite.setFlags(1);
                                        }
                                    }
                                }
                                // Fire runs the action for the current state on the cell under the
                                // camera. Nothing happens when there is no cell.
                                if(ButtonSequence.isNewPress(16384) == true)
                                {
                                    if(curcell!= null)
                                    {
                                        switch(state)
                                        {
                                            case  1  :
                                                if(textbox.visible != true)
                                                {
                                                    // The description is placed at the cell's screen
                                                    // position, and it is shown only if no box is
                                                    // already visible.
                                                    String dialog = curcell.describe();
                                                    int lx = curcell.sprite.getScreenX()-Viewport.offsetX;
                                                    int ly = curcell.sprite.getScreenY()-Viewport.offsetY;
                                                    textbox.showAt(dialog, lx, ly);
                                                    if(ca.sprite.hasFlags(1) == true)
                                                    {
                                                        ca.sprite.clearFlags(15);
                                                        ca.sprite.setFlags(8);
                                                        ca.sprite.setFrame(0);
                                                    }
                                                }
                                                break;
                                            case  2  :
                                                if(curcell.kind != 20)
                                                {
                                                    // The tool card is applied repeatedly, once per fire
                                                    // press. When its `info[2]` reaches zero or below,
                                                    // it is removed and key mode returns to idle.
                                                    curcell.useTool(cardt);
                                                    if(ca.sprite.hasFlags(1) == true)
                                                    {
                                                        ca.sprite.clearFlags(15);
                                                        ca.sprite.setFlags(8);
                                                        ca.sprite.setFrame(0);
                                                    }
                                                    if(cardt.info[2]<=0)
                                                    {
                                                        toolPanel.select(level+1);
                                                        setState((byte) 0);
                                                        cardt.remove();
                                                        cardt = null;
                                                    }
                                                }
                                                break;
                                            case  3  :
                                                if(curcell.kind != 20)
                                                {
                                                    // In state 3, a seed is checked only against a cell
                                                    // whose crop is already non-null, and it is planted
                                                    // only when checkSeed returns 3.
                                                    if(curcell.crop!= null)
                                                    {
                                                        String message = null;
                                                        byte result = curcell.checkSeed(cardt);
                                                        switch(result)
                                                        {
                                                            case  0  :
                                                                message = "#2,61,0#"+ "|"+ Strings.texts[44];
                                                                textbox.show(message);
                                                                break;
                                                            case  1  :
                                                                message = "#2,61,0#"+ "|"+ Strings.texts[45];
                                                                textbox.show(message);
                                                                break;
                                                            case  2  :
                                                                message = "#2,61,0#"+ "|"+ Strings.texts[46];
                                                                textbox.show(message);
                                                                break;
                                                            case  3  :
                                                                curcell.plant(cardt);
                                                                if(cardt.info[2] <=0)
                                                                {
                                                                    toolPanel.select(level+1);
                                                                    setState((byte) 0);
                                                                    cardt.remove();
                                                                    cardt = null;
                                                                }
                                                                if(ca.sprite.hasFlags(1) == true)
                                                                {
                                                                    ca.sprite.clearFlags(15);
                                                                    ca.sprite.setFlags(8);
                                                                    ca.sprite.setFrame(0);
                                                                }
                                                                break;
                                                            case  4  :
                                                                textbox.show("#2,61,0#"+ "|"+ Strings.texts[47]);
                                                                break;
                                                        }
                                                    }
                                                }
                                                break;
                                            case  4  :
                                                if(curcell.kind != 20)
                                                {
                                                    if(curcell.crop!= null)
                                                    {
                                                        // Clear mode removes the crop on any cell except
                                                        // kind 20. The animation is still started when the
                                                        // cell is already empty.
                                                        curcell.setCrop(-1);
                                                    }
                                                    if(ca.sprite.hasFlags(1) == true)
                                                    {
                                                        ca.sprite.clearFlags(15);
                                                        ca.sprite.setFlags(8);
                                                        ca.sprite.setFrame(0);
                                                    }
                                                }
                                                break;
                                            case  5  :
                                                // These actions run only when `Game.actionTimer` is
                                                // zero or below. The camera animation starts either
                                                // way.
                                                if(Game.actionTimer<=0)
                                                {
                                                    curcell.water();
                                                }
                                                if(ca.sprite.hasFlags(1) == true)
                                                {
                                                    ca.sprite.clearFlags(15);
                                                    ca.sprite.setFlags(8);
                                                    ca.sprite.setFrame(0);
                                                }
                                                break;
                                            case  6  :
                                                if(Game.actionTimer<=0)
                                                {
                                                    curcell.weed();
                                                }
                                                if(ca.sprite.hasFlags(1) == true)
                                                {
                                                    ca.sprite.clearFlags(15);
                                                    ca.sprite.setFlags(8);
                                                    ca.sprite.setFrame(0);
                                                }
                                                break;
                                            case  7  :
                                                if(Game.actionTimer <=0)
                                                {
                                                    curcell.spray();
                                                }
                                                if(ca.sprite.hasFlags(1) == true)
                                                {
                                                    ca.sprite.clearFlags(15);
                                                    ca.sprite.setFlags(8);
                                                    ca.sprite.setFrame(0);
                                                }
                                                break;
                                            case  8  :
                                                // With the unlock present, this sale also starts
                                                // auto-harvest. The cursor is reset to row 0, column
                                                // 0 of whichever grid `top_state` names, so
                                                // advanceTurn scans from there.
                                                if(Game.unlocks.containsKey(String.valueOf(55574528)))
                                                {
                                                    setState((byte) 12);
                                                    turnDelay = 2;
                                                }
                                                // The ripe cell under the camera is sold now, using
                                                // the same bonus-scaled value and `lastSale` record
                                                // as a tap.
                                                if(curcell.crop!= null && (curcell.growth.getStage() == 3))
                                                {
                                                    Game.harvest(curcell);
                                                    Game.sell(curcell.crop,(byte) 2,((curcell.crop.values[2] * (100 + curcell.bonus)) / 100),(byte) 2);
                                                    curcell.lastSale = (curcell.crop.values[2] * (100 + curcell.bonus)) / 100;
                                                    refreshStatus();
                                                    cellColumn = 0;
                                                    bf_card_selected_ind = 0;
                                                    if(ca.sprite.hasFlags(1) == true)
                                                    {
                                                        ca.sprite.clearFlags(15);
                                                        ca.sprite.setFlags(8);
                                                        ca.sprite.setFrame(0);
                                                    }
                                                    curcell.harvested = true;
                                                }
                                                break;
                                            case  10  :
                                                // A harvested cell is cleared, and the animation
                                                // plays only if it still had a crop.
                                                if(curcell.crop!= null)
                                                {
                                                    curcell.setCrop(-1);
                                                    if(ca.sprite.hasFlags(1) == true)
                                                    {
                                                        ca.sprite.clearFlags(15);
                                                        ca.sprite.setFlags(8);
                                                        ca.sprite.setFrame(0);
                                                    }
                                                }
                                                break;
                                            case  11  :
                                            {
                                                // The conversion offer shows the current price and
                                                // opens at the cell's screen position with options
                                                // 17 and 18.
                                                String dialog = Strings.texts[76]+"|"+ Game.priceOf(2,resource)+ " "+ Strings.texts[77];
                                                int lx = curcell.sprite.getScreenX()-Viewport.offsetX;
                                                int ly = curcell.sprite.getScreenY()-Viewport.offsetY;
                                                convertcard.showAt(dialog+"?|@"+ Strings.texts[17]+"|@"+ Strings.texts[18], lx, ly);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // Key 8192 leaves key mode: the text box mode is set to 3, the
                                // tool panel goes back to `level + 1` and the state returns to 0.
                                if(ButtonSequence.isNewPress(8192))
                                {
                                    textbox.mode = 3;
                                    toolPanel.select(level + 1);
                                    setState((byte) 0);
                                }
                            }
                        }
                    }
                }
                // The camera becomes the viewport focus again on every processed tick, after which
                // the focused actor is deselected and focus is re-enabled.
                Viewport.setFocus(ca);
                Actor focused = Viewport.getFocus();
                if(focused!= null)
                {
                    focused.deselect();
                }
                Viewport.setFocusEnabled(true);
                Game.flush();
            }
        }
    }

    /**
     * Returns the cell under the camera within range and remembers its grid and position.
     *
     * @return the cell, or null.
     */
    private static Cell findCellAtCamera()
    {
        // Both grids must be allocated. The top grid is scanned first, and the first cell that is
        // within range 189 and whose bounds contain the camera is returned.
        if((topCells!= null) &&(bottomCells!= null))
        {
            int i;
            int j;
            for(i = 0; i < topCells.length; i++)
            {
                for(j = 0; j < topCells[i].length; j++)
                {
                    if(ca.distanceTo(topCells[i][j]) <189)
                    if(topCells[i][j].getBounds().contains(ca.getX(),ca.getY()))
                    {
                        // Stores the hit's column, row and grid so advanceTurn can later start its
                        // scan at this cell.
                        cellColumn = j;
                        bf_card_selected_ind = i;
                        top_state = 0;
                        return topCells[i][j];
                    }
                }

            }
            for(i = 0; i < bottomCells.length; i++)
            {
                for(j = 0; j < bottomCells[i].length; j++)
                {
                    if(ca.distanceTo(bottomCells[i][j]) <189)
                    if((bottomCells[i][j].getBounds().contains(ca.getX(),ca.getY())))
                    {
                        cellColumn = j;
                        bf_card_selected_ind = i;
                        top_state = 1;
                        return bottomCells[i][j];
                    }
                }

            }

        }
        return null;
    }

    /**
     * Returns the cell under a screen point and remembers its grid and position.
     *
     * @param x x in pixels.
     * @param y y in pixels.
     * @return the cell, or null.
     */
    private static Cell findCellAt(int x,int y)
    {
        // The screen point is converted to world coordinates by adding the viewport offset. For
        // example, pointer (10, 20) with offset (100, 50) tests (110, 70).
        if((topCells!= null) &&(bottomCells!= null))
        {
            int i;
            int j;
            for(i = 0; i < topCells.length; i++)
            {
                for(j = 0; j < topCells[i].length; j++)
                {
                    if(topCells[i][j].getBounds().contains(x+Viewport.offsetX,y+Viewport.offsetY))
                    {
                        cellColumn = j;
                        bf_card_selected_ind = i;
                        top_state = 0;
                        return topCells[i][j];
                    }
                }

            }
            for(i = 0; i < bottomCells.length; i++)
            {
                for(j = 0; j < bottomCells[i].length; j++)
                {
                    if(bottomCells[i][j].getBounds().contains(x+Viewport.offsetX,y+Viewport.offsetY))
                    {
                        cellColumn = j;
                        bf_card_selected_ind = i;
                        top_state = 1;
                        return bottomCells[i][j];
                    }
                }

            }

        }
        return null;
    }

    /**
     * Picks the info panel variant from the action timer.
     */
    private static void updateInfoPanel()
    {
        // The boundary is exclusive: a timer of 81 selects variant 0 and a timer of 80 selects
        // variant 1.
        if(Game.actionTimer > 80)
        {
            b_info.select(0);
            b_info.setVariant(0);
        }
        else
        {
            b_info.select(0);
            b_info.setVariant(1);
        }
    }

    /**
     * Waters every cell that is not of kind 20.
     */
    private static void waterAll()
    {
        // Every cell other than kind 20 is watered, whether or not `needsWater` is set. Both grids
        // must hold a cell in every slot.
        if((topCells!= null) && (bottomCells!= null))
        {
            int i;
            int j;
            for(i = 0; i < topCells.length; i++)
            {
                for(j = 0; j < topCells[i].length; j++)
                {
                    if(topCells[i][j].kind != 20)
                    {
                        topCells[i][j].water();
                    }
                }

            }
            for(i = 0; i < bottomCells.length; i++)
            {
                for(j = 0; j < bottomCells[i].length; j++)
                {
                    if(bottomCells[i][j].kind != 20)
                    {
                        bottomCells[i][j].water();
                    }
                }

            }

        }
    }

    /**
     * Sprays every cell of another kind than 20 that has pests.
     */
    private static void sprayAll()
    {
        // Only cells with pests are sprayed, and kind 20 cells are skipped in both grids.
        if((topCells!= null) && (bottomCells!= null))
        {
            int i;
            int j;
            for(i = 0; i < topCells.length; i++)
            {
                for(j = 0; j < topCells[i].length; j++)
                {
                    if(topCells[i][j].kind != 20)
                    {
                        if(topCells[i][j].hasPests == true)
                        {
                            topCells[i][j].spray();
                        }
                    }
                }

            }
            for(i = 0; i < bottomCells.length; i++)
            {
                for(j = 0; j < bottomCells[i].length; j++)
                {
                    if(bottomCells[i][j].kind != 20)
                    {
                        if(bottomCells[i][j].hasPests == true)
                        {
                            bottomCells[i][j].spray();
                        }
                    }
                }

            }

        }
    }

    /**
     * Weeds cells that have weeds and clears harvested ones, skipping kind 20.
     */
    private static void weedAll()
    {
        if((topCells!= null) && (bottomCells!= null))
        {
            int i;
            int j;
            for(i = 0; i < topCells.length; i++)
            {
                for(j = 0; j < topCells[i].length; j++)
                {
                    // A cell that has weeds is only weeded on this call. A harvested crop is
                    // cleared only on cells without weeds, so a cell with both needs a second
                    // call.
                    if((topCells[i][j].kind != 20) && (topCells[i][j].hasWeeds == true))
                    {
                        topCells[i][j].weed();
                    }
                    else
                    {
                        if((topCells[i][j].kind != 20) && (topCells[i][j].harvested == true))
                        {
                            topCells[i][j].setCrop(-1);
                        }
                    }
                }

            }
            for(i = 0; i < bottomCells.length; i++)
            {
                for(j = 0; j < bottomCells[i].length; j++)
                {
                    if((bottomCells[i][j].kind != 20) && (bottomCells[i][j].hasWeeds == true))
                    {
                        bottomCells[i][j].weed();
                    }
                    else
                    {
                        if((bottomCells[i][j].kind != 20) && (bottomCells[i][j].harvested == true))
                        {
                            bottomCells[i][j].setCrop(-1);
                        }
                    }
                }

            }

        }
    }

    /**
     * Renders the clock, gold, turn and energy status.
     *
     * @param g graphics context.
     */
    private static void paintStatus(Graphics g)
    {
        g.setColor(0);
        bg.paint(g);
        clockIcon.paint(g);
        // Hours = ticks / (ticksPerMinute * minutesPerHour), and minutes = (ticks mod that
        // product) / ticksPerMinute. With 10 and 60, tick 1234 gives 1234 / 600 = 2 and 34 / 10 =
        // 3.
        String t_h = String.valueOf((Stats.values[5] / (Game.ticksPerMinute * Game.minutesPerHour)));
        String t_m = String.valueOf(((Stats.values[5] % (Game.ticksPerMinute * Game.minutesPerHour))/ Game.ticksPerMinute));
        b_time.text = t_h;
        b_seconds.text = t_m;
        b_time.paint(g);
        b_seconds.paint(g);
        // Gold and turn text are rebuilt from `Stats` on every frame, so the HUD stays current
        // even without refreshStatus.
        b_gold.text = String.valueOf(Stats.values[4]);
        b_gold.paint(g);
        b_turn.paint(g);
        b_curturn.text = String.valueOf(Stats.values[3]);
        b_curturn.paint(g);
        b_hpline.paint(g);
    }

    /**
     * Renders the map, HUD and side panels.
     *
     * @param g graphics context.
     */
    public static void paintScene(Graphics g)
    {
        // Performs the same layered drawing as the start of paint, but without the picker, camera
        // or boxes, and it needs no instance.
        paintMap(g);
        mapc.paint(g);
        paintStatus(g);
        menuPanel.paint(g);
        toolPanel.nextFrame();
        toolPanel.paint(g);
    }

    /**
     * Renders the scene, the card picker, the cursor camera, effects and text boxes.
     *
     * @param g graphics context.
     */
    public final void paint(Graphics g)
    {
        paintMap(g);
        mapc.paint(g);
        paintStatus(g);
        menuPanel.paint(g);
        toolPanel.nextFrame();
        toolPanel.paint(g);
        // Once the sprite has both flag 8 and flag 4, it is switched back to flag 1 at frame 0.
        // This ends the input block that update applies while flag 8 is set.
        if((ca.sprite.hasFlags(8) == true) && (ca.sprite.hasFlags(4) == true))
        {
            ca.sprite.clearFlags(15);
            ca.sprite.setFlags(1);
            ca.sprite.setFrame(0);
        }
        // Layer order: the picker is drawn over the HUD, the camera over the picker, and the
        // effects and the two boxes on top.
        if(inbf == true)
        {
            bf_card_selected.paint(g);
            ScreenManager.arrowCursor.paint(g);
            BaseScreen.drawOverlay(g);
        }
        if(ca.visible == true)
        {
            // The camera animates only in paint, so its animation advances once per painted frame
            // while visible.
            ca.animate();
            ca.draw(g);
        }
        Effects.paint(g);
        Game.paintEffects(g);
        textbox.paint(g);
        convertcard.paint(g);
    }

    /**
     * Does nothing.
     */
    public final void dispose()
    {
    }

    /**
     * Draws the map unless the platform is lite, then the sprites.
     *
     * @param g graphics context.
     */
    private static void paintMap(Graphics g)
    {
        // When the platform skips the background, only sprites are drawn, over whatever the screen
        // already shows.
        if(Platform.skipsBackground() == true)
        {
            Game.paintSprites(g);
            return;
        }
        Game.world.paint(g,Viewport.offsetX,Viewport.offsetY);
        Game.paintSprites(g);
    }

    /**
     * Reads the camera position, conversion count and all cells from a save; the stored
     * state is skipped.
     *
     * @param dis the save stream.
     * @throws IOException if an I/O error occurs.
     */
    public static void load(DataInputStream dis)
        throws IOException
    {
        // The read order must match save: camera x, camera y, state, resource, then top cells row
        // by row, then bottom cells.
        if(ca == null)
        {
            ca = new ViewCamera(12);
        }
        ca.posX = dis.readInt();
        ca.posY = dis.readInt();
        // State is always reset to idle. The stored value is read into `i`, which the cell loops
        // then reuse.
        state = 0;
        int i = dis.readInt();
        resource = dis.readInt();
        // Grids are allocated only when null, so existing cells are reused and overwritten.
        // Changing the size fields after the first allocation has no effect here.
        if(topCells == null)
        {
            topCells = new Cell[top_rows][top_columns];
        }
        if(bottomCells == null)
        {
            bottomCells = new Cell[bottom_rows][bottom_columns];
        }
        for(i = 0; i < topCells.length; i++)
        {
            for(int j = 0; j < topCells[i].length; j++)
            {
                if(topCells[i][j] == null)
                {
                    // Missing cells are created before loading, so a grid that was just allocated
                    // is filled completely.
                    topCells[i][j] = new Cell();
                }
                topCells[i][j].load(dis);
            }
        }
        for(i = 0; i < bottomCells.length; i++)
        {
            for(int j = 0; j < bottomCells[i].length; j++)
            {
                if(bottomCells[i][j] == null)
                {
                    bottomCells[i][j] = new Cell();
                }
                bottomCells[i][j].load(dis);
            }
        }
    }

    /**
     * Writes the camera position, state, conversion count and all cells for the save file.
     *
     * @param dos the save stream.
     * @throws IOException if an I/O error occurs.
     */
    public static void save(DataOutputStream dos)
        throws IOException
    {
        // The camera and both fully filled grids must exist. Grid sizes are not written, so save
        // and load must use the same dimensions: 21 cell records with the defaults.
        dos.writeInt(ca.posX);
        dos.writeInt(ca.posY);
        // State is written as a full int, but load reads it and discards it.
        dos.writeInt(state);
        dos.writeInt(resource);
        for(int i = 0; i < topCells.length; i++)
        {
            for(int j = 0; j < topCells[i].length; j++)
            {
                topCells[i][j].save(dos);
            }
        }
        for(int i = 0; i < bottomCells.length; i++)
        {
            for(int j = 0; j < bottomCells[i].length; j++)
            {
                bottomCells[i][j].save(dos);
            }
        }
    }
}
