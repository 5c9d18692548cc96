import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the game in MicroEmulator's headless phone and presses its keys through the phone's event queue.
class Phone
{
    static final int DOWN = -2, LEFT = -3, FIRE = -5; // the phone's arrow and select keys

    static Duum mid;
    static DuumCanvas c;

    static DuumCanvas start() throws Exception
    {
        if (mid == null || MIDletBridge.getMIDletContext(mid) == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Duum" });
            MIDlet m;
            while (!((m = MIDletBridge.getCurrentMIDlet()) instanceof Duum) || m == mid
                    || MIDletBridge.getMIDletContext(m) == null || Display.getDisplay(m).getCurrent() == null)
                Thread.sleep(20);
            mid = (Duum) m;
            c = (DuumCanvas) Display.getDisplay(mid).getCurrent();
            idle();
        }
        return c;
    }

    // Exit -> Yes; true when the MIDlet has ended
    static boolean exit() throws Exception
    {
        menu(7);
        key(FIRE);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(mid) != null; i++) Thread.sleep(20);
        return MIDletBridge.getMIDletContext(mid) == null;
    }

    static DuumCanvas restart() throws Exception
    {
        exit();
        return start();
    }

    static void key(int code) throws Exception
    {
        DisplayAccess da = MIDletBridge.getMIDletAccess(mid).getDisplayAccess();
        da.keyPressed(code);
        da.keyReleased(code);
        idle();
    }

    static void type(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++) key(keys.charAt(i));
    }

    // holds the key down until done, at most ms
    static void hold(int code, int ms, BooleanSupplier done) throws Exception
    {
        DisplayAccess da = MIDletBridge.getMIDletAccess(mid).getDisplayAccess();
        da.keyPressed(code);
        for (int i = 0; i < ms / 20 && !done.getAsBoolean(); i++) Thread.sleep(20);
        da.keyReleased(code);
        idle();
    }

    // opens the menu and chooses item i
    static void menu(int i) throws Exception
    {
        if (!c.lang.on) key('#');
        for (int n = 0; n < 8 && c.lang.sel != i; n++) key(DOWN);
        key(FIRE);
    }

    // waits until the phone has handled the events so far, then for one painted frame
    static void idle() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        if (MIDletBridge.getMIDletContext(mid) == null) return;
        Display.getDisplay(mid).callSerially(done::countDown);
        if (!done.await(2, TimeUnit.SECONDS)) return;
        c.repaint();
        c.serviceRepaints();
    }

    static void sleep(long ms) throws Exception
    {
        Thread.sleep(ms);
        idle();
    }

    // pixels of the game's view in this colour
    static int count(int rgb)
    {
        int a[] = new int[c.lookw * c.lookh];
        c.img.getRGB(a, 0, c.lookw, 0, 0, c.lookw, c.lookh);
        int n = 0;
        for (int p : a) if ((p & 0xFFFFFF) == rgb) n++;
        return n;
    }
}
