public class Actor extends Actor2 {
    Actor(){}

    Actor(int type){
        super(type);
    }
    int rate;
    int state = -1;
    int rangeWidth;
    int rangeHeight;
    int rangeX;
    int rangeY;
    int sightWidth;
    int sightHeight;
    int[] path = null;
    int stateTime;
    int count = 1;
    int readyTime;
    int speedDivisor;
    int delay;
    int idleTime;
    int slowDivisor;
    int slot;
    int flags;
    boolean hit;
    private boolean latched;
    int altDivisor;

    public void update(int delta){
        if(GameScreen.scriptMode > 0) {
            if(kind == 15 || kind == 16 || kind == 17 ||
                    kind == 4 || kind == 5 || kind == 6 || kind == 12 ||
                    kind == 33 || kind == 34  || kind == 2 || kind == 36 || kind == 13 || kind == 2) {
                stateTime += delta;
                super.step(delta);
            }
            return;
        }
        stateTime += delta;
        if(alive) {
            if (kind == 8) {
                int limit = 16;
                if(GameScreen.pendingByte == 1)
                    limit = 64;
                else if(GameScreen.pendingByte == 2)
                    limit = 96;
                if(direction == 3) {
                    posX -= 4;
                    posY += 14 / (limit / 4);
                    GameScreen.pendingInt += 4;
                } else if(direction == 1) {
                    posX += 4;
                    posY += 14 / (limit / 4);
                    GameScreen.pendingInt += 4;
                } else if(direction == 0) {
                    posY -= 4;
                    GameScreen.pendingInt += 4;
                    limit -= 14;
                } else if(direction == 2) {
                    posY += 4;
                    GameScreen.pendingInt += 4;
                    limit += 14;
                } else
                if((direction == 4 || direction == 5) && animDone()) {
                    alive = false;
                    GameScreen.pendingInt = 0;
                }
                if(GameScreen.chaseActive && direction == 0) {
                    for(int idx = 0; idx < GameScreen.activeCount; idx++)
                        if(GameScreen.activeActors[idx].kind == 9 || GameScreen.activeActors[idx].kind == 37) {
                            GameScreen.activeActors[idx].setMode(3);
                            if(GameScreen.activeActors[idx].hitWidth > 0 && hitTest(GameScreen.activeActors[idx].posX + GameScreen.activeActors[idx].hitOffsetX, GameScreen.activeActors[idx].posY + GameScreen.activeActors[idx].hitOffsetY, GameScreen.activeActors[idx].hitWidth, GameScreen.activeActors[idx].hitHeight) > 0) {
                                playAnim(4, false, 0);
                                break;
                            }
                        }

                }
                if(direction != 4 && direction != 5 && GameScreen.pendingInt > limit)
                    if(GameScreen.isWaterTile(posX / 16, posY / 16))
                        playAnim(5, false, 0);
                    else
                        playAnim(4, false, 0);
                if(direction == 4) {
                    int switchIdx = -1;
                    for(int idx = 0; idx < GameScreen.sceneObjects.length; idx++) {
                        Actor obj;
                        if((obj = GameScreen.sceneObjects[idx]) == null)
                            continue;
                        if(obj.kind == 4) {
                            if(obj.state != 6 && obj.hitTest(posX + atkOffsetX, posY + atkOffsetY, atkWidth, atkHeight) > 0)
                                if(obj.direction != 7) {
                                    obj.state = 6;
                                    if(GameScreen.chaseActive) {
                                        obj.count = 0;
                                        obj.cooldown = 16;
                                        if(obj.posX > GameScreen.playerWalker.posX) {
                                            obj.facing = 3;
                                            obj.playAnim(7, true, 2);
                                        } else {
                                            obj.facing = 1;
                                            obj.playAnim(7, true, 0);
                                        }
                                    } else {
                                        if(obj.facing == 3)
                                            obj.playAnim(27, true, 2);
                                        else
                                            obj.playAnim(27, true, 0);
                                        obj.stateTime = 0;
                                    }
                                }
                        } else if(obj.kind == 5) {
                            if(obj.hitTest(posX + atkOffsetX, posY + atkOffsetY, atkWidth, atkHeight) > 0 && obj.state != 2) {
                                obj.state = 2;
                                obj.count--;
                                GameScreen.currentHp = obj.count;
                                GameScreen.hudIcon.playAnim(5, false, 0);
                                if(obj.posX > GameScreen.playerWalker.posX) {
                                    obj.facing = 3;
                                    obj.playAnim(2, false, 2);
                                } else {
                                    obj.facing = 1;
                                    obj.playAnim(2, false, 0);
                                }
                            }
                        } else if((obj.kind == 21 || obj.kind == 22) && obj.hitTest(posX + atkOffsetX, posY + atkOffsetY, atkWidth, atkHeight) > 0 && obj.direction != 2 && obj.direction != 2)
                            switchIdx = idx;
                    }

                    if(animDone() && switchIdx >= 0) {
                        if(GameScreen.sceneObjects[switchIdx].direction == 0)
                            GameScreen.sceneObjects[switchIdx].playAnim(1, true, 0);
                        else if(GameScreen.sceneObjects[switchIdx].direction == 1)
                            GameScreen.sceneObjects[switchIdx].playAnim(2, true, 0);
                        else if(GameScreen.sceneObjects[switchIdx].direction == 0)
                            GameScreen.sceneObjects[switchIdx].playAnim(1, true, 0);
                        else if(GameScreen.sceneObjects[switchIdx].direction == 1)
                            GameScreen.sceneObjects[switchIdx].playAnim(2, true, 0);
                    }
                }
            } else {
                setMode(3);
                int elapsed = delta;
                Actor self = this;
                Actor target = GameScreen.playerVehicle;
                if(GameScreen.playerVehicle == null)
                        target = GameScreen.playerWalker;
                if(self.kind == 4) {
                    int time = elapsed;
                    Actor player = target;
                    Actor spider = self;
                    switch(self.state) {
                        case 0:
                            if(spider.speedDivisor == 0)
                                spider.speedDivisor = 39;
                            int dist = time / spider.speedDivisor;
                            int anim = 0;
                            int flip = 0;
                            if(spider.direction == 3 && spider.variant == 2) {
                                spider.posX -= dist;
                                flip = 2;
                            } else
                                if(spider.direction == 3)
                                    spider.posX += dist;
                                else
                                if(spider.direction == 19) {
                                    spider.posY -= dist;
                                    anim = 16;
                                } else
                                if(spider.direction == 12) {
                                    spider.posY += dist;
                                    anim = 9;
                                } else
                                if((spider.direction == 0 || spider.direction == 16 || spider.direction == 9) && spider.stateTime > spider.idleTime)
                                    if(spider.direction == 0 && spider.variant != 2) {
                                        spider.playAnim(3, true, 2);
                                        spider.facing = 3;
                                    } else
                                    if(spider.direction == 0 && spider.variant == 2) {
                                        spider.playAnim(3, true, 0);
                                        spider.facing = 1;
                                    } else
                                    if(spider.direction == 9) {
                                        spider.playAnim(19, true, 0);
                                        spider.facing = 0;
                                    } else
                                    if(spider.direction == 16) {
                                        spider.playAnim(12, true, 0);
                                        spider.facing = 2;
                                    }
                            // blocked while walking: undo the step and go idle
                            if((spider.direction == 3 || spider.direction == 19 || spider.direction == 12) && (!GameEngine.canMoveActor(spider, player, spider.facing) || GameEngine.isOutside(spider))) {
                                if(spider.facing == 3)
                                    spider.posX += dist;
                                else if(spider.facing == 1)
                                    spider.posX -= dist;
                                else if(spider.facing == 0)
                                    spider.posY += dist;
                                else if(spider.facing == 2)
                                    spider.posY -= dist;
                                spider.playAnim(anim, true, flip);
                                spider.stateTime = 0;
                            }

                            if(spider.overlaps(player.posX + player.hitOffsetX, player.posY + player.hitOffsetY, player.hitWidth, player.hitHeight)) {
                                int arrowDir = 0;
                                int anim1 = 6;
                                if(Math.abs(player.posY - spider.posY) >= Math.abs(player.posX - spider.posX)) {
                                    if(player.posY > spider.posY)
                                        anim1 = 15;
                                    else
                                    if(player.posY < spider.posY)
                                        anim1 = 22;
                                } else
                                if(player.posX > spider.posX)
                                    anim1 = 6;
                                else
                                if(player.posX < spider.posX) {
                                    anim1 = 6;
                                    arrowDir = 2;
                                }
                                spider.playAnim(anim1, false, arrowDir);
                                spider.state = 4;
                                spider.path = null;
                            }
                            break;

                        case 6:
                            if(spider.stateTime > 5000) {
                                spider.state = 0;
                                if(spider.facing == 3)
                                    spider.playAnim(0, true, 2);
                                else
                                if(spider.facing == 1)
                                    spider.playAnim(0, true, 0);
                                else
                                if(spider.facing == 0)
                                    spider.playAnim(16, true, 0);
                                else
                                if(spider.facing == 2)
                                    spider.playAnim(9, true, 0);
                                spider.stateTime = 0;
                            }
                            break;

                        case 4:
                            if(spider.animDone()) {
                                if(spider.facing == 3)
                                    spider.playAnim(0, true, 2);
                                else
                                if(spider.facing == 1)
                                    spider.playAnim(0, true, 0);
                                else
                                if(spider.facing == 0)
                                    spider.playAnim(16, true, 0);
                                else
                                if(spider.facing == 2)
                                    spider.playAnim(9, true, 0);
                                spider.stateTime = 0;
                                spider.state = 0;
                            } else
                            if(spider.atkWidth > 0 && player.overlaps(spider.posX + spider.atkOffsetX, spider.posY + spider.atkOffsetY, spider.atkWidth, spider.atkHeight))
                                GameScreen.loseLife();
                            break;
                    }
                } else
                if(self.kind == 6) {
                    int time = elapsed;
                    Actor player = target;
                    Actor spider = self;
                    if(self.state == 0) {
                        int dist = time / spider.speedDivisor;
                        if(spider.facing == 3)
                            spider.posX -= dist;
                        else
                            spider.posX += dist;
                        if(spider.posY > spider.groundY)
                            spider.posY -= dist;
                        else
                            spider.posY = spider.groundY;
                        if(GameEngine.isOutside(spider)) {
                            if(spider.facing == 3)
                                spider.posX += dist;
                            else
                                spider.posX -= dist;
                            spider.state = 1;
                            spider.stateTime = 0;
                        } else
                            if(spider.stateTime > spider.readyTime) {
                                spider.playAnim(1, true, spider.facing != 3 ? 0 : 2);
                                spider.state = 2;
                            }
                    } else
                    if(spider.state == 1) {
                        int dist = time / spider.speedDivisor;
                        if(spider.posY > spider.groundY)
                            spider.posY -= dist;
                        else
                            spider.posY = spider.groundY;
                        if(spider.stateTime > spider.idleTime) {
                            if(spider.facing == 3) {
                                spider.facing = 1;
                                spider.playAnim(0, true, 0);
                            } else {
                                spider.facing = 3;
                                spider.playAnim(0, true, 2);
                            }
                            spider.stateTime = 0;
                            spider.state = 0;
                        }
                    } else
                    if(spider.state == 2) {
                        int dist = time / spider.speedDivisor;
                        int altDist = time / spider.altDivisor;
                        if(spider.facing == 3)
                            spider.posX -= dist;
                        else
                            spider.posX += dist;
                        if(GameEngine.isOutside(spider))
                            if(spider.facing == 3)
                                spider.posX += dist;
                            else
                                spider.posX -= dist;
                        spider.posY += altDist;
                        int tx = spider.posX / 16;
                        int ty = spider.posY / 16;
                        int curtyspi = spider.posY - spider.groundY;
                        boolean hitwater = false;
                        if(curtyspi >= 16 && curtyspi < 32)
                            hitwater = GameScreen.getTileOwner(tx, ty) == 2;
                        else
                        if(curtyspi >= 32 && curtyspi < 48)
                            hitwater = GameScreen.getTileOwner(tx, ty) >= 1;
                        else
                        if(curtyspi >= 48)
                            hitwater = true;
                        if(hitwater) {
                            if(spider.facing == 3)
                                spider.playAnim(2, false, 2);
                            else
                                spider.playAnim(2, false, 0);
                            spider.state = 3;
                        }
                    } else
                    if(spider.state == 3) {
                        if(!GameScreen.rangedAttackActive && spider.atkWidth > 0 && player.overlaps(spider.posX + spider.atkOffsetX, spider.posY + spider.atkOffsetY, spider.atkWidth, spider.atkHeight))
                            GameScreen.loseLife();
                        if(spider.animDone()) {
                            if(spider.facing == 3)
                                spider.playAnim(0, true, 2);
                            else
                                spider.playAnim(0, true, 0);
                            spider.state = 0;
                            spider.stateTime = 0;
                        }
                    }
                    if(GameScreen.rangedAttackActive && (spider.state == 0 || spider.state == 1) && player.state == 7 && spider.atkWidth > 0 && player.overlaps(spider.posX + spider.atkOffsetX, spider.posY + spider.atkOffsetY, spider.atkWidth, spider.atkHeight))
                        GameScreen.loseLife();
                    spider.advance(time);
                } else
                if(self.kind == 14) {
                    Actor2 player = target;
                    Actor catcher = self;
                    if(self.engaged) {
                        if(catcher.facing == 3) {
                            if(catcher.state == 0 && catcher.stateTime > catcher.readyTime) {
                                catcher.playAnim(1, false, 2);
                                catcher.state = 1;
                            } else
                            if(catcher.state == 1 && catcher.animDone()) {
                                catcher.playAnim(2, true, 2);
                                catcher.state = 2;
                                catcher.stateTime = 0;
                            } else
                            if(catcher.state == 2 && catcher.stateTime > catcher.idleTime) {
                                catcher.playAnim(3, false, 2);
                                catcher.state = 3;
                            } else
                            if(catcher.state == 3 && catcher.animDone()) {
                                catcher.playAnim(0, true, 2);
                                catcher.state = 0;
                                catcher.stateTime = 0;
                            } else if(catcher.state == 5 && catcher.animDone()) {
                                player.alive = false;
                                catcher.playAnim(6, true, 2);
                                catcher.state = 6;
                                catcher.stateTime = 0;
                                GameScreen.beginPlayerDeath();
                            } else if(catcher.state == 6 && GameEngine.uniqueCount >= 5) {
                                catcher.playAnim(5, false, 2);
                                catcher.state = 7;
                            } else if(catcher.state == 7 && catcher.animDone()) {
                                player.alive = true;
                                player.cooldown = 16;
                                catcher.playAnim(0, true, 2);
                                catcher.state = 0;
                                catcher.stateTime = 0;
                                GameEngine.suppressHud = false;
                            }
                        } else
                        if(catcher.state == 0 && catcher.stateTime > catcher.readyTime) {
                            catcher.playAnim(1, false, 0);
                            catcher.state = 1;
                        } else
                        if(catcher.state == 1 && catcher.animDone()) {
                            catcher.playAnim(2, true, 0);
                            catcher.state = 2;
                            catcher.stateTime = 0;
                        } else
                        if(catcher.state == 2 && catcher.stateTime > catcher.idleTime) {
                            catcher.playAnim(3, false, 0);
                            catcher.state = 3;
                        } else
                        if(catcher.state == 3 && catcher.animDone()) {
                            catcher.playAnim(0, true, 0);
                            catcher.state = 0;
                            catcher.stateTime = 0;
                        } else if(catcher.state == 5 && catcher.animDone()) {
                            player.alive = false;
                            catcher.playAnim(6, true, 0);
                            catcher.state = 6;
                            catcher.stateTime = 0;
                            GameScreen.beginPlayerDeath();
                        } else if(catcher.state == 6 && GameEngine.uniqueCount >= 5) {
                            catcher.playAnim(5, false, 0);
                            catcher.state = 7;
                        } else if(catcher.state == 7 && catcher.animDone()) {
                            player.alive = true;
                            player.cooldown = 16;
                            catcher.playAnim(0, true, 0);
                            catcher.state = 0;
                            catcher.stateTime = 0;
                            GameEngine.suppressHud = false;
                        }
                        if(catcher.state == 2 && catcher.atkWidth > 0 && player.overlaps(catcher.posX + catcher.atkOffsetX, catcher.posY + catcher.atkOffsetY, catcher.atkWidth, catcher.atkHeight)) {
                            if(catcher.facing == 3)
                                catcher.playAnim(4, false, 2);
                            else
                                catcher.playAnim(4, false, 0);
                            catcher.state = 5;
                        }
                        if(catcher.state == 6)
                            GameScreen.addScore();
                    }
                } else
                if(self.kind == 5) {
                    int time = elapsed;
                    Actor player = target;
                    Actor chaser = self;
                    if(self.engaged && chaser.state != 4) {
                        boolean onWater = GameScreen.isWaterTile(chaser.posX / 16, chaser.posY / 16);
                        boolean waterAhead = false;
                        if(chaser.facing == 3)
                            waterAhead = GameScreen.isWaterTile(chaser.posX / 16 - 1, chaser.posY / 16);
                        else
                            waterAhead = GameScreen.isWaterTile(chaser.posX / 16 + 1, chaser.posY / 16);
                        if(chaser.state == 0) {
                            if(onWater) {
                                if(!waterAhead) {
                                    if(chaser.facing == 3)
                                        chaser.playAnim(4, false, 2);
                                    else
                                        chaser.playAnim(4, false, 0);
                                    chaser.state = 1;
                                } else
                                if(chaser.direction != 3)
                                    if(chaser.facing == 3)
                                        chaser.playAnim(3, true, 2);
                                    else
                                        chaser.playAnim(3, true, 0);
                            } else
                            if(waterAhead) {
                                if(chaser.facing == 3)
                                    chaser.playAnim(1, false, 2);
                                else
                                    chaser.playAnim(1, false, 0);
                                chaser.state = 1;
                            } else
                            if(chaser.direction != 0)
                                if(chaser.facing == 3)
                                    chaser.playAnim(0, true, 2);
                                else
                                    chaser.playAnim(0, true, 0);
                        } else
                        if(chaser.state == 1) {
                            if(chaser.animDone()) {
                                if(onWater)
                                    if(chaser.facing == 3)
                                        chaser.playAnim(3, true, 2);
                                    else
                                        chaser.playAnim(3, true, 0);
                                else
                                if(chaser.facing == 3)
                                    chaser.playAnim(0, true, 2);
                                else
                                    chaser.playAnim(0, true, 0);
                                chaser.state = 0;
                                chaser.stateTime = 0;
                            }
                        } else
                        if(chaser.state == 2)
                            if(chaser.animDone()) {
                                if(chaser.facing == 3)
                                    chaser.playAnim(0, true, 2);
                                else
                                    chaser.playAnim(0, true, 0);
                                chaser.state = 0;
                                chaser.stateTime = 0;
                                GameEngine.pendingMenu = true;
                            } else {
                                if(onWater && chaser.direction != 5)
                                    if(chaser.facing == 3)
                                        chaser.setModeDir(5, 2);
                                    else
                                        chaser.setModeDir(5, 0);
                                GameEngine.pendingMenu = false;
                            }
                        if(chaser.state == 3) {
                            int moveAmt = time / chaser.slowDivisor;
                            int laneRow = 3;
                            if(chaser.posY / 16 >= 8)
                                laneRow = 13;
                            if(chaser.posY / 16 != laneRow) {
                                if(chaser.posY / 16 > laneRow)
                                    chaser.posY -= moveAmt;
                                else
                                    chaser.posY += moveAmt;
                            } else {
                                chaser.posX += moveAmt;
                                if(chaser.hitTest(GameScreen.cameraX, GameScreen.cameraY, GameEngine.screenWidth, GameEngine.screenHeight) <= 0) {
                                    chaser.alive = false;
                                    chaser.engaged = false;
                                    GameEngine.pendingDialog = false;
                                    GameEngine.pendingMenu = false;
                                    GameScreen.showDialog(570360076);
                                }
                            }
                        } else
                        if(chaser.state != 2) {
                            if(GameEngine.isOffScreen(chaser) || GameScreen.playerVehicle != null && GameScreen.playerVehicle.state == 2) {
                                GameEngine.pendingDialog = false;
                                GameEngine.pendingMenu = false;
                                chaser.state = 4;
                                chaser.playAnim(0, true, 0);
                            } else {
                                chaser.path = GameEngine.findPath(chaser.posY / 16, chaser.posX / 16, player.posY / 16, player.posX / 16, false);
                                if(chaser.path == null) {
                                    chaser.posX += time / chaser.speedDivisor;
                                } else {
                                    if(player.cooldown <= 0 && chaser.path != null && chaser.path.length > 1) {
                                        int nextX = (chaser.path[1] << 4) + 8;
                                        int nextY = (chaser.path[0] << 4) + 8;
                                        int startX = chaser.posX;
                                        int startY = chaser.posY;
                                        int step = time / chaser.speedDivisor;
                                        if(onWater)
                                            step = time / chaser.altDivisor;
                                        if(nextY != startY)
                                            if(nextY < startY) {
                                                chaser.posY -= step;
                                                if(!GameEngine.canMoveActor(chaser, player, 0))
                                                    chaser.posY += step;
                                            } else {
                                                chaser.posY += step;
                                                if(!GameEngine.canMoveActor(chaser, player, 2))
                                                    chaser.posY -= step;
                                            }
                                        if(chaser.state == 1) {
                                            if(chaser.facing == 3) {
                                                chaser.posX -= step;
                                                if(!GameEngine.canMoveActor(chaser, player, 3))
                                                    chaser.posX += step;
                                            } else {
                                                chaser.posX += step;
                                                if(!GameEngine.canMoveActor(chaser, player, 1))
                                                    chaser.posX -= step;
                                            }
                                        } else
                                        if(nextX != startX)
                                            if(nextX < startX) {
                                                chaser.posX -= step;
                                                if(!GameEngine.canMoveActor(chaser, player, 3))
                                                    chaser.posX += step;
                                                if(startX - nextX > step)
                                                    if(onWater && (chaser.facing == 1 || chaser.variant != 2)) {
                                                        chaser.facing = 3;
                                                        chaser.playAnim(3, true, 2);
                                                    } else
                                                    if(chaser.facing == 1 || chaser.variant != 2) {
                                                        chaser.facing = 3;
                                                        chaser.playAnim(0, true, 2);
                                                    }
                                            } else {
                                                chaser.posX += step;
                                                if(!GameEngine.canMoveActor(chaser, player, 1))
                                                    chaser.posX -= step;
                                                if(nextX - startX > step)
                                                    if(onWater && (chaser.facing == 3 || chaser.variant == 2)) {
                                                        chaser.facing = 1;
                                                        chaser.playAnim(3, true, 0);
                                                    } else
                                                    if(chaser.facing == 3 || chaser.variant == 2) {
                                                        chaser.facing = 1;
                                                        chaser.playAnim(0, true, 0);
                                                    }
                                            }
                                    }
                                    if(player.overlaps(chaser.posX + chaser.atkOffsetX, chaser.posY + chaser.atkOffsetY, chaser.atkWidth, chaser.atkHeight))
                                        GameScreen.loseLife();
                                }
                            }
                        }
                    }
                } else
                if(self.kind == 13) {
                    Actor player = target;
                    Actor pickup = self;
                    if(self.direction != 3 && pickup.direction != 4 && pickup.direction != 5) {
                        if((!GameScreen.rangedAttackActive || player.state == 9) && pickup.hitTest(player.posX + player.hitOffsetX, player.posY + player.hitOffsetY, player.hitWidth, player.hitHeight) > 0) {
                            if(pickup.direction == 0)
                                pickup.playAnim(3, false, 0);
                            else
                            if(pickup.direction == 1) {
                                pickup.playAnim(4, false, 0);
                            } else
                            if(pickup.direction == 2) {
                                pickup.playAnim(5, false, 0);
                                if(GameEngine.stateTimer == 0)
                                    GameScreen.showDialog(570360105);
                                GameEngine.stateTimer |= 1 << GameScreen.levelNumber - 1;
                            }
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
                        pickup.alive = false;
                } else
                if(self.kind == 35) {
                    if(GameEngine.reservedU == 1 && GameScreen.progress >= GameEngine.reservedT && self.direction != 1)
                        self.playAnim(1, true, 0);
                    if(GameScreen.entryTotal > 0 && GameScreen.progress > GameEngine.reservedT / 2 && self.direction != 1)
                        self.playAnim(1, true, 0);
                } else
                if(self.kind == 23) {
                    if(self.state == 0 && self.stateTime > self.idleTime) {
                        self.state = 1;
                        self.playAnim(1, false, 0);
                    } else
                    if(self.state == 1) {
                        if(self.animDone()) {
                            self.state = 0;
                            self.playAnim(0, true, 0);
                            self.stateTime = 0;
                        }
                        if(GameScreen.rangedAttackActive && self.atkWidth > 0 && target.overlaps(self.posX + self.atkOffsetX, self.posY + self.atkOffsetY, self.atkWidth, self.atkHeight))
                            GameScreen.loseLife();
                    }
                } else if(self.kind == 10 || self.kind == 31) {
                    Actor player = target;
                    if(self.state == 0 && self.stateTime > self.idleTime) {
                        self.state = 1;
                        self.playAnim(1, false, 0);
                    } else if(self.state == 1) {
                        if(self.animDone()) {
                            self.state = 0;
                            self.playAnim(0, true, 0);
                            self.stateTime = 0;
                        }
                        if(!GameScreen.rangedAttackActive && self.atkWidth > 0 && player.cooldown <= 0 && player.overlaps(self.posX + self.atkOffsetX, self.posY + self.atkOffsetY, self.atkWidth, self.atkHeight)) {
                            if(self.kind == 10)
                                GameScreen.loseLife();
                            else if(self.kind == 31)
                                if(GameScreen.playerVehicle != null && GameScreen.playerVehicle.state != 13)
                                {
                                    GameScreen.playerVehicle.state = 13;
                                    if(GameScreen.playerVehicle.facing == 3 || GameScreen.playerVehicle.facing == 0)
                                        GameScreen.playerVehicle.playAnim(33, false, 0);
                                    else
                                        GameScreen.playerVehicle.playAnim(34, false, 0);
                                    GameScreen.beginPlayerDeath();
                                } else
                                if(GameScreen.playerWalker != null && GameScreen.playerWalker.state != 10)
                                {
                                    GameScreen.playerWalker.state = 10;
                                    if(GameScreen.playerWalker.facing == 3 || GameScreen.playerWalker.facing == 0)
                                        GameScreen.playerWalker.playAnim(25, false, 2);
                                    else
                                        GameScreen.playerWalker.playAnim(25, false, 0);
                                    GameScreen.beginPlayerDeath();
                                }
                        }
                    }
                } else if(self.kind == 25 || self.kind == 28) {
                    Actor player = target;
                    Actor trap = self;
                    if(trap.hitWidth > 0 && player.touches(trap.posX + trap.hitOffsetX, trap.posY + trap.hitOffsetY, trap.hitWidth, trap.hitHeight))
                        player.hit = true;
                } else if(self.kind == 26) {
                    Actor player = target;
                    Actor bomb = self;
                    if(bomb.hitWidth > 0 && player.touches(bomb.posX + bomb.hitOffsetX, bomb.posY + bomb.hitOffsetY, bomb.hitWidth, bomb.hitHeight)){
                        player.hit = true;
                        bomb.latched = true;
                    }else{
                        if(bomb.state == 0 && !bomb.latched){
                            bomb.stateTime = 0;
                        }
                    }
                    if(bomb.state == 0 && bomb.stateTime > bomb.idleTime){
                        bomb.state = 1;
                        bomb.playAnim(1, false, 0);
                    }
                    if(bomb.state == 1 && bomb.animDone()) {
                        bomb.state = 2;
                        bomb.stateTime = 0;
                        bomb.playAnim(3, true, 0);
                    }
                    if(bomb.state == 2 && bomb.stateTime > bomb.readyTime) {
                        bomb.state = 3;
                        bomb.playAnim(2, false, 0);
                    }
                    if(bomb.state == 3 && bomb.animDone()) {
                        bomb.state = 0;
                        bomb.playAnim(0, true, 0);
                        bomb.stateTime = 0;
                        bomb.latched = false;
                    }
                } else if(self.kind == 27) {
                    Actor player = target;
                    Actor bomb = self;
                    if(bomb.hitWidth > 0 && player.touches(bomb.posX + bomb.hitOffsetX, bomb.posY + bomb.hitOffsetY, bomb.hitWidth, bomb.hitHeight))
                        player.hit = true;
                    if(bomb.state == 0 && bomb.stateTime > bomb.idleTime){
                        bomb.state = 1;
                        bomb.playAnim(1, false, 0);
                    }
                    if(bomb.state == 1 && bomb.animDone()) {
                        bomb.state = 2;
                        bomb.stateTime = 0;
                        bomb.playAnim(3, true, 0);
                    }
                    if(bomb.state == 2 && bomb.stateTime > bomb.readyTime) {
                        bomb.state = 3;
                        bomb.playAnim(2, false, 0);
                    }
                    if(bomb.state == 3 && bomb.animDone()) {
                        bomb.state = 0;
                        bomb.playAnim(0, true, 0);
                        bomb.stateTime = 0;
                    }
                } else if(self.kind == 29) {
                    Actor player = target;
                    Actor rotor = self;
                    if(rotor.hitWidth > 0 && player.touches(rotor.posX + rotor.hitOffsetX, rotor.posY + rotor.hitOffsetY, rotor.hitWidth, rotor.hitHeight)) {
                        player.hit = true;
                        rotor.latched = true;
                    } else {
                        if(rotor.state == 0 && !rotor.latched)
                            rotor.stateTime = 0;
                    }
                    if(rotor.state == 0 && rotor.stateTime > rotor.idleTime) {
                        rotor.state = 1;
                        rotor.playAnim(1, false, 0);
                    }
                    if(rotor.state == 1 && rotor.animDone()) {
                        rotor.state = 2;
                        rotor.stateTime = 0;
                        rotor.playAnim(3, true, 0);
                    }
                    if(rotor.state == 2 && rotor.stateTime > rotor.readyTime) {
                        rotor.state = 3;
                        rotor.playAnim(2, false, 0);
                    }
                    if(rotor.state == 3 && rotor.animDone()) {
                        rotor.state = 0;
                        rotor.playAnim(0, true, 0);
                        rotor.stateTime = 0;
                        rotor.latched = false;
                    }
                } else if(self.kind == 30) {
                    Actor player = target;
                    Actor rotor = self;
                    if(rotor.hitWidth > 0 && player.touches(rotor.posX + rotor.hitOffsetX, rotor.posY + rotor.hitOffsetY, rotor.hitWidth, rotor.hitHeight))
                        player.hit = true;
                    if(rotor.state == 0 && rotor.stateTime > rotor.idleTime) {
                        rotor.state = 1;
                        rotor.playAnim(1, false, 0);
                    }
                    if(rotor.state == 1 && rotor.animDone()) {
                        rotor.state = 2;
                        rotor.stateTime = 0;
                        rotor.playAnim(3, true, 0);
                    }
                    if(rotor.state == 2 && rotor.stateTime > rotor.readyTime) {
                        rotor.state = 3;
                        rotor.playAnim(2, false, 0);
                    }
                    if(rotor.state == 3 && rotor.animDone()) {
                        rotor.state = 0;
                        rotor.playAnim(0, true, 0);
                        rotor.stateTime = 0;
                    }
                } else if (self.kind == 32) {
                    Actor alien = self;
                    if (alien.state == 0 && alien.stateTime > alien.idleTime) {
                        alien.state = 1;
                        alien.playAnim(1, false, 0);
                    }
                    if (alien.state == 1 && alien.animDone()) {
                        alien.state = 2;
                        alien.playAnim(2, true, 0);
                        alien.stateTime = 0;
                    }
                    if (alien.state == 2) {
                        if (alien.stateTime > alien.readyTime) {
                            alien.state = 3;
                            alien.playAnim(3, false, 0);
                        } else if ((target.kind != 3 || !GameScreen.rangedAttackActive) && target.overlaps(alien.posX + alien.atkOffsetX, alien.posY + alien.atkOffsetY, alien.atkWidth, alien.atkHeight)) {
                            GameScreen.advanceLoading();
                        }
                    }
                    if (alien.state == 3 && alien.animDone()) {
                        alien.state = 0;
                        alien.playAnim(0, true, 0);
                        alien.stateTime = 0;
                    }
                } else if(self.kind == 3 && GameScreen.entryTotal > GameScreen.entryIndex) {
                    int time = elapsed;
                    Actor actor = self;
                    if(self.direction != GameScreen.entryTargets[GameScreen.entryIndex]) {
                        int anim = GameScreen.entryTargets[GameScreen.entryIndex];
                        actor.playAnim(anim, true, 0);
                    }
                    if(actor.path == null)
                        actor.path = GameEngine.findPath(actor.posY / 16, actor.posX / 16, GameScreen.entryDelays[GameScreen.entryIndex], GameScreen.entryIds[GameScreen.entryIndex], false);
                    if(actor.path != null && actor.path.length > 1) {
                        int dist = time / GameScreen.entryScales[GameScreen.entryIndex];
                        int nextX = (actor.path[1] << 4) + 8;
                        int nextY = (actor.path[0] << 4) + 8;
                        int startX = actor.posX;
                        int startY = actor.posY;
                        if(actor.posX / 16 == GameScreen.entryIds[GameScreen.entryIndex] && actor.posY / 16 == GameScreen.entryDelays[GameScreen.entryIndex] && GameScreen.entryTotal > GameScreen.entryIndex + 1) {
                            GameScreen.entryIndex++;
                            actor.path = GameEngine.findPath(actor.posY / 16, actor.posX / 16, GameScreen.entryDelays[GameScreen.entryIndex], GameScreen.entryIds[GameScreen.entryIndex], false);
                        } else
                        if(actor.posX / 16 == actor.path[1] && actor.posY / 16 == actor.path[0])
                            for(int pathidx = 0; pathidx < actor.path.length - 2; pathidx++)
                                actor.path[pathidx] = actor.path[pathidx + 2];

                        if(actor.posX / 16 != actor.path[1])
                            if(nextX < startX)
                                actor.posX -= dist;
                            else
                            if(nextX > startX)
                                actor.posX += dist;
                        if(actor.posY / 16 != actor.path[0])
                            if(nextY < startY)
                                actor.posY -= dist;
                            else
                            if(nextY > startY)
                                actor.posY += dist;
                    }
                    for(int idx = 0; idx < GameScreen.sceneObjects.length && GameScreen.sceneObjects[idx] != null; idx++)
                        if(GameScreen.sceneObjects[idx].kind == 13 && (GameScreen.sceneObjects[idx].posX - actor.posX) * (GameScreen.sceneObjects[idx].posX - actor.posX) + (GameScreen.sceneObjects[idx].posY - actor.posY) * (GameScreen.sceneObjects[idx].posY - actor.posY) <= 256 && actor.hitTest(GameScreen.sceneObjects[idx].posX + GameScreen.sceneObjects[idx].hitOffsetX, GameScreen.sceneObjects[idx].posY + GameScreen.sceneObjects[idx].hitOffsetY, GameScreen.sceneObjects[idx].hitWidth, GameScreen.sceneObjects[idx].hitHeight) > 0) {
                            if(GameScreen.sceneObjects[idx].direction == 0) {
                                GameScreen.sceneObjects[idx].playAnim(3, false, 0);
                                GameScreen.timerAccum += GameScreen.sceneObjects[idx].count;
                            } else
                            if(GameScreen.sceneObjects[idx].direction == 2) {
                                GameScreen.sceneObjects[idx].playAnim(5, false, 0);
                                GameScreen.timerAccum += GameScreen.sceneObjects[idx].count;
                            }
                        }

                }
                Actor2 viewer = GameScreen.playerVehicle;
                if(GameScreen.playerVehicle == null)
                    viewer = GameScreen.playerWalker;
                if(self.kind == 14 && !self.engaged && viewer.overlaps(self.rangeX, self.rangeY, self.rangeWidth, self.rangeHeight)) {
                    self.engaged = true;
                    self.state = 0;
                }
                // wake up once the player enters the sight box in front of this actor
                if(self.kind != 5 && self.sightWidth > 0 && !self.engaged && (!GameEngine.pendingDialog || self.kind == 18)) {
                    int boxX = 0;
                    int boxY = 0;
                    int boxW = self.sightWidth;
                    int boxH = self.sightHeight;
                    if(self.facing == 3) {
                        boxX = self.posX - boxW;
                        boxY = self.posY - boxH / 2;
                    } else if(self.facing == 1) {
                        boxX = self.posX;
                        boxY = self.posY - boxH / 2;
                    } else if(self.facing == 0) {
                        boxX = self.posX - boxW / 2;
                        boxY = self.posY - boxH;
                    } else if(self.facing == 2) {
                        boxX = self.posX - boxW / 2;
                        boxY = self.posY;
                    }
                    if(viewer.hitTest(boxX, boxY, boxW, boxH) > 0) {
                        self.engaged = true;
                        self.stateTime = 0;
                    }
                }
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
        advance(delta);
    }

    public final void advance(int delta){
        if(cooldown > 0)
            cooldown--;
        else
        if(count <= 0)
            if(kind != 5) {
                alive = false;
                engaged = false;
                return;
            } else
            if(state != 3) {
                state = 3;
                playAnim(7, true, 0);
            }
        if(alive)
            super.step(delta);
    }
}
