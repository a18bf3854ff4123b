/*
 * Draws and drives a scrolling top-down map view, keeping all of its state in static fields of
 * Game. Each update, handleInput turns held keys into turn and zoom speeds. updateCamera then
 * moves the cursor and camera from those speeds, and collectVisible picks the objects inside the
 * view wedge and records their squared distances, which sortByDistance orders. The background is
 * held in a 12×13 tile ring buffer of 192×208 pixels. scrollTo repaints only the newly exposed
 * rows or columns through drawTileRegion and drawTile, and drawWrappedMap copies the buffer to the
 * screen in up to four pieces. Text is laid out as glyphs by showScrollingText (after showText and
 * optionally setSecondaryText), animated by updateTextAnimation through states 0 to 4, and drawn
 * by drawText.
 */
import javax.microedition.lcdui.Graphics;

public final class MapRenderer
{
    // bubble sort of the visible objects by squared distance (slot 5)
    static void sortByDistance()
    {
        // The sort is ascending, so the nearest object ends up first; the outer index shrinks
        // because each pass pushes the largest remaining distance to position i. Slot 5 must
        // already hold the value written by collectVisible. The strict comparison leaves equal
        // distances in their existing order, and with visibleCount 0 no pass runs.
        for (int i = Game.visibleCount - 1; i >= 0; i--)
        {
            for (int j = 1; j <= i; j++)
            {
                if (Game.objects[Game.visibleObjects[j - 1]][5] > Game.objects[Game.visibleObjects[j]][5])
                {
                    int temp = Game.visibleObjects[j - 1];
                    Game.visibleObjects[j - 1] = Game.visibleObjects[j];
                    Game.visibleObjects[j] = temp;
                }
            }
        }
    }

    static void drawCompass(Graphics gfx)
    {
        int heading;

        // An override in 0..175 is used directly as the marker x. Any other value, including a
        // negative one, makes the marker track the target direction.
        if ((Game.compassOverride < 0) || (Game.compassOverride >= 176))
        {
            int heading0  = Game.heading;
            long cos = Game.cos(heading0);
            long sin = Game.sin(heading0);

            // The player-to-target vector is rotated into the current heading's frame, with the y
            // axis flipped. The >> 12 removes the scale carried by the cos and sin values.
            long vx = Game.targetPos[0] - Game.playerPos[0];
            long vy = -(Game.targetPos[1] - Game.playerPos[1]);

            int relX = (int)((vx * cos + vy * sin) >> 12);
            int relY = -(int)((vy * cos - vx * sin) >> 12);

            int targetHeading = Game.atan2(relX, relY);
            
            // Angles run 0..4095 per full turn, as the masks show, so after masking a value above
            // 2048 is moved down by one turn into the range -2047..2048.
            int diff = (targetHeading & 4095);
            if (diff > 2048)
            {
                diff -= 4096;
            }

            if (diff < -2048)
            {
                diff += 4096;
            }

            // Maps the signed angle onto the 176-pixel strip centred at x = 88. For example, diff
            // = -150 gives 352 * -150 / 2 / 750 = -35, so the marker lands at 123. diff = 375
            // gives 88 - 88 = 0, which the clamp below raises to 20.
            heading = 88 - (352 * diff / 2) / 750;
        }
        else
        {
            heading = Game.compassOverride;
        }

        // Keeps the marker within 20..156 so it never leaves the compass strip.
        if (heading > 156)
        {
            heading = 156;
        }
        else if (heading < 20)
        {
            heading = 20;
        }

        Game.compassMarkerX = heading;
        // Stores the marker x in Game so other code can read it. The distance label is then drawn
        // at the same x, above the marker.
        Game.sprites[8].drawFrame(gfx, 36, Game.compassMarkerX, 60, 0, 0, 0);
        Game.labelFont.setColor(0);
        Game.labelFont.draw(gfx, Game.formatDistance(Game.distance(Game.playerPos, Game.targetPos)), Game.compassMarkerX, 37, 17);
    }

    public static void drawOverlay(Graphics gfx)
    {
        Game.drawBackground(gfx, 0);
    }

    public static void collectVisible()
    {
        // Visibility is rebuilt from scratch on each call; visibleObjects is filled only by the
        // loop below.
        Game.visibleCount = 0;

        long[] v_1 = new long[3];
        long[] v_2 = new long[3];
        long[] v_3 = new long[3];
        long[] v_4 = new long[3];

        // v_1 and v_2 are the near points of the left and right view rays (scale 0 from the
        // camera). v_3 and v_4 are their far points at scale 19660800, which is 300 << 16.
        Game.copyVector(v_1, Game.viewLeft);
        Game.copyVector(v_2, Game.viewRight);
        Game.scaleVector(v_1, 0L);
        Game.scaleVector(v_2, 0L);
        Game.addVector(v_1, Game.cameraPos);
        Game.addVector(v_2, Game.cameraPos);

        Game.copyVector(v_3, Game.viewLeft);
        Game.copyVector(v_4, Game.viewRight);
        Game.scaleVector(v_3, 19660800L);
        Game.scaleVector(v_4, 19660800L);
        Game.addVector(v_3, Game.cameraPos);
        Game.addVector(v_4, Game.cameraPos);

        // Three line equations of the form a*x + b*y + c are built. l runs through v_1 and v_3
        // (left edge), r through v_2 and v_4 (right edge), and m through v_1 and v_2 (near edge).
        // The sign of the equation for a point tells which side of the line it lies on.
        long l1 = v_3[1] - v_1[1];
        long l2 = -v_3[0] + v_1[0];
        long l3 = Game.mulLong(v_1[0], -v_3[1] + v_1[1]) + Game.mulLong(v_1[1], v_3[0] - v_1[0]);
        long r1 = v_4[1] - v_2[1];
        long r2 = -v_4[0] + v_2[0];
        long r3 = Game.mulLong(v_2[0], -v_4[1] + v_2[1]) + Game.mulLong(v_2[1], v_4[0] - v_2[0]);
        long m1 = v_1[1] - v_2[1];
        long m2 = -v_1[0] + v_2[0];
        long m3 = Game.mulLong(v_2[0], -v_1[1] + v_2[1]) + Game.mulLong(v_2[1], v_1[0] - v_2[0]);

        int ext = Game.mulInt(2 << 16, 300 << 16);

        // Despite their names, all three values are coordinate 1 of a point projected along a view
        // direction. Together with the camera they give four candidates whose minimum and maximum
        // bound the range scanned.
        int minY = Game.cameraPos[1] + Game.mulInt(Game.viewLeft[1], ext);
        int rightMaxX = Game.cameraPos[1] + Game.mulInt(Game.viewRight[1], ext);
        int leftMinX = Game.cameraPos[1] + Game.mulInt(Game.viewDir[1], ext);

        int startX = minY;
        if (startX > rightMaxX)
        {
            startX = rightMaxX;
        }

        if (startX > leftMinX)
        {
            startX = leftMinX;
        }

        if (startX > Game.cameraPos[1])
        {
            startX = Game.cameraPos[1];
        }

        int endX = minY;
        if (endX < rightMaxX)
        {
            endX = rightMaxX;
        }

        if (endX < leftMinX)
        {
            endX = leftMinX;
        }

        if (endX < Game.cameraPos[1])
        {
            endX = Game.cameraPos[1];
        }

        // Only object indices from objectIndexAt(startX) up to, but not including,
        // objectIndexAt(endX) are tested. Any object outside that index range is never considered,
        // even if it lies in the wedge.
        int bx = Game.objectIndexAt(startX);
        int endIndex = Game.objectIndexAt(endX);

        for (; bx < endIndex; bx++)
        {
            // Objects without bit 2 in slot 4 are skipped before any arithmetic.
            if ((Game.objects[bx][4] & 2) == 0)
            {
                continue;
            }

            int bx0 = Game.objects[bx][0];
            int bx1 = Game.objects[bx][1];

            // The tests run near edge first, then left, then right, and each later product is
            // computed only if the earlier test passed. An object is kept only with cv <= 0, lv <=
            // 0 and rv >= 0, meaning it lies inside the wedge.
            long cv = Game.mulLong(bx0, m1) + Game.mulLong(bx1, m2) + m3;
            long lv;
            long rv;

            if (cv <= 0)
            {
                lv = Game.mulLong(bx0, l1) + Game.mulLong(bx1, l2) + l3;

                if (lv <= 0)
                {
                    rv = Game.mulLong(bx0, r1) + Game.mulLong(bx1, r2) + r3;

                    if (rv >= 0)
                    {
                        // The subtraction binds tighter than >>, so each whole difference is
                        // shifted by 17. A distance of 600 << 17 in one axis gives dx = 600 and
                        // distSq = 360000, which is exactly the limit and is still kept.
                        int dx = Game.cameraPos[0] - bx0 >> 17;
                        int dy = Game.cameraPos[1] - bx1 >> 17;

                        int distSq = dx * dx + dy * dy;
                        
                        if (distSq <= 360000)
                        {
                            // Records the object, clears its slot 8, and stores the squared
                            // distance in slot 5 for sortByDistance.
                            Game.visibleObjects[Game.visibleCount++] = bx;
                            Game.objects[bx][8] = 0;
                            Game.objects[bx][5] = distSq;
                        }
                    }
                }
            }
        }
    }

    public static void fillWithValue(int value)
    {
        int index;
        
        // In level type 1 the last two entries become zero and the two entries before them get
        // half the value. In other types the last four entries become zero. Everything below is
        // filled with value.
        if (Game.levelTypes[Game.currentLevel] == 1)
        {
            index = Game.gaugeValues.length - 1 - 2;
        }
        else
        {
            index = Game.gaugeValues.length - 1 - 4;
        }

        // Example: a length-10 array in type 1 gives index 7. Entries 8 and 9 become 0, entries 7
        // and 6 become value >> 1, and entries 5..0 become value. In type 1 the array needs at
        // least four entries, because two slots are written downward from index.
        for (int i = index + 1; i < Game.gaugeValues.length; i++)
        {
            Game.gaugeValues[i] = 0;
        }

        if (Game.levelTypes[Game.currentLevel] == 1)
        {
            Game.gaugeValues[index--] = (value >> 1);
            Game.gaugeValues[index--] = (value >> 1);
        }

        while (index >= 0)
        {
            Game.gaugeValues[index--] = value;
        }
    }

    public static void drawScrollingBackground(Graphics gfx)
    {
        // The empty loops reduce -viewOffset into 0..175. For example, viewOffset 40 gives -40,
        // which becomes 136.
        int fp = -Game.viewOffset;

        for (; fp < 0; fp += 176)
        {
        }

        for (; fp >= 176; fp -= 176)
        {
        }

        // Two copies 176 pixels apart cover the whole strip, whatever the offset within the
        // period.
        Game.backdrop.draw(gfx, 0, fp, 0, 0);
        Game.backdrop.draw(gfx, 0, fp - 176, 0, 0);
    }

    public static void drawAnimatedIcon(Graphics gfx)
    {
        int type = (Game.levelTypes[Game.currentLevel]);

        int fp = Game.ticksSince(Game.animationStart);
        int index;
        
        // Level type 2 advances the frame every second tick, and the other types every tick. The +
        // 1 below skips frame 0, so the cycle runs over frames 1..frameCount-1. In the else
        // branch, type 0 only alternates frames 1 and 2. For example, with 5 frames and 7 ticks:
        // type 2 gives 3 % 4 = 3, type 1 gives 3, and type 0 gives 1, drawn as frames 4, 4 and 2.
        if (Game.levelTypes[Game.currentLevel] == 2)
        {
            index = fp / 2 % (Game.backdrop.getFrameCount() - 1);

            if (type == 0)
            {
                index = fp / 2 % 2;
            }
        }
        else
        {
            index = fp % (Game.backdrop.getFrameCount() - 1);

            if (type == 0)
            {
                index = fp % 2;
            }
        }

        Game.backdrop.drawFrame(gfx, index + 1, 88, 220, 0, 0, 0);
        // The overlay frame 0 is drawn at the same spot after the animated frame, so it sits on
        // top.
        Game.backdropOverlay.drawFrame(gfx, 0, 88, 220, 0, 0, 0);
    }

    static void handleInput()
    {
        // Input modes 2 and above ignore every key, including the exit key.
        Game.keyHandled = false;

        if (Game.inputMode >= 2)
        {
            return;
        }

        // Key 6 leaves the map. Both speeds are stopped before the mode switch so no leftover
        // motion is applied, and the method returns with gameState 5.
        if (Game.isKeyPressed(6))
        {
            Game.turnSpeed = 0;
            Game.zoomSpeed = 0;

            GameScreen.enterMapMode(false);

            Game.returnToGame = true;
            Game.resetKey(-1);
            Game.closeMap();
            Game.gameState = 5;
            return;
        }

        // While an event is active only the exit key above is honoured.
        if (Game.eventId != 0)
        {
            return;
        }

        // Keys 16 and 17 step through targets. Setting targetChanged makes the next updateCamera
        // aim the heading at the new cursor and reset both speeds, and bit 2 of dirtyFlags is
        // raised.
        if (Game.isKeyPressed(16))
        {
            Game.needsRedraw = true;
            Game.needsRepaint = true;

            Game.selectNextTarget();

            Game.dirtyFlags |= 2;
            Game.targetChanged = true;
            Game.idleTimer = 12;

            Game.resetKey(-1);
        }

        if (Game.isKeyPressed(17))
        {
            Game.needsRedraw = true;
            Game.needsRepaint = true;

            Game.selectPreviousTarget();

            Game.dirtyFlags |= 2;
            Game.targetChanged = true;
            Game.idleTimer = 12;

            Game.resetKey(-1);
        }

        // Left takes precedence over right when both are held, and turning applies only in input
        // mode 0.
        if (Game.leftHeld && (Game.inputMode == 0))
        {
            Game.needsRedraw = true;
            Game.needsRepaint = true;

            // Each held frame pushes the accumulator down by 40. Away from the left edge it is
            // clamped to -3, so 0 becomes -40 and then -3.
            Game.turnSpeed = 40;
            Game.turnAccumulator -= 40;

            // At the left scroll limit (-88), panBeyondEdge decides what happens. If it succeeds,
            // this frame's step is undone and the view stops turning. If it fails, turning and the
            // accumulator are zeroed and the method returns early, so zoom keys are not read this
            // frame.
            if (Game.viewOffset <= -88)
            {
                if (Game.turnAccumulator < 0)
                {
                    if (Game.panBeyondEdge())
                    {
                    	Game.turnAccumulator += 40;
                        Game.turnSpeed = 0;
                    }
                    else
                    {
                        Game.turnSpeed = 0;
                        Game.turnAccumulator = 0;
                        return;
                    }
                }
            }
            else if (Game.turnAccumulator < -3)
            {
                Game.turnAccumulator = -3;
            }

            Game.idleTimer = 12;
            Game.needsRedraw = true;
            Game.needsRepaint = true;
        }
        else if (Game.rightHeld && (Game.inputMode == 0))
        {
            Game.needsRedraw = true;
            Game.needsRepaint = true;
            
            // This mirrors the left case with the opposite signs and the +88 limit.
            Game.turnSpeed = -40;
            Game.turnAccumulator += 40;

            if (Game.viewOffset >= 88)
            {
                if (Game.turnAccumulator > 0)
                {
                    if (Game.panBeyondEdge())
                    {
                    	Game.turnAccumulator -= 40;
                        Game.turnSpeed = 0;
                    }
                    else
                    {
                        Game.turnSpeed = 0;
                        Game.turnAccumulator = 0;
                        return;
                    }
                }
            }
            else if (Game.turnAccumulator > 3)
            {
                Game.turnAccumulator = 3;
            }

            Game.idleTimer = 12;
        }
        else
        {
            // With no horizontal key held, turning stops at once and no accumulated step is left
            // over.
            Game.turnSpeed = 0;
            Game.turnAccumulator = 0;
        }

        if (Game.upHeld)
        {
            Game.needsRepaint = true;
            Game.needsRedraw = true;

            // Zoom ramps by 1 per held frame up to ±10. For example, holding up for 12 frames from
            // 0 reaches 10 and stays there. Up wins over down.
            Game.zoomSpeed++;

            if (Game.zoomSpeed > 10)
            {
                Game.zoomSpeed = 10;
            }

            Game.idleTimer = 12;
        }
        else if (Game.downHeld)
        {
            Game.needsRepaint = true;
            Game.needsRedraw = true;

            Game.zoomSpeed--;

            if (Game.zoomSpeed < -10)
            {
                Game.zoomSpeed = -10;
            }

            Game.idleTimer = 12;
        }
        else
        {
            Game.zoomSpeed = 0;
        }
    }

    static void updateCamera()
    {
        // After a target change, heading and distance are taken from the current cursor so the
        // cursor stays where selection put it, and motion from before the change is discarded.
        if (Game.targetChanged)
        {
            Game.heading = Game.atan2(Game.cursorPos[0] - Game.playerPos[0], Game.cursorPos[1] - Game.playerPos[1]);
            Game.cursorDistance = Game.distanceFixed(Game.playerPos, Game.cursorPos);
            Game.turnSpeed = 0;
            Game.zoomSpeed = 0;
        }

        // Flag 512 freezes turning, but zoom still applies.
        if (Game.hasFlag(512))
        {
            Game.turnSpeed = 0;
        }

        // Both values are captured before updateScroll runs. The old heading is what gets restored
        // if the cursor lands on a blocked spot.
        int headingEdge = Game.turnSpeed;
        int heading = Game.heading;

        GameScreen.updateScroll();

        // cursorDistance is stored with 16 fractional bits, so each zoom step adds whole units.
        // For example, 10 << 16 with zoomSpeed 3 becomes 13 << 16.
        Game.cursorDistance = Game.cursorDistance + (Game.zoomSpeed << 16);

        if (Game.cursorDistance < 1 << 16)
        {
            Game.cursorDistance = 1 << 16;
        }

        // The upper bound comes from the selected item's range, and the lower bound is 1 unit,
        // checked before the upper one. If the range is below 1, the range wins.
        int maxRange = Game.rangeOf(Game.selectedItem()) << 16;

        if (Game.cursorDistance > maxRange)
        {
            Game.cursorDistance = maxRange;
        }

        boolean doUpdate = false;

        // Target selection is refreshed only when the view actually turned or zoomed this frame.
        if ((headingEdge != 0) || (Game.zoomSpeed != 0))
        {
            doUpdate = true;
            GameLoop.selectTarget(Game.cursorDistance >> 16);
            Game.dirtyFlags |= 2;
        }

        if (doUpdate || Game.targetChanged)
        {
            int heading0 = Game.heading;
            long cos = Game.cos(heading0);
            long sin = Game.sin(heading0);

            // The cursor is placed along the heading at cursorDistance from the player, with y
            // subtracted to match the flipped y axis used elsewhere.
            long vx = cos * Game.cursorDistance >> 11;
            long vy = sin * Game.cursorDistance >> 11;

            int[] oldPos = new int[2];

            oldPos[0] = Game.cursorPos[0];
            oldPos[1] = Game.cursorPos[1];

            Game.cursorPos[0] = Game.playerPos[0] + (int)vx;
            Game.cursorPos[1] = Game.playerPos[1] - (int)vy;

            // A blocked cursor is moved back and the heading restored. The distance is then
            // recomputed from the restored position, so later zoom starts from a consistent value.
            if (Game.isCursorBlocked())
            {
            	Game.cursorPos[0] = oldPos[0];
            	Game.cursorPos[1] = oldPos[1];
                
                Game.heading = heading;
                Game.cursorDistance = Game.distanceFixed(Game.playerPos, Game.cursorPos);
            }
        }

        if (Game.turnSpeed != 0)
        {
            int side = 88;
            int headingSpeed;

            if (Game.isNarrowView(Game.playerPos))
            {
                // turnRate is headingSpeed / 4, giving 208 for a narrow view and 375 otherwise.
                headingSpeed = 832;
            }
            else
            {
                headingSpeed = 1500;
            }

            int turnRate = side * headingSpeed / 352;

            // The heading offset is unwrapped when it lies beyond ±turnRate. For example,
            // baseHeading 100 and heading 4000 give -3900, which becomes 196; viewOffset is then
            // 352 * 196 / 1500 = 45. The divisor is 1500 for both view widths.
            int diff = Game.baseHeading - Game.heading;
            int heading_a = diff;

            if (heading_a < -turnRate)
            {
                diff = (diff + 4096) % 4096;
            }
            else if (diff > turnRate)
            {
                diff = (diff - 4096) % 4096;
            }

            Game.viewOffset = 352 * diff / 1500;

            if (Game.viewOffset < -88)
            {
                Game.viewOffset = -88;
            }
            
            if (Game.viewOffset > 88)
            {
                Game.viewOffset = 88;
            }

            // After the offset changes, the heading is re-derived and marked out of sync, and bit
            // 2 of dirtyFlags is raised for a redraw.
            GameLoop.updateHeading();

            Game.headingSynced = false;
            Game.dirtyFlags |= 2;
        }

        int screen = Game.distance(Game.cameraPos, Game.cursorPos);

        // The camera is recomputed only with no event running or during events 53 and 55.
        // updateView and the reset of targetChanged run every time, so a target change takes
        // effect for exactly one call.
        if ((Game.eventId == 0) || (Game.eventId == 53) || (Game.eventId == 55))
        {
            LandscapeRenderer.computeCamera(screen);
        }

        Game.updateView();
        Game.targetChanged = false;
    }

    static void drawStatusBarIcon(Graphics gfx)
    {
        // In screen mode 4 the icon follows HUD visibility.
        if ((Game.screenMode == 4) && !Game.isHudVisible())
        {
            return;
        }

        SpriteSheet icon = Game.sprites[8];
        // The x comes from the frame's x offset plus 3. The y puts the frame's bottom one pixel
        // above y = 220.
        int defY = icon.getFrameOffsetX(0);

        icon.drawFrame(gfx, 0, defY + 3, 220 - icon.getFrameHeight(0) - 1, 0, 0, 0);
    }

    
    private static void setClip(int x, int y, int w, int h)
    {
        Game.setClip(Game.tileGraphics, x, y, w, h);
    }

    // shifts the tile ring buffer towards the new position; large jumps redraw it completely
    static void scrollTo(int nx, int ny)
    {
        int mapCols = Game.mapWidth;
        int mapRows = Game.mapHeight;

        // Positions are in pixels, and tiles are 16 pixels (<< 4). The buffer holds 12 columns by
        // 13 rows. A forced redraw skips incremental scrolling altogether.
        boolean shiftedBig = Game.forceFullRedraw;

        if (!shiftedBig)
        {
            int deltaX = (nx - (Game.tileOriginX << 4));

            // Moving left rounds up to whole columns. For example, 20 pixels left of the origin
            // gives (20 + 15) >> 4 = 2 new columns, painted at the new left edge. The ring start
            // moves back with wraparound at 12.
            if (deltaX < 0)
            {
                deltaX = (-deltaX + 15) >> 4;

                // A jump of 12 or more columns replaces every column, so the whole buffer is
                // repainted instead.
                if (deltaX >= 12)
                {
                    shiftedBig = true;
                }
                else
                {
                    Game.tileOriginX -= deltaX;
                    Game.bufferOffsetX -= deltaX;

                    if (Game.bufferOffsetX < 0)
                    {
                        Game.bufferOffsetX += 12;
                    }

                    drawTileRegion(Game.tileOriginX, Game.tileOriginY, deltaX, 13);
                }
            }
            else if (deltaX > 16)
            {
                deltaX = (deltaX - 1) >> 4;

                if (deltaX >= 12)
                {
                    shiftedBig = true;
                }
                else
                {
                    // The shift is shortened so the 12-column window never passes the map's right
                    // edge.
                    if (Game.tileOriginX + 12 + deltaX > mapCols)
                    {
                        deltaX = mapCols - 12 - Game.tileOriginX;
                    }

                    Game.tileOriginX += deltaX;
                    Game.bufferOffsetX += deltaX;

                    if (Game.bufferOffsetX >= 12)
                    {
                        Game.bufferOffsetX -= 12;
                    }

                    drawTileRegion(Game.tileOriginX + 12 - deltaX, Game.tileOriginY, deltaX, 13);
                }
            }
        }

        if (!shiftedBig)
        {
            int deltaY = (ny - (Game.tileOriginY << 4));

            // Rows follow the same scheme with 13 rows. The downward threshold is 20 pixels, the
            // spare height of 208 - 188.
            if (deltaY < 0)
            {
                deltaY = (-deltaY + 15) >> 4;

                if (deltaY >= 13)
                {
                    shiftedBig = true;
                }
                else
                {
                	Game.tileOriginY -= deltaY;
                	Game.bufferOffsetY -= deltaY;

                    if (Game.bufferOffsetY < 0)
                    {
                    	Game.bufferOffsetY += 13;
                    }

                    drawTileRegion(Game.tileOriginX, Game.tileOriginY, 12, deltaY);
                }
            }
            else if (deltaY > 20)
            {
                deltaY = (deltaY - 1) >> 4;

                if (deltaY >= 13)
                {
                    shiftedBig = true;
                }
                else
                {
                    if (Game.tileOriginY + 13 + deltaY > mapRows)
                    {
                        deltaY = mapRows - 13 - Game.tileOriginY;
                    }

                    Game.tileOriginY += deltaY;
                    Game.bufferOffsetY += deltaY;

                    if (Game.bufferOffsetY >= 13)
                    {
                    	Game.bufferOffsetY -= 13;
                    }

                    drawTileRegion(Game.tileOriginX, Game.tileOriginY + 13 - deltaY, 12, deltaY);
                }
            }
        }

        if (shiftedBig)
        {
            // On a full repaint the origin snaps to the new position. Any overshoot past the map's
            // far edge goes into the buffer offset so the requested position still lines up. With
            // disableWrap the offsets stay 0.
            Game.tileOriginX = (nx >> 4);
            Game.tileOriginY = (ny >> 4);

            Game.bufferOffsetX = 0;
            Game.bufferOffsetY = 0;

            if (Game.tileOriginX > (mapCols - 12))
            {
            	Game.bufferOffsetX = (Game.tileOriginX - (mapCols - 12));
            	Game.tileOriginX = (mapCols - 12);
            }

            if (Game.tileOriginY > (mapRows - 13))
            {
            	Game.bufferOffsetY = (Game.tileOriginY - (mapRows - 13));
            	Game.tileOriginY = (mapRows - 13);
            }

            if (Game.disableWrap)
            {
                Game.bufferOffsetX = 0;
                Game.bufferOffsetY = 0;
            }

            // With a negative origin row, painting starts at row 0 and covers only the rows that
            // exist.
            if (Game.tileOriginY < 0)
            {
                drawTileRegion(Game.tileOriginX, 0, 12, 13 + Game.tileOriginY);
            }
            else
            {
                drawTileRegion(Game.tileOriginX, Game.tileOriginY, 12, 13);
            }
        }

        Game.forceFullRedraw = false;

        Game.scrollX = nx;
        Game.scrollY = ny;
    }

    private static void drawTileRegion(int x0, int y0, int w, int h)
    {
        int mapWidth = Game.mapWidth;

        int x1 = x0 + w;
        int y1 = y0 + h;

        // The request is clipped to the 12×13 window. The branch below is chosen by the requested
        // w and h, not the clipped size.
        if (x0 < Game.tileOriginX)
        {
            x0 = Game.tileOriginX;
        }

        if (x1 > (Game.tileOriginX + 12))
        {
            x1 = Game.tileOriginX + 12;
        }

        if (y0 < Game.tileOriginY)
        {
            y0 = Game.tileOriginY;
        }

        if (y1 > (Game.tileOriginY + 13))
        {
            y1 = Game.tileOriginY + 13;
        }

        if ((x0 < x1) && (y0 < y1))
        {
            setClip(0, 0, 192, 208);

            // offset is the index of the first map cell of row y0. u0 and v0 are that cell's pixel
            // position inside the ring, found by rotating the window column or row by the buffer
            // offset.
            int offset = (y0 * mapWidth);
            int u0 = Game.tileToPixel(((x0 + (Game.bufferOffsetX - Game.tileOriginX)) % 12));
            int v0 = Game.tileToPixel(((y0 + (Game.bufferOffsetY - Game.tileOriginY)) % 13));

            // Single-column and single-row requests, the usual incremental scroll, use one loop.
            // Pixel positions wrap at 192 or 208 as the ring edge is crossed.
            if (w == 1)
            {
                int tempY = v0;

                for (int y = y0; y < y1; y++)
                {
                    if (tempY >= 208)
                    {
                        tempY -= 208;
                    }

                    // Each tile is addressed by its map index: column plus the row's offset.
                    Game.drawTile(Game.tileGraphics, x0 + offset, u0, tempY);

                    offset += mapWidth;
                    tempY += 16;
                }
            }
            else if (h == 1)
            {
                int tempX = u0;
                
                for (int x = x0; x < x1; x++)
                {
                    if (tempX >= 192)
                    {
                        tempX -= 192;
                    }

                    Game.drawTile(Game.tileGraphics, x + offset, tempX, v0);
                    tempX += 16;
                }
            }
            else
            {
            	int tempX = u0;

                for (int x = x0; x < x1; x++)
                {
                    if (tempX >= 192)
                    {
                        tempX -= 192;
                    }

                    int innerOffset = offset;
                    int innerTempY = v0;

                    for (int y = y0; y < y1; y++)
                    {
                        if (innerTempY >= 208)
                        {
                            innerTempY -= 208;
                        }

                        Game.drawTile(Game.tileGraphics, x + innerOffset, tempX, innerTempY);
                        innerOffset += mapWidth;
                        innerTempY += 16;
                    }

                    tempX += 16;
                }
            }

            // the region may wrap around the ring buffer, so it is drawn in up to four parts
            int left = (x0 + Game.bufferOffsetX - Game.tileOriginX) % 12;
            int right = (x1 - 1 + Game.bufferOffsetX - Game.tileOriginX) % 12 + 1;
            int top = (y0 + Game.bufferOffsetY - Game.tileOriginY) % 13;
            int bottom = (y1 - 1 + Game.bufferOffsetY - Game.tileOriginY) % 13 + 1;

            if (left < right)
            {
                if (top < bottom)
                {
                    drawTile(left, top, right - left, bottom - top);
                }
                else
                {
                    drawTile(left, top, right - left, 13 - top);
                    drawTile(left, 0, right - left, bottom);
                }
            }
            else if (top < bottom)
            {
                drawTile(left, top, 12 - left, bottom - top);
                drawTile(0, top, right, bottom - top);
            }
            else
            {
                drawTile(left, top, 12 - left, 13 - top);
                drawTile(left, 0, 12 - left, bottom);
                drawTile(0, top, right, 13 - top);
                drawTile(0, 0, right, bottom);
            }

            return;
        }
    }

    private static void drawTile(int tx, int ty, int tw, int th)
    {
        // The rectangle is in ring cells. It is converted to buffer pixels and used as the clip
        // for the object painting.
        int sw = Game.tileToPixel(tw);
        int sh = Game.tileToPixel(th);
        int sx = Game.tileToPixel(tx);
        int sy = Game.tileToPixel(ty);

        setClip(sx, sy, sw, sh);

        // Undoes the ring rotation to find the absolute map tile. For example, cell 1 with
        // bufferOffsetX 10 gives local column 3, that is tileOriginX + 3. dx and dy are that
        // tile's map pixel position.
        int localX = tx - Game.bufferOffsetX;
        if (localX < 0)
        {
            localX += 12;
        }

        int absX = localX + Game.tileOriginX;
        int dx = absX << 4;

        int localY = ty - Game.bufferOffsetY;
        if (localY < 0)
        {
            localY += 13;
        }

        int absY = localY + Game.tileOriginY;
        int dy = absY << 4;

        // Objects are painted over the tiles only for map type 1.
        switch (Game.mapType)
        {
            case 1:
                ObjectRenderer.paintObjects(Game.tileGraphics, sx, sy, dx, dy, sw, sh);
                break;
        }
    }

    static void drawWrappedMap(Graphics gfx)
    {
    	// The target is held in Game only for the duration of this call, so drawImageClipped can
    	// reach it; it is cleared at the end.
    	Game.targetGraphics = gfx;

        int destX = (Game.tileToPixel(Game.bufferOffsetX));
        int destY = (Game.tileToPixel(Game.bufferOffsetY));

        // xd and yd are the buffer pixel where the current scroll position lies: the ring start
        // plus the scroll's offset inside the origin tile. They wrap once past the buffer size.
        int xd = destX + (Game.scrollX - Game.tileOriginX * 16) * 16 / 16;
        int yd = destY + (Game.scrollY - Game.tileOriginY * 16) * 16 / 16;

        if (xd > 192)
        {
            xd -= 192;
        }

        if (yd > 208)
        {
            yd -= 208;
        }

        // The visible window is 176×188 pixels, drawn at screen y 16. It crosses the buffer's
        // right edge only when xd is above 16 (192 - 176) and not below the ring start, and the
        // bottom edge only when yd is above 20 (208 - 188). In those cases the copy is split into
        // two or four pieces.
        boolean mapFits3 = xd >= destX && (xd > 16);
        boolean mapFits4 = yd >= destY && (yd > 20);

        if (!mapFits3)
        {
            if (!mapFits4)
            {
                drawImageClipped(0, 16, 176, 188, 0 - xd, 16 - yd);
            }
            else
            {
                int v2 = (208 - yd);

                drawImageClipped(0, 16, 176, v2, 0 - xd, 16 - yd);
                drawImageClipped(0, 16 + v2, 176, 188 - v2, 0 - xd, 16 + v2);
            }
        }
        else if (!mapFits4)
        {
            // v1 is the number of pixels left before the buffer's right edge. The second piece
            // takes the rest from buffer x 0.
            int v1 = (192 - xd);

            drawImageClipped(0, 16, v1, 188, 0 - xd, 16 - yd);
            drawImageClipped(0 + v1, 16, 176 - v1, 188, 0 + v1, 16 - yd);
        }
        else
        {
            int v1 = (192 - xd);
            int v2 = (208 - yd);

            drawImageClipped(0, 16, (v1), v2, 0 - xd, 16 - yd);
            drawImageClipped(0 + v1, 16, 176 - v1, v2, 0 + v1, 16 - yd);
            drawImageClipped(0, 16 + v2, v1, 188 - v2, 0 - xd, 16 + v2);
            drawImageClipped(0 + v1, 16 + v2, 176 - v1, 188 - v2, 0 + v1, 16 + v2);
        }

        Game.targetGraphics = null;
    }


    private static void drawImageClipped(int x, int y, int w, int h, int tx, int ty)
    {
        // Each piece is clipped to its screen rectangle, and the whole buffer image is offset so
        // the right buffer pixels fall inside it. Any exception from drawImage is dropped.
        Game.setClip(Game.targetGraphics, x, y, w, h);

        try
        {
            Game.targetGraphics.drawImage(Game.tileImage, tx, ty, 0);
        }
        catch (Exception ex)
        {
        }
    }


    static void showText(SpriteSheet spr, int colour)
    {
        // Sets a single text colour and clears the secondary font, so setSecondaryText must be
        // called after this to take effect.
        Game.textFont = spr;
        Game.colourCount = 1;
        Game.colours[0] = colour;
        Game.secondaryFont = null;
    }

    static void setSecondaryText(SpriteSheet spr, int colour)
    {
        // When set, every line after the first is laid out with this font.
        Game.secondaryFont = spr;
        Game.secondaryColour = colour;
    }

    static void showScrollingText(
    		String cs, int x, int y, int anchor,
            int op,
            int ep, int t,
            boolean wrapOffset)
    {
        // Resets the animation to state 0. A t of -10000 keeps the text shown indefinitely, op
        // picks the intro effect and ep the outro effect.
        Game.clipToView = wrapOffset;
        Game.glyphCount = 0;
        Game.textTimer = t;
        Game.textState = 0;
        Game.introEffect = op;
        Game.outroEffect = ep;
        Game.colourIndex = 0;

        int lineH = Game.textFont.getLineSpacing() + Game.textFont.getCharHeight(0);
        int txtH = 0;

        int[] brk = new int[10];

        // At most 10 break positions are held. Line i spans brk[i] + 1 up to brk[i + 1].
        int lineCount = SpriteSheet.splitLines(cs, 0, cs.length(), '\n', brk);

        Game.secondaryStart = -1;

        // Bottom anchoring (32) lifts y by the height of all lines but the last, and vertical
        // centring (2) lifts it by half that. With a secondary font, the first line counts lineH
        // and the others txtH. For example, 3 lines with lineH 12, txtH 10 and anchor 2 lift y by
        // (12 + 10) >> 1 = 11.
        if ((Game.secondaryFont != null) && (lineCount >= 2))
        {
            txtH = Game.secondaryFont.getLineSpacing() + Game.secondaryFont.getCharHeight(0);

            if ((anchor & 32) != 0)
            {
                y -= (lineH + txtH * (lineCount - 2));
            }
            else if ((anchor & 2) != 0)
            {
                y -= (lineH + txtH * (lineCount - 2)) >> 1;
            }
        }
        else if ((anchor & 32) != 0)
        {
            y -= lineH * (lineCount - 1);
        }
        else if ((anchor & 2) != 0)
        {
            y -= (lineH * (lineCount - 1)) >> 1;
        }

        for (int i = 0; i < lineCount; i++)
        {
            if ((Game.secondaryFont != null) && (i > 0))
            {
                // The first glyph index laid out in the secondary font is recorded so drawText can
                // switch fonts there.
                if (Game.secondaryStart < 0)
                {
                	Game.secondaryStart = Game.glyphCount;
                }

                SpriteSheet.rangeStart = brk[i] + 1;
                SpriteSheet.rangeEnd = brk[i + 1];

                String cs2 = cs.substring(brk[i] + 1, brk[i + 1]);
                // Each secondary line wraps to 172 pixels. info[0] is the piece count, and info[2j
                // + 1] is where piece j ends. Leading and trailing spaces are trimmed from each
                // piece.
                short[] info = Game.secondaryFont.wrapText(cs2, 172, 0);

                if (info[0] > 1)
                {
                    for (int j = 0; j < info[0]; j++)
                    {
                    	SpriteSheet.rangeStart = (j > 0 ? info[(j - 1) * 2 + 1] : 0);
                    	SpriteSheet.rangeEnd = info[2 * j + 1];

                        if (cs2.charAt(SpriteSheet.rangeEnd - 1) == ' ')
                        {
                        	SpriteSheet.rangeEnd--;
                        }

                        if (cs2.charAt(SpriteSheet.rangeStart) == ' ')
                        {
                        	SpriteSheet.rangeStart++;
                        }

                        drawTextLine(cs2, x, y, anchor, Game.secondaryFont);
                        y += txtH;
                    }
                }
                else
                {
                    drawTextLine(cs, x, y, anchor, Game.secondaryFont);
                    y += txtH;
                }
            }
            else
            {
                SpriteSheet.rangeStart = brk[i] + 1;
                SpriteSheet.rangeEnd = brk[i + 1];

                if (i == 0)
                {
                    String cs2 = cs.substring(brk[i] + 1, brk[i + 1]);
                    // The first line wraps to 146 pixels when using the title font and 172
                    // otherwise. When it wraps, y moves up by half the extra lines so the block
                    // stays centred.
                    short[] info = Game.textFont.wrapText(cs2, Game.textFont == Game.titleFont ? 146 : 172, 0);

                    if (info[0] > 1)
                    {
                        y -= (info[0] - 1) * lineH / 2;

                        for (int j = 0; j < info[0]; j++)
                        {
                        	SpriteSheet.rangeStart = (j > 0 ? info[(j - 1) * 2 + 1] : 0);
                        	SpriteSheet.rangeEnd = info[2 * j + 1];

                            if (cs.charAt(SpriteSheet.rangeEnd - 1) == ' ')
                            {
                            	SpriteSheet.rangeEnd--;
                            }

                            if (cs.charAt(SpriteSheet.rangeStart) == ' ')
                            {
                            	SpriteSheet.rangeStart++;
                            }

                            drawTextLine(cs, x, y, anchor, Game.textFont);
                            y += lineH;
                        }

                        continue;
                    }
                }

                drawTextLine(cs, x, y, anchor, Game.textFont);
                y += lineH;
            }
        }

        // Clearing the range makes later drawTextLine calls use the whole string.
        SpriteSheet.rangeStart = -1;
        SpriteSheet.rangeEnd = -1;

        if (Game.secondaryFont != null)
        {
            SpriteSheet.rangeStart = -1;
            SpriteSheet.rangeEnd = -1;
        }
    }

    private static void drawTextLine(String txt, int x, int y, int anchor, SpriteSheet spr)
    {
        // No drawing happens here. The line's glyphs and their target positions are appended to
        // Game's glyph arrays, and y is taken from the baseline.
        int nextY = y - spr.getBaseline(0, 0);

        // Bit 8 right-aligns and bit 1 centres horizontally; bit 32 bottom-aligns and bit 2
        // centres vertically. These are the MIDP Graphics anchor values. The measured size is
        // applied before any glyph is placed.
        if ((anchor & (1 | 2 | 8 | 32)) != 0)
        {
            spr.measure(txt);

            if ((anchor & 8) != 0)
            {
                x -= SpriteSheet.textWidth;
            }
            else if ((anchor & 1) != 0)
            {
                x -= SpriteSheet.textWidth >> 1;
            }

            if ((anchor & 32) != 0)
            {
                nextY -= SpriteSheet.textHeight;
            }
            else if ((anchor & 2) != 0)
            {
                nextY -= SpriteSheet.textHeight >> 1;
            }
        }

        int nextX = x;

        int from = (SpriteSheet.rangeStart >= 0 ? SpriteSheet.rangeStart : 0);
        int to = (SpriteSheet.rangeEnd >= 0 ? SpriteSheet.rangeEnd : txt.length());

        for (int i = from; i < to; i++)
        {
            char ch = txt.charAt(i);

            if (ch > ' ')
            {
                int glyph = spr.getGlyphIndex(ch);
            	Game.glyphTargetX[Game.glyphCount] = nextX;
            	Game.glyphTargetY[Game.glyphCount] = nextY;
            	Game.glyphs[Game.glyphCount] = glyph;
                Game.glyphCount++;
                nextX += spr.getGlyphWidth(glyph, 0);
            }
            else if (ch == ' ')
            {
                // A space only advances by glyph 1's width and adds no entry.
                nextX += spr.getGlyphWidth(1, 0);
            }
            else if (ch == (char)1)
            {
                // a colour change marker followed by the colour code
            	Game.glyphs[Game.glyphCount++] = (char)255;
            	// The two marker entries get no target position, so later glyph indices stay in
            	// step with glyphTargetX and glyphTargetY. Control characters other than 1 are
            	// dropped.
            	Game.glyphs[Game.glyphCount++] = txt.charAt(++i);
            }
        }
    }

    private static void initParticles(int phase)
    {
    	// Sets the shared motion constants and gives each glyph entry a start and end point. Intro
    	// phases (0, 3, 4, 6, 7) place the start off-screen and keep the laid-out target. Outro
    	// phases (102, 104, 105, 106) keep the current position and send the target off-screen.
    	Game.glyphAccel = 36000;
    	Game.glyphDelay = 0;
    	Game.glyphFriction = 34000;

        for (int i = 0; i < Game.glyphCount; i++)
        {
            switch (phase)
            {
                case 0:
                    // Phase 0 starts each glyph on a random ring of radius 176..220 around (88,
                    // 110), the middle of the 176×220 screen.
                    int angle = Game.randomRange(0, 4095);
                    int radius = Game.randomRange(176, 220);

                    Game.glyphX[i] = 88 + (radius * Game.cos(angle) >> 12);
                    Game.glyphY[i] = 110 + (radius * Game.sin(angle) >> 12);

                    Game.glyphStates[i] = 2;
                    break;

                case 3:
                    Game.glyphX[i] = Game.glyphTargetX[i];

                    // Phase 3 brings the first half of the glyphs from above and the second half
                    // from below.
                    if (i < Game.glyphCount >> 1)
                    {
                        Game.glyphY[i] = -Game.randomRange(1, 220);
                    }
                    else
                    {
                        Game.glyphY[i] = 220 + Game.randomRange(0, 220);
                    }

                    Game.glyphStates[i] = 2;
                    break;

                case 4:
                    Game.glyphX[i] = -Game.randomRange(1, 176);
                    Game.glyphY[i] = Game.glyphTargetY[i];

                    Game.glyphStates[i] = 2;
                    break;
                    
                case 6:
                    if (i < Game.glyphCount >> 1)
                    {
                        Game.glyphX[i] = -Game.randomRange(1, 176);
                    }
                    else
                    {
                    	Game.glyphX[i] = 176 + Game.randomRange(0, 176);
                    }

                    Game.glyphY[i] = Game.glyphTargetY[i];
                    Game.glyphStates[i] = 2;
                    break;
                    
                case 7:
                    // Phase 7 slides the whole text in from exactly one screen width to the left.
                    Game.glyphX[i] = Game.glyphTargetX[i] - 176;
                    Game.glyphY[i] = Game.glyphTargetY[i];

                    Game.glyphStates[i] = 2;
                    break;
                    
                case (2 + 100):
                	Game.glyphTargetX[i] = Game.glyphX[i];
                	Game.glyphTargetY[i] = 220 + Game.randomRange(0, 220);

                    Game.glyphStates[i] = 2;
                    
                    break;
                    
                case (4 + 100):
                    Game.glyphTargetX[i] = -Game.randomRange(1, 176);
                    Game.glyphTargetY[i] = Game.glyphY[i];

                    Game.glyphStates[i] = 2;
                    break;
                    
                case (5 + 100):
                	Game.glyphTargetX[i] = 176 + Game.randomRange(0, 176);
                	Game.glyphTargetY[i] = Game.glyphY[i];

                    Game.glyphStates[i] = 2;
                    break;
                    
                case (6 + 100):
                    if (i < Game.glyphCount >> 1)
                    {
                    	Game.glyphTargetX[i] = -Game.randomRange(1, 176);
                    	Game.glyphTargetY[i] = Game.glyphY[i];

                        Game.glyphStates[i] = 2;
                    }
                    else
                    {
                        Game.glyphTargetX[i] = 176 + Game.randomRange(0, 176);
                        Game.glyphTargetY[i] = Game.glyphY[i];

                        Game.glyphStates[i] = 2;
                    }

                    break;
            }

            // Every position ends up with 16 fractional bits, including those of any unlisted
            // phase. Callers must therefore pass whole-pixel values, which is why
            // updateTextAnimation shifts back before the outro.
            Game.glyphX[i] <<= 16;
            Game.glyphY[i] <<= 16;

            Game.glyphTargetX[i] <<= 16;
            Game.glyphTargetY[i] <<= 16;

            Game.glyphVelX[i] = 0;
            Game.glyphVelY[i] = 0;
            Game.glyphAccX[i] = 0;
            Game.glyphAccY[i] = 0;
        }
    }

    static void updateTextAnimation()
    {
        switch (Game.textState)
        {
            // State 0 falls through into state 1, so the settle check already runs on the first
            // call.
            case 0:
              initParticles(Game.introEffect);
              Game.textState = 1;
              
            case 1:
              if (Game.glyphsSettled())
              {
            	  Game.textState = 2;
                

            	  // When the text matches string 141 or 138, the pending key is reset once it
            	  // settles.
            	  if (Game.currentText.compareTo((Game.getString(141))) == 0)
                  {
                      Game.resetKey(-1);
                      return;
                  }

                  if (Game.currentText.compareTo(Game.getString(138)) == 0)
                  {
                      Game.resetKey(-1);
                      return;
                  }
              }
              
              break;

            case 2:
                // The display colour cycles through colours[0..colourCount-1], one step per call.
                Game.colourIndex++;

                if (Game.colourIndex >= Game.colourCount)
                {
                	Game.colourIndex = 0;
                }

                // The timer is compared before it is decremented. For example, t = 30 starts the
                // outro on the 31st call in state 2.
                if ((Game.textTimer != -10000) && (Game.textTimer-- <= 0))
                {
                    for (int i = 0; i < Game.glyphCount; i++)
                    {
                        Game.glyphX[i] >>= 16;
                        Game.glyphY[i] >>= 16;

                        Game.glyphTargetX[i] >>= 16;
                        Game.glyphTargetY[i] >>= 16;
                    }

                    // Positions return to whole pixels first, because initParticles shifts them up
                    // again.
                    initParticles(Game.outroEffect);
                    Game.textState = 3;
                }

                break;

            case 3:
                if (Game.glyphsSettled())
                {
                	Game.textState = 4;
                }

                break;
        }
    }

    static void drawText(Graphics gfx)
    {
        if (Game.textFont == null)
        {
            return;
        }

        // Only states 1 to 3 draw anything; 0 has not been laid out yet and 4 is finished.
        if ((Game.textState >= 4) || (Game.textState <= 0))
        {
            return;
        }

        // clipToView limits the text to the 176×188 map area below the top 16 pixels.
        if (Game.clipToView)
        {
            Game.setClip(gfx, 0, 16, 176, 188);
        }
        else
        {
            Game.setClip(gfx, 0, 0, 176, 220);
        }

        int sc = Game.textFont.getColor();
        int cc = Game.colours[Game.colourIndex];
        
        Game.textFont.setColor(cc);

        if ((Game.secondaryStart >= 0) && (Game.secondaryFont != null))
        {
        	Game.secondaryFont.setColor(Game.secondaryColour);
        }

        for (int i = 0; i < Game.glyphCount; i++)
        {
            // Entry 255 is a colour marker. If the next entry is 32 the current cycling colour is
            // used; otherwise the entry is taken as the literal colour value.
            if (Game.glyphs[i] == 255)
            {
                i++;

                if (Game.glyphs[i] == 32)
                {
                    cc = Game.colours[Game.colourIndex];
                }
                else
                {
                    cc = (int)(Game.glyphs[i]);
                }

                Game.textFont.setColor(cc);
            }
            else
            {
                if ((Game.secondaryStart >= 0) && (i >= Game.secondaryStart))
                {
                    // Secondary glyphs are drawn 5 pixels lower than their stored y.
                    Game.secondaryFont.drawFrame(
                      gfx, Game.glyphs[i],
                      Game.glyphX[i] >> 16,
                      (Game.glyphY[i] >> 16) + 5,
                      0, 0, 0);
                }
                else
                {
                	// In map type 0 with input mode 0, animation ends at the first primary glyph:
                	// the state jumps to 4 and the HUD is drawn instead.
                	if ((Game.mapType == 0) && (Game.inputMode == 0))
                    {
                        // skip animation
                		Game.textState = 4;

                        GameScreen.drawHud(gfx);
                        break;
                    }
                	
                    Game.textFont.drawFrame(
                      gfx, Game.glyphs[i],
                      Game.glyphX[i] >> 16,
                      Game.glyphY[i] >> 16,
                      0, 0, 0);
                }
            }
        }

        // The font's own colour and the full-screen clip are restored even when the loop ended
        // early.
        Game.textFont.setColor(sc);
        Game.setClip(gfx, 0, 0, 176, 220);
    }
    
    static void finishText()
    {
    	// Jumping to state 4 stops both drawing and further animation.
    	Game.textState = 4;
    }
}
