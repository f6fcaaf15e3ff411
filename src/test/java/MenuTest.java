import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTest {

    /** Without a saved level, a demo or an upsell, the rows are New game, Options, High scores, Help, About, Exit. */
    @Test
    public void navigatesThePlainMenu() {
        toMenu();
        key(DOWN);
        key(FIRE);
        waitState(41);
        key(SOFT_RIGHT);
        waitState(18);
        // Back in the menu the cursor is on New game again. Two UPs wrap past Exit onto About
        // (26).
        keys(new int[] {UP, UP});
        key(FIRE);
        waitState(26);
    }

    /** The upsell row follows New game and opens its URL as the MIDlet exits. */
    @Test
    @Jad({"Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://localhost/more"})
    public void upsellRowOpensItsUrl() {
        toMenu();
        // With the upsell enabled, its row sits directly below New game.
        key(DOWN);
        key(FIRE);
        waitState(39);
        waitUntil("the MIDlet to exit", new Until() {
            boolean met() {
                return Emulator.destroyed;
            }
        });
        // Both the upsell and the demo's buy action pass through state 39 before their URL is
        // requested.
        assertTrue(Emulator.requests.contains("http://localhost/more"));
    }

    /** An upsell setting without its URL leaves the row out. */
    @Test
    @Jad("Glu-Upsell-Enabled: true")
    public void upsellWithoutUrlIsOff() {
        toMenu();
        key(DOWN);
        key(FIRE);
        // Without a URL the second row is still Options (41).
        waitState(41);
    }

    /** The demo's row leads to the upgrade screen, whose select buys through the demo URL. */
    @Test
    @Jad({"Glu-Demo-Enabled: true", "Glu-Demo-URL: http://localhost/buy"})
    public void demoRowLeadsToUpgrade() {
        toMenu();
        key(DOWN);
        key(FIRE);
        waitState(43);
        key(SOFT_RIGHT);
        waitState(18);
        // The cursor is back on New game, so the same DOWN reaches the demo row again.
        key(DOWN);
        key(FIRE);
        waitState(43);
        // On the upgrade screen, select buys; the right soft key only leaves.
        key(FIRE);
        waitState(39);
        assertEquals("http://localhost/buy", GameEngine.platformUrl);
    }
}
