import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu screens of game state 11 and the hole-loading screen of state 3. GameState.updateFrame
 * reads the keys and calls in here; GameLogic.setScreen fills each screen's entries (entryFlags),
 * title and panel size before the screen is shown.
 */
final class MenuScreen {
    /**
     * First row shown by the main menu (at most 7 rows) and the pause menu (at most 5 rows).
     */
    private static int listTop;
    /**
     * Highlight that listTop was last fitted to; -1 fits it again.
     */
    private static int listIndex = -1;
    /**
     * Menu whose backdrop was last drawn into the back buffer.
     */
    private static int paintedMode = -2;
    /**
     * Menu whose touch rects are in GameState.buttons, and those rects.
     */
    private static int rectMode = -2;
    private static Vector rects = new Vector();

    static void moveUp() {
        // Wraps from the first entry to the last.
        if (--GameState.hintLevel < 0) {
            GameState.hintLevel = GameState.entryCount - 1;
        }
    }

    static void moveDown() {
        if (++GameState.hintLevel >= GameState.entryCount) {
            GameState.hintLevel = 0;
        }
    }

    static void focusItem(int index) {
        GameState.hintLevel = index;
    }

    /**
     * Steps the value of the highlighted row of the options list by delta, wrapping inside its
     * range, and applies the values: value 66 in row 0 is sound on, 53 in row 1 the second
     * option on, and 63 up in row 2 the level. A delta of 0 only applies them.
     */
    static void scroll(int delta) {
        int[] values = GameState.menuState;
        int[][] range = GameState.titleFramePairs;
        int i = GameState.hintLevel;
        // -1 marks a row without a value; a list without a highlight has none either.
        if (i < 0 || values[i] == -1) {
            return;
        }
        GameState.focusBits |= 1 << 4 + i;
        values[i] += delta;
        if (values[i] > range[i][1]) {
            values[i] = range[i][0];
        }
        if (values[i] < range[i][0]) {
            values[i] = range[i][1];
        }
        GameState.soundEnabled = values[0] == 66;
        GameState.listChanged = true;
        if (!GameState.soundEnabled) {
            MusicPlayer.stopTrack();
        } else if (GameState.subMode == 18) {
            // Outside a round the menu music starts again; in a round only the select sound plays.
            if (!GameState.ended) {
                GameState.loadRequested = true;
            } else {
                GameState.pressKey(7);
            }
        }
        if (values[1] >= 0) {
            GameState.optionEnabled = values[1] == 53;
        }
        if (values[2] >= 63) {
            GameState.slotIndex = values[2] - 63;
        }
    }

    /**
     * Runs a pause menu item: 47 resumes the round, 48, 50 and 51 ask to confirm leaving it,
     * restarting it or quitting, and 49 opens the options.
     */
    static void openMenu(int command) {
        switch (command) {
            case 51:
                GameLogic.setMode(0);
                break;
            case 48:
                GameLogic.setMode(1);
                break;
            case 50:
                GameLogic.setMode(2);
                break;
            case 49:
                GameLogic.setScreen(18, false);
                break;
            case 47:
                // The pause menu was pushed over the menu the round started from; that entry is
                // dropped so the stack is as it was before the pause.
                if (GameState.ended) {
                    GameState.inActionA = true;
                    GameLogic.popState();
                    GameState.inActionA = false;
                    GameState.ended = false;
                }
                clearRects();
                GameState.changeState(4);
                GameState.popTransition();
                GameState.sceneChanged = true;
                // The pause menu's stop took the game buttons out and the HUD still shows its title.
                GameState.addGameButtons();
                GameState.hudDrawn = false;
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the confirm screen (subMode 7) opened by GameLogic.setMode; menuVariant says what is
     * confirmed and entry 0 is yes.
     */
    static void confirm() {
        if (GameState.hintLevel == 0) {
            switch (GameState.menuVariant) {
                case 0:
                    GameState.quitRequested = true;
                    break;
                case 1:
                    // Back to the main menu; the menus under the pause menu are dropped.
                    GameLogic.clearStack();
                    GameState.loadRequested = true;
                    GameLogic.setScreen(16, true);
                    return;
                case 2:
                    // The round starts again from its first hole with an even card, over the screen
                    // it was started from (as resume does).
                    GameState.inActionA = true;
                    GameLogic.popState();
                    GameLogic.popState();
                    GameState.inActionA = false;
                    GameLogic.resetArrays();
                    // Quick play (mode 0) has no saved round to load: its holes are marked unplayed
                    // again and the first one loads, as the results load the next.
                    if (GameState.gameMode == 0) {
                        for (int i = 0; i < GameState.playerCount; i++) {
                            GameLogic.setSlotFlag(i, GameState.slotBytes[i], false);
                        }
                        GameLogic.selectFirstHole();
                        GameState.changeState(3);
                        return;
                    }
                    GameLogic.loadStage(GameState.currentLevel, GameState.currentSlot, false);
                    return;
                case 3:
                    // Deletes the progress of both modes: no saved game is left to continue.
                    for (int m = 0; m < 2; m++) {
                        GameState.slotUsed[m] = 1;
                        GameState.allowFlags[m] = 0;
                        for (int i = 0; i < GameState.saveSlots[m].length; i++) {
                            GameState.saveSlots[m][i] = 0;
                        }
                    }
                    // The last statistic is kept.
                    for (int i = 0; i < GameState.stats.length - 1; i++) {
                        GameState.stats[i] = 0;
                    }
                    // The next tour guides the player through the shop again.
                    GameState.altFlowFlag = true;
                    reload(false);
                    GameRenderer.persistState(true);
                    GameLogic.popState();
                    return;
                case 4:
                    GameLogic.loadStage(-1, -1, true);
                    GameState.changeState(3);
                    return;
                case 5: {
                    // Buys item selectedCol of category hintLevel and equips it.
                    GameLogic.popState();
                    GameState.goldBalance -= GameState.itemPrice(GameState.selectedCol);
                    GameState.stats[6] = GameState.goldBalance;
                    GameState.ownedItems[GameState.hintLevel * 6 + GameState.selectedCol] = 1;
                    equip();
                    for (int i = 0; i < 18; i++) {
                        if (GameState.gameMode == 2) {
                            GameState.saveSlots[1][42 + i] = GameState.ownedItems[i];
                        }
                        GameState.saveSlots[1][60 + i] = GameState.equippedItems[i];
                    }
                    GameRenderer.persistState(true);
                    String text = GameState.describeCode(364 + GameState.hintLevel * 12 + (GameState.selectedCol << 1));
                    // While the shop guide runs, the message also gives the next hint and stays
                    // until it is dismissed.
                    if (GameState.altFlowFlag) {
                        GameState.setLabel(text + "\n" + GameState.describeCode(335), null, 0, 160, 3, false, Integer.MAX_VALUE);
                    } else {
                        GameState.setLabel(text, null, 0, 160, 3, true, 40);
                    }
                    return;
                }
                case 6:
                    GameLogic.popState();
                    equip();
                    for (int i = 0; i < 18; i++) {
                        if (GameState.gameMode == 2) {
                            GameState.saveSlots[1][60 + i] = GameState.equippedItems[i];
                        }
                    }
                    break;
                default:
                    return;
            }
            GameRenderer.persistState(true);
        } else {
            switch (GameState.menuVariant) {
                case 5:
                    // Declining a purchase returns to the items of the category.
                    GameState.shopItemCount = 1;
                    break;
                case 4:
                    GameLogic.setScreen(52, true);
                    return;
                default:
                    break;
            }
            GameState.inActionA = true;
            GameLogic.popState();
            GameState.inActionA = false;
        }
    }

    /**
     * Equips item selectedCol of category hintLevel, the only equipped item of its category, and
     * updates the golfer's rating.
     */
    private static void equip() {
        for (int i = 0; i < 6; i++) {
            GameState.equippedItems[GameState.hintLevel * 6 + i] = (byte) (i == GameState.selectedCol ? 1 : 0);
        }
        GameLogic.updateRating();
        GameState.cellFlags[0] = GameState.recordValue;
        GameState.focusBits = -1;
    }

    /**
     * Closes the sound prompt: the panel shuts and the entry labels are dropped.
     */
    static void applySettings() {
        for (int i = 0; i < 17; i++) {
            GameState.textLines[i] = null;
        }
        GameState.menuOpened = true;
    }

    /**
     * Marks the menu panel closed at once and removes the menu's touch rects.
     */
    static void closeDialog() {
        GameState.menuHeight = -1;
        GameState.menuWidth = 0;
        GameState.menuOffsetX = -1;
        GameState.menuOffsetY = 0;
        clearRects();
    }

    /**
     * Runs the highlighted main menu item. Locked and disabled items do nothing.
     */
    static void closeList() {
        int i = GameState.hintLevel;
        if (GameState.isDisabled(i) || GameState.isSelected(i)) {
            return;
        }
        switch (GameState.entryValue(i)) {
            case 12:
                // Mode 1 skips the continue prompt when it has no saved game.
                if (GameState.slotUsed[0] == 1) {
                    GameLogic.setScreen(54, false);
                    GameState.setCommand(1, true);
                    GameState.hintLevel = 0;
                } else {
                    GameState.gameMode = 1;
                    GameLogic.setScreen(57, false);
                }
                break;
            case 11:
                if (GameState.slotUsed[1] == 1) {
                    GameLogic.setScreen(51, false);
                    GameState.setCommand(1, true);
                } else {
                    GameState.gameMode = 2;
                    GameLogic.setScreen(57, false);
                }
                break;
            case 10:
                GameLogic.pushState();
                GameLogic.setScreen(54, false);
                GameState.setCommand(1, true);
                break;
            case 13:
                MusicPlayer.stopTrack();
                closeDialog();
                GameState.gameStarted = true;
                GameRenderer.persistState(true);
                Dialogue.show(GameState.describeCode(70), 0);
                GameState.changeState(13);
                break;
            case 14:
                MusicPlayer.stopTrack();
                closeDialog();
                GameState.changeState(14);
                break;
            case 15:
                GameLogic.setScreen(18, false);
                break;
            case 16:
                GameLogic.setMode(0);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the live game data to that of a new game: no items, and for gameMode 2 no progress and
     * no gold. False resets all of it (before a saved game is read over it); true is a new game of
     * gameMode, whose saved round (quick play, mode 0, has none) can then no longer be continued.
     */
    static void reload(boolean newGame) {
        // Progress and gold belong to gameMode 2, so a new game of mode 0 or 1 keeps them.
        if (!newGame || GameState.gameMode == 2) {
            for (int i = 0; i < GameState.progress.length; i++) {
                GameState.progress[i] = 0;
            }
            GameState.goldBalance = 0;
            GameState.stats[6] = 0;
        }
        for (int i = 0; i < 18; i++) {
            GameState.ownedItems[i] = 0;
            GameState.equippedItems[i] = 0;
        }
        GameState.currentLevel = 0;
        GameState.currentSlot = 0;
        GameState.slotIndex = 0;
        GameState.currentRound = 0;
        GameLogic.resetArrays();
        if (newGame && GameState.gameMode > 0) {
            GameState.allowFlags[GameState.gameMode - 1] = 0;
        }
    }

    /**
     * Leaves the results of a round: saves, and goes back to the menu under the results. With
     * restart the menu music starts again if sound is on.
     */
    static void setBusy(boolean restart) {
        if (restart && GameState.soundEnabled) {
            GameState.loadRequested = true;
        }
        GameRenderer.persistState(true);
        GameLogic.stackTop = 1;
        if (!restart) {
            GameState.inActionA = true;
        }
        GameLogic.popState();
        GameState.inActionA = false;
        // The menu brought back may have fewer entries than the old highlight.
        if (GameState.hintLevel >= GameState.entryCount) {
            GameState.hintLevel = 0;
        }
    }

    /**
     * Keys and taps of the shop (subMode 56) and equipment (64) pages. With shopItemCount 0 left
     * and right choose one of 3 categories, otherwise one of its 6 items; confirm first enters the
     * items, then buys (56) or equips (64); back leaves the items, then the page.
     */
    static void updateShop() {
        // While the shop guide shows its hint, the items cannot be changed.
        boolean guide = GameState.altFlowFlag && GameState.isTransitioning() && GameState.subMode == 56;
        // A tap picks a category (rect types 10 + c) or one of its items (20 + i).
        if ((GameState.paused2 || GameState.pointerDragging) && GameState.activeDialog != null && !guide) {
            if (GameState.activeDialog.type < 20) {
                GameState.hintLevel = GameState.activeDialog.type - 10;
                GameState.shopItemCount = 0;
            } else {
                GameState.selectedCol = GameState.activeDialog.type - 20;
                GameState.shopItemCount = 1;
            }
            GameState.paused2 = false;
        }
        if (GameState.keyPrev) {
            if (GameState.shopItemCount == 0) {
                GameState.hintLevel--;
            } else {
                if (guide) {
                    return;
                }
                GameState.selectedCol--;
                GameState.idleTicks = 0;
            }
            if (GameState.hintLevel < 0) {
                GameState.hintLevel = 2;
            }
            if (GameState.selectedCol < 0) {
                GameState.selectedCol = 5;
            }
            GameState.pressKey(-1);
        } else if (GameState.isActive) {
            if (GameState.shopItemCount == 0) {
                GameState.hintLevel++;
            } else {
                if (guide) {
                    return;
                }
                GameState.selectedCol++;
                GameState.idleTicks = 0;
            }
            if (GameState.hintLevel > 2) {
                GameState.hintLevel = 0;
            }
            if (GameState.selectedCol > 5) {
                GameState.selectedCol = 0;
            }
            GameState.pressKey(-1);
        }

        if (GameState.jumpHeld || GameState.actionPressed && GameState.cancelPressed) {
            GameState.listChanged = true;
            if (GameState.leftSoftKey != -1) {
                GameState.pressKey(7);
            }
            // Key 5 on the guide's hint ends the guide and moves on to the equipment page.
            if (guide && GameState.isKeyFresh(5)) {
                GameState.resetTransition();
                GameState.shopItemCount = 0;
                GameState.altFlowFlag = false;
                GameRenderer.persistState(true);
                GameLogic.setScreen(64, true);
                return;
            }
            if (GameState.shopItemCount == 0) {
                GameState.shopItemCount = 1;
            } else if (GameState.shopItemCount == 1) {
                int item = GameState.hintLevel * 6 + GameState.selectedCol;
                if (GameState.subMode == 56) {
                    // Item 0 can be bought when not owned; a later item also needs its progress
                    // entry, progress[category + (item - 1) * 3].
                    if (GameState.itemPrice(GameState.selectedCol) <= GameState.goldBalance
                            && GameState.ownedItems[item] == 0
                            && (GameState.selectedCol == 0 || GameState.progress[GameState.hintLevel + (GameState.selectedCol - 1) * 3] == 1)) {
                        GameLogic.setMode(5);
                    }
                } else if (GameState.ownedItems[item] == 1 && GameState.equippedItems[item] == 0) {
                    equip();
                    for (int i = 0; i < 18; i++) {
                        if (GameState.gameMode == 2) {
                            GameState.saveSlots[1][60 + i] = GameState.equippedItems[i];
                        }
                    }
                    GameRenderer.persistState(true);
                    GameState.setLabel(GameState.describeCode(364 + GameState.hintLevel * 12 + (GameState.selectedCol << 1)), null, 0, 160, 3, true, 40);
                }
            }
        } else if (GameState.isKeyFresh(19) || GameState.actionPressed && GameState.fireHeld2) {
            if (guide) {
                return;
            }
            if (GameState.shopItemCount == 1) {
                GameState.shopItemCount = 0;
            } else {
                if (GameState.altFlowFlag) {
                    GameState.altFlowFlag = false;
                    GameRenderer.persistState(true);
                }
                // Back on the round hub, with its play button highlighted.
                GameLogic.setScreen(63, true);
                GameState.menuFlag = 1;
                GameState.hintLevel = 3;
            }
            GameState.pressKey(9);
        }
    }

    /**
     * Keeps the highlight of the main menu (7 rows shown) and the pause menu (5 rows) inside the
     * shown rows; with no highlight the rows start at the top.
     */
    static void updateScroll() {
        int visible;
        if (GameState.subMode == 16) {
            visible = 7;
        } else if (GameState.subMode == 6) {
            visible = 5;
        } else {
            return;
        }
        if (GameState.hintLevel != listIndex) {
            if (GameState.hintLevel < 0) {
                listTop = 0;
            } else if (listIndex < 0 || GameState.hintLevel >= listTop + visible || GameState.hintLevel < listTop) {
                if (GameState.hintLevel > listIndex) {
                    listTop = GameState.hintLevel - visible + 1;
                } else {
                    listTop = GameState.hintLevel;
                    if (listTop > GameState.entryCount - visible) {
                        listTop = GameState.entryCount - visible;
                    }
                }
                // A list shorter than the window starts at its first row.
                if (listTop < 0) {
                    listTop = 0;
                }
            }
            listIndex = GameState.hintLevel;
        }
    }

    /**
     * Plays the move sound once whenever the highlight of a list changes.
     */
    static void updateHighlight() {
        int mode = GameState.subMode;
        if (mode == 16 || mode == 6 || mode == 18 || mode == 57 || mode == 7 || mode == 56) {
            if (GameState.hintLevel != GameState.lastSelected) {
                GameState.lastSelected = GameState.hintLevel;
                GameState.pressKey(-1);
            }
        }
    }

    /**
     * Advances the message box of setLabel and the menu panel: an open panel takes its full
     * height at once, a closing one (menuOpened) ends at height -1, which subMode -1 waits for.
     */
    static void updateTimers() {
        GameState.updateTransition();
        if (GameState.menuHeight == -1) {
            return;
        }
        if (!GameState.menuOpened) {
            GameState.menuWidth = 240;
            GameState.menuHeight = (GameState.menuCenterY - GameState.menuTop) * 2;
        } else {
            GameState.menuWidth = 0;
            GameState.menuHeight = -1;
        }
        if (GameState.menuHeight != GameState.menuOffsetX || GameState.menuWidth != GameState.menuOffsetY) {
            GameState.focusBits |= 4091;
            GameState.menuOffsetY = GameState.menuWidth;
            GameState.menuOffsetX = GameState.menuHeight;
        }
    }

    /**
     * Loading screen of a hole: the text and a bar that fills over the 73 load steps counted by
     * exitCode.
     */
    static void paintIntro(Graphics g) {
        GameState.setClipRect(g, 0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        String text = GameState.describeCode(70);
        for (int i = GameState.exitCode / 6 % 4; i > 0; i--) {
            text += ".";
        }
        GameState.fontText.setColor(0);
        GameState.fontText.drawText(g, text, 120, 150, 17);
        int step = GameState.exitCode < 73 ? GameState.exitCode : 73;
        g.setColor(0xFFFFFF);
        g.drawRect(40, 180, 160, 6);
        g.fillRect(40, 180, 160 * step / 73, 6);
    }

    /**
     * Shows the back buffer: the main menu and the sound prompt keep what GameLogic.setScreen drew
     * there, every other menu gets the menu backdrop.
     */
    static void paintBackground(Graphics g) {
        GameState.setClipRect(g, 0, 0, 240, 320);
        // The sound prompt closing into state 12 leaves the last frame on screen.
        if (GameState.subMode == -1 && GameState.pendingMenu == 9999) {
            return;
        }
        int mode = GameState.subMode;
        if (mode != paintedMode) {
            paintedMode = mode;
            if (mode != 16 && mode != 8 && mode != -1) {
                drawBackdrop(GameState.backGraphics);
            }
        }
        g.drawImage(GameState.backBuffer, 0, 0, 0);
    }

    /**
     * Draws the menu backdrop, frame 3 of the menu sprite, over the whole screen.
     */
    static void drawBackdrop(Graphics g) {
        GameState.battleScreen.drawFrame(g, 3, 0, 0, 0, 0, 0);
    }

    /**
     * Draws the current menu over the background: its title and entries with the highlight, then
     * the message box of setLabel and the soft keys. The first paint of a menu also puts touch
     * rects on its entries, whose types are what GameState's menu code reads from activeDialog.
     */
    static void paintMenu(Graphics g) {
        GameState.setClipRect(g, 0, 0, 240, 320);
        int mode = GameState.subMode;
        // Rects are put in again on a new menu, or when the last one (a soft key's, which setOptions
        // takes out on new keys) has left GameState.buttons.
        boolean register = mode != rectMode || rects.size() > 0 && !GameState.buttons.contains(rects.lastElement());
        if (register) {
            clearRects();
            rectMode = mode;
        }
        TextRenderer font = GameState.fontText;
        switch (mode) {
            case -1:
                break;
            case 13:
                // The results: the holes of a quick game, the tour's standings, or the challenge's
                // scorecard.
                if (GameState.gameMode == 0) {
                    GameState.drawScores(g);
                } else if (GameState.gameMode == 2) {
                    GameState.drawDetails(g);
                } else {
                    GameRenderer.paintInfo(g);
                }
                break;
            case 16: {
                // Up to 7 rows centred as if there were 5. scrollOffset starts at -240 and grows
                // by 80 a frame, so the rows slide in from the left one after the other.
                int visible = GameState.entryCount > 7 ? 7 : GameState.entryCount;
                int y = 60 + (5 - visible) * 28 / 2;
                int shown = 0;
                for (int k = listTop; k < listTop + visible; k++) {
                    int row = k % GameState.entryCount;
                    if (GameState.isDisabled(row)) {
                        continue;
                    }
                    int slide = GameState.scrollOffset - 80 * shown;
                    button(g, 40 + (slide < 0 ? slide : 0), y, 160, 24, GameState.describeCode(GameState.entryValue(row)), row == GameState.hintLevel, GameState.isSelected(row));
                    if (register) {
                        addRect(40, y, 160, 24, row);
                    }
                    shown++;
                    y += 28;
                }
                GameLogic.drawTicker(g, 285);
                break;
            }
            case 51:
            case 54:
                // The two golfers; a locked one (bufferC 0) cannot be chosen.
                for (int i = 0; i < 2; i++) {
                    button(g, 20 + i * 110, 140, 90, 40, GameState.describeCode(GameState.entryValue(i)), i == GameState.hintLevel, GameState.bufferC[i] != 1);
                    if (register) {
                        addRect(20 + i * 110, 140, 90, 40, i);
                    }
                }
                break;
            case 52:
            case 55: {
                title(g, GameState.describeCode(352));
                // Course (arrows 2 and 1 step back and on), level (types 10 + x) and round (20 + x).
                String course = GameState.describeCode(25 + GameState.groupBase[GameState.currentLevel]);
                button(g, 20, 70, 200, 30, "< " + course + " >", false, false);
                if (register) {
                    addRect(0, 60, 120, 50, 2);
                    addRect(120, 60, 120, 50, 1);
                }
                font.setColor(0);
                font.drawText(g, GameState.describeCode(58), 120, 125, 3);
                for (int x = 0; x < 3; x++) {
                    button(g, 10 + x * 75, 140, 70, 26, GameState.describeCode(63 + x), x == GameState.slotIndex,
                            GameState.bonusFlags2[GameState.currentLevel * 3 + x] == 0);
                    if (register) {
                        addRect(10 + x * 75, 140, 70, 26, 10 + x);
                    }
                }
                font.setColor(0);
                font.drawText(g, GameState.describeCode(341), 120, 190, 3);
                for (int x = 0; x < 4; x++) {
                    button(g, 14 + x * 54, 205, 48, 26, "" + (x + 1), x == GameState.currentRound, false);
                    if (register) {
                        addRect(14 + x * 54, 205, 48, 26, 20 + x);
                    }
                }
                break;
            }
            case 56:
            case 64: {
                title(g, GameState.describeCode(mode == 56 ? 315 : 316));
                if (mode == 56) {
                    font.setColor(0);
                    font.drawText(g, GameState.describeCode(328) + " " + GameState.formatThousands(GameState.goldBalance), 120, 55, 3);
                }
                // The three categories, then the six items of the highlighted one: owned items
                // are framed, the equipped one is marked, and the shop shows the prices.
                for (int c = 0; c < 3; c++) {
                    button(g, 20 + c * 70, 75, 60, 26, "" + (c + 1), c == GameState.hintLevel, false);
                    if (register) {
                        addRect(20 + c * 70, 75, 60, 26, 10 + c);
                    }
                }
                for (int i = 0; i < 6; i++) {
                    int x = 15 + i % 3 * 72;
                    int y = 120 + i / 3 * 70;
                    int item = GameState.hintLevel * 6 + i;
                    String label = mode == 56 ? GameState.formatThousands(GameState.itemPrice(i)) : "" + (i + 1);
                    button(g, x, y, 66, 56, label, GameState.shopItemCount == 1 && i == GameState.selectedCol, GameState.ownedItems[item] == 0);
                    if (register) {
                        addRect(x, y, 66, 56, 20 + i);
                    }
                    if (GameState.equippedItems[item] == 1) {
                        g.setColor(0xFFFFFF);
                        g.drawRect(x + 2, y + 2, 61, 51);
                    }
                }
                GameLogic.drawTicker(g, 285);
                break;
            }
            case 60:
                GameRenderer.paintDialog(g);
                break;
            case 61: {
                title(g, GameState.titleText);
                int pages = GameState.listLength;
                int page = GameState.listOffset < 0 ? pages + GameState.listOffset : GameState.listOffset;
                int perPage = GameState.aboutLinesPerPage;
                int first = page * perPage;
                int count = GameState.aboutLines[0] - first;
                if (count > perPage) {
                    count = perPage;
                }
                font.setColor(0);
                font.drawText(g, (page + 1) + "/" + pages, 120, 44, 3);
                if (count > 0) {
                    font.drawText(g, GameState.aboutText, GameState.aboutLines, 4, 60, first, count, Graphics.TOP | Graphics.LEFT);
                }
                if (register) {
                    addRect(0, 30, 120, 30, 1);
                    addRect(120, 30, 120, 30, 2);
                }
                break;
            }
            case 62: {
                title(g, GameState.titleText);
                int[] labels = {226, 227, 228, 229, 230, 232};
                int[] stats = {0, 1, 2, 3, 4, 6};
                font.setColor(0);
                for (int i = 0; i < 6; i++) {
                    font.drawText(g, GameState.describeCode(labels[i]), 14, 85 + i * 30, Graphics.LEFT | Graphics.VCENTER);
                    font.drawText(g, GameState.formatThousands(GameState.stats[stats[i]]), 224, 85 + i * 30, Graphics.RIGHT | Graphics.VCENTER);
                }
                break;
            }
            case 63: {
                // The round hub: shop and equipment need gameMode 2, development and play are
                // always there.
                if (GameState.gameMode == 2) {
                    title(g, GameState.describeCode(351));
                    font.setColor(0);
                    font.drawText(g, GameState.describeCode(328) + " " + GameState.formatThousands(GameState.goldBalance), 120, 120, 3);
                }
                font.setColor(0);
                font.drawText(g, GameState.describeCode(21 + GameState.chosenIndex), 120, 80, 3);
                for (int i = 0; i < 4; i++) {
                    boolean off = GameState.gameMode != 2 && i < 2;
                    button(g, 4 + i * 59, 210, 55, 30, "" + (i + 1), i == GameState.hintLevel, off);
                    if (register && !off) {
                        addRect(4 + i * 59, 210, 55, 30, i);
                    }
                }
                font.setColor(0);
                font.drawText(g, GameState.describeCode(315 + GameState.hintLevel), 120, 260, 3);
                break;
            }
            case 65:
                title(g, GameState.describeCode(317));
                for (int i = 0; i < 2; i++) {
                    button(g, 20 + i * 110, 130, 90, 50, "" + (i + 1), i == GameState.hintLevel, false);
                    if (register) {
                        addRect(20 + i * 110, 130, 90, 50, i);
                    }
                }
                font.setColor(0);
                font.drawText(g, GameState.describeCode(320 + GameState.hintLevel), 120, 215, 3);
                break;
            case 66:
                title(g, GameState.describeCode(320));
                for (int i = 0; i < 4; i++) {
                    button(g, 8 + i * 57, 130, 52, 52, "" + (i + 1), i == GameState.hintLevel, false);
                    if (register) {
                        addRect(8 + i * 57, 130, 52, 52, i);
                    }
                }
                GameLogic.drawTicker(g, 285);
                break;
            case 67: {
                title(g, GameState.describeCode(321));
                // Four rows of three; the up and down strips (types 3 and 4) change the row and
                // types 10 + x pick a column of the highlighted row.
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 3; c++) {
                        button(g, 20 + c * 70, 70 + r * 50, 60, 40, "" + (r * 3 + c + 1),
                                r == GameState.subIndex && c == GameState.hintLevel, r != GameState.subIndex);
                    }
                }
                font.setColor(0);
                font.drawText(g, GameState.describeCode(399 + GameState.subIndex * 3 + (GameState.hintLevel < 0 ? 0 : GameState.hintLevel)), 120, 50, 3);
                if (register) {
                    addRect(0, 30, 240, 35, 3);
                    addRect(0, 265, 240, 20, 4);
                    for (int c = 0; c < 3; c++) {
                        addRect(20 + c * 70, 70, 60, 190, 10 + c);
                    }
                }
                GameLogic.drawTicker(g, 285);
                break;
            }
            case 68: {
                String text = GameState.describeCode(334);
                font.setColor(0);
                font.drawText(g, text, font.wrapText(text, 220, 0), 120, 160, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                // The prompt shows for 6 of every 12 frames.
                if (GameState.frameCounter % 12 < 6) {
                    font.drawText(g, GameState.describeCode(169), 120, 290, 3);
                }
                break;
            }
            case 18:
                paintPanel(g, register);
                GameLogic.drawTicker(g, 285);
                break;
            default:
                paintPanel(g, register);
                break;
        }
        paintLabel(g);
        // The soft keys are drawn every frame, but their rects are put in with the menu's own,
        // once, whatever lock the page arrows left, and are taken out with them.
        boolean locked = GameState.dialogButtonsLocked;
        GameState.dialogButtonsLocked = !register;
        int first = GameState.buttons.size();
        GameState.focusBits |= 4;
        GameState.drawOptions(g);
        GameState.dialogButtonsLocked = locked;
        for (int i = first; i < GameState.buttons.size(); i++) {
            rects.addElement(GameState.buttons.elementAt(i));
        }
    }

    /**
     * Draws the panel menus built by GameLogic.setScreen (pause, options, confirm, sound prompt,
     * continue prompt): the panel, its title, and its entries, one below the other or, on the
     * two-choice screens 7, 8 and 57, side by side.
     */
    private static void paintPanel(Graphics g, boolean register) {
        int height = GameState.menuHeight;
        if (height <= 0) {
            return;
        }
        TextRenderer font = GameState.fontText;
        int top = GameState.menuCenterY - height / 2;
        GameState.drawClipped(g, (240 - GameState.menuWidth) / 2, top, GameState.menuWidth, height + 10);
        int y = top + 6;
        if (GameState.headerVisible) {
            font.setColor(0);
            font.drawText(g, GameState.titleText, font.wrapText(GameState.titleText, 234, 0), 120, y + 1, 0, -1, Graphics.TOP | Graphics.HCENTER);
            y += GameState.headerHeight;
        } else if (GameState.titleText != null) {
            title(g, GameState.titleText);
        }
        if (GameState.subtitle != null) {
            short[] rows = font.wrapText(GameState.subtitle, 234, 0);
            font.setColor(0);
            font.drawText(g, GameState.subtitle, rows, 120, y + 1, 0, -1, Graphics.TOP | Graphics.HCENTER);
            y += rows[0] * (font.getHeight() + font.getSpacing()) + 5;
        }
        int mode = GameState.subMode;
        if (mode == 7 || mode == 8 || mode == 57) {
            for (int i = 0; i < 2; i++) {
                button(g, 20 + i * 110, y + 4, 90, 24, GameState.describeCode(GameState.entryValue(i)), i == GameState.hintLevel, false);
                if (register) {
                    addRect(20 + i * 110, y + 4, 90, 24, i);
                }
            }
            return;
        }
        int[] values = mode == 18 ? GameState.menuState : null;
        for (int i = 0; i < GameState.entryCount; i++) {
            if (GameState.isDisabled(i)) {
                continue;
            }
            boolean on = i == GameState.hintLevel;
            String label = GameState.describeCode(GameState.entryValue(i));
            if (values != null && values[i] >= 0) {
                // A row with a value shows the value's text instead of its label, with arrows
                // while highlighted. Its left and right halves are touch rects of types
                // 10 * (row + 1) and one more, which pick the first and the second value.
                String value = GameState.describeCode(values[i]);
                if (on && GameState.titleFramePairs[i][1] != GameState.titleFramePairs[i][0]) {
                    value = "< " + value + " >";
                }
                button(g, 10, y, 220, 20, value, on, false);
                if (register) {
                    addRect(10, y, 110, 20, 10 * (i + 1));
                    addRect(120, y, 110, 20, 10 * (i + 1) + 1);
                }
            } else {
                button(g, 10, y, 220, 20, label, on, GameState.isSelected(i));
                if (register) {
                    addRect(10, y, 220, 20, i);
                }
            }
            if (GameState.textLines[i] != null) {
                font.setColor(0);
                font.drawText(g, GameState.describeCode(68), 225, y + 10, Graphics.RIGHT | Graphics.VCENTER);
            }
            y += 20;
        }
    }

    /**
     * Draws the message box of setLabel while it opens, shows or closes (dialogState 1 to 3): it
     * grows to the full width, and its texts appear once it is open.
     */
    static void paintLabel(Graphics g) {
        int state = GameState.dialogState;
        if (state < 1 || state > 3) {
            return;
        }
        int height = GameState.labelHeight;
        int width = GameState.transitionProgress;
        int top = GameState.labelX2 - height / 2;
        GameState.drawClipped(g, 120 - width / 2, top, width, height);
        if (state != 2) {
            return;
        }
        TextRenderer font = GameState.fontText;
        font.setColor(0);
        int y = top + 6;
        if (GameState.hintText != null) {
            short[] rows = font.wrapText(GameState.hintText, 230, 0);
            font.drawText(g, GameState.hintText, rows, 120, y, 0, -1, Graphics.TOP | Graphics.HCENTER);
            y += rows[0] * (font.getHeight() + font.getSpacing()) + 4;
        }
        if (GameState.secondaryText != null) {
            font.drawText(g, GameState.secondaryText, font.wrapText(GameState.secondaryText, 230, 0), 120, y, 0, -1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void title(Graphics g, String text) {
        if (text == null) {
            return;
        }
        GameState.mainBank.setColor(0);
        GameState.mainBank.drawText(g, text, 120, 20, 3);
    }

    /**
     * A box with a centred label: highlighted boxes are lighter and use font palette 2, dimmed
     * ones (locked or unavailable) palette 3.
     */
    private static void button(Graphics g, int x, int y, int w, int h, String label, boolean on, boolean dim) {
        GameState.fillRectColor(g, x, y, w, h, on ? 0x3F6FBF : 0x1C3A6E);
        TextRenderer font = GameState.fontText;
        font.setColor(on ? 2 : dim ? 3 : 0);
        font.drawText(g, label, x + w / 2, y + h / 2, 3);
    }

    private static void addRect(int x, int y, int w, int h, int type) {
        HitRect rect = new HitRect(x, y, w, h, type);
        GameState.buttons.addElement(rect);
        rects.addElement(rect);
    }

    /**
     * Takes the menu's touch rects out of GameState.buttons, so none is left over in another
     * menu or in the round.
     */
    private static void clearRects() {
        for (int i = rects.size() - 1; i >= 0; i--) {
            GameState.buttons.removeElement(rects.elementAt(i));
        }
        rects.removeAllElements();
        rectMode = -2;
        GameState.activeDialog = null;
    }
}
