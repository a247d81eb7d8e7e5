package app.audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The two music tracks (0 title and farm, 1 ranch), played as MIDI through MMAPI. Sound is
 * optional: a track that cannot be created stays silent.
 */
public final class Sound {
    /** The player's sound switch. */
    public static boolean enabled = true;

    /**
     * Indexed by track id; a null entry is a track that failed to load, and play and stop then do
     * nothing for it.
     */
    private static Player[] players = new Player[2];

    public static void init() {
        for (int i = 0; i < Sound.players.length; i++) {
            try {
                InputStream in = ("").getClass().getResourceAsStream("/bin/sound" + i + ".mid");
                Player player = Manager.createPlayer(in, "audio/midi");
                if (player != null) {
                    // Realizing and prefetching here acquires the player's resources up front, so
                    // that starting it later has less to do.
                    player.realize();
                    player.prefetch();
                    Sound.players[i] = player;
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a track from its current position; loops is the loop count (-1 repeats forever).
     */
    public static void play(int id, int loops) {
        // When sound is switched off, play does nothing, but stop still works. The id must be 0 or
        // 1, because the array is read before the try block.
        if (!Sound.enabled || Sound.players[id] == null) {
            return;
        }
        try {
            // MMAPI does not allow setLoopCount on a started player, so a running track is stopped
            // first.
            if (Sound.players[id].getState() == Player.STARTED) {
                Sound.players[id].stop();
            }
            Sound.players[id].setLoopCount(loops);
            Sound.players[id].start();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void stop(int id) {
        if (Sound.players[id] == null) {
            return;
        }
        try {
            if (Sound.players[id].getState() == Player.STARTED) {
                Sound.players[id].stop();
            }
        }
        catch (Throwable e) {
        }
    }
}
