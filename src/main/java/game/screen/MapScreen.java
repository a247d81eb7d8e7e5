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
        eng.objects.removeAllElements();
        super.init();

        grids = new ItemGrid[1];

        // The grid is filled from Game.menuLabels, and each cell shows a popup of its entry's name
        // and description when tapped.
        grids[0] = new ItemGrid(0, 3, 3, 5);
        grids[0].addExtra(new ImageBox(0, 1));

        int ctr = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                grids[0].setItemAt(new CardSlot(0, 2, null), r, c);
                grids[0].cells[r][c].setPosition(
                    grids[0].cells[0][0].bounds.getX() + c * grids[0].cells[0][0].bounds.getWidth() + c * 3,
                    grids[0].cells[0][0].bounds.getY() + r * grids[0].cells[0][0].bounds.getHeight() + r * 6
                );
                // The hit id is r * 3 + c, so update() recovers the cell with id / 3 and id % 3.
                Game.hitMap.register(grids[0].cells[r][c].bounds, (short) (ctr + 0));
                ctr++;
            }
        }

        grids[0].setLabel(0, 3, "scrollbar");
        grids[0].buildSlots();
        grids[0].setEntries(Game.menuLabels, true, false);
        Game.hitMap.register(grids[0].getLabelPart(), (short) 12);

        focus = grids[0].cells[0][0];
        Game.hitMap.register(new Rect(UiResources.getRect(0, 4)), (short) 11);

        if (Game.variant == 0) {
            Game.hitMap.register(BattleScreen.MenuCanvas.createCanvas(), (short) 13);
        } else {
            Game.hitMap.register(GameScreen.SceneCanvas.createCanvas(), (short) 13);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        Backdrop.instance.paint(g);
        Effects.render(g);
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
                    grids[0].setPage((Engine.pointer.y - labelRect.getY()) / (labelRect.getHeight() / grids[0].getPageCount()));
                }
            } else if (hit.groupId == 11) {
                // 返回按钮
                if (ButtonSequence.isNewPress(0x40000)) {
                    if (Game.variant == 0) {
                        Game.showScreen(17);
                    } else {
                        Game.showScreen(19);
                    }
                    return;
                }
            } else if (hit.groupId == 13) {
                // 底部工具栏
                int btn = (Engine.pointer.x - hit.getX()) / (hit.getWidth() / 4);
                if (ButtonSequence.isNewPress(0x40000)) {
                    switch (btn) {
                        case 0:
                            if (Game.variant == 0) Game.showScreen(13);
                            else Game.showScreen(20);
                            break;
                        case 1:
                            if (Game.variant == 0) Game.showScreen(18);
                            else Game.showScreen(21);
                            break;
                        case 2:
                            return; // 当前页面
                        case 3:
                            Game.showScreen(7);
                            break;
                    }
                    // The highlighted toolbar button is offset by one from the slot index.
                    if (Game.variant == 0) BattleScreen.MenuCanvas.select(btn + 1);
                    else GameScreen.SceneCanvas.select(btn + 1);
                    StageScreen.prerender();
                    return;
                }
            } else if (hit.groupId >= 0 && hit.groupId <= 8 && ButtonSequence.isNewPress(0x40000)) {
                // 地图格子点击
                focus = grids[0].cells[hit.groupId / 3][hit.groupId % 3];
                // The box is hidden first so that the visible check below passes and the popup is
                // rebuilt for the new cell.
                messageBox.hide();
                if (!messageBox.visible && focus.getType() == 4 && ((CardSlot) focus).getCard() != null) {
                    // 在格子旁弹出信息框，显示名称和描述
                    short[] signalPos = focus.bounds.anchorPoint(3);
                    TextBox box = messageBox;
                    // The "|" separates the name from the description within a single text.
                    String text = ((CardSlot) focus).getCard().getName() + "|" + ((CardSlot) focus).getCard().getDescription();
                    box.clear();
                    box.firstLine = 0;
                    box.setText(text);
                    box.anchorX = signalPos[0];
                    box.anchorY = signalPos[1];
                    box.layout();
                    box.y = box.anchorY;
                    // Before framing, the box is centred horizontally on the anchor. The frame
                    // styles below then reposition it inside their frame: style 0 adds a 3-pixel
                    // inset, and other styles sit flush with the frame.
                    box.x = box.anchorX - (box.width >> 1);
                    box.visible = true;
                    if (box.style == 0) {
                        box.frameId = Effects.openWindow(1, box.anchorX, box.anchorY, box.width, box.height, 20, Effects.frameImage, false, 1);
                        box.x = Effects.frames[box.frameId][1] + 3;
                        box.y = Effects.frames[box.frameId][2] + 3;
                    } else if (box.style == 2) {
                        box.frameId = Effects.openPanel(box.x - 3, box.y - 3, box.x - 3, box.y - 3, box.width + 1, box.height + 1, 1, Effects.frameImage, true,
                                -1, 1);
                    } else {
                        box.frameId = Effects.openWindow(1, box.anchorX, box.anchorY, box.width, box.height, 5, Effects.frameImage, false, 1);
                        box.timer = 0;
                        box.x = Effects.frames[box.frameId][1];
                        box.y = Effects.frames[box.frameId][2];
                    }
                    box.moveTo(box.x, box.y);
                }
            }
        }

        // 返回
        if (ButtonSequence.isNewPress(0x2000) || ButtonSequence.isNewPress(0x100)) {
            if (Game.variant == 0) {
                Game.showScreen(17);
            } else {
                Game.showScreen(19);
            }
        }
    }

    public final void release() {
        // Hides the popup so its frame does not carry over to the next screen.
        messageBox.hide();
        super.release();
    }
}
