import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Actor2 with the game's own animation data, loaded by GameEngine. */
public class ActorTest extends GameTest {

    /**
     * An animation's total time is the sum of its steps' delays.
     */
    private static int duration(int kind, int anim) {
        int total = 0;
        for (int i = 0; i < GameEngine.tileGroupDelays[kind][anim].length; i++) {
            total += GameEngine.tileGroupDelays[kind][anim][i];
        }
        return total;
    }

    /** A non-looping animation is done only after all its steps' delays; a looping one never is. */
    @Test
    public void stepsFramesByTheirDelays() {
        toMenu();
        GameEngine.loadTileGroup(4, 0);
        Actor2 enemy = new Actor2(4);
        int attack = duration(4, 6);
        // The animation needs more than one step, so the ticks below cross a frame change.
        assertTrue(GameEngine.tileGroupDelays[4][6].length > 1);
        enemy.setAnimation(6, false, 0);
        // One tick short of the total leaves the last step still running.
        enemy.tick(attack - 1);
        assertFalse(enemy.animDone());
        enemy.tick(1);
        assertTrue(enemy.animDone());
        enemy.setAnimation(6, true, 0);
        // Three times the total: a looping animation wraps around instead of finishing.
        enemy.tick(attack * 3);
        assertFalse(enemy.animDone());
    }

    /** The attack box comes with the frame that has one, and mirrors with the actor. */
    @Test
    public void mirrorsItsBoxes() {
        toMenu();
        GameEngine.loadTileGroup(4, 0);
        Actor2 enemy = new Actor2(4);
        enemy.setAnimation(6, false, 0);
        assertEquals(0, enemy.atkWidth);
        assertTrue(enemy.hitWidth > 0);
        int strike = GameEngine.tileGroupDelays[4][6][0];
        // After the first step's delay the second step is showing, and it carries the attack box.
        enemy.tick(strike);
        int offset = enemy.atkOffsetX;
        assertTrue(enemy.atkWidth > 0);
        enemy.setAnimation(6, false, 2);
        enemy.tick(strike);
        // The box mirrors about the position: an offset of 4 with width 10 becomes -14, so the box
        // covers -14 to -4 instead of 4 to 14.
        assertEquals(-offset - enemy.atkWidth, enemy.atkOffsetX);
        enemy.tick(GameEngine.tileGroupDelays[4][6][1]);
        assertEquals(0, enemy.atkWidth);
    }

    /** Boxes that only touch do not overlap; a box of no size never does. */
    @Test
    public void testsOverlapAtTheEdges() {
        Actor2 a = new Actor2(4);
        a.setPosition(100, 50);
        a.hitOffsetX = -5;
        a.hitOffsetY = -5;
        a.hitWidth = 10;
        a.hitHeight = 10;
        // The hit box spans x 95 to 105 and y 45 to 55. The result is the shared area, and a box
        // starting at the right edge shares none.
        assertEquals(0, a.hitTest(105, 45, 10, 10));
        // One column of 10 rows overlaps: x 104 to 105, y 45 to 55.
        assertEquals(10, a.hitTest(104, 45, 10, 10));
        // The whole box overlaps, 10 by 10.
        assertEquals(100, a.hitTest(0, 0, 200, 200));
        assertFalse(a.overlaps(90, 45, 5, 10));
        assertFalse(a.overlaps(100, 50, 0, 10));
        assertTrue(a.touches(100, 50, 1, 1));
        assertFalse(a.touches(90, 40, 10, 10));
        assertTrue(a.withinBox(95, 45, 10, 10));
        assertFalse(a.withinBox(96, 45, 10, 10));
        a.hitWidth = 0;
        assertEquals(0, a.hitTest(0, 0, 200, 200));
        assertFalse(a.withinBox(0, 0, 200, 200));
    }
}
