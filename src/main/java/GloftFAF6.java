import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFAF6 extends MIDlet
{
    public GloftFAF6()
    {
        app = this;
    }

    public final void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        // startApp also runs on resume after a pause, so the canvas and its thread are created
        // only once; later calls show it again and resume the game that pauseApp paused.
        if(canvas == null)
        {
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            (new Thread(canvas)).start();
        } else
        {
            display.setCurrent(canvas);
            GameCanvas.resumeGame();
        }
    }

    public final void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean flag)
    {
        if(canvas != null)
        {
            GameCanvas.stopGame();
        }
        // Tells the platform the MIDlet is now destroyed.
        notifyDestroyed();
    }

    static GloftFAF6 app;
    static GameCanvas canvas;
    static Display display;

    static 
    {
        canvas = null;
        display = null;
    }
}
