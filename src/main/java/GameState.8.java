/*
 * Holds a game canvas's state in static fields (score, meter, HUD, phase timers, sprite fonts)
 * that the methods below read and change. checkCollision tests the squared distance from the first
 * actorPool point. The two binary searches invert the percent scaling that scaledValue and
 * computeValue apply: linear when classify returns 1, quadratic otherwise. drawHud paints the
 * meter bar, the accuracy gauge and a level label from meterState, meterValue, markerValue and
 * animTick. updatePhase and advancePhase step gameState through a countdown kept in idleTimer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements Runnable {
	private static final int WHITE = 0x00FFFFFF, DARKBLUE = 0x00353535,
			BLACK = 0x000000;

	public static int score;
	static boolean paused;
	static TextRenderer fontMedium;
	static TextRenderer fontDefault;
	public static String statusText;
	static int gameMode;
	static boolean GamePause;
	static TextRenderer[] sprites;
	public static boolean isFullscreenOn;
	public static boolean showHelpOverlay;
	public static boolean showHintsEnabled;
	public static boolean optionEnabled;
	static int nextState;
	static byte[] animSprites;
	static int hudMode;
	static int[] savedPos;
	static int levelIndex;
	static int[] actorPool;
	static int levelNumber;
	static int levelStart;
	static int panelState;
	public static int currentLockId;
	static byte menuCooldown;
	static Entity entity;
	static int meterState;
	static int meterValue;
	static int markerValue;
	static int heldMeterValue;
	static int maxScore;
	public static int animTick;
	static int gameState;
	private static int idleTimer;
	public static boolean isLevelComplete;
	static int stateTimer;
	static boolean gameOverFlag;
	static boolean levelStarted;
	static int frameIndex;
	static int subMode;

	/**
	 * Each difference is shifted right 8 before squaring, which keeps the sum small. While
	 * menuCooldown is positive this always returns false. Example: differences of 0x6000 become 96
	 * each, giving 18432 (0x4800), which is below 0x9000, so handleHit runs and the method returns
	 * true.
	 */
	static boolean checkCollision(int[] current, int[] result) {
		long l2 = actorPool[0] - current[0] >> 8;
		long l3 = actorPool[1] - current[1] >> 8;
		long l4 = l2 * l2 + l3 * l3;
		if (menuCooldown > 0) {
			return false;
		}
		if (l4 < 0x48000L) {
			if (l4 < 0x9000L) {
				HitRect.handleHit(current, result);
			}
			return true;
		}
		return false;
	}

	// Binary search for the percentage whose scaled value matches the given one.
	static int findLevelByValue(int value) {
		int low = 0;
		int high = getLaneRowValue(levelIndex);
		int realLow = 0;
		int realHigh = 100;
		int realCenter;
		int center;
		// The range check runs on every pass against the narrowing low and high bounds, so an
		// out-of-range value gives -1. Once the bounds are adjacent, realHigh is returned, so a
		// value between two percentages rounds up. Example: linear with a row value of 200 and a
		// value of 150: the centre 50 gives 100, which is too low, then 75 gives 150, so 75 is
		// returned.
		while (realLow < realHigh) {
			if (value < low || value > high) {
				return -1;
			}
			realCenter = realLow + realHigh >> 1;
			center = scaledValue(levelIndex, realCenter);
			if (realLow == realCenter
					|| realHigh == realCenter) {
				return realHigh;
			} else if (center == value) {
				return realCenter;
			} else if (center < value) {
				low = center;
				realLow = realCenter;
			} else {
				high = center;
				realHigh = realCenter;
			}
		}
		return realHigh;
	}

	// Same search as above, on the fixed-point (<< 16) column value.
	static int findLevelByCost(int cost) {
		int v = 0;
		// The upper bound is in 16.16 fixed point, so cost must be shifted the same way.
		int c = getLaneColumnValue(levelIndex) << 16;
		int l = 0;
		int r = 100;
		while (l < r) {
			if (cost < v || cost > c) {
				return -1;
			}
			int mid = l + r >> 1;
			// The quadratic branch divides before shifting, so its fraction is lost. Example with
			// a column value of 10 and mid 50: linear gives 327680, quadratic gives 2 << 16 =
			// 131072.
			int n = classify(levelIndex) == 1
					? (getLaneColumnValue(levelIndex) << 16) * mid / 100
					: getLaneColumnValue(levelIndex) * mid * mid / 10000 << 16;
			if (l == mid
					|| r == mid) {
				return r;
			} else if (n == cost) {
				return mid;
			} else if (n < cost) {
				v = n;
				l = mid;
			} else {
				c = n;
				r = mid;
			}
		}
		return r;
	}

	/**
	 * Uses the same curve as scaledValue but on the column value, unshifted. Example, quadratic:
	 * 200 at 50 percent gives 200*2500/10000 = 50.
	 */
	static int computeValue(int diff, int percent) {
		return classify(diff) == 1 ? getLaneColumnValue(diff) * percent / 100
				: getLaneColumnValue(diff) * percent * percent / 10000;
	}

	private static int scaledValue(int difficulty, int level) {
		return classify(difficulty) == 1 ? getLaneRowValue(difficulty) * level / 100
				: getLaneRowValue(difficulty) * level * level / 10000;
	}

	public static int getMaxScore() {
		return maxScore;
	}

	/**
	 * In these states drawHud shows the live meterValue; otherwise it shows heldMeterValue.
	 */
	public static boolean isMeterLow() {
		return meterState <= 2;
	}

	static void drawHud(Graphics g, int x, int y) {
		if (hudMode != 0 && frameIndex != 60) {
			return;
		}
		// panelState 2 hides the accuracy gauge and moves the bar 26 pixels right into a narrower
		// frame.
		boolean showAccuracy = panelState != 2;
		if (!showAccuracy) {
			x += 26;
			g.setColor(BLACK);
			g.drawRect(86, y + 305 - 1, 108, 14);
		} else {
			g.setColor(BLACK);
			g.drawRect(60, y + 305 - 1, 162, 14);
		}
		g.setColor(WHITE);
		g.drawRect(x + 61, y + 305, 106, 12);
		g.setColor(BLACK);
		g.drawRect(x + 61 + 1, y + 305 + 1, 104, 10);
		g.setColor(DARKBLUE);
		g.fillRect(x + 63, y + 307, 103, 9);
		sprites[14].drawFrame(g, 4, x + 63, y + 301, 0, 0, 0);
		sprites[14].drawFrame(g, 5, x + 114, y + 301, 0, 0, 0);
		sprites[14].drawFrame(g, 6, x + 166, y + 301, 0, 0, 0);
		int markerX;
		if (meterState != 0 && meterState != 9) {
			int value;
			if (isMeterLow()) {
				value = meterValue;
			} else {
				value = heldMeterValue;
			}
			// Maps the integer percent onto 103 pixels; 50 << 16 gives 51. The clip starts at 106
			// - fillWidth, so the fill grows leftward from the right end.
			int fillWidth = (value >> 16) * 103 / 100;
			// the bar blinks while in state 3
			boolean blinkOff = meterState == 3 && animTick % 2 < 1;
			if (!blinkOff) {
				g.setClip(x + 60 + (106 - fillWidth), y + 307, fillWidth, 9);
				drawGradientRight(g, x + 60 + 55, y + 307, 53, 9, -1118720, -12541912);
				drawGradientRight(g, x + 60 - 51 + 55, y + 307, 54, 9, -1171456, -1118720);
				g.setClip(0, 0, 240, 320);
			}
			// In active states the marker is measured from the right edge at 169; in states 0 and
			// 9 it is measured from the left at 63.
			markerX = 169 - (markerValue >> 16) * 103 / 100;
			if ((isMeterLow() || meterState == 3) && !blinkOff) {
				sprites[14].drawFrame(g, 2, 60 - fillWidth + x + 106, y + 307 - 1, 0, 0, 0);
			}
			// 6553600 is 100 << 16, so this label shows only at a full value.
			if (meterState >= 3 && value >= 6553600 && !blinkOff) {
				fontDefault.setStyle(0);
				fontDefault.drawString(g, describeCode(158), fillWidth + 63 + x - 145, y + 307 + 4 - 15, 6);
			}
		} else {
			markerX = 63 + (markerValue >> 16) * 103 / 100;
		}
		// The step is kept in 16.16 fixed point so the 19 ticks spread over 103 pixels without
		// adding up rounding error. The middle tick (i == 10) is tallest, and ticks at multiples
		// of 5 are medium.
		int tickX = (63 << 16) + (103 << 16) / 20;
		for (int i = 1; i < 20; i++) {
			int tickHeight;
			if (i == 10) {
				tickHeight = 4;
			} else if (i % 5 == 0) {
				tickHeight = 3;
			} else {
				tickHeight = 2;
			}
			g.setColor(WHITE);
			g.fillRect((tickX >> 16) + x, y + 307, 1, tickHeight);
			tickX += (103 << 16) / 20;
		}
		int markerPos = markerX + x;
		if (showAccuracy) {
			g.setColor(WHITE);
			g.drawRect(167, y + 305, 54, 12);
			drawGradientLeft(g, 195, y + 307, 25, 9, -12260354, -16776961);
			drawGradientLeft(g, 169, y + 307, 26, 9, -16776961, -12260354);
			g.setColor(BLACK);
			g.drawRect(167 + 1, y + 305 + 1, 52, 10);
			g.setColor(-16711936);
			g.fillRect(194, y + 307, 2, 9);
			if (meterState >= 4 && meterState <= 8) {
				int offset;
				if (meterState != 6 && meterState != 5 && meterState != 8) {
					offset = 0;
				} else {
					offset = meterValue >> 16;
				}
				// State 5 blinks with animTick; states 4, 6 and 8 always draw the cursor.
				if (meterState == 6 || meterState == 4 || meterState == 8
						|| meterState == 5 && animTick % 2 < 1) {
					int cursorX;
					if (meterState == 4) {
						cursorX = (meterValue >> 16) * 103 / 100 + 62;
					} else {
						// Centres on the line at 194-195: an offset of 10 gives 221 and -10 gives
						// 169.
						cursorX = offset * 52 / 20 + 195;
					}
					sprites[14].drawFrame(g, 2, cursorX, y + 307 - 1, 0, 0, 0);
				}
			}
		}
		sprites[14].drawFrame(g, 0, markerPos, y + 307 + 9, 0, 0, 0);
		g.setColor(BLACK);
		g.drawRect(x + 32 - 1, y + 305 - 1, 29, 14);
		g.setColor(WHITE);
		g.drawRect(x + 32, y + 305, 27, 12);
		g.setColor(BLACK);
		g.drawRect(x + 32 + 1, y + 305 + 1, 25, 10);
		g.setColor(DARKBLUE);
		g.fillRect(x + 34, y + 307, 24, 9);
		fontMedium.setStyle(0);
		if (gameMode == 11) {
			String label = "";
			// Sub-modes not listed here leave the label empty.
			switch (subMode) {
				case 0:
				case 2:
				case 3:
					label = describeCode(102);
					break;
				case 4:
					label = describeCode(111);
					break;
				default:
					break;
			}
			fontMedium.drawString(g, label, x + 46, y + 311, 3);
			return;
		}
		fontMedium.drawString(g, describeCode(102 + levelIndex), x + 46, y + 311, 3);
	}

	/**
	 * States 2 and above return to 0 with a short timer of 6; state 1 re-arms 45; state 0 is left
	 * unchanged.
	 */
	private static void updatePhase() {
		if (gameState >= 2) {
			idleTimer = 6;
			gameState = 0;
			return;
		}
		if (gameState == 1) {
			idleTimer = 45;
		}
	}

	/**
	 * State 3 is final. Each time idleTimer drops below zero the state steps 0→1→2→3. The 1→2 step
	 * gets 6 ticks, and state 3 sets its flags and an effectively endless timer. States 4 and 5
	 * only re-arm 45.
	 */
	static void advancePhase() {
		if (gameState == 3) {
			return;
		}
		if (--idleTimer < 0) {
			switch (gameState) {
				case 0:
					gameState = 1;
					break;
				case 1:
					if (gameState != 2) {
						idleTimer = 6;
						gameState = 2;
					}
					return;
				case 2:
					gameOverFlag = true;
					levelStarted = true;
					gameState = 3;
					idleTimer = Integer.MAX_VALUE;
					return;
				case 4:
				case 5:
					break;
				default:
					return;
			}
			idleTimer = 45;
		}
	}

	public static void setNextState(int state) {
		nextState = state;
		// stateTimer is reset before applyNextState runs. isLevelComplete is cleared before
		// dispatching, so each raise dispatches once.
		stateTimer = 0;
		applyNextState();
		if (isLevelComplete) {
			isLevelComplete = false;
			Events.dispatch();
		}
	}
}
