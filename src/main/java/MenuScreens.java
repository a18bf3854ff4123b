/*
 * Renders the menu, dialog, shop, scorecard, help and achievement screens and handles their input,
 * using static fields of GameState as the shared model. drawScreen is the per-frame entry point.
 * It dispatches on GameState.screenId, paints static parts into the off-screen bufferImage while
 * redrawAll or redrawItems is set, copies that buffer to the screen Graphics, and draws changing
 * parts such as cursors on top of the copy. Bits of GameState.dirtyMask request repaints: bit 0
 * asks for the buffer copy, bit 2 for the soft keys, and bits from 4 upward for single list or
 * option rows. The input methods move selectedIndex, subIndex and focusLevel, step option values
 * and item arrays, and store changes through ScreenRenderer.persistGameData.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreens {

    /**
     * Starts a round. setupRound prepares it, and a pending mode change is flagged when the
     * alternate mode is chosen. Save data is then written, roundState becomes 1 and one screen is
     * popped from the stack.
     */
    static void beginRound(boolean resumeOnSummary) {
        GameState.setupRound();
        if (GameState.altModeSelected) {
            GameState.modeChangePending = true;
        }
        ScreenRenderer.persistGameData(true);
        GameState.roundState = 1;
        GameScreens.popState();
        GameState.skipTransition = false;
        // Any selectedIndex at or past itemCount goes back to 0, not to the last entry; for
        // example, 4 with itemCount 3 becomes 0. Negative values are left as they are.
        if (GameState.selectedIndex >= GameState.itemCount) {
            GameState.selectedIndex = 0;
        }
    }

    /**
     * Paints the three-row menu used by screens 52 and 55. Row 0 shows the course icon and name,
     * row 1 the game type label, and row 2 a mode text chosen by game type and difficulty. Fixed
     * labels and frames go into the buffer only while redrawAll is set. Row texts, progress
     * markers and the cursor are drawn straight onto g on every call, over the buffer copy.
     */
    private static void drawMainMenu(Graphics g) {

        if (GameState.redrawAll) {
            GameState.titleFont.drawString(GameState.bufferGraphics, GameState.getText(352), 115, 13, 17);
            // The two cursor animations are created on the first full redraw and kept in
            // GameState, so their frame progress carries over from call to call.
            if (GameState.wideCursorAnim == null) {
                GameState.wideCursorAnim = new AnimationController();
                GameState.wideCursorAnim.attach(GameState.menuSprites, 0);
            }
            if (GameState.narrowCursorAnim == null) {
                GameState.narrowCursorAnim = new AnimationController();
                GameState.narrowCursorAnim.attach(GameState.menuSprites, 1);
            }
            GameState.menuSprites.drawFrame(GameState.bufferGraphics, 0, 0, -10, 0);
            // The buffer is copied here, before the remaining buffer draws below. Frames 1 and 2
            // and the left labels therefore reach the screen only on a later copy, such as the one
            // drawScreen makes while dirtyMask bit 0 is set.
            g.drawImage(GameState.bufferImage, 0, 0, 0);
        }

        // The height of icon frame 16 positions both the course name and row 0. For example, a
        // height of 40 puts row 0 at y 108 and the course name at (150, 135).
        int buttonHeight = GameState.iconSprites.frameHeight(16);

        if (GameState.redrawItems) {
            // The course icon frame is offset by the course's theme, so theme 2 selects frame 18.
            // It is buffered only while redrawItems is set, and this method never clears that
            // flag.
            GameState.iconSprites.drawFrame(GameState.bufferGraphics, 16 + GameState.courseThemes[GameState.courseIndex], 127, 88, 0);
        }
        GameState.textFont.setPalette(0);
        // Text id 25 plus the course theme gives the course name, placed relative to the icon
        // height measured above.
        GameState.largeFont.drawString(g, GameState.getText(25 + GameState.courseThemes[GameState.courseIndex]), 130 + (buttonHeight / 2), buttonHeight + 95, 3);

        if (GameState.redrawAll) {
            GameState.menuSprites.drawFrame(GameState.bufferGraphics, 1, 127, 202, 0);
        }
        // The game type label is centered over menuSprites frame 1, 3 pixels left of its middle.
        // Its text ids start at 63, the same values that adjustOption turns into gameTypeIndex by
        // subtracting 63.
        int itemsWidth = GameState.menuSprites.frameWidth(1);
        GameState.textFont.setPalette(0);
        GameState.textFont.drawString(g, GameState.getText(63 + GameState.gameTypeIndex), 127 + (itemsWidth / 2) - 3, 202, 3);

        // The width of frame 2 centers the row 2 mode text at 107 plus half that width.
        int animWidth = GameState.menuSprites.frameWidth(2);
        if (GameState.redrawAll) {
            GameState.menuSprites.drawFrame(GameState.bufferGraphics, 2, 107, 246, 0);
        }


        // The left-column labels of the three rows are buffered once. redrawAll is cleared only
        // here, after every buffered part of the full redraw is done.
        if (GameState.redrawAll) {
            GameState.textFont.drawString(GameState.bufferGraphics, GameState.getText(18), 30, 88 + (buttonHeight / 2), 6);
            GameState.textFont.drawString(GameState.bufferGraphics, GameState.getText(58), 30, 202, 6);
            GameState.textFont.drawString(GameState.bufferGraphics, GameState.getText(341), 30, 246, 6);
            GameState.redrawAll = false;
        }
        GameState.textFont.setPalette(0);

        // Screen 55 takes its row 2 text from previewTextIds and every other screen from
        // modeTextIds. Both tables are indexed first by game type, then by difficulty.
        if (GameState.screenId == 55) {
            GameState.textFont.drawString(g, GameState.getText(GameState.previewTextIds[GameState.gameTypeIndex][GameState.difficultyIndex]), 107 + (animWidth / 2), 246, 3);
        } else {
            GameState.textFont.drawString(g, GameState.getText(GameState.modeTextIds[GameState.gameTypeIndex][GameState.difficultyIndex]), 107 + (animWidth / 2), 246, 3);
        }

        // Progress markers (uiSprites frame 69) are skipped on screen 55. One goes beside the game
        // type row when isCompleted reports the course and type done. Another goes beside the mode
        // row when the record flag for this combination is 1.
        if (GameState.screenId != 55) {
            if (GameState.isCompleted(GameState.courseIndex, GameState.gameTypeIndex)) {
                GameState.uiSprites.drawFrame(g, 69, 180, 202, 0);
            }

            // Packs game type, course and difficulty into one index, with 16 slots per game type
            // and 4 per course. For example, type 1, course 2, difficulty 3 gives 16 + 8 + 3 = 27.
            int saveIdx = (GameState.gameTypeIndex << 4) + (GameState.courseIndex << 2) + GameState.difficultyIndex;

            if (GameState.recordFlags[saveIdx] == 1) {
                GameState.uiSprites.drawFrame(g, 69, 180, 245, 0);
            }
        }


        // Cursor y for each row. Row 0 sits on the middle of the course button; rows 1 and 2 use
        // the same y as their labels.
        int[] itemHeights = {88 + (buttonHeight / 2), 202, 246};

        // Only the selected row gets an animated cursor, moved onto the row and advanced one tick
        // per call. The other rows get a static frame, with row 0 drawn 3 pixels left of row 1.
        for (int button = 0; button < 3; button++) {


            if (button == GameState.selectedIndex) {
                if (button == 2) {
                    GameState.narrowCursorAnim.setOffset(107, itemHeights[button]);
                    GameState.narrowCursorAnim.tick();
                    GameState.narrowCursorAnim.applyFlags();
                } else if (button == 1) {

                    // Row 1 shows its animated cursor only when unlockFlags[course * 3 + 1] is 1;
                    // course 2, for example, checks index 7. Otherwise static frame 10 is drawn in
                    // its place.
                    if (GameState.unlockFlags[(GameState.courseIndex * 3) + 1] == 1) {
                        GameState.wideCursorAnim.setOffset(127, itemHeights[button]);
                        GameState.wideCursorAnim.tick();
                        GameState.wideCursorAnim.applyFlags();
                    } else {
                        GameState.menuSprites.drawFrame(g, 10, 127, itemHeights[button], 0);
                    }
                } else {
                    GameState.wideCursorAnim.setOffset(127, itemHeights[button]);
                    GameState.wideCursorAnim.tick();
                    GameState.wideCursorAnim.applyFlags();
                }
            } else {

                if (button == 2) {
                    GameState.menuSprites.drawFrame(g, 6, 107, itemHeights[button], 0);
                } else if (button == 0) {
                    GameState.menuSprites.drawFrame(g, 5, 124, itemHeights[button], 0);
                } else {
                    GameState.menuSprites.drawFrame(g, 5, 127, itemHeights[button], 0);
                }
            }
        }
        // Sets bit 0 so that drawScreen's first switch copies the buffer on the next call,
        // bringing the parts buffered after the copy above onto the screen.
        GameState.dirtyMask |= 1;
    }

    /**
     * Draws one row of the screen 6 list, but only when its bit, 1 << (item + 4), is set in
     * dirtyMask; the bit is cleared afterwards. For example, item 2 uses bit 6, value 64. The x
     * argument shifts only the background frame, while the name is centered at x 117.
     */
    private static void drawItemName(Graphics g, int x, int y, int item, boolean selected) {
        if ((GameState.dirtyMask & (1 << (item + 4))) != 0) {
            if (selected) {
                GameState.listSprites.drawFrame(g, 4, x - 23, y, 0);
            } else {
                GameState.listSprites.drawFrame(g, 3, x - 23, y, 0);
            }
            // A locked item shows text 68 in place of its name.
            int nameIdx = GameState.getItemTextId(item);
            if (GameState.isLocked(item)) {
                nameIdx = 68;
            }
            GameState.titleFont.setPalette(0);
            int itemHeight = GameState.listSprites.frameHeight(0);
            GameState.titleFont.drawString(g, GameState.getText(nameIdx), 117, y + (itemHeight / 2) - 2, 3);
            GameState.dirtyMask &= (~(1 << (item + 4)));
        }
    }

    /**
     * Draws one row of the screen 16 list onto g. drawScreen buffers the row's background frame
     * separately.
     */
    private static void drawItemSlot(Graphics g, int x, int y, int item, boolean selected, int index) {
        if (selected) {
            GameState.listSprites.drawFrame(g, 1, 55, y, 0);
            // Frame 2 is drawn at the origin but clipped to frame 1's bounds at (55, y), so only
            // the part under the selected slot shows. The full 240 by 320 clip is restored
            // afterwards for later drawing.
            g.setClip(55, y, GameState.listSprites.frameWidth(1), GameState.listSprites.frameHeight(1));
            GameState.listSprites.drawFrame(g, 2, 0, 0, 0);
            g.setClip(0, 0, 240, 320);
        }

        int nameIdx = GameState.getItemTextId(item);
        if (GameState.isLocked(item)) {
            nameIdx = 68;
        }



        // Palette 1 marks text id 13 while hintActive is set, and text id 14 while
        // Flags.isHighlightActive holds; all other names use palette 0. By this point a locked
        // item's text id is 68, so locked items never get palette 1.
        if (((GameState.hintActive) && (nameIdx == 13)) || (Flags.isHighlightActive() && (nameIdx == 14))) {
            GameState.titleFont.setPalette(1);
        } else {
            GameState.titleFont.setPalette(0);
        }

        int itemHeight = GameState.listSprites.frameHeight(0);

        // The name is centered within frame 0's width starting at x 55, and on the row's vertical
        // middle.
        GameState.titleFont.drawString(g, GameState.getText(nameIdx), 55 + (GameState.listSprites.frameWidth(0) >> 1), y + (itemHeight / 2), 3);
    }

    /**
     * Steps the option at selectedIndex by direction, wrapping within its [min, max] range from
     * optionRanges. It then re-derives the mode, setting and game type fields that depend on
     * options 0, 1 and 2. Option values are text ids: drawOptionLine draws each value through
     * getText, so a range is a run of consecutive text ids.
     */
    static void adjustOption(
            int direction) {

        int optionIndex = GameState.selectedIndex;
        int[] picks = GameState.optionValues;
        int[][] limits = GameState.optionRanges;

        // A value of -1 marks an option that cannot change. Nothing is updated, not even the row's
        // dirty bit.
        if (picks[optionIndex] == -1) {
            return;
        }

        // Bit 4 + index asks for this option's row to be redrawn.
        GameState.dirtyMask |= 1 << (4 + optionIndex);
        picks[optionIndex] += direction;

        // Wraps at both ends: one past the maximum goes to the minimum, and one below the minimum
        // goes to the maximum. For example, range [63, 65] with value 65 and direction +1 gives
        // 66, which becomes 63. A larger step that overshoots also lands on the opposite end, not
        // on a modular position.
        if (picks[optionIndex] > limits[optionIndex][1]) {
            picks[optionIndex] = limits[optionIndex][0];
        }

        if (picks[optionIndex] < limits[optionIndex][0]) {
            picks[optionIndex] = limits[optionIndex][1];
        }


        // Option 0 equal to text id 66 selects the alternate mode. Any other value deselects it,
        // and refreshOptions runs.
        GameState.altModeSelected = GameState.optionValues[0] == 66;
        GameState.redrawItems = true;

        // With the alternate mode chosen on screen 18, a mode change is flagged as pending when no
        // game is running; a running game only gets sound 7. On other screens nothing more happens
        // here.
        if (!GameState.altModeSelected) {
            GameState.refreshOptions();
        } else if (GameState.screenId == 18) {
            if (!GameState.gameInProgress) {
                GameState.modeChangePending = true;
            } else {
                GameState.playSound(7);
            }
        }

        // Option 1 sets settingEnabled only when it is non-negative, and makes it true only for
        // 53. settingDisabled is always set to the opposite, even when option 1 is negative and
        // the old settingEnabled is kept.
        if (GameState.optionValues[1] >= 0) {
            GameState.settingEnabled = (GameState.optionValues[1] == 53);
        }
        GameState.settingDisabled = !GameState.settingEnabled;

        // Option 2 values of 63 and up map to gameTypeIndex by subtracting 63, so 64 gives type 1.
        // Lower values leave the type unchanged.
        if (GameState.optionValues[2] >= 63) {
            GameState.gameTypeIndex = GameState.optionValues[2] - 63;
        }
    }

    /**
     * Empties all 17 slot entries, so drawOptionLine draws no text 68 marker beside any slot row.
     * It also reconfigures soft keys 2 and 3 and records the clearing in slotsCleared.
     */
    static void resetSlots() {
        for (int i = 0; i < 17; i++) {
            GameState.slotData[i] = null;
        }
        GameState.configureSoftKey(2, -1, 1, 384);
        GameState.configureSoftKey(3, 0, 1, 384);
        GameState.slotsCleared = true;
    }

    /**
     * Moves the selection up one entry, wrapping from 0 to itemCount - 1; 0 with 4 items becomes
     * 3.
     */
    static void selectPrevious() {
        GameState.selectedIndex--;
        if (GameState.selectedIndex < 0) {
            GameState.selectedIndex = GameState.itemCount - 1;
        }
        GameState.selectedIndex = GameState.selectedIndex;
    }

    /**
     * Removes the dialog box. A boxHeight of -1 makes drawScreen force redrawAll and skip
     * drawPanel. The two soft keys get -1 and 0 as their second argument, the reverse of
     * resetSlots.
     */
    static void clearSelection() {
        GameState.boxHeight = -1;
        GameState.boxWidth = 0;
        GameState.targetBoxHeight = -1;
        GameState.targetBoxWidth = 0;
        GameState.configureSoftKey(3, -1, 4, 0);
        GameState.configureSoftKey(2, 0, 4, 0);
    }

    /**
     * Confirms or cancels the current dialog. selectedIndex 0 is the first of the two buttons
     * drawn in drawScreen's dialog case and runs the action for dialogType; any other index takes
     * the cancel path at the end.
     */
    static void handleSelect() {
        if (GameState.selectedIndex == 0) {
            switch (GameState.dialogType) {
                case 0:
                    // Type 0 requests quitting, then breaks out of the switch to the save that
                    // follows it.
                    GameState.quitRequested = true;
                    break;
                case 1:
                    // Pops two screens and returns to the menu without the save after the switch.
                    GameScreens.popState();
                    GameScreens.popState();
                    GameState.returnToMenu(true);
                    return;
                case 2:
                    // Clears the resume hole and sets up a fresh round before loading resources.
                    // beginRound then runs setupRound again, saves and pops one screen, so this
                    // path returns without its own save.
                    GameState.resumeHole = -1;
                    GameState.setupRound();
                    GameScreens.loadResources();
                    GameState.selectedIndex = 0;
                    GameState.textFont.setMode(1);
                    beginRound(true);
                    return;
                case 3:
                    // Resets all progress. Flags 0 and 1 become available again, and every best
                    // score is set to Integer.MAX_VALUE.
                    GameState.availableFlags[0] = 1;
                    GameState.availableFlags[1] = 1;
                    for (int loop_icount = 0; loop_icount < GameState.bestScores.length; loop_icount++) {
                        for (int q = 0; q < GameState.bestScores[loop_icount].length; q++) {
                            GameState.bestScores[loop_icount][q] = Integer.MAX_VALUE;
                        }
                    }
                    // The last statistics entry is left untouched; every other entry returns to 0.
                    for (int j = 0; j < GameState.statistics.length - 1; j++) {
                        GameState.statistics[j] = 0;
                    }
                    // The first two character unlocks are kept; every later one is cleared.
                    for (int loop_icount = 2; loop_icount < GameState.characterUnlocks.length; loop_icount++) {
                        GameState.characterUnlocks[loop_icount] = 0;
                    }
                    for (int loop_icount = 0; loop_icount < GameState.achievementFlags.length; loop_icount++) {
                        GameState.achievementFlags[loop_icount] = 0;
                    }
                    // Guided mode is switched back on, so the guided-hint checks in
                    // handleNavigation and drawScreen apply again.
                    GameState.guidedMode = true;
                    GameState.newGameStarted = true;
                    // Both progress levels and both save-data rows are zeroed, including the item
                    // entries that the purchase branch copies into row 1.
                    for (int m = 0; m < 2; m++) {
                        GameState.progressLevels[m] = 0;
                        for (int i = 0; i < GameState.saveData[m].length; i++) {
                            GameState.saveData[m][i] = 0;
                        }
                    }
                    GameState.money = 0;
                    GameState.difficultyIndex = 0;
                    GameState.gameTypeIndex = 0;
                    GameState.courseIndex = 0;
                    // commitNewGame stores the reset, and this branch returns before the save
                    // after the switch.
                    GameState.commitNewGame(true);
                    GameScreens.popState();
                    return;
                case 4:
                    // Loads a level with -1 arguments and switches to state 3, without saving.
                    GameScreens.loadLevel(-1, -1, true);
                    GameState.changeState(3);
                    return;
                case 5:
                    // Completes a purchase. The dialog is popped and pendingCost is taken from
                    // money. statistics[6], the value screen 62 shows through formatMoney, is
                    // updated to the new balance.
                    GameScreens.popState();
                    GameState.money -= GameState.pendingCost;
                    GameState.statistics[6] = GameState.money;
                    // Items are stored 6 per category, so the flat index is category * 6 + item;
                    // category 2, item 4 gives 16.
                    GameState.ownedItems[(GameState.selectedIndex * 6) + GameState.subIndex] = 1;
                    // Equipping is exclusive within a category: the bought item becomes the only
                    // equipped one of its six.
                    for (int j = 0; j < 6; j++) {
                        if (j == GameState.subIndex) {
                            GameState.equippedItems[GameState.selectedIndex * 6 + j] = 1;
                        } else {
                            GameState.equippedItems[GameState.selectedIndex * 6 + j] = 0;
                        }
                    }
                    // recalcStats runs before currentLoadout is copied into the current player's
                    // entry in playerLoadouts.
                    GameScreens.recalcStats();
                    GameState.playerLoadouts[GameState.currentPlayer] = GameState.currentLoadout;
                    // -1 sets every dirtyMask bit, so the buffer copy, the soft keys and every row
                    // are requested again.
                    GameState.dirtyMask = -1;
                    // 18 entries cover three categories of six. Owned flags go to save row 1 from
                    // index 42 only in game mode 2. Equipped flags go from index 60 in every mode.
                    for (int m = 0; m < 18; m++) {
                        if (GameState.gameMode == 2) {
                            GameState.saveData[1][42 + m] = GameState.ownedItems[m];
                        }
                        GameState.saveData[1][60 + m] = GameState.equippedItems[m];
                    }
                    ScreenRenderer.persistGameData(true);
                    if (GameState.guidedMode) {
                        // The message text id is 364 + category * 12 + item * 2; category 1, item
                        // 3 gives 382. In guided mode, text 335 follows on a second line, and the
                        // call passes false and Integer.MAX_VALUE instead of true and 40.
                        GameState.showMessage(GameState.getText(364 + GameState.selectedIndex * 12 + (GameState.subIndex << 1)) + "\n" + GameState.getText(335), null, 0, 160, 3, false, Integer.MAX_VALUE);
                    } else {
                        GameState.showMessage(GameState.getText(364 + GameState.selectedIndex * 12 + (GameState.subIndex << 1)), null, 0, 160, 3, true, 40);
                    }
                    return;
                case 6:
                    // Equips an owned item without buying it. The equipped flags reach save row 1
                    // only in game mode 2, and the save after the switch runs.
                    GameScreens.popState();
                    for (int j = 0; j < 6; j++) {
                        if (j == GameState.subIndex) {
                            GameState.equippedItems[GameState.selectedIndex * 6 + j] = 1;
                        } else {
                            GameState.equippedItems[GameState.selectedIndex * 6 + j] = 0;
                        }
                    }
                    GameScreens.recalcStats();
                    GameState.playerLoadouts[GameState.currentPlayer] = GameState.currentLoadout;
                    GameState.dirtyMask = -1;
                    for (int m = 0; m < 18; m++) {
                        if (GameState.gameMode == 2) {
                            GameState.saveData[1][m + 60] = GameState.equippedItems[m];
                        }
                    }
                    break;
                default:
                    return;
            }
            // Reached only by types 0 and 6, the cases that leave the switch with break.
            ScreenRenderer.persistGameData(true);
            return;
        }
        // Cancel path. Type 4 opens screen 52 instead of popping. Type 5 puts focus back on the
        // item level of the grid before the pop.
        switch (GameState.dialogType) {
            case 4:
                GameScreens.showScreen(52, true);
                return;
            case 5:
                GameState.focusLevel = 1;
                break;
        }
        // skipTransition is set only around this popState and reset right after it.
        GameState.skipTransition = true;
        GameScreens.popState();
        GameState.skipTransition = false;
    }

    /**
     * Maps command codes to actions. Every code first re-enables input, requests a HUD refresh and
     * clears inputLocked. Codes 51, 48 and 50 select modes 0, 1 and 2, code 49 opens screen 18,
     * and code 47 prepares and enters play. Other codes only set these flags.
     */
    static void handleKey(int keyCode) {
        GameState.acceptInput = true;
        GameState.refreshHud = true;
        GameState.inputLocked = false;
        switch (keyCode) {
            case 51:
                GameScreens.selectMode(0);
                break;
            case 47:
                GameState.prepareRound();
                // A running game has its screen popped without a transition and is marked stopped
                // before state 4 is entered.
                if (GameState.gameInProgress) {
                    GameState.skipTransition = true;
                    GameScreens.popState();
                    GameState.skipTransition = false;
                    GameState.gameInProgress = false;
                }
                GameState.changeState(4);
                // A resume is pending when one was already requested or resumeHole is not -1. With
                // the alternate mode selected, the resume is consumed here; resumeHole 4, for
                // example, calls resumeRound(4, true).
                if (!GameState.resumePending) {
                    GameState.resumePending = GameState.resumeHole != -1;
                }
                if (GameState.resumePending && GameState.altModeSelected) {
                    GameState.resumePending = false;
                    GameState.resumeRound(GameState.resumeHole, true);
                }
                // Play starts in view 0 with aiming and zoom off and the HUD marked dirty.
                GameState.setView(0);
                GameState.aimMode = false;
                GameState.zoomMode = false;
                GameState.hudDirty = true;
                break;
            case 48:
                GameScreens.selectMode(1);
                break;
            case 49:
                GameScreens.showScreen(18, false);
                break;
            case 50:
                GameScreens.selectMode(2);
                break;
        }
    }

    /**
     * Key handling with two focus levels. At focusLevel 0, previous and next move among three
     * categories; at level 1, among six items. Fire descends a level or acts on the focused item,
     * and key 19 climbs back out. While guided mode shows its hint on screen 56, item moves and
     * key 19 are ignored; the fire-with-key-5 case is handled below.
     */
    static void handleNavigation() {
        if (GameState.keyPrevious) {
            if (GameState.focusLevel == 0) {
                GameState.selectedIndex--;
            } else {
                // The guided hint on screen 56 blocks only item moves, not category moves. An item
                // move also restarts itemAnimTimer.
                if ((GameState.guidedMode) && GameState.isHintVisible() && (GameState.screenId == 56)) {
                    return;
                }
                GameState.subIndex--;
                GameState.itemAnimTimer = 0;
            }
            // Both indexes are wrapped whichever one moved. This keeps selectedIndex in 0..2 and
            // subIndex in 0..5, which keeps category * 6 + item inside the 18-entry item arrays.
            if (GameState.selectedIndex < 0) {
                GameState.selectedIndex = 2;
            }
            if (GameState.subIndex < 0) {
                GameState.subIndex = 5;
            }

            GameState.playSound(-1);

        } else if (GameState.keyNext) {
            if (GameState.focusLevel == 0) {
                GameState.selectedIndex++;
            } else {
                if ((GameState.guidedMode) && GameState.isHintVisible() && (GameState.screenId == 56)) {
                    return;
                }
                GameState.subIndex++;
                GameState.itemAnimTimer = 0;
            }
            if (GameState.selectedIndex > 2) {
                GameState.selectedIndex = 0;
            }
            if (GameState.subIndex > 5) {
                GameState.subIndex = 0;
            }

            GameState.playSound(-1);
        }


        // Fire always marks the item frames for redraw. Sound 7 plays only while a soft key is
        // active.
        if (GameState.keyFire) {
            GameState.redrawItems = true;
            if (GameState.activeSoftKey != -1) {
                GameState.playSound(7);
            }

            // Fire with key 5 while the guided hint is up on the shop ends guided mode, saves, and
            // opens screen 64 with its categories.
            if ((GameState.guidedMode) && GameState.isHintVisible() && (GameState.screenId == 56) && GameState.isKeyPressed(5)) {
                GameState.dismissHint();
                GameState.focusLevel = 0;
                GameState.guidedMode = false;
                ScreenRenderer.persistGameData(true);
                GameScreens.showScreen(64, true);
                return;
            }

            // At category level, fire only moves focus down to the items.
            if (GameState.focusLevel == 0) {
                GameState.focusLevel = 1;
            } else if (GameState.focusLevel == 1) {
                if (GameState.screenId == 56) {
                    // On screen 56 a purchase is offered only when the price fits within money and
                    // the item is not owned yet. Items above 0 also need availableItems[category +
                    // (item - 1) * 3] set; category 2, item 4 checks index 11. Item 0 needs no
                    // availability entry.
                    int discount = GameState.getItemPrice(GameState.subIndex);

                    if ((discount <= GameState.money)
                            && (((GameState.subIndex > 0)
                            && (GameState.availableItems[GameState.selectedIndex + ((GameState.subIndex - 1) * 3)] == 1)
                            && (GameState.ownedItems[(GameState.selectedIndex * 6) + GameState.subIndex] == 0))
                            || ((GameState.subIndex == 0)
                            && (GameState.ownedItems[(GameState.selectedIndex * 6) + GameState.subIndex] == 0)))) {
                        // pendingCost keeps the price until handleSelect's confirm branch for
                        // dialog type 5 subtracts it.
                        GameState.pendingCost = discount;
                        GameScreens.selectMode(5);
                    }
                } else if ((GameState.ownedItems[(GameState.selectedIndex * 6) + GameState.subIndex] == 1)
                        && (GameState.equippedItems[(GameState.selectedIndex * 6) + GameState.subIndex] == 0)) {
                    for (int j = 0; j < 6; j++) {
                        if (j == GameState.subIndex) {
                            GameState.equippedItems[GameState.selectedIndex * 6 + j] = 1;
                        } else {
                            GameState.equippedItems[GameState.selectedIndex * 6 + j] = 0;
                        }
                    }
                    GameScreens.recalcStats();

                    GameState.playerLoadouts[GameState.currentPlayer] = GameState.currentLoadout;

                    GameState.dirtyMask = -1;
                    for (int m = 0; m < 18; m++) {

                        if (GameState.gameMode == 2) {
                            GameState.saveData[1][m + 60] = GameState.equippedItems[m];
                        }
                    }

                    ScreenRenderer.persistGameData(true);
                    GameState.showMessage(GameState.getText(364 + GameState.selectedIndex * 12 + (GameState.subIndex << 1)), null, 0, 160, 3, true, 40);
                    return;
                }
            }
        } else if (GameState.isKeyPressed(19)) {
            if ((GameState.guidedMode) && GameState.isHintVisible() && (GameState.screenId == 56)) {
                return;
            }

            // Key 19 first drops item focus back to category level. From category level it leaves
            // guided mode, saving only if guided mode was on, and opens screen 63.
            if (GameState.focusLevel == 1) {
                GameState.focusLevel = 0;
            } else {
                if (GameState.guidedMode) {
                    GameState.guidedMode = false;
                    ScreenRenderer.persistGameData(true);
                }
                GameScreens.showScreen(63, true);

                GameState.menuReturn = 1;
                // Screen 63 draws buttons up to index 3, so 3 selects its last button.
                GameState.selectedIndex = 3;
            }

            GameState.playSound(9);
        }
    }

    /**
     * Moves the selection down one entry, wrapping past the last entry to 0.
     */
    static void selectNext() {
        GameState.selectedIndex++;
        if (GameState.selectedIndex >= GameState.itemCount) {
            GameState.selectedIndex = 0;
        }
        GameState.selectedIndex = GameState.selectedIndex;
    }

    static void setSelection(int index) {
        GameState.selectedIndex = index;
    }

    /**
     * Draws one row of the option dialog: the option name, a marker beside filled slots, a
     * blinking badge or lock icon, and the current value. colIndex picks the option; colIndex2 is
     * the text id of the value, or -1 when no value is shown.
     */
    private static void drawOptionLine(Graphics g, int y, int colIndex, boolean highlight, int colIndex2, boolean sectionTitle, boolean disabled) {
        int nameIdx;
        // The highlight frame is centered on x 120, 12 pixels above y.
        if (highlight) {
            GameState.frameSprites.drawFrameEx(g, 1, 120, y - 12, 0, 0, 0);
        }
        nameIdx = GameState.getItemTextId(colIndex);
        String plotText = GameState.getText(nameIdx);
        if (GameState.isLocked(colIndex)) {
            GameState.textFont.setPalette(highlight ? 1 : 0);
        } else {
            GameState.textFont.setPalette(highlight ? 1 : 0);
        }
        // Section titles are centered on x 120 with no slot marker. Ordinary rows are left-aligned
        // at x 15, with text 68 at x 225 when this row's slot holds data.
        if (sectionTitle) {
            GameState.textFont.drawString(g, plotText, 120, y, 17);
        } else {
            GameState.textFont.drawString(g, plotText, 15, y, 20);
            if (GameState.slotData[colIndex] != null) {

                GameState.textFont.drawString(g, GameState.getText(68), 225, y, 24);
            }
        }

        // The badge or lock shows for 5 of every 10 ticks, so it blinks. The badge takes
        // precedence over the lock icon.
        if ((GameState.getTick() % 10) < 5) {
            if (GameState.hasBadge(colIndex)) {
                GameState.textFont.setPalette(0);
                GameState.textFont.drawString(g, GameState.getText(91), 229, y + 5, 10);
            } else if (GameState.isLocked(colIndex)) {
                GameState.iconSprites.drawFrameEx(g, 10, 210, y - 2, 0, 0, 0);
            }
        }
        if (colIndex2 != -1) {
            GameState.textFont.setPalette(highlight ? 1 : 0);
            String word = GameState.getText(colIndex2);
            int[][] possibleValues = GameState.optionRanges;
            // Arrows around the value appear only on the highlighted row, and only when its range
            // allows more than one value. A range of [63, 63] shows the value bare.
            if ((highlight) && (possibleValues[colIndex][1] != possibleValues[colIndex][0])) {
                word = "< " + word + " >";
            }

            GameState.textFont.drawString(g, word, 180, y, 17);
        }
    }

    /**
     * Per-frame paint in three passes over screenId. The first runs only while dirtyMask bit 0 is
     * set and copies or rebuilds the buffered background. The second decides whether the screen
     * keeps every dirty bit for the next frame, or paints the dialog panel. The third draws each
     * screen's own content, and the soft keys are added last.
     */
    static void drawScreen(Graphics g) {
        GameState.clipTo(g, 0, 0, 240, 320);

        if ((GameState.dirtyMask & 1) != 0) {
            switch (GameState.screenId) {
                case -1:
                    // During transition state 9999 on screen -1 nothing is drawn and every dirty
                    // bit is kept set. Otherwise a running game paints itself, or the buffer is
                    // shown.
                    if (GameState.transitionState == 9999) {
                        GameState.dirtyMask = -1;
                        break;
                    } else if (GameState.gameInProgress) {
                        GameScreen.paint(g);
                    } else {

                        g.drawImage(GameState.bufferImage, 0, 0, 0);
                    }
                    break;
                // Screen 6 rebuilds its overlay into the buffer once per full redraw and clears
                // redrawAll at that point.
                case 6:
                    if (GameState.redrawAll) {
                        GameState.redrawAll = false;
                        GameState.clipTo(GameState.bufferGraphics, 0, 0, 240, 320);
                        drawOverlay(GameState.bufferGraphics);
                    }
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    break;
                case 7:
                case 13:
                case 51:
                case 52:
                case 54:
                case 55:
                case 56:
                case 57:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                    // These screens repaint background frame 3 into the buffer only while
                    // redrawAll is set, and show the buffer on every pass. redrawAll stays set for
                    // their own drawing in the third pass.
                    if (GameState.redrawAll) {
                        GameState.clipTo(GameState.bufferGraphics, 0, 0, 240, 320);
                        GameState.frameSprites.drawFrameEx(GameState.bufferGraphics, 3, 0, 0, 0, 0, 0);
                    }
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    break;
                // Screens 8 and 9 only show the buffer and keep every dirty bit, so the buffer is
                // shown again on the next frame.
                case 8:
                case 9:
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    GameState.dirtyMask = -1;
                    break;
                case 18:
                case 60:
                case 61:
                case 62:
                    // The background reaches the screen only on a full redraw. The header frame is
                    // added to the buffer afterwards, and all dirty bits are kept so that the next
                    // pass copies it.
                    if (GameState.redrawAll) {
                        GameState.clipTo(GameState.bufferGraphics, 0, 0, 240, 320);
                        GameState.frameSprites.drawFrameEx(GameState.bufferGraphics, 3, 0, 0, 0, 0, 0);
                        g.drawImage(GameState.bufferImage, 0, 0, 0);
                    }
                    if ((GameState.screenId == 13 && GameState.isHintVisible()) || !GameState.redrawAll) {
                        GameState.dirtyMask = -1;
                        break;
                    }
                    GameState.frameSprites.drawFrameEx(GameState.bufferGraphics, 4, 120, 18, 0, 0, 0);
                    GameState.dirtyMask = -1;
                    break;
                case 16:
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 53:
                case 58:
                case 59:
                default:

                    break;
            }
            // Clears bit 0 and sets bits 1 and 2, so a mask of 1 becomes 6. Bit 2 later triggers
            // the soft key drawing.
            GameState.dirtyMask = (GameState.dirtyMask &= (~1)) | 6;
        }
        // Screens in the first group keep every dirty bit so the buffer is copied again next
        // frame. Screens 6 and 55 leave the mask to their own drawing.
        switch (GameState.screenId) {
            case -1:
            case 13:
            case 16:
            case 51:
            case 52:
            case 54:
            case 56:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                GameState.dirtyMask = -1;
                break;
            case 6:
            case 55:
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 53:
            case 57:
            case 58:
            case 59:
            default:
                // A box height of 0 or less forces a full redraw. On a full redraw the panel is
                // painted unless the height is -1, the value clearSelection stores.
                if (GameState.boxHeight <= 0) {
                    GameState.redrawAll = true;
                }
                if (GameState.redrawAll) {
                    Graphics tempGraphics = GameState.bufferGraphics;
                    if (GameState.boxHeight != -1) {
                        // The panel is centered horizontally and around boxCenterY. Width 200,
                        // height 100 and center 160 give a top-left corner of (20, 110).
                        int x2 = (240 - GameState.boxWidth) / 2;
                        int y2 = GameState.boxCenterY - (GameState.boxHeight / 2);
                        GameState.drawPanel(tempGraphics, x2, y2, GameState.boxWidth, GameState.boxHeight);

                    }
                }
                break;
        }
        // Per-screen content. Screens in this first group have nothing extra to draw.
        switch (GameState.screenId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 53:
            case 58:
            case 59:
            default:
                break;
            // Scrolling list of five rows starting at scrollTop. Row numbers wrap modulo
            // itemCount, so scrollTop 3 with 4 items shows items 3, 0, 1, 2, 3.
            case 6: {
                int firstRow = GameState.scrollTop;
                int textLeft = (240 - GameState.listSprites.frameWidth(0)) >> 1;
                int itemHeight = GameState.listSprites.frameHeight(0);
                // Five rows with 6 pixels of spacing are centered vertically; a row height of 30
                // starts the list at y (320 - 180) / 2 = 70.
                int currentY = (320 - (5 * (itemHeight + 6))) >> 1;
                for (int row = firstRow; row < firstRow + 5; row++) {
                    int item = row % GameState.itemCount;

                    // While redrawItems is set, every visible row is repainted unselected into the
                    // buffer, and the flag is cleared after the fifth row. drawItemName still
                    // paints only rows whose dirty bits are set.
                    if ((row < firstRow + 5) && GameState.redrawItems) {
                        drawItemName(GameState.bufferGraphics, textLeft, currentY, item, false);

                        if (row == (firstRow + 5) - 1) {
                            GameState.redrawItems = false;
                        }
                    }

                    // The selected row is drawn highlighted straight onto g, over the buffer copy.
                    if (item == GameState.selectedIndex) {
                        drawItemName(g, textLeft, currentY, item, true);
                    }
                    currentY += itemHeight + 6;
                }
                GameState.clipTo(g, 0, 0, 240, 320);
                break;
            }
            case 7:
            case 8:
            case 9:
            case 57: {
                // Dialog. Drawing is clipped to the box's horizontal band. Title and body are
                // wrapped to 234 pixels and stacked from boxTop + 9. The two buttons sit a third
                // of the box height below the text.
                GameState.clipTo(g, 0, GameState.boxCenterY - GameState.boxHeight / 2, 240, GameState.boxHeight);
                int textY = GameState.boxTop + 6 + 3;
                int buttonY;
                // the flag is toggled here, so the dialog text is only rendered into the buffer on alternate calls
                if (GameState.redrawAll = !GameState.redrawAll) {
                    Graphics buffer = GameState.bufferGraphics;
                    if (GameState.hasTitle) {
                        GameState.textFont.setPalette(0);
                        GameState.textFont.wrapText(GameState.titleText, 234, 0);
                        GameState.textFont.drawWrapped(buffer, GameState.titleText, Font.lastWrap, 120, textY + 1, 0, -1, 17);
                        // textY advances by the line count in Font.lastWrap[0] times the line
                        // height; 3 lines of 12 pixels add 36.
                        textY += Font.lineHeight * Font.lastWrap[0];
                    }
                    if (GameState.bodyText != null) {
                        GameState.textFont.setPalette(0);
                        GameState.textFont.wrapText(GameState.bodyText, 234, 0);
                        GameState.textFont.drawWrapped(buffer, GameState.bodyText, Font.lastWrap, 120, textY + 1, 0, -1, 17);
                        textY += Font.lineHeight * Font.lastWrap[0];
                    }
                    buttonY = textY + GameState.boxHeight / 3;
                    GameState.redrawAll = false;
                } else {
                    if (GameState.hasTitle) {
                        textY += Font.lineHeight * Font.lastWrap[0];
                    }
                    if (GameState.bodyText != null) {
                        textY += Font.lineHeight * Font.lastWrap[0];
                    }
                    buttonY = textY + GameState.boxHeight / 3;
                }
                // Buttons are centered near x 70 and 170. The selected one uses frame 3 and the
                // other frame 1, and their labels are text ids 6 and 7.
                int buttonWidth = GameState.menuSprites.frameWidth(1);
                for (int button = 0; button < 2; button++) {
                    int frame = 1;
                    if (GameState.selectedIndex == button) {
                        frame = 3;
                    }
                    int buttonX = 70 + button * 100 - buttonWidth / 2;
                    GameState.menuSprites.drawFrame(g, frame, buttonX, buttonY, 0);
                    GameState.textFont.drawString(g, GameState.getText(button + 6), 72 + button * 100, buttonY + 1, 3);
                }
                GameState.clipScreen(0, 0, 240, 320);
                // All dirty bits stay set, so the dialog is painted again on the next frame.
                GameState.dirtyMask = -1;
                break;
            }
            case 13: {
                // Scorecard, rebuilt in the buffer only while items or the whole screen are
                // flagged; both flags are cleared afterwards. Game mode 0 draws the summary,
                // scorecard type 2 a two-row card, game mode 2 the tour standings, and anything
                // else the statistics.
                if (GameState.redrawItems || GameState.redrawAll) {
                    Graphics buffer = GameState.bufferGraphics;
                    int size = GameState.scorecardType(GameState.currentCourse);
                    if (GameState.gameMode == 0) {
                        GameState.drawScoreSummary(buffer);
                    } else if (size == 2) {
                        GameState.titleFont.setPalette(0);
                        GameState.titleFont.drawString(buffer, GameState.getText(353), 120, 13, 3);
                        GameState.menuSprites.drawFrame(buffer, 9, 0, 0, 0);

                        // Each hole cell is 117 divided by the column count wide, plus 8 pixels of
                        // spacing; 5 columns give 23-pixel cells every 31 pixels.
                        int elementWidth = 117 / GameState.holeColumns();
                        int y = 80;

                        GameState.smallFont.setPalette(0);
                        GameState.smallFont.drawString(buffer, GameState.getText(87), 51, y, 17);

                        GameState.textFont.setPalette(0);
                        // Hole numbers: five along the top and four along the bottom. Course 3
                        // counts from 1; other courses count from 10, giving top labels 10 to 14
                        // and bottom labels 15 to 18.
                        for (int idx = 0; idx < 5; idx++) {

                            GameState.textFont.drawString(buffer, "" + ((idx + 1) + (GameState.courseIndex == 3 ? 0 : 9)), 117 + (idx * 21), y + 9, 3);
                        }
                        for (int idx = 0; idx < 4; idx++) {

                            GameState.textFont.drawString(buffer, "" + ((idx + 5 + 1) + (GameState.courseIndex == 3 ? 0 : 9)), 38 + (idx * 21), y + 102, 3);
                        }
                        GameState.textFont.drawString(buffer, GameState.getText(90), 137, y + 101, 3);
                        GameState.textFont.drawString(buffer, GameState.getText(89), 187, y + 101, 3);
                        y += 30;

                        GameState.smallFont.setPalette(0);
                        for (int row = 0; row < 2; row++) {
                            GameState.textFont.setPalette(0);
                            // Row 0 is labeled with the player's name and row 1 with text 423.
                            GameState.textFont.drawString(buffer, (row == 0) ? GameState.getPlayerName(row) : GameState.getText(423), 51, y, 17);
                            // Scores are drawn up to and including the current hole. Negative
                            // scores use palette 2, positive palette 3, and zero palette 0. Holes
                            // 0 to 4 fill the top band; later holes go in the bottom band, 91
                            // pixels lower.
                            for (int idx = 0; idx <= GameState.currentHole; idx++) {
                                if (GameState.holeScores[row][idx] < 0) {
                                    GameState.textFont.setPalette(2);
                                } else if (GameState.holeScores[row][idx] > 0) {
                                    GameState.textFont.setPalette(3);
                                } else {
                                    GameState.textFont.setPalette(0);
                                }
                                if (idx < 5) {

                                    GameState.textFont.drawString(buffer, GameState.formatScore(GameState.holeScores[row][idx]), 110 + ((elementWidth + 8) * idx) + elementWidth / 2, y, 17);
                                } else {

                                    GameState.textFont.drawString(buffer, GameState.formatScore(GameState.holeScores[row][idx]), 32 + ((elementWidth + 8) * (idx - 5)) + elementWidth / 2, y + 91, 17);
                                }
                            }
                            GameState.textFont.setPalette(0);
                            // The total and the score relative to par sit under the bottom band's
                            // labels, at x 137 and 187.
                            GameState.textFont.drawString(buffer, GameState.formatScore(GameState.totalScores[row]), 137, y + 91, 17);

                            if (GameState.scoreToPar[row] < 0) {
                                GameState.textFont.setPalette(3);
                            } else if (GameState.scoreToPar[row] > 0) {
                                GameState.textFont.setPalette(2);
                            }
                            GameState.textFont.drawString(buffer, GameState.formatRelative(GameState.scoreToPar[row]), 187, y + 91, 17);
                            y += 24;
                        }
                        buffer.setColor(0xCCCCCC);
                    } else if (GameState.gameMode == 2) {
                        GameState.drawTourStandings(buffer);
                    } else {
                        ScreenRenderer.drawStats(buffer);
                    }
                    GameState.redrawItems = false;
                    GameState.redrawAll = false;
                }
                GameState.dirtyMask |= 1;
                break;
            }
            // Selectable list of up to 7 visible rows starting at scrollTop and wrapping modulo
            // itemCount. Hidden items take no row and do not advance y.
            case 16: {
                if (GameState.scrollUpAnim == null) {
                    GameState.scrollUpAnim = new AnimationController();
                    GameState.scrollUpAnim.attach(GameState.uiSprites, 0);
                }
                if (GameState.scrollDownAnim == null) {
                    GameState.scrollDownAnim = new AnimationController();
                    GameState.scrollDownAnim.attach(GameState.uiSprites, 1);
                }
                int temp = (GameState.itemCount > 7 ? 7 : GameState.itemCount);
                int percent = 0;
                int textLeft = GameState.scrollTop;
                int currentY = GameState.listSprites.frameHeight(0);
                // The start y shifts by half of each missing or extra row compared with five rows.
                // For example, 3 rows of height 30 start at 60 + 2 * 34 / 2 = 94, while 7 rows
                // start at 26.
                int slotY = 60 + ((5 - temp) * (currentY + 4)) / 2;
                for (int count = textLeft; count < textLeft + temp; count++) {

                    int j = count % GameState.itemCount;
                    if (!GameState.isHidden(j)) {
                        int item = GameState.getItemTextId(j);
                        if (GameState.redrawItems) {
                            GameState.listSprites.drawFrame(GameState.bufferGraphics, 0, 55, slotY, 0);
                        }
                        drawItemSlot(g, 55, slotY, j, j == GameState.selectedIndex, count);
                        // percent records the y of the row whose text id is 13; the blinking hint
                        // arrow below is placed from it.
                        if (item == 13) {
                            percent = slotY;
                        }
                        slotY += currentY + 4;
                    }
                }
                // The background is painted over the buffer after the first pass. This pass
                // therefore shows the buffer and draws the rows onto g again from a fixed y of 60,
                // recomputing percent for those positions.
                if (GameState.redrawItems) {
                    GameState.redrawItems = false;
                    GameState.backgroundSprites.drawFrame(GameState.bufferGraphics, 0, 0, 0, 0);
                    g.drawImage(GameState.bufferImage, 0, 0, 0);

                    percent = 0;
                    int rowY = 60;
                    for (int i2 = GameState.scrollTop; i2 < GameState.scrollTop + temp; i2++) {
                        if (!GameState.isHidden(i2 % GameState.itemCount)) {
                            int nameIdx = GameState.getItemTextId(i2 % GameState.itemCount);

                            drawItemSlot(g, 55, rowY, i2 % GameState.itemCount, (i2 % GameState.itemCount) == GameState.selectedIndex, i2);
                            if (nameIdx == 13) {
                                percent = rowY;
                            }
                            rowY += currentY + 4;
                        }
                    }
                }
                // While the hint is active, an arrow beside the text-13 row blinks for 10 of every
                // 20 ticks unless hintSuppressed is set. Scroll arrows animate only when there are
                // more than 7 items.
                if (GameState.hintActive) {
                    if (((GameState.hintActive) && ((GameState.tickCount % 20) < 10)) && !GameState.hintSuppressed) {
                        GameState.iconSprites.drawFrame(g, 15, 12, percent + (currentY / 2) - 7, 0);
                    }

                    if (GameState.itemCount > 7) {
                        GameState.scrollUpAnim.setOffset(144, 46);
                        GameState.scrollUpAnim.tick();
                        GameState.scrollUpAnim.applyFlags();

                        GameState.scrollDownAnim.setOffset(144, 264);
                        GameState.scrollDownAnim.tick();
                        GameState.scrollDownAnim.applyFlags();
                    }
                }
                break;
            }
            // Options dialog. On a full redraw, the title and every option row are buffered at
            // 20-pixel steps. The highlighted row is drawn over the buffer copy at y +
            // selectedIndex * 20. With values null, rows are centered titles with no value.
            case 18: {
                GameState.textFont.setPalette(0);
                if (GameState.redrawAll) {
                    GameState.textFont.drawString(GameState.bufferGraphics, GameState.titleText, 120, 21, 3);
                }
                int[] values = GameState.optionValues;
                int y = GameState.boxTop + 6 + 3;
                if (GameState.redrawAll) {
                    if (GameState.hasTitle) {
                        GameState.textFont.setPalette(0);
                        GameState.textFont.wrapText(GameState.titleText, 234, 0);
                        GameState.textFont.drawWrapped(GameState.bufferGraphics, GameState.titleText, Font.lastWrap, 120, y + 1, 0, -1, 17);
                        y += GameState.titleHeight;
                    }
                    y++;
                    for (int i2 = 0; i2 < GameState.itemCount; i2++) {

                        if (values == null) {
                            drawOptionLine(GameState.bufferGraphics, y, i2, false, -1, true, false);
                        } else {
                            drawOptionLine(GameState.bufferGraphics, y, i2, false, values[i2], false, false);
                        }


                        // Each row's dirty bit is cleared once the row is buffered.
                        GameState.dirtyMask &= (~(1 << (i2 + 4)));
                        y += 20;
                    }
                    // The body text is drawn from the box top again, in the small font.
                    y = GameState.boxTop + 6 + 3;
                    if (GameState.bodyText != null) {
                        y++;
                        GameState.smallFont.setPalette(0);
                        GameState.smallFont.wrapText(GameState.bodyText, 234, 0);
                        GameState.smallFont.drawWrapped(GameState.bufferGraphics, GameState.bodyText, Font.lastWrap, 120, y + 1, 0, -1, 17);
                    }


                    GameState.redrawAll = false;
                }

                // y is recomputed to the first row's position so the highlight lines up with the
                // buffered rows.
                if (GameState.hasTitle) {
                    y += GameState.titleHeight;
                }
                y++;
                g.drawImage(GameState.bufferImage, 0, 0, 0);

                if (values == null) {
                    drawOptionLine(g, y + (GameState.selectedIndex * 20), GameState.selectedIndex, true, -1, true, false);
                } else {
                    drawOptionLine(g, y + (GameState.selectedIndex * 20), GameState.selectedIndex, true, values[GameState.selectedIndex], false, false);
                }

                // When adjustOption has set redrawItems, only option 0's row is repainted in the
                // buffer, inside a 20-pixel clip at the box top.
                if (GameState.redrawItems && !GameState.redrawAll) {
                    if (values != null) {

                        GameState.clipTo(GameState.bufferGraphics, 0, GameState.boxTop + 6 + 3, 240, 20);

                        GameState.drawPanel(GameState.bufferGraphics, 0, GameState.boxTop + 6 + 3 - 3, 240, 20);

                        drawOptionLine(GameState.bufferGraphics, GameState.boxTop + 6 + 3 + 1, 0, false, values[0], false, false);
                    }
                    GameState.redrawItems = false;
                }
                GameState.clipTo(g, 0, 0, 240, 320);
                GameScreens.drawStatusBar(g, 257);
                break;
            }
            case 51:
                // The summary is drawn non-interactive on screen 51 and interactive on 54. Both
                // screens keep every dirty bit set.
                drawSummaryScreen(g, false);
                GameState.dirtyMask = -1;
                break;
            case 52:
                drawMainMenu(g);
                GameState.dirtyMask = -1;
                break;
            case 54:
                drawSummaryScreen(g, true);
                GameState.dirtyMask = -1;
                break;
            // Screen 55 draws the same menu but leaves dirtyMask to drawMainMenu.
            case 55:
                drawMainMenu(g);
                break;
            // Item grid: three category tabs at x 60, 110 and 160, then six item slots in two rows
            // of three. The tabs are buffered on a full redraw. The selected tab is drawn on g
            // with the next frame up; category 1, for example, uses frame 11 over frame 10.
            case 56: {
                if (GameState.redrawAll) {
                    Graphics buffer = GameState.bufferGraphics;
                    GameState.titleFont.drawString(buffer, GameState.getText(315), 120, 12, 17);
                    GameState.menuSprites.drawFrame(buffer, 17, 0, -15, 0);
                    GameState.textFont.drawString(buffer, GameState.getText(328), 85, 60 + 1, 3);

                    GameState.textFont.drawString(buffer, GameState.formatMoney(GameState.money), 165, 60 + 1, 3);

                    for (int i2 = 0; i2 < 3; i2++) {

                        GameState.uiSprites.drawFrame(buffer, 8 + (i2 << 1), 60 + i2 * 50, 75, 0);
                    }
                    GameState.redrawAll = false;
                }

                GameState.uiSprites.drawFrame(g, 9 + (GameState.selectedIndex << 1), 60 + GameState.selectedIndex * 50, 75, 0);
                if (GameState.redrawItems) {
                    Graphics buffer = GameState.bufferGraphics;
                    // Slot 0 sits at x 40 and slots 1 and 2 follow 60 pixels apart at y 130. Slots
                    // 3 to 5 repeat that spacing in the lower row at y 190.
                    for (int i2 = 0; i2 < 6; i2++) {
                        if (i2 < 3) {
                            // Slot i above 0 is unavailable when availableItems[category + (i - 1)
                            // * 3] is 0; category 1, slot 3 checks index 7. Unavailable slots use
                            // frame 14, others frame 16 + i * 2 + category * 12, so category 1,
                            // slot 2 uses 32.
                            if ((i2 > 0) && (GameState.availableItems[GameState.selectedIndex + ((i2 - 1) * 3)] == 0)) {

                                GameState.uiSprites.drawFrame(buffer, 14, 100 + (i2 - 1) * 60, 130, 0);
                            } else {

                                GameState.uiSprites.drawFrame(buffer, 16 + (i2 << 1) + (GameState.selectedIndex * 12), 100 + (i2 - 1) * 60, 130, 0);
                            }
                        } else {
                            if (GameState.availableItems[GameState.selectedIndex + ((i2 - 1) * 3)] == 0) {

                                GameState.uiSprites.drawFrame(buffer, 14, 40 + (i2 - 3) * 60, 190, 0);
                            } else {

                                GameState.uiSprites.drawFrame(buffer, 16 + (i2 << 1) + (GameState.selectedIndex * 12), 40 + (i2 - 3) * 60, 190, 0);
                            }
                        }
                    }
                    GameState.redrawItems = false;
                }

                // The focused slot is drawn on g with the next frame up: 15 for an unavailable
                // slot, otherwise the odd frame after the item's. Owned items get frame 69, 35
                // pixels right of the slot's x.
                for (int i2 = 0; i2 < 6; i2++) {
                    if (i2 < 3) {
                        if ((GameState.focusLevel == 1) && (i2 == GameState.subIndex)) {
                            if ((i2 > 0) && (GameState.availableItems[GameState.selectedIndex + ((i2 - 1) * 3)] == 0)) {

                                GameState.uiSprites.drawFrame(g, 15, 100 + (i2 - 1) * 60, 130, 0);
                            } else {

                                GameState.uiSprites.drawFrame(g, 17 + (i2 << 1) + (GameState.selectedIndex * 12), 100 + (i2 - 1) * 60, 130, 0);
                            }
                        }
                        if (GameState.ownedItems[(GameState.selectedIndex * 6) + i2] == 1) {

                            GameState.uiSprites.drawFrame(g, 69, 40 + (i2 * 60) + 35, 160, 0);
                        }
                    } else {
                        if ((GameState.focusLevel == 1) && (i2 == GameState.subIndex)) {
                            if (GameState.availableItems[GameState.selectedIndex + ((i2 - 1) * 3)] == 0) {

                                GameState.uiSprites.drawFrame(g, 15, 40 + (i2 - 3) * 60, 190, 0);
                            } else {

                                GameState.uiSprites.drawFrame(g, 17 + (i2 << 1) + (GameState.selectedIndex * 12), 40 + (i2 - 3) * 60, 190, 0);
                            }
                        }
                        if (GameState.ownedItems[(GameState.selectedIndex * 6) + i2] == 1) {

                            GameState.uiSprites.drawFrame(g, 69, 40 + (i2 - 3) * 60 + 35, 220, 0);
                        }
                    }
                }
                GameScreens.drawStatusBar(g, 285);
                if ((GameState.guidedMode) && (GameState.isHintVisible())) {
                    GameState.drawHint(g);
                }
                GameState.dirtyMask |= 1;
                break;
            }
            case 60:
                ScreenRenderer.drawIntro(g);
                break;
            // Paged help text. It is rebuilt in the buffer when either redraw flag is set, clipped
            // to the panel's interior one pixel in from each edge.
            case 61: {
                if ((GameState.redrawItems) || (GameState.redrawAll)) {
                    Graphics buffer = GameState.bufferGraphics;
                    if (GameState.scrollUpAnim == null) {
                        GameState.scrollUpAnim = new AnimationController();
                        GameState.scrollUpAnim.attach(GameState.uiSprites, 0);
                    }
                    if (GameState.scrollDownAnim == null) {
                        GameState.scrollDownAnim = new AnimationController();
                        GameState.scrollDownAnim.attach(GameState.uiSprites, 1);
                    }
                    GameState.textFont.setPalette(0);
                    GameState.textFont.drawString(buffer, GameState.titleText, 120, 21, 3);
                    GameState.drawPanel(buffer, 2, 60, 236, 220);

                    buffer.setClip(2 + 1, 60 + 1, 236 - 2, 220 - 2);

                    GameState.smallFont.setPalette(0);
                    if (GameState.pageIndex < 0) {
                        GameState.firstLine = GameState.linesPerPage * (GameState.pageCount + GameState.pageIndex);
                    } else {
                        GameState.firstLine = GameState.pageIndex * GameState.linesPerPage;
                    }
                    GameState.smallFont.drawWrapped(buffer, GameState.helpText, GameState.helpLines, 120, 65, GameState.firstLine, GameState.linesPerPage, 17);

                    buffer.setClip(0, 0, 240, 320);
                    GameState.spriteSets[8].drawFrameEx(buffer, 22, 70, 44, 0, 0, 0);
                    GameState.spriteSets[8].drawFrameEx(buffer, 23, 170, 44, 0, 0, 0);

                    GameState.dirtyMask = -1;
                    GameState.redrawItems = false;
                    GameState.redrawAll = false;
                }
                g.drawImage(GameState.bufferImage, 0, 0, 0);

                // The page label shows pageIndex + 1, or pageCount + pageIndex + 1 for a negative
                // index, so -1 of 5 pages reads "5/5".
                GameState.smallFont.drawString(g, "" + ((GameState.pageIndex < 0 ? GameState.pageCount + GameState.pageIndex + 1 : GameState.pageIndex + 1) + "/" + GameState.pageCount), 120, 44, 3);
                break;
            }
            case 62: {
                // Statistics table, drawn only while any dirty bit is set. Six label and value
                // rows sit 30 pixels apart, with a 1-pixel separator after each of the first five.
                // Entries 3 and 4 are formatted as durations and entry 6 as money.
                if (GameState.dirtyMask != 0) {
                    if ((GameState.redrawItems) || (GameState.redrawAll)) {
                        Graphics buffer = GameState.bufferGraphics;
                        GameState.textFont.setPalette(0);
                        GameState.textFont.drawString(buffer, GameState.titleText, 120, 21, 3);

                        GameState.drawPanel(buffer, 5, 70, 230, 180);
                        buffer.setColor(0x000000);
                        GameState.smallFont.setPalette(0);
                        GameState.smallFont.drawString(buffer, GameState.getText(226), 14, 85, 6);
                        GameState.smallFont.drawString(buffer, "" + GameState.statistics[0], 224, 85, 10);
                        buffer.fillRect(5, 100, 230, 1);
                        GameState.smallFont.drawString(buffer, GameState.getText(227), 14, 115, 6);
                        GameState.smallFont.drawString(buffer, "" + GameState.statistics[1], 224, 115, 10);
                        buffer.fillRect(5, 130, 230, 1);
                        GameState.smallFont.drawString(buffer, GameState.getText(228), 14, 145, 6);
                        GameState.smallFont.drawString(buffer, "" + GameState.statistics[2], 224, 145, 10);
                        buffer.fillRect(5, 160, 230, 1);
                        GameState.smallFont.drawString(buffer, GameState.getText(229), 14, 175, 6);
                        GameState.smallFont.drawString(buffer, GameState.formatDuration(GameState.statistics[3]), 224, 175, 10);
                        buffer.fillRect(5, 190, 230, 1);
                        GameState.smallFont.drawString(buffer, GameState.getText(230), 14, 205, 6);
                        GameState.smallFont.drawString(buffer, GameState.formatDuration(GameState.statistics[4]), 224, 205, 10);
                        buffer.fillRect(5, 220, 230, 1);
                        GameState.smallFont.setPalette(0);
                        GameState.smallFont.drawString(buffer, GameState.getText(232), 14, 235, 6);
                        GameState.smallFont.drawString(buffer, GameState.formatMoney(GameState.statistics[6]), 224, 235, 10);
                        buffer.setClip(0, 0, 240, 320);

                        GameState.dirtyMask = -1;
                        GameState.redrawItems = false;
                        GameState.redrawAll = false;
                    }
                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                }
                break;
            }
            case 63: {
                // b asks drawStatPanel for the full loadout view outside game mode 2.
                boolean b = GameState.gameMode != 2;
                if (GameState.redrawAll) {
                    Graphics buffer = GameState.bufferGraphics;
                    GameState.titleFont.drawString(buffer, (GameState.gameMode == 2) ? GameState.getText(351) : null, 120, 13, 17);
                    GameState.menuSprites.drawFrame(buffer, 16, 0, -11, 0);
                    GameState.textFont.setPalette(0);
                    GameState.textFont.drawString(buffer, GameState.getText(21 + GameState.selectedCharacter), 155, 60 + 10, 3);
                    if (GameState.gameMode == 2) {
                        GameState.textFont.drawString(buffer, GameState.getText(328), 155, 100, 3);
                        GameState.textFont.drawString(buffer, GameState.formatMoney(GameState.money), 155, 120, 3);
                    }

                    drawCenteredSprite(buffer, GameState.characterSprites, 0 + GameState.selectedCharacter, 60, 90);

                    g.drawImage(GameState.bufferImage, 0, 0, 0);
                }

                // In game mode 2, buttons 0 to 3 sit at horizontal positions 40, 85, 130 and 175.
                // Otherwise only buttons 2 and 3 are drawn, shifted left by 45 to 85 and 130. Each
                // button uses frame i * 2, plus 1 when selected.
                for (int i = (GameState.gameMode == 2 ? 0 : 2); i < 4; i++) {

                    int y1 = 40 + (-(GameState.gameMode == 2 ? 0 : 45) + i * 45);

                    GameState.uiSprites.drawFrame(g, (i == GameState.selectedIndex ? 1 : 0) + (i << 1), y1, 225, 0);
                }

                GameState.textFont.drawString(g, GameState.getText(315 + GameState.selectedIndex), 120, 265, 3);

                // On this screen drawStatPanel reads selectedCharacter, so the gauges follow the
                // chosen character, not the button selection.
                drawStatPanel(g, 35, 145, b);

                GameState.dirtyMask = -1;
                break;
            }
            // Equipment view with the same tab and slot layout as screen 56. Slot frames depend on
            // ownership instead of availability, and the marker shows equipped items instead of
            // owned ones.
            case 64: {
                if (GameState.redrawAll) {
                    Graphics buffer = GameState.bufferGraphics;
                    GameState.titleFont.drawString(buffer, GameState.getText(316), 120, 12, 17);
                    GameState.menuSprites.drawFrame(buffer, 23, 0, -20, 0);

                    for (int i = 0; i < 3; i++) {

                        GameState.uiSprites.drawFrame(buffer, 8 + (i << 1), 60 + i * 50, 75, 0);
                    }
                    GameState.redrawAll = false;
                }

                GameState.uiSprites.drawFrame(g, 9 + (GameState.selectedIndex << 1), 60 + GameState.selectedIndex * 50, 75, 0);
                if (GameState.redrawItems) {
                    Graphics buffer = GameState.bufferGraphics;
                    for (int i = 0; i < 6; i++) {
                        if (i < 3) {
                            if (GameState.ownedItems[(GameState.selectedIndex * 6) + i] == 0) {

                                GameState.uiSprites.drawFrame(buffer, 14, 40 + (i * 60), 130, 0);
                            } else {

                                GameState.uiSprites.drawFrame(buffer, 16 + (i << 1) + (GameState.selectedIndex * 12), 40 + (i * 60), 130, 0);
                            }
                        } else {
                            if (GameState.ownedItems[(GameState.selectedIndex * 6) + i] == 0) {

                                GameState.uiSprites.drawFrame(buffer, 14, 40 + (i - 3) * 60, 190, 0);
                            } else {

                                GameState.uiSprites.drawFrame(buffer, 16 + (i << 1) + (GameState.selectedIndex * 12), 40 + (i - 3) * 60, 190, 0);
                            }
                        }
                    }
                    GameState.redrawItems = false;
                }

                for (int i = 0; i < 6; i++) {
                    if (i < 3) {
                        if ((GameState.focusLevel == 1) && (i == GameState.subIndex)) {
                            if (GameState.ownedItems[(GameState.selectedIndex * 6) + i] == 0) {

                                GameState.uiSprites.drawFrame(g, 15, 40 + (i * 60), 130, 0);
                            } else {

                                GameState.uiSprites.drawFrame(g, 17 + (i << 1) + (GameState.selectedIndex * 12), 40 + (i * 60), 130, 0);
                            }
                        }
                        if (GameState.equippedItems[(GameState.selectedIndex * 6) + i] == 1) {

                            GameState.uiSprites.drawFrame(g, 69, 40 + (i * 60) + 35, 160, 0);
                        }
                    } else {
                        if ((GameState.focusLevel == 1) && (i == GameState.subIndex)) {
                            if (GameState.ownedItems[(GameState.selectedIndex * 6) + i] == 0) {

                                GameState.uiSprites.drawFrame(g, 15, 40 + (i - 3) * 60, 190, 0);
                            } else {

                                GameState.uiSprites.drawFrame(g, 17 + (i << 1) + (GameState.selectedIndex * 12), 40 + (i - 3) * 60, 190, 0);
                            }
                        }
                        if (GameState.equippedItems[(GameState.selectedIndex * 6) + i] == 1) {

                            GameState.uiSprites.drawFrame(g, 69, 40 + (i - 3) * 60 + 35, 220, 0);
                        }
                    }
                }
                GameScreens.drawStatusBar(g, 285);
                // The hint is drawn whenever isHintVisible reports it, without the guided-mode
                // test used on screen 56.
                if (GameState.isHintVisible()) {
                    GameState.drawHint(g);
                }
                GameState.dirtyMask |= 1;
                break;
            }
            // Two fixed icons 102 pixels apart and a header frame chosen by selectedIndex are
            // buffered. The text for the current selection is drawn on g every frame.
            case 65: {
                if ((GameState.redrawItems) || (GameState.redrawAll)) {
                    Graphics buffer = GameState.bufferGraphics;
                    GameState.titleFont.drawString(buffer, GameState.getText(317), 120, 13, 17);
                    GameState.menuSprites.drawFrame(buffer, 19 + GameState.selectedIndex, 0, -20, 0);
                    for (int i = 0; i < 2; i++) {

                        GameState.uiSprites.drawFrame(buffer, i + 56, 40 + i * 102 - 3, 130, 0);
                    }
                    GameState.redrawAll = false;
                    GameState.redrawItems = false;
                }

                GameState.textFont.drawString(g, GameState.getText(320 + GameState.selectedIndex), 120, 215, 3);
                GameState.dirtyMask |= 1;
                break;
            }
            // Four medals are laid out diagonally, with x rising by 50 and y falling by 18 per
            // step. Earned medals show frame 55 - i and others frame 71. The cursor frame 62 is
            // drawn 6 pixels right of and 15 pixels above the selected medal.
            case 66: {
                if ((GameState.redrawItems) || (GameState.redrawAll)) {
                    Graphics buffer = GameState.bufferGraphics;
                    GameState.titleFont.drawString(buffer, GameState.getText(320), 120, 13, 17);
                    GameState.menuSprites.drawFrame(buffer, 21, 0, -26, 0);
                    for (int i = 0; i < 4; i++) {
                        if (GameState.achievementFlags[i] == 1) {

                            GameState.uiSprites.drawFrame(buffer, 55 - i, 26 + i * 50, (161 - i * 18), 0);
                        } else {

                            GameState.uiSprites.drawFrame(buffer, 71, 26 + i * 50, (161 - i * 18), 0);
                        }
                    }
                    GameState.redrawItems = false;
                    GameState.redrawAll = false;
                }

                GameState.uiSprites.drawFrame(g, 62, 32 + GameState.selectedIndex * 50, (156 - GameState.selectedIndex * 18) - 10, 0);

                GameScreens.drawStatusBar(g, 285);
                GameState.dirtyMask |= 1;
                break;
            }
            case 67: {
                if (GameState.redrawAll) {
                    Graphics buffer = GameState.bufferGraphics;
                    GameState.titleFont.drawString(buffer, GameState.getText(321), 120, 13, 17);
                    if (GameState.scrollUpAnim == null) {
                        GameState.scrollUpAnim = new AnimationController();
                        GameState.scrollUpAnim.attach(GameState.uiSprites, 0);
                    }
                    if (GameState.scrollDownAnim == null) {
                        GameState.scrollDownAnim = new AnimationController();
                        GameState.scrollDownAnim.attach(GameState.uiSprites, 1);
                    }
                    GameState.menuSprites.drawFrame(buffer, 22, 0, -20, 0);
                    GameState.redrawAll = false;
                }
                if (GameState.redrawItems) {
                    Graphics buffer = GameState.bufferGraphics;
                    GameState.clipTo(buffer, 0, 55, 240, 210);
                    // Achievement grid of 8 rows by 3 columns, with only the first column in row
                    // 7: 22 entries mapped to achievementFlags[4 + row * 3 + column], so row 7,
                    // column 0 is index 25. Rows are 95 pixels apart with pageRow placed at y 100,
                    // and the buffer clip keeps them between y 55 and 265.
                    for (int x = 0; x < 8; x++) {
                        for (int q = 0; q < 3; q++) {
                            if ((x != 7) || (q <= 0)) {

                                int y = 100 + ((x - GameState.pageRow) * 95);
                                // redrawHeader repaints the header frame at most once per pass and
                                // is cleared immediately.
                                if (GameState.redrawHeader) {
                                    GameState.redrawHeader = false;

                                    GameState.menuSprites.drawFrame(buffer, 22, 0, -20, 0);
                                }

                                // Earned entries use frame 58; the rest use frame 70.
                                int iconIdx = GameState.achievementFlags[4 + (x * 3) + q] == 0 ? 70 : 58;
                                GameState.uiSprites.drawFrame(buffer, iconIdx, 28 + q * 65, y, 0);
                            }
                        }
                    }
                    GameState.redrawItems = false;
                }


                // The cursor and caption stay on the row at y 100. The cursor is at y 82 above the
                // selected column, and the caption, text 399 + pageRow * 3 + selectedIndex, is at
                // y 70.
                GameState.uiSprites.drawFrame(g, 62, 45 + (GameState.selectedIndex * 65), (100 + ((GameState.pageRow - GameState.pageRow) * 95)) - 18, 0);

                GameState.textFont.drawString(g, GameState.getText(399 + (GameState.pageRow * 3) + GameState.selectedIndex), 120, (100 + ((GameState.pageRow - GameState.pageRow) * 95)) - 30, 3);

                GameState.clipTo(g, 0, 0, 240, 320);
                // Scroll arrows show only when rows exist above or below, since pageRow runs from
                // 0 to 7.
                if (GameState.pageRow > 0) {

                    GameState.scrollUpAnim.setOffset(114, 36);
                    GameState.scrollUpAnim.tick();
                    GameState.scrollUpAnim.applyFlags();
                }

                if (GameState.pageRow < 7) {

                    GameState.scrollDownAnim.setOffset(114, 262);
                    GameState.scrollDownAnim.tick();
                    GameState.scrollDownAnim.applyFlags();
                }

                if (GameState.pageRow > 4) {
                    GameState.redrawHeader = true;
                }
                GameScreens.drawStatusBar(g, 285);
                GameState.dirtyMask |= 1;
                break;
            }
            // Full-screen message. The background, a filled band from y 80 to 240, and text 334
            // wrapped to 236 pixels and centered at y 170 are buffered once. Text 169 near the
            // bottom shows for 3 of every 6 ticks.
            case 68: {
                if (GameState.redrawAll) {
                    Graphics buffer = GameState.bufferGraphics;
                    ScreenRenderer.drawBackground(buffer, 0, 0, 240, 320);
                    buffer.setClip(0, 0, 240, 320);
                    buffer.setColor(0x68E8);

                    buffer.fillRect(0, 80, 240, 160);
                    String message = GameState.getText(334);
                    short[] lines = GameState.textFont.wrapText(message, 236, 0);
                    GameState.textFont.setPalette(0);
                    GameState.textFont.drawWrapped(buffer, message, lines, 120, 170, 0, -1, 3);
                    GameState.redrawAll = false;
                }
                g.drawImage(GameState.bufferImage, 0, 0, 0);

                if ((GameState.getTick() % 6) < 3) {
                    GameState.textFont.setPalette(0);

                    String text = GameState.getText(169);
                    GameState.textFont.wrapText(text, 230, 0);
                    GameState.textFont.drawWrapped(g, text, Font.lastWrap, 120, 315, 0, -1, 33);
                }
                GameState.dirtyMask = -1;
                break;
            }
        }
        // Soft keys go into the buffer when bit 2 is set or a game is running. They are skipped
        // during transition 9999 on screen -1, on screen 68, and while the guided hint shows on
        // screen 56. They appear when the buffer is next copied.
        if ((((GameState.dirtyMask & (1 << 2)) != 0) || GameState.gameInProgress)
                && ((GameState.screenId != -1)
                || ((GameState.screenId == -1) && (GameState.transitionState != 9999)))
                && (GameState.screenId != 68)
                && ((!GameState.guidedMode) || (!GameState.isHintVisible()) || (GameState.screenId != 56))) {
            GameState.drawSoftKeys(GameState.bufferGraphics);

            GameState.clipTo(GameState.bufferGraphics, 0, 0, 240, 320);
        }
    }

    /**
     * Paints background frame 3 at the origin; drawScreen uses it to rebuild screen 6's buffer.
     */
    static void drawOverlay(Graphics g) {
        GameState.frameSprites.drawFrameEx(g, 3, 0, 0, 0, 0, 0);
    }

    /**
     * Draws a frame centered on (x, y) by subtracting half its width and height; a 20 by 30 frame
     * at (90, 140) is drawn from (80, 125). Frames 5 and 7 of iconSprites animate: for 6 of every
     * 12 ticks, the following frame is drawn one pixel right and one pixel down.
     */
    private static void drawCenteredSprite(Graphics g, Font font, int index, int x, int y) {
        int frameIndex = index;
        int drawX = x;
        int drawY = y;

        if (((frameIndex == 7) || (frameIndex == 5)) && (font == GameState.iconSprites)) {
            if ((GameState.getTick() % 12) < 6) {
                frameIndex++;
                drawX++;
                drawY++;
            }
        }

        font.drawFrameEx(g, frameIndex, drawX - (font.frameWidth(frameIndex) >> 1), drawY - (font.frameHeight(frameIndex) >> 1), 0, 0, 0);
    }

    /**
     * Gauge. Frame 0 is the empty bar. The fill frame, type + 11, is clipped to value percent of
     * the inner width, starting 1 pixel in; a value of 50 with a 62-pixel frame fills 30 pixels.
     * The full clip is restored afterwards.
     */
    private static void drawGauge(Graphics g, int type, int value, int x, int y) {


        int innerWidth = GameState.iconSprites.frameWidth(0) - 2;
        int innerHeight = GameState.iconSprites.frameHeight(0) - 2;


        GameState.iconSprites.drawFrameEx(g, 0, x, y, 0, 0, 0);


        g.setClip(x + 1, y, (value * innerWidth) / 100, innerHeight);
        GameState.iconSprites.drawFrameEx(g, type + 11, x, y, 0, 0, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Four stat gauges with labels, computed from a loadout. With showFull set, the loadout comes
     * from getLoadout with 2. On screen 51 it comes from getLoadout with 0. Otherwise it is
     * baseLoadout plus loadoutBonus. Gauges are drawn on g at x 140, 18 pixels apart.
     */
    private static void drawStatPanel(Graphics g, int leftX, int topY, boolean showFull) {
        // Screens 63 and 68 use the chosen character and other screens the selected entry.
        // getLoadout receives the number plus one, so entry 0 is passed as 1.
        int option = GameState.selectedIndex;
        if ((GameState.screenId == 63) || (GameState.screenId == 68)) {
            option = GameState.selectedCharacter;
        }



        int loadoutMask;
        if (showFull) {
            loadoutMask = GameState.getLoadout(option + 1, 2);
        } else {
            if (GameState.screenId == 51) {
                loadoutMask = GameState.getLoadout(option + 1, 0);
            } else {
                loadoutMask = GameState.baseLoadout + GameState.loadoutBonus;
            }
        }
        GameState.textFont.setPalette(0);

        // Clearing redrawAll here ends the full redraw. Both callers test the flag for their own
        // buffered parts before calling this method.
        if (GameState.redrawAll) {
            Graphics buffer = GameState.bufferGraphics;
            GameState.textFont.drawString(buffer, GameState.getText(191), 35, topY - 10, 20);
            GameState.textFont.drawString(buffer, GameState.getText(192), 35, topY + 8, 20);
            GameState.textFont.drawString(buffer, GameState.getText(193), 35, topY + 26, 20);
            GameState.textFont.drawString(buffer, GameState.getText(194), 35, topY + 44, 20);
            GameState.redrawAll = false;
        }

        // a zero stat is still shown as a partly filled gauge
        int power = GameState.toPercent(GameState.getPowerStat(loadoutMask));
        drawGauge(g, 0, (power == 0) ? 20 : power, 140, topY - 10);


        int control = GameState.toPercent(GameState.getControlStat(loadoutMask));
        drawGauge(g, 1, (control == 0) ? 20 : control, 140, topY + 8);


        int accuracy = GameState.toPercent(GameState.getAccuracyStat(loadoutMask));
        drawGauge(g, 2, (accuracy == 0) ? 20 : accuracy, 140, topY + 26);


        int spin = GameState.toPercent(GameState.getSpinStat(loadoutMask));
        drawGauge(g, 3, (spin == 0) ? 20 : spin, 140, topY + 44);
    }

    /**
     * Character selection summary: the name at y 90, two characters side by side, an animated
     * marker over the selected one, its stat gauges, and two trait badges. Static parts are
     * buffered on a full redraw, and interactive is passed on as showFull.
     */
    private static void drawSummaryScreen(Graphics g, boolean interactive) {
        GameState.textFont.drawString(g, GameState.getText(21 + GameState.selectedIndex), 120, (60 + -(0)) + 30, 3);

        if (GameState.redrawAll) {
            Graphics tempGraphics = GameState.bufferGraphics;
            GameState.titleFont.drawString(tempGraphics, GameState.getText(350), 120, 13, 17);
            GameState.fillPanel(tempGraphics, 0, 80, 240, 200);
            for (int i = 0; i < 2; i++) {
                // A locked character uses the frame two higher, so locked character 1 shows frame
                // 3.
                if (GameState.characterUnlocks[i] == 1) {
                    drawCenteredSprite(tempGraphics, GameState.characterSprites, i + 0, 90 + (i * 60), 140);
                } else {
                    drawCenteredSprite(tempGraphics, GameState.characterSprites, (i + 0) + 2, 90 + (i * 60), 140);
                }
            }
            g.drawImage(GameState.bufferImage, 0, 0, 0);
        }


        // Icon frame 5 animates through drawCenteredSprite over the selected character, at x 90 or
        // 150.
        drawCenteredSprite(g, GameState.iconSprites, 5, 90 + (GameState.selectedIndex * 60), 140);


        drawStatPanel(g, 35, 190, interactive);


        int y = 252;
        int w = GameState.spriteSets[9].frameWidth(13);
        int h = GameState.spriteSets[9].frameHeight(13);
        // The two badges are centered in the left and right halves of the 240-pixel width. An
        // 80-pixel badge gives button1X and button2X both 20, with the right badge at 140. Trait
        // texts start 25 pixels into each badge, at its vertical middle.
        int button1X = (120 - w) / 2;
        int button2X = 120 - button1X - w;


        if (GameState.redrawItems) {
            GameState.spriteSets[9].drawFrame(GameState.bufferGraphics, 13, button2X, y, 0);
        }
        // Trait text ids are 310 plus the trait numbers stored for the selected character.
        GameState.smallFont.drawString(g, GameState.getText(310 + GameState.primaryTraits[GameState.selectedIndex]), button2X + 25, y + (h / 2), 6);


        int r2x = button1X + 120;

        if (GameState.redrawItems) {
            GameState.spriteSets[9].drawFrame(GameState.bufferGraphics, 14, r2x, y, 0);
        }
        GameState.smallFont.drawString(g, GameState.getText(310 + GameState.secondaryTraits[GameState.selectedIndex]), r2x + 25, y + (h / 2), 6);

        // redrawItems is cleared after both badge frames have had their chance to be buffered.
        GameState.redrawItems = false;
    }

}
