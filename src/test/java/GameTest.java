import static org.junit.Assert.fail;

import org.junit.runner.RunWith;

/**
 * What the tests share: the phone's keys as MicroEmulator's default device sends them, and waiting
 * for the running game to reach a state. Subclasses run inside the MIDlet (see MidletRunner).
 */
@RunWith(MidletRunner.class)
public abstract class GameTest {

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
        waitUntil("state " + state + " (now " + GameStateManager.currentState + ")", new Until() {
            boolean met() {
                return GameStateManager.currentState == state;
            }
        });
    }

    /** Presses a key and gives the game a few frames to act on it. */
    static void key(int keyCode) {
        Emulator.key(keyCode);
        Emulator.sleep(250);
    }

    static void keys(int[] keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            key(keyCodes[i]);
        }
    }
}
