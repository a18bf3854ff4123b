/*
 * Holds the game's shared static state, such as map sizes, positions kept scaled by 65536, tile
 * tables and text panels, together with the per-frame logic and lookups that read it. updateGame
 * runs one step. It builds a hint message for the selected unit from tile and route checks and
 * keeps it on screen through the cooldown counter. When the counter runs out it moves to sub-state
 * 19, or, after battle result 3, counts activeLimit down before moving to sub-state 52. The
 * loaders fill paletteMap, tileAtlasIds and the panels from an open resource stream, and the tile
 * lookups need them, so the loaders must run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {

	static final int[] groupBase;
	static final int SCALE;

	static boolean gameOver;

	public static int targetX;
	public static int targetY;
	static boolean cursorMoved;
	static boolean keyFired;
	public static int lives;
	static boolean playerTurn;
	public static boolean isActive;

	static TextRenderer headerPanel;
	static TextRenderer footerPanel;
	static TextRenderer sidePanel;
	static TextRenderer mainPanel;
	static TextRenderer popupPanel;
	static TextRenderer messagePanel;

	public static String statusText;
	static int tickCount;
	static boolean redrawNeeded;

	static long frameDelay;
	public static boolean fireHeld, downHeld, jumpHeld, keyPrev;
	public static boolean fullscreen, exitRequested, paused, hintsOn;

	static int[] tempVector;
	private static int[] fallbackBuffer;
	static short[] spriteTable;
	static byte[] soundData;
	static Actor[] actors;
	static int[] workBuffer;
	static int currentLevel;
	static int currentRound;
	static byte[][] levelData;
	static int[] lastPos;
	static int[] nextPos;
	static byte[] mapBytes;
	static int selectedUnit;
	static int[] startPos2;
	static int[] currentPos;

	private static int hudOffset;

	static byte maxLevel;
	static int cooldown;
	static final int[][] offsetTable;
	static int mapSize;
	static int mapWidth2;
	static int mapHeight;
	static int[] targetPos;
	static int[] altPos;
	static boolean bonusAwarded;
	static boolean bonusDone;
	static int score;
	public static int activeLimit;
	static int mapWidth;
	static int mapHeight2;
	static byte[] tileIndex;
	static byte[] tileFlags;
	static TextRenderer tilePanel;

	private static byte []paletteMap;

	static short[] tileIds;
	static TextRenderer activeBank;
	private static int pixelShift;

	private static TextRenderer overlay;

	static int subState;
	static int[] stageNameIds;
	static short[] cellFlags;
	static int[] sceneStates;
	static int[][] frameTable;
	static int[][] cellScores;
	static byte cardTable[][];
	static byte[][] frameBytes;

	private static byte fontStyle;

	static String statusText2;
	static short[] levelTable3;
	static final int blockedFlagsA[];
	static final int blockedFlagsB[];
	private static int xOffsetsA[];
	private static int xOffsetsB[];
	private static int xOffsetsC[];
	static TextRenderer iconA;
	static TextRenderer aboutScreen;
	private static TextRenderer coinSprite;
	private static TextRenderer altSprites;
	static short[] tileAtlasIds;
	static byte[] colorMap;
	static int[] gridValues;
	static int battleResult;
	static int pendingScreen;
	static int progressMax;
	static int progressValue;
	static int pendingCount;
	static int originX;
	static int originY;
	static int gridW;
	private static int[] cacheA;
	static boolean isFirstRun;
	static int exitReason;
	static boolean flipped;
	static final int[][][] layoutTable;
	static int maxStageIndex;
	static boolean ended;

	private static Display display;
	private static MIDlet midlet;

	public static void updateGame() {
		if (!isEngineReady())
			tryStart();

		// A cooldown of -1 means no message is showing, and only then are the hints checked. If a
		// hint is shown, cooldown becomes 35 and is decremented each frame until it reaches 0,
		// which lets the code below run. If nothing is shown, the value drops to -2 and is set
		// back to -1 further down.
		if (cooldown == -1) {
			String s = "";
			boolean flag = false;
			int l = -2;
			boolean flag1 = false;
			// The first hint needs all of these: the selected unit's bit in fontStyle is clear,
			// startPos2 is off the route, the tile under currentPos is kind 2, and maxLevel is
			// below the block value minus one.
			if ((fontStyle & (1 << selectedUnit)) == 0
					&& !isOnRoute(startPos2)
					&& normalizeIndex(tileAtPos(currentPos)) == 2
					&& maxLevel < getBlockAt(currentLevel, currentRound) - 1) {
				flag1 = true;
				if (battleResult != 3) {
					flag = true;
					s += describeCode(128);
					l = -1;
				}
			}
			boolean flag2 = false;
			if (isLaneEmpty(selectedUnit) && !isOnRoute(startPos2)
					&& isOnRoute(currentPos)
					&& pointDistanceInt(currentPos, altPos) < 6
					&& battleResult != 3) {
				if (flag)
					s += "\n";
				s += describeCode(127);

				flag = true;
				l = -1;
				flag2 = true;
			}
			// Code 141 is put in front of the text without setting flag, so it appears only when
			// another hint has already set flag.
			if (isLaneEmpty(selectedUnit)) {
				if (flag1 && progressValue == progressMax && pendingCount == 0)
					s = describeCode(141) + "\n" + s;

				else if (normalizeIndex(tileAtPos(currentPos)) == 2
						&& !isOnRoute(startPos2) && !flag2
						&& battleResult != 3) {
					s = describeCode(129) + "\n" + s;
					flag = true;
				}
			}
			if (flag) {
				// Returning here skips both the cooldown and the fontStyle bit, so the same checks
				// run again on the next frame.
				if (isTransitioning())
					return;
				pressKey(l);
				Renderer.showMessage(messagePanel, 0);
				Renderer.setPopup(popupPanel, 0);
				layoutText(s, 120, 160, 3, 6, 106, 25);

				cooldown = 35;
			}
			// each unit shows the hint only once
			if (flag1)
				fontStyle |= 1 << selectedUnit;
		}
		cooldown--;

		// Setting cooldown to 0 after the decrement ends any message at once and lets the code
		// below run on this same frame.
		if (exitRequested) {
			exitReason = 4;
			cooldown = 0;
		}
		if (cooldown > 0)
			return;
		cooldown = -1;
		if (isLaneEmpty(selectedUnit) || !flipped) {
			if (battleResult == 3) {
				// An activeLimit of -1 is a marker that is only turned into 0 on the first pass.
				// After that, a start value of 2 gives two more returning passes before the
				// post-decrement test finds 0 and moves to sub-state 52.
				if (activeLimit == -1) {
					activeLimit = 0;
					return;
				}
				if (activeLimit-- == 0) {
					if (bonusAwarded && !bonusDone) {
						bonusAwarded = false;
						bonusDone = true;
					}
					setSubState(52);
					cooldown = -1;
					pendingScreen = 11;
					return;
				}
				return;
			}
			// Clearing isFirstRun makes sure the -1 key is queued only once.
			if (isOnRoute(startPos2) && isFirstRun) {
				enqueueKey(-1);
				isFirstRun = false;
			}
		}
		setSubState(19);
	}

	/**
	 * Reads table 4 of resource /16 and maps each non-negative entry of table to a byte of it, so
	 * negative entries leave 0 in paletteMap. Any exception is discarded, and the input array is
	 * returned unchanged.
	 */
	public static short[] buildPaletteMap(short table[])
	{
		try {
			loadResource("/16");

			tilePanel = createPanel(0, 1, false, true);
			byte aBytes[] = readBytes(4);

			paletteMap = new byte[table.length];
			for (int i = 0; i < table.length; i++)
				if (table[i] >= 0)
					paletteMap[i] = aBytes[table[i]];
		}
		catch (Exception e) {
		}
		return table;
	}

	/**
	 * Copies table into tileAtlasIds and reads colorMap before closeStream, so it must be the last
	 * read from the stream that is currently open.
	 */
	public static short[] loadTileMap(short table[])
	{
		colorMap = readBytes(3);
		int i = table.length;
		tileAtlasIds = new short[i];
		
		System.arraycopy(table, 0, tileAtlasIds, 0, i);
		try 
		{
			activeBank = createPanel(1, 1, false, true);
			closeStream();
			System.gc();
			
		}
		catch (Exception e)
		{
		}
		return table;
	}

	// Reads little-endian shorts after a 5-byte header.
	static short[] parseShorts(byte data[])
	{
		// A 9-byte array gives count 2, a trailing odd byte is ignored, and bytes 0x34, 0x12
		// become 0x1234.
		int count = (data.length - 5) / 2;
		short[] result = new short[count];
		int pos = 5;
		for (int i = 0; i < count; i++)
			result[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
		return result;
	}

	/**
	 * Positions come in scaled by 65536, and tiles are 16 pixels wide. For a tile of kind 2,
	 * cacheA holds three ints for each 8-pixel cell counted from originX and originY. With an
	 * offset of (20, 9) and gridW 10 the index is (2 + 1*10)*3 = 36. Every other case copies
	 * fallbackBuffer.
	 */
	private static void clipToBounds(int vector[], int i, int j)
	{
		int k = i >> 16;
		int l = j >> 16;
		if (k < 0 || l < 0 || k >> 4 >= mapWidth || l >> 4 >= mapHeight2) {
			copyVector(vector, fallbackBuffer);
			return;
		}
		int i1;
		if ((i1 = tileIndexAt(k, l)) == 2) {
			int j1;
			if ((j1 = ((k - originX) / 8 + (l - originY) / 8 * gridW) * 3) < 0
					|| j1 >= cacheA.length) {
				copyVector(vector, fallbackBuffer);
				return;
			}
			setVector(vector, fixedMul(cacheA[j1], pixelShift),
					fixedMul(cacheA[j1 + 1], pixelShift), cacheA[j1 + 2]);

			normalizeVector(vector);
		}
		else
			copyVector(vector, fallbackBuffer);
	}

	/**
	 * The position is shifted down to pixels and counts as on the route only for tile kind 2.
	 */
	static boolean isOnRoute(int pos[]) {
		int i = pos[0];
		int j = pos[1];
		i = i >> 16;
		j = j >> 16;
		if (tileIndexAt(i, j) == 2)
			return true;

		return false;
	}

	static void updateHeight(int pos[]) {
		// Only the z component is changed, sampled from x and y.
		pos[2] = sampleHeight(pos[0], pos[1]);
	}
	
	private static boolean isInBounds(int pos[]) {
		// The raw values are compared with no shift, against mapWidth2 and mapHeight.
		if (pos[0] < 0 || pos[1] < 0 || pos[0] >= mapWidth2
				|| pos[1] >= mapHeight)
			return false;
		return true;
	}

	
	static void updateSelection(int i) {
		// Unit 0 uses maxStageIndex and any other unit uses its stage state, each minus one.
		// setIndex is called only when the value changes.
		int j = selectedUnit == 0 ? maxStageIndex : getStageState(selectedUnit);
		j--;
		if (overlay.getIndex() != j)
			overlay.setIndex(j);
	}

	static void applyDifficulty(int i, int j) {

		// Score 4 gives -36, scores 1 to 3 give -47 and any other score gives -55, whatever i is.
		// The actor then starts with i and j.
		if (score == 4) {
			if (i == 7)
				hudOffset = -36;
			else
				hudOffset = -36;
		} else if (score == 3) {
			if (i == 4)
				hudOffset = -47;
			else
				hudOffset = -47;
		} else if (score == 2) {
			if (i == 4)
				hudOffset = -47;
			else
				hudOffset = -47;
		} else if (score == 1) {
			if (i == 2)
				hudOffset = -47;
			else
				hudOffset = -47;
		} else
			hudOffset = -55;

		actors[0].start(i, j);
	}

	static boolean isEngineReady() {
		int i = 0;

		// A missing actor counts as ready.
		if (actors[0] == null)
			return true;
		return actors[0].isIdle();
	}

	static void tryStart() {

		// This parses as (ready and valid and flipped) or ended, so ended on its own skips the
		// sprite update.
		if (isEngineReady() && isValidStage(selectedUnit) && flipped || ended)
			return;

		updateSprite(0);
	}
	
	static void setSubState(int i) {
		// The new value is always stored, but only sub-state 0 also adds the menu buttons.
		subState = i;
		switch (i) {

		case 0: {
			addMenuButtons();
			break;
		}
		}
	}

	public static void loadAssets2() {
		loadResource("/18");
		// For i from 0 to 6 it reads tables 4 to 10 into cardTable and 11 to 17 into frameBytes,
		// so both arrays need at least seven rows.
		for (int i = 0; i <= 6; i++) {
			cardTable[i] = readBytes(i + 4);
			frameBytes[i] = readBytes(i + 11);
		}
		iconA = createPanel((0 + groupBase[currentRound]), 1, true, true);
		aboutScreen = createPanel(3, 0, false, false);
		closeStream();
	}

	static void loadStageScreen(int i) {
		int j = groupBase[i];
		// Groups 3 and 4 share group 1's panel. altSprites is loaded only for group 0, or for
		// group 2 on even rounds.
		if (j == 3 || j == 4)
			j = 1;

		coinSprite = createPanel(j + 1, 1, true, true);
		System.gc();
		if (j == 0 || (j == 2 && currentRound % 2 == 0))
			altSprites = createPanel(2, 1, true, true);
	}

	static int getCellFlagA(int i)
	{
		// The three getters return 4-bit fields, with A in bits 0 to 3, B in bits 4 to 7 and C in
		// bits 8 to 11. For example, 0x321 gives 1, 2 and 3.
		return cellFlags[i] & 0xf;
	}

	static int getCellFlagB(int i)
	{
		return cellFlags[i] >> 4 & 0xf;
	}

	static int getCellFlagC(int i)
	{
		return cellFlags[i] >> 8 & 0xf;
	}

	static int toPercent(int i)
	{
		// This equals i*20, so 3 gives 60 and 5 gives 100.
		return (i * 100) / 5;
	}

	static int getLevelValue(int i, int j)
	{
		// Each row j holds five values, and i runs from 1 to 5.
		return levelTable3[j * 5 + (i - 1)];
	}

	static int getSpriteOffset()
	{
		// The tile kind under startPos2 chooses the offset table, which is indexed by field C of
		// the selected unit. Kind 2 and unlisted kinds return fixed values.
		int i = tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16);
		if (i == 6) {
			return xOffsetsA[getCellFlagC(selectedUnit)];
		} else if (i == 0) {
			return xOffsetsB[getCellFlagC(selectedUnit)];
		} else if (i == 3) {
			return xOffsetsC[getCellFlagC(selectedUnit)];
		} else if (i == 3) {
			return xOffsetsC[getCellFlagC(selectedUnit)];
		} else if (i == 2) {
			return 68812;
		} else {
			return 91750;
		}
	}

	static int getVelocityDelta(int i)
	{
		// Kind 6 is handled like kind 0. The blockedFlagsA match is tested first and gives the
		// negative delta, a blockedFlagsB match gives the positive one, and otherwise the result
		// is 0.
		int j = tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16);
		if (j == 6) {
			j = 0;
		}
		if ((j == 1 && blockedFlagsA[i] == 0)
				|| (j == 0 && blockedFlagsA[i] == 2)
				|| (j == 3 && blockedFlagsA[i] == 1)) {
			return -26214;
		}
		if ((j == 1 && blockedFlagsB[i] == 0)
				|| (j == 0 && blockedFlagsB[i] == 2)
				|| (j == 3 && blockedFlagsB[i] == 1)) {
			return 26214;
		} else {
			return 0;
		}
	}

	static int getScaledStep() {
		// The offset is multiplied by 4.
		return getSpriteOffset() << 2;
	}

	static int getRangeGroup(int i) {
		// Values up to 8, negatives included, fall in group 0.
		if (i <= 8)
			return 0;
		return 1;
	}

	public static int getTileAt2(int i, int j) {
		// Coordinates are pixels. Beyond the left or top edge the pixel value becomes 0, and
		// beyond the right or bottom edge it becomes 15 in the last tile.
		int i1 = j;
		int l6 = i;
		int l = i >> 4;
		int k = j >> 4;
		// clamp to the map edges
		if (l6 < 0) {
			l = 0;
			l6 = 0;
		}
		if (l >= mapWidth) {
			l = mapWidth - 1;
			l6 = 15;
		}
		if (i1 < 0) {
			k = 0;
			i1 = 0;
		}
		if (k >= mapHeight2) {
			k = mapHeight2 - 1;
			i1 = 15;
		}
		int k2 = l + k * mapWidth;
		int tile = tileIds[k2] & 0xffff;
		int map = tileIndex[k2] & 0xff;
		// The tile id 0xffff, or a negative tileTypeAt result, falls back to paletteMap through
		// tileIndex.
		if (tile == 0xffff) {
			return normalizeIndex(paletteMap[map] & 0xff);
		}
		int tileType = tileTypeAt(l6, i1, k2);
		if (tileType < 0) {
			return normalizeIndex(paletteMap[map] & 0xff);
		}
		return normalizeIndex(tileType);
	}

	static boolean isValidStage(int stageIndex) {
		// Only states 1 to 5 count as valid.
		if (sceneStates[stageIndex] >= 1 && sceneStates[stageIndex] <= 5)
			return true;
		else
			return false;
	}

	private static int getLaneRowValue(int laneIndex) {
		// Both lane getters read the row of the selected unit.
		return frameTable[selectedUnit][laneIndex];
	}

	static int getLaneColumnValue(int laneIndex) {
		return cellScores[selectedUnit][laneIndex];
	}

	static boolean isLaneEmpty(int laneIndex) {
		if (getStageState(laneIndex) == 0)
			return true;
		else
			return false;
	}

	static String getStageName(int stageIndex) {
		return describeCode(stageNameIds[stageIndex]);
	}

	static String stripPrefix(String s) {
		// Removes everything up to and including the first space, so "A B C" becomes "B C". Text
		// with no space comes back as it is.
		int i = s.indexOf(" ");
		if (i >= 0)
			return s.substring(i + 1, s.length());
		return s;
	}

	private static int getGridValue(int i, int j) {
		// Each row holds seven values.
		return gridValues[j * 7 + i];
	}

	static boolean isOutOfRange(int i) {
		// The allowed range is 9 to 10 on the route, 3 to 8 on tile kinds 3, 0 and 6, and 0 to 8
		// otherwise.
		if (i < getMinColumn() || i > getMaxRow() || i < 0 || i >= 11)
			return true;
		return false;
	}

	static int getMinColumn() {
		if (isOnRoute(startPos2))
			return 9;

		if (tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16) == 3
				|| tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16) == 0
				|| tileIndexAt(startPos2[0] >> 16, startPos2[1] >> 16) == 6)
			return 3;
		return 0;
	}

	private static int getMaxRow() {
		if (isOnRoute(startPos2))
			return 10;
		return 8;
	}

}
