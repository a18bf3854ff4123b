/*
 * Draws three screens and saves or loads the game's lasting progress. The screens are the stats
 * scorecard, the paged intro and a shot transition with a portrait and distance markers. drawIntro
 * and drawTransition build their picture once into GameState.bufferGraphics while the redraw flags
 * are set, then clear the flags. Each later frame only copies GameState.bufferImage to the screen
 * and adds blinking or page text on top. For the transition, startTransition sets the layout and
 * marker scale, updateTransition runs once per frame and handles the key press, and drawTransition
 * paints. persistGameData packs all saved fields into one fixed-layout byte array, tagged with
 * version byte 3, and keeps it as the single record of the "PG09" record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScreenRenderer {
    /**
     * Render the stats screen: the per-slot values and the two totals.
     * @param g graphics target
     */
    static void drawStats(Graphics g) {
        int j;

        GameState.titleFont.setPalette(0);
        GameState.titleFont.drawString(g, GameState.getText(353), 120, 13, 3);
        GameState.statsBackground.drawFrame(g, 8, 0, 0, 0);

        GameState.smallFont.setPalette(0);

        GameState.smallFont.drawString(g, GameState.getText(17), 52, 89, 3);
        GameState.smallFont.drawString(g, GameState.getPlayerName(0), 54, 114, 3);
        for (int i = 0; i < 6; i++)
            GameState.smallFont.drawString(g, "" + (i + 1), 119 + (i * 18), 89, 3);
        for (int i = 0; i < 10; i++)
            GameState.smallFont.drawString(g, "" + ((i + 6) + 1), 40 + (i * 18), 154, 3);
        for (int i = 0; i < 2; i++)
            GameState.smallFont.drawString(g, "" + ((i + 16) + 1), 40 + (i * 18), 220, 3);

        // Holes run from 0 up to and including the current hole. getHoleColumn gives each hole's
        // slot, and the slot picks the row: slot 8 lands in the second row at x 40 + 2*18 = 76, y
        // 179.
        for (int i = 0; i <= GameState.currentHole; i++) {
            j = GameState.getHoleColumn(i);
            // Per-hole colour: a negative score uses palette 2, a positive one palette 3 and zero
            // palette 0.
            if (GameState.holeScores[0][i] < 0) {
                GameState.smallFont.setPalette(2);
            } else if (GameState.holeScores[0][i] > 0) {
                GameState.smallFont.setPalette(3);
            } else {
                GameState.smallFont.setPalette(0);
            }
            if (j < 6)
                GameState.smallFont.drawString(g, GameState.formatScore(GameState.holeScores[0][i]), 119 + (j * 18), 114, 3);
            else if (j < 16)
                GameState.smallFont.drawString(g, GameState.formatScore(GameState.holeScores[0][i]), 40 + ((j - 6) * 18), 179, 3);
            else
                GameState.smallFont.drawString(g, GameState.formatScore(GameState.holeScores[0][i]), 40 + ((j - 16) * 18), 245, 3);
        }

        // Palette is reset to 0 here, so a zero total keeps it; only nonzero totals switch colour
        // below.
        GameState.smallFont.setPalette(0);
        GameState.smallFont.drawString(g, GameState.getText(89), 160, 220, 3);
        if (GameState.scoreTotals[0] < 0) {
            GameState.smallFont.setPalette(3);
        } else if (GameState.scoreTotals[0] > 0) {
            GameState.smallFont.setPalette(2);
        }
        GameState.smallFont.drawString(g, GameState.formatScoreTotal(GameState.scoreTotals[0]), 160, 245, 3);

        GameState.smallFont.setPalette(0);
        GameState.smallFont.drawString(g, GameState.getText(90), 100, 220, 3);
        if (GameState.strokeTotals[0] < 0) {
            GameState.smallFont.setPalette(2);
        } else if (GameState.strokeTotals[0] > 0) {
            GameState.smallFont.setPalette(3);
        }
        // formatStrokeTotal is given the player index 0 rather than the total value itself.
        GameState.smallFont.drawString(g, GameState.formatStrokeTotal(0), 100, 245, 3);
    }

    /**
     * Draw the intro slideshow page with its text and pictures.
     * @param g graphics target
     */
    static void drawIntro(Graphics g) {
        String s;
        Graphics gr;
        int i;
        int index;
        short[] lines;
        int x;
        int y;
        int align;

        // In state 0 nothing is drawn at all, not even the buffered page or the page counter.
        if (GameState.introState == 0) {
            return;
        }

        if (GameState.fullRedraw || GameState.needsRedraw) {
            gr = GameState.bufferGraphics;

            //===========================================================
            // Draw text above the image
            //===========================================================

            GameState.smallFont.setPalette(0);
            GameState.smallFont.drawString(gr, GameState.titleText, 120, 21, 3);
            GameState.sprites[8].drawFrameTransformed(gr, 22, 90, 45, 0, 0, 0);
            GameState.sprites[8].drawFrameTransformed(gr, 23, 150, 45, 0, 0, 0);

            //===========================================================
            // Render background
            //===========================================================

            GameState.drawPanel(gr,  1, 60, 238, 230);

            //===========================================================
            // Draw the proper dialogue
            //===========================================================

            s = "";
            // Pages 14–17 each join two consecutive texts: index = 74 + (page-14)*2, so page 16
            // shows texts 78 and 79. The highest index reached is 81, so the < 82 test always
            // holds here. The i != 1 test puts the blank line only between the two texts.
            if (GameState.introPage >= 14 && GameState.introPage < 18) {
                index = 74 + ((GameState.introPage - 14) << 1);
                for (i = 0; i < 2 && index + i < 82; i++) {
                    s += GameState.getText(index + i);
                    if (index + i < 82 && i != 1)
                        s += "\n" + "\n";
                }
                x = 120;
                y = 175;
                align = 3;

            } else if (GameState.introPage >= 18) {
                // Pages from 18 upward map straight onto texts from 329, so page 22 shows text
                // 333, centred at (120,175).
                s = GameState.getText((GameState.introPage - 18) + 329);
                x = 120;
                y = 175;
                align = 3;
            } else {
                // Pages 0–13 use text 209 + page. The layout row is capped at 6, so pages 6 to 13
                // share row 6's x, y and alignment.
                s = GameState.getText(GameState.introPage + 209);
                index = (GameState.introPage > 6) ? 6 : GameState.introPage;
                x = GameState.introTextLayout[index][0];
                y = GameState.introTextLayout[index][1];
                align = GameState.introTextLayout[index][2];
            }
            // Text wraps to 234 px, and the returned line breaks are passed on to drawWrappedText.
            lines = GameState.textFont.wrapText(s, 234, 0);
            GameState.textFont.setPalette(0);
            GameState.textFont.drawWrappedText(gr, s, lines, x, y, 0, -1, align);

            //===========================================================
            // Draw the correct intro pictures
            //===========================================================

            switch (GameState.introPage) {
                case 0 :
					SpriteDrawer.drawSprite(gr, 24, 120, 239);
					GameState.characterAnims[0].sequence.getSprite().drawFrame(gr, 0, 65, 239, 0);
					GameState.drawBall(gr, 0, -32);
                    GameState.sprites[8].drawFrameTransformed(gr, 8, 235, 268, 0, 0, 0);
                    break;

                case 1 :
                    SpriteDrawer.drawSprite(gr, 24, 120, 194);
					GameState.characterAnims[0].sequence.getSprite().drawFrame(gr, 0, 65, 194, 0);
                    GameState.sprites[8].drawFrameTransformed(gr, 32,  31, 160, 0, 0, 0);
                    GameState.sprites[8].drawFrameTransformed(gr, 33, 209, 160, 0, 0, 0);
                    break;

                case 2 :
                    SpriteDrawer.drawSprite(gr, 24, 170, 239);
					GameState.characterAnims[0].sequence.getSprite().drawFrame(gr, 0, 115, 239, 0);
					GameState.drawBall(gr, 0, -32);
                    GameState.sprites[8].drawFrameTransformed(gr, 35, 59, 230, 0, 0, 0);
                    break;

                case 3 :
                    SpriteDrawer.drawSprite(gr, 24, 170, 239);
					GameState.characterAnims[0].sequence.getSprite().drawFrame(gr, 0, 115, 239, 0);
					GameState.drawBall(gr, 0, -32);
                    break;

                case 4 :
                    SpriteDrawer.drawSprite(gr, 24, 120, 234);
					GameState.characterAnims[0].sequence.getSprite().drawFrame(gr, 0, 65, 234, 0);
                    // The ball on page 4 is drawn at scale 2. The scale goes back to 1 right
                    // after, so later drawBall calls are unaffected.
                    GameState.drawScale = 2;
                    GameState.drawBall(gr, 0, -32);
                    GameState.drawScale = 1;
                    GameState.sprites[8].drawFrameTransformed(gr, 35, 90, 230, 0, 0, 0);
                    break;

                case 5 :
                    SpriteDrawer.drawSprite(gr, 0, 120, 118);
                    GameState.sprites[8].drawFrameTransformed(gr, 32, 100, 118, 0, 0, 0);
                    GameState.sprites[8].drawFrameTransformed(gr, 33, 140, 118, 0, 0, 0);
                    GameState.sprites[8].drawFrameTransformed(gr, 34, 120,  98, 0, 0, 0);
                    GameState.sprites[8].drawFrameTransformed(gr, 35, 120, 138, 0, 0, 0);
                    break;
            }

            //===========================================================
            // Finished
            //===========================================================

            gr.setClip(0, 0, 240, 320);
            // -1 marks the page as built; a later redraw happens only when fullRedraw or
            // needsRedraw is set again.
            GameState.introState = -1;
            GameState.fullRedraw = false;
            GameState.needsRedraw = false;
        }

        g.drawImage(GameState.bufferImage, 0, 0, 0);
        GameState.textFont.setPalette(0);
        // The page counter is drawn straight onto the screen each frame, outside the buffer,
        // against a fixed total of 23. Page 0 shows "1/23".
        GameState.textFont.drawString(g, "" + (GameState.introPage + 1) + "/" + 23, 120, 45, 3);
    }

    /**
     * Prepare the transition screen.
     */
    static void startTransition() {
        GameState.fullRedraw = true;
        GameState.needsRedraw = true;
        // The start values are set and then overwritten below with the settled values, so the
        // layout begins in its final place: portrait x 22, panel y 167, markers at their target x.
        GameState.portraitX = 0;
        GameState.portraitY = 190;
        GameState.panelY = 240;
        GameState.markerTargetX = 22 + GameState.portraitWidth;
        GameState.markerX = 0;
        GameState.portraitX = 22;
        GameState.panelY = 167;
        GameState.markerX = GameState.markerTargetX;
        // The baseline for marker 0 is 190 plus the scaled marker origin, lifted by half the
        // portrait height.
        GameState.markerBaseY = 190 + GameState.scaleToScreen(GameState.markerOrigin) - (GameState.portraitHeight / 2);

        // The ball's travel along axis 1 is a 16.16 fixed-point value. >>16 keeps the integer
        // part, the next shift halves it, and dividing by 100 counts whole hundreds.
        GameState.markerCount = (GameState.ballPosition[1] - GameState.startPosition[1]) >> 16;
        GameState.markerCount >>= 1;

        GameState.markerCount /= 100;
        // Rounds the count half down: a halved distance of 251 gives 2 with remainder 51, so 3
        // markers. A distance of 250 (remainder 50) stays at 2.
        if (((GameState.ballPosition[1] - GameState.startPosition[1]) >> 16 >> 1) % 100 > 50)
            GameState.markerCount++;

        // Pixels per 100 halved units: an area of 140 over 280 gives 50. When the halved distance
        // is 0 the spacing is left as it was, since only marker 0 is drawn.
        if (((GameState.ballPosition[1] - GameState.startPosition[1]) >> 16 >> 1) != 0)
            GameState.markerSpacing = GameState.markerAreaHeight * 100 / ((GameState.ballPosition[1] - GameState.startPosition[1]) >> 16 >> 1);
        // With at most 7, no more than 8 markers (0 to 7) are drawn.
        if (GameState.markerCount > 7)
            GameState.markerCount = 7;

        //===========================================================
        // Finished
        //===========================================================

        GameState.requestRepaint(1);
    }

    /**
     * Advances the transition animation.
     */
    static void updateTransition() {
        // The portrait and marker column slide in by 5 and 10 px per call, and the panel rises by
        // 5. Each is clamped at its settled value.
        GameState.portraitX += 5;
        GameState.panelY -= 5;
        GameState.markerX += 10;
        if (GameState.portraitX > 22)
            GameState.portraitX = 22;
        if (GameState.panelY < 167)
            GameState.panelY = 167;
        if (GameState.markerX > GameState.markerTargetX)
            GameState.markerX = GameState.markerTargetX;
        // Any key ends the transition. It selects menu item 0, moves to game state 5, hides the
        // distance, drops the portrait sprite and cache, restores the saved camera position and
        // zeroes the state timer.
        if (GameState.keyPressed) {
            GameState.selectMenuItem(0);
            GameState.setGameState(5);
            GameState.showDistance = false;
            GameState.portraitSprite = null;
            GameState.portraitCache = null;
            GameState.cameraX = GameState.savedCameraX;
            GameState.cameraY = GameState.savedCameraY;
            GameState.cameraZ = GameState.savedCameraZ;
            GameState.stateTimer = 0;
        }
        if (GameState.portraitX > 22 || GameState.panelY < 167 || GameState.markerX > GameState.markerTargetX)
            GameState.requestRepaint(1);
    }

    /**
     * Renders the transition screen (character portrait and distance markers).
     * @param g graphics destination
     */
    static void drawTransition(Graphics g) {
        StringBuffer strbuf;
        String s;
        int i;
        int left, top, column, marker, kind, offset, hole;
        int x;
        int y;
        int align;

        if (GameState.needsRedraw) {
            Graphics gr = GameState.bufferGraphics;

            //===========================================================
            // Render background
            //===========================================================

            GameState.fillBackground(gr, 0, 0, 240, 320);
			GameState.backgroundSprite.drawFrameTransformed(gr, 3, 0, 0, 0, 0, 0);

            //===========================================================
            // Draw character picture
            //===========================================================

            gr.drawImage(GameState.portraitImage, GameState.portraitX + 19, GameState.portraitY, 6);
            x = GameState.portraitX + 19 + (GameState.portraitOffsetX + 2);
            // Overlay frame 17 is placed relative to the portrait's top-left corner, found as the
            // centre minus half the height, then shifted by the portrait offsets plus 2 px.
            y = GameState.portraitY - (GameState.portraitHeight >> 1) + GameState.portraitOffsetY + 2;
            GameState.sprites[8].drawFrameTransformed(gr, 17, x, y, 0, 0, 0);

            //===========================================================
            // Draw the distance markers
            //===========================================================

            for (i = 0; i <= GameState.markerCount; i++) {
                x = GameState.markerX + 19;
                y = GameState.markerBaseY - GameState.markerSpacing * i;
                left = x;
                top = y;
                marker = i;
                GameState.setColor(gr, GameState.markerColors[marker]);
				// Each marker is a short dashed lead-in, then a 12-px bar ending near x+18, then a
				// 3×3 dot centred on the line. All use the marker's own colour.
				gr.fillRect(left, top, 1, 1);
				gr.fillRect(left + 1 + 1, top, 2, 1);
				gr.fillRect(left + 3 + 2, top, 3, 1);
				gr.fillRect(left + 3 + 3, top, 12, 1);
				gr.fillRect(left + 3 + 3 + 12, top - 1, 3, 3);

                GameState.smallFont.setPalette(0);
                // When markers are under 10 px apart, labels would overlap. Then only marker 0 is
                // labelled, with its text placed above the line, and the last marker falls to the
                // else branch and keeps its label. Both label x expressions come to left+81.
                if (GameState.markerSpacing < 10 && marker != GameState.markerCount) {
					if (marker == 0)
						GameState.smallFont.drawString(gr, GameState.formatDistance(marker * 100), left + 12 + 63 - 2 + 8, top - 7, Graphics.TOP|Graphics.RIGHT);
                } else {
					if (marker == 0)
						GameState.smallFont.drawString(gr, GameState.formatDistance(marker * 100), left + 12 + 63 - 2 + 8, top + 5, Graphics.BOTTOM|Graphics.RIGHT);
					else
						GameState.smallFont.drawString(gr, GameState.formatDistance(marker * 100), left + 3 + 3 + 12 + 63, top + 5, Graphics.BOTTOM|Graphics.RIGHT);
                }
            }

            //===========================================================
            // Draw the shot information
            //===========================================================

            if (GameState.portraitX >= 22) {
                kind = GameState.currentHole;
                x = 66;
                y = 240;
                align = 15;
                offset = 0;
                hole = kind;
                // In game mode 0 the hole's recorded player is shown; in other modes the current
                // player is shown.
                kind = (GameState.gameMode == 0) ? GameState.holePlayers[hole] : GameState.currentPlayer;
                column = GameState.getHoleColumn(hole);
                GameState.drawPanel(gr, 0, 15, 240, 66);

                GameState.smallFont.setPalette(0);
                // The character name is text 25 + character index. It is centred half a
                // portrait-frame width right of screen centre, to clear the portrait frame.
                GameState.smallFont.drawString(gr, GameState.getText(25 + GameState.playerCharacters[kind]), 120 + GameState.portraitSprite.getFrameWidth(1) / 2, 29, Graphics.TOP|Graphics.HCENTER);

                GameState.smallFont.setPalette(3);
                s = GameState.getText(column + 28);
                // With the distance shown, the line reads: hole text, the start-to-ball distance,
                // then text 153 and the stroke count, separated by double spaces.
                if (GameState.showDistance) {
                    strbuf = new StringBuffer(s);
                    strbuf.append("  ").append(GameState.formatDistance(GameState.distanceBetween(GameState.startPosition, GameState.ballPosition)));
                    s = strbuf.toString();
                    strbuf = new StringBuffer(s);
                    strbuf.append("  ").append(GameState.getText(153)).append(" ").append(GameState.formatStrokes(kind, column));
                    s = strbuf.toString();
                }
                GameState.smallFont.drawString(gr, s, 120 + GameState.portraitSprite.getFrameWidth(1) / 2 - 5, 54, Graphics.TOP|Graphics.HCENTER);
            }

            //===========================================================
            // Draw picture frame
            //===========================================================

            GameState.portraitSprite.drawFrameTransformed(gr, 1 + GameState.playerCharacters[GameState.currentPlayer], 3, 15, 0, 0, 0);
            GameState.needsRedraw = false;
        }

        g.drawImage(GameState.bufferImage, 0, 0, 0);
        // The prompt blinks: it is shown for 3 ticks out of every 6.
        if ((GameState.getTickCount() % 6) < 3) {
            GameState.smallFont.setPalette(0);
            GameState.smallFont.wrapText(s = GameState.getText(169), 230, 0);
            // Drawing uses the shared Font.wrapLines array, not the value returned by wrapText on
            // the line above.
            GameState.smallFont.drawWrappedText(g, s, Font.wrapLines, 120, 315, 0, -1, Graphics.BOTTOM|Graphics.HCENTER);
        }
    }

    /**
     * Draws a full-width background strip.
     * @param g target graphics
     * @param destX unused
     * @param destY vertical offset
     * @param rotate unused
     * @param height strip height
     */
    public static void drawBackground(Graphics g, int destX, int destY, int rotate, int height) {
        // Only destY and height take effect; the strip always starts at x 0 and is 240 px wide.
        GameState.drawBackgroundStrip(g, 0, destY, 240, height);
    }

    //====================================================================
    // Persistent storage
    //====================================================================

    /**
     * Save or load the persistent game data blob.
     * @param save {@code true} to write data, {@code false} to read
     */
    public static void persistGameData(boolean save) {
        RecordEnumeration enumeration = null;
        RecordStore store = null;
        byte[] data;

        if (save) {
            data = GameState.saveBuffer = new byte[GameState.saveSize];

            //===========================================================
            // Save all required game data
            //===========================================================

            data[0] = 3;
            data[1] = (GameState.soundOption) ? (byte)1 : 0;
            data[2] = (byte)GameState.difficulty;
            data[3] = (byte)((GameState.unlockedModes[0] == 1) ? (byte)1 : 0);
            data[4] = (byte)((GameState.unlockedModes[1] == 1) ? (byte)1 : 0);
            data[5] = (byte)((GameState.vibrationOption == true) ? (byte)1 : 0);
            data[6] = (byte)(GameState.controlScheme);
            data[7] = (byte)((GameState.tutorialSeen) ? (byte)1 : 0);
            // Fixed layout: bytes 1–7 hold single settings, 8–9 a short, 10–13 and 14–17 ints,
            // 18–43 the unlock flags, 44–91 the course records, 92–95 equipment, 96–99 equipment
            // levels, then 3 bytes per player from 100.
            GameState.writeShort(data, 8, GameState.careerPoints);
            GameState.writeInt(data, 10, GameState.careerShots);
            GameState.writeInt(data, 14, GameState.careerHoles);

            for (int i = 0; i < 26; i++)
                data[i + 18] = GameState.unlockFlags[i];
            for (int i = 0; i < 12 * 4; i++) {
                data[i + 44] = GameState.courseRecords[i];
            }
            for (int i = 0; i < 4; i++)
                data[i + 92] = GameState.equipment[i];
            for (int i = 0; i < 4; i++)
                data[i + 96] = (byte)(GameState.equipmentLevels[i]);
            for (int i = 0; i < GameState.playerCount; i++)
                for (int j = 0; j < 3; j++)
                    data[100 + i * 3 + j] = (byte)(GameState.playerAttributes[i * 3 + j]);
            data[GameState.selectedProfileOffset] = (byte)(GameState.selectedProfile);
            GameState.writeInt(data, GameState.moneyOffset, GameState.money);
            for (int i = 0; i < GameState.playerCount; i++)
                GameState.writeInt(data, GameState.winsOffset + (i << 2), GameState.playerWins[i]);
            for (int i= 0; i < GameState.playerCount; i++)
                GameState.writeInt(data, GameState.lossesOffset + (i << 2), GameState.playerLosses[i]);
            for (int i= 0; i < GameState.playerCount; i++)
                GameState.writeInt(data, GameState.earningsOffset + (i << 2), GameState.playerEarnings[i]);
            for (int i = 0; i < GameState.playerCount; i++)
                for (int j = 0; j < 3; j++)
                    GameState.writeInt(data, GameState.bestsOffset + ((i * 3 + j) << 2), GameState.playerBests[i][j]);
            for (int i = 0; i < 9; i++)
                GameState.writeInt(data, GameState.recordsOffset + (i << 2), GameState.records[i]);
            data[GameState.coursesOffset] = (byte)((GameState.unlockedCourses[0] == 1) ? (byte)1 : 0);
            data[GameState.coursesOffset + 1] = (byte)((GameState.unlockedCourses[1] == 1) ? (byte)1 : 0);
            // Two runs of 182 hole bests, the second starting 182 bytes after the first. Each
            // value is cast to a byte, so only -128..127 come back unchanged.
            for (int i = 0; i < 182; i++) {
                data[GameState.holeBestsOffset + i] = (byte)GameState.holeBests[0][i];
                data[GameState.holeBestsOffset + i + 182] = (byte)GameState.holeBests[1][i];
            }
            // Each progress row holds 18 bytes per player. With 4 players each row is 72 bytes,
            // and row 1 starts at progressOffset + 72.
            int i = 9 * 2 * GameState.playerCount;
            for (int j = 0; j < 2; j++) {
                for (int i2 = 0; i2 < i; i2++) {
                    data[GameState.progressOffset + j * i + i2] = (byte)GameState.playerProgress[j][i2];
                }
            }
            data[GameState.seasonFlagOffset] = (byte)((GameState.seasonComplete == true) ? (byte)1 : 0);

            //===========================================================
            // Create the record store and store the new data
            //===========================================================

            try {
                // The store is created if absent. An existing first record is overwritten;
                // otherwise one is added. A failed save is ignored without notice.
                store = RecordStore.openRecordStore("PG09", true);
                enumeration = store.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement())
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                else
                    store.addRecord(data, 0, data.length);
            } catch (Exception e) {}
        } else {

            // Defaults are restored first, so they stay in place when there is no record, the
            // version or length differs, or reading fails partway.
            GameState.resetProgress(false);

            //===========================================================
            // Load stored game data
            //===========================================================

            try {

                //===========================================================
                // Open the record store and check the version
                //===========================================================

                store = RecordStore.openRecordStore("PG09", true);
                enumeration = store.enumerateRecords(null, null, false);
                // The record is fetched into saveBuffer and its version byte is checked before its
                // length. Either mismatch skips the whole load.
                if (enumeration.hasNextElement() && (data = GameState.saveBuffer = store.getRecord(enumeration.nextRecordId()))[0] == 3
                        && GameState.saveBuffer.length == GameState.saveSize) {

                    //===========================================================
                    // Load initial information
                    //===========================================================

                    GameState.soundOption = (data[1] == 1) ? true : false;
                    // Stored bytes are sign-extended as they go back into the int and byte fields.
                    GameState.difficulty = data[2];
                    GameState.unlockedModes[0] = data[3];
                    GameState.unlockedModes[1] = data[4];
                    GameState.vibrationOption = (data[5] == 1) ? true : false;
                    GameState.controlScheme = data[6];
                    GameState.tutorialSeen = (data[7] == 1) ? true : false;
                    GameState.careerPoints = GameState.readShort(data, 8);
                    GameState.careerShots = GameState.readInt(data, 10);
                    GameState.careerHoles = GameState.readInt(data, 14);

                    for (int i = 0; i < 26; i++)
                        GameState.unlockFlags[i] = data[i + 18];
                    for (int i = 0; i < 12 * 4; i++)
                        GameState.courseRecords[i] = data[i + 44];
                    for (int i = 0; i < 4; i++)
                        GameState.equipment[i] = data[i + 92];
                    for (int i = 0; i < 4; i++)
                        GameState.equipmentLevels[i] = data[96 + i];
                    for (int i = 0; i < GameState.playerCount; i++)
                        for (int j = 0; j < 3; j++)
                            GameState.playerAttributes[i * 3 + j] = data[100 + i * 3 + j];
                    GameState.selectedProfile = data[GameState.selectedProfileOffset];
                    GameState.money = GameState.readInt(data, GameState.moneyOffset);
                    for (int i = 0; i < GameState.playerCount; i++)
                        GameState.playerWins[i] = GameState.readInt(data, GameState.winsOffset + (i << 2));
                    for (int i = 0; i < GameState.playerCount; i++)
                        GameState.playerLosses[i] = GameState.readInt(data, GameState.lossesOffset + (i << 2));
                    for (int i = 0; i < GameState.playerCount; i++)
                        GameState.playerEarnings[i] = GameState.readInt(data, GameState.earningsOffset + (i << 2));
                    for (int i = 0; i < GameState.playerCount; i++)
                        for (int j = 0; j < 3; j++)
                            GameState.playerBests[i][j] = GameState.readInt(data, GameState.bestsOffset + ((i * 3 + j) << 2));
                    for (int i = 0; i < 9; i++)
                        GameState.records[i] = GameState.readInt(data, GameState.recordsOffset + (i << 2));
                    GameState.unlockedCourses[0] = data[GameState.coursesOffset];
                    GameState.unlockedCourses[1] = data[GameState.coursesOffset + 1];
                    for (int i = 0; i < 182; i++) {
                        GameState.holeBests[0][i] = data[GameState.holeBestsOffset + i];
                        GameState.holeBests[1][i] = data[GameState.holeBestsOffset + i + 182];
                    }
                    int i = 9 * 2 * GameState.playerCount;
                    for (int j = 0; j < 2; j++) {
                        for (int i2 = 0; i2 < i; i2++) {
                            GameState.playerProgress[j][i2] = data[GameState.progressOffset + j * i + i2];
                        }
                    }
                    GameState.seasonComplete = (data[GameState.seasonFlagOffset] == 1) ? true : false;
                }
            } catch (Exception e) {}
        }
        // On both the save and load paths the enumeration and store are released. The save buffer
        // is then dropped and collection requested.
        try {
            if (enumeration != null)
                enumeration.destroy();
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {}
        GameState.saveBuffer = null;
        System.gc();
    }
}
