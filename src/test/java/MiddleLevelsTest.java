/*
 * Drives levels 4 to 6 inside the running MIDlet through the GameTest helpers. Each test loads a
 * level with playLevel and moves actors inside blocks synchronized on GameEngine.midlet. It then
 * presses keys and polls game fields with waitUntil until the expected state appears. Fields
 * without public access are read and written by name through field and setField. The
 * level-to-level tests end in leadsTo, which checks the next level number once state 27 is
 * reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels 4 (boss), 5 (ranged flight) and 6 (cutscene and chase). */
public class MiddleLevelsTest extends GameTest {

    /** Closes a dialog that the game shows by itself. */
    static void closeDialog(final int id) {
        // Requires both a shown dialog and this exact id, so a different dialog still on screen is
        // not taken for it; FIRE then dismisses it.
        waitUntil("dialog " + id, new Until() {
            boolean met() {
                return dialogShown() && GameScreen.dialogId == id;
            }
        });
        key(FIRE);
    }

    /**
     * Enters the ';' zone, closes the dialog it raises and waits for state 27; the level number is
     * checked only after that state is reached.
     */
    static void leadsTo(int level) {
        enterZone(";");
        closeDialog();
        waitState(27);
        assertEquals(level, GameScreen.levelNumber);
    }

    @Test
    public void level4IsTheBossLakeAndLeadsToLevel5() {
        playLevel(4);
        // Level 4 has the walker and a first overlay id, which level 5 lacks, as the last line of
        // this test notes.
        assertTrue(GameScreen.playerWalker != null && ((Object[]) field(GameScreen.class, "overlayIds"))[0] != null);
        // Type and goal are joined into one string so a failure shows both at once: type 2 with
        // goal 150000.
        assertEquals(2 + " " + 150000, GameEngine.levelType + " " + GameEngine.levelGoal);
        assertEquals("5 18 13 13 13", sceneKinds());
        // This first object is the one the boss test hits; its count of 3 matches the three passes
        // there, hp 2, 1 and 0.
        assertEquals(3, GameScreen.sceneObjects[0].count);
        leadsTo(5);
        playLoadedLevel(); // level 5 has no overlay: its map must still draw
    }

    @Test
    public void bossLosesHpToSnowballsAndSwimsOff() {
        playLevel(4);
        final Actor boss = GameScreen.sceneObjects[0];
        final Actor walker = GameScreen.playerWalker;
        synchronized (GameEngine.midlet) {
            walker.setPosition(104, 136); // in its range box at the entrance
        }
        waitUntil("the boss to engage", new Until() {
            boolean met() {
                return boss.engaged && GameEngine.pendingDialog;
            }
        });
        for (int hp = 2; hp >= 0; hp--) {
            synchronized (GameEngine.midlet) {
                walker.cooldown = 1000; // the boss only moves while the walker's cooldown is out
                walker.setPosition(104, 232);
                walker.direction = 1;
                boss.setPosition(172, 218); // on land, where a throw to the right lands
            }
            key(FIRE);
            // Copied to a final local so the anonymous Until can read it.
            final int left = hp;
            waitUntil("a hit", new Until() {
                boolean met() {
                    return GameScreen.currentHp <= left && boss.state != 2; // the last may hit twice
                }
            });
        }
        // After the last hit the game opens this dialog by itself; once it closes, the boss must
        // be inactive with no dialog pending.
        closeDialog(570360076);
        assertTrue(!boss.active && !GameEngine.pendingDialog);
    }

    @Test
    public void level5FliesAndLeadsToLevel6() {
        playLevel(5);
        assertTrue(GameScreen.playerVehicle != null);
        assertEquals(3 + " " + 150000, GameEngine.levelType + " " + GameEngine.levelGoal);
        assertEquals("13 13 13 13 13 13 13 23 23 23 23 23 23 23 6 6", sceneKinds());
        // The wait needs three things together: the ranged flag, the vehicle in state 7 and the
        // view more than 16 pixels right of where it was when the dialog closed.
        enterZone("P 16");
        closeDialog();
        final int camera = GameScreen.cameraX;
        waitUntil("the view to scroll", new Until() {
            boolean met() {
                return GameScreen.rangedAttackActive && GameScreen.playerVehicle.state == 7 && GameScreen.cameraX > camera + 16;
            }
        });
        enterZone("R");
        closeDialog();
        assertTrue(!GameScreen.rangedAttackActive && GameScreen.playerVehicle.state == 0);
        leadsTo(6);
    }

    @Test
    public void aDiveOntoAPlateauTakesTheNut() {
        playLevel(5);
        enterZone("P 16");
        closeDialog();
        final Actor nut = GameScreen.sceneObjects[0];
        synchronized (GameEngine.midlet) {
            // The camera goes 88 pixels left of the nut, half of the 176-pixel screen width, so
            // the nut sits mid-view.
            GameScreen.cameraX = nut.x - 88;
            GameScreen.playerVehicle.setPosition(nut.x - 8, nut.y - 16); // a tile above a height-2 tile
        }
        key(FIRE);
        waitUntil("the nut", new Until() {
            boolean met() {
                return GameScreen.score == 5 && GameScreen.playerVehicle.state == 7;
            }
        });
    }

    @Test
    public void level6PlaysItsCutsceneAndLeadsToLevel7() {
        playLevel(6);
        assertTrue(GameScreen.playerWalker != null);
        assertEquals(0, GameEngine.levelType);
        assertEquals("13 13 13", sceneKinds());
        // This zone's script raises three dialogs, closed one after another, and then runs until
        // scriptMode is back at 0.
        enterZone("Q $3571,F");
        for (int i = 0; i < 3; i++) {
            closeDialog();
        }
        waitUntil("the cutscene's end", new Until() {
            boolean met() {
                return GameScreen.scriptMode == 0;
            }
        });
        assertEquals("13 13 13 13", sceneKinds()); // the handed-over nut
        assertEquals(1, ((java.util.Hashtable) field(GameScreen.class, "namedActors")).size()); // the friend
        leadsTo(7);
    }

    @Test
    public void upwardThrowsAtThePostCatchTheThieves() {
        playLevel(6);
        enterZone("<");
        closeDialog();
        waitUntil("the chase", new Until() {
            boolean met() {
                return GameScreen.chaseActive && GameScreen.scriptMode == 0;
            }
        });
        // The array is read once; the loop below reads the three thieves' positions afresh on
        // every 40 ms pass.
        final Actor[] thieves = (Actor[]) field(GameScreen.class, "chasers");
        synchronized (GameEngine.midlet) {
            GameScreen.playerWalker.setPosition(392, 72); // under the post at column 24, row 2
            GameScreen.playerWalker.direction = 0;
        }
        // The chase gets 40 seconds of polling, after which the dialog and the caught count are
        // checked whatever happened.
        long end = System.currentTimeMillis() + 40000;
        while (GameScreen.chaseActive && System.currentTimeMillis() < end) {
            for (int k = 0; k < 3; k++) {
                int dx = thieves[k].x - 392;
                // FIRE is sent only for a thief above y 48 that is not showing animation 7 and is
                // 6 to 24 pixels right of x 392. No projectile may be in flight when it is sent.
                if (thieves[k].y < 48 && thieves[k].animIndex != 7 && dx >= 6 && dx <= 24 && !GameScreen.specialActor.active) {
                    Emulator.key(FIRE);
                }
            }
            Emulator.sleep(40);
        }
        closeDialog(570360515);
        // field returns an Integer, so this compares it with a boxed 3.
        assertEquals(3, field(GameScreen.class, "caughtCount"));
    }

    /** The countdown warns at nine tenths of its time and fails the level when it runs out. */
    @Test
    public void countdownRunsOutIntoFailure() {
        playLevel(4);
        noScripts();
        // Puts the timer 2000 short of the goal: for level 4's goal of 150000 that is 148000,
        // already past the nine-tenths mark of 135000.
        setField(GameScreen.class, "playTimer", new Integer(GameEngine.levelGoal - 2000));
        waitUntil("the warning", new Until() {
            boolean met() {
                return GameScreen.hudIcon.animIndex == 3;
            }
        });
        waitUntil("try again?", new Until() {
            boolean met() {
                return GameScreen.menuActive;
            }
        });
    }
}
