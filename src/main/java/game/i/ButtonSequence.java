package game.i;

import app.ui.Engine;

import game.Viewport;
import game.camera.Actor;
import game.Game;

import java.util.Vector;

public final class ButtonSequence {
    /**
     * Bitmask of the buttons treated as down after the last update; playback and live input both
     * overwrite it, and resetState clears it.
     */
    private static int heldButtons;
    /**
     * Counts updates since the last press that opened a double-press window, and is compared
     * against 6 below.
     */
    private static int framesSincePress;
    /**
     * Bits that became set in this update and were not set in heldButtons before it, so a button
     * held for many updates counts as new only once.
     */
    private static int newPresses;
    /**
     * Holds the press mask for only the one update in which the same press repeats quickly; it is
     * cleared on the next update.
     */
    private static int doublePress;
    private static int lastPress;
    /**
     * Raw input mask read by update; in a wait step it is consumed and set back to 0.
     */
    public static int currentState;
    private static int pendingPress;
    private static int[] counters = new int[6];
    // Each queued command takes four entries: button index, flag, delay, repeat count.
    private static Vector commandQueue = new Vector();
    public static boolean active;

    /**
     * Clears the press tracking and currentState but not pendingPress, the queue or the active
     * flag.
     */
    public static void resetState() {
        heldButtons = 0;
        newPresses = 0;
        doublePress = 0;
        lastPress = 0;
        framesSincePress = 0;
        currentState = 0;
        for (int i = 0; i < 6; i++) counters[i] = 0;
    }

    /**
     * Appends to the queue without clearing it, so calls made while playback runs extend the
     * sequence. The second entry of each group is always stored as 15, whatever the caller passed
     * there.
     */
    public static void loadCommands(int[] commands) {
        active = true;
        for (int i = 0; i < commands.length; i++) {
            if (i % 4 == 1) {
                commandQueue.addElement(String.valueOf(15));
            } else {
                commandQueue.addElement(String.valueOf(commands[i]));
            }
        }
    }

    /**
     * Meant to run once per frame: while active, input is built from the head group of the queue,
     * otherwise from currentState; both paths then feed the double-press check.
     */
    public static void update() {
        int state;
        if (active) {
            // An empty queue ends playback, clears Actor.O and resets all press state before any
            // input is reported.
            if (commandQueue.size() == 0) {
                active = false;
                Actor.O = false;
                resetState();
                return;
            }

            Game.l_2 = false;
            int delay = Integer.parseInt((String) commandQueue.elementAt(2));
            int flag = Integer.parseInt((String) commandQueue.elementAt(1));
            int repeatCount = Integer.parseInt((String) commandQueue.elementAt(3));
            // Maps the button index to a bit; an unknown index gives -1, a mask with every bit
            // set.
            switch (Integer.parseInt((String) commandQueue.elementAt(0))) {
                case 0:
                    state = 16;
                    break;
                case 1:
                    state = 32;
                    break;
                case 2:
                    state = 1;
                    break;
                case 3:
                    state = 64;
                    break;
                case 4:
                    state = 4;
                    break;
                case 5:
                    state = 16384;
                    break;
                case 6:
                    state = 8;
                    break;
                case 7:
                    state = 256;
                    break;
                case 8:
                    state = 2;
                    break;
                case 9:
                    state = 512;
                    break;
                case 10:
                    state = 4096;
                    break;
                case 11:
                    state = 8192;
                    break;
                default:
                    state = -1;
                    break;
            }

            int button = state;
            int mask = state;
            // For button 11, the delay and repeat entries become a hint position, the flag is
            // reused as the repeat count and delay is forced to 0. With flag 15 the group spends
            // 15 updates on the reset-only path below and is removed on the 16th.
            if (state == 8192) {
                if (flag == 15) {
                    Game.hintShown = true;
                    Game.hintX = delay;
                    Game.hintY = repeatCount;
                }

                if (flag == 0) {
                    mask = 262144;
                    Engine.pointer.x = delay;
                    Engine.pointer.y = repeatCount;
                }

                repeatCount = flag;
                delay = 0;
            } else if (button == 4096) {
                mask = 262144;
                Engine.pointer.x = delay + Viewport.offsetX;
                Engine.pointer.y = repeatCount + Viewport.offsetY;
                repeatCount = flag == 15 ? 10 : flag;
                delay = 0;
            }

            // A repeat count of 1000 waits for the player to press the button.
            if (repeatCount == 1000) {
                newPresses = 0;
                delay = currentState;
                currentState = 0;
                // Only bits that are not already held count, and the group stays at the head until
                // such a press matches the mask.
                pendingPress = delay & ~heldButtons;
                if ((pendingPress & mask) != 0) {
                    newPresses = pendingPress;
                    commandQueue.removeElementAt(3);
                    commandQueue.removeElementAt(2);
                    commandQueue.removeElementAt(1);
                    commandQueue.removeElementAt(0);
                }
            } else {
                int nextHeld;
                if (delay == 0) {
                    // For most buttons this yields 0, a release; for button 10 it leaves 262144
                    // set.
                    nextHeld = mask & ~button;
                    // For buttons 10, 11 the count lives in the flag entry (index 1), not index 3,
                    // because the flag was copied into repeatCount above.
                    if ((button == 8192 || button == 4096) && repeatCount > 0) {
                        resetState();
                        --repeatCount;
                        commandQueue.removeElementAt(1);
                        commandQueue.insertElementAt(String.valueOf(repeatCount), 1);
                        return;
                    }

                    // Example: delay 3 and repeat 2 hold the button for three updates, then take
                    // two reset-only updates, then drop the group. These early returns skip the
                    // double-press bookkeeping.
                    if (repeatCount > 0) {
                        resetState();
                        --repeatCount;
                        commandQueue.removeElementAt(3);
                        commandQueue.insertElementAt(String.valueOf(repeatCount), 3);
                        return;
                    }

                    commandQueue.removeElementAt(3);
                    commandQueue.removeElementAt(2);
                    commandQueue.removeElementAt(1);
                    commandQueue.removeElementAt(0);
                } else {
                    nextHeld = mask;
                    // A negative delay is never counted down, so the button stays held and the
                    // group is never removed.
                    if (delay > 0) {
                        --delay;
                        commandQueue.removeElementAt(2);
                        commandQueue.insertElementAt(String.valueOf(delay), 2);
                    }
                }

                newPresses = nextHeld & ~heldButtons;
                heldButtons = nextHeld;
            }
        } else {
            state = currentState;
            newPresses = state & ~heldButtons;
            heldButtons = state;
        }

        ++framesSincePress;
        if (newPresses != 0) {
            // Example: a press sets framesSincePress to 0; the same mask arriving three updates
            // later finds it at 3, which is below 6, so it counts as a double press. Clearing
            // lastPress makes a third press start a new window.
            if (lastPress != 0 && framesSincePress < 6 && lastPress == newPresses) {
                doublePress = newPresses;
                lastPress = 0;
            } else {
                framesSincePress = 0;
                doublePress = 0;
                lastPress = newPresses;
            }
        } else if (doublePress != 0) {
            doublePress = 0;
        }

    }

    public static boolean isHeld(int button) {
        return (heldButtons & button) != 0;
    }

    public static boolean hasNewPress() {
        return newPresses != 0;
    }

    public static boolean isNewPress(int button) {
        return (newPresses & button) != 0;
    }
}
