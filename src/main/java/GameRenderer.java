import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameRenderer {
  static void paintInfo(Graphics g) {
    // draw header text.
    GameState.headerText.setColor(0x000000);
    GameState.headerText.drawText(g, GameState.getText(351), 115, 13, Graphics.HCENTER | Graphics.VCENTER);
    
    // draw the border
    GameState.infoBorder.drawFrame(g, 8, 0, 0, 0);
    
    // draw the labels
    GameState.bodyText.setColor(0x000000);
    GameState.bodyText.drawText(g, GameState.getText(17), 52, 88, Graphics.HCENTER | Graphics.VCENTER);
    GameState.bodyText.drawText(g, GameState.getName(0), 54, 113, Graphics.HCENTER | Graphics.VCENTER);

    // Column numbers 1-6 on the top row, 7-16 on the middle row and 17-18 on the bottom row, each
    // 18 pixels apart.
    for (int i = 0; i < 6; i++) {
      GameState.bodyText.drawText(g, "" + (i+1), 112 + (18 * i), 88, Graphics.HCENTER | Graphics.VCENTER);
    }

    for (int i = 0; i < 10; i++) {
      GameState.bodyText.drawText(g, "" + (i+6+1), 40 + (18 * i), 153, Graphics.HCENTER | Graphics.VCENTER);
    }

    for (int i = 0; i < 2; i++) {
      GameState.bodyText.drawText(g, "" + (i+16+1), 40 + 18 * i, 217, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    for (int i = 0; i <= GameState.lastIndex; i++) {
      // Each value is drawn under its column number: slot 0-5 on the top row, 6-15 on the middle
      // row and 16 or more on the bottom row. For example, slot 8 is drawn at x = 40 + 18*2 = 76,
      // y = 178.
      int slot = GameState.slotOf(i);
      
      // determine the color of the ink for this slot
      if (GameState.slotValues[0][i] < 0) {
        GameState.bodyText.setColor(2);
      }
      else if (GameState.slotValues[0][i] > 0) {
        GameState.bodyText.setColor(3);
      }
      else {
        GameState.bodyText.setColor(0x000000);
      }
      if (slot < 6) {
        GameState.bodyText.drawText(g, GameState.formatValue(GameState.slotValues[0][i]), 112 + (18 * slot), 113, Graphics.HCENTER | Graphics.VCENTER);
      }
      else if (slot < 16) {
        GameState.bodyText.drawText(g, GameState.formatValue(GameState.slotValues[0][i]), 40 + (18 * (slot - 6)), 178, Graphics.HCENTER | Graphics.VCENTER);
      }
      else {
        GameState.bodyText.drawText(g, GameState.formatValue(GameState.slotValues[0][i]), 40 + (18 * (slot - 16)), 242, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
       
    // draw bonus points
    GameState.bodyText.setColor(0x00000000);
    GameState.bodyText.drawText(g, GameState.getText(89), 160, 217, Graphics.HCENTER | Graphics.VCENTER);
    // Bonus A uses colour 3 for negative values and 2 for positive ones, the opposite of bonus B
    // below. A zero value keeps the black set just before.
    if (GameState.bonusA[0] < 0) {
      GameState.bodyText.setColor(3);
    }
    else if (GameState.bonusA[0] > 0) {
      GameState.bodyText.setColor(2);
    }
    GameState.bodyText.drawText(g, GameState.formatBonus(GameState.bonusA[0]), 160, 242, Graphics.HCENTER | Graphics.VCENTER);
      
    GameState.bodyText.setColor(0x00000000);
    GameState.bodyText.drawText(g, GameState.getText(90), 100, 217, Graphics.HCENTER | Graphics.VCENTER);
    if (GameState.bonusB[0] < 0) {
      GameState.bodyText.setColor(2);
    }
    else if (GameState.bonusB[0] > 0) {
      GameState.bodyText.setColor(3);
    }

    GameState.bodyText.drawText(g, GameState.formatBonusB(0), 100, 242, Graphics.HCENTER | Graphics.VCENTER);
  }
  
  static void paintDialog(Graphics g) {
    // State 0 means there is nothing to draw. After one paint the state is set to -1.
    if (GameState.dialogState == 0) return;

    GameState.panels.drawFrame(g, 4, 120, 18, 0, 0, 0);
    GameState.bodyText.setColor(0x00000000);
    GameState.bodyText.drawText(g, GameState.dialogTitle, 120, 21, Graphics.HCENTER | Graphics.VCENTER);
    
    // page counter
    GameState.smallText.setColor(0x00000000);
    // The page counter always shows a total of 21.
    GameState.smallText.drawText(g, "" + (GameState.dialogIndex + 1) + "/" + 21, 120, 45, Graphics.HCENTER | Graphics.VCENTER);
    
    // draw the dialog arrows, highlighted when chosen
    GameState.sprites[8].drawFrame(g, 22 + (GameState.choiceIndex == 1 ? 19 : 0), 90, 45, 0, 0, 0);
    GameState.sprites[8].drawFrame(g, 23 + (GameState.choiceIndex == 2 ? 19 : 0), 150, 45, 0, 0, 0);

    // The touch regions for both arrows are registered only on the first paint. Each is twice the
    // arrow's height, centred on y = 45.
    if (!GameState.shownFlag) {
      int clipY = GameState.sprites[8].frameHeight(23);
      GameState.setRegion(40, 45 - clipY, 80, clipY << 1, 1);
      GameState.setRegion(120, 45 - clipY, 80, clipY << 1, 2);
    }
    GameState.shownFlag = true;
    
    
    // draw any dialogs that are specified
    GameState.drawBorder(g, 1, 60, 238, 230);

    int dwrapW;
    int dwrapH;
    int dwrapT;
    String dialogText = "";
    // Pages 11-14 each join two strings starting at 74 + 2*(page-11), e.g. page 13 uses strings 78
    // and 79, with a blank line between them. The 82 bound stops at the last string.
    if (GameState.dialogIndex >= 11 && GameState.dialogIndex < 15) {
      int offset = 74 + ((GameState.dialogIndex - 11) << 1);
      for (int i = 0; i < 2; i++) {
        if (offset + i >= 82) break;
        dialogText += GameState.getText(offset + i);
        if (offset + i < 82 && i != 1) {
          dialogText += "\n\n";
        }
      }
      dwrapW = 120;
      dwrapH = 175;
      dwrapT = 3;
    }
    else if (GameState.dialogIndex >= 15) {
      int msg = 0;
      int offset = 0;
      if (GameState.dialogIndex == 15) {
        msg = 220;
      }
      else {
        offset = GameState.dialogIndex - 15 - 1;
        msg = 327 + offset;
      }
      dialogText = GameState.getText(msg);
      dwrapW = 120;
      dwrapH = 175;
      dwrapT = 3;
    }
    else {
      // dialog text
      dialogText = GameState.getText(209 + GameState.dialogIndex);

      // alignment
      int offset = GameState.dialogIndex > 6 ? 6 : GameState.dialogIndex;
      dwrapW = GameState.dialogRows[offset][0];
      dwrapH = GameState.dialogRows[offset][1];
      dwrapT = GameState.dialogRows[offset][2];
    }
    
    // metrics
    short[] metrics = GameState.smallText.wrapText(dialogText, 234, 0);

    GameState.smallText.setColor(0x00000000);
    GameState.smallText.drawText(g, dialogText, metrics, dwrapW, dwrapH, 0, -1, dwrapT);

    switch (GameState.dialogIndex) {
      case 0: { 
        // draw the demo icon 
        GameState.sprites[10].drawFrame(g, 0, 120, 195, 0, 0, 0);
        
        //draw the arrows for instructions
        GameState.sprites[8].drawFrame(g,  34, 120, 190, 0, 0, 0);
        GameState.sprites[8].drawFrame(g,  36, 120, 200, 0, 0, 0);
        GameState.sprites[8].drawFrame(g,  32, 31, 180, 0, 0, 0);
        GameState.sprites[8].drawFrame(g,  33, 209, 180, 0, 0, 0);
      
        GolfGameScreen.drawIcon(g, 24, 120, 269);     
        GameState.widgets[0].animator.getRenderer().drawFrame(g, 0, 65, 269, 0);        
        
        break;
      }
      
      case 1: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 120, 234);     
        GameState.widgets[0].animator.getRenderer().drawFrame(g, 0, 65, 234, 0);
        
        // The tutorial page sets pendingMode as a side effect of being painted.
        GameState.pendingMode = 1;
        
        GameState.drawHint(g, 30, 220, true);                  
        break;
      }

      case 2: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 170, 239);
        GameState.widgets[0].animator.getRenderer().drawFrame(g, 0, 115, 239, 0);
        GameState.drawMessage(g, 0, -32);

        // draw display hint arrow
	    GameState.sprites[8].drawFrame(g,  36, 65, 230, 0, 0, 0);
        GameState.hintWidget.startAnimation();
        GameState.hintWidget.applyFlags();
        
        break;
      }
      
      case 3: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 170, 239);     
        GameState.widgets[0].animator.getRenderer().drawFrame(g, 0, 115, 239, 0);
        GameState.drawMessage(g, 0, -32);

        GameState.hintWidget.startAnimation();
        GameState.hintWidget.applyFlags();

        break;
      }
      
      case 4: {
        // draw the demo icon
        GolfGameScreen.drawIcon(g, 24, 120, 234);     
        GameState.widgets[0].animator.getRenderer().drawFrame(g, 0, 65, 234, 0);

        // layoutMode is set to 2 only for this message and then put back to 1.
        GameState.layoutMode = 2;
        GameState.drawMessage(g, 0, -32);
        GameState.layoutMode = 1;
        
        GameState.hintWidget.startAnimation();
        GameState.hintWidget.applyFlags();
        
        // draw help arrow
		GameState.sprites[8].drawFrame(g,  36, 86, 230, 0, 0, 0);

        break;
      }
      
      case 5: {
        //draw the buttons
        GolfGameScreen.drawIcon(g, 0, 120, 108);     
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
    
    GameState.dialogState = -1;
  }
  
  /**
   *  Sets up the scroll feature
   */
  
  static void setupScroll() {
    // The panel values are set twice; the second assignments (panelX 22, panelH 167, scrollX at
    // its target) win, so the panel appears in its final position at once.
    GameState.scrollActive = true;
    GameState.scrollPending = true;
    
    // panel
    GameState.panelX = 0;
    GameState.panelY = 190;
    GameState.panelH = 240;

    // end target
    GameState.targetX = 18 + GameState.infoWidth + 4;
    
    GameState.scrollX = 0;
    
    // panel
    GameState.panelX = 22;
    GameState.panelH = 167;
    
    GameState.scrollX = GameState.targetX;
    GameState.barY = 190 + GameState.textHeight(GameState.infoIndex) - (GameState.barHeight / 2);
    
    // determine the steps to take
    int maxRange = (GameState.maxValues[1] - GameState.minValues[1]) >> 16;
    maxRange = maxRange >> 1;
    GameState.stepCount = maxRange / 100;
    if ((maxRange % 100) > 50) {
      GameState.stepCount++;
    }
    
    // step spacing per 100 units
    GameState.stepSize = (GameState.totalBonus * 100) / maxRange;
    // At most 3 steps are drawn, so the loop in paintScroll draws up to four marks.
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
    GameState.panelX += 5;
    GameState.panelH -= 5;
    GameState.scrollX += 10;
    if (GameState.panelX > 22) {
      GameState.panelX = 22;
    }
    if (GameState.panelH < 167) {
      GameState.panelH = 167;
    }
    if (GameState.scrollX > GameState.targetX) {
      GameState.scrollX = GameState.targetX;
    }
    // A key press or a pending reset leaves the scroll screen: the level is set up again, state 5
    // is entered and the saved values are restored.
    if (GameState.keyPressed || GameState.pendingReset) {
      GameState.pendingReset = false;
      
      GameState.setupLevel(0);
      
      // switch the game state
      GameState.setState(5);
      GameState.showingInfo = false;
      
      // drop the cached icon sprites
      GameState.slotIcons = null;
      GameState.slotIconsAlt = null;
      
      // restore the saved values
      GameState.savedA = GameState.initialA;
      GameState.savedB = GameState.initialB;
      GameState.savedC = GameState.initialC;
      GameState.dirtyFlag = 0;
    }
    // panelX, panelH and scrollX are clamped above, so none of these conditions is ever true and
    // no refresh happens here.
    if (GameState.panelX > 22 || GameState.panelH < 167 || GameState.scrollX > GameState.targetX) {
      GameState.refreshLayout(1);
    }
  }
  
  /**
   *  Draws the scroll effect. Re-takes a snapshot of the screen...
   */
  
  static void paintScroll(Graphics g) {
    // The whole panel is drawn into the back buffer only once, when the scroll is pending. Later
    // frames just copy the buffered screen image.
    if (GameState.scrollPending) {
      Graphics out = GameState.backBuffer;
      GameState.clearRect(out, 0, 0, 240, 320);
      
      // paint the border for the panel
      GameState.panels.drawFrame(out, 3, 0, 0, 0, 0, 0);
      
      // paint the panel
      out.drawImage(GameState.panelImage, GameState.panelX + 19, GameState.panelY, Graphics.VCENTER | Graphics.LEFT);

      // paint the marker sprite
      int x = (GameState.panelX + 19) + GameState.iconX + 2;
      int y = GameState.iconY + GameState.panelY - (GameState.barHeight >> 1) + 2;
      GameState.sprites[8].drawFrame(out, 17, x, y, 0, 0, 0);
      
      // draw any substeps
      for (int i = 0; i <= GameState.stepCount; i++) {
        x = GameState.scrollX + 19;
        y = GameState.barY - (GameState.stepSize * i);
        
        int step = x;
        int substep = y;
        int dashWidth = i;
        GameState.setBarColor(out, GameState.barColors[dashWidth]);
        out.fillRect(step, substep, 1, 1);
        out.fillRect(1 + step + 1, substep, 2, 1);
        out.fillRect(3 + step + 2, substep, 3, 1);
        out.fillRect(3 + step + 3, substep, 12, 1);
        out.fillRect(12 + step + 3 + 3, substep - 1, 3, 3);
        GameState.bodyText.setColor(0x00000000);
        // When marks are under 10 pixels apart, only the zero label is drawn, above its line, so
        // labels do not overlap.
        if (GameState.stepSize < 10 && dashWidth != GameState.stepCount) {
          if (dashWidth == 0) {
            int dwrapW = (step + 12) + 63 - 2;
            int dwrapH = substep - 7;
            GameState.bodyText.drawText(out, GameState.formatScore(dashWidth * 100), dwrapW, dwrapH, Graphics.TOP | Graphics.RIGHT);
          }
        }
        else {
          if (dashWidth == 0) {
            int dwrapW = (step + 12) + 63 - 2;
            int dwrapH = substep + 5;
            GameState.bodyText.drawText(out, GameState.formatScore(dashWidth * 100), dwrapW, dwrapH, Graphics.BOTTOM | Graphics.RIGHT);
          }
          else {
            int dwrapW = (step + 3 + 3 + 12) + 63;
            int dwrapH = substep + 5;
            GameState.bodyText.drawText(out, GameState.formatScore(dashWidth * 100), dwrapW, dwrapH, Graphics.BOTTOM | Graphics.RIGHT);
          }
        }
      }
      
      if (GameState.panelX >= 22) {
        int index;
        int width = 66;
        int left = 240;
        int top = 15;
        int offset = 0;
        index = GameState.lastIndex;
        int activeSlot = 0;
        if (GameState.modeFlag == 0) {
          activeSlot = GameState.slotTypes[index];
        }
        else {
          activeSlot = GameState.selectedSlot;
        }
        x = GameState.slotOf(index);
        
        GameState.drawBorder(out, offset, top, left, width);
        
        GameState.bodyText.setColor(0x00000000);
        // slotIcons must be non-null here. updateScroll clears it on exit, so painting after that
        // throws.
        GameState.bodyText.drawText(out, GameState.getText(25 + GameState.iconIndices[activeSlot]), 120 + GameState.slotIcons.frameWidth(1) / 2, 29, 
                  Graphics.TOP | Graphics.HCENTER);
        
        GameState.bodyText.setColor(3);
        String rowStr = GameState.getText(28 + x);
        if (GameState.showingInfo) {
          rowStr += "  " + GameState.formatScore(GameState.calcRatio(GameState.minValues, GameState.maxValues));
          rowStr += "  " + GameState.getText(153) + " " + GameState.describeSlot(activeSlot, x);
        }
        GameState.bodyText.drawText(out, rowStr, 120 + GameState.slotIcons.frameWidth(1) / 2 + 2, 54, 
            Graphics.TOP | Graphics.HCENTER);

      }
      
      // paint the icon for the selected slot
      GameState.slotIcons.drawFrame(out, 1 + GameState.iconIndices[GameState.selectedSlot], 3, 15, 0, 0, 0);

      GameState.scrollPending = false;      
    }

    // draw the screen onto the canvas
    g.drawImage(GameState.screenImage, 0, 0, 0);
    
    // blink the prompt text
    if ((GameState.getFrameTick() % 12) < 6) {
      GameState.bodyText.setColor(0x00000000);
      String str = GameState.getText(169);
      GameState.bodyText.wrapText(str, 230, 0);
      GameState.bodyText.drawText(g, str, TextRenderer.lineSpacing, 
          120, 315, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }
  
  /**
   *  Paint a panel field 
   */
  
  public static void fillPanel(Graphics g, int i, int j, int k, int l) {
    // Only j and l are used: the fill always spans the full 240-pixel width.
    GameState.fillRect(g, 0, j, 240, l);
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
      // blocks sit at the GameState offsets, and loading must read the same positions.
      GameState.saveData = new byte[GameState.saveSize];
      GameState.saveData[0] = 3;
      GameState.saveData[1] = (byte) (GameState.hintsOn ? 1 : 0);
      GameState.saveData[2] = (byte) GameState.level;
      // Only a value of exactly 1 is stored as 1; anything else is saved as 0.
      GameState.saveData[3] = (byte) (GameState.bestScores[0] == 1 ? 1 : 0);
      GameState.saveData[4] = (byte) (GameState.bestScores[1] == 1 ? 1 : 0);
      GameState.saveData[5] = (byte) (GameState.unlocked ? 1 : 0);
      GameState.saveData[6] = GameState.difficulty;
      GameState.saveData[7] = (byte) (GameState.tutorialDone ? 1 : 0);
      GameState.writeShort(GameState.saveData, 8, GameState.coins); // 16 bit
      GameState.writeInt(GameState.saveData, 10, GameState.scoreA); // 32 bit
      GameState.writeInt(GameState.saveData, 14, GameState.scoreB); // 32 bit
      for (int i = 0; i < 26; ++i) {
        GameState.saveData[i + 18] = GameState.cardKeys[i];
      }
      for (int i = 0; i < 48; ++i) {
        GameState.saveData[i + 44] = GameState.cardValues[i];
      }
      for (int i = 0; i < 4; ++i) {
        GameState.saveData[i + 92] = GameState.ballIds[i];
      }
      for (int i = 0; i < 4; ++i) {
        GameState.saveData[i + 96] = GameState.ballStates[i];
      }
      for (int i = 0; i < GameState.playerCount; i++) {
        for (int j = 0; j < 3; j++) {
          GameState.saveData[100 + i * 3 + j] = GameState.playerIds[i * 3 + j];
        }
      }
      GameState.saveData[GameState.lastModeOffset] = GameState.lastMode;
      GameState.writeInt(GameState.saveData, GameState.timerOffset, GameState.timer); 

      for (int i = 0; i < GameState.playerCount; i++) {
        GameState.writeInt(GameState.saveData, GameState.valuesOffset + i * 4, GameState.playerValues[i]);
      }

      for (int i = 0; i < GameState.playerCount; i++) {
        GameState.writeInt(GameState.saveData, GameState.keysOffset + i * 4, GameState.playerKeys[i]);
      }

      for (int i = 0; i < GameState.playerCount; i++) {
        GameState.writeInt(GameState.saveData, GameState.ratingsOffset + i * 4, GameState.playerRatings[i]);
      }

      for (int i = 0; i < GameState.playerCount; i++) {
        for (int j = 0; j < 3; j++) {
          GameState.writeInt(GameState.saveData, GameState.gridOffset + (4 * (i * 3 + j)), GameState.playerGrid[i][j]);
        }
      }

      for (int i = 0; i < 9; i++) {
        GameState.writeInt(GameState.saveData, GameState.slotsOffset + i * 4, GameState.slotTotals[i]);
      }

      GameState.saveData[GameState.flagsOffset] = (byte) (GameState.modeFlags[0] == 1 ? 1 : 0);
      GameState.saveData[GameState.flagsOffset + 1] = (byte) (GameState.modeFlags[1] == 1 ? 1 : 0);

      // Each board array is cut to bytes, so values outside -128..127 do not survive a save.
      for (int i = 0; i < 182; i++) {
        GameState.saveData[GameState.boardOffset + i] = (byte) GameState.boardData[0][i];
        GameState.saveData[GameState.boardOffset + i + 182] = (byte) GameState.boardData[1][i];
      }

      // History holds 18 bytes per player for each of two sets, so the record size depends on
      // playerCount.
      int hi = 18 * GameState.playerCount;
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < hi; j++) {
          GameState.saveData[GameState.historyOffset + i * hi + j] = (byte) GameState.historyData[i][j];
        }
      }

      GameState.saveData[GameState.finalFlagOffset] = (byte) (GameState.completedFlag ? 1 : 0);

      try {
        // Only one record is kept: the first one found is overwritten, or added if the store is
        // empty.
        rs = RecordStore.openRecordStore("PG09", true);
        re = rs.enumerateRecords(null, null, false);
        if (re.hasNextElement()) {
  	    rs.setRecord(re.nextRecordId(), GameState.saveData, 0, GameState.saveData.length);
        }
        else {
  	    rs.addRecord(GameState.saveData, 0, GameState.saveData.length);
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
          GameState.saveData = rs.getRecord(re.nextRecordId());
          // A record is used only if it has format tag 3 and exactly saveSize bytes; anything else
          // is ignored.
          if (GameState.saveData[0] == 3 && GameState.saveData.length == GameState.saveSize) {
            GameState.hintsOn = (GameState.saveData[1] == 1 ? true : false);
            GameState.level = GameState.saveData[2];
            GameState.bestScores[0] = GameState.saveData[3];
            GameState.bestScores[1] = GameState.saveData[4];
            GameState.unlocked = (GameState.saveData[5] == 1 ? true : false);
            GameState.difficulty = GameState.saveData[6];
            GameState.tutorialDone = (GameState.saveData[7] == 1 ? true : false);
            GameState.coins = GameState.readShort(GameState.saveData, 8);
            GameState.scoreA = GameState.readInt(GameState.saveData, 10);
            GameState.scoreB = GameState.readInt(GameState.saveData, 14);
            for (int i = 0; i < 26; i++) {
              GameState.cardKeys[i] = GameState.saveData[i + 18];
            }
            for (int i = 0; i < 48; i++) {
              GameState.cardValues[i] = GameState.saveData[i + 44];
            }
            for (int i = 0; i < 4; i++) {
              GameState.ballIds[i] = GameState.saveData[i + 92];
            }
            for (int i = 0; i < 4; i++) {
              GameState.ballStates[i] = GameState.saveData[i + 96];
            }
            for (int i = 0; i < GameState.playerCount; i++) {
              for (int j = 0; j < 3; j++) {
                GameState.playerIds[i * 3 + j] = GameState.saveData[100 + i * 3 + j];
              }
            }
            GameState.lastMode = GameState.saveData[GameState.lastModeOffset];
            GameState.timer = GameState.readInt(GameState.saveData, GameState.timerOffset);
            for (int i = 0; i < GameState.playerCount; i++) {
              GameState.playerValues[i] = GameState.readInt(GameState.saveData, GameState.valuesOffset + i * 4);
            }
            for (int i = 0; i < GameState.playerCount; i++) {
              GameState.playerKeys[i] = GameState.readInt(GameState.saveData, GameState.keysOffset + i * 4);
            }
            for (int i = 0; i < GameState.playerCount; i++) {
              GameState.playerRatings[i] = GameState.readInt(GameState.saveData, GameState.ratingsOffset + i * 4);
            }
            for (int i = 0; i < GameState.playerCount; i++) {
              for (int j = 0; j < 3; j++) {
                GameState.playerGrid[i][j] = GameState.readInt(GameState.saveData, GameState.gridOffset + (4 * (i * 3 + j)));
              }
            }
            for (int i = 0; i < 9; i++) {
              GameState.slotTotals[i] = GameState.readInt(GameState.saveData, GameState.slotsOffset + i * 4);
            }
            GameState.modeFlags[0] = GameState.saveData[GameState.flagsOffset];
            GameState.modeFlags[1] = GameState.saveData[GameState.flagsOffset + 1];
            for (int i = 0; i < 182; i++) {
              GameState.boardData[0][i] = GameState.saveData[GameState.boardOffset + i];
              GameState.boardData[1][i] = GameState.saveData[GameState.boardOffset + 182 + i];
            }
            int hi = 18 * GameState.playerCount;
            for (int i = 0; i < 2; i++) {
              for (int j = 0; j < hi; j++) {
                GameState.historyData[i][j] = GameState.saveData[GameState.historyOffset + i * hi + j];
              }
            }
            GameState.completedFlag = GameState.saveData[GameState.finalFlagOffset] == 1;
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
    GameState.saveData = null;
    System.gc();
  }  
}
