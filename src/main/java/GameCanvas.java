/*
 * Holds the state of a game drawn on a MIDP Canvas. Because GameCanvas extends
 * javax.microedition.lcdui.Canvas, the platform calls its paint and key-event methods on the
 * display's event thread, and because it implements Runnable, a Thread can drive it through run().
 * Nearly every field is static, so the class as a whole owns this state rather than each object.
 * Fields without an initializer start at Java defaults (0, false, null), while a few start at
 * chosen values. The blank static final fields must each be assigned exactly once while the class
 * initialises, before anything reads them.
 */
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
 * Declared final, so no subclass can override the Canvas callbacks it supplies. Every instance
 * reads and writes the same static fields, so two live GameCanvas objects would share them.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * lookupTable, offsetTable, directionOffsets and the other final array tables fix only the
	 * reference. Their elements can still be overwritten by any code in the package, so their
	 * contents stay constant only as long as nothing writes into them.
	 */
	static final int[] lookupTable;
	/**
	 * baseWidth, baseHeight, centerX, centerY and cellSize are blank finals, not compile-time
	 * constants. Their values exist only after class initialisation, and other classes read them
	 * at run time instead of having them inlined.
	 */
	static final int baseWidth;
	private static int frameCounter;
	static final int baseHeight;
	static final int centerX;
	private static int tickCount;
	static final int centerY;
	static final int cellSize;
	static final int[][] offsetTable;
	private static boolean keyLocked;
	private static boolean keyRepeat;
	static boolean screenDirty;
	private static int stateTimer;
	static int gameState;
	/**
	 * Public static and mutable, so any class can write these flags directly. Nothing here orders
	 * such writes against reads made on the Runnable's thread.
	 */
	public static boolean isPaused;
	public static boolean inputLocked;
	static boolean menuOpen;
	static boolean dialogOpen;
	public static boolean soundEnabled;
	public static int score;
	public static int lives;
	/**
	 * Raw Vector, so elements are stored as Object and must be cast when read. Each Vector method
	 * synchronizes on the vector, but a check-then-remove made of two separate calls is not atomic
	 * unless the caller holds that lock.
	 */
	private static Vector eventQueue;
	static Vector messageQueue;
	/**
	 * These Resource references start as null and stay null until assigned, so any dereference
	 * must come after that assignment.
	 */
	static Resource primaryResource;
	static Resource secondaryResource;
	static Resource tertiaryResource;
	static int resourceIndex;
	static int resourceCount;
	private static int loadStep;
	static boolean loadComplete;
	static boolean levelStarted;
	static boolean levelFinished;
	static boolean gameOver;
	static boolean gameWon;
	static int currentLevel;
	static boolean levelUnlocked;
	private static boolean firstFrame;
	public static boolean soundOn;
	private static int[] keyStates;
	private static int keyStateCount;
	private static int[] keyBuffer;
	private static int keyBufferHead;
	private static int keyBufferTail;
	public static boolean vibrateOn;
	public static boolean shouldQuit;
	public static int animTick;
	public static int attackTurns;
	static int turnCount;
	static boolean turnEnded;
	public static boolean showHelp;
	/**
	 * Every Widget reference starts as null until code assigns it, so any use before that
	 * assignment throws NullPointerException.
	 */
	static Widget titleWidget;
	static Widget menuWidget;
	static Widget dialogWidget;
	static Widget hudWidget;
	static Widget mapWidget;
	static Widget playerWidget;
	static Widget enemyWidget;
	static Widget cursorWidget;
	static Widget bulletWidget;
	static Widget effectWidget;
	static Widget bossWidget;
	static Widget iconWidget;
	static Widget backgroundWidget;
	static Widget popupWidget;
	static Widget bannerWidget;
	public static String statusText;
	static int statusTimer;
	static int statusColor;
	static int statusX;
	static int statusY;
	private static int scrollX;
	private static int scrollY;
	static boolean scrollLocked;
	static boolean showGrid;
	static boolean showCursor;
	static boolean showMenu;
	static Widget[] actors;
	static long startTime;
	static int elapsedSeconds;
	static boolean timerRunning;
	/**
	 * Short elements hold -32768 to 32767. Any id or value above 32767 wraps when narrowed into
	 * this array, for example 40000 is stored as -25536.
	 */
	static short[] mapTiles;
	static String levelName;
	static int levelNameWidth;
	private static boolean levelNameShown;
	public static boolean sfxEnabled;
	public static boolean musicEnabled;
	public static boolean hintsEnabled;
	public static boolean autoSave;
	public static boolean showFps;
	public static boolean showTimer;
	public static boolean showScore;
	public static boolean showMap;
	public static boolean fastMode;
	public static boolean easyMode;
	public static boolean hardMode;
	public static boolean demoMode;
	private static boolean settingsChanged;
	private static int[] settingsValues;
	private static int settingsIndex;
	private static int settingsCount;
	private static boolean settingsOpen;
	static int[] scoreTable;
	private static Random random;
	private static int[] randomPool;
	static short[] tileIds;
	/**
	 * Java bytes are signed, so a stored 200 reads back as -56. Masking with 0xFF, as in
	 * (tileFlags[i] & 0xFF), restores the 0 to 255 range before the value is used as an index or
	 * compared.
	 */
	static byte[] tileFlags;
	static Element[] elements;
	static int[] elementStates;
	private static int elementCount;
	private static int elementCapacity;
	private static int[] elementX;
	private static int[] elementY;
	private static boolean[] elementActive;
	private static int[] elementTimers;
	private static int[] elementFrames;
	private static int[] elementTypes;
	static byte[] mapData;
	static int mapWidth;
	static int mapHeight;
	static int mapOffsetX;
	static int mapOffsetY;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	/**
	 * A byte[][] can be jagged. Each row's length must be checked separately instead of assuming
	 * one width for all layers.
	 */
	static byte[][] layerData;
	static int[] layerOffsets;
	static int[] layerSizes;
	static byte[] collisionData;
	static int[][] spawnPoints;
	static byte[] spawnTypes;
	static int spawnCount;
	static int[] pathX;
	static int[] pathY;
	private static int pathLength;
	/**
	 * A byte holds -128 to 127. When used as an index into directionOffsets, the value must be
	 * non-negative and below that table's length.
	 */
	static byte direction;
	static int playerX;
	static int playerY;
	static boolean playerMoving;
	static final int[][] directionOffsets;
	static int playerSpeed;
	static int playerFrame;
	static int playerHealth;
	static int playerMaxHealth;
	static int playerLevel;
	static int playerExp;
	static int playerGold;
	static int playerState;
	static int[] inventory;
	static int[] inventoryCounts;
	static int inventorySize;
	static int inventoryCursor;
	static boolean inventoryOpen;
	static int[] equipment;
	static int attackPower;
	static int defensePower;
	static int[][] enemyStats;
	static int[][] enemyPositions;
	private static int[] enemyTimers;
	static int[] enemyHealth;
	static int[] enemyStates;
	static int enemyCount;
	static int targetEnemy;
	static boolean battleActive;
	static boolean battleWon;
	static int battleTurn;
	public static int battleResult;
	static boolean battleAnimating;
	public static int battlePhase;
	static int damageValue;
	static int damageX;
	static int damageY;
	static int damageTimer;
	static byte[] effectData;
	static byte[] effectFrames;
	static Widget damageWidget;
	private static byte[] dialogData;
	static short[] dialogOffsets;
	static byte[] dialogSpeakers;
	static byte[] dialogFlags;
	static Widget speakerWidget;
	private static int dialogIndex;
	private static Widget portraitWidget;
	static int dialogLine;
	static int[] questIds;
	static int[] questStates;
	static int[] questTargets;
	static int[] questProgress;
	static byte[] questRewards;
	static int[] npcIds;
	static byte[] npcX;
	static byte[] npcY;
	static byte[] npcDirections;
	static byte[] npcStates;
	static byte[] npcFlags;
	static boolean npcTalking;
	static boolean npcMoving;
	static boolean npcVisible;
	static boolean npcBlocked;
	static int npcCount;
	static int[] shopItems;
	static short[] shopPrices;
	static int[] shopStock;
	static int[] shopDiscounts;
	static int[] shopIcons;
	static byte[] shopFlags;
	static int[][] skillTable;
	static int[][] skillCosts;
	static byte[][] skillEffects;
	static byte[][] skillTargets;
	private static byte skillCursor;
	static String skillDescription;
	static int skillCount;
	static short[] itemIds;
	static short[] itemValues;
	/**
	 * levelThresholds and levelBonuses are blank finals assigned during class initialisation. The
	 * same reference-only finality applies, so their entries can still be changed.
	 */
	static final int[] levelThresholds;
	static final int[] levelBonuses;
	private static short[] itemIcons;
	private static int[] itemX;
	private static int[] itemY;
	private static int[] itemTimers;
	static int[] itemStates;
	static int itemCount;
	static Widget itemWidget;
	static Widget shopWidget;
	private static Widget skillWidget;
	private static Widget questWidget;
	static Widget npcWidget;
	static short[] animFrames;
	private static short[] animDurations;
	static byte[] animFlags;
	static int animCount;
	static byte[] frameData;
	static short[] frameOffsets;
	static byte[] moduleData;
	static short[] moduleOffsets;
	static byte[] imageData;
	static int imageCount;
	static int[] clipX;
	static int[] clipY;
	static int[] clipWidth;
	static int[] clipHeight;
	static int[] drawX;
	static int[] drawY;
	private static int[] drawFlags;
	static int[] drawWidths;
	static int[] drawHeights;
	static int[] drawColors;
	private static int[] drawOrder;
	private static int[] drawLayers;
	static int[] drawAnchors;
	private static int[] drawQueue;
	static int drawCount;
	static int drawIndex;
	static int drawLimit;
	static boolean drawSorted;
	static int cameraX;
	static int cameraY;
	static byte cameraMode;
	static int cameraSpeed;
	public static boolean cameraShaking;
	static int[] shakeOffsets;
	static int shakeTimer;
	static int[][] regionBounds;
	static int regionX;
	static int regionY;
	static int regionWidth;
	static int regionHeight;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int menuIndex;
	static int menuCount;
	static int menuScroll;
	static int menuLines;
	static int textX;
	static int textY;
	static int textWidth;
	static int textHeight;
	static Element selectedElement;
	static int[] menuItems;
	static int[] menuIcons;
	static int cursorX;
	static int cursorY;
	static int cursorFrame;
	static int cursorTimer;
	static int cursorTarget;
	static int cursorMode;
	static int selectCount;
	static int selectIndex;
	static int selectTimer;
	static int selectState;
	public static int pageIndex;
	static int pageCount;
	private static int pageTimer;
	public static int pageSize;
	private static int pageOffset;
	static int listOffset;
	public static boolean messageVisible;
	public static byte[] stageBytes;
	private static boolean stageLoaded;
	static int stageIndex;
	static int stageCount;
	private static long lastFrameTime;
	private static long frameDuration;
	private static int frameRate;
	static boolean frameSkipped;
	private static boolean vibrating;
	private static boolean flashing;
	public static Image logoImage;
	public static int buttonX;
	public static int buttonWidth;
	public static int buttonHeight;
	public static int gapY;
	public static int ratioX;
	public static int ratioY;
	static int scrollOffset;
	static int scrollLimit;
	static int scrollSpeed;
	static int scrollTimer;
	static int slideX;
	static int slideY;
	static int slideTimer;
	static int[] slideTargets;
	static int popupX;
	static int popupY;
	static int[] popupSizes;
	static int popupTimer;
	static int popupState;
	static int popupResult;
	static int popupType;
	private static int[] popupButtons;
	static boolean popupOpen;
	static short[] textOffsets;
	static int[] lineStarts;
	static int[] lineEnds;
	static int[] lineWidths;
	static int[] lineColors;
	static int lineCount;
	static int lineIndex;
	static int lineHeight;
	static int charIndex;
	static int charTimer;
	static int charSpeed;
	static int textTimer;
	static int textState;
	static int textColor;
	static int textAnchor;
	static int textLimit;
	static int[] wordStarts;
	static int[] wordWidths;
	static int wordCount;
	static int wrapWidth;
	static int fontHeight;
	static int fontWidth;
	static int fontStyle;
	static int fontColor;
	static int fontSize;
	static int[] charWidths;
	static int spaceWidth;
	static int lineSpacing;
	static int[] particleX;
	static int[] particleY;
	static int[] particleVX;
	static int[] particleVY;
	static int[] particleLife;
	static int[] particleColor;
	static int[] particleSize;
	static int[] particleType;
	static int[] particleFrame;
	static int[] particleDelay;
	static int[] particleAlpha;
	static int[] particleFlags;
	static int particleCount;
	static int particleLimit;
	static boolean particlesActive;
	static Widget particleWidget;
	static int[] projectileX;
	static int[] projectileY;
	static int projectileCount;
	static int[] projectileVX;
	static int[] projectileVY;
	static int[] projectileTypes;
	static short[] projectileFrames;
	static int projectileTimer;
	static boolean projectileActive;
	static boolean projectileHit;
	static int hitX;
	static int hitY;
	static Element leftElement;
	static Element rightElement;
	static Element topElement;
	static Element bottomElement;
	static int[] comboTable;
	private static int[] comboTimers;
	static int comboCount;
	static boolean comboActive;
	static boolean comboBroken;
	static int comboA;
	static int comboB;
	static int comboC;
	static boolean bonusAwarded;
	static boolean bonusPending;
	static byte[][] history;
	static byte[] achievements;
	static byte[] tileIndex;
	static short[] lineTable;
	static short[] tileSpriteIds;
	static short[] tileTypes;
	static byte[] paletteData;
	static int paletteIndex;
	static int[][] rowCells;
	static int rowCount;
	static int columnCount;
	static boolean stopped;
	static boolean wasStopped;
	static boolean gameOverFlag;
	static boolean finishFlag;
	static boolean layoutDirty;
	static int[] laneEnds;
	static int laneStart;
	static int laneCount;
	static int[] animDelays;
	public static Element cursorElement;
	public static int[] cursorOffsets;
	public static int[] bounds;
	static int arrowX;
	static int arrowY;
	static int arrowW;
	static int arrowH;
	static int upX;
	static int upY;
	static boolean arrowsVisible;
	static Image bufferImage;
	static Graphics bufferGraphics;
	static Image backgroundImage;
	static Graphics backgroundGraphics;
	static Graphics overlayGraphics;
	static int[] starX;
	static int[] starY;
	static int[] starSpeed;
	static int[] starColor;
	static int[] cloudX;
	static int[] cloudY;
	static int[] cloudSpeed;
	static int[] waveX;
	static int[] waveY;
	static int[] wavePhase;
	static int starCount;
	static int cloudCount;
	static int waveCount;
	static int backgroundX;
	static int backgroundY;
	static int backgroundSpeed;
	static int backgroundFrame;
	static int backgroundMode;
	static Widget leftWidget;
	static Widget rightWidget;
	static int[] visibleIndices;
	static int visibleCount;
	static int visibleStart;
	static int visibleEnd;
	static int visibleOffset;
	static boolean visibleDirty;
	static String message;
	static int messageTimer;
	static int messageX;
	static int messageY;
	static int messageWidth;
	static int[][] gridCells;
	private static int[][] gridMarks;
	static byte[] gridFlags;
	static int[][] gridLinks;
	static int gridW;
	static int gridH;
	static int gridX;
	static int gridY;
	private static int gridCursor;
	private static int gridScroll;
	private static int gridTimer;
	static int[] movableCells;
	private static boolean gridLocked;
	private static int dragStartX;
	private static int dragStartY;
	private static int dragX;
	private static int dragY;
	private static int dragTimer;
	private static int dragState;
	private static int dropX;
	private static int dropY;
	private static int dropTimer;
	private static int dropState;
	private static int dropTarget;
	static int movableCount;
	private static int swapFrom;
	private static int swapTo;
	static int[] swapCells;
	static boolean swapActive;
	static boolean swapValid;
	static boolean swapReverting;
	private static int[][] matchGroups;
	private static int matchCount;
	private static int matchTimer;
	static boolean matchFound;
	static int cascadeCount;
	static int[] cascadeColumns;
	private static int cascadeTimer;
	private static int cascadeState;
	static int fallSpeed;
	static int fallTimer;
	static int fallCount;
	static int fallOffset;
	static int fallLimit;
	private static boolean falling;
	static int refillCount;
	static short[] refillQueue;
	static short[] refillTypes;
	static int hintCell;
	private static int hintTimer;
	static String hintText;
	static String titleText;
	static int titleTimer;
	static boolean showTitle;
	private static Element titleElement;
	private static int titleFrame;
	private static boolean titleShown;
	private static int fadeLevel;
	private static int fadeStep;
	static int fadeColor;
	static int fadeTimer;
	static int fadeMode;
	static Widget fadeWidget;
	static int loadingProgress;
	private static int loadingStep;
	private static int loadingTotal;
	private static int loadingTimer;
	static int[][] rankTable;
	public static int[] rankDeltas;
	static boolean rankChanged;
	static int rank;
	static int rankScore;
	static int rankTarget;
	static int rankTimer;
	static int difficulty;
	static int cooldown;
	static boolean initialized;
	static int roundLength;
	static int roundIndex;
	static int roundTimer;
	static int[] roundScores;
	static String[] labels;
	static boolean labelsLoaded;
	static String labelPrefix;
	static boolean labelsVisible;
	static int labelIndex;
	static String footerText;
	static int[] footerOffsets;
	public static int[][] nodeTable;
	static int nodeCount;
	static int nodeIndex;
	static int nodeX;
	static int nodeY;
	static int nodeTimer;
	static byte[] nodeFlags;
	static int pathStart;
	static int pathEnd;
	static int pathIndex;
	static int pathTimer;
	/**
	 * shapeTable, rotationTable and kickTable are three-level jagged arrays. Each level's length
	 * must be read from the array it belongs to, not assumed from a sibling.
	 */
	static final int[][][] shapeTable;
	static final int[][][] rotationTable;
	static int[][][] pieceShapes;
	static int pieceCount;
	static int[] pieceOrder;
	static int pieceIndex;
	static int[] pieceColors;
	static byte[] pieceFlags;
	static final int[][][] kickTable;
	static int[] boardRows;
	static byte[][] boardCells;
	static byte boardState;
	static int[] boardHeights;
	static int boardCount;
	static int[] clearedRows;
	static int[] clearedColumns;
	static boolean clearing;
	static boolean dropping;
	static int dropDelay;
	/**
	 * scoreRules and bonusRules are final references to mutable two-level arrays. Entries written
	 * at run time persist for the life of the class.
	 */
	static final int[][] scoreRules;
	static final int[][] bonusRules;
	static boolean bonusActive;
	static int bonusTimer;
	static int bonusValue;
	static int bonusLevel;
	static boolean holdUsed;
	static boolean holdActive;
	static boolean previewVisible;
	/**
	 * holdPiece and nextPiece are shorts, so values stored into them from int expressions need a
	 * cast and keep only the low 16 bits.
	 */
	static short holdPiece;
	static short nextPiece;
	static int linesCleared;
	static int totalLines;
	static int levelLines;
	static int levelSpeed;
	static int gravityTimer;
	static int lockTimer;
	static int lockDelay;
	static String resultText;
	static short[] resultValues;
	static int[] resultScores;
	static int resultIndex;
	static boolean resultShown;
	static int[] highScores;
	static int highScoreCount;
	static int[] highScoreLevels;
	public static short defaultShort;
	/**
	 * saveVersion is a signed byte, so it covers -128 to 127. A version above 127 wraps negative
	 * when stored.
	 */
	public static byte saveVersion;
	public static int activeSlot;
	public static int activeValue;
	static int[][] saveSlots;
	static int[] saveValues;
	static int saveIndex;
	static int saveSize;
	static int saveTimer;
	static int playerCount;
	static int playerStep;
	static int timeTotal;
	static int scoreBase;
	/**
	 * keyUp, keyDown and the other key fields are blank finals, not constant expressions. Java
	 * therefore rejects them as case labels in a switch, and key handling has to compare against
	 * them with if statements.
	 */
	static final int[] keyCodes;
	static int keyCode;
	private static int lastKey;
	static final int keyUp;
	static final int keyDown;
	static final int keyLeft;
	private static int keyHoldTime;
	static final int keyRight;
	private static int keyRepeatDelay;
	static final int keyFire;
	private static int keyRepeatTimer;
	static final int keySoftLeft;
	private static int keyPressCount;
	static final int keySoftRight;
	static final int keyStar;
	static final int keyPound;
	static final int keyClear;
	private static int keyReleaseCount;
	static final int keyNumFirst;
	static final int keyNumLast;
	static byte[] keyMap;
	static boolean keyMapLoaded;
	private static String keyMapName;
	static boolean keyMapCustom;
	/**
	 * frameGraphics and savedGraphics start as null, the same as the default. A Graphics reference
	 * obtained for one paint is only meaningful while that drawing target is current.
	 */
	public static Graphics frameGraphics = null;
	private static Graphics savedGraphics = null;
	private static int frameIndex;
	private static long frameStart;
	/**
	 * The screen size starts at 240 by 320. These fields are private and not final, so only code
	 * in this class can replace these starting values.
	 */
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static Display display;
	private static boolean displaySet;
	private static MIDlet midlet;
	private static int logoY = 142;
	/**
	 * lastPaintTime is the only instance field, so each GameCanvas object keeps its own copy while
	 * everything else is shared by the class.
	 */
	private long lastPaintTime;
	/**
	 * Starts at -1 rather than the default 0, so it lies outside any index range that begins at
	 * zero until something assigns it.
	 */
	private static int selectedLevel = -1;
	private static Image screenImage = null;
	private static Graphics screenGraphics = null;
	/**
	 * Starts true, unlike the other boolean fields, which default to false. It stays true until
	 * some code sets it to false.
	 */
	private static boolean isRunning = true;
	static int sleepTime;
	private static long lastTick;
	private static int tickDelta;
	static int frameDelay;
	/**
	 * A single static reference, so it can point to at most one GameCanvas at a time. Assigning a
	 * new object replaces the previous one for every reader.
	 */
	static GameCanvas instance;
	private static byte[] readBuffer;
	private static byte[] writeBuffer;
	/**
	 * Private and not final, so only this class can change this starting value.
	 */
	private static int invalidIndex = -9999;
	private static int resourceOffset;
	/**
	 * Raw Hashtables store keys and values as Object. Hashtable throws NullPointerException on a
	 * null key or null value, so neither may ever be stored, and every lookup result must be cast.
	 */
	private static Hashtable imageCache;
	private static Hashtable soundCache;
	private static int defaultFontHeight = 24;
	private static int bufferSize = 256;
	/**
	 * shuffleRandom is a second generator, separate from random, so draws from one do not advance
	 * the sequence of the other.
	 */
	private static Random shuffleRandom;
	private static int tableSize = 256;
	private static int dataLength = 804;
	private static String currentResourceName;
	private static InputStream resourceStream;
	private static int streamPosition;
	private static byte[] streamBuffer;
	private static int streamLength;
	private static int streamOffset;
	/**
	 * recordCount and recordIndex are shorts, so they cannot exceed 32767, while recordTotal is an
	 * int and can grow beyond that.
	 */
	private static short recordCount;
	private static int[] recordOffsets;
	private static short recordIndex;
	private static short[] recordSizes;
	private static int recordTotal;
	static int recordCursor;
	private static boolean recordsLoaded;
	private static byte[] recordData;
	private static byte[][] saveFile;
	/**
	 * stringCount = 0 and stringsLoaded = false repeat the defaults. The explicit assignments
	 * still run as part of static initialisation, in declaration order with the other static
	 * initializers.
	 */
	private static int stringCount = 0;
	private static int stringIndex;
	/**
	 * Holds a character-encoding name as a String. Decoding bytes with a named encoding that the
	 * platform does not support throws UnsupportedEncodingException.
	 */
	private static String encoding = "UTF-8";
	private static byte[] stringData;
	private static int[] stringOffsets;
	private static String[] strings;
	private static int stringTotal;
	private static int[] stringLengths;
	private static boolean stringsLoaded = false;
	/**
	 * debug is a blank final, not a constant expression, so the compiler keeps code guarded by if
	 * (debug). The test is made at run time instead of being removed at compile time.
	 */
	static final boolean debug;
	private static boolean pointerEnabled;
	private static int clipStackSize;
	/**
	 * clipStack is a two-level int array paired with clipStackSize. Any push must keep
	 * clipStackSize below clipStack.length, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	private static int[][] clipStack;
	private static Image tempImage;
	/**
	 * tempImage and tempGraphics start as null. A Graphics taken from a mutable Image draws into
	 * that image, so the pair must be replaced together whenever the image changes.
	 */
	private static Graphics tempGraphics;
	private static int tempWidth;
	private static int tempHeight;
}
