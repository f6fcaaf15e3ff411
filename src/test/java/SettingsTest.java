import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the JAD's Glu- attributes change. */
public class SettingsTest extends GameTest {

    /** The soft keys are the codes the JAD names, and reversed they swap sides. */
    @Test
    @Jad({"Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22", "Glu-Softkey-Reverse: true"})
    public void softKeysFollowTheirCodes() {
        toMenu();
        // -22 is the JAD's right code, but reversed it acts as the left soft key and starts a
        // game.
        key(-22);
        playLoadedLevel();
        // The default right code no longer pauses; play stays in 101.
        key(SOFT_RIGHT);
        assertEquals(101, GameStateManager.currentState);
        key(-21);
        waitState(29);
    }

    /** With cheats on: 1-3-7-9 in the menu opens the levels, # then makes the player invulnerable,
     * 1-3-7-9 in play skips the level and * shows the ending, which leads back to the menu. */
    @Test
    @Jad("Glu-Cheats-Enable: true")
    public void cheatCodes() {
        toMenu();
        keys(new int[] {'1', '3', '7', '9'});
        // The menu cheat unlocks up to level 8, but FIRE still starts level 1.
        assertEquals(8, GameScreen.highestLevel);
        key(FIRE);
        playLoadedLevel();
        assertEquals(1, GameScreen.levelNumber);
        key(POUND);
        assertTrue(GameEngine.godMode);
        int lives = GameScreen.lives;
        synchronized (GameEngine.midlet) {
            GameScreen.hurtPlayer();
            GameScreen.triggerFailure();
        }
        // In god mode neither the hurt nor the failure has any effect.
        assertEquals(lives, GameScreen.lives);
        assertFalse(GameScreen.transitionActive);
        keys(new int[] {'1', '3', '7', '9'});
        playLoadedLevel();
        assertEquals(2, GameScreen.levelNumber);
        key(STAR);
        assertTrue(GameScreen.cutsceneActive);
        key(FIRE);
        waitState(18);
    }

    /** A demo plays up to its game limit: the next level, reached by the level's end or by the skip cheat,
     * shows the upgrade screen instead, and the game goes on from there. */
    @Test
    @Jad({"Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy", "Glu-Demo-Game-Limit: 1", "Glu-Cheats-Enable: true"})
    public void demoStopsAtItsLimit() {
        newGame();
        enterZone(";");
        waitState(43);
        // In a demo, finishing level 1 leaves highestLevel at 0, and the upgrade screen (43) shows
        // instead of level 2.
        assertEquals(0, GameScreen.highestLevel);
        key(SOFT_RIGHT);
        waitState(18);
        key(FIRE);
        playLoadedLevel();
        // The skip cheat meets the same limit.
        keys(new int[] {'1', '3', '7', '9'});
        waitState(43);
        key(SOFT_RIGHT);
        waitState(18);
    }

    /** "multi" asks for the language first. */
    @Test
    @Jad("Glu-Locale: multi")
    public void multiLocaleAsksForTheLanguage() {
        waitState(4);
        // -1 until a language is picked. The first language is index 0.
        assertEquals(-1, GameEngine.localeIndex);
        Emulator.sleep(300);
        key(FIRE);
        waitState(14);
        assertEquals(0, GameEngine.localeIndex);
        assertEquals("Press any key", GameEngine.getString(570360189));
    }

    /** A frame that comes later than the idle threshold pauses play. */
    @Test
    @Jad("Glu-Idle-Threshold: 500")
    public void idleThresholdPauses() {
        newGame();
        Emulator.sleep(300);
        // Frames still arrive within 500 here, so play goes on.
        assertEquals(101, GameStateManager.currentState);
        synchronized (GameEngine.midlet) {
            // Holding the MIDlet's monitor for 800, past the 500 threshold, delays the next frame,
            // which then pauses play.
            Emulator.sleep(800);
        }
        waitState(29);
    }
}
