public final class GameScreen {
    private int previousMenuState = menuState;
    public int selectedItem = -1;
    private boolean debugMode = false;
    private boolean bonusUnlocked = false;
    public int[] flags;
    private int selectedGroup;
    public int selectedSlot;
    public int points = 0;
    private int tickCount = 0;
    private boolean[] cellDone;
    private boolean[] cellOpen;
    private int openCellCount;
    public int funds = 35000;
    private int[] cellCosts;
    private int gameMode;
    private static byte[] byteBuffer;
    public Sprite[] sprites;
    private int mapTop;
    private int mapLeft;
    private int mapHeight;
    private int mapWidth;
    private int viewTop;
    private int viewLeft;
    private int viewRight;
    private int viewBottom;
    private int originX;
    private int originY;
    private int fixedWidth;
    private int scaledHeight;
    private int scale;
    private int centerX;
    private int centerY;
    public int expansionLevel = 0;
    private int infoX = 0;
    private int infoY = 0;
    private int buttonX = 0;
    private int buttonY = 0;
    private int titleX = 0;
    private int titleY = 0;
    private int labelX;
    private int labelY;
    private int iconX;
    private int iconY;
    public static int gridColumns = 7;
    public static int gridOriginX = 0;
    public static int gridOriginY = 0;
    public static int[] gridStepX = new int[2];
    public static int[] gridStepY = new int[2];
    public Settler[] units;
    private int[] drawOrder = new int[31];
    private int round = 1;
    private int roundProgress;
    private int builtCount;
    private int soldCount;
    private int specialActionCount;
    private int failCount;
    private int eventTimer;
    private int eventState;
    private int[] weekStats = new int[7];
    private int bonusTimer;
    private int bonusState;
    private int messageTimer;
    private int warningCount;
    private int alertTimer;
    private int messageState;
    private int bonusLevel;
    private int comboCount;
    private int comboTimer;
    private int pendingIncome = 0;
    private int pendingCost;
    private int penalty = 0;
    private int[] incomeHistory = new int[12];
    private int[] expenseHistory = new int[12];
    private int[] balanceHistory = new int[12];
    private int stepCount;
    private int tickInterval;
    private InfoPanel panel;
    private static int[] selectableUnits;
    private static int selectedChoice;
    private int choiceScroll;
    private int frameCount = 0;

    private void initGame() {
        panel = new InfoPanel(this);
        // loadLayout must come first. It loads byteBuffer and sets originX, originY and scale,
        // which every coordinate below reads. The grid fields are static, so this overwrites them
        // for all instances.
        loadLayout();
        // grid origin and per-column / per-row steps, scaled to fixed point
        gridOriginX = Sprite.coordinate(byteBuffer, 8, true) - originX;
        gridOriginY = Sprite.coordinate(byteBuffer, 8, false) - originY;
        // Steps are differences of two layout points, so originX cancels out. Index 0 runs from
        // point 8 to point 7, and index 1 from point 8 to point 18.
        gridStepX[0] = Sprite.coordinate(byteBuffer, 7, true) - Sprite.coordinate(byteBuffer, 8, true);
        gridStepX[1] = Sprite.coordinate(byteBuffer, 18, true) - Sprite.coordinate(byteBuffer, 8, true);
        gridStepY[0] = Sprite.coordinate(byteBuffer, 7, false) - Sprite.coordinate(byteBuffer, 8, false);
        gridStepY[1] = Sprite.coordinate(byteBuffer, 18, false) - Sprite.coordinate(byteBuffer, 8, false);
        gridOriginX *= scale;
        gridOriginY *= scale;
        gridStepX[0] *= scale;
        gridStepY[0] *= scale;
        gridStepX[1] *= scale;
        gridStepY[1] *= scale;
        scrollTo(0, 0);
        units = null;
        units = new Settler[31];
        units[0] = new Settler(this, 0, 0, true, 4, Sprite.coordinate(byteBuffer, 1, true) - originX,
                Sprite.coordinate(byteBuffer, 1, false) - originY, -1, -1, 0, "", -1);
        units[1] = new Settler(this, 1, 0, expansionLevel >= 1, 6, Sprite.coordinate(byteBuffer, 5, true) - originX,
                Sprite.coordinate(byteBuffer, 5, false) - originY, -1, -1, 0, "", -1);
        units[2] = new Settler(this, 2, 0, expansionLevel >= 2, 5, Sprite.coordinate(byteBuffer, 0, true) - originX,
                Sprite.coordinate(byteBuffer, 0, false) - originY, -1, -1, 0, "", -1);
        units[3] = new Settler(this, 3, 0, expansionLevel >= 2, 7, Sprite.coordinate(byteBuffer, 6, true) - originX,
                Sprite.coordinate(byteBuffer, 6, false) - originY, -1, -1, 0, "", -1);
        units[4] = new Settler(this, 4, 0, true, 0, Sprite.coordinate(byteBuffer, 2, true) - originX,
                Sprite.coordinate(byteBuffer, 2, false) - originY, -1, -1, 0, "", -1);
        units[5] = new Settler(this, 5, 0, true, 2, Sprite.coordinate(byteBuffer, 22, true) - originX,
                Sprite.coordinate(byteBuffer, 22, false) - originY, -1, -1, 0, "", -1);
        units[6] = new Settler(this, 6, 0, expansionLevel >= 2, 1, Sprite.coordinate(byteBuffer, 3, true) - originX,
                Sprite.coordinate(byteBuffer, 3, false) - originY, -1, -1, 0, "", -1);
        units[7] = new Settler(this, 7, 0, expansionLevel >= 1, 3, Sprite.coordinate(byteBuffer, 4, true) - originX,
                Sprite.coordinate(byteBuffer, 4, false) - originY, -1, -1, 0, "", -1);
        units[9] = new Settler(this, 9, 1, true, 12, Sprite.coordinate(byteBuffer, 25, true) - originX,
                Sprite.coordinate(byteBuffer, 25, false) - originY, 0, -1, 0, "", -1);
        units[10] = new Settler(this, 10, 1, false, 15, Sprite.coordinate(byteBuffer, 30, true) - originX,
                Sprite.coordinate(byteBuffer, 30, false) - originY, 4 * gridColumns - 2, -1, 0, "", -1);
        units[8] = new Settler(this, 8, 1, true, 11, Sprite.coordinate(byteBuffer, 13, true) - originX,
                Sprite.coordinate(byteBuffer, 13, false) - originY, 0 * gridColumns + 1, -1, 0, "", -1);
        units[11] = new Settler(this, 11, 1, false, 16, Sprite.coordinate(byteBuffer, 17, true) - originX,
                Sprite.coordinate(byteBuffer, 17, false) - originY, 1 * gridColumns, -1, 0, "", -1);
        units[12] = new Settler(this, 12, 1, false, 19, Sprite.coordinate(byteBuffer, 28, true) - originX,
                Sprite.coordinate(byteBuffer, 28, false) - originY, 0 * gridColumns + 3, -1, 0, "", -1);
        units[16] = new Settler(this, 16, 1, false, 22, Sprite.coordinate(byteBuffer, 29, true) - originX,
                Sprite.coordinate(byteBuffer, 29, false) - originY, 3 * gridColumns, -1, 0, "", -1);
        units[13] = new Settler(this, 13, 1, false, 24, Sprite.coordinate(byteBuffer, 24, true) - originX,
                Sprite.coordinate(byteBuffer, 24, false) - originY, 0 * gridColumns + 4, -1, 0, "", -1);
        units[15] = new Settler(this, 15, 1, false, 26, Sprite.coordinate(byteBuffer, 15, true) - originX,
                Sprite.coordinate(byteBuffer, 15, false) - originY, 4 * gridColumns, -1, 0, "", -1);
        units[14] = new Settler(this, 14, 1, false, 25, Sprite.coordinate(byteBuffer, 27, true) - originX,
                Sprite.coordinate(byteBuffer, 27, false) - originY, 0 * gridColumns + 6, -1, 0, "", -1);
        // units placed on the cell of their parent unit
        units[17] = new Settler(this, 17, 3, false, 28,
                gridOriginX + units[11].cell % gridColumns * gridStepX[0] + units[11].cell / gridColumns * gridStepX[1],
                gridOriginY + units[11].cell % gridColumns * gridStepY[0] + units[11].cell / gridColumns * gridStepY[1],
                units[11].cell, 11, 1, pickRandomOption(Resources.text(65568)), 1 * gridColumns + 2);
        units[18] = new Settler(this, 18, 3, false, 28,
                gridOriginX + units[11].cell % gridColumns * gridStepX[0] + units[11].cell / gridColumns * gridStepX[1],
                gridOriginY + units[11].cell % gridColumns * gridStepY[0] + units[11].cell / gridColumns * gridStepY[1],
                units[11].cell, 11, 1, pickRandomOption(Resources.text(65569)), 2 * gridColumns + 3);
        units[19] = new Settler(this, 19, 3, false, 28,
                gridOriginX + units[11].cell % gridColumns * gridStepX[0] + units[11].cell / gridColumns * gridStepX[1],
                gridOriginY + units[11].cell % gridColumns * gridStepY[0] + units[11].cell / gridColumns * gridStepY[1],
                units[11].cell, 11, 1, pickRandomOption(Resources.text(65570)), 2 * gridColumns + 1);
        units[20] = new Settler(this, 20, 4, false, 31,
                gridOriginX + units[12].cell % gridColumns * gridStepX[0] + units[12].cell / gridColumns * gridStepX[1],
                gridOriginY + units[12].cell % gridColumns * gridStepY[0] + units[12].cell / gridColumns * gridStepY[1],
                units[12].cell, 12, 1, pickRandomOption(Resources.text(65571)), 2 * gridColumns + 4);
        units[21] = new Settler(this, 21, 4, false, 31,
                gridOriginX + units[12].cell % gridColumns * gridStepX[0] + units[12].cell / gridColumns * gridStepX[1],
                gridOriginY + units[12].cell % gridColumns * gridStepY[0] + units[12].cell / gridColumns * gridStepY[1],
                units[12].cell, 12, 1, pickRandomOption(Resources.text(65572)), 2 * gridColumns + 2);
        units[22] = new Settler(this, 22, 4, false, 31,
                gridOriginX + units[12].cell % gridColumns * gridStepX[0] + units[12].cell / gridColumns * gridStepX[1],
                gridOriginY + units[12].cell % gridColumns * gridStepY[0] + units[12].cell / gridColumns * gridStepY[1],
                units[12].cell, 12, 1, pickRandomOption(Resources.text(65573)), 1 * gridColumns + 3);
        units[26] = new Settler(this, 26, 8, false, 34,
                gridOriginX + units[16].cell % gridColumns * gridStepX[0] + units[16].cell / gridColumns * gridStepX[1],
                gridOriginY + units[16].cell % gridColumns * gridStepY[0] + units[16].cell / gridColumns * gridStepY[1],
                units[16].cell, 16, 1, pickRandomOption(Resources.text(65577)), 6 * gridColumns + 4);
        units[27] = new Settler(this, 27, 8, false, 34,
                gridOriginX + units[16].cell % gridColumns * gridStepX[0] + units[16].cell / gridColumns * gridStepX[1],
                gridOriginY + units[16].cell % gridColumns * gridStepY[0] + units[16].cell / gridColumns * gridStepY[1],
                units[16].cell, 16, 1, pickRandomOption(Resources.text(131072)), 4 * gridColumns + 6);
        units[24] = new Settler(this, 24, 6, false, 36,
                gridOriginX + units[14].cell % gridColumns * gridStepX[0] + units[14].cell / gridColumns * gridStepX[1],
                gridOriginY + units[14].cell % gridColumns * gridStepY[0] + units[14].cell / gridColumns * gridStepY[1],
                units[14].cell, 14, 2, pickRandomOption(Resources.text(65575)), 4 * gridColumns + 2);
        units[23] = new Settler(this, 23, 5, false, 37,
                gridOriginX + units[13].cell % gridColumns * gridStepX[0] + units[13].cell / gridColumns * gridStepX[1],
                gridOriginY + units[13].cell % gridColumns * gridStepY[0] + units[13].cell / gridColumns * gridStepY[1],
                units[13].cell, 13, 1, pickRandomOption(Resources.text(65574)), 5 * gridColumns + 5);
        units[25] = new Settler(this, 25, 7, false, 38,
                gridOriginX + units[15].cell % gridColumns * gridStepX[0] + units[15].cell / gridColumns * gridStepX[1],
                gridOriginY + units[15].cell % gridColumns * gridStepY[0] + units[15].cell / gridColumns * gridStepY[1],
                units[15].cell, 15, 1, pickRandomOption(Resources.text(65576)), 3 * gridColumns + 3);
        units[28] = new Settler(this, 28, 2, false, 44,
                gridOriginX + units[8].cell % gridColumns * gridStepX[0] + units[8].cell / gridColumns * gridStepX[1],
                gridOriginY + units[8].cell % gridColumns * gridStepY[0] + units[8].cell / gridColumns * gridStepY[1],
                units[8].cell, 8, 1, "", -1);
        units[29] = new Settler(this, 29, 2, false, 44,
                gridOriginX + units[8].cell % gridColumns * gridStepX[0] + units[8].cell / gridColumns * gridStepX[1],
                gridOriginY + units[8].cell % gridColumns * gridStepY[0] + units[8].cell / gridColumns * gridStepY[1],
                units[8].cell, 8, 1, "", -1);
        units[30] = new Settler(this, 30, 2, false, 44,
                gridOriginX + units[8].cell % gridColumns * gridStepX[0] + units[8].cell / gridColumns * gridStepX[1],
                gridOriginY + units[8].cell % gridColumns * gridStepY[0] + units[8].cell / gridColumns * gridStepY[1],
                units[8].cell, 8, 1, "", -1);
        // drawOrder starts as 0 to 30, one entry per units slot, and sortUnits then reorders it.
        for (int index = 0; index < 31; index++) {
            drawOrder[index] = index;
        }
        sortUnits();
        titleX = Sprite.coordinate(byteBuffer, 33, true) - originX;
        titleY = Sprite.coordinate(byteBuffer, 33, false) - originY;
        infoX = Sprite.coordinate(byteBuffer, 23, true) - originX;
        infoY = Sprite.coordinate(byteBuffer, 23, false) - originY;
        buttonX = Sprite.coordinate(byteBuffer, 34, true) - originX;
        buttonY = Sprite.coordinate(byteBuffer, 34, false) - originY;
        labelX = Sprite.coordinate(byteBuffer, 35, true) - originX;
        labelY = Sprite.coordinate(byteBuffer, 35, false) - originY;
        iconX = Sprite.coordinate(byteBuffer, 36, true) - originX;
        iconY = Sprite.coordinate(byteBuffer, 36, false) - originY;
        for (int index = 0; index < 12; index++) {
            incomeHistory[index] = 0;
            balanceHistory[index] = 0;
            expenseHistory[index] = 0;
        }
        cellDone = new boolean[25];
        cellOpen = new boolean[25];
        openCellCount = 25;
        // Cell 23 starts closed, so openCellCount ends at 24 of 25.
        for (int index = 0; index < 25; index++) {
            if (index == 23) {
                cellOpen[index] = false;
                openCellCount--;
            } else {
                cellOpen[index] = true;
            }
        }
        // Each product is taken before its division, so truncation happens once. centerY is 2/5 of
        // top + bottom, four fifths of the vertical midpoint: top 0, bottom 100, scale 250 gives
        // 500 * 100 / 5 = 10000.
        centerX = scale * (viewLeft + viewRight) / 2;
        centerY = (scale << 1) * (viewTop + viewBottom) / 5;
        Resources.register(6789, 5, Sprite.create(5832728, 0, 1), 0);
        Resources.register(6788, 7, Sprite.create(5832726, 0, 1), 2);
        Resources.register(9, 10, Sprite.create(5832730, 0, 1), 2);
        Resources.register(6786, 15, null, 0);
        tickInterval = 2500;
        frameCount = 0;
        // cycle back to the first expansion level
        while (expansionLevel != 0) {
            nextExpansion();
        }
        points = 0;
        pendingIncome = 0;
        pendingCost = 0;
        tickCount = 0;
        funds = 35000;
        round = 1;
        roundProgress = 0;
        penalty = 0;
        builtCount = 0;
        soldCount = 0;
        specialActionCount = 0;
        failCount = 0;
        bonusTimer = 0;
        bonusState = 0;
        warningCount = 0;
        bonusLevel = 0;
        comboCount = 0;
        comboTimer = 0;
        eventTimer = 0;
        eventState = 0;
        alertTimer = 0;
        weekStats = new int[7];
        messageTimer = 0;
        messageState = 0;
        selectedItem = -1;
        flags = new int[16];
        // This must follow the resets above, which would otherwise clear flags and bonusLevel.
        if (bonusUnlocked) {
            flags[15] = 1;
            cellDone[0] = true;
            bonusLevel = 1;
        }
        stepCount = 0;
        // Mode 2 halves tickInterval from 2500 to 1250 and returns before the mode 0 check and the
        // mode 3 menu.
        if (gameMode == 2) {
            units[11].active = true;
            units[12].active = true;
            units[17].active = true;
            units[17].name = units[17].baseName;
            units[20].active = true;
            units[20].name = units[20].baseName;
            tickInterval /= 2;
            return;
        }
        // Mode 0 sorts again after checkProgress. Modes other than 0, 2 and 3 end with the setup
        // above.
        if (gameMode == 0) {
            checkProgress(true);
            sortUnits();
            return;
        }
        if (gameMode == 3) {
            openMenu(0);
            debugMode = true;
            setActive(false);
        }
    }

    // picks one of the comma-separated options at random
    private static String pickRandomOption(String s) {
        StringBuffer buffer = new StringBuffer(s);
        // count is commas plus one. "a,b" gives two options, an empty string gives one empty
        // option, and a trailing comma adds an empty last option.
        int count = 1;
        for (int pos = 0; pos < buffer.length(); pos++) {
            if (buffer.charAt(pos) == ',') {
                count++;
            }
        }
        int start = 0;
        String[] options = new String[count];
        int option = 0;
        for (int pos = 0; pos < buffer.length(); pos++) {
            if (buffer.charAt(pos) == ',') {
                options[option] = s.substring(start, pos);
                start = pos + 1;
                option++;
            }
        }
        options[option] = s.substring(start, buffer.length());
        // random(count) must return 0 to count - 1 for this index to be in range.
        return options[random(count)];
    }

    /**
     * The array is sized by countUnits(999) but filled by the filter below, so the two must agree.
     * More matches than count overflow the array; fewer leave trailing zero ids.
     */
    private void collectSelectableUnits(int action) {
        int count;
        if ((count = countUnits(999)) > 0) {
            selectableUnits = new int[count];
            int next = 0;
            for (int id = 17; id <= 27; id++) {
                if (units[id] != null && units[id].active && units[id].level >= 3) {
                    selectableUnits[next++] = id;
                }
            }
            selectedChoice = -1;
            int pos = 0;
            // Any other action leaves selectedChoice at -1.
            if (action != 21 && previousMenuState != 9) {
                if (action == 6) {
                    // Picks the first listed unit in selectedGroup. As above, the loop stops only
                    // on a match, so such a unit must be in the list.
                    while (selectedChoice < 0) {
                        if (units[selectableUnits[pos]].group == selectedGroup) {
                            selectedChoice = pos;
                        }
                        pos++;
                    }
                }
            } else {
                // Action 21, or coming back from menu state 9, reselects selectedSlot. The loop
                // stops only on a match, so selectedSlot must be one of the listed ids.
                while (selectedChoice < 0) {
                    if (selectableUnits[pos] == selectedSlot) {
                        selectedChoice = pos;
                    }
                    pos++;
                }
            }
        } else {
            // No candidates clears the list, and choiceScroll is still reset below.
            selectableUnits = null;
        }
        choiceScroll = 0;
    }

    // reads the map bounds for the current expansion level from the sprite frame data
    private void loadLayout() {
        byteBuffer = Resources.loadBytes(5963782);
        int index = 0;
        short[] upperData = sprites[4].frameData();
        short[] leftData = sprites[5].frameData();
        short[] rightData = sprites[6].frameData();
        short[] lowerData = sprites[7].frameData();
        // Each sprite's values start one past dataOffset(); the indexes below are relative to that
        // base.
        int upperBase = sprites[4].dataOffset() + 1;
        int leftBase = sprites[5].dataOffset() + 1;
        int rightBase = sprites[6].dataOffset() + 1;
        int lowerBase = sprites[7].dataOffset() + 1;
        mapTop = upperData[upperBase + 2];
        // Only levels 0 to 2 set the view bounds; any other level keeps the previous ones. viewTop
        // is the same for all three.
        if (expansionLevel == 0 || expansionLevel == 1 || expansionLevel == 2) {
            viewTop = mapTop;
        }
        mapWidth = leftData[leftBase + 6] + rightData[rightBase + 6];
        if (expansionLevel == 0) {
            viewRight = leftData[leftBase + 1] + upperData[upperBase + 6];
        } else if (expansionLevel == 1 || expansionLevel == 2) {
            viewRight = mapWidth;
        }
        mapHeight = upperData[upperBase + 12] + lowerData[lowerBase + 12];
        if (expansionLevel == 0) {
            viewBottom = upperData[upperBase + 12];
        } else if (expansionLevel == 1) {
            viewBottom = upperData[upperBase + 7] + rightData[rightBase + 12];
        } else if (expansionLevel == 2) {
            viewBottom = mapHeight;
        }
        mapLeft = leftData[leftBase + 16];
        if (expansionLevel != 0 && expansionLevel != 1) {
            if (expansionLevel == 2) {
                viewLeft = mapLeft;
            }
        } else {
            viewLeft = leftData[leftBase + 1];
        }
        short leftEdge = leftData[leftBase + 1];
        // originX is picked so that layout point 1 lands on leftEdge: units[0].x = coordinate(1) -
        // originX = leftEdge.
        originX = Sprite.coordinate(byteBuffer, 1, true) - leftEdge;
        originY = Sprite.coordinate(byteBuffer, 1, false);
        fixedWidth = 100000;
        // This is integer division. A mapWidth of 400 gives scale 250. A width of 0 throws
        // ArithmeticException, and one above 100000 gives 0.
        scale = fixedWidth / mapWidth;
        scaledHeight = scale * mapHeight;
    }

    private void tryUnitUpgrade() {
        // The comparison is strict: a value of exactly 30000 shows the message instead.
        if (units[selectedSlot].stats[3] > 30000) {
            specialActionCount++;
            changeState(7);
            // Level 3 opens panel page 0, and level 4 opens page 1.
            panel.show(0 + units[selectedSlot].level - 3);
            return;
        }
        showMessage(Resources.format(Resources.text(131115), new String[]{units[selectedSlot].name}));
    }

    private void nextExpansion() {
        expansionLevel = expansionLevel == 0 ? 1 : expansionLevel == 1 ? 2 : 0;
        // The layout is reloaded first so that originX and originY match the new level before unit
        // 9 is placed.
        loadLayout();
        if (expansionLevel == 1) {
            units[1].active = true;
            units[7].active = true;
            units[9].x = Sprite.coordinate(byteBuffer, 31, true) - originX;
            units[9].y = Sprite.coordinate(byteBuffer, 31, false) - originY;
            units[9].stage = 1;
            // This is column 0 of row 2; with 7 columns that is cell 14.
            units[9].targetCell = 2 * gridColumns;
            refreshLayout();
            return;
        }
        if (expansionLevel == 2) {
            units[2].active = true;
            units[3].active = true;
            units[6].active = true;
            units[9].x = Sprite.coordinate(byteBuffer, 16, true) - originX;
            units[9].y = Sprite.coordinate(byteBuffer, 16, false) - originY;
            units[9].stage = 2;
            units[9].targetCell = 5 * gridColumns;
            refreshLayout();
            return;
        }
        // Back at level 0, the units opened by levels 1 and 2 are switched off.
        units[1].active = false;
        units[7].active = false;
        units[2].active = false;
        units[3].active = false;
        units[6].active = false;
        units[9].targetCell = 0 * gridColumns;
        units[9].x = Sprite.coordinate(byteBuffer, 25, true) - originX;
        units[9].y = Sprite.coordinate(byteBuffer, 25, false) - originY;
        units[9].stage = 0;
        refreshLayout();
    }
}
