import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameRenderer {
  static void paintInfo(Graphics g) {
    // draw header text.
    R.headerText.setColor(0x000000);
    R.headerText.drawText(g, R.getString(351), 115, 13, Graphics.HCENTER | Graphics.VCENTER);
    
    // draw the border
    R.infoBorder.drawFrame(g, 8, 0, 0, 0);
    
    // draw the labels
    R.bodyText.setColor(0x000000);
    R.bodyText.drawText(g, R.getString(17), 52, 88, Graphics.HCENTER | Graphics.VCENTER);
    R.bodyText.drawText(g, R.getName(0), 54, 113, Graphics.HCENTER | Graphics.VCENTER);

    // Column numbers 1-6 on the top row, 7-16 on the middle row and 17-18 on the bottom row, each
    // 18 pixels apart.
    for (int i = 0; i < 6; i++) {
      R.bodyText.drawText(g, "" + (i+1), 112 + (18 * i), 88, Graphics.HCENTER | Graphics.VCENTER);
    }

    for (int i = 0; i < 10; i++) {
      R.bodyText.drawText(g, "" + (i+6+1), 40 + (18 * i), 153, Graphics.HCENTER | Graphics.VCENTER);
    }

    for (int i = 0; i < 2; i++) {
      R.bodyText.drawText(g, "" + (i+16+1), 40 + 18 * i, 217, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    for (int i = 0; i <= R.lastIndex; i++) {
      // Each value is drawn under its column number: slot 0-5 on the top row, 6-15 on the middle
      // row and 16 or more on the bottom row. For example, slot 8 is drawn at x = 40 + 18*2 = 76,
      // y = 178.
      int slot = R.slotOf(i);
      
      // determine the color of the ink for this slot
      if (R.slotValues[0][i] < 0) {
        R.bodyText.setColor(2);
      }
      else if (R.slotValues[0][i] > 0) {
        R.bodyText.setColor(3);
      }
      else {
        R.bodyText.setColor(0x000000);
      }
      if (slot < 6) {
        R.bodyText.drawText(g, R.formatValue(R.slotValues[0][i]), 112 + (18 * slot), 113, Graphics.HCENTER | Graphics.VCENTER);
      }
      else if (slot < 16) {
        R.bodyText.drawText(g, R.formatValue(R.slotValues[0][i]), 40 + (18 * (slot - 6)), 178, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
        R.bodyText.drawText(g, R.formatValue(R.slotValues[0][i]), 40 + (18 * (slot - 16)), 242, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
       
    // draw bonus points
    R.bodyText.setColor(0x00000000);
    R.bodyText.drawText(g, R.getString(89), 160, 217, Graphics.HCENTER | Graphics.VCENTER);
    // Bonus A uses colour 3 for negative values and 2 for positive ones, the opposite of bonus B
    // below. A zero value keeps the black set just before.
    if (R.bonusA[0] < 0) {
      R.bodyText.setColor(3);
    }
    else if (R.bonusA[0] > 0) {
      R.bodyText.setColor(2);
    }
    R.bodyText.drawText(g, R.formatBonus(R.bonusA[0]), 160, 242, Graphics.HCENTER | Graphics.VCENTER);
      
    R.bodyText.setColor(0x00000000);
    R.bodyText.drawText(g, R.getString(90), 100, 217, Graphics.HCENTER | Graphics.VCENTER);
    if (R.bonusB[0] < 0) {
      R.bodyText.setColor(2);
    }
    else if (R.bonusB[0] > 0) {
      R.bodyText.setColor(3);
    }

    R.bodyText.drawText(g, R.formatBonusB(0), 100, 242, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  static void paintDialog(Graphics g) {
    // State 0 means there is nothing to draw. After one paint the state is set to -1.
    if (R.dialogState == 0) return;

    R.panels.drawSprite(g, 4, 120, 18, 0, 0, 0);
    R.bodyText.setColor(0x00000000);
    R.bodyText.drawText(g, R.dialogTitle, 120, 21, Graphics.HCENTER | Graphics.VCENTER);
    
    // page counter
    R.smallText.setColor(0x00000000);
    // The page counter always shows a total of 21.
    R.smallText.drawText(g, "" + (R.dialogIndex + 1) + "/" + 21, 120, 45, Graphics.HCENTER | Graphics.VCENTER);
    
    // draw the dialog arrows, highlighted when chosen
    R.sprites[8].drawSprite(g, 22 + (R.choiceIndex == 1 ? 19 : 0), 90, 45, 0, 0, 0);
    R.sprites[8].drawSprite(g, 23 + (R.choiceIndex == 2 ? 19 : 0), 150, 45, 0, 0, 0);

    // The touch regions for both arrows are registered only on the first paint. Each is twice the
    // arrow's height, centred on y = 45.
    if (!R.shownFlag) {
      int clipY = R.sprites[8].heightOf(23);
      R.setRegion(40, 45 - clipY, 80, clipY << 1, 1);
      R.setRegion(120, 45 - clipY, 80, clipY << 1, 2);
    }
    R.shownFlag = true;
    
    
    // draw any dialogs that are specified
    R.drawBorder(g, 1, 60, 238, 230);

    int dwrapW;
    int dwrapH;
    int dwrapT;
    String dialogText = "";
    // Pages 11-14 each join two strings starting at 74 + 2*(page-11), e.g. page 13 uses strings 78
    // and 79, with a blank line between them. The 82 bound stops at the last string.
    if (R.dialogIndex >= 11 && R.dialogIndex < 15) {
      int offset = 74 + ((R.dialogIndex - 11) << 1);
      for (int i = 0; i < 2; i++) {
        if (offset + i >= 82) break;
        dialogText += R.getString(offset + i);
        if (offset + i < 82 && i != 1) {
          dialogText += "\n\n";
        }
      }
      dwrapW = 120;
      dwrapH = 175;
      dwrapT = 3;
    }
    else if (R.dialogIndex >= 15) {
      int msg = 0;
      int offset = 0;
      if (R.dialogIndex == 15) {
        msg = 220;
      }
      else {
        offset = R.dialogIndex - 15 - 1;
        msg = 327 + offset;
      }
      dialogText = R.getString(msg);
      dwrapW = 120;
      dwrapH = 175;
      dwrapT = 3;
    }
    else {
      // dialog text
      dialogText = R.getString(209 + R.dialogIndex);

      // alignment
      int offset = R.dialogIndex > 6 ? 6 : R.dialogIndex;
      dwrapW = R.dialogRows[offset][0];
      dwrapH = R.dialogRows[offset][1];
      dwrapT = R.dialogRows[offset][2];
    }
    
    // metrics
    short[] metrics = R.smallText.wrap(dialogText, 234, 0);

    R.smallText.setColor(0x00000000);
    R.smallText.drawWrapped(g, dialogText, metrics, dwrapW, dwrapH, 0, -1, dwrapT);

    switch (R.dialogIndex) {
      case 0: { 
        // draw the demo icon 
        R.sprites[10].drawSprite(g, 0, 120, 195, 0, 0, 0);
        
        //draw the arrows for instructions
        R.sprites[8].drawSprite(g,  34, 120, 190, 0, 0, 0);
        R.sprites[8].drawSprite(g,  36, 120, 200, 0, 0, 0);
        R.sprites[8].drawSprite(g,  32, 31, 180, 0, 0, 0);
        R.sprites[8].drawSprite(g,  33, 209, 180, 0, 0, 0);
      
        GolfGameScreen.drawIcon(g, 24, 120, 269);     
        R.widgets[0].animator.getRenderer().drawFrame(g, 0, 65, 269, 0);        
        
        break;
      }
      
      case 1: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 120, 234);     
        R.widgets[0].animator.getRenderer().drawFrame(g, 0, 65, 234, 0);
        
        // The tutorial page sets pendingMode as a side effect of being painted.
        R.pendingMode = 1;
        
        R.drawHint(g, 30, 220, true);                  
        break;
      }

      case 2: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 170, 239);
        R.widgets[0].animator.getRenderer().drawFrame(g, 0, 115, 239, 0);
        R.drawMessage(g, 0, -32);

        // draw display hint arrow
	    R.sprites[8].drawSprite(g,  36, 65, 230, 0, 0, 0);
        R.hintWidget.startAnimation();
        R.hintWidget.applyFlags();
        
        break;
      }
      
      case 3: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 170, 239);     
        R.widgets[0].animator.getRenderer().drawFrame(g, 0, 115, 239, 0);
        R.drawMessage(g, 0, -32);

        R.hintWidget.startAnimation();
        R.hintWidget.applyFlags();

        break;
      }
      
      case 4: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 120, 234);     
        R.widgets[0].animator.getRenderer().drawFrame(g, 0, 65, 234, 0);

        // layoutMode is set to 2 only for this message and then put back to 1.
        R.layoutMode = 2;
        R.drawMessage(g, 0, -32);
        R.layoutMode = 1;
        
        R.hintWidget.startAnimation();
        R.hintWidget.applyFlags();
        
        // draw help arrow
		R.sprites[8].drawSprite(g,  36, 86, 230, 0, 0, 0);

        break;
      }
      
      case 5: {
        //draw the buttons
        GolfGameScreen.drawIcon(g, 0, 120, 108);     
        R.sprites[8].drawSprite(g, 32, 100, 108, 0, 0, 0);
        R.sprites[8].drawSprite(g, 33, 140, 108, 0, 0, 0);
        // draw up/down arrows
        R.sprites[8].drawSprite(g, 34, 120, 93, 0, 0, 0);
        R.sprites[8].drawSprite(g, 36, 120, 123, 0, 0, 0);
      
        break;
      }
    }
    
    //reset clip
    g.setClip(0, 0, 240, 320);
    
    R.dialogState = -1;
  }
  
  /**
   *  Sets up the scroll feature
   */
  
  static void setupScroll() {
    // The panel values are set twice; the second assignments (panelX 22, panelH 167, scrollX at
    // its target) win, so the panel appears in its final position at once.
    R.scrollActive = true;
    R.scrollPending = true;
    
    // panel
    R.panelX = 0;
    R.panelY = 190;
    R.panelH = 240;

    // end target
    R.targetX = 18 + R.infoWidth + 4;
    
    R.scrollX = 0;
    
    // panel
    R.panelX = 22;
    R.panelH = 167;
    
    R.scrollX = R.targetX;
    R.barY = 190 + R.textHeight(R.infoIndex) - (R.barHeight / 2);
    
    // determine the steps to take
    int maxRange = (R.maxValues[1] - R.minValues[1]) >> 16;
    maxRange = maxRange >> 1;
    R.stepCount = maxRange / 100;
    if ((maxRange % 100) > 50) {
      R.stepCount++;
    }
    
    // step spacing per 100 units
    R.stepSize = (R.totalBonus * 100) / maxRange;
    // At most 3 steps are drawn, so the loop in paintScroll draws up to four marks.
    if (R.stepCount > 3) {
      R.stepCount = 3;
    }
    
    // update the display 
    R.refreshLayout(1);
  }
  
  /**
   *  Update the scroll effect
   */
  static void updateScroll() {
    R.panelX += 5;
    R.panelH -= 5;
    R.scrollX += 10;
    if (R.panelX > 22) {
      R.panelX = 22;
    }
    if (R.panelH < 167) {
      R.panelH = 167;
    }
    if (R.scrollX > R.targetX) {
      R.scrollX = R.targetX;
    }
    // A key press or a pending reset leaves the scroll screen: the level is set up again, state 5
    // is entered and the saved values are restored.
    if (R.keyPressed || R.pendingReset) {
      R.pendingReset = false;
      
      R.setupLevel(0);
      
      // switch the game state
      R.setState(5);
      R.showingInfo = false;
      
      // drop the cached icon sprites
      R.slotIcons = null;
      R.slotIconsAlt = null;
      
      // restore the saved values
      R.savedA = R.initialA;
      R.savedB = R.initialB;
      R.savedC = R.initialC;
      R.dirtyFlag = 0;
    }
    // panelX, panelH and scrollX are clamped above, so none of these conditions is ever true and
    // no refresh happens here.
    if (R.panelX > 22 || R.panelH < 167 || R.scrollX > R.targetX) {
      R.refreshLayout(1);
    }
  }
  
  /**
   *  Draws the scroll effect. Re-takes a snapshot of the screen...
   */
  
  static void paintScroll(Graphics g) {
    // The whole panel is drawn into the back buffer only once, when the scroll is pending. Later
    // frames just copy the buffered screen image.
    if (R.scrollPending) {
      Graphics out = R.backBuffer;
      R.clearRect(out, 0, 0, 240, 320);
      
      // paint the border for the panel
      R.panels.drawSprite(out, 3, 0, 0, 0, 0, 0);
      
      // paint the panel
      out.drawImage(R.panelImage, R.panelX + 19, R.panelY, Graphics.VCENTER | Graphics.LEFT);

      // paint the marker sprite
      int x = (R.panelX + 19) + R.iconX + 2;
      int y = R.iconY + R.panelY - (R.barHeight >> 1) + 2;
      R.sprites[8].drawSprite(out, 17, x, y, 0, 0, 0);
      
      // draw any substeps
      for (int i = 0; i <= R.stepCount; i++) {
        x = R.scrollX + 19;
        y = R.barY - (R.stepSize * i);
        
        int step = x;
        int substep = y;
        int dashWidth = i;
        R.setBarColor(out, R.barColors[dashWidth]);
        out.fillRect(step, substep, 1, 1);
        out.fillRect(1 + step + 1, substep, 2, 1);
        out.fillRect(3 + step + 2, substep, 3, 1);
        out.fillRect(3 + step + 3, substep, 12, 1);
        out.fillRect(12 + step + 3 + 3, substep - 1, 3, 3);
        R.bodyText.setColor(0x00000000);
        // When marks are under 10 pixels apart, only the zero label is drawn, above its line, so
        // labels do not overlap.
        if (R.stepSize < 10 && dashWidth != R.stepCount) {
          if (dashWidth == 0) {
            int dwrapW = (step + 12) + 63 - 2;
            int dwrapH = substep - 7;
            R.bodyText.drawText(out, R.formatScore(dashWidth * 100), dwrapW, dwrapH, Graphics.TOP | Graphics.RIGHT);
          }
        }
        else {
          if (dashWidth == 0) {
            int dwrapW = (step + 12) + 63 - 2;
            int dwrapH = substep + 5;
            R.bodyText.drawText(out, R.formatScore(dashWidth * 100), dwrapW, dwrapH, Graphics.BOTTOM | Graphics.RIGHT);
          }
          else {
            int dwrapW = (step + 3 + 3 + 12) + 63;
            int dwrapH = substep + 5;
            R.bodyText.drawText(out, R.formatScore(dashWidth * 100), dwrapW, dwrapH, Graphics.BOTTOM | Graphics.RIGHT);
          }
        }
      }
      
      if (R.panelX >= 22) {
        int index;
        int width = 66;
        int left = 240;
        int top = 15;
        int offset = 0;
        index = R.lastIndex;
        int activeSlot = 0;
        if (R.modeFlag == 0) {
          activeSlot = R.slotTypes[index];
        }
        else {
          activeSlot = R.selectedSlot;
        }
        x = R.slotOf(index);
        
        R.drawBorder(out, offset, top, left, width);
        
        R.bodyText.setColor(0x00000000);
        // slotIcons must be non-null here. updateScroll clears it on exit, so painting after that
        // throws.
        R.bodyText.drawText(out, R.getString(25 + R.iconIndices[activeSlot]), 120 + R.slotIcons.widthOf(1) / 2, 29, 
                  Graphics.TOP | Graphics.HCENTER);
        
        R.bodyText.setColor(3);
        String rowStr = R.getString(28 + x);
        if (R.showingInfo) {
          rowStr += "  " + R.formatScore(R.calcRatio(R.minValues, R.maxValues));
          rowStr += "  " + R.getString(153) + " " + R.describeSlot(activeSlot, x);
        }
        R.bodyText.drawText(out, rowStr, 120 + R.slotIcons.widthOf(1) / 2 + 2, 54, 
            Graphics.TOP | Graphics.HCENTER);

      }
      
      // paint the icon for the selected slot
      R.slotIcons.drawSprite(out, 1 + R.iconIndices[R.selectedSlot], 3, 15, 0, 0, 0);

      R.scrollPending = false;      
    }

    // draw the screen onto the canvas
    g.drawImage(R.screenImage, 0, 0, 0);
    
    // blink the prompt text
    if ((R.getFrameTick() % 12) < 6) {
      R.bodyText.setColor(0x00000000);
      String str = R.getString(169);
      R.bodyText.wrap(str, 230, 0);
      R.bodyText.drawWrapped(g, str, TextRenderer.centerAlign, 
          120, 315, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }
  
  /**
   *  Paint a panel field 
   */
  
  public static void fillPanel(Graphics g, int i, int j, int k, int l) {
    // Only j and l are used: the fill always spans the full 240-pixel width.
    R.fillRect(g, 0, j, 240, l);
  }
  
    
  /**
   *   Saves and loads various persistent configurations that should be
   *   maintained across MIDlet invocations
   */

  public static void persistState(boolean save) {
    RecordStore rs = null;
    RecordEnumeration re = null;

    if (save) {
      // Layout: byte 0 is the format tag 3, bytes 1-7 are flags and settings, 8-9 coins, 10-17 two
      // scores, 18-43 card keys, 44-91 card values, 92-99 ball data and player ids from 100. Later
      // blocks sit at the R offsets, and loading must read the same positions.
      R.saveData = new byte[R.saveSize];
      R.saveData[0] = 3;
      R.saveData[1] = (byte) (R.hintsOn ? 1 : 0);
      R.saveData[2] = (byte) R.level;
      // Only a value of exactly 1 is stored as 1; anything else is saved as 0.
      R.saveData[3] = (byte) (R.bestScores[0] == 1 ? 1 : 0);
      R.saveData[4] = (byte) (R.bestScores[1] == 1 ? 1 : 0);
      R.saveData[5] = (byte) (R.unlocked ? 1 : 0);
      R.saveData[6] = R.difficulty;
      R.saveData[7] = (byte) (R.tutorialDone ? 1 : 0);
      R.writeShort(R.saveData, 8, R.coins); // 16 bit
      R.writeInt(R.saveData, 10, R.scoreA); // 32 bit
      R.writeInt(R.saveData, 14, R.scoreB); // 32 bit
      for (int i = 0; i < 26; ++i) {
        R.saveData[i + 18] = R.cardKeys[i];
      }
      for (int i = 0; i < 48; ++i) {
        R.saveData[i + 44] = R.cardValues[i];
      }
      for (int i = 0; i < 4; ++i) {
        R.saveData[i + 92] = R.ballIds[i];
      }
      for (int i = 0; i < 4; ++i) {
        R.saveData[i + 96] = R.ballStates[i];
      }
      for (int i = 0; i < R.playerCount; i++) {
        for (int j = 0; j < 3; j++) {
          R.saveData[100 + i * 3 + j] = R.playerIds[i * 3 + j];
        }
      }
      R.saveData[R.lastModeOffset] = R.lastMode;
      R.writeInt(R.saveData, R.timerOffset, R.timer); 

      for (int i = 0; i < R.playerCount; i++) {
        R.writeInt(R.saveData, R.valuesOffset + i * 4, R.playerValues[i]);
      }

      for (int i = 0; i < R.playerCount; i++) {
        R.writeInt(R.saveData, R.keysOffset + i * 4, R.playerKeys[i]);
      }

      for (int i = 0; i < R.playerCount; i++) {
        R.writeInt(R.saveData, R.ratingsOffset + i * 4, R.playerRatings[i]);
      }

      for (int i = 0; i < R.playerCount; i++) {
        for (int j = 0; j < 3; j++) {
          R.writeInt(R.saveData, R.gridOffset + (4 * (i * 3 + j)), R.playerGrid[i][j]);
        }
      }

      for (int i = 0; i < 9; i++) {
        R.writeInt(R.saveData, R.slotsOffset + i * 4, R.slotTotals[i]);
      }

      R.saveData[R.flagsOffset] = (byte) (R.modeFlags[0] == 1 ? 1 : 0);
      R.saveData[R.flagsOffset + 1] = (byte) (R.modeFlags[1] == 1 ? 1 : 0);

      // Each board array is cut to bytes, so values outside -128..127 do not survive a save.
      for (int i = 0; i < 182; i++) {
        R.saveData[R.boardOffset + i] = (byte) R.boardData[0][i];
        R.saveData[R.boardOffset + i + 182] = (byte) R.boardData[1][i];
      }

      // History holds 18 bytes per player for each of two sets, so the record size depends on
      // playerCount.
      int hi = 18 * R.playerCount;
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < hi; j++) {
          R.saveData[R.historyOffset + i * hi + j] = (byte) R.historyData[i][j];
        }
      }

      R.saveData[R.finalFlagOffset] = (byte) (R.completedFlag ? 1 : 0);

      try {
        // Only one record is kept: the first one found is overwritten, or added if the store is
        // empty.
        rs = RecordStore.openRecordStore("PG09", true);
        re = rs.enumerateRecords(null, null, false);
        if (re.hasNextElement()) {
  	    rs.setRecord(re.nextRecordId(), R.saveData, 0, R.saveData.length);
        }
        else {
  	    rs.addRecord(R.saveData, 0, R.saveData.length);
        }
      }
      catch (Exception e) { }
    }
    else {
      // The game is reset first, so a missing or mismatched record leaves the defaults in place.
      GameScreen.resetGame(false);
      try {
        rs = RecordStore.openRecordStore("PG09", true);
        re = rs.enumerateRecords(null, null, false);
        if (re.hasNextElement()) {
          R.saveData = rs.getRecord(re.nextRecordId());
          // A record is used only if it has format tag 3 and exactly saveSize bytes; anything else
          // is ignored.
          if (R.saveData[0] == 3 && R.saveData.length == R.saveSize) {
            R.hintsOn = (R.saveData[1] == 1 ? true : false);
            R.level = R.saveData[2];
            R.bestScores[0] = R.saveData[3];
            R.bestScores[1] = R.saveData[4];
            R.unlocked = (R.saveData[5] == 1 ? true : false);
            R.difficulty = R.saveData[6];
            R.tutorialDone = (R.saveData[7] == 1 ? true : false);
            R.coins = R.readShort(R.saveData, 8);
            R.scoreA = R.readInt(R.saveData, 10);
            R.scoreB = R.readInt(R.saveData, 14);
            for (int i = 0; i < 26; i++) {
              R.cardKeys[i] = R.saveData[i + 18];
            }
            for (int i = 0; i < 48; i++) {
              R.cardValues[i] = R.saveData[i + 44];
            }
            for (int i = 0; i < 4; i++) {
              R.ballIds[i] = R.saveData[i + 92];
            }
            for (int i = 0; i < 4; i++) {
              R.ballStates[i] = R.saveData[i + 96];
            }
            for (int i = 0; i < R.playerCount; i++) {
              for (int j = 0; j < 3; j++) {
                R.playerIds[i * 3 + j] = R.saveData[100 + i * 3 + j];
              }
            }
            R.lastMode = R.saveData[R.lastModeOffset];
            R.timer = R.readInt(R.saveData, R.timerOffset);
            for (int i = 0; i < R.playerCount; i++) {
              R.playerValues[i] = R.readInt(R.saveData, R.valuesOffset + i * 4);
            }
            for (int i = 0; i < R.playerCount; i++) {
              R.playerKeys[i] = R.readInt(R.saveData, R.keysOffset + i * 4);
            }
            for (int i = 0; i < R.playerCount; i++) {
              R.playerRatings[i] = R.readInt(R.saveData, R.ratingsOffset + i * 4);
            }
            for (int i = 0; i < R.playerCount; i++) {
              for (int j = 0; j < 3; j++) {
                R.playerGrid[i][j] = R.readInt(R.saveData, R.gridOffset + (4 * (i * 3 + j)));
              }
            }
            for (int i = 0; i < 9; i++) {
              R.slotTotals[i] = R.readInt(R.saveData, R.slotsOffset + i * 4);
            }
            R.modeFlags[0] = R.saveData[R.flagsOffset];
            R.modeFlags[1] = R.saveData[R.flagsOffset + 1];
            for (int i = 0; i < 182; i++) {
              R.boardData[0][i] = R.saveData[R.boardOffset + i];
              R.boardData[1][i] = R.saveData[R.boardOffset + 182 + i];
            }
            int hi = 18 * R.playerCount;
            for (int i = 0; i < 2; i++) {
              for (int j = 0; j < hi; j++) {
                R.historyData[i][j] = R.saveData[R.historyOffset + i * hi + j];
              }
            }
            R.completedFlag = R.saveData[R.finalFlagOffset] == 1;
          }
        }
      }
      catch (Exception e) { }
    }
    try {
      if (re != null) 
        re.destroy();
      if (rs != null)
        rs.closeRecordStore();
    }
    catch (Exception e) { }
    // The buffer is dropped after each save or load; the next save makes a new one.
    R.saveData = null;
    System.gc();
  }  
}
