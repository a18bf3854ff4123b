/*
 * Runs the per-frame logic and drawing for playing a golf hole, working entirely on static fields
 * in Game. updateFrame dispatches on Game.gameState: updateTee leads to state 18, where updateShot
 * calls updateAim to simulate the shot. State 5 then has updateBall step through the precomputed
 * flightPath, and the shot ends in the result or countdown states that move on to 41, 52 or 19.
 * paint picks a renderer by Game.viewMode, with paintHoleView drawing the overhead hole, balls,
 * aim arc and meters. scoreHole writes each player's hole result into the score and points tables,
 * then rankHoles orders players and packs rank trends. Segment-against-circle and box collision,
 * y-sorting of course objects and the two-ball snapshot swap complete the file.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers only; the class has no fields of its own, so every call reads or writes shared
 * Game state.
 */
public final class ShotLogic
{
	// Stores the rank in the low six bits and its change since the previous hole in the top two bits.
	private static void setScoreCode(int player, int rank)
	{
		int trend = 0;
		// On the first hole (currentHole 0) there is no earlier rank to compare with, so the trend
		// stays 0.
		if (Game.currentHole > 0)
		{
			int previous = Game.getRank(player);
			// A larger rank number than the previous one gives trend 2, and a smaller one gives
			// trend 1; an unchanged rank keeps 0.
			if (previous < rank)
				trend = 2;
			else if (previous > rank)
				trend = 1;
		}
		// Example: rank 3 with trend 2 packs to 3 | 128 = 131, stored in the byte as -125. Ranks
		// above 63 would lose their high bits to the mask.
		Game.rankCodes[player] = (byte) (rank & 0x3f | trend << 6);
	}

	static void saveSnapshot(int ballId)
	{
		// Slot ballId holds one player's ball x, y and stroke count, so two players can take turns
		// with the single ballPos and strokes.
		Game.savedBallX[ballId] = Game.ballPos[0];
		Game.savedBallY[ballId] = Game.ballPos[1];
		Game.savedStrokes[ballId] = Game.strokes;
	}

	static void restoreSnapshot(int ballId)
	{
		// The height zone is recomputed from the terrain at the saved point because only x and y
		// are stored.
		int zone = Game.heightAt(Game.savedBallX[ballId], Game.savedBallY[ballId]);
		// Both the logic position and the drawn position are reset, so the rendered ball matches
		// the restored one.
		Game.setPosition(Game.ballPos, Game.savedBallX[ballId], Game.savedBallY[ballId], zone);
		Game.setPosition(Game.ballDrawPos, Game.savedBallX[ballId], Game.savedBallY[ballId], zone);
		Game.strokes = Game.savedStrokes[ballId];
	}

	static void switchActiveBall()
	{
		// There are only two slots. A player whose status is 4 is skipped, and if the other player
		// is that one, the loop comes back to activePlayer and no switch happens.
		int nextBall = (Game.activePlayer + 1) % 2;
		while (nextBall != Game.activePlayer && Game.getPlayerStatus(nextBall) == 4)
			nextBall = (nextBall + 1) % 2;
		if (nextBall != Game.activePlayer)
		{
			// Saving must come before activePlayer changes and restoring after, or the snapshot
			// would go to or come from the wrong slot.
			saveSnapshot(Game.activePlayer);
			Game.activePlayer = nextBall;
			restoreSnapshot(Game.activePlayer);
		}
	}

	// --- Scoring ---
	static void scoreHole(int gameType) {
	// Records the current hole for each player, adds it to the running totals and points, then
	// re-ranks the players. Player counts of 2 and 4 have their own branches, and any other count
	// is handled as a single player.
	int curHole = Game.currentHole;
	int n = Game.getPlayerCount(gameType);
	if (n == 2) {
		for (int i = 0; i < n; ++i) {
			// holeResults are relative to par, as written by updateBall (strokes minus par).
			Game.holeScores[i][curHole] = Game.holeResults[i];
			Game.totalScores[i] += Game.holeScores[i][curHole];
			// A relative score plus par equal to 1 means the hole took one stroke, which is worth
			// a flat 1000 points.
			if ((Game.holeScores[i][curHole] + Game.getPar(curHole)) == 1) {
				Game.points[i] += 1000;
			} else {
				// Over par loses 100 per stroke, so +2 gives -200. Par or better gains
				// (|r|+1)*200, so par gives 200 and -1 gives 400.
				Game.points[i] += (Game.holeResults[i] > 0) ? -Game.holeResults[i] * 100 : (Math.abs(Game.holeResults[i]) + 1) * 200;
			}
		}
	} else if (n == 4) {
		// In the four-player branch only slot 0 uses a played result. It earns Game.holeBonus
		// instead of the per-stroke formula.
		int human = 0;
		Game.holeScores[human][curHole] = Game.holeResults[human];
		Game.totalScores[human] += Game.holeScores[human][curHole];
		Game.points[human] += Game.holeBonus;
		// bestScores keeps the lowest result seen for this course and hole slot.
		if (Game.bestScores[Game.courseIndex][Game.getHoleSlot()] > Game.holeResults[human]) Game.bestScores[Game.courseIndex][Game.getHoleSlot()] = Game.holeResults[human];
		// Computer opponents get a random score from the table row matching their total skill.
		for (int i = 1; i < n; ++i) {
			short stats = Game.opponentStats[i];
			int skill = Game.powerStat(stats) + Game.accuracyStat(stats) + Game.controlStat(stats) + Game.luckStat(stats);
			// Unlike the human branch, opponents are scored from a random table draw and the
			// per-stroke points formula.
			int j = 0;
			// This picks the first row whose threshold is not below the skill sum. A skill above
			// every threshold is clamped to the last row of the five-row block.
			while (j < 5 && skill > Game.skillTable[j][0])
				++j;
			if (j >= 5)
				j = 4;
			// difficulty picks a five-row block of skillTable, and columns 1 and 2 give the random
			// range. Example: difficulty 1 with j = 2 reads row 7.
			int result = Game.randomBetween(Game.skillTable[j + (Game.difficulty) * 5][1], Game.skillTable[j + (Game.difficulty) * 5][2]);
			Game.holeScores[i][curHole] = (byte) result;
			Game.totalScores[i] += Game.holeScores[i][curHole];
			Game.points[i] += Game.holeScores[i][curHole] > 0 ? -Game.holeScores[i][curHole] * 100 : (Math.abs(Game.holeScores[i][curHole]) + 1) * 200;
		}
	} else {
		// Single-player branch: the same bookkeeping as slot 0 above, without the best-score
		// update.
		Game.holeScores[0][curHole] = Game.holeResults[0];
		Game.totalScores[0] += Game.holeScores[0][curHole];
		Game.points[0] += Game.holeBonus;
	}
	// playerPoints mirrors slot 0's running points.
	Game.playerPoints = Game.points[0];
	rankHoles(Game.gameType);
}

	private static void rankHoles(int gameType) {
	// Positions are assigned one at a time into Game.rankOrder while rank codes are packed through
	// setScoreCode. With one player or none nothing is ranked.
	int n = Game.getPlayerCount(gameType);
	if (n <= 1) return;
	// -1 marks a player who has not been ranked yet.
	int[] ranks = new int[n];
	for (int i = 0; i < ranks.length; ++i) ranks[i] = -1;
	int done = 0;
	int nextRank = 0, tiedWith = -1;
	// Each pass either picks the best unranked player or, right after one is picked, runs the tie
	// pass for that player; done turns to 1 when no unranked player is left.
	while (done == 0) {
		// Players level with the last ranked one on total but with more points share its rank.
		if (tiedWith >= 0) {
			// Game.getRank is the same source setScoreCode compares against, read here for the
			// player just ranked.
			int rank = Game.getRank(tiedWith);
			int total = Game.totalScores[tiedWith];
			for (int i = 0; i < n; ++i) {
				if (ranks[i] < 0 && Game.totalScores[i] == total && Game.points[i] > Game.points[tiedWith]) {
					ranks[i] = rank;
					setScoreCode(i, rank);
					// nextRank advances even for shared ranks, so rankOrder keeps one distinct
					// position per player.
					Game.rankOrder[nextRank] = i;
					++nextRank;
				}
			}
			// Clearing tiedWith and continuing sends the next pass back to picking the best
			// unranked player.
			tiedWith = -1;
			continue;
		}
		// The scan starts at the first unranked index. If every index is ranked, the while below
		// stops past the end and ranking finishes.
		int best = 0;
		while (best <= ranks.length-1 && ranks[best] >= 0) ++best;
		if (best > ranks.length-1) {
			done = 1;
		} else {
			for (int i = 0; i < n; ++i) {
				if (ranks[i] >= 0 || i == best) continue;
				// A lower total wins. On equal totals, more points win. Example: totals {2,0,0},
				// points {0,300,500} picks player 2.
				if (Game.totalScores[best] > Game.totalScores[i]) {
					best = i;
				} else if (Game.totalScores[best] == Game.totalScores[i] && Game.points[best] < Game.points[i]) {
					best = i;
				}
			}
			// Ranks start at 0, so the leader gets rank 0.
			ranks[best] = nextRank;
			setScoreCode(best, nextRank);
			Game.rankOrder[nextRank] = best;
			++nextRank;
			tiedWith = best;
		}
	}
}

	// Bubble sort of the course objects by their y coordinate.
	static void sortObjects()
	{
		// Each outer pass bubbles the largest remaining y to index last, so the range still to
		// sort shrinks by one each time.
		for (int last = Game.objectCount - 1; last >= 0; last--)
		{
			for (int j = 1; j <= last; j++)
			{
				if (Game.objects[j - 1][1] > Game.objects[j][1])
				{
					// All 11 fields of a row are swapped together, so each object's data stays in
					// one row. paintObjects and findIntersection take index ranges from y values
					// through Game.rowIndex.
					for (int field = 0; field < 11; field++)
					{
						int swap = Game.objects[j - 1][field];
						Game.objects[j - 1][field] = Game.objects[j][field];
						Game.objects[j][field] = swap;
					}
				}
			}
		}
	}

	static void findIntersection(int[] p, int[] a, int[] b)
	{
		// 4718592 is 72 << 16, a margin of 72 units in 16.16 fixed point added around both
		// endpoints.
		int minY = Game.rowIndex(a[1] - 4718592);
		int maxY = Game.rowIndex(b[1] + 4718592);
		// The rows are scanned in the direction from a toward b, so the first row that collideRow
		// reports is the one nearest a.
		if (minY < maxY)
		{
			for (int i = minY; i < maxY; i++)
				if (Game.collideRow(p, a, b, i))
					return;
		}
		else
		{
			// In the downward scan minY itself is excluded, mirroring the exclusive maxY of the
			// upward scan.
			for (int i = minY - 1; i >= maxY; i--)
				if (Game.collideRow(p, a, b, i))
					return;
		}
		// p[0] = 0 signals that no row reported a collision.
		p[0] = 0;
	}

	static void collideShape(int[] col, int index, int[] cmd, int[] oldPos, int[] newPos)
	{
		// Fills col for the move from cmd to oldPos against shape index centred at newPos. On a
		// circle hit, oldPos is overwritten with the contact point.
		int noCollision = 0;
		int collision = 1;
		// Type 1 is a circle of radius shapes[index][1] with z limits [2] and [3]. Type 3 is a box
		// of width [1] and depth [2]. Other types leave col untouched.
		switch (Game.shapes[index][0])
		{
			case 1:
			{
				// Integer shape values are shifted into 16.16 fixed point to match the positions.
				int zMin = Game.shapes[index][2] << 16;
				int zMax = Game.shapes[index][3] << 16;
				// If both endpoints are below zMin, or both above zMax (next check), the path
				// passes under or over the shape.
				if ((cmd[2] < zMin) && (oldPos[2] < zMin))
				{ col[0] = noCollision; return; }
				if ((cmd[2] > zMax) && (oldPos[2] > zMax))
				{ col[0] = noCollision; return; }
				long x1 = cmd[0] - newPos[0];
				long y1 = cmd[1] - newPos[1];
				long x2 = oldPos[0] - newPos[0];
				long y2 = oldPos[1] - newPos[1];
				long r = Game.shapes[index][1] << 16;
				// A cheap bounding-square rejection runs before the square root: if both endpoints
				// are beyond the radius on the same side in x or y, there is no hit.
				if ((((x1 < -r) && (x2 < -r)) || ((x1 > r) && (x2 > r))) || (((y1 < -r) && (y2 < -r)) || ((y1 > r) && (y2 > r))))
				{ col[0] = noCollision; return; }
				// Dropping 8 fractional bits keeps the squared and fourth-power terms below long
				// overflow.
				x1 >>= 8;
				y1 >>= 8;
				x2 >>= 8;
				y2 >>= 8;
				r >>= 8;
				long rr = r * r;
				// Segment against circle: solve a*t^2 + b*t + c = 0 for the entry point.
				long a = ((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1));
				long b = (((x2 - x1) * x1) + ((y2 - y1) * y1)) << 1;
				// c is the discriminant b² - 4ac; a negative value means the line never meets the
				// circle.
				long c = b * b - ((a * ((x1 * x1) + (y1 * y1) - rr)) << 2);
				if (c < 0)
				{ col[0] = noCollision; return; }
				// a is zero only when the segment has no length, and it would otherwise be a
				// divisor.
				if (a == 0)
				{ col[0] = noCollision; return; }
				long root = Game.sqrt(c);
				// Roots are (-b ± root) / 2a scaled to 0..1024 along the segment, since << 9 / a
				// equals *1024 / (2a).
				long t1 = ((-b + root) << 9) / a;
				long t2 = ((-b - root) << 9) / a;
				if (t1 > t2) { long t3 = t1; t1 = t2; t2 = t3; }
				// The hit counts only if the interval [t1, t2] overlaps [0, 1024]. A start already
				// inside the circle clamps t to 0.
				if ((t1 > 1024) || (t2 < 0))
				{ col[0] = noCollision; return; }
				long t = t1 < 0 ? 0 : t1;
				// The contact point is interpolated from cmd and restored to 16.16. Example: t =
				// 512 lands halfway to oldPos.
				oldPos[0] = (int) (cmd[0] + ((x2 - x1) * t / 1024 << 8));
				oldPos[1] = (int) (cmd[1] + ((y2 - y1) * t / 1024 << 8));
				// The normal starts as the direction from the circle's centre to the contact
				// point. The travel direction is subtracted from it and the result is
				// renormalized.
				Game.collisionNormal[0] = oldPos[0] - newPos[0];
				Game.collisionNormal[1] = oldPos[1] - newPos[1];
				Game.collisionNormal[2] = 0;
				Game.normalize(Game.collisionNormal);
				Game.collisionDir[0] = oldPos[0] - cmd[0];
				Game.collisionDir[1] = oldPos[1] - cmd[1];
				Game.collisionDir[2] = 0;
				Game.normalize(Game.collisionDir);
				Game.collisionNormal[0] -= Game.collisionDir[0];
				Game.collisionNormal[1] -= Game.collisionDir[1];
				Game.normalize(Game.collisionNormal);
				col[0] = collision;
				col[1] = 0;
				col[2] = oldPos[0];
				col[3] = oldPos[1];
				col[4] = oldPos[2];
				col[7] = Game.collisionNormal[0];
				col[8] = Game.collisionNormal[1];
				col[9] = Game.collisionNormal[2];
				col[6] = 0x4000;
				break;
			}
			case 3:
			{
				// fixedMul by 0x8000 halves the size in 16.16, giving the box half extents around
				// newPos.
				int x1 = newPos[0] - Game.fixedMul(Game.shapes[index][1] << 16, 0x8000);
				int x2 = newPos[0] + Game.fixedMul(Game.shapes[index][1] << 16, 0x8000);
				int y1 = newPos[1] - Game.fixedMul(Game.shapes[index][2] << 16, 0x8000);
				int y2 = newPos[1] + Game.fixedMul(Game.shapes[index][2] << 16, 0x8000);
				// x and y hold the two x coordinates of the path, and z and w hold its two y
				// coordinates.
				int x = cmd[0];
				int y = oldPos[0];
				int z = cmd[1];
				int w = oldPos[1];
				// Only a bounding test is done: it reports a hit unless both endpoints lie outside
				// on the same side. No contact point or normal is written.
				if (((x < x1) && (y < x1)) || ((x > x2) && (y > x2))
						|| ((z < y1) && (w < y1)) || ((z > y2) && (w > y2)))
				{ col[0] = noCollision; }
				else
					col[0] = collision;
				return;
			}
			default:
				break;
		}
	}

	// ===========================================================================
	// GAME FLOW
	// ===========================================================================

	static void setMode(int mode)
	{
		// viewChanged flags the switch for the code that reacts to view changes.
		Game.viewMode = mode;
		Game.viewChanged = true;
	}

	static void updateFrame()
	{
		// In view 0, with no pending delay, holding left, right or up forces two frames of full
		// redraw.
		if((Game.viewMode == 0) && (Game.pendingDelay == 0) && (Game.keyLeftHeld || Game.keyRightHeld || Game.keyUpHeld))
			Game.redrawFrames = 2;
		// redrawFrames counts down one full redraw per frame.
		if(Game.redrawFrames > 0)
		{
			Game.redrawBackground = true;
			Game.redrawHud = true;
			Game.redrawFrames--;
		}
		// While suspended, even Hud and sound updates are skipped.
		if(Game.isSuspended())
			return;
		Hud.update();
		Game.soundManager.update();
		// Scene updates are skipped during the flyover (state 48), which updates itself through
		// updateFlyover.
		if(Game.gameState != 48)
			Game.updateScene();
		// Game logic below runs only once loadPhase reaches 4, and not while cheatMenu is open.
		if(Game.loadPhase != 4)
			return;
		if(Game.cheatMenu)
			return;
		// View toggle
		if(Game.canToggleView(Game.activePlayer) && (Game.keyFireHeld || Game.viewToggleRequested) && !Game.viewToggleDone)
		{
			// Once viewToggleDone is set, this block does not run again on later frames. In states
			// 14 and 0 the request is recorded without toggling.
			if((Game.gameState != 11) && (Game.gameState != 48))
			{
				Game.viewToggleRequested = true;
				Game.viewToggleDone = true;
				if((Game.gameState != 14) && (Game.gameState != 0))
					Game.toggleView();
			}
		}
		// These states repaint the background and HUD in full every frame rather than partially.
		if((Game.gameState == 5) || (Game.gameState == 48) || (Game.gameState == 19) || ((Game.gameState == 0) && (Game.viewMode == 1)))
		{
			Game.redrawBackground = true;
			Game.redrawHud = true;
			Game.redrawPartial = false;
		}
		if((Game.viewMode == 1) && Game.redrawBackground)
			Game.inputLocked = false;
		switch(Game.gameState)
		{
			case 18:
				{
					if(Game.spinEnabled)
						{ MapView.updateSpin(); }
					updateShot();
				}
				break;
			case 0:
				{
					Player.updateState();
					switch(Game.viewMode)
					{
						case 0:
							if(Game.isHuman(Game.activePlayer))
								Hud.handleInput();
							break;
						case 1:
							MapView.updateOverview();
							break;
						case 2:
							if(Game.isHuman(Game.activePlayer))
								MapView.updateMenu();
							break;
					}
				}
				break;
			case 5:
				{
					if(Game.spinEnabled)
						{ MapView.updateSpin(); }
					updateBall();
				}
				break;
			case 30:
				{
					if(Game.hintPending)
						Game.hintPending = false;
					Game.updateHint();
				}
				break;
			case 9:
				updateCountdown();
				break;
			case 14:
				Game.updatePause();
				break;
			case 11:
				updateResult();
				break;
			case 48:
				Game.updateFlyover();
				break;
			case 52:
				Game.updateScorecard();
				break;
			case 13:
				updateWaiting();
				break;
			case 2:
				updateTee();
				break;
			case 41:
				Game.updateHoleEnd();
				break;
			// Loading is spread over loadStep values: 0 clears the top four flag bits (masking
			// with 0xFFFFFFF keeps the low 28) and resets the hole, 1 requests garbage collection,
			// and 2 loads the data and opens screen 13.
			case 16:
				try
				{
					if(Game.loadStep == 0)
					{
						for(int i = 0; i < 2; i++)
							Game.playerFlags[i] &= 0xFFFFFFF;
						Game.resetHoleState();
					}
					if(Game.loadStep == 1)
						{ System.gc(); }
					// A failing load still opens screen 13 through the catch, so the game does not
					// stay in state 16.
					if(Game.loadStep == 2)
					{
						Game.loadHoleData();
						MapView.openScreen(13, true);
					}
				}
				catch(Exception e)
					{ MapView.openScreen(13, true); }
				break;
			case 56:
				updateMessage();
				break;
			case 6:
				MapView.updateMenu();
				break;
		}
		// After the state handler, view 0 refreshes the HUD, view 1 moves the map cursor and view
		// 2 handles map input.
		switch(Game.viewMode)
		{
			case 0:
				Hud.refresh();
				return;
			case 1:
				MapView.updateCursor();
				break;
			case 2:
				MapView.updateInput();
				return;
		}
	}

	static void paint(Graphics gfx)
	{
		// While loading, only the fade overlay and the text with id 70 plus "..." are drawn,
		// centred at (88, 201).
		if(Game.gameState == 16)
		{
			Fader.drawFadeOverlay(gfx);
			String loading = Game.text(70) + "...";
			Game.font.setPalette(0);
			Game.font.drawString(gfx, loading, 88, 201, 33);
			return;
		}
		switch(Game.viewMode)
		{
			case 0:
				StatusPanel.paint(gfx);
				break;
			case 1:
				paintHoleView(gfx);
				break;
			case 2:
				MapView.paint(gfx);
				break;
		}
		// The HUD and popups are left out during the flyover.
		if(Game.gameState != 48)
		{
			Game.paintHud(gfx);
			Game.paintPopups(gfx);
		}
		if(Game.gameState == 56)
			paintBlink(gfx);
		Hud.paintTop(gfx);
		// With cheatMenu set, a menu is drawn over the screen and the key codes are mapped to a
		// score relative to par from -3 to 3.
		if(Game.cheatMenu)
		{
			gfx.setColor(16777215);
			gfx.drawString("1 - Hole In One", 10, 60, 0);
			gfx.drawString("2 - Eagle", 10, 75, 0);
			gfx.drawString("3 - Birdie", 10, 90, 0);
			gfx.drawString("4 - Par", 10, 105, 0);
			gfx.drawString("5 - Bogey", 10, 120, 0);
			gfx.drawString("6 - Double bogey", 10, 135, 0);
			gfx.drawString("7 - Thiple bogey", 10, 150, 0);
			// -4 means no key was pressed this frame.
			int pickedScore = -4;
			if(Game.isKeyPressed(7))
				pickedScore = -3;
			else if(Game.isKeyPressed(1))
				pickedScore = -2;
			else if(Game.isKeyPressed(9))
				pickedScore = -1;
			else if(Game.isKeyPressed(3))
				pickedScore = 0;
			else if(Game.isKeyPressed(5))
				pickedScore = 1;
			else if(Game.isKeyPressed(4))
				pickedScore = 2;
			else if(Game.isKeyPressed(13))
				pickedScore = 3;
			if(pickedScore > -4)
			{
				Game.scoreLevel = 4;
				Player.clearPoints();
				for(int i = 0; i < 2; i++)
				{
					// The top four flag bits are set for both players, the same bits updateBall
					// sets when the ball is holed. Player 0 gets the picked result and player 1
					// gets one over par.
					Game.playerFlags[i] |= 0xF0000000;
					if (i == 0)
					{
						Game.holeResults[i] = (byte) pickedScore;
						if (pickedScore == -3)
							{ Game.strokes = 1; }
					}
					else
						{ Game.holeResults[i] = 1; }
				}
				// Clearing cheatMenu here closes the menu after a single pick.
				Game.holeStarted = false;
				Game.cheatMenu = false;
			}
		}
	}

	// ===========================================================================
	// AIM / SWING
	// ===========================================================================

	private static void updateAim()
	{
		// Direction aim (left/right)
		if (Game.getAimInput() < -4 || Game.getAimInput() > 4)
		{
			// Aim input beyond the ±4 dead zone sets puttBreak to ±4 on the green and zeroes
			// shotPower.
			if (Game.isOnGreen(Game.ballPos))
				Game.puttBreak = (Game.getAimInput() > 0 ? 4 : -4);
			Game.shotPower = 0;
		}
		if (Game.disablesSpin(Game.club))
			Game.spinEnabled = false;
		// Only human players get a simulated shot here. For everyone, spin is cleared at the end.
		if (Game.isHuman(Game.activePlayer))
		{
			// shotPower is scaled by the club's strength percentage before it is converted to a
			// speed; quality 4 adds 5 to that speed.
			int shot = Game.powerToSpeed(Game.shotPower * Game.clubStrength(Game.club) / 100);
			if (Game.shotQuality == 4) shot += 5;
			// Example: aim input 10 gives directionN = 24 * -10 / 10 = -24.
			int directionN = 24 * -Game.getAimInput() / 10;
			// For club type 1 on the green, sensitivity 0 quarters the deviation and 2 multiplies
			// it by 1.5. Off the green, sensitivities 1 and 2 multiply it by 3 and 5.
			if (Game.isOnGreen(Game.ballPos) && Game.clubType(Game.club) == 1)
			{
				if (Game.aimSensitivity == 0) directionN >>= 2;
				else if (Game.aimSensitivity == 2) directionN = directionN * 3/2;
				int ecr = Game.maxPower - Game.shotPower;
				if ((Game.magnitude(ecr) > 50 * 65536) && (Game.aimSensitivity != 0))
				{
					if (Game.aimSensitivity == 2) { ;}
				}
				Game.shotPower = Game.maxPower - ecr;
				// The power is clamped to 1..100 in 16.16 before the speed is recomputed.
				if (Game.shotPower < 1 * 65536) Game.shotPower = 1 * 65536;
				else if (Game.shotPower > 100 * 65536) Game.shotPower = 100 * 65536;
				shot = Game.powerToSpeed(Game.shotPower * Game.clubStrength(Game.club) / 100);
				Game.aimAdjusted = false;
			}
			else if (Game.aimSensitivity == 1) directionN = directionN * 3;
			else if (Game.aimSensitivity == 2) directionN = directionN * 5;
			// aimError removes ninths of the deviation. Example: -24 with aimError 3 becomes -24 +
			// 8 = -16.
			int angdif = (directionN - directionN * Game.aimError(Game.activePlayer) / 9);
			// The deviation is quartered and converted at 2048 per 180 degrees. Example: -16 → -4
			// → -8192 / 180 = -45 (truncated toward zero).
			angdif = (angdif >> 2) * 2048 / 180;
			// A shotResult of 3 is the case updateBall scores as holed.
			Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, shot, Game.ballDrawPos, Game.aimAngle - angdif, true, Game.spinEnabled, false, true, true, false, 6553);
			// A putt that overshoots is retried with less power.
			if (Game.isOnGreen(Game.ballPos) && Game.shotResult == 3)
			{
				// The retries try 15 and then 25 points less power. powerWarning becomes 2 if even
				// 25 less still returns 3, and otherwise 1 if it is still 0.
				int powermax = Game.shotPower - 15 * 65536;
				if (powermax > 0)
				{
					int reducedShot = Game.powerToSpeed(powermax * Game.clubStrength(Game.club) / 100);
					Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, reducedShot, Game.ballDrawPos, Game.aimAngle - angdif, true, Game.spinEnabled, false, true, false, false, 6553);
					if (Game.shotResult == 3)
					{
						powermax = Game.shotPower - 25 * 65536;
						if (powermax > 0)
						{
							reducedShot = Game.powerToSpeed(powermax * Game.clubStrength(Game.club) / 100);
							Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, reducedShot, Game.ballDrawPos, Game.aimAngle - angdif, true, Game.spinEnabled, false, true, false, false, 6553);
							if (Game.shotResult == 3)
								Game.powerWarning = 2;
						}
						// After a second result of 3, the kept shot goes back to full power plus
						// 40 speed.
						shot = Game.powerToSpeed(Game.shotPower * Game.clubStrength(Game.club) / 100) + 40;
						if (Game.powerWarning == 0) Game.powerWarning = 1;
					}
					// The final simulation differs from the trial runs in its tenth flag and sets
					// the shotResult that is kept.
					Game.shotResult = Game.simulateShot(Game.clubType(Game.club), Game.club, shot, Game.ballDrawPos, Game.aimAngle - angdif, true, Game.spinEnabled, false, true, true, false, 6553);
				}
			}
		}
		Game.spinY = Game.spinX = 0;
		Game.aimAdjusted = false;
	}

	static void selectClub(int k)
	{
		// The club ranges 0–2, 3–6, 7–8 and above pick selections 0, 3, 5 or 6 (by terrain), and
		// 8. The argument k is not read.
		if (Game.club <= 2)
			Game.setClubSelection(0, 1);
		else if (Game.club <= 6)
			Game.setClubSelection(3, 1);
		else if (Game.club <= 8)
		{
			int s = Game.terrainAt(Game.ballPos);
			if (s == 1) { Game.setClubSelection(5, 1); }
			else { Game.setClubSelection(6, 1); }
			if (!Game.hintPending) { Game.hintPending = true; }
		}
		else
			Game.setClubSelection(8, 1);
	}

	static void setHole(int hole)
	{
		// The early return skips the club refresh when the club is unchanged.
		if (hole == Game.club) return;
		Game.club = hole;
		refreshClub();
	}

	private static void refreshClub()
	{
		// The category must be updated first because selectClubForState reads clubCategory.
		Game.clubCategory = Game.getClubCategory(Game.club);
		// In view 2 the selection waits until the first swing meter has finished.
		if (Game.viewMode != 2 || Game.swingMeters[0].isFinished())
			selectClubForState();
		Game.updateClubDisplay();
	}

	static void selectClubForState()
	{
		// Categories 2 and 3 share selection 4, and any category not listed falls back to 1.
		if (Game.clubCategory == 4) Game.setClubSelection(7, -1);
		else if (Game.clubCategory == 3) Game.setClubSelection(4, -1);
		else if (Game.clubCategory == 2) Game.setClubSelection(4, -1);
		else if (Game.clubCategory == 1) Game.setClubSelection(2, -1);
		else Game.setClubSelection(1, -1);
	}

	static void selectDefaultClub() { Game.setClubSelection(7, -1); }

	private static void updateTee()
	{
		Game.updateAiming();
		// shotQuality becomes 4 when the meter is within 5 of its animation end, on an even frame,
		// for a human off the green, with fire held and aim inside the dead zone.
		if (Game.swingMeters[0].getPosition() > Game.swingMeters[0].animation.getLength(Game.swingMeters[0].getFrame()) - 5 && (Game.frameCounter % 2 == 0) && Game.isHuman(Game.activePlayer) && !Game.isOnGreen(Game.ballPos) && Game.keyFireHeld && Game.getAimInput() >= -4 && Game.getAimInput() <= 4)
			Game.shotQuality = 4;
		// Confirm and cancel both start the swing. The sound depends on club type and club range,
		// and a type 1 club plays it only with centred aim.
		if (Game.isConfirmPressed() || Game.isCancelPressed())
		{
			if(Game.clubType(Game.club) == 1)
			{
				if (Game.getAimInput() >= -4 && Game.getAimInput() <= 4)
					Game.playSound(9);
			}
			else if(Game.club >= 0 && Game.club <= 2)
			{
				Game.playSound(7);
			}
			else if (Game.club >= 7 && Game.club <= 8)
			{
				Game.playSound(8);
			}
			else
			{
				Game.playSound(10);
			}
			// State 18 hands the swing over to updateShot.
			Game.setGameState(18);
			if (Game.viewMode == 2)
				Game.viewChanged = true;
		}
	}

	static void updateShot()
	{
		// Cancel with aim outside the dead zone aborts the swing to state 13, sets shotResult to
		// -1 and shows message 143.
		if (Game.isCancelPressed())
		{
			if (Game.getAimInput() < -4 || Game.getAimInput() > 4)
			{
				MapView.enterMapMode(false);
				Game.setPanelMode(5);
				Hud.showText(Game.labelFont, 0);
				Game.showMessage(Game.text(143), 88, 110, 3, 7, 102, 20);
				selectClubForState();
				Game.focusCamera(Game.ballDrawPos);
				Game.setGameState(13);
				Game.shotResult = -1;
				Game.triggerEvent(20, Game.scoreLevel-2, true);
				Game.playSound(-1);
				MapView.setCurrentFocus(2);
				return;
			}
			else if(Game.activeTip == null && Game.terrainAt(Game.ballPos) != 2)
			{
				// Otherwise cancel only changes the map focus, by shot quality, when no tip is
				// active and the terrain is not 2.
				if(Game.shotQuality >= 3)
					MapView.setCurrentFocus(1);
				else
					MapView.setCurrentFocus(0);
			}
		}
		// Until confirm is pressed, aiming keeps updating, and aim outside the dead zone ends the
		// frame here.
		if (!Game.isConfirmPressed())
		{
			Game.updateAiming();
			if (Game.getAimInput() < -4 || Game.getAimInput() > 4)
				return;
		}
		// Confirm commits the shot: the aim is simulated, the view turns toward the pin and state
		// 5 starts the flight.
		if (Game.isConfirmPressed())
		{
			Game.pendingTip = null;
			updateAim();
			MapView.computeCursorView(Game.angleTo(Game.pinPos[0] - Game.ballPos[0],Game.pinPos[1] - Game.ballPos[1]));
			Game.setGameState(5);
			// For a shot not on the green outside view 2, a quality message with text id 138 +
			// shotQuality is shown.
			if (Game.viewMode != 2 && !Game.isOnGreen(Game.ballDrawPos))
			{
				selectClubForState();
				MapView.enterMapMode(true);
				Game.focusCamera(Game.ballDrawPos);
				Hud.showText(Game.messageFont, 0);
				// A quality-4 shot outside game mode 0 uses the one-time bonus instead:
				// achievement 25 is set at most once and the data is saved.
				if (Game.shotQuality == 4 && Game.bonusAvailable && Game.gameMode != 0)
				{
					Game.showMessage(Game.text(421), 88, 110, 3, 7, 102, 20);
					if (Game.achievements[25] == 0) { Game.achievements[25] = 1; Game.achievementsChanged = true; }
					Game.bonusAvailable = false;
					Storage.persistGameData(true);
					return;
				}
				Game.showMessage(Game.text(138 + Game.shotQuality), 88, 110, 3, 7, 102, 20);
				return;
			}
			// Only shots on the green or in view 2 get to this selection.
			Game.setClubSelection(9, 1);
		}
	}

	public static void updateBall() {
		// While the replay is paused the flight does not advance.
		if (Game.replayPaused) return;
		Game.flightFrame += Game.flightStep;
		// The impact sound plays on the one frame whose step passes impactFrame.
		if((Game.flightFrame - Game.impactFrame) < Game.flightStep && ((Game.flightFrame - Game.impactFrame) >= 0))
			Game.playSound(3);
		if(Game.cheerFrame == Game.flightFrame)
			Game.showEffect(5+Game.effectOffsets[Game.effectVariant], 88, 110);
		if(Game.splashFrame == Game.flightFrame)
			Game.showEffect(8, 88, 110);
		if ((Game.landingFrame == Game.flightFrame) && (Game.landingMusic != -2))
			Game.playMusic(Game.landingMusic);
		// The step is chosen after advancing, so it applies to the next frame: 1 normally, 3 after
		// slowMotionEnd, and 2 whenever the view is 2.
		Game.flightStep = 1;
		if((Game.flightFrame) > (Game.slowMotionEnd))
			Game.flightStep = 3;
		if (Game.viewMode == 2)
			Game.flightStep = 2;
		int p = Game.flightFrame;
		// While frames remain in the path, the drawn ball simply follows flightPath.
		if (Game.flightFrame < Game.flightLength)
		{
			// Events are stored as (frame, type) pairs.
			for(int i = 0; i < Game.eventCount; i++)
			{
				int eventFrame = Game.flightEvents[(i << 1) + 0];
				// Only events whose frame falls in [p - step, p] belong to this step. Type 3
				// clears spin, and only the first match is handled.
				if (eventFrame < (p - Game.flightStep) || eventFrame >= (p + 1))
					continue;
				if(Game.flightEvents[(i << 1) + 1] == 3)
				{
					Game.spinX = Game.spinY = 0;
				}
				break;
			}
			Game.copyVector(Game.ballDrawPos, Game.flightPath[Game.flightFrame]);
			return;
		}
		// At the end of the path, a landed shot (result 0) with spin gets one extra roll. Terrain
		// 3 cancels the spin and terrain 0 halves it.
		if(Game.spinEnabled && (Game.shotResult == 0))
		{
			switch(Game.terrainAt(Game.bouncePos))
			{
				case 3:
					Game.spinX = Game.spinY = 0;
					break;
				case 0:
					Game.spinX >>= 1;
					Game.spinY >>= 1;
					break;
			}
			// spinX turns the velocity, and spinY adds a push along the normalized velocity,
			// scaled into 16.16.
			Game.rotateVector(Game.velocity, Game.spinX);
			Game.rotateVector(Game.spinVector, Game.spinX);
			Game.copyVector(Game.tempVector, Game.velocity);
			Game.normalize(Game.tempVector);
			Game.scaleVector(Game.tempVector, Game.spinY * 0x10000);
			Game.addVector(Game.velocity, Game.tempVector);
			Game.shotResult = Game.simulateShotTo(Game.clubType(Game.club), Game.club, 0, Game.ballDrawPos, Game.targetPos, true, false, false, true, true, true, 6553);
			// Clearing spinEnabled keeps this re-simulation to one run per shot.
			Game.spinEnabled = false;
			return;
		}
		// Results are handled only once the ball is at rest.
		if (!Game.isBallAtRest())
			return;
		switch(Game.shotResult)
		{
			case 0:
			{
				// Result 0, landed, waits 60 frames in state 11. On the green on surface 2 the
				// banner is skipped through skipResult.
				Game.stateTimer = 60;
				Game.setGameState(11);
				Game.copyVector(Game.ballDrawPos, Game.flightPath[Game.flightLength - 1]);
				int state = Game.surfaceAt(Game.ballDrawPos);
				int alert = Game.surfaceClass(state);
				if(Game.isOnGreen(Game.ballPos) && (state == 2))
					{ Game.skipResult = true;}
				else
				{
					Game.showResultBanner(null, null, state, 110 - Game.sprites[18].frameHeight(0) * 3 / 4, 0, true, 30);
					Game.showEffect(state, 88, 110);
				}
				// Surface classes 3, 6 and 0 also stop the music and move the map focus.
				if ((alert == 3) || (alert == 6) || (alert == 0))
				{
					Game.playMusic(-1);
					MapView.setCurrentFocus(2);
				}
				return;
			}
			case 1:
			{
				// Result 1 puts the ball back at the path start and counts down 52 frames in state
				// 9 before it is placed.
				Game.stateTimer = 52;
				int charHe = Game.sprites[18].frameHeight(0);
				Game.showEffect(4, 88, 110);
				Game.setGameState(9);
				String message = Game.text(150) + "\n" + Game.text(151);
				Hud.showText(Game.messageFont, 0);
				Hud.setSecondaryText(Game.labelFont, 0);
				Game.showMessage(message, 88, 110 - charHe, 3, 7, 105, 20);
				Game.copyVector(Game.ballDrawPos, Game.flightPath[0]);
				Game.playMusic(-1);
				MapView.setCurrentFocus(2);
				return;
			}
			case 2:
			{
				int surface = Game.surfaceAt(Game.ballDrawPos);
				int alert = Game.surfaceClass(surface);
				int charHe = 0;
				// Result 2 counts down 26 frames. The effect and the raised message appear only
				// for surface class 4.
				if (alert == 4)
				{
					Game.showEffect(4, 88, 110);
					charHe = Game.sprites[18].frameHeight(0);
				}
				Game.stateTimer = 26;
				Game.setGameState(9);
				String message = Game.text(149) + "\n" + Game.text(151);
				Hud.showText(Game.messageFont, 1);
				Hud.setSecondaryText(Game.labelFont, 0);
				Game.showMessage(message, 88, 110 - charHe, 3, 7, 105, 20);
				Game.copyVector(Game.ballDrawPos, Game.flightPath[0]);
				Game.playMusic(-1);
				MapView.setCurrentFocus(2);
				return;
			}
			case 3:
				{
					// Result 3, holed: the relative score is strokes minus par, so 3 strokes on
					// par 4 gives -1.
					int res = Game.strokes - Game.getPar(Game.holeNumber);
					// The result is written only once: not for a player who has already holed out
					// or has status 4.
					if(!Game.hasHoledOut(Game.activePlayer) && Game.getPlayerStatus(Game.activePlayer) != 4)
						Game.holeResults[Game.activePlayer] = (byte) res;
					Game.playerFlags[Game.activePlayer] |= 0xF0000000;
					// A timer of -1 lets updateResult move on at its first check.
					Game.stateTimer = -1;
					Game.setGameState(11);
					Game.copyVector(Game.ballDrawPos, Game.flightPath[Game.flightLength - 1]);
					break;
				}
		}
	}

	private static void updateCountdown()
	{
		// Example: starting at 52, the ball is placed on the 53rd call, when the timer reaches -1.
		Game.stateTimer--;
		if (Game.stateTimer < 0)
		{
			Game.stateTimer = 0;
			Game.placeBall(Game.ballDrawPos);
			Game.setGameState(19);
		}
	}

	private static void updateResult()
	{
		Game.stateTimer--;
		// Holding skip or a pending skipResult ends the wait at once.
		if(Game.keySkipHeld || Game.skipResult)
			Game.stateTimer = -1;
		if (Game.stateTimer < 0)
		{
			Game.stateTimer = -1;
			Game.setGameState(41);
			Game.skipResult = false;
			// In replay, updateRoll runs in the same frame as the switch to state 41.
			if(Game.isReplay())
			{
				updateRoll();
			}
		}
	}

	public static void updateRoll() {
		if (Game.shotResult == 3) {
			// For a holed ball, the first call turns endDelay from -1 to 0. The next call finds 0,
			// opens the scorecard (state 52) and sets pendingDelay 11.
			if(Game.endDelay == -1) {Game.endDelay = 0; return;}
			if (Game.endDelay-- == 0) {
				if(Game.hintPending && !Game.hintShown) {Game.hintPending = false; Game.hintShown = true;}
				Game.setGameState(52);
				Game.stateTimer = -1;
				Game.pendingDelay = 11;
			}
		} else {

			// Otherwise the music plays once on the green and state 19 follows.
			if (Game.isOnGreen(Game.ballPos) && Game.musicPending) {
				Game.playMusic(-1);
				Game.musicPending = false;
			}
			Game.setGameState(19);
		}
	}

	private static void updateWaiting() {
		// dialogResult 4 adds a stroke to both the stroke count and the penalty count. The club is
		// then reselected for the green or the current state.
		if (Game.dialogResult == 4) {
			Game.strokes++;
			Game.penaltyStrokes++;
			if (Game.isOnGreen(Game.ballPos)) selectDefaultClub();
			else selectClubForState();
			Game.setGameState(19);
		}
	}

	private static void paintBlink(Graphics gfx) {
		int promptY = 86 + Game.promptOffset;
		// The prompt shows only in promptState 2, for 10 of every 20 time units, giving a blink.
		if(Game.promptState == 2 && ((Game.getTime() % 20) < 10))
		{
			Game.font.setPalette(0);
			Game.font.drawString(gfx, Game.text(169), 88, promptY - 5, 33);
		}
	}

	private static void updateMessage() {
		// Aiming continues until confirm is pressed or the view is 1. Then, in promptState 0, a
		// dialog with an Integer.MAX_VALUE timeout is shown.
		if (!Game.isConfirmPressed() && Game.viewMode != 1) {
			Game.updateAiming();
		} else if (Game.promptState == 0) {
			Game.clearTexts();
			Game.showDialog(Game.text(186) + "\n\n", Game.text(187), 0, 65622, 3, false, 0);
			Game.setDialogTimeout(Integer.MAX_VALUE, 5);
			return;
		}
	}

	// Draws a label below the point, moving it inside the screen edges when needed.
	private static void drawLabel(Graphics gfx, Sprite font, String s, int x, int y, int height, int alignment, int borderColor, int textColor) {
		// measure leaves its result in the static Sprite.textWidth, which is read on the next
		// line.
		font.measure(s);
		int halfTextWidth = Sprite.textWidth / 2;
		int recalculatedX = x;

		int minY = y + height;

		// The anchor bits follow the MIDP Graphics anchors: 1 HCENTER, 4 LEFT, 8 RIGHT, 2 VCENTER,
		// 16 TOP, 32 BOTTOM. Text that would pass x 168 is right-anchored at 168.
		if(recalculatedX + halfTextWidth > 168)
		{
			recalculatedX = 168;
			alignment &= ~1;
			alignment &= ~4;
			alignment |= 8;
		}
		else if(recalculatedX - halfTextWidth < 4)
		{
			recalculatedX = 4;
			alignment &= ~1;
			alignment &= ~8;
			alignment |= 4;
		}

		// If the label below the point would cross y 200, it is placed above instead,
		// bottom-anchored at y - height.
		if(y < 200 && minY + font.getHeight() > 200)
		{
			alignment &= ~16;
			alignment &= ~2;
			alignment |= 32;
			minY = y - height;
		}

		// A point outside the 176×220 screen suppresses the label.
		if(y > 220 || y < 0 || x > 176 || x < 0)
			minY = -1;

		if (minY != -1)
			Game.drawText(gfx, font, s, recalculatedX, minY, alignment, textColor);
	}

	private static void paintHoleView(Graphics gfx)
	{
		// Draws the overhead hole view: map, aim line or hazard line, balls, name, target balloon,
		// meter, flight and overlays. In the flyover the camera follows flyoverPos.
		if(Game.gameState == 48)
			Game.focusCamera(Game.flyoverPos);
		// The play area starts 16 pixels down, below the black top band.
		int mapX = Game.toMapCoord(Game.cameraPos[0]);
		int mapY = Game.toMapCoord(Game.cameraPos[1]);
		int offsetX = Game.mapToScreenX(mapX) - 0;
		int offsetY = Game.mapToScreenY(mapY) - 16;
		// drawFlags bit 0 records whether the pin is inside the play area from y 16 to 204.
		Game.pinScreenX = 0 - Game.worldToScreenX(Game.cameraPos[0] - Game.pinPos[0]);
		Game.pinScreenY = 16 - Game.worldToScreenY(Game.cameraPos[1] - Game.pinPos[1]);
		Game.drawFlags &= ~1;
		if(Game.pinScreenX >= 0 && Game.pinScreenY >= 16 && Game.pinScreenX < 176 && Game.pinScreenY < 204)
			Game.drawFlags |= 1;
		int x0 = Game.worldToScreenX(Game.ballDrawPos[0]) - offsetX;
		int y0 = Game.worldToScreenY(Game.ballDrawPos[1]) - offsetY;
		int x1 = Game.worldToScreenX(Game.targetPos[0]) - offsetX;
		int y1 = Game.worldToScreenY(Game.targetPos[1]) - offsetY;
		int targetSurface = Game.surfaceAt(Game.targetPos);
		Hud.scrollTo(mapX, mapY);
		Hud.paintMap(gfx);
		// Map content is clipped to the 176×188 play area, and the clip is widened again for the
		// bands and overlays.
		Game.setClip(gfx, 0, 16, 176, 188);
		Game.paintBallLayer(false, 0);
		// A red straight line replaces the aim arc while aiming at surface 4 or a hazard.
		if((targetSurface == 4) || Game.isHazard(targetSurface))
		{
			if(Game.gameState == 0)
			{
				Game.setColor(gfx, 0xff0000);
				gfx.drawLine(x0, y0, x1, y1);
			}
		}else if ((Game.gameState == 0) || (Game.gameState == 2))
			paintAimLine(gfx);
		Game.setClip(gfx, 0, 0, 176, 220);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 16);
		gfx.fillRect(0, 204, 176, 16);
		boolean blinkname = false;
		// The name label is drawn only in states 17, 19 and 48.
		if(Game.gameState == 17 || Game.gameState == 19 || Game.gameState == 48)
			blinkname = true;
		if (!Game.isReplay() || (Game.gameState == 48))
		{
			// Opponent balls
			for(int i = 0; i < 2; i++)
			{
				// The active player, players with status 4 and players who have holed out get no
				// opponent marker. The others are drawn from their saved snapshot.
				if(Game.activePlayer == i || ((Game.getPlayerStatus(i) == 4) || Game.hasHoledOut(i)))
					continue;
				int x = Game.worldToScreenX(Game.savedBallX[i]) - offsetX;
				int y = Game.worldToScreenY(Game.savedBallY[i]) - offsetY;
				// Markers are kept 2 pixels inside the play area bands.
				if(((y + 2) < 204) && ((y - 2) > 16))
					Game.sprites[11].drawFrame(gfx, 1, x, y, 0, 0, 0);
			}

			// The own ball's screen point is also used for the name label below, and the ball is
			// drawn only outside state 0.
			int x = Game.worldToScreenX(Game.ballPos[0]) - offsetX;
			int y = Game.worldToScreenY(Game.ballPos[1]) - offsetY;
			// Own ball
			if(Game.gameState != 0)
				if(((y + 2) < 204) && ((y - 2) > 16))
					Game.sprites[11].drawFrame(gfx, 0, x, y, 0, 0, 0);

		// Player name
		if(((y + 2) < 204) && blinkname)
		{
			if(Game.gameState == 17)
			{
				// In state 17 the name palette alternates each paint as blinkCounter counts down.
				int palette = (--Game.blinkCounter % 2);
				Game.font.setPalette(palette);
			}
		if(!Game.isOnGreen(Game.ballPos))
			{
				String name = Game.getPlayerName(Game.activePlayer);
				// 17 is TOP|HCENTER, with the name 16 pixels below the ball.
				drawLabel(gfx, Game.font, name, x, y, 16, 17, 0,0);
			}
			Game.font.setPalette(0);
		}
	}

		// While aiming, a balloon under the target shows the surface class text, or text 149 for
		// hazards.
		if(Game.gameState == 0)
		{

			String balloonText;
			if(Game.isHazard(targetSurface))
			{
				balloonText = Game.text(149);
			}
			else
			{
				balloonText = Game.text(92 + Game.surfaceClass(targetSurface));
			}

			// Surface 4, hazards and unreachable targets use warning marker 2 and palette 1. An
			// unreachable target also switches the text to 160.
			boolean showShotPower = ((targetSurface == 4) || Game.isHazard(targetSurface) || Game.targetUnreachable);

			if (showShotPower)
			{
				// Markers are skipped when the target is within 24 pixels of the top.
				if(y1 >= 24)
					Game.paintMarker(2,gfx,x1,y1);
				if (Game.targetUnreachable)
				{
					balloonText =  Game.text(160);
				}
			}
			else if (y1 >= 24)
				Game.paintMarker(11,gfx,x1,y1);

			// The club name, text 102 + club, is drawn one line below the balloon.
			String attr = Game.text(102 + Game.club);

			Game.labelFont.measure(balloonText);
			int halfTextWidth  = Sprite.textWidth / 2;

			int recalculatedX = x1 + 0;

			int align = 17;

			// The same edge clamping as drawLabel, with the right edge reduced by hudInset; 24 is
			// TOP|RIGHT and 20 is TOP|LEFT.
			if(recalculatedX  + halfTextWidth > (168 - Game.hudInset))
			{
				recalculatedX  = 168 - Game.hudInset;
				align = 24;
			}
			else if(recalculatedX  - halfTextWidth < 4)
			{
				recalculatedX  = 4;
				align = 20;
			}

			Game.labelFont.setPalette(0);
			Game.labelFont.drawString(gfx, attr, recalculatedX + 0, y1 + 39 + Sprite.lineHeight + 6 , align);

			if (showShotPower)
				Game.labelFont.setPalette(1);

			Game.labelFont.drawString(gfx, balloonText, recalculatedX + 0, y1 + 39, align);
		}

		if(Game.isHuman(Game.activePlayer))
		{
			switch(Game.meterState)
			{
				// State 1 slides the meter left to x 174 and then waits 6 frames in state 2. State
				// 3 slides it back to its rest x and returns to 0.
				case 1:
					Game.meterX -= Game.meterSpeed();
					if(Game.meterX < 174)
					{
						Game.meterX = 174;
						Game.meterState = 2;
						Game.meterDelay = 6;
					}
					break;
				case 3:
					Game.meterX += Game.meterSpeed();
					if(Game.meterX > Game.meterRestX())
					{
						Game.meterX = Game.meterRestX();
						Game.meterState = 0;
					}
					break;
			}
			Game.paintMeter(gfx, Game.meterX, 115);
		}

		// During the flight, frame flightFrame of the path decides the shadow, the ball size and
		// the camera.
		if(Game.gameState == 5)
		{
			if(Game.flightFrame < Game.flightLength)
			{
				int[] point = Game.flightPath[Game.flightFrame];
				// offset is minus half the height, so the icon 38 position is pushed right by z /
				// 2 and down by z.
				int offset = -(point[2] >> 1);
				int z = point[2];
				int shadowX = Game.worldToScreenX(point[0] - offset) - offsetX;
				int shadowY = Game.worldToScreenY(point[1] + z) - offsetY;
				int ballX = Game.worldToScreenX(point[0]) - offsetX;
				int ballY = Game.worldToScreenY(point[1]) - offsetY;
				int xHeight = (point[2] >> 16) >> 1;
				// A ball above ground draws icon 38 at the offset point, and one on the ground
				// draws icon 39 one pixel off the ball. Both stop at shadowEnd.
				if((point[2] >> 16) > 0 && Game.flightFrame < Game.shadowEnd)
					paintIcon(gfx, 38, shadowX, shadowY);
				else
					if(Game.flightFrame < Game.shadowEnd)
						paintIcon(gfx, 39, ballX + 1, ballY + 1);
				if(Game.flightFrame < Game.shadowEnd)
				{
					// The size comes from half the whole-unit height. The spin frame cycles 0..2
					// until spinEnd, and a spinEnd of 0 means it never stops.
					int dist = Game.ballSize(xHeight, 1);
					if((Game.spinEnd == 0) || (Game.flightFrame < Game.spinEnd))
						Game.ballSpinFrame = (Game.ballSpinFrame + 1) % 3;
					paintDistance(gfx, dist, ballX, ballY);
				}
				int ex = point[0];
				int ey = point[1] - point[2];
				// The camera centres on frame 0 and trails the point 3 frames behind at speed 384
				// before landing. It then follows the ball at 256 until slowMotionEnd, and after
				// that it is not moved here.
				if(Game.flightFrame == 0)
					Game.centerCamera(ex, ey);
				else
					if(Game.flightFrame < Game.landingFrame)
					{
						int trailIndex = Game.flightFrame - 3;
						Game.cameraSpeed = 384;
						if(trailIndex < 0)
							trailIndex = 0;
						Game.followCamera(Game.flightPath[trailIndex][0], Game.flightPath[trailIndex][1] - Game.flightPath[trailIndex][2]);
					}else
						if(Game.flightFrame < Game.slowMotionEnd)
						{
							Game.cameraSpeed = 256;
							Game.followCamera(ex, ey);
						}
				Game.paintBallLayer(true, xHeight);
			}
			else
				Game.paintBallLayer(true, 0);
		}
		// The flight status panel is drawn only while path frames remain.
		if(Game.gameState == 5 && Game.flightFrame < Game.flightLength)
			MapView.paintStatus(gfx, 100, 55);

		Game.setClip(gfx, 0, 0, 176, 220);
		Game.paintWind(gfx, 5, 3, 20);
		// The flyover draws four 15-pixel corner brackets instead of the top bar.
		if(Game.gameState == 48)
		{
			Game.setColor(gfx, -56798);
			gfx.drawLine(20, 20, 35, 20);
			gfx.drawLine(20, 20, 20, 35);
			gfx.drawLine(156, 20, 141, 20);
			gfx.drawLine(156, 20, 156, 35);
			gfx.drawLine(156, 200, 141, 200);
			gfx.drawLine(156, 200, 156, 185);
			gfx.drawLine(20, 200, 35, 200);
			gfx.drawLine(20, 200, 20, 185);
		}
		else
			paintTopBar(gfx);
		if((Game.gameState == 5) && Game.spinEnabled)
		{
			Game.sprites[7].drawFrame(gfx, 41, 138, 167, 0,0,0);
			// Centred spin draws frame 11. Otherwise the horizontal and vertical arrows each shift
			// 3 pixels on alternate frames.
			if(Game.spinY == 0 && Game.spinX == 0)
			{
				Game.sprites[8].drawFrame(gfx, 11, 136, 164, 0,0,0);
			}else
			{
				int horizontalFrame = -1;
				if(Game.spinX > 0)
					horizontalFrame = 13;
				if(Game.spinX < 0)
					horizontalFrame = 12;
				if(horizontalFrame != -1)
					Game.sprites[8].drawFrame(gfx, horizontalFrame, 136 + Game.frameCounter % 2 * 3, 164, 0,0,0);
				int verticalFrame = -1;
				if(Game.spinY > 0)
					verticalFrame = 14;
				if(Game.spinY < 0)
					verticalFrame = 15;
				if(verticalFrame != -1)
					Game.sprites[8].drawFrame(gfx, verticalFrame, 136, 164 + Game.frameCounter % 2 * 3, 0,0,0);
			}
		}
		// The meter label sits 14 pixels below the meter's vertical middle.
		if(Game.isMeterShown() && Game.isHuman(Game.activePlayer))
		{
			StatusPanel.paintLabel(gfx, 115 + (Game.meterHeight / 2) + 14);
		}
		Hud.paintFrame(gfx);
	}

	// ===========================================================================
	// PAINT METHODS
	// ===========================================================================

	static void paintObjects(Graphics gfx, int x, int y, int x0, int y0, int w, int h)
	{
		// Rows come from y bounds widened by 120 through rowIndex, with (y0 - 120) << 16 because
		// subtraction binds tighter than the shift. x is also filtered with a 120 margin.
		int start = Game.rowIndex(y0 - 120 << 16);
		int end = Game.rowIndex((y0 + h + 120) << 16);
		int x1 = x0 - 120;
		int x2 = x0 + w + 120;
		// dx and dy move map-space positions to the caller's screen origin.
		int dx = x - Game.mapToScreenX(x0);
		int dy = y - Game.mapToScreenY(y0);
		for(int i = start; i < end; i++)
		{
			// Rows with flag bit 0 clear, or of type 31, are skipped.
			if((Game.objects[i][4] & 0x01) == 0 || (Game.objects[i][3] == 31))
				continue;
			int x3 = Game.objects[i][0] >> 16;
			int y3 = Game.objects[i][1] >> 16;
			if(x1 <= x3 && x3 <= x2)
			{
				int type = Game.objects[i][3];
				int frame = Game.objects[i][9];
				Sprite sprite = Game.getSpriteForType(type);
				// Type 1 always draws frame 29. A negative frame or a missing sprite draws
				// nothing, and field 10 is passed as the draw transform.
				if(type == 1)
					frame = 29;
				if(frame >= 0 && sprite != null)
					sprite.drawFrame(gfx, frame, Game.mapToScreenX(x3) + dx, Game.mapToScreenY(y3) + dy, Game.objects[i][10], 0, 0);
			}
		}
	}

	// Draws the expected flight arc from the ball to the target in 32 segments.
	private static void paintAimLine(Graphics gfx)
	{
		// shift moves the two-segment colour stripes with tickCount, so the arc appears to march.
		// steadyAimLine freezes it.
		int shift = 3 - (Game.tickCount & 3);
		if (Game.steadyAimLine) shift = 0;
		{
			// The 16 matches the top band, as in paintHoleView.
			int dx = 0 - Game.worldToScreenX(Game.cameraPos[0]);
			int dy = 16 - Game.worldToScreenY(Game.cameraPos[1]);
			int x1 = dx + Game.worldToScreenX(Game.ballDrawPos[0]);
			int y1 = dy + Game.worldToScreenY(Game.ballDrawPos[1]);
			int targetDX = Game.targetPos[0] - Game.ballDrawPos[0];
			int targetDY = Game.targetPos[1] - Game.ballDrawPos[1];
			// The loft is rescaled by 4096/3600 into the units Game.sin and Game.cos take.
			int angle = Game.clubLofts[Game.club] * 4096 / 3600;
			// The arc height is the distance times sin/(2·cos) of that angle.
			int height = (int) Game.root((long) targetDX * targetDX + (long) targetDY * targetDY >> 16) * Game.sin(angle) / (2 * Game.cos(angle)) >> 8;
			for(int i = 0; i <= 32; i++)
			{
				// ang runs from 0 to 2048, half of the 4096 that 3600 maps to, so the lift starts
				// and ends at zero and peaks at i = 16. At i = 0 a zero-length segment is drawn.
				int ang = i * 2048 >> 5;
				int x2 = dx + Game.worldToScreenX(Game.ballDrawPos[0] + ((targetDX * i) >> 5));
				int y2 = dy + Game.worldToScreenY(Game.ballDrawPos[1] + ((targetDY * i) >> 5)) - ((height * Game.sin(ang)) >> 12);
				// Bit 1 of shift picks the colour, so colours switch every two segments.
				Game.setColor(gfx, ((shift & 2) != 0) ? 16776994 : 7842304);
				shift++;
				gfx.drawLine(x1, y1, x2, y2);
				x1 = x2;
				y1 = y2;
			}
		}
	}

	static void paintTopBar(Graphics gfx)
	{
		// The bar is drawn only while a non-human player who has not holed out is active.
		if ((Game.isHuman(Game.activePlayer)) || Game.hasHoledOut(Game.activePlayer))
			return;
		Game.setClip(gfx, 0, 0, 176, 220);
		Game.setColor(gfx, 0);
		gfx.fillRect(0, 0, 176, 34);
		Game.setColor(gfx, 65535);
		gfx.fillRect(0, 32, 176, 2);
		// The title alternates every 12 time units.
		String strTitle = Game.getTime() % 24 < 12 ? Game.text(423) + " " + Game.text(165) : Game.text(168);
		Game.font.setPalette(0);
		Game.font.drawString(gfx, strTitle, 88, 17, 3);
	}

	private static void paintDistance(Graphics gfx, int distance, int x, int y)
	{
		// distance is capped at 100 + 10·ballSizeLimit. Example: 120 gives frame 27 - 2·3 = 21,
		// and the spin frame then adds 0..2.
		if(distance > (100 + Game.ballSizeLimit * 10))
			distance = 100 + Game.ballSizeLimit * 10;
		int frame = 27;
		// Values below 100 truncate toward zero, so 95 still gives frame 27.
		frame -= ((distance - 100) / 10) * 3;
		Game.ballFrame = frame;
		paintIcon(gfx, Game.ballFrame + Game.ballSpinFrame, x, y);
	}

	static void paintIcon(Graphics gfx, int frame, int x, int y){
		// Frames below 38 are centred on (x, y), and higher frames use (x, y) as given.
		if (frame < 38){
			int w = Game.ballSprites.frameWidth(frame);
			int h = Game.ballSprites.frameHeight(frame);
			Game.ballSprites.drawFrame(gfx, frame, x - (w >> 1), y - (h >> 1), 0, 0, 0);
		} else {
			Game.ballSprites.drawFrame(gfx, frame, x, y, 0, 0, 0);
		}
	}

	public static void allocateArrays(){
		// Each 36-entry trail array is allocated only once, and existing arrays are kept as they
		// are.
		if(Game.trailX == null)
			Game.trailX = new int[36];
		if(Game.trailY == null)
			Game.trailY = new int[36];
		if(Game.trailZ == null)
			Game.trailZ = new int[36];
		if(Game.trailFlags == null)
			Game.trailFlags = new short[36];
	}

	static void startShot(boolean resetstats)
	{
		// In view 0, a locked input ignores the call.
		if(Game.viewMode == 0 && Game.inputLocked)
			return;
		Game.redrawBackground = true;
		Game.redrawHud = true;
		Game.redrawPartial = false;
		Player.updateHeading();
		Game.clearTexts();
		Hud.finishText();
		// On the green only the map view is reset, and aim and wind setup are skipped.
		if(Game.isOnGreen(Game.ballPos))
		{
			MapView.resetMapView();
			return;
		}
		StatusPanel.clearMessageFlag(true);
		Game.activeTip = null;
		if(Game.viewMode != 0)
			Game.inputLocked = false;
		Game.holeStarted = false;
		// resetstats points the aim at the target, clears the offsets and uses zoom 2 when the
		// ball is more than 110 from the pin.
		if(resetstats)
		{
			Game.aimOffsetX = 0;
			Game.aimOffsetY = 0;
			Game.aimTimer = 0;
			Game.aimAngle = Game.angleTo(Game.targetPos[0] -Game.ballPos[0], Game.targetPos[1] -Game.ballPos[1]);
			Game.aimCos = Game.cos(Game.aimAngle);
			Game.aimSin = Game.sin(Game.aimAngle);
			Game.startAimAngle = Game.aimAngle;
			Game.zoomLevel = 0;
			if(Game.distance(Game.ballPos, Game.pinPos) > 110)
				Game.zoomLevel = 2;
		}
		// The club is reselected only from state 0.
		if(Game.gameState == 0)
			selectClubForState();
		setMode(0);
		Game.drawFlags |= 2;
		// Wind push derived from the wind angle and strength.
		int windPush = Game.cos((Game.windAngle << 12) / 360);
		windPush = (int)(65536L * (long)windPush * (long)Game.windStrength / 77824L);
		// The fill value has the sign opposite to the push.
		int sign = windPush >= 0 ? -1 : 1;
		// Example: |push| of 0x8000 gives 0x8000 >> 14 = 2, so div = 2 and add = ±32768. A push of
		// 0x10000 gives div 0 and ±65536.
		int div = (4 - (Game.absolute(windPush) >> 14));
		int add = div == 0 ? 65536 * sign : (65536 / div) * sign;
		Hud.fillWithValue(add);
		// aimDirection is the flat vector from ball to target. aimProbe is that direction
		// normalized, scaled by 40·16384 and offset by -4096 in y, from the ball.
		Game.copyVector(Game.aimDirection, Game.targetPos);
		Game.subtractVector(Game.aimDirection, Game.ballPos);
		Game.aimDirection[2] = 0;
		Game.copyVector(Game.aimProbe, Game.aimDirection);
		Game.normalize(Game.aimProbe);
		Game.scaleVector(Game.aimProbe, 40 * 16384);
		Game.offsetVector(Game.aimProbe, 0, -4096);
		Game.addVector(Game.aimProbe, Game.ballPos);
		// Hazards and surface 4 at the probe point set aimBlocked.
		int probeSurface = Game.surfaceAt(Game.aimProbe);
		if(!Game.isHazard(probeSurface) && (probeSurface != 4))
			Game.aimBlocked = false;
		else
			Game.aimBlocked = true;
		Hud.refresh();
		// The delays are reset, and setMode(0) runs again to mark the view changed after the
		// refresh.
		Game.pendingDelay = 0;
		Game.aimDelay = 12;
		setMode(0);
	}

	static void initBuffers()
	{
		// Each of the 46 slots gets a new 200-byte buffer on every call, and its state is set to
		// 0.
		for(int i = 0; i < 46; i++)
			Game.opponentImages[i] = new byte[200];
		for(int i = 0; i < 46; i++)
			Game.opponentImageStates[i] = 0;
	}

}
