/*
 * Starts the game headless and checks the first screen it shows and how its selection answers
 * keys.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import game.battle.LanguageScreen;

import org.junit.jupiter.api.Test;

class GameStartTest {
  @Test
  void startsOnTheLanguageScreenAndDownMovesTheSelection() throws Exception {
    Play play = Play.start().frames(20);

    assertTrue(Game.getLayer() instanceof LanguageScreen);
    assertEquals(0, Play.field(Game.getLayer(), "selected"));
    // Key 2 moves the selection one entry down, from 0 to 1.
    play.press(2);
    assertEquals(1, Play.field(Game.getLayer(), "selected"));
    // Two presses of key 1 from entry 1 must end on entry 4.
    play.press(1).press(1);
    assertEquals(4, Play.field(Game.getLayer(), "selected"));
  }
}
