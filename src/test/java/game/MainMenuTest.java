/*
 * Drives the main menu through Play and checks each entry against the shared game state: new game
 * with and without a save, continue, the chapter, home and sound screens, quitting, the farm and
 * ranch scene switch, and when a save is written or erased. Fields and methods the tests cannot
 * reach directly are read, set or called by reflection. The selector is put back on entry 0 before
 * and after each test, and some tests erase the save first.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.data.stats.Stats;
import app.data.text.Strings;
import app.ui.ImageBox;
import app.ui.TextItem;
import game.battle.BattleScreen;
import game.battle.ChapterScreen;
import game.battle.GameScreen;
import game.battle.HomeScreen;
import game.battle.MenuScreen;
import game.battle.SoundScreen;
import game.camera.ViewCamera;
import game.cards.Card;
import game.locale.LocaleTexts;
import game.save.SaveData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The main menu's entries, new game, continue, save and the scene switch. */
class MainMenuTest {
  // form 11: up, ok and down keys; form 16: the panel's yes and no; form 6: the HUD badge (switch).
  static final int KEYS_X = 210, UP_Y = 160, OK_Y = 230, DOWN_Y = 300;

  /** The menu selector is static: keep it on entry 0, where Play.newGame expects it. */
  @BeforeEach
  @AfterEach
  void selectorOnNewGame() throws Exception {
    // The field is static, so it is written with a null receiver; setAccessible lets the test
    // write it whatever its access.
    Field f = MenuScreen.class.getDeclaredField("selectedIndex");
    f.setAccessible(true);
    f.setInt(null, 0);
  }

  private static int selected() throws Exception {
    // Play.field returns an Object; the cast unboxes the selector's index.
    return (Integer) Play.field(Game.getLayer(), "selectedIndex");
  }

  private static Play select(Play p, int entry) throws Exception {
    // Steps with key 8, which the wrap test shows moves forward and wraps from 5 to 0, so every
    // entry 0 to 5 can be reached.
    while (selected() != entry) {
      p.press(8);
    }
    return p;
  }

  /** A tap, then one more step so that the next tap is a new press. */
  private static Play tap(Play p, int x, int y) {
    return p.tap(x, y).frames(1);
  }

  private static String panelText() throws Exception {
    Object menu = Game.getLayer();
    // Null means the panel is hidden, so assertNull(panelText()) checks that it closed.
    return ((ImageBox) Play.field(menu, "panel")).visible ? ((TextItem) Play.field(menu, "textBox")).text : null;
  }

  private static void spawnAnimal(int type) throws Exception {
    // spawnPiece is static, hence the null receiver in invoke; the type it gets shows up later as
    // the piece's profile.info[1].
    Method m = GameScreen.class.getDeclaredMethod("spawnPiece", int.class);
    m.setAccessible(true);
    m.invoke(null, type);
  }

  @Test
  void newGameWithoutSaveBuildsTheFarmFromTheData() throws Exception {
    Play.newGame();

    assertEquals(0, Game.gameMode);
    assertEquals(500, Stats.values[4]);
    assertEquals(4, BattleScreen.topCells.length);
    assertEquals(3, BattleScreen.bottomCells[2].length);
    assertEquals(64, BattleScreen.topCells[0][0].getX());
    assertEquals(112 + 44, BattleScreen.topCells[1][2].getY());
    assertEquals(20, BattleScreen.bottomCells[0][0].kind);
    assertEquals(104, BattleScreen.noticeBoard.id);
    assertEquals(103, BattleScreen.mailbox.id);
    assertEquals(71, BattleScreen.well.id);
    assertEquals(73, BattleScreen.sprayer.id);
    assertEquals(72, BattleScreen.weedingShed.id);
    assertEquals(80, BattleScreen.farmhouse.id);
    // The lookup by id yields the very notice board object held by BattleScreen.
    assertSame(BattleScreen.noticeBoard, Game.findActor(104));
    assertFalse(SaveData.hasSave());
  }

  @Test
  void newGameWithASaveAsksFirstAndStartsOver() throws Exception {
    Play p = Play.newGame();
    BattleScreen.topCells[0][0].setCrop(0);
    Stats.values[4] = 99;
    // Leaving the farm for the ranch writes the save that the menu then asks about.
    p.press(16).until(GameScreen.class);
    assertTrue(SaveData.hasSave());

    // With a save present, OK on entry 0 first asks with text 72 instead of starting at once.
    p = tap(Play.toMenu(), KEYS_X, OK_Y);
    assertEquals(Strings.texts[72], panelText());
    tap(p, 170, 225); // no
    assertNull(panelText());
    tap(tap(p, KEYS_X, OK_Y), 70, 225).until(BattleScreen.class); // yes: loads the save, then resets

    // The new game drops the crop, the gold of 99 and the ranch pieces set before the save.
    assertNull(BattleScreen.topCells[0][0].crop);
    assertEquals(500, Stats.values[4]);
    assertEquals(0, GameScreen.pieceCount);
    assertEquals(0, Game.gameMode);
  }

  @Test
  void continueResumesTheSavedSceneWithItsState() throws Exception {
    Play p = Play.newGame();
    BattleScreen.topCells[1][1].setCrop(2);
    ((ViewCamera) Play.field(Game.getLayer(), "ca")).posX = 150 << 8;
    Stats.values[4] = 321;
    Game.applyCard(Card.create((byte) 0, (short) 2, (byte) 1), 5, (byte) 1);
    p.press(16).until(GameScreen.class); // saves the farm
    spawnAnimal(40);
    GameScreen.cursor.posY = 200 << 8;
    p.midlet.pauseApp(); // saves the ranch as the current scene

    // A fresh start: the scenes and tables as a new run has them.
    BattleScreen.release();
    GameScreen.reset();
    Game.farmSeeds.clear();
    p = select(Play.toMenu(), 1).press(16384);
    assertEquals(Strings.texts[75], panelText());
    // Confirming resumes in GameScreen because the ranch was the current scene when pauseApp
    // saved.
    p.press(16384).until(GameScreen.class).frames(20);

    assertEquals(1, Game.gameMode);
    assertEquals(321, Stats.values[4]);
    assertEquals(5, ((Card) Game.farmSeeds.elements().nextElement()).info[2]);
    assertEquals(1, GameScreen.pieceCount);
    assertEquals(40, GameScreen.pieces[0].profile.info[1]);
    assertEquals(200 << 8, GameScreen.cursor.posY);
    // Key 16 switches back to the farm, whose crop and camera position came from the same save.
    p.press(16).until(BattleScreen.class);
    assertEquals(2, BattleScreen.topCells[1][1].crop.info[1]);
    assertEquals(150 << 8, ((ViewCamera) Play.field(Game.getLayer(), "ca")).posX);
  }

  @Test
  void continueWithoutSaveShowsTheNotice() throws Exception {
    SaveData.erase();
    Play p = select(Play.toMenu(), 1).press(16384);
    assertEquals(Strings.texts[73], panelText());

    // Confirming the notice only closes it; the menu stays the layer.
    p.press(16384).frames(2);
    assertNull(panelText());
    assertTrue(Game.getLayer() instanceof MenuScreen);
  }

  @Test
  void sceneSwitchGoesToTheRanchAndBackKeepingBoth() throws Exception {
    Play p = Play.newGame();
    BattleScreen.topCells[2][0].setCrop(0);
    // The tap at (20, 20) is the HUD badge that switches scenes; two more frames pass before the
    // ranch's targets and pieces are read.
    tap(p, 20, 20).until(GameScreen.class).frames(2);

    assertEquals(1, Game.gameMode);
    assertEquals(104, GameScreen.leftTarget.id);
    assertEquals(103, GameScreen.rightTarget.id);
    assertEquals(81, GameScreen.primaryPiece.id);
    assertEquals(74, GameScreen.secondaryPiece.id);
    spawnAnimal(42);
    // Switching back and forth keeps each scene's state: the farm crop and the spawned animal both
    // survive.
    tap(p, 20, 20).until(BattleScreen.class).frames(2);
    assertEquals(0, Game.gameMode);
    assertEquals(0, BattleScreen.topCells[2][0].crop.info[1]);
    p.press(16).until(GameScreen.class).frames(2);
    assertEquals(1, GameScreen.pieceCount);
    assertEquals(42, GameScreen.pieces[0].profile.info[1]);
  }

  @Test
  void entriesTwoToFiveOpenTheirScreensAndComeBack() throws Exception {
    Play p = select(Play.toMenu(), 2).press(16384);
    // Entry 2 shows the English chapter text, and key 8192 goes back to the menu.
    assertEquals(LocaleTexts.chapterEn, ((TextItem) Play.field(Game.getLayer(), "scrollBar")).text);
    p.press(8192);
    assertTrue(Game.getLayer() instanceof MenuScreen);
    select(p, 3).press(16384);
    assertTrue(Game.getLayer() instanceof HomeScreen);
    tap(p, 120, 354); // back button
    assertTrue(Game.getLayer() instanceof MenuScreen);
    select(p, 4).press(16384);
    assertTrue(Game.getLayer() instanceof SoundScreen);
    p.press(8192);
    select(p, 5).press(16384);
    assertEquals(Strings.texts[70], panelText());
    p.press(8192);
    assertNull(panelText());
    assertTrue(Game.running);

    // Entry 5 is still selected, so the first press reopens the text-70 panel and the second
    // confirms it, which stops the game loop.
    p.press(16384).press(16384);
    assertFalse(Game.running); // the loop ends and ends the MIDlet
  }

  @Test
  void selectorWrapsAroundAndThePanelTakesAllInput() throws Exception {
    Play p = select(Play.toMenu(), 0);
    tap(p, KEYS_X, UP_Y);
    assertEquals(5, selected());
    tap(p, KEYS_X, DOWN_Y);
    assertEquals(0, selected());
    p.press(4);
    assertEquals(5, selected());
    p.press(8);
    assertEquals(0, selected());

    // While the panel is open, key 8 and the up tap leave the selector on 5 and the panel stays
    // shown.
    select(p, 5).press(16384).press(8);
    tap(p, KEYS_X, UP_Y);
    assertEquals(5, selected());
    assertEquals(Strings.texts[70], panelText());
    tap(p, 170, 225); // no
    assertNull(panelText());
    assertTrue(Game.running);
  }

  @Test
  void savesOnlyAGameInProgressAndErasingRemovesIt() throws Exception {
    SaveData.erase();
    Play p = Play.toMenu();
    // Pausing from the menu writes nothing, as no game is in progress.
    p.midlet.pauseApp();
    assertFalse(SaveData.hasSave());

    p = Play.newGame();
    // Destroying the MIDlet during a game does write a save.
    p.midlet.destroyApp(false);
    assertTrue(SaveData.hasSave());

    p.press(512).press(1).press(16384).press(16384); // options, last row, erase, confirm
    assertTrue(Game.getLayer() instanceof MenuScreen);
    assertFalse(SaveData.hasSave());
  }
}
