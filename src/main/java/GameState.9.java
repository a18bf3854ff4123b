/*
 * Runs the per-frame round logic of a two-unit, turn-based game on a MIDP Canvas, with all state
 * kept in static fields that every method shares. updateGame2 is a state machine keyed by frameNo.
 * Step 0 sets up positions, step 1 runs a turn until subState is 5, step 2 waits for subState 19,
 * and step 3 checks record bonuses. Step 4 checks the maxLevel limit, and step 5 either hands the
 * turn back or scores the round, ranks the players, updates stats and achievements, and persists.
 * updateAnimation runs a separate phase2 sequence that evaluateMove starts; it moves currentPos
 * toward altPos and ends by setting frameNo to 2. scheduleState parks frameNo at 254 for a delay
 * and then resumes a chosen step.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every field is static, so all methods read and write the same state whatever instance calls
 * them.
 */
public final class GameState extends Canvas implements Runnable {
    static final int defaultValue;
    public static boolean optionFlag;
    public static int score;
    static Audio audio;
    static boolean stateChanged;
    static boolean actionPressed;
    public static int targetX;
    static TextRenderer logoSprite;
    static TextRenderer menuItems;
    static TextRenderer hudText;
    static TextRenderer scoreText;
    static TextRenderer infoText;
    static TextRenderer menuText;
    static TextRenderer footerPanel;
    static TextRenderer popupText;
    public static String statusText;
    static int frameCounter;
    static int idleTicks;
    static boolean cheatAFound;
    static boolean paused3;
    static boolean skippedToEnd;
    static boolean optionEnabled;
    static int turnCount;
    private static boolean hasFlagged;
    public static boolean fullscreen;
    public static boolean exitRequested;
    public static boolean menuVisible;
    static int[] bytecodeTable;
    static byte[] arcTable;
    static Widget[] actors;
    static byte[] dataBlob;
    static int gameMode;
    static int currentLevel;
    static int currentRound;
    static int mode;
    static int currentSlot;
    static int currentStage;
    static byte[][] dataTables;
    static int[] rankDeltas;
    static int[] scores;
    static byte[] soundData;
    static int[][] edgeTable;
    static int selectedUnit;
    static int[] startPos2;
    static int[] currentPos;
    static byte maxLevel;
    static int cooldown;
    static boolean initialized;
    /**
     * Rows read as {threshold, a, b}. Scoring picks the first row whose column 0 is not below a
     * nibble sum, offsets it by 5 * currentStage, and passes columns 1 and 2 to randomRange.
     */
    static final int[][] colorTable;
    static int comboA;
    static int comboB;
    static int comboC;
    static int[] targetPos2;
    static int[] altPos;
    static int nextId;
    static int loopCount;
    static int pendingAction;
    static int[] slotValues;
    static int[] winValues;
    static int transitionDelay;
    static boolean resetPending;
    static int elapsedTicks;
    public static int selectedOption;
    static byte[] columnData;
    static TextRenderer headerText;
    static byte[] phaseData;
    static byte[] positionData;
    static TextRenderer keyText;
    static int subState;
    static byte[] achievements;
    static int[] progress;
    static byte[] bonusFlags;
    static byte[] bonusFlags2;
    static boolean pendingMsgA;
    static boolean achievementDirty;
    static boolean bonusDirtyA;
    static boolean bonusDirtyB;
    static int chosenIndex;
    /**
     * Each entry packs four 4-bit values. Scoring sums the nibbles of entries 1 to 3, so 0x1234
     * gives 4 + 3 + 2 + 1 = 10.
     */
    static short[] cellFlags;
    /**
     * Per-unit state. Its top four bits are OR-ed with 0xf0000000 when a unit is skipped, snapped
     * to altPos or forced to end, and startUnitTurn receives the value minus one.
     */
    static int[] sceneStates;
    static byte[][] cardTable;
    private static byte formatMode;
    static String messageText;
    static int scoreDelta;
    static int[][] pathRecords;
    static int moveIdx;
    static int pathOrigin;
    static int battleResult;
    static int finalRank;
    static int failCount;
    static int phase;
    /**
     * Reset only when step 1's setup block runs.
     */
    private static int phaseTimer;
    public static int attackTurns;
    /**
     * Distance from currentPos to altPos at the last unit switch. Step 1 compares the new distance
     * against it to decide whether the turn passes to the other unit.
     */
    private static int bestCost;
    /**
     * Per-unit result for the current round, indexed 0 or 1. A value of 9 forces the round to end
     * in step 4, and in step 5 it stops either unit from counting as still playing.
     */
    public static byte[] dataBuffer;
    /**
     * Set when step 5 returns a unit to step 1. Step 1's setup then runs evaluateMove and may
     * switch units.
     */
    private static boolean needsCheck;
    /**
     * Step counter for updateAnimation. Phases 0, 1, 2 and 7 act; any other value just counts up
     * by one per call.
     */
    static int phase2;
    /**
     * Current step of updateGame2. Values 0 to 6 are round steps, 254 is the timed wait set by
     * scheduleState, 255 opens a screen, and any other value such as -1 matches no case.
     */
    static int frameNo;
    /**
     * Number of frames step 254 waits. Setting it to zero lets the wait end as soon as
     * frameCounter moves past frameStart.
     */
    private static long pressStart;
    private static long frameStart;
    /**
     * Step that step 254 switches to once the wait ends.
     */
    private static int nextGameState;
    static boolean done;
    private static boolean dragging;
    /**
     * Once true, step 1 skips its setup block and takes the waiting branch.
     */
    private static boolean initialized3;
    static boolean animating;
    static int exitReason;
    static boolean flipped;
    static boolean isAutoPlay;
    static int keyState;
    private static boolean bonusAwarded;
    /**
     * Row gameMode - 1 holds saved data. For gameMode 2, column 1 receives currentLevel and
     * columns 27 to 41 copy progress[0..14].
     */
    static int[][] saveSlots;
    public static int[] allowFlags;
    static int roundLength;
    static int playerCount;
    static int activeSlot;
    static final int[][][] boardTable;
    static int[] order;
    static boolean confirmPending;
    static int[] needsSetup;
    public static int goldBalance;
    public static int lastScore;
    /**
     * Counters whose indices are fixed by step 5. Entries 0, 1, 2 and 8 count round results -1,
     * -2, -3 and 0, entry 7 counts scored rounds, entries 3 and 4 hold the best finalRank values,
     * and entry 6 copies goldBalance.
     */
    static int[] stats;
    private static int cursorX2;

    public static void updateGame2() {
        // Cancels a running transition on keyState 5 in fullscreen, and consumes the action press
        // so the block below does not read it again.
        if (isTransitioning() && keyState == 5 && fullscreen) {
            actionPressed = false;
            resetTransition();
        }
        // Pause and skip input is read only outside step 5 and only when no transition delay is
        // pending.
        if (cheatAFound && frameNo != 5 && transitionDelay == 0) {
            // The first branch runs when neither key 13 nor key 7 is fresh and no action press
            // matches audio type 201 or 202, or at any time while paused. In it, only key 15 or
            // audio type 200 toggles the pause; in every other case the current round ends at
            // once.
            if (!isKeyFresh(13) && !isKeyFresh(7)
                    && (!actionPressed || audio == null || audio.type != 202 && audio.type != 201) || paused3) {
                if (isKeyFresh(15) || actionPressed && audio != null && audio.type == 200) {
                    paused3 = !paused3;
                    actionPressed = false;
                }
            } else {
                // Key 7 or audio type 201 also skips every later round. With roundLength 3 and
                // playerCount 6, rounds 3 and 4 are flagged with their default score and
                // roundLength becomes 5, the last index.
                if (isKeyFresh(7) || audio.type == 201) {
                    // Skip the remaining rounds
                    for (int round = roundLength; round < playerCount - 1; round++) {
                        Scorecard.setSlotFlag(round, defaultScore(round), true);
                    }
                    roundLength = playerCount - 1;
                    skippedToEnd = true;
                }
                // Both end paths jump straight to step 4. Unit 0's result comes from boardTable
                // column 8 in mode 4 and is 0 otherwise; unit 1's result is 1.
                frameNo = 4;
                moveIdx = 0;
                for (int i = 0; i < 2; i++) {
                    sceneStates[i] |= 0xf0000000;
                    if (i == 0) {
                        dataBuffer[i] = (mode == 4) ? (byte) boardTable[currentLevel][currentSlot][8] : 0;
                    } else {
                        dataBuffer[i] = 1;
                    }
                }
                animating = false;
                actionPressed = false;
            }
        }
        switch (frameNo) {
            case 0:
                // copyVector takes the destination first, as the snap in updateAnimation shows.
                // Here startPos2 takes targetPos2, and then currentPos takes startPos2.
                copyVector(startPos2, targetPos2);
                copyVector(currentPos, startPos2);
                maxLevel = 0;
                attackTurns = 0;
                // Gives step 1 a first distance to compare against.
                bestCost = pointDistanceInt(startPos2, altPos);
                for (int i = 0; i < 2; i++) {
                    dataBuffer[i] = 0;
                    Golfer.savePosition(i);
                }
                frameNo = 1;
                cursorX2 = 1;
                break;
            case 1:
                // The setup runs while initialized3 is false. Later frames take the else branch
                // and wait for subState 5.
                if (!initialized3) {
                    initialized3 = true;
                    // startPos2 now records where this turn begins, and updateAnimation steers
                    // from it.
                    copyVector(startPos2, currentPos);
                    if (needsCheck) {
                        evaluateMove();
                        // The turn stays with the current unit only when attackTurns is 1 and
                        // either the new distance exceeds bestCost or evaluateMove has set
                        // initialized. Otherwise bestCost takes the new distance and the units are
                        // switched.
                        if (attackTurns != 1 || pointDistanceInt(currentPos, altPos) <= bestCost && !initialized) {
                            attackTurns = 0;
                            bestCost = pointDistanceInt(currentPos, altPos);
                            do {
                                int i;
                                // With two units, i starts at the other unit. It wraps back to
                                // selectedUnit only when that other unit's slotState is 4, and
                                // then no switch happens.
                                for (i = (selectedUnit + 1) % 2; i != selectedUnit && slotState(i) == 4; i = (i + 1) % 2) {
                                }
                                if (i != selectedUnit) {
                                    Golfer.savePosition(selectedUnit);
                                    selectedUnit = i;
                                    Golfer.restorePosition(i);
                                }
                            } while (isFinished(selectedUnit));
                            // Re-evaluates for the newly selected unit, which may set initialized
                            // and start updateAnimation.
                            evaluateMove();
                            flipped = !isAutoPlay;
                            updateSelection(selectedUnit);
                        }
                        needsCheck = false;
                    }
                    if (isLaneEmpty(selectedUnit)) {
                        cursorX2 = 0;
                    }
                    Audio.reset();
                    setSubState(0);
                    failCount = 0;
                    nextId = 0;
                    loopCount = 0;
                    Golfer.setMode(-1);
                    Golfer.beginHole(true);
                    String message = null;
                    // initialized means evaluateMove found the unit in range and started phase2,
                    // so code 145 is shown instead of a route message.
                    if (initialized) {
                        MessageBox.showMessage(footerPanel, 0);
                        layoutText(describeCode(145), 120, 160, 3, 7, 105, 25);
                    } else if (isOnRoute(startPos2)) {
                        // The offset maxLevel + 1 minus the block value selects the message. With
                        // a block value of 4 and maxLevel 0 the offset is -3, which gives code
                        // 148; offsets of 0 or more show nothing.
                        switch (maxLevel + 1 - getBlockAt(currentLevel, currentRound)) {
                            case -3:
                                message = describeCode(148);
                                break;
                            case -2:
                                message = describeCode(147);
                                break;
                            case -1:
                                message = describeCode(146);
                                break;
                            default:
                                break;
                        }
                    }
                    if (message != null) {
                        MessageBox.showMessage(footerPanel, 0);
                        layoutText(message, 120, 160, 3, 7, 105, 15);
                    }
                    phase = 3;
                    phaseTimer = 0;
                } else {
                    // While the phase2 animation runs, subState stays 30. Otherwise a valid stage
                    // starts one unit turn, and dragging keeps that from happening more than once.
                    if (initialized) {
                        setSubState(30);
                    } else if (isValidStage(selectedUnit) && !dragging) {
                        dragging = true;
                        startUnitTurn(sceneStates[selectedUnit] - 1);
                        setSubState(14);
                    }
                    // subState 5 ends the turn. The step moves to 2, and when the lane is empty
                    // attackTurns and maxLevel each go up by one.
                    if (subState == 5) {
                        frameNo++;
                        if (isLaneEmpty(selectedUnit)) {
                            attackTurns++;
                            maxLevel++;
                        }
                        clearPress();
                        break;
                    }
                }
                break;
            case 2:
                if (subState == 19) {
                    frameNo = 3;
                    cursorX2 = 0;
                    break;
                }
                break;
            case 3:
                cursorX2 = 0;
                resetTransition();
                // Record bonuses are checked only outside gameMode 0, only when battleResult is
                // neither 1 nor 2, and only when failCount lies between -4 and 4.
                if (isLaneEmpty(selectedUnit) && gameMode != 0 && isLaneEmpty(selectedUnit) && battleResult != 2
                        && battleResult != 1 && failCount >= -4 && failCount <= 4) {
                    int bonus = 0;
                    String message = null;
                    // With elapsedTicks 4, only a battleResult of 3 with finalRank above stats[4]
                    // pays 3000. Otherwise a finalRank above stats[3] pays 2000. The new best is
                    // stored before anything else, so running this step again cannot pay it twice.
                    if (elapsedTicks == 4) {
                        if (battleResult == 3 && finalRank > stats[4]) {
                            stats[4] = finalRank;
                            bonus = 3000;
                            if (achievements[17] == 0) {
                                achievements[17] = 1;
                                achievementDirty = true;
                            }
                            message = new StringBuffer().append(describeCode(137)).append(" ").append(encodeChar(0)).append(formatCount(finalRank)).append(encodeChar(0)).toString();
                        }
                    } else if (finalRank > stats[3]) {
                        stats[3] = finalRank;
                        bonus = 2000;
                        if (achievements[18] == 0) {
                            achievements[18] = 1;
                            achievementDirty = true;
                        }
                        message = new StringBuffer().append(describeCode(136)).append(" ").append(encodeChar(0)).append(formatCount(finalRank)).append(encodeChar(0)).toString();
                    }
                    if (bonus > 0) {
                        bonusAwarded = false;
                        // scheduleState receives the current step 3, so case 3 runs again after 60
                        // frames; the stored best then blocks a second bonus and the step moves on
                        // to 4. Because frameNo is 254 at this point, the assignment below is
                        // skipped.
                        setLabel(message, describeCode(135), -1, 160, 5, true, 60);
                        scheduleState(60, frameNo);
                        SaveData.persistState(true);
                    }
                }
                // && binds tighter than ||. So battleResult 1 always counts here, while
                // battleResult 2 counts only with an empty lane; both add one to maxLevel and set
                // attackTurns to 2.
                if (isLaneEmpty(selectedUnit) && battleResult == 2 || battleResult == 1) {
                    maxLevel++;
                    attackTurns = 2;
                }
                clearPress();
                if (frameNo != 254) {
                    frameNo = 4;
                }
                cursorX2 = 0;
                break;
            case 4:
                // Once maxLevel reaches the block value plus 8, for example 12 for a block of 4,
                // the unit's round is forced to end. Only unit 0 also gets result 9, and only if
                // its slotState is not 4.
                if (isLaneEmpty(selectedUnit) && !isFinished(selectedUnit) && maxLevel >= getBlockAt(currentLevel, currentRound) + 9 - 1) {
                    if (selectedUnit == 0 && !isFinished(0) && slotState(0) != 4) {
                        dataBuffer[selectedUnit] = 9;
                    }
                    sceneStates[selectedUnit] |= 0xf0000000;
                }
                // Result 9 ends the round with applyDifficulty(11, 1), a scoreDelta of -900 and
                // subState 56. frameNo is left at -1, so no case runs afterwards.
                if (isLaneEmpty(selectedUnit) && dataBuffer[selectedUnit] == 9) {
                    applyDifficulty(11, 1);
                    scoreDelta = 0;
                    scoreDelta -= 900;
                    setSubState(56);
                    frameNo = -1;
                    break;
                }
                frameNo = 5;
                break;
            case 5:
                // Step 5 acts only when exitReason is 4. Otherwise frameNo stays 5 and each call
                // does nothing.
                if (exitReason == 4) {
                    boolean stillPlaying = false;
                    for (int i = 0; i < 2; i++) {
                        if (slotState(i) != 4 && !isFinished(i) && dataBuffer[0] != 9) {
                            stillPlaying = true;
                        }
                    }
                    if (stillPlaying) {
                        // When another unit can still move, this unit's position is saved and
                        // control returns to step 1 with needsCheck set.
                        Golfer.savePosition(selectedUnit);
                        setBlink(1);
                    }
                    if (!stillPlaying) {
                        cooldown = -1;
                        cursorX2 = 5;
                        // Results go into column roundLength of dataTables, and getAttr(mode)
                        // gives the number of players to score.
                        int level = roundLength;
                        int count = getAttr(mode);
                        if (count == 2) {
                            for (int stateA = 0; stateA < count; stateA++) {
                                dataTables[stateA][level] = dataBuffer[stateA];
                                rankDeltas[stateA] += dataTables[stateA][level];
                                // By operator precedence this reads as (result + block) == 1 ?
                                // 1000 : ..., and the whole ternary is added. A result of -1 adds
                                // 200 * 2 = 400, a result of 0 adds 200, and a result of 2 adds
                                // -200.
                                scores[stateA] += dataTables[stateA][level] + getBlockAt(currentLevel, level) == 1 ? 1000 : dataBuffer[stateA] > 0 ? 0 - dataBuffer[stateA] * 100 : 200 * (Math.abs(dataBuffer[stateA]) + 1);
                            }
                        } else if (count == 4) {
                            dataTables[0][level] = dataBuffer[0];
                            rankDeltas[0] += dataTables[0][level];
                            scores[0] += scoreDelta;
                            // edgeTable keeps the lowest unit-0 result seen for this chosenIndex
                            // and position index.
                            if (edgeTable[chosenIndex][lastPosIndex()] > dataBuffer[0]) {
                                edgeTable[chosenIndex][lastPosIndex()] = dataBuffer[0];
                            }
                            for (int stateA = 1; stateA < count; stateA++) {
                                int stateB = cellFlags[stateA];
                                // Sum of the four 4-bit fields
                                stateB = (stateB & 15) + ((stateB >> 4) & 15) + ((stateB >> 8) & 15) + ((stateB >> 12) & 15);
                                int stateC;
                                // Stops at the first row whose threshold is not below the sum. A
                                // sum above every threshold falls through and is clamped to the
                                // last row.
                                for (stateC = 0; stateC < colorTable.length && stateB > colorTable[stateC][0]; ) {
                                    stateC++;
                                }
                                if (stateC >= colorTable.length) {
                                    stateC = colorTable.length - 1;
                                }
                                // The row is shifted by 5 * currentStage, and its columns 1 and 2
                                // go to randomRange to produce this player's result.
                                stateC = randomRange(colorTable[stateC + 5 * currentStage][1], colorTable[stateC + 5 * currentStage][2]);
                                dataTables[stateA][level] = (byte) stateC;
                                rankDeltas[stateA] += dataTables[stateA][level];
                                // Uses the same score rule as the two-player case, but without the
                                // 1000 branch.
                                scores[stateA] += dataTables[stateA][level] > 0 ? 0 - dataTables[stateA][level] * 100 : 200 * (Math.abs(dataTables[stateA][level]) + 1);
                            }
                        } else {
                            dataTables[0][level] = dataBuffer[0];
                            rankDeltas[0] += dataTables[0][level];
                            scores[0] += scoreDelta;
                        }
                        lastScore = scores[0];
                        int playersToRank;
                        if ((playersToRank = getAttr(mode)) > 1) {
                            // Rank players by lowest total, ties broken by higher score
                            int[] ranks = new int[playersToRank];
                            for (int j = 0; j < ranks.length; j++) {
                                ranks[j] = -1;
                            }
                            // Each pass with m below zero picks the unranked player with the
                            // lowest rankDeltas, with the higher score winning ties. It gives that
                            // player rank ii and stores it in order[ii]. The next pass gives
                            // rankOf(m) to unranked players with the same total and a higher score
                            // than m. For totals {3,1,1} and scores {0,500,700}, order becomes
                            // {2,1,0}.
                            boolean done2 = false;
                            int m = -1;
                            int ii = 0;
                            while (!done2) {
                                if (m >= 0) {
                                    int rank = rankOf(m);
                                    int vv = rankDeltas[m];
                                    for (int jj = 0; jj < playersToRank; jj++) {
                                        if (ranks[jj] < 0 && rankDeltas[jj] == vv && scores[jj] > scores[m]) {
                                            ranks[jj] = rank;
                                            Golfer.setRank(jj, rank);
                                            order[ii] = jj;
                                            ii++;
                                        }
                                    }
                                    m = -1;
                                } else {
                                    int topA = 0;
                                    while (topA <= ranks.length - 1 && ranks[topA] >= 0) {
                                        topA++;
                                    }
                                    // The loop ends when no player is left unranked.
                                    if (topA > ranks.length - 1) {
                                        done2 = true;
                                    } else {
                                        for (int vv = 0; vv < playersToRank; vv++) {
                                            if (ranks[vv] < 0 && vv != topA) {
                                                if (rankDeltas[topA] > rankDeltas[vv]) {
                                                    topA = vv;
                                                } else if (rankDeltas[topA] == rankDeltas[vv] && scores[topA] < scores[vv]) {
                                                    topA = vv;
                                                }
                                            }
                                        }
                                        int rank = ii;
                                        ranks[topA] = rank;
                                        Golfer.setRank(topA, rank);
                                        order[ii] = topA;
                                        ii++;
                                        m = topA;
                                    }
                                }
                            }
                        }
                        Scorecard.setSlotFlag(findFreeSlot(), activeSlot, true);
                        // Compares against playerCount - 1, the same value the skip path gives
                        // roundLength.
                        boolean lastRound = (roundLength == playerCount - 1);
                        // gameMode 2 saves into row 1 and records currentLevel while rounds
                        // remain. On its last round it instead clears allowFlags[1], sets
                        // confirmPending and zeroes lastScore. gameMode 1 saves into row 0 and
                        // clears allowFlags[0] on its last round.
                        if (gameMode == 2) {
                            selectFreeSlot();
                            if (!lastRound) {
                                saveSlot(gameMode - 1);
                                saveSlots[gameMode - 1][1] = currentLevel;
                            } else {
                                allowFlags[gameMode - 1] = 0;
                                confirmPending = true;
                                if (gameMode == 2) {
                                    lastScore = 0;
                                }
                            }
                        } else {
                            selectFreeSlot();
                            if (gameMode == 1) {
                                saveSlot(gameMode - 1);
                                if (lastRound) {
                                    allowFlags[gameMode - 1] = 0;
                                }
                            }
                        }
                        // Stats are skipped when needsSetup is 1 for the active mode: index 0 for
                        // gameMode 1, index 1 for gameMode 2.
                        if ((gameMode != 1 || needsSetup[0] != 1) && (gameMode != 2 || needsSetup[1] != 1)) {
                            if (gameMode == 2) {
                                // goldBalance never goes below zero. A balance of 100 with a
                                // scoreDelta of -900 becomes 0.
                                if ((goldBalance += scoreDelta) < 0) {
                                    goldBalance = 0;
                                }
                                stats[6] = goldBalance;
                            }
                            if (lastRound) {
                                comboA = 0;
                                comboB = 0;
                                comboC = 0;
                            }
                            stats[7]++;
                            byte roundResult;
                            // Unit 0's result for this round decides which counter goes up.
                            if ((roundResult = dataTables[0][roundLength]) == -1) {
                                stats[0]++;
                            } else if (roundResult == -2) {
                                stats[1]++;
                            } else if (roundResult == -3) {
                                stats[2]++;
                            } else if (roundResult == 0) {
                                stats[8]++;
                            }
                        }
                        // The test uses ==, so it fires only on the call where stats[7] reaches
                        // exactly 18.
                        if (stats[7] == 18 && achievements[0] == 0) {
                            achievements[0] = 1;
                            achievementDirty = true;
                        }
                        // These tests fire on the 30th, 60th and 100th result of -1. The three
                        // checks after them fire at the 18th count.
                        if (achievements[8] == 0 && stats[0] > 29) {
                            achievements[8] = 1;
                            achievementDirty = true;
                        }
                        if (achievements[15] == 0 && stats[0] > 59) {
                            achievements[15] = 1;
                            achievementDirty = true;
                        }
                        if (achievements[24] == 0 && stats[0] > 99) {
                            achievements[24] = 1;
                            achievementDirty = true;
                        }
                        if (achievements[1] == 0 && stats[8] > 17) {
                            achievements[1] = 1;
                            achievementDirty = true;
                        }
                        if (achievements[2] == 0 && stats[0] > 17) {
                            achievements[2] = 1;
                            achievementDirty = true;
                        }
                        if (achievements[3] == 0 && stats[1] > 17) {
                            achievements[3] = 1;
                            achievementDirty = true;
                        }
                        if (gameMode == 0 && lastRound && achievements[5] == 0) {
                            achievements[5] = 1;
                            achievementDirty = true;
                        }
                        // Uses index (currentLevel << 2) + 3, for example 7 for level 1.
                        if (gameMode == 2 && achievements[19 + currentLevel] == 1 && progress[(currentLevel << 2) + 3] == 0) {
                            progress[(currentLevel << 2) + 3] = 1;
                            pendingMsgA = true;
                        }
                        if (gameMode == 2 && lastRound && checkWinCondition()) {
                            if (progress[(currentStage << 2) + currentLevel] == 0) {
                                progress[(currentStage << 2) + currentLevel] = 1;
                                pendingMsgA = true;
                            }
                            if ((isRowFull(0, 0) || isRowFull(1, 0)) && bonusFlags[2] == 0) {
                                bonusFlags[2] = 1;
                                bonusDirtyA = true;
                            }
                            if (isRowFull(currentLevel, 0) && bonusFlags2[currentLevel * 3 + 1] == 0) {
                                bonusFlags2[currentLevel * 3 + 1] = 1;
                                bonusDirtyB = true;
                            }
                            if (isRowFull(currentLevel, 1) && bonusFlags2[currentLevel * 3 + 2] == 0) {
                                bonusFlags2[currentLevel * 3 + 2] = 1;
                                bonusDirtyB = true;
                            }
                            for (int i2 = 0; i2 < 3; i2++) {
                                // Sets entry i2 + 12 once entries i2, i2 + 3, i2 + 6 and i2 + 9
                                // are all 1, for i2 from 0 to 2.
                                if (progress[i2] == 1 && progress[i2 + 3] == 1 && progress[i2 + 6] == 1 && progress[i2 + 9] == 1 && progress[i2 + 12] == 0) {
                                    progress[i2 + 12] = 1;
                                    pendingMsgA = true;
                                }
                            }
                            if (playerCount == 9 && achievements[9] == 0 && rankDeltas[0] <= 0) {
                                achievements[9] = 1;
                                achievementDirty = true;
                            }
                            if (isRowFull(currentLevel, 0) && achievements[10 + currentLevel] == 0) {
                                achievements[10 + currentLevel] = 1;
                                achievementDirty = true;
                            }
                            if (currentStage > 0 && isColumnFull(currentStage) && achievements[22 + currentStage - 1] == 0) {
                                achievements[22 + currentStage - 1] = 1;
                                achievementDirty = true;
                            }
                            if (achievements[14] == 0) {
                                boolean allSet = true;
                                // The break leaves only the inner loop, and allSet then stops the
                                // outer one. All ten entries ij * 3 + kk, for kk of 1 and 0, must
                                // be nonzero.
                                for (int kk = 1; kk >= 0 && allSet; kk--) {
                                    for (int ij = 0; ij < 5; ij++) {
                                        if (progress[ij * 3 + kk] == 0) {
                                            allSet = false;
                                            break;
                                        }
                                    }
                                }
                                if (allSet) {
                                    achievements[14] = 1;
                                    achievementDirty = true;
                                }
                            }
                            // When pendingMsgA is set, progress is copied into saveSlots[1]
                            // columns 27 to 41 and persisted.
                            if (pendingMsgA) {
                                for (int i2 = 0; i2 < 15; i2++) {
                                    if (gameMode == 2) {
                                        saveSlots[gameMode - 1][i2 + 27] = progress[i2];
                                    }
                                }
                                SaveData.persistState(true);
                            }
                        }
                        // Closes the round. frameNo -1 matches no case, and the state is
                        // persisted.
                        resetTransition();
                        exitReason = 4;
                        stop(false);
                        setSubState(16);
                        idleTicks = 0;
                        Golfer.setMode(-1);
                        frameNo = -1;
                        clearPress();
                        cursorX2 = 1;
                        SaveData.persistState(true);
                        break;
                    }
                    // needsCheck makes step 1's setup evaluate the move and possibly pass the
                    // turn, but only when battleResult is not 1 or 2 and failCount is within -4 to
                    // 4.
                    if (battleResult != 2 && battleResult != 1 && failCount >= -4 && failCount <= 4) {
                        needsCheck = true;
                    }
                    clearPress();
                    frameNo = 1;
                    if (isLaneEmpty(selectedUnit)) {
                        cursorX2 = 0;
                        break;
                    }
                }
                break;
            case 6:
                frameNo = 1;
                cursorX2 = 0;
                break;
            case 254:
                // exitRequested zeroes the delay, so the wait ends on the first frame after
                // frameStart.
                if (exitRequested) {
                    pressStart = 0L;
                    cursorX2 = 2;
                }
                // Elapsed frames must exceed the delay. scheduleState(60, 3) called at
                // frameCounter 100 resumes step 3 when frameCounter reaches 161, and done returns
                // to false.
                if (frameCounter - frameStart > pressStart) {
                    frameNo = nextGameState;
                    pressStart = 0L;
                    done = false;
                }
                break;
            case 255:
                openScreen(0, -1, false);
                // hasFlagged clears any pending delay while this step waits.
                if (hasFlagged) {
                    pressStart = 0L;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans downward from getMaxRow to getMinColumn, skips out-of-range indices, and selects the
     * first index whose lane value reaches i, so the highest qualifying index wins. If none
     * qualifies, getMinColumn is selected and false is returned.
     */
    static boolean selectCandidate(int i) {
        for (int j = getMaxRow(); j >= getMinColumn(); j--) {
            if (!isOutOfRange(j)) {
                int val = getLaneRowValue(j);
                if (val >= i) {
                    Golfer.setClub(j);
                    return true;
                }
            }
        }
        Golfer.setClub(getMinColumn());
        return false;
    }

    /**
     * Moves phase2 forward at most one phase per call and lowers cooldown by one on every call,
     * whatever the phase. evaluateMove starts it at phase 0 with cooldown 4.
     */
    public static void updateAnimation() {
        cooldown--;
        switch (phase2) {
            case 0:
                // Waits until updatePhaseCheck passes.
                if (updatePhaseCheck()) {
                    if (resetPending) {
                        resetPending = false;
                    }
                    applyDifficulty(8, 1);
                    phase2 = 1;
                    return;
                }
                break;
            case 1:
                // Waits for a fresh key, then counts it in both maxLevel and attackTurns.
                if (isKeyFreshPhase()) {
                    pressKey(9);
                    maxLevel++;
                    attackTurns++;
                    phase2 = 2;
                    return;
                }
                break;
            case 2: {
                if (actors[0].isDone()) {
                    applyDifficulty(9, 1);
                }
                // The direction runs from startPos2 to altPos, not from the current position, so
                // every step follows the same straight line.
                long dx = (altPos[0] - startPos2[0]) >> 8;
                long dy = (altPos[1] - startPos2[1]) >> 8;
                long dist = fixedSqrt(dx * dx + dy * dy);
                // Keeps the division below from dividing by zero when the start and the target
                // coincide.
                if (dist == 0) {
                    dist = 1;
                }
                // stepX and stepY come out as dx and dy times 65536 / dist. Each call then moves a
                // quarter of that, since (1 << 14) >> 16 is 1/4.
                long inv = (256L << 16) / dist;
                int stepY = (int) ((dy * inv) >> 8);
                int stepX = (int) ((dx * inv) >> 8);
                // The squared distance from currentPos to altPos is computed in long, with each
                // term shifted down by 16, so large coordinate differences do not overflow.
                long dsq = (((long) altPos[0] - currentPos[0]) * ((long) altPos[0] - currentPos[0]) >> 16) + (((long) altPos[1] - currentPos[1]) * ((long) altPos[1] - currentPos[1]) >> 16);
                // Step toward the target until within range, then snap to it
                if (dsq > (9 << 12)) {
                    currentPos[0] += (stepX * (1 << 14)) >> 16;
                    currentPos[1] += (stepY * (1 << 14)) >> 16;
                    return;
                }
                copyVector(currentPos, altPos);
                phase2 = 3;
                break;
            }
            case 7:
                // Needs moveIdx to be at least 1. altPos takes the last path record and pathOrigin
                // remembers moveIdx.
                copyVector(pathRecords[moveIdx - 1], altPos);
                battleResult = 3;
                finalRank = 0;
                pathOrigin = moveIdx;
                pressKey(3);
                setSubState(5);
                Golfer.updateBallPhysics();
                sceneStates[selectedUnit] |= 0xf0000000;
                // Hands control back to updateGame2 step 2, which then waits for subState 19.
                frameNo = 2;
                Golfer.savePosition(selectedUnit);
                Golfer.playClubAnimation();
                return;
            // Phases 3 to 6 only count up, so after the snap, case 7 runs on the fifth call.
            default:
                phase2++;
                break;
        }
    }

    /**
     * Handles the selected unit once pointDistanceLong puts it within 54900 of altPos. With a
     * valid stage and no auto play, it snaps to altPos, marks the unit's state and adds one to
     * maxLevel, leaving initialized false. Otherwise it sets initialized and starts
     * updateAnimation at phase 0 with cooldown 4. A farther or finished unit leaves initialized
     * false.
     */
    private static void evaluateMove() {
        initialized = false;
        if (!isFinished(selectedUnit) && pointDistanceLong(currentPos, altPos) <= 54900L) {
            if (isValidStage(selectedUnit) && !isAutoPlay) {
                copyVector(currentPos, altPos);
                sceneStates[selectedUnit] |= 0xf0000000;
                maxLevel++;
                return;
            }
            initialized = true;
            phase2 = 0;
            cooldown = 4;
        }
    }

    /**
     * Parks updateGame2 in step 254 for delay frames, counted from the current frameCounter, and
     * then resumes at nextState. done stays true for the whole wait.
     */
    static void scheduleState(int delay, int nextState) {
        cursorX2 = 3;
        frameStart = frameCounter;
        pressStart = delay;
        nextGameState = nextState;
        frameNo = 254;
        done = true;
    }
}
