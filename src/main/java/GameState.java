/*
 * A full-screen MIDP canvas that keeps almost all game data in static fields, so every method
 * reads and writes the same shared state without passing an instance around. The static
 * initializer sizes the per-mode, per-team and per-object tables and lays out the offsets of a
 * saved record. The constructor installs key mappings, sets up ScreenScaler for a 240 by 320
 * layout and enters state 0. show() makes the canvas current and then runs processTick(), which
 * handles a pending tick once per request. Small helpers split packed integers, convert to and
 * from 16.16 fixed point and scale sizes by 22/16.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Canvas so the Display can show it and paint it; the static fields below are shared by
 * every caller, so the instance kept by the constructor matters only for display and painting.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * The length of this array, not its contents, sets modeCount, activeModeCount, teamCount and
     * the size of every per-mode table and record section.
     */
    static final int[] modeIds;
    static final int modeCount;
    private static int activeModeCount;
    /**
     * modeSlotCount is modeCount + 1, so lastModeSlot comes out equal to modeCount: 4 and 3 with
     * three mode ids.
     */
    static final int modeSlotCount;
    static final int lastModeSlot;
    private static int stepLimit;
    /**
     * Computed in the static block as absValue(-27) / 3, which is 9.
     */
    static final int gridUnit;
    static final int teamCount;
    // x, y and anchor of each label
    static final int[][] labelPositions;
    /**
     * processTick does its work only while this is true, and clears it before that work, so each
     * request is handled once.
     */
    private static boolean tickPending;
    public static boolean resumeRequested;
    public static boolean menuVisible;
    static boolean inputLocked;
    static boolean screenDirty;
    public static boolean softKeysVisible;
    public static int selectedIndex;
    private static Vector eventQueue;
    static Vector messageQueue;
    static HitRect currentScreen;
    static HitRect activeDialog;
    static HitRect optionsMenu;
    static boolean cursorMoved;
    static boolean keyFired;
    static boolean actionPressed;
    static boolean paused2;
    static boolean hasBounds;
    static int lastSelection;
    private static boolean showHud;
    public static boolean showControls;
    /**
     * Both sequences hold six codes from 200 to 203 and start with 200, 203; after that, A
     * alternates 202, 201 and B alternates 201, 202.
     */
    private static int[] cheatSeqA;
    private static int[] cheatSeqB;
    private static int lastDistance;
    public static boolean scrolling;
    public static boolean isLoading;
    static int cachedLength;
    static boolean gameOver;
    public static boolean quitRequested;
    static int exitCode;
    static int gameState;
    static boolean cheatAFound;
    static boolean paused3;
    static boolean flagLoadPending;
    static boolean cheatBFound;
    static int pendingAction;
    static String messageText;
    private static boolean flagPending;
    private static int[] keyQueue;
    private static boolean queueDirty;
    private static Random random;
    private static int[] fallbackBuffer;
    static Widget[] actors;
    static int[] bounds;
    private static int[] positions;
    private static int[] motionModes;
    private static boolean[] moving;
    private static int[] startPos;
    private static int[] targetPos;
    private static int[] stepSize;
    static int stepCounter;
    static byte[][] dataTables;
    static int[] rankDeltas;
    static int[] scores;
    static byte[] soundData;
    static int[][] edgeTable;
    static byte[] saveData;
    static int[] startPos2;
    static int[] currentPos;
    static boolean initialized;
    /**
     * Fifteen rows of three numbers in three groups of five. The second and third groups are
     * equal; the first differs only in its third row, which has -1 where the other groups have -2.
     */
    static final int[][] bonusTable;
    static int levelIndex;
    static int[] historyBuffer;
    static int[][] menuLayouts;
    private static int[] teamTotals;
    static int[] teamBest;
    static int[] teamLast;
    static boolean roundStarted;
    static boolean roundEnded;
    static int pendingState;
    static boolean autoAdvance;
    public static int nextState;
    static byte[] levelData;
    static Asset levelAsset;
    private static byte[] rawBuffer;
    static short[] indexTable;
    static byte[] tileData;
    static Asset tileAsset;
    /**
     * Set in the static block from fixedDivide(655360, 65536), which are toFixed(10) and
     * toFixed(1).
     */
    private static int fixedRatio;
    static int[] teamX;
    static int[] teamY;
    static int[] teamDx;
    static int[] teamDy;
    static byte[] letterFlags;
    static int[] slotValues;
    static byte[] rowFlags;
    static byte[] columnFlags;
    static byte[] teamEnabled;
    static byte[] teamActive;
    static byte[] cellMarks;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean upPressed;
    static boolean downPressed;
    static int[] playerStates;
    static short[] playerFrames;
    static int[] playerFlags;
    static int[] sideScores;
    static int[] sideTimers;
    static byte[] sideIds;
    static int[][] sidePathsX;
    static int[][] sidePathsY;
    static byte[][] stageMaps;
    static byte[][] stageMasks;
    static short[] comboCodes;
    static short[] moveCodes;
    static final int[] directionOrder;
    static final int[] nextDirection;
    /**
     * Seven pairs whose second entry is always 256, while the first rises 232, 234, 236, 240, 244,
     * 250, 256.
     */
    private static short[] scaleSteps;
    /**
     * Each speed table has seven falling entries that all end at 91750; normalSpeeds starts at
     * 131072, which is toFixed(2).
     */
    private static int[] easySpeeds;
    private static int[] normalSpeeds;
    private static int[] hardSpeeds;
    static int[] neighborOffsets;
    private static Asset fontAsset;
    private static int[] percentages;
    static int[] totalScores;
    static int[] roundScores;
    static int[] bonusScores;
    private static int[] penaltyScores;
    private static int[] comboScores;
    static int[] winCounts;
    private static int[] lossCounts;
    static int[] drawCounts;
    static int[][] cachedRows;
    static int[] soundIds;
    static int[] backgroundColors;
    static int difficulty;
    public static boolean vibrationEnabled;
    public static byte[] recordBytes;
    static int frameCount;
    private static boolean fadingIn;
    private static boolean fadingOut;
    public static Image buttonImage;
    static int cursorMode;
    static int[] tileColors;
    static int[] teamColors;
    static int[] starX;
    static int[] starY;
    static int[] starSpeeds;
    static int[] cardX;
    static int[] cardY;
    static int[] cardTargetX;
    static int[] cardTargetY;
    static int[] cardWidth;
    static int[] cardHeight;
    static int[] cardState;
    static int[] cardTimer;
    static int[] handCards;
    static int[] handSizes;
    static int[] handScores;
    static int[] discardCards;
    static boolean isFirstRun;
    static boolean turning;
    static int bulkCount;
    /**
     * 84 entries: computeSine fills indexes 0 to 82, and index 83 copies index 82.
     */
    static int[] sinCache;
    private static int[] frameSequence;
    static boolean animating;
    static boolean animationDone;
    static byte[][] levelRows;
    static byte[] rowLengths;
    static byte[] packedLevels;
    static short[] particleX;
    static short[] particleY;
    static short[] particleLife;
    static byte[] particleType;
    static int[][] pathPoints;
    static boolean hintsEnabled;
    static boolean tutorialEnabled;
    static boolean tutorialSeen;
    static int[] scratchBuffer;
    static int[] menuItems;
    public static int[] pointsX;
    public static int[] pointsY;
    static boolean hasFocus;
    /**
     * The back buffer is created once at 264 by 352, which is 24 and 32 pixels more than the 240
     * by 320 size passed to ScreenScaler.init.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    static Image screenImage;
    static Graphics screenGraphics;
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
    static int[] extraBuf;
    /**
     * Eight pairs in which the first value falls from 30 to 10 and the second from 7 to 4.
     */
    private static int[][] spawnRates;
    static boolean needsRender;

    static {
        soundPaused = false;
        vibrating = false;
        vibrationTime = 0;
        currentSound = null;
        soundBuffer = null;
        soundStream = null;
        soundVolume = 0;
        soundLoops = 0;
        // Three ids, so modeCount and activeModeCount both start at 3; activeModeCount is the only
        // one of the two that can change later.
        int length = (modeIds = new int[]{0, 1, 2}).length;
        modeCount = length;
        activeModeCount = length;
        // The assignment inside the parentheses runs first: modeSlotCount becomes 4, then
        // lastModeSlot becomes 4 - 1 = 3.
        lastModeSlot = (modeSlotCount = length + 1) - 1;
        stepLimit = 5;
        gridUnit = absValue(-27) / 3;
        teamCount = modeCount;
        labelPositions = new int[][]{{120, 66, 17}, {120, 284, 33}, {120, 66, 17}, {120, 66, 17}, {120, 66, 17},
                {120, 284, 33}, {120, 175, 3}};
        tickPending = false;
        resumeRequested = false;
        menuVisible = false;
        inputLocked = false;
        screenDirty = false;
        softKeysVisible = false;
        // -1 is outside every array index, so it can't be mistaken for a real selection.
        selectedIndex = -1;
        eventQueue = new Vector(12);
        messageQueue = new Vector(4);
        currentScreen = null;
        activeDialog = null;
        optionsMenu = new HitRect(-1, -1, -1, -1, 14);
        cursorMoved = false;
        keyFired = false;
        actionPressed = false;
        paused2 = false;
        hasBounds = false;
        lastSelection = -1;
        showHud = true;
        showControls = true;
        cheatSeqA = new int[]{200, 203, 202, 201, 202, 201};
        cheatSeqB = new int[]{200, 203, 201, 202, 201, 202};
        lastDistance = -1;
        scrolling = false;
        isLoading = false;
        cachedLength = -1;
        gameOver = false;
        quitRequested = false;
        exitCode = -1;
        gameState = -1;
        cheatAFound = false;
        paused3 = false;
        flagLoadPending = false;
        cheatBFound = false;
        pendingAction = -1;
        messageText = "";
        flagPending = false;
        keyQueue = new int[5];
        queueDirty = false;
        random = new Random();
        fallbackBuffer = new int[]{0, 0, 73728};
        actors = new Widget[44];
        bounds = new int[44];
        positions = new int[4];
        motionModes = new int[4];
        moving = new boolean[4];
        startPos = new int[4];
        targetPos = new int[4];
        stepSize = new int[4];
        stepCounter = 0;
        dataTables = new byte[4][18];
        rankDeltas = new int[4];
        scores = new int[4];
        soundData = new byte[16];
        // Two rows of 18 * modeCount = 54 entries each.
        edgeTable = new int[2][18 * modeCount];
        saveData = new byte[4];
        startPos2 = new int[3];
        currentPos = new int[3];
        initialized = false;
        bonusTable = new int[][]{{0, -1, 2}, {10, -1, 0}, {11, -1, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2},
                {10, -1, 0}, {11, -2, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2}, {10, -1, 0}, {11, -2, 0},
                {20, -3, 0}, {25, -3, 1}};
        historyBuffer = new int[40];
        menuLayouts = new int[][]{{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
        teamTotals = new int[3];
        teamBest = new int[3];
        teamLast = new int[3];
        roundStarted = false;
        roundEnded = false;
        pendingState = -1;
        autoAdvance = true;
        nextState = -1;
        levelData = null;
        levelAsset = null;
        rawBuffer = null;
        indexTable = null;
        tileData = null;
        tileAsset = null;
        int[] tileWidths = {20, 22, 22, 22};
        fixedRatio = fixedDivide(655360, 65536);
        teamX = new int[3];
        teamY = new int[3];
        teamDx = new int[3];
        teamDy = new int[3];
        letterFlags = new byte[26];
        slotValues = new int[15];
        rowFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        columnFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Only the first two of the four team slots start enabled and active.
        teamEnabled = new byte[]{1, 1, 0, 0};
        teamActive = new byte[]{1, 1, 0, 0};
        // Twelve marks that repeat 1, 0, 0, so every third cell starting at 0 is set.
        cellMarks = new byte[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0};
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        playerStates = new int[4];
        playerFrames = new short[4];
        playerFlags = new int[4];
        sideScores = new int[2];
        sideTimers = new int[2];
        sideIds = new byte[2];
        sidePathsX = new int[2][];
        sidePathsY = new int[2][];
        stageMaps = new byte[7][];
        stageMasks = new byte[7][];
        // A five-code group that repeats three times, except that the final entry is 21845 rather
        // than 13107.
        comboCodes = new short[]{12836, 13362, 8771, 17187, 13107, 12836, 13362, 8771, 17187, 13107, 12836, 13362,
                8771, 17187, 21845};
        moveCodes = new short[]{4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467,
                4402, 8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};
        // nextDirection[i] equals directionOrder[i + 1] for i from 0 to 2, for example
        // nextDirection[0] = 1 = directionOrder[1]; the last entry, 3, appears nowhere in
        // directionOrder.
        directionOrder = new int[]{0, 1, 4, 2};
        nextDirection = new int[]{1, 4, 2, 3};
        scaleSteps = new short[]{232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};
        easySpeeds = new int[]{170393, 157286, 144179, 131072, 117964, 104857, 91750};
        normalSpeeds = new int[]{131072, 124518, 117964, 111411, 104857, 98304, 91750};
        hardSpeeds = new int[]{170393, 157286, 137625, 124518, 117964, 104857, 91750};
        int[] easyTimes = {30000, 27000, 24000, 21000, 18000, 15000, 12000};
        int[] normalTimes = {26400, 24000, 21600, 19200, 16800, 14400, 12000};
        int[] hardTimes = {33600, 30000, 26400, 22800, 19200, 15600, 12000};
        neighborOffsets = new int[]{0, -4095, -240, 240, 4095, 4369, 0, -255, 15, -3840, 4080, 4369, 0, 1, 16, 256,
                4096, 4369};
        int[] scoreThresholds = {10000, 20000, 35000, 55000, 80000, 100000, 100000, 100000, 100000, 100000};
        fontAsset = null;
        percentages = new int[]{87, 100, 100, 71, 0, 100, 80};
        int[] angleLimits = {45, 0};
        totalScores = new int[3];
        roundScores = new int[3];
        bonusScores = new int[3];
        penaltyScores = new int[3];
        comboScores = new int[3];
        winCounts = new int[3];
        lossCounts = new int[3];
        drawCounts = new int[3];
        cachedRows = new int[1000][];
        soundIds = new int[]{13, 14, 7, 8, 9, 10, 11, 12};
        backgroundColors = new int[]{9164284, 10208982, 7784188};
        difficulty = 3;
        vibrationEnabled = false;
        recordBytes = new byte[2];
        frameCount = 0;
        fadingIn = false;
        fadingOut = false;
        buttonImage = null;
        cursorMode = 0;
        tileColors = new int[]{-7944445, -7944445, -4853247, -4853247, -4000161, -4000161, -66617, -5548, -13397331,
                -13979935, -7301800, -7301800, -11627264, -11627264, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, -7944445, -7944445, -4853247, -4853247, -4000161, -4000161, -66617, -5548, -13397331,
                -13979935, -7301800, -7301800, -11627264, -11627264};
        teamColors = new int[3];
        starX = new int[24];
        starY = new int[24];
        starSpeeds = new int[32];
        cardX = new int[3];
        cardY = new int[3];
        cardTargetX = new int[3];
        cardTargetY = new int[3];
        cardWidth = new int[3];
        cardHeight = new int[3];
        cardState = new int[3];
        cardTimer = new int[3];
        handCards = new int[12];
        handSizes = new int[3];
        handScores = new int[3];
        discardCards = new int[12];
        isFirstRun = false;
        turning = false;
        bulkCount = 0;
        sinCache = new int[84];
        int sine = 0;
        // The loop stops at 82 so that index 83 can be filled from the last computed value.
        for (int index = 0; index < 83; index++) {
            sine = computeSine(index);
            sinCache[index] = sine;
        }
        // the last entry repeats the previous one
        sinCache[83] = sine;
        frameSequence = new int[]{0, 1, 2, 3, 4, 3, 5};
        animating = false;
        animationDone = false;
        levelRows = new byte[83][];
        rowLengths = new byte[83];
        packedLevels = new byte[5395];
        particleX = new short[250];
        particleY = new short[250];
        particleLife = new short[250];
        particleType = new byte[250];
        pathPoints = new int[129][2];
        int[] warmColors = {16446464, 15639808, 15439616, 15297032};
        int[] alertColors = {16720418, 16720418, 16720418, 16720418};
        int[] darkPalette = {8421504, 16615176, 4373916, 14946133, 16057867, 16577285};
        int[] lightPalette = {16777215, 16295493, 10485590, 16218274, 14446193, 16183932};
        hintsEnabled = true;
        tutorialEnabled = true;
        tutorialSeen = false;
        scratchBuffer = new int[400];
        menuItems = new int[15];
        pointsX = new int[2];
        pointsY = new int[2];
        hasFocus = false;
        backBuffer = null;
        backGraphics = null;
        // The nested call creates the image first, then takes its Graphics; image creation can
        // throw if memory runs out, and that would fail class initialization.
        backGraphics = (backBuffer = Image.createImage(264, 352)).getGraphics();
        // screenImage and screenGraphics refer to the same objects as the back buffer, so drawing
        // through either pair changes the same pixels.
        screenImage = backBuffer;
        screenGraphics = backGraphics;
        posX = new int[70];
        posY = new int[70];
        velX = new int[70];
        velY = new int[70];
        dirX = new int[70];
        dirY = new int[70];
        typeCode = new int[70];
        targetPosX = new int[70];
        targetPosY = new int[70];
        lifeTicks = new int[70];
        extraBuf = new int[20];
        spawnRates = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
        sideStats = new int[2][3];
        teamBonus = new int[3];
        sideBonus = new int[2];
        needsRender = true;
        spriteFrames = new int[32][];
        firstFrame = true;
        keyBuffer = new int[64];
        touchStartX = -1;
        touchStartY = -1;
        touchActive = false;
        boardCenterX = 175;
        boardCenterY = 174;
        // The board origin starts equal to the center at (175, 174).
        boardOriginX = boardCenterX;
        boardOriginY = boardCenterY;
        boardLines = new int[2][182];
        boardOffset = new int[]{0, 0};
        boardDirty = false;
        hoverCell = -1;
        dragging = false;
        dragCell = -1;
        textWidths = new int[17];
        textLines = new String[17];
        textDirty = true;
        titleFrames = new int[]{66, 53, 63, -1, -1, -1, -1};
        titleFramePairs = new int[][]{{66, 67}, {53, 54}, {63, 65}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        titleSpeed = 2;
        titleIndex = -1;
        trackMarks = new byte[18];
        panelLayouts = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}}};
        popupLayouts = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 18, 18}, {2, 1, 18, 9}, {1, 10, 18, 9}}};
        panelCount = 4;
        panelOffsets = new int[3];
        // Two slots per mode: 3 << 1 = 6.
        modePairs = new int[modeCount << 1];
        cellStates = new byte[48];
        routeTables = new int[][][]{new int[0][], new int[0][], new int[0][], new int[0][]};
        modeScores = new int[modeCount];
        modeData = new byte[modeCount][];
        modeLevel = 2;
        modeTimes = new int[modeCount];
        selectedMode = -1;
        gridValues = new int[25];
        gridMarks = new int[25];
        int[] iconFrames = {313, 314, 318, 319, 72, 173};
        panelIcons = new int[][]{{321, 322, 320, 325}, {321, 322, 320, 325}, {321, 322, 320, 325}};
        popupIcons = new int[][]{{321, 322, 320, 323}, {321, 322, 320, 323}, {320, 323, 324}};
        iconsVisible = true;
        iconAlpha = 80;
        blinkOn = false;
        shakeOn = false;
        flashOn = false;
        flashCell = -1;
        cornerValues = new int[4];
        comboCount = 0;
        comboActive = false;
        comboHistory = new int[8];
        sideEnabled = new int[]{1, 1};
        modeStats = new int[modeCount][3];
        ringValues = new int[9];
        gradientColors = new int[]{68, 2228278, 4456495, 6684706, 8912922, 11141142, 15073298, 16711686};
        recordIndex = -1;
        // section sizes and offsets, all scaled by the mode count
        modeStatSize = modeCount * 3;
        // With modeCount 3: modeStatSize 9, recordBase 109, recordVersionOffset 110,
        // modeScoreOffset 114 (four bytes after the version offset). Each later section begins
        // where the one before it ends.
        modeScoreOffset = (recordVersionOffset = (recordBase = 100 + modeStatSize) + 1) + 4;
        modeScoreSize = 4 * modeCount;
        // Worked through: scores 114 to 125, times 126 to 137, levels 138 to 149, stats 150 to 185
        // (36 bytes, four bytes for each of the three stats per mode).
        modeTimeOffset = modeScoreOffset + modeScoreSize;
        modeTimeSize = 4 * modeCount;
        modeLevelOffset = modeTimeOffset + modeTimeSize;
        modeLevelSize = 4 * modeCount;
        modeStatOffset = modeLevelOffset + modeLevelSize;
        modeStatBytes = 4 * modeCount * 3;
        // gridOffset 186, flagsOffset 222 (36 bytes later), boardRecordOffset 224, trackOffset 588
        // (364 bytes later).
        trackOffset = (boardRecordOffset = (flagsOffset = (gridOffset = modeStatOffset + modeStatBytes) + 36) + 2)
                + 364;
        trackSize = 36 * modeCount;
        // trackSize is 108, so settingsOffset is 696 and recordSize 697; adding a mode id moves
        // every offset from modeScoreOffset onward.
        recordSize = (settingsOffset = trackOffset + trackSize) + 1;
        recordStore = null;
        scalingEnabled = false;
    }

    /**
     * Tests the top four bits of playerFlags[value]; value is an index, so anything outside 0 to 3
     * throws ArrayIndexOutOfBoundsException.
     */
    static boolean isFlagged(int value) {
        if ((playerFlags[value] & 0xf0000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The other half of the split used by isFlagged: the low 28 bits, with the four flag bits
     * masked away, so the result is never negative.
     */
    static int getValueBits(int value) {
        return playerFlags[value] & 0xfffffff;
    }

    /**
     * An arithmetic shift keeps the sign, so for a 16.16 value this is the integer part rounded
     * toward negative infinity: -1 gives -1, not 0.
     */
    static int highWord(int value) {
        return value >> 16;
    }

    /**
     * Converts an integer to 16.16 fixed point; results are correct only for inputs from -32768 to
     * 32767, since higher bits shift out.
     */
    static int toFixed(int value) {
        return value << 16;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so it comes back unchanged and negative.
     */
    static int absValue(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    /**
     * On a tie it returns a.
     */
    static int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }

    private static int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    /**
     * Together with nibble1 to nibble3 this splits the low 16 bits into four 4-bit fields: for
     * 0x1234, nibble3 gives 1, nibble2 gives 2, nibble1 gives 3 and lowNibble gives 4.
     */
    static int lowNibble(int value) {
        return value & 0xf;
    }

    static int nibble1(int value) {
        return value >> 4 & 0xf;
    }

    static int nibble2(int value) {
        return value >> 8 & 0xf;
    }

    static int nibble3(int value) {
        return value >> 12 & 0xf;
    }

    static int quarterExtraWidth() {
        // The shift rounds toward negative infinity, so an extraWidth of -3 gives -1.
        return extraWidth >> 2;
    }

    static int totalWidth() {
        // 240 is the logical width given to ScreenScaler.init; the result widens it by extraWidth.
        return 240 + extraWidth;
    }

    /**
     * Scales by 22/16.
     */
    public static final int scaleUpA(int value) {
        // Multiplies before dividing so small values keep precision: 16 gives 22, and 10 gives 220
        // / 16 = 13. The product overflows above about 97 million.
        return value * 22 / 16;
    }

    /**
     * Scales by 22/16.
     */
    public static final int scaleUpB(int value) {
        return value * 22 / 16;
    }

    /**
     * Scales by 16/22.
     */
    public static final int scaleDownA(int value) {
        // The shift multiplies by 16 before the division: 22 gives 16, 10 gives 7. A round trip
        // loses precision, since 10 scales up to 13 and back down to 9.
        return (value << 4) / 22;
    }

    /**
     * Scales by 16/22.
     */
    public static final int scaleDownB(int value) {
        return (value << 4) / 22;
    }

    /**
     * Scales a fixed-point value by 22/16 and drops the fraction.
     */
    public static final int scaleUpShiftA(int value) {
        // The input is 16.16 fixed point and the result a plain integer; value * 22 overflows once
        // the integer part is above 1489.
        return value * 22 / 16 >> 16;
    }

    /**
     * Scales a fixed-point value by 22/16 and drops the fraction.
     */
    public static final int scaleUpShiftB(int value) {
        return value * 22 / 16 >> 16;
    }

    static int times22(int val) {
        return val * 22;
    }

    static void setColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    static int halfPlus20(int value) {
        // Halves with an arithmetic shift, then adds 20: 100 gives 70, and -3 gives -2 + 20 = 18.
        return (value >> 1) + 20;
    }

    GameState(Object midletObject, Object displayObject) {
        super();
        instance = this;
        // Keeps this canvas in a static field so static code can reach it, and marks it painted
        // before the first frame.
        runState = -1;
        painted = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        enterFullScreen();
        keyCharMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        // The keys -1 to -5 map to 1 to 5, the same values keyCodeMap gives to '2', '8', '4', '6'
        // and '5', so either set of keys produces the same internal codes.
        keyCharMap.put(new Integer(-5), new Integer(5));
        keyCharMap.put(new Integer(-1), new Integer(1));
        keyCharMap.put(new Integer(-2), new Integer(2));
        keyCharMap.put(new Integer(-3), new Integer(3));
        keyCharMap.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        // Both times start at the same instant, so the first time difference measured from them
        // starts at zero.
        lastFrameTime = lastPaintTime;
        // Reads the MIDlet-Version attribute from the application descriptor or manifest; it can
        // be null when that attribute is absent.
        versionText = ((MIDlet) GloftLG09.instance).getAppProperty("MIDlet-Version");
        Options.setEnabled(false);
        // Sets up scaling against a 240 by 320 logical screen before any state is entered.
        ScreenScaler.init(GloftLG09.instance, this, 240, 320);
        // Enters state 0 first, then reads scalingEnabled back from ScreenScaler after the state
        // change has run.
        changeState(0);
        scalingEnabled = ScreenScaler.isEnabled();
    }

    public final void show() {
        Display.getDisplay(GloftLG09.instance).setCurrent(this);
        // Runs immediately after setCurrent, so a tick requested before the canvas was shown is
        // handled at once.
        processTick();
    }

    public static void processTick() {
        if (tickPending) {
            // Yields to other threads before the flag is cleared and the tick is handled.
            Thread.yield();
            // Cleared before the work is done, so the same request can't be handled twice.
            tickPending = false;
            int i = 0;
            cursorX2 = 0;
            // Cursor and key state are reset on every handled tick, whatever the state.
            clearKeys();
            switch (gameState) {
                case 4:
                    // pendingSelect is always set in state 4, but exitToMenu runs only when
                    // isInputAllowed() returns true.
                    pendingSelect = true;
                    if (isInputAllowed()) {
                        exitToMenu();
                    }
                    break;
                case 11:
                // States 11, 15 and 16 always set playing; in any state not listed here, playing
                // keeps its value.
                case 15:
                case 16:
                    playing = true;
                    break;
                case 12:
                    // In state 12, playing depends on exitCode: 24 gives false and 25 gives true.
                    playing = exitCode >= 25;
                    break;
                default:
                    break;
            }
            // focusBits goes back to -1 and resetFlags runs after every handled tick, whatever the
            // state.
            focusBits = -1;
            resetFlags();
        }
    }
}
