public final class GameScreen {
    public int state = -1;
    /**
     * Field initializers run in order, so this starts at -1, the same as state.
     */
    private int previousMenuState = state;
    public int messageState = -1;
    private boolean introShown = false;
    private int delayTimer = 0;
    public int[] flags;
    private int selectedGroup;
    public int selectedUnit;
    public int level = 0;
    private boolean[] enabledFlags;
    private boolean busy = false; // a popup/dialog is blocking input
    private int popupType;
    public int timeLimit = 35000;
    public Dialog board;
    private String playerName = "";
    public int screenWidth;
    public int screenHeight;
    private int[] pendingKeys;
    private int[] pendingValues;
    private boolean menuInputSeen;
    private boolean moveUp;
    private boolean moveDown;
    private boolean moveLeft;
    private boolean moveRight;
    private int menuChoice;
    private static byte[] byteBuffer;
    public Sprite[] sprites;
    private int mapTop;
    private int mapLeft;
    private int mapRight;
    private int mapBottom;
    private int extraValue;
    private int scrollSpeedX;
    private int scrollSpeedY;
    private int scale;
    private int cameraX;
    private int cameraY;
    private int cameraOffsetX;
    private int cameraOffsetY;
    public int difficulty = 0;
    public Settler[] units;
    private boolean command9Received;
    private boolean quitRequested;
    private boolean mapViewed;
    public OutlinedFont font;
    public int activeUnit;
    public int[] counts = new int[6];
    private int roundNumber = 1;
    private int successCount;
    private int firstTypeCount;
    private int strongUnitCount;
    private int roundStep;
    private int[] typeCounts = new int[7];
    private int failureCount;
    private int longestStreak;
    private int longestService;
    private int targetValue = 1900;
    private int chapter = 0;
    private int overviewTime;
    private int balance;
    private StageScreen stageScreen;
    private static int selectionIndex = 0;
    private static int[] candidateUnits;
    private static int candidateIndex;
    private int popupProgress;
    private int[] dialogOptions;
    private int dialogIndex;
    public boolean autoPlay;
    private String[] messages = {""};
    private int messageTimer = 0;
    private int messageBoxHeight;
    private int nextScreen = -1;
    private boolean touchEnabled;
    public static boolean debugMode = false;

    public final void showMessage(String text) {
        // Text is wrapped to the screen width minus 2.
        messages = Dialog.wrapText(text, font, screenWidth - 2);
        messageTimer = 3000;
        // For example, 3 lines, a font height of 12 and a soft key height of 20 give 3 * 13 + 20 =
        // 59.
        messageBoxHeight = messages.length * (font.getHeight() + 1) + MainCanvas.getSoftKeyHeight();
    }

    /** Moves the camera toward the target, limited by the elapsed time and kept inside the map bounds. */
    private void moveCamera(int targetX, int targetY, int elapsed) {
        // Each axis moves at most elapsed * speed / 1200 toward its target. For example, speed 600
        // and elapsed 100 allow a step of 50.
        if (targetX < cameraX) {
            targetX = Math.max(targetX, cameraX - elapsed * scrollSpeedX / 1200);
        }
        if (targetX > cameraX) {
            targetX = Math.min(targetX, cameraX + elapsed * scrollSpeedX / 1200);
        }
        if (targetY < cameraY) {
            targetY = Math.max(targetY, cameraY - elapsed * scrollSpeedY / 1200);
        }
        if (targetY > cameraY) {
            targetY = Math.min(targetY, cameraY + elapsed * scrollSpeedY / 1200);
        }
        // Clamping runs after the speed limit, so the camera may still jump when the map bounds
        // move. X keeps a third of the screen width clear of both edges. The top Y limit is mapTop
        // itself with no margin.
        cameraX = Math.min((mapRight - screenWidth / 3) * scale, Math.max((mapLeft + screenWidth / 3) * scale, targetX));
        cameraY = Math.min((mapBottom - screenHeight / 3) * scale, Math.max(mapTop * scale, targetY));
        // The camera is the screen centre in scaled units. For example, cameraX 3200, scale 16 and
        // width 240 give an offset of 3200/16 - 120 = 80.
        cameraOffsetX = cameraX / scale - screenWidth / 2;
        cameraOffsetY = cameraY / scale - screenHeight / 2;
    }

    public final void queueKeyEvent(int value, int keyType) {
        // Events are queued only outside states -1, 36, 37 and 38, and never in debug mode;
        // otherwise they are dropped.
        if (state != -1 && state != 36 && !debugMode && state != 37 && state != 38) {
            int slot;
            // A slot is free while its key holds -678912; the event goes into the first free slot
            // of the first four.
            for (slot = 0; slot < 4 && pendingKeys[slot] != -678912; slot++) {}
            pendingValues[slot] = value;
            pendingKeys[slot] = keyType;
            return;
        }
    }

    // type: 0 = key pressed, 1 = key released, 3 = command
    private void handleKey(int command, int type) {
        // The key codes compared below are the character codes of '5' (53), '4' (52), '6' (54),
        // '2' (50) and '8' (56).
        int key = MainCanvas.toKeyChar(command);
        // This check comes before the busy check, so command 9 is recorded even while a popup is
        // open.
        if (type == 3 && command == 9) {
            command9Received = true;
        }
        // While a popup blocks input, '5' or command 1 closes it and everything else goes to the
        // board. Movement flags are cleared so scrolling does not resume when the popup closes.
        if (busy) {
            if (type == 0 && key == 53 || type == 3 && command == 1) {
                busy = false;
                if (popupType == 2) {
                    resumeGame();
                } else if (popupType == 8 || popupType == 1) {
                    popupProgress = 0;
                }
                refreshView();
                updateSoftKeys();
            } else {
                this.board.handleKey(command, type);
            }
            moveUp = false;
            moveDown = false;
            moveLeft = false;
            moveRight = false;
            return;
        }
        // In state 7 the stage screen takes input. Its mode 99 is an overlay shown through the
        // board, and dismissing it restores the previous mode.
        if (state == 7) {
            if (stageScreen.mode == 99) {
                if (type == 0 && key == 53 || type == 3 && command == 1) {
                    stageScreen.mode = stageScreen.previousMode;
                    updateSoftKeys();
                    return;
                }
                this.board.handleKey(command, type);
                return;
            }
            stageScreen.handleKey(command, type);
            return;
        }
        // States 10 and 24 skip this chain and reach the candidate-cycling branch at the end.
        if (state != 10 && state != 24) {
            if (state == 15) {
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
                    quitRequested = true;
                    return;
                }
                // Choices 0 and 3 both open state 36. Any other choice opens state 2 when a player
                // name exists, or state 3 otherwise.
                if (type == 0 && key == 53 || type == 3 && command == 0) {
                    menuChoice = this.board.selectedIndex;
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
                // This is set only for keys forwarded to the board, not for confirm or back.
                menuInputSeen = true;
                return;
            }
            if (state == 34) {
                // Confirming here clears the player name and proceeds as menu choice 3.
                if (type == 3 && command == 1 || type == 0 && key == 53) {
                    menuChoice = 3;
                    playerName = "";
                    changeScreen(36);
                    return;
                }
                this.board.handleKey(command, type);
                return;
            }
            if (state == 2) {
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
                if ((type != 3 || command != 2) && (type != 0 || key != 53)) {
                    if (type == 3 && command == 7) {
                        changeScreen(12);
                        units[activeUnit].setState(7, true);
                        return;
                    }
                    this.board.handleKey(command, type);
                    return;
                }
                changeScreen(12);
                units[activeUnit].setState(10, true);
                // The floating value is raised above the unit by the heights of sprites 50 and 56.
                showFloatingValue(units[activeUnit].getScreenX(scale), units[activeUnit].getScreenY(scale) - cameraOffsetY - sprites[50].getHeight() - sprites[56].getHeight(), units[activeUnit].rewardType);
                addIncome(units[activeUnit].reward);
                units[units[activeUnit].targetIndex].reset();
                // A reward of zero or less counts as a failure and skips the per-kind tallies.
                if (units[activeUnit].reward <= 0) {
                    failureCount++;
                    return;
                }
                successCount++;
                int kindIndex;
                // kind is shifted by 3 to index typeCounts. Slot 6 is the distinct-kind tally, so
                // kind must stay within 3..8 to land in slots 0..5.
                if ((kindIndex = units[activeUnit].kind - 3) == 0) {
                    firstTypeCount++;
                }
                typeCounts[kindIndex]++;
                // the last slot counts how many different kinds have succeeded
                if (typeCounts[kindIndex] == 1) {
                    typeCounts[6]++;
                    return;
                }
            } else {
                if (state == 19) {
                    if (type == 3 && command == 2 || type == 0 && key == 53) {
                        // The reward is charged against the balance. Only when adjustBalance
                        // succeeds are the target's stats 0, 1, 3 and 5 and its health
                        // overwritten.
                        if (adjustBalance(-units[activeUnit].reward)) {
                            changeScreen(12);
                            units[activeUnit].setState(7, true);
                            Settler target;
                            (target = units[units[activeUnit].targetIndex]).stats[0] = 50000;
                            target.stats[5] = 50000;
                            target.stats[1] = 50000;
                            target.stats[3] = 50000;
                            target.health = 31000;
                            return;
                        }
                        showMessage(MainCanvas.getText(131116));
                        return;
                    }
                    if (type == 3 && command == 7) {
                        changeScreen(12);
                        units[activeUnit].setState(15, true);
                        units[units[activeUnit].targetIndex].reset();
                        return;
                    }
                    this.board.handleKey(command, type);
                    return;
                }
                if (state == 11) {
                    if (type == 3 && command == 2 || type == 0 && key == 53) {
                        changeScreen(12);
                        // This equals 32000 + 10000 per difficulty step. For example, difficulty 2
                        // gives 52000.
                        timeLimit = 30000 + difficulty * 10000 + 2000;
                        resetTurn();
                        for (int index = 0; index < counts.length; index++) {
                            counts[index] = 0;
                        }
                        // The target is the sum of this chapter's unit values times 63. For
                        // example, values {10, 20} give 30 * 63 = 1890.
                        targetValue = 0;
                        for (int index = 0; index < LevelData.unitValues[chapter].length; index++) {
                            targetValue += LevelData.unitValues[chapter][index];
                        }
                        targetValue *= 63;
                        strongUnitCount = 0;
                        longestStreak = 0;
                        longestService = 0;
                        // Units 17 to 27 inclusive are scanned. Active units with health over
                        // 80000 extend their streak, active weaker units lose it, and null or
                        // inactive slots are left untouched.
                        for (int index = 17; index <= 27; index++) {
                            if (units[index] != null && units[index].active && units[index].health > 80000) {
                                strongUnitCount++;
                                units[index].streak++;
                                if (units[index].streak > longestStreak) {
                                    longestStreak = units[index].streak;
                                }
                            } else if (units[index] != null && units[index].active) {
                                units[index].streak = 0;
                            }
                            // Every active unit gains a service count. longestStreak and
                            // longestService are the maxima over this round only.
                            if (units[index] != null && units[index].active) {
                                units[index].serviceCount++;
                                if (units[index].serviceCount > longestService) {
                                    longestService = units[index].serviceCount;
                                }
                            }
                        }
                        // A fresh array restarts the distinct-kind tally in slot 6 for the new
                        // round.
                        typeCounts = new int[7];
                        refreshView();
                        roundStep = 0;
                        showMessage(MainCanvas.format(MainCanvas.getText(131131), new String[]{roundNumber + ""}));
                        return;
                    }
                    // Declining clears the time limit to -1 and routes through state 5 with
                    // nextScreen 8.
                    if (type == 3 && command == 7) {
                        nextScreen = 8;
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
                        changeScreen(7);
                        selectedUnit = 17 + nextRandom(3);
                        stageScreen.start(0);
                        return;
                    }
                } else if (state == 13) {
                    if ((type != 3 || command != 1) && (type != 0 || key != 53)) {
                        this.board.handleKey(command, type);
                        return;
                    }
                    // endRound may open a popup and set busy. Without a popup, a balance below 100
                    // with units, or below 500 with none, leads to state 33. Popup type 7 goes to
                    // state 5, and any other popup leaves the state unchanged.
                    endRound();
                    if (!busy) {
                        if (balance < 100 && countUnits(999) > 0 || balance < 500 && countUnits(999) == 0) {
                            changeScreen(33);
                            return;
                        }
                        changeScreen(5);
                        return;
                    }
                    if (popupType == 7) {
                        changeScreen(5);
                        return;
                    }
                } else {
                    if (state == 35) {
                        if (type == 3 && command == 1 || type == 0 && key == 53) {
                            // The flag is set before save is called.
                            flags[15] = 1;
                            introShown = true;
                            save(false);
                            changeScreen(0);
                            return;
                        }
                        this.board.handleKey(command, type);
                        return;
                    }
                    if (state == 17) {
                        if (type == 3 && command == 1 || type == 0 && key == 53) {
                            // Levels 6 and 12 unlock a unit and set unit 9's status instead of
                            // branching. setPhase(0) runs after every branch.
                            if (level != 6 && level != 12) {
                                if (level == 7) {
                                    nextScreen = 106;
                                    changeScreen(5);
                                } else if (level == 10) {
                                    nextScreen = 107;
                                    changeScreen(5);
                                } else if (level == 13) {
                                    nextScreen = 108;
                                    changeScreen(5);
                                } else if (level == 15) {
                                    nextScreen = 109;
                                    changeScreen(5);
                                } else if (level == 18) {
                                    // The target lies at 3/5 of (left + right) and 40% of (top +
                                    // bottom). For example, left 0 and right 500 at scale 1 give x
                                    // = 300. The 5000 elapsed value allows a long step before the
                                    // overview opens.
                                    moveCamera(3 * (mapLeft + mapRight) * scale / 5, 40 * (mapTop + mapBottom) * scale / 100, 5000);
                                    changeScreen(32);
                                } else if (dialogOptions != null) {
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
                                unlockUnit();
                                units[9].status = 1;
                                changeScreen(5);
                                refreshView();
                            }
                            setPhase(0);
                            return;
                        }
                        this.board.handleKey(command, type);
                        return;
                    }
                    if (state == 18) {
                        if (type == 3 && command == 0 || type == 0 && key == 53) {
                            previewOption(true);
                            return;
                        }
                        if (type == 0 && key == 52) {
                            // Adding the length before the modulo keeps the index non-negative, so
                            // index 0 moves back to length - 1. dialogOptions must be non-empty,
                            // or the modulo throws ArithmeticException.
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
                        // Command 6788 cancels back to the previous menu state. Confirming from
                        // state 21 assigns directly. From state 6, confirming assigns only when
                        // the group has exactly one unit; otherwise it goes to state 9 to choose
                        // one.
                        if (type == 3 && command == 6788) {
                            changeScreen(previousMenuState);
                            return;
                        }
                        if (type == 3 && command == 6789 || type == 0 && key == 53) {
                            if (previousMenuState == 21) {
                                assignUnit(selectedUnit, dialogOptions[dialogIndex]);
                                return;
                            }
                            if (previousMenuState == 6) {
                                updateSelection();
                                if (countUnits(selectedGroup) == 1) {
                                    assignUnit(selectedUnit, dialogOptions[dialogIndex]);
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
                                int count = countUnits(selectedGroup);
                                int next = selectionIndex;
                                if (++next >= count) {
                                    next = 0;
                                }
                                selectionIndex = next;
                            } else if (type == 0 && key == 52) {
                                int count = countUnits(selectedGroup);
                                int next = selectionIndex;
                                if (--next < 0) {
                                    next = count - 1;
                                }
                                selectionIndex = next;
                            }
                            // The selection is refreshed on every key in state 9, not just on
                            // navigation.
                            updateSelection();
                            if (type == 3 && command == 0 || type == 0 && key == 53) {
                                if (previousMenuState == 6) {
                                    confirmGroup();
                                    return;
                                }
                                if (previousMenuState == 22) {
                                    assignUnit(selectedUnit, dialogOptions[dialogIndex]);
                                    return;
                                }
                            } else if (type == 3 && command == 5) {
                                changeScreen(6);
                                return;
                            }
                        } else if (state == 32) {
                            // The overview ignores confirm and movement until overviewTime reaches
                            // 10000.
                            if (overviewTime >= 10000 && (type == 3 && command == 1 || type == 0 && key == 53)) {
                                changeScreen(5);
                                mapViewed = true;
                                resetTurn();
                                // flags[14] makes this popup appear only once.
                                if (flags[14] == 0) {
                                    openDialog(null, 327684, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                                    busy = true;
                                    flags[14] = 1;
                                    popupType = 10;
                                    updateSoftKeys();
                                    return;
                                }
                            } else if (overviewTime >= 10000) {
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
                            // In message states 0, 1, 4, 9 and 10, game keys are not passed on. In
                            // states 0 and 1, confirm jumps delayTimer to 19999.
                            if (messageState != 0 && messageState != 1 && messageState != 4 && messageState != 9 && messageState != 10) {
                                handleGameKey(type, key, command);
                            } else if ((type == 3 && command == 6786 || type == 0 && key == 53) && (messageState == 0 || messageState == 1)) {
                                delayTimer = 19999;
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            // This branch serves states 10 and 24. While flags[6] is 0, all input here is ignored.
            boolean tutorialPending = false;
            if (flags[6] == 0) {
                tutorialPending = true;
            }
            if (!tutorialPending) {
                if (type == 0 && key == 54) {
                    candidateIndex++;
                    if (candidateUnits.length == candidateIndex) {
                        candidateIndex = 0;
                        return;
                    }
                } else if (type == 0 && key == 52) {
                    if (--candidateIndex < 0) {
                        candidateIndex = candidateUnits.length - 1;
                        return;
                    }
                } else if (type == 3 && command == 5) {
                    // Returning to state 6 applies the candidate's group, and returning to state
                    // 21 applies the candidate unit. nextScreen 121 is set only when no message
                    // state is active.
                    if (previousMenuState == 6) {
                        if (candidateUnits != null) {
                            selectedGroup = units[candidateUnits[candidateIndex]].group;
                        }
                    } else if (previousMenuState == 21) {
                        selectedUnit = candidateUnits[candidateIndex];
                    }
                    if (messageState < 0) {
                        nextScreen = 121;
                    }
                    changeScreen(previousMenuState);
                    return;
                }
            }
        }
    }
}
