package game.battle;

import javax.microedition.lcdui.Graphics;

/**
 * One full-screen state of the game, the layer game.Game holds as the current screen: Game
 * creates it, calls init once, then update and paint once per tick, and dispose when it switches
 * to another state.
 */
public interface Layer {
  /**
   * Called by Game.setState right after the layer is created (or taken from getInstance).
   */
  void init();

  /**
   * One tick of logic and input.
   */
  void update();

  /**
   * Draws the whole 240x378 frame.
   */
  void paint(Graphics g);

  /**
   * Called by Game.setState on the outgoing layer.
   */
  void dispose();
}
