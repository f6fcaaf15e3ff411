import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest extends GameTest {

    /** A level's end script saves the progress in record 1 and loads the next level. */
    @Test
    public void completedLevelSavesAndLoadsTheNext() {
        newGame();
        // The level's end zone; its script saves progress and loads the next level.
        enterZone(";");
        waitState(27);
        assertEquals(2, GameScreen.levelNumber);
        // Record 1 keeps the finished level's number in byte 0 and the bar's maximum units in byte
        // 3.
        byte[] saved = GameEngine.readRecord(1, 1);
        assertEquals(1, saved[0]);
        assertEquals(GameScreen.barMaxUnits, saved[3]);
        playLoadedLevel();
        assertEquals(1, GameScreen.highestLevel);
    }

    /** A failed level asks "try again?": the left soft key reloads it from its checkpoint. */
    @Test
    public void failedLevelRetries() {
        newGame();
        // Direct changes to game state are made under the MIDlet's monitor, the same lock the
        // game's frames wait on (see the idle-threshold test).
        synchronized (GameEngine.midlet) {
            GameScreen.lives = 2;
            GameScreen.triggerFailure();
        }
        waitUntil("the question", new Until() {
            boolean met() {
                return GameScreen.menuActive;
            }
        });
        key(SOFT_LEFT);
        playLoadedLevel();
        assertEquals(1, GameScreen.levelNumber);
        // The lives were lowered to 2, so a retry restores the full six.
        assertEquals(6, GameScreen.lives);
    }

    /** The right soft key on "try again?" leaves the level for the menu. */
    @Test
    public void failedLevelQuitsToMenu() {
        newGame();
        synchronized (GameEngine.midlet) {
            GameScreen.triggerFailure();
        }
        waitUntil("the question", new Until() {
            boolean met() {
                return GameScreen.menuActive;
            }
        });
        key(SOFT_RIGHT);
        waitState(18);
        assertTrue(GameScreen.activeActors == null);
    }
}
