import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Touch rectangle, which also hosts static level loading, aiming and meter code that works on
 * GameState.
 */
public class HitRect {
	public int x, y, height, width, type;
	public boolean enabled;

	public HitRect() {
	}

	/**
	 * Reads count position and flag records from r, then rebuilds its image and index tables so
	 * only entries with a non-negative id are filled.
	 */
	private static void initSpriteData(TextRenderer r, int count, short[] ids) {
		int i = ids.length;
		short[] xs = new short[count];
		short[] ys = new short[count];
		byte[] flags = new byte[count];
		for (int k = 0; k < count; k++) {
			xs[k] = (short) r.frameWidth(0);
			ys[k] = (short) r.frameHeight(0);
			flags[k] = (byte) r.frameKinds[0];
		}
		r.frameW = xs;
		r.frameH = ys;
		r.frameKinds = flags;
		Image[] images = new Image[count];
		// Slots whose id is negative stay null in images and zero in indices.
		for (int m = 0; m < i; m++)
			if (ids[m] >= 0)
				images[m] = r.frameImages[r.getColor()][ids[m]];
		r.frameImages[r.getColor()] = images;
		int[] indices = new int[count];
		for (int n = 0; n < i; n++)
			if (ids[n] >= 0)
				indices[n] = r.frameIndices[ids[n]];
		r.frameIndices = indices;
		r.spriteCount = count;
	}

	/**
	 * Registers every non-negative id with spriteBank, then rebuilds its tables the same way as
	 * the tile table.
	 */
	private static void updateSprites(short[] ids, int count) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] >= 0) {
				int k = GameState.spriteBank.getColor();
				GameState.spriteBank.attachAt(k, ids[i], ids[i], -1);
			}
		initSpriteData(GameState.spriteBank, count, ids);
	}

	// Builds one tile per call; once the index reaches the end, the tile table is finalized.
	private static void setTile(int index) {
		short[] ids;
		// An index past the end does nothing, and a missing id table also stops here.
		if ((ids = GameState.spriteIds) == null || index > ids.length)
			return;
		if (index < ids.length) {
			if (ids[index] >= 0) {
				int i = GameState.tileTable.getColor();
				GameState.tileTable.attachAt(i, ids[index], ids[index], -1);
			}
		} else if (ids.length == index) {
			GameState.spriteTotal = ids.length;
			initSpriteData(GameState.tileTable, GameState.spriteTotal, ids);
		}
	}

	/**
	 * Marks with -1 each index byte whose referenced id is negative. Bytes are read unsigned, so
	 * 0x80 looks up ids[128].
	 */
	private static void clearEmptyIndices(short[] ids, byte[] indices) {
		for (int i = 0; i < indices.length; i++) {
			int j = 0xFF & indices[i];
			if (ids[j] < 0)
				indices[i] = -1;
		}
	}

	/**
	 * Commands 0 to 3 and 69 to 73 are single actions. Commands 4 to 68 are the level load, one
	 * step per call. Exceptions are printed and swallowed, so a failed step leaves the load half
	 * done.
	 */
	public static void runCommand(int command) {
		try {
			System.gc();
			switch (command) {
			case 0:
				GameState.savedState = GameState.readSaveData();
				GameState.paused = false;

				GameState.musicData = null;
				GameState.resetLevel();
				System.gc();

				GameState.finishLoad();
				return;
			case 1:
				return;
			case 2:
				return;
			case 3:
				GolfGameScreen.setMode(-1);
				return;
			case 69:
				GameScreen.buildTerrainImage();
				return;
			case 70:
				GameState.flushRecords();
				return;
			case 71:
				// Refreshes score and time for both slots. Each value is unpacked from the table
				// entry with 11 as the width argument.
				for (int j = 0; j < 2; j++) {
					GameState.selectSlot(j);
					int k = GameState.slotIndex(j);
					GameState.slotScores[j] = GameState.unpack(GameState.scoreTable[k], 11);
					GameState.slotTimes[j] = GameState.unpack(GameState.timeTable[k], 11);
				}
				GameState.refresh(false);
				return;
			case 72:
				GameState.pendingCommand = -1;
				return;
			case 73:
				GameState.gotoScreen(-1, true);
				// With no save, the last screen is cleared so nothing resumes to it.
				if (!GameState.hasSaved)
					GameState.lastScreen = -1;
				GameRenderer.setupScroll();
				GameState.playSfx(15);
				GameState.loading = false;
				return;
			default:
				break;
			}
			// Commands 4..68 load the level step by step.
			if (command < 4)
				return;
			if (command > 68)
				return;
			// Each load step is step = command - 4, so command 4 is step 0 and command 67 is step
			// 63.
			int slot = GameState.nextSlot();
			int step = command - 4;
			switch (step) {
			default:
				break;
			case 0:
				GameState.showText("/15");
				break;
			case 2: {
				// Builds an all-zero 10x10 grid, then widens it to 11x11 by repeating the last row
				// and column. For example, cell (10,10) copies source cell (9,9).
				GameState.gridData = new short[10 * 10];
				for (int n = 0; n < GameState.gridData.length; n++)
					GameState.gridData[n] = 0;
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
						grid[m * GameState.gridW + i1] = GameState.gridData[n * 10 + i2];
					}
				}
				GameState.gridData = grid;
				System.gc();
				break;
			}
			case 63:
				// Map cells are 16 units wide, and << 16 makes the world size 16.16 fixed point. A
				// 20-cell map gives 320 << 16.
				GameState.worldW = (GameState.mapW << 4) << 16;
				GameState.worldH = (GameState.mapH << 4) << 16;
				GameState.headerData = null;
				GameState.spriteIds = null;
				GameState.frameData = null;
				GameState.spriteAlt = null;
				// Step 63 frees every loading buffer once the tiles are done, so it must come
				// after the tile steps 11 to 60.
				GameState.tileTable.finish();
				GameState.routeData = null;
				System.gc();
				GameState.dirtyFlag = true;
				GameRenderer.setupScroll();
				break;
			case 5:
				// Both tables are expanded in turn, and each source is dropped right away to keep
				// peak memory low.
				GameState.spriteIds = GameState.expandTable(GameState.headerData);
				GameState.headerData = null;
				System.gc();

				GameState.spriteAlt = GameState.expandTable(GameState.frameData);
				GameState.frameData = null;
				System.gc();
				System.gc();
				break;
			case 7:
				GameState.spriteIds = GameState.compactData(GameState.spriteIds);
				System.gc();
				break;
			case 8:
				clearEmptyIndices(GameState.spriteIds, GameState.paletteData);
				break;
			case 9:
				// spriteIds must be complete here, because it is nulled straight after and rebuilt
				// from spriteAlt in step 10.
				updateSprites(GameState.spriteIds, GameState.spriteIds.length);
				GameState.spriteBank.finish();
				GameState.spriteIds = null;
				System.gc();
				break;
			case 10:
				GameState.spriteIds = GameState.unpackTable(GameState.spriteAlt);
				clearEmptyIndices(GameState.spriteIds, GameState.mapData);
				break;
			case 11: {
				// Entries are -1 where the map byte is -1. Otherwise the entry is the map byte
				// read unsigned (0 to 255).
				GameState.gridIndex = new short[GameState.mapData.length];
				for (int j = 0; j < GameState.gridIndex.length; j++)
					GameState.gridIndex[j] = -1;
				int k = GameState.mapW * GameState.mapH;

				for (int m = 0; m < k; m++)
					if (GameState.mapData[m] != -1)
						GameState.gridIndex[m] = (short) (0xFF & GameState.mapData[m]);
				break;
			}
			case 1: {
				GameState.selectIndex(GameState.currentStage);
				GameState.flush();

				GameState.showText("/22");
				// The stage bit chosen by currentStage sets a single bit in the mask.
				GameState.stageMask = GameState.buildMask(0, 1 << GameState.stageBits[GameState.currentStage], true, true);
				GameState.flush();

				String[] packNames = { "/3", "/4", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/5",
						"/6" };

				// Each pack holds three slots. Slot 7, for example, uses pack "/9" with textOffset
				// 13.
				GameState.showText(packNames[slot / 3]);

				// Every slot uses 13 consecutive blocks, and step 3 reads blocks 0 to 5 and 12 of
				// them.
				GameState.textOffset = slot % 3 * 13;
				break;
			}
			case 3: {
				GameState.headerData = GameState.readBlock(0 + GameState.textOffset);
				GameState.paletteData = GameState.readBlock(1 + GameState.textOffset);
				GameState.animData = GameState.readBlock(2 + GameState.textOffset);
				GameState.frameData = GameState.readBlock(3 + GameState.textOffset);
				GameState.mapData = GameState.readBlock(4 + GameState.textOffset);
				GameState.spriteIndex = GameState.readBlock(5 + GameState.textOffset);
				GameState.routeData = GameState.readBlock(12 + GameState.textOffset);
				// The first two header bytes give the map size, read unsigned.
				GameState.mapW0 = 0xFF & GameState.headerData[0];
				GameState.mapH0 = 0xFF & GameState.headerData[1];
				GameState.mapW = GameState.mapW0;
				GameState.mapH = GameState.mapH0;
				GameState.flush();
				break;
			}
			case 4: {
				Vector vector = new Vector();

				GameState.pointCount = 0;

				GameState.segCount = 0;
				// At most 800 segments fit. More type-2 records would run past the array.
				GameState.segments = new int[800][];

				int[] values = new int[16];

				int k = 0;

				// Each record: value count, then 16-bit little-endian values; values[0] is the record type.
				while (k < GameState.routeData.length) {
					// tagId is the count of values that follow. values holds 16 at most, so a
					// larger count runs past it.
					int tagId = 0xFF & GameState.routeData[k++];
					for (int i1 = 0; i1 < tagId; i1++) {
						int i3 = 0xFF & GameState.routeData[k++];
						int i4 = 0xFF & GameState.routeData[k++];
						// Each value is sign-extended to 16 bits, so bytes 0xFF 0xFF give -1.
						values[i1] = (short) (i3 + (i4 << 8));
					}

					int type = values[0];

					switch (type) {
						case 3: {
							GameState.originX = GameState.fixX(values[1]);
							GameState.originY = GameState.fixY(values[2]);
							// The grid size is kept from step 2 when the file disagrees, and only
							// a console warning is printed.
							if (values[3] + 1 != GameState.gridW || values[4] + 1 != GameState.gridH) {
								System.out.println("***\n!!!The grid width or height is not same between green.sprite and course2009.game!!!!\n***");
							} else {
								GameState.gridW = values[3] + 1;
								GameState.gridH = values[4] + 1;
							}
							break;
						}

						case 5: {
							int[] point = new int[3];
							int i3 = values[1];
							int i4 = values[2];

							point[0] = GameState.fixX(i3 << 16);
							point[1] = GameState.fixY(i4 << 16);
							point[2] = 0;

							vector.addElement(point);
							break;
						}

						case 1: {
							// On stage 4 every start record is taken, so the last one in the data
							// wins.
							if (values[3] == GameState.activeVariant || GameState.currentStage == 4) {
								int i3 = values[1];
								int i4 = values[2];
								GameState.startPos = new int[3];
								GameState.startPos[0] = GameState.fixX(i3 << 16);
								GameState.startPos[1] = GameState.fixY(i4 << 16);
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

							GameState.segments[GameState.segCount] = new int[11];

							GameState.segments[GameState.segCount][0] = GameState.fixX(i3 << 16);
							GameState.segments[GameState.segCount][1] = GameState.fixY(i4 << 16);
							GameState.segments[GameState.segCount][3] = i5;
							GameState.segments[GameState.segCount][9] = i6;
							GameState.segments[GameState.segCount][4] = i7;
							GameState.segments[GameState.segCount][10] = i8;

							// Segments of kind 0 or 1 always have bit 0 of field 10 cleared.
							if (GameState.segments[GameState.segCount][3] == 0
									|| GameState.segments[GameState.segCount][3] == 1)
								GameState.segments[GameState.segCount][10] &= 0xFE;

							int i9 = GameState.stageBits[GameState.currentStage];
							if (i9 == 2 && GameState.segments[GameState.segCount][3] == 0
									&& GameState.segments[GameState.segCount][9] != 13)
								GameState.segments[GameState.segCount][9] = 10;

							// A kind-1 segment sets the goal, so with several the last one wins.
							if (GameState.segments[GameState.segCount][3] == 1) {
								GameState.goalPos = new int[3];
								GameState.goalPos[0] = GameState.segments[GameState.segCount][0];
								GameState.goalPos[1] = GameState.segments[GameState.segCount][1];
							}

							GameState.segCount++;
							break;
						}

						case 8:
							// Only the first 10 boxes are kept, at four ints per box.
							if (GameState.pointCount < 10) {
								GameState.boxes[GameState.pointCount << 2] = GameState
										.fixX(values[1] << 16);
								GameState.boxes[(GameState.pointCount << 2) + 1] = GameState
										.fixY(values[2] << 16);
								GameState.boxes[(GameState.pointCount << 2) + 2] = GameState
										.fixX(values[3] << 16);
								GameState.boxes[(GameState.pointCount << 2) + 3] = GameState
										.fixY(values[4] << 16);
								GameState.pointCount++;
							}
							break;
					}

				}

				GameState.waypointCount = 1 + vector.size();
				GameState.waypoints = new int[GameState.waypointCount][];

				// Index 0 is kept free for the goal, so the loaded points start at index 1.
				for (k = 1; k < GameState.waypoints.length; k++) {
					GameState.waypoints[k] = (int[]) vector.elementAt(k - 1);
				}

				// Sort waypoints 1..n by y.
				for (k = GameState.waypointCount - 1; k >= 1; k--)
					for (int m = k - 1; m >= 1; m--) {
						if (GameState.waypoints[k][1] >= GameState.waypoints[m][1])
							continue;
						for (int n = 0; n < 3; n++) {
							int swap = GameState.waypoints[k][n];
							GameState.waypoints[k][n] = GameState.waypoints[m][n];
							GameState.waypoints[m][n] = swap;
						}
					}

				GameState.waypoints[0] = new int[3];

				// This needs goalPos from a type-2 kind-1 record. Otherwise the copy reads a
				// missing or stale goal.
				GameState.copyPos(GameState.waypoints[0], GameState.goalPos);

				GameState.routeData = null;
				GolfGameScreen.sortRecords();
				break;
			}
			case 64:
				GameState.reloadLevel();
				break;
			}
			// Steps 11 to 60 register five tiles each, covering tile indices 0 to 249. Whichever
			// index equals the id count finalizes the table.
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
	 * Starts from the first unlocked level at or after getLevel, then moves up through unlocked
	 * levels while their score still reaches distance. Stops at the first one that falls short.
	 */
	static void chooseSlot(int distance) {
		int i;
		for (i = GameState.getLevel(); (i < 11) && (GameState.isLocked(i)); i++) {}
		for (int j = i + 1; j < 11; j++) {
			if (GameState.isLocked(j)) {
				continue;
			}
			if (GameState.getScore(j) < distance) {
				break;
			}
			i = j;
		}
		GolfGameScreen.setClub(i);
		computeProgress();
	}

	static void updateAim() {
		GameState.speedMul = 1;
		GameState.speed = 50;
		GameState.copyPos(GameState.dirVec, GameState.baseVec);
		GameState.normalize(GameState.dirVec);
		// While flag bit 0x2 is clear, aimVec is dirVec rotated by the angle held in cosA and
		// sinA.
		if ((GameState.flags & 0x2) == 0) {
			GameState.aimVec[0] = (GameState.cosA * GameState.dirVec[0] - GameState.sinA
					* GameState.dirVec[1]);
			GameState.aimVec[1] = (GameState.cosA * GameState.dirVec[1] + GameState.sinA
					* GameState.dirVec[0]);
		}
	}

	static void scaleVector(int[] from, int[] vec) {
		// Coordinates are shifted down 8 bits before squaring so the products stay small. The
		// result keeps the length of vec but points from from toward the goal.
		long l1 = GameState.goalPos[0] - from[0] >> 8;
		long l2 = GameState.goalPos[1] - from[1] >> 8;
		// If from equals the goal, this length is 0 and the divisions below throw.
		long l3 = GameState.isqrt(l1 * l1 + l2 * l2);
		long l4 = vec[0] >> 8;
		long l5 = vec[1] >> 8;
		long l6 = GameState.isqrt(l4 * l4 + l5 * l5);
		vec[0] = ((int) (l1 * l6 / l3) << 8);
		vec[1] = ((int) (l2 * l6 / l3) << 8);
		GameState.setVec(GameState.tmpVec, vec[0], vec[1], 0);
		// A vector shorter than one unit (65536) gets an extra push limited by 163840.
		if (GameState.vecLen(GameState.tmpVec) < 65536) {
			vec[0] += GameState.clampTo(vec[0], 163840);
			vec[1] += GameState.clampTo(vec[1], 163840);
		}
	}

	public static void addNode(int nodeX, int nodeY, int value) {
		// Extra nodes past capacity are silently dropped.
		if (GameState.nodeCount >= GameState.nodes.length)
			return;
		GameState.nodes[GameState.nodeCount] = new int[3];
		GameState.nodes[GameState.nodeCount][0] = nodeX;
		GameState.nodes[GameState.nodeCount][1] = nodeY;
		GameState.nodes[GameState.nodeCount][2] = value;
		if (GameState.isInside(nodeX, nodeY)) {
			// The streak restarts when an inside node follows an outside one, so it counts the
			// current run of inside nodes.
			if ((GameState.nodeCount > 0)
					&& (!GameState.isInside(GameState.nodes[(GameState.nodeCount - 1)][0],
					GameState.nodes[(GameState.nodeCount - 1)][1]))) {
				GameState.streak = 0;
			}
			GameState.streak += 1;
		}
		GameState.nodeCount += 1;
	}

	public static void moveTowardTarget() {
		long l1 = GameState.mulFix(GameState.maxSpeed, GameState.scaleRate(100));
		int i = 0;
		if (GameState.hasTarget(GameState.pos)) {
			long l2 = GameState.distance(GameState.pos, GameState.goalPos);
			GameState.copyPos(GameState.target, GameState.goalPos);
			// The target stays the goal when this move can reach it.
			if (l1 >= l2)
				i = 1;
		}
		if (i == 0) {
			int j = GameState.atan2Fix(GameState.target[0] - GameState.pos[0],
					GameState.target[1] - GameState.pos[1]);
			long l3 = GameState.sinOf(j);
			long l4 = GameState.cosOf(j);
			long l5 = l3 * (l1 << 16) >> 11;
			long l6 = l4 * (l1 << 16) >> 11;
			GameState.target[0] = (GameState.pos[0] + (int) l5);
			GameState.target[1] = (GameState.pos[1] - (int) l6);
			long l7 = GameState.crossProduct(GameState.pos, GameState.target);
			long l8 = l7 >> 16;
			int k = 0;
			int m = 0;
			if (l5 > 0L)
				k = 1;
			else if (l5 < 0L)
				k = -1;
			if (l6 > 0L)
				m = 1;
			else if (l6 < 0L)
				m = -1;
			// Moves the target by 1 << 12 per axis until the cross product, shifted down 16,
			// equals the step length. If that value is never hit exactly, the loop does not end.
			while (l8 != l1) {
				int n = l8 < l1 ? k : -k;
				int i1 = l8 < l1 ? m : -m;
				l5 += (n << 12);
				l6 += (i1 << 12);
				GameState.target[0] = (GameState.pos[0] + (int) l5);
				GameState.target[1] = (GameState.pos[1] - (int) l6);
				l7 = GameState.crossProduct(GameState.pos, GameState.target);
				l8 = l7 >> 16;
			}
		}
		GameState.stepA = 0;
		GameState.stepB = 0;
		computeProgress();
	}

	/**
	 * First tries a shot at waypoint 0 that is clamped to the level range. Otherwise walks the
	 * waypoints for one in range. Status 2 is taken directly, and status 1 is kept as a fallback
	 * while rotations are tried.
	 */
	static void seekTarget() {
		boolean found = false;
		GameState.seeking = true;
		int i = 100;
		int i1 = GameState.distance(GameState.pos, GameState.waypoints[0]);
		if (GameState.aiming(GameState.aimingFlag)) {
			GameState.copyPos(GameState.target, GameState.waypoints[0]);
			int i2 = GameState.distance(GameState.pos, GameState.target);
			if (!GameState.isFast(GameState.pos))
				i = GameState.scaleRate(i);
			long l1 = GameState.mulFix(GameState.getLevel(), i);
			if (i2 >= l1) {
				// i2 is the distance and is nonzero here, because it is at least l1.
				long l2 = (GameState.target[0] - GameState.pos[0]) / i2 >> 1;
				long l3 = (GameState.target[1] - GameState.pos[1]) / i2 >> 1;
				GameState.target[0] = (int) (GameState.pos[0] + (l1 * l2 << 1));
				GameState.target[1] = (int) (GameState.pos[1] + (l1 * l3 << 1));
				int k;
				if ((k = GameState.checkPos(GameState.target)) == 2) {
					found = true;
				} else {
					int[] fallback = null;
					if (k == 1) {
						fallback = new int[3];
						GameState.copyPos(fallback, GameState.target);
					}
					boolean done = false;
					int[] saved = new int[3];
					// Try rotating the target left and right in growing steps.
					for (int j1 = 5; (j1 <= 45) && (!done); j1 += 5) {
						GameState.copyPos(saved, GameState.target);
						for (int j2 = 1; j2 >= 0; j2--) {
							GameState.snapTo(GameState.target, GameState.pos);
							GameState.rotateVec(GameState.target, j1);
							GameState.addPos(GameState.target, GameState.pos);
							if ((k = GameState.checkPos(GameState.target)) == 2) {
								done = true;
								found = true;
								break;
							}
							if ((fallback == null) && (k == 1)) {
								fallback = new int[3];
								GameState.copyPos(fallback, GameState.target);
							}
							GameState.copyPos(GameState.target, saved);
							j1 = -j1;
						}
					}
					if ((!done) && (fallback != null)) {
						GameState.copyPos(GameState.target, fallback);
						found = true;
					}
				}
				chooseSlot((int) l1);
			} else {
				GameState.copyPos(GameState.target, GameState.waypoints[0]);
				found = true;
				chooseSlot(i2);
			}
		}
		if (!found) {
			i = 100;
			GameState.copyPos(GameState.target, GameState.waypoints[0]);
			int i2 = 0;
			boolean wrapped = false;
			while (!found) {
				found = true;
				// When the waypoint list runs out it starts again from 0 once, with wrapped set.
				// After that, targets with status 1 or other statuses are accepted.
				if (i2 == GameState.waypointCount) {
					wrapped = true;
					i2 = 0;
				}
				for (; i2 < GameState.waypointCount; i2++) {
					int[] point = GameState.waypoints[i2];
					int d;
					if (GameState.inRange(d = GameState.distance(GameState.pos, point))) {
						GameState.copyPos(GameState.target, point);
						i = GameState.fieldOf(d);
						i1 = d;
						break;
					}
				}
				if (!GameState.isFast(GameState.pos))
					i = GameState.scaleRate(i);

				GameState.lastSpeed = i;
				long l1 = GameState.mulFix(GameState.maxSpeed, i);
				// Guards against dividing by zero.
				if (i1 == 0)
					i1 = 1;
				long l2 = (GameState.target[0] - GameState.pos[0]) / i1 >> 1;
				long l3 = (GameState.target[1] - GameState.pos[1]) / i1 >> 1;
				if ((GameState.hasTarget(GameState.pos))
						&& (i1 < GameState.getRange(GameState.maxSpeed))) {
					GameState.target[0] = GameState.goalPos[0];
					GameState.target[1] = GameState.goalPos[1];
				} else {
					GameState.target[0] = (int) (GameState.pos[0] + (l1 * l2 << 1));
					GameState.target[1] = (int) (GameState.pos[1] + (l1 * l3 << 1));
				}
				// Status 4 rejects this waypoint and moves on to the next one.
				if (GameState.checkPos(GameState.target) == 4) {
					i2++;
					found = false;
				} else {
					if (GameState.aiming(GameState.aimingFlag)) {
						l1 = GameState.scaleDistance(GameState.getScore(GameState.getLevel()), i1);

						GameState.target[0] = (int) (GameState.pos[0] + (l1 * l2 << 1));
						GameState.target[1] = (int) (GameState.pos[1] + (l1 * l3 << 1));
						int k;
						if ((k = GameState.checkPos(GameState.target)) == 2) {
							found = true;
						} else {
							if (k != 1 && k != 2 && !wrapped) {
								i2++;
								found = false;
								continue;
							}
							int[] fallback = null;
							if (k == 1) {
								fallback = new int[3];
								GameState.copyPos(fallback, GameState.target);
							}
							int j1 = GameState.distance(GameState.target, GameState.waypoints[0]);
							// Moves to the next waypoint when it lies closer to waypoint 0 than
							// this target.
							if ((i2 < GameState.waypointCount - 1)
									&& (GameState.distance(GameState.waypoints[(i2 + 1)],
									GameState.waypoints[0]) < j1)) {
								i2++;
								found = false;
								continue;
							}
							boolean done = false;
							int[] saved = new int[3];
							for (int j2 = 5; (j2 <= 30) && (!done); j2 += 5) {
								GameState.copyPos(saved, GameState.target);
								for (int j3 = 1; j3 >= 0; j3--) {
									GameState.snapTo(GameState.target, GameState.pos);
									GameState.rotateVec(GameState.target, j2);
									GameState.addPos(GameState.target, GameState.pos);
									if ((k = GameState.checkPos(GameState.target)) == 2) {
										done = true;
										found = true;
										break;
									}
									if ((fallback == null) && (k == 1)) {
										fallback = new int[3];
										GameState.copyPos(fallback, GameState.target);
									}
									GameState.copyPos(GameState.target, saved);
									j2 = -j2;
								}
							}
							if ((!done) && (fallback != null)) {
								GameState.copyPos(GameState.target, fallback);
								found = true;
							}
						}
					}
					chooseSlot((int) l1);
				}
			}
		}
		GameState.stepA = 0;
		GameState.stepB = 0;
	}

	static void updateAngle() {
		GameState.angleDeg = (90 + GameState.baseAngle - GameState.angleOf(
				GameState.target[0] - GameState.origin[0], GameState.target[1] - GameState.origin[1]));
		// Wraps the angle into the range 0 to 359.
		if (GameState.angleDeg < 0)
			GameState.angleDeg += 360;
		if (GameState.angleDeg >= 360)
			GameState.angleDeg -= 360;
	}

	static void computeProgress() {
		long l1 = GameState.distSq(GameState.origin, GameState.target) >> 1;
		long l2 = GameState.getScore(GameState.maxSpeed);
		long l3;
		if (GameState.hasTarget(GameState.pos)) {
			l3 = l1 + l2 * 3L / 100L;
		} else {
			l3 = l1 + 65536L;
		}
		// The result is clamped to 100 << 16.
		if (l3 >= l2 << 16) {
			GameState.progress = 6553600;
		} else {
			GameState.progress = ((int) (l3 * 100L / l2));
		}
		int i;
		// The bar spans 16 units centred 8 above the integer progress, and is then shifted to stay
		// within 0 to 100.
		GameState.barBottom = ((GameState.barTop = (i = GameState.progress >> 16) + 8) - 16);
		if (GameState.barTop > 100) {
			GameState.barBottom -= GameState.barTop - 100;
			GameState.barTop = 100;
		}
		if (GameState.barBottom < 0) {
			GameState.barTop -= GameState.barBottom;
			GameState.barBottom = 0;
		}
	}

	public static void reset() {
		GameState.meterTimer = 0;
		GameState.meterPhase = 0;
		computeProgress();
		GameState.state = 1;
	}

	static void renderShake(Graphics graphics) {
		if (GameState.state == 0)
			return;
		int i = 0;
		// States 9 and 10 shake the drawing vertically by 5 units per move step, in opposite
		// directions.
		if (GameState.state == 9)
			i = GameState.moveAmt * 5;
		else if (GameState.state == 10)
			i = (0 - GameState.moveAmt) * 5;
		GameState.paint(graphics, 0, i);
	}

	HitRect(int x, int y, int w, int h, int t) {
		this.x = x;
		this.y = y;
		this.height = h;
		this.width = w;
		type = t;
		enabled = true;
	}

	HitRect(int x, int y, int w, int h, int t, boolean set) {
		this.x = x;
		this.y = y;
		height = h;
		width = w;
		type = t;
		enabled = set;
	}

	public boolean contains(int x, int y) {
		// Strict comparisons, so points on the edge do not count as hits.
		if (x > this.x && x < this.x + width && y > this.y && y < this.y + height)
			return true;
		return false;
	}
}
