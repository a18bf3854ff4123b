/*
 * Holds the game's shared static state and drives a turn-based movement and camera flow, plus the
 * text, popup, soft-key and dialog overlays drawn over it. Turns start from a packed unit slot:
 * startUnitTurn picks a candidate target, loadNextStep replays queued moves through
 * Physics.simulate, and resolveTurn decides the next sub-state and where the unit ends up.
 * handleInput turns touch or key input into a scroll target and eases screenPos toward it, clamped
 * to the map. setLabel sizes a dialog and updateTransition animates it through open, hold and
 * close states. pushTransition saves the dialog state and popTransition restores it, and openMenu
 * and the menu-close path in handleInput use that pair together.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state shown here is static, so every method reads and writes the same single copy no matter
 * which instance is on screen.
 */
public final class GameState extends Canvas implements Runnable {
    public static boolean inputLocked;
    static boolean cancelPressed;
    static boolean fireHeld2;
    public static int score;
    static HitRect activeDialog;
    static int touchX;
    static int touchY;
    static boolean cursorMoved;
    static boolean keyFired;
    static boolean actionPressed;
    static boolean paused2;
    static int lastSelection;
    /**
     * Distance to the scroll target on the previous frame; handleInput stops scrolling when it
     * stops changing.
     */
    private static int lastDistance;
    public static boolean scrolling;
    public static int targetX;
    public static int targetY;
    public static boolean isPaused2;
    static SpriteFont battleScreen;
    static SpriteFont fontMedium;
    static SpriteFont altBank;
    public static String statusText;
    static int gameState;
    static boolean paused3;
    static SpriteFont[] sprites;
    static int pendingAction;
    static int nextScene;
    public static boolean fireHeld;
    public static boolean jumpHeld;
    public static boolean exitRequested;
    public static boolean fullscreen;
    public static boolean hintsOn;
    public static boolean cancelHeld;
    public static boolean helpHeld;
    public static boolean debugMode;
    static int[] bytecodeTable;
    static byte[] arcTable;
    static int currentLevel;
    static int currentRound;
    static byte[][] dataTables;
    static int selectedUnit;
    static int[] startPos2;
    static int[] currentPos;
    static byte maxLevel;
    static int mapWidth;
    static int mapHeight;
    static int[] targetPos2;
    static int[] altPos;
    static boolean moveDone;
    static int lives;
    static int resultCode;
    static int pivotY;
    static boolean bonusAwarded;
    static int elapsedTicks;
    static byte[] tileIndex;
    static short[] tileIds;
    static byte[] paletteData;
    static int subState;
    static int[] sceneStates;
    static int[][] frameTable;
    static byte[][] cardTable;
    static byte[][] frameBytes;
    static String statusText2;
    static int[][] pathRecords;
    static int moveIdx;
    static int pathOrigin;
    static int lapCount;
    static int battleResult;
    static int finalRank;
    public static int attackTurns;
    private static int bestCost;
    public static byte[] dataBuffer;
    static int frameNo;
    static int cursorMode;
    /**
     * Scroll position in 16.16 map units, offset by half a screen so it marks the view centre
     * rather than its corner.
     */
    static int[] screenPos;
    static int cameraAngle;
    static int currentX;
    static int[] cameraPos;
    static int[] cameraTarget;
    static int scrollOffset;
    static boolean animating;
    static int[] posX;
    static int[] posY;
    static int[] velX;
    static int[] velY;
    static int[] dirX;
    static int[] dirY;
    static int[] typeCode;
    static int[] targetPosX;
    static int[] targetPosY;
    static int[] lifeTicks;
    static int particleCount;
    static int exitReason;
    static int lineWidth;
    static int boxX;
    static int boxY;
    static int speedScale;
    static int zoom;
    static SpriteFont bodyFont;
    static SpriteFont titleFont;
    static int firstLineY;
    static int lastLine;
    static boolean textMode;
    static String textContent;
    static int textAnchorX;
    static int textAnchorY;
    static int textAnchor;
    static int queueLength;
    static int[][] candidates;
    private static int[][] speedTable;
    static int moveMode;
    static int moveStep;
    static int moveAngle;
    static int candidateIdx;
    private static int attackMode;
    private static int phaseStep;
    private static int bestCost2;
    static int[] bestPos;
    private static boolean bestFound;
    private static int distance;
    private static int searchHi;
    private static int searchIdx;
    private static int frameSpeed;
    static int iterations;
    private static int testCount;
    private static int currentOwner;
    /**
     * Each entry packs the owner in bits 0 to 7 and the chosen candidate index in bits 8 to 15.
     */
    static int[] unitSlot;
    static boolean flipped;
    static boolean isCancelled;
    static boolean isAutoPlay;
    /**
     * Each row holds nine ints read in order by loadNextStep: step, mode, angle, the current x, y,
     * z and the best x, y, z.
     */
    private static int[][] actionQueue;
    private static int logSize;
    private static int queueReadPos;
    static boolean hasTarget;
    private static int savedScreen;
    private static int savedExitCode;
    static int transitionProgress;
    static int labelX2;
    static int labelHeight;
    /**
     * Dialog phase: 0 closed, 1 growing, 2 holding, 3 shrinking, 4 suspended by pushTransition.
     */
    static int dialogState;
    static int keyState;
    private static boolean autoClose;
    static int transitionTimer;
    static short[] shadowA;
    static short[] lineWidths;
    static int iconWidth;
    private static int savedTransitionState;
    static String hintText;
    static String secondaryText;
    static int alertType;
    private static Widget cursorSprite;
    private static int popProgress;
    private static boolean paintNeeded;
    private static int popX;
    private static int popY;
    /**
     * Bit 4 asks drawOptions to redraw the soft keys once; handleInput sets every bit while
     * scrolling.
     */
    static int focusBits;
    static SpriteFont menuFrame;
    static int lastCommand;
    private static int rightOption;
    private static int lastArg1;
    private static int lastArg2;
    private static int cursorX2;

    /**
     * Records the layout inputs for later use, then draws text line by line: the first line and
     * any line with no titleFont use bodyFont, and later lines use titleFont. Long lines are
     * word-wrapped into extra rows. The shared SpriteFont clip range picks each row's slice of the
     * string.
     */
    static void layoutText(String text, int x, int y, int anchor, int boxX, int boxY, int lineWidth) {
        textContent = text;
        textAnchorX = x;
        textAnchorY = y;
        textAnchor = anchor;
        textMode = true;
        particleCount = 0;
        GameState.lineWidth = lineWidth;
        exitReason = 0;
        GameState.boxX = boxX;
        GameState.boxY = boxY;
        lastLine = 0;
        int[] lineStarts = new int[10];
        // Line li lies between lineStarts[li]+1 and lineStarts[li+1], so each slot marks the
        // separator before a line. The ten slots are the whole budget here.
        int lineCount = SpriteFont.lineWrapAll(text, 0, text.length(), '\n', lineStarts);
        int bodyLineH = GameState.bodyFont.charHeight() + GameState.bodyFont.lineSpacing(0);
        int headLineH = 0;
        firstLineY = -1;
        // shift the block up for bottom (0x20) or vertical-centre (2) anchors
        if (GameState.titleFont == null || lineCount < 2) {
            // With three lines and a 12-pixel line height, bottom anchoring lifts y by 24 and
            // centre anchoring by 12.
            if ((anchor & 32) != 0) {
                y -= bodyLineH * (lineCount - 1);
            } else if ((anchor & 2) != 0) {
                y -= (bodyLineH * (lineCount - 1)) >> 1;
            }
        } else {
            headLineH = GameState.titleFont.charHeight() + GameState.titleFont.lineSpacing(0);
            if ((anchor & 32) != 0) {
                // The first line uses body height and the rest use title height, so the block
                // height is bodyLineH plus headLineH times (lineCount minus 2).
                y -= bodyLineH + headLineH * (lineCount - 2);
            } else if ((anchor & 2) != 0) {
                y -= (bodyLineH + headLineH * (lineCount - 2)) >> 1;
            }
        }
        for (int li = 0; li < lineCount; li++) {
            if (GameState.titleFont != null && li > 0) {
                if (firstLineY < 0) {
                    firstLineY = particleCount;
                }
                SpriteFont.clipStart = lineStarts[li] + 1;
                SpriteFont.clipEnd = lineStarts[li + 1];
                String part = text.substring(lineStarts[li] + 1, lineStarts[li + 1]);
                short[] wraps;
                // wraps[0] is the row count and wraps[2k+1] ends row k. Row k starts where row k-1
                // ended, or at 0 for the first row.
                if ((wraps = GameState.titleFont.wrapText(part, 236, 0))[0] > 1) {
                    for (int wi = 0; wi < wraps[0]; wi++) {
                        SpriteFont.clipStart = wi > 0 ? (int) wraps[(wi - 1 << 1) + 1] : 0;
                        SpriteFont.clipEnd = wraps[wi * 2 + 1];
                        // Trims one leading and one trailing space so wrapped rows do not start or
                        // end on the break space.
                        if (part.charAt(SpriteFont.clipEnd - 1) == ' ') {
                            SpriteFont.clipEnd--;
                        }
                        if (part.charAt(SpriteFont.clipStart) == ' ') {
                            SpriteFont.clipStart++;
                        }
                        TextRenderer.drawWrappedLine(part, x, y, anchor, GameState.titleFont);
                        y += headLineH;
                    }
                } else {
                    TextRenderer.drawWrappedLine(text, x, y, anchor, GameState.titleFont);
                    y += headLineH;
                }
            } else {
                SpriteFont.clipStart = lineStarts[li] + 1;
                SpriteFont.clipEnd = lineStarts[li + 1];
                if (li == 0) {
                    String part = text.substring(lineStarts[li] + 1, lineStarts[li + 1]);
                    short[] wraps;
                    // altBank text wraps at 210 pixels and every other body font at 236.
                    if ((wraps = GameState.bodyFont.wrapText(part, GameState.bodyFont == GameState.altBank ? 210 : 236, 0))[0] > 1) {
                        // Recentres a wrapped first line on the anchor. With three rows at 12
                        // pixels each, y moves up 12.
                        y -= bodyLineH * (wraps[0] - 1) / 2;
                        for (int wi = 0; wi < wraps[0]; wi++) {
                            SpriteFont.clipStart = wi > 0 ? (int) wraps[(wi - 1 << 1) + 1] : 0;
                            SpriteFont.clipEnd = wraps[wi * 2 + 1];
                            if (text.charAt(SpriteFont.clipEnd - 1) == ' ') {
                                SpriteFont.clipEnd--;
                            }
                            if (text.charAt(SpriteFont.clipStart) == ' ') {
                                SpriteFont.clipStart++;
                            }
                            TextRenderer.drawWrappedLine(text, x, y, anchor, GameState.bodyFont);
                            y += bodyLineH;
                        }
                        // The wrapped rows have already advanced y, so the single-row draw below
                        // is skipped.
                        continue;
                    }
                }
                TextRenderer.drawWrappedLine(text, x, y, anchor, GameState.bodyFont);
                y += bodyLineH;
            }
        }
        // Resets the shared clip range so later draws through SpriteFont are not held to this
        // text's slices.
        SpriteFont.clipStart = -1;
        SpriteFont.clipEnd = -1;
        if (GameState.titleFont != null) {
            SpriteFont.clipStart = -1;
            SpriteFont.clipEnd = -1;
        }
    }

    /**
     * Advances every particle by one tick and returns true only when none is still moving. A
     * particle still moving has positive lifeTicks, and one that has run out snaps to its target.
     */
    static boolean updateParticles() {
        boolean allDone = true;
        for (int i = 0; i < particleCount; i++) {
            // A type code of 255 skips this entry and also the one after it, because of the extra
            // increment.
            if (typeCode[i] == 255) {
                i++;
            } else if (lifeTicks[i] > 0) {
                // 16.16 fixed-point spring toward the target; a direction change uses up one tick
                int dx = (int) ((long) (targetPosX[i] - posX[i]) * zoom >> 16);
                int dy = (int) ((long) (targetPosY[i] - posY[i]) * zoom >> 16);
                int stepX = dx - (int) ((long) velX[i] * speedScale >> 16);
                int stepY = dy - (int) ((long) velY[i] * speedScale >> 16);
                // A step against the previous direction means the particle overshot, so it costs
                // one life tick and the oscillation dies out.
                if (dirX[i] * stepX < 0 || dirY[i] * stepY < 0) {
                    lifeTicks[i]--;
                }
                dirX[i] = stepX > 0 ? 1 : -1;
                dirY[i] = stepY > 0 ? 1 : -1;
                velX[i] += stepX;
                velY[i] += stepY;
                posX[i] += velX[i];
                posY[i] += velY[i];
                allDone = false;
            } else {
                posX[i] = targetPosX[i];
                posY[i] = targetPosY[i];
            }
        }
        return allDone;
    }

    /**
     * True once exitReason is 4, the value set by resolveTurn, openMenu and the menu-close path of
     * handleInput.
     */
    static boolean isTurnOver() {
        if (exitReason == 4) {
            return true;
        }
        return false;
    }

    /**
     * Unpacks the selected unit's slot, looks for a nearer candidate from index 0 and writes the
     * result back into bits 8 to 15. The owner byte is kept and any higher bits are dropped. For
     * example, slot 0x0302 gives owner 2 and candidate 3.
     */
    private static void startUnitTurn(int phase) {
        currentOwner = unitSlot[selectedUnit] & 0xff;
        candidateIdx = (unitSlot[selectedUnit] >> 8) & 0xff;
        phaseStep = phase;
        bestCost2 = 0;
        findNextUnit(0);
        copyVector(bestPos, candidates[candidateIdx]);
        unitSlot[selectedUnit] = (candidateIdx << 8) + (unitSlot[selectedUnit] & 0xff);
        moveDone = false;
        // Units not under auto play start flipped, so loadNextStep resolves their turn right away.
        flipped = !isAutoPlay;
        isCancelled = false;
    }

    /**
     * Takes the first candidate from start onward whose integer distance to currentPos is under
     * the limit. If none qualifies, candidateIdx keeps the value unpacked from the slot.
     */
    private static void findNextUnit(int start) {
        int limit = scaledValue(0, scaledPercent(100));
        for (; start < queueLength; start++) {
            int cost;
            if ((cost = pointDistanceInt(candidates[start], currentPos)) < limit) {
                candidateIdx = start;
                return;
            }
        }
    }

    private static void initSearch() {
        attackMode = 10000;
        testCount = 0;
        iterations = 0;
        distance = pointDistanceInt(currentPos, candidates[candidateIdx]);
        // Most candidates take column 0 shifted into 16.16. Candidate 0 takes column 1 as stored.
        searchHi = speedTable[phaseStep][0] << 16;
        if (candidateIdx == 0) searchHi = speedTable[phaseStep][1];
        searchIdx = 0;
        frameSpeed = 8;
        bestCost2 = 1;
        bestFound = false;
    }

    /**
     * Consumes the next queued row, so queueReadPos must stay below the number of rows written.
     * Each row updates currentPos and bestPos in place before simulating.
     */
    static void loadNextStep() {
        int[] row;
        moveStep = (row = actionQueue[queueReadPos++])[0];
        moveMode = row[1];
        moveAngle = row[2];
        currentPos[0] = row[3];
        currentPos[1] = row[4];
        currentPos[2] = row[5];
        bestPos[0] = row[6];
        bestPos[1] = row[7];
        bestPos[2] = row[8];
        battleResult = Physics.simulate(moveStep, moveMode, moveAngle, currentPos, bestPos, hasTarget, false, false, false, true, false, 6553);
        maxLevel++;
        attackTurns++;
        // Results 1 and 2 count three levels in all and force attackTurns to 2, which later skips
        // the single-turn snap check in resolveTurn.
        if (battleResult == 2 || battleResult == 1) {
            maxLevel += 2;
            attackTurns = 2;
        }
        if (flipped) {
            resolveTurn();
            return;
        }
        copyVector(cameraPos, bestPos);
        if (moveStep == 1) {
            if (bonusAwarded) {
                bonusAwarded = false;
            }
            // A step of 1 applies a difficulty change, and any other step plays the swing effect
            // for finalRank.
            applyDifficulty(8, 1);
        } else
            Course.playSwingEffect(finalRank);
        setSubState(2);
        animating = false;
    }

    /**
     * Ends the turn by marking it cancelled and flipped, closing the dialog and setting exitReason
     * 4. It then picks where the unit lands and which sub-state follows.
     */
    public static void resolveTurn() {
        flipped = true;
        isCancelled = true;
        resetTransition();
        exitReason = 4;
        int flag = 0;
        cursorX2 = 0;
        if (isValidStage(selectedUnit)) {
            // Results other than 0 and 3 send the unit back to startPos2. Otherwise the last path
            // record becomes both the new position and the new start.
            if (battleResult != 0 && battleResult != 3)
                copyVector(currentPos, startPos2);
            else {
                copyVector(currentPos, pathRecords[moveIdx - 1]);
                copyVector(startPos2, currentPos);
                if (battleResult == 3) {
                    // Sets the top four bits of the scene state and stores maxLevel minus the
                    // block value as a single byte, so the difference wraps if it leaves
                    // -128..127.
                    sceneStates[selectedUnit] |= 0xf0000000;
                    byte[] tBuf = dataBuffer;
                    int idxA = selectedUnit;
                    byte levelA = maxLevel;
                    int roundA = currentRound;
                    tBuf[idxA] = (byte) (levelA - getBlockAt(currentLevel, roundA));
                }
            }
            int go = 1;
            if (!isUnitDone(selectedUnit) && attackTurns == 1) {
                long dist;
                // The threshold 54900 is below 1<<16, so the snap happens within less than one
                // whole unit in the scale that dist>>16 compares against bestCost.
                if ((dist = pointDistanceLong(currentPos, altPos)) <= 54900L) {
                    copyVector(currentPos, altPos);
                    maxLevel++;
                    sceneStates[selectedUnit] |= 0xf0000000;
                    byte[] tBuf = dataBuffer;
                    int idxB = selectedUnit;
                    byte levelB = maxLevel;
                    int roundB = currentRound;
                    tBuf[idxB] = (byte) (levelB - getBlockAt(currentLevel, roundB));
                } else if (dist >> 16 > bestCost) {
                    // Too far from altPos, so sub-state 14 is entered and the frame/-1 step below
                    // is skipped.
                    setSubState(14);
                    go = 0;
                }
            }
            if (go != 0) {
                frameNo = 5;
                setSubState(-1);
                return;
            }
        } else {
            setSubState(5);
            frameNo = 2;
            // Steps back lapCount+1 records from the newest one to find the record that aims the
            // camera.
            pathOrigin = moveIdx - lapCount - 1;
            int aimA = pathRecords[pathOrigin][0];
            int aimB = pathRecords[pathOrigin][1] - pathRecords[pathOrigin][2];
            if (!isOnRoute(startPos2)) {
                Screens.setTracking(true);
                setCamera(aimA, aimB);
            }
        }
    }

    private static void initFirstUnit() {
        selectedUnit = 1;
        copyVector(currentPos, targetPos2);
        logSize = 0;
        queueReadPos = 0;
        hasTarget = false;
        if (isValidStage(selectedUnit)) {
            HitRect.resetAll();
        }
    }

    /**
     * Runs once per frame. A touch or key press sets a scroll target, an action press closes the
     * type-10 menu dialog, and while scrolling, screenPos eases toward the target.
     */
    static void handleInput() {
        if (paused2 || keyFired) {
            if (activeDialog == null && !cancelPressed) {
                scrolling = true;
                int tx;
                // Converts pixels to map units at 16 units per 22 pixels. For example, touchX 44
                // gives 704/22 = 32, which is then shifted into 16.16.
                int gx = ((tx = touchX) << 4) / 22;
                // 5701632 equals ((120<<4)/22)<<16 and 7602176 equals ((160<<4)/22)<<16, the same
                // half-screen offsets used by the clamps below.
                targetX = cameraTarget[0] + (gx << 16) + 5701632;
                int ty;
                int gy = ((ty = touchY) << 4) / 22;
                targetY = cameraTarget[1] + (gy << 16) + 7602176;
            }
            if (!cancelPressed)
                lastSelection = 10;
            paused2 = false;
        }
        if (actionPressed) {
            lastSelection = -1;
            scrolling = false;
            if (activeDialog != null && activeDialog.type == 10) {
                savedExitCode = 0;
                exitReason = 4;
                setSubState(savedScreen);
                // Only exit codes 0 and 2 restart the hole with a recomputed scroll offset. Other
                // codes just turn tracking off.
                if (savedExitCode == 0 || savedExitCode == 2) {
                    // wrap the angle difference into the visible range
                    int half = (isOnRoute(startPos2) ? 832 : 1500) * 120 / 480;
                    int diff;
                    if ((diff = currentX - cameraAngle) < -half)
                        diff = (diff + 4096) % 4096;
                    else if (diff > half)
                        diff = (diff - 4096) % 4096;
                    scrollOffset = (diff * 480) / 1500;
                    Course.beginHole(false);
                } else
                    Screens.setTracking(false);
                popTransition();
                int one = 1;
                cursorX2 = 1;
                pressKey(-1);
                resetFlags();
                nextScene = 5;
            }
        }
        if (scrolling) {
            if (scrolling) {
                int fx = screenPos[0] + 5701632;
                int fy = screenPos[1] + 7602176;
                long dxl = (targetX - fx) >> 16;
                long dyl = (targetY - fy) >> 16;
                int dist = (int) fixedSqrt(dxl * dxl + dyl * dyl);
                // If the distance did not change since the last frame, the view is stuck against a
                // clamp, so scrolling stops.
                if (lastDistance == dist) {
                    scrolling = false;
                    lastDistance = -1;
                }
                lastDistance = dist;
                int speed;
                // The speed is dist*20/180, held between 5 and 10. A distance of 30 gives 3,
                // raised to 5, and a distance of 90 gives 10.
                if ((speed = (dist * 10 << 1) / 180) < 5)
                    speed = 5;
                else if (speed > 10)
                    speed = 10;
                if (dist > 10) {
                    // The 16.16 delta divided by the whole-unit distance is a unit vector in
                    // 16.16, so each step moves about speed whole units.
                    int stepXs = (targetX - fx) * speed / dist;
                    int stepYs = (targetY - fy) * speed / dist;
                    screenPos[0] += stepXs;
                    screenPos[1] += stepYs;
                    int clampX = 0;
                    int clampY = 0;
                    // keep the half-screen view inside the map
                    if (screenPos[0] < (120 << 4) / 22 << 16) {
                        screenPos[0] = (120 << 4) / 22 << 16;
                        clampX = 1;
                    }
                    if (screenPos[0] > mapWidth - ((120 << 4) / 22 << 16)) {
                        screenPos[0] = mapWidth - ((120 << 4) / 22 << 16);
                        clampX = 1;
                    }
                    if (screenPos[1] < (160 << 4) / 22 << 16) {
                        screenPos[1] = (160 << 4) / 22 << 16;
                        clampY = 1;
                    }
                    if (screenPos[1] > mapHeight - ((160 << 4) / 22 << 16)) {
                        screenPos[1] = mapHeight - ((160 << 4) / 22 << 16);
                        clampY = 1;
                    }
                    // Scrolling also ends once one axis is clamped and the other axis is within
                    // one step.
                    if ((clampX != 0 && dyl < speed) || (clampY != 0 && dxl < speed))
                        scrolling = false;
                } else
                    scrolling = false;
            } else
                resetSelection(screenPos);
            focusBits = -1;
        }
        actionPressed = false;
    }

    /**
     * Opens the menu in sub-state 48 and centres screenPos on the camera target.
     */
    static void openMenu(boolean flag) {
        // Saving only when not already in 48 means reopening keeps the state that was current
        // before the first open.
        if (subState != 48) {
            savedScreen = subState;
            savedExitCode = resultCode;
        }
        Overlay.setAdActive(false);
        setSubState(48);
        if (resultCode != 1)
            Screens.setTracking(false);
        cursorMode = 1;
        screenPos[0] = cameraTarget[0] + 5701632;
        screenPos[1] = cameraTarget[1] + 7602176;
        screenPos[2] = cameraTarget[2];
        pushTransition();
        exitReason = 4;
    }

    /**
     * Sets up a dialog and computes labelHeight for its style. The low 16 bits of x give its
     * position, and bits 0x10000 and 0x20000 move it right or left by half of measureExtent.
     */
    static void setLabel(String hint, String secondary, int type, int x, int style, boolean closes, int timer) {
        hintText = hint;
        secondaryText = secondary;
        alertType = type;
        labelX2 = x & 0xffff;
        transitionProgress = 1;
        dialogState = 1;
        keyState = style;
        autoClose = closes;
        transitionTimer = timer;
        resetFlags();
        if (secondaryText != null)
            if (keyState == 0)
                lineWidths = fontMedium.wrapText(secondaryText, 210, 0);
            else
                lineWidths = fontMedium.wrapText(secondaryText, 230, 0);
        if ((keyState == 0 && secondaryText == null) || (keyState == 4 && alertType == 0)) {
            if (secondaryText != null) {
                // With two wrapped secondary lines this gives 10*3+8 = 38, and with no secondary
                // text the height is a fixed 28.
                labelHeight = 10 * (lineWidths[0] + 1) + 8;
                return;
            }
            labelHeight = 28;
            return;
        }
        if (keyState == 1 || keyState == 4 || keyState == 0) {
            if (secondaryText != null) {
                // This reserves one more text row than the branch above, so two lines give 48.
                labelHeight = 10 * (lineWidths[0] + 2) + 8;
                return;
            }
            labelHeight = 38;
            return;
        }
        iconWidth = 120;
        shadowA = fontMedium.wrapText(hintText, 230, 0);
        int rowHeight = fontMedium.charHeight();
        int mult = 2;
        // Style 3 uses the font's row height with 8 pixels of padding. Other styles use 5-pixel
        // rows with 16 pixels of padding.
        if (keyState != 3) {
            mult = 4;
            rowHeight = 5;
        }
        labelHeight = shadowA[0] * (rowHeight + fontMedium.leading()) + (mult << 2);
        if (secondaryText != null)
            labelHeight += 3 * fontMedium.leading();
        if (secondaryText != null)
            labelHeight += 14;
        if ((x & 65536) != 0) {
            labelX2 += measureExtent(74, labelHeight) >> 1;
        }
        if ((x & 131072) != 0) {
            labelX2 -= measureExtent(74, labelHeight) >> 1;
        }
    }

    static void resetTransition() {
        transitionProgress = 1;
        dialogState = 0;
    }

    /**
     * The guard makes nested pushes harmless, because a second push would otherwise save 4 over
     * the real state.
     */
    private static void pushTransition() {
        if (dialogState == 4) {
            return;
        }
        savedTransitionState = dialogState;
        dialogState = 4;
    }

    static void popTransition() {
        // Inside menu sub-state 48 the dialog stays suspended, so restoring waits until the menu
        // has been left.
        if (dialogState == 4 && subState != 48) {
            dialogState = savedTransitionState;
        }
    }

    /**
     * Advances the dialog one frame. Opening grows by 30 and reaches 240 in eight frames, holding
     * counts the timer down, and closing shrinks by 50.
     */
    static void updateTransition() {
        switch (dialogState) {
            case 1:
                if ((transitionProgress += 30) >= 240) {
                    transitionProgress = 240;
                    dialogState = 2;
                    cursorX2 = 2;
                    return;
                }
                break;
            case 2:
                transitionTimer--;
                if (exitRequested) {
                    resetTransition();
                    paintNeeded = false;
                    return;
                }
                // Only auto-closing dialogs time out. Others stay open until exitRequested.
                if (autoClose && transitionTimer < 0) {
                    dialogState = 3;
                    paintNeeded = false;
                    return;
                }
                break;
            case 3:
                if ((transitionProgress -= 50) <= 0) {
                    // From 240 the close runs 190, 140, 90, 40, then -10 clamped to 0. Only on the
                    // next frame does 0-50 hit exactly -50 and close the dialog.
                    if (transitionProgress == -50) {
                        dialogState = 0;
                    }
                    transitionProgress = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 4 counts as transitioning, so a menu-suspended dialog still reports busy.
     */
    static boolean isTransitioning() {
        if (dialogState != 0) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the popup grow animation at the fixed point 120,160.
     */
    static void startPopup(int frame, int sx, int sy) {
        cursorSprite.setFrameRange(frame, 1);
        popProgress = 0;
        popX = 120;
        popY = 160;
        paintNeeded = true;
    }

    static void stopPopup() {
        paintNeeded = false;
    }

    /**
     * Each call adds 20 to progress, so the offset shrinks over five calls. With half 10, progress
     * 20 gives an offset of 8 and 100 gives 0. Painting stops once the animation is past frame 5
     * and done.
     */
    static void drawPopup(Graphics graphics) {
        if (!paintNeeded)
            return;
        popProgress += 20;
        int half = sprites[18].frameHeight(0) / 2;
        cursorSprite.setRange(popX + half * (100 - popProgress) / 100, popY + half * (100 - popProgress) / 100);
        if (popProgress >= 100) {
            popProgress = 100;
            cursorSprite.setRange(popX, popY);
            cursorSprite.startAnimation();
            if (cursorSprite.getFrame() >= 5 && cursorSprite.isDone())
                paintNeeded = false;
        }
        if (alertType == 6)
            cursorSprite.attachItemAt(sprites[18], 0, 1);
        cursorSprite.applyFlags();
    }

    /**
     * Input counts only in game state 4, and sub-states 16 and 56 block it.
     */
    static boolean isInputAllowed() {
        if (gameState != 4) {
            return false;
        }
        boolean allowed = true;
        if (subState == 16 || subState == 56) {
            allowed = false;
        }
        return allowed;
    }

    private static void exitToMenu() {
        // The dialog state is saved before the screen changes so popTransition can bring it back.
        pushTransition();
        Physics.resetSelection();
        Screens.setScreen(6, false);
    }

    /**
     * Menu state is cleared only when the pair changes, so repeated calls with the same options
     * keep it. swapSoftKeys decides which option goes to the left key at x 40.
     */
    static void setOptions(int first, int second) {
        if (lastArg1 != first || lastArg2 != second) {
            clearMenuState();
            lastArg1 = first;
            lastArg2 = second;
        }
        if (Settings.swapSoftKeys) {
            lastCommand = first;
            rightOption = second;
            return;
        }
        lastCommand = second;
        rightOption = first;
    }

    /**
     * Draws the left (40) and right (200) soft keys once per request, then clears bit 4. A key is
     * shown pressed when its button is held with pointer or key activity, or when its hit id (100
     * or 101) was just selected.
     */
    static void drawOptions(Graphics graphics) {
        if ((focusBits & 4) == 0) {
            return;
        }
        int enable = 0;
        int frameW = menuFrame.frameWidth(0);
        int frameH = menuFrame.frameHeight(0);
        if (lastCommand >= 0) {
            if (cancelPressed) {
                if (cursorMoved || keyFired || paused2) {
                    enable = 1;
                    paused2 = false;
                } else if (lastSelection == 100) {
                    lastSelection = -1;
                    enable = 1;
                }
            }
            menuFrame.drawFrame(graphics, enable, 40, 311, 0, 0, 0);
            fontMedium.setPalette(0);
            fontMedium.drawString(graphics, describeCode(lastCommand), 40, 310, 3);
        }
        int enable2 = 0;
        if (rightOption >= 0) {
            if (fireHeld2) {
                if (cursorMoved || keyFired || paused2) {
                    enable2 = 1;
                    paused2 = false;
                } else if (lastSelection == 101) {
                    lastSelection = -1;
                    enable2 = 1;
                }
            }
            menuFrame.drawFrame(graphics, enable2, 200, 311, 0, 0, 0);
            fontMedium.setPalette(0);
            fontMedium.drawString(graphics, describeCode(rightOption), 200, 310, 3);
        }
        // The hit areas run from 10 pixels above the frame down to the screen bottom at 320, and
        // they are 10 pixels wider than the frame.
        int rowY = 311 - (frameH >> 1) - 10;
        if (lastCommand >= 0) {
            addButtonUnlessLocked(40 - (frameW >> 1), rowY, frameW + 10, 320 - rowY, 100);
        }
        if (rightOption >= 0) {
            addButtonUnlessLocked(200 - (frameW >> 1) - 10, rowY, frameW + 10, 320 - rowY, 101);
        }
        inputLocked = true;
        focusBits &= ~4;
    }
}
