package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ui.Engine;
import game.i.ButtonSequence;

import org.junit.jupiter.api.Test;

/** ButtonSequence.loadCommands: command lists {button, flag, delay, repeat} played through the loop. */
class ReplayTest {
  @Test
  void replayedCommandsMoveTheMenuSelectorThenWaitForARealPress() throws Exception {
    Play play = Play.toMenu().frames(2);
    int start = selected(play);

    // Right (6) held one frame, then wait (1000) for a real left (4).
    ButtonSequence.loadCommands(new int[] { 6, 0, 1, 0, 4, 0, 0, 1000 });
    // Five steps play the held right and reach the wait.
    play.frames(5);
    assertEquals((start + 1) % 6, selected(play));
    // Another key (8) neither ends the wait nor moves the selector.
    play.press(8);
    assertEquals((start + 1) % 6, selected(play));
    assertTrue(ButtonSequence.active);
    // The awaited left ends the script and moves the selector back.
    play.press(4);
    assertEquals(start, selected(play));
    assertFalse(ButtonSequence.active);
    // With the script over, 8 and 4 act as usual and cancel out.
    play.press(8).press(4);
    assertEquals(start, selected(play));
  }

  @Test
  void scriptedTapsLandAtTheirPositionAfterTheirPauseAndEnd() throws Exception {
    Play play = Play.toMenu().frames(2);
    int start = selected(play);

    // 10: a tap at (x, y) + the camera offset (0 on the menu) after 10 frames: the down key.
    ButtonSequence.loadCommands(new int[] { 10, 0, 210, 300 });
    // The ten steps are the pause, so nothing has moved yet. Two more steps deliver the tap.
    play.frames(10);
    assertEquals(start, selected(play));
    play.frames(2);
    assertEquals((start + 1) % 6, selected(play));
    // The tap lands at the scripted y because the menu's camera offset is 0.
    assertEquals(300, Engine.pointer.y);
    assertFalse(ButtonSequence.active);

    // 11: a hint at (x, y), then after 15 frames a tap there: the up key.
    ButtonSequence.loadCommands(new int[] { 11, 0, 210, 160 });
    // Seventeen steps cover the 15-frame hint and the tap after it.
    play.frames(17);
    assertEquals(start, selected(play));
    assertEquals(160, Game.hintY);
    assertFalse(ButtonSequence.active);
  }

  private static int selected(Play play) throws Exception {
    return ((Integer) Play.field(Game.getLayer(), "selectedIndex")).intValue();
  }
}
