/*
 * Same flow and layout as the chapter screen, but built from UI resource group 14 and always
 * filled with Strings.texts entry 95, whatever the language.
 */
package game.battle;

import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;

import game.Game;
import game.i.ButtonSequence;
import app.data.text.Strings;

import javax.microedition.lcdui.Graphics;

public final class HomeScreen implements Layer {
  private Rect button;
  private ImageBox label = null;
  private TextItem scrollBar = null;

  public final void update() {
    this.scrollBar.update();
    // Because of the else-if, 8192 is checked only in frames with no new 262144 press, so a press
    // outside the button does nothing more that frame.
    if (ButtonSequence.isNewPress(262144)) {
      if (this.button.containsPoint(Engine.pointer)) {
        Game.setState(2);
      }
    } else if (ButtonSequence.isNewPress(8192)) {
      Game.setState(2);
    }
  }

  public final void dispose() {
    this.label.clear();
    this.scrollBar.clear();
  }

  public final void init() {
    this.label = new ImageBox(14, 1);

    this.scrollBar = new TextItem(14, 2);
    this.scrollBar.setColor(16777215);
    this.scrollBar.enableScroll(true);
    this.scrollBar.setText(Strings.texts[95]);
    this.scrollBar.setHint(14, 4, "scrollbar");

    this.button = new Rect(UiResources.getRect(14, 3));
  }

  public final void paint(Graphics g) {
    if (MenuScreen.background != null) {
      g.drawImage(MenuScreen.background, 0, 0, 0);
    }

    this.label.paint(g);
    this.scrollBar.paint(g);
  }
}
