/*
 * Links the MIDlet lifecycle to one ArrayUtil instance: startApp builds and initializes it on the
 * first start only, resumes it on every start, and pause and destroy act through ArrayUtil
 * statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftLBOW extends MIDlet
{
    public GloftLBOW()
    {
        instance = this;
    }

    public final void startApp()
    {
        if(game == null)
        {
            game = new ArrayUtil(this, Display.getDisplay(this));
            game.init();
        }
        game.resume();
    }

    public final void pauseApp()
    {
        ArrayUtil.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        // Sets state to -1 only when an instance exists.
        if(game != null)
            ArrayUtil.state = -1;
    }

    public static ArrayUtil game;
    public static GloftLBOW instance;
}
