/**
 * Simulates one unit on a grid of cells, and its behaviour depends on its kind. Kinds below 2 are
 * fixed sprites at baseX/baseY. Kind 2 is a visitor that moves through a chain of numbered actions
 * started by tryAction. Kinds 3 and up have six needs that drift each tick, a task chosen from
 * those needs, and a mode state machine. update is the per-tick entry point: it runs timers, then
 * updateNeeds and updateTask for kinds 3 and up, and moves the unit with moveAlong, which picks
 * and reserves the next cell in the shared occupancy array (true means free), and advanceMove,
 * which slides posX/posY there over moveDuration and then returns to mode 4. getScreenX and
 * getScreenY turn this state into draw coordinates, where -1 means hidden.
 */
public final class Settler {
	String title;
	String name;

	/**
	 * Used only by kinds below 2, which set these in the constructor; getScreenX and getScreenY
	 * return them without scaling.
	 */
	int baseX, baseY;
	/**
	 * Kept at pixelScale resolution: getScreenX/getScreenY divide them by pixelScale, and
	 * advanceMove interpolates them between cells.
	 */
	int posX, posY; // screen coordinates
	int level;

	/**
	 * The constructor sets both tile and homeTile to the same cell; advanceMove updates tile only
	 * when a step finishes.
	 */
	int tile; // cell index in the unit grid
	/**
	 * Index into world.units of the partner unit. Its needs[0] and needs[5] gate tasks and modes,
	 * and its memberOffsets and screen position place this unit while it is in mode 0.
	 */
	int partnerIndex;
	int homeTile;
	/**
	 * Grid cell used as the screen position while world.state is 32 or 25, in place of posX/posY.
	 */
	private int slot;
	public int lastTreat, lastToy;
	public int minMorale; // lower bound of needs[2]

	public int tickCount;
	public int idleTicks;
	/**
	 * Counts down by elapsedMs only while positive, so it can end slightly below zero.
	 */
	public int cooldownTimer;
	int elapsed; // time spent in the current mode; setMode resets it
	/**
	 * -1 is the idle visitor state, 3 is stepping between cells, and 4 picks the next step. Kinds
	 * 3 and up also use 0, 1, 2, 5 and 6 as stationary modes, each ended by a condition in update.
	 */
	public int mode;
	public int task; // current task, -1 for none
	private int lastTask; // the last task set; the need scan starts at this index
	public int taskTimer;
	/**
	 * Time with no task before updateTask picks one. It starts at 5000 and is later set to 1000
	 * after most task ends, or 10000 after task 6.
	 */
	private int taskWaitLimit = 5000;
	private int taskLimit = 10000; // once taskTimer passes this, the task is given up

	/**
	 * Six values on a 0..100000 scale. updateNeeds clamps them after each change, and needs[2] is
	 * also held at or above minMorale.
	 */
	public int[] needs;
	/**
	 * Rebuilt from the needs on each updateNeeds call, starting from 50000, and then clamped to
	 * 0..cap.
	 */
	public int morale;
	/**
	 * For a visitor, targetKind is the unit kind it is after (3..8, since tryAction indexes
	 * kindNames with it) and targetIndex is the chosen world.units index, or -1.
	 */
	public int targetKind, targetIndex;
	/**
	 * A negative value set by spawn marks a compensation visit. Otherwise it is 0 or a sale price
	 * from salePrices.
	 */
	public int offer;

	/**
	 * rating is derived in update from a percent and ranges 1..5. action is -1 until tryAction
	 * sets it.
	 */
	public int rating, action = -1;
	private int fromX, fromY;
	private int lastTile, destX, destY;
	/**
	 * nextTile is the cell reserved by moveAlong. blockedTicks is time spent unable to move.
	 * facing is a direction 0..3 that also selects a row of four sprite frames.
	 */
	private int nextTile, moveProgress, moveDuration, blockedTicks, facing;
	boolean active;
	int upgradeLevel;

	/**
	 * Once positive it counts up, not down, and returns to 0 at 3000; getScreenX/getScreenY hide
	 * the unit while it is 1..499.
	 */
	int wanderTimer;
	/**
	 * Once positive it counts up and returns to 0 after passing 2000.
	 */
	int alertTimer;

	private int index; // this unit's index in world.units
	/**
	 * frame is recomputed in each update as the sprite frame. For a visitor it stays -1 when no
	 * branch sets it.
	 */
	int kind, jobId, jobStep = -1, frame = 0;
	/**
	 * Read only on a partner unit, as x,y pairs: pair n is used by the n-th same-kind unit that
	 * sits in mode 0 next to it.
	 */
	int[] memberOffsets;
	private GameScreen world;

	/**
	 * Kinds 3 and up get a per-kind moveDuration, a facing taken from the home cell's grid edge,
	 * mode 0 and start needs. Kind 2 gets a fixed 1800 ms step, and lower kinds only get needs[5]
	 * set to full.
	 */
	public Settler(GameScreen world, int theIndex, int theKind, boolean isActive, int theJobId, int theX, int theY, int theTile, int partner, int level, String theName, int theSlot) {
		this.title = "";
		this.name = "";
		this.level = 0;
		this.lastTreat = -1;
		this.lastToy = -1;
		this.minMorale = 0;
		this.mode = -1;
		this.task = -1;
		this.lastTask = 0;
		this.taskTimer = 0;
		this.action = -1;
		this.jobStep = -1;
		this.frame = 0;
		this.name = theName;
		this.world = world;
		this.index = theIndex;
		this.kind = theKind;
		this.level = level;
		this.slot = theSlot;
		// For kinds below 2, theX and theY become baseX and baseY, which getScreenX and
		// getScreenY return as they are, not divided by pixelScale like posX and posY.
		if (theKind >= 2) {
			this.posX = theX;
			this.posY = theY;
		} else {
			this.baseX = theX;
			this.baseY = theY;
		}

		this.active = isActive;
		this.upgradeLevel = 0;
		this.jobId = theJobId;
		this.tile = theTile;
		this.homeTile = theTile;
		this.partnerIndex = partner;
		this.needs = new int[6];
		if (theKind >= 3) {
			// Tables indexed by kind - 3, so kind 3 uses entry 0. Any kind 3 or above must have a
			// row there.
			this.moveDuration = GameTuning.moveDurations[theKind - 3];
			// Column edges are tested before row edges, so a corner cell takes the column value.
			// An interior home leaves facing at its default of 0.
			if (this.homeTile % GameScreen.gridColumns == 0) {
				this.facing = 0;
			} else if (this.homeTile % GameScreen.gridColumns == GameScreen.gridColumns - 1) {
				this.facing = 2;
			} else if (this.homeTile / GameScreen.gridColumns == 0) {
				this.facing = 1;
			} else if (this.homeTile / GameScreen.gridColumns == GameScreen.gridRows - 1) {
				this.facing = 3;
			}

			this.mode = 0;
			this.task = -1;

			for (int i = 0; i < 6; ++i) {
				// startNeeds holds initial needs as percentages of the 0..100000 scale: 40 becomes 40000.
				this.needs[i] = GameTuning.startNeeds[theKind - 3][i] * 100000 / 100;
			}
		} else if (theKind == 2) {
			this.moveDuration = 1800;
		} else {
			this.needs[5] = 100000;
		}

	}

	/**
	 * Changes occupancy in place and returns the same array. An inactive unit returns at once, so
	 * none of its timers advance.
	 */
	public final boolean[] update(int elapsedMs, int needsDelta, boolean[] occupancy) {
		if (!this.active) {
			return occupancy;
		} else {
			if (this.cooldownTimer > 0) {
				this.cooldownTimer -= elapsedMs;
			}

			// These timers only start when another part of the code makes them positive. From then
			// on they count up and wrap to 0.
			if (this.wanderTimer > 0) {
				this.wanderTimer += elapsedMs;
				if (this.wanderTimer >= 3000) {
					this.wanderTimer = 0;
				}
			}

			if (this.alertTimer > 0) {
				this.alertTimer += elapsedMs;
				if (this.alertTimer > 2000) {
					this.alertTimer = 0;
				}
			}

			int target;
			if (this.kind == 2) {
				this.elapsed += elapsedMs; // delta time
				this.frame = -1;
				if (this.mode == -1) {
					// A waiting visitor starts only when its home cell is free and tryAction(0)
					// gets past the actionLock. Its home cell is then marked used until action 9
					// frees its tile.
					if (occupancy[this.homeTile] && this.tryAction(0, false)) {
						occupancy[this.homeTile] = false; // mark used
						this.frame = 0;
					}

				} else if (this.mode == 4) { // thinking
					this.moveProgress = 0;
					this.fromX = this.posX;
					this.fromY = this.posY;
					this.frame = 0;
					// Store unit for the wanted kind: targetKind 3 gives units[11] and targetKind
					// 8 gives units[16].
					int storeSlot = 11 + this.targetKind - 3;
					// Actions 7, 11 and 14 walk to units[8]'s home. Other actions walk to the
					// store unit's home if that unit is active, and otherwise to units[9]'s home.
					target = this.action != 7 && this.action != 11 && this.action != 14 ? (this.world.units[storeSlot].active ? this.world.units[storeSlot].homeTile : this.world.units[9].homeTile) : this.world.units[8].homeTile;
					// Actions 0, 7, 11 and 14 are walking actions, handled in the else branch
					// below. All the others are timed waits at the current cell.
					if (this.action != 0 && this.action != 7 && this.action != 11 && this.action != 14) {
						if (this.action == 10) {
							if (this.elapsed > 1800) {
								this.tryAction(11, false);
							}

							// Cycles frames 16, 17 and 18, one every 200 ms of elapsed.
							this.frame = 16 + this.elapsed / 200 % 3;
						} else if (this.action == 15) {
							// The wait shrinks with expansionLevel: 2000 ms at 0, 1500 at 1, 1000 at
							// 2.
							if (this.elapsed > 2000 - this.world.expansionLevel * 500) {
								this.tryAction(14, false);
							}
						} else if (this.action == 1) {
							// Action 1 waits 1000 ms facing away from its edge, then picks the
							// next action in this order: compensation (negative offer) gives 12,
							// standing on units[9]'s home gives 2, and otherwise it tries a sale.
							this.updateFacing();
							if (this.elapsed > 1000) {
								if (this.offer < 0) {
									this.tryAction(12, false);
								} else if (this.tile == this.world.units[9].homeTile) {
									this.tryAction(2, false);
								} else {
									// Percent threshold plus a random amount, scaled to needs
									// units: a table value of 40 plus 5 gives 45000.
									int threshold = (GameTuning.saleThresholds[this.targetKind - 3] + GameScreen.nextRandom(10)) * 100000 / 100;
									this.targetIndex = -1;

									// pick the unit of the wanted kind with the highest morale
									for (int candidate = 17; candidate < 28; ++candidate) {
										// The strict comparison keeps the lower index on equal
										// morale, and candidates are units 17..27.
										if (this.world.units[candidate] != null && this.world.units[candidate].active && this.world.units[candidate].kind == this.targetKind && (this.targetIndex == -1 || this.world.units[candidate].morale > this.world.units[this.targetIndex].morale)) {
											this.targetIndex = candidate;
										}
									}

									if (this.targetIndex != -1) {
										if (this.world.units[this.targetIndex].morale > threshold) {
											// If the chosen unit's partner has needs[5] under
											// 50000, the visitor gets action 5 instead of a sale.
											if (this.world.units[this.world.units[this.targetIndex].partnerIndex].needs[5] < 50000) {
												this.tryAction(5, false);
											} else if (this.tryAction(6, false)) {
												this.offer = GameTuning.salePrices[this.targetKind - 3];
												int percent;
												// An 8% chance of a zero offer, only once the
												// tutorial is over (tutorialStage -1 or below).
												if (GameScreen.nextRandom(100) < 8 && this.world.tutorialStage <= -1) {
													this.offer = 0;
												}

												// Morale above the base threshold, as a percent of
												// the room left. Morale 70000 with threshold 40
												// gives 100*(70-40)/60 = 50. With offer 0 this is
												// raised by half and then to at least 90; otherwise
												// it is held to 10..99.
												percent = 100 * (this.world.units[this.targetIndex].morale / 1000 - GameTuning.saleThresholds[this.targetKind - 3]) / (100 - GameTuning.saleThresholds[this.targetKind - 3]);
												if (this.offer == 0) {
													percent += percent * 50 / 100;
													percent = Math.max(percent, 90);
												} else {
													// Clamping to 10..99 keeps rating in 1..5, since
													// (10+10)/20 is 1 and (99+10)/20 is 5.
													percent = Math.min(percent, 99);
													percent = Math.max(percent, 10);
												}

												// 10 gives 1, 50 gives 3 and 99 gives 5, so a
												// offer-0 result is always at least 5.
												this.rating = (percent + 10) / 20;
											}
										} else {
											// The best morale did not pass the threshold, so the
											// visitor turns down the sale with action 4.
											this.tryAction(4, false);
										}
									} else {
										// No active unit of the wanted kind exists among 17..27.
										this.tryAction(3, false);
									}
								}
							}
						} else if (this.action != 4 && this.action != 5 && this.action != 3 && this.action != 2) {
							// Actions 6 and 12 share the wait that shortens with expansionLevel,
							// and then move on to 8 and 13.
							if (this.action == 6) {
								if (this.elapsed > 2000 - this.world.expansionLevel * 500) {
									this.tryAction(8, false);
								}
							} else if (this.action == 12) {
								if (this.elapsed > 2000 - this.world.expansionLevel * 500) {
									this.tryAction(13, false);
								}
							} else if (this.action == 9 && this.elapsed > 2000) {
								// Action 9 ends the visit after 2000 ms: the visitor goes inactive
								// and frees the cell it stands on.
								this.active = false;
								occupancy[this.tile] = true;
							}
						} else if (this.elapsed > 2000 - this.world.expansionLevel * 500) {
							// Actions 2, 3, 4 and 5 all lead to the forced action 7 after the
							// shortened wait.
							this.tryAction(7, true);
						}
					} else {
						if (this.tile == target) {
							// A forced call, so arrival is never refused by the actionLock.
							this.tryAction(this.action == 0 ? 1 : 9, true);
						} else {
							// The walk uses the same direction priorities as kinds 3 and up. If
							// moveAlong finds a step, mode becomes 3 until advanceMove returns it
							// to 4.
							this.moveAlong(this.getDirections(target), occupancy, elapsedMs);
						}
					}

					if (this.action != 10) {
						// Four frames per facing, so facing 2 gives frame 8.
						this.frame = this.facing << 2;
					}
				} else if (this.mode == 3) {
					this.advanceMove(elapsedMs);
					// Advances one walking frame every 200 ms of moveProgress, wrapping after
					// four.
					this.frame = (this.facing << 2) + this.moveProgress / 200 % 4;
				}
			} else if (this.kind >= 3) {
				// Needs and task are updated before the mode logic, so the mode branches below see
				// this tick's task.
				this.updateNeeds(needsDelta);
				this.updateTask(elapsedMs, -1);
				// Kind 6 runs its mode clock four times as fast, matching the quadrupled taskTimer
				// in updateTask.
				this.elapsed += this.kind == 6 ? elapsedMs << 2 : elapsedMs;
				if (this.mode == 4) {
					this.moveProgress = 0;
					this.fromX = this.posX;
					this.fromY = this.posY;
					// An empty array makes moveAlong do nothing, not even add blocked time. This
					// is the case for task -1 and task 5.
					int[] directions = new int[0];
					// Tasks 4, 6 and 7 wander with no target. Tasks 6 and 7 stop wandering as soon
					// as world.isCellFree holds for the current cell, entering mode 5 or 6.
					if (this.task != 0 && this.task != 1 && this.task != 2 && this.task != 3) {
						if (this.task == 4) {
							target = GameScreen.nextRandom(4);
							// All four directions in rotation from a random start: a start of 2
							// gives {2, 3, 0, 1}.
							directions = new int[]{target, (target + 1) % 4, (target + 2) % 4, (target + 3) % 4};
						} else if (this.task == 6) {
							if (this.world.isCellFree(this.tile)) {
								this.setMode(5);
							} else {
								target = GameScreen.nextRandom(4);
								directions = new int[]{target, (target + 1) % 4, (target + 2) % 4, (target + 3) % 4};
							}
						} else if (this.task == 7) {
							if (this.world.isCellFree(this.tile)) {
								this.setMode(6);
							} else {
								target = GameScreen.nextRandom(4);
								directions = new int[]{target, (target + 1) % 4, (target + 2) % 4, (target + 3) % 4};
							}
						}
					} else {
						// Task 3 heads for units[10]'s current cell, and tasks 0, 1 and 2 head
						// home.
						target = this.task == 3 ? this.world.units[10].tile : this.homeTile;
						directions = this.getDirections(target);
						// At home the unit first turns to face for 500 ms, then enters the mode
						// that matches its task. Task 1 also needs the partner's needs[0] to be
						// above 0.
						if (this.tile == target && this.tile == this.homeTile) {
							if (this.elapsed < 500) {
								this.updateFacing();
							} else if (this.task == 1 && this.world.units[this.partnerIndex].needs[0] > 0) {
								this.setMode(1);
							} else if (this.task == 2) {
								this.setMode(2);
							} else if (this.task == 0) {
								this.setMode(0);
								this.lastTile = this.tile;
								// Kind 6 never writes occupancy, in line with it ignoring
								// occupancy when moving.
								if (this.kind != 6) {
									occupancy[this.lastTile] = true; // mark free
								}
							}

							// A single -1 keeps the unit in place: moveAlong finds no cell and
							// only adds to blockedTicks.
							directions = new int[]{-1};
						} else if (this.tile == target && this.task == 3) {
							// Task 3 enters mode 2 away from home, which updateNeeds and the mode
							// 2 exit test treat differently from mode 2 at home.
							if (this.elapsed > 500) {
								this.setMode(2);
							}

							directions = new int[]{-1};
						}
					}

					this.moveAlong(directions, occupancy, elapsedMs);
					this.frame = (this.facing << 2) + 2;
				} else if (this.mode == 3) {
					this.advanceMove(elapsedMs);
					// frameTimes sets how many ms of moveProgress each walking frame lasts for
					// this kind.
					this.frame = (this.facing << 2) + this.moveProgress / GameTuning.frameTimes[this.kind - 3] % 4;
				} else if (this.mode == 0) {
					// Leaves mode 0 only when world.state is not 12, the home cell is free (kind 6
					// skips this check), a task other than 0 is set, and 1500 ms have passed. The
					// unit then reclaims its home cell.
					if (this.world.state != 12 && (occupancy[this.homeTile] || this.kind == 6) && this.task != 0 && this.task != -1 && this.elapsed > 1500) {
						this.tile = this.homeTile;
						this.setMode(4);
						if (this.kind != 6) {
							occupancy[this.homeTile] = false;
						}
					}

					this.frame = 16;
				} else if (this.mode == 1) {
					// Shows frame 18 for the first quarter of each 4 × frameTime cycle of
					// animTick, and frame 17 otherwise.
					this.frame = 17 + (this.world.animTick % (4 * GameTuning.frameTimes[this.kind - 3]) < GameTuning.frameTimes[this.kind - 3] ? 1 : 0);
					// Ends when the unit's own needs[0] is full or the partner's needs[0] is used
					// up.
					if (this.needs[0] >= 100000 || this.world.units[this.partnerIndex].needs[0] <= 0) {
						this.setMode(4);
					}
				} else if (this.mode == 2) {
					this.frame = 19 + (this.world.animTick % (4 * GameTuning.frameTimes[this.kind - 3]) < GameTuning.frameTimes[this.kind - 3] ? 1 : 0);
					// At home the unit stops at needs[1] 60000, and away from home at 90000.
					if (this.needs[1] >= 90000 && this.tile != this.homeTile || this.needs[1] >= 60000 && this.tile == this.homeTile) {
						this.setMode(4);
					}
				} else if (this.mode == 5) {
					if (this.task != -1 && this.task != 6) {
						this.setMode(4);
					}

					this.frame = 16;
				} else if (this.mode == 6) {
					// Mode 6 lasts at least 6000 ms of mode time, and never ends while world.state
					// is 32 or 25.
					if (this.task != -1 && this.task != 7 && this.elapsed > 6000 && this.world.state != 32 && this.world.state != 25) {
						this.setMode(4);
					}

					// Alternates frames 21 and 22, one per frameTime of animTick.
					this.frame = 21 + this.world.animTick % (2 * GameTuning.frameTimes[this.kind - 3]) / GameTuning.frameTimes[this.kind - 3];
				}
			}

			return occupancy;
		}
	}

	/**
	 * Resetting elapsed here is what makes every timed check in update count from the latest mode
	 * change.
	 */
	public final void setMode(int newMode) {
		this.elapsed = 0;
		this.mode = newMode;
	}

	/**
	 * Skipped in mode -1 and while world.state is 32 or 25. Each need moves by (delta/10) ×
	 * unitStats[kind-3][mode][idx], which may be negative, and each need also feeds morale and the
	 * morale cap.
	 */
	public final void updateNeeds(int delta) {
		if (this.mode != -1 && this.world.state != 32 && this.world.state != 25) {
			int step = delta / 10;
			this.morale = 50000;
			int cap = 100000;

			for (int idx = 0; idx < 6; ++idx) {
				boolean frozen = false;
				boolean halved = false;
				boolean doubled = false;
				// Freeze rules: need 3 stops changing above 50000 in mode 5, and need 2 stops
				// changing above 40000 in mode 3 and above 60000 in mode 6.
				if (this.mode == 5 && idx == 3 && this.needs[idx] > 50000) {
					frozen = true;
				}

				if (this.mode == 3 && idx == 2 && this.needs[idx] > 40000) {
					frozen = true;
				}

				if (this.mode == 6 && idx == 2 && this.needs[idx] > 60000) {
					frozen = true;
				}

				if (this.mode == 2 && idx == 1 && this.tile == this.homeTile) {
					halved = true;
				}

				// Need 5 changes at twice the rate in mode 0 while the partner's needs[5] is under
				// 50000.
				if (this.mode == 0 && idx == 5 && this.world.units[this.partnerIndex].needs[5] < 50000) {
					doubled = true;
				}

				if (!frozen) {
					this.needs[idx] += (doubled ? step << 1 : (halved ? step / 2 : step)) * GameTuning.unitStats[this.kind - 3][this.mode][idx];
				}

				// Values are clamped to the scale after each change, so overshoot is lost.
				// minMorale then acts as a floor for need 2 only.
				this.needs[idx] = Math.max(0, Math.min(100000, this.needs[idx]));
				if (idx == 2) {
					this.needs[idx] = Math.max(this.minMorale, this.needs[idx]);
				}

				int offset;
				// Need 1 gives an offset of 0, so it never moves morale. Other needs add a fifth
				// of (need - 50000) inside -30000..40000, a third inside -40000..45000, and half
				// beyond that. For example, 95000 adds 15000 and 5000 subtracts 22500.
				if ((offset = idx == 1 ? 0 : this.needs[idx] - 50000) <= 45000 && offset >= -40000) {
					if (offset <= 40000 && offset >= -30000) {
						this.morale += offset / 5;
					} else {
						this.morale += offset / 3;
					}
				} else {
					this.morale += offset / 2;
				}

				if (idx != 1) {
					// The cap is the lowest value of need × 3 across all needs except need 1, and
					// never below 25000. A need of 10000 caps morale at 30000, and a need of 5000
					// still gives 25000.
					cap = Math.max(25000, Math.min(this.needs[idx] * 3, cap));
				}

			}

			this.morale = Math.max(0, Math.min(cap, this.morale));
		}
	}

	/**
	 * Pass -1 for normal behaviour. Any other value replaces the task at once with a 20000 limit.
	 * Otherwise the method picks a task after taskWaitLimit, or ends the current one when its mode
	 * is reached or taskTimer passes taskLimit.
	 */
	public final void updateTask(int delta, int forcedTask) {
		int originalTask = this.task;
		this.taskTimer += this.kind == 6 ? delta << 2 : delta;
		if (this.task != -1) {
			// Recorded before any change, so the need scan below starts from the last task that
			// was actually set.
			this.lastTask = this.task;
		}

		if (forcedTask != -1) {
			this.task = forcedTask;
			this.taskLimit = 20000;
			this.taskTimer = 0;
		} else if (this.task == -1) {
			if (this.taskTimer >= this.taskWaitLimit) { // no current task: pick one once the wait is over
				// Twelve tries over the six needs starting at lastTask. The first round takes a
				// need below 20000, and the second round (tries 6..11) accepts one below 40000.
				// Needs 4 and 5 never yield a task.
				for (int attempt = 0; attempt < 12 && this.task == -1; ++attempt) { // loop through needs starting from last task
					int needIdx = (this.lastTask + attempt) % 6;
					if (this.needs[needIdx] < (1 + attempt / 6) * 100000 / 5) {
						if (needIdx == 0 && this.world.units[this.partnerIndex].needs[0] > 0) {
							this.task = 1;
							this.taskLimit = 20000;
						} else if (needIdx == 1) {
							// Task 3 uses units[10] only while it is active and its needs[5] is
							// above 25000. Otherwise the unit uses task 2 at home.
							if (this.world.units[10].active && this.world.units[10].needs[5] > 25000) {
								this.task = 3;
							} else {
								this.task = 2;
							}
							this.taskLimit = 20000;
						} else if (needIdx == 3) {
							// With the partner's needs[5] under 50000, the unit wanders (task 4)
							// or looks for a free cell (task 6). Otherwise it goes home (task 0).
							if (this.world.units[this.partnerIndex].needs[5] < 50000) {
								if (this.needs[3] >= 5000 && this.needs[2] <= 50000) {
									this.task = 4;
									this.taskLimit = 4000;
								} else {
									this.task = 6;
									this.taskLimit = 8000;
								}
							} else {
								this.task = 0;
								this.taskLimit = 20000;
							}
						} else if (needIdx == 2) {
							if (this.morale > 60000) {
								this.task = 7;
								this.taskLimit = 25000;
							} else if (this.needs[2] < 12500) {
								this.task = 4;
								this.taskLimit = 12000;
							}
						}
					}
				}

				// Fallback when no need was low enough. A unit already in mode 0 may stay without
				// a task.
				if (this.task == -1) {
					if (this.morale > 60000) {
						this.task = 7;
						this.taskLimit = 25000;
					} else if (this.world.units[this.partnerIndex].needs[5] < 50000) {
						if (this.needs[3] >= 5000 && this.needs[2] <= 50000) {
							this.task = 4;
							this.taskLimit = 4000;
						} else {
							this.task = 6;
							this.taskLimit = 8000;
						}
					} else if (this.mode != 0) {
						this.task = 0;
						this.taskLimit = 10000;
					}
				}
			}
		} else if (this.task == 1) {
			if (this.mode == 1 || this.taskTimer > this.taskLimit) {
				this.task = -1;
				this.taskWaitLimit = 1000;
			}
		} else if (this.task == 0) {
			// Task 0 renews itself with a 5000 limit until needs[3] passes 80000. Because the task
			// value does not change, the timer is reset here by hand.
			if (this.mode == 0 || this.taskTimer > this.taskLimit) {
				if (this.needs[3] > 80000) {
					this.task = -1;
					this.taskWaitLimit = 1000;
				} else {
					this.task = 0;
					this.taskLimit = 5000;
					this.taskTimer = 0;
				}
			}
		} else if (this.task == 4) {
			// Task 4 repeats while needs[2] stays under 25000.
			if (this.mode == 3 || this.taskTimer > this.taskLimit) {
				if (this.needs[2] < 25000) {
					this.task = 4;
					this.taskLimit = 4000;
					this.taskTimer = 0;
				} else {
					this.task = -1;
					this.taskWaitLimit = 1000;
				}
			}
		} else if (this.task == 7) {
			if (this.mode == 6 || this.taskTimer > this.taskLimit) {
				this.task = -1;
				this.taskWaitLimit = 1000;
			}
		} else if (this.task == 2 || this.task == 3) {
			// Task 2 and task 3 end on needs[1] rather than on a mode.
			if (this.needs[1] > 50000 || this.taskTimer > this.taskLimit) {
				this.task = -1;
				this.taskWaitLimit = 1000;
			}
		} else if (this.task == 6 && this.mode == 5) {
			// Task 6 has no timeout. It ends only once mode 5 is reached, and is followed by the
			// long 10000 ms wait.
			this.task = -1;
			this.taskWaitLimit = 10000;
		}

		// Any task change restarts taskTimer. Kind 6 gets a quadrupled limit to offset its
		// quadrupled clock.
		if (originalTask != this.task) {
			this.taskTimer = 0;
			if (this.kind == 6) {
				this.taskLimit <<= 2;
			}
		}

	}

	/**
	 * Activates the visitor and picks its goal, then resets it to mode -1 with no action. It also
	 * takes 1000 from world.timeLimit. During the tutorial it always seeks kind 3 with no target
	 * unit.
	 */
	public final void spawn() {
		this.active = true;
		boolean blocked = false;
		int chosen = -1;
		int target;
		if (this.world.tutorialStage >= 0) {
			target = -1;
		} else {
			// Any active unit among 28..30 with negative offer stops this spawn from picking a
			// target.
			for (int unitIndex = 28; unitIndex <= 30; ++unitIndex) {
				if (this.world.units[unitIndex] != null && this.world.units[unitIndex].active && this.world.units[unitIndex].offer < 0) {
					blocked = true;
				}
			}

			// Each active unit 17..27 with morale under 30000 gets a 50% roll. Setting target to
			// 29 ends the loop, so the first unit that wins the roll becomes the compensation
			// target.
			for (target = 17; target < 28; ++target) {
				if (this.world.units[target] != null && this.world.units[target].active && this.world.units[target].morale < 30000 && GameScreen.nextRandom(100) < 50 && !blocked) {
					chosen = target;
					this.targetIndex = target;
					this.targetKind = this.world.units[target].kind;
					this.offer = -GameTuning.compensations[this.targetKind - 3];
					target = 29;
				}
			}

			target = chosen;
		}

		// A compensation visit uses the fixed jobId 49 and jobStep 23, and does not add to
		// world.counts.
		if (target != -1) {
			this.jobId = 49;
			this.jobStep = 23;
		} else {
			if (this.world.tutorialStage >= 0) {
				this.targetKind = 3;
			} else {
				// Count of kinds on offer: 2, plus one for each of levels 7, 10, 13 and 15
				// reached. At level 10 this is 4, so targetKind is drawn from 3 +
				// nextRandom(400)/100.
				target = 2 + (this.world.level >= 7 ? 1 : 0) + (this.world.level >= 10 ? 1 : 0) + (this.world.level >= 13 ? 1 : 0) + (this.world.level >= 15 ? 1 : 0);
				// Redraws while the drawn kind is over its limit in world.counts: kinds 5, 6 and 7
				// at one present, kind 8 at two, and kind 4 at three.
				for (this.targetKind = 3 + GameScreen.nextRandom(target * 100) / 100; this.targetKind == 5 && this.world.counts[2] > 0
						|| this.targetKind == 6 && this.world.counts[3] > 0
						|| this.targetKind == 7 && this.world.counts[4] > 0
						|| this.targetKind == 8 && this.world.counts[5] > 1
						|| this.targetKind == 4 && this.world.counts[1] > 2; this.targetKind = 3 + GameScreen.nextRandom(target * 100) / 100) {
					;
				}
			}

			this.offer = 0;
			this.targetIndex = -1;
			// Counts the new visitor for its kind, which the limit test above reads on later
			// spawns.
			++this.world.counts[this.targetKind - 3];
			this.jobId = 44 + GameScreen.nextRandom(6); // each spawn gets a new random jobId
			// jobStep is 10 × (0..5) plus 0..2, plus 3 when jobId is above 46.
			this.jobStep = 10 * GameScreen.nextRandom(6) + GameScreen.nextRandom(3) + (this.jobId > 46 ? 3 : 0);
		}

		// 1800 ms at expansionLevel 0, 1400 at 1, 1000 at 2.
		this.moveDuration = 1800 - this.world.expansionLevel * 400;
		this.setMode(-1);
		this.action = -1;
		this.world.timeLimit -= 1000;
	}

	public final boolean tryAction(int newAction, boolean forced) {
		// While actionLock is positive, only a forced call gets through. A successful call sets it
		// to 2400 and restarts elapsed through setMode(4), so every timed step in update counts
		// from this action.
		if (!forced && this.world.actionLock > 0) {
			return false;
		} else {
			this.world.actionLock = 2400;
			this.action = newAction;
			this.setMode(4);
			// Labels for targetKind 3..8, indexed by targetKind - 3.
			String[] kindNames = new String[]{Strings.get(65552), Strings.get(65553), Strings.get(65554), Strings.get(65555), Strings.get(65556), Strings.get(65557)};
			String message = "";
			String kindName = kindNames[this.targetKind - 3];
			// Index 0 is treated as no target, just like -1.
			String targetName = this.targetIndex > 0 ? this.world.units[this.targetIndex].title : "";
			if (this.action == 0) {
				if (this.offer < 0) {
					message = Strings.format(Strings.get(327689), new String[]{kindName});
				} else if (this.targetKind == 7) {
					message = Strings.format(Strings.get(327686), new String[]{kindName});
				} else if (this.targetKind == 8) {
					message = Strings.format(Strings.get(327687), new String[]{kindName});
				} else if (this.targetKind == 4) {
					message = Strings.format(Strings.get(327688), new String[]{kindName});
				} else {
					message = Strings.format(Strings.get(327685), new String[]{kindName});
				}
			} else if (this.action == 7) {
				if (this.world.expansionLevel == 0) {
					message = Strings.get(327718);
				}
			} else if (this.action != -1) {
				if (this.action == 2) {
					if (this.targetKind == 7) {
						message = Strings.format(Strings.get(327702), new String[]{kindName});
					} else if (this.targetKind == 8) {
						message = Strings.format(Strings.get(327704), new String[]{kindName});
					} else if (this.targetKind == 5) {
						message = Strings.format(Strings.get(327700), new String[]{kindName});
					} else if (this.targetKind == 6) {
						message = Strings.format(Strings.get(327701), new String[]{kindName});
					} else if (this.targetKind == 4) {
						message = Strings.format(Strings.get(327703), new String[]{kindName});
					} else {
						message = Strings.format(Strings.get(327699), new String[]{kindName});
					}
				} else {
					int pick;
					if (this.action == 4) {
						// For kinds other than 4, 7 and 8, one of four messages is picked at
						// random.
						pick = GameScreen.nextRandom(4);
						if (this.targetKind != 7 && this.targetKind != 8) {
							if (this.targetKind == 4) {
								message = Strings.format(Strings.get(327714), new String[]{kindName});
							} else if (pick == 0) {
								message = Strings.format(Strings.get(327709), new String[]{kindName});
							} else if (pick == 1) {
								message = Strings.format(Strings.get(327710), new String[]{kindName});
							} else if (pick == 2) {
								message = Strings.format(Strings.get(327711), new String[]{kindName});
							} else if (pick == 3) {
								message = Strings.format(Strings.get(327712), new String[]{kindName});
							}
						} else {
							message = Strings.format(Strings.get(327713), new String[]{kindName});
						}
					} else if (this.action == 5) {
						message = Strings.format(Strings.get(327715), new String[]{kindName});
					} else if (this.action == 3) {
						if (this.targetKind == 7) {
							message = Strings.format(Strings.get(327707), new String[]{kindName});
						} else if (this.targetKind == 8) {
							message = Strings.format(Strings.get(327706), new String[]{kindName});
						} else if (this.targetKind == 4) {
							message = Strings.format(Strings.get(327708), new String[]{kindName});
						} else {
							message = Strings.format(Strings.get(327705), new String[]{kindName});
						}
					} else if (this.action != 9) {
						if (this.action == 1) {
							if (this.world.expansionLevel == 0) {
								message = Strings.get(327690);
							}
						} else if (this.action == 6) {
							pick = GameScreen.nextRandom(4);
							if (this.targetKind != 7 && this.targetKind != 8) {
								if (this.targetKind == 4) {
									message = Strings.format(Strings.get(327695), new String[]{kindName});
								} else if (pick == 0) {
									message = Strings.format(Strings.get(327691), new String[]{kindName});
								} else if (pick == 1) {
									message = Strings.format(Strings.get(327692), new String[]{kindName});
								} else if (pick == 2) {
									message = Strings.format(Strings.get(327693), new String[]{kindName});
								} else if (pick == 3) {
									message = Strings.format(Strings.get(327694), new String[]{kindName});
								}
							} else {
								message = Strings.format(Strings.get(327696), new String[]{kindName});
							}
						} else if (this.action != 8 && this.action != 13) {
							if (this.action == 10) {
								if (this.offer > 0) {
									message = Strings.format(Strings.get(327697), new String[]{targetName});
								} else {
									message = Strings.get(327698);
								}
							} else if (this.action == 11) {
								if (this.world.expansionLevel <= 1) {
									message = Strings.format(Strings.get(327719), new String[]{targetName});
								}
							} else if (this.action == 12) {
								message = Strings.format(Strings.get(327716), new String[]{targetName});
							} else if (this.action == 15) {
								message = Strings.format(Strings.get(327717), new String[]{targetName});
							} else if (this.action == 14 && this.world.expansionLevel <= 1) {
								message = Strings.format(Strings.get(327720), new String[]{targetName});
							}
						}
					}
				}
			}

			// When no message applies, the current world message and customerIndex are left
			// unchanged.
			if (message.length() > 0) {
				this.world.setMessage(message);
				this.world.customerIndex = this.index;
			}

			return true;
		}
	}

	public final void resetState() {
		// Needs kind 3 or above for the GameTuning.startNeeds lookup.
		this.mode = 0;
		this.task = -1;

		// Needs go back to the same start values the constructor uses, but the unit is left
		// inactive.
		for (int i = 0; i < 6; ++i) {
			this.needs[i] = GameTuning.startNeeds[this.kind - 3][i] * 100000 / 100;
		}

		this.elapsed = 0;
		this.active = false;
		this.lastTreat = -1;
		this.lastToy = -1;
		this.minMorale = 0;
		this.tickCount = 0;
		this.idleTicks = 0;
	}

	/**
	 * Returns -1 to hide the unit while wanderTimer is in 1..499, or for a visitor still in mode
	 * -1. getScreenY checks only the timer.
	 */
	public final int getScreenX(int pixelScale) {
		if (this.kind >= 2) {
			if (this.wanderTimer > 0 && this.wanderTimer < 500 || this.kind == 2 && this.mode == -1) {
				return -1;
			}

			if (this.world.state != 32 && this.world.state != 25) {
				int sameKind;
				// In mode 0 the unit is drawn at an offset from its partner's own screen position,
				// which is worked out recursively.
				if (this.mode == 0) {
					sameKind = 0;
					// Counts same-kind units in the two slots before this one (0..2) to pick the
					// partner's even memberOffsets entry. getScreenY takes the odd one. This needs index
					// of at least 2.
					if (this.world.units[this.index - 1].kind == this.kind) {
						++sameKind;
					}

					if (this.world.units[this.index - 2].kind == this.kind) {
						++sameKind;
					}

					return this.world.units[this.partnerIndex].memberOffsets[sameKind << 1] + this.world.units[this.partnerIndex].getScreenX(pixelScale);
				} else {
					// pixelScale divides the position and must not be 0.
					return this.posX / pixelScale;
				}
			} else {
				// Uses the same cell-to-screen formula as moveAlong, but for slot, while
				// world.state is 32 or 25.
				return (GameScreen.gridOriginX + this.slot % GameScreen.gridColumns * GameScreen.cellStepX[0] + this.slot / GameScreen.gridColumns * GameScreen.cellStepX[1]) / pixelScale;
			}
		} else {
			return this.baseX;
		}
	}

	public final int getScreenY(int pixelScale) {
		if (this.kind >= 2) {
			int sameKind;
			if (this.wanderTimer > 0 && this.wanderTimer < 500) {
				return -1;
			}

			if (this.world.state != 32 && this.world.state != 25) {
				if (this.mode == 0) {
					sameKind = 0;
					if (this.world.units[this.index - 1].kind == this.kind) {
						++sameKind;
					}

					if (this.world.units[this.index - 2].kind == this.kind) {
						++sameKind;
					}

					// Takes the odd entry of the pair that getScreenX uses, so both axes read the
					// same pair.
					return this.world.units[this.partnerIndex].memberOffsets[(sameKind << 1) + 1] + this.world.units[this.partnerIndex].getScreenY(pixelScale);
				} else {
					if (this.kind == 2 && this.action == 10) {
						// bob up and down over a 600 ms cycle
						int lift = 300 - Math.abs(300 - this.elapsed % 600);
						// lift runs 0 → 300 → 0 over each 600 ms. At its peak the visitor rises by
						// half of sprites[56]'s height.
						return this.posY / pixelScale - lift * this.world.sprites[56].getHeight() / 600;
					} else if (this.kind == 2 && (this.action == 14 || this.action == 11)) {
						return this.posY / pixelScale;
					} else {
						return this.posY / pixelScale;
					}
				}
			} else {
				return (GameScreen.gridOriginY + this.slot % GameScreen.gridColumns * GameScreen.cellStepY[0] + this.slot / GameScreen.gridColumns * GameScreen.cellStepY[1]) / pixelScale;
			}
		} else {
			return this.baseY;
		}
	}

	/**
	 * Direction codes are 0 for column +1, 1 for row +1, 2 for column -1 and 3 for row -1. Entry 0
	 * is the horizontal step toward the target and entry 1 the vertical one; -1 means no move on
	 * that axis.
	 */
	private int[] getDirections(int targetTile) {
		int[] dirs = new int[]{-1, -1, -1, -1};
		if (this.tile % GameScreen.gridColumns < targetTile % GameScreen.gridColumns) {
			dirs[0] = 0;
		} else if (this.tile % GameScreen.gridColumns > targetTile % GameScreen.gridColumns) {
			dirs[0] = 2;
		}

		if (this.tile / GameScreen.gridColumns < targetTile / GameScreen.gridColumns) {
			dirs[1] = 1;
		} else if (this.tile / GameScreen.gridColumns > targetTile / GameScreen.gridColumns) {
			dirs[1] = 3;
		}

		// When the target shares a column, entries 2 and 3 offer both sideways moves, and when it
		// shares a row they offer both vertical moves. These give moveAlong a way around a blocked
		// cell. From column 1 to column 3 on the same row the result is {0, -1, 1, 3}.
		if (this.tile % GameScreen.gridColumns == targetTile % GameScreen.gridColumns) {
			dirs[2] = 0;
			dirs[3] = 2;
		} else if (this.tile / GameScreen.gridColumns == targetTile / GameScreen.gridColumns) {
			dirs[2] = 1;
			dirs[3] = 3;
		}

		return dirs;
	}

	/**
	 * Sets facing from the grid edge the unit stands on: column 0 gives 2, top row 3, bottom row
	 * 1, last column 0. An interior cell keeps its current facing.
	 */
	private void updateFacing() {
		if (this.tile % GameScreen.gridColumns == 0) {
			this.facing = 2;
		} else if (this.tile / GameScreen.gridColumns == 0) {
			this.facing = 3;
		} else if (this.tile / GameScreen.gridColumns == GameScreen.gridRows - 1) {
			this.facing = 1;
		} else if (this.tile % GameScreen.gridColumns == GameScreen.gridColumns - 1) {
			this.facing = 0;
		}

	}

    /**
     * Takes the first direction whose neighbour lies inside the grid, is free (kind 6 skips this
     * check) and is not lastTile, so the unit never steps straight back. On success it reserves
     * that cell and enters mode 3.
     */
    private void moveAlong(int[] directions, boolean[] occupancy, int delta) {

        int dir = -1;
        this.nextTile = -1;

        for (int i = 0; i < directions.length && this.nextTile == -1; ++i) {
            if ((dir = directions[i]) != -1) {
                if (dir == 0 && this.tile % GameScreen.gridColumns < GameScreen.gridColumns - 1 && (occupancy[this.tile + 1] || this.kind == 6) && this.tile + 1 != this.lastTile) {
                    this.nextTile = this.tile + 1;
                } else if (dir == 0) {
                    ;
                } else if (dir == 1 && this.tile / GameScreen.gridColumns < GameScreen.gridRows - 1 && (occupancy[this.tile + GameScreen.gridColumns] || this.kind == 6) && this.tile + GameScreen.gridColumns != this.lastTile) {
                    this.nextTile = this.tile + GameScreen.gridColumns;
                } else if (dir == 1) {
                    ;
                } else if (dir == 2 && this.tile % GameScreen.gridColumns > 0 && (occupancy[this.tile - 1] || this.kind == 6) && this.tile - 1 != this.lastTile) {
                    this.nextTile = this.tile - 1;
                } else if (dir == 2) {
                    ;
                } else if (dir == 3 && this.tile / GameScreen.gridColumns > 0 && (occupancy[this.tile - GameScreen.gridColumns] || this.kind == 6) && this.tile - GameScreen.gridColumns != this.lastTile) {
                    this.nextTile = this.tile - GameScreen.gridColumns;
                }
            }
        }

        if (this.nextTile != -1) {
            // The cell being left becomes lastTile, which blocks an immediate step back.
            this.lastTile = this.tile;
            this.moveProgress = 0;
            // A cell's screen position is an origin plus column and row times two step vectors.
            // Column 2, row 1 gives gridOriginX + 2*cellStepX[0] + cellStepX[1].
            this.destX = GameScreen.gridOriginX + this.nextTile % GameScreen.gridColumns * GameScreen.cellStepX[0] + this.nextTile / GameScreen.gridColumns * GameScreen.cellStepX[1];
            this.destY = GameScreen.gridOriginY + this.nextTile % GameScreen.gridColumns * GameScreen.cellStepY[0] + this.nextTile / GameScreen.gridColumns * GameScreen.cellStepY[1];
            // The old cell is freed and the new one taken at the start of the step, so no other
            // unit can enter it during the move.
            if (this.kind != 6) {
                occupancy[this.lastTile] = true; // mark free
                occupancy[this.nextTile] = false;
            }
            this.setMode(3);
            this.blockedTicks = 0;
            // dir still holds the direction that produced nextTile, because the loop stops as soon
            // as a cell is found.
            this.facing = dir;

        } else if (directions.length > 0) {
            this.blockedTicks += delta;
            // After 2000 ms without a step, clearing the no-step-back rule lets the unit retreat
            // the way it came.
            if (this.blockedTicks >= 2000) {
                this.lastTile = this.tile;
            }
        }
    }

	/**
	 * Interpolates linearly from fromX/fromY, which update sets in mode 4, toward destX/destY. It
	 * uses the progress from before this tick's delta is added, so the first tick draws the start
	 * point. From 0 to 1000 with moveDuration 1800 and progress 900, posX is 500.
	 */
	private void advanceMove(int delta) {
		this.posX = this.fromX + (this.destX - this.fromX) * this.moveProgress / this.moveDuration;
		this.posY = this.fromY + (this.destY - this.fromY) * this.moveProgress / this.moveDuration;
		this.moveProgress += delta;
		// On arrival the position snaps to the exact destination and tile moves to the reserved
		// cell. Mode 4 then chooses the next step.
		if (this.moveProgress >= this.moveDuration) {
			this.setMode(4);
			this.posX = this.destX;
			this.posY = this.destY;
			this.tile = this.nextTile;
		}

	}
}
