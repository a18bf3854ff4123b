/*
 * Keeps the static state behind a touch-driven game screen: pointer tracking, on-screen hit
 * buttons, a club selector that is swiped vertically, camera scrolling toward a target, queued
 * events and a small blink timer. Pointer callbacks record the press, drag or release and call
 * handleTouch, which resolves the point against the button list and then the menu list. Per-frame
 * code then reads the resulting flags: updateMenu enables buttons for the current animState,
 * handleClubInput turns drags into club changes, and drawSelection and drawHud paint the selector.
 * queueEvent and eventDelay suppress touch briefly after an event, and changeState swaps panel
 * resources and clears buttons when a state is entered.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly everything is static, so the state is shared by the whole program; an instance is needed
 * only to receive the Canvas pointer callbacks.
 */
public final class GameState extends Canvas
        implements Runnable {
    static final int BASE_CONSTANT;
    static final int LIMIT_CONSTANT;
    private static boolean initialized;
    static boolean optionFlag;
    private static int initDelay;
    public static boolean controlsAdded;         // game buttons are in place, no more are added
    public static boolean dialogButtonsLocked;
    static boolean confirmPressed;               // button of type 100 was hit
    static boolean cancelPressed;                // button of type 101 was hit
    public static boolean eventPending;
    public static int pendingEvent;
    /**
     * Only set and cleared here: queueEvent sets it to 6 and clearPendingEvent and clearMenuState
     * set it to 0.
     */
    public static int eventDelay;                // touch input is ignored while this is above 0
    /**
     * Game and dialog hit rectangles, types 1-4, 9-12 and the confirm/cancel types 100 and 101;
     * handleTouch scans these before menuButtons.
     */
    private static Vector buttons;
    static Vector menuButtons;
    static HitRect activeMenuButton;
    static HitRect activeDialog;
    static HitRect optionsMenu;
    static int touchX;                           // last pointer x (0..240)
    static int touchY;                           // last pointer y (0..320)
    /**
     * Y of the latest press, or of the last club step during a swipe; swipe distances are measured
     * from here.
     */
    private static int pressStartY;
    static boolean pointerDown;
    static boolean pointerDragging;
    static boolean pointerUp;
    static boolean pressStarted;
    static int selection;
    static boolean touchActive;
    private static boolean showHud;
    public static boolean showControls;
    /**
     * Distance from the previous updateCamera step; an unchanged distance ends scrolling, so a
     * camera that has stopped moving does not keep scrolling.
     */
    private static int lastDistance;
    public static boolean scrolling;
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
    public static String statusText;
    static int frameCounter;
    static int exitCode;
    static int gameState;
    private static int blinkTimer;
    private static int blinkState;
    static TextRenderer[] sprites;
    static boolean settingFlag;
    static int[] pathData;
    static int gameMode;
    static int stageId;
    static int[] startPosition;
    static int[] currentPos;
    static int selectedClub;
    static int auxValue;
    static int extraValue;
    static int spareValue;
    static int reserveValue;
    static boolean arrowButtonsEnabled;
    static int altMode;
    static int playMode;
    static int mapWidth;                         // in 16 pixel tiles
    static int mapHeight;                        // in 16 pixel tiles
    static byte[] levelBytes;
    static short[] levelShorts;
    static int animState;
    static int subState;
    static int phase;
    public static int buttonWidth;
    public static int buttonHeight;
    static int flagMask;
    static boolean cameraFollow;
    static int cameraAngle;
    static int aimAngle;
    static int angleDelta;
    static int angleAccum;
    /**
     * Camera position in 16.16 fixed point; updateCamera clamps it to the map size minus a 174 by
     * 232 pixel view.
     */
    static int[] cameraPos;
    static int[] boundsX;
    static int[] boundsY;
    static boolean lastState;
    static boolean turning;
    static boolean forcedTurn;
    static int shakeTimer;
    static boolean gameOverFlag;
    static boolean finishFlag;
    static int formationMode;
    static int storageSlot;
    static int fadeColor;
    static int hintLevel;
    static final int[][][] tableData;
    private static Display display;
    private static int initCounter;

    /**
     * Runs its setup only once, guarded by initialized, and only when gameState is 4 or more and
     * not 13; pending events and music are stopped on every call, even when it returns early.
     */
    public static void init() {
        clearPendingEvent();
        MusicPlayer.stopTrack();
        if (gameState < 4) return;
        if (gameState == 13) return;

        if (!initialized) {
            initialized = true;
            MusicPlayer.stopTrack();

            initCounter = 0;

            clearKeys();

            fadeColor = -1;

            initDelay = 10;
            switch (gameState) {
                case 11:
                    // The second test runs after the first, so slot 7 with formationMode 4 ends at
                    // hintLevel 0 even though the first test set it to 1.
                    if (storageSlot == 7 || storageSlot == 8) hintLevel = 1;
                    if (storageSlot == 7 && formationMode == 4 || storageSlot == 57) hintLevel = 0;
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
        SaveData.persistState(true);
    }

    protected final void pointerPressed(int x, int y) {
        // Dialogue sees every pointer event before the flags change, so it reads the flag values
        // left by the previous event.
        Dialogue.onPress(x, y);
        pointerUp = false;
        touchActive = true;
        pointerDown = true;
        pointerDragging = false;
        pressStarted = true;
        // Starting point for the swipe distance that handleClubInput and drawSelection measure.
        pressStartY = y;
        handleTouch(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        Dialogue.onDrag(x, y);
        pointerDragging = true;
        pointerDown = false;
        pointerUp = false;
        handleTouch(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        Dialogue.onRelease(x, y);
        pointerDragging = false;
        pointerDown = false;
        pointerUp = true;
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
        cancelPressed = false;
        confirmPressed = false;
        activeMenuButton = null;

        // Buttons are checked from the most recently added one down
        for (int z = buttons.size() - 1; z >= 0; z--) {
            HitRect b = (HitRect) buttons.elementAt(z);
            if (!b.enabled || !b.contains(x, y)) continue;
            if (b.type == 100) { confirmPressed = true; selection = 100; }
            else if (b.type == 101) { cancelPressed = true; selection = 101; }
            else activeDialog = b;
            return;
        }
        activeMenuButton = null;
        for (int z = menuButtons.size() - 1; z >= 0; z--) {
            HitRect b = (HitRect) menuButtons.elementAt(z);
            if (b.enabled && b.contains(x, y)) { activeMenuButton = b; return; }
        }
    }

    static void clearTouch() {
        touchY = -1;
        touchX = -1;
        activeDialog = null;
        pointerUp = false;
        pointerDown = false;
        pointerDragging = false;
        cancelPressed = false;
        confirmPressed = false;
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
        switch (animState) {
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
        if (isRestrictedStage(stageId)) {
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
                // Arrow buttons need both arrowButtonsEnabled and animState 5; the showControls
                // result does not affect them.
                case 1: case 2: case 3: case 4: b.enabled = arrowButtonsEnabled; if (animState != 5) b.enabled = false; break;
                default: break;
            }
        }
    }

    public static void resetButtons(boolean full) {
        // Clearing controlsAdded lets addGameButtons add its set again; the full argument does not
        // change what is cleared.
        buttons.removeAllElements();

        activeDialog = null;
        controlsAdded = false;
        dialogButtonsLocked = false;

        pointerDragging = false;
        pointerDown = false;
        pointerUp = false;
        cancelPressed = false;
        confirmPressed = false;

        System.gc();

        clearKeys();
        clearPendingEvent();
    }

    private static void clearMenuState() {
        dialogButtonsLocked = false;
        pointerDragging = false;
        pointerDown = false;
        pointerUp = false;
        cancelPressed = false;
        confirmPressed = false;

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
     * controlsAdded is set no more are added until resetButtons clears it. The button is always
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
        buttons.addElement(button);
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
        if (activeDialog != null || confirmPressed) {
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
        if (activeDialog != null || confirmPressed) {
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
        int maxAngle = cameraAngle + 512;
        int minAngle = cameraAngle - 512;

        int desiredAngle = atan2Table(targetX - currentPos[0], targetY - currentPos[1]);

        boolean angleAllowed;
        // Angles wrap at 4096, so a window that crosses 0 or 4096 is compared in unwrapped form.
        // For cameraAngle 200 the window is -312 to 712, and a desired angle of 4000 becomes -96,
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
            int dist1 = (int) fixedSqrt(dx * dx + dy * dy);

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

            cameraAngle = atan2Table(cameraPos[0] - currentPos[0], cameraPos[1] - currentPos[1]);

            // Limits the allowed turn: 832 * 120 / 480 = 208 units on the route, otherwise 1500 *
            // 120 / 480 = 375.
            int turnAngle = (isOnRoute(startPosition) ? 832 : 1500) * 120 / 480;

            // A difference past the limit is wrapped by 4096 into the other direction before
            // scaling.
            int diff = aimAngle - cameraAngle;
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
                cameraAngle = atan2Table(cameraPos[0] - currentPos[0], cameraPos[1] - currentPos[1]);
                turning = false;
                cameraFollow = false;
            } else {
                turning = true;
                cameraFollow = true;
            }
            // Any manual turn left over is cleared whenever a step is taken, whether it is kept or
            // undone.
            angleDelta = 0;
            angleAccum = 0;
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
        if (pressStarted) {
            // A press on no button, or on any other button, sets phase 3 and returns; pressStarted
            // stays set in that case.
            if (activeDialog == null) {
                phase = 3;
                return;
            }
            if (activeDialog.type == 11 || activeDialog.type == 12) {
                if (activeDialog.type == 11) {
                    updatePhase();
                }
                pressStarted = false;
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
                        int newClub = selectedClub;
                        do {
                            // Steps down, wrapping from below getMinClub() to 10 and skipping
                            // indices that isOutOfRange rejects. At least one index in range must
                            // pass for the loop to end.
                            if (--newClub < getMinClub()) {
                                newClub = 10;
                            }
                        } while (isOutOfRange(newClub));
                        GolfGameScreen.setClub(newClub);
                        HitRect.moveTowardTarget();
                        updatePhase();
                        phase = 5;
                    } else {
                        selectNextClub();
                    }

                    // Feedback for a club change depends on play mode: mode 0 sets flag bit 2 and
                    // a 12 frame shake, and mode 1 recentres the camera.
                    if (playMode == 0) {
                        flagMask |= 2;
                        shakeTimer = 12;
                    } else if (playMode == 1) {
                        centerCameraOn(cameraPos);
                    }
                    cameraFollow = true;
                    // Resetting the start point makes each further 20 pixels of drag step exactly
                    // one club; a 45 pixel drag in one move still steps only once.
                    pressStartY = touchY;
                }
            } else {
                swiping = false;
            }
        }

        // A release always ends the swipe, whichever branch ran above.
        if (pointerUp) {
            pointerUp = false;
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
        int selected = selectedClub;
        if (fixedSelection) selected = 1;
        int swipeDelta;
        // In phase 3 only the selected club is drawn, with no neighbours.
        if (phase == 3) {
            sprites[19].drawFrame(graphics, iconFrame(selected), x, y, 0, 0, 0);
            fontText.drawLabel(graphics, describeCode(102 + selected), x, y + 7, 3);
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
                    nextIndex = getMinClub();
                }
            } while (isOutOfRange(nextIndex));
            downName = nextIndex;

            int prevIndex = selected;
            do {
                if (--prevIndex < getMinClub()) {
                    prevIndex = 10;
                }
            } while (isOutOfRange(prevIndex));
            upName = prevIndex;
        }
        sprites[19].drawFrame(graphics, iconFrame(upName) + 1, x, y - 20, 0, 0, 0);
        sprites[19].drawFrame(graphics, iconFrame(downName) + 1, x, y + 20, 0, 0, 0);
        fontText.drawLabel(graphics, describeCode(102 + upName), x, y - 20 + 7, 3);
        fontText.drawLabel(graphics, describeCode(102 + downName), x, y + 20 + 7, 3);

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
            fontText.drawLabel(graphics, describeCode(102 + selected), x, y + 7 + swipeDelta, 3);

            if (swipeDelta > 0) {
                sprites[19].drawFrame(graphics, iconFrame(upName), x, y - 20 + swipeDelta, 0, 0, 0);
                fontText.drawLabel(graphics, describeCode(102 + upName), x, y - 20 + 7 + swipeDelta, 3);
            } else if (swipeDelta < 0) {
                sprites[19].drawFrame(graphics, iconFrame(downName), x, y + 20 + swipeDelta, 0, 0, 0);
                fontText.drawLabel(graphics, describeCode(102 + downName), x, y + 20 + 7 + swipeDelta, 3);
            }
            return;
        }
        sprites[19].drawFrame(graphics, iconFrame(selected), x, y, 0, 0, 0);
        fontText.drawLabel(graphics, describeCode(102 + selected), x, y + 7, 3);
    }

    /**
     * Draws the club button at (20, 282); frame 1 shows it pressed while a press or drag rests on
     * the type 11 button.
     */
    static void drawHud(Graphics graphics) {
        sprites[19].setFrame(0);
        boolean mouseOrTouch = pointerDown || pointerDragging;
        if (mouseOrTouch && activeDialog != null && activeDialog.type == 11) {
            sprites[19].setFrame(1);
        }
        sprites[19].drawFrame(graphics, iconFrame(selectedClub), 20, 282, 0, 0, 0);
        // The label is code 112 when club 9 is selected and code 111 for any other club.
        fontText.drawLabel(graphics, describeCode(102 + (selectedClub == 9 ? 10 : 9)), 20, 289, 3);
    }

    /**
     * Only the first event is kept until clearPendingEvent runs; while one is pending, later
     * events are dropped. Negative events are ignored.
     */
    public static void queueEvent(int event) {
        if (event < 0) {
            return;
        }
        // In storage slot 18, events 0 and 1 are stored without marking them pending and without
        // starting the touch delay.
        if (storageSlot == 18 && (event == 0 || event == 1)) {
            eventPending = false;
            pendingEvent = event;
            return;
        }
        if (!eventPending) {
            eventPending = true;
            pendingEvent = event;
            // Starting the delay and clearing the touch state makes handleTouch drop input for as
            // long as eventDelay stays above 0.
            eventDelay = 6;
            activeDialog = null;
            cancelPressed = false;
            confirmPressed = false;
            touchY = -1;
            touchX = -1;
            pointerUp = false;
        }
    }

    public static void clearPendingEvent() {
        eventPending = false;
        pendingEvent = -1;
        eventDelay = 0;
    }

    static int getFrameCounter() {
        return frameCounter;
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

        if (stateId == 11 && (storageSlot == 16 || storageSlot == 13 || storageSlot == 7) && buttonFrameD == null
                && (buttonFrameD == null || buttonFrameB == null || buttonFrameA == null || buttonFrameC == null)) {
            loadResource("/24");
            // Slot 7 builds only buttonFrameC; the other slots also build D, B and A when they are
            // missing.
            if (storageSlot != 7) {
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
        exitCode = ((gameMode != 0 && stateId == 3) ? -5 : -1);
        if (stateId == 3) {
            clearMenuState();
            resetButtons(false);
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
        tr.setFrame(targetFrame);
        tr.drawLabel(g, text, x, y, anchor);
    }
}
