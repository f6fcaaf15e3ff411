import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PagesTest extends GameTest {

    /** High scores, Help and About open from the menu and close with the right soft key; About knows the version. */
    @Test
    public void opensAndClosesThePages() {
        toMenu();
        int[] pages = {42, 25, 26};
        for (int i = 0; i < pages.length; i++) {
            // The cursor returns to New game each time, so the i-th page is i + 2 rows down: High
            // scores, Help, About.
            for (int down = 0; down < i + 2; down++) {
                key(DOWN);
            }
            key(FIRE);
            waitState(pages[i]);
            key(SOFT_RIGHT);
            waitState(18);
        }
        assertEquals("1.0.0", GameEngine.versionString);
    }
}
