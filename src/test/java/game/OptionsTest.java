/*
 * Plays the options screen by keys and by taps: erasing the save through its confirmation panel,
 * opening and leaving the help text, and switching sound. The sound switch must also start or stop
 * the scene's music track and agree with the switch on the main menu's sound screen. Each test
 * starts a new game through Play, and row taps take one extra step so that taps in a row count as
 * separate presses.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import app.audio.Sound;
import game.battle.BattleScreen;
import game.battle.MenuScreen;
import game.battle.SoundScreen;
import game.save.SaveData;
import game.screen.ConfirmScreen;
import game.screen.OptionsScreen;
import game.screen.ScreenManager;

import org.junit.jupiter.api.Test;

/** Options (state 7), its help text (24) and erase panel, and the sound switches. */
class OptionsTest {
  // Centres of the options rows (form 5 item 2: 30 90 180 176, four rows of 44).
  private static final int X = 120;
  /**
   * Each row is 44 high and the list starts at y 90, so row 0's centre is 90 + 22 = 112.
   */
  private static final int[] ROW = { 112, 156, 200, 244 };
  // Back of the help text (form 14 item 3), yes and no of the erase panel (form 16 items 3, 4).
  private static final int[] HELP_BACK = { 120, 354 }, YES = { 70, 225 }, NO = { 170, 225 };

  @Test
  void keysEraseTheSaveFromOptionsAndLandOnTheMenu() throws Exception {
    // A save exists by this point, after newGame erased it, so the erase below has something to
    // remove.
    Play play = Play.newGame().press(16).until(game.battle.GameScreen.class).frames(2);
    assertTrue(SaveData.hasSave());

    // Bit 512 opens options, and one press of bit 1 leaves the cursor on row 3, the erase row that
    // ROW[3] taps in a later test.
    play.press(512).press(1);
    assertEquals(3, OptionsScreen.selectedOption);
    play.press(16384);
    assertTrue(panelVisible());
    play.press(8192);
    assertFalse(panelVisible());
    assertTrue(SaveData.hasSave());
    play.press(16384).press(16384);
    assertTrue(Game.getLayer() instanceof MenuScreen);
    assertFalse(SaveData.hasSave());
    assertEquals(0, Game.gameMode);
  }

  @Test
  void tapsSelectARowThenRunItAndTheHelpTextReturnsToRowTwo() throws Exception {
    Play play = Play.newGame();
    play.press(512);
    // Row 0 is already selected when options open, so one tap runs it and goes back to the farm.
    tap(play, X, ROW[0]);
    assertTrue(Game.getLayer() instanceof BattleScreen);

    play.press(512);
    tap(play, X, ROW[2]);
    assertTrue(ScreenManager.currentScreen instanceof OptionsScreen);
    // The first tap on row 2 only moved the cursor; this second tap runs the row and opens the
    // help text.
    tap(play, X, ROW[2]);
    assertTrue(ScreenManager.currentScreen instanceof ConfirmScreen);
    play.press(2).press(2);
    assertEquals(2, Play.field(Play.field(ScreenManager.currentScreen, "yesButton"), "scrollOffset"));
    tap(play, HELP_BACK[0], HELP_BACK[1]);
    assertEquals(2, OptionsScreen.selectedOption);
    play.frames(1);
    assertEquals(2, Play.field(Play.field(ScreenManager.currentScreen, "optionCursor"), "frame"));
    play.press(16384);
    assertTrue(ScreenManager.currentScreen instanceof ConfirmScreen);
  }

  @Test
  void tapEraseClosesOnNoAndOnYesErasesAndReturnsToTheMenu() throws Exception {
    Play play = Play.newGame();
    // A save is written here so that hasSave can drop to false after the erase.
    SaveData.save();
    play.press(512);
    tap(play, X, ROW[3]);
    tap(play, X, ROW[3]);
    assertTrue(panelVisible());
    tap(play, NO[0], NO[1]);
    assertFalse(panelVisible());
    tap(play, X, ROW[3]);
    tap(play, YES[0], YES[1]);
    assertTrue(Game.getLayer() instanceof MenuScreen);
    assertFalse(SaveData.hasSave());
    assertEquals(0, Game.gameMode);
  }

  @Test
  void optionsSwitchStartsAndStopsTheScenesTrackAndTheMenuSoundScreenAgrees() throws Exception {
    // Sound.enabled is static and shared across tests, so it is set before the game starts so that
    // the ranch's track 1 plays.
    Sound.enabled = true;
    Play play = Play.newGame().press(16).until(game.battle.GameScreen.class).frames(2);
    assertEquals(Player.STARTED, track(1));
    assertNotEquals(Player.STARTED, track(0));

    // This opens options, moves down to the sound row (the one ROW[1] taps below) and confirms, so
    // sound goes off and the indicator shows frame 0.
    play.press(512).press(2).press(16384);
    assertFalse(Sound.enabled);
    assertNotEquals(Player.STARTED, track(1));
    assertEquals(0, Play.field(Play.field(ScreenManager.currentScreen, "soundIndicator"), "frame"));
    play.press(8); // left and right switch the track as confirm does
    assertTrue(Sound.enabled);
    assertEquals(Player.STARTED, track(1));
    play.press(4);
    assertFalse(Sound.enabled);
    assertNotEquals(Player.STARTED, track(1));
    play.press(8);
    play.press(16384);
    assertFalse(Sound.enabled);
    tap(play, X, ROW[1]);
    assertTrue(Sound.enabled);
    assertEquals(Player.STARTED, track(1));
    tap(play, X, ROW[1]);

    // Erasing is the way back to the menu; its sound screen (entry 4) shows the same switch.
    play.press(1).press(1).press(16384).press(16384);
    // The two presses of bit 1 above go from row 1 up to row 3, and the two confirms erase; sound
    // is off, so the menu's track 0 is not playing.
    assertNotEquals(Player.STARTED, track(0));
    for (int i = 0; i < 4; i++) {
      play.press(8);
    }
    play.press(16384);
    assertTrue(Game.getLayer() instanceof SoundScreen);
    assertEquals(0, Play.field(Play.field(Game.getLayer(), "stateLabel"), "frame"));
    play.press(8);
    assertEquals(Player.STARTED, track(0));
    play.press(4);
    assertFalse(Sound.enabled);
    assertNotEquals(Player.STARTED, track(0));
    tap(play, 120, 180); // the switch (form 15 item 2)
    assertTrue(Sound.enabled);
    assertEquals(Player.STARTED, track(0));
    // Back on the menu, four presses of bit 4 undo the four moves to the sound entry; with no
    // save, confirm then starts a new game.
    play.press(8192);
    for (int i = 0; i < 4; i++) {
      play.press(4);
    }
    play.press(16384).until(BattleScreen.class).press(512);
    assertEquals(1, Play.field(Play.field(ScreenManager.currentScreen, "soundIndicator"), "frame"));
    assertEquals(Player.STARTED, track(0));
  }

  private static void tap(Play play, int x, int y) {
    // One more step lets the loop see the release before the next tap.
    play.tap(x, y).frames(1);
  }

  private static boolean panelVisible() throws Exception {
    return ((app.ui.ImageBox) Play.field(ScreenManager.currentScreen, "panel")).visible;
  }

  /**
   * Reads Sound's private static players array and returns the MIDP Player state of entry id,
   * which tests compare with Player.STARTED.
   */
  private static int track(int id) throws Exception {
    Field f = Sound.class.getDeclaredField("players");
    f.setAccessible(true);
    return ((Player[]) f.get(null))[id].getState();
  }
}
