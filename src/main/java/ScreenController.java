/*
 * Runs several game screens and saves or loads progress, all through static fields of GameState.
 * Every paint method works the same way: when fullRedraw or bufferDirty is set, it redraws into
 * the off-screen bufferGraphics and clears both flags. It then copies bufferImage to the screen
 * and draws per-frame extras, such as page counters or a blinking hint, on top. Update methods
 * read key flags and change screens through GameScreens and GameState states. Stats methods adjust
 * counters and records as holes and shots finish, and persistGameData packs progress into one
 * versioned byte record in record store "PG09" or unpacks it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// 若干界面的按键处理、绘制及存档
public final class ScreenController
{
	///////////////////////////////////////
	/**翻页文本*/
	////////////////////////////////////////
	final static void scrollSelection() {
		// The else-if chain means only one key acts per call. Key 19 leaves the screen, and
		// redrawState -1 makes the screen underneath repaint.
		if (GameState.isKeyPressed(19)) {
			GameScreens.popState();
			GameState.playSound(9);
			GameState.redrawState = -1;
		} 
		else if (GameState.isKeyPressed(3)) {
			// Going back makes scrollPage negative, so the lowest valid value is 1 -
			// scrollPageCount and one more step wraps to 0. With 3 pages the values run 0, -1
			// (page 3), -2 (page 2), then -3 is out of range and becomes 0 (page 1).
			GameState.scrollPage--;
			GameState.bufferDirty = true;
			if (GameState.scrollPage < -GameState.scrollPageCount+1)
			{
				GameState.scrollPage = 0;
			}
		} 
		else if (GameState.isKeyPressed(4)) {
			// From 0, forward steps stay non-negative and wrap after the last page: with 3 pages,
			// 0, 1, 2, then 3 becomes 0. From a negative value a forward step moves toward 0,
			// which is still one page forward.
			GameState.scrollPage++;
			GameState.bufferDirty = true;
			if (GameState.scrollPage > GameState.scrollPageCount-1){
				GameState.scrollPage = 0;
			}
		} 
	}
	final static void paintScrollList(Graphics g)
	{
		// The text box is rebuilt only when flagged; otherwise the image left in bufferImage by an
		// earlier call is reused.
		if (GameState.fullRedraw || GameState.bufferDirty) 
		{
			Graphics screen = g;
			Graphics buffer = GameState.bufferGraphics;
			// Both list sprites are created on the first repaint, from entries 0 and 1 of
			// spriteData, and stay in GameState so later repaints skip the load.
			if (GameState.listSprite == null) 
			{
				GameState.listSprite = new SpriteController();
				GameState.listSprite.load(GameState.spriteData, 0);
			}
			if (GameState.listSpriteAlt == null) 
			{
				GameState.listSpriteAlt = new SpriteController();
				GameState.listSpriteAlt.load(GameState.spriteData, 1);
			}
			GameState.smallFont.setStyle(0);
			GameState.smallFont.drawString(buffer,  GameState.screenTitle, 88, 13, 3);
			GameState.drawBox(buffer, 2, 49, 172, 142);
			// The clip is the inside of the box drawn just above, one pixel in on each side, so
			// text that runs long is cut at its edge.
			buffer.setClip(3, 50, 170, 140);
			GameState.textFont.setStyle(0);
			// 负页号表示从末页倒数
			if(GameState.scrollPage<0)
			{
				// Example: with linesPerPage 10, scrollPageCount 3 and scrollPage -1, the first
				// line is 10 * (3 - 1) = 20, the same as page index 2.
				GameState.scrollFirstLine = GameState.linesPerPage*(GameState.scrollPageCount+GameState.scrollPage);
			}
			else
			{
				GameState.scrollFirstLine = GameState.scrollPage*GameState.linesPerPage;
			}
			GameState.textFont.drawText(buffer,  GameState.scrollText, GameState.scrollLineBreaks, 88, 54, GameState.scrollFirstLine, GameState.linesPerPage, 17);
			// The full 176 x 220 clip must be back before the arrow frames at y 35 are drawn,
			// because they lie outside the text box clip.
			buffer.setClip(0, 0, 176, 220);
			GameState.sprites[8].drawFrame(buffer, 22, 70, 35, 0, 0, 0);
			GameState.sprites[8].drawFrame(buffer, 23, 106, 35, 0, 0, 0);
			GameState.redrawState = -1;
			g = screen;
			GameState.fullRedraw = false;
			GameState.bufferDirty = false;
		}
		// This copy runs on every call, flagged or not, so the screen always gets the last
		// buffered picture.
		g.drawImage(GameState.bufferImage, 0, 0, 0);
		// The counter goes onto g, not into the buffer, and shows the page one-based: scrollPage
		// -1 with 3 pages shows "3/3", and scrollPage 0 shows "1/3".
		GameState.textFont.drawString(g, "" + (GameState.scrollPage<0 ? GameState.scrollPageCount+GameState.scrollPage+1 : GameState.scrollPage+1) + "/" + GameState.scrollPageCount, 88, 35, 3);
	}

	///////////////////////////////////////
	/**记分卡*/
	////////////////////////////////////////
	final static void updateTurn()
	{
		// Confirm after the dialog has finished: the dialog closes unless an award message is
		// still queued, in which case it stays open for the award chain further down.
		if ( GameState.isDialogFinished() && GameState.confirmPressed)
		{
			if ( !(GameState.recordAwardPending || GameState.courseAwardPending || GameState.scoreAwardPending || GameState.bonusAwardPending))
			{
				GameState.closeDialog();
			}
			GameState.playSound(7);
			// resultMessageState 1 shows a closing message: text 238 when isCourseCleared holds
			// for every course index below courseCount, text 237 otherwise. Moving to state 2
			// stops it from showing twice.
			if (GameState.resultMessageState == 1)
			{
				boolean allCleared = true;
				for (int course = 0; course < GameState.courseCount; course++)
				{
					if (!(GameState.isCourseCleared(course))) {
						allCleared = false;
					}
				}
				String message;
				if (allCleared)
				{
					message =  GameState.getText(238);
				}
				else
				{
					message =  GameState.getText(237);
				}
				GameState.showMessage(message,  GameState.getText(173), 0, 110, 3, false, 2147483647);
				GameState.resultMessageState = 2;
			}
			else
			{
				// The condition reduces to nextCourse < 0 with no match result pending, so the
				// return to the menu runs as soon as the dialog is confirmed.
				if ((GameState.nextCourse < 0) && ((GameState.nextCourse >= 0) || (!(GameState.matchResultPending))))
				{
					GameScreens.loadAssets();
					GameState.smallFont.setMode(1);
					GameMenuScreen.changeScreen( true);
					// In gameMode 0 nothing here returns, so control falls through to the checks
					// below. Other modes go back to screen 52 (gameMode 2) or 55. The exception is
					// progressState 3 with finaleUnlocked, which starts a transition to state 16
					// and sets progressState 4.
					if (GameState.gameMode != 0)
					{
						if (GameState.progressState != 3)
						{
							GameState.currentCourse = GameState.lastCourse;
							GameScreens.openScreen(GameState.gameMode == 2 ?  52 : 55,  false);
							if (GameState.resultMessageState == 2) {
								GameState.resultMessageState = 0;
							}
							return;
						}
						if (GameState.finaleUnlocked)
						{
							GameState.startTransition( 176, -1);
							GameState.setState(16);
							GameState.progressState = 4;
							return;
						}
						GameState.currentCourse = GameState.lastCourse;
						GameScreens.openScreen(GameState.gameMode == 2 ?  52 : 55,  false);
						return;
					}
				}
			}
		}
		// Past this point a confirm press is needed, or currentState must be 4.
		if ( ( ( !(GameState.confirmPressed)) && (GameState.currentState != 4))) {
			return;
		}
		GameState.playSound(7);
		// Award messages are shown one per confirm, always in the order course, record, score,
		// bonus. Each clears its own flag, so four pending awards take four presses before the
		// branches below run.
		if (GameState.recordAwardPending || GameState.courseAwardPending || GameState.scoreAwardPending || GameState.bonusAwardPending)
		{
			if (GameState.courseAwardPending)
			{
				GameState.showMessage(GameState.getText(337), GameState.getText(173), 0, 110, 3, false, 2147483647);
				GameState.courseAwardPending = false;
			}
			else if (GameState.recordAwardPending)
			{
				GameState.showMessage(GameState.getText(338), GameState.getText(173), 0, 110, 3, false, 2147483647);
				GameState.recordAwardPending = false;
			}
			else if (GameState.scoreAwardPending)
			{
				GameState.showMessage(GameState.getText(339), GameState.getText(173), 0, 110, 3, false, 2147483647);
				GameState.scoreAwardPending = false;
			}
			else if (GameState.bonusAwardPending)
			{
				GameState.showMessage(GameState.getText(340), GameState.getText(173), 0, 110, 3, false, 2147483647);
				GameState.bonusAwardPending = false;
			}
			GameState.redrawState = -1;
		}
		else
		{
			// A next course exists. gameMode 0 starts it directly: it copies nextCourse and
			// nextSection, resets the timer and enters state 3. Other modes open a screen with
			// focus 1 and menuMode 3; in gameMode 2 the screen is 68 or 63, chosen by showIntro.
			if (GameState.nextCourse >= 0) {
				if (GameState.gameMode == 2) {
					GameScreens.openScreen(
						GameState.showIntro ?  68 :  63,
						false);
					GameState.menuFocus = 1;
					GameState.menuMode = 3;
				} else if (GameState.gameMode == 0) {
					GameState.currentCourse = GameState.nextCourse;
					GameState.courseSection = GameState.nextSection;
					GameState.stateTimer = 0;
					GameState.setState( 3);
				} else {
					GameScreens.openScreen(
						 63, false);
					GameState.menuFocus = 1;
					GameState.menuMode = 3;
				}
			} else if (
			(GameState.gameMode == 2) && (GameState.matchResultPending)) {
				// A pending match result is shown once and then cleared. On a win, a successful
				// tryUnlock of selectedCourse sets progressState 3, which sends the next confirm
				// through the finale check in the last branch.
				GameState.resultMessageState = 0;
				if (GameState.isMatchWon()) {
					GameState.showMessage(GameState.getText(208), GameState.getText(206), 0, 110, 3, false, 2147483647);
					GameState.matchResultPending = false;
					if (GameState.tryUnlock(GameState.selectedCourse)) {
						GameState.progressState = 3;
					}
				} else {
					GameState.showMessage(GameState.getText(207), GameState.getText(205), 0, 110, 3, false, 2147483647);
					GameState.matchResultPending = false;
				}
				GameState.redrawState = -1;
			} else {
				// Nothing is left to show, so assets are reloaded and play returns to the menu, as
				// in the first block.
				GameScreens.loadAssets();
				GameState.smallFont.setMode(1);
				GameMenuScreen.changeScreen( true);
				if (GameState.gameMode != 0)
				{
					if (GameState.progressState == 3)
					{
						if (GameState.finaleUnlocked)
						{
							GameState.startTransition( 176, -1);
							GameState.setState( 16);
							GameState.progressState = 4;
						} else {
							GameState.currentCourse = GameState.lastCourse;
							GameScreens.openScreen(GameState.gameMode == 2 ? 52 : 55, false);
						}
					} else {
						GameState.currentCourse = GameState.lastCourse;
						GameScreens.openScreen(GameState.gameMode == 2 ? 52 : 55, false);
					}
				}
			}
		}
	}
	
	/**
	 * Chooses one scorecard layout in priority order: gameMode 0 always gets the stroke card, then
	 * layout type 2 gets the skills page, then gameMode 2 gets the match card, and anything else
	 * gets the stats page. Only the off-screen buffer is drawn here.
	 */
	final static void paintBattleScreen(Graphics g)
	{
		if (
		 (GameState.fullRedraw) || (GameState.bufferDirty)) {
			Graphics buffer = GameState.bufferGraphics;
			int layout = GameState.getScorecardType(GameState.currentState);
			if (GameState.gameMode == 0) {
				GameState.paintStrokeScorecard(buffer);
			} else if (layout == 2) {
				paintSkillsPage(buffer);
			} else if (GameState.gameMode == 2) {
				GameState.paintMatchScorecard(buffer);
			} else {
				paintStatsPage(buffer);
			}
			GameState.fullRedraw = false;
			GameState.bufferDirty = false;
		}
	}
	
	/**
	 * Lays out 18 holes for player 0 in three rows: slots 0–5 at x 85 + 13 * slot, slots 6–15 at x
	 * 32 + 13 * (slot - 6), and slots 16–17 at x 32 + 13 * (slot - 16). In each row the scores sit
	 * 16 pixels below the hole numbers.
	 */
	private final static void paintStatsPage(Graphics g)
	{
		GameState.titleFont.setStyle(0);
		GameState.titleFont.drawString(g, GameState.getText(353), 88, 11, 3);
		GameState.backdropSprite.draw(g, 8, 3, -20, 0);
		GameState.smallFont.setStyle(0);
		GameState.smallFont.drawString(g,  GameState.getText(17), 38, 44, 3);
		GameState.smallFont.drawString(g,  GameState.getPlayerName(0), 39, 60, 3);
		int hole;
		for (hole = 0; hole < 6; hole++) {
			GameState.smallFont.drawString(g, "" + (hole + 1), 85 + hole * 13, 44, 3);
		}
		for (hole = 0; hole < 10; hole++) {
			GameState.smallFont.drawString(g, "" + (6 + hole + 1), 32 + hole * 13, 91, 3);
		}
		for (hole = 0; hole < 2; hole++) {
			GameState.smallFont.drawString(g, "" + (16 + hole + 1), 32 + hole * 13, 138, 3);
		}
		// Only holes up to currentHole have scores, and getHoleSlot gives each one its column. For
		// example, slot 8 puts the score in the middle row at x 32 + 2 * 13 = 58, y 107. A hole
		// score under 0 uses style 2, over 0 style 3, and exactly 0 style 0.
		for (hole = 0; hole <= GameState.currentHole; hole++) {
			int slot = GameState.getHoleSlot(hole);
			if (GameState.holeScores[0][hole] < 0) {
				GameState.smallFont.setStyle(2);
			} else if (GameState.holeScores[0][hole] > 0) {
				GameState.smallFont.setStyle(3);
			} else {
				GameState.smallFont.setStyle(0);
			}
			if (slot < 6) {
				GameState.smallFont.drawString(g,  GameState.formatScore(GameState.holeScores[0][hole]), 85 + slot * 13, 60, 3);
			} else if (slot < 16) {
				GameState.smallFont.drawString(g,  GameState.formatScore(GameState.holeScores[0][hole]), 32 + (slot - 6) * 13, 107, 3);
			} else {
				GameState.smallFont.drawString(g,  GameState.formatScore(GameState.holeScores[0][hole]), 32 + (slot - 16) * 13, 154, 3);
			}
		}
		GameState.smallFont.setStyle(0);
		GameState.smallFont.drawString(g,  GameState.getText(89), 117, 138, 3);
		// The score difference uses the opposite styles to the per-hole scores: negative gets 3
		// and positive gets 2. Zero keeps the style 0 set just above.
		if (GameState.totalDiffs[0] < 0) {
			GameState.smallFont.setStyle(3);
		} else if (GameState.totalDiffs[0] > 0) {
			GameState.smallFont.setStyle(2);
		}
		GameState.smallFont.drawString(g,  GameState.formatScoreDiff(GameState.totalDiffs[0]), 117, 154, 3);
		GameState.smallFont.setStyle(0);
		GameState.smallFont.drawString(g,  GameState.getText(90), 73, 138, 3);
		if (GameState.totals[0] < 0) {
			GameState.smallFont.setStyle(2);
		} else if (GameState.totals[0] > 0) {
			GameState.smallFont.setStyle(3);
		}
		GameState.smallFont.drawString(g,  GameState.formatPlayerTotal(0), 73, 154, 3);
	}
	
	/**
	 * Shows two players over nine holes, five in the upper row and four in the lower. The hole
	 * labels read 1–9 when courseSection is 3 and 10–18 otherwise, and player 1's name comes from
	 * text 423.
	 */
	private final static void paintSkillsPage(Graphics g)
	{
		GameState.titleFont.setStyle(0);
		GameState.titleFont.drawString(g, GameState.getText(353), 88, 11, 3);
		GameState.backdropSprite.draw(g, 9, 0, -3, 0);
		// getHoleColumnCount must not return 0. With a count of 5 the width is 17, so hole 2 in
		// the upper row sits at 80 + 25 * 2 + 8 = 138.
		int columnWidth = 85 / GameState.getHoleColumnCount();
		int rowY = 55;
		GameState.textFont.setStyle(0);
		GameState.textFont.drawString(g, GameState.getText(87), 42, rowY, 17);
		GameState.smallFont.setStyle(0);
		int hole;
		for (hole = 0; hole < 5; hole++) {
			GameState.smallFont.drawString(g, "" + (hole + 1 + (GameState.courseSection == 3 ? 0 : 9)), 86 + hole * 16, 62, 3);
		}
		for (hole = 0; hole < 4; hole++) {
			GameState.smallFont.drawString(g, "" + (5 + hole + 1 + (GameState.courseSection == 3 ? 0 : 9)), 29 + hole * 16, 125, 3);
		}
		GameState.smallFont.drawString(g,  GameState.getText(90), 101, 125, 3);
		GameState.smallFont.drawString(g,  GameState.getText(89), 137, 125, 3);
		rowY += 23;
		GameState.textFont.setStyle(0);
		for (int player = 0; player < 2; player++) {
			GameState.smallFont.setStyle(0);
			GameState.smallFont.drawString(g, player == 0 ?  GameState.getPlayerName(player) :  GameState.getText(423), 41, rowY, 17);
			for (hole = 0; hole <= GameState.currentHole; hole++) {
				if (GameState.holeScores[player][hole] < 0) {
					GameState.smallFont.setStyle(2);
				} else if (GameState.holeScores[player][hole] > 0) {
					GameState.smallFont.setStyle(3);
				} else {
					GameState.smallFont.setStyle(0);
				}
				if (hole < 5) {
					GameState.smallFont.drawString(g,  GameState.formatScore(GameState.holeScores[player][hole]), 80 + (columnWidth + 8) * hole + columnWidth / 2, rowY, 17);
				} else {
					GameState.smallFont.drawString(g,  GameState.formatScore(GameState.holeScores[player][hole]), 24 + (columnWidth + 8) * (hole - 5) + columnWidth / 2, rowY + 66, 17);
				}
			}
			GameState.smallFont.setStyle(0);
			GameState.smallFont.drawString(g,  GameState.formatScore(GameState.totals[player]), 101, rowY + 66, 17);
			if (GameState.totalDiffs[player] < 0) {
				GameState.smallFont.setStyle(3);
			} else if (GameState.totalDiffs[player] > 0) {
				GameState.smallFont.setStyle(2);
			}
			GameState.smallFont.drawString(g,  GameState.formatScoreDiff(GameState.totalDiffs[player]), 137, rowY + 66, 17);
			// Each player row sits 17 pixels below the last. Scores for holes 5 and up, and both
			// totals, go 66 pixels lower in the bottom block.
			rowY += 17;
		}
		// Leaves this colour set on the buffer for whatever draws next.
		g.setColor(13421772);
	}
	
	////////////////////////////////////////
	/**分页说明*/
	////////////////////////////////////////
	// 保存当前设置，离开说明页时恢复
	final static void backupSettings(){
        // savedSettings slots 0–7 hold aimMode, difficulty, holeNumber, courseId, currentPower,
        // targetPower, ballStyle and powerScale, and restoreSettings reads the same slots back.
        // After the save, the help screen gets its own demo values and opens at page 0 on screen
        // 60.
        GameState.savedSettings[0] =  GameState.aimMode;
        GameState.savedSettings[1] =  GameState.difficulty;
        GameState.savedSettings[2] =  GameState.holeNumber;
        GameState.savedSettings[3] =  GameState.courseId;
        GameState.savedSettings[4] =  GameState.currentPower;
        GameState.savedSettings[5] =  GameState.targetPower;
        GameState.savedSettings[6] =  GameState.ballStyle;
        GameState.savedSettings[7] =  GameState.powerScale;
        GameState.aimMode = 2;
        GameState.currentPower = 0;
        GameState.difficulty = 1;
        GameState.ballStyle = 1;
        GameState.powerScale = 6553600;
        GameState.helpPage = 0;
        GameScreens.openScreen( 60, false);
    }
	private final static void restoreSettings(){
        GameState.aimMode = GameState.savedSettings[0];
        // The hole and course go back through ShotLogic.setHole and GameState.setCourse rather
        // than plain assignment; the other values are copied straight from their slots.
        ShotLogic.setHole( GameState.savedSettings[2]);
        GameState.difficulty = GameState.savedSettings[1];
        GameState.setCourse(GameState.savedSettings[3]);
        GameState.currentPower = GameState.savedSettings[4];
        GameState.targetPower = GameState.savedSettings[5];
        GameState.ballStyle = GameState.savedSettings[6];
        GameState.powerScale = GameState.savedSettings[7];
        // The help screen is popped only after every setting is back.
        GameScreens.popState();
        GameState.redrawState = -1;
    }
	final static void updateOptionSelection(){
        // Key 19 restores the backed-up settings and leaves. Left and right move through 23 pages,
        // 0–22, with wrap-around, so left on page 0 goes to 22 and right on 22 goes to 0. Pressing
        // both in one frame cancels the page change but still resets the demo values below.
        if (GameState.isKeyPressed(19)) {
            restoreSettings();
             GameState.playSound( 9);
        } else {
            if ( GameState.leftPressed || GameState.rightPressed) {
                if ( GameState.leftPressed) {
                	GameState.helpPage--;
                    if (GameState.helpPage < 0)
                    	GameState.helpPage = 22;
                }
                if ( GameState.rightPressed) {
                	GameState.helpPage++;
                    if (GameState.helpPage >= 23)
                    	GameState.helpPage = 0;
                }
                GameState.redrawState = -1;
                // Page 3 shows aimMode 6 with targetPower at full scale, and page 0 starts from
                // zero power. Every other page uses half the scale: with the value backupSettings
                // set, that is 6553600 >> 1 = 3276800.
                if (GameState.helpPage == 3) {
                    GameState.aimMode = 6;
                    GameState.currentPower = 0;
                    GameState.targetPower =  GameState.powerScale;
                } else if (GameState.helpPage == 0) {
                    GameState.aimMode = 2;
                    GameState.currentPower = 0;
                } else {
                    GameState.aimMode = 2;
                    GameState.currentPower =  GameState.powerScale >> 1;
                }
                GameState.playSound(-1);
            }
        }
    }
	final static void paintStatsScreen(Graphics g)
	{
		// When redrawState is 0, even the copy to the screen is skipped.
		if (GameState.redrawState == 0) {
			return;
		}
		if ((GameState.fullRedraw) || (GameState.bufferDirty)) {
			Graphics screen = g;
			Graphics buffer = GameState.bufferGraphics;
			GameState.smallFont.setStyle(0);
			GameState.smallFont.drawString(buffer,  GameState.screenTitle, 88, 13, 3);
			GameState.sprites[8].drawFrame(buffer, 22, 58, 31, 0, 0, 0);
			GameState.sprites[8].drawFrame(buffer, 23, 118, 31, 0, 0, 0);
			GameState.drawBox(buffer, 1, 40, 174, 160);
			String text = "";
			int textX = 88;
			int textY = 120;
			int anchor = 3;
			if ((GameState.helpPage >= 14) && (GameState.helpPage < 18)) {
				// 这几页各由两段文字拼成
				int firstText = 74 + (GameState.helpPage - 14) * 2;
				for (int part = 0; (part < 2) && (
				(firstText + part) < 82); part++) {
					text = text + GameState.getText(firstText + part);
					if (((firstText + part) >= 82) || (part == 1)) {
						continue;
					}
					text = text + "\n\n";
				}
			} else if (GameState.helpPage >= 18) {
				// Pages 18–22 map to texts 329–333.
				text = GameState.getText(329 + (GameState.helpPage - 18));
			} else {
				// Pages 0–13 use texts 209–222 and take their position and anchor from
				// helpTextPositions. Pages 6 and above share row 6, so that table needs at least
				// seven rows.
				text = GameState.getText(209 + GameState.helpPage);
				int layoutIndex = GameState.helpPage > 6 ? 6 : GameState.helpPage;
				textX = GameState.helpTextPositions[layoutIndex][0];
				textY = GameState.helpTextPositions[layoutIndex][1];
				anchor = GameState.helpTextPositions[layoutIndex][2];
			}
			// The text is wrapped to 170 pixels, just inside the 174-wide box drawn above.
			short[] breaks = GameState.textFont.wrap(text, 170, 0);
			GameState.textFont.setStyle(0);
			GameState.textFont.drawText(buffer, text, breaks, textX, textY, 0, -1, anchor);
			// Only pages 0–5 add illustrations; the remaining pages show text alone.
			switch (GameState.helpPage) {
			case 0:
				ShotLogic.paintIcon(buffer, 24, 88, 164);
				GameState.players[0].avatar.sprite.draw(buffer, 0, 52, 164, 0);
				GameState.paintBall(buffer, 0, -22);
				GameState.sprites[8].drawFrame(buffer, 8, 176, 193, 0, 0, 0);
				break;

			case 1:
				ShotLogic.paintIcon(buffer, 24, 88, 144);
				GameState.players[0].avatar.sprite.draw(buffer, 0, 52, 144, 0);
				GameState.sprites[8].drawFrame(buffer, 31, 31, 110, 0, 0, 0);
				GameState.sprites[8].drawFrame(buffer, 32, 145, 110, 0, 0, 0);
				break;

			case 2:
				ShotLogic.paintIcon(buffer, 24, 124, 164);
				GameState.players[0].avatar.sprite.draw(buffer, 0, 88, 164, 0);
				GameState.paintBall(buffer, 10, -22);
				GameState.sprites[8].drawFrame(buffer, 34, 56, 150, 0, 0, 0);
				break;

			case 3:
				ShotLogic.paintIcon(buffer, 24, 124, 165);
				GameState.players[0].avatar.sprite.draw(buffer, 0, 88, 165, 0);
				GameState.paintBall(buffer, 0, -22);
				break;

			case 4:
				ShotLogic.paintIcon(buffer, 24, 128, 164);
				GameState.players[0].avatar.sprite.draw(buffer, 0, 92, 164, 0);
				// The ball is drawn in style 2 for this page only, then set back to 1, the value
				// backupSettings assigned for the help screen.
				GameState.ballStyle = 2;
				GameState.paintBall(buffer, 0, -22);
				GameState.ballStyle = 1;
				GameState.sprites[8].drawFrame(buffer, 34, 73, 153, 0, 0, 0);
				break;

			case 5:
				ShotLogic.paintIcon(buffer, 6, 88, 83);
				GameState.sprites[8].drawFrame(buffer, 31, 74, 83, 0, 0, 0);
				GameState.sprites[8].drawFrame(buffer, 32, 102, 83, 0, 0, 0);
				GameState.sprites[8].drawFrame(buffer, 33, 88, 69, 0, 0, 0);
				GameState.sprites[8].drawFrame(buffer, 34, 88, 97, 0, 0, 0);
				break;
			}
			buffer.setClip(0, 0, 176, 220);
			GameState.redrawState = -1;
			g = screen;
			GameState.fullRedraw = false;
			GameState.bufferDirty = false;
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
		GameState.textFont.setStyle(0);
		// The counter goes onto g after the copy, as the one-based page number over 23.
		GameState.textFont.drawString(g, "" + (GameState.helpPage + 1) + "/" + 23, 88, 31, 3);
	}

	///////////////////////////////////////
	/**统计*/
	////////////////////////////////////////
	private final static void addToTotal(int points)
	{
		// Keeps totalPoints from going below 0 and copies it into stats[6], the slot the records
		// screen shows as points. For example, 50 plus -80 stores 0.
		GameState.totalPoints += points;
		if (GameState.totalPoints < 0) {
			GameState.totalPoints = 0;
		}
		GameState.stats[6] = GameState.totalPoints;
	}
	final static void resetGameData()
	{
		// Every best score starts at the largest int, so any real score compares lower.
		for (int i = 0; i < GameState.bestScores.length; i++) {
			for (int j = 0; j < GameState.bestScores[i].length; j++) {
				GameState.bestScores[i][j] = 2147483647;
			}
		}
		// The last element of stats is left unchanged.
		for (int i = 0; i < GameState.stats.length - 1; i++) {
			GameState.stats[i] = 0;
		}
		// unlocks 0 and 1 keep their values.
		for (int i = 2; i < GameState.unlocks.length; i++) {
			GameState.unlocks[i] = 0;
		}
		for (int i = 0; i < GameState.achievements.length; i++) {
			GameState.achievements[i] = 0;
		}
		GameState.showIntro = true;
		GameState.tipsEnabled = true;
		// Both replay slots are marked empty and their data zeroed.
		for (int i = 0; i < 2; i++) {
			GameState.replayValid[i] = 0;
			for (int j = 0; j < GameState.replayData[i].length; j++) {
				GameState.replayData[i][j] = 0;
			}
		}
		GameState.totalPoints = 0;
		GameState.currentCourse = 0;
		GameState.progressLevel = 0;
		GameState.courseSection = 0;
	}
	final static void recordStats(boolean flag)
	{
		// Nothing is recorded in gameMode 1 when noStatsFlags[0] is 1, or in gameMode 2 when
		// noStatsFlags[1] is 1.
		if (((GameState.gameMode == 1) && (GameState.noStatsFlags[0] == 1))
		|| ((GameState.gameMode == 2) && (GameState.noStatsFlags[1] == 1))) {
			return;
		}
		byte score = 0;
		if (GameState.gameMode == 2) {
			// Only gameMode 2 adds roundPoints, and it goes through the clamp in addToTotal.
			addToTotal(GameState.roundPoints);
		}
		if (flag) {
			GameState.ballX = 0;
			GameState.ballY = 0;
			GameState.ballZ = 0;
		}
		// stats[7] counts every recorded hole.
		GameState.stats[7]++;
		// score is still 0 when used as the index, so this reads player 0's score for currentHole.
		// Scores -1, -2 and -3 add to stats 0, 1 and 2, and 0 adds to stats 8; any other value is
		// counted only in stats[7].
		if ((score = GameState.holeScores[score][GameState.currentHole]) == -1) {
			GameState.stats[0]++;
		} else if (score == -2) {
			GameState.stats[1]++;
		} else if (score == -3) {
			GameState.stats[2]++;
		} else if (score == 0) {
			GameState.stats[8]++;
		}
	}
	final static void checkHighScore(){
        // A record needs a mode other than 0, a course that isRecordCourse accepts, a lieType
        // other than 1 or 2, and wind from -4 to 4 inclusive.
        if ( GameState.gameMode == 0) {
            return;
        }
        if ( !GameState.isRecordCourse( GameState.courseId)) {
            return;
        }
        if ( !(GameState.lieType != 2
                && GameState.lieType != 1
                && GameState.getWind() >= -4 && GameState.getWind() <= 4)) {
            return;
        }
        int bonus = 0;
        String message = null;
        // Club 4 can only set the stats[4] record, and only from lieType 3; every other club
        // competes for stats[3]. The first record of each kind sets its achievement, 17 or 18, and
        // queues the record award that updateTurn shows later.
        if ( GameState.clubIndex == 4) {
            if ( GameState.lieType == 3 && GameState.shotDistance > GameState.stats[4]) {
                GameState.stats[4] = GameState.shotDistance;
                bonus = 3000;
                if ( GameState.achievements[17] == 0) {
                    GameState.achievements[17] = 1;
                     GameState.recordAwardPending = true;
                }
                message =  GameState.getText(137) + " " +  GameState.getSymbol(0) +  GameState.formatDistance(GameState.shotDistance) +  GameState.getSymbol(0);
            }
        } else if ( GameState.shotDistance > GameState.stats[3]) {
            GameState.stats[3] = GameState.shotDistance;
            bonus = 2000;
            if ( GameState.achievements[18] == 0) {
                 GameState.achievements[18] = 1;
                 GameState.recordAwardPending = true;
            }
            message =  GameState.getText(136) + " " +  GameState.getSymbol(0) +  GameState.formatDistance(GameState.shotDistance) +  GameState.getSymbol(0);
        }
        // bonus only signals that a record was set. The shot pauses, showMessage and scheduleState
        // both get 60, and progress is saved at once so the record is kept.
        if (bonus > 0) {
             GameState.pauseShot();
             GameState.showMessage(message,  GameState.getText(135), -1, 110, 5, true, 60);
             GameState.scheduleState(60,  GameState.stateTimer);
            persistGameData(true);
        }
    }
	static void openInfoScreen()
	{
		GameScreens.openScreen(62, false);
	}
	static void handleBackKey()
	{
		// The same back-key handling as scrollSelection, for screens with no other keys.
		if (GameState.isKeyPressed(19)) {
			GameScreens.popState();
			GameState.playSound(9);
			GameState.redrawState = -1;
		}
	}
	final static void paintRecordsScreen(Graphics g)
	{
		// Uses the same skip rule and buffer pattern as paintStatsScreen, with the rows drawn by
		// paintStatsRows.
		if (GameState.redrawState == 0) {
			return;
		}
		if ((GameState.fullRedraw) || (GameState.bufferDirty)) {
			Graphics screen = g;
			Graphics buffer = GameState.bufferGraphics;
			GameState.smallFont.setStyle(0);
			GameState.smallFont.drawString(buffer,  GameState.screenTitle, 88, 13, 3);
			paintStatsRows(buffer);
			buffer.setClip(0, 0, 176, 220);
			GameState.redrawState = -1;
			g = screen;
			GameState.fullRedraw = false;
			GameState.bufferDirty = false;
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
	}
	private final static void paintStatsRows(Graphics g)
	{
		// Six rows start at y 68 and step 20 pixels, with a one-pixel rule 10 pixels under every
		// row but the last. Labels sit at x 14 and values at x 160. The rows show stats 0, 1 and 2
		// as counts, stats 3 and 4 as distances, and stats 6 as points.
		GameState.drawBox(g, 5, 58, 166, 123);
		g.setColor(0);
		GameState.textFont.setStyle(0);
		int y = 68;
		int labelX = 14;
		GameState.textFont.drawString(g, GameState.getText(226), 14, y, 6);
		GameState.textFont.drawString(g, "" + GameState.stats[0], 160, y, 10);
		y += 10;
		g.fillRect(5, y, 166, 1);
		y += 10;
		GameState.textFont.drawString(g, GameState.getText(227), labelX, y, 6);
		GameState.textFont.drawString(g, "" + GameState.stats[1], 160, y, 10);
		y += 10;
		g.fillRect(5, y, 166, 1);
		y += 10;
		GameState.textFont.drawString(g, GameState.getText(228), labelX, y, 6);
		GameState.textFont.drawString(g, "" + GameState.stats[2], 160, y, 10);
		y += 10;
		g.fillRect(5, y, 166, 1);
		y += 10;
		GameState.textFont.drawString(g, GameState.getText(229), labelX, y, 6);
		GameState.textFont.drawString(g,  GameState.formatDistance(GameState.stats[3]), 160, y, 10);
		y += 10;
		g.fillRect(5, y, 166, 1);
		y += 10;
		GameState.textFont.drawString(g, GameState.getText(230), labelX, y, 6);
		GameState.textFont.drawString(g,  GameState.formatDistance(GameState.stats[4]), 160, y, 10);
		y += 10;
		g.fillRect(5, y, 166, 1);
		y += 10;
		GameState.textFont.setStyle(0);
		GameState.textFont.drawString(g, GameState.getText(232), labelX, y, 6);
		GameState.textFont.drawString(g,  GameState.formatPoints(GameState.stats[6]), 160, y, 10);
	}

	///////////////////////////////////////
	static void initScoreAnimation()
	{
		// Setting both flags makes the first paint rebuild the buffer. cardX, cardRight and scaleX
		// are each set twice; the values that stand are 16, 127 and scaleEndX, the same limits
		// updateScoreAnimation clamps to.
		GameState.fullRedraw = true;
		GameState.bufferDirty = true;
		GameState.cardX = 0;
		GameState.cardY = 150;
		GameState.cardRight = 176;
		GameState.scaleEndX = 16 + GameState.holeImageWidth;
		GameState.scaleX = 0;
		GameState.cardX = 16;
		GameState.cardRight = 127;
		GameState.scaleX = GameState.scaleEndX;
		GameState.scaleBaseY = 150 + GameState.toPixels(GameState.mapOffset) - GameState.holeImageHeight / 2;
		// Subtraction binds tighter than the shift, so this is (pin y - ball y) >> 16 as an
		// integer, then halved. Marks round up when the remainder is over 50: 350 gives 3 marks
		// and 351 gives 4. The half distance must not be 0 for scaleStep. For example, a half
		// distance of 350 with mapHeight 140 gives 100 * 140 / 350 = 40 pixels per mark.
		int halfDistance = (GameState.pinPosition[1] - GameState.ballPosition[1] >> 16) >> 1;
		GameState.scaleMarks = halfDistance / 100;
		if (halfDistance % 100 > 50) {
			GameState.scaleMarks++;
		}
		GameState.scaleStep = 100 * GameState.mapHeight / halfDistance;
		// There are at most 7 marks, so paintScoreBar reads scaleColors at indices 0 to 7 at most.
		if (GameState.scaleMarks > 7) {
			GameState.scaleMarks = 7;
		}
		GameState.requestRepaint(1);
	}
	final static void updateScoreAnimation()
	{
		// Each call moves cardX right by 5, cardRight left by 5 and scaleX on by 10, then clamps
		// them at 16, 127 and scaleEndX.
		GameState.cardX += 5;
		GameState.cardRight -= 5;
		GameState.scaleX += 10;
		if (GameState.cardX > 16) {
			GameState.cardX = 16;
		}
		if (GameState.cardRight < 127) {
			GameState.cardRight = 127;
		}
		if (GameState.scaleX > GameState.scaleEndX) {
			GameState.scaleX = GameState.scaleEndX;
		}
		// Fire ends the preview: view mode 0 and state 5, the section sprites are released, and
		// the current ball position becomes the start position.
		if (GameState.firePressed) {
			GameState.setViewMode(0);
			GameState.setState( 5);
			GameState.showDistance = false;
			GameState.sectionSprite = null;
			GameState.sectionSpriteAlt = null;
			GameState.startX = GameState.ballX;
			GameState.startY = GameState.ballY;
			GameState.startZ = GameState.ballZ;
			GameScreens.setCurrentFocus( 0);
		}
		if ((GameState.cardX > 16) || (GameState.cardRight < 127) || (GameState.scaleX > GameState.scaleEndX)) {
			GameState.requestRepaint(1);
		}
	}
	final static void paintScoreAnimation(Graphics g)
	{
		// Only bufferDirty triggers a rebuild here, and the whole 176 x 220 area is cleared first.
		// sectionSprite must be loaded whenever a rebuild runs, because the section frame and the
		// player card both read it.
		if (GameState.bufferDirty) {
			Graphics screen = g;
			Graphics buffer = GameState.bufferGraphics;
			GameState.clearArea(buffer, 0, 0, 176, 220);
			GameState.backgroundSprite.drawFrame(buffer, 3, 0, 0, 0, 0, 0);
			buffer.drawImage(GameState.holeImage, GameState.cardX + 19, GameState.cardY + 0, 6);
			// The flag sits at the pin offset inside the hole image. It uses the image's x origin
			// cardX + 19 and cardY less half the image height, plus 2 pixels each way.
			int flagX = GameState.pinX + (GameState.cardX + 19) + 2;
			int flagY = GameState.pinY + (GameState.cardY + 0) - (GameState.holeImageHeight >> 1) + 2;
			GameState.sprites[8].drawFrame(buffer, 17, flagX, flagY, 0, 0, 0);
			// Mark n is drawn scaleStep * n pixels above scaleBaseY, for marks 0 to scaleMarks
			// inclusive.
			for (int mark = 0; mark <= GameState.scaleMarks; mark++) {
				paintScoreBar(buffer, mark, GameState.scaleX + 19, GameState.scaleBaseY - (GameState.scaleStep + 0) * mark + 0);
			}
			// The player card appears only once cardX has reached 16.
			if (GameState.cardX >= 16) {
				paintPlayerCard(buffer,  GameState.currentHole, 0, 5, 176, 54);
			}
			GameState.sectionSprite.drawFrame(buffer, 0 +  GameState.sectionFrames[GameState.courseSection], 3, 6, 0, 0, 0);
			g = screen;
			GameState.bufferDirty = false;
		}
		g.drawImage(GameState.bufferImage, 0, 0, 0);
		// 提示文字闪烁
		if (GameState.getFrameCount() % 12 < 6) {
			// The hint shows for 6 frames out of every 12. It is drawn straight onto g, so
			// blinking needs no buffer rebuild.
			GameState.smallFont.setStyle(0);
			String hint = GameState.getText(169);
			GameState.smallFont.wrap(hint, 166, 0);
			GameState.smallFont.drawText(g, hint, TextLayout.lineBreaks, 88, 215, 0, -1, 33);
		}
	}
	private final static void paintScoreBar(Graphics g, int mark, int x, int y)
	{
		// Each mark is a short broken line ending in a 3 x 3 square at x + 18, drawn in the colour
		// for its index. Its label is mark * 100 passed through formatDistance.
		GameState.setPaletteColor(g,  GameState.scaleColors[mark]);
		g.fillRect(x, y, 1, 1);
		g.fillRect(x + 1 + 1, y, 2, 1);
		g.fillRect(x + 3 + 2, y, 3, 1);
		g.fillRect(x + 3 + 3, y, 12, 1);
		g.fillRect(x + 3 + 3 + 12, y - 1, 3, 3);
		GameState.smallFont.setStyle(0);
		// When marks are under 10 pixels apart, only mark 0 (labelled above its line) and the last
		// mark keep labels. For example, scaleStep 8 with scaleMarks 3 labels marks 0 and 3 only.
		if ((GameState.scaleStep < 10) && (mark != GameState.scaleMarks)) {
			if (mark == 0) {
				GameState.smallFont.drawString(g, GameState.formatDistance(mark * 100), x + 12 + 48 - 2 + 0, y - 5, 24);
			}
			return;
		}
		if (mark == 0) {
			GameState.smallFont.drawString(g, GameState.formatDistance(mark * 100), x + 12 + 48 - 2 + 0, y + 5, 40);
		} else {
			GameState.smallFont.drawString(g, GameState.formatDistance(mark * 100), x + 3 + 3 + 12 + 48, y + 5, 40);
		}
	}
	private final static void paintPlayerCard(Graphics g, int hole, int x, int y, int width, int height)
	{
		// gameMode 0 takes each hole's section from holeSections; other modes use the current
		// courseSection for every hole.
		int section = GameState.gameMode == 0 ?  GameState.holeSections[hole] : GameState.courseSection;
		int slot = GameState.getHoleSlot(hole);
		GameState.drawBox(g, x, y, width, height);
		int centerX = x + width/2;
		int textY = y + 14;
		GameState.smallFont.setStyle(0);
		// Both lines are centred on the box middle shifted right by half a section frame width.
		// The title is text 25 + sectionFrames[section], and the hole line is text 28 + slot.
		GameState.smallFont.drawString(g, GameState.getText(25 +  GameState.sectionFrames[section]), centerX + GameState.sectionSprite.getFrameWidth(0) / 2 + 0, textY, 17);
		textY += 25;
		GameState.smallFont.setStyle(3);
		String text = GameState.getText(28 + slot);
		// With showDistance set, the hole line also gives the ball-to-pin distance and, after text
		// 153, the result of getHoleInfo for the section and slot.
		if (GameState.showDistance) {
			text = text + "  " + GameState.formatDistance(GameState.distance(GameState.ballPosition, GameState.pinPosition));
			text = text + "  " + GameState.getText(153) + " " + GameState.getHoleInfo(section, slot);
		}
		GameState.smallFont.drawString(g, text, centerX + GameState.sectionSprite.getFrameWidth(0) / 2 + 0, textY, 17);
	}
	public final static void paintPanel(Graphics g, int x, int y, int width, int height)
	{
		GameState.drawPanel(g, x, y, width, height);
	}

	///////////////////////////////////////
	/**存档*/
	////////////////////////////////////////
	public static void persistGameData(boolean save) {
		// Both paths open the store with create enabled and use only its first enumerated record.
		// The cleanup at the end closes whatever was opened, and every exception is swallowed, so
		// a failed save or load gives no signal.
		RecordStore store = null;
		RecordEnumeration records = null;
		if (save) {
			// A new buffer of saveSize bytes holds the whole save. The fixed part is: byte 0
			// version 3, 1 sound, 2 progressLevel, 3–4 the no-stats flags, 5 tips, 6 savedOption,
			// 7 showIntro, 8–9 sessionCount, 10–13 totalPoints, 14–17 bestTotal, 18–43
			// achievements, 44–91 holeProgress, 92–95 unlocks, 96–99 extraUnlocks, then three
			// medal bytes per course from byte 100.
			GameState.saveBuffer = new byte[GameState.saveSize];
			GameState.saveBuffer[0] = 3;
			GameState.saveBuffer[1] = (byte) (GameState.soundEnabled ? 1 : 0);
			// A byte cast keeps only the low 8 bits, so values stored this way must fit in -128 to
			// 127 to load back unchanged.
			GameState.saveBuffer[2] = (byte) (GameState.progressLevel);
			GameState.saveBuffer[3] = (byte) (GameState.noStatsFlags[0] == 1 ? 1 : 0);
			GameState.saveBuffer[4] = (byte) (GameState.noStatsFlags[1] == 1 ? 1 : 0);
			GameState.saveBuffer[5] = (byte) (GameState.tipsEnabled ? 1 : 0);
			GameState.saveBuffer[6] = GameState.savedOption;
			GameState.saveBuffer[7] = (byte) (GameState.showIntro ? 1 : 0);
			GameState.writeShort(GameState.saveBuffer, 8, GameState.sessionCount);
			GameState.writeInt(GameState.saveBuffer, 10, GameState.totalPoints);
			GameState.writeInt(GameState.saveBuffer, 14, GameState.bestTotal);
			for (int i = 0; i < 26; i++) {
				GameState.saveBuffer[18 + i] = GameState.achievements[i];
			}
			for (int i = 0; i < 48; i++) {
				GameState.saveBuffer[44 + i] = GameState.holeProgress[i];
			}
			for (int i = 0; i < 4; i++) {
				GameState.saveBuffer[92 + i] = GameState.unlocks[i];
			}
			for (int i = 0; i < 4; i++) {
				GameState.saveBuffer[96 + i] = GameState.extraUnlocks[i];
			}
			for (int i = 0; i < GameState.courseCount; i++)
				for (int j = 0; j < 3; j++) {
					GameState.saveBuffer[100 + i * 3 + j] = GameState.courseMedals[i * 3 + j];
				}
			// The later sections sit at offsets held in GameState, and loading reads them back at
			// the same offsets. They must not overlap the fixed part or one another.
			GameState.saveBuffer[GameState.progressOffset] = GameState.progressState;
			GameState.writeInt(GameState.saveBuffer, GameState.recordOffset, GameState.totalRecord);
			for (int course = 0; course < GameState.courseCount; course++) {
				GameState.writeInt(GameState.saveBuffer, GameState.courseRecordOffset + course * 4, GameState.courseRecords[course]);
			}
			for (int course = 0; course < GameState.courseCount; course++) {
				GameState.writeInt(GameState.saveBuffer, GameState.courseTimeOffset + course * 4, GameState.courseTimes[course]);
			}
			for (int course = 0; course < GameState.courseCount; course++) {
				GameState.writeInt(GameState.saveBuffer, GameState.courseScoreOffset + course * 4, GameState.courseScores[course]);
			}
			for (int course = 0; course < GameState.courseCount; course++) {
				for (int j = 0; j < 3; j++) {
					GameState.writeInt(GameState.saveBuffer, GameState.bestScoresOffset + 4 * (course * 3 + j), GameState.bestScores[course][j]);
				}
			}
			for (int i = 0; i < 9; i++) {
				GameState.writeInt(GameState.saveBuffer, GameState.statsOffset + 4 * i, GameState.stats[i]);
			}
			GameState.saveBuffer[GameState.replayFlagOffset] = (byte) (GameState.replayValid[0] == 1 ? 1 : 0);
			GameState.saveBuffer[GameState.replayFlagOffset + 1] = (byte) (GameState.replayValid[1] == 1 ? 1 : 0);
			// The two replay slots hold 182 bytes each, the second starting 182 bytes after the
			// first; each value keeps only its low 8 bits.
			for (int i = 0; i < 182; i++) {
				GameState.saveBuffer[GameState.replayDataOffset + i] = (byte) GameState.replayData[0][i];
				GameState.saveBuffer[GameState.replayDataOffset + i + 182] = (byte) GameState.replayData[1][i];
			}
			// 两行，每行 18 * 球场数 个成绩
			for (int index = 0, rowLength = 18 * GameState.courseCount, row = 0, column = 0; index < rowLength * 2;) {
				GameState.saveBuffer[GameState.holeScoresOffset + row * rowLength + column] = (byte) GameState.savedHoleScores[row][column];
				index++;
				column++;
				if (column < rowLength) {
					continue;
				}
				// Resets column to 0 and adds 1 to row in a single expression.
				row += (column = 0) + 1;
			}
			GameState.saveBuffer[GameState.finishedOffset] = (byte) (GameState.gameCompleted ? 1 : 0);

			try {
				store = RecordStore.openRecordStore("PG09", true);
				records = store.enumerateRecords(null, null, false);
				if (records.hasNextElement()) {
					// An existing first record is overwritten in place; an empty store gets a new
					// record.
					store.setRecord(records.nextRecordId(), GameState.saveBuffer, 0, GameState.saveBuffer.length);
				} else {
					store.addRecord(GameState.saveBuffer, 0, GameState.saveBuffer.length);
				}
			} catch (Exception e) {
			}
		} else {
			// Defaults are set first. They remain when no record exists, when the version is not
			// 3, or when the length differs from saveSize, and also for any field not yet read
			// when an exception stops the load.
			GameState.resetSettings(false);
			try {
				store = RecordStore.openRecordStore("PG09", true);
				records = store.enumerateRecords(null, null, false);
				if (records.hasNextElement()) {
					// A stored record of any other version or length is ignored, not converted.
					GameState.saveBuffer = store.getRecord(records.nextRecordId());
					byte version;
					// 版本号与长度都符合才读取
					if ((version = GameState.saveBuffer[0]) == 3 && GameState.saveBuffer.length == GameState.saveSize) {

						GameState.soundEnabled = GameState.saveBuffer[1] == 1;
						GameState.progressLevel = GameState.saveBuffer[2];
						// The no-stats flags come back as the raw stored byte, which the save
						// wrote as 0 or 1.
						GameState.noStatsFlags[0] = GameState.saveBuffer[3];
						GameState.noStatsFlags[1] = GameState.saveBuffer[4];
						GameState.tipsEnabled = GameState.saveBuffer[5] == 1;
						GameState.savedOption = GameState.saveBuffer[6];
						GameState.showIntro = GameState.saveBuffer[7] == 1;
						GameState.sessionCount = GameState.readShort(GameState.saveBuffer, 8);
						GameState.totalPoints = GameState.readInt(GameState.saveBuffer, 10);
						GameState.bestTotal = GameState.readInt(GameState.saveBuffer, 14);
						for (int i = 0; i < 26; i++) {
							GameState.achievements[i] = GameState.saveBuffer[18 + i];
						}
						for (int i = 0; i < 48; i++) {
							GameState.holeProgress[i] = GameState.saveBuffer[44 + i];
						}
						for (int i = 0; i < 4; i++) {
							GameState.unlocks[i] = GameState.saveBuffer[92 + i];
						}
						for (int i = 0; i < 4; i++) {
							GameState.extraUnlocks[i] = GameState.saveBuffer[96 + i];
						}
						for (int i = 0; i < GameState.courseCount; i++)
							for (int j = 0; j < 3; j++) {
								GameState.courseMedals[i * 3 + j] = GameState.saveBuffer[100 + i * 3 + j];
							}
						GameState.progressState = GameState.saveBuffer[GameState.progressOffset];
						GameState.totalRecord = GameState.readInt(GameState.saveBuffer, GameState.recordOffset);
						for (int course = 0; course < GameState.courseCount; course++) {
							GameState.courseRecords[course] = GameState.readInt(GameState.saveBuffer, GameState.courseRecordOffset + course * 4);
						}
						for (int course = 0; course < GameState.courseCount; course++) {
							GameState.courseTimes[course] = GameState.readInt(GameState.saveBuffer, GameState.courseTimeOffset + course * 4);
						}
						for (int course = 0; course < GameState.courseCount; course++) {
							GameState.courseScores[course] = GameState.readInt(GameState.saveBuffer, GameState.courseScoreOffset + course * 4);
						}
						for (int course = 0; course < GameState.courseCount; course++) {
							for (int j = 0; j < 3; j++) {
								GameState.bestScores[course][j] = GameState.readInt(GameState.saveBuffer, GameState.bestScoresOffset + 4 * (course * 3 + j));
							}
						}
						for (int i = 0; i < 9; i++) {
							GameState.stats[i] = GameState.readInt(GameState.saveBuffer, GameState.statsOffset + 4 * i);
						}
						GameState.replayValid[0] = GameState.saveBuffer[GameState.replayFlagOffset];
						GameState.replayValid[1] = GameState.saveBuffer[GameState.replayFlagOffset + 1];
						// Replay bytes are sign-extended on the way back, so only values from -128
						// to 127 round-trip.
						for (int i = 0; i < 182; i++) {
							GameState.replayData[0][i] = GameState.saveBuffer[GameState.replayDataOffset + i];
							GameState.replayData[1][i] = GameState.saveBuffer[GameState.replayDataOffset + 182 + i];
						}
						// The same two-row walk as the save loop, reading each byte back into
						// savedHoleScores.
						for (int index = 0, rowLength = 18 * GameState.courseCount, row = 0, column = 0; index < rowLength * 2;) {
							GameState.savedHoleScores[row][column] = GameState.saveBuffer[GameState.holeScoresOffset + row * rowLength + column];
							index++;
							column++;
							if (column < rowLength) {
								continue;
							}
							row += (column = 0) + 1;
						}
						GameState.gameCompleted = GameState.saveBuffer[GameState.finishedOffset] == 1;
					}
				}
			} catch (Exception e) {
			}
		}
		// Runs after both paths, even when an exception was swallowed. Destroy and close are
		// wrapped too, so a failure here is ignored as well.
		try {
			if (records != null) {
				records.destroy();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		// The buffer lives only for this call and is dropped before garbage collection is
		// requested.
		GameState.saveBuffer = null;
		System.gc();
	}
}
