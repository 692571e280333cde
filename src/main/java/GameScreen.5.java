/**
  * Game screen state: achievements, dialogs and soft keys.
  */
public final class GameScreen {

  public int state = -1;

  public int messageState = -1;

  public int[] flags;

  private int selectedItem;

  public int selectedSlot;

  public int level = 0;

  /**
   * Both arrays are indexed by entry 0..24 and need at least 25 elements. completed gates both
   * navigation and unlocking.
   */
  private boolean[] enabledFlags;
  private boolean[] completed;
  private int frameCounter = 0;
  private boolean busy = false;
  private int cursorIndex;
  private int iconType = 1;
  /**
   * Compared in positionCursor against 30000 + difficulty3 * 10000, so with this default the check
   * holds only at difficulty3 0.
   */
  private int timeLimit = 35000;
  /**
    * Dialog box.
    */
  public Dialog board;

  public int screenWidth;

  public int screenHeight;

  public Sprite[] sprites;
  private int activeIndex;
  private int offsetX;
  private int cellSize;

  public int difficulty3;
  private int ammo;

  private int bombs;

  private int energy;

  public Settler[] elements;

  public int cursorIndex2;

  private int level2 = 1;

  private int hitCount;

  private int armor;

  private int countD;

  private int countE;

  private int activeCount;

  private int chainCount;

  private int[] counters = new int[7];

  private int coinTotal;

  private int experience;

  private int allUnlocked;

  private int bossKills;

  private int checkpoint;

  private int distance;

  private int bonusCount;

  private int failStreak;

  private int pickupCount;

  private int clock;

  private StageScreen soundManager;

  /**
   * Static, so it is shared across instances. findGroupEntries uses it to index a three-slot
   * array, so it must be 0..2 there.
   */
  private static int idleTicks = 0;
  private int[] dialogOptions;
  private int dialogIndex;
  private String[] messages = {""};
  private int dialogFade;
  private boolean active;

  /**
    * Returns the code for the given slot (0, 1 or 2) of an element that can still be upgraded, or -1.
    */
  private int getActionCode(int screenWidth, int screenHeight) {
    // The group codes are distinct, so at most one block sets n. Slot 1 is 0 for every eligible
    // group.
    int n = -1;
    // Groups 11, 12 and 16 stay eligible while their active members do not exceed that element's
    // waitTicks.
    if (screenWidth == 11 && countCompleted(screenWidth) <= elements[screenWidth].waitTicks) {
      if (screenHeight == 0) {
        n = 110;
      } else if (screenHeight == 1) {
        n = 0;
      } else if (screenHeight == 2) {
        n = 131092;
      }
    }
    if (screenWidth == 12 && countCompleted(screenWidth) <= elements[screenWidth].waitTicks) {
      if (screenHeight == 0) {
        n = 111;
      }  else if (screenHeight == 1) {
        n = 0;
      } else if (screenHeight == 2) {
        n = 131093;
      }
    }
    if (screenWidth == 16 && countCompleted(screenWidth) <= elements[screenWidth].waitTicks) {
      if (screenHeight == 0) {
        n = 115;
      } else if (screenHeight == 1) {
        n = 0;
      } else if (screenHeight == 2) {
        n = 131097;
      }
    }
    // Groups 13 to 15 each have one member (23, 24, 25), so they are eligible only until it is
    // active.
    if (screenWidth == 14 && !elements[24].active) {
      if (screenHeight == 0) {
        n = 113;
      } else if (screenHeight == 1) {
        n = 0;
      } else if (screenHeight == 2) {
        n = 131094;
      }
    }
    if (screenWidth == 13 && !elements[23].active) {
      if (screenHeight == 0) {
        n = 112;
      } else if (screenHeight == 1) {
        n = 0;
      } else if (screenHeight == 2) {
        n = 131095;
      }
    }
    if (screenWidth == 15 && !elements[25].active) {
      if (screenHeight == 0) {
        n = 114;
      } else if (screenHeight == 1) {
        n = 0;
      } else if (screenHeight == 2) {
        n = 131096;
      }
    }
    return n;
  }

  /**
   * Returns the code for the given slot (0, 1 or 2) of an active element below its level limit, or -1.
   */
  private int getSecondaryCode(int screenWidth, int screenHeight) {
    int n = -1;
    // Groups 11 and 12 allow waitTicks 0 and 1, and group 16 only 0.
    if (screenWidth == 11 && elements[11].active && elements[11].waitTicks < 2) {
      if (screenHeight == 0) {
        n = 104;
      } else if (screenHeight == 1) {
        n = 15;
      } else if (screenHeight == 2) {
        n = 131084;
      }
    }
    if (screenWidth == 12 && elements[12].active && elements[12].waitTicks < 2) {
      if (screenHeight == 0) {
        n = 105;
      } else if (screenHeight == 1) {
        n = 15;
      } else if (screenHeight == 2) {
        n = 131086;
      }
    }
    if (screenWidth == 16 && elements[16].active && elements[16].waitTicks < 1) {
      if (screenHeight == 0) {
        n = 109;
      } else if (screenHeight == 1) {
        n = 15;
      } else if (screenHeight == 2) {
        n = 131088;
      }
    }
    return n;
  }

  /**
    * Counts the active elements belonging to the given group; 999 counts all groups.
    */
  private int countCompleted(int screenWidth) {
    // Member ranges: 11 is 17..19, 12 is 20..22, 16 is 26..27, and 13/14/15 are 23/24/25. With 999
    // the total is at most 11.
    int n = 0;
    if (screenWidth == 11 || screenWidth == 999) n +=
      (elements[17].active ? 1 : 0) + (elements[18].active ? 1 : 0) +
       (elements[19].active ? 1 : 0);
    if (screenWidth == 12 || screenWidth == 999) n +=
      (elements[20].active ? 1 : 0) + (elements[21].active ? 1 : 0) +
       (elements[22].active ? 1 : 0);
    if (screenWidth == 16 || screenWidth == 999) n +=
        (elements[26].active ? 1 : 0) + (elements[27].active ? 1 : 0);
    if ((screenWidth == 13 || screenWidth == 999) && elements[23].active) n++;
    if ((screenWidth == 14 || screenWidth == 999) && elements[24].active) n++;
    if ((screenWidth == 15 || screenWidth == 999) && elements[25].active) n++;
    return n;
  }

  /**
    * Applies the currently selected dialog option.
    */
  private void applyTaskEffect(boolean secondTaskOption) {
    // Options come in threes, each value picking frame 0, 1 or 2 for one set of elements; 7 and 8
    // give element 5 frames 3 and 6. Values outside 0..20 change nothing.
    if (dialogOptions[dialogIndex] == 3) {
      elements[0].frame = 0;
      elements[2].frame = 0;
      elements[1].frame = 0;
    } else if (dialogOptions[dialogIndex] == 4) {
      elements[0].frame = 1;
      elements[2].frame = 1;
      elements[1].frame = 1;
    } else if (dialogOptions[dialogIndex] == 5) {
      elements[0].frame = 2;
      elements[2].frame = 2;
      elements[1].frame = 2;
    } else if (dialogOptions[dialogIndex] == 0) {
      elements[4].frame = 0;
      elements[6].frame = 0;
    } else if (dialogOptions[dialogIndex] == 1) {
      elements[4].frame = 1;
      elements[6].frame = 1;
    } else if (dialogOptions[dialogIndex] == 2) {
      elements[4].frame = 2;
      elements[6].frame = 2;
    } else if (dialogOptions[dialogIndex] == 6) {
      elements[5].frame = 0;
      elements[7].frame = 0;
    } else if (dialogOptions[dialogIndex] == 7) {
      elements[5].frame = 3;
      elements[7].frame = 1;
    } else if (dialogOptions[dialogIndex] == 8) {
      elements[5].frame = 6;
      elements[7].frame = 2;
    } else if (dialogOptions[dialogIndex] == 9) {
        elements[3].frame = 0;
    } else if (dialogOptions[dialogIndex] == 10) {
        elements[3].frame = 1;
    } else if (dialogOptions[dialogIndex] == 11) {
        elements[3].frame = 2;
    } else if (dialogOptions[dialogIndex] == 12) {
      energy = 0;
    } else if (dialogOptions[dialogIndex] == 13) {
      energy = 1;
    } else if (dialogOptions[dialogIndex] == 14) {
      energy = 2;
    } else if (dialogOptions[dialogIndex] == 15) {
      ammo = 0;
    } else if (dialogOptions[dialogIndex] == 16) {
      ammo = 1;
    } else if (dialogOptions[dialogIndex] == 17) {
      ammo = 2;
    } else if (dialogOptions[dialogIndex] == 18) {
      bombs = 0;
    } else if (dialogOptions[dialogIndex] == 19) {
      bombs = 1;
    } else if (dialogOptions[dialogIndex] == 20) {
      bombs = 2;
    }
    // The scene change runs after the option is applied, so the new values are already set.
    if (secondTaskOption) {
      changeScene(5);
    }
  }

  /**
    * Advances to the next active element and moves the view onto it.
    */
  private void positionCursor(int screenWidth) {
    // Timers tick before the cursor moves.
    tickTimers(screenWidth);
    int card = 0;
    // The search takes at most five steps. Past index 30 it wraps to 28, so after wrapping it
    // cycles through 28..30.
    while (!elements[cursorIndex2].active && card < 5) {
      cursorIndex2++;
      card++;
      if (cursorIndex2 > 30) cursorIndex2 = 28;
    }
    // Five steps always end at 28, whether or not element 28 is active.
    if (card >= 5) cursorIndex2 = 28;
    // Example: with timeLimit 35000 and difficulty3 0, 35000 > 30000, so the view goes to element
    // 8. With difficulty3 1 the limit is 40000 and the normal path runs.
    if (timeLimit > 30000 + difficulty3 * 10000) {
      clampView(elements[8].getCost(cellSize) * cellSize, elements[8].getYield(cellSize) * cellSize, 1000);
      return;
    }
    // A cost of -1 leaves the view where it is.
    if (elements[cursorIndex2].getCost(cellSize) != -1) {
      clampView(elements[cursorIndex2].getCost(cellSize) * cellSize, elements[cursorIndex2].getYield(cellSize) * cellSize -
        offsetX / 20, screenWidth);
    }
  }

  /**
    * Picks the selected slot among the active elements of the selected group.
    */
  private void findGroupEntries() {
    // Holds at most three matches, and a fourth would throw ArrayIndexOutOfBoundsException.
    // Unfilled slots stay 0, so selecting one picks element 0.
    int[] n = new int[3];
    int m = 0;
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] != null && elements[i].partnerIndex == selectedItem &&
          elements[i].kind >= 3 && elements[i].active) {
        n[m] = i;
        m++;
      }
    }

    // State 21 keeps the previous selectedSlot.
    if (state != 21) selectedSlot = n[idleTicks];

  }

  /**
    * Moves to the given entry, or to the next or previous one, skipping entries not marked completed.
    */
 private void moveSelection(int index, boolean forward) {
    int i, direct, rPos;
    // An index of 0..24 jumps straight there, and -1 steps one entry from the current one.
    // Example: frameCounter 0 going back gives (0 - 1 + 25) % 25 = 24.
    direct =  (forward) ? 1 : -1;
    rPos = index > -1 ? index : forward ? (frameCounter + 1) % 25 :
    ((frameCounter -1) + 25) % 25;
    // The outer loop runs once. The inner walk stops on the first completed entry, which may be
    // the start itself.
    while (true) {
      i = rPos;
      boolean good = false;
      // A start index must be 0..24, since completed[i] is read before any wrap.
      while (i < 0 || i >= 25 || !good) {
        if (completed[i]) {
          good = true;
          break;
        }
        // Adding direct + 25 keeps the sum non-negative, so a backward step from 0 gives (0 + 24)
        // % 25 = 24. At least one entry must be completed, or this walk never ends.
        rPos = (i + (direct + 25)) % 25;
        i = rPos;
      }
      frameCounter = i;
      refreshDisplay();
      return;
    }
  }

  /**
    * Rebuilds the dialog for the current entry.
    */
  private void refreshDisplay() {
    int[] anim = {196680, 196681, 196682, 196683, 196684, 196685, 196686, 196687, 196688, 196689, 196690, 196691,
    196692, 196693, 196694, 196695, 196696, 196697, 196698, 196699, 196700, 196701, 196702, -2, 196703};
    int[] msg = {196656, 196657, 196658, 196659, 196660, 196661, 196662, 196663, 196664, 196665, 196666, 196667,
    196668, 196669, 196670, 196671, 196672, 196673, 196674, 196675, 196676, 196677, 196678, -2, 196679};
    String[] desc;
    desc = new String[] {"", ""};
    // Shows the counter tied to the entry; entries without one show "0".
    desc[0] = (frameCounter == 1 || frameCounter == 2 || 
    frameCounter == 3) ? ("" + hitCount) :
      (frameCounter == 4) ? ("" + armor) :
      (frameCounter == 5) ? ("" + countD) :
      (frameCounter == 6) ? ("" + countE) :
      (frameCounter == 23) ? ("" + bossKills) :
      (frameCounter == 22) ? ("" + failStreak) :
      (frameCounter == 18) ? ("" + distance) :
      (frameCounter == 15) ? ("" + coinTotal) :
      (frameCounter == 24) ? ("" + pickupCount) : "0";
    desc[1] = enabledFlags[frameCounter] ? Strings.getText(196704) : Strings.getText(196705);
    int frCount = 0;
    // The number is the position among completed entries up to this one. Example: with completed
    // at 0, 2 and 5 and frameCounter 5, the title starts "3. ".
    for (int i = 0; i <= frameCounter; i++) {
      if (completed[i]) {
        frCount++;
      }
    }
    String name = frCount + ". " + Strings.getText(msg[frameCounter]);
    // While busy, the unlock notice (style 4) is shown instead of the entry detail (style 5).
    if (busy) {
      openDialog(null, 196706,
        new String[] {Strings.getText(msg[frameCounter])}, null, -1,
        null, sprites[81], screenWidth * 4 / 5, screenHeight * 4 / 5, 4);
    } else {
      openDialog(name, -1, null, sprites[81], anim[frameCounter], desc,
        null, screenWidth * 4 / 5, screenHeight * 9/ 10, 5);
    }
    iconType = 0;
    if (frameCounter == 4 || frameCounter == 5 || frameCounter == 6 ||
        frameCounter == 17 || frameCounter == 18 || frameCounter == 24 ||
        frameCounter == 23) {
      iconType = 1;
    } else if (frameCounter == 11 || frameCounter == 12 || frameCounter == 10 ||
        frameCounter == 9 || frameCounter == 7 || frameCounter == 8) {
      iconType = 2;
    } else if (frameCounter == 1 || frameCounter == 2 || frameCounter == 3 ||
      frameCounter == 13 || frameCounter == 14 || frameCounter == 15 ||
      frameCounter == 16 || frameCounter == 22) {
      iconType = 3;
    } else if (frameCounter == 19 || frameCounter == 0 || frameCounter == 21 || frameCounter == 20) {
     iconType = 4;
    }
    if (busy) {
      board.setIcon(1, iconType);
    } else {
      // Entries not yet unlocked show icon 0 instead of their type.
      if (enabledFlags[frameCounter]) {
        board.setIcon(0, iconType);
      } else {
        board.setIcon(0, 0);
      }
    }
    // Soft keys are recomputed last, since they read busy and the new board.
    updateSoftKeys();
  }

  /**
    * Checks whether an achievement was accomplished and, if so,
    * opens the notification dialog for the first one found.
    */
  private void checkUnlocks() {
    // Entry 0 has no condition, so it is never unlocked here.
    for (int i = 0; i < 25; i++) {
      if (!enabledFlags[i] && completed[i] &&
          ((i == 1 && hitCount > 0) ||
          (i == 2 && hitCount > 19) ||
          (i == 3 && hitCount > 99) ||
          (i == 4 && armor > 14) ||
          (i == 5 && countD > 29) ||
          (i == 6 && countE > 49) ||
          (i == 7 && activeCount > 2) ||
          (i == 8 && activeCount > 5) ||
          (i == 9 && activeCount > 10) ||
          (i == 10 && chainCount > 9) ||
          (i == 11 && chainCount > 19) ||
          (i == 12 && chainCount > 29) ||
          (i == 13 && counters[6] > 1) ||
          (i == 14 && counters[6] > 3) ||
          (i == 15 && coinTotal > 9) ||
          (i == 16 && experience == 0 && level >= 18) ||
          (i == 19 && allUnlocked == 1) ||
          (i == 17 && checkpoint >= 3) ||
          (i == 20 && level2 <= 50 && level >= 18) ||
          (i == 21 && level2 <= 20 && level >= 18) ||
          (i == 18 && distance >= 20) ||
          (i == 22 && failStreak >= 3) ||
          (i == 23 && bossKills >= 2) ||
          (i == 24 && pickupCount >= 20)
          )) {
        // busy is set before refreshDisplay so the notice layout is built.
        frameCounter = i;
        busy = true;
        cursorIndex = 0;
        enabledFlags[i] = true;
        refreshDisplay();
        bonusCount++;
        // On the first unlock ever (flags[7] is 0), a different dialog replaces the notice and the
        // unlock and bonus are rolled back, so the same entry unlocks again on a later call.
        if (flags[7] == 0) {
          openDialog(null, 262165,
          null, null, -1,
          null, null, screenWidth * 4 / 5, screenHeight * 4 / 5, 4);
          busy = true;
          flags[7] = 1;
          cursorIndex = 9;
          updateSoftKeys();
          enabledFlags[i] = false;
          bonusCount--;
        }
        // Stops the loop, so at most one unlock happens per call.
        i = 25;
      }
    }
  }

  /**
    * Opens the notification dialog.
    */
  public final void openDialog(String title, int textId, String[] textArgs, Sprite textIcon, int detailId, String[] detailArgs, Sprite detailIcon, int width, int height, int style) {
    // Each call replaces the board, so earlier dialog state is dropped.
    board = new Dialog();
    board.configure(1, 2, 3);
    // Null argument lists become empty, so format always gets an array.
    if (textArgs == null) textArgs = new String[0];
    if (detailArgs == null) detailArgs = new String[0];
    if (title != null && title.length() > 0) {
      board.setTitle(title, null, 1);
    }
    board.setEntry(0, 1, Strings.format(Strings.getText(textId), textArgs), textIcon, 0);
    board.setEntry(1, 1, Strings.format(Strings.getText(detailId), detailArgs), detailIcon, 0);
    board.setStyle(style);
    board.layout(width, height, false);
    board.refresh();
    board.open(1);
  }

  /**
    * Sets the softkey information for the current screen.
    */
  public final void updateSoftKeys() {
    // Cleared first so keys from the previous screen never accumulate.
    Strings.clearSoftKeys();

    // messageState takes priority over busy, and busy over state.
    if (messageState == 0 || messageState == 1 ||
        messageState == 4 || messageState == 9 || messageState == 10) {
      Strings.addSoftKey(9, 0);
      if (messageState == 0 || messageState == 1) {
        Strings.addSoftKey(6786, 0);
        return;
      }
      return;
    }
    if (busy) {
      Strings.addSoftKey(1, 0);
      return;
    }
    if (state == -1 || state == 36 ||
        state == 37 || state == 38 ||
        state == 28 || state == 29) {
      // These states show no soft keys.
      return;
    }
    // States 3 and 8 only refresh an existing board and add no keys.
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
    if (state == 2 || state == 11 || state == 14
      || state == 19 || state == 30) {
      Strings.addSoftKey(2, 0);
      Strings.addSoftKey(7, 0);
      return;
    }
    if (state == 13 || state == 17 || state == 35 ||
        state == 33 || state == 34) {
      Strings.addSoftKey(1, 0);
      return;
    }
    if (state == 10) {
      // Key 5 appears only when flags[6] is non-zero.
      boolean canBuy = (flags[6] == 0);
      if (!canBuy) {
        Strings.addSoftKey(5, 0);
      }
      return;
    }
    if (state == 15 || state == 31) {
      Strings.addSoftKey(5, 0);
      return;
    }
    if (state == 6
      || state == 20 || state == 21 || state == 22
        || state == 4) {
      // No keys are added while dialogFade is positive.
      if (dialogFade > 0) return;
      Strings.addSoftKey(6789, 0);
      Strings.addSoftKey(6788, 0);
      return;
    }
    if (state == 32) {
      // Key 1 appears once clock reaches 10000.
      if (clock >= 10000) {
        Strings.addSoftKey(1, 0);
      }
      return;
    }
    // Every state that reaches here gets key 9, including 5 and 7, which may add one more.
    Strings.addSoftKey(9, 0);
    if (state == 5) {
      if (dialogFade > 0) {
        return;
      }
      Strings.addSoftKey(6789, 0);
      return;
    }
    if (state == 7) {
      // soundManager must be set for state 7.
      if (soundManager.phase == 99) {
        Strings.addSoftKey(1, 0);
      }
      return;
    }
  }
}
