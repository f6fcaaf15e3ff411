/*
 * Loads every listed resource id through GameEngine's static loaders inside the running MIDlet and
 * checks each result is usable. Images must decode to a positive width, and tiles of the four tile
 * sets must be 16 pixels wide. Two level lists must have their expected lengths, and tile-group
 * kinds 0 to 41 must each yield frames. Each tune stream must begin with a fixed int signature.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Every image, tile set, level list, tile group and tune that the code names, read through GameEngine's own loaders. */
public class ResourcesTest extends GameTest {

    private static final int[] IMAGES = {33555038, 33554904, 33554917, 33554977, 33554866, 33555238, 33554815, 33554777,
        33554803, 33555090, 33555094, 33555088, 33555052, 571015887, 33554788};

    /** Images, tile sets, level lists, tile groups and music all load and parse. */
    @Test
    public void dataParses() throws Exception {
        toMenu();
        for (int i = 0; i < IMAGES.length; i++) {
            // The byte-array constructor of GameEngine serves as the image decoder here.
            assertTrue("image " + IMAGES[i], new GameEngine(GameEngine.loadResourceBytes(IMAGES[i])).getWidth() > 0);
        }
        // Each of the four consecutive ids names an int array of tile ids; those tiles are read
        // with loadBytes rather than loadResourceBytes.
        for (int set = 623837516; set <= 623837519; set++) {
            int[] tiles = GameEngine.getIntArray(set);
            for (int i = 0; i < tiles.length; i++) {
                assertEquals(16, new GameEngine(GameEngine.loadBytes(tiles[i])).getWidth());
            }
        }
        assertTrue(GameEngine.getIntArray(623837520).length >= 9);
        // The first list needs at least nine entries, this one exactly nine.
        assertEquals(9, GameEngine.getIntArray(623837521).length);
        for (int kind = 0; kind < 42; kind++) {
            GameEngine.loadTileGroup(kind, 0);
            assertTrue("group " + kind, GameEngine.tileGroupFrames[kind].length > 0);
        }
        int[] music = {184549897, 184550056, 184549785, 184549813, 184549847};
        for (int i = 0; i < music.length; i++) {
            DataInputStream in = GameEngine.openResourceStream(music[i]);
            assertNotNull(in);
            // The stream is read from its start, so its first four bytes make up this int.
            assertEquals(0x4D546864, in.readInt());
            in.close();
        }
    }
}
