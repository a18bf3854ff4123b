/*
 * Holds the shared static state of a game canvas: positions in 16.16 fixed point, a terrain height
 * grid, tile layers, a node table of map objects and text renderers. Terrain setup inverts the
 * heights and builds normals for each cell. After that, heightAt interpolates heights and
 * updateOverlayColors grades cells against a reference height. Camera helpers clamp a target to
 * the map limits, start motion on each axis, then snap the logic position. Drawing helpers fill
 * clipped rectangles, step colour gradients, draw packed tiles, objects and a selection marker,
 * and most reset the clip to the full 240 by 320 area afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members shown are static, so every caller reads and writes the same state.
 */
public final class GameState extends Canvas implements Runnable {
   static final int[] groupBase;
   static final int stageCount;
   static final int MAX_SCREEN;
   public static int score;
   static boolean paused;
   public static boolean isLoading;
   static TextRenderer hudScreen;
   static TextRenderer bannerLayer;
   static TextRenderer fontText;
   public static String statusText;
   static int frameCounter;
   static TextRenderer[] sprites;
   static long startTime;
   static boolean enabled;
   static short[] animFrames;
   public static boolean downHeld;
   public static boolean keyPrev;
   public static boolean buttonA;
   public static boolean buttonC;
   public static boolean onlyHorizontal;
   static int[] scores;
   static Widget[] actors;
   static int currentLevel;
   static int currentRound;
   static int[] lanes;
   static int[][] levelTable2;
   static int selectedUnit;
   static int[] startPos2;
   /**
    * Current position in 16.16 fixed point; callers shift it right by 16 to get map pixels.
    */
   static int[] currentPos;
   static int difficulty;
   static boolean debugMode;
   static int cursorX;
   static int cursorY;
   static int mapWidth;
   static int mapHeight;
   static int[] altPos;
   static int targetX;
   static int targetY;
   static int nodeCount;
   static int[][] nodeTable;
   static int[][] edgeTable;
   static int viewMode;
   public static int activeCount;
   static int frameTimer;
   static int mapHeight2;
   static byte[] tileIndex;
   static byte[] tileFlags;
   static TextRenderer tileBank;
   static short[] tileIds;
   static byte[] colBuf;
   static TextRenderer activeBank;
   static int subState;
   static int[] normalA;
   static int[] normalB;
   static int[] normalC;
   static int[] unitValues;
   static int[] tileFlags2;
   static int[] unitOrigin;
   static byte[][] cardTable;
   static byte[][] frameBytes;
   private static byte fontStyle;
   static String statusText2;
   private static TextRenderer coinSprite;
   private static TextRenderer altSprites;
   static short[] tileAtlasIds;
   private static int[] percentTable;
   static byte cooldown;
   static int phase;
   static int frameNo;
   /**
    * Press duration in frames; zero means no press is pending, which is what lets updateTouch
    * start a new one.
    */
   private static long pressStart;
   private static long frameStart;
   private static int nextGameState;
   private static boolean dragging;
   private static boolean initialized3;
   public static Image buttonImage;
   public static int buttonWidth;
   public static int buttonHeight;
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
   static int originX;
   static int originY;
   static int gridW;
   static int gridH;
   private static int[] normals;
   /**
    * Holds one value per grid cell, row-major with gridW columns; buildTerrainNormals inverts it
    * in place.
    */
   static short[] heightMap;
   static int[] cellA;
   static int[] cellB;
   static int[] cellC;
   static int[] cellD;
   static int tipX;
   static int tipY;
   static int cellCount;
   static int cameraAngle;
   static int angleDelta;
   static int angleAccum;
   static int angleTarget;
   static int[] visibleIndices;
   static int visibleCount;
   static int visibleTotal;
   static int[] cameraPos;
   static int[] cameraTarget;
   static int cameraLag;
   static int labelX;
   private static int[] levelTable;
   static int scrollOffset;
   static byte[] mapData;
   static int[] drawOrder;
   static int bestMove;
   static int scrollOriginX;
   static int scrollOriginY;
   static Graphics bufferGraphics;
   public static Graphics screenGraphics = null;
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
         if(isLaneEmpty(selectedUnit)) {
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
    * Steps up from difficulty to the first level that isOutOfRange rejects as false, wrapping past
    * 10 to getMinColumn's result; the loop needs at least one accepted level to end.
    */
   static void resetRound() {
      int level = difficulty;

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
   public static final int pointDistance(int[] point1, int[] point2) {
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
   static boolean clampCamera() {
      boolean clamped = false;
      if(cameraPos[0] < 0) {
         cameraPos[0] = 0;
         clamped = true;
      }

      if(cameraPos[1] < 0) {
         cameraPos[1] = 0;
         clamped = true;
      }

      if(cameraPos[0] >= mapWidth) {
         cameraPos[0] = mapWidth - 65536;
         clamped = true;
      }

      if(cameraPos[1] >= mapHeight) {
         cameraPos[1] = mapHeight - 65536;
         clamped = true;
      }

      if(clamped) {
         angleDelta = 0;
         angleAccum = 0;
         angleTarget = pointDistance(currentPos, cameraPos);
         cameraAngle = atan2Table(cameraPos[0] - startPos2[0], cameraPos[1] - startPos2[1]);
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
         int left = tipX - 5;
         int top = tipY - 22;
         // The tip box, 10 by 44 centred on tipX, tipY, is tested only if drawObjects drew a type
         // 1 node this pass.
         boolean covered = (flagMask & 1) != 0 && overlapsPanel(left, top, 10, 44);
         if(viewMode == 1) {
            // Map pixels are scaled by 22/16 to screen pixels; for example, a camera target of 160
            // << 16 gives an offset of 220.
            int offsetX = (cameraTarget[0] >> 16) * 22 / 16;
            int offsetY = (cameraTarget[1] >> 16) * 22 / 16;
            if(subState != 48) {
               int markX = toScreenX(cameraPos[0]) - offsetX;
               int markY = toScreenY(cameraPos[1]) - offsetY;
               covered = covered || overlapsPanel(markX - 10, markY - 6, 20, 12);
            }

            for(int unit = 0; unit < 2 && !covered; ++unit) {
               if(selectedUnit != unit && unitStateOf(unit) != 4 && !isUnitBusy(unit)) {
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
            if(abs(slopeX) > 4096) {
               slopeX = sign(slopeX) << 12;
            }

            if(abs(slopeY) > 4096) {
               slopeY = sign(slopeY) << 12;
            }

            // 524288 is 8 << 16, one 8-pixel cell in 16.16, matching the cell size heightAt uses.
            setVector(edgeX, 524288, 0, slopeX);
            setVector(edgeY, 0, 524288, slopeY);
            cross(normal, edgeX, edgeY);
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
      int flagged = 0;
      for(int node = 0; node < nodeCount; ++node) {
         if((nodeTable[node][4] & 4) != 0) {
            // visibleIndices is not allocated here and must already hold nodeCount entries; it
            // collects nodes whose column 4 has bit 4 set.
            visibleIndices[flagged++] = node;
         }
      }

      visibleCount = flagged;
      visibleTotal = flagged;
   }

   public static void updateOverlayColors() {
      // The reference height comes from startPos2 when isValidPosition accepts it, otherwise from
      // altPos.
      int[] pos = isValidPosition(startPos2) ? startPos2 : altPos;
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
               cellC[index] = abs(diff) < 5 ? -2137063527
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
    * value is not read. The check is whether cameraAngle + angleDelta leaves the open window of
    * ±512 around cameraAngle, on a 4096-step circle. Example: angle 100 with delta 4000 gives
    * 4100, which wraps to 4 and stays in range.
    */
   static boolean isTurnOutOfRange(int value) {
      if(angleDelta == 0) {
         return false;
      }

      int upper = cameraAngle + 512;
      int lower = cameraAngle - 512;
      int angle = cameraAngle + angleDelta;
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

   static void centerCameraOn(int[] pos) {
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
      // setScrollTarget passes this value to startMotion on later scrolls.
      cameraLag = 512;
   }

   public static int pointDistanceInt(int[] point1, int[] point2) {
      long dx = point1[0] - point2[0];
      long dy = point1[1] - point2[1];
      long dist2 = dx * dx + dy * dy;
      // Keeps only the integer pixel part, then halves it, unlike pointDistance, which stays in
      // fixed point.
      int dist = (int)(isqrt(dist2) >> 16);
      return dist >> 1;
   }

   private static long pointDistanceLong(int[] point1, int[] point2) {
      return fixedDistance(point1, point2) >> 1;
   }

   /**
    * Adds 10 inside the zone. Only normalized terrain kinds 0, 3 and 6 scale by percentTable;
    * others keep 100. Negative results clamp to 0. For example, if percentTable[3] were 50, 100 in
    * the zone on that terrain gives 110 * 50 / 100 = 55.
    */
   public static int scaledPercent(int percent) {
      if(isInZone(currentPos)) {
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
      // Distance is shown when subState is 2, or when subState is below 52, is not 19 and viewMode
      // is 2. Otherwise only subState 48 gets text, raised 3 pixels.
      if(subState != 2 && (subState >= 52 || subState == 19 || viewMode != 2)) {
         if(subState == 48) {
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

      fontText.setStyle(0);
      // Anchor 17 draws only the first string; other anchors draw both strings at the same point.
      if(17 == anchor) {
         if(first != null) {
            fontText.drawString(graphics, first, x, y, anchor);
            return;
         }
      } else {
         if(first != null) {
            fontText.drawString(graphics, first, x, y, anchor);
         }

         if(second != null) {
            fontText.drawString(graphics, second, x, y, anchor);
         }
      }
   }

   public static void setScrollTarget(int x, int y) {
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
      updateMotion(0);
      startMotion(1, top >> 16, 1, cameraLag);
      updateMotion(1);
      // cameraTarget takes the eased positions, not the clamped goal.
      cameraTarget[0] = currentPosition(0) << 16;
      cameraTarget[1] = currentPosition(1) << 16;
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
      return levelTable[index];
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
      // 16.16 shear factor; x is shifted by scrollOffset at node y 0, falling linearly to 0 at y
      // 136.
      int scale = (scrollOffset << 16) / 136;
      tipX = -1;
      // Reset before the loop so updateSlide sees a tip only if one is drawn in this pass.
      flagMask &= ~1;
      // drawOrder is walked backwards over its first bestMove entries. Columns used are 3 type, 4
      // flags, 6 and 7 position, 8 frame (negative skips the node) and 9.
      for(int i = bestMove - 1; i >= 0; --i) {
         int node = drawOrder[i];
         int nodeX = nodeTable[node][6];
         int nodeY = nodeTable[node][7];
         int screenX = nodeX - ((scrollOffset << 16) - scale * nodeY >> 16) - 120;
         int screenY = nodeY + 154;
         int frame;
         if((frame = nodeTable[node][8]) >= 0) {
            int type;
            TextRenderer sprite;
            switch(type = nodeTable[node][3]) {
            case 0:
               // altSprites is chosen only when column 9 is 13 and either the group base is 0, or
               // it is 2 and the round is even.
               sprite = groupBase[currentLevel] != 0 && (groupBase[currentLevel] != 2 || currentRound % 2 != 0) || nodeTable[node][9] != 13 ? coinSprite : altSprites;
               break;
            case 1:
               flagMask |= 1;
               tipX = screenX;
               tipY = screenY;
               frame += 15;
               sprite = sprites[type];
               break;
            default:
               // Nodes of other types are drawn only when bit 2 of column 4 is set.
               if((nodeTable[node][4] & 2) != 0) {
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
            tileBank.drawTile(graphics, tile, x, y, tileFlags[index >> 2] >> 6 - ((index & 3) << 1) & 3);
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
    * Returns early unless outlineOnly is set or subState is 0, 11, 19 or 2; outline calls also
    * stop once timer passes 50.
    */
   static void drawSelection(boolean outlineOnly, int timer) {
      if(!outlineOnly && subState != 0 && subState != 11 && subState != 19 && subState != 2) {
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
         if(!isUnitBusy(selectedUnit)) {
            // Icon 39 is drawn one pixel down-right before icon 27, so 27 lies on top.
            GolfGameScreen.drawIcon(screenGraphics, 39, markX + 1, markY + 1);
            GolfGameScreen.drawIcon(screenGraphics, 27, markX, markY);
            labelX = 27;
         }
      }

      // Restores the full screen clip for later drawing.
      setClipRect(screenGraphics, 0, 0, 240, 320);
   }
}
