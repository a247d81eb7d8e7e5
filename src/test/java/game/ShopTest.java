/*
 * Drives the buy screen on the farm and the ranch by keys and taps. It checks how the tabs fill
 * and page the three-by-three grid, the card panel and its quantity wrap, purchases and their
 * effect on gold labels and map actors, the order of refusal messages, and where back and the
 * toolbar lead. Helpers tap cells by index, read card ids and label texts, and rebuild the message
 * box text from its private lines.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.stats.Stats;
import app.ui.CardSlot;
import app.ui.Component;
import app.ui.ImageBox;
import app.ui.TextItem;
import app.ui.TextLabel;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.battle.StageScreen;
import game.cards.Card;
import game.cards.CardTable;
import game.screen.BaseScreen;
import game.screen.MapScreen;
import game.screen.OptionsScreen;
import game.screen.ScreenManager;
import game.screen.ShopScreen;
import game.screen.ShopScreen2;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** ShopScreen, the buy screen of both scenes (states 13 and 20). Farm level 1, ranch level 1, 500 gold. */
class ShopTest {
  @Test
  void tabsFillTheGridFromTheSceneListsSortedAndPaged() throws Exception {
    Play p = farmShop();
    assertEquals("0 2", ids());
    tap(p, 108, 60); // tab 1
    assertEquals("20 21", ids());
    p.press(8); // tab 2, the buildings of both scenes in id order
    // Tab 2 lists nine buildings, which fill the grid. The lower half of the strip shifts one row,
    // so the first three drop out and 81 appears.
    assertEquals("71 72 73 74 76 77 78 79 80", ids());
    tap(p, 224, 250); // lower half of the scroll strip: the second page, one row on
    assertEquals("74 76 77 78 79 80 81", ids());
    p.press(4);
    assertEquals("20 21", ids());
  }

  @Test
  void panelShowsTheCardAndTheQuantityWrapsWithinOneTo99() throws Exception {
    Play p = farmShop();
    cell(p, 0);
    assertEquals("Wheat 12 8 5", text("nameLabel") + " " + text("priceLabel") + " " + text("qtyLabel") + " "
        + text("expLabel"));
    p.press(2); // 1 - 1 wraps to 99
    // The total is count times price: 99 x 12 = 1188.
    assertEquals("99 1188", text("countLabel") + " " + text("totalLabel"));
    // Up from 99 wraps to 1, and the upper-half tap then makes 2, for 24.
    p.press(1);
    tap(p, 44, 250); // upper half of the quantity button
    assertEquals("2 24", text("countLabel") + " " + text("totalLabel"));
    tap(p, 44, 280);
    tap(p, 44, 280);
    assertEquals("99", text("countLabel"));
    tap(p, 68, 314); // cancel
    assertFalse(panelOpen());
    tap(p, 172, 60); // tab 2: the Well
    cell(p, 0);
    assertEquals("Waters all plots", text("statusLabel"));
    assertTrue(((ImageBox) Play.field(ScreenManager.currentScreen, "infoMarker")).visible);
    // A building stays at 1 after a press of bit 1 and an upper-half tap, so its total of 300 is
    // one unit.
    p.press(1);
    tap(p, 44, 250);
    assertEquals("1 300", text("countLabel") + " " + text("totalLabel"));
  }

  @Test
  void buyingTwoSeedsPaysTwiceThePriceAndFillsTheSeedTable() throws Exception {
    Play p = farmShop();
    p.press(2).press(16384).press(1).press(16384); // into the grid, open Wheat, quantity 2, buy
    // Gold drops by 2 x 12 from 500, the farm's seed table holds the two under key "1", and the
    // farm's gold label follows.
    assertEquals(476, Stats.values[4]);
    assertEquals(2, ((Card) Game.farmSeeds.get("1")).info[2]);
    assertEquals("476", ((TextLabel) staticField(BattleScreen.class, "b_gold")).text);
    assertFalse(panelOpen());
  }

  @Test
  void eachRefusalShowsItsTextInTheCodesOrderAndChargesNothing() throws Exception {
    Play p = farmShop();
    // Each refusal is set up so that the checks before it pass: a level check on tab 0, then on
    // tab 2 a ranch level, a building's own text from CardTable.goods, ownership, and finally
    // gold.
    refused(p, 1, "Needs farm level 2");
    tap(p, 172, 60);
    refused(p, 3, "Needs ranch level 2");
    refused(p, 4, CardTable.goods[76][1]);
    // After Stats.values[3] is set to 2, cell 7 is bought for 400 of the 500 gold.
    Stats.values[3] = 2;
    buy(p, 7);
    assertEquals(100, Stats.values[4]);
    refused(p, 7, "Already owned.");
    // With 100 gold left, cell 0 is refused for gold, and the single purchase is the only unlock
    // recorded.
    refused(p, 0, "Not enough gold.");
    assertEquals(100, Stats.values[4]);
    assertEquals(1, Game.unlocks.size());
  }

  @Test
  void farmBuildingsShowTheirMapActors() throws Exception {
    Play p = farmShop();
    Stats.values[3] = 4;
    Stats.values[4] = 5000;
    tap(p, 172, 60);
    // The farmhouse sprite's action goes from 1 to 0 after cell 7, and to 2 after cell 4.
    assertEquals(1, BattleScreen.farmhouse.sprite.action);
    buy(p, 7);
    assertEquals(0, BattleScreen.farmhouse.sprite.action);
    buy(p, 4);
    assertEquals(2, BattleScreen.farmhouse.sprite.action);
    // Cell 0 is the Well: once bought it stays hidden while the shop is open, and it shows on the
    // farm as actor 87.
    buy(p, 0);
    assertFalse(BattleScreen.well.visible);
    p.press(8192);
    assertTrue(Game.getLayer() instanceof BattleScreen);
    assertSame(Game.findActor(87), BattleScreen.well);
    assertTrue(BattleScreen.well.visible);
  }

  @Test
  void ranchShopSellsAnimalsAndRebuildsTheBarn() throws Exception {
    Play p = Play.newGame().press(16).until(GameScreen.class).frames(2).press(32);
    assertTrue(ScreenManager.currentScreen instanceof ShopScreen);
    assertEquals("40 42", ids());
    refused(p, 1, "Needs ranch level 2");
    // One young chicken costs 40, leaving 460 on the ranch gold label, and its card is counted
    // under the packed key of table 2, id 40, state 1.
    buy(p, 0);
    assertEquals("460", ((TextLabel) staticField(GameScreen.class, "goldLabel")).text);
    assertEquals(1, ((Card) Game.youngAnimals.get(String.valueOf(2 << 24 | 40 << 16 | 1))).info[2]);
    Stats.values[6] = 2;
    Stats.values[4] = 5000;
    tap(p, 172, 60);
    assertEquals(1, GameScreen.primaryPiece.sprite.action);
    buy(p, 5);
    assertEquals(0, GameScreen.primaryPiece.sprite.action);
    // The buildings at cells 5 and 3 cost 700 together: 5000 - 700 = 4300.
    buy(p, 3);
    assertEquals(4300, Stats.values[4]);
    p.press(8192);
    assertTrue(Game.getLayer() instanceof GameScreen);
    // Back on the ranch, actor 45 is the secondaryPiece, now visible.
    assertSame(Game.findActor(45), GameScreen.secondaryPiece);
    assertTrue(GameScreen.secondaryPiece.visible);
  }

  @Test
  void backAndToolbarColumnsGoWhereTheCodeSays() throws Exception {
    Play p = farmShop();
    BaseScreen shop = ScreenManager.currentScreen;
    tap(p, 30, 360);
    assertSame(shop, ScreenManager.currentScreen);
    Class[] screens = { ShopScreen2.class, MapScreen.class, OptionsScreen.class };
    for (int i = 0; i < 3; i++) {
      // Columns 1 to 3 open the sell, map and options screens and select entries 2 to 4 of the
      // farm menu panel; back and bit 32 return to the shop each time.
      tap(p, 90 + 60 * i, 360);
      assertTrue(screens[i].isInstance(ScreenManager.currentScreen));
      assertEquals(i + 2, BattleScreen.menuPanel.getSelected());
      p.press(8192).until(BattleScreen.class).press(32);
    }
    cell(p, 0);
    // Back with the panel open closes the panel and goes to StageScreen; a second back reaches the
    // farm.
    p.press(8192);
    assertFalse(panelOpen());
    assertTrue(Game.getLayer() instanceof StageScreen);
    p.press(8192);
    assertTrue(Game.getLayer() instanceof BattleScreen);
    p.press(32);
    tap(p, 219, 60);
    assertTrue(Game.getLayer() instanceof BattleScreen);
  }

  /** A new game, then key 1 on the farm: the shop, tab 0. */
  private static Play farmShop() throws Exception {
    Play p = Play.newGame().press(32);
    assertTrue(ScreenManager.currentScreen instanceof ShopScreen);
    return p;
  }

  /** A tap, then one step so that the next tap is a new press. */
  private static void tap(Play p, int x, int y) {
    p.tap(x, y).frames(1);
  }

  /** Taps grid cell i (0..8, row by row). */
  private static void cell(Play p, int i) {
    // Cells are 67 wide and 70 high from (44, 114), so i = 4 is column 1, row 1, at (111, 184).
    tap(p, 44 + 67 * (i % 3), 114 + 70 * (i / 3));
  }

  private static void buy(Play p, int i) {
    cell(p, i);
    tap(p, 172, 314);
  }

  private static void refused(Play p, int i, String message) throws Exception {
    int gold = Stats.values[4];
    buy(p, i);
    assertEquals(message, shown());
    assertEquals(gold, Stats.values[4]);
    assertFalse(panelOpen());
  }

  /** The ids of the cards in the grid, row by row. */
  private static String ids() {
    StringBuffer b = new StringBuffer();
    Component[][] cells = ScreenManager.currentScreen.grids[1].cells;
    // Empty cells are skipped, so the string holds only the filled cells, separated by spaces.
    for (int i = 0; i < 9; i++) {
      Component c = cells[i / 3][i % 3];
      if (c instanceof CardSlot && ((CardSlot) c).getCard() != null) {
        b.append(b.length() > 0 ? " " : "").append(((CardSlot) c).getCard().info[1]);
      }
    }
    return b.toString();
  }

  private static String text(String label) throws Exception {
    return ((TextItem) Play.field(ScreenManager.currentScreen, label)).text;
  }

  private static boolean panelOpen() throws Exception {
    return ((ImageBox) Play.field(ScreenManager.currentScreen, "selector")).visible;
  }

  /** The text of the message box, or null when it is hidden. */
  private static String shown() throws Exception {
    if (!BaseScreen.messageBox.visible) {
      return null;
    }
    Object[] lines = (Object[]) Play.field(BaseScreen.messageBox, "lines");
    StringBuffer b = new StringBuffer();
    // Lines are read up to the first null, and their tokens are joined with nothing between them.
    for (int i = 0; i < lines.length && lines[i] != null; i++) {
      String[] tokens = (String[]) Play.field(lines[i], "tokens");
      for (int j = 0; tokens != null && j < tokens.length && tokens[j] != null; j++) {
        b.append(tokens[j]);
      }
    }
    return b.toString();
  }

  private static Object staticField(Class owner, String name) throws Exception {
    Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }
}
