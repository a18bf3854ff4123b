import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer
{
    /**
     * The buffer is 264 wide; a strip starting before x=264 lands 186 rows down, and one at or
     * past 264 is moved left by 264 onto the top rows, so one strip can be split across both.
     */
    private static void drawSegment(int yIdx, int imgIdx, int tileXStart, int stepXWidth)
    {
        try
        {
            // Draws a 2-pixel-high strip of a tile image into the horizontally wrapping screen buffer.
            int yMod = yIdx % 14; // Wrap y index within 14 rows
            Image img = GameState.bannerLayer.getImage(GameState.groupBase[GameState.currentLevel], imgIdx);
            if (tileXStart + stepXWidth < 264)
                GameState.backGraphics.drawRegion(img, 0, yMod, stepXWidth, 2, 0, tileXStart, yIdx + 186, 0);
            else if (tileXStart >= 264)
                GameState.backGraphics.drawRegion(img, 0, yMod, stepXWidth, 2, 0, tileXStart - 264, yIdx, 0);
            else
            {
                // Example: start 250 and width 49 give 14 pixels drawn before the edge and 35
                // drawn at x=0.
                int leftWidth = 264 - tileXStart;
                // part that fits before the wrap edge at x=264
                GameState.backGraphics.drawRegion(img, 0, yMod, leftWidth, 2, 0, tileXStart, yIdx + 186, 0);
                // remainder, wrapped around to x=0
                GameState.backGraphics.drawRegion(img, leftWidth, yMod, stepXWidth - leftWidth, 2, 0, 0, yIdx, 0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public static void renderFrame()
    {
        // Fill the entire 264x352 screen buffer (render leaves its clip at 240x320)
        GameState.setClipRect(GameState.backGraphics, 0, 0, 264, 352);
        GameState.fillRect(GameState.backGraphics, 0, 0, 264, 352);
        int val1 = GameState.aimAngle;
        // View direction for this frame, computed from the camera angle with sin and cos.
        GameState.viewDir[0] = GameState.cos(val1) << 4;
        GameState.viewDir[1] = -GameState.sin(val1) << 4;
        GameState.viewDir[2] = 0;
        // Compute the two edge axes (axisX and axisZ) by rotating the view
        // direction both ways by an angle of 750.
        long sinVal = GameState.sin(750); // theta = 750
        long cosVal = GameState.cos(750);
        GameState.copyVector(GameState.axisX, GameState.viewDir);
        GameState.rotate(GameState.axisX, (int)cosVal, (int)(-sinVal));
        GameState.copyVector(GameState.axisZ, GameState.viewDir);
        GameState.rotate(GameState.axisZ, (int)cosVal, (int)sinVal);
        // Compute "origin" for this frame's camera: scroll offset moved back along the view direction
        GameState.copyVector(GameState.eyeOffset, GameState.viewDir);
        // Pushes the view point back along the view direction before the scroll offset is added to
        // origin.
        GameState.scaleVector(GameState.eyeOffset, -1638400);
        GameState.setVector(GameState.origin,
                GameState.currentPos[0] + GameState.eyeOffset[0],
                GameState.currentPos[1] + GameState.eyeOffset[1],
                0);
        // Compute mapData for each column (83 columns, 65 rows)
        for (int col = 0; col < 83; col++)
        {
            int deltaAngle = GameState.timeForLevel(col);
            // scale axisX by the column's step value to get a per-column vector
            GameState.copyVector(GameState.tmpVecA, GameState.axisX);
            GameState.scaleVector(GameState.tmpVecA, deltaAngle);
            int rowAngle = 0;
            int rowRadius = 1536 * 1000;
            // Rows run from far (64) to near (0) while rowAngle grows by 1536000 each step, and
            // only its top 16 bits reach sin and cos.
            for (int z = 64; z >= 0; z--)
            {
                long tmpX = (long)GameState.tmpVecA[0] << 1;
                long tmpZ = (long)GameState.tmpVecA[1] << 1;
                // rotate the column vector by the current row angle
                long cosZ = GameState.cos(rowAngle >> 16);
                long sinZ = GameState.sin(rowAngle >> 16);
                int dx = (int)(((tmpX * cosZ) - (tmpZ * sinZ)) >> 12);
                int dz = (int)(((tmpZ * cosZ) + (tmpX * sinZ)) >> 12);
                int bx = GameState.origin[0] + dx;
                int bz = GameState.origin[1] + dz;
                int heightVal = GameState.getTileAt2(bx >> 16, bz >> 16);
                // mapData is column-major: entry col * 65 + z, 83 columns of 65 rows, so moving
                // one column is a step of 65.
                GameState.mapData[col * 65 + z] = (byte)heightVal;
                rowAngle += rowRadius;
            }
        }
        GameState.bulkCount = 0;
        // Compute segments where a run of label 4 ends, for each row in mapData.
        // We'll fill out GameState.particleX[i], GameState.particleY[i], GameState.particleLife[i], GameState.particleType[i].
        int columnScale = 491520;
        for (int zIndex = 0; zIndex <= 64; zIndex++)
        {
            int pos = zIndex;
            byte prevLabel = GameState.mapData[pos];
            pos += 65;
            for (int xIndex = 1; xIndex < 83; xIndex++)
            {
                byte curLabel = GameState.mapData[pos];
                // A segment is recorded where a run of label 4 is followed by something other than
                // 4 or 5; label 5 neither ends nor extends the run.
                if (curLabel != 4 && curLabel != 5 && prevLabel == 4)
                {
                    int minXIndex = pos;
                    int startX;
                    // traverse back to find start of matching run (at most 14 steps)
                    for (startX = xIndex - 1; startX > 0 && startX > xIndex - 15; startX--)
                    {
                        minXIndex -= 65;
                        if (GameState.mapData[minXIndex] != 4)
                        {
                            break;
                        }
                    }
                    // segment coordinates:
                    int segX = (480 - ((zIndex * columnScale) >> 16));
                    int segY = (166 - 2 * (xIndex + 1));
                    int segLen = 2 * (xIndex - startX);
                    GameState.particleX[GameState.bulkCount] = (short)segX;
                    GameState.particleY[GameState.bulkCount] = (short)segY;
                    GameState.particleLife[GameState.bulkCount] = (short)segLen;
                    // Type defaults to 0 here; the pass below rewrites it after sorting.
                    GameState.particleType[GameState.bulkCount] = 0;
                    GameState.bulkCount++;
                }
                prevLabel = curLabel;
                pos += 65;
            }
        }
        // Sort segments by y then x (simple bubble sort)
        boolean swapped;
        // The swap leaves particleType in place, which is fine only because every type is reassigned
        // after the sort.
        do
        {
            swapped = false;
            for (int i = 0; i < GameState.bulkCount - 1; i++)
            {
                if (GameState.particleY[i] > GameState.particleY[i + 1] ||
                        (GameState.particleY[i] == GameState.particleY[i + 1] && GameState.particleX[i] > GameState.particleX[i + 1]))
                {
                    short tmpY = GameState.particleY[i];
                    GameState.particleY[i] = GameState.particleY[i + 1];
                    GameState.particleY[i + 1] = tmpY;
                    short tmpX = GameState.particleX[i];
                    GameState.particleX[i] = GameState.particleX[i + 1];
                    GameState.particleX[i + 1] = tmpX;
                    short tmpLen = GameState.particleLife[i];
                    GameState.particleLife[i] = GameState.particleLife[i + 1];
                    GameState.particleLife[i + 1] = tmpLen;
                    swapped = true;
                }
            }
        } while (swapped);
        // Assign segment types for each segment based on y grouping
        int prevY = -1;
        int runEnd = -1;
        for (int i = 0; i < GameState.bulkCount; i++)
        {
            // A new y closes the previous run: when it holds more than one segment, its first is
            // marked 2 and its last 3, and runEnd then stores the new run's start.
            if (GameState.particleY[i] != prevY)
            {
                // Start a new y-run
                int runOldStart = runEnd;
                runEnd = i - 1;
                if (runOldStart != -1 && runEnd != -1)
                {
                    int runLen = runEnd - runOldStart + 1;
                    if (runLen > 1)
                    {
                        GameState.particleType[runOldStart] = 2; // start of run
                        GameState.particleType[runEnd] = 3; // end of run
                    }
                }
                prevY = GameState.particleY[i];
                runEnd = i;
            }
            else
            {
                // same y, alternate types 0/1 within the run
                GameState.particleType[i] = (byte)(i & 1);
            }
        }
        // close final run (after loop, runEnd holds the start index of the last run)
        if (runEnd != -1)
        {
            int lastStart = runEnd;
            runEnd = GameState.bulkCount - 1;
            int runLen = runEnd - lastStart + 1;
            if (runLen > 1)
            {
                GameState.particleType[lastStart] = 2;
                GameState.particleType[runEnd] = 3;
            }
        }
        // Gather visible obstacles for this frame
        GameState.bestMove = 0;
        long[] camVec = new long[3];
        long[] viewX = new long[3];
        // Prepare vectors for culling
        long[] vClip0 = new long[3];
        long[] vClip1 = new long[3];
        // Copy axes and offset them by origin
        GameState.copyToLong(camVec, GameState.axisX);
        GameState.copyToLong(viewX, GameState.axisZ);
        // We will do clip plane logic via cross-products:
        // vecClip0 = camVec - origin, etc.
        GameState.scaleLongVector(camVec, 0L);
        GameState.scaleLongVector(viewX, 0L);
        GameState.addToLong(camVec, GameState.origin);
        GameState.addToLong(viewX, GameState.origin);
        GameState.copyToLong(vClip0, GameState.axisX);
        GameState.copyToLong(vClip1, GameState.axisZ);
        int scaleFactor = 300 * 65536;
        GameState.scaleLongVector(vClip0, scaleFactor);
        GameState.scaleLongVector(vClip1, scaleFactor);
        GameState.addToLong(vClip0, GameState.origin);
        GameState.addToLong(vClip1, GameState.origin);
        // Compute cross terms for clip planes:
        long clip0a = (vClip0[1] - camVec[1]);
        long clip0b = (-vClip0[0] + camVec[0]);
        long clip0c = GameState.fixedMulLong(camVec[0], -vClip0[1] + camVec[1])
                + GameState.fixedMulLong(camVec[1], vClip0[0] - camVec[0]);
        long clip1a = (vClip1[1] - viewX[1]);
        long clip1b = (-vClip1[0] + viewX[0]);
        long clip1c = GameState.fixedMulLong(viewX[0], -vClip1[1] + viewX[1])
                + GameState.fixedMulLong(viewX[1], vClip1[0] - viewX[0]);
        long clip2a = (camVec[1] - viewX[1]);
        long clip2b = (-camVec[0] + viewX[0]);
        long clip2c = GameState.fixedMulLong(viewX[0], -camVec[1] + viewX[1])
                + GameState.fixedMulLong(viewX[1], camVec[0] - viewX[0]);
        // Compute world-space Y-range covered by the origin and the scaled axes
        int maxAxisY = GameState.fixedMul(131072, 19660800);
        int axisXscaled = GameState.origin[1] + GameState.fixedMul(GameState.axisX[1], maxAxisY);
        int axisZscaled = GameState.origin[1] + GameState.fixedMul(GameState.axisZ[1], maxAxisY);
        int camVecScaled = GameState.origin[1] + GameState.fixedMul(GameState.viewDir[1], maxAxisY);
        int yMin = (axisXscaled <= axisZscaled) ? axisXscaled : axisZscaled;
        if (yMin > camVecScaled) yMin = camVecScaled;
        if (yMin > GameState.origin[1]) yMin = GameState.origin[1];
        int yMax = (axisXscaled >= axisZscaled) ? axisXscaled : axisZscaled;
        if (yMax < camVecScaled) yMax = camVecScaled;
        if (yMax < GameState.origin[1]) yMax = GameState.origin[1];
        int startIdx = GameState.rowIndexForY(yMin);
        int endIdx = GameState.rowIndexForY(yMax);
        for (int oi = startIdx; oi < endIdx; oi++)
        {
            // Ensure object is active (GameState.objects[oi][4] bit1 set)
            if ((GameState.objects[oi][4] & 0x2) == 0) continue;
            int objX = GameState.objects[oi][0];
            int objY = GameState.objects[oi][1];
            // Check clip plane 2:
            if ((GameState.fixedMulLong(objX, clip2a) + GameState.fixedMulLong(objY, clip2b) + clip2c) > 0) continue;
            // Check clip plane 0:
            if ((GameState.fixedMulLong(objX, clip0a) + GameState.fixedMulLong(objY, clip0b) + clip0c) > 0) continue;
            // Check clip plane 1:
            if ((GameState.fixedMulLong(objX, clip1a) + GameState.fixedMulLong(objY, clip1b) + clip1c) < 0) continue;
            // Now check distance to origin
            int dx = (GameState.origin[0] - objX) >> 17;
            int dy = (GameState.origin[1] - objY) >> 17;
            int dist2 = dx * dx + dy * dy;
            if (dist2 <= 360000)
            {
                GameState.drawOrder[GameState.bestMove++] = oi;
                // Field 8 cleared to 0 means no shape yet; the pass below fills it in and then
                // skips objects already set.
                GameState.objects[oi][8] = 0; // clear shape type
                GameState.objects[oi][5] = dist2; // store distance² for sorting
            }
        }
        // Sort visible list by distance² (bubble sort on index)
        for (int i = GameState.bestMove - 1; i >= 0; i--)
        {
            for (int j = 1; j <= i; j++)
            {
                if (GameState.objects[GameState.drawOrder[j - 1]][5] > GameState.objects[GameState.drawOrder[j]][5])
                {
                    int tmp = GameState.drawOrder[j - 1];
                    GameState.drawOrder[j - 1] = GameState.drawOrder[j];
                    GameState.drawOrder[j] = tmp;
                }
            }
        }
        // Compute tile shapes for visible objects
        GameState.skipNextFrame = true;
        int zPos = 0;
        int segYpos = 166;
        for (int zi = 0; zi < 83; zi++)
        {
            segYpos -= 2;
            // Get axisX and axisZ scaled by zPos
            GameState.copyVector(GameState.tmpVecA, GameState.axisX);
            // zPos is still the previous column's step here, so column 0 uses 0 and each later
            // column uses the step of the one before.
            GameState.scaleVector(GameState.tmpVecA, zPos);
            GameState.copyVector(GameState.tmpVecB, GameState.axisZ);
            GameState.scaleVector(GameState.tmpVecB, zPos);
            zPos = GameState.timeForLevel(zi);
            long dot = GameState.dotProduct(GameState.tmpVecA, GameState.tmpVecB);
            // Guards the division below against a zero dot product.
            if (dot == 0) dot = 65536;
            long zsq = (long)zPos;
            long z2 = (zsq * zsq) >> 32;
            for (int k = 0; k < GameState.bestMove; k++)
            {
                int objIdx = GameState.drawOrder[k];
                if (GameState.objects[objIdx][8] != 0) continue; // skip already assigned
                // Objects farther than this column's squared step get tile 0,0 and stay
                // unassigned, so a later, deeper column can still take them.
                if (GameState.objects[objIdx][5] > z2)
                {
                    GameState.objects[objIdx][6] = 0;
                    GameState.objects[objIdx][7] = 0;
                    continue;
                }
                // Compute position relative to origin and the scaled axisX, then project onto the screen column
                long relX = GameState.objects[objIdx][0] - GameState.origin[0] - (GameState.tmpVecA[0] << 1);
                long relY = GameState.objects[objIdx][1] - GameState.origin[1] - (GameState.tmpVecA[1] << 1);
                long cx = (GameState.viewDir[0] * relY - GameState.viewDir[1] * relX) >> 1;
                long colIndex = (cx / dot) * 480;
                int tileX = GameState.normalizeIndex((int)(colIndex >> 16));
                GameState.objects[objIdx][6] = tileX;
                GameState.objects[objIdx][7] = segYpos; // set tile row
                // Determine shape type based on row
                int shapeType;
                // Nearer rows have smaller segYpos and get smaller shape numbers; rows from 90 up
                // get -1.
                if (segYpos < 4) shapeType = 0;
                else if (segYpos < 8) shapeType = 2;
                else if (segYpos < 15) shapeType = 4;
                else if (segYpos < 25) shapeType = 6;
                else if (segYpos < 40) shapeType = 8;
                else if (segYpos < 60) shapeType = 10;
                else if (segYpos < 90) shapeType = 12;
                else shapeType = -1; // invalid
                // If this object is of type 1, also store its shape type in maxType
                if (GameState.objects[objIdx][3] == 1)
                {
                    // An object with field 3 equal to 1 never stores -1; it falls back to 12,
                    // which also goes into maxType.
                    if (shapeType < 0)
                    {
                        shapeType = 12; // default shape
                    }
                    GameState.maxType = shapeType;
                }
                GameState.objects[objIdx][8] = shapeType;
            }
        }
        GameState.viewReady = true;
        // Render tiles row by row
        int drawSegY = 166;
        int stripScale = 491520;
        try
        {
            for (int r = 0; r < 83; r++)
            {
                drawSegY -= 2;
                // Initialize with current segment type at far end of column
                byte currLabel = GameState.getMapByte(r, 64);
                byte prevLabel = -1;
                int segLength = 1;
                int lastTileX = 0;
                int lastImages0 = -1, lastImages1 = -1;
                int xPos = 0;
                // Walk up column segments
                for (int sj = 63; sj >= 0; sj--)
                {
                    prevLabel = GameState.getMapByte(r, sj);
                    if (prevLabel != currLabel)
                    {
                        // draw tiles for accumulated segment
                        int ty = GameState.frameSequence[currLabel];
                        // Each label sample is 491520 / 65536 = 7.5 pixels wide; 4 samples give 30
                        // pixels, drawn as one 49-pixel tile since (30 + 48) / 49 = 1.
                        int wdx0 = (segLength * stripScale) >> 16;
                        int wdx = wdx0;
                        int numTiles = (wdx + 48) / 49;
                        int cx = xPos;
                        for (int t = 0; t < numTiles; t++)
                        {
                            drawSegment(drawSegY, ty, cx, 49);
                            cx += 49;
                        }
                        // Transition pieces go over the earlier boundary only once the next
                        // boundary is reached; the last one is drawn after the column loop.
                        if (lastImages1 != -1)
                        {
                            // draw previous transition images
                            drawSegment(drawSegY, lastImages0, lastTileX, 5);
                            drawSegment(drawSegY, lastImages1, lastTileX, 5);
                        }
                        // The two 5-pixel pieces at a boundary come from the images at twice the
                        // tile index plus 7 for the left label and plus 6 for the right one.
                        lastImages0 = (GameState.frameSequence[currLabel] << 1) + 7;
                        lastImages1 = (GameState.frameSequence[prevLabel] << 1) + 6;
                        xPos += wdx;
                        currLabel = prevLabel;
                        lastTileX = xPos;
                        segLength = 1;
                    }
                    else
                    {
                        segLength++;
                    }
                }
                // Draw final segment
                {
                    // After the walk, prevLabel is the sample at height 0, which is also the
                    // current label of the final run.
                    int ty = GameState.frameSequence[prevLabel];
                    int wdx0 = (segLength * stripScale) >> 16;
                    int wdx = wdx0;
                    int numTiles = (wdx + 48) / 49;
                    int cx = xPos;
                    for (int t = 0; t < numTiles; t++)
                    {
                        drawSegment(drawSegY, ty, cx, 49);
                        cx += 49;
                    }
                }
                if (lastImages1 != -1)
                {
                    drawSegment(drawSegY, lastImages0, lastTileX, 5);
                    drawSegment(drawSegY, lastImages1, lastTileX, 5);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        GameState.viewReady = true;
    }

    static void paintOverlay(Graphics g2)
    {
        // If state is not running, do nothing
        if (!GameState.isHuman(GameState.selectedUnit)) return;
        if (GameState.skipNextFrame)
        {
            GameState.skipNextFrame = false;
            return;
        }
        // Check special statuses
        int status = GameState.normalizeIndex(GameState.lie);
        boolean usePair = (status == 4) || GameState.isHighFlag(status);
        // Draw object image 10 at the first path point
        int px = GameState.pathPoints[0][0];
        int py = GameState.pathPoints[0][1];
        GameState.sprites[10].drawFrame(g2, 0, px, py, 0, 0, 0);
        GameState.altBank.setColor(0);
        // Draw status text
        String text = null;
        if (usePair)
        {
            if (GameState.isHighFlag(status))
            {
                text = GameState.describeCode(149);
            }
            else
            {
                text = GameState.describeCode(92 + GameState.normalizeIndex(status)); // string by type
            }
        }
        else if (status == 3)
        {
            text = GameState.describeCode(95);
        }
        if (text != null)
        {
            GameState.fontText.setColor(1);
            if (GameState.needsRender || GameState.needsRedrawList)
            {
                int tx = px;
                if (tx > 120) tx = 120;
                GameState.fontText.drawText(g2, text, tx - 4, py > 240 ? 240 : py, 40);
            }
        }
        // Draw animated path overlay
        int stepOffset = -GameState.frameCounter & 3;
        stepOffset += 4;
        for (int i = stepOffset; i < 47; i += 4)
        {
            int idx0 = (i << 7) / 48;
            px = GameState.pathPoints[idx0][0];
            py = GameState.pathPoints[idx0][1];
            // i never reaches 47 in this loop, so the 128 branch is never taken here.
            int ny = (i == 47) ? 128 : ((i + 1) << 7) / 48;
            // For i above 44 the look-ahead point stops at entry 128, the last one used.
            int ay = (i > 44) ? 128 : ((i + 4) << 7) / 48;
            int py1 = GameState.pathPoints[ny][1];
            int py2 = GameState.pathPoints[ay][1];
            // Width grows with distance along the path: 1 pixel up to i 11, then 2, 4 and 6.
            int w = (i / 12) << 1;
            if (w == 0) w = 1;
            int color0 = 0xFFFF6C;
            int color1 = 0x2894EF;
            if (usePair)
            {
                color1 = 0xF72C44;
            }
            // draw vertical line segment from py..py1
            if (py < py1)
            {
                GameState.fillRectColor(g2, px - (i / 12), py, w, py1 - py, color0);
            }
            else
            {
                GameState.fillRectColor(g2, px - (i / 12), py1, w, py - py1, color0);
            }
            // draw vertical line segment from py1..py2 with different color
            if (py1 < py2)
            {
                GameState.fillRectColor(g2, px - (i / 12), py1, w, py2 - py1, color1);
            }
            else
            {
                GameState.fillRectColor(g2, px - (i / 12), py2, w, py1 - py2, color1);
            }
        }
    }

    static void drawSky()
    {
        try
        {
            int angle32 = GameState.aimOffset << 16;
            // The sky is drawn as 4-pixel bands, and each band moves the horizontal offset by a
            // fixed step so the image shears with aimOffset.
            int stepVal = -(angle32 / 136);
            int y = 0;
            while (y < 166)
            {
                int xStart = 120 + GameState.toPixels(angle32);
                if (xStart < 0) xStart = 0;
                int height = 4;
                // Trims the final band so nothing is drawn below row 166.
                if (y + height > 166) height = 166 - y;
                // draw left portion of sky
                if (264 - xStart > 0)
                {
                    GameState.drawImageRegion(GameState.backBuffer, xStart, y + 186, 264 - xStart, height, 0, 0, y + 154, 20);
                }
                // draw right portion wrapped
                if (264 - xStart < 240)
                {
                    // The leftover width fills the 240-pixel target from x = 264 - xStart,
                    // wrapping back to the start of the source.
                    GameState.drawImageRegion(GameState.backBuffer, 0, y, 240 - (264 - xStart), height, 0, 264 - xStart, y + 154, 20);
                }
                angle32 += (stepVal << 2);
                y += 4;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static void setAdActive(boolean b)
    {
        if (!b)
        {
            GameState.adVisible = false;
        }
    }

    static void paintDialog(Graphics g2)
    {
        if (GameState.dialogOpen)
        {
            // Called each frame while the dialog is open; play() only restarts when the animation
            // is finished or another index is asked for.
            GameState.dialogCursor.play(210, 290);
            GameState.dialogCursor.isFinished();
        }
    }
}
