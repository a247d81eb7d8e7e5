package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.stats.Stats;
import app.data.text.Strings;
import app.ui.Rect;
import app.ui.TextBox;
import app.ui.TextLabel;
import game.battle.BattleScreen;
import game.battle.StageScreen;
import game.camera.Actor;
import game.camera.Cell;
import game.cards.Card;

import org.junit.jupiter.api.Test;

/** The farm field: tools, cards, growth, care, harvest, land, the key path and the HUD. */
class FarmFieldTest {
  @Test
  void aSeedPlantedByTapGrowsRipeWithItsNeedsMetAndIsSold() throws Exception {
    Play p = farm();
    give(0, 0, 1); // wheat seed
    Cell c = BattleScreen.topCells[0][0];
    // Values[5] is the clock in ticks, 600 an hour, so growth can be measured against it.
    int planted = Stats.values[5];
    tapCell(tool(p, 2), c).tap(46, 162).frames(1); // picker slot [0][0]
    assertEquals(0, c.crop.info[1]);
    assertTrue(Game.farmSeeds.isEmpty()); // the used-up seed left its table
    int seen = 0;
    // The 3000-frame cap makes a crop that never ripens fail the test instead of hanging it.
    for (int i = 0; i < 3000 && c.growth.getStage() < 3; i++) {
      p.frames(1);
      // Stage n sets bit n; all four stages give 0b1111 = 15.
      seen |= 1 << c.growth.getStage();
      // A tap with the current tool answers each need as soon as it shows.
      if (c.needsWater || c.hasWeeds || c.hasPests) {
        tapCell(p, c);
      }
    }
    assertEquals(15, seen); // stages 0 to 3
    // Ripening takes at least three stages of 40 s at tickRate ticks a second.
    assertTrue(Stats.values[5] - planted >= 3 * 40 * Game.tickRate);
    tapCell(p, c);
    assertTrue(c.harvested);
    assertEquals(8, produce()); // yield 8 x (100 + 0) / 100
    assertEquals(5, Play.field(Play.field(Game.getLayer(), "b_hpline"), "value")); // exp 5 on the bar
    tapCell(p, c);
    assertNull(c.crop);
  }

  @Test
  void toolOneDescribesTheTappedCell() throws Exception {
    Play p = farm();
    Cell c = BattleScreen.topCells[1][2];
    c.setCrop(2); // tomato: 3 x 70 s = 2100 ticks, one gone by the tap's step
    tool(p, 1).tap(c.getX(), c.getY());
    // Growth info is stage 3 and 29 remaining, with the template texts between the values.
    assertEquals("Tomato|" + Strings.texts[27] + "3" + Strings.texts[14] + "29" + Strings.texts[15] + "|", shown("textbox"));
  }

  @Test
  void farmItemsAreCheckedThenUsedAndTheirBonusRaisesTheHarvest() throws Exception {
    Play p = farm();
    give(1, 20, 1); // fertiliser +25 %: picker slot 0
    give(1, 21, 1); // plant tonic +10 %
    Cell c = BattleScreen.topCells[0][1];
    tapCell(tool(p, 3), c).tap(46, 162).frames(1);
    assertTrue(shown("textbox").endsWith(Strings.texts[44] + "|")); // no crop
    c.setCrop(0);
    tapCell(p.frames(20), c).tap(46, 162).frames(1);
    assertEquals(25, c.bonus);
    assertEquals(1, Game.farmItems.size()); // the used-up fertiliser left its table
    tapCell(tool(p.frames(20), 3), c).tap(46, 162).frames(1); // the tonic
    assertTrue(shown("textbox").endsWith(Strings.texts[46] + "|")); // the crop has a bonus
    // The 1200 ticks are two hours at 600 ticks an hour, which jumps the crop to ripe.
    Stats.values[5] += 1200;
    tapCell(p.frames(20), c);
    assertEquals(10, produce()); // 8 x 125 / 100
  }

  @Test
  void theKeyPathArmsPickedCardsAndShowsRefusalFourAsText47() throws Exception {
    Play p = farm();
    give(0, 0, 1);
    give(1, 50, 1); // a ranch item does nothing on a plot
    Cell c = BattleScreen.topCells[0][0]; // under the camera
    // Key 16384 opens the tool and then arms the picker's first card.
    level(p, 1).press(16384).press(16384); // tool 2: the seed picker, arm its first card
    assertEquals((byte) 2, Play.field(Game.getLayer(), "state"));
    p.press(16384).frames(20);
    assertEquals(0, c.crop.info[1]);
    assertTrue(Game.farmSeeds.isEmpty());
    // The third press arms the ranch item. The refusal leaves it in the table, so the size stays
    // 1.
    level(p, 2).press(16384).press(16384).press(16384).frames(1);
    assertEquals("|" + Strings.texts[47] + "|", shown("textbox"));
    assertEquals(1, Game.farmItems.size());
  }

  @Test
  void theKeyPathLooksWatersSpraysWeedsHarvestsAndClears() throws Exception {
    Play p = farm();
    Cell c = BattleScreen.topCells[0][0];
    c.setCrop(0);
    c.needsWater = c.hasWeeds = c.hasPests = true;
    level(p, 0).press(16384).frames(10); // tool 1: look at the cell under the camera
    // These are the states expected after each action press, in order.
    byte[] states = {5, 7, 6, 8, 10};
    for (int i = 0; i < states.length; i++) {
      assertEquals(states[i], Play.field(Game.getLayer(), "state"));
      p.press(16384);
      Stats.values[5] += i == 2 ? 1200 : 0; // ripe once cared for
      p.frames(20);
    }
    assertEquals(8, produce());
    assertNull(c.crop);
  }

  @Test
  void theCameraMovesByKeysAndDragAndTheViewFollowsInsideTheMap() throws Exception {
    Play p = farm();
    Actor ca = (Actor) Play.field(Game.getLayer(), "ca");
    level(p, 0).press(16384);
    for (int i = 0; i < 20; i++) {
      p.press(2);
    }
    assertEquals(112 + 20 * 11, ca.getY()); // 10 px a press, 1 px held
    // The view follows the camera and keeps it 189 px below the view's top.
    assertEquals(ca.getY() - 189, Viewport.offsetY);
    drag(p.press(8192), -400, 400);
    // The drag is clamped at the map edge. The camera stops 120 px inside it, and the 240 px wide
    // view stops flush with it.
    assertEquals(384 - 120, ca.getX());
    assertEquals(384 - 240, Viewport.offsetX);
    assertEquals(0, Viewport.offsetY);
  }

  @Test
  void cropsComeToNeedCareWhichTheBuildingsGiveEveryCell() throws Exception {
    Play p = farm();
    give(3, 71, 1);
    give(3, 72, 1);
    give(3, 73, 1);
    // Key 32 opens the shop and 8192 comes back.
    p.press(32).frames(2).press(8192).frames(2); // shop and back: the farm shows its buildings
    Cell a = BattleScreen.topCells[1][0];
    Cell b = BattleScreen.topCells[1][1];
    a.setCrop(0);
    b.setCrop(2);
    // The 300-frame cap ends the loop if the needs never all appear.
    for (int i = 0; i < 300 && !(a.hasWeeds && a.hasPests && b.hasWeeds && b.hasPests); i++) {
      Stats.values[5] += 450; // a weed and pest check of wheat a frame
      p.frames(1);
    }
    assertTrue(a.needsWater && a.hasWeeds && a.hasPests && b.needsWater && b.hasWeeds && b.hasPests);
    drag(p, -200, 0);
    tapMap(tapMap(tapMap(p, 280, 120), 280, 180), 280, 240); // well, weeding shed, sprayer
    assertFalse(a.needsWater || a.hasWeeds || a.hasPests || b.needsWater || b.hasWeeds || b.hasPests);
  }

  @Test
  void aLockedCellIsBoughtAtTheLandPriceOrRefusedWithoutGold() throws Exception {
    Play p = farm();
    Cell c = BattleScreen.bottomCells[0][0];
    tapCell(p, c);
    assertTrue(shown("convertcard").startsWith(Strings.texts[76] + " 100 " + Strings.texts[77]));
    tapYes(p);
    assertEquals(22, c.kind);
    assertEquals(400, Stats.values[4]);
    Stats.values[4] = 149; // the next plot costs 150
    Cell d = BattleScreen.bottomCells[0][1];
    tapYes(tapCell(p, d));
    // The refusal leaves the cell at kind 20 and the gold unchanged.
    assertEquals(20, d.kind);
    assertEquals(149, Stats.values[4]);
    assertEquals(Strings.texts[84] + "|", shown("textbox"));
  }

  @Test
  void toolFourAsksBeforeItClearsACrop() throws Exception {
    Play p = farm();
    Cell c = BattleScreen.topCells[2][2];
    c.setCrop(0);
    tapCell(tool(p, 4), c);
    assertTrue(shown("convertcard").startsWith(Strings.texts[94] + "?"));
    tapYes(p);
    assertNull(c.crop);
  }

  @Test
  void withTheHarvesterOneTapSweepsEveryRipeCell() throws Exception {
    Play p = farm();
    give(3, 80, 1);
    Cell[] cells = {BattleScreen.topCells[0][0], BattleScreen.topCells[0][2], BattleScreen.topCells[3][1]};
    for (int i = 0; i < cells.length; i++) {
      cells[i].setCrop(0);
    }
    Stats.values[5] += 1200;
    tool(p, 1).frames(1).tap(cells[0].getX(), cells[0].getY());
    assertEquals((byte) 12, Play.field(Game.getLayer(), "state"));
    p.frames(100);
    // Three ripe wheat cells at 8 units each make 24.
    assertEquals(24, produce());
    assertTrue(cells[2].harvested);
    assertEquals((byte) 0, Play.field(Game.getLayer(), "state"));
  }

  @Test
  void theHudShowsClockGoldAndLevelAndItsButtonsOpenTheirScreens() throws Exception {
    Play p = farm();
    // Ten ticks make a minute, so 4249 ticks is one tick before 7:05.
    Stats.values[5] = 7 * 600 + 5 * 10 - 1; // one tick before 7 h 5 min
    p.frames(1);
    Object bs = Game.getLayer();
    String[] hud = {"b_time", "7", "b_seconds", "5", "b_gold", "" + Stats.values[4], "b_curturn", "" + Stats.values[3]};
    for (int i = 0; i < hud.length; i += 2) {
      assertEquals(hud[i + 1], ((TextLabel) Play.field(bs, hud[i])).text);
    }
    Stats.values[5] = 6 * 600 - 1;
    p.frames(1);
    assertEquals(1, HudRenderer.frame); // day, from 6 h
    assertEquals(1, Play.field(Play.field(bs, "clockIcon"), "frame"));
    // Each row is {x, y, expected StageScreen mode}.
    int[][] buttons = {{30, 360, 0}, {90, 360, 1}, {150, 360, 101}, {210, 360, 105}, {206, 120, 100}, {206, 180, 100}};
    for (int i = 0; i < buttons.length; i++) {
      p.tap(buttons[i][0], buttons[i][1]).frames(1);
      assertTrue(Game.getLayer() instanceof StageScreen);
      assertEquals(buttons[i][2], Play.field(Game.getLayer(), "mode"));
      // Returning to the farm before the next tap keeps each button's check independent.
      p.press(8192).until(BattleScreen.class).frames(20);
    }
  }

  /** A new game on the farm, once a text box an earlier game left open has closed. */
  private static Play farm() throws Exception {
    return Play.newGame().frames(20);
  }

  /** Puts cards into the player's tables as a purchase does. */
  private static void give(int kind, int id, int count) {
    // Buildings, kind 3, pass 0 as the last argument and other kinds pass 1.
    Game.applyCard(Card.create((byte) kind, (short) id), count, (byte) (kind == 3 ? 0 : 1));
  }

  /** Units of wheat produce in the tables. */
  private static int produce() {
    return ((Card) Game.farmProduce.get("2")).info[2];
  }

  /** Taps tool bar entry 1..4 (x 0..30, y 129..249, 30 px a row). */
  private static Play tool(Play p, int entry) {
    // This taps the middle of the row. Entry 1 is y 144 in 129..159, and entry 4 is y 234.
    return p.tap(15, 114 + 30 * entry).frames(1);
  }

  private static Play tapCell(Play p, Cell c) {
    return tapMap(p, c.getX(), c.getY());
  }

  /** Taps a map point and lets the cursor's one-shot end. */
  private static Play tapMap(Play p, int x, int y) {
    // Map points become screen points by subtracting the view offset.
    return p.tap(x - Viewport.offsetX, y - Viewport.offsetY).frames(20);
  }

  /** Taps "Yes" in the dialog box. */
  private static void tapYes(Play p) throws Exception {
    Rect yes = ((TextBox) Play.field(Game.getLayer(), "convertcard")).anchors[0];
    // The tap lands 4 px inside the anchor's corner so it falls within its bounds.
    p.tap(yes.getX() + 4, yes.getY() + 4).frames(1);
  }

  /** Picks tool bar entry level + 1 with the down key (state 0). */
  private static Play level(Play p, int level) throws Exception {
    // The field is boxed, so equals against the autoboxed int compares values.
    while (!Play.field(Game.getLayer(), "level").equals(level)) {
      p.press(2);
    }
    return p;
  }

  /** Drags from (200, 300), grass, by (dx, dy) in 10 steps. */
  private static void drag(Play p, int dx, int dy) {
    p.game.pointerPressed(200, 300);
    for (int i = 1; i <= 10; i++) {
      // With integer division, the last step lands exactly on (200 + dx, 300 + dy).
      p.frames(1).game.pointerDragged(200 + dx * i / 10, 300 + dy * i / 10);
    }
    p.frames(1).game.pointerReleased(200 + dx, 300 + dy);
    p.frames(2);
  }

  /** The text of a shown text box of the farm: lines end in '|', icons left out. */
  private static String shown(String box) throws Exception {
    Object tb = Play.field(Game.getLayer(), box);
    assertTrue(((TextBox) tb).visible, box);
    StringBuffer text = new StringBuffer();
    Object[] lines = (Object[]) Play.field(tb, "lines");
    // The line and token arrays end at the first null. A "$" token marks an icon and adds no text.
    for (int i = 0; lines[i] != null; i++) {
      Object[] tokens = (Object[]) Play.field(lines[i], "tokens");
      for (int j = 0; tokens[j] != null; j++) {
        text.append("$".equals(tokens[j]) ? "" : tokens[j]);
      }
      text.append('|');
    }
    return text.toString();
  }
}
