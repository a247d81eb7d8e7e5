package game;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import app.data.stats.Stats;
import app.ui.CardSlot;
import app.ui.ItemGrid;
import app.ui.TextItem;
import game.battle.BattleScreen;
import game.battle.MenuScreen;
import game.cards.Card;
import game.core.GameCore;
import game.screen.BaseScreen;
import game.screen.MapScreen;
import game.screen.ScreenManager;
import game.screen.ShopScreen;

import org.junit.jupiter.api.Test;

class WarehouseTasksTest {
  /** A tap and one more step: a tap right after a tap would not be a new press. */
  private static Play tap(Play p, int x, int y) {
    return p.tap(x, y).frames(1);
  }

  /** Toolbar shop, the tab at x, its first card, buy one, back to the farm. */
  private static Play buyFirst(Play p, int tabX) {
    return tap(tap(tap(tap(p, 30, 362), tabX, 60), 40, 110), 170, 314).press(8192).frames(2);
  }

  /** The lines of the message box, joined by '|'. */
  private static String shown() throws Exception {
    StringBuffer b = new StringBuffer();
    for (Object line : (Object[]) Play.field(BaseScreen.messageBox, "lines")) {
      // Unused lines are skipped and a null token adds nothing; each used line ends with '|', so
      // every expected string closes with it.
      if (line != null) {
        for (String token : (String[]) Play.field(line, "tokens")) {
          b.append(token != null ? token : "");
        }
        b.append('|');
      }
    }
    return b.toString();
  }

  /** The texts of the task rows. */
  private static String rows() {
    // Texts of the first column of three rows; an empty row reads as "null" through string
    // concatenation, as in "First harvest,null,null".
    ItemGrid g = ScreenManager.currentScreen.grids[1];
    return ((TextItem) g.cells[0][0]).text + "," + ((TextItem) g.cells[1][0]).text + "," + ((TextItem) g.cells[2][0]).text;
  }

  @Test
  void warehouseShowsABoughtBuildingAndItsPopup() throws Exception {
    Play p = Play.newGame();
    Stats.values[3] = 2; // farm level 2: the well (card 71) is for sale
    tap(buyFirst(p, 170), 150, 362);
    assertTrue(ScreenManager.currentScreen instanceof MapScreen);

    tap(p, 40, 110);
    assertEquals(71, ((CardSlot) BaseScreen.focus).getCard().info[1]);
    assertTrue(BaseScreen.messageBox.visible);
    assertEquals("Well|Waters all plots with one tap.|", shown());

    tap(p, 219, 60);
    assertTrue(Game.getLayer() instanceof BattleScreen);
  }

  @Test
  void warehousePagesByTheStripAndLeavesByKeyAndToolbar() throws Exception {
    Play p = Play.newGame();
    short[] ids = { 71, 72, 73, 74, 76, 77, 78, 79, 80, 81 };
    for (int i = 0; i < ids.length; i++) {
      Game.applyCard(Card.create((byte) 3, ids[i]), 1, (byte) 0);
    }
    // Ten buildings fill more than the first page; the strip tap turns to page 1, where the Ranch
    // hand sits at 40,250.
    tap(tap(p, 150, 362), 224, 280);
    ItemGrid g = ScreenManager.currentScreen.grids[0];
    assertEquals(1, g.page);
    tap(p, 40, 250);
    assertEquals("Ranch hand", ((CardSlot) BaseScreen.focus).getCard().getName());
    assertTrue(shown().startsWith("Ranch hand|"));

    p.press(256);
    assertTrue(Game.getLayer() instanceof BattleScreen);
    tap(tap(p, 150, 362), 30, 362);
    assertTrue(ScreenManager.currentScreen instanceof ShopScreen);
  }

  @Test
  void taskAppearsAfterItsProgressWithTheMarkerAndItsHint() throws Exception {
    Play p = Play.newGame();
    tap(p, 206, 120); // notice board (104): takes down the markers of the starting tasks
    assertEquals("First harvest,null,null", rows());
    // Leaving the list with the starting markers taken down clears the flag until a new task shows
    // up.
    p.press(8192).frames(2);
    assertFalse(Game.firstActorActive);

    buyFirst(p, 40); // wheat seeds: "Green fingers" appears, "First harvest" is under way
    assertTrue(Game.firstActorActive);
    assertEquals(1, BattleScreen.noticeBoard.sprite.action);

    tap(p, 206, 120);
    assertFalse(Game.firstActorActive);
    assertEquals(0, BattleScreen.noticeBoard.sprite.action);
    assertEquals("Green fingers,First harvest,null", rows());
    assertEquals(0xFFD872, ((TextItem) ScreenManager.currentScreen.grids[1].cells[1][0]).color);

    tap(p, 60, 100);
    assertTrue(BaseScreen.messageBox.visible);
    assertEquals("Reach farm level 2.|", shown());
    // 21 frames let the first hint close by itself before the second one is opened.
    p.frames(21);
    assertFalse(BaseScreen.messageBox.visible);
    tap(p, 60, 140); // a second hint gets its own time
    assertEquals("Sow some wheat and|harvest it.|", shown());
    assertTrue(BaseScreen.messageBox.visible);

    p.press(8192).frames(2); // back before the hint goes by itself: it goes with the list
    assertFalse(BaseScreen.messageBox.visible);
    assertEquals(0, BattleScreen.noticeBoard.sprite.action);
  }

  @Test
  void categoriesByCursorAndMailboxAndTheStripPages() throws Exception {
    Play p = Play.newGame();
    GameCore.counts = new int[] { 3, 1, 2, 2, 1, 0, 0, 0 }; // four farm tasks shown
    tap(p, 206, 180); // mailbox (103): the second category
    assertEquals("New friend,null,null", rows());
    p.press(1).press(4); // up to the category cursor, left: the first category
    assertEquals("Green fingers", ((TextItem) ScreenManager.currentScreen.grids[1].cells[0][0]).text);

    tap(p, 224, 170); // lower half of the strip: the second page
    assertEquals(1, ScreenManager.currentScreen.grids[1].page);
    assertTrue(rows().endsWith(",First harvest"));
    p.press(8192);
    assertTrue(Game.getLayer() instanceof BattleScreen);
  }

  @Test
  void taskTiersAndMarkersAreSavedWithTheGame() throws Exception {
    Play p = Play.newGame();
    buyFirst(p, 40);
    // A copy, since GameCore.counts is set to null below and then replaced by whatever the load
    // puts there.
    int[] tiers = GameCore.counts.clone();
    tap(p, 20, 20).until(game.battle.GameScreen.class); // the scene switch saves the game
    // Cleared so the checks below can pass only if continuing restores the tiers and the marker
    // from the save.
    GameCore.counts = null;
    Game.firstActorActive = false;

    p = Play.toMenu();
    try {
      tap(tap(p, 210, 300), 210, 230).press(16384).until(BattleScreen.class); // down, OK: continue
    } finally {
      // Reset in finally so that a failed menu walk still leaves the static cursor at entry 0 for
      // the tests that run after this one.
      Field entry = MenuScreen.class.getDeclaredField("selectedIndex"); // static: back to entry 0
      entry.setAccessible(true);
      entry.setInt(null, 0);
    }
    assertArrayEquals(tiers, GameCore.counts);
    assertTrue(Game.firstActorActive);
    assertEquals(1, BattleScreen.noticeBoard.sprite.action);
  }
}
