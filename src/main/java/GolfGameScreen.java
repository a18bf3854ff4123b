/*
 * Runs one golf turn frame by frame: updateFrame advances the input, swing, flight and scoring
 * steps chosen by GameState.state and subState, then updates the view chosen by
 * GameState.viewMode, and render draws that view. View 0 is drawn through SceneRenderer and
 * Renderer, view 1 is the scrolled tile map drawn by drawCourse, and view 2 is handed to
 * GameLogic.render. endHole sets up the aim for the next shot, building a projected ground grid
 * and camera on the green or wind steps and a terrain probe elsewhere. updateBallPhysics replays
 * the precomputed pathRecords and acts on battleResult once playback ends. Every method reads and
 * writes GameState's static fields, and updateFrame sets the redraw flags that render clears at
 * the end of view 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has no fields of its own; every method is static and works through GameState, so calls from any
 * thread or screen see and change the same shared game state.
 */
public final class GolfGameScreen {

    /**
     * Packs a slot's state into one byte of GameState.saveData. The low six bits keep the state,
     * so 70 is stored as 6, and bits 6 and 7 hold a trend code against the value stored before: 2
     * when the new state is higher, 1 when it is lower, 0 when equal. Example: previous 5, new 3
     * stores 3 | (1 << 6) = 67.
     */
    static void setSlotState(int slot, int state) {
        // The trend stays 0 unless roundLength is positive, so outside a round every slot is
        // written with a zero trend whatever it held before.
        int turnCompare = 0;
        if (GameState.roundLength > 0) {
            // Reads the old value through getSlotValue, which strips the trend bits, so a stored
            // trend never makes two equal states look different.
            int previous = getSlotValue(slot);
            if (previous < state) {
                turnCompare = 2;
            } else if (previous > state) {
                turnCompare = 1;
            }
        }
        byte aby[] = GameState.saveData;
        int idx = slot;
        // The trend sits above bit 5, so the (byte) cast keeps it: trend 2 with state 10 gives
        // 138, stored as the signed byte -118 but read back as 10 by getSlotValue.
        int val = (state & 0x3f) | (turnCompare << 6);
        aby[idx] = (byte) val;
    }

    /**
     * The state last stored for a slot, without the trend bits that setSlotState packs above it.
     */
    static int getSlotValue(int slot) {
        return GameState.saveData[slot] & 0x3f;
    }

    /**
     * Saves the x and y of startPos2 and the current maxLevel in three per-slot arrays so
     * restorePosition can put them back later; slot must be a valid index into tileFlags2,
     * unitOrigin and unitFlags.
     */
    static void savePosition(int slot) {
        GameState.tileFlags2[slot] = GameState.startPos2[0];
        GameState.unitOrigin[slot] = GameState.startPos2[1];
        GameState.unitFlags[slot] = GameState.maxLevel;
    }

    /**
     * Puts a saved slot back into startPos2 and currentPos. The height is not saved but taken from
     * heightAt at the stored x,y, so both vectors land on the terrain surface even if the saved z
     * would have differed.
     */
    static void restorePosition(int slot) {
        int i = GameState.tileFlags2[slot];
        int j = GameState.unitOrigin[slot];
        int k = GameState.heightAt(i, j);
        GameState.setVector(GameState.startPos2, i, j, k);
        GameState.setVector(GameState.currentPos, i, j, k);
        GameState.maxLevel = GameState.unitFlags[slot];
    }

    /**
     * Bubble-sorts the first GameState.lives rows of objects into ascending order of column 1,
     * swapping all 11 columns of a row at once. Pass k carries the largest remaining key to index
     * k. Rows with equal keys are never swapped, so they keep their order; with lives of 0 or 1
     * nothing happens.
     */
    static void sortRecords() {
        for (int k = GameState.lives - 1; k >= 0; k--) {
            for (int i = 1; i <= k; i++) {
                // Compares column 1 only; the other ten columns simply travel with their row.
                if (GameState.objects[i - 1][1] > GameState.objects[i][1]) {
                    for (int j = 0; j < 11; j++) {
                        int l = GameState.objects[i - 1][j];
                        GameState.objects[i - 1][j] = GameState.objects[i][j];
                        GameState.objects[i][j] = l;
                    }
                }
            }
        }
    }

    /**
     * Tests the segment from start to end against obstacle side, whose kind is in
     * levelTable2[side][0]; normal holds the obstacle's centre x,y in 16.16. Kind 1 is a round
     * obstacle with a height band and gets an exact hit point; kind 3 is a rectangle with only a
     * coarse overlap test. On a kind 1 hit, end is overwritten with the hit point. Any other kind
     * writes nothing into result, so callers must preset result[0].
     */
    static void computeCollision(int result[], int side, int normal[], int start[], int end[]) {
        switch (GameState.levelTable2[side][0]) {
            case 1:
                // Column 2 and 3 give the lower and upper height in whole units; shifted into
                // 16.16 they are compared with the z of both ends, and a segment wholly below or
                // wholly above cannot touch the obstacle.
                int lowerZ = GameState.levelTable2[side][2] << 16;
                int upperZ = GameState.levelTable2[side][3] << 16;
                if (start[2] < lowerZ && end[2] < lowerZ) {
                    result[0] = 0;
                    return;
                }
                if (start[2] > upperZ && end[2] > upperZ) {
                    result[0] = 0;
                    return;
                }
                // Offsets of both ends from the centre; column 1 is the radius, also moved into
                // 16.16.
                int startDx = start[0] - normal[0];
                int startDy = start[1] - normal[1];
                int endDx = end[0] - normal[0];
                int endDy = end[1] - normal[1];
                int size = GameState.levelTable2[side][1] << 16;
                // Cheap rejection before any multiplication: if both ends are past the same side
                // of the square that encloses the circle, the segment cannot reach it.
                if ((startDx < -size && endDx < -size) || (startDx > size && endDx > size) || (startDy < -size && endDy < -size) || (startDy > size && endDy > size)) {
                    result[0] = 0;
                    return;
                }
                // Drops eight fraction bits from every offset and the radius so the squared and
                // multiplied terms below stay far smaller in the long arithmetic.
                startDx >>= 8;
                startDy >>= 8;
                endDx >>= 8;
                endDy >>= 8;
                size >>= 8;
                // Intersect the segment with the circle around the obstacle
                long denom = (long) (endDx - startDx) * (long) (endDx - startDx) + (long) (endDy - startDy) * (long) (endDy - startDy);
                long numB = 2L * ((long) (endDx - startDx) * (long) (startDx) + (long) (endDy - startDy) * (long) (startDy));
                long numC = ((long) startDx * (long) startDx + (long) startDy * (long) startDy) - ((long) size * (long) size);
                long disc = numB * numB - 4L * denom * numC;
                // A negative discriminant means the infinite line passes beside the circle.
                if (disc < 0L) {
                    result[0] = 0;
                    return;
                }
                // A zero-length segment has no direction; it is rejected before the division by
                // denom below.
                if (denom == 0L) {
                    result[0] = 0;
                    return;
                }
                // Roots u = (-b ± sqrt(disc)) / (2a), scaled so that 1024 means the end point: 512
                // / a equals 1024 / (2a). Example after the shift: start (-20,0), end (20,0),
                // radius 10 gives a 1600, b -1600, c 300, disc 640000, sq 800, and roots 768 and
                // 256; the smaller one, 256, is a quarter of the way along, at x = -10, the
                // circle's edge.
                long sq = GameState.isqrt(disc);
                long numU1 = 512L * (-numB + sq);
                long numU2 = 512L * (-numB - sq);
                long u1 = numU1 / denom;
                long u2 = numU2 / denom;
                // Orders the roots so u1 is the entry point and u2 the exit point along the
                // segment.
                if (u1 > u2) {
                    long tmpU = u1;
                    u1 = u2;
                    u2 = tmpU;
                }
                // The segment misses when it enters after its end (u1 above 1024) or leaves before
                // its start (u2 below 0).
                if (u1 > 0x400L || u2 < 0L) {
                    result[0] = 0;
                    return;
                }
                // A start already inside the circle has a negative entry root; clamping it to 0
                // reports the hit at the start point itself.
                if (u1 < 0L) {
                    u1 = 0L;
                }
                // Hit point = start + direction * u1 / 1024, with the eight dropped bits shifted
                // back to return to 16.16. Only x and y move; end[2] keeps the height it had.
                end[0] = start[0] + (int) ((long) (endDx - startDx) * u1 / 1024L << 8);
                end[1] = start[1] + (int) ((long) (endDy - startDy) * u1 / 1024L << 8);
                // The bounce normal is the unit vector from the centre to the hit point minus the
                // unit incoming direction, normalised again, so it leans back against the incoming
                // path; all three vectors are flat, with z set to 0.
                GameState.bounceNormal[0] = end[0] - normal[0];
                GameState.bounceNormal[1] = end[1] - normal[1];
                GameState.bounceNormal[2] = 0;
                GameState.normalize(GameState.bounceNormal);
                GameState.bounceDir[0] = end[0] - start[0];
                GameState.bounceDir[1] = end[1] - start[1];
                GameState.bounceDir[2] = 0;
                GameState.normalize(GameState.bounceDir);
                GameState.bounceNormal[0] -= GameState.bounceDir[0];
                GameState.bounceNormal[1] -= GameState.bounceDir[1];
                GameState.normalize(GameState.bounceNormal);
                // Result layout for a hit: [0] = 1, [1] = 0, [2..4] the hit point, [6] the
                // constant 16384, [7..9] the bounce normal; [5] is not written here.
                result[0] = 1;
                result[1] = 0;
                result[2] = end[0];
                result[3] = end[1];
                result[4] = end[2];
                result[7] = GameState.bounceNormal[0];
                result[8] = GameState.bounceNormal[1];
                result[9] = GameState.bounceNormal[2];
                result[6] = 16384;
                break;

            case 3:
                // Kind 3 is an axis-aligned rectangle around the centre, its width from column 1
                // and depth from column 2, each shifted into 16.16 and passed through fixedMul
                // with 0x8000 to give the half extents.
                int minX = normal[0] - GameState.fixedMul(GameState.levelTable2[side][1] << 16, 0x8000);
                int maxX = normal[0] + GameState.fixedMul(GameState.levelTable2[side][1] << 16, 0x8000);
                int minY = normal[1] - GameState.fixedMul(GameState.levelTable2[side][2] << 16, 0x8000);
                int maxY = normal[1] + GameState.fixedMul(GameState.levelTable2[side][2] << 16, 0x8000);
                int startX = start[0];
                int endX = end[0];
                int startY = start[1];
                int endY = end[1];
                // Only rejects when both ends lie past the same edge; every other segment,
                // including one that passes beside a corner, is reported as a hit, with no hit
                // point or normal written.
                if ((startX < minX && endX < minX) || (startX > maxX && endX > maxX) || (startY < minY && endY < minY) || (startY > maxY && endY > maxY)) {
                    result[0] = 0;
                    return;
                }
                result[0] = 1;
                return;

            default:
                break;
        }
    }

    /**
     * Changing the view also sets sceneChanged, which makes the next drawCourse rebuild its whole
     * tile buffer instead of scrolling it; drawCourse clears the flag again.
     */
    static void setMode(int mode) {
        GameState.viewMode = mode;
        GameState.sceneChanged = true;
    }

    /**
     * One game tick. After the redraw flags are set, paused3 can stop everything; otherwise the
     * scene, the forfeit check and the transition run, and the rest only runs for gameState 4
     * outside the debug menu. Then a switch on state advances the turn and a switch on viewMode
     * updates the aim, camera and view, with updateBlink last.
     */
    static void updateFrame() {
        // Writes gameState and state to standard output on every tick.
        System.out.println(new StringBuffer().append("_gameState   ").append(GameState.gameState).toString());
        System.out.println(new StringBuffer().append("_nState  ").append(GameState.state).toString());
        // Both redraw flags are forced on every tick; forcedRedraws also turns scrolling on for
        // that many further ticks, set to 2 when an aim key or the action is pressed in view 0
        // with subState 0.
        GameState.needsRender = true;
        GameState.needsRedrawList = true;
        if (GameState.viewMode == 0 && GameState.subState == 0 && (GameState.cancelHeld || GameState.helpHeld || GameState.keyAction)) {
            GameState.forcedRedraws = 2;
        }
        if (GameState.forcedRedraws > 0) {
            GameState.needsRedrawList = true;
            GameState.needsRender = true;
            GameState.scrollEnabled = true;
            GameState.forcedRedraws--;
        }
        // While paused3 is set the tick ends here, and any pending press is thrown away so it does
        // not fire when play resumes.
        if (GameState.paused3) {
            GameState.actionPressed = false;
            return;
        }
        Renderer.runScene();
        GameState.windSprite.startAnimation();
        // A press on the open forfeit message (state 56) ends the hole: step 5 of the turn order
        // scores it and goes on to the results.
        if (GameState.state == 56 && GameState.canDismiss() && GameState.exitRequested) {
            GameState.frameNo = 5;
        }
        // updateTransition is skipped in state 48.
        if (GameState.state != 48) {
            GameState.updateTransition();
        }
        if (GameState.gameState != 4) {
            return;
        }
        if (GameState.debugMenu) {
            return;
        }
        // Fast-forward for a unit that passes isValidStage: holding fire or jump (or flipped
        // already set) marks flipped and isCancelled once, and resolves the turn except in states
        // 14 and 0. While isCancelled stays set this block cannot run again.
        if (GameState.isValidStage(GameState.selectedUnit) && (GameState.fireHeld || GameState.flipped || GameState.jumpHeld) && !GameState.isCancelled && GameState.state != 11 && GameState.state != 48) {
            GameState.flipped = true;
            GameState.isCancelled = true;
            if (GameState.state != 14 && GameState.state != 0) {
                GameState.resolveTurn();
            }
        }
        // States 5, 48, 19, and state 0 in view 1 redraw everything every tick, including the HUD,
        // which render only redraws when hudDrawn is false.
        if (GameState.state == 5 || GameState.state == 48 || GameState.state == 19 || (GameState.state == 0 && GameState.viewMode == 1)) {
            GameState.needsRedrawList = true;
            GameState.needsRender = true;
            GameState.scrollEnabled = true;
            GameState.hudDrawn = false;
        }
        switch (GameState.state) {
            // State 0 covers aiming and the two gauges. The subState steps only run outside view 1
            // and while frozen is false; the viewMode switch after them runs in every case.
            case 0:
                if (!GameState.frozen && GameState.viewMode != 1) {
                    // With cheatAFound, key 9 or a press on an audio widget of type 203 jumps
                    // straight to the launch step with shotPower equal to targetPower and
                    // failCount 0.
                    if (GameState.cheatAFound && (GameState.isKeyFresh(9) || GameState.actionPressed && GameState.audio != null && GameState.audio.type == 203)) {
                        GameState.subState = 8;
                        GameState.shotPower = GameState.targetPower;
                        GameState.failCount = 0;
                        GameState.actionPressed = false;
                    }
                    // During subState 1 or 2, key 6 or a press on the type 10 dialog stops the
                    // gauge and returns to subState 0 without a shot.
                    if (GameState.subState >= 1 && GameState.subState <= 2 && (GameState.isKeyFresh(6) || GameState.actionPressed && GameState.activeDialog != null && GameState.activeDialog.type == 10)) {
                        GameState.subState = 0;
                        GameState.needsRedrawList = true;
                        GameState.needsRender = true;
                        HitRect.reset();
                        GameState.actionPressed = false;
                    }
                    // Gauge steps: 0 waits for fire, 2 runs the power gauge, 3 and 4 hand over, 6
                    // runs the accuracy gauge and 8 launches; 5, 9 and 10 are timed waits.
                    switch (GameState.subState) {
                        case 0:
                            // Fire starts the power gauge. subState is set to 9 and then to 2 in
                            // the same block, so 2 is what remains; power, quality, zoom and turn
                            // are reset and the gauge speed comes from getScaledStep.
                            if (GameState.fireHeld) {
                                GameState.actionPressed = false;
                                GameState.subState = 9;
                                GameState.delayTimer = 0;
                                GameState.gaugeValue = 0;
                                GameState.shotPower = 0;
                                HitRect.reset();
                                GameState.gaugeSpeed = GameState.getScaledStep();
                                GameState.gaugePhase = 0;
                                GameState.subState = 2;
                                GameState.shotQuality = 0;
                                GameState.clearKeys();
                                GameState.aimTurn = 0;
                                GameState.aimZoom = 0;
                            }
                            break;
                        case 2:
                            if (GameState.fireHeld) {
                                GameState.actionPressed = false;
                                // The gauge reading becomes the shot power. On the green there is
                                // no accuracy gauge: failCount is set to 0 and the shot launches
                                // at once through subState 8.
                                GameState.shotPower = GameState.gaugeValue;
                                if (GameState.isOnGreen(GameState.currentPos)) {
                                    GameState.failCount = 0;
                                    GameState.subState = 8;
                                } else {
                                    GameState.subState = 3;
                                    GameState.pauseCounter = 0;
                                }
                                GameState.aimZoom = 0;
                                GameState.aimTurn = 0;
                                // Landing within 327680 (5.0 in 16.16) of targetPower rates the
                                // power as good (quality 1), which the accuracy step can raise to
                                // 3.
                                if (GameState.absValue(GameState.shotPower - GameState.targetPower) < 327680) {
                                    GameState.shotQuality = 1;
                                }
                                break;
                            }
                            // The gauge bounces between 0 and 6553600 (100.0 in 16.16). Example:
                            // value 6553000 with speed 1000 becomes 6554000, so it is clamped to
                            // 6553600 and the speed flips to -1000.
                            if ((GameState.gaugeValue += GameState.gaugeSpeed) > 6553600) {
                                GameState.gaugeValue = 6553600;
                                GameState.gaugeSpeed = -GameState.gaugeSpeed;
                                break;
                            }
                            if (GameState.gaugeValue <= 0) {
                                GameState.gaugeValue = 0;
                                GameState.gaugeSpeed = -GameState.gaugeSpeed;
                            }
                            break;
                        case 3:
                            GameState.subState = 4;
                            // Parks the gauge at 6553603, just above the 6553600 maximum, so on
                            // the next tick subState 4 finds it out of range and moves on to the
                            // accuracy gauge at once; 3 to 4 to 6 takes two ticks.
                            GameState.gaugeValue = 6553603;
                            break;
                        case 4:
                            if (GameState.fireHeld) {
                                GameState.actionPressed = false;
                            }
                            // Stays in subState 4 only while the gauge is in 0 exclusive to
                            // 6553600 inclusive.
                            if (GameState.gaugeValue <= 6553600 && GameState.gaugeValue > 0) {
                                break;
                            }
                            GameState.subState = 6;
                            // The accuracy gauge starts at -655360 (-10.0) with a speed of minus
                            // the sum of getSpriteOffset and getVelocityDelta for the difficulty,
                            // and below it bounces between -524288 and 524288 (-8.0 and 8.0).
                            GameState.gaugeValue = -655360;
                            GameState.gaugeSpeed = -(GameState.getSpriteOffset() + GameState.getVelocityDelta(GameState.difficulty));
                            GameState.gaugePhase = 0;
                            break;
                        case 5:
                            // Counts pauseCounter up on six ticks (0 to 5) and moves to subState 6
                            // on the seventh, resetting the counter.
                            if (GameState.pauseCounter > 5) {
                                GameState.pauseCounter = 0;
                                GameState.subState = 6;
                                break;
                            }
                            GameState.pauseCounter++;
                            break;
                        case 6:
                            if (GameState.fireHeld) {
                                GameState.actionPressed = false;
                                // failCount is the gauge's whole part; the arithmetic shift rounds
                                // down, so -1.5 (-98304) becomes -2. Only -1, 0 and 1 count as
                                // accurate: quality 3 if the power was also good, otherwise 2.
                                GameState.failCount = GameState.gaugeValue >> 16;
                                GameState.subState = 8;
                                if (GameState.absValue(GameState.failCount) < 2) {
                                    if (GameState.shotQuality == 1) {
                                        GameState.shotQuality = 3;
                                        break;
                                    }
                                    GameState.shotQuality = 2;
                                }
                                break;
                            }
                            // Same bounce as the power gauge, between -8.0 and 8.0 in 16.16.
                            if ((GameState.gaugeValue += GameState.gaugeSpeed) <= -524288) {
                                GameState.gaugeValue = -524288;
                                GameState.gaugeSpeed = -GameState.gaugeSpeed;
                                break;
                            }
                            if (GameState.gaugeValue >= 524288) {
                                GameState.gaugeValue = 524288;
                                GameState.gaugeSpeed = -GameState.gaugeSpeed;
                            }
                            break;
                        case 8:
                            // Launch: putter-type clubs (clubType 1) play cue 8 and clear
                            // bonusAwarded; other clubs pass playSwingSound the effective power
                            // rounded to a whole number, e.g. shotPower 3276800 (50.0) with a lane
                            // value of 80 gives (2621440 + 32768) >> 16 = 40.
                            if (GameState.clubType(GameState.club) == 1) {
                                if (GameState.bonusAwarded) {
                                    GameState.bonusAwarded = false;
                                }
                                GameState.playCue(8, 1);
                            } else {
                                playSwingSound(GameState.shotPower * GameState.getLaneColumnValue(GameState.club) / 100 + 32768 >> 16);
                            }
                            // Spin can be set on any shot except one with a putter-type club; the
                            // flight step reads spinEnabled.
                            GameState.spinEnabled = GameState.clubType(GameState.club) != 1;
                            GameState.setSubState(2);
                            GameState.setCursorX(0);
                            GameState.backgroundReady = false;
                            break;
                        case 9:
                            // Counts delayTimer down to 0 and then resets HitRect on each further
                            // tick; nothing here leaves subState 9.
                            if (--GameState.delayTimer <= 0) {
                                GameState.delayTimer = 0;
                                HitRect.reset();
                            }
                            break;
                        case 10:
                            // When the delay ends the step is set back through setSubState(0), and
                            // subState becomes -1, which no case handles, so the gauge steps stay
                            // idle until something else sets subState.
                            if (--GameState.delayTimer <= 0) {
                                GameState.delayTimer = 0;
                                GameState.setSubState(0);
                                GameState.backgroundReady = false;
                                if (GameState.isOnGreen(GameState.currentPos)) {
                                    GameState.playCue(7, -1);
                                }
                                GameState.subState = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                switch (GameState.viewMode) {
                    case 0:
                        // Aim input only for a human unit before the power gauge starts; the
                        // aimChanged flag is cleared first.
                        if (GameState.isHuman(GameState.selectedUnit)) {
                            GameState.aimChanged = false;
                            if (GameState.subState < 2) {
                                // Everything but a key 6 press or a tap on the type 10 dialog
                                // steers the aim; those two instead leave the aim screen in the
                                // else branch below.
                                if (!GameState.isKeyFresh(6) && (!GameState.actionPressed || GameState.activeDialog == null || GameState.activeDialog.type != 10)) {
                                    if (GameState.state == 0) {
                                        GameState.handleClubInput();
                                        // Turning one way: aimVelocity drops by 40 and is clamped
                                        // to -3, so it stays between -3 and 0 as long as the key
                                        // is held. At aimOffset -120 the turn stops and the break
                                        // skips the zoom handling and leaves actionPressed as it
                                        // was.
                                        if (GameState.cancelHeld && GameState.subState == 0) {
                                            GameState.needsRedrawList = true;
                                            GameState.needsRender = true;
                                            GameState.aimTurn = 40;
                                            GameState.aimVelocity -= 40;
                                            if (GameState.aimOffset <= -120) {
                                                if (GameState.aimVelocity < 0) {
                                                    GameState.aimTurn = 0;
                                                    GameState.aimVelocity = 0;
                                                    break;
                                                }
                                            } else if (GameState.aimVelocity < -3) {
                                                GameState.aimVelocity = -3;
                                            }
                                            // gaugeTimer keeps render drawing Renderer.drawIcon
                                            // while it is positive; each turn or zoom press sets
                                            // it back to 12.
                                            GameState.gaugeTimer = 12;
                                            GameState.needsRedrawList = true;
                                            GameState.needsRender = true;
                                        } else if (GameState.helpHeld && GameState.subState == 0) {
                                            GameState.needsRedrawList = true;
                                            GameState.needsRender = true;
                                            GameState.aimTurn = -40;
                                            GameState.aimVelocity += 40;
                                            if (GameState.aimOffset >= 120) {
                                                if (GameState.aimVelocity > 0) {
                                                    GameState.aimTurn = 0;
                                                    GameState.aimVelocity = 0;
                                                    break;
                                                }
                                            } else if (GameState.aimVelocity > 3) {
                                                GameState.aimVelocity = 3;
                                            }
                                            GameState.gaugeTimer = 12;
                                        } else {
                                            GameState.aimTurn = 0;
                                            GameState.aimVelocity = 0;
                                        }
                                        // fullscreen or key 1 zooms in one step per tick up to 10;
                                        // otherwise hintsOn or key 2 zooms out to -10; with
                                        // neither, aimZoom returns to 0. fullscreen and hintsOn
                                        // act like a key held down.
                                        if (!GameState.fullscreen && !GameState.isKeyDown(1)) {
                                            if (!GameState.hintsOn && !GameState.isKeyDown(2)) {
                                                GameState.aimZoom = 0;
                                            } else {
                                                GameState.needsRender = true;
                                                GameState.needsRedrawList = true;
                                                if (--GameState.aimZoom < -10) {
                                                    GameState.aimZoom = -10;
                                                }
                                                GameState.gaugeTimer = 12;
                                            }
                                        } else {
                                            GameState.needsRender = true;
                                            GameState.needsRedrawList = true;
                                            if (++GameState.aimZoom > 10) {
                                                GameState.aimZoom = 10;
                                            }
                                            GameState.gaugeTimer = 12;
                                        }
                                        GameState.actionPressed = false;
                                    }
                                } else {
                                    // Leaving the aim screen: the view is reset and, if no effect
                                    // exists yet, one is started at the camera's projected
                                    // position, shifted sideways at random by up to 120 whole
                                    // units and down by 10485760 (160.0), and moving up at -1.0
                                    // per tick.
                                    GameState.actionPressed = false;
                                    GameState.aimTurn = 0;
                                    GameState.aimZoom = 0;
                                    GameLogic.resetView(false);
                                    int effectX = GameState.projectX(GameState.cameraPos[0]);
                                    int effectY = GameState.projectY(GameState.cameraPos[1]);
                                    if (GameState.effect == null) {
                                        int anim;
                                        // The effect animation is chosen at random between 10 and
                                        // 11 for group 0 levels; every other group uses 9.
                                        if (GameState.groupBase[GameState.currentLevel] == 0) {
                                            anim = GameState.randomRange(10, 11);
                                        } else {
                                            anim = 9;
                                        }
                                        (GameState.effect = new Widget()).attachItem(GameState.sprites[16], anim);
                                        GameState.effectPos[0] = effectX;
                                        GameState.effectPos[1] = effectY;
                                        GameState.effectPos[0] += GameState.randomRange(-120, 120) << 16;
                                        GameState.effectPos[1] += 10485760;
                                        GameState.effectVel[1] = -65536;
                                    }
                                    // cameraPanning makes the view 1 update below slide the map
                                    // until the aim point reaches its place, and blocks club input
                                    // in view 1 until the pan ends.
                                    GameState.cameraPanning = true;
                                    // A tap on the minimap opens the overview map, which only
                                    // another tap on it closes.
                                    if (GameState.activeDialog != null && GameState.activeDialog.type == 10) {
                                        GameState.openMenu(true);
                                    }
                                    // Clears the key state and holds input off for five ticks so
                                    // the press that opened the map is not read again there.
                                    GameState.pressKey(-1);
                                    GameState.clearKeys();
                                    GameState.inputDelay = 5;
                                }
                            }
                        }
                        break;
                    case 1:
                        // With cheatAFound, key 15 or a press on an audio widget of type 200 moves
                        // the ball straight to the aim point at height 0 and re-aims from there.
                        if (GameState.cheatAFound && (GameState.isKeyFresh(15) || GameState.actionPressed && GameState.audio != null && GameState.audio.type == 200)) {
                            GameState.setVector(GameState.currentPos, GameState.cameraPos[0], GameState.cameraPos[1], 0);
                            GameState.copyVector(GameState.startPos2, GameState.currentPos);
                            HitRect.seekTarget();
                            GameState.aimAngle = GameState.atan2(GameState.cameraPos[0] - GameState.currentPos[0], GameState.cameraPos[1] - GameState.currentPos[1]);
                            GameState.aimTurn = 0;
                            GameState.aimZoom = 0;
                            GameState.aimDirty = false;
                            GameState.actionPressed = false;
                        }
                        // In the map, anything but key 6 or a press on the type 10 dialog is
                        // handled as map input; those two close the map through the block after
                        // this if.
                        if (!GameState.isKeyFresh(6) && (!GameState.actionPressed || GameState.activeDialog == null || GameState.activeDialog.type != 10)) {
                            if (!GameState.cameraPanning) {
                                GameState.handleClubInput();
                                if (GameState.fireHeld) {
                                    GameState.actionPressed = false;
                                    // maxAngle is 208 on the green and 375 elsewhere. A difference
                                    // beyond it is wrapped by a full turn of 4096. Example:
                                    // baseAngle 100, aimAngle 4000 gives -3900, wrapped to 196, so
                                    // aimOffset = 196 * 480 / 1500 = 62.
                                    int maxAngle = (GameState.isOnGreen(GameState.startPos2) ? 832 : 1500) * 120 / 480;
                                    int diff;
                                    if ((diff = GameState.baseAngle - GameState.aimAngle) < -maxAngle) {
                                        diff = (diff + 4096) % 4096;
                                    } else if (diff > maxAngle) {
                                        diff = (diff - 4096) % 4096;
                                    }
                                    GameState.aimOffset = diff * 480 / 1500;
                                    // Fire confirms the aim picked in the map and returns to the
                                    // aim view through endHole without resetting the aim.
                                    endHole(false);
                                } else if (GameState.activeDialog == null && GameState.touchY >= 0 && !GameState.cameraPanning) {
                                    // A drag that starts outside the options menu sets the scroll
                                    // target once, at the camera target plus the touch point in
                                    // map units; one that starts inside it sets dragActive, after
                                    // which each tick with the pointer down moves the target.
                                    if (GameState.pointerDragging) {
                                        if (!GameState.optionsMenu.contains(GameState.touchX, GameState.touchY)) {
                                            GameState.scrolling = true;
                                            GameState.targetX = GameState.cameraTarget[0] + GameState.toFixed(GameState.screenToMapX(GameState.touchX));
                                            GameState.targetY = GameState.cameraTarget[1] + GameState.toFixed(GameState.screenToMapY(GameState.touchY));
                                            GameState.dragActive = false;
                                        } else {
                                            GameState.dragActive = true;
                                            GameState.pointerDragging = false;
                                        }
                                    } else if (GameState.pointerDown && GameState.dragActive) {
                                        GameState.scrolling = true;
                                        GameState.targetX = GameState.cameraTarget[0] + GameState.toFixed(GameState.screenToMapX(GameState.touchX));
                                        GameState.targetY = GameState.cameraTarget[1] + GameState.toFixed(GameState.screenToMapY(GameState.touchY));
                                    }
                                    // Any action press stops scrolling and ends both drag modes.
                                    if (GameState.actionPressed) {
                                        GameState.actionPressed = false;
                                        GameState.scrolling = false;
                                        GameState.dragActive = false;
                                        GameState.pointerDragging = false;
                                    }
                                    if (GameState.scrolling) {
                                        GameState.updateCamera(false);
                                    }
                                } else {
                                    GameState.pointerDragging = false;
                                }
                            }
                            break;
                        }
                        // Closing the map: the view is reset with lastSelection cleared, and keys
                        // are swallowed for five ticks as when the map opens.
                        GameState.actionPressed = false;
                        GameState.pointerDragging = false;
                        GameState.lastSelection = -1;
                        GameLogic.resetView(true);
                        GameState.pressKey(-1);
                        GameState.clearKeys();
                        GameState.inputDelay = 5;
                        break;
                    case 2:
                        if (GameState.isHuman(GameState.selectedUnit)) {
                            Renderer.update();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                GameState.updateAnimations();
                // Pressing fire again during the last five frames of the swing animation, on even
                // ticks, off the green and with an accuracy error within ±4, raises the shot to
                // quality 4, which adds speed and may pay a bonus.
                if (GameState.actors[0].getCount() > GameState.actors[0].animator.getRenderer().getFrameCount(GameState.actors[0].getFrame()) - 5 && GameState.frameCount % 2 == 0 && GameState.isHuman(GameState.selectedUnit) && !GameState.isOnGreen(GameState.startPos2) && GameState.fireHeld && GameState.failCount >= -4 && GameState.failCount <= 4) {
                    GameState.actionPressed = false;
                    GameState.shotQuality = 4;
                }
                // When the swing ends or reaches impact, a key code is sent by club: a putter-type
                // club sends 9 only when failCount is within ±4, clubs 0 to 2 send 7, clubs 7 and
                // 8 send 8, and all others 10.
                if (GameState.isSwingDone() || GameState.isImpact()) {
                    if (GameState.clubType(GameState.club) == 1) {
                        if (GameState.failCount >= -4 && GameState.failCount <= 4) {
                            GameState.pressKey(9);
                        }
                    } else if (GameState.club >= 0 && GameState.club <= 2) {
                        GameState.pressKey(7);
                    } else if (GameState.club >= 7 && GameState.club <= 8) {
                        GameState.pressKey(8);
                    } else {
                        GameState.pressKey(10);
                    }
                    GameState.setSubState(18);
                    if (GameState.viewMode == 2) {
                        GameState.sceneChanged = true;
                    }
                }
                break;
            case 5:
                // During flight the spin control keeps scrolling while spin may still be set;
                // updateBallPhysics then steps the ball along its path.
                if (GameState.spinEnabled) {
                    GameLogic.updateScroll();
                }
                updateBallPhysics();
                break;
            case 6:
                Renderer.update();
                break;
            case 9:
                // Counts stateTimer down and, once it is below 0, fixes the ball's height and
                // moves to step 19.
                GameState.stateTimer--;
                if (GameState.stateTimer < 0) {
                    GameState.stateTimer = 0;
                    GameState.updateHeight(GameState.currentPos);
                    GameState.setSubState(19);
                }
                break;
            case 18:
                if (GameState.spinEnabled) {
                    GameLogic.updateScroll();
                }
                if (GameState.isImpact()) {
                    // An accuracy error beyond ±4 is a miss: message 143 is shown, battleResult
                    // becomes -1, lastShotKind 2, and the turn goes to step 13, which waits for
                    // swingPhase 4 to count the stroke.
                    if (GameState.failCount < -4 || GameState.failCount > 4) {
                        GameLogic.resetView(false);
                        GameState.setCursorX(5);
                        Renderer.showMessage(GameState.mainBank, 0);
                        GameState.showMessage(GameState.describeCode(143), 120, 160, 3, 7, 102, 20);
                        playClubAnimation();
                        GameState.centerCamera(GameState.currentPos);
                        GameState.setSubState(13);
                        GameState.battleResult = -1;
                        GameState.updateTouch(20, GameState.frameNo - 2, true);
                        GameState.pressKey(-1);
                        GameState.lastShotKind = 2;
                        break;
                    }
                    // Otherwise, unless the ball sits on ground type 2, lastShotKind records
                    // whether the shot was rated 3 or better.
                    if (GameState.groundTypeAt(GameState.startPos2) != 2) {
                        if (GameState.shotQuality >= 3) {
                            GameState.lastShotKind = 1;
                        } else {
                            GameState.lastShotKind = 0;
                        }
                    }
                }
                // Keeps animating until the swing ends; a missed shot waits here without going on
                // to the shot below.
                if (!GameState.isSwingDone()) {
                    GameState.updateAnimations();
                    if (GameState.failCount < -4 || GameState.failCount > 4) {
                        break;
                    }
                }
                if (GameState.isSwingDone()) {
                    GameState.cachedPath = null;
                    // A miss on the green still rolls the ball with an error of exactly ±4 (0
                    // counts as -4), e.g. failCount -7 becomes -4, and no power; off the green
                    // only the power is zeroed.
                    if (GameState.failCount < -4 || GameState.failCount > 4) {
                        if (GameState.isOnGreen(GameState.startPos2)) {
                            GameState.failCount = ((GameState.failCount <= 0) ? -1 : 1) << 2;
                        }
                        GameState.shotPower = 0;
                    }
                    if (GameState.isHighLevel(GameState.club)) {
                        GameState.spinEnabled = false;
                    }
                    // Only a human shot is simulated here; for any other unit battleResult keeps
                    // the value it already has.
                    if (GameState.isHuman(GameState.selectedUnit)) {
                        // Effective power is shotPower scaled by the club's lane value as a
                        // percentage; powerToSpeed turns it into a launch speed, and a quality 4
                        // shot gains 5 more.
                        int newHitPower = GameState.shotPower * GameState.getLaneColumnValue(GameState.club) / 100;
                        int pwr = GameState.powerToSpeed(newHitPower);
                        if (GameState.shotQuality == 4) {
                            pwr += 5;
                        }
                        // Sideways error grows with the accuracy miss: failCount 3 gives 24 * -3 /
                        // 10 = -7, truncated toward zero.
                        int i3 = (24 * -GameState.failCount) / 10;
                        // With a putter-type club on the green, lie 0 quarters the error and lie 2
                        // raises it by half; elsewhere lie 1 triples it and lie 2 multiplies it by
                        // five.
                        if (GameState.isOnGreen(GameState.startPos2) && GameState.clubType(GameState.club) == 1) {
                            if (GameState.lie == 0) {
                                i3 >>= 2;
                            } else if (GameState.lie == 2) {
                                i3 = (3 * i3) / 2;
                            }
                            int hitPower = GameState.targetPower - GameState.shotPower;
                            if (GameState.absValue(hitPower) > (3200 << 10) && GameState.lie != 0 && GameState.lie == 2) {
                            }
                            // targetPower minus (targetPower minus shotPower) is shotPower again,
                            // so the net effect is to clamp shotPower to 65536..6553600 (1.0 to
                            // 100.0) before the putt speed is recomputed without the quality
                            // bonus.
                            if ((GameState.shotPower = GameState.targetPower - hitPower) < 65536) {
                                GameState.shotPower = 65536;
                            } else if (GameState.shotPower > (100 << 16)) {
                                GameState.shotPower = (100 << 16);
                            }
                            pwr = GameState.powerToSpeed(GameState.shotPower * GameState.getLaneColumnValue(GameState.club) / 100);
                            GameState.boostActive = false;
                        } else if (GameState.lie == 1) {
                            i3 *= 3;
                        } else if (GameState.lie == 2) {
                            i3 *= 5;
                        }
                        // getCellFlagA takes ninths off the error: a value of 9 removes it and 0
                        // leaves it. Example: error -7 with value 3 gives -7 - (-21 / 9) = -7 + 2
                        // = -5.
                        i3 -= (i3 * GameState.getCellFlagA(GameState.selectedUnit)) / 9;
                        // Converts the error into angle units of 4096 per turn, with a quarter of
                        // the error counted as degrees: error -20 gives (-5 << 11) / 180 = -56, so
                        // the true angle turns 56 units the other way.
                        int i5 = ((i3 >> 2) << 11) / 180;
                        int trueAngle = GameState.aimAngle - i5;
                        GameState.battleResult = GameState.simulateStep(GameState.clubType(GameState.club), GameState.club, pwr, GameState.currentPos, trueAngle, true, GameState.spinEnabled, false, true, true, false, 6553);
                        // On the green a ball that runs past the hole is retried with less power
                        if (GameState.isOnGreen(GameState.startPos2) && GameState.battleResult == 3 && (newHitPower = GameState.shotPower - (15 << 16)) > 0) {
                            // Each retry simulates with 15.0 and then 25.0 less power and passes
                            // false where the first run passed true; if the lighter run also
                            // overshoots, the launch speed is raised by 40 instead and
                            // overshootLevel becomes 1, or 2 when both retries overshoot.
                            int retryPwr = GameState.powerToSpeed(newHitPower * GameState.getLaneColumnValue(GameState.club) / 100);
                            if ((GameState.battleResult = GameState.simulateStep(GameState.clubType(GameState.club), GameState.club, retryPwr, GameState.currentPos, trueAngle, true, GameState.spinEnabled, false, true, false, false, 6553)) == 3) {
                                if ((newHitPower = GameState.shotPower - (25 << 16)) > 0) {
                                    retryPwr = GameState.powerToSpeed(newHitPower * GameState.getLaneColumnValue(GameState.club) / 100);
                                    if ((GameState.battleResult = GameState.simulateStep(GameState.clubType(GameState.club), GameState.club, retryPwr, GameState.currentPos, trueAngle, true, GameState.spinEnabled, false, true, false, false, 6553)) == 3) {
                                        GameState.overshootLevel = 2;
                                    }
                                }
                                pwr = GameState.powerToSpeed(GameState.shotPower * GameState.getLaneColumnValue(GameState.club) / 100) + 40;
                                if (GameState.overshootLevel == 0) {
                                    GameState.overshootLevel = 1;
                                }
                            }
                            // The shot is always run once more with the true flag, at the original
                            // speed when the first retry did not overshoot or at that speed plus
                            // 40 when it did.
                            GameState.battleResult = GameState.simulateStep(GameState.clubType(GameState.club), GameState.club, pwr, GameState.currentPos, trueAngle, true, GameState.spinEnabled, false, true, true, false, 6553);
                        }
                    }
                    // Spin and boost start at zero for the flight; they can be set while the ball
                    // is in the air.
                    GameState.spinTop = 0;
                    GameState.spinSide = 0;
                    GameState.boostActive = false;
                    // The flight camera is placed on the line from startPos2 to the hole: it looks
                    // at a point 2000.0 (131072000) beyond altPos from an eye 20.0 (1310720) back
                    // from it and 20.0 above the ground under the ball.
                    int angle = GameState.atan2(GameState.altPos[0] - GameState.startPos2[0], GameState.altPos[1] - GameState.startPos2[1]);
                    int sinAngle = GameState.sin(angle);
                    int cosAngle = GameState.cos(angle);
                    int f1H = GameState.heightAt(GameState.currentPos[0], GameState.currentPos[1]);
                    GameState.cameraLook[0] = GameState.altPos[0] + (int) (131072000L * cosAngle >> 12);
                    GameState.cameraLook[1] = GameState.altPos[1] - (int) (131072000L * sinAngle >> 12);
                    GameState.cameraLook[2] = f1H;
                    GameState.cameraEye[0] = GameState.altPos[0] - (int) (1310720L * cosAngle >> 12);
                    GameState.cameraEye[1] = GameState.altPos[1] + (int) (1310720L * sinAngle >> 12);
                    GameState.cameraEye[2] = f1H + 1310720;
                    GameState.lookAt(GameState.cameraMatrix, GameState.cameraEye, GameState.cameraLook);
                    GameState.setSubState(5);
                    // Outside view 2 and off the green the shot shows a rating message, 138 plus
                    // shotQuality; a quality 4 shot with the bonus still available outside game
                    // mode 0 instead shows 419, unlocks achievement 25 once and saves the state at
                    // once.
                    if (GameState.viewMode != 2 && !GameState.isOnGreen(GameState.currentPos)) {
                        playClubAnimation();
                        GameLogic.resetView(true);
                        GameState.centerCamera(GameState.currentPos);
                        Renderer.showMessage(GameState.fontText, 0);
                        if (GameState.shotQuality == 4 && GameState.bonusAvailable && GameState.gameMode != 0) {
                            GameState.showMessage(GameState.describeCode(419), 120, 160, 3, 7, 102, 20);
                            if (GameState.achievements[25] == 0) {
                                GameState.achievements[25] = 1;
                                GameState.achievementDirty = true;
                            }
                            GameState.bonusAvailable = false;
                            GameRenderer.persistState(true);
                        } else {
                            GameState.showMessage(GameState.describeCode(138 + GameState.shotQuality), 120, 160, 3, 7, 102, 20);
                        }
                    } else {
                        GameState.playCue(9, 1);
                    }
                }
                break;
            case 30:
                if (GameState.bonusAwarded) {
                    GameState.bonusAwarded = false;
                }
                GameState.updateAnimation();
                break;
            case 11:
                // Counts down, or ends at once on jump or skipToResults; when below 0 it moves on
                // to step 41 and clears skipToResults.
                GameState.stateTimer--;
                if (GameState.jumpHeld || GameState.skipToResults) {
                    GameState.stateTimer = -1;
                }
                if (GameState.stateTimer < 0) {
                    GameState.stateTimer = -1;
                    GameState.setSubState(41);
                    GameState.skipToResults = false;
                }
                break;
            case 13:
                // Waits until endHole has set swingPhase to 4, then counts one more stroke in
                // maxLevel and attackTurns and plays the matching cue before moving on to step 19.
                if (GameState.swingPhase == 4) {
                    GameState.maxLevel++;
                    GameState.attackTurns++;
                    if (GameState.isOnGreen(GameState.startPos2)) {
                        GameState.playCue(7, -1);
                    } else {
                        playClubAnimation();
                    }
                    GameState.setSubState(19);
                }
                break;
            case 41:
                GameState.updateGame();
                break;
            case 48:
                GameState.handleInput();
                break;
            case 14:
                GameState.loadNextStep();
                break;
            case 16:
                try {
                    // Spreads loading over three ticks counted by idleTicks: first the flags are
                    // cleared and assets loaded, then a garbage collection, then the second asset
                    // set and screen 13. Any exception also goes to screen 13 so loading cannot
                    // hang here.
                    if (GameState.idleTicks == 0) {
                        for (int i4 = 0; i4 < 2; i4++) {
                            // Masking with 0xfffffff clears the top four bits of both units' scene
                            // states.
                            GameState.sceneStates[i4] &= 0xfffffff;
                        }

                        GameState.loadAssets();
                    }
                    if (GameState.idleTicks == 1) {
                        System.gc();
                    }
                    if (GameState.idleTicks == 2) {
                        GameState.loadAssets2();
                        GameLogic.setScreen(13, true);
                    }
                } catch (Exception e) {
                    GameLogic.setScreen(13, true);
                }
                break;
            case 56:
                // Builds the message once the swing animation ends or the map is open, and only
                // while dialogState is 0; text 186 with two blank lines goes above text 187, and
                // the options are given Integer.MAX_VALUE and 5.
                if (GameState.isSwingDone() || (GameState.viewMode) == 1) {
                    if (GameState.dialogState == 0) {
                        GameState.clearMenuState();
                        int textId = 186;
                        String helpText = new StringBuffer().append(GameState.describeCode(textId)).append("\n\n").toString();
                        textId = 187;
                        GameState.setLabel(helpText, GameState.describeCode(textId), 0, 65661, 3, false, 0);
                        textId = Integer.MAX_VALUE;
                        GameState.setOptions(textId, 5);
                    }
                } else {
                    GameState.updateAnimations();
                }
                break;
            case 52:
                // Scoring runs once per hole: it is entered with stateTimer below 0 and leaves it
                // at 30, after which only the countdown and exit below run.
                if (GameState.stateTimer < 0) {
                    if (GameState.isHuman(GameState.selectedUnit)) {
                        GameState.scoreDelta = 0;
                    }
                    // diff is maxLevel minus getBlockAt for this level and round, so 0 matches
                    // that value and negatives are under it.
                    int diff = GameState.maxLevel - GameState.getBlockAt(GameState.currentLevel, GameState.currentRound);
                    String str = "";
                    int textId = 0;
                    int fontSize = 7;
                    int color = 105;
                    int bonus = 0;

                    GameState.scoreText = null;
                    // A hole finished with maxLevel 1 is handled before diff: bonus 1000, text
                    // 117, all three streaks reset and the per-level achievement 19 plus
                    // currentLevel set once outside game mode 0.
                    if (GameState.maxLevel == 1) {
                        textId = 117;
                        fontSize = 3;
                        color = 104;
                        startFireworks();
                        GameState.pressKey(-1);
                        GameState.playCue(17, 1);
                        if (GameState.isHuman(GameState.selectedUnit)) {
                            bonus = 1000;
                            GameState.parStreak = 0;
                            GameState.birdieStreak = 0;
                            GameState.eagleStreak = 0;
                            if (GameState.achievements[19 + GameState.currentLevel] == 0 && GameState.gameMode != 0) {
                                GameState.achievements[19 + GameState.currentLevel] = 1;
                                GameState.achievementDirty = true;
                            }
                        }
                    } else {
                        switch (diff) {
                            case -3:
                                // On a bonus hole any diff from -3 to 0 pays 700 with text 130 (or
                                // 360 when achievement 7 is first unlocked) and leaves all three
                                // streaks unchanged.
                                if (GameState.bonusHole) {
                                    textId = 130;
                                    GameState.enqueueKey(-1);
                                    GameState.playCue(17, 1);
                                    if (GameState.isHuman(GameState.selectedUnit)) {
                                        bonus = 700;
                                        if (GameState.achievements[7] == 0 && GameState.gameMode != 0) {
                                            GameState.achievements[7] = 1;
                                            textId = 360;
                                            GameState.achievementDirty = true;
                                        }
                                    }
                                    break;
                                }
                                // Diff -3 pays 800 and resets every streak rather than counting
                                // toward one.
                                fontSize = 3;
                                color = 104;
                                textId = 118;
                                GameState.enqueueKey(-1);
                                GameState.playCue(17, 1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = 800;
                                    GameState.parStreak = 0;
                                    GameState.birdieStreak = 0;
                                    GameState.eagleStreak = 0;
                                }
                                break;
                            case -2:
                                if (GameState.bonusHole) {
                                    textId = 130;
                                    GameState.enqueueKey(-1);
                                    GameState.playCue(17, 1);
                                    if (GameState.isHuman(GameState.selectedUnit)) {
                                        bonus = 700;
                                        if (GameState.achievements[7] == 0 && GameState.gameMode != 0) {
                                            GameState.achievements[7] = 1;
                                            textId = 360;
                                            GameState.achievementDirty = true;
                                        }
                                    }
                                    break;
                                }
                                // Diff -2 pays 600 and extends eagleStreak; the first one outside
                                // game mode 0 unlocks achievement 16 and shows text 354.
                                fontSize = 0;
                                color = 106;
                                textId = 119;
                                GameState.enqueueKey(-1);
                                GameState.playCue(17, 1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = 600;
                                    GameState.eagleStreak++;
                                    GameState.parStreak = 0;
                                    GameState.birdieStreak = 0;
                                    if (GameState.achievements[16] == 0 && GameState.gameMode != 0) {
                                        GameState.achievements[16] = 1;
                                        textId = 354;
                                        GameState.achievementDirty = true;
                                    }
                                }
                                break;
                            case -1:
                                if (GameState.bonusHole) {
                                    textId = 130;
                                    GameState.enqueueKey(-1);
                                    GameState.playCue(17, 1);
                                    if (GameState.isHuman(GameState.selectedUnit)) {
                                        bonus = 700;
                                        if (GameState.achievements[7] == 0 && GameState.gameMode != 0) {
                                            GameState.achievements[7] = 1;
                                            textId = 360;
                                            GameState.achievementDirty = true;
                                        }
                                    }
                                    break;
                                }
                                // Diff -1 pays 400 and extends birdieStreak; the first one unlocks
                                // achievement 13 with text 355.
                                fontSize = 0;
                                color = 106;
                                textId = 120;
                                GameState.enqueueKey(-1);
                                GameState.playCue(16, 1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = 400;
                                    GameState.birdieStreak++;
                                    GameState.parStreak = 0;
                                    GameState.eagleStreak = 0;
                                    if (GameState.achievements[13] == 0 && GameState.gameMode != 0) {
                                        GameState.achievements[13] = 1;
                                        textId = 355;
                                        GameState.achievementDirty = true;
                                    }
                                }
                                break;
                            case 0:
                                if (GameState.bonusHole) {
                                    textId = 130;
                                    GameState.enqueueKey(-1);
                                    GameState.playCue(17, 1);
                                    if (GameState.isHuman(GameState.selectedUnit)) {
                                        bonus = 700;
                                        if (GameState.achievements[7] == 0 && GameState.gameMode != 0) {
                                            GameState.achievements[7] = 1;
                                            textId = 360;
                                            GameState.achievementDirty = true;
                                        }
                                    }
                                    break;
                                }
                                // Diff 0 pays 200 and extends parStreak; the first one unlocks
                                // achievement 6 with text 356.
                                textId = 121;
                                GameState.enqueueKey(-1);
                                GameState.playCue(10, 1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = 200;
                                    GameState.parStreak++;
                                    GameState.birdieStreak = 0;
                                    GameState.eagleStreak = 0;
                                    if (GameState.achievements[6] == 0 && GameState.gameMode != 0) {
                                        GameState.achievements[6] = 1;
                                        textId = 356;
                                        GameState.achievementDirty = true;
                                    }
                                }
                                break;
                            case 1:
                                // Diffs 1 to 3 cost 100 points per stroke and reset every streak.
                                textId = 122;
                                GameState.enqueueKey(-1);
                                GameState.playCue(11, 1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = -100;
                                    GameState.parStreak = 0;
                                    GameState.birdieStreak = 0;
                                    GameState.eagleStreak = 0;
                                }
                                break;
                            case 2:
                                textId = 123;
                                GameState.enqueueKey(-1);
                                GameState.playCue(11, 1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = -200;
                                    GameState.parStreak = 0;
                                    GameState.birdieStreak = 0;
                                    GameState.eagleStreak = 0;
                                }
                                break;
                            case 3:
                                textId = 124;
                                GameState.enqueueKey(-1);
                                GameState.playCue(11, 1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = -300;
                                    GameState.parStreak = 0;
                                    GameState.birdieStreak = 0;
                                    GameState.eagleStreak = 0;
                                }
                                break;
                            default:
                                // Larger diffs build the text from the number: diff 5 shows "5"
                                // followed by text 125 and costs 500; a diff under -3 shows its
                                // size with text 126 and pays 600.
                                if (diff > 0) {
                                    str = new StringBuffer().append(diff).append(GameState.describeCode(125)).toString();
                                    GameState.playCue(11, 1);
                                    GameState.enqueueKey(-1);
                                    if (GameState.isHuman(GameState.selectedUnit)) {
                                        bonus = -(diff * 100);
                                        GameState.parStreak = 0;
                                        GameState.birdieStreak = 0;
                                        GameState.eagleStreak = 0;
                                    }
                                    break;
                                }
                                str = new StringBuffer().append(0 - diff).append(GameState.describeCode(126)).toString();
                                GameState.playCue(10, 1);
                                GameState.enqueueKey(-1);
                                if (GameState.isHuman(GameState.selectedUnit)) {
                                    bonus = 600;
                                    GameState.parStreak = 0;
                                    GameState.birdieStreak = 0;
                                    GameState.eagleStreak = 0;
                                }
                                break;
                        }
                    }
                    // A human finishing off the green goes back to the aim view through
                    // endHole(true) and subState 11, with cue 10 for a diff of 0 or less and 11
                    // otherwise.
                    if (GameState.isHuman(GameState.selectedUnit) && !GameState.isOnGreen(GameState.startPos2)) {
                        endHole(true);
                        GameState.subState = 11;
                        if (diff <= 0) {
                            GameState.playCue(10, 1);
                        } else {
                            GameState.playCue(11, 1);
                        }
                    }
                    // Streak bonuses for consecutive pars, birdies and eagles
                    if ((GameState.roundLength) > 1 && (GameState.birdieStreak > 2 || GameState.parStreak > 2 || GameState.eagleStreak > 2)) {
                        if ((GameState.parStreak) == 3) {
                            bonus += 400;
                        } else if ((GameState.parStreak) == 5) {
                            bonus += 600;
                        } else if ((GameState.parStreak) == 7) {
                            bonus += 800;
                        } else if ((GameState.parStreak) == 9) {
                            bonus += 1100;
                        } else if ((GameState.parStreak) == 11) {
                            bonus += 1500;
                        } else if ((GameState.parStreak) == 18) {
                            bonus += 5000;
                        }
                        if ((GameState.birdieStreak) == 3) {
                            bonus += 800;
                        } else if ((GameState.birdieStreak) == 5) {
                            bonus += 1200;
                        } else if ((GameState.birdieStreak) == 7) {
                            bonus += 1600;
                        } else if ((GameState.birdieStreak) == 9) {
                            bonus += 2000;
                        } else if ((GameState.birdieStreak) == 11) {
                            bonus += 2400;
                        } else if ((GameState.birdieStreak) == 18) {
                            bonus += 10000;
                        }
                        if ((GameState.eagleStreak) == 3) {
                            bonus += 1000;
                        } else if ((GameState.eagleStreak) == 5) {
                            bonus += 1500;
                        } else if ((GameState.eagleStreak) == 7) {
                            bonus += 2000;
                        } else if ((GameState.eagleStreak) == 9) {
                            bonus += 2500;
                        } else if ((GameState.eagleStreak) == 11) {
                            bonus += 3000;
                        } else if ((GameState.eagleStreak) == 18) {
                            bonus += 12500;
                        }
                    }
                    // Only a human unit banks the bonus in scoreDelta, clears bonusHole and
                    // unlocks achievement 4.
                    if (GameState.isHuman(GameState.selectedUnit)) {
                        if (GameState.bonusHole) {
                            GameState.bonusHole = false;
                        }
                        if (GameState.achievements[4] == 0) {
                            GameState.achievements[4] = 1;
                            GameState.achievementDirty = true;
                        }
                        GameState.scoreDelta = bonus;
                    }
                    // A named result replaces str with its text; the default branch keeps the
                    // number text because it leaves textId at 0.
                    if (textId != 0) {
                        str = GameState.describeCode(textId);
                    }
                    // diff + 4 picks the message style; diffs -3 to 3 give 1 to 7.
                    Renderer.showMessage(GameState.fontText, diff + 4);
                    GameState.showMessage(str, 120, 125, 3, fontSize, color, 20);

                    GameState.stateTimer = 30;
                    GameRenderer.persistState(true);
                }
                if (GameState.stateTimer > 0) {
                    GameState.stateTimer--;
                }
                // Ten ticks after the message (stateTimer 20), a human score of 0 or under, other
                // than a maxLevel of 1, queues key -1 once more.
                if (GameState.isHuman(GameState.selectedUnit) && GameState.maxLevel - GameState.getBlockAt(GameState.currentLevel, GameState.currentRound) <= 0 && GameState.stateTimer == 20 && GameState.maxLevel != 1) {
                    GameState.enqueueKey(-1);
                }
                if (!GameState.isSwingDone()) {
                    GameState.updateAnimations();
                } else {
                    // Leaves scoring for step 19 only when the swing animation is done and the
                    // countdown has reached 0, clearing the score text.
                    boolean flag1 = false;
                    if (GameState.stateTimer <= 0) {
                        flag1 = true;
                    }
                    if (flag1) {
                        GameState.setSubState(19);
                        GameState.scoreText = null;
                    }
                }
                break;
            default:
                break;
        }
        switch (GameState.viewMode) {
            case 0:
                Renderer.update();
                break;

            case 1:
                // A dirty aim takes its distance again from the ball to the aim point and drops
                // any pending zoom.
                if (GameState.aimDirty) {
                    GameState.aimDistance = GameState.aimDistanceBetween(GameState.currentPos, GameState.cameraPos);
                    GameState.aimZoom = 0;
                }
                GameLogic.handleInput();
                // The map view zooms by aimZoom, already in 16.16, limited to 1..the best club's
                // range.
                GameState.aimDistance += GameState.aimZoom;
                // Keeps the aim distance between 1.0 and the lane row value for getMinColumn,
                // shifted into 16.16.
                if (GameState.aimDistance < 65536) {
                    GameState.aimDistance = 65536;
                }
                int maxAim = GameState.getLaneRowValue(GameState.getMinColumn()) << 16;
                if (GameState.aimDistance > maxAim) {
                    GameState.aimDistance = maxAim;
                }
                GameState.aimKeysHeld = GameState.aimTurn != 0 || GameState.aimZoom != 0;
                if (GameState.aimKeysHeld) {
                    // While turning or zooming, HitRect picks the slot for the whole-unit distance
                    // and updates the angle.
                    HitRect.chooseSlot((GameState.aimDistance >> 16));
                    HitRect.updateAngle();
                }
                if (GameState.aimKeysHeld || GameState.aimDirty) {
                    int lastAngle = GameState.aimAngle;
                    int lastBall0 = GameState.cameraPos[0];
                    int lastBall1 = GameState.cameraPos[1];
                    // Rebuilds the aim point from angle and distance; the 32767 added to dist is
                    // just under 0.5, and the y offset is subtracted while the x offset is added.
                    int dist = GameState.aimDistance + 32767;
                    long l2b_0 = (((long) GameState.cos(lastAngle) * (long) dist) >> 11);
                    long l2b_1 = (((long) GameState.sin(lastAngle) * (long) dist) >> 11);
                    GameState.cameraPos[0] = GameState.currentPos[0] + (int) l2b_0;
                    GameState.cameraPos[1] = GameState.currentPos[1] - (int) l2b_1;
                    // If the new aim point is blocked and its turn from baseAngle, worked out as
                    // in the map's fire handler, reaches ±120, the move is undone: position and
                    // angle go back and the distance is taken from startPos2.
                    if (GameState.isAimBlocked()) {
                        int maxAngle = (GameState.isOnGreen(GameState.startPos2) ? 832 : 1500) * 120 / 480;
                        int diff = GameState.baseAngle - GameState.aimAngle;
                        if (diff < -maxAngle) {
                            diff = (diff + 4096) % 4096;
                        } else if (diff > maxAngle) {
                            diff = (diff - 4096) % 4096;
                        }
                        diff = diff * 480 / 1500;
                        if (diff >= 120 || diff <= -120) {
                            GameState.cameraPos[0] = lastBall0;
                            GameState.cameraPos[1] = lastBall1;
                            GameState.aimAngle = lastAngle;
                            GameState.aimDistance = GameState.aimDistanceBetween(GameState.startPos2, GameState.cameraPos);
                        }
                    }
                    // Bit 1 of flagMask marks that the aim point moved this tick.
                    GameState.flagMask |= 0x02;
                }
                GameState.aimDirty = false;
                if (GameState.state == 0) {
                    if (GameState.cameraPanning) {
                        // Panning slides cameraTarget until the aim point sits 87 by 116 whole
                        // units inside it, moving 15 units per tick along the offset and snapping
                        // y once it is within 1.0; both axes are kept inside the map, 16 units per
                        // tile, less 174 and 232.
                        int l2CheckX = GameState.cameraTarget[0] + (87 << 16);
                        int l2CheckY = GameState.cameraTarget[1] + (116 << 16);
                        long l2dx = (GameState.cameraPos[0] - l2CheckX) >> 16;
                        long l2dy = (GameState.cameraPos[1] - l2CheckY) >> 16;
                        int dist = (int) GameState.sqrtFixed(l2dx * l2dx + l2dy * l2dy);
                        if (dist > 15) {
                            int moveX = (GameState.cameraPos[0] - l2CheckX) * 15 / dist;
                            int moveY = (GameState.cameraPos[1] - l2CheckY) * 15 / dist;
                            int diff = GameState.cameraPos[1] - GameState.cameraTarget[1] - (116 << 16);
                            if (diff < 65536 && diff > -65536) {
                                moveY = diff;
                            }
                            GameState.cameraTarget[0] += moveX;
                            GameState.cameraTarget[1] += moveY;
                            boolean m1 = false;
                            boolean m2 = false;
                            if (GameState.cameraTarget[0] < 0) {
                                GameState.cameraTarget[0] = 0;
                                m1 = true;
                            }
                            int maxBound = ((16 * GameState.mapWidth) - 174) << 16;
                            if (GameState.cameraTarget[0] > maxBound) {
                                GameState.cameraTarget[0] = maxBound;
                                m1 = true;
                            }
                            if (GameState.cameraTarget[1] < 0) {
                                GameState.cameraTarget[1] = 0;
                                m2 = true;
                            }
                            maxBound = ((16 * GameState.mapHeight) - 232) << 16;
                            if (GameState.cameraTarget[1] > maxBound) {
                                GameState.cameraTarget[1] = maxBound;
                                m2 = true;
                            }
                            // Panning also stops when both axes hit the map edge, or one does
                            // while the other is not moving, since the target can then never be
                            // reached.
                            if ((m1 && m2) || (m1 && moveY == 0) || (m2 && moveX == 0)) {
                                GameState.cameraPanning = false;
                            }
                        } else {
                            GameState.cameraPanning = false;
                        }
                    } else {
                        // When not panning, the map simply centres on the aim point.
                        GameState.centerCamera(GameState.cameraPos);
                    }
                }
                GameState.aimFrames++;
                if (GameState.state == 0) {
                    GameLogic.updateRotation();
                }
                break;

            case 2:
                GameState.aimFrames++;
                GameState.aimChanged = false;
                // Key 5 stops the turn.
                if (GameState.isKeyDown(5)) {
                    GameState.aimTurn = 0;
                }
                // A dirty aim takes its angle and distance from the ball to cameraPos.
                if (GameState.aimDirty) {
                    GameState.aimAngle = GameState.atan2(GameState.cameraPos[0] - GameState.currentPos[0], GameState.cameraPos[1] - GameState.currentPos[1]);
                    GameState.aimTurn = 0;
                    GameState.aimDistance = GameState.aimDistanceBetween(GameState.currentPos, GameState.cameraPos);
                    GameState.aimZoom = 0;
                }
                GameLogic.handleInput();
                // In the aim screen aimZoom is added unscaled, as in the map view.
                GameState.aimDistance += GameState.aimZoom;
                if (GameState.aimDistance < 65536) {
                    GameState.aimDistance = 65536;
                }
                maxAim = GameState.getLaneRowValue(GameState.getMinColumn()) << 16;
                if (GameState.aimDistance > maxAim) {
                    GameState.aimDistance = maxAim;
                }
                // The aim point moves only when turning or zooming, without the 32767 rounding
                // used in view 1, and the result of isAimBlocked is not acted on here.
                boolean moveBall = (GameState.aimTurn != 0 || GameState.aimZoom != 0) ? true : false;
                if (GameState.aimZoom != 0) {
                    HitRect.chooseSlot((GameState.aimDistance >> 16));
                }
                if (moveBall) {
                    int lastAngle = GameState.aimAngle;
                    long l2c_0 = (((long) GameState.cos(lastAngle) * (long) GameState.aimDistance) >> 11);
                    long l2c_1 = (((long) GameState.sin(lastAngle) * (long) GameState.aimDistance) >> 11);
                    GameState.cameraPos[0] = GameState.currentPos[0] + (int) l2c_0;
                    GameState.cameraPos[1] = GameState.currentPos[1] - (int) l2c_1;
                    GameState.isAimBlocked();
                }
                GameState.aimDirty = false;
                GameState.bossSprite.startAnimation();
                break;

            default:
                break;
        }
        GameState.updateBlink();
    }

    /**
     * Draws the frame for the current view after updateFrame. State 16 only shows a loading
     * backdrop with text 70 and "...". Overlay, options, the state 56 message, the dialog and the
     * debug menu follow the view, in that order.
     */
    static void render(Graphics canvas) {
        if (GameState.state == 16) {
            MenuScreen.drawBackdrop(canvas);
            String s = new StringBuffer().append(GameState.describeCode(70)).append("...").toString();
            GameState.fontText.setColor(0);
            GameState.fontText.drawText(canvas, s, 120, 301, 33);
            return;
        }
        switch (GameState.viewMode) {
            case 0:
                Graphics g1 = canvas;
                // The full scene is rendered only until viewReady is set; any exception from it is
                // swallowed so the frame still draws.
                if (!GameState.viewReady) {
                    try {
                        SceneRenderer.renderFrame();
                    } catch (Exception exception) {
                    }
                }
                if (!GameState.backgroundReady) {
                    GameState.setClipRect(GameState.backGraphics, 0, 0, 240, 320);
                    GameState.backgroundReady = true;
                }
                GameState.setClipRect(g1, 0, 0, 240, 320);
                // The background is clipped to rows 41..185 when the HUD is already on screen,
                // otherwise to rows 0..185, so the HUD area is not painted over.
                if (GameState.needsRender) {
                    if (GameState.hudDrawn) {
                        GameState.setClipRect(g1, 0, 41, 240, 145);
                    } else {
                        GameState.setClipRect(g1, 0, 0, 240, 186);
                    }
                    Renderer.drawBackground(g1);
                }
                GameState.setClipRect(g1, 0, 0, 240, 320);
                if (GameState.needsRedrawList || GameState.state == 2 || GameState.state == 18) {
                    SceneRenderer.drawSky();
                }
                if (GameState.needsRender) {
                    GameState.drawObjects(g1, 0);
                }
                if (GameState.needsRender && GameState.isHuman(GameState.selectedUnit) && GameState.subState != 11) {
                    int yp = 120;
                    // With the hole off screen, its direction is turned into the aim frame and
                    // atan2 gives its angle, wrapped into -2048..2048; the marker then moves
                    // 240/750 pixels per angle unit. Example: angle 375 gives 120 - 375 * 240 /
                    // 750 = 0, which the clamp raises to 48.
                    if (GameState.holeScreenX < 0 || GameState.holeScreenX >= 240) {
                        long ax = GameState.cos(GameState.aimAngle);
                        long ay = GameState.sin(GameState.aimAngle);
                        long bx2 = GameState.altPos[0] - GameState.startPos2[0];
                        long by2 = -(GameState.altPos[1] - GameState.startPos2[1]);
                        long bxr = ((bx2 * ax) + (by2 * ay)) >> 12;
                        long byr = -(((by2 * ax) - (bx2 * ay)) >> 12);
                        int aim = GameState.atan2((int) bxr, (int) byr) & 0xfff;
                        if (aim > 2048) {
                            aim = aim - 4096;
                        }
                        if (aim < -2048) {
                            aim = aim + 4096;
                        }
                        yp -= ((aim * 480 / 2) / 750);
                    } else {
                        yp = GameState.holeScreenX;
                    }
                    // The marker stays between x 48 and 192 whatever the hole's direction, with
                    // the distance to the hole written above it.
                    if (yp > 192) {
                        yp = 192;
                    } else if (yp < 48) {
                        yp = 48;
                    }
                    GameState.markerX = yp;
                    GameState.sprites[8].drawFrame(g1, 38, GameState.markerX, 78, 0, 0, 0);
                    GameState.mainBank.setColor(0);
                    String s0 = GameState.formatCount(GameState.pointDistanceInt(GameState.startPos2, GameState.altPos));
                    GameState.mainBank.drawText(g1, s0, GameState.markerX, 55, 17);
                }
                // The swing icons show in states 0, 13 and 2, and in state 19 unless the ball went
                // in (battleResult 3).
                if (GameState.state == 0 || GameState.state == 19 && GameState.battleResult != 3 || GameState.state == 13 || GameState.state == 2) {
                    if (GameState.subState == 0 && GameState.state == 0 && GameState.viewReady) {
                        if (GameState.gaugeTimer > 0) {
                            Renderer.drawIcon(g1);
                        }
                    }

                    drawIcon(g1, 40, 40 + 80, 320 - 32);
                    drawIcon(g1, 24, 40 + 80, 320 - 34);
                }

                // Clears bit 0 of the actor's flags before it is drawn at the bottom of the
                // screen.
                GameState.actorFlags[0] &= 0xfffffffe;
                GameState.drawActor(0, g1, 40 + 80, 320 - 34);
                if (GameState.needsRender && GameState.isHuman(GameState.selectedUnit) && GameState.subState != 11) {

                    GameState.updateSlide();
                    drawMinimap(g1, GameState.slideX, 155);
                }
                GameState.setClipRect(g1, 0, 0, 240, 320);
                drawHeader(g1);

                if (GameState.needsRender) {
                    // Rounds angleBase to the nearest eighth of 360: 90 gives (900 + 225) / 450 =
                    // 2, and 350 gives 8, which the mask turns back to 0.
                    int i4 = (GameState.angleBase * 10 + 225) / 450 & 0x07; // 0 ~ 7

                    Graphics g2 = g1;
                    // In state 0 for a human, the top-right 75 by 41 box is cleared and shows
                    // either text 163, when cameraOffset is 0, or the wind sprite for the sector
                    // with the offset and text 162.
                    if (!(!GameState.isHuman(GameState.selectedUnit) || GameState.state != 0)) {
                        GameState.setClipRect(g2, 240 - 75, 0, 75, 41);

                        g2.setColor(GameState.backgroundColors[GameState.currentLevel]);
                        g2.fillRect(240 - 75, 0, 75, 41);

                        GameState.setClipRect(g2, 0, 0, 240, 320);

                        int yp = 55 - (GameState.fontText.getHeight() + GameState.fontText.getSpacing());
                        if (GameState.cameraOffset == 0) {
                            String s0 = GameState.describeCode(163);
                            GameState.mainBank.setColor(0);
                            GameState.mainBank.drawText(g2, s0, 177, 55 - GameState.mainBank.getHeight(), 0);
                        } else {
                            if (GameState.windSprite.getFrame() != GameState.soundIds[i4]) {
                                GameState.windSprite.setFrame(GameState.soundIds[i4]);
                            }
                            yp -= 12;

                            GameState.windSprite.setRange(240 - 50, yp);
                            GameState.windSprite.applyFlags();

                            String s1 = new StringBuffer().append(GameState.cameraOffset).append(" ").append(GameState.describeCode(162)).toString();
                            GameState.mainBank.setColor(0);

                            GameState.mainBank.drawText(g2, s1, 240 - 50, 55 - GameState.mainBank.getHeight(), 24);
                        }
                    }

                }

                if (GameState.state == 0 || GameState.state == 2) {
                    HitRect.renderShake(g1);
                }
                GameState.drawSelection(g1, 40 - 20, 320 - 38, false);
                // The HUD body is drawn only when hudDrawn is false, clipped to the 165 by 41
                // top-left area; drawHud below runs every frame.
                if (!GameState.hudDrawn) {
                    GameState.setClipRect(g1, 0, 0, 165, 41);
                    GameLogic.drawHud(g1);
                    GameState.hudDrawn = true;
                }
                GameState.drawHud(g1, 0, 0);
                GameState.drawPopup(g1);
                // Cleared here, but updateFrame sets both flags again on its next tick.
                GameState.needsRender = false;
                GameState.needsRedrawList = false;
                break;

            case 1:
                drawCourse(canvas);
                break;

            case 2:
                GameLogic.render(canvas);
                break;

            default:
                break;
        }
        if (GameState.state != 48) {
            SceneRenderer.paintOverlay(canvas);
            GameState.drawOptions(canvas);
        }
        if (GameState.state == 56) {
            Graphics g1 = canvas;
            MenuScreen.paintLabel(g1);
            if (GameState.dialogState == 2) {
                int nTimer = GameState.getFrameCounter();
                // Text 169 blinks: shown for 10 frames, hidden for 10.
                if (nTimer % 20 < 10) {
                    GameState.fontText.setColor(0);

                    GameState.fontText.drawText(g1, GameState.describeCode(169), 120, GameState.dialogY + 125 - 5, 33);
                }
            }
        }
        Renderer.drawDialog(canvas);
        // Debug menu: labels, outlines of every enabled button and four 35-pixel boxes along the
        // bottom, then the input that picks a result.
        if (GameState.debugMenu) {
            canvas.setColor(0xffffff);
            canvas.drawString("1 - Disable menu", 10, 45, 0);
            canvas.drawString("2 - Hole In One", 10, 60, 0);
            canvas.drawString("3 - Eagle", 10, 75, 0);
            canvas.drawString("4 - Birdie", 10, 90, 0);
            canvas.drawString("5 - Par", 10, 105, 0);
            canvas.drawString("6 - Bogey", 10, 120, 0);
            canvas.drawString("7 - Double bogey", 10, 135, 0);
            canvas.drawString("8 - Thiple bogey", 10, 150, 0);

            canvas.setColor(0xff0000);
            GameState.resetClip(0, 0, 240, 320);
            for (int index = GameState.buttons.size() - 1; index >= 0; --index) {
                HitRect rect = (HitRect) GameState.buttons.elementAt(index);
                if (rect.enabled) {
                    canvas.drawRect(rect.x, rect.y, rect.width, rect.height);
                }
            }

            for (int i = 0; i < 4; ++i) {
                canvas.drawRect(i * 35, 285, 35, 35);
            }
            canvas.setColor(16777215);
            // -4 means no pick. Audio widgets 201, 202 and 203 give -3, -2 and -1; a tap between y
            // 285 and 320 gives the box 0 to 3 from touchX / 35, and taps further right give
            // nothing.
            int result = -4;
            if (GameState.actionPressed) {
                if (GameState.audio != null) {
                    switch (GameState.audio.type) {
                        case 201:
                            GameState.actionPressed = false;
                            result = -3;
                            break;

                        case 202:
                            GameState.actionPressed = false;
                            result = -2;
                            break;

                        case 203:
                            GameState.actionPressed = false;
                            result = -1;
                            break;

                        default:
                            break;
                    }
                } else if (GameState.touchY > 285 && GameState.touchY < 320) {
                    switch ((GameState.touchX / 35)) {
                        case 0:
                            result = 0;
                            GameState.actionPressed = false;
                            break;

                        case 1:
                            result = 1;
                            GameState.actionPressed = false;
                            break;

                        case 2:
                            result = 2;
                            GameState.actionPressed = false;
                            break;

                        case 3:
                            result = 3;
                            GameState.actionPressed = false;
                            break;

                        default:
                            break;
                    }
                }
            }
            // A pick writes the result to dataBuffer[0] and 1 to dataBuffer[1], sets the top four
            // bits of both scene states, sets frameNo 4 and leaves the menu; -3 also sets maxLevel
            // to 1.
            if (result > -4) {
                GameState.frameNo = 4;

                GameState.moveIdx = 0;
                for (int i = 0; i < 2; i++) {
                    GameState.sceneStates[i] |= 0xf0000000;
                    if (i == 0) {
                        GameState.dataBuffer[i] = (byte) result;
                        if (result == -3) {
                            GameState.maxLevel = 1;
                        }
                    } else {
                        GameState.dataBuffer[i] = 1;
                    }
                }
                GameState.backgroundReady = false;
                GameState.debugMenu = false;
            }
        }
    }

    /**
     * Picks the swing cue by club number: up to 2 cue 0, up to 6 cue 3, 7 and 8 cue 5 on ground
     * type 1 or cue 6 elsewhere, and anything higher cue 8. Negative club numbers fall into the
     * first group.
     */
    static void playSwingSound(int power) {
        if (GameState.club <= 2) {
            GameState.playCue(0, 1);
            return;
        }
        if (GameState.club <= 6) {
            GameState.playCue(3, 1);
            return;
        }
        if (GameState.club <= 8) {
            if (GameState.groundTypeAt(GameState.startPos2) == 1) {
                GameState.playCue(5, 1);
            } else {
                GameState.playCue(6, 1);
            }
            // Clubs 7 and 8 set bonusAwarded the first time; the putter launch and state 30 clear
            // it again.
            if (!GameState.bonusAwarded) {
                GameState.bonusAwarded = true;
                return;
            }
        } else {
            GameState.playCue(8, 1);
        }
    }

    /**
     * Draws the top-down course. The screen is copied from a ring buffer of 12 by 16 tiles, each
     * 16 map units and 22 screen pixels, so the buffer is 264 by 352. Only the tiles uncovered by
     * a scroll are redrawn into it, then the aim arc, player markers, captions, minimap, flight
     * tracker and spin indicator are drawn on top.
     */
    private static void drawCourse(Graphics canvas) {
        if (GameState.state == 48) {
            GameState.centerCamera(GameState.screenPos);
        }
        int mapX = GameState.toPixels(GameState.cameraTarget[0]);
        int mapY = GameState.toPixels(GameState.cameraTarget[1]);
        int originX = GameState.projectX(mapX);
        int originY = GameState.projectY(mapY);
        // The hole's screen position relative to the camera target; bit 0 of flagMask is set only
        // while it lies inside the 240 by 320 screen.
        GameState.holeScreenX = 0 - GameState.toScreenX(GameState.cameraTarget[0] - GameState.altPos[0]);
        GameState.holeScreenY = 0 - GameState.toScreenY(GameState.cameraTarget[1] - GameState.altPos[1]);
        GameState.flagMask &= 0xfffffffe;
        if (GameState.holeScreenX >= 0 && GameState.holeScreenY >= 0 && GameState.holeScreenX < 240 && GameState.holeScreenY < 320) {
            GameState.flagMask |= 0x01;
        }
        int xb = GameState.toScreenX(GameState.currentPos[0]) - originX;
        int yb = GameState.toScreenY(GameState.currentPos[1]) - originY;
        int xm = GameState.toScreenX(GameState.cameraPos[0]) - originX;
        int ym = GameState.toScreenY(GameState.cameraPos[1]) - originY;
        int mb = GameState.tileAtPos(GameState.cameraPos);
        int mapW = GameState.mapWidth;
        int mapH = GameState.mapHeight;
        boolean redrawAll = GameState.sceneChanged;
        // Scroll the tile buffer and redraw only the uncovered tiles
        if (!redrawAll) {
            int deltaX;
            // Scrolling left by part of a tile still needs a whole new column, so the tile count
            // rounds up: -deltaX of 20 gives (20 + 15) >> 4 = 2. A jump of 12 or more columns
            // redraws everything.
            if ((deltaX = mapX - (GameState.tileX << 4)) < 0) {
                if ((deltaX = ((-deltaX + 15) >> 4)) >= 12) {
                    redrawAll = true;
                } else {
                    GameState.tileX -= deltaX;
                    // tileOffsetX is where the buffer's left column now sits in the ring; it wraps
                    // modulo 12.
                    if ((GameState.tileOffsetX -= deltaX) < 0) {
                        GameState.tileOffsetX += 12;
                    }
                    Renderer.drawTiles(GameState.tileX, GameState.tileY, deltaX, 16);
                }
            } else if (deltaX > 18) {
                if ((deltaX = (deltaX - 1) >> 4) >= 12) {
                    redrawAll = true;
                } else if ((GameState.tileX + 12) + deltaX > mapW) {
                    deltaX = mapW - 12 - GameState.tileX;
                    GameState.tileX += deltaX;
                    if ((GameState.tileOffsetX += deltaX) >= 12) {
                        GameState.tileOffsetX -= 12;
                    }
                    Renderer.drawTiles(GameState.tileX + 12 - deltaX, GameState.tileY, deltaX, 16);
                } else {
                    GameState.tileX += deltaX;
                    if ((GameState.tileOffsetX += deltaX) >= 12) {
                        GameState.tileOffsetX -= 12;
                    }
                    Renderer.drawTiles(GameState.tileX + 12 - deltaX, GameState.tileY, deltaX, 16);
                }
            }
        }
        if (!redrawAll) {
            int deltaY;
            // Same scheme vertically: 16 rows in the ring, 24 units of slack before scrolling
            // down, and the bottom edge held at mapH - 16.
            if ((deltaY = mapY - (GameState.tileY << 4)) < 0) {
                if ((deltaY = ((-deltaY + 15) >> 4)) >= 16) {
                    redrawAll = true;
                } else {
                    GameState.tileY -= deltaY;
                    if ((GameState.tileOffsetY -= deltaY) < 0) {
                        GameState.tileOffsetY += 16;
                    }
                    Renderer.drawTiles(GameState.tileX, GameState.tileY, 12, deltaY);
                }
            } else if (deltaY > 24) {
                if ((deltaY = (deltaY - 1) >> 4) >= 16) {
                    redrawAll = true;
                } else if ((GameState.tileY + 16) + deltaY > mapH) {
                    deltaY = mapH - 16 - GameState.tileY;
                    GameState.tileY += deltaY;
                    if ((GameState.tileOffsetY += deltaY) >= 16) {
                        GameState.tileOffsetY -= 16;
                    }
                    Renderer.drawTiles(GameState.tileX, GameState.tileY + 16 - deltaY, 12, deltaY);
                } else {
                    GameState.tileY += deltaY;
                    if ((GameState.tileOffsetY += deltaY) >= 16) {
                        GameState.tileOffsetY -= 16;
                    }
                    Renderer.drawTiles(GameState.tileX, GameState.tileY + 16 - deltaY, 12, deltaY);
                }
            }
        }
        if (redrawAll) {
            // A full redraw puts the buffer's top-left tile under the camera target; near the
            // right or bottom edge tileX and tileY are held at the last full buffer and the excess
            // becomes the ring offset, which scrollLocked sets back to 0.
            GameState.tileX = mapX >> 4;
            GameState.tileY = mapY >> 4;
            GameState.tileOffsetX = 0;
            GameState.tileOffsetY = 0;
            if (GameState.tileX > mapW - 12) {
                GameState.tileOffsetX = GameState.tileX - (mapW - 12);
                GameState.tileX = mapW - 12;
            }
            if (GameState.tileY > mapH - 16) {
                GameState.tileOffsetY = GameState.tileY - (mapH - 16);
                GameState.tileY = mapH - 16;
            }
            if (GameState.scrollLocked) {
                GameState.tileOffsetX = 0;
                GameState.tileOffsetY = 0;
            }
            // Above the map's top, only the rows that exist are drawn.
            if (GameState.tileY < 0) {
                Renderer.drawTiles(GameState.tileX, 0, 12, 16 + (GameState.tileY));
            } else {
                Renderer.drawTiles(GameState.tileX, GameState.tileY, 12, 16);
            }
        }
        GameState.sceneChanged = false;
        GameState.scrollOriginX = mapX;
        GameState.scrollOriginY = mapY;
        GameState.targetGraphics = canvas;
        int offsetX = GameState.tileToScreen(GameState.tileOffsetX);
        int offsetY = GameState.tileToScreen(GameState.tileOffsetY);
        // Screen position inside the buffer: the ring offset plus the part of a tile left over,
        // scaled from 16 map units to 22 pixels; it is wrapped back once past the buffer's 264 or
        // 352.
        int xv = offsetX + (GameState.scrollOriginX - (GameState.tileX << 4)) * 22 / 16;
        int yv = offsetY + (GameState.scrollOriginY - (GameState.tileY << 4)) * 22 / 16;
        if (xv > 264) {
            xv -= 264;
        }
        if (yv > 352) {
            yv -= 352;
        }
        // The tile buffer wraps around, so the screen may be copied in up to four parts
        boolean wrapX = !((xv >= offsetX) && xv > 24);
        boolean wrapY = !((yv >= offsetY) && yv > 32);
        // When wrapX and wrapY are both true, one copy fills the screen. Otherwise the buffer is
        // cut at 264 - xv across and/or 352 - yv down, and each part is copied to its place, two
        // or four copies in all.
        if (wrapX) {
            if (wrapY) {
                Renderer.drawImage(0, 0, 240, 320, 0 - xv, 0 - yv);
            } else {
                int splitY = 352 - yv;

                Renderer.drawImage(0, 0, 240, splitY, 0 - xv, 0 - yv);
                Renderer.drawImage(0, splitY + 0, 240, 320 - splitY, 0 - xv, splitY + 0);
            }
        } else if (wrapY) {
            int splitX = 264 - xv;

            Renderer.drawImage(0, 0, splitX, 320, 0 - xv, 0 - yv);
            Renderer.drawImage(splitX + 0, 0, 240 - splitX, 320, splitX + 0, 0 - yv);
        } else {
            int splitX = 264 - xv;
            int splitY = 352 - yv;

            Renderer.drawImage(0, 0, splitX, splitY, 0 - xv, 0 - yv);
            Renderer.drawImage(splitX + 0, 0, 240 - splitX, splitY, splitX + 0, 0 - yv);
            Renderer.drawImage(0, splitY + 0, splitX, 320 - splitY, 0 - xv, splitY + 0);
            Renderer.drawImage(splitX + 0, splitY + 0, 240 - splitX, 320 - splitY, splitX + 0, splitY + 0);

        }
        GameState.targetGraphics = null;

        GameState.setClipRect(canvas, 0, 0, 240, 320);
        GameState.drawSelection(false, 0);

        // The aim arc is drawn in states 0 and 2 unless the aim point's cell is type 4 or has the
        // high flag; those cells get a straight red line in state 0 instead.
        if (mb != 4 && !GameState.isHighFlag(mb)) {
            if (GameState.state == 0 || GameState.state == 2) {
                Graphics g1 = canvas;

                // Colours change every two segments, and seq starts from animTick so the dashes
                // run along the arc; scrollLocked freezes them.
                int seq = 3 - (GameState.animTick & 0x03);
                if (GameState.scrollLocked) {
                    seq = 0;
                }

                int baseX = 0 - GameState.toScreenX(GameState.cameraTarget[0]);
                int baseY = 0 - GameState.toScreenY(GameState.cameraTarget[1]);
                int drawX1 = baseX + GameState.toScreenX(GameState.currentPos[0]);
                int drawY1 = baseY + GameState.toScreenY(GameState.currentPos[1]);

                int vx = GameState.cameraPos[0] - GameState.currentPos[0];
                int vy = GameState.cameraPos[1] - GameState.currentPos[1];

                // Peak height of the predicted arc from the club loft
                int loft = (GameState.segmentAngle[GameState.club] << 12) / 3600;
                int hh = (int) GameState.sqrtFixed((long) vx * vx + (long) vy * vy >> 16) * GameState.sin(loft) / (GameState.cos(loft) * 2) >> 8;

                // 33 points from ball to aim point, each lifted by the peak times sin of 0 to
                // 2048, half a turn, so the arc starts and ends on the ground.
                for (int i = 0; i <= 32; i++) {
                    int sx = baseX + GameState.toScreenX(GameState.currentPos[0] + (vx * i >> 5));
                    int sy = baseY + GameState.toScreenY(GameState.currentPos[1] + (vy * i >> 5)) - (hh * GameState.sin(i << 11 >> 5) >> 12);

                    GameState.setColor(g1, (seq & 2) != 0 ? 16776994 : 7842304);
                    seq++;
                    g1.drawLine(drawX1, drawY1, sx, sy);

                    drawX1 = sx;
                    drawY1 = sy;
                }
            }
        } else if (GameState.state == 0) {
            GameState.setColor(canvas, 0xff0000);
            canvas.drawLine(xb, yb, xm, ym);
        }
        boolean caption = GameState.state == 17 || GameState.state == 19 || GameState.state == 48;
        // Markers for the other unit (0 or 1) that is not out (status 4) or finished, drawn only
        // away from the top and bottom 16 pixels.
        for (int p = 0; p < 2; p++) {
            if (GameState.selectedUnit != p && GameState.playerStatus(p) != 4 && !GameState.isFinished(p)) {
                int px = GameState.toScreenX(GameState.tileFlags2[p]) - originX;
                int py = GameState.toScreenY(GameState.unitOrigin[p]) - originY;
                if (((py + 2) < 320 - 16) && ((py - 2) > 16)) {
                    GameState.sprites[11].drawFrame(canvas, 1, px, py, 0, 0, 0);
                }
            }
        }
        int ballX = GameState.toScreenX(GameState.startPos2[0]) - originX;
        int ballY = GameState.toScreenY(GameState.startPos2[1]) - originY;
        // The ball marker is drawn in every state except 0.
        if (GameState.state != 0 && ballY + 2 < 304 && ballY - 2 > 16) {
            GameState.sprites[11].drawFrame(canvas, 0, ballX, ballY, 0, 0, 0);
        }
        // States 17, 19 and 48 caption the ball with the unit's stage name, except on the green;
        // in state 17 the colour alternates from frame to frame.
        if (ballY + 2 < 304 && caption) {
            if (GameState.state == 17) {
                GameState.fontText.setColor(--GameState.blinkCounter % 2);
            }
            if (!GameState.isOnGreen(GameState.startPos2)) {
                String name = GameState.getStageName(GameState.selectedUnit);
                TextRenderer font = GameState.fontText;
                int anchor = 17;
                font.setText(name);
                int halfWidth = TextRenderer.width / 2;
                int captionX = ballX;
                int captionY = ballY + 8;
                // Keeps the caption within x 4..232 by switching to a right or left anchor at the
                // edges.
                if (ballX + halfWidth > 232) {
                    captionX = 232;
                    anchor = 24;
                } else if (ballX - halfWidth < 4) {
                    captionX = 4;
                    anchor = 20;
                }
                // Put the name above the ball when it would run off the bottom
                if (ballY < 318 && captionY + font.getHeight() > 318) {
                    // Clears the 0x10 and 0x2 bits and sets 0x20, the TOP, VCENTER and BOTTOM bits
                    // of the MIDP anchors, so the text sits above the ball instead.
                    anchor = (anchor & ~0x10 & ~2) | 0x20;
                    captionY = ballY - 8;
                }
                // A ball off screen gets no caption at all.
                if (ballY > 320 || ballY < 0 || ballX > 240 || ballX < 0) {
                    captionY = -1;
                }
                if (captionY != -1) {
                    GameState.drawText(canvas, font, name, captionX, captionY, anchor, 0);
                }
            }
            GameState.fontText.setColor(0);
        }
        if (GameState.state == 0) {
            int mode = 17;
            // In state 0 the aim point gets a terrain label, text 149 for high-flag cells or 92
            // plus the normalised cell type otherwise, with the club name, text 102 plus club,
            // below it; water-type cells use actor 2 and draw the label in colour 1.
            String capShot = GameState.isHighFlag(mb) ? GameState.describeCode(149)
                : GameState.describeCode(92 + GameState.normalizeIndex(mb));
            boolean water = (mb == 4 || GameState.isHighFlag(mb));
            if (water) {
                if (ym >= 30) {
                    GameState.drawActor(2, canvas, xm, ym);
                }
            } else {
                if (ym >= 30) {
                    GameState.drawActor(11, canvas, xm, ym);
                }
            }
            String capClub = GameState.describeCode(102 + GameState.club);
            GameState.mainBank.setText(capShot);
            // Both labels are placed by the terrain label's width and kept inside 4 and the right
            // margin.
            int nStrW = TextRenderer.width / 2;
            int labelX = xm;
            if (labelX + nStrW > 240 - 8 - GameState.rightMargin) {
                labelX = 240 - 8 - GameState.rightMargin;
                mode = 24;
            } else if (labelX - nStrW < 4) {
                labelX = 4;
                mode = 20;
            }
            GameState.mainBank.setColor(0);
            GameState.mainBank.drawText(canvas, capClub, labelX, ym + 37 + TextRenderer.height + 6, mode);
            if (water) {
                GameState.mainBank.setColor(1);
            }
            GameState.mainBank.drawText(canvas, capShot, labelX, ym + 37, mode);
        }
        if (GameState.isHuman(GameState.selectedUnit)) {
            // Mode 1 slides the minimap in until its right edge is at 238, then waits in mode 2
            // with a timer of 6; mode 3 slides it back to its rest position and ends in mode 0.
            switch (GameState.cursorMode) {
                case 1:
                    GameState.slideX -= slideStep();
                    if (GameState.slideX < 240 - 2) {
                        GameState.slideX = 240 - 2;
                        GameState.cursorMode = 2;
                        GameState.slideTimer = 6;
                    }
                    break;

                case 3:
                    GameState.slideX += slideStep();
                    if (GameState.slideX > minimapRestX()) {
                        GameState.slideX = minimapRestX();
                        GameState.cursorMode = 0;
                    }
                    break;

                default:
                    break;
            }
            drawMinimap(canvas, GameState.slideX, 155);

        }
        if (GameState.state == 5) {
            // While the flight replays, the shadow is drawn at x + z/2, y + z, and the ball at its
            // own x,y, or a plain icon once it is on the ground.
            if (GameState.pathIndex < GameState.moveIdx) {
                int[] trackerPos = GameState.pathRecords[GameState.pathIndex];
                int halfHeight = -(trackerPos[2] >> 1);
                int height = trackerPos[2];
                int shadowX = GameState.toScreenX(trackerPos[0] - halfHeight) - originX;
                int shadowY = GameState.toScreenY(trackerPos[1] + height) - originY;
                int trackerX = GameState.toScreenX(trackerPos[0]) - originX;
                int trackerY = GameState.toScreenY(trackerPos[1]) - originY;
                int lift = trackerPos[2] >> 16 >> 1;
                if (((trackerPos[2] >> 16) > 0) && GameState.pathIndex < GameState.finishStep) {
                    drawIcon(canvas, 38, shadowX, shadowY);
                } else if (GameState.pathIndex < GameState.finishStep) {
                    drawIcon(canvas, 39, trackerX + 1, trackerY + 1);
                }
                if (GameState.pathIndex < GameState.finishStep) {
                    // The flame icon grows with height, capped at 100 + 10 * fireHeightLimit.
                    // Example: size 120 gives fireBase 27 - 20 / 10 * 3 = 21, animated over frames
                    // 21 to 23 until firstDrift.
                    int size = GameState.scoreFor(lift, 1);
                    if (GameState.firstDrift == 0 || GameState.pathIndex < GameState.firstDrift) {
                        GameState.fireFrame = (GameState.fireFrame + 1) % 3;
                    }
                    if (size > 100 + GameState.fireHeightLimit * 10) {
                        size = 100 + GameState.fireHeightLimit * 10;
                    }
                    GameState.fireBase = 27 - (size - 100) / 10 * 3;
                    drawIcon(canvas, GameState.fireBase + GameState.fireFrame, trackerX, trackerY);
                }
                int xp = trackerPos[0];
                int yp = trackerPos[1] - trackerPos[2];
                // The camera jumps to the first point, then trails three points behind with lag
                // 384 until crashStep, then follows the ball with lag 256 until firstGreen, and
                // then stops following.
                if (GameState.pathIndex == 0) {
                    GameState.setCamera(xp, yp);
                } else if (GameState.pathIndex < GameState.crashStep) {
                    int action = GameState.pathIndex - 3;
                    GameState.cameraLag = (360 * 768) / 720;
                    if (action < 0) {
                        action = 0;
                    }
                    GameState.moveCameraTo(GameState.pathRecords[action][0], GameState.pathRecords[action][1] - GameState.pathRecords[action][2]);
                } else if (GameState.pathIndex < GameState.firstGreen) {
                    GameState.cameraLag = (360 * 512) / 720;
                    GameState.moveCameraTo(xp, yp);
                }
                GameState.drawSelection(true, lift);
            } else {
                GameState.drawSelection(true, 0);
            }

        }
        if (GameState.state == 5 && GameState.pathIndex < GameState.moveIdx) {
            GameLogic.drawCursor(canvas, 138, 80);
        }
        GameState.setClipRect(canvas, 0, 0, 240, 320);
        GameState.drawScoreText(canvas, 1, 5, 40 - 20);

        // In state 48 four red corner brackets frame the map in place of the header.
        if (GameState.state == 48) {
            // Frame corners of the map view
            GameState.setColor(canvas, 0xffff2222);
            canvas.drawLine(10 * 2, 35 + 2, 35, 35 + 2);
            canvas.drawLine(10 * 2, 35 + 2, 10 * 2, 50 + 2);

            canvas.drawLine(220, 35 + 2, 205, 35 + 2);
            canvas.drawLine(220, 35 + 2, 220, 50 + 2);

            canvas.drawLine(220, 283, 205, 283);
            canvas.drawLine(220, 283, 220, 268);

            canvas.drawLine(10 * 2, 283, 35, 283);
            canvas.drawLine(10 * 2, 283, 10 * 2, 268);
        } else {
            drawHeader(canvas);
        }

        // During flight with spin allowed, the spin pad is drawn with frame 11 when there is no
        // spin, otherwise side spin (frame 13 or 12) jitters 3 pixels across and top spin (frame
        // 14 or 15) 3 pixels down on odd frames.
        if (GameState.state == 5 && GameState.spinEnabled) {
            GameState.sprites[7].drawFrame(canvas, 41, 100 * 2, 140 * 2, 0, 0, 0);
            if (GameState.spinTop == 0 && GameState.spinSide == 0) {
                GameState.sprites[8].drawFrame(canvas, 11, 100 * 2, 140 * 2, 0, 0, 0);
            } else {
                int frame = -1;
                if (GameState.spinSide > 0) {
                    frame = 13;
                }
                if (GameState.spinSide < 0) {
                    frame = 12;
                }
                if (frame != -1) {
                    GameState.sprites[8].drawFrame(canvas, frame, 100 * 2 + GameState.frameCount % 2 * 3, 140 * 2, 0, 0, 0);
                }

                frame = -1;
                if (GameState.spinTop > 0) {
                    frame = 14;
                }
                if (GameState.spinTop < 0) {
                    frame = 15;
                }

                if (frame != -1) {
                    GameState.sprites[8].drawFrame(canvas, frame, 100 * 2, 140 * 2 + GameState.frameCount % 2 * 3, 0, 0, 0);
                }
            }

        }

        if (GameState.isMeterLow() && GameState.isHuman(GameState.selectedUnit)) {
            GameState.drawHud(canvas, 0, 0);
        }
        GameState.drawPopup(canvas);
    }

    /**
     * Only for a unit that is neither human nor finished: a black band 34 pixels high with a
     * 2-pixel line at y 32, and text that swaps every 12 frames between texts 421 and 165 together
     * and text 168.
     */
    static void drawHeader(Graphics g1) {
        if (GameState.isHuman(GameState.selectedUnit) || GameState.isFinished(GameState.selectedUnit)) {
            return;
        }

        GameState.setClipRect(g1, 0, 0, 240, 320);
        GameState.setColor(g1, 0x00);
        g1.fillRect(0, 0, 240, 17 * 2);
        GameState.setColor(g1, 0xffff);
        g1.fillRect(0, 16 * 2, 240, 2);

        String s0 = GameState.getFrameCounter() % 24 < 12 ? new StringBuffer().append(GameState.describeCode(421)).append(" ").append(GameState.describeCode(165)).toString()
                : GameState.describeCode(168);
        GameState.fontText.setColor(0);
        GameState.fontText.drawText(g1, s0, 10, 17, 6);
    }

    /**
     * The minimap panel moves a whole panel width per frame, so it snaps in or out as
     * GameState.updateSlide does.
     */
    static int slideStep() {
        return GameState.buttonWidth;
    }

    /**
     * Rest position of the minimap panel, just past the right edge, as in GameState.resetSlide.
     */
    static int minimapRestX() {
        return 240 + GameState.buttonWidth;
    }

    /**
     * The panel that slides in at the right edge over button 10: its right side at x, centred on y.
     */
    static void drawMinimap(Graphics g, int x, int y) {
        g.drawImage(GameState.buttonImage, x, y, Graphics.VCENTER | Graphics.RIGHT);
    }

    /**
     * No fireworks drawing exists in this version, so a hole in one starts nothing here.
     */
    static void startFireworks() {
    }

    /**
     * The playback has passed the last recorded path point.
     */
    static boolean isPathDone() {
        return GameState.pathIndex >= GameState.moveIdx;
    }

    /**
     * Frames below 38 are centred on xp, yp using their own size; frames from 38 on are drawn at
     * xp, yp with no adjustment.
     */
    static void drawIcon(Graphics g1, int nFrame, int xp, int yp) {
        if (nFrame < 38) {
            int w, f;
            w = GameState.screenBack.frameWidth(nFrame);
            f = GameState.screenBack.frameHeight(nFrame);
            GameState.screenBack.drawFrame(g1, nFrame, xp - (w >> 1), yp - (f >> 1), 0, 0, 0);
        } else {
            GameState.screenBack.drawFrame(g1, nFrame, xp, yp, 0, 0, 0);
        }

    }

    /**
     * Sets up the aim for the next shot: flags a full redraw, clears the menu and sets swingPhase
     * 4, which step 13 waits for. On the green it builds a projected ground grid and camera and
     * switches to view 2; elsewhere it resets the aim if isResume, fills the wind steps, probes
     * the ground beside the ball and switches to view 0.
     */
    static void endHole(boolean isResume) {
        GameState.needsRedrawList = true;
        GameState.needsRender = true;
        GameState.hudDrawn = false;
        if (isResume) {
            HitRect.seekTarget();
        }
        GameState.clearMenuState();
        // The soft keys' rects just taken out are put in again by the next drawOptions.
        GameState.focusBits |= 4;
        GameState.swingPhase = 4;
        if (GameState.isOnGreen(GameState.startPos2)) {
            GameLogic.resetView(true);
            GameState.overRough = false;
            GameState.actorFlags[0] &= 0xfffffffe;
            GameState.cachedPath = null;

            GameState.aimTurn = 0;
            GameState.aimZoom = 0;
            GameState.viewReady = false;

            GameState.aimFrames = 0;

            // Only a putter-type club is kept on the green; any other is swapped for getMinColumn.
            if (GameState.clubType(GameState.club) != 1) {
                setClub(GameState.getMinColumn());
            }

            // Start, aim and base angles all point from the ball to the aim point, and aimDirty
            // makes the next tick take angle and distance from it again.
            int angle = GameState.atan2(GameState.cameraPos[0] - GameState.startPos2[0], GameState.cameraPos[1] - GameState.startPos2[1]);
            GameState.startAngle = angle;
            GameState.aimAngle = angle;
            GameState.baseAngle = angle;
            GameState.aimDirty = true;

            int sinAngle = GameState.sin(GameState.startAngle);
            int cosAngle = GameState.cos(GameState.startAngle);
            int groundHeight = GameState.heightAt(GameState.startPos2[0], GameState.startPos2[1]);

            // Perspective camera behind the ball looking along the aim line
            GameState.viewTarget[0] = GameState.startPos2[0] + (int) (131072000L * cosAngle >> 12);
            GameState.viewTarget[1] = GameState.startPos2[1] - (int) (131072000L * sinAngle >> 12);
            GameState.viewTarget[2] = groundHeight;
            // The eye is 24.0 (1572864) behind the ball and 15.0 (983040) above its ground,
            // looking at a point 2000.0 along the aim line.
            GameState.viewEye[0] = GameState.startPos2[0] - (int) (1572864L * cosAngle >> 12);
            GameState.viewEye[1] = GameState.startPos2[1] + (int) (1572864L * sinAngle >> 12);
            GameState.viewEye[2] = groundHeight + 983040;
            GameState.lookAt(GameState.viewMatrix, GameState.viewEye, GameState.viewTarget);
            int[] projected = GameState.projected;
            int[] point = GameState.point;
            int[] forward = GameState.forward;
            int[] side = GameState.side;
            // A flat unit vector along the aim line and the same vector turned a quarter turn
            // (1024) give the grid's row and column directions.
            GameState.subtractVectors(forward, GameState.viewEye, GameState.viewTarget);
            forward[2] = 0;
            GameState.normalize(forward);
            GameState.copyVector(side, forward);
            GameState.rotate(side, GameState.cos(1024), GameState.sin(1024));
            // A 40 by 10 grid, index col + row * 10: columns at 8-unit spacing centred on the ball
            // (-4.5 to 4.5 steps) and rows from one step behind it forward. Each cell keeps its
            // height shifted down 11 bits, whether its tile is type 2 at positive coordinates, and
            // its projected screen point.
            for (int row = 0; row < 40; row++) {
                for (int col = 0; col < 10; col++) {
                    int cell = col + row * 10;
                    point[0] = GameState.startPos2[0] + (((col - 5) * side[0] << 3) + (side[0] << 3 >> 1) + ((row - 1) * forward[0] << 3));
                    point[1] = GameState.startPos2[1] + (((col - 5) * side[1] << 3) + (side[1] << 3 >> 1) + ((row - 1) * forward[1] << 3));
                    point[2] = GameState.heightAt(point[0], point[1]);
                    GameState.cellD[cell] = (short) (point[2] >> 11);
                    GameState.cellC[cell] = ((point[0] > 0 && point[1] > 0 && GameState.tileIndexAt(point[0] >> 16, point[1] >> 16) == 2) ? 1 : 0);
                    GameState.transform(projected, point, GameState.viewMatrix);
                    GameState.project(point, projected);
                    GameState.cellA[cell] = point[0];
                    GameState.cellB[cell] = point[1] * 320 / 320;
                }
            }
            GameState.updateOverlayColors();
            GameState.altPos[2] = GameState.heightAt(GameState.altPos[0], GameState.altPos[1]);
            point[0] = GameState.altPos[0];
            point[1] = GameState.altPos[1];
            point[2] = GameState.altPos[2];
            GameState.transform(projected, point, GameState.viewMatrix);
            GameState.project(point, projected);
            GameState.holeScreenX = point[0];
            GameState.holeScreenY = point[1] * 320 / 320;
            GameState.flagSize = 0;
            // The hole keeps a screen position only when its projected y is between 154 and 320;
            // otherwise both are set to -1.
            if (!(GameState.holeScreenY >= 154 && GameState.holeScreenY <= 320)) {
                GameState.holeScreenX = -1;
                GameState.holeScreenY = -1;
            }
            GameState.currentPos[2] = GameState.heightAt(GameState.currentPos[0], GameState.currentPos[1]);
            point[0] = GameState.currentPos[0];
            point[1] = GameState.currentPos[1];
            point[2] = GameState.currentPos[2];
            GameState.transform(projected, point, GameState.viewMatrix);
            GameState.project(point, projected);
            GameState.ballScreenX = point[0];
            GameState.ballScreenY = point[1] * 320 / 320;
            GameState.visibleCount = GameState.visibleTotal;
            // Every visible object is projected at a height of 4.0 (262144) and given a draw size
            // from its distance to the ball. Objects with column 3 equal to 1 use wider bands and
            // set flagSize; e.g. distance 5 gives 8 for them and 6 for others, and 16 or more
            // gives 4 for them and 0 for others.
            for (int i = 0; i < GameState.visibleCount; i++) {
                int objectIndex = GameState.objectOrder[i];
                point[0] = GameState.objects[objectIndex][0];
                point[1] = GameState.objects[objectIndex][1];
                point[2] = 262144;
                int size = GameState.pointDistanceInt(GameState.startPos2, point);
                GameState.transform(projected, point, GameState.viewMatrix);
                GameState.project(point, projected);
                GameState.objects[objectIndex][6] = point[0];
                GameState.objects[objectIndex][7] = point[1] * 320 / 320;
                // Nearer objects are drawn bigger
                if (GameState.objects[objectIndex][3] == 1) {
                    if (size < 2) {
                        size = 12;
                    } else if (size < 4) {
                        size = 10;
                    } else if (size < 8) {
                        size = 8;
                    } else if (size < 16) {
                        size = 6;
                    } else {
                        size = 4;
                    }
                    GameState.flagSize = size;
                } else if (size < 2) {
                    size = 12;
                } else if (size < 3) {
                    size = 10;
                } else if (size < 4) {
                    size = 8;
                } else if (size < 6) {
                    size = 6;
                } else if (size < 10) {
                    size = 4;
                } else if (size < 16) {
                    size = 2;
                } else {
                    size = 0;
                }
                GameState.objects[objectIndex][8] = size;
            }
            // Sort the visible objects by screen depth
            boolean swapped = true;
            while (swapped) {
                swapped = false;
                for (int i = 0; i < GameState.visibleCount - 1; i++) {
                    int first = GameState.objectOrder[i];
                    int second = GameState.objectOrder[i + 1];
                    if (GameState.objects[first][7] > GameState.objects[second][7]) {
                        GameState.objectOrder[i] = second;
                        GameState.objectOrder[i + 1] = first;
                        swapped = true;
                    }
                }
            }
            // Drops objects from the end of the sorted list while their projected y is 285 or
            // more, stopping when the count reaches 0.
            while (true) {
                int last = GameState.objectOrder[GameState.visibleCount - 1];
                if (GameState.objects[last][7] < 285) {
                    break;
                }
                GameState.visibleCount--;
                if (GameState.visibleCount == 0) {
                    break;
                }
            }
            if (GameState.state == 0) {
                GameState.playCue(7, -1);
            }
            setMode(2);
            GameState.subState = 0;
            return;
        }

        GameLogic.resetView(true);
        GameState.terrainCache = null;
        if ((GameState.viewMode) != 0) {
            GameState.viewReady = false;
        }

        GameState.backgroundReady = false;
        // A resumed aim starts pointing at the aim point with no offset; aimVelocity starts at 2
        // when the hole is more than 110 away.
        if (isResume) {
            GameState.aimTurn = 0;
            GameState.aimZoom = 0;
            GameState.aimOffset = 0;
            GameState.aimCos = GameState.cos(GameState.aimAngle = GameState.atan2(GameState.cameraPos[0] - GameState.startPos2[0], GameState.cameraPos[1] - GameState.startPos2[1]));
            GameState.aimSin = GameState.sin(GameState.aimAngle);
            GameState.baseAngle = GameState.aimAngle;
            GameState.aimDirty = true;
            GameState.aimVelocity = 0;
            if (GameState.pointDistanceInt(GameState.startPos2, GameState.altPos) > 110) {
                GameState.aimVelocity = 2;
            }
        }
        if (GameState.state == 0) {
            playClubAnimation();
        }

        setMode(0);
        GameState.flagMask |= 0x2;
        // Wind drift is cos of angleBase, turned from 360 to 4096 parts, times cameraOffset, times
        // 65536 / 77824. di pushes against it: drift 40000 gives 40000 >> 14 = 2, so steps is 2
        // and di is -32768.
        int drift = (int) (65536L * GameState.cos((GameState.angleBase << 12) / 360) * GameState.cameraOffset / 77824L);
        int direction = drift >= 0 ? -1 : 1;
        int steps;
        int di;
        if ((steps = 4 - (GameState.absValue(drift) >> 14)) == 0) {
            di = direction << 16;
        } else {
            di = direction * (65536 / steps);
        }
        // The last 4 wind steps (2 for group 1 levels) are zero; group 1 also puts two half steps
        // just before them, and every earlier entry is di. Example: 10 entries, group 0: indices
        // 6..9 are 0 and 0..5 are di.
        int last = (GameState.groupBase[GameState.currentLevel] == 1) ? (GameState.windSteps.length - 1 - 2) : (GameState.windSteps.length - 1 - 4);
        for (int i = last + 1; i < GameState.windSteps.length; i++) {
            GameState.windSteps[i] = 0;
        }
        if (GameState.groupBase[GameState.currentLevel] == 1) {
            GameState.windSteps[last--] = (di) >> 1;
            GameState.windSteps[last--] = (di) >> 1;
        }
        while (last >= 0) {
            GameState.windSteps[last--] = di;
        }

        // Probes the ground 10 units from the ball, turned a quarter turn (cos 0, sin -4096) from
        // the aim direction.
        GameState.copyVector(GameState.side, GameState.cameraPos);
        GameState.subVector(GameState.side, GameState.startPos2);
        GameState.side[2] = 0;
        GameState.copyVector(GameState.point, GameState.side);
        GameState.normalize(GameState.point);
        GameState.scaleVector(GameState.point, 655360);
        // Rotating by cos 0 and sin -4096 turns the 10.0 (655360) vector a quarter turn; the tile
        // there, if it has the high flag or is type 4, sets overRough.
        GameState.rotate(GameState.point, 0, -(512 << 3));
        GameState.addVector(GameState.point, GameState.startPos2);
        int field = GameState.tileAtPos(GameState.point);
        if (!GameState.isHighFlag(field) && field != 4) {
            GameState.overRough = false;
        } else {
            GameState.overRough = true;
        }

        // Both paths end with the view rebuilt, subState 0 and the aim icon shown for 12 ticks.
        GameState.viewReady = false;
        GameState.subState = 0;
        GameState.gaugeTimer = 12;
    }

    /**
     * Choosing the club already in use does nothing. A new club updates score from difficultyTier,
     * and the club animation plays unless view 2 is open with actor 0 still busy.
     */
    static void setClub(int nClub) {
        if (nClub != GameState.club) {
            GameState.club = nClub;
            GameState.score = GameState.difficultyTier(nClub);
            if (GameState.viewMode != 2 || GameState.actors[0].isDone()) {
                playClubAnimation();
            }
        }
    }

    /**
     * Plays an idle cue for the club tier in score: 4 gives cue 7, 3 and 2 give cue 4, 1 gives cue
     * 2, and any other value cue 1.
     */
    static void playClubAnimation() {
        if (GameState.score == 4) {
            GameState.playCue(7, -1);
            return;
        }
        if (GameState.score == 3) {
            GameState.playCue(4, -1);
            return;
        }
        if (GameState.score == 2) {
            GameState.playCue(4, -1);
            return;
        }
        if (GameState.score == 1) {
            GameState.playCue(2, -1);
            return;
        }
        GameState.playCue(1, -1);
    }

    /**
     * Advances the replay of pathRecords by one step each tick unless frozen. While points remain
     * it only moves the ball; at the end it applies any spin once and recomputes the roll, and
     * after that it acts on battleResult.
     */
    public static void updateBallPhysics() {
        if (GameState.frozen) {
            return;
        }

        // Moves by the step chosen on the previous tick, then fires path events. bestFinish
        // triggers key 3 once when it lies within that step, but the wall and grass effects only
        // fire when pathIndex lands exactly on their index.
        GameState.pathIndex += GameState.pathStep;
        if (GameState.pathIndex - GameState.bestFinish < GameState.pathStep && GameState.pathIndex - GameState.bestFinish >= 0) {
            GameState.pressKey(3);
        }

        if (GameState.wallHitStep == GameState.pathIndex) {
            GameState.spawnEffect(5 + GameState.groupBase[GameState.currentLevel], 120, 160);
        }
        if (GameState.grassStep == GameState.pathIndex) {
            GameState.spawnEffect(8, 120, 160);
        }

        if (GameState.crashStep == GameState.pathIndex && GameState.penaltyMode != -2) {
            GameState.enqueueKey(GameState.penaltyMode);
        }
        // Normal speed is one point per tick, three after firstGreen, and two in view 2 whatever
        // the position.
        GameState.pathStep = 1;
        if (GameState.pathIndex > GameState.firstGreen) {
            GameState.pathStep = 3;
        }

        if (GameState.viewMode == 2) {
            GameState.pathStep = 2;
        }
        if (GameState.pathIndex < GameState.moveIdx) {
            // contactLog holds pairs of path index and contact kind; only the first pair inside
            // the step just taken is checked, and kind 3 cancels the spin.
            for (int i = 0; i < GameState.checkCount; i++) {
                int eventIndex = GameState.contactLog[i << 1];
                if ((eventIndex >= (GameState.pathIndex - GameState.pathStep)) && (eventIndex < (GameState.pathIndex + 1))) {
                    if (GameState.contactLog[(i << 1) + 1] == 3) {
                        GameState.spinSide = 0;
                        GameState.spinTop = 0;
                    }
                    break;
                }
            }
            GameState.copyVector(GameState.currentPos, GameState.pathRecords[GameState.pathIndex]);
            return;
        }
        // Apply the player's spin once the ball has landed and recompute the roll
        if (GameState.spinEnabled && GameState.battleResult == 0) {
            switch (GameState.groundTypeAt(GameState.carState)) {
                case 0:
                    GameState.spinSide >>= 1;
                    GameState.spinTop >>= 1;
                    break;
                case 3:
                    GameState.spinSide = 0;
                    GameState.spinTop = 0;
                    break;
                default:
                    break;
            }
            GameState.rotateVector(GameState.carPos, GameState.spinSide);
            GameState.rotateVector(GameState.carAccel, GameState.spinSide);
            GameState.copyVector(GameState.forward, GameState.carPos);
            GameState.normalize(GameState.forward);
            GameState.scaleVector(GameState.forward, GameState.spinTop << 16);
            GameState.addVector(GameState.carPos, GameState.forward);
            GameState.battleResult = GameState.computeRoute(GameState.clubType(GameState.club), GameState.club, 0, GameState.currentPos, GameState.cameraPos, true, false, false, true, true, true, 6553);
            GameState.spinEnabled = false;
            return;
        }

        if (isPathDone()) {
            // Result 3 records diff as a signed byte for the active unit unless it is finished or
            // out, marks its scene state done and goes to step 11 with the timer already below 0,
            // so step 11 moves on at once.
            switch (GameState.battleResult) {
                case 3:
                    int diff = GameState.maxLevel - GameState.getBlockAt(GameState.currentLevel, GameState.currentRound);
                    if (!(GameState.isFinished(GameState.selectedUnit) || GameState.playerStatus(GameState.selectedUnit) == 4)) {
                        byte scores[] = GameState.dataBuffer;
                        int index = GameState.selectedUnit;
                        int value = (byte) diff;
                        scores[index] = (byte) value;
                    }
                    GameState.sceneStates[GameState.selectedUnit] |= 0xf0000000;
                    GameState.stateTimer = -1;
                    GameState.actionPressed = false;
                    GameState.setSubState(11);
                    GameState.copyVector(GameState.currentPos, GameState.pathRecords[GameState.moveIdx - 1]);
                    break;

                case 0:
                    // Result 0 rests the ball on its last path point and waits 60 ticks; a putt
                    // from the green that ends on tile 2 skips straight to the results, and any
                    // other landing shows the tile's label and effect.
                    GameState.stateTimer = 60;
                    GameState.actionPressed = false;
                    GameState.setSubState(11);
                    GameState.copyVector(GameState.currentPos, GameState.pathRecords[GameState.moveIdx - 1]);
                    int field = GameState.tileAtPos(GameState.currentPos);
                    int type = GameState.normalizeIndex(field);

                    if (GameState.isOnGreen(GameState.startPos2) && field == 2) {
                        GameState.skipToResults = true;
                    } else {
                        GameState.setLabel(null, null, field, (160 - GameState.sprites[18].frameHeight(0) * 3 / 4), 0, true, 30);
                        GameState.spawnEffect(field, 120, 160);
                    }
                    // Landing cell types 3, 6 and 0 queue key -1 and mark the shot as kind 2.
                    if (type == 3 || type == 6 || type == 0) {
                        GameState.enqueueKey(-1);
                        GameState.lastShotKind = 2;
                    }

                    break;

                case 2:
                    // Result 2 puts the ball back at its first path point and shows texts 149 and
                    // 151 for 26 ticks; a type 4 cell also plays effect 4 and lifts the message by
                    // the sprite's height.
                    field = GameState.tileAtPos(GameState.currentPos);
                    type = GameState.normalizeIndex(field);
                    int height = 0;
                    if (type == 4) {
                        GameState.spawnEffect(4, 120, 160);
                        height = GameState.sprites[18].frameHeight(0);
                    }
                    GameState.stateTimer = 26;
                    GameState.setSubState(9);
                    String s0 = new StringBuffer().append(GameState.describeCode(149)).append("\n").append(GameState.describeCode(151)).toString();
                    Renderer.showMessage(GameState.fontText, 1);
                    Renderer.setPopup(GameState.mainBank, 0);
                    GameState.showMessage(s0, 120, 160 - height, 3, 7, 105, 20);
                    GameState.copyVector(GameState.currentPos, GameState.pathRecords[0]);
                    GameState.enqueueKey(-1);
                    GameState.lastShotKind = 2;
                    break;

                case 1:
                    // Result 1 also returns the ball to the start, always plays effect 4 and shows
                    // texts 150 and 151 for 52 ticks.
                    GameState.stateTimer = 52;
                    int height1 = GameState.sprites[18].frameHeight(0);
                    GameState.spawnEffect(4, 120, 160);
                    GameState.setSubState(9);
                    String s = new StringBuffer().append(GameState.describeCode(150)).append("\n").append(GameState.describeCode(151)).toString();
                    Renderer.showMessage(GameState.fontText, 0);
                    Renderer.setPopup(GameState.mainBank, 0);
                    GameState.showMessage(s, 120, 160 - height1, 3, 7, 105, 20);
                    GameState.copyVector(GameState.currentPos, GameState.pathRecords[0]);
                    GameState.enqueueKey(-1);
                    GameState.lastShotKind = 2;
                    break;

                default:
                    break;
            }
            return;
        }
    }
}
