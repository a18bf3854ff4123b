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
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so screens share this one set of state rather than per-instance copies;
 * updateFrame reads and writes it in a fixed order each frame.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Upper bound of the per-stage loop in subMode 13 that checks whether every stage on
     * boardTable and rowMap is cleared.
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
     * blinkFrames runs out at the end of updateFrame, or at once when a highlighted item is tapped
     * in subModes 51 and 54.
     */
    public static boolean selectBlinking;
    /**
     * Option chosen by the menu; -1 means none. Handlers act on it only when selectBlinking is
     * false, then call resetSelection.
     */
    public static int  selectedOption;
    /**
     * Frames left in the selection blink; it is decremented only while positive and while
     * selectBlinking is set.
     */
    public static int  blinkFrames;
    private static Vector buttons;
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
     * cursorMoved or keyFired is set.
     */
    static int      touchX;
    static int      touchY;
    /**
     * Either this flag or keyFired makes updateFrame test the touch strips; subMode 68 also
     * advances on a pointer move that lands on no rect.
     */
    static boolean     cursorMoved;
    static boolean     keyFired;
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
    // Tap sequences on the menu buttons that unlock the two cheats.
    private static int[] cheatSeqA;
    /**
     * Position reached in cheatSeqA; it goes back to 0 after a full match or after a pointer
     * action on no rect. A tap on a rect that does not match leaves it unchanged.
     */
    private static int cheatIndexA;
    private static int[] cheatSeqB;
    /**
     * Position reached in cheatSeqB, with the same reset rules as cheatIndexA.
     */
    private static int cheatIndexB;
    /**
     * Row length of levelTable[slotIndex] last seen by subMode 52; -1 means unset, and a change of
     * length calls stop(false) before the new length is stored.
     */
    static int cachedLength;
    /**
     * Splash animation drawn in gameStates 0 and 1; its frame count limits the splash scroll.
     */
    static TextRenderer     screenBack;
    static TextRenderer     battleScreen;
    static TextRenderer     buttonFrameB;
    static TextRenderer     buttonFrameA;
    static TextRenderer     buttonFrameC;
    static TextRenderer     buttonFrameD;
    /**
     * Loading step 26 makes fontMedium, footerPanel and imgLogo point at the same object as
     * fontText, so scale or colour changes on any of them affect all four.
     */
    static TextRenderer     fontMedium;
    static TextRenderer     fontText;
    static TextRenderer     footerPanel;
    /**
     * Built in loading step 26 and given the palette read from entry 3; altBank points at this
     * same object.
     */
    static TextRenderer     mainBank;
    static TextRenderer     altBank;
    static TextRenderer     imgLogo;
    public static String      statusText;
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
    static boolean cheatAActive;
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
    /**
     * Entry 9 decoded in loading step 27 as little-endian 16-bit values.
     */
    static short[] shortTable;
    static byte[] arcTable;
    static byte[] dataBlob;
    static int slotIndex;
    static int gameMode;
    static int currentLevel;
    static int currentSlot;
    static int mode;
    static int currentRound;
    static int menuFlag;
    static int currentStage;
    static int selectionIndex;
    static int clubIndex;
    static int auxValue;
    static int auxCount;
    static int auxIndex;
    static int[] intTable;
    static int[] indexTable;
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
     * chosenIndex) and the lookupValue key (1 + chosenIndex).
     */
    static int chosenIndex;
    static short[] recordData;
    static int[] keyStates;
    static int[] brakeForce;
    static int[] spriteIndexB;
    static int[] spriteIndexC;
    static int[] carHeight;
    static int[] segmentWidth;
    static int[] segmentAngle;
    static int animState;
    static int animOffset;
    static int animLength;
    static int animStart;
    static int phase;
    public static boolean launchPending;
    static int startOffset;
    static Camera camera;
    static boolean scrollEnabled;
    static boolean needsRender;
    static boolean needsRedrawList;
    static boolean sceneChanged;
    /**
     * Off-screen image painted in gameState 16; drawBackdrop and drawOverlay draw into it through
     * backGraphics only while backBufferDirty is set.
     */
    static Image backBuffer;
    static Graphics backGraphics;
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
    /**
     * Current left soft key. Handlers compare it with the wanted key so setSoftKeys and the
     * focusBits reset happen only when the key changes; -1 means none.
     */
    static int leftSoftKey;
    /**
     * Two save slots indexed by gameMode - 1. Positions used here are 3 (chosen entry), 27 to 41
     * (progress), 42 to 59 (ownedItems) and 60 to 77 (equippedItems).
     */
    static int[][] saveSlots;
    /**
     * Indexed by gameMode - 1; the value 1 lets subMode 57 resume a race directly instead of
     * rebuilding the menus from a save slot.
     */
    public static int[] resumeAvailable;
    /**
     * Set when a new game starts on an unused slot; backing out of subMode 51 or 54 then calls
     * RecordScreen.save(false) once and clears it.
     */
    static boolean pendingRefresh;
    /**
     * Timer tested by subMode -1: the exit dialog waits until it is below zero, while the other
     * dialogs wait until it is at or below zero.
     */
    static int transitionTimer;
    /**
     * Highlighted option in the current menu. Its range depends on the screen: 0 to 3 or 2 to 3 in
     * 63, 0 to 1 in 65, 0 to 3 in 66, and 0 to 2 in 67. Some screens use -1 for none.
     */
    static int hintLevel;
    static int selectedCol;
    static int entryCount;
    static boolean needsReload;
    static int[] menuState;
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
    static int activeValue;
    static final int[][][] layoutData;
    static byte[] winMarks;
    /**
     * Its length per stage is the number of rows checked when the results screen decides whether
     * every stage is cleared.
     */
    static final int[][][] boardTable;
    static byte stateCode;
    /**
     * Packed per-stage row states read with extractBits; a row counts as cleared when its value is
     * 3 or 4.
     */
    static int[] rowMap;
    static int modeIndex;
    /**
     * Entry 10 at modeIndex makes subMode 54 show Menu.showUnavailable instead of starting game
     * mode 1.
     */
    static int[] modeTypes;
    static boolean inActionA;
    static boolean loadRequested;
    static int scrollOffset;
    /**
     * Its row length for the current slotIndex is tracked in cachedLength by subMode 52.
     */
    static final int[][] levelTable;
    static boolean altFlowFlag;
    /**
     * Menu that subMode -1 opens when its timer runs out. The value 9999 is reserved for the exit
     * path that changes to gameState 12.
     */
    static int dialogState;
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
     * Its order is animState, phase, clubIndex, selectionIndex, animOffset, animStart, viewScale,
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
    private static Display display;
    private static MIDlet midlet;
    /**
     * Scanned from index bufferSize - 1 down to 0 each frame to set hasFlagged, so it needs at
     * least bufferSize entries.
     */
    private static byte[] flagTable;
    private static int bufferSize = 24;
    private static InputStream resourceStream;
    /**
     * Running total of bytes consumed by readObject calls; each call's count is taken from
     * bytesRead, which is set to 0 just before the call.
     */
    private static int totalBytesRead;
    private static int bytesRead = 0;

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
                    if (!cursorMoved && !keyFired) {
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
                    if (!cursorMoved && !keyFired) {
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
                            createPanel(8, 1, false, false);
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

                            tileFlags = readEntry(21);
                            dataBlob = readEntry(22);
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

                            shortTable = shortData;
                            arcTable = readEntry(12);
                            // The stream is closed and garbage collection requested once all
                            // tables are read, before step 28 opens the next resource.
                            closeStream();
                            System.gc();
                            break;
                        }
                        case 28:
                            // The menu and string table are reset before the strings are read from
                            // entry 0 of "/2", so no entries from an earlier load remain.
                            Menu.reset();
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
                            Menu.open(8, false);
                            getText(19 + currentMenu);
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
                    // agrees; in that case Game.update is skipped for this frame.
                    if (isKeyFresh(18) || (actionPressed && cancelPressed)) {
                        actionPressed = false;
                        if (isInputAllowed()) {
                            exitToMenu();
                            break;
                        }
                    }

                    Game.update();
                    break;
                case 5:
                    // One-frame setup: it resets the transition, effects and sub-state, starts the
                    // game, then switches to gameState 4, so the next frame runs Game.update.
                    sceneChanged = true;
                    resetTransition();
                    Effects.reset();
                    setSubState(0);
                    Game.start(true);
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
                                cheatAActive = true;
                                cheatIndexA = 0;
                                setLabel(getText(3), null, -1, 160, 3, true, 40);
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

                                for(i = 0; i < winMarks.length; ++i) {
                                    winMarks[i] = 1;
                                }

                                cheatIndexB = 0;

                                for(i = 0; i < 15; ++i) {
                                    saveSlots[0][i + 27] = progress[i];
                                    saveSlots[1][i + 27] = progress[i];
                                }

                                RecordScreen.save(true);
                                setLabel(getText(4), null, -1, 160, 3, true, 40);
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
                            // restarting sound if enabled; any other dialogState reopens that menu
                            // once the timer is at or below zero.
                            case -1:
                                if (dialogState == 9999) {
                                    if (transitionTimer < 0) {
                                        MenuScreen.closeDialog();
                                        changeState(12);
                                        if (soundEnabled) {
                                            setCommand(0, true);
                                        }
                                    }
                                    break menuInput;
                                }
                                if (transitionTimer <= 0) {
                                    MenuScreen.closeDialog();
                                    subMode = 0;
                                    Menu.open(dialogState, false);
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
                                            for(int row = 0; row < boardTable[stage].length; ++row) {
                                                if (extractBits(rowMap[stage], row) != 3 && extractBits(rowMap[stage], row) != 4) {
                                                    stageCleared = false;
                                                    break;
                                                }
                                            }

                                            if (!stageCleared) {
                                                allCleared = false;
                                            }
                                        }

                                        setLabel(allCleared ? getText(236) : getText(235), getText(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                        dialogPhase = 2;
                                    } else if (activeSlot < 0 && !confirmPending) {
                                        Menu.reset();
                                        fontText.setScale(4);
                                        MenuScreen.setBusy(true);
                                        if (gameMode != 0) {
                                            if (stateCode != 3) {
                                                currentSlot = currentRound;
                                                Menu.open(gameMode == 2 ? 52 : 55, false);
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
                                                setSoftKeys(176, -1);
                                                changeState(16);
                                                stateCode = 4;
                                                break menuInput;
                                            }

                                            currentSlot = currentRound;
                                            Menu.open(gameMode == 2 ? 52 : 55, false);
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
                                            Menu.open(altFlowFlag ? '\u0044' : '\u003f', false);
                                            menuFlag = 1;
                                            hintLevel = 3;
                                        } else if (gameMode == 0) {
                                            currentSlot = activeSlot;
                                            currentLevel = activeValue;
                                            startOffset = 0;
                                            changeState(3);
                                        } else {
                                            Menu.open('\u003f', false);
                                            menuFlag = 1;
                                        }
                                    } else if (gameMode == 2 && confirmPending) {
                                        dialogPhase = 0;
                                        if (checkGoal()) {
                                            setLabel(getText(208), getText(206), 0, 160, 3, false, Integer.MAX_VALUE);
                                            confirmPending = false;
                                            if (completesSeries(currentStage)) {
                                                stateCode = 3;
                                            }
                                        } else {
                                            setLabel(getText(207), getText(205), 0, 160, 3, false, Integer.MAX_VALUE);
                                            confirmPending = false;
                                        }

                                        focusBits = -1;
                                    } else {
                                        Menu.reset();
                                        fontText.setScale(4);
                                        MenuScreen.setBusy(true);
                                        if (gameMode != 0) {
                                            if (stateCode == 3) {
                                                if (hasItem) {
                                                    setSoftKeys(176, -1);
                                                    changeState(16);
                                                    stateCode = 4;
                                                } else {
                                                    currentSlot = currentRound;
                                                    Menu.open(gameMode == 2 ? 52 : 55, false);
                                                }
                                            } else {
                                                currentSlot = currentRound;
                                                Menu.open(gameMode == 2 ? 52 : 55, false);
                                            }
                                        }
                                    }
                                    break menuInput;
                                }

                                // Pending messages are shown one per confirm, in this priority,
                                // each clearing its own flag; with two flags set, two more
                                // confirms are needed before the screen can be left.
                                if (pendingMsgA) {
                                    setLabel(getText(335), getText(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                    pendingMsgA = false;
                                } else if (achievementDirty) {
                                    setLabel(getText(336), getText(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                    achievementDirty = false;
                                } else if (bonusDirtyA) {
                                    setLabel(getText(337), getText(173), 0, 160, 3, false, Integer.MAX_VALUE);
                                    bonusDirtyA = false;
                                } else if (bonusDirtyB) {
                                    setLabel(getText(338), getText(173), 0, 160, 3, false, Integer.MAX_VALUE);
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
                                    if (paused2 || keyFired) {
                                        // Types of 10 or more pack two digits: the tens digit
                                        // selects the target, so type 15 sets slotIndex 5 and type
                                        // 23 sets currentSlot 3.
                                        if (activeDialog.type >= 10) {
                                            hintLevel = activeDialog.type / 10;
                                            if (hintLevel == 1) {
                                                slotIndex = activeDialog.type % 10;
                                            } else if (hintLevel == 2) {
                                                currentSlot = activeDialog.type % 10;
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
                                    int length = levelTable[slotIndex].length;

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

                                    Menu.back();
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
                                    Menu.startRace(currentLevel, currentSlot, false);
                                } else {
                                    setScreen(subMode == 52 ? 2 : 1);
                                    Menu.open(63, false);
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

                                setSoftKeys(softKey, 174);
                                focusBits = -1;
                                MenuScreen.updateShop();
                                break menuInput;
                            }
                            case 60:
                                // Preview screen. Anything other than back rotates the view; back
                                // restores the snapshot taken by subMode 18 option 59.
                                if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                    if (paused2 || keyFired) {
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
                                            animState = 6;
                                            animOffset = 0;
                                            animStart = animLength;
                                        } else if (dirIndex == 0) {
                                            animState = 2;
                                            animOffset = 0;
                                        } else {
                                            animState = 2;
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
                                // selection go through Game.setClub and updateSelection rather
                                // than direct assignment.
                                needsReload = true;
                                animState = savedState[0];
                                Game.setClub(savedState[2]);
                                phase = savedState[1];
                                updateSelection(savedState[3]);
                                animOffset = savedState[4];
                                animStart = savedState[5];
                                viewScale = savedState[6];
                                animLength = savedState[7];
                                Menu.back();
                                focusBits = -1;
                                pressKey(9);
                                break menuInput;
                            case 61:
                                // List paging: listOffset runs from -(listLength - 1) to
                                // listLength - 1 and jumps to 0 past either end. With listLength
                                // 4, stepping back from -3 gives 0.
                                if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                    if (paused2 || keyFired) {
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

                                Menu.back();
                                pressKey(9);
                                focusBits = -1;
                                break menuInput;
                            case 62:
                                // This screen reacts only to back.
                                if (!isKeyFresh(19) && (!actionPressed || !fireHeld2)) {
                                    break menuInput;
                                }

                                Menu.back();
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
                                if (paused2 || keyFired) {
                                    if (activeDialog != null) {
                                        if (paused2 && hintLevel == activeDialog.type) {
                                            setState(hintLevel);
                                        } else {
                                            hintLevel = activeDialog.type;
                                        }
                                    }

                                    paused2 = false;
                                }

                                if (actionPressed && cancelPressed) {
                                    setState(hintLevel);
                                }

                                // Acts only after the blink ends: option 0 opens 56, 1 opens 64, 2
                                // opens 65 and 3 starts play, either resuming the active slot or
                                // starting a race.
                                if (!selectBlinking && selectedOption != -1) {
                                    hintLevel = selectedOption;
                                    switch(hintLevel) {
                                        case 0:
                                            Menu.open(56, false);
                                            break;
                                        case 1:
                                            Menu.open(64, false);
                                            break;
                                        case 2:
                                            Menu.open(65, false);
                                            break;
                                        case 3:
                                            // The active slot is resumed only for activeSlot above
                                            // 0 with menuFlag 1; otherwise a race starts on screen
                                            // 1 for gameMode 1 and on screen 2 for the others.
                                            if (activeSlot > 0 && menuFlag == 1) {
                                                currentSlot = activeSlot;
                                                currentLevel = activeValue;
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

                                                Menu.startRace(currentLevel, currentSlot, false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                    resetSelection();
                                    pressKey(7);
                                } else if (isKeyFresh(19) || (actionPressed && fireHeld2)) {
                                    Menu.showPage(2);
                                    pressKey(9);
                                }

                                actionPressed = false;
                                break menuInput;
                            case 64: {
                                int softKey = -1;
                                // The equip soft key appears only for an owned item not yet
                                // equipped. The compare with leftSoftKey avoids repeating
                                // setSoftKeys and the redraw on every frame.
                                if (shopItemCount > 0 && ownedItems[hintLevel * 6 + selectedCol] == 1 && equippedItems[hintLevel * 6 + selectedCol] == 0) {
                                    softKey = 175;
                                }

                                if (leftSoftKey != softKey) {
                                    setSoftKeys(softKey, 174);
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

                                if (paused2 || keyFired) {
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
                                            Menu.open(66, false);
                                            break;
                                        case 1:
                                            Menu.open(67, false);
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

                                Menu.back();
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

                                if ((paused2 || keyFired) && activeDialog != null) {
                                    hintLevel = activeDialog.type;
                                    idleTicks = 0;
                                    paused2  = false;
                                }

                                if (!jumpHeld && (isKeyFresh(19) || (actionPressed && fireHeld2))) {
                                    Menu.back();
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
                                if ((paused2 || keyFired) && activeDialog != null && activeDialog.type >= 10) {
                                    int option = activeDialog.type - 10;
                                    if (subIndex != 3 || option <= 3) {
                                        hintLevel = option;
                                    }

                                    paused2 = false;
                                }

                                if (!jumpHeld && (isKeyFresh(19) || (actionPressed && fireHeld2))) {
                                    Menu.back();
                                    pressKey(9);
                                }

                                actionPressed = false;
                                break menuInput;
                            case 68:
                                // Advances on a fresh key 5, a pointer action, or a pointer move
                                // that lands on no rect; it then stops playback and opens 56 when
                                // altFlowFlag is set, or 63 otherwise.
                                if (!isKeyFresh(5) && (!cursorMoved || activeDialog != null) && !actionPressed) {
                                    break menuInput;
                                }

                                stop(false);
                                actionPressed = false;
                                if (altFlowFlag) {
                                    Menu.open(56, false);
                                    break menuInput;
                                }

                                Menu.open(63, false);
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
                                            while (isOptionDisabled(hintLevel)) {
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
                                            while (isOptionDisabled(hintLevel)) {
                                                MenuScreen.moveDown();
                                            }
                                            focusBits |= 1 << 4 + hintLevel | 0x1000;
                                        }
                                    } else if (paused2 || keyFired || keyPrev || isActive) {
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
                            } else if (keyPrev || isActive || (paused2 || keyFired) && activeDialog != null && activeDialog.type != hintLevel) {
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
                                    setSoftKeys(softKey, 174);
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
                                    playSelectSound();
                                }
                                int keepSoftKeys = 0;
                                // Options handled by handleCommonOption skip the screen-specific
                                // switch.
                                if (!handleCommonOption(hintLevel)) {
                                    switch (subMode) {
                                        case 6:
                                            MenuScreen.openMenu(optionCommand(hintLevel));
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
                                            Menu.close();
                                            dialogState = 9999;
                                            menuState[0] = soundEnabled ? 66 : 67;
                                            pressKey(7);
                                            break;
                                        case 16:
                                            MenuScreen.closeList();
                                            pressKey(7);
                                            break;
                                        case 18:
                                            if (hintLevel == 0) {
                                                // menuState[0] stores 66 plus the ones digit of the
                                                // tapped rect's type; this line reads activeDialog,
                                                // so it relies on a rect being under the pointer.
                                                menuState[0] = 66 + activeDialog.type % 10;
                                            }
                                            switch (optionCommand(hintLevel)) {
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
                                                    savedState[0] = animState;
                                                    savedState[1] = phase;
                                                    savedState[2] = clubIndex;
                                                    savedState[3] = selectionIndex;
                                                    savedState[4] = animOffset;
                                                    savedState[5] = animStart;
                                                    savedState[6] = viewScale;
                                                    savedState[7] = animLength;
                                                    camera.moveTo(210, 220);
                                                    paused2 = false;
                                                    animState = 2;
                                                    animOffset = 0;
                                                    phase = 1;
                                                    viewScale = 1;
                                                    animLength = 6553600;
                                                    dirIndex = 0;
                                                    Menu.open(60, false);
                                                    break;
                                                case 60:
                                                    Menu.openExtras();
                                                    break;
                                                case 61:
                                                    Menu.open(62, false);
                                                    break;
                                                case 62:
                                                    Menu.showPage(3);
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
                                                selectCourse(hintLevel + 1);
                                                Menu.open(52, false);
                                                focusBits = -1;
                                            }
                                            pressKey(7);
                                            break;
                                        case 54:
                                            if (bufferC[hintLevel] == 1) {
                                                chosenIndex = hintLevel;
                                                // Game mode 1 is refused when modeTypes marks the
                                                // current mode as 10.
                                                if (modeTypes[modeIndex] == 10) {
                                                    Menu.showUnavailable();
                                                } else {
                                                    gameMode = 1;
                                                    selectCourse(hintLevel + 1);
                                                    Menu.open(55, false);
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
                                                if (resumeAvailable[gameMode - 1] == 1) {
                                                    inActionA = true;
                                                    Menu.back();
                                                    inActionA = false;
                                                    Menu.clear();
                                                    Menu.startRace(-1, -1, true);
                                                    loadSprite(0, 3 + chosenIndex, 0, 262144);
                                                    changeState(3);
                                                } else {
                                                    if (gameMode == 2) {
                                                        restoreProgress();
                                                        chosenIndex = saveSlots[gameMode - 1][3];
                                                        courseId = (short) lookupValue(1 + chosenIndex, 0);
                                                        Menu.prepare();
                                                        recordData[0] = recordValue;
                                                        Menu.open(52, true);
                                                    } else {
                                                        // Copies 18 item states back from save slot
                                                        // positions 42 and 60, the same layout that cheat B
                                                        // and the save code use.
                                                        for (int i = 0; i < 18; i++) {
                                                            ownedItems[i] = (byte) saveSlots[gameMode - 1][i + 42];
                                                            equippedItems[i] = (byte) saveSlots[gameMode - 1][i + 60];
                                                        }
                                                        chosenIndex = saveSlots[gameMode - 1][3];
                                                        courseId = (short) lookupValue(1 + chosenIndex, 0);
                                                        Menu.prepare();
                                                        Menu.open(55, true);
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
                                                Menu.prepare();
                                                if (gameMode == 2) {
                                                    Menu.open(51, true);
                                                } else {
                                                    Menu.open(54, true);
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
                                    // inActionA is true only for the duration of the Menu.back()
                                    // call.
                                    inActionA = true;
                                    Menu.back();
                                    inActionA = false;
                                    pressKey(9);
                                    break;
                                case 18:
                                    if (ended) {
                                        scrollEnabled = false;
                                    }
                                    inActionA = true;
                                    Menu.back();
                                    inActionA = false;
                                    pressKey(9);
                                    break;
                                case 51:
                                case 54:
                                    // Saves only when a new game had started on an unused slot,
                                    // then clears the flag so the save happens once.
                                    if (pendingRefresh) {
                                        RecordScreen.save(false);
                                        getText(20 + currentMenu);
                                        pendingRefresh = false;
                                    }
                                    Menu.back();
                                    pressKey(9);
                                    break;
                                case 52:
                                case 55:
                                case 56:
                                case 63:
                                case 64:
                                case 65:
                                    Menu.back();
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
                    // caught by the first branch, Menu.finish runs from step 25 on.
                    if (exitCode >= 1 && exitCode < 25) {
                        runStep(exitCode);
                        actionPressed = false;
                    } else if (exitCode > 10) {
                        Menu.finish();
                    }
                    break;
                case 13:
                case 14:
                    launchSelection();
                    break;
                case 15:
                    RecordScreen.update();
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
                    int frameCount = screenBack.frameCount(0);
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
                    Game.paint(graphics);
                    break;
                case 11:
                    MenuScreen.paintBackground(graphics);
                    MenuScreen.paintMenu(graphics);
                    break;
                case 12:
                    Menu.paint(graphics);
                    break;
                case 13:
                case 14:
                    Graphics panelGraphics = graphics;

                    // An exception in InfoScreen.paint is swallowed here.
                    try {
                        InfoScreen.paint(panelGraphics);
                    } catch (Exception ex) {
                    }
                    break;
                case 15:
                    RecordScreen.paint(graphics);
                    break;
                case 16:
                    // The backdrop and overlay are redrawn only when marked dirty; otherwise the
                    // stored image is copied as it is.
                    if (backBufferDirty) {
                        drawBackdrop(backGraphics);
                        drawOverlay(backGraphics);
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
        // blinkFrames 3, the blink ends after the third frame, and the menu acts on the option on
        // the next frame.
        if (blinkFrames > 0 && selectBlinking && --blinkFrames <= 0) {
            selectBlinking = false;
        }
    }
}
