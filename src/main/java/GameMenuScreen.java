/*
 * Drives the game's menu screens: handleCommandEntry handles input by dispatching on
 * GameState.currentScreen to a navigate handler or to handleKeyInput, then updates the list
 * window, selection tracking and slide band, while paintState renders the matching screen. All
 * state lives in static GameState fields, so selectedIndex, selectedColumn, gridMode, menuMode and
 * the slot arrays are read and written by both the input path and the paint path. Drawing has two
 * layers: static parts are painted into GameState.backBuffer only while redrawAll or redrawItems
 * is set, and those flags are cleared after use. Highlights, cursors and blinking text are painted
 * straight onto the screen Graphics every frame after GameState.backgroundImage is copied.
 * GameState.dirtyFlags carries repaint requests, with bit 0 for the background step, bit 2 for the
 * scene layers and bit 4 + i for list row i.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every method is static and works through GameState fields; the package-private methods are the
 * entry points, most private helpers are reached from handleCommandEntry or paintState, and
 * startScroll is reached through setupList.
 */
public final class GameMenuScreen {
    /**
     * Runs on fire while currentScreen is 16 (see handleKeyInput) and branches on the item id of
     * the selected row, not on its row number. Disabled or hidden rows return at once, and ids
     * without a case do nothing.
     */
    private static void handleStateTransition() {
        if (GameState.isDisabled(GameState.selectedIndex) || GameState.isHidden(GameState.selectedIndex)) {
            return;
        }
        // Ids 12 and 11 mirror each other: when classFlags[0] or classFlags[1] is 1, screen 54 or
        // 51 opens directly; otherwise menuMode is set to 1 or 2 and screen 57 opens first. The
        // screen-57 fire handler in handleKeyInput indexes classFlags, stageUnlocked and
        // savedSlots with menuMode - 1, so the value written here picks which entry it uses.
        switch (GameState.getItemId(GameState.selectedIndex)) {
            case 12:
                if (GameState.classFlags[0] == 1) {
                    GameScreens.openScreen(54, false);
                    GameState.requestState(1, true);
                    // Only this path resets selectedIndex, so screen 54 starts on row 0; the id-11
                    // and id-10 paths keep the current index.
                    GameState.selectedIndex = 0;
                } else {
                    GameState.menuMode = 1;
                    GameScreens.openScreen(57, false);
                }
                break;
            case 11:
                if (GameState.classFlags[1] == 1) {
                    GameScreens.openScreen(51, false);
                    GameState.requestState(1, true);
                } else {
                    GameState.menuMode = 2;
                    GameScreens.openScreen(57, false);
                }
                break;
            case 10:
                // Unlike id 12, id 10 pushes the state stack before opening screen 54 and does not
                // look at classFlags.
                GameScreens.pushState();
                GameScreens.openScreen(54, false);
                GameState.requestState(1, true);
                break;
            case 13:
                // Selection and slide state are cleared before the save and the message box, and
                // setScreenState(13) comes last; while currentScreen is 13, handleCommandEntry
                // passes input to ScreenController.updateBattle and paintState draws
                // ScreenController.paintBattleScreen.
                GameState.resetSelection();
                resetScroll();
                // loadingShown stops drawListScreen from blinking its marker beside the row whose
                // item id is 13 once this action has started.
                GameState.loadingShown = true;
                ScreenController.persistGameData(true);
                MessageBox.show("LOADING", 0);
                GameState.setScreenState(13);
                break;
            case 14:
                // Id 14 clears the same selection and slide state as id 13 but switches to state
                // 14 and hides the message box instead of saving; drawListEntry draws the id-14
                // row bold only while MessageBox.isShowing().
                GameState.resetSelection();
                resetScroll();
                GameState.setScreenState(14);
                MessageBox.hide();
                break;
            case 15:
                GameScreens.openScreen(18, false);
                break;
            case 16:
                GameScreens.selectItem(0);
                break;
        }
    }

    /**
     * Runs on fire on screen 8: row 0 sets newGameSelected, any other row clears it, and the
     * choice is mirrored into optionValues[0] as 66 or 67, the same pair adjustOption reads back.
     * currentScreen -1 together with pendingCommand 9999 is a waiting state that
     * handleCommandEntry and paintState both test for.
     */
    private static void initNewGame() {
        GameState.newGameSelected = GameState.selectedIndex == 0;
        // resetSlots sets slideInverted, so the next updateScroll collapses slideSize to -1; on
        // the following call handleCommandEntry sees slideSize below 0 in its -1/9999 case, calls
        // resetScroll and setScreenState(12), and also requestState(0, true) when a new game was
        // chosen.
        resetSlots();
        GameState.currentScreen = -1;
        GameScreens.resetStateStack();
        GameState.pendingCommand = 9999;
        GameState.optionValues[0] = GameState.newGameSelected ? 66 : 67;
    }

    /**
     * handleConfirm calls this with restart true on its actionCode 2 path. restartRequested is
     * raised only when restart is true and a new game was chosen. refreshRequested is true only
     * during the popState call and only when restart is false, since it is cleared right after in
     * both cases.
     */
    static void changeScreen(boolean restart) {
        GameState.resetStage();
        if (restart && GameState.newGameSelected) {
            GameState.restartRequested = true;
        }
        ScreenController.persistGameData(true);
        GameState.subMenuIndex = 1;
        if (!restart) {
            GameState.refreshRequested = true;
        }
        GameScreens.popState();
        GameState.refreshRequested = false;
        // The screen returned to by popState can have fewer rows than the index left over; for
        // example selectedIndex 3 with itemCount 2 falls back to row 0 instead of pointing past
        // the list.
        if (GameState.selectedIndex >= GameState.itemCount) {
            GameState.selectedIndex = 0;
        }
    }

    /**
     * Copies the full background image at the top-left corner onto the screen; paintState uses it
     * as the background step of screen 16.
     */
    private static void drawBackground(Graphics g, boolean stateA) {
        g.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the two-button dialog of screens 7, 8, 9 and 57: optional header and footer text
     * wrapped to a 170-pixel width, then two buttons side by side below them. Header and footer go
     * into backBuffer, while the buttons and their labels go straight to the screen on every call
     * so the lit button follows selectedIndex.
     */
    private static void drawOptionList(Graphics g) {
        // Clears the band of height slideSize centred on slideTop, the band set up by startScroll
        // and updateScroll; for example slideTop 110 and slideSize 74 clears rows 73 to 146.
        GameState.fillArea(g, 0, GameState.slideTop - GameState.slideSize / 2, 176, GameState.slideSize);
        int y = GameState.slideBase + 11;
        // The flag is inverted before the test, so the text is painted into backBuffer on calls
        // where redrawAll was false on entry, and the flag ends false either way.
        GameState.redrawAll = !GameState.redrawAll;
        if (GameState.redrawAll) {
            Graphics backBuffer = GameState.backBuffer;
            if (GameState.headerEnabled) {
                GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
                GameState.textFont.layoutText(GameState.headerText, 170, 0);
                GameState.textFont.drawWrappedText(backBuffer, GameState.headerText, Sprite.lineWidths, 88, y + 1, 0, -1,
                        Graphics.TOP | Graphics.HCENTER);
                // Sprite.lineWidths[0] after the layoutText call above is used as a line count, so
                // the header takes line count times Sprite.lineHeight.
                y += Sprite.lineHeight * Sprite.lineWidths[0];
            }
            y += 4;
            if (GameState.footerText != null) {
                GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
                GameState.textFont.layoutText(GameState.footerText, 170, 0);
                GameState.textFont.drawWrappedText(backBuffer, GameState.footerText, Sprite.lineWidths, 88, y + 1, 0, -1,
                        Graphics.TOP | Graphics.HCENTER);
                y += Sprite.lineHeight * Sprite.lineWidths[0];
            }
            y += GameState.slideSize / 3;
            GameState.redrawAll = false;
        } else {
            if (GameState.headerEnabled) {
                y += Sprite.lineHeight * Sprite.lineWidths[0];
            }
            y += 4;
            if (GameState.footerText != null) {
                y += Sprite.lineHeight * Sprite.lineWidths[0] + 0;
            }
            y += GameState.slideSize / 3;
        }

        // Both buttons are centred using the width of frame 1, including the selected one drawn
        // with frame 3.
        int buttonW = GameState.frameSet.getWidth(1);
        for (int i = 0; i < 2; i++) {
            int buttonIndex = 1;
            if (GameState.selectedIndex == i) {
                buttonIndex = 3;
            }

            // Button centres are 52 and 125, 73 pixels apart; for a 40-pixel frame the left edges
            // are 32 and 105. Each label, text id 6 or 7, is centred one pixel left of its button
            // and one pixel above y.
            int x = 52 + i * 73 - buttonW / 2;
            GameState.frameSet.paintFrame(g, buttonIndex, x, y, 0);
            GameState.textFont.drawText(g, GameState.getText(6 + i),
                    51 + i * 73, y - 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Restores the clip to the whole 176 by 220 screen for whatever is painted after this.
        GameState.setClipArea(0, 0, 176, 220);
    }

    /**
     * Screen 66: four slots on a rising diagonal with a cursor icon over the selected one. Slot i
     * sits at x 26 + 36i and y 119 - 13i, so slot 0 is at (26, 119) and slot 3 at (134, 80).
     * navigateMenu wraps selectedIndex over 0 to 3 to match.
     */
    private static void drawUpgradeList(Graphics g) {
        Graphics cloneGraphics = g;
        // The title, panel and slot icons are painted into backBuffer only on a requested redraw,
        // with g switched to backBuffer and restored afterwards; both flags are then cleared so
        // later frames paint only the cursor.
        if (GameState.redrawItems || GameState.redrawAll) {
            g = GameState.backBuffer;
            GameState.titleFont.drawText(g, GameState.getText(320), 88, 11, (Graphics.TOP | Graphics.HCENTER));
            GameState.frameSet.paintFrame(g, 21, 3, -26, 0);
            for (int i = 0; i < 4; i++) {
                // slotTaken[0..3] belong to this screen, while drawSkillGrid reads entries from
                // index 4 on. A taken slot i uses its own frame 55 - i, an open one the shared
                // frame 71.
                if (GameState.slotTaken[i] == 1) {
                    Sprite image = GameState.iconSet;
                    if (i == GameState.selectedIndex) {

                    }
                    image.paintFrame(g, 55 - i, 26 + i * 36, (122 - 3) - i * 13, 0);
                } else {
                    GameState.iconSet.paintFrame(g, 71, 26 + i * 36, (122 - 3) - i * 13, 0);
                }
            }
            g = cloneGraphics;
            GameState.redrawItems = false;
            GameState.redrawAll = false;
        }
        // The cursor sits 5 pixels right of and 11 above its slot icon: for selectedIndex 2 it
        // goes to (103, 82) against the slot at (98, 93).
        int x = 31 + GameState.selectedIndex * 36;
        int y = 126 - GameState.selectedIndex * 13 - 18;
        GameState.iconSet.paintFrame(g, 71 - 9, x, y, 0);

        GameScreens.drawStatusBar(g, 190);
    }

    /**
     * Screen 65: two choice icons and a caption for the lit one. The backdrop frame 19 +
     * selectedIndex lives in backBuffer and changes only when a redraw flag is set;
     * handleCommandEntry sets redrawItems on any direction key while this screen is shown, which
     * keeps the backdrop in step with the selection.
     */
    private static void drawTwoChoiceMenu(Graphics g) {
        Graphics cloneGraphics = g;
        if (GameState.redrawItems || GameState.redrawAll) {
            g = GameState.backBuffer;
            GameState.titleFont.drawText(g, GameState.getText(317), 88, 11, (Graphics.TOP | Graphics.HCENTER));
            GameState.frameSet.paintFrame(g, 19 + GameState.selectedIndex, 3, -36, 0);
            for (int i = 0; i < 2; i++) {
                // The icons are frames 56 and 57 at x 32 and 112, both at y 80.
                GameState.iconSet.paintFrame(g, 56 + i, 32 + i * 80, 80, 0);
            }
            g = cloneGraphics;
            GameState.redrawAll = false;
            GameState.redrawItems = false;
        }
        // Caption text id 320 or 321 follows selectedIndex and is drawn to the screen every frame
        // at y 132.
        GameState.textFont.drawText(g, GameState.getText(320 + GameState.selectedIndex),
                88, 111 + 21, (Graphics.VCENTER | Graphics.HCENTER));
    }

    /**
     * Screens 52 and 55 show three rows at y 50 + h1/2, 131 and 162: a level picture and name for
     * groupIndex, a label for rowIndex, and a hint for cellIndex. navigateItems changes those
     * three indexes and moves selectedIndex between the rows. Labels and frames go into backBuffer
     * on redraws; values and the animated row marker go to the screen each frame.
     */
    private static void drawDetailScreen(Graphics g) {
        Graphics cloneGraphics = g;
        if (GameState.redrawAll) {
            g = GameState.backBuffer;
            GameState.titleFont.drawText(g, GameState.getText(352), 88, 11,
                    (Graphics.TOP | Graphics.HCENTER));
            // iconA and iconB are created the first time a full redraw runs here and reused
            // afterwards; they animate frames 0 and 1 of frameSet as the marker of the selected
            // row.
            if (GameState.iconA == null) {
                GameState.iconA = new SpriteController();
                GameState.iconA.attachModelAt(GameState.frameSet, 0);
            }
            if (GameState.iconB == null) {
                GameState.iconB = new SpriteController();
                GameState.iconB.attachModelAt(GameState.frameSet, 1);
            }
            GameState.frameSet.paintFrame(g, 0, 0, -24, 0);
            g = cloneGraphics;
            cloneGraphics.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The height of cursorSprite frame 15 sets row 0's y and the offsets of its level text.
        int h1 = GameState.cursorSprite.getHeight(15);

        // The level picture is frame 15 + slotLevel[groupIndex], so level 2 shows frame 17; it is
        // repainted only when redrawItems is set, which handleCommandEntry does on direction keys
        // for screen 55.
        if (GameState.redrawItems) {
            GameState.cursorSprite.paintFrame(GameState.backBuffer,
                    15 + GameState.slotLevel[GameState.groupIndex], 97, 50, 0);
        }
        GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
        // The level name is text id 25 + slotLevel[groupIndex], drawn to the screen every frame.
        GameState.smallFont.drawText(g, GameState.getText(25 + GameState.slotLevel[GameState.groupIndex]),
                100 + h1 / 2, 60 + h1,
                (Graphics.VCENTER | Graphics.HCENTER));
        if (GameState.redrawAll) {
            GameState.frameSet.paintFrame(GameState.backBuffer, 1, 93, 131, 0);
        }
        int h2 = GameState.frameSet.getWidth(1);
        GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
        // Row 1 shows text id 63 + rowIndex centred on the frame-1 box at x 93; adjustOption maps
        // optionValues[2] to rowIndex by subtracting the same 63.
        GameState.textFont.drawText(cloneGraphics,
                GameState.getText(63 + GameState.rowIndex), 93 + h2 / 2 + 0, 131,
                (Graphics.VCENTER | Graphics.HCENTER));

        h2 = GameState.frameSet.getWidth(2);
        if (GameState.redrawAll) {
            GameState.frameSet.paintFrame(GameState.backBuffer, 2, 78, 162, 0);
        }
        if (GameState.redrawAll) {
            GameState.textFont.drawText(GameState.backBuffer, GameState.getText(18), 22,
                    50 + h1 / 2, (Graphics.VCENTER | Graphics.LEFT));
            GameState.textFont.drawText(GameState.backBuffer, GameState.getText(58), 22, 131,
                    (Graphics.VCENTER | Graphics.LEFT));
            GameState.textFont.drawText(GameState.backBuffer, GameState.getText(341), 22, 162,
                    (Graphics.VCENTER | Graphics.LEFT));
            GameState.redrawAll = false;
        }
        GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
        // Screen 55 takes its hint ids from hintTextA and every other screen from hintTextB, both
        // indexed [rowIndex][cellIndex].
        if (GameState.currentScreen == 55) {
            GameState.textFont.drawText(cloneGraphics,
                    GameState.getText(GameState.hintTextA[GameState.rowIndex][GameState.cellIndex]), 78 + h2 / 2 + 0,
                    162, (Graphics.VCENTER | Graphics.HCENTER));
        } else {
            GameState.textFont.drawText(cloneGraphics,
                    GameState.getText(GameState.hintTextB[GameState.rowIndex][GameState.cellIndex]), 78 + h2 / 2 + 0,
                    162, (Graphics.VCENTER | Graphics.HCENTER));
        }
        if (GameState.currentScreen != 55) {
            // Off screen 55, frame 69 marks unlocked entries at x 135: at y 134 when
            // isGridUnlocked(groupIndex, rowIndex) is true and at y 165 when the cell flag is 1.
            // The cell flag index is rowIndex*16 + groupIndex*4 + cellIndex, so row 1, group 2,
            // cell 3 reads entry 27.
            if (GameState.isGridUnlocked(GameState.groupIndex, GameState.rowIndex)) {
                GameState.iconSet.paintFrame(cloneGraphics, 70 - 1, 136 - 1, 134, 0);
            }
            if (GameState.gridUnlocked[GameState.rowIndex * 16 + GameState.groupIndex * 4 +
                    GameState.cellIndex] == 1) {
                GameState.iconSet.paintFrame(cloneGraphics, 70 - 1, 136 - 1, 165, 0);
            }
        }
        // Marker positions match the row centres above. The selected row gets the animated iconB
        // at x 78 for row 2, or iconA at x 93 for rows 0 and 1; row 1 falls back to static frame
        // 10 when unlocked[groupIndex*3 + 1] is 0. Unselected rows show frame 6 for row 2 and
        // frame 5 otherwise.
        int[] y = {50 + h1 / 2, 131, 162};
        for (int i = 0; i < 3; i++) {
            if (i == GameState.selectedIndex) {
                if (i == 2) {
                    GameState.iconB.setSequenceState(78, y[i]);
                    GameState.iconB.advance();
                    GameState.iconB.draw();
                } else if (i == 1) {
                    if (GameState.unlocked[GameState.groupIndex * 3 + 1] == 1) {
                        GameState.iconA.setSequenceState(93, y[i]);
                        GameState.iconA.advance();
                        GameState.iconA.draw();
                    } else {
                        GameState.frameSet.paintFrame(cloneGraphics, 10, 93, y[i] + 0, 0);
                    }
                } else {
                    GameState.iconA.setSequenceState(93, y[i]);
                    GameState.iconA.advance();
                    GameState.iconA.draw();
                }
            } else {
                if (i == 2) {
                    GameState.frameSet.paintFrame(cloneGraphics, 6, 78, y[i] + 0, 0);
                } else {
                    GameState.frameSet.paintFrame(cloneGraphics, 5, 93, y[i] + 0, 0);
                }
            }
        }

        // Sets bit 0 so the next paintState runs its background step again; for screen 52
        // paintState then sets every flag after this call, for screen 55 it does not.
        GameState.dirtyFlags |= 1;
    }

    /**
     * Screen 64: three tab icons along the top and the six slots of the selected tab in two rows
     * of three. Slot i of tab t is entry t*6 + i of slotFilled and slotEquipped, so the 18-entry
     * arrays hold three tabs of six. Empty slots use frame 14, filled ones 16 + 2i + 12t, and the
     * frame one higher is each one's lit form.
     */
    private static void drawGridScreen(Graphics g) {
        Graphics cloneGraphics = g;
        if (GameState.redrawAll) {
            g = GameState.backBuffer;
            GameState.titleFont.drawText(g, GameState.getText(316), 88, 6,
                    (Graphics.TOP | Graphics.HCENTER));
            GameState.frameSet.paintFrame(g, 23, 3, -27, 0);
            for (int i = 0; i < 3; i++) {
                // Unselected tab icons are the even frames 8, 10 and 12 at x 45, 81 and 117; the
                // selected tab's odd frame 9 + 2*selectedIndex is laid over them on the screen
                // each frame.
                GameState.iconSet.paintFrame(g, 8 + (i << 1), 52 + i * 36 - 7, 53, 0);
            }
            g = cloneGraphics;
            GameState.redrawAll = false;
        }
        GameState.iconSet.paintFrame(g, 9 + (GameState.selectedIndex << 1), 52 + GameState.selectedIndex * 36 - 7,
                53, 0);

        // Slot icons go into backBuffer only when redrawItems is set, which handleCommandEntry
        // does for direction keys while gridMode is 0, the mode in which the tab changes.
        if (GameState.redrawItems) {
            g = GameState.backBuffer;
            for (int i = 0; i < 6; i++) {
                if (i < 3) {
                    if (GameState.slotFilled[GameState.selectedIndex * 6 + i] == 0) {
                        GameState.iconSet.paintFrame(g, 14, 32 + i * 44 + 0, 88, 0);
                    } else {
                        // For tab 1, slot 1 this gives entry 7 and frame 16 + 2 + 12 = 30 at x 76,
                        // y 88; lower-row slots reuse the same x columns at y 123.
                        GameState.iconSet.paintFrame(g, 16 + (i << 1) +
                                GameState.selectedIndex * 12, 32 + i * 44 + 0, 88, 0);
                    }
                } else if (GameState.slotFilled[GameState.selectedIndex * 6 + i] == 0) {
                    GameState.iconSet.paintFrame(g, 14, 32 + (i - 3) * 44 + 0, 123, 0);
                } else {
                    GameState.iconSet.paintFrame(g, 16 + (i << 1) +
                            GameState.selectedIndex * 12, 32 + (i - 3) * 44, 123, 0);
                }
            }
            g = cloneGraphics;
            GameState.redrawItems = false;
        }
        // The lit slot and the equipped mark are painted straight to the screen each frame, so
        // moving selectedColumn in gridMode 1 needs no backBuffer repaint.
        for (int i = 0; i < 6; i++) {
            if (i < 3) {
                if (GameState.gridMode == 1 && i == GameState.selectedColumn) {
                    if (GameState.slotFilled[GameState.selectedIndex * 6 + i] == 0) {
                        GameState.iconSet.paintFrame(g, 15, 32 + i * 44 + 0, 88, 0);
                    } else {
                        GameState.iconSet.paintFrame(g, 17 + (i << 1) +
                                GameState.selectedIndex * 12, 32 + i * 44 + 0, 88, 0);
                    }
                }
                // Frame 69 marks the tab's equipped slot, 48 pixels plus the column offset from
                // the left edge and 15 pixels below the slot's row.
                if (GameState.slotEquipped[GameState.selectedIndex * 6 + i] == 1) {
                    GameState.iconSet.paintFrame(g, 70 - 1, 3 + 13 + 32 + i * 44, 103, 0);
                }
            } else {
                if (GameState.gridMode == 1 && i == GameState.selectedColumn) {
                    if (GameState.slotFilled[GameState.selectedIndex * 6 + i] == 0) {
                        GameState.iconSet.paintFrame(g, 15, 32 + (i - 3) * 44 + 0, 123, 0);
                    } else {
                        GameState.iconSet.paintFrame(g, 17 + (i << 1) +
                                GameState.selectedIndex * 12, 32 + (i - 3) * 44, 123, 0);
                    }
                }
                if (GameState.slotEquipped[GameState.selectedIndex * 6 + i] == 1) {
                    GameState.iconSet.paintFrame(g, 70 - 1, 3 + 13 + 32 + (i - 3) * 44, 138, 0);
                }
            }
        }
        GameScreens.drawStatusBar(g, 190);
        // The popup is drawn last so it covers the grid and status bar.
        if (GameState.hasPopup()) {
            GameState.drawPopup(g);
        }
    }

    /**
     * Paints one button of the screen-6 list only while row i's bit 4 + i in dirtyFlags is set,
     * and clears that bit afterwards, so each set bit gives one paint. 1 << 4 + i parses as 1 <<
     * (4 + i): row 2 uses bit 6, value 64.
     */
    private static void drawItemSlot(Graphics g, int x, int y, int i, boolean active) {
        int h = 1 << 4 + i;
        if ((GameState.dirtyFlags & h) != 0) {
            if (active) {
                GameState.selectSprite.paintFrame(g, 1, x + 0, y, 0);
            } else {
                GameState.selectSprite.paintFrame(g, 0, x + 0, y, 0);
            }
            // The text is the row's item id, or id 68 for hidden rows, centred at x 88 on the
            // button's vertical middle.
            final int index = GameState.getItemId(i);
            int id = index;

            if (GameState.isHidden(i)) {
                id = 68;
            }
            GameState.titleFont.setFontStyle(Font.STYLE_PLAIN);
            int tmp = GameState.selectSprite.getHeight(0);
            GameState.titleFont.drawText(g, GameState.getText(id),
                    88, y + tmp / 2 + 0,
                    Graphics.VCENTER | Graphics.HCENTER);
            GameState.dirtyFlags &= ~h;
        }
    }

    /**
     * Screen 67: a scrolling grid of 8 rows by 3 columns in which row 7 has one entry, 22 entries
     * in all, read from slotTaken[4..25]. columnIndex is the top visible row and selectedIndex the
     * column within it, both kept in range by navigateTabs.
     */
    private static void drawSkillGrid(Graphics g) {
        Graphics cloneGraphics = g;
        if (GameState.redrawAll) {
            g = GameState.backBuffer;
            GameState.titleFont.drawText(g, GameState.getText(321), 88, 1, (Graphics.TOP | Graphics.HCENTER));
            // The arrow controllers are shared with drawListScreen, which also creates them when
            // missing.
            if (GameState.upArrow == null) {
                GameState.upArrow = new SpriteController();
                GameState.upArrow.attachModelAt(GameState.iconSet, 0);
            }
            if (GameState.downArrow == null) {
                GameState.downArrow = new SpriteController();
                GameState.downArrow.attachModelAt(GameState.iconSet, 1);
            }
            GameState.frameSet.paintFrame(g, 22, 3, -34, 0);
            g = cloneGraphics;
            GameState.redrawAll = false;
        }
        if (GameState.redrawItems) {
            g = GameState.backBuffer;
            // Clears the list area from y 35, 125 pixels high, before the icons are repainted.
            GameState.fillArea(g, 0, 35, 176, 125);
            for (int i = 0; i < 8; i++) {
                for (int j0 = 0; j0 < 3; j0++) {
                    // the last row only has a single entry
                    if (i == 7 && j0 > 0) {
                        continue;
                    }
                    // Rows move in 60-pixel steps relative to columnIndex: with columnIndex 2, row
                    // 2 sits at y 56, row 3 at 116 and row 1 at -4, above the list area.
                    int y = 56 + (i - GameState.columnIndex) * 60;
                    // recolorNeeded is set by the previous frame when columnIndex is above 4; it
                    // repaints panel frame 22 before the first icon and is cleared at once, so
                    // later iterations skip it.
                    if (GameState.recolorNeeded) {
                        GameState.recolorNeeded = false;
                        GameState.frameSet.paintFrame(g, 22, 3, -34, 0);
                    }
                    // The entry index is 4 + row*3 + column, so row 2, column 1 reads
                    // slotTaken[11]; open entries use frame 70 and taken ones frame 58.
                    if (GameState.slotTaken[4 + i * 3 + j0] == 0) {
                        GameState.iconSet.paintFrame(g, 82 - 12, 25 + j0 * 44, y, 0);
                    } else {
                        GameState.iconSet.paintFrame(g, 70 - 12, 25 + j0 * 44, y, 0);
                    }
                }
            }
            g = cloneGraphics;
            GameState.redrawItems = false;
        }
        // Cursor and caption stay on the top visible row: cursor frame 62 at x 36 +
        // 44*selectedIndex, y 47, and text id 399 + columnIndex*3 + selectedIndex at y 41, so row
        // 7, column 0 reads id 420.
        GameState.iconSet.paintFrame(g, 62, 36 + GameState.selectedIndex * 44,
                56 + (GameState.columnIndex - GameState.columnIndex) * 60 - 6 - 3, 0);
        GameState.textFont.drawText(g, GameState.getText(399 + GameState.columnIndex * 3 + GameState.selectedIndex), 88,
                56 + (GameState.columnIndex - GameState.columnIndex) * 60 - 3 - 12, (Graphics.VCENTER | Graphics.HCENTER));
        GameState.fillArea(g, 0, 0, 176, 220);
        // Each arrow shows only when there is a row to scroll to: up for columnIndex above 0, down
        // for columnIndex below 7.
        if (GameState.columnIndex > 0) {
            GameState.upArrow.setSequenceState(83, 20);
            GameState.upArrow.advance();
            GameState.upArrow.draw();
        }
        if (GameState.columnIndex < 7) {
            GameState.downArrow.setSequenceState(83, 157);
            GameState.downArrow.advance();
            GameState.downArrow.draw();
        }
        if (GameState.columnIndex > 4) {
            GameState.recolorNeeded = true;
        }
        GameScreens.drawStatusBar(g, 190);
    }

    /**
     * Paints one row of the screen-16 list, 12 pixels right of x, with button frame 1 when active.
     * The text is bold for item id 13 while listMode is set and for item id 14 while a MessageBox
     * is showing, the two ids handleStateTransition uses to start loading and to hide the box.
     */
    private static void drawListEntry(Graphics g, int x, int y, int i, boolean active, int v1) {
        if (active) {
            GameState.selectSprite.paintFrame(g, 1, x + 11 + 1, y, 0);
        } else {
            GameState.selectSprite.paintFrame(g, 0, x + 11 + 1, y, 0);
        }

        final int index = GameState.getItemId(i);
        int id = index;

        if (GameState.isHidden(i)) {
            id = 68;
        }
        if (GameState.listMode && id == 13 || MessageBox.isShowing() && id == 14) {
            GameState.titleFont.setFontStyle(Font.STYLE_BOLD);
        } else {
            GameState.titleFont.setFontStyle(Font.STYLE_PLAIN);
        }
        int tmp = GameState.selectSprite.getHeight(0);
        // The text is centred on the button: its x is the button's left edge plus half of frame
        // 0's width, halved with a shift.
        GameState.titleFont.drawText(g, GameState.getText(id),
                x + 11 + 1 + (GameState.selectSprite.getWidth(0) >> 1),
                y + tmp / 2 + 0,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Screen 56 works like drawGridScreen with the gold amount under the title, but locking comes
     * from columnUnlocked instead of slotFilled: column c above 0 of tab t is open when
     * columnUnlocked[t + (c - 1)*3] is 1, and column 0 is treated as open. Here filled slots get
     * the frame-69 mark.
     */
    private static void drawEquipGrid(Graphics g) {
        Graphics cloneGraphics = g;
        if (GameState.redrawAll) {
            g = GameState.backBuffer;
            GameState.titleFont.drawText(g, GameState.getText(315), 88, 4, (Graphics.TOP | Graphics.HCENTER));
            GameState.frameSet.paintFrame(g, 17, 3, -14, 0);
            GameState.textFont.drawText(g, GameState.getText(328), 75 - 12, 38 + 5, (Graphics.VCENTER | Graphics.HCENTER));
            GameState.textFont.drawText(g, GameState.formatNumber(GameState.gold), 125 - 12, 38 + 5,
                    (Graphics.VCENTER | Graphics.HCENTER));
            for (int i = 0; i < 3; i++) {
                GameState.iconSet.paintFrame(g, 8 + (i << 1), 52 + i * 36 - 7, 53, 0);
            }
            g = cloneGraphics;
            GameState.redrawAll = false;
        }
        GameState.iconSet.paintFrame(g, 9 + (GameState.selectedIndex << 1), 52 + GameState.selectedIndex * 36 - 7, 53, 0);
        if (GameState.redrawItems) {
            g = GameState.backBuffer;
            for (int i = 0; i < 6; i++) {
                if (i < 3) {
                    // Top-row x 76 + (i - 1)*44 equals 32 + 44i, the same columns as the lower
                    // row; for tab 0, column 2 the lock flag is columnUnlocked[3].
                    if (i > 0 && GameState.columnUnlocked[GameState.selectedIndex + (i -
                            1) * 3] == 0) {
                        GameState.iconSet.paintFrame(g, 14, 88 - 12 + (i - 1) * 44 + 0, 88, 0);
                    } else {
                        GameState.iconSet.paintFrame(g, 16 + (i << 1) +
                                GameState.selectedIndex * 12, 88 - 12 + (i - 1) * 44 + 0, 88, 0);
                    }
                } else if (GameState.columnUnlocked[GameState.selectedIndex + (i -
                        1) * 3] == 0) {
                    GameState.iconSet.paintFrame(g, 14, 32 + (i - 3) * 44 + 0, 123, 0);
                } else {
                    GameState.iconSet.paintFrame(g, 16 + (i << 1) +
                            GameState.selectedIndex * 12, 32 + (i - 3) * 44 + 0, 123, 0);
                }
            }
            g = cloneGraphics;
            GameState.redrawItems = false;
        }
        // The per-frame pass repaints the lit slot in its highlighted frame on top of the
        // backBuffer copy when gridMode is 1.
        for (int i = 0; i < 6; i++) {
            if (i < 3) {
                if (GameState.gridMode == 1 && i == GameState.selectedColumn) {
                    if (i > 0 && GameState.columnUnlocked[GameState.selectedIndex + (i -
                            1) * 3] == 0) {
                        GameState.iconSet.paintFrame(g, 15, 88 - 12 + (i - 1) * 44 + 0, 88, 0);
                    } else {
                        GameState.iconSet.paintFrame(g, 17 + (i << 1) +
                                GameState.selectedIndex * 12, 88 - 12 + (i - 1) * 44 + 0, 88, 0);
                    }
                }
                if (GameState.slotFilled[GameState.selectedIndex * 6 + i] == 1) {
                    GameState.iconSet.paintFrame(g, 69, 19 - 3 + 32 + i * 44, 103, 0);
                }
            } else {
                if (GameState.gridMode == 1 && i == GameState.selectedColumn) {
                    if (GameState.columnUnlocked[GameState.selectedIndex + (i -
                            1) * 3] == 0) {
                        GameState.iconSet.paintFrame(g, 15, 32 + (i - 3) * 44 + 0, 123, 0);
                    } else {
                        GameState.iconSet.paintFrame(g, 17 + (i << 1) +
                                GameState.selectedIndex * 12, 32 + (i - 3) * 44 + 0, 123, 0);
                    }
                }
                if (GameState.slotFilled[GameState.selectedIndex * 6 + i] == 1) {
                    GameState.iconSet.paintFrame(g, 69, 19 - 3 + 32 + (i - 3) *
                            44, 138, 0);
                }
            }
        }
        GameScreens.drawStatusBar(g, 190);
        // The popup is drawn only while guideActive; navigateSlots checks the same condition
        // before letting left, right or key 19 act on this screen.
        if (GameState.guideActive && GameState.hasPopup()) {
            GameState.drawPopup(g);
        }
    }

    /**
     * Paints GameState.effectLayer into backBuffer at y 110 in bold; returns without drawing while
     * the layer is null.
     */
    static void drawOverlay() {
        if (GameState.effectLayer == null) {
            return;
        }
        Graphics g = GameState.backBuffer;
        GameState.effectLayer.setFontStyle(Font.STYLE_BOLD);
        GameState.effectLayer.paintClipped(g, 0, 0, 110, 0, 0, 0);
    }

    /**
     * Steps the option in the selected row by delta and wraps it inside optionRanges[row], which
     * holds {min, max}: with range {66, 67}, 67 + 1 becomes 66 and 66 - 1 becomes 67. Rows whose
     * value is -1 are fixed and left alone. Afterwards newGameSelected, secondOptionOn,
     * secondOptionOff and rowIndex are derived again from rows 0, 1 and 2.
     */
    static void adjustOption(int delta) {
        int[] arr = GameState.optionValues;
        int[][] range = GameState.optionRanges;
        if (arr[GameState.selectedIndex] == -1) {
            return;
        }
        // Marks the edited row's bit 4 + row so its text is repainted.
        GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex;
        arr[GameState.selectedIndex] += delta;
        if (arr[GameState.selectedIndex] > range[GameState.selectedIndex][1]) {
            arr[GameState.selectedIndex] = range[GameState.selectedIndex][0];
        }
        if (arr[GameState.selectedIndex] < range[GameState.selectedIndex][0]) {
            arr[GameState.selectedIndex] = range[GameState.selectedIndex][1];
        }
        // Value 66 in row 0 means a new game, the value initNewGame writes for row 0. While row 0
        // holds 66, a step on screen 18 requests a restart, or queues transition 7 in the
        // tutorial; any other value resets the selection.
        GameState.newGameSelected = GameState.optionValues[0] == 66;
        GameState.redrawItems = true;
        if (!GameState.newGameSelected) {
            GameState.resetSelection();
        } else if (GameState.currentScreen == 18) {
            if (!GameState.inTutorial) {
                GameState.restartRequested = true;
            } else {
                GameState.queueTransition(7);
            }
        }
        // A negative row-1 value leaves secondOptionOn as it was; otherwise it is true only for
        // 53. secondOptionOff is set to its inverse on every call.
        if (GameState.optionValues[1] >= 0) {
            GameState.secondOptionOn = GameState.optionValues[1] == 53;
        }
        GameState.secondOptionOff = !GameState.secondOptionOn;
        // Row-2 values from 63 up map to rowIndex 0, 1, 2 and so on, matching the 63 + rowIndex
        // text id drawDetailScreen shows.
        if (GameState.optionValues[2] >= 63) {
            GameState.rowIndex = GameState.optionValues[2] - 63;
        }
    }

    /**
     * Clears all 17 item hints, so drawMenuRow shows no hint marks, and sets slideInverted so
     * updateScroll collapses the slide on its next run.
     */
    private static void resetSlots() {
        for (int i = 0; i < 17; i++) {
            GameState.itemHints[i] = null;
        }
        GameState.writeSlot(2, -1, 1, 384);
        GameState.writeSlot(3, 0, 1, 384);
        GameState.slideInverted = true;
    }

    /**
     * Moves up with wraparound to the last item; with itemCount 0 the index ends at -1.
     */
    private static void selectPreviousItem() {
        GameState.selectedIndex--;
        if (GameState.selectedIndex < 0) {
            GameState.selectedIndex = GameState.itemCount - 1;
        }
        setSelectedIndex(GameState.selectedIndex);
    }

    /**
     * slideSize -1 is the idle marker: updateScroll and drawScroll return at once on it, and the
     * -1 waiting state of handleCommandEntry waits for it.
     */
    static void resetScroll() {
        GameState.slideSize = -1;
        GameState.slideOffset = 0;
        GameState.prevSlideSize = -1;
        GameState.prevSlideOffset = 0;
        GameState.writeSlot(3, -1, 4, 0);
        GameState.writeSlot(2, 0, 4, 0);
    }

    /**
     * Acts on the screen-7 dialog. Row 0 runs the action chosen by actionCode: codes 0 and 6 reach
     * the save at the end, the others return before it, and unknown codes return with nothing
     * done. Row 1 pops the dialog, except that code 5 first puts the grid back into column
     * selection and code 4 opens screen 52 instead of popping.
     */
    private static void handleConfirm() {
        if (GameState.selectedIndex == 0) {
            switch (GameState.actionCode) {
                case 0:
                    GameState.pendingReload = true;
                    break;
                case 1:
                    // Code 1 pops two screens before calling startShot(true) and skips the save.
                    GameScreens.popState();
                    GameScreens.popState();
                    GameState.startShot(true);
                    return;
                case 2:
                    // Code 2 clears savedSlot, resets the stage, reloads assets and finishes
                    // through changeScreen(true), which saves and pops by itself.
                    GameState.savedSlot = -1;
                    GameState.resetStage();
                    GameScreens.loadAssets();
                    GameState.selectedIndex = 0;
                    GameState.textFont.setMode(1);
                    changeScreen(true);
                    return;
                case 3:
                    // Code 3 sets both class flags, so handleStateTransition ids 11 and 12
                    // afterwards open their screens directly instead of going through screen 57.
                    GameState.classFlags[0] = 1;
                    GameState.classFlags[1] = 1;
                    ScreenController.resetGameData();
                    GameState.setDirty(true);
                    GameScreens.popState();
                    return;
                case 4:
                    GameScreens.enterStage(-1, -1, true);
                    GameState.setScreenState(3);
                    return;
                case 5:
                    // Code 5 completes a purchase prepared by navigateSlots, which stored the
                    // price in slotCost. After popState, selectedIndex is read as the tab and
                    // selectedColumn as the slot, so tab 1, slot 3 is entry 9.
                    GameScreens.popState();

                    // gold is mirrored into statValues[6] so the stats hold the new balance.
                    GameState.gold -= GameState.slotCost;
                    GameState.statValues[6] = GameState.gold;
                    GameState.slotFilled[GameState.selectedIndex * 6 +
                            GameState.selectedColumn] = 1;

                    // Exactly one slot of the tab is equipped afterwards, the bought one; the
                    // other five entries of that tab are set to 0.
                    for (int i = 0; i < 6; i++) {
                        if (i == GameState.selectedColumn) {
                            GameState.slotEquipped[GameState.selectedIndex * 6 + i] = 1;
                        } else {
                            GameState.slotEquipped[GameState.selectedIndex * 6 + i] = 0;
                        }
                    }

                    // The checksum is recomputed after the arrays change and before it is stored
                    // in slotChecksums.
                    GameScreens.computeChecksum();
                    GameState.slotChecksums[GameState.checksumSlot] = GameState.currentChecksum;
                    GameState.dirtyFlags = -1;
                    // savedSlots[1] keeps slotFilled at offsets 42 to 59 and slotEquipped at 60 to
                    // 77, the layout screen 57 reads back; filled entries are copied only when
                    // menuMode is 2, equipped entries on every call.
                    for (int i = 0; i < 18; i++) {
                        if (GameState.menuMode == 2) {
                            GameState.savedSlots[1][42 + i] = GameState.slotFilled[i];
                        }
                        GameState.savedSlots[1][60 + i] = GameState.slotEquipped[i];
                    }
                    ScreenController.persistGameData(true);

                    // Each slot has message id 364 + tab*12 + slot*2, so tab 1, slot 3 gives 382.
                    // In guided mode the message also shows text 335 and passes Integer.MAX_VALUE
                    // instead of 40 as its last argument.
                    final String s = GameState.getText(364 + GameState.selectedIndex * 12 +
                            GameState.selectedColumn * 2);
                    if (GameState.guideActive) {
                        GameState.showMessage(s + "\n" + GameState.getText(335), null, 0, 110,
                                (Graphics.VCENTER | Graphics.HCENTER), false, Integer.MAX_VALUE);
                        return;
                    }
                    GameState.showMessage(s, null, 0, 110, (Graphics.VCENTER | Graphics.HCENTER), true, 40);
                    return;
                case 6:
                    // Code 6 equips without buying: the one-hot equip step matches code 5, and the
                    // copy into savedSlots[1] runs only when menuMode is 2, before the shared save
                    // below.
                    GameScreens.popState();
                    for (int i = 0; i < 6; i++) {
                        if (i == GameState.selectedColumn) {
                            GameState.slotEquipped[GameState.selectedIndex * 6 + i] = 1;
                        } else {
                            GameState.slotEquipped[GameState.selectedIndex * 6 + i] = 0;
                        }
                    }

                    GameScreens.computeChecksum();
                    GameState.slotChecksums[GameState.checksumSlot] = GameState.currentChecksum;
                    GameState.dirtyFlags = -1;
                    for (int i = 0; i < 18; i++) {
                        if (GameState.menuMode == 2) {
                            GameState.savedSlots[1][60 + i] = GameState.slotEquipped[i];
                        }
                    }
                    break;
                default:
                    return;
            }
            ScreenController.persistGameData(true);
        } else {
            switch (GameState.actionCode) {
                case 5:
                    // gridMode 1 returns the slot grid to choosing a column once the dialog is
                    // gone.
                    GameState.gridMode = 1;
                    break;
                case 4:
                    GameScreens.openScreen(52, true);
                    return;
            }
            // refreshRequested is true only for the duration of popState.
            GameState.refreshRequested = true;
            GameScreens.popState();
            GameState.refreshRequested = false;
        }
    }

    /**
     * Runs the screen-6 command whose item id is cmd; the three flags are set before the switch
     * for every cmd, including ones without a case.
     */
    private static void handleCommand(int cmd) {
        GameState.screenDirty = true;
        GameState.dirtyFlagsB = true;
        GameState.dirtyFlagsC = false;
        switch (cmd) {
            case 51:
                GameScreens.selectItem(0);
                break;
            case 48:
                GameScreens.selectItem(1);
                break;
            case 50:
                GameScreens.selectItem(2);
                break;
            case 49:
                GameScreens.openScreen(18, false);
                break;
            // Command 47 clears the overlay, pops one screen and clears inTutorial when in the
            // tutorial, then moves to state 4; key 19 on screen 6 also runs it through
            // handleKeyInput.
            case 47:
                GameState.clearOverlay();
                if (GameState.inTutorial) {
                    GameState.refreshRequested = true;
                    GameScreens.popState();
                    GameState.refreshRequested = false;
                    GameState.inTutorial = false;
                }
                GameState.setScreenState(4);
                // autoLoad turns on once savedSlot is not -1 and stays on until used: with a new
                // game selected the saved slot is requested at once and autoLoad cleared.
                if (!GameState.autoLoad) {
                    GameState.autoLoad = GameState.savedSlot != -1;
                }
                if (GameState.autoLoad && GameState.newGameSelected) {
                    GameState.autoLoad = false;
                    GameState.requestState(GameState.savedSlot, true);
                }
                GameState.resetGroup(0);
                GameState.hintShown = false;
                GameState.hintPending = false;
                GameState.menuDirty = true;
                break;
        }
    }

    /**
     * Sets up the slide band. The first argument becomes slideTop, the band's centre, and
     * slideBase is that centre minus half the height; the third argument goes only to writeSlot.
     * For arguments 110 and 75, slideTop is 110, slideBase 73 and slideSize (110 - 73)*2 = 74, as
     * the integer halving drops a pixel for odd heights.
     */
    private static void startScroll(int slideBase, int slideSize, int slideTop) {
        GameState.slideSize = 0;
        GameState.slideOffset = 0;
        // The previous values are zeroed so the next updateScroll sees a change from them and
        // marks the list dirty.
        GameState.prevSlideSize = 0;
        GameState.prevSlideOffset = 0;
        GameState.slideTop = slideBase;
        GameState.slideBase = slideBase - slideSize / 2;
        GameState.writeSlot(3, 0, 4, 0);
        GameState.writeSlot(3, slideSize, 1, 512);
        GameState.writeSlot(2, 0, 4, 0);
        GameState.writeSlot(2, slideTop, 1, 512);
        GameState.slideInverted = false;
        GameState.slideOffset = 176;
        GameState.slideSize = (GameState.slideTop - GameState.slideBase) * 2;
    }

    /**
     * Called on every handleCommandEntry call. While not inverted it sets a full-width band,
     * offset 176 and size from slideTop and slideBase, and writes both to slots 2 and 3; when
     * inverted it collapses the band to size -1, the idle value. A change from the previous size
     * or offset sets dirtyFlags 4091, which is bits 0, 1 and 3 to 11: the background, row bits 4
     * to 11, but not the scene-layer bit 2.
     */
    private static void updateScroll() {
        if (GameState.slideSize == -1) {
            return;
        }
        if (!GameState.slideInverted) {
            GameState.slideOffset = 176;
            GameState.slideSize = (GameState.slideTop - GameState.slideBase) * 2;
            GameState.writeSlot(2, 176, 4, 0);
            GameState.writeSlot(3, GameState.slideSize, 4, 0);
            if (GameState.slideSize != GameState.prevSlideSize || GameState.slideOffset != GameState.prevSlideOffset) {
                GameState.dirtyFlags |= 4091;
                GameState.prevSlideOffset = GameState.slideOffset;
                GameState.prevSlideSize = GameState.slideSize;
            }
        } else {
            GameState.slideOffset = 0;
            GameState.slideSize = -1;
            if (GameState.slideSize != GameState.prevSlideSize || GameState.slideOffset != GameState.prevSlideOffset) {
                GameState.dirtyFlags |= 4091;
                GameState.prevSlideOffset = GameState.slideOffset;
                GameState.prevSlideSize = GameState.slideSize;
            }
        }
        if (GameState.slideSize != GameState.prevSlideSize || GameState.slideOffset != GameState.prevSlideOffset) {
            GameState.dirtyFlags |= 4091;
        } else {
            if (GameState.slideOffset < 0) {
                GameState.slideInverted = false;
                GameState.slideOffset = 0;
                GameState.slideSize = -1;
            }
        }
    }

    /**
     * Draws the band into the given Graphics, centred horizontally: offset 176 gives x 0 and width
     * 176. It starts half the size above slideTop and is slideSize + 10 high.
     */
    private static void drawScroll(Graphics g) {
        if (GameState.slideSize == -1) {
            return;
        }
        drawClipped(g, (176 - GameState.slideOffset) / 2,
                GameState.slideTop - GameState.slideSize / 2,
                GameState.slideOffset, GameState.slideSize + 10);
    }


    private static void drawClipped(Graphics g, int x, int y, int w, int h) {
        GameState.clipDraw(g, x, y, w, h);
    }

    /**
     * Sets or clears bit 31 of itemFlags[idx]; the mask 0x7FFFFFFF keeps every other bit.
     */
    static void setBit31(int idx, boolean flag) {
        if (flag) {
            GameState.itemFlags[idx] |= 0x80000000;
        } else {
            GameState.itemFlags[idx] &= 0x7FFFFFFF;
        }
    }

    /**
     * Same for bit 30; 0xBFFFFFFF is the complement of 0x40000000.
     */
    static void setBit30(int idx, boolean flag) {
        if (flag) {
            GameState.itemFlags[idx] |= 0x40000000;
        } else {
            GameState.itemFlags[idx] &= 0xBFFFFFFF;
        }
    }

    /**
     * Same for bit 29, with mask 0xDFFFFFFF.
     */
    static void setBit29(int idx, boolean flag) {
        if (flag) {
            GameState.itemFlags[idx] |= 0x20000000;
        } else {
            GameState.itemFlags[idx] &= 0xDFFFFFFF;
        }
    }

    /**
     * Passes the pair to GameState.setOptionValue with both trailing flags false.
     */
    static void applyCommand(int typeId, int value) {
        GameState.setOptionValue(typeId, value, false, false);
    }

    /**
     * Input for screens 52 and 55. Up and down cycle selectedIndex over the three rows of
     * drawDetailScreen; keyPrev and keyNext step the value of the selected row. Moves queue
     * transition -1, fire queues 7 and key 19 queues 9, the same codes the other navigate handlers
     * use.
     */
    private static void navigateItems() {
        if (GameState.keyUp) {
            GameState.selectedIndex--;

            if (GameState.selectedIndex < 0) {
                GameState.selectedIndex = 2;
            }
            GameState.queueTransition(-1);
        } else if (GameState.keyDown) {
            GameState.selectedIndex++;

            if (GameState.selectedIndex > 2) {
                GameState.selectedIndex = 0;
            }
            GameState.queueTransition(-1);
        }
        int delta = 0;
        if (GameState.keyNext) {
            delta = 1;
            GameState.queueTransition(-1);
        } else if (GameState.keyPrev) {
            delta = -1;
            GameState.queueTransition(-1);
        }
        if (delta != 0) { //changed selection
            if (GameState.selectedIndex == 2) {
                // Row 2 cycles cellIndex over 4 cells, or 3 when off screen 55 with rowIndex 2.
                // The modulus is added before % so a step of -1 stays non-negative: cell 0 with 4
                // cells gives (0 - 1 + 4) % 4 = 3.
                GameState.cellIndex = (GameState.cellIndex + delta +
                        (GameState.currentScreen != 55 && GameState.rowIndex == 2 ? 3 : 4)) %
                        (GameState.currentScreen != 55 && GameState.rowIndex == 2 ? 3 : 4);
            } else if (GameState.selectedIndex == 1) {
                GameState.rowIndex = (GameState.rowIndex + delta +
                        GameState.getRowCount(GameState.groupIndex)) % GameState.getRowCount(
                        GameState.groupIndex);
                // On screen 52, row 2 offers cells 0 to 2, so a cell of 3 carried over from
                // another row is pulled back to 2.
                if (GameState.rowIndex == 2 && GameState.currentScreen == 52 && GameState.cellIndex == 3) {
                    GameState.cellIndex = 2;
                }
            } else {
                // Java % keeps the sign, so groupIndex 0 with delta -1 gives -1, which the next
                // check turns into columnCount - 1.
                GameState.groupIndex = (GameState.groupIndex + delta) % GameState.columnCount;
                if (delta < 0 && GameState.groupIndex < 0) {
                    GameState.groupIndex = GameState.columnCount - 1;
                }
                if (delta > 0 && GameState.groupIndex >= GameState.columnCount) {
                    GameState.groupIndex = 0;
                }
            }
        }
        // Checked on every call: if the current row is locked for this group,
        // unlocked[groupIndex*3 + rowIndex] being 0, rowIndex falls back to 0.
        if (GameState.unlocked[GameState.groupIndex * 3 + GameState.rowIndex] == 0) {
            GameState.rowIndex = 0;
        }
        // Fire on screen 52 in guided mode enters the stage with the chosen group and cell;
        // otherwise screen 63 opens with transition 2 from screen 52 or 1 from 55, and
        // selectedIndex is set to 3.
        if (GameState.keyFire) {
            if (GameState.currentScreen == 52 && GameState.guideActive) {
                GameState.storeValue(0, 3 + GameState.chosenSlot, 0, 0x40000);
                GameState.shopOpen = true;
                GameState.setTransition(2);
                GameState.lastRow = GameState.rowIndex;

                GameScreens.enterStage(GameState.groupIndex, GameState.cellIndex, false);
            } else {
                GameState.setTransition((GameState.currentScreen == 52) ? 2 : 1);
                GameScreens.openScreen(63, false);
                GameState.transitionType = 0;
                GameState.selectedIndex = 3;
            }
            GameState.queueTransition(7);
        } else if (GameState.isKeyPressed(19)) {
            GameScreens.popState();
            GameState.queueTransition(9);
        }
    }

    /**
     * Input for screen 66: keyPrev and keyNext wrap selectedIndex over the four slots of
     * drawUpgradeList; fire is not handled here, and key 19 pops the screen only while fire is not
     * held.
     */
    private static void navigateMenu() {
        if (GameState.keyPrev) {
            GameState.selectedIndex--;
            GameState.wait = 0;

            if ((GameState.selectedIndex < 0)) {
                GameState.selectedIndex = 3;
            }
            GameState.queueTransition(-1);
        } else if (GameState.keyNext) {
            GameState.selectedIndex++;
            GameState.wait = 0;

            if ((GameState.selectedIndex > 3)) {
                GameState.selectedIndex = 0;
            }
            GameState.queueTransition(-1);
        }

        if (!GameState.keyFire) {
            if (GameState.isKeyPressed(19)) {
                GameScreens.popState();
                GameState.queueTransition(9);
            }
        }
    }

    /**
     * Input for screen 67. Up and down move columnIndex, the top row of drawSkillGrid, and stop at
     * 0 and 7 instead of wrapping. Reaching row 7 resets the column to 0 because that row has a
     * single entry.
     */
    private static void navigateTabs() {
        if (GameState.keyUp) {
            GameState.columnIndex--;
            GameState.wait = 0;

            if ((GameState.columnIndex < 0)) {
                GameState.columnIndex = 0;
            }
            GameState.queueTransition(-1);
        } else if (GameState.keyDown) {
            GameState.columnIndex++;
            GameState.wait = 0;

            if ((GameState.columnIndex > 7)) {
                GameState.columnIndex = 7;
            }
            if (GameState.columnIndex == 7 && GameState.selectedIndex > 0) {
                GameState.selectedIndex = 0;
            }
            GameState.queueTransition(-1);
        }
        // keyPrev and keyNext wrap the column over 0 to 2, or over 0 alone on row 7; for example
        // column 0 on row 3 with keyPrev becomes 2.
        if (GameState.keyPrev) {
            GameState.selectedIndex--;
            GameState.wait = 0;

            if ((GameState.selectedIndex < 0)) {
                GameState.selectedIndex = GameState.columnIndex == 7 ? 0 : 2;
            }
            GameState.queueTransition(-1);
        } else if (GameState.keyNext) {
            GameState.selectedIndex++;
            GameState.wait = 0;

            if ((GameState.selectedIndex > (GameState.columnIndex == 7 ? 0 : 2))) {
                GameState.selectedIndex = 0;
            }
            GameState.queueTransition(-1);
        }

        if (!GameState.keyFire) {
            if (GameState.isKeyPressed(19)) {
                GameScreens.popState();
                GameState.queueTransition(9);
            }
        }
    }

    /**
     * Input for screen 65, two choices: fire opens screen 66 for choice 0 or screen 67 for choice
     * 1, resetting columnIndex so the skill grid starts at its top row. Key 19 pops and then sets
     * selectedIndex to 3.
     */
    private static void navigateOptions() {
        if (GameState.keyPrev) {
            GameState.selectedIndex--;

            if ((GameState.selectedIndex < 0)) {
                GameState.selectedIndex = 1;
            }
            GameState.queueTransition(-1);
        } else if (GameState.keyNext) {
            GameState.selectedIndex++;

            if ((GameState.selectedIndex > 1)) {
                GameState.selectedIndex = 0;
            }
            GameState.queueTransition(-1);
        }
        if (GameState.keyFire) {
            switch (GameState.selectedIndex) {
                case 0:
                    GameScreens.openScreen(66, false);
                    break;
                case 1:
                    GameScreens.openScreen(67, false);
                    GameState.columnIndex = 0;
                    break;
            }
            GameState.queueTransition(7);
        } else if (GameState.isKeyPressed(19)) {
            GameScreens.popState();
            GameState.selectedIndex = 3;
            GameState.queueTransition(9);
        }
    }

    /**
     * Input for screen 63. In menuMode 2 the rows are 0 to 3, otherwise only 2 and 3, matching the
     * icons drawRosterScreen draws. keyPrev below the lower bound wraps to 3 and keyNext past 3
     * wraps to the lower bound: menuMode 1 at row 2 with keyPrev goes to 3.
     */
    private static void navigateShop() {
        if (GameState.keyPrev) {
            GameState.selectedIndex--;

            if ((GameState.selectedIndex < (GameState.menuMode == 2 ? 0 : 2))) {
                GameState.selectedIndex = 3;
            }
            GameState.queueTransition(-1);
        } else if (GameState.keyNext) {
            GameState.selectedIndex++;

            if ((GameState.selectedIndex > 3)) {
                GameState.selectedIndex = GameState.menuMode == 2 ? 0 : 2;
            }
            GameState.queueTransition(-1);
        }
        if (GameState.keyFire) {
            // Key 18 on any row, or key 5 on row 3, starts play: with a resumeCount above 0 and
            // transitionType 1 it restores cellIndex and groupIndex and moves to state 3;
            // otherwise it stores the slot value and enters the stage with transition 1 for
            // menuMode 1 or 2 for any other mode.
            if (GameState.isKeyPressed(18) ||
                    GameState.selectedIndex == 3 && GameState.isKeyPressed(5)) {
                if (GameState.resumeCount > 0 && GameState.transitionType == 1) {
                    GameState.cellIndex = GameState.resumeCount;
                    GameState.groupIndex = GameState.resumeGroup;
                    GameState.resumeFlag = 0;
                    GameState.setScreenState(3);
                } else {
                    GameState.storeValue(0, 3 + GameState.chosenSlot, 0, 0x40000);
                    GameState.shopOpen = true;
                    if (GameState.menuMode == 1) {
                        GameState.setTransition(1);
                    } else {
                        GameState.setTransition(2);
                    }

                    GameScreens.enterStage(GameState.groupIndex, GameState.cellIndex, false);
                }
            }
            // Key 5 on rows 0, 1 and 2 opens screens 56, 64 and 65; row 3 has no case here.
            if (GameState.isKeyPressed(5)) {
                switch (GameState.selectedIndex) {
                    case 0:
                        GameScreens.openScreen(56, false);
                        break;
                    case 1:
                        GameScreens.openScreen(64, false);
                        break;
                    case 2:
                        GameScreens.openScreen(65, false);
                        break;
                }
            }
            GameState.queueTransition(7);
        } else if (GameState.isKeyPressed(19)) {
            // Key 19 here selects item 2 instead of popping.
            GameScreens.selectItem(2);
            GameState.queueTransition(9);
        }
    }

    /**
     * Input for screens 56 and 64. In gridMode 0 keyPrev and keyNext move between the three tabs
     * (selectedIndex); in gridMode 1 they move between the six slots of the tab (selectedColumn).
     * Both wrap checks run after either move, with only one index changed.
     */
    private static void navigateSlots() {
        if (GameState.keyPrev) {
            if (GameState.gridMode == 0) {
                GameState.selectedIndex--;
            } else {
                // While the guide popup is up on screen 56, keyPrev and keyNext are ignored,
                // including the transition.
                if (GameState.guideActive && GameState.hasPopup() &&
                        GameState.currentScreen == 56) {
                    return;
                }
                GameState.selectedColumn--;
                GameState.wait = 0;
            }
            if (GameState.selectedIndex < 0) {
                GameState.selectedIndex = 2;
            }
            if (GameState.selectedColumn < 0) {
                GameState.selectedColumn = 5;
            }
            GameState.queueTransition(-1);
        } else if (GameState.keyNext) {
            if (GameState.gridMode == 0) {
                GameState.selectedIndex++;
            } else {
                if (GameState.guideActive && GameState.hasPopup() &&
                        GameState.currentScreen == 56) {
                    return;
                }
                GameState.selectedColumn++;
                GameState.wait = 0;
            }
            if (GameState.selectedIndex > 2) {
                GameState.selectedIndex = 0;
            }
            if (GameState.selectedColumn > 5) {
                GameState.selectedColumn = 0;
            }
            GameState.queueTransition(-1);
        }

        // Fire marks the slot icons for repaint. Transition 7 is queued only when cursorState is
        // not -1; handleCommandEntry calls setCursor with 175 or -1 just before this, by whether
        // the slot can act or gridMode is 0.
        if (GameState.keyFire) {
            GameState.redrawItems = true;
            if (GameState.cursorState != -1) {
                GameState.queueTransition(7);
            }
            // In guided mode on screen 56 with the popup up, key 5 closes the popup, ends the
            // guide, saves and opens screen 64; other fire keys go on to the normal handling
            // below.
            if (GameState.guideActive && GameState.hasPopup() && GameState.currentScreen == 56) {
                if (GameState.isKeyPressed(5)) {
                    GameState.closePopup();
                    GameState.gridMode = 0;
                    GameState.guideActive = false;
                    ScreenController.persistGameData(true);
                    GameScreens.openScreen(64, true);
                    return;
                }
            }
            // The first fire enters column selection; the second acts on the chosen slot.
            if (GameState.gridMode == 0) {
                GameState.gridMode = 1;
            } else if (GameState.gridMode == 1) {
                if (GameState.currentScreen == 56) {
                    final int cost = GameState.getCost(GameState.selectedColumn);
                    if (cost <= GameState.gold) {
                        // A slot can be bought when its price is within gold, it is not yet
                        // filled, and it is column 0 or its column is unlocked for the tab. The
                        // price is kept in slotCost for selectItem(5); handleConfirm's actionCode
                        // 5 path later deducts it.
                        if (GameState.selectedColumn > 0 && GameState.columnUnlocked[GameState.selectedIndex + (
                                GameState.selectedColumn - 1) * 3] == 1 && GameState.slotFilled[GameState.selectedIndex * 6 +
                                GameState.selectedColumn] == 0 ||
                                GameState.selectedColumn == 0 && GameState.slotFilled[GameState.selectedIndex * 6 +
                                GameState.selectedColumn] == 0) {
                            GameState.slotCost = cost;
                            GameScreens.selectItem(5);
                        }
                    }
                } else {
                    // On screen 64, fire equips a filled, unequipped slot at once, with the same
                    // one-hot update, checksum and save as handleConfirm's code 6, plus the slot's
                    // message.
                    if (GameState.slotFilled[GameState.selectedIndex * 6 +
                            GameState.selectedColumn] == 1 && GameState.slotEquipped[GameState.selectedIndex * 6 +
                            GameState.selectedColumn] == 0) {

                        for (int i = 0; i < 6; i++) {
                            if (i == GameState.selectedColumn) {
                                GameState.slotEquipped[GameState.selectedIndex * 6 + i] =
                                        1;
                            } else {
                                GameState.slotEquipped[GameState.selectedIndex * 6 + i] =
                                        0;
                            }
                        }

                        GameScreens.computeChecksum();
                        GameState.slotChecksums[GameState.checksumSlot] =
                                GameState.currentChecksum;
                        GameState.dirtyFlags = -1;
                        for (int i = 0; i < 18; i++) {
                            if (GameState.menuMode == 2) {
                                GameState.savedSlots[1][60 + i] = GameState.slotEquipped[i];
                            }
                        }
                        ScreenController.persistGameData(true);

                        final String s = GameState.getText(364 + GameState.selectedIndex * 12 +
                                GameState.selectedColumn * 2);

                        GameState.showMessage(s, null, 0, 110, (Graphics.VCENTER | Graphics.HCENTER), true, 40);
                    }
                }
            }
        } else if (GameState.isKeyPressed(19)) {
            // Key 19 is ignored under the guide popup on screen 56. Otherwise it first leaves
            // column selection; from tab selection it ends the guide, saving once, and opens
            // screen 63 with transitionType 1 and selectedIndex 3.
            if (GameState.guideActive && GameState.hasPopup() &&
                    GameState.currentScreen == 56) {
                return;
            }
            if (GameState.gridMode == 1) {
                GameState.gridMode = 0;
            } else {
                if (GameState.guideActive) {
                    GameState.guideActive = false;
                    ScreenController.persistGameData(true);
                }
                GameScreens.openScreen(63, true);
                GameState.transitionType = 1;
                GameState.selectedIndex = 3;
            }
            GameState.queueTransition(9);
        }
    }

    /**
     * Generic input for the list screens handleCommandEntry sends here, in this order: key 19,
     * vertical moves, horizontal moves, option edits on screen 18, fire, and the screen-16 scroll
     * step. Key 19 returns before any later step runs.
     */
    private static void handleKeyInput() {
        if (GameState.isKeyPressed(19)) {
            // Taken together the terms require a row from 0 to 2, a screen other than 7 and 18,
            // and no tutorial.
            if (GameState.selectedIndex <= 2 && (GameState.currentScreen != 7 && GameState.currentScreen != 18
                    || GameState.inTutorial) && !GameState.inTutorial) {
                GameState.requestState(0, true);
            }

            switch (GameState.currentScreen) {
                case 6:
                    handleCommand(47);
                    GameState.queueTransition(9);
                    return;
                case 7:
                case 57:
                    GameState.refreshRequested = true;
                    GameScreens.popState();
                    GameState.refreshRequested = false;
                    GameState.queueTransition(9);
                    return;
                case 18:
                    if (GameState.inTutorial) {
                        GameState.hintShown = false;
                    }
                    GameState.refreshRequested = true;
                    GameScreens.popState();
                    GameState.refreshRequested = false;
                    GameState.queueTransition(9);
                    return;
                case 51:
                case 54:
                    // A save flagged by screen 57 through pendingSave is written once when leaving
                    // screen 51 or 54.
                    if (GameState.pendingSave) {
                        ScreenController.persistGameData(false);
                        GameState.getText(20 + GameState.statBonus);
                        GameState.pendingSave = false;
                    }
                    GameScreens.popState();
                    GameState.queueTransition(9);
                    return;
                case 52:
                case 55:
                case 56:
                case 63:
                case 64:
                case 65:
                    GameScreens.popState();
                    GameState.queueTransition(9);
                    break;
            }
            return;
        }
        // Up and down act on every screen except 8, 7 and 57. Screen 53 stops at the first and
        // last rows instead of wrapping, and screens 51 and 54 ignore vertical keys. The old row's
        // bit 4 + i is marked before the move, the new row's bit plus 4096 (bit 12) after it.
        if (!(GameState.currentScreen == 8 || GameState.currentScreen == 7 || GameState.currentScreen == 57)) {
            if (GameState.keyUp) {
                if (53 == GameState.currentScreen && GameState.selectedIndex <= 0) {
                    GameState.selectedIndex = 0;
                } else {
                    if (!(51 == GameState.currentScreen || 54 == GameState.currentScreen)) {
                        GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex;

                        selectPreviousItem();
                        // Disabled rows are skipped by repeating the step; at least one enabled
                        // row is needed for the loop to stop.
                        while (GameState.isDisabled(GameState.selectedIndex)) {
                            selectPreviousItem();
                        }
                        GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex |
                                4096;
                    }
                }
            } else if (GameState.keyDown) {
                if (53 == GameState.currentScreen &&
                        GameState.selectedIndex >= GameState.itemCount - 1) {
                    GameState.selectedIndex = GameState.itemCount - 1;
                } else {
                    if (!(51 == GameState.currentScreen || 54 == GameState.currentScreen)) {
                        GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex;

                        selectNextItem();
                        while (GameState.isDisabled(GameState.selectedIndex)) {
                            selectNextItem();
                        }
                        GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex |
                                4096;
                    }
                }
            }
        } else if (GameState.keyPrev || GameState.keyNext) {
            selectNextItem();
            GameState.queueTransition(-1);
        }

        if (51 == GameState.currentScreen || 54 == GameState.currentScreen ||
                63 == GameState.currentScreen || 52 == GameState.currentScreen) {
            if (GameState.keyPrev) {
                GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex;

                selectPreviousItem();
                // On screens 51 and 54 the step also skips slots whose slotAvailable entry is 0.
                while (GameState.isDisabled(GameState.selectedIndex) ||
                        (51 == GameState.currentScreen || 54 == GameState.currentScreen) &&
                                GameState.slotAvailable[GameState.selectedIndex] == 0) {
                    selectPreviousItem();
                }
                GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex | 4096;
                GameState.queueTransition(-1);
            } else if (GameState.keyNext) {
                GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex;

                selectNextItem();
                while (GameState.isDisabled(GameState.selectedIndex) ||
                        (51 == GameState.currentScreen || 54 == GameState.currentScreen) &&
                                GameState.slotAvailable[GameState.selectedIndex] == 0) {
                    selectNextItem();
                }
                GameState.dirtyFlags |= 1 << 4 + GameState.selectedIndex | 4096;
                GameState.queueTransition(-1);
            }
            // Cursor state 175 marks an available slot and -1 an unavailable one; setCursor runs,
            // and the screen is fully repainted, only when the state changes.
            if (51 == GameState.currentScreen || 54 == GameState.currentScreen) {
                int state = -1;
                if (GameState.slotAvailable[GameState.selectedIndex] == 1) {
                    state = 175;
                }
                if (GameState.cursorState != state) {
                    GameState.setCursor(state, 174);
                    GameState.dirtyFlags = -1;
                }
            }
        }
        // On screen 18, keyPrev and keyNext edit the option in the selected row.
        if (GameState.currentScreen == 18) {
            if (GameState.keyNext) {
                adjustOption(1);
            } else if (GameState.keyPrev) {
                adjustOption(-1);
            }
        }

        if (GameState.keyFire) {
            // Rows 0 to 2 reset the selection on fire, except on screens 7 and 18 outside the
            // tutorial.
            if (GameState.selectedIndex <= 2 && (GameState.currentScreen != 7 && GameState.currentScreen != 18
                    || GameState.inTutorial)) {
                GameState.resetSelection();
            }
            // isTurn is set for the code-2 action on screen 7 so the extra transition at the end
            // of this block is skipped for it.
            boolean isTurn = false;

            // Hidden rows never act on fire.
            if (!GameState.isHidden(GameState.selectedIndex)) {
                switch (GameState.currentScreen) {
                    case 6:
                        handleCommand(GameState.getItemId(GameState.selectedIndex));
                        GameState.queueTransition(7);
                        break;
                    case 7:
                        if (GameState.selectedIndex == 0 && GameState.actionCode == 2) {
                            isTurn = true;
                        }
                        GameState.queueTransition(7);
                        handleConfirm();
                        break;
                    case 8:
                        initNewGame();
                        GameState.queueTransition(7);
                        break;
                    case 16:
                        handleStateTransition();
                        GameState.queueTransition(7);
                        break;
                    case 18:
                        GameScreens.handleMenuAction();
                        if (GameState.inTutorial) {
                            GameState.queueTransition(7);
                        }
                        break;
                    case 51:
                        // Screen 51 accepts only available slots: the slot becomes chosenSlot,
                        // menuMode 2 is set and screen 52 opens; selectSlot gets the slot number
                        // plus 1.
                        if (GameState.slotAvailable[GameState.selectedIndex] == 1) {
                            GameState.chosenSlot = GameState.selectedIndex;
                            GameState.menuMode = 2;
                            GameState.selectSlot(GameState.selectedIndex + 1);

                            GameScreens.openScreen(52, false);
                            GameState.dirtyFlags = -1;
                        }
                        GameState.queueTransition(7);
                        break;
                    case 54:
                        if (GameState.slotAvailable[GameState.selectedIndex] == 1) {
                            GameState.chosenSlot = GameState.selectedIndex;
                            // Screen 54 calls beginTurn when the current sub-menu value is 10;
                            // otherwise it sets menuMode 1 and opens screen 55.
                            if (GameState.subMenuValues[GameState.subMenuIndex] == 10) {
                                GameScreens.beginTurn();
                            } else {
                                GameState.menuMode = 1;
                                GameState.selectSlot(GameState.selectedIndex + 1);
                                GameScreens.openScreen(55, false);
                            }

                            GameState.dirtyFlags = -1;
                        }
                        GameState.queueTransition(7);
                        break;
                    case 57:
                        // Screen 57, row 0: when the stage for this menuMode is unlocked it
                        // re-enters it directly; otherwise it restores saved slot data and opens
                        // screen 52 for menuMode 2 or 55 for menuMode 1. savedSlots[menuMode -
                        // 1][3] holds the chosen slot.
                        if (GameState.selectedIndex == 0) {
                            if (GameState.stageUnlocked[GameState.menuMode - 1] == 1) {
                                GameState.refreshRequested = true;
                                GameScreens.popState();
                                GameState.refreshRequested = false;
                                GameScreens.pushState();
                                GameScreens.enterStage(-1, -1, true);
                                GameState.storeValue(0, 3 + GameState.chosenSlot, 0, 0x40000);
                                GameState.setScreenState(3);
                            } else {
                                if (GameState.menuMode == 2) {
                                    GameState.commitSlot();
                                    GameState.chosenSlot = GameState.savedSlots[GameState.menuMode - 1][3];
                                    // Only the low 16 bits of the stat are kept, cast to short, as
                                    // the pendingStat that drawStatsBlock shows with statModifier
                                    // added.
                                    GameState.pendingStat =
                                            (short)(GameState.getStat(1 + GameState.chosenSlot, 0) &
                                                    0xFFFF);
                                    GameScreens.computeChecksum();
                                    GameState.slotChecksums[0] =
                                            GameState.currentChecksum;
                                    GameScreens.openScreen(52, true);
                                } else {
                                    // menuMode 1 restores all 18 slotFilled and slotEquipped
                                    // entries from offsets 42 and 60, the layout handleConfirm
                                    // writes.
                                    for (int i = 0; i < 18; i++) {
                                        GameState.slotFilled[i] = (byte) GameState.savedSlots[GameState.menuMode -
                                                1][42 + i];
                                        GameState.slotEquipped[i] = (byte) GameState.savedSlots[GameState.menuMode -
                                                1][60 + i];
                                    }
                                    GameState.chosenSlot = GameState.savedSlots[GameState.menuMode - 1][3];
                                    GameState.pendingStat =
                                            (short)(GameState.getStat(1 + GameState.chosenSlot, 0) &
                                                    0xFFFF);
                                    GameScreens.computeChecksum();
                                    GameScreens.openScreen(55, true);
                                }
                                GameState.requestState(1, true);
                            }
                        } else {
                            // Row 1 of screen 57: pendingSave is set when the class flag is clear,
                            // so the save happens on leaving the next screen; resumeCount is reset
                            // and screen 51 or 54 opens by menuMode.
                            if (GameState.classFlags[GameState.menuMode - 1] == 0) {
                                GameState.pendingSave = true;
                            }
                            GameState.resumeCount = 0;
                            GameState.setDirty(true);
                            GameScreens.computeChecksum();
                            if (GameState.menuMode == 2) {
                                GameScreens.openScreen(51, true);
                            } else {
                                GameScreens.openScreen(54, true);
                            }
                            GameState.requestState(1, true);
                        }

                        GameState.queueTransition(7);
                        System.out.println(" select 14");
                        break;
                }
            }
            // A further transition 7 is queued when cursorState is not -1, except on screens 8 and
            // 18 and in the isTurn case.
            if (GameState.currentScreen != 8 && GameState.currentScreen != 18 && GameState.cursorState != -1 && !isTurn) {
                GameState.queueTransition(7);
            }
        }
        // Screen 16 steps scrollOffset by 58 per call until it reaches 58 per item: with 4 items
        // and a start of 0 it stops at 232 after four calls.
        if (GameState.currentScreen == 16) {
            if (GameState.scrollOffset < 58 * GameState.itemCount) {
                GameState.scrollOffset += 58;
                GameState.dirtyFlags = -1;
            }
        }
        // Any direction key forces a full repaint.
        if (GameState.keyUp || GameState.keyDown || GameState.keyPrev || GameState.keyNext) {
            GameState.dirtyFlags = -1;
        }
    }

    /**
     * On the listed screens, queues transition -1 once per change of selectedIndex, which covers
     * the vertical moves in handleKeyInput that queue none themselves.
     */
    private static void updateSelectionState() {
        if (GameState.currentScreen == 16 || GameState.currentScreen == 6 ||
                GameState.currentScreen == 18 || GameState.currentScreen == 57 ||
                GameState.currentScreen == 7 || GameState.currentScreen == 56) {
            if (GameState.selectedIndex != GameState.lastSelected) {
                GameState.lastSelected = GameState.selectedIndex;
                GameState.queueTransition(-1);
            }
        }
    }

    /**
     * Scrolls the window so the selection stays inside rows listTop to listTop + visible - 1;
     * screen 16 shows 7 rows and screen 6 shows 5. A lastListIndex below 0 forces a recompute on
     * the first call.
     */
    private static void updateScrollWindow() {
        if (!GameState.isReady()) {
            return;
        }
        int visible = Integer.MAX_VALUE;
        if (GameState.currentScreen == 16) {
            visible = 7;
        } else if (GameState.currentScreen == 6) {
            visible = 5;
        }
        if (GameState.selectedIndex != GameState.lastListIndex) {
            if (GameState.lastListIndex < 0 || GameState.selectedIndex >= GameState.listTop + visible ||
                    GameState.selectedIndex < GameState.listTop) {
                // Moving down past the window puts the selection on the last visible row, moving
                // up puts it on the first. With 10 items and 7 visible: 6 to 7 sets listTop 1,
                // wrapping 0 to 9 sets listTop 3, and wrapping 9 to 0 sets listTop 0.
                if (GameState.selectedIndex > GameState.lastListIndex) {
                    GameState.listTop = GameState.selectedIndex - visible + 1;
                    if (GameState.listTop < 0) {
                        GameState.listTop = 0;
                    }
                } else {
                    GameState.listTop = GameState.selectedIndex;
                    if (GameState.listTop > GameState.itemCount - visible) {
                        GameState.listTop = GameState.itemCount - visible;
                    }
                }
            }
            GameState.lastListIndex = GameState.selectedIndex;
        }
    }

    /**
     * Moves down with wraparound to row 0.
     */
    private static void selectNextItem() {
        GameState.selectedIndex++;
        if (GameState.selectedIndex >= GameState.itemCount) {
            GameState.selectedIndex = 0;
        }
        setSelectedIndex(GameState.selectedIndex);
    }

    static void setSelectedIndex(int i) {
        GameState.selectedIndex = i;
    }

    /**
     * Prepares a list screen: marks dirty bits 0 to 23, selects row 0 and starts the slide with a
     * height of 15 pixels per item plus 12, plus header and footer heights when present. With 4
     * items and no header or footer the height is 72; a slideSize other than -1 replaces the
     * computed height.
     */
    static void setupList(boolean headerEnabled, int slideBase, int slideSize) {
        GameState.headerEnabled = headerEnabled;
        GameState.dirtyFlags |= 0xFFFFFF;
        setSelectedIndex(0);
        int h = GameState.itemCount * 15 + 0 + 12 + 0;
        if (headerEnabled) {
            GameState.titleFont.layoutText(GameState.headerText, 170, 0);
            // headerHeight is lineWidths[0] after layoutText, used as a line count, times the
            // font's ascent plus descent, plus 7; drawItemList uses it to place the rows.
            GameState.headerHeight =
                    Sprite.lineWidths[0] * (GameState.titleFont.getAscent() + GameState.titleFont.getDescent()) +
                            7 + 0;
            h += GameState.headerHeight;
        }

        if (GameState.footerText != null) {
            GameState.textFont.layoutText(GameState.footerText, 170, 0);
            h += Sprite.lineWidths[0] * (GameState.textFont.getAscent() + GameState.textFont.getDescent()) +
                    5;
        }

        if (slideSize != -1) {
            h = slideSize;
        }
        startScroll(slideBase, h, 176);
    }

    /**
     * Paints one list row at y. A lit row gets backdrop frame 1 at (88, y - 8) and bold text.
     * focused centres the text at 88; otherwise it is left-aligned at 11 with hint text 68 at the
     * right when itemHints[row] is set. showInfo prefixes the row number counted from 1, as in "2.
     * ".
     */
    private static void drawMenuRow(Graphics g, int y, int row, boolean highlighted, int menuId,
                                    boolean focused, boolean showInfo) {
        if (highlighted) {
            GameState.backdropSprite.paintClipped(g, 1, 88, y - 8, 0, 0, 0);
        }
        String text = null;
        text = GameState.getText(GameState.getItemId(row));
        if (GameState.isHidden(row)) {
            GameState.textFont.setFontStyle(highlighted ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
        } else {
            GameState.textFont.setFontStyle(highlighted ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
        }
        String label = text;
        if (showInfo) {
            label = (row + 1) + ". " + text;
        }
        if (focused) {
            GameState.textFont.drawText(g, label, 88, y, (Graphics.TOP | Graphics.HCENTER));
        } else {
            GameState.textFont.drawText(g, label, 11, y + 0, Graphics.TOP | Graphics.LEFT);
            if (GameState.itemHints[row] != null) {
                GameState.textFont.drawText(g, GameState.getText(68), 156 + 1 + 8,
                        y, Graphics.TOP | Graphics.RIGHT);
            }
        }
        // Blinks: for 5 of every 10 frame ticks a flagged row shows text 91 at the right, or else
        // a hidden row shows cursorSprite frame 8.
        if (GameState.getFrameTick() % 10 < 5) {
            if (GameState.isFlagged(row)) {
                GameState.textFont.setFontStyle(0);
                GameState.textFont.drawText(g, GameState.getText(91), 156 + 1 + 8,
                        y + 5, Graphics.VCENTER | Graphics.RIGHT);
            } else {
                if (GameState.isHidden(row)) {
                    GameState.cursorSprite.paintClipped(g, 8, 136 + 10, y - 2, 0, 0, 0);
                }
            }
        }

        // menuId is the text id of the row's value, -1 for none. The value is centred at x 132 and
        // wrapped as "< value >" when the row is lit and its range has more than one value, that
        // is when min differs from max.
        if (menuId != -1) {
            GameState.textFont.setFontStyle(highlighted ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
            String numStr = GameState.getText(menuId);
            int[][] range = GameState.optionRanges;
            if (highlighted && range[row][1] != range[row][0]) {
                numStr = new StringBuffer().append("< ").append(numStr).append(" >").toString();
            }
            GameState.textFont.drawText(g, numStr, 132, y + 0,
                    (Graphics.TOP | Graphics.HCENTER));
        }
    }

    /**
     * Draws screen 18's option list, where values is optionValues and each entry is a text id
     * shown beside its row. A full redraw paints the header and every row unlit into backBuffer,
     * 15 pixels apart, clearing each row's dirty bit; each frame then copies the background and
     * paints the selected row lit on top at y + 15*selectedIndex.
     */
    private static void drawItemList(Graphics g, int showIndex, int[] values) {
        int y = GameState.slideBase + 11;
        if (GameState.redrawAll) {
            Graphics buffer = GameState.backBuffer;

            if (GameState.headerEnabled) {
                GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
                GameState.textFont.layoutText(GameState.headerText, 170, 0);
                GameState.textFont.drawWrappedText(buffer, GameState.headerText, Sprite.lineWidths,
                        88, y + 1, 0, -1, Graphics.TOP | Graphics.HCENTER);
                y += GameState.headerHeight;
            }
            y += 1;

            for (int i = 0; i < GameState.itemCount; i++) {
                int h = 1 << 4 + i;

                if (showIndex == 0) {
                    if (values == null) {
                        drawMenuRow(GameState.backBuffer, y, i, false, -1, true, false);
                    } else {
                        drawMenuRow(GameState.backBuffer, y, i, false, values[i], false, false);
                    }
                }
                GameState.dirtyFlags &= ~h;
                y += 15;
            }

            // The footer is placed from the list's starting y, with labelFont.
            y = GameState.slideBase + 11;
            if (GameState.footerText != null) {
                y += 1;

                GameState.labelFont.setFontStyle(Font.STYLE_PLAIN);
                GameState.labelFont.layoutText(GameState.footerText, 170, 0);
                GameState.labelFont.drawWrappedText(buffer, GameState.footerText, Sprite.lineWidths,
                        88, y + 1, 0, -1, Graphics.TOP | Graphics.HCENTER);
            }
            GameState.redrawAll = false;
        }

        // y is advanced as in the redraw branch so the lit row lines up with its backBuffer copy.
        if (GameState.headerEnabled) {
            y += GameState.headerHeight;
        }
        y += 1;

        g.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (showIndex == 0) {
            if (values == null) {
                drawMenuRow(g, y + GameState.selectedIndex * 15, GameState.selectedIndex, true, -1, true,
                        false);
            } else {
                drawMenuRow(g, y + GameState.selectedIndex * 15, GameState.selectedIndex, true,
                        values[GameState.selectedIndex], false, false);
            }
        }
        // On redrawItems, only row 0 is cleared and repainted in backBuffer.
        if (GameState.redrawItems && !GameState.redrawAll) {
            if (values != null) {
                GameState.fillArea(GameState.backBuffer, 0, GameState.slideBase + 11, 176,
                        15);
                GameState.clipDraw(GameState.backBuffer, 0, GameState.slideBase + 11 - 3, 176,
                        15);
                drawMenuRow(GameState.backBuffer, GameState.slideBase + 11 + 1, 0, false,
                        values[0], false, false);
            }
            GameState.redrawItems = false;
        }
        GameState.fillArea(g, 0, 0, 176, 220);
    }

    /**
     * Input entry. The labelled block lets screen-specific cases break out past the tutorial step
     * and handleKeyInput, while the four updates after the block run for every screen. Screens 16
     * and 6 first reset their view.
     */
    static void handleCommandEntry() {
        if (GameState.currentScreen == 16 || GameState.currentScreen == 6) {
            GameState.resetView();
        }

        input:
        {
            switch (GameState.currentScreen) {
                // currentScreen -1 waits for the slide to finish. With pendingCommand 9999, set by
                // initNewGame, it waits for slideSize below 0 and then moves to state 12.
                // Otherwise it waits for slideSize 0 or less, switches to pendingScreen, applies
                // setFlagBit with pendingCommand and pendingArg, and selects pendingSecond unless
                // it is -1.
                case -1:
                    if (GameState.pendingCommand == 9999) {
                        if (GameState.slideSize < 0) {
                            resetScroll();
                            GameState.setScreenState(12);
                            if (GameState.newGameSelected) {
                                GameState.requestState(0, true);
                            }
                        }
                    } else {
                        if (GameState.slideSize <= 0) {
                            resetScroll();
                            GameState.currentScreen = GameState.pendingScreen;

                            GameScreens.setFlagBit(GameState.pendingCommand, GameState.pendingArg);
                            if (GameState.pendingSecond != -1) {
                                setSelectedIndex(GameState.pendingSecond);
                            }
                        }
                    }
                    break input;
                case 13:
                    ScreenController.updateBattle();
                    break input;
                case 16:
                    if (GameState.keyUp || GameState.keyDown) {
                        GameState.dirtyFlags = -1;
                    }
                    break;
                case 52:
                case 55:
                    navigateItems();
                    break input;
                case 56: {
                    // Cursor state is 175 when fire would buy the selected slot, by the same test
                    // navigateSlots uses, or in gridMode 0, and -1 otherwise; it is set before
                    // navigateSlots so that handler sees the current state.
                    int state = -1;
                    if (GameState.getCost(GameState.selectedColumn) <= GameState.gold) {
                        if (GameState.selectedColumn > 0 && GameState.columnUnlocked[GameState.selectedIndex + (
                                GameState.selectedColumn - 1) * 3] == 1 && GameState.slotFilled[GameState.selectedIndex * 6 +
                                GameState.selectedColumn] == 0 ||
                                GameState.selectedColumn == 0 && GameState.slotFilled[GameState.selectedIndex * 6 +
                                GameState.selectedColumn] == 0) {
                            state = 175;
                        }
                    }
                    if (GameState.gridMode == 0) {
                        state = 175;
                    }
                    if (GameState.cursorState != state) {
                        GameState.setCursor(state, 174);
                        GameState.dirtyFlags = -1;
                    }
                    navigateSlots();
                    break input;
                }
                case 60:
                    ScreenController.updateTutorial();
                    break input;
                case 61:
                    ScreenController.updateScrollList();
                    break input;
                case 62:
                    ScreenController.updateStatsScreen();
                    break input;
                case 63:
                    navigateShop();
                    break input;
                case 64: {
                    // Same for screen 64, where fire equips a filled, unequipped slot.
                    int state2 = -1;
                    if (GameState.slotFilled[GameState.selectedIndex * 6 +
                            GameState.selectedColumn] == 1 && GameState.slotEquipped[GameState.selectedIndex * 6 +
                            GameState.selectedColumn] == 0) {
                        state2 = 175;
                    }
                    if (GameState.gridMode == 0) {
                        state2 = 175;
                    }
                    if (GameState.cursorState != state2) {
                        GameState.setCursor(state2, 174);
                        GameState.dirtyFlags = -1;
                    }
                    navigateSlots();
                    break input;
                }
                case 65:
                    navigateOptions();
                    break input;
                case 66:
                    navigateMenu();
                    break input;
                case 67:
                    navigateTabs();
                    break input;
                case 68:
                    if (GameState.isKeyPressed(5)) {
                        if (GameState.guideActive) {
                            GameScreens.openScreen(56, false);
                        } else {
                            GameScreens.openScreen(63, false);
                            GameState.transitionType = 1;
                            GameState.selectedIndex = 3;
                        }
                    }
                    break input;
                default:
                    break;
            }
            // In the tutorial, savedSlot is forced to 2 and the screen fully repainted on every
            // call before key handling.
            if (GameState.inTutorial) {
                GameState.savedSlot = 2;
                GameState.dirtyFlags = -1;
            }
            handleKeyInput();
        }
        // These run for every screen, including those that broke out of the block.
        updateScrollWindow();
        updateSelectionState();
        updateScroll();
        // Direction keys set redrawItems on screens whose backBuffer layer depends on the
        // selection; on 56 and 64 only in gridMode 0, because in gridMode 1 the moving highlight
        // is painted on the screen layer.
        if ((GameState.keyPrev || GameState.keyNext || GameState.keyUp || GameState.keyDown) &&
                (GameState.currentScreen == 65 || GameState.currentScreen == 67 || GameState.currentScreen == 56 &&
                        GameState.gridMode == 0 || GameState.currentScreen == 64 && GameState.gridMode == 0 || GameState.currentScreen == 60 || GameState.currentScreen == 61 || GameState.currentScreen == 62 || GameState.currentScreen == 55)) {
            GameState.redrawItems = true;
        }
    }

    /**
     * Per-frame paint in three passes: a background step when dirtyFlags bit 0 is set, a pass that
     * sets repaint flags or the slide band by screen, and the screen's own draw method; the scene
     * layers are drawn into backBuffer last when bit 2 is set or in the tutorial.
     */
    static void paintState(Graphics g) {
        GameState.fillArea(g, 0, 0, 176, 220);

        if ((GameState.dirtyFlags & 1) != 0) {
            switch (GameState.currentScreen) {
                case -1:
                    // While waiting for a new game, everything is marked dirty and nothing else
                    // drawn; in the tutorial the shot scene is painted instead of the background.
                    if (GameState.pendingCommand == 9999) {
                        GameState.dirtyFlags = -1;
                    } else if (GameState.inTutorial) {
                        ShotLogic.paint(g);
                    } else {
                        g.drawImage(GameState.backgroundImage, 0, 0,
                                (Graphics.TOP | Graphics.LEFT));
                    }
                    break;
                case 6:
                    if (GameState.redrawAll) {
                        GameState.redrawAll = false;
                        GameState.fillArea(GameState.backBuffer, 0, 0, 176, 220);
                        drawFadeOverlay(GameState.backBuffer);
                    }
                    g.drawImage(GameState.backgroundImage, 0, 0,
                            (Graphics.TOP | Graphics.LEFT));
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
                    // These screens repaint backdrop frame 3 into backBuffer on a full redraw;
                    // redrawAll stays set so the draw method below can add its own static parts.
                    if (GameState.redrawAll) {
                        GameState.fillArea(GameState.backBuffer, 0, 0, 176, 220);
                        GameState.backdropSprite.paintClipped(GameState.backBuffer, 3, 0, 0, 0, 0, 0);
                    }
                    g.drawImage(GameState.backgroundImage, 0, 0,
                            (Graphics.TOP | Graphics.LEFT));
                    break;
                case 8:
                case 9:
                    g.drawImage(GameState.backgroundImage, 0, 0,
                            (Graphics.TOP | Graphics.LEFT));
                    GameState.dirtyFlags = -1;
                    break;
                case 16:
                    drawBackground(g, false);
                    break;
                case 18:
                case 60:
                case 61:
                case 62:
                    if (GameState.redrawAll) {
                        GameState.fillArea(GameState.backBuffer, 0, 0, 176, 220);
                        GameState.backdropSprite.paintClipped(GameState.backBuffer, 3, 0, 0, 0, 0, 0);
                        g.drawImage(GameState.backgroundImage, 0, 0,
                                (Graphics.TOP | Graphics.LEFT));
                    }
                    // Without a full redraw the flags are reset and the title frame skipped; on a
                    // full redraw backdrop frame 4 is added at (88, 13) in backBuffer.
                    if (GameState.currentScreen == 13 && GameState.hasPopup() || !GameState.redrawAll) {
                        GameState.dirtyFlags = -1;
                        break;
                    }
                    GameState.backdropSprite.paintClipped(GameState.backBuffer, 4, 88, 13, 0, 0, 0);
                    GameState.dirtyFlags = -1;
                    break;
            }
            // Bit 0 is cleared and bits 1 and 2 (value 6) set, so the scene-layer step at the end
            // can run this frame.
            GameState.dirtyFlags &= ~1;

            GameState.dirtyFlags |= 6;
        }

        switch (GameState.currentScreen) {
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
                // These screens are marked for a full repaint every frame.
                GameState.dirtyFlags = -1;
                break;
            case 6:
            case 55:
                break;
            default:
                // The remaining screens, such as the dialogs and screen 18, force a full redraw
                // while the slide band is 0 or idle, and paint the band into backBuffer on full
                // redraws.
                if (GameState.slideSize <= 0) {
                    GameState.redrawAll = true;
                }
                if (GameState.redrawAll) {
                    drawScroll(GameState.backBuffer);
                }
                break;
        }

        switch (GameState.currentScreen) {
            case 6:
                drawCompactList(g);
                break;
            case 7:
            case 8:
            case 9:
            case 57:
                // Dialog screens mark every flag after each draw.
                drawOptionList(g);
                GameState.dirtyFlags = -1;
                break;
            case 13:
                ScreenController.paintBattleScreen(g);
                GameState.dirtyFlags |= 1;
                break;
            case 16:
                drawListScreen(g);
                break;
            case 18:
                GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
                if (GameState.redrawAll) {
                    // Screen 18's header is one centred line at y 13, painted before drawItemList,
                    // which clears redrawAll.
                    GameState.textFont.drawText(GameState.backBuffer, GameState.headerText, 88,
                            11 + 2, (Graphics.VCENTER | Graphics.HCENTER));
                }
                drawItemList(g, 0, GameState.optionValues);
                GameScreens.drawStatusBar(g, 186);
                break;
            case 51:
                drawChoicePanel(g, false);
                GameState.dirtyFlags = -1;
                break;
            case 52:
                drawDetailScreen(g);
                GameState.dirtyFlags = -1;
                break;
            case 54:
                drawChoicePanel(g, true);
                GameState.dirtyFlags = -1;
                break;
            case 55:
                drawDetailScreen(g);
                break;
            case 56:
                drawEquipGrid(g);
                GameState.dirtyFlags |= 1;
                break;
            case 60:
                ScreenController.paintTutorial(g);
                break;
            case 61:
                ScreenController.paintScrollList(g);
                break;
            case 62:
                ScreenController.paintStatsScreen(g);
                break;
            case 63:
                drawRosterScreen(g, GameState.menuMode != 2);
                GameState.dirtyFlags = -1;
                break;
            case 64:
                drawGridScreen(g);
                GameState.dirtyFlags |= 1;
                break;
            case 65:
                drawTwoChoiceMenu(g);
                GameState.dirtyFlags |= 1;
                break;
            case 66:
                drawUpgradeList(g);
                GameState.dirtyFlags |= 1;
                break;
            case 67:
                drawSkillGrid(g);
                GameState.dirtyFlags |= 1;
                break;
            case 68:
                // Screen 68 builds its static panel once per full redraw: a filled band from y 55,
                // 120 pixels high, with text 334 wrapped to 172 pixels and centred at y 121.
                if (GameState.redrawAll) {
                    Graphics backBuffer = GameState.backBuffer;

                    ScreenController.paintPanel(backBuffer, 0, 0, 176, 220);
                    backBuffer.setClip(0, 0, 176, 220);
                    backBuffer.setColor(0x68E8);
                    backBuffer.fillRect(0, 55, 176, 120);
                    String text;
                    text = GameState.getText(334);
                    short[] wordSlots = GameState.textFont.layoutText(text, 172, 0);
                    GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
                    GameState.textFont.drawWrappedText(backBuffer, text, wordSlots, 88,
                            121, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
                    GameState.redrawAll = false;
                }
                g.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                // Text 169 blinks, shown for 6 of every 12 ticks and bottom-centred at y 215;
                // handleCommandEntry waits for key 5 on this screen.
                if (GameState.getFrameTick() % 12 < 6) {
                    GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
                    String text = GameState.getText(169);
                    GameState.textFont.layoutText(text, 166, 0);
                    GameState.textFont.drawWrappedText(g, text, Sprite.lineWidths, 88,
                            215, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
                }
                GameState.dirtyFlags = -1;
                break;
        }

        // Scene layers are skipped while waiting for a new game, on screen 68 and under the guide
        // popup on screen 56.
        if (((GameState.dirtyFlags & 4) != 0 || GameState.inTutorial)
                && (GameState.currentScreen != -1 || GameState.pendingCommand != 9999)
                && GameState.currentScreen != 68
                && (!GameState.guideActive || !GameState.hasPopup() || GameState.currentScreen != 56)) {
            GameState.drawSceneLayers(GameState.backBuffer);
            GameState.fillArea(GameState.backBuffer, 0, 0, 176, 220);
        }
    }

    /**
     * Screen 16's menu: up to 7 rows from listTop, wrapping past the end of the list with %, with
     * disabled rows skipped and taking no space. The start y is shifted from 45 so the block is
     * centred on 5 rows: with a row pitch of 24, 3 rows start at 69 and 7 rows at 21.
     */
    private static void drawListScreen(Graphics g1) {
        Graphics g = g1;
        int selectedY = 0;
        if (GameState.upArrow == null) {
            GameState.upArrow = new SpriteController();
            GameState.upArrow.attachModelAt(GameState.iconSet, 0);
        }
        if (GameState.downArrow == null) {
            GameState.downArrow = new SpriteController();
            GameState.downArrow.attachModelAt(GameState.iconSet, 1);
        }
        int visible = GameState.itemCount > 7 ? 7 : GameState.itemCount;
        int y = 45;
        int start = GameState.listTop;
        int h = GameState.selectSprite.getHeight(0);
        y += (5 - visible) * (h + 4) / 2;
        for (int i = start; i < start + visible; i++) {
            int idx = i % GameState.itemCount;
            if (GameState.isDisabled(idx)) {
                continue;
            }
            int id = GameState.getItemId(idx);
            if (i < start + visible && GameState.redrawItems) {
                drawListEntry(GameState.backBuffer, 45, y, idx, false, i);
            }
            if (idx == GameState.selectedIndex) {
                drawListEntry(g, 45, y, idx, true, i);
            }
            // selectedY records the y of the row whose item id is 13, where the blinking marker
            // below is drawn.
            if (id == 13) {
                selectedY = y;
            }
            y += h + 4;
        }
        // After the rows are repainted, scrollBar frame 0 goes into backBuffer and the background
        // is copied to the screen.
        if (GameState.redrawItems) {
            GameState.redrawItems = false;
            GameState.scrollBar.paintFrame(GameState.backBuffer, 0, 0, 0, 0);
            g.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (GameState.listMode) {
            // The marker shows for 10 of every 20 frames and not once loading has started.
            if (GameState.listMode && GameState.frameCounter % 20 < 10 &&
                    !GameState.loadingShown) {
                GameState.cursorSprite.paintFrame(g, 14, 19 + 11, selectedY + h / 2 -
                        2, 0);
            }

            // The arrows appear only when the list has more rows than the 7 shown.
            if (GameState.itemCount > 7) {
                GameState.upArrow.setSequenceState(105, 31);
                GameState.upArrow.advance();
                GameState.upArrow.draw();
                GameState.downArrow.setSequenceState(105, 190);
                GameState.downArrow.advance();
                GameState.downArrow.draw();
            }
        }
    }

    /**
     * Screen 6's menu: five buttons centred on the 176 by 220 screen, starting at listTop and
     * wrapping with %. The shift binds looser than the subtraction, so x is (176 - width) / 2: a
     * 120-pixel button gives x 28, and with h 30 the block starts at y (220 - 180) / 2 = 20.
     */
    private static void drawCompactList(Graphics g) {
        int x = 176 - GameState.selectSprite.getWidth(0) >> 1;
        int h = GameState.selectSprite.getHeight(0);
        int y = 220 - 5 * (h + 6) >> 1;
        for (int i = GameState.listTop; i < GameState.listTop + 5; i++) {
            int idx = i % GameState.itemCount;
            if (i < GameState.listTop + 5 && GameState.redrawItems) {
                drawItemSlot(GameState.backBuffer, x, y, idx, false);
                // redrawItems is cleared only after the fifth button is painted.
                if (i == GameState.listTop + 5 - 1) {
                    GameState.redrawItems = false;
                }
            }
            if (idx == GameState.selectedIndex) {
                drawItemSlot(g, x, y, idx, true);
            }
            y += h + 6;
        }
        GameState.fillArea(g, 0, 0, 176, 220);
    }

    /**
     * Paints backdrop frame 3 at the origin; paintState uses it for screen 6's full redraw.
     */
    static void drawFadeOverlay(Graphics g) {
        GameState.backdropSprite.paintClipped(g, 3, 0, 0, 0, 0, 0);
    }

    /**
     * Paints frame i centred on (x, y). cursorSprite frames 3 and 5 blink: for 6 of every 12 ticks
     * the next frame is drawn one pixel right and one pixel down.
     */
    private static void drawBlinkingSprite(Graphics g, Sprite spr, int i, int x, int y) {
        if ((i == 5 || i == 3) && spr == GameState.cursorSprite) {
            if (GameState.getFrameTick() % 12 < 6) {
                i++;
                x++;
                y++;
            }
        }
        spr.paintClipped(g, i, x - (spr.getWidth(i) >> 1), y - (spr.getHeight(i) >> 1), 0, 0, 0);
    }

    /**
     * Draws frame 9 as the bar outline, then fill frame 10 + barIndex clipped to percent of the
     * inner width, starting one pixel in. Multiplying before dividing keeps precision: 50 percent
     * of an inner width of 48 clips to 24. The clip is reset to the full screen afterwards.
     */
    private static void drawProgressBar(Graphics g, int barIndex, int percent, int x, int y) {
        int w = GameState.cursorSprite.getWidth(9) - 2;
        int h = GameState.cursorSprite.getHeight(9) - 2;

        GameState.cursorSprite.paintClipped(g, 9, x, y, 0, 0, 0);
        g.setClip(x + 1, y, percent * w / 100, h);
        GameState.cursorSprite.paintClipped(g, 10 + barIndex, x, y, 0, 0, 0);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Shows four stat bars for a slot, with labels 191 to 194 painted into backBuffer on a full
     * redraw. The slot is selectedIndex, or chosenSlot on screens 63 and 68. The stat word comes
     * from getStat(slot + 1, 2) when grid is true, getStat(slot + 1, 0) on screen 51, and
     * otherwise pendingStat plus statModifier; the four getters take each bar's value from it.
     */
    private static void drawStatsBlock(Graphics g, int x, int y, boolean grid) {
        int slot = GameState.selectedIndex;
        if (GameState.currentScreen == 63 || GameState.currentScreen == 68) {
            slot = GameState.chosenSlot;
        }
        int stats;
        if (grid) {
            stats = GameState.getStat(slot + 1, 2);
        } else if (GameState.currentScreen == 51) {
            stats = GameState.getStat(slot + 1, 0);
        } else {
            stats = GameState.pendingStat + GameState.statModifier;
        }
        GameState.textFont.setFontStyle(Font.STYLE_PLAIN);
        if (GameState.redrawAll) {
            Graphics backBuffer = GameState.backBuffer;
            GameState.textFont.drawText(backBuffer, GameState.getText(191), x + 0, y + 1, Graphics.TOP | Graphics.LEFT);
            GameState.textFont.drawText(backBuffer, GameState.getText(192), x + 0, y + 13, Graphics.TOP | Graphics.LEFT);
            GameState.textFont.drawText(backBuffer, GameState.getText(193), x + 0, y + 25, Graphics.TOP | Graphics.LEFT);
            GameState.textFont.drawText(backBuffer, GameState.getText(194), x + 0, y + 37, Graphics.TOP | Graphics.LEFT);
            // This clears redrawAll, so both callers do their own full-redraw painting before
            // calling here.
            GameState.redrawAll = false;
        }
        // Bars start 75 pixels right of the labels, 12 pixels apart and 2 pixels lower than their
        // label.
        x += 75;
        // an empty bar is still drawn at 20 percent
        int first = GameState.toBarPercent(GameState.getFirstStat(stats));
        drawProgressBar(g, 0, first == 0 ? 20 : first, x, y + 3);
        int second = GameState.toBarPercent(GameState.getSecondStat(stats));
        drawProgressBar(g, 1, second == 0 ? 20 : second, x, y + 15);
        int third = GameState.toBarPercent(GameState.getThirdStat(stats));
        drawProgressBar(g, 2, third == 0 ? 20 : third, x, y + 27);
        int fourth = GameState.toBarPercent(GameState.getFourthStat(stats));
        drawProgressBar(g, 3, fourth == 0 ? 20 : fourth, x, y + 39);
    }

    /**
     * Draws two labelled icons placed symmetrically about x 88: gap is (88 - w) / 2, the left icon
     * ends gap pixels left of centre and the right one starts gap pixels right of it. For w 40
     * they sit at x 24 and 112, with their text 18 pixels in. The icons go into backBuffer only on
     * redrawItems, while text ids 310 + leftLabels[i] and 310 + rightLabels[i] follow the
     * selection each frame.
     */
    private static void drawPlayerLabels(Graphics g, int y) {
        int w = GameState.spriteBank[9].getWidth(13);
        int h = GameState.spriteBank[9].getHeight(13);
        int gap = (88 - w) / 2;
        int leftX = 88 - gap - w;
        if (GameState.redrawItems) {
            GameState.spriteBank[9].paintFrame(GameState.backBuffer, 13, leftX, y, 0);
        }
        GameState.labelFont.drawText(g, GameState.getText(310 + GameState.leftLabels[GameState.selectedIndex]),
                leftX + 18, y + h / 2 + 0, Graphics.VCENTER | Graphics.LEFT);
        int rightX = 88 + gap;
        if (GameState.redrawItems) {
            GameState.spriteBank[9].paintFrame(GameState.backBuffer, 14, rightX, y, 0);
        }
        GameState.labelFont.drawText(g, GameState.getText(310 + GameState.rightLabels[GameState.selectedIndex]),
                rightX + 18, y + h / 2 + 0, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Screens 51 and 54: the selected slot's name (text 21 + selectedIndex) at the top, two slot
     * pictures, a blinking cursor, stat bars and the two labels. The slot pictures use frames 0
     * and 1 when available and 2 and 3 when not, at x 66 and 110.
     */
    private static void drawChoicePanel(Graphics g1, boolean grid) {
        Graphics g = g1;
        GameState.textFont.drawText(g, GameState.getText(21 + GameState.selectedIndex), 88, 65, Graphics.VCENTER |
                Graphics.HCENTER);
        int x;
        int y;
        if (GameState.redrawAll) {
            g = GameState.backBuffer;
            GameState.titleFont.drawText(g, GameState.getText(350), 88, 11, (Graphics.TOP | Graphics.HCENTER));
            GameState.drawPanel(g, 0, 55, 176, 137);
            for (int i = 0; i < 2; i++) {
                x = 66;
                y = 96;
                int offset = i;
                if (GameState.slotAvailable[i] == 1) {
                    drawBlinkingSprite(g, GameState.slotSprite, 0 + i, x + offset * 44,
                            y);
                } else {
                    drawBlinkingSprite(g, GameState.slotSprite, 0 + i + 2,
                            x + offset * 44, y);
                }
            }
            g = g1;
            // redrawAll is left set here so drawStatsBlock paints its labels in the same frame.
            g1.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        x = 66;
        y = 96;
        // The cursor is cursorSprite frame 3, which drawBlinkingSprite alternates with frame 4.
        drawBlinkingSprite(g, GameState.cursorSprite, 3, x + GameState.selectedIndex *
                44, y);

        drawStatsBlock(g, 25, 120, grid);
        drawPlayerLabels(g, 173);
        // redrawItems is cleared last, after drawPlayerLabels has used it.
        GameState.redrawItems = false;
    }

    /**
     * Screen 63: a header for the chosen slot, a row of icons with a caption for the selected one,
     * then stat bars at y 80. grid is true outside menuMode 2; in menuMode 2 the title 351 and the
     * gold amount are drawn too.
     */
    private static void drawRosterScreen(Graphics g1, boolean grid) {
        Graphics g = g1;
        if (GameState.redrawAll) {
            g = GameState.backBuffer;

            GameState.titleFont.drawText(g, GameState.menuMode == 2 ? GameState.getText(351) : null,
                    88, 11, (Graphics.TOP | Graphics.HCENTER));

            GameState.frameSet.paintFrame(g, 16, 1, -27, 0);
            GameState.textFont.setFontStyle(Font.STYLE_PLAIN);

            GameState.textFont.drawText(g, GameState.getText(21 + GameState.chosenSlot), 113, 45, (Graphics.VCENTER |
                    Graphics.HCENTER));
            if (GameState.menuMode == 2) {
                GameState.textFont.drawText(g, GameState.getText(328), 113, 59, (Graphics.VCENTER |
                        Graphics.HCENTER));

                GameState.textFont.drawText(g, GameState.formatNumber(GameState.gold), 113, 73, (Graphics.VCENTER |
                        Graphics.HCENTER));
            }
            drawBlinkingSprite(g, GameState.slotSprite, 0 + GameState.chosenSlot, 44, 60);

            g = g1;
            g1.drawImage(GameState.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The icons start at the same lower bound navigateShop uses: menuMode 2 draws icons 0 to 3
        // at x 32, 65, 98 and 131, other modes only 2 and 3 at x 78 and 111. Icon i uses frame 2i,
        // or 2i + 1 when selected.
        int i = GameState.menuMode == 2 ? 0 : 2;
        for (; i < 4; i++) {
            int x = 32 - (GameState.menuMode == 2 ? 0 : 20);
            x += i * 33;

            GameState.iconSet.paintFrame(g, (i == GameState.selectedIndex ? 1 : 0) + (i << 1), x + 0, 143, 0);
        }

        // The caption is text 315 + selectedIndex, redrawn every frame.
        GameState.textFont.drawText(g, GameState.getText(315 + GameState.selectedIndex), 88, 172,
                (Graphics.VCENTER | Graphics.HCENTER));

        drawStatsBlock(g, 25, 80, grid);
    }
}
