import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest extends GameTest {

    /** New game loads level 1 with six lives and no score, step by step, then says "ready" and plays. */
    @Test
    public void loadsLevelOne() {
        toMenu();
        key(FIRE);
        waitState(27);
        assertEquals(1, GameScreen.levelNumber);
        waitUntil("loading to advance", new Until() {
            boolean met() {
                // More than one step means loading advances in steps rather than all at once.
                return GameScreen.stepIndex > 1;
            }
        });
        playLoadedLevel();
        assertEquals(6, GameScreen.lives);
        assertEquals(6, GameScreen.barMaxUnits);
        assertEquals(0, GameScreen.score);
        // Level 1 may start the player on foot or in the vehicle; either one must exist.
        assertNotNull(GameScreen.playerWalker != null ? GameScreen.playerWalker : GameScreen.playerVehicle);
    }

    /** Continue starts the level after the saved one, with the saved lives and score. */
    @Test
    public void continueStartsFromRecordOne() {
        waitState(14);
        // Byte 0 is the last finished level, byte 3 the lives, and byte 4 the score. Continue then
        // starts level 3.
        GameEngine.writeRecord(1, 1, new byte[] {2, 0, 0, 4, 37});
        // The follow-up method has no @Test, so it runs only through this restart, in a fresh
        // MIDlet.
        Emulator.restart("continueFromTheRecord");
    }

    public void continueFromTheRecord() {
        toMenu();
        // With a saved level, Continue is one UP from where the cursor starts.
        key(UP);
        key(FIRE);
        playLoadedLevel();
        assertEquals(3, GameScreen.levelNumber);
        assertEquals(4, GameScreen.lives);
        assertEquals(37, GameScreen.score);
    }
}
