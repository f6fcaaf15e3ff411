import static org.junit.Assert.fail;

import org.junit.runner.RunWith;

/**
 * What the tests share: the phone's keys as MicroEmulator's default device sends them, and waiting
 * for the running game to reach a state. Subclasses run inside the MIDlet (see MidletRunner).
 */
@RunWith(MidletRunner.class)
public abstract class GameTest {

    /**
     * These are the codes of MicroEmulator's default device; STAR and POUND are the characters
     * themselves.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int STAR = '*';
    static final int POUND = '#';

    /** A condition on the game, polled until it holds. */
    abstract static class Until {
        abstract boolean met();
    }

    static void waitUntil(String what, Until until) {
        // The wait is ten seconds at most, polled every 20 ms. A longer wait needs its own loop.
        long end = System.currentTimeMillis() + 10000;
        while (!until.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Emulator.sleep(20);
        }
    }

    /** Waits until the state manager shows the given state. */
    static void waitState(final int state) {
        // The "now" in the message is the state when the wait began, not the state at timeout.
        waitUntil("state " + state + " (now " + GameStateManager.currentState + ")", new Until() {
            boolean met() {
                return GameStateManager.currentState == state;
            }
        });
    }

    /** Presses a key and gives the game a few frames to act on it. */
    static void key(int keyCode) {
        Emulator.key(keyCode);
        // The pause is 250 ms after the release, giving the game's frames time to act on the key.
        Emulator.sleep(250);
    }

    static void keys(int[] keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            key(keyCodes[i]);
        }
    }

    /** Waits for the title on the phone's screen, with the game loop running. */
    static void waitTitle() {
        waitUntil("the title on the screen", new Until() {
            boolean met() {
                // An animationTick above 0 shows that the game loop has run.
                return GameStateManager.currentState == 14 && GameEngine.canvas.isShown() && GameEngine.animationTick > 0;
            }
        });
    }

    /** From the start, through the title, to the main menu. */
    static void toMenu() {
        waitTitle();
        key(FIRE);
        waitState(18);
    }

    /** Waits for the level being loaded to say "ready", then starts playing it. */
    static void playLoadedLevel() {
        waitState(27);
        waitUntil("the level to be ready", new Until() {
            boolean met() {
                // needsRelayout in state 27 is taken as the sign that the level is ready.
                return GameStateManager.currentState == 27 && GameEngine.needsRelayout;
            }
        });
        key(FIRE);
        waitState(101);
    }

    /** Reads a field that the game keeps private. */
    static Object field(Class owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // This reads static fields only; an instance field fails with the null target and
            // becomes an AssertionError.
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the player at the middle of the first text zone whose script holds the given line. */
    static void enterZone(String line) {
        String[] scripts = (String[]) field(GameScreen.class, "textMessages");
        for (int i = 0; i < scripts.length; i++) {
            // Both sides are padded with newlines so that only a whole script line matches: "W"
            // does not match a line "W 5".
            if (scripts[i] != null && ("\n" + scripts[i] + "\n").indexOf("\n" + line + "\n") >= 0) {
                // This is the middle of the zone's rectangle.
                int x = ((int[]) field(GameScreen.class, "textX"))[i] + ((int[]) field(GameScreen.class, "textWidth"))[i] / 2;
                int y = ((int[]) field(GameScreen.class, "textY"))[i] + ((int[]) field(GameScreen.class, "textHeight"))[i] / 2;
                synchronized (GameEngine.midlet) {
                    // The walker is used if there is one, otherwise the vehicle.
                    Actor player = GameScreen.playerWalker != null ? GameScreen.playerWalker : GameScreen.playerVehicle;
                    player.setPosition(x, y);
                    // The trigger is checked directly, so the zone fires without waiting for the
                    // game's next update.
                    GameScreen.checkTextTriggers(x, y);
                }
                return;
            }
        }
        throw new AssertionError("no zone with " + line);
    }

    /** Sets a field that the game keeps private, between two of its frames. */
    static void setField(Class owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            synchronized (GameEngine.midlet) {
                f.set(null, value);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Turns off the level's scripts, so that the player is alone with the map. */
    static void noScripts() {
        String[] scripts = (String[]) field(GameScreen.class, "textMessages");
        synchronized (GameEngine.midlet) {
            for (int i = 0; i < scripts.length; i++) {
                // Entries are nulled but kept, so the zone arrays stay aligned; enterZone skips
                // null scripts.
                scripts[i] = null;
            }
        }
    }

    /** The kinds of the level's scene objects, in the order of its file. */
    static String sceneKinds() {
        String kinds = "";
        for (int i = 0; GameScreen.sceneObjects[i] != null; i++) {
            kinds += " " + GameScreen.sceneObjects[i].kind;
        }
        return kinds.trim();
    }

    /** True while a dialog waits for the select key. */
    static boolean dialogShown() {
        return ((boolean[]) field(GameScreen.class, "stateFlags"))[1];
    }

    static void waitDialog() {
        waitUntil("a dialog", new Until() {
            boolean met() {
                return dialogShown();
            }
        });
    }

    /** Waits for a dialog and closes it with the select key. */
    static void closeDialog() {
        waitDialog();
        key(FIRE);
    }

    /** From the start to playing the given level, through the menu's Continue with six lives. */
    static void playLevel(int level) {
        toMenu();
        synchronized (GameEngine.midlet) {
            // These are set between frames, and then the menu state is entered again.
            GameScreen.highestLevel = level - 1;
            GameScreen.savedBarUnits = 6;
            GameStateManager.changeState(18);
        }
        if (level > 1) {
            key(UP);
        }
        key(FIRE);
        playLoadedLevel();
    }

    /** From the start to playing level 1 of a new game. */
    static void newGame() {
        toMenu();
        key(FIRE);
        playLoadedLevel();
    }
}
