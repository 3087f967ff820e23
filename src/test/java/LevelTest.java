/*
 * Plays levels through the phone's keys and checks each job in a level: moving, firing, enemies,
 * towers, capture, healing, the minimap, the pause menu, saving, and clearing or failing a level.
 * The class setup starts the phone once and waits for the main menu. Each test then calls
 * Phone.play for a level, so all tests share the GameScreen and static fields such as gold and
 * baseIndex. place and breakTheBaseAndDriveIn set positions directly to reach a scene quickly, and
 * LevelRulesTest reuses place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs inside a level, keys pressed as on the phone: the arrows move, -5 fires, '0', '1',
 * '3' and '9' are the digit keys, -6 and -7 the soft keys.
 */
public class LevelTest
{
    private static GameScreen screen;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        screen = Phone.screen;
        Phone.waitFor(() -> GameScreen.state == 0 && !GameScreen.dirty);
    }

    /**
     * Puts a tank's base point on a cell (a tank stands one cell past its point) and, for the
     * player, scrolls the view to it as loadLevel does.
     */
    static void place(Tank t, int a, int b)
    {
        t.posX = t.map.tileToPixelX(a + 1, b + 1);
        t.posY = t.map.tileToPixelY(a + 1, b + 1);
        // Only type 1, the player, scrolls the view; other tanks just move.
        if (t.type != 1) return;
        TileMap.scrollX = TileMap.clampLimit(t.map.pixelWidth, 100, 0, t.posX);
        TileMap.scrollY = TileMap.clampLimit(t.map.pixelHeight, 140, 0, t.posY);
    }

    private static Tank enemyOfType(GameLevel game, int type)
    {
        // Searches from the newest enemy back, and gives null when no enemy has the type.
        for (int i = game.enemies.size() - 1; i >= 0; i--)
        {
            if (((Tank) game.enemies.elementAt(i)).type == type) return (Tank) game.enemies.elementAt(i);
        }
        return null;
    }

    private static void anyKeyShowsTheScoreBoardOverTheMenu()
    {
        // On the end screen, fire goes to the menu state and the score board then becomes current
        // over it.
        Phone.tap(-5);
        assertEquals(0, GameScreen.state);
        Phone.waitFor(() -> Phone.current() instanceof ResultScreen);
    }

    /** Breaks the base open and drives in: the player starts next to it, facing it. */
    private static void breakTheBaseAndDriveIn(GameLevel game)
    {
        // a map with gates guards its base till every gate has a tower
        if (game.gateCount > 0)
        {
            // '3' beside each gate puts a tower on it, so both gates are taken.
            place(game.player, 12, 5);
            Phone.tap('3');
            place(game.player, 6, 11);
            Phone.tap('3');
        }
        // From (16, 15) the player turns toward the guard cell (17, 15), fires until layer 2 there
        // is empty, then drives in for 600 ms.
        place(game.player, 16, 15);
        Phone.hold(-4, 120);
        Phone.tap(-5);
        Phone.waitFor(() -> game.map.layers[2][17][15] == 0);
        Phone.hold(-4, 600);
    }

    @Test
    public void fireStartsTheLevelWithThePlayerOnItsStart()
    {
        // Level 1 starts with a health bar of 18 and a supply of 4.
        GameLevel game = Phone.play(1);
        assertEquals(18, game.player.barLength);
        assertEquals(4, GameLevel.baseIndex);
        // the start cell (3, 3) leaves the player's base point on (2, 2)
        assertEquals(2, game.player.getBaseCol());
        assertEquals(2, game.player.getBaseRow());
        // The frame counter advancing over 300 ms shows the game loop is running.
        long frames = game.frameCounter;
        Phone.sleep(300);
        assertTrue(game.frameCounter > frames);
        // a frame steps each sprite once; the game menu stops the frames
        Phone.tap(-6);
        // With the frames stopped by the menu, one updateSprites call moves a looping animation
        // from frame 0 to 1.
        GameScreen.trailSprite.setAnimation(0, Sprite.loopMode, 0);
        ResourceManager.updateSprites();
        assertEquals(1, GameScreen.trailSprite.frame);
    }

    @Test
    public void aDirectionKeyTurnsAndMovesTheTankAndScrollsTillAWall()
    {
        GameLevel game = Phone.play(1);
        Tank player = game.player;
        int scrollY = TileMap.scrollY;
        // Holding -2 for 800 ms faces direction -1, moves the base point past row 2 and scrolls
        // the view.
        Phone.hold(-2, 800);
        assertEquals(-1, player.direction);
        assertTrue(player.getBaseRow() > 2);
        assertNotEquals(scrollY, TileMap.scrollY);
        // up runs into the border wall at row 0
        Phone.hold(-1, 3000);
        assertEquals(1, player.direction);
        int y = player.posY;
        // Another 500 ms against the wall leaves posY unchanged, with the base point on row 1.
        Phone.hold(-1, 500);
        assertEquals(y, player.posY);
        assertEquals(1, player.getBaseRow());
    }

    @Test
    public void aShellFliesAndBreaksTheBrickWallItHits()
    {
        GameLevel game = Phone.play(1);
        place(game.player, 7, 6);
        // A 120 ms hold of -4 aims the player at the brick wall at (9, 6).
        Phone.hold(-4, 120);
        // Fire is held down by hand until a shell exists, and released in finally so the key
        // cannot stay down if the wait fails.
        screen.keyPressed(-5);
        try
        {
            Phone.waitFor(() -> game.effects.size() > 0);
        }
        finally
        {
            screen.keyReleased(-5);
        }
        // a wall hit makes the explosion and, on layer 2, the tile change
        Phone.waitFor(() -> game.map.layers[2][9][6] == 0);
        // The brick at (9, 6) is gone, and (9, 5) now holds tile 6.
        assertEquals(6, game.map.layers[2][9][5]);
    }

    @Test
    public void enemiesComeHuntFireAndDieToThePlayersShells()
    {
        GameLevel game = Phone.play(3);
        // the cells of 18 and 19 hold fixed units of types 6 and 7
        Tank unit = enemyOfType(game, 7) != null ? enemyOfType(game, 7) : enemyOfType(game, 6);
        // Two columns to the left of a fixed unit, the player gets hit, and health falls below 18.
        place(game.player, unit.getBaseCol() - 2, unit.getBaseRow());
        Phone.waitFor(() -> game.player.barLength < 18);
        // far from every spawn cell, so the new enemy roams instead of stopping to fire at the player
        place(game.player, 4, 4);
        int enemies = game.enemies.size();
        // Setting the timer to the interval makes the next update spawn an enemy.
        game.spawnTimer = game.spawnInterval;
        Phone.waitFor(() -> game.enemies.size() > enemies);
        Tank enemy = (Tank) game.enemies.lastElement();
        assertEquals(4, enemy.type);
        int x = enemy.posX, y = enemy.posY;
        Phone.waitFor(() -> enemy.posX != x || enemy.posY != y);
        Phone.hold(-4, 120);
        // Up to five shots, each with the enemy put back on (5, 4) beside the player at (4, 4),
        // until it dies; the kill leaves gold at 100.
        for (int shot = 0; shot < 5 && game.enemies.contains(enemy); shot++)
        {
            place(enemy, 5, 4);
            Phone.tap(-5);
            Phone.sleep(300);
        }
        assertFalse(game.enemies.contains(enemy));
        assertEquals(100, GameScreen.gold);
    }

    @Test
    public void towersGoOnAFreeGateOrAroundThePlayer()
    {
        GameLevel game = Phone.play(2);
        // (6, 11) lies beside the gate at (6, 12)
        place(game.player, 6, 11);
        // '3' beside the gate puts a type 6 tower on it and leaves a supply of 3.
        Phone.tap('3');
        assertEquals(1, game.towers.size());
        assertEquals(6, ((Tank) game.towers.elementAt(0)).type);
        assertEquals(3, GameLevel.baseIndex);
        place(game.player, 3, 3);
        // Away from gates, '3' spends the remaining three on allies of type 4, each on a cell next
        // to (3, 3).
        Phone.tap('3');
        assertEquals(0, GameLevel.baseIndex);
        assertEquals(4, game.towers.size());
        for (int i = 1; i < 4; i++)
        {
            Tank ally = (Tank) game.towers.elementAt(i);
            assertEquals(4, ally.type);
            assertEquals(1, Math.abs(ally.getBaseCol() - 3) + Math.abs(ally.getBaseRow() - 3));
        }
    }

    @Test
    public void holdingOneCapturesAnEnemyInLineAndClose()
    {
        GameLevel game = Phone.play(1);
        Tank enemy = (Tank) game.enemies.elementAt(0);
        place(game.player, 5, 5);
        place(enemy, 6, 5);
        // Holding '1' with the enemy on the next cell removes it and raises the supply from 4 to
        // 5.
        Phone.hold('1', 200);
        assertFalse(game.enemies.contains(enemy));
        assertEquals(5, GameLevel.baseIndex);
    }

    @Test
    public void holdingNineTurnsGoldIntoHealth()
    {
        GameLevel game = Phone.play(1);
        game.player.barLength = 10;
        GameScreen.gold = 1000;
        // 1.6 s of '9' heals one point, from 10 to 11, for at least 300 gold.
        Phone.hold('9', 1600);
        assertEquals(11, game.player.barLength);
        assertTrue(GameScreen.gold <= 700);
    }

    @Test
    public void zeroShowsTheMinimapTillAKey()
    {
        Phone.play(1);
        // '0' opens the minimap (24); after 800 ms, fire returns to play (20).
        Phone.tap('0');
        assertEquals(24, GameScreen.state);
        Phone.sleep(800);
        Phone.tap(-5);
        assertEquals(20, GameScreen.state);
    }

    @Test
    public void thePauseMenuResumesFlipsMusicAndQuits()
    {
        Phone.play(1);
        // -6 opens the game menu (23); two steps down and fire flip the music, and two more steps
        // and fire resume play.
        Phone.tap(-6);
        assertEquals(23, GameScreen.state);
        Phone.taps(-2, 2);
        boolean sound = GameScreen.soundOn;
        Phone.tap(-5);
        assertEquals(!sound, GameScreen.soundOn);
        Phone.taps(-2, 2);
        Phone.tap(-5);
        assertEquals(20, GameScreen.state);
        // '#' also opens the menu, and -7 resumes play.
        Phone.tap('#');
        assertEquals(23, GameScreen.state);
        Phone.tap(-7);
        assertEquals(20, GameScreen.state);
        // Showing another screen drops the game into the menu by itself; fire resumes play once
        // this screen is current again.
        Display.getDisplay(GTSMIDlet.instance).setCurrent(new Form(""));
        Phone.waitFor(() -> GameScreen.state == 23);
        Display.getDisplay(GTSMIDlet.instance).setCurrent(screen);
        Phone.waitFor(() -> Phone.current() == screen);
        Phone.tap(-5);
        assertEquals(20, GameScreen.state);
        // Two steps up and fire quit to the main menu (0).
        Phone.tap(-6);
        Phone.tap(-1);
        Phone.tap(-1);
        Phone.tap(-5);
        assertEquals(0, GameScreen.state);
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception
    {
        try
        {
            RecordStore.deleteRecordStore("Save");
        }
        catch (Exception none)
        {
        }
        Phone.toMenu();
        // With no save, -4 and fire start a new game at level 1 (state 10).
        Phone.tap(-4);
        Phone.tap(-5);
        assertEquals(10, GameScreen.state);
        assertEquals(1, screen.level);
        Phone.play(1);
        // -6, one step down and fire save these values and return to play.
        screen.stage = 3;
        GameScreen.gold = 500;
        GameLevel.baseIndex = 7;
        Phone.tap(-6);
        Phone.tap(-2);
        Phone.tap(-5);
        Phone.waitFor(() -> GameScreen.state == 20);
        Phone.play(1);
        Phone.toMenu();
        while (screen.mainMenuCursor[0] != 1) Phone.tap(-4);
        Phone.tap(-5);
        assertEquals(10, GameScreen.state);
        assertEquals(3, screen.level);
        assertEquals(500, GameScreen.gold);
        assertEquals(7, GameLevel.baseIndex);
    }

    @Test
    public void aBrokenBaseClearsTheLevelAndOpensTheNext()
    {
        GameLevel game = Phone.play(1);
        breakTheBaseAndDriveIn(game);
        // Breaking the base clears the level (21); fire after 800 ms starts level 2 (state 10)
        // with a supply of 8.
        assertEquals(21, GameScreen.state);
        Phone.sleep(800);
        Phone.tap(-5);
        assertEquals(10, GameScreen.state);
        assertEquals(2, screen.level);
        assertEquals(8, GameLevel.baseIndex);
    }

    @Test
    public void anEmptyHealthBarFailsTheGameAndShowsTheScores()
    {
        GameLevel game = Phone.play(1);
        // An empty bar ends the game (22).
        game.player.barLength = 0;
        Phone.waitFor(() -> GameScreen.state == 22);
        anyKeyShowsTheScoreBoardOverTheMenu();
    }

    @Test
    public void clearingLevelTenEndsTheGameAtTheScores()
    {
        GameLevel game = Phone.play(10);
        // Clearing level 10 goes to the final screen (25) instead of a next level.
        breakTheBaseAndDriveIn(game);
        assertEquals(25, GameScreen.state);
        Phone.sleep(800);
        anyKeyShowsTheScoreBoardOverTheMenu();
    }
}
