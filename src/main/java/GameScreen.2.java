public final class GameScreen {

    public int state = -1;
    /**
     * Field initializers run in order, so this starts at -1, the value of state.
     */
    private int previousMenuState = state;
    public int messageState = -1;
    private boolean paused = false;
    private boolean pending = false;
    private int delayTimer = 0;
    private String[] messageLines;
    public int selectedSlot;
    public int level = 0;
    private int bonusTimer = 0;
    private boolean[] enabledFlags;
    private int cursor;
    private boolean busy = false;
    public int timeLimit = 35000;
    public Dialog board;
    private String playerName = "";
    public int screenWidth;
    public int screenHeight;
    private boolean dirty;
    private boolean finished;
    private static byte[] byteBuffer;
    public Sprite[] sprites;
    private int progress;
    private int defenseA;
    private int attackA;
    private int attackB;
    private int defenseB;
    private int cameraTileX;
    private int cellSize;
    public int difficulty3 = 0;
    private boolean[] cellBlocked = new boolean[GameScreen.gridColumns * GameScreen.gridRows];
    public Settler[] units;
    private int[] drawOrder = new int[31];
    private boolean finished2;
    public OutlinedFont font;
    public int cursorIndex2;
    private int level2 = 1;
    private int hitCount;
    private int[] counters = new int[7];
    private int experience;
    private int bonusCount;
    private int failStreak;
    public int bestScore = 0;
    private int flashTimer;
    private int dayCounter;
    private int baseYear = 1900;
    private int[] monthDays = new int[12];
    private int[] monthStarts = new int[12];
    private boolean errorPending;
    private StageScreen soundManager;
    private int cooldown = 0;
    private int cursor2;
    private int nextScreen = -1;
    private boolean active;

    private void tickTimers(int elapsed) {
        short frames[];
        int index;
        // Spawns happen only during the last 1000 ms of each 5000 ms block. For example, 34500 %
        // 5000 = 4500 spawns, but 33000 % 5000 = 3000 does not. At most one unit spawns per tick,
        // in the order 28, 29, 30, and 29 and 30 also need difficulty3 of at least 1 and 2.
        if (state == 12 && timeLimit % 5000 > 4000) {
            if (!units[28].active) {
                if (messageState <= -1 || hitCount <= 0) {
                    units[28].spawn();
                }
            } else if (!units[29].active && difficulty3 >= 1) {
                units[29].spawn();
            } else if (!units[30].active && difficulty3 >= 2) {
                units[30].spawn();
            }
        } else if (state != 12 && bonusTimer > 0) {
            bonusTimer -= elapsed;
            if (bonusTimer <= 0) {
                if (flashTimer > 0) {
                    bonusTimer = 1000;
                } else {
                    changeScene(17);
                }
            }
        }
        for (int i = 0; i < 31; i++) {
            // Step is 0 in state 12, 1 in state 13, and the elapsed time otherwise. With step 0,
            // the drains below do nothing.
            int step = state == 12 ? 0 : state != 13 ? elapsed : 1;
            cellBlocked = units[i].update(elapsed, step, cellBlocked);
            if (units[i].wanderTimer > 0) {
                sprites[27].setFrame(0);
                sprites[27].advance(units[i].wanderTimer);
                if (sprites[27].isDone()) {
                    units[i].wanderTimer = 0;
                }
            }
            if (units[i].mode == 1) {
                // step / 10 is integer division, so an elapsed time of 25 drains 2 units of the
                // rate. kind - 3 indexes the table, so any unit in mode 1 or 2 must have a kind of
                // at least 3.
                units[units[i].partnerIndex].needs[0] -= (step / 10) * Config.X[units[i].kind - 3];
                units[units[i].partnerIndex].needs[0] = Math.max(0, units[units[i].partnerIndex].needs[0]);
            } else if (units[i].mode == 2) {
                if (units[i].tile == units[i].homeTile) {
                    units[units[i].partnerIndex].needs[5] -= (step / 10) * Config.Y[units[i].kind - 3];
                    // The floor here is 1 rather than 0.
                    units[units[i].partnerIndex].needs[5] = Math.max(1, units[units[i].partnerIndex].needs[5]);
                } else {
                    // Away from its home tile, the unit drains unit 10 instead of its partner, at
                    // half the rate.
                    units[10].needs[5] -= ((step / 10) * Config.Y[units[i].kind - 3]) / 2;
                    units[10].needs[5] = Math.max(1, units[10].needs[5]);
                }
            }
            // Skips over null slots so that the outer i++ lands on the next filled slot, or on 31.
            // Slots 0 and 28 to 30 are still dereferenced without a null check, so they must
            // always be filled.
            for (; i < 30 && units[i + 1] == null; i++) {
            }
        }

        // Keep the draw order sorted by level, then by yield; empty slots move to the end
        for (int i = 9; i < 30; i++) {
            if (units[drawOrder[i]] != null && units[drawOrder[i + 1]] != null) {
                int yieldA;
                if (units[drawOrder[i]].mode == 0) {
                    yieldA = units[units[drawOrder[i]].partnerIndex].getYield(cellSize);
                } else {
                    yieldA = units[drawOrder[i]].getYield(cellSize);
                }
                int yieldB;
                if (units[drawOrder[i + 1]].mode == 0) {
                    yieldB = units[units[drawOrder[i + 1]].partnerIndex].getYield(cellSize);
                } else {
                    yieldB = units[drawOrder[i + 1]].getYield(cellSize);
                }
                // A pair is swapped when the first has the higher level, or the same level and the
                // higher yield, so the order ends up ascending. Mode 0 units are ranked by their
                // partner's yield.
                if ((yieldA > yieldB && units[drawOrder[i]].level >= units[drawOrder[i + 1]].level) || units[drawOrder[i]].level > units[drawOrder[i + 1]].level) {
                    int swap = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = swap;
                    // After a swap this steps back one pair (i - 2, then the loop's i++), so an
                    // entry keeps moving down until it is in place, like an insertion sort.
                    // Positions 0 to 8 of drawOrder are never moved.
                    i = Math.max(9, i - 2);
                }
            } else if (units[drawOrder[i + 1]] == null && units[drawOrder[i]] != null) {
                int swap = drawOrder[i];
                drawOrder[i] = drawOrder[i + 1];
                drawOrder[i + 1] = swap;
                i = Math.max(9, i - 2);
            }
        }

        int animated[] = {67, 65, 68, 76, 77, 62, 75};
        for (int i = 0; i < animated.length; i++) {
            if (sprites[animated[i]] != null) {
                sprites[animated[i]].advance(elapsed);
                if (sprites[animated[i]].isDone()) {
                    sprites[animated[i]].setFrame(0);
                }
            }
        }

        boolean wasRunning = timeLimit >= 0;
        // The clock is frozen in states 32 and 25.
        if (state != 32 && state != 25) {
            timeLimit -= elapsed;
        }
        // Fires once when the clock crosses zero. After that the clock stays negative and keeps
        // counting down, so it fires again each time it drops below -120000, which is 120 s later
        // when it restarts from -1.
        if (timeLimit < 0 && wasRunning || timeLimit < -120000 && !wasRunning) {
            if (state != 12 || !wasRunning) {
                setMessage(Strings.getString(131130));
                timeLimit = -1;
            } else if (units[28].active || units[29].active || units[30].active) {
                // Setting the clock to 1 makes it expire again on the next tick, so the round only
                // ends once units 28, 29 and 30 are all inactive.
                timeLimit = 1;
            } else if (messageState > -1) {
                if (hitCount > 0) {
                    changeScene(13);
                } else {
                    // 4500 % 5000 = 4500, which is above 4000, so this puts the clock back inside
                    // the spawn window at the top of this method; the next ticks spawn units 28 to
                    // 30 again while the tutorial runs.
                    timeLimit = 4500;
                }
            } else {
                if (counters[0] > 0 && counters[6] == 1) {
                    failStreak++;
                } else if (counters[0] != -1) {
                    failStreak = 0;
                }
                counters[0] = -1;
                checkUnlocks();
                if (busy) {
                    timeLimit = 1000;
                } else {
                    changeScene(13);
                }
            }
        }
        // bestScore counts down at the end of this method, so a value of 1200 or more holds off
        // these scene changes until it decays. Setting i = 31 stops at the first match.
        if (state == 12 && bestScore < 1200) {
            for (int i = 28; i <= 30; i++) {
                if (units[i].active && units[i].action == 8) {
                    cursorIndex2 = i;
                    changeScene(14);
                    i = 31;
                } else if (units[i].active && units[i].action == 13) {
                    cursorIndex2 = i;
                    changeScene(19);
                    i = 31;
                    experience++;
                }
            }
        }
        int delta = elapsed;
        for (int i = 0; i < 12; i++) {
            if (monthDays[i] != 0) {
                monthDays[i] += delta;
                // 0 marks an inactive slot. A count that lands exactly on 0 becomes -1 so that it
                // keeps running instead of stopping.
                if (monthDays[i] == 0) {
                    monthDays[i] = -1;
                }
                if (monthDays[i] > 0) {
                    // Once the count is positive, the start value falls by 10 per ms until it
                    // reaches the threshold. Then the score is added once and the slot is cleared.
                    monthStarts[i] -= delta * 10;
                    boolean unusedFlag = false;
                    sprites[71].setFrame(0);
                    frames = sprites[71].getFrames();
                    index = sprites[71].getFrameIndex();
                    index++;
                    index += 2;
                    // Reads the frame value three entries past the current index and scales it by
                    // screen height. For example, a value of 40 on a 320 px screen gives 40 *
                    // 100000 / 320 = 12500.
                    index = (frames[index] * 100000) / screenHeight;
                    if (monthStarts[i] <= index) {
                        addScore(baseYear);
                        monthDays[i] = 0;
                    }
                }
            }
        }
        if (bestScore > 0) {
            bestScore -= elapsed;
        }
    }

    private void updateStage(int elapsed) {
        // Saved so that any step change made below is detected at the end.
        int previousMessageState = messageState;
        delayTimer += elapsed;
        int wrapWidth = screenWidth - 4;
        if (messageState < 0) {
            messageState = 0;
            messageLines = Dialog.wrap(Strings.getString(196707), font, wrapWidth);
        } else if (messageState == 0 && delayTimer > 8000) {
            messageState = 1;
            int frame = 1 + nextRandom(2);
            units[0].frame = frame;
            units[2].frame = frame;
            units[1].frame = frame;
            units[4].frame = frame;
            units[6].frame = frame;
            units[5].frame = frame * 3;
            units[7].frame = frame;
            units[3].frame = frame;
            for (int i = 11; i <= 16; i++) {
                if (units[i] != null) {
                    units[i].active = true;
                }
            }

            units[11].waitTicks = 2;
            units[12].waitTicks = 2;
            units[16].waitTicks = 1;
            // Both loops end only when raiseDifficulty reaches the target value, so
            // raiseDifficulty must cycle back through 0.
            while (difficulty3 != 2) {
                raiseDifficulty();
            }
            messageLines = Dialog.wrap(Strings.getString(196708), font, wrapWidth);
        } else if (messageState == 1) {
            // The thresholds are tested from latest to earliest, so each 4 s window pans toward
            // its own fraction of the map, at elapsed / 10 per tick.
            if (delayTimer > 20000) {
                for (int i = 0; i < 8; i++) {
                    units[i].frame = 0;
                }

                for (int i = 11; i <= 16; i++) {
                    if (units[i] != null) {
                        units[i].active = false;
                    }
                }

                units[11].waitTicks = 0;
                units[12].waitTicks = 0;
                units[16].waitTicks = 0;
                while (difficulty3 != 0) {
                    raiseDifficulty();
                }
                messageState = 2;
                messageLines = Dialog.wrap(Strings.getString(262144), font, wrapWidth);
            } else if (delayTimer > 15000) {
                clampView(50 * (attackA + attackB) * cellSize / 100, 22 * (defenseA + defenseB) * cellSize / 100, elapsed / 10);
            } else if (delayTimer > 11000) {
                clampView(20 * (attackA + attackB) * cellSize / 100, 33 * (defenseA + defenseB) * cellSize / 100, elapsed / 10);
            } else if (delayTimer > 7000) {
                clampView(50 * (attackA + attackB) * cellSize / 100, 48 * (defenseA + defenseB) * cellSize / 100, elapsed / 10);
            } else if (delayTimer > 3000) {
                clampView(70 * (attackA + attackB) * cellSize / 100, 30 * (defenseA + defenseB) * cellSize / 100, elapsed / 10);
            }
        } else if (messageState == 2 && units[11].active) {
            messageState = 3;
            messageLines = Dialog.wrap(Strings.getString(262145), font, wrapWidth);
        } else if (messageState == 3 && units[17].active) {
            messageState = 4;
            messageLines = (new String[]{
                "   "
            });
        } else if (messageState == 4) {
            if (state == 8) {
                // Holding the timer at 0 while state 8 is open makes the 3 s wait start only after
                // that dialog closes.
                delayTimer = 0;
            } else if (delayTimer > 3000) {
                messageState = 5;
                messageLines = Dialog.wrap(Strings.getString(262146), font, wrapWidth);
            }
        } else if (messageState == 5 && state == 6) {
            messageState = 6;
            messageLines = Dialog.wrap(Strings.getString(262147), font, wrapWidth);
        } else if (messageState == 6 && state == 10) {
            messageState = 7;
            messageLines = Dialog.wrap(Strings.getString(262148), font, wrapWidth);
        } else if (messageState == 7 && state == 7) {
            messageState = 8;
            units[17].needs[0] = 0;
            messageLines = Dialog.wrap(Strings.getString(262149), font, wrapWidth);
        } else if (messageState == 8 && units[11].needs[0] > 50000) {
            messageState = 9;
            units[17].updateTask(1, 1);
            messageLines = (new String[]{
                "   "
            });
        } else if (messageState == 9 && units[17].needs[0] > 95000) {
            units[17].needs[1] = 0;
            units[17].needs[5] = 0;
            units[17].updateTask(1, 2);
            messageState = 10;
            messageLines = Dialog.wrap(Strings.getString(262150), font, wrapWidth);
        } else if (messageState == 10 && units[17].mode != 2 && units[11].needs[5] < 95000) {
            messageState = 11;
            nextScreen = 117;
            buildMenu();
            messageLines = Dialog.wrap(Strings.getString(262151), font, wrapWidth);
        } else if (messageState == 11 && units[11].needs[5] == 100000) {
            messageState = 12;
            nextScreen = 119;
            buildMenu();
            messageLines = Dialog.wrap(Strings.getString(262152), font, wrapWidth);
        } else if (messageState == 12 && units[17].minMorale > 0) {
            messageState = 13;
            messageLines = Dialog.wrap(Strings.getString(262153), font, wrapWidth);
        } else if (messageState == 13 && state == 12) {
            messageState = 14;
            messageLines = Dialog.wrap(Strings.getString(262154), font, wrapWidth);
        } else if (messageState == 14 && state == 14) {
            messageState = 15;
            messageLines = Dialog.wrap(Strings.getString(262155), font, wrapWidth);
        } else if (messageState == 15 && hitCount > 0) {
            messageState = 16;
            messageLines = Dialog.wrap(Strings.getString(262156), font, wrapWidth);
            timeLimit = 4000;
        } else if (messageState == 16) {
            if (state != 12 && state != 13) {
                messageState = 17;
                messageLines = (new String[]{
                    "   "
                });
            }
        } else if (messageState == 17 && delayTimer > 3000) {
            changeScene(35);
            messageState = -1;
        }
        // These floors keep unit 17's needs from running down during the tutorial. They are lifted
        // only for the needs that the current step drains on purpose: need 0 in steps 8 and 9, and
        // needs 1 and 5 in steps 10 and 11.
        units[17].needs[4] = Math.max(40000, units[17].needs[4]);
        units[17].needs[2] = Math.max(55000, units[17].needs[2]);
        units[17].needs[3] = Math.max(55000, units[17].needs[3]);
        if (messageState != 10 && messageState != 11) {
            units[17].needs[5] = Math.max(55000, units[17].needs[5]);
            units[17].needs[1] = Math.max(55000, units[17].needs[1]);
        }
        if (messageState != 8 && messageState != 9) {
            units[17].needs[0] = Math.max(55000, units[17].needs[0]);
        }
        // The round clock is disabled outside states 12 and 14 while the tutorial runs.
        if (state != 12 && state != 14) {
            timeLimit = -1;
        }
        // Each step's waits are measured from the moment that step was entered.
        if (previousMessageState != messageState) {
            delayTimer = 0;
            updateSoftKeys();
        }
    }

    private void changeScene(int newState) {
        previousMenuState = state;
        state = newState;
        cooldown = 0;
        // Both entering and leaving state 7 set finished2.
        if (state == 7 || previousMenuState == 7) {
            finished2 = true;
        }
        if (state == 0) {
            board = new Dialog();
            board.init(0, 4, 3);
            board.addButton(Strings.getString(65558), (Sprite) null, 1);
            // The continue entry exists only when a name is set, so the number of rows varies.
            // Focus is found with indexOf rather than by position.
            if (playerName.length() > 0) {
                board.addButton(0, 0, Strings.format(Strings.getString(65559), new String[]{
                    playerName
                }), (Sprite) null, 0);
            }
            board.addButton(1, 0, Strings.getString(65560), (Sprite) null, 0);
            board.addButton(2, 0, Strings.getString(65561), (Sprite) null, 0);
            board.addButton(3, 0, Strings.getString(65562), (Sprite) null, 0);
            board.setRows(3);
            board.setSize(screenWidth, screenHeight, false);
            board.setFocus(board.indexOf(-1));
            board.show(1);
        } else if (state == 34) {
            openDialog(null, 65564, null, (Sprite) null, -1, null, (Sprite) null, screenWidth, screenHeight, 3);
        } else if (state == 35) {
            openDialog(null, 262157, null, (Sprite) null, -1, null, (Sprite) null, screenWidth, screenHeight, 3);
        } else if (state == 2) {
            openDialog(null, 65563, new String[]{
                playerName
            }, (Sprite) null, -1, null, (Sprite) null, screenWidth, screenHeight, 3);
        } else if (state == 3) {
            board = new Dialog();
            board.init(0, 2, 2);
            String prompt = Strings.getString(65567);
            // The input is at least 14 characters wide, or as wide as the prompt.
            int inputWidth = Math.max(14, prompt.length());
            board.addInput(0, 1, prompt, Strings.getString(65566), (Sprite) null, inputWidth, 0);
            board.addButton(1, 0, Strings.getString(65565), (Sprite) null, 36);
            board.limits[0] = 0;
            board.limits[1] = 5;
            board.setRows(3);
            board.setSize(screenWidth, screenHeight, false);
            board.show(1);
        } else if (state == 8) {
            board = new Dialog();
            board.init(0, 2, 2);
            // The name field is at least 7 characters wide.
            int nameWidth = Math.max(7, units[selectedSlot].name.length());
            board.addInput(0, 1, units[selectedSlot].name, Strings.getString(131123), (Sprite) null, nameWidth, 0);
            board.addButton(1, 0, Strings.getString(65565), (Sprite) null, 36);
            board.limits[0] = 0;
            if (messageState != 3) {
                board.limits[1] = 5;
            }
            board.setRows(4);
            board.setSize((5 * screenWidth) / 6, (2 * screenHeight) / 3, false);
            board.show(1);
        } else if (state == 11) {
            openDialog(null, 131124, null, (Sprite) null, -1, null, (Sprite) null, (4 * screenWidth) / 5, (4 * screenHeight) / 5, 4);
        } else if (state == 14) {
            String targetTitle = units[units[cursorIndex2].targetIndex].title;
            if (units[cursorIndex2].threat > 0) {
                openDialog(null, 131126, new String[]{
                    targetTitle, (new StringBuffer()).append(units[cursorIndex2].threat).append("").toString()
                }, (Sprite) null, -1, null, sprites[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            } else {
                openDialog(null, 131128, new String[]{
                    targetTitle
                }, sprites[80], -1, null, sprites[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            }
        } else if (state == 19) {
            String targetTitle = units[units[cursorIndex2].targetIndex].title;
            openDialog(null, 131127, new String[]{
                targetTitle, (new StringBuffer()).append((-1) * units[cursorIndex2].threat).append("").toString(), targetTitle
            }, sprites[80], -1, null, null, (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
        } else if (state == 13) {
            openDialog(null, 131125, new String[]{
                "35"
            }, (Sprite) null, -1, null, (Sprite) null, screenWidth, screenHeight, 3);
        } else if (state == 33) {
            openDialog(null, 131132, null, (Sprite) null, -1, null, (Sprite) null, screenWidth, screenHeight, 3);
        } else if (state == 17) {
            String args[] = {
                ""
            };
            // level is raised before it is used to index a table of 18 entries, so it must stay
            // between 1 and 18 after the increment. A 19th call would throw
            // ArrayIndexOutOfBoundsException.
            level++;
            buildOptionMenu();
            args[0] = Strings.getString(new int[]{
                131137, 131140, 131138, 131142, 131139, 131135, 131144, 131150, 131141, 131145,
                131151, 131136, 131146, 131148, 131147, 131143, 131149, 196608
            }[level - 1]);
            // Screens narrower than 150 px get 6/7 of the width instead of 4/5.
            openDialog(null, 131134, args, sprites[80], -1, null, (Sprite) null, screenWidth >= 150 ? (4 * screenWidth) / 5 : (6 * screenWidth) / 7, (4 * screenHeight) / 5, 4);
            if (level == 18 && !active && !ShopScreen.premiumEnabled) {
                ShopScreen.tutorial.showStep(0, new int[]{
                    dayCounter / level2
                }, null);
            }
        } else if (state == 36 || state == 37 || state == 38) {
            progress = 0;
            finished2 = true;
        } else if (state == 5 || state == 6 || state == 20 || state == 21 || state == 4) {
            cursor2 = 0;
            buildMenu();
        } else if (state == 15) {
            openDialog(playerName, 65540, new String[]{
                (new StringBuffer()).append(level2).append("").toString()
            }, sprites[79], 65541, new String[]{
                (new StringBuffer()).append(hitCount).append("").toString(), (new StringBuffer()).append(bonusCount).append("").toString(), (new StringBuffer()).append(cursor).append("").toString()
            }, sprites[78], (5 * screenWidth) / 6, (5 * screenHeight) / 6, 4);
        } else if (state == 32) {
            updateChildCells();
            finished2 = true;
        }
        // Runs for every state, including those that open no dialog.
        updateSoftKeys();
    }

}
