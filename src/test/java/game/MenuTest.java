/*
 * Drives a fresh start through the language screen to the main menu, runs five more loop steps,
 * and checks the English choice, the loaded text table and the font.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.text.Strings;
import game.battle.MenuScreen;

import org.junit.jupiter.api.Test;

class MenuTest {
  @Test
  void englishLoadsTheResourcesAndOpensTheMainMenu() throws Exception {
    Play.toMenu().frames(5);

    assertTrue(Game.getLayer() instanceof MenuScreen);
    assertEquals(1, Game.language);
    assertTrue(Strings.texts.length >= 102);
    assertTrue(Strings.texts[70].length() > 0);
    assertNotNull(Game.font);
  }
}
