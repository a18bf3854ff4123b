/*
 * A full-screen MIDP canvas that keeps almost all game data in static fields, so every method
 * reads and writes the same shared state without passing an instance around. The static
 * initializer sizes the per-mode, per-team and per-object tables and lays out the offsets of a
 * saved record. The constructor installs key mappings, sets up ScreenScaler for a 240 by 320
 * layout and enters state 0. show() makes the canvas current and then runs processTick(), which
 * handles a pending tick once per request. Small helpers split packed integers, convert to and
 * from 16.16 fixed point and scale sizes by 22/16.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
    static final int modeCount;
    private static int activeModeCount;
    private static int stepLimit;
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
    static HitRect currentScreen;
    static HitRect optionsMenu;
    static boolean hasBounds;
    private static boolean showHud;
    public static boolean showControls;
    /**
     * Both sequences hold six codes from 200 to 203 and start with 200, 203; after that, A
     * alternates 202, 201 and B alternates 201, 202.
     */
    private static int[] cheatSeqA;
    private static int[] cheatSeqB;
    public static boolean scrolling;
    public static boolean isLoading;
    static boolean gameOver;
    public static boolean quitRequested;
    static boolean cheatAFound;
    static boolean paused3;
    static boolean flagLoadPending;
    static boolean cheatBFound;
    static int pendingAction;
    static String messageText;
    private static boolean flagPending;
    private static Random random;
    /**
     * Fixed surface normal that replaces terrain sampling whenever `ObstacleCalc` is set.
     */
    private static int[] fallbackBuffer;
    static Widget[] actors;
    private static int[] positions;
    private static int[] motionModes;
    private static boolean[] moving;
    private static int[] startPos;
    private static int[] stepSize;
    static int stepCounter;
    static byte[][] dataTables;
    static int[] rankDeltas;
    static int[] scores;
    static byte[] soundData;
    static int[][] edgeTable;
    static byte[] saveData;
    static int[] startPos2;
    static boolean initialized;
    static boolean roundStarted;
    static boolean roundEnded;
    static int pendingState;
    static boolean autoAdvance;
    public static int nextState;
    static byte[] levelData;
    private static byte[] rawBuffer;
    static short[] indexTable;
    static byte[] tileData;
    /**
     * Set in the static block from fixedDiv(655360, 65536), which are toFixed(10) and
     * toFixed(1).
     */
    private static int fixedRatio;
    static short[] moveCodes;
    /**
     * Each speed table has seven falling entries that all end at 91750; normalSpeeds starts at
     * 131072, which is toFixed(2).
     */
    private static int[] easySpeeds;
    private static int[] normalSpeeds;
    private static int[] hardSpeeds;
    static int[] neighborOffsets;
    static int[] soundIds;
    static int[] backgroundColors;
    static int difficulty;
    public static boolean vibrationEnabled;
    static int frameCount;
    private static boolean fadingIn;
    private static boolean fadingOut;
    public static Image buttonImage;
    static int[] tileColors;
    static int[] starX;
    static int[] starY;
    static int[] starSpeeds;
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
     * 84 entries: timeForLevel fills indexes 0 to 82, and index 83 copies index 82.
     */
    static int[] sinCache;
    static int[] frameSequence;
    static boolean animating;
    static boolean animationDone;
    static short[] particleX;
    static short[] particleY;
    static short[] particleLife;
    static byte[] particleType;
    static int[][] pathPoints;
    static boolean hintsEnabled;
    static boolean tutorialEnabled;
    static boolean tutorialSeen;
    static int[] scratchBuffer;
    public static int[] pointsX;
    public static int[] pointsY;
    static boolean hasFocus;
    static Graphics backGraphics;
    /**
     * Off-screen image painted in gameState 16; drawLoading and drawPopup draw into it through
     * backGraphics only while backBufferDirty is set.
     */
    static Image backBuffer;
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
    static boolean needsRender;
    // Save record: section sizes and offsets (set in the static block below), the record buffer
    // and the saved values that no other piece holds.
    static int modeStatSize;
    static int modeScoreSize;
    static int modeTimeSize;
    static int modeLevelSize;
    static int modeStatBytes;
    static int trackSize;
    static int recordBase;
    static int recordVersionOffset;
    static int modeScoreOffset;
    static int modeTimeOffset;
    static int modeLevelOffset;
    static int modeStatOffset;
    static int gridOffset;
    static int flagsOffset;
    static int boardRecordOffset;
    static int trackOffset;
    static int settingsOffset;
    static int recordSize;
    static byte[] recordStore;
    static int[] modeScores;
    static int[] modeTimes;
    static int[] modeLevels;
    static int[][] modeStats;
    static int[] gradientColors;
    static byte controlScheme;
    static short coins;
    static int scoreB;
    static int timer;
    // Hole intro panel drawn by GameRenderer.setupScroll, updateScroll and paintScroll.
    static boolean scrollActive;
    static boolean scrollPending;
    static boolean pendingReset;
    static boolean showingInfo;
    static int panelX;
    static int panelY;
    static int panelH;
    static int barX;
    static int barY;
    static int barTargetX;
    static int infoIndex;
    static int iconX;
    static int iconY;
    static int stepCount;
    static int stepSpacing;
    static int totalBonus;

    static boolean soundPaused;
    static boolean vibrating;
    static int vibrationTime;
    static Object currentSound;
    static byte[] soundBuffer;
    static InputStream soundStream;
    static int soundVolume;
    static int soundLoops;
    static boolean firstFrame;
    static int touchStartX;
    static int touchStartY;
    static int boardCenterX;
    static int boardCenterY;
    static int boardOriginX;
    static int boardOriginY;
    static int[] boardOffset;
    static boolean boardDirty;
    static int hoverCell;
    static int dragCell;
    static int[] textWidths;
    static boolean textDirty;
    static int titleSpeed;
    static int titleIndex;
    static int panelCount;
    static int[][][] routeTables;
    static byte[][] modeData;
    static int modeLevel;
    static int selectedMode;
    static int[][] panelIcons;
    static int[][] popupIcons;
    static boolean iconsVisible;
    static int iconAlpha;
    static boolean blinkOn;
    static boolean shakeOn;
    static boolean flashOn;
    static int flashCell;
    static int comboCount;
    static boolean comboActive;
    static int recordIndex;
    static boolean scalingEnabled;
    static int extraWidth;
    static boolean painted;
    static boolean playing;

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
        int length = (groupBase = new int[]{0, 1, 2}).length;
        modeCount = length;
        activeModeCount = length;
        // The assignment inside the parentheses runs first: stageCount becomes 4, then
        // MAX_SCREEN becomes 4 - 1 = 3.
        MAX_SCREEN = (stageCount = length + 1) - 1;
        stepLimit = 5;
        slotBitCount = absValue(-27) / 3;
        limitValue = modeCount;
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
        buttons = new Vector(12);
        menuButtons = new Vector(4);
        currentScreen = null;
        activeDialog = null;
        optionsMenu = new HitRect(-1, -1, -1, -1, 14);
        pointerDown = false;
        pointerDragging = false;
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
        actorFlags = new int[44];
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
        colorTable = new int[][]{{0, -1, 2}, {10, -1, 0}, {11, -1, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2},
                {10, -1, 0}, {11, -2, 0}, {20, -3, 0}, {25, -3, 1}, {0, -1, 2}, {10, -1, 0}, {11, -2, 0},
                {20, -3, 0}, {25, -3, 1}};
        pieceRows = new int[40];
        levelTable2 = new int[][]{{0, 2, 6, 0, 0}, {1, 3, 0, 40}, {1, 1, 0, 2, 0}, {3, 16, 16, 16, 0}};
        tmpPath = new int[3];
        workVec = new int[3];
        forceVec = new int[3];
        roundStarted = false;
        roundEnded = false;
        pendingState = -1;
        autoAdvance = true;
        nextState = -1;
        levelData = null;
        rawBuffer = null;
        indexTable = null;
        tileData = null;
        int[] tileWidths = {20, 22, 22, 22};
        fixedRatio = fixedDiv(655360, 65536);
        normalA = new int[3];
        normalB = new int[3];
        normalC = new int[3];
        accVec = new int[3];
        achievements = new byte[26];
        progress = new int[15];
        ownedItems = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        equippedItems = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Only the first two of the four team slots start enabled and active.
        bufferC = new byte[]{1, 1, 0, 0};
        bonusFlags = new byte[]{1, 1, 0, 0};
        // Twelve marks that repeat 1, 0, 0, so every third cell starting at 0 is set.
        bonusFlags2 = new byte[]{1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0};
        cancelHeld = false;
        helpHeld = false;
        fullscreen = false;
        hintsOn = false;
        playerTypes = new int[4];
        cellFlags = new short[4];
        sceneStates = new int[4];
        tileFlags2 = new int[2];
        unitOrigin = new int[2];
        unitFlags = new byte[2];
        unitTypes = new int[2];
        dataBuffer = new byte[2];
        frameTable = new int[2][];
        cellScores = new int[2][];
        cardTable = new byte[7][];
        frameBytes = new byte[7][];
        // A five-code group that repeats three times, except that the final entry is 21845 rather
        // than 13107.
        levelTable3 = new short[]{12836, 13362, 8771, 17187, 13107, 12836, 13362, 8771, 17187, 13107, 12836, 13362,
                8771, 17187, 21845};
        moveCodes = new short[]{4625, 4610, 4384, 4369, 4130, 289, 4114, 8704, 528, 8993, 8707, 8497, 8722, 8467,
                4402, 8483, 13073, 4896, 13345, 13075, 12609, 13090, 12836, 8771, 12852, 17426, 5169};
        // blockedFlagsB[i] equals blockedFlagsA[i + 1] for i from 0 to 2, for example
        // blockedFlagsB[0] = 1 = blockedFlagsA[1]; the last entry, 3, appears nowhere in
        // blockedFlagsA.
        blockedFlagsA = new int[]{0, 1, 4, 2};
        blockedFlagsB = new int[]{1, 4, 2, 3};
        sinTable = new short[]{232, 256, 234, 256, 236, 256, 240, 256, 244, 256, 250, 256, 256, 256};
        easySpeeds = new int[]{170393, 157286, 144179, 131072, 117964, 104857, 91750};
        normalSpeeds = new int[]{131072, 124518, 117964, 111411, 104857, 98304, 91750};
        hardSpeeds = new int[]{170393, 157286, 137625, 124518, 117964, 104857, 91750};
        int[] easyTimes = {30000, 27000, 24000, 21000, 18000, 15000, 12000};
        int[] normalTimes = {26400, 24000, 21600, 19200, 16800, 14400, 12000};
        int[] hardTimes = {33600, 30000, 26400, 22800, 19200, 15600, 12000};
        neighborOffsets = new int[]{0, -4095, -240, 240, 4095, 4369, 0, -255, 15, -3840, 4080, 4369, 0, 1, 16, 256,
                4096, 4369};
        int[] scoreThresholds = {10000, 20000, 35000, 55000, 80000, 100000, 100000, 100000, 100000, 100000};
        percentTable = new int[]{87, 100, 100, 71, 0, 100, 80};
        int[] angleLimits = {45, 0};
        carPos = new int[3];
        carVel = new int[3];
        carState = new int[3];
        contactForce = new int[3];
        tempForce = new int[3];
        carAccel = new int[3];
        tempVec = new int[3];
        slideOffset = new int[3];
        pathRecords = new int[1000][];
        soundIds = new int[]{13, 14, 7, 8, 9, 10, 11, 12};
        backgroundColors = new int[]{9164284, 10208982, 7784188};
        difficulty = 3;
        vibrationEnabled = false;
        frameCount = 0;
        fadingIn = false;
        fadingOut = false;
        buttonImage = null;
        cursorMode = 0;
        tileColors = new int[]{-7944445, -7944445, -4853247, -4853247, -4000161, -4000161, -66617, -5548, -13397331,
                -13979935, -7301800, -7301800, -11627264, -11627264, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, -7944445, -7944445, -4853247, -4853247, -4000161, -4000161, -66617, -5548, -13397331,
                -13979935, -7301800, -7301800, -11627264, -11627264};
        screenPos = new int[3];
        starX = new int[24];
        starY = new int[24];
        starSpeeds = new int[32];
        bestPos = new int[3];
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
            sine = timeForLevel(index);
            sinCache[index] = sine;
        }
        // the last entry repeats the previous one
        sinCache[83] = sine;
        frameSequence = new int[]{0, 1, 2, 3, 4, 3, 5};
        animating = false;
        animationDone = false;
        history = new byte[83][];
        historyLen = new byte[83];
        mapData = new byte[5395];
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
        entryFlags = new int[15];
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
        speedTable = new int[][]{{30, 7}, {25, 6}, {25, 6}, {25, 6}, {20, 5}, {15, 5}, {15, 5}, {10, 4}};
        stateFlags = new int[2][3];
        unitSlot = new int[3];
        slotUsed = new int[]{1, 1};
        isAutoPlay = true;
        actionQueue = new int[32][];
        firstFrame = true;
        contactLog = new int[64];
        touchStartX = -1;
        touchStartY = -1;
        pressing = false;
        boardCenterX = 175;
        boardCenterY = 174;
        // The board origin starts equal to the center at (175, 174).
        boardOriginX = boardCenterX;
        boardOriginY = boardCenterY;
        saveSlots = new int[2][182];
        boardOffset = new int[]{0, 0};
        boardDirty = false;
        hoverCell = -1;
        dragging = false;
        dragCell = -1;
        textWidths = new int[17];
        textLines = new String[17];
        textDirty = true;
        menuState = new int[]{66, 53, 63, -1, -1, -1, -1};
        titleFramePairs = new int[][]{{66, 67}, {53, 54}, {63, 65}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        titleSpeed = 2;
        titleIndex = -1;
        slotBytes = new byte[18];
        // Quick play picks its three holes from three different courses.
        slotTypes = new int[3];
        stageTableA = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}}};
        stageTableB = new int[][][]{{{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 9, 9}, {0, 10, 18, 9}, {0, 1, 18, 18}, {2, 1, 18, 9}},
                {{0, 1, 18, 18}, {2, 1, 18, 9}, {1, 10, 18, 9}}};
        panelCount = 4;
        rowMap = new int[3];
        // Two slots per mode: 3 << 1 = 6.
        cellBits = new int[modeCount << 1];
        clearedFlags = new byte[48];
        routeTables = new int[][][]{new int[0][], new int[0][], new int[0][], new int[0][]};
        modeScores = new int[modeCount];
        modeData = new byte[modeCount][];
        modeLevel = 2;
        modeTimes = new int[modeCount];
        modeLevels = new int[modeCount];
        selectedMode = -1;
        gridValues = new int[25];
        selectionStack = new int[25];
        int[] iconFrames = {313, 314, 318, 319, 72, 173};
        panelIcons = new int[][]{{321, 322, 320, 325}, {321, 322, 320, 325}, {321, 322, 320, 325}};
        popupIcons = new int[][]{{321, 322, 320, 323}, {321, 322, 320, 323}, {320, 323, 324}};
        iconsVisible = true;
        iconAlpha = 80;
        blinkOn = false;
        shakeOn = false;
        flashOn = false;
        flashCell = -1;
        order = new int[4];
        comboCount = 0;
        comboActive = false;
        savedState = new int[8];
        allowFlags = new int[2];
        modeStats = new int[modeCount][3];
        stats = new int[9];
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
     * Tests the top four bits of sceneStates[value]; value is an index, so anything outside 0 to 3
     * throws ArrayIndexOutOfBoundsException.
     */
    static boolean isFinished(int value) {
        if ((sceneStates[value] & 0xf0000000) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The other half of the split used by isFinished: the low 28 bits, with the four flag bits
     * masked away, so the result is never negative.
     */
    static int playerStatus(int value) {
        return sceneStates[value] & 0xfffffff;
    }

    /**
     * Sets the low 28 bits that playerStatus reads (0 human, 4 not playing, others a computer
     * golfer) and keeps the four flag bits. The player's name (getStageName) is the text of its
     * golfer: the chosen one for the human, golfer number status for the computer.
     */
    static void setPlayerStatus(int value, int status) {
        sceneStates[value] = sceneStates[value] & 0xf0000000 | status;
        playerTypes[value] = status == 0 ? 21 + chosenIndex : 20 + status;
    }

    /**
     * An arithmetic shift keeps the sign, so for a 16.16 value this is the integer part rounded
     * toward negative infinity: -1 gives -1, not 0.
     */
    static int toPixels(int value) {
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
    public static final int projectX(int value) {
        // Multiplies before dividing so small values keep precision: 16 gives 22, and 10 gives 220
        // / 16 = 13. The product overflows above about 97 million.
        return value * 22 / 16;
    }

    /**
     * Scales by 22/16.
     */
    public static final int projectY(int value) {
        return value * 22 / 16;
    }

    /**
     * Scales by 16/22.
     */
    public static final int screenToMapX(int value) {
        // The shift multiplies by 16 before the division: 22 gives 16, 10 gives 7. A round trip
        // loses precision, since 10 scales up to 13 and back down to 9.
        return (value << 4) / 22;
    }

    /**
     * Scales by 16/22.
     */
    public static final int screenToMapY(int value) {
        return (value << 4) / 22;
    }

    /**
     * Scales a fixed-point value by 22/16 and drops the fraction.
     */
    public static final int toScreenX(int value) {
        // The input is 16.16 fixed point and the result a plain integer; value * 22 overflows once
        // the integer part is above 1489.
        return value * 22 / 16 >> 16;
    }

    /**
     * Scales a fixed-point value by 22/16 and drops the fraction.
     */
    public static final int toScreenY(int value) {
        return value * 22 / 16 >> 16;
    }

    static int tileToScreen(int val) {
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

/*
 * Keeps the static state behind a touch-driven game screen: pointer tracking, on-screen hit
 * buttons, a club selector that is swiped vertically, camera scrolling toward a target, queued
 * events and a small blink timer. Pointer callbacks record the press, drag or release and call
 * handleTouch, which resolves the point against the button list and then the menu list. Per-frame
 * code then reads the resulting flags: updateMenu enables buttons for the current state,
 * handleClubInput turns drags into club changes, and drawSelection and drawHud paint the selector.
 * setState and eventDelay suppress touch briefly after an event, and changeState swaps panel
 * resources and clears buttons when a state is entered.
 */
/**
 * Nearly everything is static, so the state is shared by the whole program; an instance is needed
 * only to receive the Canvas pointer callbacks.
 */
    static boolean optionFlag;
    public static boolean controlsAdded;         // game buttons are in place, no more are added
    public static boolean dialogButtonsLocked;
    /**
     * Only set and cleared here: setState sets it to 6 and resetSelection and clearMenuState
     * set it to 0.
     */
    public static int eventDelay;                // touch input is ignored while this is above 0
    /**
     * Game and dialog hit rectangles, types 1-4, 9-12 and the confirm/cancel types 100 and 101;
     * handleTouch scans these before menuButtons.
     */
    static Vector buttons;
    static int touchY;                           // last pointer y (0..320)
    /**
     * Y of the latest press, or of the last club step during a swipe; swipe distances are measured
     * from here.
     */
    private static int pressStartY;
    /**
     * Either this flag or pointerDragging makes updateFrame test the touch strips; subMode 68 also
     * advances on a pointer move that lands on no rect.
     */
    static boolean pointerDown;
    static boolean pointerDragging;
    static int selection;
    /**
     * Distance from the previous updateCamera step; an unchanged distance ends scrolling, so a
     * camera that has stopped moving does not keep scrolling.
     */
    private static int lastDistance;
    /**
     * Camera target in the same 16.16 fixed-point units as cameraPos, since both are subtracted
     * from it and shifted right by 16.
     */
    public static int targetX;
    public static int targetY;
    static boolean swiping;
    static TextRenderer buttonFrameB;
    static TextRenderer buttonFrameA;
    static TextRenderer buttonFrameC;
    static TextRenderer buttonFrameD;
    static TextRenderer fontText;
    static TextRenderer overlayRenderer;
    public static String titleText;
    private static int blinkTimer;
    private static int blinkState;
    static TextRenderer[] sprites;
    static boolean settingFlag;
    static int[] pathData;
    static int gameMode;
    static int club;
    static int auxValue;
    static int extraValue;
    static int spareValue;
    static int reserveValue;
    static int altMode;
    static int playMode;
    static int mapWidth;                         // in 16 pixel tiles
    static int mapHeight;                        // in 16 pixel tiles
    static byte[] levelBytes;
    static short[] levelShorts;
    static int state;
    static int subState;
    static int phase;
    public static int buttonWidth;
    public static int buttonHeight;
    static boolean aimDirty;
    static int aimAngle;
    static int baseAngle;
    static int aimTurn;
    static int aimVelocity;
    static int aimOffset;
    static int aimZoom;
    static int aimFrames;
    static int aimCos;
    static int aimSin;
    static int startAngle;
    static boolean aimChanged;
    static boolean aimKeysHeld;
    static boolean cameraPanning;
    static boolean dragActive;
    static boolean scrollLocked;
    static int[] point = new int[3];
    static int[] projected = new int[3];
    static int[] forward = new int[3];
    static int[] side = new int[3];
    static int[] viewTarget = new int[3];
    static int[] viewEye = new int[3];
    static int[] viewMatrix = new int[12];
    static int[] cameraLook = new int[3];
    static int[] cameraEye = new int[3];
    // Landscape view built by SceneRenderer.renderFrame: view direction, the two edge rays, the
    // eye offset behind the ball, the eye position and two scratch vectors, all 16.16.
    static int[] viewDir = new int[3];
    static int[] axisX = new int[3];
    static int[] axisZ = new int[3];
    static int[] eyeOffset = new int[3];
    static int[] origin = new int[3];
    static int[] tmpVecA = new int[3];
    static int[] tmpVecB = new int[3];
    static boolean skipNextFrame;
    static int maxType;
    static boolean adVisible;
    static boolean dialogOpen;
    static PlaybackCursor dialogCursor;
    // Aim arc (Renderer.update) and banner text (Renderer.showMessage, setPopup, drawDialog).
    static int screenId;
    static int bandWidth;
    static int peakIndex;
    static boolean cameraSettled;
    static boolean flagC;
    static int particleDelay;
    static int msgLen;
    static int[] msgIds = new int[1];
    static int popupOrder;
    static int[] cameraMatrix = new int[12];
    static int ballScreenX;
    static int ballScreenY;
    static int flagSize;
    static int markerX;
    static int rightMargin;
    static int tileOffsetX;
    static int tileOffsetY;
    static Graphics targetGraphics;
    static Image terrainCache;
    static boolean backgroundReady;
    static boolean hudDrawn;
    static boolean viewReady;
    static int forcedRedraws;
    static int gaugeSpeed;
    static int gaugePhase;
    static int shotAccuracy;
    static int delayTimer;
    static int pauseCounter;
    static int swingPhase;
    static int lastShotKind;
    static int lie;
    static int overshootLevel;
    static boolean spinEnabled;
    static int spinSide;
    static int spinTop;
    static boolean boostActive;
    static boolean bonusAvailable;
    static boolean bonusHole;
    static boolean skipToResults;
    static boolean frozen;
    static boolean debugMenu;
    static boolean keyAction;
    static int inputDelay;
    static int helpPage;
    static int dialogY;
    static int blinkCounter;
    static int[][] cachedPath;
    static int[] bounceNormal = new int[3];
    static int[] bounceDir = new int[3];
    static int[] windSteps = new int[10];
    static Widget effect;
    static int[] effectPos = new int[3];
    static int[] effectVel = new int[3];
    static int fireFrame;
    static int fireBase;
    static int fireHeightLimit;
    static boolean overRough;
    /**
     * Camera position in 16.16 fixed point; updateCamera clamps it to the map size minus a 174 by
     * 232 pixel view.
     */
    static int[] cameraPos;
    static int[] boundsX;
    static int[] boundsY;
    static boolean lastState;
    static boolean forcedTurn;
    static int gaugeTimer;
    static boolean gameOverFlag;
    static boolean finishFlag;
    static int formationMode;
    static int fadeColor;
    private static Display display;
    private static int initCounter;

    /**
     * Runs its setup only once, guarded by paused, and only when gameState is 4 or more and
     * not 13; pending events and music are stopped on every call, even when it returns early.
     */
    public static void init() {
        resetSelection();
        MusicPlayer.stopTrack();
        if (gameState < 4) return;
        if (gameState == 13) return;

        if (!paused) {
            paused = true;
            MusicPlayer.stopTrack();

            initCounter = 0;

            clearKeys();

            fadeColor = -1;

            initDelay = 10;
            switch (gameState) {
                case 11:
                    // The second test runs after the first, so slot 7 with formationMode 4 ends at
                    // hintLevel 0 even though the first test set it to 1.
                    if (subMode == 7 || subMode == 8) hintLevel = 1;
                    if (subMode == 7 && formationMode == 4 || subMode == 57) hintLevel = 0;
                    break;
                default:
                    break;
            }

            Thread.yield();
            fadeColor = 16777215;
        }
    }

    public static void stopAll() {
        MusicPlayer.stopTrack();
        GameRenderer.persistState(true);
    }

    protected final void pointerPressed(int x, int y) {
        // Dialogue sees every pointer event before the flags change, so it reads the flag values
        // left by the previous event.
        Dialogue.onPress(x, y);
        actionPressed = false;
        pressing = true;
        pointerDown = true;
        pointerDragging = false;
        paused2 = true;
        // Starting point for the swipe distance that handleClubInput and drawSelection measure.
        pressStartY = y;
        handleTouch(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        Dialogue.onDrag(x, y);
        pointerDragging = true;
        pointerDown = false;
        actionPressed = false;
        handleTouch(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        Dialogue.onRelease(x, y);
        pointerDragging = false;
        pointerDown = false;
        actionPressed = true;
        handleTouch(x, y);
    }

    private static void handleTouch(int x, int y) {
        // While an event delay runs, the touch is dropped and every hit flag is cleared, so
        // nothing reacts to it.
        if (eventDelay > 0) { clearTouch(); return; }
        // A point outside the 240 by 320 area returns without clearing the previous hit results. x
        // is stored before y is checked, so a point with a bad y still updates touchX.
        if (x < 0 || x > 240) return;
        touchX = x;
        if (y < 0 || y > 320) return;
        touchY = y;

        activeDialog = null;
        fireHeld2 = false;
        cancelPressed = false;
        audio = null;

        // Buttons are checked from the most recently added one down
        for (int z = buttons.size() - 1; z >= 0; z--) {
            HitRect b = (HitRect) buttons.elementAt(z);
            if (!b.enabled || !b.contains(x, y)) continue;
            if (b.type == 100) { cancelPressed = true; selection = 100; }
            else if (b.type == 101) { fireHeld2 = true; selection = 101; }
            else activeDialog = b;
            return;
        }
        audio = null;
        for (int z = menuButtons.size() - 1; z >= 0; z--) {
            HitRect b = (HitRect) menuButtons.elementAt(z);
            if (b.enabled && b.contains(x, y)) { audio = b; return; }
        }
    }

    static void clearTouch() {
        touchY = -1;
        touchX = -1;
        activeDialog = null;
        actionPressed = false;
        pointerDown = false;
        pointerDragging = false;
        fireHeld2 = false;
        cancelPressed = false;
    }

    static void updateBounds() {
        // Spans the first to the last entries, so both arrays must be non-empty and sorted
        // ascending for a positive width and height.
        optionsMenu.x = boundsX[0];
        optionsMenu.y = boundsY[0];
        optionsMenu.width = boundsX[boundsX.length - 1] - boundsX[0];
        optionsMenu.height = boundsY[boundsY.length - 1] - boundsY[0];
    }

    static void updateMenu() {
        // Default each run, then narrowed down per state.
        showControls = true;
        boolean soundMode = true;
        showHud = true;
        switch (state) {
            case 0:
                if (playMode == 2) {
                    soundMode = false;
                    showHud = false;
                }
                if (subState >= 2) showHud = false;
                break;
            case 1:
                if (lastState) showHud = false;
                break;
            case 2:
                showHud = false;
                break;
            case 5:
            case 11:
            case 19:
            case 41:
                // The first four cases also fall into the next group, so they lose the sound
                // button as well as the HUD and the controls.
                soundMode = false;
                // falls through
            case 9:
            case 18:
            case 30:
            case 40:
            case 48:
            case 52: case 53: case 54: case 55: case 56:
                showHud = false;
                showControls = false;
                break;
            default:
                break;
        }
        // Brings the HUD back for play mode 2 at subState 2 even if the switch hid it, but a
        // restricted stage still hides it afterwards.
        if (playMode == 2 && subState == 2) showHud = true;
        if (isValidStage(selectedUnit)) {
            showHud = false;
            showControls = false;
        }

        for (int z = buttons.size() - 1; z >= 0; z--) {
            HitRect b = (HitRect) buttons.elementAt(z);
            switch (b.type) {
                case 9:  b.enabled = showControls; break;
                case 10: b.enabled = soundMode; break;
                // Outside play mode 2 the type 11 button is live only in phase 3, while type 12 is
                // live in any other phase, so at most one of the two is enabled.
                case 11: if (playMode == 2) b.enabled = showHud;
                    else b.enabled = showHud && phase == 3; break;
                case 12: b.enabled = playMode != 2 && showHud && phase != 3; break;
                // Arrow buttons need both spinEnabled and state 5; the showControls
                // result does not affect them.
                case 1: case 2: case 3: case 4: b.enabled = spinEnabled; if (state != 5) b.enabled = false; break;
                default: break;
            }
        }
    }

    public static void stop(boolean full) {
        // Clearing controlsAdded lets addGameButtons add its set again; the full argument does not
        // change what is cleared.
        buttons.removeAllElements();

        activeDialog = null;
        controlsAdded = false;
        dialogButtonsLocked = false;

        pointerDragging = false;
        pointerDown = false;
        actionPressed = false;
        fireHeld2 = false;
        cancelPressed = false;

        System.gc();

        clearKeys();
        resetSelection();
    }

    static void clearMenuState() {
        dialogButtonsLocked = false;
        pointerDragging = false;
        pointerDown = false;
        actionPressed = false;
        fireHeld2 = false;
        cancelPressed = false;

        // Walks backward so removeElementAt does not shift an element that has not been checked
        // yet. Only confirm and cancel buttons are removed; game buttons stay.
        for (int z = buttons.size() - 1; z >= 0; z--) {
            HitRect b = (HitRect) buttons.elementAt(z);
            if (b.type == 100 || b.type == 101) {
                buttons.removeElementAt(z);
            }
        }

        System.gc();
        eventDelay = 0;
    }

    public static void addButton(int x, int y, int width, int height, int type) {
        addControlButton(x, y, width, height, type, true);
    }

    /**
     * Every game button, including those from addButton, passes through here, so once
     * controlsAdded is set no more are added until stop clears it. The button is always
     * created enabled.
     */
    private static void addControlButton(int x, int y, int width, int height, int type, boolean visible) {
        if (controlsAdded) {
            return;
        }
        HitRect button = new HitRect(x, y, width, height, type, true);
        buttons.addElement(button);
        // Adding a button while no press or drag is in progress drops the current hit, so no stale
        // button stays selected.
        if (!pointerDown && !pointerDragging) {
            activeDialog = null;
        }
    }

    public static void addDialogButton(int x, int y, int width, int height, int type) {
        // Dialog buttons skip the controlsAdded check and are blocked only by dialogButtonsLocked.
        if (dialogButtonsLocked) {
            return;
        }
        HitRect button = new HitRect(x, y, width, height, type, true);
        // In play it goes under the game buttons, so the club selector that a soft key's rect
        // overlaps keeps its taps; elsewhere over the screen's own rects (About's full-screen one).
        buttons.insertElementAt(button, gameState == 4 ? 0 : buttons.size());
        if (!pointerDown && !pointerDragging) {
            activeDialog = null;
        }
    }

    public static void addGameButtons() {
        addButton(185, 240, 50, 50, 9);
        // Type 10 sits right-aligned at x 238 and is centred vertically on y 155, whatever the
        // current buttonWidth and buttonHeight.
        addButton(238 - buttonWidth, 155 - buttonHeight / 2, buttonWidth, buttonHeight, 10);
        addButton(-5, 257, 50, 50, 11);
        addButton(-5, 237, 50, 110, 12);
        // Types 1 and 2 share the row at y 255 and types 3 and 4 share the column at x 175,
        // forming a cross of 50 pixel squares.
        addControlButton(140, 255, 50, 50, 1, true);
        addControlButton(210, 255, 50, 50, 2, true);
        addControlButton(175, 220, 50, 50, 3, true);
        addControlButton(175, 290, 50, 50, 4, true);
        // Set only after all eight buttons are added, so the calls above run in full on the first
        // call only; later calls add nothing.
        controlsAdded = true;
    }

    /**
     * True only for a press or drag that hit no button and no confirm; the tested strip runs from
     * x 98 to 143 and from y 0 to areaHeight + 50.
     */
    public static boolean isTopAreaTouched(int areaHeight) {
        if (activeDialog != null || cancelPressed) {
            return false;
        }
        if (!pointerDown && !pointerDragging) {
            return false;
        }
        HitRect hit = new HitRect(98, 0, 45, areaHeight + 50, -1);
        // These three flags are set whenever the press or drag checks pass, before the containment
        // test, so they are set even when false is returned.
        finishFlag = true;
        gameOverFlag = true;
        forcedTurn = true;
        return hit.contains(touchX, touchY);
    }

    public static boolean isBottomAreaTouched(int areaTop) {
        if (activeDialog != null || cancelPressed) {
            return false;
        }
        if (!pointerDown && !pointerDragging) {
            return false;
        }
        // The strip starts at areaTop and always ends at y 343; for areaTop 200 its height is 143.
        HitRect hit = new HitRect(98, areaTop, 45, 293 - areaTop + 50, -1);
        finishFlag = true;
        gameOverFlag = true;
        forcedTurn = true;
        return hit.contains(touchX, touchY);
    }

    /**
     * Moves the camera one step per call toward the target while scrolling is set, but only while
     * the target direction stays within 512 angle units of the current camera angle.
     */
    public static void updateCamera(boolean firstPersonCamera) {
        if (!scrolling) return;
        int maxAngle = aimAngle + 512;
        int minAngle = aimAngle - 512;

        int desiredAngle = atan2(targetX - currentPos[0], targetY - currentPos[1]);

        boolean angleAllowed;
        // Angles wrap at 4096, so a window that crosses 0 or 4096 is compared in unwrapped form.
        // For aimAngle 200 the window is -312 to 712, and a desired angle of 4000 becomes -96,
        // which is inside it.
        if (minAngle < 0 && maxAngle > 0) {
            if (desiredAngle > 2048) {
                desiredAngle -= 4096;
            }
        } else if (minAngle < 4096 && maxAngle > 4096 && desiredAngle < 2048) {
            desiredAngle += 4096;
        }
        angleAllowed = desiredAngle < maxAngle && desiredAngle > minAngle;

        if (angleAllowed) {
            long dx = (targetX - cameraPos[0]) >> 16;
            long dy = (targetY - cameraPos[1]) >> 16;
            int dist1 = (int) isqrt(dx * dx + dy * dy);

            int backupX = cameraPos[0];
            int backupY = cameraPos[1];
            // If the distance has not changed since the last call, the step does not move the
            // camera, so scrolling ends here.
            if (lastDistance == dist1) {
                scrolling = false;
                lastDistance = -1;
            }
            lastDistance = dist1;

            // The step grows with distance and is clamped to 5..10: a distance of 30 gives 600 /
            // 180 = 3, raised to 5; 45 gives 5; 90 or more gives 10.
            int stepSize = ((dist1 * 10 << 1) / 180);
            if (stepSize < 5) {
                stepSize = 5;
            } else if (stepSize > 10) {
                stepSize = 10;
            }

            if (dist1 > 10) {
                // The move is the full fixed-point offset scaled by stepSize / dist1; dist1 is
                // above 10 here, so the division is never by zero.
                int moveX = (targetX - cameraPos[0]) * stepSize / dist1;
                int moveY = (targetY - cameraPos[1]) * stepSize / dist1;
                cameraPos[0] = cameraPos[0] + moveX;
                cameraPos[1] = cameraPos[1] + moveY;

                boolean hitBoundX = false;
                boolean hitBoundY = false;
                if (cameraPos[0] < 0) {
                    cameraPos[0] = 0;
                    hitBoundX = true;
                }
                // Shift binds weaker than subtraction, so this is (16 * mapWidth - 174) << 16; a
                // 20-tile map gives 146 pixels in fixed point.
                int maxX = 16 * mapWidth - 174 << 16;
                if (cameraPos[0] > maxX) {
                    cameraPos[0] = maxX;
                    hitBoundX = true;
                }
                if (cameraPos[1] < 0) {
                    cameraPos[1] = 0;
                    hitBoundY = true;
                }
                int maxY = 16 * mapHeight - 232 << 16;
                if (cameraPos[1] > maxY) {
                    cameraPos[1] = maxY;
                    hitBoundY = true;
                }
                // Scrolling stops at a map edge once the remaining movement along the other axis
                // is below one step.
                if (hitBoundX && dy < stepSize || hitBoundY && dx < stepSize) {
                    scrolling = false;
                }
            } else {
                cameraPos[0] = targetX;
                cameraPos[1] = targetY;
                scrolling = false;
            }

            aimAngle = atan2(cameraPos[0] - currentPos[0], cameraPos[1] - currentPos[1]);

            // Limits the allowed turn: 832 * 120 / 480 = 208 units on the route, otherwise 1500 *
            // 120 / 480 = 375.
            int turnAngle = (isOnGreen(startPos2) ? 832 : 1500) * 120 / 480;

            // A difference past the limit is wrapped by 4096 into the other direction before
            // scaling.
            int diff = baseAngle - aimAngle;
            if (diff < -turnAngle) {
                diff = (diff + 4096) % 4096;
            } else if (diff > turnAngle) {
                diff = (diff - 4096) % 4096;
            }
            // Scales by 480 / 1500, so the threshold of 120 below matches 375 raw units; a
            // difference of 400 gives 128 and the step is undone.
            diff = diff * 480 / 1500;

            // Too far off the aim: undo this step
            if (absValue(diff) >= 120) {
                scrolling = false;
                cameraPos[0] = backupX;
                cameraPos[1] = backupY;
                aimAngle = atan2(cameraPos[0] - currentPos[0], cameraPos[1] - currentPos[1]);
                turning = false;
                aimDirty = false;
            } else {
                turning = true;
                aimDirty = true;
            }
            // Any manual turn left over is cleared whenever a step is taken, whether it is kept or
            // undone.
            aimTurn = 0;
            aimZoom = 0;
        }
    }

    /**
     * Clubs 0..2 use icon frame 6 and all others frame 4; neighbour icons in drawSelection add 1
     * to this.
     */
    private static int iconFrame(int club) {
        if (club >= 0 && club <= 2) {
            return 6;
        }
        return 4;
    }

    /**
     * Turns the type 11 and 12 buttons into club selection: a press on either starts a swipe, and
     * each 20 pixel vertical drag on type 12 steps one club.
     */
    static void handleClubInput() {
        if (paused2) {
            // A press on no button, or on any other button, sets phase 3 and returns; paused2
            // stays set in that case.
            if (activeDialog == null) {
                phase = 3;
                return;
            }
            if (activeDialog.type == 11 || activeDialog.type == 12) {
                if (activeDialog.type == 11) {
                    updatePhase();
                }
                paused2 = false;
                swiping = true;
            } else {
                phase = 3;
                return;
            }
        } else if (pointerDragging) {
            if (activeDialog != null && activeDialog.type == 12 && swiping) {
                int dragDelta = absValue(touchY - pressStartY);
                if (dragDelta > 20) {
                    if (touchY > pressStartY) {
                        int newClub = club;
                        do {
                            // Steps down, wrapping from below getMinColumn() to 10 and skipping
                            // indices that isOutOfRange rejects. At least one index in range must
                            // pass for the loop to end.
                            if (--newClub < getMinColumn()) {
                                newClub = 10;
                            }
                        } while (isOutOfRange(newClub));
                        GolfGameScreen.setClub(newClub);
                        HitRect.moveTowardTarget();
                        updatePhase();
                        phase = 5;
                    } else {
                        resetRound();
                    }

                    // Feedback for a club change depends on play mode: mode 0 sets flag bit 2 and
                    // a 12 frame shake, and mode 1 recentres the camera.
                    if (playMode == 0) {
                        flagMask |= 2;
                        gaugeTimer = 12;
                    } else if (playMode == 1) {
                        centerCamera(cameraPos);
                    }
                    aimDirty = true;
                    // Resetting the start point makes each further 20 pixels of drag step exactly
                    // one club; a 45 pixel drag in one move still steps only once.
                    pressStartY = touchY;
                }
            } else {
                swiping = false;
            }
        }

        // A release always ends the swipe, whichever branch ran above.
        if (actionPressed) {
            actionPressed = false;
            swiping = false;
        }

        // Phase 1 marks an active swipe, and it overrides the phase 5 set by a downward step in
        // the same call.
        if (swiping) {
            phase = 1;
        }
    }

    /**
     * Draws the current club with its neighbours 20 pixels above and below; with fixedSelection it
     * shows indices 0, 1 and 2 whatever club is selected.
     */
    static void drawSelection(Graphics graphics, int x, int y, boolean fixedSelection) {
        if (!showHud) return;
        int selected = club;
        if (fixedSelection) selected = 1;
        int swipeDelta;
        // In phase 3 only the selected club is drawn, with no neighbours.
        if (phase == 3) {
            sprites[19].drawFrame(graphics, iconFrame(selected), x, y, 0, 0, 0);
            fontText.drawText(graphics, describeCode(102 + selected), x, y + 7, 3);
            return;
        }
        // Positive when dragged downward; the same sign convention as handleClubInput, where a
        // downward drag picks the previous club.
        swipeDelta = touchY - pressStartY;
        int upName;
        int downName;

        if (fixedSelection) {
            downName = 2;
            upName = 0;
        } else {
            int nextIndex = selected;
            // The same wrap rules as handleClubInput, so the neighbours drawn are the clubs a
            // swipe would pick next.
            do {
                if (++nextIndex > 10) {
                    nextIndex = getMinColumn();
                }
            } while (isOutOfRange(nextIndex));
            downName = nextIndex;

            int prevIndex = selected;
            do {
                if (--prevIndex < getMinColumn()) {
                    prevIndex = 10;
                }
            } while (isOutOfRange(prevIndex));
            upName = prevIndex;
        }
        sprites[19].drawFrame(graphics, iconFrame(upName) + 1, x, y - 20, 0, 0, 0);
        sprites[19].drawFrame(graphics, iconFrame(downName) + 1, x, y + 20, 0, 0, 0);
        fontText.drawText(graphics, describeCode(102 + upName), x, y - 20 + 7, 3);
        fontText.drawText(graphics, describeCode(102 + downName), x, y + 20 + 7, 3);

        // A drag of 20 or more that has not yet been turned into a club step is drawn at rest and
        // marks phase 1.
        if (swipeDelta >= 20) {
            swipeDelta = 0;
            phase = 1;
        }
        // While swiping, the selected icon follows the finger and the neighbour it moves toward
        // slides along with it. For a drag of 12 the current icon is at y + 12 and the previous
        // one at y - 8.
        if (swiping) {
            sprites[19].drawFrame(graphics, iconFrame(selected), x, y + swipeDelta, 0, 0, 0);
            fontText.drawText(graphics, describeCode(102 + selected), x, y + 7 + swipeDelta, 3);

            if (swipeDelta > 0) {
                sprites[19].drawFrame(graphics, iconFrame(upName), x, y - 20 + swipeDelta, 0, 0, 0);
                fontText.drawText(graphics, describeCode(102 + upName), x, y - 20 + 7 + swipeDelta, 3);
            } else if (swipeDelta < 0) {
                sprites[19].drawFrame(graphics, iconFrame(downName), x, y + 20 + swipeDelta, 0, 0, 0);
                fontText.drawText(graphics, describeCode(102 + downName), x, y + 20 + 7 + swipeDelta, 3);
            }
            return;
        }
        sprites[19].drawFrame(graphics, iconFrame(selected), x, y, 0, 0, 0);
        fontText.drawText(graphics, describeCode(102 + selected), x, y + 7, 3);
    }

    /**
     * Draws the club button at (20, 282); frame 1 shows it pressed while a press or drag rests on
     * the type 11 button.
     */
    static void drawHud(Graphics graphics) {
        sprites[19].setColor(0);
        boolean mouseOrTouch = pointerDown || pointerDragging;
        if (mouseOrTouch && activeDialog != null && activeDialog.type == 11) {
            sprites[19].setColor(1);
        }
        sprites[19].drawFrame(graphics, iconFrame(club), 20, 282, 0, 0, 0);
        // The label is code 112 when club 9 is selected and code 111 for any other club.
        fontText.drawText(graphics, describeCode(102 + (club == 9 ? 10 : 9)), 20, 289, 3);
    }

    /**
     * Only the first event is kept until resetSelection runs; while one is pending, later
     * events are dropped. Negative events are ignored.
     */
    public static void setState(int event) {
        if (event < 0) {
            return;
        }
        // In storage slot 18, events 0 and 1 are stored without marking them pending and without
        // starting the touch delay.
        if (subMode == 18 && (event == 0 || event == 1)) {
            selectBlinking = false;
            selectedOption = event;
            return;
        }
        if (!selectBlinking) {
            selectBlinking = true;
            selectedOption = event;
            // Starting the delay and clearing the touch state makes handleTouch drop input for as
            // long as eventDelay stays above 0.
            eventDelay = 6;
            activeDialog = null;
            fireHeld2 = false;
            cancelPressed = false;
            touchY = -1;
            touchX = -1;
            actionPressed = false;
        }
    }

    public static void resetSelection() {
        selectBlinking = false;
        selectedOption = -1;
        eventDelay = 0;
    }

    /**
     * A list change in menu state asks for a full redraw of the menu.
     */
    static void refreshMenu() {
        if (listChanged) {
            listChanged = false;
            focusBits = -1;
        }
    }

    static int getFrameCounter() {
        return frameCounter;
    }

    /**
     * Asks paintScroll to compose the hole intro panel again on its next call.
     */
    static void refreshLayout(int frames) {
        scrollPending = true;
    }

    /**
     * Entering state 3 frees three of the panel renderers and clears confirm/cancel buttons and
     * then all buttons; entering state 11 in slots 7, 13 or 16 builds missing panels from resource
     * /24.
     */
    static void changeState(int stateId) {
        if (stateId == 3) {
            buttonFrameD = null;
            buttonFrameC = null;
            buttonFrameB = null;
            System.gc();
        }

        if (stateId == 11 && (subMode == 16 || subMode == 13 || subMode == 7) && buttonFrameD == null
                && (buttonFrameD == null || buttonFrameB == null || buttonFrameA == null || buttonFrameC == null)) {
            loadResource("/24");
            // Slot 7 builds only buttonFrameC; the other slots also build D, B and A when they are
            // missing.
            if (subMode != 7) {
                if (buttonFrameD == null) {
                    buttonFrameD = createPanel(3, 1, true, true);
                }
                if (buttonFrameB == null) {
                    buttonFrameB = createPanel(1, 1, false, false);
                }
                if (buttonFrameA == null) {
                    buttonFrameA = createPanel(0, 1, true, true);
                }
            }
            if (buttonFrameC == null) {
                buttonFrameC = createPanel(2, 1, true, true);
            }
            // The stream is closed after all panels are created, since createPanel is called only
            // between loadResource and closeStream.
            closeStream();
            System.gc();
        }

        gameState = stateId;
        // Play's soft keys, whatever screen the hole was started or resumed from.
        if (stateId == 4) {
            setOptions(175, 174);
        }
        exitCode = ((gameMode != 0 && stateId == 3) ? -5 : -1);
        if (stateId == 3) {
            clearMenuState();
            stop(false);
        }
        exitCode = -1;
    }

    /**
     * States 1 and 2 run a 3 tick timer; any other state stops the timer at -1.
     */
    private static void setBlink(int state) {
        blinkState = state;
        switch (state) {
            case 1:
            case 2:
                blinkTimer = 3;
                return;
            default:
                blinkTimer = -1;
                return;
        }
    }

    /**
     * Advances the blink one tick and returns false when it is off. From setBlink(1), three calls
     * return true, the fourth switches to state 2 and returns false, three more return false, and
     * the eighth switches to 0 and returns true once; later calls return false.
     */
    static boolean updateBlink() {
        boolean showSrc = blinkState != 0;
        if (!showSrc) return false;
        if (blinkTimer <= 0) {
            if (blinkState >= 2) {
                setBlink(0);
            } else if (blinkState == 1) {
                setBlink(2);
            } else {
                setBlink(blinkState + 1);
            }
        } else {
            blinkTimer--;
        }
        return blinkState != 2;
    }

    /**
     * Sets the renderer frame before drawing, so the frame stays set for later draws with the same
     * renderer.
     */
    static void drawText(Graphics g, TextRenderer tr, String text, int x, int y, int anchor, int targetFrame) {
        tr.setColor(targetFrame);
        tr.drawText(g, text, x, y, anchor);
    }

/*
 * Runs one frame of a Canvas-based game: it replays queued key codes, samples key and touch input
 * into static flags, advances frame counters, runs the logic for the current gameState, then
 * paints for that state and ticks the selection blink. All coordination goes through static
 * fields, so any screen handler can read input flags set earlier in the same frame and leave
 * requests such as focusBits, listChanged or pending messages for later steps. Input is always
 * sampled before logic and logic always runs before painting, so each paint shows this frame's
 * changes. Each phase sits in its own try block that swallows exceptions, so a failure ends only
 * that phase for the frame.
 */
/**
 * Every field is static, so screens share this one set of state rather than per-instance copies;
 * updateFrame reads and writes it in a fixed order each frame.
 */
    /**
     * Upper bound of the per-stage loop in subMode 13 that checks whether every stage on
     * routeTables and rowMap is cleared.
     */
    static final int   stageCount;
    /**
     * Cap on currentLevel in subModes 52 and 55: a level index at or above it wraps back to 0,
     * after the pageSize wrap has already been applied.
     */
    static final int   MAX_SCREEN;
    /**
     * One-shot request checked every frame whatever nextScene is; it is cleared on the frame it is
     * seen, and acted on only if gameState is 4 and isInputAllowed() agrees.
     */
    private static boolean pendingSelect;
    static boolean     paused;
    /**
     * Countdown decremented every frame while the game has not ended. While it is positive,
     * focusBits is forced to -1, and on the frame it reaches exactly 0 a paused game with sound
     * enabled resumes command lastKey2. After that it keeps decreasing below zero, which has no
     * effect.
     */
    private static int initDelay;
    /**
     * Command index passed to setCommand when initDelay runs out; the menu sets it to -1 once
     * ended is true.
     */
    static int         lastKey2;
    /**
     * Used together with actionPressed as a pointer confirm: in state 4 it leads to exitToMenu,
     * and in menus to setState. While it is set, the left and right touch strips are not tested.
     */
    static boolean     cancelPressed;
    /**
     * Paired with actionPressed, it acts as a back request, the same as a fresh key 19, in the
     * menu handlers.
     */
    static boolean     fireHeld2;
    /**
     * While true, a chosen option is still blinking and is not acted on; it is cleared when
     * eventDelay runs out at the end of updateFrame, or at once when a highlighted item is tapped
     * in subModes 51 and 54.
     */
    public static boolean selectBlinking;
    /**
     * Option chosen by the menu; -1 means none. Handlers act on it only when selectBlinking is
     * false, then call resetSelection.
     */
    public static int  selectedOption;
    /**
     * Filled in loading step 29 with four 35-pixel square hit rects laid along the top edge, with
     * types 200 to 203.
     */
    static Vector menuButtons;
    /**
     * Rect compared against the two cheat tap sequences; when a pointer action happens while it is
     * null, both sequence positions go back to 0.
     */
    static HitRect audio;
    /**
     * Rect under the pointer, or null. Its type picks the item: small values are arrows or list
     * entries, and values of 10 or more pack two digits (tens and ones) in the level and option
     * screens.
     */
    static HitRect activeDialog;
    /**
     * Pointer position tested against the left and right touch strips; it is read only when
     * pointerDown or pointerDragging is set.
     */
    static int      touchX;
    /**
     * Pointer action seen this frame. Handlers clear it once they consume it so it cannot fire
     * twice, and the menu state clears it after every frame.
     */
    static boolean     actionPressed;
    /**
     * Pointer-selection flag: handlers react by moving the highlight to activeDialog, or selecting
     * it if it is already highlighted, and then reset it to false.
     */
    static boolean     paused2;
    /**
     * Last highlighted rect type for list screens; -1 means none.
     */
    static int lastSelection;
    /**
     * One-shot gate for the on-screen arrows in subMode 60, so one arrow press moves the direction
     * by only one step.
     */
    static boolean     pressing;
    /**
     * Position reached in cheatSeqA; it goes back to 0 after a full match or after a pointer
     * action on no rect. A tap on a rect that does not match leaves it unchanged.
     */
    private static int cheatIndexA;
    /**
     * Position reached in cheatSeqB, with the same reset rules as cheatIndexA.
     */
    private static int cheatIndexB;
    /**
     * Row length of stageTableB[slotIndex] last seen by subMode 52; -1 means unset, and a change of
     * length calls stop(false) before the new length is stored.
     */
    static int cachedLength;
    /**
     * Splash animation drawn in gameStates 0 and 1; its frame count limits the splash scroll.
     */
    static TextRenderer     screenBack;
    static TextRenderer     battleScreen;
    /**
     * Loading step 26 makes fontMedium, footerPanel and imgLogo point at the same object as
     * fontText, so scale or colour changes on any of them affect all four.
     */
    static TextRenderer     fontMedium;
    static TextRenderer     footerPanel;
    /**
     * Built in loading step 26 and given the palette read from entry 3; altBank points at this
     * same object.
     */
    static TextRenderer     mainBank;
    static TextRenderer     altBank;
    static TextRenderer     imgLogo;
    /**
     * Incremented every frame before the logic runs; the splash paint derives its animation frame
     * from it.
     */
    static int frameCounter;
    /**
     * Per-frame counter incremented before the logic runs. The loading state uses it as a step
     * number, state 3 passes it to HitRect.runCommand, and state 12 runs numbered steps with it.
     * Loading step 29 decrements it to repeat itself on the next frame.
     */
    static int exitCode;
    /**
     * Incremented every frame; the option screens 66 and 67 set it back to 0 whenever the user
     * navigates.
     */
    static int idleTicks;
    /**
     * Top-level state. The same value selects both the logic step and the paint step of each
     * frame, so a state change made during logic is painted at once.
     */
    static int gameState;
    /**
     * Set when the full cheatSeqA tap sequence is entered in subMode 6 or 16.
     */
    /**
     * Set when the full cheatSeqB sequence is entered; the same frame also sets the gold balance
     * and unlock arrays and saves the records.
     */
    static boolean cheatBActive;
    /**
     * Time of loading step 1, used by step 29 to keep the splash up for at least three seconds.
     */
    static long         startTime;
    /**
     * While positive, updateFrame decrements it each frame and clears the keys instead of sampling
     * input, so key presses during a scene change are dropped.
     */
    static int nextScene;
    /**
     * True when any of the first bufferSize entries of flagTable equals 1; in menu state with
     * controlMode 2 it triggers resetTransition, except in subModes 13 and 56.
     */
    private static boolean hasFlagged;
    /**
     * The eight flags below are recomputed every frame from key slots 1 to 5 and 18: the first
     * group uses isKeyFresh, the second uses isKeyDown. This one is a fresh press of key 1, which
     * moves the menu highlight up.
     */
    public static boolean isTouch;
    /**
     * Fresh press of key 2; it moves the menu highlight down.
     */
    public static boolean downHeld;
    /**
     * Fresh press of key 3; it steps horizontal choices back, for example hintLevel, dirIndex or
     * listOffset.
     */
    public static boolean keyPrev;
    /**
     * Fresh press of key 4; it steps horizontal choices forward.
     */
    public static boolean isActive;
    /**
     * Fresh press of key 5, also set by a pointer action on a rect of type 9.
     */
    public static boolean fireHeld;
    /**
     * Fresh press of key 5 or key 18; the menus treat it as confirm.
     */
    public static boolean jumpHeld;
    /**
     * Key 5 fresh or held, or any pointer action this frame.
     */
    public static boolean exitRequested;
    /**
     * Key 1 held down.
     */
    public static boolean fullscreen;
    public static boolean hintsOn;
    /**
     * Key 3 held, or a touch in the left strip when the key is up.
     */
    public static boolean cancelHeld;
    /**
     * Key 4 held, or a touch in the right strip when the key is up.
     */
    public static boolean helpHeld;
    /**
     * Sound setting chosen in subMode 8, where option 0 turns it on; it also gates the sound
     * resume after initDelay and after the exit dialog.
     */
    public static boolean soundEnabled;
    /**
     * Holds up to five key codes that updateFrame replays through pressKey, one per frame.
     */
    private static int[] keyQueue;
    /**
     * Index of the next key to replay; it must stay below 5, the size the drain loop assumes.
     */
    private static int queueHead;
    /**
     * Number of queued keys not yet replayed; the queue is reset when it drops to 0.
     */
    private static int queueTail;
    /**
     * Set while the queue has keys to replay; cleared together with queueHead and queueTail.
     */
    private static boolean queueDirty;
    /**
     * Filled in loading step 27 with entry 20 read as unsigned bytes, so every element lies in 0
     * to 255.
     */
    static int[] bytecodeTable;
    static byte[] dataBlob;
    static int slotIndex;
    static int currentLevel;
    static int currentSlot;
    static int mode;
    static int currentRound;
    static int menuFlag;
    static int currentStage;
    static int selectionIndex;
    static int clubIndex;
    static int auxCount;
    static int auxIndex;
    static int[] intTable;
    static int auxOffset;
    static int[] valueTable;
    static int viewScale;
    static int auxState;
    public static int sharedValue;
    public static int sharedLimit;
    static int auxTimer;
    static int auxMode;
    static byte[] byteTable;
    static TextRenderer overlaySprite;
    static TextRenderer effectSprite;
    /**
     * Unlock states per item. Cheat B sets all of them to 1 and copies the first 15 into both save
     * slots at positions 27 to 41, so it needs at least 15 entries.
     */
    static int[] progress;
    /**
     * Indexed as hintLevel * 6 + selectedCol. A saved game restores 18 entries from save slot
     * positions 42 to 59, and the shop offers a purchase only where the entry is 0.
     */
    static byte[] ownedItems;
    /**
     * Indexed like ownedItems and restored from save slot positions 60 to 77; subMode 64 offers
     * the equip soft key only for an owned item whose entry here is 0.
     */
    static byte[] equippedItems;
    /**
     * Unlock flag per selectable entry in subModes 51 and 54: only entries equal to 1 can be
     * chosen or get soft key 175.
     */
    static byte[] bufferC;
    static byte[] bonusFlags;
    /**
     * Indexed as currentLevel * 3 + slotIndex. When the entry is 0, subModes 52 and 55 force
     * slotIndex back to 0, so three slots per level are assumed.
     */
    static byte[] bonusFlags2;
    /**
     * Four pending-message flags shown one per confirm in subMode 13, in this order: pendingMsgA,
     * achievementDirty, bonusDirtyA, bonusDirtyB. While any is set, the confirm shows a message
     * instead of leaving the screen.
     */
    static boolean pendingMsgA;
    static boolean achievementDirty;
    static boolean bonusDirtyA;
    static boolean bonusDirtyB;
    /**
     * Entry picked in subMode 51 or 54. It also offsets the sprite loaded before a race (3 +
     * chosenIndex) and the getLevelValue key (1 + chosenIndex).
     */
    static int chosenIndex;
    static int[] keyStates;
    static int[] spriteIndexB;
    static int[] carHeight;
    static int[] segmentWidth;
    static int[] segmentAngle;
    static int animOffset;
    static int animLength;
    static int animStart;
    public static boolean launchPending;
    static int startOffset;
    static boolean scrollEnabled;
    static boolean needsRedrawList;
    static boolean sceneChanged;
    static byte[] tileFlags;
    static int controlMode;
    static int menuVariant;
    static int subMode;
    /**
     * Bit mask written by nearly every handler. -1 sets every bit; focus moves OR in bit 4 +
     * hintLevel, sometimes with 0x1000, and the gameState 16 paint sets it to 4.
     */
    static int focusBits;
    static TextRenderer menuFrame;
    static TextRenderer popupWidget;
    /**
     * Current left soft key. Handlers compare it with the wanted key so setOptions and the
     * focusBits reset happen only when the key changes; -1 means none.
     */
    static int leftSoftKey;
    /**
     * Set when a new game starts on an unused slot; backing out of subMode 51 or 54 then calls
     * GameRenderer.persistState(false) once and clears it.
     */
    static boolean pendingRefresh;
    /**
     * Highlighted option in the current menu. Its range depends on the screen: 0 to 3 or 2 to 3 in
     * 63, 0 to 1 in 65, 0 to 3 in 66, and 0 to 2 in 67. Some screens use -1 for none.
     */
    static int hintLevel;
    static int selectedCol;
    static int entryCount;
    static boolean needsReload;
    /**
     * Value shown by each row of the options list (subMode 18) as a text id, -1 for none: sound
     * 66 on or 67 off, second option 53 on or 54 off, level 63 to 65. titleFramePairs holds each
     * row's lowest and highest value.
     */
    static int[] menuState;
    static int[][] titleFramePairs;
    static String subtitle;
    static boolean headerVisible;
    static int headerHeight;
    static int menuWidth;
    static int menuHeight;
    static int menuCenterY;
    static int menuTop;
    static int menuOffsetX;
    static int menuOffsetY;
    static boolean menuOpened;
    static int lastSelected;
    static String aboutText;
    static short[] aboutLines;
    static int aboutLinesPerPage;
    /**
     * Number of levels the level-select arrows wrap around before the MAX_SCREEN cap.
     */
    static int pageSize;
    static int subIndex;
    /**
     * Number of items on the current shop page; at 0 no purchase or equip soft key is offered.
     */
    static int shopItemCount;
    static int activeSlot;
    static byte stateCode;
    /**
     * Packed per-stage row states read with getBits; a row counts as cleared when its value is
     * 3 or 4.
     */
    static int[] rowMap;
    static boolean inActionA;
    static boolean loadRequested;
    static int scrollOffset;
    static boolean altFlowFlag;
    /**
     * Menu that subMode -1 opens when its timer runs out. The value 9999 is reserved for the exit
     * path that changes to gameState 12.
     */
    static int pendingMenu;
    /**
     * Item focused after subMode -1 reopens a menu; -1 leaves the focus as it is.
     */
    static int pendingFocus;
    static boolean ended;
    static boolean backBufferDirty;
    static boolean listChanged;
    static short recordValue;
    static int listLength;
    static int listOffset;
    /**
     * Results-dialog phase: on confirm, phase 1 shows the all-stages-cleared or not-cleared
     * message and moves to phase 2, which the next confirm turns back to 0 when the series menu
     * reopens.
     */
    static int dialogPhase;
    static boolean confirmPending;
    /**
     * Eight-value snapshot taken before the preview in subMode 60 and restored when it is left.
     * Its order is state, phase, clubIndex, selectionIndex, animOffset, animStart, viewScale,
     * animLength.
     */
    static int[] savedState;
    /**
     * Preview direction in subMode 60; it wraps over the 21 values 0 to 20 in both directions.
     */
    static int dirIndex;
    static int[] slotUsed;
    public static short courseId;
    public static byte currentMenu;
    public static int goldBalance;
    static boolean hasItem;
    private static MIDlet midlet;
    private static InputStream resourceStream;
    /**
     * Running total of bytes consumed by readObject calls; each call's count is taken from
     * bytesRead, which is set to 0 just before the call.
     */
    private static int totalBytesRead;

    /**
     * Called once per frame with the screen Graphics. Its phases are key-queue replay, input
     * sampling, counters, state logic, state paint and blink tick, and each relies on the flags
     * the earlier phases left in static fields.
     */
    private void updateFrame(Graphics graphics) {
        try {
            // Replays at most one queued key per frame, and only while no Fader is running, so
            // queued keys never act in the middle of a fade. With three keys queued, frames 1 to 3
            // press keyQueue[0] to [2]; on frame 3 queueTail reaches 0 and the queue resets.
            if (queueDirty && !Fader.isRunning()) {
                // The head is kept below 5 so keyQueue is never read past its fifth slot.
                if (queueHead < 5) {
                    if (queueTail > 0) {
                        pressKey(keyQueue[queueHead]);
                    }
                }

                // The head moves on even when no key was pressed, so a queue that was flagged with
                // no keys still clears on the first pass.
                ++queueHead;
                // The queue empties when its count runs out or the head passes the last slot,
                // whichever comes first.
                if (--queueTail <= 0 || queueHead >= 5) {
                    queueHead = 0;
                    queueTail = 0;
                    queueDirty = false;
                }
            }
        } catch (Exception ex) {
        }

        // Input is read only when no scene delay is counting down; otherwise the else branch drops
        // all keys for the frame.
        if (nextScene <= 0) {
            int flagged = -1;
            // Stops at the highest index holding 1; only whether any was found is used.
            for (int i = bufferSize; --i >= 0; ) {
                if (flagTable[i] == 1) {
                    flagged = i;
                    break;
                }
            }

            hasFlagged  = flagged != -1;
            // Fresh presses (isKeyFresh) drive one-step moves; the held states (isKeyDown) below
            // support repeat or continuous actions.
            isTouch      = isKeyFresh(1);
            downHeld    = isKeyFresh(2);
            keyPrev     = isKeyFresh(3);
            isActive     = isKeyFresh(4);
            fireHeld   = isKeyFresh(5);
            jumpHeld   = isKeyFresh(5) || isKeyFresh(18);
            exitRequested   = isKeyFresh(5) || isKeyDown(5);
            fullscreen  = isKeyDown(1);
            hintsOn     = isKeyDown(2);
            cancelHeld    = isKeyDown(3);
            helpHeld      = isKeyDown(4);
            // A pointer action on a rect of type 9 counts as key 5, so an on-screen button can
            // stand in for the key.
            fireHeld = fireHeld || (actionPressed && activeDialog != null && activeDialog.type == 9);
            // A tap in the left or right strip acts like key 3 or key 4.
            if (!cancelHeld) {
                boolean inLeftStrip;
                // The strips are tested only with no rect under the pointer and cancelPressed
                // clear, so touches on buttons or dialogs never count as strip touches.
                if (activeDialog == null && !cancelPressed) {
                    if (!pointerDown && !pointerDragging) {
                        inLeftStrip = false;
                    } else {
                        // The left strip spans x 0 to 97 and y 50 to 392; the last argument, -1,
                        // is the rect's type, in the same position where the menu buttons pass 200
                        // + i.
                        HitRect rcScrollRegion = new HitRect(0, 50, 98, 343, -1);
                        // Any pointer move or press outside a rect sets these redraw and scroll
                        // flags, even when it misses both strips.
                        needsRedrawList = true;
                        needsRender = true;
                        scrollEnabled = true;
                        inLeftStrip = rcScrollRegion.contains(touchX, touchY);
                    }
                } else {
                    inLeftStrip = false;
                }

                // With key 3 up, cancelHeld reflects only the strip test, so it is false whenever
                // the pointer is outside the strip.
                cancelHeld = inLeftStrip;
            }

            if (!helpHeld) {
                boolean inRightStrip;
                if (activeDialog == null && !cancelPressed) {
                    if (!pointerDown && !pointerDragging) {
                        inRightStrip = false;
                    } else {
                        // The right strip starts at x 142 and has the same size, so a touch at
                        // (200, 100) sets helpHeld, while (120, 100) lies between the strips and
                        // sets neither.
                        HitRect rcScrollRegion = new HitRect(142, 50, 98, 343, -1);
                        needsRedrawList = true;
                        needsRender = true;
                        scrollEnabled = true;
                        inRightStrip = rcScrollRegion.contains(touchX, touchY);
                    }
                } else {
                    inRightStrip = false;
                }

                helpHeld = inRightStrip;
            }

            // Any pointer action also counts as an exit request, after the key-based value
            // computed above.
            exitRequested = exitRequested || actionPressed;
        } else {
            // Each frame of the delay counts down once and clears the keys, so a nextScene of 3
            // ignores input for three frames.
            --nextScene;
            clearKeys();
        }

        // Handled outside the nextScene test, so the request is used up even during a scene delay,
        // and even if nothing is done with it.
        if (pendingSelect) {
            if (gameState == 4 && isInputAllowed()) {
                exitToMenu();
                setCursorX(1);
            }

            pendingSelect      = false;
        }

        try {
            // The three counters go up before the state logic runs, so the logic sees this frame's
            // value; with exitCode at 0 before the call, loading runs step 1.
            ++frameCounter;
            ++exitCode;
            ++idleTicks;
            if (!ended) {
                // The intro state always clears the paused flag, which stops the initDelay resume
                // from firing while in it.
                if (3 == gameState) {
                    paused = false;
                }

                // Post-decrement: with initDelay at 2, the test passes on two frames, and the
                // resume check runs on the second, when the value has just become 0.
                if (initDelay-- > 0) {
                    focusBits = -1;
                    if (initDelay == 0 && paused && soundEnabled) {
                        paused = false;
                        setCommand(lastKey2, true);
                    }
                }
            }

            // One-shot: command 0 is started on the first frame the request is seen.
            if (loadRequested) {
                setCommand(0, true);
                loadRequested = false;
            }

            switch(gameState) {
                // Loading runs one numbered step per frame as exitCode rises; steps 2 to 23 do
                // nothing, which leaves the splash animation time to play.
                case 0:
                    switch(exitCode) {
                        case 0:
                            // Opens resource "/1" for the createPanel calls below; later steps
                            // reuse the open stream until step 27 closes it.
                            loadResource("/1");
                            screenBack = createPanel(0, 1, true, true);
                            break;
                        case 1:
                            startTime = System.currentTimeMillis();
                            break;
                        case 24:
                            battleScreen = createPanel(6, 1, true, true);
                            break;
                        case 25:
                            menuFrame = createPanel(7, 1, true, false);
                            popupWidget = createPanel(8, 1, false, false);
                            break;
                        case 26: {
                            // Entry 3 is read as one object and cast to short[]; if it is of
                            // another type, the ClassCastException is swallowed by the outer catch
                            // and the rest of this step is skipped.
                            seekEntry(3);
                            // bytesRead must be 0 before readObject so the total below counts only
                            // this read.
                            bytesRead = 0;
                            Object paletteObject = readObject(resourceStream);
                            totalBytesRead += bytesRead;
                            short[] palette = (short[]) paletteObject;
                            mainBank = createPanel(4, 0, false, false);
                            fontText = createPanel(5, 3, true, true);
                            mainBank = createPanel(4, 3, true, true);
                            fontText.setColor(-1);
                            // These aliases share one renderer object, so later colour, palette
                            // and scale calls on any of them act on fontText.
                            fontMedium = fontText;
                            footerPanel = fontText;
                            imgLogo = fontText;
                            altBank = mainBank;
                            mainBank.setPalette(palette);
                            fontText.setPalette(palette);
                            break;
                        }
                        case 27: {
                            readIntArray(readEntry(16));
                            brakeForce = readIntArray(readEntry(13));
                            spriteIndexB = readIntArray(readEntry(15));
                            spriteIndexC = readIntArray(readEntry(14));
                            segmentWidth = readIntArray(readEntry(17));
                            segmentAngle = readIntArray(readEntry(18));
                            carHeight = readIntArray(readEntry(19));
                            byte[] intBytes = readEntry(20);
                            // Bytes are masked with 255 so signed values map to 0 to 255; for
                            // example, byte -1 becomes 255.
                            bytecodeTable = new int[intBytes.length];

                            for(int i = intBytes.length - 1; i >= 0; --i) {
                                bytecodeTable[i] = intBytes[i] & 255;
                            }

                            dataTextA = readEntry(21);
                            dataBlob = readEntry(22);
                            // cellBits holds each hole's par three bits a hole, nine holes a word,
                            // so isCellClear finds the holes quick play can pick.
                            for (int g = 0; g < modeCount; ++g) {
                                for (int r = 0; r < 18; ++r) {
                                    cellBits[(g << 1) + r / 9] = setBits(cellBits[(g << 1) + r / 9], r % 9, getBlockAt(g, r));
                                }
                            }
                            byte[] shortBytes = readEntry(9);
                            // Two bytes per value; an odd trailing byte is ignored.
                            int count = shortBytes.length >> 1;
                            short[] shortData = new short[count];
                            int pos = 0;

                            // Little-endian 16-bit values
                            for(int j = 0; j < count; ++j) {
                                // Java evaluates the left operand first, so the low byte comes
                                // first: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF give
                                // -1 after the short cast.
                                shortData[j] = (short)((shortBytes[pos++] & 255) + ((shortBytes[pos++] & 255) << 8));
                            }

                            sineTable = shortData;
                            atanTable = readEntry(12);
                            // The stream is closed and garbage collection requested once all
                            // tables are read, before step 28 opens the next resource.
                            closeStream();
                            System.gc();
                            break;
                        }
                        case 28:
                            // The menu and string table are reset before the strings are read from
                            // entry 0 of "/2", so no entries from an earlier load remain.
                            GameLogic.resetArrays();
                            clearStringTable();
                            loadResource("/2");
                            seekEntry(0);
                            readStringTable(resourceStream);
                            closeStream();
                            break;
                        case 29:
                            // Loads the four button frames from "/24" in this step. If the splash
                            // time check below fails, the step repeats on the next frame, loads
                            // included.
                            loadResource("/24");
                            buttonFrameA = createPanel(0, 1, true, true);
                            buttonFrameB = createPanel(1, 1, true, true);
                            buttonFrameC = createPanel(2, 1, true, true);
                            buttonFrameD = createPanel(3, 1, true, true);
                            closeStream();
                            System.gc();
                            // Keep the splash on screen for at least three seconds
                            if (System.currentTimeMillis() - startTime < 3000L) {
                                --exitCode;
                                break;
                            }

                            // Because of the aliases set in step 26, fontText, footerPanel and
                            // fontMedium are the same object, so these calls follow one another on
                            // it and end with setScale(4).
                            fontText.setScale(4);
                            footerPanel.setScale(1);
                            fontMedium.setScale(4);
                            mainBank.setScale(4);
                            GameRenderer.persistState(false);
                            GameLogic.setScreen(8, false);
                            describeCode(19 + currentMenu);
                            for (int i = 0; i < 4; i++) {
                                // Buttons sit side by side 40 pixels apart, a 35-pixel square plus
                                // a 5-pixel gap: i = 0..3 gives x 0, 40, 80 and 120, with types
                                // 200 to 203.
                                HitRect button = new HitRect(0 + i * 35 + i * 5, 0, 35, 35, i + 200);
                                menuButtons.addElement(button);
                            }
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // The intro hands the frame counter to HitRect.runCommand, so what happens
                    // depends on how many frames the intro has run.
                    HitRect.runCommand(exitCode);
                    break;
                case 4:
                    // A fresh key 18, or a pointer confirm, leaves the game if isInputAllowed()
                    // agrees; in that case GolfGameScreen.updateFrame is skipped for this frame.
                    if (isKeyFresh(18) || (actionPressed && cancelPressed)) {
                        actionPressed = false;
                        if (isInputAllowed()) {
                            exitToMenu();
                            break;
                        }
                    }

                    updateGame2();
                    GolfGameScreen.updateFrame();
                    updateMenu();
                    break;
                case 5:
                    // One-frame setup: it resets the transition, effects and sub-state, starts the
                    // game, then switches to gameState 4, so the next frame runs GolfGameScreen.updateFrame.
                    sceneChanged = true;
                    resetTransition();
                    MusicPlayer.stopTrack();
                    setSubState(0);
                    startGame(true);
                    changeState(4);
                    setCursorX(3);
                    break;
                case 11:
                    // Cheat taps are counted only on subModes 6 and 16.
                    if (subMode == 16 || subMode == 6) {
                        // Each pointer action can advance both sequences, since both are compared
                        // with the same rect type in the same frame.
                        if (actionPressed && audio != null && audio.type == cheatSeqA[cheatIndexA]) {
                            ++cheatIndexA;
                            // A completed sequence turns the cheat on, restarts its index and
                            // shows text 3 as a label for 40 frames.
                            if (cheatIndexA == cheatSeqA.length) {
                                cheatAFound = true;
                                cheatIndexA = 0;
                                setLabel(describeCode(3), null, -1, 160, 3, true, 40);
                            }
                        }

                        if (actionPressed && audio != null && audio.type == cheatSeqB[cheatIndexB]) {
                            ++cheatIndexB;
                            if (cheatIndexB == cheatSeqB.length) {
                                cheatBActive = true;
                                // Cheat B sets the gold balance and every unlock array to owned,
                                // copies the first 15 progress values into both save slots, then
                                // saves at once.
                                goldBalance = 999999;

                                int i;
                                for(i = 0; i < bufferC.length; ++i) {
                                    bufferC[i] = 1;
                                }

                                for(i = 0; i < bonusFlags.length; ++i) {
                                    bonusFlags[i] = 1;
                                }

                                for(i = 0; i < progress.length; ++i) {
                                    progress[i] = 1;
                                }

                                for(i = 0; i < bonusFlags2.length; ++i) {
                                    bonusFlags2[i] = 1;
                                }

                                for(i = 0; i < clearedFlags.length; ++i) {
                                    clearedFlags[i] = 1;
                                }

                                cheatIndexB = 0;

                                for(i = 0; i < 15; ++i) {
                                    saveSlots[0][i + 27] = progress[i];
                                    saveSlots[1][i + 27] = progress[i];
                                }

                                GameRenderer.persistState(true);
                                setLabel(describeCode(4), null, -1, 160, 3, true, 40);
                            }
                        }

                        // A pointer action that hits no rect restarts both sequences.
                        if (actionPressed && audio == null) {
                            cheatIndexA = 0;
                            cheatIndexB   = 0;
                        }
                    }

                    // Screens that break out of this block skip the generic list handling below.
                    menuInput: {
                        switch(subMode) {
                            // Waits for the dialog transition timer. The exit sentinel 9999 waits
                            // until the timer drops below zero and then goes to gameState 12,
                            // restarting sound if enabled; any other pendingMenu reopens that menu
                            // once the timer is at or below zero.
                            case -1:
                                if (pendingMenu == 9999) {
                                    if (menuHeight < 0) {
                                        MenuScreen.closeDialog();
                                        changeState(12);
                                        if (soundEnabled) {
                                            setCommand(0, true);
                                        }
                                    }
                                    break menuInput;
                                }
                                if (menuHeight <= 0) {
                                    MenuScreen.closeDialog();
                                    subMode = 0;
                                    GameLogic.setScreen(pendingMenu, false);
                                    if (pendingFocus != -1) {
                                        MenuScreen.focusItem(pendingFocus);
                                    }
                                }
                                break menuInput;
                            case 13:
                                // Results screen. A confirm is accepted only when canDismiss()
                                // allows it and a confirm key or a pointer action occurred.
                                if (canDismiss() && (jumpHeld || actionPressed)) {
                                    // The transition is reset only when no pending message is left
                                    // to show.
                                    if (!achievementDirty && !pendingMsgA && !bonusDirtyA && !bonusDirtyB) {
                                        resetTransition();
                                    }

                                    pressKey(7);
                                    // Phase 1 checks every stage: a stage counts as cleared only
                                    // if all its rows hold 3 or 4. A stage whose rows read 3 and 2
                                    // makes the whole result not cleared.
                                    if (dialogPhase == 1) {
                                        boolean allCleared = true;

                                        for(int stage = 0; stage < stageCount; ++stage) {
                                            boolean stageCleared = true;
                                            for(int row = 0; row < routeTables[stage].length; ++row) {
                                                if (getBits(rowMap[stage], row) != 3 && getBits(rowMap[stage], row) != 4) {
                                                    stageCleared = false;
                                                    break;
                                                }
                                            }

                                            if (!stageCleared) {
                                                allCleared = false;
                                            }
                                        }

                                        setLabel(allCleared ? describeCode(236) : describeCode(235), describeCode(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                        dialogPhase = 2;
                                    } else if (activeSlot < 0 && !confirmPending) {
                                        GameLogic.resetArrays();
                                        fontText.setScale(4);
                                        MenuScreen.setBusy(true);
                                        if (gameMode != 0) {
                                            if (stateCode != 3) {
                                                currentRound = currentSlot;
                                                GameLogic.setScreen(gameMode == 2 ? 52 : 55, false);
                                                if (dialogPhase == 2) {
                                                    dialogPhase = 0;
                                                }
                                                break menuInput;
                                            }

                                            // After a finished series (stateCode 3) with an item
                                            // to award, it goes to gameState 16 and marks
                                            // stateCode 4, so the award screen is entered only
                                            // once.
                                            if (hasItem) {
                                                setOptions(176, -1);
                                                changeState(16);
                                                stateCode = 4;
                                                break menuInput;
                                            }

                                            currentRound = currentSlot;
                                            GameLogic.setScreen(gameMode == 2 ? 52 : 55, false);
                                            break menuInput;
                                        }
                                    }

                                    actionPressed = false;
                                }

                                // The second pass goes on only for a confirm key, for mode 4, or
                                // for a pointer action not consumed above.
                                if (!jumpHeld && mode != 4 && !actionPressed) {
                                    break menuInput;
                                }

                                actionPressed = false;
                                pressKey(7);
                                if (!achievementDirty && !pendingMsgA && !bonusDirtyA && !bonusDirtyB) {
                                    if (activeSlot >= 0) {
                                        if (gameMode == 2) {
                                            GameLogic.setScreen(altFlowFlag ? '\u0044' : '\u003f', false);
                                            menuFlag = 1;
                                            hintLevel = 3;
                                        } else if (gameMode == 0) {
                                            currentRound = activeSlot;
                                            currentLevel = selectedGroup;
                                            roundLength = firstUsedSlot();
                                            startOffset = 0;
                                            changeState(3);
                                        } else {
                                            GameLogic.setScreen('\u003f', false);
                                            menuFlag = 1;
                                        }
                                    } else if (gameMode == 2 && confirmPending) {
                                        dialogPhase = 0;
                                        if (checkWin()) {
                                            setLabel(describeCode(208), describeCode(206), 0, 160, 3, false, Integer.MAX_VALUE);
                                            confirmPending = false;
                                            if (isStageCleared(currentStage)) {
                                                stateCode = 3;
                                            }
                                        } else {
                                            setLabel(describeCode(207), describeCode(205), 0, 160, 3, false, Integer.MAX_VALUE);
                                            confirmPending = false;
                                        }

                                        focusBits = -1;
                                    } else {
                                        GameLogic.resetArrays();
                                        fontText.setScale(4);
                                        MenuScreen.setBusy(true);
                                        if (gameMode != 0) {
                                            if (stateCode == 3) {
                                                if (hasItem) {
                                                    setOptions(176, -1);
                                                    changeState(16);
                                                    stateCode = 4;
                                                } else {
                                                    currentRound = currentSlot;
                                                    GameLogic.setScreen(gameMode == 2 ? 52 : 55, false);
                                                }
                                            } else {
                                                currentRound = currentSlot;
                                                GameLogic.setScreen(gameMode == 2 ? 52 : 55, false);
                                            }
                                        }
                                    }
                                    break menuInput;
                                }

                                // Pending messages are shown one per confirm, in this priority,
                                // each clearing its own flag; with two flags set, two more
                                // confirms are needed before the screen can be left.
                                if (pendingMsgA) {
                                    setLabel(describeCode(335), describeCode(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                    pendingMsgA = false;
                                } else if (achievementDirty) {
                                    setLabel(describeCode(336), describeCode(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                    achievementDirty = false;
                                } else if (bonusDirtyA) {
                                    setLabel(describeCode(337), describeCode(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                    bonusDirtyA = false;
                                } else if (bonusDirtyB) {
                                    setLabel(describeCode(338), describeCode(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                    bonusDirtyB = false;
                                }

                                focusBits = -1;
                                break menuInput;
                            case 16:
                                // Key moves only force a redraw here; the break leaves the switch,
                                // not the label, so the generic list handling below still runs.
                                if (isTouch || downHeld) {
                                    focusBits = -1;
                                }
                                break;
                            case 52:
                            case 55:
                                if (activeDialog != null) {
                                    if (paused2 || pointerDragging) {
                                        // Types of 10 or more pack two digits: the tens digit
                                        // selects the target, so type 15 sets slotIndex 5 and type
                                        // 23 sets currentRound 3.
                                        if (activeDialog.type >= 10) {
                                            hintLevel = activeDialog.type / 10;
                                            if (hintLevel == 1) {
                                                slotIndex = activeDialog.type % 10;
                                            } else if (hintLevel == 2) {
                                                currentRound = activeDialog.type % 10;
                                            }

                                            lastSelection = -1;
                                        } else {
                                            lastSelection = activeDialog.type;
                                        }

                                        paused2 = false;
                                    }

                                    // Types below 10 are arrows: type 1 steps to the next level
                                    // and any other steps back.
                                    if (actionPressed && activeDialog.type < 10) {
                                        hintLevel = 0;
                                        // Java's % keeps the sign, so stepping back from level 0
                                        // gives -1, which is mapped to pageSize - 1; with pageSize
                                        // 5, stepping on from 4 gives 0.
                                        currentLevel = (currentLevel + (activeDialog.type == 1 ? 1 : -1)) % pageSize;
                                        if (currentLevel < 0) {
                                            currentLevel = pageSize - 1;
                                        }

                                        if (currentLevel >= MAX_SCREEN) {
                                            currentLevel = 0;
                                        }

                                        lastSelection = -1;
                                        actionPressed = false;
                                    }
                                } else {
                                    lastSelection = -1;
                                }

                                // Only subMode 52 tracks the row length; a change stops the
                                // current playback with stop(false) before the new length is
                                // stored.
                                if (subMode != 55) {
                                    int length = stageTableB[slotIndex].length;

                                    if (cachedLength < 0) {
                                        cachedLength = length;
                                    }

                                    if (cachedLength != length) {
                                        stop(false);
                                        cachedLength = length;
                                    }
                                }

                                // Slot 0 is always selectable; any slot whose bonusFlags2 entry is
                                // 0 falls back to it. With currentLevel 2 and slotIndex 1 the
                                // index is 7.
                                if (bonusFlags2[currentLevel * 3 + slotIndex] == 0) {
                                    slotIndex = 0;
                                }

                                // Without a confirm this checks for back (fresh key 19, or action
                                // with fireHeld2), which returns to the previous menu and clears
                                // cachedLength.
                                if (!jumpHeld && (!actionPressed || !cancelPressed)) {
                                    if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                        break menuInput;
                                    }

                                    GameLogic.popState();
                                    pressKey(9);
                                    cachedLength = -1;
                                    actionPressed = false;
                                    break menuInput;
                                }

                                // In subMode 52 with altFlowFlag set, the race starts at once on
                                // the chosen stage; otherwise the options menu 63 opens.
                                if (subMode == 52 && altFlowFlag) {
                                    loadSprite(0, 3 + chosenIndex, 0, 262144);
                                    launchPending = true;
                                    setScreen(2);
                                    currentStage = slotIndex;
                                    GameLogic.loadStage(currentLevel, currentRound, false);
                                } else {
                                    setScreen(subMode == 52 ? 2 : 1);
                                    GameLogic.setScreen(63, false);
                                    menuFlag = 0;
                                    actionPressed = false;
                                    cachedLength = -1;
                                }

                                pressKey(7);
                                break menuInput;
                            case 56: {
                                int softKey;
                                // The buy soft key (175) is offered only when the page has items,
                                // the price of the selected column fits goldBalance and the item
                                // is not yet owned; 174 is always the right key.
                                if (shopItemCount > 0 && itemPrice(selectedCol) <= goldBalance && ownedItems[hintLevel * 6 + selectedCol] == 0) {
                                    softKey = 175;
                                } else {
                                    softKey = -1;
                                }

                                setOptions(softKey, 174);
                                focusBits = -1;
                                MenuScreen.updateShop();
                                break menuInput;
                            }
                            case 60:
                                // Preview screen. Anything other than back rotates the view; back
                                // restores the snapshot taken by subMode 18 option 59.
                                if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                    if (paused2 || pointerDragging) {
                                        if (activeDialog != null) {
                                            lastSelection = activeDialog.type;
                                        } else {
                                            lastSelection = -1;
                                        }

                                        paused2 = false;
                                    }

                                    if (keyPrev || isActive || (actionPressed && activeDialog != null)) {
                                        // An on-screen arrow counts only while pressing is set,
                                        // and the flag is cleared on use, so each press moves one
                                        // step.
                                        if (keyPrev || (activeDialog != null && activeDialog.type == 1 && pressing)) {
                                            if (pressing) {
                                                pressing = false;
                                            }

                                            --dirIndex;
                                            // Stepping back from 0 wraps to 20, and stepping on
                                            // from 20 wraps to 0, which gives 21 directions.
                                            if (dirIndex < 0) {
                                                dirIndex = 20;
                                            }
                                        }

                                        if (isActive || (activeDialog != null && activeDialog.type == 2 && pressing)) {
                                            if (pressing) {
                                                pressing = false;
                                            }

                                            ++dirIndex;
                                            if (dirIndex >= 21) {
                                                dirIndex = 0;
                                            }
                                        }

                                        focusBits = -1;
                                        // Direction 3 and direction 0 each get their own animation
                                        // setup; every other direction starts at half of
                                        // animLength.
                                        if (dirIndex == 3) {
                                            state = 6;
                                            animOffset = 0;
                                            animStart = animLength;
                                        } else if (dirIndex == 0) {
                                            state = 2;
                                            animOffset = 0;
                                        } else {
                                            state = 2;
                                            animOffset = animLength >> 1;
                                        }

                                        pressKey(-1);
                                    }

                                    if (actionPressed) {
                                        actionPressed = false;
                                        lastSelection = -1;
                                    }
                                    break menuInput;
                                }

                                // Restores the eight saved values in snapshot order. Club and
                                // selection go through GolfGameScreen.setClub and updateSelection rather
                                // than direct assignment.
                                needsReload = true;
                                state = savedState[0];
                                GolfGameScreen.setClub(savedState[2]);
                                phase = savedState[1];
                                updateSelection(savedState[3]);
                                animOffset = savedState[4];
                                animStart = savedState[5];
                                viewScale = savedState[6];
                                animLength = savedState[7];
                                GameLogic.popState();
                                focusBits = -1;
                                pressKey(9);
                                break menuInput;
                            case 61:
                                // List paging: listOffset runs from -(listLength - 1) to
                                // listLength - 1 and jumps to 0 past either end. With listLength
                                // 4, stepping back from -3 gives 0.
                                if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                    if (paused2 || pointerDragging) {
                                        if (activeDialog != null) {
                                            lastSelection = activeDialog.type;
                                        } else {
                                            lastSelection = -1;
                                        }

                                        paused2 = false;
                                    }

                                    if (keyPrev || isActive || (actionPressed && activeDialog != null)) {
                                        if (keyPrev || (activeDialog != null && activeDialog.type == 1)) {
                                            --listOffset;
                                            if (listOffset < -listLength + 1) {
                                                listOffset = 0;
                                            }

                                            listChanged = true;
                                        } else if (isActive || (activeDialog != null && activeDialog.type == 2)) {
                                            ++listOffset;
                                            if (listOffset > listLength - 1) {
                                                listOffset = 0;
                                            }

                                            listChanged = true;
                                        }
                                    }

                                    focusBits = -1;
                                    if (actionPressed) {
                                        lastSelection = -1;
                                        actionPressed = false;
                                    }
                                    break menuInput;
                                }

                                GameLogic.popState();
                                pressKey(9);
                                focusBits = -1;
                                break menuInput;
                            case 62:
                                // This screen reacts only to back.
                                if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                    break menuInput;
                                }

                                GameLogic.popState();
                                pressKey(9);
                                focusBits = -1;
                                break menuInput;
                            case 63:
                                // Options menu: gameMode 2 cycles hintLevel through 0 to 3, other
                                // modes only through 2 to 3. In gameMode 1, stepping back from 2
                                // gives 3.
                                if (keyPrev) {
                                    --hintLevel;
                                    if (hintLevel < (gameMode == 2 ? 0 : 2)) {
                                        hintLevel = 3;
                                    }

                                    pressKey(-1);
                                } else if (isActive) {
                                    ++hintLevel;
                                    if (hintLevel > 3) {
                                        hintLevel = gameMode == 2 ? 0 : 2;
                                    }

                                    pressKey(-1);
                                }

                                // A tap on the item already highlighted (paused2) selects it; a
                                // tap on another item only moves the highlight there.
                                if (paused2 || pointerDragging) {
                                    if (activeDialog != null) {
                                        if (paused2 && hintLevel == activeDialog.type) {
                                            setState(hintLevel);
                                        } else {
                                            hintLevel = activeDialog.type;
                                        }
                                    }

                                    paused2 = false;
                                }

                                if (jumpHeld || actionPressed && cancelPressed) {
                                    setState(hintLevel);
                                }

                                // Acts only after the blink ends: option 0 opens 56, 1 opens 64, 2
                                // opens 65 and 3 starts play, either resuming the active slot or
                                // starting a race.
                                if (!selectBlinking && selectedOption != -1) {
                                    hintLevel = selectedOption;
                                    switch(hintLevel) {
                                        case 0:
                                            GameLogic.setScreen(56, false);
                                            break;
                                        case 1:
                                            GameLogic.setScreen(64, false);
                                            break;
                                        case 2:
                                            GameLogic.setScreen(65, false);
                                            break;
                                        case 3:
                                            // The active slot is resumed only for activeSlot above
                                            // 0 with menuFlag 1; otherwise a race starts on screen
                                            // 1 for gameMode 1 and on screen 2 for the others.
                                            if (activeSlot > 0 && menuFlag == 1) {
                                                currentRound = activeSlot;
                                                currentLevel = selectedGroup;
                                                roundLength = firstUsedSlot();
                                                startOffset = 0;
                                                changeState(3);
                                            } else {
                                                loadSprite(0, 3 + chosenIndex, 0, 262144);
                                                launchPending = true;
                                                if (gameMode == 1) {
                                                    setScreen(1);
                                                } else {
                                                    setScreen(2);
                                                }

                                                GameLogic.loadStage(currentLevel, currentRound, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    resetSelection();
                                    pressKey(7);
                                } else if (isKeyFresh(19) || (actionPressed && fireHeld2)) {
                                    GameLogic.setMode(2);
                                    pressKey(9);
                                }

                                actionPressed = false;
                                break menuInput;
                            case 64: {
                                int softKey = -1;
                                // The equip soft key appears only for an owned item not yet
                                // equipped. The compare with leftSoftKey avoids repeating
                                // setOptions and the redraw on every frame.
                                if (shopItemCount > 0 && ownedItems[hintLevel * 6 + selectedCol] == 1 && equippedItems[hintLevel * 6 + selectedCol] == 0) {
                                    softKey = 175;
                                }

                                if (leftSoftKey != softKey) {
                                    setOptions(softKey, 174);
                                    focusBits = -1;
                                }

                                MenuScreen.updateShop();
                                break menuInput;
                            }
                            case 65:
                                // Two options, 0 and 1, that wrap. A confirm key or pointer
                                // confirm selects; when the choice is acted on, option 1 opens 67
                                // starting at subIndex 0.
                                if (keyPrev) {
                                    --hintLevel;
                                    if (hintLevel < 0) {
                                        hintLevel = 1;
                                    }

                                    pressKey(-1);
                                } else if (isActive) {
                                    ++hintLevel;
                                    if (hintLevel > 1) {
                                        hintLevel = 0;
                                    }

                                    pressKey(-1);
                                }

                                if (paused2 || pointerDragging) {
                                    if (activeDialog != null) {
                                        if (paused2 && hintLevel == activeDialog.type) {
                                            setState(hintLevel);
                                        } else {
                                            hintLevel = activeDialog.type;
                                        }
                                    }

                                    paused2 = false;
                                }

                                if (jumpHeld || (actionPressed && cancelPressed)) {
                                    setState(hintLevel);
                                }

                                if (!selectBlinking && selectedOption != -1) {
                                    hintLevel = selectedOption;
                                    switch(hintLevel) {
                                        case 0:
                                            GameLogic.setScreen(66, false);
                                            break;
                                        case 1:
                                            GameLogic.setScreen(67, false);
                                            subIndex  = 0;
                                            break;
                                        default:
                                            break;
                                    }

                                    pressKey(7);
                                    break menuInput;
                                }

                                // With no selection this frame, back returns to the previous menu
                                // and leaves hintLevel on option 3.
                                if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                    break menuInput;
                                }

                                GameLogic.popState();
                                hintLevel = 3;
                                pressKey(9);
                                break menuInput;
                            case 66:
                                // Four options, 0 to 3, that wrap. Every move resets idleTicks so
                                // the idle counter counts only time without input.
                                if (keyPrev) {
                                    --hintLevel;
                                    idleTicks = 0;
                                    if (hintLevel < 0) {
                                        hintLevel = 3;
                                    }

                                    pressKey(-1);
                                } else if (isActive) {
                                    ++hintLevel;
                                    idleTicks = 0;
                                    if (hintLevel > 3) {
                                        hintLevel = 0;
                                    }

                                    pressKey(-1);
                                }

                                if ((paused2 || pointerDragging) && activeDialog != null) {
                                    hintLevel = activeDialog.type;
                                    idleTicks = 0;
                                    paused2  = false;
                                }

                                if (!jumpHeld && (isKeyFresh(19) || (actionPressed && fireHeld2))) {
                                    GameLogic.popState();
                                    pressKey(9);
                                }
                                break menuInput;
                            case 67:
                                // Up and down move subIndex but clamp it at 0 and 3 instead of
                                // wrapping; hintLevel becomes -1 only when subIndex actually
                                // changed.
                                if (isTouch || (actionPressed && activeDialog != null && activeDialog.type == 3)) {
                                    --subIndex;
                                    idleTicks = 0;
                                    if (subIndex < 0) {
                                        subIndex = 0;
                                    } else {
                                        hintLevel = -1;
                                    }

                                    pressKey(-1);
                                } else if (downHeld || (actionPressed && activeDialog != null && activeDialog.type == 4)) {
                                    ++subIndex;
                                    idleTicks = 0;
                                    if (subIndex > 3) {
                                        subIndex = 3;
                                    } else {
                                        hintLevel = -1;
                                    }

                                    pressKey(-1);
                                }

                                // hintLevel wraps over 0 to 2, or stays at 0 when subIndex is 7.
                                if (keyPrev) {
                                    --hintLevel;
                                    idleTicks = 0;
                                    if (hintLevel < 0) {
                                        if (subIndex == 7) {
                                            hintLevel = 0;
                                        } else {
                                            hintLevel = 2;
                                        }
                                    }

                                    pressKey(-1);
                                } else if (isActive) {
                                    ++hintLevel;
                                    idleTicks = 0;
                                    if (hintLevel > (subIndex == 7 ? 0 : 2)) {
                                        hintLevel = 0;
                                    }

                                    pressKey(-1);
                                }

                                // Rects of type 10 or more select option type - 10. With subIndex
                                // 3, options above 3 are ignored, so type 15 leaves the highlight
                                // as it was.
                                if ((paused2 || pointerDragging) && activeDialog != null && activeDialog.type >= 10) {
                                    int option = activeDialog.type - 10;
                                    if (subIndex != 3 || option <= 3) {
                                        hintLevel = option;
                                    }

                                    paused2 = false;
                                }

                                if (!jumpHeld && (isKeyFresh(19) || (actionPressed && fireHeld2))) {
                                    GameLogic.popState();
                                    pressKey(9);
                                }

                                actionPressed = false;
                                break menuInput;
                            case 68:
                                // Advances on a fresh key 5, a pointer action, or a pointer move
                                // that lands on no rect; it then stops playback and opens 56 when
                                // altFlowFlag is set, or 63 otherwise.
                                if (!isKeyFresh(5) && (!pointerDown || activeDialog != null) && !actionPressed) {
                                    break menuInput;
                                }

                                stop(false);
                                actionPressed = false;
                                if (altFlowFlag) {
                                    GameLogic.setScreen(56, false);
                                    break menuInput;
                                }

                                GameLogic.setScreen(63, false);
                                menuFlag = 1;
                                break menuInput;
                            default:
                                break;
                        }

                        // Once ended, the saved resume command is dropped, so initDelay cannot
                        // restart it.
                        if (ended) {
                            lastKey2 = -1;
                            focusBits = -1;
                        }

                        // While the subMode 16 list is still scrolling in, touches are cleared.
                        // The scroll grows by 80 each frame below, so with entryCount 3 it settles
                        // after three frames.
                        if (subMode == 16 && scrollOffset < 80 * entryCount) {
                            clearTouch();
                        }

                        // Everything up to the matching else is the non-back path; the else
                        // handles a fresh key 19 or an action with fireHeld2 as back.
                        if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                            // Subs 7, 8 and 57 are two-choice screens handled with left and right;
                            // all others are vertical lists.
                            if (subMode != 8 && subMode != 7 && subMode != 57) {
                                if (!keyPrev && !isActive) {
                                    if (isTouch) {
                                        if (53 == subMode && hintLevel <= 0) {
                                            hintLevel = 0;
                                        } else if (51 != subMode && 54 != subMode) {
                                            // Shift binds tighter than OR and addition tighter
                                            // than shift, so for hintLevel 2 this ORs 1 << 6
                                            // (0x40); the later line adds 0x1000 for the new
                                            // position, giving 0x1040.
                                            focusBits |= 1 << 4 + hintLevel;
                                            MenuScreen.moveUp();
                                            // Skips disabled options. At least one option must be
                                            // enabled, or this loop does not end.
                                            while (isDisabled(hintLevel)) {
                                                MenuScreen.moveUp();
                                            }
                                            focusBits |= 1 << 4 + hintLevel | 0x1000;
                                        }
                                    } else if (downHeld) {
                                        // List 53 clamps the highlight at its last entry instead
                                        // of wrapping.
                                        if (53 == subMode && hintLevel >= entryCount - 1) {
                                            hintLevel = entryCount - 1;
                                        } else if (51 != subMode && 54 != subMode) {
                                            focusBits |= 1 << 4 + hintLevel;
                                            MenuScreen.moveDown();
                                            while (isDisabled(hintLevel)) {
                                                MenuScreen.moveDown();
                                            }
                                            focusBits |= 1 << 4 + hintLevel | 0x1000;
                                        }
                                    } else if (paused2 || pointerDragging || keyPrev || isActive) {
                                        if (activeDialog != null) {
                                            if (activeDialog.type != hintLevel) {
                                                // List 18 packs its choice as (type - 10) / 10 for
                                                // types of 10 or more, so type 31 selects option 2.
                                                // Other lists ignore rect types of 20 or more.
                                                if (subMode == 18) {
                                                    if (activeDialog.type >= 10) {
                                                        hintLevel = (activeDialog.type - 10) / 10;
                                                    } else {
                                                        hintLevel = activeDialog.type;
                                                    }
                                                } else if (activeDialog.type < 20) {
                                                    hintLevel = activeDialog.type;
                                                }
                                            } else if ((subMode == 54 || subMode == 51) && paused2) {
                                                selectBlinking = false;
                                                selectedOption = hintLevel;
                                            }
                                            focusBits |= 1 << 4 + hintLevel | 0x1000;
                                        }
                                        paused2 = false;
                                    }
                                } else if (51 == subMode || 54 == subMode) {
                                    // In 51 and 54, left or right toggles between the two entries
                                    // 0 and 1.
                                    hintLevel = hintLevel == 0 ? 1 : 0;
                                }
                            } else if (keyPrev || isActive || (paused2 || pointerDragging) && activeDialog != null && activeDialog.type != hintLevel) {
                                // With a rect under the pointer its type is used; otherwise the
                                // two-choice screen toggles, 0 becoming 1 and anything else
                                // becoming 0, including -1.
                                hintLevel = activeDialog != null ? activeDialog.type : hintLevel != -1 && hintLevel == 0 ? 1 : 0;
                                paused2 = false;
                                pressKey(-1);
                            }

                            if (51 == subMode || 54 == subMode) {
                                int softKey = -1;
                                // The choose soft key appears only for entries unlocked in
                                // bufferC.
                                if (bufferC[hintLevel] == 1) {
                                    softKey = 175;
                                }
                                if (leftSoftKey != softKey) {
                                    setOptions(softKey, 174);
                                    focusBits = -1;
                                }
                            }

                            if (subMode == 18) {
                                // Entering list 18 after the preview restarts its highlight at 0.
                                if (needsReload) {
                                    needsReload = false;
                                    hintLevel = 0;
                                }
                                if (isActive) {
                                    MenuScreen.scroll(1);
                                } else if (keyPrev) {
                                    MenuScreen.scroll(-1);
                                }
                            }

                            // Grouping: a confirm key, or a pointer action that is either
                            // cancelPressed or on a rect of type below 20 outside 51 and 54.
                            if (jumpHeld || actionPressed && (activeDialog != null && subMode != 54 && subMode != 51 && activeDialog.type < 20 || cancelPressed)) {
                                setState(hintLevel);
                            }

                            if (!selectBlinking && selectedOption != -1) {
                                // The assignment runs first; options 0 to 2 play the select sound,
                                // except on screens 7 and 18 before the game has ended.
                                if ((hintLevel = selectedOption) <= 2 && (subMode != 7 && subMode != 18 || ended)) {
                                    stopAudio();
                                }
                                int keepSoftKeys = 0;
                                // Options handled by isSelected skip the screen-specific
                                // switch.
                                if (!isSelected(hintLevel)) {
                                    switch (subMode) {
                                        case 6:
                                            MenuScreen.openMenu(entryValue(hintLevel));
                                            pressKey(7);
                                            break;
                                        case 7:
                                            if (hintLevel == 0 && menuVariant == 2) {
                                                // Option 0 on screen 7 with menuVariant 2 keeps the
                                                // soft keys, which skips the extra pressKey(7) after
                                                // the switch.
                                                keepSoftKeys = 1;
                                            }
                                            pressKey(7);
                                            MenuScreen.confirm();
                                            break;
                                        case 8:
                                            // Option 0 turns sound on. The screen then closes into
                                            // subMode -1 with the exit sentinel, so gameState 12
                                            // follows once the transition timer drops below zero.
                                            soundEnabled = hintLevel == 0;
                                            MenuScreen.applySettings();
                                            subMode = -1;
                                            GameLogic.clearStack();
                                            pendingMenu = 9999;
                                            menuState[0] = soundEnabled ? 66 : 67;
                                            pressKey(7);
                                            break;
                                        case 16:
                                            MenuScreen.closeList();
                                            pressKey(7);
                                            break;
                                        case 18:
                                            if (hintLevel == 0 && activeDialog != null) {
                                                // menuState[0] stores 66 plus the ones digit of the
                                                // tapped rect's type; this line reads activeDialog,
                                                // so it relies on a rect being under the pointer.
                                                menuState[0] = 66 + activeDialog.type % 10;
                                            }
                                            switch (entryValue(hintLevel)) {
                                                case 56:
                                                case 57:
                                                case 58:
                                                    listChanged = true;
                                                    MenuScreen.scroll(0);
                                                    break;
                                                case 59:
                                                    // Snapshot in the order that subMode 60 restores,
                                                    // taken before the preview overwrites animation and
                                                    // view values with fixed ones.
                                                    savedState[0] = state;
                                                    savedState[1] = phase;
                                                    savedState[2] = clubIndex;
                                                    savedState[3] = selectionIndex;
                                                    savedState[4] = animOffset;
                                                    savedState[5] = animStart;
                                                    savedState[6] = viewScale;
                                                    savedState[7] = animLength;
                                                    windSprite.setRange(210, 220);
                                                    paused2 = false;
                                                    state = 2;
                                                    animOffset = 0;
                                                    phase = 1;
                                                    viewScale = 1;
                                                    animLength = 6553600;
                                                    dirIndex = 0;
                                                    GameLogic.setScreen(60, false);
                                                    break;
                                                case 60:
                                                    GameLogic.showAbout();
                                                    break;
                                                case 61:
                                                    GameLogic.setScreen(62, false);
                                                    break;
                                                case 62:
                                                    GameLogic.setMode(3);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The selected option's focus bit is set so its item
                                            // is redrawn.
                                            focusBits |= 1 << 4 + hintLevel;
                                            if (hintLevel != 0 && ended) {
                                                pressKey(7);
                                            }
                                            break;
                                        case 51:
                                            // Locked entries do nothing beyond the key sound.
                                            // Entry hintLevel maps to course hintLevel + 1, and
                                            // gameMode 2 continues to level select 52.
                                            if (bufferC[hintLevel] == 1) {
                                                chosenIndex = hintLevel;
                                                gameMode = 2;
                                                enterLevel(hintLevel + 1);
                                                GameLogic.setScreen(52, false);
                                                focusBits = -1;
                                            }
                                            pressKey(7);
                                            break;
                                        case 54:
                                            if (bufferC[hintLevel] == 1) {
                                                chosenIndex = hintLevel;
                                                // Game mode 1 is refused when selectionStack marks the
                                                // current mode as 10.
                                                if (selectionStack[GameLogic.stackTop] == 10) {
                                                    GameLogic.startNewGame();
                                                } else {
                                                    gameMode = 1;
                                                    enterLevel(hintLevel + 1);
                                                    GameLogic.setScreen(55, false);
                                                }
                                                focusBits = -1;
                                            }
                                            pressKey(7);
                                            break;
                                        case 57:
                                            if (hintLevel == 0) {
                                                // Both save arrays are indexed by gameMode - 1, so
                                                // gameMode must be 1 or 2 here. Option 0 continues,
                                                // either resuming a race directly or rebuilding the
                                                // menus from the save slot; any other option starts
                                                // a new game.
                                                if (allowFlags[gameMode - 1] == 1) {
                                                    inActionA = true;
                                                    GameLogic.popState();
                                                    inActionA = false;
                                                    GameLogic.clearStack();
                                                    GameLogic.loadStage(-1, -1, true);
                                                    loadSprite(0, 3 + chosenIndex, 0, 262144);
                                                    changeState(3);
                                                } else {
                                                    if (gameMode == 2) {
                                                        restoreState();
                                                        chosenIndex = saveSlots[gameMode - 1][3];
                                                        courseId = (short) getLevelValue(1 + chosenIndex, 0);
                                                        GameLogic.updateRating();
                                                        cellFlags[0] = recordValue;
                                                        GameLogic.setScreen(52, true);
                                                    } else {
                                                        // Copies 18 item states back from save slot
                                                        // positions 42 and 60, the same layout that cheat B
                                                        // and the save code use.
                                                        for (int i = 0; i < 18; i++) {
                                                            ownedItems[i] = (byte) saveSlots[gameMode - 1][i + 42];
                                                            equippedItems[i] = (byte) saveSlots[gameMode - 1][i + 60];
                                                        }
                                                        chosenIndex = saveSlots[gameMode - 1][3];
                                                        courseId = (short) getLevelValue(1 + chosenIndex, 0);
                                                        GameLogic.updateRating();
                                                        GameLogic.setScreen(55, true);
                                                    }
                                                    setCommand(1, true);
                                                }
                                            } else {
                                                // A new game on a slot never used sets
                                                // pendingRefresh, so leaving 51 or 54 later saves
                                                // the records once.
                                                if (slotUsed[gameMode - 1] == 0) {
                                                    pendingRefresh = true;
                                                }
                                                activeSlot = 0;
                                                MenuScreen.reload(true);
                                                GameLogic.updateRating();
                                                if (gameMode == 2) {
                                                    GameLogic.setScreen(51, true);
                                                } else {
                                                    GameLogic.setScreen(54, true);
                                                }
                                                setCommand(1, true);
                                            }
                                            pressKey(7);
                                            System.out.println(" select 14");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // An extra key sound plays when a left soft key is shown, except
                                // on screens 8 and 18 or when screen 7 asked to keep its soft
                                // keys.
                                if (subMode != 8 && subMode != 18 && leftSoftKey != -1 && keepSoftKeys == 0) {
                                    pressKey(7);
                                }
                                actionPressed = false;
                                resetSelection();
                            }

                            if (subMode == 16 && scrollOffset < 80 * entryCount) {
                                // Advances the list scroll-in by one 80-pixel step per frame until
                                // it covers all entries.
                                scrollOffset += 80;
                                focusBits = -1;
                            }

                            if (isTouch || downHeld || keyPrev || isActive) {
                                focusBits = -1;
                            }
                        } else {
                            // (A or ended) and not ended reduces to A and not ended: command 0
                            // restarts only for options 0 to 2, before the end, outside screens 7
                            // and 18.
                            if (hintLevel <= 2 && (subMode != 7 && subMode != 18 || ended) && !ended) {
                                setCommand(0, true);
                            }

                            switch (subMode) {
                                case 6:
                                    MenuScreen.openMenu(47);
                                    pressKey(9);
                                    break;
                                case 7:
                                case 57:
                                    // inActionA is true only for the duration of the GameLogic.popState()
                                    // call.
                                    inActionA = true;
                                    GameLogic.popState();
                                    inActionA = false;
                                    pressKey(9);
                                    break;
                                case 18:
                                    if (ended) {
                                        scrollEnabled = false;
                                    }
                                    inActionA = true;
                                    GameLogic.popState();
                                    inActionA = false;
                                    pressKey(9);
                                    break;
                                case 51:
                                case 54:
                                    // Saves only when a new game had started on an unused slot,
                                    // then clears the flag so the save happens once.
                                    if (pendingRefresh) {
                                        GameRenderer.persistState(false);
                                        describeCode(20 + currentMenu);
                                        pendingRefresh = false;
                                    }
                                    GameLogic.popState();
                                    pressKey(9);
                                    break;
                                case 52:
                                case 55:
                                case 56:
                                case 63:
                                case 64:
                                case 65:
                                    GameLogic.popState();
                                    pressKey(9);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // These updates run every frame in menu state, including frames where a
                    // handler broke out early.
                    MenuScreen.updateScroll();
                    MenuScreen.updateHighlight();
                    MenuScreen.updateTimers();
                    // Clears any unconsumed pointer action so it cannot carry over into the next
                    // frame.
                    actionPressed = false;

                    // The list flag is raised on any navigation key for the paged and preview
                    // screens, and for shop pages only when they are empty.
                    if ((isTouch || downHeld || keyPrev || isActive) && (subMode == 65 || subMode == 67
                            || subMode == 56 && shopItemCount == 0
                            || subMode == 64 && shopItemCount == 0 || subMode == 60 || subMode == 61
                            || subMode == 62 || subMode == 55)) {
                        listChanged = true;
                    }

                    refreshMenu();
                    if (controlMode == 2 && hasFlagged && subMode != 13 && subMode != 56) {
                        resetTransition();
                    }
                    break;
                case 12:
                    // Steps 1 to 24 run through runStep with the frame counter; since 11 to 24 are
                    // caught by the first branch, GameLogic.checkRestart runs from step 25 on.
                    if (exitCode >= 1 && exitCode < 25) {
                        runStep(exitCode);
                        actionPressed = false;
                    } else if (exitCode > 10) {
                        GameLogic.checkRestart();
                    }
                    break;
                case 13:
                case 14:
                    launchSelection();
                    break;
                case 15:
                    GameRenderer.updateScroll();
                    break;
                case 16:
                    startGame();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }

        try {
            switch(gameState) {
                case 0:
                case 1:
                    setClipRect(graphics, 0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    int frameCount = screenBack.getFrameCount(0);
                    // One animation frame per 27/8 frames: frameCounter 27 gives 8 (216 / 27).
                    // Once past the last frame it holds there; with 10 frames, frameCounter 34
                    // gives 10, so frame 9 is drawn.
                    int scrollY = (frameCounter << 3) / 27;
                    if (scrollY < frameCount) {
                        // Drawn at 120, 160, the centre of the 240 by 320 area cleared above.
                        screenBack.draw(graphics, 0, scrollY, 120, 160, 0);
                    } else {
                        screenBack.draw(graphics, 0, frameCount - 1, 120, 160, 0);
                    }
                    break;
                case 3:
                    MenuScreen.paintIntro(graphics);
                    break;
                case 4:
                    GolfGameScreen.render(graphics);
                    break;
                case 11:
                    MenuScreen.paintBackground(graphics);
                    MenuScreen.paintMenu(graphics);
                    break;
                case 12:
                    GameLogic.drawLoading(graphics);
                    break;
                case 13:
                case 14:
                    Graphics panelGraphics = graphics;

                    // An exception in GameRenderer.paintInfo is swallowed here.
                    try {
                        GameRenderer.paintInfo(panelGraphics);
                    } catch (Exception ex) {
                    }
                    break;
                case 15:
                    GameRenderer.paintScroll(graphics);
                    break;
                case 16:
                    // The backdrop and overlay are redrawn only when marked dirty; otherwise the
                    // stored image is copied as it is.
                    if (backBufferDirty) {
                        drawLoading(backGraphics);
                        drawPopup(backGraphics);
                        backBufferDirty = false;
                    }

                    graphics.drawImage(backBuffer, 0, 0, 0);
                    focusBits = 4;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }

        // Short-circuit: the counter is decremented only while positive and blinking. With
        // eventDelay 3, the blink ends after the third frame, and the menu acts on the option on
        // the next frame.
        if (eventDelay > 0 && selectBlinking && --eventDelay <= 0) {
            selectBlinking = false;
        }
    }

    static boolean stateChanged;
    public static boolean soundReady;
    public static int activeCount;
    static TextRenderer mainPanel;
    static TextRenderer sidePanel;
    static TextRenderer topPanel;
    static int offsetX;
    static int offsetY;
    static boolean redrawNeeded;
    private static boolean validContext;
    /**
     * Entry 9 decoded in loading step 27 as little-endian 16-bit values.
     */
    static short[] sineTable;
    static byte[] atanTable;
    static int[] actorFlags;
    private static int freeSlot;
    private static int loadedSheet;
    private static int hudOffset;
    static int pivotX;
    static int pivotY;
    static int shotQuality;
    public static int score;
    private static TextRenderer loadedSprite;
    static int[] workVector = new int[3];
    static Widget windSprite;
    static short[] stringIndex;
    static Widget bossSprite;
    static Widget dataHeader;
    static Image bufferImage;
    private static Widget cursorSprite;
    static int currentMap;
    static boolean animationFrozen;

    // Reads 11 little-endian 16-bit values from the start of the buffer.
    static int[] readShortArray(byte[] data, int count) {
        int[] values = new int[11];
        for (int i = 0; i < 11; i++) {
            values[i] =
                    (data[(i << 1)] & 0xFF) + ((data[((i << 1) + 1)] & 0xFF) << 8);
        }
        return values;
    }

    static int[] readIntArray(byte[] data) {
        int count = data.length >> 2;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = (data[(i << 2)] & 0xFF) + ((data[((i << 2) + 1)] & 0xFF) << 8) + ((data[((i << 2) + 2)] & 0xFF) << 16) + ((data[((i << 2) + 3)] & 0xFF) << 24);
        }
        return values;
    }

    // Writes the value little-endian at bytes 8 and 9.
    static int writeShort(byte[] data, int offset, short value) {
        data[8] = ((byte) value);
        data[9] = ((byte) (value >>> 8));
        return 10;
    }

    static int writeInt(byte[] data, int offset, int value) {
        data[(offset++)] = ((byte) value);
        data[(offset++)] = ((byte) (value >>> 8));
        data[(offset++)] = ((byte) (value >>> 16));
        data[(offset++)] = ((byte) (value >>> 24));
        return offset;
    }

    // Reads a little-endian 16-bit value from bytes 8 and 9.
    static short readShort(byte[] data, int offset) {
        return (short) ((data[8] & 0xFF) | ((data[9] & 0xFF) << 8));
    }

    static int readInt(byte[] data, int offset) {
        return (data[(offset++)] & 0xFF) | ((data[(offset++)] & 0xFF) << 8) | ((data[(offset++)] & 0xFF) << 16) | ((data[(offset)] & 0xFF) << 24);
    }

    private static void runStep(int stepIndex) {
        try {
            switch (stepIndex) {
                case 1:
                    try {
                        loadStrings("/0");
                        MusicPlayer.initTracks(27);

                        for (int j = 0; j < 27; j++) {
                            MusicPlayer.loadTrack("/19", j);
                        }
                        break;
                    } catch (Exception loadException) {
                        return;
                    }
                case 2:
                    sprites = new TextRenderer[20];
                    loadResource("/20");
                    break;
                case 23:
                    closeStream();

                    screenBack = sprites[7];

                    bossSprite = new Widget();
                    bossSprite.attachItem(sprites[13], 0);

                    dataHeader = new Widget();
                    dataHeader.attachItem(sprites[19], 0);

                    cursorSprite = new Widget();
                    cursorSprite.attachItemAt(sprites[18], 0, 1);

                    windSprite = new Widget();
                    windSprite.attachItem(sprites[8], 7);

                    loadSprite(0, 3, 0, 262144);
                    loadSprite(11, 10, 0, 262144);
                    loadSprite(2, 10, 1, 262144);
                    loadSprite(1, 10, 2, 262144);
                    loadSprite(4, 10, 3, 262144);
                    loadSprite(5, 10, 4, 262144);
                    loadSprite(6, 10, 5, 262144);
                    loadSprite(7, 10, 6, 262144);
                    loadSprite(8, 10, 7, 262144);
                    loadSprite(9, 10, 8, 262144);
                    loadSprite(10, 10, 9, 262144);

                    currentMap = -1;

                    System.gc();
                    break;
                case 24:
                    if (soundEnabled) {
                        setCommand(0, true);
                    }
                    break;
                default:
                    switch (stepIndex -= 3) {
                        case 8:
                        case 19:
                        case 7:
                        case 0:
                        case 14:
                        case 11:
                        case 10:
                        case 13:
                        case 18:
                        case 9:
                        case 1:
                            sprites[stepIndex] = createPanel(stepIndex, 1, true, true);
                            return;
                    }
                    sprites[stepIndex] = createPanel(stepIndex, 0, false, false);
                    break;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public static void resetFlags() {
        validContext = false;
        isTouch = false;
        downHeld = false;
        keyPrev = false;
        isActive = false;
        fireHeld = false;
        jumpHeld = false;
        exitRequested = false;
        fullscreen = false;
        hintsOn = false;
        cancelHeld = false;
        helpHeld = false;
        clearKeys();
    }

    public static String describeCode(int code) {
        if (code < 0) {
            return null;
        }
        return getTableString(code);
    }

    static String encodeCharB(int code) {
        return "\u0001" + (char) code;
    }

    public static void pressKey(int key) {
        if ((gameState == 13) || (gameState == 14)) {
            return;
        }
        if ((!soundEnabled) || (key < 0)) {
            return;
        }
        playSound(0, key, false);
    }

    public static void setCommand(int key, boolean flag) {
        if (gameState == 13) {
            return;
        }
        if (gameState == 14) {
            return;
        }
        playSound(0, key, true);
        lastKey2 = key;
    }

    private static void playSound(int channel, int track, boolean loud) {
        if (!soundEnabled) {
            return;
        }
        if (track > 10) {
            return;
        }
        if (track == -1) {
            return;
        }
        if (gameState == 13) {
            return;
        }
        if (gameState == 14) {
            return;
        }
        int volume = loud ? 100 : 1;
        MusicPlayer.playTrack(0, track, volume);
    }

    static void enqueueKey(int key) {
        if (!soundEnabled) {
            return;
        }
        if (key < 0) {
            return;
        }
        if (queueHead + queueTail < 5) {
            queueHead += 1;
            keyQueue[(queueHead + queueTail - 1)] = key;
        }
        queueDirty = true;

    }

    public static void stopAudio() {
        MusicPlayer.stopTrack();
    }

    public static void pauseAudio() {
        MusicPlayer.stopTrack();
    }

    private static int sign(int value) {
        if (value == 0) {
            return 0;
        }
        return value < 0 ? -1 : 1;
    }

    static long isqrt(long value) {
        if (value == 0L) {
            return 0L;
        }
        long quarter = value >> 2;
        long root = quarter < 4294967296L ? sqrtFixed(quarter) : isqrt(quarter);
        root = (root << 1) + 1L;
        if (value < root * root) {
            root -= 1L;
        }
        return root;
    }

    // Table-based square root; values of 2^31 - 1 and above are scaled down by 16 bits first.
    public static long sqrtFixed(long value) {
        int scaled = 0;
        if (value >= 2147483647L) {
            value >>= 16;
            scaled = 1;
        }
        int n = (int) value;
        if (value < 0L) {
            n = -n;
        }
        int root;
        if (n >= 65536) {
            int estimate;
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        estimate = bytecodeTable[(n >> 24)] << 8;
                    } else {
                        estimate = bytecodeTable[(n >> 22)] << 7;
                    }
                } else if (n >= 67108864) {
                    estimate = bytecodeTable[(n >> 20)] << 6;
                } else {
                    estimate = bytecodeTable[(n >> 18)] << 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    estimate = bytecodeTable[(n >> 16)] << 4;
                } else {
                    estimate = bytecodeTable[(n >> 14)] << 3;
                }
            } else if (n >= 262144) {
                estimate = bytecodeTable[(n >> 12)] << 2;
            } else {
                estimate = bytecodeTable[(n >> 10)] << 1;
            }
            root = (estimate + 1 + n / estimate) / 2;
        } else {
            if (n < 256) {
                int small = bytecodeTable[n] >> 4;
                if (scaled != 0) {
                    small <<= 8;
                }
                return small;
            }
            if (n >= 4096) {
                if (n >= 16384) {
                    root = (bytecodeTable[(n >> 8)]) + 1;
                } else {
                    root = (bytecodeTable[(n >> 6)] >> 1) + 1;
                }
            } else if (n >= 1024) {
                root = (bytecodeTable[(n >> 4)] >> 2) + 1;
            } else {
                root = (bytecodeTable[(n >> 2)] >> 3) + 1;
            }
        }
        if (root * root > n) {
            root -= 1;
        }
        if (scaled != 0) {
            root <<= 8;
        }
        return root;
    }

    // 16.16 fixed-point multiply.
    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static long fixedMulLong(long a, long b) {
        return (a * b >> 16);
    }

    // 16.16 fixed-point division of the second argument by the first.
    public static int fixedDiv(int divisor, int dividend) {
        if (divisor == 0) {
            divisor = 1;
        }
        return (int) (((long) dividend << 16) / divisor);
    }

    private static long newtonSqrt(long value) {
        long start = value + 65536L;
        long root = start >> 1;
        for (int i = 0; i < 8; i++) {
            root = root + ((value << 16) / root) >> 1;
        }
        return root;
    }

    public static final int randomBelow(int bound) {
        return absValue(random.nextInt()) % bound;
    }

    public static final void setVector(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static final void copyVector(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    public static final void copyToLong(long[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    public static final void subtractVectors(int[] result, int[] from, int[] to) {
        result[0] = to[0] - from[0];
        result[1] = to[1] - from[1];
        result[2] = to[2] - from[2];
    }

    public static final int vectorLength(int[] v) {
        return (int) newtonSqrt(((long) v[0] * v[0] >> 16) + ((long) v[1] * v[1] >> 16) + ((long) v[2] * v[2] >> 16));
    }

    public static final void addVector(int[] v, int[] delta) {
        v[0] += delta[0];
        v[1] += delta[1];
        v[2] += delta[2];
    }

    public static final void addToLong(long[] v, int[] delta) {
        v[0] += (long) delta[0];
        v[1] += (long) delta[1];
        v[2] += (long) delta[2];
    }

    public static final void subVector(int[] v, int[] delta) {
        v[0] -= delta[0];
        v[1] -= delta[1];
        v[2] -= delta[2];
    }

    public static final void scaleVector(int[] v, int factor) {
        v[0] = (int) ((long) v[0] * factor >> 16);
        v[1] = (int) ((long) v[1] * factor >> 16);
        v[2] = (int) ((long) v[2] * factor >> 16);
    }

    public static final void scaleLongVector(long[] v, long factor) {
        v[0] = v[0] * factor >> 16;
        v[1] = v[1] * factor >> 16;
        v[2] = v[2] * factor >> 16;
    }

    private static void crossProduct(int[] result, int[] a, int[] b) {
        long ax = a[0];
        long ay = a[1];
        long az = a[2];
        long bx = b[0];
        long by = b[1];
        long bz = b[2];
        result[0] = (int) (ay * bz - az * by >> 16);
        result[1] = (int) (az * bx - ax * bz >> 16);
        result[2] = (int) (ax * by - ay * bx >> 16);
    }

    public static final int dotProduct(int[] a, int[] b) {
        return (a[0] >> 8) * (b[0] >> 8) + (a[1] >> 8) * (b[1] >> 8) + (a[2] >> 8) * (b[2] >> 8);
    }

    public static final void normalize(int[] v) {
        long x = v[0];
        long y = v[1];
        long z = v[2];
        long length = newtonSqrt(x * x + y * y + z * z >> 16);
        if (length == 0L) {
            length = 1L;
        }
        v[0] = (int) ((x << 16) / length);
        v[1] = (int) ((y << 16) / length);
        v[2] = (int) ((z << 16) / length);
    }

    // Rotates the x/y part of the vector by the given angle in degrees.
    public static final void rotateVector(int[] v, int degrees) {
        int x = v[0];
        int y = v[1];
        int cosValue = cosDegrees(degrees);
        int sinValue = sinDegrees(degrees);
        v[0] = fixedMul(x, cosValue) - fixedMul(y, sinValue);
        v[1] = fixedMul(y, cosValue) + fixedMul(x, sinValue);
    }

    // Rotates the x/y part of the vector by a cosine and sine in 4.12 fixed point.
    public static final void rotate(int[] v, int cosValue, int sinValue) {
        long x = v[0];
        long y = v[1];
        v[0] = (int) (x * cosValue - y * sinValue >> 12);
        v[1] = (int) (y * cosValue + x * sinValue >> 12);
    }

    public static final long distance2D(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return isqrt(dx * dx + dy * dy);
    }

    // Applies a 3x3 rotation (elements 0-8) and translation (elements 9-11) to the point.
    public static final void transform(int[] result, int[] point, int[] matrix) {
        long x = point[0];
        long y = point[1];
        long z = point[2];
        result[0] = (int) ((x * matrix[0] + y * matrix[3] + z * matrix[6] >> 16) + matrix[9]);
        result[1] = (int) ((x * matrix[1] + y * matrix[4] + z * matrix[7] >> 16) + matrix[10]);
        result[2] = (int) ((x * matrix[2] + y * matrix[5] + z * matrix[8] >> 16) + matrix[11]);
    }

    public static final void project(int[] screen, int[] point) {
        long depth = -point[2];
        if (depth > -65536L) {
            screen[0] = 0;
            screen[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        screen[0] = 120 - (int) (scale * point[0] >> 32);
        screen[1] = 210 + (int) (scale * point[1] >> 32);
    }

    public static final void projectToCenter(int[] screen, int[] point) {
        long depth = -point[2];
        if (depth > -65536L) {
            screen[0] = 0;
            screen[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        screen[0] = 120 - (int) (scale * point[0] >> 32);
        screen[1] = 160 + (int) (scale * point[1] >> 32);
    }

    // Builds a view matrix looking from the eye position towards the target.
    public static final void lookAt(int[] matrix, int[] eye, int[] target) {
        long dx = target[0] - eye[0];
        long dy = target[1] - eye[1];
        long dz = target[2] - eye[2];
        long length = newtonSqrt(dx * dx + dy * dy + dz * dz >> 16);
        long forwardX = (dx << 16) / length;
        long forwardY = (dy << 16) / length;
        long forwardZ = (dz << 16) / length;
        long flatLength = newtonSqrt(forwardY * forwardY + forwardX * forwardX >> 16);
        long rightX = (-forwardY << 16) / flatLength;
        long rightY = (forwardX << 16) / flatLength;
        long upX = -forwardZ * rightY >> 16;
        long upY = forwardZ * rightX >> 16;
        long upZ = forwardX * rightY - forwardY * rightX >> 16;
        matrix[0] = (int) rightX;
        matrix[1] = (int) upX;
        matrix[2] = (int) forwardX;
        matrix[3] = (int) rightY;
        matrix[4] = (int) upY;
        matrix[5] = (int) forwardY;
        matrix[6] = 0;
        matrix[7] = (int) upZ;
        matrix[8] = (int) forwardZ;
        long eyeX = eye[0];
        long eyeY = eye[1];
        long eyeZ = eye[2];
        matrix[9] = -(int) (rightX * eyeX + rightY * eyeY >> 16);
        matrix[10] = -(int) (upX * eyeX + upY * eyeY + upZ * eyeZ >> 16);
        matrix[11] = -(int) (forwardX * eyeX + forwardY * eyeY + forwardZ * eyeZ >> 16);
    }

    // Sine from a quarter-wave table; a full turn is 4096 units.
    public static final int sin(int angle) {
        int wrapped = angle & 0xfff;
        if (wrapped > 2048) {
            int lower = wrapped - 2048;
            if (lower > 1024) {
                return -sineTable[2048 - lower];
            }
            return -sineTable[lower];
        }
        if (wrapped > 1024) {
            return sineTable[2048 - wrapped];
        }
        return sineTable[wrapped];
    }

    public static final int cos(int angle) {
        return sin(angle + 1024);
    }

    private static int sinDegrees(int degrees) {
        return sin((degrees << 12) / 360) << 4;
    }

    private static int cosDegrees(int degrees) {
        return cos((degrees << 12) / 360) << 4;
    }

    public static final int atan2Degrees(int x, int y) {
        return atan2(x, y) * 360 >> 12;
    }

    // Angle of the vector in 4096 units per turn, using the arctangent table.
    public static final int atan2(int x, int y) {
        int dx = x >> 8;
        int dy = -(y >> 8);
        if (dx == 0) {
            if (dy >= 0) {
                return 1024;
            }
            return 3072;
        }
        if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) {
                    int index = (dy << 9) / dx;
                    return ((atanTable[index] & 0xff) << 1) + 1;
                }
                int index = (dx << 9) / dy;
                return 1023 - ((atanTable[index] & 0xff) << 1);
            }
            int negY = -dy;
            if (dx >= negY) {
                int index = (negY << 9) / dx;
                return 4095 - ((atanTable[index] & 0xff) << 1);
            }
            int index = (dx << 9) / negY;
            return 3073 + ((atanTable[index] & 0xff) << 1);
        }
        int negX = -dx;
        if (dy >= 0) {
            if (negX >= dy) {
                int index = (dy << 9) / negX;
                return 2047 - ((atanTable[index] & 0xff) << 1);
            }
            int index = (negX << 9) / dy;
            return 1025 + ((atanTable[index] & 0xff) << 1);
        }
        int negY = -dy;
        if (negX >= negY) {
            int index = (negY << 9) / negX;
            return 2049 + ((atanTable[index] & 0xff) << 1);
        }
        int index = (negX << 9) / negY;
        return 3071 - ((atanTable[index] & 0xff) << 1);
    }

    static int randomRange(int min, int max) {
        return min + absValue(random.nextInt()) % (max - min + 1);
    }

    // Moves the free-slot index to the first actor slot that is not in use.
    private static void updateFreeSlot(int slot) {
        if (slot < freeSlot) {
            freeSlot = slot;
        }
        while (freeSlot < 44) {
            if ((actorFlags[freeSlot] & 0x20000) == 0) {
                return;
            }
            freeSlot++;
        }
    }

    static void loadSprite(int slot, int sheet, int frame, int flags) {
        if (slot == 0) {
            if (loadedSheet == sheet) {
                return;
            }
            loadedSheet = sheet;
            loadResource("/21");
            sprites[3] = null;
            sprites[4] = null;
            sprites[5] = null;
            sprites[6] = null;
            sprites[sheet] = createPanel(sheet, 0, false, false);
            loadedSprite = sprites[sheet];
            loadedSprite.attachAt(0, 0, -1, -1);
            loadedSprite.finish();
            closeStream();
        }
        if (actors[slot] == null) {
            actors[slot] = new Widget();
        }
        actors[slot].attachItem(sprites[sheet], frame);
        actors[slot].setFrame(0);
        actorFlags[slot] = 0x20000 | flags & ~0xff;
        if (slot == freeSlot) {
            updateFreeSlot(slot);
        }
    }

    static void drawActor(int slot, Graphics graphics, int x, int y) {
        if ((actorFlags[slot] & 0x20000) == 0) {
            return;
        }
        paintActor(slot, graphics, x, y);
        updateActor(slot);
    }

    private static void updateActor(int slot) {
        if (animationFrozen) {
            return;
        }
        if (actors[slot] == null) {
            return;
        }
        if (actors[slot].isDone()) {
            // Actor is removed once its animation ends.
            if ((actorFlags[slot] & 0x80000) != 0) {
                actors[slot] = null;
                actorFlags[slot] = 0;
                updateFreeSlot(slot);
                return;
            }
            // Animation only continues when it loops.
            if ((actorFlags[slot] & 0x40000) == 0) {
                return;
            }
        }
        actors[slot].startAnimation();
    }

    static void paintActor(int slot, Graphics graphics, int x, int y) {
        if (actors[slot] == null) {
            return;
        }
        if (slot == 0) {
            x += hudOffset;
        }
        actors[slot].setRange(x, y);
        actors[slot].applyFlags();
    }

    private static boolean stepMotion(int index) {
        if ((motionModes[index] & 4) != 0) {
            return false;
        }
        if ((motionModes[index] & 1) != 0 && moving[index]) {
            if (absValue(positions[index] - targetPos[index]) < absValue(stepSize[index])) {
                positions[index] = targetPos[index];
            } else {
                positions[index] += stepSize[index];
            }
            if (positions[index] == targetPos[index]) {
                moving[index] = false;
            }
        }
        return moving[index];
    }

    // Positions are kept with 10 fractional bits.
    static void startMotion(int index, int target, int mode, int duration) {
        moving[index] = (mode & 4) == 0;
        if (!moving[index]) {
            positions[index] = target << 10;
        }
        startPos[index] = positions[index];
        targetPos[index] = target << 10;
        motionModes[index] = mode;
        if ((mode & 1) != 0) {
            if (duration == 0) {
                duration = 64;
            }
            int steps = 1024 / duration;
            stepSize[index] = (targetPos[index] - startPos[index]) / steps;
        }
    }

    private static int motionValue(int index) {
        return positions[index] >> 10;
    }

/*
 * Holds the game's shared static state and the helpers that act on it. It frees per-level caches,
 * reads level bytes and save attributes, and answers terrain queries by mapping 16.16 fixed-point
 * positions to 16-pixel tiles, palette entries and per-tile shade cells. startGame resets units,
 * camera and history, then plays a computer-controlled hole. Each shot runs a four-step search
 * (aim, power search, angle probe, then spread and play) that calls simulateStep and
 * takes the last pathRecords entry as the landing point. Shots are logged to actionQueue until a
 * route result of 3 ends the hole. All state is static and changed in place with no
 * synchronization, so call order matters.
 */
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
    public static int lives2;
    public static boolean isPaused2;
    static TextRenderer buttonSprite;
    static TextRenderer logoSprite;
    static TextRenderer hudScreen;
    static boolean isMuted;
    static short[] animFrames;
    static String versionText;
    static int selectedUnit;
    static int parStreak;
    static int birdieStreak;
    static int eagleStreak;
    static int tileX;
    static int cursorX;
    static int cursorY;
    static int[] targetPos2;
    static int[] altPos;
    static int nextId;
    static int loopCount;
    static int[] pieceRows;
    static int lastKey;
    static int lives;
    /**
     * Rows whose columns 0 and 1 are used as x and y by checkWallRow; rowIndexForY also treats column 1 as
     * a search key that must ascend over the first `lives` rows.
     */
    static int[][] objects;
    static int[][] levelTable2;
    private static int[] tmpPath;
    static int pathLength;
    static int frameTimer;
    static int mapHeight2;
    static byte[] tileIndex;
    static TextRenderer bannerLayer;
    private static byte[] paletteMap;
    static short[] tileIds;
    static byte[] colBuf;
    static TextRenderer activeBank;
    static int[] normalC;
    static int[] accVec;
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
    static int finalRank;
    static int cameraOffset;
    static int angleBase;
    static int windAngle;
    private static long frameStart;
    static boolean done;
    static short[] cacheB;
    static int[] cellA;
    static int[] cellB;
    static int[] cellC;
    static int[] cellD;
    static int[] cameraTarget;
    /**
     * 83 byte buffers of 200 entries each, reallocated by every startGame call; historyLen holds
     * each buffer's fill count.
     */
    static byte[][] history;
    static byte[] historyLen;
    static boolean stopped;
    static int bestMove;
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
    static boolean hasTargetFlag;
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
        
        normals = null;
        cacheB = null;

        cellD = null;
        cellC = null;
        cellA = null;
        cellB = null;

        objects = null;
        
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
    static int rowIndexForY(int value) {
        int low = 0;
        int high = lives - 1;
        while (high - low > 1) {
            // Shifts bind looser than addition, so this is the midpoint (low + high) / 2.
            int mid = low + high >> 1;
            if (value >= objects[mid][1]) {
                low = mid;
            } else {
                high = mid;
            }
        }
        if (objects[low][1] > value) {
            return low;
        } else if (objects[high][1] > value) {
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
        if (isOnGreen(pos)) {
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
    static boolean checkWallRow(int[] result, int[] from, int[] to, int node) {
        result[0] = 0;
        setVector(tmpPath, objects[node][0], objects[node][1], 0);
        GolfGameScreen.computeCollision(result, 3, from, to, tmpPath);
        if (result[0] == 0) {
            return false;
        }
        switch (objects[node][3]) {
            case 0:
            case 31:
                if (pointDistanceInt(startPos2, tmpPath) >= levelTable2[1][1] && objects[node][9] != 13) {
                    GolfGameScreen.computeCollision(result, 1, from, to, tmpPath);
                    if (result[0] == 1) {
                        result[1] = node;
                        return true;
                    }
                }
                break;
            case 1:
                if (!isOnGreen(startPos2)) {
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
    static boolean isImpact() {
        int current = actors[0].getFrame();
        if (actors[0].getCount() == actors[0].animator.getRenderer().getFrameCount(current) - 1)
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
        switch (difficulty) {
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
            GolfGameScreen.endHole(true);
            updateMenu();
            setCommand(-1, true);
            changeState(4);
            parStreak = tileX;
            birdieStreak = cursorX;
            eagleStreak = cursorY;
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
                        if (isOnGreen(currentPos)) {
                            moveStep = 1;
                            candidateIdx = 0;
                            // Half the distance to the first candidate, in 16.16. Mode 10 is tried
                            // first, and mode 9 is used when that half exceeds mode 10's scale.
                            long half = distance2D(currentPos, candidates[0]) >> 1;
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
                            if ((p = half + (scale << 16) * 3L / 100L) >= scale << 16) {
                                moveAngle = 6553600;
                            } else {
                                moveAngle = (int) (p * 100L / scale);
                            }
                            moveAngle = min(100, moveAngle >> 16);
                            moveAngle = max(5, moveAngle);
                            // A result of 3 needs no correction, so the search skips straight to
                            // playing the shot.
                            if ((battleResult = computeRoute(moveStep, moveMode,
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
                            angleLo = min(0, turn);
                            angleHi = max(0, turn);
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
                                computeRoute(0, power, workingMove,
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
                                        if (absValue((finalRank << 16) - radius) > tolerance && tries < 5) {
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
                                = computeRoute(moveStep, moveMode, moveAngle, currentPos, accVec,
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
                                absValue((curDir = atan2Degrees(normalA[0], normalA[1]))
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
                            computeRoute(clubType(club),
                                    club, angle, currentPos, normalA,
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
                        battleResult = computeRoute(moveStep, moveMode, moveAngle, currentPos, bestPos, hasTarget, false, false, false,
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
    public static int groundTypeAt(int[] p) {
        return normalizeIndex(tileAtPos(p));
    }

    public static int tileIndexAt(int x, int y) {
        return normalizeIndex(tileValue(x, y));
    }

/*
 * Holds the game's shared static state, such as map sizes, positions kept scaled by 65536, tile
 * tables and text panels, together with the per-frame logic and lookups that read it. updateGame
 * runs one step. It builds a hint message for the selected unit from tile and route checks and
 * keeps it on screen through the cooldown counter. When the counter runs out it moves to sub-state
 * 19, or, after battle result 3, counts activeLimit down before moving to sub-state 52. The
 * loaders fill paletteMap, tileAtlasIds and the panels from an open resource stream, and the tile
 * lookups need them, so the loaders must run first.
 */
	static boolean playerTurn;

	static TextRenderer headerPanel;
	static TextRenderer popupPanel;
	static TextRenderer messagePanel;
	static int tickCount;

	static int[] tempVector = new int[3];
	static short[] spriteTable;
	static int[] workBuffer;
	static int[] lastPos;
	static int[] nextPos;
	static byte[] mapBytes;

	static byte maxLevel;
	static int cooldown;
	static int mapSize;
	static int mapWidth2;
	static int worldHeight;
	static boolean bonusAwarded;
	static boolean bonusDone;
	public static int activeLimit;
	static TextRenderer tilePanel;
	private static int pixelShift;

	static byte cardTable[][];
	static byte[][] frameBytes;
	static short[] levelTable3;
	static final int blockedFlagsB[];
	static int[] gridValues;
	static int[] selectionStack;
	static int pendingScreen;
	static int progressMax;
	static int progressValue;
	static int pendingCount;
	static int originX;
	static int originY;
	static int gridW;
	static byte[] headerData;
	static byte[] overlayList;
	static byte[] overlayMap;
	static byte[] routeData;
	static short[] spriteIds;
	static short[] spriteAlt;
	static int spriteTotal;
	static int textOffset;
	static boolean flipped;
	static int maxStageIndex;

	public static void updateGame() {
		if (!isSwingDone())
			updateAnimations();

		// A cooldown of -1 means no message is showing, and only then are the hints checked. If a
		// hint is shown, cooldown becomes 35 and is decremented each frame until it reaches 0,
		// which lets the code below run. If nothing is shown, the value drops to -2 and is set
		// back to -1 further down.
		if (cooldown == -1) {
			String s = "";
			boolean flag = false;
			int l = -2;
			boolean flag1 = false;
			// The first hint needs all of these: the selected unit's bit in fontStyle is clear,
			// startPos2 is off the route, the tile under currentPos is kind 2, and maxLevel is
			// below the block value minus one.
			if ((fontStyle & (1 << selectedUnit)) == 0
					&& !isOnGreen(startPos2)
					&& normalizeIndex(tileAtPos(currentPos)) == 2
					&& maxLevel < getBlockAt(currentLevel, currentRound) - 1) {
				flag1 = true;
				if (battleResult != 3) {
					flag = true;
					s += describeCode(128);
					l = -1;
				}
			}
			boolean flag2 = false;
			if (isHuman(selectedUnit) && !isOnGreen(startPos2)
					&& isOnGreen(currentPos)
					&& pointDistanceInt(currentPos, altPos) < 6
					&& battleResult != 3) {
				if (flag)
					s += "\n";
				s += describeCode(127);

				flag = true;
				l = -1;
				flag2 = true;
			}
			// Code 141 is put in front of the text without setting flag, so it appears only when
			// another hint has already set flag.
			if (isHuman(selectedUnit)) {
				if (flag1 && progressValue == progressMax && pendingCount == 0)
					s = describeCode(141) + "\n" + s;

				else if (normalizeIndex(tileAtPos(currentPos)) == 2
						&& !isOnGreen(startPos2) && !flag2
						&& battleResult != 3) {
					s = describeCode(129) + "\n" + s;
					flag = true;
				}
			}
			if (flag) {
				// Returning here skips both the cooldown and the fontStyle bit, so the same checks
				// run again on the next frame.
				if (isTransitioning())
					return;
				pressKey(l);
				Renderer.showMessage(fontText, 0);
				Renderer.setPopup(mainBank, 0);
				showMessage(s, 120, 160, 3, 6, 106, 25);

				cooldown = 35;
			}
			// each unit shows the hint only once
			if (flag1)
				fontStyle |= 1 << selectedUnit;
		}
		cooldown--;

		// Setting cooldown to 0 after the decrement ends any message at once and lets the code
		// below run on this same frame.
		if (exitRequested) {
			exitReason = 4;
			cooldown = 0;
		}
		if (cooldown > 0)
			return;
		cooldown = -1;
		if (isHuman(selectedUnit) || !flipped) {
			if (battleResult == 3) {
				// An activeLimit of -1 is a marker that is only turned into 0 on the first pass.
				// After that, a start value of 2 gives two more returning passes before the
				// post-decrement test finds 0 and moves to sub-state 52.
				if (activeLimit == -1) {
					activeLimit = 0;
					return;
				}
				if (activeLimit-- == 0) {
					if (bonusAwarded && !bonusDone) {
						bonusAwarded = false;
						bonusDone = true;
					}
					setSubState(52);
					cooldown = -1;
					pendingScreen = 11;
					return;
				}
				return;
			}
			// Clearing isFirstRun makes sure the -1 key is queued only once.
			if (isOnGreen(startPos2) && isFirstRun) {
				enqueueKey(-1);
				isFirstRun = false;
			}
		}
		setSubState(19);
	}

	/**
	 * Reads table 4 of resource /16 and maps each non-negative entry of table to a byte of it, so
	 * negative entries leave 0 in paletteMap. Any exception is discarded, and the input array is
	 * returned unchanged.
	 */
	public static short[] buildPaletteMap(short table[])
	{
		try {
			loadResource("/16");

			tilePanel = createPanel(0, 1, false, true);
			byte aBytes[] = readEntry(4);

			paletteMap = new byte[table.length];
			for (int i = 0; i < table.length; i++)
				if (table[i] >= 0)
					paletteMap[i] = aBytes[table[i]];
		}
		catch (Exception e) {
		}
		return table;
	}

	/**
	 * Copies table into tileAtlasIds and reads colorMap before closeStream, so it must be the last
	 * read from the stream that is currently open.
	 */
	public static short[] loadTileMap(short table[])
	{
		colorMap = readEntry(3);
		int i = table.length;
		tileAtlasIds = new short[i];
		
		System.arraycopy(table, 0, tileAtlasIds, 0, i);
		try 
		{
			activeBank = createPanel(1, 1, false, true);
			closeStream();
			System.gc();
			
		}
		catch (Exception e)
		{
		}
		return table;
	}

	// Reads little-endian shorts after a 5-byte header.
	static short[] parseShorts(byte data[])
	{
		// A 9-byte array gives count 2, a trailing odd byte is ignored, and bytes 0x34, 0x12
		// become 0x1234.
		int count = (data.length - 5) / 2;
		short[] result = new short[count];
		int pos = 5;
		for (int i = 0; i < count; i++)
			result[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		return result;
	}

	/**
	 * Positions come in scaled by 65536, and tiles are 16 pixels wide. For a tile of kind 2,
	 * normals holds three ints for each 8-pixel cell counted from originX and originY. With an
	 * offset of (20, 9) and gridW 10 the index is (2 + 1*10)*3 = 36. Every other case copies
	 * fallbackBuffer.
	 */
	private static void getRoomTypeAt(int vector[], int i, int j)
	{
		int k = i >> 16;
		int l = j >> 16;
		if (k < 0 || l < 0 || k >> 4 >= mapWidth || l >> 4 >= mapHeight2) {
			copyVector(vector, fallbackBuffer);
			return;
		}
		int i1;
		if ((i1 = tileIndexAt(k, l)) == 2) {
			int j1;
			if ((j1 = ((k - originX) / 8 + (l - originY) / 8 * gridW) * 3) < 0
					|| j1 >= normals.length) {
				copyVector(vector, fallbackBuffer);
				return;
			}
			setVector(vector, fixedMul(normals[j1], pixelShift),
					fixedMul(normals[j1 + 1], pixelShift), normals[j1 + 2]);

			normalize(vector);
		}
		else
			copyVector(vector, fallbackBuffer);
	}

	/**
	 * The position is shifted down to pixels and counts as on the route only for tile kind 2.
	 */
	static boolean isOnGreen(int pos[]) {
		int i = pos[0];
		int j = pos[1];
		i = i >> 16;
		j = j >> 16;
		if (tileIndexAt(i, j) == 2)
			return true;

		return false;
	}

	/**
	 * A lie that scaledPercent leaves as it is: outside every zone and not on terrain kinds 0, 3
	 * or 6.
	 */
	static boolean isCleanLie(int pos[]) {
		int terrain = groundTypeAt(pos);
		return !inZone(pos) && terrain != 0 && terrain != 3 && terrain != 6;
	}

	static void updateHeight(int pos[]) {
		// Only the z component is changed, sampled from x and y.
		pos[2] = heightAt(pos[0], pos[1]);
	}
	
	private static boolean isInBounds(int pos[]) {
		// The raw values are compared with no shift, against mapWidth2 and worldHeight.
		if (pos[0] < 0 || pos[1] < 0 || pos[0] >= mapWidth2
				|| pos[1] >= worldHeight)
			return false;
		return true;
	}

	
	static void updateSelection(int i) {
		// Unit 0 uses maxStageIndex and any other unit uses its stage state, each minus one.
		// setIndex is called only when the value changes.
		int j = selectedUnit == 0 ? maxStageIndex : playerStatus(selectedUnit);
		j--;
		if (dataHeader.getFrame() != j)
			dataHeader.setFrame(j);
	}

	static void playCue(int i, int j) {

		// Score 4 gives -36, scores 1 to 3 give -47 and any other score gives -55, whatever i is.
		// The actor then starts with i and j.
		if (score == 4) {
			if (i == 7)
				hudOffset = -36;
			else
				hudOffset = -36;
		} else if (score == 3) {
			if (i == 4)
				hudOffset = -47;
			else
				hudOffset = -47;
		} else if (score == 2) {
			if (i == 4)
				hudOffset = -47;
			else
				hudOffset = -47;
		} else if (score == 1) {
			if (i == 2)
				hudOffset = -47;
			else
				hudOffset = -47;
		} else
			hudOffset = -55;

		actors[0].setFrameRange(i, j);
	}

	static boolean isSwingDone() {
		int i = 0;

		// A missing actor counts as ready.
		if (actors[0] == null)
			return true;
		return actors[0].isDone();
	}

	static void updateAnimations() {

		// This parses as (ready and valid and flipped) or ended, so ended on its own skips the
		// sprite update.
		if (isSwingDone() && isValidStage(selectedUnit) && flipped || ended)
			return;

		updateActor(0);
	}
	
	static void setSubState(int i) {
		// The new value is always stored, but only sub-state 0 also adds the menu buttons.
		state = i;
		switch (i) {

		case 0: {
			addGameButtons();
			break;
		}
		}
	}

	public static void loadAssets2() {
		loadResource("/18");
		// For i from 0 to 6 it reads tables 4 to 10 into cardTable and 11 to 17 into frameBytes,
		// so both arrays need at least seven rows.
		for (int i = 0; i <= 6; i++) {
			cardTable[i] = readEntry(i + 4);
			frameBytes[i] = readEntry(i + 11);
		}
		iconA = createPanel((0 + groupBase[currentLevel]), 1, true, true);
		aboutScreen = createPanel(3, 0, false, false);
		closeStream();
	}

	static void loadStageScreen(int i) {
		int j = groupBase[i];
		// Groups 3 and 4 share group 1's panel. altSprites is loaded only for group 0, or for
		// group 2 on even rounds.
		if (j == 3 || j == 4)
			j = 1;

		coinSprite = createPanel(j + 1, 1, true, true);
		System.gc();
		if (j == 0 || (j == 2 && currentRound % 2 == 0))
			altSprites = createPanel(2, 1, true, true);
	}

	static int getCellFlagA(int i)
	{
		// The three getters return 4-bit fields, with A in bits 0 to 3, B in bits 4 to 7 and C in
		// bits 8 to 11. For example, 0x321 gives 1, 2 and 3.
		return cellFlags[i] & 0xf;
	}

	static int getCellFlagB(int i)
	{
		return cellFlags[i] >> 4 & 0xf;
	}

	static int getCellFlagC(int i)
	{
		return cellFlags[i] >> 8 & 0xf;
	}

	static int toPercent(int i)
	{
		// This equals i*20, so 3 gives 60 and 5 gives 100.
		return (i * 100) / 5;
	}

	static int getLevelValue(int i, int j)
	{
		// Each row j holds five values, and i runs from 1 to 5.
		return levelTable3[j * 5 + (i - 1)];
	}

	static int getSpriteOffset()
	{
		// The tile kind under startPos2 chooses the offset table, which is indexed by field C of
		// the selected unit. Kind 2 and unlisted kinds return fixed values.
		int i = tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16);
		if (i == 6) {
			return easySpeeds[getCellFlagC(selectedUnit)];
		} else if (i == 0) {
			return normalSpeeds[getCellFlagC(selectedUnit)];
		} else if (i == 3) {
			return hardSpeeds[getCellFlagC(selectedUnit)];
		} else if (i == 3) {
			return hardSpeeds[getCellFlagC(selectedUnit)];
		} else if (i == 2) {
			return 68812;
		} else {
			return 91750;
		}
	}

	static int getVelocityDelta(int i)
	{
		// Kind 6 is handled like kind 0. The blockedFlagsA match is tested first and gives the
		// negative delta, a blockedFlagsB match gives the positive one, and otherwise the result
		// is 0.
		int j = tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16);
		if (j == 6) {
			j = 0;
		}
		if ((j == 1 && blockedFlagsA[i] == 0)
				|| (j == 0 && blockedFlagsA[i] == 2)
				|| (j == 3 && blockedFlagsA[i] == 1)) {
			return -26214;
		}
		if ((j == 1 && blockedFlagsB[i] == 0)
				|| (j == 0 && blockedFlagsB[i] == 2)
				|| (j == 3 && blockedFlagsB[i] == 1)) {
			return 26214;
		} else {
			return 0;
		}
	}

	static int getScaledStep() {
		// The offset is multiplied by 4.
		return getSpriteOffset() << 2;
	}

	static int clubType(int i) {
		// Values up to 8, negatives included, fall in group 0.
		if (i <= 8)
			return 0;
		return 1;
	}

	public static int getTileAt2(int i, int j) {
		// Coordinates are pixels. Beyond the left or top edge the pixel value becomes 0, and
		// beyond the right or bottom edge it becomes 15 in the last tile.
		int i1 = j;
		int l6 = i;
		int l = i >> 4;
		int k = j >> 4;
		// clamp to the map edges
		if (l6 < 0) {
			l = 0;
			l6 = 0;
		}
		if (l >= mapWidth) {
			l = mapWidth - 1;
			l6 = 15;
		}
		if (i1 < 0) {
			k = 0;
			i1 = 0;
		}
		if (k >= mapHeight2) {
			k = mapHeight2 - 1;
			i1 = 15;
		}
		int k2 = l + k * mapWidth;
		int tile = tileIds[k2] & 0xffff;
		int map = tileIndex[k2] & 0xff;
		// The tile id 0xffff, or a negative lookupShade result, falls back to paletteMap through
		// tileIndex.
		if (tile == 0xffff) {
			return normalizeIndex(paletteMap[map] & 0xff);
		}
		int tileType = lookupShade(l6, i1, k2);
		if (tileType < 0) {
			return normalizeIndex(paletteMap[map] & 0xff);
		}
		return normalizeIndex(tileType);
	}

	static boolean isValidStage(int stageIndex) {
		// Only states 1 to 5 count as valid.
		if (sceneStates[stageIndex] >= 1 && sceneStates[stageIndex] <= 5)
			return true;
		else
			return false;
	}

	static int getLaneRowValue(int laneIndex) {
		// Both lane getters read the row of the selected unit.
		return frameTable[selectedUnit][laneIndex];
	}

	static int getLaneColumnValue(int laneIndex) {
		return cellScores[selectedUnit][laneIndex];
	}

	static boolean isHuman(int laneIndex) {
		if (playerStatus(laneIndex) == 0)
			return true;
		else
			return false;
	}

	static String getStageName(int stageIndex) {
		return describeCode(playerTypes[stageIndex]);
	}

	static String stripPrefix(String s) {
		// Removes everything up to and including the first space, so "A B C" becomes "B C". Text
		// with no space comes back as it is.
		int i = s.indexOf(" ");
		if (i >= 0)
			return s.substring(i + 1, s.length());
		return s;
	}

	private static int surfaceFriction(int i, int j) {
		// Each row holds seven values.
		return spriteIndexB[j * 7 + i];
	}

	static boolean isOutOfRange(int i) {
		// The allowed range is 9 to 10 on the route, 3 to 8 on tile kinds 3, 0 and 6, and 0 to 8
		// otherwise.
		if (i < getMinColumn() || i > getMaxRow() || i < 0 || i >= 11)
			return true;
		return false;
	}

	static int getMinColumn() {
		if (isOnGreen(startPos2))
			return 9;

		if (tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16) == 3
				|| tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16) == 0
				|| tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16) == 6)
			return 3;
		return 0;
	}

	private static int getMaxRow() {
		if (isOnGreen(startPos2))
			return 10;
		return 8;
	}

/*
 * Simulates one launched ball from start to rest with integer fixed-point physics. `simulateStep`
 * seeds the shared static state from launch tables unless it is resuming. It then steps a do-while
 * loop of at most `MAX_ITER` iterations through a flight phase (`raceState` 0) and ground phases
 * (1 and 2). Each step handles walls, ground bounces and capture by a target circle. Position
 * lives in `carState`, velocity in `carPos` and spin in `carAccel`; every step reads and rewrites
 * them, and trail points go to `HitRect`. Step indices of notable events are kept in static fields
 * for callers, and the method returns a shot result code.
 */
    /**
     * Upper bound on loop iterations in one call, so a ball that never settles still ends.
     */
    static final int MAX_ITER = 1000;

    // Shot result codes
    private static final int BATTLE_OUT = 1;
    private static final int BATTLE_BAD = 2;
    private static final int BATTLE_WIN = 3;
    // Phase in which the ball has dropped into the target
    private static final int PHASE_SPIN = 2;

    /**
     * Downward acceleration used in flight and on the ground, and also the base that the drag and
     * lift coefficients are scaled by.
     */
    private static final int GRAVITY = 2108555;

    public static int settingValue;
    static int stateCounter;
    static boolean stateFlag;
    static long lastTimestamp;
    static boolean updateFlag;
    public static boolean optionShown;
    public static boolean optionLocked;
    public static boolean optionActive;
    public static boolean optionSelected;
    static short[] shortBuffer;
    static int[] intBuffer;
    static int currentCondition;
    static int[] pathBuffer = new int[3];
    /**
     * Target centre; the capture test works on coordinates taken relative to it.
     */
    static int[] targetPos;
    static int auxCounter;
    static int auxLimit;
    /**
     * Launch direction in the horizontal plane, built from the `var_fall` angle.
     */
    static int[] normalA;
    static int[] normalB;
    static int[] workVec;
    static int[] forceVec;
    static String commentary_quick_1_player;
    /**
     * Looked up by `chosenIndex`; a value of 3 here halves the extra flight force, and a 3 in
     * `blockedFlagsB` makes it one and a half times larger instead.
     */
    static final int[] blockedFlagsA;
    /**
     * Read at `clubType(segment) + 2 * normalizeIndex(currentCondition)` to get the launch
     * strength scale, with the result treated as a fraction of 256.
     */
    private static short[] sinTable;
    /**
     * Seven entries per `carIndex`, indexed by the normalized ground class; this is the share of
     * impact speed the ball gets back along the normal after a bounce.
     */
    static int[] brakeForce;
    /**
     * Seven entries per `carIndex`, indexed by surface class; used as the rolling friction
     * coefficient.
     */
    static int[] spriteIndexC;
    /**
     * Despite the name, this holds the ball's velocity; positions advance by it times `timeStep`.
     */
    static int[] carPos;
    /**
     * Horizontal launch direction kept fixed for the whole shot, so a later velocity can be
     * compared with it to detect rolling backwards.
     */
    static int[] carVel;
    /**
     * Ball position; on launch it is copied from `var_frame`.
     */
    static int[] carState;
    /**
     * Surface normal for the current step, refilled from terrain or from `fallbackBuffer` before
     * each ground or bounce calculation.
     */
    private static int[] contactForce;
    private static int[] tempForce;
    /**
     * Spin vector; it bends the flight through lift and trades with tangential velocity on each
     * bounce.
     */
    static int[] carAccel;
    /**
     * Extra horizontal force added on every flight step; zero unless `checkRoad` is set, and
     * cleared on each bounce.
     */
    private static int[] tempVec;
    /**
     * Phase of the ball: 0 is flight, 1 and 2 are ground phases, and 2 (`PHASE_SPIN`) also means
     * it is inside the target.
     */
    static int raceState;
    /**
     * Holds the height parameter briefly, then the integer launch elevation; zero selects the flat
     * rolling launch.
     */
    static int onGround;
    /**
     * Earliest step at which the ball entered the target; 10000 means it never did.
     */
    static int bestFinish;
    /**
     * Set on a bounce and consumed by the next flight step.
     */
    static boolean crashed;
    /**
     * Counts bounces; the first one records `crashStep` and clears spin.
     */
    static int bounceCount;
    /**
     * Counts rim contacts that did not capture the ball; from the first one on, `cooldown2` mode
     * multiplies friction by 8.
     */
    static int stuckCount;
    /**
     * Selects alternate target behaviour for one shot and is always cleared to 0 after the loop;
     * when above 0 it blocks capture.
     */
    static byte cooldown2;
    /**
     * One bit per wall type hit, set as `1 << type`; bits 0 and 1 also drive `wallHitStep`,
     * `grassStep` and the spin reset on bounce.
     */
    static int collisionFlags;
    /**
     * When set, the ground phase uses `fallbackBuffer` instead of sampling the terrain normal, and
     * the power modifier is skipped.
     */
    public static boolean ignoreTerrain;
    /**
     * Extra rolling force that decays to nine tenths each time it is applied.
     */
    static int[] slideOffset;
    /**
     * Decremented on every ground step, so the slide lasts at most this many steps.
     */
    static int slideTicks;
    /**
     * Recorded path points indexed by `moveIdx`; the wall test and final rank read entry `moveIdx
     * - 1`.
     */
    static int[][] pathRecords;
    /**
     * Current path record count; stored in the event-step fields below.
     */
    static int moveIdx;
    static int pathIndex;
    static int pathStep;
    /**
     * Result code of the current shot: 0 or one of the `BATTLE_*` values.
     */
    static int battleResult;
    /**
     * First step in ground phase 1; 1000 means not reached, and 0 on a flat launch.
     */
    static int firstGreen;
    /**
     * Step of the first bounce, or of a landing on ground class 4 in race mode; -1 means none.
     */
    static int crashStep;
    /**
     * First step with downward vertical velocity before any bounce, which is the flight apex; -1
     * means none.
     */
    static int spinStart;
    /**
     * Step at which `BATTLE_WIN` was first seen; 1000 means unset until the end of the call.
     */
    static int finishStep;
    /**
     * First step whose horizontal speed dropped under 16384; 0 doubles as unset.
     */
    static int firstDrift;
    /**
     * First step with `collisionFlags` bit 0 set; -1 means none.
     */
    static int wallHitStep;
    static int grassStep;
    /**
     * -2 on launch; rewritten on each race-mode landing from the ground class (-1, 4, 5 or 6).
     */
    static int penaltyMode;
    static int displacement_angle;
    static int sceneRepaint;
    static int stepFlag;
    static Graphics graphics;
    /**
     * Number of (step, wall type) pairs in `contactLog`.
     */
    static int checkCount;
    /**
     * Pairs stored flat: [2k] is the step before the contact and [2k+1] is the wall type.
     */
    static int[] contactLog;

    /**
     * Runs the ball until it rests, leaves, is captured or hits `MAX_ITER`, and returns
     * `battleResult`. With `reChecking` false it first rebuilds launch speed, spin and every event
     * field. With `reChecking` true it resumes from whatever static state is left, for example
     * after a call with `processMode`, which stops at the first bounce. `ObstacleCalc` replaces
     * terrain lookups with fixed values and skips out-of-bounds and target tests. `raceMode`
     * records trail points and penalties, and `renderMode` turns on wall collision in flight.
     */
    public static int simulateStep(int carIndex, int param_t, int param_u, int[] var_frame, int var_fall,
            boolean checkRoad, boolean processMode, boolean ObstacleCalc, boolean renderMode, boolean raceMode,
            boolean reChecking, int timeStep) {
        // The two shifts by 8 sign-extend the low 24 bits, and the final shift converts to a
        // 16-bit fraction; a stored 0x00FFFFFF becomes -1 and then -65536.
        int angleParam = segmentAngle[param_t] << 8 >> 8 << 16;
        int heightParam = carHeight[param_t] << 16;
        if (!reChecking) {
            if (!ObstacleCalc && !ignoreTerrain) {
                param_u = scaledPercent(param_u);
            }
            int segment = param_t;
            short tableScale = sinTable[clubType(segment) + 2 * normalizeIndex(currentCondition)];
            // `param_u` acts as a percentage of the table strength `segmentWidth * tableScale /
            // 256`; for example, 50 gives half of it.
            int launchSpeed = param_u * (segmentWidth[segment] * tableScale >> 8 << 16) / 100;
            // These sentinels (10000, 1000, -1) mark events as not yet seen; later code compares
            // against exactly these values.
            battleResult = 0;
            pathIndex = 0;
            pathStep = 1;
            bestFinish = 10000;
            moveIdx = 0;
            firstGreen = 1000;
            finishStep = 1000;
            firstDrift = 0;
            sceneRepaint = 0;
            // Seeds the trail with the start point before the path buffer is reset.
            HitRect.addNode(var_frame[0], var_frame[1], var_frame[2]);
            updateHeight(pathBuffer);
            // Shifting by 4 lifts the trig result to a 16-bit fraction, matching the `>> 12` used
            // with the same function in the target test.
            normalA[0] = cos(var_fall) << 4;
            normalA[1] = -sin(var_fall) << 4;
            onGround = heightParam;
            int speedScale = fixedMul(launchSpeed, fixedDiv(3932160, 5570560));
            // The spin size is inversely proportional to the sign-extended angle parameter.
            int spinScale = fixedDiv(3932160, angleParam);
            int spin = fixedMul(fixedMul(205887, 9175), spinScale);
            setVector(tempVec, 0, 0, 0);
            if (checkRoad) {
                // Extra horizontal force applied while in flight
                setVector(tempVec, 65536 * cameraOffset, 0, 0);
                rotateVector(tempVec, angleBase);
                tempVec[1] = -tempVec[1];
                if (blockedFlagsA[chosenIndex] == 3) {
                    tempVec[0] = tempVec[0] >> 1;
                    tempVec[1] = tempVec[1] >> 1;
                } else if (blockedFlagsB[chosenIndex] == 3) {
                    tempVec[0] = tempVec[0] * 3 / 2;
                    tempVec[1] = tempVec[1] * 3 / 2;
                }
            }
            // Spin axis is perpendicular to the launch direction
            setVector(carAccel, 0, 0, 65536);
            crossProduct(carAccel, carAccel, normalA);
            // Negating the scale sets which way the ball spins about the perpendicular axis.
            scaleVector(carAccel, -spin);
            copyVector(carState, var_frame);
            copyVector(carPos, normalA);
            // 655360 is 10 as a 16-bit fraction, so this takes the integer part of 10 divided by
            // the height and uses it as the elevation for `sinDegrees` and `cosDegrees`. Any height
            // above 10 rounds it to 0, which picks the flat launch below.
            onGround = fixedDiv(655360, onGround) >> 16;
            carPos[2] = sinDegrees(onGround);
            carPos[0] = fixedMul(cosDegrees(onGround), carPos[0]);
            carPos[1] = fixedMul(cosDegrees(onGround), carPos[1]);
            // Tilts the horizontal direction up by the elevation, then scales it to the launch
            // speed.
            scaleVector(carPos, speedScale);
            setVector(carVel, normalA[0], normalA[1], 0);
            setVector(tempForce, 0, 0, 0);
            // A zero elevation starts the ball on the ground with a ten times longer step and
            // leaves `raceState` as it was; otherwise it starts in flight.
            if (onGround == 0) {
                // Flat launch: the ball starts rolling on the ground
                timeStep *= 10;
                HitRect.updateAim();
                // Snaps the start onto the terrain height, since a rolling ball never runs the
                // bounce code that clamps z.
                carState[2] = heightAt(carState[0], carState[1]);
                firstGreen = 0;
            } else {
                raceState = 0;
            }
            crashed = false;
            bounceCount = 0;
            stuckCount = 0;
            crashStep = -1;
            spinStart = -1;
            wallHitStep = -1;
            grassStep = -1;
            penaltyMode = -2;
            checkCount = 0;
            collisionFlags = 0;
        }
        // Start of the current step, used by the swept target test and by trail interpolation, and
        // advanced at the end of each iteration.
        int[] previousPos = new int[3];
        copyVector(previousPos, carState);
        // [0] hit flag, [1] segment index, [6] damping, [7..9] wall normal
        int[] wallContact = new int[10];
        int iteration = 0;
        boolean stopped = false;
        int groundSpeed;
        do {
            switch (raceState) {
                case 0:
                    {
                        // Flight: gravity, drag and lift
                        int speed = vectorLength(carPos);
                        int spinRatio = fixedDiv(speed, vectorLength(carAccel));
                        int dragBase = fixedMul(1018, 2407);
                        int dragSpeed = fixedMul(dragBase, speed);
                        int dragSpeedSquared = fixedMul(dragSpeed, speed);
                        int airFactor = fixedDiv(6635, fixedMul(dragSpeedSquared, 1008));
                        int liftCoefficient = 4547 + fixedMul(spinRatio, 64744);
                        int dragCoefficient = fixedMul(spinRatio, 12384) + fixedMul(96012, fixedMul(spinRatio, spinRatio));
                        int drag = fixedMul(dragCoefficient, airFactor);
                        int lift = fixedMul(liftCoefficient, airFactor);
                        setVector(tempForce, 0, 0, -GRAVITY);
                        int dragForce = -fixedMul(GRAVITY, drag);
                        copyVector(workVec, carPos);
                        normalize(workVec);
                        copyVector(forceVec, workVec);
                        scaleVector(forceVec, dragForce);
                        tempForce[0] += forceVec[0];
                        tempForce[1] += forceVec[1];
                        tempForce[2] += forceVec[2];
                        int liftForce = fixedMul(GRAVITY, lift);
                        copyVector(forceVec, workVec);
                        scaleVector(forceVec, liftForce);
                        // The lift force acts only on z; the horizontal parts come from `tempVec`.
                        tempForce[0] += tempVec[0];
                        tempForce[1] += tempVec[1];
                        tempForce[2] += liftForce;
                        // Old velocities are kept in `long` so that adding two `int`s before
                        // halving cannot overflow.
                        long oldVelX = carPos[0];
                        long oldVelY = carPos[1];
                        long oldVelZ = carPos[2];
                        carPos[0] += fixedMul(tempForce[0], timeStep);
                        carPos[1] += fixedMul(tempForce[1], timeStep);
                        carPos[2] += fixedMul(tempForce[2], timeStep);
                        // Moving by the mean of the old and new velocity (a trapezoid step) keeps
                        // the path closer to the curve than using either velocity alone.
                        int avgVelX = (int) ((carPos[0] + oldVelX) / 2L);
                        int avgVelY = (int) ((carPos[1] + oldVelY) / 2L);
                        int avgVelZ = (int) ((carPos[2] + oldVelZ) / 2L);
                        carState[0] += fixedMul(avgVelX, timeStep);
                        carState[1] += fixedMul(avgVelY, timeStep);
                        carState[2] += fixedMul(avgVelZ, timeStep);
                        // Marks the apex: the first downward step before any bounce.
                        if (spinStart < 0 && bounceCount == 0 && avgVelZ < 0) {
                            spinStart = moveIdx;
                        }
                        if (crashed) {
                            // After a bounce, horizontal speed is halved if the ball has bounced
                            // more than 4 times or is moving up only very slowly.
                            if (bounceCount > 4 || carPos[2] >= 0 && carPos[2] < 1000) {
                                carPos[0] = carPos[0] / 2;
                                carPos[1] = carPos[1] / 2;
                                HitRect.updateAim();
                            }
                            crashed = false;
                        }
                        break;
                    }
                case 1:
                case 2:
                    {
                        // Rolling on the ground
                        int surfaceType;
                        if (ObstacleCalc) {
                            if (onGround != 0) {
                                surfaceType = 1;
                            } else {
                                surfaceType = 2;
                            }
                        } else {
                            // Terrain type 4 and high-flag types end the roll, with results OUT
                            // and BAD.
                            if ((surfaceType = tileAtPos(carState)) == 4) {
                                stopped = true;
                                battleResult = BATTLE_OUT;
                            }
                            if (isHighFlag(surfaceType)) {
                                stopped = true;
                                battleResult = BATTLE_BAD;
                            }
                        }
                        if (!ObstacleCalc && !ignoreTerrain) {
                            getRoomTypeAt(contactForce, carState[0], carState[1]);
                            if (contactForce[0] != 0 || contactForce[1] != 0) {
                                // Doubling z before normalizing tilts the normal toward vertical,
                                // which softens the slope; a normal with x and y both zero skips
                                // this.
                                contactForce[2] <<= 1;
                                normalize(contactForce);
                            }
                        } else {
                            copyVector(contactForce, fallbackBuffer);
                        }
                        int surfaceClass = normalizeIndex(surfaceType);
                        // `surfaceClass` must be 0 to 6 to stay within this `carIndex`'s seven
                        // entries.
                        int rollResistance = spriteIndexC[carIndex * 7 + surfaceClass];
                        boolean skipSlopeForces = normalizeIndex(tileAtPos(carState)) == 3;
                        // On a flat launch a nearly stopped ball gets a level normal, so the slope
                        // cannot keep it creeping.
                        if (onGround == 0 && absValue(carPos[0]) < 256 && absValue(carPos[1]) < 256) {
                            contactForce[0] = 0;
                            contactForce[1] = 0;
                        }
                        // `projVel` is the velocity less its component along the normal; friction
                        // below acts against it.
                        long normalSpeed = dotProduct(carPos, contactForce);
                        long projVelX = carPos[0] - (normalSpeed * contactForce[0] >> 16);
                        long projVelY = carPos[1] - (normalSpeed * contactForce[1] >> 16);
                        long projVelZ = carPos[2] - (normalSpeed * contactForce[2] >> 16);
                        tempForce[0] = 0;
                        tempForce[1] = 0;
                        tempForce[2] = -GRAVITY;
                        if (!skipSlopeForces) {
                            // Keep only the part of gravity along the slope
                            long gravityNormal = dotProduct(tempForce, contactForce);
                            tempForce[0] -= (int) (gravityNormal * contactForce[0] >> 16);
                            tempForce[1] -= (int) (gravityNormal * contactForce[1] >> 16);
                            tempForce[2] -= (int) (gravityNormal * contactForce[2] >> 16);
                        }
                        // The decrement happens on every ground step, even when the other
                        // conditions block the slide force; for example, an offset of 1000 applies
                        // as 1000, then 900, then 810.
                        if (slideTicks-- > 0 && !isInsideBounds(carState[0], carState[1]) && !skipSlopeForces) {
                            tempForce[0] += slideOffset[0];
                            tempForce[1] += slideOffset[1];
                            slideOffset[0] = slideOffset[0] * 9 / 10;
                            slideOffset[1] = slideOffset[1] * 9 / 10;
                        }
                        long friction = rollResistance;
                        if (cooldown2 == 1 && stuckCount >= 1) {
                            // Shifting by 3 multiplies friction by 8 so that a ball that has hit
                            // the rim stops quickly.
                            friction <<= 3;
                        }
                        tempForce[0] = (int) (tempForce[0] - (friction * projVelX >> 16));
                        tempForce[1] = (int) (tempForce[1] - (friction * projVelY >> 16));
                        tempForce[2] = (int) (tempForce[2] - (friction * projVelZ >> 16));
                        long oldVelX = carPos[0];
                        long oldVelY = carPos[1];
                        carPos[0] += fixedMul(tempForce[0], timeStep);
                        carPos[1] += fixedMul(tempForce[1], timeStep);
                        carPos[2] += fixedMul(tempForce[2], timeStep);
                        int approachRate;
                        // `approachRate` turns negative only when the dot product with the launch
                        // direction `carVel` is negative, that is, once the velocity has turned
                        // more than 90 degrees from it.
                        if (cooldown2 == 0 && raceState != PHASE_SPIN && !checkCollision(carState, carPos) && onGround == 0
                                && (approachRate = fixedDiv(fixedMul(vectorLength(carPos), vectorLength(carVel)),
                                        dotProduct(carPos, carVel)) >> 4) < 0) {
                            // Rolled back against the shot direction: stop
                            carPos[0] = 0;
                            carPos[1] = 0;
                            carPos[2] = 0;
                            // This `break` leaves only the switch, so the position update is
                            // skipped but the rest of the step still runs.
                            break;
                        }
                        int avgVelX = (int) ((carPos[0] + oldVelX) / 2L);
                        int avgVelY = (int) ((carPos[1] + oldVelY) / 2L);
                        carState[0] += fixedMul(avgVelX, timeStep);
                        carState[1] += fixedMul(avgVelY, timeStep);
                        break;
                    }
                default:
                    break;
            }
            // Leaving the bounds ends the loop at once with BAD, before that step adds any trail
            // node.
            if (!isInBounds(carState) && !ObstacleCalc) {
                battleResult = BATTLE_BAD;
                break;
            }
            if (renderMode && raceState == 0) {
                // Check walls crossed since the last recorded position
                int[] prevRecord = pathRecords[moveIdx - 1];
                if (prevRecord[0] == carState[0] && prevRecord[1] == carState[1]) {
                    wallContact[0] = 0;
                } else {
                    // The rows scanned run from the previous y to the current y, widened by a
                    // fixed margin on each side.
                    int startRow = rowIndexForY(prevRecord[1] - 4718592);
                    int endRow = rowIndexForY(carState[1] + 4718592);
                    wallSearch: {
                        if (startRow < endRow) {
                            for (int row = startRow; row < endRow; row++) {
                                if (checkWallRow(wallContact, prevRecord, carState, row)) {
                                    break wallSearch;
                                }
                            }
                        } else {
                            // For a non-increasing range the scan runs downward starting one row
                            // lower; for example, startRow 5 and endRow 3 check rows 4 and then 3.
                            startRow--;
                            for (; startRow >= endRow; startRow--) {
                                if (checkWallRow(wallContact, prevRecord, carState, startRow)) {
                                    break wallSearch;
                                }
                            }
                        }
                        wallContact[0] = 0;
                    }
                    int segmentIndex;
                    // The first row that reports a hit ends the search and leaves its normal and
                    // damping in `wallContact`.
                    if (wallContact[0] == 1 && (segmentIndex = wallContact[1]) != -1) {
                        // Reflect the velocity off the wall and damp it
                        long normalDot = (long) carPos[0] * wallContact[7] + (long) carPos[1] * wallContact[8]
                                + (long) carPos[2] * wallContact[9] >> 16;
                        // Shifting by 15 instead of 16 subtracts twice the normal component, which
                        // mirrors the velocity about the wall.
                        carPos[0] -= (int) (normalDot * wallContact[7] >> 15);
                        carPos[1] -= (int) (normalDot * wallContact[8] >> 15);
                        carPos[2] -= (int) (normalDot * wallContact[9] >> 15);
                        carPos[0] = (int) ((long) carPos[0] * wallContact[6] >> 16);
                        carPos[1] = (int) ((long) carPos[1] * wallContact[6] >> 16);
                        // Wall type 31 makes vertical speed point upward instead of damping it.
                        if (objects[segmentIndex][3] == 31) {
                            if (carPos[2] < 0) {
                                carPos[2] = -carPos[2];
                            }
                        } else {
                            carPos[2] = (int) ((long) carPos[2] * wallContact[6] >> 16);
                        }
                        // Java uses only the low five bits of a shift count, so the type keeps
                        // this to bits 0 to 31.
                        collisionFlags |= 1 << objects[segmentIndex][3];
                        int wallType = objects[segmentIndex][3];
                        // Log the contact only when the wall type changes
                        if (checkCount != 0 && contactLog[(checkCount - 1 << 1) + 1] != wallType || checkCount == 0) {
                            contactLog[checkCount << 1] = moveIdx - 1;
                            contactLog[(checkCount << 1) + 1] = wallType;
                            checkCount++;
                        }
                    }
                }
            }
            if ((collisionFlags & 1) != 0 && wallHitStep < 0) {
                wallHitStep = moveIdx;
            }
            if ((collisionFlags & 2) != 0 && grassStep < 0) {
                grassStep = moveIdx;
            }
            // A bounce is detected only in flight, once z drops below zero.
            if (carState[2] < 0 && raceState == 0) {
                // Ball hit the ground during flight: bounce
                if (ObstacleCalc) {
                    copyVector(contactForce, fallbackBuffer);
                } else {
                    getRoomTypeAt(contactForce, carState[0], carState[1]);
                }
                int groundType;
                if (ObstacleCalc) {
                    groundType = 1;
                } else {
                    groundType = tileAtPos(carState);
                    if (raceMode) {
                        switch (normalizeIndex(groundType)) {
                            case 0:
                                penaltyMode = -1;
                                break;
                            case 1:
                                penaltyMode = 5;
                                break;
                            case 2:
                                penaltyMode = 5;
                                break;
                            case 3:
                                penaltyMode = 4;
                                break;
                            case 4:
                                crashStep = moveIdx;
                                penaltyMode = 6;
                                break;
                            case 6:
                                penaltyMode = -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // OUT and BAD landings end the loop at once.
                if (groundType == 4) {
                    battleResult = BATTLE_OUT;
                    break;
                }
                if (isHighFlag(groundType)) {
                    battleResult = BATTLE_BAD;
                    break;
                }
                // On class 1 ground, a normal nearly at right angles to the ball's direction
                // (|dot| under 50000, just below one) becomes (normal − direction) / 2. The shift
                // by 1 binds after the subtraction.
                if (normalizeIndex(groundType) == 1 && (contactForce[0] != 0 || contactForce[1] != 0)) {
                    int[] direction = new int[3];
                    copyVector(direction, carPos);
                    normalize(direction);
                    int alignment = dotProduct(direction, contactForce);
                    if (absValue(alignment) < 50000) {
                        contactForce[0] = contactForce[0] - direction[0] >> 1;
                        contactForce[1] = contactForce[1] - direction[1] >> 1;
                        contactForce[2] = contactForce[2] - direction[2] >> 1;
                    }
                }
                // Type 6 ground removes all horizontal velocity before the normal is handled.
                if (groundType == 6) {
                    carPos[0] = 0;
                    carPos[1] = 0;
                }
                // Removing `normalVel` times the normal leaves only the tangential velocity; the
                // rebound is added back later through `bounceLoss`.
                int normalVel = dotProduct(carPos, contactForce);
                carPos[0] -= fixedMul(normalVel, contactForce[0]);
                carPos[1] -= fixedMul(normalVel, contactForce[1]);
                carPos[2] -= fixedMul(normalVel, contactForce[2]);
                // Hitting wall types 0 or 1 clears spin and the slide, so such shots bounce
                // without spin effects.
                if ((collisionFlags & 3) != 0) {
                    carAccel[0] = 0;
                    carAccel[1] = 0;
                    carAccel[2] = 0;
                    loopCount = 0;
                    nextId = 0;
                    slideOffset[0] = 0;
                    slideOffset[1] = 0;
                }
                int velCrossX = fixedMul(contactForce[1], carPos[2]) - fixedMul(contactForce[2], carPos[1]);
                int velCrossY = fixedMul(contactForce[2], carPos[0]) - fixedMul(contactForce[0], carPos[2]);
                int velCrossZ = fixedMul(contactForce[0], carPos[1]) - fixedMul(contactForce[1], carPos[0]);
                int spinCrossX = fixedMul(contactForce[1], carAccel[2]) - fixedMul(contactForce[2], carAccel[1]);
                int spinCrossY = fixedMul(contactForce[2], carAccel[0]) - fixedMul(contactForce[0], carAccel[2]);
                int spinCrossZ = fixedMul(contactForce[0], carAccel[1]) - fixedMul(contactForce[1], carAccel[0]);
                // Exchange between spin and tangential velocity on impact
                int retainFactor = fixedMul(32768,
                        fixedMul(458752, surfaceFriction(normalizeIndex(groundType), carIndex)) - 327680);
                carPos[0] = fixedMul(65536 - surfaceFriction(normalizeIndex(groundType), carIndex), spinCrossX)
                        + fixedMul(retainFactor, carPos[0]);
                carPos[1] = fixedMul(65536 - surfaceFriction(normalizeIndex(groundType), carIndex), spinCrossY)
                        + fixedMul(retainFactor, carPos[1]);
                carPos[2] = fixedMul(65536 - surfaceFriction(normalizeIndex(groundType), carIndex), spinCrossZ)
                        + fixedMul(retainFactor, carPos[2]);
                // Spin gains from the velocity cross product in proportion to f − 1, so f = 1.0
                // leaves the spin unchanged.
                int spinTransfer = fixedMul(165536, surfaceFriction(normalizeIndex(groundType), carIndex) - 65536);
                carAccel[0] += fixedMul(spinTransfer, velCrossX);
                carAccel[1] += fixedMul(spinTransfer, velCrossY);
                carAccel[2] += fixedMul(spinTransfer, velCrossZ);
                int groundClass = normalizeIndex(groundType);
                // With the normal facing away from the ground, a `normalVel` of −1.0 and a table
                // value of 0.5 leave +0.5 along the normal, which is the rebound.
                int bounceLoss = fixedMul(normalVel, brakeForce[carIndex * 7 + groundClass]);
                carPos[0] -= fixedMul(bounceLoss, contactForce[0]);
                carPos[1] -= fixedMul(bounceLoss, contactForce[1]);
                carPos[2] -= fixedMul(bounceLoss, contactForce[2]);
                setVector(tempVec, 0, 0, 0);
                if (carPos[2] >= 0 && carPos[2] <= 2000 && !processMode) {
                    HitRect.updateAim();
                }
                // The ball is clamped to ground level, and the phase stays at flight, so the next
                // step flies again from there.
                carState[2] = 0;
                crashed = true;
                // Only the first bounce records `crashStep` and clears spin; it overwrites the
                // value from the class-4 penalty case.
                if (bounceCount++ == 0) {
                    crashStep = moveIdx;
                    carAccel[0] = 0;
                    carAccel[1] = 0;
                    carAccel[2] = 0;
                }
                // In `processMode` the loop ends right after the first bounce.
                if (processMode) {
                    break;
                }
            }
            // The target test runs on steps that bounced or rolled, but never in `ObstacleCalc`.
            if (!ObstacleCalc && (crashed || raceState != 0)) {
                // Test the swept ball path against the target circle
                int heading = atan2(carState[0] - previousPos[0], carState[1] - previousPos[1]);
                // Both ends of the swept segment are pushed forward along the heading by a fixed
                // offset.
                long offsetX = 28672 * cos(heading) >> 12;
                long offsetY = -28672 * sin(heading) >> 12;
                long startRelX = previousPos[0] + offsetX - altPos[0];
                long startRelY = previousPos[1] + offsetY - altPos[1];
                long endRelX = carState[0] - altPos[0];
                long endRelY = carState[1] - altPos[1];
                long edgeEndX = endRelX + offsetX;
                long edgeEndY = endRelY + offsetY;
                holeCheck: {
                    // A cheap per-axis reject runs before the quadratic work.
                    if (min(absValue((int) startRelY), absValue((int) edgeEndY)) <= 49152
                            && min(absValue((int) startRelX), absValue((int) edgeEndX)) <= 49152) {
                        // Shifting down by 8 keeps the squared terms below well inside `long`
                        // range.
                        long sx0 = startRelX >> 8;
                        long sy0 = startRelY >> 8;
                        long sx1 = edgeEndX >> 8;
                        long sy1 = edgeEndY >> 8;
                        // These are the coefficients of |s0 + t(s1 − s0)|² for t from 0 to 1;
                        // `quadB` already includes the factor 2 of the middle term.
                        long quadA = (sx1 - sx0) * (sx1 - sx0) + (sy1 - sy0) * (sy1 - sy0);
                        long quadB = (sx1 - sx0) * sx0 + (sy1 - sy0) * sy0 << 1;
                        long quadC = sx0 * sx0 + sy0 * sy0;
                        boolean holed = false;
                        // A zero `quadA` means no movement at this scale, and it is handled by the
                        // final else-if.
                        if (quadA != 0L) {
                            boolean inside = raceState == PHASE_SPIN;
                            boolean centered = false;
                            if (!inside) {
                                long centerX = endRelX >> 8;
                                long centerY = endRelY >> 8;
                                long centerDistSq = centerX * centerX + centerY * centerY;
                                // 6400 is compared with a squared distance, so it is the squared
                                // radius of the inner circle.
                                if (centerDistSq < 6400L) {
                                    inside = true;
                                    centered = true;
                                } else {
                                    // This is the vertex −B / 2A scaled so that 256 is the end of
                                    // the segment; the closest point counts only when it lies
                                    // within 0 to 256.
                                    long closestT = -(quadB << 7) / quadA;
                                    long weight = 256L - closestT;
                                    long closestX = weight * sx0 + closestT * sx1 >> 8;
                                    long closestY = weight * sy0 + closestT * sy1 >> 8;
                                    long closestDistSq = closestX * closestX + closestY * closestY;
                                    inside = closestDistSq < 6400L && closestT >= 0L && closestT <= 256L;
                                }
                                if (cooldown2 > 0) {
                                    inside = false;
                                    centered = false;
                                }
                            }
                            long radiusTerm;
                            int bounceScale;
                            // Inside, the inner radius is used and the ball enters `PHASE_SPIN`.
                            // The first entry records `bestFinish` and the hole entry, and an
                            // endpoint already at the centre skips the rest.
                            if (inside) {
                                radiusTerm = quadC - 6400L;
                                bounceScale = 128;
                                raceState = PHASE_SPIN;
                                if (bestFinish > moveIdx) {
                                    bestFinish = moveIdx;
                                    HitRect.handleHit(carState, carPos);
                                    holed = true;
                                }
                                if (centered) {
                                    break holeCheck;
                                }
                            } else {
                                // Outside, a larger circle (36864 against squared distance) is
                                // tested instead, with a weaker reflection.
                                radiusTerm = quadC - 36864L;
                                bounceScale = 100;
                            }
                            // A negative discriminant means no crossing; outside `PHASE_SPIN`
                            // nothing more happens, while inside it is clamped to 0 so a position
                            // is still chosen.
                            long discriminant = quadB * quadB - (quadA * radiusTerm << 2);
                            if (discriminant < 0L) {
                                if (raceState != PHASE_SPIN) {
                                    break holeCheck;
                                }
                                discriminant = 0L;
                            }
                            long root = isqrt(discriminant);
                            long negB = -quadB;
                            // Shifting by 9 and dividing by `quadA` gives (−B ± √D) / 2A scaled so
                            // that 1024 is the end of the segment.
                            int tNear = (int) ((negB + root << 9) / quadA);
                            int tFar = (int) ((negB - root << 9) / quadA);
                            if (tNear > tFar) {
                                int swap = tNear;
                                tNear = tFar;
                                tFar = swap;
                            }
                            // A crossing beyond the segment or behind it is ignored unless the
                            // ball is in `PHASE_SPIN`, where `tFar` is clamped to the segment.
                            if (tNear > 1024) {
                                if (raceState != PHASE_SPIN) {
                                    break holeCheck;
                                }
                                tFar = 1024;
                            }
                            if (tFar < 0) {
                                if (raceState != PHASE_SPIN) {
                                    break holeCheck;
                                }
                                tFar = 0;
                            }
                            if (tFar <= 1024) {
                                if (cooldown2 == 0 && raceState == PHASE_SPIN || stuckCount < 1) {
                                    // (s1 − s0) is scaled down by 256 and `tFar` by 1024, so
                                    // dividing by 4 gives the real offset; `tFar` = 512 moves
                                    // halfway along the step.
                                    carState[0] = (int) (previousPos[0] + (sx1 - sx0) * tFar / 4L);
                                    carState[1] = (int) (previousPos[1] + (sy1 - sy0) * tFar / 4L);
                                }
                                if (!holed) {
                                    // Each non-capturing contact raises `stuckCount`; in
                                    // `cooldown2` mode only the first contact goes on to the pull
                                    // below.
                                    stuckCount++;
                                    if (cooldown2 == 0 || stuckCount <= 1) {
                                        long toTargetX = altPos[0] - carState[0];
                                        long toTargetY = altPos[1] - carState[1];
                                        if (cooldown2 != 0) {
                                            long length;
                                            // A zero length is replaced by 1 to avoid dividing by
                                            // zero when the ball sits on the target centre.
                                            if ((length = isqrt(toTargetX * toTargetX + toTargetY * toTargetY)) == 0L) {
                                                length = 1L;
                                            }
                                            toTargetX = (toTargetX << 16) / length;
                                            toTargetY = (toTargetY << 16) / length;
                                            copyVector(normalB, carPos);
                                            normalB[2] = 0;
                                            normalize(normalB);
                                            long facing = normalB[0] * toTargetX + normalB[1] * toTargetY >> 16;
                                            // `facing` below −65000 means the horizontal velocity
                                            // points almost opposite the direction to the target.
                                            // A random signed angle then rotates the velocity
                                            // direction, and its negation becomes the push
                                            // direction.
                                            if (facing < -65000L) {
                                                // Heading straight at the target: deflect by a random angle
                                                int randomAngle = (randomRange(0, 1) == 0 ? 1 : -1) * randomRange(341, 682);
                                                int cosValue = cos(randomAngle);
                                                int sinValue = sin(randomAngle);
                                                rotate(normalB, cosValue, sinValue);
                                                toTargetX = -normalB[0];
                                                toTargetY = -normalB[1];
                                            }
                                        }
                                        long length;
                                        if ((length = isqrt(toTargetX * toTargetX + toTargetY * toTargetY)) == 0L) {
                                            length = 1L;
                                        }
                                        long dirX = (toTargetX << 16) / length;
                                        long dirY = (toTargetY << 16) / length;
                                        // `speedToward` is the velocity component along the unit
                                        // direction to the target.
                                        long speedToward = carPos[0] * dirX + carPos[1] * dirY >> 16;
                                        if (cooldown2 != 0) {
                                            bounceScale = 256;
                                        }
                                        if (cooldown2 == 1 || raceState == PHASE_SPIN) {
                                            // Removes (1 + bounceScale/256) times that component.
                                            // For example, `speedToward` 1000 with `bounceScale`
                                            // 128 subtracts 1500, leaving −500; a scale of 256
                                            // fully reverses it.
                                            long pullX = (speedToward * dirX >> 16) * (bounceScale + 256) / 256L;
                                            long pullY = (speedToward * dirY >> 16) * (bounceScale + 256) / 256L;
                                            carPos[0] -= (int) pullX;
                                            carPos[1] -= (int) pullY;
                                        }
                                    }
                                }
                            }
                        } else if (raceState == PHASE_SPIN || quadC - 6400L <= 10L) {
                            raceState = PHASE_SPIN;
                            battleResult = BATTLE_WIN;
                            if (bestFinish > moveIdx) {
                                bestFinish = moveIdx;
                            }
                        }
                    }
                }
                // `BATTLE_WIN` ends the loop right away, so the capture step adds no interpolated
                // trail nodes.
                stepFlag = 1;
                if (battleResult == BATTLE_WIN) {
                    break;
                }
            }
            if (raceMode) {
                if (firstGreen == 1000 && raceState == 1) {
                    firstGreen = moveIdx;
                }
                if (finishStep == 1000 && battleResult == BATTLE_WIN) {
                    finishStep = moveIdx;
                }
                // Adds five points at 1/6 to 5/6 of the step; for example, x going from 0 to 600
                // gives 100 up to 500. The endpoint comes from the next step or from the node
                // added after the loop.
                if (timeStep != 6553 && raceState != PHASE_SPIN) {
                    // Interpolated trail points between the previous and current position
                    for (int sub = 1; sub < 6; sub++) {
                        HitRect.addNode(previousPos[0] + (carState[0] - previousPos[0]) * sub / 6,
                                previousPos[1] + (carState[1] - previousPos[1]) * sub / 6,
                                previousPos[2] + (carState[2] - previousPos[2]) * sub / 6);
                    }
                } else {
                    HitRect.addNode(carState[0], carState[1], carState[2]);
                }
            }
            copyVector(previousPos, carState);
            setVector(workVec, carPos[0], carPos[1], 0);
            // `firstDrift` uses 0 as unset, so a threshold crossing recorded at step 0 cannot be
            // told apart from none.
            if ((groundSpeed = vectorLength(workVec)) < 16384 && firstDrift == 0) {
                firstDrift = moveIdx;
            }
        } while ((groundSpeed >= 16384 || (onGround == 0 || groundSpeed >= 6553)
                && (groundSpeed >= 16384 || raceState == 1 && checkCollision(carState, carPos))
                && (groundSpeed >= 6553 || !checkCollision(carState, carPos))) && ++iteration < MAX_ITER && !stopped);
        int finalType;
        // A ball that hit any wall and came to rest on high-flag terrain is marked BAD.
        if (collisionFlags != 0 && battleResult != BATTLE_BAD && isHighFlag(finalType = tileAtPos(carState))) {
            battleResult = BATTLE_BAD;
        }
        cooldown2 = 0;
        // Any recorded target entry turns the result into a win, even after a later OUT or BAD.
        if (bestFinish < 10000) {
            battleResult = BATTLE_WIN;
            if (finishStep == 1000) {
                finishStep = moveIdx;
            }
        }
        HitRect.addNode(carState[0], carState[1], carState[2]);
        if (raceMode && !processMode) {
            // Trailing frames; when holed the ball is eased toward the target
            int steps = 20;
            if (battleResult == BATTLE_OUT || battleResult == BATTLE_BAD) {
                steps = 2;
            }
            int posX = carState[0];
            int posY = carState[1];
            int posZ = carState[2];
            int accelX = 0;
            int accelY = 0;
            int accelZ = 0;
            int velX = 0;
            int velY = 0;
            int velZ = 0;
            if (battleResult == BATTLE_WIN) {
                // The velocity starts at 15 × accel and drops by accel each frame for 15 frames,
                // moving 105 × accel = 210/225 of the gap. For example, a gap of 2250 gives an
                // accel of 20 and a travel of 2100; the last five frames repeat the final point.
                accelX = 2 * (altPos[0] - posX) / 225;
                accelY = 2 * (altPos[1] - posY) / 225;
                accelZ = 2 * (altPos[2] - posZ) / 225;
                velX = accelX * 15;
                velY = accelY * 15;
                velZ = accelZ * 15;
            }
            for (int step = 0; step < steps; step++) {
                HitRect.addNode(posX, posY, posZ);
                if (step < 15) {
                    velX -= accelX;
                    velY -= accelY;
                    velZ -= accelZ;
                    posX += velX;
                    posY += velY;
                    posZ += velZ;
                }
            }
        }
        // Requires `moveIdx` to be at least 1, since the last recorded point is read.
        finalRank = pointDistanceInt(pathRecords[0], pathRecords[moveIdx - 1]);
        return battleResult;
    }

    /**
     * Runs simulateStep aimed from `from` at the point `to`: the launch direction is the angle
     * between them, in the same 4096-per-turn units that callers pass to simulateStep directly.
     */
    static int computeRoute(int carIndex, int param_t, int param_u, int[] from, int[] to,
            boolean checkRoad, boolean processMode, boolean ObstacleCalc, boolean renderMode, boolean raceMode,
            boolean reChecking, int timeStep) {
        return simulateStep(carIndex, param_t, param_u, from, atan2(to[0] - from[0], to[1] - from[1]),
                checkRoad, processMode, ObstacleCalc, renderMode, raceMode, reChecking, timeStep);
    }

/*
 * Holds a game canvas's state in static fields (score, meter, HUD, phase timers, sprite fonts)
 * that the methods below read and change. checkCollision tests the squared distance from the first
 * altPos point. The two binary searches invert the percent scaling that scaledValue and
 * computeValue apply: linear when classify returns 1, quadratic otherwise. drawHud paints the
 * meter bar, the accuracy gauge and a level label from subState, gaugeValue, targetPower and
 * animTick. updatePhase and advancePhase step phase through a countdown kept in idleTimer.
 */
	private static final int WHITE = 0x00FFFFFF, DARKBLUE = 0x00353535,
			BLACK = 0x000000;
	static TextRenderer fontDefault;
	static boolean GamePause;
	public static boolean isFullscreenOn;
	public static boolean showHelpOverlay;
	public static boolean showHintsEnabled;
	public static boolean optionEnabled;
	static byte[] animSprites;
	static int hudMode;
	static int[] savedPos;
	static int levelNumber;
	static int levelStart;
	static int panelState;
	public static int currentLockId;
	static byte menuCooldown;
	static int gaugeValue;
	static int targetPower;
	static int shotPower;
	static int barTop;
	static int barBottom;
	static int plannedPower;
	static int maxScore;
	public static int animTick;
	private static int idleTimer;
	public static boolean isLevelComplete;
	static int stateTimer;
	static boolean levelStarted;
	static int frameIndex;

	/**
	 * Each difference is shifted right 8 before squaring, which keeps the sum small. While
	 * menuCooldown is positive this always returns false. Example: differences of 0x6000 become 96
	 * each, giving 18432 (0x4800), which is below 0x9000, so handleHit runs and the method returns
	 * true.
	 */
	static boolean checkCollision(int[] current, int[] result) {
		long l2 = altPos[0] - current[0] >> 8;
		long l3 = altPos[1] - current[1] >> 8;
		long l4 = l2 * l2 + l3 * l3;
		if (menuCooldown > 0) {
			return false;
		}
		if (l4 < 0x48000L) {
			if (l4 < 0x9000L) {
				HitRect.handleHit(current, result);
			}
			return true;
		}
		return false;
	}

	// Binary search for the percentage whose scaled value matches the given one.
	static int findLevelByValue(int value) {
		int low = 0;
		int high = getLaneRowValue(club);
		int realLow = 0;
		int realHigh = 100;
		int realCenter;
		int center;
		// The range check runs on every pass against the narrowing low and high bounds, so an
		// out-of-range value gives -1. Once the bounds are adjacent, realHigh is returned, so a
		// value between two percentages rounds up. Example: linear with a row value of 200 and a
		// value of 150: the centre 50 gives 100, which is too low, then 75 gives 150, so 75 is
		// returned.
		while (realLow < realHigh) {
			if (value < low || value > high) {
				return -1;
			}
			realCenter = realLow + realHigh >> 1;
			center = scaledValue(club, realCenter);
			if (realLow == realCenter
					|| realHigh == realCenter) {
				return realHigh;
			} else if (center == value) {
				return realCenter;
			} else if (center < value) {
				low = center;
				realLow = realCenter;
			} else {
				high = center;
				realHigh = realCenter;
			}
		}
		return realHigh;
	}

	// Same search as above, on the fixed-point (<< 16) column value.
	static int powerToSpeed(int cost) {
		int v = 0;
		// The upper bound is in 16.16 fixed point, so cost must be shifted the same way.
		int c = getLaneColumnValue(club) << 16;
		int l = 0;
		int r = 100;
		while (l < r) {
			if (cost < v || cost > c) {
				return -1;
			}
			int mid = l + r >> 1;
			// The quadratic branch divides before shifting, so its fraction is lost. Example with
			// a column value of 10 and mid 50: linear gives 327680, quadratic gives 2 << 16 =
			// 131072.
			int n = clubType(club) == 1
					? (getLaneColumnValue(club) << 16) * mid / 100
					: getLaneColumnValue(club) * mid * mid / 10000 << 16;
			if (l == mid
					|| r == mid) {
				return r;
			} else if (n == cost) {
				return mid;
			} else if (n < cost) {
				v = n;
				l = mid;
			} else {
				c = n;
				r = mid;
			}
		}
		return r;
	}

	/**
	 * Uses the same curve as scaledValue but on the column value, unshifted. Example, quadratic:
	 * 200 at 50 percent gives 200*2500/10000 = 50.
	 */
	static int computeValue(int diff, int percent) {
		return clubType(diff) == 1 ? getLaneColumnValue(diff) * percent / 100
				: getLaneColumnValue(diff) * percent * percent / 10000;
	}

	private static int scaledValue(int difficulty, int level) {
		return clubType(difficulty) == 1 ? getLaneRowValue(difficulty) * level / 100
				: getLaneRowValue(difficulty) * level * level / 10000;
	}

	public static int getMaxScore() {
		return maxScore;
	}

	/**
	 * In these states drawHud shows the live gaugeValue; otherwise it shows shotPower.
	 */
	public static boolean isMeterLow() {
		return subState <= 2;
	}

	static void drawHud(Graphics g, int x, int y) {
		if (hudMode != 0 && frameIndex != 60) {
			return;
		}
		// panelState 2 hides the accuracy gauge and moves the bar 26 pixels right into a narrower
		// frame.
		boolean showAccuracy = panelState != 2;
		if (!showAccuracy) {
			x += 26;
			g.setColor(BLACK);
			g.drawRect(86, y + 305 - 1, 108, 14);
		} else {
			g.setColor(BLACK);
			g.drawRect(60, y + 305 - 1, 162, 14);
		}
		g.setColor(WHITE);
		g.drawRect(x + 61, y + 305, 106, 12);
		g.setColor(BLACK);
		g.drawRect(x + 61 + 1, y + 305 + 1, 104, 10);
		g.setColor(DARKBLUE);
		g.fillRect(x + 63, y + 307, 103, 9);
		sprites[14].drawFrame(g, 4, x + 63, y + 301, 0, 0, 0);
		sprites[14].drawFrame(g, 5, x + 114, y + 301, 0, 0, 0);
		sprites[14].drawFrame(g, 6, x + 166, y + 301, 0, 0, 0);
		int markerX;
		if (subState != 0 && subState != 9) {
			int value;
			if (isMeterLow()) {
				value = gaugeValue;
			} else {
				value = shotPower;
			}
			// Maps the integer percent onto 103 pixels; 50 << 16 gives 51. The clip starts at 106
			// - fillWidth, so the fill grows leftward from the right end.
			int fillWidth = (value >> 16) * 103 / 100;
			// the bar blinks while in state 3
			boolean blinkOff = subState == 3 && animTick % 2 < 1;
			if (!blinkOff) {
				g.setClip(x + 60 + (106 - fillWidth), y + 307, fillWidth, 9);
				drawGradientRight(g, x + 60 + 55, y + 307, 53, 9, -1118720, -12541912);
				drawGradientRight(g, x + 60 - 51 + 55, y + 307, 54, 9, -1171456, -1118720);
				g.setClip(0, 0, 240, 320);
			}
			// In active states the marker is measured from the right edge at 169; in states 0 and
			// 9 it is measured from the left at 63.
			markerX = 169 - (targetPower >> 16) * 103 / 100;
			if ((isMeterLow() || subState == 3) && !blinkOff) {
				sprites[14].drawFrame(g, 2, 60 - fillWidth + x + 106, y + 307 - 1, 0, 0, 0);
			}
			// 6553600 is 100 << 16, so this label shows only at a full value.
			if (subState >= 3 && value >= 6553600 && !blinkOff) {
				fontDefault.setColor(0);
				fontDefault.drawText(g, describeCode(158), fillWidth + 63 + x - 145, y + 307 + 4 - 15, 6);
			}
		} else {
			markerX = 63 + (targetPower >> 16) * 103 / 100;
		}
		// The step is kept in 16.16 fixed point so the 19 ticks spread over 103 pixels without
		// adding up rounding error. The middle tick (i == 10) is tallest, and ticks at multiples
		// of 5 are medium.
		int tickX = (63 << 16) + (103 << 16) / 20;
		for (int i = 1; i < 20; i++) {
			int tickHeight;
			if (i == 10) {
				tickHeight = 4;
			} else if (i % 5 == 0) {
				tickHeight = 3;
			} else {
				tickHeight = 2;
			}
			g.setColor(WHITE);
			g.fillRect((tickX >> 16) + x, y + 307, 1, tickHeight);
			tickX += (103 << 16) / 20;
		}
		int markerPos = markerX + x;
		if (showAccuracy) {
			g.setColor(WHITE);
			g.drawRect(167, y + 305, 54, 12);
			drawGradientLeft(g, 195, y + 307, 25, 9, -12260354, -16776961);
			drawGradientLeft(g, 169, y + 307, 26, 9, -16776961, -12260354);
			g.setColor(BLACK);
			g.drawRect(167 + 1, y + 305 + 1, 52, 10);
			g.setColor(-16711936);
			g.fillRect(194, y + 307, 2, 9);
			if (subState >= 4 && subState <= 8) {
				int offset;
				if (subState != 6 && subState != 5 && subState != 8) {
					offset = 0;
				} else {
					offset = gaugeValue >> 16;
				}
				// State 5 blinks with animTick; states 4, 6 and 8 always draw the cursor.
				if (subState == 6 || subState == 4 || subState == 8
						|| subState == 5 && animTick % 2 < 1) {
					int cursorX;
					if (subState == 4) {
						cursorX = (gaugeValue >> 16) * 103 / 100 + 62;
					} else {
						// Centres on the line at 194-195: an offset of 10 gives 221 and -10 gives
						// 169.
						cursorX = offset * 52 / 20 + 195;
					}
					sprites[14].drawFrame(g, 2, cursorX, y + 307 - 1, 0, 0, 0);
				}
			}
		}
		sprites[14].drawFrame(g, 0, markerPos, y + 307 + 9, 0, 0, 0);
		g.setColor(BLACK);
		g.drawRect(x + 32 - 1, y + 305 - 1, 29, 14);
		g.setColor(WHITE);
		g.drawRect(x + 32, y + 305, 27, 12);
		g.setColor(BLACK);
		g.drawRect(x + 32 + 1, y + 305 + 1, 25, 10);
		g.setColor(DARKBLUE);
		g.fillRect(x + 34, y + 307, 24, 9);
		fontMedium.setColor(0);
		if (gameMode == 11) {
			String label = "";
			// Sub-modes not listed here leave the label empty.
			switch (subMode) {
				case 0:
				case 2:
				case 3:
					label = describeCode(102);
					break;
				case 4:
					label = describeCode(111);
					break;
				default:
					break;
			}
			fontMedium.drawText(g, label, x + 46, y + 311, 3);
			return;
		}
		fontMedium.drawText(g, describeCode(102 + club), x + 46, y + 311, 3);
	}

	/**
	 * States 2 and above return to 0 with a short timer of 6; state 1 re-arms 45; state 0 is left
	 * unchanged.
	 */
	private static void updatePhase() {
		if (phase >= 2) {
			idleTimer = 6;
			phase = 0;
			return;
		}
		if (phase == 1) {
			idleTimer = 45;
		}
	}

	/**
	 * State 3 is final. Each time idleTimer drops below zero the state steps 0→1→2→3. The 1→2 step
	 * gets 6 ticks, and state 3 sets its flags and an effectively endless timer. States 4 and 5
	 * only re-arm 45.
	 */
	static void advancePhase() {
		if (phase == 3) {
			return;
		}
		if (--idleTimer < 0) {
			switch (phase) {
				case 0:
					phase = 1;
					break;
				case 1:
					if (phase != 2) {
						idleTimer = 6;
						phase = 2;
					}
					return;
				case 2:
					gameOverFlag = true;
					levelStarted = true;
					phase = 3;
					idleTimer = Integer.MAX_VALUE;
					return;
				case 4:
				case 5:
					break;
				default:
					return;
			}
			idleTimer = 45;
		}
	}

	public static void setScreen(int state) {
		nextState = state;
		// stateTimer is reset before advancePhase runs. isLevelComplete is cleared before
		// dispatching, so each raise dispatches once.
		stateTimer = 0;
		advancePhase();
		if (isLevelComplete) {
			isLevelComplete = false;
			Events.dispatch();
		}
	}

/*
 * Runs the per-frame round logic of a two-unit, turn-based game on a MIDP Canvas, with all state
 * kept in static fields that every method shares. updateGame2 is a state machine keyed by frameNo.
 * Step 0 sets up positions, step 1 runs a turn until state is 5, step 2 waits for state 19,
 * and step 3 checks record bonuses. Step 4 checks the maxLevel limit, and step 5 either hands the
 * turn back or scores the round, ranks the players, updates stats and achievements, and persists.
 * updateAnimation runs a separate phase2 sequence that evaluateMove starts; it moves currentPos
 * toward altPos and ends by setting frameNo to 2. scheduleState parks frameNo at 254 for a delay
 * and then resumes a chosen step.
 */
/**
 * Every field is static, so all methods read and write the same state whatever instance calls
 * them.
 */
    static TextRenderer hudText;
    static TextRenderer scoreText;
    static TextRenderer infoText;
    static TextRenderer menuText;
    static TextRenderer popupText;
    static boolean skippedToEnd;
    static int turnCount;
    /**
     * Rows read as {threshold, a, b}. Scoring picks the first row whose column 0 is not below a
     * nibble sum, offsets it by 5 * currentStage, and passes columns 1 and 2 to randomRange.
     */
    static final int[][] colorTable;
    static int[] winValues;
    static int transitionDelay;
    static boolean resetPending;
    static byte[] columnData;
    static TextRenderer headerText;
    static byte[] phaseData;
    static byte[] positionData;
    static TextRenderer keyText;
    static byte[] achievements;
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
    private static byte formatMode;
    static int scoreDelta;
    static int failCount;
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
    /**
     * Step that step 254 switches to once the wait ends.
     */
    private static int nextGameState;
    private static boolean dragging;
    /**
     * Once true, step 1 skips its setup block and takes the waiting branch.
     */
    private static boolean initialized3;
    static boolean isAutoPlay;
    static int keyState;
    /**
     * Indexed by gameMode - 1; the value 1 lets subMode 57 resume a race directly instead of
     * rebuilding the menus from a save slot.
     */
    public static int[] allowFlags;
    static int roundLength;
    static int playerCount;
    static int[] order;
    public static int lastScore;
    /**
     * Counters whose indices are fixed by step 5. Entries 0, 1, 2 and 8 count round results -1,
     * -2, -3 and 0, entry 7 counts scored rounds, entries 3 and 4 hold the best finalRank values,
     * and entry 6 copies goldBalance.
     */
    static int[] stats;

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
                        GameLogic.setSlotFlag(round, slotValue(round), true);
                    }
                    roundLength = playerCount - 1;
                    skippedToEnd = true;
                }
                // Both end paths jump straight to step 4. Unit 0's result comes from stageTableB
                // column 8 in mode 4 and is 0 otherwise; unit 1's result is 1.
                frameNo = 4;
                moveIdx = 0;
                for (int i = 0; i < 2; i++) {
                    sceneStates[i] |= 0xf0000000;
                    if (i == 0) {
                        dataBuffer[i] = (mode == 4) ? (byte) stageTableB[currentLevel][currentSlot][8] : 0;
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
                    GolfGameScreen.savePosition(i);
                }
                frameNo = 1;
                cursorX2 = 1;
                break;
            case 1:
                // The setup runs while initialized3 is false. Later frames take the else branch
                // and wait for state 5.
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
                                // selectedUnit only when that other unit's playerStatus is 4, and
                                // then no switch happens.
                                for (i = (selectedUnit + 1) % 2; i != selectedUnit && playerStatus(i) == 4; i = (i + 1) % 2) {
                                }
                                if (i != selectedUnit) {
                                    GolfGameScreen.savePosition(selectedUnit);
                                    selectedUnit = i;
                                    GolfGameScreen.restorePosition(i);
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
                    if (isHuman(selectedUnit)) {
                        cursorX2 = 0;
                    }
                    MusicPlayer.stopTrack();
                    setSubState(0);
                    failCount = 0;
                    nextId = 0;
                    loopCount = 0;
                    GolfGameScreen.setMode(-1);
                    GolfGameScreen.endHole(true);
                    String message = null;
                    // initialized means evaluateMove found the unit in range and started phase2,
                    // so code 145 is shown instead of a route message.
                    if (initialized) {
                        Renderer.showMessage(footerPanel, 0);
                        showMessage(describeCode(145), 120, 160, 3, 7, 105, 25);
                    } else if (isOnGreen(startPos2)) {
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
                        Renderer.showMessage(footerPanel, 0);
                        showMessage(message, 120, 160, 3, 7, 105, 15);
                    }
                    phase = 3;
                    phaseTimer = 0;
                } else {
                    // While the phase2 animation runs, state stays 30. Otherwise a valid stage
                    // starts one unit turn, and dragging keeps that from happening more than once.
                    if (initialized) {
                        setSubState(30);
                        // The tap-in is the stroke: aiming is over, as after the gauges, so the
                        // hole's score text is not dropped as a message shown while aiming.
                        subState = 8;
                    } else if (isValidStage(selectedUnit) && !dragging) {
                        dragging = true;
                        startUnitTurn(sceneStates[selectedUnit] - 1);
                        setSubState(14);
                    }
                    // state 5 ends the turn. The step moves to 2, and when the lane is empty
                    // attackTurns and maxLevel each go up by one.
                    if (state == 5) {
                        frameNo++;
                        if (isHuman(selectedUnit)) {
                            attackTurns++;
                            maxLevel++;
                        }
                        clearPress();
                        break;
                    }
                }
                break;
            case 2:
                if (state == 19) {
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
                if (isHuman(selectedUnit) && gameMode != 0 && isHuman(selectedUnit) && battleResult != 2
                        && battleResult != 1 && failCount >= -4 && failCount <= 4) {
                    int bonus = 0;
                    String message = null;
                    // With shotQuality 4, only a battleResult of 3 with finalRank above stats[4]
                    // pays 3000. Otherwise a finalRank above stats[3] pays 2000. The new best is
                    // stored before anything else, so running this step again cannot pay it twice.
                    if (shotQuality == 4) {
                        if (battleResult == 3 && finalRank > stats[4]) {
                            stats[4] = finalRank;
                            bonus = 3000;
                            if (achievements[17] == 0) {
                                achievements[17] = 1;
                                achievementDirty = true;
                            }
                            message = new StringBuffer().append(describeCode(137)).append(" ").append(encodeCharB(0)).append(formatCount(finalRank)).append(encodeCharB(0)).toString();
                        }
                    } else if (finalRank > stats[3]) {
                        stats[3] = finalRank;
                        bonus = 2000;
                        if (achievements[18] == 0) {
                            achievements[18] = 1;
                            achievementDirty = true;
                        }
                        message = new StringBuffer().append(describeCode(136)).append(" ").append(encodeCharB(0)).append(formatCount(finalRank)).append(encodeCharB(0)).toString();
                    }
                    if (bonus > 0) {
                        bonusAwarded = false;
                        // scheduleState receives the current step 3, so case 3 runs again after 60
                        // frames; the stored best then blocks a second bonus and the step moves on
                        // to 4. Because frameNo is 254 at this point, the assignment below is
                        // skipped.
                        setLabel(message, describeCode(135), -1, 160, 5, true, 60);
                        scheduleState(60, frameNo);
                        GameRenderer.persistState(true);
                    }
                }
                // && binds tighter than ||. So battleResult 1 always counts here, while
                // battleResult 2 counts only with an empty lane; both add one to maxLevel and set
                // attackTurns to 2.
                if (isHuman(selectedUnit) && battleResult == 2 || battleResult == 1) {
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
                // its playerStatus is not 4.
                if (isHuman(selectedUnit) && !isFinished(selectedUnit) && maxLevel >= getBlockAt(currentLevel, currentRound) + 9 - 1) {
                    if (selectedUnit == 0 && !isFinished(0) && playerStatus(0) != 4) {
                        dataBuffer[selectedUnit] = 9;
                    }
                    sceneStates[selectedUnit] |= 0xf0000000;
                }
                // Result 9 ends the round with playCue(11, 1), a scoreDelta of -900 and
                // state 56. frameNo is left at -1 until a press on its message gives step 5.
                if (isHuman(selectedUnit) && dataBuffer[selectedUnit] == 9) {
                    playCue(11, 1);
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
                        if (playerStatus(i) != 4 && !isFinished(i) && dataBuffer[0] != 9) {
                            stillPlaying = true;
                        }
                    }
                    if (stillPlaying) {
                        // When another unit can still move, this unit's position is saved and
                        // control returns to step 1 with needsCheck set.
                        GolfGameScreen.savePosition(selectedUnit);
                        setBlink(1);
                    }
                    if (!stillPlaying) {
                        cooldown = -1;
                        cursorX2 = 5;
                        // Results go into column roundLength of dataTables, and speedFor(mode)
                        // gives the number of players to score.
                        int level = roundLength;
                        int count = speedFor(mode);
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
                            if (edgeTable[chosenIndex][currentGroupIndex()] > dataBuffer[0]) {
                                edgeTable[chosenIndex][currentGroupIndex()] = dataBuffer[0];
                            }
                            for (int stateA = 1; stateA < count; stateA++) {
                                int stateB = cellFlags[stateA];
                                // Sum of the four 4-bit fields
                                stateB = (stateB & 15) + ((stateB >> 4) & 15) + ((stateB >> 8) & 15) + ((stateB >> 12) & 15);
                                int stateC;
                                // Stops at the first row whose threshold is not below the sum. A
                                // sum above every threshold falls through and is clamped to the
                                // last row of the five-row block.
                                for (stateC = 0; stateC < 5 && stateB > colorTable[stateC][0]; ) {
                                    stateC++;
                                }
                                if (stateC >= 5) {
                                    stateC = 4;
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
                        if ((playersToRank = speedFor(mode)) > 1) {
                            // Rank players by lowest total, ties broken by higher score
                            int[] ranks = new int[playersToRank];
                            for (int j = 0; j < ranks.length; j++) {
                                ranks[j] = -1;
                            }
                            // Each pass with m below zero picks the unranked player with the
                            // lowest rankDeltas, with the higher score winning ties. It gives that
                            // player rank ii and stores it in order[ii]. The next pass gives
                            // getAttr(m) to unranked players with the same total and a higher score
                            // than m. For totals {3,1,1} and scores {0,500,700}, order becomes
                            // {2,1,0}.
                            boolean done2 = false;
                            int m = -1;
                            int ii = 0;
                            while (!done2) {
                                if (m >= 0) {
                                    int rank = getAttr(m);
                                    int vv = rankDeltas[m];
                                    for (int jj = 0; jj < playersToRank; jj++) {
                                        if (ranks[jj] < 0 && rankDeltas[jj] == vv && scores[jj] > scores[m]) {
                                            ranks[jj] = rank;
                                            GolfGameScreen.setSlotState(jj, rank);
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
                                        GolfGameScreen.setSlotState(topA, rank);
                                        order[ii] = topA;
                                        ii++;
                                        m = topA;
                                    }
                                }
                            }
                        }
                        GameLogic.setSlotFlag(firstUsedSlot(), activeSlot, true);
                        // Compares against playerCount - 1, the same value the skip path gives
                        // roundLength.
                        boolean lastRound = (roundLength == playerCount - 1);
                        // gameMode 2 saves into row 1 and records currentLevel while rounds
                        // remain. On its last round it instead clears allowFlags[1], sets
                        // confirmPending and zeroes lastScore. gameMode 1 saves into row 0 and
                        // clears allowFlags[0] on its last round.
                        if (gameMode == 2) {
                            selectUsedSlot();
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
                            selectUsedSlot();
                            if (gameMode == 1) {
                                saveSlot(gameMode - 1);
                                if (lastRound) {
                                    allowFlags[gameMode - 1] = 0;
                                }
                            }
                        }
                        // Stats are skipped when slotUsed is 1 for the active mode: index 0 for
                        // gameMode 1, index 1 for gameMode 2.
                        if ((gameMode != 1 || slotUsed[0] != 1) && (gameMode != 2 || slotUsed[1] != 1)) {
                            if (gameMode == 2) {
                                // goldBalance never goes below zero. A balance of 100 with a
                                // scoreDelta of -900 becomes 0.
                                if ((goldBalance += scoreDelta) < 0) {
                                    goldBalance = 0;
                                }
                                stats[6] = goldBalance;
                            }
                            if (lastRound) {
                                parStreak = 0;
                                birdieStreak = 0;
                                eagleStreak = 0;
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
                        if (gameMode == 2 && lastRound && checkWin()) {
                            if (progress[(currentStage << 2) + currentLevel] == 0) {
                                progress[(currentStage << 2) + currentLevel] = 1;
                                pendingMsgA = true;
                            }
                            if ((isRowCleared(0, 0) || isRowCleared(1, 0)) && bonusFlags[2] == 0) {
                                bonusFlags[2] = 1;
                                bonusDirtyA = true;
                            }
                            if (isRowCleared(currentLevel, 0) && bonusFlags2[currentLevel * 3 + 1] == 0) {
                                bonusFlags2[currentLevel * 3 + 1] = 1;
                                bonusDirtyB = true;
                            }
                            if (isRowCleared(currentLevel, 1) && bonusFlags2[currentLevel * 3 + 2] == 0) {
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
                            if (isRowCleared(currentLevel, 0) && achievements[10 + currentLevel] == 0) {
                                achievements[10 + currentLevel] = 1;
                                achievementDirty = true;
                            }
                            if (currentStage > 0 && isStageCleared(currentStage) && achievements[22 + currentStage - 1] == 0) {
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
                                GameRenderer.persistState(true);
                            }
                        }
                        // Closes the round. frameNo -1 matches no case, and the state is
                        // persisted.
                        resetTransition();
                        exitReason = 4;
                        stop(false);
                        setSubState(16);
                        idleTicks = 0;
                        GolfGameScreen.setMode(-1);
                        frameNo = -1;
                        clearPress();
                        cursorX2 = 1;
                        GameRenderer.persistState(true);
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
                    if (isHuman(selectedUnit)) {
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
                updateTouch(0, -1, false);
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
                    GolfGameScreen.setClub(j);
                    return true;
                }
            }
        }
        GolfGameScreen.setClub(getMinColumn());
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
                // Waits until isSwingDone passes; the idle loop that endHole starts on the green
                // never ends, so it counts as done.
                if (isSwingDone() || actors[0].animator.repeatsLeft < 0) {
                    if (resetPending) {
                        resetPending = false;
                    }
                    playCue(8, 1);
                    phase2 = 1;
                    return;
                }
                break;
            case 1:
                // Waits for a fresh key, then counts it in both maxLevel and attackTurns.
                if (isImpact()) {
                    pressKey(9);
                    maxLevel++;
                    attackTurns++;
                    phase2 = 2;
                    return;
                }
                break;
            case 2: {
                if (actors[0].isDone()) {
                    playCue(9, 1);
                }
                // The direction runs from startPos2 to altPos, not from the current position, so
                // every step follows the same straight line.
                long dx = (altPos[0] - startPos2[0]) >> 8;
                long dy = (altPos[1] - startPos2[1]) >> 8;
                long dist = isqrt(dx * dx + dy * dy);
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
                // Needs moveIdx to be at least 1. altPos takes the last path record and pathIndex
                // remembers moveIdx.
                copyVector(pathRecords[moveIdx - 1], altPos);
                battleResult = 3;
                finalRank = 0;
                pathIndex = moveIdx;
                pressKey(3);
                setSubState(5);
                GolfGameScreen.updateBallPhysics();
                sceneStates[selectedUnit] |= 0xf0000000;
                // Hands control back to updateGame2 step 2, which then waits for state 19.
                frameNo = 2;
                GolfGameScreen.savePosition(selectedUnit);
                GolfGameScreen.playClubAnimation();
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

/*
 * Holds the shared static state of a game canvas: positions in 16.16 fixed point, a terrain height
 * grid, tile layers, a node table of map objects and text renderers. Terrain setup inverts the
 * heights and builds normals for each cell. After that, heightAt interpolates heights and
 * updateOverlayColors grades cells against a reference height. Camera helpers clamp a target to
 * the map limits, start motion on each axis, then snap the logic position. Drawing helpers fill
 * clipped rectangles, step colour gradients, draw packed tiles, objects and a selection marker,
 * and most reset the clip to the full 240 by 320 area afterwards.
 */
/**
 * All members shown are static, so every caller reads and writes the same state.
 */
   static boolean enabled;
   public static boolean buttonA;
   public static boolean buttonC;
   public static boolean onlyHorizontal;
   static int[] lanes;
   /**
    * Current position in 16.16 fixed point; callers shift it right by 16 to get map pixels.
    */
   static int[] currentPos;
   static int viewMode;
   static int[] unitValues;
   private static int[] percentTable;
   static int slideX;
   /**
    * Slide state: 1 starts showing the panel, 2 means shown, 3 starts hiding it, 0 means hidden.
    */
   static int cursorMode;
   static int slideTimer;
   /**
    * Bit 1 is set by drawObjects when a type 1 node was drawn this pass; bit 2 asks updateSlide to
    * recheck whether the panel is covered.
    */
   static int flagMask;
   static int gridH;
   private static int[] normals;
   /**
    * Holds one value per grid cell, row-major with gridW columns; buildTerrainNormals inverts it
    * in place.
    */
   static short[] heightMap;
   static int holeScreenX;
   static int holeScreenY;
   static int cellCount;
   static int aimDistance;
   static int[] objectOrder;
   static int visibleCount;
   static int visibleTotal;
   static int cameraLag;
   static int labelX;
   private static int[] unitTypes;
   static byte[] mapData;
   static int[] drawOrder;
   static int scrollOriginX;
   static int scrollOriginY;
   private static int cursorXTwo;

   /**
    * The first start call with no pending press records the duration, the starting frame and the
    * target state, where -1 means frameNo + 1, and parks frameNo at 255. A later call completes
    * the press once more than duration frames have passed. For example, duration 10 started at
    * frame 100 completes on the first call at frame 111. A duration of 0 leaves pressStart at 0,
    * so the next start call re-arms instead of completing.
    */
   static void updateTouch(int duration, int nextState, boolean start) {
      if(start && pressStart == 0L) {
         pressStart = duration;
         frameStart = frameCounter;
         nextGameState = nextState != -1 ? nextState : frameNo + 1;
         frameNo = 255;
         return;
      }

      if(frameCounter - frameStart > pressStart) {
         if(isHuman(selectedUnit)) {
            int reset = 0;
            cursorXTwo = 0;
         }

         // The drag flags and pressStart are cleared before the next press can start, because the
         // first branch needs pressStart to be 0.
         clearPress();
         frameNo = nextGameState;
         pressStart = 0L;
      }
   }

   private static void clearPress() {
      dragging = false;
      initialized3 = false;
   }

   static boolean isHighLevel(int level) {
      if(level >= 9) {
         return true;
      }
      return false;
   }

   /**
    * Steps up from club to the first level that isOutOfRange rejects as false, wrapping past
    * 10 to getMinColumn's result; the loop needs at least one accepted level to end.
    */
   static void resetRound() {
      int level = club;

      do {
         if(++level > 10) {
            level = getMinColumn();
         }
      } while(isOutOfRange(level));

      GolfGameScreen.setClub(level);
      HitRect.moveTowardTarget();
      updatePhase();
      // This assignment comes after updatePhase, so phase ends at 4 whatever updatePhase set.
      phase = 4;
   }

   /**
    * The clip is reset to the full 240 by 320 area rather than to the caller's previous clip.
    */
   static void fillRectClipped(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(598344);
      graphics.fillRect(x, y, width, height);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws width/2+1 columns, each 2 pixels wide and always 9 pixels tall (height is not used),
    * stepping from fromColor toward toColor. Width must be at least 2 or the step division is by
    * zero. Channel steps truncate, so red going from 0 to 255 with width 20 steps by 25 and ends
    * at 250, not 255.
    */
   static void drawGradientLeft(Graphics graphics, int x, int y, int width, int height, int toColor, int fromColor) {
      int steps = width / 2;
      int stepR = ((toColor >> 16 & 255) - (fromColor >> 16 & 255)) / steps;
      int stepG = ((toColor >> 8 & 255) - (fromColor >> 8 & 255)) / steps;
      int stepB = ((toColor & 255) - (fromColor & 255)) / steps;

      for(int step = 0; step <= steps; ++step) {
         graphics.setColor(fromColor + (step * stepR << 16) + (step * stepG << 8) + step * stepB);
         graphics.fillRect(x + (step << 1), y, 2, 9);
      }
   }

   /**
    * Mirror of drawGradientLeft: column step starts at x + width and moves left by 2 pixels each
    * step, so fromColor sits at the right edge.
    */
   static void drawGradientRight(Graphics graphics, int x, int y, int width, int height, int toColor, int fromColor) {
      int steps = width / 2;
      int stepR = ((toColor >> 16 & 255) - (fromColor >> 16 & 255)) / steps;
      int stepG = ((toColor >> 8 & 255) - (fromColor >> 8 & 255)) / steps;
      int stepB = ((toColor & 255) - (fromColor & 255)) / steps;

      for(int step = 0; step <= steps; ++step) {
         graphics.setColor(fromColor + (step * stepR << 16) + (step * stepG << 8) + step * stepB);
         graphics.fillRect(x + width - (step << 1), y, 2, 9);
      }
   }

   static void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Squares the coordinate differences in long, takes isqrt of the sum and halves it; with 16.16
    * inputs the result keeps the fixed-point scale.
    */
   public static final int aimDistanceBetween(int[] point1, int[] point2) {
      long dx = point1[0] - point2[0];
      long dy = point1[1] - point2[1];
      long dist2 = dx * dx + dy * dy;
      return (int)(isqrt(dist2) >> 1);
   }

   /**
    * Keeps cameraPos in the range 0 to one unit (65536) below the map size. When it moves, pending
    * turn state is dropped, and the target distance and the angle from startPos2 are rebuilt from
    * the clamped point.
    */
   static boolean isAimBlocked() {
      boolean clamped = false;
      if(cameraPos[0] < 0) {
         cameraPos[0] = 0;
         clamped = true;
      }

      if(cameraPos[1] < 0) {
         cameraPos[1] = 0;
         clamped = true;
      }

      if(cameraPos[0] >= mapWidth2) {
         cameraPos[0] = mapWidth2 - 65536;
         clamped = true;
      }

      if(cameraPos[1] >= worldHeight) {
         cameraPos[1] = worldHeight - 65536;
         clamped = true;
      }

      if(clamped) {
         aimTurn = 0;
         aimZoom = 0;
         aimDistance = aimDistanceBetween(currentPos, cameraPos);
         aimAngle = atan2(cameraPos[0] - startPos2[0], cameraPos[1] - startPos2[1]);
      }

      return clamped;
   }

   /**
    * Strict comparisons mean a rectangle that only touches the panel edge, which spans x from 238
    * - buttonWidth to 238 and y from 155 to 155 + buttonHeight, does not count as overlapping.
    */
   private static boolean overlapsPanel(int x, int y, int width, int height) {
      if(238 - buttonWidth < x + width && 238 > x && 155 < y + height && 155 + buttonHeight > y) {
         return true;
      }
      return false;
   }

   static void updateSlide() {
      // The timer counts down on every call, even when no recheck is requested.
      --slideTimer;
      if((flagMask & 2) != 0 && slideTimer <= 0) {
         int left = holeScreenX - 5;
         int top = holeScreenY - 22;
         // The tip box, 10 by 44 centred on holeScreenX, holeScreenY, is tested only if drawObjects drew a type
         // 1 node this pass.
         boolean covered = (flagMask & 1) != 0 && overlapsPanel(left, top, 10, 44);
         if(viewMode == 1) {
            // Map pixels are scaled by 22/16 to screen pixels; for example, a camera target of 160
            // << 16 gives an offset of 220.
            int offsetX = (cameraTarget[0] >> 16) * 22 / 16;
            int offsetY = (cameraTarget[1] >> 16) * 22 / 16;
            if(state != 48) {
               int markX = toScreenX(cameraPos[0]) - offsetX;
               int markY = toScreenY(cameraPos[1]) - offsetY;
               covered = covered || overlapsPanel(markX - 10, markY - 6, 20, 12);
            }

            for(int unit = 0; unit < 2 && !covered; ++unit) {
               if(selectedUnit != unit && playerStatus(unit) != 4 && !isFinished(unit)) {
                  covered = overlapsPanel(toScreenX(tileFlags2[unit]) - offsetX - 3, toScreenY(unitOrigin[unit]) - offsetY - 3, 6, 6);
               }
            }

            if(!covered) {
               covered = overlapsPanel(toScreenX(startPos2[0]) - offsetX - 3, toScreenY(startPos2[1]) - offsetY - 3, 6, 6);
            }
         }

         if(covered) {
            cursorMode = 3;
            slideTimer = 6;
         } else {
            cursorMode = 1;
            slideTimer = 6;
         }

         // The request bit is cleared so the overlap test runs once per request.
         flagMask &= ~2;
      }

      switch(cursorMode) {
      case 1:
         // Showing snaps the panel to x 238 and goes straight to state 2; hiding parks it just
         // past the right edge of the 240-pixel screen.
         slideX = 238;
         cursorMode = 2;
         slideTimer = 6;
         return;
      case 3:
         slideX = 240 + buttonWidth;
         cursorMode = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Hides the panel at once and drops any pending recheck, without touching slideTimer.
    */
   static void resetSlide() {
      cursorMode = 0;
      slideX = 240 + buttonWidth;
      flagMask &= ~2;
   }

   /**
    * Builds buttonImage, the picture of the whole hole that the hole intro and the minimap show:
    * one pixel for each 8 by 8 map pixels, coloured by terrain class from tileColors, whose two
    * shades of a class alternate in a checker. iconX, iconY place the pin in it, infoIndex is the
    * tee's row in 16.16 and totalBonus the rows from the tee up to the pin.
    */
   static void buildTerrainImage() {
      buttonWidth = frameTimer << 1;
      buttonHeight = mapHeight2 << 1;
      int[] rgb = new int[buttonWidth * buttonHeight];
      for(int y = 0; y < buttonHeight; ++y) {
         for(int x = 0; x < buttonWidth; ++x) {
            rgb[x + y * buttonWidth] = tileColors[(tileValue((x << 3) + 4, (y << 3) + 4) << 1) + ((x ^ y) & 1)];
         }
      }
      buttonImage = createRGBImage(rgb, buttonWidth, buttonHeight, false);
      iconX = altPos[0] >> 19;
      iconY = altPos[1] >> 19;
      infoIndex = targetPos2[1] >> 3;
      totalBonus = (targetPos2[1] - altPos[1]) >> 19;
   }

   /**
    * Call this only once per heightMap load, since the inversion is done in place and a second
    * call would flip the heights back.
    */
   public static void buildTerrainNormals() {
      int cellTotal = gridW * gridH;
      // heights are stored inverted
      for(int row = 0; row < gridH; ++row) {
         for(int col = 0; col < gridW; ++col) {
            int index = col + row * gridW;
            heightMap[index] = (short)(255 - heightMap[index]);
         }
      }

      normals = new int[cellTotal * 3];
      int[] normal = normalA;
      int[] edgeX = normalB;
      int[] edgeY = normalC;
      for(int row = 1; row < gridH; ++row) {
         for(int col = 1; col < gridW; ++col) {
            int index = col + row * gridW;
            int left = index - 1;
            int up = index - gridW;
            int upLeft = up - 1;
            // Heights are cut to 16 levels, then scaled by 2048. Example: up-left 200 gives 12 <<
            // 11 = 24576 and up 216 gives 26624, so slopeX is 2048, inside the ±4096 limit.
            int baseHeight = heightMap[upLeft] >> 4 << 11;
            int upHeight = heightMap[up] >> 4 << 11;
            int leftHeight = heightMap[left] >> 4 << 11;
            int slopeX = upHeight - baseHeight;
            int slopeY = leftHeight - baseHeight;
            if(absValue(slopeX) > 4096) {
               slopeX = sign(slopeX) << 12;
            }

            if(absValue(slopeY) > 4096) {
               slopeY = sign(slopeY) << 12;
            }

            // 524288 is 8 << 16, one 8-pixel cell in 16.16, matching the cell size heightAt uses.
            setVector(edgeX, 524288, 0, slopeX);
            setVector(edgeY, 0, 524288, slopeY);
            crossProduct(normal, edgeX, edgeY);
            normalize(normal);
            // The normal is stored at the up-left cell, so the slots for the last row and column
            // stay zero.
            int offset = upLeft * 3;
            normals[offset++] = normal[0];
            normals[offset++] = normal[1];
            normals[offset] = normal[2];
         }
      }

      // Sized for the 40 rows of 10 cells that updateOverlayColors walks.
      cellA = new int[400];
      cellB = new int[400];
      cellC = new int[400];
      cellD = new int[400];
      cellCount = 0;
      objectOrder = new int[lives];
      int flagged = 0;
      for(int node = 0; node < lives; ++node) {
         if((objects[node][4] & 4) != 0) {
            // objectOrder collects nodes whose column 4 has bit 4 set.
            objectOrder[flagged++] = node;
         }
      }

      visibleCount = flagged;
      visibleTotal = flagged;
   }

   public static void updateOverlayColors() {
      // The reference height comes from startPos2 when isOnGreen accepts it, otherwise from
      // altPos.
      int[] pos = isOnGreen(startPos2) ? startPos2 : altPos;
      int height = heightAt(pos[0], pos[1]) >> 11;
      for(int row = 0; row < 40; ++row) {
         for(int col = 0; col < 10; ++col) {
            int index = col + row * 10;
            int cellHeight = cellD[index] & 255;
            if(cellC[index] != 0) {
               // The subtraction happens before the shift, so 100 - 91 gives 9 >> 1 = 4, which
               // falls in the neutral band.
               int diff = height - cellHeight >> 1;
               // translucent color graded by the height difference
               cellC[index] = absValue(diff) < 5 ? -2137063527
                     : diff > 0
                     ? diff > 40 ? -2141473281
                     : 0x80000000 | (40 - diff) * 91 / 40 << 16 | (40 - diff) * 23296 / 40 << 8 | 0xff
                     : diff < -40 ? -2130732199
                     : 0x80ff0000 | (diff + 40) * 155 / 40 << 8 | (diff + 40) * 16711680 / 40;
            }
         }
      }
   }

   /**
    * value is not read. The check is whether aimAngle + aimTurn leaves the open window of
    * ±512 around aimAngle, on a 4096-step circle. Example: angle 100 with delta 4000 gives
    * 4100, which wraps to 4 and stays in range.
    */
   static boolean isTurnOutOfRange(int value) {
      if(aimTurn == 0) {
         return false;
      }

      int upper = aimAngle + 512;
      int lower = aimAngle - 512;
      int angle = aimAngle + aimTurn;
      // bring the angle next to the range when the range wraps around 0 or 4096
      if(lower < 0 && upper > 0) {
         if(angle > 2048) {
            angle -= 4096;
         }
      } else if(lower < 4096 && upper > 4096 && angle < 2048) {
         angle += 4096;
      }

      if(angle < upper && angle > lower) {
         return false;
      }
      return true;
   }

   static int heightAt(int x, int y) {
      // Cells are 8 map pixels relative to originX and originY; the position is given in 16.16.
      int cellX = ((x >> 16) - originX) / 8;
      int cellY = ((y >> 16) - originY) / 8;
      int atEdge = 0;
      if(cellX < 0) {
         cellX = 0;
         atEdge = 1;
      }

      if(cellX >= gridW - 1) {
         cellX = gridW - 1;
         atEdge = 1;
      }

      if(cellY < 0) {
         cellY = 0;
         atEdge = 1;
      }

      if(cellY >= gridH - 1) {
         cellY = gridH - 1;
         atEdge = 1;
      }

      int index = cellX + cellY * gridW;
      // Points outside the grid or on its last row or column return the clamped corner height with
      // no interpolation.
      if(atEdge != 0) {
         return heightMap[index] << 11;
      }

      // bilinear interpolation between the four corner heights
      short h00 = heightMap[index];
      short h10 = heightMap[index + 1];
      short h01 = heightMap[index + gridW];
      short h11 = heightMap[index + gridW + 1];
      // dx and dy are the 16.16 offsets inside the cell, from 0 up to 524287.
      long dx = x - ((cellX << 3) + originX << 16);
      long dy = y - ((cellY << 3) + originY << 16);
      // The constant is 524288 squared. At a corner the sum is 2^38 * h00, and dividing by 64 and
      // shifting by 21 gives h00 << 11, the same scale as the edge branch.
      return (int)((dy * dx * (h00 - h10 - h01 + h11)
            + dy * 524288L * (h01 - h00) + dx * 524288L * (h10 - h00) + 274877906944L * h00) / 64L >> 21);
   }

   /**
    * Inclusive square, 573440 wide in 16.16, centred on altPos.
    */
   static boolean isInsideBounds(int x, int y) {
      int left = altPos[0] - 286720;
      int top = altPos[1] - 286720;
      if(x >= left && x <= left + 573440 && y >= top && y <= top + 573440) {
         return true;
      }
      return false;
   }

   static void centerCamera(int[] pos) {
      setCamera(pos[0], pos[1]);
   }

   /**
    * Offsets the point so it lands at a fixed place on screen, then clamps it. The right and
    * bottom limits come from the map size in 16-pixel tiles minus a margin. Example: frameTimer 30
    * gives maxX of 306 << 16. On a map narrower than the margin, maxX goes negative and wins over
    * the zero clamp.
    */
   static void setCamera(int x, int y) {
      cameraTarget[0] = x - 5701632;
      cameraTarget[1] = y - 7602176;
      if(cameraTarget[0] < 0) {
         cameraTarget[0] = 0;
      }

      int maxX = 16 * frameTimer - 174 << 16;
      if(cameraTarget[0] > maxX) {
         cameraTarget[0] = maxX;
      }

      if(cameraTarget[1] < 0) {
         cameraTarget[1] = 0;
      }

      int maxY = 16 * mapHeight2 - 232 << 16;
      if(cameraTarget[1] > maxY) {
         cameraTarget[1] = maxY;
      }

      startMotion(0, cameraTarget[0] >> 16, 4, 0);
      startMotion(1, cameraTarget[1] >> 16, 4, 0);
      GameLogic.snapPosition();
      // moveCameraTo passes this value to startMotion on later scrolls.
      cameraLag = 512;
   }

   public static int pointDistanceInt(int[] point1, int[] point2) {
      long dx = point1[0] - point2[0];
      long dy = point1[1] - point2[1];
      long dist2 = dx * dx + dy * dy;
      // Keeps only the integer pixel part, then halves it, unlike aimDistanceBetween, which stays in
      // fixed point.
      int dist = (int)(isqrt(dist2) >> 16);
      return dist >> 1;
   }

   private static long pointDistanceLong(int[] point1, int[] point2) {
      return distance2D(point1, point2) >> 1;
   }

   /**
    * Adds 10 inside the zone. Only normalized terrain kinds 0, 3 and 6 scale by percentTable;
    * others keep 100. Negative results clamp to 0. For example, if percentTable[3] were 50, 100 in
    * the zone on that terrain gives 110 * 50 / 100 = 55.
    */
   public static int scaledPercent(int percent) {
      if(inZone(currentPos)) {
         percent += 10;
      }

      int terrain = normalizeIndex(tileAtPos(currentPos));
      int factor = 100;
      if(terrain == 0 || terrain == 3 || terrain == 6) {
         factor = percentTable[terrain];
      }

      int result = percent * factor / 100;
      if(result < 0) {
         result = 0;
      }

      return result;
   }

   public static int scaledBy(int value) {
      // Passing 100 yields just the zone and terrain modifiers as a percentage.
      return computeValue(value, scaledPercent(100));
   }

   static void drawScoreText(Graphics graphics, int x, int y, int anchor) {
      String first = null;
      String second = null;
      // Distance is shown when state is 2, or when state is below 52, is not 19 and viewMode
      // is 2. Otherwise only state 48 gets text, raised 3 pixels.
      if(state != 2 && (state >= 52 || state == 19 || viewMode != 2)) {
         if(state == 48) {
            first = describeCode(170);
            y -= 3;
         }
      } else {
         int distance = pointDistanceInt(currentPos, altPos);
         if(17 == anchor) {
            first = formatCount(distance);
         } else if(viewMode == 2) {
            second = formatCount(distance);
         } else {
            second = formatCount(distance);
         }
      }

      fontText.setColor(0);
      // Anchor 17 draws only the first string; other anchors draw both strings at the same point.
      if(17 == anchor) {
         if(first != null) {
            fontText.drawText(graphics, first, x, y, anchor);
            return;
         }
      } else {
         if(first != null) {
            fontText.drawText(graphics, first, x, y, anchor);
         }

         if(second != null) {
            fontText.drawText(graphics, second, x, y, anchor);
         }
      }
   }

   public static void moveCameraTo(int x, int y) {
      int left = x - 5701632;
      int top = y - 7602176;
      if(left < 0) {
         left = 0;
      }

      int maxX = 16 * frameTimer - 174 << 16;
      if(left > maxX) {
         left = maxX;
      }

      if(top < 0) {
         top = 0;
      }

      int maxY = 16 * mapHeight2 - 232 << 16;
      if(top > maxY) {
         top = maxY;
      }

      // Unlike setCamera, this eases at speed 1 with cameraLag and steps each axis once at once.
      startMotion(0, left >> 16, 1, cameraLag);
      stepMotion(0);
      startMotion(1, top >> 16, 1, cameraLag);
      stepMotion(1);
      // cameraTarget takes the eased positions, not the clamped goal.
      cameraTarget[0] = motionValue(0) << 16;
      cameraTarget[1] = motionValue(1) << 16;
      GameLogic.snapPosition();
   }

   /**
    * The second argument is not read; value 50 divides by zero. Example: value 25 gives 100 + 2500
    * / 25 = 200, and values above 50 give less than 100.
    */
   static final int scoreFor(int value, int unused) {
      return 100 + value * 100 / (50 - value);
   }

   static int getUnitType(int index) {
      return unitTypes[index];
   }

   public static byte getMapByte(int row, int col) {
      // Map rows are 65 bytes wide.
      return mapData[row * 65 + col];
   }

   /**
    * Piecewise linear in level, with a steeper slope from level 72 on. Example: level 73 gives
    * 4587520 + 1370298 = 5957818, and negative levels clamp to 0.
    */
   public static int timeForLevel(int level) {
      int time;
      if(level < 72) {
         time = 0 + level * 63715;
      } else {
         time = 4587520 + (level - 72) * 1370298;
      }

      if(time < 0) {
         time = 0;
      }

      return time;
   }

   public static void drawObjects(Graphics graphics, int unused) {
      // 16.16 shear factor; x is shifted by aimOffset at node y 0, falling linearly to 0 at y
      // 136.
      int scale = (aimOffset << 16) / 136;
      holeScreenX = -1;
      // Reset before the loop so updateSlide sees a tip only if one is drawn in this pass.
      flagMask &= ~1;
      // drawOrder is walked backwards over its first bestMove entries. Columns used are 3 type, 4
      // flags, 6 and 7 position, 8 frame (negative skips the node) and 9.
      for(int i = bestMove - 1; i >= 0; --i) {
         int node = drawOrder[i];
         int nodeX = objects[node][6];
         int nodeY = objects[node][7];
         int screenX = nodeX - ((aimOffset << 16) - scale * nodeY >> 16) - 120;
         int screenY = nodeY + 154;
         int frame;
         if((frame = objects[node][8]) >= 0) {
            int type;
            TextRenderer sprite;
            switch(type = objects[node][3]) {
            case 0:
               // altSprites is chosen only when column 9 is 13 and either the group base is 0, or
               // it is 2 and the round is even.
               sprite = groupBase[currentLevel] != 0 && (groupBase[currentLevel] != 2 || currentRound % 2 != 0) || objects[node][9] != 13 ? coinSprite : altSprites;
               break;
            case 1:
               flagMask |= 1;
               holeScreenX = screenX;
               holeScreenY = screenY;
               frame += 15;
               sprite = sprites[type];
               break;
            default:
               // Nodes of other types are drawn only when bit 2 of column 4 is set.
               if((objects[node][4] & 2) != 0) {
                  sprite = sprites[type];
                  break;
               }
               continue;
            }

            if(sprite != null) {
               if(type == 0) {
                  // Example: frame 0 gives fill 40 and icon 1, frame 4 gives 80 and icon 2, and
                  // frame 6 gives 100 and icon 0.
                  int fill = (frame / 2 + 2) * 100 / 5;
                  int icon = 0;
                  if(fill < 40) {
                     icon = 6;
                  } else if(fill <= 60) {
                     icon = 1;
                  } else if(fill < 90) {
                     icon = 2;
                  }

                  sprite.drawFrame(graphics, icon, screenX, screenY, 0, 0, 0);
               } else {
                  sprite.drawFrame(graphics, frame, screenX, screenY, 0, 0, 0);
               }
            }
         }
      }
   }

   public static void drawTile(Graphics graphics, int index, int x, int y) {
      if(viewMode == 1) {
         // Tiles draw only in viewMode 1, and only tileIndex is bounds-checked.
         if(index < 0 || index >= tileIndex.length) {
            return;
         }

         // transforms are packed as two bits per tile, four tiles per byte
         int tile;
         // 255 marks an empty base tile and 65535 an empty overlay. Index 5 reads byte 1, shifted
         // by 6 - 2 = 4.
         if((tile = tileIndex[index] & 255) != 255) {
            tilePanel.drawTile(graphics, tile, x, y, tileFlags[index >> 2] >> 6 - ((index & 3) << 1) & 3);
         }

         int overlay;
         if((overlay = tileIds[index] & 65535) != 65535) {
            // Overlays at or beyond tileAtlasIds.length are drawn with transform 0.
            int transform = overlay < tileAtlasIds.length ? colBuf[index >> 2] >> 6 - ((index & 3) << 1) & 3 : 0;
            activeBank.drawTile(graphics, overlay, x, y, transform);
         }
      }
   }

   /**
    * Returns early unless outlineOnly is set or state is 0, 11, 19 or 2; outline calls also
    * stop once timer passes 50.
    */
   static void drawSelection(boolean outlineOnly, int timer) {
      if(!outlineOnly && state != 0 && state != 11 && state != 19 && state != 2) {
         return;
      }

      if(outlineOnly && timer > 50) {
         return;
      }

      int left = (currentPos[0] >> 16) - 16;
      int top = (currentPos[1] >> 16) - 16;
      Graphics graphics = screenGraphics;
      // Clips to the 32-pixel box around currentPos, scaled by 22/16 to 44 screen pixels.
      int clipX = (left - scrollOriginX) * 22 / 16;
      int clipY = (top - scrollOriginY) * 22 / 16;
      int width = 32;
      int clipWidth = 32 * 22 / 16;
      int height = 32;
      setClipRect(graphics, clipX, clipY, clipWidth, 32 * 22 / 16);
      if(!outlineOnly) {
         int markX = ((currentPos[0] >> 16) - scrollOriginX) * 22 / 16;
         int markY = ((currentPos[1] >> 16) - scrollOriginY) * 22 / 16;
         if(!isFinished(selectedUnit)) {
            // Icon 39 is drawn one pixel down-right before icon 27, so 27 lies on top.
            GolfGameScreen.drawIcon(screenGraphics, 39, markX + 1, markY + 1);
            GolfGameScreen.drawIcon(screenGraphics, 27, markX, markY);
            labelX = 27;
         }
      }

      // Restores the full screen clip for later drawing.
      setClipRect(screenGraphics, 0, 0, 240, 320);
   }

/*
 * Holds the game's shared static state and drives a turn-based movement and camera flow, plus the
 * text, popup, soft-key and dialog overlays drawn over it. Turns start from a packed unit slot:
 * startUnitTurn picks a candidate target, loadNextStep replays queued moves through
 * simulateStep, and resolveTurn decides the next sub-state and where the unit ends up.
 * handleInput turns touch or key input into a scroll target and eases screenPos toward it, clamped
 * to the map. setLabel sizes a dialog and updateTransition animates it through open, hold and
 * close states. pushTransition saves the dialog state and popTransition restores it, and openMenu
 * and the menu-close path in handleInput use that pair together.
 */
/**
 * All state shown here is static, so every method reads and writes the same single copy no matter
 * which instance is on screen.
 */
    static boolean moveDone;
    static int resultCode;
    static byte[] paletteData;
    /**
     * Scroll position in 16.16 map units, offset by half a screen so it marks the view centre
     * rather than its corner.
     */
    static int[] screenPos;
    static int particleCount;
    static int lineWidth;
    static int boxX;
    static int boxY;
    static int speedScale;
    static int zoom;
    static TextRenderer bodyFont;
    static TextRenderer titleFont;
    static int firstLineY;
    static int lastLine;
    static boolean textMode;
    static String textContent;
    static int textAnchorX;
    static int textAnchorY;
    static int textAnchor;
    private static int[][] speedTable;
    private static int unitPhase;
    /**
     * Each entry packs the owner in bits 0 to 7 and the chosen candidate index in bits 8 to 15.
     */
    static int[] unitSlot;
    static boolean isCancelled;
    private static int savedScreen;
    private static int savedExitCode;
    static int transitionProgress;
    static int transitionTimer;
    static int dialogState;
    static int labelX2;
    static int labelHeight;
    private static boolean autoClose;
    static int iconWidth;
    private static int savedTransitionState;
    static int alertType;
    private static int popProgress;
    private static boolean paintNeeded;
    private static int popX;
    private static int popY;
    static int lastCommand;
    private static int rightOption;
    private static int lastArg2;

    /**
     * Records the layout inputs for later use, then draws text line by line: the first line and
     * any line with no titleFont use bodyFont, and later lines use titleFont. Long lines are
     * word-wrapped into extra rows. The shared TextRenderer clip range picks each row's slice of the
     * string.
     */
    static void showMessage(String text, int x, int y, int anchor, int boxX, int boxY, int lineWidth) {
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
        int lineCount = TextRenderer.lineWrapAll(text, 0, text.length(), '\n', lineStarts);
        int bodyLineH = GameState.bodyFont.getHeight() + GameState.bodyFont.getSpacing();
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
            headLineH = GameState.titleFont.getHeight() + GameState.titleFont.getSpacing();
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
                TextRenderer.clipStart = lineStarts[li] + 1;
                TextRenderer.clipEnd = lineStarts[li + 1];
                String part = text.substring(lineStarts[li] + 1, lineStarts[li + 1]);
                short[] wraps;
                // wraps[0] is the row count and wraps[2k+1] ends row k. Row k starts where row k-1
                // ended, or at 0 for the first row.
                if ((wraps = GameState.titleFont.wrapText(part, 236, 0))[0] > 1) {
                    for (int wi = 0; wi < wraps[0]; wi++) {
                        TextRenderer.clipStart = wi > 0 ? (int) wraps[(wi - 1 << 1) + 1] : 0;
                        TextRenderer.clipEnd = wraps[wi * 2 + 1];
                        // Trims one leading and one trailing space so wrapped rows do not start or
                        // end on the break space.
                        if (part.charAt(TextRenderer.clipEnd - 1) == ' ') {
                            TextRenderer.clipEnd--;
                        }
                        if (part.charAt(TextRenderer.clipStart) == ' ') {
                            TextRenderer.clipStart++;
                        }
                        Renderer.drawText(part, x, y, anchor, GameState.titleFont);
                        y += headLineH;
                    }
                } else {
                    Renderer.drawText(text, x, y, anchor, GameState.titleFont);
                    y += headLineH;
                }
            } else {
                TextRenderer.clipStart = lineStarts[li] + 1;
                TextRenderer.clipEnd = lineStarts[li + 1];
                if (li == 0) {
                    String part = text.substring(lineStarts[li] + 1, lineStarts[li + 1]);
                    short[] wraps;
                    // altBank text wraps at 210 pixels and every other body font at 236.
                    if ((wraps = GameState.bodyFont.wrapText(part, GameState.bodyFont == GameState.altBank ? 210 : 236, 0))[0] > 1) {
                        // Recentres a wrapped first line on the anchor. With three rows at 12
                        // pixels each, y moves up 12.
                        y -= bodyLineH * (wraps[0] - 1) / 2;
                        for (int wi = 0; wi < wraps[0]; wi++) {
                            TextRenderer.clipStart = wi > 0 ? (int) wraps[(wi - 1 << 1) + 1] : 0;
                            TextRenderer.clipEnd = wraps[wi * 2 + 1];
                            if (text.charAt(TextRenderer.clipEnd - 1) == ' ') {
                                TextRenderer.clipEnd--;
                            }
                            if (text.charAt(TextRenderer.clipStart) == ' ') {
                                TextRenderer.clipStart++;
                            }
                            Renderer.drawText(text, x, y, anchor, GameState.bodyFont);
                            y += bodyLineH;
                        }
                        // The wrapped rows have already advanced y, so the single-row draw below
                        // is skipped.
                        continue;
                    }
                }
                Renderer.drawText(text, x, y, anchor, GameState.bodyFont);
                y += bodyLineH;
            }
        }
        // Resets the shared clip range so later draws through TextRenderer are not held to this
        // text's slices.
        TextRenderer.clipStart = -1;
        TextRenderer.clipEnd = -1;
        if (GameState.titleFont != null) {
            TextRenderer.clipStart = -1;
            TextRenderer.clipEnd = -1;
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
        unitPhase = phase;
        phaseStep = 0;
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
        bestCost2 = 10000;
        testCount = 0;
        iterations = 0;
        distance = pointDistanceInt(currentPos, candidates[candidateIdx]);
        // Most candidates take column 0 shifted into 16.16. Candidate 0 takes column 1 as stored.
        searchHi = speedTable[unitPhase][0] << 16;
        if (candidateIdx == 0) searchHi = speedTable[unitPhase][1];
        searchIdx = 0;
        frameSpeed = 8;
        phaseStep = 1;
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
        battleResult = computeRoute(moveStep, moveMode, moveAngle, currentPos, bestPos, hasTarget, false, false, false, true, false, 6553);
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
            playCue(8, 1);
        } else
            GolfGameScreen.playSwingSound(finalRank);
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
            if (!isFinished(selectedUnit) && attackTurns == 1) {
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
            // Steps back pathStep+1 records from the newest one to find the record that aims the
            // camera.
            pathIndex = moveIdx - pathStep - 1;
            int aimA = pathRecords[pathIndex][0];
            int aimB = pathRecords[pathIndex][1] - pathRecords[pathIndex][2];
            if (!isOnGreen(startPos2)) {
                GameLogic.resetView(true);
                setCamera(aimA, aimB);
            }
        }
    }

    private static void resetPath() {
        selectedUnit = 1;
        copyVector(currentPos, targetPos2);
        logSize = 0;
        queueReadPos = 0;
        hasTarget = false;
        if (isValidStage(selectedUnit)) {
            HitRect.reset();
        }
    }

    /**
     * Runs once per frame. A touch or key press sets a scroll target, an action press closes the
     * type-10 menu dialog, and while scrolling, screenPos eases toward the target.
     */
    static void handleInput() {
        if (paused2 || pointerDragging) {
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
                    int half = (isOnGreen(startPos2) ? 832 : 1500) * 120 / 480;
                    int diff;
                    if ((diff = baseAngle - aimAngle) < -half)
                        diff = (diff + 4096) % 4096;
                    else if (diff > half)
                        diff = (diff - 4096) % 4096;
                    aimOffset = (diff * 480) / 1500;
                    GolfGameScreen.endHole(false);
                } else
                    GameLogic.resetView(false);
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
                int dist = (int) isqrt(dxl * dxl + dyl * dyl);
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
                    if (screenPos[0] > mapWidth2 - ((120 << 4) / 22 << 16)) {
                        screenPos[0] = mapWidth2 - ((120 << 4) / 22 << 16);
                        clampX = 1;
                    }
                    if (screenPos[1] < (160 << 4) / 22 << 16) {
                        screenPos[1] = (160 << 4) / 22 << 16;
                        clampY = 1;
                    }
                    if (screenPos[1] > worldHeight - ((160 << 4) / 22 << 16)) {
                        screenPos[1] = worldHeight - ((160 << 4) / 22 << 16);
                        clampY = 1;
                    }
                    // Scrolling also ends once one axis is clamped and the other axis is within
                    // one step.
                    if ((clampX != 0 && dyl < speed) || (clampY != 0 && dxl < speed))
                        scrolling = false;
                } else
                    scrolling = false;
            } else
                centerCamera(screenPos);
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
        if (state != 48) {
            savedScreen = state;
            savedExitCode = resultCode;
        }
        SceneRenderer.setAdActive(false);
        setSubState(48);
        if (resultCode != 1)
            GameLogic.resetView(false);
        cursorMode = 1;
        screenPos[0] = cameraTarget[0] + 5701632;
        screenPos[1] = cameraTarget[1] + 7602176;
        screenPos[2] = cameraTarget[2];
        pushTransition();
        exitReason = 4;
    }

    /**
     * Sets up a dialog and computes labelHeight for its style. The low 16 bits of x give its
     * position, and bits 0x10000 and 0x20000 move it right or left by half of max(74, labelHeight).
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
        int rowHeight = fontMedium.getHeight();
        int mult = 2;
        // Style 3 uses the font's row height with 8 pixels of padding. Other styles use 5-pixel
        // rows with 16 pixels of padding.
        if (keyState != 3) {
            mult = 4;
            rowHeight = 5;
        }
        labelHeight = shadowA[0] * (rowHeight + fontMedium.getSpacing()) + (mult << 2);
        if (secondaryText != null)
            labelHeight += 3 * fontMedium.getSpacing();
        if (secondaryText != null)
            labelHeight += 14;
        if ((x & 65536) != 0) {
            labelX2 += max(74, labelHeight) >> 1;
        }
        if ((x & 131072) != 0) {
            labelX2 -= max(74, labelHeight) >> 1;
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
        if (dialogState == 4 && state != 48) {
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
     * A dialog can be dismissed only once it has fully opened and is holding.
     */
    static boolean canDismiss() {
        if (dialogState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the popup grow animation at the fixed point 120,160.
     */
    static void spawnEffect(int frame, int sx, int sy) {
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
        if (state == 16 || state == 56) {
            allowed = false;
        }
        return allowed;
    }

    private static void exitToMenu() {
        // The dialog state is saved before the screen changes so popTransition can bring it back.
        pushTransition();
        resetSelection();
        GameLogic.setScreen(6, false);
    }

    /**
     * Menu state is cleared only when the pair changes, so repeated calls with the same options
     * keep it. swapSoftKeys decides which option goes to the left key at x 40.
     */
    static void setOptions(int first, int second) {
        if (leftSoftKey != first || lastArg2 != second) {
            clearMenuState();
            leftSoftKey = first;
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
                if (pointerDown || pointerDragging || paused2) {
                    enable = 1;
                    paused2 = false;
                } else if (lastSelection == 100) {
                    lastSelection = -1;
                    enable = 1;
                }
            }
            menuFrame.drawFrame(graphics, enable, 40, 311, 0, 0, 0);
            fontMedium.setColor(0);
            fontMedium.drawText(graphics, describeCode(lastCommand), 40, 310, 3);
        }
        int enable2 = 0;
        if (rightOption >= 0) {
            if (fireHeld2) {
                if (pointerDown || pointerDragging || paused2) {
                    enable2 = 1;
                    paused2 = false;
                } else if (lastSelection == 101) {
                    lastSelection = -1;
                    enable2 = 1;
                }
            }
            menuFrame.drawFrame(graphics, enable2, 200, 311, 0, 0, 0);
            fontMedium.setColor(0);
            fontMedium.drawText(graphics, describeCode(rightOption), 200, 310, 3);
        }
        // The hit areas run from 10 pixels above the frame down to the screen bottom at 320, and
        // they are 10 pixels wider than the frame.
        int rowY = 311 - (frameH >> 1) - 10;
        if (lastCommand >= 0) {
            addDialogButton(40 - (frameW >> 1), rowY, frameW + 10, 320 - rowY, 100);
        }
        if (rightOption >= 0) {
            addDialogButton(200 - (frameW >> 1) - 10, rowY, frameW + 10, 320 - rowY, 101);
        }
        inputLocked = true;
        focusBits &= ~4;
    }

/*
 * Holds the game's shared state in static fields and runs a canvas frame loop. startGameLoop
 * starts a worker thread whose run method repaints, services repaints and then waits out
 * frameDelay milliseconds. Each paint advances per-key hold counters, measures the elapsed time
 * clamped to 0..1000 ms and hands the graphics to updateFrame. The rest are helpers over the same
 * statics: packing and reading bit-flagged entries and slots, copying progress to and from fixed
 * offsets in saveSlots records, deciding wins from the stage tables, and formatting numbers and
 * text for the score screens. Most helpers read currentStage, currentLevel, currentSlot and
 * gameMode, so these must be set before they are called.
 */
/**
 * Serves as the display surface and as the Runnable for the thread that drives repainting.
 */
	/**
	 * Minimum number of milliseconds the run loop waits between the start of one frame and the
	 * next.
	 */
	private static int frameDelay = 142;
	private long lastFrameTime;
	/**
	 * The run loop continues while this is zero or above, and startGameLoop only proceeds while it
	 * is negative; writing -1 ends the loop.
	 */
	private static int runState;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	/**
	 * Computed in the static block as absValue(-27) / 3, which is 9.
	 */
	static final int slotBitCount;
	static final int limitValue;
	public static int stateValue;
	static int stateIndex;
	public static int modeValue;
	static int levelValue;
	static TextRenderer fontSmall;
	public static String lastText;
	static int optionIndex;
	static boolean forceWin;
	static boolean autoMode;
	public static boolean helpShown;
	static int timerValue;
	static int layoutValue;
	static int menuValue;
	static int pageValue;
	static int offsetValue;
	static int[] rowValues;
	static int[] columnValues;
	static int[] cellValues;
	static int widthValue;
	static TextRenderer fontLarge;
	static byte[] tileBytes;
	static TextRenderer fontTitle;
	static byte[] extraBytes;
	static int[] playerTypes;
	static int[][] gridTable;
	private static byte modeByte;
	static short[] animData;
	static short[] offsetData;
	private static long elapsedTime;
	/**
	 * Record layout: 0-8 scalar state, 9-26 slotBytes, 27-41 progress, 42-59 ownedItems, 60-77
	 * equippedItems, 78-149 four rows of dataTables, 150-153 rankDeltas, 154-169 score bytes, 170-173
	 * saveData, 174-177 playerTypes, 178-181 sceneStates, so a record needs at least 182 ints.
	 */
	static int[][] saveSlots;
	static int[] entryFlags;
	static String[] textLines;
	static byte[] slotBytes;
	static int selectedGroup;
	static final int[][][] stageTableA;
	/**
	 * Its length per stage is the number of rows checked when the results screen decides whether
	 * every stage is cleared.
	 */
	static final int[][][] stageTableB;
	static int[] slotTypes;
	static int bitState;
	static int[] cellBits;
	static byte[] clearedFlags;
	static int scrollTimer;
	static boolean gameStarted;
	/**
	 * Per-key frame counters advanced in paint; flagTable receives a snapshot of them at the start
	 * of each paint.
	 */
	private static byte[] keyHeldCounts;
	private static Random random2;
	private static byte[][] imageCache;


	/**
	 * Copies the live game state into record slot using the layout noted on saveSlots. Only slot 1
	 * keeps progress and ownedItems; every other slot stores zeros there but still keeps equippedItems.
	 */
	public static void saveSlot(int slot) {
		saveSlots[slot][0] = currentSlot;
		saveSlots[slot][1] = currentLevel;
		saveSlots[slot][2] = currentStage;
		saveSlots[slot][3] = chosenIndex;
		saveSlots[slot][4] = playerCount;
		saveSlots[slot][5] = currentRound;
		
		saveSlots[slot][6] = parStreak;
		saveSlots[slot][7] = birdieStreak;
		saveSlots[slot][8] = eagleStreak;
		for (int i = 0; i < 18; i++)
			saveSlots[slot][i + 9] = slotBytes[i];
		for (int i = 0; i < 15; i++)
			if (slot == 1)
				saveSlots[slot][i + 27] = progress[i];
			else
				saveSlots[slot][i + 27] = 0;

		for (int i = 0; i < 18; i++)
			if (slot == 1) {
				saveSlots[slot][i + 42] = ownedItems[i];
				saveSlots[slot][i + 60] = equippedItems[i];
			} else {
				saveSlots[slot][i + 42] = 0;
				saveSlots[slot][i + 60] = equippedItems[i];
			}

		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 18; j++)
				saveSlots[slot][78 + i * 18 + j] = dataTables[i][j];
		for (int i = 0; i < 4; i++) {
			saveSlots[slot][i + 150] = rankDeltas[i];
			// soundData serves as scratch space here: each score is split into four bytes, which
			// are copied into positions 154-169, so soundData needs at least 16 bytes.
			writeInt(soundData, i << 2, scores[i]);
			for (int j = 0; j < 4; j++)
				saveSlots[slot][154 + (i << 2) + j] = soundData[(i << 2) + j];
		}
		for (int i = 0; i < 4; i++)
			saveSlots[slot][i + 170] = saveData[i];
		for (int i = 0; i < 4; i++)
			saveSlots[slot][i + 174] = playerTypes[i];
		for (int i = 0; i < 4; i++)
			saveSlots[slot][i + 178] = sceneStates[i] & 0xfffffff;

		// Marks this record as holding saved data.
		allowFlags[slot] = 1;
	}

	public static void enterLevel(int level) {
		MenuScreen.reload(true);

		// gameMode 1 and 2 map to records 0 and 1; mode 0 touches no record.
		if (gameMode > 0) {
			allowFlags[gameMode - 1] = 0;
			saveSlots[gameMode - 1][3] = chosenIndex;
		}

		currentMenu = (byte) level;
		courseId = (short) getLevelValue(level, 0);
		describeCode(20 + currentMenu);

		if (gameMode > 0)
			slotUsed[gameMode - 1] = 0;

		GameRenderer.persistState(true);
		pendingRefresh = false;
	}


	/**
	 * The clip is reset to a fixed 240x320 rather than to screenWidth and screenHeight, so the
	 * clip set by the caller is not preserved.
	 */
	public static void drawClipped(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		fillRectClipped(graphics, x, y, width, height);
		graphics.setClip(0, 0, 240, 320);
	}

	// Entry flags: bit 31 = selected, bit 30 = disabled, low 29 bits = value
	static boolean isSelected(int index) {
		if ((entryFlags[index] & 0x80000000) != 0)
			return true;
		return false;
	}

	static boolean isDisabled(int index) {
		if ((entryFlags[index] & 0x40000000) != 0)
			return true;
		return false;
	}

	/**
	 * Bit 29 is masked off as well, so the value keeps only bits 0-28.
	 */
	static int entryValue(int index) {
		return entryFlags[index] & 0x1fffffff;
	}

	/**
	 * Returns the first enabled entry that holds value. When none matches it returns 0, which
	 * cannot be told apart from a match at index 0.
	 */
	static int findEntry(int value) {
		for (int i = 0; i < entryCount; i++)
			if (!isDisabled(i) && entryValue(i) == value)
				return i;
		return 0;
	} 

	/**
	 * Stores value raw and then forces bits 31 and 30 to the flags. For example setEntry(i, 12,
	 * true, false) stores 0x8000000C, and entryValue(i) then gives 12.
	 */
	static void setEntry(int index, int value, boolean selected, boolean disabled) {
		entryFlags[index] = value;

		if (selected)
			entryFlags[index] |= 0x80000000;
		else
			entryFlags[index] &= 0x7fffffff;

		if (disabled)
			entryFlags[index] |= 0x40000000;
		else
			entryFlags[index] &= 0xbfffffff;
	}


	/**
	 * Reverses the progress and buffer parts of saveSlot for the record of the current mode;
	 * gameMode must be 1 or 2, or the index is -1.
	 */
	static void restoreState() {
		for (int i = 0; i < 15; i++)
			progress[i] = saveSlots[gameMode - 1][i + 27];
		for (int i = 0; i < 18; i++) {
			ownedItems[i] = (byte) saveSlots[gameMode - 1][i + 42];
			equippedItems[i] = (byte) saveSlots[gameMode - 1][i + 60];
		}
	}


	/**
	 * True only for subMode values 16, 6 and 18.
	 */
	static boolean isMirrored() {
		if (subMode == 16 || subMode == 6 || subMode == 18)
			return true;
		return false;
	}


	static String formatScore(int value) {
		return new StringBuffer().append(describeCode(231)).append(formatThousands(value)).toString();
	}

	static String formatCount(int n) {
		// Text code 422 is used when n is above 1 and code 1 otherwise, so zero and negative
		// counts take the same word as one.
		return new StringBuffer().append(formatThousands(n)).append(" ").append(describeCode(n > 1 ? 422 : 1)).toString();
	}

	/**
	 * Only positive values get a "+"; negatives already carry "-" and zero prints bare.
	 */
	static String formatSigned(int value) {
		return new StringBuffer().append(value > 0 ? "+" : "").append(value).toString();
	}

	/**
	 * Builds the digits right to left, putting a comma before every fourth digit. 1234567 gives
	 * "1,234,567", -1200 gives "-1,200" and 0 gives "0", because the do-while runs at least once.
	 */
	static String formatThousands(int value) {
		String separator = ",";
		String text = "";

		int n = value;
		if (value <= 0)
			n = -value;
		int digits = 0;
		do {
			if (digits == 3) {
				text = new StringBuffer().append(separator).append(text).toString();
				digits = 0;
			}
			text = new StringBuffer().append("").append(n % 10).append(text).toString();
			digits++;
		} while ((n /= 10) > 0);

		if (value < 0)
			text = new StringBuffer().append("-").append(text).toString();
		return text;
	}


	static int currentGroupIndex() {
		return groupIndex(currentLevel, currentRound);
	}

	// Group 2 alternates between the first two groups by round
	private static int groupIndex(int group, int round) {
		// For example group 2 with round 3 becomes group 1, which gives groupBase[1] * 18 + 3.
		if (group == 2)
			group = 0 + round % 2;
		return groupBase[group] * 18 + round;
	}

	static int slotValue(int index) {
		// The low 7 bits hold the value and bit 7 marks the slot as used.
		return slotBytes[index] & 0x7f;
	}

	private static boolean isSlotFree(int index) {
		if ((slotBytes[index] & 0x80) == 0)
			return true;
		return false;
	}

	static boolean hasSlotValue(int value) {
		for (int i = 0; i < slotBytes.length; i++)
			if (slotValue(i) == value)
				return true;
		return false;
	}

	static int firstUsedSlot() {
		for (int i = 0; i < slotBytes.length; i++)
			if (!isSlotFree(i))
				return i;
		return -1;
	}

	static int getPlayerCount() {	return playerCount; }

	/**
	 * Fills activeSlot and selectedGroup from the first used slot, taking the group from
	 * slotTypes in mode 0 and from currentLevel otherwise. Both are set to -1 when every slot is
	 * free.
	 */
	static boolean selectUsedSlot() {
		if (firstUsedSlot() >= 0) {
			activeSlot = slotBytes[firstUsedSlot()] & 0x7f;
			if (gameMode == 0)
				selectedGroup = slotTypes[firstUsedSlot()];
			else
				selectedGroup = currentLevel;
			return true;
		}
		activeSlot = -1;
		selectedGroup = -1;
		return false;
	}

	// Reads the 3-bit field at the given index
	private static int getBits(int value, int index) {
		return value >> index * 3 & 7;
	}

	/**
	 * Clears the 3-bit field and ORs in bits. For example setBits(0, 2, 5) gives 5 << 6 = 320;
	 * bits above 7 would spill into the next field.
	 */
	static int setBits(int value, int index, int bits) { return value & ~(7 << index * 3) | bits << index * 3; }

	/**
	 * Indices outside 0..slotBitCount-1 count as clear, while isBitMarked treats them as unmarked.
	 */
	static boolean isBitClear(int index) {
		if (index >= 0 && index < slotBitCount) {
			if (getBits(bitState, index) == 0)
				return true;
			return false;
		}
		return true;
	}

	static boolean isBitMarked(int index) {
		if (index >= 0 && index < slotBitCount) {
			if (getBits(bitState, index) == 1)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Each group owns two cellBits words, with rounds 0-8 in the first and 9-17 in the second.
	 * Group 1, round 12 reads word 3, field 3. Anything out of range counts as clear.
	 */
	static boolean isCellClear(int group, int round) {
		if (round >= 0 && group >= 0 && groupIndex(group, round) < 36) {
			if (getBits(cellBits[(group << 1) + round / 9], round % 9) == 0)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Decides whether the current stage slot is won and records the first clear in clearedFlags at
	 * stage * 16 + level * 4 + slot. forceWin short-circuits every check.
	 */
	static boolean checkWin() {
		if (forceWin)
			return true;
		int condition;
		if (gameMode == 2)
			condition = stageTableB[currentStage][currentSlot][0];
		else if (gameMode == 1)
			condition = stageTableA[currentStage][currentSlot][0];
		else
			condition = 0;
		switch (condition) {
		// Cases 0 and 2 win when the first rank delta is zero or below and attribute 0 is not 3.
		case 0:
		case 2:
			if (rankDeltas[0] <= 0 && clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] == 0 && getAttr(0) != 3)
				clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] = 1;
			if (rankDeltas[0] <= 0 && getAttr(0) != 3)
				return true;
			return false;
		// A round counts as a win when table 0 holds the lower value, and each tie lowers the
		// number of rounds that count. With playerCount 5 and one tie, rounds is 4, so 3 wins
		// settle the match early.
		case 1: {
			int rounds = playerCount;
			int wins = 0;
			int losses = 0;
			for (int i = 0; i <= roundLength; i++) {
				if (dataTables[0][i] < dataTables[1][i])
					wins++;
				else if (dataTables[0][i] == dataTables[1][i])
					rounds--;
				else
					losses++;
			}
			if (wins >= rounds / 2 + 1) {
				if (clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] == 0)
					clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] = 1;
				return true;
			}
			// After the last round a draw in wins and losses also counts as a win.
			if (roundLength == playerCount - 1) {
				if (wins >= losses) {
					if (clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] == 0)
						clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] = 1;
					return true;
				}
				return false;
			}
			return false;
		}
		default:
			// Any unknown condition is logged and then counted as a win.
			System.out.println("wrong winning condition!");
			return true;
		}
	}

	static boolean isRowCleared(int level, int stage) {
		// Stage 2 in mode 2 has three slots; all other stages have four.
		for (int i = 0; i < (stage == 2 && gameMode == 2 ? 3 : 4); i++)
			if (clearedFlags[(stage << 4) + (level << 2) + i] == 0)
				return false;
		return true;
	}

	/**
	 * Requires every slot of all three levels in the stage to be cleared.
	 */
	static boolean isStageCleared(int stage) {
		for (int i = 0; i < (stage == 2 && gameMode == 2 ? 3 : 4); i++)
			for (int j = 0; j < 3; j++)
				if (clearedFlags[(stage << 4) + (j << 2) + i] == 0)
					return false;
		return true;
	}

	/**
	 * Moves the scroll two units per call and wraps back to 150 once it drops below 80 - amount.
	 * With amount 200 it wraps after passing -120.
	 */
	static void advanceScroll(int amount) { if ((scrollTimer -= 2) < -amount + 80) scrollTimer = 150;}

	/**
	 * Price of item 0 to 5 of a shop category; levels outside 0..5 give 0.
	 */
	static int itemPrice(int level) {
		int score = 0;
		switch (level) {
		case 0:
			score = 100;
			break;
		case 1:
			score = 20000;
			break;
		case 2:
			score = 40000;
			break;
		case 3:
			score = 60000;
			break;
		case 4:
			score = 80000;
			break;
		case 5:
			score = 100000;
			break;
		}

		return score;
	}

	/**
	 * Picks a sprite index from the screen and the highlighted item. On screens 56 and 64 with
	 * pendingCount 2, hintLevel 1 and selectedCol 0, the result is 243 + 2 + 13 + 0 + 1 = 259.
	 * Screen 55 and any other screen fall through to the entry-based table below.
	 */
	static int spriteForState() {
		if (subMode != 55) {
			if (subMode == 56 || subMode == 64) {
				if (pendingCount == 0)
					return 243 + 13 * hintLevel;
				return 243
						+ pendingCount
						+ 13
						* hintLevel
						+ (selectedCol << 1)
						+ (selectedCol > 0 ? progress[hintLevel
								+ (selectedCol - 1) * 3]
								: 1);
			}
			if (subMode == 66)
				return 282 + hintLevel;
			if (subMode == 67)
				return 286 + (subIndex * 6 + hintLevel);
		}
		int value;
		switch (value = entryValue(hintLevel)) {
		case 10: // Difficulty
			return 177;
		case 11: // Music
			return 178;
		case 12: // Language
			return 179;
		case 13: // Gamemode
			return 180;
		case 15: // Black/white pieces
			return 181;
		case 16: // Exchange
			return 183;
		case 56: // Music
			return 237;
		case 57: // SFX
			return 238;
		case 58: // Sound
			return 239;
		case 59: // Record
			return 240;
		case 60: // Prompt
			return 182;
		case 61: // Touch
			return 242;
		case 62: // Jump key
			return 241;
		default:
			return 185;
		}
	}


	/**
	 * Only the first match is replaced, and the tail resumes one character after the match start,
	 * so only a one-character target is replaced whole.
	 */
	static String replaceOnce(String text, String target, String replacement) {
		int index;
		if ((index = text.indexOf(target)) >= 0)
			text = new StringBuffer().append(text.substring(0, index))
											.append(replacement)
											.append(text.substring(index + 1))
											.toString();
		return text;
	}


	/**
	 * Besides returning the stripped name, this leaves the raw name loaded as fontMedium's current
	 * text.
	 */
	static String pieceName(int name) {
		String raw = getStageName(name);
		fontMedium.setText(raw);
		String result;
		return result = stripPrefix(raw);
	}

	static String formatDelta(int index) {	int delta;
	return formatSigned(delta = rankDeltas[index]); }


	/**
	 * Draws one column per player, 70 pixels apart. Color 2 is used for negative results, 3 for
	 * positive and 0 for zero, and the signed result appears only for slots not marked used.
	 */
	static void drawScores(Graphics graphics) {
		mainBank.setColor(0);
		mainBank.drawText(graphics, describeCode(351), 115, 13, 3);
		buttonFrameC.drawFrame(graphics, 7, 0, 0, 0);
		int count = playerCount;
		for (int i = 0; i < count; i++) {
			int type = slotTypes[i];
			int slot = slotValue(i);
			
			fontText.setColor(0);
			fontText.drawText(graphics, describeCode(i + 340), 51 + i * 70, 124, 3);
			
			fontText.setColor(0);
			fontText.drawText(graphics, describeCode(25 + groupBase[type]), 51 + i * 68, 160, 3);
			
			fontText.setColor(0);
			fontText.drawText(graphics, new StringBuffer().append(describeCode(17)).append(" ").append(slot + 1).toString(),
															51 + i * 70, 180, 3);

			if (dataTables[0][i] < 0)
				fontText.setColor(2);
			else if (dataTables[0][i] > 0)
				fontText.setColor(3);
			else
				fontText.setColor(0);

			if (isSlotFree(i))
				fontText.drawText(graphics, formatSigned(dataTables[0][i]), 51 + i * 70, 200, 3);
		}
	}

	static void drawDetails(Graphics graphics) {
		mainBank.setColor(0);
		mainBank.drawText(graphics, describeCode(351), 115, 13, 3);
		buttonFrameC.drawFrame(graphics, 23, 0, 0, 0);
		
		fontText.setColor(0);
		fontText.drawText(graphics, new StringBuffer().append(describeCode(343)).append(" ").append(describeCode(17))
										.append(" ").append(currentRound + 1).toString(), 81, 114, 3);
		
		fontText.setColor(0);
		fontText.drawText(graphics, describeCode(25 + groupBase[currentLevel]), 81, 96, 3);
		
		int total = 0;
		// Sums getBlockAt over the rounds played so far in this stage slot, starting from the
		// round index stored at position 1 of the stageTableB entry.
		for (int i = stageTableB[currentStage][currentSlot][1] - 1; i <= stageTableB[currentStage][currentSlot][1] + roundLength - 1; i++)
			total += getBlockAt(currentLevel, i);
		fontText.drawText(graphics, new StringBuffer().append(describeCode(420)).append(" ").append(total).toString(), 181, 106, 3);
		
		// Rows are 25 pixels apart and follow the ranking in order, so each row shows the player
		// order[i] rather than player i.
		for (int i = 0; i < 4; i++) {
			int order0 = order[i];
			
			fontText.setColor(0);
			fontText.drawText(graphics, new StringBuffer().append("").append(i + 1).toString(), 41, 170 + i * 25, 3);

			if (sceneStates[order0] == 0)
				fontText.setColor(2);
			else
				fontText.setColor(0);
			fontText.drawText(graphics, pieceName(order0), 91, 170 + i * 25, 3);

			if (rankDeltas[order0] < 0)
				fontText.setColor(2);
			else if (rankDeltas[order0] > 0)
				fontText.setColor(3);
			else
				fontText.setColor(0);
			
			fontText.drawText(graphics, formatDelta(order0), 151, 170 + i * 25, 10);
			
			fontText.setColor(0);
			fontText.drawText(graphics, formatThousands(scores[order0]), 203, 170 + i * 25, 10);
		}
	}

	/**
	 * Chooses the dialogue id from the first set input flag, in the priority order below, and uses
	 * 0 when none is set. If the dialogue reports true, a load is requested and screen 16 is
	 * shown. Exceptions are printed and then swallowed.
	 */
	private static void launchSelection() {
		int value = 0;
		if (isTouch)
			value = 21;
		else if (downHeld)
			value = 32;
		else if (keyPrev)
			value = 23;
		else if (isActive)
			value = 24;
		else if (isKeyFresh(19))
			value = 26;
		else if (jumpHeld)
			value = 25;
		
		try {
			boolean launched;
			if (launched = Dialogue.showDialogue(value)) {
				loadRequested = true;
				GameLogic.setScreen(16, true);
			}

			return;
		} catch (Exception e) {
			Exception err = e;
			e.printStackTrace();
		}
	}


	private static void startGame() {
		// && binds tighter than ||, so this fires on jumpHeld alone or on action and cancel
		// pressed together.
		if (jumpHeld || actionPressed && cancelPressed) {
			// With an item held, music stops, state 13 is entered and persisted, and a message
			// dialogue is shown instead of loading.
			if (hasItem) {
				MusicPlayer.stopTrack();
				MenuScreen.closeDialog();
				changeState(13);
				gameStarted = true;
				GameRenderer.persistState(true);
				stop(false);
				Dialogue.show(describeCode(70), 0);
				return;
			}
			
			loadRequested = true;
			GameLogic.setScreen(16, true);
		}
	}


	private static String loadingText;

	private static void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// The previous font color is saved and restored so that callers keep their own color.
		int fontColor = fontMedium.getColor();
		loadingText = describeCode(223);
		String text = loadingText;
		short[] glyphs = fontMedium.wrapText(text, 230, 0);
		fontMedium.setColor(0);
		fontMedium.drawText(graphics, loadingText, glyphs, 120, 160, 0, -1, 3);
		fontMedium.setColor(fontColor);
	}

	/**
	 * Returns null when resource index is empty. For every set bit in mask, a part is attached at
	 * that bit's index, but only when keep is true; finish runs only when keep and attach are both
	 * true.
	 */
	public static TextRenderer createPanel(int index, int mask, boolean keep, boolean attach) {
		int unusedA = 0;
		boolean attachFlag = attach;
		boolean keepFlag = keep;
		int unusedB = 0;
		int maskCopy = mask;
		int indexCopy = index;
		byte[] data;
		if ((data = readEntry(index)).length == 0)
			return null;
		TextRenderer panel;
		(panel = new TextRenderer()).load(data, 0);
		for (int bit = 0; maskCopy >> bit != 0; bit++)
			if ((maskCopy >> bit & 1) != 0 && keepFlag)
				panel.attachAt(bit, 0, -1, -1);

		if (keepFlag && attachFlag)
			panel.finish();
		return panel;
	}

	/**
	 * Does nothing while the loop is already running. Key buffers are allocated and the random
	 * source is seeded before runState becomes 0, because the new thread loops only while runState
	 * is not negative.
	 */
	protected final void startGameLoop() {
		if (runState >= 0) {
			return;
		}
		
		screenWidth = 240;
		screenHeight = 320;
		flagTable = new byte[bufferSize];
		keyHeldCounts = new byte[bufferSize];
		
		long now = System.currentTimeMillis();
		if (random2 == null) random2 = new Random(now); else random2.setSeed(now);
		
		runState = 0;
		new Thread(this).start();
	}

	/** Nothing is left for the MIDlet to set: the static block and the constructor set every global. */
	static void initGlobals() {
	}

	/** Ends the frame loop; run() then frees its buffers and the MIDlet is destroyed. */
	static void destroy() {
		runState = -1;
	}

	public final void hideNotify() {
		init();
	}

	public final void showNotify() {
		resumeGame();
	}

	/**
	 * Redraws the whole screen; the pause set by init ends once initDelay runs out, which also
	 * starts the music again.
	 */
	private static void resumeGame() {
		focusBits = -1;
	}

	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	private void enterFullScreen() {
		((Canvas) this).setFullScreenMode(true);
		if (display != null && display.getCurrent() != this)
			display.setCurrent(this);
	}


	/**
	 * Each iteration paints synchronously and then yields until frameDelay milliseconds have
	 * passed. Clamping lastFrameTime to now keeps a clock that steps backwards from stalling the
	 * wait.
	 */
	public final void run() {
		try {
			enterFullScreen();
			painting = false;
			while (runState >= 0 && !quitRequested) {
				((Canvas) this).repaint();
				((Canvas) this).serviceRepaints();
				long now = System.currentTimeMillis();
				lastFrameTime = Math.min(lastFrameTime, now);
				while (now - lastFrameTime < frameDelay) {
					Thread.yield();
					now = System.currentTimeMillis();
					lastFrameTime = Math.min(lastFrameTime, now);
				}

				lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			runState = -1;
		}

		flagTable = null;
		keyHeldCounts = null;
		imageCache = null;
		midlet.notifyDestroyed();
	}


	static int frameElapsed;
	private static long lastPaintTime;
	private static long currentTime;
	private static int totalElapsed;
	static int paintCount;
	private static boolean painting;

	public final void paint(Graphics graphics) {
		Graphics graphicsCopy = graphics;
		GameState self = this;
		// The painting flag drops any paint that arrives while a previous one is still running.
		if (!painting) {
			painting = true;
			// Counters climb by one per frame up to 126. For keys 18 and above the counter is
			// negated after the step, so the next frame sees a negative snapshot and resets it to
			// 0, which makes those keys last only a short time. Key 20 held at 1 becomes -2, then
			// 0.
			for (int i = 0; i < bufferSize; i++) {
				flagTable[i] = keyHeldCounts[i];
				if (keyHeldCounts[i] != 0) {
					if (keyHeldCounts[i] < 0)
						keyHeldCounts[i] = 0;
					else if (keyHeldCounts[i] < 126) {
						keyHeldCounts[i]++;
						if (i >= 18)
							keyHeldCounts[i] = (byte) -keyHeldCounts[i];
					}
				}
			}
			
			// While cursorX2 is positive, input is cleared each frame and the countdown uses the
			// previous frame's elapsed time; Integer.MAX_VALUE blocks input until it is changed
			// elsewhere.
			if (cursorX2 > 0) {
				if (cursorX2 != Integer.MAX_VALUE)
					cursorX2 -= frameElapsed;
				clearKeys();
			}
			
			// A clock that steps backwards gives 0, and long stalls are capped at 1000 ms so that
			// updates never jump further than one second.
			if ((frameElapsed = (int) ((currentTime = System.currentTimeMillis()) - lastPaintTime)) < 0)
				frameElapsed = 0;
			
			if (frameElapsed > 1000)
				frameElapsed = 1000;
			
			lastPaintTime = currentTime;
			totalElapsed += frameElapsed;
			paintCount++;
			try {
				gr = graphicsCopy;
				screenGraphics = graphicsCopy;
				GameState state = self;
				self.updateFrame(screenGraphics);
				// A pause, like an exception from updateFrame, stops the run loop.
				if (isPaused2)
					runState = -1;
			} catch (Exception e) {
				runState = -1;
			}
			painting = false;
		}
	}

/*
 * A J2ME canvas whose static state and helpers cover key tracking, reading entries from a chunked
 * resource archive, decoding tagged binary arrays and string tables, and drawing with manual
 * clipping. Key events map each device code to a small slot and update a per-slot counter. Archive
 * reads follow a fixed order: loadResource reads the index and chunk 0's offset table, then
 * readEntry calls seekEntry to switch chunks, reopen or skip forward, and return the entry bytes.
 * These methods share resourceStream, streamPosition, currentChunk and blockOffsets, so
 * interleaving other reads on resourceStream moves the archive position. Most drawing goes through
 * the static gr, and some helpers take an explicit Graphics instead.
 */
	static boolean active;
	static int cameraX;
	static int cameraY;
	static int tileY;
	static int[] layerData;
	static int[] objectData;

	static short[] tileMap;
	static short[] tileAttributes;


	static Image offscreenImage;
	static Graphics offscreenGraphics;

	static int[][][] palette;

	static short pageCount;

	public static Graphics gr = null;
	static GameState instance;

	/**
	 * Per-slot key state indexed by keyIndex: keyHeldCounts is updated by the key events, flagTable is
	 * what isKeyDown and isKeyFresh read.
	 */
	private static byte[] flagTable;

	/**
	 * Both tables map an Integer key code to a slot index. keyCodeMap is consulted before
	 * keyCharMap.
	 */
	private static Hashtable keyCodeMap;
	private static Hashtable keyCharMap;

	/**
	 * clearKeys resets slots 0 to 23, so both key arrays must hold at least this many entries.
	 */
	private static int bufferSize = 24;

	private static String currentResourceName;
	/**
	 * Selects the stream source in openStream: 1 opens a class resource, 3 wraps resourceData from
	 * resourceDataOffset, and any other value yields no stream.
	 */
	private static int loadMode;
	private static byte[] resourceData;
	private static int resourceDataOffset;
	/**
	 * Bytes consumed from the current stream since it was opened. seekEntry compares it with an
	 * entry's offset to choose between skipping forward and reopening.
	 */
	private static int streamPosition;
	/**
	 * Entry count of the whole archive, needed to size the last chunk's offset table.
	 */
	private static short totalEntries;
	/**
	 * Byte offsets of the current chunk's entries, with one extra trailing value so that entry i
	 * spans blockOffsets[i] to blockOffsets[i + 1].
	 */
	private static int[] blockOffsets;
	private static short chunkCount;
	/**
	 * Global index of the first entry in each chunk, in ascending order.
	 */
	private static short[] chunkStarts;
	private static int currentChunk;
	/**
	 * First byte of the most recently sought entry, stripped from the data that readEntry returns.
	 */
	static int entryHeader;
	private static boolean entryFlag;
	private static byte[] skipBuffer;

	/**
	 * Short byte strings loaded once by loadStrings and decoded on demand by getText.
	 */
	private static byte[][] textEntries;

	/**
	 * Running count of bytes consumed through the readStream helpers.
	 */
	private static int bytesRead = 0;
	private static int stringCount;
	private static String charsetName = "UTF-8";
	private static byte[] stringData;
	/**
	 * Holds stringCount + 1 end offsets with element 0 left at 0, so string i occupies stringData
	 * from stringOffsets[i] up to stringOffsets[i + 1].
	 */
	private static int[] stringOffsets;
	private static String[] stringCache;

	private static int fillColor;
	/**
	 * A 256-int buffer (16x16 pixels) filled with fillColor and drawn by fillPatternRect.
	 */
	private static int[] fillPattern;

	/**
	 * Starts a press only when the slot is not already positive, so auto-repeat events leave it
	 * unchanged. A released slot at -3 is reset to 0 and becomes 1, which marks a fresh press.
	 */
	protected final void keyPressed( int keyCode ) {

		// Unmapped codes resolve to slot 0, so they all share one slot.
		int tmpKey = keyIndex( keyCode );
		
		if (keyHeldCounts == null)
			return;

		if( keyHeldCounts[tmpKey] > 0 ) return;
		
		if( keyHeldCounts[tmpKey] < 0 ) keyHeldCounts[tmpKey] = 0;		
		if( keyHeldCounts[tmpKey] < 126 ) ++keyHeldCounts[tmpKey];  
	}
	
	/**
	 * Negating keeps the magnitude: a held slot at 1 becomes -1, and keyPressed later restarts it
	 * from 0.
	 */
	protected final void keyReleased( int keyCode ) {

		int tmpKey = keyIndex( keyCode );

		if (keyHeldCounts == null)
			return;

		// A negative counter marks a released key
		if( keyHeldCounts[tmpKey] > 0 ) keyHeldCounts[tmpKey] = (byte) -keyHeldCounts[tmpKey];  		
	}

	/**
	 * Tries keyCodeMap and then keyCharMap, returning 0 when keyCodeMap is null or neither table
	 * has the code. The mapped value is narrowed to a byte, so slots must stay within byte range.
	 */
	private static byte keyIndex( int key ) {
	
		Integer tmpKey = new Integer( key );
		Integer keyValue = null;
		
		if (keyCodeMap == null)
			return 0;

		if( ( keyValue = (Integer) keyCodeMap.get( tmpKey ) ) != null ) {
						
			return (byte) keyValue.intValue();
		}

		if( ( keyValue = (Integer) keyCharMap.get( tmpKey ) ) != null ) {

			
			return (byte) keyValue.intValue();
		}
		
		return (byte) 0;
	}
	
	public static void clearKeys() {
		
		if (flagTable == null || keyHeldCounts == null)
			return;
		
		for( int cnt = 0; cnt < bufferSize; ++cnt ) {
						
			flagTable[cnt] = 0;
			keyHeldCounts[cnt] = 0;
		}
	}
	
	static boolean isKeyDown( int index ) {

		// If 1 or higher: Key is pressed
		if (flagTable[index] > 0)
			return true;

		return false;
	}

	public static boolean isKeyFresh( int index ) {

		// Exactly 1: Key has just been pressed
		if (flagTable[index] == 1)
			return true;

		return false;
	}
	
	static final void setCursorX( int value ) {
		cursorX2 = value;
	}
	
	/**
	 * Returns a value from min up to but excluding max, and returns max when both are equal. For
	 * min 3 and max 7, dif is 4, rnd is 0 to 3 and the result is 3 to 6. random2 must be set
	 * before the first call.
	 */
	static int randomRange2( int min, int max ) {

		int dif = max-min;
		
		if (dif != 0) {

			int rnd = Math.abs( random2.nextInt() ) % dif;
			
			return min+rnd;
		}
		
		return max;
	}	

	// Reads the little-endian offset table of the current chunk
	private static void loadBlockOffsets() {

		int size = 0;

		// Entry count in this chunk is the next chunk's start minus this one. The last chunk uses
		// totalEntries, so with chunkStarts {0, 40} and 55 entries, chunk 0 has 40 and chunk 1 has
		// 15.
		if (currentChunk == chunkCount - 1)
			size = totalEntries - chunkStarts[currentChunk];
		else
			size = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];

		// One extra slot holds the end offset of the last entry.
		blockOffsets = new int[size + 1];

		// Each offset is four bytes, least significant first.
		for( int cnt = 0; cnt < size + 1; ++cnt )
			blockOffsets[cnt] = ( ( readUnsignedByte() & 0xff ) | ( ( readUnsignedByte() & 0xff ) << 8) | ( ( readUnsignedByte() & 0xff ) << 16 ) | ( ( readUnsignedByte() & 0xff ) << 24 ) );
	}

	/**
	 * Resolves the name through the class loader of String, and getResourceAsStream returns null
	 * when the resource is absent.
	 */
	public static InputStream openResource( String aFilename ) {
	
		InputStream is = ( "" ).getClass().getResourceAsStream( aFilename );
		return is;
	}
	
	/**
	 * Reopens only when the name differs or either name is null. The same name keeps the open
	 * stream and its position. The header is a 16-bit entry count, a 16-bit chunk count, one
	 * 16-bit start per chunk, then chunk 0's offset table.
	 */
	static final void loadResource( String resourceName ) {

		loadMode = 1;
	
		String localName = resourceName;
	
		if (currentResourceName == null || localName == null || localName.compareTo( currentResourceName ) != 0) {
	
			closeStream();
	
			currentResourceName = localName;
			resourceData = null;
			resourceDataOffset = 0;
	
			resourceStream = openStream( currentResourceName );
	
			// Load index
			totalEntries = (short) readUnsignedShort();
			// The chunk count is stored in chunkCount and also sizes chunkStarts.
			chunkStarts = new short[chunkCount = (short) readUnsignedShort()];
	
			for( int cnt = 0; cnt < chunkCount; ++cnt )
				chunkStarts[cnt] = (short) readUnsignedShort();
	
			currentChunk = 0;
			loadBlockOffsets();
		}
	}
	
	private static InputStream openStream( String resourceName ) {

		InputStream is = null;
		String localName = resourceName;

		if (loadMode != 3) {

			if (loadMode != 2) {

				if (loadMode == 1)
					is = openResource( localName );
			}
		}
		else is = new ByteArrayInputStream( resourceData, resourceDataOffset, resourceData.length - resourceDataOffset );
		
		return is;
	}

	/**
	 * In mode 3 the backing byte array is also dropped, so resourceData must be set again before
	 * the next open.
	 */
	static final void closeStream() {
		
		closeCurrentStream();
		
		if (loadMode != 3)
			return;

		resourceData = null;
	}
	
	private static final void closeCurrentStream() {

		if (resourceStream != null) {

			try {
				resourceStream.close();
			} catch (Exception e) {
			}

			resourceStream = null;
		}

		// A new stream always starts at byte 0, so the position resets even when nothing was open.
		streamPosition = 0;
	}
	
	/**
	 * Scans chunkStarts downward for the last chunk starting at or before the entry. With
	 * chunkStarts {0, 40}, entry 45 lands in chunk 1 at local index 5. Returns the entry's size
	 * minus its header byte.
	 */
	private static int seekEntry( int offset ) {
 
		int i;
 		
		for( i = chunkCount - 1; i >= 0 && chunkStarts[i] > offset; --i );

		
		if (currentChunk != i) {

			currentChunk = i;

			closeStream();

			// Chunk 0 is the main resource. Clearing currentResourceName forces loadResource to
			// reread the header and chunk 0's table. Other chunks open as name + "." + number and
			// read only their own offset table.
			if (currentChunk == 0) {
				String name = currentResourceName;
				currentResourceName = null;
				loadResource( name );
			} else {
				resourceStream = openStream( currentResourceName + "." + currentChunk );
				loadBlockOffsets();
			}
		} else if (resourceStream == null) {
			if (currentChunk == 0) {
				String name = currentResourceName;
				currentResourceName = null;
				loadResource( name );
			} else resourceStream = openStream( currentResourceName + "." + currentChunk );
		}


		// Converts the global entry index into an index within this chunk's offset table.
		offset -= chunkStarts[currentChunk];

		int offset2 = blockOffsets[offset];
		int size = blockOffsets[offset + 1] - blockOffsets[offset];


		offset = offset2; 
		
		// Offsets are measured from the start of the chunk stream. streamPosition counts from the
		// same point, including the header and offset table already read.
		if (streamPosition != offset) {

			// Streams cannot seek backwards: reopen and skip from the start
			if (streamPosition > offset) {

				closeCurrentStream();

				// After a reopen the offset table is not read again; skipping from byte 0 to the
				// entry offset passes over it.
				if (currentChunk == 0)
					resourceStream = openStream( currentResourceName );
				else resourceStream = openStream( currentResourceName + "." + currentChunk );
			} else
				offset -= streamPosition;

			skipBytes( offset );
		}

		entryFlag = false;
		// An empty entry leaves entryHeader holding the previous entry's value.
		if (size > 0) {
			entryHeader = readUnsignedByte() & 0xff;
			--size;
		}

		return size;
	}
	
	static final byte[] readEntry( int offset ) {

		// For an entry whose span is 10 bytes, entryHeader takes the first byte and a 9-byte array
		// is returned.
		int size = seekEntry( offset );
		byte[] buffer = new byte[size];
		readFully( buffer, 0, buffer.length );
		
		return buffer;
	}

	/**
	 * Mode 3 uses skip on the in-memory stream and advances streamPosition itself. Other modes
	 * read and discard through readFully, which advances the position, so 600 bytes go as 256, 256
	 * and 88.
	 */
	private static void skipBytes( int bytes ) {

		if (bytes == 0)
			return;

		if (loadMode == 3) {

			streamPosition += bytes;

			try {
				while( bytes > 0 )
					bytes -= resourceStream.skip( bytes );
			} catch (Exception e) {
			}

			return;
		}

		if (skipBuffer == null)
			skipBuffer = new byte[256];

		while( bytes > 256 ) {

			readFully( skipBuffer, 0, 256 );

			bytes -= 256;
		}

		if (bytes > 0)
			readFully( skipBuffer, 0, bytes );
	}
	
	/**
	 * Advances streamPosition even when read reports end of stream. Exceptions leave the result at
	 * 0.
	 */
	private static int readUnsignedByte() {

		int data = 0;
		try {
			data = resourceStream.read();
		} catch (Exception e) {
		}

		++streamPosition;

		return data;
	}

	/**
	 * Little-endian 16-bit value built from two bytes.
	 */
	private static int readUnsignedShort() {

		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
	} 
	
	// Always fills the buffer from its start
	private static int readFully( byte[] b, int off, int len ) {

		int pos = 0;
		int remaining = len;

		try {
			while( remaining > 0 ) {

				int cnt = resourceStream.read( b, pos, remaining );
				remaining -= cnt;
				pos += cnt;
			}
		} catch (Exception e) {
		}

		// Adds the requested length, not the count actually read.
		streamPosition += len;

		return len;
	}

	/**
	 * Loads only once per run. Opens through the current loadMode and swaps resourceStream,
	 * restoring it afterwards. The layout is a one-byte count followed by length-prefixed byte
	 * strings, so there are at most 255 entries of at most 255 bytes each.
	 */
	private static void loadStrings( String fileName ) {

		if (textEntries != null)
			return;

		InputStream oldStream = resourceStream;
		int oldPosition = streamPosition;
		resourceStream = openStream( fileName );

		textEntries = new byte[readUnsignedByte()][];
		
		for( int cnt = 0; cnt < textEntries.length; ++cnt ) {

			int size = readUnsignedByte();
			textEntries[cnt] = new byte[size];
			readFully( textEntries[cnt], 0, size );
		} 

		try {
			resourceStream.close();
		} catch( Exception e ) {
		}

		resourceStream = oldStream;
		streamPosition = oldPosition;
		
	}

	/**
	 * Decodes the entry as UTF-8. An index past the end or a decoding failure returns "".
	 * loadStrings must have run first.
	 */
	static String getText( int tileIndex ) {

		if (tileIndex >= textEntries.length)
			return "";

		try {
			return new String( textEntries[tileIndex], "UTF-8" );
		} catch( Exception e ) { }

		return "";
	}

	/**
	 * Packs the channels into one RGB value with opaque alpha.
	 */
	private static void setRgbColor( int r, int g, int b ) {

		gr.setColor( 0xff000000 | ( r << 16 ) | ( g << 8 ) | b );
	}

	/**
	 * The arguments are ignored, and the clip is always reset to the full 240x320 screen.
	 */
	static final void resetClip( int x, int y, int width, int height ) {

		setClipRect( gr, 0, 0, 240, 320 );
	}

	static final int clipXOf( Graphics g ) {

		return g.getClipX();
	}

	static final int clipYOf( Graphics g ) {

		return g.getClipY();
	}

	static final int clipWidthOf( Graphics g ) {

		return g.getClipWidth();
	}

	static final int clipHeightOf( Graphics g ) {

		return g.getClipHeight();
	} 

	static final void setClipRect( Graphics g, int x, int y, int width, int height ) {

		g.setClip( x, y, width, height );
	}

	static final boolean isGraphicsValid( Graphics g ) {

		if( g == null ) return false;
		else return true;
	}

	private static void drawLineOnScreen( int x0, int y0, int x1, int y1 ) {

		drawLine( gr, x0, y0, x1, y1 );
	}

	static final void drawLine( Graphics graphics, int x0, int y0, int x1, int y1 ) {

		graphics.drawLine( x0, y0, x1, y1 );
	}

	static final void fillRect( Graphics g, int x, int y, int width, int height ) {

		g.fillRect( x, y, width, height );
	}

	/**
	 * Clamps the source rectangle to the image before drawing. xSrc -4 with width 20 becomes xSrc
	 * 0 with width 16. The result is drawn through gr at the top-left anchor without any
	 * transform, whatever transform and flags are passed.
	 */
	static final void drawImageRegion( Image source, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int flags ) {

		if( xSrc < 0 ) {

			width += xSrc;
			xSrc = 0;
		}

		if( ( xSrc + width ) >= source.getWidth() )
			width += source.getWidth() - ( xSrc + width );

		if( ySrc < 0 ) {

			height += ySrc;
			ySrc = 0;
		}

		if( ( ySrc + height ) >= source.getHeight() )
			height += source.getHeight() - ( ySrc + height );

		if( ( height <= 0 ) || ( width <= 0 ) ) return;

				try 
				{
					gr.drawRegion( source, xSrc, ySrc, width, height, 0, xDest, yDest, Graphics.TOP | Graphics.LEFT );
				}
				catch(Exception e)
				{
				}
		 
	}
 
	static final Image createRGBImage( int[] rgb, int width, int height, boolean processAlpha ) {

		Image img = Image.createRGBImage( rgb, width, height, processAlpha );

		return img;
	}

	static final void drawRgb( Graphics g, int[] data, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha ) {

		drawRgbTransformed( g, data, offset, scanLength, x, y, width, height, processAlpha, true, 0 );
	}

	static final void drawRgbTransformed( Graphics g, int[] data, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean optOffset,
			int transform ) {

		// The pixel data is replaced by the array that TextRenderer.transformRgb returns.
		if( transform != 0 ) {

			// Transforms with bit 4 set swap the axes
			if( ( transform & 4 ) != 0 ) {

				// Transform bit 4 swaps the axes, so the width and height swap and the new width
				// becomes the row stride.
				int tmp = width;
				width = height;
				height = tmp;
				scanLength = width;
			}

			data = TextRenderer.transformRgb( data, width, height, transform );
		}

		if( g == backGraphics ) {

			// The flat offset is split into a source column and row using scanLength. The back
			// buffer is bounded by the screen size, while other targets are bounded by the right
			// and bottom edges of their clip.
			drawRgbClipped( g, screenWidth, screenHeight, data, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha );
			return;
		}

		drawRgbClipped( g, clipXOf( g ) + clipWidthOf( g ), clipYOf( g ) + clipHeightOf( g ), data, scanLength, offset % scanLength, offset / scanLength, x, y, width, height,
				processAlpha );
	}

	/**
	 * Draws nothing when the destination lies wholly outside 0..maxX by 0..maxY, or when gr's clip
	 * does. Off-screen left and top parts are trimmed by advancing the source offset.
	 */
	private static void drawRgbClipped( Graphics g, int maxX, int maxY, int[] data, int scanLength, int srcX, int srcY, int destX, int destY, int width, int height,
			boolean processAlpha ) {

		int offset = srcX + srcY * scanLength;

		if( ( destX >= maxX ) || ( destX + width <= 0 ) || ( destY >= maxY ) || ( destY + height <= 0 ) ) return;

		int prevX = gr.getClipX();
		int prevY = gr.getClipY();
		int prevW = gr.getClipWidth();
		int prevH = gr.getClipHeight();

		if( ( prevX >= maxX ) || ( prevX + prevW <= 0 ) || ( prevY >= maxY ) || ( prevY + prevH <= 0 ) ) return;

		// With destX -5, width 20 and stride 20, the offset advances by 5, width becomes 15 and
		// destX becomes 0.
		if( destX <= 0 ) {

			offset -= destX;
			width += destX;
			destX = 0;
		}

		if( destX + width >= maxX ) width = maxX - destX;

		if (destY + height >= maxY)
			height = maxY - destY;

		if (destY <= 0) {

			offset -= destY * scanLength;
			height += destY;
			destY = 0;
		}
		
		g.drawRGB( data, offset, scanLength, destX, destY, width, height, processAlpha );
	}
 
	/**
	 * Decodes one tagged value recursively. In the flag byte, the low 3 bits give the type, bit 3
	 * selects a 16-bit count over an 8-bit one, and the high nibble gives the element size. A flag
	 * of 0x12 means an int array with an 8-bit count whose elements are sign-extended 16-bit
	 * values. Any exception returns null for that level.
	 */
	private static Object readObject( InputStream source ) {

		Object object = null;

		try {
			int totalFlags = readStreamByte( source );

			int elementSize = totalFlags >> 4;
			int type = totalFlags & 7;
			int size = ( totalFlags & 0x08 ) != 0 ? readStreamShort( source ) : readStreamByte( source );

			switch( type ) {
			case 0:
				byte[] tmpByteArray = new byte[size];

				for( int i = 0; i < size; ++i )
					tmpByteArray[i] = (byte) readStreamByte( source );

				object = tmpByteArray;
				break;

			case 1:
				short[] tmpShortArray = new short[size];

				if( elementSize == 0 ) {
					for( int i = 0; i < size; ++i )
						tmpShortArray[i] = (byte) readStreamByte( source );
				} else {
					for( int i = 0; i < size; ++i )
						tmpShortArray[i] = (short) readStreamShort( source );
				}

				object = tmpShortArray;
				break;

			case 2:
				int[] tmpIntArray = new int[size];

				if( elementSize == 0 ) {
					for( int i = 0; i < size; ++i )
						tmpIntArray[i] = (byte) readStreamByte( source );
				} else if( elementSize == 1 ) {
					for( int i = 0; i < size; ++i )
						tmpIntArray[i] = (short) readStreamShort( source );
				} else {
					for( int i = 0; i < size; ++i )
						tmpIntArray[i] = readStreamInt( source );
				}

				object = tmpIntArray;
				break;

			default:
				Object[] tmpObjectArray = null;

				// Types 3 and above build arrays of nested objects, with type & 3 choosing byte,
				// short or int. An element size of 2 makes a 2-D array and any other size makes a
				// 3-D one.
				switch( type & 3 ) {
				case 0:
					tmpObjectArray = ( elementSize == 2 ) ? (Object[]) new byte[size][] : (Object[]) new byte[size][][];
					break;
				case 1:
					tmpObjectArray = ( elementSize == 2 ) ? (Object[]) new short[size][] : (Object[]) new short[size][][];
					break;
				default:
					tmpObjectArray = ( elementSize == 2 ) ? (Object[]) new int[size][] : (Object[]) new int[size][][];
					break;
				}

				for( int i = 0; i < size; ++i )
					tmpObjectArray[i] = readObject( source );

				object = tmpObjectArray;
				break;
			}
		} catch( Exception e ) {
		}

		return object;
	}

	private static int readStreamByte( InputStream is ) throws IOException {

		int ret;

		// Only successful reads are counted; end of stream returns -1 without counting.
		if( ( ret = is.read() ) >= 0 ) ++bytesRead;

		return ret;
	}

	private static int readStreamShort( InputStream is ) throws IOException {

		return (readStreamByte( is ) & 0xff) | ((readStreamByte( is ) & 0xff) << 8);
	}

	private static int readStreamInt( InputStream is ) throws IOException {

		return (readStreamByte( is ) & 0xff) | ((readStreamByte( is ) & 0xff) << 8) | ((readStreamByte( is ) & 0xff) << 16) | ((readStreamByte( is ) & 0xff) << 24);
	}

	// Always fills the buffer from its start
	private static int readStreamFully( InputStream is, byte[] b, int off, int len ) {

		int cnt = 0;
		int rem = len;

		try {

			while( rem > 0 ) {

				int rd = is.read( b, cnt, rem );
				rem -= rd;
				cnt += rd;
			}

		} catch( Exception e ) {
		}

		// Counts the requested length, not the bytes actually read.
		bytesRead += len;

		return len;
	}

	/**
	 * The layout is a 32-bit count, that many 32-bit end offsets, then the string bytes. It
	 * returns the bytes consumed: 3 strings totalling 30 bytes give 30 + 16 = 46.
	 */
	private static int readStringTable( InputStream is ) {

		try {

			stringOffsets = new int[( stringCount = readStreamInt( is ) ) + 1];

			for( int i = 1; i < stringCount + 1; ++i )
				stringOffsets[i] = readStreamInt( is );

			stringData = new byte[stringOffsets[stringCount]];
			readStreamFully( is, stringData, 0, stringData.length );

		} catch( Exception e ) {
		}

		return stringData.length + ( ( stringCount + 1 ) << 2 );
	}

	private static String getTableString( int index ) {

		try {

			int len = 0;

			// An empty slot yields null rather than an empty string, and a bad index also ends in
			// null through the catch.
			if( ( len = stringOffsets[index + 1] - stringOffsets[index] ) == 0 ) return null;

			String str = new String( stringData, stringOffsets[index], len, charsetName );

			return str;

		} catch( Exception e ) {
		}

		return null;
	}

	private static void clearStringTable() {

		if( stringCache != null ) {

			for( int i = 0; i < stringCount; ++i )
				stringCache[i] = null;

			stringCache = null;
		}

		stringOffsets = null;
		stringData = null;
		stringCount = 0;
	}

	public static void setFillColor( int rgb ) {

		// Refills the buffer only when the colour changes or on the first call.
		if( rgb != fillColor || fillPattern == null ) {

			fillColor = rgb;

			if( fillPattern == null ) fillPattern = new int[256];

			int i = 256;

			while( i > 0 )
				fillPattern[--i] = rgb;
		}
	}

	public static void fillPatternRect( Graphics g, int x, int y, int width, int height ) {

		int minX = g.getClipX();
		int minY = g.getClipY();
		int maxW = g.getClipWidth();
		int maxH = g.getClipHeight();

		// Intersects the requested rectangle with the current clip and then clips to that
		// intersection, so tiles that overhang are trimmed.
		int left = x > minX ? x : minX;
		int top = y > minY ? y : minY;
		int width2 = x + width < minX + maxW ? x + width : minX + maxW;
		int height2 = y + height < minY + maxH ? y + height : minY + maxH;

		width2 -= left;
		height2 -= top;

		if( width2 <= 0 || height2 <= 0 ) return;

		setClipRect( g, left, top, width2, height2 );

		// Areas under 256 pixels fit inside the buffer, so one draw uses the area's width as
		// stride. A 10x20 area is 200 pixels and takes this path.
		if( width2 * height2 < 256 ) drawRgb( g, fillPattern, 0, width2, left, top, width2, height2, true );
		else {

			// Tile the 16x16 pattern over the area
			int iw = 16;
			int ih = 16;
			int maxW2 = left + width2;
			int maxH2 = top + height2;

			for( int i = left; i < maxW2; i += iw )
				for( int j = top; j < maxH2; j += ih )
					drawRgb( g, fillPattern, 0, iw, i, j, iw, ih, true );
		}

		// Restores the clip that was in place before the call.
		setClipRect( g, minX, minY, maxW, maxH );
	}

	public static void fillGradientRect( int x, int y, int width, int height, int color1, int color2, int side ) {

		int r = ( color1 >> 16 ) & 0x000000ff;
		int g = ( color1 >> 8 ) & 0x000000ff;
		int b = color1 & 0x000000ff;
		int r2 = ( color2 >> 16 ) & 0x000000ff;
		int g2 = ( color2 >> 8 ) & 0x000000ff;
		int b2 = color2 & 0x000000ff;

		int rd = r2 - r;
		int gd = g2 - g;
		int bd = b2 - b;

		// Turns the width and height into inclusive right and bottom coordinates.
		width += x - 1;
		height += y - 1;

		// Color channels in 16.16 fixed point
		int r16 = r << 16;
		int g16 = g << 16;
		int b16 = b << 16;

		int xx, yy;

		// Steps each channel by the difference divided by (width - 1) in 16.16 fixed point, so 5
		// columns going from 0 to 255 reach 255 on the last one. LEFT starts color1 at the right
		// edge, while RIGHT starts it at the left. Any other side draws nothing.
		if( side == Graphics.LEFT ) {

			int width2 = width - x;
			int rts = ( rd << 16 ) / width2;
			int gts = ( gd << 16 ) / width2;
			int bts = ( bd << 16 ) / width2;

			xx = width;

			while( xx >= x ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( xx, y, xx, height );
				r16 += rts;
				g16 += gts;
				b16 += bts;

				--xx;
			}
		} else if( side == Graphics.RIGHT ) {

			int width2 = width - x;
			int rts = ( rd << 16 ) / width2;
			int gts = ( gd << 16 ) / width2;
			int bts = ( bd << 16 ) / width2;

			xx = x;

			while( xx <= width ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( xx, y, xx, height );
				r16 += rts;
				g16 += gts;
				b16 += bts;
				++xx;
			}
		} else if( side == Graphics.TOP ) {

			// TOP starts color1 at the bottom row, while BOTTOM starts it at the top row.
			int height2 = height - y;
			int rts = ( rd << 16 ) / height2;
			int gts = ( gd << 16 ) / height2;
			int bts = ( bd << 16 ) / height2;

			yy = height;

			while( yy >= y ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( x, yy, width, yy );
				r16 += rts;
				g16 += gts;
				b16 += bts;
				--yy;
			}
		} else if( side == Graphics.BOTTOM ) {

			int height2 = height - y;
			int rts = ( rd << 16 ) / height2;
			int gts = ( gd << 16 ) / height2;
			int bts = ( bd << 16 ) / height2;

			yy = y;

			while( yy <= height ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( x, yy, width, yy );
				r16 += rts;
				g16 += gts;
				b16 += bts;
				++yy;
			}
		}
	}
}
