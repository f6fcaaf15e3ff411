/*
 * Tests the walker on level 1 by searching the loaded map for fitting tiles rather than using
 * fixed coordinates. The walker or another actor is placed there under the lock on
 * GameEngine.midlet; the test then holds or taps keys and polls the walker's state, lives and
 * script fields. A tile (col, row) becomes the pixel point col * 16 + 8, row * 16 + 8, the centre
 * of a 16-pixel tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The walking player on level 1, driven by the phone's keys. */
public class WalkerTest extends GameTest {

    /**
     * Read from GameScreen on every call, so it always gives the walker the level has at that
     * moment.
     */
    private static PlayerWalker walker() {
        return GameScreen.playerWalker;
    }

    /** The first tile (col, row) from which the tiles to its right and left, and above, are open for the given run. */
    private static int[] openTile(int left, int right, boolean spikes) {
        // The first and last rows and columns are never chosen, so row - 1 and every tile of the
        // run stay on the map: c runs from col - left to col + right.
        for (int row = 1; row < GameScreen.mapRows - 1; row++) {
            for (int col = left + 1; col < GameScreen.mapColumns - right - 1; col++) {
                // With spikes true the centre tile must be a spike tile, with false it must not
                // be; the other tiles of the run must never be spikes.
                boolean open = spikes == GameScreen.isSpikeTile(col, row);
                for (int c = col - left; c <= col + right && open; c++) {
                    // Each tile of the run and the tile above it must be walkable and not water;
                    // the loop stops at the first tile that fails.
                    open = GameScreen.isWalkable(true, c, row) && GameScreen.isWalkable(true, c, row - 1)
                            && !GameScreen.isWaterTile(c, row) && (c == col || !GameScreen.isSpikeTile(c, row));
                }
                if (open) {
                    return new int[] {col, row};
                }
            }
        }
        // An AssertionError fails the calling test with this message when no tile matches.
        throw new AssertionError("no such place on the map");
    }

    /**
     * Moves the actor while holding the lock on GameEngine.midlet, as every direct change to game
     * objects in these tests does.
     */
    private static void place(Actor actor, int x, int y) {
        synchronized (GameEngine.midlet) {
            actor.setPosition(x, y);
        }
    }

    /** Held keys walk the walker; a wall stops it. */
    @Test
    public void walksUntilAWall() {
        playLevel(1);
        noScripts();
        int col = 0;
        int row = 0;
        int wall = 0;
        // Finds the first run of walkable, dry, spike-free tiles, starting two columns left of
        // col, that ends at an unwalkable tile; that tile's left edge c * 16 is the wall. Both
        // loop increments run once more after the match, so col and row end one past it.
        for (row = 1; wall == 0; row++) {
            for (col = 3; col < GameScreen.mapColumns - 6 && wall == 0; col++) {
                int c = col - 2;
                while (c < col + 6 && GameScreen.isWalkable(true, c, row) && !GameScreen.isWaterTile(c, row) && !GameScreen.isSpikeTile(c, row)) {
                    c++;
                }
                // c > col means the tiles from col - 2 through col are open; a run that reaches
                // col + 6 on walkable ground gives no wall.
                if (c > col && !GameScreen.isWalkable(true, c, row)) {
                    wall = c * 16;
                }
            }
        }
        // Undoes the extra increment: if col is 5 after the loop, the start tile is 4 and x = 4 *
        // 16 + 8 = 72.
        final int start = (col - 1) * 16 + 8;
        place(walker(), start, (row - 1) * 16 + 8);
        Emulator.press(LEFT);
        waitUntil("the walker to walk left", new Until() {
            boolean met() {
                return walker().x < start - 8;
            }
        });
        Emulator.release(LEFT);
        Emulator.press(RIGHT);
        // RIGHT is held for 2.5 s; then the walker's right edge, x plus half its box width, must
        // be at the wall and x within 16 pixels of it.
        Emulator.sleep(2500);
        Emulator.release(RIGHT);
        assertEquals(1, walker().direction);
        assertTrue(walker().x + walker().boxWidth / 2 <= wall && walker().x > wall - 16);
    }

    /** Fire throws the projectile the way the walker faces; its impact stuns a patrolling enemy. */
    @Test
    public void throwStunsAnEnemy() {
        playLevel(1);
        noScripts();
        Actor enemy = null;
        for (int i = 0; enemy == null; i++) {
            if (GameScreen.sceneObjects[i].kind == 4) {
                enemy = GameScreen.sceneObjects[i];
            }
        }
        // Needs the walker's tile and the six tiles to its right open, enough room for the 70
        // pixels to the enemy.
        int[] tile = openTile(0, 6, false);
        synchronized (GameEngine.midlet) {
            enemy.speedDivisor = 100000;
            // The enemy goes 70 pixels right of the walker and 14 pixels higher, facing the throw
            // made with direction 1.
            enemy.setPosition(tile[0] * 16 + 8 + 70, tile[1] * 16 - 6);
            walker().setPosition(tile[0] * 16 + 8, tile[1] * 16 + 8);
            walker().direction = 1;
        }
        key(FIRE);
        // The projectile is already active when key returns.
        assertTrue(GameScreen.specialActor.active);
        final Actor stunned = enemy;
        waitUntil("the enemy to be stunned", new Until() {
            boolean met() {
                return stunned.state == 6 && stunned.animIndex == 27;
            }
        });
        waitUntil("the projectile to end", new Until() {
            boolean met() {
                return !GameScreen.specialActor.active;
            }
        });
    }

    /** Walking into a text zone runs its script. */
    @Test
    public void walkingIntoAZoneRunsItsScript() {
        playLevel(1);
        String[] scripts = (String[]) field(GameScreen.class, "textMessages");
        int[] zoneX = (int[]) field(GameScreen.class, "textX");
        int[] zoneY = (int[]) field(GameScreen.class, "textY");
        int[] zoneHeight = (int[]) field(GameScreen.class, "textHeight");
        int zone = 0;
        // Takes the first zone whose script starts with "3 " and whose point 10 pixels left of it,
        // at half the zone's height, is walkable.
        while (!scripts[zone].startsWith("3 ") || !GameScreen.isWalkable(false, zoneX[zone] - 10, zoneY[zone] + zoneHeight[zone] / 2)) {
            zone++;
        }
        // The walker starts 10 pixels short of the zone, so holding RIGHT walks it in.
        place(walker(), zoneX[zone] - 10, zoneY[zone] + zoneHeight[zone] / 2);
        assertEquals(0, GameScreen.scriptMode);
        Emulator.press(RIGHT);
        waitUntil("the zone's dialog", new Until() {
            boolean met() {
                return GameScreen.dialogVisible;
            }
        });
        Emulator.release(RIGHT);
        // A script that has run has its slot in textMessages set to null, which this checks by
        // reference.
        assertTrue(scripts[zone] == null);
    }

    /** Spikes take one life, and no more until the hurt walker's cooldown has run out. */
    @Test
    public void spikesHurtOncePerCooldown() {
        playLevel(1);
        noScripts();
        // With left and right both 0, this asks for a single spike tile with an open tile above
        // it.
        int[] tile = openTile(0, 0, true);
        final int lives = GameScreen.lives;
        place(walker(), tile[0] * 16 + 8, tile[1] * 16 + 8);
        waitUntil("a life lost", new Until() {
            boolean met() {
                return GameScreen.lives == lives - 1;
            }
        });
        assertEquals(6, walker().state);
        // 600 ms later the walker has not left the spikes, yet only one life may be gone; the next
        // loss shows that the cooldown ran out.
        Emulator.sleep(600);
        assertEquals(lives - 1, GameScreen.lives);
        waitUntil("the next life lost", new Until() {
            boolean met() {
                return GameScreen.lives == lives - 2;
            }
        });
    }

    /** Losing the last life plays the walker's failure and then asks "try again?". */
    @Test
    public void lastLifeEndsInTheQuestion() {
        playLevel(1);
        noScripts();
        int[] tile = openTile(0, 0, true);
        synchronized (GameEngine.midlet) {
            // With one life left, the first touch of the spikes is the last one.
            GameScreen.lives = 1;
            walker().setPosition(tile[0] * 16 + 8, tile[1] * 16 + 8);
        }
        waitUntil("the question", new Until() {
            boolean met() {
                return GameScreen.menuActive;
            }
        });
        assertEquals(9, walker().state);
        assertEquals(21, walker().animIndex);
    }

    /** Caught by a kind-31 trap, the walker breaks free after five fire presses. */
    @Test
    public void firePressesBreakAKind31Hold() {
        playLevel(1);
        // A kind-31 actor built in the test: its tile group is loaded and it is placed on the
        // walker, in the first free slot of sceneObjects.
        Actor trap = new Actor(31);
        synchronized (GameEngine.midlet) {
            GameEngine.loadTileGroup(31, 0);
            trap.setPosition(walker().x, walker().y);
            trap.setAnimation(0, true, 0);
            trap.state = 0;
            int slot = 0;
            // The scan has no upper bound, so sceneObjects must hold a null slot.
            while (GameScreen.sceneObjects[slot] != null) {
                slot++;
            }
            GameScreen.sceneObjects[slot] = trap;
        }
        waitUntil("the walker to be caught", new Until() {
            boolean met() {
                return walker().state == 10;
            }
        });
        assertEquals(25, walker().animIndex);
        // Four presses leave the walker held in state 10; the fifth frees it into state 0 with a
        // cooldown running.
        keys(new int[] {FIRE, FIRE, FIRE, FIRE});
        assertEquals(10, walker().state);
        key(FIRE);
        assertEquals(0, walker().state);
        assertTrue(walker().cooldown > 0);
    }
}
