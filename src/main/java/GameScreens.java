/*
 * Screen and gameplay helpers that work only through static fields of GameState, with no state of
 * their own. loadLevel either restores a level from a flat levelData row or builds a fresh one
 * through pickSlots, then recomputes the capped packed stats in recalcStats. showScreen fills the
 * menu fields for a screen id, sizes a centred box and pushes the previous screen onto a 25-entry
 * stack, which popState unwinds by calling showScreen again with restoring set. Each frame,
 * renderGame redraws the cached backdrop only when flagged, then projects ball, trail and aim
 * points to the screen and draws sprites, the HUD and the aim inset over it. handleInput,
 * updateRotation and updateMovement turn held keys into bounded spin, tilt and velocity values.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreens {
    /**
     * Zeroes the grid, the per-row counters and bytes and the marks, and sets every markIndices
     * entry to -1 as its empty value.
     */
    static void resetArrays() {
        for(int i = 0; i < GameState.cells.length; ++i)
            for(int j = 0; j < GameState.cells[0].length; ++j)
                GameState.cells[i][j] = 0;

        for(int i = 0; i < GameState.rowCounts.length; ++i) {
            GameState.rowCounts[i] = 0;
            GameState.rowTotals[i] = 0;
            // rowBytes keeps four bytes per row starting at i << 2, so it needs four times as many
            // entries as rowCounts; row 2 uses entries 8 to 11.
            for(int j = 0; j < 4; ++j)
                GameState.rowBytes[(i << 2) + j] = 0;

        }

        for(int i = 0; i < GameState.marks.length; ++i)
            GameState.marks[i] = 0;

        // The bound comes from marks, so markIndices must be at least as long as marks or this
        // loop throws.
        for(int i = 0; i < GameState.marks.length; ++i)
            GameState.markIndices[i] = -1;

    }

    /**
     * Packs a slot as a byte: the low 7 bits hold the value and bit 7 is set when enabled is
     * false. For value 5 and enabled false the byte is 5 | 128 = 0x85. Every call in this file
     * passes false.
     */
    static void setPieceState(int slot, int value, boolean enabled) {
        GameState.slotBytes[slot] = (byte)(value & 0x7f);
        // the high bit marks a disabled slot
        GameState.slotBytes[slot] |= enabled ? 0 : 128;
    }

    /**
     * first and last are 1-based and inclusive, and they become the 0-based low and high. Modes 0,
     * 1 and 3 fill one slot per index in order; for first 2 and last 5 that gives entryCount 4 and
     * slots 0 to 3 holding 1 to 4. Any other mode leaves slotBytes cleared and entryCount
     * unchanged.
     */
    static void pickSlots(int fixedPiece, int mode, int source, int first, int last) {
        int low = first - 1;
        int high = last - 1;
        for(int i = 0; i < GameState.slotBytes.length; ++i)
            GameState.slotBytes[i] = 0;

        GameState.animTick = 0;
        switch(mode) {
        case 3:
            GameState.entryCount = high - low + 1;
            for(int i = low; i <= high; ++i)
                setPieceState(i - low, i, false);

            break;

        case 1:
        case 0:
            GameState.entryCount = high - low + 1;
            for(int i = low; i <= high; ++i)
                setPieceState(i - low, i, false);

            break;

        case 2:
            // A nonzero source takes the count from field 3 of the selected layout cell; source 0
            // always uses three slots.
            GameState.entryCount = source != 0 ? GameState.activeLayout[GameState.selectedLayer][GameState.selectedCell][3] : 3;
            for(int slot = 0; slot < GameState.entryCount; ++slot) {
                int value = -1;
                // source 0 draws a fresh random piece per slot, source 2 replaces it with
                // fixedPiece, and any other source keeps the random piece and keeps low and high
                // at first - 1 and last - 1.
                int piece = GameState.nextRandom(0, GameState.pieceCount - 1);
                if(source == 0) {
                    // draw until the piece differs from all earlier slots
                    boolean unique = false;
                    // Redraws until the piece matches no earlier entry of chosen, so pieceCount
                    // must exceed the slot count or this loop does not end.
                    while(!unique) {
                        unique = true;
                        for(int k = 0; k < slot; ++k)
                            if(GameState.chosen[k] == piece) {
                                unique = false;
                                break;
                            }

                        if(!unique)
                            piece = GameState.nextRandom(0, GameState.pieceCount - 1);
                    }
                    GameState.chosen[slot] = piece;
                    // With source 0 each slot gets its own band of three values; slot 1 draws from
                    // 3 to 5.
                    low = slot * 3;
                    high = slot * 3 + 2;
                } else
                if(source == 2) {
                    piece = fixedPiece;
                    low = slot << 1;
                    // Bands of width two start at slot * 2 and allow one extra value except at
                    // slots 0 and 8: slot 3 draws from 6 to 8, slot 0 from 0 to 1 and slot 8 from
                    // 16 to 17.
                    high = (slot << 1) + (slot != 8 && slot != 0 ? 2 : 1);
                }
                // value starts at -1, so isTaken and isBlocked are tested against -1 before any
                // draw. The loop then draws from low to high until both return false, so at least
                // one value in the band must pass.
                for(; GameState.isTaken(piece, value) || GameState.isBlocked(value); value = GameState.nextRandom(low, high));
                setPieceState(slot, value, false);
            }

            break;
        }
    }

    /**
     * Sets up the level selected by levelNumber, which must be 1 or more because levelNumber - 1
     * indexes levelData. With restore set, fields come from fixed offsets in that row: 0 to 8 are
     * scalars, 9 to 26 slot bytes, 27 to 41 slot values, 42 to 77 the two delta tables, 78 to 149
     * the 4 x 18 cells, 150 to 173 row and mark data and 179 to 181 counters. Otherwise, pickSlots
     * builds fresh slots and the level data is saved.
     */
    static void loadLevel(int piece, int cell, boolean restore) {
        GameState.layoutLoaded = true;
        if(GameState.levelNumber == 2)
            GameState.activeLayout = GameState.layoutsB;
        else
            GameState.activeLayout = GameState.layoutsA;
        if(restore) {
            // Offset 1 holds the row and offset 0 holds the cell; offset 2 sets both selectedLayer
            // and layerIndex.
            GameState.selectedRow = GameState.levelData[GameState.levelNumber - 1][1];
            GameState.selectedCell = GameState.levelData[GameState.levelNumber - 1][0];
            GameState.selectedLayer = GameState.levelData[GameState.levelNumber - 1][2];
            GameState.layerIndex = GameState.levelData[GameState.levelNumber - 1][2];
            GameState.stageIndex = GameState.levelData[GameState.levelNumber - 1][3];
            GameState.entryCount = GameState.levelData[GameState.levelNumber - 1][4];
            GameState.currentSlot = GameState.levelData[GameState.levelNumber - 1][5];
            GameState.bonusA = GameState.levelData[GameState.levelNumber - 1][6];
            GameState.bonusB = GameState.levelData[GameState.levelNumber - 1][7];
            GameState.bonusC = GameState.levelData[GameState.levelNumber - 1][8];
            if(GameState.levelNumber == 2)
                GameState.activeLayout = GameState.layoutsB;
            else
                GameState.activeLayout = GameState.layoutsA;
            for(int i = 0; i < 18; ++i)
                GameState.slotBytes[i] = (byte)GameState.levelData[GameState.levelNumber - 1][i + 9];

            for(int i = 0; i < 15; ++i)
                GameState.slotValues[i] = GameState.levelData[GameState.levelNumber - 1][i + 27];

            for(int i = 0; i < 18; ++i) {
                GameState.deltaA[i] = (byte)GameState.levelData[GameState.levelNumber - 1][i + 42];
                GameState.deltaB[i] = (byte)GameState.levelData[GameState.levelNumber - 1][i + 60];
            }

            // baseScore must be set before recalcStats, which adds the deltaB bonus to it;
            // stateStack[0] then keeps the resulting packedState as the bottom entry.
            GameState.baseScore = (short)GameState.computeBase(1 + GameState.stageIndex, 0);
            recalcStats();
            GameState.stateStack[0] = GameState.packedState;
            GameState.curPiece = GameState.activeLayout[GameState.selectedLayer][GameState.selectedCell][0];
        } else {
            // A fresh level keeps the current selectedLayer. Field 0 of the cell becomes curPiece
            // and acts as the pickSlots mode, levelNumber acts as the source, and fields 1 and 2
            // give the 1-based value range.
            GameState.selectedCell = cell;
            GameState.curPiece = GameState.activeLayout[GameState.selectedLayer][GameState.selectedCell][0];
            pickSlots(piece, GameState.curPiece, GameState.levelNumber, GameState.activeLayout[GameState.selectedLayer][GameState.selectedCell][1], GameState.activeLayout[GameState.selectedLayer][GameState.selectedCell][2]);
        }
        GameState.resetLayout();
        // These defaults run on both paths, so they replace the selectedRow and currentSlot values
        // read from levelData above.
        GameState.currentSlot = GameState.defaultSlot;
        GameState.selectedRow = GameState.defaultRow;
        GameState.baseCol = GameState.defaultCol;
        // Counter 0 always starts at 0, while counters 1 to 3 are restored or set below.
        GameState.setCounter(0, 0);
        if(restore) {
            for(int i = 1; i < 4; ++i)
                GameState.setCounter(i, GameState.levelData[GameState.levelNumber - 1][i + 178] & 0xfffffff);

            for(int i = 0; i < 4; ++i) {
                for(int j = 0; j < 18; ++j)
                    GameState.cells[i][j] = (byte)GameState.levelData[GameState.levelNumber - 1][78 + i * 18 + j];

            }

            for(int i = 0; i < 4; ++i) {
                GameState.rowCounts[i] = GameState.levelData[GameState.levelNumber - 1][i + 150];
                for(int j = 0; j < 4; ++j)
                    GameState.rowBytes[(i << 2) + j] = (byte)GameState.levelData[GameState.levelNumber - 1][154 + (i << 2) + j];

                // Row totals are not stored; each one is summed again from that row's four
                // restored bytes.
                GameState.rowTotals[i] = GameState.sumRange(GameState.rowBytes, i << 2);
            }

            for(int i = 0; i < 4; ++i)
                GameState.marks[i] = (byte)GameState.levelData[GameState.levelNumber - 1][i + 170];

        } else {
            // A fresh level gives counters 1 to 3 the value 4. Piece type 2 raises counter 1 to 5,
            // and type 4 sets each counter to its own index, 1, 2 and 3.
            for(int i = 1; i < 4; ++i)
                GameState.setCounter(i, 4);

            int type;
            if((type = GameState.pieceType(GameState.curPiece)) == 2) {
                for(int i = 1; i < 2; ++i)
                    GameState.setCounter(1, 5);

            } else
            if(type == 4) {
                for(int i = 1; i < 4; ++i)
                    GameState.setCounter(i, i);

            }
            // The fresh layout is applied for this level and then persisted, so a later restore
            // reads the same data.
            GameState.applyLayout(GameState.levelNumber - 1);
            ScreenRenderer.persistGameData(true);
        }
        // Runs on both paths so packedState and stateStack[0] always match the final deltaB and
        // baseScore.
        recalcStats();
        GameState.stateStack[0] = GameState.packedState;
        GameState.setScreen(3);
    }

    static void applyBonus(int value, int amount) {
        // totalScore is replaced by what addScore returns, not incremented in place.
        GameState.totalScore = GameState.addScore(GameState.totalScore, value, amount);
    }

    /**
     * The stack holds entries 0 to 24, and stackDepth is -1 when it is empty, as resetStack sets
     * it. A push when 24 is already on top is dropped without notice. Each entry records the
     * current screen id and the item index, mapped through readSlot when hasModifier is true.
     */
    static void pushState() {
        if(GameState.stackDepth == 24)
            return;
        GameState.stackDepth++;
        GameState.stackEvents[GameState.stackDepth] = GameState.screenId;
        GameState.stackValues[GameState.stackDepth] = GameState.hasModifier() ? GameState.readSlot(GameState.itemIndex) : GameState.itemIndex;
    }

    /**
     * stackDepth must be at least 0. showScreen is called with restoring set so it pushes nothing,
     * and the depth is decremented only at the end so every read here sees the same top entry. The
     * item index is written after showScreen because the layout branch there resets itemIndex to
     * 0.
     */
    static void popState() {
        showScreen(GameState.stackEvents[GameState.stackDepth], true);
        // Returning to screen 16 fires trigger(0, true) only when no key is held, hasRing is set
        // and isBusy is false.
        if(GameState.stackEvents[GameState.stackDepth] == 16 && !GameState.keyHeld && GameState.hasRing && !GameState.isBusy())
            GameState.trigger(0, true);
        int item;
        // decodeItem is applied under the same hasModifier test that made pushState store readSlot
        // instead of the raw index.
        item = GameState.hasModifier() ? GameState.decodeItem(GameState.stackValues[GameState.stackDepth]) : GameState.stackValues[GameState.stackDepth];
        int index, last;
        last = index = item;
        GameState.itemIndex = index;
        GameState.lastItem = last;
        GameState.selectedItem = GameState.itemIndex;
        GameState.stackDepth--;
    }

    static void resetStack() {
        GameState.stackDepth = -1;
    }

    /**
     * Finds the first index whose readSlot value equals item and shifts the later itemList entries
     * down one place. With a match at index 2 of 4, entry 3 moves to 2 and itemCount drops to 3.
     * An item that is not found changes nothing, and the old last entry stays past the new count.
     */
    private static void removeItem(int item) {
        int index = 0;
        for(; index < GameState.itemCount && GameState.readSlot(index) != item; ++index);
        if(index < GameState.itemCount) {
            for(int k = index + 1; k < GameState.itemCount; ++k)
                GameState.itemList[k - 1] = GameState.itemList[k];

            GameState.itemCount--;
        }
    }

    /**
     * All three redraw flags are set first. The screen is pushed only when not restoring, so
     * popState can reuse this method without growing the stack. Each id branch sets the title,
     * item slots and soft keys, and the shared block below sizes a box centred at y 160 unless the
     * branch clears layout.
     */
    static void showScreen(int id, boolean restoring) {
        GameState.redrawA = true;
        GameState.redrawB = true;
        GameState.redrawC = true;
        if(!restoring)
            pushState();
        GameState.screenId = id;
        boolean layout = true;
        boolean showTitle = false;
        int fixedHeight = -1;
        GameState.subtitle = null;
        if(id == 6) {
            GameState.title = GameState.getString(46);
            GameState.itemCount = 5;
            // Fills five entries with text ids 47 to 51; the fixed height of 106 below overrides
            // the computed box height.
            for(int index = 0; index < GameState.itemCount; ++index) {
                int textId = index + 47;
                GameState.setSlot(index, textId, false, false);
                GameState.slotLabels[index] = null;
            }

            fixedHeight = 106;
            GameState.reloadFlag = true;
            GameState.resetCache();
            GameState.scrollOffset = 0;
            GameState.setSoftKeys(175, 174);
        } else
        if(id == 18) {
            GameState.title = GameState.getString(55);
            GameState.itemCount = 7;
            for(int index = 0; index < GameState.itemCount; ++index) {
                int textId = index + 56;
                GameState.setSlot(index, textId, false, false);
                GameState.slotLabels[index] = null;
            }

            // Items 58 and 57 are removed right after, so menuSlots[0] keeps its value here while
            // slots 1 and 2 end at -1.
            GameState.menuSlots[0] = GameState.hasRing ? 66 : 67;
            GameState.menuSlots[1] = GameState.hasBoots ? 53 : 54;
            GameState.menuSlots[2] = 63 + GameState.layerIndex;
            removeItem(58);
            GameState.menuSlots[2] = -1;
            removeItem(57);
            GameState.menuSlots[1] = -1;
            if(GameState.reloadFlag) {
                if(!GameState.hasItem(1)) {
                    removeItem(57);
                    GameState.menuSlots[1] = -1;
                }
                removeItem(58);
                GameState.menuSlots[2] = -1;
                removeItem(60);
                removeItem(62);
            }
            // When both unlocks are 1, items 61 and 62 are taken out of the seven entries with ids
            // 56 to 62.
            if(GameState.unlocks[0] == 1 && GameState.unlocks[1] == 1) {
                removeItem(61);
                removeItem(62);
            }
            GameState.setSoftKeys(175, 174);
        } else
        if(id == 7) {
            if(GameState.menuKind == 4)
                GameState.title = GameState.getString(203);
            else
            if(GameState.menuKind == 2)
                GameState.title = GameState.getString(346);
            else
            if(GameState.menuKind == 1)
                GameState.title = GameState.getString(347);
            else
            if(GameState.menuKind == 0)
                GameState.title = GameState.getString(349);
            else
            if(GameState.menuKind == 3)
                GameState.title = GameState.getString(348);
            else
            if(GameState.menuKind == 5)
                GameState.title = GameState.getString(363 + GameState.itemIndex * 12 + (GameState.subKind << 1));
            else
            if(GameState.menuKind == 6)
                GameState.title = GameState.getString(364 + GameState.itemIndex * 12 + (GameState.subKind << 1));
            else
                GameState.title = GameState.getString(52);
            // Every confirm-style screen here uses the same two entries, text ids 53 and 54.
            GameState.itemCount = 2;
            GameState.setSlot(0, 53, false, false);
            GameState.setSlot(1, 54, false, false);
            showTitle = true;
            GameState.setSoftKeys(175, 174);
        } else
        if(id == 57) {
            if(GameState.levelNumber == 2) {
                GameState.title = GameState.getString(198);
                GameState.subtitle = GameState.getString(199);
            } else {
                GameState.title = GameState.getString(203);
                GameState.subtitle = GameState.getString(204);
            }
            GameState.itemCount = 2;
            GameState.setSlot(0, 53, false, false);
            GameState.setSlot(1, 54, false, false);
            showTitle = true;
            GameState.setSoftKeys(175, 174);
        } else
        if(id == 8) {
            GameState.title = GameState.getString(5);
            GameState.itemCount = 2;
            GameState.setSlot(0, 53, false, false);
            GameState.setSlot(1, 54, false, false);
            showTitle = true;
            // The backdrop frame is drawn at once into the off-screen buffer, and the right soft
            // key is left empty.
            GameState.backdrop.drawFrame(GameState.screenGraphics, 3, 0, 0, 0, 0, 0);
            GameState.setSoftKeys(175, -1);
        } else
        if(id == 16) {
            GameState.backdrop.drawFrame(GameState.screenGraphics, 3, 0, 0, 0, 0, 0);
            if(GameState.banner != null)
                GameState.banner = null;
            GameState.reloadFlag = false;
            MenuScreens.clearSelection();
            GameState.title = GameState.getString(8);
            GameState.itemCount = 7;
            for(int index = 0; index < GameState.itemCount; ++index) {
                // Seven entries with text ids 10 to 16; the checks that follow remove 13, 14 or 61
                // depending on unlock state.
                GameState.setSlot(index, index + 10, false, false);
                GameState.slotLabels[index] = null;
            }

            if(!GameState.unlockedMain)
                removeItem(13);
            if(!Flags.isUnlocked())
                removeItem(14);
            if(GameState.unlocks[0] == 1 && GameState.unlocks[1] == 1)
                removeItem(61);
            GameState.menuOffset = -240;
            // layout is false, so the centred box sizing below is skipped; this screen is offset
            // by -240 instead.
            layout = false;
            GameState.hasPreview = false;
            // The cursor stays where it was when coming back from screens 13 or 14 and goes to the
            // top otherwise.
            if(GameState.lastMenuId != 13 && GameState.lastMenuId != 14) {
                GameState.itemIndex = 0;
            }
            GameState.setSoftKeys(175, -1);
            if(GameState.background != null) {
                Graphics screenGraphics = GameState.screenGraphics;
                GameState.background.setStyle(1);
                GameState.background.drawFrame(screenGraphics, 0, 0, 160, 0, 0, 0);
            }
        } else
        if(id == 13) {
            // Screens 13, 60, 61 and 62 set only a title and soft keys, so itemCount keeps
            // whatever value the previous screen left.
            GameState.title = GameState.getString(83);
            GameState.setSoftKeys(176, -1);
        } else
        if(id == 60)
        {
            GameState.title = GameState.getString(59);
            GameState.setSoftKeys(-1, 174);
        } else
        if(id == 61)
        {
            GameState.title = GameState.getString(60);
            GameState.setSoftKeys(-1, 174);
        } else
        if(id == 62)
        {
            GameState.title = GameState.getString(61);
            GameState.setSoftKeys(-1, 174);
        } else
        if(id == 51 || id == 54) {
            GameState.itemCount = 2;
            for(int index = 0; index < GameState.itemCount; ++index) {
                GameState.setSlot(index, index + 21, false, false);
                GameState.slotLabels[index] = null;
            }

            showTitle = false;
            GameState.setSoftKeys(-1, 174);
        } else
        if(id == 52) {
            GameState.itemCount = GameState.optionCount;
            for(int index = 0; index < GameState.itemCount; ++index) {
                // An entry is disabled when isLocked is true, unless it is the selected option.
                // Bit 0x20000000 depends only on selectedRow, so it is set or cleared the same way
                // on every entry.
                GameState.setSlot(index, index + 28, GameState.isLocked(index) && index != GameState.selectedOption, false);
                GameState.slotLabels[index] = null;
                if(GameState.isAvailable(GameState.selectedRow))
                    GameState.itemList[index] |= 0x20000000;
                else
                    GameState.itemList[index] &= 0xdfffffff;
            }

            showTitle = false;
            if(GameState.levelOpen[2] == 1)
                GameState.scrollLimit = GameState.maxLevel;
            else
                GameState.scrollLimit = GameState.maxLevel - 1;
            // The star check uses selectedRow before that row may be reset to 0 on the next line.
            if(GameState.levelStars[GameState.selectedRow * 3 + GameState.layerIndex] == 0)
                GameState.layerIndex = 0;
            if(GameState.levelOpen[GameState.selectedRow] == 0)
                GameState.selectedRow = 0;
            // Layer 2 allows slots 0 to 2 and the other layers allow 0 to 3; with layerIndex 2 and
            // currentSlot 3 the slot falls back to 0.
            if(GameState.currentSlot > (GameState.layerIndex != 2 ? 3 : 2))
                GameState.currentSlot = 0;
            GameState.setSoftKeys(176, 174);
        } else
        if(id == 55) {
            GameState.itemCount = 2;
            for(int index = 0; index < GameState.itemCount; ++index)
                GameState.slotLabels[index] = null;

            showTitle = false;
            if(GameState.levelOpen[2] == 1)
                GameState.scrollLimit = GameState.maxLevel;
            else
                GameState.scrollLimit = GameState.maxLevel - 1;
            if(GameState.levelStars[GameState.selectedRow * 3 + GameState.layerIndex] == 0)
                GameState.layerIndex = 0;
            if(GameState.levelOpen[GameState.selectedRow] == 0)
                GameState.selectedRow = 0;
            if(GameState.currentSlot > 3)
                GameState.currentSlot = 0;
            GameState.setSoftKeys(176, 174);
            if(!GameState.reloadFlag)
                ;
        } else
        if(id == 63 || id == 68) {
            GameState.itemCount = 4;
            showTitle = false;
            // selectedLayer follows layerIndex before refreshLayout runs, and subKind and subTimer
            // restart at 0.
            GameState.selectedLayer = GameState.layerIndex;
            if(id == 63)
                GameState.setSoftKeys(318, 174);
            GameState.subKind = 0;
            GameState.subTimer = 0;
            GameState.refreshLayout();
        } else
        if(id == 56) {
            GameState.itemCount = 3;
            showTitle = false;
            // Resetting menuTicks holds back the status-bar scroll on screens 56, 64, 66 and 67
            // until more than 30 ticks have passed.
            GameState.menuTicks = 0;
        } else
        if(id == 64) {
            GameState.itemCount = 3;
            GameState.menuTicks = 0;
            showTitle = false;
        } else
        if(id == 65) {
            GameState.itemCount = 2;
            showTitle = false;
            GameState.setSoftKeys(175, 174);
        } else
        if(id == 66) {
            GameState.itemCount = 4;
            showTitle = false;
            GameState.menuTicks = 0;
            GameState.setSoftKeys(-1, 174);
        } else
        if(id == 67) {
            GameState.itemCount = 3;
            showTitle = false;
            GameState.menuTicks = 0;
            GameState.setSoftKeys(-1, 174);
        } else
        {
        	GameState.setSoftKeys(175, 174);
        }

        if(layout) {
            int center = 160;
            GameState.hasPreview = showTitle;
            GameState.keyMask |= 0xffffff;
            GameState.itemIndex = 0;
            // box height: items plus optional title and subtitle
            int height = GameState.itemCount * 20 + 12;
            if(showTitle) {
                GameState.titleBlock.wrap(GameState.title, 234, 0);
                GameState.titleHeight = Font.unitSize[0] * (GameState.titleBlock.getRowCount() + GameState.titleBlock.getLineCount()) + 7;
                height += GameState.titleHeight;
            }
            if(GameState.subtitle != null) {
                GameState.subtitleBlock.wrap(GameState.subtitle, 234, 0);
                height += Font.unitSize[0] * (GameState.subtitleBlock.getRowCount() + GameState.subtitleBlock.getLineCount()) + 5;
            }
            if(fixedHeight != -1)
                height = fixedHeight;
            GameState.viewHeight = 0;
            GameState.viewWidth = 0;
            GameState.clipX = 0;
            GameState.clipY = 0;
            GameState.centerY = center;
            // The box is centred on y 160 and viewHeight is (centerY - startY) << 1, so an odd
            // height loses a pixel. A height of 107 gives startY 107 and viewHeight 106.
            GameState.startY = center - height / 2;
            GameState.setRect(3, 0, 4, 0);
            GameState.setRect(3, height, 1, 512);
            GameState.setRect(2, 0, 4, 0);
            GameState.setRect(2, 240, 1, 512);
            GameState.hasScroll = false;
            GameState.viewWidth = 240;
            GameState.viewHeight = GameState.centerY - GameState.startY << 1;
        }
        // The screen-level state becomes 11 for every id, after the content above is in place.
        GameState.setScreen(11);
        GameState.prompt = null;
        // The layout block reset itemIndex to 0; these menu kinds start on the second entry
        // instead, while kinds 4 and 6 keep the first.
        if(id == 7)
            switch(GameState.menuKind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                GameState.itemIndex = 1;
                break;
            }
        updateTextSpeed();
        GameState.pendingKey = -1;
        GameState.keyMask = -1;
    }

    static void selectMode(int kind) {
        // menuKind must be set before showScreen because it picks the title of screen 7;
        // selectedItem is set afterwards so it is not overwritten.
        GameState.menuKind = kind;
        showScreen(7, false);
        GameState.selectedItem = 1;
    }

    /**
     * bonusSum is the weighted sum of all 18 deltaB entries. It is added to baseScore as one
     * 16-bit number, so a nibble that passes 15 carries into the next. Each 4-bit field of the
     * result is then capped at 6: for example 0x7239 becomes 0x6236.
     */
    static void recalcStats() {
        GameState.bonusSum = 0;
        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < 6; j++) {
                int index = i * 6 + j;
                GameState.bonusSum += GameState.deltaB[index] * GameState.statWeights[index];
            }

        }

        // each nibble of the packed value is capped at 6
        if(((GameState.packedState = (short)(GameState.baseScore + GameState.bonusSum)) & 0xf000) > 24576)
            GameState.packedState = (short)(0x6000 | GameState.packedState & 0xfff);
        if((GameState.packedState & 0xf00) > 1536)
            GameState.packedState = (short)(0x600 | GameState.packedState & 0xf0ff);
        if((GameState.packedState & 0xf0) > 96)
            GameState.packedState = (short)(0x60 | GameState.packedState & 0xff0f);
        if((GameState.packedState & 0xf) > 6)
            GameState.packedState = (short)(6 | GameState.packedState & 0xfff0);
    }

    /**
     * At hudStep -1 the background is redrawn into the buffer once. Each call copies the buffer,
     * clears the bottom strip and shows the text there.
     */
    static void drawLoading(Graphics graphics) {
        if(GameState.hudStep == -1) {
            GameState.background.setStyle(0);
            GameState.background.drawFrame(GameState.screenGraphics, 1, 0, 160, 0, 0, 0);
            GameState.subtitleBlock.setStyle(0);
        }
        GameState.setClip(graphics, 0, 0, 240, 320);
        graphics.drawImage(GameState.screenImage, 0, 0, 0);
        ScreenRenderer.drawBackground(graphics, 0, 290, 240, 14);
        GameState.textFont.setStyle(0);
        if(GameState.hudStep < 23) {
            // The loading text gets 0 to 3 dots, changing every six steps; hudStep 13 gives 2 dots
            // and 18 gives 3. From step 23 on, string 169 blinks, visible for 10 of every 20
            // blinkTicks.
            int dots = GameState.hudStep / 6 % 4;
            String s = GameState.getString(70);
            while(dots-- > 0)
                s = (new StringBuffer()).append(s).append(".").toString();
            GameState.textFont.drawText(graphics, s, 120, 297, 3);
        } else
        if(GameState.blinkTick % 20 < 10)
            GameState.textFont.drawText(graphics, GameState.getString(169), 120, 297, 3);
        // The banner is bottom-aligned 3 pixels above the 320-pixel screen edge, so banner must
        // not be null when this runs.
        GameState.banner.drawFrame(graphics, 0, 120, 320 - GameState.banner.getFrameHeight(0) - 3, 0, 0, 0);
    }

    /**
     * Only titleSprite guards the block. Each of the three sprites is then loaded from the same
     * open resource only if still null, so once titleSprite exists a call only runs the collector.
     */
    static void loadResources() {
        System.gc();
        if(GameState.titleSprite == null) {
            GameState.openResource("/23");
            if(GameState.background == null)
                GameState.background = GameState.loadSprite(0, 1, false, false);
            if(GameState.iconSprite == null)
                GameState.iconSprite = GameState.loadSprite(2, 1, true, true);
            if(GameState.titleSprite == null)
                GameState.titleSprite = GameState.loadSprite(1, 1, true, true);
            GameState.closeResource();
        }
    }

    private static void updateTextSpeed() {
        // Sets the text start position, not a speed: screens 56, 64, 66 and 67 start left-aligned
        // at x 4, and all others start at the centre, 120.
        GameState.textX = GameState.screenId != 56 && GameState.screenId != 64 && GameState.screenId != 67 && GameState.screenId != 66 ? 120 : 4;
    }

    static void drawStatusBar(Graphics g, int y) {
        int textId = GameState.currentTextId();
        // A change of text resets textX, so scrolling text starts again from its initial position.
        if(GameState.cachedItem != textId) {
            GameState.cachedItem = textId;
            updateTextSpeed();
        }
        if(GameState.screenId == 18 || GameState.screenId == 67)
			;
        g.setColor(8266);
        g.fillRect(0, y - 1, 240, 15);
		// The bar background is drawn even when there is no text to show.
		if(GameState.cachedItem < 0) return;
        String s = GameState.getString(GameState.cachedItem);
        GameState.textFont.setStyle(0);
        GameState.textFont.setText(s);
        y += 7;
        // Font.textWidth is read after setText(s). Text narrower than 170 pixels is centred, and
        // wider text is drawn from textX.
        if(Font.textWidth < 170)
            GameState.textFont.drawText(g, s, 120, y, 3);
        else{
            GameState.textFont.drawText(g, s, 0 + GameState.textX, y, 6);
        }
        // Scrolling runs on every screen except 56, 64, 66 and 67, and on those only once
        // menuTicks exceeds 30. It also moves textX for centred text, where the value goes unused.
        if(GameState.screenId != 56 && GameState.screenId != 64 && GameState.screenId != 67 && GameState.screenId != 67 && GameState.screenId != 66 || GameState.menuTicks > 30)
		{
		    scrollText(Font.textWidth);
        }
    }

    /**
     * Moves the text 2 pixels left each call. Once it is fully off the left edge it wraps to x
     * 240; for width 200, textX goes from -200 to -202 and then to 240.
     */
    private static void scrollText(int width) {
        if((GameState.textX -= 2) < -width)
            GameState.textX = 240;
    }

    /**
     * Angles run from 0 to 4095 for a full turn. The allowed distance from targetRotation is 832
     * or 1500 scaled by 120/480, which is 208 or 375. The difference is wrapped across the 0/4096
     * seam: with target 50 and rotation 4090 the raw -4040 becomes 56. A step that would take the
     * rotation outside the range is undone, since both branches subtract spinSpeed.
     */
    static void updateRotation() {
        GameState.rotation += GameState.spinSpeed;
        int range = 832;
        if(!GameState.isNear(GameState.cueBall))
            range = 1500;
        range = range * 120 / 480;
        int diff = GameState.targetRotation - GameState.rotation;
        if(diff < -range)
            diff = (diff + 4096) % 4096;
        else
        if(diff > range)
            diff = (diff - 4096) % 4096;
        if(diff < -range)
            GameState.rotation -= GameState.spinSpeed;
        else
        if(diff > range)
            GameState.rotation -= GameState.spinSpeed;
        // Keeps rotation within 0 to 4095 after the step and any undo.
        if(GameState.rotation < 0)
            GameState.rotation = (GameState.rotation + 4096) % 4096;
        else
        if(GameState.rotation >= 4096)
            GameState.rotation %= 4096;
    }

    /**
     * In phase 2, keys 16 and 17 turn the view in one step and flag a reset. In phase 2 and above,
     * the held-key handling below is skipped.
     */
    static void handleInput() {
        if(GameState.screenPhase == 2) {
            if(GameState.isKeyDown(16)) {
                GameState.turnRight();
                GameState.needsReset = true;
                GameState.setScreenState(-1);
            }
            if(GameState.isKeyDown(17)) {
                GameState.turnLeft();
                GameState.needsReset = true;
                GameState.setScreenState(-1);
            }
        }
        if(GameState.screenPhase >= 2)
            return;
        GameState.frameDirty = false;
        int maxTilt = 0xa0000;
        int tiltStep = 0x2000;
        int maxSpin = 16;
        int spinStep = 2;
        // Spin reverses at once: a negative speed is zeroed before the first +2 step, so -10 goes
        // to 0 and then 2. The limit is ±16, and speed drops straight to 0 when neither key is
        // held.
        if(GameState.rightHeld) {
            if(GameState.spinSpeed < 0)
                GameState.spinSpeed = 0;
            if((GameState.spinSpeed += spinStep) > maxSpin)
                GameState.spinSpeed = maxSpin;
        } else
        if(GameState.leftHeld) {
            if(GameState.spinSpeed > 0)
                GameState.spinSpeed = 0;
            if((GameState.spinSpeed -= spinStep) < -maxSpin)
                GameState.spinSpeed = -maxSpin;
        } else {
            GameState.spinSpeed = 0;
        }
        // Tilt has no reset on reversal, so it passes back through zero in steps of 0x2000. The
        // limit of 0xa0000 is 80 steps.
        if(GameState.upHeld) {
            if((GameState.tiltSpeed += tiltStep) > maxTilt)
                GameState.tiltSpeed = maxTilt;
        } else
        if(GameState.downHeld) {
            if((GameState.tiltSpeed -= tiltStep) < -maxTilt)
                GameState.tiltSpeed = -maxTilt;
        } else {
            GameState.tiltSpeed = 0;
        }
    }

    public static void renderGame(Graphics graphics) {
        // The off-screen backdrop is rebuilt only on the first frame or when needsRedraw is set.
        // Every other frame just copies screenImage.
        if(!GameState.rendered || GameState.needsRedraw) {
			Graphics g = GameState.screenGraphics;
            GameState.setClip(g, 0, 0, 240, 320);
            int mode = GameState.modeFlags[GameState.selectedRow];
            int frame = GameState.animFrame(GameState.animTick);
            int k;
            if(GameState.modeFlags[GameState.selectedRow] == 2) {
                // The spinner skips frame 0 and cycles frames 1 to frameCount - 1, at half rate
                // when the row's mode flag is 2. With 5 frames and frame 9 it draws frame 2; mode
                // 0 alternates frames 1 and 2.
                k = (frame / 2) % (GameState.spinner.getFrameCount() - 1);
                if(mode == 0)
                    k = (frame / 2) % 2;
            } else {
                k = frame % (GameState.spinner.getFrameCount() - 1);
                if(mode == 0)
                    k = frame % 2;
            }
            GameState.spinner.drawFrame(g, k + 1, 120, 320, 0, 0, 0);
            GameState.overlayFrame.drawFrame(g, 0, 120, 320, 0, 0, 0);
            GameState.rendered = true;
            if(GameState.subState == 0) {
                GameState.buildLines();
                // grid lines along each row, every third row
                for(int row = 0; row < 40; row += 3) {
                    for(int col = 0; col < 9; col++) {
                        int from = col + row * 10;
                        int to = from + 1;
                        int x1 = GameState.lineX[from];
                        int y1 = GameState.lineY[from];
                        if(x1 != 0 || y1 != 0) {
                            int x2 = GameState.lineX[to];
                            int y2 = GameState.lineY[to];
                            if(x2 != 0 || y2 != 0) {
                                GameState.setDrawColor(g, 10420121);
                                g.drawLine(x1, y1, x2, y2);
                            }
                        }
                    }

                }

                // grid lines along each column
                for(int col = 0; col < 10; col++) {
                    for(int row = 0; row < 39; row++) {
                        int from = col + row * 10;
                        int to = from + 10;
                        int x1 = GameState.lineX[from];
                        int y1 = GameState.lineY[from];
                        if(x1 != 0 || y1 != 0) {
                            int x2 = GameState.lineX[to];
                            int y2 = GameState.lineY[to];
                            if(x2 != 0 || y2 != 0) {
                                GameState.setDrawColor(g, 10420121);
                                g.drawLine(x1, y1, x2, y2);
                            }
                        }
                    }

                }

            }
            GameState.needsRedraw = false;
        }
        // drawHud sets menuOpen when it draws, so while menuOpen stays true later frames skip it
        // and clip out the top 45 rows, which hold the HUD.
        if(!GameState.menuOpen) {
            GameState.setClip(graphics, 0, 0, 240, 320);
            drawHud(GameState.screenGraphics);
        } else {
            GameState.setClip(graphics, 0, 45, 240, 275);
        }
        graphics.drawImage(GameState.screenImage, 0, 0, 0);
        int visible = 0;
        if(GameState.cursorX >= 0 && GameState.cursorX < 240)
            visible = 1;
        if(visible != 0) {
            Font sprite = GameState.sprites[1];
            sprite.drawFrame(graphics, GameState.cursorFrame, GameState.cursorX, GameState.cursorY, 0, 0, 0);
        }
        int[] tmpA = GameState.tmpA;
        int[] tmpB = GameState.tmpB;
        int slice;
        // The ball sprite slice grows with distance from cueBall to aimPoint, one step per 5 units
        // and capped at 3. A distance of 12 gives slices 32 and 36.
        if((slice = GameState.distance(GameState.cueBall, GameState.aimPoint) / 5) > 3)
            slice = 3;
        GameState.sliceA = slice + 30;
        GameState.sliceB = slice + 34;
        GameState.aimPoint[2] = GameState.unprojectB(GameState.aimPoint[0], GameState.aimPoint[1]);
        tmpB[0] = GameState.aimPoint[0];
        tmpB[1] = GameState.aimPoint[1];
        tmpB[2] = GameState.aimPoint[2];
        GameState.applyMatrix(tmpA, tmpB, GameState.matrixA);
        GameState.unproject(tmpB, tmpA);
        GameState.ballX = tmpB[0];
        // The factor 320 / 320 leaves y unchanged unless the product overflows.
        GameState.ballY = tmpB[1] * 320 / 320;
        if(GameState.subState != 5) {
            int dx = GameState.cueBall[0] - GameState.holePos[0];
            int dy = GameState.cueBall[1] - GameState.holePos[1];
            int lastHeight = 0;
            // Builds 24 trail points on the line from the hole toward cueBall; point i lies i/24
            // of the way, so with dx 48 point 12 is 24 from the hole. Where unprojectB returns 0,
            // the last nonzero height is reused.
            for(int i = 23; i >= 0; i--) {
                tmpB[0] = GameState.holePos[0] + dx * i / 24;
                tmpB[1] = GameState.holePos[1] + dy * i / 24;
				int height;
                if((height = GameState.unprojectB(tmpB[0], tmpB[1])) != 0)
                    lastHeight = height;
                tmpB[2] = lastHeight;
                GameState.applyMatrix(tmpA, tmpB, GameState.matrixA);
                GameState.unproject(tmpB, tmpA);
                GameState.trailX[i] = tmpB[0];
                GameState.trailY[i] = tmpB[1] * 320 / 320;
            }

        }
        if(GameState.subState == 0 && GameState.hasSlot(GameState.activeSlot) && !GameState.clipped) {
            int sx = GameState.ballX;
            int sy = GameState.ballY;
            GameState.setDrawColor(graphics, -222);
            for(int i = 23; i >= 0; i--) {
                int px = GameState.trailX[i];
                int py = GameState.trailY[i];
                // dashed line whose dashes alternate over time
                boolean evenPhase = (GameState.blinkTick & 3) < 2;
				boolean evenIndex = (i & 1) == 0;
                if(evenPhase == evenIndex)
                {
                    graphics.drawLine(sx, sy, px, py);
                }
                sx = px;
                sy = py;
            }

        }
        switch(GameState.subState) {
        case 2:
        case 11:
        case 18:
        case 41:
        case 52:
        case 56:
            break;
        // In state 5 the aim line shows only while cueBall is near, in states 19 and 54 only when
        // isWaiting is false, and in the listed states it is never drawn.
        case 5:
            if(GameState.isNear(GameState.cueBall))
                GameState.drawAimLine();
            break;
        case 19:
        case 54:
            if(!GameState.isWaiting())
                GameState.drawAimLine();
            break;
        default:
            GameState.drawAimLine();
            break;
        }
        if(!GameState.isRemoved(GameState.activeSlot)) {
            // While clipped, flash ticks 4 to 7 draw sprite 24 at ballY + flashTick - 5, from 1
            // above to 2 below the ball. The clip band is sized to the sprite height, around
            // ballY.
            if(GameState.clipped && GameState.flashTick > 3 && GameState.flashTick <= 7) {
                int height = GameState.measureFont.getFrameHeight(24);
                int spriteY = GameState.ballY + (GameState.flashTick - 7 - 4) + 6;
                GameState.setClip(graphics, 0, GameState.ballY - height / 2 - 3, 240, height);
                GameScreen.drawSprite(graphics, 24, GameState.ballX, spriteY);
                GameState.setClip(graphics, 0, 0, 240, 320);
            } else
            if(GameState.frameNum <= GameState.threshold || GameState.subState != 5) {
                GameScreen.drawSprite(graphics, GameState.sliceB, GameState.ballX, GameState.ballY);
                GameScreen.drawSprite(graphics, GameState.sliceA, GameState.ballX, GameState.ballY);
            }
        }
        GameState.drawPanel(0, graphics, 118, 283);
        if((GameState.subState == 5 || GameState.subState == 30 || GameState.subState == 41 || GameState.subState == 11) && !GameState.clipped)
            drawAim(graphics, 143, 80);
        // The full clip is restored before the timer and overlays are drawn, whatever the branches
        // above left set.
        GameState.setClip(graphics, 0, 0, 240, 320);
        GameState.drawTimer(graphics, 234, 313, 40);
        GameScreen.renderOverlay(graphics);
        if(GameState.subState == 0 || GameState.subState == 2)
            Camera.drawView(graphics);
        Renderer.drawAll(graphics);
    }

    /**
     * Returns early unless aimPoint is near and, for ball types other than 2, the aim has started
     * and at least 15 shot ticks have passed. Both points are projected with matrixB. Outside aim
     * mode 3, the aim point's offset from the origin is doubled, so origin (100, 200) and aim
     * (110, 190) give (120, 180).
     */
    static void drawAim(Graphics graphics, int x, int y) {
        if(!GameState.isNear(GameState.aimPoint))
            return;
        if((GameState.aimStart > GameState.frameNum || GameState.shotTicks < 15) && GameState.ballType != 2)
        {
            return;
        }
        int[] tmpA = GameState.tmpA;
        int[] tmpB = GameState.tmpB;
        GameState.aimOrigin[2] = GameState.unprojectB(GameState.aimOrigin[0], GameState.aimOrigin[1]);
        tmpB[0] = GameState.aimOrigin[0];
        tmpB[1] = GameState.aimOrigin[1];
        tmpB[2] = GameState.aimOrigin[2];
        GameState.applyMatrix(tmpA, tmpB, GameState.matrixB);
        GameState.toScreenB(tmpB, tmpA);
        GameState.originX = tmpB[0];
        GameState.originY = tmpB[1] * 320 / 320;
        GameState.aimPoint[2] = GameState.unprojectB(GameState.aimPoint[0], GameState.aimPoint[1]);
        tmpB[0] = GameState.aimPoint[0];
        tmpB[1] = GameState.aimPoint[1];
        tmpB[2] = GameState.aimPoint[2];
        GameState.applyMatrix(tmpA, tmpB, GameState.matrixB);
        GameState.toScreenB(tmpB, tmpA);
        GameState.aimX = tmpB[0];
        GameState.aimY = tmpB[1] * 320 / 320;
        if(GameState.aimMode != 3) {
            int dx = GameState.aimX - GameState.originX;
            GameState.aimX = GameState.originX + (dx << 1);
            int dy = GameState.aimY - GameState.originY;
            GameState.aimY = GameState.originY + (dy << 1);
        }
        // The inset is drawn only when the aim point lies within 45 pixels horizontally and 81
        // vertically of the origin. The origin maps to the inset centre: originX - left + 143 =
        // 188.
        if(GameState.abs(GameState.originY - GameState.aimY) <= 81 && GameState.abs(GameState.originX - GameState.aimX) <= 45)
        {
            GameState.insetVisible = true;
            int left = GameState.originX - 45;
            int top = GameState.originY - 81;
            int insetY = 80;
            int insetX = 143;
            graphics.setClip(insetX, insetY, 91, 163);
            GameState.sprites[13].drawFrame(graphics, 1, insetX, insetY, 0, 0, 0);
            GameState.sprites[13].drawFrame(graphics, GameState.ballType != 2 ? 5 : 6, GameState.originX - left + 143, GameState.originY - top + 80 - 3, 0, 0, 0);
            graphics.setClip(143, 80, 91, 163);
            // After threshold, ballLift triples each frame, from 1 to 3 to 9 to 27, so it stays 0
            // if it starts at 0. On reaching 15, a result animation starts only when budget minus
            // the slot cost is 0 or less: 0 picks sequence 2, -1 picks 3 and anything lower picks
            // 4.
            if(GameState.frameNum >= GameState.threshold && GameState.ballLift < 15)
            {
                GameState.ballLift += 2 * GameState.ballLift;
                if(GameState.ballLift >= 15 && GameState.activeAnim == null) {
                    int remaining = GameState.budget - GameState.getCost(GameState.currentSlot);
                    if(remaining <= 0) {
                        int sequence;
                        if(remaining == 0)
                            sequence = 2;
                        else
                        if(remaining == -1)
                            sequence = 3;
                        else
                            sequence = 4;
                        GameState.activeAnim = new AnimationController();
                        GameState.activeAnim.attachAt(GameState.sprites[13], sequence, 1);
                    }
                }
                // Raises the lift so the marker reaches at least the origin row; aimY 150, originY
                // 170 and lift 9 give a lift of 20.
                if(GameState.aimY + GameState.ballLift < GameState.originY)
                    GameState.ballLift += GameState.originY - GameState.aimY - GameState.ballLift;
            } else
            if(GameState.frameNum < GameState.threshold)
                GameState.sprites[13].drawFrame(graphics, 8, GameState.aimX - left + 143, GameState.aimY - top + 80 + GameState.ballLift - 6, 0, 0, 0);
            if(GameState.frameNum <= GameState.threshold)
            {
                GameState.aimAnim.setOffset(GameState.aimX - left + 143, GameState.aimY - top + 80 + GameState.ballLift - 6);
                GameState.aimAnim.applyFlags();
            }
            if(GameState.phaseB == 0 || GameState.frameNum < GameState.phaseB)
                GameState.aimAnim.tick();
            if(GameState.frameNum > GameState.threshold)
                GameState.sprites[13].drawFrame(graphics, 7, GameState.originX - left + 143, GameState.originY - top + 80 - 3, 0, 0, 0);
            // A finished animation is dropped. Otherwise it is pinned to the origin each frame,
            // unless getSequenceIndex returns 2, and then advanced.
            if(GameState.activeAnim != null)
                if(GameState.activeAnim.isFinished()) {
					GameState.activeAnim = null;
                } else {
                    if(GameState.activeAnim.getSequenceIndex() != 2)
                        GameState.activeAnim.setOffset(GameState.originX - left + 143, GameState.originY - top + 80 - 3);
                    GameState.activeAnim.applyFlags();
                    GameState.activeAnim.tick();
                }
            // Frame 0 is drawn over the inset after the full clip is restored, so it is not
            // clipped to the inset box.
            graphics.setClip(0, 0, 240, 320);
            GameState.sprites[13].drawFrame(graphics, 0, 143, 80, 0, 0, 0);
        }
    }

    /**
     * The three trail buffers and the depth buffer are allocated once with 36 entries and then
     * reused. needsRedraw makes renderGame rebuild the backdrop. roundLimit is set only for ball
     * type 0, so other types keep the previous value.
     */
    static void initLevel(boolean resetView) {
        LevelLoader.prepare(false);
        GameState.ticks = 0;
        if(GameState.trailA == null)
            GameState.trailA = new int[36];
        if(GameState.trailB == null)
            GameState.trailB = new int[36];
        if(GameState.trailC == null)
            GameState.trailC = new int[36];
        if(GameState.trailDepth == null)
            GameState.trailDepth = new short[36];
        if(resetView) {
            // With resetView, the camera faces from aimPoint toward the hole and both spin and
            // tilt stop.
            GameState.rotation = GameState.angleTo(GameState.holePos[0] - GameState.aimPoint[0], GameState.holePos[1] - GameState.aimPoint[1]);
            GameState.spinSpeed = 0;
            GameState.tiltSpeed = 0;
        }
        GameState.needsRedraw = true;
        if(GameState.ballType == 0)
            GameState.roundLimit = 4;
        if(GameState.subState == 0) {
            // In state 0 the message is prefix 0, the formatted distance from aimPoint to
            // aimOrigin, prefix 1, a space and string 2.
            String s = (new StringBuffer()).append(GameState.getPrefix(0)).append(GameState.formatScore(GameState.distance(GameState.aimPoint, GameState.aimOrigin))).append(GameState.getPrefix(1)).append(" ").append(GameState.getString(2)).toString();
            Renderer.attachText(GameState.subtitleBlock, 0);
            GameState.drawText(s, 120, 7, 17, 7, 104, 40);
            GameState.placeCueBall(GameState.cueBall);
        }
        GameScreen.setMode(1);
        // State 5 hands over to beginGame and returns before the value 2 is set in dirtyFlags.
        if(GameState.subState == 5) {
            GameState.beginGame();
            return;
        }
        GameState.dirtyFlags |= 2;
    }

    /**
     * ballPos holds 16.16 fixed point values. The integer part is clamped, rounded down to an even
     * number (7 to 6, -3 to -4) and snapped, then written back with the fraction cleared.
     */
    static void snapPosition() {
        int px = GameState.ballPos[0] >> 16;
        int py = GameState.ballPos[1] >> 16;
        int x = GameState.clampX(px);
        int y = GameState.clampY(py);
        // align to even coordinates
        int evenX = x & -2;
        int evenY = y & -2;
        int snappedX = GameState.snapX(evenX);
        int snappedY = GameState.snapY(evenY);
        GameState.ballPos[0] = snappedX << 16;
        GameState.ballPos[1] = snappedY << 16;
    }

    public static void updateMovement() {
        // The speed limit is 3, or 4 when speedA for the stage is 4, or 2 when speedB is 4 and
        // speedA is not.
        int limitX = 3;
        if(GameState.speedA[GameState.stageIndex] == 4)
            limitX = 4;
        else
        if(GameState.speedB[GameState.stageIndex] == 4)
            limitX = 2;
        // moveLeft raises velX toward +limit and moveRight lowers it toward -limit, one unit per
        // call. Horizontal input clears velY, so movement runs along one axis.
        if(GameState.moveLeft) {
            if(GameState.velX < limitX)
                GameState.velX++;
            GameState.velY = 0;
        } else
        if(GameState.moveRight) {
            if(GameState.velX > -limitX)
                GameState.velX--;
            GameState.velY = 0;
        }
        int limitY = 3;
        if(GameState.speedA[GameState.stageIndex] == 4)
            limitY = 4;
        else
        if(GameState.speedB[GameState.stageIndex] == 4)
            limitY = 2;
        // Vertical input is handled last and clears velX. With moveLeft and moveUp both held, velX
        // ends at 0 and only velY changes.
        if(GameState.moveUp) {
            if(GameState.velY > -limitY)
                GameState.velY--;
            GameState.velX = 0;
        } else
        if(GameState.moveDown) {
            if(GameState.velY < limitY)
                GameState.velY++;
            GameState.velX = 0;
        }
    }

    /**
     * Draws only in state 0 with a present, unremoved active slot, when not paused and when
     * canShowHud allows it. The second frame is chosen per stage, three frames apart: stage 1 with
     * hudOffset 0 uses frame 4.
     */
    static void drawHud(Graphics g) {
        if(GameState.subState != 0 || !GameState.hasSlot(GameState.activeSlot) || GameState.isRemoved(GameState.activeSlot))
            return;
        if(GameState.isPaused())
            return;
        if(!GameState.canShowHud())
            return;
        GameState.sprites[9].drawFrame(g, 0, 1, 1, 0, 0, 0);
        GameState.sprites[9].drawFrame(g, 1 + GameState.hudOffset + GameState.stageIndex * 3, 1, 1, 0, 0, 0);
        GameState.textFont.setStyle(0);
        // The slot number and budget are shown 1-based, while the cost is shown as getCost returns
        // it.
        GameState.textFont.drawText(g, (new StringBuffer()).append("").append(GameState.currentSlot + 1).toString(), 56, 12, 3);
        GameState.textFont.drawText(g, GameState.labelText(GameState.getLabelId(GameState.activeSlot)), 100, 12, 3);
        GameState.textFont.drawText(g, GameState.getStat(0), 147, 12, 3);
        GameState.textFont.setStyle(0);
        GameState.textFont.drawText(g, (new StringBuffer()).append(GameState.getString(152)).append(" ").append(GameState.budget + 1).toString(), 45, 32, 6);
        GameState.textFont.drawText(g, (new StringBuffer()).append(GameState.getString(153)).append(" ").append(GameState.getCost(GameState.currentSlot)).toString(), 151, 32, 10);
        // Setting menuOpen makes renderGame stop calling drawHud and clip out the top 45 rows from
        // then on.
        GameState.menuOpen = true;
    }
}
