/*
 * Runs one level enemy whose per-stage tables set its health, speed, damage, size and bullet type,
 * and whose draw is called once per frame to play the spawn flash, fire, take hits from the hero's
 * shots, beam and mine, move and render. Movement in move heads one of four ways (0 up, 1 down, 2
 * left, 3 right) and picks a new heading on hitting the level bounds, walls, other units or the
 * hero, and after six seconds. Stage 4 dashes at the hero when a straight lane is clear, stage 8
 * fires four bullets at once and stands still while firing, and the other stages keep one bullet
 * in flight. Sprite sheet, frame and palette data are static and shared, so loadAssets must run
 * before any enemy is drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnemySprite extends Entity {

	/**
	 * Index 0 to 8 into every per-stage table below and into the animation block starting at stage
	 * << 3.
	 */
	private int stage;

	/**
	 * Pixels moved per frame by move; a dashing stage 4 overrides step and restores this value
	 * when the dash ends.
	 */
	static int[] speeds = {
		2, // stage 0
		2, // stage 1
		1, // stage 2
		4, // stage 3
		2, // stage 4
		3, // stage 5
		2, // stage 6
		2, // stage 7 
		1 // stage 8
	};

	private static int[] rewards = {
		20, // stage 0
		20, // stage 1
		20, // stage 2
		20, // stage 3
		20, // stage 4
		20, // stage 5
		20, // stage 6
		20, // stage 7 
		20 // stage 8
	};

	/**
	 * Starting and maximum health; also the divisor in toPermille.
	 */
	static int[] maxHealths = {
		80, // stage 0
		100, // stage 1
		600, // stage 2
		120, // stage 3
		150, // stage 4
		120, // stage 5
		300, // stage 6
		200, // stage 7 
		400 // stage 8
	};

	/**
	 * Damage dealt to the hero by this stage's bullets and dash, and to a unit that a dashing
	 * stage 4 rams.
	 */
	private static int[] attacks = {
		50, // stage 0
		70, // stage 1
		100, // stage 2
		50, // stage 3
		150, // stage 4
		100, // stage 5
		100, // stage 6
		60, // stage 7 
		100 // stage 8
	};

	/**
	 * Sprite size in pixels; width is set equal to it, so every enemy is square.
	 */
	private static int[] heights = {
		28, // stage 0
		28, // stage 1
		30, // stage 2
		26, // stage 3
		30, // stage 4
		30, // stage 5
		28, // stage 6
		30, // stage 7 
		30 // stage 8
	};

	// 按方向索引
	private static int[] frameBases = {
		4,
		5,
		6,
		7,
	};

	// 按方向索引
	private static int[] fireFrames = {
		0,
		1,
		2,
		3,
	};

	/**
	 * Row d lists the directions other than d, so a random turn never keeps the current heading.
	 */
	private static int[][] turnTable = { // 每个方向之外的其余三个方向
		{ 1, 2, 3 },
		{ 0, 2, 3 },
		{ 0, 1, 3 },
		{ 0, 1, 2 }
	};

	/**
	 * Bullet type handed to each Bullet this stage fires.
	 */
	private static int[] shotTypes = {
		0, // stage 0
		1, // stage 1
		2, // stage 2
		3, // stage 3
		3, // stage 4
		4, // stage 5
		5, // stage 6
		7, // stage 7 
		6 // stage 8
	};

	/**
	 * Shared by all enemies and filled by loadAssets.
	 */
	private static Image sheet;
	private static short[][] animFrames;
	private static short[][] frameData;
	private static short[] palette;

	private int animation;			// 动画集合
	private int frame;				// 当前动画帧
	/**
	 * Set when a shot is launched; holds the firing animation until its last frame and keeps stage
	 * 8 from moving.
	 */
	private boolean firing;

	/**
	 * The single bullet in flight for every stage but 8; null when none, which lets the fire timer
	 * run again.
	 */
	private Bullet shot;
	/**
	 * Stage 8 only: its four bullets; new ones are fired only once this is empty.
	 */
	private Vector shots;
	private Hero player;

	/**
	 * Frames counted while no bullet is in flight; a shot is fired when it reaches 10.
	 */
	private int tickCounter;

	/**
	 * Static lists taken from Game at construction, so the latest enemy built sets them for all;
	 * actors are the units checked for overlap, monsters are the hero's shots.
	 */
	private static Vector actors;
	private static Vector monsters;

	/**
	 * Until the eight-step spawn flash finishes, draw does nothing else.
	 */
	private boolean intro = true;
	private static Image[] flashImages = new Image[3];
	private static int[] flashSequence = { 0, 1, 2, 1, 0, 1, 2, 1 };
	private int flashIndex;

	/**
	 * Four-step badge blink cycle: steps 0 and 1 draw plainly, 2 and 3 add an outline.
	 */
	private int blinkStep;

	private byte pathState; // 0:空闲 1:冲刺 2:到达目标后减速

	/**
	 * Stage 4 only: the hero's position when the dash began; touching it starts the slowdown.
	 */
	private int[] pathTarget;
	/**
	 * Reused sample point for the lane check.
	 */
	private int[] scratchPoint;
	/**
	 * Dash step sizes, read backwards while speeding up and forwards while slowing down.
	 */
	private int[] pathSequence;
	/**
	 * Three lane coordinates (one edge, the middle and the other edge of the inner box) sampled by
	 * the lane check.
	 */
	private int[] pathTrack;
	/**
	 * Number of 15-pixel samples along the lane between this enemy and the hero.
	 */
	private int pathCount;
	private int pathStart;
	private int pathStartY;
	/**
	 * Position in pathSequence during a dash.
	 */
	private int pathIndex;

	private int moveDir;
	/**
	 * Scratch results of computeDirection.
	 */
	private int deltaX;
	private int deltaY;

	/**
	 * Time of the last direction choice; move forces a new choice once 6000 ms have passed.
	 */
	private long lastTick;

	/**
	 * Stage comes from the level for this start point and must be 0 to 8, since it indexes every
	 * table.
	 */
	public EnemySprite(int[] startPoint) {
		player = Game.player;
		this.stage = Level.enemyTypeOf(startPoint);
		health = maxHealth = maxHealths[stage];

		step = speeds[stage];

		height = heights[stage];
		width = height;

		// The inner box shrinks by inset on each side; updateBounds builds the wall, lane and
		// muzzle points from it.
		innerWidth = width - (inset << 1);
		innerHeight = height - (inset << 1);

		firing = false;
		reward = rewards[stage];
		attack = attacks[stage];

		// startPoint holds a tile column and row, so column 3 with 16-pixel tiles gives x=48.
		x = startPoint[0] * Level.tileWidth;
		y = startPoint[1] * Level.tileHeight;
		updateBounds();
		// setDirection changes the animation only when the direction differs, so setAnimation
		// follows to set the walking animation even if direction was already 0.
		setDirection(0);
		setAnimation(frameBases[direction] + (stage << 3));

		// Only the dashing stage 4 needs path buffers; its path state starts at 0.
		if (stage == 4) {
			pathTarget = new int[2];
			scratchPoint = new int[2];
			pathTrack = new int[3];
			pathSequence = new int[] { 8, 8, 7, 7, 7, 6, 4, 2, 0 };
		}

		if (stage == 8) {
			shots = new Vector();
		}

		actors = Game.activeUnits;
		monsters = player.shots;

		// Starts the six-second direction timer.
		lastTick = System.currentTimeMillis();

		barHeight = 4;
	}

	/**
	 * Loads the shared sprite data and the three spawn-flash images show0 to show2; must run
	 * before any enemy is drawn.
	 */
	static void loadAssets() {
		sheet = MainCanvas.loadImage("/enemy.io");
		animFrames = SpriteRenderer.loadAnimations("/enemy.mdat");
		frameData = SpriteRenderer.loadFrames("/enemy.fdat");
		palette = SpriteRenderer.loadPalette("/enemy.pdat");

		for (int i = 0; i < flashImages.length; i++) {
			flashImages[i] = MainCanvas.loadImage("/show" + i + ".io");
		}

		System.gc();
	}

	/**
	 * Recomputes the eight edge points of the inner box from x and y, and must follow every change
	 * to them. With x=100, y=40, inset 2 and innerWidth 24: topLeft (102,42), topRight (126,42),
	 * topMid (114,42).
	 */
	private void updateBounds() {
		topLeft[0] = x + inset;
		topLeft[1] = y + inset;
		topRight[0] = topLeft[0] + innerWidth;
		topRight[1] = topLeft[1];
		bottomLeft[0] = topLeft[0];
		bottomLeft[1] = topLeft[1] + innerHeight;
		bottomRight[0] = topLeft[0] + innerWidth;
		bottomRight[1] = topLeft[1] + innerHeight;
		topMid[0] = topLeft[0] + (innerWidth / 2);
		topMid[1] = topLeft[1];
		bottomMid[0] = topMid[0];
		bottomMid[1] = bottomLeft[1];
		leftMid[0] = topLeft[0];
		leftMid[1] = topLeft[1] + (innerHeight / 2);
		rightMid[0] = topRight[0];
		rightMid[1] = leftMid[1];
	}

	/**
	 * Called before takeDamage so displayedHealth keeps the pre-hit health, which the bar then
	 * drains down from.
	 */
	private void resetBar() {
		showHealthBar = true;
		displayedHealth = health;
	}

	private int toPermille(int val) {
		// Health is scaled to thousandths to keep integer precision. maxHealth 120 and health 60
		// give 500, so a bar 28 wide draws 14. maxHealth comes from maxHealths and is never
		// zero.
		return val * 1000 / maxHealth;
	}

	/**
	 * healthBarStep spreads the bar drain over about ten frames: 50 damage drains 5 per frame.
	 */
	public final void takeDamage(int dmg) {
		flashHit = true;
		health -= dmg;
		hitFlash = 0; // 发光计时器
		healthBarStep = dmg / 10;
		if (health <= 0) {
			dead = true; // 死亡,不需要判定碰撞
			// Death resets the frame; stages below 7 keep their walking animation, while 7 and 8
			// switch to fixed animations 56 and 58.
			frame = 0;
			if (stage < 7) {
				setAnimation(frameBases[direction] + (stage << 3));
			} else if (stage == 7) {
				setAnimation(56);
			} else {
				setAnimation(58);
			}
			if (stage == 2 || stage == 6 || stage == 8) {
				MainCanvas.startShake(4);
			}
			// isRemovable waits for this death effect at the sprite centre to go inactive.
			hitMarker.show(x + (width / 2), y + (height / 2), 11);
		}
	}

	/**
	 * The enemy stays in play after death until its death effect ends and every bullet it fired
	 * has resolved. Shot handling in draw runs even when dead.
	 */
	public final boolean isRemovable() { // 可移除
		if (dead && !hitMarker.active) {
			// Stage 8 waits for its whole bullet list to empty, the others for the single shot.
			if (stage == 8) {
				if (shots.size() == 0) {
					return true;
				}
			} else {
				if (shot == null) {
					return true;
				}
			}
		}
		return false;
	}

	private void checkShotHit(Bullet bullet) {
		// The hero is checked first. A bullet that hits the hero never tests monsters. While
		// Game.actionType is 2 it explodes without harm, and a shield absorbs the hit.
		if (Level.hitsPlayer(bullet)) {
			bullet.exploding = true;
			if (Game.actionType == 2) {
				return;
			}
			if (Hero.isShielded()) {
				player.hitMarker.stop();
				Hero.startSlot();
				return;
			}
			player.takeDamage(attack);
			MainCanvas.startShake(bullet.direction);
			return;
		} else {
			// Only a bullet that misses the hero is tested against the hero's shots; once it
			// explodes, the exploding test skips every later shot.
			for (int j = 0; j < monsters.size(); j++) {
				Monster monster = (Monster) monsters.elementAt(j);
				if (!bullet.exploding
						&& MainCanvas.intersects(bullet.hitBox[0], bullet.hitBox[1],
								Bullet.boxWidth, Bullet.boxHeight,
								monster.position[0], monster.position[1],
								Monster.width, Monster.height)) {
					bullet.exploding = true;
					// An uncharged shot is used up; a charged one survives the clash.
					if (!monster.isCharged()) {
						monster.consumed = true;
					}
				}
			}
		}
	}
	/**
	 * Draws a one-pixel outline around the sprite box in screen coordinates, red (0xFF0000) for
	 * mode 0 and cyan (0x00FFFF) otherwise; width - 1 keeps it inside the box.
	 */
	private void drawSelection(Graphics g, int colorMode) {
		MainCanvas.resetClip(g);
		if (colorMode == 0) {
			g.setColor(16711680);
		} else {
			g.setColor(65535);
		}
		g.drawRect(x - Level.cameraX, y - Level.cameraY, width - 1,
				height - 1);
	}

	/**
	 * Per frame: spawn flash, then, while on screen and alive, firing, dash detection and hit
	 * checks, then bullet updates, movement and drawing; dead enemies only update their bullets.
	 */
	public final void draw(Graphics g) {
		if (intro) {
			MainCanvas.resetClip(g);
			if (flashIndex % 2 == 0) {
				g.setColor(16711680);
			} else {
				g.setColor(65535);
			}
			// One flash image per call, following flashSequence for eight calls.
			g.drawImage(flashImages[flashSequence[flashIndex]], x - Level.cameraX,
					y - Level.cameraY, 0);
			flashIndex++;
			if (flashIndex == flashSequence.length) {
				intro = false;
			}
			return;
		}
		// Firing, hits and bullet updates run only while the sprite box overlaps the camera view.
		if (isOnScreen()) {
			if (!dead) {
				// While player.active is set, the enemy neither fires nor starts a dash, and
				// further down it does not move.
				if (!player.active) {
					updateBounds();

					// Stage 8 waits 10 frames after its last bullet resolves, then fires one
					// bullet from each of its four edge midpoints.
					if (stage == 8) {
						if (shots.size() == 0) {
							tickCounter += 1;
							if (tickCounter >= 10) {
								tickCounter = 0;
								firing = true;
								setAnimation(frameBases[direction] + (stage << 3));
								for (int i = 0; i < 4; i++) {
									shots.addElement(new Bullet(pointX(i),
											pointY(i), i,
											shotTypes[stage], this));
								}
							}
						}
					} else if (stage != 4) {
						// Stages other than 4 fire along the current direction ten frames after
						// their previous bullet resolves.
						if (shot == null) {
							tickCounter += 1;
							if (tickCounter >= 10) {
								tickCounter = 0;
								firing = true;
								setAnimation(fireFrames[direction] + (stage << 3));
								shot = new Bullet(pointX(direction), pointY(direction), direction,
										shotTypes[stage], this);
							}
						}
					} else {
						// Stage 4 never shoots; instead, when idle, it dashes if the hero is alive
						// and not burrowed.
						if (player.health > 0 && !Hero.isBurrowed()) {
							if (pathState == 0) {
								// 检查与角色之间的通路是否畅通
								if (direction > 1) {
									// Moving horizontally: the lane test runs only when the
									// vertical spans overlap, since both boxes get x=0 and only
									// rows are compared.
									boolean success = false;
									if (MainCanvas.intersects(0, y, width, height, 0, player.y,
											player.width, player.height)) {
										pathTrack[0] = topLeft[1];
										pathTrack[1] = leftMid[1];
										pathTrack[2] = bottomLeft[1];
										// Samples every 15 pixels across the gap on three rows;
										// x=200 with hero x=100 and width 28 gives (200-128)/15+1
										// = 5 samples at 128, 143, 158, 173 and 188.
										if (x > player.x) {
											pathCount = ((x)
													- (player.x + player.width)) / 15 + 1;
											pathStart = player.x + player.width;
										} else {
											pathCount = ((player.x)
													- (x + width)) / 15 + 1;
											pathStart = x + width;
										}
										success = true;
										// Any impassable sample cancels the dash.
										for (int r = 0; r < 3; r++) {
											if (!success) {
												break;
											}
											for (int step = 0; step < pathCount; step++) {
												scratchPoint[0] = pathStart + step * 15;
												scratchPoint[1] = pathTrack[r];
												if (!Level.isPassable(scratchPoint)) {
													success = false;
													break;
												}
											}
										}
									}
									// The dash starts from the last pathSequence entry so step
									// ramps up, aimed at the hero's current position.
									if (success) {
										pathState = 1;
										pathIndex = pathSequence.length - 1;
										setTarget(player.x, player.y);
										if (x > player.x) {
											setDirection(2);
										} else {
											setDirection(3);
										}
										// The dash effect follows the enemy until move or
										// chooseDirection stops it.
										hitMarker.attach(this, direction);
									}
								} else {
									// Moving vertically: the same test on overlapping columns,
									// sampling the left edge, middle and right edge down the
									// vertical gap.
									boolean success = false;
									if (MainCanvas.intersects(x, 0, width, height, player.x, 0,
											player.width, player.height)) {
										pathTrack[0] = leftMid[0];
										pathTrack[1] = topMid[0];
										pathTrack[2] = rightMid[0];
										if (y > player.y) {
											pathCount = ((y)
													- (player.y + player.height)) / 15 + 1;
											pathStartY = player.y + player.height;
										} else {
											pathCount = ((player.y)
													- (y + height)) / 15 + 1;
											pathStartY = y + height;
										}
										success = true;
										for (int step = 0; step < pathCount; step++) {
											if (!success) {
												break;
											}
											for (int r = 0; r < 3; r++) {
												scratchPoint[0] = pathTrack[r];
												scratchPoint[1] = pathStartY + step * 15;
												if (!Level.isPassable(scratchPoint)) {
													success = false;
													break;
												}
											}
										}
									}
									if (success) {
										pathState = 1;
										pathIndex = pathSequence.length - 1;
										setTarget(player.x, player.y);
										if (y > player.y) {
											setDirection(0);
										} else {
											setDirection(1);
										}
										hitMarker.attach(this, direction);
									}
								}
							}
						}
					}
				}

				// Each of the hero's shots touching a live enemy is marked consumed, and a charged
				// one adds 100 damage. A dashing stage 4 takes no damage, and stage 7 is hurt only
				// by charged shots.
				for (int j = 0; j < monsters.size(); j++) {
					Monster monster = (Monster) monsters.elementAt(j);
					// dead is checked on every pass because a hit earlier in this loop can kill
					// the enemy.
					if (dead ? false : MainCanvas.intersects(
							x,
							y,
							width,
							height,
							monster.position[0],
							monster.position[1],
							Monster.width,
							Monster.height)) {
						monster.consumed = true;
						if (stage == 4) {
							if (pathState == 0) {
								resetBar();
								takeDamage(monster.isCharged()
										? player.attackPower() + 100 : player.attackPower());
							}
						} else if (stage != 7) {
							resetBar();
							takeDamage(monster.isCharged()
									? player.attackPower() + 100 : player.attackPower());
						} else if (monster.isCharged()) {
							resetBar();
							takeDamage(player.attackPower() + 100);
						}
					}
				}

				// The hero's beam deals its damage on each frame of overlap.
				if (!dead && player.hitsBeam(x, y, width, height)) {
					resetBar();
					takeDamage(player.beamDamage);
				}

				if (!dead && Game.instance.mineLaid
						&& MainCanvas.intersects(topLeft[0], topLeft[1], innerWidth, innerHeight,
								Game.instance.mineX, Game.instance.mineY,
								Game.instance.mineWidth, Game.instance.mineHeight)) {
					// The mine is spent and takeDamage(maxHealth) kills the enemy whatever
					// its current health.
					Game.instance.mineLaid = false;
					Hero.slotStates[Hero.activeSlot] = -1;
					takeDamage(maxHealth);
				}
			}

			// Bullets advance here even after death, so isRemovable can wait for them. A beam
			// cancels a bullet, and checkCollision returning true means the bullet is finished.
			if (stage == 8) {
				if (shots.size() != 0) {
					for (int i = 0; i < shots.size(); i++) {
						Bullet bullet = (Bullet) shots.elementAt(i);
						checkShotHit(bullet);

						if (!bullet.exploding
								&& player.hitsBeam(bullet.posX, bullet.posY, Bullet.boxWidth,
										Bullet.boxHeight)) {
							bullet.exploding = true;
						}

						if (bullet.checkCollision()) {
							shots.removeElement(bullet);
							// i-- keeps the index on the element that slid into the removed
							// bullet's place.
							i--;
						}
					}
				}
			} else if (shot != null) {

				checkShotHit(shot);

				if (!shot.exploding
						&& player.hitsBeam(shot.posX, shot.posY, Bullet.boxWidth,
								Bullet.boxHeight)) {
					shot.exploding = true;
				}

				if (shot.checkCollision()) {
					// Null lets the fire timer restart and lets a dead enemy be removed.
					shot = null;
				}
			}
		}

		// Dead enemies neither move nor draw their sprite past this point.
		if (dead) {
			return;
		}

		if (!player.active) {
			// Stage 8 stands still while its firing animation plays.
			if (stage != 8 || !firing) {
				switch (direction) {
					case 0:
						move(0, -step);
						break;
					case 1:
						move(0, step);
						break;
					case 2:
						move(-step, 0);
						break;
					case 3:
						move(step, 0);
						break;
				}
			}
		}
		// Off-screen enemies still move but are not drawn, and their animation does not advance.
		if (!isOnScreen()) {
			return;
		}

		// Badge carriers blink an outline on a four-frame cycle, and a hit flash takes the place
		// of the blink.
		if (!flashHit) {
			if (!carriesBadge) {
				SpriteRenderer.drawFrame(g, sheet,
						frameData[animFrames[animation][frame]], palette,
						x - Level.cameraX,
						y - Level.cameraY, 0, false);
			} else {
				if (blinkStep >= 0 && blinkStep < 2) {
					SpriteRenderer.drawFrame(g, sheet,
							frameData[animFrames[animation][frame]], palette,
							x - Level.cameraX,
							y - Level.cameraY, 0, false);
				} else if (blinkStep >= 2 && blinkStep < 4) {
					SpriteRenderer.drawFrame(g, sheet,
							frameData[animFrames[animation][frame]], palette,
							x - Level.cameraX,
							y - Level.cameraY, 0, false);
					drawSelection(g, 1);
				}

				blinkStep++;
				if (blinkStep == 4) {
					blinkStep = 0;
				}
			}

		}

		// A hit flashes for three frames with an outline on the first and third, then clears flashHit.
		if (flashHit) {
			if (hitFlash == 0) {
				SpriteRenderer.drawFrame(g, sheet,
						frameData[animFrames[animation][frame]], palette,
						x - Level.cameraX,
						y - Level.cameraY, 0, false);
				drawSelection(g, 0);
			} else if (hitFlash == 1) {
				SpriteRenderer.drawFrame(g, sheet,
						frameData[animFrames[animation][frame]], palette,
						x - Level.cameraX,
						y - Level.cameraY, 0, false);
			} else if (hitFlash == 2) {
				SpriteRenderer.drawFrame(g, sheet,
						frameData[animFrames[animation][frame]], palette,
						x - Level.cameraX,
						y - Level.cameraY, 0, false);
				drawSelection(g, 0);
			}
			hitFlash++;
			if (hitFlash == 3) {
				hitFlash = 0;
				flashHit = false;
			}
		}

		// The bar sits over the sprite's middle: background, then displayedHealth in red, then
		// health on top, so the red strip shows damage still draining. With maxHealth 120, health
		// 70 and width 28, the top strip is 28*583/1000 = 16 pixels wide.
		if (showHealthBar) {
			MainCanvas.resetClip(g);
			barY = y + (height - barHeight) / 2;
			g.setColor(9803157);
			g.fillRect(x - Level.cameraX,
					barY - Level.cameraY, width, barHeight);
			g.setColor(16711680);
			g.fillRect(x - Level.cameraX,
					barY - Level.cameraY, width * toPermille(displayedHealth) / 1000,
					barHeight);
			g.setColor(8579708);
			g.fillRect(x - Level.cameraX,
					barY - Level.cameraY, width * toPermille(health) / 1000,
					barHeight);
			g.setColor(0);
			g.drawRect(x - Level.cameraX,
					barY - Level.cameraY, width, barHeight);

			// Once the drain passes current health, the bar hides.
			displayedHealth -= healthBarStep;
			if (displayedHealth < health) {
				displayedHealth = health;
				showHealthBar = false;
			}
		}

		// A firing animation plays once, then returns to the walking animation for the current
		// direction.
		if (firing) {
			frame += 1;
			if (frame > animFrames[animation].length - 1) {
				firing = false;
				frame = 0;
				setAnimation(frameBases[direction] + (stage << 3));
				return;
			}
		} else {
			// When time is stopped, only the firing animation keeps advancing.
			if (!player.active) {
				frame += 1;
			}

			if (frame > animFrames[animation].length - 1) {
				frame = 0;
			}
		}

	}

	/**
	 * Draws only this enemy's bullets; their movement and hits are handled in draw.
	 */
	public final void drawBack(Graphics g) {
		MainCanvas.resetClip(g);
		if (stage == 8) {
			if (shots.size() != 0) {
				for (int i = 0; i < shots.size(); i++) {
					Bullet bullet = (Bullet) shots.elementAt(i);
					bullet.draw(g);
				}
			}
		} else {
			if (shot != null) {
				shot.draw(g);
			}
		}
	}

	/**
	 * True when the sprite box overlaps the camera view in level coordinates.
	 */
	public final boolean isOnScreen() {
		return MainCanvas.intersects(Level.cameraX, Level.cameraY, Level.viewWidth,
				Level.viewHeight, x, y, width, height);
	}

	private void setTarget(int x, int y) {
		pathTarget[0] = x;
		pathTarget[1] = y;
	}

	/**
	 * Muzzle x for a direction: the midpoint of the facing edge of the inner box, nudged 1 pixel
	 * across; any other value gives 0.
	 */
	private int pointX(int direction) {
		if (direction == 0) {
			return topMid[0] + 1;
		} else if (direction == 1) {
			return bottomMid[0] + 1;
		} else if (direction == 2) {
			return leftMid[0];
		} else if (direction == 3) {
			return rightMid[0];
		}
		return 0;
	}

	/**
	 * Muzzle y matching pointX, nudged 1 pixel for left and right.
	 */
	private int pointY(int direction) {
		if (direction == 0) {
			return topMid[1];
		} else if (direction == 1) {
			return bottomMid[1];
		} else if (direction == 2) {
			return leftMid[1] + 1;
		} else if (direction == 3) {
			return rightMid[1] + 1;
		}
		return 0;
	}

	/**
	 * Resets the animation only on a real change, so calling it each frame does not restart the
	 * cycle.
	 */
	private void setDirection(int direction) {
		if (this.direction != direction) {
			this.direction = direction;
			setAnimation(frameBases[this.direction] + (stage << 3));
		}
	}

	/**
	 * frame resets only when the animation changes, so the index always starts inside the new
	 * animation.
	 */
	private void setAnimation(int animationIndex) {
		if (animation != animationIndex) {
			animation = animationIndex;
			frame = 0;
		}
	}

	/**
	 * Returns the direction that closes the larger gap to the hero, with ties going vertical.
	 * x=100, hero x=40, y=50, hero y=70: deltaX 60 beats 20, giving 2 (left).
	 */
	private int computeDirection() {
		deltaX = x - player.x;
		deltaY = y - player.y;
		if (Math.abs(deltaX) > Math.abs(deltaY)) {
			moveDir = (deltaX > 0) ? 2 : 3;
		} else {
			moveDir = (deltaY > 0) ? 0 : 1;
		}
		return moveDir;
	}

	/**
	 * Also restarts the six-second timer. A dashing stage 4 ends its dash here, while one slowing
	 * down (state 2) keeps its heading.
	 */
	private void chooseDirection() {
		lastTick = System.currentTimeMillis();
		if (stage == 4) {
			if (pathState == 0 || pathState == 1) {
				if (pathState == 1) { // 重置移速、状态和效果
					pathIndex = 0;
					pathState = 0;
					step = speeds[stage];
					hitMarker.stop();
				}
				// Half the time it heads toward the hero, otherwise it turns to one of the other
				// three directions.
				if (MainCanvas.chance(50)) { // 指向角色
					direction = computeDirection();
				} else { // 随机
					direction = turnTable[direction][MainCanvas.randomInt(0, 2)];
				}
				setAnimation(frameBases[direction] + (stage << 3));
			}
		} else {
			if (MainCanvas.chance(50)) {
				direction = computeDirection();
			} else {
				direction = turnTable[direction][MainCanvas.randomInt(0, 2)];
			}
			setAnimation(frameBases[direction] + (stage << 3));
		}
	}

	/**
	 * True if this enemy's box overlaps any other unit in actors or the hero.
	 */
	public final boolean overlapsOther() {
		for (int index = 0; index < actors.size(); index++) {
			Entity entity = (Entity) actors.elementAt(index);
			if (entity != this && overlaps(entity)) {
				return true;
			}
		}

		if (overlaps(player)) {
			return true;
		}
		return false;
	}

	/**
	 * Plain intersection of the full sprite boxes.
	 */
	private boolean overlaps(Entity o) {
		// A dead or burrowed player blocks nothing.
		if (o == player && (player.dead || Hero.isBurrowed())) {
			return false;
		}

		if (MainCanvas.intersects(x, y, width, height,
				o.x, o.y, o.width, o.height)) {
			return true;
		}
		return false;
	}

	/**
	 * Moves by dx and dy, then resolves in order the level bounds, stage 4 dash speed, other
	 * units, the hero, walls, the level blocker and the six-second timer; each collision pushes
	 * the enemy out and most pick a new direction.
	 */
	private void move(int dx, int dy) {

		x += dx;
		y += dy;

		// Clamping to the level rectangle of columns*tileWidth by rows*tileHeight also turns the
		// enemy.
		if (x < 0) {
			x = 0;
			chooseDirection();
		}
		if (x > Level.columns
				* Level.tileWidth - width) {
			x = Level.columns * Level.tileWidth
					- width;
			chooseDirection();
		}
		if (y < 0) {
			y = 0;
			chooseDirection();
		}
		if (y > Level.rows
				* Level.tileHeight - height) {
			y = Level.rows * Level.tileHeight
					- height;
			chooseDirection();
		}

		if (stage == 4) {
			// Speed-up reads step backwards from index 8, giving 0, 2, 4, 6, 7, 7, 7, 8 on
			// successive frames, then stays at 8 once index 0 is reached.
			if (pathState == 1) {
				if (pathIndex > 0) {
					step = pathSequence[pathIndex];
					pathIndex -= 1;
				}
				// Touching the hero's position from the dash start switches to slowdown.
				if (MainCanvas.intersects(x, y, width, height, pathTarget[0], pathTarget[1],
						player.width, player.height)) {
					pathState = 2;
				}
			}

			// Slowdown reads forward from pathIndex; from 0 the steps run 8, 8, 7, 7, 7, 6, 4, 2,
			// 0, then the dash ends and normal speed returns.
			if (pathState == 2) {
				step = pathSequence[pathIndex];
				pathIndex += 1;
				if (pathIndex == pathSequence.length) {
					pathIndex = 0;
					pathState = 0;
					step = speeds[stage];
					hitMarker.stop();
				}
			}
		}

		// The enemy is pushed 1 pixel clear of the unit's far side against its heading. A dashing
		// stage 4 loses all its health and deals its attack to the unit, while the others turn.
		for (int index = 0; index < actors.size(); index++) {
			Entity entity = (Entity) actors.elementAt(index);
			if (entity != this && overlaps(entity)) {
				switch (direction) {
					case 0:
						y = entity.y + entity.height + 1;
						break;
					case 1:
						y = entity.y - height - 1;
						break;
					case 2:
						x = entity.x + entity.width + 1;
						break;
					case 3:
						x = entity.x - width - 1;
						break;
				}
				updateBounds();
				if (stage == 4) {
					if (pathState == 1 || pathState == 2) {
						takeDamage(maxHealth);
						entity.takeDamage(attack);
					} else {
						chooseDirection();
					}
				} else {
					chooseDirection();
				}
			}
		}

		if (overlaps(player)) {
			switch (direction) {
				case 0:
					y = player.y + player.height + 1;
					break;
				case 1:
					y = player.y - height - 1;
					break;
				case 2:
					x = player.x + player.width + 1;
					break;
				case 3:
					x = player.x - width - 1;
					break;
			}
			updateBounds();
			if (stage == 4) {
				// A dash into the hero always kills this enemy. The hero is hurt only while
				// Game.actionType is not 2 and when no shield is left.
				if (pathState == 1 || pathState == 2) {
					takeDamage(maxHealth);
					if (Game.actionType != 2) {
						if (Hero.isShielded()) {
							player.hitMarker.stop();
							Hero.startSlot();
						} else {
							player.takeDamage(attack);
							MainCanvas.startShake(direction);
						}
					}
				} else {
					chooseDirection();
				}
			} else {
				chooseDirection();
			}
		}

		// 撞墙时退回到格子边缘并换方向
		updateBounds();
		// Moving up into a wall: y=37 with 16-pixel tiles gives y=(2+1)*16-1 = 47.
		if (direction == 0) {
			if (!Level.isPassable(topMid) || !Level.isPassable(topLeft)
					|| !Level.isPassable(topRight)) {
				y = ((y / Level.tileHeight)
						+ 1) * Level.tileHeight
						- 1;
				updateBounds();
				chooseDirection();
			}
		}
		if (direction == 1) {
			if (!Level.isPassable(bottomMid)
					|| !Level.isPassable(bottomLeft) || !Level.isPassable(bottomRight)) {
				// Moving down aligns the bottom with the top of the tile holding the bottom edge.
				// bottomMid 50, tile 16 and height 28 give y=20.
				y = (bottomMid[1]
						/ Level.tileHeight) * Level.tileHeight - height;
				updateBounds();
				chooseDirection();
			}
		}
		// Moving left rounds x the same way that moving up rounds y.
		if (direction == 2) {
			if (!Level.isPassable(leftMid)
					|| !Level.isPassable(topLeft) || !Level.isPassable(bottomLeft)) {
				x = ((x / Level.tileWidth)
						+ 1) * Level.tileWidth
						- 1;
				updateBounds();
				chooseDirection();
			}
		}
		// Moving right aligns the right edge with the tile holding rightMid: rightMid 70, tile 16
		// and width 28 give x=36.
		if (direction == 3) {
			if (!Level.isPassable(rightMid)
					|| !Level.isPassable(topRight)
					|| !Level.isPassable(bottomRight)) {
				x = (rightMid[0]
						/ Level.tileWidth) * Level.tileWidth - width;
				updateBounds();
				chooseDirection();
			}
		}

		// 与关卡中的阻挡物重叠时推到其外侧
		if (Level.hitsBlocker(this)) {
			// The enemy lands 31 pixels past blockerY() or blockerX(), or one pixel plus its own
			// size before it, opposite its heading.
			switch (direction) {
				case 0 :
					y = Level.blockerY() + 30 + 1;
					break;
				case 1 :
					y = Level.blockerY() - height - 1;
					break;
				case 2 :
					x = Level.blockerX() + 30 + 1;
					break;
				case 3 :
					x = Level.blockerX() - width - 1;
					break;
			}
			updateBounds();
		}

		// 每6秒重新选择方向
		if (System.currentTimeMillis() - lastTick >= 6000) {
			// Six seconds with no direction choice forces one, and every choice resets lastTick.
			chooseDirection();
		}

	}

}
