/*
 * Shows a scrolling chapter text over the shared menu background and switches the game to state 2
 * on input. init builds the label, text item and button from UI resource group 13 and must run
 * before update, paint or dispose, because they all dereference those fields. Game.language
 * chooses which locale text fills the text item.
 */
package game.battle;

import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;

import game.Game;
import game.i.ButtonSequence;
import game.locale.LocaleTexts;

import javax.microedition.lcdui.Graphics;

public final class ChapterScreen implements Layer {
  private Rect button;
  private ImageBox label = null;
  private TextItem scrollBar = null;

  public final void update() {
    this.scrollBar.update();

    // A new 262144 press is handled on its own. It switches state only if Engine.pointer lies
    // inside button, and the return stops the same frame from also checking 8192.
    if (ButtonSequence.isNewPress(262144)) {
      if (this.button.containsPoint(Engine.pointer)) {
        Game.setState(2);
      }
      return;
    }

    if (ButtonSequence.isNewPress(8192)) {
      Game.setState(2);
    }
  }

  public final void dispose() {
    this.label.clear();
    this.scrollBar.clear();
  }

  public final void init() {
    this.label = new ImageBox(13, 1);
    this.scrollBar = new TextItem(13, 2);

    this.scrollBar.setColor(16777215);
    this.scrollBar.enableScroll(true);

    // Languages 1 to 5 map to the five locale texts, and any other value sets no text here.
    switch (Game.language) {
      case 1:
        this.scrollBar.setText(LocaleTexts.chapterEn);
        break;
      case 2:
        this.scrollBar.setText(LocaleTexts.chapterFr);
        break;
      case 3:
        this.scrollBar.setText(LocaleTexts.chapterGe);
        break;
      case 4:
        this.scrollBar.setText(LocaleTexts.chapterIt);
        break;
      case 5:
        this.scrollBar.setText(LocaleTexts.chapterSp);
    }

    this.scrollBar.setHint(14, 4, "scrollbar");

    this.button = new Rect(UiResources.getRect(13, 3));
  }

  public final void paint(Graphics g) {
    // The shared background may not be loaded, so drawing is skipped rather than passing null to
    // drawImage.
    if (MenuScreen.background != null) {
      g.drawImage(MenuScreen.background, 0, 0, 0);
    }

    this.label.paint(g);
    this.scrollBar.paint(g);
  }
}
