/*
 * Checks the map, shell, tower, spawn, save and base rules by calling GameLevel, TileMap, Shell
 * and Tank directly instead of pressing keys. The class setup starts the phone, plays level 1 once
 * and returns to the menu. Each test then builds the GameLevel it needs on the shared GameScreen,
 * and the static fields a test sets, such as GameLevel.baseIndex, carry over to later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level jobs rest on, on levels built here while the phone waits in its main menu.
 */
public class LevelRulesTest
{
    private static GameScreen screen;

    /**
     * Playing a level once loads what the GameLevel constructions in the tests need.
     */
    @BeforeClass
    public static void loadTheLevelSprites() throws Exception
    {
        Phone.start();
        Phone.waitFor(() -> GameScreen.state == 0 && !GameScreen.dirty);
        Phone.play(1);
        Phone.toMenu();
        screen = Phone.screen;
    }

    /**
     * True when the cell's pixel point, shifted by the scroll, is passable for canMoveTo.
     */
    private static boolean open(TileMap map, int a, int b)
    {
        return map.canMoveTo(0, map.tileToPixelX(a, b) + TileMap.scrollX, map.tileToPixelY(a, b) + TileMap.scrollY, 0, 0, null);
    }

    /**
     * A shell on the cell flying in direction -2 with life 7, so its seventh advance explodes it.
     */
    private static Shell shellOn(GameLevel game, int a, int b)
    {
        return new Shell(game.player, 1, game.map.tileToPixelX(a, b), game.map.tileToPixelY(a, b), -2, 7, 1, 1);
    }

    @Test
    public void cellsAndPixelsConvertBothWaysAndWallsGatesAndTheEdgeBlock()
    {
        TileMap map = new GameLevel(screen, 4).map;
        // Samples columns 1, 5, 9, 13, 17 and rows 1, 7, 13, 19, checking that each cell's pixel
        // point maps back to the same cell.
        for (int a = 1; a < 21; a += 4)
        {
            for (int b = 1; b < 21; b += 6)
            {
                int x = map.tileToPixelX(a, b) + TileMap.scrollX, y = map.tileToPixelY(a, b) + TileMap.scrollY;
                assertEquals(a, TileMap.backLevel(TileMap.scrollX, TileMap.scrollY, x, y));
                assertEquals(b, TileMap.frontLevel(TileMap.scrollX, TileMap.scrollY, x, y));
            }
        }
        assertTrue(open(map, 3, 3));
        // the cells of fixed units are passable
        assertTrue(open(map, 10, 14));
        assertFalse(open(map, 9, 6));
        assertEquals(9, map.hitTile[0]);
        assertEquals(6, map.hitTile[1]);
        // Cells 0 and 12 of row 6, and the off-map cells at columns 22 and -1, block as well.
        assertFalse(open(map, 0, 6));
        assertFalse(open(map, 12, 6));
        assertFalse(open(map, 22, 3));
        assertFalse(open(map, -1, 3));
        // a tank on (8, 6) steps toward the brick wall at (9, 6) only with direction -2
        assertFalse(map.canStep(-2, map.tileToPixelX(8, 6), map.tileToPixelY(8, 6)));
        assertTrue(map.canStep(2, map.tileToPixelX(8, 6), map.tileToPixelY(8, 6)));
    }

    @Test
    public void aShellStopsOnAWallFliesItsRangeAndHitsATankItOverlaps()
    {
        GameLevel game = new GameLevel(screen, 1);
        Shell shell = shellOn(game, 9, 6);
        // On the wall cell the shell passes layer 1 but not layer 2, and that cell is kept in
        // hitTile.
        assertFalse(shell.isBlocked(2));
        assertEquals(9, game.map.hitTile[0]);
        assertEquals(6, game.map.hitTile[1]);
        assertTrue(shell.isBlocked(1));
        shell = shellOn(game, 5, 5);
        assertTrue(shell.isBlocked(2) && shell.isBlocked(1));
        // Life 7 counts down once per advance: after six advances it is 1, and the seventh takes
        // it to 0.
        for (int i = 0; i < 6; i++) shell.advance();
        assertFalse(shell.exploded);
        shell.advance();
        assertTrue(shell.exploded);
        Tank player = game.player;
        shell.posX = player.posX;
        shell.posY = player.posY - player.Tankheigh / 2;
        assertTrue(shell.hits(player));
        // At exactly half the width apart the strict less-than fails, so the shell misses.
        shell.posX += player.Tankwidth / 2;
        assertFalse(shell.hits(player));
    }

    @Test
    public void aGateTakesOneTowerAlliesReplaceAlliesAndTheSupplyBoundsThem()
    {
        GameLevel game = new GameLevel(screen, 2);
        // Supply is set to 3 before the gate tower costs one of it.
        GameLevel.baseIndex = 3;
        LevelTest.place(game.player, 6, 11);
        game.placeTurret();
        Tank gateTower = (Tank) game.towers.elementAt(0);
        assertEquals(6, gateTower.type);
        assertTrue(game.gateTaken[gateTower.gateIndex]);
        assertEquals(2, GameLevel.baseIndex);
        // the gate is taken: allies go around the player instead
        game.placeTurret();
        assertEquals(3, game.towers.size());
        assertEquals(0, GameLevel.baseIndex);
        // With no supply left, no tower is added.
        game.placeTurret();
        assertEquals(3, game.towers.size());
        // One unit of supply still leaves two towers: the gate tower, and one ally in place of the
        // two before.
        GameLevel.baseIndex = 1;
        game.placeTurret();
        assertEquals(2, game.towers.size());
        // a destroyed gate tower frees its gate
        gateTower.barLength = 0;
        game.update();
        assertFalse(game.towers.contains(gateTower));
        assertFalse(game.gateTaken[gateTower.gateIndex]);
    }

    @Test
    public void enemiesSpawnOnSpawnCellsUpToTenAndNeverOnThePlayer()
    {
        GameLevel game = new GameLevel(screen, 1);
        game.enemies.removeAllElements();
        // With the list emptied, the next wave puts one enemy on a spawn cell.
        game.spawnWave();
        Tank enemy = (Tank) game.enemies.elementAt(0);
        boolean onASpawnCell = false;
        for (int i = 0; i < game.spawnLocs.length; i++)
        {
            onASpawnCell |= enemy.posX == game.spawnLocs[i][0] && enemy.posY == game.spawnLocs[i][1];
        }
        assertTrue(onASpawnCell);
        // Twelve more waves stop at ten enemies.
        for (int i = 0; i < 12; i++) game.spawnWave();
        assertEquals(10, game.enemies.size());
        game.enemies.removeAllElements();
        // With the only spawn cell under the player, no enemy appears.
        game.spawnLocs = new int[][] {game.spawnLocs[0]};
        int a = TileMap.backLevel(TileMap.scrollX, TileMap.scrollY, game.spawnLocs[0][0] + TileMap.scrollX, game.spawnLocs[0][1] + TileMap.scrollY);
        int b = TileMap.frontLevel(TileMap.scrollX, TileMap.scrollY, game.spawnLocs[0][0] + TileMap.scrollX, game.spawnLocs[0][1] + TileMap.scrollY);
        LevelTest.place(game.player, a, b);
        game.spawnWave();
        assertEquals(0, game.enemies.size());
    }

    @Test
    public void aSaveLoadsBackAndNoSaveLoadsNothing() throws Exception
    {
        try
        {
            RecordStore.deleteRecordStore("Save");
        }
        catch (Exception none)
        {
        }
        // The loaded info is the three saved values followed by the 14 data ints.
        int[] info = new int[17];
        assertFalse(screen.loadGame(info));
        int[] data = new int[14];
        data[13] = -5;
        assertTrue(screen.saveGame(300, 7, 123456, data));
        assertTrue(screen.loadGame(info));
        assertArrayEquals(new int[] {300, 7, 123456, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5}, info);
    }

    @Test
    public void theBaseKeepsItsGuardTillEveryGateHasATower()
    {
        GameLevel game = new GameLevel(screen, 2);
        // With no gate towers the guard stays at 2, and a hit sets the second field to 4 without
        // starting a tile timer.
        game.update();
        assertEquals(2, game.defenseState[0]);
        game.effects.addElement(shellOn(game, 17, 15));
        game.update();
        assertEquals(4, game.defenseState[1]);
        assertEquals(0, game.tileTimers.size());
        // With every gate taken, a hit drops the guard to 1; five updates later the guard cell is
        // empty and the cell beside it holds tile 7.
        Arrays.fill(game.gateTaken, true);
        game.effects.addElement(shellOn(game, 17, 15));
        game.update();
        assertEquals(1, game.defenseState[0]);
        for (int i = 0; i < 5; i++) game.update();
        assertEquals(0, game.map.layers[2][17][15]);
        assertEquals(7, game.map.layers[2][18][15]);
        // five hits break the guard for good, though a gate is free
        game = new GameLevel(screen, 2);
        // Six hits on a fresh level take the guard to 0 and start one tile timer.
        for (int i = 0; i < 6; i++)
        {
            game.effects.addElement(shellOn(game, 17, 15));
            game.update();
        }
        assertEquals(0, game.defenseState[0]);
        assertEquals(1, game.tileTimers.size());
    }

    @Test
    public void anEnemyOnScreenStepsAtThePlayerInItsLineAndTanksTouchOnlyWhenClose()
    {
        GameLevel game = new GameLevel(screen, 1);
        Tank player = game.player, enemy = (Tank) game.enemies.elementAt(0);
        LevelTest.place(player, 10, 6);
        LevelTest.place(enemy, 10, 6);
        // the player stands in the enemy's line, just below it; the brick wall lies behind the enemy
        player.posX += 5;
        player.posY += 30;
        // The enemy faces direction 1 but turns to -2, toward the player.
        enemy.direction = 1;
        enemy.enFollowMove(player);
        assertEquals(-2, enemy.direction);
        // Only checks that an update of the player runs with null arguments.
        player.direction = -2;
        player.update(null, null);
        // tanks touch by their own points, not by where they are drawn
        enemy.posX = player.posX + 25;
        enemy.posY = player.posY;
        // 25 pixels to the right is outside range 18, while 20 to the left is inside it.
        assertFalse(player.inRange(enemy, 18));
        enemy.posX = player.posX - 20;
        assertTrue(player.inRange(enemy, 18));
    }
}
