import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GameTest
{
    DuumCanvas c;

    @Before
    public void start() throws Exception
    {
        c = Phone.start();
    }

    // cell centre in the game's coordinates
    void at(int cx, int cy, int irany)
    {
        c.playerx = cx * 64 + 32;
        c.playery = cy * 64 + 32;
        c.irany = irany;
    }

    // the gun can fire again
    void ready() throws Exception
    {
        while (c.waitfire > 0) Thread.sleep(20);
    }

    int full()
    {
        return new int[] { 31, 15, 7 }[c.dif];
    }

    @Test
    public void titleIsPaintedFromTheShippedLevel() throws Exception
    {
        c = Phone.restart();
        assertEquals(5, c.state);
        assertEquals(544, c.playerx);
        assertEquals(7, c.level[0][9][6]); // the strong monster of levela.txt
        assertTrue(Phone.count(0x6080C0) > 0); // sky.png
        assertTrue(Phone.count(0x106010) > 0); // ground
    }

    @Test
    public void keysMoveAndTurnAndAWallStops() throws Exception
    {
        Phone.menu(0); // start (1,1) facing east
        assertEquals(1, c.state);
        int x = c.playerx, y = c.playery;
        Phone.key('2');
        assertTrue(c.playerx > x);
        x = c.playerx;
        Phone.key('8');
        assertTrue(c.playerx < x);
        Phone.key('9'); // step aside to the right: south
        assertTrue(c.playery > y);
        assertEquals(0, c.irany);
        y = c.playery;
        Phone.key('7');
        assertTrue(c.playery < y);
        Phone.key('4');
        assertTrue(c.irany > 0 && c.irany < 45);
        int a = c.irany;
        Phone.key('6');
        assertTrue((a - c.irany + 360) % 360 > 0 && (a - c.irany + 360) % 360 < 45);
        c.irany = 0;
        Phone.hold('8', 1000, () -> false); // back into the west wall
        assertEquals(1, c.playerx >> 6);
    }

    @Test
    public void fireHitsByGunStrengthAndStarReloadsOnlyWhenOut() throws Exception
    {
        Phone.menu(0);
        at(2, 9, 0); // the monster of strength 7 is east, at (6,9)
        Phone.idle();
        assertTrue(c.targetin);
        Phone.key('5');
        assertEquals(5, c.balls);
        assertEquals(5, c.level[0][9][6]); // gun 1 hits twice
        ready();
        Phone.key('5');
        assertEquals(0, c.level[0][9][6]); // 5 -> 4 -> 3 is dead
        Phone.key('*');
        assertEquals(4, c.balls);
        while (c.balls > 0) {
            ready();
            Phone.key('5');
        }
        Phone.key('*');
        assertEquals(6, c.balls);
        assertEquals(0, c.gun);
    }

    @Test
    public void gunTeleportAndLifePickUps() throws Exception
    {
        Phone.menu(0);
        at(3, 2, 270); // the gun lies south, at (3,3)
        Phone.hold('2', 5000, () -> c.level[0][3][3] == 0);
        assertEquals(2, c.gun);
        assertEquals(8, c.balls);
        at(2, 4, 270); // teleport (2,5) leads to the one at (11,12)
        Phone.hold('2', 5000, () -> c.playerx >> 6 == 11);
        assertEquals(736, c.playerx);
        assertEquals(13, c.playery >> 6);
        c.alev = 1; // the life refill of level 1 is east, at (13,9)
        c.life = 2;
        at(12, 9, 0);
        Phone.hold('2', 5000, () -> c.life > 2);
        assertEquals(full() - (c.dif == 2 ? 0 : 1), c.life);
    }

    @Test
    public void portalOpensWithTheSwitchWayBackReturnsPrizeWins() throws Exception
    {
        Phone.menu(0);
        at(12, 13, 270); // the portal is south, at (12,14)
        Phone.hold('2', 1000, () -> false);
        assertEquals(0, c.alev);
        at(2, 13, 270); // the switch is south, at (2,14)
        Phone.hold('2', 5000, () -> c.kesz);
        at(12, 13, 270);
        Phone.hold('2', 5000, () -> c.alev == 1);
        assertEquals(90, c.irany);
        c.irany = 270; // turn round: the way back
        Phone.hold('2', 5000, () -> c.alev == 0);
        assertEquals(90, c.irany);
        c.alev = 1;
        at(12, 3, 90); // the prize is north, at (12,2)
        Phone.hold('2', 5000, () -> c.state == 5);
        assertEquals(5, c.state);
        assertTrue(Phone.count(0xE0C040) > 0); // win.png
    }

    @Test
    public void aMonsterOrLifeAtZeroKills() throws Exception
    {
        Phone.menu(0);
        at(5, 9, 0); // the monster is east, at (6,9)
        Phone.hold('2', 5000, () -> c.state == 5);
        assertEquals(5, c.state);
        assertTrue(Phone.count(0xC00000) > 0);
        Phone.menu(0);
        at(2, 9, 0);
        c.life = 1; // the monster in sight wounds
        for (int i = 0; i < 100 && c.state != 5; i++) Phone.sleep(50);
        assertEquals(0, c.life);
        assertTrue(Phone.count(0xC00000) > 0);
    }

    @Test
    public void keySequences() throws Exception
    {
        Phone.menu(0);
        Phone.type("1234568*");
        assertEquals(1, c.alev);
        Phone.type("20042005");
        assertTrue(c.godmode);
        Phone.type("20042005");
        assertFalse(c.godmode);
        Phone.type("20040518");
        assertTrue(c.kesz);
        c.life = 1;
        Phone.type("12121212");
        assertEquals(full(), c.life);
        Phone.menu(0);
    }
}
