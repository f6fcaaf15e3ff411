import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Every resource that the code names, read through GameEngine's own loaders. */
public class ResourcesTest extends GameTest {

    private static final int[] STRINGS = {570360063 + 2, 570360076, 570360105, 570360158, 570360189, 570360260, 570360270,
        570360278, 570360302, 570360315, 570360320, 570360333, 570360350, 570360358, 570360451, 570360504, 570360512,
        570360515, 570360550, 570360557, 570360564, 570360591, 570360612, 570360620};

    private static final int[] IMAGES = {33555038, 33554904, 33554917, 33554977, 33554866, 33555238, 33554815, 33554777,
        33554803, 33555090, 33555094, 33555088, 33555052, 571015887, 33554788};

    /** Each string the code reads is there and not empty; the demo text has its two parts marked. */
    @Test
    public void stringsAreThere() {
        waitState(14);
        for (int i = 0; i < STRINGS.length; i++) {
            String text = GameEngine.getString(STRINGS[i]);
            assertTrue("string " + STRINGS[i], text != null && text.length() > 0);
        }
        for (int id = 570360708; id <= 570360725; id++) {
            assertTrue("string " + id, GameEngine.getString(id).length() > 0);
        }
        String demo = GameEngine.getString(570360451);
        assertEquals(2, demo.length() - demo.replace("~", "").length());
    }

    /** Images, tile sets, level lists, tile groups and music all load and parse. */
    @Test
    public void dataParses() throws Exception {
        toMenu();
        for (int i = 0; i < IMAGES.length; i++) {
            assertTrue("image " + IMAGES[i], new GameEngine(GameEngine.loadResourceBytes(IMAGES[i])).getWidth() > 0);
        }
        for (int set = 623837516; set <= 623837519; set++) {
            int[] tiles = GameEngine.getIntArray(set);
            for (int i = 0; i < tiles.length; i++) {
                assertEquals(16, new GameEngine(GameEngine.loadBytes(tiles[i])).getWidth());
            }
        }
        assertTrue(GameEngine.getIntArray(623837520).length >= 9);
        assertEquals(9, GameEngine.getIntArray(623837521).length);
        for (int kind = 0; kind < 42; kind++) {
            GameEngine.loadTileGroup(kind, 0);
            assertTrue("group " + kind, GameEngine.tileGroupFrames[kind].length > 0);
        }
        int[] music = {184549897, 184550056, 184549785, 184549813, 184549847};
        for (int i = 0; i < music.length; i++) {
            DataInputStream in = GameEngine.openResourceStream(music[i]);
            assertNotNull(in);
            assertEquals(0x4D546864, in.readInt());
            in.close();
        }
    }
}
