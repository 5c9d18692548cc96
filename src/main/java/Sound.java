/*
 * Plays one MIDI resource at a time, closing the previous player first, and ignores any media
 * error. While muted, play still makes a new player but does not start it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// háttérzene; hiba esetén csend
class Sound
{
    Player player;
    boolean muted;

    void play(String name, boolean loop)
    {
        try {
            if (player != null) player.close();
            player = Manager.createPlayer(getClass().getResourceAsStream(name),"audio/midi");
            if (loop) player.setLoopCount(-1);
            if (!muted) player.start();
        } catch(Exception e) {}
    }

    void mute(boolean on)
    {
        muted = on;
        try {
            if (on) player.stop(); else player.start();
        } catch(Exception e) {}
    }
}
