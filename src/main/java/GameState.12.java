/*
 * Holds the game's shared state in static fields and runs a canvas frame loop. startGameLoop
 * starts a worker thread whose run method repaints, services repaints and then waits out
 * frameDelay milliseconds. Each paint advances per-key hold counters, measures the elapsed time
 * clamped to 0..1000 ms and hands the graphics to updateFrame. The rest are helpers over the same
 * statics: packing and reading bit-flagged entries and slots, copying progress to and from fixed
 * offsets in saveSlots records, deciding wins from the stage tables, and formatting numbers and
 * text for the score screens. Most helpers read currentStage, currentLevel, currentSlot and
 * gameMode, so these must be set before they are called.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the display surface and as the Runnable for the thread that drives repainting.
 */
public final class GameState extends Canvas implements Runnable {
	private static Display display;
	private static MIDlet midlet;
	/**
	 * Minimum number of milliseconds the run loop waits between the start of one frame and the
	 * next.
	 */
	private static int frameDelay = 142;
	private long lastFrameTime;
	/**
	 * The run loop continues while this is zero or above, and startGameLoop only proceeds while it
	 * is negative; writing -1 ends the loop.
	 */
	private static int runState;
	public static Graphics screenGraphics = null;
	private static Graphics backGraphics2 = null;
	private static int screenWidth = 240;
	private static int screenHeight = 320;

	static final int[] groupBase;
	static final int slotBitCount;
	static final int limitValue;
	public static boolean optionEnabled;
	static boolean cancelPressed;
	public static int stateValue;
	static DataBlock primaryData;
	static DataBlock secondaryData;
	static boolean actionPressed;
	static int stateIndex;
	public static int modeValue;
	static int levelValue;
	static TextRenderer buttonFrameC;
	static TextRenderer fontMedium;
	static TextRenderer fontText;
	static TextRenderer fontSmall;
	static TextRenderer mainBank;
	public static String lastText;
	static int optionIndex;
	static boolean forceWin;
	static boolean autoMode;
	public static boolean isTouch;
	public static boolean downHeld;
	public static boolean keyPrev;
	public static boolean isActive;
	public static boolean jumpHeld;
	public static boolean helpShown;
	static byte[] levelBytes;
	static int gameMode;
	static int currentLevel;
	static int currentRound;
	static int currentSlot;
	static int currentStage;
	static byte[][] dataTables;
	static int[] rankDeltas;
	static int[] scores;
	static byte[] soundData;
	static byte[] saveData;
	static boolean initialized;
	static final int[][] valueTable;
	static int comboA;
	static int comboB;
	static int comboC;
	static int timerValue;
	static int layoutValue;
	static int menuValue;
	static int pageValue;
	static int offsetValue;
	static int[] rowValues;
	static int[] columnValues;
	static int[] cellValues;
	public static int posX;
	public static int posY;
	static int widthValue;
	static TextRenderer fontLarge;
	static byte[] tileBytes;
	static TextRenderer fontTitle;
	static byte[] mapBytes;
	static int[] progress;
	static byte[] bufferA;
	static byte[] bufferB;
	static byte[] extraBytes;
	static int chosenIndex;
	static int[] playerTypes;
	static short[] pathData;
	static int[] sceneStates;
	static int[][] gridTable;
	private static byte modeByte;
	static short[] frameData;
	static short[] animData;
	static short[] offsetData;
	private static long startTime;
	private static long elapsedTime;
	static int frameTimer2;
	/**
	 * Record layout: 0-8 scalar state, 9-26 slotBytes, 27-41 progress, 42-59 bufferA, 60-77
	 * bufferB, 78-149 four rows of dataTables, 150-153 rankDeltas, 154-169 score bytes, 170-173
	 * saveData, 174-177 playerTypes, 178-181 sceneStates, so a record needs at least 182 ints.
	 */
	static int[][] saveSlots;
	public static int[] allowFlags;
	static boolean pendingRefresh;
	static int hintLevel;
	static int selectedCol;
	static int entryCount;
	static int[] entryFlags;
	static String[] textLines;
	static int subIndex;
	static int pendingCount;
	static byte[] slotBytes;
	static int roundIndex;
	static int playerCount;
	static int selectedSlotValue;
	static int selectedGroup;
	static final int[][][] stageTableA;
	static final int[][][] stageTableB;
	static int[] slotTypes;
	static int bitState;
	static int[] cellBits;
	static byte[] clearedFlags;
	static boolean loadRequested;
	static int scrollTimer;
	static int[] order;
	static int[] needsSetup;
	public static short menuCursor;
	public static byte currentMenu;
	static boolean gameStarted;
	static boolean hasItem;
	private static byte[] flagTable;
	/**
	 * Per-key frame counters advanced in paint; flagTable receives a snapshot of them at the start
	 * of each paint.
	 */
	private static byte[] keyHeldCounts;
	private static int cursorX2;
	private static int bufferSize = 24;
	private static Random random2;
	private static byte[][] imageCache;


	/**
	 * Copies the live game state into record slot using the layout noted on saveSlots. Only slot 1
	 * keeps progress and bufferA; every other slot stores zeros there but still keeps bufferB.
	 */
	public static void saveSlot(int slot) {
		saveSlots[slot][0] = currentSlot;
		saveSlots[slot][1] = currentLevel;
		saveSlots[slot][2] = currentStage;
		saveSlots[slot][3] = chosenIndex;
		saveSlots[slot][4] = playerCount;
		saveSlots[slot][5] = currentRound;
		
		saveSlots[slot][6] = comboA;
		saveSlots[slot][7] = comboB;
		saveSlots[slot][8] = comboC;
		for (int i = 0; i < 18; i++)
			saveSlots[slot][i + 9] = slotBytes[i];
		for (int i = 0; i < 15; i++)
			if (slot == 1)
				saveSlots[slot][i + 27] = progress[i];
			else
				saveSlots[slot][i + 27] = 0;

		for (int i = 0; i < 18; i++)
			if (slot == 1) {
				saveSlots[slot][i + 42] = bufferA[i];
				saveSlots[slot][i + 60] = bufferB[i];
			} else {
				saveSlots[slot][i + 42] = 0;
				saveSlots[slot][i + 60] = bufferB[i];
			}

		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 18; j++)
				saveSlots[slot][78 + i * 18 + j] = dataTables[i][j];
		for (int i = 0; i < 4; i++) {
			saveSlots[slot][i + 150] = rankDeltas[i];
			// soundData serves as scratch space here: each score is split into four bytes, which
			// are copied into positions 154-169, so soundData needs at least 16 bytes.
			writeInt(soundData, i << 2, scores[i]);
			for (int j = 0; j < 4; j++)
				saveSlots[slot][154 + (i << 2) + j] = soundData[(i << 2) + j];
		}
		for (int i = 0; i < 4; i++)
			saveSlots[slot][i + 170] = saveData[i];
		for (int i = 0; i < 4; i++)
			saveSlots[slot][i + 174] = playerTypes[i];
		for (int i = 0; i < 4; i++)
			saveSlots[slot][i + 178] = sceneStates[i] & 0xfffffff;

		// Marks this record as holding saved data.
		allowFlags[slot] = 1;
	}

	public static void enterLevel(int level) {
		GameScreen.resetGame(false);

		// gameMode 1 and 2 map to records 0 and 1; mode 0 touches no record.
		if (gameMode > 0) {
			allowFlags[gameMode - 1] = 0;
			saveSlots[gameMode - 1][3] = chosenIndex;
		}

		currentMenu = (byte) level;
		menuCursor = (short) getLevelValue(level, 0);
		describeCode(20 + currentMenu);

		if (gameMode > 0)
			needsSetup[gameMode - 1] = 0;

		GameRenderer.persistState(true);
		pendingRefresh = false;
	}


	/**
	 * The clip is reset to a fixed 240x320 rather than to screenWidth and screenHeight, so the
	 * clip set by the caller is not preserved.
	 */
	public static void drawClipped(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		fillRectClipped(graphics, x, y, width, height);
		graphics.setClip(0, 0, 240, 320);
	}

	// Entry flags: bit 31 = selected, bit 30 = disabled, low 29 bits = value
	static boolean isSelected(int index) {
		if ((entryFlags[index] & 0x80000000) != 0)
			return true;
		return false;
	}

	static boolean isDisabled(int index) {
		if ((entryFlags[index] & 0x40000000) != 0)
			return true;
		return false;
	}

	/**
	 * Bit 29 is masked off as well, so the value keeps only bits 0-28.
	 */
	static int entryValue(int index) {
		return entryFlags[index] & 0x1fffffff;
	}

	/**
	 * Returns the first enabled entry that holds value. When none matches it returns 0, which
	 * cannot be told apart from a match at index 0.
	 */
	static int findEntry(int value) {
		for (int i = 0; i < entryCount; i++)
			if (!isDisabled(i) && entryValue(i) == value)
				return i;
		return 0;
	} 

	/**
	 * Stores value raw and then forces bits 31 and 30 to the flags. For example setEntry(i, 12,
	 * true, false) stores 0x8000000C, and entryValue(i) then gives 12.
	 */
	static void setEntry(int index, int value, boolean selected, boolean disabled) {
		entryFlags[index] = value;

		if (selected)
			entryFlags[index] |= 0x80000000;
		else
			entryFlags[index] &= 0x7fffffff;

		if (disabled)
			entryFlags[index] |= 0x40000000;
		else
			entryFlags[index] &= 0xbfffffff;
	}


	/**
	 * Reverses the progress and buffer parts of saveSlot for the record of the current mode;
	 * gameMode must be 1 or 2, or the index is -1.
	 */
	static void restoreState() {
		for (int i = 0; i < 15; i++)
			progress[i] = saveSlots[gameMode - 1][i + 27];
		for (int i = 0; i < 18; i++) {
			bufferA[i] = (byte) saveSlots[gameMode - 1][i + 42];
			bufferB[i] = (byte) saveSlots[gameMode - 1][i + 60];
		}
	}


	/**
	 * True only for frameTimer2 values 16, 6 and 18.
	 */
	static boolean isPlayState() {
		if (frameTimer2 == 16 || frameTimer2 == 6 || frameTimer2 == 18)
			return true;
		return false;
	}


	static String formatScore(int value) {
		return new StringBuffer().append(describeCode(231)).append(formatThousands(value)).toString();
	}

	static String formatCount(int n) {
		// Text code 422 is used when n is above 1 and code 1 otherwise, so zero and negative
		// counts take the same word as one.
		return new StringBuffer().append(formatThousands(n)).append(" ").append(describeCode(n > 1 ? 422 : 1)).toString();
	}

	/**
	 * Only positive values get a "+"; negatives already carry "-" and zero prints bare.
	 */
	static String formatSigned(int value) {
		return new StringBuffer().append(value > 0 ? "+" : "").append(value).toString();
	}

	/**
	 * Builds the digits right to left, putting a comma before every fourth digit. 1234567 gives
	 * "1,234,567", -1200 gives "-1,200" and 0 gives "0", because the do-while runs at least once.
	 */
	static String formatThousands(int value) {
		String separator = ",";
		String text = "";

		int n = value;
		if (value <= 0)
			n = -value;
		int digits = 0;
		do {
			if (digits == 3) {
				text = new StringBuffer().append(separator).append(text).toString();
				digits = 0;
			}
			text = new StringBuffer().append("").append(n % 10).append(text).toString();
			digits++;
		} while ((n /= 10) > 0);

		if (value < 0)
			text = new StringBuffer().append("-").append(text).toString();
		return text;
	}


	static int currentGroupIndex() {
		return groupIndex(currentLevel, currentRound);
	}

	// Group 2 alternates between the first two groups by round
	private static int groupIndex(int group, int round) {
		// For example group 2 with round 3 becomes group 1, which gives groupBase[1] * 18 + 3.
		if (group == 2)
			group = 0 + round % 2;
		return groupBase[group] * 18 + round;
	}

	static int slotValue(int index) {
		// The low 7 bits hold the value and bit 7 marks the slot as used.
		return slotBytes[index] & 0x7f;
	}

	private static boolean isSlotFree(int index) {
		if ((slotBytes[index] & 0x80) == 0)
			return true;
		return false;
	}

	static boolean hasSlotValue(int value) {
		for (int i = 0; i < slotBytes.length; i++)
			if (slotValue(i) == value)
				return true;
		return false;
	}

	static int firstUsedSlot() {
		for (int i = 0; i < slotBytes.length; i++)
			if (!isSlotFree(i))
				return i;
		return -1;
	}

	static int getPlayerCount() {	return playerCount; }

	/**
	 * Fills selectedSlotValue and selectedGroup from the first used slot, taking the group from
	 * slotTypes in mode 0 and from currentLevel otherwise. Both are set to -1 when every slot is
	 * free.
	 */
	static boolean selectUsedSlot() {
		if (firstUsedSlot() >= 0) {
			selectedSlotValue = slotBytes[firstUsedSlot()] & 0x7f;
			if (gameMode == 0)
				selectedGroup = slotTypes[firstUsedSlot()];
			else
				selectedGroup = currentLevel;
			return true;
		}
		selectedSlotValue = -1;
		selectedGroup = -1;
		return false;
	}

	// Reads the 3-bit field at the given index
	private static int getBits(int value, int index) {
		return value >> index * 3 & 7;
	}

	/**
	 * Clears the 3-bit field and ORs in bits. For example setBits(0, 2, 5) gives 5 << 6 = 320;
	 * bits above 7 would spill into the next field.
	 */
	static int setBits(int value, int index, int bits) { return value & ~(7 << index * 3) | bits << index * 3; }

	/**
	 * Indices outside 0..slotBitCount-1 count as clear, while isBitMarked treats them as unmarked.
	 */
	static boolean isBitClear(int index) {
		if (index >= 0 && index < slotBitCount) {
			if (getBits(bitState, index) == 0)
				return true;
			return false;
		}
		return true;
	}

	static boolean isBitMarked(int index) {
		if (index >= 0 && index < slotBitCount) {
			if (getBits(bitState, index) == 1)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Each group owns two cellBits words, with rounds 0-8 in the first and 9-17 in the second.
	 * Group 1, round 12 reads word 3, field 3. Anything out of range counts as clear.
	 */
	static boolean isCellClear(int group, int round) {
		if (round >= 0 && group >= 0 && groupIndex(group, round) < 36) {
			if (getBits(cellBits[(group << 1) + round / 9], round % 9) == 0)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Decides whether the current stage slot is won and records the first clear in clearedFlags at
	 * stage * 16 + level * 4 + slot. forceWin short-circuits every check.
	 */
	static boolean checkWin() {
		if (forceWin)
			return true;
		int condition;
		if (gameMode == 2)
			condition = stageTableB[currentStage][currentSlot][0];
		else if (gameMode == 1)
			condition = stageTableA[currentStage][currentSlot][0];
		else
			condition = 0;
		switch (condition) {
		// Cases 0 and 2 win when the first rank delta is zero or below and attribute 0 is not 3.
		case 0:
		case 2:
			if (rankDeltas[0] <= 0 && clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] == 0 && getAttr(0) != 3)
				clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] = 1;
			if (rankDeltas[0] <= 0 && getAttr(0) != 3)
				return true;
			return false;
		// A round counts as a win when table 0 holds the lower value, and each tie lowers the
		// number of rounds that count. With playerCount 5 and one tie, rounds is 4, so 3 wins
		// settle the match early.
		case 1: {
			int rounds = playerCount;
			int wins = 0;
			int losses = 0;
			for (int i = 0; i <= roundIndex; i++) {
				if (dataTables[0][i] < dataTables[1][i])
					wins++;
				else if (dataTables[0][i] == dataTables[1][i])
					rounds--;
				else
					losses++;
			}
			if (wins >= rounds / 2 + 1) {
				if (clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] == 0)
					clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] = 1;
				return true;
			}
			// After the last round a draw in wins and losses also counts as a win.
			if (roundIndex == playerCount - 1) {
				if (wins >= losses) {
					if (clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] == 0)
						clearedFlags[(currentStage << 4) + (currentLevel << 2) + currentSlot] = 1;
					return true;
				}
				return false;
			}
			return false;
		}
		default:
			// Any unknown condition is logged and then counted as a win.
			System.out.println("wrong winning condition!");
			return true;
		}
	}

	static boolean isRowCleared(int level, int stage) {
		// Stage 2 in mode 2 has three slots; all other stages have four.
		for (int i = 0; i < (stage == 2 && gameMode == 2 ? 3 : 4); i++)
			if (clearedFlags[(stage << 4) + (level << 2) + i] == 0)
				return false;
		return true;
	}

	/**
	 * Requires every slot of all three levels in the stage to be cleared.
	 */
	static boolean isStageCleared(int stage) {
		for (int i = 0; i < (stage == 2 && gameMode == 2 ? 3 : 4); i++)
			for (int j = 0; j < 3; j++)
				if (clearedFlags[(stage << 4) + (j << 2) + i] == 0)
					return false;
		return true;
	}

	/**
	 * Moves the scroll two units per call and wraps back to 150 once it drops below 80 - amount.
	 * With amount 200 it wraps after passing -120.
	 */
	static void advanceScroll(int amount) { if ((scrollTimer -= 2) < -amount + 80) scrollTimer = 150;}

	/**
	 * Levels outside 0..5 give 0.
	 */
	static int scoreForLevel(int level) {
		int score = 0;
		switch (level) {
		case 0:
			score = 100;
			break;
		case 1:
			score = 20000;
			break;
		case 2:
			score = 40000;
			break;
		case 3:
			score = 60000;
			break;
		case 4:
			score = 80000;
			break;
		case 5:
			score = 100000;
			break;
		}

		return score;
	}

	/**
	 * Picks a sprite index from the screen and the highlighted item. On screens 56 and 64 with
	 * pendingCount 2, hintLevel 1 and selectedCol 0, the result is 243 + 2 + 13 + 0 + 1 = 259.
	 * Screen 55 and any other screen fall through to the entry-based table below.
	 */
	static int spriteForState() {
		if (frameTimer2 != 55) {
			if (frameTimer2 == 56 || frameTimer2 == 64) {
				if (pendingCount == 0)
					return 243 + 13 * hintLevel;
				return 243
						+ pendingCount
						+ 13
						* hintLevel
						+ (selectedCol << 1)
						+ (selectedCol > 0 ? progress[hintLevel
								+ (selectedCol - 1) * 3]
								: 1);
			}
			if (frameTimer2 == 66)
				return 282 + hintLevel;
			if (frameTimer2 == 67)
				return 286 + (subIndex * 6 + hintLevel);
		}
		int value;
		switch (value = entryValue(hintLevel)) {
		case 10: // Difficulty
			return 177;
		case 11: // Music
			return 178;
		case 12: // Language
			return 179;
		case 13: // Gamemode
			return 180;
		case 15: // Black/white pieces
			return 181;
		case 16: // Exchange
			return 183;
		case 56: // Music
			return 237;
		case 57: // SFX
			return 238;
		case 58: // Sound
			return 239;
		case 59: // Record
			return 240;
		case 60: // Prompt
			return 182;
		case 61: // Touch
			return 242;
		case 62: // Jump key
			return 241;
		default:
			return 185;
		}
	}


	/**
	 * Only the first match is replaced, and the tail resumes one character after the match start,
	 * so only a one-character target is replaced whole.
	 */
	static String replaceOnce(String text, String target, String replacement) {
		int index;
		if ((index = text.indexOf(target)) >= 0)
			text = new StringBuffer().append(text.substring(0, index))
											.append(replacement)
											.append(text.substring(index + 1))
											.toString();
		return text;
	}


	/**
	 * Besides returning the stripped name, this leaves the raw name loaded as fontMedium's current
	 * text.
	 */
	static String pieceName(int name) {
		String raw = getStageName(name);
		fontMedium.setText(raw);
		String result;
		return result = stripPrefix(raw);
	}

	static String formatDelta(int index) {	int delta;
	return formatSigned(delta = rankDeltas[index]); }


	/**
	 * Draws one column per player, 70 pixels apart. Color 2 is used for negative results, 3 for
	 * positive and 0 for zero, and the signed result appears only for slots not marked used.
	 */
	static void drawScores(Graphics graphics) {
		mainBank.setColor(0);
		mainBank.drawText(graphics, describeCode(351), 115, 13, 3);
		buttonFrameC.drawFrame(graphics, 7, 0, 0, 0);
		int count = playerCount;
		for (int i = 0; i < count; i++) {
			int type = slotTypes[i];
			int slot = slotValue(i);
			
			fontText.setColor(0);
			fontText.drawText(graphics, describeCode(i + 340), 51 + i * 70, 124, 3);
			
			fontText.setColor(0);
			fontText.drawText(graphics, describeCode(25 + groupBase[type]), 51 + i * 68, 160, 3);
			
			fontText.setColor(0);
			fontText.drawText(graphics, new StringBuffer().append(describeCode(17)).append(" ").append(slot + 1).toString(),
															51 + i * 70, 180, 3);

			if (dataTables[0][i] < 0)
				fontText.setColor(2);
			else if (dataTables[0][i] > 0)
				fontText.setColor(3);
			else
				fontText.setColor(0);

			if (isSlotFree(i))
				fontText.drawText(graphics, formatSigned(dataTables[0][i]), 51 + i * 70, 200, 3);
		}
	}

	static void drawDetails(Graphics graphics) {
		mainBank.setColor(0);
		mainBank.drawText(graphics, describeCode(351), 115, 13, 3);
		buttonFrameC.drawFrame(graphics, 23, 0, 0, 0);
		
		fontText.setColor(0);
		fontText.drawText(graphics, new StringBuffer().append(describeCode(343)).append(" ").append(describeCode(17))
										.append(" ").append(currentRound + 1).toString(), 81, 114, 3);
		
		fontText.setColor(0);
		fontText.drawText(graphics, describeCode(25 + groupBase[currentLevel]), 81, 96, 3);
		
		int total = 0;
		// Sums getBlockAt over the rounds played so far in this stage slot, starting from the
		// round index stored at position 1 of the stageTableB entry.
		for (int i = stageTableB[currentStage][currentSlot][1] - 1; i <= stageTableB[currentStage][currentSlot][1] + roundIndex - 1; i++)
			total += getBlockAt(currentLevel, i);
		fontText.drawText(graphics, new StringBuffer().append(describeCode(420)).append(" ").append(total).toString(), 181, 106, 3);
		
		// Rows are 25 pixels apart and follow the ranking in order, so each row shows the player
		// order[i] rather than player i.
		for (int i = 0; i < 4; i++) {
			int order0 = order[i];
			
			fontText.setColor(0);
			fontText.drawText(graphics, new StringBuffer().append("").append(i + 1).toString(), 41, 170 + i * 25, 3);

			if (sceneStates[order0] == 0)
				fontText.setColor(2);
			else
				fontText.setColor(0);
			fontText.drawText(graphics, pieceName(order0), 91, 170 + i * 25, 3);

			if (rankDeltas[order0] < 0)
				fontText.setColor(2);
			else if (rankDeltas[order0] > 0)
				fontText.setColor(3);
			else
				fontText.setColor(0);
			
			fontText.drawText(graphics, formatDelta(order0), 151, 170 + i * 25, 10);
			
			fontText.setColor(0);
			fontText.drawText(graphics, formatThousands(scores[order0]), 203, 170 + i * 25, 10);
		}
	}

	/**
	 * Chooses the dialogue id from the first set input flag, in the priority order below, and uses
	 * 0 when none is set. If the dialogue reports true, a load is requested and screen 16 is
	 * shown. Exceptions are printed and then swallowed.
	 */
	private static void launchSelection() {
		int value = 0;
		if (isTouch)
			value = 21;
		else if (downHeld)
			value = 32;
		else if (keyPrev)
			value = 23;
		else if (isActive)
			value = 24;
		else if (isKeyFresh(19))
			value = 26;
		else if (jumpHeld)
			value = 25;
		
		try {
			boolean launched;
			if (launched = Dialogue.showDialogue(value)) {
				loadRequested = true;
				GameLogic.setScreen(16, true);
			}

			return;
		} catch (Exception e) {
			Exception err = e;
			e.printStackTrace();
		}
	}


	private static void startGame() {
		// && binds tighter than ||, so this fires on jumpHeld alone or on action and cancel
		// pressed together.
		if (jumpHeld || actionPressed && cancelPressed) {
			// With an item held, music stops, state 13 is entered and persisted, and a message
			// dialogue is shown instead of loading.
			if (hasItem) {
				MusicPlayer.stopTrack();
				GameScreen.resetSelection();
				changeState(13);
				gameStarted = true;
				GameRenderer.persistState(true);
				stop(false);
				Dialogue.show(describeCode(70), 0);
				return;
			}
			
			loadRequested = true;
			GameLogic.setScreen(16, true);
		}
	}


	private static String loadingText;

	private static void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// The previous font color is saved and restored so that callers keep their own color.
		int fontColor = fontMedium.getColor();
		loadingText = describeCode(223);
		String text = loadingText;
		short[] glyphs = fontMedium.loadText(text, 230, 0);
		fontMedium.setColor(0);
		fontMedium.drawText(graphics, loadingText, glyphs, 120, 160, 0, -1, 3);
		fontMedium.setColor(fontColor);
	}

	/**
	 * Returns null when resource index is empty. For every set bit in mask, a part is attached at
	 * that bit's index, but only when keep is true; finish runs only when keep and attach are both
	 * true.
	 */
	public static TextRenderer createPanel(int index, int mask, boolean keep, boolean attach) {
		int unusedA = 0;
		boolean attachFlag = attach;
		boolean keepFlag = keep;
		int unusedB = 0;
		int maskCopy = mask;
		int indexCopy = index;
		byte[] data;
		if ((data = readBytes(index)).length == 0)
			return null;
		TextRenderer panel;
		(panel = new TextRenderer()).load(data, 0);
		for (int bit = 0; maskCopy >> bit != 0; bit++)
			if ((maskCopy >> bit & 1) != 0 && keepFlag)
				panel.attachAt(bit, 0, -1, -1);

		if (keepFlag && attachFlag)
			panel.finish();
		return panel;
	}

	/**
	 * Does nothing while the loop is already running. Key buffers are allocated and the random
	 * source is seeded before runState becomes 0, because the new thread loops only while runState
	 * is not negative.
	 */
	protected final void startGameLoop() {
		if (runState >= 0) {
			return;
		}
		
		screenWidth = 240;
		screenHeight = 320;
		flagTable = new byte[bufferSize];
		keyHeldCounts = new byte[bufferSize];
		
		long now = System.currentTimeMillis();
		if (random2 == null) random2 = new Random(now); else random2.setSeed(now);
		
		runState = 0;
		new Thread(this).start();
	}

	public final void hideNotify() {
		init();
	}

	public final void showNotify() {
		resumeGame();
	}

	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	private void enterFullScreen() {
		((Canvas) this).setFullScreenMode(true);
		if (display != null && display.getCurrent() != this)
			display.setCurrent(this);
	}


	/**
	 * Each iteration paints synchronously and then yields until frameDelay milliseconds have
	 * passed. Clamping lastFrameTime to now keeps a clock that steps backwards from stalling the
	 * wait.
	 */
	public final void run() {
		try {
			enterFullScreen();
			painting = false;
			while (runState >= 0) {
				((Canvas) this).repaint();
				((Canvas) this).serviceRepaints();
				long now = System.currentTimeMillis();
				lastFrameTime = Math.min(lastFrameTime, now);
				while (now - lastFrameTime < frameDelay) {
					Thread.yield();
					now = System.currentTimeMillis();
					lastFrameTime = Math.min(lastFrameTime, now);
				}

				lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			runState = -1;
		}

		flagTable = null;
		keyHeldCounts = null;
		imageCache = null;
		midlet.notifyDestroyed();
	}


	static int frameElapsed;
	private static long lastPaintTime;
	private static long currentTime;
	private static int totalElapsed;
	static int paintCount;
	private static boolean painting;
	public static boolean isPaused2;

	public final void paint(Graphics graphics) {
		Graphics graphicsCopy = graphics;
		GameState self = this;
		// The painting flag drops any paint that arrives while a previous one is still running.
		if (!painting) {
			painting = true;
			// Counters climb by one per frame up to 126. For keys 18 and above the counter is
			// negated after the step, so the next frame sees a negative snapshot and resets it to
			// 0, which makes those keys last only a short time. Key 20 held at 1 becomes -2, then
			// 0.
			for (int i = 0; i < bufferSize; i++) {
				flagTable[i] = keyHeldCounts[i];
				if (keyHeldCounts[i] != 0) {
					if (keyHeldCounts[i] < 0)
						keyHeldCounts[i] = 0;
					else if (keyHeldCounts[i] < 126) {
						keyHeldCounts[i]++;
						if (i >= 18)
							keyHeldCounts[i] = (byte) -keyHeldCounts[i];
					}
				}
			}
			
			// While cursorX2 is positive, input is cleared each frame and the countdown uses the
			// previous frame's elapsed time; Integer.MAX_VALUE blocks input until it is changed
			// elsewhere.
			if (cursorX2 > 0) {
				if (cursorX2 != Integer.MAX_VALUE)
					cursorX2 -= frameElapsed;
				clearKeys();
			}
			
			// A clock that steps backwards gives 0, and long stalls are capped at 1000 ms so that
			// updates never jump further than one second.
			if ((frameElapsed = (int) ((currentTime = System.currentTimeMillis()) - lastPaintTime)) < 0)
				frameElapsed = 0;
			
			if (frameElapsed > 1000)
				frameElapsed = 1000;
			
			lastPaintTime = currentTime;
			totalElapsed += frameElapsed;
			paintCount++;
			try {
				backGraphics2 = graphicsCopy;
				screenGraphics = graphicsCopy;
				GameState state = self;
				self.updateFrame(screenGraphics);
				// A pause, like an exception from updateFrame, stops the run loop.
				if (isPaused2)
					runState = -1;
			} catch (Exception e) {
				runState = -1;
			}
			painting = false;
		}
	}

}
