import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start creates the one GameScreen, shows it and starts the frame loop;
 * later starts only show the screen again.
 */
public final class GloftBEOW extends MIDlet
{
    public static GloftBEOW midlet;
    public static Display display;
    /**
     * The GameScreen: it listens to the music players, and the actor code reaches the screen
     * through it.
     */
    public static GameScreen listener;
    
    public final void startApp()
    {
        if(listener == null)
        {
            midlet = this;
            display = Display.getDisplay(this);
            listener = new GameScreen();
            display.setCurrent(listener);
            listener.initGame();
        } else
        {
            display.setCurrent(listener);
        }
    }
    
    public final void pauseApp()
    {
    }
    
    public final void destroyApp(boolean unconditional)
    {
    }
}
