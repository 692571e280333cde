public final class GameScreen {
	public int state = -1;
	private int returnState = state;
	public int menuMode = -1;
	private boolean introSeen = false;
	private boolean toggleFlag = false;
	private int cursorPos = 0;
	private String[] textLines;
	public int[] flags;
	private int timeAccumulator = 0;
	private int targetChara;
	public int currentChara;
	public int level = 0;
	private int counter = 0;
	private static int[] imageIds = {196609, 196610, 196611, 196612, 196613, 196614, 196615, 196616, 196617, 196618, 196619,
			196620, 196621, 196622, 196623, 196624, 196625, 196626, 196627, 196628, 196629};
	private static int[] imageIds2 = {196630, 196631, 196636, 196637, 196641, 196644, 196647, 196650, 196651, 196632, 196633,
			196634, 196635, 196638, 196639, 196640, 196642, 196643, 196645, 196646, 196648, 196649, 196652, 196653,
			196654, 196655};
	private static int[][] imageLayout1 = {{1, 3, 4, 5}, {3, 0, 1, 2}, {5, 6, 7, 8}, {14, 9, 10, 11}, {17, 12, 13, 14},
			{8, 15, 16, 17}, {11, 18, 19, 20}};
	private static int[][] imageLayout2 = {{0, 0, 0, 1, 0, 9, 0, 10, 2, 11, 9, 12}, {0, 2, 0, 3, 0, 13, 0, 14, 4, 15},
			{0, 4, 0, 16, 0, 17}, {0, 5, 0, 18, 0, 19}, {0, 6, 0, 20, 0, 21}, {0, 7, 0, 8, 0, 22, 0, 23, 16, 24}};
	private boolean[] isImageRequestPending;
	private boolean[] isImageLoaded;
	private int waitTimer;
	private int stepCount = 0;
	private boolean dialogActive = false;
	private int dialogKind;
	private int speed = 1;
	public int baseValue = 35000;
	public Dialog dialog;
	private String enteredName = "";
	public int viewportWidth;
	public int viewportHeight;
	private int[] queuedKeys;
	private int[] queuedKeyTypes;
	private boolean repaintPending;
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private int scrollStep;
	private static byte[] saveData;
	public GameImage[] images;
	private int loadProgress;
	private int viewLeft;
	private int viewTop;
	private int viewRight;
	private int viewBottom;
	private int mapTop;
	private int mapLeft;
	private int mapRight;
	private int mapBottom;
	private int originX;
	private int originY;
	private int columns;
	private int rows;
	private int tileSize;
	private int cameraX;
	private int cameraY;
	private int targetX;
	private int targetY;
	public int displayMode = 0;
	private int frameCount;
	private int blinkTimer = 0;
	private int blinkPhase = 0;
	private int shakeTimer;
	private int shakeX = 0;
	private int shakeY = 0;
	private int fadeTimer;
	private int fadeLevel = 0;
	private int fadeTarget = 0;
	private int cursorX;
	private int cursorY;
	private int cursorTargetX;
	private int cursorTargetY;
	public static int gridCols = 7;
	public static int gridRows = 6;
	public static int gridOffsetX = 0;
	public static int gridOffsetY = 0;
	public static int[] touchStart = new int[2];
	public static int[] touchEnd = new int[2];
	/**
	 * The array is sized from gridCols and gridRows when the object is built, so changing those
	 * statics later does not resize it.
	 */
	private boolean[] gridCells = new boolean[GameScreen.gridCols * GameScreen.gridRows];
	public Chara[] charas;
	private int[] charaOrder = new int[31];
	private boolean closeRequested;
	private boolean resetRequested;
	private boolean refreshPending;
	private boolean loadFinished;
	public MainCanvas canvas;
	public int animClock;
	public int frameTick;
	public int[] stats = new int[6];
	private int round = 1;
	private int roundScore;
	private int bestScore;
	private int totalScore;
	private int bonusScore;
	private int comboCount;
	private int maxCombo;
	private int missCount;
	private int[] resultCounts = new int[7];
	private int eventX;
	private int eventY;
	private int eventWidth;
	private int eventHeight;
	private int eventPhase;
	private int eventFrame;
	private int eventDuration;
	private int eventKind;
	private int renameCount;
	public int popularity = 0;
	private int gauge = 0;
	private int gaugePending;
	private int gaugeTimer;
	private int baseYear = 1900;
	private int gaugeLevel = 0;
	private int[] monthlyIncome = new int[12];
	private int[] monthlyExpense = new int[12];
	private int[] monthlyVisitors = new int[12];
	private int eventTimer;
	private int meterValue;
	private boolean active;
	private int meterIncrease;
	private int meterDecrease;
	private MiniGame miniGame;
	private static int instanceCount = 0;
	private static int[] randomTable;
	private static int randomIndex;
	private int tutorialTimer;
	private int tutorialStep;
	private int[] eventList;
	private String[] eventTexts;
	private int eventCount;
	private static int randomSeed = 0;
	private static int[] seedTable;
	public boolean roundActive;
	private String[] messageLines = {""};
	private int messageTimer = 0;
	private int messageIndex;
	private int[] sequenceArgs;
	private int[] focusTargets;
	private String[][] sequenceTexts;
	private int sequenceIndex;
	private int shownSequenceIndex;
	private int sequenceCooldown;
	private int sequenceLength;
	private int sequenceDelay;
	private int pendingSound = -1;
	private boolean busy;
	public static boolean suspended = false;
	public static int suspendCount = 0;

	public GameScreen(MainCanvas canvas) {
		this.canvas = canvas;
		// Only the low 32 bits of the clock are kept.
		randomSeed = (int) System.currentTimeMillis();
		this.viewportWidth = Util.screenWidth();
		this.viewportHeight = Util.screenHeight();
		this.loadFinished = false;
		initTables();
	}

	/**
	 * Returns 0 while running, 1 on close, 3 on reset and 4 once loading has finished.
	 */
	public final int update(int elapsed) {
		int total;
		// Below 20 ms nothing runs and step(false) is not reached, so no close, reset or load code
		// is returned on this call.
		if ((total = elapsed + this.timeAccumulator) < 20) {
			this.timeAccumulator = total;
			return 0;
		}
		// Time beyond 200 ms is dropped, not carried: 530 ms in gives one 200 ms step and a carry
		// of 0.
		if (total > 200) {
			total = 200;
		}
		this.timeAccumulator = total % 20;
		// advance in whole 20 ms steps, the rest carries over
		int step = total - this.timeAccumulator;
		// Timers and queued keys are handled before the state logic, so the state code sees their
		// effects in the same call.
		step(step, true);
		if (this.dialogActive) {
			this.dialog.update(step);
		} else if (this.state == -1) {
			prepare(false);
			this.menuMode = -1;
			// The intro state 34 comes first until introSeen is set.
			if (!this.introSeen) {
				changeState(34);
			} else {
				changeState(0);
			}
		} else if (this.state == 7) {
			this.miniGame.update(step);
			if (this.miniGame.timeLeft == 0) {
				this.miniGame.phase = 0;
				if (this.roundActive) {
					this.round++;
					this.roundActive = false;
					// Full marks give 600 and at least half gives 500. With maxScore 200, a score
					// of 120 earns 500 and a score below 100 earns nothing.
					if (this.miniGame.score >= this.miniGame.maxScore * 100 / 100) {
						addBonus(600);
					} else if (this.miniGame.score >= this.miniGame.maxScore * 50 / 100) {
						addBonus(500);
					}
					this.returnState = 5;
					showMessage(Util.format(Util.getText(131131), new String[]{new StringBuffer().append(this.round).append("").toString()}));
				} else {
					int[] params = this.charas[this.currentChara].params;
					// The long product keeps score * 70000 from overflowing int. A score of 50 out
					// of 100 adds 35000, and the total is then capped at 100000.
					params[4] = (int) (params[4] + this.miniGame.score * 70000L / this.miniGame.maxScore);
					this.charas[this.currentChara].params[4] = Math.min(100000, this.charas[this.currentChara].params[4]);
					this.charas[this.currentChara].params[3] -= 20000;
					this.charas[this.currentChara].params[3] = Math.max(0, this.charas[this.currentChara].params[3]);
				}
				// Only 21 and 5 are kept as return targets; any other returnState lands on 6.
				int nextState = this.returnState == 21 ? 21 : this.returnState == 5 ? 5 : 6;
				if (this.menuMode >= 0) {
					// The sound is chosen before changeState, so it follows the menu mode in
					// effect when the round ended.
					this.pendingSound = 116;
				} else {
					this.pendingSound = 118;
				}
				changeState(nextState);
				saveProgress();
				this.miniGame.phase = 0;
			}
		} else if (this.state == 32) {
			this.eventTimer += step;
			// The save fires only on the step that carries eventTimer across 10000. With a dialog
			// open the timer is put back to 9000, so the crossing and save come again about 1000
			// ms later.
			if (this.eventTimer - step < 10000 && this.eventTimer >= 10000) {
				saveProgress();
				if (this.dialogActive) {
					this.eventTimer = 9000;
				}
				if (this.state == 32) {
					requestRepaint();
				}
			}
			int delta = step;
			int x = this.cameraX;
			int y = this.cameraY;
			// Left wins over right and up over down. A 20 ms step moves the camera 300 units.
			if (this.keyLeft) {
				x -= delta * 15;
			} else if (this.keyRight) {
				x += delta * 15;
			}
			if (this.keyUp) {
				y -= delta * 15;
			} else if (this.keyDown) {
				y += delta * 15;
			}
			moveCamera(x, y, delta);
			animate(delta);
		} else if (this.state != 0 && this.state != 34 && this.state != 35) {
			if (this.state == 2) {
				this.dialog.update(step);
			} else if (this.state == 15) {
				this.dialog.update(step);
				// Level maps to dialog value 0 to 4 at the thresholds 7, 10, 13 and 15.
				if (this.level >= 15) {
					this.dialog.setValue(1, 4);
				} else if (this.level >= 13) {
					this.dialog.setValue(1, 3);
				} else if (this.level >= 10) {
					this.dialog.setValue(1, 2);
				} else if (this.level >= 7) {
					this.dialog.setValue(1, 1);
				} else {
					this.dialog.setValue(1, 0);
				}
			} else if (this.state == 31) {
				this.dialog.update(step);
			} else if (this.state == 3) {
				int[] result;
				if ((result = this.dialog.update(step)) != null) {
					// An empty name leaves the state unchanged.
					if (result[0] == 1 && result[1] == 36 && this.dialog.getInput(0).length() > 0) {
						this.enteredName = this.dialog.getInput(0);
						changeState(36);
					}
					if (result[0] == 0 && result[1] == 5) {
						changeState(0);
					}
				}
			} else if (this.state != 11 && this.state != 13 && this.state != 14 && this.state != 19 && this.state != 17) {
				if (this.state == 8) {
					int delta = step;
					int[] result;
					if ((result = this.dialog.update(delta)) != null) {
						if (result[0] == 1 && result[1] == 36 && this.dialog.getInput(0).length() > 0) {
							this.charas[this.currentChara].named = true;
							this.charas[this.currentChara].nameState = 1;
							this.charas[this.currentChara].name = this.dialog.getInput(0);
							// Keeping the default name completes naming without counting a rename
							// or saving.
							if (!this.charas[this.currentChara].name.equals(this.charas[this.currentChara].defaultName)) {
								this.renameCount++;
								saveProgress();
							}
							// type must be at least 3, or the lookup index is negative.
							unlock(Data.typeValues[this.charas[this.currentChara].type - 3]);
							// targetChara is put back after the state switch, so the value it held
							// before the switch survives it.
							int savedTarget = this.targetChara;
							if (this.menuMode == 4) {
								changeState(5);
							} else {
								changeState(6);
							}
							this.targetChara = savedTarget;
						} else if (result[0] == 0 && result[1] == 5) {
							changeState(6);
						}
					}
				} else if (this.state == 36) {
					// one image is loaded per step
					if (this.loadProgress == 0 && this.images != null) {
						// When images are already present from an earlier load, the next step goes
						// straight to finishing.
						this.loadProgress = 159;
					} else if (this.loadProgress == 0) {
						if (this.images == null) {
							// There are 158 slots, six of them prefilled from Assets.baseImages.
							// loadProgress 1 to 158 each handle slot loadProgress - 1, so a fresh
							// load takes 160 steps in all.
							this.images = new GameImage[158];
							this.images[28] = Assets.baseImages[0];
							this.images[31] = Assets.baseImages[1];
							this.images[37] = Assets.baseImages[2];
							this.images[36] = Assets.baseImages[3];
							this.images[38] = Assets.baseImages[4];
							this.images[34] = Assets.baseImages[5];
						}
						this.loadProgress++;
					} else if (this.loadProgress < 159) {
						int index = this.loadProgress - 1;
						int[] ids;
						// Entries of -1 and slots already filled are skipped but still use up a
						// step.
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
								-1, 786439, 786437, 786434, -1, -1, -1, -1})[index] != -1 && this.images[index] == null) {
							this.images[index] = new GameImage(GameImage.load(ids[index]), true);
							if (index != 106 && index != 107 && index != 90 && index != 91 && index != 92 && index != 93 && index != 94
									&& index != 95 && index != 96 && index != 97 && index != 98 && index != 125 && index != 126
									&& index != 127 && index != 128 && index != 129 && index != 130 && index != 131 && index != 132
									&& index != 133 && index != 135 && index != 137 && index != 141 && index != 142 && index != 147
									&& index != 148 && index != 149 && index != 150 && index != 154 && index != 153 && index != 146) {
								this.images[index].configure(0, 1, true);
							}
							// These three slots get a second configure call with false after the
							// general call with true.
							if (index == 27 || index == 85 || index == 84) {
								this.images[index].configure(0, 1, false);
							}
						}
						this.loadProgress++;
					} else if (this.loadProgress >= 159) {
						Util.playSound(4);
						setupWorld();
						changeState(5);
						// This is set after changeState, so step(false) on this same call returns
						// 4.
						this.loadFinished = true;
					}
				} else if (this.state == 9) {
					animate(step);
					moveCamera(this.charas[this.currentChara].getX(this.tileSize) * this.tileSize, this.charas[this.currentChara].getY(this.tileSize) * this.tileSize, step);
				} else if (this.state == 12) {
					updateEvent(step);
				} else if (this.state != 5 && this.state != 6 && this.state != 20 && this.state != 21 && this.state != 4) {
					if (this.state == 10 || this.state == 24) {
						int delta = step;
						// flags[6] limits the tutorial dialog to a single showing, on the step
						// that carries tutorialTimer past 2000 ms. The dialog takes four fifths of
						// each viewport side, which is 192 by 256 on a 240 by 320 screen.
						if (this.flags[6] == 0 && this.tutorialTimer < 2000 && this.tutorialTimer + delta >= 2000) {
							openDialog(null, 262164, null, null, -1, null, null, 4 * this.viewportWidth / 5, 4 * this.viewportHeight / 5, 4);
							this.dialogActive = true;
							this.flags[6] = 1;
							this.dialogKind = 1;
							requestRepaint();
						}
						this.tutorialTimer += delta;
						if (this.tutorialStep < 0) {}
					}
				} else {
					int delta = step;
					int focusX = 0;
					int focusY = 0;
					if (this.state == 5) {
						if (this.focusTargets[this.sequenceIndex] < 31) {
							focusX = this.charas[this.focusTargets[this.sequenceIndex]].getX(this.tileSize) * this.tileSize;
							focusY = this.charas[this.focusTargets[this.sequenceIndex]].getY(this.tileSize) * this.tileSize;
						} else if (this.focusTargets[this.sequenceIndex] >= 103 && this.focusTargets[this.sequenceIndex] <= 109) {
							// Focus targets 103 to 109 map to charas 10 to 16; for example, 105
							// focuses chara 12.
							int charaIndex = 10 + this.focusTargets[this.sequenceIndex] - 103;
							focusX = this.charas[charaIndex].getX(this.tileSize) * this.tileSize;
							focusY = this.charas[charaIndex].getY(this.tileSize) * this.tileSize;
						} else if (this.focusTargets[this.sequenceIndex] != 120 && this.focusTargets[this.sequenceIndex] != 124) {
							focusX = this.cameraX;
							focusY = this.cameraY;
						} else {
							// Targets 120 and 124 aim at the map's horizontal middle and at 30/100
							// of mapTop + mapBottom vertically; mapTop 0 and mapBottom 40 give 12
							// tiles down.
							focusX = (this.mapLeft + this.mapRight) * this.tileSize / 2;
							focusY = 30 * (this.mapTop + this.mapBottom) * this.tileSize / 100;
						}
					} else if (this.state == 6) {
						focusX = this.charas[this.targetChara].getX(this.tileSize) * this.tileSize;
						focusY = this.charas[this.targetChara].getY(this.tileSize) * this.tileSize;
					} else if (this.state != 20 && this.state != 21) {
						if (this.state == 4) {
							focusX = this.charas[9].getX(this.tileSize) * this.tileSize;
							focusY = this.charas[9].getY(this.tileSize) * this.tileSize;
						}
					} else {
						focusX = this.charas[this.currentChara].getX(this.tileSize) * this.tileSize;
						focusY = this.charas[this.currentChara].getY(this.tileSize) * this.tileSize;
					}
					animate(delta);
					// In menu mode 1 the camera holds still while animation goes on.
					if (this.menuMode != 1) {
						moveCamera(focusX, focusY, delta);
					}
					this.sequenceCooldown = Math.max(0, this.sequenceCooldown - delta);
					if (this.sequenceDelay > 0) {
						this.sequenceDelay = Math.max(0, this.sequenceDelay - delta);
						// The new sequence entry is shown only when the delay runs out, and it is
						// then held for a 1000 ms cooldown.
						if (this.sequenceDelay == 0) {
							this.shownSequenceIndex = this.sequenceIndex;
							this.sequenceCooldown = 1000;
							requestRepaint();
						}
					}
				}
			} else {
				this.dialog.update(step);
			}
		} else {
			this.dialog.update(step);
			Object placeholder = null;
			if (this.state == 0 && this.repaintPending && this.repaintPending) {
				requestRepaint();
				this.repaintPending = false;
			}
		}
		return step(step, false);
	}

	private int step(int elapsed, boolean advance) {
		if (advance) {
			if (this.refreshPending) {
				requestRepaint();
				this.refreshPending = false;
			}
			if (this.gaugePending > 0) {
				// A 20 ms step adds at most 63 to the gauge. The gauge is capped at 190000 and
				// gaugeLevel at 2, which it reaches from about 126667.
				int amount = Math.min(this.gaugePending, elapsed * 63333 / 20000);
				this.gauge = Math.min(190000, this.gauge + amount);
				this.gaugeLevel = Math.min(2, 3 * this.gauge / 190000);
				this.gaugePending -= amount;
			}
			if (this.meterIncrease > 0) {
				// Both meter changes move by elapsed / 3 per step, which is 6 for a 20 ms step.
				int amount = Math.min(this.meterIncrease, elapsed * 1000 / 3000);
				this.meterValue += amount;
				this.meterIncrease -= amount;
			}
			if (this.meterDecrease > 0) {
				int amount = Math.min(this.meterDecrease, elapsed * 1000 / 3000);
				this.meterValue -= amount;
				this.meterDecrease -= amount;
			}
			// animClock wraps to 0 at 999999.
			this.animClock = (this.animClock + elapsed) % 999999;
			if (this.messageTimer > 0) {
				this.messageTimer -= elapsed;
			}
			// -678912 marks an empty slot in the key queue
			if (this.queuedKeys == null) {
				// The queue is allocated on first use with five slots.
				this.queuedKeys = new int[5];
				this.queuedKeyTypes = new int[5];
				for (int k = 0; k < 5; k++) {
					this.queuedKeys[k] = -678912;
					this.queuedKeyTypes[k] = -678912;
				}
			}
			// The whole queue is drained in order within one step. Each key handled shifts the
			// rest forward one slot.
			while (this.queuedKeys[0] != -678912) {
				handleKey(this.queuedKeyTypes[0], this.queuedKeys[0]);
				for (int k = 0; k < 4; k++) {
					this.queuedKeys[k] = this.queuedKeys[k + 1];
					this.queuedKeyTypes[k] = this.queuedKeyTypes[k + 1];
				}
				this.queuedKeys[4] = -678912;
				this.queuedKeyTypes[4] = -678912;
			}
			if (this.menuMode != -1) {
				updateMode(elapsed);
			}
			return 0;
		}
		// A close request outranks a reset and clears both requests.
		if (this.closeRequested) {
			this.closeRequested = false;
			this.resetRequested = false;
			return 1;
		}
		if (this.resetRequested) {
			this.resetRequested = false;
			this.closeRequested = false;
			// State -1 makes the next update call prepare again and pick state 34 or 0.
			this.state = -1;
			requestRepaint();
			return 3;
		}
		if (this.loadFinished) {
			this.loadFinished = false;
			return 4;
		}
		return 0;
	}
}
