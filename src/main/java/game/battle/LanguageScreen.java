/*
 * Shows a white logo splash for a fixed number of frames, then a vertical list of five language
 * images with an arrow beside the selected one. Confirming stores the choice in Game.language and
 * switches to state 16. paint counts splashFrames down, and update ignores all input until it
 * reaches zero, so the splash length follows paint calls rather than updates. init loads the
 * images and builds the hit rectangles that paint also uses to place images and the arrow.
 */
package game.battle;

import app.ui.Engine;
import app.ui.Rect;

import game.Game;
import game.i.ButtonSequence;
import game.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LanguageScreen implements Layer {
  /**
   * Pixel gap between entries, also used to pad each hit box and to offset the arrow.
   */
  private int spacing = 25;

  private Image[] images;

  private Rect[] buttons;
  private Image arrow;
  private Image logo;

  /**
   * Counted down only in paint, while update waits for zero.
   */
  private int splashFrames = 15;

  private int selected = 0;

  private void confirmSelection() {
    // Languages are numbered 1 to 5, so list index 0 becomes language 1.
    Game.language = this.selected + 1;
    Game.setState(16);
  }

  public final void update() {
    if (this.splashFrames > 0) {
      return;
    }

    // Tapping an entry that is not selected only selects it. Tapping the entry that is already
    // selected confirms it.
    if (ButtonSequence.isNewPress(262144)) {
      for (int i = 0; i < this.buttons.length; i++) {
        if (this.buttons[i].containsPoint(Engine.pointer)) {
          if (this.selected != i) {
            this.selected = i;
            return;
          }
          confirmSelection();
        }
      }
    }

    // Keys 1 and 2 move the selection with wrap-around: key 1 from 0 goes to 4, and key 2 from 4
    // goes to 0.
    if (ButtonSequence.isNewPress(1)) {
      this.selected--;
      if (this.selected < 0) {
        this.selected = 4;
      }
    }

    if (ButtonSequence.isNewPress(2)) {
      this.selected++;
      if (this.selected >= 5) {
        this.selected = 0;
      }
    }

    if (ButtonSequence.isNewPress(16384)) {
      confirmSelection();
    }
  }

  public final void dispose() {
    for (int i = 0; i < 5; i++) {
      this.images[i] = null;
    }
    this.images = null;
    this.arrow = null;
    this.logo = null;
  }

  public final void init() {
    this.images = new Image[5];
    this.buttons = new Rect[5];

    int totalW = 0;
    int maxH = 0;
    int totalH = 0;
    int maxW = 0;
    for (int i = 0; i < 5; i++) {
      this.images[i] = GameUtils.loadImage(new StringBuffer().append("Language").append(i).toString());
      this.buttons[i] = new Rect(0, 0, 0, 0);

      // The subtraction binds before the shift, so x = (240 - width) / 2. A 100-pixel-wide image
      // gives x = 70. The y value centres five images and four gaps in 378 pixels, then starts
      // each box half a gap above its image. With height 40 and spacing 25: (378 - 300) >> 1 = 39,
      // so entry 0 has y = 27 and entry 1 has y = 39 + 40 + 25 - 12 = 92, each 90 pixels tall.
      totalW = 240 - this.images[i].getWidth() >> 1;
      totalH = (378 - (4 * this.spacing + this.images[i].getHeight() * 5) >> 1) + i * this.images[i].getHeight()
          + i * this.spacing - (this.spacing >> 1);

      maxW = this.images[i].getWidth();
      maxH = this.images[i].getHeight() + (this.spacing << 1);

      this.buttons[i].setBounds(totalW, totalH, maxW, maxH);
    }

    this.arrow = GameUtils.loadImage("LanguageArrow");
  }

  public final void paint(Graphics g) {
    if (this.splashFrames > 0) {
      if (this.logo == null) {
        this.logo = GameUtils.loadImage("logo");
      }

      Game.fillBackground(g, 16777215);
      // Anchor 3 centres the logo on (120, 189), the middle of the 240x378 screen.
      g.drawImage(this.logo, 120, 189, 3);
      this.splashFrames--;
      return;
    }

    Game.fillBackground(g, 0);

    for (int i = 0; i < 5; i++) {
      // Each image is centred horizontally on x = 120 and vertically on the middle of its hit box.
      g.drawImage(this.images[i], 120, this.buttons[i].getY() + (this.buttons[i].getHeight() >> 1), 3);
    }

    // The arrow's top-left corner sits half a gap to the right of the selected box and one gap
    // below its top.
    g.drawImage(this.arrow,
        this.buttons[this.selected].getX() + this.buttons[this.selected].getWidth() + this.spacing / 2,
        this.buttons[this.selected].getY() + this.spacing, 0);
  }
}
