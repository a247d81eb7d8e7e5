/*
 * Runs a shop screen where a row of three tabs fills a three-by-three grid of cards. Picking a
 * card opens a purchase panel, and confirming charges price times quantity and passes the card to
 * Game.applyCard. init registers rectangles in Game.hitMap under group ids, and update reads these
 * ids back to route presses: 0–8 for cells, 10 for tabs, 11 for a UiResources rectangle, 12 for
 * the scroll label and 13 for the menu bar. update runs in one of two modes chosen by
 * selector.visible, which refreshInfo switches. confirmAction checks requirements and funds before
 * it deducts anything.
 */
package game.screen;

import app.ui.Cursor;
import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.ItemGrid;
import app.ui.CardSlot;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;

import game.Game;
import game.i.ButtonSequence;
import game.camera.Actor;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.battle.StageScreen;
import game.cards.Card;
import game.cards.CardTable;

import app.core.gfx.PanelData;
import app.core.gfx.anim.Palette;
import app.data.stats.Stats;
import app.data.text.Strings;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {

    /**
     * Three-tab cursor whose index (0–2) picks the card list loadItems builds; index 2 also locks
     * quantity at 1 and lets infoMarker show.
     */
    private Cursor tabGroup;

    /**
     * Its visible flag doubles as the purchase-panel state: while true, update handles only panel
     * input and returns early.
     */
    private ImageBox selector;

    /**
     * Shows the current quantity while the panel is open.
     */
    private TextItem countLabel;

    /**
     * Shows price times quantity, recomputed on every quantity change.
     */
    private TextItem totalLabel;

    /**
     * Frame is set from the focused card's icon id, falling back to frame 0 when the id is -1.
     */
    private ImageBox focusMarker;

    /**
     * Made visible only when the panel opens on tab 2, and hidden whenever the panel closes.
     */
    private ImageBox infoMarker;

    private TextItem nameLabel;

    private TextItem priceCaption;

    private TextItem priceLabel;

    private TextItem qtyCaption;

    private TextItem qtyLabel;

    private TextItem expCaption;

    private TextItem expLabel;

    /**
     * Holds getStatusText for card kinds 1 and 3, and is shown only when the panel opens on tab 1
     * or 2.
     */
    private TextItem statusLabel;

    /**
     * Quantity, cancel and buy rectangles are tested against the pointer only while the panel is
     * open.
     */
    private Rect quantityButton;

    private Rect cancelButton;

    private Rect buyButton;

    /**
     * Read by init to choose between the two Cursor layouts for the tab row, so it must be set
     * before init runs.
     */
    private int mode;

    /**
     * Kept in 1..99 with wrap-around, and reset to 1 each time refreshInfo runs.
     */
    private int quantity = 1;

    /**
     * Static, so every shop instance shares it. Keys are the decimal string of info[3], so two
     * cards with the same info[3] leave only the last one put.
     */
    private static Hashtable itemCache = new Hashtable(40);

    public ShopScreen(int mode) {
        this.mode = mode;
        init();
    }

    public final void init() {
        // The engine's item list is emptied before the base init runs, so setup starts from an
        // empty list.
        Engine.getInstance().items.removeAllElements();
        super.init();
        grids = new ItemGrid[2];
        // Grid 0 holds the tab row; its Cursor bounds are registered as group 10, which update
        // splits into three equal columns.
        grids[0] = new ItemGrid(0, 1, 1, 18);
        grids[0].addExtra(new ImageBox(2, 2));
        if (mode == 0) {
            tabGroup = (Cursor) grids[0].addItem(new Cursor(2, 3, 0, 3, 38));
        } else {
            tabGroup = (Cursor) grids[0].addItem(new Cursor(7, 2, 0, 3, 38));
        }
        Game.hitMap.register(tabGroup.bounds, (short) 10);
        grids[0].buildSlots();
        // Grid 1 is the 3×3 card grid. Every cell is laid out relative to cell [0][0], so that
        // cell's bounds fix the whole layout.
        grids[1] = new ItemGrid(1, 3, 3, 0);
        int cellIndex = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                grids[1].setItemAt(new CardSlot(2, 4, null), row, col);
                // Columns are spaced by cell width plus 3 and rows by cell height plus 6. For
                // example, with width 40, the column-2 cell sits at x0 + 80 + 6 = x0 + 86.
                grids[1].cells[row][col].setPosition(
                    grids[1].cells[0][0].bounds.getX() + col * grids[1].cells[0][0].bounds.getWidth() + col * 3,
                    grids[1].cells[0][0].bounds.getY() + row * grids[1].cells[0][0].bounds.getHeight() + row * 6);
                // Ids run row-major from 0 to 8, which update maps back to a cell with id / 3 and
                // id % 3.
                Game.hitMap.register(grids[1].cells[row][col].bounds, (short) cellIndex);
                cellIndex++;
            }
        }
        grids[1].setLabel(2, 5, "scrollbar");
        grids[1].buildSlots();
        // Fills the grid for the tab the Cursor starts on before the scroll label's rectangle is
        // registered.
        loadItems(tabGroup.getIndex());
        Game.hitMap.register(grids[1].getLabelPart(), (short) 12);
        selector = new ImageBox(2, 1);
        countLabel = new TextItem(2, 14);
        countLabel.setColor(16315392);
        totalLabel = new TextItem(2, 15);
        totalLabel.setColor(16767090);
        focusMarker = new ImageBox(2, 13, 45, 0);
        // All panel widgets start hidden and stay so until refreshInfo(true) is called.
        focusMarker.visible = false;
        selector.visible = false;
        countLabel.visible = false;
        totalLabel.visible = false;
        // Initial focus is the first tab cell, so a card must be chosen before refreshInfo can use
        // focus as a CardSlot.
        BaseScreen.focus = grids[0].cells[0][0];
        infoMarker = new ImageBox(2, 17);
        nameLabel = new TextItem(2, 6);
        priceCaption = new TextItem(2, 7);
        priceLabel = new TextItem(2, 8);
        qtyCaption = new TextItem(2, 9);
        qtyLabel = new TextItem(2, 11);
        expCaption = new TextItem(2, 10);
        expLabel = new TextItem(2, 12);
        statusLabel = new TextItem(2, 16);
        statusLabel.visible = false;
        infoMarker.visible = false;
        nameLabel.visible = false;
        priceCaption.visible = false;
        priceLabel.visible = false;
        qtyCaption.visible = false;
        qtyLabel.visible = false;
        expCaption.visible = false;
        expLabel.visible = false;
        statusLabel.setColor(16767090);
        nameLabel.setColor(16767090);
        priceCaption.setColor(16767090);
        priceLabel.setColor(65535);
        qtyCaption.setColor(16767090);
        qtyLabel.setColor(65535);
        expCaption.setColor(16767090);
        expLabel.setColor(65535);
        // Group 11 is a fixed rectangle; pressing it leaves the shop via state 17 or 19, depending
        // on gameMode.
        Game.hitMap.register(new Rect(UiResources.getRect(2, 21)), (short) 11);
        // The menu bar rectangle comes from BattleScreen or GameScreen depending on gameMode;
        // update splits it into four columns.
        if (Game.gameMode == 0) {
            Game.hitMap.register(BattleScreen.menuPanel.getBounds(), (short) 13);
        } else {
            Game.hitMap.register(GameScreen.sideMenu.getBounds(), (short) 13);
        }
        // Button rectangles are copied from UiResources so later changes to them don't touch the
        // shared source.
        quantityButton = new Rect(UiResources.getRect(2, 18));
        cancelButton = new Rect(UiResources.getRect(2, 19));
        buyButton = new Rect(UiResources.getRect(2, 20));
    }

    /**
     * Rebuilds itemCache for a tab and hands it to grid 1. Any tab other than 0–2 leaves the cache
     * empty, so the grid gets no entries.
     */
    private void loadItems(int tab) {
        Card entry;
        // Mode 0 draws tabs 0–2 from ids rows 0, 2 and 4 with create kinds 0, 1 and 3. Other modes
        // use rows 1, 3 and 4 with kinds 2, 1 and 3.
        if (Game.gameMode == 0) {
            itemCache.clear();
            switch (tab) {
            case 0:
                for (int i = 0; i < CardTable.ids[0].length; i++) {
                    entry = Card.create((byte) 0, CardTable.ids[0][i], (byte) 1);
                    itemCache.put(String.valueOf(entry.info[3]), entry);
                }
                break;
            case 1:
                for (int i = 0; i < CardTable.ids[2].length; i++) {
                    entry = Card.create((byte) 1, CardTable.ids[2][i], (byte) 1);
                    itemCache.put(String.valueOf(entry.info[3]), entry);
                }
                break;
            case 2:
                for (int i = 0; i < CardTable.ids[4].length; i++) {
                    entry = Card.create((byte) 3, CardTable.ids[4][i], (byte) 1);
                    itemCache.put(String.valueOf(entry.info[3]), entry);
                }
                break;
            }
            // The cache is passed as a whole, so the grid shows whatever the last switch put in
            // it.
            grids[1].setEntries(itemCache, true, false);
        } else {
            itemCache.clear();
            switch (tab) {
            case 0:
                for (int i = 0; i < CardTable.ids[1].length; i++) {
                    entry = Card.create((byte) 2, CardTable.ids[1][i], (byte) 1);
                    itemCache.put(String.valueOf(entry.info[3]), entry);
                }
                break;
            case 1:
                for (int i = 0; i < CardTable.ids[3].length; i++) {
                    entry = Card.create((byte) 1, CardTable.ids[3][i], (byte) 1);
                    itemCache.put(String.valueOf(entry.info[3]), entry);
                }
                break;
            case 2:
                for (int i = 0; i < CardTable.ids[4].length; i++) {
                    entry = Card.create((byte) 3, CardTable.ids[4][i], (byte) 1);
                    itemCache.put(String.valueOf(entry.info[3]), entry);
                }
                break;
            }
            grids[1].setEntries(itemCache, true, false);
        }
    }

    public final void paint(Graphics canvas) {
        // Widgets are painted after the base screen in list order, so later ones draw over earlier
        // ones.
        super.paint(canvas);
        // The default panel set is swapped in and the previous one restored right away
        PanelData[] oldPanels = Palette.panelData;
        Palette.panelData = Strings.panelData;
        Palette.panelData = oldPanels;
        ScreenManager.arrowCursor.paint(canvas);
        selector.paint(canvas);
        countLabel.paint(canvas);
        infoMarker.paint(canvas);
        totalLabel.paint(canvas);
        focusMarker.paint(canvas);
        nameLabel.paint(canvas);
        priceCaption.paint(canvas);
        priceLabel.paint(canvas);
        qtyCaption.paint(canvas);
        qtyLabel.paint(canvas);
        expCaption.paint(canvas);
        expLabel.paint(canvas);
        statusLabel.paint(canvas);
        // The shared overlay is drawn last so it sits above every shop widget.
        BaseScreen.drawOverlay(canvas);
    }

    /**
     * Validates the focused card, then charges quantity × price, applies the card and closes the
     * panel. Every failure shows a message and closes the panel through refreshInfo(false),
     * leaving funds unchanged.
     */
    private void confirmAction() {
        String errorMsg;
        Card buyCard = ((CardSlot) BaseScreen.focus).getCard();
        final Card card = ((CardSlot) BaseScreen.focus).getCard();

        // The requirement depends on the card kind in info[0]. Kind 0 checks values[5] against
        // Stats.values[3]; kind 2 checks values[7] against Stats.values[6]. Other kinds except 3
        // pass.
        switch (card.info[0]) {
        case 0:
            if (card.values[5] > Stats.values[3]) {
                // The message is a string table entry with the required amount appended, so the
                // player sees the value the card needs.
                errorMsg = Strings.texts[82] + card.values[5];
            } else {
                errorMsg = null;
            }
            break;
        case 2:
            if (card.values[7] > Stats.values[6]) {
                errorMsg = Strings.texts[83] + card.values[7];
            } else {
                errorMsg = null;
            }
            break;
        case 3:
            // Kind 3 fails first if info[3] is already a key in Game.unlocks.
            if (Game.unlocks.containsKey(String.valueOf(card.info[3]))) {
                errorMsg = Strings.texts[87];
                break;
            }
            // Only the first positive value among values[4], values[3] and values[5] is checked,
            // in that order. For example, values[4] = 0 and values[3] = 5 tests 5 against
            // Stats.values[3] and skips the values[5] check.
            if (card.values[4] > 0) {
                if (card.values[4] > Stats.values[6]) {
                    errorMsg = Strings.texts[83] + card.values[4];
                    break;
                }
                errorMsg = null;
                break;
            }
            if (card.values[3] > 0) {
                if (card.values[3] > Stats.values[3]) {
                    errorMsg = Strings.texts[82] + card.values[3];
                    break;
                }
                errorMsg = null;
                break;
            }
            if (card.values[5] > 0) {
                // Owned-table key built from values[5]
                boolean hasLink = Game.unlocks.containsKey(String.valueOf(0x03000000 | (card.values[5] << 16)));
                if (!hasLink) {
                    switch (card.info[0]) {
                    case 0:
                        switch (card.info[8]) {
                        case 2:
                            // When info[8] is 2, the message comes from the goods row after
                            // info[1] instead of row info[1] itself.
                            errorMsg = CardTable.goods[card.info[1] + 1][1];
                            break;
                        default:
                            errorMsg = CardTable.goods[card.info[1]][1];
                            break;
                        }
                        break;
                    case 1:
                        errorMsg = CardTable.goods[card.info[1]][1];
                        break;
                    case 2:
                        switch (card.info[8]) {
                        case 2:
                            errorMsg = CardTable.goods[card.info[1] + 1][1];
                            break;
                        default:
                            errorMsg = CardTable.goods[card.info[1]][1];
                            break;
                        }
                        break;
                    case 3:
                        errorMsg = CardTable.goods[card.info[1]][1];
                        break;
                    default:
                        errorMsg = "";
                        break;
                    }
                    break;
                }
            }
            // Reached when the link key exists or values[5] is not positive, so the card passes.
            errorMsg = null;
            break;
        default:
            errorMsg = null;
            break;
        }
        if (errorMsg != null) {
            BaseScreen.messageBox.show(errorMsg);
            refreshInfo(false);
            return;
        }

        // Example: quantity 3 at price 50 costs 150; with Stats.values[4] at 120 the difference is
        // negative and the purchase is refused.
        int totalCost = quantity * ((CardSlot) BaseScreen.focus).getCard().getPrice();
        if (Stats.values[4] - totalCost < 0) {
            BaseScreen.messageBox.show(Strings.texts[84]);
            refreshInfo(false);
            return;
        }

        // Funds are taken before applyCard runs, and the status display for the active mode is
        // refreshed to show the new balance.
        Stats.values[4] -= totalCost;
        if (Game.gameMode == 0) {
            BattleScreen.refreshStatus();
        } else {
            GameScreen.refreshLabels();
        }

        StageScreen.prerender();
        Game.applyCard(((CardSlot) BaseScreen.focus).getCard(), quantity, (byte) 1);

        // On tab 2, the card's values[1] picks a follow-up, which runs only when values[2] equals
        // Game.gameMode.
        if (tabGroup.getIndex() == 2) {
            switch (((CardSlot) BaseScreen.focus).getCard().values[1]) {
            case 0:
                if (((CardSlot) BaseScreen.focus).getCard().values[2] == Game.gameMode) {
                    // For 0 and 28, an existing actor's sprite action is set according to info[1];
                    // a null actor is skipped.
                    if (BattleScreen.farmhouse != null) {
                        if (((CardSlot) BaseScreen.focus).getCard().info[1] == 79) {
                            BattleScreen.farmhouse.sprite.setAction(0);
                        }
                        if (((CardSlot) BaseScreen.focus).getCard().info[1] == 76) {
                            BattleScreen.farmhouse.sprite.setAction(2);
                        }
                    }
                    StageScreen.prerender();
                }
                break;
            case 28:
                if (((CardSlot) BaseScreen.focus).getCard().values[2] == Game.gameMode) {
                    if (GameScreen.primaryPiece != null) {
                        if (((CardSlot) BaseScreen.focus).getCard().info[1] == 77) {
                            GameScreen.primaryPiece.sprite.setAction(0);
                        }
                        if (((CardSlot) BaseScreen.focus).getCard().info[1] == 78) {
                            GameScreen.primaryPiece.sprite.setAction(2);
                        }
                    }
                    StageScreen.prerender();
                }
                break;
            case 45:
                if (((CardSlot) BaseScreen.focus).getCard().values[2] == Game.gameMode) {
                    // For 45, 87, 90 and 92, the actor found by values[1] is stored in a static
                    // field, but only when buyCard.info[1] matches the one id listed for that
                    // case.
                    Actor ref = Game.findActor(((CardSlot) BaseScreen.focus).getCard().values[1]);
                    StageScreen.prerender();
                    switch (buyCard.info[1]) {
                    case 74:
                        GameScreen.secondaryPiece = ref;
                        break;
                    }
                }
                break;
            case 87:
                if (((CardSlot) BaseScreen.focus).getCard().values[2] == Game.gameMode) {
                    Actor ref = Game.findActor(((CardSlot) BaseScreen.focus).getCard().values[1]);
                    StageScreen.prerender();
                    switch (buyCard.info[1]) {
                    case 71:
                        BattleScreen.well = ref;
                        break;
                    }
                }
                break;
            case 90:
                if (((CardSlot) BaseScreen.focus).getCard().values[2] == Game.gameMode) {
                    Actor ref = Game.findActor(((CardSlot) BaseScreen.focus).getCard().values[1]);
                    StageScreen.prerender();
                    switch (buyCard.info[1]) {
                    case 72:
                        BattleScreen.weedingShed = ref;
                        break;
                    }
                }
                break;
            case 92:
                if (((CardSlot) BaseScreen.focus).getCard().values[2] == Game.gameMode) {
                    Actor ref = Game.findActor(((CardSlot) BaseScreen.focus).getCard().values[1]);
                    StageScreen.prerender();
                    switch (buyCard.info[1]) {
                    case 73:
                        BattleScreen.sprayer = ref;
                        break;
                    }
                }
                break;
            }
        }

        // Closes the panel after a successful purchase; this also resets quantity to 1.
        refreshInfo(false);
    }

    public final void update() {
        if (selector.visible) {
            if (ButtonSequence.isNewPress(262144)) {
                // With the panel open, the pointer can hit the quantity, cancel or buy rectangle.
                // Quantity is ignored on tab 2, so a press there falls through to the cancel and
                // buy tests.
                if (quantityButton.containsPoint(Engine.pointer) && tabGroup.getIndex() != 2) {
                    // Upper half of the button raises the quantity, lower half lowers it
                    if (Engine.pointer.y < quantityButton.getY() + (quantityButton.getHeight() >> 1)) {
                        quantity++;
                        // Wraps 99 + 1 back to 1.
                        if (quantity > 99) {
                            quantity = 1;
                        }
                        countLabel.setText(Integer.toString(quantity));
                        totalLabel.setText(Integer.toString(((CardSlot) BaseScreen.focus).getCard().getPrice() * quantity));
                    } else {
                        quantity--;
                        // Wraps 1 − 1 = 0 to 99, so quantity never reaches zero.
                        if (quantity <= 0) {
                            quantity = 99;
                        }
                        countLabel.setText(Integer.toString(quantity));
                        totalLabel.setText(Integer.toString(((CardSlot) BaseScreen.focus).getCard().getPrice() * quantity));
                    }
                } else if (cancelButton.containsPoint(Engine.pointer)) {
                    refreshInfo(false);
                } else if (buyButton.containsPoint(Engine.pointer)) {
                    confirmAction();
                }
            } else {
                // Without a pointer press, codes 2 and 1 step the quantity down and up with the
                // same wrap and label refresh.
                if (ButtonSequence.isNewPress(2) && tabGroup.getIndex() != 2) {
                    quantity--;
                    if (quantity <= 0) {
                        quantity = 99;
                    }
                    countLabel.setText(Integer.toString(quantity));
                    totalLabel.setText(Integer.toString(((CardSlot) BaseScreen.focus).getCard().getPrice() * quantity));
                }
                if (ButtonSequence.isNewPress(1) && tabGroup.getIndex() != 2) {
                    quantity++;
                    if (quantity > 99) {
                        quantity = 1;
                    }
                    countLabel.setText(Integer.toString(quantity));
                    totalLabel.setText(Integer.toString(((CardSlot) BaseScreen.focus).getCard().getPrice() * quantity));
                }
                // Code 8192 closes the panel and code 16384 buys, the same codes the browsing mode
                // uses to leave the shop and open a card.
                if (ButtonSequence.isNewPress(8192)) {
                    refreshInfo(false);
                }
                if (ButtonSequence.isNewPress(16384)) {
                    confirmAction();
                }
            }
            // Returning here keeps the base update and grid navigation from moving focus while the
            // panel is open.
            return;
        }

        super.update();
        // Dragging alone reaches only group 12, because every other group also requires a new
        // press.
        if (ButtonSequence.isNewPress(262144) || Engine.dragging) {
            Rect hit = Game.hitMap.findAt(Engine.pointer.x, Engine.pointer.y);
            if (hit != null) {
                if (hit.groupId == 10 && ButtonSequence.isNewPress(262144)) {
                    // The tab row splits into thirds. For example, width 90 gives 30-pixel
                    // columns, so an offset of 65 selects tab 2. An offset in the leftover pixels
                    // past 3 × (width / 3) matches no case.
                    switch ((Engine.pointer.x - hit.getX()) / (hit.getWidth() / 3)) {
                    case 0:
                        tabGroup.highlight.setFrame(0);
                        tabGroup.setIndex(0);
                        loadItems(tabGroup.getIndex());
                        break;
                    case 1:
                        tabGroup.highlight.setFrame(1);
                        tabGroup.setIndex(1);
                        loadItems(tabGroup.getIndex());
                        break;
                    case 2:
                        tabGroup.highlight.setFrame(2);
                        tabGroup.setIndex(2);
                        loadItems(tabGroup.getIndex());
                        break;
                    }
                    // Returns so the cycling and key handling below don't run in the same frame.
                    return;
                } else if (hit.groupId == 13 && ButtonSequence.isNewPress(262144)) {
                    // The bar splits into four columns. Column 0 does nothing; columns 1–3 change
                    // game state and select item filter + 1 in the menu.
                    final int filter = (Engine.pointer.x - hit.getX()) / (hit.getWidth() / 4);
                    switch (filter) {
                    case 0:
                        return;
                    case 1:
                        if (Game.gameMode == 0) {
                            Game.setState(18);
                        } else {
                            Game.setState(21);
                        }
                        break;
                    case 2:
                        Game.setState(23);
                        break;
                    case 3:
                        Game.setState(7);
                        break;
                    }
                    if (Game.gameMode == 0) {
                        BattleScreen.menuPanel.select(filter + 1);
                    } else {
                        GameScreen.sideMenu.select(filter + 1);
                    }
                    StageScreen.prerender();
                    return;
                } else if (hit.groupId == 11 && ButtonSequence.isNewPress(262144)) {
                    if (Game.gameMode == 0) {
                        Game.setState(17);
                    } else {
                        Game.setState(19);
                    }
                    return;
                } else if (hit.groupId == 12) {
                    final Rect scroll = grids[1].getLabelPart();
                    if (scroll != null) {
                        // Page = offset / (height / pageCount). For example, height 60 with 3
                        // pages gives 20 per page, so offset 45 selects page 2.
                        grids[1].setPage((Engine.pointer.y - scroll.getY()) / (scroll.getHeight() / grids[1].getPageCount()));
                    }
                    return;
                } else if (hit.groupId >= 0 && hit.groupId <= 8 && ButtonSequence.isNewPress(262144)) {
                    BaseScreen.messageBox.hide();
                    // For example, id 7 maps to row 2, column 1, matching the row-major order used
                    // at registration.
                    BaseScreen.focus = grids[1].cells[hit.groupId / 3][hit.groupId % 3];
                    // The panel opens only for a card slot (type 4) that holds a card, which keeps
                    // refreshInfo's getCard calls non-null.
                    if (BaseScreen.focus.getType() == 4 && ((CardSlot) BaseScreen.focus).getCard() != null) {
                        refreshInfo(true);
                    }
                    return;
                }
            }
        }

        // While grid 0 is active, the tab cursor cycles, and codes 8 or 4 reload the card list for
        // the new index.
        if (activeGrid == 0) {
            tabGroup.cycle();
            if (ButtonSequence.isNewPress(8)
                    || ButtonSequence.isNewPress(4)) {
                loadItems(tabGroup.getIndex());
            }
        }

        // Opens the panel for a focused card slot holding a card; every tab does the same thing.
        if (ButtonSequence.isNewPress(16384) && BaseScreen.focus.getType() == 4) {
            if (((CardSlot) BaseScreen.focus).getCard() != null) {
                BaseScreen.messageBox.hide();
                switch (tabGroup.getIndex()) {
                case 0:
                    refreshInfo(true);
                    break;
                case 1:
                    refreshInfo(true);
                    break;
                case 2:
                    refreshInfo(true);
                    break;
                }
            }
        }

        // Codes 8192 or 32 leave the shop to state 17 or 19, depending on gameMode, matching the
        // group 11 rectangle.
        if (ButtonSequence.isNewPress(8192)
                || ButtonSequence.isNewPress(32)) {
            if (Game.gameMode == 0) {
                Game.setState(17);
            } else {
                Game.setState(19);
            }
        }
    }

    /**
     * Opens the purchase panel (true) or closes it (false). Focus must be a CardSlot with a
     * non-null card, because getCard is called without a null check.
     */
    private void refreshInfo(boolean visible) {
        quantity = 1;
        selector.visible = visible;
        focusMarker.visible = visible;
        countLabel.visible = visible;
        totalLabel.visible = visible;
        countLabel.setText(Integer.toString(quantity));
        // Shows the single price because quantity was just reset to 1.
        totalLabel.setText(Integer.toString(((CardSlot) BaseScreen.focus).getCard().getPrice()));

        // The status label shows only when opening on tab 1 or 2 and always hides on close;
        // opening on tab 0 leaves it untouched.
        if (!visible || tabGroup.getIndex() == 0) {
            if (!visible) {
                statusLabel.visible = visible;
            }
        } else {
            statusLabel.visible = visible;
        }

        if (visible && tabGroup.getIndex() == 2) {
            infoMarker.visible = visible;
        }
        if (!visible) {
            infoMarker.visible = visible;
        }
        nameLabel.visible = visible;
        priceCaption.visible = visible;
        priceLabel.visible = visible;
        qtyCaption.visible = visible;
        qtyLabel.visible = visible;
        expCaption.visible = visible;
        expLabel.visible = visible;

        // An icon id of -1 means the card has no icon frame, so frame 0 is used.
        if (((CardSlot) BaseScreen.focus).getCard().getIconId() == -1) {
            focusMarker.setFrame(0);
        } else {
            focusMarker.setFrame(((CardSlot) BaseScreen.focus).getCard().getIconId());
        }

        final Card info = ((CardSlot) BaseScreen.focus).getCard();
        // Kinds 0 and 2 fill the price, quantity and experience rows from different values slots.
        // Kinds 1 and 3 clear these rows and use the status label. Any other kind keeps the
        // previous texts.
        switch (info.info[0]) {
        case 0:
            nameLabel.font = Game.font;
            nameLabel.setColor(16767090);
            nameLabel.setText(info.getName());
            priceCaption.setText(Strings.texts[9]);
            priceLabel.setText(info.getPriceText());
            qtyCaption.setText(Strings.texts[10]);
            // Appending to an empty string turns the int into its decimal text.
            qtyLabel.setText(info.values[2] + "");
            expCaption.setText("Exp:");
            expLabel.setText(info.values[4] + "");
            break;
        case 1:
            nameLabel.font = Game.font;
            nameLabel.setColor(16767090);
            nameLabel.setText(info.getName());
            priceCaption.setText(null);
            priceLabel.setText(null);
            qtyCaption.setText(null);
            qtyLabel.setText(null);
            expCaption.setText(null);
            expLabel.setText(null);
            statusLabel.setText(info.getStatusText());
            break;
        case 2:
            nameLabel.font = Game.font;
            nameLabel.setColor(16767090);
            nameLabel.setText(info.getName());
            priceCaption.setText(Strings.texts[39]);
            priceLabel.setText(info.getPriceText());
            qtyCaption.setText(Strings.texts[40]);
            qtyLabel.setText(info.values[5] + "");
            expCaption.setText("Exp:");
            expLabel.setText(info.values[10] + "");
            break;
        case 3:
            nameLabel.font = Game.font;
            nameLabel.setColor(16767090);
            nameLabel.setText(info.getName());
            priceCaption.setText(null);
            priceLabel.setText(null);
            qtyCaption.setText(null);
            qtyLabel.setText(null);
            expCaption.setText(null);
            expLabel.setText(null);
            statusLabel.setText(info.getStatusText());
            break;
        }
    }

    public final void release() {
        // The message box is hidden before the base release, and the panel labels are cleared
        // afterwards.
        BaseScreen.messageBox.hide();
        super.release();
        selector.clear();
        countLabel.clear();
        totalLabel.clear();
    }
}
