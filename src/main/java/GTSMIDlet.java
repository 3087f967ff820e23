import javax.microedition.midlet.MIDlet;

/**
 * The start class the phone loads: it creates the GameScreen on the first start and hands the
 * later pauses, resumes and the end to it.
 */
public final class GTSMIDlet extends MIDlet
{
    public static GTSMIDlet instance;
    private GameScreen screen;

    public GTSMIDlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if (screen == null) screen = new GameScreen();
        else screen.resumeCanvas();
    }

    protected void pauseApp()
    {
        screen.markResumePending();
    }

    protected void destroyApp(boolean unconditional)
    {
        screen.hideCanvas();
        notifyDestroyed();
    }
}
