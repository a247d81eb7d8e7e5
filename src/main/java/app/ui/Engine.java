package app.ui;

import game.screen.Point;

import java.util.Vector;

/**
 * The pointer state (static) and the registry of hit regions of the current screen (the
 * singleton, Game.hitMap). Screens register Rects with a group id and look taps up with findAt.
 */
public final class Engine {
    /** The current or last pointer position; updated in place. */
    public static Point pointer = new Point(0, 0);
    /** The position before the latest drag step; pointer - lastPointer is the motion. */
    public static Point lastPointer = new Point(0, 0);
    /** True while the pointer is held and has moved. */
    public static boolean dragging;
    /** The number of presses in the current quick multi-tap, 1 for a fresh tap. */
    public static int tapCount;

    private static Engine instance;
    private static int pressX;
    private static int pressY;
    private static long pressTime;

    /** The registered Rects, in registration order. */
    public Vector items = new Vector();

    private Engine() {
    }

    /**
     * Game.hitMap takes this instance when Game is initialized, so all screens share one registry.
     */
    public static Engine getInstance() {
        if (Engine.instance == null) {
            Engine.instance = new Engine();
        }
        return Engine.instance;
    }

    /**
     * Registers the Rect itself (not a copy) under the group id and returns it; null is ignored.
     */
    public Rect register(Rect r, short id) {
        if (r == null) {
            return null;
        }
        // The Rect's groupId is overwritten. Registering one Rect twice adds it twice.
        r.groupId = id;
        this.items.addElement(r);
        return r;
    }

    /**
     * Returns the first registered Rect that contains the point, or null.
     */
    public Rect findAt(int x, int y) {
        // Where regions overlap, the one registered first wins.
        for (int i = 0; i < this.items.size(); i++) {
            Rect r = (Rect) this.items.elementAt(i);
            if (r.contains(x, y)) {
                return r;
            }
        }
        return null;
    }

    public static void pointerPressed(int x, int y) {
        long now = System.currentTimeMillis();
        // A press within 8 pixels and 500 ms of the previous press continues the multi-tap.
        if (Engine.tapCount > 0 && Math.abs(x - Engine.pressX) <= 8 && Math.abs(y - Engine.pressY) <= 8
                && now - Engine.pressTime <= 500) {
            Engine.tapCount++;
        }
        else {
            Engine.tapCount = 1;
        }
        // A press resets lastPointer too, so the motion of a new press starts at 0 instead of
        // jumping from the last release.
        Engine.pressX = x;
        Engine.pressY = y;
        Engine.pressTime = now;
        Engine.pointer.x = x;
        Engine.pointer.y = y;
        Engine.lastPointer.x = x;
        Engine.lastPointer.y = y;
        Engine.dragging = false;
    }

    public static void pointerDragged(int x, int y) {
        // lastPointer is left alone here; Game.step copies pointer into it after each update.
        Engine.pointer.x = x;
        Engine.pointer.y = y;
        // This is set on any drag event, whatever the distance moved.
        Engine.dragging = true;
    }

    public static void pointerReleased(int x, int y) {
        Engine.pointer.x = x;
        Engine.pointer.y = y;
        Engine.dragging = false;
    }
}
