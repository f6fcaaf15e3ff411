import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Levels 7 (pursuit), 8 (side-scroll) and 9 (race and ending): each loads whole and reaches its end. */
public class LateLevelsTest extends GameTest {

    /** The level in play: its player, header, scene objects (kinds in file order) and zones. */
    static void loaded(int level, boolean vehicle, int target, String kinds, int zones) {
        assertEquals(level, GameScreen.levelNumber);
        assertEquals(vehicle, GameScreen.playerVehicle != null);
        assertEquals(0, GameEngine.levelType);
        assertEquals(target, GameEngine.levelGoal);
        assertEquals(kinds, sceneKinds());
        // textCount comes back boxed, so it is compared as an Integer.
        assertEquals(Integer.valueOf(zones), field(GameScreen.class, "textCount"));
    }

    /** Closes the dialogs that come until the condition holds. */
    static void closingDialogs(String what, final Until until) {
        waitUntil(what, new Until() {
            boolean met() {
                if (dialogShown()) {
                    // Emulator.key is used rather than key, so the poll is not held up for 250 ms
                    // after each dialog.
                    Emulator.key(FIRE);
                }
                return until.met();
            }
        });
    }

    /**
     * State 27 means the next level is loading.
     */
    static final Until LOADING = new Until() {
        boolean met() {
            return GameStateManager.currentState == 27;
        }
    };

    @Test
    public void level7ExitLoadsLevel8() {
        playLevel(7);
        loaded(7, true, 0, "13 13 13 4", 3);
        closeDialog();
        enterZone(";");
        closingDialogs("the next level", LOADING);
        assertEquals(8, GameScreen.levelNumber);
    }

    /** The arena clamps the view and starts the pursuit; a critter that the vehicle touches follows it. */
    @Test
    public void level7PursuitCatches() {
        playLevel(7);
        closeDialog();
        // The zone is found by its whole script line.
        enterZone("K 5,75000,20,6,8000,1000,1500");
        closeDialog();
        waitUntil("the pursuit", new Until() {
            boolean met() {
                return GameScreen.pursuitActive && field(GameScreen.class, "pendingActor") != null;
            }
        });
        assertTrue(GameScreen.cameraClamped);
        assertEquals(80, GameScreen.clampLeft);
        assertEquals(320, GameScreen.clampRight);
        assertEquals(9, GameScreen.specialTileCount);
        synchronized (GameEngine.midlet) {
            Actor critter = (Actor) field(GameScreen.class, "pendingActor");
            // The critter must be 16 pixels inside the clamp's x range of 80 to 320.
            assertTrue(critter.x > 96 && critter.x < 304 && critter.y > 48 && critter.y < 224);
            GameScreen.playerVehicle.setPosition(critter.x, critter.y);
        }
        waitUntil("a follower", new Until() {
            boolean met() {
                return Integer.valueOf(1).equals(field(GameScreen.class, "capturedCount"));
            }
        });
        assertTrue(GameScreen.pursuitActive);
        // running out of time while the next critter waits takes both away
        Object follower = ((Object[]) field(GameScreen.class, "capturedActors"))[0];
        waitUntil("the next critter", new Until() {
            boolean met() {
                return field(GameScreen.class, "pendingActor") != null;
            }
        });
        // 75000 is the second number of the K line above; reaching it ends the pursuit.
        setField(GameScreen.class, "elapsedTime", new Long(75000L));
        waitUntil("the pursuit's end", new Until() {
            boolean met() {
                return !GameScreen.pursuitActive;
            }
        });
        assertEquals(null, field(GameScreen.class, "pendingActor"));
        Object[] active = (Object[]) field(GameScreen.class, "activeActors");
        for (int k = 0; k < active.length; k++) {
            // This compares by identity: the follower object itself must be gone.
            assertTrue(active[k] != follower);
        }
    }

    /** The side-scroll carries the walker right without a key; the last zone is the exit. */
    @Test
    public void level8ScrollsToTheExit() {
        playLevel(8);
        loaded(8, false, 20, "13 13 13 13 13 13 13 13 13 10 10 10 10 10 23 23 4 4 4 4", 3);
        enterZone("U 25");
        closeDialog();
        waitUntil("the side-scroll", new Until() {
            boolean met() {
                return GameScreen.sideScrollActive && GameScreen.scriptMode == 0;
            }
        });
        assertEquals(11, GameScreen.playerWalker.state);
        int cameraX = GameScreen.cameraX, x = GameScreen.playerWalker.x;
        // For one second no key is pressed, and both the camera and the walker must move more than
        // 8 pixels.
        Emulator.sleep(1000);
        assertTrue(GameScreen.cameraX > cameraX + 8);
        assertTrue(GameScreen.playerWalker.x > x + 8);
        enterZone("Z");
        closingDialogs("the next level", LOADING);
        assertEquals(9, GameScreen.levelNumber);
    }

    /** Taking more than half of the target before the rival and reaching the stone ends the game. */
    @Test
    public void level9WonEndsTheGame() {
        playLevel(9);
        loaded(9, false, 36, "3 13 13 13 13 13 13 13 13 13 13 13 13 4 35", 3);
        closeDialog();
        // Objects 6 to 10 are five of the kind-13 pickups. Together they bring progress to 22,
        // which is more than 18, half of the target 36.
        for (int i = 6; i <= 10; i++) {
            final int before = GameScreen.progress;
            synchronized (GameEngine.midlet) {
                GameScreen.playerWalker.setPosition(GameScreen.sceneObjects[i].x, GameScreen.sceneObjects[i].y);
            }
            closingDialogs("a pickup", new Until() {
                boolean met() {
                    return GameScreen.progress > before;
                }
            });
        }
        assertEquals(22, GameScreen.progress);
        enterZone("Z");
        closingDialogs("the ending", new Until() {
            boolean met() {
                return GameScreen.cutsceneActive;
            }
        });
        key(FIRE);
        waitState(18);
    }

    /** Left alone, the rival takes more than half of the target: the first zone fails the level. */
    @Test
    public void level9LostByWaiting() {
        playLevel(9);
        closeDialog();
        Actor rival = GameScreen.sceneObjects[0];
        int x = rival.x;
        // This waits up to 200 × 200 ms = 40 s, beyond waitUntil's 10 s, and stops once the
        // rival's count passes 18, half of the target 36.
        for (int i = 0; i < 200 && GameScreen.timerAccum <= 18; i++) {
            Emulator.sleep(200);
        }
        assertTrue(rival.x > x);
        closeDialog();
        waitUntil("try again?", new Until() {
            boolean met() {
                return GameScreen.menuActive;
            }
        });
        assertEquals(20, GameScreen.timerAccum);
    }
}
