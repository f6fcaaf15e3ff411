import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels 1 to 3: each loads whole, levels 2 and 3 end where their scripts say; the gate, the bridge and the goal work. */
public class EarlyLevelsTest extends GameTest {

    /** The kinds of the scene objects in order, and the sum of the pickups' values. */
    static String scene() {
        int value = 0;
        // Scene objects end at the first null entry.
        for (int i = 0; GameScreen.sceneObjects[i] != null; i++) {
            // Only kind 13 adds its count; other kinds add nothing.
            value += GameScreen.sceneObjects[i].kind == 13 ? GameScreen.sceneObjects[i].count : 0;
        }
        return sceneKinds() + " = " + value;
    }

    static void loaded(int cols, int type, int target, int zones, String scene) {
        assertEquals(cols, GameScreen.mapColumns);
        assertEquals(type, GameEngine.levelType);
        assertEquals(target, GameEngine.levelGoal);
        assertEquals(zones, ((Integer) field(GameScreen.class, "textCount")).intValue());
        assertEquals(scene, scene());
    }

    static void endsIn(int next) {
        waitState(27);
        assertEquals(next, GameScreen.levelNumber);
    }

    static void put(Actor player, int x, int y) {
        // The move is made while holding the MIDlet's lock, so it falls between two frames.
        synchronized (GameEngine.midlet) {
            player.setPosition(x, y);
        }
    }

    @Test
    public void levelOneLoadsWhole() {
        playLevel(1);
        assertNotNull(GameScreen.playerWalker);
        loaded(44, 0, 0, 7, "13 13 13 13 13 13 13 13 13 4 4 4 21 = 60");
        // 15 tiles of 16 pixels is 240.
        assertEquals(15 * 16, GameScreen.sceneObjects[9].rangeX);
    }

    /** The pan shows the gate; two throws from the light patch open it. */
    @Test
    public void levelOneGateOpensAfterTwoThrows() {
        playLevel(1);
        enterZone("= 4");
        waitDialog();
        assertEquals(440 - 88, GameScreen.cameraX);
        key(FIRE);
        closeDialog();
        final Actor gate = GameScreen.sceneObjects[12];
        // This is the middle of tile 22, 3, which is 360, 56.
        put(GameScreen.playerWalker, 22 * 16 + 8, 3 * 16 + 8);
        for (int i = 1; i <= 2; i++) {
            key(FIRE);
            final int step = i;
            waitUntil("gate step " + i, new Until() {
                boolean met() {
                    // This also waits for the shot to be gone, because the walker cannot throw
                    // while a shot is still active.
                    return gate.animIndex == step && !GameScreen.specialActor.active;
                }
            });
        }
    }

    @Test
    public void levelTwoLeadsToLevelThree() {
        playLevel(2);
        assertNotNull(GameScreen.playerVehicle);
        assertEquals(1, ((Integer) field(GameScreen.class, "themeKind")).intValue());
        loaded(36, 0, 0, 7, "13 13 13 13 13 4 4 10 31 25 27 26 28 30 29 = 35");
        enterZone(";");
        endsIn(3);
    }

    /** Facing right on the bridge, fire flips the vehicle over the log (twice: the first lands on it). */
    @Test
    public void levelTwoBridgeFlipsOverTheLog() {
        playLevel(2);
        final Actor vehicle = GameScreen.playerVehicle;
        // This is the middle of tile 15, 2, which is 248, 40.
        put(vehicle, 15 * 16 + 8, 2 * 16 + 8);
        for (int i = 0; i < 2; i++) {
            key(FIRE);
            waitUntil("the flip", new Until() {
                boolean met() {
                    return vehicle.state != 2;
                }
            });
        }
        // x - 6 is at or past 272, the left edge of tile column 17.
        assertTrue(vehicle.x - 6 >= 17 * 16);
        // These are still the six lives that playLevel gave, so the flips cost none.
        assertEquals(6, GameScreen.lives);
    }

    /** The goal's W zone says "not yet" and walks the walker back, stays armed, and ends the level at the target. */
    @Test
    public void levelThreeGoalWaitsForTheTarget() {
        playLevel(3);
        assertNotNull(GameScreen.playerWalker);
        assertEquals(2, ((int[]) field(GameScreen.class, "tileSetOrder")).length);
        loaded(44, 1, 70, 6, "13 13 13 13 13 13 13 13 13 14 32 22 13 13 13 13 13 4 35 = 115");
        enterZone("W");
        closeDialog();
        waitUntil("the walk back", new Until() {
            boolean met() {
                return GameScreen.scriptMode == 0 && GameScreen.playerWalker.x == 600;
            }
        });
        synchronized (GameEngine.midlet) {
            // Progress is raised to the level's target of 70 between frames, so the same zone now
            // ends the level.
            GameScreen.progress = 70;
        }
        enterZone("W");
        closeDialog();
        endsIn(4);
    }
}
