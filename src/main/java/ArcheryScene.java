import javax.microedition.lcdui.Graphics;

public final class ArcheryScene
{
    private ShopTycoon canvas;
    public int score;
    public int state;
    public int mode;
    public int fadeTime;
    private int elapsed;
    private int countdown;
    private int phaseTime;
    private int scale;
    private int centerX;
    private int centerY;

    //aiming arrow
    private int[][] arrowBoxes;
    private int[][] targetBoxes;
    private int frameSpan;
    private int aimAngle;
    private int shotX;
    private int shotY;
    private int spinAngle;
    private int cycleTime;
    private Sprite arrowSprite;
    private Sprite targetSprite;
    private Sprite bowSprite;
    private int baseX;
    private int baseY;
    private Sprite effectSprite;
    private int effectX;
    private int effectY;
    private int[][] targetStates;
    private int waveCount;
    private int waveTimer;
    private static final int[][] orbitTable;
    private static final int[] colorIndexes =
    {
        2, 4, 6, 3, 5, 3
    };

    static
    {
        int[] indexes =
        {
            0, 1, 2, 3, 7, 8
        };
        int[] colors =
        {
            3845615, 3460061, 2418477, 10412824, 14145808, 15774978,
            15761952, 15218201
        };
        orbitTable = new int[][]
        {
            {
                1, 100, 128, 0
            }
            , {
                -1, 66, 160, 120
            }, {
                -1, 80, 110, 240
            }, {
                1, 75, 100, 360
            }
        };
    }

    public ArcheryScene(ShopTycoon canvas)
    {
        this.cycleTime = 0;
        this.canvas = canvas;
    }

    public final void startMode(int newMode)
    {
        this.mode = newMode;
        this.elapsed = 0;
        this.score = 0;
        this.fadeTime = 500;
        this.scale = -this.canvas.screenHeight / 16;
        if (this.mode == 3)
            this.scale = -this.canvas.screenHeight / 2;
        // Positions in this scene are in field units: 100000 always spans the screen width and
        // heights scale by the same factor. For a 240x320 screen, -320/16 = -20 px becomes -20 *
        // 100000 / 240 = -8333.
        this.scale = this.scale * 100000 / this.canvas.screenWidth;
        this.centerX = 0;
        this.centerY = this.scale;
        this.state = 98;
        this.countdown = 1000;
        this.phaseTime = 0;
        switch (this.mode)
        {
            default:
                break;

            case 0:
            case 1:
                if (this.mode == 0)
                {
                    this.baseX = 0;
                    this.baseY = 0;
                    this.centerX = 0;
                    this.centerY = 0;
                    this.bowSprite = this.canvas.sprites[this.canvas.units[this.canvas.selectedUnitId].frame];
                    this.targetSprite = this.canvas.sprites[101];
                    this.arrowSprite = this.canvas.sprites[100];
                    this.targetBoxes = new int[this.targetSprite.frameCount()][4];
                    loadBoxes(this.targetSprite, this.targetBoxes, true);
                    this.targetStates = new int[50][4];
                    initTargets();
                } else
                {
                    this.bowSprite = this.canvas.sprites[this.canvas.units[this.canvas.selectedUnitId].frame];
                    this.arrowSprite = this.canvas.sprites[134];
                    this.targetSprite = this.canvas.sprites[135];
                    this.targetBoxes = new int[1][4];
                    loadBoxes(this.targetSprite, this.targetBoxes, true);
                    this.targetStates = new int[1][4];
                    this.waveCount = 0;
                    spawnTarget();
                    this.maxShots = 5;
                }
                int frameCount = this.arrowSprite.frameCount();
                this.frameSpan = 1200 / frameCount;
                this.arrowBoxes = new int[frameCount][4];
                loadBoxes(this.arrowSprite, this.arrowBoxes, true);
                this.arrowSprite.setFrame(0);
                this.shotX = this.bowSprite.width() * 5 / 12 * 100000 / this.canvas.screenWidth;
                this.shotY = -this.bowSprite.height() * 5 / 12 * 100000 / this.canvas.screenWidth;
                this.effectSprite = null;
                break;
        }
    }
    public int maxShots;
    private static final int AIMING = 8;
    private static final int FIRING = 7;
    private static final int HIT = 9;
    private static final int OVER = 99;
    private static final int DONE = 5;
    private static final int STRING = 98;
    private static final int WAVE = 1;
    private static final int TIMED = 2;
    private static final int UNLIMITED = 3;
    private static final int SLINGER = 4;

    public final void handleKey(int keyCode, int pressState)
    {
        int key = Device.keyAction(keyCode);
        switch (this.mode)
        {
            default:
                break;

            case 0:
            case 1:
                // Input is ignored during the end phases (state 6 and lower), while a hit plays
                // (state 9) and during the countdown (98). Only a press of action 53 switches
                // between aiming (8) and flying (7).
                if (this.state <= 6 || this.state >= 9)
                    break;
                if (pressState != 0)
                    return;
                if (key != 53)
                    break;
                if (this.state == 7)
                {
                    this.state = 8;
                    // Starting a new aim in mode 0 clears the per-shot hit marks.
                    if (this.mode == 0)
                        clearTargetColumn(3);
                } else
                {
                    this.state = 7;
                }
                break;
        }
    }

    public final void update(int dt)
    {
        // A long frame is capped at 100 ms so timers and arrow steps cannot jump far enough to
        // skip a collision or a state.
        dt = Math.min(100, dt);
        this.fadeTime += dt;
        if (this.effectSprite != null)
        {
            this.effectSprite.advance(dt);
            if ((this.mode == 0 || this.mode == 1) && this.effectSprite.isFinished())
                this.effectSprite = null;
        }
        if (this.state == STRING)
        {
            this.countdown -= dt;
            if (this.mode == 0)
            {
                this.arrowSprite.setFrame(0);
                this.cycleTime = 0;
                this.aimAngle = 0;
            }
            if (this.countdown <= 0)
            {
                if (this.mode == 0 || this.mode == 1)
                {
                    this.state = AIMING;
                    return;
                } else
                {
                    this.state = FIRING;
                    return;
                }
            }
        } else
        if (this.state == OVER)
        {
            this.canvas.dialog.advance(dt);
            return;
        } else
        if (this.state > 6)
        {
            this.elapsed += dt;
            switch (this.mode)
            {
                default:
                    break;

                case 0:
                case 1:
                    updateStates(dt);
                    break;
            }
        } else
        {
            // States 6 and lower count down one step at a time. State 4 lasts 1000 ms, state 2
            // lasts 2000 ms, and every other state lasts 800 ms.
            this.phaseTime += dt;
            if (this.state == 4)
            {
                if (this.phaseTime > 1000)
                {
                    this.phaseTime = 0;
                    this.state = 3;
                }
            } else
            if (this.state == 2)
            {
                if (this.phaseTime > 2000)
                {
                    this.phaseTime = 0;
                    this.state = 1;
                }
            } else
            if (this.phaseTime > 800)
            {
                this.phaseTime = 0;
                this.state--;
            }
        }
    }

    public final void render(Graphics g)
    {
        fillBackground(g, this.mode, this.centerX);
        if (this.state == OVER)
            return;
        if (this.mode != UNLIMITED)
            this.canvas.font.drawString(g, this.canvas.units[this.canvas.selectedUnitId].description, this.canvas.screenWidth >> 1, this.canvas.screenHeight - Device.lineHeight() / 2, 33);
        switch (this.mode)
        {
            default:
                break;

            case 0:
            case 1:
                drawField(g);
                break;
        }
        if (this.state != 6)
            drawHud(g);
    }

    private void clearTargetColumn(int column)
    {
        for (int i = 0; i < this.targetStates.length; i++)
            this.targetStates[i][column] = -1;

    }

    private void initTargets()
    {
        clearTargetColumn(0);
        int xRange = 33333;
        int yRange = 33333;
        for (int s = 0; s < 5; s++)
        {
            // The five mode 0 targets get a random shape of 0 to 2 and positions within plus or
            // minus 16666 of the centre, which is the 33333-wide square drawn behind them. The
            // other rows keep column 0 at -1 and so count as already gone.
            this.targetStates[s][0] = ShopTycoon.nextRandom(3);
            this.targetStates[s][1] = -16666 + ShopTycoon.nextRandom(xRange);
            this.targetStates[s][2] = -16666 + ShopTycoon.nextRandom(yRange);
            this.targetStates[s][3] = -1;
        }

        this.maxShots = 5;
    }

    private void spawnTarget()
    {
        int xRange = 33333;
        int yRange = 33333;
        this.targetStates[0][0] = 0;
        this.targetStates[0][1] = -16666 + ShopTycoon.nextRandom(xRange);
        this.targetStates[0][2] = -16666 + ShopTycoon.nextRandom(yRange);
        this.targetStates[0][3] = -1;
        this.waveTimer = 4000;
        this.waveCount++;
    }

    private boolean hitsTarget(int t)
    {
        int shape = this.targetStates[t][0];
        int tx = this.targetStates[t][1] + this.targetBoxes[shape][0];
        int ty = this.targetStates[t][2] + this.targetBoxes[shape][1];
        int tw = this.targetBoxes[shape][2];
        int th = this.targetBoxes[shape][3];
        int frame = this.arrowSprite.frame;
        int ax = this.shotX + this.arrowBoxes[frame][0];
        int ay = this.shotY + this.arrowBoxes[frame][1];
        int aw = this.arrowBoxes[frame][2];
        int ah = this.arrowBoxes[frame][3];
        tx += this.baseX;
        ty += this.baseY;
        return ax + aw > tx && ax < tx + tw && ay + ah > ty && ay < ty + th;
    }

    private void loadBoxes(Sprite sprite, int boxes[][], boolean scaled)
    {
        int index = 0;
        for (int f = 0; f < sprite.frameCount(); f++)
        {
            sprite.setFrame(f);
            short[] data = sprite.frameData();
            int pos = sprite.dataPos;
            short boxCount = data[pos++];
            // Each frame's data begins with a box count; every box is a type word followed by four
            // values. Only type 0 boxes are kept, one per frame, so the boxes array must have at
            // least as many rows as there are type 0 boxes.
            for (int b = 0; b < boxCount; b++)
                if (data[pos++] == 0)
                {
                    boxes[index][0] = data[pos++];
                    boxes[index][1] = data[pos++];
                    boxes[index][2] = data[pos++];
                    boxes[index][3] = data[pos++];
                    if (scaled)
                    {
                        // Boxes are converted into field units, where 100000 equals the screen
                        // width, so they can be compared with target and shot positions that use
                        // the same scale. For a 200 px wide screen, a 10 px box edge becomes 5000.
                        boxes[index][0] = boxes[index][0] * 100000 / this.canvas.screenWidth;
                        boxes[index][1] = boxes[index][1] * 100000 / this.canvas.screenWidth;
                        boxes[index][2] = boxes[index][2] * 100000 / this.canvas.screenWidth;
                        boxes[index][3] = boxes[index][3] * 100000 / this.canvas.screenWidth;
                    }
                    index++;
                } else
                {
                    // Boxes of any other type still hold four values and are skipped so that pos
                    // stays aligned with the next box.
                    pos += 4;
                }

        }

    }

    private void updateStates(int dt)
    {
        if (this.mode == 0)
        {
            if (this.elapsed >= 11000)
                this.state = DONE;
        } else
        {
            // Mode 1 ends after more than five waves; until then a wave timer of 4000 ms respawns
            // the single target, and the timer is held while a hit plays.
            if (this.waveCount > 5)
                this.state = DONE;
            this.targetSprite.advance(dt);
            if (this.state != HIT)
            {
                this.waveTimer -= dt;
                if (this.waveTimer < 0)
                    spawnTarget();
            }
        }
        if (this.state == AIMING)
        {
            this.cycleTime = (this.cycleTime + dt) % 1200;
            if (this.mode == 0)
            {
                int frameIndex;
                if ((frameIndex = (this.cycleTime + (this.frameSpan >> 1)) / this.frameSpan) >= this.arrowSprite.frameCount())
                    frameIndex = 0;
                this.arrowSprite.setFrame(frameIndex);
            }
            this.aimAngle = 360 * this.cycleTime / 1200;
            return;
        }
        if (this.state == FIRING)
        {
            // When every target's column 0 is negative, all have been destroyed and the round
            // ends, even while an arrow is still in flight.
            int allDone = 1;
            for (int s = 0; s < this.targetStates.length; s++)
                if (this.targetStates[s][0] >= 0)
                {
                    allDone = 0;
                    break;
                }

            if (allDone != 0)
                this.state = DONE;
            // sinScaled returns sine times 10000 and adding 90 degrees gives the cosine, so the
            // arrow moves 50 * dt / 10000 field units per ms along aimAngle.
            int dx = ShopTycoon.sinScaled(this.aimAngle + 90) * (50 * dt) / 10000;
            int dy = ShopTycoon.sinScaled(this.aimAngle) * (50 * dt) / 10000;
            this.shotX += dx;
            this.shotY += dy;
            boolean missed = false;
            int halfArrowW = this.arrowSprite.width() * 100000 / this.canvas.screenWidth >> 1;
            int fieldH = 100000 * this.canvas.screenHeight / this.canvas.screenWidth;
            int minX = this.centerX - 50000 + halfArrowW;
            int maxX = this.centerX + 50000 - halfArrowW;
            int minY = this.centerY - (fieldH >> 1) + halfArrowW;
            int maxY = this.centerY + (fieldH >> 1) - halfArrowW;
            if (this.shotX < minX)
            {
                this.shotX = minX;
                missed = true;
            } else
            if (this.shotX > maxX)
            {
                this.shotX = maxX;
                missed = true;
            }
            if (this.shotY < minY)
            {
                this.shotY = minY;
                missed = true;
            } else
            if (this.shotY > maxY)
            {
                this.shotY = maxY;
                missed = true;
            }
            if (missed && allDone == 0)
            {
                this.state = AIMING;
                // A miss or a new aim resets column 3 so every target can be hit again by the next
                // shot.
                clearTargetColumn(3);
            }
            for (int t = 0; t < this.targetStates.length; t++)
            {
                // A target is skipped once its shape index is below zero or once column 3 marks it
                // as already struck by this shot; this stops one shot from hitting the same target
                // on every frame while the boxes overlap.
                if (this.targetStates[t][0] < 0 || this.targetStates[t][3] >= 0 || !hitsTarget(t))
                    continue;
                // Column 0 is both the shape or frame index and the remaining hits; it falls below
                // zero only on the last hit, and that is when the score counts the target.
                this.targetStates[t][0]--;
                this.targetStates[t][3] = 1;
                this.state = HIT;
                this.spinAngle = 0;
                if (this.targetStates[t][0] < 0)
                {
                    this.score++;
                    this.effectX = this.targetStates[t][1] * this.canvas.screenWidth / 100000;
                    this.effectY = this.targetStates[t][2] * this.canvas.screenWidth / 100000;
                    if (this.mode == 0)
                        this.effectSprite = this.canvas.sprites[105];
                    else
                        this.effectSprite = this.canvas.sprites[136];
                    this.effectSprite.setFrame(0);
                    // Mode 1 has a single target slot, so a destroyed target is replaced at once.
                    if (this.mode == WAVE)
                        spawnTarget();
                }
            }

        } else
        if (this.state == HIT)
        {
            if (this.mode == 0)
            {
                // In mode 0 spinAngle counts ms as degrees, so the hit wobble lasts 360 ms and
                // then flight resumes.
                this.spinAngle += dt;
                if (this.spinAngle >= 360)
                {
                    this.state = FIRING;
                    return;
                }
            } else
            {
                this.arrowSprite.advance(dt);
                if (this.arrowSprite.isFinished())
                {
                    this.state = FIRING;
                    this.arrowSprite.setFrame(0);
                }
            }
        }
    }

    private void drawField(Graphics g)
    {
        int screenW = this.canvas.screenWidth;
        int screenH = this.canvas.screenHeight;
        // Field units are turned into pixels with the width factor for both axes and are centred
        // on the screen, which keeps the aspect ratio correct.
        int cx = (this.baseX - this.centerX) * screenW / 100000 + (screenW >> 1);
        int cy = (this.baseY - this.centerY) * screenW / 100000 + (screenH >> 1);
        int side = 33333 * screenW / 100000;
        int halfSideX = -(side >> 1);
        int halfSideY = -(side >> 1);
        if (this.mode == 0)
            g.setColor(15717293);
        else
            g.setColor(0xffffff);
        this.bowSprite.draw(g, screenW - this.bowSprite.width(), screenH - Device.lineHeight() - this.bowSprite.height());
        int pad = this.targetSprite.width() / 2;
        g.fillRect(cx + halfSideX - pad, cy + halfSideY - pad, side + pad * 2, side + pad * 2);
        if (this.mode == 0 || this.waveCount <= 5 && this.state != 6)
            for (int t = 0; t < this.targetStates.length; t++)
            {
                if (this.targetStates[t][0] < 0)
                    continue;
                int tx = cx + this.targetStates[t][1] * this.canvas.screenWidth / 100000;
                int ty = cy + this.targetStates[t][2] * this.canvas.screenWidth / 100000;
                if (this.mode == 0)
                    this.targetSprite.setFrame(this.targetStates[t][0]);
                this.targetSprite.draw(g, tx, ty);
            }
        if (this.state > 6)
        {
            int offX = 0;
            int offY = 0;
            if (this.mode == 0 && this.state == HIT)
            {
                // The wobble moves the arrow at right angles to its heading, up to 1500 field
                // units at the peak of the sine.
                int reach = 1500 * ShopTycoon.sinScaled(this.spinAngle) / 10000;
                offX = -ShopTycoon.sinScaled(this.aimAngle) * reach / 10000;
                offY = ShopTycoon.sinScaled(this.aimAngle + 90) * reach / 10000;
            }
            int arrowX = (this.shotX + offX - this.centerX) * screenW / 100000 + (screenW >> 1);
            int arrowY = (this.shotY + offY - this.centerY) * screenW / 100000 + (screenH >> 1);
            this.arrowSprite.draw(g, arrowX, arrowY);
            int tipDist = this.arrowSprite.width() * 3 / 4;
            int tipX = arrowX + ShopTycoon.sinScaled(this.aimAngle + 90) * tipDist / 10000;
            int tipY = arrowY + ShopTycoon.sinScaled(this.aimAngle) * tipDist / 10000;
            this.canvas.sprites[104].draw(g, tipX, tipY);
        }
        if (this.effectSprite != null)
            this.effectSprite.draw(g, cx + this.effectX, cy + this.effectY);
    }

    private void drawHud(Graphics g)
    {
        int halfW = this.canvas.screenWidth >> 1;
        int barY = this.canvas.screenHeight * 1 / 20;
        int shown = 0;
        if (this.state == 2)
            shown = this.phaseTime;
        else
        if (this.state < 2)
            shown = 2000;
        // The score bar counts down to empty while state 2 runs, which matches the other bar
        // filling up as shown grows toward 2000.
        drawBar(g, colorIndexes[this.mode], (this.score * 10) * (2000 - shown) / 2000, this.maxShots * 10, halfW, barY);
        int textY = barY + this.canvas.sprites[124].height();
        int offX = 0;
        if ((this.mode == 0 || this.mode == TIMED || this.mode == SLINGER) && this.state > 3)
        {
            if (this.state == 4)
                offX = this.canvas.screenWidth * this.phaseTime / 1000;
            int limit = 11000;
            if (this.mode == TIMED)
                limit = 14000;
            else
            if (this.mode == SLINGER)
                limit = 10000;
            drawBar(g, 1, limit - this.elapsed, limit, halfW + offX, textY);
        }
        if (this.state < 5)
        {
            if (this.state == 4)
                offX = -this.canvas.screenWidth * (1000 - this.phaseTime) / 1000;
            int limit = this.canvas.units[this.canvas.selectedUnitId].stats[4];
            if (this.canvas.roundActive)
                limit = 0;
            // The gain in the bar is 70000 * score / maxShots and is scaled by shown / 2000, so it
            // fills in over the 2000 ms of state 2. The long arithmetic avoids int overflow, since
            // 70000 * score * 2000 is larger than 2^31 when score reaches 16.
            drawBar(g, 0, (int)(limit + 70000L * this.score / this.maxShots * shown / 2000L), 100000, halfW + offX, textY);
        }
    }

    private void drawBar(Graphics g, int colorIndex, int value, int max, int x, int y)
    {
        Sprite bar = this.canvas.sprites[124];
        // value / max in thirds picks the fill colour: level 3 means below one third, level 2
        // below two thirds, level 1 from two thirds up. The fill is clipped, so a value above max
        // cannot draw outside the bar frame.
        int level = 3 - Math.min(3 * value / max, 2);
        bar.setFrame(colorIndex);
        bar.draw(g, x, y);
        int barW = (bar.originX() - 2 << 1) - bar.width();
        int barH = Math.max(4, this.canvas.screenWidth >> 5);
        int bx = x + (-bar.originX() + bar.width() + 2);
        int by = y - (barH >> 1);
        g.setColor(0);
        g.fillRect(bx, by, barW, barH);
        if (level == 1)
            g.setColor(8704875);
        else
        if (level == 2)
            g.setColor(16237378);
        else
            g.setColor(13522217);
        g.setClip(bx + 1, by + 1, barW - 2, barH - 2);
        g.fillRect(bx + 1, by + 1, (barW - 2) * value / max, barH - 2);
        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
    }

    public final void fillBackground(Graphics g, int colorIndex, int unused)
    {
        int width = this.canvas.screenWidth;
        int height = this.canvas.screenHeight;
        switch (colorIndex)
        {
            case 0:
                g.setColor(15708828);
                break;

            case 1:
                g.setColor(10008511);
                break;

            case 2:
                g.setColor(14671275);
                break;

            case 3:
                g.setColor(12753589);
                break;

            case 4:
                g.setColor(12570022);
                break;

            case 5:
                g.setColor(11386776);
                break;
        }
        g.fillRect(0, 0, width, height);
    }

    public final void drawOrbit(Graphics g, int x, int y)
    {
        Sprite orb;
        if (this.fadeTime > 500)
            return;
        int i;
        int size = (orb = this.canvas.sprites[62]).width();
        for (i = 0; i < orbitTable.length; i++)
        {
            // Each orb swings sideways on a sine, with speed, direction and rise rate taken from
            // its row of orbitTable, while rising as fadeTime grows. The effect is drawn only
            // during the first 500 ms after fadeTime is reset.
            int dx = orbitTable[i][0] * ShopTycoon.sinScaled(this.fadeTime * orbitTable[i][1] / 100) * size / 10000;
            int dy = -size * this.fadeTime / orbitTable[i][2];
            orb.setFrame((this.fadeTime + orbitTable[i][3]) / 100 % orb.frameCount());
            orb.draw(g, x + dx, y + dy);
        }

    }
}
