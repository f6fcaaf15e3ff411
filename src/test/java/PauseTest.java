import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest extends GameTest {

    /** The right soft key pauses play; Resume goes back to it, Main menu leaves the level. */
    @Test
    public void pausesResumesAndQuits() {
        newGame();
        key(SOFT_RIGHT);
        waitState(29);
        key(FIRE);
        // Resume returns to play (101). The sleep lets play run before the next pause.
        waitState(101);
        Emulator.sleep(300);
        key(SOFT_RIGHT);
        waitState(29);
        // From Resume, past Options, to Main menu.
        keys(new int[] {DOWN, DOWN});
        key(FIRE);
        waitState(18);
        assertNull(GameScreen.activeActors);
    }

    /** A phone call (the canvas hidden) pauses the game; it comes back into the pause menu. */
    @Test
    public void hidingTheCanvasPauses() {
        newGame();
        // Hidden and shown again, as a phone call does; play must come back in the pause menu, not
        // running.
        GameEngine.canvas.hideNotify();
        GameEngine.canvas.showNotify();
        waitState(29);
    }
}
