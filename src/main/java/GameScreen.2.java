import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCn implements Runnable {
	public static boolean started = false;
	public static int[] directionOrder = {0, 2, 1, 3, 5, 4, 7, 6};
	public static int selectedIndex = -1;
	public static short[][] tileMap;
	public static Animation[] animations = null;
	public static int[] levelData = null;
	public static int[][] boxTable = null;
	public static int boxRow;
	public static Graphics canvasGraphics = null;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static boolean autoPlay = true;
	public static byte alertLevel = 0;
	public static boolean transitionActive = false;
	public static byte transitionTick = 0;
	public static int bonus = 0;
	public static byte bombCount2 = 0;
	public static int[] stats = new int[7];
	public static short[][] unitData = null;
	public static int elapsed = 0;
	public static int frameCount = 0;
	public static int tickCount = 0;
	public static Sprite player = null;
	public static Sprite[] groups = null;
	public static short[] groupIds = null;
	public static byte[] groupCounts = null;
	public static Sprite[] effects = null;
	public static byte blinkPhase = 0;
	public static SoundPlayer soundPlayer;

	public static final void updateBattle() {
		if (transitionActive) {
			// The transition runs its steps as the tick counter passes each threshold.
			int l_idx_max = transitionTick > 20 ? 20 : transitionTick;

			if (l_idx_max >= 20 && !autoPlay) {
				for (Sprite unit = groups[3]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0 && !unit.pinned
							&& (unit.anchor == null || unit.x != unit.anchor.x)) {
						moveUnit(unit, true, false, false);
					}
				}

				if (transitionTick < 40) {
					for (Sprite item = groups[6]; item != null; item = item.next) {
						processCollision(item, null, true);
					}
				}
			}

			if (l_idx_max == 18) {
				alertLevel = 14;
			}

			if (l_idx_max >= 15 && !autoPlay) {
				for (Sprite unit = groups[0]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0) {
						removeUnit(unit, false);
					}
				}
			}

			if (l_idx_max >= 14 && !autoPlay) {
				for (Sprite unit = groups[4]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x2000) == 0) {
						finishUnit(unit);
					}
				}
			}

			if (l_idx_max >= 13 && !autoPlay) {
				for (Sprite unit = groups[0]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0 && (unit.flags & 0x2) != 0) {
						removeUnit(unit, false);
					}
				}
			}

			if (l_idx_max >= 11 && !autoPlay) {
				for (Sprite unit = groups[0]; unit != null; unit = unit.next) {
					if ((unit.flags & 0x200000) != 0 && (unit.flags & 0x2000) == 0 && (unit.flags & 0x100) != 0) {
						removeUnit(unit, false);
					}
				}
			}

			// Runs only on ticks 9 through 18.
			if (l_idx_max >= 9 && !autoPlay
					&& transitionTick <= 18
					) {
				byte chack_limit;

				// Clamped to 13 so the wipe stops growing at tick 13 and holds its full size up to
				// tick 18.
				if ((chack_limit = transitionTick) > 13) {
					chack_limit = 13;
				}

				canvasGraphics.setColor(0xffffff);
				canvasGraphics.setStrokeStyle(Graphics.SOLID);

				if (transitionTick == 10 || transitionTick == 11 || transitionTick == 13 || transitionTick == 16) {
					canvasGraphics.setColor(0x00ffffff);
					// The box grows with chack_limit, which runs 9..13: at 9 it is x 51, width 26,
					// height 87 (65*1/5 = 13 by integer division); at 13 it is x -1, width 130,
					// height 99.
					canvasGraphics.fillRect(

							64 - (65) * (chack_limit - 8) / 5 ,
							0x09 ,
							(130) * (chack_limit - 8) / 5 ,
							0x54 + 0x0f * (chack_limit - 8) / 5
							);
				} else {
					// Fifty lines two pixels apart; transitionTick % 2 shifts them by one pixel on
					// alternate ticks.
					for (int j_1 = 0; j_1 < 99; j_1 += 2)
					{
						canvasGraphics.drawLine(

								64 - (65) * (chack_limit - 8) / 5 ,
								0x09 + (j_1) + transitionTick % 2 ,

								((64) + (65) * (chack_limit - 8) / 5) ,
								0x09 + (j_1) + transitionTick % 2
								);
					}
				}
			}

			// Tick 0 runs once to drop a linked unit with flag 0x40 and set up the bars; every
			// later tick updates particles and draws the bars.
			if (l_idx_max >= 1) {
				tickParticles();
				drawBars();
				if (!autoPlay) {
					for (Sprite unit = groups[1]; unit != null; unit = unit.next) {
						if ((unit.flags & 0x2000) == 0) {
							killUnit(unit, 9);
						}
					}
				}
			} else {
				if (player.linked != null && (player.linked.flags & 0x40) != 0) {
					player.linked.detach();
					player.linked = null;
				}

				initBars();
			}

			// The transition lasts 61 ticks, 0 to 60, before it resets. That stays well inside
			// byte range.
			++transitionTick;
			if (transitionTick > 60) {
				transitionTick = 0;
				transitionActive = false;
			}
		}

		// In autoPlay only the transition above runs; every collision pass below is skipped.
		if (autoPlay) {
			return;
		}

		for (Sprite unit = groups[0]; unit != null; unit = unit.next) {
			int handled = 0;
			if ((unit.flags & 0x200000) != 0) {
				if ((unit.flags & 0x2000) != 0 && (unit.flags & 0x2) != 0 && hitsBoxes(unit, player)) {
					triggerCombo(1);
				}

				if ((unit.flags & 0x2000) == 0 && (unit.flags & 0x400) == 0 && (unit.flags & 0x100) == 0 && (unit.flags & 0x800000) == 0 &&
						unit != player.linked && boxesOverlap(player, unit)) {

					if ((unit.flags & 0x2) != 0)
					{
						unit.setAnimation(unit.animations[2]);
						soundPlayer.play(13 , 1, 100);
					} else
					{
						removeUnit(unit, true);
					}

					triggerCombo(1);
				} else
				{
					if ((unit.flags & 0x2000 ) == 0 && unit != player.linked && hitsBoxes(player, unit))
					{
						removeUnit(unit, true);
					}

					if ((unit.flags & 0x2000) == 0 && (unit.flags & 0x800000 ) == 0 && ((unit.flags & 0x2 ) == 0 || unit.currentAnimation == unit.animations[0]
							&& (unit.flags & 0x800 ) == 0))
					{
						for (Sprite bomb = groups[2]; bomb != null; bomb = bomb.next) {
							if ((bomb.flags & 0x2000) == 0 && hitsBoxes(bomb, unit)) {
								if (bomb.velocityX == 768000) {
									collectBonus();
								}

								// A bomb that leaves the unit alive plays frame 20 and the scan
								// goes on. A killing bomb is removed without animation, and the
								// scan stops because the unit is gone.
								unit.health -= bomb.health;
								if (unit.health <= 0) {
									removeUnit(unit, false);
									killUnit(bomb, -1);
									handled = 1;
									break;
								}
								killUnit(bomb, 20);
							}
						}
					}

					if (handled != 1) {
						Sprite other = groups[0];
						// This loop walks groups[0] only to compare unit with each other unit;
						// once other runs out, the group checks below run a single time and the
						// break at the end leaves. When handled is set, the checks against the
						// other groups are skipped.
						while (true) {
							if (other != null) {
								if ((unit.flags & 0x2000) != 0 && (other.flags & 0x2000) == 0) {
									if ((unit.flags & 0x800002) != 0 || (other.flags & 0x4000) != 0 || other.groupId == unit.groupId)
									{
										if ((other.flags & 0x100) != 0 && other.linked != null && (other.linked.flags & 0x2) != 0 && hitsBoxes(unit, other.linked)) {
											removeUnit(other = other.next, false);
											if (alertLevel <= 3) {
												alertLevel = 6;
											}
										} else if (hitsBoxes(unit, other))
										{
											if ((other.flags & 0x2) != 0)
											{
												if ((other.flags & 0x400000 ) == 0)
												{
													if (other.linked != null)
													{
														other.linked.linked = null;
														other.linked = null;
													}

													other.setAnimation(other.animations[3]);
												} else
												{
													removeUnit(other, false);
													if (alertLevel <= 3) {
														alertLevel = 6;
													}
												}
											} else
											{
												other.flags |= 0x4000 ;
												removeUnit(other, false);
												if (alertLevel <= 3) {
													alertLevel = 6;
												}
											}
										}
									}

									other = other.next;
									continue;
								}

								if ((unit.flags & 0x2000) != 0 || unit == other || (other.flags & 0x2000) != 0 || unit == player.linked) {
									other = other.next;
									continue;
								}

								if ((unit.flags & 0x2) != 0 && (unit.flags & 0x800) != 0 && (unit.flags & 0x800000) == 0) {
									if (!boxesOverlap(other, unit)) {
										other = other.next;
										continue;
									}
									unit.velocityX = 0;
									unit.velocityY = 0;
									unit.halted = true;
									if (unit.linked != null) {
										unit.linked.linked = null;
										unit.linked = null;
									}

									unit.flags |= 0x4000;
									unit.setAnimation(unit.animations[2]);
									soundPlayer.play(13, 1, 100);

									showPopup(32);

									handled = 1;
								} else {
									if ((unit.flags & 0x800000) == 0 || !boxesOverlap(other, unit)) {
										other = other.next;
										continue;
									}
									unit.velocityX = 0;
									unit.velocityY = 0;
									unit.halted = true;
									retireUnit(unit, unit.flags & 0x4000, false);
									if (alertLevel <= 3) {
										alertLevel = 6;
									}

									showPopup(31 );

									handled = 1;
								}
							}

							if (handled == 1) {
								break;
							}

							for (Sprite target = groups[1]; target != null; target = target.next) {
								if ((target.flags & 0x2000) == 0) {

									if ((unit.flags & 0x800000) != 0 && player.linked != unit && hitsBoxes(target, unit)) {
										if (target.behavior != null) {

											removeUnit(unit, false);
											killUnit(target, 9);
										} else
										{

											if ((unit.flags & 0x2) != 0)
											{
												unit.velocityX = 0;
												unit.halted = true;

												retireUnit(unit, 16384 , false);
											}

											killUnit(target, -1);
										}
									} else if ((unit.flags & 0x2000) != 0 && overlapsSolid(unit, target)) {

										killUnit(target, -1);
									}
								}
							}

							for (Sprite target = groups[4]; target != null; target = target.next) {
								if ((unit.flags & 0x2000) != 0 && hitsBoxes(unit, target)) {
									finishUnit(target);
								}
							}

							for (Sprite target = groups[3]; target != null; target = target.next) {
								if ((unit.flags & 0x2000) != 0 && hitsBoxes(unit, target)) {
									moveUnit(target, false, true, false);
								}

								if ((unit.flags & 0x800000) != 0 && (unit.flags & 0x2000) == 0 && (target.flags & 0x2000) == 0 && boxesOverlap(target, unit)) {
									unit.velocityX = 0;
									unit.velocityY = 0;
									unit.halted = true;
									retireUnit(unit, unit.flags & 0x4000, false);
									moveUnit(target, true, true, false);
								}
							}

							for (Sprite item = groups[6]; item != null; item = item.next) {
								if ((unit.flags & 0x2000) == 0 && (unit.flags & 0x800000) != 0) {
									processCollision(item, unit, true);
								}
							}

							break;
						}
					}
				}
			}
		}

		for (Sprite enemy = groups[1]; enemy != null; enemy = enemy.next) {
			if ((enemy.flags & 0x2000) == 0) {

				for (Sprite bomb = groups[2]; bomb != null; bomb = bomb.next) {
					if ((bomb.flags & 0x2000) == 0 && overlapsSolid(enemy, bomb))
					{
						if (bomb.velocityX == 768000) {
							collectBonus();
						}

						if (enemy.behavior != null) {
							enemy.health -= bomb.health;
							if (enemy.health <= 0) {
								killUnit(enemy, 9);
							}

						} else
						{
							killUnit(enemy, -1);
						}
						killUnit(bomb, -1);
					}
				}
			}
		}

		for (Sprite bush = groups[4]; bush != null; bush = bush.next) {
			if (hitsBoxes(player, bush)) {
				finishUnit(bush);
			}
		}

		for (Sprite enemy = groups[1]; enemy != null; enemy = enemy.next) {
			if ((enemy.flags & 0x2000) == 0 && hitsBoxes(enemy, player))
			{
				killUnit(enemy, 21);
				triggerCombo(1);
			}
		}

		for (Sprite bush = groups[4]; bush != null; bush = bush.next) {
			for (Sprite bomb = groups[2]; bomb != null; bomb = bomb.next) {
				if (bush != player.linked && hitsBoxes(bomb, bush)) {
					if (bomb.velocityX == 768000) {
						collectBonus();
					}
					bush.health -= bomb.health;

					// The bush takes the bomb's health as damage; the bomb only plays its hit
					// frame while the bush survives.
					if (bush.health > 0) {
						killUnit(bomb, 20);
					} else
					{
						finishUnit(bush);
						killUnit(bomb, -1);
					}
				}
			}
		}

		for (Sprite item = groups[6]; item != null; item = item.next) {
			for (Sprite bomb = groups[2]; bomb != null; bomb = bomb.next) {
				if ((bomb.flags & 0x2000) == 0) {
					processCollision(item, bomb, false);
				}
			}

			int overlap;
			if ((overlap = overlapDepth(item, player)) != 0) {
				if ((item.linked == null && item.dx < 0) || (item.linked != null && item.linked.dx < 0)) {
					triggerCombo(1);
					if (alertLevel <= 6) {
						alertLevel = 9;
					}
				}

				// The overlap is shifted left by 8 before it is subtracted, so an overlap of 3
				// moves player.x back by 768.
				player.x -= overlap << 8;
			}
		}

		for (Sprite bush = groups[3]; bush != null; bush = bush.next) {
			if ((bush.flags & 0x200000) == 0 || (bush.flags & 0x2000) != 0 || ((bush.anchor != null && bush.anchor.x == bush.x))) {
				continue;
			}

			if (hitsBoxes(player, bush)) {

				if ( bush.animator.animation == animations[8]) {
					bush.animator.play(2);
				} else
				{
					int stroke_count = 0;
					// Counts this sprite and the ones right after it in the list that share its x.
					// A frame where (frame - 1) % 3 is 2 is skipped, so frames 3 and 6 do not
					// count; frame 0 gives -1 in Java and does count.
					for (Sprite _temp = bush; _temp != null && _temp.x == bush.x; _temp = _temp.next)
					{
						if ((_temp.animator.frame - 1) % 3 != 2)
						{
							++stroke_count;
						}
					}
					if (stroke_count >= 3)
					{
						triggerCombo(1);
					}
					moveUnit(bush, true, false, true);
				}

				break;
			}
		}

		for (Sprite bush = groups[3]; bush != null; bush = bush.next)
		{
			if ((bush.flags & 0x200000) == 0 || (bush.flags & 0x2000) != 0 || animations[8] == bush.animator.animation) {
				continue;
			}

			for (Sprite bomb = groups[2]; bomb != null; bomb = bomb.next) {
				if ((bomb.flags & 0x2000) != 0 || !hitsBoxes(bomb, bush))
				{
					continue;
				}

				if (bomb.velocityX == 768000) {
					collectBonus();
				}

				killUnit(bomb , 20);
				bush.health -= bomb.health;

				moveUnit(bush, false, true, false);
			}
		}

		for (Sprite puff = groups[5]; puff != null; puff = puff.next) {
			if (puff.hidden) {
				continue;
			}

			// Moves the puff up 10 per tick until it is at 95 or less, so 120 settles at 90.
			if (puff.screenY > 95) {
				puff.screenY -= 10;
			}

			if (hitsBoxes(puff, player) && puff.behavior != null) {
				applyEffect(puff);
			}
		}
	}

	/**
	 * Stops the unit and sets 0x2000, which the collision loops use to skip it. Clearing behavior
	 * stops any further actions.
	 */
	public static final void killUnit(Sprite enemy, int frame) {
		enemy.velocityX = 0;
		enemy.velocityY = 0;
		enemy.halted = true;
		enemy.flags |= 0x2000;
		enemy.flags &= ~0x200;

		enemy.behavior = null;
		enemy.behaviorData = null;

		// A frame of -1 means no death animation: the animator is marked finished instead.
		if (frame != -1) {
			enemy.animator.animation = animations[1];

			enemy.animator.play(frame);
		} else
		{
			enemy.animator.finished = true;
		}
	}

	public static final void retireUnit(Sprite corpse, int extraFlags, boolean skip_corpse_fun) {
		// A unit carrying 0x800 loses that flag and is stopped before its death animation starts.
		if ((corpse.flags & 0x800 ) != 0) {
			corpse.flags &= ~0x800;
			corpse.velocityX = 0;
			corpse.velocityY = 0;
			corpse.halted = true;
		}

		int d_template;

		if ((extraFlags & 0x4000) != 0) {
			d_template = randomBetween(14, 17);

			soundPlayer.play(13, 1, 100);

			if (alertLevel <= 3) {
				alertLevel = 6;
			}

			if (corpse.groupId >= 0) {

				int group_i = 0;

				// Linear search over the first blinkPhase slots; if the group is not found,
				// group_i ends equal to blinkPhase and the block below is skipped.
				for (; group_i < blinkPhase && groupIds[group_i] != corpse.groupId; group_i += 1);

				if (group_i < blinkPhase) {

					if (corpse != effects[group_i]) {

						if (groupCounts[group_i] <= 1) {
							addSlot((3 < bombCount2) ? (byte) 3 : bombCount2, corpse.screenX, corpse.screenY);

							showPopup(34 + ((4 < bombCount2) ? (byte) 4 : bombCount2));

							// Bonus grows with the chain: 0 for the first, 2000 for the third,
							// capped at 5000 from the sixth on. The popup index is capped at 38
							// and the slot argument at 3.
							bonus += 1000 * (bombCount2 < 5 ? bombCount2 : (byte) 5);
							stats[2]++;

							bombCount2++;

							effects[group_i] = null;
							// Shifts the later entries down one place so the first blinkPhase
							// slots stay packed with no gaps.
							for (int k_1 = group_i; k_1 < blinkPhase - 1; k_1++) {
								groupIds[k_1] = groupIds[k_1 + 1];
								groupCounts[k_1] = groupCounts[k_1 + 1];
								effects[k_1] = effects[k_1 + 1];
							}

							blinkPhase--;
						}

					} else {
						effects[group_i] = null;
					}

					groupCounts[group_i]--;
				}
			}
		} else {
			d_template = randomBetween(9, 14);

			// Any retire without 0x4000 resets the chain counter used for the bonus above.
			bombCount2 = 0;

			soundPlayer.play(13, 1, 100);

			if (corpse.groupId >= 0) {

				int _i_1 = 0;
				for (; _i_1 < blinkPhase && groupIds[_i_1] != corpse.groupId; _i_1 += 1);

				if (_i_1 < blinkPhase) {
					effects[_i_1] = null;
					for (int k_1 = _i_1; k_1 < blinkPhase - 1; k_1++) {
						groupIds[k_1] = groupIds[k_1 + 1];
						groupCounts[k_1] = groupCounts[k_1 + 1];
						effects[k_1] = effects[k_1 + 1];
					}

					blinkPhase--;
				}
			}
		}

		corpse.animator.animation = animations[1];

		corpse.animator.play(d_template);
		// extraFlags is merged in, so 0x4000 stays on the unit along with 0x2000.
		corpse.flags |= (extraFlags | 0x2000 );

		// Breaks the link in both directions so the player no longer holds this unit.
		if (player.linked == corpse) {
			player.linked = null;
			corpse.linked = null;
		}

		if ((corpse.flags & (0x1 | 0x8 | 0x20 )) != 0) {
			stats[5]++;
		}

		// When true, no score is added and the drop is neither released nor cleared.
		if (skip_corpse_fun) {
			return;
		}

		if ((corpse.flags & 0x2 ) == 0) {
			addScore(unitData[corpse.type][7] );
		}

		if (corpse.drop != null) {

			// A drop from a unit whose group passes sharesTrack is discarded rather than released.
			if (corpse.groupId >= 0 && sharesTrack(corpse)) {
				corpse.drop = null;
			} else {

				corpse.drop.x = corpse.x;
				corpse.drop.y = corpse.y;

				// Shifts the drop by the difference in column 6 between the current box row and
				// the unit's own frame box.
				if ((corpse.flags & 0x400) != 0) {
					corpse.drop.x += boxTable[boxRow][6] - corpse.frameBox[6 ];
				}

				corpse.drop.hidden = false;

				// Only a drop with no behavior gets the timer and the up-and-left launch; the dy
				// is doubled for units flagged 0x400.
				if (corpse.drop.behavior == null) {
					corpse.drop.timer = 25;
					if ((corpse.flags & 0x400) != 0) {
						corpse.drop.dy = -(8 * 40);
					} else {
						corpse.drop.dy = -(8 * 20);
					}

					corpse.drop.dx = -(8 * 20);
				}

				corpse.drop = null;
			}
		}
	}
}
