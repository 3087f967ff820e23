import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does, without a window, and presses its keys.
 */
final class Phone
{
    static GameScreen screen;

    static void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GTSMIDlet"});
        waitFor(() -> current() instanceof GameScreen);
        screen = (GameScreen) current();
    }

    static Displayable current()
    {
        return GTSMIDlet.instance == null ? null : Display.getDisplay(GTSMIDlet.instance).getCurrent();
    }

    /** Presses and releases a key, each seen by a frame. */
    static void tap(int key)
    {
        screen.keyPressed(key);
        sleep(130);
        screen.keyReleased(key);
        sleep(200);
    }

    /** Holds a key down for a time. */
    static void hold(int key, long ms)
    {
        screen.keyPressed(key);
        sleep(ms);
        screen.keyReleased(key);
        sleep(200);
    }

    /** Goes from wherever the game is to the main menu. */
    static void toMenu()
    {
        if (current() != screen) Display.getDisplay(GTSMIDlet.instance).setCurrent(screen);
        waitFor(() -> current() == screen);
        if (GameScreen.state != 0)
        {
            GameScreen.state = 0;
            GameScreen.dirty = true;
        }
        waitFor(() -> !GameScreen.dirty);
    }

    /** Starts a level from the level select of a new game. */
    static GameLevel play(int level)
    {
        toMenu();
        while (screen.mainMenuCursor[0] != 0) tap(-4);
        tap(-5);
        screen.level = level;
        tap(-5);
        waitFor(() -> GameScreen.state == 20 && GameLevel.ready);
        return screen.game;
    }

    static void taps(int key, int times)
    {
        for (int i = 0; i < times; i++) tap(key);
    }

    static void waitFor(BooleanSupplier condition)
    {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
