/*
 * Static game flow, menu and drawing logic for a 240x320 MIDP screen, sharing all of its state
 * through static fields here and in GameState. Stage setup runs through loadStage or startNewGame,
 * which choose the map table, fill the per-slot bytes through fillSlots, pick the first hole with
 * selectFirstHole and set player statuses before entering state 3. Menus are built by setScreen,
 * which pushes the previous screen onto a bounded stack that popState unwinds, and then starts the
 * box-opening motion. During play, handleInput, updateScroll and updateRotation adjust the aim
 * values each frame. render redraws a cached backdrop only when flagged, then draws the ball,
 * trail, HUD and the inset view from drawCursor on top.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has no instance members; every method and field is static, so any caller sees and changes the
 * same values, many of them jointly with GameState.
 */
public final class GameLogic {
    // Screen stack depth; -1 when empty.
    static int stackTop;
    /**
     * Row drawn as highlighted in the current menu; popState copies hintLevel into it, and setMode
     * puts it on the second row, index 1.
     */
    static int highlightedItem;
    /**
     * setScreen sets the low 24 bits while building the menu box and then sets the whole value to
     * -1 before it returns.
     */
    static int menuFlags;
    /**
     * Set to null by every setScreen call, so a cached menu object never outlives a screen change.
     */
    static Object menuCache;
    static int menuScroll;
    /**
     * Set to 90 when screen 16 opens.
     */
    static int introTimer;
    /**
     * Current x of the ticker text; updateScrollSpeed resets it, and scrollTicker moves it 2
     * pixels left per call and wraps it to 240.
     */
    static int tickerX;
    /**
     * Text code drawn by the ticker last frame; when spriteForState returns a different code,
     * drawTicker resets the scroll position.
     */
    static int tickerTextId;
    /**
     * Pixel height of the wrapped about text: wrapped line count times line height.
     */
    static int aboutHeight;
    static boolean stageLoaded;
    /**
     * Indexed [stage][slot][column]: column 0 is the mode, columns 1 and 2 are the 1-based slot
     * range passed to fillSlots, and column 3 is the player count used when gameMode is not 0.
     */
    static int[][][] activeMaps;
    /**
     * Weighted sum computed by updateRating and added to courseId.
     */
    static int ratingDelta;
    /**
     * render rebuilds the back buffer while mapBuilt is false or mapNeedsRedraw is true; resetView
     * sets mapNeedsRedraw to force one rebuild.
     */
    static boolean mapBuilt;
    static boolean mapNeedsRedraw;
    // Ball icon frames picked from the distance.
    static int iconA;
    static int iconB;
    /**
     * Screen position of the ball, projected from currentPos with viewMatrix in render.
     */
    static int ballX;
    static int ballY;
    /**
     * Inset-view position of altPos, projected with cameraMatrix in drawCursor.
     */
    static int clubX;
    static int clubY;
    /**
     * Inset-view position of currentPos; when aimStyle is not 3 it is pushed to twice its distance
     * from the club point.
     */
    static int targetX;
    static int targetY;
    /**
     * Vertical offset added to the target marker in the inset; drawCursor only ever raises it.
     */
    static int meterLevel;
    static boolean hasHole;
    /**
     * Result animation shown in the inset, created once meterLevel reaches 15 and dropped when
     * isDone reports true.
     */
    static Widget popupPanel;
    /**
     * trailX and trailY hold 24 projected screen points on the line from cameraPos toward
     * startPos2; render fills them from index 23 down to 0.
     */
    static int[] trailX = new int[24];
    static int[] trailY = new int[24];
    static int trailLength;
    /**
     * The three trail buffers and trailShades are allocated lazily by resetView with 36 entries
     * each and then reused.
     */
    static int[] trailBufferA;
    static int[] trailBufferB;
    static int[] trailBufferC;
    static short[] trailShades;
    /**
     * Number of entries shown by screen 52.
     */
    static int menuItemTotal;
    static boolean popupClosed;
    /**
     * Compared with 3 in drawCursor: any other value doubles the club-to-target vector.
     */
    static int aimStyle;

    /**
     * Zeroes the per-round tables, scores and the 4-byte score records, and sets playerTypes to -1
     * for as many entries as saveData has.
     */
    static void resetArrays() {
        // The inner bound comes from row 0, so every row of dataTables must be at least as long as
        // the first.
        for (int i = 0; i < GameState.dataTables.length; i++) {
            for (int j = 0; j < GameState.dataTables[0].length; j++) {
                GameState.dataTables[i][j] = 0;
            }
        }
        // rankDeltas.length sets the count for scores and soundData as well, so scores needs that
        // many entries and soundData four times as many.
        for (int i = 0; i < GameState.rankDeltas.length; i++) {
            GameState.rankDeltas[i] = 0;
            GameState.scores[i] = 0;
            // soundData holds 4 bytes per slot, starting at index slot*4.
            for (int j = 0; j < 4; j++) {
                GameState.soundData[(i << 2) + j] = 0;
            }
        }
        for (int i = 0; i < GameState.saveData.length; i++) {
            GameState.saveData[i] = 0;
        }
        // Loops over saveData.length but writes playerTypes, so playerTypes must be at least as
        // long as saveData.
        for (int i = 0; i < GameState.saveData.length; i++) {
            GameState.playerTypes[i] = -1;
        }

    }

    /**
     * Packs one slot into a byte: the low 7 bits hold i2 & 0x7F and bit 7 is set when flag is
     * false. Example: i2 = 5 with flag false gives 0x85, which reads back as the byte -123, and i2
     * = 130 keeps only 2.
     */
    static void setSlotFlag(int i, int i2, boolean flag) {
        GameState.slotBytes[i] = (byte) (i2 & 0x7F);
        // The high bit is set on false and left clear on true; both calls in this class pass
        // false.
        GameState.slotBytes[i] |= flag ? 0 : 128;
    }

    /**
     * Fills slotBytes and playerCount for a stage. i2 is the mode that selects the case, i3 is the
     * gameMode, i4..i5 is the slot value range, and i is a fixed tile used only when i3 is 2.
     */
    static void fillSlots(int i, int i2, int i3, int i4, int i5) {
        // Callers pass a 1-based inclusive range; it becomes 0-based here. Example: 1..18 becomes
        // slots 0..17, so playerCount is 18.
        i4 = i4 - 1;
        i5 = i5 - 1;
        // Every slot is cleared first, so slots past playerCount always read as zero.
        for (int i6 = 0; i6 < GameState.slotBytes.length; i6++) {
            GameState.slotBytes[i6] = 0;
        }
        // The animation tick restarts with each new slot layout.
        GameState.animTick = 0;

        // Modes outside 0-3 leave every slot at zero and playerCount unchanged.
        switch (i2) {
            case 0:
            case 1:
            case 3:
                GameState.playerCount = i5 - i4 + 1;
                for (int i7 = i4; i7 <= i5; i7++) {
                    setSlotFlag(i7 - i4, i7, false);
                }

                break;

            case 2: {
                // When gameMode is 0 there are always 3 slots; otherwise the count comes from
                // column 3 of the current map entry.
                GameState.playerCount = i3 != 0 ? activeMaps[GameState.currentStage][GameState.currentSlot][3] : 3;
                for (int i8 = 0; i8 < GameState.playerCount; i8++) {
                    int i9;
                    // The loop at the bottom tests -1 before any random draw; its update step
                    // draws a new value from i4..i5 each time the test holds.
                    int i10 = -1;
                    int i11 = GameState.randomRange(0, GameState.modeCount - 1);
                    boolean flag = false;
                    // gameMode 2 keeps tile i and uses a window that starts at 2*slot: slots 0 and
                    // 8 get i5 = i4 + 1 and the others i4 + 2. Example: slot 3 gives 6..8 and slot
                    // 0 gives 0..1. Any other nonzero gameMode keeps the caller's range and a
                    // random tile.
                    if (i3 != 0) {
                        if (i3 == 2) {
                            i11 = i;
                            i4 = i8 << 1;
                            i9 = i8 << 1;
                            i5 = i8 == 8 || i8 == 0 ? 1 : 2;
                            i5 = i9 + i5;
                        }
                    } else {
                        // Draws tiles again until this one differs from every tile chosen for the
                        // earlier slots. If modeCount is less than playerCount this loop never ends.
                        while (!flag) {
                            flag = true;
                            for (int i12 = 0; i12 < i8; i12++) {
                                if (GameState.slotTypes[i12] == i11) {
                                    flag = false;
                                    break;
                                }
                            }
                            if (!flag) {
                                i11 = GameState.randomRange(0, GameState.modeCount - 1);
                            }
                        }
                        GameState.slotTypes[i8] = i11;
                        // gameMode 0 gives slot n the window 3n..3n+2, so slot 2 draws from 6..8.
                        i4 = i8 * 3;
                        i9 = i8 * 3;
                        i5 = 2;
                        i5 = i9 + i5;
                    }
                    // Keeps drawing while isCellClear(tile, value) or hasSlotValue(value) holds,
                    // so the stored value passes both checks.
                    for (; GameState.isCellClear(i11, i10) || GameState.hasSlotValue(i10); i10 = GameState.randomRange(i4, i5)) {
                    }
                    setSlotFlag(i8, i10, false);
                }

            }

            break;
        }

    }

    /**
     * Sets up a stage and enters state 3. With flag false, a new stage starts at slot i2 and i is
     * passed to fillSlots as the fixed tile. With flag true, the stage is restored from row
     * gameMode-1 of saveSlots, so gameMode must be at least 1 on that path.
     */
    static void loadStage(int i, int i2, boolean flag) {
        stageLoaded = true;
        // gameMode 2 uses stageTableB; every other gameMode uses stageTableA.
        if (GameState.gameMode == 2) {
            activeMaps = GameState.stageTableB;
        } else {
            activeMaps = GameState.stageTableA;
        }
        // flag set restores a saved stage from the saveSlots row gameMode-1. In that row, 0-8 are
        // scalars, 9-26 slot data, 27-41 params, 42-59 rating inputs, 60-77 weights, 78-149 a 4x18
        // grid, 150-153 ids, 154-169 slot bytes, 170-173 flags and 179-181 screen states.
        if (flag) {
            GameState.currentLevel = GameState.saveSlots[GameState.gameMode - 1][1];
            GameState.currentSlot = GameState.saveSlots[GameState.gameMode - 1][0];
            GameState.currentStage = GameState.saveSlots[GameState.gameMode - 1][2];
            // slotIndex and currentStage both come from column 2.
            GameState.slotIndex = GameState.saveSlots[GameState.gameMode - 1][2];
            GameState.chosenIndex = GameState.saveSlots[GameState.gameMode - 1][3];
            GameState.playerCount = GameState.saveSlots[GameState.gameMode - 1][4];
            GameState.currentRound = GameState.saveSlots[GameState.gameMode - 1][5];
            GameState.parStreak = GameState.saveSlots[GameState.gameMode - 1][6];
            GameState.birdieStreak = GameState.saveSlots[GameState.gameMode - 1][7];
            GameState.eagleStreak = GameState.saveSlots[GameState.gameMode - 1][8];
            if (GameState.gameMode == 2) {
                activeMaps = GameState.stageTableB;
            } else {
                activeMaps = GameState.stageTableA;
            }
            // Slot bytes are stored as ints in columns 9-26 and narrowed back to bytes here.
            for (int i3 = 0; i3 < 18; i3++) {
                GameState.slotBytes[i3] = (byte) GameState.saveSlots[GameState.gameMode - 1][i3 + 9];
            }
            for (int i4 = 0; i4 < 15; i4++) {
                GameState.progress[i4] = GameState.saveSlots[GameState.gameMode - 1][i4 + 27];
            }
            for (int i5 = 0; i5 < 18; i5++) {
                GameState.ownedItems[i5] = (byte) GameState.saveSlots[GameState.gameMode - 1][i5 + 42];
                GameState.equippedItems[i5] = (byte) GameState.saveSlots[GameState.gameMode - 1][i5 + 60];
            }
            // courseId must be set before updateRating, because recordValue is courseId plus the
            // weighted delta.
            GameState.courseId = (short) GameState.getLevelValue(1 + GameState.chosenIndex, 0);
            updateRating();
            GameState.cellFlags[0] = GameState.recordValue;
            GameState.mode = activeMaps[GameState.currentStage][GameState.currentSlot][0];
        } else {
            // currentStage is not changed on this path; the mode and slot range are read from the
            // entry for the stage already selected and slot i2.
            GameState.currentSlot = i2;
            GameState.mode = activeMaps[GameState.currentStage][GameState.currentSlot][0];
            fillSlots(i, GameState.mode, GameState.gameMode, activeMaps[GameState.currentStage][GameState.currentSlot][1], activeMaps[GameState.currentStage][GameState.currentSlot][2]);
        }

        // Course and stroke are taken back from the saved values after selectUsedSlot. On the restore
        // path this overrides what was just read from saveSlots.
        selectFirstHole();
        // Player 0 always gets status 0, on both paths.
        GameState.setPlayerStatus(0, 0);
        if (flag) {
            for (int i6 = 1; i6 < 4; i6++) {
                // Players 1-3 come from columns 179-181, masked to their low 28 bits (0x0FFFFFFF).
                GameState.setPlayerStatus(i6, GameState.saveSlots[GameState.gameMode - 1][i6 + 178] & 268435455);
            }
            for (int i7 = 0; i7 < 4; i7++) {
                for (int i8 = 0; i8 < 18; i8++) {
                    // Row r, column c of dataTables comes from column 78 + 18r + c; row 2, column
                    // 5 reads column 119.
                    GameState.dataTables[i7][i8] = (byte) GameState.saveSlots[GameState.gameMode - 1][78 + (i7 * 18) + i8];
                }
            }
            for (int i9 = 0; i9 < 4; i9++) {
                GameState.rankDeltas[i9] = GameState.saveSlots[GameState.gameMode - 1][i9 + 150];
                for (int i10 = 0; i10 < 4; i10++) {
                    // Slot n's four bytes come from columns 154+4n to 157+4n, so slot 3 reads
                    // 166-169.
                    GameState.soundData[(i9 << 2) + i10] = (byte) GameState.saveSlots[GameState.gameMode - 1][(i9 << 2) + 154 + i10];
                }
                // The hash is computed after all 4 bytes of the slot are copied, since it reads
                // from soundData.
                GameState.scores[i9] = GameState.readInt(GameState.soundData, i9 << 2);
            }
            for (int i11 = 0; i11 < 4; i11++) {
                GameState.saveData[i11] = (byte) GameState.saveSlots[GameState.gameMode - 1][i11 + 170];
            }
        } else {
            for (int i12 = 1; i12 < 4; i12++) {
                // A new stage sets players 1-3 to status 4, and the speedFor result can then
                // override them.
                GameState.setPlayerStatus(i12, 4);
            }
            int i13;
            // A speed of 2 sets only player 1 to 5 (the loop runs once); a speed of 4 gives
            // players 1, 2 and 3 the statuses 1, 2 and 3.
            if ((i13 = GameState.speedFor(GameState.mode)) == 2) {
                for (int i14 = 1; i14 < 2; i14++) {
                    GameState.setPlayerStatus(1, 5);
                }
            } else if (i13 == 4) {
                for (int i15 = 1; i15 < 4; i15++) {
                    GameState.setPlayerStatus(i15, i15);
                }
            }
            // A new stage is written to its save slot and persisted at once, so a later restore
            // starts from this setup.
            GameState.saveSlot(GameState.gameMode - 1);
            GameRenderer.persistState(true);
        }

        // The rating is computed again after loading, so cellFlags[0] matches the current
        // state.
        updateRating();
        GameState.cellFlags[0] = GameState.recordValue;
        GameState.changeState(3);
    }

    /**
     * Starts a fresh game in gameMode 0 at the chosen level, builds the slots, picks the first
     * hole and enters state 3.
     */
    static void startNewGame() {
        GameState.loadSprite(0, 3 + GameState.chosenIndex, 0, 262144);
        int i = 2;
        int i2 = 0;
        int i3 = -1;
        int i4 = -1;
        stageLoaded = true;
        GameState.gameMode = 0;
        GameState.enterLevel(GameState.chosenIndex + 1);
        GameState.mode = 2;
        int i6 = -1;
        int i7 = -1;
        // mode was just set to 2, so only the first branch runs: range 1..18.
        if (2 == GameState.mode) {
            i6 = 1;
            i7 = 18;
        } else if (GameState.mode == 0) {
            i6 = -1;
            i7 = 18;
        }
        // With mode 2 and gameMode 0, fillSlots takes its case 2 path with i3 = 0. playerCount
        // becomes 3, each slot gets a distinct random tile and a value from the windows 0..2, 3..5
        // and 6..8, and the 1..18 range passed here is replaced inside that path.
        fillSlots(-1, GameState.mode, 0, i6, i7);
        selectFirstHole();
        GameState.setPlayerStatus(0, 0);
        GameState.changeState(3);
    }

    /** The round's first unplayed slot gives the hole, its course and its index in the round. */
    static void selectFirstHole() {
        // selectUsedSlot has to run first, because the next lines read the activeSlot and
        // selectedGroup it leaves behind.
        GameState.selectUsedSlot();
        GameState.currentRound = GameState.activeSlot;
        GameState.currentLevel = GameState.selectedGroup;
        GameState.roundLength = GameState.firstUsedSlot();
    }

    static void addToList(int i, int i2) {
        GameState.bitState = GameState.setBits(GameState.bitState, i, i2);
    }

    /**
     * Saves the current screen id and selection. stackTop rises before the write and stops at 24,
     * so gridValues and selectionStack need 25 entries. A push onto a full stack is dropped.
     */
    static void pushState() {
        if (stackTop == 24) {
            return;
        }
        // A negative selection (nothing highlighted) is stored as row 0.
        if (GameState.hintLevel < 0) {
            GameState.hintLevel = 0;
        }
        stackTop++;
        GameState.gridValues[stackTop] = GameState.subMode;
        // On mirrored lists the entry's value is stored instead of its row; popState converts it
        // back with findEntry for screen 56.
        GameState.selectionStack[stackTop] = GameState.isMirrored() ? GameState.entryValue(GameState.hintLevel) : GameState.hintLevel;
    }

    /**
     * Returns to the screen on top of the stack; stackTop must be at least 0. skipPush is true, so
     * reopening the screen does not push it again.
     */
    static void popState() {
        setScreen(GameState.gridValues[stackTop], true);
        // Coming back to screen 16 restarts command 0 when sound is on, no action A is running and
        // the music player is idle.
        if (GameState.gridValues[stackTop] == 16 && !GameState.inActionA && GameState.soundEnabled && !MusicPlayer.isPlaying()) {
            GameState.setCommand(0, true);
        }
        // setScreen has just set hintLevel for the screen it opened; this step overrides it with
        // the saved selection.
        if (GameState.subMode == 56) {
            int i = GameState.isMirrored() ? GameState.findEntry(GameState.selectionStack[stackTop]) : GameState.selectionStack[stackTop];
            int i2 = i;
            int i3 = i;
            GameState.hintLevel = i;
            GameState.lastSelected = i2;
        } else {
            GameState.lastSelected = GameState.hintLevel;
        }
        highlightedItem = GameState.hintLevel;
        stackTop--;
    }

    /**
     * -1 marks an empty stack, so the next push writes index 0.
     */
    static void clearStack() {
        stackTop = -1;
    }

    /**
     * Deletes the first entry whose value equals i and shifts the later rows up by one; a value
     * not in the list changes nothing. Example: values 10-16, removing 13 moves rows 4-6 to 3-5
     * and leaves entryCount at 6.
     */
    private static void removeFromList(int i) {
        int i2;
        for (i2 = 0; i2 < GameState.entryCount && GameState.entryValue(i2) != i; i2++) {
        }
        if (i2 < GameState.entryCount) {
            for (int i3 = i2 + 1; i3 < GameState.entryCount; i3++) {
                // Only entryFlags is shifted down; other per-item arrays keep their old
                // positions.
                GameState.entryFlags[i3 - 1] = GameState.entryFlags[i3];
            }

            GameState.entryCount--;
        }
    }

    /**
     * Opens a screen: it pushes the current one unless skipPush is set, fills the title, entries,
     * selection and soft-key options for screenId, and, for every screen except 16, sizes the menu
     * box and starts its opening motion. It ends by entering state 11 and resetting the ticker
     * position.
     */
    static void setScreen(int screenId, boolean skipPush) {
        GameState.needsRedrawList = true;
        GameState.needsRender = true;
        if (!skipPush) {
            pushState();
        }
        GameState.subMode = screenId;
        boolean createScrollWidget = true;
        boolean hasHeader = false;
        // -1 means the box height is computed from the entries; screen 6 forces 106.
        int forcedHeight = -1;
        GameState.subtitle = null;
        if (screenId == 6) {
            GameState.titleText = GameState.describeCode(46);
            GameState.entryCount = 5;
            for (int i = 0; i < GameState.entryCount; i++) {
                // Row n shows text code n + 47, so the five rows use codes 47-51.
                GameState.setEntry(i, i + 47, false, false);
                GameState.textLines[i] = null;
            }
            forcedHeight = 106;
            GameState.ended = true;
            GameState.pauseAudio();
            menuScroll = 0;
            GameState.hintLevel = -1;
            highlightedItem = -1;
            GameState.inputLocked = false;
            GameState.playMode = 3;
            GameState.setOptions(-1, 174);
        } else if (screenId == 18) {
            GameState.titleText = GameState.describeCode(55);
            GameState.entryCount = 7;
            for (int i2 = 0; i2 < GameState.entryCount; i2++) {
                GameState.setEntry(i2, i2 + 56, false, false);
                GameState.textLines[i2] = null;
            }
            GameState.menuState[0] = GameState.soundEnabled ? 66 : 67;
            GameState.menuState[1] = GameState.optionEnabled ? 53 : 54;
            GameState.menuState[2] = 63 + GameState.slotIndex;
            removeFromList(58);
            GameState.menuState[2] = -1;
            removeFromList(57);
            GameState.menuState[1] = -1;
            // On an ended game, 58, 60 and 62 are removed as well, and 57 is removed unless bit 1
            // is marked; removing an entry already gone has no effect.
            if (GameState.ended) {
                if (!GameState.isBitMarked(1)) {
                    removeFromList(57);
                    GameState.menuState[1] = -1;
                }
                removeFromList(58);
                GameState.menuState[2] = -1;
                removeFromList(60);
                removeFromList(62);
            }
            // When both save slots are in use, entries 61 and 62 are removed.
            if (GameState.slotUsed[0] == 1 && GameState.slotUsed[1] == 1) {
                removeFromList(61);
                removeFromList(62);
            }
            GameState.hintLevel = -1;
            highlightedItem = 0;
            GameState.setOptions(-1, 174);
        } else if (screenId == 7) {
            if (GameState.menuVariant == 4) {
                GameState.titleText = GameState.describeCode(203);
            } else if (GameState.menuVariant == 2) {
                GameState.titleText = GameState.describeCode(344);
            } else if (GameState.menuVariant == 1) {
                GameState.titleText = GameState.describeCode(345);
            } else if (GameState.menuVariant == 0) {
                GameState.titleText = GameState.describeCode(347);
            } else if (GameState.menuVariant == 3) {
                GameState.titleText = GameState.describeCode(346);
            } else if (GameState.menuVariant == 5) {
                GameState.titleText = GameState.describeCode(361 + (GameState.hintLevel * 12) + (GameState.selectedCol << 1));
            } else if (GameState.menuVariant == 6) {
                GameState.titleText = GameState.describeCode(362 + (GameState.hintLevel * 12) + (GameState.selectedCol << 1));
            } else {
                GameState.titleText = GameState.describeCode(52);
            }
            GameState.entryCount = 2;
            GameState.setEntry(0, 53, false, false);
            GameState.setEntry(1, 54, false, false);
            hasHeader = true;
            GameState.hintLevel = -1;
            GameState.setOptions(-1, 174);
        } else if (screenId == 57) {
            if (GameState.gameMode == 2) {
                GameState.titleText = GameState.describeCode(198);
                GameState.subtitle = GameState.describeCode(199);
            } else {
                GameState.titleText = GameState.describeCode(203);
                GameState.subtitle = GameState.describeCode(204);
            }
            GameState.entryCount = 2;
            GameState.setEntry(0, 53, false, false);
            GameState.setEntry(1, 54, false, false);
            hasHeader = true;
            GameState.hintLevel = -1;
            GameState.setOptions(-1, 174);
        } else if (screenId == 8) {
            GameState.titleText = GameState.describeCode(5);
            GameState.entryCount = 2;
            GameState.setEntry(0, 53, false, false);
            GameState.setEntry(1, 54, false, false);
            hasHeader = true;
            GameState.battleScreen.drawFrame(GameState.backGraphics, 3, 0, 0, 0, 0, 0);
            GameState.hintLevel = -1;
            GameState.setOptions(-1, -1);
        } else if (screenId == 16) {
            GameState.battleScreen.drawFrame(GameState.backGraphics, 3, 0, 0, 0, 0, 0);
            if (GameState.popupWidget != null) {
                GameState.popupWidget = null;
            }
            GameState.ended = false;
            MenuScreen.closeDialog();
            introTimer = 90;
            GameState.titleText = GameState.describeCode(8);
            GameState.entryCount = 7;
            for (int i3 = 0; i3 < GameState.entryCount; i3++) {
                GameState.setEntry(i3, i3 + 10, false, false);
                GameState.textLines[i3] = null;
            }
            // Entry 13 is shown only once a game has started, and entry 14 only when Dialogue
            // reports it is available.
            if (!GameState.gameStarted) {
                removeFromList(13);
            }
            if (!Dialogue.isAvailable()) {
                removeFromList(14);
            }
            if (GameState.slotUsed[0] == 1 && GameState.slotUsed[1] == 1) {
                removeFromList(61);
            }
            GameState.scrollOffset = -240;
            createScrollWidget = false;
            GameState.headerVisible = false;
            GameState.hintLevel = 0;
            GameState.hintLevel = -1;
            GameState.setOptions(-1, -1);
            // Paints frame 0 of the button sprite into the back buffer at y 160, if that sprite
            // has been loaded.
            if (GameState.buttonSprite != null) {
                Graphics buffer = GameState.backGraphics;
                GameState.buttonSprite.setColor(1);
                GameState.buttonSprite.drawFrame(buffer, 0, 0, 160, 0, 0, 0);
            }
        } else if (screenId == 13) {
            GameState.titleText = GameState.describeCode(83);
            GameState.setOptions(-1, -1);
        } else if (screenId == 60) {
            GameState.titleText = GameState.describeCode(59);
            GameState.setOptions(-1, 174);
        } else if (screenId == 61) {
            GameState.titleText = GameState.describeCode(60);
            GameState.setOptions(-1, 174);
        } else if (screenId == 62) {
            GameState.titleText = GameState.describeCode(61);
            GameState.setOptions(-1, 174);
        } else if (screenId == 51 || screenId == 54) {
            GameState.entryCount = 2;
            for (int i4 = 0; i4 < GameState.entryCount; i4++) {
                GameState.setEntry(i4, i4 + 21, false, false);
                GameState.textLines[i4] = null;
            }
            hasHeader = false;
            GameState.setOptions(-1, 174);
            GameState.hintLevel = 0;
        } else if (screenId == 52) {
            GameState.entryCount = menuItemTotal;
            for (int i5 = 0; i5 < GameState.entryCount; i5++) {
                // A row is marked in the third argument when isSelected holds for it and it is not
                // selectedIndex.
                GameState.setEntry(i5, i5 + 28, GameState.isSelected(i5) && i5 != GameState.selectedIndex, false);
                GameState.textLines[i5] = null;
                // Bit 29 (536870912) is set on every row when the current level's bit is clear;
                // -536870913 is the same bit inverted, so it is cleared otherwise.
                if (GameState.isBitClear(GameState.currentLevel)) {
                    GameState.entryFlags[i5] |= 536870912;
                } else {
                    GameState.entryFlags[i5] &= -536870913;
                }
            }
            hasHeader = false;
            if (GameState.bonusFlags[2] == 1) {
                GameState.pageSize = GameState.MAX_SCREEN;
            } else {
                GameState.pageSize = GameState.MAX_SCREEN - 1;
            }
            // bonusFlags2 holds 3 flags per level, so level 2 with slotIndex 1 reads index 7; a
            // zero flag resets the selection to slot 0.
            if (GameState.bonusFlags2[(GameState.currentLevel * 3) + GameState.slotIndex] == 0) {
                GameState.slotIndex = 0;
            }
            if (GameState.bonusFlags[GameState.currentLevel] == 0) {
                GameState.currentLevel = 0;
            }
            // currentRound is kept in 0..2 when slotIndex is 2 and in 0..3 otherwise.
            if (GameState.currentRound > (GameState.slotIndex == 2 ? 2 : 3)) {
                GameState.currentRound = 0;
            }
            GameState.setOptions(176, 174);
        } else if (screenId == 55) {
            GameState.entryCount = 2;
            for (int i6 = 0; i6 < GameState.entryCount; i6++) {
                GameState.textLines[i6] = null;
            }
            hasHeader = false;
            if (GameState.bonusFlags[2] == 1) {
                GameState.pageSize = GameState.MAX_SCREEN;
            } else {
                GameState.pageSize = GameState.MAX_SCREEN - 1;
            }
            if (GameState.bonusFlags2[(GameState.currentLevel * 3) + GameState.slotIndex] == 0) {
                GameState.slotIndex = 0;
            }
            if (GameState.bonusFlags[GameState.currentLevel] == 0) {
                GameState.currentLevel = 0;
            }
            if (GameState.currentRound > 3) {
                GameState.currentRound = 0;
            }
            GameState.setOptions(176, 174);
            GameState.hintLevel = 0;
        } else if (screenId == 63 || screenId == 68) {
            GameState.entryCount = 4;
            hasHeader = false;
            // The stage follows the chosen slot index before refreshLayout(1) runs.
            GameState.currentStage = GameState.slotIndex;
            if (screenId == 63) {
                GameState.setOptions(175, 174);
            }
            GameState.selectedCol = 0;
            GameState.pendingCount = 0;
            GameState.refreshLayout(1);
            GameState.hintLevel = 3;
        } else if (screenId == 56) {
            GameState.entryCount = 3;
            hasHeader = false;
            GameState.idleTicks = 0;
            GameState.hintLevel = 0;
        } else if (screenId == 64) {
            GameState.entryCount = 3;
            GameState.idleTicks = 0;
            hasHeader = false;
            GameState.hintLevel = 0;
        } else if (screenId == 65) {
            GameState.entryCount = 2;
            hasHeader = false;
            GameState.setOptions(175, 174);
            GameState.hintLevel = 0;
        } else if (screenId == 66) {
            GameState.entryCount = 4;
            hasHeader = false;
            GameState.idleTicks = 0;
            GameState.setOptions(-1, 174);
            GameState.hintLevel = 0;
        } else if (screenId == 67) {
            GameState.entryCount = 3;
            hasHeader = false;
            GameState.idleTicks = 0;
            GameState.setOptions(-1, 174);
            GameState.hintLevel = 0;
        } else {
            GameState.setOptions(175, 174);
        }

        // Box height is 20 px per entry plus 12, plus the wrapped header and subtitle heights.
        // Seven entries without text give 152; a forced height replaces the sum.
        if (createScrollWidget) {
            int i7 = forcedHeight;
            int i8 = 160;
            boolean z = hasHeader;
            GameState.headerVisible = hasHeader;
            menuFlags |= 16777215;
            int i9 = (GameState.entryCount * 20) + 12;
            if (z) {
                GameState.fontText.wrapText(GameState.titleText, 234, 0);
                // TextRenderer.lineSpacing[0], read right after wrapText, multiplies the line
                // height of fontText; the header adds 7 px and the subtitle 5 px.
                GameState.headerHeight = (TextRenderer.lineSpacing[0] * (GameState.fontText.getHeight() + GameState.fontText.getSpacing())) + 7;
                i9 += GameState.headerHeight;
            }
            if (GameState.subtitle != null) {
                GameState.mainBank.wrapText(GameState.subtitle, 234, 0);
                i9 += (TextRenderer.lineSpacing[0] * (GameState.mainBank.getHeight() + GameState.mainBank.getSpacing())) + 5;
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
            // The box is centred on y 160: a height of 152 gives top 84 and menuHeight (160-84)*2
            // = 152, while 107 gives top 107 and menuHeight 106, because the half-height is
            // truncated.
            GameState.menuCenterY = i12;
            GameState.menuTop = i12 - (i11 / 2);
            // Each axis gets two startMotion calls: one with 0 and then one with the full size, 0
            // to the height on channel 3 and 0 to 240 on channel 2.
            GameState.startMotion(3, 0, 4, 0);
            GameState.startMotion(3, i11, 1, 512);
            GameState.startMotion(2, 0, 4, 0);
            GameState.startMotion(2, 240, 1, 512);
            GameState.menuOpened = false;
            GameState.menuWidth = 240;
            GameState.menuHeight = (GameState.menuCenterY - GameState.menuTop) << 1;
        }
        GameState.changeState(11);
        menuCache = null;
        // Runs after subMode is set, so the ticker start position matches the new screen.
        updateScrollSpeed();
        menuFlags = -1;
        GameState.actionPressed = false;
        GameState.stop(false);
    }

    /**
     * Stores the dialog variant, opens screen 7 over the current screen and highlights its second
     * row; the highlight is set after setScreen, which leaves it alone for screen 7.
     */
    static void setMode(int i) {
        GameState.menuVariant = i;
        setScreen(7, false);
        highlightedItem = 1;
    }

    static void updateRating() {
        // Weighted sum over 18 entries, taken as 3 rows of 6; equippedItems and neighborOffsets must
        // both hold at least 18 values.
        ratingDelta = 0;
        for (int i = 0; i < 3; i++) {
            for (int i2 = 0; i2 < 6; i2++) {
                ratingDelta += GameState.equippedItems[(i * 6) + i2] * GameState.neighborOffsets[(i * 6) + i2];
            }
        }

        // recordValue packs four 4-bit fields, and each is capped at 6 from the top down. Example:
        // 0x7A35 becomes 0x6A35 and then 0x6635. The sum can carry between fields before the caps
        // apply: 0x1105 plus 3 is 0x1108, which becomes 0x1106.
        GameState.recordValue = (short) (GameState.courseId + ratingDelta);
        if ((GameState.recordValue & 61440) > 24576) {
            GameState.recordValue = (short) (24576 | (GameState.recordValue & 4095));
        }
        if ((GameState.recordValue & 3840) > 1536) {
            GameState.recordValue = (short) (1536 | (GameState.recordValue & 61695));
        }
        if ((GameState.recordValue & 240) > 96) {
            GameState.recordValue = (short) (96 | (GameState.recordValue & 65295));
        }
        if ((GameState.recordValue & 15) > 6) {
            GameState.recordValue = (short) (6 | (GameState.recordValue & 65520));
        }
    }

    /**
     * On a jump or action press, returns to screen 16 with the current screen pushed, and restarts
     * command 0 if sound is on.
     */
    static void checkRestart() {
        if (GameState.jumpHeld || GameState.actionPressed) {
            GameState.actionPressed = false;
            setScreen(16, false);
            if (GameState.soundEnabled) {
                GameState.setCommand(0, true);
            }
        }
    }

    /**
     * Draws the loading screen from exitCode. Below 24 it shows text 70 followed by 0-3 dots that
     * change every 6 steps, so 13 gives 2 dots and 20 gives 3; from 24 up it blinks text 169 for
     * 10 of every 20 frames. popupWidget must not be null.
     */
    static void drawLoading(Graphics graphics) {
        // At -1 the back buffer is first repainted with frame 1 of the button sprite.
        if (GameState.exitCode == -1) {
            GameState.buttonSprite.setColor(0);
            GameState.buttonSprite.drawFrame(GameState.backGraphics, 1, 0, 160, 0, 0, 0);
            GameState.mainBank.setColor(0);
        }
        GameState.setClipRect(graphics, 0, 0, 240, 320);
        graphics.drawImage(GameState.backBuffer, 0, 0, 0);
        GameRenderer.fillPanel(graphics, 0, 290, 240, 14);
        GameState.fontText.setColor(0);
        if (GameState.exitCode < 24) {
            int i = (GameState.exitCode / 6) % 4;
            String text = GameState.describeCode(70);
            while (true) {
                int i2 = i - 1;
                if (i <= 0) {
                    break;
                }
                text = new StringBuffer().append(text).append(".").toString();
                i = i2;
            }
            GameState.fontText.drawText(graphics, text, 120, 297, 3);
        } else if (GameState.frameCounter % 20 < 10) {
            GameState.fontText.drawText(graphics, GameState.describeCode(169), 120, 297, 3);
        }

        GameState.popupWidget.drawFrame(graphics, 0, 120, 320 - GameState.popupWidget.frameHeight(0) - 3, 0, 0, 0);
    }

    /**
     * Runs only while logoSprite is null: it opens resource "/23", creates each of the three
     * panels not yet made and closes the stream again.
     */
    static void loadAssets() {
        System.gc();
        if (GameState.logoSprite == null) {
            GameState.loadResource("/23");
            if (GameState.buttonSprite == null) {
                GameState.buttonSprite = GameState.createPanel(0, 1, false, false);
            }
            if (GameState.hudScreen == null) {
                GameState.hudScreen = GameState.createPanel(2, 1, true, true);
            }
            if (GameState.logoSprite == null) {
                GameState.logoSprite = GameState.createPanel(1, 1, true, true);
            }
            GameState.closeStream();
        }
    }

    /**
     * The scrolling screens 56, 64, 66 and 67 start the text at x 4; all others start at 120.
     */
    private static void updateScrollSpeed() {
        tickerX = (GameState.subMode == 56 || GameState.subMode == 64 || GameState.subMode == 67 || GameState.subMode == 66) ? 4 : 120;
    }

    //This function draws the message that is displayed on the ticker, it
    //also uses other global functions to update it
    static void drawTicker(Graphics graphics, int i) {
        // No ticker is drawn while nothing is highlighted.
        if (GameState.hintLevel < 0) {
            return;
        }
        int i2 = GameState.spriteForState();
        if (tickerTextId != i2) {
            tickerTextId = i2;
            updateScrollSpeed();
        }
        if (GameState.subMode == 18 || GameState.subMode == 67) {
        }
        // The bar is 15 px tall, starting 1 px above the y passed in.
        graphics.setColor(8266);
        graphics.fillRect(0, i - 1, 240, 15);
        if (tickerTextId < 0) {
            return;
        }
        String text = GameState.describeCode(tickerTextId);
        GameState.fontText.setColor(0);

        GameState.fontText.setText(text);

        int i3 = i + 7;
        // Short text is centred; longer text scrolls
        if (TextRenderer.width < 170) {
            GameState.fontText.drawText(graphics, text, 120, i3, 3);
        } else {
            GameState.fontText.drawText(graphics, text, 0 + tickerX, i3, 6);
        }
        if (GameState.subMode == 56 || GameState.subMode == 64 || GameState.subMode == 67 || GameState.subMode == 67 || GameState.subMode == 66) {
            // On scrolling screens the text holds still until idleTicks passes 30.
            if (GameState.idleTicks <= 30) {
                return;
            }
        }
        // Passes the measured text width, so the text wraps only once it is fully off the left
        // edge.
        scrollTicker(TextRenderer.width);
    }

    //Moves the ticker position of the ticker, by 2 pixels each frame
    private static void scrollTicker(int i) {
        tickerX -= 2;
        // With a width of 200 the text moves down to x -202 and then jumps to 240.
        if (tickerX < (-i)) {
            tickerX = 240;
        }
    }

    /**
     * Builds the about text by replacing the first "*" of code 221 with the version, appending
     * code 222 and measuring it. The 215-px page count rounds up: 430 px gives 2 pages and 431 px
     * gives 3. It then opens screen 61 and covers the whole screen with dialog button 13.
     */
    static void showAbout() {
        GameState.aboutText = new StringBuffer().append(GameState.replaceOnce(GameState.describeCode(221), "*", GameState.versionText)).append("\n\n").append(GameState.describeCode(222)).toString();
        GameState.listOffset = 0;
        System.out.println(new StringBuffer().append("_sAboutString: ").append(GameState.aboutText).append(", ABOUT_TEXT_W: ").append(232).toString());
        aboutHeight = (GameState.aboutLines = GameState.fontText.wrapText(GameState.aboutText, 232, 0))[0] * (GameState.fontText.getSpacing() + GameState.fontText.getHeight());
        // Lines per page come from a 220-px window, while the page count uses 215.
        GameState.aboutLinesPerPage = 220 / (GameState.fontText.getSpacing() + GameState.fontText.getHeight());
        if (aboutHeight % 215 == 0) {
            GameState.listLength = aboutHeight / 215;
        } else {
            GameState.listLength = (aboutHeight / 215) + 1;
        }
        setScreen(61, false);
        GameState.addDialogButton(0, 0, 240, 320, 13);
    }

    /**
     * Adds aimTurn to aimAngle in units of 4096 per turn and keeps the angle within a limit of
     * baseAngle. The limit is 832*120/480 = 208 on the green and 1500*120/480 = 375 elsewhere.
     */
    static void updateRotation() {
        GameState.aimAngle += GameState.aimTurn;
        int i3 = (GameState.isOnGreen(GameState.startPos2) ? 832 : 1500) * 120 / 480;
        // The difference is wrapped across 0/4096 before the check: base 10 and aim 4090 give
        // -4080, which becomes 16 and is within the limit.
        int i4 = GameState.baseAngle - GameState.aimAngle;
        if (i4 < (-i3)) {
            i4 = (i4 + 4096) % 4096;
        } else if (i4 > i3) {
            i4 = (i4 - 4096) % 4096;
        }
        // Undo the step when it would turn past the allowed range
        if (i4 < (-i3)) {
            GameState.aimAngle -= GameState.aimTurn;
        } else if (i4 > i3) {
            GameState.aimAngle -= GameState.aimTurn;
        }
        // A negative angle wraps up: -8 becomes 4088.
        if (GameState.aimAngle < 0) {
            GameState.aimAngle = (GameState.aimAngle + 4096) % 4096;
            return;
        }
        // An angle of 4096 or more wraps back into 0..4095.
        if (GameState.aimAngle >= 4096) {
            GameState.aimAngle %= 4096;
        }

    }

    /**
     * Reads held keys and touches into aimTurn and aimZoom once per frame, and closes a type-11
     * popup on action while subState is 2.
     */
    static void handleInput() {
        if (GameState.subState == 2 && GameState.actionPressed && GameState.activeDialog != null && GameState.activeDialog.type == 11) {
            GameState.stopPopup();
            popupClosed = true;
            GameState.actionPressed = false;
            setActiveSlot(-1);
        }
        // From subState 2 up, aiming input is ignored.
        if (GameState.subState >= 2) {
            return;
        }
        GameState.aimChanged = false;
        // These flags are only ORed here, so once set they stay set until cleared elsewhere.
        GameState.fullscreen = GameState.fullscreen || GameState.isTopAreaTouched(GameState.holeScreenY);
        GameState.hintsOn = GameState.hintsOn || GameState.isBottomAreaTouched(GameState.holeScreenY);

        // Turning restarts from 0 when direction reverses and speeds up by 2 per frame to ±16, so
        // it reaches 6 after three held frames.
        if (GameState.cancelHeld) {
            if (GameState.aimTurn < 0) {
                GameState.aimTurn = 0;
            }
            GameState.aimTurn = GameState.aimTurn + 2;
            if (GameState.aimTurn > 16) {
                GameState.aimTurn = 16;
            }
        } else if (GameState.helpHeld) {
            if (GameState.aimTurn > 0) {
                GameState.aimTurn = 0;
            }
            GameState.aimTurn = GameState.aimTurn - 2;
            if (GameState.aimTurn < -16) {
                GameState.aimTurn = -16;
            }
        } else {
            GameState.aimTurn = 0;
        }
        // Zoom moves 8192 per frame up to ±655360, taking 80 frames from 0, and drops to 0 when
        // neither flag is set.
        if (GameState.fullscreen) {
            GameState.aimZoom = GameState.aimZoom + 8192;
            if (GameState.aimZoom > 655360) {
                GameState.aimZoom = 655360;
                return;
            }
        } else if (GameState.hintsOn) {
            GameState.aimZoom = GameState.aimZoom - 8192;
            if (GameState.aimZoom < -655360) {
                GameState.aimZoom = -655360;
                return;
            }
        } else {
            GameState.aimZoom = 0;
        }
    }

    /**
     * Draws one play frame: it rebuilds the cached backdrop when flagged, copies the back buffer,
     * then draws the flag, ball, aim trail, actor, inset, score and overlays. Along the way it
     * runs finishTurn in most states.
     */
    public static void render(Graphics graphics) {

        // Rebuild the cached course image when needed
        if (!mapBuilt || mapNeedsRedraw) {
            Graphics buffer;
            //Set the clip for the backGraphics to the entire screen
            GameState.setClipRect(buffer = GameState.backGraphics, 0, 0, 240, 320);
            Graphics target = buffer;
            int i = GameState.groupBase[GameState.currentLevel];
            // Pick the backdrop frame from the tick counter
            int i2 = frameIndex(GameState.animTick);
            int i3;
            // In group 2 the backdrop frame changes every second tick; in other groups it changes
            // every tick, and group 0 only alternates between two frames. Frame 0 is skipped by
            // the +1: with 5 frames, tick 7 gives 7 % 4 = 3 and draws frame 4.
            if (GameState.groupBase[GameState.currentLevel] == 2) {
                i3 = (i2 / 2) % (GameState.iconA.getFrameCount() - 1);
                if (i == 0) {
                    i3 = (i2 / 2) % 2;
                }
            } else {
                i3 = i2 % (GameState.iconA.getFrameCount() - 1);
                if (i == 0) {
                    i3 = i2 % 2;
                }
            }
            //draw the game background
            GameState.iconA.drawFrame(target, i3 + 1, 120, 320, 0, 0, 0);
            GameState.aboutScreen.drawFrame(target, 0, 120, 320, 0, 0, 0);
            mapBuilt = true;

            // Draw the field grid lines on screen 0
            if (GameState.state == 0) {
                GameState.updateOverlayColors();
                for (int i4 = 0; i4 < 40; i4 += 3) {
                    for (int i5 = 0; i5 < 9; i5++) {
                        int i6 = (i4 * 10) + i5;
                        int i7 = i6 + 1;
                        int i8 = GameState.cellA[i6];
                        int i9 = GameState.cellB[i6];
                        if (i8 != 0 || i9 != 0) {
                            int i10 = GameState.cellA[i7];
                            int i11 = GameState.cellB[i7];
                            if (i10 != 0 || i11 != 0) {
                                GameState.setColor(buffer, 10420121);
                                buffer.drawLine(i8, i9, i10, i11);
                            }
                        }
                    }

                }
                for (int i12 = 0; i12 < 10; i12++) {
                    for (int i13 = 0; i13 < 39; i13++) {
                        int i14 = (i12 + (i13 * 10));
                        int i15 = i14 + 10;
                        int i16 = GameState.cellA[i14];
                        int i17 = GameState.cellB[i14];
                        if (i16 != 0 || i17 != 0) {
                            int i18 = GameState.cellA[i15];
                            int i19 = GameState.cellB[i15];
                            if (i18 != 0 || i19 != 0) {
                                GameState.setColor(buffer, 10420121);
                                buffer.drawLine(i16, i17, i18, i19);
                            }
                        }
                    }
                }
            }

            //Finished drawing everything on the backGraphics
            mapNeedsRedraw = false;
        }
        // The HUD is drawn into the back buffer until drawHud sets hudDrawn; after that the top 41
        // rows are clipped out, so the copied HUD stays as drawn.
        if (!GameState.hudDrawn) {
            GameState.setClipRect(graphics, 0, 0, 240, 320);
            drawHud(GameState.backGraphics);
        } else {
            GameState.setClipRect(graphics, 0, 41, 240, 279);
        }
        //Draw the screen buffer image onto the screen
        graphics.drawImage(GameState.backBuffer, 0, 0, 0);
        // The flag sprite is drawn only when the hole's x lies on screen.
        int i20 = GameState.holeScreenX >= 0 && GameState.holeScreenX < 240 ? 1 : 0;
        if (i20 != 0) {
            TextRenderer textRenderer;
            (textRenderer = GameState.sprites[1]).drawFrame(graphics, GameState.flagSize, GameState.holeScreenX, GameState.holeScreenY, 0, 0, 0);
        }
        int[] iArr = GameState.projected;
        int[] iArr2 = GameState.point;
        int step;
        // Distance divided by 5 and capped at 3 picks icons 30-33 and 34-37.
        if ((step = GameState.pointDistanceInt(GameState.startPos2, GameState.currentPos) / 5) > 3) {
            step = 3;
        }
        iconA = step + 30;
        iconB = step + 34;
        GameState.currentPos[2] = GameState.heightAt(GameState.currentPos[0], GameState.currentPos[1]);
        iArr2[0] = GameState.currentPos[0];
        iArr2[1] = GameState.currentPos[1];
        iArr2[2] = GameState.currentPos[2];
        GameState.transform(iArr, iArr2, GameState.viewMatrix);
        GameState.project(iArr2, iArr);
        ballX = iArr2[0];
        ballY = iArr2[1] * 320 / 320;

        // Point i of the trail is i/24 of the way from cameraPos to startPos2, so i = 12 is the
        // midpoint. Points with zero height reuse the last nonzero height from a point farther
        // along, because the loop runs from 23 down.
        if (GameState.state != 5) {
            int i26 = GameState.startPos2[0] - GameState.cameraPos[0];
            int i27 = GameState.startPos2[1] - GameState.cameraPos[1];
            int i28 = 0;
            for (int i29 = 23; i29 >= 0; i29--) {
                iArr2[0] = GameState.cameraPos[0] + ((i26 * i29) / 24);
                iArr2[1] = GameState.cameraPos[1] + ((i27 * i29) / 24);
                int computeHeight = GameState.heightAt(iArr2[0], iArr2[1]);
                if (computeHeight != 0) {
                    i28 = computeHeight;
                }
                iArr2[2] = i28;
                GameState.transform(iArr, iArr2, GameState.viewMatrix);
                GameState.project(iArr2, iArr);
                trailX[i29] = iArr2[0];
                trailY[i29] = iArr2[1] * 320 / 320;
            }
        }
        // Dashed aim line from the ball through the trail points; the dash phase flips every 2
        // frames between even and odd segments.
        if (GameState.state == 0 && GameState.isHuman(GameState.selectedUnit) && !GameState.initialized) {
            int i30 = ballX;
            int i31 = ballY;
            GameState.setColor(graphics, -222);
            for (int i32 = 23; i32 >= 0; i32--) {
                int i33 = trailX[i32];
                int i34 = trailY[i32];
                boolean z2 = (GameState.frameCounter & 3) < 2;
                if (z2 == ((i32 & 1) == 0)) {
                    graphics.drawLine(i30, i31, i33, i34);
                }
                i30 = i33;
                i31 = i34;
            }
        }
        // finishTurn runs in every state except those listed first; in state 5 it runs only on the
        // green, and in 19 and 54 only while the path is not done.
        switch (GameState.state) {
            case 2:
            case 11:
            case 18:
            case 41:
            case 52:
            case 56:
                break;
            case 5:
                if (GameState.isOnGreen(GameState.startPos2)) {
                    finishTurn();
                }
                break;
            case 19:
            case 54:
                if (!GolfGameScreen.isPathDone()) {
                    finishTurn();
                }
                break;
            default:
                finishTurn();
                break;
        }
        if (!GameState.isFinished(GameState.selectedUnit)) {
            // During phases 4-7 icon 24 is drawn clipped to a band around the ball, at ballY +
            // phase - 5, which is ballY - 1 at phase 4 and ballY + 2 at phase 7.
            if (GameState.initialized && GameState.phase2 > 3 && GameState.phase2 <= 7) {
                int rowHeight = GameState.screenBack.frameHeight(24);
                int i35 = ballY + ((GameState.phase2 - 7) - 4) + 6;
                GameState.setClipRect(graphics, 0, ballY - (rowHeight / 2) - 3, 240, rowHeight);
                GolfGameScreen.drawIcon(graphics, 24, ballX, i35);
                GameState.setClipRect(graphics, 0, 0, 240, 320);
            } else if (GameState.pathIndex <= GameState.finishStep || GameState.state != 5) {
                GolfGameScreen.drawIcon(graphics, iconB, ballX, ballY);
                GolfGameScreen.drawIcon(graphics, iconA, ballX, ballY);
            }
        }
        GameState.drawActor(0, graphics, 122, 285);
        // The inset view at (138, 80) is shown in states 5, 30, 41 and 11.
        if ((GameState.state == 5 || GameState.state == 30 || GameState.state == 41 || GameState.state == 11) && !GameState.initialized) {
            drawCursor(graphics, 138, 80);
        }
        GameState.setClipRect(graphics, 0, 0, 240, 320);

        GameState.drawScoreText(graphics, 5, 318, 36);
        GolfGameScreen.drawHeader(graphics);
        if (GameState.state == 0 || GameState.state == 2) {
            HitRect.renderShake(graphics);
        }
        SceneRenderer.paintDialog(graphics);
        Renderer.drawIcon(graphics);
        if (GameState.subState == 2) {
            GameState.drawHud(graphics);
        }
    }

    /**
     * Draws a 96x163 inset at (138, 80) that follows the club point, but only when currentPos is
     * on the green and the box holds both points.
     */
    static void drawCursor(Graphics graphics, int i, int i2) {
        if (!GameState.isOnGreen(GameState.currentPos)) {
            return;
        }
        // The && binds first, so overshootLevel 2 shows the inset on its own.
        if (GameState.spinStart <= GameState.pathIndex && GameState.aimFrames >= 15 || GameState.overshootLevel == 2) {
            int[] iArr = GameState.projected;
            int[] iArr2 = GameState.point;
            GameState.altPos[2] = GameState.heightAt(GameState.altPos[0], GameState.altPos[1]);
            iArr2[0] = GameState.altPos[0];
            iArr2[1] = GameState.altPos[1];
            iArr2[2] = GameState.altPos[2];
            GameState.transform(iArr, iArr2, GameState.cameraMatrix);
            GameState.projectToCenter(iArr2, iArr);
            clubX = iArr2[0];
            clubY = iArr2[1] * 320 / 320;
            GameState.currentPos[2] = GameState.heightAt(GameState.currentPos[0], GameState.currentPos[1]);
            iArr2[0] = GameState.currentPos[0];
            iArr2[1] = GameState.currentPos[1];
            iArr2[2] = GameState.currentPos[2];
            GameState.transform(iArr, iArr2, GameState.cameraMatrix);
            GameState.projectToCenter(iArr2, iArr);
            targetX = iArr2[0];
            targetY = iArr2[1] * 320 / 320;
            // Doubling moves the target away from the club: club (100,100) and target (110,90)
            // give (120,80).
            if (aimStyle != 3) {
                int i3 = targetX - clubX;
                targetX = clubX + (i3 << 1);
                int i4 = targetY - clubY;
                targetY = clubY + (i4 << 1);
            }
            // The box reaches 48 px either side of the club and 81 above and below. Any point p
            // maps to p - left + 138, so the club always lands at (186, 158) after the -3.
            if (GameState.absValue(clubY - targetY) <= 81 && GameState.absValue(clubX - targetX) <= 48) {
                hasHole = true;
                int left = clubX - 48;
                int top = clubY - 81;
                int insetY = 80;
                int insetX = 138;
                Graphics target = graphics;
                graphics.setClip(insetX, insetY, 96, 163);
                GameState.sprites[13].drawFrame(target, 1, insetX, insetY, 0, 0, 0);
                GameState.sprites[13].drawFrame(graphics, GameState.overshootLevel != 2 ? 5 : 6, clubX - left + 138, clubY - top + 80 - 3, 0, 0, 0);
                graphics.setClip(138, 80, 96, 163);
                if (GameState.pathIndex >= GameState.finishStep && meterLevel < 15) {
                    int overPar;
                    // When the offset reaches 15 with no result animation showing, overPar picks
                    // its sequence: 0 gives 2, -1 gives 3 and lower values give 4; positive values
                    // show none.
                    if ((meterLevel += 2 * meterLevel) >= 15 && popupPanel == null && (overPar = GameState.maxLevel - GameState.getBlock(GameState.currentRound)) <= 0) {
                        int sequence;
                        if (overPar == 0) {
                            sequence = 2;
                        } else if (overPar == -1) {
                            sequence = 3;
                        } else {
                            sequence = 4;
                        }
                        (popupPanel = new Widget()).attachItemAt(GameState.sprites[13], sequence, 1);
                    }
                    // The offset is tripled, and while the target plus offset is still above the
                    // club it is set to exactly clubY - targetY. Example: club 150, target 130,
                    // offset 0 becomes 20, then 60 on the next frame.
                    if (targetY + meterLevel < clubY) {
                        meterLevel += clubY - targetY - meterLevel;
                    }
                } else if (GameState.pathIndex < GameState.finishStep) {
                    GameState.sprites[13].drawFrame(graphics, 8, targetX - left + 138, targetY - top + 80 + meterLevel - 6, 0, 0, 0);
                }
                if (GameState.pathIndex <= GameState.finishStep) {
                    GameState.bossSprite.setRange(targetX - left + 138, targetY - top + 80 + meterLevel - 6);
                    GameState.bossSprite.applyFlags();
                }
                // With firstDrift at 0 the boss sprite keeps animating; otherwise it stops once
                // pathIndex reaches firstDrift.
                if (GameState.firstDrift == 0 || GameState.pathIndex < GameState.firstDrift) {
                    GameState.bossSprite.startAnimation();
                }
                if (GameState.pathIndex > GameState.finishStep) {
                    GameState.sprites[13].drawFrame(graphics, 7, clubX - left + 138, clubY - top + 80 - 3, 0, 0, 0);
                }
                // The animation follows the club until its frame is 2, then stays where it is
                // until done.
                if (popupPanel != null) {
                    if (popupPanel.isDone()) {
                        popupPanel = null;
                    } else {
                        if (popupPanel.getFrame() != 2) {
                            popupPanel.setRange(clubX - left + 138, clubY - top + 80 - 3);
                        }
                        popupPanel.applyFlags();
                        popupPanel.startAnimation();
                    }
                }
                // The clip is reset before frame 0 is drawn over the inset as its frame.
                graphics.setClip(0, 0, 240, 320);
                GameState.sprites[13].drawFrame(graphics, 0, 138, 80, 0, 0, 0);
            }
        }
    }

    /**
     * Prepares the view for a shot: it clears the trail, allocates its buffers once and flags a
     * backdrop rebuild. With z true it points the aim from currentPos toward cameraPos and clears
     * turning and zoom. State 0 also shows the distance message, and state 5 ends in playFrame
     * instead of setting bit 1 of flagMask.
     */
    static void resetView(boolean z) {
        SceneRenderer.setAdActive(false);
        trailLength = 0;
        if (trailBufferA == null) {
            trailBufferA = new int[36];
        }
        if (trailBufferB == null) {
            trailBufferB = new int[36];
        }
        if (trailBufferC == null) {
            trailBufferC = new int[36];
        }
        if (trailShades == null) {
            trailShades = new short[36];
        }
        if (z) {
            GameState.aimAngle = GameState.atan2(GameState.cameraPos[0] - GameState.currentPos[0], GameState.cameraPos[1] - GameState.currentPos[1]);
            GameState.aimTurn = 0;
            GameState.aimZoom = 0;
        }
        mapNeedsRedraw = true;
        if (GameState.overshootLevel == 0) {
            GameState.viewMode = 4;
        }
        if (GameState.state == 0) {
            // The distance to altPos is formatted in thousands between encodeCharB(0) and
            // encodeCharB(1), followed by text code 2.
            String text = new StringBuffer().append(GameState.encodeCharB(0)).append(GameState.formatThousands(GameState.pointDistanceInt(GameState.currentPos, GameState.altPos))).append(GameState.encodeCharB(1)).append(" ").append(GameState.describeCode(2)).toString();
            Renderer.showMessage(GameState.mainBank, 0);
            GameState.showMessage(text, 5, 5, 20, 7, 104, 40);
            GameState.updateHeight(GameState.startPos2);
        }
        GolfGameScreen.setMode(1);
        if (GameState.state == 5) {
            playFrame();
            return;
        }
        GameState.flagMask |= 2;
    }

    /**
     * cameraTarget is 16.16 fixed point; its integer part is projected, rounded down to an even
     * grid cell (7 becomes 6 and -3 becomes -4) and mapped back with the fraction cleared.
     */
    static void snapPosition() {
        int i = GameState.cameraTarget[0] >> 16;
        int i2 = GameState.cameraTarget[1] >> 16;
        int gridX = GameState.projectX(i);
        int gridY = GameState.projectY(i2);
        int i3 = gridX & -2;
        int i4 = gridY & -2;
        GameState.cameraTarget[0] = GameState.screenToMapX(i3) << 16;
        GameState.cameraTarget[1] = GameState.screenToMapY(i4) << 16;
    }

    /**
     * Moves spin values one step per call toward a limit of 3, or 4 when blockedFlagsA marks the
     * chosen index with 4, or else 2 when blockedFlagsB does. Sideways and top spin are exclusive:
     * each move zeroes the other. Cancel or help is applied last, so it wins when both kinds are
     * held.
     */
    public static void updateScroll() {
        int i = 3;
        if (GameState.blockedFlagsA[GameState.chosenIndex] == 4) {
            i = 4;
        } else if (GameState.blockedFlagsB[GameState.chosenIndex] == 4) {
            i = 2;
        }
        // While the pointer is down or dragging over a dialog, types 3, 4, 1 and 2 act as the
        // matching held keys.
        if ((GameState.pointerDown || GameState.pointerDragging) && GameState.activeDialog != null) {
            GameState.fullscreen = GameState.fullscreen || GameState.activeDialog.type == 3;
            GameState.hintsOn = GameState.hintsOn || GameState.activeDialog.type == 4;
            GameState.cancelHeld = GameState.cancelHeld || GameState.activeDialog.type == 1;
            GameState.helpHeld = GameState.helpHeld || GameState.activeDialog.type == 2;
        }
        if (GameState.fullscreen) {
            if (GameState.spinSide < i) {
                GameState.spinSide++;
            }
            GameState.spinTop = 0;
        } else if (GameState.hintsOn) {
            if (GameState.spinSide > (-i)) {
                GameState.spinSide--;
            }
            GameState.spinTop = 0;
        }
        int i3 = 3;
        if (GameState.blockedFlagsA[GameState.chosenIndex] == 4) {
            i3 = 4;
        } else if (GameState.blockedFlagsB[GameState.chosenIndex] == 4) {
            i3 = 2;
        }
        if (GameState.cancelHeld) {
            if (GameState.spinTop > (-i3)) {
                GameState.spinTop--;
            }
            GameState.spinSide = 0;
        } else if (GameState.helpHeld) {
            if (GameState.spinTop < i3) {
                GameState.spinTop++;
            }
            GameState.spinSide = 0;
        }
    }

    /**
     * Draws the top HUD into the given graphics in state 0, for a human player who has not
     * finished, once the turn is over and no transition is running; it then sets hudDrawn.
     */
    static void drawHud(Graphics graphics) {
        if (GameState.state == 0) {
            if (GameState.isHuman(GameState.selectedUnit)) {
                if (GameState.isFinished(GameState.selectedUnit)) {
                    return;
                }
                if (!GameState.isTransitioning() && GameState.isTurnOver()) {
                    GameState.sprites[9].drawFrame(graphics, 0, 1, 1, 0, 0, 0);
                    // The second frame index is lastShotKind + 1 + 3*chosenIndex, so each chosen
                    // index owns three frames.
                    GameState.sprites[9].drawFrame(graphics, GameState.lastShotKind + 1 + (GameState.chosenIndex * 3), 1, 1, 0, 0, 0);

                    GameState.fontText.setColor(0);
                    // The round is shown 1-based.
                    GameState.fontText.drawText(graphics, new StringBuffer().append("").append(GameState.currentRound + 1).toString(), 54, 12, 3);
                    GameState.fontText.drawText(graphics, GameState.stripPrefix(GameState.getStageName(GameState.selectedUnit)), 99, 12, 3);
                    GameState.fontText.drawText(graphics, GameState.formatDelta(0), 147, 12, 3);
                    GameState.fontText.setColor(0);
                    GameState.fontText.drawText(graphics, new StringBuffer().append(GameState.describeCode(152)).append(" ").append(GameState.maxLevel + 1).toString(), 43, 32, 6);
                    GameState.fontText.drawText(graphics, new StringBuffer().append(GameState.describeCode(153)).append(" ").append(GameState.getBlock(GameState.currentRound)).toString(), 151, 32, 10);
                    GameState.hudDrawn = true;
                }
            }
        }
    }

    static void setActiveSlot(int i) {
    }

    /**
     * Returns its argument unchanged, so render's backdrop frame follows animTick directly.
     */
    static int frameIndex(int i) {
        return i;
    }

    static void finishTurn() {
    }

    static void playFrame() {
    }
}
