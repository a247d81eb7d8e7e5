/*
 * Hosts the ScreenManager overlay and paints it over either a static menu image in phase 2 or an
 * offscreen 240x378 snapshot of the current scene. renderMode draws the snapshot (the battle scene
 * for gameMode 0, the world for gameMode 1) while Palette.panelData is swapped to
 * Strings.panelData and then restored. prerender marks the buffer dirty so the next paint redraws
 * it, and init draws it at once. All fields except mode are static and shared across instances,
 * and dispose clears menuImage and sharedState.
 */
package game.battle;

import app.core.gfx.PanelData;
import app.core.gfx.anim.Palette;
import app.data.text.Strings;

import game.Game;
import game.GameUtils;
import game.screen.ScreenManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen implements Layer {
  private int mode = 0;

  private static Image menuImage;

  public static ScreenManager sharedState;

  private static Image buffer;
  private static boolean bufferDirty;

  public StageScreen(int i) {

    if (sharedState == null) {
      sharedState = new ScreenManager();
    }

    this.mode = i;
    // The menu image is loaded only in phase 2, and only once until dispose clears it.
    if ((Game.phase == 2) && (menuImage == null)) {
      menuImage = GameUtils.loadImage("mainMenu");
    }
  }

  public final void update() {
    ScreenManager.update();
  }

  public final void dispose() {
    ScreenManager.clearCurrent();
    menuImage = null;
    sharedState = null;
  }

  private static void renderMode(Graphics g) {
    // Any other gameMode draws nothing, so the buffer keeps its old contents.
    switch (Game.gameMode) {
      case 0:
        BattleScreen.paintScene(g);
        break;
      case 1:
        GameScreen.drawWorld(g);
        break;
    }
  }

  public final void init() {
    ScreenManager.show(this.mode);

    if (Game.phase == 2)
      return;
    if (buffer == null) {
      buffer = Image.createImage(240, 378);
    }
    Graphics g = buffer.getGraphics();
    // The panel data is swapped for the draw and restored afterwards, so later drawing uses the
    // previous panel set again.
    PanelData[] old = Palette.panelData;
    Palette.panelData = Strings.panelData;
    renderMode(g);
    Palette.panelData = old;
  }

  public static void prerender() {
    if (Game.phase == 2) {
      return;
    }

    // prerender draws now and also sets the flag, so the next paint draws the snapshot once more.
    bufferDirty = true;

    if (buffer == null) {
      buffer = Image.createImage(240, 378);
    }

    Graphics g = buffer.getGraphics();

    PanelData[] old = Palette.panelData;

    Palette.panelData = Strings.panelData;

    renderMode(g);

    Palette.panelData = old;
  }

  public final void paint(Graphics g) {
    if (Game.phase == 2) {
      // Anchor 3 centres the menu image on the middle of the 240x378 screen.
      g.drawImage(menuImage, 120, 189, 3);
    } else {
      if (bufferDirty) {
        bufferDirty = false;
        if (buffer == null) {
          buffer = Image.createImage(240, 378);
        }
        Graphics tg = buffer.getGraphics();
        PanelData[] old = Palette.panelData;
        Palette.panelData = Strings.panelData;
        renderMode(tg);
        Palette.panelData = old;
      }

      // Anchor 20 is TOP|LEFT, so the snapshot covers the screen from its origin.
      g.drawImage(buffer, 0, 0, 20);
    }

    ScreenManager.render(g);
  }
}
