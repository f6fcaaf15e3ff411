/**
 * Runs the player actor once per frame. update reads input and map tiles, picks a velocity in 8.8
 * fixed point, moves the actor and undoes a move that fails collision, clamps the position to the
 * camera bounds and then advances the animation. The integer state field selects behaviour, and
 * update chooses among three modes: a transition mode that only waits on state 12, a ranged-attack
 * mode where direction keys steer and fire starts a drop cycle through states 8, 9 and 10 back to
 * 7, and a normal mode for roads, bridge tiles, ladders, hazards, walking, attacks and a
 * button-mash state. The constructor loads tile group 3,0 and unloadSprite releases the same
 * group, so the two calls go in pairs.
 */
public final class PlayerSprite extends Actor {

	// //////////////////////////////////////////////////////////////////////
	// CONSTRUCTION

	PlayerSprite() {
		// The tile group is loaded before setSprite uses the same group numbers.
		GameEngine.loadTileGroup( 3, 0 );
		setSprite( 3, 0 );
		setAnimation( 1, true, 0 );
		direction = 1;
		state = 0;
	}

	public final void unloadSprite() {
		GameEngine.unloadTileGroup( 3, 0 );
	}

	/**
	 * Velocities are in 8.8 fixed point, so 256 means one pixel per frame and the sign gives the
	 * direction.
	 */
	public int velocityX = 0, velocityY = 0;

	/** 摩擦力 **/
	private int dragX = 0, dragY = 0;
	
	/** Movement speed in 8.8 fixed point **/
	private static int speed;
	
	/**
	 * The static speed is rebuilt at the start of each call and then overwritten by several
	 * branches, so later code reads whatever value the last branch left.
	 */
	public final void update(final int delta) {
		// Input flags are cleared at the start of every frame, and chase mode below sets them
		// again from the current direction.
		GameEngine.resetInputFlags();

		// Integer division means a delta under 18 gives zero speed; with delta 36 the speed is 2
		// << 8 = 512, which is two pixels per frame.
		speed = (delta / 18) << 8;		
		loadBoxes( 3 );

		// The label lets the up-on-road case leave the whole mode chain early, so that frame skips
		// the tile, ladder, hazard, drag and walking logic and goes straight to the slowdown and
		// movement code.
		modeLogic:
		if (GameScreen.transitionActive) {
			// Only state 12 is handled here; in every other state the transition mode leaves
			// velocity unchanged.
			if (state == 12 && animDone()) {
				if( direction == 3 || direction == 0 )
					setAnimation( 30, true, 0 );
				else
					setAnimation( 32, true, 0 );
				GameScreen.handleAction( 102 );
			}
		}
		// Ranged attack mode
		else if (!GameScreen.pursuitActive && GameScreen.rangedAttackActive) {
			GameScreen.checkTextTriggers( x, y );
			// Velocity is reset every frame, so the actor moves only while a key is held, and only
			// on one axis at a time.
			velocityX = velocityY = 0;
			if( state == 7 ) {
				// This is 60 percent of the base step; with delta 36 and rangedAttackRate 12 it is
				// (3 << 8) * 60 / 100 = 460.
				final int rangedSpeed = ( ( delta / GameScreen.rangedAttackRate ) << 8 ) * 60 / 100;
				
				if (GameEngine.getPressedKey() == 3) velocityX = -rangedSpeed;
				else if (GameEngine.getPressedKey() == 1) velocityX = rangedSpeed;
				else if (GameEngine.getPressedKey() == 0) velocityY = -rangedSpeed;
				else if (GameEngine.getPressedKey() == 2) velocityY = rangedSpeed;
				else if (GameEngine.isFireHeld()) {
					// Fire starts a drop: groundY records the current height so that states 8 to
					// 10 can measure the fall and later climb back to it.
					setAnimation( 23, true, 0 );
					state = 8;
					groundY = y;
				}
			}
		} else {
			// Chase mode: keep pushing in the current direction
			if ( GameScreen.pursuitActive ) {
				// Directions map to velocity signs throughout: 3 moves toward negative x, 1 toward
				// positive x, 0 toward negative y and 2 toward positive y.
				if (direction == 3)
					GameEngine.setInputFlag( 2 );
				else if (direction == 1)
					GameEngine.setInputFlag( 1 );
				else if (direction == 0)
					GameEngine.setInputFlag( 4 );
				else if (direction == 2)
					GameEngine.setInputFlag( 3 );			
			}

			// Normal mode

			// Offset of the check point in front of the player
			int roadCheckOffsetX = 0, roadCheckOffsetY = 0;
			// The check point sits half a box ahead of the actor in the facing direction; with
			// boxHeight 32 facing up it is 16 pixels above the actor.
			if( direction == 0 ) roadCheckOffsetY = -( boxHeight >> 1 );
			else if( direction == 2 ) roadCheckOffsetY =  ( boxHeight >> 1 );
			else if( direction == 3 ) roadCheckOffsetX = -( boxWidth >> 1 );
			else if( direction == 1 ) roadCheckOffsetX =  ( boxWidth >> 1 );

			// Check to see if we trigged a text object
			GameScreen.checkTextTriggers(x + roadCheckOffsetX, y + roadCheckOffsetY);

			// Check to see if we hit a road
			final boolean onRoad = GameScreen.isRoadTile( x + roadCheckOffsetX,
					y + roadCheckOffsetY );

			// Stepping on a road forces state 3 whatever the state was before, so the road branch
			// below takes over.
			if ( onRoad ) {
				state = 3;
			}
			
			if (state == 3) {
				// This case is reached only when the actor was in state 3 on an earlier frame and
				// the point ahead has left the road.
				if ( !onRoad ) {
					if( direction == 3 )
						setAnimation( 3, true );
					else if( direction == 0 )
						setAnimation( 0, true );
					else if( direction == 2 )
						setAnimation( 2, true );
					else if( direction == 1 )
						setAnimation( 1, true );

					if (GameScreen.pursuitActive) {
						// Change the direction of the player
						state = 1; // walking
						// In chase mode the actor keeps moving off the road: facing down it goes
						// on downward, and in any other direction it heads up and also sets input
						// flags 1 and 2.
						speed = ((delta / GameScreen.pursuitRate) << 8);

						if (direction == 2) {
							setAnimation( 6, true );
							velocityY = speed;
						} else {
							setAnimation( 4, true );
							velocityY = -speed;
							GameEngine.setInputFlag( 1 );
							GameEngine.setInputFlag( 2 );
						}
					} else {
						state = 0;
					}
				} else {
					// Road speed uses delta / 9, which is twice the normal delta / 18 step.
					speed = ((delta / 9) << 8);

					if (GameScreen.pursuitActive && direction == 0) {
						if (animIndex != 4)
							setAnimation( 4, true );
						speed = ((delta / 18) >> 1) << 8;
						this.velocityX = 0;
						this.velocityY = -speed;
					} else {
						// Here state is always 3, so pressing up turns the actor up, switches to
						// state 1 and moves it at half the base step until the break.
						if( GameEngine.getPressedKey() == 0 ) {
							if( state != 1 ) {
								direction = 0;
								if( animIndex != 4 )
									setAnimation( 4, true );
								state = 1;
							}
							
							speed = ((delta / 18) >> 1) << 8;
							this.velocityX = 0;
							this.velocityY = -speed;
							break modeLogic;
						} else {
							// With no up key the actor is pushed downward: it keeps road speed
							// while the tile one step below is still road, and drops to the base
							// delta / 18 speed otherwise, for example 1024 against 512 with delta
							// 36.
							direction = 2;
							if (animIndex != 10)
								setAnimation( 10, true );
							this.velocityX = 0;

							if (GameScreen.isRoadTile( x + roadCheckOffsetX, y
									+ roadCheckOffsetY + (speed >> 8) ) == false)			
								this.velocityY = (delta / 18) << 8;
							else
								this.velocityY = speed;					
						}				
					}

					// The sideways nudge is half the road speed in pixels; with speed 1024 the
					// step is 1024 >> 9 = 2.
					final int scrollStep = speed >> 9;

					if( GameEngine.getPressedKey() == 3 ) {
						x -= scrollStep;
						// When the area is not blocked, x is put back for a moment so isAtEdge
						// tests the position before the move, the camera may scroll, and then the
						// move is applied again; when the area is blocked the move is undone.
						if( ! GameEngine.isBlockedArea( 3, -( boxWidth >> 1 ) + x, -( boxHeight >> 1 ) + y,
								boxWidth, boxHeight ) ) {
							x += scrollStep;
							if (GameEngine.isAtEdge(this))
								GameScreen.scrollCamera(-scrollStep, 0);
							x -= scrollStep;
						} else x += scrollStep;					
					}

					else if( GameEngine.getPressedKey() == 1 ) {
						x += scrollStep;								

						if( ! GameEngine.isBlockedArea( 1, -( boxWidth >> 1 ) + x, -( boxHeight >> 1 ) + y,
								boxWidth, boxHeight ) ) {
							x -= scrollStep;
							if (GameEngine.isAtEdge(this))
								GameScreen.scrollCamera(scrollStep, 0);
							x += scrollStep;
						} else x -= scrollStep;					
					}
				}
			}

			final int tile = GameScreen.getTileType( x, y );					
			// The flag is cleared every frame and set again only while the conditions below still
			// hold.
			GameEngine.suppressHud = false;
			// if the bridge is there, check for flippy button
			
			if( tile > 0 ) {
				// Fire on tile 2 facing direction 1, or on tile 3 facing direction 3, starts a
				// one-shot animation and state 2; without fire the same match only shows the
				// effect actor's animation.
				if( GameEngine.isFireHeld() ) {
					// Flip the board
					if( ( tile == 2 && direction == 1 ) || 
							( tile == 3 && direction == 3 ) ) {
						setAnimation( direction == 1 ? 8 : 9, false );
						state = 2;
					}
				} else {
					if( ( tile == 2 && direction == 1 ) ||
						( tile == 3 && direction == 3 ) ) {
						GameEngine.suppressHud = true;
						// The animation is set only when a different one is showing.
						if( GameScreen.effectActor.animIndex != 10 )
							GameScreen.effectActor.setAnimation( 10, true, 0 );
					}
				}
			}

			// Check for ladder, and apply accordingly

			final boolean onLadder = GameScreen.isLadderTile( x / 16, y / 16);

			if (onLadder) {
				// 3 << 5 is 96, that is 0.375 pixels per frame, the step used both to slow down
				// and to speed up on ladders.
				dragX = 3 << 5;
				dragY = 3 << 5;
			} else {
				dragX = dragY = 0;
			}

			// Check for spikes and water

			if (!hit && state != 2 && state != 12) {
				final boolean onSpike = GameScreen.isSpikeTile( x / 16, y / 16);
				final boolean inWater = GameScreen.isWaterTile( x / 16, y / 16);

				if (onSpike || inWater)
					GameScreen.hurtPlayer();
			}

			// Bridge flip
			if( state == 2 ) {
				// While the one-shot animation runs, the actor slides sideways at delta / 11; when
				// it ends, motion stops, state returns to 0 and pressed keys are cleared.
				if( animDone() ) { 
					if( direction == 1 )
						setAnimation( 1, true );
					else if( direction == 3 )
						setAnimation( 3, true );
						
					velocityX = velocityY = 0;
					state = 0;
					GameEngine.clearPressedKeys();
				} else {
					speed = (delta / 11) << 8;
					if( direction == 1 ) velocityX = speed;
					else velocityX = -speed;
					velocityY = 0;
				}
			}

			// Apply drag
			if (!GameScreen.pursuitActive && state != 0 && state != 4 
				&& state != 12 && state != 2 && state != 3 && state != 6 && state != 13 && !GameEngine.hasAnyAction() ) {

				// On a ladder each speed falls by the drag every frame and snaps to zero once
				// below it; vx 200 with drag 96 goes 200, 104, 8, 0, and only then does state
				// return to 0.
				if (onLadder) {
					// Slow down

					if (Math.abs( velocityX ) < dragX) {
						velocityX = 0;
					}

					if (Math.abs( velocityY ) < dragY)	{
						velocityY = 0;
					}

					if (velocityX > 0)			
						velocityX -= dragX;			
					else
						if (velocityX < 0)			
							velocityX += dragX;			

					if (velocityY > 0)			
						velocityY -= dragY;			
					else
						if (velocityY < 0)			
							velocityY += dragY;			

					// When both are 0, then we can reset state

					if (velocityX == 0 && velocityY == 0) state = 0;						
				}	else {
					// Off a ladder the drag is zero, so the actor stops at once.
					state = 0;
					velocityX = velocityY = 0;
				}

				// Reset to normal graphics...

					if( direction == 3 )
						setAnimation( 3, true );
					else if( direction == 0 )
						setAnimation( 0, true );
					else if( direction == 2 )
						setAnimation( 2, true );
					else if( direction == 1 )
						setAnimation( 1, true );
			}

			if (state == 0) {
				// Any pending action starts walking; otherwise fire starts an attack that stops
				// the actor and waits in state 4 for its animation to end.
				if (GameEngine.hasAnyAction()) {
					state = 1;
				} else if (GameEngine.isFireHeld()) {
					// Attack
					if (direction == 3) {
						setAnimation( 14, false );
					} else if (direction == 0) {
						setAnimation( 11, false );
					} else if (direction == 2) {
						setAnimation( 13, false );
					} else if (direction == 1) {
						setAnimation( 12, false );
					}

					state = 4;
					velocityX = velocityY = 0;
					GameScreen.startMusic(0);
				}
			}

			// Walking
			if( state == 1 )  {

				// In chase mode walking uses pursuitRate instead of the base delta / 18 step.
				if( GameScreen.pursuitActive ) {
					speed = (delta / GameScreen.pursuitRate) << 8;
				}

				// Move left
				if( GameEngine.getPressedKey() == 3 ) {
					direction = 3;

					// On a ladder, velocity moves toward the target by the drag each frame; with
					// speed 512 and vx at 0 it steps down by 96 until the gap to -512 is 96 or
					// less, then snaps to -512, while the other axis decays toward zero.
					if (onLadder) {
						if (speed + velocityX > dragX)
							velocityX -= dragX;
						else						
							velocityX = -speed;						

						if (velocityY != 0) {
							if (velocityY > 0)
								velocityY -= dragY;
							else
								if (velocityY < 0)
									velocityY += dragY;		

							if (Math.abs( velocityY ) <= dragY)
								velocityY = 0;
						}					
					} else {
						// Off a ladder velocity is set directly, with no build-up.
						velocityX = -speed;
						velocityY = 0;
					}

					if (animIndex != 7)
						setAnimation( 7, true );
				}	else if( GameEngine.getPressedKey() == 1 ) {
					// Move right
					direction = 1;

					if (onLadder) {
						if (speed - velocityX > dragX)
							velocityX += dragX;
						else						
							velocityX = speed;					

						if (velocityY != 0) {
							if (velocityY > 0)
								velocityY -= dragY;
							else
								if (velocityY < 0)
									velocityY += dragY;		

							if (Math.abs( velocityY ) <= dragY)
								velocityY = 0;
						}					
					} else {
						velocityX = speed;
						velocityY = 0;
					}

					if (animIndex != 5)
						setAnimation( 5, true );
				} else if( GameEngine.getPressedKey() == 0 ) {
					// Move up
					direction = 0;

					if (onLadder) {
						if (speed + velocityY > dragY)
							velocityY -= dragY;
						else						
							velocityY = -speed;						

						if (velocityX != 0) {
							if (velocityX > 0)
								velocityX -= dragX;
							else
								if (velocityX < 0)
									velocityX += dragX;		

							if (Math.abs( velocityX ) <= dragX)
								velocityX = 0;
						}					
					} else {
						velocityX = 0;
						velocityY = -speed;
					}

												if (animIndex != 4)								
													setAnimation( 4, true );
				}	else if( GameEngine.getPressedKey() == 2 ) {
					// Move down
					direction = 2;

					if (onLadder) {
						if (speed - velocityY > dragY)
							velocityY += dragY;
						else						
							velocityY = speed;

						if (velocityX != 0) {
							if (velocityX > 0)
								velocityX -= dragX;
							else
								if (velocityX < 0)
									velocityX += dragX;

							if (Math.abs( velocityX ) <= dragX)
								velocityX = 0;
						}					
					}				
					else {
						velocityX = 0;
						velocityY = speed;
					}

												if (animIndex != 6)
													setAnimation( 6, true );
				} else if( GameScreen.pursuitActive == false && GameEngine.getPressedKey() == 4 ) {
											// Move diagonal up left
											speed = (speed * 100) / 141;
						
											if (onLadder) {
												if (speed + velocityX > dragX)
													velocityX -= dragX;						
												else						
													velocityX = -speed;					
						
												if (speed + velocityY > dragY)
													velocityY -= dragY;						
												else						
													velocityY = -speed;
											} else {
												velocityX = -speed;
												velocityY = -speed;
											}
						
											// Facing is kept if it already matches one of the two
											// diagonal directions; facing down turns to left and
											// facing right turns to up, judged by direction or by
											// the current walk animation.
											if( direction == 2 || animIndex == 6 )
												direction = 3;
											else if( direction == 1 || animIndex == 5 )
												direction = 0;							
						
											if( direction == 3 && animIndex != 7 )
												setAnimation( 7, true );
											else if( direction == 0 && animIndex != 4 )
												setAnimation( 4, true );
				} else if( GameScreen.pursuitActive == false && GameEngine.getPressedKey() == 5 ) {
					// Move diagonal up right
					   speed = (speed * 100) / 141;
					if (onLadder) {
					   if (speed - velocityX > dragX)
					      velocityX += dragX;						
					   else						
					      velocityX = speed;					
					
					   if (speed + velocityY > dragY)
					      velocityY -= dragY;						
					   else						
					      velocityY = -speed;
					} else {
					   velocityX = speed;
					   velocityY = -speed;
					}
					
					// Facing down becomes right and facing left becomes up; facing right or up
					// stays as it is.
					if ( direction == 2 || animIndex == 6 )
						direction = 1;
					else if (direction == 3 || animIndex == 7)
						direction = 0;					
					
					
					if (direction == 1 && animIndex != 5)
						setAnimation( 5, true );
					else if (direction == 0 && animIndex != 4)
						setAnimation( 4, true );
				} else if( GameScreen.pursuitActive == false && GameEngine.getPressedKey() == 6 ) {
					// Move diagonal down left
					speed = (speed * 100) / 141;

					if (onLadder) {
						if (speed + velocityX > dragX)
							velocityX -= dragX;						
						else						
							velocityX = -speed;					

						if (speed - velocityY > dragY)
							velocityY += dragY;						
						else						
							velocityY = speed;
					} else {
						velocityX = -speed;
						velocityY = speed;
					}

					// Facing up becomes left and facing right becomes down.
					if (direction == 0 || animIndex == 4)
						direction = 3;
					else						
						if (direction == 1 || animIndex == 5)
							direction = 2;

					if (direction == 3 && animIndex != 7)
						setAnimation( 7, true, 0 );
					else if (direction == 2 && animIndex != 6)
						setAnimation( 6, true, 0 );
				} else if( GameScreen.pursuitActive == false && GameEngine.getPressedKey() == 7 ) {
					// Move diagonal down right
					speed = (speed * 100) / 141;

					if (onLadder) {
						if (speed - velocityX > dragX)
							velocityX += dragX;						
						else						
							velocityX = speed;					

						if (speed - velocityY > dragY)
							velocityY += dragY;						
						else						
							velocityY = speed;
					} else {
						velocityX = speed;
						velocityY = speed;
					}

					// Facing up becomes right and facing left becomes down.
					if (direction == 0 || animIndex == 4)
						direction = 1;
					else						
						if (direction == 3 || animIndex == 7)
							direction = 2;

					if (direction == 1 && animIndex != 5)
						setAnimation( 5, true, 0 );
					else if (direction == 2 && animIndex != 6)
						setAnimation( 6, true, 0 );
				}
				// Sword slice
				else if( GameScreen.pursuitActive == false && GameEngine.isFireHeld() ) {
												if (direction == 3)
													setAnimation( 14, false, 0 );
												else if (direction == 0)
													setAnimation( 11, false, 0 );
												else if (direction == 2)
													setAnimation( 13, false, 0 );
												else if (direction == 1)
													setAnimation( 12, false, 0 );

					// Attacking from a walk behaves like the idle attack: the actor stops and
					// waits in state 4.
					state = 4;
					velocityX = velocityY = 0;
					GameScreen.startMusic(0);
				}
				else {
					// With no key in chase mode, only the axis of the facing direction is set, so
					// the actor keeps running that way.
					if( GameScreen.pursuitActive ) {
						// Maintain direction
						if( direction == 3 )
							velocityX = -speed;
						else if( direction == 0 )
							velocityY = -speed;
						else if( direction == 2 )
							velocityY = speed;
						else if( direction == 1 )
							velocityX = speed;
					}
				}
			} else {
				// When the attack animation in state 4 or 6 ends, chase mode goes back to walking
				// at pursuit speed in the facing direction; otherwise the actor goes idle with its
				// standing animation.
				if( ( state == 6 || state == 4 ) && animDone() ) {
					if( GameScreen.pursuitActive ) {
						speed = ((delta / GameScreen.pursuitRate) << 8);

												if (direction == 3) {
													setAnimation( 7, true, 0 );
													velocityX = -speed;
													velocityY = 0;
												} else if (direction == 0) {
													setAnimation( 4, true, 0 );
													velocityX = 0;
													velocityY = -speed;
												}
												else if (direction == 2) {
													setAnimation( 6, true, 0 );
													velocityX = 0;
													velocityY = speed;
												} else if (direction == 1) {
													setAnimation( 5, true, 0 );
													velocityX = speed;
													velocityY = 0;
						}

						state = 1;
					} else {
						state = 0;

						// Reset the animation to whatever...
					if( direction == 3 )
							setAnimation( 3, true );
					else if( direction == 0 )
							setAnimation( 0, true );
					else if( direction == 2 )
							setAnimation( 2, true );
					else if( direction == 1 )
							setAnimation( 1, true );
					}
				}

				// State 13 counts presses every frame and hides the HUD until mashCount reaches 5,
				// then sets active, a cooldown of 16 and returns to state 0.
				if( state == 13 ) {
					GameScreen.countMashPress();
					GameEngine.suppressHud = true;

					if( GameEngine.mashCount >= 5 ) {
						active = true;
						cooldown = 16;

						if( direction == 3 ) {
							setAnimation( 3, true, 0 );
						} else if( direction == 0 ) {
							setAnimation( 0, true, 0 );
						}
						else if( direction == 2 ) {
							setAnimation( 2, true, 0 );
						}
						else if( direction == 1 ) {
							setAnimation( 1, true, 0 );
						}

						state = 0;
						GameEngine.suppressHud = false;
					}
				}
			}
		}

		// Slow down on spikes and in water
		if (!hit && state != 2 && state != 12) {
			final boolean onSpike = GameScreen.isSpikeTile( x / 16, y / 16);
			final boolean inWater = GameScreen.isWaterTile( x / 16, y / 16);

			if (onSpike || inWater) {
				// An arithmetic shift quarters the speed and rounds toward negative infinity, so
				// -100 becomes -25 and -3 becomes -1.
				velocityX >>= 2;
				velocityY >>= 2;
			}						
		}

		// Round the 8.8 fixed point velocity to whole pixels
		final int movementX = (velocityX + (1 << 7)) >> 8;
		// Adding half a pixel before the shift rounds to the nearest pixel; 384 gives 2, and -384
		// gives -256 >> 8 = -1.
		final int movementY = (velocityY + (1 << 7)) >> 8;							

		if (GameScreen.rangedAttackActive) {			
			// In this mode x drifts by delta / rangedAttackRate every frame, and that drift is not
			// undone by the bounds check below.
			final int drift = delta / GameScreen.rangedAttackRate;
			final int verticalStep = delta / 9;

			x += drift;
			x += movementX;
			y += movementY;

			// Stay inside the visible area
			if (x <= GameScreen.cameraX + 16 || x >= GameScreen.cameraX + GameScreen.viewWidth - 16)
				x -= movementX;
			// A move that leaves the visible area, with a 16-pixel side margin and 28 pixels at
			// the top, is undone on that axis alone.
			if (y - 28 <= GameScreen.cameraY || y >= GameScreen.cameraY + GameScreen.viewHeight)
				y -= movementY;

			// State 10 climbs back by verticalStep each frame until it reaches groundY, snaps to
			// it and returns to state 7.
			if( state == 10 ) {
				if( y > groundY ) {
					y -= verticalStep;
				} else {
					y = groundY;
					state = 7;
				}
			} else if( state == 8 ) {
				y += verticalStep;

				final int ownerTx = x / 16, ownerTy = y / 16;
				final int dropDepth = y - groundY;
				boolean landed = false;

				// The drop stops within 25 pixels of the screen bottom, at a depth of 16 to 31
				// over ground level 2, at 32 to 47 over ground level 1 or more, or at any depth of
				// 48 or more.
				if( y - GameScreen.cameraY >= GameEngine.screenHeight - 25 ) {
					landed = true;
					y -= verticalStep;
				} else if( dropDepth >= 16 && dropDepth < 32 ) {
					if( GameScreen.getGroundLevel( ownerTx, ownerTy ) == 2 )
						landed = true;
				} else if( dropDepth >= 32 && dropDepth < 48 ) {
					if( GameScreen.getGroundLevel( ownerTx, ownerTy ) >= 1 )
						landed = true;
				} else if( dropDepth >= 48 ) {
					landed = true;
				}

				if( landed ) {
					setAnimation( 27, false, 0 );
					// State 9 waits for this one-shot animation and then starts the climb in state
					// 10.
					state = 9;
				}
			} else if( state == 9 ) {
				if( animDone() ) {
					setAnimation( 22, true, 0 );
					state = 10;
				}
			} else if( state == 11 && animDone() ) {
				setAnimation( 22, true, 0 );
				state = 7;
			}
		}

		// Only states 1, 2 and 3 move through collision; other states change position only through
		// the ranged code above.
		if( state == 1 || state == 3 || state == 2 ) {
			// Apply movement
			if( movementX != 0 ) {
				// Each axis is tried and undone on its own, so a block on one axis still lets the
				// other move; state 2 skips the horizontal check.
				x += movementX;

				if( state != 2 && ! GameEngine.canMoveSprite( this ) ) x -= movementX;				

			}

			if( movementY != 0 ) {
				y += movementY;

				if( ! GameEngine.canMoveSprite( this ) ) y -= movementY;				
			}
		}

		// Make sure we're within the camera bounds (if any)
		if (GameScreen.cameraClamped) {
			// The clamp runs after collision, so it can place the actor at a bound whatever
			// canMoveSprite would allow.
			if (x < GameScreen.clampLeft) x = GameScreen.clampLeft;
			else
			if (x > GameScreen.clampRight) x = GameScreen.clampRight;

			if (y < GameScreen.clampTop) y = GameScreen.clampTop;
			else
			if (y > GameScreen.clampBottom) y = GameScreen.clampBottom;
		}

		// The animation advances after the position for this frame is final.
		this.advance( delta );

			// Knock back overlapping enemies while attacking
			if (state == 4 || state == 9) {						
			      for( int i = 0; i < GameScreen.sceneObjects.length; i++ ) {
					  // The array is read as null-terminated: scanning stops at the first empty
					  // slot.
					  if( GameScreen.sceneObjects[ i ] == null ) break;
					  
					  // Only kind 4 objects are hit, and any already in state 6 are skipped so
					  // they are not knocked back again.
					  if( GameScreen.sceneObjects[ i ].kind != 4 
							  || GameScreen.sceneObjects[ i ].state == 6 ) continue;
			        
					final Actor enemy = GameScreen.sceneObjects[ i ];
					
					if( ! enemy.overlaps( x + atkOffsetX, y + atkOffsetY
							, atkWidth, atkHeight ) )
				  		continue;
					
					// Only enemies with a count above zero react; they face away from the player,
					// enemies to the right turning to direction 3, and they restart their state
					// time in state 6.
					if( enemy.count > 0 )
					  {
						    if( enemy.x > x ) {
						enemy.direction = 3;
						enemy.setAnimation( 27, true, 2 );
							} else {
						enemy.direction = 1;
						enemy.setAnimation( 27, true, 0 );
						}
						
						enemy.stateTime = 0;
						enemy.state = 6;
							}
				  }
			      
					}
	}

}
