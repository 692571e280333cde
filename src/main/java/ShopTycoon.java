import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state, menus and rendering of the shop.
 */
public final class ShopTycoon {
	public int screen = -1;
	private int previousScreen = screen;
	public boolean hardwareC = false;
	public boolean savedFlag = false;
	public int[] upgradeLevels;
	private int tickCarry = 0;
	private int selectedUnit;
	public int selectedUnitId;
	public int stars = 0;
	public boolean[] enabled;
	public int selectedIndex = 0;
	private boolean inMenu = false;
	private int step;
	private int highlight = 1;
	public int timeLeft = 35000;
	public Dialog dialog;
	public String playerName = "";
	public int screenWidth;
	public int screenHeight;
	/** Queued tap types; -678912 marks an empty slot. */
	private int[] events;
	/** Queued tap keys, parallel to events. */
	private int[] keys;
	public boolean saveRequested;
	private boolean scrollUp;
	private boolean scrollDown;
	private boolean scrollLeft;
	private boolean scrollRight;
	private int pendingCount;
	public static byte[] mapData;
	public Sprite[] sprites;
	private boolean tutorialEnabled;
	public Image splashImage;
	private int introStep;
	private int mapMinX;
	private int mapTileW;
	private int mapTileH;
	private int mapMinY;
	private int mapMaxX;
	private int mapMaxY;
	private int mapMaxYTiles;
	private int offsetX;
	private int offsetY;
	private int unitScale;
	private int gridScale;
	private int pixelScale;
	private int cameraX;
	private int cameraY;
	private int viewX;
	private int viewY;
	public int difficulty = 0;
	public static int gridCols = 7;
	public static int gridRows = 6;
	public static int unitBaseX = 0;
	public static int unitBaseY = 0;
	public static int[] unitStepX = new int[2];
	public static int[] unitStepY = new int[2];
	/** grid occupancy bitmap */
	private boolean[] optpos = new boolean[gridCols * gridRows];
	public Creature[] units;
	private int[] drawOrder = new int[31];
	private boolean waitingInput;
	private boolean pausedFlag;
	private boolean busy;
	private boolean redraw;
	public Font font;
	public int frameTick;
	public int focusSlot;
	public int[] trainingCounts = new int[6];
	private int day = 1;
	private int servedCount;
	private int bossCount;
	private int hireCount;
	private int effectSeed;
	private int[] bonusSlots = new int[7];
	private int failCount;
	private int bonusCount;
	private int streak;
	public int cooldown = 0;
	private int progress = 0;
	private int pendingProgress;
	private int progressBonus;
	public int effectCost = 1900;
	public int level = 0;
	public int[] effectTimers = new int[12];
	public int[] effectPositions = new int[12];
	public int[] effectXs = new int[12];
	public int lastAction;
	public int money;
	public boolean notEnoughMoney;
	private int incomeQueued;
	private int debt;
	public ArcheryScene battle;
	private static int cycleIndex = 0;
	private static int[] unitIds;
	private static int unitCursor;
	public int cursor;
	private static int randomSeed = 0;
	private static int[] sinTable;
	public boolean roundActive;
	private int menuDuration = 250;
	private int splashTimer;
	private Intro intro;
	public String[] messageLines = { "" };
	public int messageTimer = 0;
	public int menuHeight;
	public int[] menuActions;
	public String[][] menuLines;
	public int menuIndex;
	public int lastMenuIndex;
	public int menuDelay;
	public int actionDelay;
	public int pendingScreen = -1;
	private boolean demoMode;
	public static boolean noInput = false;
	public static int hudShift = 0;

	public ShopTycoon(Font font) {
		this.font = font;
		this.tutorialEnabled = false;
		seedRandom();
		this.initScreen();
		this.redraw = false;
		initSinTable();
	}

	/**
	 * Advances the game by sec milliseconds in 20 ms steps. Time under 20 ms is carried into the
	 * next call, so update(7) three times runs one 20 ms step on the third call with 1 ms carried
	 * over. Returns 0, or a code from updateTimers: 1 for a pending key 9 release, 3 after a pause
	 * request, 4 when a full redraw is due.
	 */
	public final int update(int sec) {
		int n = sec + this.tickCarry;
		if (n < 20) {
			this.tickCarry = n;
			return 0;
		}
		// Long stalls are capped at 200 ms so a single update never moves timers, money or
		// progress by more than ten steps.
		if (n > 200) {
			n = 200;
		}
		// Only whole multiples of 20 are run. For n = 157 the remainder 17 is kept and 140 is
		// used.
		this.tickCarry = n % 20;
		n -= this.tickCarry;
		// The first updateTimers call (applyStep = true) applies queued money and progress and
		// drains the tap queue before the screen logic runs. The second call at the end only
		// reports the outcome flags.
		this.updateTimers(n, true);
		if (this.inMenu) {
			this.dialog.update(n);
		} else if (this.screen == -1) {
			this.loadGame(false);
			this.setScreen(0);
		} else if (this.screen == 7) {
			this.battle.update(n);
			// Battle mode 0 means the archery scene has finished. Its result is handled exactly
			// once, then the screen is switched away.
			if (this.battle.mode == 0) {
				this.battle.state = 0;
				if (this.roundActive) {
					++this.day;
					this.roundActive = false;
					// A perfect score earns 600. At least half
					// the shots earns 500, and anything less earns nothing.
					if (this.battle.score >= this.battle.shots) {
						this.addDebt(600);
					} else if (this.battle.score >= this.battle.shots * 50 / 100) {
						this.addDebt(500);
					}
					// Setting previousScreen to 5 makes the return below go to screen 5 after a
					// round-driven battle.
					this.previousScreen = 5;
					this.showMessage(Device.format2(Device.getText(84),
                            new String[]{ this.day + "" }));
				} else {
					this.applyBonus();
				}
				// Returns to the menu the battle was started from: 21 or 5, otherwise 6.
				// pendingScreen 118 puts the cursor back on the entry that started the battle.
				final int next = (this.previousScreen == 21) ? 21 : ((this.previousScreen == 5) ? 5 : 6);
				this.pendingScreen = 118;
				this.setScreen(next);
				this.battle.state = 0;
			}
		} else if (this.screen != 0 && this.screen != 34 && this.screen != 35) {
			if (this.screen == 15) {
				this.dialog.update(n);
			} else if (this.screen != 11 && this.screen != 13 && this.screen != 14 && this.screen != 19 && this.screen != 17) {
				if (this.screen == 36) {
					// Screen 36 loads sprites one per tick so the progress splash can advance.
					// introStep 0 allocates the array, steps 1 to 158 load sprite introStep-1, and
					// 159 ends loading. If sprites already exist from an earlier load, loading
					// jumps straight to 159.
					if (this.introStep == 0 && this.sprites != null) {
						this.introStep = 159;
					} else if (this.introStep == 0) {
						if (this.sprites == null) {
							this.sprites = new Sprite[158];
						}
						++this.introStep;
					} else if (this.introStep < 159) {
						this.loadSprite(this.introStep - 1);
						++this.introStep;
					} else if (this.introStep >= 159) {
						// Audio, level setup and the switch to the main menu happen only once all
						// 158 sprite slots have been tried.
						Device.setAudio(4);
						this.loadLevel();
						this.setScreen(5);
						this.redraw = true;
					}
				} else if (this.tutorialEnabled && (this.screen == 23 || this.screen == 25)) {
					if (this.screen == 25) {
						this.lastAction += n;
					}
					this.scrollMap(n);
				} else if (this.tutorialEnabled && this.screen == 26) {
					this.splashTimer -= n;
					if (this.splashTimer < 0) {
						// setScreen overwrites previousScreen, so it is saved and restored here.
						// Screen 27 then still knows the screen that opened the splash.
						final int previous = this.previousScreen;
						this.setScreen(27);
						this.previousScreen = previous;
					}
				} else if (this.tutorialEnabled && this.screen == 27) {
					final int[] result = this.dialog.update(n);
					if (result != null) {
						// The pair in result is taken as (option row, action id). 21 or 28 opens
						// the intro, and 5 drops the splash image and returns to the main menu.
						if ((result[0] == 0 && result[1] == 21) || result[0] == 1 && result[1] == 28) {
							this.setScreen(28);
						}
						if (result[0] == 0 && result[1] == 5) {
							this.splashImage = null;
							this.setScreen(5);
						}
					}
				} else if (this.tutorialEnabled && this.screen == 28) {
					if (this.intro == null) {
						this.intro = new Intro(this.splashImage);
					}
					if (this.intro.stage < 6) {
						this.intro.advance();
					}
				} else if (this.tutorialEnabled && this.screen == 29) {
					// Minigame.update returns 1 or 2 when it has finished. Only result 1 counts
					// toward bonusCount.
					final int result = Minigame.update(n);
					if (result == 1 || result == 2) {
						if (result == 1) {
							++this.bonusCount;
						}
						this.setScreen(27);
						this.redraw = true;
					}
				} else if (this.screen == 12) {
					this.followTarget(n);
				} else if (this.screen == 5 || this.screen == 6 || this.screen == 20 || this.screen == 21 || this.screen == 4) {
					this.advanceMenu(n);
				} else if (this.screen == 10 || this.screen == 24) {
					this.timeTick(n);
				}
			} else {
				this.dialog.update(n);
			}
		} else {
			this.dialog.update(n);
			// The repeated saveRequested test is the same as testing it once.
			if (this.screen == 0 && this.saveRequested) {
				this.setButtons();
				this.saveRequested = false;
			}
		}
		return this.updateTimers(n, false);
	}

	/**
	 * With applyStep true this applies per-step accounting and always returns 0. With applyStep
	 * false it reports one pending event in priority order: key release (1), pause (3), redraw
	 * (4).
	 */
	private int updateTimers(int n, boolean applyStep) {
		if (applyStep) {
			if (this.busy) {
				this.setButtons();
				this.busy = false;
			}
			if (this.pendingProgress > 0) {
				// The score is submitted once, at the step where progress first reaches 190000,
				// and not in demo mode. It is averaged over days played: for example a
				// progressBonus of 30 on day 3 submits 10.
				if (this.progress < 190000 && this.progress + this.pendingProgress >= 190000 && !this.demoMode
                        && !ShopScreen.featureEnabled) {
					ShopScreen.instance.submit(0, new int[]{ this.progressBonus / this.day }, null);
				}
				// Progress flows in at about 63333 units per 20000 ms, so 20 ms adds 63. Only what
				// is pending is ever applied.
				final int amount = Math.min(this.pendingProgress, n * 63333 / 20000);
				this.progress = Math.min(190000, this.progress + amount);
				// level steps up at each third of 190000, so 63334 gives 1 and 126667 gives 2. It
				// is capped at 2.
				this.level = Math.min(2, 3 * this.progress / 190000);
				this.pendingProgress -= amount;
			}
			if (this.incomeQueued > 0) {
				// Queued income and reserved spending both move about 1000 per 3000 ms, so 20 ms
				// moves 6. money can drop below zero only if debt grows after trySpend checked it.
				final int amount = Math.min(this.incomeQueued, n * 1000 / 3000);
				this.money += amount;
				this.incomeQueued -= amount;
			}
			if (this.debt > 0) {
				final int amount = Math.min(this.debt, n * 1000 / 3000);
				this.money -= amount;
				this.debt -= amount;
			}
			// Wraps below 999999. The blink and arrow animations use only small moduli of this
			// value.
			this.frameTick = (this.frameTick + n) % 999999;
			if (this.messageTimer > 0) {
				this.messageTimer -= n;
			}
			this.flushTaps();
			return 0;
		}
		if (this.waitingInput) {
			this.waitingInput = false;
			this.pausedFlag = false;
			return 1;
		}
		if (this.pausedFlag) {
			this.pausedFlag = false;
			this.waitingInput = false;
			// A pause request sends the game back to screen -1, so the next update reloads the
			// profile and opens the title screen.
			this.screen = -1;
			this.setButtons();
			return 3;
		}
		if (this.redraw) {
			this.redraw = false;
			return 4;
		}
		return 0;
	}

	/**
	 * Runs one step of world simulation: all 31 unit slots, sprite animations, the day timer, the
	 * end-of-round check and the floating effects.
	 */
	private void updateWorld(int n) {
		// During a round (screen 12) unit 28 is reactivated in the last 1000 ms of every 5000 ms
		// of timeLeft while it is idle.
		if (this.screen == 12 && this.timeLeft % 5000 > 4000 && !this.units[28].active) {
			this.units[28].activate();
		}
		for (int i = 0; i < 31; ++i) {
			// Units get a mode argument: 0 during a round, 1 on the round-summary screen,
			// otherwise the step length.
			int statStep = (this.screen == 12) ? 0 : ((this.screen == 13) ? 1 : n);
			// Unit.update returns the grid occupancy array that the next unit sees. Units claim
			// spots in index order.
			this.optpos = this.units[i].update(n, statStep, this.optpos);
			if (this.units[i].recoveryTimer > 0) {
				// recoveryTimer counts up from 1 once it has been started, and clears itself after
				// passing 100 ms.
				this.units[i].recoveryTimer += n;
				if (this.units[i].recoveryTimer > 100) {
					this.units[i].recoveryTimer = 0;
				}
			}
			// skip empty slots
			for (; i < 30 && this.units[i + 1] == null; ++i) {
			}
		}
		this.sortUnits();
		// These shared looping sprites are advanced once per step and rewound when they finish.
		final int[] loopingSprites = {67, 65, 68, 76, 77, 62, 75};
		for (int k = 0; k < loopingSprites.length; ++k) {
			if (this.sprites[loopingSprites[k]] != null) {
				this.sprites[loopingSprites[k]].update(n);
				if (this.sprites[loopingSprites[k]].isFinished()) {
					this.sprites[loopingSprites[k]].setFrame(0);
				}
			}
		}
		final boolean wasRunning = this.timeLeft >= 0;
		if (this.screen != 32 && this.screen != 25) {
			// The day clock runs 1.5 times real time, except on screens 32 and 25.
			this.timeLeft -= 3 * n / 2;
		}
		// Fires once when the clock first crosses zero. Once already negative, it fires again only
		// below -120000.
		if (this.timeLeft < 0 && wasRunning || this.timeLeft < -120000 && !wasRunning) {
			if (this.screen == 12 && wasRunning) {
				if (this.units[28].active) {
					// The round cannot end while unit 28 is still active. The clock is held at 1
					// until that unit finishes.
					this.timeLeft = 1;
				} else {
					// bonusSlots[0] is set to -1 after each round ends. A round with at least one
					// kind-3 serve and bonusSlots[6] equal to 1 extends the streak, and any other
					// scored round resets it.
					if (this.bonusSlots[0] > 0 && this.bonusSlots[6] == 1) {
						++this.streak;
					} else if (this.bonusSlots[0] != -1) {
						this.streak = 0;
					}
					this.bonusSlots[0] = -1;
					this.setScreen(13);
				}
			} else {
				this.showMessage(Device.getText(83));
				// Outside a round the time-up message is shown and the clock is parked at -1.
				// Because it is already negative, the next trigger waits until -120000.
				this.timeLeft = -1;
			}
		}
		// When unit 28 reaches action 8 during a round while the cooldown is under 1200, the serve
		// dialog (screen 14) opens.
		if (this.screen == 12 && this.cooldown < 1200) {
			this.focusSlot = 28;
			if (this.units[this.focusSlot] != null && this.units[this.focusSlot].active && this.units[this.focusSlot].action == 8) {
				this.setScreen(14);
			}
		}
		this.updateCooldowns(n);
		if (this.cooldown > 0) {
			this.cooldown -= n;
		}
	}

	/**
	 * Switches screens and builds the dialog or menu the new screen needs. It always records the
	 * old screen in previousScreen, so callers that must keep an earlier return target have to
	 * restore it afterward.
	 */
	private void setScreen(int newScreen) {
		if (this.tutorialEnabled) {
			this.scrollUp = false;
			this.scrollDown = false;
			this.scrollLeft = false;
			this.scrollRight = false;
		}
		this.previousScreen = this.screen;
		this.screen = newScreen;
		this.messageTimer = 0;
		// The battle scene draws its own frame, so entering or leaving it forces a full redraw.
		if (this.screen == 7 || this.previousScreen == 7) {
			this.redraw = true;
		}
		if (this.screen == 0) {
			this.dialog = new Dialog();
			this.dialog.init(0, 4, 3);
			this.dialog.addLabel(Device.getText(52), null, 1);
			// The title dialog offers "continue as name" when a profile exists, otherwise "new
			// game". Only one of the two options is ever added.
			if (this.playerName.length() > 0) {
				this.dialog.addOption(0, 0, Device.format2(Device.getText(53),
                        new String[]{ this.playerName }), null, 0);
			}
			if (this.playerName.length() == 0) {
				this.dialog.addOption(1, 0, Device.getText(54), null, 0);
			}
			this.dialog.setButtons(3);
			this.dialog.layout(this.screenWidth, this.screenHeight);
			// findOption(-1) is taken to select the first selectable option.
			this.dialog.setSelected(this.dialog.findOption(-1));
			this.dialog.update(1);
		} else if (this.tutorialEnabled && this.screen == 27) {
			this.dialog = new Dialog();
			this.dialog.init(0, 2, 2);
			this.dialog.addImage(null, this.splashImage, 1);
			// These getText calls discard their results and have no effect on the dialog.
			Device.getText(-2);
			Device.getText(-2);
			Device.getText(-2).length();
			Device.getText(-2).length();
			this.dialog.addOption(1, 0, Device.getText(-2), null, 28);
			this.dialog.addGap(21, 0);
			this.dialog.addGap(5, 1);
			this.dialog.setButtons(2);
			this.dialog.layout(this.screenWidth, this.screenHeight);
			this.dialog.update(1);
		} else if (this.tutorialEnabled && this.screen == 30) {
			this.showDialog(null, -2, null, null, -1, null, null, 4 * this.screenWidth / 5, 4 * this.screenHeight / 5, 4);
		} else if (this.tutorialEnabled && (this.screen == 29 || this.screen == 28)) {
			this.redraw = true;
		} else if (this.screen == 11) {
			this.showDialog(null, 80, null, null, -1, null, null, 4 * this.screenWidth / 5, 4 * this.screenHeight / 5, 4);
		} else if (this.screen == 14) {
			// The dialog names the unit matched to the focused customer. It is shown only when the
			// serve earns a positive bonus.
			final String knight = this.units[this.units[this.focusSlot].matchSlot].description;
			if (this.units[this.focusSlot].bonus > 0) {
				this.showDialog(null, 82, new String[]{ knight, this.units[this.focusSlot].bonus + "" }, null, -1, null, this.sprites[63], 4 * this.screenWidth / 5, 2 * this.screenHeight / 3, 4);
			}
		} else if (this.screen == 13) {
			// The summary text is formatted with "35", matching the 35000 ms that endRound resets
			// the day clock to.
			this.showDialog(null, 81, new String[]{ "35" }, null, -1, null, null, this.screenWidth, this.screenHeight, 3);
		} else if (this.screen == 33) {
			this.showDialog(null, 85, null, null, -1, null, null, this.screenWidth, this.screenHeight, 3);
		} else if (this.screen == 36 || this.screen == 37 || this.screen == 38) {
			this.introStep = 0;
			this.redraw = true;
		} else if (this.screen == 5 || this.screen == 6 || this.screen == 20 || this.screen == 21 || this.screen == 4) {
			this.menuIndex = 0;
			this.buildMenu();
		} else if (this.tutorialEnabled && this.screen == 26) {
			this.splashTimer = this.menuDuration;
		}
		this.setButtons();
	}

	/**
	 * Wraps text to the screen width less 2 px and shows it for 3000 ms. menuHeight reserves one
	 * line height plus 1 px per wrapped line, plus the soft-key bar.
	 */
	public final void showMessage(final String s) {
		this.messageLines = Dialog.wrap(s, this.font, this.screenWidth - 2);
		this.messageTimer = 3000;
		this.menuHeight = this.messageLines.length * (this.font.lineHeight()
                + 1) + Device.getBarHeight();
	}

	/**
	 * Moves the camera toward (targetX, targetY) in fixed-point units, limited per step and
	 * clamped to the map bounds. dt is the elapsed time in ms: unitScale * dt / 1200 horizontally
	 * and gridScale * dt / 1200 vertically. With unitScale 100000 and 20 ms that is about 1666
	 * per step.
	 */
	private void clampCamera(int targetX, int targetY, final int dt) {
		if (targetX < this.cameraX) {
			targetX = Math.max(targetX, this.cameraX - dt * this.unitScale / 1200);
		}
		if (targetX > this.cameraX) {
			targetX = Math.min(targetX, this.cameraX + dt * this.unitScale / 1200);
		}
		if (targetY < this.cameraY) {
			targetY = Math.max(targetY, this.cameraY - dt * this.gridScale / 1200);
		}
		if (targetY > this.cameraY) {
			targetY = Math.min(targetY, this.cameraY + dt * this.gridScale / 1200);
		}
		if (this.tutorialEnabled && this.screen == 23) {
			// The free-scroll screen (23) allows the full map width. Other screens keep the camera
			// a third of the screen inside the horizontal bounds.
			this.cameraX = Math.min(this.mapMaxY * this.pixelScale, Math.max(this.mapMaxX * this.pixelScale, targetX));
			this.cameraY = Math.min(this.mapMaxYTiles * this.pixelScale, Math.max((this.mapMinY - this.screenHeight / 4) * this.pixelScale, targetY));
		} else {
			this.cameraX = Math.min((this.mapMaxY - this.screenWidth / 3) * this.pixelScale, Math.max((this.mapMaxX + this.screenWidth / 3) * this.pixelScale, targetX));
			this.cameraY = Math.min((this.mapMaxYTiles - this.screenHeight / 3) * this.pixelScale, Math.max(this.mapMinY * this.pixelScale, targetY));
		}
		// viewX and viewY are the pixel top-left corner of the view, so the camera point sits at
		// screen center.
		this.viewX = this.cameraX / this.pixelScale - this.screenWidth / 2;
		this.viewY = this.cameraY / this.pixelScale - this.screenHeight / 2;
	}

	/**
	 * Queues a tap of type tapType for key. Taps are ignored during startup, sprite loading and
	 * while noInput is set.
	 */
	public final void queueTap(final int key, final int tapType) {
		if (this.screen != -1 && this.screen != 36 && !noInput && this.screen != 37 && this.screen != 38) {
			int i;
			// Takes the first free slot among the first four. When all four are full, i ends at 4
			// and the last slot is overwritten, so at most five taps are held.
			for (i = 0; i < 4; ++i) {
				if (this.events[i] == -678912) {
					break;
				}
			}
			this.events[i] = tapType;
			this.keys[i] = key;
		}
	}

	/**
	 * Allocates the five-slot queue on first use, then handles taps oldest first, shifting the
	 * queue down after each one.
	 */
	private void flushTaps() {
		if (this.events == null) {
			this.events = new int[5];
			this.keys = new int[5];
			for (int i = 0; i < 5; ++i) {
				this.events[i] = -678912;
				this.keys[i] = -678912;
			}
		}
		while (this.events[0] != -678912) {
			this.handleKey(this.keys[0], this.events[0]);
			for (int i = 0; i < 4; ++i) {
				this.events[i] = this.events[i + 1];
				this.keys[i] = this.keys[i + 1];
			}
			this.events[4] = -678912;
			this.keys[4] = -678912;
		}
	}

	/**
	 * tapType is the tap type: 0 press, 1 release, 3 soft-key/command. key is the raw key, and
	 * action is its mapped game action.
	 */
	private void handleKey(final int key, final int tapType) {
		final int action = Device.getAction(key);
		if (tapType == 3 && key == 9) {
			this.waitingInput = true;
		}
		if (this.screen == 7) {
			this.battle.handleKey(key, tapType);
		} else if (this.screen == 10 || this.screen == 24) {
			if (tapType == 0 && action == 54) {
				// Left/right (52/54) cycle through unitIds with wraparound. unitIds must be
				// non-null here, though it is null when no unit is active.
				++unitCursor;
				if (unitIds.length == unitCursor) {
					unitCursor = 0;
				}
			} else if (tapType == 0 && action == 52) {
				--unitCursor;
				if (unitCursor < 0) {
					unitCursor = unitIds.length - 1;
				}
			} else if (tapType == 3 && key == 5) {
				if (this.previousScreen == 6) {
					if (unitIds != null) {
						// Going back to the unit menu (6) selects the chosen unit's partner. The
						// other return path (21) selects the unit itself.
						this.selectedUnit = this.units[unitIds[unitCursor]].partnerIndex;
					}
				} else if (this.previousScreen == 21) {
					this.selectedUnitId = unitIds[unitCursor];
				}
				this.pendingScreen = 121;
				this.setScreen(this.previousScreen);
			} else if (this.tutorialEnabled && this.upgradeLevels[13] != 0 && ((tapType == 3 && key == 6785) || (this.screen == 10 && tapType == 0 && action == 53))) {
				final int previousScreen = this.previousScreen;
				this.setScreen(24);
				this.previousScreen = previousScreen;
			}
		} else if (this.screen == 15) {
			if (tapType == 3 && key == 5) {
				this.setScreen(4);
			} else {
				this.dialog.handleKey(key, tapType);
			}
		} else if (this.tutorialEnabled && this.screen == 29) {
			Minigame.handleKey(key, tapType);
		} else if (this.screen == 0) {
			if (tapType == 3 && key == 5) {
				this.pausedFlag = true;
			} else if ((tapType == 0 && action == 53) || (tapType == 3 && key == 0)) {
				// Assigns the selected title option to pendingCount. Option 0 (continue) makes
				// loadLevel restore the full save. Anything else starts a fresh game under a
				// default name.
				if ((this.pendingCount = this.dialog.selectedOption) == 0) {
					this.setScreen(36);
				} else {
					this.playerName = Device.getText(55);
					this.setScreen(36);
				}
			} else {
				this.dialog.handleKey(key, tapType);
				// Dialog navigation on the title screen sets saveRequested, so the next update
				// refreshes the soft keys.
				this.saveRequested = true;
			}
		} else if (this.tutorialEnabled && this.screen == 30) {
			if (tapType == 3 && key == 2) {
				this.setScreen(25);
			} else if (tapType == 0 && action == 53) {
				this.setScreen(25);
			} else if (tapType == 3 && key == 7) {
				this.setScreen(32);
			} else {
				this.dialog.handleKey(key, tapType);
			}
		} else if (this.tutorialEnabled && this.screen == 27) {
			this.dialog.handleKey(key, tapType);
		} else if (this.screen == 14) {
			if ((tapType == 3 && key == 2) || (tapType == 0 && action == 53)) {
				this.setScreen(12);
				// Accepting the serve: the reward effect is spawned at the customer's screen
				// position, raised above two stacked icon sprites. The bonus is credited and the
				// matched unit is reset.
				this.units[this.focusSlot].announce(10, true);
				final int unitX = this.units[this.focusSlot].getX(this.pixelScale);
				final int unitY = this.units[this.focusSlot].getY(this.pixelScale);
				this.queueEffect(unitX, unitY - this.viewY - this.sprites[50].height() - this.sprites[56].height(), this.units[this.focusSlot].bonusRate);
				this.addDebt(this.units[this.focusSlot].bonus);
				this.units[this.units[this.focusSlot].matchSlot].reset();
				if (this.units[this.focusSlot].bonus <= 0) {
					++this.failCount;
				} else {
					++this.servedCount;
					// kind 3 maps to bonusSlots[0]. bonusSlots[6] counts how many kinds were
					// served for the first time this round.
					final int kindIndex = this.units[this.focusSlot].kind - 3;
					if (kindIndex == 0) {
						++this.bossCount;
					}
					++this.bonusSlots[kindIndex];
					if (this.bonusSlots[kindIndex] == 1) {
						++this.bonusSlots[6];
					}
				}
			} else if (tapType == 3 && key == 7) {
				this.setScreen(12);
				this.units[this.focusSlot].announce(7, true);
			} else {
				this.dialog.handleKey(key, tapType);
			}
		} else if (this.screen == 11) {
			if ((tapType == 3 && key == 2) || (tapType == 0 && action == 53)) {
				this.setScreen(12);
				this.startRound();
			} else if (tapType == 3 && key == 7) {
				this.pendingScreen = 8;
				this.setScreen(5);
				// Declining the round returns to the main menu with the clock at -1 and the cursor
				// on the round entry (8).
				this.timeLeft = -1;
			} else {
				this.dialog.handleKey(key, tapType);
			}
		} else if (this.screen == 33) {
			if ((tapType == 3 && key == 1) || (tapType == 0 && action == 53)) {
				this.roundActive = true;
				this.setScreen(7);
				// The forced battle picks one of units 17, 18 or 19 at random.
				this.selectedUnitId = 17 + nextRandom(3);
				this.battle.startMode(0);
			}
		} else if (this.screen == 13) {
			if ((tapType == 3 && key == 1) || (tapType == 0 && action == 53)) {
				this.endRound();
				if (!this.inMenu) {
					// The player goes to the menu when money >= 500, or when money is 100 to 499
					// and no unit is owned. With a unit and under 500, or with no unit and under
					// 100, the forced battle (33) opens.
					if ((this.money >= 100 || this.countUnits(999) <= 0)
							&& (this.money >= 500 || this.countUnits(999) != 0)) {
						this.setScreen(5);
					} else {
						this.setScreen(33);
					}
				} else if (this.step == 7) {
					this.setScreen(5);
				}
			} else {
				this.dialog.handleKey(key, tapType);
			}
		} else if (this.tutorialEnabled && (this.screen == 23 || this.screen == 25)) {
			if (tapType == 0) {
				if (action == 52) {
					this.scrollLeft = true;
					this.scrollRight = false;
				} else if (action == 54) {
					this.scrollRight = true;
					this.scrollLeft = false;
				}
				if (action == 50) {
					this.scrollUp = true;
					this.scrollDown = false;
				} else if (action == 56) {
					this.scrollUp = false;
					this.scrollDown = true;
				}
			} else if (tapType == 1) {
				if (action == 52) {
					this.scrollLeft = false;
				}
				if (action == 54) {
					this.scrollRight = false;
				}
				if (action == 50) {
					this.scrollUp = false;
				}
				if (action == 56) {
					this.scrollDown = false;
				}
			} else if (tapType == 3) {
				if (key == 5) {
					this.splashImage = null;
					if (this.screen == 23) {
						this.setScreen(4);
					} else if (this.screen == 25) {
						this.setScreen(5);
					}
				}
			}
		} else if (this.screen == 5 || this.screen == 6 || this.screen == 20 || this.screen == 21 || this.screen == 4) {
			this.handleCommand(tapType, action, key);
		}
	}

	/**
	 * Runs menu navigation and purchases for screens 4, 5, 6, 20 and 21. Input is ignored while
	 * actionDelay runs.
	 */
	private void handleCommand(final int tapType, final int action, final int key) {
		if (this.actionDelay > 0) {
			return;
		}
		if (tapType == 0 || tapType == 3) {
			if (action == 54 || action == 52) {
				final int direction = (action == 54) ? 1 : -1;
				this.lastMenuIndex = this.menuIndex;
				// Steps with wraparound and skips -1 entries. buildMenu removes every -1 entry, so
				// this loop ends.
				this.menuIndex = (this.menuIndex + direction + this.menuActions.length) % this.menuActions.length;
				while (this.menuActions[this.menuIndex] == -1) {
					this.menuIndex = (this.menuIndex + direction
                            + this.menuActions.length) % this.menuActions.length;
				}
				if (this.screen == 20) {
					this.selectedUnitId = this.menuActions[this.menuIndex];
				}
				if (this.menuIndex != this.lastMenuIndex) {
					// Unit menus hold the new entry longer (1000 ms against 500) before the camera
					// settles on it.
					this.menuDelay = ((this.screen == 6 || this.screen == 21) ? 1000 : 500);
				}
				return;
			} else if ((tapType == 0 && action == 56) || (tapType == 3 && key == 6788)) {
				if (this.screen == 6) {
					this.pendingScreen = this.selectedUnit;
					this.setScreen(5);
				} else if (this.screen == 20) {
					this.selectedUnitId = this.menuActions[this.menuIndex];
					this.pendingScreen = 124;
					this.setScreen(5);
				} else if (this.screen == 21) {
					this.pendingScreen = this.selectedUnitId;
					this.setScreen(20);
				} else if (this.screen == 4) {
					this.pendingScreen = 9;
					this.setScreen(5);
				}
				return;
			} else {
				// In demo mode, keys 49, 51, 55 and 57 grant progress, income or unlocks without
				// spending.
				if (this.demoMode && key == 49) {
					this.addProgress(6333);
					return;
				}
				if (this.demoMode && key == 51) {
					this.addDebt(1000);
					return;
				}
				if (this.demoMode && key == 55) {
					this.unlockAll(true);
					return;
				}
				if (this.demoMode && key == 57) {
					this.unlockAll(false);
					return;
				}
				if ((tapType == 0 && action == 53) || (tapType == 3 && key == 6789)) {
					// Cleared first so that each purchase below can set it through trySpend and
					// show one message.
					this.notEnoughMoney = false;
					if (this.menuActions[this.menuIndex] == 8) {
						// The round starts only after the day clock has run out. Otherwise the
						// remaining whole seconds are shown, with a minimum of 1.
						if (this.timeLeft > 0) {
							this.showMessage(Device.format2(
                                    Device.getText(75),
                                    new String[]{
                                            Math.max(1,
                                                    this.timeLeft / 1000) + ""}));
							this.pendingScreen = 8;
						} else {
							this.setScreen(11);
						}
					} else if (this.menuActions[this.menuIndex] >= 11
							&& this.menuActions[this.menuIndex] < 17) {
						this.selectedUnit = this.menuActions[this.menuIndex];
						this.setScreen(6);
					} else if (this.menuActions[this.menuIndex] == 122) {
						// 122 is the appended back entry. It acts the same as pressing down
						// (action 56).
						this.handleKey(56, 0);
						return;
					} else if (this.tutorialEnabled
							&& this.menuActions[this.menuIndex] == 120) {
						if (this.screen == 21) {
							this.enterUnitList(this.screen);
							this.setScreen(24);
						} else {
							this.setScreen(23);
							if (this.upgradeLevels[8] == 0) {
								this.showDialog(null, -2, null, null, -1, null,
										null, 4 * this.screenWidth / 5,
										4 * this.screenHeight / 5, 4);
								this.inMenu = true;
								this.upgradeLevels[8] = 1;
								this.step = 3;
								this.setButtons();
							}
						}
					} else if (this.menuActions[this.menuIndex] >= 103
							&& this.menuActions[this.menuIndex] <= 109) {
						final int e = this.menuActions[this.menuIndex]
								- 103;
						if (!this.units[10 + e].active) {
							if (this.trySpend(ShopConfig.buildPrices[e])) {
								this.units[10 + e].active = true;
							}
						} else if (this.trySpend(
								ShopConfig.upgradePrices[e])) {
							++this.units[10 + e].elapsed;
							this.pendingScreen = 109 + e;
						}
						// After a successful buy the spot grid is reloaded, because the sprite
						// index frame + elapsed may have changed.
						if (!this.notEnoughMoney) {
							this.resetSpotGrid();
							this.units[10 + e].recoveryTimer = 1;
							this.pendingScreen = 10 + e;
						}
					} else if (this.menuActions[this.menuIndex] == 9) {
						this.setScreen(4);
					} else if (this.menuActions[this.menuIndex] == 102) {
						this.setScreen(15);
					} else if (this.menuActions[this.menuIndex] >= 110
							&& this.menuActions[this.menuIndex] <= 115) {
						final int tier = this.menuActions[this.menuIndex] - 110;
						int slot;
						// find a free slot of the wanted tier
						for (slot = 17; slot < 27 && (this.units[slot] == null || this.units[slot].tier - 3 != tier || this.units[slot].active); ++slot) {
						}
						if (slot < 27 && this.trySpend(
								ShopConfig.petPrices[tier])) {
							this.selectedUnitId = slot;
							this.units[slot].active = true;
							this.units[slot].recoveryTimer = 1;
							this.units[slot].description = this.units[slot].name;
							this.pendingScreen = 11 + tier;
						}
					} else if (this.menuActions[this.menuIndex] == 116) {
						final int selectedUnit = this.selectedUnit;
						if (this.trySpend(
								ShopConfig.feedPrices[selectedUnit - 11])) {
							for (int slot = 17; slot <= 27; ++slot) {
								if (this.units[slot] != null
										&& this.units[slot].active && this.units[slot].partnerIndex == selectedUnit) {
									// Stats run 0 to 100000. Each purchase adds 33333 to stat 0 up
									// to 99999. A unit already at 95000 or more gets a message,
									// and the charge is taken back out of debt.
									if (this.units[slot].stats[0] < 95000) {
										this.units[slot].stats[0] = Math.min(99999,
                                                this.units[slot].stats[0] + 33333);
										this.units[slot].cooldown = 500;
									} else {
										this.showMessage(Device.getText(76));
										this.debt = Math.max(0, this.debt - ShopConfig.feedPrices[selectedUnit - 11]);
									}
								}
							}
						}
					} else if (this.menuActions[this.menuIndex] == 117) {
						if (this.screen == 6
								&& this.trySpend(
										ShopConfig.cleanPrices[this.selectedUnit - 11])) {
							// Stat 5 is refilled to 100000 only when the building or one of its
							// units is below its threshold. Otherwise the cost is refunded from
							// debt.
							int alreadyFull = 1;
							if (this.units[this.selectedUnit].stats[5] < 99990) {
								alreadyFull = 0;
							}
							for (int slot = 17; slot <= 27; ++slot) {
								if (this.units[slot] != null
										&& this.units[slot].active && this.units[slot].partnerIndex == this.selectedUnit && this.units[slot].stats[5] < 83333) {
									alreadyFull = 0;
								}
							}
							if (alreadyFull != 0) {
								this.showMessage(Device.getText(77));
								this.debt = Math.max(0,
                                        this.debt - ShopConfig.cleanPrices[this.selectedUnit - 11]);
							} else {
								this.units[this.selectedUnit].stats[5] = 100000;
								this.units[this.selectedUnit].cryTimer = 1;
								for (int slot = 17; slot <= 27; ++slot) {
									if (this.units[slot] != null
											&& this.units[slot].active && this.units[slot].partnerIndex == this.selectedUnit) {
										this.units[slot].stats[5] = 100000;
										this.units[slot].cooldown = 500;
									}
								}
							}
						}
					} else if (this.menuActions[this.menuIndex] == 118) {
						cycleIndex = 0;
						this.selectUnit();
						this.hireUnit();
					} else if (this.menuActions[this.menuIndex] == 119) {
						int unitSlot = 0;
						if (this.screen == 6) {
							for (int slot = 17; slot <= 27; ++slot) {
								if (this.units[slot] != null
										&& this.units[slot].active && this.units[slot].partnerIndex == this.selectedUnit) {
									unitSlot = slot;
								}
							}
						}
						// unitSlot stays 0 outside screen 6, so unit 0's stats are the ones checked
						// and raised then.
						if (this.units[unitSlot].stats[2] > 90000) {
							this.showMessage(Device.getText(86));
						} else if (this.trySpend(50)) {
							this.units[unitSlot].cooldown = 500;
							this.units[unitSlot].stats[2] = Math.min(100000,
                                    this.units[unitSlot].stats[2] + 33333);
						}
					} else if (this.menuActions[this.menuIndex] == 121) {
						this.enterUnitList(this.screen);
						this.setScreen(10);
					}
					// A failed purchase keeps the current menu and only shows the message.
					if (this.notEnoughMoney) {
						this.showMessage(Device.getText(74));
						return;
					}
					this.buildMenu();
				}
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Builds parallel arrays of text and action ids for the current menu screen. -1 entries are
	 * then dropped, unit menus get a back entry (122), and the cursor moves to pendingScreen if
	 * that id is listed.
	 */
	private void buildMenu() {
		this.menuDelay = 0;
		String[] labels = null;
		// Languages whose price label is longer than 3 characters get a space between item and
		// price.
		final String gap = (Device.getText(72).length() > 3) ? " " : "";
		if (this.screen == 5) {
			labels = new String[]{
					this.units[11].active ? Device.getText(59)
							: (Device.getText(61) + gap + Device.format2(
									Device.getText(71),
									new String[]{"300"})),
					Device.getText(-2), Device.getText(58),
					this.units[12].active ? Device.getText(60)
							: (Device.getText(62) + gap + Device.format2(
									Device.getText(71),
									new String[]{"200"})),
					"", "", "", Device.getText(-2), "",
					"", Device.getText(-2),
					(!this.tutorialEnabled) ? ""
							: Device.getText(-2)};
			this.menuActions = new int[]{this.units[11].active ? 11 : 104,
					-1, 8, this.units[12].active ? 12 : 105, -1, -1, -1,
					(this.difficulty >= 1) ? 9 : -1, -1, -1, -1, -1};
		} else if (this.screen == 6) {
			final int[] textIds = {67, 68, -2, -2, -2, -2};
			labels = new String[]{
					Device.getText(65)
							+ gap
							+ Device.format2(Device.getText(71),
									new String[]{ShopConfig.feedPrices[this.selectedUnit - 11] + ""}),
					Device.getText(66)
							+ gap
							+ Device.format2(Device.getText(71),
									new String[]{ShopConfig.cleanPrices[this.selectedUnit - 11] + ""}),
					Device.getText(textIds[this.selectedUnit - 11]),
					Device.getText(69) + gap + Device.format2(Device.getText(71), new String[]{"50"}),
					Device.getText(70),
					Device.getText(this.upgradeOption(this.selectedUnit, 2))
							+ gap
							+ Device.format2(Device.getText(71),
									new String[]{ShopConfig.petPrices[this.selectedUnit - 11] + ""}),
					""};
			this.menuActions = new int[]{(this.countUnits(this.selectedUnit) > 0) ? 116 : -1, (this.countUnits(this.selectedUnit) > 0) ? 117 : -1, (this.countUnits(this.selectedUnit) > 0) ? 118 : -1, (this.countUnits(this.selectedUnit) > 0) ? 119 : -1, (this.countUnits(this.selectedUnit) > 0) ? 121 : -1, this.upgradeOption(this.selectedUnit, 0), -1};
		} else if (this.screen == 4) {
			labels = new String[]{"", "", this.tutorialEnabled ? Device.getText(-2) : ""};
			this.menuActions = new int[]{-1, -1, this.tutorialEnabled ? 120 : -1};
		} else if (this.screen == 21) {
			final int tierIndex = this.units[this.selectedUnitId].tier - 3;
			labels = new String[]{Device.getText((new int[]{67, 68})[tierIndex]), (Device.getText(69) + gap + Device.format2(Device.getText(71), new String[]{"50"})), (Device.format2(Device.getText(-2), new String[]{this.units[this.selectedUnitId].description}) + gap + Device.format2(Device.getText(71), new String[]{ShopConfig.feedPrices[tierIndex] + ""})), (Device.format2(Device.getText(-2), new String[]{this.units[this.selectedUnitId].description}) + gap + Device.format2(Device.getText(71), new String[]{ShopConfig.washPrices[tierIndex] + ""})), Device.getText(70), Device.getText(-2)};
			this.menuActions = new int[]{118, 119, 116, 117, 121, this.tutorialEnabled ? 120 : -1};
		} else {
			if (this.screen != 20) {
				return;
			}
			labels = new String[]{this.units[17].description, "", "", this.units[20].description, "", "", "", "", "", "", ""};
			this.menuActions = new int[]{this.units[17].active ? 17 : -1, -1, -1, this.units[20].active ? 20 : -1, -1, -1, -1, -1, -1, -1, -1};
		}
		this.setButtons();
		// drop the unavailable entries
		for (int i = 0; i < this.menuActions.length; ++i) {
			if (this.menuActions[i] == -1) {
				final String[] newLabels = new String[labels.length - 1];
				final int[] newActions = new int[this.menuActions.length - 1];
				for (int j = 0; j < i; ++j) {
					newLabels[j] = labels[j];
					newActions[j] = this.menuActions[j];
				}
				for (int j = i; j < newActions.length; ++j) {
					newLabels[j] = labels[j + 1];
					newActions[j] = this.menuActions[j + 1];
				}
				labels = newLabels;
				this.menuActions = newActions;
				if (this.menuIndex == i) {
					this.menuIndex = 0;
				} else if (this.menuIndex > i) {
					--this.menuIndex;
				}
				--i;
			}
		}
		if (this.screen == 6 || this.screen == 21 || this.screen == 4) {
			final String[] newLabels = new String[labels.length + 1];
			final int[] newActions = new int[this.menuActions.length + 1];
			for (int k = 0; k < this.menuActions.length; ++k) {
				newLabels[k] = labels[k];
				newActions[k] = this.menuActions[k];
			}
			newLabels[newLabels.length - 1] = Device.getText(78);
			newActions[newActions.length - 1] = 122;
			labels = newLabels;
			this.menuActions = newActions;
		}
		// pendingScreen acts as a one-shot "focus this action id" request. The last matching entry
		// wins, and the request is then cleared.
		if (this.pendingScreen != -1) {
			for (int l = 0; l < this.menuActions.length; ++l) {
				if (this.pendingScreen == this.menuActions[l]) {
					this.menuIndex = l;
				}
			}
			this.pendingScreen = -1;
		}
		this.lastMenuIndex = -1;
		this.menuLines = new String[labels.length][];
		for (int i = 0; i < labels.length; ++i) {
			this.menuLines[i] = Dialog.wrap(labels[i], this.font, 2 * this.screenWidth / 3);
		}
	}

	/**
	 * For the given building, returns the hire option: which 0 asks for the action id (110 to
	 * 115), 1 for 0, and 2 for a text id. It returns -1 when no hire is allowed, either because
	 * the building's owned units exceed its upgrade count or the unit is already active.
	 */
	private int upgradeOption(final int building, final int which) {
		int result = -1;
		if (building == 11 && this.countUnits(building) <= this.units[11].elapsed) {
			if (which == 0) {
				result = 110;
			} else if (which == 1) {
				result = 0;
			} else if (which == 2) {
				result = 63;
			}
		}
		if (building == 12 && this.countUnits(building) <= this.units[12].elapsed) {
			if (which == 0) {
				result = 111;
			} else if (which == 1) {
				result = 0;
			} else if (which == 2) {
				result = 64;
			}
		}
		if (building == 16 && this.countUnits(building) <= this.units[16].elapsed) {
			if (which == 0) {
				result = 115;
			} else if (which == 1) {
				result = 0;
			} else if (which == 2) {
				result = -2;
			}
		}
		if (building == 14 && !this.units[24].active) {
			if (which == 0) {
				result = 113;
			} else if (which == 1) {
				result = 0;
			} else if (which == 2) {
				result = -2;
			}
		}
		if (building == 13 && !this.units[23].active) {
			if (which == 0) {
				result = 112;
			} else if (which == 1) {
				result = 0;
			} else if (which == 2) {
				result = -2;
			}
		}
		if (building == 15 && !this.units[25].active) {
			if (which == 0) {
				result = 114;
			} else if (which == 1) {
				result = 0;
			} else if (which == 2) {
				result = -2;
			}
		}
		return result;
	}

	/**
	 * Counts active units in the two sellable slots: 17 for building 11 and 20 for building 12.
	 * 999 counts both.
	 */
	private int countUnits(final int building) {
		int count = 0;
		if (building == 11 || building == 999) {
			count += (this.units[17].active ? 1 : 0);
		}
		if (building == 12 || building == 999) {
			count += (this.units[20].active ? 1 : 0);
		}
		return count;
	}

	/**
	 * On menu screens the camera follows the entry in focus, a building or a unit. Actions 120 and
	 * 124 frame the map center. Other entries leave the camera where it is.
	 */
	private void advanceMenu(final int n) {
		int targetX = 0;
		int targetY = 0;
		if (this.screen == 5) {
			if (this.menuActions[this.menuIndex] < 31) {
				// The getX and getY results are pixel positions. Multiplying by pixelScale
				// gives fixed-point camera units.
				targetX = this.units[this.menuActions[this.menuIndex]].getX(this.pixelScale) * this.pixelScale;
				targetY = this.units[this.menuActions[this.menuIndex]].getY(this.pixelScale) * this.pixelScale;
			} else if (this.menuActions[this.menuIndex] >= 103 && this.menuActions[this.menuIndex] <= 109) {
				final int slot = 10 + this.menuActions[this.menuIndex] - 103;
				targetX = this.units[slot].getX(this.pixelScale) * this.pixelScale;
				targetY = this.units[slot].getY(this.pixelScale) * this.pixelScale;
			} else if (this.menuActions[this.menuIndex] != 120 && this.menuActions[this.menuIndex] != 124) {
				targetX = this.cameraX;
				targetY = this.cameraY;
			} else {
				targetX = (this.mapMaxX + this.mapMaxY) * this.pixelScale / 2;
				targetY = 30 * (this.mapMinY + this.mapMaxYTiles) * this.pixelScale / 100;
			}
		} else if (this.screen == 6) {
			targetX = this.units[this.selectedUnit].getX(this.pixelScale) * this.pixelScale;
			targetY = this.units[this.selectedUnit].getY(this.pixelScale) * this.pixelScale;
		} else if (this.screen == 4) {
			targetX = this.units[9].getX(this.pixelScale) * this.pixelScale;
			targetY = this.units[9].getY(this.pixelScale) * this.pixelScale;
		}
		this.updateWorld(n);
		this.clampCamera(targetX, targetY, n);
		this.menuDelay = Math.max(0, this.menuDelay - n);
		// When actionDelay reaches 0, the soft keys are re-enabled and the current entry is held
		// for 1000 ms.
		if (this.actionDelay > 0) {
			this.actionDelay = Math.max(0, this.actionDelay - n);
			if (this.actionDelay == 0) {
				this.lastMenuIndex = this.menuIndex;
				this.menuDelay = 1000;
				this.setButtons();
			}
		}
	}

	private void scrollMap(final int n) {
		int targetX = this.cameraX;
		int targetY = this.cameraY;
		if (this.scrollLeft) {
			// Free scrolling moves 15 fixed-point units per ms on each axis. clampCamera then
			// limits the speed and the bounds.
			targetX -= n * 15;
		} else if (this.scrollRight) {
			targetX += n * 15;
		}
		if (this.scrollUp) {
			targetY -= n * 15;
		} else if (this.scrollDown) {
			targetY += n * 15;
		}
		this.clampCamera(targetX, targetY, n);
		this.updateWorld(n);
	}

	private void followTarget(final int n) {
		this.updateWorld(n);
		this.focusSlot = 28;
		// During the first seconds of a round the camera frames unit 8. After that it follows unit
		// 28, a little above its position, while it has a position (getX not -1).
		if (this.timeLeft > 30000 + this.difficulty * 10000) {
			this.clampCamera(this.units[8].getX(this.pixelScale) * this.pixelScale, this.units[8].getY(this.pixelScale) * this.pixelScale, 1000);
			return;
		}
		if (this.units[this.focusSlot].getX(this.pixelScale) != -1) {
			this.clampCamera(this.units[this.focusSlot].getX(this.pixelScale) * this.pixelScale, this.units[this.focusSlot].getY(this.pixelScale) * this.pixelScale - this.gridScale / 20, n);
		}
	}

	private void timeTick(final int n) {
		// The tutorial popup fires once, on the step where cursor crosses 2000 ms, and only when
		// the shown unit's counter is positive.
		if (this.tutorialEnabled && this.upgradeLevels[13] == 0 && this.units[unitIds[unitCursor]].counter > 0 && this.cursor < 2000 && this.cursor + n >= 2000) {
			this.showDialog(null, -2, null, null, -1, null, null, 4
					* this.screenWidth / 5, 4 * this.screenHeight / 5, 4);
			this.inMenu = true;
			this.upgradeLevels[13] = 1;
			this.step = 8;
			this.setButtons();
		}
		this.cursor += n;
	}

	/**
	 * Collects up to three active units of tier 3 or more that belong to selectedUnit, and picks
	 * the one at cycleIndex. A fourth match would overflow the array.
	 */
	private void selectUnit() {
		final int[] matches = new int[3];
		int count = 0;
		for (int i = 0; i < this.units.length; ++i) {
			if (this.units[i] != null && this.units[i].partnerIndex == this.selectedUnit && this.units[i].tier >= 3 && this.units[i].active) {
				matches[count] = i;
				count++;
			}
		}
		if (this.screen != 21) {
			this.selectedUnitId = matches[cycleIndex];
		}
	}

	/**
	 * Draw-order pass over slots 9 to 30: it swaps neighbours by depth (level first, then y) and
	 * moves null slots to the end. After a swap it steps back so the moved unit is compared again.
	 */
	private void sortUnits() {
		for (int i = 9; i < 30; ++i) {
			if (this.units[this.drawOrder[i]] != null && this.units[this.drawOrder[i + 1]] != null) {
				// A unit in state 0 is ordered by its partner's y position instead of its own.
				if ((this.units[this.drawOrder[i]].state == 0 ? this.units[this.units[this.drawOrder[i]].partnerIndex].getY(this.pixelScale) : this.units[this.drawOrder[i]].getY(this.pixelScale)) > (this.units[this.drawOrder[i + 1]].state == 0 ? this.units[this.units[this.drawOrder[i + 1]].partnerIndex].getY(this.pixelScale) : this.units[this.drawOrder[i + 1]].getY(this.pixelScale)) && this.units[this.drawOrder[i]].level >= this.units[this.drawOrder[i + 1]].level || this.units[this.drawOrder[i]].level > this.units[this.drawOrder[i + 1]].level) {
					final int swapped = this.drawOrder[i];
					this.drawOrder[i] = this.drawOrder[i + 1];
					this.drawOrder[i + 1] = swapped;
					i = Math.max(9, i - 2);
				}
			} else if (this.units[this.drawOrder[i + 1]] == null && this.units[this.drawOrder[i]] != null) {
				final int swapped = this.drawOrder[i];
				this.drawOrder[i] = this.drawOrder[i + 1];
				this.drawOrder[i + 1] = swapped;
				i = Math.max(9, i - 2);
			}
		}
	}

	private void applyBonus() {
		final int[] stats = this.units[this.selectedUnitId].stats;
		// Battle accuracy raises stat 4: a perfect score adds 70000, half adds 35000, capped at
		// 100000. Every battle also costs 20000 of stat 3, floored at 0. shots must be non-zero.
		stats[4] = (int) (stats[4] + this.battle.score * 70000L / this.battle.shots);
		this.units[this.selectedUnitId].stats[4] = Math.min(100000, this.units[this.selectedUnitId].stats[4]);
		this.units[this.selectedUnitId].stats[3] -= 20000;
		this.units[this.selectedUnitId].stats[3] = Math.max(0, this.units[this.selectedUnitId].stats[3]);
	}

	/**
	 * Builds a two-option dialog from text ids textId and textId2, each formatted with its own
	 * arguments (null means none), sized width by height with button set buttonSet.
	 */
	private void showDialog(final String label, final int textId, String[] args, final Sprite sprite, final int textId2, String[] args2, final Sprite sprite2, final int width, final int height, final int buttonSet) {
		this.dialog = new Dialog();
		this.dialog.init(1, 2, 3);
		if (args == null) {
			args = new String[0];
		}
		if (args2 == null) {
			args2 = new String[0];
		}
		if (label != null && label.length() > 0) {
			this.dialog.addLabel(label, null, 1);
		}
		this.dialog.addOption(0, 1, Device.format2(Device.getText(textId), args), sprite, 0);
		this.dialog.addOption(1, 1, Device.format2(Device.getText(textId2), args2), sprite2, 0);
		this.dialog.setButtons(buttonSet);
		this.dialog.layout(width, height);
		this.dialog.prepare();
		this.dialog.update(1);
	}

	/**
	 * Rebuilds the enabled soft keys for the current screen. Menu screens get confirm and back
	 * (6789/6788) only while actionDelay has run out.
	 */
	public final void setButtons() {
		Device.clearKeys();
		if (this.inMenu) {
			Device.enableKey(1, 0);
		} else if (this.screen != -1 && this.screen != 36 && this.screen != 37
                && this.screen != 38 && this.screen != 28) {
			if (this.screen == 29) {
				return;
			}
			if (this.tutorialEnabled && this.screen == 27) {
				if (this.dialog != null) {
					this.dialog.prepare();
				}
			} else if (this.screen == 0) {
				Device.enableKey(0, 0);
				Device.enableKey(5, 0);
			} else if (this.screen == 9) {
				Device.enableKey(0, 0);
				Device.enableKey(5, 0);
			} else if (this.screen == 18) {
				Device.enableKey(0, 0);
			} else if (this.screen == 2 || this.screen == 11 || this.screen == 14 || this.screen == 19 || this.screen == 30) {
				Device.enableKey(2, 0);
				Device.enableKey(7, 0);
			} else if (this.screen == 13 || this.screen == 17 || this.screen == 35 || this.screen == 33 || this.screen == 34) {
				Device.enableKey(1, 0);
			} else if (this.screen == 10) {
				Device.enableKey(5, 0);
				if (this.tutorialEnabled) {
					Device.enableKey(6785, 0);
				}
			} else if (this.screen == 15 || this.screen == 31) {
				Device.enableKey(5, 0);
			} else if (this.screen != 6 && this.screen != 20 && this.screen != 21 && this.screen != 22 && this.screen != 4) {
				if (this.tutorialEnabled && (this.screen == 23 || this.screen == 24 || this.screen == 25)) {
					Device.enableKey(5, 0);
					Device.enableKey(6787, 0);
				} else {
					Device.enableKey(9, 0);
					if (this.screen == 5) {
						if (this.actionDelay <= 0) {
							Device.enableKey(6789, 0);
						}
					} else if (this.screen == 7 && this.battle.mode == 99) {
						Device.enableKey(1, 0);
					}
				}
			} else if (this.actionDelay <= 0) {
				Device.enableKey(6789, 0);
				Device.enableKey(6788, 0);
			}
		}
	}

	/**
	 * Builds the level: map, grid and units, then places the camera at 50 % across and 40 % down
	 * the map. Starting values are then set, and the full save replaces them only on continue
	 * (pendingCount 0).
	 */
	private void loadLevel() {
		this.battle = new ArcheryScene(this);
		this.loadMapData();
		this.computeOffsets();
		this.buildUnits();
		this.cameraX = this.pixelScale * (this.mapMaxX + this.mapMaxY) / 2;
		this.cameraY = this.pixelScale * 2 * (this.mapMinY + this.mapMaxYTiles) / 5;
		Device.bindKey(6789, 5, Sprite.loadIcon(65711, 0, 1), 0);
		Device.bindKey(6788, 7, Sprite.loadIcon(65709, 0, 1), 2);
		Device.bindKey(9, 10, Sprite.loadIcon(65713, 0, 1), 2);
		if (this.tutorialEnabled) {
			Device.bindKey(6787, -2, null, 0);
			Device.bindKey(21, 12, null, 0);
			Device.bindKey(6785, -2, null, 0);
		}
		this.money = 2500;
		this.messageTimer = 0;
		this.stars = 0;
		this.progress = 0;
		this.progressBonus = 0;
		this.timeLeft = 35000;
		this.day = 1;
		this.servedCount = 0;
		this.level = 0;
		if (this.pendingCount == 0) {
			this.loadGame(true);
			this.resetSpotGrid();
		}
	}

	private static String identity(final String s) {
		return s;
	}

	private void buildUnits() {
		this.units = null;
		this.units = new Creature[31];
		// All unit positions are relative to map anchor 3, which sets offsetX and offsetY.
		this.units[0] = new Creature(this, 0, 0, true, 4, Sprite.readCoord(mapData, 3, true) - this.offsetX, Sprite.readCoord(mapData, 3, false) - this.offsetY, -1, -1, 0, "", -1);
		this.units[4] = new Creature(this, 4, 0, true, 0, Sprite.readCoord(mapData, 0, true) - this.offsetX, Sprite.readCoord(mapData, 0, false) - this.offsetY, -1, -1, 0, "", -1);
		this.units[5] = new Creature(this, 5, 0, true, 2, Sprite.readCoord(mapData, 2, true) - this.offsetX, Sprite.readCoord(mapData, 2, false) - this.offsetY, -1, -1, 0, "", -1);
		this.units[9] = new Creature(this, 9, 1, true, 12, Sprite.readCoord(mapData, 8, true) - this.offsetX, Sprite.readCoord(mapData, 8, false) - this.offsetY, 0, -1, 0, "", -1);
		this.units[8] = new Creature(this, 8, 1, true, 11, Sprite.readCoord(mapData, 22, true) - this.offsetX, Sprite.readCoord(mapData, 22, false) - this.offsetY, 0 * ShopTycoon.gridCols + 1, -1, 0, "", -1);
		this.units[11] = new Creature(this, 11, 1, false, 16, Sprite.readCoord(mapData, 9, true) - this.offsetX, Sprite.readCoord(mapData, 9, false) - this.offsetY, 1 * ShopTycoon.gridCols, -1, 0, "", -1);
		this.units[12] = new Creature(this, 12, 1, false, 19, Sprite.readCoord(mapData, 30, true) - this.offsetX, Sprite.readCoord(mapData, 30, false) - this.offsetY, 0 * ShopTycoon.gridCols + 3, -1, 0, "", -1);
		// Sellable units are placed on the isometric grid. For slot s: x = base + (s mod gridCols)
		// * stepX[0] + (s / gridCols) * stepX[1], with y computed the same way.
		this.units[17] = new Creature(this, 17, 3, false, 28, ShopTycoon.unitBaseX + this.units[11].slot % ShopTycoon.gridCols * ShopTycoon.unitStepX[0] + this.units[11].slot / ShopTycoon.gridCols * ShopTycoon.unitStepX[1], ShopTycoon.unitBaseY + this.units[11].slot % ShopTycoon.gridCols * ShopTycoon.unitStepY[0] + this.units[11].slot / ShopTycoon.gridCols * ShopTycoon.unitStepY[1], this.units[11].slot, 11, 1, identity(Device.getText(56)), 1 * ShopTycoon.gridCols + 2);
		this.units[20] = new Creature(this, 20, 4, false, 31, ShopTycoon.unitBaseX + this.units[12].slot % ShopTycoon.gridCols * ShopTycoon.unitStepX[0] + this.units[12].slot / ShopTycoon.gridCols * ShopTycoon.unitStepX[1], ShopTycoon.unitBaseY + this.units[12].slot % ShopTycoon.gridCols * ShopTycoon.unitStepY[0] + this.units[12].slot / ShopTycoon.gridCols * ShopTycoon.unitStepY[1], this.units[12].slot, 12, 1, identity(Device.getText(57)), 2 * ShopTycoon.gridCols + 4);
		this.units[28] = new Creature(this, 28, 2, false, 44, ShopTycoon.unitBaseX + this.units[8].slot % ShopTycoon.gridCols * ShopTycoon.unitStepX[0] + this.units[8].slot / ShopTycoon.gridCols * ShopTycoon.unitStepX[1], ShopTycoon.unitBaseY + this.units[8].slot % ShopTycoon.gridCols * ShopTycoon.unitStepY[0] + this.units[8].slot / ShopTycoon.gridCols * ShopTycoon.unitStepY[1], this.units[8].slot, 8, 1, "", -1);
		for (int i = 0; i < 31; ++i) {
			this.drawOrder[i] = i;
		}
		this.resetSpotGrid();
		for (int j = 0; j < 12; ++j) {
			this.effectTimers[j] = 0;
			this.effectXs[j] = 0;
			this.effectPositions[j] = 0;
		}
	}

	/**
	 * Lists active units 17 to 27 for the unit viewer and selects the entry for the calling menu.
	 * The loops assume such an entry exists. unitIds is null when no unit is owned.
	 */
	private void enterUnitList(final int fromScreen) {
		final int countUnits;
		if ((countUnits = this.countUnits(999)) > 0) {
			ShopTycoon.unitIds = new int[countUnits];
			int count = 0;
			for (int i = 17; i <= 27; ++i) {
				if (this.units[i] != null && this.units[i].active && this.units[i].tier >= 3) {
					ShopTycoon.unitIds[count++] = i;
				}
			}
			ShopTycoon.unitCursor = -1;
			int i = 0;
			if (fromScreen == 21) {
				while (ShopTycoon.unitCursor < 0) {
					if (ShopTycoon.unitIds[i] == this.selectedUnitId) {
						ShopTycoon.unitCursor = i;
					}
					++i;
				}
			} else if (fromScreen == 6) {
				while (ShopTycoon.unitCursor < 0) {
					if (this.units[ShopTycoon.unitIds[i]].partnerIndex == this.selectedUnit) {
						ShopTycoon.unitCursor = i;
					}
					++i;
				}
			}
		} else {
			ShopTycoon.unitIds = null;
		}
		this.cursor = 0;
	}

	private void loadMapData() {
		mapData = Device.readBytes(65721);
		final short[] data = this.sprites[4].getData();
		final int pos = this.sprites[4].dataIndex + 1;
		this.mapMinX = data[pos + 2];
		this.mapMinY = this.mapMinX;
		this.mapTileH = data[pos + 6];
		this.mapMaxY = data[pos + 6];
		this.mapTileW = data[pos + 12];
		this.mapMaxYTiles = data[pos + 12];
		this.mapMaxX = data[pos + 16];
		this.offsetX = Sprite.readCoord(mapData, 3, true);
		this.offsetY = Sprite.readCoord(mapData, 3, false);
		// Positions use 100000 fixed-point units per map tile height. pixelScale is units per
		// pixel, so with mapTileH 50 it is 2000.
		this.unitScale = 100000;
		this.pixelScale = this.unitScale / this.mapTileH;
		this.gridScale = this.pixelScale * this.mapTileW;
	}

	private void hireUnit() {
		if (this.units[this.selectedUnitId].stats[3] > 30000) {
			++this.hireCount;
			this.setScreen(7);
			this.battle.startMode(this.units[this.selectedUnitId].tier - 3);
			return;
		}
		this.showMessage(Device.format2(Device.getText(73), new String[]{this.units[this.selectedUnitId].description}));
	}

	private void loadSprite(final int index) {
		final int[] resourceIds = {65684, -1, 65676, -1, 65689, -1, -1, -1, -1, -1, -1, -1, 65640, -1, -1, -1, 65634, -1, -1,
                65629, -1, -1, -1, -1, -1, -1, -1, -1, 65625, -1, -1, 65623, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, 65621, -1, -1, -1, -1, -1, 65619, -1, -1, -1, -1, -1, 65617, -1, -1, -1, -1, -1, 65615, 65611, -1,
                -1, -1, -1, -1, -1, 65566, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65597, 65601, -1, -1, 65589, 65588, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65609, -1, -1, -1, -1, -1, -1, -1, -1, -1, 65583, 65575,
                65572, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		if (resourceIds[index] != -1 && this.sprites[index] == null) {
			this.sprites[index] = new Sprite(Sprite.loadData(resourceIds[index]), true);
			if (index != 106 && index != 107 && index != 90 && index != 91 && index != 92
                    && index != 93 && index != 94 && index != 95 && index != 96 && index != 97
                    && index != 98 && index != 125 && index != 126 && index != 127 && index != 128
                    && index != 129 && index != 130 && index != 131 && index != 132 && index != 133
                    && index != 135 && index != 137 && index != 141 && index != 142 && index != 147
                    && index != 148 && index != 149 && index != 150 && index != 154 && index != 153
                    && index != 146) {
				this.sprites[index].setOption(0, 1, true);
			}
			if (index == 27 || index == 85 || index == 84) {
				this.sprites[index].setOption(0, 1, false);
			}
		}
	}

	private void resetSpotGrid() {
		for (int i = 10; i <= 16; ++i) {
			this.loadSpriteFrames(i);
		}
	}

	private void loadSpriteFrames(final int slot) {
		if (this.units[slot] == null) {
			return;
		}
		// The building's sprite depends on its upgrade count. The sprite's point list (5 shorts
		// per entry, count first) supplies the x and y pairs of its spots.
		final int spriteIndex = this.units[slot].frame + this.units[slot].elapsed;
		if (this.sprites[spriteIndex] == null) {
			return;
		}
		final short[] data = this.sprites[spriteIndex].getData();
		int pos = this.sprites[spriteIndex].dataIndex;
		final short count = data[pos];
		++pos;
		this.units[slot].bonusValues = new int[count * 2];
		for (int i = 0; i < count; ++i) {
			this.units[slot].bonusValues[i * 2] = data[pos + i * 5 + 1];
			this.units[slot].bonusValues[i * 2 + 1] = data[pos + i * 5 + 2];
		}
	}

	private void computeOffsets() {
		ShopTycoon.unitBaseX = Sprite.readCoord(mapData, 10, true) - this.offsetX;
		ShopTycoon.unitBaseY = Sprite.readCoord(mapData, 10, false) - this.offsetY;
		ShopTycoon.unitStepX[0] = Sprite.readCoord(mapData, 16, true) - Sprite.readCoord(mapData, 10, true);
		ShopTycoon.unitStepX[1] = Sprite.readCoord(mapData, 11, true) - Sprite.readCoord(mapData, 10, true);
		ShopTycoon.unitStepY[0] = Sprite.readCoord(mapData, 16, false) - Sprite.readCoord(mapData, 10, false);
		ShopTycoon.unitStepY[1] = Sprite.readCoord(mapData, 11, false) - Sprite.readCoord(mapData, 10, false);
		ShopTycoon.unitBaseX *= this.pixelScale;
		ShopTycoon.unitBaseY *= this.pixelScale;
		ShopTycoon.unitStepX[0] *= this.pixelScale;
		ShopTycoon.unitStepY[0] *= this.pixelScale;
		ShopTycoon.unitStepX[1] *= this.pixelScale;
		ShopTycoon.unitStepY[1] *= this.pixelScale;
		this.fillGrid(0, 0);
	}

	private void fillGrid(final int startX, final int startY) {
		// Difficulty 0 opens a 4 by 4 area, 1 opens 7 by 4, and 2 opens the full 7 by 6. The last
		// cell of row 3 is always closed.
		final int cols = (this.difficulty == 0) ? 4 : ShopTycoon.gridCols;
		final int rows = (this.difficulty <= 1) ? 4 : ShopTycoon.gridRows;
		this.optpos = new boolean[ShopTycoon.gridCols * ShopTycoon.gridRows];
		for (int i = startX; i < cols; ++i) {
			for (int k = startY; k < rows; ++k) {
				this.optpos[k * ShopTycoon.gridCols + i] = true;
			}
		}
		this.optpos[ShopTycoon.gridCols * 4 - 1] = false;
	}

	/**
	 * Effect timers start at or below 1. Negative values count up as a start delay and skip 0 by
	 * jumping to -1. Once positive, the effect rises at 10 units per ms in 0 to 100000 screen
	 * space, and at the top twelfth it pays effectCost in progress and frees its slot.
	 */
	private void updateCooldowns(final int n) {
		for (int i = 0; i < 12; ++i) {
			if (this.effectTimers[i] != 0) {
				this.effectTimers[i] += n;
				if (this.effectTimers[i] == 0) {
					this.effectTimers[i] = -1;
				}
				if (this.effectTimers[i] > 0) {
					this.effectPositions[i] -= n * 10;
					final int top = (this.screenHeight / 12) * 100000 / this.screenHeight;
					if (this.effectPositions[i] <= top) {
						this.addProgress(this.effectCost);
						this.effectTimers[i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Spawns count effects in free slots, each 500 ms later than the one before. Effects with no
	 * free slot are dropped, but effectSeed still counts them.
	 */
	private void queueEffect(final int x, final int y, int count) {
		this.effectSeed += count;
		int delay = 1;
		while (count > 0) {
			for (int i = 0; i < 12; ++i) {
				if (this.effectTimers[i] == 0) {
					this.effectTimers[i] = delay;
					this.effectXs[i] = x;
					this.effectPositions[i] = y * 100000 / this.screenHeight;
					i = 12;
				}
			}
			--count;
			delay -= 500;
		}
	}

	private void addProgress(final int amount) {
		// progressBonus counts whole effectCost units, so only effect payouts add to it.
		this.progressBonus += amount / this.effectCost;
		this.pendingProgress += amount;
	}

	private void startRound() {
		// The round lasts 30 s plus 10 s per difficulty step plus 2 s, and followTarget frames
		// unit 8 during those first 2 s. Effect value is the sum of the level's limits times 63.
		this.timeLeft = 30000 + this.difficulty * 10000 + 2000;
		for (int i = 0; i < this.trainingCounts.length; ++i) {
			this.trainingCounts[i] = 0;
		}
		this.effectCost = 0;
		for (int i = 0; i < ShopConfig.limits[this.level].length; ++i) {
			this.effectCost += ShopConfig.limits[this.level][i];
		}
		this.effectCost *= 63;
		this.effectSeed = 0;
		this.showMessage(Device.format2(Device.getText(84),
                new String[]{ this.day + "" }));
	}

	/**
	 * Ends the round: the day clock is reset, stats of every active unit are halved, this round's
	 * effect count is submitted, and a full save is written.
	 */
	private void endRound() {
		this.timeLeft = 35000;
		++this.day;
		this.units[28].active = false;
		for (int i = 17; i <= 27; ++i) {
			if (this.units[i] != null && this.units[i].active) {
				this.units[i].halveStats();
			}
		}
		final int n = ShopScreen.instance.getEntry(1, 1)[0];
		if (!this.demoMode && !ShopScreen.featureEnabled) {
			ShopScreen.instance.submit(1, new int[]{ n + this.effectSeed }, null);
		}
		this.saveGame(true);
	}

	/**
	 * Despite its name, this queues income that updateTimers moves into money over time.
	 */
	private void addDebt(final int amount) {
		this.incomeQueued += amount;
	}

	/** Reserves the amount if affordable; otherwise flags notEnoughMoney. */
	private boolean trySpend(final int cost) {
		// Affordability counts spending that is still pending. With money 600 and debt 200, an
		// item costing 500 fails.
		if (this.money >= cost + this.debt) {
			this.debt += cost;
			return true;
		}
		this.notEnoughMoney = true;
		return false;
	}

	public static int nextRandom(final int bound) {
		// Linear congruential step. The low 16 bits, scaled by bound and shifted down by 16, give
		// 0 to bound-1.
		return bound * ((ShopTycoon.randomSeed = -1644122275 * ShopTycoon.randomSeed + -1644122275) & '\uffff') >>> 16;
	}

	private static void seedRandom() {
		ShopTycoon.randomSeed = (int) System.currentTimeMillis();
	}

	/** Sine of an angle in degrees, scaled to 10000. */
	public static int sinScaled(final int degrees) {
		// Degrees map to 256 table steps. Table values are scaled to 65536 and are rescaled to
		// 10000 here, so sinScaled(90) is about 10000.
		return ShopTycoon.sinTable[degrees * 256 / 360 & 0xFF] * 10000 >> 16;
	}

	private static void initSinTable() {
		if (ShopTycoon.sinTable == null) {
			ShopTycoon.sinTable = new int[256];
			int sin = 0;
			int cos = 32768;
			int i;
			// Rotation recurrence for the first half-turn with step 804/32768 (about 2 pi / 256).
			// Amplitude 32768 is doubled to 65536.
			for (i = 0; i < 128; sinTable[i++] = sin << 1, cos -= 804 * sin >> 15, sin += 804 * cos >> 15) {
			}
			// Entries 128 to 255 are the negated first half.
			while (i < 256) {
				if (i < 128) {
					sinTable[i] = sinTable[63 - (i - 64)];
				} else {
					sinTable[i] = -sinTable[i - 128];
				}
				++i;
			}
		}
	}

	/**
	 * The profile record "shopone" is always written. "shoptwo" holds money, progress and units as
	 * id-tagged blocks, with each list ended by -9999. loadGame reads them back in the same order.
	 * Nothing is written in demo mode.
	 */
	public final void saveGame(final boolean full) {
		if (!this.demoMode && !ShopScreen.featureEnabled) {
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final DataOutputStream data;
				(data = new DataOutputStream(out)).writeUTF(this.playerName);
				data.writeInt(this.hardwareC ? 1 : 0);
				data.writeInt(this.savedFlag ? 1 : 0);
				final byte[] bytes = out.toByteArray();
				data.close();
				out.close();
				Device.saveBytes("shopone", bytes, 0);
			} catch (IOException ex) {
			}
			if (full) {
				try {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final DataOutputStream data;
					(data = new DataOutputStream(out)).writeInt(this.money);
					data.writeInt(this.progress);
					data.writeInt(this.progressBonus);
					data.writeInt(this.stars);
					data.writeInt(this.difficulty);
					for (int i = 17; i <= 27; ++i) {
						if (this.units[i] != null && this.units[i].active) {
							data.writeInt(i);
							for (int j = 0; j < 6; ++j) {
								data.writeInt(this.units[i].stats[j]);
							}
							data.writeUTF(this.units[i].description);
						}
					}
					data.writeInt(-9999);
					for (int k = 11; k <= 16; ++k) {
						if (this.units[k] != null && this.units[k].active) {
							data.writeInt(k);
							for (int l = 0; l < 6; ++l) {
								data.writeInt(this.units[k].stats[l]);
							}
							data.writeInt(this.units[k].elapsed);
						}
					}
					data.writeInt(-9999);
					data.writeInt(this.day);
					data.writeInt(this.servedCount);
					final byte[] bytes = out.toByteArray();
					data.close();
					out.close();
					Device.saveBytes("shoptwo", bytes, 0);
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * When full is false, only the profile is read, and the return is true if it exists. When
	 * full is true, the full save is read too and restores units by index. The difficulty field is
	 * skipped on load. A truncated record raises IOException and leaves the load partly applied.
	 */
	private boolean loadGame(final boolean full) {
		boolean loaded = false;
		try {
			final byte[] bytes;
			if ((bytes = Device.loadBytes("shopone")) != null) {
				final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
				final DataInputStream data = new DataInputStream(in);
				this.playerName = data.readUTF();
				this.hardwareC = data.readInt() == 1;
				this.savedFlag = data.readInt() == 1;
				data.close();
				in.close();
				if (!full) {
					loaded = true;
				}
			}
		} catch (IOException ex) {
		}
		try {
			final byte[] bytes;
			if (full && (bytes = Device.loadBytes("shoptwo")) != null) {
				final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
				final DataInputStream data = new DataInputStream(in);
				this.money = data.readInt();
				this.progress = data.readInt();
				this.progressBonus = data.readInt();
				this.stars = data.readInt();
				// level is recomputed from the restored progress, with the same thirds rule as
				// updateTimers.
				this.level = Math.min(2, 3 * (this.progress + this.pendingProgress) / 190000);
				data.readInt();
				for (int i = data.readInt(); i != -9999; i = data.readInt()) {
					this.units[i].active = true;
					for (int k = 0; k < 6; ++k) {
						this.units[i].stats[k] = data.readInt();
					}
					this.units[i].description = data.readUTF();
				}
				int j;
				while ((j = data.readInt()) != -9999) {
					this.units[j].active = true;
					for (int k = 0; k < 6; ++k) {
						this.units[j].stats[k] = data.readInt();
					}
					this.units[j].elapsed = data.readInt();
				}
				this.day = data.readInt();
				this.servedCount = data.readInt();
				data.close();
				in.close();
				loaded = true;
			}
		} catch (IOException ex) {
		}
		return loaded;
	}

	private void unlockAll(final boolean allUnits) {
		// true unlocks slots 10 to 27. false unlocks only the buildings, adds 50000 money and
		// stops just short of full progress.
		final int last = allUnits ? 27 : 16;
		for (int i = 10; i <= last; ++i) {
			if (this.units[i] != null) {
				this.units[i].active = true;
				this.units[i].description = this.units[i].name;
			}
		}
		this.resetSpotGrid();
		this.stars = 18;
		this.progress = 190000;
		this.level = 2;
		this.buildMenu();
		if (!allUnits) {
			this.money += 50000;
			this.stars = 17;
			this.progress = 189990;
		}
	}

	public final void paint(final Graphics graphics) {
		if (this.screen != -1) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
		}
		if (this.screen == 0 || this.screen == 34) {
			this.dialog.draw(graphics, this.screenWidth - this.dialog.width >> 1, this.screenHeight - this.dialog.height >> 1);
		} else if (this.screen == 7) {
			this.battle.render(graphics);
		} else if (this.screen == 10) {
			this.drawUnitPanel(graphics, false);
		} else if (this.tutorialEnabled && this.screen == 24) {
			this.drawUnitPanel(graphics, true);
		} else if (this.screen == 15 || this.screen == 31) {
			this.drawBackground(graphics);
			if (this.enabled[this.selectedIndex]) {
				this.dialog.setCurrent(0, this.highlight);
			} else {
				this.dialog.setCurrent(0, 0);
			}
			this.dialog.draw(graphics, this.screenWidth - this.dialog.width >> 1, this.screenHeight - this.dialog.height >> 1);
		} else if (this.screen != 11 && this.screen != 13 && this.screen != 17 && this.screen != 33 && this.screen != 30 && this.screen != 35) {
			if (this.screen == 18) {
				this.drawBackground(graphics);
				this.drawBar(graphics);
			} else if (this.screen == 22) {
				this.drawBackground(graphics);
				this.drawUnitBars(graphics);
			} else if (this.screen == 36 || this.screen == 37 || this.screen == 38) {
				drawSplash(graphics, 100 * this.introStep / 158, true);
			} else if (this.tutorialEnabled && this.screen == 29) {
				Minigame.paint(graphics);
			} else if (this.tutorialEnabled && this.screen == 28) {
				drawSplash(graphics, this.intro.stage * 100 / 6, false);
			} else if (this.tutorialEnabled && this.screen == 23) {
				this.drawBackground(graphics);
				if (this.splashImage == null) {
					this.drawBar(graphics);
				}
			} else if (this.tutorialEnabled && this.screen == 25) {
				this.drawBackground(graphics);
				if (this.splashImage == null) {
					this.font.draw(graphics, Device.getText(79), this.screenWidth / 2, this.screenHeight / 2, 17);
					this.drawBar(graphics);
				} else {
					this.font.draw(graphics, Device.getText(79), this.splashImage.getWidth() / 2, this.splashImage.getHeight() / 2, 17);
				}
			} else if (this.tutorialEnabled && this.screen == 26) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.splashImage, this.screenWidth / 2, this.screenHeight / 2, 3);
				graphics.setColor(16777215);
				// The white circle grows from 30 px to 150 px while the splash timer runs out.
				final int diameter = 30 + (this.menuDuration - this.splashTimer) * 120 / this.menuDuration;
				graphics.fillArc(this.screenWidth / 2 - diameter / 2, this.screenHeight / 2 - diameter / 2, diameter, diameter, 0, 360);
			} else if (this.tutorialEnabled && this.screen == 27) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				this.dialog.draw(graphics, this.screenWidth - this.dialog.width >> 1, this.screenHeight - this.dialog.height >> 1);
			} else if (this.screen == 20 || this.screen == 21) {
				this.drawBackground(graphics);
				this.drawUnitBars(graphics);
				this.drawHud(graphics);
			} else if (this.screen == 5 || this.screen == 6 || this.screen == 4) {
				this.drawBackground(graphics);
				this.drawHud(graphics);
				if (this.screen == 5 && (this.menuActions[this.menuIndex] == 120 || this.menuActions[this.menuIndex] == 103 || this.menuActions[this.menuIndex] == 10 || this.menuActions[this.menuIndex] == 8 || this.menuActions[this.menuIndex] == 124 || this.menuActions[this.menuIndex] == 9)) {
					this.drawBar(graphics);
				} else if (this.screen == 4) {
					this.drawBar(graphics);
				} else {
					this.drawUnitBars(graphics);
				}
			} else if (this.screen == 12) {
				this.drawBackground(graphics);
				this.drawBar(graphics);
			} else if (this.screen == 14 || this.screen == 19) {
				this.drawBackground(graphics);
				this.drawBar(graphics);
				if (this.screen == 14) {
					if (this.units[this.focusSlot].bonus == 0) {
						this.dialog.setCurrent(0, 4);
					}
					this.dialog.setCurrent(1, this.units[this.focusSlot].bonusRate - 1);
				}
				this.dialog.draw(graphics, this.screenWidth - this.dialog.width >> 1, this.screenHeight - this.dialog.height >> 1);
			}
		} else {
			this.drawBackground(graphics);
			this.dialog.draw(graphics, this.screenWidth - this.dialog.width >> 1, this.screenHeight - this.dialog.height >> 1);
		}
		this.drawMessage(graphics);
	}

	private void drawBackground(final Graphics graphics) {
		graphics.setColor(5259827);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		for (int i = 0; i < 31; ++i) {
			final int slot;
			// Units are drawn in depth order. The sprite index is frame plus the upgrade count.
			// Units without a position (-1) are skipped.
			if (this.units[slot = this.drawOrder[i]] != null && this.units[slot].active && this.sprites[this.units[slot].frame + this.units[slot].elapsed] != null && this.units[slot].getX(this.pixelScale) != -1) {
				this.sprites[this.units[slot].frame + this.units[slot].elapsed].setFrame(this.units[slot].idleTimer);
				final int x = this.units[slot].getX(this.pixelScale) - this.viewX;
				final int y = this.units[slot].getY(this.pixelScale) - this.viewY;
				this.sprites[this.units[slot].frame + this.units[slot].elapsed].draw(graphics, x, y);
				if (this.units[slot].cooldown > 0) {
					this.battle.fadeTime = this.units[slot].cooldown;
					this.battle.drawOrbit(graphics, x, y);
				}
				if (slot == 5) {
					this.sprites[2].setFrame(this.sprites[2].frame + 1 + ((this.screen == 12) ? 1 : 0));
					this.sprites[2].draw(graphics, this.units[slot].getX(this.pixelScale) - this.viewX, this.units[slot].getY(this.pixelScale) - this.viewY);
				}
				if (this.units[slot].tier == 2) {
					final int digitX = this.units[slot].getX(this.pixelScale) - this.viewX;
					final int digitY = this.units[slot].getY(this.pixelScale) - this.viewY;
					// Tier 2 units carry a two-digit number shown as ones and tens sprites (56+
					// and 50+).
					this.sprites[56 + this.units[slot].animFrame % 10].setFrame(this.units[slot].idleTimer);
					this.sprites[56 + this.units[slot].animFrame % 10].draw(graphics, digitX, digitY);
					this.sprites[50 + this.units[slot].animFrame / 10].setFrame(this.units[slot].idleTimer);
					this.sprites[50 + this.units[slot].animFrame / 10].draw(graphics, digitX, digitY);
				}
			}
		}
	}

	private void drawHud(final Graphics graphics) {
		this.drawMenu(graphics);
	}

	private void drawMenu(final Graphics graphics) {
		final int centerX = this.screenWidth / 2;
		// The menu text sits above the soft-key bar and moves up while a message is shown.
		final int bottomY = this.screenHeight - this.font.lineHeight() - Device.getBarHeight() - ((this.messageTimer > 0) ? this.menuHeight : 0);
		int lineY = bottomY - this.font.lineHeight() * (this.menuLines[this.menuIndex].length - 1);
		for (int i = 0; i < this.menuLines[this.menuIndex].length; ++i) {
			this.font.draw(graphics, this.menuLines[this.menuIndex][i], centerX, lineY, 17);
			lineY += this.font.lineHeight();
		}
		final int arrowY = lineY - this.font.lineHeight();
		// The arrows bounce over 0 to 2 px with a 600 ms period.
		this.font.draw(graphics, "<<", 4 - this.frameTick % 600 / 200, arrowY, 20);
		this.font.draw(graphics, ">>", this.screenWidth - (4 - this.frameTick % 600 / 200), arrowY, 24);
	}

	private void drawBar(final Graphics graphics) {
		final int barW = this.screenWidth - this.font.stringWidth("987654") - 4;
		final int barH = this.screenHeight / 20;
		graphics.setColor(0);
		graphics.fillRect(2, 2, barW, barH);
		graphics.setColor(16711680);
		graphics.fillRect(3, 3, (barW - 2) * this.progress / 190000, barH - 2);
		this.drawMoney(graphics);
		this.drawEffects(graphics);
	}

	private void drawUnitBars(final Graphics graphics) {
		int building;
		if (this.screen == 5) {
			building = this.menuActions[this.menuIndex];
		} else {
			building = this.selectedUnit;
		}
		int barX = 0;
		for (int i = 17; i <= 27; ++i) {
			if (this.units[i] != null && this.units[i].active && this.units[i].partnerIndex == building) {
				this.font.draw(graphics, this.units[i].description, barX + 2, 2, 20);
				graphics.setColor(0);
				graphics.fillRect(barX + 2, this.font.lineHeight(), this.screenWidth / 3 - 4, this.font.lineHeight() / 2);
				final int percent;
				// Bars run 0 to 100000: green at 80 % or more, yellow above 30 %, red otherwise.
				if ((percent = this.units[i].happiness * 100 / 100000) >= 80) {
					graphics.setColor(65280);
				} else if (percent > 30) {
					graphics.setColor(16776960);
				} else {
					graphics.setColor(16711680);
				}
				graphics.fillRect(barX + 2 + 1, this.font.lineHeight() + 1, (this.screenWidth / 3 - 4 - 2) * this.units[i].happiness / 100000, this.font.lineHeight() / 2 - 2);
				barX += this.screenWidth / 3;
			}
		}
		this.drawMoney(graphics);
		this.drawEffects(graphics);
	}

	private void drawEffects(final Graphics graphics) {
		for (int i = 0; i < 12; ++i) {
			if (this.effectTimers[i] > 0) {
				// Effects sway sideways by up to twice the sprite width as they rise.
				final int sway = ShopTycoon.sinScaled(this.effectTimers[i] / 5 % 360) * 2 * this.sprites[62].width() / 10000;
				this.sprites[62].setFrame(Math.min(this.effectTimers[i] / 100, this.sprites[62].frameCount() - 1));
				this.sprites[62].draw(graphics, this.effectXs[i] - this.viewX + sway, this.effectPositions[i] * this.screenHeight / 100000);
			}
		}
	}

	private void drawMoney(final Graphics graphics) {
		this.font.draw(graphics, this.money + "", this.screenWidth - 1, 1, 24);
	}

	private void drawMessage(final Graphics graphics) {
		if (this.messageTimer > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, this.screenHeight - this.menuHeight, this.screenWidth, this.menuHeight + 2 - Device.getBarHeight());
			for (int i = 0; i < this.messageLines.length; ++i) {
				this.font.draw(graphics, this.messageLines[i], this.screenWidth / 2, this.screenHeight - this.menuHeight + 1 + i * (this.font.lineHeight() + 1) + 0, 17);
			}
		}
	}

	private void drawUnitPanel(final Graphics graphics, final boolean portraitOnly) {
		// Portrait sprite for each unit id 17 to 27. The first element of each row is the one
		// used.
		final int[][] portraits = {{28}, {28}, {28}, {31}, {31}, {31}, {37}, {36}, {38}, {34}, {34}};
		final int unitId = ShopTycoon.unitIds[ShopTycoon.unitCursor];
		final int portrait = portraits[unitId - 17][0];
		this.battle.fillBackground(graphics, this.units[unitId].tier - 3, 0);
		if (this.countUnits(999) > 1 && (!this.tutorialEnabled || this.splashImage == null)) {
			this.font.draw(graphics, "<<", 4 - this.frameTick % 600 / 200, 0, 20);
			this.font.draw(graphics, ">>", this.screenWidth - (4 - this.frameTick % 600 / 200), 0, 24);
		}
		if ((!this.tutorialEnabled || this.splashImage == null) && this.screenHeight > 70) {
			this.font.draw(graphics, this.units[unitId].description, this.screenWidth / 2, 0, 17);
		}
		this.sprites[portrait].setFrame(0);
		final int gap = this.screenHeight / 50;
		int portraitY;
		if (this.tutorialEnabled && portraitOnly) {
			portraitY = (this.screenHeight >> 1) - (this.sprites[portrait].height() >> 1) + this.sprites[portrait].anchorY();
		} else {
			portraitY = this.screenHeight - 4 * this.sprites[70].height() - 2 * gap - Device.getBarHeight() - 12;
			if (unitId == 24) {
				portraitY -= gap;
			}
		}
		this.sprites[portrait].draw(graphics, this.screenWidth >> 1, portraitY);
		if (this.tutorialEnabled && portraitOnly) {
			return;
		}
		final int[] iconFrames = {8, 0, 5, 3, 2, 4};
		final int[] values = {this.units[unitId].happiness, this.units[unitId].stats[0], this.units[unitId].stats[5], this.units[unitId].stats[3], this.units[unitId].stats[2], this.units[unitId].stats[4]};
		for (int i = 0; i < 6; ++i) {
			final int barW = this.screenWidth / 4;
			final int barH = 2 * this.sprites[70].height() / 3;
			final int iconX = this.screenWidth / 2 + ((i % 2 == 0) ? (-4 - this.sprites[70].width() - barW) : 4);
			final int iconY = portraitY + this.sprites[70].height() * (i / 2) + this.sprites[70].height();
			this.sprites[70].setFrame(iconFrames[i]);
			this.sprites[70].draw(graphics, iconX, iconY);
			graphics.setColor(0);
			graphics.fillRect(iconX + this.sprites[70].width(), iconY - barH / 2, barW, barH);
			final int percent;
			if ((percent = values[i] * 100 / 100000) >= 80) {
				graphics.setColor(65280);
			} else if (percent > 30) {
				graphics.setColor(16776960);
			} else {
				graphics.setColor(16711680);
			}
			graphics.fillRect(iconX + this.sprites[70].width() + 1, iconY - barH / 2 + 1, barW * values[i] / 100000 - 2, barH - 2);
		}
	}

	private static void drawSplash(final Graphics graphics, final int percent, final boolean b) {
		ShopScreen.paintProgress(graphics, percent);
	}

	private void initScreen() {
		this.screenWidth = Device.getWidth();
		this.screenHeight = Device.getHeight();
	}

	/**
	 * Pausing turns on demoMode. From then on no scores are submitted and nothing is saved.
	 */
	public final void pause() {
		this.demoMode = true;
	}

	public final void resume() {
		this.busy = true;
	}

	/**
	 * Clears the profile and writes only the profile record.
	 */
	public final void reset() {
		this.playerName = "";
		this.hardwareC = false;
		this.savedFlag = false;
		this.saveGame(false);
	}
}
