import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The vehicle on level 2: its road and its melee strike. */
public class VehicleTest extends GameTest {

    /** On a road the vehicle slides down by itself and climbs while UP is held. */
    @Test
    public void slidesDownARoadAndClimbsIt() {
        playLevel(2);
        noScripts();
        final PlayerSprite vehicle = GameScreen.playerVehicle;
        synchronized (GameEngine.midlet) {
            // Centre of tile (5, 5), at 88, 88. The slide needs this tile on level 2's road.
            vehicle.setPosition(5 * 16 + 8, 5 * 16 + 8);
        }
        final int top = vehicle.y;
        waitUntil("the slide down", new Until() {
            boolean met() {
                // Sliding shows state 3 with animation 10; more than 8 down is half a tile.
                return vehicle.state == 3 && vehicle.animIndex == 10 && vehicle.y > top + 8;
            }
        });
        final int low = vehicle.y;
        Emulator.press(UP);
        waitUntil("the climb", new Until() {
            boolean met() {
                return vehicle.y < low - 8;
            }
        });
        Emulator.release(UP);
    }

    /** Fire strikes ahead; the strike knocks a guard back and stuns it. */
    @Test
    public void strikeKnocksAGuardBack() {
        playLevel(2);
        noScripts();
        // Slot 5 of level 2 must hold a kind-4 guard; checked first so a map change fails here.
        final Actor guard = GameScreen.sceneObjects[5];
        assertEquals(4, guard.kind);
        synchronized (GameEngine.midlet) {
            // Relied on to keep the guard still, so it stays 14 units to the vehicle's right when
            // struck.
            guard.speedDivisor = 100000;
            GameScreen.playerVehicle.setPosition(guard.x - 14, guard.y);
            GameScreen.playerVehicle.direction = 1;
        }
        key(FIRE);
        waitUntil("the knock-back", new Until() {
            boolean met() {
                // State 6 with animation 27 is the knocked-back stun, the same pair as the
                // walker's throw.
                return guard.state == 6 && guard.animIndex == 27;
            }
        });
    }
}
