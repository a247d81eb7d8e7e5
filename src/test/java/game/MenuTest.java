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
    Play play = Play.start().frames(20);

    play.press(16384).until(MenuScreen.class).frames(5);

    assertEquals(1, Game.language);
    assertTrue(Strings.texts.length >= 102);
    assertTrue(Strings.texts[70].length() > 0);
    assertNotNull(Game.font);
  }
}
