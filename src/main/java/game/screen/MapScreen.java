/*
 * Shows Game.unlocks as a 3x3 grid of CardSlots and registers every cell and control with
 * Game.hitMap under a group id: 0–8 for cells, 11 for back, 12 for the page scrollbar and 13 for
 * the bottom toolbar. update turns a new 0x40000 press into a hit rect and acts on its groupId. A
 * cell tap moves focus and fills messageBox with the card's name and description; the other ids
 * change page or game state. init must run first, because every id update tests is registered
 * there.
 */
package game.screen;

import app.ui.Effects;
import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.ItemGrid;
import app.ui.CardSlot;
import app.ui.Rect;
import app.ui.TextBox;
import app.ui.UiResources;

import game.Game;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.battle.StageScreen;
import game.i.ButtonSequence;

import javax.microedition.lcdui.Graphics;

/**
 * 地图界面 (3x3 格子)
 */
public final class MapScreen extends BaseScreen {
    public MapScreen() {
        init();
    }

    public final void init() {
        Engine eng = Engine.getInstance();
        // Cleared before super.init, so entries added by the base init are kept and older ones are
        // dropped.
        eng.items.removeAllElements();
        super.init();

        grids = new ItemGrid[1];

        grids[0] = new ItemGrid(0, 3, 3, 5);
        grids[0].addExtra(new ImageBox(0, 1));

        // ctr numbers the cells row by row, so id = r * 3 + c. update reverses this with id / 3
        // and id % 3; for example, id 5 maps to row 1, column 2.
        int ctr = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                grids[0].setItemAt(new CardSlot(0, 2, null), r, c);
                // Every cell is placed relative to cell [0][0] with gaps of 3 across and 6 down.
                // With a width of 40, column 2 starts at x0 + 80 + 6.
                grids[0].cells[r][c].setPosition(
                    grids[0].cells[0][0].bounds.getX() + c * grids[0].cells[0][0].bounds.getWidth() + c * 3,
                    grids[0].cells[0][0].bounds.getY() + r * grids[0].cells[0][0].bounds.getHeight() + r * 6
                );
                // Registered after setPosition, so each hit area matches the cell's final place.
                Game.hitMap.register(grids[0].cells[r][c].bounds, (short) ctr);
                ctr++;
            }
        }

        grids[0].setLabel(0, 3, "scrollbar");
        grids[0].buildSlots();
        // Slots are filled only after buildSlots has created them; the label part registered next
        // also comes from that build.
        grids[0].setEntries(Game.unlocks, true, false);
        Game.hitMap.register(grids[0].getLabelPart(), (short) 12);

        focus = grids[0].cells[0][0];
        Game.hitMap.register(new Rect(UiResources.getRect(0, 4)), (short) 11);

        // Group 13 uses the toolbar that belongs to the current gameMode, and the same test picks
        // states 17/19 and 13/20 later.
        if (Game.gameMode == 0) {
            Game.hitMap.register(BattleScreen.menuPanel.getBounds(), (short) 13);
        } else {
            Game.hitMap.register(GameScreen.sideMenu.getBounds(), (short) 13);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        ScreenManager.arrowCursor.paint(g);
        Effects.paint(g);
        messageBox.paint(g);
    }

    public final void update() {
        super.update();

        Rect hit;
        if (ButtonSequence.isNewPress(0x40000) && (hit = Game.hitMap.findAt(Engine.pointer.x, Engine.pointer.y)) != null) {
            if (hit.groupId == 12) {
                // 翻页
                Rect labelRect = grids[0].getLabelPart();
                if (labelRect != null) {
                    // Page = pointer offset / (label height / page count) in integer division. For
                    // a height of 90 and 3 pages, an offset of 65 gives 65 / 30 = page 2.
                    grids[0].setPage((Engine.pointer.y - labelRect.getY()) / (labelRect.getHeight() / grids[0].getPageCount()));
                }
            } else if (hit.groupId == 11) {
                // 返回按钮
                if (ButtonSequence.isNewPress(0x40000)) {
                    if (Game.gameMode == 0) {
                        Game.setState(17);
                    } else {
                        Game.setState(19);
                    }
                    return;
                }
            } else if (hit.groupId == 13) {
                // 底部工具栏
                int btn = (Engine.pointer.x - hit.getX()) / (hit.getWidth() / 4);
                if (ButtonSequence.isNewPress(0x40000)) {
                    switch (btn) {
                        case 0:
                            if (Game.gameMode == 0) Game.setState(13);
                            else Game.setState(20);
                            break;
                        case 1:
                            if (Game.gameMode == 0) Game.setState(18);
                            else Game.setState(21);
                            break;
                        case 2:
                            return; // 当前页面
                        case 3:
                            Game.setState(7);
                            break;
                    }
                    // Menu entries are selected 1-based, so the toolbar button number is offset by
                    // one before prerender runs.
                    if (Game.gameMode == 0) BattleScreen.menuPanel.select(btn + 1);
                    else GameScreen.sideMenu.select(btn + 1);
                    StageScreen.prerender();
                    return;
                }
            } else if (hit.groupId >= 0 && hit.groupId <= 8 && ButtonSequence.isNewPress(0x40000)) {
                // 地图格子点击
                focus = grids[0].cells[hit.groupId / 3][hit.groupId % 3];
                messageBox.hide();
                // Only a type 4 slot holding a card opens the box; any other cell just takes
                // focus.
                if (!messageBox.visible && focus.getType() == 4 && ((CardSlot) focus).getCard() != null) {
                    // 在格子旁弹出信息框，显示名称和描述
                    short[] signalPos = focus.bounds.anchorPoint(3);
                    TextBox box = messageBox;
                    String text = ((CardSlot) focus).getCard().getName() + "|" + ((CardSlot) focus).getCard().getDescription();
                    box.clear();
                    box.lineCount = 0;
                    box.parse(text);
                    box.anchorX = signalPos[0];
                    // The second anchor coordinate is kept in boxWidth and later copied to
                    // originY, so it serves as the box's vertical anchor.
                    box.boxWidth = signalPos[1];
                    box.measure();
                    box.originY = box.boxWidth;
                    // Centres the text on the anchor: anchorX 100 with contentWidth 60 gives
                    // originX 70.
                    box.originX = box.anchorX - (box.contentWidth >> 1);
                    box.visible = true;
                    // Style 0 anchors the box with 20 and insets the text by 3. Style 2 opens a
                    // free box 3 outside the origin and one unit larger. Any other style anchors
                    // with 5, resets the page and uses the box corner as the origin.
                    if (box.style == 0) {
                        box.layoutHandle = Effects.openAnchoredBox(1, box.anchorX, box.boxWidth, box.contentWidth, box.contentHeight, 20, Effects.defaultStyle, false, 1);
                        box.originX = Effects.boxes[box.layoutHandle][1] + 3;
                        box.originY = Effects.boxes[box.layoutHandle][2] + 3;
                    } else if (box.style == 2) {
                        box.layoutHandle = Effects.openBox(box.originX - 3, box.originY - 3, box.originX - 3, box.originY - 3, box.contentWidth + 1, box.contentHeight + 1, 1, Effects.defaultStyle, true,
                                -1, 1);
                    } else {
                        box.layoutHandle = Effects.openAnchoredBox(1, box.anchorX, box.boxWidth, box.contentWidth, box.contentHeight, 5, Effects.defaultStyle, false, 1);
                        box.pageIndex = 0;
                        box.originX = Effects.boxes[box.layoutHandle][1];
                        box.originY = Effects.boxes[box.layoutHandle][2];
                    }
                    box.placeAnchors(box.originX, box.originY);
                }
            }
        }

        // 返回
        if (ButtonSequence.isNewPress(0x2000) || ButtonSequence.isNewPress(0x100)) {
            if (Game.gameMode == 0) {
                Game.setState(17);
            } else {
                Game.setState(19);
            }
        }
    }

    public final void release() {
        messageBox.hide();
        super.release();
    }
}
