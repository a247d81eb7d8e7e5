package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.stats.Stats;
import app.ui.CardSlot;
import app.ui.Component;
import app.ui.ImageBox;
import app.ui.TextItem;
import game.battle.BattleScreen;
import game.battle.GameScreen;
import game.cards.Card;
import game.screen.MapScreen;
import game.screen.ScreenManager;
import game.screen.ShopScreen;
import game.screen.ShopScreen2;

import org.junit.jupiter.api.Test;

/**
 * The sell screen, ShopScreen2 (state 18 on the farm by key 3, 21 on the ranch).
 * Screen points from data/uiform.txt forms 1 and 8: cell [0][0] (44, 114), tabs (44, 60) and
 * (108, 60), quantity button halves (44, 245) / (44, 280), cancel (68, 314), sell (172, 314),
 * back (219, 60), toolbar columns at x 30, 90, 150, 210 and y 363, page strip x 224.
 */
class SellTest {
  @Test
  void sellsPartOfAStockByTapsAndThenTheRestByKeys() throws Exception {
    Play p = Play.newGame();
    give(0, 0, 5, 1); // wheat seeds, bought at 12
    p.press(64);
    int gold = Stats.values[4];
    Card wheat = card(0);
    tap(p, 44, 114); // preview at the full stock, 5
    tap(p, 44, 280); // lower half: 4, 3
    tap(p, 44, 280);
    assertEquals("3", text("countLabel"));
    tap(p, 172, 314); // sell 3 at 12 >> 1
    // The sell price is half the buy price: 12 >> 1 = 6 a seed, 18 for three.
    assertEquals(gold + 3 * 6, Stats.values[4]);
    assertEquals(2, wheat.info[2]);
    // A partial sale keeps the same card object under the same key.
    assertSame(wheat, Game.farmSeeds.get(String.valueOf(wheat.info[3])));
    assertFalse(previewOpen());

    p.press(16384).press(16384); // the focused card again, now at 2: sell them
    assertEquals(gold + 5 * 6, Stats.values[4]);
    // Selling the last units removes the card, so its cell is empty.
    assertTrue(Game.farmSeeds.isEmpty());
    assertNull(card(0));
  }

  @Test
  void priceRuleForCropsAndAnimals() throws Exception {
    Play p = Play.newGame();
    give(0, 2, 4, 2); // tomatoes, values[3] 7
    p.press(64).press(8);
    tap(p, 44, 114);
    // Produce sells at values[3] times the count: 7 x 4 = 28.
    assertEquals("28", text("totalLabel"));

    p.press(8192).press(64).press(16).until(GameScreen.class).frames(2);
    give(2, 40, 2, 1); // young chickens, values[6] 12
    give(2, 40, 6, 3); // eggs, 12; first in the second tab (key order)
    give(2, 42, 1, 2); // grown cow, values[6] 40 x 3/2
    p.press(64);
    tap(p, 44, 114);
    // Young chickens sell at values[6] times the count: 12 x 2 = 24.
    assertEquals("24", text("totalLabel"));
    p.press(8192);
    tap(p, 108, 60);
    tap(p, 44, 114);
    // Eggs sell at 12 x 6 = 72.
    assertEquals("72", text("totalLabel"));
    assertEquals("Eggs", text("infoPanel")); // a product under its own name, not its animal's
    p.press(8192);
    tap(p, 111, 114);
    // The grown cow sits in cell 1 of tab 0, after the chickens: 40 x 3/2 x 1 = 60.
    assertEquals("60", text("totalLabel"));
  }

  @Test
  void categoriesSwitchByLeftRightAndByTheTabs() throws Exception {
    Play p = Play.newGame();
    give(0, 0, 1, 1);
    give(0, 0, 2, 2);
    give(0, 2, 3, 2);
    p.press(64); // tab 0: the seeds
    // State 1 cards go to tab 0 and state 2 cards to tab 1. There, the wheat in state 2 takes cell
    // 0 and the tomatoes cell 1.
    assertEquals(1, card(0).info[8]);
    p.press(8); // tab 1: the produce
    assertEquals(3, card(1).info[2]);
    // With two tabs, stepping past either end wraps. Tab 0 shows only one card.
    p.press(8); // wraps to tab 0
    assertNull(card(1));
    p.press(4); // wraps to tab 1
    assertEquals(3, card(1).info[2]);
    tap(p, 44, 60);
    assertNull(card(1));
    tap(p, 108, 60);
    assertEquals(3, card(1).info[2]);
  }

  @Test
  void previewShowsTheCardAndTheQuantityWrapsBetweenOneAndTheStock() throws Exception {
    Play p = Play.newGame();
    give(0, 0, 3, 2); // wheat grain, values[3] 3, icon 1
    p.press(64).press(8).press(2).press(16384);
    assertEquals("Wheat grain", text("infoPanel"));
    assertEquals("Ripe wheat from your farm.", text("priceLabel"));
    // The stock bar shows the card's icon frame, 1 for wheat grain.
    assertEquals(1, Play.field(Play.field(ScreenManager.currentScreen, "stockBar"), "frame"));
    // 3 x 3 = 9 at the full stock.
    assertEquals("9", text("totalLabel"));
    p.press(1); // up from the stock wraps to 1
    assertEquals("1", text("countLabel"));
    assertEquals("3", text("totalLabel"));
    p.press(2); // down from 1 wraps to the stock
    assertEquals("3", text("countLabel"));
    // Starting from 2, the two taps show +1 up to the stock and then the wrap past it to 1.
    p.press(2);
    tap(p, 44, 245); // upper half: +1
    assertEquals("3", text("countLabel"));
    tap(p, 44, 245);
    assertEquals("1", text("countLabel"));
  }

  @Test
  void cancelBackAndStrayTapsSellNothing() throws Exception {
    Play p = Play.newGame();
    give(0, 0, 4, 1);
    p.press(64);
    int gold = Stats.values[4];
    tap(p, 44, 114);
    tap(p, 200, 250); // beside the buttons: nothing
    assertTrue(previewOpen());
    tap(p, 68, 314); // cancel
    assertFalse(previewOpen());
    p.press(16384);
    assertTrue(previewOpen());
    p.press(8192);
    assertFalse(previewOpen());
    assertTrue(ScreenManager.currentScreen instanceof ShopScreen2);
    // 8 moves the focus to cell 1, which is empty, so confirming there opens nothing.
    p.press(8).press(16384); // an empty cell
    assertFalse(previewOpen());
    // Nothing was sold: gold and stock are unchanged.
    assertEquals(gold, Stats.values[4]);
    assertEquals(4, card(0).info[2]);
  }

  @Test
  void gridPagesByKeysAndByTheStrip() throws Exception {
    Play p = Play.newGame();
    // No table of the data set holds more than 4 cards: 12 seeds of other rows make a second page.
    short[] ids = { 0, 2, 20, 21, 40, 42, 50, 51, 71, 72, 73, 74 };
    for (int i = 0; i < ids.length; i++) {
      // Counts 1 to 12 tell the cards apart. All are in state 1, so all land in tab 0.
      give(0, ids[i], i + 1, 1);
    }
    // The first 2 enters the grid and two more reach row 2. The fourth scrolls one row, so cell 0
    // holds the fourth card, count 4.
    p.press(64).press(2).press(2).press(2).press(2); // down past row 2 scrolls a row
    assertEquals(4, card(0).info[2]);
    p.press(16384);
    // The focus stays on the bottom row, whose first cell is the tenth card.
    assertEquals("10", text("countLabel"));
    p.press(8192);
    // The strip's upper half goes back to the top, and its lower half shows the last rows, with
    // the twelfth card in cell 8.
    tap(p, 224, 90);
    assertEquals(1, card(0).info[2]);
    tap(p, 224, 270);
    assertEquals(12, card(8).info[2]);
  }

  @Test
  void backAndToolbarLeaveForTheScreensOfTheScene() throws Exception {
    Play p = Play.newGame().press(64);
    tap(p, 219, 60);
    assertTrue(Game.getLayer() instanceof BattleScreen);
    p.press(64);
    tap(p, 90, 363); // column 1 is this screen
    assertTrue(ScreenManager.currentScreen instanceof ShopScreen2);
    tap(p, 150, 363);
    assertTrue(ScreenManager.currentScreen instanceof MapScreen);

    p.press(8192).press(16).until(GameScreen.class).frames(2).press(64).press(64); // to 21 and back
    assertTrue(Game.getLayer() instanceof GameScreen);
    // On the ranch, toolbar column 0 opens the buy screen, and the game mode is 1 there.
    p.press(64);
    tap(p, 30, 363);
    assertTrue(ScreenManager.currentScreen instanceof ShopScreen);
    assertEquals(1, Game.gameMode);
  }

  private static void give(int kind, int id, int count, int state) {
    Game.applyCard(Card.create((byte) kind, (short) id), count, (byte) state);
  }

  /** A tap, and one more step so that the release is seen before the next tap. */
  private static void tap(Play p, int x, int y) {
    p.tap(x, y).frames(1);
  }

  /** The card in the grid's i-th cell of the current page, or null. */
  private static Card card(int i) {
    // Three cells to a row: i / 3 is the row and i % 3 the column. A cell that is not a CardSlot
    // counts as no card.
    Component cell = ScreenManager.currentScreen.grids[1].cells[i / 3][i % 3];
    return cell instanceof CardSlot ? ((CardSlot) cell).getCard() : null;
  }

  private static String text(String name) throws Exception {
    return ((TextItem) Play.field(ScreenManager.currentScreen, name)).text;
  }

  private static boolean previewOpen() throws Exception {
    // Whether the preview is open is read from this image's visibility.
    return ((ImageBox) Play.field(ScreenManager.currentScreen, "scrollbar")).visible;
  }
}
