package game;

import game.camera.Actor;

/**
 * The camera: the scroll offset of the 240x378 view into the map (map = screen + offset) and
 * the actor it follows.
 */
public final class Viewport {
    public static int offsetX;
    public static int offsetY;
    private static Actor focus;

    public static void setFocus(Actor a) {
        Viewport.focus = a;
    }

    public static Actor getFocus() {
        return Viewport.focus;
    }

    /**
     * When on and an actor is followed, centres the view on it (120 and 189 pixels from the
     * view's left and top edges), kept inside the map.
     */
    public static void setFocusEnabled(boolean on) {
        // When off, or when nothing is followed, the offsets stay as they are.
        if (!on || Viewport.focus == null) {
            return;
        }
        // Without a world the map size stays 0, so both offsets clamp to 0.
        int width = 0;
        int height = 0;
        if (Game.world != null) {
            width = Game.world.map.width;
            height = Game.world.map.height;
        }
        // A map narrower than the screen keeps offset 0. An actor at pixel x 100 gives -20, which
        // clamps to 0.
        Viewport.offsetX = Viewport.clamp((Viewport.focus.posX >> 8) - 120, Math.max(0, width - 240));
        Viewport.offsetY = Viewport.clamp((Viewport.focus.posY >> 8) - 189, Math.max(0, height - 378));
    }

    private static int clamp(int value, int max) {
        // The lower bound is checked first, so a max of 0 always gives 0.
        if (value < 0) {
            return 0;
        }
        return value > max ? max : value;
    }
}
