/*
 * Runs a screen with two grids: one holds a hidden category cursor and an image, the other three
 * stacked marquee text rows with a scrollbar. init registers the rows and scrollbar in Game.hitMap
 * by group id. update maps pointer hits back through those ids to show a row's caption in a timed
 * hint, page the list, or leave to state 17 or 19 by Game.gameMode. Buttons 4 and 8 cycle the
 * cursor and reload the rows through handleCursor.
 */
package game.screen;

import app.ui.Component;
import app.ui.Cursor;
import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.ItemGrid;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;
import game.Game;
import game.battle.BattleScreen;
import game.core.GameCore;
import game.i.ButtonSequence;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen
{

    /**
     * The shared GameCore is created only when absent, since update reads caption text from it.
     */
    public GameScreen()
    {
        if(Game.core == null)
            Game.core = new GameCore();
        init();
    }

    public final void init()
    {
        Engine.getInstance().items.removeAllElements();
        // Each reset flag is consumed once, returning the matching target's sprite to action 0;
        // Game.gameMode decides which object holds that target.
        if(Game.battleReset)
        {
            Game.battleReset = false;
            if(Game.gameMode == 0)
                BattleScreen.mailbox.sprite.setAction(0);
            else
                game.battle.GameScreen.rightTarget.sprite.setAction(0);
        }
        if(Game.gameReset)
        {
            Game.gameReset = false;
            if(Game.gameMode == 0)
                BattleScreen.noticeBoard.sprite.setAction(0);
            else
                game.battle.GameScreen.leftTarget.sprite.setAction(0);
        }
        super.init();
        grids = new ItemGrid[2];
        grids[0] = new ItemGrid(0, 1, 1, 2);
        grids[1] = new ItemGrid(1, 1, 3, 0);
        cursor = (Cursor)grids[0].addItem(new Cursor(3, 2, 0, 2, 38));
        grids[0].addExtra(new ImageBox(3, 1));
        TextItem textitem = (TextItem)grids[1].setItemAt(new TextItem(3, 3, null), 0, 0);
        textitem.setMode(0);
        textitem.startMarquee(true);
        // i is each row's hit-map group id, so rows 0 to 2 get ids 0 to 2, which update turns back
        // into grid rows.
        int i = 0;
        Game.hitMap.register(grids[1].cells[0][0].bounds, (short)i);
        i++;
        // remaining rows are stacked below the first one
        for(int j = 1; j < 3; j++)
        {
            textitem = (TextItem)grids[1].setItemAt(new TextItem(3, 3, null), j, 0);
            textitem.align = 3;
            textitem.setMode(0);
            textitem.startMarquee(true);
            // Each row sits one row height plus 2 pixels per step below row 0; with a height of
            // 20, row 2 lands 44 pixels lower.
            grids[1].cells[j][0].setPosition(grids[1].cells[0][0].bounds.getX(), grids[1].cells[0][0].bounds.getY() + j * grids[1].cells[0][0].bounds.getHeight() + (j << 1));
            Game.hitMap.register(grids[1].cells[j][0].bounds, (short)i);
            i++;
        }

        cursor.visible = false;
        grids[0].buildSlots();
        grids[1].buildSlots();
        grids[1].setLabel(3, 5, "scrollbar");
        setLayer((byte)0);
        focus = grids[1].cells[0][0];
        // region 11 is the back button, region 12 the scrollbar
        Engine.getInstance().register(new Rect(UiResources.getRect(3, 7)), (short)11);
        Game.hitMap.register(grids[1].getLabelPart(), (short)12);
    }

    public final void paint(javax.microedition.lcdui.Graphics g)
    {
        super.paint(g);
        ScreenManager.arrowCursor.paint(g);
        drawOverlay(g);
    }

    public final void setLayer(byte byte0)
    {
        // Keeps the cursor index in step with the loaded category and gives control to the text
        // rows, focused on the first.
        grids[1].loadCategory(byte0);
        cursor.setIndex(byte0);
        activeGrid = 1;
        focus = grids[1].cells[0][0];
    }

    public final void update()
    {
        if(messageBox.visible)
        {
            // pageIndex acts as a tick counter, so an open hint closes after 21 updates.
            messageBox.pageIndex++;
            if(messageBox.pageIndex > 20)
                messageBox.hide();
        }
        // Button 2 is ignored while the first row is an empty text item, skipping even the base
        // update.
        if(ButtonSequence.isNewPress(2) && grids[1].cells[0][0].getType() == 6 && (((TextItem)grids[1].cells[0][0]).text == null || ((TextItem)grids[1].cells[0][0]).text.length() == 0))
            return;
        super.update();
        Rect rect;
        if((ButtonSequence.isNewPress(0x40000) || Engine.dragging) && (rect = Game.hitMap.findAt(Engine.pointer.x, Engine.pointer.y)) != null)
        {
            if(rect.groupId == 11)
            {
                if(ButtonSequence.isNewPress(0x40000))
                {
                    if(messageBox.visible)
                        messageBox.hide();
                    if(Game.gameMode == 0)
                        Game.setState(17);
                    else
                        Game.setState(19);
                }
            }
            else
            if(rect.groupId >= 0 && rect.groupId <= 2)
            {
                if(ButtonSequence.isNewPress(0x40000))
                {
                    if(messageBox.visible)
                        messageBox.hide();
                    // Tapping a row focuses it and, if it has a caption, shows that caption's
                    // GameCore text at the row's anchor point.
                    focus = grids[1].cells[rect.groupId % 3][0];
                    if(((TextItem)focus).getCaption() != null && ((TextItem)focus).getCaption().length() != 0)
                    {
                        short anchor[] = focus.bounds.anchorPoint(3);
                        messageBox.pageIndex = 0;
                        messageBox.showAt(Game.core.getText(((TextItem)focus).getCaption()), anchor[0], anchor[1]);
                    }
                }
            } else
            if(rect.groupId == 12)
            {
                if(messageBox.visible)
                    messageBox.hide();
                Rect labelRect;
                if((labelRect = grids[1].getLabelPart()) != null)
                    grids[1].setPage((Engine.pointer.y - labelRect.getY()) / (labelRect.getHeight() / grids[1].getPageCount()));
            }
        }
        Component component;
        // Acts only when the cell at the active grid's scroll position is a Cursor (type 5).
        if(ButtonSequence.isNewPress(4) && (component = grids[activeGrid].cells[grids[activeGrid].scrollY][grids[activeGrid].scrollX]) != null && component.getType() == 5)
        {
            ((Cursor)component).cycle();
            handleCursor((Cursor)component);
        }
        if(ButtonSequence.isNewPress(8) && (component = grids[activeGrid].cells[grids[activeGrid].scrollY][grids[activeGrid].scrollX]) != null && component.getType() == 5)
        {
            ((Cursor)component).cycle();
            handleCursor((Cursor)component);
        }
        if(ButtonSequence.isNewPress(8192))
            if(Game.gameMode == 0)
                Game.setState(17);
            else
                Game.setState(19);
    }

    private void handleCursor(Cursor categoryCursor)
    {
        // Only indexes 0 and 1 load a category; others leave the rows unchanged.
        switch(categoryCursor.getIndex())
        {
        default:
            break;

        case 0:
            grids[1].loadCategory(0);
            break;

        case 1:
            grids[1].loadCategory(1);
            break;
        }
    }

    public final void release()
    {
        // Hides the hint so its frame does not carry over to the scene.
        messageBox.hide();
        super.release();
    }

    private static Cursor cursor;
}
