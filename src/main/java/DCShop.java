/*
 * Builds a shop screen from one binary resource and spreads the heavy work over many tick() calls.
 * While busy is set, each call runs one step, and paint() draws a progress bar instead of the
 * screen. The first eight steps load sprites, pictures and fonts, then parse the resource header.
 * Later, each request in pendingIndex runs as a transition: it drops the cached cells of the group
 * being left, builds the cells still needed, then activates the item. A cell becomes the active
 * Dialog, a row becomes a list of actions, and a column dispatches one of its two actions at once.
 * handleAction() turns actions into jumps through jumpTargets and a history stack, and that feeds
 * pendingIndex back into tick().
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen driven by one binary resource. Items share one index space: cells first, then rows,
 * then columns. Heavy work is split into steps, one per tick() call, so paint() can show a
 * progress bar in between.
 */
public class DCShop extends GameMidlet {

   	/**
   	 * Static, so it stays true across instances. tick() runs its setup steps only while this is
   	 * false, and resetCells() clears the cell cache only once it is true.
   	 */
   	public static boolean initialized=false;
    private ShopScreen panel;
    /**
     * Set during setup. The cell builder, loadRow() and loadColumn() reload the resource bytes by
     * this id each time they read a record.
     */
    private int dataResId;
    /**
     * Indexed by action number and holding the item to jump to. Each entry is read as big-endian
     * 16 bits with a signed high byte, so bytes FF FF give (-1 << 8) | 0xFF = -1, meaning no jump.
     */
    private int[] jumpTargets;
    /**
     * Byte offset of each item's record in the resource, one entry per item in the shared index
     * space.
     */
    private int[] dataOffsets;
    /**
     * Group of each item, read as a signed byte, so a stored 0xFF becomes -1, which tick() treats
     * as belonging to no group.
     */
    private int[] itemKinds;
   
    /**
     * Stays -1 until the first item has been activated.
     */
    private int selectedIndex=-1;
    /**
     * Item waiting to be shown. tick() keeps working while this is not -1.
     */
    private int pendingIndex=-1;
    /**
     * These three are cleared when an item is left. After activation, only the one matching the
     * new item's region is set.
     */
    private Dialog activeCell;
    private int[] activeRows;
    private int[] activeLinks;
    /**
     * Cache of built cell dialogs. A null entry is rebuilt the next time its cell is needed.
     */
    private Dialog[] cells;
    /**
     * Flat (flag, action) pairs for each cell, or null when the cell has no links.
     */
    private int[][] cellEvents;
    private int[][] rowData;
    private int[][] colData;
    /**
     * With 3 cells, 2 rows and 1 column, the cells are 0..2, rowBase is 3 (rows 3..4), and colBase
     * is 5 (column 5).
     */
    private int firstCount;
    private int cellCount;
    private int rowBase;
    private int rowCount;
    private int colBase;
    private int colCount;
    /**
     * Set when an action jumps to a target and cleared on back. While set, an activated cell gets
     * its focus reset to 0.
     */
    private boolean jumped;
    /**
     * Decides whether the current item is pushed onto history when an action jumps away from it.
     */
    private boolean pushHistory;
    /**
     * Stack of item indices, with historyTop as the count in use. It is sized to the total item
     * count.
     */
    private int[] history;
    private int historyTop;
    
    /**
     * True while setup or transition steps are pending. While set, paint() shows only progress and
     * handleKey() drops keys.
     */
    private boolean busy;
    private OutlinedFont plainStyle;
    private OutlinedFont labelStyle;
    private OutlinedFont highlightStyle;
    /**
     * stepIndex is the next step to run out of stepCount. In a transition, the first preStepCount
     * steps lay out the group, then come cellStepCount resource steps, then one step per entry in
     * pendingCells.
     */
    private int stepCount;
    private int stepIndex;
    private int preStepCount;
    private int cellStepCount;
    private int[] pendingCells;
    
    
    /**
     * Each call does at most one unit of heavy work and then returns, so the screen can repaint
     * between steps.
     */
    public final void tick(int elapsed){
    	
    	// The first call only arms the 8 setup steps. Each later call runs one step, and the call
    	// after the last step sets initialized and clears busy.
    	if(!initialized){
    		if(!busy){
    			stepCount = 8;
    			stepIndex = 0;
    			busy=true;
    		}else{
    			
    			if(stepIndex < stepCount){
        			switch(stepIndex){
        			case 0:
        				Sprite.initialize();
        				break;
        			case 1:
        				loadImages();
        				break;
        			case 2:
        				loadStyles();
        				break;
        			// Each marker height is the tallest frame plus 2 across all frames. For
        			// example, frames 10, 12 and 9 high give 14.
        			case 3: {
        				short[][] leftFrames = Sprite.loadFrames(LEFT_MARKER_IDS);
        				short[][] rightFrames = Sprite.loadFrames(RIGHT_MARKER_IDS);
        				Sprite leftSprite = new Sprite(leftFrames, true);
        				Sprite rightSprite = new Sprite(rightFrames, true);
        				Dialog.leftSprite = leftSprite;
        				Dialog.rightSprite = rightSprite;
        				Dialog.leftHeight = 0;
        				int i;
        				for(i = 0 ;i < leftSprite.getFrameCount();i ++){
        					leftSprite.setFrame(i, -1, true);
        					Dialog.leftHeight = Math.max(Dialog.leftHeight, leftSprite.getHeight() + 2);
        				}
        				Dialog.rightHeight = 0;
        				for(i = 0 ;i < rightSprite.getFrameCount(); i ++){
        					rightSprite.setFrame(i, -1, true);
        					Dialog.rightHeight = Math.max(Dialog.rightHeight, rightSprite.getHeight() + 2);
        				}
        				
        				short[][] pa = Sprite.loadFrames(PTS_A);
        				short[][] pb = Sprite.loadFrames(PTS_B);
        				new Sprite(pa, true);
        				new Sprite(pb, true);
        				break;}
        			case 4: {
        				Dialog.iconSprite = new Sprite(Sprite.loadFrame(ICON_RES), true);
        				break;}
        			// Empty steps still advance stepIndex, so they only lengthen the progress bar.
        			case 5: break;
        			case 6: {

        				// Needs the styles made in step 2, so this step must stay after it.
        				panel = new ShopScreen(this, highlightStyle, plainStyle, labelStyle);


        			    dataResId = DC_SHOP_RES_ID;


        			    // The header holds the action count and 16-bit targets, one skipped byte,
        			    // the three region counts, one kind byte per item, one 16-bit offset per
        			    // item, and then the index of the first item to show.
        			    byte[] data = Strings.loadBytes(DC_SHOP_RES_ID);
        			    int ptr =0;

        			    // read number of event IDs
        			    int eventCount = data[ptr++] & 0xFF;
        			    jumpTargets = new int[eventCount];
        			    for (int i = 0; i < eventCount; i++) {
        			        jumpTargets[i] = (data[ptr++] << 8) | (data[ptr++] & 0xFF);
        			    }

        			    // skip unused
        			    ptr++;

        			    // read data
        			    firstCount = 0;
        			    cellCount = data[ptr++] & 0xFF;
        			    rowBase = firstCount + cellCount;
        			    rowCount = data[ptr++] & 0xFF;
        			    colBase = rowBase + rowCount;
        			    colCount = data[ptr++] & 0xFF;

        			    int dataCount = cellCount + rowCount + colCount;
        			    itemKinds = new int[dataCount];
        			    for (int i = 0; i < itemKinds.length; i++) {
        			    	itemKinds[i] = data[ptr++];
        			    }

        			    dataOffsets = new int[dataCount];
        			    for (int i = 0; i < dataOffsets.length; i++) {
        			    	dataOffsets[i] = (data[ptr++] << 8) | (data[ptr++] & 0xFF);
        			    }

        			    // Index of the item shown first; tick() picks it up as pendingIndex
        			    // once initialization ends.
        			    pendingIndex = data[ptr] & 0xFF;

        			    // init arrays
        			    cells = new Dialog[cellCount];
        			    cellEvents = new int[cellCount][];
        			    rowData = new int[rowCount][];
        			    colData = new int[colCount][];

        			    // Rows and columns are read in full here. Cells are built only when a
        			    // transition needs them.
        			    int idx = cellCount;
        			    for (int i = 0; i < rowCount; i++) {
        			        loadRow(idx++);
        			    }
        			    for (int i = 0; i < colCount; i++) {
        			        loadColumn(idx++);
        			    }

        			    history = new int[cellCount + colCount + rowCount];
        			    historyTop =0;
        			    pushHistory = false;
        			} break;
        			case 7: break;
        			}

        			stepIndex++;
        		} else {
        			initialized=true;
    				busy=false;
        		}
    		}
    		return ;
    	}
    	
    	// This is a loop so that a column, which dispatches an action at once, can move on to the
    	// item that action set, within the same call.
    	while(pendingIndex != -1){
    		
    		if(!busy){
    			int prevKind = selectedIndex != -1 ? itemKinds[selectedIndex] : -1;
    			int kind = itemKinds[pendingIndex];

    			if (selectedIndex != -1) {
    				if (prevKind != -1) {
    					// drop the cached cells of the group being left
    					if (prevKind != kind && !panel.isGroupPersistent(prevKind)) {
    						panel.onLeave(prevKind, kind);
    						for (int i = 0; i < itemKinds.length; i++) {
    							if (itemKinds[i] == prevKind && isValidCell(i)) {
    								if (cells[i] != null) {
    									cells[i] = null;
    								}
    							}
    						}
    					}
    				} else if (isValidCell(selectedIndex)) {
    					if (cells[selectedIndex] != null) {
    						cells[selectedIndex] = null;
    					}
    				}
    				// The previous item's panel resources and active data are released before any
    				// new building starts.
    				panel.releaseResource(selectedIndex);
    				activeCell = null;
    				activeRows = null;
    				activeLinks = null;
    				Strings.releaseMemory();
    			}

    			stepCount = 0;
    			preStepCount = 0;
    			// Entering a new group prebuilds all of its unbuilt cells that are either the
    			// target or skippable. One pass counts them and a second pass fills an array of
    			// exactly that size.
    			if (kind != -1 && kind != prevKind) {
    				if (panel.isGroupPersistent(kind)) {
    					preStepCount = panel.getStatus(kind);
    				}
    				// collect the cells of the new group that still have to be built
    				int count = 0;
    				for (int i = 0; i < itemKinds.length; i++) {
    					if (itemKinds[i] == kind && isValidCell(i) && cells[i] == null && (i == pendingIndex || panel.isSkippable(i))) {
    						count++;
    					}
    				}
    				pendingCells = new int[count];
    				int pos = 0;
    				for (int i = 0; i < itemKinds.length; i++) {
    					if (itemKinds[i] == kind && isValidCell(i) && cells[i] == null && (i == pendingIndex || panel.isSkippable(i))) {
    						pendingCells[pos++] = i;
    					}
    				}
    			} else {
    				if (isValidCell(pendingIndex) && cells[pendingIndex] == null) {
    					pendingCells = new int[]{pendingIndex};
    				} else {
    					pendingCells = new int[0];
    				}
    			}

    			cellStepCount = panel.getStepCount(pendingIndex);
    			// For example, with preStepCount 0, cellStepCount 2 and 3 pending cells, the
    			// transition takes 5 steps: steps 0 and 1 call setResource(0) and setResource(1),
    			// and steps 2 to 4 build pendingCells[0..2].
    			stepCount = preStepCount + cellStepCount + pendingCells.length;
    			// With zero steps, nothing is returned here, and activation runs in this same
    			// call.
    			if (stepCount > 0) {
    				stepIndex = 0;
    				busy = true;
    				Strings.releaseMemory();
    				Strings.beginLoading();
    				// The cell records are built one per call from the step after this one.
    				ShopScreen.lastMusicTrack = -1;
    				// Returns so the build steps start on the next calls. lastMusicTrack is the music
    				// cache: clearing it restarts the track that releaseMemory() may have dropped.
    				return;
    			}
    		}else{
    			// Runs one step and returns. After the last step, busy is cleared and activation
    			// falls through in the same call.
    			if(stepIndex < stepCount){
    				if(stepIndex < preStepCount){
    					panel.ensureLayout(itemKinds[pendingIndex]);
    				}else{
    					int i;
    					
    					if (stepIndex < cellStepCount) {
    						i = stepIndex - preStepCount;
    						panel.setResource(pendingIndex, i);
    					} else {
    						int cellpos = stepIndex - preStepCount - cellStepCount;
    				        // create cell based on metadata pos
    				        i = pendingCells[cellpos];

    				        // A cell record holds the item count, width, used, group, a 4-byte
    				        // title id, one title picture, align, the left flag and event, the
    				        // right flag and event, and then the items.
    				        byte[] db = Strings.loadBytes(dataResId);
    				        int ptr = dataOffsets[i];

    				        Dialog cell = new Dialog();
    				        panel.setupItem(i, cell, 0);

    				        Vector links = new Vector();

    				        int itemCount = db[ptr++];
    				        
    				        // Single-element arrays act as out parameters for readPictures().
    				        Image[][] imageHolder = new Image[1][];
    				        Sprite[] spriteHolder = new Sprite[1];
    				        boolean[] spriteFlag = new boolean[1];

    				        int width = db[ptr++];
    				        int used = db[ptr++];

    				        panel.addItem(i, cell, width, itemCount, used);
    				        int groupId = db[ptr++];
    				        panel.setItemValue(cell, groupId);

    				        int titleId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
    				        String title = panel.localize(Strings.get(titleId));

    				        // readPictures() only ever sets this flag to true, so it must be reset
    				        // before each fresh picture set.
    				        spriteFlag[0] = false;
    				        ptr = readPictures(db, ptr, 1, imageHolder, spriteHolder, spriteFlag);

    				        Image titleImg = imageHolder[0] == null ? null : imageHolder[0][0];
    				        Sprite titleSpr = spriteHolder[0];

    				        boolean useSprite = spriteFlag[0];
			    	        
			    	        
				    	    int align = db[ptr++];
				    	    // The title is drawn as a sprite when its picture was a sprite frame,
				    	    // and as an image otherwise.
				    	    if(useSprite){
				    	    	if(title != null || titleSpr != null){
				    	    		panel.setLabel(cell, title, titleSpr, align);
				    	    	}
				    	    }else{
				    	    	
				    	    	if(title != null || titleImg != null){
				    	    		panel.setLabelImage(cell, title,titleImg, align);
				    	    	}
				    	    	
				    	    }
				    	    
				    	    int leftFlag = db[ptr++];
				    	    int leftFlagEv = db[ptr++] & 0xFF;
				    	    // An event byte of 255 means the flag has no linked action, so no pair
				    	    // is recorded.
				    	    if (leftFlagEv != 255) {
				    	    	links.addElement(new int[]{leftFlag, leftFlagEv});
				    	    }
				    	    
				    	    panel.setItemFlag(cell, leftFlag, 0);
	

				    	    int rightFlag = db[ptr++];
				    	    int rightFlagEv = db[ptr++] & 0xFF;
				    	    if (rightFlagEv != 255) {
				    	    	links.addElement(new int[]{rightFlag, rightFlagEv});
				    	    }
				    	    panel.setItemFlag(cell, rightFlag, 1);
				    	    
				    	    for (int j = 0; j < itemCount; j++) {
				    	    	int itemType = db[ptr++];
				    	    	int textId;
				    	    	String text;
				    	    	boolean itemSprite; 
				    	    	// Item records by type. 0: text, 3 pictures, event. 1: text, 4
				    	    	// pictures, option texts, value pictures, event. 2: text, 4
				    	    	// pictures, two step bytes, event. 3: right-text x byte, two texts, 3
				    	    	// pictures, step byte, event. 4: text and 1 picture, shown as a
				    	    	// type-1 text with no event. Any other type reads no bytes, so
				    	    	// data must hold only these types.
				    	    	switch (itemType) {
				    	    	case 1: {


				    	    		textId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
				    	    		text = panel.localize(Strings.get(textId));

				    	    		byte optCount = 4;

				    	    		spriteFlag[0] = false;
				    	    		ptr = readPictures(db, ptr, optCount, imageHolder, spriteHolder, spriteFlag);
				    	    		Image[] optImages = imageHolder[0];
				    	    		Sprite optSprite = spriteHolder[0];
				    	    		itemSprite = spriteFlag[0];

				    	    		int optItems = db[ptr++] & 0xFF;
				    	    		String[] optTexts = new String[optItems];

				    	    		for (int k = 0; k < optTexts.length; k++) {
				    	    			textId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
				    	    			optTexts[k] = panel.localize(Strings.get(textId));
				    	    		}

				    	    		// Carrying the option set's flag in means that once the option
				    	    		// pictures used sprite frames, the value pictures are built as
				    	    		// a sprite too.
				    	    		spriteFlag[0] = itemSprite;
				    	    		ptr = readPictures(db, ptr, optItems, imageHolder, spriteHolder, spriteFlag);
				    	    		Image[] valueImages = imageHolder[0];
				    	    		Sprite valueSprite = spriteHolder[0];
				    	    		itemSprite = spriteFlag[0];

				    	    		int event = db[ptr++] & 0xFF;
				    	    		if (event == 255) {
				    	    			event = -1;
				    	    		}
	
				    	    		if (itemSprite) {
				    	    			panel.addListItem(i, cell, j, text, optSprite, optTexts, valueSprite, event);
				    	    		} else {
				    	    			panel.addListItem(i, cell, j, text, optImages, optTexts, valueImages, event);
				    	    		}

				    	    		break;
				    	    	}
				    	    	
				    	    	case 0: {
				    	    		textId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
				    	    		text = panel.localize(Strings.get(textId));

				    	    		byte optCount = 3;

				    	    		spriteFlag[0] = false;
				    	    		ptr = readPictures(db, ptr, optCount, imageHolder, spriteHolder, spriteFlag);
				    	    		Image[] optImages = imageHolder[0];
				    	    		Sprite optSprite = spriteHolder[0];
				    	    		itemSprite = spriteFlag[0];

				    	    		int event = db[ptr++] & 0xFF;
				    	    		if (event == 255) {
				    	    			event = -1;
				    	    		}

				    	    		if (itemSprite) {
				    	    			panel.addTextItem(i, cell, j, itemType, text, optSprite, event);
				    	    		} else {
				    	    			panel.addTextItem(i, cell, j, itemType, text, optImages, event);
				    	    		}

				    	    		break;
				    	    	}
				    	    	
				    	    	case 2: {
				    	    		textId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
				    	    		text = panel.localize(Strings.get(textId));

				    	    		int optCount = 4;

				    	    		spriteFlag[0] = false;
				    	    		ptr = readPictures(db, ptr, optCount, imageHolder, spriteHolder, spriteFlag);
				    	    		Image[] optImages = imageHolder[0];
				    	    		Sprite optSprite = spriteHolder[0];
				    	    		itemSprite = spriteFlag[0];

				    	    		int fstep = db[ptr++] & 0xFF;
				    	    		int step = db[ptr++] & 0xFF;
				    	    		int event = db[ptr++] & 0xFF;
				    	    		if (event == 255) {
				    	    			event = -1;
				    	    		}

				    	    		if (itemSprite) {
				    	    			panel.addRangeItem(i, cell, j, text, optSprite, fstep, step, event);
				    	    		} else {
				    	    			panel.addRangeItem(i, cell, j, text, optImages, fstep, step, event);
				    	    		}

				    	    		break;
				    	    	}

				    	    	case 4: {
				    	    		textId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
				    	    		text = panel.localize(Strings.get(textId));

				    	    		int optCount = 1;

				    	    		spriteFlag[0] = false;
				    	    		ptr = readPictures(db, ptr, optCount, imageHolder, spriteHolder, spriteFlag);
				    	    		Image[] optImages = imageHolder[0];
				    	    		Sprite optSprite = spriteHolder[0];
				    	    		itemSprite = spriteFlag[0];


				    	    		if (itemSprite) {
				    	    			panel.addTextItem(i, cell, j, 1, text, optSprite, -1);
				    	    		} else {
				    	    			panel.addTextItem(i, cell, j, 1, text, optImages, -1);
				    	    		}

				    	    		break;
				    	    	}

				    	    	case 3: {
				    	    		int rightX = db[ptr++] & 0xFF;

				    	    		textId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
				    	    		String text1 = panel.localize(Strings.get(textId));
				    	    		textId = (db[ptr++] << 24) | ((db[ptr++] & 0xFF) << 16) | ((db[ptr++] & 0xFF) << 8) + (db[ptr++] & 0xFF);
				    	    		String text2 = panel.localize(Strings.get(textId));

				    	    		int optCount = 3;

				    	    		spriteFlag[0] = false;
				    	    		ptr = readPictures(db, ptr, optCount, imageHolder, spriteHolder, spriteFlag);
				    	    		Image[] optImages = imageHolder[0];
				    	    		Sprite optSprite = spriteHolder[0];
				    	    		itemSprite = spriteFlag[0];

				    	    		int fstep = db[ptr++] & 0xFF;
				    	    		int event = db[ptr++] & 0xFF;
				    	    		if (event == 255) {
				    	    			event = -1;
				    	    		}

				    	    		if (itemSprite) {
				    	    			panel.addDualItem(cell, j, rightX, text1, text2, optSprite, fstep, event);
				    	    		} else {
				    	    			panel.addDualItem(cell, j, rightX, text1, text2, optImages, fstep, event);
				    	    		}

				    	    		break;
				    	    	}
				    	    	}
				    	    }

				    	    // setupItem runs with stage 0 before the items are added and stage 1
				    	    // after them. Activation later uses stages 2 and 3 around refresh().
				    	    panel.setupItem(i, cell, 1);
				    	    panel.layoutPanel(cell);
				    	    cell.setFocus(0);
				    	    cells[i] = cell;
				    	    
				    	    // Links are flattened into pairs. Two links give [leftFlag, leftEvent,
				    	    // rightFlag, rightEvent].
				    	    int[] aevent = null;
				    	    if (links.size() > 0) {
				    	    	aevent = new int[links.size() << 1];
				    	    	for (int j = 0; j < links.size(); j++) {
				    	    		int[] entry = (int[])links.elementAt(j);
				    	    		aevent[j << 1] = entry[0];
				    	    		aevent[(j << 1) + 1] = entry[1];
				    	    	}
				    	    }

				    	    cellEvents[i] = aevent;
    					}
    				}
    				stepIndex++;
    				return;
    			}
    			busy = false;
    		}

	    	int prevIndex = selectedIndex;
	        selectedIndex = pendingIndex;
	        pendingIndex = -1;

	        // remove from history if exists
	        int i = historyTop;

	        while (--i >= 0) {
	            if (history[i] == selectedIndex) {
	                historyTop = i;
	                break;
	            }
	        }

	        // load item based on region
	        if (selectedIndex >= 0 && selectedIndex < cellCount + colCount + rowCount) {

	            if (selectedIndex < cellCount) {
	                activeCell = cells[selectedIndex];

	                if (jumped) {
	                    activeCell.setFocus(0);
	                }

	                panel.setupItem(selectedIndex, activeCell, 2);
	                activeCell.refresh();
	                panel.setupItem(selectedIndex, activeCell, 3);

	                // A cell or row is pushed onto history on a later jump only if the panel marks
	                // it skippable.
	                pushHistory = panel.isSkippable(selectedIndex);
	            } else if (selectedIndex < cellCount + rowCount) {
	                if (rowData[selectedIndex - rowBase] == null) {
	                    loadRow(selectedIndex);
	                }
	                activeRows = rowData[selectedIndex - rowBase];
	                pushHistory = panel.isSkippable(selectedIndex);
	            } else if (selectedIndex < cellCount + rowCount + colCount) {
	                if (colData[selectedIndex - colBase] == null) {
	                    loadColumn(selectedIndex);
	                }
	                activeLinks = colData[selectedIndex - colBase];
	                // Columns are never pushed, so back never returns to them.
	                pushHistory = false;
	            }
	        }

	        panel.setState(prevIndex, selectedIndex, activeCell);

	        // A column shows nothing itself. It dispatches link 0 if its action is enabled and
	        // link 1 otherwise, then loops to the item that action requested.
	        if (activeLinks != null) {
	            if (panel.isActionEnabled(selectedIndex)) {
	                handleAction(activeLinks[0]);
	            } else {
	                handleAction(activeLinks[1]);
	            }
	            continue;
	        }
    	}
    	   	
    	// This is a normal frame once no transition is pending: the panel's action is handled
    	// first, then the cell's events.
    	handleAction(panel.update(selectedIndex, elapsed));
    	int[] events;
    	if (activeCell != null && (events = activeCell.update(elapsed)) != null) {
    		// A cell event is a [type, value] pair. Type 1 carries an action directly. Type 0
    		// names a raised flag, which is matched against this cell's links, and the value 5
    		// also goes back.
    		if (events[0] == 1) {
    			handleAction(events[1]);
    			return;
    		}

    		if (events[0] == 0) {
    			int[] links;
    			if ((links = cellEvents[selectedIndex]) != null) {
    				// Each pass steps i twice: links[i++] reads a flag, and links[i] is the action
    				// paired with it.
    				for (int i = 0; i < links.length; i++) {
    					if (links[i++] == events[1]) {
    						handleAction(links[i]);
    					}
    				}
    			}

    			if (events[1] == 5) {
    				handleAction(-3);
    			}
    		}
    	}
    }
    
    
    
    /**
     * If any call here throws, the styles not yet set remain null, and so do Dialog's copies.
     */
    private void loadStyles(){
    	try {
    		Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    		Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    		plainStyle = new OutlinedFont(plainFont, 0, 0xFFFFFFFF);
    		labelStyle = new OutlinedFont(plainFont, 0xFFFFFF, 0);
    		highlightStyle = new OutlinedFont(boldFont, 0xFFFF00, 0);
    		Dialog.highlightStyle = highlightStyle;
    		Dialog.plainStyle = plainStyle;
    		Dialog.labelStyle = labelStyle;
    	} catch (Exception e) {
    	}
    }

    

    
    /**
     * While busy, the bar shows stepIndex * 100 / stepCount percent, so 3 of 8 steps draws 37. A
     * single-step run shows no bar.
     */
    public final void paint(Graphics g){
    	
    	if(busy){
    		if (stepCount > 1) {
    			ShopScreen.drawProgressBar(g, (stepIndex * 100) / stepCount, false);
    		}
    		
    		return;
    	}
    	
    	// Any value above -1 is drawn as a progress bar in place of the screen for this frame.
    	int progress = panel.takePendingCommand();
    	if (progress > -1) {
    		ShopScreen.drawProgressBar(g, progress, false);
    		return;
    	}
    	
    	// The panel state is painted first, so the active cell is drawn over it.
    	panel.paintState(selectedIndex, g);
    	if (activeCell != null) {
    		panel.paintWithLayout(selectedIndex, g, activeCell);
    	}
    }
    
    
    /**
     * The active cell gets the key before the panel does.
     */
    public final void handleKey(int key, int type) {   	
    	if (busy) {
    		return;
    	}
    	
    	if (activeCell != null) {
    		activeCell.handleKey(key,type);
    	}
    	
    	if (panel != null) {
    		panel.handleEvent(selectedIndex, key,type);
    	}
    }

    
    
    /**
     * Before setup creates the panel, every state is ignored. Only states 0, 1 and 5 have an
     * effect.
     */
    public final void notifyState(int state){

    	if(panel == null)return;
    	
    	if(state == 0){
    		panel.onBack();
    		if(activeCell != null){
    			activeCell.refresh();
    		}
    	}else if(state == 1){
    		panel.onResume();
    	}else if(state == 5){
    		panel.queueAction();
    	}
    }
    
    /**
     * Registers each picture listed in the image table with Strings. It runs during setup and
     * again on every level change.
     */
    private static void loadImages(){
    	
    	byte[] rb = Strings.loadBytes(IMAGE_RES);
		int p =0;
		// The entry count is a signed byte, so a stored value of 128 or more is negative and
		// registers nothing.
		int i = rb[p++];
		
		for(;i > 0; i--){
			int type = rb[p++];
			int pictureId = (rb[p++] << 24) | ((rb[p++] & 0xff) << 16) | ((rb[p++] & 0xff) << 8) + (rb[p++] & 0xff) ;
			int imageId = (rb[p++] << 24) | ((rb[p++] & 0xff) << 16) | ((rb[p++] & 0xff) << 8) + (rb[p++] & 0xff) ;
			int flag = rb[p++];
			
			// Each entry is 10 bytes: type, two 4-byte ids, one byte. An entry with pictureId == -1 is
			// still consumed but not registered. A missing second id registers a null image.
			if(pictureId != -1){
		    	Image img = null;
		    	
		    	if(imageId != -1){
		    		// A sprite-built image is tried first, and loadImage is used only when that
		    		// returns null.
		    		img = Sprite.create(imageId, 0, 1);
		    		if(img == null){
		    			img = Strings.loadImage(imageId);
		    		}
		    	}

		    	Strings.setPicture(type, pictureId, img, flag);
			}
		}
    }
    
    
    
    /**
     * True only for indices in the cell region, 0 to cellCount - 1.
     */
    private boolean isValidCell(int i) {
    	if (i >= 0 && i < cellCount) {
    		return true;
    	}
    	return false;
    }
	private static final int DC_SHOP_RES_ID = 65536; // 0x10000
	/**
	 * This action runs the active row's first action, if there is a row.
	 */
	private static final int ITEM_MOD_ACTIVE = -2;
	private static final int ICON_RES = 589836; // 0x9000c
	private static final int IMAGE_RES = 5963781; // 0x5b0005
	private static final int[] PTS_A = {5832724, 5832722};
	private static final int[] LEFT_MARKER_IDS = {5832716, 5832714, 5832712};
	private static final int[] PTS_B = {5832720, 5832718};
	private static final int[] RIGHT_MARKER_IDS = {5832711, 5832709, 5832707};
	
	
	/**
	 * Each picture takes 5 bytes: a 4-byte id and a mode byte. The method returns the pointer past
	 * them, so a count of 3 advances p by 15.
	 */
	private static int readPictures(byte[] rb, int p, int count, Image[][] images, Sprite[] sprites,boolean[] spriteFlag) {
		images[0] = null;
		sprites[0] = null;

		int[] ids = new int[count];
		int[] modes = new int[count];

		for (int i = 0; i < count; i++) {

			// resource id
			ids[i] = (rb[p++] << 24) | ((rb[p++] & 0xff) << 16) | ((rb[p++] & 0xff) << 8) + (rb[p++] & 0xff);
			// picture mode, 2 and 3 are sprite frames
			modes[i] = rb[p++];

			if (modes[i] == 2 || modes[i] == 3) {
				spriteFlag[0] =true;
			}
		}

		// If any mode is 2 or 3, or the flag came in already true, every id is loaded as a frame
		// of one sprite, whatever its mode.
		if (spriteFlag[0]) {
			short[][] frames = new short[count][];
			for (int i = 0; i < count; i++) {
				frames[i] = Sprite.loadFrame(ids[i]);
			}
			sprites[0] = new Sprite(frames, true);

		} else {
			// Mode 0 loads an image and mode 1 builds one from a sprite. Other modes and id -1
			// leave the slot null. The array is created only when some image loads, so images[0]
			// can stay null.
			Image img;
			for (int i = 0; i < count; i++) {
				img = null;
				if (modes[i] == 0) {

					if (ids[i] != -1) {
						img =Strings.loadImage(ids[i]);
					}

				} else if (modes[i] == 1) {

					if (ids[i] != -1) {
						img =Sprite.create(ids[i], 0, 1);
					}

				}else{
					continue;
				}

				if (img != null) {
					if (images[0] == null) {
						images[0] = new Image[count];
					}
					images[0][i] = img;
				}
			}
		}

		return p;
	}
	
    /**
     * A row record is a count byte followed by that many action bytes, where 255 becomes -1. Since
     * rowBase equals cellCount, the offset index works out to the row's own index.
     */
    private void loadRow(int row) {
        byte[] data = Strings.loadBytes(dataResId);
        int ptr = dataOffsets[cellCount + (row - rowBase)];

        int[] actions = new int[data[ptr++] & 0xFF];
        int i= 0;
        while (i < actions.length) {
            actions[i] = data[ptr++] & 0xFF;
            if (actions[i] == 0xFF) {
                actions[i] = -1;
            }
            ++i;
        }
        rowData[row - rowBase] = actions;
    }

    /**
     * A column record is two action bytes, and 255 becomes -1. Link 0 is used when the panel
     * enables the action, and link 1 otherwise.
     */
    private void loadColumn(int col) {
        byte[] data = Strings.loadBytes(dataResId);
        int ptr = dataOffsets[cellCount + rowCount + (col - colBase)];

        int[] links = new int[2];
        links[0] = data[ptr++] & 0xFF;
        links[1] = data[ptr] & 0xFF;

        if (links[0] == 0xFF) {
            links[0] = -1;
        }
        if (links[1] == 0xFF) {
            links[1] = -1;
        }
        colData[col - colBase] = links;
    }

    /**
     * -1 does nothing, -2 runs the active row's first action, and -3 goes back. A non-negative
     * action may jump and is always passed to the panel. Other negative values are ignored.
     */
    private void handleAction(int action) {
        if (action == -1) {
            return;
        }
        if (action == ITEM_MOD_ACTIVE) {
            if (activeRows != null && activeRows.length > 0) {
                handleAction(activeRows[0]);
            }
            return;
        }
        if (action == -3) {
            jumped = false;
            // With an empty history there is nothing to go back to.
            if (historyTop > 0) {
                // Back pops the stack without pushing the current item, so two backs move two
                // steps down.
                pendingIndex = history[--historyTop];
            }
            return;
        }
        if (action >= 0) {
            int target;

            // handleCommand runs for every non-negative action, whether or not it has a jump target.
            // The current item is pushed only when it was marked skippable.
            if ((target = jumpTargets[action]) != -1) {
                jumped = true;
                pendingIndex = target;
                if (pushHistory) {
                    history[historyTop++] = selectedIndex;
                }
            }
            panel.handleCommand(action);
        }
    }

  
	public final Dialog createScreen() {
		return new Dialog();
	}
	
	/**
	 * Two groups, each holding one label read from consecutive Strings ids.
	 */
	public final String[][] loadLabels() {
		return new String[][]{
			new String[]{Strings.get(41+4)},
			new String[]{Strings.get(41+5)}
		};
	}

	/**
	 * Returns n as decimal text, so 7 gives "7".
	 */
	public final String getLabel(int n) {
		return n + "";
	}
	
	/**
	 * Before setup finishes, cells may not exist yet, so only the level change and the image
	 * reload run.
	 */
	public final void resetCells(int level) {
		if(initialized) {
			
		for (int i=0; i < cells.length; i ++) {
			cells[i] = null;
		}
		}
		Strings.setLevel(level);
		
		// The picture registry is rebuilt for the new level. Cells dropped above are rebuilt with
		// these pictures the next time they are needed.
		this.loadImages();
		
	}

}
