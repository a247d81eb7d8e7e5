/*
 * Sound settings screen. A toggle flips Sound.enabled, starts or stops sound 0, and sets
 * stateLabel to frame 1 for on or 0 for off. A back button or key 8192 switches the game to state
 * 2. init must run first, and it sets the label frame from the current flag.
 */
package game.battle;

import app.audio.Sound;
import app.ui.Engine;
import app.ui.ImageBox;
import app.ui.Rect;
import app.ui.TextItem;
import app.ui.UiResources;

import game.Game;
import game.i.ButtonSequence;

import javax.microedition.lcdui.Graphics;

public final class SoundScreen implements Layer {
  private Rect backButton;
  private Rect toggleButton;

  private ImageBox titleLabel;
  private ImageBox stateLabel;
  private TextItem scrollBar;

  public final void update() {
    if (ButtonSequence.isNewPress(262144)) {
      if (this.backButton.containsPoint(Engine.pointer)) {
        Game.setState(2);
        return;
      }

      if (this.toggleButton.containsPoint(Engine.pointer)) {

        // The assignment flips the flag, and the if then tests the new value. True starts sound 0,
        // false stops it.
        if (Sound.enabled = !Sound.enabled) {
          Sound.play(0, -1);
          this.stateLabel.setFrame(1);
        } else {
          Sound.stop(0);
          this.stateLabel.setFrame(0);
        }

      }

    } else {
      // Keys 4 and 8 toggle only in frames without a new 262144 press.
      if (ButtonSequence.isNewPress(4) || ButtonSequence.isNewPress(8)) {

        // Key toggling starts or stops sound 0 and sets the label as the pointer path does.
        if (Sound.enabled = !Sound.enabled) {
          Sound.play(0, -1);
          this.stateLabel.setFrame(1);
        } else {
          Sound.stop(0);
          this.stateLabel.setFrame(0);
        }
      }

      if (ButtonSequence.isNewPress(8192)) {
        Game.setState(2);
      }
    }
  }

  public final void dispose() {
    this.titleLabel.clear();
    this.stateLabel.clear();
    this.scrollBar.clear();
  }

  public final void init() {
    this.titleLabel = new ImageBox(15, 1);

    this.stateLabel = new ImageBox(15, 4);

    this.scrollBar = new TextItem(15, 2);

    this.stateLabel.setMode(1);

    // The label frame follows the current flag, so the screen opens showing the existing setting.
    if (Sound.enabled) {
      this.stateLabel.setFrame(1);
    } else {
      this.stateLabel.setFrame(0);
    }

    this.backButton = new Rect(UiResources.getRect(15, 3));

    this.toggleButton = new Rect(UiResources.getRect(15, 2));
  }

  public final void paint(Graphics g) {
    if (MenuScreen.background != null) {
      g.drawImage(MenuScreen.background, 0, 0, 0);
    }

    this.titleLabel.paint(g);
    this.stateLabel.paint(g);
  }
}
