/*
 * Checks that a setting survives in the record store and that the sound and resolution rows act on
 * the live canvas. Each test toggles its setting back, so later tests start from the same state.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest
{
    DuumCanvas c;

    @Before
    public void start() throws Exception
    {
        c = Phone.start();
    }

    @Test
    public void aMenuSettingIsSavedAndReadBack() throws Exception
    {
        String name = c.lang.get("DuumData");
        boolean radar = c.raden;
        Phone.menu(2);
        Storage read = new Storage(name, 6);
        read.set(1, (byte) (radar ? 1 : 0), false); // a default: the saved byte wins
        read.open();
        assertEquals(radar ? 0 : 1, read.get(1));
        read.set(2, (byte) 7, false); // not saved
        Storage again = new Storage(name, 6);
        again.open();
        assertEquals(c.showtarget ? 1 : 0, again.get(2));
        // A store that has never been saved keeps the default set before open.
        Storage none = new Storage("Unsaved", 6);
        none.set(3, (byte) 1, false);
        none.open();
        assertEquals(1, none.get(3));
        Phone.menu(2);
    }

    @Test
    public void soundToggleStopsAndStartsTheMusicAndANewStartKeepsItOff() throws Exception
    {
        Phone.menu(0); // a level start plays the music
        assertEquals(Player.STARTED, c.snd.player.getState());
        Phone.menu(5);
        assertNotEquals(Player.STARTED, c.snd.player.getState());
        DuumCanvas again = new DuumCanvas(Phone.mid); // as the MIDlet makes it on a new start
        again.StartLevel();
        // The muted setting carries over to a new canvas, so its player is made but not started.
        assertNotEquals(Player.STARTED, again.snd.player.getState());
        again.snd.player.close();
        Phone.menu(5);
        assertEquals(Player.STARTED, c.snd.player.getState());
    }

    @Test
    public void resolutionLabelShowsRes() throws Exception
    {
        for (int i = 0; i < 2; i++) {
            assertEquals(c.res == 2 ? "<Hi res>" : "<Lo res>", DuumCanvas.menu[4][c.lang.menuSel[4]]);
            int res = c.res;
            Phone.menu(4);
            // 6 - res swaps the two resolution values, e.g. 2 becomes 4 and 4 becomes 2.
            assertEquals(6 - res, c.res);
        }
    }
}
