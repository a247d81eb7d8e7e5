/*
 * Sells items from two categories chosen by a top selector. Each category is a Hashtable that
 * depends on gameMode and is shown in a 3x3 grid of CardSlots. Picking a card opens a preview with
 * its quantity, unit price and total. Confirming adds unitPrice * quantity to Stats.values[4] and
 * lowers the card's count in info[2]; when the count reaches zero the card is removed and the grid
 * is reloaded. update runs in one of two modes chosen by scrollbar.visible. In preview mode it
 * handles only quantity, sell and cancel. Otherwise it handles selector and grid navigation plus
 * hitMap groups 0–8, 10, 11, 12 and 13.
 */
package game.screen;

import app.ui.Cursor;
import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.ItemGrid;
import app.ui.Rect;
import app.ui.CardSlot;
import app.ui.TextBox;
import app.ui.TextItem;
import app.ui.UiResources;

import game.Game;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.battle.StageScreen;
import game.cards.Card;
import game.cards.CardTable;
import game.i.ButtonSequence;

import app.core.gfx.PanelData;
import app.core.gfx.anim.Palette;
import app.data.stats.Stats;
import app.data.text.Strings;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 出售界面
 * 物品分类 + 物品选择 + 数量增减 + 出售换取金币
 */
public final class ShopScreen2 extends BaseScreen {
    // ---- 分类选择器 ----
    private Cursor selector;
    /**
     * Its visibility doubles as the preview-open flag that update tests first; setPreview always
     * toggles it together with the other five preview items.
     */
    private ImageBox scrollbar;
    // ---- 预览面板：名称 ----
    private TextItem infoPanel;
    // ---- 预览面板：描述 ----
    private TextItem priceLabel;
    // ---- 预览面板：库存 ----
    private ImageBox stockBar;
    // ---- 预览面板：数量标签 ----
    private TextItem countLabel;
    /**
     * Shows unitPrice * quantity and is rewritten on every quantity change.
     */
    private TextItem totalLabel;
    // ---- 金币显示 ----
    private TextBox coinsView;

    /**
     * Tapping inside quantityButton acts by half: the top half raises the quantity, the bottom
     * half lowers it.
     */
    private Rect quantityButton;
    private Rect cancelButton;
    private Rect sellButton;

    /**
     * Kept in the range 1..maxQuantity by wrapping at both ends; setPreview starts it at
     * maxQuantity.
     */
    private int quantity = 1;
    /**
     * Copied from the focused card's info[2] when the preview opens.
     */
    private int maxQuantity = 0;
    /**
     * Chosen by setPreview from the card's info[0] and kind; any case it does not handle gives 0.
     */
    private int unitPrice = 0;

    public ShopScreen2(int param) {
        init();
    }

    public final void init() {
        Engine eng = Engine.getInstance();
        eng.items.removeAllElements();
        super.init();

        // grids[0] holds the category selector and grids[1] the item cells; activeGrid tells
        // update which one has keypad focus.
        grids = new ItemGrid[2];

        // 顶部分类选择器
        grids[0] = new ItemGrid(0, 1, 1, 18);
        grids[0].addExtra(new ImageBox(1, 2));

        if (Game.gameMode == 0) {
            selector = (Cursor) grids[0].addItem(new Cursor(1, 8, 0, 2, 28));
        } else {
            selector = (Cursor) grids[0].addItem(new Cursor(8, 2, 0, 2, 28));
        }

        // Group 10 lets a tap on either half of the selector switch category.
        Game.hitMap.register(selector.bounds, (short) 10);
        grids[0].buildSlots();

        // 物品网格 (3行3列)
        grids[1] = new ItemGrid(1, 3, 3, 0);
        // Cells get ids 0–8 row by row, as on the map screen, and update recovers the cell with id
        // / 3 and id % 3.
        int hitCounter = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                grids[1].setItemAt(new CardSlot(1, 1, null), r, c);
                grids[1].cells[r][c].setPosition(
                    grids[1].cells[0][0].bounds.getX() + c * grids[1].cells[0][0].bounds.getWidth() + c * 3,
                    grids[1].cells[0][0].bounds.getY() + r * grids[1].cells[0][0].bounds.getHeight() + r * 6
                );
                Game.hitMap.register(grids[1].cells[r][c].bounds, (short) hitCounter);
                hitCounter++;
            }
        }

        grids[1].setLabel(1, 6, "scrollbar");
        grids[1].buildSlots();
        // Items load only after buildSlots, using the selector's current index. The label part is
        // registered after that load.
        loadItems(selector.getIndex());
        Game.hitMap.register(grids[1].getLabelPart(), (short) 12);

        // 预览组件
        scrollbar = new ImageBox(1, 5);
        scrollbar.visible = false;
        infoPanel = new TextItem(1, 4);
        infoPanel.visible = false;
        infoPanel.font = Game.font;
        infoPanel.setColor(0xffd872);
        priceLabel = new TextItem(1, 3);
        priceLabel.visible = false;
        priceLabel.setColor(0xffd872);
        stockBar = new ImageBox(1, 7, 45, 0);
        stockBar.visible = false;
        countLabel = new TextItem(1, 9);
        countLabel.visible = false;
        countLabel.setColor(0xf8f400);
        totalLabel = new TextItem(1, 10);
        totalLabel.visible = false;
        totalLabel.setColor(0xffd872);

        focus = grids[0].cells[0][0];
        coinsView = new TextBox((byte) 3, 3);

        Game.hitMap.register(new Rect(UiResources.getRect(8, 5)), (short) 11);

        if (Game.gameMode == 0) {
            Game.hitMap.register(BattleScreen.menuPanel.getBounds(), (short) 13);
        } else {
            Game.hitMap.register(GameScreen.sideMenu.getBounds(), (short) 13);
        }

        quantityButton = new Rect(UiResources.getRect(1, 12));
        cancelButton = new Rect(UiResources.getRect(1, 11));
        sellButton = new Rect(UiResources.getRect(1, 13));
    }

    /**
     * Type 0 and type 1 pick a seed/produce table when gameMode is 0 and an animal table
     * otherwise; any other type passes null to setEntries.
     */
    private void loadItems(int type) {
        Hashtable items = null;

        if (Game.gameMode == 0) {
            switch (type) {
                case 0: items = Game.farmSeeds; break;
                case 1: items = Game.farmProduce; break;
            }
        } else {
            switch (type) {
                case 0: items = Game.youngAnimals; break;
                case 1: items = Game.grownAnimals; break;
            }
        }

        grids[1].setEntries(items, true, true);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        PanelData[] oldPanels = Palette.panelData;
        Palette.panelData = Strings.panelData;
        PanelData[] tmp = Palette.panelData;
        Palette.panelData = oldPanels;
        // The preview items and the coin view are painted after the grid and cursor, so they draw
        // on top.
        ScreenManager.arrowCursor.paint(g);
        drawOverlay(g);
        scrollbar.paint(g);
        infoPanel.paint(g);
        priceLabel.paint(g);
        stockBar.paint(g);
        countLabel.paint(g);
        totalLabel.paint(g);
        coinsView.paint(g);
    }

    public final void update() {
        // While the preview is open every branch returns, so grid navigation and the toolbar never
        // run in the same frame.
        if (scrollbar.visible) {
            if (ButtonSequence.isNewPress(0x40000)) {
                if (quantityButton.containsPoint(Engine.pointer)) {
                    // The top half of quantityButton increments the quantity, and any other touch
                    // inside it decrements.
                    if (Engine.pointer.y < quantityButton.getY() + (quantityButton.getHeight() >> 1)) {
                        quantity++;
                        // Wrap-around example with maxQuantity 5: 5 + 1 becomes 1, and 1 − 1
                        // becomes 5.
                        if (quantity > maxQuantity) quantity = 1;
                        countLabel.setText(Integer.toString(quantity));
                        totalLabel.setText(Integer.toString(unitPrice * quantity));
                        return;
                    }
                    quantity--;
                    if (quantity <= 0) quantity = maxQuantity;
                    countLabel.setText(Integer.toString(quantity));
                    totalLabel.setText(Integer.toString(unitPrice * quantity));
                    return;
                }
                // A tap inside cancelButton, or on sell with no card, falls through and closes the
                // preview without selling.
                if (!cancelButton.containsPoint(Engine.pointer)) {
                    // A tap outside all three buttons leaves the preview open and changes nothing.
                    if (!sellButton.containsPoint(Engine.pointer)) {
                        return;
                    }
                    Card card = ((CardSlot) focus).getCard();
                    if (card != null) {
                        // 出售：增加金币，减少数量
                        Stats.values[4] += unitPrice * quantity;
                        card.info[2] -= quantity;
                        if (card.info[2] <= 0) {
                            Game.removeCard(card);
                            loadItems(selector.getIndex());
                            // The removed card's slot is stale, so focus moves to the item cell at
                            // grids[0]'s scrollY row and scrollX column of the reloaded grid.
                            focus = grids[1].cells[grids[0].scrollY][grids[0].scrollX];
                        }
                        StageScreen.prerender();
                    }
                }
                // Reached by cancel and by sell, including sell with an empty slot, so the preview
                // always closes after either.
                setPreview(false);
                return;
            }

            // Keys 1 and 2 step the quantity with the same wrap as the two halves of
            // quantityButton.
            if (ButtonSequence.isNewPress(1)) {
                quantity++;
                if (quantity > maxQuantity) quantity = 1;
                countLabel.setText(Integer.toString(quantity));
                totalLabel.setText(Integer.toString(unitPrice * quantity));
            }
            if (ButtonSequence.isNewPress(2)) {
                quantity--;
                if (quantity <= 0) quantity = maxQuantity;
                countLabel.setText(Integer.toString(quantity));
                totalLabel.setText(Integer.toString(unitPrice * quantity));
            }
            if (ButtonSequence.isNewPress(0x2000)) {
                setPreview(false);
            }
            // 0x4000 repeats the sellButton path: pay, reduce stock, remove at zero, prerender,
            // then close.
            if (ButtonSequence.isNewPress(0x4000)) {
                Card card = ((CardSlot) focus).getCard();
                if (card != null) {
                    Stats.values[4] += unitPrice * quantity;
                    card.info[2] -= quantity;
                    if (card.info[2] <= 0) {
                        Game.removeCard(card);
                        loadItems(selector.getIndex());
                        focus = grids[1].cells[grids[0].scrollY][grids[0].scrollX];
                    }
                    StageScreen.prerender();
                }
                setPreview(false);
            }
            return;
        }

        super.update();

        Rect hit;
        // Drags also resolve hits, but only group 12 acts on a drag; every other group needs a new
        // 0x40000 press.
        if ((ButtonSequence.isNewPress(0x40000) || Engine.dragging) && (hit = Game.hitMap.findAt(Engine.pointer.x, Engine.pointer.y)) != null) {
            if (hit.groupId == 10) {
                if (ButtonSequence.isNewPress(0x40000)) {
                    // The selector is split into two halves: at a width of 120, an offset of 70
                    // gives 70 / 60 = category 1.
                    int idx = (Engine.pointer.x - hit.getX()) / (hit.getWidth() / 2);
                    selector.highlight.setFrame(idx);
                    selector.setIndex(idx);
                    loadItems(selector.getIndex());
                }
            } else if (hit.groupId == 12) {
                Rect labelRect = grids[1].getLabelPart();
                if (labelRect != null) {
                    // Page = offset / (label height / page count); a height of 90 with 3 pages and
                    // an offset of 40 gives page 1.
                    grids[1].setPage((Engine.pointer.y - labelRect.getY()) / (labelRect.getHeight() / grids[1].getPageCount()));
                }
            } else if (hit.groupId >= 0 && hit.groupId <= 8 && ButtonSequence.isNewPress(0x40000)) {
                messageBox.hide();
                focus = grids[1].cells[hit.groupId / 3][hit.groupId % 3];
                if (focus.getType() == 4 && ((CardSlot) focus).getCard() != null) {
                    setPreview(true);
                }
            } else if (hit.groupId == 13) {
                if (ButtonSequence.isNewPress(0x40000)) {
                    // Four equal toolbar parts; button 1 returns without changing state, while 0,
                    // 2 and 3 switch state, select entry btn + 1 and prerender.
                    int btn = (Engine.pointer.x - hit.getX()) / (hit.getWidth() / 4);
                    switch (btn) {
                        case 0:
                            if (Game.gameMode == 0) Game.setState(13);
                            else Game.setState(20);
                            break;
                        case 1: return;
                        case 2: Game.setState(23); break;
                        case 3: Game.setState(7); break;
                    }
                    if (Game.gameMode == 0) BattleScreen.menuPanel.select(btn + 1);
                    else GameScreen.sideMenu.select(btn + 1);
                    StageScreen.prerender();
                    return;
                }
            } else if (hit.groupId == 11 && ButtonSequence.isNewPress(0x40000)) {
                if (Game.gameMode == 0) Game.setState(17);
                else Game.setState(19);
                return;
            }
        }

        if (activeGrid == 0) {
            // Keys 8 and 4 reload the grid after cycle, so the items follow the selector index.
            selector.cycle();
            if (ButtonSequence.isNewPress(8) || ButtonSequence.isNewPress(4)) {
                loadItems(selector.getIndex());
            }
        }

        if (ButtonSequence.isNewPress(0x4000)) {
            messageBox.hide();
            // Both categories open the preview under the same test, and selector indices other
            // than 0 and 1 do nothing.
            switch (selector.getIndex()) {
                case 0:
                    if (activeGrid == 1 && focus.getType() == 4 && ((CardSlot) focus).getCard() != null) {
                        setPreview(true);
                    }
                    break;
                case 1:
                    if (activeGrid == 1 && focus.getType() == 4 && ((CardSlot) focus).getCard() != null) {
                        setPreview(true);
                    }
                    break;
            }
        }

        // 0x2000 or 0x40 leaves to state 17 or 19 depending on gameMode, as the back button does.
        if (ButtonSequence.isNewPress(0x2000) || ButtonSequence.isNewPress(0x40)) {
            if (Game.gameMode == 0) Game.setState(17);
            else Game.setState(19);
        }
    }

    /**
     * When enabled, focus must be a CardSlot holding a card; every caller checks type 4 and a
     * non-null card first.
     */
    private void setPreview(boolean enabled) {
        scrollbar.visible = enabled;
        infoPanel.visible = enabled;
        priceLabel.visible = enabled;
        stockBar.visible = enabled;
        countLabel.visible = enabled;
        totalLabel.visible = enabled;

        if (!enabled) return;

        Card card = ((CardSlot) focus).getCard();
        maxQuantity = card.info[2];
        // The quantity starts at the full stock, so confirming at once sells everything.
        quantity = maxQuantity;
        countLabel.setText(Integer.toString(maxQuantity));

        Card tmpCard = ((CardSlot) focus).getCard();
        // With info[0] 0: kind 1 sells at half of CardTable.prices[info[1]][1] (50 gives 25), and
        // kind 2 at values[3]. With info[0] 2: kinds 1 and 3 sell at values[6], and kind 2 at
        // values[6] * 3 / 2 (10 gives 15).
        switch (tmpCard.info[0]) {
            case 0:
                switch (tmpCard.getKind()) {
                    case 1: unitPrice = CardTable.prices[tmpCard.info[1]][1] >> 1; break;
                    case 2: unitPrice = tmpCard.values[3]; break;
                    default: unitPrice = 0; break;
                }
                break;
            case 2:
                switch (tmpCard.getKind()) {
                    case 3: unitPrice = tmpCard.values[6]; break;
                    case 2: unitPrice = tmpCard.values[6] * 3 / 2; break;
                    case 1: unitPrice = tmpCard.values[6]; break;
                    default: unitPrice = 0; break;
                }
                break;
            default:
                unitPrice = 0;
                break;
        }

        // Matches the starting quantity, so the total is the whole stock's price.
        totalLabel.setText(Integer.toString(unitPrice * maxQuantity));

        // Icon id −1 falls back to frame 0.
        if (((CardSlot) focus).getCard().getIconId() == -1) {
            stockBar.setFrame(0);
        } else {
            stockBar.setFrame(((CardSlot) focus).getCard().getIconId());
        }

        // Only info[0] values 0 and 2 refresh the name and description; any other value keeps the
        // previous text.
        switch (((CardSlot) focus).getCard().info[0]) {
            case 0:
                infoPanel.setText(card.getName());
                infoPanel.font = Game.font;
                infoPanel.setColor(0xffd872);
                priceLabel.setText(card.getDescription());
                break;
            case 2:
                infoPanel.setText(card.getName());
                infoPanel.font = Game.font;
                infoPanel.setColor(0xffd872);
                priceLabel.setText(card.getDescription());
                break;
        }
    }

    public final void release() {
        super.release();
    }
}
