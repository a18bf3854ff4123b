/*
 * Runs a ball game's level loading, ball flight and roll, shot planning and swing-meter HUD, with
 * all state kept in static GameState fields. handleCommand is the entry point: commands 4 to 68
 * become loading steps 0 to 64, which must run in ascending order because each step reads what
 * earlier ones left. During play, stepPhysics moves the ball in the air and integrateMotion rolls
 * it, while bounceOff and steerAroundObstacle bend its velocity near objects and the hole.
 * planRoute, selectTarget and updateZoom choose the aim point, club and target power that
 * updateState's meter and the draw methods then use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instance state; every method reads and writes GameState statics, so each result depends
 * on which loading steps and game phases ran before.
 */
public final class GameLoop {
    /**
     * Reads chunk 3 of the current pack into auxChunk by its absolute number, not offset by
     * chunkBase, and keeps its own copy of v in savedIndices, so later writes to the caller's
     * array do not reach it.
     */
    static void storeIndices(short[] v) {
        GameState.auxChunk = GameState.readChunk(3);
        GameState.savedIndices = new short[v.length];
        System.arraycopy(v, 0, GameState.savedIndices, 0, v.length);
    }

    /**
     * Rebuilds targetSprite's current image set so that it holds n frames, where slot i takes the
     * old frame indices[i]. A negative entry leaves slot i null in the image array and 0 in
     * frameData; for example indices {4, -1, 2} with n 3 give images {old 4, null, old 2}. Width,
     * height and flags of every new slot come from frame 0, so all frames take frame 0's size.
     * indices must not be longer than n, since slots up to indices.length - 1 are written.
     */
    private static void remapFrames(Sprite targetSprite, int n, short[] indices) {
        int m = indices.length;
        short[] w = new short[n];
        short[] h = new short[n];
        byte[] y = new byte[n];
        for (int i = 0; i < n; ++i) {
            w[i] = (short)targetSprite.frameWidth(0);
            h[i] = (short)targetSprite.frameHeight(0);
            y[i] = (byte)targetSprite.frameFlags(0);
        }
        targetSprite.widths = w;
        targetSprite.heights = h;
        targetSprite.flags = y;
        Image[] newImages = new Image[n];
        // Reads from the old image array of the current set, which stays in place until the
        // assignment right after this loop.
        for (int i = 0; i < m; ++i) {
            if (indices[i] < 0) continue;
            newImages[i] = targetSprite.images[targetSprite.currentSet()][indices[i]];
        }
        targetSprite.images[targetSprite.currentSet()] = newImages;
        int[] data = new int[n];
        // frameData is remapped the same way as the images, so each kept frame keeps its own data
        // value in its new slot.
        for (int i = 0; i < m; ++i) {
            if (indices[i] < 0) continue;
            data[i] = targetSprite.frameData[indices[i]];
        }
        targetSprite.frameData = data;
        targetSprite.frameCount = n;
    }

    /**
     * Loads each frame named by indices into baseTiles' current set, skipping negative entries,
     * then compacts baseTiles to refreshCount frames in index order. Loading has to come first
     * because remapFrames copies images out of the old array by their old index.
     */
    private static void reloadFrames(short[] indices, int refreshCount) {
        for (int i = 0; i < indices.length; ++i) {
            if (indices[i] < 0) continue;
            GameState.baseTiles.loadFrames(GameState.baseTiles.currentSet(), indices[i], indices[i], -1);
        }
        GameLoop.remapFrames(GameState.baseTiles, refreshCount, indices);
    }

    /**
     * Handles one id of a layer-frame batch. While spuId is below the length of tileIndices, it
     * loads the layerTiles frame tileIndices[spuId] if that entry is not negative. When spuId
     * equals the length, layerTileCount is set and layerTiles is compacted to that many frames.
     * Larger ids and a null tileIndices do nothing. With a length of 12, ids 0..11 load frames and
     * id 12 compacts.
     */
    private static void reloadSpuFrame(int spuId) {
        short[] i;
        if ((i = GameState.tileIndices) != null && spuId <= i.length) {
            if (spuId >= i.length) {
                if (i.length == spuId) {
                    // all frames requested: compact the layer sprite to the used ones
                    GameState.layerTileCount = i.length;
                    GameLoop.remapFrames(GameState.layerTiles, GameState.layerTileCount, i);
                    return;
                }
            } else if (i[spuId] >= 0) {
                GameState.layerTiles.loadFrames(GameState.layerTiles.currentSet(), i[spuId], i[spuId], -1);
            }
        }
    }

    /**
     * Marks entries of indexArray whose tile is unused. Each byte is read as an unsigned index
     * into indices, so byte -56 reads indices[200]. When that entry is negative, the byte is set
     * to -1, the value step 11 skips in layerFlags.
     */
    private static void syncFrames(short[] indices, byte[] indexArray) {
        for (int i = 0; i < indexArray.length; ++i) {
            if (indices[indexArray[i] & 255] >= 0) continue;
            indexArray[i] = -1;
        }
    }

    /**
     * Performs loading step n2 for level n; steps 6, 61 and 62 match no case, and steps 11..60
     * also load layer frames after the switch. Step 1 sets chunkBase for step 3, and step 2 sets
     * the grid size that step 4 checks. Step 3 reads the chunks that steps 4 and 5 parse, step 5
     * decodes the maps used by steps 7 to 10, and step 10 builds the indices the batches in steps
     * 11 to 60 need. Exceptions are printed and swallowed, so later steps still run on whatever
     * state was left.
     */
    private static void loadLevelStep(int n, int n2) {
        try {
            switch (n2) {
                case 0: {
                    GameState.loadPack("/15");
                    break;
                }
                case 2: {
                    // Starts from a 10 by 10 grid of zeros and widens it to 11 by 11. Rows and
                    // columns past index 9 copy row or column 9, so the new edge repeats the last
                    // values.
                    GameState.gridCells = new short[100];
                    for (int i = 0; i < GameState.gridCells.length; ++i) {
                        GameState.gridCells[i] = 0;
                    }
                    GameState.gridWidth = 11;
                    GameState.gridHeight = 11;
                    short[] resized = new short[GameState.gridWidth * GameState.gridHeight];
                    int index = 0;
                    for (int j = 0; j < GameState.gridHeight; ++j) {
                        int n3 = j < 10 ? j : 9;
                        for (int k = 0; k < GameState.gridWidth; ++k) {
                            int n4 = k < 10 ? k : 9;
                            resized[j * GameState.gridWidth + k] = GameState.gridCells[n3 * 10 + n4];
                        }
                    }
                    GameState.gridCells = resized;
                    System.gc();
                    break;
                }
                case 1: {
                    GameState.prepareCourse(GameState.courseIndex);
                    GameState.advanceLoading();
                    GameState.loadPack("/22");
                    // The mask passed to loadSprite has one bit set, chosen by the course type;
                    // course type 2 gives mask 4.
                    GameState.courseSprite = GameState.loadSprite(0, 1 << GameState.courseTypes[GameState.courseIndex], true, true);
                    GameState.advanceLoading();
                    String[] packs = new String[]{"/3", "/4", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/5",
                            "/6"};
                    // Level 7, for example, uses packs[2] and chunkBase 13, so its chunks are 13
                    // through 25.
                    GameState.loadPack(packs[n / 3]);
                    // each pack holds three levels of 13 chunks
                    GameState.chunkBase = n % 3 * 13;
                    break;
                }
                case 3: {
                    GameState.rawTileMap = GameState.readChunk(0 + GameState.chunkBase);
                    GameState.tileFlags = GameState.readChunk(1 + GameState.chunkBase);
                    GameState.tileAttributes = GameState.readChunk(2 + GameState.chunkBase);
                    GameState.rawLayerMap = GameState.readChunk(3 + GameState.chunkBase);
                    GameState.layerFlags = GameState.readChunk(4 + GameState.chunkBase);
                    GameState.layerAttributes = GameState.readChunk(5 + GameState.chunkBase);
                    GameState.objectData = GameState.readChunk(12 + GameState.chunkBase);
                    // The first two bytes of the tile map chunk are its width and height in cells,
                    // read unsigned, so each ranges from 0 to 255. columns and rows size the world
                    // later, in step 63.
                    GameState.mapWidth = GameState.rawTileMap[0] & 255;
                    GameState.mapHeight = GameState.rawTileMap[1] & 255;
                    GameState.columns = GameState.mapWidth;
                    GameState.rows = GameState.mapHeight;
                    GameState.advanceLoading();
                    break;
                }
                case 4: {
                    // Type 5 records are gathered in a Vector first, because their count is known
                    // only after the whole chunk is read.
                    Vector<int[]> vector = new Vector<int[]>();
                    GameState.zoneCount = 0;
                    GameState.objectCount = 0;
                    // At most 800 objects can be stored. objectCount and zoneCount restart at zero
                    // for each level.
                    GameState.objects = new int[800][];
                    int[] fields = new int[16];
                    int m = 0;
                    // each record: field count, then 16-bit little-endian signed fields
                    while (m < GameState.objectData.length) {
                        int fieldCount = GameState.objectData[m++] & 255;
                        for (int i = 0; i < fieldCount; ++i) {
                            fields[i] = (GameState.objectData[m++] & 255) + ((GameState.objectData[m++] & 255) << 8);
                            // Bytes 0xFE then 0xFF combine to 65534, and the short cast turns that
                            // into -2, so record values can be negative.
                            fields[i] = (short)fields[i];
                        }
                        switch (fields[0]) {
                            case 1: {
                                // A tee record applies only when its fourth field matches the
                                // difficulty, except on course index 4, where every tee record
                                // applies. In both cases the last applying record wins.
                                if (fields[3] != GameState.difficulty && GameState.courseIndex != 4) break;
                                GameState.teePosition = new int[3];
                                // Record positions are shifted into the upper 16 bits before
                                // toWorldX and toWorldY. The grid origin in type 3 records is
                                // passed unshifted.
                                GameState.teePosition[0] = GameState.toWorldX(fields[1] << 16);
                                GameState.teePosition[1] = GameState.toWorldY(fields[2] << 16);
                                break;
                            }
                            case 2: {
                                // Object slots: 0 and 1 hold the world position, 3 the kind, and
                                // 9, 4 and 10 take fields 4, 5 and 6. Slot 2 and slots 5 to 8 stay
                                // 0.
                                GameState.objects[GameState.objectCount] = new int[11];
                                GameState.objects[GameState.objectCount][0] = GameState.toWorldX(fields[1] << 16);
                                GameState.objects[GameState.objectCount][1] = GameState.toWorldY(fields[2] << 16);
                                GameState.objects[GameState.objectCount][3] = fields[3];
                                GameState.objects[GameState.objectCount][9] = fields[4];
                                GameState.objects[GameState.objectCount][4] = fields[5];
                                GameState.objects[GameState.objectCount][10] = fields[6];
                                // Kinds 0 and 1 get bit 0 of slot 10 cleared; the 0xFE mask also
                                // clears every bit above bit 7 of that value.
                                if (GameState.objects[GameState.objectCount][3] == 0 || GameState.objects[GameState.objectCount][3] == 1) {
                                    GameState.objects[GameState.objectCount][10] &= 0xFE;
                                }
                                // On course type 2, kind 0 objects get slot 9 set to 14, unless it
                                // is already 13.
                                if (GameState.courseTypes[GameState.courseIndex] == 2 && GameState.objects[GameState.objectCount][3] == 0 && GameState.objects[GameState.objectCount][9] != 13) {
                                    GameState.objects[GameState.objectCount][9] = 14;
                                }
                                // A kind 1 object sets holePosition. waypoints[0] is copied from
                                // it at the end of this step, so a level needs such an object
                                // before that copy.
                                if (GameState.objects[GameState.objectCount][3] == 1) {
                                    GameState.holePosition = new int[3];
                                    GameState.holePosition[0] = GameState.objects[GameState.objectCount][0];
                                    GameState.holePosition[1] = GameState.objects[GameState.objectCount][1];
                                }
                                ++GameState.objectCount;
                                break;
                            }
                            case 3: {
                                GameState.gridOriginX = GameState.toWorldX(fields[1]);
                                GameState.gridOriginY = GameState.toWorldY(fields[2]);
                                // The record stores the last cell index, so a width of 11 is
                                // stored as 10. A mismatch with the 11 by 11 grid from step 2 only
                                // prints a message, and the step 2 size is kept.
                                if (fields[3] + 1 == GameState.gridWidth && fields[4] + 1 == GameState.gridHeight) {
                                    GameState.gridWidth = fields[3] + 1;
                                    GameState.gridHeight = fields[4] + 1;
                                    break;
                                }
                                System.out.println("***\n!!!The grid width or height is not same between green.sprite and course.game!!!!\n***");
                                break;
                            }
                            case 5: {
                                // The third slot of a waypoint starts at 0 and moves with the
                                // coordinates when the list is sorted.
                                int[] commandArray = new int[3];
                                commandArray[0] = GameState.toWorldX(fields[1] << 16);
                                commandArray[1] = GameState.toWorldY(fields[2] << 16);
                                commandArray[2] = 0;
                                vector.addElement(commandArray);
                                break;
                            }
                            case 8: {
                                // Each zone takes four ints in zones: two world points, built from
                                // fields 1 and 2 and from fields 3 and 4. Records after the tenth
                                // fall through to default and are ignored.
                                if (GameState.zoneCount < 10) {
                                    GameState.zones[(GameState.zoneCount << 2) + 0] = GameState.toWorldX(fields[1] << 16);
                                    GameState.zones[(GameState.zoneCount << 2) + 1] = GameState.toWorldY(fields[2] << 16);
                                    GameState.zones[(GameState.zoneCount << 2) + 2] = GameState.toWorldX(fields[3] << 16);
                                    GameState.zones[(GameState.zoneCount << 2) + 3] = GameState.toWorldY(fields[4] << 16);
                                    ++GameState.zoneCount;
                                    break;
                                }
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // Slot 0 is reserved for the hole and filled after sorting, so the count is
                    // one more than the number of type 5 records.
                    GameState.waypointCount = vector.size() + 1;
                    GameState.waypoints = new int[GameState.waypointCount][];
                    for (int j = 1; j < GameState.waypoints.length; ++j) {
                        GameState.waypoints[j] = vector.elementAt(j - 1);
                    }
                    // sort waypoints 1..n by y
                    for (int j = GameState.waypointCount - 1; j >= 1; --j) {
                        // For each j from the top down, any earlier entry with a larger y is
                        // swapped in. After the inner loop, waypoints[j] holds the largest y of
                        // entries 1..j, so the list ends in ascending y. Swapping copies the three
                        // ints rather than the array references.
                        for (int k = j - 1; k >= 1; --k) {
                            if (GameState.waypoints[j][1] < GameState.waypoints[k][1]) {
                                for (int i = 0; i < 3; ++i) {
                                    m = GameState.waypoints[j][i];
                                    GameState.waypoints[j][i] = GameState.waypoints[k][i];
                                    GameState.waypoints[k][i] = m;
                                }
                            }
                        }
                    }
                    GameState.waypoints[0] = new int[3];
                    GameState.copyVector(GameState.waypoints[0], GameState.holePosition);
                    // The object records are released once parsing is done; only the parsed arrays
                    // are kept.
                    GameState.objectData = null;
                    ShotLogic.reset();
                    break;
                }
                case 5: {
                    // decodeMap turns each raw map into per-cell indices. Each raw array is
                    // dropped right after it is decoded, so the raw and decoded forms of a map are
                    // not held together longer than needed.
                    GameState.tileIndices = GameState.decodeMap(GameState.rawTileMap);
                    GameState.rawTileMap = null;
                    System.gc();
                    GameState.layerMap = GameState.decodeMap(GameState.rawLayerMap);
                    GameState.rawLayerMap = null;
                    System.gc();
                    System.gc();
                    break;
                }
                case 64: {
                    GameState.finishLoading();
                    break;
                }
                case 7: {
                    // Steps 8 and 9 read tileIndices in the remapped form produced here.
                    GameState.tileIndices = GameState.remapIndices(GameState.tileIndices);
                    System.gc();
                    break;
                }
                case 63: {
                    // Each map cell spans 16 units, and the size is kept in 16.16 fixed point; 20
                    // columns give 20 * 16 * 65536 = 20971520.
                    GameState.worldWidth = GameState.columns * 16 * 65536;
                    GameState.worldHeight = GameState.rows * 16 * 65536;
                    GameState.rawTileMap = null;
                    GameState.tileIndices = null;
                    GameState.rawLayerMap = null;
                    GameState.layerMap = null;
                    // Committing layerTiles completes the frames loaded in steps 11 to 60. All map
                    // arrays are released, and levelLoaded is set only after that.
                    GameState.layerTiles.commitFrames();
                    GameState.objectData = null;
                    System.gc();
                    GameState.levelLoaded = true;
                    ScreenController.initScoreAnimation();
                    break;
                }
                case 8: {
                    // tileFlags entries become -1 where the tile index they refer to is negative.
                    GameLoop.syncFrames(GameState.tileIndices, GameState.tileFlags);
                    break;
                }
                case 9: {
                    // Loads baseTiles and compacts it to exactly the frames the tile map uses,
                    // then drops tileIndices so step 10 can rebuild it from the layer map.
                    GameLoop.reloadFrames(GameState.tileIndices, GameState.tileIndices.length);
                    GameState.baseTiles.commitFrames();
                    GameState.tileIndices = null;
                    System.gc();
                    break;
                }
                case 10: {
                    // From here on, tileIndices describes layer tiles, which the batches in steps
                    // 11 to 60 use through reloadSpuFrame.
                    GameState.tileIndices = GameState.deriveIndices(GameState.layerMap);
                    GameLoop.syncFrames(GameState.tileIndices, GameState.layerFlags);
                    break;
                }
                case 11: {
                    // layerValues has one entry per layerFlags entry, with -1 for empty. Only the
                    // first columns * rows entries are copied, so layerFlags must hold at least
                    // that many; a flag byte of -56 becomes 200.
                    GameState.layerValues = new short[GameState.layerFlags.length];
                    for (int j = 0; j < GameState.layerValues.length; ++j) {
                        GameState.layerValues[j] = -1;
                    }
                    int length = GameState.columns * GameState.rows;
                    for (int j = 0; j < length; ++j) {
                        if (GameState.layerFlags[j] == -1) continue;
                        GameState.layerValues[j] = (short)(GameState.layerFlags[j] & 255);
                    }
                    break;
                }
            }
            // steps 11..60 each load five layer frames
            if (n2 >= 11 && n2 < 61) {
                // Step 11 covers ids 0 to 4 and step 60 covers ids 245 to 249. The id equal to the
                // layer tile count, which compacts layerTiles, is reached only for counts of at
                // most 249.
                n2 -= 11;
                n2 = n2 * 5 + 0;
                GameLoop.reloadSpuFrame(n2++);
                GameLoop.reloadSpuFrame(n2++);
                GameLoop.reloadSpuFrame(n2++);
                GameLoop.reloadSpuFrame(n2++);
                GameLoop.reloadSpuFrame(n2);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Executes one numbered command. The heap is collected before each command, and exceptions are
     * printed and swallowed; commands 1 and 2 do nothing.
     */
    public static void handleCommand(int command) {
        try {
            System.gc();
            switch (command) {
                // Command 73 changes the state, sets nextMode to 2 unless continuing is set,
                // restarts the score animation and shows screen 15.
                case 73: {
                    GameState.changeState(2, true);
                    if (!GameState.continuing) {
                        GameState.nextMode = 2;
                    }
                    ScreenController.initScoreAnimation();
                    GameState.showScreen(15);
                    break;
                }
                case 0: {
                    // Command 0 starts a hole: the tick is recorded first, the overlay and pending
                    // dialog are cleared, then resetHole runs before startHole.
                    GameState.lastTick = GameState.currentTick();
                    GameState.overlayVisible = false;
                    GameState.pendingDialog = null;
                    GameState.resetHole();
                    GameScreens.collectGarbage();
                    GameState.startHole();
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    ShotLogic.setMode(-1);
                    break;
                }
                case 69: {
                    GameState.openMenu();
                    break;
                }
                case 70: {
                    GameState.closeMenu();
                    break;
                }
                case 71: {
                    // Command 71 resets both players and reloads each one's sprite and portrait
                    // from the source tables at that player's character index.
                    for (int i = 0; i < 2; ++i) {
                        GameState.resetPlayer(i);
                        int n2 = GameState.characterOf(i);
                        GameState.playerSprites[i] = GameState.loadAsset(GameState.spriteSources[n2], 11);
                        GameState.playerPortraits[i] = GameState.loadAsset(GameState.portraitSources[n2], 11);
                    }
                    GameState.refreshPlayers(false);
                    break;
                }
                case 72: {
                    GameState.selectedOption = -1;
                    break;
                }
                default: {
                    // commands 4..68 are level loading steps
                    if (command >= 4 && command <= 68) {
                        // command - 4 maps command 4 to step 0 and command 68 to step 64.
                        GameLoop.loadLevelStep(GameState.levelNumber(), command - 1 - 3);
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Picks a club for a shot of length xProgress. Starting at the first unlocked club from
     * firstClub, it walks up to index 10 and moves to each later unlocked club whose range is
     * still at least xProgress, stopping at the first unlocked club that falls short. With
     * unlocked clubs 0, 1 and 2 of range 250, 200 and 150 and xProgress 160, it selects 1. The
     * choice goes to ShotLogic.setHole, and updateZoom recomputes the target power for it.
     */
    static void selectTarget(int xProgress) {
        int n;
        for (n = GameState.firstClub(); n < 11 && GameState.isClubLocked(n); n++) {
        }
        for (int i = n + 1; i < 11; i++) {
            if (!GameState.isClubLocked(i)) {
                if (GameState.clubRange(i) < xProgress) break;
                n = i;
            }
        }
        ShotLogic.setHole(n);
        GameLoop.updateZoom();
    }

    /**
     * Tests the segment from start to end against objects through ShotLogic.findIntersection; a
     * zero-length segment reports no hit in hit[0] without testing. On a hit with an object index
     * in hit[1], the ball velocity is reflected about the normal in hit[7..9] and scaled by
     * hit[6]. The object's kind is then set as a bit in hitFlags and passed to onObjectHit.
     */
    static void bounceOff(int[] start, int[] end, int[] hit) {
        int k;
        if (start[0] == end[0] && start[1] == end[1]) {
            hit[0] = 0;
            return;
        }
        ShotLogic.findIntersection(hit, start, end);
        if (hit[0] == 1 && (k = hit[1]) != -1) {
            // reflect the velocity on the hit normal, then damp it
            long dot = (long)GameState.ballVelocity[0] * hit[7] + (long)GameState.ballVelocity[1] * hit[8] + (long)GameState.ballVelocity[2] * hit[9] >> 16;
            GameState.ballVelocity[0] -= (int)(dot * hit[7] >> 15);
            GameState.ballVelocity[1] -= (int)(dot * hit[8] >> 15);
            GameState.ballVelocity[2] -= (int)(dot * hit[9] >> 15);
            GameState.ballVelocity[0] = (int)((long)GameState.ballVelocity[0] * hit[6] >> 16);
            GameState.ballVelocity[1] = (int)((long)GameState.ballVelocity[1] * hit[6] >> 16);
            // Kind 31 objects keep the full vertical speed and only force it upward. Other kinds
            // damp it by hit[6], like the horizontal components.
            if (GameState.objects[k][3] == 31) {
                if (GameState.ballVelocity[2] < 0) {
                    GameState.ballVelocity[2] = -GameState.ballVelocity[2];
                }
            } else {
                GameState.ballVelocity[2] = (int)((long)GameState.ballVelocity[2] * hit[6] >> 16);
            }
            GameState.hitFlags |= 1 << GameState.objects[k][3];
            GameState.onObjectHit(GameState.objects[k][3]);
        }
    }

    /**
     * Advances a ball in flight by dt. Both coefficients use fixedDiv(speed, spin magnitude): lift
     * grows linearly with it, and drag adds curveFactor of it. Both are scaled by an air factor
     * that divides by speed squared. Acceleration is gravity, plus drag against the velocity
     * direction, plus wind in x and y, plus lift added straight to z. Velocity is then advanced,
     * and the position moves by the average of the old and new velocity. accel is overwritten and
     * handed back through the array.
     */
    static void stepPhysics(int[] spin, int[] wind, int[] velocity, int[] position, int[] accel, int dt) {
        int speed = GameState.magnitude(velocity);
        int spinRatio = GameState.fixedDiv(speed, GameState.magnitude(spin));
        int airFactor = GameState.fixedDiv(6635, GameState.fixedMul(GameState.fixedMul(GameState.fixedMul(GameState.fixedMul(1018, 2407), speed), speed), 1008));
        int liftCoefficient = 4547 + GameState.fixedMul(spinRatio, 64744);
        int dragCoefficient = GameState.fixedMul(spinRatio, 12384) + GameState.fixedMul(96012, GameState.curveFactor(spinRatio));
        int dragForce = GameState.fixedMul(dragCoefficient, airFactor);
        int liftForce = GameState.fixedMul(liftCoefficient, airFactor);
        // gravity, 16.16 fixed point
        GameState.setVector(accel, 0, 0, -2108555);
        int dragScale = -GameState.fixedMul(2108555, dragForce);
        GameState.copyVector(GameState.tmpVector, velocity);
        GameState.normalize(GameState.tmpVector);
        GameState.copyVector(GameState.tmpForce, GameState.tmpVector);
        GameState.scale(GameState.tmpForce, dragScale);
        accel[0] += GameState.tmpForce[0];
        accel[1] += GameState.tmpForce[1];
        accel[2] += GameState.tmpForce[2];
        int liftScale = GameState.fixedMul(2108555, liftForce);
        GameState.copyVector(GameState.tmpForce, GameState.tmpVector);
        GameState.scale(GameState.tmpForce, liftScale);
        accel[0] += wind[0];
        accel[1] += wind[1];
        accel[2] += liftScale;
        // The old components are held as long, so adding them to the new ones for the average
        // cannot overflow int.
        long oldX = velocity[0];
        long oldY = velocity[1];
        long oldZ = velocity[2];
        velocity[0] += GameState.fixedMul(accel[0], dt);
        velocity[1] += GameState.fixedMul(accel[1], dt);
        velocity[2] += GameState.fixedMul(accel[2], dt);
        int avgX = (int)((velocity[0] + oldX) / 2L);
        int avgY = (int)((velocity[1] + oldY) / 2L);
        int avgZ = (int)((velocity[2] + oldZ) / 2L);
        position[0] += GameState.fixedMul(avgX, dt);
        position[1] += GameState.fixedMul(avgY, dt);
        position[2] += GameState.fixedMul(avgZ, dt);
        // descentIndex records the trail point count at the first downward step before any bounce;
        // the < 0 test keeps that first value.
        if (GameState.descentIndex < 0 && GameState.bounceCount == 0 && avgZ < 0) {
            GameState.descentIndex = GameState.pointCount;
        }
        // bouncePending is consumed on each step. With more than four bounces, or a vertical
        // GameState.ballVelocity from 0 to 999, the horizontal ball speed is halved and
        // resetMotion sets ballState 1.
        if (GameState.bouncePending) {
            if (GameState.bounceCount > 4 || GameState.ballVelocity[2] >= 0 && GameState.ballVelocity[2] < 1000) {
                GameState.ballVelocity[0] = GameState.ballVelocity[0] / 2;
                GameState.ballVelocity[1] = GameState.ballVelocity[1] / 2;
                GameLoop.resetMotion();
            }
            GameState.bouncePending = false;
        }
    }

    /**
     * Prepares the ground phase: ballState 1, 50 frames of spin push, and impactDirection as the
     * unit direction of the ball velocity. Unless bit 1 of hitFlags is set (a kind 1 object was
     * hit), spinVelocity is rebuilt: sideSpin acts along impactDirection and topSpin along its
     * perpendicular (-y, x).
     */
    static void resetMotion() {
        GameState.ballState = 1;
        GameState.spinFrames = 50;
        GameState.copyVector(GameState.impactDirection, GameState.ballVelocity);
        GameState.normalize(GameState.impactDirection);
        if ((GameState.hitFlags & 2) == 0) {
            GameState.spinVelocity[0] = GameState.sideSpin * GameState.impactDirection[0] - GameState.topSpin * GameState.impactDirection[1];
            GameState.spinVelocity[1] = GameState.sideSpin * GameState.impactDirection[1] + GameState.topSpin * GameState.impactDirection[0];
        }
    }

    /**
     * Advances a rolling ball by dt on a surface with the given normal, using friction as the
     * damping rate. Gravity is projected onto the surface plane except on surface type 3, a spin
     * push is added while spinFrames remain, and friction opposes the velocity along the surface.
     * Only x and y of the position change. The step can also zero the velocity and return without
     * moving.
     */
    static void integrateMotion(int[] velocity, int[] position, int[] accel, int[] normal, int dt, int friction) {
        int slope;
        int specialSurface = GameState.surfaceAt(position) == 3 ? 1 : 0;
        // At very low speed with groundState 0, the normal's x and y are zeroed, so the projected
        // gravity has no horizontal pull on a nearly stopped ball. The caller's normal array is
        // changed.
        if (GameState.groundState == 0 && GameState.abs(velocity[0]) < 256 && GameState.abs(velocity[1]) < 256) {
            normal[0] = 0;
            normal[1] = 0;
        }
        long l2 = GameState.dot(velocity, normal);
        // l3 to l5 are the velocity with its component along the normal removed, the motion along
        // the surface that friction acts on below.
        long l3 = velocity[0] - (l2 * normal[0] >> 16);
        long l4 = velocity[1] - (l2 * normal[1] >> 16);
        long l5 = velocity[2] - (l2 * normal[2] >> 16);
        accel[0] = 0;
        accel[1] = 0;
        accel[2] = -2108555;
        if (specialSurface == 0) {
            long along = GameState.dot(accel, normal);
            accel[0] -= (int)(along * normal[0] >> 16);
            accel[1] -= (int)(along * normal[1] >> 16);
            accel[2] -= (int)(along * normal[2] >> 16);
        }
        // spinFrames is decremented on every call, even when the push is skipped for hazards or
        // surface type 3. The push decays by a tenth per frame, so 1000 becomes 900, then 810.
        if (GameState.spinFrames-- > 0 && !GameState.isInHazard(position) && specialSurface == 0) {
            accel[0] += GameState.spinVelocity[0];
            accel[1] += GameState.spinVelocity[1];
            GameState.spinVelocity[0] = GameState.spinVelocity[0] * 9 / 10;
            GameState.spinVelocity[1] = GameState.spinVelocity[1] * 9 / 10;
        }
        long l = friction;
        // After the first obstacle contact in obstacleMode 1, the friction rate is multiplied by
        // 8, damping motion eight times as hard.
        if (GameState.obstacleMode == 1 && GameState.obstacleHits >= 1) {
            l <<= 3;
        }
        accel[0] = (int)(accel[0] - (l * l3 >> 16));
        accel[1] = (int)(accel[1] - (l * l4 >> 16));
        accel[2] = (int)(accel[2] - (l * l5 >> 16));
        long tmpX = velocity[0];
        long tmpY = velocity[1];
        velocity[0] += GameState.fixedMul(accel[0], dt);
        velocity[1] += GameState.fixedMul(accel[1], dt);
        velocity[2] += GameState.fixedMul(accel[2], dt);
        // The ball stops dead when obstacleMode is 0, ballState is not 2, groundState is 0,
        // previousVelocity and ballVelocity differ in direction, and the slope value is negative.
        // That value's sign comes from the dot product of velocity and slopeVector.
        if (GameState.obstacleMode == 0 && GameState.ballState != 2 && !GameState.isSameDirection(GameState.previousVelocity, GameState.ballVelocity) && GameState.groundState == 0
                && (slope = GameState.fixedDiv(GameState.fixedMul(GameState.magnitude(velocity), GameState.magnitude(GameState.slopeVector)), GameState.dot(velocity, GameState.slopeVector)) >> 4) < 0) {
            velocity[0] = 0;
            velocity[1] = 0;
            velocity[2] = 0;
            return;
        }
        // As in stepPhysics, the position moves by the average of the old and new horizontal
        // velocity.
        int avgX = (int)((velocity[0] + tmpX) / 2L);
        int avgY = (int)((velocity[1] + tmpY) / 2L);
        position[0] += GameState.fixedMul(avgX, dt);
        position[1] += GameState.fixedMul(avgY, dt);
    }

    /**
     * Turns vel toward the hole while keeping its horizontal length. The offset from resizedDelta
     * to the hole and vel are reduced by 8 bits so their squares fit in a long, and each component
     * becomes offset * speed / distance. For offset (3, 4) and speed 10 in those units, vel
     * becomes (6, 8). If the new length is still below 65536, fixedMul(v, 163840) is added per
     * axis; vel[2] is never touched.
     */
    static void limitSpeed(int[] resizedDelta, int[] vel) {
        long dx = GameState.holePosition[0] - resizedDelta[0] >> 8;
        long dy = GameState.holePosition[1] - resizedDelta[1] >> 8;
        long dist1 = GameState.sqrt(dx * dx + dy * dy);
        long vx = vel[0] >> 8;
        long vy = vel[1] >> 8;
        long len2 = GameState.sqrt(vx * vx + vy * vy);
        // keep the speed, point it at the hole
        vel[0] = (int)(dx * len2 / dist1) << 8;
        vel[1] = (int)(dy * len2 / dist1) << 8;
        GameState.setVector(GameState.tmpVector, vel[0], vel[1], 0);
        if (GameState.magnitude(GameState.tmpVector) < 65536) {
            vel[0] += GameState.fixedMul(vel[0], 163840);
            vel[1] += GameState.fixedMul(vel[1], 163840);
        }
    }

    /**
     * Handles the ball's step from before to target near the hole, with positions taken relative
     * to holePosition. The path is shifted sideways by 28672 scaled through sin and cos of its
     * heading. It is then intersected with a circle around the hole: squared radius 6400 in
     * 8-bit-reduced units when the ball is inside or entering, else 36864. On a crossing, target
     * is pulled back to it and the velocity is bent away from the hole direction; ballState 2
     * marks the ball as inside.
     */
    static void steerAroundObstacle(int[] position, int[] velocity, int[] target, int[] before, int stepFixed) {
        int heading = GameState.angleTo(target[0] - before[0], target[1] - before[1]);
        long offsetX = 28672 * GameState.sin(heading) >> 12;
        long offsetY = -28672 * GameState.cos(heading) >> 12;
        long startX = before[0] + offsetX - GameState.holePosition[0];
        long startY = before[1] + offsetY - GameState.holePosition[1];
        long targetX = target[0] - GameState.holePosition[0];
        long targetY = target[1] - GameState.holePosition[1];
        long endX = targetX + offsetX;
        long endY = targetY + offsetY;
        // A segment whose two endpoints both lie more than 49152 from the hole on y, or both on x,
        // is left alone.
        if (GameState.min(GameState.abs((int)startY), GameState.abs((int)endY)) > 49152) {
            return;
        }
        if (GameState.min(GameState.abs((int)startX), GameState.abs((int)endX)) > 49152) {
            return;
        }
        // Dropping 8 bits keeps the squares below within a long; 6400 is 80 squared and 36864 is
        // 192 squared in these units.
        long x0 = startX >> 8;
        long y0 = startY >> 8;
        long x1 = endX >> 8;
        long y1 = endY >> 8;
        // quadratic for where the segment crosses the circle around the hole
        long quadA = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0);
        // For p0 + t(p1 - p0), quadA is the squared segment length, quadB twice the dot of the
        // segment with p0, and quadC the squared distance of p0. The squared distance to the hole
        // is then quadA t² + quadB t + quadC.
        long quadB = (x1 - x0) * x0 + (y1 - y0) * y0 << 1;
        long quadC = x0 * x0 + y0 * y0;
        boolean beyondTarget = false;
        if (quadA != 0L) {
            boolean insidePillar = GameState.ballState == 2;
            boolean snap = false;
            if (!insidePillar) {
                long tx = targetX >> 8;
                long ty = targetY >> 8;
                long distSq = tx * tx + ty * ty;
                if (distSq < 6400L) {
                    insidePillar = true;
                    snap = true;
                } else {
                    // t is the closest-approach parameter -quadB / (2 quadA), scaled so 256 is the
                    // end point; the shift by 7 supplies 256 / 2. The ball counts as entering only
                    // if that closest point is within 80 and lies on the segment.
                    long t = -(quadB << 7) / quadA;
                    long rest = 256L - t;
                    long cx = rest * x0 + t * x1 >> 8;
                    long cy2 = rest * y0 + t * y1 >> 8;
                    long closestSq = cx * cx + cy2 * cy2;
                    insidePillar = closestSq < 6400L && t >= 0L && t <= 256L;
                }
                // With any obstacleMode above 0 the entry test is dropped, and only the outer
                // circle applies.
                if (GameState.obstacleMode > 0) {
                    insidePillar = false;
                    snap = false;
                }
            }
            long constant;
            int snapMargin;
            if (insidePillar) {
                constant = quadC - 6400L;
                snapMargin = 128;
                GameState.ballState = 2;
                // landingIndex only moves down to pointCount, marking the first trail point
                // inside. On that first entry limitSpeed aims the velocity at the hole, and the
                // step returns before obstacleHits is counted.
                if (GameState.landingIndex > GameState.pointCount) {
                    GameState.landingIndex = GameState.pointCount;
                    GameLoop.limitSpeed(target, velocity);
                    beyondTarget = true;
                }
                // When target itself lies within 80 of the hole, the state is set and target is
                // left unchanged.
                if (snap) {
                    return;
                }
            } else {
                constant = quadC - 36864L;
                snapMargin = 100;
            }
            long delta;
            // A negative discriminant means no crossing. Outside state 2 the step is left alone;
            // inside, it is clamped to 0 so the touching point is used.
            if ((delta = quadB * quadB - (quadA * constant << 2)) < 0L) {
                if (GameState.ballState != 2) {
                    return;
                }
                delta = 0L;
            }
            long root = GameState.sqrt(delta);
            long negB = -quadB;
            // Roots are scaled so 1024 is the end point: shifting by 9 and dividing by quadA
            // equals 1024 / (2 quadA). Crossings a quarter and three quarters along give t1 256
            // and t2 768.
            int t1 = (int)((negB + root << 9) / quadA);
            int t2 = (int)((negB - root << 9) / quadA);
            if (t1 > t2) {
                int swap = t1;
                t1 = t2;
                t2 = swap;
            }
            // Outside state 2, crossings entirely past the end or before the start leave the step
            // alone; inside, they clamp t2 to the end or the start. A far crossing beyond the end
            // still returns in every state.
            if (t1 > 1024) {
                if (GameState.ballState != 2) {
                    return;
                }
                t2 = 1024;
            }
            if (t2 < 0) {
                if (GameState.ballState != 2) {
                    return;
                }
                t2 = 0;
            }
            if (t2 > 1024) {
                return;
            }
            if (GameState.obstacleMode == 0 && GameState.ballState == 2 || GameState.obstacleHits < 1) {
                // p was reduced by 8 bits and t2 is scaled by 1024, so dividing by 4 restores full
                // units; t2 512 puts target halfway. The sideways offset cancels in p1 - p0, so
                // the new target lies on the unshifted path from before.
                target[0] = (int)(before[0] + (x1 - x0) * t2 / 4L);
                target[1] = (int)(before[1] + (y1 - y0) * t2 / 4L);
            }
            if (beyondTarget) {
                return;
            }
            // obstacleHits counts contacts; with obstacleMode other than 0, only the first contact
            // bends the velocity.
            ++GameState.obstacleHits;
            if (GameState.obstacleMode == 0 || GameState.obstacleHits <= 1) {
                long dirX = GameState.holePosition[0] - target[0];
                long dirY = GameState.holePosition[1] - target[1];
                if (GameState.obstacleMode != 0) {
                    long length;
                    if ((length = GameState.approxSqrt(dirX * dirX + dirY * dirY)) == 0L) {
                        length = 1L;
                    }
                    dirX = (dirX << 16) / length;
                    dirY = (dirY << 16) / length;
                    GameState.copyVector(GameState.tmpDirection, velocity);
                    GameState.tmpDirection[2] = 0;
                    GameState.normalize(GameState.tmpDirection);
                    long dotProd = GameState.tmpDirection[0] * dirX + GameState.tmpDirection[1] * dirY >> 16;
                    // dirX and dirY were scaled to length 65536 above, so a dot below -65000
                    // against the unit velocity direction means moving almost straight away from
                    // the hole. A random angle of 341 to 682 units either way is then applied, and
                    // its opposite becomes the push direction.
                    if (dotProd < -65000L) {
                        // moving straight away: deflect by a random angle
                        int ang = (GameState.randomRange(0, 1) == 0 ? 1 : -1) * GameState.randomRange(341, 682);
                        int sinAng = GameState.sin(ang);
                        int cosAng = GameState.cos(ang);
                        GameState.rotate(GameState.tmpDirection, sinAng, cosAng);
                        dirX = -GameState.tmpDirection[0];
                        dirY = -GameState.tmpDirection[1];
                    }
                }
                long length;
                if ((length = GameState.approxSqrt(dirX * dirX + dirY * dirY)) == 0L) {
                    length = 1L;
                }
                long unitX = (dirX << 16) / length;
                long unitY = (dirY << 16) / length;
                // velDotDir is the velocity component toward the hole. Subtracting it times (256 +
                // snapMargin) / 256 removes it and reverses a share: 128 gives 1.5 times, 100
                // about 1.39, and 256 (any nonzero obstacleMode) 2 times, a full mirror.
                long velDotDir = velocity[0] * unitX + velocity[1] * unitY >> 16;
                if (GameState.obstacleMode != 0) {
                    snapMargin = 256;
                }
                if (GameState.obstacleMode == 1 || GameState.ballState == 2) {
                    long pushX = (velDotDir * unitX >> 16) * (256 + snapMargin) / 256L;
                    long pushY = (velDotDir * unitY >> 16) * (256 + snapMargin) / 256L;
                    velocity[0] -= (int)pushX;
                    velocity[1] -= (int)pushY;
                }
            }
            return;
        }
        // With a zero-length segment, ballState becomes 2 only if it already is, or if quadC is at
        // most 6410, inside radius 80 or within 10 of its square. contactTimer is then set to 3.
        if (GameState.ballState != 2 && quadC - 6400L > 10L) {
            return;
        }
        GameState.ballState = 2;
        GameState.contactTimer = 3;
        if (GameState.landingIndex > GameState.pointCount) {
            GameState.landingIndex = GameState.pointCount;
        }
    }

    /**
     * Only resets the count; old entries remain in trailPoints until addPoint replaces them with
     * new arrays.
     */
    public static void clearPoints() {
        GameState.pointCount = 0;
    }

    /**
     * Appends a trail point and drops it silently once trailPoints is full. greenStreak counts
     * green points since the trail last entered the green: it resets only on an off-green to
     * on-green step, so off, on, on ends at 2. Leaving the green does not reset it, and neither
     * does a first point that starts on the green.
     */
    public static void addPoint(int x, int y, int z) {
        if (GameState.pointCount >= GameState.trailPoints.length) {
            return;
        }
        GameState.trailPoints[GameState.pointCount] = new int[3];
        GameState.trailPoints[GameState.pointCount][0] = x;
        GameState.trailPoints[GameState.pointCount][1] = y;
        GameState.trailPoints[GameState.pointCount][2] = z;
        if (GameState.isOnGreenAt(x, y)) {
            if (GameState.pointCount > 0 && !GameState.isOnGreenAt(GameState.trailPoints[GameState.pointCount - 1][0], GameState.trailPoints[GameState.pointCount - 1][1])) {
                GameState.greenStreak = 0;
            }
            ++GameState.greenStreak;
        }
        ++GameState.pointCount;
    }

    /**
     * Places aimPoint at the full-power reach of the current club. On the green, if that reach
     * covers the distance to the hole, it aims exactly at the hole; otherwise it aims toward the
     * hole. Off the green, it keeps the direction from the ball to the current aimPoint, then
     * moves the aim along it to the reach distance. Drift is cleared, and updateZoom refreshes the
     * target power for the new aim.
     */
    public static void easeTowardTarget() {
        long reach = GameState.shotDistance(GameState.clubIndex, GameState.adjustPower(100));
        boolean done = false;
        if (GameState.isOnGreen(GameState.ballPosition)) {
            long toHole = GameState.distance(GameState.ballPosition, GameState.holePosition);
            GameState.copyVector(GameState.aimPoint, GameState.holePosition);
            if (reach >= toHole) {
                done = true;
            }
        }
        if (!done) {
            int angle = GameState.angleTo(GameState.aimPoint[0] - GameState.ballPosition[0], GameState.aimPoint[1] - GameState.ballPosition[1]);
            long l = GameState.sin(angle) * (reach << 16) >> 11;
            long l2 = GameState.cos(angle) * (reach << 16) >> 11;
            GameState.aimPoint[0] = GameState.ballPosition[0] + (int)l;
            GameState.aimPoint[1] = GameState.ballPosition[1] - (int)l2;
            long l3 = GameState.preciseDistance(GameState.ballPosition, GameState.aimPoint) >> 16;
            int n2 = l > 0L ? 1 : (l < 0L ? -1 : 0);
            int n3 = l2 > 0L ? 1 : (l2 < 0L ? -1 : 0);
            // step the aim point until its distance matches the reach
            long current = l3;
            while (current != reach) {
                // Each pass moves both offsets by 4096 outward or inward, following their signs,
                // until the distance in whole units equals reach; an axis whose offset was zero
                // does not move.
                int stepX = current < reach ? n2 : -n2;
                int stepY = current < reach ? n3 : -n3;
                l += (long)(stepX * 4096);
                l2 += (long)(stepY * 4096);
                GameState.aimPoint[0] = GameState.ballPosition[0] + (int)l;
                GameState.aimPoint[1] = GameState.ballPosition[1] - (int)l2;
                current = GameState.preciseDistance(GameState.ballPosition, GameState.aimPoint) >> 16;
            }
        }
        GameState.aimDriftX = 0;
        GameState.aimDriftY = 0;
        GameLoop.updateZoom();
    }

    /**
     * Chooses aimPoint, plannedPower and the club for the current player. A human player first
     * gets an aim toward the hole cut to the first club's reach, turned by ±5 through ±45 with
     * rotateDegrees until terrain 2 is found, falling back to the first terrain 1 spot. Otherwise
     * the waypoints are scanned: the first reachable one sets power and direction, terrain 4 at
     * the resulting aim skips to the next, and human players repeat a reach-limited turning
     * search. Setting invalidTarget to true ends the search.
     */
    static void planRoute() {
        GameState.routePlanned = true;
        int roamSpeed = 100;
        int target = GameState.distance(GameState.ballPosition, GameState.waypoints[0]);
        boolean invalidTarget = false;
        if (GameState.isHumanPlayer(GameState.currentPlayer)) {
            GameState.copyVector(GameState.aimPoint, GameState.waypoints[0]);
            int targetDistance = GameState.distance(GameState.ballPosition, GameState.aimPoint);
            if (!GameState.isCleanLie(GameState.ballPosition)) {
                roamSpeed = GameState.adjustPower(100);
            }
            long speed = GameState.shotDistance(GameState.firstClub(), roamSpeed);
            if (targetDistance >= speed) {
                // dx is the offset per unit of distance, halved, and the aim below doubles speed *
                // dx back. With an offset of 1000 over distance 10 and speed 4, dx is 50 and the
                // aim moves 400.
                long dx = (GameState.aimPoint[0] - GameState.ballPosition[0]) / targetDistance >> 1;
                long dy = (GameState.aimPoint[1] - GameState.ballPosition[1]) / targetDistance >> 1;
                GameState.aimPoint[0] = (int)(GameState.ballPosition[0] + (speed * dx << 1));
                GameState.aimPoint[1] = (int)(GameState.ballPosition[1] + (speed * dy << 1));
                int terrain = GameState.terrainAt(GameState.aimPoint);
                if (terrain == 2) {
                    invalidTarget = true;
                } else {
                    int[] alt = null;
                    if (terrain == 1) {
                        alt = new int[3];
                        GameState.copyVector(alt, GameState.aimPoint);
                    }
                    boolean b = false;
                    int[] original = new int[3];
                    // try turning the aim left and right in growing steps
                    for (int i = 5; i <= 45 && !b; i += 5) {
                        GameState.copyVector(original, GameState.aimPoint);
                        // The inner loop rotates by +i and restores, then by -i and restores;
                        // flipping i twice leaves it positive for the i += 5 step. A terrain 2 hit
                        // breaks out before the restore, so aimPoint stays at that rotated spot.
                        for (int j = 1; j >= 0; --j) {
                            GameState.subtract(GameState.aimPoint, GameState.ballPosition);
                            GameState.rotateDegrees(GameState.aimPoint, i);
                            GameState.add(GameState.aimPoint, GameState.ballPosition);
                            terrain = GameState.terrainAt(GameState.aimPoint);
                            if (terrain == 2) {
                                invalidTarget = true;
                                b = true;
                                break;
                            }
                            if (alt == null && terrain == 1) {
                                alt = new int[3];
                                GameState.copyVector(alt, GameState.aimPoint);
                            }
                            GameState.copyVector(GameState.aimPoint, original);
                            i = -i;
                        }
                    }
                    // Without a terrain 2 spot, the first terrain 1 spot found is used, which is
                    // the unrotated aim if that was already terrain 1.
                    if (!b && alt != null) {
                        GameState.copyVector(GameState.aimPoint, alt);
                        invalidTarget = true;
                    }
                }
                GameLoop.selectTarget((int)speed);
            } else {
                GameState.copyVector(GameState.aimPoint, GameState.waypoints[0]);
                invalidTarget = true;
                GameLoop.selectTarget(targetDistance);
            }
        }
        // Non-human players always reach this scan; human players reach it only if the search
        // above left invalidTarget false.
        if (!invalidTarget) {
            int power = 100;
            GameState.copyVector(GameState.aimPoint, GameState.waypoints[0]);
            int i = 0;
            boolean wrapped = false;
            while (!invalidTarget) {
                invalidTarget = true;
                // Once i passes the last waypoint, the scan restarts at 0 with wrapped set, which
                // relaxes the skipping rules below.
                if (i >= GameState.waypointCount) {
                    wrapped = true;
                    i = 0;
                }
                // Waypoints are tried from index i in stored order: 0 is the hole, then ascending
                // y. If none is reachable, the previous aimPoint, target and power stay.
                for (; i < GameState.waypointCount; i++) {
                    int[] candidate = GameState.waypoints[i];
                    int targetDistance = GameState.distance(GameState.ballPosition, candidate);
                    if (GameState.isReachable(targetDistance)) {
                        GameState.copyVector(GameState.aimPoint, candidate);
                        power = GameState.powerFor(targetDistance);
                        target = targetDistance;
                        break;
                    }
                }
                if (!GameState.isCleanLie(GameState.ballPosition)) {
                    power = GameState.adjustPower(power);
                }
                GameState.plannedPower = power;
                long speed = GameState.shotDistance(GameState.clubIndex, power);
                // A zero target would divide by zero below, so it becomes 1.
                if (target == 0) {
                    target = 1;
                }
                long dx = (GameState.aimPoint[0] - GameState.ballPosition[0]) / target >> 1;
                long dy = (GameState.aimPoint[1] - GameState.ballPosition[1]) / target >> 1;
                // On the green with the target under the club's carry, the aim goes straight to
                // the hole.
                if (GameState.isOnGreen(GameState.ballPosition) && target < GameState.clubCarry(GameState.clubIndex)) {
                    GameState.aimPoint[0] = GameState.holePosition[0];
                    GameState.aimPoint[1] = GameState.holePosition[1];
                } else {
                    GameState.aimPoint[0] = (int)(GameState.ballPosition[0] + (speed * dx << 1));
                    GameState.aimPoint[1] = (int)(GameState.ballPosition[1] + (speed * dy << 1));
                }
                int terrain = GameState.terrainAt(GameState.aimPoint);
                // Terrain 4 at the aim point rejects this waypoint and moves on to the next, until
                // the last waypoint after wrapping.
                if (terrain == 4 && !(wrapped && i >= GameState.waypointCount - 1)) {
                    ++i;
                    invalidTarget = false;
                } else {
                    if (GameState.isHumanPlayer(GameState.currentPlayer)) {
                        int range = GameState.clubRange(GameState.firstClub());
                        speed = GameState.min(range, target);
                        GameState.aimPoint[0] = (int)(GameState.ballPosition[0] + (speed * dx << 1));
                        GameState.aimPoint[1] = (int)(GameState.ballPosition[1] + (speed * dy << 1));
                        terrain = GameState.terrainAt(GameState.aimPoint);
                        if (terrain == 2) {
                            invalidTarget = true;
                        } else {
                            // Before the wrap, an aim point whose terrain is neither 1 nor 2 moves
                            // the scan to the next waypoint.
                            if (terrain != 1 && terrain != 2 && !wrapped) {
                                ++i;
                                invalidTarget = false;
                                continue;
                            }
                            int[] alt = null;
                            if (terrain == 1) {
                                alt = new int[3];
                                GameState.copyVector(alt, GameState.aimPoint);
                            }
                            int remaining = GameState.distance(GameState.aimPoint, GameState.waypoints[0]);
                            // A later waypoint that lies nearer the hole than the reduced aim
                            // point is tried instead.
                            if (i < GameState.waypointCount - 1 && GameState.distance(GameState.waypoints[i + 1], GameState.waypoints[0]) < remaining) {
                                ++i;
                                invalidTarget = false;
                                continue;
                            }
                            boolean b = false;
                            int[] original = new int[3];
                            // The same alternating turn search as the human pass above, limited to
                            // ±30.
                            for (int j = 5; j <= 30 && !b; j += 5) {
                                GameState.copyVector(original, GameState.aimPoint);
                                for (int k = 1; k >= 0; --k) {
                                    GameState.subtract(GameState.aimPoint, GameState.ballPosition);
                                    GameState.rotateDegrees(GameState.aimPoint, j);
                                    GameState.add(GameState.aimPoint, GameState.ballPosition);
                                    terrain = GameState.terrainAt(GameState.aimPoint);
                                    if (terrain == 2) {
                                        invalidTarget = true;
                                        b = true;
                                        break;
                                    }
                                    if (alt == null && terrain == 1) {
                                        alt = new int[3];
                                        GameState.copyVector(alt, GameState.aimPoint);
                                    }
                                    GameState.copyVector(GameState.aimPoint, original);
                                    j = -j;
                                }
                            }
                            if (!b && alt != null) {
                                GameState.copyVector(GameState.aimPoint, alt);
                                invalidTarget = true;
                            }
                        }
                    }
                    // Runs once per accepted choice, picking the club for speed, which for human
                    // players is the reach-limited distance.
                    GameLoop.selectTarget((int)speed);
                }
            }
        }
        GameState.aimDriftX = 0;
        GameState.aimDriftY = 0;
    }

    /**
     * Rolls the wind for a hole. A calm hole gets strength 0 and keeps the previous windDirection.
     * Otherwise the strength range depends on difficulty 0, 1 or any other value, and the
     * direction is 45 times random(8).
     */
    static void rollInitialState() {
        GameState.windStrength = 0;
        if (GameState.isCalm()) {
            return;
        }
        switch (GameState.difficulty) {
            case 0: {
                GameState.windStrength = GameState.randomRange(0, 3);
                break;
            }
            case 1: {
                GameState.windStrength = GameState.randomRange(0, 6);
                break;
            }
            default: {
                GameState.windStrength = GameState.randomRange(3, 9);
            }
        }
        GameState.windDirection = 45 * GameState.random(8);
    }

    /**
     * Stores the wind direction relative to the aim, plus 90, in windAngle. A single add or
     * subtract of 360 wraps it, which covers values within one turn of the range: with
     * windDirection 90 and an aim angle of 270, 90 + 90 - 270 = -90 becomes 270.
     */
    static void updateHeading() {
        GameState.windAngle = 90 + GameState.windDirection - GameState.angleDegrees(GameState.aimPoint[0] - GameState.shotOrigin[0], GameState.aimPoint[1] - GameState.shotOrigin[1]);
        if (GameState.windAngle < 0) {
            GameState.windAngle += 360;
        }
        if (GameState.windAngle >= 360) {
            GameState.windAngle -= 360;
        }
    }

    /**
     * For human players while hudState is 0, draws the wind box in the top right of the 176 by 220
     * screen. The box is filled with the course's panel color under a temporary clip, and the clip
     * is then widened back to the whole screen. With no wind, text 163 is shown; otherwise the
     * wind indicator plays the animation for tableIndex, and the strength is drawn before text
     * 162.
     */
    static void drawStatusPanel(Graphics g, int tableIndex) {
        int y = 0;
        if (GameState.isHumanPlayer(GameState.currentPlayer)) {
            if (GameState.hudState != 0) {
                return;
            }
            GameState.setClip(g, 125, 0, 51, 35);
            g.setColor(GameState.panelColors[GameState.courseIndex]);
            g.fillRect(125, 0, 51, 35);
            GameState.setClip(g, 0, 0, 176, 220);
            // y starts at 32 less the small font's height and descent, and the indicator sits 10
            // higher than that.
            y = 32 - (GameState.smallFont.getHeight() + GameState.smallFont.getDescent());
            if (GameState.windStrength == 0) {
                String info = GameState.text(163);
                GameState.largeFont.setStyle(0);
                GameState.largeFont.drawString(g, info, 133, 32 - GameState.largeFont.getHeight(), 0);
            } else {
                // The animation is set only when it differs, so calling this every frame does not
                // restart it.
                if (GameState.windIndicator.getAnimation() != GameState.windAnimations[tableIndex]) {
                    GameState.windIndicator.setAnimation(GameState.windAnimations[tableIndex]);
                }
                y -= 10;
                GameState.windIndicator.setPosition(148, y);
                GameState.windIndicator.update();
                String info = new StringBuffer().append(GameState.windStrength).append(" ").append(GameState.text(162)).toString();
                GameState.largeFont.setStyle(0);
                GameState.largeFont.drawString(g, info, 173, 32 - GameState.largeFont.getHeight() + 2, 24);
            }
        }
    }

    /**
     * Starts the accuracy meter with a speed of minus the base speed plus the player's skill
     * bonus, and no acceleration.
     */
    private static void resetScroll() {
        GameState.meterSpeed = -(GameState.baseMeterSpeed() + GameState.skillBonus(GameState.playerSkill));
        GameState.meterAcceleration = 0;
    }

    /**
     * Sets targetPower to the percentage of the club's range needed, in 16.16. The needed distance
     * is half the fixed distance from the shot origin to the aim, plus 3 percent of the range on
     * the green or plus 65536 elsewhere. Off the green with range 200 and a half distance of 100
     * << 16, scaled is 101 << 16, and 101 * 100 / 200 gives 50.5 percent, 3309568. Values at or
     * above the range cap at 6553600, which is 100 << 16.
     */
    static void updateZoom() {
        long halfDistance = GameState.distanceFixed(GameState.shotOrigin, GameState.aimPoint) >> 1;
        long range = GameState.clubRange(GameState.clubIndex);
        long scaled;
        if (GameState.isOnGreen(GameState.ballPosition)) {
            scaled = halfDistance + (range << 16) * 3L / 100L;
        } else {
            scaled = halfDistance + 65536L;
        }
        if (scaled >= range << 16) {
            GameState.targetPower = 6553600;
        } else {
            GameState.targetPower = (int)(scaled * 100L / range);
        }
        // The zone of zoneWidth percent is centred on the target percent and shifted, not shrunk,
        // to stay within 0..100. A target of 98 with width 10 gives 93..103, then 90..100.
        GameState.zoneHigh = (GameState.targetPower >> 16) + (GameState.zoneWidth() >> 1);
        GameState.zoneLow = GameState.zoneHigh - GameState.zoneWidth();
        if (GameState.zoneHigh > 100) {
            GameState.zoneLow -= GameState.zoneHigh - 100;
            GameState.zoneHigh = 100;
        }
        if (GameState.zoneLow < 0) {
            GameState.zoneHigh += -GameState.zoneLow;
            GameState.zoneLow = 0;
        }
    }

    /**
     * Clears the meter and power, recomputes the target power, and moves to phase 1, where
     * updateState only waits.
     */
    private static void enterIdle() {
        GameState.meterValue = 0;
        GameState.power = 0;
        GameLoop.updateZoom();
        GameState.swingPhase = 1;
    }

    /**
     * Moves to phase 9 with a zero slide timer, so the next phase 9 update goes straight to
     * enterIdle.
     */
    private static void enterFade() {
        GameState.swingPhase = 9;
        GameState.slideTimer = 0;
        GameState.meterValue = 0;
        GameState.power = 0;
    }

    /**
     * Advances the swing meter by one tick per call. Phase 0 waits for action. Phase 2 sweeps
     * power between 0 and 100 percent until action. Phases 3 and 4 lead into the phase 6 accuracy
     * sweep between -8 and 8, and phase 8 hands the shot to ShotLogic or an event. Phases 9 and 10
     * run a slide timer into idle or finishRound. Nothing happens while input is locked or
     * turnPhase is 1.
     */
    public static void updateState() {
        if (GameState.inputLocked || GameState.turnPhase == 1) {
            return;
        }
        // Key 9 with skipEnabled jumps to phase 8 with power equal to the target and zero
        // accuracy, leaving perfectFlags as it was.
        if (GameState.skipEnabled && GameState.isKeyPressed(9)) {
            GameState.swingPhase = 8;
            GameState.power = GameState.targetPower;
            GameState.accuracy = 0;
        }
        // Key 6 in phases 1 and 2 cancels back to phase 0 and marks the HUD and screen for redraw.
        if (GameState.swingPhase >= 1 && GameState.swingPhase <= 2 && GameState.isKeyPressed(6)) {
            GameState.swingPhase = 0;
            GameState.hudDirty = true;
            GameState.screenDirty = true;
            GameState.cancelSwing();
        }
        switch (GameState.swingPhase) {
            case 0: {
                if (GameState.actionPressed) {
                    // enterFade then enterIdle clears the meter and power and refreshes the
                    // target; the phases they set are replaced by 2 right after.
                    GameLoop.enterFade();
                    GameLoop.enterIdle();
                    GameState.meterSpeed = GameState.initialMeterSpeed();
                    GameState.meterAcceleration = 0;
                    GameState.swingPhase = 2;
                    GameState.perfectFlags = 0;
                    GameState.beginSwing();
                    GameState.aimDriftX = 0;
                    GameState.aimDriftY = 0;
                    return;
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (GameState.actionPressed) {
                    GameState.power = GameState.meterValue;
                    if (GameState.isOnGreen(GameState.shotOrigin)) {
                        GameState.accuracy = 0;
                        GameState.swingPhase = 8;
                    } else {
                        GameState.swingPhase = 3;
                        GameState.blinkTimer = 0;
                    }
                    GameState.aimDriftY = 0;
                    GameState.aimDriftX = 0;
                    // Power within 5 percent of the target (327680 is 5 << 16) sets perfectFlags
                    // 1. With target 3309568 this accepts powers from 2981889 to 3637247.
                    if (GameState.abs(GameState.power - GameState.targetPower) < 327680) {
                        GameState.perfectFlags = 1;
                        return;
                    }
                    break;
                }
                // The power meter bounces: at the 100 percent cap the speed is mirrored and the
                // acceleration subtracted; at 0 it is only mirrored.
                GameState.meterSpeed += GameState.meterAcceleration;
                GameState.meterValue += GameState.meterSpeed;
                if (GameState.meterValue > 6553600) {
                    GameState.meterValue = 6553600;
                    GameState.meterSpeed = -GameState.meterSpeed;
                    GameState.meterSpeed -= GameState.meterAcceleration;
                    break;
                }
                if (GameState.meterValue > 0) break;
                GameState.meterValue = 0;
                GameState.meterSpeed = -GameState.meterSpeed;
                break;
            }
            case 3: {
                GameState.swingPhase = 4;
                // 6553603 lies just above 6553600, so phase 4's in-range test fails on the next
                // call and the accuracy sweep starts.
                GameState.meterValue = 6553603;
                break;
            }
            case 4: {
                if (GameState.meterValue <= 6553600 && GameState.meterValue > 0) break;
                GameState.swingPhase = 6;
                // -655360 lies below the -524288 bound used in phase 6, so the first phase 6
                // update clamps it to that bound and mirrors the speed set by resetScroll.
                GameState.meterValue = -655360;
                GameLoop.resetScroll();
                break;
            }
            case 5: {
                // Phase 5 increments blinkTimer until it exceeds 5, then resets it and moves to
                // phase 6; starting from 0, that takes seven calls.
                if (GameState.blinkTimer > 5) {
                    GameState.blinkTimer = 0;
                    GameState.swingPhase = 6;
                    break;
                }
                ++GameState.blinkTimer;
                break;
            }
            case 6: {
                if (!GameState.actionPressed) {
                    GameState.meterSpeed += GameState.meterAcceleration;
                    GameState.meterValue += GameState.meterSpeed;
                    if (GameState.meterValue <= -524288) {
                        GameState.meterValue = -524288;
                        GameState.meterSpeed = -GameState.meterSpeed;
                        GameState.meterSpeed += GameState.meterAcceleration;
                        break;
                    }
                    if (GameState.meterValue < 524288) break;
                    GameState.meterValue = 524288;
                    GameState.meterSpeed = -GameState.meterSpeed;
                    GameState.meterSpeed -= GameState.meterAcceleration;
                } else {
                    // Accuracy is the meter position in whole units, -8..8. Values -1, 0 and 1
                    // count as perfect, giving perfectFlags 3 when the power was also perfect and
                    // 2 otherwise.
                    GameState.accuracy = GameState.meterValue >> 16;
                    GameState.swingPhase = 8;
                    if (GameState.abs(GameState.accuracy) < 2) {
                        if (GameState.perfectFlags == 1) {
                            GameState.perfectFlags = 3;
                        } else {
                            GameState.perfectFlags = 2;
                        }
                        return;
                    }
                }
                break;
            }
            case 8: {
                if (GameState.clubKind(GameState.clubIndex) == 1) {
                    if (GameState.firstSwing) {
                        GameState.firstSwing = false;
                    }
                    GameState.triggerEvent(8, 1);
                } else {
                    // The carry is rounded to whole units: power as a 16.16 percentage times the
                    // carry, divided by 100, plus a half before the shift. Power 50 percent
                    // (3276800) with carry 200 gives 6553600, then 100.
                    int lateralSpacing = GameState.power * GameState.clubCarry(GameState.clubIndex) / 100 + 32768 >> 16;
                    ShotLogic.selectClub(lateralSpacing);
                }
                // Both branches then hand over through setGamePhase(2), clear key state 0 and drop
                // swingActive.
                GameState.fullSwing = GameState.clubKind(GameState.clubIndex) != 1;
                GameState.setGamePhase(2);
                GameState.clearKeys(0);
                GameState.swingActive = false;
                break;
            }
            case 9: {
                // The timer counts down by one per call and is clamped at 0; reaching 0 idles the
                // meter.
                --GameState.slideTimer;
                if (GameState.slideTimer <= 0) {
                    GameState.slideTimer = 0;
                    GameLoop.enterIdle();
                    break;
                }
                break;
            }
            case 10: {
                // Phase 10 counts down the same way but ends the round through finishRound.
                --GameState.slideTimer;
                if (GameState.slideTimer > 0) break;
                GameState.slideTimer = 0;
                GameLoop.finishRound();
                break;
            }
        }
    }

    /**
     * Returns the game to phase 0 and parks the meter at phase -1, which no case of updateState
     * handles. A shot that started on the green also restores the default club.
     */
    private static void finishRound() {
        GameState.setGamePhase(0);
        GameState.swingActive = false;
        if (GameState.isOnGreen(GameState.shotOrigin)) {
            ShotLogic.selectDefaultClub();
        }
        GameState.swingPhase = -1;
    }

    /**
     * Draws the meter unless it is in phase 0, offset by 5 per remaining slide tick: positive in
     * phase 9 and negative in phase 10, so a timer of 4 gives 20 or -20.
     */
    static void drawTransition(Graphics g) {
        if (GameState.swingPhase == 0) {
            return;
        }
        int offset = 0;
        if (GameState.swingPhase == 9) {
            offset = GameState.slideTimer * 5;
        } else if (GameState.swingPhase == 10) {
            offset = (0 - GameState.slideTimer) * 5;
        }
        GameState.drawMeter(g, 0, offset);
    }

    /**
     * Draws the label box left of the power bar at the labelX, labelY offset: a black, white and
     * black nested frame around a dark fill, then one string. On screen 11 the string follows
     * tutorialStep: steps 0, 2 and 3 share text 102, step 4 uses 111, and other steps draw an
     * empty label. Elsewhere it is text 102 + clubIndex.
     */
    static void drawLabelBox(Graphics g, int labelX, int labelY) {
        g.setColor(0);
        g.drawRect(labelX + 17 - 1, labelY + 207 - 1, 28, 12);
        g.setColor(0xFFFFFF);
        g.drawRect(labelX + 17, labelY + 207, 26, 10);
        g.setColor(0);
        g.drawRect(labelX + 17 + 1, labelY + 207 + 1, 24, 8);
        g.setColor(3487029);
        g.fillRect(labelX + 19, labelY + 209, 23, 7);
        GameState.smallFont.setStyle(0);
        if (GameState.screenId == 11) {
            String label = "";
            switch (GameState.tutorialStep) {
                case 0:
                case 2:
                case 3: {
                    label = GameState.text(102);
                    break;
                }
                case 4: {
                    label = GameState.text(111);
                    break;
                }
            }
            GameState.smallFont.drawString(g, label, 28 + labelX, 212 + labelY, 3);
            return;
        }
        int i = 102 + GameState.clubIndex;
        GameState.smallFont.drawString(g, GameState.text(i), 28 + labelX, 212 + labelY, 3);
    }

    /**
     * Draws the 69-wide power bar starting at x 47, with its frame, three marker sprites and tick
     * marks, and returns where the target marker goes. During a swing the filled part grows
     * leftward from the right edge, with len = percent * 69 / 100, so 50 percent fills 34. The
     * target marker is mirrored to match. When the meter is in phase 0 or 9, the marker is
     * measured from the left. The returned x includes sliderX.
     */
    static int drawSliderTrack(Graphics g, int sliderX, int sliderY) {
        g.setColor(0xFFFFFF);
        g.drawRect(sliderX + 45, sliderY + 207, 72, 10);
        g.setColor(0);
        g.drawRect(sliderX + 45 + 1, sliderY + 207 + 1, 70, 8);
        g.setColor(3487029);
        g.fillRect(sliderX + 47, sliderY + 209, 69, 7);
        GameState.hudSprites[14].drawFrame(g, 4, 47 + sliderX, 203 + sliderY, 0, 0, 0);
        GameState.hudSprites[14].drawFrame(g, 5, 81 + sliderX, 203 + sliderY, 0, 0, 0);
        GameState.hudSprites[14].drawFrame(g, 6, 116 + sliderX, 203 + sliderY, 0, 0, 0);
        int animIndicatorX;
        if (GameState.swingPhase != 0 && GameState.swingPhase != 9) {
            // isCharging selects the live meter value; otherwise the locked power is shown.
            int sliderValue = GameState.isCharging() ? GameState.meterValue : GameState.power;
            int len = (sliderValue >> 16) * 69 / 100;
            // blinks while waiting to start the accuracy phase
            boolean hidden = GameState.swingPhase == 3 && GameState.blinkTimer % 2 < 1;
            if (!hidden) {
                // The clip limits the two gradient bars, which together span the track, to its
                // rightmost len + 2 columns; the full-screen clip is restored afterwards.
                g.setClip(42 + sliderX + (72 - len) - 0, 209 + sliderY, 2 + len + 0, 7);
                GameState.drawGradientBar(g, 42 + sliderX - 0 + 38, 209 + sliderY, 38, 7, -1118720, -12541912);
                GameState.drawGradientBar(g, 42 + sliderX - 34 + 38 - 0, 209 + sliderY, 37, 7, -1171456, -1118720);
                g.setClip(0, 0, 176, 220);
            }
            animIndicatorX = 119 - (GameState.targetPower >> 16) * 69 / 100 - 5;
            if ((GameState.isCharging() || GameState.swingPhase == 3) && !hidden) {
                GameState.hudSprites[14].drawFrame(g, 2, 42 - len + sliderX + 72 - 0, 209 + sliderY - 1, 0, 0, 0);
            }
            // From phase 3 on, text 158 appears once the shown value reaches 100 percent.
            if (GameState.swingPhase >= 3 && sliderValue >= 6553600 && !hidden) {
                GameState.largeFont.setStyle(0);
                GameState.largeFont.drawString(g, GameState.text(158), 47 + len + sliderX - 82, 209 + sliderY + 3 - 12, 10);
            }
        } else {
            animIndicatorX = 47 + (GameState.targetPower >> 16) * 69 / 100 - 5;
        }
        // The tick spacing of 69/20 is kept in 16.16 so rounding does not drift across the 19
        // ticks. Tick 10 is the tallest (4), ticks 5 and 15 are 3, and the rest are 2.
        int listX = (47 << 16) + (69 << 16) / 20;
        for (int i = 1; i < 20; ++i) {
            int segHeight;
            if (i == 10) {
                segHeight = 4;
            } else if (i % 5 == 0) {
                segHeight = 3;
            } else {
                segHeight = 2;
            }
            g.setColor(0xFFFFFF);
            g.fillRect((listX >> 16) + sliderX, 209 + sliderY, 1, segHeight);
            listX += (69 << 16) / 20;
        }
        return animIndicatorX + sliderX;
    }

    /**
     * Draws the accuracy gauge right of the power bar: a frame, two mirrored gradients meeting at
     * x 135, and a 2-wide centre line at 134. A marker sprite is drawn in phases 4, 6 and 8, and
     * in phase 5 only on even blinkTimer. Phase 4 places it on the power scale from meterValue;
     * the others place it at 135 + accuracy * 32 / 20, so -8 lands at 123 and 8 at 147.
     */
    static void drawIndicator(Graphics g, int indicatorX, int indicatorY) {
        g.setColor(0xFFFFFF);
        g.drawRect(indicatorX + 117, indicatorY + 207, 34, 10);
        GameState.drawGradient(g, 135 + indicatorX, 209 + indicatorY, 15, 7, -12260354, -16776961);
        GameState.drawGradient(g, 119 + indicatorX, 209 + indicatorY, 16, 7, -16776961, -12260354);
        g.setColor(0);
        g.drawRect(indicatorX + 117 + 1, indicatorY + 207 + 1, 32, 8);
        g.setColor(-16711936);
        g.fillRect(134 + indicatorX, 209 + indicatorY, 2, 7);
        if (GameState.swingPhase >= 4 && GameState.swingPhase <= 8) {
            int val;
            if (GameState.swingPhase != 6 && GameState.swingPhase != 5 && GameState.swingPhase != 8) {
                val = GameState.meterAcceleration;
            } else {
                val = GameState.meterValue >> 16;
            }
            if (GameState.swingPhase == 6 || GameState.swingPhase == 4 || GameState.swingPhase == 8 || GameState.swingPhase == 5 && GameState.blinkTimer % 2 < 1) {
                int x;
                if (GameState.swingPhase == 4) {
                    x = 46 + (GameState.meterValue >> 16) * 69 / 100;
                } else {
                    x = 135 + val * 32 / 20;
                }
                GameState.hudSprites[14].drawFrame(g, 2, x + indicatorX, 209 + indicatorY - 1, 0, 0, 0);
            }
        }
    }
}
