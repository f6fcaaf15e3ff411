import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FontRenderer with the game's own fonts. */
public class FontTest extends GameTest {

    /** A string is as wide as its glyphs; the filler char is one pixel and control chars none. */
    @Test
    public void measuresText() {
        waitState(14);
        FontRenderer font = GameEngine.smallFont;
        assertTrue(font.textWidth('W') > 0);
        assertEquals(font.textWidth('O') + font.textWidth('k') + font.textWidth('!'), font.textWidth("Ok!"));
        assertEquals(1, font.textWidth('\u0002'));
        assertEquals(font.textWidth("ab"), font.textWidth("\u000bab"));
        assertTrue(font.getLineHeight() >= font.getHeight());
    }

    /** Lines break at '\n' and before a word that passes the width; a leading control char stays. */
    @Test
    public void wrapsLines() {
        waitState(14);
        FontRenderer font = GameEngine.smallFont;
        String text = "\u000bab cd\nef";
        char[][] lines = font.wrap(text, font.textWidth("ab c"));
        assertEquals(3, lines[1].length);
        assertEquals("\u000bab", new String(lines[0], lines[1][0], lines[2][0]));
        assertEquals("cd", new String(lines[0], lines[1][1], lines[2][1]));
        assertEquals("ef", new String(lines[0], lines[1][2], lines[2][2]));
        assertEquals(font.textWidth("ab"), lines[3][0]);
        assertEquals(1, font.wrap(text.substring(0, 6), 1000)[1].length);
        assertEquals(1, font.wrap("one\n", 1000)[1].length);
    }
}
