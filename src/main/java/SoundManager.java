/*
 * Keeps a table of sounds, each row holding an id, a resource file number and playback options,
 * plus one cached Player per row. The constructor loads each row marked for preload. play maps an
 * id to its row and stores that row in current. It then either starts the cached player, loads the
 * player and starts it, or hands the work to a separate thread. Playback is skipped when
 * options[0] is off, and ids not in the table are ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
    // [0] id, [1] file number, [2] preload, [3] keep player, [4] format (4 midi, 6 imelody),
    // [5] extra loops (-1 endless), [7] start from a separate thread
    private byte[][] sounds = {
        {0, 0, 1, 0, 4, 0, 0, 0},
        {1, 1, 1, 1, 4, -1, 0, 0},
        {2, 2, 1, 1, 4, 0, 0, 0},
        {3, 3, 1, 1, 4, 0, 0, 0},
        {4, 4, 1, 1, 4, 0, 0, 0},
        {5, 5, 1, 1, 6, 0, 0, 0},
        {6, 6, 1, 1, 6, 0, 0, 0}
    };
    /**
     * Indexed by row, not by id. A null entry means not loaded, not created, or released after a
     * one-shot start.
     */
    Object[] players = new Object[this.sounds.length];
    private int current;

    public SoundManager() {
        for (int j = 0; j < this.sounds.length; j++) {
            if (this.sounds[j][2] == 1) {
                this.loadPlayer(j);
            }
        }
    }

    public void play(int id) {
        if (!Townsmen.options[0]) {
            return;
        }
        // The chosen row is kept in a field so that getCurrent can expose it, for example to the
        // thread started below.
        this.current = this.indexOf(id);
        if (this.current < 0) {
            return;
        }
        if (this.sounds[this.current][7] == 1) {
            (new SoundPlayThread(this)).start();
        }
        else if (this.sounds[this.current][2] == 1 && this.sounds[this.current][3] == 1) {
            this.startPlayer(this.current);
        }
        else {
            // A player that isn't kept was dropped after its last start, so it is loaded again
            // here. loadPlayer returns early if one is still cached.
            this.loadPlayer(this.current);
            this.startPlayer(this.current);
        }
    }

    public void stop(int id) {
        this.current = this.indexOf(id);
        if (this.current < 0) {
            return;
        }
        this.stopPlayer(this.current);
    }

    private void stopPlayer(int i) {
        if (this.players[i] != null) {
            Player player = (Player) this.players[i];
            try {
                player.stop();
            }
            catch (Exception exception) {}
        }
    }

    private void loadPlayer(int i) {
        if (this.players[i] != null) {
            return;
        }
        String path = null;
        String type;
        // Format 5 and any unknown format load nothing, so those rows never get a player. For
        // example, row 5 (file 5, format 6) loads /sounds/5.iml as audio/imelody.
        switch (this.sounds[i][4]) {
            case 4:
                path = "/sounds/" + this.sounds[i][1] + ".mid";
                type = "audio/midi";
                break;
            case 5:
            default:
                return;
            case 6:
                path = "/sounds/" + this.sounds[i][1] + ".iml";
                type = "audio/imelody";
        }
        InputStream stream = this.getClass().getResourceAsStream(path);
        try {
            // If createPlayer fails, the slot stays null. If prefetch fails, the slot holds a
            // player that isn't prefetched, and startPlayer skips it.
            this.players[i] = Manager.createPlayer(stream, type);
            if (this.players[i] != null) {
                ( (Player) this.players[i]).prefetch();
            }
        }
        catch (Exception exception) {}
    }

    private void startPlayer(int i) {
        if (this.players[i] != null) {
            Player player = (Player) this.players[i];
            // 300 == Player.PREFETCHED
            if (player.getState() == 300) {
                // Column 5 counts extra repeats: 0 gives a loop count of 1, meaning a single play,
                // and a negative value loops without end.
                if (this.sounds[i][5] < 0) {
                    player.setLoopCount( -1);
                }
                else {
                    player.setLoopCount(this.sounds[i][5] + 1);
                }
                try {
                    player.start();
                }
                catch (Exception exception) {}
                // One-shot players are forgotten after starting, so the next play creates a fresh
                // one.
                if (this.sounds[i][3] == 0) {
                    this.players[i] = null;
                }
            }
        }
    }

    private int indexOf(int i) {
        for (int j = 0; j < this.sounds.length; j++) {
            if (this.sounds[j][0] == i) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Static accessors give code outside this class the table, the current row, and the private
     * load and start steps.
     */
    static byte[][] getSounds(SoundManager manager) {
        return manager.sounds;
    }

    static int getCurrent(SoundManager manager) {
        return manager.current;
    }

    static void playSoundOf(SoundManager manager, int i) {
        manager.startPlayer(i);
    }

    static void loadSound(SoundManager manager, int i) {
        manager.loadPlayer(i);
    }
}
