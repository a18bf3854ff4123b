/*
 * Holds the game's shared static state and the helpers that act on it. It frees per-level caches,
 * reads level bytes and save attributes, and answers terrain queries by mapping 16.16 fixed-point
 * positions to 16-pixel tiles, palette entries and per-tile shade cells. startGame resets units,
 * camera and history, then plays a computer-controlled hole. Each shot runs a four-step search
 * (aim, power search, angle probe, then spread and play) that calls GameScreen.computeRoute and
 * takes the last pathRecords entry as the landing point. Shots are logged to actionQueue until a
 * route result of 3 ends the hole. All state is static and changed in place with no
 * synchronization, so call order matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    /**
     * Per-group selector read by getBlockAt: the value 2 picks the interleaved layout, and any
     * other value is a row number into 18-byte rows of dataBlob.
     */
    static final int[] groupBase;
    /**
     * Divisor that turns a 0..21 sub-tile coordinate into a shade cell column or row in
     * lookupShade; results above 3 are clamped.
     */
    private static int tileSize;
    static boolean fireHeld2;
    public static boolean soundEnabled;
    public static int score;
    public static int lives2;
    static HitRect activeDialog;
    static boolean cursorMoved;
    public static boolean isLoading;
    public static boolean isPaused2;
    static TextRenderer buttonSprite;
    static TextRenderer buttonFrameB;
    static TextRenderer buttonFrameC;
    static TextRenderer logoSprite;
    static TextRenderer hudScreen;
    static boolean flagLoadPending;
    static boolean cheatBFound;
    static TextRenderer[] sprites;
    static int pendingAction;
    static boolean isMuted;
    static short[] animFrames;
    static String versionText;
    static int nextScene;
    public static boolean isTouch;
    public static boolean downHeld;
    public static boolean isActive;
    public static boolean fireHeld;
    public static boolean fullscreen;
    static int[] bytecodeTable;
    private static Random random;
    static byte[] arcTable;
    static Widget[] actors;
    static int[] bounds;
    private static boolean[] moving;
    static byte[] dataBlob;
    static int difficulty2;
    static int currentLevel;
    static int mode;
    static byte[] saveData;
    static int selectedUnit;
    static int[] startPos2;
    static int[] currentPos;
    static int difficulty;
    static boolean initialized;
    static int comboA;
    static int comboB;
    static int comboC;
    static int viewX;
    static int cursorX;
    static int cursorY;
    static int mapWidth;
    static int mapHeight;
    static int[] targetPos2;
    static int[] altPos;
    static int nextId;
    static int loopCount;
    static int[] pieceRows;
    static int lastKey;
    static int lives;
    /**
     * Rows whose columns 0 and 1 are used as x and y by tryStep; findNode also treats column 1 as
     * a search key that must ascend over the first `lives` rows.
     */
    static int[][] nodeTable;
    static int[][] levelTable2;
    private static int[] tmpPath;
    static int pathLength;
    static int frameTimer;
    static int mapHeight2;
    static byte[] tileIndex;
    static byte[] tileFlags;
    static TextRenderer bannerLayer;
    private static byte[] paletteMap;
    static short[] tileIds;
    static byte[] colBuf;
    static TextRenderer activeBank;
    static int[] normalA;
    static int[] normalC;
    static int[] accVec;
    static short[] cellFlags;
    static int[] sceneStates;
    static int[] tileFlags2;
    static int[] unitOrigin;
    static byte[] unitFlags;
    static int[][] frameTable;
    static int[][] cellScores;
    private static byte fontStyle;
    static String statusText2;
    static TextRenderer iconA;
    static TextRenderer aboutScreen;
    private static TextRenderer coinSprite;
    private static TextRenderer altSprites;
    static short[] tileAtlasIds;
    private static short[] tileRemapB;
    static byte[] colorMap;
    /**
     * Route points; after GameScreen.computeRoute, entry moveIdx - 1 is read as where the shot
     * ends.
     */
    static int[][] pathRecords;
    static int moveIdx;
    static int battleResult;
    static int finalRank;
    static int cameraOffset;
    static int angleBase;
    static int phase;
    private static int phaseTimer;
    private static boolean needsCheck;
    static int frameNo;
    private static long pressStart;
    private static long frameStart;
    private static int nextGameState;
    static boolean done;
    public static Image buttonImage;
    private static int[] cacheA;
    static short[] cacheB;
    static int[] cellA;
    static int[] cellB;
    static int[] cellC;
    static int[] cellD;
    static int[] cameraPos;
    static int[] cameraTarget;
    static int bulkCount;
    static boolean ended;
    /**
     * 83 byte buffers of 200 entries each, reallocated by every startGame call; historyLen holds
     * each buffer's fill count.
     */
    static byte[][] history;
    static byte[] historyLen;
    static boolean stopped;
    static int bestMove;
    static boolean sceneChanged;
    static int exitReason;
    static int queueLength;
    static int[][] candidates;
    static byte[] dataTextA;
    /**
     * Per unit, three slots: [0] the tile index the last shot was played from, [1] a bit set of
     * shot kinds already used (1, 2 or 3), [2] the count of consecutive shots whose route result
     * was 1 or 2.
     */
    static int[][] stateFlags;
    static int moveMode;
    static int moveStep;
    static int moveAngle;
    static int candidateIdx;
    private static int bestCost2;
    /**
     * State of the shot search in startGame: 0 aims, 1 searches power, 2 probes angles, 3 plays
     * the shot.
     */
    private static int phaseStep;
    static int[] bestPos;
    private static boolean bestFound;
    private static int distance;
    private static int searchHi;
    private static int searchIdx;
    private static int frameSpeed;
    private static int angleLo;
    private static int angleHi;
    private static int bestAngle;
    private static int baseDir;
    private static int curDir;
    private static int bestDiff;
    private static int probeAngle;
    static int iterations;
    private static int testCount;
    private static int currentOwner;
    static int[] unitSlot;
    /**
     * Log of played shots, each a 9-int record; logSize is the next free slot, and startGame
     * restarts the hole when it reaches the last slot.
     */
    private static int[][] actionQueue;
    private static int logSize;
    private static int queueReadPos;
    static boolean hasTarget;
    static short[] shadowA;
    static short[] lineWidths;
    static String hintText;
    static String secondaryText;
    static final int[][][] frameData;
    static boolean hasTargetFlag;
    private static Display display;
    private static int cursorX2;
    
    /**
     * Stops music and drops every per-level array so the garbage collector can reclaim it. The
     * container arrays pathRecords, cellScores, frameTable and actionQueue are kept and only
     * emptied entry by entry, so they must be non-null here, and cellScores and frameTable need at
     * least two slots. Code that runs after this must reload the level data before any tile query,
     * because tileIds, tileIndex and paletteMap become null.
     */
    public static void clearCaches() {
        MusicPlayer.stopTrack();

        /* Clear cache */
        initialized = false;
        

        tileIndex = null;
        paletteMap = null;
        tileFlags = null;
        
        bannerLayer = null;
        activeBank = null;
        
        tileIds = null;
        colBuf = null;
        tileAtlasIds = null;
        tileRemapB = null;
        
        colBuf = null;
        
        cacheA = null;
        cacheB = null;

        cellD = null;
        cellC = null;
        cellA = null;
        cellB = null;

        nodeTable = null;
        
        candidates = null;
        targetPos2 = null;
        altPos = null;

        // Only the slots are cleared; the array keeps its length, so later code can refill it by
        // index.
        for (int i = 0; i < pathRecords.length; i++) {
            pathRecords[i] = null;
        }
        for (int i = 0; i < 2; i++) {
            cellScores[i] = null;
            frameTable[i] = null;
        }
        cameraPos = null;
        cameraTarget = null;
        for (int i = 0; i < actionQueue.length; i++) {
            actionQueue[i] = null;
        }
        hintText = null;
        secondaryText = null;
        shadowA = null;
        lineWidths = null;

        coinSprite = null;
        altSprites = null;
        buttonImage = null;
        iconA = null;
        aboutScreen = null;

        System.gc();
    }


    static byte getBlock(int i) {
        return getBlockAt(currentLevel, i);
    }

    /**
     * Gives the byte at offset within a level group. When groupBase[groupIdx] is 2, even offsets
     * read dataBlob[offset] and odd offsets read dataBlob[18 + offset]. Any other group base g
     * reads row g of 18-byte rows; for example g = 1 and offset 5 reads dataBlob[23].
     */
    static byte getBlockAt(int groupIdx, int offset) {
        if (groupBase[groupIdx] == 2 && offset % 2 == 0) {
            return dataBlob[0 + offset];
        }
        else if (groupBase[groupIdx] == 2 && offset % 2 == 1) {
            return dataBlob[18 + offset];
        } else {
            return dataBlob[groupBase[groupIdx] * 18 + offset];
        }
    }

    /** Get attribute */
    static int getAttr(int i) {
        // Keeps the low six bits, so the result is always 0..63; for example 0xC5 gives 5.
        return saveData[i] & 0x3F;
    }

    /**
     * Maps a mode to a speed class: modes 0 and 2 give 4, mode 1 gives 2, modes 3 and 4 give 1,
     * and anything else gives -1. resetUnit branches on the values 2 and 4.
     */
    static int speedFor(int value) {

        switch(value) {
            case 0: return 4;
            case 1: return 2;
            case 2: return 4;
            case 3: return 1;
            case 4: return 1;
            default: return -1;
        }
    }

    // Binary search for the first node whose threshold lies above the value
    static int findNode(int value) {
        int low = 0;
        int high = lives - 1;
        while (high - low > 1) {
            // Shifts bind looser than addition, so this is the midpoint (low + high) / 2.
            int mid = low + high >> 1;
            if (value >= nodeTable[mid][1]) {
                low = mid;
            } else {
                high = mid;
            }
        }
        if (nodeTable[low][1] > value) {
            return low;
        } else if (nodeTable[high][1] > value) {
            return high;
        }
        return high + 1;
    }

    /**
     * A position on the route never counts. Otherwise pieceRows holds lastKey rectangles packed as
     * x, y, width, height, and the edges are inclusive. For example, the rectangle 10, 20, 5, 5
     * contains the points from (10, 20) through (15, 25).
     */
    static boolean inZone(int[] pos) {
        if (isOnRoute(pos)) {
            return false;
        }
        for (int i = 0; i < lastKey; i++) {
            int edge;
            // The variable edge is reused: first it holds the rectangle's x, then its y, each
            // reassigned inside the condition before use.
            if (pos[0] >= (edge = pieceRows[i << 2])
                && pos[0] <= edge + pieceRows[(i << 2) + 2]
                && pos[1] >= (edge = pieceRows[(i << 2) + 1])
                && pos[1] <= edge + pieceRows[(i << 2) + 3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether the move from `from` to `to` meets node's point. First a mode-3 collision
     * check has to set result[0] to nonzero. Then the node type in column 3 decides: types 0 and
     * 31 need the start at least levelTable2[1][1] away and column 9 not 13, then a mode-1 hit;
     * type 1 needs the start off the route, then a mode-2 hit. On success result[1] holds the
     * node, and type 1 also sets result[6] to 1.0 in 16.16. Every other path leaves result[1] at
     * -1.
     */
    static boolean tryStep(int[] result, int[] from, int[] to, int node) {
        result[0] = 0;
        setVector(tmpPath, nodeTable[node][0], nodeTable[node][1], 0);
        GolfGameScreen.computeCollision(result, 3, from, to, tmpPath);
        if (result[0] == 0) {
            return false;
        }
        switch (nodeTable[node][3]) {
            case 0:
            case 31:
                if (pointDistanceInt(startPos2, tmpPath) >= levelTable2[1][1] && nodeTable[node][9] != 13) {
                    GolfGameScreen.computeCollision(result, 1, from, to, tmpPath);
                    if (result[0] == 1) {
                        result[1] = node;
                        return true;
                    }
                }
                break;
            case 1:
                if (!isOnRoute(startPos2)) {
                    GolfGameScreen.computeCollision(result, 2, from, to, tmpPath);
                    if (result[0] == 1) {
                        result[1] = node;
                        result[6] = 65536;
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        result[1] = -1;
        return false;
    }

    /**
     * Does nothing once logoSprite exists. Otherwise it reads the resource stream and builds a
     * fallback panel for each sprite that is still missing, then closes the stream.
     */
    static void loadAssets() {
        System.gc();
        if (logoSprite == null) {
            System.gc();
            loadResource("/23");
            // If any one of the three is missing, the logo is rebuilt from panel 1 as well, even
            // when it did load.
            if (logoSprite == null || buttonSprite == null || hudScreen == null) {
                logoSprite = createPanel(1, 1, false, false);
            }
            if (buttonSprite == null) {
                buttonSprite = createPanel(0, 1, false, false);
            }
            if (hudScreen == null) {
                hudScreen = createPanel(2, 1, false, false);
            }
            closeStream();
        }
        Thread.yield();
    }

    /**
     * True when actors[0]'s count equals the frame count reported for its current frame minus one.
     */
    static boolean isAtLastFrame() {
        int current = actors[0].getFrame();
        if (actors[0].getCount() == actors[0].animator.getAnimation().getFrameCount(current) - 1)
            return true;
        return false;
    }

    /**
     * Levels up to 2, including zero and negatives, give tier 0; 3..6 give 1; 9 and above give 4.
     * Levels 7 and 8 depend on the start tile: tier 2 when its low nibble is 1, else tier 3.
     */
    static int difficultyTier(int nLevel) {
        if (nLevel <= 2) {
            return 0;
        } else if (nLevel <= 6) {
            return 1;
        } else if (nLevel <= 8) {
            int tier;
            if (normalizeIndex(tileAtPos(startPos2)) == 1) {
                tier = 2; 
            } else {
                tier = 3;
            }
            return tier;
        } else {
            return 4;
        }
    }

    public static TextRenderer getObject(int i) {
        return sprites[i];
    }

    /**
     * Puts both units back at targetPos2, sets their slot to the last queue index and clears their
     * three state flags. Unit 0 is then selected again, so targetPos2 must already be set.
     */
    private static void resetUnits() {
        for (int unit = 0; unit < 2; unit++) {
            tileFlags2[unit] = targetPos2[0];
            unitOrigin[unit] = targetPos2[1];
            resetUnit(unit);
            unitSlot[unit] = queueLength - 1;
            for (int slot = 0; slot < 3; slot++) {
                stateFlags[unit][slot] = 0;
            }
        }
        selectedUnit = 0;
        updateSelection(0);
        GolfGameScreen.restorePosition(0);
    }

    /**
     * Unit 0 always has the top nibble of its scene state cleared. Otherwise speed 2 clears it for
     * unit 1, and speed 4 sets it to 0xF. For example, mode 0 gives speed 4, so unit 1 gets
     * 0xF0000000 ORed in; speed 1 leaves the state alone.
     */
    public static void resetUnit(int i) {
        int speed = speedFor(mode);
        if (i == 0) {
            sceneStates[i] &= 0x0FFFFFFF;
        } else if (speed == 2 && i < 2) {
            sceneStates[i] &= 0x0FFFFFFF;
        } else if (speed == 4) {
            sceneStates[i] |= 0xF0000000;
        }
        fontStyle = 0;
        unitFlags[i] = 0;
    }

    /**
     * Resets turn, camera and history state, then plays the whole hole before returning, leaving
     * phase 3 and scene 5. Each outer pass plays one shot for the selected unit. A route result of
     * 3 ends the hole; any other result starts another shot from the new position. When the shot
     * log is nearly full, the path is reset and play starts over.
     */
    public static void startGame(boolean fullReset) {
        int i;
        ended = false;
        hasTargetFlag = false;
        queueReadPos = 0;
        // Zeroes the x and y of the current position; z is left as it was.
        int[] tmp = currentPos; currentPos[1] = tmp[0] = 0;
        resetUnits();
        GolfGameScreen.setClub(0);
        cameraPos = new int[3];
        cameraTarget = new int[3];
        HitRect.seekTarget();
        GolfGameScreen.playClubAnimation();
        cameraOffset = 0;
        // Difficulty 0 draws the camera offset from randomRange(0, 3), difficulty 1 from
        // randomRange(0, 6), and any other value from randomRange(3, 9).
        switch (difficulty2) {
            case 0:
                cameraOffset = randomRange(0, 3);
                break;
            case 1:
                cameraOffset = randomRange(0, 6);
                break;
            default:
                cameraOffset = randomRange(3, 9);
                break;
        }
        // The base angle is always a multiple of 45 degrees.
        angleBase = 45 * randomBelow(8);
        exitReason = 4;
        clearPress();
        frameNo = 0;
        pressStart = 0;
        done = false;
        frameStart = 0;
        nextGameState = 0;
        stopped = false;
        bestMove = 0;
        nextId = 0;
        loopCount = 0;
        initialized = false;
        for (i = 0; i < 83; i++) {
            history[i] = new byte[200];
        }
        for (i = 0; i < 83; i++) {
            historyLen[i] = 0;
        }
        bulkCount = 0;
        if (fullReset) {
            setSubState(0);
            GolfGameScreen.beginHole(true);
            prepareHole();
            setCommand(-1, true);
            changeState(4);
            comboA = viewX;
            comboB = cursorX;
            comboC = cursorY;
            cursorX2 = 0;
            sceneChanged = true;
        }
        needsCheck = false;
        queueReadPos = 0;
        statusText2 = null;
        resetPath();
        boolean finished;
        holeLoop:
        do {
            if (isValidStage(selectedUnit)) {
                startUnitTurn(sceneStates[selectedUnit] - 1);
                phaseStep = 0;
                boolean shotTaken = false;
                while (!shotTaken) {
                    // One slot is kept back so the record added in step 3 never writes past the
                    // end of the log.
                    if (logSize >= actionQueue.length - 1) {
                        resetPath();
                        hasTarget = false;
                        finished = false;
                        // In a do-while, continue jumps to the loop test; finished is false, so
                        // the hole is replayed from the reset path.
                        continue holeLoop;
                    }
                    if (phaseStep == 0) {
                        // Aim straight at the first candidate, then search the angle range
                        if (isOnRoute(currentPos)) {
                            moveStep = 1;
                            candidateIdx = 0;
                            // Half the distance to the first candidate, in 16.16. Mode 10 is tried
                            // first, and mode 9 is used when that half exceeds mode 10's scale.
                            long half = distanceBetween(currentPos, candidates[0]) >> 1;
                            moveMode = 10;
                            if (half > scaledBy(moveMode) << 16) {
                                moveMode = 9;
                            }
                            long scale = scaledBy(moveMode);
                            long p;
                            // p is half plus a 3% margin of the scale. Its ratio to the scale,
                            // times 100, gives a 16.16 percentage, capped at 100 (6553600 is 100
                            // << 16). The value is shifted down to an integer before it is
                            // clamped.
                            if ((p = half + scale * 3L / 100L) >= scale << 16) {
                                moveAngle = 6553600;
                            } else {
                                moveAngle = (int) (p * 100L / scale);
                            }
                            moveAngle = scaleValue(100, moveAngle >> 16);
                            moveAngle = rangeValue(5, moveAngle);
                            // A result of 3 needs no correction, so the search skips straight to
                            // playing the shot.
                            if ((battleResult = GameScreen.computeRoute(moveStep, moveMode,
                                    moveAngle, currentPos, candidates[0], false, false, false, false, false, false, 6553))
                                    == 3) {
                                phaseStep = 3;
                                continue;
                            }
                            copyVector(normalA, pathRecords[moveIdx - 1]);
                            subVector(normalA, currentPos);
                            copyVector(normalC, candidates[0]);
                            subVector(normalC, currentPos);
                            baseDir = atan2Degrees(normalC[0], normalC[1]);
                            int turn;
                            // The turn from the aim direction to where the ball actually ends is
                            // wrapped into -180..180. For example, curDir 350 and baseDir 10 give
                            // 340, which becomes -20.
                            if ((turn = (curDir = atan2Degrees(normalA[0], normalA[1])) - baseDir) > 180)
                                turn -= 360;
                            if (turn < -180)
                                turn += 360;
                            angleLo = scaleValue(0, turn);
                            angleHi = rangeValue(0, turn);
                            bestAngle = angleLo;
                            probeAngle = bestAngle;
                            copyVector(bestPos, candidates[0]);
                            bestDiff = 10000;
                            phaseStep = 2;
                            continue;
                        }
                        // The position is off the route, so a power search is set up instead. The
                        // next pass follows whatever step initSearch leaves.
                        initSearch();
                        continue;
                    } else if (phaseStep == 1) {
                        // Search shot power and angle for the candidate closest to the target
                        int startIterations = iterations;
                        boolean reachedTarget = false;
                        searchLoop:
                        while (searchIdx <= frameSpeed && !reachedTarget) {
                            int power = searchIdx;
                            int tolerance = searchHi;
                            int strategy = candidateIdx;
                            int[] origin = currentPos;
                            int[] target = candidates[strategy];
                            int radius = distance << 16;
                            int low = 4;
                            int high = 100;
                            int tries = 0;
                            int stepSize = 10;
                            int direction = 0;
                            int workingMove = moveAngle;
                            while (true) {
                                int tried = workingMove;
                                GameScreen.computeRoute(0, power, workingMove,
                                        origin, target, hasTarget, false, false, false, false, false, 6553);
                                iterations++;
                                adjust: {
                                    // An overshoot still counts when the ball ends on tile type 1
                                    // or 2 and no farther out than altPos. Otherwise an overshoot
                                    // lowers the bound and steps down. The step halves whenever
                                    // the direction reverses: from 50, an overshoot moves to 40,
                                    // then an undershoot to 45.
                                    if (finalRank << 16 > radius) {
                                        int landed = normalizeIndex(tileAtPos(pathRecords[moveIdx - 1]));
                                        if ((landed == 1 || landed == 2)
                                                && finalRank <= pointDistanceInt(currentPos, altPos)) {
                                            break adjust;
                                        }
                                        high = workingMove;
                                        if (direction == 1)
                                            stepSize >>= 1;
                                        direction = -1;
                                        workingMove -= stepSize;
                                    } else {
                                        low = workingMove;
                                        if (direction == -1)
                                            stepSize >>= 1;
                                        direction = 1;
                                        workingMove += stepSize;
                                    }
                                    if (workingMove >= low && workingMove <= high) {
                                        tries++;
                                        // Another try is made only while the move value stays
                                        // inside the current bounds, the miss is larger than the
                                        // tolerance, and fewer than 5 tries have been spent.
                                        if (absDelta((finalRank << 16) - radius) > tolerance && tries < 5) {
                                            continue;
                                        }
                                    }
                                }
                                testCount++;
                                copyVector(normalA, pathRecords[moveIdx - 1]);
                                boolean found;
                                // A shot is kept only when the route result is not 1 or 2, it does
                                // not end on tile type 3, and it ends closer to altPos than the
                                // best so far. Ending on tile type 1 or 2 stops the search for
                                // this candidate.
                                if (battleResult != 2 && battleResult != 1) {
                                    int landed = normalizeIndex(tileAtPos(normalA));
                                    if (landed != 3) {
                                        int cost = pointDistanceInt(altPos, normalA);
                                        if (bestCost2 > cost) {
                                            bestCost2 = cost;
                                            moveMode = power;
                                            moveStep = 0;
                                            moveAngle = tried;
                                            bestFound = true;
                                            copyVector(bestPos, candidates[strategy]);
                                            if (landed == 1 || landed == 2) {
                                                found = true;
                                            } else {
                                                found = false;
                                            }
                                        } else {
                                            found = false;
                                        }
                                    } else {
                                        found = false;
                                    }
                                } else {
                                    found = false;
                                }
                                reachedTarget = found;
                                searchIdx++;
                                if (iterations - startIterations > 1) {
                                    break;
                                }
                                continue searchLoop;
                            }
                            break;
                        }
                        if (searchIdx <= frameSpeed && !reachedTarget)
                            continue;
                        // When no power level worked, the next candidate is tried with frameSpeed
                        // 8. After the last candidate, the shot aims straight at it with mode 8.
                        if (!bestFound) {
                            if (candidateIdx < currentOwner) {
                                findNextUnit(++candidateIdx);
                                initSearch();
                                frameSpeed = 8;
                                continue;
                            }
                            copyVector(bestPos, candidates[candidateIdx]);
                            moveMode = 8;
                        }
                        phaseStep = 3;
                        continue;
                    } else if (phaseStep == 2) {
                        // Probe a few angles per pass and keep the one with the smallest deviation
                        for (int probe = 0; probe < 5 && probeAngle <= angleHi; probe++) {  
                            copyVector(accVec, bestPos);
                            subVector(accVec, currentPos);
                            rotateVector(accVec, probeAngle);
                            addVector(accVec, currentPos);
                            if ((battleResult
                                = GameScreen.computeRoute(moveStep, moveMode, moveAngle, currentPos, accVec,
                                    false, false, false, false, false, false, 6553)) == 3)
                            {
                                bestAngle = probeAngle;
                                break;
                            }
                            copyVector(normalA, pathRecords[moveIdx - 1]);
                            subVector(normalA, currentPos);
                            copyVector(normalC, candidates[0]);
                            subVector(normalC, currentPos);
                            baseDir = atan2Degrees(normalC[0], normalC[1]);
                            int diff;
                            if ((diff =
                                absDelta((curDir = atan2Degrees(normalA[0], normalA[1]))
                                        - baseDir))
                                    < bestDiff)
                            {
                                bestAngle = probeAngle;
                                bestDiff = diff;
                            }
                            probeAngle++;
                        }
                        if (battleResult != 3 && probeAngle < angleHi) {
                            continue;
                        }
                        subVector(bestPos, currentPos);
                        rotateVector(bestPos, bestAngle);
                        addVector(bestPos, currentPos);
                        phaseStep = 3;
                        continue;
                    } else if (phaseStep == 3) {
                        // Apply a random spread based on the surface, then play and record the shot
                        GolfGameScreen.setClub(moveMode);
                        // The tile under the ball picks the spread table: tile 2 uses flag bits
                        // 12..15, column 4 and shot kind 3. Tiles 0, 3 and 6 use flag C, column 2
                        // and kind 2, plus an extra route toward a point 32 pixels lower in y. All
                        // other tiles use flag B, column 0 and kind 1.
                        int terrain = tileIndexAt(currentPos[0] >> 16, currentPos[1] >> 16);
                        int column = 0;
                        int shotBit = 1;
                        int surface;
                        if (terrain == 2) {
                            surface = cellFlags[selectedUnit] >> 12 & 0xF;
                            column = 4;
                            shotBit = 3;
                        } else if (terrain != 0 && terrain != 3 && terrain != 6) {
                            surface = getCellFlagB(selectedUnit);
                        } else {
                            surface = getCellFlagC(selectedUnit);
                            column = 2;
                            shotBit = 2;
                            int angle = moveAngle;
                            setVector(normalA, currentPos[0],
                                    currentPos[1] - 2097152, 0);
                            GameScreen.computeRoute(classifyValue(difficulty),
                                    difficulty, angle, currentPos, normalA,
                                    false, true, true, false, false, false, 6553);
                        }
                        // && binds tighter than ||, so row 6 is used after a second shot from tile
                        // 2 or after any shot whose result was 1 or 2.
                        if (terrain == 2 && stateFlags[selectedUnit][0] == 2 || stateFlags[selectedUnit][2] > 0) {
                            surface = 6;
                        }
                        // Each surface row has 6 bytes, and the pair at column and column + 1
                        // gives the minimum and maximum spread, halved. For example, surface 2
                        // with column 2 reads bytes 14 and 15. A shot kind already used once this
                        // hole drops the minimum to 0.
                        int minSpread = dataTextA[surface * 6 + column] / 2;
                        int maxSpread = dataTextA[surface * 6 + column + 1] / 2;
                        if ((stateFlags[selectedUnit][1] & shotBit) != 0) {
                            minSpread = 0;
                        }
                        // Shots from tile 2 get no random rotation; all others turn by the spread
                        // in a random direction.
                        if (terrain != 2) {
                            int spread = randomRange(minSpread, maxSpread);
                            if (randomBelow(2) != 0) {
                                spread = -spread;
                            }
                            subVector(bestPos, currentPos);
                            rotateVector(bestPos, spread);
                            addVector(bestPos, currentPos);
                        }
                        battleResult = GameScreen.computeRoute(moveStep, moveMode, moveAngle, currentPos, bestPos, hasTarget, false, false, false,
                            false, false, 6553);
                        // The origin tile is recorded before currentPos moves, so the next shot
                        // can tell that it is repeating from tile 2.
                        stateFlags[selectedUnit][0] = normalizeIndex(tileAtPos(currentPos));
                        stateFlags[selectedUnit][1] |= shotBit;
                        if (battleResult != 2 && battleResult != 1) {
                            stateFlags[selectedUnit][2] = 0;
                            // 255 << 8 binds before &, so bits 8..15 of the slot are kept and the
                            // candidate index is placed in the low bits.
                            unitSlot[selectedUnit] = candidateIdx
                                + (unitSlot[selectedUnit] & 255 << 8);
                        } else {
                            stateFlags[selectedUnit][2]++;
                        }
                        int[] landing = pathRecords[moveIdx - 1];
                        int[] record = new int[9];
                        record[0] = moveStep;
                        record[1] = moveMode;
                        record[2] = moveAngle;
                        record[3] = currentPos[0];
                        record[4] = currentPos[1];
                        record[5] = currentPos[2];
                        record[6] = bestPos[0];
                        record[7] = bestPos[1];
                        record[8] = bestPos[2];
                        actionQueue[logSize++] = record;
                        // The ball moves only on results 0 and 3; after 1 or 2 the next shot
                        // starts from the same place.
                        if (battleResult == 0 || battleResult == 3) {
                            copyVector(currentPos, landing);
                        }
                        shotTaken = true;
                        continue;
                    }
                }
                if (battleResult != 3) {
                    finished = false;
                    continue;
                }
                resetUnits();
                HitRect.seekTarget();
                finished = true;
            } else {
                resetUnits();
                finished = true;
            }
        } while (!finished);
        phase = 3;
        phaseTimer = 0;
        resetFlags();
        nextScene = 5;
    }

    public static int getTileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
            return 0;
        return heightAt(x, y);
    }

    /**
     * Positions are in 16.16, so shifting by 16 gives whole pixels; positions out of bounds read
     * as 0.
     */
    public static int tileAtPos(int[] pos) {
        if (!isInBounds(pos))
            return 0;
        else
            return tileValue(pos[0] >> 16, pos[1] >> 16);
    }

    /**
     * Tiles are 16 pixels square on a grid frameTimer wide and mapHeight2 high. For example, x 37
     * and y 20 give tile 2, 1, at index 2 + frameTimer. An id of 65535 has no shade atlas, so the
     * palette entry for the tile's index byte is returned. A negative shade also falls back to the
     * palette.
     */
    public static int tileValue(int x, int y) {
        int tx = x >> 4;
        int ty = y >> 4;

        if (x < 0 || y < 0 || tx >= frameTimer || ty >= mapHeight2)
            return 0;
        else {
            int idx = tx + ty * frameTimer;
            int id = tileIds[idx] & 0xFFFF;
            int flag = tileIndex[idx] & 0xFF;
            if (id == 65535) {
                return paletteMap[flag] & 0xFF;
            } else {
                int shade;
                if ((shade = lookupShade(x, y, idx)) < 0)
                    return paletteMap[flag] & 0xFF;
                else
                    return shade;
            }
            
        }
    }

    /**
     * Same lookup as tileValue, but a shade overrides the palette only when it is exactly 3.
     */
    public static int tileValueOrNull(int x, int y) {
        int tx = x >> 4;
        int ty = y >> 4;

        if (x < 0 || y < 0 || tx >= frameTimer || ty >= mapHeight2)
            return 0;
        else {
            int idx = tx + ty * frameTimer;
            int id = tileIds[idx] & 0xFFFF;
            int flag = tileIndex[idx] & 0xFF;
            if (id == 65535) {
                return paletteMap[flag] & 0xFF;
            } else {
                int shade;
                if ((shade = lookupShade(x, y, idx)) == 3)
                    return shade;
                else
                    return paletteMap[flag] & 0xFF;
            }
        }  
    }

    /**
     * Maps a pixel inside its tile onto a 22-by-22 grid, applies the tile's flips, then picks one
     * of 4-by-4 cells in the tile's group. Sixteen color entries per group; -1 means the position
     * falls past colorMap.
     */
    private static int lookupShade(int x, int y, int idx) {
        int tileId = tileIds[idx] & 0xFFFF;
        short group = (tileId >= tileAtlasIds.length) ? ((short[]) null)[tileId - tileAtlasIds.length] : tileAtlasIds[tileId];
        int yCopy = y;
        // Each 16-pixel span is stretched to 22 steps; for example, x 37 gives 37 * 22 / 16 = 50,
        // and 50 % 22 = 6.
        int yMod = y * 22 / 16 % 22;
        int xCopy = x;
        int xMod = x * 22 / 16 % 22;

        // Two flip bits per tile, four tiles per byte
        int flip = colBuf[idx >> 2] >> (6 - (idx & 3) * 2) & 3;
        // Bit 0 of the flip mirrors x and bit 1 mirrors y; for example, a mirrored xMod of 6
        // becomes 15. Tile 5 reads byte 1 shifted right by 4.
        if ((flip & 1) != 0) xMod = 22 - xMod - 1;
        if ((flip & 2) != 0) yMod = 22 - yMod - 1;

        int cy = yMod / tileSize;
        int cx = xMod / tileSize;

        // Cell rows and columns are clamped to 3, so pos is group * 16 + row * 4 + column.
        int pos = (group << 4) + ((cy > 3 ? 3 : cy) << 2) + (cx > 3 ? 3 : cx);
        if (pos < colorMap.length)
            return colorMap[pos];
        else
            return -1;

    }

    /**
     * Tests bit 4 (0x10) only.
     */
    static boolean isHighFlag(int flags) {
        if ((flags & 0x10) != 0)
            return true;
        else
            return false;
    }

    /**
     * Negatives give -1; otherwise only the low nibble is kept, so 0x23 gives 3.
     */
    static int normalizeIndex(int value) {
        if (value < 0)
            return -1;
        else
            return value & 0xF;
    }

    /**
     * Low nibble of the tile value at a 16.16 position; used to classify the surface under the
     * ball.
     */
    public static int tileIndexOf(int[] p) {
        return normalizeIndex(tileAtPos(p));
    }

    public static int tileIndexAt(int x, int y) {
        return normalizeIndex(tileValue(x, y));
    }
}
