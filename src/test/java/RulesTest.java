/*
 * Checks the rules under the menu tests, on the running game's GameScreen and on a Sprite built by
 * hand: how a text section loads and splits into lines and pages, how digit and soft keys map onto
 * the arrows and fire, and how animations step. Each text test goes through layout, which clears
 * the text, loads one tagged section of /text.txt and lays it out with the small plain
 * proportional font. A result then depends only on the tag, the width and the height.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu jobs rest on: text sections and their layout, the key mapping and Sprite's
 * animation stepping.
 */
public class RulesTest
{
    private static GameScreen screen;
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        screen = Phone.screen;
        Phone.waitFor(() -> GameScreen.state == 0 && !GameScreen.dirty);
    }

    private static void layout(int tag, int width, int height)
    {
        screen.resetText();
        screen.loadText("/text.txt", tag, null);
        screen.layoutText(font, 1, width, height);
    }

    @Test
    public void aSectionLiesBetweenTwoClosingTagsAndBreaksAtItsEscapes()
    {
        // with a height of one pixel every line opens a page of its own
        layout(0, 128, 1);
        // So section 0 has three lines, and 130 pixels hold some but not all of them, which gives
        // two pages.
        assertEquals(3, screen.pageCount);
        layout(0, 128, 130);
        assertEquals(2, screen.pageCount);
    }

    @Test
    public void aLineTakesCharactersWhileTheyFitItsWidth()
    {
        // A width of three '一' characters plus one pixel fits three such characters to a line, so
        // four one-pixel pages mean section 3 wraps into four lines.
        layout(3, 3 * font.charWidth('一') + 1, 1);
        assertEquals(4, screen.pageCount);
    }

    @Test
    public void digitAndSoftKeysActLikeTheArrowsAndTheFireKey()
    {
        // '6' steps right as -4 does, so four taps reach item 4; '4' then '6' goes left and back.
        // The soft key -6 then fires, which opens help (state 2).
        Phone.taps('6', 4);
        assertEquals(4, screen.mainMenuCursor[0]);
        Phone.tap('4');
        Phone.tap('6');
        assertEquals(4, screen.mainMenuCursor[0]);
        Phone.tap(-6);
        assertEquals(2, GameScreen.state);
        // '8' and '2' move the help cursor down and up, '*' leaves the state at 2, '5' opens the
        // first page, and two right soft key taps go back to the list, then to the menu.
        Phone.tap('8');
        assertEquals(1, screen.helpMenuCursor[0]);
        Phone.tap('2');
        assertEquals(0, screen.helpMenuCursor[0]);
        Phone.tap('*');
        assertEquals(2, GameScreen.state);
        Phone.tap('5');
        assertEquals(3, GameScreen.state);
        Phone.tap(-7);
        Phone.tap(-7);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void aLoopingAnimationWrapsAndAOnceAnimationHoldsItsLastFrame() throws Exception
    {
        // two animations: cells 0, 1, 2 and cell 3
        byte[] body = {2, 0, 3, 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 1, 0, 0, 3, 0};
        Sprite s = new Sprite(new byte[][] {{0, 0}}, new ByteArrayInputStream(body), 2, 2, 8, 8);
        // In loop mode one update moves frame 0 to 1, and two more pass 2 and wrap to 0; with the
        // default flags five updates stop on the last frame, 2, and the one-cell animation starts
        // at frame 0.
        s.setAnimation(0, Sprite.loopMode, -1);
        s.update();
        assertEquals(1, s.frame);
        s.update();
        s.update();
        assertEquals(0, s.frame);
        s.setAnimation(0, Sprite.defaultFlags, -1);
        for (int i = 0; i < 5; i++) s.update();
        assertEquals(2, s.frame);
        s.setAnimation(1);
        s.update();
        assertEquals(0, s.frame);
    }
}
