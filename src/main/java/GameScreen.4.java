import javax.microedition.lcdui.Canvas;

public final class GameScreen {
	public int state = -1;

	public int messageState = -1;

	public int[] flags;

	private int selectedItem;

	public int selectedSlot;

	public int level = 0;

	private boolean[] enabledFlags;

	private boolean busy = false;

	private int cursorIndex;

	public int timeLimit = 35000;

	public int screenWidth;

	public int screenHeight;

	private boolean dirty;

	private static byte[] byteBuffer;

	private int activeIndex;

	public int difficulty3 = 0;

	public Settler[] units;

	public OutlinedFont font;

	private int armor;

	private int allUnlocked;

	private boolean errorPending;

	private int debitPending;

	private static int idleTicks = 0;

	private String[] messages = new String[] { "" };

	private int[] hotkeys;

	private int[] actions;

	private String[][] dialogLines;

	private int cursor2;

	private int dialogPrevPos;

	private int idleTimer;

	private int moveSteps;

	private int dialogFade;

	private int nextScreen = -1;

	private boolean active;

	private void handleKey(int type, int key, int code) {
		// All input is ignored while the menu fades in. buildMenu sets this to 700 in states 6, 21
		// and 4.
		if (dialogFade > 0) {
			return;
		}

		if (type != 0 && type != 3) {
			return;
		}

		if (key == 54 || key == 52) {
			int step = (key == 54) ? 1 : -1;
			dialogPrevPos = cursor2;
			// Adding actions.length keeps the index non-negative when stepping left; with 5
			// entries, (0 - 1 + 5) % 5 = 4, so moving left from the first entry wraps to the last.
			cursor2 = (cursor2 + step + actions.length) % actions.length;
			// Entries of -1 are hidden, so the cursor keeps stepping in the same direction until
			// it lands on a real action.
			while (actions[cursor2] == -1) {
				cursor2 = (cursor2 + step + actions.length) % actions.length;
			}
			if (state == 20) {
				selectedSlot = actions[cursor2];
			}

			// The move animation starts only when the cursor actually changed. It runs 1000 in
			// states 6 and 21 and 500 elsewhere, with 2 steps for key 54 and 1 for key 52.
			if (cursor2 != dialogPrevPos) {
				idleTimer = (state == 6 || state == 21) ? 1000
						: 500;
				moveSteps = (key == 54) ? 2 : 1;
			}

			return;
		} else if ((type == 0 && key == 56)
				|| (type == 3 && code == 6788)) {
			if (state == 6) {
				nextScreen = selectedItem;
				changeScene(5);
			} else if (state == 20) {
				selectedSlot = actions[cursor2];
				nextScreen = 124;
				changeScene(5);
			} else if (state == 21) {
				nextScreen = selectedSlot;
				changeScene(20);
			} else if (state == 4) {
				nextScreen = 9;
				changeScene(5);
			}
		} else if (active && code == Canvas.KEY_NUM1) {
			addScore(6333);
		} else if (active && code == Canvas.KEY_NUM3) {
			addElapsed(1000);
		} else if (active && code == Canvas.KEY_NUM7) {
			startStage(true);
		} else if (active && code == Canvas.KEY_NUM9) {
			startStage(false);
		} else if ((type == 0 && key == 53)
				|| (type == 3 && code == 6789)) {
			// This is cleared before the action runs, so the message check after the chain
			// reflects only this action.
			errorPending = false;
			if (actions[cursor2] == 8) {
				if (timeLimit > 0) {
					// The remaining time is shown in whole seconds and never below 1: 35000 gives
					// 35, and 400 gives 1.
					setMessage(Strings
							.format(
									Strings.get(131117),
									new String[] { Math.max(1,
											timeLimit / 1000) + "" }));
					nextScreen = 8;
				} else {
					changeScene(11);
				}
			} else if (actions[cursor2] >= 11
					&& actions[cursor2] < 17) {
				selectedItem = actions[cursor2];
				changeScene(6);
			} else if (actions[cursor2] == 122) {
				// The extra last entry (code 122) forwards key 56 and leaves without rebuilding
				// the menu.
				onKey(56, 0);
				return;
			} else if (actions[cursor2] >= 103 && actions[cursor2] <= 109) {
				// Codes 103..109 map to unit slots 10..16 and to cost index 0..6. An inactive unit
				// is unlocked; an active one is upgraded by one waitTicks level.
				int idx = actions[cursor2] - 103;
				if (!units[idx + 10].active) {
					if (trySpend(Config.unlockCosts[idx])) {
						units[idx + 10].active = true;
					}
				} else if (trySpend(Config.upgradeCosts[idx])) {
					units[idx + 10].waitTicks++;
					if (flags[10] == 0) {
						showPopup(null, 327681,
								null, null, -1,
								null, null, 4 * screenWidth / 5,
								4 * screenHeight / 5, 4);
						busy = true;
						flags[10] = 1;
						cursorIndex = 5;
						updateSoftKeys();
					}
					nextScreen = idx + 109;
				}
				if (!errorPending) {
					onUpgradePurchased();
					units[idx + 10].wanderTimer = 1;
					nextScreen = idx + 10;
					// This is recomputed only while still 0, so once every slot from 10 to 16 is
					// active and the level thresholds are met it stays 1. Null slots do not block
					// it.
					if (allUnlocked == 0) {
						allUnlocked = 1;
						for (int i = 10; i <= 16; i++) {
							if (units[i] != null
									&& !units[i].active) {
								allUnlocked = 0;
							}
						}
						if (units[11].waitTicks < 2
								|| units[12].waitTicks < 2
								|| units[16].waitTicks < 1) {
							allUnlocked = 0;
						}
						if (allUnlocked == 1) {
							refreshProgress();
						}
					}
				}
			} else if (actions[cursor2] == 10) {
				if (trySpend(60)) {
					// If this unit is already nearly full, no refill happens, and the pending
					// debit is reduced by the 60 just charged, floored at 0.
					if (units[10].needs[5] > 99990) {
						setMessage(Strings.get(131120));
						debitPending = Math.max(0, debitPending - 60);
					} else {
						units[10].needs[5] = 100000;
						units[10].alertTimer = 1;
						armor++;
						refreshProgress();
					}
					nextScreen = 10;
				}
			} else if (actions[cursor2] == 124) {
				changeScene(20);
				selectedSlot = actions[cursor2];
				if (flags[11] == 0) {
					showPopup(null, 327682, null,
							null, -1, null, null,
							4 * screenWidth / 5, 4 * screenHeight / 5,
							4);
					busy = true;
					flags[11] = 1;
					cursorIndex = 6;
					updateSoftKeys();
				}
			} else if (actions[cursor2] == 9) {
				changeScene(4);
			} else if (actions[cursor2] == 102) {
				changeScene(15);
			} else if (actions[cursor2] >= 110 && actions[cursor2] <= 115) {
				// Codes 110..115 give kind index 0..5. The slot search matches units whose kind
				// minus 3 equals that index.
				int idx = actions[cursor2] - 110;

				// first inactive slot holding this kind
				int slot;
				for (slot = 17; slot < 27; slot++) {
					if (units[slot] != null
							&& units[slot].kind - 3 == idx
							&& !units[slot].active) {
						break;
					}
				}

				if (slot <= 27
						&& trySpend(Config.recruitCosts[idx])) {
					selectedSlot = slot;
					// This is indexed by slot - 17, so its 11 entries cover slots 17..27.
					int[] ids = new int[] { 65568, 65569, 65570, 65571,
							65572, 65573, 65574, 65575, 65576, 65577,
							131072 };
					units[slot].name = fixText(Strings
							.get(ids[slot - 17]));
					debitPending = Math.max(0, debitPending
							- Config.recruitCosts[idx]);
					changeScene(8);
					nextScreen = idx + 11;
				}
			} else if (actions[cursor2] == 126) {
				changeScene(31);

				prepareView(0, true);
				updateSoftKeys();
				if (flags[7] == 0) {
					showPopup(null,
							262165, null,
							null, -1, null, null,
							4 * screenWidth / 5, 4 * screenHeight / 5,
							4);
					busy = true;
					flags[7] = 1;
					cursorIndex = 2;
					updateSoftKeys();
				}
			} else if (actions[cursor2] == 116) {
				// In state 21 the target is the selected unit's group; otherwise it is the
				// selected building. Both must be 11..16, since the cost table is indexed from 11.
				int idx = state == 21 ? units[selectedSlot].group
						: selectedItem;
				if (trySpend(Config.supplyCosts[idx - 11])) {
					if (units[idx].needs[0] > 30000) {
						setMessage(Strings.get(131119));
						debitPending = Math
								.max(0, debitPending
										- Config.supplyCosts[idx - 11]);
					} else {
						// The refill grows with upgrade level: waitTicks 2 gives 100000 + 2 *
						// 100000 / 4 = 150000.
						units[idx].needs[0] = 100000
								+ units[idx].waitTicks * 100000 / 4;
					}
					if (state == 21) {
						units[selectedSlot].updateTask(1, 1);
					} else {
						// Without a selected unit, every active member of the group whose needs[0]
						// is below 30000 gets its task updated.
						for (int i = 17; i <= 27; i++) {
							if (units[i] != null
									&& units[i].active
									&& units[i].needs[0] < 30000
									&& units[i].group == idx) {
								units[i].updateTask(1, 1);
							}
						}
					}
				}
			} else if (actions[cursor2] == 117) {
				if (state == 6) {
					if (trySpend(Config.repairCosts[selectedItem - 11])) {
						// Here idx is a flag. It stays 1, meaning nothing to repair, only if the
						// building is at least 99990 and no active member is below 83333.
						int idx = 1;
						if (units[selectedItem].needs[5] < 99990) {
							idx = 0;
						}
						for (int i = 17; i <= 27; i++) {
							if (units[i] != null
									&& units[i].active
									&& units[i].group == selectedItem
									&& units[i].needs[5] < 83333) {
								idx = 0;
							}
						}
						if (idx != 0) {
							setMessage(Strings.get(131120));
							debitPending = Math
									.max(0,
											debitPending
													- Config.repairCosts[selectedItem - 11]);
						} else {
							units[selectedItem].needs[5] = 100000;
							units[selectedItem].alertTimer = 1;

							for (int i = 17; i <= 27; i++) {
								if (units[i] != null
										&& units[i].active
										&& units[i].group == selectedItem) {
									units[i].needs[5] = 100000;
									units[i].alertTimer = 1;
								}
							}
							armor++;
							refreshProgress();
						}
					}
				} else if (state == 21
						&& trySpend(Config.unitRepairCosts[units[selectedSlot].kind - 3])) {
					if (units[selectedSlot].needs[5] > 83333) {
						setMessage(Strings.get(131120));
						debitPending = Math
								.max(0,
										debitPending
												- Config.unitRepairCosts[units[selectedSlot].kind - 3]);
					} else {
						// A single unit repair restores 95000, not the full 100000 used for
						// buildings.
						units[selectedSlot].needs[5] = 95000;
						units[selectedSlot].alertTimer = 1;
						armor++;
						refreshProgress();
					}
				}
			} else if (actions[cursor2] == 118) {
				idleTicks = 0;
				if (state == 6 && countCompleted(selectedItem) > 1) {
					changeScene(9);
					findGroupEntries();
				} else {
					findGroupEntries();
					startGroupAction();
				}
			} else if (actions[cursor2] == 119) {
				idleTicks = 0;
				changeScene(22);
				openUnitList();
			} else if (actions[cursor2] == 121) {
				rememberState(state);
				changeScene(10);
			} else if (actions[cursor2] >= 17
					&& actions[cursor2] <= 27) {
				selectedSlot = actions[cursor2];
				changeScene(21);
			}

			if (errorPending) {
				setMessage(Strings.get(131116));
				return;
			}
			buildMenu();
		}
	}

	/**
	 * labels, actions and hotkeys are parallel arrays and must keep equal lengths. Every removal
	 * or append below changes all three together.
	 */
	private void buildMenu() {
		idleTimer = 0;
		String[] labels = null;
		int[] ids;
		// The label and its price are separated by a space only when string 131114 is longer than
		// 3 characters.
		String space = Strings.get(131114).length() > 3 ? " "
				: "";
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
			// is -1 when the level is too low. Code 9 sits second when difficulty3 is 0 and eighth
			// otherwise.
			actions = new int[] { units[11].active ? 11 : 104,
					difficulty3 == 0 ? 9 : -1, 8,
					units[12].active ? 12 : 105,
					level >= 7 ? (units[13].active ? 13 : 106) : -1,
					level >= 10 ? (units[14].active ? 14 : 107) : -1,
					level >= 6 ? (units[10].active ? 10 : 103) : -1,
					difficulty3 >= 1 ? 9 : -1,
					level >= 13 ? (units[15].active ? 15 : 108) : -1,
					level >= 15 ? (units[16].active ? 16 : 109) : -1,
					countCompleted(999) > 0 ? 124 : -1, -1 };

			hotkeys = new int[] { 9, 15, 7, 10, 14, 12, 1, 7, 13, 11,
					0, 3 };
		} else if (state == 6) {
			dialogFade = 700;
			ids = new int[] { 131104, 131105, 131106, 131107, 131108, 131109 };
			labels = new String[] {
					Strings.get(131100)
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { Config.supplyCosts[selectedItem - 11] + "" }),
					Strings.get(131102)
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { Config.repairCosts[selectedItem - 11] + "" }),
					Strings.get(ids[selectedItem - 11]),
					Strings.get(131110),
					Strings.get(131112),
					Strings.get(getActionCode(selectedItem, 2))
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { Config.recruitCosts[selectedItem - 11] + "" }),
					Strings.get(getSecondaryCode(selectedItem, 2))
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { Config.upgradeCosts[selectedItem - 10] + "" }) };

			actions = new int[] {
					countCompleted(selectedItem) > 0 ? 116 : -1,
					countCompleted(selectedItem) > 0 ? 117 : -1,
					countCompleted(selectedItem) > 0 ? 118 : -1,
					countCompleted(selectedItem) > 0 ? 119 : -1,
					countCompleted(selectedItem) > 0 ? 121 : -1,
					getActionCode(selectedItem, 0),
					getSecondaryCode(selectedItem, 0) };

			hotkeys = new int[] { 2, 1, 4, 6, 5,
					getActionCode(selectedItem, 1),
					getSecondaryCode(selectedItem, 1) };
		} else if (state == 4) {
			dialogFade = 700;
			labels = new String[] {
					Strings.get(131098),
					Strings.get(131099),
					"" };

			actions = new int[] { 102, 126, -1 };

			hotkeys = new int[] { 5, 8, 3 };
		} else if (state == 21) {
			dialogFade = 700;
			int idx = units[selectedSlot].kind - 3;
			ids = new int[] { 131104, 131105, 131106, 131107, 131108, 131109 };

			labels = new String[] {
					Strings.get(ids[idx]),
					Strings.get(131110),
					Strings.format(Strings.get(131101),
							new String[] { units[selectedSlot].title })
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { Config.supplyCosts[idx] + "" }),
					Strings.format(Strings.get(131103),
							new String[] { units[selectedSlot].title })
							+ space
							+ Strings.format(Strings.get(131113),
									new String[] { Config.unitRepairCosts[idx] + "" }),
					Strings.get(131112),
					Strings.get(-2) };

			actions = new int[] { 118, 119, 116, 117, 121, -1 };

			hotkeys = new int[] { 4, 6, 2, 1, 5, 3 };
		} else if (state == 20) {
			labels = new String[] { units[17].title, units[18].title,
					units[19].title, units[20].title, units[21].title,
					units[22].title, units[23].title, units[24].title,
					units[25].title, units[26].title, units[27].title, };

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

			hotkeys = new int[] { 9, 9, 9, 10, 10, 10, 14, 12, 13,
					11, 11 };
		} else {
			return;
		}

		updateSoftKeys();

		// While a message is active, entries it does not yet allow are turned into -1 and dropped
		// in the same pass.
		for (int i = 0; i < actions.length; i++) {
			// while a message is shown, entries it does not allow yet are hidden
			if (messageState > -1) {
				int code = actions[i];
				boolean skip = false;
				if (code == 105 || code == 9 || code == 124) {
					skip = true;
				} else if (code == 104 && units[11].active) {
					skip = true;
				} else if (code == 121 && messageState < 3) {
					skip = true;
				} else if (code == 118 && messageState < 7) {
					skip = true;
				} else if (code == 116 && messageState < 8) {
					skip = true;
				} else if (code == 117 && messageState < 11) {
					skip = true;
				} else if (code == 119 && messageState < 12) {
					skip = true;
				} else if (code == 8 && messageState > -1
						&& messageState != 13) {
					skip = true;
				}
				if (skip) {
					actions[i] = -1;
				}
			}
			if (actions[i] == -1) {
				String[] newLabels = new String[labels.length - 1];
				int[] newActions = new int[actions.length - 1];
				int[] newHotkeys = new int[hotkeys.length - 1];
				for (int j = 0; j < i; j++) {
					newLabels[j] = labels[j];
					newActions[j] = actions[j];
					newHotkeys[j] = hotkeys[j];
				}
				for (int j = i; j < newActions.length; j++) {
					newLabels[j] = labels[j + 1];
					newActions[j] = actions[j + 1];
					newHotkeys[j] = hotkeys[j + 1];
				}
				labels = newLabels;
				actions = newActions;
				hotkeys = newHotkeys;
				// If the cursor's own entry is removed it resets to 0. An entry removed before it
				// shifts the cursor down by one. i-- rechecks the entry that moved into position
				// i.
				if (cursor2 == i) {
					cursor2 = 0;
				} else if (cursor2 > i) {
					cursor2--;
				}
				i--;
			}
		}

		// Menus in states 6, 21 and 4 always end with the code 122 entry and hotkey 16, added
		// after filtering so it is never removed.
		if (state == 6 || state == 21 || state == 4) {
			String[] newLabels = new String[labels.length + 1];
			int[] newActions = new int[actions.length + 1];
			int[] newHotkeys = new int[hotkeys.length + 1];
			for (int i = 0; i < actions.length; i++) {
				newLabels[i] = labels[i];
				newActions[i] = actions[i];
				newHotkeys[i] = hotkeys[i];
			}
			newLabels[newLabels.length - 1] = Strings.get(131121);
			newActions[newActions.length - 1] = 122;
			newHotkeys[newHotkeys.length - 1] = 16;
			labels = newLabels;
			actions = newActions;
			hotkeys = newHotkeys;
		}

		// nextScreen also names an action code to put the cursor on. If the code appears twice,
		// the last match wins. It is reset so it applies only once.
		if (nextScreen != -1) {
			for (int i = 0; i < actions.length; i++) {
				if (nextScreen == actions[i]) {
					cursor2 = i;
				}
			}
			nextScreen = -1;
		}

		// -1 marks that there is no previous cursor position after a rebuild.
		this.dialogPrevPos = -1;

		this.dialogLines = new String[labels.length][];
		for (int i = 0; i < labels.length; i++) {
			// Each label is wrapped to two thirds of the screen width; at 240 pixels wide that is
			// 160.
			this.dialogLines[i] = Dialog.wrapText(labels[i], this.font,
					2 * this.screenWidth / 3);
		}
	}

}
