import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameTest {

    /** Sound and vibration toggle; vibration is saved in record 0 and read back at the next start. */
    @Test
    public void togglesAndSavesVibration() {
        toMenu();
        key(DOWN);
        key(FIRE);
        waitState(41);
        // The first row is sound, on by default. The second is vibration, off by default.
        assertTrue(GameEngine.soundEnabled);
        key(FIRE);
        assertFalse(GameEngine.soundEnabled);
        assertFalse(GameEngine.vibrateEnabled);
        key(DOWN);
        key(FIRE);
        assertTrue(GameEngine.vibrateEnabled);
        // Turning vibration on writes 1 to byte 0 of record 0 at once.
        assertEquals(1, GameEngine.readRecord(0, 1)[0]);
        Emulator.restart("vibrationIsReadBack");
    }

    public void vibrationIsReadBack() {
        waitState(14);
        assertTrue(GameEngine.vibrateEnabled);
    }

    /** Options opened from the pause menu return to it. */
    @Test
    public void returnsToPauseMenu() {
        newGame();
        // In play the right soft key opens the pause menu (29), whose second row is Options.
        key(SOFT_RIGHT);
        waitState(29);
        key(DOWN);
        key(FIRE);
        waitState(41);
        key(SOFT_RIGHT);
        waitState(29);
    }
}
