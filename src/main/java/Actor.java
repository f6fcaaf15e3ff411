/**
 * Runs one frame of behaviour for a game actor, branching on kind: a kind 8 shot that flies,
 * expires and strikes scene objects, and state machines for other kinds that patrol, dive, grab,
 * chase, hurt the player or get collected. Most checks run against the player vehicle or, when
 * there is none, the player walker. update adds delta to stateTime, which each machine compares
 * with idleTime and readyTime and resets on transitions, and most steps are delta divided by a
 * per-actor divisor. Behaviour reads and writes static state on GameScreen and GameEngine, such as
 * score, lives, pending dialog and menu flags, the scene object array and the shared shot
 * distance. Each normal update ends in advance, which counts down cooldown, removes spent actors
 * or sends kind 5 into its exit state, and only then ticks the Actor2 animation.
 */
public class Actor extends Actor2 {
    Actor(){}

    /**
     * Passes type straight to the Actor2 constructor; the fields below keep their declared
     * defaults, so state starts at -1 and count at 1.
     */
    Actor(int type){
        super(type);
    }
    int zoneY;
    /**
     * Current step of the per-kind state machine. It starts at -1, which none of the state checks
     * below match, so a machine stays idle until state is assigned (kind 14 gets 0 on engagement).
     * Shots and advance also write it from outside the actor's own branch: a shot sets kind 4 to 6
     * and kind 5 to 2, and advance sets kind 5 to 3.
     */
    int state = -1;
    /**
     * Trigger rectangle in world coordinates (rangeX, rangeY, rangeWidth, rangeHeight): kind 14
     * engages when the viewer overlaps it, and kind 5 when the viewer is within it, with a zero
     * rangeWidth turning the kind 5 trigger off.
     */
    int rangeWidth;
    int rangeHeight;
    int rangeX;
    int rangeY;
    /**
     * Size of the wake-up box placed in front of the actor according to its direction; a zero
     * sightWidth disables the sight check.
     */
    int sightWidth;
    int sightHeight;
    /**
     * Route from GameEngine.findPath, read as flat pairs with the row at the even index and the
     * column at the odd one; null means no route yet, or that it was dropped (kind 4 clears it
     * when it attacks).
     */
    int[] path = null;
    /**
     * Sum of delta since the last reset; machines compare it with idleTime and readyTime and zero
     * it on most transitions.
     */
    int stateTime;
    /**
     * Defaults to 1. Once cooldown is spent, advance removes any actor other than kind 5 whose
     * count is 0 or below; kind 5 uses it as hit points lowered by shots, and kind 13 adds it to
     * score and progress when collected.
     */
    int count = 1;
    /**
     * stateTime threshold for a second phase, for example kind 6 starting its dive, kind 14
     * leaving state 0, and kinds 26, 27, 29, 30 and 32 leaving their looping phase.
     */
    int readyTime;
    /**
     * Movement per update is delta / speedDivisor, e.g. delta 80 with divisor 39 gives 2 pixels,
     * and a delta smaller than the divisor moves nothing. Only kind 4 replaces a zero with 39;
     * kinds 5 and 6 divide by it directly, so it must be non-zero for them.
     */
    int speedDivisor;
    int zoneX;
    /**
     * stateTime threshold for leaving an idle or waiting phase, for example kind 4 starting to
     * walk, kind 6 turning at an edge, kind 14 staying open, or the cyclers 10, 23, 26, 27, 29,
     * 30, 31 and 32 starting their action.
     */
    int idleTime;
    /**
     * Divisor for kind 5's exit walk in state 3, which moves delta / slowDivisor pixels per
     * update, so it must be non-zero once that state is reached.
     */
    int slowDivisor;
    int zoneHeight;
    int zoneWidth;
    /**
     * Set true when the player touches a kind 25 to 30 hazard; this class only ever sets it.
     */
    boolean hit;
    /**
     * Used by kinds 26 and 29: after the player touches the actor it keeps the idle timer running
     * once contact ends, until the cycle returns to state 0 and clears it.
     */
    private boolean latched;
    /**
     * Second divisor: kind 6 drops by delta / altDivisor in state 2, and kind 5 uses it instead of
     * speedDivisor while standing on a water tile.
     */
    int altDivisor;

    /**
     * Runs one frame for this actor. Non-shot kinds refresh their boxes before their kind's
     * branch, the shared engagement checks run after it, and advance is called last even for
     * inactive actors, so their cooldown keeps counting down.
     */
    public void update(int delta){
        // In script mode only the listed kinds keep animating and gaining stateTime; every other
        // kind freezes. Because this path returns before advance, cooldowns and the count check
        // are paused for every actor.
        if(GameScreen.scriptMode > 0) {
            if(kind == 15 || kind == 16 || kind == 17 ||
                    kind == 4 || kind == 5 || kind == 6 || kind == 12 ||
                    kind == 33 || kind == 34  || kind == 2 || kind == 36 || kind == 13) {
                stateTime += delta;
                super.tick(delta);
            }
            return;
        }
        // Added before the kind branches, so every threshold test this frame already includes this
        // delta.
        stateTime += delta;
        if(active) {
            // Kind 8 is a shot: it moves 4 pixels per update whatever delta is, adds the same 4 to
            // the shared GameScreen.shotDistance, and turns into an impact animation once that
            // distance passes limit.
            if (kind == 8) {
                // limit is the travel allowance in pixels: 16 normally, 64 for shotRange 1 and 96
                // for shotRange 2.
                int limit = 16;
                if(GameScreen.shotRange == 1)
                    limit = 64;
                else if(GameScreen.shotRange == 2)
                    limit = 96;
                // The flight animation sets the heading: 3 toward smaller x, 1 toward larger x, 0
                // toward smaller y, 2 toward larger y.
                if(animIndex == 3) {
                    x -= 4;
                    // Sideways shots sink by 14 / (limit / 4) per update: 3 pixels for limit 16,
                    // but 0 for 64 or 96 because 14 / 16 and 14 / 24 truncate, so longer-range
                    // shots fly level.
                    y += 14 / (limit / 4);
                    GameScreen.shotDistance += 4;
                } else if(animIndex == 1) {
                    x += 4;
                    y += 14 / (limit / 4);
                    GameScreen.shotDistance += 4;
                } else if(animIndex == 0) {
                    y -= 4;
                    GameScreen.shotDistance += 4;
                    // Upward shots get 14 pixels less allowance, so limit 16 becomes 2 and, from a
                    // zero distance, the impact starts on the first update; downward shots get 14
                    // more.
                    limit -= 14;
                } else if(animIndex == 2) {
                    y += 4;
                    GameScreen.shotDistance += 4;
                    limit += 14;
                } else
                if((animIndex == 4 || animIndex == 5) && animDone()) {
                    active = false;
                    GameScreen.shotDistance = 0;
                }
                // During a chase an upward shot is tested against each active kind 9 or 37 actor;
                // their boxes are reloaded first so hitWidth and offsets are current, and the
                // first hit ends the flight with impact animation 4.
                if(GameScreen.chaseActive && animIndex == 0) {
                    for(int idx = 0; idx < GameScreen.activeCount; idx++)
                        if(GameScreen.activeActors[idx].kind == 9 || GameScreen.activeActors[idx].kind == 37) {
                            GameScreen.activeActors[idx].loadBoxes(3);
                            if(GameScreen.activeActors[idx].hitWidth > 0 && hitTest(GameScreen.activeActors[idx].x + GameScreen.activeActors[idx].hitOffsetX, GameScreen.activeActors[idx].y + GameScreen.activeActors[idx].hitOffsetY, GameScreen.activeActors[idx].hitWidth, GameScreen.activeActors[idx].hitHeight) > 0) {
                                setAnimation(4, false, 0);
                                break;
                            }
                        }

                }
                // Over the allowance: impact 5 if the shot's tile (pixel / 16) is water, otherwise
                // 4. Excluding 4 and 5 first keeps the animation from restarting on every update.
                if(animIndex != 4 && animIndex != 5 && GameScreen.shotDistance > limit)
                    if(GameScreen.isWaterTile(x / 16, y / 16))
                        setAnimation(5, false, 0);
                    else
                        setAnimation(4, false, 0);
                // While impact 4 plays, the shot's attack box is tested against scene objects on
                // every update, so an object can be struck on any frame of it.
                if(animIndex == 4) {
                    int switchIdx = -1;
                    // Null slots are skipped here, unlike the kind 3 pickup loop further down,
                    // which stops at the first null.
                    for(int idx = 0; idx < GameScreen.sceneObjects.length; idx++) {
                        Actor obj;
                        if((obj = GameScreen.sceneObjects[idx]) == null)
                            continue;
                        if(obj.kind == 4) {
                            // A kind 4 object already in state 6 or showing animation 7 is not
                            // struck again, so repeated impact frames count once.
                            if(obj.state != 6 && obj.hitTest(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight) > 0)
                                if(obj.animIndex != 7) {
                                    obj.state = 6;
                                    // In a chase the struck object is finished off: count 0 with
                                    // cooldown 16 means its advance removes it on the 17th call,
                                    // and it takes direction 3 when it lies at larger x than the
                                    // walker, otherwise 1. Outside a chase it is stunned in state
                                    // 6 with animation 27, and its own state 6 branch releases it
                                    // once stateTime passes 5000.
                                    if(GameScreen.chaseActive) {
                                        obj.count = 0;
                                        obj.cooldown = 16;
                                        if(obj.x > GameScreen.playerWalker.x) {
                                            obj.direction = 3;
                                            obj.setAnimation(7, true, 2);
                                        } else {
                                            obj.direction = 1;
                                            obj.setAnimation(7, true, 0);
                                        }
                                    } else {
                                        if(obj.direction == 3)
                                            obj.setAnimation(27, true, 2);
                                        else
                                            obj.setAnimation(27, true, 0);
                                        obj.stateTime = 0;
                                    }
                                }
                        } else if(obj.kind == 5) {
                            // A kind 5 object loses one count per hit and the new value is copied
                            // into GameScreen.currentHp; state 2 blocks further hits until its own
                            // branch finishes the hit animation. When count reaches 0, that
                            // object's next advance with no cooldown left moves it to state 3.
                            if(obj.hitTest(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight) > 0 && obj.state != 2) {
                                obj.state = 2;
                                obj.count--;
                                GameScreen.currentHp = obj.count;
                                GameScreen.hudIcon.setAnimation(5, false, 0);
                                if(obj.x > GameScreen.playerWalker.x) {
                                    obj.direction = 3;
                                    obj.setAnimation(2, false, 2);
                                } else {
                                    obj.direction = 1;
                                    obj.setAnimation(2, false, 0);
                                }
                            }
                        } else if((obj.kind == 21 || obj.kind == 22) && obj.hitTest(x + atkOffsetX, y + atkOffsetY, atkWidth, atkHeight) > 0 && obj.animIndex != 2)
                            switchIdx = idx;
                    }

                    // A switch advances only when the impact animation is done: 0 goes to 1 and 1
                    // goes to 2, so each shot moves it one step and 2 is its last step.
                    if(animDone() && switchIdx >= 0) {
                        if(GameScreen.sceneObjects[switchIdx].animIndex == 0)
                            GameScreen.sceneObjects[switchIdx].setAnimation(1, true, 0);
                        else if(GameScreen.sceneObjects[switchIdx].animIndex == 1)
                            GameScreen.sceneObjects[switchIdx].setAnimation(2, true, 0);
                        else if(GameScreen.sceneObjects[switchIdx].animIndex == 0)
                            GameScreen.sceneObjects[switchIdx].setAnimation(1, true, 0);
                        else if(GameScreen.sceneObjects[switchIdx].animIndex == 1)
                            GameScreen.sceneObjects[switchIdx].setAnimation(2, true, 0);
                    }
                }
            } else {
                // Boxes are refreshed before any test below reads hitWidth, atkWidth or their
                // offsets.
                loadBoxes(3);
                int elapsed = delta;
                Actor self = this;
                // The vehicle, when present, is the player for the tests below; the walker is used
                // only when there is no vehicle.
                Actor target = GameScreen.playerVehicle;
                if(GameScreen.playerVehicle == null)
                        target = GameScreen.playerWalker;
                // Kind 4 walks a back-and-forth patrol and attacks on contact: state 0 walks or
                // idles, 4 plays an attack, and 6 is the stun set by a shot.
                if(self.kind == 4) {
                    int time = elapsed;
                    Actor player = target;
                    Actor spider = self;
                    switch(self.state) {
                        case 0:
                            // Only this kind defaults a zero speedDivisor, to 39, so it never
                            // divides by zero here.
                            if(spider.speedDivisor == 0)
                                spider.speedDivisor = 39;
                            // Step for this update, e.g. delta 100 / 39 = 2 pixels; the walking
                            // animation picks the axis and sign.
                            int dist = time / spider.speedDivisor;
                            int anim = 0;
                            int flip = 0;
                            if(spider.animIndex == 3 && spider.variant == 2) {
                                spider.x -= dist;
                                flip = 2;
                            } else
                                if(spider.animIndex == 3)
                                    spider.x += dist;
                                else
                                if(spider.animIndex == 19) {
                                    spider.y -= dist;
                                    // anim records the idle pose to use if the step gets blocked:
                                    // 16 after walk 19 and 9 after walk 12; it stays 0 for
                                    // horizontal walking.
                                    anim = 16;
                                } else
                                if(spider.animIndex == 12) {
                                    spider.y += dist;
                                    anim = 9;
                                } else
                                if((spider.animIndex == 0 || spider.animIndex == 16 || spider.animIndex == 9) && spider.stateTime > spider.idleTime)
                                    if(spider.animIndex == 0 && spider.variant != 2) {
                                        spider.setAnimation(3, true, 2);
                                        spider.direction = 3;
                                    } else
                                    if(spider.animIndex == 0 && spider.variant == 2) {
                                        spider.setAnimation(3, true, 0);
                                        spider.direction = 1;
                                    } else
                                    if(spider.animIndex == 9) {
                                        spider.setAnimation(19, true, 0);
                                        spider.direction = 0;
                                    } else
                                    if(spider.animIndex == 16) {
                                        spider.setAnimation(12, true, 0);
                                        spider.direction = 2;
                                    }
                            // blocked while walking: undo the step and go idle
                            if((spider.animIndex == 3 || spider.animIndex == 19 || spider.animIndex == 12) && (!GameEngine.canMoveActor(spider, player, spider.direction) || GameEngine.isOutside(spider))) {
                                if(spider.direction == 3)
                                    spider.x += dist;
                                else if(spider.direction == 1)
                                    spider.x -= dist;
                                else if(spider.direction == 0)
                                    spider.y += dist;
                                else if(spider.direction == 2)
                                    spider.y -= dist;
                                // The idle pose comes from anim and flip chosen during the step,
                                // and zeroing stateTime restarts the idleTime wait before the next
                                // walk.
                                spider.setAnimation(anim, true, flip);
                                spider.stateTime = 0;
                            }

                            // Contact with the player's hit box starts an attack whose animation
                            // follows the larger offset axis. For example, a player 10 pixels to
                            // the side and 30 below gives 15, 30 above gives 22, and otherwise 6,
                            // flipped when the player is at smaller x. The path is cleared on the
                            // way into state 4.
                            if(spider.overlaps(player.x + player.hitOffsetX, player.y + player.hitOffsetY, player.hitWidth, player.hitHeight)) {
                                int attackFlip = 0;
                                int attackAnim = 6;
                                if(Math.abs(player.y - spider.y) >= Math.abs(player.x - spider.x)) {
                                    if(player.y > spider.y)
                                        attackAnim = 15;
                                    else
                                    if(player.y < spider.y)
                                        attackAnim = 22;
                                } else
                                if(player.x > spider.x)
                                    attackAnim = 6;
                                else
                                if(player.x < spider.x) {
                                    attackAnim = 6;
                                    attackFlip = 2;
                                }
                                spider.setAnimation(attackAnim, false, attackFlip);
                                spider.state = 4;
                                spider.path = null;
                            }
                            break;

                        case 6:
                            // Stunned by a shot: once stateTime exceeds 5000 it returns to state 0
                            // with the idle pose for its direction.
                            if(spider.stateTime > 5000) {
                                spider.state = 0;
                                if(spider.direction == 3)
                                    spider.setAnimation(0, true, 2);
                                else
                                if(spider.direction == 1)
                                    spider.setAnimation(0, true, 0);
                                else
                                if(spider.direction == 0)
                                    spider.setAnimation(16, true, 0);
                                else
                                if(spider.direction == 2)
                                    spider.setAnimation(9, true, 0);
                                spider.stateTime = 0;
                            }
                            break;

                        case 4:
                            // Until the attack animation ends, every update in which the attack
                            // box (when atkWidth is non-zero) overlaps the player calls loseLife;
                            // then the actor returns to its idle pose and state 0.
                            if(spider.animDone()) {
                                if(spider.direction == 3)
                                    spider.setAnimation(0, true, 2);
                                else
                                if(spider.direction == 1)
                                    spider.setAnimation(0, true, 0);
                                else
                                if(spider.direction == 0)
                                    spider.setAnimation(16, true, 0);
                                else
                                if(spider.direction == 2)
                                    spider.setAnimation(9, true, 0);
                                spider.stateTime = 0;
                                spider.state = 0;
                            } else
                            if(spider.atkWidth > 0 && player.overlaps(spider.x + spider.atkOffsetX, spider.y + spider.atkOffsetY, spider.atkWidth, spider.atkHeight))
                                GameScreen.loseLife();
                            break;
                    }
                } else
                if(self.kind == 6) {
                    int time = elapsed;
                    Actor player = target;
                    Actor spider = self;
                    if(self.state == 0) {
                        // No default divisor for this kind, so speedDivisor must be non-zero.
                        int dist = time / spider.speedDivisor;
                        if(spider.direction == 3)
                            spider.x -= dist;
                        else
                            spider.x += dist;
                        // Rises by dist while below groundY (larger y); once y is no longer
                        // greater it snaps to groundY, so an overshoot past it lasts a single
                        // update.
                        if(spider.y > spider.groundY)
                            spider.y -= dist;
                        else
                            spider.y = spider.groundY;
                        // Leaving the play area undoes the sideways step and switches to state 1;
                        // otherwise, after readyTime, it starts the dive with animation 1 and
                        // state 2, without resetting stateTime.
                        if(GameEngine.isOutside(spider)) {
                            if(spider.direction == 3)
                                spider.x += dist;
                            else
                                spider.x -= dist;
                            spider.state = 1;
                            spider.stateTime = 0;
                        } else
                            if(spider.stateTime > spider.readyTime) {
                                spider.setAnimation(1, true, spider.direction != 3 ? 0 : 2);
                                spider.state = 2;
                            }
                    } else
                    if(spider.state == 1) {
                        int dist = time / spider.speedDivisor;
                        if(spider.y > spider.groundY)
                            spider.y -= dist;
                        else
                            spider.y = spider.groundY;
                        // After idleTime at the edge it swaps direction between 3 and 1, with the
                        // flip following, and goes back to state 0.
                        if(spider.stateTime > spider.idleTime) {
                            if(spider.direction == 3) {
                                spider.direction = 1;
                                spider.setAnimation(0, true, 0);
                            } else {
                                spider.direction = 3;
                                spider.setAnimation(0, true, 2);
                            }
                            spider.stateTime = 0;
                            spider.state = 0;
                        }
                    } else
                    if(spider.state == 2) {
                        // The dive moves sideways by delta / speedDivisor and down by delta /
                        // altDivisor, so altDivisor must be non-zero as well.
                        int dist = time / spider.speedDivisor;
                        int altDist = time / spider.altDivisor;
                        if(spider.direction == 3)
                            spider.x -= dist;
                        else
                            spider.x += dist;
                        if(GameEngine.isOutside(spider))
                            if(spider.direction == 3)
                                spider.x += dist;
                            else
                                spider.x -= dist;
                        spider.y += altDist;
                        int tx = spider.x / 16;
                        int ty = spider.y / 16;
                        // dropDepth is how far below groundY the actor has fallen. It lands after
                        // 16 to 31 pixels only on a ground level 2 tile, after 32 to 47 on level 1
                        // or higher, and always at 48 or more. E.g. groundY 64 and y 100 give 36,
                        // so the tile in row 100 / 16 = 6 must have level at least 1.
                        int dropDepth = spider.y - spider.groundY;
                        boolean landed = false;
                        if(dropDepth >= 16 && dropDepth < 32)
                            landed = GameScreen.getGroundLevel(tx, ty) == 2;
                        else
                        if(dropDepth >= 32 && dropDepth < 48)
                            landed = GameScreen.getGroundLevel(tx, ty) >= 1;
                        else
                        if(dropDepth >= 48)
                            landed = true;
                        if(landed) {
                            if(spider.direction == 3)
                                spider.setAnimation(2, false, 2);
                            else
                                spider.setAnimation(2, false, 0);
                            spider.state = 3;
                        }
                    } else
                    if(spider.state == 3) {
                        // The landing strike hurts on contact only while no ranged attack is
                        // active; when its animation ends the actor returns to state 0, which
                        // lifts it back to groundY.
                        if(!GameScreen.rangedAttackActive && spider.atkWidth > 0 && player.overlaps(spider.x + spider.atkOffsetX, spider.y + spider.atkOffsetY, spider.atkWidth, spider.atkHeight))
                            GameScreen.loseLife();
                        if(spider.animDone()) {
                            if(spider.direction == 3)
                                spider.setAnimation(0, true, 2);
                            else
                                spider.setAnimation(0, true, 0);
                            spider.state = 0;
                            spider.stateTime = 0;
                        }
                    }
                    // While a ranged attack is active, contact in states 0 or 1 still costs a
                    // life, but only when the player is in state 7.
                    if(GameScreen.rangedAttackActive && (spider.state == 0 || spider.state == 1) && player.state == 7 && spider.atkWidth > 0 && player.overlaps(spider.x + spider.atkOffsetX, spider.y + spider.atkOffsetY, spider.atkWidth, spider.atkHeight))
                        GameScreen.loseLife();
                } else
                if(self.kind == 14) {
                    // Kind 14 acts only after engagement, which the range check after the kind
                    // branches grants. The two chains match except that direction 3 draws with
                    // flip 2: 0 waits readyTime, 1 opens, 2 stays open for idleTime, and 3 closes.
                    // Contact while open moves to 5, and states 5 to 7 are the catch and escape.
                    Actor2 player = target;
                    Actor catcher = self;
                    if(self.engaged) {
                        if(catcher.direction == 3) {
                            if(catcher.state == 0 && catcher.stateTime > catcher.readyTime) {
                                catcher.setAnimation(1, false, 2);
                                catcher.state = 1;
                            } else
                            if(catcher.state == 1 && catcher.animDone()) {
                                catcher.setAnimation(2, true, 2);
                                catcher.state = 2;
                                catcher.stateTime = 0;
                            } else
                            if(catcher.state == 2 && catcher.stateTime > catcher.idleTime) {
                                catcher.setAnimation(3, false, 2);
                                catcher.state = 3;
                            } else
                            if(catcher.state == 3 && catcher.animDone()) {
                                catcher.setAnimation(0, true, 2);
                                catcher.state = 0;
                                catcher.stateTime = 0;
                            } else if(catcher.state == 5 && catcher.animDone()) {
                                player.active = false;
                                catcher.setAnimation(6, true, 2);
                                catcher.state = 6;
                                catcher.stateTime = 0;
                                GameScreen.beginPlayerDeath();
                            } else if(catcher.state == 6 && GameEngine.mashCount >= 5) {
                                catcher.setAnimation(5, false, 2);
                                catcher.state = 7;
                            } else if(catcher.state == 7 && catcher.animDone()) {
                                // Release: the player is reactivated with cooldown 16, which the
                                // kind 10 and 31 attack test and kind 5's movement both require to
                                // be spent before they act.
                                player.active = true;
                                player.cooldown = 16;
                                catcher.setAnimation(0, true, 2);
                                catcher.state = 0;
                                catcher.stateTime = 0;
                                GameEngine.suppressHud = false;
                            }
                        } else
                        if(catcher.state == 0 && catcher.stateTime > catcher.readyTime) {
                            catcher.setAnimation(1, false, 0);
                            catcher.state = 1;
                        } else
                        if(catcher.state == 1 && catcher.animDone()) {
                            catcher.setAnimation(2, true, 0);
                            catcher.state = 2;
                            catcher.stateTime = 0;
                        } else
                        if(catcher.state == 2 && catcher.stateTime > catcher.idleTime) {
                            catcher.setAnimation(3, false, 0);
                            catcher.state = 3;
                        } else
                        if(catcher.state == 3 && catcher.animDone()) {
                            catcher.setAnimation(0, true, 0);
                            catcher.state = 0;
                            catcher.stateTime = 0;
                        } else if(catcher.state == 5 && catcher.animDone()) {
                            player.active = false;
                            catcher.setAnimation(6, true, 0);
                            catcher.state = 6;
                            catcher.stateTime = 0;
                            GameScreen.beginPlayerDeath();
                        } else if(catcher.state == 6 && GameEngine.mashCount >= 5) {
                            catcher.setAnimation(5, false, 0);
                            catcher.state = 7;
                        } else if(catcher.state == 7 && catcher.animDone()) {
                            player.active = true;
                            player.cooldown = 16;
                            catcher.setAnimation(0, true, 0);
                            catcher.state = 0;
                            catcher.stateTime = 0;
                            GameEngine.suppressHud = false;
                        }
                        // Tested after the chain, so contact counts on the same update that enters
                        // state 2; contact outside state 2 does nothing.
                        if(catcher.state == 2 && catcher.atkWidth > 0 && player.overlaps(catcher.x + catcher.atkOffsetX, catcher.y + catcher.atkOffsetY, catcher.atkWidth, catcher.atkHeight)) {
                            if(catcher.direction == 3)
                                catcher.setAnimation(4, false, 2);
                            else
                                catcher.setAnimation(4, false, 0);
                            catcher.state = 5;
                        }
                        // Each update in state 6 reports a press to GameScreen.countMashPress; the
                        // escape test above reads the resulting count on a later update.
                        if(catcher.state == 6)
                            GameScreen.countMashPress();
                    }
                } else
                if(self.kind == 5) {
                    int time = elapsed;
                    Actor player = target;
                    Actor chaser = self;
                    if(self.engaged && chaser.state != 4) {
                        // Tiles are 16 pixels, so pixel / 16 gives the column and row; the tile
                        // ahead is one column to the facing side, with direction 3 looking at
                        // column - 1.
                        boolean onWater = GameScreen.isWaterTile(chaser.x / 16, chaser.y / 16);
                        boolean waterAhead = false;
                        if(chaser.direction == 3)
                            waterAhead = GameScreen.isWaterTile(chaser.x / 16 - 1, chaser.y / 16);
                        else
                            waterAhead = GameScreen.isWaterTile(chaser.x / 16 + 1, chaser.y / 16);
                        // State 0 only picks the animation for the terrain: leaving water with no
                        // water ahead plays 4, and entering water plays 1, both moving to state 1.
                        // Otherwise swim 3 or walk 0 is kept and is set only when not already
                        // showing.
                        if(chaser.state == 0) {
                            if(onWater) {
                                if(!waterAhead) {
                                    if(chaser.direction == 3)
                                        chaser.setAnimation(4, false, 2);
                                    else
                                        chaser.setAnimation(4, false, 0);
                                    chaser.state = 1;
                                } else
                                if(chaser.animIndex != 3)
                                    if(chaser.direction == 3)
                                        chaser.setAnimation(3, true, 2);
                                    else
                                        chaser.setAnimation(3, true, 0);
                            } else
                            if(waterAhead) {
                                if(chaser.direction == 3)
                                    chaser.setAnimation(1, false, 2);
                                else
                                    chaser.setAnimation(1, false, 0);
                                chaser.state = 1;
                            } else
                            if(chaser.animIndex != 0)
                                if(chaser.direction == 3)
                                    chaser.setAnimation(0, true, 2);
                                else
                                    chaser.setAnimation(0, true, 0);
                        } else
                        if(chaser.state == 1) {
                            // When the transition ends, the animation follows the current tile
                            // rather than the one that started it.
                            if(chaser.animDone()) {
                                if(onWater)
                                    if(chaser.direction == 3)
                                        chaser.setAnimation(3, true, 2);
                                    else
                                        chaser.setAnimation(3, true, 0);
                                else
                                if(chaser.direction == 3)
                                    chaser.setAnimation(0, true, 2);
                                else
                                    chaser.setAnimation(0, true, 0);
                                chaser.state = 0;
                                chaser.stateTime = 0;
                            }
                        } else
                        if(chaser.state == 2)
                            if(chaser.animDone()) {
                                if(chaser.direction == 3)
                                    chaser.setAnimation(0, true, 2);
                                else
                                    chaser.setAnimation(0, true, 0);
                                chaser.state = 0;
                                chaser.stateTime = 0;
                                GameEngine.pendingMenu = true;
                            } else {
                                if(onWater && chaser.animIndex != 5)
                                    if(chaser.direction == 3)
                                        chaser.changeAnimation(5, 2);
                                    else
                                        chaser.changeAnimation(5, 0);
                                GameEngine.pendingMenu = false;
                            }
                        // Exit walk after defeat: it first moves vertically to lane row 3, or to
                        // row 13 when at row 8 or below, then heads toward larger x until it no
                        // longer touches the camera rectangle, when it is removed and a dialog is
                        // shown. E.g. y 150 is row 9, so the lane is 13 and y grows until y / 16
                        // is 13.
                        if(chaser.state == 3) {
                            int moveAmt = time / chaser.slowDivisor;
                            int laneRow = 3;
                            if(chaser.y / 16 >= 8)
                                laneRow = 13;
                            if(chaser.y / 16 != laneRow) {
                                if(chaser.y / 16 > laneRow)
                                    chaser.y -= moveAmt;
                                else
                                    chaser.y += moveAmt;
                            } else {
                                chaser.x += moveAmt;
                                if(chaser.hitTest(GameScreen.cameraX, GameScreen.cameraY, GameEngine.screenWidth, GameEngine.screenHeight) <= 0) {
                                    chaser.active = false;
                                    chaser.engaged = false;
                                    GameEngine.pendingDialog = false;
                                    GameEngine.pendingMenu = false;
                                    GameScreen.showDialog(570360076);
                                }
                            }
                        } else
                        if(chaser.state != 2) {
                            // The chase is abandoned into state 4 when the actor leaves its zone
                            // or the vehicle is in state 2; both pending flags are cleared so
                            // other actors' sight wake-ups and encounters can run again.
                            if(GameEngine.isOutsideZone(chaser) || GameScreen.playerVehicle != null && GameScreen.playerVehicle.state == 2) {
                                GameEngine.pendingDialog = false;
                                GameEngine.pendingMenu = false;
                                chaser.state = 4;
                                chaser.setAnimation(0, true, 0);
                            } else {
                                // A fresh route from the actor's tile to the player's tile is
                                // computed on every update, with row first and column second in
                                // each pair of arguments.
                                chaser.path = GameEngine.findPath(chaser.y / 16, chaser.x / 16, player.y / 16, player.x / 16, false);
                                // With no route it drifts toward larger x by delta / speedDivisor
                                // and skips the attack test below.
                                if(chaser.path == null) {
                                    chaser.x += time / chaser.speedDivisor;
                                } else {
                                    // It moves only while the player's cooldown is spent, which
                                    // gives a released player a head start. The target is the
                                    // centre of the tile in path[0] (row) and path[1] (column),
                                    // e.g. column 5 gives x = 5 * 16 + 8 = 88.
                                    if(player.cooldown <= 0 && chaser.path != null && chaser.path.length > 1) {
                                        int nextX = (chaser.path[1] << 4) + 8;
                                        int nextY = (chaser.path[0] << 4) + 8;
                                        int startX = chaser.x;
                                        int startY = chaser.y;
                                        int step = time / chaser.speedDivisor;
                                        // On water the step uses altDivisor instead.
                                        if(onWater)
                                            step = time / chaser.altDivisor;
                                        // The vertical step comes first, then the horizontal one,
                                        // and each is undone if canMoveActor refuses that
                                        // direction: 0 for smaller y, 2 for larger y, 3 for
                                        // smaller x, 1 for larger x.
                                        if(nextY != startY)
                                            if(nextY < startY) {
                                                chaser.y -= step;
                                                if(!GameEngine.canMoveActor(chaser, player, 0))
                                                    chaser.y += step;
                                            } else {
                                                chaser.y += step;
                                                if(!GameEngine.canMoveActor(chaser, player, 2))
                                                    chaser.y -= step;
                                            }
                                        // During a transition (state 1) it keeps moving the way it
                                        // faces instead of steering to the tile centre.
                                        if(chaser.state == 1) {
                                            if(chaser.direction == 3) {
                                                chaser.x -= step;
                                                if(!GameEngine.canMoveActor(chaser, player, 3))
                                                    chaser.x += step;
                                            } else {
                                                chaser.x += step;
                                                if(!GameEngine.canMoveActor(chaser, player, 1))
                                                    chaser.x -= step;
                                            }
                                        } else
                                        if(nextX != startX)
                                            if(nextX < startX) {
                                                chaser.x -= step;
                                                if(!GameEngine.canMoveActor(chaser, player, 3))
                                                    chaser.x += step;
                                                // Facing changes only when more than one step of
                                                // horizontal gap remains, so it does not flip while
                                                // settling on a tile centre; the current tile picks
                                                // the swim or walk animation.
                                                if(startX - nextX > step)
                                                    if(onWater && (chaser.direction == 1 || chaser.variant != 2)) {
                                                        chaser.direction = 3;
                                                        chaser.setAnimation(3, true, 2);
                                                    } else
                                                    if(chaser.direction == 1 || chaser.variant != 2) {
                                                        chaser.direction = 3;
                                                        chaser.setAnimation(0, true, 2);
                                                    }
                                            } else {
                                                chaser.x += step;
                                                if(!GameEngine.canMoveActor(chaser, player, 1))
                                                    chaser.x -= step;
                                                if(nextX - startX > step)
                                                    if(onWater && (chaser.direction == 3 || chaser.variant == 2)) {
                                                        chaser.direction = 1;
                                                        chaser.setAnimation(3, true, 0);
                                                    } else
                                                    if(chaser.direction == 3 || chaser.variant == 2) {
                                                        chaser.direction = 1;
                                                        chaser.setAnimation(0, true, 0);
                                                    }
                                            }
                                    }
                                    // The attack box is tested whenever a route exists, even when
                                    // the player's cooldown has stopped the movement.
                                    if(player.overlaps(chaser.x + chaser.atkOffsetX, chaser.y + chaser.atkOffsetY, chaser.atkWidth, chaser.atkHeight))
                                        GameScreen.loseLife();
                                }
                            }
                        }
                    }
                } else
                if(self.kind == 13) {
                    // Kind 13 is collectable: animations 0, 1 and 2 are the uncollected forms and
                    // 3, 4 and 5 their collected forms; once a collected animation ends the actor
                    // deactivates.
                    Actor player = target;
                    Actor pickup = self;
                    if(self.animIndex != 3 && pickup.animIndex != 4 && pickup.animIndex != 5) {
                        // The player collects it unless a ranged attack is active, in which case
                        // only a player in state 9 can.
                        if((!GameScreen.rangedAttackActive || player.state == 9) && pickup.hitTest(player.x + player.hitOffsetX, player.y + player.hitOffsetY, player.hitWidth, player.hitHeight) > 0) {
                            if(pickup.animIndex == 0)
                                pickup.setAnimation(3, false, 0);
                            else
                            if(pickup.animIndex == 1) {
                                pickup.setAnimation(4, false, 0);
                            } else
                            if(pickup.animIndex == 2) {
                                pickup.setAnimation(5, false, 0);
                                if(GameEngine.specialPickupMask == 0)
                                    GameScreen.showDialog(570360105);
                                // Sets bit levelNumber - 1 (the shift binds looser than the
                                // minus), e.g. level 3 sets the value 4; the dialog shows only
                                // while no bit is set yet.
                                GameEngine.specialPickupMask |= 1 << GameScreen.levelNumber - 1;
                            }
                            // count goes to both score and progress. For example, count 10 at
                            // score 95 gives 105, which wraps to 5, raises barMaxUnits by one up
                            // to 10, and refills lives to it. A single pickup grants at most one
                            // unit however large count is.
                            GameScreen.score += pickup.count;
                            GameScreen.progress += pickup.count;
                            GameScreen.hitFlashTimer = 4;
                            GameScreen.redrawNeeded = true;
                            if(GameScreen.score >= 100) {
                                GameScreen.score %= 100;
                                if(GameScreen.barMaxUnits < 10)
                                    GameScreen.barMaxUnits++;
                                GameScreen.lives = GameScreen.barMaxUnits;
                            }
                            GameScreen.startMusic(0);
                        }
                    } else if(pickup.animDone())
                        pickup.active = false;
                } else
                if(self.kind == 35) {
                    // Kind 35 switches once to looping animation 1 when a levelType 1 level's
                    // progress has reached levelGoal, or, on a level with entries, once progress
                    // exceeds half the goal (goal 30 needs progress 16).
                    if(GameEngine.levelType == 1 && GameScreen.progress >= GameEngine.levelGoal && self.animIndex != 1)
                        self.setAnimation(1, true, 0);
                    if(GameScreen.entryTotal > 0 && GameScreen.progress > GameEngine.levelGoal / 2 && self.animIndex != 1)
                        self.setAnimation(1, true, 0);
                } else
                if(self.kind == 23) {
                    // Kind 23 cycles between idle 0 and action 1 using idleTime; the action hurts
                    // only while a ranged attack is active.
                    if(self.state == 0 && self.stateTime > self.idleTime) {
                        self.state = 1;
                        self.setAnimation(1, false, 0);
                    } else
                    if(self.state == 1) {
                        if(self.animDone()) {
                            self.state = 0;
                            self.setAnimation(0, true, 0);
                            self.stateTime = 0;
                        }
                        if(GameScreen.rangedAttackActive && self.atkWidth > 0 && target.overlaps(self.x + self.atkOffsetX, self.y + self.atkOffsetY, self.atkWidth, self.atkHeight))
                            GameScreen.loseLife();
                    }
                } else if(self.kind == 10 || self.kind == 31) {
                    // Kinds 10 and 31 run the same cycle but hurt only when no ranged attack is
                    // active and the player's cooldown is spent. Kind 10 costs a life. Kind 31
                    // puts the vehicle into state 13 with animation 33 or 34, or the walker into
                    // state 10 with animation 25, then starts the death sequence. The state tests
                    // keep it from restarting on later frames.
                    Actor player = target;
                    if(self.state == 0 && self.stateTime > self.idleTime) {
                        self.state = 1;
                        self.setAnimation(1, false, 0);
                    } else if(self.state == 1) {
                        if(self.animDone()) {
                            self.state = 0;
                            self.setAnimation(0, true, 0);
                            self.stateTime = 0;
                        }
                        if(!GameScreen.rangedAttackActive && self.atkWidth > 0 && player.cooldown <= 0 && player.overlaps(self.x + self.atkOffsetX, self.y + self.atkOffsetY, self.atkWidth, self.atkHeight)) {
                            if(self.kind == 10)
                                GameScreen.loseLife();
                            else if(self.kind == 31)
                                if(GameScreen.playerVehicle != null && GameScreen.playerVehicle.state != 13)
                                {
                                    GameScreen.playerVehicle.state = 13;
                                    if(GameScreen.playerVehicle.direction == 3 || GameScreen.playerVehicle.direction == 0)
                                        GameScreen.playerVehicle.setAnimation(33, false, 0);
                                    else
                                        GameScreen.playerVehicle.setAnimation(34, false, 0);
                                    GameScreen.beginPlayerDeath();
                                } else
                                if(GameScreen.playerWalker != null && GameScreen.playerWalker.state != 10)
                                {
                                    GameScreen.playerWalker.state = 10;
                                    if(GameScreen.playerWalker.direction == 3 || GameScreen.playerWalker.direction == 0)
                                        GameScreen.playerWalker.setAnimation(25, false, 2);
                                    else
                                        GameScreen.playerWalker.setAnimation(25, false, 0);
                                    GameScreen.beginPlayerDeath();
                                }
                        }
                    }
                } else if(self.kind == 25 || self.kind == 28) {
                    // Contact only flags player.hit; these kinds have no timer or state.
                    Actor player = target;
                    Actor trap = self;
                    if(trap.hitWidth > 0 && player.touches(trap.x + trap.hitOffsetX, trap.y + trap.hitOffsetY, trap.hitWidth, trap.hitHeight))
                        player.hit = true;
                } else if(self.kind == 26) {
                    // Timed cycle 0, then 1 (animation 1 once), then 2 (animation 3 looping for
                    // readyTime), then 3 (animation 2 once), then back to 0. The idle timer is
                    // zeroed every update unless the player is touching the actor or has touched
                    // it this cycle, so it fires idleTime after first contact; the latch clears
                    // when the cycle ends.
                    Actor player = target;
                    Actor bomb = self;
                    if(bomb.hitWidth > 0 && player.touches(bomb.x + bomb.hitOffsetX, bomb.y + bomb.hitOffsetY, bomb.hitWidth, bomb.hitHeight)){
                        player.hit = true;
                        bomb.latched = true;
                    }else{
                        if(bomb.state == 0 && !bomb.latched){
                            bomb.stateTime = 0;
                        }
                    }
                    // The steps are separate ifs, not else-ifs, so after one step the later steps
                    // are still tested in the same update.
                    if(bomb.state == 0 && bomb.stateTime > bomb.idleTime){
                        bomb.state = 1;
                        bomb.setAnimation(1, false, 0);
                    }
                    if(bomb.state == 1 && bomb.animDone()) {
                        bomb.state = 2;
                        bomb.stateTime = 0;
                        bomb.setAnimation(3, true, 0);
                    }
                    if(bomb.state == 2 && bomb.stateTime > bomb.readyTime) {
                        bomb.state = 3;
                        bomb.setAnimation(2, false, 0);
                    }
                    if(bomb.state == 3 && bomb.animDone()) {
                        bomb.state = 0;
                        bomb.setAnimation(0, true, 0);
                        bomb.stateTime = 0;
                        bomb.latched = false;
                    }
                } else if(self.kind == 27) {
                    // Same cycle as kind 26 without the latch, so it runs on its timers whether or
                    // not the player is near.
                    Actor player = target;
                    Actor bomb = self;
                    if(bomb.hitWidth > 0 && player.touches(bomb.x + bomb.hitOffsetX, bomb.y + bomb.hitOffsetY, bomb.hitWidth, bomb.hitHeight))
                        player.hit = true;
                    if(bomb.state == 0 && bomb.stateTime > bomb.idleTime){
                        bomb.state = 1;
                        bomb.setAnimation(1, false, 0);
                    }
                    if(bomb.state == 1 && bomb.animDone()) {
                        bomb.state = 2;
                        bomb.stateTime = 0;
                        bomb.setAnimation(3, true, 0);
                    }
                    if(bomb.state == 2 && bomb.stateTime > bomb.readyTime) {
                        bomb.state = 3;
                        bomb.setAnimation(2, false, 0);
                    }
                    if(bomb.state == 3 && bomb.animDone()) {
                        bomb.state = 0;
                        bomb.setAnimation(0, true, 0);
                        bomb.stateTime = 0;
                    }
                } else if(self.kind == 29) {
                    // Same as kind 26: contact latches and keeps the idle timer running.
                    Actor player = target;
                    Actor rotor = self;
                    if(rotor.hitWidth > 0 && player.touches(rotor.x + rotor.hitOffsetX, rotor.y + rotor.hitOffsetY, rotor.hitWidth, rotor.hitHeight)) {
                        player.hit = true;
                        rotor.latched = true;
                    } else {
                        if(rotor.state == 0 && !rotor.latched)
                            rotor.stateTime = 0;
                    }
                    if(rotor.state == 0 && rotor.stateTime > rotor.idleTime) {
                        rotor.state = 1;
                        rotor.setAnimation(1, false, 0);
                    }
                    if(rotor.state == 1 && rotor.animDone()) {
                        rotor.state = 2;
                        rotor.stateTime = 0;
                        rotor.setAnimation(3, true, 0);
                    }
                    if(rotor.state == 2 && rotor.stateTime > rotor.readyTime) {
                        rotor.state = 3;
                        rotor.setAnimation(2, false, 0);
                    }
                    if(rotor.state == 3 && rotor.animDone()) {
                        rotor.state = 0;
                        rotor.setAnimation(0, true, 0);
                        rotor.stateTime = 0;
                        rotor.latched = false;
                    }
                } else if(self.kind == 30) {
                    // Same as kind 27: contact flags player.hit but does not affect the timer.
                    Actor player = target;
                    Actor rotor = self;
                    if(rotor.hitWidth > 0 && player.touches(rotor.x + rotor.hitOffsetX, rotor.y + rotor.hitOffsetY, rotor.hitWidth, rotor.hitHeight))
                        player.hit = true;
                    if(rotor.state == 0 && rotor.stateTime > rotor.idleTime) {
                        rotor.state = 1;
                        rotor.setAnimation(1, false, 0);
                    }
                    if(rotor.state == 1 && rotor.animDone()) {
                        rotor.state = 2;
                        rotor.stateTime = 0;
                        rotor.setAnimation(3, true, 0);
                    }
                    if(rotor.state == 2 && rotor.stateTime > rotor.readyTime) {
                        rotor.state = 3;
                        rotor.setAnimation(2, false, 0);
                    }
                    if(rotor.state == 3 && rotor.animDone()) {
                        rotor.state = 0;
                        rotor.setAnimation(0, true, 0);
                        rotor.stateTime = 0;
                    }
                } else if (self.kind == 32) {
                    // Kind 32 cycles: idle 0 for idleTime, 1 once, 2 looping for readyTime, 3
                    // once, then idle. In state 2, every update of contact with the attack box
                    // calls hurtPlayer, except when the target is kind 3 during a ranged attack,
                    // and this test does not require atkWidth > 0.
                    Actor alien = self;
                    if (alien.state == 0 && alien.stateTime > alien.idleTime) {
                        alien.state = 1;
                        alien.setAnimation(1, false, 0);
                    }
                    if (alien.state == 1 && alien.animDone()) {
                        alien.state = 2;
                        alien.setAnimation(2, true, 0);
                        alien.stateTime = 0;
                    }
                    if (alien.state == 2) {
                        if (alien.stateTime > alien.readyTime) {
                            alien.state = 3;
                            alien.setAnimation(3, false, 0);
                        } else if ((target.kind != 3 || !GameScreen.rangedAttackActive) && target.overlaps(alien.x + alien.atkOffsetX, alien.y + alien.atkOffsetY, alien.atkWidth, alien.atkHeight)) {
                            GameScreen.hurtPlayer();
                        }
                    }
                    if (alien.state == 3 && alien.animDone()) {
                        alien.state = 0;
                        alien.setAnimation(0, true, 0);
                        alien.stateTime = 0;
                    }
                } else if(self.kind == 3 && GameScreen.entryTotal > GameScreen.entryIndex) {
                    int time = elapsed;
                    Actor actor = self;
                    if(self.animIndex != GameScreen.entryTargets[GameScreen.entryIndex]) {
                        int anim = GameScreen.entryTargets[GameScreen.entryIndex];
                        actor.setAnimation(anim, true, 0);
                    }
                    // The route is computed once and reused; it is replaced only when a waypoint
                    // is reached.
                    if(actor.path == null)
                        actor.path = GameEngine.findPath(actor.y / 16, actor.x / 16, GameScreen.entryDelays[GameScreen.entryIndex], GameScreen.entryIds[GameScreen.entryIndex], false);
                    if(actor.path != null && actor.path.length > 1) {
                        // nextX and nextY are read before any shift below, so this update still
                        // steers toward the pair that was first.
                        int dist = time / GameScreen.entryScales[GameScreen.entryIndex];
                        int nextX = (actor.path[1] << 4) + 8;
                        int nextY = (actor.path[0] << 4) + 8;
                        int startX = actor.x;
                        int startY = actor.y;
                        // On the waypoint tile with another waypoint left, the index advances and
                        // a route to the next waypoint replaces the path; at the last waypoint the
                        // actor stays.
                        if(actor.x / 16 == GameScreen.entryIds[GameScreen.entryIndex] && actor.y / 16 == GameScreen.entryDelays[GameScreen.entryIndex] && GameScreen.entryTotal > GameScreen.entryIndex + 1) {
                            GameScreen.entryIndex++;
                            actor.path = GameEngine.findPath(actor.y / 16, actor.x / 16, GameScreen.entryDelays[GameScreen.entryIndex], GameScreen.entryIds[GameScreen.entryIndex], false);
                        } else
                        if(actor.x / 16 == actor.path[1] && actor.y / 16 == actor.path[0])
                            for(int pathidx = 0; pathidx < actor.path.length - 2; pathidx++)
                                actor.path[pathidx] = actor.path[pathidx + 2];

                        // Each axis moves only while the actor's tile differs from the target on
                        // that axis, so stepping on an axis stops once it is aligned.
                        if(actor.x / 16 != actor.path[1])
                            if(nextX < startX)
                                actor.x -= dist;
                            else
                            if(nextX > startX)
                                actor.x += dist;
                        if(actor.y / 16 != actor.path[0])
                            if(nextY < startY)
                                actor.y -= dist;
                            else
                            if(nextY > startY)
                                actor.y += dist;
                    }
                    // Kind 13 pickups within 16 pixels (squared distance at most 256, e.g. dx 10
                    // and dy 12 give 244) that also overlap this actor are collected, adding their
                    // count to timerAccum instead of score; only forms 0 and 2 react. The loop
                    // stops at the first empty slot.
                    for(int idx = 0; idx < GameScreen.sceneObjects.length && GameScreen.sceneObjects[idx] != null; idx++)
                        if(GameScreen.sceneObjects[idx].kind == 13 && (GameScreen.sceneObjects[idx].x - actor.x) * (GameScreen.sceneObjects[idx].x - actor.x) + (GameScreen.sceneObjects[idx].y - actor.y) * (GameScreen.sceneObjects[idx].y - actor.y) <= 256 && actor.hitTest(GameScreen.sceneObjects[idx].x + GameScreen.sceneObjects[idx].hitOffsetX, GameScreen.sceneObjects[idx].y + GameScreen.sceneObjects[idx].hitOffsetY, GameScreen.sceneObjects[idx].hitWidth, GameScreen.sceneObjects[idx].hitHeight) > 0) {
                            if(GameScreen.sceneObjects[idx].animIndex == 0) {
                                GameScreen.sceneObjects[idx].setAnimation(3, false, 0);
                                GameScreen.timerAccum += GameScreen.sceneObjects[idx].count;
                            } else
                            if(GameScreen.sceneObjects[idx].animIndex == 2) {
                                GameScreen.sceneObjects[idx].setAnimation(5, false, 0);
                                GameScreen.timerAccum += GameScreen.sceneObjects[idx].count;
                            }
                        }

                }
                // Same vehicle-or-walker choice as target, used by the engagement checks below.
                Actor2 viewer = GameScreen.playerVehicle;
                if(GameScreen.playerVehicle == null)
                    viewer = GameScreen.playerWalker;
                // Kind 14 engages when the viewer overlaps its range box and starts its chain at
                // state 0.
                if(self.kind == 14 && !self.engaged && viewer.overlaps(self.rangeX, self.rangeY, self.rangeWidth, self.rangeHeight)) {
                    self.engaged = true;
                    self.state = 0;
                }
                // wake up once the player enters the sight box in front of this actor
                if(self.kind != 5 && self.sightWidth > 0 && !self.engaged && (!GameEngine.pendingDialog || self.kind == 18)) {
                    // While a dialog is pending only kind 18 can wake this way, and kind 5 uses
                    // the range box below instead. Placement example: direction 3 at (200, 100)
                    // with a 64 by 32 sight gives the box (136, 84, 64, 32) on the smaller x side;
                    // direction 0 puts it above. Any other direction leaves the box at (0, 0).
                    int boxX = 0;
                    int boxY = 0;
                    int boxW = self.sightWidth;
                    int boxH = self.sightHeight;
                    if(self.direction == 3) {
                        boxX = self.x - boxW;
                        boxY = self.y - boxH / 2;
                    } else if(self.direction == 1) {
                        boxX = self.x;
                        boxY = self.y - boxH / 2;
                    } else if(self.direction == 0) {
                        boxX = self.x - boxW / 2;
                        boxY = self.y - boxH;
                    } else if(self.direction == 2) {
                        boxX = self.x - boxW / 2;
                        boxY = self.y;
                    }
                    // Waking zeroes stateTime, so a machine's first wait counts from this moment.
                    if(viewer.hitTest(boxX, boxY, boxW, boxH) > 0) {
                        self.engaged = true;
                        self.stateTime = 0;
                    }
                }
                // Kind 5 starts its encounter when the viewer is within its range box and no
                // dialog is pending. Setting pendingDialog then blocks sight wake-ups of kinds
                // other than 18, and any other kind 5 encounter, until the chase ends or is
                // abandoned.
                if(self.kind == 5 && self.rangeWidth > 0 && !self.engaged && !GameEngine.pendingDialog && viewer.withinBox(self.rangeX, self.rangeY, self.rangeWidth, self.rangeHeight)) {
                    self.engaged = true;
                    self.stateTime = 0;
                    GameEngine.pendingMenu = true;
                    GameEngine.pendingDialog = true;
                    GameScreen.startEncounter();
                    GameScreen.startMusic(0);
                }
            }
        }
        // Called for inactive actors too, so their cooldown keeps counting down.
        advance(delta);
    }

    /**
     * End-of-frame bookkeeping. A running cooldown postpones the count check: with count 0 and
     * cooldown 16, the 17th call acts. Then an actor with count 0 or below is deactivated and
     * disengaged without animating, except kind 5, which enters state 3 with looping animation 7
     * once, since later calls find it already in state 3. Active actors then advance their Actor2
     * animation by delta.
     */
    public final void advance(int delta){
        if(cooldown > 0)
            cooldown--;
        else
        if(count <= 0)
            if(kind != 5) {
                active = false;
                engaged = false;
                return;
            } else
            if(state != 3) {
                state = 3;
                setAnimation(7, true, 0);
            }
        if(active)
            super.tick(delta);
    }
}
