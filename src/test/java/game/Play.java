package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import game.battle.BattleScreen;
import game.battle.MenuScreen;
import game.i.ButtonSequence;
import game.save.SaveData;

/** Test driver: starts the game as GameMIDlet does and plays it frame by frame through Game's loop. */
final class Play {
  final GameMIDlet midlet;
  final Game game;

  private Play() throws Exception {
    // Headless setup runs before the MIDlet and Game are built.
    Headless.init();
    midlet = new GameMIDlet();
    Headless.setMidlet(midlet);
    // GameMIDlet.startApp, without the loop thread: the test runs the loop's steps itself.
    game = new Game(midlet);
    Display.getDisplay(midlet).setCurrent(game);
  }

  static Play start() throws Exception {
    return new Play();
  }

  /** Starts the game and picks English on the language screen: up to the main menu. */
  static Play toMenu() throws Exception {
    // Twenty steps pass before the language choice, so that the press lands on the language
    // screen.
    return start().frames(20).press(16384).until(MenuScreen.class);
  }

  /** With no save, the main menu's first entry: a new game, up to the farm. */
  static Play newGame() throws Exception {
    // With no save, the menu's first entry is a new game, so erasing first makes this repeatable.
    SaveData.erase();
    return toMenu().press(16384).until(BattleScreen.class).frames(2);
  }

  /** Runs n loop steps. */
  Play frames(int n) {
    for (int i = 0; i < n; i++) {
      game.step();
    }
    return this;
  }

  /**
   * Runs loop steps until the current layer is of the given class; the loader threads run
   * beside the loop, so this waits a little between steps (at most ten seconds).
   */
  Play until(Class layer) throws InterruptedException {
    // 2000 tries with a 5 ms sleep bound the wait at about ten seconds plus the steps' own time.
    for (int i = 0; i < 2000 && !layer.isInstance(Game.getLayer()); i++) {
      game.step();
      Thread.sleep(5);
    }
    if (!layer.isInstance(Game.getLayer())) {
      throw new AssertionError("still on " + Game.getLayer() + ", not " + layer.getName());
    }
    return this;
  }

  /** Presses and releases a key: its ButtonSequence bit is held for one step. */
  Play press(int bit) {
    // The bit is held for exactly one step, so a screen acting on a new press sees it once. The
    // second step sees the release.
    ButtonSequence.currentState |= bit;
    game.step();
    ButtonSequence.currentState &= ~bit;
    game.step();
    return this;
  }

  /** Taps the screen at (x, y) through Game's pointer handlers. */
  Play tap(int x, int y) {
    game.pointerPressed(x, y);
    game.step();
    game.pointerReleased(x, y);
    // The release is applied after the step has seen the bit held; one more step clears it,
    // so that a next tap is a new press.
    game.step();
    game.step();
    return this;
  }

  /**
   * getDeclaredField finds only fields declared on the owner's own class, not inherited ones.
   */
  static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}
