/*
 * Runs six timed mini-games (modes 0 to 5) for the selected unit, with positions kept in width
 * units where 100000 is one screen width. enterMode resets the shared counters and loads each
 * mode's sprites, goals and collision rectangles. onKey only records key state in flags, which
 * update then reads and clears. update moves the phase machine forward: 98 is the countdown, 99
 * waits on the first-visit dialog, 7 to 9 are play, and 6 and below are timed steps that count
 * down after a round ends. paint reads the state that update leaves and draws the background, the
 * mode's scene and the top progress, timer and energy bars.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen
{
    /**
     * phase selects the step the screen is in: 98 counts down, 99 shows the help dialog, 7 to 9
     * are play, and 6 or below count down one step at a time; savedPhase keeps the phase that the
     * dialog replaced.
     */
    public int mode, phase, savedPhase;
    /**
     * progress is measured against goal, which enterMode sets per mode: 5 targets, the number of
     * zones, 10 icons, 10000 ms inside the band, or 150 points.
     */
    public int progress, goal;
    /**
     * drawSmoke draws only while this is at most 500; enterMode sets it to exactly 500 and every
     * update raises it by the tick.
     */
    public int fadeTime;

    private GameScreen game;
    /**
     * Each targets row holds {hits left or kind, x, y, hit flag}, where a column 0 value below
     * zero marks the target as gone; targetSlots holds one collision rectangle per target kind, in
     * width units.
     */
    private int[][] targets, targetSlots;
    /**
     * Used by mode 1: spawnDelay counts down from 4000 ms to the next forced respawn, and
     * spawnCount counts every spawn, including the first one.
     */
    private int spawnCount, spawnDelay;
    /**
     * angleTicks is the time in ms within the current 1200 ms turn, and angle is the same turn
     * converted to degrees.
     */
    private int angle, angleTicks;
    private int frameTime;
    private int posX, posY;
    /**
     * cameraY is the vertical scroll in width units, which paint subtracts from every y before it
     * converts to pixels.
     */
    private int cameraY, cameraX;
    /**
     * Icon kind that mode 3 wants shot; pressSlot picks a new one after every resolved icon.
     */
    private int targetKind;
    private int repeatCount;
    /**
     * Milliseconds of play only, because update returns before adding to it during the countdown,
     * the dialog and the wind-down phases.
     */
    private int elapsed;
    private int spinTime;
    /**
     * Time spent in the current wind-down phase; paint also uses it in phases 2 and 4 to slide and
     * fade the bars.
     */
    private int phaseTimer;
    private int countdown;
    /**
     * One collision rectangle per pointer frame, in width units, picked by the pointer's current
     * frame.
     */
    private int[][] trackPoints;
    private int trackPos;
    private int trackStep;
    /**
     * Mode 2 adds up the time spent inside the current zone; mode 4 counts the time spent
     * continuously inside the safe band.
     */
    private int holdTime;
    private int releaseTime;
    /**
     * Cursor position from 0 to 100000 along the mode 2 bar or down the mode 4 gauge.
     */
    private int aimPos;
    /**
     * Index of the current mode 2 zone in GameTuning.zoneWidths.
     */
    private int levelIndex;
    /**
     * Set by update in mode 2 while the cursor is inside the zone and the hold is not yet
     * complete; paint reads it to pick colours and frames.
     */
    private boolean hitting;
    private boolean leftPressed, rightPressed;
    /**
     * Mode 4: true while the gauge is inside the 38000 to 62000 band.
     */
    private boolean charging;
    private int scrollStart;
    /**
     * Mode 4 gauge value, clamped to 0 to 100000, where 50000 is the middle of the safe band.
     */
    private int gauge;
    /**
     * Random time offset for the mode 4 noise waves, so each round drifts differently.
     */
    private int seed;
    /**
     * Two rectangles read from the bar sprite's frame data in pixels: row 0 is the inner track and
     * row 1 is the colour fill area.
     */
    private int[][] barRects;
    /**
     * Ring of 15 icon slots holding {kind or -1 when empty, x in width units, state}, where state
     * 0 is pending, 1 is a miss, 2 is a hit and 3 is a perfect hit.
     */
    private int[][] pressSlots;
    private int missStreak;
    /**
     * Slot of the newest icon; slots are reused in ring order.
     */
    private int slotIndex;
    /**
     * Once the newest icon scrolls left past this x, the next icon spawns.
     */
    private int slotThreshold;
    /**
     * Mode 5 counts icons at spawn; mode 3 counts icons as pressSlot resolves them. Both stop
     * spawning at their limit.
     */
    private int spawnedCount;
    /**
     * Slot last resolved by pressSlot; paint draws slotEffect over that slot.
     */
    private int selectedSlot;
    /**
     * Modes 0, 1, 3 and 5 count it down and clear alertLevel once it drops below zero; mode 2
     * instead counts the time the cursor spends outside the zone.
     */
    private int alertTimer;
    /**
     * Set by a key press and read by update; mode 3 clears it every frame, while modes 2 and 4
     * keep it until the key is released.
     */
    private boolean fireHeld;
    /**
     * Pixel offset of the pickup effect from the field origin.
     */
    private int popX, popY;
    /**
     * 0 draws no overlay, 1 draws the success frame (2) and 2 draws the alert frame (1) on the
     * mode's player sprite.
     */
    private int alertLevel;

    private Sprite playerSprite;
    private Sprite targetSprite, trackSprite;
    private Sprite effectSprite;
    private Sprite stageSprite;
    private Sprite bannerSprite;
    /**
     * One-shot effects that update sets to null once isDone reports the animation finished.
     */
    private Sprite markerEffect, slotEffect;

    /**
     * Frame of the icon sprite shown on the progress bar, indexed by mode.
     */
    private static final int[] modeIcons;
    /**
     * Maps kind * 2, plus 1 when highlighted, to a frame of the icon sprite.
     */
    private static final int[] frameMap;
    /**
     * Colour stops for the mode 4 gauge fill, blended between neighbouring entries.
     */
    private static final int[] gaugeColors;

    /**
     * Each row is {x sway sign, sway speed percent, rise divisor, frame offset in ms} for one
     * smoke puff.
     */
    private static final int[][] smokeLayers;

    /**
     * Only stores the owning screen. enterMode must run before update or paint, because the
     * sprites and arrays they use are created there.
     */
    public StageScreen(GameScreen game)
    {
        this.angleTicks = 0;
        this.game = game;
    }

    /**
     * Resets the counters shared by every mode, starts the one-second countdown, then loads the
     * sprites, goal and collision data for the chosen mode.
     */
    public final void enterMode(int modeIndex)
    {
        this.mode = modeIndex;
        this.elapsed = 0;
        this.progress = 0;
        this.fadeTime = 500;
        // The start scroll is a sixteenth of the screen height (half the height in mode 3),
        // negative so it points upward. It is then converted to width units: on a 240x320 screen,
        // -20 px becomes -20 * 100000 / 240 = -8333.
        this.scrollStart = -game.screenHeight / 16;

        if (this.mode == 3)
        {
            this.scrollStart = -game.screenHeight / 2;
        }

        this.scrollStart = (this.scrollStart * 100000) / game.screenWidth;
        this.cameraX = 0;
        // Mode 0 resets this to 0 further down, so the scroll start only survives in the other
        // modes.
        this.cameraY = this.scrollStart;
        this.alertTimer = 0;
        this.alertLevel = 0;

        // Play starts after the one-second countdown (phase 98).
        this.phase = 98;
        this.countdown = 1000;

        this.phaseTimer = 0;

        switch (this.mode)
        {
            case 0:
            case 1:
                if (this.mode == 0)
                {
                    this.trackPos = 0;
                    this.trackStep = 0;
                    this.cameraX = 0;
                    this.cameraY = 0;
                    this.playerSprite = game.sprites[90];
                    this.targetSprite = game.sprites[101];
                    this.trackSprite = game.sprites[100];
                    // One row per frame, because loadTrack fills one row for each kind 0 record
                    // and these frames are expected to hold one each.
                    this.targetSlots = new int[this.targetSprite.getFrameCount()][4];
                    this.loadTrack(this.targetSprite, this.targetSlots, true);
                    // 50 rows exist, but only the first five get values. clearColumn(0) first
                    // marks every row as gone, so loops that test column 0 skip the rest.
                    this.targets = new int[50][4];
                    this.clearColumn(0);

                    // 33333 is a third of the screen width; each coordinate subtracts half of it
                    // so targets spread around the field centre.
                    int spread = 33333;

                    for (int i = 0; i < 5; i++)
                    {
                        // Column 0 is both the drawn frame and the hits left: collision lowers it,
                        // and the target is gone once it drops below zero.
                        this.targets[i][0] = GameScreen.nextRandom(3);
                        this.targets[i][1] = -(spread >> 1) + GameScreen.nextRandom(spread);
                        this.targets[i][2] = -(spread >> 1) + GameScreen.nextRandom(spread);
                        this.targets[i][3] = -1;
                    }

                    // Five targets to collect; progress rises by one for each target removed.
                    this.goal = 5;
                }
                else
                {
                    this.playerSprite = game.sprites[125];
                    this.trackSprite = game.sprites[134];
                    this.targetSprite = game.sprites[135];
                    // Mode 1 keeps a single target in row 0, which spawnTarget moves around.
                    this.targetSlots = new int[1][4];
                    this.loadTrack(this.targetSprite, this.targetSlots, true);
                    this.targets = new int[1][4];
                    this.spawnCount = 0;
                    // spawnTarget places the first target and raises spawnCount to 1, which counts
                    // toward the limit of more than 5 that ends the round.
                    this.spawnTarget();
                    this.goal = 5;
                }

                int frameCount = this.trackSprite.getFrameCount();
                // The 1200 ms turn is split evenly across pointer frames. Example: 8 frames
                // gives 150 ms per frame.
                this.frameTime = 1200 / frameCount;
                this.trackPoints = new int[frameCount][4];
                this.loadTrack(this.trackSprite, this.trackPoints, true);
                // loadTrack leaves the sprite on its last frame, so the pointer is put back on
                // frame 0 here.
                this.trackSprite.setFrame(0);
                // The pointer starts five-twelfths of the player width right of centre and the
                // same distance up. Example: a 48 px sprite on a 240 px screen gives 20 px = 20 *
                // 100000 / 240 = 8333 units.
                this.posX = ((this.playerSprite.getWidth() * 5) / 12) * 100000 / game.screenWidth;
                this.posY = -(((this.playerSprite.getHeight() * 5) / 12) * 100000 / game.screenWidth);
                this.effectSprite = null;
                break;

            case 2:
                this.holdTime = 0;
                this.fireHeld = false;
                // One progress point for each zone cleared.
                this.goal = GameTuning.zoneWidths.length;
                this.releaseTime = 0;
                this.aimPos = 0;
                this.effectSprite = null;
                this.levelIndex = 0;
                this.barRects = new int[2][4];
                // Read in pixels (toUnits false), because paint adds these offsets to pixel
                // positions directly.
                this.loadTrack(game.sprites[151], this.barRects, false);
                this.effectSprite = game.sprites[153];
                break;

            case 3:
            case 5:
                this.slotIndex = 0;
                this.spawnedCount = 0;
                this.missStreak = 0;
                this.markerEffect = null;
                this.slotEffect = null;
                this.stageSprite = null;
                // Column 0 set to -1 marks every slot as empty before the first spawn.
                this.pressSlots = new int[15][3];

                for (int j = 0; j < this.pressSlots.length; j++)
                {
                    this.pressSlots[j][0] = -1;
                }

                if (this.mode == 5)
                {
                    this.leftPressed = false;
                    this.rightPressed = false;
                    // 15 icons at up to 10 points each for a perfect hit makes 150.
                    this.goal = 150;
                    this.bannerSprite = game.sprites[106];
                }
                else
                {
                    this.fireHeld = false;
                    // Ten icons, with one point for each correct shot.
                    this.goal = 10;
                    this.targetKind = GameScreen.nextRandom(3);
                    this.repeatCount = 0;
                    // Puts sprite 143 on its last frame. pressSlot rewinds it after each press,
                    // and update and paint only advance and draw it while isDone is false.
                    game.sprites[143].setFrame(game.sprites[143].getFrameCount() - 1);
                    this.stageSprite = game.sprites[137];
                }
                break;

            case 4:
                this.holdTime = 0;
                this.fireHeld = false;
                // Goal is 10000 ms spent inside the safe band, matching the cap on progress in
                // update.
                this.goal = 10000;
                // The cursor starts at the lower edge of the band and the gauge at its middle.
                this.aimPos = 38000;
                this.gauge = 50000;
                this.seed = GameScreen.nextRandom(60000);
                this.charging = true;
                this.barRects = new int[2][4];
                this.loadTrack(game.sprites[145], this.barRects, false);
                this.effectSprite = game.sprites[146];
                break;
        }
    }

    /**
     * Maps the raw key to a game action, then only sets or clears flags; update acts on them on
     * the next frame. Action 0 marks a press and 1 a release.
     */
    public final void onKey(int keyCode, int action)
    {
        int keyEvent = Strings.keyAction(keyCode);

        switch (this.mode)
        {
            case 0:
            case 1:
                // Toggles between rotating (8) and moving (7). Presses during phase 9, the
                // countdown (98) and outside play are ignored.
                if (this.phase > 6 && this.phase < 9 && action == 0 && keyEvent == 53)
                {
                    if (this.phase == 7)
                    {
                        this.phase = 8;
                        if (this.mode == 0)
                        {
                            // Clears every hit flag so targets hit during the previous run can be
                            // hit again on the next run.
                            this.clearColumn(3);
                        }
                    }
                    else
                    {
                        this.phase = 7;
                    }
                }
                break;

            case 2:
            case 4:
                // These modes react to holding the key, so both press and release are tracked.
                if (keyEvent == 53)
                {
                    if (action == 0)
                    {
                        this.fireHeld = true;
                    }
                    else if (action == 1)
                    {
                        this.fireHeld = false;
                    }
                }
                break;

            case 3:
                // Only presses count; update clears the flag every frame, so each press fires at
                // most one shot.
                if (action == 0 && keyEvent == 53)
                {
                    this.fireHeld = true;
                }
                break;

            case 5:
                // 52 and 54 set separate flags that update compares with the icon kind, 0 for 52
                // and 1 for 54.
                if (action == 0)
                {
                    if (keyEvent == 52)
                    {
                        this.leftPressed = true;
                    }
                    else if (keyEvent == 54)
                    {
                        this.rightPressed = true;
                    }
                }
                break;
        }
    }

    /**
     * Advances the current phase by one capped tick and runs the active mode's rules; paint draws
     * the state left here.
     */
    public final void update(int deltaTime)
    {
        // Cap the frame delta at 100 ms
        int tick = Math.min(100, deltaTime);
        this.fadeTime += tick;

        // Update effect sprite animation
        if (this.effectSprite != null)
        {
            this.effectSprite.update(tick);
            // In modes 0 and 1 the effect is a one-shot pickup; other modes keep drawing theirs as
            // a loop.
            if (this.mode == 0 || this.mode == 1)
            {
                if (this.effectSprite.isDone())
                {
                    this.effectSprite = null;
                }
            }
        }

        // First visit of this mode: show its dialog once
        if (game.flags[this.mode] == 0)
        {
            this.savedPhase = this.phase;
            game.flags[this.mode] = 1;
            this.phase = 99;
            // Indexed by mode, so it needs one entry for each of the six modes.
            int[] helpTextIds = {262158, 262159, 262160, 262161, 262162, 262163};
            // The dialog is sized to four-fifths of the screen in each direction.
            game.openDialog(null, helpTextIds[this.mode], null, null, -1, null, null,
                    4 * game.screenWidth / 5, 4 * game.screenHeight / 5, 4);
            game.updateSoftKeys();
            return;
        }

        // Phase 98: wait for the countdown
        if (this.phase == 98)
        {
            this.countdown -= tick;

            // Holds the mode 0 pointer still and facing its start angle until play begins.
            if (this.mode == 0)
            {
                this.trackSprite.setFrame(0);
                this.angleTicks = 0;
                this.angle = 0;
            }

            if (this.countdown <= 0)
            {
                // Modes 0 and 1 start by rotating (8); the other modes start in 7.
                if (this.mode == 0 || this.mode == 1)
                {
                    this.phase = 8;
                }
                else
                {
                    this.phase = 7;
                }
            }
            return;
        }

        // Phase 99: dialog is showing, wait
        if (this.phase == 99)
        {
            // Only the dialog's board advances, so elapsed and the mode timers stay frozen.
            game.board.update(tick);
            return;
        }

        // Phases up to 6: timed phase steps
        if (this.phase <= 6)
        {
            // Every phase at or below 6 waits its delay and then steps down by one. Phase 5 leaves
            // after 800 ms, phase 4 after 1000 ms, phase 2 after 2000 ms.
            this.phaseTimer += tick;

            int delay;
            if (this.phase == 4)
            {
                delay = 1000;
            }
            else if (this.phase == 2)
            {
                delay = 2000;
            }
            else
            {
                delay = 800;
            }

            if (this.phaseTimer > delay)
            {
                this.phaseTimer = 0;
                if (this.phase == 4) this.phase = 3;
                else if (this.phase == 2) this.phase = 1;
                else this.phase--;
            }
            return;
        }

        // Gameplay phase
        this.elapsed += tick;

        switch (this.mode)
        {
            default:
                break;

            case 0:
            case 1:
                // Alert timer
                this.alertTimer -= tick;
                if (this.alertTimer < 0) this.alertLevel = 0;

                // Check end condition
                if (this.mode == 0)
                {
                    // 11000 ms is the same limit that paint shows on the mode 0 timer bar.
                    if (this.elapsed >= 11000)
                    {
                        this.phase = 5;
                    }
                }
                else
                {
                    // With the first spawn counted in enterMode, the round ends once five more
                    // targets have spawned, whether they were collected or timed out.
                    if (this.spawnCount > 5)
                    {
                        this.phase = 5;
                    }
                    // Update target animation
                    this.targetSprite.update(tick);
                    // The respawn timer pauses during the pickup animation. When it runs out the
                    // target is moved and the alert frame shows for 2 s.
                    if (this.phase != 9)
                    {
                        this.spawnDelay -= tick;
                        if (this.spawnDelay < 0)
                        {
                            this.alertTimer = 2000;
                            this.alertLevel = 2;
                            this.spawnTarget();
                        }
                    }
                }

                // Pointer rotates
                if (this.phase == 8)
                {
                    // Wraps every 1200 ms, so the pointer keeps turning at the same speed.
                    this.angleTicks = (this.angleTicks + tick) % 1200;

                    if (this.mode == 0)
                    {
                        // Calculate which track frame to show
                        int frame = (this.angleTicks + (this.frameTime >> 1)) / this.frameTime;
                        if (frame >= this.trackSprite.getFrameCount()) frame = 0;
                        this.trackSprite.setFrame(frame);
                    }

                    // One full turn every 1200 ms
                    this.angle = 360 * this.angleTicks / 1200;
                }
                else if (this.phase == 7)
                {
                    // End the round once every target is gone
                    boolean allCollected = true;
                    // In mode 1 a collected target is respawned at once, so this only ends mode 0.
                    for (int i = 0; i < this.targets.length; i++)
                    {
                        if (this.targets[i][0] >= 0)
                        {
                            allCollected = false;
                            break;
                        }
                    }
                    if (allCollected) this.phase = 5;

                    int oldX = this.posX;

                    // Move along the current direction
                    this.posX += GameScreen.sinFixed(this.angle + 90) * (tick * 50) / 10000;
                    this.posY += GameScreen.sinFixed(this.angle) * (tick * 50) / 10000;

                    boolean hitEdge = false;
                    // Half the pointer width in width units. Example: 30 px on 240 px gives 12500
                    // / 2 = 6250, which keeps the whole pointer on screen.
                    int halfPointer = this.trackSprite.getWidth() * 100000 / game.screenWidth >> 1;
                    // Screen height in width units, for example 320 px tall by 240 px wide gives
                    // 133333.
                    int screenH = 100000 * game.screenHeight / game.screenWidth;
                    int minX = -50000 + halfPointer;
                    int maxX = 50000 - halfPointer;
                    int minY = this.cameraY - (screenH >> 1) + halfPointer;
                    int maxY = this.cameraY + (screenH >> 1) - halfPointer;

                    // Screen position of the pointer tip
                    int px = this.posX * game.screenWidth / 100000 + (game.screenWidth >> 1) - this.playerSprite.getWidth() / 2;
                    // The tip is three-quarters of the pointer width ahead along the heading, the
                    // same spot where paint draws the direction marker.
                    int tipDist = this.trackSprite.getWidth() * 3 / 4;
                    int tipOffsetX = GameScreen.sinFixed(this.angle + 90) * tipDist / 10000;
                    int tipX = px + tipOffsetX;

                    // If the tip reaches the left sixtieth of the screen, x is put back one unit
                    // right of where the step began.
                    if (tipX < game.screenWidth / 60) // tip near the left screen edge
                    {
                        hitEdge = true;
                        this.posX = oldX + 1;
                    }

                    if (this.posX < minX)
                    {
                        this.posX = minX;
                        hitEdge = true;
                    }
                    else if (this.posX > maxX)
                    {
                        this.posX = maxX;
                        hitEdge = true;
                    }

                    if (this.posY < minY)
                    {
                        this.posY = minY;
                        hitEdge = true;
                    }
                    else if (this.posY > maxY)
                    {
                        this.posY = maxY;
                        hitEdge = true;
                    }

                    // Touching any wall ends the run and returns to rotating, with hit marks
                    // cleared, unless every target is gone and the round has ended.
                    if (hitEdge && !allCollected)
                    {
                        this.phase = 8;
                        this.clearColumn(3);
                    }

                    // Check collisions with targets
                    for (int j = 0; j < this.targets.length; j++)
                    {
                        // Skips targets that are gone and those already hit during this run, so
                        // each target can be hit at most once per run.
                        if (this.targets[j][0] < 0 || this.targets[j][3] >= 0)
                        {
                            continue; // skip ended/collected item
                        }

                        int kind = this.targets[j][0];

                        // Target collision rectangle
                        int tx = this.targets[j][1] + this.targetSlots[kind][0];
                        int ty = this.targets[j][2] + this.targetSlots[kind][1];
                        int tw = this.targetSlots[kind][2];
                        int th = this.targetSlots[kind][3];

                        // Pointer collision rectangle
                        int trackFrame = this.trackSprite.getFrame();
                        int bx = this.posX + this.trackPoints[trackFrame][0];
                        int by = this.posY + this.trackPoints[trackFrame][1];
                        int bw = this.trackPoints[trackFrame][2];
                        int bh = this.trackPoints[trackFrame][3];

                        // Rectangle overlap check
                        if (bx + bw > tx && bx < tx + tw && by + bh > ty && by < ty + th)
                        {
                            // Takes one hit off the target, marks it hit for this run and starts
                            // the pickup phase. Example: a kind 2 target goes 2, 1, 0, -1 and is
                            // gone on its third hit.
                            this.targets[j][0]--;
                            this.targets[j][3] = 1;
                            this.phase = 9;
                            this.spinTime = 0;

                            if (this.targets[j][0] < 0)
                            {
                                this.alertTimer = 2000;
                                this.alertLevel = 1;
                                this.progress++;
                                // Converted to pixels relative to the field origin, where paint
                                // draws the effect.
                                this.popX = this.targets[j][1] * game.screenWidth / 100000;
                                this.popY = this.targets[j][2] * game.screenWidth / 100000;

                                if (this.mode == 0)
                                {
                                    this.effectSprite = game.sprites[105];
                                }
                                else
                                {
                                    this.effectSprite = game.sprites[136];
                                }

                                this.effectSprite.setFrame(0);

                                if (this.mode == 1)
                                {
                                    // Mode 1 moves its single target at once, which also restarts
                                    // the 4000 ms respawn timer.
                                    this.spawnTarget();
                                }
                            }
                        }
                    }
                }
                else if (this.phase == 9)
                {
                    // collected item and showing pick up animation
                    if (this.mode == 0)
                    {
                        this.spinTime += tick;
                        if (this.spinTime >= 360)
                        {
                            this.phase = 7;
                        }
                        return;
                    }
                    this.trackSprite.update(tick);
                    if (this.trackSprite.isDone())
                    {
                        this.phase = 7;
                        this.trackSprite.setFrame(0);
                    }
                    return;
                }
                break;

            case 2:
            {
                // Current target zone on the bar
                int zoneStart = 0;
                // Zone widths are on a scale where 150 is the whole bar; the widths of earlier
                // zones add up to where this zone starts.
                for (int i = 0; i < this.levelIndex; i++)
                {
                    zoneStart += GameTuning.zoneWidths[i];
                }
                // Example: a start of 30 gives 30 * 100000 / 150 = 20000 units.
                int zoneX = zoneStart * 100000 / 150;
                int zoneW = GameTuning.zoneWidths[this.levelIndex] * 100000 / 150;

                // The last zone stretches to the end of the bar, whatever its listed width.
                if (this.levelIndex == GameTuning.zoneWidths.length - 1)
                {
                    zoneW = 100000 - zoneX;
                }

                this.hitting = false;

                // Both zone edges count as inside.
                if (this.aimPos >= zoneX && this.aimPos <= zoneX + zoneW)
                {
                    // holdTime is not cleared when the cursor leaves the zone, so time inside adds
                    // up across visits until it passes 2000.
                    this.holdTime += tick;
                    if (this.holdTime > 2000) // hold for 2 seconds to clear
                    {
                        this.levelIndex++;
                        this.progress++; // progress bar moves
                        // After the last zone the index stays on it, so paint can still look up
                        // its width, and the round ends.
                        if (this.levelIndex >= GameTuning.zoneWidths.length)
                        {
                            this.levelIndex = GameTuning.zoneWidths.length - 1;
                            this.phase = 5;
                        }
                        this.holdTime = 0;
                    }
                    else
                    {
                        this.hitting = true;
                    }
                }

                // alertTimer holds the time spent out of the zone, which paint tests against 500
                // and 2000.
                if (this.hitting)
                {
                    this.alertTimer = 0;
                }
                else
                {
                    this.alertTimer += tick;
                }

                if (this.elapsed >= 14000)
                {
                    this.phase = 5;
                }

                // Holding moves the cursor toward 0 at 45 units per ms, and releasing lets it move
                // toward 100000 at 65 per ms. With a 100 ms tick that is -4500 or +6500.
                if (this.fireHeld)
                {
                    this.aimPos -= tick * 45; // aim move backward
                    if (this.aimPos < 0) this.aimPos = 0; // end of power meter
                    this.releaseTime = 0;
                }
                else
                {
                    this.aimPos += tick * 65; // aim move forward
                    if (this.aimPos > 100000)
                    {
                        // releaseTime grows only while the cursor is held against the top end.
                        this.releaseTime += tick;
                        this.aimPos = 100000;
                    }
                    else
                    {
                        this.releaseTime = 0;
                    }
                }
                break;
            }

            case 3:
            {
                // Alert timer
                this.alertTimer -= tick;
                if (this.alertTimer < 0) this.alertLevel = 0;

                // Icon width in width units. Example: 32 px on a 240 px screen gives 13333, so
                // halfIcon is 6666.
                int iconW = game.sprites[116].getWidth() * 100000 / game.screenWidth;
                int halfIcon = iconW >> 1;

                // Spawn new icon
                if (this.spawnedCount < 10)
                {
                    game.sprites[142].update(tick);
                    game.sprites[141].update(tick);

                    if (!game.sprites[143].isDone())
                    {
                        game.sprites[143].update(tick);
                    }

                    // A new icon spawns when the ring slot is empty or the newest icon has moved
                    // 60% of a width in from its start. Example: with iconW 13333, icons start at
                    // 106666 and the next spawns once the last passes 92000.
                    if (this.pressSlots[this.slotIndex][0] == -1
                            || this.pressSlots[this.slotIndex][1] < this.slotThreshold)
                    {
                        // New icon; reroll after three repeats of the same kind
                        int kind;
                        // repeatCount is kept between spawns. Each draw that matches the newest
                        // icon's kind raises it, and once it reaches 3 the loop keeps drawing
                        // until a different kind comes up.
                        do
                        {
                            if ((kind = GameScreen.nextRandom(3)) == this.pressSlots[this.slotIndex][0])
                            {
                                this.repeatCount++;
                            }
                            else
                            {
                                this.repeatCount = 0;
                            }
                        }
                        while (this.repeatCount >= 3);
                        // Pre-increment, then wrap: slot 14 becomes 15 % 15 = 0, so the oldest
                        // slot is reused.
                        this.slotIndex = ++this.slotIndex % this.pressSlots.length;
                        this.pressSlots[this.slotIndex][0] = kind;
                        this.pressSlots[this.slotIndex][1] = 100000 + halfIcon;
                        this.pressSlots[this.slotIndex][2] = 0;
                        this.slotThreshold = 100000 - ((iconW * 60) / 100);
                    }

                    // Player hit targets
                    int minDist = 100000;
                    int closest = 0;
                    int center = 50000;
                    for (int i = 0; i < this.pressSlots.length; i++)
                    {
                        if (this.pressSlots[i][0] <= -1) continue;

                        // A positive distance means the icon has moved past the centre to the
                        // left.
                        int dist = center - this.pressSlots[i][1];
                        int abs = Math.abs(dist);
                        if (this.pressSlots[i][2] == 0)
                        {
                            // Auto miss if targets behind player
                            if (dist > (iconW >> 2))
                            {
                                if (this.pressSlots[i][0] == this.targetKind)
                                {
                                    this.pressSlot(i, 1);
                                }
                                else
                                {
                                    this.pressSlots[i][2] = 2; // wrong, too late
                                }
                            }
                        }

                        // Get closest target to center of screen
                        if (abs < minDist)
                        {
                            minDist = abs;
                            closest = i;
                        }
                    }
                    // Only the icon closest to the centre can take a shot, and only while it is
                    // still pending.
                    if (this.pressSlots[closest][2] == 0 && this.fireHeld)
                    {
                        int type = this.pressSlots[closest][0];

                        // A shot within two widths is resolved; it is correct only for the wanted
                        // kind within 70% of a width. Example: with iconW 13333, that is 26666 and
                        // 9333.
                        if (minDist < ((iconW * 200) / 100)) // distance < 200% width
                        {
                            if (type == this.targetKind && minDist < ((iconW * 70) / 100))
                            {
                                this.pressSlot(closest, 2); // correct shoot
                            }
                            else
                            {
                                this.pressSlot(closest, 1); // wrong shoot
                            }
                        }
                    }
                }
                // Cleared every frame, so a held key does not fire again.
                this.fireHeld = false;

                // Scroll targets to the left
                int spd = (tick * 26) + ((tick * 10 * this.spawnedCount) / 10);
                for (int i = 0; i < this.pressSlots.length; i++)
                {
                    if (this.pressSlots[i][0] <= -1) continue;

                    this.pressSlots[i][1] -= spd;
                    // Icons are freed once fully past the left edge. The newest icon is the last
                    // to leave, so its exit ends the round.
                    if (this.pressSlots[i][1] < -iconW)
                    {
                        this.pressSlots[i][0] = -1;
                        if (i == this.slotIndex) this.phase = 5;
                    }
                }

                // Effect animations
                if (this.markerEffect != null)
                {
                    this.markerEffect.update(tick);
                    if (this.markerEffect.isDone()) this.markerEffect = null;
                }
                if (this.slotEffect != null)
                {
                    this.slotEffect.update(tick);
                    if (this.slotEffect.isDone()) this.slotEffect = null;
                }
                break;
            }

            case 4:
                if (this.fireHeld)
                {
                    this.aimPos -= tick * 45;
                    if (this.aimPos < 0) this.aimPos = 0;
                }
                else
                {
                    this.aimPos += tick * 45;
                    if (this.aimPos > 100000) this.aimPos = 100000;
                }

                // Two sine waves over time add up to 150 each per update, not scaled by tick, so
                // the gauge drifts by itself.
                int noise = GameScreen.sinFixed((this.seed + this.elapsed) / 60) * 150 / 10000;
                noise += GameScreen.sinFixed((this.seed + this.elapsed) / 40) * 150 / 10000;
                // The cursor's distance from the middle pushes the gauge. Example: aimPos 38000
                // gives 1000 * 12000 / 50000 = 240, taken off the gauge every update.
                int gravity = 1000 * (50000 - this.aimPos) / 50000;
                int speed = noise - gravity;

                this.gauge += speed;
                if (this.gauge < 0) this.gauge = 0;
                if (this.gauge > 100000) this.gauge = 100000;

                // The safe band is 12% either side of the middle, the same band that paint draws.
                if (this.gauge < 38000 || this.gauge > 62000) // outside the safe zone
                {
                    this.holdTime = 0;
                    this.charging = false;
                }
                else
                {
                    // Each ms inside the band adds one point, capped at the 10000 goal below;
                    // leaving the band only resets holdTime.
                    this.progress += tick; // scale: 10000 points -> 100% progress bar
                    this.holdTime += tick;
                    this.charging = true;
                }

                if (this.progress > 10000) this.progress = 10000;
                if (this.elapsed >= 10000) this.phase = 5; // time is up
                break;

            case 5:
            {
                // Alert timer
                this.alertTimer -= tick;
                if (this.alertTimer < 0) this.alertLevel = 0;

                int iconW = game.sprites[116].getWidth() * 100000 / game.screenWidth;

                // Spawn new icon
                if (this.spawnedCount < 15)
                {
                    if (this.pressSlots[this.slotIndex][0] == -1 || this.pressSlots[this.slotIndex][1] < this.slotThreshold)
                    {
                        this.slotIndex = ++this.slotIndex % this.pressSlots.length;
                        // Kind 0 or 1, answered with the 52 or 54 key.
                        this.pressSlots[this.slotIndex][0] = GameScreen.nextRandom(2);
                        this.pressSlots[this.slotIndex][1] = 100000 + (iconW >> 1);
                        this.pressSlots[this.slotIndex][2] = 0;
                        // The next spawn waits for a random gap between 10% and 90% of an icon
                        // width.
                        this.slotThreshold = 100000 - (10 * iconW) / 100 - GameScreen.nextRandom((iconW * 80) / 100);
                        this.spawnedCount++;
                    }
                }

                // Player hit targets
                int minDist = 100000;
                int closest = 0;
                // The hit point is a fifth of the way across the screen, where paint draws the
                // empty marker.
                int center = 20000;

                for (int i = 0; i < this.pressSlots.length; i++)
                {
                    if (this.pressSlots[i][0] <= -1) continue;

                    int dist = center - this.pressSlots[i][1];
                    int abs = Math.abs(dist);
                    if (this.pressSlots[i][2] == 0)
                    {
                        // Auto miss if targets behind player
                        if (dist > (iconW >> 2))
                        {
                            // An icon that passes the hit point unanswered counts as a miss.
                            this.pressSlot(i, 1);
                        }
                    }

                    // Get closest target to center of screen
                    if (abs < minDist)
                    {
                        minDist = abs;
                        closest = i;
                    }
                }

                if (this.pressSlots[closest][2] == 0 && (this.leftPressed || this.rightPressed))
                {
                    int type = this.pressSlots[closest][0];
                    // && binds tighter than ||, so this reads (left and kind 0) or (right and kind
                    // 1).
                    boolean correct = (this.leftPressed && type == 0) || (this.rightPressed) && type == 1;

                    // Windows are 30% for perfect, 60% for good and 200% for a wrong or badly
                    // timed press; presses farther out are ignored. Example: with iconW 13333,
                    // that is 4000, 8000 and 26666.
                    if (correct && minDist < ((iconW * 30) / 100)) // distance < 30% width
                    {
                        this.pressSlot(closest, 3); // perfect correct shoot
                    }
                    else if (correct && minDist < ((iconW * 60) / 100)) // distance < 60% width
                    {
                        this.pressSlot(closest, 2); // correct shoot
                    }
                    else if (minDist < ((iconW * 200) / 100)) // distance < 200% width
                    {
                        this.pressSlot(closest, 1); // wrong or badly timed shoot
                    }
                }
                this.leftPressed = false;
                this.rightPressed = false;

                // Scroll targets to the left
                int spd = game.sprites[116].getWidth() * 176 / 24 * (tick << 5) / game.screenWidth;

                for (int i = 0; i < this.pressSlots.length; i++)
                {
                    if (this.pressSlots[i][0] <= -1) continue;

                    this.pressSlots[i][1] -= spd;
                    if (this.pressSlots[i][1] < -iconW)
                    {
                        this.pressSlots[i][0] = -1;
                        if (i == this.slotIndex) this.phase = 5;
                    }
                }

                // Effect animations
                if (this.markerEffect != null)
                {
                    this.markerEffect.update(tick);
                    if (this.markerEffect.isDone()) this.markerEffect = null;
                }
                if (this.slotEffect != null)
                {
                    this.slotEffect.update(tick);
                    if (this.slotEffect.isDone()) this.slotEffect = null;
                }
                break;
            }
        }
    }

    /**
     * Draws the background, then the mode's scene, then the top bars. Mode 3 draws the title last
     * so it sits above its icons.
     */
    public final void paint(Graphics g)
    {
        // Background and floor
        this.drawBackground(g, this.mode, 0);

        // The dialog covers everything, so only the background is drawn.
        if (this.phase == 99)
        {
            // Dialog is on top, dont draw anything behind it
            return;
        }

        // Title of the selected unit
        if (this.mode != 3)
        {
            game.font.drawString(g, game.units[game.selectedSlot].title, game.screenWidth / 2,
                    game.screenHeight - Strings.barHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

        switch (this.mode)
        {
            case 0:
            case 1:
            {
                int sw = game.screenWidth;
                int sh = game.screenHeight;
                int sx = 0;
                int sy = 0;
                int centerX = (sx * sw / 100000) + (sw >> 1);
                // Field centre in pixels; cameraY is in width units, so it is scaled by the screen
                // width like every other coordinate.
                int fieldY = ((sy - this.cameraY) * sw / 100000) + (sh >> 1);
                // The field is a third of the screen width, 80 px on a 240 px screen, and square.
                int rectW = 33333 * sw / 100000;
                int rectH = rectW;
                int rectX = -(rectW >> 1);
                int rectY = -(rectH >> 1);

                // Field colour
                if (this.mode == 0)
                {
                    g.setColor(15717293);
                }
                else
                {
                    g.setColor(0xFFFFFF);
                }
                int quarterW = this.playerSprite.getWidth() / 4;
                int playerX = sw - this.playerSprite.getWidth() + quarterW;
                int playerY = fieldY + rectY + rectH;
                // The field shifts left by half the player width; the pointer position uses the
                // same shift, so both share one frame of reference.
                int fieldX = centerX - quarterW * 2;

                // Player
                this.playerSprite.setFrame(0);
                this.playerSprite.draw(g, playerX, playerY);

                // Frame 2 is the success overlay and frame 1 the alert overlay, drawn over base
                // frame 0.
                if (this.alertLevel == 1 || (this.phase == 2 && this.progress == this.goal))
                {
                    this.playerSprite.setFrame(2);
                    this.playerSprite.draw(g, playerX, playerY);
                }
                else if (this.alertLevel == 2)
                {
                    this.playerSprite.setFrame(1);
                    this.playerSprite.draw(g, playerX, playerY);
                }
                this.playerSprite.setFrame(0);
                this.drawHints(g, this.playerSprite, playerX, playerY, true, true);

                // Field
                int fieldPad = this.targetSprite.getWidth() / 2;
                g.fillRect(fieldX + rectX - fieldPad, fieldY + rectY - fieldPad,
                        rectW + (fieldPad << 1), rectH + (fieldPad << 1));

                // Target icons
                if (this.mode != 0 && (this.spawnCount > 5 || this.phase == 6))
                {
                    // all targets collected, stop drawing
                }
                else
                {
                    for (int i = 0; i < this.targets.length; i++)
                    {
                        if (this.targets[i][0] >= 0)
                        {
                            int ex = fieldX + (this.targets[i][1] * game.screenWidth / 100000);
                            int ey = fieldY + (this.targets[i][2] * game.screenWidth / 100000);

                            if (this.mode == 0)
                            {
                                // In mode 0 the frame is the hits left, so the image changes as a
                                // target is hit.
                                this.targetSprite.setFrame(this.targets[i][0]);
                            }
                            this.targetSprite.draw(g, ex, ey);
                        }
                    }
                }

                // Rotating pointer
                if (this.phase > 6)
                {
                    int bounceX = 0;
                    int bounceY = 0;
                    if (this.mode == 0 && this.phase == 9)
                    {
                        // spinTime in degrees runs one sine cycle over 360 ms, pushing the pointer
                        // sideways to its heading. Example: at 90 it is 1500 units out, at 180 it
                        // is back to 0.
                        int bounce = 1500 * GameScreen.sinFixed(this.spinTime) / 10000;
                        bounceX = -GameScreen.sinFixed(this.angle) * bounce / 10000;
                        bounceY = GameScreen.sinFixed(this.angle + 90) * bounce / 10000;
                    }

                    sx = (this.posX + bounceX) * sw / 100000 + (sw >> 1) - quarterW * 2;
                    sy = (((this.posY + bounceY) - this.cameraY) * sw / 100000) + (sh >> 1);

                    // Pointer sprite
                    this.trackSprite.draw(g, sx, sy);

                    int tipDist = this.trackSprite.getWidth() * 3 / 4;
                    int distX = GameScreen.sinFixed(this.angle + 90) * tipDist / 10000;
                    int markerX = sx + distX;
                    int distY = GameScreen.sinFixed(this.angle) * tipDist / 10000;
                    int markerY = sy + distY;

                    // Marks the tip, the point that update tests against the left edge.
                    game.sprites[104].draw(g, markerX, markerY); // direction marker
                }

                // Picking effect
                if (this.effectSprite != null)
                {
                    this.effectSprite.draw(g, fieldX + this.popX, fieldY + this.popY);
                }
                break;
            }

            case 2:
            {
                int sw = game.screenWidth;
                int sh = game.screenHeight;

                Sprite player = game.sprites[147];
                player.setFrame(0);
                // Frame 0 is the base; overlays are drawn on top of it at the same spot.
                player.draw(g, sw / 2, sh / 2);

                // Player effect
                if (this.alertTimer > 2000)
                {
                    player.setFrame(1);
                    player.draw(g, sw / 2, sh / 2);
                }
                else if (this.alertTimer < 500 || this.progress == this.goal)
                {
                    player.setFrame(2);
                    player.draw(g, sw / 2, sh / 2);
                }
                player.setFrame(0);

                // Player hint
                this.drawHints(g, player, sw / 2, sh / 2, true, true);

                // Bar
                int barX = sw / 2;
                int barY = 2 * sh / 3;
                int baseY = barY;
                if (this.phase != 6)
                {
                    game.sprites[151].draw(g, barX, barY);
                }

                // Offsets from the sprite anchor to the inner track, in pixels.
                barX += this.barRects[0][0];
                barY += this.barRects[0][1];
                int barW = this.barRects[0][2];
                int barH = this.barRects[0][3];

                if (this.phase > 6)
                {
                    int zoneX = 0;
                    for (int i = 0; i < this.levelIndex; i++)
                    {
                        zoneX += GameTuning.zoneWidths[i];
                    }
                    // Zone widths scale onto the pixel track. Example: barW 120 and a start of 30
                    // give 30 * 120 / 150 = 24 px.
                    zoneX = zoneX * barW / 150;
                    int zoneW = GameTuning.zoneWidths[this.levelIndex] * barW / 150;

                    if (this.levelIndex == GameTuning.zoneWidths.length - 1)
                    {
                        zoneW = barW - zoneX;
                    }

                    // A black fill, then a fill inset by 1 px on each side, draws the zone with a
                    // border.
                    g.setColor(0); // zone border
                    g.fillRect(barX + zoneX, barY, zoneW, barH);

                    if (this.hitting)
                    {
                        g.setColor(16777215); // on-hit
                    }
                    else
                    {
                        g.setColor(12380790); // target zone
                    }
                    g.fillRect(barX + zoneX + 1, barY, zoneW - 2, barH);

                    // Aim cursor
                    Sprite aim = game.sprites[152];
                    int aimX = barX + barW * this.aimPos / 100000;
                    if (this.hitting)
                    {
                        aim.setFrame(1);
                    }
                    else
                    {
                        aim.setFrame(0);
                    }
                    // The cursor is drawn at the sprite's origin row, not the inner track's y.
                    aim.draw(g, aimX, baseY);

                    // Hit effect
                    if (this.hitting)
                    {
                        this.effectSprite.draw(g, barX + barW * this.aimPos / 100000, barY);
                    }
                }
                break;
            }

            case 3:
            {
                int sw = game.screenWidth;
                int sh = game.screenHeight;
                // Frame 0 is the base; frame 1 shows for alerts, frame 2 for success or a reached
                // goal.
                this.stageSprite.setFrame(0);
                this.stageSprite.draw(g, sw >> 1, 2 * sh / 3);

                // Player effect
                if (this.alertLevel == 2)
                {
                    this.stageSprite.setFrame(1);
                    this.stageSprite.draw(g, sw >> 1, 2 * sh / 3);
                }
                else if (this.alertLevel == 1 || this.progress == this.goal)
                {
                    this.stageSprite.setFrame(2);
                    this.stageSprite.draw(g, sw >> 1, 2 * sh / 3);
                }
                this.stageSprite.setFrame(0);

                // Player hint
                this.drawHints(g, this.stageSprite, sw >> 1, 2 * sh / 3, true, true);

                // Target icons
                if (this.phase > 6)
                {
                    int sx = sw >> 1;
                    int sy = sh / 4;

                    // Empty marker at the centre
                    if (this.spawnedCount < 10)
                    {
                        this.drawTarget(g, sx, sy, -1, false, false);
                    }
                    for (int i = 0; i < this.pressSlots.length; i++)
                    {
                        if (this.pressSlots[i][0] > -1)
                        {
                            int iconX = this.pressSlots[i][1] * sw / 100000;
                            // Only the slot last resolved, and only while its effect is still
                            // playing, is highlighted.
                            boolean highlighted = this.slotEffect != null && this.selectedSlot == i;
                            this.drawTarget(g, iconX, sy, this.pressSlots[i][0], this.pressSlots[i][2] == 1, highlighted);

                            if (highlighted)
                            {
                                this.slotEffect.draw(g, iconX, sy);
                            }
                        }
                    }

                    // Effect at the centre
                    if (this.markerEffect != null)
                    {
                        this.markerEffect.draw(g, sx, sy);
                    }

                    // Current target icon
                    if (this.spawnedCount < 10)
                    {
                        // The wanted kind is shown four-thirds of an icon height below the marker.
                        int ey = sy + (game.sprites[116].getHeight() << 2) / 3;
                        Sprite hand = game.sprites[142];
                        int handDist = hand.getWidth() * 7 / 4;

                        int handOffset;
                        // Sides alternate with each resolved icon: even counts draw sprite 142 to
                        // the right, odd counts sprite 141 to the left, and sprite 143 plays on
                        // the opposite side.
                        if (this.spawnedCount % 2 == 0)
                        {
                            handOffset = handDist;
                        }
                        else
                        {
                            handOffset = -handDist;
                            hand = game.sprites[141];
                        }

                        if (!game.sprites[143].isDone())
                        {
                            game.sprites[143].draw(g, sx - handOffset, ey);
                        }
                        hand.draw(g, sx + handOffset, ey);
                        this.drawTarget(g, sx + handOffset, ey, this.targetKind, false, false);
                    }
                }
                break;
            }

            case 4:
            {
                int scrW = game.screenWidth;
                int scrH = game.screenHeight;

                Sprite player = game.sprites[144];
                player.setFrame(0);
                player.draw(g, scrW >> 1, scrH >> 1);

                // Player effect
                if ((this.charging && this.holdTime > 2000) || this.progress == this.goal)
                {
                    player.setFrame(2);
                    player.draw(g, scrW >> 1, scrH >> 1);
                }
                else if (!this.charging)
                {
                    player.setFrame(1);
                    player.draw(g, scrW >> 1, scrH >> 1);
                }
                player.setFrame(0);

                // Player hint
                this.drawHints(g, player, scrW >> 1, scrH >> 1, true, true);

                // Gauge
                Sprite gaugeSprite = game.sprites[145];
                int gx = scrW * 11 / 13;
                int gy = scrH / 5;
                int barX = gx + this.barRects[0][0];
                int barY = gy + this.barRects[0][1];
                int gw = this.barRects[0][2];
                int gh = this.barRects[0][3];

                if (this.phase == 6)
                {
                    // Skip drawing
                }
                else
                {
                    // Gauge background
                    g.setColor(8554885);
                    g.fillRect(barX, barY, gw, gh);

                    // The band covers 12% of the gauge height either side of centre. Example: gh
                    // 100 gives ry = barY + 38 and rh = 24, matching 38000 to 62000.
                    int band = gh * 12000 / 100000;
                    int ry = barY + (gh >> 1) - band;
                    int rh = band << 1;
                    g.setColor(15790320);
                    g.fillRect(barX, ry, gw, rh);

                    // The colour runs from the first stop when the gauge is full to the last when
                    // it is empty. Example: a gauge of 50000 gives 350, which blends stops 3 and 4
                    // at 50.
                    int colorIndex = (gaugeColors.length - 1) * 100 * (100000 - this.gauge) / 100000;

                    // Keeps the index below 700 so that the +1 stop below stays inside the table.
                    colorIndex = Math.min(colorIndex, (gaugeColors.length - 1) * 100 - 1);
                    int fromColor = gaugeColors[colorIndex / 100];
                    int toColor = gaugeColors[colorIndex / 100 + 1];
                    int alpha = colorIndex % 100;
                    // Each channel is blended separately and masked back into its own byte.
                    // Example: alpha 50 gives the halfway value of each channel.
                    int blended = (fromColor & 0xFF0000) + ((toColor & 0xFF0000) - (fromColor & 0xFF0000)) * alpha / 100 & 0xFF0000 | (fromColor & 0xFF00) + ((toColor & 0xFF00) - (fromColor & 0xFF00)) * alpha / 100 & 0xFF00 | (fromColor & 0xFF) + ((toColor & 0xFF) - (fromColor & 0xFF)) * alpha / 100 & 0xFF;
                    g.setColor(blended);
                    g.fillRect(gx + this.barRects[1][0], gy + this.barRects[1][1], this.barRects[1][2], this.barRects[1][3]);

                    // Fills from the bottom a height proportional to 100000 minus gauge. Example:
                    // gauge 25000 with gh 100 fills the bottom 75 px.
                    int ySlider = gh * (100000 - this.gauge) / 100000;
                    g.fillRect(barX, barY + gh - ySlider, gw, ySlider);
                    g.setColor(0);
                    // One-pixel black lines mark the band edges.
                    g.fillRect(barX, ry, gw, 1);
                    g.fillRect(barX, ry + rh, gw, 1);
                    gaugeSprite.setFrame(0);
                    gaugeSprite.draw(g, gx, gy);
                }

                // Gauge aim
                if (this.phase > 6)
                {
                    // Cursor y runs downward from the top of the gauge as aimPos grows.
                    int cursorY = barY + (gh * this.aimPos / 100000);
                    gaugeSprite.setFrame(1);
                    gaugeSprite.draw(g, barX, cursorY);

                    if (this.charging)
                    {
                        this.effectSprite.draw(g, barX + (gw >> 1), barY + (gh >> 1));
                    }
                }
                break;
            }

            case 5:
            {
                int sw = game.screenWidth;
                int sh = game.screenHeight;
                this.bannerSprite.setFrame(0);
                this.bannerSprite.draw(g, sw >> 1, 2 * sh / 3);

                // Player effect
                if (this.alertLevel == 2)
                {
                    this.bannerSprite.setFrame(1);
                    this.bannerSprite.draw(g, sw >> 1, 2 * sh / 3);
                }
                else if (this.alertLevel == 1 || this.progress == this.goal)
                {
                    this.bannerSprite.setFrame(2);
                    this.bannerSprite.draw(g, sw >> 1, 2 * sh / 3);
                }
                this.bannerSprite.setFrame(0);

                // Player hint
                this.drawHints(g, this.bannerSprite, sw >> 1, 2 * sh / 3, true, true);

                // Banner and targets
                if (this.phase > 6)
                {
                    int iconW = game.sprites[116].getWidth();

                    // The banner sways over time, with an amplitude of half an icon width.
                    int swayPhase = this.elapsed / 20;
                    int cx = sw / 5;
                    int cy = sh / 6 + GameScreen.sinFixed(swayPhase) * (iconW >> 1) / 10000;

                    // Banner
                    g.setColor(14409681);

                    int start = 0, prevY = 0;
                    int amplitude = iconW >> 2;
                    int yOffset = this.elapsed / 5;
                    for (int i = 0; i <= sw; i++)
                    {
                        int sinVal = GameScreen.sinFixed(i * 3 / 2 + yOffset);
                        int y = cy + sinVal * amplitude / 10000;

                        // Draw horizontal segment when y changes or reaches end
                        if (y != prevY || i == sw)
                        {
                            if (i > 0)
                            {
                                int end = i - 1;

                                for (int k = 0; k < 6; k++)
                                {
                                    g.drawLine(start, prevY + k * 6, end, prevY + k * 6);
                                }
                            }
                            start = i;
                            prevY = y;
                        }
                    }

                    int bobPhase = this.elapsed / 6;
                    // The empty marker sits 15 px below the banner at the hit point and bobs on a
                    // second wave.
                    int ballY = cy + GameScreen.sinFixed(cx * 3 / 2 + yOffset) * amplitude / 10000 + 15; // below banner
                    ballY += GameScreen.sinFixed(cx * 3 + bobPhase) * amplitude / 10000;

                    this.drawTarget(g, cx, ballY, -1, false, false);

                    for (int i = 0; i < this.pressSlots.length; i++)
                    {
                        if (this.pressSlots[i][0] > -1)
                        {
                            int x = this.pressSlots[i][1] * sw / 100000;
                            // Each icon follows the same banner and bob waves at its own x, so
                            // icons ride the banner.
                            int sinVal = GameScreen.sinFixed(x * 3 / 2 + yOffset);
                            int y = cy + sinVal * amplitude / 10000 + 15;

                            y += GameScreen.sinFixed(x * 3 + bobPhase) * amplitude / 10000;
                            boolean highlighted = this.slotEffect != null && this.selectedSlot == i;
                            this.drawTarget(g, x, y, this.pressSlots[i][0], this.pressSlots[i][2] == 1, highlighted);

                            if (highlighted)
                            {
                                this.slotEffect.draw(g, x, y);
                            }
                        }
                    }

                    // Effect at the empty marker
                    if (this.markerEffect != null)
                    {
                        this.markerEffect.draw(g, cx, ballY);
                    }
                }
                break;
            }
        }

        // Top bar rendering
        if (this.phase != 6)
        {
            int sw = game.screenWidth;
            int sh = game.screenHeight;

            int sx = sw >> 1;
            int sy = sh / 20;
            int alpha = 0;

            // alpha is 0 during play, rises with phaseTimer during phase 2 and stays at 2000 after
            // it, moving progress from the top bar into the energy bar.
            if (this.phase == 2)
            {
                alpha = this.phaseTimer;
            }
            else if (this.phase < 2)
            {
                alpha = 2000;
            }

            int actualProgress = this.progress * 10;
            int maxTarget = this.goal * 10;

            // The shown progress shrinks as alpha grows. Example: alpha 1000 shows half.
            this.drawBar(g, modeIcons[this.mode],
                    (actualProgress * (2000 - alpha)) / 2000,
                    maxTarget, sx, sy);

            int iconY = sy + this.game.sprites[124].getHeight();
            int xOffset = 0;

            // The timed modes show a second row with the time left, which slides off to the right
            // during phase 4.
            if ((this.mode == 0 || this.mode == 2 || this.mode == 4) && this.phase > 3)
            {
                if (this.phase == 4)
                {
                    xOffset = sw * this.phaseTimer / 1000;
                }

                int timeLimit = 11000;
                if (this.mode == 2)
                {
                    timeLimit = 14000;
                }
                else if (this.mode == 4)
                {
                    timeLimit = 10000;
                }

                this.drawBar(g, 1, timeLimit - this.elapsed, timeLimit, sx + xOffset, iconY);
            }

            if (this.phase < 5)
            {
                if (this.phase == 4)
                {
                    // The energy bar shares that row and slides in from the left over the same
                    // second: xOffset goes from -sw at 0 ms to 0 at 1000 ms.
                    xOffset = -((sw * (1000 - this.phaseTimer)) / 1000);
                }

                int energy = game.units[game.selectedSlot].needs[4];
                if (game.autoPlay)
                {
                    energy = 0;
                }

                int maxEnergy = 70000;
                // Adds up to 70000 to the unit's energy, in proportion to the goal fraction
                // reached and the transfer alpha. Example: a full goal with alpha 2000 adds 70000.
                this.drawBar(g, 0, (int) (energy + maxEnergy * (long) this.progress / this.goal * alpha / 2000L), 100000, sx + xOffset, iconY);
            }
        }

        // In mode 3 the title is drawn on top
        if (this.mode == 3)
        {
            game.font.drawString(g, game.units[game.selectedSlot].title, game.screenWidth / 2,
                    game.screenHeight - Strings.barHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Column 0 set to -1 marks every row as gone; column 3 set to -1 clears the hit flags.
     */
    private void clearColumn(int column)
    {
        for (int i = 0; i < this.targets.length; i++)
        {
            this.targets[i][column] = -1;
        }
    }

    /**
     * Moves the single mode 1 target in row 0 to a random spot, restarts its 4000 ms timer and
     * counts the spawn toward the round limit.
     */
    private void spawnTarget()
    {
        int spread = 33333;
        this.targets[0][0] = 0;
        this.targets[0][1] = -(spread >> 1) + GameScreen.nextRandom(spread);
        this.targets[0][2] = -(spread >> 1) + GameScreen.nextRandom(spread);
        this.targets[0][3] = -1; // -1 means the target has not been hit yet

        this.spawnDelay = 4000;
        this.spawnCount++;
    }

    /**
     * Frame data holds an entry count followed by records of five shorts: kind, x, y, w and h.
     * Only kind 0 records are kept, in frame order, so data needs one row per kind 0 record across
     * all frames. toUnits converts pixels to width units, for example 24 px on a 240 px screen
     * becomes 10000.
     */
    private void loadTrack(Sprite sprite, int[][] data, boolean toUnits)
    {
        // dataIndex runs across all frames, so rows are filled in frame order.
        int dataIndex = 0;

        for (int frame = 0; frame < sprite.getFrameCount(); frame++)
        {
            sprite.setFrame(frame);
            short[] frameData = sprite.getFrameData();
            // Entry count first, then records of five shorts: kind, x, y, w, h
            for (int i = sprite.getDataOffset() + 1; i < sprite.getDataOffset() + 1 + frameData[sprite.getDataOffset()] * 5; i += 5)
            {
                if (frameData[i] == 0)
                {
                    data[dataIndex][0] = frameData[i + 1];
                    data[dataIndex][1] = frameData[i + 2];
                    data[dataIndex][2] = frameData[i + 3];
                    data[dataIndex][3] = frameData[i + 4];

                    if (toUnits)
                    {
                        // Each value becomes width units. Example: 24 px on a 240 px screen
                        // becomes 10000.
                        data[dataIndex][0] = data[dataIndex][0] * 100000 / game.screenWidth;
                        data[dataIndex][1] = data[dataIndex][1] * 100000 / game.screenWidth;
                        data[dataIndex][2] = data[dataIndex][2] * 100000 / game.screenWidth;
                        data[dataIndex][3] = data[dataIndex][3] * 100000 / game.screenWidth;
                    }
                    dataIndex++;
                }
            }
        }
    }

    /**
     * Resolves one icon and starts its effects. In mode 5, state 1 is a miss, 2 adds 7 and 3 adds
     * 10; in mode 3, state 2 adds 1 and anything else is a miss, and a new wanted kind is picked.
     */
    private void pressSlot(int slot, int state)
    {
        if (this.mode == 5)
        {
            if (state == 1)
            {
                // Miss
                this.slotEffect = game.sprites[117];
                // Misses add to missStreak, and any hit resets it to zero.
                this.missStreak++;
                this.alertLevel = 2;
                this.alertTimer = 1000;
            }
            else
            {
                // Hit (2 or 3)
                if (state == 3)
                {
                    // Perfect hit
                    this.markerEffect = game.sprites[121];
                    this.slotEffect = game.sprites[119];
                    this.progress += 10;
                    this.alertLevel = 1;
                    this.alertTimer = 1000;
                }
                else
                {
                    // Good hit
                    this.markerEffect = game.sprites[120];
                    this.slotEffect = game.sprites[118];
                    // A good hit leaves alertLevel unchanged, so only perfect hits show the
                    // success frame.
                    this.progress += 7;
                }
                this.missStreak = 0;
                this.markerEffect.setFrame(0);
            }
        }
        else
        {
            if (state == 2)
            {
                // Correct hit
                this.progress++;
                this.alertLevel = 1;
                this.alertTimer = 1000;
                this.slotEffect = game.sprites[119];
                this.markerEffect = game.sprites[121];
                this.markerEffect.setFrame(0);
            }
            else
            {
                // Wrong or missed
                this.alertLevel = 2;
                this.alertTimer = 1000;
                this.slotEffect = game.sprites[117];
            }
            // Rewinds sprite 143 so its animation plays after each press, while update and paint
            // only run it until isDone.
            game.sprites[143].setFrame(0);
            this.targetKind = GameScreen.nextRandom(3);
            this.spawnedCount++;
        }
        // Every branch above sets slotEffect, so it is never null here.
        this.slotEffect.setFrame(0);
        this.pressSlots[slot][2] = state;
        this.selectedSlot = slot;
    }

    /**
     * Draws one icon: frame 6 for the empty marker, frame 4 for a miss, otherwise the frameMap
     * entry, with a kind symbol drawn on top for real kinds.
     */
    private void drawTarget(Graphics g, int x, int y, int kind, boolean missed, boolean highlighted)
    {
        Sprite sprite = game.sprites[116];
        if (kind < 0)
        {
            sprite.setFrame(6); // empty
        }
        else if (missed)
        {
            sprite.setFrame(4);
        }
        else
        {
            // Two frames per kind, plain and highlighted, so frameMap needs 2 entries for each kind.
            int frame = kind << 1;
            if (highlighted) ++frame;
            sprite.setFrame(frameMap[frame]);
        }
        sprite.draw(g, x, y);

        if (kind < 0)
        {
            return;
        }

        // Symbol for the target kind
        if (this.mode == 3)
        {
            Sprite hintSprite = game.sprites[140];
            hintSprite.setFrame(kind);
            hintSprite.draw(g, x, y);
        }
        else
        {
            Sprite hintSprite = game.sprites[122];
            if (kind == 0)
            {
                hintSprite.setFrame(0);
                hintSprite.draw(g, x, y);
            }
            else
            {
                hintSprite.setFrame(1);
                hintSprite.draw(g, x, y);
            }
        }
    }

    /**
     * Draws the bar icon, the empty meter, then the filled meter clipped to value/max of its
     * width. The clip is reset to the full screen afterwards so later drawing is not cut.
     */
    private void drawBar(Graphics g, int barIndex, int value, int max, int x, int y)
    {
        Sprite sprite = game.sprites[124];
        // The fill frame depends on how full the bar is: at least two-thirds gives frame 1, at
        // least a third gives 2, below that 3. Example: 50 of 100 gives 150 / 100 = 1, so frame 2.
        int barLevel = 3 - Math.min(value * 3 / max, 2);
        sprite.setFrame(barIndex);
        sprite.draw(g, x, y);

        Sprite meter = game.sprites[123];

        meter.setFrame(0);
        meter.draw(g, x, y);

        g.setClip(x - meter.getAnchorX(), y - meter.getAnchorY(), meter.getWidth() * value / max, meter.getHeight());

        meter.setFrame(barLevel);
        meter.draw(g, x, y);

        g.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    /**
     * Shows the unit's last treat and toy icons at the spots that the sprite's frame data marks
     * with record kinds 7 and 8. A value of -1 means none, and autoPlay hides both.
     */
    private void drawHints(Graphics g, Sprite sprite, int x, int y, boolean bl, boolean bl2)
    {
        if (game.autoPlay)
        {
            return;
        }

        Sprite hintIcons = game.sprites[87];
        short[] frameData = sprite.getFrameData();
        int dataIndex = sprite.getDataOffset();
        for (int i = 0; i < frameData[dataIndex]; ++i)
        {
            int recentTreat = game.units[game.selectedSlot].lastTreat;
            if (recentTreat != -1 && frameData[dataIndex + 1 + i * 5] == 7)
            {
                int rx = frameData[dataIndex + 2 + i * 5];
                int ry = frameData[dataIndex + 3 + i * 5];
                hintIcons.setFrame(recentTreat);
                hintIcons.draw(g, x + rx, y + ry);
            }
            int recentToy = game.units[game.selectedSlot].lastToy;
            if (recentToy == -1 || frameData[dataIndex + 1 + i * 5] != 8) continue;
            int rx = frameData[dataIndex + 2 + i * 5];
            int ry = frameData[dataIndex + 3 + i * 5];
            hintIcons.setFrame(recentToy);
            hintIcons.draw(g, x + rx, y + ry);
        }
    }

    /**
     * Fills the screen with a mode colour, then tiles the mode's ground frame from the bottom up,
     * leftward and rightward from the offset centre.
     */
    public final void drawBackground(Graphics g, int mode, int cameraOffset)
    {
        int sw = game.screenWidth;
        int sh = game.screenHeight;

        int sx = 0;
        int sy = 0;
        sx = (sx - cameraOffset) * sw / 100000;
        sx += sw >> 1;
        sy += sh;
        int grassShade1 = 0;
        int grassShade2 = 0;

        switch (mode)
        {
            case 0:
                grassShade1 = 15376262;
                grassShade2 = 15708828;
                break;

            case 1:
                grassShade1 = 10008511;
                grassShade2 = 10342353;
                break;

            case 2:
                grassShade1 = 14671275;
                grassShade2 = 15394472;
                break;

            case 3:
                grassShade1 = 12753589;
                grassShade2 = 14921436;
                break;

            case 4:
                grassShade1 = 11518096;
                grassShade2 = 12570022;
                break;

            case 5:
                grassShade1 = 11386776;
                grassShade2 = 12505767;
                break;

            default:
                break;
        }

        // sy is always sh here, so startY and stepIndex are 0 and the blend returns grassShade1
        // unchanged.
        int midY = sh;
        if (sy > sh)
        {
            midY -= sy - sh;
        }

        int fillHeight = Math.min(sh, sy);
        int startY = Math.max(0, midY - fillHeight);
        int totalSteps = sh;
        int stepIndex = startY;

        long startRed = grassShade1 & 0xFF0000;
        long startGreen = grassShade1 & 0xFF00;
        long startBlue = grassShade1 & 0xFF;
        long colorR = startRed + ((grassShade2 & 0xFF0000) - startRed) * stepIndex / totalSteps & 0xFF0000L;
        long colorG = startGreen + ((grassShade2 & 0xFF00) - startGreen) * stepIndex / totalSteps & 0xFF00L;
        long colorB = startBlue + ((grassShade2 & 0xFF) - startBlue) * stepIndex / totalSteps & 0xFFL;
        int resultColor = (int) (colorR | colorG | colorB);
        Dialog.fillRect(g, 0, 0, sw, fillHeight, resultColor);

        Sprite sprite = game.sprites[89];
        int tileW = sprite.getWidth();
        int tileH = sprite.getHeight();

        switch (mode)
        {
            case 0:
                sprite.setFrame(0);
                break;

            case 1:
                sprite.setFrame(2);
                break;

            case 2:
                sprite.setFrame(4);
                break;

            case 3:
                sprite.setFrame(3);
                break;

            case 4:
                sprite.setFrame(5);
                break;

            case 5:
                sprite.setFrame(1);
                break;
        }

        // Example: tileW 40, sw 240 and sx 120 draw at x 80, 40 and 0 leftward, then 120, 160 and
        // 200 rightward, in each row up to the top.
        for (int y = sy; y > 0; y -= tileH)
        {
            int x;
            for (x = sx; x > 0; x -= tileW)
            {
                sprite.draw(g, x - tileW, y - tileH);
            }
            for (x = sx; x < sw; x += tileW)
            {
                sprite.draw(g, x, y - tileH);
            }
        }
    }

    /**
     * Draws four smoke puffs that sway, rise and animate with fadeTime, only while it is at most
     * 500.
     */
    public final void drawSmoke(Graphics g, int x, int y)
    {
        if (this.fadeTime > 500)
        {
            return;
        }

        Sprite smoke = game.sprites[62];
        int size = smoke.getWidth();
        for (int i = 0; i < smokeLayers.length; i++)
        {
            // Example: layer 0 at fadeTime 500 rises 500 / 128 of a sprite width and shows frame
            // 5.
            int sx = smokeLayers[i][0] * GameScreen.sinFixed(this.fadeTime * smokeLayers[i][1] / 100) * size / 10000;
            int sy = -size * this.fadeTime / smokeLayers[i][2];
            int frame = (this.fadeTime + smokeLayers[i][3]) / 100;

            smoke.setFrame(frame % smoke.getFrameCount());
            smoke.draw(g, x + sx, y + sy);
        }
    }

    static
    {
        // Six icon frames, one for each mode, and six frame indices, two for each of three kinds.
        modeIcons = new int[]{2, 4, 6, 3, 5, 3};
        frameMap = new int[]{0, 1, 2, 3, 7, 8};

        gaugeColors = new int[]{3845615, 3460061, 2418477, 10412824, 14145808, 15774978, 15761952, 15218201};

        smokeLayers = new int[][]{
                {1, 100, 128, 0}, {-1, 66, 160, 120}, {-1, 80, 110, 240}, {1, 75, 100, 360}
        };
    }
}
