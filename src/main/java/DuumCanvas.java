/*
 * Runs a first-person maze game on an MIDP Canvas by casting rays through an 8×16×16 grid of
 * cells. The constructor reads settings from Storage, cuts the image resources into scaled
 * textures and sprites, and starts a DuumTimer. keyPressed first passes each key to
 * lang.menuCommand for menu and dialog results. Any other key sets bill and calls Press, which
 * moves through Megy and turns through Fordul. paint switches on state, and during play it draws
 * the off-screen img through ShowLevel. The methods share playerx/playery (64 units per cell),
 * irany (degrees) and alev (the current floor). StartLevel must run before play, because it fills
 * level and resets the player.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DuumCanvas
    extends Canvas
{
    // sin és tan táblázat fokonként (0..90), Q14 fixpontos formátumban
    static final int sincos[] =
    {
		1,285,571,857,1142,1427,1712,1996,
		2280,2563,2845,3126,3406,3685,3963,4240,
		4516,4790,5062,5334,5603,5871,6137,6401,
		6663,6924,7182,7438,7691,7943,8191,8438,
		8682,8923,9161,9397,9630,9860,10086,10310,
		10531,10748,10963,11173,11381,11585,11785,11982,
		12175,12365,12550,12732,12910,13084,13254,13420,
		13582,13740,13894,14043,14188,14329,14466,14598,
		14725,14848,14967,15081,15190,15295,15395,15491,
		15582,15668,15749,15825,15897,15964,16025,16082,
		16135,16182,16224,16261,16294,16321,16344,16361,
		16374,16381,16384
    };

    /**
     * The last entry is 0xFFFFFF, the largest value that atan's 24-bit mask can produce, so atan's
     * upward scan always stops at index 90 or below.
     */
    static final int tangent[] =
    {
    	1,285,572,858,1145,1433,1722,2011,
		2302,2594,2888,3184,3482,3782,4084,4390,
		4698,5009,5323,5641,5963,6289,6619,6954,
		7294,7639,7991,8348,8711,9081,9459,9844,
		10237,10639,11051,11472,11903,12346,12800,13267,
		13747,14242,14752,15278,15821,16383,16966,17569,
		18196,18847,19525,20232,20970,21742,22550,23398,
		24290,25229,26219,27267,28377,29557,30813,32155,
		33592,35135,36799,38598,40551,42681,45014,47582,
		50424,53589,57137,61145,65712,70966,77080,84288,
		92918,103444,116578,133436,155883,187269,234302,312625,
		469176,938638,
		16777215
    };

    /**
     * Row order matches the command numbers that keyPressed handles, 0 Start through 7 Exit. Each
     * two-string row is a toggle whose shown text is chosen by lang.menuSel at the same index: row
     * 4 index 1 means res 2, and row 5 index 1 means muted.
     */
    static final String menu[][] =
    {
	    { "Start" }, { "Help" }, { "<Radar off>","<Radar on>" }, { "<Target off>","<Target on>" },
	    { "<Lo res>","<Hi res>" }, { "<Sound on>","<Sound off>" }, { "New game" }, { "Exit" }
    };

    /**
     * Shown by dialogBox with base 100. keyPressed treats result 100 as confirmed exit and 101 as
     * cancel.
     */
    static final String yesno[] =
    {
    	"Yes","No"
    };

    /**
     * Shown with base 300. Results 300 to 302 set dif to 0, 1 and 2 and start a game.
     */
    static final String difsel[] =
    {
    	"Easy","Normal","Hard"
    };

    /**
     * Shown with base 200. Results 200 to 202 set world to 'a', 'b' or 'c', which picks the
     * /duum/level file that StartLevel reads.
     */
    static final String levsel[] =
    {
    	"Level1","Level2","Level3"
    };

    Random rand;
    Duum mid;
    Display dpy;
    Lang lang;
    Sound snd;
    Storage store;
    /**
     * Stored in Storage slot 1; when set, paint draws the mini map and the status dots.
     */
    boolean raden = true;
    /**
     * Recomputed on every ShowLevel call. It is true only when a monster sprite strip covers the
     * centre screen column, and Press hits something only while it is true.
     */
    boolean targetin = false;
    /**
     * When set, Megy skips wall collision and cell effects, and paint neither removes life nor
     * draws the face.
     */
    boolean godmode = false;
    boolean mute;
    /**
     * Portal-armed flag. Stepping toward a cell 14 sets it; walking into a cell 11 needs it and
     * clears it.
     */
    boolean kesz = false;
    boolean mshow; // szörny látható
    boolean showtarget = false;
    /**
     * Letter appended to the level file name. It is stored in Storage slot 0.
     */
    public char world = 'a';
    /**
     * paint mode: 0 title, 1 play, 2 win, 3 death, 5 blit the last frame only, 6 one-frame colour
     * flash. Play sets 4 while drawing, then goes back to 1 or to 3.
     */
    int state = 0;
    /**
     * 0 easy, 1 normal, 2 hard. It sets the life limits, and life >> (3-dif) picks the face
     * picture.
     */
    int dif = 0;
    /**
     * Width in pixels of each ray strip, either 2 or 4 (the menu maps Hi res to 2). It is stored
     * in Storage slot 4.
     */
    int res;
    /**
     * Index into guns, 0 to 2. A shot applies gun+1 damage passes.
     */
    int gun;
    int scrw,scrh; // képernyõ
    int posx = 0, posy = 0; // kirajzolt keret
    int lookw,lookh; // kezelt szélesség, magasság
    int waitfire = 0;
    /**
     * Each key shifts this left by four bits and ORs in a nibble, so the value holds the last
     * eight tracked keys, and the checks at the end of keyPressed compare it against fixed
     * sequences.
     */
    int cht;
    /**
     * Shots left, drawn as icons along the bottom. It is 6 at level start and 8 after a pickup.
     */
    int balls = 6;
    /**
     * First index into level. Megy moves it up and down through the portal cells.
     */
    int alev = 0;
    /**
     * Vertical bob in pixels from Megy. It is added to every row ShowLevel draws and to the
     * crosshair.
     */
    int steptrans = 0;
    int stepstate = 0;
    /**
     * The radar column redrawn this frame. It wraps 0 to 15, so the whole mini map refreshes every
     * 16 play frames.
     */
    int radlin = 0;
    /**
     * Map units, 64 per cell, so >>6 gives the cell column or row. The map spans 0 to 1024.
     */
    int playerx,playery;
    /**
     * Facing in degrees, 0 to 359. 0 points toward increasing x, and 90 toward decreasing y,
     * because Megy subtracts the sin part from playery.
     */
    int irany;
    /**
     * Cell of the monster under the crosshair, recorded by ShowLevel and read by Press.
     */
    int monstx,monsty;
    /**
     * Its upper limit is 31, 15 or 7 by dif. Reaching 0 during play switches to the death screen.
     */
    int life;
    /**
     * Turn step for key turns. It doubles on each Fordul call up to 8, and Press sets it back to 1
     * when bill is 0.
     */
    int rota = 1;
    int fcolor;
    /**
     * Key code or game action currently held; keyReleased sets it to 0.
     */
    int bill = 0;
    /**
     * Frames left to draw the hit splash.
     */
    int shotb = 0;
    /**
     * Mask for the random hit test in paint. ShowLevel resets it to 48 each frame and lowers it by
     * one for each visible monster strip, but not below 4.
     */
    int shota = 0;
    int shx = 0;
    int shy = 0;
    /**
     * Only read here; bit 0 and bit 1 time the blinking indicators, and its low five bits time the
     * border repaint.
     */
    int phase = 0;
    /**
     * Five 16×32 ARGB sprites, 512 ints each. ltt in ShowLevel maps a cell value to one of them.
     */
    int monster[][];
    /**
     * Eleven 32×32 wall textures. A wall cell with value v uses fal[v-10].
     */
    int fal[][];
    /**
     * Indexed as [floor][row y][column x], each cell holding one letter of the level file minus
     * 'a'.
     */
    int level[][][];
    /**
     * Scratch strip buffer holding up to lookh+8 rows of 4 pixels, enough for the tallest clipped
     * wall strip at res 4.
     */
    int[]  fali;
    /**
     * Used as a temporary for each loaded resource, and finally replaced by the mutable
     * lookw×lookh frame that imgg draws into.
     */
    Image img;
    Image radar;
    Image radar2;
    Image sky;
    Image guns[];
    Image gunshot;
    Image mon;
    Image floor;
    Image bolt;
    Image flor;
    Image shot;
    Image lpic[];
    Image bg;
    Graphics imgg;
    Graphics radg; // radar

    /**
     * Resource loading runs in a fixed order, because img is reused as the temporary for each file
     * before it becomes the frame buffer.
     */
    DuumCanvas(Duum mid)
    {
        this.mid = mid;
        dpy = Display.getDisplay(this.mid);
        lang = new Lang(mid,this,menu);
        snd = new Sound();
        store = new Storage(lang.get("DuumData"),6);
        store.set(0,(byte)'a',false);
        store.set(3,(byte)1,false); // alap difficulty, ha nemvolt
        store.set(4,(byte)4,false); // alap lo-res, ha nemvolt
        store.open();
        world = (char)store.get(0);
        raden = store.get(1) == 1;
        showtarget = store.get(2) == 1;
        dif = store.get(3);
        res = store.get(4);
        // Copies the stored values into lang.menuSel so the toggle labels match: res 2 shows the
        // second string of row 4, and slot 5 both picks the sound label and mutes Sound.
        lang.menuSel[2] = raden ? 1 : 0;
        lang.menuSel[3] = showtarget ? 1 : 0;
        lang.menuSel[4] = res == 2 ? 1 : 0;
        lang.menuSel[5] = store.get(5);
        snd.mute(store.get(5) == 1);
        setFullScreenMode(true);
        // Example: a 176×208 screen without the dBs-Fullscreen property gives lookw 168, capped to
        // 128. Then lookh becomes 128*96/128 = 96, posx = (176-128)/2 = 24 and posy = (208-96)/2 =
        // 56.
        lookw = scrw = getWidth();
        lookh = scrh = getHeight();
        if (mid.getAppProperty("dBs-Fullscreen") == null) lookw -= 8;
        if (lookw > 128 && mid.getAppProperty("dBs-Fullscreen") == null) lookw = 128;
        if (lookh > (lookw * 96 / 128)) lookh = lookw * 96 / 128; // 4:3-ra korlátozzuk
        if (lookh > scrh) lookh = scrh;
        posx = (getWidth() - lookw) >> 1;
        posy = (getHeight() - lookh) >> 1;
        rand = new Random();
        level = new int[8][16][16];
        try
        {
            // Mini map with one pixel per grid cell. paint updates one column of it per play
            // frame.
            radar2 = Image.createImage(16,16);
            radg = radar2.getGraphics();
            radg.setColor(0x000000);
            radg.fillRect(0,0,16,16);
	        bg = Image.createImage("/duum/bg.png");
            // Stretches the sky to twice the view width and to lookh/2+8 rows. x*w/lookw % w
            // repeats the picture every lookw columns, so ShowLevel can shift it by up to one view
            // width to follow irany.
            img = Image.createImage("/duum/sky.png"); { // hátterek
                int w = img.getWidth(); int h = img.getHeight();
                int px[] = new int[lookw * 2 * ((lookh>>1) + 8)];
                int tmp[] = new int[w * h];
                img.getRGB(tmp,0,w,0,0,w,h);
                for(int x = 0; x < lookw * 2; x++) for(int y = 0; y < (lookh>>1) + 8; y++)
                    px[x + y * lookw*2] = tmp[( x * w / lookw % w ) + ( y * h / ((lookh>>1) + 8) * w )];
                sky = Image.createRGBImage(px,lookw*2,(lookh>>1)+8,true);
            }
            // Builds the floor from the 16×32 strip at x 352 of wall.png. tx runs 0 to 31 across
            // the width and values above 15 fold to 31-tx. For example, with width 134, x = 67
            // gives tx 16, which reads column 15, so the right half mirrors the left.
            img = Image.createImage("/duum/wall.png"); {
                int px[] = new int[(lookw + 6) * ((lookh>>1) + 4)];
                int tmp[] = new int[16 * 32];
                img.getRGB(tmp,0,16,352,0,16,32);
                for(int x = 0; x < lookw + 6; x++) {
                    int tx = x * 32 / (lookw + 6);
                    if (tx > 15) tx = 31 - tx;
                    for(int y = 0; y < (lookh>>1) + 4; y++) {
                        px[x + y * (lookw + 6)] = tmp[tx + ( y * 31 / ((lookh>>1) + 4) * 16 )];
                    }
                }
                floor = Image.createRGBImage(px, lookw + 6, (lookh>>1)+4, false);
                // The same folding on the strip at x 368 makes the ceiling, used on floors above
                // 0.
                img.getRGB(tmp,0,16,368,0,16,32);
                for(int x = 0; x < lookw + 6; x++) {
                    int tx = x * 32 / (lookw + 6);
                    if (tx > 15) tx = 31 - tx;
                    for(int y = 0; y < (lookh>>1) + 4; y++) {
                        px[x + y * (lookw + 6)] = tmp[tx + ( y * 31 / ((lookh>>1) + 4) * 16 )];
                    }
                }
                bolt = Image.createRGBImage(px, lookw + 6, (lookh>>1)+4, false);
            }
            // The eleven textures come from x 0 to 351 of wall.png, just before the floor strip at
            // 352.
            fal = new int[11][32*32]; {
            for(int k = 0; k < fal.length; k++) {
                img.getRGB(fal[k],0,32,k*32,0,32,32); }
            }
            // Sized for lookh+8 rows of up to four pixels, matching the clip height in ShowLevel.
            fali = new int[(lookh+8)*4]; // buffer
            // The 24×24 tiles of radar.png are, in order: radar frame, muzzle flash, then three
            // guns. Each opaque white pixel becomes fully transparent before createRGBImage.
            img = Image.createImage("/duum/radar.png"); {
                int a[] = new int[24*24];
                img.getRGB(a,0,24,0,0,24,24);
                for(int q = 0; q < 24*24; q++) if (a[q] == 0xFFFFFFFF) a[q] = 0;
                radar = Image.createRGBImage(a,24,24,true);
                img.getRGB(a,0,24,24,0,24,24);
                for(int q = 0; q < 24*24; q++) if (a[q] == 0xFFFFFFFF) a[q] = 0;
                gunshot = Image.createRGBImage(a,24,24,true);
                guns = new Image[3];
                for(int g = 2; g < 5; g++) {
                    img.getRGB(a,0,24,g*24,0,24,24);
                    for(int q = 0; q < 24*24; q++) if (a[q] == 0xFFFFFFFF) a[q] = 0;
                    guns[g-2] = Image.createRGBImage(a,24,24,true);
                }
            }
            // Four 11×11 face pictures. paint picks one with life >> (3-dif), which stays in 0 to
            // 3 for every difficulty.
            lpic = new Image[4]; {
                img = Image.createImage("/duum/state.png");
                for(int k = 0; k < 4; k++) {
                    int[] a = new int[11*11];
                    img.getRGB(a,0,11,k*11,0,11,11);
                    for(int q = 0; q < 11*11; q++) if (a[q] == 0xFFFFFFFF) a[q] = 0;
                    lpic[k] = Image.createRGBImage(a,11,11,true);
                }
            }
            img = Image.createImage("/duum/shot.png");{
                int[] a = new int[16*16];
                img.getRGB(a,0,16,0,0,16,16);
                for(int q = 0; q < 16*16; q++) if (a[q] == 0xFFFFFFFF) a[q] = 0;
                shot = Image.createRGBImage(a,16,16,true);
            }
            // Each sprite is read as a 16-wide, 32-tall block, and white is cleared to transparent
            // as for the other sprites.
            img = Image.createImage("/duum/monster.png"); {
                int pp[]; int q;
                // 16x32-es szprájtokból áll
                monster = new int[5][512];
                for(int a = 0; a < monster.length; a++) {
                    img.getRGB(monster[a],0,16,a*16,0,16,32);
                }
                for(int a = 0; a < monster.length; a++) { pp = monster[a];
                    for(q = 0; q < 512; q++) { if (pp[q] == 0xFFFFFFFF) pp[q] = 0; }
                }
            }
            // Must come last, because the blank mutable image replaces the last loaded resource in
            // img and becomes the frame that every state blits.
            img = Image.createImage(lookw,lookh); // hogy felvegye a képernyõ méretét
            imgg = img.getGraphics();
        } catch(Exception e) { System.out.println("Exception:"); e.printStackTrace(); mid.notifyDestroyed(); }
        new DuumTimer(this).start();
    }

    /**
     * Reads the level for world, places the player and resets the per-level counters and the
     * portal texture markers. It also starts the background music.
     */
    void StartLevel()
    {
        // If the file has no start marker, the player starts at 480,480, the centre of cell 7,7 on
        // floor 0.
        int x = 480;
        int y = 480;
        int q = 0;
        gun = 1;
        try {
            // Cells are filled floor by floor, row by row, one letter per cell.
            InputStream is = getClass().getResourceAsStream("/duum/level" + world + ".txt");
            boolean fut = true;
            for(int a = 0; a < 8 && fut; a++)
                for(int b = 0; b < 16 && fut; b++)
                    for(int c = 0; c < 16 && fut; c++) { do {
                        // Any character below 'a', such as a line break, gives a negative value,
                        // so the do-while reads again for the same cell.
                        level[a][b][c] = is.read() - 'a';
                        if (level[a][b][c] == 24) fut = false; else
                        if (level[a][b][c] == 25) { x = c*64 + 32; y = b*64 + 32;
                            level[a][b][c] = 0; q = a; } } while(level[a][b][c] < 0);
                    }
            is.close();
        } catch(IOException ei) {}
        kesz = false;
        // Sets the four marker pixels on textures 4 and 1 (cells 14 and 11) to red. Megy turns
        // them green when kesz is set.
        fal[4][32*17+17] = 0xFF0000; fal[4][32*16+17] = 0xFF0000; fal[4][32*17+16] = 0xFF0000; fal[4][32*16+16] = 0xFF0000;
        fal[1][32*17+27] = 0xFF0000; fal[1][32*16+27] = 0xFF0000; fal[1][32*17+4] = 0xFF0000; fal[1][32*16+4] = 0xFF0000;
        balls = 6;
        alev = q;
        playerx = x;
        playery = y;
        irany = 0;
        bill = 0;
        shotb = 0;
        waitfire = 0;
        // These starting values keep life >> (3-dif) at 3, the top face: 31>>3, 15>>2 and 7>>1 all
        // equal 3.
        switch(dif) { // nehezseg
            case 0:life=31;break; case 1:life=15;break; case 2:life=7;break; }
        snd.play("/duum/bg.mid",true);
    }

    /**
     * The state switch sets state before drawing, so a repaint that arrives mid-sequence either
     * blits the finished frame (state 5) or goes on with play.
     */
    public void paint(Graphics g)
    {

        // When lang is drawing a menu or dialog, it takes over the whole screen for this call.
        if (lang.Screen(g)) return;
        // Only when the low five bits of phase equal 2 is the border around the view repainted,
        // along with its grey frame.
        if ((phase & 0x1F) == 2) // idõnként
        {
            // háttér
            for(int x = 0; x < getWidth(); x += 16)
                for(int y = 0; y < getHeight(); y += 16)
                {
                   // Tiles that touch the view rectangle are skipped, so the frame drawn at
                   // posx,posy is not overdrawn.
                   if (x < posx || (x + 16) > scrw-posx || y < posy || (y + 16) > scrh-posy)
                      g.drawImage(bg,x,y,Graphics.TOP|Graphics.LEFT);
                }
            // keret
            g.setColor(0x606060);
            g.drawRect(posx-1,posy-1,lookw+1,lookh+1);
        }
        // The title renders a fixed view from map position 544,544 at res 2 and then restores res.
        // StartLevel runs here too, so the level and music are already loaded for the title scene.
        if (state == 0) // címképernyõ
        {
            state = 5;
            int oldres = res;
            res = 2;
            StartLevel();
            playerx = 544; playery = 544; irany = 292;
            ShowLevel();
            res = oldres;
            imgg.drawImage(guns[0],(lookw / 2) - 12,lookh - 24,Graphics.TOP|Graphics.LEFT);
            for(int a = 0; a < 6; a++)
            {
                imgg.setColor(0xC0C0C0);
                imgg.fillRect(4*a + 2,lookh - 8,2,2);
                imgg.setColor(0xFFFF00);
                imgg.fillRect(4*a + 2,lookh - 6,2,4);
            }
            imgg.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
            imgg.setColor(0);
            // Drawing the text in black at four one-pixel offsets, then in colour at the centre,
            // gives an outline.
            imgg.drawString("DUUM 3D",2,3,Graphics.TOP|Graphics.LEFT);
            imgg.drawString("DUUM 3D",4,3,Graphics.TOP|Graphics.LEFT);
            imgg.drawString("DUUM 3D",3,2,Graphics.TOP|Graphics.LEFT);
            imgg.drawString("DUUM 3D",3,4,Graphics.TOP|Graphics.LEFT);
            imgg.setColor(0xFF0000);
            imgg.drawString("DUUM 3D",3,3,Graphics.TOP|Graphics.LEFT);
            imgg.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
            imgg.setColor(0);
            imgg.drawString("by Tarn",lookw-2,lookh-3,Graphics.BOTTOM|Graphics.RIGHT);
            imgg.drawString("by Tarn",lookw-4,lookh-3,Graphics.BOTTOM|Graphics.RIGHT);
            imgg.drawString("by Tarn",lookw-3,lookh-4,Graphics.BOTTOM|Graphics.RIGHT);
            imgg.drawString("by Tarn",lookw-3,lookh-2,Graphics.BOTTOM|Graphics.RIGHT);
            imgg.setColor(0xFFFF00);
            imgg.drawString("by Tarn",lookw-3,lookh-3,Graphics.BOTTOM|Graphics.RIGHT);
            g.drawImage(img,posx,posy,Graphics.TOP|Graphics.LEFT);
        }
        else if (state == 1) // játék
        {
            // Marks the frame as being built. The end of this branch sets state back to 1, or to 3
            // when life is 0.
            state = 4;
            // sugarmetszés
            ShowLevel();
            // torkolattûz
            if (waitfire > 0) { imgg.drawImage(gunshot,(lookw / 2) - 12,lookh - 28,Graphics.TOP|Graphics.LEFT); }
            // fegyver
            if (balls > 0) // van mit eldobni
                imgg.drawImage(guns[gun],(lookw / 2) - 12,lookh - ((balls <= 0 && waitfire <= 2) ? 12 : 24),Graphics.TOP|Graphics.LEFT);
            // radar
            if (raden) {
                // Cell colours: 0, 8 and 9 black; 1 to 7 yellow; 11 purple; 12 cyan; 10 and any
                // value above 12 green.
                for(int a = 0; a < 16; a++) {
                    if (level[alev][a][radlin] == 0) radg.setColor(0x000000); else
                    if (level[alev][a][radlin] <= 12 && level[alev][a][radlin] != 10) {
                        if (level[alev][a][radlin] == 11) radg.setColor(0xC040FF); else
                        if (level[alev][a][radlin] == 12) radg.setColor(0x40C0FF); else
                        if (level[alev][a][radlin] > 7) radg.setColor(0x000000); else radg.setColor(0xFFFF00); } else radg.setColor(0x00C000);
                    radg.drawRect(radlin,a,1,1);
                }
                radg.setColor(0xFF4040);
                // The player dot is drawn only while its own column is the one being refreshed.
                if (((playerx>>6) == radlin)) radg.fillRect(radlin,playery>>6,1,1);
                // Advances the sweep, then marks the next column white so the moving line shows
                // where the next refresh goes.
                radlin = (radlin + 1) & 15;
                radg.setColor(0xFFFFFF);
                radg.fillRect(radlin,0,1,16);
                imgg.drawImage(radar,0,0,Graphics.TOP|Graphics.LEFT);
                imgg.drawImage(radar2,3,3,Graphics.TOP|Graphics.LEFT);
                // Status dots under the radar: ammo at x 16 and life at x 10 blink red and black
                // when low. Monster-in-view at 7 and target-locked at 13 show only when bit 1 of
                // phase is set.
                if (balls > 0) {
                    imgg.setColor(0x00FF00); } else
                if ((phase & 1) == 0) imgg.setColor(0x000000); else imgg.setColor(0xFF0000);
                imgg.fillRect(16,20,2,2);
                if (life > 4) imgg.setColor(0x00FF00); else
                if ((phase & 1) == 0) imgg.setColor(0x000000); else imgg.setColor(0xFF0000);
                imgg.fillRect(10,20,2,2);
                if ((phase & 2) == 0)
                {
                    imgg.setColor(0x000000);
                    imgg.fillRect(13,20,2,2);
                    imgg.fillRect(7,20,2,2);
                }
                else
                {
                    if (mshow) imgg.setColor(0xFF0000); else imgg.setColor(0x00FF00);
                    imgg.fillRect(7,20,2,2);
                    if (targetin) imgg.setColor(0xFF0000); else imgg.setColor(0x000000);
                    imgg.fillRect(13,20,2,2);
                }
            }
            // célkeresztet
            if (targetin && showtarget)
            {
                imgg.setColor(0xFF9070);
                imgg.drawRect(((lookw >> 1) - 4),((lookh >> 1) - 4) + steptrans,9,9);
                imgg.drawRect(((lookw >> 1) - 8),(lookh >> 1) + steptrans,16,1);
                imgg.drawRect((lookw >> 1),((lookh >> 1) - 8) + steptrans,1,16);
            }
            // arckép
            if (!godmode && (life > 4 || (phase & 2) == 0))
                imgg.drawImage(lpic[life >> (3-dif)],lookw - 14,3,Graphics.TOP|Graphics.LEFT);
            // bombák
            for(int a = 0; a < balls; a++) {
                imgg.setColor(0xC0C0C0);
                imgg.fillRect(4*a + 2,lookh - 8,2,2);
                imgg.setColor(0xFFFF00);
                imgg.fillRect(4*a + 2,lookh - 6,2,4);
            }
            // "vér"
            if ((mshow) && (rand.nextInt() & shota) == 0)
            {
                // Reached when mshow is set and rand.nextInt() & shota is 0. The chance depends on
                // how many bits shota has set: 48 has two, giving 1 in 4, while 47 has five,
                // giving 1 in 32.
                if (!godmode) life--;
                shotb = 4;
                // The remainder can be negative, so it is negated. This keeps the 16-pixel splash
                // inside the view offset by 19.
                shx = rand.nextInt() % (lookw - 54); if (shx < 0) shx = -shx;
                shy = rand.nextInt() % (lookh - 54); if (shy < 0) shy = -shy;
                dpy.vibrate(80);
            }
            if (shotb != 0) { imgg.drawImage(shot,19+shx,19+shy,Graphics.TOP|Graphics.LEFT); shotb--; }
            g.drawImage(img,posx,posy,Graphics.TOP|Graphics.LEFT);
            // Setting state 3 and asking for a repaint makes the next paint draw the death screen.
            if (life == 0)
            {
            	state = 3;
            	repaint();
            }
            else
            	state = 1;
        }
        else if (state == 2) // nyeremény
        {
            // The winning view stays on screen because state 5 only blits it again.
            state = 5;
            ShowLevel();
            try {
                // This local img exists only inside the try, so the blit at the end of the branch
                // uses the frame field.
                Image img = Image.createImage("/duum/win.png");
                int a[] = new int[90*82];
                img.getRGB(a,0,90,0,0,90,82);
                for(int q = 0; q < 90*82; q++) if (a[q] == 0xFFFF0000) a[q] = 0;
                img = Image.createRGBImage(a,90,82,true);
                imgg.drawImage(img,lookw-90,lookh-82,Graphics.TOP|Graphics.LEFT);
            } catch(Exception e) {}
            for(int a = 0; a < 6; a++) { // bombák
                imgg.setColor(0xC0C0C0);
                imgg.fillRect(4*a + 2,lookh - 8,2,2);
                imgg.setColor(0xFFFF00);
                imgg.fillRect(4*a + 2,lookh - 6,2,4);
            }
            g.drawImage(img,posx,posy,Graphics.TOP|Graphics.LEFT);
        }
        else if(state == 3) // halál
        {
            // Drawn once, then state 5 keeps showing it.
            state = 5;
            // képernyõ piros
            imgg.setColor(0xC00000);
            imgg.fillRect(0,0,lookw,lookh);
            // véletlen foltok
            for(int a = 0; a < (lookh >> 1); a++)
            {
                // lookh/2 splashes at random spots, each centred on its point by the -8 offset.
                shx = rand.nextInt() % lookw; if (shx < 0) shx = -shx;
                shy = rand.nextInt() % lookh; if (shy < 0) shy = -shy;
                imgg.drawImage(shot,shx-8,shy-8,Graphics.TOP|Graphics.LEFT);
            }
            g.drawImage(img,posx,posy,Graphics.TOP|Graphics.LEFT);
        }
        else if (state == 5) // frissítés
        {
            // Repeats the last frame without rebuilding it.
            g.drawImage(img,posx,posy,Graphics.TOP|Graphics.LEFT);
        }
        else if (state == 6) // pick-up teleport
        {
            // color
            imgg.setColor(fcolor);
            // fcolor is green after a life refill and yellow after a teleport; the flash lasts one
            // paint before play resumes.
            imgg.fillRect(0,0,lookw,lookh);
            g.drawImage(img,posx,posy,Graphics.TOP|Graphics.LEFT);
            state = 1;
        }
    }

    /**
     * Draws the view for playerx, playery, irany and alev into img, one strip of res pixels per
     * ray. It sets mshow, targetin, monstx/monsty and shota for paint and Press.
     */
    void ShowLevel()
    {
        try {
            // égbolt és padló, vagy boltozat és padló
            if (alev == 0)
            {
                // Floor 0 is outdoors. A 90° turn scrolls exactly one view width of the
                // double-width sky. Example: irany 292 with lookw 128 gives -(68*128/90) = -96.
                imgg.drawImage(sky,-((360 - irany) % 90) * lookw / 90,steptrans - 4,Graphics.TOP|Graphics.LEFT);
                imgg.setColor(0x106010);
                imgg.fillRect(0,(lookh >> 1) + steptrans,lookw,(lookh >> 1) + 5);
            }
            else
            {
                imgg.drawImage(bolt,0,steptrans - 4,Graphics.TOP|Graphics.LEFT);
                imgg.drawImage(floor,0,steptrans + (lookh >> 1),Graphics.TOP|Graphics.LEFT);
            }
            int tx;
            int ty;
            int tx2 = -1;
            int ty2 = -1;
            int tx3 = -1;
            int ty3 = -1;
            // These flags are only ever set inside the ray loop, so they must be cleared before
            // it.
            mshow = false;
            targetin = false;
            shota = 48;
            // cella: 1-7 szörny, 8 fegyver, 9 teleport, 9 felett fal (11 portál, 12 vissza,
            // 13 nyeremény, 14 portál bekapcs, 20 élet); ltt: cellaérték -> szprájt
            int ltt[] = {0,0,1,1,2,2,2,2,3,4};
            // Rays cover 64°, from irany+32 at the left edge down to irany-32 at the right.
            // Example: lookw 128 and irany 0 give angle 32 at x 0 and angle 0 at x 64.
            for(int x = 0; x < lookw; x += res) // sugarak (szélesség szerint)
            {
                int angle = irany + 32 - ((x << 6) / lookw);
                int dis1;
                int dis2;
                // 360 is left as is, because every trig helper accepts it.
                if (angle > 360) angle = angle - 360; else if (angle < 0) angle = angle + 360;
                dis1 = 65535;
                dis2 = 65535;
                int Xcell = 0;
                int Ycell = 0;
                int dy, dx;
                int mdis = 65535;
                int mdis2 = 65535;
                // First pass: steps from one horizontal grid line to the next. Here dx holds the y
                // step of ±64, and dy holds the x step 64*16384/tan. Example: at 45°, tan is
                // 16384, so dy = 64.
                dy = 0x100000 / tanabs(angle);
                if (angle > 90 && angle < 270) dy = -dy;
                dx = 64;
                // y1 starts on the grid line below the player. When facing decreasing y (angles
                // 0–180), it moves 65 units up instead, so the point lies one unit inside the cell
                // above that line.
                int y1 = (playery & 0xFFC0) + 64;
                if (angle > 0 && angle < 180  ) {
                    dx = -dx;
                    y1 = y1 - 0x41;
                }
	            // Starts x1 where the ray crosses that grid line, offset from playerx by the y
	            // difference divided by the tangent.
	            int x1 = playerx + (((playery - y1) << 14) / tan(angle));
	            // falak vizsgálata x-szel párhuzamosan
	            do {
	                tx = x1 >> 6; // pixel koord -> maszk koord
	                ty = y1 >> 6;
		            // A point exactly on a cell's left or right edge is counted in the cell the
		            // ray is heading into.
		            if ((angle >= 90) && (angle <= 270)) {
		                if ((x1 & 63) == 0) tx--; } else {
		                if ((x1 & 63) == 63) tx++; }
	                // A ray that leaves the 16×16 grid without hitting a wall keeps distance
	                // 65535.
	                if (tx < 0 || tx > 15 || ty < 0 || ty > 15) break;
		            Xcell = level[alev][ty][tx];
		            if (Xcell != 0) {
            		    // Values above 9 are walls. The distance along the ray is the y difference
            		    // divided by sin, made positive.
            		    if (Xcell > 9) {
			                dis1 = ((playery - y1) << 14) / sin(angle);
			                if (dis1 < 0) dis1 = -dis1;
                		    break; }
	                	// Only the first non-wall object this pass finds is kept. mdis stays
	                	// 0xFFFF until then.
	                	if (mdis == 0xFFFF) {
			                // dth is the bearing from the player to the cell centre, found with
			                // atan of dy/dx. It is set to 90 when the centre is straight along y,
			                // and 180 is added when the centre lies at larger y.
			                int dth = tx * 64 + 32 - playerx;
			                if (dth == 0) dth = 90; else dth = atan((((playery - ty * 64 - 32) << 14) / dth));
	                        if (playery-(ty<<6)-32 < 0) dth += 180;
			                // Distance to the cell centre.
			                int jmdis = ((playery - (ty * 64 + 32)) << 14) / sin(dth);
			                if (jmdis < 0) jmdis = -jmdis;
                            // Sideways offset of the ray from the sprite centre, in map units,
                            // plus 8. The ray counts as touching the 16-unit-wide sprite only when
                            // this falls in 0 to 15.
                            int mfsz = ((jmdis * tan(dth - angle)) >> 14) + 8;
		                    if (mfsz >= 0 && mfsz < 16) {
                    			tx2 = tx; ty2 = ty;
		                        mdis = jmdis; }
                        }
                    }
	                // x1 and y1 move one grid line further along the ray.
	                x1 += dy;
	                y1 += dx;
	            } while (true);
	            // Column 0 to 63 within the wall cell. It is mirrored when facing more than 180°
	            // so the texture does not appear reversed.
	            int xoff = x1 & 63; // textúra oszlop
	            if ((irany % 360) > 180) xoff = 63 - xoff;
	            // Second pass: the same walk along vertical grid lines. It starts on the next line
	            // to the right, or 65 units back (one unit into the left cell) when facing 90–270.
	            x1 = (playerx & 0xFFC0) + 64;
	            dx = 64;
	            if (angle > 90 && angle < 270) { x1 = x1 - 65; dx = -dx; }
	            // Change in y per 64-unit x step, with its sign set by the vertical half of the
	            // circle.
	            dy = (tanabs(angle) << 6) >> 14;
	            if (angle > 0 && angle < 180  ) dy = -dy;
	            y1 = playery + (((playerx - x1) * tan(angle)) >> 14);
	            // falak vizsgálata y-szal párhuzamosan
	            do {
	                tx = x1 >> 6;
                	ty = y1 >> 6;
	                // Same rule as the first pass: an exact edge counts in the cell the ray is
	                // heading into.
	                if (angle > 180) {
	                	if ((y1 & 63) == 63) ty++; } else {
	                    if ((y1 & 63) == 0) ty--; }
	                if (tx < 0 || tx > 15 || ty < 0 || ty > 15) break;
	                Ycell = level[alev][ty][tx];
	                if (Ycell != 0) {
	                	if (Ycell > 9) {
			                // Distance along the ray, this time from the x difference divided by
			                // cos.
			                dis2 = ((playerx  - x1) << 14) / cos(angle);
			                if (dis2 < 0) dis2 = -dis2;
			                break; }
	                    if (mdis2 == 0xFFFF) {
			                int dth = tx*64 + 32 - playerx;
			                if (dth == 0) dth = 90; else dth = atan((((playery - ty * 64 - 32) << 14) / dth));
	                        if (playery-(ty<<6)-32 < 0) dth += 180;
			                // Distance to the centre, computed through cos, like the wall distance
			                // in this pass.
			                int jmdis =  (((playerx - (tx * 64 + 32)) << 14) / cos(dth));
			                if (jmdis < 0) jmdis = -jmdis;
			                int mfsz = ((jmdis * tan(dth - angle)) >> 14) + 8;
		                    if (mfsz >= 0 && mfsz < 16) {
                			    tx3 = tx; ty3 = ty;
		                        mdis2 = jmdis; }
                        }
	                }
	                x1 += dx;
	                y1 += dy;
	            } while (true);
	            // Column within the hit cell for this pass, mirrored when facing between 90 and
	            // 270.
	            int yoff = y1 & 63;
                // szembefordúlás
            	if (((irany % 360) > 90 && (irany % 360) < 270))
        	        yoff = 63 - yoff;
	            // From here on, dis1, xoff and Xcell describe the nearer wall of the two passes.
	            if (dis1 > dis2) // a hosszabb mérõl nincs értelme rajzolni
	            {
	            	dis1 = dis2;
	            	xoff = yoff;
	            	Xcell = Ycell;
	            }
	            if (mdis > mdis2) { mdis = mdis2; tx2 = tx3; ty2 = ty3; } // szörnyhez közelebb

                // kirajzolás
	            int crx = lookh * 32 + lookh * 4;
	            int crx2 = crx / ((dis1 * cos(angle - irany)) >> 14); // torzítás elkerülése végett
	            // Strips taller than lookh+8 are clipped, and skip rows are dropped from the top.
	            // Example: crx2 200 with lookh 96 gives crx3 104 and skip 48.
	            int crx3 = (crx2 > (lookh+8)) ? lookh + 8 : crx2;
	            int skip = (crx2 > (lookh+8)) ? ((crx2-lookh-8)>>1) : 0;
	            // kirajzolás (ha közelebb van, mint 255)
	            if (alev == 0 || dis1 < 255)
	            {
	                // Indoors, walls 255 or more units away are not drawn, since the shading
	                // factor 255-dis1 would reach zero. Each loop step samples once and fills two
	                // rows.
	                for(int ao = 0; ao < crx3; ao += 2)
                    {
                        // Texture row = (ao+skip)*32/crx2, times 32, plus xoff/2, which maps the
                        // 64-unit cell width onto 32 texels. Example: Xcell 11 uses fal[1].
                        int pal = fal[Xcell-10][((((ao + skip) << 5) / crx2) << 5) + (xoff >> 1)];
                        // Indoors, each channel is scaled by (255-dis1)/256. Example: dis1 100
                        // turns red 0xC0 into 0xC0*155>>8 = 0x74.
                        if (alev != 0)
                        {
                            int r = pal & 0xFF0000; int g = pal & 0xFF00; int b = pal & 0xFF;
                            r = ((r * (255 - dis1)) >> 8) & 0xFF0000;
                            g = ((g * (255 - dis1)) >> 8) & 0xFF00;
                            b = ((b * (255 - dis1)) >> 8) & 0xFF;
                            pal = r + g + b;
                        }
                        // fali holds rows res ints wide. res 4 fills four pixels in rows ao and
                        // ao+1; res 2 fills only the first two.
                        if (res == 4) { fali[ao*res+3] = pal; fali[ao*res+2] = pal; fali[((ao+1)*res)] = pal; fali[((ao+1)*res)+1] = pal;
                                        fali[((ao+1)*res)+3] = pal; fali[((ao+1)*res)+2] = pal; }
                        fali[ao*res+1] = pal; fali[ao*res] = pal; fali[((ao+1)*res)+1] = pal; fali[((ao+1)*res)] = pal;
                    }
	            	// An opaque strip res wide, built afresh for each ray.
	            	Image image = Image.createRGBImage(fali,res,crx3,false);
	            	// Centres the full unclipped height. Adding skip puts the clipped part at the
	            	// correct place.
	            	imgg.drawImage(image,x,((lookh - crx2) >> 1) + skip + steptrans,Graphics.TOP|Graphics.LEFT);
            	}
	            // szörny kirajzolása
	            if (mdis < dis1 && (mdis < 256 || (alev == 0 && mdis < 512))) {
                    // A sprite is drawn only when it is nearer than the wall and within 256 units
                    // (512 outdoors). Values below 8 are monsters, and each visible monster strip
                    // sets mshow.
                    if (level[alev][ty2][tx2] < 8) { mshow = true; if (--shota < 4) shota = 4; }
			        int dth = tx2*64 + 32 - playerx;
			        if (dth == 0) dth = 90; else dth = atan((((playery - ty2 * 64 - 32) << 14) / dth));
                    if (playery-(ty2<<6)-32 < 0) dth += 180;
                    // tdth is the ray angle two pixels to the right. Its sprite column fills the
                    // right half of the strip, so each strip shows two sprite columns.
                    int tdth = irany + 32 - (((x+2) << 6) / lookw);
                    if (tdth > 360) tdth = tdth - 360; else if (tdth < 0) tdth = tdth + 360;
                    // Same sideways offset as in the passes, giving sprite columns 0 to 15 for the
                    // left and right halves.
                    int column1 = (mdis * tan(dth - angle) >> 14) + 8;
                    int column2 = (mdis * tan(dth - tdth) >> 14) + 8;
		            // A strip is drawn only when both halves fall inside the sprite's 16 columns.
		            if (column1 >= 0 && column2 < 16) {
                        // Only the strip that contains the centre column can lock a monster as the
                        // target.
                        if ((x == lookw >> 1 || (x+1) == lookw >> 1) && level[alev][ty2][tx2] < 8) {
                            targetin = true; monstx = tx2; monsty = ty2; }
		                // Sprite height uses factor 32 against the walls' 36. Example: lookh 96 at
		                // mdis 64 gives 48 pixels.
		                int crx22 = (lookh * 32) / mdis;
		                for(int pi = 0; pi < crx22; pi++) {
                            // Row (pi*32/crx22)*16 plus the column, in a 16-wide, 32-tall sprite.
                            int hs = monster[ltt[level[alev][ty2][tx2]]][(((pi<<5)/crx22)<<4) + column1];
                            if (alev != 0) {
                                int r = hs & 0xFF0000; int g = hs & 0xFF00; int b = hs & 0xFF;
                                r = ((r * (255 - mdis)) >> 8) & 0xFF0000;
                                g = ((g * (255 - mdis)) >> 8) & 0xFF00;
                                b = ((b * (255 - mdis)) >> 8) & 0xFF;
                                // The original alpha is added back, so transparent sprite pixels
                                // stay transparent.
                                hs = r + g + b + (hs & 0xFF000000); }
		                    fali[pi*res] = hs;
		                    if (res == 4) fali[pi*res+1] = hs;
                            hs = monster[ltt[level[alev][ty2][tx2]]][(((pi<<5)/crx22)<<4) + column2];
                            if (alev != 0) {
                                int r = hs & 0xFF0000; int g = hs & 0xFF00; int b = hs & 0xFF;
                                r = ((r * (255 - mdis)) >> 8) & 0xFF0000;
                                g = ((g * (255 - mdis)) >> 8) & 0xFF00;
                                b = ((b * (255 - mdis)) >> 8) & 0xFF;
                                hs = r + g + b + (hs & 0xFF000000); }
		                    if (res == 4) { fali[pi*res+2] = hs; fali[pi*res+3] = hs; } else fali[pi*res+1] = hs;
		                }
		                // Uses alpha, unlike wall strips, so the wall behind shows through.
		                Image image = Image.createRGBImage(fali,res,crx22,true);
		                // Centred vertically and moved with the step bob.
		                imgg.drawImage(image,x,((lookh - crx22) >> 1) + steptrans,Graphics.TOP|Graphics.LEFT);
	                }
                }
            }
        } catch(Exception e) { System.out.println("Exception: " + e.getMessage()); e.printStackTrace(); mid.notifyDestroyed(); }
    }

    /**
     * Moves the player d units along irany, then pushes back out of walls and applies the effect
     * of the cell ahead and of the cell stood on. Negative d walks backwards.
     */
    void Megy(int d)
    {
        int cx3;
        int cy3;
        // stepstate goes up twice per call, so the bob angle moves in 60° steps. sin/4096 gives
        // steptrans values from -3 to 3, for example sin(60)/4096 = 3.
        stepstate++;
        steptrans = sin((stepstate++ % 12) * 30) / 4096;
	    // The y part is subtracted, because angle 90 points toward decreasing y.
	    int dx = (d * cos(irany)) >> 14;
	    int dy = (d * sin(irany)) >> 14;
        playerx = playerx + dx;
        playery = playery - dy;
        // In godmode, only the map bounds 0 to 1024 undo the move.
        if (godmode) { if (playerx < 0 || playerx > 1024 || playery < 0 || playery > 1024) { playerx = playerx-dx; playery = playery+dy; } return; }
        dx = (d * cos(irany)) >> 14;
        if (dx < 0) dx = -dx;
        dy = (d * sin(irany)) >> 14;
        if (dy < 0) dy = -dy;
        // Probes the corners of a 24×24 box around the player. Cells above 10 block. Bits: 1 is
        // +x+y, 2 is -x+y, 4 is +x-y, 8 is -x-y.
        int blocked = 0;
        if (level[alev][(playery+12)>>6][(playerx+12)>>6] > 10) blocked++;
        if (level[alev][(playery+12)>>6][(playerx-12)>>6] > 10) blocked += 2;
        if (level[alev][(playery-12)>>6][(playerx+12)>>6] > 10) blocked += 4;
        if (level[alev][(playery-12)>>6][(playerx-12)>>6] > 10) blocked += 8;
        // Each listed pattern moves the player back by the step's size, away from the blocked
        // side. Example: case 1 subtracts |dx| from x and |dy| from y. Unlisted patterns such as
        // 6, 9 and 15 apply no correction.
        switch(blocked)
        {
            case 0: break;
            case 1:
            case 7: playerx -= dx; playery -= dy; break;
            case 2:
            case 11: playerx += dx; playery -= dy; break;
            case 3: playery -= dy; break;
            case 4:
            case 13: playerx -= dx; playery += dy; break;
            case 5: playerx -= dx; break;
            case 8:
            case 14: playerx += dx; playery += dy; break;
            case 10: playerx += dx; break;
            case 12: playery += dy; break;
        }
        // A probe 18 units ahead in the facing direction. The cell under it triggers the portal,
        // return, win, arm and refill effects.
        cx3 = (18 * cos(irany)) >> 14;
        cy3 = (-18 * sin(irany)) >> 14;
        if (level[alev][(playery+cy3)>>6][(playerx+cx3)>>6] == 11) // következõ szint
        {
            // Cell 11 works only after kesz is set. It turns the player around, moves up a floor,
            // and resets the markers to red for the new floor.
            if (kesz) { Fordul(180); alev++; kesz = false; fal[4][32*17+17] = 0xFF0000; fal[4][32*16+17] = 0xFF0000; fal[4][32*17+16] = 0xFF0000; fal[4][32*16+16] = 0xFF0000;
                                                           fal[1][32*17+27] = 0xFF0000; fal[1][32*16+27] = 0xFF0000; fal[1][32*17+4] = 0xFF0000; fal[1][32*16+4] = 0xFF0000; }
        } else
        if (level[alev][(playery+cy3)>>6][(playerx+cx3)>>6] == 12) // elõzõ szint
        {
            // Cell 12 goes back a floor without needing kesz.
            alev--;
            Fordul(180);
        } else
        if (level[alev][(playery+cy3)>>6][(playerx+cx3)>>6] == 13) // nyeremény
        {
            // Cell 13 makes the next paint show the win screen.
            Fordul(180);
            state = 2;
        } else
        if (level[alev][(playery+cy3)>>6][(playerx+cx3)>>6] == 14) { // portál bekapcs
            // Cell 14 arms the portal and paints the markers on textures 4 and 1 green.
            kesz = true; fal[4][32*17+17] = 0x00FF00; fal[4][32*16+17] = 0x00FF00; fal[4][32*17+16] = 0x00FF00; fal[4][32*16+16] = 0x00FF00;
                                                        fal[1][32*17+27] = 0x00FF00; fal[1][32*16+27] = 0x00FF00; fal[1][32*17+4] = 0x00FF00; fal[1][32*16+4] = 0x00FF00; }
        else if (level[alev][(playery+cy3)>>6][(playerx+cx3)>>6] == 20) {
            // élet visszatöltés
            switch(dif)
            {
                case 0: // easy
                    // The refill falls with the floor number. Example: normal on floor 2 gives
                    // 15-2 = 13. Hard subtracts only half the floor number.
                    life = 31 - alev; break;
                case 1: // normal
                    life = 15 - alev; break;
                case 2: // hard
                    life = 7 - (alev >> 1); break;
            }
            // Refill triggers a green flash through state 6. Cell 20 is also a wall, so it can
            // only be reached from the front probe.
            fcolor=0x80FF80;
            state=6;
        }
        // szörny
        if (level[alev][playery>>6][playerx>>6] < 8 && level[alev][playery>>6][playerx>>6] != 0)
        {
            // Walking onto a monster cell (1 to 7) means death on the next paint.
            state = 3;
        } else if (level[alev][playery>>6][playerx>>6] == 8)
        {
            // Cell 8 is a pickup. It adds life up to the difficulty limit, upgrades the gun by
            // one, sets balls to 8, and removes itself.
            switch(dif)
            {
                case 0: // easy
                    life += 16; if (life>31) life = 31; break;
                case 1: // normal
                    life += 8; if (life>15) life = 15; break;
                case 2: // hard
                    life += 4; if (life>7) life = 7; break;
            }
            // Increments gun, then undoes the increment if it passed 2, so gun tops out at 2.
            if (++gun > 2) gun--;
            balls = 8;
            level[alev][playery>>6][playerx>>6] = 0; // eltunik
        } else
        if (level[alev][playery>>6][playerx>>6] == 9) // teleport
        {
            // Teleport: scans cells in row-major order, starting just after the current one and
            // wrapping at 256, for the next 9 on this floor. Example: standing at row 3, column 5
            // starts the scan at a = 54. A lone teleport finds itself last.
            int a = ((playery >> 6) << 4) + (playerx >> 6) + 1;
            do
            {
                // On a match, the player moves to that cell's centre, turns 180°, and gets a
                // yellow flash, and any hit splash is cleared.
                if (level[alev][a>>4][a&15] == 9)
                {
                    playerx = ((a & 15) << 6) + 32;
                    playery = ((a >> 4) << 6) + 32;
                    Fordul(180);
                    state = 6;
                    fcolor=0xFFFF00;
                    shotb = 0;
                    // Steps 32 units out into the first empty neighbour, checked in the order +y,
                    // -y, +x, -x, and faces away from the teleport.
                    if (level[alev][(a>>4)+1][a&15] == 0) { playery = playery + 32; irany = 270; return; }
                    if (level[alev][(a>>4)-1][a&15] == 0) { playery = playery - 32; irany = 90;  return; }
                    if (level[alev][a>>4][(a&15)+1] == 0) { playerx = playerx + 32; irany = 0;   return; }
                    if (level[alev][a>>4][(a&15)-1] == 0) { playerx = playerx - 32; irany = 180; return; }
                }
                // Wraps after cell 255, back to row 0, column 0.
                a = ((a + 1) & 0xFF);
            } while(true);
        }
    }

    /**
     * Values -1 and 1 turn by rota in the negative or positive direction, and other values turn by
     * that many degrees. rota doubles on every call, so holding a turn key gives steps of 1, 2, 4
     * and then 8 degrees.
     */
    void Fordul(int dth)
    {
        switch(dth)
        {
            case -1: irany = irany - rota; break;
            case 1: irany = irany + rota; break;
            default:
                irany = irany + dth;
        }
		// A single correction keeps irany in 0 to 359 only when the turn is smaller than 360.
		if (irany < 0) irany = irany + 360; else
		if (irany >= 360) irany = irany - 360;
        if (rota < 8) rota = rota << 1;
    }

    /**
     * Applies the held key (bill) to the player; it does nothing outside play state.
     */
    public void Press()
    {
        if (state != 1) return;
        // No key held resets rota, so the next key turn starts slowly again.
        if (bill == 0) rota = 1; else
        if (bill == UP || bill == KEY_NUM2) Megy(6); else // fel
        if (bill == DOWN || bill == KEY_NUM8) Megy(-6); else // le
        if (bill == LEFT || bill == KEY_NUM4) Fordul(1); else // bal
        if (bill == RIGHT || bill == KEY_NUM6) Fordul(-1); else // jobb
        if (bill == KEY_NUM1) { Fordul(6); Megy(6); } else // balfel
        if (bill == KEY_NUM3) { Fordul(-6); Megy(6); } else // jobbfel
        if (bill == KEY_NUM7) { Fordul(90); Megy(6); Fordul(-90); } else // oldalazás balra
        if (bill == KEY_NUM9) { Fordul(-90); Megy(6); Fordul(90); } else // oldalazás jobbra
        if (bill == FIRE || bill == KEY_NUM5) { // fire
            // Clears bill so a held fire key shoots only once.
            bill = 0;
            // A shot needs balls left and waitfire at 0 or below, then sets waitfire to 2.
            if (balls != 0 && waitfire <= 0)
            {
                balls--; waitfire = 2;
                dpy.vibrate(80); // 80ms
                // szörnyek kezelése
                if (targetin)
                    for(int a = 0; a <= gun; a++)
                    {
                        // gun+1 passes, each lowering the targeted cell by one, with 1 and 3 going
                        // straight to 0. Example with gun 0: cell 4 goes to 3 and is cleared,
                        // while cell 5 becomes 4.
                        if (level[alev][monsty][monstx] != 0) level[alev][monsty][monstx]--;
                        if (level[alev][monsty][monstx] == 1 || level[alev][monsty][monstx] == 3) level[alev][monsty][monstx] = 0;
                    }
            }
        }
    }

    /**
     * Menu and dialog results are handled first. Any value not handled there, other than -1, falls
     * through to the game keys below.
     */
    public void keyPressed(int key)
    {
    	// -1 ends handling with no further action.
    	int com = lang.menuCommand(key,getGameAction(key));
    	if (com == -1) return; else
    	if (com == 0) // Start
    	{
    		StartLevel();
    		state = 1;
            lang.menuOff();
    		repaint();
    		return; } else
    	if (com == 1) // Help
    	{
    		lang.msgBox(lang.get("(C)Tarn"),0xC0C040);
    		return; } else
    	if (com == 2) // Radar
    	{
    		raden = lang.menuSel[2] == 1;
    		store.set(1,(byte)(raden ? 1 : 0), true);
    		repaint();
    		return; } else
    	if (com == 3) // Target
    	{
    		showtarget = lang.menuSel[3] == 1;
    		store.set(2,(byte)(showtarget ? 1 : 0), true);
    		repaint();
    		return; } else
    	if (com == 4) // Resolution
    	{
    		res = lang.menuSel[4] == 1 ? 2 : 4;
    		store.set(4,(byte)res, true);
    		repaint();
    		return; } else
    	if (com == 5) // Sound
    	{
    		snd.mute(lang.menuSel[5] == 1);
    		store.set(5,(byte)lang.menuSel[5], true);
    		repaint();
    		return; } else
    	if (com == 6) // New
    	{
    		lang.dialogBox("Station:",levsel,200,0x20A010);
    		return; } else
    	if (com == 7) // Exit
    	{
            lang.dialogBox("Are You sure?",yesno,100,0x20A010);
	    	return; } else
	    if (com == 100) // Exit ok
    	{
    		mid.notifyDestroyed();
    		return; } else
        if (com == 101) // Exit cancel
        {
            lang.menuOff();
            return; } else
        if (com == 200) // New world
        {
    		world = 'a'; store.set(0,(byte)'a', true);
            lang.dialogBox("Difficulty:",difsel,300,0x20A010);
    		return; } else
        if (com == 201) // New world
        {
    		world = 'b'; store.set(0,(byte)'b', true);
            lang.dialogBox("Difficulty:",difsel,300,0x20A010);
    		return; } else
        if (com == 202) // New world
        {
    		world = 'c'; store.set(0,(byte)'c', true);
            lang.dialogBox("Difficulty:",difsel,300,0x20A010);
    		return; } else
        if (com == 300) // new game world easy
        {
            dif = 0; store.set(3,(byte)0, true); StartLevel(); state = 1; lang.menuOff(); repaint();
    		return; } else
        if (com == 301) // new game world normal
        {
            dif = 1; store.set(3,(byte)1, true); StartLevel(); state = 1; lang.menuOff(); repaint();
    		return; } else
        if (com == 302) // new game world hard
        {
            dif = 2; store.set(3,(byte)2, true); StartLevel(); state = 1; lang.menuOff(); repaint();
    		return; }
        // Adds this key's nibble to the cht history before the switch below ORs it in.
        cht <<= 4;
        switch(key)
        {
            // Both '0' and '#' open the menu.
            case '0': lang.menuOn(); break;
            case '1': bill = key; Press(); cht |= 0x1; break;
            case '2': bill = key; Press(); cht |= 0x2; break;
            case '3': bill = key; Press(); cht |= 0x3; break;
            case '4': bill = key; Press(); cht |= 0x4; break;
            case '5': bill = key; Press(); cht |= 0x5; break;
            case '6': bill = key; Press(); cht |= 0x6; break;
            case '7': bill = key; Press(); cht |= 0x7; break;
            case '8': bill = key; Press(); cht |= 0x8; break;
            case '9': bill = key; Press(); cht |= 0x9; break;
            // '*' refills 6 balls only when empty, and also drops the gun back to 0.
            case '*': if (balls == 0) { balls = 6 ; gun = 0; } cht |= 0xA; break;
            case '#': lang.menuOn();break;
            default:
                bill = getGameAction(key);
                Press();
        }
        // Each comparison matches one specific sequence of the last eight tracked keys. The
        // matches move up a floor, toggle godmode, arm the portal, or restore full life.
        if (cht == 0x1234568A) { alev++; } else
        if (cht == 0x20042005) { godmode = !godmode; } else
        if (cht == 0x20040518) { kesz = true; } else
        if (cht == 0x12121212)
        {
            switch(dif)
            {
                case 0: // easy
                    life = 31; break;
                case 1: // normal
                    life = 15; break;
                case 2: // hard
                    life = 7; break;
            }
        }
    }

    /**
     * Clearing bill means the next Press call resets rota to 1.
     */
    public void keyReleased(int key)
    { bill = 0; }

    /**
     * Takes any integer angle in degrees and returns sine in Q14. Example: sin(150) returns
     * sincos[30] = 8191.
     */
    int sin(int angle)
    {
	    // Angles are folded into 0 to 360; 360 itself is kept.
	    while(angle < 0) { angle += 360; }
	    while(angle > 360) { angle -= 360; }
	    // 0 and 360 fall in different branches, giving 1 and -1, the table's smallest value,
	    // instead of zero.
	    if (angle <= 90) return sincos[angle];
        else if (angle <= 180) return sincos[180 - angle]; // visszafelé
	    else if (angle <= 270) return -sincos[angle - 180];
	    else return -sincos[360 - angle];
    }

    /**
     * Cosine in Q14. Example: cos(120) returns -sincos[30] = -8191.
     */
    int cos(int angle)
    {
	    while(angle < 0) { angle += 360; }
	    while(angle > 360) { angle -= 360; }
	    // In the first quadrant, cos reads the table mirrored, as sincos[90-angle].
	    if (angle <= 90) return sincos[90-angle];
	    else if (angle <= 180) return -sincos[angle - 90];
	    else if (angle <= 270) return -sincos[270-angle];
	    else return sincos[angle-270];
    }

    /**
     * Tangent in Q14, with the sign set by quadrant. Example: tan(135) returns -tangent[45] =
     * -16383.
     */
    int tan(int angle)
    {
	    while(angle < 0) { angle += 360; }
	    while(angle > 360) { angle -= 360; }
	    // 90 and 270 return 0xFFFFFF, the table's last entry.
	    if (angle <= 90) return tangent[angle];
	    else if (angle <= 180) return -tangent[180-angle];
	    else if (angle <= 270) return tangent[angle-180];
	    else return -tangent[(360-angle)];
    }

    /**
     * Turns a Q14 tangent into an angle in degrees. Positive input gives 0 to 90, and negative
     * input gives 180 minus the angle for its absolute value.
     */
    int atan(int tan)
    {
        int positive = 1;

        // Zero returns 0 early. Callers turn the case of a zero x difference into 90 before
        // dividing.
        if (tan == 0) return 0;
        if (tan < 0) { tan = -tan; positive = 0; }
        // The mask keeps the search value at or below the table's last entry, so the upward scan
        // ends by index 90.
        int mask = tan & 0xFFFFFF;
        int a = 90;
        // A coarse search downward in steps of 10 until the table value is no longer above the
        // input.
        while(mask < tangent[a])
            a -= 10;
        // A fine search upward for the first index whose value is not below the input. Example:
        // 8000 stops the coarse search at 20 (5963) and the fine search at 27 (8348).
        while(mask > tangent[a])
            a++;
        // For negative input, returns 180-a, the angle in the second quadrant.
        return (positive != 0) ? a : 180 - a;
    }

    /**
     * Returns the size of the tangent with no sign. ShowLevel uses it for step lengths and applies
     * the sign itself from the ray's quadrant.
     */
    int tanabs(int angle)
    {
	    while(angle < 0) { angle += 360; }
	    while(angle > 360) { angle -= 360; }
	    if (angle <= 90) return tangent[angle];
	    else if (angle <= 180) return tangent[180-angle];
	    else if (angle <= 270) return tangent[angle-180];
	    else return tangent[(360-angle)];
    }
}
