/*
 * Runs level loading and shot aiming as static steps over shared GameState fields, and defines a
 * rectangle used for hit testing. runCommand takes numbered commands: 0 to 3 and 69 to 73 switch
 * screens and state, while 4 to 68 load a level in order. The loading commands read resource
 * entries, parse route records into objects and waypoints, and build tile tables five tiles per
 * step. The aiming methods read currentPos, candidates and altPos and write cameraPos, the chosen
 * club and the power bar bounds, so the route step of loading must have run first. A HitRect
 * itself only stores a box and tests whether a point lies strictly inside it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Box with an integer type tag and an enabled flag.
 */
public class HitRect {
	/**
	 * x and y are the low corner; width and height extend toward larger x and y, as contains reads
	 * them.
	 */
	public int x, y, height, width, type;
	/**
	 * Set by the constructors; contains does not check it.
	 */
	public boolean enabled;

	public HitRect() {
	}

	/**
	 * Resizes r's per-frame tables to count entries. Every width, height and kind slot gets the
	 * values of old frame 0. Image and index slots are copied from old frame ids[k] for each k
	 * with a non-negative id; the other slots stay null or 0. ids.length must not exceed count.
	 * Example: ids {4, -1} with count 2 gives images[0] = old image 4 and images[1] = null.
	 */
	private static void initSpriteData(TextRenderer r, int count, short[] ids) {
		int i = ids.length;
		short[] xs = new short[count];
		short[] ys = new short[count];
		byte[] flags = new byte[count];
		// Frame 0 is read from the old tables, which are replaced only after this loop.
		for (int k = 0; k < count; k++) {
			xs[k] = (short) r.frameWidth(0);
			ys[k] = (short) r.frameHeight(0);
			flags[k] = (byte) r.frameKinds[0];
		}
		r.frameW = xs;
		r.frameH = ys;
		r.frameKinds = flags;
		Image[] images = new Image[count];
		for (int m = 0; m < i; m++)
			if (ids[m] >= 0)
				images[m] = r.frameImages[r.getColor()][ids[m]];
		// Only the image row for r's current color is replaced; other color rows keep their
		// arrays.
		r.frameImages[r.getColor()] = images;
		int[] indices = new int[count];
		for (int n = 0; n < i; n++)
			if (ids[n] >= 0)
				indices[n] = r.frameIndices[ids[n]];
		r.frameIndices = indices;
		r.spriteCount = count;
	}

	/**
	 * Registers every non-negative id with tilePanel, then rebuilds its tables the same way as
	 * the tile table.
	 */
	private static void updateSprites(short[] ids, int count) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] >= 0) {
				int k = GameState.tilePanel.getColor();
				GameState.tilePanel.attachAt(k, ids[i], ids[i], -1);
			}
		initSpriteData(GameState.tilePanel, count, ids);
	}

	// Builds one tile per call; once the index reaches the end, the tile table is finalized.
	private static void setTile(int index) {
		short[] ids;
		// A null table or an index past the end is ignored, so the five calls made per loading
		// step can overrun harmlessly. Example: with 12 ids, setTile(10) and setTile(11) attach,
		// setTile(12) finalizes, and 13 and 14 return.
		if ((ids = GameState.spriteIds) == null || index > ids.length)
			return;
		if (index < ids.length) {
			// Negative ids mark empty slots and are skipped.
			if (ids[index] >= 0) {
				int i = GameState.activeBank.getColor();
				GameState.activeBank.attachAt(i, ids[index], ids[index], -1);
			}
		} else if (ids.length == index) {
			GameState.spriteTotal = ids.length;
			initSpriteData(GameState.activeBank, GameState.spriteTotal, ids);
		}
	}

	/**
	 * Reads each byte of indices as an unsigned position in ids and sets it to -1 where ids holds
	 * a negative value. Example: indices {3} with ids[3] = -1 becomes {-1}.
	 */
	private static void clearEmptyIndices(short[] ids, byte[] indices) {
		for (int i = 0; i < indices.length; i++) {
			int j = 0xFF & indices[i];
			if (ids[j] < 0)
				indices[i] = -1;
		}
	}

	/**
	 * Runs one numbered command. Values 4 to 68 become step = command - 4 and perform one stage of
	 * level loading; steps 11 to 60 each also build five tiles. Values outside 0 to 73 that are
	 * not handled by the first switch do nothing but collect garbage. Any exception is printed and
	 * swallowed, so the caller is not told that a step failed.
	 */
	public static void runCommand(int command) {
		try {
			// Collects garbage before any command so arrays dropped by the previous step can be
			// reclaimed.
			System.gc();
			switch (command) {
			case 0:
				GameState.tickCount = GameState.getFrameCounter();
				GameState.paused = false;

				GameState.currentScreen = null;
				GameState.clearCaches();
				System.gc();

				GameState.resetSlide();
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				GolfGameScreen.setMode(-1);
				return;
			case 69:
				GameState.buildTerrainNormals();
				GameState.buildTerrainImage();
				return;
			case 70:
				GameState.updateOverlayColors();
				return;
			case 71:
				// Both units, indices 0 and 1, take 11-short score and frame tables from the rows
				// selected by their unit type.
				for (int j = 0; j < 2; j++) {
					GameState.resetUnit(j);
					int k = GameState.getUnitType(j);
					GameState.cellScores[j] = GameState.readShortArray(GameState.cardTable[k], 11);
					GameState.frameTable[j] = GameState.readShortArray(GameState.frameBytes[k], 11);
				}
				GameState.stop(false);
				return;
			case 72:
				GameState.selectedOption = -1;
				return;
			case 73:
				GameState.setCommand(-1, true);
				// pendingScreen is cleared only when no resume was requested, so a requested
				// resume keeps its target.
				if (!GameState.resumeRequested)
					GameState.pendingScreen = -1;
				GameLogic.loadAssets();
				GameRenderer.setupScroll();
				GameState.changeState(15);
				GameState.isLoading = false;
				return;
			default:
				break;
			}
			// Commands 4..68 load the level step by step.
			if (command < 4)
				return;
			if (command > 68)
				return;
			// slot is used only by step 1, to pick the resource pack and the text offset.
			int slot = GameState.currentGroupIndex();
			int step = command - 4;
			// Steps depend on earlier ones: step 3 reads entries at the textOffset set by step 1,
			// step 5 parses the headerData read in step 3, and step 63 frees the buffers the
			// others filled.
			switch (step) {
			default:
				break;
			case 0:
				GameState.loadResource("/15");
				break;
			case 2: {
				// A 10 by 10 zero height map is widened to 11 by 11 by repeating its last row and
				// column: cell (m, i1) copies (min(m, 9), min(i1, 9)). Example: cell (10, 3)
				// copies source cell (9, 3).
				GameState.heightMap = new short[10 * 10];
				for (int n = 0; n < GameState.heightMap.length; n++)
					GameState.heightMap[n] = 0;
				GameState.gridW = 11;
				GameState.gridH = 11;
				short[] grid = new short[GameState.gridW * GameState.gridH];
				for (int m = 0; m < GameState.gridH; m++) {
					int n;
					if (m >= 10)
						n = 9;
					else
						n = m;
					for (int i1 = 0; i1 < GameState.gridW; i1++) {
						int i2;
						if (i1 >= 10)
							i2 = 9;
						else
							i2 = i1;
						grid[m * GameState.gridW + i1] = GameState.heightMap[n * 10 + i2];
					}
				}
				GameState.heightMap = grid;
				System.gc();
				break;
			}
			// The map size in cells is multiplied by 16 and put into 16.16 fixed point: a
			// frameTimer of 20 gives 320 << 16. The parse buffers are then dropped and activeBank
			// finished before initialized is set.
			case 63:
				GameState.mapWidth2 = (GameState.frameTimer << 4) << 16;
				GameState.worldHeight = (GameState.mapHeight2 << 4) << 16;
				GameState.headerData = null;
				GameState.spriteIds = null;
				GameState.overlayList = null;
				GameState.spriteAlt = null;
				GameState.activeBank.finish();
				GameState.routeData = null;
				System.gc();
				GameState.initialized = true;
				GameRenderer.setupScroll();
				break;
			// Each byte source is nulled right after it is parsed, so both forms are not held
			// across the next collection.
			case 5:
				GameState.spriteIds = GameState.parseShorts(GameState.headerData);
				GameState.headerData = null;
				System.gc();

				GameState.spriteAlt = GameState.parseShorts(GameState.overlayList);
				GameState.overlayList = null;
				System.gc();
				System.gc();
				break;
			case 7:
				GameState.spriteIds = GameState.buildPaletteMap(GameState.spriteIds);
				System.gc();
				break;
			case 8:
				clearEmptyIndices(GameState.spriteIds, GameState.tileIndex);
				break;
			case 9:
				// tilePanel gets the ids parsed from the header list; spriteIds is then dropped so
				// step 10 can refill it from spriteAlt.
				updateSprites(GameState.spriteIds, GameState.spriteIds.length);
				GameState.tilePanel.finish();
				GameState.spriteIds = null;
				System.gc();
				break;
			case 10:
				// From here spriteIds holds the overlay ids, and overlayMap bytes that point at
				// negative ids become -1; setTile in steps 11 to 60 builds activeBank from these
				// ids.
				GameState.spriteIds = GameState.loadTileMap(GameState.spriteAlt);
				clearEmptyIndices(GameState.spriteIds, GameState.overlayMap);
				break;
			// tileIds mirrors overlayMap: -1 for empty cells, otherwise the unsigned byte, so a
			// byte of 0x90 becomes 144. Only the first frameTimer * mapHeight2 cells are filled;
			// the rest stay -1.
			case 11: {
				GameState.tileIds = new short[GameState.overlayMap.length];
				for (int j = 0; j < GameState.tileIds.length; j++)
					GameState.tileIds[j] = -1;
				int k = GameState.frameTimer * GameState.mapHeight2;

				for (int m = 0; m < k; m++)
					if (GameState.overlayMap[m] != -1)
						GameState.tileIds[m] = (short) (0xFF & GameState.overlayMap[m]);
				break;
			}
			// After the stage screen and banner pack, slot / 3 picks one of the twelve pack names
			// and slot % 3 picks a block of 13 entries inside it. Example: slot 7 loads
			// packNames[2] with textOffset 13. slot must be below 36.
			case 1: {
				GameState.loadStageScreen(GameState.currentLevel);
				GameState.closeStream();

				GameState.loadResource("/22");
				// The stage bit chosen by currentLevel sets a single bit in the mask.
				GameState.bannerLayer = GameState.createPanel(0, 1 << GameState.groupBase[GameState.currentLevel], true, true);
				GameState.closeStream();

				String[] packNames = { "/3", "/4", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/5",
						"/6" };

				GameState.loadResource(packNames[slot / 3]);

				GameState.textOffset = slot % 3 * 13;
				break;
			}
			// Reads seven of the 13 entries in the block (0 to 5 and 12). The first two header
			// bytes, read unsigned, are the map width and height in cells, copied to frameTimer
			// and mapHeight2 for later steps.
			case 3: {
				GameState.headerData = GameState.readEntry(0 + GameState.textOffset);
				GameState.tileIndex = GameState.readEntry(1 + GameState.textOffset);
				GameState.tileFlags = GameState.readEntry(2 + GameState.textOffset);
				GameState.overlayList = GameState.readEntry(3 + GameState.textOffset);
				GameState.overlayMap = GameState.readEntry(4 + GameState.textOffset);
				GameState.colBuf = GameState.readEntry(5 + GameState.textOffset);
				GameState.routeData = GameState.readEntry(12 + GameState.textOffset);
				GameState.mapWidth = 0xFF & GameState.headerData[0];
				GameState.mapHeight = 0xFF & GameState.headerData[1];
				GameState.frameTimer = GameState.mapWidth;
				GameState.mapHeight2 = GameState.mapHeight;
				GameState.closeStream();
				break;
			}
			// Parses routeData: type 3 sets the origin and checks the grid size, type 5 adds a
			// waypoint, type 1 sets targetPos2, type 2 adds an object and type 8 adds a
			// four-coordinate row. lives counts the objects and lastKey the type-8 rows; other
			// types are skipped after their values are read.
			case 4: {
				Vector vector = new Vector();

				GameState.lastKey = 0;

				GameState.lives = 0;
				// At most 800 type-2 records fit.
				GameState.objects = new int[800][];

				// A record may hold at most 16 values.
				int[] values = new int[16];

				int k = 0;

				// Each record: value count, then 16-bit little-endian values; values[0] is the record type.
				while (k < GameState.routeData.length) {
					int tagId = 0xFF & GameState.routeData[k++];
					for (int i1 = 0; i1 < tagId; i1++) {
						int i3 = 0xFF & GameState.routeData[k++];
						int i4 = 0xFF & GameState.routeData[k++];
						// The cast to short sign-extends each value: bytes 0x10 0x00 give 16,
						// bytes 0xFF 0xFF give -1.
						values[i1] = (short) (i3 + (i4 << 8));
					}

					int type = values[0];

					switch (type) {
						case 3: {
							GameState.originX = GameState.screenToMapX(values[1]);
							GameState.originY = GameState.screenToMapY(values[2]);
							// The record stores the last grid index, so values 10 and 10 match an
							// 11 by 11 grid. On a mismatch the grid from step 2 is kept and a
							// warning is printed.
							if (values[3] + 1 != GameState.gridW || values[4] + 1 != GameState.gridH) {
								System.out.println("***\n!!!The grid width or height is not same between green.sprite and course2009.game!!!!\n***");
							} else {
								GameState.gridW = values[3] + 1;
								GameState.gridH = values[4] + 1;
							}
							break;
						}

						case 5: {
							// Waypoint coordinates are shifted into 16.16 before mapping, with the
							// third coordinate 0, and collected in vector.
							int[] point = new int[3];
							int i3 = values[1];
							int i4 = values[2];

							point[0] = GameState.screenToMapX(i3 << 16);
							point[1] = GameState.screenToMapY(i4 << 16);
							point[2] = 0;

							vector.addElement(point);
							break;
						}

						case 1: {
							// Only a record whose values[3] matches the difficulty sets
							// targetPos2, except at level 4 where every type-1 record does, so the
							// last one read wins.
							if (values[3] == GameState.difficulty || GameState.currentLevel == 4) {
								int i3 = values[1];
								int i4 = values[2];
								GameState.targetPos2 = new int[3];
								GameState.targetPos2[0] = GameState.screenToMapX(i3 << 16);
								GameState.targetPos2[1] = GameState.screenToMapY(i4 << 16);
							}

							break;
						}

						case 2: {
							int i3 = values[1];
							int i4 = values[2];
							int i5 = values[3];
							int i6 = values[4];
							int i7 = values[5];
							int i8 = values[6];

							// Slots 0 and 1 hold the map position, 3 the kind, and 9, 4 and 10
							// further values; slots 2 and 5 to 8 stay 0.
							GameState.objects[GameState.lives] = new int[11];

							GameState.objects[GameState.lives][0] = GameState.screenToMapX(i3 << 16);
							GameState.objects[GameState.lives][1] = GameState.screenToMapY(i4 << 16);
							GameState.objects[GameState.lives][3] = i5;
							GameState.objects[GameState.lives][9] = i6;
							GameState.objects[GameState.lives][4] = i7;
							GameState.objects[GameState.lives][10] = i8;

							// Kinds 0 and 1 clear bit 0 of slot 10, so a value of 7 becomes 6.
							if (GameState.objects[GameState.lives][3] == 0
									|| GameState.objects[GameState.lives][3] == 1)
								GameState.objects[GameState.lives][10] &= 0xFE;

							int i9 = GameState.groupBase[GameState.currentLevel];
							if (i9 == 2 && GameState.objects[GameState.lives][3] == 0
									&& GameState.objects[GameState.lives][9] != 13)
								GameState.objects[GameState.lives][9] = 10;

							// A kind-1 object also sets altPos, which candidates[0] copies below;
							// with several, the last one wins.
							if (GameState.objects[GameState.lives][3] == 1) {
								GameState.altPos = new int[3];
								GameState.altPos[0] = GameState.objects[GameState.lives][0];
								GameState.altPos[1] = GameState.objects[GameState.lives][1];
							}

							GameState.lives++;
							break;
						}

						case 8:
							// At most 10 type-8 rows are kept, four coordinates each at lastKey *
							// 4; the third row fills indices 8 to 11, and later records are
							// ignored.
							if (GameState.lastKey < 10) {
								GameState.pieceRows[GameState.lastKey << 2] = GameState
										.screenToMapX(values[1] << 16);
								GameState.pieceRows[(GameState.lastKey << 2) + 1] = GameState
										.screenToMapY(values[2] << 16);
								GameState.pieceRows[(GameState.lastKey << 2) + 2] = GameState
										.screenToMapX(values[3] << 16);
								GameState.pieceRows[(GameState.lastKey << 2) + 3] = GameState
										.screenToMapY(values[4] << 16);
								GameState.lastKey++;
							}
							break;
					}

				}

				// Slot 0 is reserved for the goal, so queueLength is one more than the number of
				// waypoints.
				GameState.queueLength = 1 + vector.size();
				GameState.candidates = new int[GameState.queueLength][];

				for (k = 1; k < GameState.candidates.length; k++) {
					GameState.candidates[k] = (int[]) vector.elementAt(k - 1);
				}

				// Sort waypoints 1..n by y.
				for (k = GameState.queueLength - 1; k >= 1; k--)
					for (int m = k - 1; m >= 1; m--) {
						if (GameState.candidates[k][1] >= GameState.candidates[m][1])
							continue;
						for (int n = 0; n < 3; n++) {
							int swap = GameState.candidates[k][n];
							GameState.candidates[k][n] = GameState.candidates[m][n];
							GameState.candidates[m][n] = swap;
						}
					}

				GameState.candidates[0] = new int[3];

				// This needs altPos from a type-2 kind-1 record. Otherwise the copy reads a
				// missing or stale goal.
				GameState.copyVector(GameState.candidates[0], GameState.altPos);

				GameState.routeData = null;
				GolfGameScreen.sortRecords();
				break;
			}
			// Command 68, the last loading command.
			case 64:
				GameState.loadAssets2();
				break;
			}
			// Step 11 builds tiles 0 to 4, step 12 tiles 5 to 9, up to step 60 with tiles 245 to
			// 249; the tile table is finalized only when its length is at most 249.
			if (step < 11)
				return;
			if (step >= 61)
				return;
			int tile = (step - 11) * 5;
			setTile(tile);
			setTile(tile + 1);
			setTile(tile + 2);
			setTile(tile + 3);
			setTile(tile + 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts from the first unlocked level at or after getMinColumn, then moves up through unlocked
	 * levels while their score still reaches distance. Stops at the first one that falls short.
	 */
	static void chooseSlot(int distance) {
		int i;
		// If every column is out of range, i ends at 11 and that value is passed on.
		for (i = GameState.getMinColumn(); (i < 11) && (GameState.isOutOfRange(i)); i++) {}
		for (int j = i + 1; j < 11; j++) {
			if (GameState.isOutOfRange(j)) {
				continue;
			}
			if (GameState.getLaneColumnValue(j) < distance) {
				break;
			}
			i = j;
		}
		// computeProgress then recomputes the power bar.
		GolfGameScreen.setClub(i);
		computeProgress();
	}

	/**
	 * Starts the slide phase with 50 ticks and a unit direction taken from carPos.
	 */
	static void updateAim() {
		GameState.raceState = 1;
		GameState.slideTicks = 50;
		GameState.copyVector(GameState.workVector, GameState.carPos);
		GameState.normalize(GameState.workVector);
		// While flag bit 0x2 is clear, slideOffset is workVector rotated by the angle held in
		// spinSide and spinTop.
		if ((GameState.collisionFlags & 0x2) == 0) {
			// Example: a direction of (1, 0) gives slideOffset (spinSide, spinTop).
			GameState.slideOffset[0] = (GameState.spinSide * GameState.workVector[0] - GameState.spinTop
					* GameState.workVector[1]);
			GameState.slideOffset[1] = (GameState.spinSide * GameState.workVector[1] + GameState.spinTop
					* GameState.workVector[0]);
		}
	}

	/**
	 * Points vec at altPos while keeping its length. Both vectors are shifted down 8 bits so their
	 * squares fit in a long, and the direction from from to altPos is scaled by vec's old length.
	 * Example: from (0, 0), altPos (3 << 16, 4 << 16) and vec (5 << 16, 0) give l1 768, l2 1024
	 * and l3 1280, so vec becomes (3 << 16, 4 << 16). l3 must not be 0. When the new length is
	 * below 65536, fixedMul(component, 163840) is added to each component; 163840 is 2.5 in 16.16.
	 */
	static void handleHit(int[] from, int[] vec) {
		long l1 = GameState.altPos[0] - from[0] >> 8;
		long l2 = GameState.altPos[1] - from[1] >> 8;
		long l3 = GameState.isqrt(l1 * l1 + l2 * l2);
		long l4 = vec[0] >> 8;
		long l5 = vec[1] >> 8;
		long l6 = GameState.isqrt(l4 * l4 + l5 * l5);
		vec[0] = ((int) (l1 * l6 / l3) << 8);
		vec[1] = ((int) (l2 * l6 / l3) << 8);
		GameState.setVector(GameState.tempVector, vec[0], vec[1], 0);
		if (GameState.vectorLength(GameState.tempVector) < 65536) {
			vec[0] += GameState.fixedMul(vec[0], 163840);
			vec[1] += GameState.fixedMul(vec[1], 163840);
		}
	}

	/**
	 * Appends a point and its value at moveIdx; once pathRecords is full, points are dropped.
	 * sceneRepaint restarts at 0 when an in-bounds point follows an out-of-bounds one, then counts
	 * up. Example from 0: in, in, out, in gives 1, 2, 2, 1.
	 */
	public static void addNode(int nodeX, int nodeY, int value) {
		if (GameState.moveIdx >= GameState.pathRecords.length)
			return;
		GameState.pathRecords[GameState.moveIdx] = new int[3];
		GameState.pathRecords[GameState.moveIdx][0] = nodeX;
		GameState.pathRecords[GameState.moveIdx][1] = nodeY;
		GameState.pathRecords[GameState.moveIdx][2] = value;
		if (GameState.isInsideBounds(nodeX, nodeY)) {
			if ((GameState.moveIdx > 0)
					&& (!GameState.isInsideBounds(GameState.pathRecords[(GameState.moveIdx - 1)][0],
					GameState.pathRecords[(GameState.moveIdx - 1)][1]))) {
				GameState.sceneRepaint = 0;
			}
			GameState.sceneRepaint += 1;
		}
		GameState.moveIdx += 1;
	}

	/**
	 * Places cameraPos one full-power reach (l1) from currentPos. On the green, if that reach
	 * covers the distance to altPos, the target is altPos itself; otherwise the point is set at
	 * distance l1 along the direction to the current cameraPos, which is altPos when on the green.
	 */
	public static void moveTowardTarget() {
		long l1 = GameState.computeValue(GameState.club, GameState.scaledPercent(100));
		int i = 0;
		if (GameState.isOnGreen(GameState.currentPos)) {
			long l2 = GameState.pointDistanceInt(GameState.currentPos, GameState.altPos);
			GameState.copyVector(GameState.cameraPos, GameState.altPos);
			if (l1 >= l2)
				i = 1;
		}
		if (i == 0) {
			int j = GameState.atan2(GameState.cameraPos[0] - GameState.currentPos[0],
					GameState.cameraPos[1] - GameState.currentPos[1]);
			long l3 = GameState.cos(j);
			long l4 = GameState.sin(j);
			long l5 = l3 * (l1 << 16) >> 11;
			long l6 = l4 * (l1 << 16) >> 11;
			GameState.cameraPos[0] = (GameState.currentPos[0] + (int) l5);
			// The y offset is subtracted, so a positive sine moves the target toward smaller y.
			GameState.cameraPos[1] = (GameState.currentPos[1] - (int) l6);
			long l7 = GameState.aimDistanceBetween(GameState.currentPos, GameState.cameraPos);
			long l8 = l7 >> 16;
			int k = 0;
			int m = 0;
			// k and m hold the signs of the offsets so the loop lengthens or shortens the offset
			// along its own direction.
			if (l5 > 0L)
				k = 1;
			else if (l5 < 0L)
				k = -1;
			if (l6 > 0L)
				m = 1;
			else if (l6 < 0L)
				m = -1;
			// Moves the target by 1 << 12 per axis until the distance, shifted down 16,
			// equals the step length.
			while (l8 != l1) {
				// Example: with both offsets positive and the distance below l1, each pass adds
				// 4096 to both until the whole-unit distance equals l1.
				int n = l8 < l1 ? k : -k;
				int i1 = l8 < l1 ? m : -m;
				l5 += (n << 12);
				l6 += (i1 << 12);
				GameState.cameraPos[0] = (GameState.currentPos[0] + (int) l5);
				GameState.cameraPos[1] = (GameState.currentPos[1] - (int) l6);
				l7 = GameState.aimDistanceBetween(GameState.currentPos, GameState.cameraPos);
				l8 = l7 >> 16;
			}
		}
		// The aim adjustments are cleared before the power bar is recomputed from the new target.
		GameState.aimTurn = 0;
		GameState.aimZoom = 0;
		computeProgress();
	}

	/**
	 * Picks an aim point in cameraPos and a club. For a human unit it first tries the goal,
	 * pulling it in to the reach of the minimum column and rotating it when the ground is not type
	 * 2. If that finds nothing, and always for other units, it scans the sorted waypoints with
	 * selectCandidate and rejects points whose ground type is 4.
	 */
	static void seekTarget() {
		boolean found = false;
		GameState.hasTargetFlag = true;
		int i = 100;
		// i1 starts as the goal distance and is replaced by the distance to any waypoint chosen
		// later.
		int i1 = GameState.pointDistanceInt(GameState.currentPos, GameState.candidates[0]);
		if (GameState.isHuman(GameState.selectedUnit)) {
			GameState.copyVector(GameState.cameraPos, GameState.candidates[0]);
			int i2 = GameState.pointDistanceInt(GameState.currentPos, GameState.cameraPos);
			// Off a clean lie, power is scaled before the reach is computed.
			if (!GameState.isCleanLie(GameState.currentPos))
				i = GameState.scaledPercent(i);
			long l1 = GameState.computeValue(GameState.getMinColumn(), i);
			if (i2 >= l1) {
				// Divides by the distance and halves, and the later << 1 undoes the halving,
				// giving currentPos + l1 * delta / i2. Example: delta 65536, i2 4 and l1 3 give
				// 8192, then an offset of 49152.
				long l2 = (GameState.cameraPos[0] - GameState.currentPos[0]) / i2 >> 1;
				long l3 = (GameState.cameraPos[1] - GameState.currentPos[1]) / i2 >> 1;
				GameState.cameraPos[0] = (int) (GameState.currentPos[0] + (l1 * l2 << 1));
				GameState.cameraPos[1] = (int) (GameState.currentPos[1] + (l1 * l3 << 1));
				int k;
				// Ground type 2 accepts the point at once; type 1 is kept as a fallback; other
				// types continue the search.
				if ((k = GameState.groundTypeAt(GameState.cameraPos)) == 2) {
					found = true;
				} else {
					int[] fallback = null;
					if (k == 1) {
						fallback = new int[3];
						GameState.copyVector(fallback, GameState.cameraPos);
					}
					boolean done = false;
					int[] saved = new int[3];
					// Try rotating the target left and right in growing steps.
					for (int j1 = 5; (j1 <= 45) && (!done); j1 += 5) {
						GameState.copyVector(saved, GameState.cameraPos);
						// Runs twice: rotate by +j1, restore, negate j1 and try the other side,
						// then negate back so the outer j1 += 5 grows from the original size.
						// Example: j1 5 tries +5, then -5, then moves to 10.
						for (int j2 = 1; j2 >= 0; j2--) {
							GameState.subVector(GameState.cameraPos, GameState.currentPos);
							GameState.rotateVector(GameState.cameraPos, j1);
							GameState.addVector(GameState.cameraPos, GameState.currentPos);
							if ((k = GameState.groundTypeAt(GameState.cameraPos)) == 2) {
								done = true;
								found = true;
								break;
							}
							if ((fallback == null) && (k == 1)) {
								fallback = new int[3];
								GameState.copyVector(fallback, GameState.cameraPos);
							}
							GameState.copyVector(GameState.cameraPos, saved);
							j1 = -j1;
						}
					}
					// With no type-2 point, the first type-1 point seen is used.
					if ((!done) && (fallback != null)) {
						GameState.copyVector(GameState.cameraPos, fallback);
						found = true;
					}
				}
				chooseSlot((int) l1);
			} else {
				GameState.copyVector(GameState.cameraPos, GameState.candidates[0]);
				found = true;
				chooseSlot(i2);
			}
		}
		// Scans from i2 for the first waypoint selectCandidate accepts, taking its position, a
		// power from findLevelByValue and its distance. Running past the end sets wrapped and
		// restarts at 0.
		if (!found) {
			i = 100;
			GameState.copyVector(GameState.cameraPos, GameState.candidates[0]);
			int i2 = 0;
			boolean wrapped = false;
			while (!found) {
				found = true;
				if (i2 >= GameState.queueLength) {
					wrapped = true;
					i2 = 0;
				}
				for (; i2 < GameState.queueLength; i2++) {
					int[] point = GameState.candidates[i2];
					int d;
					if (GameState.selectCandidate(d = GameState.pointDistanceInt(GameState.currentPos, point))) {
						GameState.copyVector(GameState.cameraPos, point);
						i = GameState.findLevelByValue(d);
						i1 = d;
						break;
					}
				}
				if (!GameState.isCleanLie(GameState.currentPos))
					i = GameState.scaledPercent(i);

				// plannedPower keeps the power before the reach is computed from it.
				GameState.plannedPower = i;
				long l1 = GameState.computeValue(GameState.club, i);
				// A zero distance becomes 1 so the divisions below stay defined.
				if (i1 == 0)
					i1 = 1;
				long l2 = (GameState.cameraPos[0] - GameState.currentPos[0]) / i1 >> 1;
				long l3 = (GameState.cameraPos[1] - GameState.currentPos[1]) / i1 >> 1;
				// On the green, a candidate closer than the club's row value aims straight at
				// altPos.
				if ((GameState.isOnGreen(GameState.currentPos))
						&& (i1 < GameState.getLaneRowValue(GameState.club))) {
					GameState.cameraPos[0] = GameState.altPos[0];
					GameState.cameraPos[1] = GameState.altPos[1];
				} else {
					GameState.cameraPos[0] = (int) (GameState.currentPos[0] + (l1 * l2 << 1));
					GameState.cameraPos[1] = (int) (GameState.currentPos[1] + (l1 * l3 << 1));
				}
				// Status 4 rejects this waypoint and moves on to the next one, until the last
				// waypoint after wrapping.
				if (GameState.groundTypeAt(GameState.cameraPos) == 4 && !(wrapped && i2 >= GameState.queueLength - 1)) {
					i2++;
					found = false;
				} else {
					// A human unit caps the reach at the minimum column's value, then checks the
					// ground like the goal search, with rotations up to 30 instead of 45.
					if (GameState.isHuman(GameState.selectedUnit)) {
						l1 = GameState.min(GameState.getLaneColumnValue(GameState.getMinColumn()), i1);

						GameState.cameraPos[0] = (int) (GameState.currentPos[0] + (l1 * l2 << 1));
						GameState.cameraPos[1] = (int) (GameState.currentPos[1] + (l1 * l3 << 1));
						int k;
						if ((k = GameState.groundTypeAt(GameState.cameraPos)) == 2) {
							found = true;
						} else {
							// Before wrapping, ground types other than 1 and 2 move on to the next
							// waypoint.
							if (k != 1 && k != 2 && !wrapped) {
								i2++;
								found = false;
								continue;
							}
							int[] fallback = null;
							if (k == 1) {
								fallback = new int[3];
								GameState.copyVector(fallback, GameState.cameraPos);
							}
							// If the next waypoint is closer to the goal than this point, that
							// waypoint is tried instead.
							int j1 = GameState.pointDistanceInt(GameState.cameraPos, GameState.candidates[0]);
							if ((i2 < GameState.queueLength - 1)
									&& (GameState.pointDistanceInt(GameState.candidates[(i2 + 1)],
									GameState.candidates[0]) < j1)) {
								i2++;
								found = false;
								continue;
							}
							boolean done = false;
							int[] saved = new int[3];
							for (int j2 = 5; (j2 <= 30) && (!done); j2 += 5) {
								GameState.copyVector(saved, GameState.cameraPos);
								for (int j3 = 1; j3 >= 0; j3--) {
									GameState.subVector(GameState.cameraPos, GameState.currentPos);
									GameState.rotateVector(GameState.cameraPos, j2);
									GameState.addVector(GameState.cameraPos, GameState.currentPos);
									if ((k = GameState.groundTypeAt(GameState.cameraPos)) == 2) {
										done = true;
										found = true;
										break;
									}
									if ((fallback == null) && (k == 1)) {
										fallback = new int[3];
										GameState.copyVector(fallback, GameState.cameraPos);
									}
									GameState.copyVector(GameState.cameraPos, saved);
									j2 = -j2;
								}
							}
							if ((!done) && (fallback != null)) {
								GameState.copyVector(GameState.cameraPos, fallback);
								found = true;
							}
						}
					}
					chooseSlot((int) l1);
				}
			}
		}
		GameState.aimTurn = 0;
		GameState.aimZoom = 0;
	}

	/**
	 * Stores 90 plus angleBase minus the bearing from startPos2 to cameraPos, corrected once into
	 * 0 to 359. Example: angleBase 0 and a bearing of 120 give -30, stored as 330.
	 */
	static void updateAngle() {
		GameState.windAngle = (90 + GameState.angleBase - GameState.atan2Degrees(
				GameState.cameraPos[0] - GameState.startPos2[0], GameState.cameraPos[1] - GameState.startPos2[1]));
		if (GameState.windAngle < 0)
			GameState.windAngle += 360;
		if (GameState.windAngle >= 360)
			GameState.windAngle -= 360;
	}

	/**
	 * targetPower is a 16.16 percentage of the club's column value covered by half the
	 * start-to-camera distance plus a margin: 3 percent of the club value on the green, 65536
	 * otherwise. At or past the club value it caps at 6553600, which is 100 << 16.
	 */
	static void computeProgress() {
		long l1 = GameState.distance2D(GameState.startPos2, GameState.cameraPos) >> 1;
		long l2 = GameState.getLaneColumnValue(GameState.club);
		long l3;
		if (GameState.isOnGreen(GameState.currentPos)) {
			l3 = l1 + (l2 << 16) * 3L / 100L;
		} else {
			l3 = l1 + 65536L;
		}
		if (l3 >= l2 << 16) {
			GameState.targetPower = 6553600;
		} else {
			GameState.targetPower = ((int) (l3 * 100L / l2));
		}
		int i;
		// The bar spans 16 around the whole percent, from 8 below to 8 above, and is shifted to
		// stay within 0 to 100. Example: 95 gives 103 and 87, shifted to 100 and 84.
		GameState.barBottom = ((GameState.barTop = (i = GameState.targetPower >> 16) + 8) - 16);
		if (GameState.barTop > 100) {
			GameState.barBottom -= GameState.barTop - 100;
			GameState.barTop = 100;
		}
		if (GameState.barBottom < 0) {
			GameState.barTop -= GameState.barBottom;
			GameState.barBottom = 0;
		}
	}

	/**
	 * Zeroes the gauge and shot power and recomputes the bar before entering sub-state 1.
	 */
	public static void reset() {
		GameState.gaugeValue = 0;
		GameState.shotPower = 0;
		computeProgress();
		GameState.subState = 1;
	}

	/**
	 * Sub-state 9 passes delayTimer * 5 as the HUD offset, sub-state 10 the negated amount, and
	 * other nonzero sub-states 0; sub-state 0 draws nothing. Example: delayTimer 3 gives 15 or
	 * -15.
	 */
	static void renderShake(Graphics graphics) {
		if (GameState.subState == 0)
			return;
		int i = 0;
		if (GameState.subState == 9)
			i = GameState.delayTimer * 5;
		else if (GameState.subState == 10)
			i = (0 - GameState.delayTimer) * 5;
		GameState.drawHud(graphics, 0, i);
	}

	/**
	 * Creates an enabled rectangle; the arguments come as width then height.
	 */
	HitRect(int x, int y, int w, int h, int t) {
		this.x = x;
		this.y = y;
		this.height = h;
		this.width = w;
		type = t;
		enabled = true;
	}

	/**
	 * Same as above, with the enabled flag given by the caller.
	 */
	HitRect(int x, int y, int w, int h, int t, boolean set) {
		this.x = x;
		this.y = y;
		height = h;
		width = w;
		type = t;
		enabled = set;
	}

	/**
	 * The comparisons are strict, so edges are excluded: a box at x 0 with width 10 accepts x from
	 * 1 to 9.
	 */
	public boolean contains(int x, int y) {
		if (x > this.x && x < this.x + width && y > this.y && y < this.y + height)
			return true;
		return false;
	}
}
