/*
 * Draws several full-screen views and saves or loads player settings, all through static state
 * held in GameState. paintInfo draws a score card with 18 numbered positions in rows of 6, 10 and
 * 2, plus two totals. paintDialog draws one page of a 21-page help dialog and the demo graphics
 * for that page. setupScroll, updateScroll and paintScroll work as a sequence: setup places the
 * panel and tick marks and sets scrollPending, update clamps positions each tick and leaves the
 * screen on input, and paint rebuilds the off-screen image only while scrollPending is set.
 * persistState packs GameState fields into one byte record in the "PG09" record store, or unpacks
 * them again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameRenderer {
  /**
   * Draws the score card: it places the position numbers first, then writes each played entry's
   * value under its number, colored by sign, and finally draws two totals.
   */
  static void paintInfo(Graphics g) {
    // draw header text.
    GameState.mainBank.setColor(0x000000);
    // The header uses the mainBank font at x 115, y 13. The rest of the card uses fontText.
    GameState.mainBank.drawText(g, GameState.describeCode(351), 115, 13, Graphics.HCENTER | Graphics.VCENTER);
    
    // draw the border
    GameState.buttonFrameC.drawFrame(g, 8, 0, 0, 0);
    
    // draw the labels
    GameState.fontText.setColor(0x000000);
    GameState.fontText.drawText(g, GameState.describeCode(17), 52, 88, Graphics.HCENTER | Graphics.VCENTER);
    GameState.fontText.drawText(g, GameState.getStageName(0), 54, 113, Graphics.HCENTER | Graphics.VCENTER);

    // The top row holds numbers 1 to 6 at x = 112 + 18*i on y 88, so i = 5 puts "6" at x 202.
    for (int i = 0; i < 6; i++) {
      GameState.fontText.drawText(g, "" + (i+1), 112 + (18 * i), 88, Graphics.HCENTER | Graphics.VCENTER);
    }

    // The second row holds numbers 7 to 16 starting at x 40 on y 153, so i = 9 puts "16" at x 202,
    // the same right edge as the top row.
    for (int i = 0; i < 10; i++) {
      GameState.fontText.drawText(g, "" + (i+6+1), 40 + (18 * i), 153, Graphics.HCENTER | Graphics.VCENTER);
    }

    // The third row holds only 17 and 18, at x 40 and 58 on y 217.
    for (int i = 0; i < 2; i++) {
      GameState.fontText.drawText(g, "" + (i+16+1), 40 + 18 * i, 217, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    // The loop is inclusive, so roundLength + 1 entries are drawn. slotValue maps each entry to a
    // grid position from 0 to 17.
    for (int i = 0; i <= GameState.roundLength; i++) {
      int slot = GameState.slotValue(i);
      
      // determine the color of the ink for this slot
      if (GameState.dataTables[0][i] < 0) {
        // Negative values use ink 2, positive values use ink 3 and zero uses black.
        GameState.fontText.setColor(2);
      }
      else if (GameState.dataTables[0][i] > 0) {
        GameState.fontText.setColor(3);
      }
      else {
        GameState.fontText.setColor(0x000000);
      }
      // Each value goes 25 pixels below its number. For example, position 9 falls in the second
      // row at x = 40 + 18*(9-6) = 94, y 178, and positions 16 and up go to the third row at y
      // 242.
      if (slot < 6) {
        GameState.fontText.drawText(g, GameState.formatSigned(GameState.dataTables[0][i]), 112 + (18 * slot), 113, Graphics.HCENTER | Graphics.VCENTER);
      }
      else if (slot < 16) {
        GameState.fontText.drawText(g, GameState.formatSigned(GameState.dataTables[0][i]), 40 + (18 * (slot - 6)), 178, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
        GameState.fontText.drawText(g, GameState.formatSigned(GameState.dataTables[0][i]), 40 + (18 * (slot - 16)), 242, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
       
    // draw bonus points
    GameState.fontText.setColor(0x00000000);
    // The first total is labeled at x 160. Its value below is black when zero, because the color
    // set just above is kept.
    GameState.fontText.drawText(g, GameState.describeCode(89), 160, 217, Graphics.HCENTER | Graphics.VCENTER);
    if (GameState.scores[0] < 0) {
      GameState.fontText.setColor(3);
    }
    else if (GameState.scores[0] > 0) {
      GameState.fontText.setColor(2);
    }
    GameState.fontText.drawText(g, GameState.formatThousands(GameState.scores[0]), 160, 242, Graphics.HCENTER | Graphics.VCENTER);
      
    GameState.fontText.setColor(0x00000000);
    // The second total is labeled at x 100. Its value below is colored by the sign of
    // rankDeltas[0].
    GameState.fontText.drawText(g, GameState.describeCode(90), 100, 217, Graphics.HCENTER | Graphics.VCENTER);
    if (GameState.rankDeltas[0] < 0) {
      GameState.fontText.setColor(2);
    }
    else if (GameState.rankDeltas[0] > 0) {
      GameState.fontText.setColor(3);
    }

    GameState.fontText.drawText(g, GameState.formatDelta(0), 100, 242, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  /**
   * Draws the help page selected by dirIndex, with a page counter and two arrow buttons. Below the
   * arrows it draws the page text inside a clip, then demo graphics for pages 0 to 5. The clip is
   * reset afterward.
   */
  static void paintDialog(Graphics g) {
    // A focusBits of zero means nothing is painted. The method ends by setting focusBits to -1,
    // which is not zero, so later calls still paint.
    if (GameState.focusBits == 0) return;

    GameState.battleScreen.drawFrame(g, 4, 120, 18, 0, 0, 0);
    GameState.fontText.setColor(0x00000000);
    GameState.fontText.drawText(g, GameState.titleText, 120, 21, Graphics.HCENTER | Graphics.VCENTER);
    
    // page counter
    GameState.fontText.setColor(0x00000000);
    // The counter is 1-based against a fixed 21 pages. For example, dirIndex 0 shows "1/21".
    GameState.fontText.drawText(g, "" + (GameState.dirIndex + 1) + "/" + 21, 120, 45, Graphics.HCENTER | Graphics.VCENTER);
    
    // draw the dialog arrows, highlighted when chosen
    GameState.sprites[8].drawFrame(g, 22 + (GameState.lastSelection == 1 ? 19 : 0), 90, 45, 0, 0, 0);
    // Each arrow switches to the frame 19 further on while it is the last selection: the left
    // arrow is 1 and the right arrow is 2, matching the ids given to addDialogButton below.
    GameState.sprites[8].drawFrame(g, 23 + (GameState.lastSelection == 2 ? 19 : 0), 150, 45, 0, 0, 0);

    // The buttons are added only on the first paint. The lock is then set and is not cleared here,
    // so repeated paints do not register duplicate buttons.
    if (!GameState.dialogButtonsLocked) {
      int clipY = GameState.sprites[8].frameHeight(23);
      // Each touch area is 80 wide and twice the arrow frame height, centered on y 45. The left
      // area starts at x 40 and the right area at x 120.
      GameState.addDialogButton(40, 45 - clipY, 80, clipY << 1, 1);
      GameState.addDialogButton(120, 45 - clipY, 80, clipY << 1, 2);
    }
    GameState.dialogButtonsLocked = true;
    
    
    // draw any dialogs that are specified
    GameState.drawClipped(g, 1, 60, 238, 230);

    // These three wrap values are chosen per page and passed to the text draw below.
    int dwrapW;
    int dwrapH;
    int dwrapT;
    String dialogText = "";
    // Pages 11 to 14 join two consecutive strings starting at code 74 + 2*(dirIndex - 11). For
    // example, dirIndex 13 joins codes 78 and 79. Codes from 82 up are never added.
    if (GameState.dirIndex >= 11 && GameState.dirIndex < 15) {
      int offset = 74 + ((GameState.dirIndex - 11) << 1);
      for (int i = 0; i < 2; i++) {
        if (offset + i >= 82) break;
        dialogText += GameState.describeCode(offset + i);
        // The blank-line separator goes only after the first string of the pair, so the text does
        // not end in a blank line.
        if (offset + i < 82 && i != 1) {
          dialogText += "\n\n";
        }
      }
      dwrapW = 120;
      dwrapH = 175;
      dwrapT = 3;
    }
    else if (GameState.dirIndex >= 15) {
      // Page 15 shows code 220. Pages from 16 up show code 327 + (dirIndex - 16), so dirIndex 20
      // shows code 331.
      int msg = 0;
      int offset = 0;
      if (GameState.dirIndex == 15) {
        msg = 220;
      }
      else {
        offset = GameState.dirIndex - 15 - 1;
        msg = 327 + offset;
      }
      dialogText = GameState.describeCode(msg);
      dwrapW = 120;
      dwrapH = 175;
      dwrapT = 3;
    }
    else {
      // dialog text
      dialogText = GameState.describeCode(209 + GameState.dirIndex);

      // alignment
      int offset = GameState.dirIndex > 6 ? 6 : GameState.dirIndex;
      // Pages 0 to 10 show code 209 + dirIndex. They take their wrap values from row min(dirIndex,
      // 6) of labelPositions, so pages 6 to 10 share row 6.
      dwrapW = GameState.labelPositions[offset][0];
      dwrapH = GameState.labelPositions[offset][1];
      dwrapT = GameState.labelPositions[offset][2];
    }
    
    // metrics
    short[] metrics = GameState.fontText.wrapText(dialogText, 234, 0);

    GameState.fontText.setColor(0x00000000);
    // The wrap metrics come from wrapText at width 234 and must be computed for this same string
    // before the draw.
    GameState.fontText.drawText(g, dialogText, metrics, dwrapW, dwrapH, 0, -1, dwrapT);

    // Only pages 0 to 5 add demo graphics. Every other page shows its text alone.
    switch (GameState.dirIndex) {
      case 0: { 
        // draw the demo icon 
        GameState.sprites[10].drawFrame(g, 0, 120, 195, 0, 0, 0);
        
        //draw the arrows for instructions
        GameState.sprites[8].drawFrame(g,  34, 120, 190, 0, 0, 0);
        // Four arrow frames, 34, 36, 32 and 33, surround the demo icon: above it, below it, and
        // far left and far right.
        GameState.sprites[8].drawFrame(g,  36, 120, 200, 0, 0, 0);
        GameState.sprites[8].drawFrame(g,  32, 31, 180, 0, 0, 0);
        GameState.sprites[8].drawFrame(g,  33, 209, 180, 0, 0, 0);
      
        // Each demo pairs icon 24 with frame 0 of actor 0, drawn 55 pixels to its left.
        GolfGameScreen.drawIcon(g, 24, 120, 269);     
        GameState.actors[0].animator.getRenderer().drawFrame(g, 0, 65, 269, 0);        
        
        break;
      }
      
      case 1: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 120, 234);     
        GameState.actors[0].animator.getRenderer().drawFrame(g, 0, 65, 234, 0);
        
        // The tutorial page sets phase as a side effect of being painted.
        GameState.phase = 1;
        
        GameState.drawSelection(g, 30, 220, true);                  
        break;
      }

      case 2: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 170, 239);
        GameState.actors[0].animator.getRenderer().drawFrame(g, 0, 115, 239, 0);
        // The HUD is drawn 32 pixels higher than its normal place, so it sits within the dialog.
        GameState.drawHud(g, 0, -32);

        // draw display hint arrow
	    GameState.sprites[8].drawFrame(g,  36, 65, 230, 0, 0, 0);
        // Through Widget, startAnimation advances the wind animation by frameElapsed. applyFlags
        // then copies the low two flag bits into the tint and draws it, so the wind moves while
        // the page is shown.
        GameState.windSprite.startAnimation();
        GameState.windSprite.applyFlags();
        
        break;
      }
      
      case 3: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 170, 239);     
        GameState.actors[0].animator.getRenderer().drawFrame(g, 0, 115, 239, 0);
        GameState.drawHud(g, 0, -32);

        // Page 3 repeats page 2 but without the hint arrow.
        GameState.windSprite.startAnimation();
        GameState.windSprite.applyFlags();

        break;
      }
      
      case 4: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 120, 234);     
        GameState.actors[0].animator.getRenderer().drawFrame(g, 0, 65, 234, 0);

        // panelState is set to 2 only for this message and then put back to 1.
        GameState.panelState = 2;
        GameState.drawHud(g, 0, -32);
        GameState.panelState = 1;
        
        // The wind widget is advanced and drawn after panelState has been restored to 1.
        GameState.windSprite.startAnimation();
        GameState.windSprite.applyFlags();
        
        // draw help arrow
		GameState.sprites[8].drawFrame(g,  36, 86, 230, 0, 0, 0);

        break;
      }
      
      case 5: {
        //draw the buttons
        GolfGameScreen.drawIcon(g, 0, 120, 108);     
        // Frames 32 and 33 flank icon 0 at x 100 and 140. Frames 34 and 36 sit above and below it
        // at y 93 and 123.
        GameState.sprites[8].drawFrame(g, 32, 100, 108, 0, 0, 0);
        GameState.sprites[8].drawFrame(g, 33, 140, 108, 0, 0, 0);
        // draw up/down arrows
        GameState.sprites[8].drawFrame(g, 34, 120, 93, 0, 0, 0);
        GameState.sprites[8].drawFrame(g, 36, 120, 123, 0, 0, 0);
      
        break;
      }
    }
    
    //reset clip
    g.setClip(0, 0, 240, 320);
    
    // Setting focusBits to -1 leaves it nonzero, so the check at the top still passes on the next
    // paint.
    GameState.focusBits = -1;
  }
  
  /**
   *  Sets up the scroll feature
   */
  
  static void setupScroll() {
    // The panel values are set twice; the second assignments (panelX 22, panelH 167, barX at
    // its target) win, so the panel appears in its final position at once.
    GameState.scrollActive = true;
    // scrollPending makes the next paintScroll rebuild the whole off-screen image once.
    GameState.scrollPending = true;
    
    // panel
    GameState.panelX = 0;
    // panelY stays at 190 and is used as the vertical center of the panel image in paintScroll.
    GameState.panelY = 190;
    GameState.panelH = 240;

    // end target
    GameState.barTargetX = 18 + GameState.buttonWidth + 4;
    
    // The bar is reset to 0 here, then placed at its target a few lines below.
    GameState.barX = 0;
    
    // panel
    GameState.panelX = 22;
    GameState.panelH = 167;
    
    GameState.barX = GameState.barTargetX;
    // The bar is centered vertically on the pixel row that toPixels gives for infoIndex, measured
    // from the panel center at 190.
    GameState.barY = 190 + GameState.toPixels(GameState.infoIndex) - (GameState.buttonHeight / 2);
    
    // determine the steps to take
    int maxRange = (GameState.targetPos2[1] - GameState.altPos[1]) >> 16;
    maxRange = maxRange >> 1;
    // stepCount is the range in hundreds, rounded to the nearest hundred. For example, 260 gives 2
    // with a remainder of 60, which rounds up to 3. A remainder of exactly 50 rounds down.
    GameState.stepCount = maxRange / 100;
    if ((maxRange % 100) > 50) {
      GameState.stepCount++;
    }
    
    // step spacing per 100 units
    GameState.stepSpacing = maxRange != 0 ? (GameState.totalBonus * 100) / maxRange : 0;
    // The cap of 3 is applied after stepSpacing is computed, so the spacing still reflects the
    // full range. At most four ticks (0 to 3) are drawn.
    if (GameState.stepCount > 3) {
      GameState.stepCount = 3;
    }
    
    // update the display 
    GameState.refreshLayout(1);
  }
  
  /**
   *  Update the scroll effect
   */
  static void updateScroll() {
    // On each tick the panel moves 5 right and shrinks by 5, and the bar moves 10. The clamps
    // below hold all three at their final values, which setupScroll has already set.
    GameState.panelX += 5;
    GameState.panelH -= 5;
    GameState.barX += 10;
    if (GameState.panelX > 22) {
      GameState.panelX = 22;
    }
    if (GameState.panelH < 167) {
      GameState.panelH = 167;
    }
    if (GameState.barX > GameState.barTargetX) {
      GameState.barX = GameState.barTargetX;
    }
    // A key press, a tap or a pending reset leaves the scroll screen: the level is set up again,
    // state 5 is entered and the saved values are restored.
    if (GameState.fireHeld || GameState.actionPressed || GameState.pendingReset) {
      // Both flags are cleared so the same press is not handled again after the state change.
      GameState.pendingReset = false;
      GameState.actionPressed = false;
      
      // The screen mode is reset to 0 before the state changes to 5.
      GolfGameScreen.setMode(0);
      
      // switch the game state
      GameState.changeState(5);
      GameState.showingInfo = false;
      
      // drop the cached icon sprites
      GameState.logoSprite = null;
      GameState.hudScreen = null;
      
      // restore the saved values
      GameState.parStreak = GameState.tileX;
      // The three streak counters are copied back from tileX, cursorX and cursorY, where they are
      // expected to have been held during the scroll screen.
      GameState.birdieStreak = GameState.cursorX;
      GameState.eagleStreak = GameState.cursorY;
      GameState.exitCode = 0;
    }
    // panelX, panelH and barX are clamped above, so none of these conditions is ever true and
    // no refresh happens here.
    if (GameState.panelX > 22 || GameState.panelH < 167 || GameState.barX > GameState.barTargetX) {
      GameState.refreshLayout(1);
    }
  }
  
  /**
   *  Draws the scroll effect. Re-takes a snapshot of the screen...
   */
  
  static void paintScroll(Graphics g) {
    // The off-screen image is composed only while scrollPending is set. Every call draws
    // screenImage and the blinking prompt.
    if (GameState.scrollPending) {
      Graphics out = GameState.backGraphics;
      GameState.fillRectClipped(out, 0, 0, 240, 320);
      
      // paint the border for the panel
      GameState.battleScreen.drawFrame(out, 3, 0, 0, 0, 0, 0);
      
      // paint the panel
      out.drawImage(GameState.buttonImage, GameState.panelX + 19, GameState.panelY, Graphics.VCENTER | Graphics.LEFT);

      // paint the marker sprite
      int x = (GameState.panelX + 19) + GameState.iconX + 2;
      // The marker sits 2 pixels right of the icon offset within the panel image. Vertically it is
      // 2 pixels below the panel's top edge plus iconY, with the top edge at panelY minus half of
      // buttonHeight.
      int y = GameState.iconY + GameState.panelY - (GameState.buttonHeight >> 1) + 2;
      GameState.sprites[8].drawFrame(out, 17, x, y, 0, 0, 0);
      
      // draw any substeps
      for (int i = 0; i <= GameState.stepCount; i++) {
        // Tick i sits stepSpacing*i pixels above barY. For example, with barY 200 and spacing 50,
        // ticks fall at 200, 150 and 100.
        x = GameState.barX + 19;
        y = GameState.barY - (GameState.stepSpacing * i);
        
        int step = x;
        int substep = y;
        int dashWidth = i;
        // The tick index picks the color, so gradientColors needs an entry for each step up to
        // stepCount.
        GameState.setColor(out, GameState.gradientColors[dashWidth]);
        // Each tick is built from widening dashes at x offsets 0, 2, 5 and 6 from the bar, ending
        // in a 3x3 square centered on the line at offset 18.
        out.fillRect(step, substep, 1, 1);
        out.fillRect(1 + step + 1, substep, 2, 1);
        out.fillRect(3 + step + 2, substep, 3, 1);
        out.fillRect(3 + step + 3, substep, 12, 1);
        out.fillRect(12 + step + 3 + 3, substep - 1, 3, 3);
        GameState.fontText.setColor(0x00000000);
        // When ticks are under 10 pixels apart, only tick 0 gets a label, placed above its line
        // with a TOP anchor. The last tick always takes the other branch.
        if (GameState.stepSpacing < 10 && dashWidth != GameState.stepCount) {
          if (dashWidth == 0) {
            int dwrapW = (step + 12) + 63 - 2;
            int dwrapH = substep - 7;
            GameState.fontText.drawText(out, GameState.formatCount(dashWidth * 100), dwrapW, dwrapH, Graphics.TOP | Graphics.RIGHT);
          }
        }
        else {
          // In this branch labels hang from 5 pixels below the tick with a BOTTOM anchor. Tick 0
          // is right-aligned at bar + 73 and later ticks at bar + 81. Tick i reads i*100, so tick
          // 2 shows "200".
          if (dashWidth == 0) {
            int dwrapW = (step + 12) + 63 - 2;
            int dwrapH = substep + 5;
            GameState.fontText.drawText(out, GameState.formatCount(dashWidth * 100), dwrapW, dwrapH, Graphics.BOTTOM | Graphics.RIGHT);
          }
          else {
            int dwrapW = (step + 3 + 3 + 12) + 63;
            int dwrapH = substep + 5;
            GameState.fontText.drawText(out, GameState.formatCount(dashWidth * 100), dwrapW, dwrapH, Graphics.BOTTOM | Graphics.RIGHT);
          }
        }
      }
      
      // The title and row text are drawn only once the panel has reached its final x of 22.
      if (GameState.panelX >= 22) {
        int index;
        int width = 66;
        int left = 240;
        int top = 15;
        int offset = 0;
        index = GameState.roundLength;
        int activeSlot = 0;
        // In game mode 0 the slot comes from slotTypes for the current entry. In any other mode it
        // is currentLevel.
        if (GameState.gameMode == 0) {
          activeSlot = GameState.slotTypes[index];
        }
        else {
          activeSlot = GameState.currentLevel;
        }
        // x is reused here to hold the entry's grid position, which picks the row string below.
        x = GameState.slotValue(index);
        
        // This clipped area spans the top strip, 240 wide and 66 high, starting at y 15.
        GameState.drawClipped(out, offset, top, left, width);
        
        GameState.fontText.setColor(0x00000000);
        // logoSprite must be non-null here. updateScroll clears it on exit, so painting after that
        // throws.
        GameState.fontText.drawText(out, GameState.describeCode(25 + GameState.groupBase[activeSlot]), 120 + GameState.logoSprite.frameWidth(1) / 2, 29, 
                  Graphics.TOP | Graphics.HCENTER);
        
        GameState.fontText.setColor(3);
        // The row line starts with code 28 plus the grid position. When showingInfo is set, it
        // adds the distance between altPos and targetPos2, then code 153 and the block value.
        String rowStr = GameState.describeCode(28 + x);
        if (GameState.showingInfo) {
          rowStr += "  " + GameState.formatCount(GameState.pointDistanceInt(GameState.altPos, GameState.targetPos2));
          rowStr += "  " + GameState.describeCode(153) + " " + GameState.getBlockAt(activeSlot, x);
        }
        GameState.fontText.drawText(out, rowStr, 120 + GameState.logoSprite.frameWidth(1) / 2 + 2, 54, 
            Graphics.TOP | Graphics.HCENTER);

      }
      
      // paint the icon for the selected slot
      GameState.logoSprite.drawFrame(out, 1 + GameState.groupBase[GameState.currentLevel], 3, 15, 0, 0, 0);

      // Clearing the flag means later paints only copy the finished image until setupScroll sets
      // it again.
      GameState.scrollPending = false;      
    }

    // draw the screen onto the canvas
    g.drawImage(GameState.screenImage, 0, 0, 0);
    
    // blink the prompt text
    if ((GameState.getFrameCounter() % 12) < 6) {
      GameState.fontText.setColor(0x00000000);
      String str = GameState.describeCode(169);
      GameState.fontText.wrapText(str, 230, 0);
      GameState.fontText.drawText(g, str, TextRenderer.lineSpacing, 
          120, 315, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }
  
  /**
   *  Paint a panel field 
   */
  
  public static void fillPanel(Graphics g, int i, int j, int k, int l) {
    // Fills a band the full 240-pixel width, starting at y j with height l.
    GameState.fillRect(g, 0, j, 240, l);
  }
  
    
  /**
   *   Saves and loads various persistent configurations that should be
   *   maintained across MIDlet invocations
   */

  public static void persistState(boolean save) {
    // Writes the record when save is true and reads it back otherwise. Both paths close the store
    // and drop the byte buffer at the end.
    RecordStore rs = null;
    RecordEnumeration re = null;

    if (save) {
      // Layout: byte 0 is the format tag 3, bytes 1-7 are flags and settings, 8-9 coins, 10-17 two
      // scores, 18-43 card keys, 44-91 card values, 92-99 ball data and player ids from 100. Later
      // blocks sit at the GameState offsets, and loading must read the same positions.
      GameState.recordStore = new byte[GameState.recordSize];
      GameState.recordStore[0] = 3;
      GameState.recordStore[1] = (byte) (GameState.soundEnabled ? 1 : 0);
      GameState.recordStore[2] = (byte) GameState.difficulty;
      GameState.recordStore[3] = (byte) (GameState.slotUsed[0] == 1 ? 1 : 0);
      GameState.recordStore[4] = (byte) (GameState.slotUsed[1] == 1 ? 1 : 0);
      GameState.recordStore[5] = (byte) (GameState.vibrationEnabled ? 1 : 0);
      GameState.recordStore[6] = GameState.controlScheme;
      GameState.recordStore[7] = (byte) (GameState.tutorialSeen ? 1 : 0);
      // coins takes 2 bytes at 8 and 9. The two ints take bytes 10 to 13 and 14 to 17.
      GameState.writeShort(GameState.recordStore, 8, GameState.coins); // 16 bit
      GameState.writeInt(GameState.recordStore, 10, GameState.goldBalance); // 32 bit
      GameState.writeInt(GameState.recordStore, 14, GameState.scoreB); // 32 bit
      for (int i = 0; i < 26; ++i) {
        GameState.recordStore[i + 18] = GameState.achievements[i];
      }
      for (int i = 0; i < 48; ++i) {
        GameState.recordStore[i + 44] = GameState.clearedFlags[i];
      }
      for (int i = 0; i < 4; ++i) {
        GameState.recordStore[i + 92] = GameState.bufferC[i];
      }
      for (int i = 0; i < 4; ++i) {
        GameState.recordStore[i + 96] = GameState.bonusFlags[i];
      }
      // Three bytes per mode start at byte 100. For example, a modeCount of 4 fills bytes 100 to
      // 111.
      for (int i = 0; i < GameState.modeCount; i++) {
        for (int j = 0; j < 3; j++) {
          GameState.recordStore[100 + i * 3 + j] = GameState.bonusFlags2[i * 3 + j];
        }
      }
      GameState.recordStore[GameState.recordBase] = GameState.stateCode;
      GameState.writeInt(GameState.recordStore, GameState.recordVersionOffset, GameState.timer); 

      for (int i = 0; i < GameState.modeCount; i++) {
        // Each per-mode int takes 4 bytes, so entry i sits at the block offset plus 4*i.
        GameState.writeInt(GameState.recordStore, GameState.modeScoreOffset + i * 4, GameState.modeScores[i]);
      }

      for (int i = 0; i < GameState.modeCount; i++) {
        GameState.writeInt(GameState.recordStore, GameState.modeTimeOffset + i * 4, GameState.modeTimes[i]);
      }

      for (int i = 0; i < GameState.modeCount; i++) {
        GameState.writeInt(GameState.recordStore, GameState.modeLevelOffset + i * 4, GameState.modeLevels[i]);
      }

      for (int i = 0; i < GameState.modeCount; i++) {
        for (int j = 0; j < 3; j++) {
          // modeStats is flattened row by row: mode i, stat j lands at the offset plus 4*(3i + j).
          GameState.writeInt(GameState.recordStore, GameState.modeStatOffset + (4 * (i * 3 + j)), GameState.modeStats[i][j]);
        }
      }

      for (int i = 0; i < 9; i++) {
        GameState.writeInt(GameState.recordStore, GameState.gridOffset + i * 4, GameState.stats[i]);
      }

      // Only a stored value of 1 gives 1. Any other value is written as 0.
      GameState.recordStore[GameState.flagsOffset] = (byte) (GameState.allowFlags[0] == 1 ? 1 : 0);
      GameState.recordStore[GameState.flagsOffset + 1] = (byte) (GameState.allowFlags[1] == 1 ? 1 : 0);

      // The two 182-entry slots are stored back to back. The byte cast keeps only the low 8 bits,
      // so a value of 200 is stored and read back as -56.
      for (int i = 0; i < 182; i++) {
        GameState.recordStore[GameState.boardRecordOffset + i] = (byte) GameState.saveSlots[0][i];
        GameState.recordStore[GameState.boardRecordOffset + i + 182] = (byte) GameState.saveSlots[1][i];
      }

      // History holds 18 bytes per player for each of two sets, so the record size depends on
      // modeCount.
      int hi = 18 * GameState.modeCount;
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < hi; j++) {
          // Set i starts at trackOffset + i*hi, so the second set follows the first directly.
          GameState.recordStore[GameState.trackOffset + i * hi + j] = (byte) GameState.edgeTable[i][j];
        }
      }

      GameState.recordStore[GameState.settingsOffset] = (byte) (GameState.gameStarted ? 1 : 0);

      // Errors from opening or writing the store are caught and dropped, and the cleanup below
      // still runs.
      try {
        // Passing true creates the store if it does not exist.
        rs = RecordStore.openRecordStore("PG09", true);
        re = rs.enumerateRecords(null, null, false);
        // Only the first record is used: it is overwritten when present, otherwise a new one is
        // added, so the store keeps a single record.
        if (re.hasNextElement()) {
  	    rs.setRecord(re.nextRecordId(), GameState.recordStore, 0, GameState.recordStore.length);
        }
        else {
  	    rs.addRecord(GameState.recordStore, 0, GameState.recordStore.length);
        }
      }
      catch (Exception e) { }
    }
    else {
      // reload runs before the store is opened, so it runs whether or not a valid record follows.
      MenuScreen.reload(false);
      try {
        rs = RecordStore.openRecordStore("PG09", true);
        re = rs.enumerateRecords(null, null, false);
        if (re.hasNextElement()) {
          GameState.recordStore = rs.getRecord(re.nextRecordId());
          // A record is used only if it has format tag 3 and exactly recordSize bytes; anything else
          // is ignored.
          if (GameState.recordStore[0] == 3 && GameState.recordStore.length == GameState.recordSize) {
            GameState.soundEnabled = (GameState.recordStore[1] == 1 ? true : false);
            GameState.difficulty = GameState.recordStore[2];
            // slotUsed receives the stored 0 or 1 byte directly. The save path wrote 1 only when
            // the value was 1.
            GameState.slotUsed[0] = GameState.recordStore[3];
            GameState.slotUsed[1] = GameState.recordStore[4];
            GameState.vibrationEnabled = (GameState.recordStore[5] == 1 ? true : false);
            GameState.controlScheme = GameState.recordStore[6];
            GameState.tutorialSeen = (GameState.recordStore[7] == 1 ? true : false);
            // Each field is read from the same offset and width the save path writes, so both
            // paths must change together.
            GameState.coins = GameState.readShort(GameState.recordStore, 8);
            GameState.goldBalance = GameState.readInt(GameState.recordStore, 10);
            GameState.scoreB = GameState.readInt(GameState.recordStore, 14);
            for (int i = 0; i < 26; i++) {
              GameState.achievements[i] = GameState.recordStore[i + 18];
            }
            for (int i = 0; i < 48; i++) {
              GameState.clearedFlags[i] = GameState.recordStore[i + 44];
            }
            for (int i = 0; i < 4; i++) {
              GameState.bufferC[i] = GameState.recordStore[i + 92];
            }
            for (int i = 0; i < 4; i++) {
              GameState.bonusFlags[i] = GameState.recordStore[i + 96];
            }
            for (int i = 0; i < GameState.modeCount; i++) {
              for (int j = 0; j < 3; j++) {
                GameState.bonusFlags2[i * 3 + j] = GameState.recordStore[100 + i * 3 + j];
              }
            }
            GameState.stateCode = GameState.recordStore[GameState.recordBase];
            GameState.timer = GameState.readInt(GameState.recordStore, GameState.recordVersionOffset);
            for (int i = 0; i < GameState.modeCount; i++) {
              GameState.modeScores[i] = GameState.readInt(GameState.recordStore, GameState.modeScoreOffset + i * 4);
            }
            for (int i = 0; i < GameState.modeCount; i++) {
              GameState.modeTimes[i] = GameState.readInt(GameState.recordStore, GameState.modeTimeOffset + i * 4);
            }
            for (int i = 0; i < GameState.modeCount; i++) {
              GameState.modeLevels[i] = GameState.readInt(GameState.recordStore, GameState.modeLevelOffset + i * 4);
            }
            for (int i = 0; i < GameState.modeCount; i++) {
              for (int j = 0; j < 3; j++) {
                GameState.modeStats[i][j] = GameState.readInt(GameState.recordStore, GameState.modeStatOffset + (4 * (i * 3 + j)));
              }
            }
            for (int i = 0; i < 9; i++) {
              GameState.stats[i] = GameState.readInt(GameState.recordStore, GameState.gridOffset + i * 4);
            }
            GameState.allowFlags[0] = GameState.recordStore[GameState.flagsOffset];
            GameState.allowFlags[1] = GameState.recordStore[GameState.flagsOffset + 1];
            for (int i = 0; i < 182; i++) {
              GameState.saveSlots[0][i] = GameState.recordStore[GameState.boardRecordOffset + i];
              GameState.saveSlots[1][i] = GameState.recordStore[GameState.boardRecordOffset + 182 + i];
            }
            int hi = 18 * GameState.modeCount;
            for (int i = 0; i < 2; i++) {
              for (int j = 0; j < hi; j++) {
                GameState.edgeTable[i][j] = GameState.recordStore[GameState.trackOffset + i * hi + j];
              }
            }
            // gameStarted is true only for a stored 1.
            GameState.gameStarted = GameState.recordStore[GameState.settingsOffset] == 1;
          }
        }
      }
      catch (Exception e) { }
    }
    // Cleanup runs for both saving and loading. Failures while destroying the enumeration or
    // closing the store are ignored.
    try {
      if (re != null) 
        re.destroy();
      if (rs != null)
        rs.closeRecordStore();
    }
    catch (Exception e) { }
    // The buffer is released after every call, so recordStore is non-null only while persistState
    // runs.
    GameState.recordStore = null;
    System.gc();
  }  
}
