/*
 * Reads key=value strings from the bundled /duum/lang.txt on the first lookup, and draws a menu, a
 * wrapped message or a dialog centred over the canvas. menuCommand handles each key while the menu
 * is on: it returns -2 to pass the key to the canvas, -1 when the menu used it, or the chosen row
 * or dialog command. Screen paints the overlay and clears the screen once more after the menu
 * closes.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// menü, párbeszédablak, üzenet és a szövegek (/duum/lang.txt, kulcs=érték)
class Lang
{
    Canvas cv;
    String menu[][];
    int menuSel[]; // kétszövegû sorok állása
    int sel; // kijelölt menüsor
    boolean on; // menü látszik
    boolean clear; // bezárás után egyszer töröljük a képet
    Vector box; // párbeszéd (cím + sorok) vagy üzenet sorai
    int base; // párbeszéd elsõ parancsa, üzenetnél -1
    int dsel; // kijelölt párbeszédsor
    int color;
    /**
     * Null until the first get, which fills it.
     */
    Hashtable text;

    Lang(Duum mid, Canvas cv, String menu[][])
    {
        this.cv = cv;
        this.menu = menu;
        menuSel = new int[menu.length];
    }

    String get(String key)
    {
        if (text == null) { // egyszer olvassuk be
            text = new Hashtable();
            // A missing resource or read error is swallowed and leaves the table empty or partly
            // filled, so get then returns the affected keys themselves.
            try {
                InputStream is = getClass().getResourceAsStream("/duum/lang.txt");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = is.read();
                    // End of stream also ends a line, so a file with no final newline keeps its
                    // last entry.
                    if (c == '\n' || c < 0) {
                        String l = line.toString().trim();
                        int eq = l.indexOf('=');
                        // eq > 0 skips lines with no '=' or an empty key; a later duplicate key
                        // overwrites the earlier one.
                        if (eq > 0) text.put(l.substring(0,eq),l.substring(eq + 1));
                        line.setLength(0);
                    } else line.append((char)c);
                } while (c >= 0);
                is.close();
            } catch(Exception e) {}
        }
        String s = (String)text.get(key);
        // Unknown keys come back unchanged, e.g. get("X") gives "X".
        return s == null ? key : s;
    }

    void menuOn()
    {
        on = true;
    }

    void menuOff()
    {
        on = false;
        box = null;
    }

    void msgBox(String s, int color)
    {
        Font f = Font.getDefaultFont();
        int w = cv.getWidth() - 8;
        box = new Vector();
        while (s.length() > 0) { // tördelés a képernyõ szélességére
            int n = s.length();
            // Cuts n back to the last space before it, or by one character when there is none,
            // until the prefix fits; n stops at 1, so a single too-wide character still moves the
            // loop on.
            while (n > 1 && f.stringWidth(s.substring(0,n)) > w) {
                int sp = s.lastIndexOf(' ',n - 1);
                n = sp > 0 ? sp : n - 1;
            }
            box.addElement(s.substring(0,n).trim());
            s = s.substring(n).trim();
        }
        // -1 marks a message: FIRE closes it and returns -1 instead of a command.
        base = -1;
        this.color = color;
    }

    void dialogBox(String title, String items[], int base, int color)
    {
        box = new Vector();
        box.addElement(title);
        for(int i = 0; i < items.length; i++) box.addElement(items[i]);
        this.base = base;
        this.color = color;
        dsel = 0;
    }

    // -1: elhasznált billentyû, -2: a vászoné, különben a választott parancs
    int menuCommand(int key, int action)
    {
        if (!on) return -2;
        cv.repaint();
        if (box != null) {
            // FIRE closes the box; a dialog returns base plus the chosen item, e.g. base 10 with
            // the second item selected gives 11.
            if (action == Canvas.FIRE) { box = null; return base < 0 ? -1 : base + dsel; }
            // Keys other than up and down, and every key except FIRE on a message, go back to the
            // canvas.
            if (base < 0 || (action != Canvas.UP && action != Canvas.DOWN)) return -2;
            // size() - 1 leaves out the title, so dsel covers the items only, and Screen
            // highlights row dsel + 1.
            dsel = step(dsel,action,box.size() - 1);
            return -1;
        }
        if (action == Canvas.UP || action == Canvas.DOWN) { sel = step(sel,action,menu.length); return -1; }
        if (action == Canvas.FIRE || ((action == Canvas.LEFT || action == Canvas.RIGHT) && menu[sel].length > 1)) {
            // A two-text row flips its label on FIRE, LEFT or RIGHT and returns the row, so the
            // caller acts on the new state.
            if (menu[sel].length > 1) menuSel[sel] ^= 1;
            return sel;
        }
        return -2;
    }

    int step(int i, int action, int n)
    {
        // Wraps both ways, e.g. with n = 8, UP from 0 gives (0 + 7) % 8 = 7 and DOWN from 7 gives
        // 8 % 8 = 0; n must be above zero.
        return (i + (action == Canvas.UP ? n - 1 : 1)) % n;
    }

    boolean Screen(Graphics g)
    {
        int w = cv.getWidth();
        int h = cv.getHeight();
        if (clear || on) { g.setColor(0); g.fillRect(0,0,w,h); }
        // Remembers whether the menu was shown, so the first frame after it closes gets one more
        // black fill that wipes the overlay.
        clear = on;
        if (!on) return false;
        Vector v = box;
        // For a message, m = -1 highlights no row; for a dialog, dsel + 1 skips the title.
        int m = base < 0 ? -1 : dsel + 1;
        if (v == null) {
            v = new Vector();
            for(int i = 0; i < menu.length; i++) v.addElement(menu[i][menuSel[i]]);
            m = sel;
        }
        Font f = Font.getDefaultFont();
        int fh = f.getHeight();
        // Centres the rows vertically, e.g. a height of 200 with 5 rows of 16 px gives y = (200 -
        // 80) / 2 = 60.
        int y = (h - v.size() * fh) >> 1;
        g.setFont(f);
        // The menu is drawn on grey, boxes on the colour their caller gave.
        g.setColor(box == null ? 0xA0A0A0 : color);
        g.fillRect(2,y - 4,w - 4,v.size() * fh + 8);
        for(int i = 0; i < v.size(); i++, y += fh) {
            if (i == m) { g.setColor(0xFFFFFF); g.fillRect(4,y,w - 8,fh); }
            g.setColor(0);
            g.drawString((String)v.elementAt(i),w >> 1,y,Graphics.TOP|Graphics.HCENTER);
        }
        return true;
    }
}
