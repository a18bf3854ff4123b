import javax.microedition.lcdui.Graphics;

public final class GameLogic {
    static void resetArrays() {
        for (int i = 0; i < GameState.tileGrid.length; i++) {
            for (int j = 0; j < GameState.tileGrid[0].length; j++) {
                GameState.tileGrid[i][j] = 0;
            }
        }
        for (int i = 0; i < GameState.slotIds.length; i++) {
            GameState.slotIds[i] = 0;
            GameState.slotHashes[i] = 0;
            // slotBytes holds 4 bytes per slot, starting at index slot*4.
            for (int j = 0; j < 4; j++) {
                GameState.slotBytes[(i << 2) + j] = 0;
            }
        }
        for (int i = 0; i < GameState.slotFlags.length; i++) {
            GameState.slotFlags[i] = 0;
        }
        // Loops over slotFlags.length but writes slotOwners, so slotOwners must be at least as
        // long as slotFlags.
        for (int i = 0; i < GameState.slotFlags.length; i++) {
            GameState.slotOwners[i] = -1;
        }

    }

    static void setSlotFlag(int i, int i2, boolean flag) {
        // Low 7 bits hold the value; bit 7 is set when flag is false. So values above 127 lose
        // their high bits, and the cast to byte makes bit 7 the sign bit.
        GameState.slotData[i] = (byte) (i2 & 0x7F);
        GameState.slotData[i] |= flag ? 0 : 128;
    }

    static void fillSlots(int i, int i2, int i3, int i4, int i5) {
        // Callers pass a 1-based inclusive range; it becomes 0-based here. Example: 1..18 becomes
        // slots 0..17, so slotCount is 18.
        i4 = i4 - 1;
        i5 = i5 - 1;
        // Every slot is cleared first, so slots past slotCount always read as zero.
        for (int i6 = 0; i6 < GameState.slotData.length; i6++) {
            GameState.slotData[i6] = 0;
        }
        GameState.ticks = 0;

        switch (i2) {
            case 0:
            case 1:
            case 3:
                GameState.slotCount = i5 - i4 + 1;
                for (int i7 = i4; i7 <= i5; i7++) {
                    setSlotFlag(i7 - i4, i7, false);
                }

                break;

            case 2: {
                // With i3 zero only 3 slots are picked; otherwise the count comes from the active
                // map cell.
                GameState.slotCount = i3 != 0 ? GameState.activeMaps[GameState.levelIndex][GameState.cellIndex][3] : 3;
                for (int i8 = 0; i8 < GameState.slotCount; i8++) {
                    int i9;
                    int i10 = -1;
                    int i11 = GameState.randomInt(0, GameState.tileCount - 1);
                    boolean flag = false;
                    if (i3 != 0) {
                        if (i3 == 2) {
                            // Mode 2 uses the tile passed in and gives slot n the range 2n to
                            // 2n+1; slots 0 and 8 get 2n to 2n+1 as well, while every other slot
                            // gets a range three wide, 2n to 2n+2.
                            i11 = i;
                            i4 = i8 << 1;
                            i9 = i8 << 1;
                            i5 = i8 == 8 || i8 == 0 ? 1 : 2;
                            i5 = i9 + i5;
                        }
                    } else {
                        // Draws tiles again until this one differs from every tile chosen for the
                        // earlier slots. If tileCount is less than slotCount this loop never ends.
                        while (!flag) {
                            flag = true;
                            for (int i12 = 0; i12 < i8; i12++) {
                                if (GameState.chosenSlots[i12] == i11) {
                                    flag = false;
                                    break;
                                }
                            }
                            if (!flag) {
                                i11 = GameState.randomInt(0, GameState.tileCount - 1);
                            }
                        }
                        GameState.chosenSlots[i8] = i11;
                        // Slot n draws its value from n*3 to n*3+2. Example: slot 2 uses 6..8.
                        i4 = i8 * 3;
                        i9 = i8 * 3;
                        i5 = 2;
                        i5 = i9 + i5;
                    }
                    // i10 starts at -1, so the check runs once before the first draw. This retries
                    // until a value is neither blocked nor reserved, and it does not stop if every
                    // value in the range is rejected.
                    for (; GameState.isBlocked(i11, i10) || GameState.isReserved(i10); i10 = GameState.randomInt(i4, i5)) {
                    }
                    setSlotFlag(i8, i10, false);
                }

            }

            break;
        }

    }

    static void loadStage(int i, int i2, boolean flag) {
        GameState.stageLoaded = true;
        // Stage 2 uses mapsB; every other stage uses mapsA.
        if (GameState.stage == 2) {
            GameState.activeMaps = GameState.mapsB;
        } else {
            GameState.activeMaps = GameState.mapsA;
        }
        // flag set restores a saved stage from the stageData row stage-1. In that row, 0-8 are
        // scalars, 9-26 slot data, 27-41 params, 42-59 rating inputs, 60-77 weights, 78-149 a 4x18
        // grid, 150-153 ids, 154-169 slot bytes, 170-173 flags and 179-181 screen states.
        if (flag) {
            GameState.courseIndex = GameState.stageData[GameState.stage - 1][1];
            GameState.cellIndex = GameState.stageData[GameState.stage - 1][0];
            GameState.levelIndex = GameState.stageData[GameState.stage - 1][2];
            // holeIndex and levelIndex both come from column 2.
            GameState.holeIndex = GameState.stageData[GameState.stage - 1][2];
            GameState.difficulty = GameState.stageData[GameState.stage - 1][3];
            GameState.slotCount = GameState.stageData[GameState.stage - 1][4];
            GameState.strokeIndex = GameState.stageData[GameState.stage - 1][5];
            GameState.stageFlagA = GameState.stageData[GameState.stage - 1][6];
            GameState.stageFlagB = GameState.stageData[GameState.stage - 1][7];
            GameState.stageFlagC = GameState.stageData[GameState.stage - 1][8];
            if (GameState.stage == 2) {
                GameState.activeMaps = GameState.mapsB;
            } else {
                GameState.activeMaps = GameState.mapsA;
            }
            for (int i3 = 0; i3 < 18; i3++) {
                GameState.slotData[i3] = (byte) GameState.stageData[GameState.stage - 1][i3 + 9];
            }
            for (int i4 = 0; i4 < 15; i4++) {
                GameState.stageParams[i4] = GameState.stageData[GameState.stage - 1][i4 + 27];
            }
            for (int i5 = 0; i5 < 18; i5++) {
                GameState.ratingInputs[i5] = (byte) GameState.stageData[GameState.stage - 1][i5 + 42];
                GameState.ratingWeights[i5] = (byte) GameState.stageData[GameState.stage - 1][i5 + 60];
            }
            // The base must be set before updateRating, since the rating is base plus the weighted
            // delta.
            GameState.baseRating = (short) GameState.computeRatingBase(1 + GameState.difficulty, 0);
            updateRating();
            GameState.ratingHistory[0] = GameState.rating;
            GameState.cellType = GameState.activeMaps[GameState.levelIndex][GameState.cellIndex][0];
        } else {
            GameState.cellIndex = i2;
            GameState.cellType = GameState.activeMaps[GameState.levelIndex][GameState.cellIndex][0];
            fillSlots(i, GameState.cellType, GameState.stage, GameState.activeMaps[GameState.levelIndex][GameState.cellIndex][1], GameState.activeMaps[GameState.levelIndex][GameState.cellIndex][2]);
        }

        GameState.refreshMap();
        // Course and stroke are taken back from the saved values after refreshMap. On the restore
        // path this overrides what was just read from stageData.
        GameState.strokeIndex = GameState.savedStrokeIndex;
        GameState.courseIndex = GameState.savedCourseIndex;
        GameState.pendingFlag = GameState.pendingValue;
        GameScreen.setSlotState(0, 0);
        if (flag) {
            for (int i6 = 1; i6 < 4; i6++) {
                // Only the low 28 bits are kept; 268435455 is 0x0FFFFFFF.
                GameScreen.setSlotState(i6, GameState.stageData[GameState.stage - 1][i6 + 178] & 268435455);
            }
            for (int i7 = 0; i7 < 4; i7++) {
                for (int i8 = 0; i8 < 18; i8++) {
                    GameState.tileGrid[i7][i8] = (byte) GameState.stageData[GameState.stage - 1][78 + (i7 * 18) + i8];
                }
            }
            for (int i9 = 0; i9 < 4; i9++) {
                GameState.slotIds[i9] = GameState.stageData[GameState.stage - 1][i9 + 150];
                for (int i10 = 0; i10 < 4; i10++) {
                    GameState.slotBytes[(i9 << 2) + i10] = (byte) GameState.stageData[GameState.stage - 1][(i9 << 2) + 154 + i10];
                }
                // The hash is computed after all 4 bytes of the slot are copied, since it reads
                // from slotBytes.
                GameState.slotHashes[i9] = GameState.hashSlot(GameState.slotBytes, i9 << 2);
            }
            for (int i11 = 0; i11 < 4; i11++) {
                GameState.slotFlags[i11] = (byte) GameState.stageData[GameState.stage - 1][i11 + 170];
            }
        } else {
            for (int i12 = 1; i12 < 4; i12++) {
                GameScreen.setSlotState(i12, 4);
            }
            int i13;
            if ((i13 = GameState.cellKind(GameState.cellType)) == 2) {
                // This loop runs once and only sets slot 1.
                for (int i14 = 1; i14 < 2; i14++) {
                    GameScreen.setSlotState(1, 5);
                }
            } else if (i13 == 4) {
                for (int i15 = 1; i15 < 4; i15++) {
                    GameScreen.setSlotState(i15, i15);
                }
            }
            GameState.loadStageData(GameState.stage - 1);
            GameRenderer.persistState(true);
        }

        // The rating is computed again after loading, so ratingHistory[0] matches the current
        // state.
        updateRating();
        GameState.ratingHistory[0] = GameState.rating;
        GameState.changeState(3);
    }

    static void startNewGame() {
        GameState.setupStage(0, 3 + GameState.difficulty, 0, 262144);
        int i = 2;
        int i2 = 0;
        int i3 = -1;
        int i4 = -1;
        GameState.stageLoaded = true;
        GameState.initStage(0);
        GameState.cellType = 2;
        int i6 = -1;
        int i7 = -1;
        // cellType was just set to 2, so only the first branch runs: range 1..18.
        if (2 == GameState.cellType) {
            i6 = 1;
            i7 = 18;
        } else if (GameState.cellType == 0) {
            i6 = -1;
            i7 = 18;
        }
        fillSlots(-1, GameState.cellType, 0, i6, i7);
        GameState.refreshMap();
        GameState.strokeIndex = GameState.savedStrokeIndex;
        GameState.courseIndex = GameState.savedCourseIndex;
        GameScreen.setSlotState(0, 0);
        GameState.changeState(3);
    }

    static void addToList(int i, int i2) {
        GameState.packedSlots = GameState.addSlotValue(GameState.packedSlots, i, i2);
    }

    static void pushState() {
        // The stack holds at most 25 entries, indexes 0 to 24; a push when full is dropped without
        // any error.
        if (GameState.stackTop == 24) {
            return;
        }
        if (GameState.selectedItem < 0) {
            GameState.selectedItem = 0;
        }
        GameState.stackTop++;
        GameState.screenStack[GameState.stackTop] = GameState.menuScreen;
        // In mirrored mode the item id is saved, not its position, so popState can find the item
        // again after the list order changes.
        GameState.selectionStack[GameState.stackTop] = GameState.isMirrored() ? GameState.itemIdAt(GameState.selectedItem) : GameState.selectedItem;
    }

    static void popState() {
        // skipPush is true so that going back does not push a new entry.
        setScreen(GameState.screenStack[GameState.stackTop], true);
        if (GameState.screenStack[GameState.stackTop] == 16 && !GameState.resumeBlocked && GameState.soundEnabled && !GameState.isGameOver()) {
            GameState.activateCommand(0, true);
        }
        if (GameState.menuScreen == 56) {
            // The id saved by pushState is turned back into a position; this only happens for
            // screen 56.
            int i = GameState.isMirrored() ? GameState.indexOfItem(GameState.selectionStack[GameState.stackTop]) : GameState.selectionStack[GameState.stackTop];
            int i2 = i;
            int i3 = i;
            GameState.selectedItem = i;
            GameState.lastSelected = i2;
        } else {
            GameState.lastSelected = GameState.selectedItem;
        }
        GameState.highlightedItem = GameState.selectedItem;
        GameState.stackTop--;
    }

    static void clearStack() {
        GameState.stackTop = -1;
    }

    private static void removeFromList(int i) {
        int i2;
        // Finds the position whose item id is i. If it is missing, nothing changes.
        for (i2 = 0; i2 < GameState.itemCount && GameState.itemIdAt(i2) != i; i2++) {
        }
        if (i2 < GameState.itemCount) {
            for (int i3 = i2 + 1; i3 < GameState.itemCount; i3++) {
                // Only slotFlagsMask is shifted down; other per-item arrays keep their old
                // positions.
                GameState.slotFlagsMask[i3 - 1] = GameState.slotFlagsMask[i3];
            }

            GameState.itemCount--;
        }
    }

    static void setScreen(int screenId, boolean skipPush) {
        GameState.menuDirty = true;
        GameState.menuRedraw = true;
        if (!skipPush) {
            pushState();
        }
        GameState.menuScreen = screenId;
        boolean createScrollWidget = true;
        boolean hasHeader = false;
        int forcedHeight = -1;
        GameState.subtitle = null;
        if (screenId == 6) {
            GameState.titleText = GameState.getText(46);
            GameState.itemCount = 5;
            for (int i = 0; i < GameState.itemCount; i++) {
                GameState.setItem(i, i + 47, false, false);
                GameState.slotIcons[i] = null;
            }
            forcedHeight = 106;
            GameState.inGame = true;
            GameState.startSession();
            GameState.menuScroll = 0;
            GameState.selectedItem = -1;
            GameState.highlightedItem = -1;
            GameState.inputLocked = false;
            GameState.playMode = 3;
            GameState.setKeyLabels(-1, 174);
        } else if (screenId == 18) {
            GameState.titleText = GameState.getText(55);
            GameState.itemCount = 7;
            for (int i2 = 0; i2 < GameState.itemCount; i2++) {
                GameState.setItem(i2, i2 + 56, false, false);
                GameState.slotIcons[i2] = null;
            }
            // These overrides are cleared again just below, because their items are removed.
            GameState.itemTextOverrides[0] = GameState.soundEnabled ? 66 : 67;
            GameState.itemTextOverrides[1] = GameState.optionEnabled ? 53 : 54;
            GameState.itemTextOverrides[2] = 63 + GameState.holeIndex;
            // Each removal shifts later positions down, so the order of these calls matters.
            removeFromList(58);
            GameState.itemTextOverrides[2] = -1;
            removeFromList(57);
            GameState.itemTextOverrides[1] = -1;
            if (GameState.inGame) {
                if (!GameState.hasFlag(1)) {
                    removeFromList(57);
                    GameState.itemTextOverrides[1] = -1;
                }
                removeFromList(58);
                GameState.itemTextOverrides[2] = -1;
                removeFromList(60);
                removeFromList(62);
            }
            if (GameState.unlockedModes[0] == 1 && GameState.unlockedModes[1] == 1) {
                removeFromList(61);
                removeFromList(62);
            }
            GameState.selectedItem = -1;
            GameState.highlightedItem = 0;
            GameState.setKeyLabels(-1, 174);
        } else if (screenId == 7) {
            if (GameState.messageType == 4) {
                GameState.titleText = GameState.getText(203);
            } else if (GameState.messageType == 2) {
                GameState.titleText = GameState.getText(344);
            } else if (GameState.messageType == 1) {
                GameState.titleText = GameState.getText(345);
            } else if (GameState.messageType == 0) {
                GameState.titleText = GameState.getText(347);
            } else if (GameState.messageType == 3) {
                GameState.titleText = GameState.getText(346);
            } else if (GameState.messageType == 5) {
                GameState.titleText = GameState.getText(361 + (GameState.selectedItem * 12) + (GameState.subSelection << 1));
            } else if (GameState.messageType == 6) {
                GameState.titleText = GameState.getText(362 + (GameState.selectedItem * 12) + (GameState.subSelection << 1));
            } else {
                GameState.titleText = GameState.getText(52);
            }
            GameState.itemCount = 2;
            GameState.setItem(0, 53, false, false);
            GameState.setItem(1, 54, false, false);
            hasHeader = true;
            GameState.selectedItem = -1;
            GameState.setKeyLabels(-1, 174);
        } else if (screenId == 57) {
            if (GameState.stage == 2) {
                GameState.titleText = GameState.getText(198);
                GameState.subtitle = GameState.getText(199);
            } else {
                GameState.titleText = GameState.getText(203);
                GameState.subtitle = GameState.getText(204);
            }
            GameState.itemCount = 2;
            GameState.setItem(0, 53, false, false);
            GameState.setItem(1, 54, false, false);
            hasHeader = true;
            GameState.selectedItem = -1;
            GameState.setKeyLabels(-1, 174);
        } else if (screenId == 8) {
            GameState.titleText = GameState.getText(5);
            GameState.itemCount = 2;
            GameState.setItem(0, 53, false, false);
            GameState.setItem(1, 54, false, false);
            hasHeader = true;
            GameState.menuBackground.drawFrame(GameState.backBuffer, 3, 0, 0, 0, 0, 0);
            GameState.selectedItem = -1;
            GameState.setKeyLabels(-1, -1);
        } else if (screenId == 16) {
            GameState.menuBackground.drawFrame(GameState.backBuffer, 3, 0, 0, 0, 0, 0);
            if (GameState.popupWidget != null) {
                GameState.popupWidget = null;
            }
            GameState.inGame = false;
            GameScreen.resetSelection();
            GameState.introTimer = 90;
            GameState.titleText = GameState.getText(8);
            GameState.itemCount = 7;
            for (int i3 = 0; i3 < GameState.itemCount; i3++) {
                GameState.setItem(i3, i3 + 10, false, false);
                GameState.slotIcons[i3] = null;
            }
            if (!GameState.continueAvailable) {
                removeFromList(13);
            }
            if (!Dialogue.isAvailable()) {
                removeFromList(14);
            }
            if (GameState.unlockedModes[0] == 1 && GameState.unlockedModes[1] == 1) {
                removeFromList(61);
            }
            GameState.introOffset = -240;
            createScrollWidget = false;
            GameState.headerVisible = false;
            GameState.selectedItem = 0;
            // The last assignment wins, so no item starts selected.
            GameState.selectedItem = -1;
            GameState.setKeyLabels(-1, -1);
            if (GameState.introLayer != null) {
                Graphics buffer = GameState.backBuffer;
                GameState.introLayer.setColor(1);
                GameState.introLayer.drawFrame(buffer, 0, 0, 160, 0, 0, 0);
            }
        } else if (screenId == 13) {
            GameState.titleText = GameState.getText(83);
            GameState.setKeyLabels(-1, -1);
        } else if (screenId == 60) {
            GameState.titleText = GameState.getText(59);
            GameState.setKeyLabels(-1, 174);
        } else if (screenId == 61) {
            GameState.titleText = GameState.getText(60);
            GameState.setKeyLabels(-1, 174);
        } else if (screenId == 62) {
            GameState.titleText = GameState.getText(61);
            GameState.setKeyLabels(-1, 174);
        } else if (screenId == 51 || screenId == 54) {
            GameState.itemCount = 2;
            for (int i4 = 0; i4 < GameState.itemCount; i4++) {
                GameState.setItem(i4, i4 + 21, false, false);
                GameState.slotIcons[i4] = null;
            }
            hasHeader = false;
            GameState.setKeyLabels(-1, 174);
            GameState.selectedItem = 0;
        } else if (screenId == 52) {
            GameState.itemCount = GameState.menuItemTotal;
            for (int i5 = 0; i5 < GameState.itemCount; i5++) {
                GameState.setItem(i5, i5 + 28, GameState.isItemLocked(i5) && i5 != GameState.selectedIndex, false);
                GameState.slotIcons[i5] = null;
                if (GameState.hasMenuFlag(GameState.courseIndex)) {
                    // Bit 29 (536870912) marks items when the course has the menu flag; -536870913
                    // clears only that bit.
                    GameState.slotFlagsMask[i5] |= 536870912;
                } else {
                    GameState.slotFlagsMask[i5] &= -536870913;
                }
            }
            hasHeader = false;
            if (GameState.levelUnlocked[2] == 1) {
                GameState.unlockCount = GameState.maxStage;
            } else {
                GameState.unlockCount = GameState.maxStage - 1;
            }
            if (GameState.unlockTable[(GameState.courseIndex * 3) + GameState.holeIndex] == 0) {
                GameState.holeIndex = 0;
            }
            if (GameState.levelUnlocked[GameState.courseIndex] == 0) {
                GameState.courseIndex = 0;
            }
            // Hole 2 allows stroke indexes up to 2; other holes allow up to 3.
            if (GameState.strokeIndex > (GameState.holeIndex == 2 ? 2 : 3)) {
                GameState.strokeIndex = 0;
            }
            GameState.setKeyLabels(176, 174);
        } else if (screenId == 55) {
            GameState.itemCount = 2;
            for (int i6 = 0; i6 < GameState.itemCount; i6++) {
                GameState.slotIcons[i6] = null;
            }
            hasHeader = false;
            if (GameState.levelUnlocked[2] == 1) {
                GameState.unlockCount = GameState.maxStage;
            } else {
                GameState.unlockCount = GameState.maxStage - 1;
            }
            if (GameState.unlockTable[(GameState.courseIndex * 3) + GameState.holeIndex] == 0) {
                GameState.holeIndex = 0;
            }
            if (GameState.levelUnlocked[GameState.courseIndex] == 0) {
                GameState.courseIndex = 0;
            }
            if (GameState.strokeIndex > 3) {
                GameState.strokeIndex = 0;
            }
            GameState.setKeyLabels(176, 174);
            GameState.selectedItem = 0;
        } else if (screenId == 63 || screenId == 68) {
            GameState.itemCount = 4;
            hasHeader = false;
            GameState.levelIndex = GameState.holeIndex;
            if (screenId == 63) {
                GameState.setKeyLabels(175, 174);
            }
            GameState.subSelection = 0;
            GameState.menuPage = 0;
            GameState.resetRound();
            GameState.selectedItem = 3;
        } else if (screenId == 56) {
            GameState.itemCount = 3;
            hasHeader = false;
            GameState.tickerDelay = 0;
            GameState.selectedItem = 0;
        } else if (screenId == 64) {
            GameState.itemCount = 3;
            GameState.tickerDelay = 0;
            hasHeader = false;
            GameState.selectedItem = 0;
        } else if (screenId == 65) {
            GameState.itemCount = 2;
            hasHeader = false;
            GameState.setKeyLabels(175, 174);
            GameState.selectedItem = 0;
        } else if (screenId == 66) {
            GameState.itemCount = 4;
            hasHeader = false;
            GameState.tickerDelay = 0;
            GameState.setKeyLabels(-1, 174);
            GameState.selectedItem = 0;
        } else if (screenId == 67) {
            GameState.itemCount = 3;
            hasHeader = false;
            GameState.tickerDelay = 0;
            GameState.setKeyLabels(-1, 174);
            GameState.selectedItem = 0;
        } else {
            GameState.setKeyLabels(175, 174);
        }

        if (createScrollWidget) {
            int i7 = forcedHeight;
            int i8 = 160;
            boolean z = hasHeader;
            GameState.headerVisible = hasHeader;
            GameState.menuFlags |= 16777215;
            // Height is 20 px per item plus 12 px of padding, plus the header and subtitle.
            // Example: 2 items give 52 before the header; a forced height replaces the total.
            int i9 = (GameState.itemCount * 20) + 12;
            if (z) {
                GameState.titleFont.wrapText(GameState.titleText, 234, 0);
                GameState.headerHeight = (TextRenderer.lineSpacing[0] * (GameState.titleFont.getHeight() + GameState.titleFont.getSpacing())) + 7;
                i9 += GameState.headerHeight;
            }
            if (GameState.subtitle != null) {
                GameState.subtitleText.wrapText(GameState.subtitle, 234, 0);
                i9 += (TextRenderer.lineSpacing[0] * (GameState.subtitleText.getHeight() + GameState.subtitleText.getSpacing())) + 5;
            }
            if (i7 != -1) {
                i9 = i7;
            }
            int i10 = 240;
            int i11 = i9;
            int i12 = i8;
            GameState.menuHeight = 0;
            GameState.menuWidth = 0;
            GameState.menuOffsetX = 0;
            GameState.menuOffsetY = 0;
            GameState.menuCenterY = i12;
            // The menu is centred on y=160, so it starts half its height above that.
            GameState.menuTop = i12 - (i11 / 2);
            GameState.setViewport(3, 0, 4, 0);
            GameState.setViewport(3, i11, 1, 512);
            GameState.setViewport(2, 0, 4, 0);
            GameState.setViewport(2, 240, 1, 512);
            GameState.menuOpened = false;
            GameState.menuWidth = 240;
            // menuHeight ends up as twice the distance from the top to the centre, which is the
            // full height, rounded down to an even number.
            GameState.menuHeight = (GameState.menuCenterY - GameState.menuTop) << 1;
        }
        GameState.changeState(11);
        GameState.menuCache = null;
        updateScrollSpeed();
        // menuFlags is set to all ones after changeState, overriding the mask set above.
        GameState.menuFlags = -1;
        GameState.inputDirty = false;
        GameState.refreshView(false);
    }

    static void setMode(int i) {
        GameState.messageType = i;
        setScreen(7, false);
        GameState.highlightedItem = 1;
    }

    static void updateRating() {
        // Weighted sum over 18 entries, taken as 3 rows of 6; ratingWeights and ratingMatrix must
        // both hold at least 18 values.
        GameState.ratingDelta = 0;
        for (int i = 0; i < 3; i++) {
            for (int i2 = 0; i2 < 6; i2++) {
                GameState.ratingDelta += GameState.ratingWeights[(i * 6) + i2] * GameState.ratingMatrix[(i * 6) + i2];
            }
        }

        // The sum is added to the packed base and cut to 16 bits, so a carry can spill from one
        // field into the next; the clamps below bound each field afterwards.
        GameState.rating = (short) (GameState.baseRating + GameState.ratingDelta);
        // Rating is four 4-bit fields; each field is clamped on its own, top nibble to 6, the next
        // three to 6 as well. Example: 0x7A93 becomes 0x6663 once the top three fields are clamped
        // and the low field 3 is left alone.
        if ((GameState.rating & 61440) > 24576) {
            // Keeps the low 12 bits and forces the top field to 6, so a carry out of a lower field
            // cannot push the top one past 6.
            GameState.rating = (short) (24576 | (GameState.rating & 4095));
        }
        if ((GameState.rating & 3840) > 1536) {
            // Mask 61695 is 0xF0FF, which clears only the second field before writing 6 into it.
            GameState.rating = (short) (1536 | (GameState.rating & 61695));
        }
        if ((GameState.rating & 240) > 96) {
            // Mask 65295 is 0xFF0F, which clears only the third field.
            GameState.rating = (short) (96 | (GameState.rating & 65295));
        }
        if ((GameState.rating & 15) > 6) {
            // Mask 65520 is 0xFFF0, which clears only the lowest field.
            GameState.rating = (short) (6 | (GameState.rating & 65520));
        }
    }

    static void checkRestart() {
        if (GameState.restartRequested || GameState.inputDirty) {
            GameState.inputDirty = false;
            setScreen(16, false);
            if (GameState.soundEnabled) {
                GameState.activateCommand(0, true);
            }
        }
    }

    static void drawLoading(Graphics graphics) {
        if (GameState.loadProgress == -1) {
            GameState.introLayer.setColor(0);
            GameState.introLayer.drawFrame(GameState.backBuffer, 1, 0, 160, 0, 0, 0);
            GameState.subtitleText.setColor(0);
        }
        GameState.setClipRect(graphics, 0, 0, 240, 320);
        graphics.drawImage(GameState.screenBuffer, 0, 0, 0);
        GameRenderer.fillPanel(graphics, 0, 290, 240, 14);
        GameState.font.setColor(0);
        if (GameState.loadProgress < 24) {
            // The dot count cycles 0 to 3, stepping every 6 progress ticks. Example: progress 20
            // gives 3 dots.
            int i = (GameState.loadProgress / 6) % 4;
            String text = GameState.getText(70);
            while (true) {
                int i2 = i - 1;
                if (i <= 0) {
                    break;
                }
                text = new StringBuffer().append(text).append(".").toString();
                i = i2;
            }
            GameState.font.drawText(graphics, text, 120, 297, 3);
        } else if (GameState.frameCounter % 20 < 10) {
            GameState.font.drawText(graphics, GameState.getText(169), 120, 297, 3);
        }

        GameState.popupWidget.drawFrame(graphics, 0, 120, 320 - GameState.popupWidget.frameHeight(0) - 3, 0, 0, 0);
    }

    static void loadAssets() {
        System.gc();
        if (GameState.iconSet == null) {
            GameState.loadResource("/23");
            if (GameState.introLayer == null) {
                GameState.introLayer = GameState.loadSprite(0, 1, false, false);
            }
            if (GameState.panelIcons == null) {
                GameState.panelIcons = GameState.loadSprite(2, 1, true, true);
            }
            if (GameState.iconSet == null) {
                GameState.iconSet = GameState.loadSprite(1, 1, true, true);
            }
            GameState.finishLoad();
        }
    }

    private static void updateScrollSpeed() {
        // Scrolling screens start the text 4 px in; others start at the centre position of 120.
        GameState.tickerX = (GameState.menuScreen == 56 || GameState.menuScreen == 64 || GameState.menuScreen == 67 || GameState.menuScreen == 66) ? 4 : 120;
    }

    //This function draws the message that is displayed on the ticker, it
    //also uses other global functions to update it
    static void drawTicker(Graphics graphics, int i) {
        if (GameState.selectedItem < 0) {
            return;
        }
        int i2 = GameState.currentTicker();
        if (GameState.tickerTextId != i2) {
            GameState.tickerTextId = i2;
            updateScrollSpeed();
        }
        if (GameState.menuScreen == 18 || GameState.menuScreen == 67) {
        }
        graphics.setColor(8266);
        // The strip is cleared even when there is no text, so old text does not stay on screen.
        graphics.fillRect(0, i - 1, 240, 15);
        if (GameState.tickerTextId < 0) {
            return;
        }
        String text = GameState.getText(GameState.tickerTextId);
        GameState.font.setColor(0);

        GameState.font.setText(text);

        int i3 = i + 7;
        // Short text is centred; longer text scrolls
        if (TextRenderer.width < 170) {
            GameState.font.drawText(graphics, text, 120, i3, 3);
        } else {
            GameState.font.drawText(graphics, text, 0 + GameState.tickerX, i3, 6);
        }
        if (GameState.menuScreen == 56 || GameState.menuScreen == 64 || GameState.menuScreen == 67 || GameState.menuScreen == 67 || GameState.menuScreen == 66) {
            // On scrolling screens the text holds still until tickerDelay passes 30.
            if (GameState.tickerDelay <= 30) {
                return;
            }
        }
        scrollTicker(TextRenderer.width);
    }

    //Moves the ticker position of the ticker, by 2 pixels each frame
    private static void scrollTicker(int i) {
        GameState.tickerX -= 2;
        if (GameState.tickerX < (-i)) {
            // Once the text has fully left on the left side, it wraps back to the right edge at
            // x=240.
            GameState.tickerX = 240;
        }
    }

    static void showAbout() {
        GameState.aboutText = new StringBuffer().append(GameState.formatText(GameState.getText(221), "*", GameState.symbolNames)).append("\n\n").append(GameState.getText(222)).toString();
        GameState.aboutScroll = 0;
        System.out.println(new StringBuffer().append("_sAboutString: ").append(GameState.aboutText).append(", ABOUT_TEXT_W: ").append(232).toString());
        GameState.aboutHeight = (GameState.aboutLines = GameState.font.wrapText(GameState.aboutText, 232, 0))[0] * (GameState.font.getSpacing() + GameState.font.getHeight());
        GameState.aboutLinesPerPage = 220 / (GameState.font.getSpacing() + GameState.font.getHeight());
        if (GameState.aboutHeight % 215 == 0) {
            GameState.aboutPages = GameState.aboutHeight / 215;
        } else {
            GameState.aboutPages = (GameState.aboutHeight / 215) + 1;
        }
        setScreen(61, false);
        GameState.setScreenArea(0, 0, 240, 320, 13);
    }

    static void updateRotation() {
        GameState.aimAngle += GameState.aimSpeed;
        // The aim limit is a quarter of 832 or 1500 units, out of a 4096-unit circle: 208 on the
        // green, 375 elsewhere.
        int i3 = (GameState.isOnGreen(GameState.ballPos) ? 832 : 1500) * 120 / 480;
        int i4 = GameState.targetAngle - GameState.aimAngle;
        if (i4 < (-i3)) {
            // The difference is moved by a full turn so it compares the short way around.
            i4 = (i4 + 4096) % 4096;
        } else if (i4 > i3) {
            i4 = (i4 - 4096) % 4096;
        }
        // Undo the step when it would turn past the allowed range
        if (i4 < (-i3)) {
            GameState.aimAngle -= GameState.aimSpeed;
        } else if (i4 > i3) {
            GameState.aimAngle -= GameState.aimSpeed;
        }
        if (GameState.aimAngle < 0) {
            GameState.aimAngle = (GameState.aimAngle + 4096) % 4096;
            return;
        }
        // An angle of exactly 4096 is left as it is; only values greater than 4096 wrap.
        if (GameState.aimAngle > 4096) {
            GameState.aimAngle %= 4096;
        }

    }

    static void handleInput() {
        if (GameState.popupState == 2 && GameState.inputDirty && GameState.activeWidget != null && GameState.activeWidget.type == 11) {
            GameState.resetPopup();
            GameState.popupClosed = true;
            GameState.inputDirty = false;
            GameState.setActiveSlot(-1);
        }
        if (GameState.popupState >= 2) {
            return;
        }
        GameState.aimChanged = false;
        GameState.steerLeft = GameState.steerLeft || GameState.isLeftKey(GameState.markerY);
        GameState.steerRight = GameState.steerRight || GameState.isRightKey(GameState.markerY);

        if (GameState.turnLeft) {
            if (GameState.aimSpeed < 0) {
                GameState.aimSpeed = 0;
            }
            // Turning accelerates 2 per frame up to 16; reversing direction first drops the speed
            // to zero.
            GameState.aimSpeed = GameState.aimSpeed + 2;
            if (GameState.aimSpeed > 16) {
                GameState.aimSpeed = 16;
            }
        } else if (GameState.turnRight) {
            if (GameState.aimSpeed > 0) {
                GameState.aimSpeed = 0;
            }
            GameState.aimSpeed = GameState.aimSpeed - 2;
            if (GameState.aimSpeed < -16) {
                GameState.aimSpeed = -16;
            }
        } else {
            GameState.aimSpeed = 0;
        }
        if (GameState.steerLeft) {
            // The offset is in 16.16 fixed point: a step of 0.125 up to a limit of 10.
            GameState.aimOffset = GameState.aimOffset + 8192;
            if (GameState.aimOffset > 655360) {
                GameState.aimOffset = 655360;
                return;
            }
        } else if (GameState.steerRight) {
            GameState.aimOffset = GameState.aimOffset - 8192;
            if (GameState.aimOffset < -655360) {
                GameState.aimOffset = -655360;
                return;
            }
        } else {
            GameState.aimOffset = 0;
        }
    }

    public static void render(Graphics graphics) {

        // Rebuild the cached course image when needed
        if (!GameState.mapBuilt || GameState.mapNeedsRedraw) {
            Graphics buffer;
            //Set the clip for the backBuffer to the entire screen
            GameState.setClipRect(buffer = GameState.backBuffer, 0, 0, 240, 320);
            Graphics target = buffer;
            int i = GameState.stageTypes[GameState.courseIndex];
            // Pick the backdrop frame from the tick counter
            int i2 = GameState.frameIndex(GameState.ticks);
            int i3;
            if (GameState.stageTypes[GameState.courseIndex] == 2) {
                // The last backdrop frame is left out of the cycle; course type 0 only alternates
                // frames 1 and 2.
                i3 = (i2 / 2) % (GameState.backdropLayer.getFrameCount() - 1);
                if (i == 0) {
                    i3 = (i2 / 2) % 2;
                }
            } else {
                i3 = i2 % (GameState.backdropLayer.getFrameCount() - 1);
                if (i == 0) {
                    i3 = i2 % 2;
                }
            }
            //draw the game background
            GameState.backdropLayer.drawFrame(target, i3 + 1, 120, 320, 0, 0, 0);
            GameState.overlay.drawFrame(target, 0, 120, 320, 0, 0, 0);
            GameState.mapBuilt = true;

            // Draw the field grid lines on screen 0
            if (GameState.currentScreen == 0) {
                GameState.buildFieldLines();
                // Grid points are 10 per row: every third row is joined to the next point in that
                // row, and every column is joined to the point one row below. A point at (0,0)
                // counts as absent.
                for (int i4 = 0; i4 < 40; i4 += 3) {
                    for (int i5 = 0; i5 < 9; i5++) {
                        int i6 = (i4 * 10) + i5;
                        int i7 = i6 + 1;
                        int i8 = GameState.lineX[i6];
                        int i9 = GameState.lineY[i6];
                        if (i8 != 0 || i9 != 0) {
                            int i10 = GameState.lineX[i7];
                            int i11 = GameState.lineY[i7];
                            if (i10 != 0 || i11 != 0) {
                                GameState.setDrawColor(buffer, 10420121);
                                buffer.drawLine(i8, i9, i10, i11);
                            }
                        }
                    }

                }
                for (int i12 = 0; i12 < 10; i12++) {
                    for (int i13 = 0; i13 < 39; i13++) {
                        int i14 = (i12 + (i13 * 10));
                        int i15 = i14 + 10;
                        int i16 = GameState.lineX[i14];
                        int i17 = GameState.lineY[i14];
                        if (i16 != 0 || i17 != 0) {
                            int i18 = GameState.lineX[i15];
                            int i19 = GameState.lineY[i15];
                            if (i18 != 0 || i19 != 0) {
                                GameState.setDrawColor(buffer, 10420121);
                                buffer.drawLine(i16, i17, i18, i19);
                            }
                        }
                    }
                }
            }

            //Finished drawing everything on the backBuffer
            GameState.mapNeedsRedraw = false;
        }
        if (!GameState.hudVisible) {
            GameState.setClipRect(graphics, 0, 0, 240, 320);
            drawHud(GameState.backBuffer);
        } else {
            GameState.setClipRect(graphics, 0, 41, 240, 279);
        }
        //Draw the screen buffer image onto the screen
        graphics.drawImage(GameState.screenBuffer, 0, 0, 0);
        int i20 = GameState.markerX >= 0 && GameState.markerX < 240 ? 1 : 0;
        if (i20 != 0) {
            TextRenderer textRenderer;
            (textRenderer = GameState.sprites[1]).draw(graphics, GameState.markerFrame, GameState.markerX, GameState.markerY, 0, 0, 0);
        }
        int[] iArr = GameState.worldPos;
        int[] iArr2 = GameState.screenPos;
        int step;
        // Marker step is the distance divided by 5, capped at 3, so icons 30-33 and 34-37 are
        // used.
        if ((step = GameState.computeStep(GameState.ballPos, GameState.holePos) / 5) > 3) {
            step = 3;
        }
        GameState.iconA = step + 30;
        GameState.iconB = step + 34;
        GameState.holePos[2] = GameState.computeHeight(GameState.holePos[0], GameState.holePos[1]);
        iArr2[0] = GameState.holePos[0];
        iArr2[1] = GameState.holePos[1];
        iArr2[2] = GameState.holePos[2];
        GameState.projectPoint(iArr, iArr2, GameState.aimBuffer);
        GameState.unproject(iArr2, iArr);
        GameState.ballX = iArr2[0];
        GameState.ballY = iArr2[1] * 320 / 320;

        if (GameState.currentScreen != 5) {
            int i26 = GameState.ballPos[0] - GameState.startPos[0];
            int i27 = GameState.ballPos[1] - GameState.startPos[1];
            int i28 = 0;
            for (int i29 = 23; i29 >= 0; i29--) {
                // 24 points are spread from the start to the ball; a point with zero height keeps
                // the last non-zero height.
                iArr2[0] = GameState.startPos[0] + ((i26 * i29) / 24);
                iArr2[1] = GameState.startPos[1] + ((i27 * i29) / 24);
                int computeHeight = GameState.computeHeight(iArr2[0], iArr2[1]);
                if (computeHeight != 0) {
                    i28 = computeHeight;
                }
                iArr2[2] = i28;
                GameState.projectPoint(iArr, iArr2, GameState.aimBuffer);
                GameState.unproject(iArr2, iArr);
                GameState.trailX[i29] = iArr2[0];
                GameState.trailY[i29] = iArr2[1] * 320 / 320;
            }
        }
        if (GameState.currentScreen == 0 && GameState.shouldDrawLine(GameState.currentCell) && !GameState.holeDone) {
            int i30 = GameState.ballX;
            int i31 = GameState.ballY;
            GameState.setDrawColor(graphics, -222);
            for (int i32 = 23; i32 >= 0; i32--) {
                int i33 = GameState.trailX[i32];
                int i34 = GameState.trailY[i32];
                boolean z2 = (GameState.frameCounter & 3) < 2;
                // Every other segment is drawn, and the phase changes every 2 frames, which makes
                // the line look like it is moving.
                if (z2 == ((i32 & 1) == 0)) {
                    graphics.drawLine(i30, i31, i33, i34);
                }
                i30 = i33;
                i31 = i34;
            }
        }
        switch (GameState.currentScreen) {
            case 2:
            case 11:
            case 18:
            case 41:
            case 52:
            case 56:
                break;
            case 5:
                if (GameState.isOnGreen(GameState.ballPos)) {
                    GameState.finishTurn();
                }
                break;
            case 19:
            case 54:
                if (!GameState.isCourseDone()) {
                    GameState.finishTurn();
                }
                break;
            default:
                GameState.finishTurn();
                break;
        }
        if (!GameState.isGolfing(GameState.currentCell)) {
            if (GameState.holeDone && GameState.flashTimer > 3 && GameState.flashTimer <= 7) {
                int rowHeight = GameState.fontMetrics.getRowHeight(24);
                int i35 = GameState.ballY + ((GameState.flashTimer - 7) - 4) + 6;
                GameState.setClipRect(graphics, 0, GameState.ballY - (rowHeight / 2) - 3, 240, rowHeight);
                GolfGameScreen.drawIcon(graphics, 24, GameState.ballX, i35);
                GameState.setClipRect(graphics, 0, 0, 240, 320);
            } else if (GameState.animTimer <= GameState.impactTime || GameState.currentScreen != 5) {
                GolfGameScreen.drawIcon(graphics, GameState.iconB, GameState.ballX, GameState.ballY);
                GolfGameScreen.drawIcon(graphics, GameState.iconA, GameState.ballX, GameState.ballY);
            }
        }
        GameState.drawCursorAt(0, graphics, 122, 285);
        if ((GameState.currentScreen == 5 || GameState.currentScreen == 30 || GameState.currentScreen == 41 || GameState.currentScreen == 11) && !GameState.holeDone) {
            drawCursor(graphics, 138, 80);
        }
        GameState.setClipRect(graphics, 0, 0, 240, 320);

        GameState.drawBackdropEffect(graphics, 5, 318, 36);
        GolfGameScreen.drawHeader(graphics);
        if (GameState.currentScreen == 0 || GameState.currentScreen == 2) {
            HitRect.renderShake(graphics);
        }
        TrackRenderer.paintDialog(graphics);
        Renderer.drawIcon(graphics);
        if (GameState.popupState == 2) {
            GameState.drawLoadingOverlay(graphics);
        }
    }

    static void drawCursor(Graphics graphics, int i, int i2) {
        if (!GameState.isOnGreen(GameState.holePos)) {
            return;
        }
        if (GameState.cursorTimer <= GameState.animTimer && GameState.shotCount >= 15 || GameState.holeState == 2) {
            int[] iArr = GameState.worldPos;
            int[] iArr2 = GameState.screenPos;
            GameState.clubPos[2] = GameState.computeHeight(GameState.clubPos[0], GameState.clubPos[1]);
            iArr2[0] = GameState.clubPos[0];
            iArr2[1] = GameState.clubPos[1];
            iArr2[2] = GameState.clubPos[2];
            GameState.projectPoint(iArr, iArr2, GameState.cursorBuffer);
            GameState.project(iArr2, iArr);
            GameState.clubX = iArr2[0];
            GameState.clubY = iArr2[1] * 320 / 320;
            GameState.holePos[2] = GameState.computeHeight(GameState.holePos[0], GameState.holePos[1]);
            iArr2[0] = GameState.holePos[0];
            iArr2[1] = GameState.holePos[1];
            iArr2[2] = GameState.holePos[2];
            GameState.projectPoint(iArr, iArr2, GameState.cursorBuffer);
            GameState.project(iArr2, iArr);
            GameState.targetX = iArr2[0];
            GameState.targetY = iArr2[1] * 320 / 320;
            if (GameState.aimStyle != 3) {
                int i3 = GameState.targetX - GameState.clubX;
                // Outside aim style 3, the target offset from the club is doubled.
                GameState.targetX = GameState.clubX + (i3 << 1);
                int i4 = GameState.targetY - GameState.clubY;
                GameState.targetY = GameState.clubY + (i4 << 1);
            }
            // The close-up only shows when the target is within 48 px across and 81 px down from
            // the club, which fits the 96x163 clip.
            if (GameState.absDiff(GameState.clubY - GameState.targetY) <= 81 && GameState.absDiff(GameState.clubX - GameState.targetX) <= 48) {
                GameState.hasHole = true;
                int i5 = GameState.clubX - 48;
                int i6 = GameState.clubY - 81;
                int i7 = 80;
                int i8 = 138;
                Graphics target = graphics;
                graphics.setClip(i8, i7, 96, 163);
                GameState.sprites[13].drawFrame(target, 1, i8, i7, 0, 0, 0);
                GameState.sprites[13].drawFrame(graphics, GameState.holeState != 2 ? 5 : 6, GameState.clubX - i5 + 138, GameState.clubY - i6 + 80 - 3, 0, 0, 0);
                graphics.setClip(138, 80, 96, 163);
                if (GameState.animTimer >= GameState.impactTime && GameState.meterLevel < 15) {
                    int i12;
                    // The meter triples each frame, so a start value of 0 never grows through this
                    // step.
                    if ((GameState.meterLevel += 2 * GameState.meterLevel) >= 15 && GameState.popupPanel == null && (i12 = GameState.shotsTaken - GameState.getDistance(GameState.strokeIndex)) <= 0) {
                        int i13;
                        if (i12 == 0) {
                            i13 = 2;
                        } else if (i12 == -1) {
                            i13 = 3;
                        } else {
                            i13 = 4;
                        }
                        (GameState.popupPanel = new Widget()).attachItem(GameState.sprites[13], i13, 1);
                    }
                    if (GameState.targetY + GameState.meterLevel < GameState.clubY) {
                        GameState.meterLevel += GameState.clubY - GameState.targetY - GameState.meterLevel;
                    }
                } else if (GameState.animTimer < GameState.impactTime) {
                    GameState.sprites[13].drawFrame(graphics, 8, GameState.targetX + 138, GameState.targetY + 80 + GameState.meterLevel - 6, 0, 0, 0);
                }
                if (GameState.animTimer <= GameState.impactTime) {
                    GameState.cursorSprite.setPosition(GameState.targetX - i5 + 138, GameState.targetY - i6 + 80 + GameState.meterLevel - 6);
                    GameState.cursorSprite.update();
                }
                if (GameState.trailEndTime == 0 || GameState.animTimer < GameState.trailEndTime) {
                    GameState.cursorSprite.render();
                }
                if (GameState.animTimer > GameState.impactTime) {
                    GameState.sprites[13].drawFrame(graphics, 7, GameState.clubX - i5 + 138, GameState.clubY - i6 + 80 - 3, 0, 0, 0);
                }
                if (GameState.popupPanel != null) {
                    if (GameState.popupPanel.isDone()) {
                        GameState.popupPanel = null;
                    } else {
                        if (GameState.popupPanel.getState() != 2) {
                            GameState.popupPanel.setPosition(GameState.clubX - i5 + 138, GameState.clubY - i6 + 80 - 3);
                        }
                        GameState.popupPanel.update();
                        GameState.popupPanel.render();
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                GameState.sprites[13].drawFrame(graphics, 0, 138, 80, 0, 0, 0);
            }
        }
    }

    static void resetView(boolean z) {
        TrackRenderer.setSoundActive(false);
        GameState.trailLength = 0;
        if (GameState.trailBufferA == null) {
            GameState.trailBufferA = new int[36];
        }
        if (GameState.trailBufferB == null) {
            GameState.trailBufferB = new int[36];
        }
        if (GameState.trailBufferC == null) {
            GameState.trailBufferC = new int[36];
        }
        if (GameState.trailShades == null) {
            GameState.trailShades = new short[36];
        }
        if (z) {
            GameState.aimAngle = GameState.computeAngle(GameState.startPos[0] - GameState.holePos[0], GameState.startPos[1] - GameState.holePos[1]);
            GameState.aimSpeed = 0;
            GameState.aimOffset = 0;
        }
        GameState.mapNeedsRedraw = true;
        if (GameState.holeState == 0) {
            GameState.viewMode = 4;
        }
        if (GameState.currentScreen == 0) {
            String text = new StringBuffer().append(GameState.getLabel(0)).append(GameState.formatNumber(GameState.computeStep(GameState.holePos, GameState.clubPos))).append(GameState.getLabel(1)).append(" ").append(GameState.getText(2)).toString();
            Renderer.showMessage(GameState.subtitleText, 0);
            GameState.setPopupText(text, 5, 5, 20, 7, 104, 40);
            GameState.updateBallTrail(GameState.ballPos);
        }
        GolfGameScreen.setMode(1);
        if (GameState.currentScreen == 5) {
            GameState.playFrame();
            return;
        }
        GameState.redrawFlags |= 2;
    }

    static void snapPosition() {
        // Positions are 16.16 fixed point; the grid cell is rounded down to an even index before
        // converting back.
        int i = GameState.rawPos[0] >> 16;
        int i2 = GameState.rawPos[1] >> 16;
        int gridX = GameState.gridX(i);
        int gridY = GameState.gridY(i2);
        int i3 = gridX & -2;
        int i4 = gridY & -2;
        GameState.rawPos[0] = GameState.worldX(i3) << 16;
        GameState.rawPos[1] = GameState.worldY(i4) << 16;
    }

    public static void updateScroll() {
        int i = 3;
        // The scroll limit is 4 or 2 when the difficulty tables say so, and 3 otherwise. Moving on
        // one axis resets the other to zero.
        if (GameState.fastScrollTable[GameState.difficulty] == 4) {
            i = 4;
        } else if (GameState.slowScrollTable[GameState.difficulty] == 4) {
            i = 2;
        }
        if ((GameState.pointerPressed || GameState.pointerDragged) && GameState.activeWidget != null) {
            GameState.scrollRight = GameState.scrollRight || GameState.activeWidget.type == 3;
            GameState.scrollLeft = GameState.scrollLeft || GameState.activeWidget.type == 4;
            GameState.scrollUp = GameState.scrollUp || GameState.activeWidget.type == 1;
            GameState.scrollDown = GameState.scrollDown || GameState.activeWidget.type == 2;
        }
        if (GameState.scrollRight) {
            if (GameState.scrollX < i) {
                GameState.scrollX++;
            }
            GameState.scrollY = 0;
        } else if (GameState.scrollLeft) {
            if (GameState.scrollX > (-i)) {
                GameState.scrollX--;
            }
            GameState.scrollY = 0;
        }
        int i3 = 3;
        if (GameState.fastScrollTable[GameState.difficulty] == 4) {
            i3 = 4;
        } else if (GameState.slowScrollTable[GameState.difficulty] == 4) {
            i3 = 2;
        }
        if (GameState.scrollUp) {
            if (GameState.scrollY > (-i3)) {
                GameState.scrollY--;
            }
            GameState.scrollX = 0;
        } else if (GameState.scrollDown) {
            if (GameState.scrollY < i3) {
                GameState.scrollY++;
            }
            GameState.scrollX = 0;
        }
    }

    static void drawHud(Graphics graphics) {
        if (GameState.currentScreen == 0) {
            if (GameState.shouldDrawLine(GameState.currentCell)) {
                if (GameState.isGolfing(GameState.currentCell)) {
                    return;
                }
                if (!GameState.isBusy() && GameState.canOpen()) {
                    GameState.sprites[9].drawFrame(graphics, 0, 1, 1, 0, 0, 0);
                    GameState.sprites[9].drawFrame(graphics, GameState.clubIconOffset + 1 + (GameState.difficulty * 3), 1, 1, 0, 0, 0);

                    GameState.font.setColor(0);
                    GameState.font.drawText(graphics, new StringBuffer().append("").append(GameState.strokeIndex + 1).toString(), 54, 12, 3);
                    GameState.font.drawText(graphics, GameState.getClubLabel(GameState.getClubName(GameState.currentCell)), 99, 12, 3);
                    GameState.font.drawText(graphics, GameState.getStatLabel(0), 147, 12, 3);
                    GameState.font.setColor(0);
                    GameState.font.drawText(graphics, new StringBuffer().append(GameState.getText(152)).append(" ").append(GameState.shotsTaken + 1).toString(), 43, 32, 6);
                    GameState.font.drawText(graphics, new StringBuffer().append(GameState.getText(153)).append(" ").append(GameState.getDistance(GameState.strokeIndex)).toString(), 151, 32, 10);
                    GameState.hudVisible = true;
                }
            }
        }
    }
}
