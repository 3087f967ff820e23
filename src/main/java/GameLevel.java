import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Encapsulates level state: the tile map, tanks, shells, blast effects, tower
 * placement, and all per-level object lists.
 */
public final class GameLevel {

	/** Current mission/level identifier. */
	public static int levelId = 0;

	/** Deferred draw calls, sorted into depth order. Entries are {@link SceneSprite}s. */
	public static Vector drawQueue;

	/** The player's tank. */
	public Tank player;

	// ---- Object lists ----

	/** Shells fired by enemies. */
	public Vector bullets = null;

	/** Shells fired by the player and the towers. */
	public Vector effects = null;

	/** All hostile units on the map. */
	public Vector enemies = null;

	/** Towers placed by the player. */
	public Vector towers = null;

	/** Track-trail particles, each {@code [age, frame, x, y]}. */
	public Vector particles = null;

	/** Live explosions, each {@code [x, y, kind, ticksLeft]}. */
	public Vector explosions = null;

	/** Pending tile changes, each {@code [col, row, delay, layer, 0]}. */
	public Vector tileTimers = null;

	/** Number of towers the player can still place (capped at 99). */
	public static int baseIndex = 4;

	// ---- Map & path ----

	private Random random = new Random();

	/**
	 * Lookup table mapping {@code levelId -> player start direction}.
	 */
	private static final int[] startDirections = new int[]{ 0, -2, 1, 1, 1, -1, -2, 1, 1, 1, 1, 1, 1, 2, 1, -2, 1, 1, 1 };

	/** Set once a frame has been rendered. */
	public static boolean ready = false;

	private GameScreen game;

	/** Current difficulty index; above 0 player shells deal double damage. */
	public int difficulty = 0;

	/** Current tile map for this level's terrain. */
	public TileMap map = null;

	/** Pixel-space enemy spawn points (layer-3 tiles of type 4). */
	public int[][] spawnLocs = null;

	/** Pixel-space positions of layer-2 tiles of type 18. */
	public int[][] spawnLocs18 = null;

	/** Pixel-space positions of layer-2 tiles of type 19. */
	public int[][] spawnLocs19 = null;

	/**
	 * {@code [state, hitsLeft]} of the defense plot: state 2 while it is
	 * still guarded, 0 once it has been destroyed.
	 */
	public int[] defenseState = new int[2];

	/** Tile coordinates of the defense plot: {@code [col, row, ...]}. */
	public int[] plotTiles = new int[4];

	public long frameCounter = 0;

	/** Layer-3 goal tiles (type 3), each {@code [?, col, row]}. */
	public int[][] goalTiles;

	/**
	 * {@code [col, row]} pairs of the layer-3 tiles of type 7, 11 or 20.
	 */
	public int[] specialTiles = new int[6];

	/**
	 * Tracks which gate cells are already occupied by a tower; prevents a
	 * single gate from holding multiple towers.
	 */
	public boolean[] gateTaken;

	/** Columns of the four neighbours of each gate cell. */
	public int[] gateNeighbourCols;

	/** Rows of the four neighbours of each gate cell. */
	public int[] gateNeighbourRows;

	/** {@code [col, row]} pairs of all gate cells. */
	public int[] gateCells;

	/** Number of gate cells (layer-3 type 16) on the map. */
	public int gateCount = 0;

	/** Ticks since the explosion list was last cleared. */
	private int cleanupCounter = 0;

	/** Accumulated time towards the next enemy spawn. */
	public long spawnTimer = 0L;

	/** Interval between enemy-spawn cycles. */
	public long spawnInterval = 8000L;

	/** Frame counter for the minimap player-position blink effect. */
	private int flashFrame;

	/** Vertical offset of the marker drawn above the player. */
	public int hudOffset = 0;

	/**
	 * Constructs the level for the given screen.
	 *
	 * @param game        owning screen
	 * @param missionId   level to load
	 */
	public GameLevel(GameScreen game, int missionId) {
		ready = false;
		this.game = game;
		levelId = missionId;

		// loadLevel does not create effects or bullets, so calling it alone leaves those two lists
		// as they were.
		loadLevel();

		effects = new Vector(10);
		bullets = new Vector(10);
	}

	// -------------------------------------------------------------------------
	//  Level construction
	// -------------------------------------------------------------------------

	/**
	 * Loads the tile map for {@link #levelId} and sets up the player, the
	 * enemies, the gates and all object lists.
	 */
	public final void loadLevel() {
		// The map is named by the level number in decimal, so level 7 loads "7".
		map = new TileMap(String.valueOf(levelId));

		// ---- Defense-plot detection ----
		// The layer-2 tile value 7 marks the defense plot. When found, record
		// its tile coordinates and arm the plot with five hits.
		int plotIdx = 0;
		for (int c = 0; c < map.columns; c++) {
			for (int r = 0; r < map.rows; r++) {
				// plotTiles holds four ints, so at most two layer-2 tiles of value 7 may
				// appear. A third match overflows the array.
				if (map.layers[2][c][r] == 7) {
					plotTiles[plotIdx]     = c;
					plotTiles[plotIdx + 1] = r;
					plotIdx += 2;
					defenseState[0] = 2;          // defense zone is active
					defenseState[1] = 5;          // hits until destroyed
					// Level 18 has no defense plot.
					if (levelId == 18) {
						map.layers[2][c][r] = 0;
						map.layers[3][c][r] = 0;
						defenseState[0]    = 0;
						defenseState[1]    = 0;
					}
				}
			}
		}

		// Collect the goal tiles.
		computeGoals();

		tileTimers   = new Vector(5);
		explosions   = new Vector(5);
		towers       = new Vector(5);

		// ---- Player start position ----
		// The player starts at the layer-3 tile of type 1.
		int exitCol = 0;
		int exitRow = 0;
		for (int c = 0; c < map.columns; c++) {
			for (int r = 0; r < map.rows; r++) {
				if (map.layers[3][c][r] == 1) {
					exitCol = c;
					exitRow = r;
				}
			}
		}

		// Scroll is zeroed first because clampLimit takes the current scroll as an input.
		map.scrollX = 0;
		map.scrollY = 0;
		map.scrollX = TileMap.clampLimit(map.pixelWidth,  100,
				map.scrollX, map.tileToPixelX(exitCol, exitRow));
		map.scrollY = TileMap.clampLimit(map.pixelHeight, 140,
				map.scrollY, map.tileToPixelY(exitCol, exitRow));

		// Spawn the player tank at the start tile.
		player = new Tank(map, 1,
				map.tileToPixelX(exitCol, exitRow),
				map.tileToPixelY(exitCol, exitRow),
				game.tankSprite);
		// Starting hit points.
		player.barLength = 18;

		// ---- Special tile detection ----
		int specialIdx = 0;
		gateCount = 0;
		for (int c = 0; c < map.columns; c++) {
			for (int r = 0; r < map.rows; r++) {
				if (map.layers[3][c][r] == 11
						|| map.layers[3][c][r] == 7
						|| map.layers[3][c][r] == 20) {
					// specialTiles holds six ints, so at most three tiles of type 7, 11 or 20 fit.
					specialTiles[specialIdx]     = c;
					specialTiles[specialIdx + 1] = r;
					specialIdx += 2;
				}
				// Gate cell (16).
				if (map.layers[3][c][r] == 16) {
					gateCount++;
				}
			}
		}

		// ---- Entity list initialisation ----
		drawQueue  = new Vector(30);
		particles  = new Vector(10);
		enemies    = new Vector(5);

		// Pre-compute the enemy spawn-point list.
		spawnLocs     = null;
		spawnLocs     = findCells(map, 3, 4);

		// Spawn one enemy at a random spawn point.
		enemies.addElement(spawnEnemy(spawnLocs, 1));

		// ---- Fixed unit placement ----
		// Layer-2 tile 18: randomly place a type-6 unit.
		spawnLocs18 = findCells(map, 2, 18);
		if (spawnLocs18.length != 0) {
			for (int n = 0; n < spawnLocs18.length; n++) {
				// nextInt() % 50 lies in -49..49, so this test passes for 69 of the 99 possible
				// remainders. About 70% of the cells get a unit.
				if (random.nextInt() % 50 < 20) {
					Tank u = createUnit(
							spawnLocs18[n][0] - 25,
							spawnLocs18[n][1] + 15, 6);
					enemies.addElement(u);
				}
			}
		}
		// Layer-2 tile 19: randomly place a type-7 unit.
		spawnLocs19 = findCells(map, 2, 19);
		if (spawnLocs19.length != 0) {
			for (int n = 0; n < spawnLocs19.length; n++) {
				if (random.nextInt() % 50 < 20) {
					Tank u = createUnit(
							spawnLocs19[n][0] - 25,
							spawnLocs19[n][1] + 15, 7);
					enemies.addElement(u);
				}
			}
		}

		// ---- Gate position initialisation ----
		// gateCount comes from the earlier scan of the same layer, so these arrays fit every gate
		// found below.
		gateTaken         = new boolean[gateCount];
		gateNeighbourCols = new int[gateCount * 4];
		gateNeighbourRows = new int[gateCount * 4];
		gateCells         = new int[gateCount * 2];
		int gate = 0;

		for (int cellRow = 0; cellRow < map.layers[3].length; cellRow++) {
			for (int cellCol = 0; cellCol < map.layers[3][cellRow].length; cellCol++) {

				// Gate cell (16)
				if (map.layers[3][cellRow][cellCol] == 16) {
					// Four orthogonal neighbours of the gate cell.
					gateNeighbourCols[gate * 4]     = cellRow - 1;
					gateNeighbourCols[gate * 4 + 1] = cellRow;
					gateNeighbourCols[gate * 4 + 2] = cellRow;
					gateNeighbourCols[gate * 4 + 3] = cellRow + 1;
					gateNeighbourRows[gate * 4]     = cellCol;
					gateNeighbourRows[gate * 4 + 1] = cellCol - 1;
					gateNeighbourRows[gate * 4 + 2] = cellCol + 1;
					gateNeighbourRows[gate * 4 + 3] = cellCol;
					gateCells[gate * 2]     = cellRow;
					gateCells[gate * 2 + 1] = cellCol;
					// Gate is free (no tower yet)
					gateTaken[gate] = false;
					gate++;
				}
			}
		}

		// ---- Player facing direction ----
		int state = 0;
		// startDirections has 19 entries, so levelId must be 0 to 18. Directions -2, -1, 1 and 2 map
		// to animation states 1, 0, 3 and 2; 0 keeps state 0.
		switch (startDirections[levelId]) {
			case -2: state = 1; break;
			case -1: state = 0; break;
			case 1:  state = 3; break;
			case 2:  state = 2; break;
			default: break;
		}
		player.mc.setAnimation(state + 4);
		player.direction  = startDirections[levelId];
	}

	/** Collects the layer-3 goal tiles (type 3) into {@link #goalTiles}. */
	private void computeGoals() {
		int goals = 0;
		for (int i = 0; i < map.columns; i++) {
			for (int j = 0; j < map.rows; j++) {
				if (map.layers[3][i][j] == 3) {
					goals++;
				}
			}
		}
		goalTiles = new int[goals][3];
		goals = 0;
		for (int i = 0; i < map.columns; i++) {
			for (int j = 0; j < map.rows; j++) {
				if (map.layers[3][i][j] == 3) {
					goalTiles[goals][0] = -1;
					goalTiles[goals][1] = i;
					goalTiles[goals][2] = j;
					goals++;
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	//  Per-tick update
	// -------------------------------------------------------------------------

	/**
	 * Called when a shell hits the defense plot. Counts down its remaining
	 * hits and deactivates it when none are left.
	 *
	 * @return always {@code true}
	 */
	public final boolean decrementAttack() {
		// Returns true so recordAction can use the result as its "hit counted" flag.
		defenseState[1]--;
		if (defenseState[1] < 1) {
			defenseState[0] = 0;
		}
		return true;
	}

	/**
	 * Highlights the two defense plot tiles while the plot is active
	 * ({@code defenseState[0] == 2}).
	 *
	 * @param g target graphics
	 */
	public final void renderDefenseZone(Graphics g) {
		// A plot at column 0 is never highlighted, because 0 is treated as no plot here.
		if (levelId != 18
				&& defenseState[0] == 2
				&& plotTiles[0] != 0) {
			// First plot tile
			game.lightSprite.drawAt(
					map.tileToPixelX(plotTiles[0], plotTiles[1])
					+ map.scrollX + 20,
					map.tileToPixelY(plotTiles[0], plotTiles[1])
					+ map.scrollY + 15, g);
			// Second plot tile
			game.lightSprite.drawAt(
					map.tileToPixelX(plotTiles[0] + 1, plotTiles[1])
					+ map.scrollX + 20,
					map.tileToPixelY(plotTiles[0] + 1, plotTiles[1])
					+ map.scrollY + 15, g);
		}
	}

	public final void render(Graphics g) {
		// Pass 1
		map.drawBelow(g, 0, 0);
		player.update(g, game.tankSprite);
		drawParticles(g);

		// Pass 2
		map.drawLayer(g, 0, 0, 3);
		// Object states
		if (bullets != null && bullets.size() != 0) {
			for (int i = 0; i < bullets.size(); i++) {
				((Shell) bullets.elementAt(i)).draw(g, 1);
			}
		}
		if (enemies != null && enemies.size() != 0) {
			for (int n = 0; n < enemies.size(); n++) {
				((Tank) enemies.elementAt(n)).update(g, game.tankSpriteBack);
			}
		}
		if (towers != null && towers.size() != 0) {
			for (int n = 0; n < towers.size(); n++) {
				((Tank) towers.elementAt(n)).update(g, game.tankSprite);
			}
		}
		if (explosions != null && explosions.size() > 0) {
			for (int e = 0; e < explosions.size(); e++) {
				if (((int[]) explosions.elementAt(e))[2] == 1) {
					queueSpriteDraw(game.blastSprite, 37, 41,
							((int[]) explosions.elementAt(e))[0] + map.scrollX,
							((int[]) explosions.elementAt(e))[1] + map.scrollY);
				}
				if (((int[]) explosions.elementAt(e))[2] == 2) {
					queueSpriteDraw(game.blastSpriteBack, 37, 41,
							((int[]) explosions.elementAt(e))[0] + map.scrollX,
							((int[]) explosions.elementAt(e))[1] + map.scrollY);
				}
			}
		}
		if (bullets != null && bullets.size() != 0) {
			for (int n = bullets.size() - 1; n >= 0; n--) {
				((Shell) bullets.elementAt(n)).draw(g, 1);
			}
		}
		// Draw the queue and clear it for the next frame.
		for (int s = 0; s < drawQueue.size(); s++) {
			((SceneSprite) drawQueue.elementAt(s)).draw(g);
		}
		// The queue is rebuilt every frame; without this clear, each frame's entries would pile up
		// and be drawn again.
		drawQueue.removeAllElements();
		// Pop temporary runtime-loaded resources.
		for (int p = ResourceManager.loadCount; p > 0; p--) {
			ResourceManager.loadedSprites.removeElementAt(
					ResourceManager.loadedSprites.size() - 1);
		}
		ResourceManager.loadCount = 0;
		// Draw the defense plot highlight on the map.
		renderDefenseZone(g);
		if (effects != null && effects.size() != 0) {
			for (int n = effects.size() - 1; n >= 0; n--) {
				((Shell) effects.elementAt(n)).draw(g, 1);
			}
		}
		if (bullets != null && bullets.size() != 0) {
			for (int n = bullets.size() - 1; n >= 0; n--) {
				((Shell) bullets.elementAt(n)).draw(g, 2);
			}
		}
		player.paint(g);
		// HP indicator
		if (enemies != null && enemies.size() != 0) {
			for (int n = 0; n < enemies.size(); n++) {
				((Tank) enemies.elementAt(n)).drawBar(g, true);
			}
		}
		if (towers != null && towers.size() != 0) {
			for (int n = 0; n < towers.size(); n++) {
				((Tank) towers.elementAt(n)).drawBar(g, false);
			}
		}
		// Marker above the player
		GameScreen.drawImageRegion(GameScreen.images[20], 0, 0,
				GameScreen.images[20].getWidth(),
				GameScreen.images[20].getHeight(),
				player.posX + map.scrollX + player.Tankwidth / 2 + 2,
				player.posY + map.scrollY - 30 - hudOffset, 0);
		ready = true;
	}

	/**
	 * Advances the level by one tick: units, shells, explosions, tile changes
	 * and particles.
	 */
	public final void update() {
		// The plot stays guarded while any gate is still free; a broken plot (0) stays broken.
		if (defenseState[0] != 0) defenseState[0] = 1;
		// Recomputed every tick from gate occupancy: 2 while any gate is free, otherwise 1. A map
		// with no gates ends up at 1, one with no plot stays at 0.
		if (defenseState[0] != 0 && gateCount > 0) {
			for (int i = 0; i < gateCount; i++) {
				if (!gateTaken[i]) {
					defenseState[0] = 2;
					break;
				}
			}
		}
		// Tower tick and target acquisition
		if (towers != null && towers.size() > 0) {
			for (int n = 0; n < towers.size(); n++) {
				((Tank) towers.elementAt(n)).tick();
				if (enemies != null && enemies.size() > 0) {
					for (int m = 0; m < enemies.size(); m++) {
						((Tank) towers.elementAt(n)).react((Tank) enemies.elementAt(m));
					}
				}
			}
		}
		// Spawn an enemy once the spawn timer passes the interval.
		if (spawnTimer > spawnInterval) {
			spawnTimer = 0L;
			// Two caps apply: 20 enemies of any type here, and 10 enemies other than types 6 and 7
			// in spawnWave.
			if (enemies != null && enemies.size() < 20) {
				spawnWave();
			}
		}
		// Per-enemy tick and reaction to the player
		if (enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				((Tank) enemies.elementAt(n)).tick();
				((Tank) enemies.elementAt(n)).react(player);
			}
		}
		// Allow movement for player, enemies other than the fixed units (6, 7) and towers before
		// collision checks.
		player.moving = true;
		if (enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				if (((Tank) enemies.elementAt(n)).type != 6
						&& ((Tank) enemies.elementAt(n)).type != 7) {
					((Tank) enemies.elementAt(n)).moving = true;
				}
			}
		}
		if (towers != null && towers.size() > 0) {
			for (int n = 0; n < towers.size(); n++) {
				((Tank) towers.elementAt(n)).moving = true;
			}
		}
		// Stop the player when it runs into an enemy.
		if (enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				// Only enemies with age above 50 block movement. Type 8 uses a 28-pixel reach and
				// all others use 18.
				if (((Tank) enemies.elementAt(n)).age > 50) {
					if (((Tank) enemies.elementAt(n)).type == 8) {
						if (player.inRange((Tank) enemies.elementAt(n), 28)) {
							player.moving = false;
						}
					} else {
						if (player.inRange((Tank) enemies.elementAt(n), 18)) {
							player.moving = false;
						}
					}
				}
			}
		}
		// Stop enemies that run into the player.
		if (enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				if (((Tank) enemies.elementAt(n)).age > 50) {
					if (((Tank) enemies.elementAt(n)).type == 8) {
						if (((Tank) enemies.elementAt(n)).inRange(player, 28)) {
							((Tank) enemies.elementAt(n)).moving = false;
						}
					} else {
						if (((Tank) enemies.elementAt(n)).inRange(player, 18)) {
							((Tank) enemies.elementAt(n)).moving = false;
						}
					}
				}
			}
		}
		// Player tick
		player.tick();
		// Ownership of the shell moves to effects; clearing it keeps the shell from being added
		// twice.
		if (player.shell != null) {
			effects.addElement(player.shell);
			player.shell = null;
		}
		// Tower shells into the player-side shell list.
		if (towers != null && towers.size() > 0) {
			for (int n = 0; n < towers.size(); n++) {
				if (((Tank) towers.elementAt(n)).shells != null
						&& ((Tank) towers.elementAt(n)).shells.size() > 0) {
					for (int s = 0; s < ((Tank) towers.elementAt(n)).shells.size(); s++) {
						effects.addElement(((Tank) towers.elementAt(n)).shells.elementAt(s));
					}
					((Tank) towers.elementAt(n)).shells = null;
				}
			}
		}
		// Shell state updates: wall collision and enemy hit detection.
		if (effects.size() > 0 && effects != null) {
			for (int n = 0; n < effects.size(); n++) {
				// Shells leaving the map expire.
				if (((Shell) effects.elementAt(n)).getCol() >= 0
						&& ((Shell) effects.elementAt(n)).getCol()
						   <= map.columns - 1
						&& ((Shell) effects.elementAt(n)).getRow() >= 0
						&& ((Shell) effects.elementAt(n)).getRow()
						   <= map.rows - 1) {
					// Check layer 2
					if (!((Shell) effects.elementAt(n)).isBlocked(2)) {
						((Shell) effects.elementAt(n)).life = 0;
						recordAction((Shell) effects.elementAt(n), n, 2, true);
					} else {
						// Check layer 1
						if (!((Shell) effects.elementAt(n)).isBlocked(1)) {
							((Shell) effects.elementAt(n)).life = 0;
							recordAction(
									(Shell) effects.elementAt(n), n, 1, false);
						} else {
							// Check enemy hits
							if (enemies != null && enemies.size() > 0) {
								for (int m = 0; m < enemies.size(); m++) {
									if (((Shell) effects.elementAt(n)).hits(
											(Tank) enemies.elementAt(m))) {
										((Shell) effects.elementAt(n)).life = 0;
										// Damage is doubled above difficulty 0.
										if (difficulty > 0) {
											((Tank) enemies.elementAt(m)).barLength -= 2;
										} else {
											((Tank) enemies.elementAt(m)).barLength--;
										}
									}
								}
							}
						}
					}
				} else {
					((Shell) effects.elementAt(n)).life = 0;
				}
			}
		}
		// Explosions for exploded shells.
		if (effects.size() != 0 && effects != null) {
			for (int n = 0; n < effects.size(); n++) {
				if (((Shell) effects.elementAt(n)).exploded) {
					int[] blast = new int[4];
					blast[0] = ((Shell) effects.elementAt(n)).posX + 25;
					blast[1] = ((Shell) effects.elementAt(n)).posY;
					blast[2] = 1;
					blast[3] = 4;
					explosions.addElement(blast);
					((Shell) effects.elementAt(n)).life = 0;
				}
			}
		}
		// Purge expired shells.
		if (effects.size() != 0 && effects != null) {
			for (int n = 0; n < effects.size(); n++) {
				if (((Shell) effects.elementAt(n)).life <= 0) {
					effects.removeElementAt(n);
					// Step back because the next shell has shifted into slot n; without this it
					// would be skipped.
					n--;
				}
			}
		}
		// Move the remaining shells.
		if (effects.size() != 0 && effects != null) {
			for (int n = 0; n < effects.size(); n++) {
				((Shell) effects.elementAt(n)).advance();
			}
		}
		// Enemy shells into the enemy shell list.
		if (enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				if (((Tank) enemies.elementAt(n)).shells != null
						&& ((Tank) enemies.elementAt(n)).shells.size() > 0) {
					for (int m = 0; m < ((Tank) enemies.elementAt(n)).shells.size(); m++) {
						bullets.addElement(((Tank) enemies.elementAt(n)).shells.elementAt(m));
					}
					((Tank) enemies.elementAt(n)).shells = null;
				}
			}
		}
		// Enemy shell collisions.
		if (bullets.size() > 0 && bullets != null) {
			for (int n = 0; n < bullets.size(); n++) {
				// Kind-1 shells leaving the map expire.
				if (((Shell) bullets.elementAt(n)).kind == 1
						&& (((Shell) bullets.elementAt(n)).getCol() < 0
						|| ((Shell) bullets.elementAt(n)).getCol()
						   > map.columns - 1
						|| ((Shell) bullets.elementAt(n)).getRow() < 0
						|| ((Shell) bullets.elementAt(n)).getRow()
						   > map.rows - 1)) {
					((Shell) bullets.elementAt(n)).life = 0;
				} else {
					// Check layer 2
					if (!((Shell) bullets.elementAt(n)).isBlocked(2)) {
						// No explicit life reset is needed here because recordAction sets the
						// shell's life to 0 itself.
						recordAction(
								(Shell) bullets.elementAt(n), n, 2, true);
					} else {
						// Check layer 1
						if (!((Shell) bullets.elementAt(n)).isBlocked(1)) {
							((Shell) bullets.elementAt(n)).life = 0;
							recordAction(
									(Shell) bullets.elementAt(n), n, 1, false);
						} else {
							// Tower hits
							if (towers != null && towers.size() > 0) {
								for (int p2 = 0; p2 < towers.size(); p2++) {
									if (((Shell) bullets.elementAt(n)).hits(
											(Tank) towers.elementAt(p2))) {
										((Shell) bullets.elementAt(n)).life = 0;
										// A shielded tower loses shield only; damage beyond the
										// remaining shield is dropped (clamped at 0), not carried
										// over to barLength.
										if (((Tank) towers.elementAt(p2)).shield > 0) {
											((Tank) towers.elementAt(p2)).shield
													-= ((Shell) bullets.elementAt(n)).damage;
											if (((Tank) towers.elementAt(p2)).shield < 0) {
												((Tank) towers.elementAt(p2)).shield = 0;
											}
										} else {
											((Tank) towers.elementAt(p2)).barLength
													-= ((Shell) bullets.elementAt(n)).damage;
										}
									}
								}
							}
							// Player hit
							if (((Shell) bullets.elementAt(n)).hits(player)) {
								((Shell) bullets.elementAt(n)).life = 0;
								// The shield absorbs the hit before hit points are lost.
								if (player.shield > 0) {
									player.shield--;
								} else {
									player.barLength--;
								}
								((Shell) bullets.elementAt(n)).exploded = true;
							}
						}
					}
				}
			}
		}
		// Move enemy shells.
		if (bullets.size() != 0 && bullets != null) {
			for (int n = 0; n < bullets.size(); n++) {
				((Shell) bullets.elementAt(n)).advance();
			}
		}
		// Explosion for the first exploded enemy shell.
		if (bullets.size() != 0 && bullets != null) {
			for (int n = 0; n < bullets.size(); n++) {
				if (((Shell) bullets.elementAt(n)).exploded) {
					int[] blast = new int[4];
					blast[0] = ((Shell) bullets.elementAt(n)).posX + 25;
					blast[1] = ((Shell) bullets.elementAt(n)).posY;
					// Kind-2 shells explode 10 px higher.
					if (((Shell) bullets.elementAt(n)).kind == 2) {
						blast[1] -= 10;
					}
					blast[2] = 1;
					blast[3] = 4;
					explosions.addElement(blast);
					((Shell) bullets.elementAt(n)).life = 0;
					// Only the first exploded enemy shell becomes an explosion this tick. Later
					// ones keep their exploded flag and are handled on following ticks.
					break;
				}
			}
		}
		// Purge expired enemy shells.
		if (bullets.size() != 0 && bullets != null) {
			for (int n = 0; n < bullets.size(); n++) {
				if (((Shell) bullets.elementAt(n)).life <= 0) {
					bullets.removeElementAt(n);
					// Same index step-back as for the player shells, so no expired shell is
					// skipped.
					n--;
				}
			}
		}
		// Tile modification timers
		if (tileTimers != null && tileTimers.size() > 0) {
			for (int n = 0; n < tileTimers.size(); n++) {
				// Apply the tile change once the delay expires.
				if (((int[]) tileTimers.elementAt(n))[2] < 0) {
					map.setTile(((int[]) tileTimers.elementAt(n))[0],
							((int[]) tileTimers.elementAt(n))[1],
							((int[]) tileTimers.elementAt(n))[3],
							(byte) 0);
					tileTimers.removeElementAt(n);
					// Only one timer is applied per tick. The break also skips decrementing the
					// timers after it, so their countdown pauses for that tick.
					break;
				}
				((int[]) tileTimers.elementAt(n))[2]--;
			}
		}
		// HP<=0 enemy removal, explosion, award
		if (enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				if (((Tank) enemies.elementAt(n)).barLength <= 0) {
					int[] blast = new int[4];
					blast[0] = ((Tank) enemies.elementAt(n)).posX
							+ ((Tank) enemies.elementAt(n)).Tankwidth / 2;
					blast[1] = ((Tank) enemies.elementAt(n)).posY
							- ((Tank) enemies.elementAt(n)).Tankheigh / 2;
					blast[2] = 2;
					blast[3] = 4;
					explosions.addElement(blast);
					// Award depends on enemy type.
					switch (((Tank) enemies.elementAt(n)).type) {
						case 2:  GameScreen.gold += 200; break;
						case 4:  GameScreen.gold += 100; break;
						case 6:  GameScreen.gold += 300; break;
						case 7:  GameScreen.gold += 400; break;
						default: break;
					}
					// Remove the unit and bump the kill counter.
					enemies.removeElementAt(n);
					GameScreen.killCount++;
					// At most one enemy is removed per tick; the break also avoids continuing with
					// indices shifted by the removal.
					break;
				}
			}
		}
		// Destroyed towers
		if (towers != null && towers.size() > 0) {
			for (int n = 0; n < towers.size(); n++) {
				if (((Tank) towers.elementAt(n)).barLength <= 0) {
					int[] blast = new int[4];
					blast[0] = ((Tank) towers.elementAt(n)).posX
							+ ((Tank) towers.elementAt(n)).Tankwidth / 2;
					blast[1] = ((Tank) towers.elementAt(n)).posY
							- ((Tank) towers.elementAt(n)).Tankheigh / 2;
					blast[2] = 2;
					blast[3] = 4;
					explosions.addElement(blast);
					// Free the gate this tower occupied.
					if (((Tank) towers.elementAt(n)).gateIndex != -1) {
						// A value other than -1 is the gate index stored by placeTurret; clearing
						// it lets the gate take a new tower.
						gateTaken[((Tank) towers.elementAt(n)).gateIndex] = false;
					}
					towers.removeElementAt(n);
					// At most one tower is destroyed per tick, for the same reason as the enemy
					// removal above.
					break;
				}
			}
		}
		// Expire explosions
		if (explosions != null && explosions.size() > 0) {
			for (int n = 0; n < explosions.size(); n++) {
				// An explosion created with ticksLeft 4 lives four ticks and is removed on the
				// fifth, unless the periodic clear below drops it sooner.
				if (((int[]) explosions.elementAt(n))[3] > 0) {
					((int[]) explosions.elementAt(n))[3]--;
				} else {
					explosions.removeElementAt(n);
					n--;
				}
			}
		}
		// Clear all explosions every 11 ticks.
		cleanupCounter++;
		// The counter passes 10 on its eleventh increment, and then every explosion is dropped,
		// however many ticks it has left.
		if (cleanupCounter > 10) {
			explosions.removeAllElements();
			cleanupCounter = 0;
		}
		spawnTrail(player);
		if (enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				spawnTrail((Tank) enemies.elementAt(n));
			}
		}
		if (towers != null && towers.size() > 0) {
			for (int n = 0; n < towers.size(); n++) {
				spawnTrail((Tank) towers.elementAt(n));
			}
		}
		// Count down particle timers and remove expired particles.
		for (int n = 0; n < particles.size(); n++) {
			((int[]) particles.elementAt(n))[0]--;
			if (((int[]) particles.elementAt(n))[0] <= 0) {
				particles.removeElementAt(n);
				n--;
			}
		}
	}

	// -------------------------------------------------------------------------
	//  Particle & trail rendering
	// -------------------------------------------------------------------------

	/**
	 * Queues the track-trail particles. Each entry is
	 * {@code [age, frameBase, posX, posY]}; the sprite used depends on
	 * {@code age / 3}.
	 *
	 * @param g target graphics
	 */
	public final void drawParticles(Graphics g) {
		for (int n = 0; n < particles.size(); n++) {
			int b;
			// Lifetime 8 is decremented once in the same update before any draw, so drawn ages run
			// 7 to 1. Ages 7-6 give b=2 (trailSpriteA, frame base+0), 5-3 give b=1 (trailSpriteB,
			// base+2), and 2-1 give b=0 (trailSpriteC, base+4).
			switch (b = (((int[]) particles.elementAt(n))[0]) / 3) {
				case 0:
					game.trailSpriteC.frame = ((int[]) particles.elementAt(n))[1]
							+ (2 - b) * 2;
					queueSpriteDraw(game.trailSpriteC, -5, -5,
							((int[]) particles.elementAt(n))[2] + map.scrollX,
							((int[]) particles.elementAt(n))[3] + map.scrollY);
					break;
				case 1:
					game.trailSpriteB.frame = ((int[]) particles.elementAt(n))[1]
							+ (2 - b) * 2;
					queueSpriteDraw(game.trailSpriteB, -5, -5,
							((int[]) particles.elementAt(n))[2] + map.scrollX,
							((int[]) particles.elementAt(n))[3] + map.scrollY);
					break;
				case 2:
					game.trailSpriteA.frame = ((int[]) particles.elementAt(n))[1]
							+ (2 - b) * 2;
					queueSpriteDraw(game.trailSpriteA, -5, -5,
							((int[]) particles.elementAt(n))[2] + map.scrollX,
							((int[]) particles.elementAt(n))[3] + map.scrollY);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Emits a track-trail particle from a tank in state 2 every sixth call.
	 * Type-8 tanks leave no trail.
	 *
	 * @param tank unit to trail from
	 */
	public final void spawnTrail(Tank tank) {
		// Short-circuit order matters: trailCount is only incremented when the tank is in state 2
		// and not type 8. Every sixth qualifying call emits a particle, not every sixth call overall.
		if (tank.state != 2 || tank.type == 8 || (++tank.trailCount % 6 != 0)) {
			return;
		}
		int[] particle = new int[4];
		particle[0] = 8;   // particle lifetime
		particle[1] = tank.computeFacing();
		particle[2] = tank.posX + 25;
		// Directions 1 and 2 place the trail 3 px higher.
		if (tank.direction != 1 && tank.direction != 2) {
			particle[3] = tank.posY;
		} else {
			particle[3] = tank.posY - 3;
		}
		particles.addElement(particle);
	}

	/**
	 * Handles a shell hitting a tile: queues a tile change for layer-2 hits
	 * (unless the hit counted against the defense plot) and adds an explosion.
	 *
	 * @param shell      shell that hit
	 * @param index      index of the shell in its list (unused)
	 * @param layer      layer that was hit
	 * @param changeTile true to queue a tile change
	 */
	private void recordAction(Shell shell, int index, int layer, boolean changeTile) {
		shell.life = 0;
		int[] entry = new int[5];
		entry[0] = map.hitTile[0];
		entry[1] = map.hitTile[1];
		entry[2] = 3;
		entry[3] = layer;
		boolean counted = false;   // did the hit count against the defense plot?
		// The plot covers two adjacent columns, plotTiles[0] and the one after it, on the
		// same row. Hits there only count while the plot is guarded.
		if (layer == 2
				&& (map.hitTile[0] == plotTiles[0]
				|| map.hitTile[0] == plotTiles[0] + 1)
				&& map.hitTile[1] == plotTiles[1]
				&& defenseState[0] == 2) {
			counted = decrementAttack();
		}
		// A hit that counted against the plot leaves the tile unchanged.
		if (!counted && changeTile) {
			// The tile timer needs its own copy because entry is overwritten below and queued again
			// as an explosion entry; sharing the array would let the explosion countdown rewrite the
			// pending tile change.
			int[] tile = new int[entry.length];
			System.arraycopy(entry, 0, tile, 0, entry.length);
			tileTimers.addElement(tile);
		}
		entry[0] = map.tileToPixelX(map.hitTile[0], map.hitTile[1]) + 25;
		entry[1] = map.tileToPixelY(map.hitTile[0], map.hitTile[1]) + 15;
		entry[2] = 1;
		entry[3] = 4;
		explosions.addElement(entry);
	}

	// -------------------------------------------------------------------------
	//  Input forwarding
	// -------------------------------------------------------------------------

	/**
	 * Forwards the key event to {@link #player} and handles level-specific
	 * keyed actions: sounds, tower placement and capturing enemies.
	 */
	public final void onKeyPressed(int keyCode, int heldKeys) {
		if (player != null) {
			player.handleKey(keyCode, heldKeys);
		}
		if (keyCode == 32) {
			game.playMusic(5);
		}
		if (keyCode == 2) {
			game.playMusic(2);
		}
		// Tower placement.
		if (keyCode == 8) {
			placeTurret();
		}
		// Check enemies the player bumps into and capture them.
		if (heldKeys == 2 && enemies != null && enemies.size() > 0) {
			for (int n = 0; n < enemies.size(); n++) {
				player.bumpInto((Tank) enemies.elementAt(n));
				// A captured enemy adds one tower to the supply.
				if (((Tank) enemies.elementAt(n)).closeContact) {
					enemies.removeElementAt(n);
					n--;
					baseIndex++;
					// The tower supply is capped at 99.
					if (baseIndex > 99) baseIndex = 99;
				}
			}
			return;
		}
	}

	/**
	 * Returns pixel coordinates of all tiles matching {@code tileId} in
	 * {@code layer}, scanned from column 1 to columns-2, row 1 to rows-2.
	 *
	 * @param mapRef  map to scan
	 * @param layer   layer index to scan
	 * @param tileId  tile type to find
	 * @return {@code [x, y]} pixel coordinates of each match
	 */
	public final int[][] findCells(TileMap mapRef, int layer, int tileId) {
		// At most 30 matches fit in this buffer; a 31st match throws
		// ArrayIndexOutOfBoundsException. Border columns and rows are never scanned.
		int[][] tiles = new int[30][2];
		int count = 0;
		int columns = mapRef.columns;
		int rows    = mapRef.rows;
		for (int col = 1; col < columns - 1; col++) {
			for (int row = 1; row < rows - 1; row++) {
				// Tile match: record the tile coordinates.
				if (mapRef.layers[layer][col][row] == tileId) {
					tiles[count][0] = col;
					tiles[count][1] = row;
					count++;
				}
			}
		}
		// Convert collected tile coordinates to pixel-space pairs.
		int[][] result = new int[count][2];
		for (int e = 0; e < count; e++) {
			result[e][0] = map.tileToPixelX(tiles[e][0], tiles[e][1]);
			result[e][1] = map.tileToPixelY(tiles[e][0], tiles[e][1]);
		}
		return result;
	}

	/**
	 * Creates a paused unit of the given type at the given pixel position.
	 *
	 * @param x      spawn X pixel
	 * @param y      spawn Y pixel
	 * @param type   unit type id
	 * @return new Tank
	 */
	private Tank createUnit(int x, int y, int type) {
		Tank unit = new Tank(map, type, x, y, game.iconSprite);
		// Paused units start inactive.
		unit.paused = true;
		return unit;
	}

	/**
	 * Spawns an enemy at a random location from {@code locations}, unless the
	 * player occupies that tile.
	 *
	 * @return new Tank or null if the spawn tile is blocked
	 */
	private Tank spawnEnemy(
			int[][] locations, int intervalListId) {
		// locations must be non-empty; a zero length makes the modulo throw ArithmeticException.
		int idx = Math.abs(random.nextInt()) % locations.length;
		int srcX = locations[idx][0];
		int srcY = locations[idx][1];
		if (player.getTopCol()
				== TileMap.backLevel(
						map.scrollX, map.scrollY,
						map.scrollX + srcX, map.scrollY + srcY)) {
			if (player.getTopRow()
					== TileMap.frontLevel(
							map.scrollX, map.scrollY,
							map.scrollX + srcX, map.scrollY + srcY)) {
				// Null is returned when the chosen spawn tile is the player's tile, so callers
				// must check for null.
				return null;
			}
		}
		Tank enemy = new Tank(map, 4, srcX, srcY, game.tankSpriteBack);
		enemy.paused = true;
		return enemy;
	}

	/**
	 * Queues a sub-image blit for later rendering, sorted by its bottom edge.
	 *
	 * @param image  source image
	 * @param srcX   source X within the image
	 * @param srcY   source Y within the image
	 * @param width  region width
	 * @param height region height
	 * @param x      screen X position
	 * @param y      screen Y position
	 * @param relative -1 when x and y are map coordinates (see SceneSprite)
	 */
	public static final void queueImageDraw(Image image, int srcX, int srcY,
			int width, int height, int x, int y, int relative) {
		int a = 0;
		for (; a < drawQueue.size(); a++) {
			// Entries are inserted before the first entry with a larger bottom edge. Equal bottoms
			// go after existing entries, so among ties the later call is drawn on top.
			if (y + height < ((SceneSprite) drawQueue.elementAt(a)).getBottom()) {
				drawQueue.insertElementAt(
						new SceneSprite(image, srcX, srcY, width, height, x, y, relative), a);
				break;
			}
		}
		// No queued entry lies lower, so the new one is drawn last.
		if (a == drawQueue.size()) {
			drawQueue.addElement(
					new SceneSprite(image, srcX, srcY, width, height, x, y, relative));
		}
	}

	/**
	 * Places a Sprite into the depth-sorted draw queue.
	 *
	 * @param anim     sprite to queue
	 * @param offsetX  X offset
	 * @param offsetY  Y offset
	 * @param x        screen X position
	 * @param y        screen Y position
	 */
	public static final void queueSpriteDraw(Sprite anim, int offsetX, int offsetY,
			int x, int y) {
		// Sorted insertion into the draw queue by bottom row.
		int a = 0;
		for (; a < drawQueue.size(); a++) {
			if (y + offsetY < ((SceneSprite) drawQueue.elementAt(a)).getBottom()) {
				drawQueue.insertElementAt(
						new SceneSprite(anim, x, y, offsetX, offsetY), a);
				break;
			}
		}
		if (a == drawQueue.size()) {
			drawQueue.addElement(new SceneSprite(anim, x, y, offsetX, offsetY));
		}
	}

	/**
	 * Places a tower on a free gate next to the player; otherwise places
	 * towers on the free cells around the player.
	 */
	public final void placeTurret() {
		boolean atGate = false;
		boolean placed = false;
		int neighbour = 0;   // index of the gate neighbour we found
		// Check whether the player stands next to a gate.
		for (neighbour = 0; neighbour < gateNeighbourCols.length; neighbour++) {
			// The player has to stand exactly on one of the four orthogonal neighbours of a gate.
			if (player.getBaseCol() != gateNeighbourCols[neighbour]
					|| player.getBaseRow() != gateNeighbourRows[neighbour]) {
				continue;
			}
			atGate = true;
			break;
		}
		// gateNeighbourCols and gateNeighbourRows hold four neighbours per gate, so neighbour / 4 is
		// the gate index; neighbour 9 belongs to gate 2. When no neighbour matched, neighbour equals
		// gateNeighbourCols.length, but the short-circuit keeps gateTaken from being indexed with it.
		if (atGate && !gateTaken[neighbour / 4]) {
			if (baseIndex >= 1) {
				// Mark the gate as occupied and use up one tower.
				gateTaken[neighbour / 4] = true;
				baseIndex--;
				Tank t = new Tank(map, 6,
						map.tileToPixelX(gateCells[neighbour / 4 * 2],
								gateCells[neighbour / 4 * 2 + 1] + 1) + 25,
						map.tileToPixelY(gateCells[neighbour / 4 * 2],
								gateCells[neighbour / 4 * 2 + 1] + 1) + 15,
						game.tankSprite);
				// Stores the gate index so destroying the tower frees this gate again.
				t.gateIndex = neighbour / 4;
				// The shield: enemy shells wear it down before barLength, so a gate
				// tower absorbs 20 points of damage first.
				t.shield = 20;
				t.paused = true;
				t.aiEnabled = false;
				towers.addElement(t);
				placed = true;
			}
		}
		if (!placed) {
			// Columns of the four cells around the player.
			int[] cellCols = new int[]{ player.getBaseCol() - 1, player.getBaseCol(),
					player.getBaseCol(), player.getBaseCol() + 1 };
			// Corresponding rows for the four cells.
			int[] cellRows = new int[]{ player.getBaseRow(), player.getBaseRow() - 1,
					player.getBaseRow() + 1, player.getBaseRow() };
			int[] blockedTile = new int[]{ -1 };
			for (int i = 0; i < 4; i++) {
				// Cells for which canMoveTo reports true are struck out with -1 and get no tower.
				// The -1 sentinel also excludes a neighbour that falls at column or row -1.
				if (map.canMoveTo(1,
						map.tileToPixelX(cellCols[i], cellRows[i]) - map.scrollX,
						map.tileToPixelY(cellCols[i], cellRows[i]) - map.scrollY,
						0, 0, blockedTile)) {
					cellCols[i] = -1;
					cellRows[i] = -1;
				}
			}
			// With towers left, remove the existing towers that can fire.
			if (baseIndex > 0) {
				// Before new towers are placed, every tower with aiEnabled set is removed, but only
				// while the supply is not empty. Gate towers are created with aiEnabled false, so
				// they survive this sweep.
				for (int x = 0; x < towers.size(); x++) {
					if (((Tank) towers.elementAt(x)).aiEnabled) {
						towers.removeElementAt(x);
						x--;
					}
				}
			}
			// One tower per usable cell while the supply lasts.
			for (int i = 0; i < 4; i++) {
				if (cellCols[i] != -1
						&& cellRows[i] != -1
						&& baseIndex > 0) {
					Tank t = new Tank(map, 4,
							map.tileToPixelX(cellCols[i], cellRows[i] + 1) + 25,
							map.tileToPixelY(cellCols[i], cellRows[i] + 1) + 13,
							game.tankSprite);
					t.paused = true;
					towers.addElement(t);
					baseIndex--;
				}
			}
			return;
		}
	}

	/**
	 * Spawns one enemy if fewer than 10 enemies other than types 6 and 7 are
	 * present.
	 */
	public final void spawnWave() {
		int count = 0;
		// Count enemies, excluding types 6 and 7.
		for (int n = 0; n < enemies.size(); n++) {
			if (((Tank) enemies.elementAt(n)).type != 6
					&& ((Tank) enemies.elementAt(n)).type != 7) {
				count++;
			}
		}
		if (count < 10) {
			Tank enemy = spawnEnemy(spawnLocs, 1);
			if (enemy != null) {
				enemies.addElement(enemy);
			}
		}
	}

	// -------------------------------------------------------------------------
	//  Minimap panel
	// -------------------------------------------------------------------------

	/**
	 * Renders a 128x128 scaled minimap panel at the screen origin, showing the
	 * map layers, enemies, towers and a blinking player position.
	 *
	 * @param g target graphics
	 */
	public final void drawMinimap(Graphics g) {
		// The clip keeps the minimap inside its 128x128 square.
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0x9933);         // layer-1 tiles in green
		for (int i = 0; i < map.layers[1].length; i++) {
			for (int j = 0; j < map.layers[1][i].length; j++) {
				if (map.layers[1][i][j] != 0) {
					// The scale uses integer division. With 40 columns, 128 / 40 = 3, so column 39
					// lands at x = 3 * 39 + 10 = 127, the last pixel inside the clip.
					g.fillRect(128 / map.layers[1].length * i + 10,
							128 / map.layers[1][i].length * j + 10,
							2, 2);
				}
			}
		}
		// Layer-2 tiles in bright green, except tiles 18 and 19.
		g.setColor(0);
		for (int i = 0; i < map.layers[2].length; i++) {
			for (int j = 0; j < map.layers[2][i].length; j++) {
				if (map.layers[2][i][j] != 0) {
					switch (map.layers[2][i][j]) {
						case 18:
						case 19:
							g.setColor(0);
							break;
						default:
							g.setColor(0xFF00);
							break;
					}
					if (map.layers[2][i][j] != 18
							&& map.layers[2][i][j] != 19) {
						g.fillRect(128 / map.layers[2].length  * i + 10,
								   128 / map.layers[2][i].length * j + 10,
								   2, 2);
					}
				}
			}
		}
		g.setColor(0xFF00CC);
		// Layer-3 tile-type colour switch
		for (int i = 0; i < map.layers[3].length; i++) {
			for (int j = 0; j < map.layers[3][i].length; j++) {
				// The colour is reset per cell, so layer-3 types other than 7, 16, 17 and 20 are
				// drawn in black, the background colour.
				g.setColor(0);
				if (map.layers[3][i][j] != 0) {
					switch (map.layers[3][i][j]) {
						case 7:
						case 20:
							g.setColor(0xFF0000);
							break;
						case 16:   // gate cell
							g.setColor(0xF0F0F0);
							break;
						case 17:
							g.setColor(0x9900FF);
							break;
						default:
							break;
					}
					g.fillRect(128 / map.layers[3].length  * i + 10,
							128 / map.layers[3][i].length * j + 10,
							2, 2);
				}
			}
		}
		// Enemies in magenta; towers in dark red.
		g.setColor(0xCC00CC);
		if (enemies != null && enemies.size() > 0) {
			for (int x = 0; x < enemies.size(); x++) {
				g.fillRect(
						128 / map.columns
								* ((Tank) enemies.elementAt(x)).getBaseCol() + 10,
						128 / map.rows
								* ((Tank) enemies.elementAt(x)).getBaseRow() + 10,
						2, 2);
			}
		}
		g.setColor(0x990000);
		if (towers != null && towers.size() > 0) {
			for (int x = 0; x < towers.size(); x++) {
				g.fillRect(128 / map.columns
								* ((Tank) towers.elementAt(x)).getBaseCol() + 10,
						 128 / map.rows
								* ((Tank) towers.elementAt(x)).getBaseRow() + 10,
						 2, 2);
			}
		}
		// Player position in red.
		g.setColor(0xFF0000);
		// Blink the player indicator (visible on frames 4-9 of 10).
		flashFrame = ++flashFrame % 10;
		// flashFrame cycles 1 to 9, then 0, so the marker is shown for six frames and hidden for
		// four.
		if (flashFrame > 3) {
			g.fillRect(128 / map.columns * player.getBaseCol() + 10,
					128 / map.rows * player.getBaseRow() + 10,
					2, 2);
		}
	}
}
