/*
 * Runs one game session as a state machine keyed on the int field state. update turns elapsed
 * milliseconds into fixed 20 ms ticks and first runs step's bookkeeping: points, money, the key
 * queue and the tutorial script. It then dispatches on state to dialogs, the stage screen, camera
 * moves and the world tick in animate, and paint draws whatever the current state and popup call
 * for. changeScreen is the central place that switches state and builds the matching Dialog or
 * menu, and buildMenu fills the parallel actions, labels and menuIcons arrays that the key
 * handlers and painters index by menuCursor. Costs and rewards pass through trySpend,
 * debitPending, meterIncrease and pendingPoints before step moves them into balance and
 * accumulatedPoints, and saveState and loadState must write and read their records in the same
 * field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
	/**
	 * Value -1 marks a screen with no game loaded: update then calls loadState(false) and switches
	 * to 34 or 0. Every other value selects a branch in update, handleKey, updateSoftKeys and
	 * paint, and only changeScreen and the reset path in step assign it.
	 */
	public int state = -1;
	/**
	 * Starts at -1 because state is still -1 when this initializer runs. changeScreen stores the
	 * outgoing state here, and several states read it to decide where to return or which unit to
	 * act on.
	 */
	private int previousMenuState = state;
	/**
	 * -1 means no tutorial; 0 to 17 are script steps that updateStage advances one at a time. step
	 * calls updateStage only while this is not -1, and buildMenu, updateSoftKeys, paint and
	 * paintDialogue hide or filter things by stage.
	 */
	public int tutorialStage = -1;
	/**
	 * Read from and written to the "shopone" record together with playerName. While false, startup
	 * goes to intro state 34 instead of the main menu.
	 */
	private boolean tutorialSeen = false;
	/**
	 * Also kept in "shopone"; initGame turns it into flags[15] = 1 and an unlocked entry 0, so
	 * finishing the tutorial once carries over to every new game.
	 */
	private boolean tutorialCompleted = false;
	/**
	 * Milliseconds since tutorialStage last changed. updateStage zeroes it on each stage change,
	 * state 8 holds it at 0 during stage 4, and confirm in stages 0 and 1 jumps it to 19999 to
	 * skip ahead.
	 */
	private int delayTimer = 0;
	/**
	 * Wrapped caption lines for the current tutorial stage. paint draws the array twice in a row
	 * so the scrolling caption wraps around without a gap.
	 */
	private String[] messageLines;
	/**
	 * Sixteen one-time flags, created in initGame and saved in "shoptwo". Indexes 6, 7, 9, 10, 11,
	 * 12 and 14 each guard a first-time popup, and 15 records that the tutorial was completed.
	 */
	public int[] flags;
	/**
	 * Carries the milliseconds below one 20 ms tick from one update call to the next.
	 */
	private int timeAccumulator = 0;
	/**
	 * Building slot 11 to 16 that the state 6 menu works on. Price tables are read at selectedItem
	 * - 11 (upgradePrices at selectedItem - 10).
	 */
	private int selectedItem;
	//menu/unit currently selected
	public int selectedSlot;
	/**
	 * Raised by one each time state 17 opens, up to 18. Menu entries, item unlocks, decor and the
	 * HUD markers read it, and addScore stops arming level-ups once it reaches 18.
	 */
	public int level = 0;
	/**
	 * Set to 2000 by addScore when the points pass the next level's threshold. animate counts it
	 * down outside state 12 and opens state 17 when it runs out, waiting another 1000 ms while
	 * points are still pending.
	 */
	private int levelUpTimer = 0;
	/**
	 * Text ids for the options; entries are picked by index through decorChoices.
	 */
	private static int[] decorTextIds = {196609, 196610, 196611, 196612, 196613, 196614, 196615, 196616, 196617, 196618, 196619,
			196620, 196621, 196622, 196623, 196624, 196625, 196626, 196627, 196628, 196629};
	/**
	 * Text ids for items 0 to 25, indexed by the item numbers in buildingItems; entry 25 is the
	 * text shown for a locked slot.
	 */
	private static int[] itemTextIds = {196630, 196631, 196636, 196637, 196641, 196644, 196647, 196650, 196651, 196632, 196633,
			196634, 196635, 196638, 196639, 196640, 196642, 196643, 196645, 196646, 196648, 196649, 196652, 196653,
			196654, 196655};
	/**
	 * Example: when state 17 opens at level 3, buildOptionMenu finds the row {3, 0, 1, 2}, so the
	 * picker offers options 0, 1 and 2 and shows decorTextIds[0..2]; levels without a row leave
	 * dialogOptions null.
	 */
	private static int[][] decorChoices = {{1, 3, 4, 5}, {3, 0, 1, 2}, {5, 6, 7, 8}, {14, 9, 10, 11}, {17, 12, 13, 14},
			{8, 15, 16, 17}, {11, 18, 19, 20}};
	/**
	 * Row k belongs to building slot 11 + k. Read in pairs, row 0 gives items 0, 1, 9 and 10 from
	 * level 0, item 11 from level 2 and item 12 from level 9, so at level 1 its last two entries
	 * show as locked item 25.
	 */
	private static int[][] buildingItems = {{0, 0, 0, 1, 0, 9, 0, 10, 2, 11, 9, 12}, {0, 2, 0, 3, 0, 13, 0, 14, 4, 15},
			{0, 4, 0, 16, 0, 17}, {0, 5, 0, 18, 0, 19}, {0, 6, 0, 20, 0, 21}, {0, 7, 0, 8, 0, 22, 0, 23, 16, 24}};
	/**
	 * Both arrays are indexed by entry 0..24 and need at least 25 elements. available gates both
	 * navigation and unlocking.
	 */
	private boolean[] achievementUnlocked;
	private boolean[] available;
	/**
	 * Number of entries marked available, shown as the total in the state 15 statistics dialog.
	 */
	private int achievementTotal;
	/**
	 * Entry 0 to 24 shown by refreshDisplay, either in the state 31 browser or in an unlock
	 * notification.
	 */
	private int achievementIndex = 0;
	/**
	 * While true, update only advances the board, handleKey only dismisses or forwards keys, and
	 * paint draws the popup centred over the world.
	 */
	private boolean busy = false; // a popup/dialog is blocking input
	/**
	 * Which popup busy refers to. On dismissal 2 rebuilds the achievement display and 1 or 8
	 * restart tutorialTimer; paint draws the unit panel behind types 1 and 8 and the world behind
	 * the rest, and type 0 is an unlock notification.
	 */
	private int popupType;
	/**
	 * Icon group 0 to 4 that refreshDisplay derives from achievementIndex and passes to
	 * board.setState.
	 */
	private int iconType = 1;
	/**
	 * Compared in positionCursor against 30000 + expansionLevel * 10000, so with this default the check
	 * holds only at expansionLevel 0.
	 */
	public int timeLimit = 35000;
	/**
	 * Dialog box.
	 */
	public Dialog board;
	/**
	 * Profile name; empty means no profile. The main menu shows its first option only when this is
	 * non-empty, and saveState writes it first in "shopone".
	 */
	private String playerName = "";
	//dynamic screen width and height
	public int screenWidth;
	public int screenHeight;
	/**
	 * Five-slot key queue, with queuedCodes in parallel. step creates it on its first call, before
	 * update leaves state -1, and queueKeyEvent refuses events in that state.
	 */
	private int[] queuedTypes;
	private int[] queuedCodes;
	/**
	 * Set after the main menu board handles a key; the next update refreshes the soft keys and
	 * clears it.
	 */
	private boolean repaintPending;
	/**
	 * Held-direction flags for scrolling the overview in state 32, set and cleared by key presses
	 * and releases, and cleared together whenever a popup takes input.
	 */
	private boolean moveUp;
	private boolean moveDown;
	private boolean moveLeft;
	private boolean moveRight;
	/**
	 * Id of the main menu option chosen. initGame reads it after loading: 0 restores the saved
	 * game, 2 starts with two buildings and children in place, and 3 runs the tutorial.
	 */
	private int menuChoice;
	/**
	 * Layout point table loaded by loadLayout; Sprite.coordinate reads a point's x or y from it by
	 * index. It is static, so every instance shares it.
	 */
	private static byte[] layoutData;
	//sprite table
	public Sprite[] sprites;
	/**
	 * Loading step: 0 creates the table, 1 to 158 load index loadProgress - 1, and 159 finishes.
	 * The progress bar shows 100 * loadProgress / 158.
	 */
	private int loadProgress;
	/**
	 * Full map bounds in screen pixels, read from frame data of sprites 4 to 7 by loadLayout.
	 */
	private int mapTop;
	private int mapLeft;
	private int mapHeight;
	private int mapWidth;
	/**
	 * Part of the map open at the current expansionLevel; moveCamera clamps the camera to it, and
	 * several camera targets are fractions of it.
	 */
	private int viewTop;
	private int viewLeft;
	private int viewRight;
	private int viewBottom;
	/**
	 * Subtracted from every layout point so that point 1 lands on the left edge read from sprite
	 * 5; see loadLayout.
	 */
	private int originX;
	private int originY;
	/**
	 * worldWidth is fixed at 100000 and worldHeight is pixelScale * mapHeight; moveCamera uses
	 * both to limit how far the camera moves per millisecond.
	 */
	private int worldWidth;
	private int worldHeight;
	//world units per screen pixel
	private int pixelScale;
	/**
	 * Camera centre in world units; only initGame and moveCamera assign it.
	 */
	private int cameraX;
	private int cameraY;
	//the region coordinates
	private int cameraOffsetX;
	private int cameraOffsetY;
	/**
	 * 0, 1 or 2; cycleExpansion steps it 0, 1, 2 and back to 0, and saveState stores it.
	 */
	public int expansionLevel = 0;
	/**
	 * Frame and position of the decor drawn after unit 7 once level is at least 8; previewOption
	 * sets the frame from options 15 to 17.
	 */
	private int level8DecorFrame;
	private int level8DecorX = 0;
	private int level8DecorY = 0;
	/**
	 * Same for the decor shown from level 11, framed by options 18 to 20.
	 */
	private int level11DecorFrame;
	private int level11DecorX = 0;
	private int level11DecorY = 0;
	/**
	 * Same for the decor shown from level 17, framed by options 12 to 14.
	 */
	private int level17DecorFrame;
	private int level17DecorX = 0;
	private int level17DecorY = 0;
	/**
	 * Layout point 35: where sprite 84 is drawn in states 32 and 25.
	 */
	private int labelX;
	private int labelY;
	/**
	 * Layout point 36: where sprite 85 is drawn in states 32 and 25.
	 */
	private int iconX;
	private int iconY;
	//columns per mesh
	public static int gridColumns = 7;
	/**
	 * Rows in the grid, so cellBlocked holds gridColumns * gridRows = 42 cells by default.
	 */
	public static int gridRows = 6;
	/**
	 * Grid origin in world units, relative to originX and originY and multiplied by pixelScale in
	 * initGame.
	 */
	public static int gridOriginX = 0;
	public static int gridOriginY = 0;
	/**
	 * Index 0 is the world step for one column and index 1 for one row, so a tile lies at origin +
	 * column * step[0] + row * step[1] on each axis.
	 */
	public static int[] cellStepX = new int[2];
	public static int[] cellStepY = new int[2];
	/**
	 * The array is sized from gridColumns and gridRows when the object is built, so changing those
	 * statics later does not resize it.
	 */
	private boolean[] cellBlocked = new boolean[GameScreen.gridColumns * GameScreen.gridRows];
	//game data
	public Settler[] units;
	/**
	 * Permutation of unit slots 0 to 30 that paintSprites draws in order; animate keeps positions
	 * 9 to 30 sorted.
	 */
	private int[] drawOrder = new int[31];
	/**
	 * Set by command 9; the next step(false) clears both request flags and returns 1.
	 */
	private boolean closeRequested;
	/**
	 * Set by command 5 on the main menu; step(false) then returns 3 and puts state back to -1.
	 */
	private boolean resetRequested;
	/**
	 * Set by requestSoftKeyRefresh; the next tick rebuilds the soft keys.
	 */
	private boolean refreshPending;
	/**
	 * Makes step(false) return 4 once, then clears. changeScreen sets it on entering or leaving
	 * state 7 and on entering 32 and the loading states, and the load finish and overview confirm
	 * set it too.
	 */
	private boolean loadFinished;
	public OutlinedFont font;
	/**
	 * Milliseconds of animation time, wrapping at 999999; the painters take it modulo periods such
	 * as 2000 or 24000 for blinking and swaying.
	 */
	public int animTick;
	/**
	 * Slot 28 to 30 of the visitor whose dialog is open or whom the state 12 camera follows.
	 */
	public int customerIndex;
	/**
	 * Six counters that this class only clears, at the start of each round.
	 */
	public int[] counts = new int[6];
	/**
	 * Day number, starting at 1; nextRound and an automatic round add one.
	 */
	private int day = 1;
	/**
	 * Sales with a positive offer; refreshProgress unlocks entries 1, 2 and 3 above 0, 19 and 99.
	 */
	private int saleCount;
	/**
	 * Sales whose target kind is 3 (counter index 0); only saved and loaded here.
	 */
	private int firstKindSales;
	/**
	 * Successful cleanings and washes; entry 4 unlocks above 14.
	 */
	private int cleanCount;
	/**
	 * Training rounds started; entry 5 unlocks above 29.
	 */
	private int trainingCount;
	/**
	 * Gifts given; entry 6 unlocks above 49.
	 */
	private int giftCount;
	/**
	 * Children above 80000 morale at the start of the last round; entries 7, 8 and 9 unlock above
	 * 2, 5 and 10.
	 */
	private int happyUnitCount;
	/**
	 * Sum of spark counts asked of addSparks since the round started; entries 10 to 12 unlock
	 * above 9, 19 and 29.
	 */
	private int chainCount;
	/**
	 * Per-kind sale counts in 0 to 5 and the distinct-kind tally in 6, recreated at each round
	 * start.
	 */
	private int[] counters = new int[7];
	/**
	 * Sales with a zero or negative offer; entry 15 unlocks above 9.
	 */
	private int giveawayCount;
	/**
	 * Visitors that opened dialog 19; entry 16 requires it still to be 0 when level reaches 18.
	 */
	private int experience;
	/**
	 * 0 or 1; set to 1 once buildings 10 to 16 are all active and fully upgraded, which unlocks
	 * entry 19.
	 */
	private int allUnlocked;
	private int bossKills;
	/**
	 * Largest idleTicks among the children at the last round start; entry 17 needs 3.
	 */
	private int longestStreak;
	/**
	 * Largest tickCount among the children at the last round start; entry 18 needs 20.
	 */
	private int longestService;
	/**
	 * Number of entries unlocked, shown in the state 15 statistics.
	 */
	private int unlockedAchievements;
	/**
	 * Consecutive rounds that sold kind index 0 and no other kind; entry 22 needs 3.
	 */
	private int failStreak;
	/**
	 * Naming confirmations that changed a child's default name; entry 24 needs 20.
	 */
	private int pickupCount;
	/**
	 * Milliseconds left on a lock that animate counts down each tick; visitor dialogs wait while
	 * it is 1200 or more.
	 */
	public int actionLock = 0;
	/**
	 * Points toward levels, 0 to 190000. Level n + 1 is reached at (n + 1) * 190000 / 18, so level
	 * 1 needs 10555.
	 */
	private int accumulatedPoints = 0;
	/**
	 * Points added by addScore but not yet moved into accumulatedPoints by step.
	 */
	private int pendingPoints;
	/**
	 * Whole sparkValue units earned; the level 18 score submits starCount / day.
	 */
	private int starCount;
	/**
	 * Points each landing spark adds; set at each round start from the comboWeights row of the
	 * current pointsTier.
	 */
	private int sparkValue = 1900;
	/**
	 * 0, 1 or 2, one tier per third of the gauge; it picks the HUD frame and the comboWeights row.
	 */
	private int pointsTier = 0;
	/**
	 * Twelve spark slots: 0 is free, a negative value waits and counts up toward flight, and a
	 * positive value is flying and counts elapsed milliseconds.
	 */
	private int[] sparkTimers = new int[12];
	/**
	 * Spark height as a fraction of screen height in 0 to 100000, decreasing as it rises.
	 */
	private int[] sparkY = new int[12];
	/**
	 * Spark x in map pixels; drawSparks subtracts cameraOffsetX.
	 */
	private int[] sparkX = new int[12];
	/**
	 * Milliseconds spent in state 32 since initGame reset it; confirm and scrolling open at 10000,
	 * and the intro text shows below 5000.
	 */
	private int clock;
	/**
	 * Money shown by drawScore; it starts at 2500, and apart from loading and setup it moves
	 * gradually through meterIncrease and debitPending.
	 */
	private int balance;
	/**
	 * Set by trySpend when money is short; handleGameKey clears it before each confirm and shows
	 * the shortage message if it is set afterwards.
	 */
	private boolean spendFailed;
	/**
	 * Money still to be credited; step moves it into balance at 1 per 3 ms.
	 */
	private int meterIncrease;
	/**
	 * Money already committed but not yet taken from balance; trySpend counts it as spent, and
	 * refunds lower it before it drains.
	 */
	private int debitPending;
	/**
	 * Created in initGame; runs the state 7 round and draws smoke and backgrounds for the painters
	 * here.
	 */
	private StageScreen stage;
	/**
	 * Position among the active members of the selected building, wrapped by the state 9 keys.
	 */
	private static int groupCursor = 0;
	/**
	 * Child slots listed in state 10, filled by collectSelectableUnits.
	 */
	private static int[] selectableUnits;
	/**
	 * Index into selectableUnits of the child drawn in the unit panel.
	 */
	private static int selectedChoice;
	/**
	 * Milliseconds in state 10 or 24; crossing 2000 opens the first-time help popup once.
	 */
	private int tutorialTimer;
	private int tutorialStep;
	/**
	 * Option ids for the picker in states 18 and 22, parallel with captions; null when the level
	 * has no decor row.
	 */
	private int[] dialogOptions;
	private String[] captions;
	/**
	 * Picker position, wrapped by the left and right keys.
	 */
	private int dialogIndex;
	// Shared pseudo-random state
	private static int randomSeed = 0;
	/**
	 * 256 sine samples for a full turn, built once by initSineTable and read by sinFixed.
	 */
	private static int[] sineTable;
	/**
	 * Set when state 33 is confirmed; the state 7 round that follows pays a bonus and advances the
	 * day instead of training a child.
	 */
	public boolean autoPlay;
	/**
	 * Wrapped lines of the bottom message box, drawn while messageTimer is positive.
	 */
	private String[] messages = {""};
	private int messageTimer = 0;
	/**
	 * One line height plus a pixel per message line, plus the bar height.
	 */
	private int messageBoxHeight;
	/**
	 * Icon per menu entry, parallel with actions; the strip uses frame icon * 2, plus 1 when
	 * highlighted.
	 */
	private int[] menuIcons;
	/**
	 * Action code per menu entry. Codes 11 to 16 and 17 to 27 open a building or child menu, 103
	 * to 109 buy or upgrade buildings 10 to 16, 110 to 115 add a child, 116 to 121 work on the
	 * selection, 122 goes back, and 8, 9, 10, 102, 124 and 126 start a round, open menu 4, clean
	 * building 10 or open screens 15, 20 and 31.
	 */
	private int[] actions;
	/**
	 * Each label wrapped to two thirds of the screen width, rebuilt with the menu.
	 */
	private String[][] dialogLines;
	/**
	 * Index into actions of the highlighted entry.
	 */
	private int menuCursor;
	/**
	 * Cursor position before the last move; the strip slides only while it differs from
	 * menuCursor, and buildMenu sets it to -1.
	 */
	private int dialogPrevPos;
	/**
	 * Milliseconds left of a strip slide; 1000 in states 6 and 21 and 500 elsewhere.
	 */
	private int slideTimer;
	/**
	 * 1 after key 52 and 2 after key 54; picks the slide direction and which arrow shows pressed.
	 */
	private int slideDirection;
	/**
	 * Milliseconds left of the 700 ms entry animation of the menu strip; keys and soft keys wait
	 * until it reaches 0.
	 */
	private int dialogFade;
	/**
	 * Action code buildMenu puts the cursor on, or -1; one rebuild consumes it.
	 */
	private int focusAction = -1;
	/**
	 * Set by enableCheats; turns on the number-key shortcuts and stops saveState and score
	 * submission.
	 */
	private boolean active;
	/**
	 * While true, queueKeyEvent drops every event.
	 */
	public static boolean debugMode = false;
	public static int suspendCount = 0;

	/**
	 * Builds the screen around a font; nothing else is set up until update reaches state 36 and
	 * initGame runs.
	 */
	public GameScreen(OutlinedFont font) {
		this.font = font;
		// Each construction reseeds the shared generator with the low 32 bits of the clock.
		randomSeed = (int) System.currentTimeMillis();
		this.screenWidth = Strings.width();
		this.screenHeight = Strings.height();
		this.loadFinished = false;
		// The sine table is static, so only the first construction fills it.
		initSineTable();
	}

	/**
	 * Advances the game by elapsed milliseconds and returns step's request code: 0 for nothing, 1
	 * to close, 3 after a reset, 4 when a load or round switch finished. Example: 55 ms with
	 * nothing carried runs one 40 ms tick and carries 15.
	 */
	public final int update(int elapsed) {
		int total;
		// Below 20 ms nothing runs, not even the key queue, and the time is kept for the next
		// call.
		if ((total = elapsed + this.timeAccumulator) < 20) {
			this.timeAccumulator = total;
			return 0;
		}
		// Long gaps are capped, so a 950 ms pause advances only 200 ms and leaves nothing carried.
		if (total > 200) {
			total = 200;
		}
		this.timeAccumulator = total % 20;
		// advance in whole 20 ms steps, the rest carries over
		int step = total - this.timeAccumulator;
		// The bookkeeping pass comes first, so keys queued since the last tick are handled before
		// the state branch below runs.
		step(step, true);
		// An open popup freezes every state branch; only its board animates.
		if (this.busy) {
			this.board.update(step);
		} else if (this.state == -1) {
			// Only the profile record is read here, and it decides between the intro and the menu.
			loadState(false);
			this.tutorialStage = -1;
			// The intro state 34 comes first until tutorialSeen is set.
			if (!this.tutorialSeen) {
				changeScreen(34);
			} else {
				changeScreen(0);
			}
		} else if (this.state == 7) {
			this.stage.update(step);
			// A phase of 0 is taken as the end of the round; the code below runs once because the
			// state then leaves 7.
			if (this.stage.phase == 0) {
				this.stage.mode = 0;
				if (this.autoPlay) {
					this.day++;
					this.autoPlay = false;
					// Full marks give 600 and at least half gives 500. With goal 200, a score
					// of 120 earns 500 and a score below 100 earns nothing.
					if (this.stage.progress >= this.stage.goal) {
						addBonus(600);
					} else if (this.stage.progress >= this.stage.goal * 50 / 100) {
						addBonus(500);
					}
					this.previousMenuState = 5;
					setMessage(Strings.format(Strings.get(131131), new String[]{new StringBuffer().append(this.day).append("").toString()}));
				} else {
					// Outside autoPlay the round trained selectedSlot: its needs[4] rises with the
					// score share and its needs[3] falls by 20000, not below 0.
					int[] needs = this.units[this.selectedSlot].needs;
					// The long product keeps progress * 70000 from overflowing int. A score of 50 out
					// of 100 adds 35000, and the total is then capped at 100000.
					needs[4] = (int) (needs[4] + this.stage.progress * 70000L / this.stage.goal);
					this.units[this.selectedSlot].needs[4] = Math.min(100000, this.units[this.selectedSlot].needs[4]);
					// For example, needs[3] of 30000 ends at 10000 and 15000 ends at 0.
					this.units[this.selectedSlot].needs[3] -= 20000;
					this.units[this.selectedSlot].needs[3] = Math.max(0, this.units[this.selectedSlot].needs[3]);
				}
				// Only 21 and 5 are kept as return targets; any other previousMenuState lands on 6.
				int nextState = this.previousMenuState == 21 ? 21 : this.previousMenuState == 5 ? 5 : 6;
				if (this.tutorialStage >= 0) {
					// focusAction is chosen before changeScreen, so it follows the tutorial stage in
					// effect when the round ended.
					this.focusAction = 116;
				} else {
					this.focusAction = 118;
				}
				changeScreen(nextState);
				// Checked after the switch so any unlock popup opens over the new menu.
				refreshProgress();
				this.stage.mode = 0;
			}
		} else if (this.state == 32) {
			// Overview time; it only counts while state is 32.
			this.clock += step;
			// The unlock check fires only on the step that carries clock across 10000. With a dialog
			// open the timer is put back to 9000, so the crossing and check come again about 1000
			// ms later.
			if (this.clock - step < 10000 && this.clock >= 10000) {
				refreshProgress();
				if (this.busy) {
					this.clock = 9000;
				}
				if (this.state == 32) {
					updateSoftKeys();
				}
			}
			// Held keys move the target 15 world units per millisecond, so a 20 ms tick asks for
			// 300; moveCamera then limits the step and clamps it.
			int delta = step;
			int x = this.cameraX;
			int y = this.cameraY;
			if (this.moveLeft) {
				x -= delta * 15;
			} else if (this.moveRight) {
				x += delta * 15;
			}
			if (this.moveUp) {
				y -= delta * 15;
			} else if (this.moveDown) {
				y += delta * 15;
			}
			moveCamera(x, y, delta);
			// The world keeps running behind the overview.
			animate(delta);
		} else if (this.state != 0 && this.state != 34 && this.state != 35) {
			if (this.state == 2) {
				this.board.update(step);
			} else if (this.state == 15) {
				this.board.update(step);
				// Board icon by level: 15 and up gives 4, 13 and 14 give 3, 10 to 12 give 2, 7 to
				// 9 give 1 and lower levels 0.
				if (this.level >= 15) {
					this.board.setState(1, 4);
				} else if (this.level >= 13) {
					this.board.setState(1, 3);
				} else if (this.level >= 10) {
					this.board.setState(1, 2);
				} else if (this.level >= 7) {
					this.board.setState(1, 1);
				} else {
					this.board.setState(1, 0);
				}
			} else if (this.state == 31) {
				this.board.update(step);
			} else if (this.state == 3) {
				int[] result;
				if ((result = this.board.update(step)) != null) {
					// The board result names an element and a value: element 1 with the 36 given
					// to its addOption, plus a non-empty input, accepts the name, and element 0
					// with 5 returns to the menu.
					if (result[0] == 1 && result[1] == 36 && this.board.getInput(0).length() > 0) {
						this.playerName = this.board.getInput(0);
						// An accepted name goes to loading; initGame then follows menuChoice.
						changeScreen(36);
					}
					if (result[0] == 0 && result[1] == 5) {
						changeScreen(0);
					}
				}
			} else if (this.state != 11 && this.state != 13 && this.state != 14 && this.state != 19 && this.state != 17) {
				if (this.state == 8) {
					int delta = step;
					int[] result;
					if ((result = this.board.update(delta)) != null) {
						if (result[0] == 1 && result[1] == 36 && this.board.getInput(0).length() > 0) {
							// Only this confirmation activates the child and charges its price;
							// wanderTimer 1 starts the sprite 27 animation that animate plays over
							// it.
							this.units[this.selectedSlot].active = true;
							this.units[this.selectedSlot].wanderTimer = 1;
							this.units[this.selectedSlot].title = this.board.getInput(0);
							// Keeping the default name completes naming without counting a rename
							// or checking unlocks.
							if (!this.units[this.selectedSlot].title.equals(this.units[this.selectedSlot].name)) {
								this.pickupCount++;
								refreshProgress();
							}
							// kind must be at least 3, or the lookup index is negative.
							trySpend(GameTuning.petPrices[this.units[this.selectedSlot].kind - 3]);
							// selectedItem is put back after the state switch, so the value it held
							// before the switch survives it.
							int savedTarget = this.selectedItem;
							if (this.tutorialStage == 3) {
								changeScreen(5);
							} else {
								changeScreen(6);
							}
							this.selectedItem = savedTarget;
						} else if (result[0] == 0 && result[1] == 5) {
							changeScreen(6);
						}
					}
				} else if (this.state == 36) {
					// one image is loaded per step
					if (this.loadProgress == 0 && this.sprites != null) {
						// When the table already exists, loading skips straight to the finishing
						// step.
						this.loadProgress = 159;
					} else if (this.loadProgress == 0) {
						if (this.sprites == null) {
							// Six character sprites come from Assets rather than from the id list
							// below, and the load skips slots already filled.
							this.sprites = new Sprite[158];
							this.sprites[28] = Assets.baseImages[0];
							this.sprites[31] = Assets.baseImages[1];
							this.sprites[37] = Assets.baseImages[2];
							this.sprites[36] = Assets.baseImages[3];
							this.sprites[38] = Assets.baseImages[4];
							this.sprites[34] = Assets.baseImages[5];
						}
						this.loadProgress++;
					} else if (this.loadProgress < 159) {
						// Progress 1 loads index 0 and progress 158 loads index 157.
						int index = this.loadProgress - 1;
						int[] ids;
						// A -1 id leaves that slot null; ids are passed to Sprite.load unchanged.
						if ((ids = new int[]{5505024, 5308417, 5308416, 4980737, 5767168, 5636097, 5636096, 5570566,
								4980736, 4915204, 4849667, -1, 4784130, 4718593, 4653059, 4063241, 4653057, 4587521,
								4456453, 4456450, 4390918, 4390916, 4194307, 4128771, 4390914, 4325377, 4259842,
								4063239, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2228226, 3997717, 3997700, 2162705,
								2162700, 2162697, 2162693, 2162692, 2162691, 2162688, 2097172, 2097171, 2097166,
								2097165, 2097164, 2097159, 2097158, 2097157, 2031637, 2031636, 2031635, 2031627,
								2031626, 2031625, 2031621, 2031618, 1966101, 1966095, 1966092, 1966091, 1966082, 720909,
								720901, 655385, 655377, 655366, 655384, 2228235, 2228228, 655364, 589838, 589830,
								524300, -1, -1, 3997696, 3932160, 1835009, 1769481, 1638404, 1310725, 1245189, -1, -1,
								-1, -1, -1, -1, -1, -1, -1, 1179655, 1179659, -1, -1, 1114127, 1114126, 1048582, -1, -1,
								-1, -1, -1, -1, -1, -1, -1, 983050, 917519, 917512, 917516, 917520, 983040, 917511,
								1376257, 1376265, 1114122, -1, -1, -1, -1, -1, -1, -1, -1, 1114116, 1048591, 1048588,
								917505, -1, -1, 917509, 851970, 851973, 851969, 786433, 720914, 720915, 786444, -1, -1,
								-1, 786439, 786437, 786434, -1, -1, -1, -1})[index] != -1 && this.sprites[index] == null) {
							this.sprites[index] = new Sprite(Sprite.load(ids[index]), true);
							// Every loaded index except the listed ones gets configure(0, 1,
							// true); 27, 84 and 85 are then configured again with false.
							if (index != 106 && index != 107 && index != 90 && index != 91 && index != 92 && index != 93 && index != 94
									&& index != 95 && index != 96 && index != 97 && index != 98 && index != 125 && index != 126
									&& index != 127 && index != 128 && index != 129 && index != 130 && index != 131 && index != 132
									&& index != 133 && index != 135 && index != 137 && index != 141 && index != 142 && index != 147
									&& index != 148 && index != 149 && index != 150 && index != 154 && index != 153 && index != 146) {
								this.sprites[index].configure(0, 1, true);
							}
							if (index == 27 || index == 85 || index == 84) {
								this.sprites[index].configure(0, 1, false);
							}
						}
						this.loadProgress++;
					} else if (this.loadProgress >= 159) {
						// Reached on the tick after index 157 loads, so the sound plays and
						// initGame runs once per load.
						Strings.playSound(4);
						// initGame needs the finished table, since loadLayout reads frame data of
						// sprites 4 to 7.
						initGame();
						changeScreen(5);
						// This is set after changeScreen, so step(false) on this same call returns
						// 4.
						this.loadFinished = true;
					}
				} else if (this.state == 9) {
					animate(step);
					// The camera follows the child chosen in the group list; screen positions
					// times pixelScale give world units.
					moveCamera(this.units[this.selectedSlot].getScreenX(this.pixelScale) * this.pixelScale, this.units[this.selectedSlot].getScreenY(this.pixelScale) * this.pixelScale, step);
				} else if (this.state == 12) {
					// positionCursor animates the world and aims the camera at the round's
					// visitors.
					positionCursor(step);
				} else if (this.state != 5 && this.state != 6 && this.state != 20 && this.state != 21 && this.state != 4) {
					// Only states 10 and 24 do work here; any other state reaching this branch
					// does nothing per tick.
					if (this.state == 10 || this.state == 24) {
						int delta = step;
						// The help popup opens on the tick that carries tutorialTimer across 2000,
						// and only while flags[6] is 0.
						if (this.flags[6] == 0 && this.tutorialTimer < 2000 && this.tutorialTimer + delta >= 2000) {
							openDialog(null, 262164, null, null, -1, null, null, 4 * this.screenWidth / 5, 4 * this.screenHeight / 5, 4);
							this.busy = true;
							this.flags[6] = 1;
							this.popupType = 1;
							updateSoftKeys();
						}
						this.tutorialTimer += delta;
					}
				} else {
					int delta = step;
					int focusX = 0;
					int focusY = 0;
					if (this.state == 5) {
						// Codes below 31 are unit slots and are aimed at directly; buildMenu has
						// already removed every -1 entry.
						if (this.actions[this.menuCursor] < 31) {
							focusX = this.units[this.actions[this.menuCursor]].getScreenX(this.pixelScale) * this.pixelScale;
							focusY = this.units[this.actions[this.menuCursor]].getScreenY(this.pixelScale) * this.pixelScale;
						} else if (this.actions[this.menuCursor] >= 103 && this.actions[this.menuCursor] <= 109) {
							// Focus targets 103 to 109 map to units 10 to 16; for example, 105
							// focuses unit 12.
							int unitIndex = 10 + this.actions[this.menuCursor] - 103;
							focusX = this.units[unitIndex].getScreenX(this.pixelScale) * this.pixelScale;
							focusY = this.units[unitIndex].getScreenY(this.pixelScale) * this.pixelScale;
						} else if (this.actions[this.menuCursor] != 120 && this.actions[this.menuCursor] != 124) {
							// Any other code aims at the current camera position, so the camera
							// holds still.
							focusX = this.cameraX;
							focusY = this.cameraY;
						} else {
							// Targets 120 and 124 aim at the map's horizontal middle and at 30/100
							// of viewTop + viewBottom vertically; viewTop 0 and viewBottom 40 give 12
							// tiles down.
							focusX = (this.viewLeft + this.viewRight) * this.pixelScale / 2;
							focusY = 30 * (this.viewTop + this.viewBottom) * this.pixelScale / 100;
						}
					} else if (this.state == 6) {
						// State 6 centres on the building being managed.
						focusX = this.units[this.selectedItem].getScreenX(this.pixelScale) * this.pixelScale;
						focusY = this.units[this.selectedItem].getScreenY(this.pixelScale) * this.pixelScale;
					} else if (this.state != 20 && this.state != 21) {
						if (this.state == 4) {
							focusX = this.units[9].getScreenX(this.pixelScale) * this.pixelScale;
							focusY = this.units[9].getScreenY(this.pixelScale) * this.pixelScale;
						}
					} else {
						// States 20 and 21 centre on the selected child.
						focusX = this.units[this.selectedSlot].getScreenX(this.pixelScale) * this.pixelScale;
						focusY = this.units[this.selectedSlot].getScreenY(this.pixelScale) * this.pixelScale;
					}
					animate(delta);
					// In tutorial stage 1 the camera holds still while animation goes on.
					if (this.tutorialStage != 1) {
						moveCamera(focusX, focusY, delta);
					}
					// slideTimer counts down and stops at 0.
					this.slideTimer = Math.max(0, this.slideTimer - delta);
					if (this.dialogFade > 0) {
						this.dialogFade = Math.max(0, this.dialogFade - delta);
						// When the entry animation ends, dialogPrevPos equals the cursor, so
						// paintDialogue clears slideTimer instead of sliding, and the soft keys
						// held back during the fade are added.
						if (this.dialogFade == 0) {
							this.dialogPrevPos = this.menuCursor;
							this.slideTimer = 1000;
							updateSoftKeys();
						}
					}
				}
			} else {
				this.board.update(step);
			}
		} else {
			this.board.update(step);
			if (this.state == 0 && this.repaintPending) {
				updateSoftKeys();
				this.repaintPending = false;
			}
		}
		// The second pass only reports requests; close wins over reset, and reset over a finished
		// load.
		return step(step, false);
	}

	/**
	 * With advance true, runs the per-tick bookkeeping and returns 0; with advance false, reports
	 * and clears one pending request.
	 */
	private int step(int elapsed, boolean advance) {
		if (advance) {
			// A refresh asked for from outside is done here, at the start of a tick.
			if (this.refreshPending) {
				updateSoftKeys();
				this.refreshPending = false;
			}
			if (this.pendingPoints > 0) {
				// A 20 ms step adds at most 63 to the gauge. The gauge is capped at 190000 and
				// pointsTier at 2, which it reaches from about 126667.
				int amount = Math.min(this.pendingPoints, elapsed * 63333 / 20000);
				this.accumulatedPoints = Math.min(190000, this.accumulatedPoints + amount);
				// For example, 63333 points give tier 0 and 63334 give tier 1.
				this.pointsTier = Math.min(2, 3 * this.accumulatedPoints / 190000);
				this.pendingPoints -= amount;
			}
			if (this.meterIncrease > 0) {
				// Credits move in at 1 per 3 ms, 6 per 20 ms tick, so addBonus(600) takes 100
				// ticks.
				int amount = Math.min(this.meterIncrease, elapsed * 1000 / 3000);
				this.balance += amount;
				this.meterIncrease -= amount;
			}
			// Committed costs leave balance at the same pace, so the shown total falls gradually.
			if (this.debitPending > 0) {
				int amount = Math.min(this.debitPending, elapsed * 1000 / 3000);
				this.balance -= amount;
				this.debitPending -= amount;
			}
			// animTick wraps to 0 at 999999.
			this.animTick = (this.animTick + elapsed) % 999999;
			if (this.messageTimer > 0) {
				this.messageTimer -= elapsed;
			}
			// -678912 marks an empty slot in the key queue
			if (this.queuedTypes == null) {
				// Created on the first tick, before update leaves state -1; queueKeyEvent refuses
				// events in that state.
				this.queuedTypes = new int[5];
				this.queuedCodes = new int[5];
				for (int k = 0; k < 5; k++) {
					this.queuedTypes[k] = -678912;
					this.queuedCodes[k] = -678912;
				}
			}
			// Drains every queued event this tick, oldest first, shifting the rest down. A handler
			// may change state, so later events in the same drain see the new state.
			while (this.queuedTypes[0] != -678912) {
				handleKey(this.queuedCodes[0], this.queuedTypes[0]);
				for (int k = 0; k < 4; k++) {
					this.queuedTypes[k] = this.queuedTypes[k + 1];
					this.queuedCodes[k] = this.queuedCodes[k + 1];
				}
				this.queuedTypes[4] = -678912;
				this.queuedCodes[4] = -678912;
			}
			if (this.tutorialStage != -1) {
				// The tutorial script runs after this tick's keys, so a key that changes state can
				// advance a stage in the same tick.
				updateStage(elapsed);
			}
			return 0;
		}
		if (this.closeRequested) {
			// Close takes priority and discards a reset asked for in the same tick.
			this.closeRequested = false;
			this.resetRequested = false;
			return 1;
		}
		if (this.resetRequested) {
			this.resetRequested = false;
			this.closeRequested = false;
			// State -1 makes the next update call loadState again and pick state 34 or 0.
			this.state = -1;
			updateSoftKeys();
			return 3;
		}
		if (this.loadFinished) {
			// Reported once; the caller sees 4 on this update only.
			this.loadFinished = false;
			return 4;
		}
		return 0;
	}

	// ---- world tick, tutorial script, state switch ----
    private void animate(int elapsed) {
        // Per-tick world update: spawns visitors, updates all 31 units and their need drains,
        // keeps drawOrder sorted, loops shared sprites, handles the round timer, opens visitor
        // dialogs and moves sparks.
        short frames[];
        int index;
        // Spawns happen only during the last 1000 ms of each 5000 ms block. For example, 34500 %
        // 5000 = 4500 spawns, but 33000 % 5000 = 3000 does not. At most one unit spawns per tick,
        // in the order 28, 29, 30, and 29 and 30 also need expansionLevel of at least 1 and 2.
        if (state == 12 && timeLimit % 5000 > 4000) {
            // Visitors spawn in slot order, so 29 waits until 28 is active and 30 until both are.
            if (!units[28].active) {
                // In the tutorial, slot 28 spawns only before the first sale.
                if (tutorialStage <= -1 || saleCount <= 0) {
                    units[28].spawn();
                }
            } else if (!units[29].active && expansionLevel >= 1) {
                units[29].spawn();
            } else if (!units[30].active && expansionLevel >= 2) {
                units[30].spawn();
            }
        } else if (state != 12 && levelUpTimer > 0) {
            levelUpTimer -= elapsed;
            if (levelUpTimer <= 0) {
                if (pendingPoints > 0) {
                    levelUpTimer = 1000;
                } else {
                    changeScreen(17);
                }
            }
        }
        for (int i = 0; i < 31; i++) {
            // The drain step is 0 during a state 12 round and 1 in state 13, so the (step / 10)
            // drains below take nothing there; elsewhere it is the elapsed time.
            int step = state == 12 ? 0 : state != 13 ? elapsed : 1;
            // Each unit works on the shared blocked-cell grid and returns the grid the next unit
            // uses.
            cellBlocked = units[i].update(elapsed, step, cellBlocked);
            // A positive wanderTimer plays sprite 27 from frame 0, advanced by the timer value;
            // once the animation is done the timer is cleared.
            if (units[i].wanderTimer > 0) {
                sprites[27].setFrame(0);
                sprites[27].update(units[i].wanderTimer);
                if (sprites[27].isDone()) {
                    units[i].wanderTimer = 0;
                }
            }
            if (units[i].mode == 1) {
                // Example: a 20 ms step with a drain rate of 5 takes 2 * 5 = 10 from the partner's
                // needs[0], which stops at 0.
                units[units[i].partnerIndex].needs[0] -= (step / 10) * GameTuning.foodDrainRates[units[i].kind - 3];
                units[units[i].partnerIndex].needs[0] = Math.max(0, units[units[i].partnerIndex].needs[0]);
            } else if (units[i].mode == 2) {
                // On its home tile a mode 2 unit drains its partner's needs[5]; elsewhere it
                // drains building 10 at half the rate. Both stop at 1, not 0.
                if (units[i].tile == units[i].homeTile) {
                    units[units[i].partnerIndex].needs[5] -= (step / 10) * GameTuning.dirtRates[units[i].kind - 3];
                    units[units[i].partnerIndex].needs[5] = Math.max(1, units[units[i].partnerIndex].needs[5]);
                } else {
                    units[10].needs[5] -= ((step / 10) * GameTuning.dirtRates[units[i].kind - 3]) / 2;
                    units[10].needs[5] = Math.max(1, units[10].needs[5]);
                }
            }
            // Skips any null slots that follow, so the next pass starts at a filled one.
            for (; i < 30 && units[i + 1] == null; i++) {
            }
        }

        // Keep the draw order sorted by level, then by screen y; empty slots move to the end
        for (int i = 9; i < 30; i++) {
            // Only positions 9 to 30 are sorted; the first nine entries keep their order.
            if (units[drawOrder[i]] != null && units[drawOrder[i + 1]] != null) {
                int screenYA;
                if (units[drawOrder[i]].mode == 0) {
                    screenYA = units[units[drawOrder[i]].partnerIndex].getScreenY(pixelScale);
                } else {
                    screenYA = units[drawOrder[i]].getScreenY(pixelScale);
                }
                int screenYB;
                if (units[drawOrder[i + 1]].mode == 0) {
                    screenYB = units[units[drawOrder[i + 1]].partnerIndex].getScreenY(pixelScale);
                } else {
                    screenYB = units[drawOrder[i + 1]].getScreenY(pixelScale);
                }
                // A pair is swapped when the first has the higher level, or the same level and the
                // higher screen y, so the order ends up ascending. Mode 0 units are ranked by their
                // partner's screen y.
                if ((screenYA > screenYB && units[drawOrder[i]].level >= units[drawOrder[i + 1]].level) || units[drawOrder[i]].level > units[drawOrder[i + 1]].level) {
                    int swap = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = swap;
                    // After a swap, i steps back by two and the loop's i++ makes it one, so the
                    // moved unit is compared with its new neighbour; the floor of 8 keeps the
                    // rescan at 9 or later.
                    i = Math.max(8, i - 2);
                }
            } else if (units[drawOrder[i + 1]] == null && units[drawOrder[i]] != null) {
                int swap = drawOrder[i];
                drawOrder[i] = drawOrder[i + 1];
                drawOrder[i + 1] = swap;
                i = Math.max(8, i - 2);
            }
        }

        // These shared sprites loop: each restarts from frame 0 when it finishes.
        int animated[] = {67, 65, 68, 76, 77, 62, 75};
        for (int i = 0; i < animated.length; i++) {
            if (sprites[animated[i]] != null) {
                sprites[animated[i]].update(elapsed);
                if (sprites[animated[i]].isDone()) {
                    sprites[animated[i]].setFrame(0);
                }
            }
        }

        // Captured before the decrement so the test below can spot the tick that crosses zero.
        boolean wasRunning = timeLimit >= 0;
        // The round timer stands still in states 32 and 25.
        if (state != 32 && state != 25) {
            timeLimit -= elapsed;
        }
        // Fires when the timer first drops below 0, and again whenever a stale negative timer
        // passes -120000; setting it to -1 restarts that 120-second wait.
        if (timeLimit < 0 && wasRunning || timeLimit < -120000 && !wasRunning) {
            // Outside a running round the expiry only shows a message.
            if (state != 12 || !wasRunning) {
                setMessage(Strings.get(131130));
                timeLimit = -1;
            } else if (units[28].active || units[29].active || units[30].active) {
                timeLimit = 1;
            } else if (tutorialStage > -1) {
                // A tutorial round ends only after its first sale; otherwise it gets 4500 more ms,
                // which lands in the spawn window.
                if (saleCount > 0) {
                    changeScreen(13);
                } else {
                    timeLimit = 4500;
                }
            } else {
                // A round that sold kind index 0 and no other kind extends failStreak, any other
                // round resets it, and the -1 left in counters[0] makes repeats of this branch in
                // the same round change nothing.
                if (counters[0] > 0 && counters[6] == 1) {
                    failStreak++;
                } else if (counters[0] != -1) {
                    failStreak = 0;
                }
                counters[0] = -1;
                refreshProgress();
                // If refreshProgress opened a popup, the results screen waits 1000 ms more so it
                // does not replace the popup.
                if (busy) {
                    timeLimit = 1000;
                } else {
                    changeScreen(13);
                }
            }
        }
        // actionLock counts down at the end of this method, so a value of 1200 or more holds off
        // these scene changes until it decays. Setting i = 31 stops at the first match.
        if (state == 12 && actionLock < 1200) {
            for (int i = 28; i <= 30; i++) {
                // Action 8 opens the offer dialog 14, and action 13 opens dialog 19 and counts
                // toward experience.
                if (units[i].active && units[i].action == 8) {
                    customerIndex = i;
                    changeScreen(14);
                    i = 31;
                } else if (units[i].active && units[i].action == 13) {
                    customerIndex = i;
                    changeScreen(19);
                    i = 31;
                    experience++;
                }
            }
        }
        int delta = elapsed;
        // Sparks wait, then rise; a landing adds sparkValue points and frees the slot.
        for (int i = 0; i < 12; i++) {
            if (sparkTimers[i] != 0) {
                sparkTimers[i] += delta;
                // A waiting timer that reaches exactly 0 becomes -1 so the slot is not taken for
                // free; the next tick makes it positive.
                if (sparkTimers[i] == 0) {
                    sparkTimers[i] = -1;
                }
                // Rising sparks climb 10 fraction units per ms, a full screen height in 10
                // seconds.
                if (sparkTimers[i] > 0) {
                    sparkY[i] -= delta * 10;
                    sprites[71].setFrame(0);
                    frames = sprites[71].getFrameData();
                    index = sprites[71].getDataOffset();
                    index++;
                    index += 2;
                    // The target height is the value at the data offset plus 3 in sprite 71's
                    // frame data, turned into the same 0 to 100000 fraction: 30 on a 300 pixel
                    // screen gives 10000.
                    index = (frames[index] * 100000) / screenHeight;
                    if (sparkY[i] <= index) {
                        addScore(sparkValue);
                        sparkTimers[i] = 0;
                    }
                }
            }
        }
        if (actionLock > 0) {
            // The lock can end slightly below 0; only its comparisons with 0 and 1200 matter.
            actionLock -= elapsed;
        }
    }

    /**
     * Runs the tutorial script each tick: every stage waits for one condition, then advances and
     * loads the next caption. Afterwards it keeps unit 17's needs above floors and holds the round
     * timer off outside states 12 and 14.
     */
    private void updateStage(int elapsed) {
        int previousStage = tutorialStage;
        delayTimer += elapsed;
        // Captions wrap with 2 pixels spare on each side.
        int wrapWidth = screenWidth - 4;
        if (tutorialStage < 0) {
            // The first call only starts stage 0 and its caption.
            tutorialStage = 0;
            messageLines = Dialog.wrap(Strings.get(196707), font, wrapWidth);
        } else if (tutorialStage == 0 && delayTimer > 8000) {
            tutorialStage = 1;
            // nextRandom(2) gives 0 or 1, so the showcase units get frame 1 or 2 and unit 5 gets 3
            // or 6, the same pairs previewOption uses.
            int frame = 1 + nextRandom(2);
            units[0].frame = frame;
            units[2].frame = frame;
            units[1].frame = frame;
            units[4].frame = frame;
            units[6].frame = frame;
            units[5].frame = frame * 3;
            units[7].frame = frame;
            units[3].frame = frame;
            // Buildings 11 to 16 are shown active and upgraded for the showcase and switched back
            // off at 20000 ms.
            for (int i = 11; i <= 16; i++) {
                if (units[i] != null) {
                    units[i].active = true;
                }
            }

            units[11].upgradeLevel = 2;
            units[12].upgradeLevel = 2;
            units[16].upgradeLevel = 1;
            // Both loops end only when cycleExpansion reaches the target value, so
            // cycleExpansion must cycle back through 0.
            while (expansionLevel != 2) {
                cycleExpansion();
            }
            messageLines = Dialog.wrap(Strings.get(196708), font, wrapWidth);
        } else if (tutorialStage == 1) {
            // Thresholds are tested from the latest, so the camera visits four targets in turn
            // from 3000 ms, at a tenth of the usual speed, until 20000 ms ends the tour.
            if (delayTimer > 20000) {
                for (int i = 0; i < 8; i++) {
                    units[i].frame = 0;
                }

                for (int i = 11; i <= 16; i++) {
                    if (units[i] != null) {
                        units[i].active = false;
                    }
                }

                units[11].upgradeLevel = 0;
                units[12].upgradeLevel = 0;
                units[16].upgradeLevel = 0;
                while (expansionLevel != 0) {
                    cycleExpansion();
                }
                tutorialStage = 2;
                messageLines = Dialog.wrap(Strings.get(262144), font, wrapWidth);
            } else if (delayTimer > 15000) {
                moveCamera(50 * (viewLeft + viewRight) * pixelScale / 100, 22 * (viewTop + viewBottom) * pixelScale / 100, elapsed / 10);
            } else if (delayTimer > 11000) {
                moveCamera(20 * (viewLeft + viewRight) * pixelScale / 100, 33 * (viewTop + viewBottom) * pixelScale / 100, elapsed / 10);
            } else if (delayTimer > 7000) {
                moveCamera(50 * (viewLeft + viewRight) * pixelScale / 100, 48 * (viewTop + viewBottom) * pixelScale / 100, elapsed / 10);
            } else if (delayTimer > 3000) {
                moveCamera(70 * (viewLeft + viewRight) * pixelScale / 100, 30 * (viewTop + viewBottom) * pixelScale / 100, elapsed / 10);
            }
        } else if (tutorialStage == 2 && units[11].active) {
            tutorialStage = 3;
            messageLines = Dialog.wrap(Strings.get(262145), font, wrapWidth);
        } else if (tutorialStage == 3 && units[17].active) {
            tutorialStage = 4;
            messageLines = (new String[]{
                "   "
            });
        } else if (tutorialStage == 4) {
            // State 8 holds the timer at 0, so the 3000 ms count starts when naming ends.
            if (state == 8) {
                delayTimer = 0;
            } else if (delayTimer > 3000) {
                tutorialStage = 5;
                messageLines = Dialog.wrap(Strings.get(262146), font, wrapWidth);
            }
        } else if (tutorialStage == 5 && state == 6) {
            tutorialStage = 6;
            messageLines = Dialog.wrap(Strings.get(262147), font, wrapWidth);
        } else if (tutorialStage == 6 && state == 10) {
            tutorialStage = 7;
            messageLines = Dialog.wrap(Strings.get(262148), font, wrapWidth);
        } else if (tutorialStage == 7 && state == 7) {
            tutorialStage = 8;
            units[17].needs[0] = 0;
            messageLines = Dialog.wrap(Strings.get(262149), font, wrapWidth);
        } else if (tutorialStage == 8 && units[11].needs[0] > 50000) {
            tutorialStage = 9;
            units[17].updateTask(1, 1);
            messageLines = (new String[]{
                "   "
            });
        } else if (tutorialStage == 9 && units[17].needs[0] > 95000) {
            // Once child 17 is fed above 95000, its needs 1 and 5 are emptied for the cleaning
            // lesson.
            units[17].needs[1] = 0;
            units[17].needs[5] = 0;
            units[17].updateTask(1, 2);
            tutorialStage = 10;
            messageLines = Dialog.wrap(Strings.get(262150), font, wrapWidth);
        } else if (tutorialStage == 10 && units[17].mode != 2 && units[11].needs[5] < 95000) {
            tutorialStage = 11;
            focusAction = 117;
            buildMenu();
            messageLines = Dialog.wrap(Strings.get(262151), font, wrapWidth);
        } else if (tutorialStage == 11 && units[11].needs[5] == 100000) {
            tutorialStage = 12;
            focusAction = 119;
            buildMenu();
            messageLines = Dialog.wrap(Strings.get(262152), font, wrapWidth);
        } else if (tutorialStage == 12 && units[17].minMorale > 0) {
            tutorialStage = 13;
            messageLines = Dialog.wrap(Strings.get(262153), font, wrapWidth);
        } else if (tutorialStage == 13 && state == 12) {
            // Starting a round moves to stage 14, and the offer dialog then moves to stage 15.
            tutorialStage = 14;
            messageLines = Dialog.wrap(Strings.get(262154), font, wrapWidth);
        } else if (tutorialStage == 14 && state == 14) {
            tutorialStage = 15;
            messageLines = Dialog.wrap(Strings.get(262155), font, wrapWidth);
        } else if (tutorialStage == 15 && saleCount > 0) {
            tutorialStage = 16;
            messageLines = Dialog.wrap(Strings.get(262156), font, wrapWidth);
            // The first sale cuts the round to 4000 ms.
            timeLimit = 4000;
        } else if (tutorialStage == 16) {
            // Stage 16 waits until both the round and its results screen are gone.
            if (state != 12 && state != 13) {
                tutorialStage = 17;
                messageLines = (new String[]{
                    "   "
                });
            }
        } else if (tutorialStage == 17 && delayTimer > 3000) {
            // After 3000 ms the closing screen opens and the tutorial ends; confirming it there
            // saves the profile.
            changeScreen(35);
            tutorialStage = -1;
        }
        // The floors keep child 17 comfortable through the script, except the needs a lesson
        // lowers: 5 and 1 in stages 10 and 11, and 0 in stages 8 and 9.
        units[17].needs[4] = Math.max(40000, units[17].needs[4]);
        units[17].needs[2] = Math.max(55000, units[17].needs[2]);
        units[17].needs[3] = Math.max(55000, units[17].needs[3]);
        if (tutorialStage != 10 && tutorialStage != 11) {
            units[17].needs[5] = Math.max(55000, units[17].needs[5]);
            units[17].needs[1] = Math.max(55000, units[17].needs[1]);
        }
        if (tutorialStage != 8 && tutorialStage != 9) {
            units[17].needs[0] = Math.max(55000, units[17].needs[0]);
        }
        if (state != 12 && state != 14) {
            // Holding timeLimit at -1 keeps the normal expiry from firing outside the tutorial
            // round.
            timeLimit = -1;
        }
        if (previousStage != tutorialStage) {
            // Each stage change restarts the stage clock and refreshes the soft keys, which depend
            // on the stage.
            delayTimer = 0;
            updateSoftKeys();
        }
    }

    /**
     * Switches to newState, remembers the old one, clears the message box, builds the dialog or
     * menu the new state shows, and refreshes the soft keys.
     */
    private void changeScreen(int newState) {
        // Overwritten on every call, so two calls in a row keep only the middle state; giveItem
        // relies on this to make state 10 return to 6 or 21.
        previousMenuState = state;
        state = newState;
        // A state change hides the bottom message.
        messageTimer = 0;
        // Both entering and leaving state 7 set loadFinished.
        if (state == 7 || previousMenuState == 7) {
            loadFinished = true;
        }
        // Main menu: option ids 0 to 3 become menuChoice when confirmed, and id 0 exists only with
        // a profile name.
        if (state == 0) {
            board = new Dialog();
            board.init(0, 4, 3);
            board.addLabel(Strings.get(65558), (Sprite) null, 1);
            if (playerName.length() > 0) {
                board.addOption(0, 0, Strings.format(Strings.get(65559), new String[]{
                    playerName
                }), (Sprite) null, 0);
            }
            board.addOption(1, 0, Strings.get(65560), (Sprite) null, 0);
            board.addOption(2, 0, Strings.get(65561), (Sprite) null, 0);
            board.addOption(3, 0, Strings.get(65562), (Sprite) null, 0);
            board.setStyle(3);
            board.setSize(screenWidth, screenHeight, false);
            board.setFocus(board.indexOf(-1));
            // update(1) lays the board out once before the first paint.
            board.update(1);
        } else if (state == 34) {
            openDialog(null, 65564, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (state == 35) {
            openDialog(null, 262157, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (state == 2) {
            openDialog(null, 65563, new String[]{
                playerName
            }, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (state == 3) {
            board = new Dialog();
            board.init(0, 2, 2);
            String prompt = Strings.get(65567);
            // The input is at least 14 characters wide, or as wide as the prompt.
            int inputWidth = Math.max(14, prompt.length());
            board.addInput(0, 1, prompt, Strings.get(65566), null, inputWidth, 0);
            board.addOption(1, 0, Strings.get(65565), (Sprite) null, 36);
            board.layoutFlags[0] = 0;
            board.layoutFlags[1] = 5;
            board.setStyle(3);
            board.setSize(screenWidth, screenHeight, false);
            board.update(1);
        } else if (state == 8) {
            board = new Dialog();
            board.init(0, 2, 2);
            // The name field is at least 7 wide, or the default name's length.
            int nameWidth = Math.max(7, units[selectedSlot].name.length());
            board.addInput(0, 1, units[selectedSlot].name, Strings.get(131123), null, nameWidth, 0);
            board.addOption(1, 0, Strings.get(65565), (Sprite) null, 36);
            board.layoutFlags[0] = 0;
            if (tutorialStage != 3) {
                board.layoutFlags[1] = 5;
            }
            board.setStyle(4);
            board.setSize((5 * screenWidth) / 6, (2 * screenHeight) / 3, false);
            board.update(1);
        } else if (state == 11) {
            openDialog(null, 131124, null, null, -1, null, null, (4 * screenWidth) / 5, (4 * screenHeight) / 5, 4);
        } else if (state == 14) {
            // The offer dialog names the child the visitor wants; a positive offer shows the
            // amount, and any other uses another text with sprite 80.
            String targetTitle = units[units[customerIndex].targetIndex].title;
            if (units[customerIndex].offer > 0) {
                openDialog(null, 131126, new String[]{
                    targetTitle, (new StringBuffer()).append(units[customerIndex].offer).append("").toString()
                }, null, -1, null, sprites[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            } else {
                openDialog(null, 131128, new String[]{
                    targetTitle
                }, sprites[80], -1, null, sprites[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            }
        } else if (state == 19) {
            String targetTitle = units[units[customerIndex].targetIndex].title;
            // Here the offer is negative and is shown negated as a positive amount.
            openDialog(null, 131127, new String[]{
                targetTitle, (new StringBuffer()).append((-1) * units[customerIndex].offer).append("").toString(), targetTitle
            }, sprites[80], -1, null, null, (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
        } else if (state == 13) {
            openDialog(null, 131125, new String[]{
                "35"
            }, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (state == 33) {
            openDialog(null, 131132, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (state == 17) {
            String args[] = {
                ""
            };
            // level is raised before the lookups, so the text table is read at level - 1 (level 1
            // reads the first entry) and buildOptionMenu sees the new level.
            level++;
            buildOptionMenu();
            args[0] = Strings.get(new int[]{
                131137, 131140, 131138, 131142, 131139, 131135, 131144, 131150, 131141, 131145,
                131151, 131136, 131146, 131148, 131147, 131143, 131149, 196608
            }[level - 1]);
            // Screens narrower than 150 pixels use 6/7 of the width.
            openDialog(null, 131134, args, sprites[80], -1, null, null, screenWidth >= 150 ? (4 * screenWidth) / 5 : (6 * screenWidth) / 7, (4 * screenHeight) / 5, 4);
            // At level 18 the score sent is stars per day with integer division, so 90 stars over
            // 30 days sends 3.
            if (level == 18 && !active && !ShopScreen.premium) {
                ShopScreen.highScores.submitScore(0, new int[]{
                    starCount / day
                }, null);
            }
        } else if (state == 36 || state == 37 || state == 38) {
            // Entering a loading state restarts the progress count.
            loadProgress = 0;
            loadFinished = true;
        } else if (state == 5 || state == 6 || state == 20 || state == 21 || state == 4) {
            // The cursor starts at 0; buildMenu may move it to focusAction.
            menuCursor = 0;
            buildMenu();
        } else if (state == 15) {
            // Statistics: the day goes in the title text, and sales, unlocked count and total in
            // the detail text.
            openDialog(playerName, 65540, new String[]{
                (new StringBuffer()).append(day).append("").toString()
            }, sprites[79], 65541, new String[]{
                (new StringBuffer()).append(saleCount).append("").toString(), (new StringBuffer()).append(unlockedAchievements).append("").toString(), (new StringBuffer()).append(achievementTotal).append("").toString()
            }, sprites[78], (5 * screenWidth) / 6, (5 * screenHeight) / 6, 4);
        } else if (state == 32) {
            // The overview fills every eligible child before it is shown.
            updateChildCells();
            loadFinished = true;
        }
        updateSoftKeys();
    }

	// ---- message box, camera, key queue, key dispatcher per state ----
    public final void setMessage(String text) {
        messages = Dialog.wrap(text, font, screenWidth - 2);
        messageTimer = 3000;
        // paint later takes the bar height off the filled box.
        messageBoxHeight = messages.length * (font.getHeight() + 1) + Strings.barHeight();
    }

    /** Moves the camera toward the target, limited by the elapsed time and kept inside the map bounds. */
    private void moveCamera(int targetX, int targetY, int elapsed) {
        // Each axis moves at most elapsed * worldWidth / 1200 (worldHeight for y) toward its target.
        // For example, worldWidth 100000 and elapsed 12 allow a step of 1000.
        if (targetX < cameraX) {
            targetX = Math.max(targetX, cameraX - elapsed * worldWidth / 1200);
        }
        if (targetX > cameraX) {
            targetX = Math.min(targetX, cameraX + elapsed * worldWidth / 1200);
        }
        if (targetY < cameraY) {
            targetY = Math.max(targetY, cameraY - elapsed * worldHeight / 1200);
        }
        if (targetY > cameraY) {
            targetY = Math.min(targetY, cameraY + elapsed * worldHeight / 1200);
        }
        // Clamping runs after the speed limit, so the camera may still jump when the map bounds
        // move. X keeps a third of the screen width clear of both edges. The top Y limit is viewTop
        // itself with no margin.
        cameraX = Math.min((viewRight - screenWidth / 3) * pixelScale, Math.max((viewLeft + screenWidth / 3) * pixelScale, targetX));
        cameraY = Math.min((viewBottom - screenHeight / 3) * pixelScale, Math.max(viewTop * pixelScale, targetY));
        // The camera is the screen centre in scaled units. For example, cameraX 3200, pixelScale 16 and
        // width 240 give an offset of 3200/16 - 120 = 80.
        cameraOffsetX = cameraX / pixelScale - screenWidth / 2;
        cameraOffsetY = cameraY / pixelScale - screenHeight / 2;
    }

    public final void queueKeyEvent(int code, int type) {
        // Events are dropped before a game is loaded, during loading and in debugMode.
        if (state != -1 && state != 36 && !debugMode && state != 37 && state != 38) {
            int slot;
            // A slot is free while its type holds -678912; the event goes into the first free slot
            // of the first four.
            for (slot = 0; slot < 4 && queuedTypes[slot] != -678912; slot++) {}
            // If the first four slots are full, slot stops at 4 and the event takes the last slot,
            // replacing what was there.
            queuedCodes[slot] = code;
            queuedTypes[slot] = type;
            return;
        }
    }

    // type: 0 = key pressed, 1 = key released, 3 = command
    private void handleKey(int command, int type) {
        // key is the action Strings.keyAction gives for the raw command; tests use key for type 0
        // presses and command for type 3 commands.
        int key = Strings.keyAction(command);
        // Command 9 asks to close in any state, and handling goes on below.
        if (type == 3 && command == 9) {
            closeRequested = true;
        }
        if (busy) {
            // Confirm closes the popup, and popupType chooses the follow-up.
            if (type == 0 && key == 53 || type == 3 && command == 1) {
                busy = false;
                if (popupType == 2) {
                    refreshDisplay();
                } else if (popupType == 8 || popupType == 1) {
                    tutorialTimer = 0;
                }
                // After dismissal the next pending unlock, if any, opens its own popup.
                refreshProgress();
                updateSoftKeys();
            } else {
                this.board.handleKey(command, type);
            }
            // Scroll flags are cleared so the overview does not keep moving after a popup.
            moveUp = false;
            moveDown = false;
            moveLeft = false;
            moveRight = false;
            return;
        }
        if (state == 7) {
            // In phase 99 the stage shows a board; confirm returns the stage to the phase it
            // saved.
            if (stage.phase == 99) {
                if (type == 0 && key == 53 || type == 3 && command == 1) {
                    stage.phase = stage.savedPhase;
                    updateSoftKeys();
                    return;
                }
                this.board.handleKey(command, type);
                return;
            }
            stage.onKey(command, type);
            return;
        }
        // States 10 and 24 are handled in the final else.
        if (state != 10 && state != 24) {
            if (state == 15) {
                // Command 5 leaves statistics and the achievement browser for menu 4.
                if (type == 3 && command == 5) {
                    changeScreen(4);
                    return;
                }
                this.board.handleKey(command, type);
                return;
            }
            if (state == 31) {
                if (type == 3 && command == 5) {
                    changeScreen(4);
                    return;
                }
                // Key 54 steps forward and key 52 back through the available entries.
                if (type == 0 && key == 54) {
                    moveSelection(-1, true);
                    return;
                }
                if (type == 0 && key == 52) {
                    moveSelection(-1, false);
                    return;
                }
                this.board.handleKey(command, type);
                return;
            }
            if (state == 0) {
                if (type == 3 && command == 5) {
                    resetRequested = true;
                    return;
                }
                if (type == 0 && key == 53 || type == 3 && command == 0) {
                    // menuChoice keeps the chosen id for initGame. Ids 0 and 3 go straight to
                    // loading; the others go to name entry, through a confirmation first when a
                    // name exists.
                    menuChoice = this.board.selectedId;
                    if (menuChoice == 0) {
                        changeScreen(36);
                        return;
                    }
                    if (menuChoice == 3) {
                        changeScreen(36);
                        return;
                    }
                    if (playerName.length() > 0) {
                        changeScreen(2);
                        return;
                    }
                    changeScreen(3);
                    return;
                }
                this.board.handleKey(command, type);
                repaintPending = true;
                return;
            }
            if (state == 34) {
                if (type == 3 && command == 1 || type == 0 && key == 53) {
                    // Confirming the intro starts the tutorial with no name.
                    menuChoice = 3;
                    playerName = "";
                    changeScreen(36);
                    return;
                }
                this.board.handleKey(command, type);
                return;
            }
            if (state == 2) {
                // From the confirmation, command 2 or confirm goes to name entry, and command 7
                // returns to the menu.
                if (type == 3 && command == 2 || type == 0 && key == 53) {
                    changeScreen(3);
                    return;
                }
                if (type == 3 && command == 7) {
                    changeScreen(0);
                    return;
                }
                this.board.handleKey(command, type);
                return;
            }
            if (state == 14) {
                // Keys other than accept and decline go to the board.
                if ((type != 3 || command != 2) && (type != 0 || key != 53)) {
                    if (type == 3 && command == 7) {
                        changeScreen(12);
                        units[customerIndex].tryAction(7, true);
                        return;
                    }
                    this.board.handleKey(command, type);
                    return;
                }
                changeScreen(12);
                units[customerIndex].tryAction(10, true);
                // The visitor's rating sets how many sparks fly from above its head.
                addSparks(units[customerIndex].getScreenX(pixelScale), units[customerIndex].getScreenY(pixelScale) - cameraOffsetY - sprites[50].getHeight() - sprites[56].getHeight(), units[customerIndex].rating);
                // The offer is credited gradually through meterIncrease.
                addBonus(units[customerIndex].offer);
                units[units[customerIndex].targetIndex].resetState();
                // A zero or negative offer counts as a giveaway, not a sale.
                if (units[customerIndex].offer <= 0) {
                    giveawayCount++;
                    return;
                }
                saleCount++;
                int kindIndex;
                // The sold kind is shifted by 3 to index counters. Slot 6 is the distinct-kind
                // tally, so the kind must stay within 3..8 to land in slots 0..5.
                if ((kindIndex = units[customerIndex].targetKind - 3) == 0) {
                    firstKindSales++;
                }
                // Example: targetKind 5 gives kindIndex 2, and the first such sale in a round also
                // raises counters[6].
                counters[kindIndex]++;
                // the last slot counts how many different kinds have succeeded
                if (counters[kindIndex] == 1) {
                    counters[6]++;
                    return;
                }
            } else {
                if (state == 19) {
                    if (type == 3 && command == 2 || type == 0 && key == 53) {
                        // The reward is charged against the balance. Only when trySpend
                        // succeeds are the target's needs 0, 1, 3 and 5 and its morale
                        // overwritten.
                        if (trySpend(-units[customerIndex].offer)) {
                            changeScreen(12);
                            units[customerIndex].tryAction(7, true);
                            Settler target;
                            (target = units[units[customerIndex].targetIndex]).needs[0] = 50000;
                            target.needs[5] = 50000;
                            target.needs[1] = 50000;
                            target.needs[3] = 50000;
                            target.morale = 31000;
                            return;
                        }
                        setMessage(Strings.get(131116));
                        return;
                    }
                    if (type == 3 && command == 7) {
                        changeScreen(12);
                        units[customerIndex].tryAction(15, true);
                        units[units[customerIndex].targetIndex].resetState();
                        return;
                    }
                    this.board.handleKey(command, type);
                    return;
                }
                if (state == 11) {
                    if (type == 3 && command == 2 || type == 0 && key == 53) {
                        // Confirm starts a round.
                        changeScreen(12);
                        // This equals 32000 + 10000 per expansion level. For example, expansionLevel 2
                        // gives 52000.
                        timeLimit = 30000 + expansionLevel * 10000 + 2000;
                        refreshLayout();
                        for (int index = 0; index < counts.length; index++) {
                            counts[index] = 0;
                        }
                        // sparkValue is 63 times the sum of the tier's comboWeights row; a row
                        // summing to 30 gives 1890.
                        sparkValue = 0;
                        for (int index = 0; index < GameTuning.comboWeights[pointsTier].length; index++) {
                            sparkValue += GameTuning.comboWeights[pointsTier][index];
                        }
                        sparkValue *= 63;
                        // Round statistics are recomputed from the children before the counters
                        // are cleared.
                        happyUnitCount = 0;
                        longestStreak = 0;
                        longestService = 0;
                        // Units 17 to 27 inclusive are scanned. Active units with morale over
                        // 80000 extend their streak, active weaker units lose it, and null or
                        // inactive slots are left untouched.
                        for (int index = 17; index <= 27; index++) {
                            if (units[index] != null && units[index].active && units[index].morale > 80000) {
                                happyUnitCount++;
                                units[index].idleTicks++;
                                if (units[index].idleTicks > longestStreak) {
                                    longestStreak = units[index].idleTicks;
                                }
                            } else if (units[index] != null && units[index].active) {
                                units[index].idleTicks = 0;
                            }
                            if (units[index] != null && units[index].active) {
                                units[index].tickCount++;
                                if (units[index].tickCount > longestService) {
                                    longestService = units[index].tickCount;
                                }
                            }
                        }
                        // Fresh counters also drop the -1 marker left by the previous round's
                        // expiry.
                        counters = new int[7];
                        // Checked after the statistics above, so unlocks earned at round start
                        // appear at once.
                        refreshProgress();
                        // chainCount is cleared after the check, so entries 10 to 12 still see the
                        // last round's total here.
                        chainCount = 0;
                        setMessage(Strings.format(Strings.get(131131), new String[]{day + ""}));
                        return;
                    }
                    // Declining clears the time limit to -1 and routes through state 5 with
                    // focusAction 8.
                    if (type == 3 && command == 7) {
                        focusAction = 8;
                        changeScreen(5);
                        timeLimit = -1;
                        return;
                    }
                    this.board.handleKey(command, type);
                    return;
                }
                if (state == 33) {
                    if (type == 3 && command == 1 || type == 0 && key == 53) {
                        autoPlay = true;
                        // Confirming state 33 plays an automatic round for child 17, 18 or 19 in
                        // mode 0.
                        changeScreen(7);
                        selectedSlot = 17 + nextRandom(3);
                        stage.enterMode(0);
                        return;
                    }
                } else if (state == 13) {
                    if ((type != 3 || command != 1) && (type != 0 || key != 53)) {
                        this.board.handleKey(command, type);
                        return;
                    }
                    // nextRound may open a popup and set busy. Without a popup, a balance below 100
                    // with units, or below 500 with none, leads to state 33. Popup type 7 goes to
                    // state 5, and any other popup leaves the state unchanged.
                    nextRound();
                    if (!busy) {
                        // Example: balance 80 with any child active, or 300 with none, leads to
                        // state 33; 300 with children goes to menu 5.
                        if (balance < 100 && countActiveMembers(999) > 0 || balance < 500 && countActiveMembers(999) == 0) {
                            changeScreen(33);
                            return;
                        }
                        changeScreen(5);
                        return;
                    }
                    // Popup type 7 is the one nextRound opens the first time a child has idleTicks
                    // of 2 or more.
                    if (popupType == 7) {
                        changeScreen(5);
                        return;
                    }
                } else {
                    if (state == 35) {
                        if (type == 3 && command == 1 || type == 0 && key == 53) {
                            // The flag is set before saveState is called.
                            flags[15] = 1;
                            tutorialSeen = true;
                            // Both profile flags are set, so later new games skip the intro and
                            // start with entry 0 unlocked.
                            tutorialCompleted = true;
                            // Only the profile record is written here.
                            saveState(false);
                            changeScreen(0);
                            return;
                        }
                        this.board.handleKey(command, type);
                        return;
                    }
                    if (state == 17) {
                        if (type == 3 && command == 1 || type == 0 && key == 53) {
                            // Levels 6 and 12 unlock a unit and set unit 9's wanderTimer instead of
                            // branching. addScore(0) runs after every branch.
                            if (level != 6 && level != 12) {
                                if (level == 7) {
                                    focusAction = 106;
                                    changeScreen(5);
                                } else if (level == 10) {
                                    focusAction = 107;
                                    changeScreen(5);
                                } else if (level == 13) {
                                    focusAction = 108;
                                    changeScreen(5);
                                } else if (level == 15) {
                                    focusAction = 109;
                                    changeScreen(5);
                                } else if (level == 18) {
                                    // The target lies at 3/5 of (left + right) and 40% of (top +
                                    // bottom). For example, left 0 and right 500 at pixelScale 1 give x
                                    // = 300. The 5000 elapsed value allows a long step before the
                                    // overview opens.
                                    moveCamera(3 * (viewLeft + viewRight) * pixelScale / 5, 40 * (viewTop + viewBottom) * pixelScale / 100, 5000);
                                    // Level 18 opens the overview, aimed by the camera move above.
                                    changeScreen(32);
                                } else if (dialogOptions != null) {
                                    // Levels with a decor row open the picker, with a one-time
                                    // help popup.
                                    changeScreen(18);
                                    if (flags[9] == 0) {
                                        openDialog(null, 327680, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                                        busy = true;
                                        flags[9] = 1;
                                        popupType = 4;
                                        updateSoftKeys();
                                    }
                                } else {
                                    changeScreen(5);
                                }
                            } else {
                                cycleExpansion();
                                units[9].wanderTimer = 1;
                                changeScreen(5);
                                refreshProgress();
                            }
                            // addScore(0) adds nothing but re-tests the level threshold, so
                            // several level-ups can follow each other.
                            addScore(0);
                            return;
                        }
                        this.board.handleKey(command, type);
                        return;
                    }
                    if (state == 18) {
                        if (type == 3 && command == 0 || type == 0 && key == 53) {
                            // Confirm keeps the previewed choice and returns to menu 5; left and
                            // right only preview.
                            previewOption(true);
                            return;
                        }
                        if (type == 0 && key == 52) {
                            // Adding the length keeps the index non-negative: index 0 moving back
                            // gives length - 1.
                            dialogIndex = (dialogIndex - 1 + dialogOptions.length) % dialogOptions.length;
                            previewOption(false);
                            return;
                        }
                        if (type == 0 && key == 54) {
                            dialogIndex = (dialogIndex + 1) % dialogOptions.length;
                            previewOption(false);
                            return;
                        }
                    } else if (state == 22) {
                        // Command 6788 goes back to the screen that opened the list.
                        if (type == 3 && command == 6788) {
                            changeScreen(previousMenuState);
                            return;
                        }
                        if (type == 3 && command == 6789 || type == 0 && key == 53) {
                            if (previousMenuState == 21) {
                                giveItem(selectedSlot, dialogOptions[dialogIndex]);
                                return;
                            }
                            if (previousMenuState == 6) {
                                // From a building, a single active member gets the item at once;
                                // more than one opens the group list.
                                findGroupEntries();
                                if (countActiveMembers(selectedItem) == 1) {
                                    giveItem(selectedSlot, dialogOptions[dialogIndex]);
                                    return;
                                }
                                changeScreen(9);
                                return;
                            }
                        } else {
                            if (type == 0 && key == 52) {
                                dialogIndex = (dialogIndex - 1 + dialogOptions.length) % dialogOptions.length;
                                return;
                            }
                            if (type == 0 && key == 54) {
                                dialogIndex = (dialogIndex + 1) % dialogOptions.length;
                                return;
                            }
                        }
                    } else {
                        if (state == 3) {
                            this.board.handleKey(command, type);
                            return;
                        }
                        if (state == 8) {
                            this.board.handleKey(command, type);
                            return;
                        }
                        if (state == 9) {
                            if (type == 0 && key == 54) {
                                // Keys cycle groupCursor through the active members, wrapping at
                                // both ends; findGroupEntries then moves selectedSlot.
                                int count = countActiveMembers(selectedItem);
                                int next = groupCursor;
                                if (++next >= count) {
                                    next = 0;
                                }
                                groupCursor = next;
                            } else if (type == 0 && key == 52) {
                                int count = countActiveMembers(selectedItem);
                                int next = groupCursor;
                                if (--next < 0) {
                                    next = count - 1;
                                }
                                groupCursor = next;
                            }
                            findGroupEntries();
                            if (type == 3 && command == 0 || type == 0 && key == 53) {
                                // From menu 6 the chosen child trains; from list 22 it gets the
                                // item.
                                if (previousMenuState == 6) {
                                    tryUnitUpgrade();
                                    return;
                                }
                                if (previousMenuState == 22) {
                                    giveItem(selectedSlot, dialogOptions[dialogIndex]);
                                    return;
                                }
                            } else if (type == 3 && command == 5) {
                                changeScreen(6);
                                return;
                            }
                        } else if (state == 32) {
                            // The overview ignores confirm and movement until clock reaches
                            // 10000.
                            if (clock >= 10000 && (type == 3 && command == 1 || type == 0 && key == 53)) {
                                changeScreen(5);
                                loadFinished = true;
                                refreshLayout();
                                if (flags[14] == 0) {
                                    openDialog(null, 327684, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                                    busy = true;
                                    flags[14] = 1;
                                    popupType = 10;
                                    updateSoftKeys();
                                    return;
                                }
                            } else if (clock >= 10000) {
                                // A release clears its direction; a press sets it and clears the
                                // opposite one.
                                if (type == 1) {
                                    if (key == 52) {
                                        moveLeft = false;
                                    }
                                    if (key == 54) {
                                        moveRight = false;
                                    }
                                    if (key == 50) {
                                        moveUp = false;
                                    }
                                    if (key == 56) {
                                        moveDown = false;
                                        return;
                                    }
                                } else if (type == 0) {
                                    if (key == 52) {
                                        moveLeft = true;
                                        moveRight = false;
                                    } else if (key == 54) {
                                        moveRight = true;
                                        moveLeft = false;
                                    }
                                    if (key == 50) {
                                        moveUp = true;
                                        moveDown = false;
                                        return;
                                    }
                                    if (key == 56) {
                                        moveUp = false;
                                        moveDown = true;
                                        return;
                                    }
                                }
                            }
                        } else if (state == 5 || state == 6 || state == 20 || state == 21 || state == 4) {
                            // In tutorial stages 0, 1, 4, 9 and 10, game keys are not passed on. In
                            // stages 0 and 1, confirm jumps delayTimer to 19999.
                            if (tutorialStage != 0 && tutorialStage != 1 && tutorialStage != 4 && tutorialStage != 9 && tutorialStage != 10) {
                                handleGameKey(type, key, command);
                            } else if ((type == 3 && command == 6786 || type == 0 && key == 53) && (tutorialStage == 0 || tutorialStage == 1)) {
                                delayTimer = 19999;
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            boolean tutorialPending = false;
            // Browsing waits until the help popup has been shown and flags[6] set.
            if (flags[6] == 0) {
                tutorialPending = true;
            }
            if (!tutorialPending) {
                if (type == 0 && key == 54) {
                    selectedChoice++;
                    // Moving past the last candidate wraps to 0, and before the first to the last.
                    if (selectableUnits.length == selectedChoice) {
                        selectedChoice = 0;
                        return;
                    }
                } else if (type == 0 && key == 52) {
                    if (--selectedChoice < 0) {
                        selectedChoice = selectableUnits.length - 1;
                        return;
                    }
                } else if (type == 3 && command == 5) {
                    // Returning to state 6 applies the candidate's group, and returning to state
                    // 21 applies the candidate unit. focusAction 121 is set only when no tutorial
                    // stage is active.
                    if (previousMenuState == 6) {
                        if (selectableUnits != null) {
                            selectedItem = units[selectableUnits[selectedChoice]].partnerIndex;
                        }
                    } else if (previousMenuState == 21) {
                        selectedSlot = selectableUnits[selectedChoice];
                    }
                    if (tutorialStage < 0) {
                        focusAction = 121;
                    }
                    changeScreen(previousMenuState);
                    return;
                }
            }
        }
    }

	// ---- menu key handling and menu building (states 4/5/6/20/21) ----
	private void handleGameKey(int type, int key, int code) {
		// Handles keys for the menu strip in states 4, 5, 6, 20 and 21; nothing is accepted while
		// the strip is still sliding in.
		if (dialogFade > 0) {
			return;
		}

		// Only presses and commands count; releases are ignored.
		if (type != 0 && type != 3) {
			return;
		}

		if (key == 54 || key == 52) {
			int step = (key == 54) ? 1 : -1;
			dialogPrevPos = menuCursor;
			// Adding the length keeps the sum non-negative: cursor 0 moving back in five entries
			// gives 4.
			menuCursor = (menuCursor + step + actions.length) % actions.length;
			// Entries of -1 are stepped over.
			while (actions[menuCursor] == -1) {
				menuCursor = (menuCursor + step + actions.length) % actions.length;
			}
			// In the child list the selection follows the cursor.
			if (state == 20) {
				selectedSlot = actions[menuCursor];
			}

			// Only a real move starts a slide.
			if (menuCursor != dialogPrevPos) {
				slideTimer = (state == 6 || state == 21) ? 1000
						: 500;
				slideDirection = (key == 54) ? 2 : 1;
			}

			return;
		} else if ((type == 0 && key == 56)
				|| (type == 3 && code == 6788)) {
			// Back returns up one level and focuses the entry just left: the building, the child
			// list, the child, or menu entry 9.
			if (state == 6) {
				focusAction = selectedItem;
				changeScreen(5);
			} else if (state == 20) {
				selectedSlot = actions[menuCursor];
				focusAction = 124;
				changeScreen(5);
			} else if (state == 21) {
				focusAction = selectedSlot;
				changeScreen(20);
			} else if (state == 4) {
				focusAction = 9;
				changeScreen(5);
			}
		} else if (active && code == Canvas.KEY_NUM1) {
			// These four number-key shortcuts act only after enableCheats: 1 adds 6333 points, 3
			// queues 1000 money, and 7 and 9 run applyUnlockCheat with and without children.
			addScore(6333);
		} else if (active && code == Canvas.KEY_NUM3) {
			addBonus(1000);
		} else if (active && code == Canvas.KEY_NUM7) {
			applyUnlockCheat(true);
		} else if (active && code == Canvas.KEY_NUM9) {
			applyUnlockCheat(false);
		} else if ((type == 0 && key == 53)
				|| (type == 3 && code == 6789)) {
			// Cleared so the message below reflects only this action.
			spendFailed = false;
			if (actions[menuCursor] == 8) {
				// During a round the key only tells the seconds left, at least 1: 2500 ms shows 2.
				if (timeLimit > 0) {
					setMessage(Strings
							.format(
									Strings.get(131117),
									new String[] { Math.max(1,
											timeLimit / 1000) + "" }));
					focusAction = 8;
				} else {
					changeScreen(11);
				}
			} else if (actions[menuCursor] >= 11
					&& actions[menuCursor] < 17) {
				// Building slots 11 to 16 open that building's menu.
				selectedItem = actions[menuCursor];
				changeScreen(6);
			} else if (actions[menuCursor] == 122) {
				// Code 122 is handed back to handleKey as command 56 with type 0.
				handleKey(56, 0);
				return;
			} else if (actions[menuCursor] >= 103 && actions[menuCursor] <= 109) {
				// Codes 103..109 map to unit slots 10..16 and to cost index 0..6. An inactive unit
				// is unlocked; an active one is upgraded by one upgrade level.
				int idx = actions[menuCursor] - 103;
				// An inactive building is bought at buildPrices; an active one is upgraded at
				// upgradePrices.
				if (!units[idx + 10].active) {
					if (trySpend(GameTuning.buildPrices[idx])) {
						units[idx + 10].active = true;
					}
				} else if (trySpend(GameTuning.upgradePrices[idx])) {
					units[idx + 10].upgradeLevel++;
					if (flags[10] == 0) {
						openDialog(null, 327681,
								null, null, -1,
								null, null, 4 * screenWidth / 5,
								4 * screenHeight / 5, 4);
						busy = true;
						flags[10] = 1;
						popupType = 5;
						updateSoftKeys();
					}
					focusAction = idx + 109;
				}
				// After a successful purchase or upgrade, member offsets are rebuilt for the new
				// sprite, the building flashes and the cursor stays on it.
				if (!spendFailed) {
					buildMemberOffsets();
					units[idx + 10].wanderTimer = 1;
					focusAction = idx + 10;
					// Tested until it first succeeds: every building 10 to 16 active, with 11 and
					// 12 at upgrade 2 and 16 at upgrade 1.
					if (allUnlocked == 0) {
						allUnlocked = 1;
						for (int i = 10; i <= 16; i++) {
							if (units[i] != null
									&& !units[i].active) {
								allUnlocked = 0;
							}
						}
						if (units[11].upgradeLevel < 2
								|| units[12].upgradeLevel < 2
								|| units[16].upgradeLevel < 1) {
							allUnlocked = 0;
						}
						if (allUnlocked == 1) {
							refreshProgress();
						}
					}
				}
			} else if (actions[menuCursor] == 10) {
				if (trySpend(60)) {
					// A building already above 99990 is not cleaned, and the 60 is refunded by
					// lowering debitPending before it leaves balance.
					if (units[10].needs[5] > 99990) {
						setMessage(Strings.get(131120));
						debitPending = Math.max(0, debitPending - 60);
					} else {
						units[10].needs[5] = 100000;
						units[10].alertTimer = 1;
						cleanCount++;
						refreshProgress();
					}
					focusAction = 10;
				}
			} else if (actions[menuCursor] == 124) {
				changeScreen(20);
				selectedSlot = actions[menuCursor];
				if (flags[11] == 0) {
					openDialog(null, 327682, null,
							null, -1, null, null,
							4 * screenWidth / 5, 4 * screenHeight / 5,
							4);
					busy = true;
					flags[11] = 1;
					popupType = 6;
					updateSoftKeys();
				}
			} else if (actions[menuCursor] == 9) {
				changeScreen(4);
			} else if (actions[menuCursor] == 102) {
				changeScreen(15);
			} else if (actions[menuCursor] >= 110 && actions[menuCursor] <= 115) {
				int idx = actions[menuCursor] - 110;

				// first inactive slot holding this kind
				int slot;
				// Looks for the first inactive child of kind idx + 3; if there is none, slot ends
				// at 28 and nothing happens.
				for (slot = 17; slot <= 27; slot++) {
					if (units[slot] != null
							&& units[slot].kind - 3 == idx
							&& !units[slot].active) {
						break;
					}
				}

				if (slot <= 27
						&& trySpend(GameTuning.petPrices[idx])) {
					selectedSlot = slot;
					// Each child slot 17 to 27 has its own name list, picked at slot - 17.
					int[] ids = new int[] { 65568, 65569, 65570, 65571,
							65572, 65573, 65574, 65575, 65576, 65577,
							131072 };
					units[slot].name = pickRandomOption(Strings
							.get(ids[slot - 17]));
					// The price is only checked here and backed out at once; it is charged when
					// the name is confirmed in state 8.
					debitPending = Math.max(0, debitPending
							- GameTuning.petPrices[idx]);
					changeScreen(8);
					focusAction = idx + 11;
				}
			} else if (actions[menuCursor] == 126) {
				changeScreen(31);

				// Opens the browser on entry 0, or the first available entry after it.
				moveSelection(0, true);
				updateSoftKeys();
				// The first visit shows a help popup; popupType 2 makes its dismissal redraw the
				// browser.
				if (flags[7] == 0) {
					openDialog(null,
							262165, null,
							null, -1, null, null,
							4 * screenWidth / 5, 4 * screenHeight / 5,
							4);
					busy = true;
					flags[7] = 1;
					popupType = 2;
					updateSoftKeys();
				}
			} else if (actions[menuCursor] == 116) {
				// The building is the selected child's partner in state 21, or the selected
				// building; feedPrices is indexed by building slot minus 11.
				int idx = state == 21 ? units[selectedSlot].partnerIndex
						: selectedItem;
				if (trySpend(GameTuning.feedPrices[idx - 11])) {
					// A building above 30000 food counts as fed: a message shows and the price is
					// refunded.
					if (units[idx].needs[0] > 30000) {
						setMessage(Strings.get(131119));
						debitPending = Math
								.max(0, debitPending
										- GameTuning.feedPrices[idx - 11]);
					} else {
						// The refill grows with upgrade level: upgradeLevel 2 gives 100000 + 2 *
						// 100000 / 4 = 150000.
						units[idx].needs[0] = 100000
								+ units[idx].upgradeLevel * 100000 / 4;
					}
					// Feeding also sends children to their task: only the selected child in state
					// 21, or every child of the building below 30000 food.
					if (state == 21) {
						units[selectedSlot].updateTask(1, 1);
					} else {
						for (int i = 17; i <= 27; i++) {
							if (units[i] != null
									&& units[i].active
									&& units[i].needs[0] < 30000
									&& units[i].partnerIndex == idx) {
								units[i].updateTask(1, 1);
							}
						}
					}
				}
			} else if (actions[menuCursor] == 117) {
				if (state == 6) {
					if (trySpend(GameTuning.cleanPrices[selectedItem - 11])) {
						// alreadyClean stays 1, meaning nothing to repair, only if the
						// building is at least 99990 and no active member is below 83333.
						int alreadyClean = 1;
						if (units[selectedItem].needs[5] < 99990) {
							alreadyClean = 0;
						}
						for (int i = 17; i <= 27; i++) {
							if (units[i] != null
									&& units[i].active
									&& units[i].partnerIndex == selectedItem
									&& units[i].needs[5] < 83333) {
								alreadyClean = 0;
							}
						}
						if (alreadyClean != 0) {
							setMessage(Strings.get(131120));
							debitPending = Math
									.max(0,
											debitPending
													- GameTuning.cleanPrices[selectedItem - 11]);
						} else {
							// Cleaning fills the building and all its active children to 100000.
							units[selectedItem].needs[5] = 100000;
							units[selectedItem].alertTimer = 1;

							for (int i = 17; i <= 27; i++) {
								if (units[i] != null
										&& units[i].active
										&& units[i].partnerIndex == selectedItem) {
									units[i].needs[5] = 100000;
									units[i].alertTimer = 1;
								}
							}
							cleanCount++;
							refreshProgress();
						}
					}
				} else if (state == 21
						&& trySpend(GameTuning.washPrices[units[selectedSlot].kind - 3])) {
					// Washing a child needs it at 83333 or lower, and the result is 95000, not
					// full.
					if (units[selectedSlot].needs[5] > 83333) {
						setMessage(Strings.get(131120));
						debitPending = Math
								.max(0,
										debitPending
												- GameTuning.washPrices[units[selectedSlot].kind - 3]);
					} else {
						units[selectedSlot].needs[5] = 95000;
						units[selectedSlot].alertTimer = 1;
						cleanCount++;
						refreshProgress();
					}
				}
			} else if (actions[menuCursor] == 118) {
				groupCursor = 0;
				// Several active members need a choice in the group list; with one, training
				// starts at once.
				if (state == 6 && countActiveMembers(selectedItem) > 1) {
					changeScreen(9);
					findGroupEntries();
				} else {
					findGroupEntries();
					tryUnitUpgrade();
				}
			} else if (actions[menuCursor] == 119) {
				groupCursor = 0;
				// The item picker is built after the state switch, so it sees state 22 and the
				// menu it came from.
				changeScreen(22);
				buildOptionMenu();
			} else if (actions[menuCursor] == 121) {
				// Candidates are collected for the current menu before switching, so the panel
				// starts on the matching child.
				collectSelectableUnits(state);
				changeScreen(10);
			} else if (actions[menuCursor] >= 17
					&& actions[menuCursor] <= 27) {
				// Child slots open the child menu.
				selectedSlot = actions[menuCursor];
				changeScreen(21);
			}

			// A failed spend shows the shortage message and keeps the old menu.
			if (spendFailed) {
				setMessage(Strings.get(131116));
				return;
			}
			// Rebuilt so labels, prices and focus match what the action changed.
			buildMenu();
		}
	}

	/**
	 * labels, actions and menuIcons are parallel arrays and must keep equal lengths. Every removal
	 * or append below changes all three together.
	 */
	private void buildMenu() {
		// Any slide in progress stops when the menu is rebuilt.
		slideTimer = 0;
		String[] labels = null;
		int[] ids;
		// A space goes between label and price only when the price text is longer than 3
		// characters.
		String space = Strings.get(131114).length() > 3 ? " "
				: "";
		// The main menu has twelve entries; unbought buildings show their purchase text with a
		// price.
		if (state == 5) {
			labels = new String[] {
					units[11].active ? Strings.get(131075)
							: Strings.get(131083)
									+ space
									+ Strings.format(Strings.get(131113),
											new String[] { "300" }),
					Strings.get(131074),
					Strings.get(131073),
					units[12].active ? Strings.get(131076)
							: Strings.get(131085)
									+ space
									+ Strings.format(Strings.get(131113),
											new String[] { "200" }),
					units[13].active ? Strings.get(131077)
							: Strings.get(131089)
									+ space
									+ Strings.format(Strings.get(131113),
											new String[] { "400" }),
					units[14].active ? Strings.get(131078)
							: Strings.get(131090)
									+ space
									+ Strings.format(Strings.get(131113),
											new String[] { "400" }),
					units[10].active ? Strings.get(131082)
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { "60" })
							: Strings.get(131081)
									+ space
									+ Strings.format(Strings.get(131113),
											new String[] { "1500" }),
					Strings.get(131074),
					units[15].active ? Strings.get(131079)
							: Strings.get(131091)
									+ space
									+ Strings.format(Strings.get(131113),
											new String[] { "600" }),
					units[16].active ? Strings.get(131080)
							: Strings.get(131087)
									+ space
									+ Strings.format(Strings.get(131113),
											new String[] { "700" }),
					Strings.get(131111),
					"" };

			// Each entry is either the unit's slot (once active) or its purchase code 103..109. It
			// is -1 when the level is too low. Code 9 sits second when expansionLevel is 0 and eighth
			// otherwise.
			actions = new int[] { units[11].active ? 11 : 104,
					expansionLevel == 0 ? 9 : -1, 8,
					units[12].active ? 12 : 105,
					level >= 7 ? (units[13].active ? 13 : 106) : -1,
					level >= 10 ? (units[14].active ? 14 : 107) : -1,
					level >= 6 ? (units[10].active ? 10 : 103) : -1,
					expansionLevel >= 1 ? 9 : -1,
					level >= 13 ? (units[15].active ? 15 : 108) : -1,
					level >= 15 ? (units[16].active ? 16 : 109) : -1,
					countActiveMembers(999) > 0 ? 124 : -1, -1 };

			// Icons line up with the twelve entries above.
			menuIcons = new int[] { 9, 15, 7, 10, 14, 12, 1, 7, 13, 11,
					0, 3 };
		} else if (state == 6) {
			// Submenus slide in over 700 ms.
			dialogFade = 700;
			ids = new int[] { 131104, 131105, 131106, 131107, 131108, 131109 };
			labels = new String[] {
					Strings.get(131100)
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { GameTuning.feedPrices[selectedItem - 11] + "" }),
					Strings.get(131102)
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { GameTuning.cleanPrices[selectedItem - 11] + "" }),
					Strings.get(ids[selectedItem - 11]),
					Strings.get(131110),
					Strings.get(131112),
					Strings.get(getActionCode(selectedItem, 2))
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { GameTuning.petPrices[selectedItem - 11] + "" }),
					Strings.get(getSecondaryCode(selectedItem, 2))
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { GameTuning.upgradePrices[selectedItem - 10] + "" }) };

			// Care actions appear only when the building has an active member; the last two come
			// from getActionCode and getSecondaryCode, which give -1 when nothing applies.
			actions = new int[] {
					countActiveMembers(selectedItem) > 0 ? 116 : -1,
					countActiveMembers(selectedItem) > 0 ? 117 : -1,
					countActiveMembers(selectedItem) > 0 ? 118 : -1,
					countActiveMembers(selectedItem) > 0 ? 119 : -1,
					countActiveMembers(selectedItem) > 0 ? 121 : -1,
					getActionCode(selectedItem, 0),
					getSecondaryCode(selectedItem, 0) };

			// Icons for the last two come from slot 1 of the same code helpers.
			menuIcons = new int[] { 2, 1, 4, 6, 5,
					getActionCode(selectedItem, 1),
					getSecondaryCode(selectedItem, 1) };
		} else if (state == 4) {
			dialogFade = 700;
			labels = new String[] {
					Strings.get(131098),
					Strings.get(131099),
					"" };

			// 102 opens statistics and 126 the achievement browser; the -1 entry is dropped.
			actions = new int[] { 102, 126, -1 };

			menuIcons = new int[] { 5, 8, 3 };
		} else if (state == 21) {
			dialogFade = 700;
			// The child's kind minus 3 indexes the text and price tables.
			int idx = units[selectedSlot].kind - 3;
			ids = new int[] { 131104, 131105, 131106, 131107, 131108, 131109 };

			labels = new String[] {
					Strings.get(ids[idx]),
					Strings.get(131110),
					Strings.format(Strings.get(131101),
							new String[] { units[selectedSlot].title })
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { GameTuning.feedPrices[idx] + "" }),
					Strings.format(Strings.get(131103),
							new String[] { units[selectedSlot].title })
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { GameTuning.washPrices[idx] + "" }),
					Strings.get(131112),
					Strings.get(-2) };

			// The last entry is -1, so it is dropped before the back entry is added.
			actions = new int[] { 118, 119, 116, 117, 121, -1 };

			menuIcons = new int[] { 4, 6, 2, 1, 5, 3 };
		} else if (state == 20) {
			labels = new String[] { units[17].title, units[18].title,
					units[19].title, units[20].title, units[21].title,
					units[22].title, units[23].title, units[24].title,
					units[25].title, units[26].title, units[27].title, };

			// Inactive children get -1 and are dropped, so the list holds only active ones.
			actions = new int[] { units[17].active ? 17 : -1,
					units[18].active ? 18 : -1,
					units[19].active ? 19 : -1,
					units[20].active ? 20 : -1,
					units[21].active ? 21 : -1,
					units[22].active ? 22 : -1,
					units[23].active ? 23 : -1,
					units[24].active ? 24 : -1,
					units[25].active ? 25 : -1,
					units[26].active ? 26 : -1,
					units[27].active ? 27 : -1 };

			menuIcons = new int[] { 9, 9, 9, 10, 10, 10, 14, 12, 13,
					11, 11 };
		} else {
			return;
		}

		// Soft keys are refreshed before filtering; they depend only on state, busy, the tutorial
		// stage and the fade.
		updateSoftKeys();

		// While the tutorial runs, entries its stage does not yet allow are turned into -1 and
		// dropped in the same pass.
		for (int i = 0; i < actions.length; i++) {
			// during the tutorial, entries the current stage does not allow yet are hidden
			if (tutorialStage > -1) {
				int code = actions[i];
				boolean skip = false;
				// During the tutorial, codes 105, 9 and 124 never show, and 104 hides once
				// building 11 is active.
				if (code == 105 || code == 9 || code == 124) {
					skip = true;
				} else if (code == 104 && units[11].active) {
					skip = true;
				} else if (code == 121 && tutorialStage < 3) {
					skip = true;
				} else if (code == 118 && tutorialStage < 7) {
					skip = true;
				} else if (code == 116 && tutorialStage < 8) {
					skip = true;
				} else if (code == 117 && tutorialStage < 11) {
					skip = true;
				} else if (code == 119 && tutorialStage < 12) {
					skip = true;
				} else if (code == 8 && tutorialStage > -1
						&& tutorialStage != 13) {
					// During the tutorial, code 8 is kept only in stage 13, when the script asks
					// for a round.
					skip = true;
				}
				if (skip) {
					actions[i] = -1;
				}
			}
			if (actions[i] == -1) {
				// Example: actions {11, -1, 8} with the cursor on 8 become {11, 8}, and the cursor
				// moves from 2 to 1.
				String[] newLabels = new String[labels.length - 1];
				int[] newActions = new int[actions.length - 1];
				int[] newIcons = new int[menuIcons.length - 1];
				for (int j = 0; j < i; j++) {
					newLabels[j] = labels[j];
					newActions[j] = actions[j];
					newIcons[j] = menuIcons[j];
				}
				for (int j = i; j < newActions.length; j++) {
					newLabels[j] = labels[j + 1];
					newActions[j] = actions[j + 1];
					newIcons[j] = menuIcons[j + 1];
				}
				labels = newLabels;
				actions = newActions;
				menuIcons = newIcons;
				if (menuCursor == i) {
					menuCursor = 0;
				} else if (menuCursor > i) {
					menuCursor--;
				}
				// i steps back so the entry shifted into place is checked too.
				i--;
			}
		}

		// Menus in states 6, 21 and 4 always end with the code 122 entry and icon 16, added
		// after filtering so it is never removed.
		if (state == 6 || state == 21 || state == 4) {
			String[] newLabels = new String[labels.length + 1];
			int[] newActions = new int[actions.length + 1];
			int[] newIcons = new int[menuIcons.length + 1];
			for (int i = 0; i < actions.length; i++) {
				newLabels[i] = labels[i];
				newActions[i] = actions[i];
				newIcons[i] = menuIcons[i];
			}
			newLabels[newLabels.length - 1] = Strings.get(131121);
			newActions[newActions.length - 1] = 122;
			newIcons[newIcons.length - 1] = 16;
			labels = newLabels;
			actions = newActions;
			menuIcons = newIcons;
		}

		// focusAction names an action code to put the cursor on. If the code appears twice,
		// the last match wins. It is reset so it applies only once.
		if (focusAction != -1) {
			for (int i = 0; i < actions.length; i++) {
				if (focusAction == actions[i]) {
					menuCursor = i;
				}
			}
			focusAction = -1;
		}

		// -1 marks that no slide is pending after a rebuild.
		this.dialogPrevPos = -1;

		this.dialogLines = new String[labels.length][];
		for (int i = 0; i < labels.length; i++) {
			// paintDialogue draws these lines upward from its text line and sizes its arrows from
			// the last line's width.
			this.dialogLines[i] = Dialog.wrap(labels[i], this.font,
					2 * this.screenWidth / 3);
		}
	}


	// ---- menu code tables, unit counting, achievements, openDialog, soft keys ----
	/**
	 * Game screen state: achievements, dialogs and soft keys.
	 */
  /**
    * Returns the code for the given slot (0, 1 or 2) of an element that can still be upgraded, or -1.
    */
  private int getActionCode(int group, int slot) {
    // The group codes are distinct, so at most one block sets code. Slot 1 is 0 for every eligible
    // group.
    int code = -1;
    // Groups 11, 12 and 16 stay eligible while their active members do not exceed that element's
    // upgradeLevel.
    if (group == 11 && countActiveMembers(group) <= units[group].upgradeLevel) {
      // Example: building 11 at upgradeLevel 1 with one active member is eligible (1 <= 1), and
      // slot 0 gives 110, which handleGameKey reads as adding a child of kind 3.
      if (slot == 0) {
        code = 110;
      } else if (slot == 1) {
        code = 0;
      } else if (slot == 2) {
        code = 131092;
      }
    }
    if (group == 12 && countActiveMembers(group) <= units[group].upgradeLevel) {
      if (slot == 0) {
        code = 111;
      }  else if (slot == 1) {
        code = 0;
      } else if (slot == 2) {
        code = 131093;
      }
    }
    if (group == 16 && countActiveMembers(group) <= units[group].upgradeLevel) {
      if (slot == 0) {
        code = 115;
      } else if (slot == 1) {
        code = 0;
      } else if (slot == 2) {
        code = 131097;
      }
    }
    // Buildings 14, 13 and 15 own one child slot each (24, 23, 25) and stay eligible until it is
    // active.
    if (group == 14 && !units[24].active) {
      if (slot == 0) {
        code = 113;
      } else if (slot == 1) {
        code = 0;
      } else if (slot == 2) {
        code = 131094;
      }
    }
    if (group == 13 && !units[23].active) {
      if (slot == 0) {
        code = 112;
      } else if (slot == 1) {
        code = 0;
      } else if (slot == 2) {
        code = 131095;
      }
    }
    if (group == 15 && !units[25].active) {
      if (slot == 0) {
        code = 114;
      } else if (slot == 1) {
        code = 0;
      } else if (slot == 2) {
        code = 131096;
      }
    }
    return code;
  }

  /**
   * Returns the code for the given slot (0, 1 or 2) of an active element below its level limit, or -1.
   */
  private int getSecondaryCode(int group, int slot) {
    // Slot 0 gives the building's purchase code, which handleGameKey treats as an upgrade because
    // the building is active.
    int code = -1;
    // Groups 11 and 12 allow upgradeLevel 0 and 1, and group 16 only 0.
    if (group == 11 && units[11].active && units[11].upgradeLevel < 2) {
      if (slot == 0) {
        code = 104;
      } else if (slot == 1) {
        code = 15;
      } else if (slot == 2) {
        code = 131084;
      }
    }
    if (group == 12 && units[12].active && units[12].upgradeLevel < 2) {
      if (slot == 0) {
        code = 105;
      } else if (slot == 1) {
        code = 15;
      } else if (slot == 2) {
        code = 131086;
      }
    }
    if (group == 16 && units[16].active && units[16].upgradeLevel < 1) {
      if (slot == 0) {
        code = 109;
      } else if (slot == 1) {
        code = 15;
      } else if (slot == 2) {
        code = 131088;
      }
    }
    return code;
  }

  /**
    * Counts the active elements belonging to the given group; 999 counts all groups.
    */
  private int countActiveMembers(int group) {
    // Building 11 owns child slots 17 to 19, 12 owns 20 to 22, 16 owns 26 and 27, and 13, 14 and
    // 15 own 23, 24 and 25; any other group counts 0. Example: 999 with children 17 and 23 active
    // gives 2.
    int count = 0;
    if (group == 11 || group == 999) count +=
      (units[17].active ? 1 : 0) + (units[18].active ? 1 : 0) +
       (units[19].active ? 1 : 0);
    if (group == 12 || group == 999) count +=
      (units[20].active ? 1 : 0) + (units[21].active ? 1 : 0) +
       (units[22].active ? 1 : 0);
    if (group == 16 || group == 999) count +=
        (units[26].active ? 1 : 0) + (units[27].active ? 1 : 0);
    if ((group == 13 || group == 999) && units[23].active) count++;
    if ((group == 14 || group == 999) && units[24].active) count++;
    if ((group == 15 || group == 999) && units[25].active) count++;
    return count;
  }

  /**
    * Applies the currently selected dialog option.
    */
  private void previewOption(boolean confirm) {
    // Option ids 0 to 2 frame units 4 and 6, 3 to 5 units 0 to 2, 6 to 8 units 5 and 7, 9 to 11
    // unit 3, and 12 to 20 the three level decors. Frames change at once, so browsing already
    // shows the choice.
    if (dialogOptions[dialogIndex] == 3) {
      units[0].frame = 0;
      units[2].frame = 0;
      units[1].frame = 0;
    } else if (dialogOptions[dialogIndex] == 4) {
      units[0].frame = 1;
      units[2].frame = 1;
      units[1].frame = 1;
    } else if (dialogOptions[dialogIndex] == 5) {
      units[0].frame = 2;
      units[2].frame = 2;
      units[1].frame = 2;
    } else if (dialogOptions[dialogIndex] == 0) {
      units[4].frame = 0;
      units[6].frame = 0;
    } else if (dialogOptions[dialogIndex] == 1) {
      units[4].frame = 1;
      units[6].frame = 1;
    } else if (dialogOptions[dialogIndex] == 2) {
      units[4].frame = 2;
      units[6].frame = 2;
    } else if (dialogOptions[dialogIndex] == 6) {
      units[5].frame = 0;
      units[7].frame = 0;
    } else if (dialogOptions[dialogIndex] == 7) {
      // Unit 5 gets three times unit 7's frame, which loadState rebuilds as units[7] = units[5] /
      // 3.
      units[5].frame = 3;
      units[7].frame = 1;
    } else if (dialogOptions[dialogIndex] == 8) {
      units[5].frame = 6;
      units[7].frame = 2;
    } else if (dialogOptions[dialogIndex] == 9) {
        units[3].frame = 0;
    } else if (dialogOptions[dialogIndex] == 10) {
        units[3].frame = 1;
    } else if (dialogOptions[dialogIndex] == 11) {
        units[3].frame = 2;
    } else if (dialogOptions[dialogIndex] == 12) {
      level17DecorFrame = 0;
    } else if (dialogOptions[dialogIndex] == 13) {
      level17DecorFrame = 1;
    } else if (dialogOptions[dialogIndex] == 14) {
      level17DecorFrame = 2;
    } else if (dialogOptions[dialogIndex] == 15) {
      level8DecorFrame = 0;
    } else if (dialogOptions[dialogIndex] == 16) {
      level8DecorFrame = 1;
    } else if (dialogOptions[dialogIndex] == 17) {
      level8DecorFrame = 2;
    } else if (dialogOptions[dialogIndex] == 18) {
      level11DecorFrame = 0;
    } else if (dialogOptions[dialogIndex] == 19) {
      level11DecorFrame = 1;
    } else if (dialogOptions[dialogIndex] == 20) {
      level11DecorFrame = 2;
    }
    if (confirm) {
      // Only confirming leaves the picker.
      changeScreen(5);
    }
  }

  /**
    * Advances to the next active element and moves the view onto it.
    */
  private void positionCursor(int elapsed) {
    // Runs the world first, then advances customerIndex to the next active visitor, trying at most
    // five slots and wrapping from 30 to 28.
    animate(elapsed);
    int steps = 0;
    while (!units[customerIndex].active && steps < 5) {
      customerIndex++;
      steps++;
      if (customerIndex > 30) customerIndex = 28;
    }
    // With no active visitor after five tries, the cursor falls back to 28.
    if (steps >= 5) customerIndex = 28;
    // Example: with timeLimit 35000 and expansionLevel 0, 35000 > 30000, so the view goes to element
    // 8. With expansionLevel 1 the limit is 40000 and the normal path runs.
    if (timeLimit > 30000 + expansionLevel * 10000) {
      moveCamera(units[8].getScreenX(pixelScale) * pixelScale, units[8].getScreenY(pixelScale) * pixelScale, 1000);
      return;
    }
    // A screen x of -1 leaves the view where it is.
    if (units[customerIndex].getScreenX(pixelScale) != -1) {
      // The target sits a twentieth of the world height above the visitor.
      moveCamera(units[customerIndex].getScreenX(pixelScale) * pixelScale, units[customerIndex].getScreenY(pixelScale) * pixelScale -
        worldHeight / 20, elapsed);
    }
  }

  /**
    * Picks the selected slot among the active elements of the selected group.
    */
  private void findGroupEntries() {
    // Holds up to three members, the most any building owns in countActiveMembers.
    int[] members = new int[3];
    int count = 0;
    for (int i = 0; i < units.length; i++) {
      if (units[i] != null && units[i].partnerIndex == selectedItem &&
          units[i].kind >= 3 && units[i].active) {
        members[count] = i;
        count++;
      }
    }

    // State 21 keeps its own child; elsewhere groupCursor picks the member.
    if (state != 21) selectedSlot = members[groupCursor];

  }

  /**
    * Moves to the given entry, or to the next or previous one, skipping entries not marked available.
    */
 private void moveSelection(int index, boolean forward) {
    int i, step, pos;
    // An index of 0..24 jumps straight there, and -1 steps one entry from the current one.
    // Example: achievementIndex 0 going back gives (0 - 1 + 25) % 25 = 24.
    step =  (forward) ? 1 : -1;
    pos = index > -1 ? index : forward ? (achievementIndex + 1) % 25 :
    ((achievementIndex -1) + 25) % 25;
    // The outer loop runs once. The inner walk stops on the first available entry, which may be
    // the start itself.
    while (true) {
      i = pos;
      boolean good = false;
      // A start index must be 0..24, since available[i] is read before any wrap.
      while (i < 0 || i >= 25 || !good) {
        if (available[i]) {
          good = true;
          break;
        }
        // Adding step + 25 keeps the sum non-negative, so a backward step from 0 gives (0 + 24)
        // % 25 = 24. At least one entry must be available, or this walk never ends.
        pos = (i + (step + 25)) % 25;
        i = pos;
      }
      achievementIndex = i;
      // refreshDisplay rebuilds the board for the new entry.
      refreshDisplay();
      return;
    }
  }

  /**
    * Rebuilds the dialog for the current entry.
    */
  private void refreshDisplay() {
    // Both tables are indexed by entry; entry 23 holds -2, and initGame marks that entry
    // unavailable.
    int[] detailTextIds = {196680, 196681, 196682, 196683, 196684, 196685, 196686, 196687, 196688, 196689, 196690, 196691,
    196692, 196693, 196694, 196695, 196696, 196697, 196698, 196699, 196700, 196701, 196702, -2, 196703};
    int[] titleTextIds = {196656, 196657, 196658, 196659, 196660, 196661, 196662, 196663, 196664, 196665, 196666, 196667,
    196668, 196669, 196670, 196671, 196672, 196673, 196674, 196675, 196676, 196677, 196678, -2, 196679};
    String[] details;
    details = new String[] {"", ""};
    // The first detail value is the counter an entry measures; entries without one show 0.
    details[0] = (achievementIndex == 1 || achievementIndex == 2 || 
    achievementIndex == 3) ? ("" + saleCount) :
      (achievementIndex == 4) ? ("" + cleanCount) :
      (achievementIndex == 5) ? ("" + trainingCount) :
      (achievementIndex == 6) ? ("" + giftCount) :
      (achievementIndex == 23) ? ("" + bossKills) :
      (achievementIndex == 22) ? ("" + failStreak) :
      (achievementIndex == 18) ? ("" + longestService) :
      (achievementIndex == 15) ? ("" + giveawayCount) :
      (achievementIndex == 24) ? ("" + pickupCount) : "0";
    // The second detail says whether the entry is unlocked.
    details[1] = achievementUnlocked[achievementIndex] ? Strings.get(196704) : Strings.get(196705);
    int number = 0;
    // The number is the position among available entries up to this one. Example: with available
    // at 0, 2 and 5 and achievementIndex 5, the title starts "3. ".
    for (int i = 0; i <= achievementIndex; i++) {
      if (available[i]) {
        number++;
      }
    }
    String name = number + ". " + Strings.get(titleTextIds[achievementIndex]);
    // With a popup open, the short unlock notice is shown instead of the full entry.
    if (busy) {
      openDialog(null, 196706,
        new String[] {Strings.get(titleTextIds[achievementIndex])}, null, -1,
        null, sprites[81], screenWidth * 4 / 5, screenHeight * 4 / 5, 4);
    } else {
      openDialog(name, -1, null, sprites[81], detailTextIds[achievementIndex], details,
        null, screenWidth * 4 / 5, screenHeight * 9/ 10, 5);
    }
    iconType = 0;
    // Entries are grouped into icon types 1 to 4; any other entry keeps 0.
    if (achievementIndex == 4 || achievementIndex == 5 || achievementIndex == 6 ||
        achievementIndex == 17 || achievementIndex == 18 || achievementIndex == 24 ||
        achievementIndex == 23) {
      iconType = 1;
    } else if (achievementIndex == 11 || achievementIndex == 12 || achievementIndex == 10 ||
        achievementIndex == 9 || achievementIndex == 7 || achievementIndex == 8) {
      iconType = 2;
    } else if (achievementIndex == 1 || achievementIndex == 2 || achievementIndex == 3 ||
      achievementIndex == 13 || achievementIndex == 14 || achievementIndex == 15 ||
      achievementIndex == 16 || achievementIndex == 22) {
      iconType = 3;
    } else if (achievementIndex == 19 || achievementIndex == 0 || achievementIndex == 21 || achievementIndex == 20) {
     iconType = 4;
    }
    if (busy) {
      board.setState(1, iconType);
    } else {
      // Locked entries in the browser show icon 0.
      if (achievementUnlocked[achievementIndex]) {
        board.setState(0, iconType);
      } else {
        board.setState(0, 0);
      }
    }
    updateSoftKeys();
  }

  /**
    * Checks whether an achievement was accomplished and, if so,
    * opens the notification dialog for the first one found.
    */
  private void refreshProgress() {
    // Scans entries in order and unlocks only the first that is available, still locked and past
    // its threshold; i = 25 ends the scan, so one call unlocks at most one entry.
    for (int i = 0; i < 25; i++) {
      if (!achievementUnlocked[i] && available[i] &&
          ((i == 1 && saleCount > 0) ||
          (i == 2 && saleCount > 19) ||
          (i == 3 && saleCount > 99) ||
          (i == 4 && cleanCount > 14) ||
          (i == 5 && trainingCount > 29) ||
          (i == 6 && giftCount > 49) ||
          (i == 7 && happyUnitCount > 2) ||
          (i == 8 && happyUnitCount > 5) ||
          (i == 9 && happyUnitCount > 10) ||
          (i == 10 && chainCount > 9) ||
          (i == 11 && chainCount > 19) ||
          (i == 12 && chainCount > 29) ||
          (i == 13 && counters[6] > 1) ||
          (i == 14 && counters[6] > 3) ||
          (i == 15 && giveawayCount > 9) ||
          (i == 16 && experience == 0 && level >= 18) ||
          (i == 19 && allUnlocked == 1) ||
          (i == 17 && longestStreak >= 3) ||
          (i == 20 && day <= 50 && level >= 18) ||
          (i == 21 && day <= 20 && level >= 18) ||
          (i == 18 && longestService >= 20) ||
          (i == 22 && failStreak >= 3) ||
          (i == 23 && bossKills >= 2) ||
          (i == 24 && pickupCount >= 20)
          )) {
        // Example: 20 sales with entry 1 already unlocked picks entry 2.
        achievementIndex = i;
        busy = true;
        popupType = 0;
        achievementUnlocked[i] = true;
        refreshDisplay();
        unlockedAchievements++;
        // If the browser's help popup has never been shown, the first unlock turns into that popup
        // instead: the unlock is undone, so a later check unlocks the entry again.
        if (flags[7] == 0) {
          openDialog(null, 262165,
          null, null, -1,
          null, null, screenWidth * 4 / 5, screenHeight * 4 / 5, 4);
          busy = true;
          flags[7] = 1;
          popupType = 9;
          updateSoftKeys();
          achievementUnlocked[i] = false;
          unlockedAchievements--;
        }
        i = 25;
      }
    }
  }

  /**
    * Opens the notification dialog.
    */
  public final void openDialog(String title, int textId, String[] textArgs, Sprite textIcon, int detailId, String[] detailArgs, Sprite detailIcon, int width, int height, int style) {
    // Replaces the board with two text rows, the second from detailId; a title label comes first
    // when one is given.
    board = new Dialog();
    board.init(1, 2, 3);
    // Null argument lists become empty arrays before formatting.
    if (textArgs == null) textArgs = new String[0];
    if (detailArgs == null) detailArgs = new String[0];
    if (title != null && title.length() > 0) {
      board.addLabel(title, (Sprite) null, 1);
    }
    board.addOption(0, 1, Strings.format(Strings.get(textId), textArgs), textIcon, 0);
    board.addOption(1, 1, Strings.format(Strings.get(detailId), detailArgs), detailIcon, 0);
    board.setStyle(style);
    board.setSize(width, height, false);
    board.refresh();
    board.update(1);
  }

  /**
    * Sets the softkey information for the current screen.
    */
  public final void updateSoftKeys() {
    // Clears and rebuilds the command set: the tutorial stages that block input come first, then a
    // popup, then the state.
    Strings.clearCommands();

    // tutorialStage takes priority over busy, and busy over state.
    if (tutorialStage == 0 || tutorialStage == 1 ||
        tutorialStage == 4 || tutorialStage == 9 || tutorialStage == 10) {
      Strings.addSoftKey(9, 0);
      if (tutorialStage == 0 || tutorialStage == 1) {
        Strings.addSoftKey(6786, 0);
        return;
      }
      return;
    }
    if (busy) {
      Strings.addSoftKey(1, 0);
      return;
    }
    // Loading and the other states listed here get no soft keys.
    if (state == -1 || state == 36 ||
        state == 37 || state == 38 ||
        state == 28 || state == 29) {
      return;
    }
    // Text entry dialogs refresh their own board instead.
    if (state == 3 || state == 8) {
      if (board != null) {
        board.refresh();
      }
      return;
    }
    if (state == 0) {
      Strings.addSoftKey(0, 0);
      Strings.addSoftKey(5, 0);
      return;
    }
    if (state == 9) {
      Strings.addSoftKey(0, 0);
      Strings.addSoftKey(5, 0);
      return;
    }
    if (state == 18) {
      Strings.addSoftKey(0, 0);
      return;
    }
    // Yes/no dialogs get commands 2 and 7.
    if (state == 2 || state == 11 || state == 14
      || state == 19 || state == 30) {
      Strings.addSoftKey(2, 0);
      Strings.addSoftKey(7, 0);
      return;
    }
    // Single-button screens get command 1.
    if (state == 13 || state == 17 || state == 35 ||
        state == 33 || state == 34) {
      Strings.addSoftKey(1, 0);
      return;
    }
    if (state == 10) {
      if (flags[6] != 0) {
        Strings.addSoftKey(5, 0);
      }
      return;
    }
    if (state == 15 || state == 31) {
      Strings.addSoftKey(5, 0);
      return;
    }
    // Menus wait until the strip has slid in, then offer 6789 and 6788.
    if (state == 6
      || state == 20 || state == 21 || state == 22
        || state == 4) {
      if (dialogFade > 0) return;
      Strings.addSoftKey(6789, 0);
      Strings.addSoftKey(6788, 0);
      return;
    }
    if (state == 32) {
      if (clock >= 10000) {
        Strings.addSoftKey(1, 0);
      }
      return;
    }
    // The remaining states get command 9 first.
    Strings.addSoftKey(9, 0);
    if (state == 5) {
      if (dialogFade > 0) {
        return;
      }
      Strings.addSoftKey(6789, 0);
      return;
    }
    if (state == 7) {
      // stage must be set for state 7.
      if (stage.phase == 99) {
        Strings.addSoftKey(1, 0);
      }
      return;
    }
  }

	// ---- world setup, layout loading, expansions ----
    private void initGame() {
        // Builds a fresh game after loading: layout, grid, all 31 units, counters and soft key
        // commands, then applies menuChoice. It needs the sprite table from state 36.
        stage = new StageScreen(this);
        // loadLayout must come first. It loads layoutData and sets originX, originY and pixelScale,
        // which every coordinate below reads. The grid fields are static, so this overwrites them
        // for all instances.
        loadLayout();
        // grid origin and per-column / per-row steps, scaled to fixed point
        gridOriginX = Sprite.coordinate(layoutData, 8, true) - originX;
        gridOriginY = Sprite.coordinate(layoutData, 8, false) - originY;
        cellStepX[0] = Sprite.coordinate(layoutData, 7, true) - Sprite.coordinate(layoutData, 8, true);
        cellStepX[1] = Sprite.coordinate(layoutData, 18, true) - Sprite.coordinate(layoutData, 8, true);
        cellStepY[0] = Sprite.coordinate(layoutData, 7, false) - Sprite.coordinate(layoutData, 8, false);
        cellStepY[1] = Sprite.coordinate(layoutData, 18, false) - Sprite.coordinate(layoutData, 8, false);
        gridOriginX *= pixelScale;
        gridOriginY *= pixelScale;
        cellStepX[0] *= pixelScale;
        cellStepY[0] *= pixelScale;
        cellStepX[1] *= pixelScale;
        cellStepY[1] *= pixelScale;
        buildGridBlocked(0, 0);
        units = new Settler[31];
        // Units 0 to 7 sit on layout points; units 1, 2, 3, 6 and 7 start active only at higher
        // expansion levels.
        units[0] = new Settler(this, 0, 0, true, 4, Sprite.coordinate(layoutData, 1, true) - originX,
                Sprite.coordinate(layoutData, 1, false) - originY, -1, -1, 0, "", -1);
        units[1] = new Settler(this, 1, 0, expansionLevel >= 1, 6, Sprite.coordinate(layoutData, 5, true) - originX,
                Sprite.coordinate(layoutData, 5, false) - originY, -1, -1, 0, "", -1);
        units[2] = new Settler(this, 2, 0, expansionLevel >= 2, 5, Sprite.coordinate(layoutData, 0, true) - originX,
                Sprite.coordinate(layoutData, 0, false) - originY, -1, -1, 0, "", -1);
        units[3] = new Settler(this, 3, 0, expansionLevel >= 2, 7, Sprite.coordinate(layoutData, 6, true) - originX,
                Sprite.coordinate(layoutData, 6, false) - originY, -1, -1, 0, "", -1);
        units[4] = new Settler(this, 4, 0, true, 0, Sprite.coordinate(layoutData, 2, true) - originX,
                Sprite.coordinate(layoutData, 2, false) - originY, -1, -1, 0, "", -1);
        units[5] = new Settler(this, 5, 0, true, 2, Sprite.coordinate(layoutData, 22, true) - originX,
                Sprite.coordinate(layoutData, 22, false) - originY, -1, -1, 0, "", -1);
        units[6] = new Settler(this, 6, 0, expansionLevel >= 2, 1, Sprite.coordinate(layoutData, 3, true) - originX,
                Sprite.coordinate(layoutData, 3, false) - originY, -1, -1, 0, "", -1);
        units[7] = new Settler(this, 7, 0, expansionLevel >= 1, 3, Sprite.coordinate(layoutData, 4, true) - originX,
                Sprite.coordinate(layoutData, 4, false) - originY, -1, -1, 0, "", -1);
        units[9] = new Settler(this, 9, 1, true, 12, Sprite.coordinate(layoutData, 25, true) - originX,
                Sprite.coordinate(layoutData, 25, false) - originY, 0, -1, 0, "", -1);
        // Tile arguments use row * gridColumns + column, so 4 * gridColumns - 2 is row 3, column
        // 5.
        units[10] = new Settler(this, 10, 1, false, 15, Sprite.coordinate(layoutData, 30, true) - originX,
                Sprite.coordinate(layoutData, 30, false) - originY, 4 * gridColumns - 2, -1, 0, "", -1);
        units[8] = new Settler(this, 8, 1, true, 11, Sprite.coordinate(layoutData, 13, true) - originX,
                Sprite.coordinate(layoutData, 13, false) - originY, 0 * gridColumns + 1, -1, 0, "", -1);
        units[11] = new Settler(this, 11, 1, false, 16, Sprite.coordinate(layoutData, 17, true) - originX,
                Sprite.coordinate(layoutData, 17, false) - originY, 1 * gridColumns, -1, 0, "", -1);
        units[12] = new Settler(this, 12, 1, false, 19, Sprite.coordinate(layoutData, 28, true) - originX,
                Sprite.coordinate(layoutData, 28, false) - originY, 0 * gridColumns + 3, -1, 0, "", -1);
        units[16] = new Settler(this, 16, 1, false, 22, Sprite.coordinate(layoutData, 29, true) - originX,
                Sprite.coordinate(layoutData, 29, false) - originY, 3 * gridColumns, -1, 0, "", -1);
        units[13] = new Settler(this, 13, 1, false, 24, Sprite.coordinate(layoutData, 24, true) - originX,
                Sprite.coordinate(layoutData, 24, false) - originY, 0 * gridColumns + 4, -1, 0, "", -1);
        units[15] = new Settler(this, 15, 1, false, 26, Sprite.coordinate(layoutData, 15, true) - originX,
                Sprite.coordinate(layoutData, 15, false) - originY, 4 * gridColumns, -1, 0, "", -1);
        units[14] = new Settler(this, 14, 1, false, 25, Sprite.coordinate(layoutData, 27, true) - originX,
                Sprite.coordinate(layoutData, 27, false) - originY, 0 * gridColumns + 6, -1, 0, "", -1);
        // units placed on the cell of their parent unit
        units[17] = new Settler(this, 17, 3, false, 28,
                gridOriginX + units[11].tile % gridColumns * cellStepX[0] + units[11].tile / gridColumns * cellStepX[1],
                gridOriginY + units[11].tile % gridColumns * cellStepY[0] + units[11].tile / gridColumns * cellStepY[1],
                units[11].tile, 11, 1, pickRandomOption(Strings.get(65568)), 1 * gridColumns + 2);
        // Each child starts at its building's tile position: a building on tile 10 with 7 columns
        // is row 1, column 3, giving x = gridOriginX + 3 * cellStepX[0] + cellStepX[1].
        units[18] = new Settler(this, 18, 3, false, 28,
                gridOriginX + units[11].tile % gridColumns * cellStepX[0] + units[11].tile / gridColumns * cellStepX[1],
                gridOriginY + units[11].tile % gridColumns * cellStepY[0] + units[11].tile / gridColumns * cellStepY[1],
                units[11].tile, 11, 1, pickRandomOption(Strings.get(65569)), 2 * gridColumns + 3);
        units[19] = new Settler(this, 19, 3, false, 28,
                gridOriginX + units[11].tile % gridColumns * cellStepX[0] + units[11].tile / gridColumns * cellStepX[1],
                gridOriginY + units[11].tile % gridColumns * cellStepY[0] + units[11].tile / gridColumns * cellStepY[1],
                units[11].tile, 11, 1, pickRandomOption(Strings.get(65570)), 2 * gridColumns + 1);
        units[20] = new Settler(this, 20, 4, false, 31,
                gridOriginX + units[12].tile % gridColumns * cellStepX[0] + units[12].tile / gridColumns * cellStepX[1],
                gridOriginY + units[12].tile % gridColumns * cellStepY[0] + units[12].tile / gridColumns * cellStepY[1],
                units[12].tile, 12, 1, pickRandomOption(Strings.get(65571)), 2 * gridColumns + 4);
        units[21] = new Settler(this, 21, 4, false, 31,
                gridOriginX + units[12].tile % gridColumns * cellStepX[0] + units[12].tile / gridColumns * cellStepX[1],
                gridOriginY + units[12].tile % gridColumns * cellStepY[0] + units[12].tile / gridColumns * cellStepY[1],
                units[12].tile, 12, 1, pickRandomOption(Strings.get(65572)), 2 * gridColumns + 2);
        units[22] = new Settler(this, 22, 4, false, 31,
                gridOriginX + units[12].tile % gridColumns * cellStepX[0] + units[12].tile / gridColumns * cellStepX[1],
                gridOriginY + units[12].tile % gridColumns * cellStepY[0] + units[12].tile / gridColumns * cellStepY[1],
                units[12].tile, 12, 1, pickRandomOption(Strings.get(65573)), 1 * gridColumns + 3);
        units[26] = new Settler(this, 26, 8, false, 34,
                gridOriginX + units[16].tile % gridColumns * cellStepX[0] + units[16].tile / gridColumns * cellStepX[1],
                gridOriginY + units[16].tile % gridColumns * cellStepY[0] + units[16].tile / gridColumns * cellStepY[1],
                units[16].tile, 16, 1, pickRandomOption(Strings.get(65577)), 6 * gridColumns + 4);
        units[27] = new Settler(this, 27, 8, false, 34,
                gridOriginX + units[16].tile % gridColumns * cellStepX[0] + units[16].tile / gridColumns * cellStepX[1],
                gridOriginY + units[16].tile % gridColumns * cellStepY[0] + units[16].tile / gridColumns * cellStepY[1],
                units[16].tile, 16, 1, pickRandomOption(Strings.get(131072)), 4 * gridColumns + 6);
        units[24] = new Settler(this, 24, 6, false, 36,
                gridOriginX + units[14].tile % gridColumns * cellStepX[0] + units[14].tile / gridColumns * cellStepX[1],
                gridOriginY + units[14].tile % gridColumns * cellStepY[0] + units[14].tile / gridColumns * cellStepY[1],
                units[14].tile, 14, 2, pickRandomOption(Strings.get(65575)), 4 * gridColumns + 2);
        units[23] = new Settler(this, 23, 5, false, 37,
                gridOriginX + units[13].tile % gridColumns * cellStepX[0] + units[13].tile / gridColumns * cellStepX[1],
                gridOriginY + units[13].tile % gridColumns * cellStepY[0] + units[13].tile / gridColumns * cellStepY[1],
                units[13].tile, 13, 1, pickRandomOption(Strings.get(65574)), 5 * gridColumns + 5);
        units[25] = new Settler(this, 25, 7, false, 38,
                gridOriginX + units[15].tile % gridColumns * cellStepX[0] + units[15].tile / gridColumns * cellStepX[1],
                gridOriginY + units[15].tile % gridColumns * cellStepY[0] + units[15].tile / gridColumns * cellStepY[1],
                units[15].tile, 15, 1, pickRandomOption(Strings.get(65576)), 3 * gridColumns + 3);
        // Visitor slots 28 to 30 all start at building 8's tile.
        units[28] = new Settler(this, 28, 2, false, 44,
                gridOriginX + units[8].tile % gridColumns * cellStepX[0] + units[8].tile / gridColumns * cellStepX[1],
                gridOriginY + units[8].tile % gridColumns * cellStepY[0] + units[8].tile / gridColumns * cellStepY[1],
                units[8].tile, 8, 1, "", -1);
        units[29] = new Settler(this, 29, 2, false, 44,
                gridOriginX + units[8].tile % gridColumns * cellStepX[0] + units[8].tile / gridColumns * cellStepX[1],
                gridOriginY + units[8].tile % gridColumns * cellStepY[0] + units[8].tile / gridColumns * cellStepY[1],
                units[8].tile, 8, 1, "", -1);
        units[30] = new Settler(this, 30, 2, false, 44,
                gridOriginX + units[8].tile % gridColumns * cellStepX[0] + units[8].tile / gridColumns * cellStepX[1],
                gridOriginY + units[8].tile % gridColumns * cellStepY[0] + units[8].tile / gridColumns * cellStepY[1],
                units[8].tile, 8, 1, "", -1);
        // drawOrder starts as 0 to 30, one entry per units slot, and animate keeps it sorted.
        for (int index = 0; index < 31; index++) {
            drawOrder[index] = index;
        }
        // Member offsets need the building sprites and upgrade levels, so this follows unit
        // creation.
        buildMemberOffsets();
        level17DecorX = Sprite.coordinate(layoutData, 33, true) - originX;
        level17DecorY = Sprite.coordinate(layoutData, 33, false) - originY;
        level8DecorX = Sprite.coordinate(layoutData, 23, true) - originX;
        level8DecorY = Sprite.coordinate(layoutData, 23, false) - originY;
        level11DecorX = Sprite.coordinate(layoutData, 34, true) - originX;
        level11DecorY = Sprite.coordinate(layoutData, 34, false) - originY;
        labelX = Sprite.coordinate(layoutData, 35, true) - originX;
        labelY = Sprite.coordinate(layoutData, 35, false) - originY;
        iconX = Sprite.coordinate(layoutData, 36, true) - originX;
        iconY = Sprite.coordinate(layoutData, 36, false) - originY;
        // All spark slots start free.
        for (int index = 0; index < 12; index++) {
            sparkTimers[index] = 0;
            sparkX[index] = 0;
            sparkY[index] = 0;
        }
        achievementUnlocked = new boolean[25];
        available = new boolean[25];
        achievementTotal = 25;
        // Entry 23 starts unavailable, so achievementTotal ends at 24 of 25.
        for (int index = 0; index < 25; index++) {
            if (index == 23) {
                available[index] = false;
                achievementTotal--;
            } else {
                available[index] = true;
            }
        }
        // Each product is taken before its division, so truncation happens once. cameraY is 2/5 of
        // top + bottom, four fifths of the vertical midpoint: top 0, bottom 100, pixelScale 250 gives
        // 500 * 100 / 5 = 10000.
        cameraX = pixelScale * (viewLeft + viewRight) / 2;
        cameraY = (pixelScale << 1) * (viewTop + viewBottom) / 5;
        // Registers the four soft key commands that updateSoftKeys adds by id.
        Strings.register(6789, 5, Sprite.create(5832728, 0, 1), 0);
        Strings.register(6788, 7, Sprite.create(5832726, 0, 1), 2);
        Strings.register(9, 10, Sprite.create(5832730, 0, 1), 2);
        Strings.register(6786, 15, null, 0);
        // Every new game starts with 2500.
        balance = 2500;
        messageTimer = 0;
        // cycle back to the first expansion level
        while (expansionLevel != 0) {
            cycleExpansion();
        }
        level = 0;
        accumulatedPoints = 0;
        starCount = 0;
        pendingPoints = 0;
        levelUpTimer = 0;
        timeLimit = 35000;
        day = 1;
        saleCount = 0;
        pointsTier = 0;
        firstKindSales = 0;
        cleanCount = 0;
        trainingCount = 0;
        giftCount = 0;
        giveawayCount = 0;
        experience = 0;
        bossKills = 0;
        unlockedAchievements = 0;
        failStreak = 0;
        pickupCount = 0;
        happyUnitCount = 0;
        chainCount = 0;
        longestStreak = 0;
        counters = new int[7];
        allUnlocked = 0;
        longestService = 0;
        tutorialStage = -1;
        // Flags start cleared; a loaded game overwrites them from the save.
        flags = new int[16];
        // This must follow the resets above, which would otherwise clear flags and unlockedAchievements.
        if (tutorialCompleted) {
            flags[15] = 1;
            achievementUnlocked[0] = true;
            unlockedAchievements = 1;
        }
        clock = 0;
        // Mode 2 halves balance from 2500 to 1250 and returns before the mode 0 check and the
        // mode 3 menu.
        if (menuChoice == 2) {
            units[11].active = true;
            units[12].active = true;
            units[17].active = true;
            units[17].title = units[17].name;
            units[20].active = true;
            units[20].title = units[20].name;
            balance /= 2;
            return;
        }
        // Mode 0 rebuilds the member offsets after loadState. Modes other than 0, 2 and 3 end with the setup
        // above.
        if (menuChoice == 0) {
            // Restores the saved game over the fresh setup; saved buildings may change upgrade
            // levels, so offsets are rebuilt.
            loadState(true);
            buildMemberOffsets();
            return;
        }
        if (menuChoice == 3) {
            // Stage 0 starts at once, and the profile is saved as having seen the tutorial.
            updateStage(0);
            tutorialSeen = true;
            saveState(false);
        }
    }

    // picks one of the comma-separated options at random
    private static String pickRandomOption(String optionList) {
        // Splits a comma list and returns one entry: "a,b,c" gives three options, and a trailing
        // comma adds an empty last option.
        StringBuffer buffer = new StringBuffer(optionList);
        // Starts at 1 because n commas separate n + 1 options.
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
                options[option] = optionList.substring(start, pos);
                start = pos + 1;
                option++;
            }
        }
        options[option] = optionList.substring(start, buffer.length());
        // nextRandom(count) must return 0 to count - 1 for this index to be in range.
        return options[nextRandom(count)];
    }

    /**
     * The array is sized by countActiveMembers(999) but filled by the filter below, so the two must agree.
     * More matches than count overflow the array; fewer leave trailing zero ids.
     */
    private void collectSelectableUnits(int menuState) {
        int count;
        if ((count = countActiveMembers(999)) > 0) {
            selectableUnits = new int[count];
            int next = 0;
            // Only child slots 17 to 27 are listed, in slot order.
            for (int id = 17; id <= 27; id++) {
                if (units[id] != null && units[id].active && units[id].kind >= 3) {
                    selectableUnits[next++] = id;
                }
            }
            selectedChoice = -1;
            int pos = 0;
            // Any other menu state leaves selectedChoice at -1.
            if (menuState != 21 && previousMenuState != 9) {
                if (menuState == 6) {
                    // Picks the first listed unit in selectedItem. As above, the loop stops only
                    // on a match, so such a unit must be in the list.
                    while (selectedChoice < 0) {
                        if (units[selectableUnits[pos]].partnerIndex == selectedItem) {
                            selectedChoice = pos;
                        }
                        pos++;
                    }
                }
            } else {
                // Menu state 21, or coming back from menu state 9, reselects selectedSlot. The loop
                // stops only on a match, so selectedSlot must be one of the listed ids.
                while (selectedChoice < 0) {
                    if (selectableUnits[pos] == selectedSlot) {
                        selectedChoice = pos;
                    }
                    pos++;
                }
            }
        } else {
            // No candidates clears the list, and tutorialTimer is still reset below.
            selectableUnits = null;
        }
        tutorialTimer = 0;
    }

    // reads the map bounds for the current expansion level from the sprite frame data
    private void loadLayout() {
        // Reads the layout table, then derives map and view bounds for the current expansionLevel
        // from sprites 4 to 7.
        layoutData = Strings.loadBytes(5963782);
        short[] upperData = sprites[4].getFrameData();
        short[] leftData = sprites[5].getFrameData();
        short[] rightData = sprites[6].getFrameData();
        short[] lowerData = sprites[7].getFrameData();
        // Each sprite's values start one past getDataOffset(); the indexes below are relative to that
        // base.
        int upperBase = sprites[4].getDataOffset() + 1;
        int leftBase = sprites[5].getDataOffset() + 1;
        int rightBase = sprites[6].getDataOffset() + 1;
        int lowerBase = sprites[7].getDataOffset() + 1;
        mapTop = upperData[upperBase + 2];
        if (expansionLevel == 0 || expansionLevel == 1 || expansionLevel == 2) {
            // All three expansion levels share the top edge.
            viewTop = mapTop;
        }
        mapWidth = leftData[leftBase + 6] + rightData[rightBase + 6];
        if (expansionLevel == 0) {
            // Level 0 opens from the left edge across the width read from sprite 4; levels 1 and 2
            // open the full width.
            viewRight = leftData[leftBase + 1] + upperData[upperBase + 6];
        } else if (expansionLevel == 1 || expansionLevel == 2) {
            viewRight = mapWidth;
        }
        mapHeight = upperData[upperBase + 12] + lowerData[lowerBase + 12];
        if (expansionLevel == 0) {
            // Level 0 opens to sprite 4's height value, level 1 adds sprite 6's height below a
            // sprite 4 value, and level 2 opens the full height.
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
            // Levels 0 and 1 keep the left edge read from sprite 5; only level 2 opens to mapLeft.
            viewLeft = leftData[leftBase + 1];
        }
        short leftEdge = leftData[leftBase + 1];
        // originX is picked so that layout point 1 lands on leftEdge: units[0].baseX = coordinate(1) -
        // originX = leftEdge.
        originX = Sprite.coordinate(layoutData, 1, true) - leftEdge;
        // originY is the raw y of point 1, so that point lands at 0 vertically.
        originY = Sprite.coordinate(layoutData, 1, false);
        worldWidth = 100000;
        // This is integer division. A mapWidth of 400 gives pixelScale 250. A width of 0 throws
        // ArithmeticException, and one above 100000 gives 0.
        pixelScale = worldWidth / mapWidth;
        // World height keeps the map's proportions: a 300 pixel tall map at pixelScale 250 gives
        // 75000.
        worldHeight = pixelScale * mapHeight;
    }

    private void tryUnitUpgrade() {
        // Training needs needs[3] above 30000; otherwise a message names the child.
        if (units[selectedSlot].needs[3] > 30000) {
            trainingCount++;
            changeScreen(7);
            // Kind 3 opens mode 0, and kind 4 opens mode 1.
            stage.enterMode(units[selectedSlot].kind - 3);
            return;
        }
        setMessage(Strings.format(Strings.get(131115), new String[]{units[selectedSlot].title}));
    }

    private void cycleExpansion() {
        // Cycles 0, 1, 2, 0; the layout is reloaded before units move, so they read the new
        // origin.
        expansionLevel = expansionLevel == 0 ? 1 : expansionLevel == 1 ? 2 : 0;
        loadLayout();
        if (expansionLevel == 1) {
            // Level 1 adds units 1 and 7 and moves unit 9 to layout point 31 with upgrade 1.
            units[1].active = true;
            units[7].active = true;
            units[9].baseX = Sprite.coordinate(layoutData, 31, true) - originX;
            units[9].baseY = Sprite.coordinate(layoutData, 31, false) - originY;
            units[9].upgradeLevel = 1;
            units[9].homeTile = 2 * gridColumns;
            // refreshLayout sends children home and rebuilds the blocked grid for the new level.
            refreshLayout();
            return;
        }
        if (expansionLevel == 2) {
            // Level 2 adds units 2, 3 and 6 and moves unit 9 to point 16 with upgrade 2.
            units[2].active = true;
            units[3].active = true;
            units[6].active = true;
            units[9].baseX = Sprite.coordinate(layoutData, 16, true) - originX;
            units[9].baseY = Sprite.coordinate(layoutData, 16, false) - originY;
            units[9].upgradeLevel = 2;
            units[9].homeTile = 5 * gridColumns;
            refreshLayout();
            return;
        }
        // Back at level 0 the expansion units are switched off and unit 9 returns to point 25.
        units[1].active = false;
        units[7].active = false;
        units[2].active = false;
        units[3].active = false;
        units[6].active = false;
        units[9].homeTile = 0 * gridColumns;
        units[9].baseX = Sprite.coordinate(layoutData, 25, true) - originX;
        units[9].baseY = Sprite.coordinate(layoutData, 25, false) - originY;
        units[9].upgradeLevel = 0;
        refreshLayout();
    }

	// ---- economy, items, rounds, random/sine, save/load, cheats ----
    private void buildMemberOffsets()
    {
        // For each building, copies two values of every record in its current sprite's frame data
        // into memberOffsets as x, y pairs; the painters read the last pairs as anchors.
        for (int i = 10; i <= 16; i++)
        {
            if (units[i] != null)
            {
                // The sprite shown is jobId plus upgradeLevel, so upgrades change the offsets.
                int spriteIndex = units[i].jobId + units[i].upgradeLevel;
                
                if (sprites[spriteIndex] != null)
                {
                    short[] frameData = sprites[spriteIndex].getFrameData();
                        
                    int offset          = sprites[spriteIndex].getDataOffset();
                    // The first short is the record count; offset then points just before the
                    // first record.
                    int count          = frameData[offset++];
                    
                    // Example: a count of 3 gives six ints, three x, y pairs.
                    units[i].memberOffsets = new int[count << 1];
                    
                    // each record is 5 shorts long; its 2nd and 3rd values are copied
                    for (int r = 0; r < count; r++)
                    {
                        units[i].memberOffsets[r << 1]       = frameData[offset + r * 5 + 1];
                        units[i].memberOffsets[(r << 1) + 1] = frameData[offset + r * 5 + 2];
                    }
                }
            }
        }
    }

    private void buildGridBlocked(int x, int y)
    {
        // Blocks a 4x4 area when expansionLevel is 0, 7x4 when it is 1, and the full 7x6 above that.
        int columns = expansionLevel == 0 ? 4 : GameScreen.gridColumns;
        int rows = expansionLevel <= 1 ? 4 : GameScreen.gridRows;
        cellBlocked = new boolean[GameScreen.gridColumns * GameScreen.gridRows];
        
        for (int col = 0; col < columns; col++)
        {
            for (int row = 0; row < rows; row++)
            {
                cellBlocked[row * GameScreen.gridColumns + col] = true;
            }
        }
        
        // The cell at row 3, column 6 (index 27 with 7 columns) is left open at every level; at
        // level 0 it lies outside the blocked area anyway.
        cellBlocked[(GameScreen.gridColumns << 2) - 1] = false;
    }

    /**
     * Gives item to child unitSlot if it is unlocked, not a repeat and affordable, then shows the
     * unit panel in state 10.
     */
    private void giveItem(int unitSlot, int item)
    {
        if (item == 25)
        {
            setMessage(Strings.get(131118));
            return;
        }
        
        // The same item cannot be given twice in a row to one unit in either category.
        if (item == units[unitSlot].lastTreat || item == units[unitSlot].lastToy)
        {
            setMessage(Strings.get(131133));
            return;
        }
        
        if (trySpend(GameTuning.itemPrices[item]))
        {
            // Items 0..8 are treats; all others are toys.
            if (item <= 8 )
            {
                units[unitSlot].lastTreat = item;
            }
            else
            {
                units[unitSlot].lastToy = item;
            }
                
            // Both values rise by the item's boost; minMorale is capped at 80000 and needs[2] at
            // 100000.
            units[unitSlot].minMorale = Math.min(80000, units[unitSlot].minMorale + GameTuning.itemBoosts[item]);
            units[unitSlot].needs[2]  = Math.min(100000, units[unitSlot].needs[2]  + GameTuning.itemBoosts[item]);
            units[unitSlot].updateNeeds(1);
            
            int changeToState             = 6;
            
            if (previousMenuState == 21)
            {
                changeToState = 21;
            }
            
            // The two switches leave previousMenuState at 6 or 21, so leaving state 10 returns to
            // the menu the gift came from.
            changeScreen(changeToState);
            
            // Candidates are collected after the first switch, so from state 21 the panel opens on
            // the child itself.
            collectSelectableUnits(state);
            changeScreen(10);
            
            giftCount++;
            refreshProgress();
            
            return;
        }
        
        setMessage(Strings.get(131116));
    }

    private void addSparks(int x, int y, int count)
    {
        // chainCount counts every spark asked for, even ones dropped when all slots are in use.
        chainCount += count;
        
        // Successive sparks get timers 1, -499, -999 and so on, so they leave 500 ms apart.
        int startTimer = 1;
        
        // Each entry takes the first slot whose sparkTimers is 0; once all 12 are used, further
        // entries are dropped.
        for (; count > 0; count--)
        {
            for (int k = 0; k < 12; k++)
            {
                if (sparkTimers[k] == 0)
                {
                    sparkTimers[k]    = startTimer;
                    sparkX[k] = x;
                    // y is stored as a fraction of screen height: 150 on a 300 pixel screen gives
                    // 50000.
                    sparkY[k]  = (y * 100000) / screenHeight;
                    k = 12;
                }
            }
            
            startTimer -= 500;
        }
    }

    private int getTierProgress()
    {
        // A full gauge shows a full bar; otherwise the bar shows progress within the current
        // third, so 70000 points give 6667.
        if (accumulatedPoints == 190000)
        {
            return 63333;
        }
        
        return accumulatedPoints % 63333;
    }

    private void addScore(int score)
    {
        // One star per sparkValue points; integer division drops the remainder.
        starCount += score / sparkValue;
        pendingPoints += score;
        
        if (level < 18 )
        {
            // Pending points count too: level 0 needs 10555 and level 17 needs 190000.
            if ((accumulatedPoints + pendingPoints) >= (level + 1) * 190000 / 18)
            {
                levelUpTimer = 2000;
            }
        }
    }

    private void updateChildCells()
    {
        // Prepares the overview: each child slot of an active building is filled to 95000 on all
        // needs and full morale, and its building is fed and cleaned to 100000.
        for (int i = 17; i <= 27; i++)
        {
            if (units[i] == null || units[units[i].partnerIndex] == null || !units[units[i].partnerIndex].active)
            {
                continue;
            }
            
            // Children 18, 21 and 27 need a partner upgradeLevel of at least 1, and children 19 and
            // 22 need at least 2.
            if (!units[i].active && (i != 18 || units[units[i].partnerIndex].upgradeLevel >= 1) && (i != 19 || units[units[i].partnerIndex].upgradeLevel >= 2) && (i != 21 || units[units[i].partnerIndex].upgradeLevel >= 1) && (i != 22 || units[units[i].partnerIndex].upgradeLevel >= 2) && (i != 27 || units[units[i].partnerIndex].upgradeLevel >= 1))
            {
                // Activation also gives the default name as title.
                units[i].active = true;
                units[i].title  = units[i].name;
            }
            
            for (int l = 0; l < 6; l++)
            {
                units[i].needs[l] = 95000;
            }
            
            units[i].setMode(6);
            units[i].morale = 100000;
            
            units[units[i].partnerIndex].needs[0] = 100000;
            units[units[i].partnerIndex].needs[5] = 100000;
        }
    }

    private void buildOptionMenu()
    {
        // Null means the level has no decor choice, and handleKey then skips the picker.
        dialogOptions = null;
        
        if (state == 17)
        {
            for (int i = 0; i < decorChoices.length; i++)
            {
                // Each decorChoices row applies to the level in its first entry; the remaining entries
                // index decorTextIds.
                if (decorChoices[i][0] == level)
                {
                    dialogOptions = new int[decorChoices[i].length - 1];
                    captions      = new String[decorChoices[i].length - 1];
                    
                    for (int j = 0; j < dialogOptions.length; j++)
                    {
                        dialogOptions[j] = decorChoices[i][j + 1];
                        captions[j]      = Strings.get(decorTextIds[dialogOptions[j]]);
                    }
                }
            }
        }
        else if (state == 22)
        {
            // Offset by 11 so that units 11..16 map to rows of buildingItems.
            int k = previousMenuState != 21 ? selectedItem : units[selectedSlot].partnerIndex;
            // The building is selectedItem, or the selected child's partner when coming from menu
            // 21.
            k -= 11;
            
            int j = buildingItems[k].length / 2;
            
            dialogOptions = new int[j];
            captions      = new String[j];
            
            String s;
            
            // buildingItems rows hold pairs: the level required, then an item index. Entries above the
            // current level become the locked item 25.
            for (int l = 0; l < buildingItems[k].length; l += 2 )
            {
                if (level >= buildingItems[k][l])
                {
                    dialogOptions[l / 2] = buildingItems[k][l + 1];
                    s                    = Strings.get(131114).length() > 3 ? " " : "";
                    // Unlocked items show their price after the name, with the same optional space
                    // as the menus.
                    captions[l / 2]      = Strings.get(itemTextIds[dialogOptions[l / 2]]) + s + Strings.format(Strings.get(131113), new String[] {"" + GameTuning.itemPrices[buildingItems[k][l + 1]]});
                }
                else
                {
                    dialogOptions[l / 2] = 25;
                    captions[l / 2]      = Strings.get(itemTextIds[25]);
                }
            }
        }
        
        // The picker opens on the first option.
        dialogIndex = 0;
    }

    /**
     * Returns false when cell c is the tile of an active unit 8 to 16, one tile number before or
     * after it, or one row above or below it.
     */
    public final boolean isCellFree(int c)
    {
        boolean free = true;
        
        for (int i = 8; i <= 16; i++)
        {
            if (units[i] != null && units[i].active && (units[i].tile == c || units[i].tile + 1 == c || units[i].tile - 1 == c || units[i].tile + GameScreen.gridColumns == c || units[i].tile - GameScreen.gridColumns == c))
            {
                free = false;
            }
        }
        
        return free;
    }

    /**
     * Ends a day: resets the timer, removes visitors, halves children's needs 0, 5 and 1, resets
     * needs[3], lowers needs[4], then reports and saves outside the tutorial.
     */
    private void nextRound()
    {
        timeLimit = 35000;
        day++;
        
        units[28].active = false;
        units[29].active = false;
        units[30].active = false;
        
        buildGridBlocked(0, 0);
        
        for (int i = 17; i <= 27; i++)
        {
            if (units[i] == null || !units[i].active)
            {
                continue;
            }
            
            if (units[i].idleTicks >= 2)
            {
                moveCamera(units[11].getScreenX(pixelScale) * pixelScale, units[11].getScreenY(pixelScale) * pixelScale, 5000);
                addSparks(units[i].getScreenX(pixelScale), units[i].getScreenY(pixelScale) - cameraOffsetY - sprites[units[i].jobId].getHeight() / 2, 1);
                
                if (flags[12] == 0)
                {
                    openDialog(null, 327683, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                    busy              = true;
                    flags[12]         = 1;
                    popupType       = 7;
                    updateSoftKeys();
                }
            }
            
            units[i].needs[0] /= 2;
            units[i].needs[5] /= 2;
            units[i].needs[1] /= 2;
            units[i].needs[3]  = 50000;
            units[i].needs[4] -= 25000;
        }
        
        // Reports and saves only outside the tutorial.
        if (tutorialStage < 0)
        {
            int j = ShopScreen.highScores.getScoreEntry(1, 1)[0];
            
            if (!active && !ShopScreen.premium)
            {
                ShopScreen.highScores.submitScore(1, new int[] {j + chainCount}, null);
            }
        }
        
        if (tutorialStage < 0)
        {
            saveState(true);
        }
    }

    private void addBonus(int amount)
    {
        meterIncrease += amount;
    }

    private boolean trySpend(int cost)
    {
        if (balance < cost + debitPending)
        {
            spendFailed = true;
            return false;
        }
        
        debitPending += cost;
        return true;
    }

    // linear congruential generator; returns a value in [0, bound)
    public static int nextRandom(int bound)
    {
        // Linear congruential step; int overflow wraps, which gives the modulo 2^32. Only the low
        // 16 bits are used, and the unsigned shift keeps the result in [0, bound) for bound up to 65536.
        // Example: bound = 10 with low bits 32768 gives 5.
        randomSeed = -1644122275 * randomSeed + -1644122275;
            
        return (bound * (randomSeed & 0xffff)) >>> 16;
    }

    // sine of an angle in degrees, scaled to 10000
    public static int sinFixed(int angle)
    {
        angle = 256 * angle / 360;
        angle = sineTable[angle & 0xff];
        
        return 10000 * angle >> 16;
    }

    private static void initSineTable()
    {
        if (sineTable == null)
        {
            sineTable = new int[256];
            
            int sin = 0;
            int cos = 32768;
            int k = 0;
            
            for (k = 0; k < 128; k++)
            {
                sineTable[k] = sin << 1;
                cos           -= sin * 804 >> 15;
                sin           += cos * 804 >> 15;
            }
            
            for (; k < 256; k++)
            {
                if (k < 128)
                {
                    sineTable[k] = sineTable[63 - (k - 64)];
                }
                else
                {
                    sineTable[k] = -sineTable[k - 128];
                }
            }
        }
    }

    public final void saveState(boolean includeGame)
    {
        if(!active && !ShopScreen.premium)
        {
            try
            {
                ByteArrayOutputStream  bos;
                DataOutputStream       dos;
                (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeUTF(playerName);
            
                dos.writeInt(tutorialSeen ? 1 : 0);
                dos.writeInt(tutorialCompleted ? 1 : 0);

                byte data[] = bos.toByteArray();
            
                dos.close();
                bos.close();
            
                Strings.saveRecord("shopone", data, 0);
            }
            catch (IOException ioexception)
            {
            }
            
            if (includeGame)
            {
                try
                {
                    int i = 0;
                    
                    ByteArrayOutputStream  bos;
                    DataOutputStream       dos;
                    (dos = new DataOutputStream(bos = new ByteArrayOutputStream())).writeInt(balance);
                    dos.writeInt(accumulatedPoints);
                    
                    dos.writeInt(starCount);    
                    dos.writeInt(level);
                    // Written as a count: loadState calls cycleExpansion this many times.
                    dos.writeInt(expansionLevel); 
                    
                    dos.writeInt(units[0].frame); 
                    dos.writeInt(units[4].frame); 
                    dos.writeInt(units[5].frame); 
                    dos.writeInt(units[3].frame); 
                    
                    dos.writeInt(level17DecorFrame); 
                    dos.writeInt(level8DecorFrame); 
                    dos.writeInt(level11DecorFrame);
                    
                    for (i = 17; i <= 27; i++)
                    {
                        if (units[i] != null && units[i].active)
                        {
                            dos.writeInt(i); 
                            
                            for (int k = 0; k < 6; k++)
                            {
                                dos.writeInt(units[i].needs[k]);
                            }
                            
                            dos.writeInt(units[i].minMorale);   
                            dos.writeInt(units[i].lastToy);     
                            dos.writeInt(units[i].lastTreat); 
                            dos.writeInt(units[i].tickCount);   
                            dos.writeInt(units[i].idleTicks);
                            dos.writeUTF(units[i].title);                     
                        }
                    }
                         
                    dos.writeInt(-9999); 
                    
                    for (i = 11; i <= 16; i++)
                    {
                        if (units[i] != null && units[i].active)
                        {
                            dos.writeInt(i); 
                            
                            for (int l = 0; l < 6; l++)
                            {
                                dos.writeInt(units[i].needs[l]);
                            }

                            dos.writeInt(units[i].upgradeLevel);     
                        }
                    }                
                          
                    dos.writeInt(-9999); 
                    dos.writeInt(units[10].active ? 1 : 0);     
                                   
                    dos.writeInt(day); 
                    dos.writeInt(saleCount);      
                    
                    for (i = 0; i < 25; i++)
                    {
                        dos.writeInt(achievementUnlocked[i] ? 1 : 0);
                    }            
                            
                    dos.writeInt(firstKindSales); 
                    dos.writeInt(cleanCount);        
                    dos.writeInt(trainingCount);        
                    dos.writeInt(giftCount);        
                    dos.writeInt(giveawayCount);        
                    dos.writeInt(experience);        
                    dos.writeInt(bossKills);        
                    dos.writeInt(failStreak);        
                    dos.writeInt(pickupCount);        
                    dos.writeInt(unlockedAchievements);
                    
                    for (i = 0; i < 16; i++)
                    {
                        dos.writeInt(flags[i]);
                    }
                    
                    byte data[] = bos.toByteArray();
                    dos.close();
                    bos.close(); 
                    Strings.saveRecord("shoptwo", data, 0);
                }
                catch (IOException ioexception)
                {
                }
            }
        }
    }

    /**
     * Returns true when "shopone" was read and includeGame is false, or when "shoptwo" was read to the
     * end. An IOException partway leaves the fields read so far assigned and returns false.
     */
    private boolean loadState(boolean includeGame)
    {
        boolean loaded = false;
                
        try
        {
            byte data[];

            if( (data = Strings.loadRecord("shopone")) != null)
            {
                ByteArrayInputStream  binputStream;
                DataInputStream       dis;
                dis = new DataInputStream(binputStream = new ByteArrayInputStream(data));
                playerName = dis.readUTF();
                
                tutorialSeen = dis.readInt() == 1;
                tutorialCompleted  = dis.readInt() == 1;
                
                dis.close();
                binputStream.close();
                
                if (!includeGame)
                {
                    loaded = true;
                }
            }
        }
        catch (IOException ioexception)
        {
        }
        
        try
        {
            if (includeGame)
            {
                byte data[]    = Strings.loadRecord("shoptwo");
                if ( data != null) 
                {
                    int i = 0;
                    
                    ByteArrayInputStream  binputStream;
                    DataInputStream       dis;
                    dis = new DataInputStream(binputStream = new ByteArrayInputStream(data));
                    balance = dis.readInt();
                    accumulatedPoints = dis.readInt();
                    starCount = dis.readInt();
                    level = dis.readInt();
                    // Uses pendingPoints as it is before this load; at 190000 points or more the
                    // value is capped at 2.
                    pointsTier = Math.min(2, (3 * (accumulatedPoints + pendingPoints)) / 190000);

                    // The save stores expansionLevel; its value is replayed as that many
                    // cycleExpansion calls.
                    i = dis.readInt();

                    for (; i > 0; i--)
                    {
                        cycleExpansion();
                    }

                    i = dis.readInt();
                    units[0].frame = i; 
                    units[2].frame = i; 
                    units[1].frame = i; 
                    i = dis.readInt(); 
                    units[4].frame = i; 
                    units[6].frame = i; 
                    i = dis.readInt(); 
                    units[5].frame = i; 
                    units[7].frame = i / 3; 
                    i = dis.readInt(); 
                    units[3].frame = i; 
                    level17DecorFrame = dis.readInt(); 
                    level8DecorFrame = dis.readInt(); 
                    level11DecorFrame = dis.readInt(); 
                    i = dis.readInt();
                    
                    while (i != -9999)
                    {
                        units[i].active = true;

                        for (int need = 0; need < 6; need++)
                        {
                            units[i].needs[need] = dis.readInt();
                        }
                        units[i].minMorale = dis.readInt();    
                        units[i].lastToy = dis.readInt();       
                        units[i].lastTreat = dis.readInt();    
                        units[i].tickCount = dis.readInt();    
                        units[i].idleTicks = dis.readInt();  
                        units[i].title = dis.readUTF();                     
                        i = dis.readInt();
                    }
                    
                    for (i = dis.readInt(); i != -9999; i = dis.readInt())
                    {
                        units[i].active = true;

                        for (int need = 0; need < 6; need++)
                        {
                            units[i].needs[need] = dis.readInt();
                        }

                        units[i].upgradeLevel = dis.readInt();
                    }
                    units[10].active = dis.readInt() == 1;
                    day = dis.readInt();
                    saleCount = dis.readInt();    

                    for (i = 0; i < 25; i++)
                    {
                        achievementUnlocked[i] = dis.readInt() == 1;
                    }

                    firstKindSales = dis.readInt();    
                    cleanCount = dis.readInt();       
                    trainingCount = dis.readInt();     
                    giftCount = dis.readInt();     
                    giveawayCount = dis.readInt();     
                    experience = dis.readInt();    
                    bossKills = dis.readInt();     
                    failStreak = dis.readInt();     
                    pickupCount = dis.readInt();     
                    unlockedAchievements = dis.readInt();

                    for (i = 0; i < 16; i++ )
                    {
                        flags[i] = dis.readInt(); 
                    }
                    
                    dis.close();
                    binputStream.close();
                    loaded = true;
                }
            }
        }
        catch (IOException ioexception)
        {
        }
        return loaded;
    }

    private void applyUnlockCheat(boolean includeChildren)
    {
        // When includeChildren is true, children 17..27 are also activated.
        int lastUnit = includeChildren ? 27 : 16;

        for (int index = 10; index <= lastUnit; index++)
        {
            if (units[index] != null)
            {
                units[index].active = true;
                units[index].title  = units[index].name;
            }
        }

        cycleExpansion();
        cycleExpansion();
        
        if (includeChildren)
        {
            units[11].upgradeLevel = 2;
            units[12].upgradeLevel = 2;
            units[16].upgradeLevel = 1;
        }
        
        buildMemberOffsets();
        level = 18;
        accumulatedPoints = 190000;
        pointsTier = 2;
        buildMenu();
        
        if (!includeChildren)
        {
            balance += 50000;
            level = 17;
            accumulatedPoints = 189990;
        }
    }

	// ---- paint() dispatcher ----
	public final void paint(Graphics graphics) {
		if (state != -1) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, Strings.width(), Strings.height());
		}

		drawState: {
			if (busy) {
				if (popupType != 1 && popupType != 8) {
					paintSprites(graphics);
				} else {
					drawUnitPanel(graphics);
				}
				if (popupType == 0) {
					board.setState(1, iconType);
				}
				board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
			} else if (state != 0 && state != 34) {
				if (state == 7) {
					stage.paint(graphics);
					// The board is drawn over the stage screen only when phase is 99.
					if (stage.phase != 99) {
						break drawState;
					}
				} else {
					if (state == 10) {
						drawUnitPanel(graphics);
						break drawState;
					}
					if (state == 32) {
						paintSprites(graphics);
						if (clock < 10000) {
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight / 14);
							graphics.fillRect(0, screenHeight - screenHeight / 12, screenWidth, screenHeight / 12);
						} else {
							paintHud(graphics);
						}
						if (clock < 5000) {
							font.drawString(graphics, Strings.get(131122), screenWidth / 2, screenHeight / 2, 17);
						}
						break drawState;
					}
					if (state == 15 || state == 31) {
						paintSprites(graphics);
						if (achievementUnlocked[achievementIndex]) {
							board.setState(0, iconType);
						} else {
							board.setState(0, 0);
						}
						board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
						if (state == 31) {
							// arrows swinging back and forth beside the board
							int phase = animTick % 2000;
							int arrowX = (screenWidth - board.width) / 2 + sprites[64].getWidth() / 8
									- 30 * sprites[64].getWidth() / 100 * Math.abs(1000 - phase) / 1000;
							int arrowY = screenHeight / 2;
							if (actions.length > 1) {
								sprites[64].setFrame(0);
								sprites[64].draw(graphics, arrowX, arrowY);
								sprites[64].setFrame(2);
								sprites[64].draw(graphics, screenWidth - arrowX, arrowY);
							}
						}
						break drawState;
					}
					if (state != 2 && state != 3) {
						if (state == 11 || state == 13 || state == 17 || state == 33 || state == 30 || state == 35) {
							paintSprites(graphics);
							if (state == 17) {
								if (level != 1 && level != 3 && level != 5 && level != 6 && level != 8 && level != 11 && level != 12
										&& level != 14 && level != 17 && level != 18) {
									if (level != 7 && level != 10 && level != 13 && level != 15) {
										board.setState(0, 3);
									} else {
										board.setState(0, 2);
									}
								} else {
									board.setState(0, 1);
								}
							}
							board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
							break drawState;
						}
						if (state == 18) {
							paintSprites(graphics);
							paintHud(graphics);
							drawBoard(graphics);
							break drawState;
						}
						if (state == 22) {
							paintSprites(graphics);
							drawTargetList(graphics, false);
							drawBoard(graphics);
							break drawState;
						}
						if (state == 8) {
							paintSprites(graphics);
							paintHud(graphics);
						} else {
							if (state == 9) {
								paintSprites(graphics);
								drawTargetList(graphics, true);
								break drawState;
							}
							if (state == 36 || state == 37 || state == 38) {
								// loadProgress is scaled against 158. For example, 79 gives 50%.
								int percent = 100 * loadProgress / 158;
								ShopScreen.drawProgressBar(graphics, percent, true);
								break drawState;
							}
							if (state == 20 || state == 21) {
								paintSprites(graphics);
								drawTargetList(graphics, false);
								paintDialogue(graphics);
								break drawState;
							}
							if (state == 5 || state == 6 || state == 4) {
								paintSprites(graphics);
								paintDialogue(graphics);
								if (state == 5 && (actions[menuCursor] == 120 || actions[menuCursor] == 103 || actions[menuCursor] == 10
										|| actions[menuCursor] == 8 || actions[menuCursor] == 124 || actions[menuCursor] == 9)) {
									paintHud(graphics);
									break drawState;
								}
								if (state == 4) {
									paintHud(graphics);
									break drawState;
								}
								drawTargetList(graphics, false);
								break drawState;
							}
							if (state == 12) {
								paintSprites(graphics);
								paintHud(graphics);
								break drawState;
							}
							if (state != 14 && state != 19) {
								break drawState;
							}
							paintSprites(graphics);
							paintHud(graphics);
							if (state == 19) {
								board.setState(0, 0);
							}
							if (state == 14) {
								if (units[customerIndex].offer == 0) {
									board.setState(0, 4);
								}
								board.setState(1, units[customerIndex].rating - 1);
							}
						}
					}
				}
				board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
			} else {
				board.draw(graphics, screenWidth - board.width >> 1, screenHeight - board.height >> 1);
			}
		}

		// message box at the bottom of the screen
		if (messageTimer > 0) {
			graphics.setColor(0);
			// The box is messageBoxHeight + 2 high, less the status bar height.
			graphics.fillRect(0, screenHeight - messageBoxHeight, screenWidth, messageBoxHeight + 2 - Strings.barHeight());
			for (int line = 0; line < messages.length; line++) {
				font.drawString(graphics, messages[line], screenWidth / 2, screenHeight - messageBoxHeight + 1 + line * (font.getHeight() + 1) + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}

		if (tutorialStage > -1) {
			// The caption waits 1000 ms, except in tutorial stage 1, and appears only in states 5,
			// 6, 12 and 14.
			if ((delayTimer >= 1000 || tutorialStage == 1) && (state == 5 || state == 6 || state == 12 || state == 14)) {
				int boxTop = 0;
				int visibleLines = 0;
				int lineHeight = font.getHeight() + 1;
				if (tutorialStage == 0 || tutorialStage == 1) {
					boxTop = 0;
					visibleLines = 4;
				}
				if (tutorialStage == 1) {
					boxTop = 0;
					visibleLines = 2;
					// characters walking between grid cells over time
					if (sprites[28] != null) {
						int endCell = 4 * gridColumns + 1;
						int startX = gridOriginX + 1 % gridColumns * cellStepX[0] + 1 / gridColumns * cellStepX[1];
						int endX = gridOriginX + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + 1 % gridColumns * cellStepY[0] + 1 / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 14000 ? startX + (endX - startX) * delayTimer / 14000 : endX;
						int y = delayTimer < 14000 ? startY + (endY - startY) * delayTimer / 14000 : endY;
						// Cycles walk frames 4 to 7 while moving, then idle frames 21 and 22, each
						// frame lasting GameTuning.frameTimes[0].
						int frame = delayTimer < 14000 ? 4 + delayTimer % (4 * GameTuning.frameTimes[0]) / GameTuning.frameTimes[0]
								: 21 + delayTimer % (2 * GameTuning.frameTimes[0]) / GameTuning.frameTimes[0];
						sprites[28].setFrame(frame);
						// Grid positions are divided by pixelScale before the camera offset is taken
						// off, so gridOriginX, gridOriginY and the cell steps share that finer
						// scale.
						sprites[28].draw(graphics, x / pixelScale - cameraOffsetX, y / pixelScale - cameraOffsetY);
					}
					if (sprites[31] != null) {
						int startCell = gridRows * gridColumns + 2;
						int endCell = 3 * gridColumns + 2;
						int startX = gridOriginX + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = gridOriginX + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 12000 ? startX + (endX - startX) * delayTimer / 12000 : endX;
						int y = delayTimer < 12000 ? startY + (endY - startY) * delayTimer / 12000 : endY;
						int frame = delayTimer < 12000 ? 12 + delayTimer % (4 * GameTuning.frameTimes[1]) / GameTuning.frameTimes[1]
								: 21 + delayTimer % (2 * GameTuning.frameTimes[1]) / GameTuning.frameTimes[1];
						sprites[31].setFrame(frame);
						sprites[31].draw(graphics, x / pixelScale - cameraOffsetX, y / pixelScale - cameraOffsetY);
					}
					if (sprites[38] != null) {
						int startCell = (gridRows - 1) * gridColumns + 2;
						int endCell = (gridRows - 1) * gridColumns + 5;
						int startX = gridOriginX + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = gridOriginX + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 20000 ? startX + (endX - startX) * delayTimer / 20000 : endX;
						int y = delayTimer < 20000 ? startY + (endY - startY) * delayTimer / 20000 : endY;
						int frame = delayTimer < 20000 ? 0 + delayTimer % (4 * GameTuning.frameTimes[4]) / GameTuning.frameTimes[4]
								: 21 + delayTimer % (2 * GameTuning.frameTimes[4]) / GameTuning.frameTimes[4];
						sprites[38].setFrame(frame);
						sprites[38].draw(graphics, x / pixelScale - cameraOffsetX, y / pixelScale - cameraOffsetY);
					}
					if (sprites[37] != null) {
						int startCell;
						int endCell = startCell = 1 * gridColumns + 4;
						int startX = gridOriginX + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = gridOriginX + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 0 ? startX + (endX - startX) * delayTimer / 0 : endX;
						int y = delayTimer < 0 ? startY + (endY - startY) * delayTimer / 0 : endY;
						int frame = delayTimer < 0 ? 12 + delayTimer % (4 * GameTuning.frameTimes[2]) / GameTuning.frameTimes[2]
								: 21 + delayTimer % (2 * GameTuning.frameTimes[2]) / GameTuning.frameTimes[2];
						sprites[37].setFrame(frame);
						sprites[37].draw(graphics, x / pixelScale - cameraOffsetX, y / pixelScale - cameraOffsetY);
					}
					if (sprites[34] != null) {
						int startCell;
						int endCell = startCell = 3 * gridColumns + 3;
						int startX = gridOriginX + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = gridOriginX + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 0 ? startX + (endX - startX) * delayTimer / 0 : endX;
						int y = delayTimer < 0 ? startY + (endY - startY) * delayTimer / 0 : endY;
						int frame = delayTimer < 0 ? 12 + delayTimer % (4 * GameTuning.frameTimes[5]) / GameTuning.frameTimes[5]
								: 21 + delayTimer % (2 * GameTuning.frameTimes[5]) / GameTuning.frameTimes[5];
						sprites[34].setFrame(frame);
						sprites[34].draw(graphics, x / pixelScale - cameraOffsetX, y / pixelScale - cameraOffsetY);
					}
					if (sprites[36] != null) {
						int startCell = gridRows * gridColumns + gridColumns - 1;
						int endCell = 0 * gridColumns + gridColumns - 1;
						int startX = gridOriginX + startCell % gridColumns * cellStepX[0] + startCell / gridColumns * cellStepX[1];
						int endX = gridOriginX + endCell % gridColumns * cellStepX[0] + endCell / gridColumns * cellStepX[1];
						int startY = gridOriginY + startCell % gridColumns * cellStepY[0] + startCell / gridColumns * cellStepY[1];
						int endY = gridOriginY + endCell % gridColumns * cellStepY[0] + endCell / gridColumns * cellStepY[1];
						int x = delayTimer < 15000 ? startX + (endX - startX) * delayTimer / 15000 : endX;
						int y = delayTimer < 15000 ? startY + (endY - startY) * delayTimer / 15000 : endY;
						int frame = delayTimer < 15000 ? 12 + delayTimer % (4 * GameTuning.frameTimes[3]) / GameTuning.frameTimes[3]
								: 21 + delayTimer % (2 * GameTuning.frameTimes[3]) / GameTuning.frameTimes[3];
						sprites[36].setFrame(frame);
						sprites[36].draw(graphics, x / pixelScale - cameraOffsetX, y / pixelScale - cameraOffsetY);
					}
				}
				// These tutorial stages place a two-line box below the stacked header sprites.
				// Stage 10 does so only while units[11].needs[5] is below 95000, and stage 12 only
				// while state is not 22.
				if (tutorialStage != 2 && tutorialStage != 3 && tutorialStage != 5 && tutorialStage != 6 && tutorialStage != 7 && tutorialStage != 8
						&& (tutorialStage != 10 || units[11].needs[5] >= 95000) && tutorialStage != 11
						&& (tutorialStage != 12 || state == 22) && tutorialStage != 13) {
					if (tutorialStage != 14 && tutorialStage != 15) {
						if (tutorialStage == 16 && state == 12) {
							visibleLines = 3;
							boxTop = screenHeight - messageBoxHeight - lineHeight * 3;
						}
					} else {
						visibleLines = 2;
						boxTop = screenHeight - messageBoxHeight - lineHeight * 2;
						if (tutorialStage == 15 && (delayTimer % 15000 > 10000 || delayTimer < 3000)) {
							visibleLines = 0;
						}
					}
				} else {
					boxTop = 2 * sprites[73].getHeight() + sprites[70].getHeight() + sprites[72].getHeight();
					visibleLines = 2;
				}

				// scrolling caption box
				int boxHeight = Math.min(visibleLines, messageLines.length) * lineHeight;
				graphics.setClip(0, boxTop, screenWidth, boxHeight);
				graphics.setColor(8973824);
				graphics.fillRect(0, boxTop, screenWidth, boxHeight);
				int textY = boxTop;
				int overflow = messageLines.length * lineHeight - boxHeight;
				if (delayTimer > 3000 && overflow > 0) {
					textY -= ((delayTimer - 3000) * lineHeight / 2000) % (messageLines.length * lineHeight + lineHeight / 3);
				}
				for (int line = 0; line < messageLines.length << 1; line++) {
					font.drawString(graphics, messageLines[line % messageLines.length], screenWidth / 2, textY, 17);
					textY += lineHeight + (line == messageLines.length - 1 ? lineHeight / 3 : 0);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);

				if (tutorialStage == 0 && delayTimer >= 6000) {
					graphics.setColor(16777215);
					int halfWidth = (1 + screenWidth / 2) * (delayTimer - 6000) / 2000;
					int halfHeight = (1 + screenHeight / 2) * (delayTimer - 6000) / 2000;
					graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, halfWidth * 2, halfHeight * 2);
				}
				if (tutorialStage == 1) {
					if (delayTimer <= 2000) {
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						int halfWidth = (1 + screenWidth / 2) * delayTimer / 2000;
						int halfHeight = (1 + screenHeight / 2) * delayTimer / 2000;
						graphics.setClip(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, halfWidth * 2, halfHeight * 2);
						paintSprites(graphics);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						return;
					}
					if (delayTimer >= 18000) {
						graphics.setColor(0);
						int halfWidth = (1 + screenWidth / 2) * (delayTimer - 18000) / 2000;
						int halfHeight = (1 + screenHeight / 2) * (delayTimer - 18000) / 2000;
						graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, halfWidth * 2, halfHeight * 2);
					}
				}
			}
		}
	}

	// ---- world, menu and HUD painters ----
  private void paintSprites(final Graphics graphics) {
    graphics.setColor(0x504233);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // marker positions as (x, y, type) triples; the last slot holds how many entries are used
    final int[] markers = new int[12 + 1];
    for (int pos = 0; pos < 30 + 1; ++pos) {
      final int unitIndex = this.drawOrder[pos];
      if (this.units[unitIndex] != null && this.units[unitIndex].active) {
        // A getScreenX result of -1 marks a unit that is not drawn.
        if (this.sprites[this.units[unitIndex].jobId + this.units[unitIndex].upgradeLevel] != null && this.units[unitIndex].getScreenX(this.pixelScale) != -1) {
          this.sprites[this.units[unitIndex].jobId + this.units[unitIndex].upgradeLevel].setFrame(this.units[unitIndex].frame);
          if (this.units[unitIndex].kind == 1 && this.units[unitIndex].wanderTimer > 0) {
            if (this.units[unitIndex].upgradeLevel > 0) {
              this.sprites[this.units[unitIndex].jobId + this.units[unitIndex].upgradeLevel - 1].draw(graphics, this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX, this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY);
            }
            this.sprites[27].draw(graphics, this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX, this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY);
          }
          else {
            int x = this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX;
            int y = this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY;
            if (this.units[unitIndex].kind >= 3 && (this.units[unitIndex].mode == 1 || this.units[unitIndex].mode == 2)) {
              if (this.units[unitIndex].tile == this.units[unitIndex].homeTile) {
                // The last four memberOffsets entries are two offset pairs on the partner; mode 1 uses
                // the earlier pair, mode 2 the last pair.
                final int pairIndex = this.units[this.units[unitIndex].partnerIndex].memberOffsets.length - ((this.units[unitIndex].mode == 1) ? 4 : 2);
                x = this.units[this.units[unitIndex].partnerIndex].getScreenX(this.pixelScale) - this.cameraOffsetX + this.units[this.units[unitIndex].partnerIndex].memberOffsets[pairIndex];
                y = this.units[this.units[unitIndex].partnerIndex].getScreenY(this.pixelScale) - this.cameraOffsetY + this.units[this.units[unitIndex].partnerIndex].memberOffsets[pairIndex + 1];
              }
              else {
                x = this.units[10].getScreenX(this.pixelScale) - this.cameraOffsetX + this.units[10].memberOffsets[0];
                y = this.units[10].getScreenY(this.pixelScale) - this.cameraOffsetY + this.units[10].memberOffsets[1];
              }
            }
            if (this.units[unitIndex].kind >= 2) {
              final int frame = (this.units[unitIndex].kind == 2) ? 6 : (this.units[unitIndex].kind - 3);
              this.sprites[39].setFrame(frame);
              int lift = 0;
              if (this.units[unitIndex].kind == 2 && this.units[unitIndex].action == 10) {
                lift = (300 - Math.abs(300 - this.units[unitIndex].elapsed % 600)) * this.sprites[56].getHeight() / 600;
              }
              if (this.units[unitIndex].mode != 0 && this.units[unitIndex].mode != 2 && this.units[unitIndex].mode != 1) {
                this.sprites[39].draw(graphics, x, y + lift);
              }
            }
            this.sprites[this.units[unitIndex].jobId + this.units[unitIndex].upgradeLevel].draw(graphics, x, y);
            if (this.units[unitIndex].cooldownTimer > 0) {
              this.stage.fadeTime = this.units[unitIndex].cooldownTimer;
              this.stage.drawSmoke(graphics, x, y);
            }
            if (this.units[unitIndex].wanderTimer > 0) {
              int offsetY = 0;
              if (this.units[unitIndex].kind >= 3) {
                offsetY = 0 - (this.sprites[27].getAnchorY() + this.sprites[this.units[unitIndex].jobId].getHeight() / 2);
              }
              this.sprites[27].draw(graphics, x, y + offsetY);
            }
            if (this.units[unitIndex].alertTimer > 0) {
              if (this.units[unitIndex].kind >= 3) {
                final short[] frameData = this.sprites[this.units[unitIndex].jobId].getFrameData();
                int dataOffset = this.sprites[this.units[unitIndex].jobId].getDataOffset();
                ++dataOffset;
                x += frameData[dataOffset + 1];
                y += frameData[dataOffset + 2];
                final int frame = this.units[unitIndex].alertTimer / 100 % this.sprites[42].getFrameCount();
                this.sprites[42].setFrame(frame);
                this.sprites[42].draw(graphics, x, y);
              }
              else {
                final int pairIndex = this.units[unitIndex].memberOffsets.length - 2;
                x = this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX + this.units[unitIndex].memberOffsets[pairIndex];
                y = this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY + this.units[unitIndex].memberOffsets[pairIndex + 1];
                final int frame = this.units[unitIndex].alertTimer / 100 % this.sprites[42].getFrameCount();
                this.sprites[42].setFrame(frame);
                this.sprites[42].draw(graphics, x, y);
              }
            }
            if (this.state != 12 && (this.units[unitIndex].mode == 0 || this.units[unitIndex].mode == 5) && this.units[unitIndex].alertTimer <= 0) {
              final short[] frameData = this.sprites[this.units[unitIndex].jobId].getFrameData();
              int dataOffset = this.sprites[this.units[unitIndex].jobId].getDataOffset();
              ++dataOffset;
              final int idleX = x + frameData[dataOffset + 1];
              final int idleY = y + frameData[dataOffset + 2];
              final int frame = this.animTick / 100 % this.sprites[43].getFrameCount();
              this.sprites[43].setFrame(frame);
              this.sprites[43].draw(graphics, idleX, idleY);
            }
            if (unitIndex >= 11 && unitIndex < 17) {
              this.sprites[40].setFrame(3 * (unitIndex - 11) + ((this.units[unitIndex].needs[0] > 30000) ? 2 : ((this.units[unitIndex].needs[0] > 0) ? 1 : 0)));
              final int pairIndex = this.units[unitIndex].memberOffsets.length - 4;
              final int statusX = this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX + this.units[unitIndex].memberOffsets[pairIndex];
              final int statusY = this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY + this.units[unitIndex].memberOffsets[pairIndex + 1];
              if (this.state != 12 && this.state != 14 && this.state != 19) {
                this.sprites[40].draw(graphics, statusX, statusY);
              }
            }
            if (this.units[unitIndex].kind == 1) {
              final int conditionFrame = Math.max(0, Math.min((100000 - this.units[unitIndex].needs[5]) * this.sprites[41].getFrameCount() / 100000, this.sprites[41].getFrameCount() - 1));
              if (this.units[unitIndex].needs[5] < 100000) {
                this.sprites[41].setFrame(conditionFrame);
                final int pairIndex = this.units[unitIndex].memberOffsets.length - 2;
                final int meterX = this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX + this.units[unitIndex].memberOffsets[pairIndex];
                final int meterY = this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY + this.units[unitIndex].memberOffsets[pairIndex + 1];
                this.sprites[41].draw(graphics, meterX, meterY);
              }
            }
          }
          if (unitIndex == 5) {
            this.sprites[2].setFrame(this.sprites[2].getFrame() + 1 + ((this.state == 12) ? 1 : 0));
            this.sprites[2].draw(graphics, this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX, this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY);
          }
          if (unitIndex == 7 && this.level >= 17) {
            this.sprites[8].setFrame(this.level17DecorFrame);
            this.sprites[8].draw(graphics, this.level17DecorX - this.cameraOffsetX, this.level17DecorY - this.cameraOffsetY);
          }
          if (unitIndex == 7 && this.level >= 8) {
            this.sprites[9].setFrame(this.level8DecorFrame);
            this.sprites[9].draw(graphics, this.level8DecorX - this.cameraOffsetX, this.level8DecorY - this.cameraOffsetY);
          }
          if (unitIndex == 7 && this.level >= 11) {
            this.sprites[10].setFrame(this.level11DecorFrame);
            this.sprites[10].draw(graphics, this.level11DecorX - this.cameraOffsetX, this.level11DecorY - this.cameraOffsetY);
          }
          if (unitIndex == 7 && (this.state == 32 || this.state == 25)) {
            this.sprites[84].setFrame(0);
            this.sprites[84].setTime(this.clock % 20000);
            this.sprites[84].draw(graphics, this.labelX - this.cameraOffsetX, this.labelY - this.cameraOffsetY);
          }
          if (this.units[unitIndex].kind == 2) {
            final int x = this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX;
            final int y = this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY;
            this.sprites[56 + this.units[unitIndex].jobStep % 10].setFrame(this.units[unitIndex].frame);
            this.sprites[56 + this.units[unitIndex].jobStep % 10].draw(graphics, x, y);
            this.sprites[50 + this.units[unitIndex].jobStep / 10].setFrame(this.units[unitIndex].frame);
            this.sprites[50 + this.units[unitIndex].jobStep / 10].draw(graphics, x, y);
            final int posY = this.units[unitIndex].posY / this.pixelScale - this.cameraOffsetY;
            if (this.units[unitIndex].action == 10) {
              final int spriteBase = this.units[this.units[unitIndex].targetIndex].jobId;
              // Alternates frames 21 and 22, each held for GameTuning.frameTimes of the target kind;
              // targetKind must be at least 3 to index the table.
              final int frame = 21 + this.animTick % (2 * GameTuning.frameTimes[this.units[unitIndex].targetKind - 3]) / GameTuning.frameTimes[this.units[unitIndex].targetKind - 3];
              this.sprites[spriteBase].setFrame(frame);
              final int heldY = posY + cellStepY[0] / this.pixelScale;
              final int heldX = x - cellStepX[0] / this.pixelScale;
              this.sprites[spriteBase].draw(graphics, heldX, heldY);
            }
            else if (this.units[unitIndex].action == 15) {
              final int spriteBase = this.units[this.units[unitIndex].targetIndex].jobId;
              this.sprites[spriteBase].setFrame(16);
              final int heldY = posY + cellStepY[0] / this.pixelScale;
              final int heldX = x - cellStepX[0] / this.pixelScale;
              this.sprites[spriteBase].draw(graphics, heldX, heldY);
            }
            else if (this.units[unitIndex].action == 11 || this.units[unitIndex].action == 14) {
              this.sprites[39].setFrame(this.units[unitIndex].targetKind - 3);
              final int spriteBase = this.units[this.units[unitIndex].targetIndex].jobId;
              this.sprites[spriteBase].setFrame(this.units[unitIndex].frame);
              final int heldY = posY + cellStepY[0] / this.pixelScale;
              final int heldX = x - cellStepX[0] / this.pixelScale;
              this.sprites[39].draw(graphics, heldX, heldY);
              this.sprites[spriteBase].draw(graphics, heldX, heldY);
            }
          }
          if (this.units[unitIndex].kind < 3 || (this.units[unitIndex].morale <= 80000 && this.units[unitIndex].morale >= 30000) || this.animTick % 24000 <= (unitIndex - 17) * 1500 || this.animTick % 24000 >= (unitIndex - 17 + 5) * 1500 || markers[markers.length - 1] >= 12 || this.units[unitIndex].mode == 1 || this.units[unitIndex].mode == 2) {
            continue;
          }
          final int x = this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX;
          final int y = this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY;
          final short[] frameData = this.sprites[this.units[unitIndex].jobId].getFrameData();
          int dataOffset = this.sprites[this.units[unitIndex].jobId].getDataOffset();
          ++dataOffset;
          final int markerX = x + frameData[dataOffset + 1];
          final int markerY = y + frameData[dataOffset + 2];
          markers[markers[markers.length - 1]] = markerX;
          markers[markers[markers.length - 1] + 1] = markerY;
          if (this.units[unitIndex].morale > 80000) {
            markers[markers[markers.length - 1] + 2] = 2;
          }
          else {
            markers[markers[markers.length - 1] + 2] = 1;
          }
          markers[markers.length - 1] += 3;
        }
      }
    }
    for (int i = 0; i < markers[markers.length - 1]; i += 3) {
      final int x = markers[i];
      final int y = markers[i + 1];
      if (markers[i + 2] == 2) {
        this.sprites[76].draw(graphics, x, y);
      }
      else {
        this.sprites[77].draw(graphics, x, y);
      }
    }
    if (this.state == 32 || this.state == 25) {
      this.sprites[85].setFrame(0);
      this.sprites[85].draw(graphics, this.iconX - this.cameraOffsetX, this.iconY - this.cameraOffsetY);
      this.sprites[85].setFrame(0);
      this.sprites[85].setTime(this.clock % 20000);
      this.sprites[85].draw(graphics, this.iconX - this.cameraOffsetX, this.iconY - this.cameraOffsetY);
    }
  }

  private void paintDialogue(final Graphics graphics) {
    if (this.tutorialStage == 0 || this.tutorialStage == 1) {
      return;
    }
    if (this.tutorialStage == 4) {
      return;
    }
    if (this.tutorialStage == 9) {
      return;
    }
    if (this.tutorialStage == 10) {
      return;
    }
    int x = -1;
    int y = -1;
    if (this.state == 5) {
      if (this.actions[this.menuCursor] > 0 && this.actions[this.menuCursor] < 30 + 1) {
        x = this.units[this.actions[this.menuCursor]].getScreenX(this.pixelScale) - this.cameraOffsetX;
        y = this.units[this.actions[this.menuCursor]].getScreenY(this.pixelScale) - this.cameraOffsetY;
      }
      else if (this.actions[this.menuCursor] >= 103 && this.actions[this.menuCursor] <= 103 + 6) {
        final int unitIndex = 10 + this.actions[this.menuCursor] - 103;
        x = this.units[unitIndex].getScreenX(this.pixelScale) - this.cameraOffsetX;
        y = this.units[unitIndex].getScreenY(this.pixelScale) - this.cameraOffsetY;
        this.sprites[this.units[unitIndex].jobId].setFrame(1);
        this.sprites[this.units[unitIndex].jobId].draw(graphics, x, y);
        this.sprites[this.units[unitIndex].jobId].setFrame(0);
      }
      else if (this.actions[this.menuCursor] == 124) {
        x = this.cameraX / this.pixelScale - this.cameraOffsetX;
        y = this.cameraY / this.pixelScale - this.cameraOffsetY;
      }
    }
    else if (this.state == 6) {
      x = this.units[this.selectedItem].getScreenX(this.pixelScale) - this.cameraOffsetX;
      y = this.units[this.selectedItem].getScreenY(this.pixelScale) - this.cameraOffsetY;
    }
    else if (this.state == 20 || this.state == 21) {
      x = this.units[this.selectedSlot].getScreenX(this.pixelScale) - this.cameraOffsetX;
      y = this.units[this.selectedSlot].getScreenY(this.pixelScale) - this.cameraOffsetY - this.sprites[this.units[this.selectedSlot].jobId].getHeight() / 2;
    }
    else if (this.state == 4) {
      x = this.units[9].getScreenX(this.pixelScale) - this.cameraOffsetX;
      y = this.units[9].getScreenY(this.pixelScale) - this.cameraOffsetY;
    }
    if (x != -1 && y != -1) {
      this.sprites[65].draw(graphics, x, y);
    }
    int slotWidth = this.sprites[67].getWidth();
    // Clips to three slot widths around the centre, shortened by messageBoxHeight while messageTimer runs.
    graphics.setClip(this.screenWidth / 2 - slotWidth * 3 / 2, 0, slotWidth * 3, this.screenHeight - ((this.messageTimer > 0) ? this.messageBoxHeight : 0));
    final int baseY = this.screenHeight - ((this.messageTimer > 0) ? this.messageBoxHeight : 0);
    final int stripY = (this.dialogFade > 0) ? (baseY + this.dialogFade * this.sprites[67].getHeight() / 700) : baseY;
    int slide = 0;
    if (this.slideTimer > 0 && this.menuCursor != this.dialogPrevPos) {
      // Slides the strip during a cursor move; slideTimer 500 shifts it half a slot, leftward when
      // slideDirection is 1.
      slide = ((this.slideDirection == 1) ? (-(this.slideTimer * slotWidth) / 1000) : (this.slideTimer * slotWidth / 1000));
    }
    else {
      this.slideTimer = 0;
    }
    if (this.state == 6 || this.state == 21 || this.state == 4) {
      int slotX = this.screenWidth / 2 + slide - slotWidth * 2;
      for (int i = 0; i < 5; ++i) {
        // Adding actions.length keeps the index non-negative before the modulo; menuCursor 0 with
        // four actions gives 2 for the first slot.
        final int actionIndex = (this.menuCursor - 2 + i + this.actions.length) % this.actions.length;
        y = stripY - 2 * this.sprites[67].getHeight() / 3;
        // Only the middle slot is raised and highlighted, and only when fully shown; icon frames
        // come in pairs, even plain and odd highlighted.
        if (actionIndex == this.menuCursor && this.dialogFade == 0 && i == 2) {
          y -= this.sprites[67].getHeight() / 3;
          this.sprites[67].draw(graphics, slotX, y);
          this.sprites[69].setFrame((this.menuIcons[actionIndex] << 1) + 1);
          this.sprites[69].draw(graphics, slotX, y);
        }
        else {
          if (this.state == 6) {
            this.sprites[66].setFrame(this.selectedItem - 11);
          }
          else if (this.state == 21) {
            this.sprites[66].setFrame(this.units[this.selectedSlot].partnerIndex - 11);
          }
          else {
            this.sprites[66].setFrame(0);
          }
          this.sprites[66].draw(graphics, slotX, y);
          this.sprites[69].setFrame(this.menuIcons[actionIndex] << 1);
          this.sprites[69].draw(graphics, slotX, y);
        }
        slotX += slotWidth;
      }
      if (this.dialogFade == 0) {
        final int centerX = this.screenWidth / 2 + slide;
        y = stripY - 3 * this.sprites[67].getHeight() / 3;
        this.sprites[68].draw(graphics, centerX, y);
      }
    }
    graphics.setClip(0, 0, this.screenWidth, stripY);
    if (this.dialogFade == 0) {
      final int phase = this.animTick % 2000;
      final int halfWidth = (this.state == 6 || this.state == 21) ? (slotWidth * 3 / 2) : Math.max(slotWidth * 3 / 2, this.font.stringWidth(this.dialogLines[this.menuCursor][this.dialogLines[this.menuCursor].length - 1]) / 2);
      final int arrowX = this.screenWidth / 2 - halfWidth - this.sprites[67].getWidth() / 2 - 30 * this.sprites[64].getWidth() / 100 * Math.abs(1000 - phase) / 1000;
      y = stripY - 26;
      if (this.actions.length > 1) {
        this.sprites[64].setFrame((this.slideTimer > 0 && this.slideDirection == 1) ? 1 : 0);
        this.sprites[64].draw(graphics, arrowX, y);
        this.sprites[64].setFrame((this.slideTimer > 0 && this.slideDirection == 2) ? 3 : 2);
        this.sprites[64].draw(graphics, this.screenWidth - arrowX, y);
      }
    }
    final int textY = (this.state == 6 || this.state == 21 || this.state == 4) ? (stripY - 3 * this.sprites[67].getHeight() / 2 - this.font.getHeight()) : (y - this.font.getHeight() / 2);
    final int textX = this.screenWidth / 2;
    if (this.dialogFade == 0) {
      int lineY = textY - this.font.getHeight() * (this.dialogLines[this.menuCursor].length - 1);
      for (int j = 0; j < this.dialogLines[this.menuCursor].length; ++j) {
        this.font.drawString(graphics, this.dialogLines[this.menuCursor][j], textX, lineY, 17);
        lineY += this.font.getHeight();
      }
    }
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  private void paintHud(final Graphics graphics) {
    if (this.tutorialStage == 0 || this.tutorialStage == 1) {
      return;
    }
    this.sprites[71].setFrame(6 + this.pointsTier);
    this.sprites[71].draw(graphics, this.screenWidth / 2, 0);
    this.sprites[71].setFrame(0);
    this.sprites[71].draw(graphics, this.screenWidth / 2, 0);
    final short[] frameData = this.sprites[71].getFrameData();
    final int dataOffset = this.sprites[71].getDataOffset();
    this.sprites[71].setFrame(1);
    // Clips the fill frame to the share getTierProgress() / 63333 of the bar width; 31666 fills
    // about half.
    graphics.setClip(this.screenWidth / 2 + frameData[dataOffset + 2], 0 + frameData[dataOffset + 3], frameData[dataOffset + 4] * this.getTierProgress() / 63333, frameData[dataOffset + 5]);
    this.sprites[71].draw(graphics, this.screenWidth / 2, 0);
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    int markerFrame = 2;
    for (int i = 1; i < 7; ++i) {
      this.sprites[71].setFrame(2);
      this.sprites[71].draw(graphics, this.screenWidth / 2 + frameData[dataOffset + 2] + frameData[dataOffset + 4] / 6 * i, 0);
    }
    if (this.level == 6 || this.level == 9 || this.level == 12 || this.level == 14) {
      markerFrame = 3;
    }
    else if (this.level == 12 || this.level == 2 || this.level == 4 || this.level == 13 || this.level == 10 || this.level == 7 || this.level == 16) {
      markerFrame = 4;
    }
    else if (this.level == 1 || this.level == 3 || this.level == 8 || this.level == 15) {
      markerFrame = 5;
    }
    if (markerFrame != 2) {
      this.sprites[71].setFrame(markerFrame);
      int markerSlot;
      if ((markerSlot = (this.level + 1) % 6) == 0) {
        markerSlot = 6;
      }
      this.sprites[71].draw(graphics, this.screenWidth / 2 + frameData[dataOffset + 2] + frameData[dataOffset + 4] * markerSlot / 6, 0);
    }
    if (this.pendingPoints > 0) {
      final int flashX = this.screenWidth / 2 + frameData[dataOffset + 2] + frameData[dataOffset + 4] * this.getTierProgress() / 63333;
      this.sprites[75].draw(graphics, flashX, 0);
    }
    if (this.state == 12) {
      int x;
      int y;
      // Follows the cursor unit only while it is active and timeLimit is at most 30000 plus 10000
      // per expansionLevel step; otherwise points at unit 8.
      if (this.units[this.customerIndex].active && this.timeLimit <= 30000 + this.expansionLevel * 10000) {
        x = this.units[this.customerIndex].getScreenX(this.pixelScale) - this.cameraOffsetX;
        y = this.units[this.customerIndex].getScreenY(this.pixelScale) - this.cameraOffsetY - this.sprites[44].getHeight() - this.sprites[50].getHeight() - this.sprites[56].getHeight();
      }
      else {
        x = this.units[8].getScreenX(this.pixelScale) - this.cameraOffsetX;
        y = this.units[8].getScreenY(this.pixelScale) - this.cameraOffsetY;
      }
      this.sprites[65].draw(graphics, x, y);
    }
    this.drawScore(graphics);
    this.drawSparks(graphics);
  }

	// ---- unit panel, lists and score painters, public reset and markers ----
    private void drawTargetList(Graphics g, boolean isSettling) {
        int group;
        if (state == 5) {
            group = actions[menuCursor];
        } else {
            group = selectedItem;
        }
        int[] targets = new int[3];
        int count = 0;
        // Collects active settlers in slots 17..27 that are paired with group and have kind
        // 3 or higher. The targets array holds three entries.
        for (int i = 17; i <= 27; i++) {
            if (units[i] != null && units[i].partnerIndex == group && units[i].active && units[i].kind >= 3) {
                targets[count++] = i;
            }
        }
        if (state == 20 || state == 21 
        	|| (state == 22 && previousMenuState == 21)) {
            targets[0] = selectedSlot;
            count = 1;
        }
        int x = screenWidth / 2 - sprites[72].getWidth() - 30;
        for (int i = 0; i < count; i++) {
        	int y;
        	int boxTop = y = 2 + sprites[74].getHeight();
        	int boxX = x - (sprites[72].getWidth() / 2) - (sprites[70].getWidth() / 2);
            y += 2;
            x += 2;
            int[] priorityValues = new int[6];
            int[] priorityFrames = new int[6];
            boolean[] warnings = new boolean[6];
            int lowCount = 0;
            // collect needs at or below 30 percent, skipping need 1
            for (int need = 0; need < 6; need++) {
                int value;
                if ((value = units[targets[i]].needs[need] * 100 / 100000) <= 30 && need != 1) {
                    warnings[lowCount] = false;
                    priorityValues[lowCount] = value;
                    priorityFrames[lowCount] = need;
                    lowCount++;
                }
            }
            // every other second the low needs are shown instead of the name
            if (lowCount > 0 && animTick % 2000 > 1000) {
                boolean[] sortedFlags = new boolean[lowCount];
                for (int m = 0; m < lowCount; m++) {
                	sortedFlags[m] = true;
                }
                int[] sortedIndexes = new int[lowCount];
                boolean[] sortedWarnings = new boolean[lowCount];
                for (int k = 0; k < lowCount; k++) {
                    int minPriority = 101;
                    int minIndex = -1;
                    for (int m = 0; m < lowCount; m++) {
                    	if (priorityValues[m] < minPriority && sortedFlags[m]) {
                            minPriority = priorityValues[m];
                            minIndex = m;
                        }
                    }
                    sortedIndexes[k] = priorityFrames[minIndex];
                    sortedWarnings[k] = warnings[minIndex];
                    sortedFlags[minIndex] = false;
                }
                int spriteX = -(sprites[72].getWidth() / 2) + (sprites[70].getWidth() / 2) - 3;
                int spriteY = y + sprites[70].getHeight() / 2;
                for (int icon = 0; (icon < lowCount) && (icon < 3); icon++) {
                    if (sortedWarnings[icon]) {
                        sprites[70].setFrame(6);
                    } else {
                        sprites[70].setFrame(7);
                    }
                    sprites[70].draw(g, x + spriteX, spriteY);
                    sprites[70].setFrame(sortedIndexes[icon]);
                    sprites[70].draw(g, x + spriteX, spriteY);
                    spriteX += sprites[70].getWidth() + 1;
                }
                y = spriteY + (sprites[70].getHeight() / 2);
            } else {
                int  lift = Math.max(0, font.getHeight() - sprites[70].getHeight());
                font.drawString(g, units[targets[i]].title, x, y - lift, Graphics.TOP | Graphics.HCENTER);
                y += (sprites[70].getHeight() / 2) << 1;
            }

            y += sprites[72].getHeight();
            drawGauge(g, units[targets[i]].morale * 100 / 100000, 8, x, y);
            x += sprites[72].getWidth() + 2;
            y += sprites[72].getHeight() + 2;
            // Box width runs from boxX to the current x, trimmed by the same icon offsets used at
            // the start of the row.
            int boxWidth = x - boxX - (sprites[72].getWidth() / 2) + (sprites[70].getWidth() / 2) - 3;
            // The highlight box surrounds only the entry whose index equals groupCursor, and only
            // while settling. It widens to the title when the title is wider than the icons.
            if (groupCursor == i && isSettling) {
                g.setColor(16776960);
                if (font.stringWidth(units[targets[i]].title) > boxWidth) {
                	boxX = x - sprites[72].getWidth() - 2 
                			- (font.stringWidth(units[targets[i]].title) / 2);
                	boxWidth = font.stringWidth(units[targets[i]].title);
                }
                g.drawRect(boxX, boxTop, boxWidth, y - boxTop);
            }
            x += 26;
        }
        if (state == 9) {
            int arrowX = units[selectedSlot].getScreenX(pixelScale) - cameraOffsetX;
            int arrowY = units[selectedSlot].getScreenY(pixelScale) - cameraOffsetY
                    - sprites[units[selectedSlot].jobId].getHeight() / 2;
            sprites[65].draw(g, arrowX, arrowY);
        }
        if (isSettling) {
            font.drawString(g, Strings.get(131129), screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        drawScore(g);
        drawSparks(g);
    }
    
    private void drawSparks(Graphics g){
        for (int i = 0; i < 12; i++) {
	        if (sparkTimers[i] > 0) {
	            int angle = sparkTimers[i] / 5;
	            // sparkTimers / 5 is used as an angle wrapped to 0..359, which sways the spark
	            // sideways by up to twice the sprite width scaled by sinFixed.
	            int sway = (sinFixed(angle % 360) << 1) * sprites[62].getWidth() / 10000;
	            sprites[62].setFrame(Math.min(sparkTimers[i] / 100, 
	            		sprites[62].getFrameCount() - 1));
	            // sparkY is a 0..100000 fraction of screen height, so 50000 places the spark
	            // at mid-screen.
	            sprites[62].draw(g, sparkX[i] - cameraOffsetX + sway, sparkY[i] * screenHeight / 100000);
	        }
        }
    }
    
    private void drawScore(Graphics g){
		int y = 2 + sprites[73].getAnchorY();
    	int x = screenWidth;
        // Digits are drawn right to left for at most six places. place == 1 makes a zero balance still
        // show "0". For example, 305 draws 5, then 0, then 3.
        for (int place = 1; place < 1000000; place *= 10) {
            if (balance / place > 0 || place == 1) {
            	x -= sprites[73].getWidth();
                // This gives the digit at this place, the same as (balance / place) % 10 for a
                // non-negative balance.
                int digit = balance / place - balance / (place * 10) * 10;
                sprites[73].setFrame(digit);
                sprites[73].draw(g, x, y);
            }
        }
        int currencyX = x - (sprites[73].getWidth() + (sprites[74].getWidth() - 
        											sprites[74].getAnchorX()));
        sprites[74].draw(g, currencyX, y);
    }
    
    private void drawUnitPanel(Graphics g) {
        int[][] portraitSprites = {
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
        // selectableUnits maps the panel slot to a unit slot in 17..27. The image table row is that slot
        // minus 17, so its 11 rows cover slots 17..27.
        int unitSlot = selectableUnits[selectedChoice];
        int portrait = portraitSprites[unitSlot - 17][0];
        stage.drawBackground(g, units[unitSlot].kind - 3, 0);
        int yStart = 0;
        if (countActiveMembers(999) > 1) {
            sprites[64].setFrame(0);
            sprites[64].draw(g, sprites[64].getWidth(), sprites[64].getHeight() / 2);
            sprites[64].setFrame(2);
            sprites[64].draw(g, screenWidth - sprites[64].getWidth(),
                    sprites[64].getHeight() / 2);
        } else if (countActiveMembers(999) > 1) {
            font.drawString(g, "<<", 4 - animTick % 600 / 200, 0, Graphics.TOP | Graphics.LEFT);
            font.drawString(g, ">>", screenWidth - (4 - animTick % 600 / 200), 0, Graphics.TOP | Graphics.RIGHT);
        }
        if (screenHeight > 70) {
            font.drawString(g, units[unitSlot].title, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        int moralePercent;
        // happy marks morale of 80 percent or more, and unhappy marks morale below 30 percent. They
        // pick the overlay frames 2 and 1.
        boolean happy = ((moralePercent = units[unitSlot].morale * 100 / 100000) >= 80);
        boolean unhappy = (moralePercent < 30);
        sprites[portrait].setFrame(0);
        tutorialStep = -1;
        int rowGap = screenHeight / 50;
        int columnGap = screenWidth / 15;
        yStart = screenHeight - 4 * sprites[72].getHeight() - rowGap * 2 - Strings.barHeight() - 40;
        if (unitSlot == 24) {
        	yStart -= rowGap;
        }
        sprites[portrait].draw(g, screenWidth >> 1, yStart);
        
        // overlay frames are drawn for all but sprites 28 to 35
        if (portrait < 28 || portrait > 35) {
            if (unhappy) {
                sprites[portrait].setFrame(1);
                sprites[portrait].draw(g, screenWidth >> 1, yStart);
            }
            if (happy) {
                sprites[portrait].setFrame(2);
                sprites[portrait].draw(g, screenWidth >> 1, yStart);
            }
            sprites[portrait].setFrame(0);
        }
        short targetIconX = 0;
        int actionIconX = screenWidth;
        int targetIconY = yStart;
        int actionIconY = yStart;
        if (portrait < 28 || portrait > 35) {
            short[] frameData = sprites[portrait].getFrameData();
            int dataOffset = sprites[portrait].getDataOffset();
            // attachment points 7 and 8 give the offsets of the two action icons
            for (int i = 0; i < frameData[dataOffset]; i++) {
                if (frameData[dataOffset + i * 5 + 1] == 7) {
                    targetIconX = frameData[dataOffset + i * 5 + 2];
                    targetIconY = frameData[dataOffset + i * 5 + 3];
                }
                if (frameData[dataOffset + i * 5 + 1] == 8) {
                    actionIconX = frameData[dataOffset + i * 5 + 2];
                    actionIconY = frameData[dataOffset + i * 5 + 3];
                }
            }
        }
        if (units[unitSlot].lastTreat != -1) {
            sprites[87].setFrame(units[unitSlot].lastTreat);
            sprites[87].draw(g, (screenWidth >> 1) + targetIconX, yStart + targetIconY);
        }
        if (units[unitSlot].lastToy != -1) {
            sprites[87].setFrame(units[unitSlot].lastToy);
            sprites[87].draw(g, (screenWidth >> 1) + actionIconX, yStart + actionIconY);
        }
        yStart = screenHeight - 3 * sprites[72].getHeight() - rowGap * 2 - Strings.barHeight();
        int x = (screenWidth / 2) - (sprites[72].getWidth() / 2) - columnGap;
        drawGauge(g, units[unitSlot].morale * 100 / 100000, 8, x, yStart);
        
        x = (screenWidth / 2) + (sprites[72].getWidth() / 2) + columnGap;
        drawGauge(g, units[unitSlot].needs[0] * 100 / 100000, 0, x, yStart);
        
        yStart += (sprites[72].getHeight() + rowGap);
        x = (screenWidth / 2) - (sprites[72].getWidth() / 2) - columnGap;
        drawGauge(g, units[unitSlot].needs[3] * 100 / 100000, 3, x, yStart);
        
        x = (screenWidth / 2) +  (sprites[72].getWidth() / 2) + columnGap;
        drawGauge(g, units[unitSlot].needs[5] * 100 / 100000, 5, x, yStart);
        
        yStart += (sprites[72].getHeight() + rowGap);
        x = (screenWidth / 2) - (sprites[72].getWidth() / 2) - columnGap;
        drawGauge(g, units[unitSlot].needs[2] * 100 / 100000, 2, x, yStart);
        
        x = (screenWidth / 2) + (sprites[72].getWidth() / 2) + columnGap;
        drawGauge(g, units[unitSlot].needs[4] * 100 / 100000, 4, x, yStart);
    }

    private void drawGauge(Graphics g, int percent, int icon, int x, int y) {
        sprites[70].setFrame(icon);
        sprites[70].draw(g, x - (sprites[72].getWidth() / 2) - 2, y);
        sprites[72].setFrame(0);
        sprites[72].draw(g, x, y);
        short[] frameData = sprites[72].getFrameData();
        int dataOffset = sprites[72].getDataOffset();
        if (percent >= 80) {
            sprites[72].setFrame(1);
        } else if (percent > 30) {
            sprites[72].setFrame(2);
        } else {
            sprites[72].setFrame(3);
        }
        // clip the filled bar to the given percentage
        int clipX = x + frameData[dataOffset + 2];
        int clipY = y + frameData[dataOffset + 3];
        int clipWidth = frameData[dataOffset + 4] * percent / 100;
        int clipHeight = frameData[dataOffset + 5];
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        sprites[72].draw(g, x, y);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawBoard(Graphics g) {
        if (dialogOptions != null) {
            int iconSprite = 86;
            if (state == 22) {
                iconSprite = 88;
            }
            int slotWidth = sprites[67].getWidth() + 2;
            int slotHeight = sprites[67].getHeight() + 3;
            board.fillPanel(g, (screenWidth >> 1) - slotWidth * 3,
                    (screenHeight >> 1) - slotHeight, slotWidth * 6, (slotHeight << 1) + font.getHeight());
            Dialog.drawFrame(g, 
            		(screenWidth >> 1) - slotWidth * 3, (screenHeight >> 1) - slotHeight, slotWidth * 6, (slotHeight << 1) + font.getHeight());
            font.drawString(g, captions[dialogIndex], screenWidth >> 1, (screenHeight >> 1) + slotHeight, Graphics.TOP | Graphics.HCENTER);
            //draw arrows for left/right scrolling
            if (dialogOptions.length > 3) {
                sprites[64].setFrame(0);
        		sprites[64].draw(g, 
                		(screenWidth >> 1) - (slotWidth * 5 / 2) 
                		+ (sprites[64].getWidth() / 8),
                		screenHeight >> 1);
            }
            if (dialogOptions.length > 3) {
                sprites[64].setFrame(2);
                sprites[64].draw(g,  
                		(screenWidth >> 1) + (slotWidth * 5 / 2) 
                		- (sprites[64].getWidth() / 8),
                		screenHeight >> 1);
            }
            int[] shown = new int[3];
            int count = 0;
            //position of the selected option among the three shown
            int highlight = 1;
            
            if (dialogIndex == dialogOptions.length - 1) {
                highlight = 2;
            } else if (dialogIndex == 0) {
                highlight = 0;
            }
            
            int first = 0, last = 2;
            if (highlight == 1) {
            	first = dialogIndex - 1;
                last = dialogIndex + 1;
            } else if (highlight == 2) {
            	first = dialogIndex - 2;
            	last = dialogIndex;
            }
            for (int index = first; index <= last; index++) {
                shown[count] = dialogOptions[index];
                count++;
            }
            for (int i = 0; i < shown.length; i++) {
                if (sprites[67] != null && i == highlight) {
                    sprites[67].draw(g, (screenWidth >> 1) - (slotWidth * 3 / 2) + (slotWidth * 3 / 2 * i),
                            screenHeight >> 1);
                }
                sprites[iconSprite].setFrame(shown[i]);
                sprites[iconSprite].draw(g, (screenWidth >> 1) - (slotWidth * 3 / 2) + (slotWidth * 3 / 2 * i), screenHeight >> 1);
            }
        }
    }
    
    public final void enableCheats(){
        active = true;
    }
    
    public final void requestSoftKeyRefresh(){
        refreshPending = true;
    }
    
    /**
     * The name and flags are cleared before saveState writes the profile record.
     */
    public final void reset() {
        playerName = "";
        tutorialSeen = false;
        tutorialCompleted = false;
        saveState(false);
    }
    
    private void refreshLayout() {
        for (int i = 17; i < 28; i++) {
            if (units[i] != null) {
                units[i].setMode(0);
                units[i].task = -1;
                units[i].tile = units[i].homeTile;
                units[i].taskTimer = 0;
                units[i].update(1, 1, cellBlocked);
                units[i].posX = gridOriginX + units[units[i].partnerIndex].tile % gridColumns * cellStepX[0] + units[units[i].partnerIndex].tile / gridColumns * cellStepX[1];
                units[i].posY = gridOriginY + units[units[i].partnerIndex].tile % gridColumns * cellStepY[0] + units[units[i].partnerIndex].tile / gridColumns * cellStepY[1];
            }
        }
        buildGridBlocked(0, 0);
    }
}
