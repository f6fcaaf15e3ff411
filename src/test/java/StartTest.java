import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

    /** The MIDlet loads its resources, settings and saves, shows the title and then the main menu. */
    @Test
    public void startsToTitleThenMenu() {
        waitState(14);
        assertNotNull(GameEngine.canvas);
        assertEquals(176, GameEngine.screenWidth);
        assertEquals(220, GameEngine.screenHeight);
        waitUntil("the game loop", new Until() {
            boolean met() {
                return GameEngine.animationTick > 0;
            }
        });
        key(FIRE);
        waitState(18);
        assertTrue(GameEngine.needsRelayout);
    }
}
