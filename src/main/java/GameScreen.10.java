import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    public int state = -1;
    
    /**
     * Field initializers run in order, so this starts at -1, the same as state.
     */
    private int previousMenuState = state;
    
    private boolean paused = false;
    private boolean flagN = false;
    
    private int selectedItem;
    //menu/unit currently selected
    public int selectedSlot;
    
    private static int[] levelIds = {
            196609, 196610, 196611, 196612,
            196613, 196614, 196615, 196616,
            196617, 196618, 196619, 196620,
            196621, 196622, 196623, 196624,
            196625, 196626, 196627, 196628,
            196629
    };
    
    private static int[] itemIds = {
        196630, 196631, 196636, 196637,
        196641, 196644, 196647, 196650,
        196651, 196632, 196633, 196634,
        196635, 196638, 196639, 196640,
        196642, 196643, 196645, 196646,
        196648, 196649, 196652, 196653,
        196654, 196655
    };

    private boolean[] enabledFlags;
    
    public Dialog board;
    
    private String playerName = "";
    
    //dynamic screen width and height
    public int screenWidth, screenHeight;
    private int[] pendingKeys, pendingValues;
    //sprite table
    public Sprite[] sprites;
    private int activeIndex;
    //size of a grid cell in pixels
    private int cellSize;
    //the region coordinates
    private int cameraOffsetX, cameraOffsetY;
    //columns per mesh
    public static int gridColumns = 7;
    public static int activeTiles = 0;
    public static int gridOriginY = 0;
    public static int[] cellStepX = new int[2];
    public static int[] cellStepY = new int[2];
    /**
     * The size is taken from gridColumns and gridRows when the screen is built, and it does not
     * follow later changes to them.
     */
    private boolean[] cellBlocked = new boolean[GameScreen.gridColumns * GameScreen.gridRows];
    //game data
    public Settler[] units;
    private boolean closeRequested;
    public OutlinedFont font;
    public int animTick;
    private int[] monthDays = new int[12];
    private int[] monthStarts = new int[12], monthLengths = new int[12];
    private int balance;
    private StageScreen soundManager;
    private static int idleTicks = 0;
    
    private static  int[] idsOrder;
    
    private static int currentUnitSlot;
    private  int hoverIndex;
    private int[] dialogOptions;
    private String[] captions;
    private int dialogIndex;
    private String[] messages = {""};
    private int[] actions;
    private int cursor2;
    private boolean active;
    
    private void drawTargetList(Graphics g, boolean isSettling) {
        int unitIndex = 0;
        int targetOffset;
        if (state == 5) {
            targetOffset = actions[cursor2];
        } else {
            targetOffset = selectedItem;
        }
        int[] targets = new int[3];
        int ring = 0;
        // Collects active settlers in slots 17..27 that are paired with targetOffset and have kind
        // 3 or higher. The targets array holds three entries.
        for (int i = 17; i <= 27; i++) {
            if (units[i] != null && units[i].partnerIndex == targetOffset && units[i].active && units[i].kind >= 3) {
                targets[ring++] = i;
            }
        }
        // In states 20 and 21, or in 22 when entered from 21, the list is replaced by the selected
        // slot alone.
        if (state == 20 || state == 21 
        	|| (state == 22 && previousMenuState == 21)) {
            targets[0] = selectedSlot;
            ring = 1;
        }
        int x = screenWidth / 2 - sprites[72].getWidth() - 30;
        for (int i = 0; i < ring; i++) {
        	int yy;
        	int forTableHeight = yy = 2 + sprites[74].getHeight();
        	int ox = x - (sprites[72].getWidth() / 2) - (sprites[70].getWidth() / 2);
            yy += 2;
            x += 2;
            int[] priorityValues = new int[6];
            int[] priorityFrames = new int[6];
            boolean[] warnings = new boolean[6];
            int j = 0;
            // collect needs at or below 30 percent, skipping need 1
            for (int il = 0; il < 6; il++) {
                int value;
                // Needs are stored on a 0..100000 scale and this converts them to a truncated
                // percent. For example, 30999 gives 30, which still counts as low.
                if ((value = units[targets[i]].needs[il] * 100 / 100000) <= 30 && il != 1) {
                    warnings[j] = false;
                    priorityValues[j] = value;
                    priorityFrames[j] = il;
                    j++;
                }
            }
            // every other second the low needs are shown instead of the name
            if (j > 0 && animTick % 2000 > 1000) {
                boolean[] sortedFlags = new boolean[j];
                for (int i2 = 0; i2 < j; i2++) {
                	sortedFlags[i2] = true;
                }
                int[] sortedIndexes = new int[j];
                boolean[] flags = new boolean[j];
                for (int k = 0; k < j; k++) {
                    // The start of 101 is above any collected value, so each pass finds an
                    // unpicked entry. The strict comparison keeps the lower need index first on
                    // ties.
                    int minPriority = 101;
                    int minIndex = -1;
                    for (int i2 = 0; i2 < j; i2++) {
                    	if (priorityValues[i2] < minPriority && sortedFlags[i2]) {
                            minPriority = priorityValues[i2];
                            minIndex = i2;
                        }
                    }
                    sortedIndexes[k] = priorityFrames[minIndex];
                    flags[k] = warnings[minIndex];
                    sortedFlags[minIndex] = false;
                }
                int spriteX = -(sprites[72].getWidth() / 2) + (sprites[70].getWidth() / 2) - 3;
                int spriteY = yy + sprites[70].getHeight() / 2;
                // At most three need icons are drawn, even when more needs are low.
                for (int n = 0; (n < j) && (n < 3); n++) {
                    // The warnings entries are only ever set to false, so the frame 7 backing is
                    // the one drawn.
                    if (flags[n]) {
                        sprites[70].setFrame(6);
                    } else {
                        sprites[70].setFrame(7);
                    }
                    sprites[70].draw(g, x + spriteX, spriteY);
                    sprites[70].setFrame(sortedIndexes[n]);
                    sprites[70].draw(g, x + spriteX, spriteY);
                    spriteX += sprites[70].getWidth() + 1;
                }
                yy = spriteY + (sprites[70].getHeight() / 2);
            } else {
                int  h = Math.max(0, font.getHeight() - sprites[70].getHeight());
                font.drawString(g, units[targets[i]].title, x, yy - h, Graphics.TOP | Graphics.HCENTER);
                yy += (sprites[70].getHeight() / 2) << 1;
            }

            yy += sprites[72].getHeight();
            drawGauge(g, units[targets[i]].morale * 100 / 100000, 8, x, yy);
            x += sprites[72].getWidth() + 2;
            yy += sprites[72].getHeight() + 2;
            // Box width runs from ox to the current x, trimmed by the same icon offsets used at
            // the start of the row.
            int valTableHeigth = x - ox - (sprites[72].getWidth() / 2) + (sprites[70].getWidth() / 2) - 3;
            // The highlight box surrounds only the entry whose index equals idleTicks, and only
            // while settling. It widens to the title when the title is wider than the icons.
            if (idleTicks == i && isSettling) {
                g.setColor(16776960);
                if (font.stringWidth(units[targets[i]].title) > valTableHeigth) {
                	ox = x - sprites[72].getWidth() - 2 
                			- (font.stringWidth(units[targets[i]].title) / 2);
                	valTableHeigth = font.stringWidth(units[targets[i]].title);
                }
                g.drawRect(ox, forTableHeight, valTableHeigth, yy - forTableHeight);
            }
            x += 26;
        }
        if (state == 9) {
            // The arrow is placed over the selected unit in screen coordinates, raised by half the
            // unit sprite's height.
            int arrowX = units[selectedSlot].getCost(cellSize) - cameraOffsetX;
            int arrowY = units[selectedSlot].getYield(cellSize) - cameraOffsetY
                    - sprites[units[selectedSlot].spriteId].getHeight() / 2;
            sprites[65].draw(g, arrowX, arrowY);
        }
        if (isSettling) {
            font.drawString(g, Texts.getText(131129), screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        drawScore(g);
        drawSparks(g);
    }
    
    private void drawSparks(Graphics g){
        for (int i = 0; i < 12; i++) {
	        if (monthDays[i] > 0) {
	            int dd = monthDays[i] / 5;
	            // monthDays / 5 is used as an angle wrapped to 0..359, which sways the spark
	            // sideways by up to twice the sprite width scaled by sinFixed.
	            int sx = (sinFixed(dd % 360) << 1) * sprites[62].getWidth() / 10000;
	            // The frame advances every 100 units and stops at the last frame. For example, 250
	            // gives frame 2.
	            sprites[62].setFrame(Math.min(monthDays[i] / 100, 
	            		sprites[62].frameCount() - 1));
	            // monthStarts is a 0..100000 fraction of screen height, so 50000 places the spark
	            // at mid-screen.
	            sprites[62].draw(g, monthLengths[i] - cameraOffsetX + sx, monthStarts[i] * screenHeight / 100000);
	        }
        }
    }
    
    private void drawScore(Graphics g){
		int y = 2 + sprites[73].getTextHeight();
    	int x = screenWidth;
        // Digits are drawn right to left for at most six places. j == 1 makes a zero balance still
        // show "0". For example, 305 draws 5, then 0, then 3.
        for (int j = 1; j < 1000000; j *= 10) {
            if (balance / j > 0 || j == 1) {
            	x -= sprites[73].getWidth();
                // This gives the digit at place j, the same as (balance / j) % 10 for a
                // non-negative balance.
                int kp = balance / j - balance / (j * 10) * 10;
                sprites[73].setFrame(kp);
                sprites[73].draw(g, x, y);
            }
        }
        // The currency icon sits just left of the leftmost digit drawn.
        int sx = x - (sprites[73].getWidth() + (sprites[74].getWidth() - 
        											sprites[74].getPadding()));
        sprites[74].draw(g, sx, y);
    }
    
    private void drawUnitPanel(Graphics g) {
        int[][] imageIDS_male = {
            new int[]{90, 93, 96},
            new int[]{90, 93, 96},
            new int[]{90, 93, 96},
            new int[]{125, 128, 131},
            new int[]{125, 128, 131},
            new int[]{125, 128, 131},
            new int[]{147, 148, 149},
            new int[]{137, 138, 139},
            new int[]{144, 144, 144},
            new int[]{106, 106, 106},
            new int[]{106, 106, 106},
        };
        // idsOrder maps the panel slot to a unit slot in 17..27. The image table row is that slot
        // minus 17, so its 11 rows cover slots 17..27.
        int highestIndex = idsOrder[currentUnitSlot];
        int spViewerIndex = imageIDS_male[highestIndex - 17][0];
        soundManager.drawBackground(g, units[highestIndex].kind - 3, 0);
        int yStart = 0;
        if (countCompleted(999) > 1) {
            sprites[64].setFrame(0);
            sprites[64].draw(g, sprites[64].getWidth(), sprites[64].getHeight() / 2);
            sprites[64].setFrame(2);
            sprites[64].draw(g, screenWidth - sprites[64].getWidth(),
                    sprites[64].getHeight() / 2);
        } else if (countCompleted(999) > 1) {
            int offset = 0;
            font.getHeight();
            int offset2 = 0;
            font.getHeight();
            font.drawString(g, "<<", 4 - animTick % 600 / 200, 0, Graphics.TOP | Graphics.LEFT);
            font.drawString(g, ">>", screenWidth - (4 - animTick % 600 / 200), 0, Graphics.TOP | Graphics.RIGHT);
        }
        if (screenHeight > 70) {
            font.drawString(g, units[highestIndex].title, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        font.getHeight();
        int moralePercent;
        // boolY marks morale of 80 percent or more, and boolX marks morale below 30 percent. They
        // pick the overlay frames 2 and 1.
        boolean boolY = ((moralePercent = units[highestIndex].morale * 100 / 100000) >= 80);
        boolean boolX = (moralePercent < 30);
        sprites[spViewerIndex].setFrame(0);
        hoverIndex = -1;
        int space = screenHeight / 50;
        int spaceVertical = screenWidth / 15;
        // Room is left below the portrait for the gauge rows, the spacing and the softkey bar.
        yStart = screenHeight - 4 * sprites[72].getHeight() - space * 2 - Texts.getSoftkeyHeight() - 40;
        // Slot 24 is drawn one spacing step higher.
        if (highestIndex == 24) {
        	yStart -= space;
        }
        sprites[spViewerIndex].draw(g, screenWidth >> 1, yStart);
        
        // overlay frames are drawn for all but sprites 28 to 35
        if (spViewerIndex < 28 || spViewerIndex > 35) {
            if (boolX) {
                sprites[spViewerIndex].setFrame(1);
                sprites[spViewerIndex].draw(g, screenWidth >> 1, yStart);
            }
            if (boolY) {
                sprites[spViewerIndex].setFrame(2);
                sprites[spViewerIndex].draw(g, screenWidth >> 1, yStart);
            }
            sprites[spViewerIndex].setFrame(0);
        }
        short dox = 0;
        int fx = screenWidth;
        int doy = yStart;
        int foy = yStart;
        Object obj = null;
        int dataLength = 0;
        if (spViewerIndex < 28 || spViewerIndex > 35) {
            short[] seqData = sprites[spViewerIndex].getFrameData();
            int soffset = sprites[spViewerIndex].getFrameOffset();
            // attachment points 7 and 8 give the offsets of the two action icons
            for (int i = 0; i < seqData[soffset]; i++) {
                if (seqData[soffset + i * 5 + 1] == 7) {
                    dox = seqData[soffset + i * 5 + 2];
                    doy = seqData[soffset + i * 5 + 3];
                }
                if (seqData[soffset + i * 5 + 1] == 8) {
                    fx = seqData[soffset + i * 5 + 2];
                    foy = seqData[soffset + i * 5 + 3];
                }
            }
        }
        // A value of -1 means no icon is shown.
        if (units[highestIndex].lastTarget != -1) {
            sprites[87].setFrame(units[highestIndex].lastTarget);
            sprites[87].draw(g, (screenWidth >> 1) + dox, yStart + doy);
        }
        if (units[highestIndex].lastAction != -1) {
            sprites[87].setFrame(units[highestIndex].lastAction);
            sprites[87].draw(g, (screenWidth >> 1) + fx, yStart + foy);
        }
        // Three rows of two gauges follow. The left column holds morale, need 3 and need 2, and
        // the right column holds need 0, need 5 and need 4. Each icon frame equals the need index,
        // and morale uses frame 8.
        yStart = screenHeight - 3 * sprites[72].getHeight() - space * 2 - Texts.getSoftkeyHeight();
        int x = (screenWidth / 2) - (sprites[72].getWidth() / 2) - spaceVertical;
        drawGauge(g, units[highestIndex].morale * 100 / 100000, 8, x, yStart);
        
        x = (screenWidth / 2) + (sprites[72].getWidth() / 2) + spaceVertical;
        drawGauge(g, units[highestIndex].needs[0] * 100 / 100000, 0, x, yStart);
        
        yStart += (sprites[72].getHeight() + space);
        x = (screenWidth / 2) - (sprites[72].getWidth() / 2) - spaceVertical;
        drawGauge(g, units[highestIndex].needs[3] * 100 / 100000, 3, x, yStart);
        
        x = (screenWidth / 2) +  (sprites[72].getWidth() / 2) + spaceVertical;
        drawGauge(g, units[highestIndex].needs[5] * 100 / 100000, 5, x, yStart);
        
        yStart += (sprites[72].getHeight() + space);
        x = (screenWidth / 2) - (sprites[72].getWidth() / 2) - spaceVertical;
        drawGauge(g, units[highestIndex].needs[2] * 100 / 100000, 2, x, yStart);
        
        x = (screenWidth / 2) + (sprites[72].getWidth() / 2) + spaceVertical;
        drawGauge(g, units[highestIndex].needs[4] * 100 / 100000, 4, x, yStart);
    }

    private void drawGauge(Graphics g, int sx, int chunkIndex, int x, int y) {
        sprites[70].setFrame(chunkIndex);
        sprites[70].draw(g, x - (sprites[72].getWidth() / 2) - 2, y);
        sprites[72].setFrame(0);
        sprites[72].draw(g, x, y);
        short[] clip = sprites[72].getFrameData();
        int sequenceOffset = sprites[72].getFrameOffset();
        // The thresholds are 80 or more for frame 1, 31..79 for frame 2, and 30 or less for frame
        // 3. The 30 matches the low-need cut used in the target list.
        if (sx >= 80) {
            sprites[72].setFrame(1);
        } else if (sx > 30) {
            sprites[72].setFrame(2);
        } else {
            sprites[72].setFrame(3);
        }
        // clip the filled bar to the given percentage
        int x1 = x + clip[sequenceOffset + 2];
        int y1 = y + clip[sequenceOffset + 3];
        int w1 = clip[sequenceOffset + 4] * sx / 100;
        int h1 = clip[sequenceOffset + 5];
        g.setClip(x1, y1, w1, h1);
        // Only the clipped bar area is filled with the current color before the bar frame is drawn
        // over it.
        g.fillRect(0, 0, screenWidth, screenHeight);
        sprites[72].draw(g, x, y);
        // The full-screen clip is restored so later drawing is not cut to the bar.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawDialog(Graphics g) {
        if (dialogOptions != null) {
            int questionIcon = 86;
            // State 22 takes its option icons from sprite 88 instead of 86.
            if (state == 22) {
                questionIcon = 88;
            }
            int tiny = sprites[67].getWidth() + 2;
            int small = sprites[67].getHeight() + 3;
            board.fillPanel(g, (screenWidth >> 1) - tiny * 3,
                    (screenHeight >> 1) - small, tiny * 6, (small << 1) + font.getHeight());
            Dialog.drawFrame(g, 
            		(screenWidth >> 1) - tiny * 3, (screenHeight >> 1) - small, tiny * 6, (small << 1) + font.getHeight());
            font.drawString(g, captions[dialogIndex], screenWidth >> 1, (screenHeight >> 1) + small, Graphics.TOP | Graphics.HCENTER);
            //draw arrows for left/right scrolling
            if (dialogOptions.length > 3) {
                sprites[64].setFrame(0);
        		sprites[64].draw(g, 
                		(screenWidth >> 1) - (tiny * 5 / 2) 
                		+ (sprites[64].getWidth() / 8),
                		screenHeight >> 1);
            }
            if (dialogOptions.length > 3) {
                sprites[64].setFrame(2);
                sprites[64].draw(g,  
                		(screenWidth >> 1) + (tiny * 5 / 2) 
                		- (sprites[64].getWidth() / 8),
                		screenHeight >> 1);
            }
            int[] targets = new int[3];
            int targetIndex = 0;
            //position of the selected option among the three shown
            int part = 1;
            
            // The three-slot window keeps the selection in the middle except at either end. For
            // example, with 5 options and index 4 the window shows options 2, 3 and 4 and
            // highlights slot 2. The window reads three consecutive options, so dialogOptions
            // needs at least three entries.
            if (dialogIndex == dialogOptions.length - 1) {
                part = 2;
            } else if (dialogIndex == 0) {
                part = 0;
            }
            
            int j = 0, indexTextX = 2;
            if (part == 1) {
            	j = dialogIndex - 1;
                indexTextX = dialogIndex + 1;
            } else if (part == 2) {
            	j = dialogIndex - 2;
            	indexTextX = dialogIndex;
            }
            for (int index = j; index <= indexTextX; index++) {
                targets[targetIndex] = dialogOptions[index];
                targetIndex++;
            }
            for (int i = 0; i < targets.length; i++) {
                if (sprites[67] != null && i == part) {
                    sprites[67].draw(g, (screenWidth >> 1) - (tiny * 3 / 2) + (tiny * 3 / 2 * i),
                            screenHeight >> 1);
                }
                sprites[questionIcon].setFrame(targets[i]);
                sprites[questionIcon].draw(g, (screenWidth >> 1) - (tiny * 3 / 2) + (tiny * 3 / 2 * i), screenHeight >> 1);
            }
        }
    }
    
    public final void markRedraw(){
        active = true;
    }
    
    public final void markClosed(){
        closeRequested = true;
    }
    
    /**
     * The name and flags are cleared before startStage so the new stage begins unpaused.
     */
    public final void reset() {
        playerName = "";
        paused = false;
        flagN = false;
        startStage(false);
    }
    
    private void resetUnits() {
        for (int i = 17; i < 28; i++) {
            if (units[i] != null) {
                units[i].setMode(0);
                units[i].task = -1;
                units[i].tile = units[i].homeTile;
                units[i].taskTimer = 0;
                units[i].update(1, 1, cellBlocked);
                // Units are placed at their partner's tile. The tile index is split into column
                // (tile % gridColumns) and row (tile / gridColumns) and projected through the two
                // step vectors. With 7 columns, tile 15 is column 1, row 2.
                units[i].posX = activeTiles + units[units[i].partnerIndex].tile % gridColumns * cellStepX[0] + units[units[i].partnerIndex].tile / gridColumns * cellStepX[1];
                units[i].posY = gridOriginY + units[units[i].partnerIndex].tile % gridColumns * cellStepY[0] + units[units[i].partnerIndex].tile / gridColumns * cellStepY[1];
            }
        }
        // The blocked grid is rebuilt once, after every unit has been moved.
        buildGridBlocked(0, 0);
    }
}
