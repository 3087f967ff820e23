/*
 * Drives the game's main menu, help, about, credits, music switch and level select through Phone,
 * and checks GameScreen's static state number and the screen's cursor, page and level fields after
 * each tap. The game is started once for the whole class, so the splash and logo screens can only
 * be seen in startPhone, which records what it saw for a test to assert later. Before every test,
 * backToTheMenu puts the game on the main menu with the cursor on item 0, so each test can count
 * its taps from there. In these tests state 0 is the menu, 2 the help list, 3 to 6 help pages, 7
 * about, 8 credits and 10 a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu jobs, keys pressed as on the phone: -1 up, -2 down, -3 left, -4 right, -5 fire, -7 the
 * right soft key.
 */
public class MenuTest
{
    /**
     * Whether state -2 was current right after start, before the wait for the logos; kept so a
     * test can assert it.
     */
    private static boolean splashFirst;
    private static boolean menuOnKey;
    private static GameScreen screen;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        screen = Phone.screen;
        splashFirst = GameScreen.state == -2;
        // Phone.waitFor polls every 50 ms up to 300 times, so the logos get about 15 s to appear;
        // fire is tapped at once so that the next check shows the key, not the timer, reached the
        // menu.
        Phone.waitFor(() -> GameScreen.state == -1);
        Phone.tap(-5);
        // without a key the logo screen stays about 15 frames
        menuOnKey = GameScreen.state == 0;
    }

    @Before
    public void backToTheMenu()
    {
        // toMenu sets state 0 but leaves the cursor where the last test put it, so right is tapped
        // until it wraps round to item 0.
        Phone.toMenu();
        while (screen.mainMenuCursor[0] != 0) Phone.tap(-4);
    }

    /**
     * Steps only to the right and relies on the wrap, so any item is reached from any start.
     */
    private static void open(int item)
    {
        while (screen.mainMenuCursor[0] != item) Phone.tap(-4);
        Phone.tap(-5);
    }

    /** Down turns to page 2 of the text shown, up back to page 1. */
    private static void pageDownAndUp()
    {
        Phone.tap(-2);
        assertEquals(2, screen.pageIndex);
        Phone.tap(-1);
        assertEquals(1, screen.pageIndex);
    }

    @Test
    public void startShowsTheLogosThenTheMenuOnAKey()
    {
        assertTrue(splashFirst);
        assertTrue(menuOnKey);
    }

    @Test
    public void leftAndRightWalkTheMenuBothWaysWithFlashingArrows()
    {
        // Right from item 0 flashes arrow 1 and lands on 1; seven more rights make eight steps in
        // all and come back to 0, so the menu holds eight items.
        walk(-4, 1, 1);
        assertEquals(1, screen.mainMenuCursor[0]);
        Phone.taps(-4, 7);
        assertEquals(0, screen.mainMenuCursor[0]);
        // Left from 0 flashes arrow 0 and wraps to item 7; seven more lefts bring it back to 0.
        walk(-3, 0, 7);
        Phone.taps(-3, 7);
        assertEquals(0, screen.mainMenuCursor[0]);
    }

    /** One step, with the arrow button on that side flashing while the key is down. */
    private static void walk(int key, int arrow, int item)
    {
        // Calls keyPressed and keyReleased itself instead of Phone.tap, so the flash can be
        // checked while the key is still down, after 130 ms for a frame to draw it.
        screen.keyPressed(key);
        Phone.sleep(130);
        assertTrue(screen.buttonFlash[arrow] > 0);
        screen.keyReleased(key);
        Phone.sleep(200);
        assertEquals(item, screen.mainMenuCursor[0]);
    }

    @Test
    public void helpOpensItsPagesAndReturns()
    {
        open(4);
        assertEquals(2, GameScreen.state);
        // Up from the first help item wraps to item 4, and down wraps back to 0, so the help list
        // holds five items.
        Phone.tap(-1);
        assertEquals(4, screen.helpMenuCursor[0]);
        Phone.tap(-2);
        assertEquals(0, screen.helpMenuCursor[0]);
        Phone.tap(-5);
        assertEquals(3, GameScreen.state);
        assertTrue(screen.pageCount > 1);
        pageDownAndUp();
        // After pageDownAndUp the text is on page 1, so pageCount downs pass the last page, and
        // the last of them closes the text and returns to the help list.
        Phone.taps(-2, screen.pageCount);
        assertEquals(2, GameScreen.state);
        // Items 1 to 3 open states 4, 5 and 6, and the right soft key returns to the list each
        // time; the cursor stays on the item, so each down moves one further.
        for (int item = 1; item <= 3; item++)
        {
            Phone.tap(-2);
            Phone.tap(-5);
            assertEquals(3 + item, GameScreen.state);
            Phone.tap(-7);
            assertEquals(2, GameScreen.state);
        }
        // Item 4 leaves help for the main menu.
        Phone.tap(-2);
        Phone.tap(-5);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void aboutAndCreditsPageAndReturnToTheMenu()
    {
        open(5);
        assertEquals(7, GameScreen.state);
        pageDownAndUp();
        // Paging past the last about page goes straight back to the menu.
        Phone.taps(-2, screen.pageCount);
        assertEquals(0, GameScreen.state);
        open(6);
        assertEquals(8, GameScreen.state);
        Phone.tap(-7);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void musicSwitchesTheMenuMusicOffAndOn()
    {
        assertEquals(Player.STARTED, screen.player.getState());
        // Opening item 2 fires once, which turns sound off, drops the player to null and gives the
        // off label; firing again turns sound on with a started player.
        open(2);
        assertFalse(GameScreen.soundOn);
        assertEquals("关", screen.onOffLabel(GameScreen.soundOn));
        assertNull(screen.player);
        Phone.tap(-5);
        assertTrue(GameScreen.soundOn);
        assertEquals("开", screen.onOffLabel(GameScreen.soundOn));
        assertEquals(Player.STARTED, screen.player.getState());
    }

    @Test
    public void newGameShowsLevelOneAndPagesItsBriefing()
    {
        open(0);
        assertEquals(10, GameScreen.state);
        assertEquals(1, screen.level);
        assertTrue(screen.pageCount > 1);
        pageDownAndUp();
    }

    @Test
    public void theKeySequenceOpensAllTenLevels()
    {
        // Before the key sequence, right on the level select stays on level 1.
        open(0);
        Phone.tap(-4);
        assertEquals(1, screen.level);
        backToTheMenu();
        // Down, down, up, up, right, left, right, left on the main menu opens the other levels.
        for (int key : new int[] {-2, -2, -1, -1, -4, -3, -4, -3}) Phone.tap(key);
        open(0);
        // Ten rights from level 1 end on 10, not back on 1, so the select stops at the last level.
        Phone.taps(-4, 10);
        assertEquals(10, screen.level);
    }
}
