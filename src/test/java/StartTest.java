import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTest {

    /** The MIDlet sets up its canvas and loop, shows the title and, on a key, the main menu. */
    @Test
    public void startsToTitleThenMenu() {
        waitTitle();
        // The emulated screen is 176 by 220.
        assertEquals(176, GameEngine.screenWidth);
        assertEquals(220, GameEngine.screenHeight);
        assertNotNull(GameEngine.smallFont);
        key(FIRE);
        waitState(18);
        waitUntil("the menu", new Until() {
            boolean met() {
                // The state switch to 18 comes first; the menu is ready once both of these hold.
                return GameEngine.needsRelayout && GameEngine.cursorSprite != null;
            }
        });
    }
}
