/*
 * Checks that choosing Exit from the menu writes the settings record, ends in state 39 and opens
 * no URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends GameTest {

    /** Exit saves the settings first and then ends the MIDlet. */
    @Test
    public void savesAndExits() {
        toMenu();
        // The record is absent at first, so finding it afterwards shows that exiting wrote it.
        assertNull(GameEngine.readRecord(0, 1));
        key(UP);
        key(FIRE);
        waitUntil("the MIDlet to exit", new Until() {
            boolean met() {
                return Emulator.destroyed;
            }
        });
        assertEquals(39, GameStateManager.currentState);
        assertNotNull(GameEngine.readRecord(0, 1));
        assertEquals(0, Emulator.requests.size());
    }
}
