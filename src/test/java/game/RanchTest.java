/*
 * Exercises the ranch scene through Play with taps at fixed screen points. It covers the spawn
 * cap, upkeep and growth up to a product, feeding boosts, and taking animals in by hand or by a
 * hired helper. It also covers a save made mid fade-out, buying score, walking on free tiles, tap
 * replies, and the toolbar and drag scroll. Helpers hand out starting cards, place and ripen
 * animals directly, and read stock counts from Game's card tables by packed key.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import app.data.stats.Stats;
import app.ui.TextBox;
import app.ui.TextLabel;
import game.battle.GameScreen;
import game.camera.Villager;
import game.cards.Card;
import game.save.SaveData;
import game.screen.MapScreen;
import game.screen.OptionsScreen;
import game.screen.ScreenManager;
import game.screen.ShopScreen;
import game.screen.ShopScreen2;

import org.junit.jupiter.api.Test;

/** The ranch (game.battle.GameScreen): tool panel, animals, feeding, take-in, score purchase. */
class RanchTest {
  @Test
  void theAnimalPickerSpawnsYoungAnimalsUpToTheCap() throws Exception {
    Play p = ranch(7, 0, 0);
    p.tap(15, 174).frames(1);
    assertTrue((Boolean) Play.field(Game.getLayer(), "boardActive"));
    // Six taps on the first card use six of the seven young chickens, so the sixth animal is id 40
    // and one chicken stays in stock.
    for (int i = 0; i < 6; i++) {
      p.tap(46, 162).frames(1);
    }
    assertEquals(40, GameScreen.pieces[5].profile.info[1]);
    assertEquals(1, held(Game.youngAnimals, 40, 1));
    // A seventh spawn is refused: the count stays at six, the stock stays at one, and a message is
    // shown.
    p.tap(46, 162).frames(1);
    assertEquals(6, GameScreen.pieceCount);
    assertEquals(1, held(Game.youngAnimals, 40, 1));
    assertTrue(message().visible);
  }

  @Test
  void anAnimalPaysUpkeepGrowsAndYieldsItsProduct() throws Exception {
    Play p = ranch(1, 0, 0);
    spawn(p, 1);
    Villager v = GameScreen.pieces[0];
    // The score tool opens at 1, and nine raises make 10, bought at 1 gold each, so the gold goes
    // from 500 to 490.
    p.tap(15, 204).frames(1);
    for (int i = 1; i < 10; i++) {
      p.press(1);
    }
    p.press(16384);
    assertEquals(490, Stats.values[4]);
    // This runs up to 1800 steps until a product (state 3) appears, tapping the animal whenever it
    // is alarmed.
    for (int i = 0; i < 1800 && held(Game.grownAnimals, 40, 3) == 0; i++) {
      if (v.alarmed) {
        tapAnimal(p, v);
      }
      p.frames(1);
    }
    // The yield and the experience match the animal's profile values 5 and 10, and the score is
    // below the 10 bought, so upkeep was drawn from it.
    assertEquals(v.profile.values[5], held(Game.grownAnimals, 40, 3));
    assertEquals(v.profile.values[10], Game.ranchExp);
    assertTrue((Boolean) Play.field(v, "showingGain"));
    assertTrue(GameScreen.score < 10);
    assertFalse(v.finished);
  }

  @Test
  void feedingAppliesABoostAndRefusesTheSameBoostWhileItRuns() throws Exception {
    Play p = ranch(2, 2, 3);
    spawn(p, 2);
    Villager v = GameScreen.pieces[1];
    // Take in the animal of slot 0 first: the fed animal is then not in the first slot.
    grow(GameScreen.pieces[0]);
    // One step lets the ripened animal show as grown before the tap takes it in; 60 more steps end
    // its fade-out and free the slot.
    p.frames(1);
    tapAnimal(p, GameScreen.pieces[0]);
    p.frames(60);
    assertNull(GameScreen.pieces[0]);

    // The tool at (15, 234) feeds: tapping an animal then opens the board, with the vitamin card
    // first and the vaccine card at (113, 162).
    p.tap(15, 234).frames(1);
    tapAnimal(p, v);
    assertTrue((Boolean) Play.field(Game.getLayer(), "boardActive"));
    int progress = (Integer) Play.field(v, "progress");
    p.tap(46, 162).frames(1);
    assertTrue(v.hasBoostA);
    assertTrue((Integer) Play.field(v, "progress") >= progress + 300);
    assertEquals(1, held(Game.inventory, 50, 1));
    progress = (Integer) Play.field(v, "progress");
    tapAnimal(p, v);
    // While boost A runs, a second vitamin is refused: the stock stays at one and progress rises
    // by less than 300.
    p.tap(46, 162).frames(1);
    assertEquals(1, held(Game.inventory, 50, 1));
    assertTrue((Integer) Play.field(v, "progress") < progress + 300);

    tapAnimal(p, v);
    p.tap(113, 162).frames(1);
    assertTrue(v.hasBoostB);
    tapAnimal(p, v);
    p.tap(113, 162).frames(1);
    assertEquals(2, held(Game.inventory, 51, 1));
    // The protection runs out; a new one lasts its full time again.
    set(v, "boostElapsed", (Integer) Play.field(v, "boostDuration") - 1);
    // Setting boostElapsed one short of boostDuration makes this step end boost B.
    p.frames(1);
    assertFalse(v.hasBoostB);
    tapAnimal(p, v);
    p.tap(113, 162).frames(5);
    assertEquals(1, held(Game.inventory, 51, 1));
    assertTrue(v.hasBoostB);
  }

  @Test
  void tappingAGrownAnimalTakesItInAndTheRanchHandTakesInEveryGrownOne() throws Exception {
    Play p = ranch(4, 0, 0);
    spawn(p, 4);
    // The array is copied because animals that are taken in leave their slots null.
    Villager[] a = (Villager[]) GameScreen.pieces.clone();
    grow(a[0]);
    p.frames(1);
    assertTrue(a[0].showingIcon);
    tapAnimal(p, a[0]);
    assertTrue(a[0].finished);
    assertEquals(3, GameScreen.pieceCount);
    assertEquals(1, held(Game.grownAnimals, 40, 2));
    assertEquals(4, GameScreen.cursor.mode);
    p.frames(60);
    assertNull(GameScreen.pieces[0]);

    // Adds card kind 3, id 81, count 1, state 0, which is the ranch hand of the test name.
    Game.applyCard(Card.create((byte) 3, (short) 81), 1, (byte) 0);
    grow(a[1]);
    grow(a[3]);
    p.frames(1);
    tapAnimal(p, a[1]);
    // With the hand present the tap sets cursor mode 5. Within 40 steps the other grown animal,
    // a[3], is taken in too, the young a[2] stays, and the screen's mode is back to 0.
    assertEquals(5, GameScreen.cursor.mode);
    p.frames(40);
    assertTrue(a[3].finished);
    assertFalse(a[2].finished);
    assertEquals(1, GameScreen.pieceCount);
    assertEquals((byte) 0, Play.field(Game.getLayer(), "mode"));
  }

  @Test
  void aSaveMadeWhileATakenAnimalFadesOutHoldsTheOthersOnly() throws Exception {
    Play p = ranch(2, 0, 0);
    spawn(p, 2);
    Villager live = GameScreen.pieces[1];
    grow(GameScreen.pieces[0]);
    p.frames(1);
    tapAnimal(p, GameScreen.pieces[0]);
    // Pausing writes the save that is loaded below while animal 0 is still fading out.
    p.midlet.pauseApp();

    // Continue, as the main menu does it after a fresh start.
    GameScreen.reset();
    SaveData.load();
    Game.menuMode = 1;
    SaveData.restoreScene(1);
    assertEquals(1, GameScreen.pieceCount);
    assertFalse(GameScreen.pieces[0].finished);
    assertEquals(live.posX, GameScreen.pieces[0].posX);
  }

  @Test
  void scorePointsAreBoughtAtTheUnitPriceAndRefusedWithoutTheGold() throws Exception {
    Play p = ranch(0, 0, 0);
    // The tool at (15, 204) opens score placement. Two raises from 1 make 3, and the button at
    // (170, 243) buys them for 3 gold.
    p.tap(15, 204).frames(1);
    assertTrue((Boolean) Play.field(Game.getLayer(), "placementMode"));
    p.tap(50, 160).frames(1).tap(50, 160).frames(1);
    p.tap(170, 243).frames(1);
    assertEquals(497, Stats.values[4]);
    assertEquals(3, GameScreen.score);
    assertEquals("497", ((TextLabel) Play.field(Game.getLayer(), "goldLabel")).text);

    // Down from 1 wraps past 0 to 1000, which costs more than the gold.
    p.tap(15, 204).frames(1);
    p.tap(50, 200).frames(1).tap(50, 200).frames(1);
    assertEquals(1000, Play.field(Game.getLayer(), "betAmount"));
    p.tap(170, 243).frames(1);
    // The 1000 points cost more than the 497 gold, so nothing changes, a message shows and
    // placement closes.
    assertEquals(497, Stats.values[4]);
    assertEquals(3, GameScreen.score);
    assertTrue(message().visible);
    assertFalse((Boolean) Play.field(Game.getLayer(), "placementMode"));
  }

  @Test
  void animalsWalkOnlyOnFreeTiles() throws Exception {
    Play p = ranch(1, 0, 0);
    spawn(p, 1);
    Villager v = GameScreen.pieces[0];
    // Walking left next to the paddock's left fence.
    v.moveTo(40, 200);
    v.setDirection(0);
    v.setMode(0);
    set(v, "idleTicks", 0);
    // Each of the 30 steps checks that the tile under the animal (16 pixels a side) has a zero
    // count in the world grid; at x 40 that is tile 2.
    for (int i = 0; i < 30; i++) {
      p.frames(1);
      assertEquals(0, Game.world.pieceCount.valueAt(v.getX() / 16, v.getY() / 16), "x " + v.getX());
    }
  }

  @Test
  void tappingAnAnimalClearsItsAlarmOrShowsItsDescription() throws Exception {
    Play p = ranch(1, 0, 0);
    spawn(p, 1);
    Villager v = GameScreen.pieces[0];
    // With the alarm set directly, the first tap clears it (cursor mode 1) instead of showing the
    // description.
    v.alarmed = true;
    tapAnimal(p, v);
    assertFalse(v.alarmed);
    assertEquals(1, GameScreen.cursor.mode);
    p.frames(5);
    tapAnimal(p, v);
    assertTrue(message().visible);
    p.frames(17);
    assertFalse(message().visible);
  }

  @Test
  void theToolbarAndKeysOpenTheScreensAndDraggingScrollsTheView() throws Exception {
    Play p = ranch(0, 0, 0);
    // Toolbar taps open the first four screens. The key bits then reach the same four screens, and
    // bit 2048 reaches game.screen.GameScreen, a different class from the ranch's
    // game.battle.GameScreen.
    Class[] screens = {ShopScreen.class, ShopScreen2.class, MapScreen.class, OptionsScreen.class,
        game.screen.GameScreen.class};
    int[] keys = {32, 64, 256, 512, 2048};
    for (int i = 0; i < 9; i++) {
      if (i < 4) {
        p.tap(30 + 60 * i, 363).frames(1);
      } else {
        p.press(keys[i - 4]).frames(1);
      }
      assertTrue(screens[i < 4 ? i : i - 4].isInstance(ScreenManager.currentScreen), "entry " + i);
      p.press(8192).frames(2);
      assertTrue(Game.getLayer() instanceof GameScreen);
    }
    // A drag of 40 left and 50 up from (100, 300) leaves the view offset at (10, 11).
    p.game.pointerPressed(100, 300);
    p.frames(1);
    p.game.pointerDragged(60, 250);
    p.frames(1);
    p.game.pointerReleased(60, 250);
    p.frames(1);
    assertEquals(10, Viewport.offsetX);
    assertEquals(11, Viewport.offsetY);
  }

  /** A new game switched to the ranch, holding young chickens, vitamins and vaccines. */
  private static Play ranch(int young, int vitamins, int vaccines) throws Exception {
    Play p = Play.newGame().press(16).until(GameScreen.class).frames(20);
    give(2, 40, young);
    give(1, 50, vitamins);
    give(1, 51, vaccines);
    return p;
  }

  private static void give(int kind, int id, int count) {
    if (count > 0) {
      Game.applyCard(Card.create((byte) kind, (short) id), count, (byte) 1);
    }
  }

  /** Opens the animal picker, spawns n animals from its first card and closes it. */
  private static void spawn(Play p, int n) {
    p.tap(15, 174).frames(1);
    for (int i = 0; i < n; i++) {
      p.tap(46, 162).frames(1);
    }
    p.tap(214, 115).frames(1);
  }

  /** Puts the animal at a free spot on screen, the others out of the way, and taps it. */
  private static void tapAnimal(Play p, Villager v) {
    for (int i = 0; i < GameScreen.pieces.length; i++) {
      if (GameScreen.pieces[i] != null && GameScreen.pieces[i] != v) {
        GameScreen.pieces[i].moveTo(320, 500);
      }
    }
    v.moveTo(120, 220);
    // v is placed in world coordinates, so the tap subtracts the view offset; with offset (10, 11)
    // it lands at (110, 209).
    p.tap(120 - Viewport.offsetX, 220 - Viewport.offsetY).frames(1);
  }

  /** Lets the animal's time until grown run out; the next tick grows it. */
  private static void grow(Villager v) throws Exception {
    set(v, "countdown", v.profile.values[4] * Game.tickRate + 1);
  }

  private static int held(Hashtable table, int id, int state) {
    // Keys pack the table number (1 for inventory, 2 otherwise) with the id and state. For
    // example, id 40 state 1 gives 2<<24 | 40<<16 | 1 = 36175873, looked up as the string
    // "36175873". A missing entry counts 0, and a found one returns info[2].
    Card c = (Card) table.get(String.valueOf((table == Game.inventory ? 1 : 2) << 24 | id << 16 | state));
    return c == null ? 0 : c.info[2];
  }

  private static TextBox message() throws Exception {
    return (TextBox) Play.field(Game.getLayer(), "messageBox");
  }

  private static void set(Object owner, String name, int value) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.setInt(owner, value);
  }
}
