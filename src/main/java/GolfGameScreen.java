import javax.microedition.lcdui.Graphics;

public final class GolfGameScreen {

    /**
     * Stores a slot's state together with whether it rose or fell against the value already held
     * for that slot.
     */
    static void setSlotState(int slot, int state) {
        // Stays 0 when no hole has been played yet, or when the state is unchanged, so the first
        // write of a round carries no trend.
        int turnCompare = 0;
        if (Game.holeCount > 0) {
            int previous = Game.getSlotValue(slot);
            if (previous < state) {
                turnCompare = 2;
            } else if (previous > state) {
                turnCompare = 1;
            }
        }
        byte aby[] = Game.slotStates;
        int idx = slot;
        // Low 6 bits hold the state (0..63) and the top 2 bits the trend: 2 means it rose, 1 means
        // it fell. Example: previous 3, state 5 gives 5 | (2 << 6) = 133, stored as the byte -123.
        int val = (state & 0x3f) | (turnCompare << 6);
        aby[idx] = (byte) val;
    }

    /**
     * Remembers the ball start and stroke count for a slot so restorePosition can put that player
     * back later.
     */
    static void savePosition(int slot) {
        Game.savedX[slot] = Game.ballStart[0];
        Game.savedY[slot] = Game.ballStart[1];
        Game.savedStrokes[slot] = Game.strokes;
    }

    /**
     * Puts the slot's saved ball back on the ground at the terrain height for that spot, and
     * restores its stroke count.
     */
    static void restorePosition(int slot) {
        int i = Game.savedX[slot];
        int j = Game.savedY[slot];
        // The height is recomputed from the terrain because only x and y are saved.
        int k = Game.heightAt(i, j);
        // The start and current ball positions are set to the same point, so the ball rests where
        // it was saved.
        Game.setVector(Game.ballStart, i, j, k);
        Game.setVector(Game.ballPos, i, j, k);
        Game.strokes = Game.savedStrokes[slot];
    }

    /**
     * Bubble sort of the first objectCount object rows, ascending by column 1. Rows are swapped
     * whole, all 11 columns, so every field stays with its object.
     */
    static void sortRecords() {
        for (int k = Game.objectCount - 1; k >= 0; k--) {
            for (int i = 1; i <= k; i++) {
                if (Game.objects[i - 1][1] > Game.objects[i][1]) {
                    for (int j = 0; j < 11; j++) {
                        int l = Game.objects[i - 1][j];
                        Game.objects[i - 1][j] = Game.objects[i][j];
                        Game.objects[i][j] = l;
                    }
                }
            }
        }
    }

    /**
     * Clips the segment from start to end against obstacle number side, centred at normal. When a
     * hit is found, result[0] is 1 and, for round obstacles, end is moved back to the contact
     * point. When nothing is hit, result[0] is 0.
     */
    static void computeCollision(int result[], int side, int normal[], int start[], int end[]) {
        // Column 0 is the obstacle kind. Kind 1 is a round post with a radius and a height band.
        // Kind 3 is an axis-aligned box. Any other kind leaves result untouched.
        switch (Game.obstacles[side][0]) {
            case 1:
                // Columns 2 and 3 are whole units, shifted into 16.16 to compare with the
                // coordinates.
                int lowerZ = Game.obstacles[side][2] << 16;
                int upperZ = Game.obstacles[side][3] << 16;
                // If both ends are below the post or both are above it, the segment cannot touch
                // it.
                if (start[2] < lowerZ && end[2] < lowerZ) {
                    result[0] = 0;
                    return;
                }
                if (start[2] > upperZ && end[2] > upperZ) {
                    result[0] = 0;
                    return;
                }
                int startDx = start[0] - normal[0];
                int startDy = start[1] - normal[1];
                int endDx = end[0] - normal[0];
                int endDy = end[1] - normal[1];
                // Column 1 is the radius. The square of side 2 * radius around the centre gives a
                // cheap reject before the quadratic.
                int size = Game.obstacles[side][1] << 16;
                if ((startDx < -size && endDx < -size) || (startDx > size && endDx > size) || (startDy < -size && endDy < -size) || (startDy > size && endDy > size)) {
                    result[0] = 0;
                    return;
                }
                // The quadratic below squares and multiplies these terms. Dropping them from 16.16
                // to 8.8 keeps products such as numB * numB and 4 * denom * numC inside a long.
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
                // A negative discriminant means the line passes the circle without touching it.
                if (disc < 0L) {
                    result[0] = 0;
                    return;
                }
                // A zero-length segment gives a = 0. It is rejected here, before the division.
                if (denom == 0L) {
                    result[0] = 0;
                    return;
                }
                long sq = Game.sqrt(disc);
                // u = (-b ± sqrt(disc)) / 2a is scaled by 1024, so 512 / a stands in for 1024 /
                // 2a. u = 1024 means the end point. Example: a = 4, b = -8, disc = 0 gives u = 512
                // * 8 / 4 = 1024.
                long numU1 = 512L * (-numB + sq);
                long numU2 = 512L * (-numB - sq);
                long u1 = numU1 / denom;
                long u2 = numU2 / denom;
                if (u1 > u2) {
                    long tmpU = u1;
                    u1 = u2;
                    u2 = tmpU;
                }
                // The circle is crossed only if the entry is no later than the end (1024) and the
                // exit is no earlier than the start (0).
                if (u1 > 0x400L || u2 < 0L) {
                    result[0] = 0;
                    return;
                }
                // A start already inside the circle gives a negative entry. It is clamped so the
                // contact point is the start itself.
                if (u1 < 0L) {
                    u1 = 0L;
                }
                // The contact offset is computed in 8.8, divided by the 1024 scale, then shifted
                // back to 16.16.
                end[0] = start[0] + (int) ((long) (endDx - startDx) * u1 / 1024L << 8);
                end[1] = start[1] + (int) ((long) (endDy - startDy) * u1 / 1024L << 8);
                // Radial direction from the post centre to the contact point, flat in z.
                Game.bounceNormal[0] = end[0] - normal[0];
                Game.bounceNormal[1] = end[1] - normal[1];
                Game.bounceNormal[2] = 0;
                Game.normalize(Game.bounceNormal);
                Game.bounceDir[0] = end[0] - start[0];
                Game.bounceDir[1] = end[1] - start[1];
                Game.bounceDir[2] = 0;
                Game.normalize(Game.bounceDir);
                // Subtracting the travel direction from the radial direction tilts the bounce
                // normal away from the incoming path before it is normalised again.
                Game.bounceNormal[0] -= Game.bounceDir[0];
                Game.bounceNormal[1] -= Game.bounceDir[1];
                Game.normalize(Game.bounceNormal);
                result[0] = 1;
                result[1] = 0;
                result[2] = end[0];
                result[3] = end[1];
                result[4] = end[2];
                result[7] = Game.bounceNormal[0];
                result[8] = Game.bounceNormal[1];
                result[9] = Game.bounceNormal[2];
                // 16384 is 0.25 in 16.16.
                result[6] = 16384;
                break;

            case 3:
                // Columns 1 and 2 are the box width and depth. mulFixed by 0x8000 (0.5 in 16.16)
                // turns them into half extents about the centre.
                int minX = normal[0] - Game.mulFixed(Game.obstacles[side][1] << 16, 0x8000);
                int maxX = normal[0] + Game.mulFixed(Game.obstacles[side][1] << 16, 0x8000);
                int minY = normal[1] - Game.mulFixed(Game.obstacles[side][2] << 16, 0x8000);
                int maxY = normal[1] + Game.mulFixed(Game.obstacles[side][2] << 16, 0x8000);
                int startX = start[0];
                int endX = end[0];
                int startY = start[1];
                int endY = end[1];
                // Only the bounding boxes are compared. An overlap reports a hit without a contact
                // point, and end is left unchanged.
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
     * Changing the view mode always forces a full redraw, because the tile buffer and HUD belong
     * to the previous view.
     */
    static void setMode(int mode) {
        Game.viewMode = mode;
        Game.fullRedraw = true;
    }

    /**
     * Per-frame game logic: redraw flags, the shot state machine for the current state, and then
     * the per-view aim and camera update.
     */
    static void updateFrame() {
        System.out.println(new StringBuffer().append("_gameState   ").append(Game.gameState).toString());
        System.out.println(new StringBuffer().append("_nState  ").append(Game.state).toString());
        Game.redrawScene = true;
        Game.redrawTerrain = true;
        // Held aim keys in the behind-ball view keep forcing full redraws for two more frames, so
        // the view catches up after the key is released.
        if (Game.viewMode == 0 && Game.subState == 0 && (Game.keyLeft || Game.keyRight || Game.keyAction)) {
            Game.forcedRedraws = 2;
        }
        if (Game.forcedRedraws > 0) {
            Game.redrawTerrain = true;
            Game.redrawScene = true;
            Game.redrawOverlay = true;
            Game.forcedRedraws--;
        }
        // While paused nothing advances, and a pending touch is dropped so it does not fire on
        // resume.
        if (Game.isPaused()) {
            Game.touchPending = false;
            return;
        }
        Scene.update();
        Game.windSprite.tick();
        // Timers are frozen while the map view (state 48) is open.
        if (Game.state != 48) {
            Game.updateTimers();
        }
        // All gameplay below runs only in game state 4.
        if (Game.gameState != 4) {
            return;
        }
        if (Game.debugMenu) {
            return;
        }
        // A key press during a computer player's turn starts skipping, except in states 11 and 48.
        // The flag stops this from firing again every frame.
        if (Game.isComputer(Game.currentPlayer) && (Game.keyFire || Game.skipRequested || Game.softKeyPressed) && !Game.skipping && Game.state != 11 && Game.state != 48) {
            Game.skipRequested = true;
            Game.skipping = true;
            // States 14 and 0 have no animation to skip.
            if (Game.state != 14 && Game.state != 0) {
                Game.skipAnimation();
            }
        }
        // States 5, 48 and 19, and aiming in the map view, change the whole screen each frame, so
        // everything is repainted and the HUD is drawn again.
        if (Game.state == 5 || Game.state == 48 || Game.state == 19 || (Game.state == 0 && Game.viewMode == 1)) {
            Game.redrawTerrain = true;
            Game.redrawScene = true;
            Game.redrawOverlay = true;
            Game.hudDrawn = false;
        }
        switch (Game.state) {
            case 0:
                if (!Game.frozen && Game.viewMode != 1) {
                    // The touch shortcut (button 203 or key 9) fires at once at the target power
                    // with zero accuracy error, bypassing both gauges.
                    if (Game.touchEnabled && (Game.isKeyPressed(9) || Game.touchPending && Game.touchedButton != null && Game.touchedButton.id == 203)) {
                        Game.subState = 8;
                        Game.shotPower = Game.targetPower;
                        Game.shotAccuracy = 0;
                        Game.touchPending = false;
                    }
                    // Cancel (key 6 or button 10) is only honoured while the power gauge is
                    // running (sub-states 1 and 2), and returns to aiming.
                    if (Game.subState >= 1 && Game.subState <= 2 && (Game.isKeyPressed(6) || Game.touchPending && Game.pressedButton != null && Game.pressedButton.id == 10)) {
                        Game.subState = 0;
                        Game.redrawTerrain = true;
                        Game.redrawScene = true;
                        Game.cancelSwing();
                        Game.touchPending = false;
                    }
                    switch (Game.subState) {
                        case 0:
                            if (Game.keyFire) {
                                Game.touchPending = false;
                                // Sub-state 9 is overwritten by 2 below within the same branch, so
                                // pressing fire goes straight to the power gauge.
                                Game.subState = 9;
                                Game.delayTimer = 0;
                                Game.gaugeValue = 0;
                                Game.shotPower = 0;
                                HitRect.reset();
                                Game.gaugeSpeed = Game.initialGaugeSpeed();
                                Game.gaugePhase = 0;
                                Game.subState = 2;
                                Game.shotQuality = 0;
                                Game.resetInput();
                                Game.aimTurn = 0;
                                Game.aimZoom = 0;
                            }
                            break;
                        case 2:
                            if (Game.keyFire) {
                                Game.touchPending = false;
                                // The power gauge runs 0..6553600, which is 0..100 in 16.16.
                                Game.shotPower = Game.gaugeValue;
                                // On the green only power is taken; accuracy is fixed at 0 and the
                                // shot fires.
                                if (Game.isOnGreen(Game.ballPos)) {
                                    Game.shotAccuracy = 0;
                                    Game.subState = 8;
                                } else {
                                    Game.subState = 3;
                                    Game.pauseCounter = 0;
                                }
                                Game.aimZoom = 0;
                                Game.aimTurn = 0;
                                // Power within 5 (327680 = 5 << 16) of the target marks quality 1.
                                if (Game.abs(Game.shotPower - Game.targetPower) < 327680) {
                                    Game.shotQuality = 1;
                                }
                                break;
                            }
                            // The gauge bounces between 0 and 100, reversing direction at each
                            // end.
                            if ((Game.gaugeValue += Game.gaugeSpeed) > 6553600) {
                                Game.gaugeValue = 6553600;
                                Game.gaugeSpeed = -Game.gaugeSpeed;
                                break;
                            }
                            if (Game.gaugeValue <= 0) {
                                Game.gaugeValue = 0;
                                Game.gaugeSpeed = -Game.gaugeSpeed;
                            }
                            break;
                        case 3:
                            Game.subState = 4;
                            // 6553603 is just above 100 in 16.16, so sub-state 4 sees it out of
                            // range on its first frame and moves straight on to the accuracy
                            // gauge.
                            Game.gaugeValue = 6553603;
                            break;
                        case 4:
                            if (Game.keyFire) {
                                Game.touchPending = false;
                            }
                            if (Game.gaugeValue <= 6553600 && Game.gaugeValue > 0) {
                                break;
                            }
                            Game.subState = 6;
                            // The accuracy gauge starts at -10 (-655360) and moves by the base
                            // speed plus a difficulty term.
                            Game.gaugeValue = -655360;
                            Game.gaugeSpeed = -(Game.baseGaugeSpeed() + Game.difficultyBonus(Game.difficulty));
                            Game.gaugePhase = 0;
                            break;
                        case 5:
                            if (Game.pauseCounter > 5) {
                                Game.pauseCounter = 0;
                                Game.subState = 6;
                                break;
                            }
                            Game.pauseCounter++;
                            break;
                        case 6:
                            if (Game.keyFire) {
                                Game.touchPending = false;
                                // The whole part of the accuracy gauge, about -8..8, is the aiming
                                // error.
                                Game.shotAccuracy = Game.gaugeValue >> 16;
                                Game.subState = 8;
                                // An error under 2 is a good strike: quality 3 when power was also
                                // good (quality 1), otherwise 2.
                                if (Game.abs(Game.shotAccuracy) < 2) {
                                    if (Game.shotQuality == 1) {
                                        Game.shotQuality = 3;
                                        break;
                                    }
                                    Game.shotQuality = 2;
                                }
                                break;
                            }
                            // The accuracy gauge bounces between -8 and 8 (±524288).
                            if ((Game.gaugeValue += Game.gaugeSpeed) <= -524288) {
                                Game.gaugeValue = -524288;
                                Game.gaugeSpeed = -Game.gaugeSpeed;
                                break;
                            }
                            if (Game.gaugeValue >= 524288) {
                                Game.gaugeValue = 524288;
                                Game.gaugeSpeed = -Game.gaugeSpeed;
                            }
                            break;
                        case 8:
                            if (Game.clubType(Game.club) == 1) {
                                if (Game.swishPending) {
                                    Game.swishPending = false;
                                }
                                Game.playCue(8, 1);
                            } else {
                                // Swing sound is picked from the effective power: shotPower scaled
                                // by the club's percent, rounded to whole units by + 32768 >> 16.
                                playSwingSound(Game.shotPower * Game.clubPower(Game.club) / 100 + 32768 >> 16);
                            }
                            // Spin control is offered for every club type except type 1.
                            Game.spinEnabled = Game.clubType(Game.club) != 1;
                            Game.setState(2);
                            Game.setPrompt(0);
                            Game.backgroundReady = false;
                            break;
                        case 9:
                            // Counts down, then clears the hit rectangles once.
                            if (--Game.delayTimer <= 0) {
                                Game.delayTimer = 0;
                                HitRect.reset();
                            }
                            break;
                        case 10:
                            if (--Game.delayTimer <= 0) {
                                Game.delayTimer = 0;
                                Game.setState(0);
                                Game.backgroundReady = false;
                                if (Game.isOnGreen(Game.ballPos)) {
                                    Game.playCue(7, -1);
                                }
                                // -1 matches no case above, so this sub-state stays idle until
                                // something else sets it.
                                Game.subState = -1;
                            }
                            break;
                        default:
                            break;
                    }
                }
                switch (Game.viewMode) {
                    case 0:
                        if (Game.isHuman(Game.currentPlayer)) {
                            Game.aimChanged = false;
                            // Aim keys only act before the power gauge starts (sub-state 0 or 1).
                            if (Game.subState < 2) {
                                if (!Game.isKeyPressed(6) && (!Game.touchPending || Game.pressedButton == null || Game.pressedButton.id != 10)) {
                                    if (Game.state == 0) {
                                        Game.readKeys();
                                        if (Game.keyLeft && Game.subState == 0) {
                                            Game.redrawTerrain = true;
                                            Game.redrawScene = true;
                                            // aimTurn holds the visual turn for this frame, while
                                            // aimVelocity is limited to ±3 per frame and stops at
                                            // the aimOffset limit of ±120.
                                            Game.aimTurn = 40;
                                            Game.aimVelocity -= 40;
                                            // At the left limit only the leftward turn is
                                            // cancelled.
                                            if (Game.aimOffset <= -120) {
                                                if (Game.aimVelocity < 0) {
                                                    Game.aimTurn = 0;
                                                    Game.aimVelocity = 0;
                                                    break;
                                                }
                                            } else if (Game.aimVelocity < -3) {
                                                Game.aimVelocity = -3;
                                            }
                                            Game.gaugeTimer = 12;
                                            Game.redrawTerrain = true;
                                            Game.redrawScene = true;
                                        } else if (Game.keyRight && Game.subState == 0) {
                                            Game.redrawTerrain = true;
                                            Game.redrawScene = true;
                                            Game.aimTurn = -40;
                                            Game.aimVelocity += 40;
                                            if (Game.aimOffset >= 120) {
                                                if (Game.aimVelocity > 0) {
                                                    Game.aimTurn = 0;
                                                    Game.aimVelocity = 0;
                                                    break;
                                                }
                                            } else if (Game.aimVelocity > 3) {
                                                Game.aimVelocity = 3;
                                            }
                                            Game.gaugeTimer = 12;
                                        } else {
                                            Game.aimTurn = 0;
                                            Game.aimVelocity = 0;
                                        }
                                        // Up zooms in and down zooms out. aimZoom stays within
                                        // -10..10 while held and resets to 0 on release.
                                        if (!Game.keyUp && !Game.isKeyUp(Game.keyBindings[0][1])) {
                                            if (!Game.keyDown && !Game.isKeyDown(Game.keyBindings[0][1])) {
                                                Game.aimZoom = 0;
                                            } else {
                                                Game.redrawScene = true;
                                                Game.redrawTerrain = true;
                                                if (--Game.aimZoom < -10) {
                                                    Game.aimZoom = -10;
                                                }
                                                Game.gaugeTimer = 12;
                                            }
                                        } else {
                                            Game.redrawScene = true;
                                            Game.redrawTerrain = true;
                                            if (++Game.aimZoom > 10) {
                                                Game.aimZoom = 10;
                                            }
                                            Game.gaugeTimer = 12;
                                        }
                                        Game.touchPending = false;
                                    }
                                } else {
                                    // Cancel in the behind-ball view drops the input and pans the
                                    // camera over to the aim target.
                                    Game.touchPending = false;
                                    Game.aimTurn = 0;
                                    Game.aimZoom = 0;
                                    Menu.setVisible(false);
                                    int effectX = Game.projectX(Game.aimTarget[0]);
                                    int effectY = Game.projectY(Game.aimTarget[1]);
                                    // Only one effect runs at a time. A new one starts just below
                                    // the target, shifted sideways by a random amount of up to
                                    // ±120 units, and rises at one unit per frame.
                                    if (Game.effect == null) {
                                        int anim;
                                        if (Game.courseStyle[Game.course] == 0) {
                                            anim = Game.random(10, 11);
                                        } else {
                                            anim = 9;
                                        }
                                        (Game.effect = new Animation()).start(Game.sprites[16], anim);
                                        Game.effectPos[0] = effectX;
                                        Game.effectPos[1] = effectY;
                                        Game.effectPos[0] += Game.random(-120, 120) << 16;
                                        // 10485760 is 160 in 16.16.
                                        Game.effectPos[1] += 10485760;
                                        Game.effectVel[1] = -65536;
                                    }
                                    Game.cameraPanning = true;
                                    Game.playSound(-1);
                                    Game.resetInput();
                                    Game.inputDelay = 5;
                                }
                            }
                        }
                        break;
                    case 1:
                        // The touch shortcut (key 15 or button 200) moves the ball to the aim
                        // target and aims from there.
                        if (Game.touchEnabled && (Game.isKeyPressed(15) || Game.touchPending && Game.touchedButton != null && Game.touchedButton.id == 200)) {
                            Game.setVector(Game.ballPos, Game.aimTarget[0], Game.aimTarget[1], 0);
                            Game.copyVector(Game.ballStart, Game.ballPos);
                            HitRect.center();
                            Game.aimAngle = Game.atan2(Game.aimTarget[0] - Game.ballPos[0], Game.aimTarget[1] - Game.ballPos[1]);
                            Game.aimTurn = 0;
                            Game.aimZoom = 0;
                            Game.aimDirty = false;
                            Game.touchPending = false;
                        }
                        if (!Game.isKeyPressed(6) && (!Game.touchPending || Game.pressedButton == null || Game.pressedButton.id != 10)) {
                            if (!Game.cameraPanning) {
                                Game.readKeys();
                                if (Game.keyFire) {
                                    Game.touchPending = false;
                                    // The aim may deviate from the base angle by 375 (1500 * 120 /
                                    // 480), or by 208 on the green. Angles run over 4096 per full
                                    // turn.
                                    int maxAngle = (Game.isOnGreen(Game.ballStart) ? 832 : 1500) * 120 / 480;
                                    int diff;
                                    // Differences beyond the limit are brought back across the
                                    // 4096 wrap. Example: base 10, aim 4000 gives -3990, which
                                    // becomes 106.
                                    if ((diff = Game.baseAngle - Game.aimAngle) < -maxAngle) {
                                        diff = (diff + 4096) % 4096;
                                    } else if (diff > maxAngle) {
                                        diff = (diff - 4096) % 4096;
                                    }
                                    // Converts the angle back to aim offset units, so 375 maps to
                                    // the ±120 aimOffset limit.
                                    Game.aimOffset = diff * 480 / 1500;
                                    endHole(false);
                                } else if (Game.pressedButton == null && Game.touchY >= 0 && !Game.cameraPanning) {
                                    if (Game.dragging) {
                                        // A drag that starts outside touchArea scrolls the map
                                        // toward the touch point. One that starts inside is handed
                                        // over to held-drag mode.
                                        if (!Game.touchArea.contains(Game.touchX, Game.touchY)) {
                                            Game.scrollToTouch = true;
                                            Game.scrollX = Game.camera[0] + Game.toFixed(Game.screenToMapX(Game.touchX));
                                            Game.scrollY = Game.camera[1] + Game.toFixed(Game.screenToMapY(Game.touchY));
                                            Game.dragActive = false;
                                        } else {
                                            Game.dragActive = true;
                                            Game.dragging = false;
                                        }
                                    } else if (Game.touchHeld && Game.dragActive) {
                                        Game.scrollToTouch = true;
                                        Game.scrollX = Game.camera[0] + Game.toFixed(Game.screenToMapX(Game.touchX));
                                        Game.scrollY = Game.camera[1] + Game.toFixed(Game.screenToMapY(Game.touchY));
                                    }
                                    // A released touch ends any scroll or drag.
                                    if (Game.touchPending) {
                                        Game.touchPending = false;
                                        Game.scrollToTouch = false;
                                        Game.dragActive = false;
                                        Game.dragging = false;
                                    }
                                    if (Game.scrollToTouch) {
                                        Game.scrollCamera(false);
                                    }
                                } else {
                                    Game.dragging = false;
                                }
                            }
                            break;
                        }
                        // Cancel in the map view drops touch state and returns the camera.
                        Game.touchPending = false;
                        Game.dragging = false;
                        Game.touchIndex = -1;
                        Game.resetCamera(true);
                        Game.playSound(-1);
                        Game.resetInput();
                        Game.inputDelay = 5;
                        break;
                    case 2:
                        if (Game.isHuman(Game.currentPlayer)) {
                            Menu.confirm();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                Game.updateAnimations();
                // Pressing fire during the last 5 frames of the backswing, on even frames, away
                // from the green, with the swing offset within ±4, upgrades the shot to quality 4.
                if (Game.golfers[0].getFrame() > Game.golfers[0].animation.getLength(Game.golfers[0].getAnimation()) - 5 && Game.frameCount % 2 == 0 && Game.isHuman(Game.currentPlayer) && !Game.isOnGreen(Game.ballStart) && Game.keyFire && Game.swingOffset() >= -4 && Game.swingOffset() <= 4) {
                    Game.touchPending = false;
                    Game.shotQuality = 4;
                }
                if (Game.isSwingDone() || Game.isImpact()) {
                    // Impact sound depends on the club: type 1 only sounds on a clean strike,
                    // clubs 0..2 and 7..8 have their own, and the rest share one.
                    if (Game.clubType(Game.club) == 1) {
                        if (Game.swingOffset() >= -4 && Game.swingOffset() <= 4) {
                            Game.playSound(9);
                        }
                    } else if (Game.club >= 0 && Game.club <= 2) {
                        Game.playSound(7);
                    } else if (Game.club >= 7 && Game.club <= 8) {
                        Game.playSound(8);
                    } else {
                        Game.playSound(10);
                    }
                    // Moves to state 18 to resolve the strike.
                    Game.setState(18);
                    if (Game.viewMode == 2) {
                        Game.fullRedraw = true;
                    }
                }
                break;
            case 5:
                if (Game.spinEnabled) {
                    Menu.showSpinControl();
                }
                updateBallPhysics();
                break;
            case 6:
                Menu.confirm();
                break;
            case 9:
                Game.stateTimer--;
                if (Game.stateTimer < 0) {
                    Game.stateTimer = 0;
                    Game.placeBall(Game.ballPos);
                    Game.setState(19);
                }
                break;
            case 18:
                if (Game.spinEnabled) {
                    Menu.showSpinControl();
                }
                if (Game.isImpact()) {
                    // A swing offset outside ±4 at impact is a miss. It shows message 143, spends
                    // the stroke through state 13 and skips the flight.
                    if (Game.swingOffset() < -4 || Game.swingOffset() > 4) {
                        Menu.setVisible(false);
                        Game.setPrompt(5);
                        Scene.setBanner(Game.boldFont, 0);
                        Game.showMessage(Game.getText(143), 120, 160, 3, 7, 102, 20);
                        playClubAnimation();
                        Game.centerCamera(Game.ballPos);
                        Game.setState(13);
                        Game.shotResult = -1;
                        Game.scheduleEvent(20, Game.pendingMenu - 2, true);
                        Game.playSound(-1);
                        Game.lastShotKind = 2;
                        break;
                    }
                    // Ground type 2 keeps the previous shot kind. Otherwise quality 3 or better
                    // counts as a good shot.
                    if (Game.groundTypeAt(Game.ballStart) != 2) {
                        if (Game.shotQuality >= 3) {
                            Game.lastShotKind = 1;
                        } else {
                            Game.lastShotKind = 0;
                        }
                    }
                }
                // The animation keeps playing until it ends, but a miss stops here so its swing
                // result is not computed.
                if (!Game.isSwingDone()) {
                    Game.updateAnimations();
                    if (Game.swingOffset() < -4 || Game.swingOffset() > 4) {
                        break;
                    }
                }
                if (Game.isSwingDone()) {
                    Game.cachedPath = null;
                    if (Game.swingOffset() < -4 || Game.swingOffset() > 4) {
                        if (Game.isOnGreen(Game.ballStart)) {
                            // A miss on the green still nudges the ball by an accuracy of ±4 in
                            // the swing's direction, with zero power.
                            Game.shotAccuracy = ((Game.swingOffset() <= 0) ? -1 : 1) << 2;
                        }
                        Game.shotPower = 0;
                    }
                    if (Game.isSpinClub(Game.club)) {
                        Game.spinEnabled = false;
                    }
                    if (Game.isHuman(Game.currentPlayer)) {
                        // Only human shots are simulated here, from gauge power scaled by the
                        // club's percent.
                        int newHitPower = Game.shotPower * Game.clubPower(Game.club) / 100;
                        int pwr = Game.powerToSpeed(newHitPower);
                        if (Game.shotQuality == 4) {
                            pwr += 5;
                        }
                        // Swing offset turns into a sideways error: 24/10 per unit, in the
                        // opposite direction.
                        int i3 = (24 * -Game.swingOffset()) / 10;
                        if (Game.isOnGreen(Game.ballStart) && Game.clubType(Game.club) == 1) {
                            // On the green with a club of type 1 the error depends on the lie:
                            // quartered for lie 0 and multiplied by 1.5 for lie 2. Off the green
                            // lie 1 triples it and lie 2 multiplies it by five.
                            if (Game.lie == 0) {
                                i3 >>= 2;
                            } else if (Game.lie == 2) {
                                i3 = (3 * i3) / 2;
                            }
                            int hitPower = Game.targetPower - Game.shotPower;
                            if (Game.magnitude(hitPower) > (3200 << 10) && Game.lie != 0 && Game.lie == 2) {
                            }
                            // Putting power is kept within 1..100 in 16.16.
                            if ((Game.shotPower = Game.targetPower - hitPower) < 65536) {
                                Game.shotPower = 65536;
                            } else if (Game.shotPower > (100 << 16)) {
                                Game.shotPower = (100 << 16);
                            }
                            pwr = Game.powerToSpeed(Game.shotPower * Game.clubPower(Game.club) / 100);
                            Game.boostActive = false;
                        } else if (Game.lie == 1) {
                            i3 *= 3;
                        } else if (Game.lie == 2) {
                            i3 *= 5;
                        }
                        // Player accuracy removes accuracy/9 of the error. Accuracy 9 removes all
                        // of it.
                        i3 -= (i3 * Game.accuracyOf(Game.currentPlayer)) / 9;
                        // i3 / 4 is taken as degrees and converted to 4096-per-turn units.
                        // Example: i3 = 40 gives (10 << 11) / 180 = 113.
                        int i5 = ((i3 >> 2) << 11) / 180;
                        int trueAngle = Game.aimAngle - i5;
                        Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, pwr, Game.ballPos, trueAngle, true, Game.spinEnabled, false, true, true, false, 6553);
                        // On the green a ball that runs past the hole is retried with less power
                        if (Game.isOnGreen(Game.ballStart) && Game.shotResult == 3 && (newHitPower = Game.shotPower - (15 << 16)) > 0) {
                            int retryPwr = Game.powerToSpeed(newHitPower * Game.clubPower(Game.club) / 100);
                            if ((Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, retryPwr, Game.ballPos, trueAngle, true, Game.spinEnabled, false, true, false, false, 6553)) == 3) {
                                if ((newHitPower = Game.shotPower - (25 << 16)) > 0) {
                                    retryPwr = Game.powerToSpeed(newHitPower * Game.clubPower(Game.club) / 100);
                                    if ((Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, retryPwr, Game.ballPos, trueAngle, true, Game.spinEnabled, false, true, false, false, 6553)) == 3) {
                                        // overshootLevel 2 means even 25 less power still runs
                                        // past; 1 means 15 less was enough.
                                        Game.overshootLevel = 2;
                                    }
                                }
                                // After a trial that still runs past, the final putt uses full
                                // power plus 40.
                                pwr = Game.powerToSpeed(Game.shotPower * Game.clubPower(Game.club) / 100) + 40;
                                if (Game.overshootLevel == 0) {
                                    Game.overshootLevel = 1;
                                }
                            }
                            Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, pwr, Game.ballPos, trueAngle, true, Game.spinEnabled, false, true, true, false, 6553);
                        }
                    }
                    Game.spinTop = 0;
                    Game.spinSide = 0;
                    Game.boostActive = false;
                    // The follow camera sits 20 units behind the hole and looks 2000 units past
                    // it, on the line from the ball. sin and cos are 12-bit, hence >> 12.
                    int angle = Game.atan2(Game.holePos[0] - Game.ballStart[0], Game.holePos[1] - Game.ballStart[1]);
                    int sinAngle = Game.sin(angle);
                    int cosAngle = Game.cos(angle);
                    int f1H = Game.terrainHeight(Game.ballPos[0], Game.ballPos[1]);
                    Game.cameraTarget[0] = Game.holePos[0] + (int) (131072000L * cosAngle >> 12);
                    Game.cameraTarget[1] = Game.holePos[1] - (int) (131072000L * sinAngle >> 12);
                    Game.cameraTarget[2] = f1H;
                    Game.cameraEye[0] = Game.holePos[0] - (int) (1310720L * cosAngle >> 12);
                    Game.cameraEye[1] = Game.holePos[1] + (int) (1310720L * sinAngle >> 12);
                    // The eye is 20 units (1310720) above the ground.
                    Game.cameraEye[2] = f1H + 1310720;
                    Game.lookAt(Game.cameraMatrix, Game.cameraEye, Game.cameraTarget);
                    Game.setState(5);
                    // Off the green outside the aim view, the golfer animation and the quality
                    // message show. Quality 4 grants achievement 25 once and saves.
                    if (Game.viewMode != 2 && !Game.isOnGreen(Game.ballPos)) {
                        playClubAnimation();
                        Menu.setVisible(true);
                        Game.centerCamera(Game.ballPos);
                        Scene.setBanner(Game.resultBanner, 0);
                        if (Game.shotQuality == 4 && Game.bonusAvailable && Game.achievementsEnabled != 0) {
                            Game.showMessage(Game.getText(419), 120, 160, 3, 7, 102, 20);
                            if (Game.achievements[25] == 0) {
                                Game.achievements[25] = 1;
                                Game.achievementsChanged = true;
                            }
                            Game.bonusAvailable = false;
                            Records.save(true);
                        } else {
                            // Messages 138..142 follow shotQuality 0..4.
                            Game.showMessage(Game.getText(138 + Game.shotQuality), 120, 160, 3, 7, 102, 20);
                        }
                    } else {
                        Game.playCue(9, 1);
                    }
                }
                break;
            case 30:
                if (Game.swishPending) {
                    Game.swishPending = false;
                }
                Game.updateResults();
                break;
            case 11:
                Game.stateTimer--;
                // A skip jumps straight to the scoreboard.
                if (Game.keySkip || Game.skipToResults) {
                    Game.stateTimer = -1;
                }
                if (Game.stateTimer < 0) {
                    Game.stateTimer = -1;
                    Game.setState(41);
                    Game.skipToResults = false;
                }
                break;
            case 13:
                // Swing phase 4 is set by endHole. The missed stroke is counted only then.
                if (Game.swingPhase == 4) {
                    Game.strokes++;
                    Game.totalStrokes++;
                    if (Game.isOnGreen(Game.ballStart)) {
                        Game.playCue(7, -1);
                    } else {
                        playClubAnimation();
                    }
                    Game.setState(19);
                }
                break;
            case 41:
                Game.updateScoreboard();
                break;
            case 48:
                Game.updateMapView();
                break;
            case 14:
                Game.updatePause();
                break;
            case 16:
                try {
                    if (Game.loadStep == 0) {
                        // Clears the top 4 bits of both players' flags before the course loads.
                        for (int i4 = 0; i4 < 2; i4++) {
                            Game.playerFlags[i4] &= 0xfffffff;
                        }

                        Game.loadCourse();
                    }
                    // Loading is split across frames by loadStep, with a garbage collection in the
                    // middle step.
                    if (Game.loadStep == 1) {
                        System.gc();
                    }
                    if (Game.loadStep == 2) {
                        Game.finishLoading();
                        Menu.open(13, true);
                    }
                } catch (Exception e) {
                    Menu.open(13, true);
                }
                break;
            case 56:
                if (Game.isSwingDone() || (Game.viewMode) == 1) {
                    if (Game.helpPage == 0) {
                        Game.resetHitRects();
                        int textId = 186;
                        String helpText = new StringBuffer().append(Game.getText(textId)).append("\n\n").toString();
                        textId = 187;
                        Game.showDialog(helpText, Game.getText(textId), 0, 65661, 3, false, 0);
                        textId = Integer.MAX_VALUE;
                        // Integer.MAX_VALUE is passed as the dialog timer's first argument.
                        Game.setDialogTimer(textId, 5);
                    }
                } else {
                    Game.updateAnimations();
                }
                break;
            case 52:
                // A negative timer means the hole result has not been shown yet. This block runs
                // once, then sets the timer to 30.
                if (Game.stateTimer < 0) {
                    if (Game.isHuman(Game.currentPlayer)) {
                        Game.holeScore = 0;
                    }
                    // Score relative to par: -1 birdie, -2 eagle, -3 albatross, and positive
                    // values are bogeys.
                    int diff = Game.strokes - Game.getPar(Game.holeNumber);
                    String str = "";
                    int textId = 0;
                    int fontSize = 7;
                    int color = 105;
                    int bonus = 0;

                    Game.scoreText = null;
                    // A hole in one takes precedence over par comparison and resets all streaks.
                    if (Game.strokes == 1) {
                        textId = 117;
                        fontSize = 3;
                        color = 104;
                        Game.startFireworks();
                        Game.playSound(-1);
                        Game.playCue(17, 1);
                        if (Game.isHuman(Game.currentPlayer)) {
                            bonus = 1000;
                            Game.parStreak = 0;
                            Game.birdieStreak = 0;
                            Game.eagleStreak = 0;
                            if (Game.achievements[19 + Game.course] == 0 && Game.achievementsEnabled != 0) {
                                Game.achievements[19 + Game.course] = 1;
                                Game.achievementsChanged = true;
                            }
                        }
                    } else {
                        switch (diff) {
                            case -3:
                                // On a bonus hole, any score at par or better gives message 130
                                // and 700 points, and achievement 7 the first time. Streaks are
                                // left alone.
                                if (Game.bonusHole) {
                                    textId = 130;
                                    Game.setCrowdReaction(-1);
                                    Game.playCue(17, 1);
                                    if (Game.isHuman(Game.currentPlayer)) {
                                        bonus = 700;
                                        if (Game.achievements[7] == 0 && Game.achievementsEnabled != 0) {
                                            Game.achievements[7] = 1;
                                            textId = 360;
                                            Game.achievementsChanged = true;
                                        }
                                    }
                                    break;
                                }
                                fontSize = 3;
                                color = 104;
                                textId = 118;
                                Game.setCrowdReaction(-1);
                                Game.playCue(17, 1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = 800;
                                    Game.parStreak = 0;
                                    Game.birdieStreak = 0;
                                    Game.eagleStreak = 0;
                                }
                                break;
                            case -2:
                                if (Game.bonusHole) {
                                    textId = 130;
                                    Game.setCrowdReaction(-1);
                                    Game.playCue(17, 1);
                                    if (Game.isHuman(Game.currentPlayer)) {
                                        bonus = 700;
                                        if (Game.achievements[7] == 0 && Game.achievementsEnabled != 0) {
                                            Game.achievements[7] = 1;
                                            textId = 360;
                                            Game.achievementsChanged = true;
                                        }
                                    }
                                    break;
                                }
                                fontSize = 0;
                                color = 106;
                                textId = 119;
                                Game.setCrowdReaction(-1);
                                Game.playCue(17, 1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = 600;
                                    Game.eagleStreak++;
                                    Game.parStreak = 0;
                                    Game.birdieStreak = 0;
                                    if (Game.achievements[16] == 0 && Game.achievementsEnabled != 0) {
                                        Game.achievements[16] = 1;
                                        textId = 354;
                                        Game.achievementsChanged = true;
                                    }
                                }
                                break;
                            case -1:
                                if (Game.bonusHole) {
                                    textId = 130;
                                    Game.setCrowdReaction(-1);
                                    Game.playCue(17, 1);
                                    if (Game.isHuman(Game.currentPlayer)) {
                                        bonus = 700;
                                        if (Game.achievements[7] == 0 && Game.achievementsEnabled != 0) {
                                            Game.achievements[7] = 1;
                                            textId = 360;
                                            Game.achievementsChanged = true;
                                        }
                                    }
                                    break;
                                }
                                fontSize = 0;
                                color = 106;
                                textId = 120;
                                Game.setCrowdReaction(-1);
                                Game.playCue(16, 1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = 400;
                                    Game.birdieStreak++;
                                    Game.parStreak = 0;
                                    Game.eagleStreak = 0;
                                    if (Game.achievements[13] == 0 && Game.achievementsEnabled != 0) {
                                        Game.achievements[13] = 1;
                                        textId = 355;
                                        Game.achievementsChanged = true;
                                    }
                                }
                                break;
                            case 0:
                                if (Game.bonusHole) {
                                    textId = 130;
                                    Game.setCrowdReaction(-1);
                                    Game.playCue(17, 1);
                                    if (Game.isHuman(Game.currentPlayer)) {
                                        bonus = 700;
                                        if (Game.achievements[7] == 0 && Game.achievementsEnabled != 0) {
                                            Game.achievements[7] = 1;
                                            textId = 360;
                                            Game.achievementsChanged = true;
                                        }
                                    }
                                    break;
                                }
                                textId = 121;
                                Game.setCrowdReaction(-1);
                                Game.playCue(10, 1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = 200;
                                    Game.parStreak++;
                                    Game.birdieStreak = 0;
                                    Game.eagleStreak = 0;
                                    if (Game.achievements[6] == 0 && Game.achievementsEnabled != 0) {
                                        Game.achievements[6] = 1;
                                        textId = 356;
                                        Game.achievementsChanged = true;
                                    }
                                }
                                break;
                            case 1:
                                textId = 122;
                                Game.setCrowdReaction(-1);
                                Game.playCue(11, 1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = -100;
                                    Game.parStreak = 0;
                                    Game.birdieStreak = 0;
                                    Game.eagleStreak = 0;
                                }
                                break;
                            case 2:
                                textId = 123;
                                Game.setCrowdReaction(-1);
                                Game.playCue(11, 1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = -200;
                                    Game.parStreak = 0;
                                    Game.birdieStreak = 0;
                                    Game.eagleStreak = 0;
                                }
                                break;
                            case 3:
                                textId = 124;
                                Game.setCrowdReaction(-1);
                                Game.playCue(11, 1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = -300;
                                    Game.parStreak = 0;
                                    Game.birdieStreak = 0;
                                    Game.eagleStreak = 0;
                                }
                                break;
                            default:
                                // Scores beyond the named cases are shown as a number plus a
                                // suffix. Worse than triple bogey loses 100 per stroke. Better
                                // than -3 that is not an ace earns 600.
                                if (diff > 0) {
                                    str = new StringBuffer().append(diff).append(Game.getText(125)).toString();
                                    Game.playCue(11, 1);
                                    Game.setCrowdReaction(-1);
                                    if (Game.isHuman(Game.currentPlayer)) {
                                        bonus = -(diff * 100);
                                        Game.parStreak = 0;
                                        Game.birdieStreak = 0;
                                        Game.eagleStreak = 0;
                                    }
                                    break;
                                }
                                str = new StringBuffer().append(0 - diff).append(Game.getText(126)).toString();
                                Game.playCue(10, 1);
                                Game.setCrowdReaction(-1);
                                if (Game.isHuman(Game.currentPlayer)) {
                                    bonus = 600;
                                    Game.parStreak = 0;
                                    Game.birdieStreak = 0;
                                    Game.eagleStreak = 0;
                                }
                                break;
                        }
                    }
                    // Off the green, a finished human hole returns to the behind-ball view in
                    // sub-state 11, which hides the aim marker and minimap.
                    if (Game.isHuman(Game.currentPlayer) && !Game.isOnGreen(Game.ballStart)) {
                        endHole(true);
                        Game.subState = 11;
                        if (diff <= 0) {
                            Game.playCue(10, 1);
                        } else {
                            Game.playCue(11, 1);
                        }
                    }
                    // Streak bonuses for consecutive pars, birdies and eagles
                    if ((Game.holeCount) > 1 && (Game.birdieStreak > 2 || Game.parStreak > 2 || Game.eagleStreak > 2)) {
                        if ((Game.parStreak) == 3) {
                            bonus += 400;
                        } else if ((Game.parStreak) == 5) {
                            bonus += 600;
                        } else if ((Game.parStreak) == 7) {
                            bonus += 800;
                        } else if ((Game.parStreak) == 9) {
                            bonus += 1100;
                        } else if ((Game.parStreak) == 11) {
                            bonus += 1500;
                        } else if ((Game.parStreak) == 18) {
                            bonus += 5000;
                        }
                        if ((Game.birdieStreak) == 3) {
                            bonus += 800;
                        } else if ((Game.birdieStreak) == 5) {
                            bonus += 1200;
                        } else if ((Game.birdieStreak) == 7) {
                            bonus += 1600;
                        } else if ((Game.birdieStreak) == 9) {
                            bonus += 2000;
                        } else if ((Game.birdieStreak) == 11) {
                            bonus += 2400;
                        } else if ((Game.birdieStreak) == 18) {
                            bonus += 10000;
                        }
                        if ((Game.eagleStreak) == 3) {
                            bonus += 1000;
                        } else if ((Game.eagleStreak) == 5) {
                            bonus += 1500;
                        } else if ((Game.eagleStreak) == 7) {
                            bonus += 2000;
                        } else if ((Game.eagleStreak) == 9) {
                            bonus += 2500;
                        } else if ((Game.eagleStreak) == 11) {
                            bonus += 3000;
                        } else if ((Game.eagleStreak) == 18) {
                            bonus += 12500;
                        }
                    }
                    if (Game.isHuman(Game.currentPlayer)) {
                        if (Game.bonusHole) {
                            Game.bonusHole = false;
                        }
                        if (Game.achievements[4] == 0) {
                            Game.achievements[4] = 1;
                            Game.achievementsChanged = true;
                        }
                        // Only human players record a hole score.
                        Game.holeScore = bonus;
                    }
                    if (textId != 0) {
                        str = Game.getText(textId);
                    }
                    // Banner frame is diff + 4, so -3 maps to 1 and par maps to 4.
                    Scene.setBanner(Game.scoreBanner, diff + 4);
                    Game.showMessage(str, 120, 125, 3, fontSize, color, 20);

                    Game.stateTimer = 30;
                    Records.save(true);
                }
                if (Game.stateTimer > 0) {
                    Game.stateTimer--;
                }
                // The crowd reacts a second time 10 frames in, for a human at par or better who
                // did not ace the hole.
                if (Game.isHuman(Game.currentPlayer) && Game.strokes - Game.getPar(Game.holeNumber) <= 0 && Game.stateTimer == 20 && Game.strokes != 1) {
                    Game.setCrowdReaction(-1);
                }
                if (!Game.isSwingDone()) {
                    Game.updateAnimations();
                } else {
                    boolean flag1 = false;
                    // Leaves the result screen only after the animation has ended and the timer
                    // has run out.
                    if (Game.stateTimer <= 0) {
                        flag1 = true;
                    }
                    if (flag1) {
                        Game.setState(19);
                        Game.scoreText = null;
                    }
                }
                break;
            default:
                break;
        }
        switch (Game.viewMode) {
            case 0:
                Scene.invalidate();
                break;

            case 1:
                // A changed target recomputes the distance from the ball and drops any zoom.
                if (Game.aimDirty) {
                    Game.aimDistance = Game.aimDistanceBetween(Game.ballPos, Game.aimTarget);
                    Game.aimZoom = 0;
                }
                Menu.handleAimKeys();
                // The map view zooms in whole units per frame, limited to 1..the best club's
                // range.
                Game.aimDistance += Game.aimZoom << 16;
                if (Game.aimDistance < 65536) {
                    Game.aimDistance = 65536;
                }
                int maxAim = Game.maxRange(Game.bestClub()) << 16;
                if (Game.aimDistance > maxAim) {
                    Game.aimDistance = maxAim;
                }
                if (Game.aimKeysHeld) {
                    HitRect.zoomTo((Game.aimDistance >> 16));
                    HitRect.apply();
                }
                if (Game.aimKeysHeld || Game.aimDirty) {
                    int lastAngle = Game.aimAngle;
                    int lastBall0 = Game.aimTarget[0];
                    int lastBall1 = Game.aimTarget[1];
                    // Adding just under half a unit rounds the distance. The >> 11 undoes the
                    // 12-bit sin and cos and doubles the result, since dist is scaled by 2^16 and
                    // by 2^12 from the trig.
                    int dist = Game.aimDistance + 32767;
                    long l2b_0 = (((long) Game.cos(lastAngle) * (long) dist) >> 11);
                    long l2b_1 = (((long) Game.sin(lastAngle) * (long) dist) >> 11);
                    Game.aimTarget[0] = Game.ballPos[0] + (int) l2b_0;
                    Game.aimTarget[1] = Game.ballPos[1] - (int) l2b_1;
                    // When the new target is blocked, the move is undone if it also swings past
                    // the ±120 aim offset.
                    if (Game.isAimBlocked()) {
                        int maxAngle = (Game.isOnGreen(Game.ballStart) ? 832 : 1500) * 120 / 480;
                        int diff = Game.baseAngle - Game.aimAngle;
                        if (diff < -maxAngle) {
                            diff = (diff + 4096) % 4096;
                        } else if (diff > maxAngle) {
                            diff = (diff - 4096) % 4096;
                        }
                        diff = diff * 480 / 1500;
                        if (diff >= 120 || diff <= -120) {
                            Game.aimTarget[0] = lastBall0;
                            Game.aimTarget[1] = lastBall1;
                            Game.aimAngle = lastAngle;
                            Game.aimDistance = Game.aimDistanceBetween(Game.ballStart, Game.aimTarget);
                        }
                    }
                    // Bit 1 of dirtyFlags marks the aim as changed.
                    Game.dirtyFlags |= 0x02;
                }
                Game.aimDirty = false;
                if (Game.state == 0) {
                    if (Game.cameraPanning) {
                        // 87 and 116 units offset the camera origin to the point it centres.
                        int l2CheckX = Game.camera[0] + (87 << 16);
                        int l2CheckY = Game.camera[1] + (116 << 16);
                        long l2dx = (Game.aimTarget[0] - l2CheckX) >> 16;
                        long l2dy = (Game.aimTarget[1] - l2CheckY) >> 16;
                        int dist = (int) Game.root(l2dx * l2dx + l2dy * l2dy);
                        // Pans toward the target at up to 15 units per frame in fixed point.
                        // Example: 30 units off gives a move of half the offset.
                        if (dist > 15) {
                            int moveX = (Game.aimTarget[0] - l2CheckX) * 15 / dist;
                            int moveY = (Game.aimTarget[1] - l2CheckY) * 15 / dist;
                            int diff = Game.aimTarget[1] - Game.camera[1] - (116 << 16);
                            // Within one unit vertically, the last vertical step snaps exactly.
                            if (diff < 65536 && diff > -65536) {
                                moveY = diff;
                            }
                            Game.camera[0] += moveX;
                            Game.camera[1] += moveY;
                            boolean m1 = false;
                            boolean m2 = false;
                            if (Game.camera[0] < 0) {
                                Game.camera[0] = 0;
                                m1 = true;
                            }
                            // The camera is kept inside the map: 16 units per tile, minus the
                            // visible 174 by 232 units.
                            int maxBound = ((16 * Game.mapWidth) - 174) << 16;
                            if (Game.camera[0] > maxBound) {
                                Game.camera[0] = maxBound;
                                m1 = true;
                            }
                            if (Game.camera[1] < 0) {
                                Game.camera[1] = 0;
                                m2 = true;
                            }
                            maxBound = ((16 * Game.mapHeight) - 232) << 16;
                            if (Game.camera[1] > maxBound) {
                                Game.camera[1] = maxBound;
                                m2 = true;
                            }
                            // Panning stops when both axes are clamped, or when the only moving
                            // axis is clamped.
                            if ((m1 && m2) || (m1 && moveY == 0) || (m2 && moveX == 0)) {
                                Game.cameraPanning = false;
                            }
                        } else {
                            Game.cameraPanning = false;
                        }
                    } else {
                        Game.centerCamera(Game.aimTarget);
                    }
                }
                Game.aimFrames++;
                if (Game.state == 0) {
                    Game.updateAim();
                }
                break;

            case 2:
                Game.aimFrames++;
                Game.aimChanged = false;
                if (Game.isKeyHeld(512)) {
                    Game.aimTurn = 0;
                }
                if (Game.aimDirty) {
                    Game.aimAngle = Game.atan2(Game.aimTarget[0] - Game.ballPos[0], Game.aimTarget[1] - Game.ballPos[1]);
                    Game.aimTurn = 0;
                    Game.aimDistance = Game.aimDistanceBetween(Game.ballPos, Game.aimTarget);
                    Game.aimZoom = 0;
                }
                Menu.handleAimKeys();
                // In the aim screen aimZoom is added unscaled, unlike the map view.
                Game.aimDistance += Game.aimZoom;
                if (Game.aimDistance < 65536) {
                    Game.aimDistance = 65536;
                }
                maxAim = Game.maxRange(Game.bestClub()) << 16;
                if (Game.aimDistance > maxAim) {
                    Game.aimDistance = maxAim;
                }
                boolean moveBall = (Game.aimTurn != 0 || Game.aimZoom != 0) ? true : false;
                if (Game.aimZoom != 0) {
                    HitRect.zoomTo((Game.aimDistance >> 16));
                }
                if (moveBall) {
                    int lastAngle = Game.aimAngle;
                    long l2c_0 = (((long) Game.cos(lastAngle) * (long) Game.aimDistance) >> 11);
                    long l2c_1 = (((long) Game.sin(lastAngle) * (long) Game.aimDistance) >> 11);
                    Game.aimTarget[0] = Game.ballPos[0] + (int) l2c_0;
                    Game.aimTarget[1] = Game.ballPos[1] - (int) l2c_1;
                    Game.isAimBlocked();
                }
                Game.aimDirty = false;
                Game.aimSprite.tick();
                break;

            default:
                break;
        }
        Game.endFrame();
    }

    /**
     * Paints the current view, then soft keys, transitions and the debug overlay.
     */
    static void render(Graphics canvas) {
        if (Game.state == 16) {
            Course.drawBackdrop(canvas);
            String s = new StringBuffer().append(Game.getText(70)).append("...").toString();
            Game.mainFont.setPalette(0);
            Game.mainFont.drawString(canvas, s, 120, 301, 33);
            return;
        }
        switch (Game.viewMode) {
            case 0:
                Graphics g1 = canvas;
                if (!Game.viewReady) {
                    try {
                        AimView.init();
                    } catch (Exception exception) {
                    }
                }
                if (!Game.backgroundReady) {
                    // The buffer clip is reset once after each background invalidation.
                    Game.setClip(Game.bufferGraphics, 0, 0, 240, 320);
                    Game.backgroundReady = true;
                }
                Game.setClip(g1, 0, 0, 240, 320);
                if (Game.redrawScene) {
                    // After the HUD is drawn, only the band between it and the bottom panel is
                    // repainted.
                    if (Game.hudDrawn) {
                        Game.setClip(g1, 0, 41, 240, 145);
                    } else {
                        Game.setClip(g1, 0, 0, 240, 186);
                    }
                    Scene.draw(g1);
                }
                Game.setClip(g1, 0, 0, 240, 320);
                if (Game.redrawTerrain || Game.state == 2 || Game.state == 18) {
                    AimView.prepare();
                }
                if (Game.redrawScene) {
                    Game.drawTerrain(g1, 0);
                }
                if (Game.redrawScene && Game.isHuman(Game.currentPlayer) && Game.subState != 11) {
                    int yp = 120;
                    // When the hole is off screen, the marker is placed from its angle to the aim
                    // line: 240 pixels for each 750 angle units, clamped to 48..192.
                    if (Game.holeScreenX < 0 || Game.holeScreenX >= 240) {
                        long ax = Game.cos(Game.aimAngle);
                        long ay = Game.sin(Game.aimAngle);
                        long bx2 = Game.holePos[0] - Game.ballStart[0];
                        long by2 = -(Game.holePos[1] - Game.ballStart[1]);
                        long bxr = ((bx2 * ax) + (by2 * ay)) >> 12;
                        long byr = -(((by2 * ax) - (bx2 * ay)) >> 12);
                        // & 0xfff wraps to one turn. The two tests below map the result to
                        // -2048..2048.
                        int aim = Game.atan2((int) bxr, (int) byr) & 0xfff;
                        if (aim > 2048) {
                            aim = aim - 4096;
                        }
                        if (aim < -2048) {
                            aim = aim + 4096;
                        }
                        yp -= ((aim * 480 / 2) / 750);
                    } else {
                        yp = Game.holeScreenX;
                    }
                    if (yp > 192) {
                        yp = 192;
                    } else if (yp < 48) {
                        yp = 48;
                    }
                    Game.markerX = yp;
                    Game.sprites[8].drawFrame(g1, 38, Game.markerX, 78, 0, 0, 0);
                    Game.boldFont.setPalette(0);
                    String s0 = Game.formatDistance(Game.distance(Game.ballStart, Game.holePos));
                    Game.boldFont.drawString(g1, s0, Game.markerX, 55, 17);
                }
                if (Game.state == 0 || Game.state == 19 && Game.shotResult != 3 || Game.state == 13 || Game.state == 2) {
                    if (Game.subState == 0 && Game.state == 0 && Game.viewReady) {
                        if (Game.gaugeTimer > 0) {
                            AimView.drawGauge(g1);
                        }
                    }

                    drawIcon(g1, 40, 40 + 80, 320 - 32);
                    drawIcon(g1, 24, 40 + 80, 320 - 34);
                }

                // Bit 0 of keyFlags[0] is cleared before button 0 is drawn.
                Game.keyFlags[0] &= 0xfffffffe;
                Game.drawButton(0, g1, 40 + 80, 320 - 34);
                if (Game.redrawScene && Game.isHuman(Game.currentPlayer) && Game.subState != 11) {

                    Game.updateMinimap();
                    Course.drawMinimap(g1, Game.minimapX, 155);
                }
                Game.setClip(g1, 0, 0, 240, 320);
                drawHeader(g1);

                if (Game.redrawScene) {
                    // Rounds the wind angle, in degrees, to one of 8 compass sectors. Example: 90
                    // gives (900 + 225) / 450 = 2.
                    int i4 = (Game.windAngle * 10 + 225) / 450 & 0x07; // 0 ~ 7

                    Graphics g2 = g1;
                    // The wind box is drawn only on a human player's aiming turn.
                    if (!(!Game.isHuman(Game.currentPlayer) || Game.state != 0)) {
                        Game.setClip(g2, 240 - 75, 0, 75, 41);

                        g2.setColor(Game.skyColors[Game.course]);
                        g2.fillRect(240 - 75, 0, 75, 41);

                        Game.setClip(g2, 0, 0, 240, 320);

                        int yp = 55 - (Game.mainFont.getHeight() + Game.mainFont.getBaseline());
                        if (Game.windSpeed == 0) {
                            String s0 = Game.getText(163);
                            Game.boldFont.setPalette(0);
                            Game.boldFont.drawString(g2, s0, 177, 55 - Game.boldFont.getHeight(), 0);
                        } else {
                            if (Game.windSprite.getSequence() != Game.windSequences[i4]) {
                                Game.windSprite.setSequence(Game.windSequences[i4]);
                            }
                            yp -= 12;

                            Game.windSprite.setPosition(240 - 50, yp);
                            Game.windSprite.paint();

                            String s1 = new StringBuffer().append(Game.windSpeed).append(" ").append(Game.getText(162)).toString();
                            Game.boldFont.setPalette(0);

                            Game.boldFont.drawString(g2, s1, 240 - 50, 55 - Game.boldFont.getHeight(), 24);
                        }
                    }

                }

                if (Game.state == 0 || Game.state == 2) {
                    HitRect.renderShake(g1);
                }
                Game.drawStatusBar(g1, 40 - 20, 320 - 38, false);
                if (!Game.hudDrawn) {
                    Game.setClip(g1, 0, 0, 165, 41);
                    Menu.drawPanel(g1);
                    Game.hudDrawn = true;
                }
                AimView.drawOverlay(g1);
                Scene.drawEffects(g1);
                Game.redrawScene = false;
                Game.redrawTerrain = false;
                break;

            case 1:
                drawCourse(canvas);
                break;

            case 2:
                Menu.drawAimScreen(canvas);
                break;

            default:
                break;
        }
        if (Game.state != 48) {
            Course.paintOverlay(canvas);
            Game.drawSoftKeys(canvas);
        }
        if (Game.state == 56) {
            Graphics g1 = canvas;
            if (Game.helpPage == 2) {
                int nTimer = Game.getTime();
                if (nTimer % 20 < 10) {
                    Game.mainFont.setPalette(0);

                    Game.mainFont.drawString(g1, Game.getText(169), 120, Game.dialogY + 125 - 5, 33);
                }
            }
        }
        Scene.drawTransition(canvas);
        if (Game.debugMenu) {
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
            Game.setScreenClip(0, 0, 240, 320);
            // Debug view outlines every enabled hit rectangle and the four 35-pixel cells along
            // the bottom edge.
            for (int index = Game.hitRects.size() - 1; index >= 0; --index) {
                HitRect rect = (HitRect) Game.hitRects.elementAt(index);
                if (rect.enabled) {
                    canvas.drawRect(rect.x, rect.y, rect.width, rect.height);
                }
            }

            for (int i = 0; i < 4; ++i) {
                canvas.drawRect(i * 35, 285, 35, 35);
            }
            canvas.setColor(16777215);
            int result = -4;
            // Buttons 201..203 select -3..-1, and the bottom cells select 0..3. -4 means no
            // choice.
            if (Game.touchPending) {
                if (Game.touchedButton != null) {
                    switch (Game.touchedButton.id) {
                        case 201:
                            Game.touchPending = false;
                            result = -3;
                            break;

                        case 202:
                            Game.touchPending = false;
                            result = -2;
                            break;

                        case 203:
                            Game.touchPending = false;
                            result = -1;
                            break;

                        default:
                            break;
                    }
                } else if (Game.touchY > 285 && Game.touchY < 320) {
                    switch ((Game.touchX / 35)) {
                        case 0:
                            result = 0;
                            Game.touchPending = false;
                            break;

                        case 1:
                            result = 1;
                            Game.touchPending = false;
                            break;

                        case 2:
                            result = 2;
                            Game.touchPending = false;
                            break;

                        case 3:
                            result = 3;
                            Game.touchPending = false;
                            break;

                        default:
                            break;
                    }
                }
            }
            // A choice finishes the hole at once: both players are flagged, player 0 gets the
            // chosen score, player 1 gets 1, and -3 also sets strokes to 1.
            if (result > -4) {
                Game.pendingMenu = 4;

                Game.pathLength = 0;
                for (int i = 0; i < 2; i++) {
                    Game.playerFlags[i] |= 0xf0000000;
                    if (i == 0) {
                        Game.holeScores[i] = (byte) result;
                        if (result == -3) {
                            Game.strokes = 1;
                        }
                    } else {
                        Game.holeScores[i] = 1;
                    }
                }
                Game.backgroundReady = false;
                Game.debugMenu = false;
            }
        }
    }

    /**
     * Picks the swing sound from the club number only. Clubs 7 and 8 also depend on the ground
     * under the ball. power is not used.
     */
    static void playSwingSound(int power) {
        if (Game.club <= 2) {
            Game.playCue(0, 1);
            return;
        }
        if (Game.club <= 6) {
            Game.playCue(3, 1);
            return;
        }
        if (Game.club <= 8) {
            if (Game.groundTypeAt(Game.ballStart) == 1) {
                Game.playCue(5, 1);
            } else {
                Game.playCue(6, 1);
            }
            // The first of these swings only arms swishPending; a later one leaves it set.
            if (!Game.swishPending) {
                Game.swishPending = true;
                return;
            }
        } else {
            Game.playCue(8, 1);
        }
    }

    /**
     * Top-down course view: scrolls a wrapping 12 by 16 tile buffer, copies it to screen, then
     * draws the aim arc, markers, captions and ball flight.
     */
    private static void drawCourse(Graphics canvas) {
        if (Game.state == 48) {
            Game.centerCamera(Game.mapCenter);
        }
        int mapX = Game.toPixels(Game.camera[0]);
        int mapY = Game.toPixels(Game.camera[1]);
        int originX = Game.projectX(mapX);
        int originY = Game.projectY(mapY);
        Game.holeScreenX = 0 - Game.toScreenX(Game.camera[0] - Game.holePos[0]);
        Game.holeScreenY = 0 - Game.toScreenY(Game.camera[1] - Game.holePos[1]);
        Game.dirtyFlags &= 0xfffffffe;
        if (Game.holeScreenX >= 0 && Game.holeScreenY >= 0 && Game.holeScreenX < 240 && Game.holeScreenY < 320) {
            Game.dirtyFlags |= 0x01;
        }
        int xb = Game.toScreenX(Game.ballPos[0]) - originX;
        int yb = Game.toScreenY(Game.ballPos[1]) - originY;
        int xm = Game.toScreenX(Game.aimTarget[0]) - originX;
        int ym = Game.toScreenY(Game.aimTarget[1]) - originY;
        int mb = Game.fieldAt(Game.aimTarget);
        int mapW = Game.mapWidth;
        int mapH = Game.mapHeight;
        boolean redrawAll = Game.fullRedraw;
        // Scroll the tile buffer and redraw only the uncovered tiles
        if (!redrawAll) {
            int deltaX;
            // Map x is in pixels of 16 per tile. Scrolling left by part of a tile rounds up to
            // whole tiles.
            if ((deltaX = mapX - (Game.tileX << 4)) < 0) {
                // A move of the full buffer width (12 tiles) or more redraws everything.
                if ((deltaX = ((-deltaX + 15) >> 4)) >= 12) {
                    redrawAll = true;
                } else {
                    Game.tileX -= deltaX;
                    // tileOffsetX is the buffer column where tileX starts and wraps in 0..11.
                    if ((Game.tileOffsetX -= deltaX) < 0) {
                        Game.tileOffsetX += 12;
                    }
                    Scene.redrawTiles(Game.tileX, Game.tileY, deltaX, 16);
                }
            } else if (deltaX > 18) {
                if ((deltaX = (deltaX - 1) >> 4) >= 12) {
                    redrawAll = true;
                } else if ((Game.tileX + 12) + deltaX > mapW) {
                    deltaX = mapW - 12 - Game.tileX;
                    Game.tileX += deltaX;
                    if ((Game.tileOffsetX += deltaX) >= 12) {
                        Game.tileOffsetX -= 12;
                    }
                    Scene.redrawTiles(Game.tileX + 12 - deltaX, Game.tileY, deltaX, 16);
                } else {
                    Game.tileX += deltaX;
                    if ((Game.tileOffsetX += deltaX) >= 12) {
                        Game.tileOffsetX -= 12;
                    }
                    Scene.redrawTiles(Game.tileX + 12 - deltaX, Game.tileY, deltaX, 16);
                }
            }
        }
        if (!redrawAll) {
            int deltaY;
            if ((deltaY = mapY - (Game.tileY << 4)) < 0) {
                // The vertical direction works the same way, with 16 rows and a 24-pixel
                // threshold.
                if ((deltaY = ((-deltaY + 15) >> 4)) >= 16) {
                    redrawAll = true;
                } else {
                    Game.tileY -= deltaY;
                    if ((Game.tileOffsetY -= deltaY) < 0) {
                        Game.tileOffsetY += 16;
                    }
                    Scene.redrawTiles(Game.tileX, Game.tileY, 12, deltaY);
                }
            } else if (deltaY > 24) {
                if ((deltaY = (deltaY - 1) >> 4) >= 16) {
                    redrawAll = true;
                } else if ((Game.tileY + 16) + deltaY > mapH) {
                    deltaY = mapH - 16 - Game.tileY;
                    Game.tileY += deltaY;
                    if ((Game.tileOffsetY += deltaY) >= 16) {
                        Game.tileOffsetY -= 16;
                    }
                    Scene.redrawTiles(Game.tileX, Game.tileY + 16 - deltaY, 12, deltaY);
                } else {
                    Game.tileY += deltaY;
                    if ((Game.tileOffsetY += deltaY) >= 16) {
                        Game.tileOffsetY -= 16;
                    }
                    Scene.redrawTiles(Game.tileX, Game.tileY + 16 - deltaY, 12, deltaY);
                }
            }
        }
        if (redrawAll) {
            Game.tileX = mapX >> 4;
            Game.tileY = mapY >> 4;
            Game.tileOffsetX = 0;
            Game.tileOffsetY = 0;
            // Near the right or bottom edge, the buffer is pinned to the map edge and the extra
            // moves into the offset.
            if (Game.tileX > mapW - 12) {
                Game.tileOffsetX = Game.tileX - (mapW - 12);
                Game.tileX = mapW - 12;
            }
            if (Game.tileY > mapH - 16) {
                Game.tileOffsetY = Game.tileY - (mapH - 16);
                Game.tileY = mapH - 16;
            }
            if (Game.scrollLocked) {
                Game.tileOffsetX = 0;
                Game.tileOffsetY = 0;
            }
            // A negative tileY draws only the rows that lie inside the map.
            if (Game.tileY < 0) {
                Scene.redrawTiles(Game.tileX, 0, 12, 16 + (Game.tileY));
            } else {
                Scene.redrawTiles(Game.tileX, Game.tileY, 12, 16);
            }
        }
        Game.fullRedraw = false;
        Game.viewX = mapX;
        Game.viewY = mapY;
        Game.targetGraphics = canvas;
        int offsetX = Game.tileToScreen(Game.tileOffsetX);
        int offsetY = Game.tileToScreen(Game.tileOffsetY);
        // One tile is 16 map pixels and 22 screen pixels, so the buffer is 264 by 352. Positions
        // past that wrap to the start.
        int xv = offsetX + (Game.viewX - (Game.tileX << 4)) * 22 / 16;
        int yv = offsetY + (Game.viewY - (Game.tileY << 4)) * 22 / 16;
        if (xv > 264) {
            xv -= 264;
        }
        if (yv > 352) {
            yv -= 352;
        }
        // The tile buffer wraps around, so the screen may be copied in up to four parts
        boolean wrapX = !((xv >= offsetX) && xv > 24);
        boolean wrapY = !((yv >= offsetY) && yv > 32);
        if (wrapX) {
            if (wrapY) {
                Scene.blit(0, 0, 240, 320, 0 - xv, 0 - yv);
            } else {
                int splitY = 352 - yv;

                Scene.blit(0, 0, 240, splitY, 0 - xv, 0 - yv);
                Scene.blit(0, splitY + 0, 240, 320 - splitY, 0 - xv, splitY + 0);
            }
        } else if (wrapY) {
            int splitX = 264 - xv;

            Scene.blit(0, 0, splitX, 320, 0 - xv, 0 - yv);
            Scene.blit(splitX + 0, 0, 240 - splitX, 320, splitX + 0, 0 - yv);
        } else {
            int splitX = 264 - xv;
            int splitY = 352 - yv;

            Scene.blit(0, 0, splitX, splitY, 0 - xv, 0 - yv);
            Scene.blit(splitX + 0, 0, 240 - splitX, splitY, splitX + 0, 0 - yv);
            Scene.blit(0, splitY + 0, splitX, 320 - splitY, 0 - xv, splitY + 0);
            Scene.blit(splitX + 0, splitY + 0, 240 - splitX, 320 - splitY, splitX + 0, splitY + 0);

        }
        Game.targetGraphics = null;

        Game.setClip(canvas, 0, 0, 240, 320);
        Game.drawObjects(false, 0);

        // Over playable ground the aim is shown as a blinking arc, and over water or out of bounds
        // as a straight red line.
        if (mb != 4 && !Game.isOutOfBounds(mb)) {
            if (Game.state == 0 || Game.state == 2) {
                Graphics g1 = canvas;

                // seq counts down with animTick and toggles colours every two segments, so the
                // dashes appear to crawl.
                int seq = 3 - (Game.animTick & 0x03);
                if (Game.scrollLocked) {
                    seq = 0;
                }

                int baseX = 0 - Game.toScreenX(Game.camera[0]);
                int baseY = 0 - Game.toScreenY(Game.camera[1]);
                int drawX1 = baseX + Game.toScreenX(Game.ballPos[0]);
                int drawY1 = baseY + Game.toScreenY(Game.ballPos[1]);

                int vx = Game.aimTarget[0] - Game.ballPos[0];
                int vy = Game.aimTarget[1] - Game.ballPos[1];

                // Peak height of the predicted arc from the club loft
                int loft = (Game.clubLofts[Game.club] << 12) / 3600;
                // Arc peak height is horizontal distance * tan(loft) / 2.
                int hh = (int) Game.root((long) vx * vx + (long) vy * vy >> 16) * Game.sin(loft) / (Game.cos(loft) * 2) >> 8;

                // 33 points. sin(i * 64) rises from 0 to a peak at i = 16 and back to 0 at i = 32,
                // so the arc starts and ends on the ground.
                for (int i = 0; i <= 32; i++) {
                    int sx = baseX + Game.toScreenX(Game.ballPos[0] + (vx * i >> 5));
                    int sy = baseY + Game.toScreenY(Game.ballPos[1] + (vy * i >> 5)) - (hh * Game.sin(i << 11 >> 5) >> 12);

                    Game.setColor(g1, (seq & 2) != 0 ? 16776994 : 7842304);
                    seq++;
                    g1.drawLine(drawX1, drawY1, sx, sy);

                    drawX1 = sx;
                    drawY1 = sy;
                }
            }
        } else if (Game.state == 0) {
            Game.setColor(canvas, 0xff0000);
            canvas.drawLine(xb, yb, xm, ym);
        }
        boolean caption = Game.state == 17 || Game.state == 19 || Game.state == 48;
        for (int p = 0; p < 2; p++) {
            // Other players still on the hole are shown at their saved positions, if away from the
            // top and bottom bars.
            if (Game.currentPlayer != p && Game.playerStatus(p) != 4 && !Game.hasFinished(p)) {
                int px = Game.toScreenX(Game.savedX[p]) - originX;
                int py = Game.toScreenY(Game.savedY[p]) - originY;
                if (((py + 2) < 320 - 16) && ((py - 2) > 16)) {
                    Game.sprites[11].drawFrame(canvas, 1, px, py, 0, 0, 0);
                }
            }
        }
        int ballX = Game.toScreenX(Game.ballStart[0]) - originX;
        int ballY = Game.toScreenY(Game.ballStart[1]) - originY;
        if (Game.state != 0 && ballY + 2 < 304 && ballY - 2 > 16) {
            Game.sprites[11].drawFrame(canvas, 0, ballX, ballY, 0, 0, 0);
        }
        if (ballY + 2 < 304 && caption) {
            if (Game.state == 17) {
                // In state 17 the caption palette alternates each frame.
                Game.mainFont.setPalette(--Game.blinkCounter % 2);
            }
            if (!Game.isOnGreen(Game.ballStart)) {
                String name = Game.playerName(Game.currentPlayer);
                BitmapFont font = Game.mainFont;
                int anchor = 17;
                font.measure(name);
                int halfWidth = BitmapFont.measuredWidth / 2;
                int captionX = ballX;
                int captionY = ballY + 8;
                // Anchors use the Graphics constants: 17 is TOP|HCENTER, 24 is TOP|RIGHT, 20 is
                // TOP|LEFT. The name is kept 4..232 pixels in from the edges.
                if (ballX + halfWidth > 232) {
                    captionX = 232;
                    anchor = 24;
                } else if (ballX - halfWidth < 4) {
                    captionX = 4;
                    anchor = 20;
                }
                // Put the name above the ball when it would run off the bottom
                if (ballY < 318 && captionY + font.getHeight() > 318) {
                    // Switches TOP to BOTTOM and drops VCENTER, so the name sits above the ball.
                    anchor = (anchor & ~0x10 & ~2) | 0x20;
                    captionY = ballY - 8;
                }
                // -1 means no caption when the ball is off screen.
                if (ballY > 320 || ballY < 0 || ballX > 240 || ballX < 0) {
                    captionY = -1;
                }
                if (captionY != -1) {
                    Game.drawCaption(canvas, font, name, captionX, captionY, anchor, 0);
                }
            }
            Game.mainFont.setPalette(0);
        }
        if (Game.state == 0) {
            int mode = 17;
            // Label for the target: text 149 out of bounds, otherwise 92 plus the ground type.
            String capShot = Game.isOutOfBounds(mb) ? Game.getText(149)
                : Game.getText(92 + Game.fieldType(mb));
            boolean water = (mb == 4 || Game.isOutOfBounds(mb));
            if (water) {
                if (ym >= 30) {
                    Game.drawMarker(2, canvas, xm, ym);
                }
            } else {
                if (ym >= 30) {
                    Game.drawMarker(11, canvas, xm, ym);
                }
            }
            String capClub = Game.getText(102 + Game.club);
            Game.boldFont.measure(capShot);
            int nStrW = BitmapFont.measuredWidth / 2;
            int labelX = xm;
            if (labelX + nStrW > 240 - 8 - Game.rightMargin) {
                labelX = 240 - 8 - Game.rightMargin;
                mode = 24;
            } else if (labelX - nStrW < 4) {
                labelX = 4;
                mode = 20;
            }
            Game.boldFont.setPalette(0);
            Game.boldFont.drawString(canvas, capClub, labelX, ym + 37 + BitmapFont.lineHeight + 6, mode);
            if (water) {
                Game.boldFont.setPalette(1);
            }
            Game.boldFont.drawString(canvas, capShot, labelX, ym + 37, mode);
        }
        if (Game.isHuman(Game.currentPlayer)) {
            // Minimap slide: 1 slides in until x = 238, then waits (2). 3 slides back out to the
            // rest position, then stops (0).
            switch (Game.minimapSlide) {
                case 1:
                    Game.minimapX -= Game.slideStep();
                    if (Game.minimapX < 240 - 2) {
                        Game.minimapX = 240 - 2;
                        Game.minimapSlide = 2;
                        Game.minimapDelay = 6;
                    }
                    break;

                case 3:
                    Game.minimapX += Game.slideStep();
                    if (Game.minimapX > Game.minimapRestX()) {
                        Game.minimapX = Game.minimapRestX();
                        Game.minimapSlide = 0;
                    }
                    break;

                default:
                    break;
            }
            Course.drawMinimap(canvas, Game.minimapX, 155);

        }
        if (Game.state == 5) {
            if (Game.pathIndex < Game.pathLength) {
                int[] trackerPos = Game.path[Game.pathIndex];
                // A ball in the air draws its shadow offset by half its height, and one on the
                // ground draws a ground mark.
                int halfHeight = -(trackerPos[2] >> 1);
                int height = trackerPos[2];
                int shadowX = Game.toScreenX(trackerPos[0] - halfHeight) - originX;
                int shadowY = Game.toScreenY(trackerPos[1] + height) - originY;
                int trackerX = Game.toScreenX(trackerPos[0]) - originX;
                int trackerY = Game.toScreenY(trackerPos[1]) - originY;
                int lift = trackerPos[2] >> 16 >> 1;
                if (((trackerPos[2] >> 16) > 0) && Game.pathIndex < Game.markerEnd) {
                    drawIcon(canvas, 38, shadowX, shadowY);
                } else if (Game.pathIndex < Game.markerEnd) {
                    drawIcon(canvas, 39, trackerX + 1, trackerY + 1);
                }
                if (Game.pathIndex < Game.markerEnd) {
                    int size = Game.heightToSize(lift, 1);
                    // The flame animation stops advancing once fireLimit is passed. A limit of 0
                    // never stops it.
                    if (Game.fireLimit == 0 || Game.pathIndex < Game.fireLimit) {
                        Game.fireFrame = (Game.fireFrame + 1) % 3;
                    }
                    // Flame frames come in groups of 3 per 10 size steps above 100, capped by
                    // fireHeightLimit.
                    if (size > 100 + Game.fireHeightLimit * 10) {
                        size = 100 + Game.fireHeightLimit * 10;
                    }
                    Game.fireBase = 27 - (size - 100) / 10 * 3;
                    drawIcon(canvas, Game.fireBase + Game.fireFrame, trackerX, trackerY);
                }
                int xp = trackerPos[0];
                int yp = trackerPos[1] - trackerPos[2];
                // The camera jumps to the ball at the first path point, trails 3 points behind
                // until reactionIndex, then follows directly at a slower step until
                // fastForwardIndex.
                if (Game.pathIndex == 0) {
                    Game.setCameraTarget(xp, yp);
                } else if (Game.pathIndex < Game.reactionIndex) {
                    int action = Game.pathIndex - 3;
                    Game.cameraStep = (360 * 768) / 720;
                    if (action < 0) {
                        action = 0;
                    }
                    Game.moveCameraTo(Game.path[action][0], Game.path[action][1] - Game.path[action][2]);
                } else if (Game.pathIndex < Game.fastForwardIndex) {
                    Game.cameraStep = (360 * 512) / 720;
                    Game.moveCameraTo(xp, yp);
                }
                Game.drawObjects(true, lift);
            } else {
                Game.drawObjects(true, 0);
            }

        }
        if (Game.state == 5 && Game.pathIndex < Game.pathLength) {
            Menu.drawSpinIcon(canvas, 138, 80);
        }
        Game.setClip(canvas, 0, 0, 240, 320);
        Game.drawWindPanel(canvas, 1, 5, 40 - 20);

        if (Game.state == 48) {
            // Frame corners of the map view
            Game.setColor(canvas, 0xffff2222);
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

        if (Game.state == 5 && Game.spinEnabled) {
            // Spin pad: frame 11 when no spin is set, otherwise the side and top arrows jitter 3
            // pixels on alternate frames.
            Game.sprites[7].drawFrame(canvas, 41, 100 * 2, 140 * 2, 0, 0, 0);
            if (Game.spinTop == 0 && Game.spinSide == 0) {
                Game.sprites[8].drawFrame(canvas, 11, 100 * 2, 140 * 2, 0, 0, 0);
            } else {
                int frame = -1;
                if (Game.spinSide > 0) {
                    frame = 13;
                }
                if (Game.spinSide < 0) {
                    frame = 12;
                }
                if (frame != -1) {
                    Game.sprites[8].drawFrame(canvas, frame, 100 * 2 + Game.frameCount % 2 * 3, 140 * 2, 0, 0, 0);
                }

                frame = -1;
                if (Game.spinTop > 0) {
                    frame = 14;
                }
                if (Game.spinTop < 0) {
                    frame = 15;
                }

                if (frame != -1) {
                    Game.sprites[8].drawFrame(canvas, frame, 100 * 2, 140 * 2 + Game.frameCount % 2 * 3, 0, 0, 0);
                }
            }

        }

        if (Game.isGaugeVisible() && Game.isHuman(Game.currentPlayer)) {
            AimView.drawOverlay(canvas);
        }
        Scene.drawEffects(canvas);
    }

    /**
     * Black title bar shown only when the turn is not a human's and that player has not finished.
     */
    static void drawHeader(Graphics g1) {
        if (Game.isHuman(Game.currentPlayer) || Game.hasFinished(Game.currentPlayer)) {
            return;
        }

        Game.setClip(g1, 0, 0, 240, 320);
        Game.setColor(g1, 0x00);
        g1.fillRect(0, 0, 240, 17 * 2);
        Game.setColor(g1, 0xffff);
        g1.fillRect(0, 16 * 2, 240, 2);

        // The text alternates every 12 ticks of getTime over a 24-tick cycle.
        String s0 = Game.getTime() % 24 < 12 ? new StringBuffer().append(Game.getText(421)).append(" ").append(Game.getText(165)).toString()
                : Game.getText(168);
        Game.mainFont.setPalette(0);
        Game.mainFont.drawString(g1, s0, 10, 17, 6);
    }

    /**
     * Frames below 38 are drawn centred on the point. Frames from 38 up are drawn as given.
     */
    static void drawIcon(Graphics g1, int nFrame, int xp, int yp) {
        if (nFrame < 38) {
            int w, f;
            w = Game.mapIcons.frameWidth(nFrame);
            f = Game.mapIcons.frameHeight(nFrame);
            Game.mapIcons.drawFrame(g1, nFrame, xp - (w >> 1), yp - (f >> 1), 0, 0, 0);
        } else {
            Game.mapIcons.drawFrame(g1, nFrame, xp, yp, 0, 0, 0);
        }

    }

    /**
     * Sets up the next shot. On the green it builds the 3D putting view. Otherwise it returns to
     * the behind-ball view. isResume resets the aim toward the target.
     */
    static void endHole(boolean isResume) {
        Game.redrawTerrain = true;
        Game.redrawScene = true;
        Game.hudDrawn = false;
        HitRect.clear();
        Game.resetHitRects();
        // Swing phase 4 lets state 13 count a missed stroke.
        Game.swingPhase = 4;
        if (Game.isOnGreen(Game.ballStart)) {
            AimView.reset(true);
            Game.overRough = false;
            Game.keyFlags[0] &= 0xfffffffe;
            Game.cachedPath = null;

            Game.aimTurn = 0;
            Game.aimZoom = 0;
            Game.viewReady = false;

            Game.aimFrames = 0;

            // A club of any type other than 1 is replaced by the best club.
            if (Game.clubType(Game.club) != 1) {
                setClub(Game.bestClub());
            }

            int angle = Game.atan2(Game.aimTarget[0] - Game.ballStart[0], Game.aimTarget[1] - Game.ballStart[1]);
            Game.startAngle = angle;
            Game.aimAngle = angle;
            Game.baseAngle = angle;
            Game.aimDirty = true;

            int sinAngle = Game.sin(Game.startAngle);
            int cosAngle = Game.cos(Game.startAngle);
            int groundHeight = Game.terrainHeight(Game.ballStart[0], Game.ballStart[1]);

            // Perspective camera behind the ball looking along the aim line
            Game.viewTarget[0] = Game.ballStart[0] + (int) (131072000L * cosAngle >> 12);
            Game.viewTarget[1] = Game.ballStart[1] - (int) (131072000L * sinAngle >> 12);
            Game.viewTarget[2] = groundHeight;
            Game.viewEye[0] = Game.ballStart[0] - (int) (1572864L * cosAngle >> 12);
            Game.viewEye[1] = Game.ballStart[1] + (int) (1572864L * sinAngle >> 12);
            Game.viewEye[2] = groundHeight + 983040;
            Game.lookAt(Game.viewMatrix, Game.viewEye, Game.viewTarget);
            int[] projected = Game.projected;
            int[] point = Game.point;
            int[] forward = Game.forward;
            int[] side = Game.side;
            Game.subtract(forward, Game.viewEye, Game.viewTarget);
            forward[2] = 0;
            Game.normalize(forward);
            Game.copyVector(side, forward);
            // A quarter turn (1024 of 4096) rotates forward into the sideways axis.
            Game.rotate(side, Game.cos(1024), Game.sin(1024));
            // Height grid of 40 rows by 10 columns, with cell = col + row * 10. Rows step 8
            // forward from one row behind the ball, and columns are 8 apart, centred across the
            // line.
            for (int row = 0; row < 40; row++) {
                for (int col = 0; col < 10; col++) {
                    int cell = col + row * 10;
                    point[0] = Game.ballStart[0] + (((col - 5) * side[0] << 3) + (side[0] << 3 >> 1) + ((row - 1) * forward[0] << 3));
                    point[1] = Game.ballStart[1] + (((col - 5) * side[1] << 3) + (side[1] << 3 >> 1) + ((row - 1) * forward[1] << 3));
                    point[2] = Game.terrainHeight(point[0], point[1]);
                    // Heights are kept as shorts at >> 11 to fit.
                    Game.gridHeights[cell] = (short) (point[2] >> 11);
                    // Marks cells on tile type 2. Points with non-positive coordinates are never
                    // marked.
                    Game.gridRough[cell] = ((point[0] > 0 && point[1] > 0 && Game.tileType(point[0] >> 16, point[1] >> 16) == 2) ? 1 : 0);
                    Game.transform(projected, point, Game.viewMatrix);
                    Game.project(point, projected);
                    Game.gridX[cell] = point[0];
                    Game.gridY[cell] = point[1] * 320 / 320;
                }
            }
            Game.sortGrid();
            Game.holePos[2] = Game.terrainHeight(Game.holePos[0], Game.holePos[1]);
            point[0] = Game.holePos[0];
            point[1] = Game.holePos[1];
            point[2] = Game.holePos[2];
            Game.transform(projected, point, Game.viewMatrix);
            Game.project(point, projected);
            Game.holeScreenX = point[0];
            Game.holeScreenY = point[1] * 320 / 320;
            Game.flagSize = 0;
            // A hole projected outside rows 154..320 is marked -1 so it is not drawn.
            if (!(Game.holeScreenY >= 154 && Game.holeScreenY <= 320)) {
                Game.holeScreenX = -1;
                Game.holeScreenY = -1;
            }
            Game.ballPos[2] = Game.terrainHeight(Game.ballPos[0], Game.ballPos[1]);
            point[0] = Game.ballPos[0];
            point[1] = Game.ballPos[1];
            point[2] = Game.ballPos[2];
            Game.transform(projected, point, Game.viewMatrix);
            Game.project(point, projected);
            Game.ballScreenX = point[0];
            Game.ballScreenY = point[1] * 320 / 320;
            Game.visibleObjectCount = Game.nearObjectCount;
            for (int i = 0; i < Game.visibleObjectCount; i++) {
                int objectIndex = Game.objectOrder[i];
                point[0] = Game.objects[objectIndex][0];
                point[1] = Game.objects[objectIndex][1];
                // Objects are projected 4 units (262144) above the ground.
                point[2] = 262144;
                int size = Game.distance(Game.ballStart, point);
                Game.transform(projected, point, Game.viewMatrix);
                Game.project(point, projected);
                Game.objects[objectIndex][6] = point[0];
                Game.objects[objectIndex][7] = point[1] * 320 / 320;
                // Nearer objects are drawn bigger
                if (Game.objects[objectIndex][3] == 1) {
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
                    Game.flagSize = size;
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
                Game.objects[objectIndex][8] = size;
            }
            // Sort the visible objects by screen depth
            boolean swapped = true;
            while (swapped) {
                swapped = false;
                for (int i = 0; i < Game.visibleObjectCount - 1; i++) {
                    int first = Game.objectOrder[i];
                    int second = Game.objectOrder[i + 1];
                    if (Game.objects[first][7] > Game.objects[second][7]) {
                        Game.objectOrder[i] = second;
                        Game.objectOrder[i + 1] = first;
                        swapped = true;
                    }
                }
            }
            // Trims objects at or below y 285 from the end of the sorted list.
            while (true) {
                int last = Game.objectOrder[Game.visibleObjectCount - 1];
                if (Game.objects[last][7] < 285) {
                    break;
                }
                Game.visibleObjectCount--;
                if (Game.visibleObjectCount == 0) {
                    break;
                }
            }
            if (Game.state == 0) {
                Game.playCue(7, -1);
            }
            setMode(2);
            Game.subState = 0;
            return;
        }

        AimView.reset(true);
        Game.terrainCache = null;
        if ((Game.viewMode) != 0) {
            Game.viewReady = false;
        }

        Game.backgroundReady = false;
        if (isResume) {
            Game.aimTurn = 0;
            Game.aimZoom = 0;
            Game.aimOffset = 0;
            Game.aimCos = Game.cos(Game.aimAngle = Game.atan2(Game.aimTarget[0] - Game.ballStart[0], Game.aimTarget[1] - Game.ballStart[1]));
            Game.aimSin = Game.sin(Game.aimAngle);
            Game.baseAngle = Game.aimAngle;
            Game.aimVelocity = 0;
            if (Game.distance(Game.ballStart, Game.holePos) > 110) {
                Game.aimVelocity = 2;
            }
        }
        if (Game.state == 0) {
            playClubAnimation();
        }

        setMode(0);
        Game.dirtyFlags |= 0x2;
        // Wind component along the aim: cos of the wind angle (degrees converted to 4096 units)
        // times speed, scaled by 77824.
        int drift = (int) (65536L * Game.cos((Game.windAngle << 12) / 360) * Game.windSpeed / 77824L);
        int direction = drift >= 0 ? -1 : 1;
        int steps;
        int di;
        // Stronger drift needs fewer steps. Example: drift of 0.5 (32768) gives steps 2, so each
        // step is half a unit against the drift.
        if ((steps = 4 - (Game.abs(drift) >> 14)) == 0) {
            di = direction << 16;
        } else {
            di = direction * (65536 / steps);
        }
        // windSteps ends in 2 or 4 zeros depending on course style. Style 1 also gets two half
        // steps before them.
        int last = (Game.courseStyle[Game.course] == 1) ? (Game.windSteps.length - 1 - 2) : (Game.windSteps.length - 1 - 4);
        for (int i = last + 1; i < Game.windSteps.length; i++) {
            Game.windSteps[i] = 0;
        }
        if (Game.courseStyle[Game.course] == 1) {
            Game.windSteps[last--] = (di) >> 1;
            Game.windSteps[last--] = (di) >> 1;
        }
        while (last >= 0) {
            Game.windSteps[last--] = di;
        }

        // Probes the ground 10 units from the ball, turned by -4096 (a full turn) from the aim
        // direction.
        Game.copyVector(Game.side, Game.aimTarget);
        Game.subtractInPlace(Game.side, Game.ballStart);
        Game.side[2] = 0;
        Game.copyVector(Game.point, Game.side);
        Game.normalize(Game.point);
        Game.scale(Game.point, 655360);
        Game.rotate(Game.point, 0, -(512 << 3));
        Game.add(Game.point, Game.ballStart);
        int field = Game.fieldAt(Game.point);
        if (!Game.isOutOfBounds(field) && field != 4) {
            Game.overRough = false;
        } else {
            Game.overRough = false;
        }

        Scene.invalidate();
        Game.subState = 0;
        Game.gaugeTimer = 12;
    }

    static void setClub(int nClub) {
        if (nClub != Game.club) {
            Game.club = nClub;
            Game.clubGroup = Game.clubGroupOf(nClub);
            if (Game.viewMode != 2 || Game.golfers[0].isIdle()) {
                playClubAnimation();
            }
        }
    }

    static void playClubAnimation() {
        if (Game.clubGroup == 4) {
            Game.playCue(7, -1);
            return;
        }
        if (Game.clubGroup == 3) {
            Game.playCue(4, -1);
            return;
        }
        if (Game.clubGroup == 2) {
            Game.playCue(4, -1);
            return;
        }
        if (Game.clubGroup == 1) {
            Game.playCue(2, -1);
            return;
        }
        Game.playCue(1, -1);
    }

    /**
     * Advances the ball along its precomputed path. When the path ends it applies spin once, then
     * handles the shot result.
     */
    public static void updateBallPhysics() {
        if (Game.frozen) {
            return;
        }

        Game.pathIndex += Game.pathStep;
        // The bounce sound plays when this step crosses bounceIndex.
        if (Game.pathIndex - Game.bounceIndex < Game.pathStep && Game.pathIndex - Game.bounceIndex >= 0) {
            Game.playSound(3);
        }

        if (Game.effectIndex == Game.pathIndex) {
            Game.spawnEffect(5 + Game.courseStyle[Game.course], 120, 160);
        }
        if (Game.windIndex == Game.pathIndex) {
            Game.spawnEffect(8, 120, 160);
        }

        if (Game.reactionIndex == Game.pathIndex && Game.reaction != -2) {
            Game.setCrowdReaction(Game.reaction);
        }
        Game.pathStep = 1;
        // Playback speeds up to 3 points per frame after fastForwardIndex, and always runs at 2 in
        // the aim screen.
        if (Game.pathIndex > Game.fastForwardIndex) {
            Game.pathStep = 3;
        }

        if (Game.viewMode == 2) {
            Game.pathStep = 2;
        }
        if (Game.pathIndex < Game.pathLength) {
            // events holds (index, type) pairs. A type 3 event within the points passed this step
            // clears spin.
            for (int i = 0; i < Game.eventCount; i++) {
                int eventIndex = Game.events[i << 1];
                if ((eventIndex >= (Game.pathIndex - Game.pathStep)) && (eventIndex < (Game.pathIndex + 1))) {
                    if (Game.events[(i << 1) + 1] == 3) {
                        Game.spinSide = 0;
                        Game.spinTop = 0;
                    }
                    break;
                }
            }
            Game.copyVector(Game.ballPos, Game.path[Game.pathIndex]);
            return;
        }
        // Apply the player's spin once the ball has landed and recompute the roll
        if (Game.spinEnabled && Game.shotResult == 0) {
            switch (Game.groundTypeAt(Game.landingPos)) {
                case 0:
                    Game.spinSide >>= 1;
                    Game.spinTop >>= 1;
                    break;
                case 3:
                    Game.spinSide = 0;
                    Game.spinTop = 0;
                    break;
                default:
                    break;
            }
            Game.turn(Game.velocity, Game.spinSide);
            Game.turn(Game.acceleration, Game.spinSide);
            Game.copyVector(Game.forward, Game.velocity);
            Game.normalize(Game.forward);
            Game.scale(Game.forward, Game.spinTop << 16);
            Game.add(Game.velocity, Game.forward);
            Game.shotResult = Course.computeRoute(Game.clubType(Game.club), Game.club, 0, Game.ballPos, Game.aimTarget, true, false, false, true, true, true, 6553);
            Game.spinEnabled = false;
            return;
        }

        if (Game.isPathDone()) {
            switch (Game.shotResult) {
                // Result 3 holes out: the score against par is stored once for an unfinished
                // player, and all flag bits set in the top nibble.
                case 3:
                    int diff = Game.strokes - Game.getPar(Game.holeNumber);
                    if (!(Game.hasFinished(Game.currentPlayer) || Game.playerStatus(Game.currentPlayer) == 4)) {
                        byte scores[] = Game.holeScores;
                        int index = Game.currentPlayer;
                        int value = (byte) diff;
                        scores[index] = (byte) value;
                    }
                    Game.playerFlags[Game.currentPlayer] |= 0xf0000000;
                    Game.stateTimer = -1;
                    Game.touchPending = false;
                    Game.setState(11);
                    Game.copyVector(Game.ballPos, Game.path[Game.pathLength - 1]);
                    break;

                // Result 0 stops on the course. A ball putted from the green that ends on field 2
                // goes straight to results, with no dialog.
                case 0:
                    Game.stateTimer = 60;
                    Game.touchPending = false;
                    Game.setState(11);
                    Game.copyVector(Game.ballPos, Game.path[Game.pathLength - 1]);
                    int field = Game.fieldAt(Game.ballPos);
                    int type = Game.fieldType(field);

                    if (Game.isOnGreen(Game.ballStart) && field == 2) {
                        Game.skipToResults = true;
                    } else {
                        Game.showDialog(null, null, field, (160 - Game.sprites[18].frameHeight(0) * 3 / 4), 0, true, 30);
                        Game.spawnEffect(field, 120, 160);
                    }
                    if (type == 3 || type == 6 || type == 0) {
                        Game.setCrowdReaction(-1);
                        Game.lastShotKind = 2;
                    }

                    break;

                // Results 2 and 1 both put the ball back at the path start and show a penalty
                // message. Result 1 waits longer (52 frames against 26).
                case 2:
                    field = Game.fieldAt(Game.ballPos);
                    type = Game.fieldType(field);
                    int height = 0;
                    if (type == 4) {
                        Game.spawnEffect(4, 120, 160);
                        height = Game.sprites[18].frameHeight(0);
                    }
                    Game.stateTimer = 26;
                    Game.setState(9);
                    String s0 = new StringBuffer().append(Game.getText(149)).append("\n").append(Game.getText(151)).toString();
                    Scene.setBanner(Game.resultBanner, 1);
                    Scene.setSubBanner(Game.boldFont, 0);
                    Game.showMessage(s0, 120, 160 - height, 3, 7, 105, 20);
                    Game.copyVector(Game.ballPos, Game.path[0]);
                    Game.setCrowdReaction(-1);
                    Game.lastShotKind = 2;
                    break;

                case 1:
                    Game.stateTimer = 52;
                    int height1 = Game.sprites[18].frameHeight(0);
                    Game.spawnEffect(4, 120, 160);
                    Game.setState(9);
                    String s = new StringBuffer().append(Game.getText(150)).append("\n").append(Game.getText(151)).toString();
                    Scene.setBanner(Game.resultBanner, 0);
                    Scene.setSubBanner(Game.boldFont, 0);
                    Game.showMessage(s, 120, 160 - height1, 3, 7, 105, 20);
                    Game.copyVector(Game.ballPos, Game.path[0]);
                    Game.setCrowdReaction(-1);
                    Game.lastShotKind = 2;
                    break;

                default:
                    break;
            }
            return;
        }
    }
}
