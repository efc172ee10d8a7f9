/*
 * Connects the MIDlet lifecycle to the game: the first startApp creates a Game2 and starts its
 * thread, and later starts show the Game canvas, creating a new one if it was cleared. pauseApp
 * forwards to the canvas's hideNotify, and destroyApp drops the canvas and stops sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet
{
    public Game canvas;
    /**
     * Static, so only the first startApp in the VM builds the game.
     */
    public static int startCount=0;
    
    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        if(startCount == 0)
        {
            Game2 game = new Game2(this, 0);
            game.startThread();
            startCount++;
        } else
        {
            showCanvas();
        }
    }

    public void destroyApp(boolean flag)
        throws MIDletStateChangeException
    {
        canvas = null;
        SoundPlayer.stopCurrent();
        Game.logMessage("destroyApp");
    }

    public void clearCanvas()
    {
        canvas = null;
    }

    public void showCanvas()
        throws MIDletStateChangeException
    {
        if(canvas == null)
        {
            canvas = new Game(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showNotify();
    }

    public void releaseCanvas()
    {
        clearCanvas();
    }

    /**
     * Shows the canvas, ignoring the checked exception that showCanvas declares.
     */
    public void resumeCanvas()
    {
        try
        {
            showCanvas();
        }
        catch(MIDletStateChangeException ex) { }
    }

}
