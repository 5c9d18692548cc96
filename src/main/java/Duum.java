/*
 * MIDlet entry point: on each start it shows the game canvas, making it only on the first start so
 * a resume after a pause keeps the running game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Duum
    extends MIDlet
{
    DuumCanvas canvas;

    protected void startApp()
    {
        if (canvas == null) canvas = new DuumCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
