package game;

import app.audio.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the full-screen game canvas (game.Game) and starts its loop; saves a game in
 * progress when paused or destroyed.
 */
public final class GameMIDlet extends MIDlet {
    private Game game;
    private boolean destroyed;

    protected void startApp() {
        // startApp runs again after every pauseApp, so the null check keeps a single Game and a
        // single loop.
        if (this.game == null) {
            this.game = new Game(this);
            Display.getDisplay(this).setCurrent(this.game);
            this.game.start();
        }
    }

    protected void pauseApp() {
        Game.saveGame();
    }

    protected void destroyApp(boolean unconditional) {
        // This is set before the loop is stopped, so exit does not call notifyDestroyed while the
        // AMS is already destroying the MIDlet.
        this.destroyed = true;
        Game.saveGame();
        Game.running = false;
    }

    /**
     * Called by the loop when it ends; stops the tracks and tells the AMS the MIDlet is done, unless
     * the AMS itself destroyed it.
     */
    void exit() {
        Sound.stop(0);
        Sound.stop(1);
        if (!this.destroyed) {
            this.destroyed = true;
            this.notifyDestroyed();
        }
    }
}
