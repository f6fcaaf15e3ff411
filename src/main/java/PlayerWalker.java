/**
 * The walking player of the levels whose header has bit 0 clear: walks in eight directions and
 * throws the projectile (kind 8), and is hurt, caught, freed or scrolled along by what the level's
 * actors and scripts do to it. Animations: 0-3 idle and 4-7 walk (up, right, down, left),
 * 11-14 throw, 15 hurt, 20 failure, 21 failure pose, 22 side-scroll, 25 caught.
 */
public final class PlayerWalker extends Actor {

    public int velocityX, velocityY;

    PlayerWalker() {
        GameEngine.loadTileGroup(7, 0);
        setSprite(7, 0);
        setAnimation(1, true, 0);
        direction = 1;
        state = 0;
        GameEngine.loadTileGroup(8, 0);
        GameScreen.specialActor = new Actor(8);
        GameScreen.specialActor.active = false;
    }

    public void update(int delta) {
        GameEngine.resetInputFlags();
        loadBoxes(3);
        // Speed is in 1/256 pixel: delta 36 gives 2 << 8 = 512, two pixels per update. A delta
        // under 18 gives 0, so the walker does not move.
        int speed = (delta / 18) << 8;
        velocityX = velocityY = 0;
        // During a transition no key is read and the walker does not move; only the animation runs
        // on.
        if (GameScreen.transitionActive) {
            // failed: shown alone on a black screen until the question comes
            if (state == 9 && animDone()) {
                setAnimation(21, true, variant);
                GameScreen.handleAction(102);
            }
            advance(delta);
            return;
        }
        if (state == 10) {
            // caught: mashing fire breaks free
            GameScreen.countMashPress();
            GameEngine.suppressHud = true;
            if (GameEngine.mashCount >= 5) {
                cooldown = 16;
                state = 0;
                setAnimation(direction, true, 0);
                GameEngine.suppressHud = false;
            }
        } else if ((state == 6 || state == 4) && !animDone()) {
            // hurt or throwing: wait for the animation
        } else if (state == 11) {
            // side-scroll: carried along with the camera, steered by the keys
            x += delta / GameScreen.sideScrollRate;
            steer(GameEngine.getPressedKey(), speed);
            throwShot();
        } else {
            int key = GameEngine.getPressedKey();
            steer(key, speed);
            state = key < 0 ? 0 : 1;
            int anim = key < 0 ? direction : 4 + direction;
            // The animation is restarted only when it changes or a variant is set, so a held key
            // does not reset the walk cycle on every update.
            if (animIndex != anim || variant != 0) {
                setAnimation(anim, true, 0);
            }
            if (throwShot()) {
                setAnimation(11 + direction, false, 0);
                state = 4;
                // Throwing stops the walker for this update; state 4 then waits for the throw
                // animation to finish.
                velocityX = velocityY = 0;
            }
        }

        // the text zone half a body ahead
        int aheadX = 0, aheadY = 0;
        // Facing up with a box 20 high, the point checked is 10 above the position.
        if (direction == 0) aheadY = -(boxHeight >> 1);
        else if (direction == 2) aheadY = boxHeight >> 1;
        else if (direction == 3) aheadX = -(boxWidth >> 1);
        else if (direction == 1) aheadX = boxWidth >> 1;
        GameScreen.checkTextTriggers(x + aheadX, y + aheadY);

        // spikes and water hurt and slow down, unless something safe is underfoot
        if (!hit && state != 9 && state != 10 && state != 11
                && (GameScreen.isSpikeTile(x / 16, y / 16) || GameScreen.isWaterTile(x / 16, y / 16))) {
            GameScreen.hurtPlayer();
            // Quartered, so 512 becomes 128.
            velocityX >>= 2;
            velocityY >>= 2;
        }

        // Rounds to whole pixels: 384 (1.5 pixels) gives 2, and 127 gives 0.
        int moveX = (velocityX + (1 << 7)) >> 8;
        int moveY = (velocityY + (1 << 7)) >> 8;
        // Each axis is tried and undone on its own, so a wall that blocks one axis still lets the
        // walker slide along the other.
        if (moveX != 0) {
            x += moveX;
            if (!GameEngine.canMoveSprite(this)) x -= moveX;
        }
        if (moveY != 0) {
            y += moveY;
            if (!GameEngine.canMoveSprite(this)) y -= moveY;
        }

        if (state == 11) {
            // stay in the view
            x = Math.max(GameScreen.cameraX + (boxWidth >> 1), Math.min(x, GameScreen.cameraX + GameScreen.viewWidth - (boxWidth >> 1)));
            y = Math.max(GameScreen.cameraY + (boxHeight >> 1), Math.min(y, GameScreen.cameraY + GameScreen.viewHeight - (boxHeight >> 1)));
        }
        // This runs after the move, so the clamp overrides anything canMoveSprite allowed.
        if (GameScreen.cameraClamped) {
            if (x < GameScreen.clampLeft) x = GameScreen.clampLeft;
            else if (x > GameScreen.clampRight) x = GameScreen.clampRight;
            if (y < GameScreen.clampTop) y = GameScreen.clampTop;
            else if (y > GameScreen.clampBottom) y = GameScreen.clampBottom;
        }

        advance(delta);
    }

    /** Sets the velocity and the direction for a pressed key (0 up, 1 right, 2 down, 3 left, 4-7 diagonals). */
    private void steer(int key, int speed) {
        if (key < 0) {
            return;
        }
        if (key >= 4) {
            // 100/141 is about 1/√2, which keeps diagonal speed near straight speed: 512 becomes
            // 363.
            speed = speed * 100 / 141;
        }
        if (key == 3 || key == 4 || key == 6) {
            velocityX = -speed;
            direction = 3;
        } else if (key == 1 || key == 5 || key == 7) {
            velocityX = speed;
            direction = 1;
        }
        if (key == 0 || key == 4 || key == 5) {
            velocityY = -speed;
        } else if (key == 2 || key == 6 || key == 7) {
            velocityY = speed;
        }
        // Diagonals keep left or right as the facing; only straight up or down faces vertically.
        if (key == 0 || key == 2) {
            direction = key;
        }
    }

    /** Throws the projectile where the walker faces when fire is pressed and none is in flight. */
    private boolean throwShot() {
        Actor shot = GameScreen.specialActor;
        // Fire only needs to be held, so another shot goes out as soon as the last one is
        // inactive. At most one shot is in flight.
        if (!GameEngine.isFireHeld() || shot.active) {
            return false;
        }
        shot.setPosition(x, y - 14);
        shot.setAnimation(direction, true, 0);
        shot.active = true;
        GameScreen.shotRange = 1;
        GameScreen.shotDistance = 0;
        return true;
    }
}
