/*
 * Singleton screen that shows a rippling column of localized text while a LoadingThread, created
 * with this screen, runs the staged loading. advanceStep increments step and does the work tied to
 * the new value: stage 2 loads the map, 3 builds the sorted item id list, 4 loads animation data
 * and 5 loads stats and strings. update calls Game.finishLoad once step reaches 100. init resets
 * step and starts a new thread on every call, and getStep gives package code a read of the current
 * step.
 */
package game.battle;

import app.core.gfx.anim.Palette;
import app.core.gfx.map.MapData;
import app.core.gfx.map.MapLoader;
import app.data.stats.Stats;
import app.data.text.Strings;

import game.Game;
import game.GameConfig;
import game.GameUtils;
import game.locale.LocaleTexts;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements Layer {
  private int step;
  private static LoadingScreen instance;

  private int index;

  public static LoadingScreen getInstance() {
    if (instance == null) {
      instance = new LoadingScreen();
    }

    return instance;
  }

  public final void update() {
    // index moves one scroll step per frame. Past the last scrollSteps entry it jumps back to the
    // text length, which restarts the wave.
    this.index++;
    if (this.index > GameConfig.scrollSteps.length - 1) {
      this.index = LocaleTexts.currentText.length();
    }

    if (this.step >= 100) {
      Game.finishLoad();
    }
  }

  public final void dispose() {
  }

  public final void init() {
    // Starting at the text length keeps index - i between 1 and index for every character. With 10
    // characters, character 0 reads scrollSteps[10] and character 9 reads scrollSteps[1].
    this.index = LocaleTexts.currentText.length();
    this.step = 0;
    new LoadingThread(this).start();
  }

  public final void paint(Graphics g) {
    Game.fillBackground(g, 0);

    for (int i = 0; i < LocaleTexts.currentText.length(); i++) {
      g.setColor(16770143);
      // Each character sits at x = 2 + i * charSpacing. Its y offset lags one scroll step behind
      // the previous character, which makes the text ripple.
      GameUtils.drawText(g, LocaleTexts.currentText.substring(i, i + 1), 2 + i * GameConfig.charSpacing,
          378 - GameConfig.scrollSteps[this.index - i], 36, 16119760,
          6432559);
    }
  }

  static int getStep(LoadingScreen screen) {
    return screen.step;
  }

  static int advanceStep(LoadingScreen screen) {
    screen.step++;
    // Each call does the work for exactly one stage, so the stages run in order, one per call.
    if (screen.step == 1) {
      Game.setBusy(false);
    } else if (screen.step == 2) {
      MapLoader loader = MapLoader.getInstance();
      loader.load(Game.gameMode, "/bin/map.bin");
      Game.world = new MapData(loader);
    } else if (screen.step == 3) {
      int stage = Game.gameMode;

      long[] bits;
      int i;
      // A bitset over all item ids removes duplicates from the stage's item list. With itemCount
      // 130 it holds 3 longs, and item 70 sets bit 6 of bits[1].
      bits = new long[Strings.itemCount / 64 + 1];
      for (i = 0; i < bits.length; i++) {
        bits[i] = 0L;
      }

      int index = stage;
      int count = 0;
      for (i = Strings.stageItems[index].length - 1; i >= 0; i--) {
        short bitIndex = Strings.stageItems[index][i];
        bits[(bitIndex / 64)] |= (1L << bitIndex % 64);
      }

      // The first pass counts set bits so the array can be sized exactly. The second pass fills
      // it, so visibleIds comes out in ascending id order.
      for (i = 0; i < Strings.itemCount; i++) {
        if ((bits[(i / 64)] & 1L << i % 64) != 0L) {
          count++;
        }
      }

      int[] visible = new int[count];
      count = 0; for (i = 0; i < Strings.itemCount; i++) {
        if ((bits[(i / 64)] & 1L << i % 64) != 0L) {
          visible[count] = i;
          count++;
        }
      }
      Game.visibleIds = visible;
    } else if (screen.step == 4) {
      // This stage reads Game.visibleIds, so it depends on stage 3 having run first.
      Palette.load("/bin/animation.bin", Game.visibleIds, Strings.sprites, Strings.panelData);
      Palette.panelData = Strings.panelData;
    } else if (screen.step == 5) {
      Stats.load(Game.gameMode);
      Strings.load(Game.gameMode);
    }
    return screen.step;
  }
}
