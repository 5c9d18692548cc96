/*
 * Drives the menu with key presses on the headless phone and checks the menu state and the game
 * fields each choice changes. Rows 2 to 5 are two-text settings, row 6 starts a chosen station and
 * difficulty, and row 7 asks whether to exit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    DuumCanvas c;

    @Before
    public void start() throws Exception
    {
        c = Phone.start();
    }

    int[] settings()
    {
        // Ordered like rows 2 to 5, so settings()[i - 2] is the value that row i toggles.
        return new int[] { c.raden ? 1 : 0, c.showtarget ? 1 : 0, c.res, c.snd.muted ? 1 : 0 };
    }

    @Test
    public void hashOpensTheMenuAndStartPlays() throws Exception
    {
        Phone.key('#');
        assertTrue(c.lang.on);
        Phone.menu(0);
        assertFalse(c.lang.on);
        assertEquals(1, c.state);
    }

    @Test
    public void helpShowsTheStringsFileWrappedAndFireCloses() throws Exception
    {
        Phone.menu(1);
        String text = "";
        for (Object line : c.lang.box) {
            text += line + " ";
            // Every wrapped line fits the screen width.
            assertTrue(Font.getDefaultFont().stringWidth((String) line) <= c.getWidth());
        }
        assertTrue(text.contains("5 fire") && text.contains("portal"));
        assertEquals("DuumData", c.lang.get("DuumData")); // no entry: the key
        Phone.key(Phone.FIRE);
        assertNull(c.lang.box);
        assertTrue(c.lang.on);
    }

    @Test
    public void twoTextItemsFlipAndAreCarriedOut() throws Exception
    {
        for (int i = 2; i <= 5; i++) {
            int before[] = settings(), sel = c.lang.menuSel[i];
            Phone.menu(i);
            assertEquals(1 - sel, c.lang.menuSel[i]);
            // LEFT also flips a two-text row, so it undoes the change made by FIRE.
            assertNotEquals(before[i - 2], settings()[i - 2]);
            Phone.key(Phone.LEFT);
            assertEquals(sel, c.lang.menuSel[i]);
            assertEquals(before[i - 2], settings()[i - 2]);
        }
    }

    @Test
    public void newGameStationDifficultyStartsWithThatLife() throws Exception
    {
        Phone.menu(6);
        Phone.key(Phone.FIRE); // Level1
        Phone.key(Phone.FIRE); // Easy
        assertEquals(0, c.dif);
        assertEquals(31, c.life);
        assertEquals(1, c.state);
        assertFalse(c.lang.on);
        // each station loads its own world, where its start is; Level1 last, for the other tests
        int starty[] = { 1, 13, 8 };
        for (int s : new int[] { 1, 2, 0 }) {
            Phone.menu(6);
            // Pressing DOWN s times moves from the first station to station s.
            for (int n = 0; n < s; n++) Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            // Station s saves world letter 'a' + s in slot 0, e.g. s = 2 gives 'c'.
            assertEquals('a' + s, c.store.get(0));
            assertEquals(starty[s] * 64 + 32, c.playery);
        }
    }

    @Test
    public void exitNoKeepsTheGameAndExitYesEnds() throws Exception
    {
        Phone.menu(0);
        int x = c.playerx;
        Phone.menu(7);
        // DOWN selects the second item, No, so FIRE closes the dialog and the game resumes at the
        // same spot.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertFalse(c.lang.on);
        assertEquals(1, c.state);
        assertEquals(x, c.playerx);
        assertTrue(Phone.exit());
    }

    @Test
    public void keysWithoutGameActionPassThroughTheMenu() throws Exception
    {
        Phone.key('#');
        Phone.key('7');
        // '7' has no game action, so the menu passes it to the canvas, whose cht then ends in 7.
        assertEquals(7, c.cht & 0xF);
        int cht = c.cht;
        Phone.key(Phone.DOWN); // the menu's
        assertEquals(cht, c.cht);
        Phone.menu(0);
    }
}
