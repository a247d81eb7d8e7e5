/*
 * Shows text entry 95 from Strings.texts as a scrollable white text beside an image in a single
 * grid. It returns to state 7 and sets OptionsScreen.selectedOption to 2 when backButton is tapped
 * or 0x2000 is pressed. init must run before update, because update scrolls yesButton and
 * hit-tests backButton, and both are built there.
 */
package game.screen;

import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.ItemGrid;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;

import game.Game;
import game.i.ButtonSequence;

import app.data.text.Strings;

import javax.microedition.lcdui.Graphics;

/**
 * 文字页面：显示一段可滚动的文字，返回按钮回到界面 7
 */
public final class ConfirmScreen extends BaseScreen {
    private TextItem yesButton = null;
    private Rect backButton;

    public ConfirmScreen() {
        init();
    }

    public final void init() {
        super.init();

        // 网格含1个ImageBox + 1个文字
        grids = new ItemGrid[1];
        grids[0] = new ItemGrid(0, 0, 0, 2);
        grids[0].addExtra(new ImageBox(14, 1));
        yesButton = (TextItem) grids[0].addExtra(new TextItem(14, 2));
        yesButton.setColor(0xffffff);
        yesButton.enableScroll(true);
        yesButton.setText(Strings.texts[95]);
        yesButton.setHint(14, 4, "scrollbar");

        backButton = new Rect(UiResources.getRect(14, 3));
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void update() {
        yesButton.update();

        // Any new 0x40000 press returns here even when it misses backButton, so the 0x2000 check
        // below is skipped on that frame.
        if (ButtonSequence.isNewPress(0x40000)) {
            if (backButton.containsPoint(Engine.pointer)) {
                Game.setState(7);
                OptionsScreen.selectedOption = 2;
            }
            return;
        }

        if (ButtonSequence.isNewPress(0x2000)) {
            Game.setState(7);
            OptionsScreen.selectedOption = 2;
        }
    }

    public final void release() {
        super.release();
    }
}
