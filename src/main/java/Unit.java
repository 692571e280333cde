/**
 * Drives one entity of a grid-based world, covering both how it moves across cells and how it
 * behaves. Kinds below 2 only hold a fixed position. Kind 2 follows a scripted chain of numbered
 * actions: tryAction starts each one, and the world-wide cooldown spaces them out. Kinds 3 and
 * above let their six stats drift each tick (recalcStrength), pick goals from their weakest stats
 * (setSubState), and then act on the current state. All moving kinds share the caller's free-cell
 * array: tryMove reserves a neighbouring cell and enters state 3, and animateMove slides the unit
 * there and drops it back into state 4. getX and getY turn that state into screen coordinates.
 */
public final class Unit {

    /** Name shown in messages that refer to this unit. */
    public String label = "";

    public String name = "";

    /** Position of units with kind below 2. */
    public int fixedX;

    /**
     * Paired with fixedX; getY returns it undivided for kinds below 2.
     */
    public int fixedY;

    /**
     * Pixel position of kinds 2 and above; animateMove interpolates it, and getX/getY divide it by
     * the caller's divisor.
     */
    public int pixelX;

    public int pixelY;

    public int level = 0;

    /**
     * Current grid cell, encoded as row * World.width + column; it only changes when a move lands
     * in animateMove or when state 0 is left.
     */
    public int cell;

    /** Index of the partner unit. */
    public int partnerIndex;

    /** Grid cell the unit was created on. */
    public int homeCell;

    /** Grid cell used for the position when the map kind is 32 or 25. */
    public int tileIndex;

    /**
     * Cleared to -1 by reset().
     */
    public int prevState = -1;

    public int prevAction = -1;

    /** Lower bound for stats[2]. */
    public int floorValue = 0;

    public int counterM;

    public int counterN;

    /** Counts down while positive. */
    public int stunTimer;

    /**
     * Milliseconds since the last setState call; kind 6 adds four times the elapsed time.
     */
    public int stateTicks;

    /** Current state; changed through setState. */
    public int state = -1;

    /** Current sub-state chosen by setSubState. */
    public int subState = -1;

    /**
     * Most recent sub-state other than -1; the stat scan in setSubState starts from this index, so
     * successive choices rotate through the stats.
     */
    private int lastSubState = 0;

    /**
     * Time spent in the current sub-state, scaled like stateTicks for kind 6; it is zeroed
     * whenever the sub-state changes.
     */
    public int modeTicks;

    /**
     * While subState is -1, the delay before a new sub-state is chosen; finishing a sub-state sets
     * it to 1000, or to 10000 after sub-state 6.
     */
    public int modeThreshold = 5000;

    /**
     * Timeout for the current sub-state, compared against modeTicks.
     */
    public int modeDuration = 10000;

    /** Six stat values, each kept within 0..100000. */
    public int[] stats;

    /** Aggregated effective stat. */
    public int strength;

    /** Kind picked on spawn (3..8). */
    public int type;

    /**
     * Slot in world.units (17..27) picked by the action-1 scan or by findTarget; -1 means none.
     */
    public int targetUnit;

    /**
     * A negative value marks a target chosen by findTarget and sends action 1 to action 12; action
     * 6 overwrites it from Tables.targetModes.
     */
    public int targetMode;

    /**
     * Set in the action-1 branch as (clampedPercent + 10) / 20. With targetMode 0 clampedPercent
     * is at least 90, so grade is 5 or more; otherwise it lies in 10..99, so grade is 1..5.
     */
    public int grade;

    /**
     * Current scripted step of a kind-2 unit; tryAction sets it and spawn clears it to -1.
     */
    public int action = -1;

    /**
     * Start point of the next move, captured on every state-4 tick so animateMove interpolates
     * from where the unit stands.
     */
    public int animStartX;

    public int animStartY;

    /**
     * Cell the unit just left; tryMove will not step straight back into it until 2000 ms of
     * blocked waiting pass.
     */
    public int lastCell;

    /**
     * Pixel target of the current move, computed from nextCell by tryMove.
     */
    public int targetPixelX;

    public int targetPixelY;

    /**
     * Destination of the current move, or -1 after a tryMove that found no open neighbour.
     */
    public int nextCell;

    /**
     * Time into the current move; it also selects the walking frame.
     */
    public int animTicks;

    /**
     * Milliseconds a one-cell move takes. It comes from Tables.durations for kinds 3 and above, is
     * 1800 for kind 2, and spawn sets it to 1800 - 400 * difficulty. It is a divisor in
     * animateMove, so it must not be zero.
     */
    public int animDuration;

    /** Time spent blocked while trying to move. */
    public int waitTicks;

    /**
     * Direction code 0..3 matching tryMove: 0 is column + 1, 1 is row + 1, 2 is column - 1, 3 is
     * row - 1. Animation frames are chosen as facing * 4 plus a step.
     */
    public int facing;

    /**
     * tick does nothing while false; kind 2 clears it itself after action 9.
     */
    public boolean alive;

    public int holdTicks;

    /**
     * Once something makes it positive, tick counts it up by dt and clears it at 3000. getX/getY
     * hide the unit while it is between 1 and 499.
     */
    public int cooldownA;

    /**
     * Counts up like cooldownA once positive and clears after passing 2000.
     */
    public int cooldownB;

    /**
     * Index of this unit in world.units. In state 0, getX/getY read the two slots before it, so
     * those slots must exist.
     */
    public int slotIndex;

    /**
     * Below 2 the position is fixed, 2 runs scripted actions, and 3 and above are stat-driven;
     * kind - 3 indexes the rows of Tables.
     */
    public int kind;

    public int portrait;

    /**
     * Set by spawn: 23 for a findTarget spawn, otherwise 10 * r6 + r3, plus 3 when portrait is
     * above 46.
     */
    public int portraitFrame = -1;

    /** Current animation frame index. */
    public int frameIndex = 0;

    /** Pixel offsets (x, y pairs) for units resting beside this one. */
    public int[] adjacentBonus;

    /**
     * Shared world holding the unit array, map kind, cooldown, gold and message output that every
     * method reads or writes.
     */
    public World world;

    /** Countdown to the next kind-specific event. */
    private int nextEventTimer;

    /** Counts down on each setState(2); event 0x20004 is emitted when it drops below zero. */
    private int shotsLeft;

    /**
     * Params: world, slot index, kind, alive flag, portrait id, x, y,
     *        cell, partnerIndex, level, name, tileIndex.
     */
    public Unit(World world, int slot, int kind, boolean alive, int portrait,
                int pixelX, int pixelY, int cell, int partnerIndex, int level,
                String name, int tileIndex) {
        // Each argument is stored; the code below only chooses where the position goes and how to
        // initialise each kind.
        this.name = name;
        this.world = world;
        this.slotIndex = slot;
        this.kind = kind;
        this.level = level;
        this.tileIndex = tileIndex;

        // Kinds 2 and above take the coordinates as a moving pixel position; lower kinds store
        // them in fixedX/fixedY, which getX/getY return unchanged.
        if (this.kind >= 2) {
            this.pixelX = pixelX;
            this.pixelY = pixelY;
        } else {
            this.fixedX = pixelX;
            this.fixedY = pixelY;
        }

        this.alive = alive;
        this.holdTicks = 0;
        this.portrait = portrait;
        this.homeCell = cell;
        this.cell = cell;
        this.partnerIndex = partnerIndex;
        this.stats = new int[6];

        if (this.kind >= 3) {
            // Kinds 3..8 map to rows 0..5 of the tables, so a kind above 8 would index past them.
            // When the home cell is not on an edge, facing stays at its default of 0.
            this.animDuration = Tables.durations[this.kind - 3];
            // Initial heading: away from the map edge the home cell lies on.
            if (this.homeCell % World.width == 0) this.facing = 0;
            else if (this.homeCell % World.width == (World.width - 1)) this.facing = 2;
            else if (this.homeCell / World.width == 0) this.facing = 1;
            else if (this.homeCell / World.width == (World.height - 1)) this.facing = 3;

            this.state = 0;
            this.subState = -1;
            for (int i = 0; i < 6; i++) {
                // Base stats are percentages scaled to the 0..100000 range; for example 40 becomes
                // 40000.
                this.stats[i] = Tables.baseStats[this.kind - 3][i] * 100000 / 100;
            }
        } else if (this.kind == 2) {
            this.animDuration = 1800;
        } else {
            // Kinds below 2 start with stats[5] full; stat-driven units compare their partner's
            // stats[5] against 50000.
            this.stats[5] = 100000;
        }
    }

    // --- tick() : state machine per unit -----------------------------------

    public final boolean[] tick(int dt, int frameMs, boolean[] free) {
        // Advances this unit by dt milliseconds and updates the shared free-cell array in place.
        // frameMs feeds stat growth and the event timers. A dead unit returns the array untouched.
        if (!this.alive) return free;

        // stunTimer and the two cooldowns run on every tick, whatever the kind.
        if (this.stunTimer > 0) this.stunTimer -= dt;
        if (this.cooldownA > 0) {
            this.cooldownA += dt;
            if (this.cooldownA >= 3000) this.cooldownA = 0;
        }
        if (this.cooldownB > 0) {
            this.cooldownB += dt;
            if (this.cooldownB > 2000) this.cooldownB = 0;
        }

        // Kind 2 runs a script: state -1 waits to be placed, state 4 decides the next action or
        // move, and state 3 walks one cell.
        if (this.kind == 2) {
            // --- kind 2 ---
            this.stateTicks += dt;
            // Stays -1, meaning no frame, unless a branch below sets it, as happens while the unit
            // waits unplaced.
            this.frameIndex = -1;

            // An unplaced unit takes its home cell only when the cell is free and action 0 passes
            // the world cooldown; the cell is then marked occupied.
            if (this.state == -1) {
                if (free[this.homeCell]) {
                    if (tryAction(0, false)) {
                        free[this.homeCell] = false;
                        this.frameIndex = 0;
                    }
                }
            } else if (this.state == 4) {
                this.animTicks = 0;
                this.animStartX = this.pixelX;
                this.animStartY = this.pixelY;
                this.frameIndex = 0;

                // Types 3..8 look for slots 11..16; if that unit is dead the destination falls
                // back to slot 9's home cell.
                int targetIdx = 11 + this.type - 3;
                int refHome;
                // Actions 7, 11 and 14 always walk to slot 8's home cell.
                if (this.action == 7 || this.action == 11 || this.action == 14) {
                    refHome = this.world.units[8].homeCell;
                } else {
                    refHome = this.world.units[targetIdx].alive
                            ? this.world.units[targetIdx].homeCell
                            : this.world.units[9].homeCell;
                }

                // On arrival, action 0 becomes action 1 and the others become action 9. Both are
                // forced, so the shared cooldown cannot strand the unit at its destination.
                if (this.action == 0 || this.action == 7 || this.action == 11 || this.action == 14) {
                    if (this.cell == refHome) {
                        int newAct = this.action == 0 ? 1 : 9;
                        tryAction(newAct, true);
                    } else {
                        int[] dirs = directionsTo(refHome);
                        tryMove(dirs, free, dt);
                    }
                } else if (this.action == 10) {
                    // Action 10 cycles frames 16..18 every 200 ms and moves on to action 11 after
                    // 1800 ms.
                    if (this.stateTicks > 1800) {
                        tryAction(11, false);
                    }
                    this.frameIndex = (this.stateTicks / 200) % 3 + 16;
                } else if (this.action == 15) {
                    // This delay shrinks with difficulty: 2000 ms at difficulty 0, 1000 ms at
                    // difficulty 2.
                    if (this.stateTicks > 2000 - this.world.difficulty * 500) {
                        tryAction(14, false);
                    }
                } else if (this.action == 1) {
                    // Action 1 faces the map edge and, after one second, decides what follows.
                    faceEdge();
                    if (this.stateTicks > 1000) {
                        if (this.targetMode < 0) {
                            tryAction(12, false);
                        } else if (this.cell == this.world.units[9].homeCell) {
                            tryAction(2, false);
                        } else {
                            // Threshold as a fraction of 100000: with share 40 and a random 5 it
                            // is (40 + 5) * 1000 = 45000.
                            int thresh = (Tables.shares[this.type - 3] + World.randomInt(10)) * 100000 / 100;
                            this.targetUnit = -1;
                            // Picks the strongest alive unit in slots 17..27 whose kind equals
                            // this unit's type; the strict comparison keeps the first one on ties.
                            for (int i = 17; i < 28; i++) {
                                if (this.world.units[i] != null && this.world.units[i].alive
                                        && this.world.units[i].kind == this.type
                                        && (this.targetUnit == -1
                                            || this.world.units[i].strength > this.world.units[this.targetUnit].strength)) {
                                    this.targetUnit = i;
                                }
                            }
                            if (this.targetUnit != -1) {
                                if (this.world.units[this.targetUnit].strength > thresh) {
                                    // When the target's partner has stats[5] below half, action 5
                                    // is chosen; otherwise action 6.
                                    if (this.world.units[this.world.units[this.targetUnit].partnerIndex].stats[5] < 50000) {
                                        tryAction(5, false);
                                    } else if (tryAction(6, false)) {
                                        this.targetMode = Tables.targetModes[this.type - 3];
                                        // If world.side is -1 or lower, an 8% roll resets
                                        // targetMode to 0.
                                        if (World.randomInt(100) < 8 && this.world.side <= -1) {
                                            this.targetMode = 0;
                                        }
                                        // Scales how far the target's strength exceeds the share.
                                        // With share 40 and strength 70000: 100 * (70 - 40) / 60 =
                                        // 50. In mode 0 it grows by half to 75 and is raised to
                                        // 90, giving grade 5; in other modes it stays 50, giving
                                        // grade 3.
                                        int percent = 100
                                                * (this.world.units[this.targetUnit].strength / 1000
                                                    - Tables.shares[this.type - 3])
                                                / (100 - Tables.shares[this.type - 3]);
                                        int clampedPercent;
                                        if (this.targetMode == 0) {
                                            percent += 50 * percent / 100;
                                            clampedPercent = Math.max(percent, 90);
                                        } else {
                                            percent = Math.min(percent, 99);
                                            clampedPercent = Math.max(percent, 10);
                                        }
                                        this.grade = (clampedPercent + 10) / 20;
                                    }
                                } else {
                                    tryAction(4, false);
                                }
                            } else {
                                tryAction(3, false);
                            }
                        }
                    }
                } else if (this.action == 4 || this.action == 5 || this.action == 3 || this.action == 2) {
                    // Actions 2 through 5 end in a forced action 7, which walks back to slot 8.
                    if (this.stateTicks > 2000 - this.world.difficulty * 500) {
                        tryAction(7, true);
                    }
                } else if (this.action == 6) {
                    if (this.stateTicks > 2000 - this.world.difficulty * 500) {
                        tryAction(8, false);
                    }
                } else if (this.action == 12) {
                    if (this.stateTicks > 2000 - this.world.difficulty * 500) {
                        tryAction(13, false);
                    }
                } else if (this.action == 9) {
                    // Two seconds into action 9 the unit disappears and frees its cell for others.
                    if (this.stateTicks > 2000) {
                        this.alive = false;
                        free[this.cell] = true;
                    }
                }
                // Every action except 10, which animates itself, shows the standing frame for the
                // current facing.
                if (this.action != 10) {
                    this.frameIndex = this.facing * 4 + 0;
                }
            } else if (this.state == 3) {
                // Walking frames step every 200 ms through the four frames of the facing.
                animateMove(dt);
                this.frameIndex = this.facing * 4 + (this.animTicks / 200) % 4;
            }
        } else if (this.kind >= 3) {
            // --- kind 3 and above ---
            tickEvents(frameMs);
            recalcStrength(frameMs);
            setSubState(dt, -1);

            // Kind 6 runs its state clock four times faster.
            int scaledDt = this.kind == 6 ? (dt << 2) : dt;
            this.stateTicks += scaledDt;
            // With no directions, tryMove neither moves nor adds waiting time.
            int[] extraDirs = new int[0];

            if (this.state == 4) {
                this.animTicks = 0;
                this.animStartX = this.pixelX;
                this.animStartY = this.pixelY;

                // Sub-states 0..2 head for the home cell; sub-state 3 heads for slot 10's current
                // cell.
                if (this.subState == 0 || this.subState == 1 || this.subState == 2 || this.subState == 3) {
                    int targetCell;
                    if (this.subState == 3) {
                        targetCell = this.world.units[10].cell;
                    } else {
                        targetCell = this.homeCell;
                    }
                    extraDirs = directionsTo(targetCell);
                    // Once home, the unit faces the edge for 500 ms and then enters state 1 (only
                    // if the partner still has stats[0]), state 2, or state 0. Entering state 0
                    // also releases the home cell, except for kind 6.
                    if (this.cell == targetCell && this.cell == this.homeCell) {
                        if (this.stateTicks < 500) {
                            faceEdge();
                        } else if (this.subState == 1 && this.world.units[this.partnerIndex].stats[0] > 0) {
                            setState(1);
                        } else if (this.subState == 2) {
                            setState(2);
                        } else if (this.subState == 0) {
                            setState(0);
                            this.lastCell = this.cell;
                            if (this.kind != 6) free[this.lastCell] = true;
                        }
                        // A single -1 tries no direction but still counts as waiting inside
                        // tryMove.
                        extraDirs = new int[]{-1};
                    } else if (this.cell == targetCell && this.subState == 3) {
                        if (this.stateTicks > 500) setState(2);
                        extraDirs = new int[]{-1};
                    }
                } else if (this.subState == 4) {
                    // All four directions in a random rotation; for example rnd 2 gives {2, 3, 0,
                    // 1}, so the walk is random but still finds any open neighbour.
                    int rnd = World.randomInt(4);
                    extraDirs = new int[]{rnd, (rnd + 1) % 4, (rnd + 2) % 4, (rnd + 3) % 4};
                } else if (this.subState == 6) {
                    // Sub-states 6 and 7 wander until world.isMarked reports the current cell,
                    // then settle into state 5 or state 6.
                    if (this.world.isMarked(this.cell)) setState(5);
                    else {
                        int rnd = World.randomInt(4);
                        extraDirs = new int[]{rnd, (rnd + 1) % 4, (rnd + 2) % 4, (rnd + 3) % 4};
                    }
                } else if (this.subState == 7) {
                    if (this.world.isMarked(this.cell)) setState(6);
                    else {
                        int rnd = World.randomInt(4);
                        extraDirs = new int[]{rnd, (rnd + 1) % 4, (rnd + 2) % 4, (rnd + 3) % 4};
                    }
                }
                // A successful move switches to state 3, so state 4 lasts only until a neighbour
                // opens.
                tryMove(extraDirs, free, dt);
                this.frameIndex = this.facing * 4 + 2;
            } else if (this.state == 3) {
                animateMove(dt);
                // The walking frame advances once per Tables.periods entry for this kind.
                this.frameIndex = this.facing * 4
                        + (this.animTicks / Tables.periods[this.kind - 3]) % 4;
                this.frameIndex = this.facing * 4
                        + (this.animTicks / Tables.periods[this.kind - 3]) % 4;
            } else if (this.state == 0) {
                // State 0 is resting, drawn beside the partner by getX/getY. Leaving it needs a
                // map kind other than 12, a free home cell (kind 6 ignores occupancy), an active
                // sub-state other than 0, and 1500 ms of rest.
                if (this.world.mapKind != 12 && (free[this.homeCell] || this.kind == 6)) {
                    if (!(this.subState == 0 || this.subState == -1) && this.stateTicks > 1500) {
                        this.cell = this.homeCell;
                        setState(4);
                        if (this.kind != 6) free[this.homeCell] = false;
                    }
                }
                this.frameIndex = 16;
                this.frameIndex = 16;
            } else if (this.state == 1) {
                // Frame 18 shows for the first quarter of each four-period cycle and frame 17 for
                // the rest.
                this.frameIndex = 17 + ((this.world.frame % (4 * Tables.periods[this.kind - 3])
                        < Tables.periods[this.kind - 3]) ? 1 : 0);
                this.frameIndex = 17 + ((this.world.frame % (4 * Tables.periods[this.kind - 3])
                        < Tables.periods[this.kind - 3]) ? 1 : 0);
                // State 1 ends once stats[0] is full or the partner's stats[0] runs out.
                if (this.stats[0] >= 100000 || this.world.units[this.partnerIndex].stats[0] <= 0) {
                    setState(4);
                }
            } else if (this.state == 2) {
                this.frameIndex = 19 + ((this.world.frame % (4 * Tables.periods[this.kind - 3])
                        < Tables.periods[this.kind - 3]) ? 1 : 0);
                this.frameIndex = 19 + ((this.world.frame % (4 * Tables.periods[this.kind - 3])
                        < Tables.periods[this.kind - 3]) ? 1 : 0);
                // State 2 ends at 90000 in stats[1] away from home, or at the lower 60000 when at
                // home.
                if ((this.stats[1] >= 90000 && this.cell != this.homeCell)
                        || (this.stats[1] >= 60000 && this.cell == this.homeCell)) {
                    setState(4);
                }
            } else if (this.state == 5) {
                // State 5 lasts only while the sub-state is idle or still 6.
                if (!(this.subState == -1 || this.subState == 6)) {
                    setState(4);
                }
                this.frameIndex = 16;
            } else if (this.state == 6) {
                // State 6 must last at least 6000 ms, and on map kinds 32 and 25 it never ends
                // here.
                if (!(this.subState == -1 || this.subState == 7) && this.stateTicks > 6000
                        && this.world.mapKind != 32 && this.world.mapKind != 25) {
                    setState(4);
                }
                // Frames 21 and 22 alternate, one period each.
                this.frameIndex = 21 + (this.world.frame % (2 * Tables.periods[this.kind - 3]))
                        / Tables.periods[this.kind - 3];
                this.frameIndex = 21 + (this.world.frame % (2 * Tables.periods[this.kind - 3]))
                        / Tables.periods[this.kind - 3];
            }
        }

        // The same array that was passed in is returned, modified in place.
        return free;
    }

    /** Set a state; resets stateTicks. */
    public final void setState(int s) {
        // shotsLeft starts at 0, so the first setState(2) emits at once; after that, every sixth
        // call emits.
        if (s == 2) {
            this.shotsLeft--;
            if (this.shotsLeft < 0) {
                this.shotsLeft = 5;
                this.world.emit(131076); // 0x20004
            }
        }
        // Even re-entering the same state restarts the clock, so each tryAction call restarts the
        // action delays.
        this.stateTicks = 0;
        this.state = s;
    }

    /** Aggregate stats into strength. */
    public final void recalcStrength(int frameMs) {
        // Unplaced units and map kinds 32 and 25 skip the update, and strength keeps its previous
        // value.
        if (this.state == -1 || this.world.mapKind == 32 || this.world.mapKind == 25) return;
        // Per-tick growth unit; with frameMs 50 each stat moves by 5 times its Tables.effects
        // entry.
        int addGrowth = frameMs / 10;
        // Strength is built up from the midpoint of 50000; cap starts at the maximum and can only
        // fall.
        this.strength = 50000;
        int cap = 100000;
        for (int i = 0; i < 6; i++) {
            boolean frozen = false;
            boolean halfGrowth = false;
            boolean altGrowth = false;

            // some states stop a stat from changing above a threshold
            if (this.state == 5 && i == 3 && this.stats[i] > 50000) frozen = true;
            // These freezes stop growth but still apply the clamp below.
            if (this.state == 3 && i == 2 && this.stats[i] > 40000) frozen = true;
            if (this.state == 6 && i == 2 && this.stats[i] > 60000) frozen = true;
            // Stat 1 grows at half speed while resting at home in state 2; integer halving turns a
            // growth of 5 into 2.
            if (this.state == 2 && i == 1 && this.cell == this.homeCell) {
                halfGrowth = true;
            }
            // Stat 5 doubles its growth in state 0 while the partner's stats[5] is below half.
            if (this.state == 0 && i == 5 && this.world.units[this.partnerIndex].stats[5] < 50000) {
                altGrowth = true;
            }

            int delta = altGrowth ? addGrowth * 2 : (halfGrowth ? addGrowth / 2 : addGrowth);
            if (!frozen) {
                // The effects table is indexed by state; state -1 has already returned, so the
                // index is 0 or higher.
                this.stats[i] += delta * Tables.effects[this.kind - 3][this.state][i];
            }
            // Every stat is clamped to 0..100000 each tick, which also repairs values pushed
            // outside that range by halveStats. Stat 2 additionally cannot drop below floorValue.
            this.stats[i] = Math.max(0, Math.min(100000, this.stats[i]));
            if (i == 2) this.stats[i] = Math.max(this.floorValue, this.stats[i]);

            int deviation;
            if (i == 1) {
                // stats[1] does not count towards strength
                deviation = 0;
            } else {
                deviation = this.stats[i] - 50000;
            }
            // Distance from the midpoint is weighted by band: within -30000..40000 it counts a
            // fifth, out to -40000..45000 a third, and beyond that a half. For example, stat 0 at
            // 95000 adds 45000 / 3 = 15000, so with every other stat at 50000 strength ends at
            // 65000.
            if (deviation <= 45000 && deviation >= -40000) {
                if (deviation <= 40000 && deviation >= -30000) this.strength += deviation / 5;
                else this.strength += deviation / 3;
            } else {
                this.strength += deviation / 2;
            }
            if (i != 1) {
                // The cap follows the weakest counted stat times three, but never drops below
                // 25000; a stat at 5000 gives max(25000, 15000) = 25000.
                cap = Math.max(25000, Math.min(this.stats[i] * 3, cap));
            }
        }
        // Strength is clamped to 0..cap, so one depleted stat limits it however strong the others
        // are.
        this.strength = Math.max(0, Math.min(cap, this.strength));
    }

    /**
     * Picks the sub-state from the lowest stats and times it out.
     * subStateIndex of -1 means "re-evaluate".
     */
    public final void setSubState(int dt, int subStateIndex) {
        // The previous value is kept so that any change below resets modeTicks.
        int prevSub = this.subState;
        int scaledDt = this.kind == 6 ? dt << 2 : dt;
        this.modeTicks += scaledDt;
        // Remembered before any change, so the next scan starts from the sub-state just left.
        if (this.subState != -1) this.lastSubState = this.subState;

        // An explicit index forces that sub-state for 20000; tick always passes -1.
        if (subStateIndex != -1) {
            this.subState = subStateIndex;
            this.modeDuration = 20000;
            this.modeTicks = 0;
        } else if (this.subState == -1) {
            // After modeThreshold of idle time, up to 12 picks are scanned starting at
            // lastSubState. The first six use a threshold of 20000 and the next six 40000, since
            // (1 + i / 6) * 100000 / 5 gives those values. The scan stops at the first pick that
            // sets a sub-state; picks 4 and 5 never set one.
            if (this.modeTicks >= this.modeThreshold) {
                for (int i = 0; i < 12 && this.subState == -1; i++) {
                    int pick = (this.lastSubState + i) % 6;
                    if (this.stats[pick] < (1 + (i / 6)) * 100000 / 5) {
                        // Stat 0 only leads somewhere while the partner still has stats[0].
                        if (pick == 0 && this.world.units[this.partnerIndex].stats[0] > 0) {
                            this.subState = 1;
                            this.modeDuration = 20000;
                        } else if (pick == 1) {
                            // Stat 1 sends the unit to slot 10 (sub-state 3) when that unit is
                            // alive with stats[5] above 25000; otherwise it goes home (sub-state
                            // 2).
                            if (this.world.units[10].alive && this.world.units[10].stats[5] > 25000) {
                                this.subState = 3;
                            } else {
                                this.subState = 2;
                            }
                            this.modeDuration = 20000;
                        } else if (pick == 3) {
                            // While the partner's stats[5] is low, stat 3 leads to short random
                            // walking (4) or to searching for a marked cell (6); otherwise it
                            // leads to resting (0).
                            if (this.world.units[this.partnerIndex].stats[5] < 50000) {
                                if (this.stats[3] >= 5000 && this.stats[2] <= 50000) {
                                    this.subState = 4;
                                    this.modeDuration = 4000;
                                } else {
                                    this.subState = 6;
                                    this.modeDuration = 8000;
                                }
                            } else {
                                this.subState = 0;
                                this.modeDuration = 20000;
                            }
                        } else if (pick == 2) {
                            // A low stat 2 leads to sub-state 7 when strength is above 60000, or
                            // to sub-state 4 when stat 2 is under 12500. Otherwise nothing is set
                            // and the scan continues.
                            if (this.strength > 60000) {
                                this.subState = 7;
                                this.modeDuration = 25000;
                            } else if (this.stats[2] < 12500) {
                                this.subState = 4;
                                this.modeDuration = 12000;
                            }
                        }
                    }
                }
                // Fallback when no stat qualified. A unit already in state 0 stays idle and
                // retries on the next tick, because modeTicks is still above the threshold.
                if (this.subState == -1) {
                    if (this.strength > 60000) {
                        this.subState = 7;
                        this.modeDuration = 25000;
                    } else if (this.world.units[this.partnerIndex].stats[5] < 50000) {
                        if (this.stats[3] >= 5000 && this.stats[2] <= 50000) {
                            this.subState = 4;
                            this.modeDuration = 4000;
                        } else {
                            this.subState = 6;
                            this.modeDuration = 8000;
                        }
                    } else if (this.state != 0) {
                        this.subState = 0;
                        this.modeDuration = 10000;
                    }
                }
            }
        } else if (this.subState == 1) {
            // Sub-state 1 ends once state 1 is reached or it times out, and re-evaluation then
            // happens after 1000.
            if (this.state == 1 || this.modeTicks > this.modeDuration) {
                this.subState = -1;
                this.modeThreshold = 1000;
            }
        } else if (this.subState == 0) {
            // Resting only ends once stats[3] is above 80000; otherwise it renews for another
            // 5000.
            if (this.state == 0 || this.modeTicks > this.modeDuration) {
                if (this.stats[3] > 80000) {
                    this.subState = -1;
                    this.modeThreshold = 1000;
                } else {
                    this.subState = 0;
                    this.modeDuration = 5000;
                    this.modeTicks = 0;
                }
            }
        } else if (this.subState == 4) {
            // Sub-state 4 ends once the unit starts moving or times out, unless stat 2 is still
            // under 25000, in which case it renews for 4000.
            if (this.state == 3 || this.modeTicks > this.modeDuration) {
                if (this.stats[2] < 25000) {
                    this.subState = 4;
                    this.modeDuration = 4000;
                    this.modeTicks = 0;
                } else {
                    this.subState = -1;
                    this.modeThreshold = 1000;
                }
            }
        } else if (this.subState == 7) {
            if (this.state == 6 || this.modeTicks > this.modeDuration) {
                this.subState = -1;
                this.modeThreshold = 1000;
            }
        } else if (this.subState == 2 || this.subState == 3) {
            // Sub-states 2 and 3 end when stats[1] passes half or on timeout.
            if (this.stats[1] > 50000 || this.modeTicks > this.modeDuration) {
                this.subState = -1;
                this.modeThreshold = 1000;
            }
        } else if (this.subState == 6) {
            // Sub-state 6 has no timeout; only reaching state 5 ends it, followed by a 10000 wait.
            if (this.state == 5) {
                this.subState = -1;
                this.modeThreshold = 10000;
            }
        }

        // Because kind 6 counts modeTicks four times faster, quadrupling the new duration keeps
        // its real length. A renewal that keeps the same sub-state skips this step.
        if (prevSub != this.subState) {
            this.modeTicks = 0;
            if (this.kind == 6) this.modeDuration <<= 2;
        }
    }

    /** Brings this slot to life with a random type and portrait. */
    public final void spawn() {
        // Marks the unit alive in state -1, so a kind-2 tick then waits for its home cell.
        this.alive = true;
        // A match from findTarget fixes the portrait and takes its type from the target; this path
        // leaves unitCounts unchanged.
        if (findTarget() != -1) {
            this.portrait = 49;
            this.portraitFrame = 23;
        } else {
            // When world.side is 0 or more, the type is always 3.
            if (this.world.side >= 0) {
                this.type = 3;
            } else {
                // extra grows from 2 to 6 as the wave reaches 7, 10, 13 and 15, widening the range
                // passed to randomInt and so the set of types that can appear.
                int extra = 2
                        + (this.world.wave >= 7 ? 1 : 0)
                        + (this.world.wave >= 10 ? 1 : 0)
                        + (this.world.wave >= 13 ? 1 : 0)
                        + (this.world.wave >= 15 ? 1 : 0);
                this.type = 3 + World.randomInt(100 * extra) / 100;
                // re-roll while the chosen type is already present too often
                while (true) {
                    if (this.type == 5 && this.world.unitCounts[2] > 0) this.type = 3 + World.randomInt(100 * extra) / 100;
                    else if (this.type == 6 && this.world.unitCounts[3] > 0) this.type = 3 + World.randomInt(100 * extra) / 100;
                    else if (this.type == 7 && this.world.unitCounts[4] > 0) this.type = 3 + World.randomInt(100 * extra) / 100;
                    else if (this.type == 8 && this.world.unitCounts[5] > 1) this.type = 3 + World.randomInt(100 * extra) / 100;
                    else if (this.type == 4 && this.world.unitCounts[1] > 2) this.type = 3 + World.randomInt(100 * extra) / 100;
                    else break;
                }
            }
            this.targetMode = 0;
            this.targetUnit = -1;
            this.world.unitCounts[this.type - 3]++;
            this.portrait = 44 + World.randomInt(6);
            this.portraitFrame = 10 * World.randomInt(6) + World.randomInt(3)
                    + (this.portrait > 46 ? 3 : 0);
        }
        // Faster moves at higher difficulty: difficulty 1 gives 1400 ms per cell.
        this.animDuration = 1800 - this.world.difficulty * 400;
        setState(-1);
        this.action = -1;
        // Every spawn costs 1000 gold, whichever path was taken.
        this.world.gold -= 1000;
    }

    private int findTarget() {
        int matchIdx = -1;
        // Only used when world.side is negative.
        if (this.world.side >= 0) return -1;

        boolean hasRunaway = false;
        // Slots 28..30 holding a unit with negative targetMode block any new match.
        for (int sl = 28; sl <= 30; sl++) {
            if (this.world.units[sl] != null && this.world.units[sl].alive
                    && this.world.units[sl].targetMode < 0) hasRunaway = true;
        }
        // Each alive unit in slots 17..27 with strength below 30000 gets a 50% chance to be
        // chosen. Setting sl to 29 ends the loop after the first match.
        for (int sl = 17; sl < 28; sl++) {
            if (this.world.units[sl] != null && this.world.units[sl].alive
                    && this.world.units[sl].strength < 30000
                    && World.randomInt(100) < 50 && !hasRunaway) {
                matchIdx = sl;
                this.targetUnit = sl;
                this.type = this.world.units[sl].kind;
                // The negated table value marks this as a findTarget spawn for action 1 and for
                // the messages.
                this.targetMode = -Tables.targets[this.type - 3];
                sl = 29;
            }
        }
        return matchIdx;
    }

    /** Attempt to issue an action gated by cooldown. */
    public final boolean tryAction(int action, boolean force) {
        // world.cooldown is shared by all units: an unforced call fails while it is positive. Any
        // success, forced or not, restarts it at 2400.
        if (!force && this.world.cooldown > 0) return false;
        this.world.cooldown = 2400;
        this.action = action;
        // Entering state 4 also restarts stateTicks, so every delay in tick counts from this call.
        setState(4);

        // Indexed by type - 3, so type must be 3..8 even for actions that show no message.
        String[] kindNames = {Messages.text(74), Messages.text(75),
                Messages.text(76), Messages.text(77),
                Messages.text(78), Messages.text(79)};
        String msg = "";
        String typeName = kindNames[this.type - 3];
        // Slot 0 and -1 both give an empty name.
        String targetName = this.targetUnit > 0 ? this.world.units[this.targetUnit].label : "";

        // The start message depends on whether this is a findTarget spawn and on the type.
        if (action == 0) {
            if (this.targetMode < 0)
                msg = Messages.format(Messages.text(324), new String[]{typeName});
            else if (this.type == 7)
                msg = Messages.format(Messages.text(321), new String[]{typeName});
            else if (this.type == 8)
                msg = Messages.format(Messages.text(322), new String[]{typeName});
            else if (this.type == 4)
                msg = Messages.format(Messages.text(323), new String[]{typeName});
            else
                msg = Messages.format(Messages.text(320), new String[]{typeName});
        } else if (action == 7) {
            // Some messages appear only at low difficulty: action 7 and action 1 only at 0,
            // actions 11 and 14 up to 1.
            if (this.world.difficulty == 0) msg = Messages.text(353);
        } else if (action == -1) {
            // no message
        } else if (action == 2) {
            if (this.type == 7) msg = Messages.format(Messages.text(337), new String[]{typeName});
            else if (this.type == 8) msg = Messages.format(Messages.text(339), new String[]{typeName});
            else if (this.type == 5) msg = Messages.format(Messages.text(335), new String[]{typeName});
            else if (this.type == 6) msg = Messages.format(Messages.text(336), new String[]{typeName});
            else if (this.type == 4) msg = Messages.format(Messages.text(338), new String[]{typeName});
            else msg = Messages.format(Messages.text(334), new String[]{typeName});
        } else if (action == 4) {
            int rnd = World.randomInt(4);
            if (this.type == 7 || this.type == 8) msg = Messages.format(Messages.text(348), new String[]{typeName});
            else if (this.type == 4) msg = Messages.format(Messages.text(349), new String[]{typeName});
            else if (rnd == 0) msg = Messages.format(Messages.text(344), new String[]{typeName});
            else if (rnd == 1) msg = Messages.format(Messages.text(345), new String[]{typeName});
            else if (rnd == 2) msg = Messages.format(Messages.text(346), new String[]{typeName});
            else if (rnd == 3) msg = Messages.format(Messages.text(347), new String[]{typeName});
        } else if (action == 5) {
            msg = Messages.format(Messages.text(350), new String[]{typeName});
        } else if (action == 3) {
            if (this.type == 7) msg = Messages.format(Messages.text(342), new String[]{typeName});
            else if (this.type == 8) msg = Messages.format(Messages.text(341), new String[]{typeName});
            else if (this.type == 4) msg = Messages.format(Messages.text(343), new String[]{typeName});
            else msg = Messages.format(Messages.text(340), new String[]{typeName});
        } else if (action == 9) {
            // no message
        } else if (action == 1) {
            if (this.world.difficulty == 0) msg = Messages.text(325);
        } else if (action == 6) {
            int rnd = World.randomInt(4);
            if (this.type == 7 || this.type == 8) msg = Messages.format(Messages.text(331), new String[]{typeName});
            else if (this.type == 4) msg = Messages.format(Messages.text(330), new String[]{typeName});
            else if (rnd == 0) msg = Messages.format(Messages.text(326), new String[]{typeName});
            else if (rnd == 1) msg = Messages.format(Messages.text(327), new String[]{typeName});
            else if (rnd == 2) msg = Messages.format(Messages.text(328), new String[]{typeName});
            else if (rnd == 3) msg = Messages.format(Messages.text(329), new String[]{typeName});
        } else if (action == 8 || action == 13) {
            // no message
        } else if (action == 10) {
            if (this.targetMode > 0) msg = Messages.format(Messages.text(332), new String[]{targetName});
            else msg = Messages.text(333);
        } else if (action == 11) {
            if (this.world.difficulty <= 1)
                msg = Messages.format(Messages.text(354), new String[]{targetName});
        } else if (action == 12) {
            msg = Messages.format(Messages.text(351), new String[]{targetName});
        } else if (action == 15) {
            msg = Messages.format(Messages.text(352), new String[]{targetName});
        } else if (action == 14) {
            if (this.world.difficulty <= 1)
                msg = Messages.format(Messages.text(355), new String[]{targetName});
        }

        // Only non-empty messages are shown, and only they record this unit as the last speaker.
        if (msg.length() > 0) {
            this.world.showMessage(msg);
            this.world.lastSlot = this.slotIndex;
        }
        // Returns true whenever the cooldown did not block, even when no message was produced.
        return true;
    }

    /** Restores base stats and clears the unit's runtime state. */
    public final void reset() {
        // Restores the same stat and state setup the constructor gives kinds 3 and above, so kind
        // must be at least 3. It also marks the unit dead and clears the bookkeeping fields.
        this.state = 0;
        this.subState = -1;
        for (int i = 0; i < 6; i++) {
            this.stats[i] = Tables.baseStats[this.kind - 3][i] * 100000 / 100;
        }
        this.stateTicks = 0;
        this.alive = false;
        this.prevState = -1;
        this.prevAction = -1;
        this.floorValue = 0;
        this.counterM = 0;
        this.counterN = 0;
    }

    /** Sets stats 0, 1, 3 and 5 to the midpoint and strength to 31000. */
    public final void resetStats() {
        this.stats[0] = 50000;
        this.stats[5] = 50000;
        this.stats[1] = 50000;
        this.stats[3] = 50000;
        // strength is set directly; the next recalcStrength overwrites it.
        this.strength = 31000;
    }

    /** Halves stats 0, 1 and 5, sets stat 3 to the midpoint and lowers stat 4. */
    public final void halveStats() {
        this.stats[0] /= 2;
        this.stats[5] /= 2;
        this.stats[1] /= 2;
        this.stats[3] = 50000;
        // Stat 4 can drop below 0 here; recalcStrength clamps it back on its next run.
        this.stats[4] -= 25000;
    }

    /** Display X divided by divisor; -1 while hidden, fixed value for kinds below 2. */
    public final int getX(int divisor) {
        if (this.kind >= 2) {
            int base = 0;
            // Hidden for the first 500 ms after cooldownA starts, and kind 2 stays hidden until
            // placed.
            if (this.cooldownA > 0 && this.cooldownA < 500) return -1;
            if (this.kind == 2 && this.state == -1) return -1;
            if (this.world.mapKind != 32 && this.world.mapKind != 25) {
                // A resting unit is drawn at its partner's position plus an offset from the
                // partner's adjacentBonus, chosen by how many of the two preceding slots share
                // this kind: 0, 1 or 2 select pair index 0, 2 or 4. The offset is added after the
                // partner's value has been divided.
                if (this.state == 0) {
                    int friends = 0;
                    if (this.world.units[this.slotIndex - 1].kind == this.kind) friends++;
                    if (this.world.units[this.slotIndex - 2].kind == this.kind) friends++;
                    base = this.world.units[this.partnerIndex].adjacentBonus[friends * 2];
                    return base + this.world.units[this.partnerIndex].getX(divisor);
                }
                return this.pixelX / divisor;
            }
            // Map kinds 32 and 25 place the unit by tileIndex on the grid, not by pixelX. With
            // width 10, tileIndex 23 is column 3, row 2: originX + 3 * cellStepX[0] + 2 *
            // cellStepX[1].
            base = World.originX + this.tileIndex % World.width * World.cellStepX[0]
                    + this.tileIndex / World.width * World.cellStepX[1];
            return base / divisor;
        }
        // The fixed value is returned without applying the divisor.
        return this.fixedX;
    }

    /** Display Y divided by divisor; -1 while hidden, fixed value for kinds below 2. */
    public final int getY(int divisor) {
        if (this.kind >= 2) {
            int base = 0;
            if (this.cooldownA > 0 && this.cooldownA < 500) return -1;
            // Same placement rules as getX, using the y pair of adjacentBonus and the cellStepY
            // steps.
            if (!(this.world.mapKind == 32 || this.world.mapKind == 25)) {
                if (this.state == 0) {
                    int friends = 0;
                    if (this.world.units[this.slotIndex - 1].kind == this.kind) friends++;
                    if (this.world.units[this.slotIndex - 2].kind == this.kind) friends++;
                    base = this.world.units[this.partnerIndex].adjacentBonus[friends * 2 + 1];
                    return base + this.world.units[this.partnerIndex].getY(divisor);
                } else {
                    // bobs up and down during action 10
                    if (this.kind == 2 && this.action == 10) {
                        // A triangle wave over 600 ms that rises from 0 to 300 and falls back; at
                        // stateTicks 150 the dip is 150. It is scaled by objects[56].value() / 600
                        // and subtracted, lifting the unit.
                        int dip = 300 - Math.abs(300 - this.stateTicks % 600);
                        return this.pixelY / divisor - (dip * this.world.objects[56].value()) / 600;
                    }
                    if (this.kind == 2 && (this.action == 14 || this.action == 11)) {
                        return this.pixelY / divisor;
                    }
                    return this.pixelY / divisor;
                }
            }
            base = World.originY + this.tileIndex % World.width * World.cellStepY[0]
                    + this.tileIndex / World.width * World.cellStepY[1];
            return base / divisor;
        }
        return this.fixedY;
    }

    // --- Primitive helpers --------------------------------------------------

    /** Produce a simple 4-dir movement preference toward target cell. */
    private int[] directionsTo(int target) {
        // Slot 0 steps along the column toward the target and slot 1 along the row; -1 means no
        // step. When the unit is already aligned on one axis, slots 2 and 3 add both sidesteps on
        // the other axis. With width 10, cell 12 to 15 gives {0, -1, 1, 3}, and cell 12 to 35
        // gives {0, 1, -1, -1}.
        int[] dirs = {-1, -1, -1, -1};
        if (this.cell % World.width < target % World.width) dirs[0] = 0;
        else if (this.cell % World.width > target % World.width) dirs[0] = 2;
        if (this.cell / World.width < target / World.width) dirs[1] = 1;
        else if (this.cell / World.width > target / World.width) dirs[1] = 3;
        if (this.cell % World.width == target % World.width) { dirs[2] = 0; dirs[3] = 2; }
        else if (this.cell / World.width == target / World.width) { dirs[2] = 1; dirs[3] = 3; }
        return dirs;
    }

    /** Face the map border the current cell lies on. */
    private void faceEdge() {
        // Column 0 faces 2, the first row faces 3, the last row faces 1 and the last column faces
        // 0; interior cells keep their facing. The first match wins at corners.
        if (this.cell % World.width == 0) this.facing = 2;
        else if (this.cell / World.width == 0) this.facing = 3;
        else if (this.cell / World.width == World.height - 1) this.facing = 1;
        else if (this.cell % World.width == World.width - 1) this.facing = 0;
    }

    /** Tries the given directions in order and starts a move to the first free neighbour cell. */
    private void tryMove(int[] dirs, boolean[] free, int dt) {
        // A direction is taken only if the step stays inside the grid, the cell is free (kind 6
        // ignores occupancy), and it is not lastCell.
        int dir = -1;
        this.nextCell = -1;
        for (int i = 0; i < dirs.length && this.nextCell == -1; i++) {
            dir = dirs[i];
            if (dir == -1) continue;
            if (dir == 0 && this.cell % World.width < World.width - 1
                    && (free[this.cell + 1] || this.kind == 6) && this.cell + 1 != this.lastCell) {
                this.nextCell = this.cell + 1;
            } else if (dir == 0) {
                // blocked in this direction
            } else if (dir == 1 && this.cell / World.width < World.height - 1
                    && (free[this.cell + World.width] || this.kind == 6) && this.cell + World.width != this.lastCell) {
                this.nextCell = this.cell + World.width;
            } else if (dir == 1) {
                // blocked in this direction
            } else if (dir == 2 && this.cell % World.width > 0
                    && (free[this.cell - 1] || this.kind == 6) && this.cell - 1 != this.lastCell) {
                this.nextCell = this.cell - 1;
            } else if (dir == 2) {
                // blocked in this direction
            } else if (dir == 3 && this.cell / World.width > 0
                    && (free[this.cell - World.width] || this.kind == 6) && this.cell - World.width != this.lastCell) {
                this.nextCell = this.cell - World.width;
            }
        }
        // The old cell is released and the new one reserved at the start of the move, so no other
        // unit can step into the destination mid-move; kind 6 never touches the free array.
        if (this.nextCell != -1) {
            this.lastCell = this.cell;
            this.animTicks = 0;
            this.targetPixelX = World.originX + this.nextCell % World.width * World.cellStepX[0]
                    + this.nextCell / World.width * World.cellStepX[1];
            this.targetPixelY = World.originY + this.nextCell % World.width * World.cellStepY[0]
                    + this.nextCell / World.width * World.cellStepY[1];
            if (this.kind != 6) {
                free[this.lastCell] = true;
                free[this.nextCell] = false;
            }
            setState(3);
            this.waitTicks = 0;
            this.facing = dir;
        } else if (dirs.length > 0) {
            this.waitTicks += dt;
            if (this.waitTicks >= 2000) {
                this.lastCell = this.cell;
            }
        }
    }

    /** Move frame — linearly interpolate pixel pos between cells, then land. */
    private void animateMove(int dt) {
        // Interpolates using the time before adding dt, so the first frame starts exactly at the
        // start point. From 0 to 40 over 1800 ms, at 900 ms the position is 20. The multiplication
        // happens before the division, keeping integer precision.
        this.pixelX = this.animStartX + (this.targetPixelX - this.animStartX) * this.animTicks / this.animDuration;
        this.pixelY = this.animStartY + (this.targetPixelY - this.animStartY) * this.animTicks / this.animDuration;
        this.animTicks += dt;
        // On landing the unit snaps to the target, takes the new cell, and returns to state 4 to
        // plan its next step.
        if (this.animTicks >= this.animDuration) {
            setState(4);
            this.pixelX = this.targetPixelX;
            this.pixelY = this.targetPixelY;
            this.cell = this.nextCell;
        }
    }

    /** Emits a kind-specific event at a randomized interval. */
    private void tickEvents(int dt) {
        // tick passes frameMs here. The timer starts at 0, so the first tick with positive time
        // emits at once; after that the interval is 20000 plus a random extra of up to about 20000
        // ms. Kinds outside 3..8 reset the timer without emitting.
        this.nextEventTimer -= dt;
        if (this.nextEventTimer < 0) {
            this.nextEventTimer = 20000 + World.randomInt(20000);
            switch (this.kind) {
                case 3:
                    this.world.emit(196609); break; // 0x30001
                case 4:
                    this.world.emit(196610); break; // 0x30002
                case 5:
                    this.world.emit(196613); break; // 0x30005
                case 6:
                    this.world.emit(196612); break; // 0x30004
                case 7:
                    this.world.emit(196614); break; // 0x30006
                case 8:
                    this.world.emit(196611); break; // 0x30003
            }
        }
    }
}
