/*
 * Simulates one launched ball from start to rest with integer fixed-point physics. `simulateStep`
 * seeds the shared static state from launch tables unless it is resuming. It then steps a do-while
 * loop of at most `MAX_ITER` iterations through a flight phase (`raceState` 0) and ground phases
 * (1 and 2). Each step handles walls, ground bounces and capture by a target circle. Position
 * lives in `carState`, velocity in `carPos` and spin in `carAccel`; every step reads and rewrites
 * them, and trail points go to `HitRect`. Step indices of notable events are kept in static fields
 * for callers, and the method returns a shot result code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Canvas implements Runnable {

    /**
     * Upper bound on loop iterations in one call, so a ball that never settles still ends.
     */
    static final int MAX_ITER = 1000;

    // Shot result codes
    private static final int BATTLE_OUT = 1;
    private static final int BATTLE_BAD = 2;
    private static final int BATTLE_WIN = 3;
    // Phase in which the ball has dropped into the target
    private static final int PHASE_SPIN = 2;

    /**
     * Downward acceleration used in flight and on the ground, and also the base that the drag and
     * lift coefficients are scaled by.
     */
    private static final int GRAVITY = 2108555;

    static final int CONFIG_VALUE;
    public static boolean settingFlag;
    public static int settingValue;
    static GameEntity activeEntity;
    static int stateCounter;
    static boolean stateFlag;
    static GameEntity[] entities;
    static long lastTimestamp;
    static boolean updateFlag;
    public static boolean optionShown;
    public static boolean optionLocked;
    public static boolean optionActive;
    public static boolean optionSelected;
    /**
     * Fixed surface normal that replaces terrain sampling whenever `ObstacleCalc` is set.
     */
    private static int[] lastRightPos;
    static short[] shortBuffer;
    static int[] intBuffer;
    static int currentCondition;
    static int[] pathBuffer;
    /**
     * Target centre; the capture test works on coordinates taken relative to it.
     */
    static int[] targetPos;
    static int nextId;
    static int loopCount;
    /**
     * Each row's element [3] is a wall type; it picks a bit of `collisionFlags` and is stored in
     * `contactLog`.
     */
    static int[][] segments;
    static int auxCounter;
    static int auxLimit;
    /**
     * Launch direction in the horizontal plane, built from the `var_fall` angle.
     */
    static int[] normalA;
    static int[] normalB;
    static int[] workVec;
    static int[] forceVec;
    static int courseIndex;
    static String commentary_quick_1_player;
    /**
     * Looked up by `courseIndex`; a value of 3 here halves the extra flight force, and a 3 in
     * `blockedFlagsB` makes it one and a half times larger instead.
     */
    static final int[] blockedFlagsA;
    static final int[] blockedFlagsB;
    /**
     * Read at `clubRowIndex(segment) + 2 * conditionIndex(currentCondition)` to get the launch
     * strength scale, with the result treated as a fraction of 256.
     */
    private static short[] sinTable;
    /**
     * Seven entries per `carIndex`, indexed by the normalized ground class; this is the share of
     * impact speed the ball gets back along the normal after a bounce.
     */
    static int[] brakeForce;
    /**
     * Seven entries per `carIndex`, indexed by surface class; used as the rolling friction
     * coefficient.
     */
    static int[] spriteIndexC;
    static int[] carHeight;
    static int[] segmentWidth;
    static int[] segmentAngle;
    /**
     * Despite the name, this holds the ball's velocity; positions advance by it times `timeStep`.
     */
    static int[] carPos;
    /**
     * Horizontal launch direction kept fixed for the whole shot, so a later velocity can be
     * compared with it to detect rolling backwards.
     */
    static int[] carVel;
    /**
     * Ball position; on launch it is copied from `var_frame`.
     */
    static int[] carState;
    /**
     * Surface normal for the current step, refilled from terrain or from `lastRightPos` before
     * each ground or bounce calculation.
     */
    private static int[] contactForce;
    private static int[] tempForce;
    /**
     * Spin vector; it bends the flight through lift and trades with tangential velocity on each
     * bounce.
     */
    static int[] carAccel;
    /**
     * Extra horizontal force added on every flight step; zero unless `checkRoad` is set, and
     * cleared on each bounce.
     */
    private static int[] tempVec;
    /**
     * Phase of the ball: 0 is flight, 1 and 2 are ground phases, and 2 (`PHASE_SPIN`) also means
     * it is inside the target.
     */
    static int raceState;
    /**
     * Holds the height parameter briefly, then the integer launch elevation; zero selects the flat
     * rolling launch.
     */
    static int onGround;
    /**
     * Earliest step at which the ball entered the target; 10000 means it never did.
     */
    static int bestFinish;
    /**
     * Set on a bounce and consumed by the next flight step.
     */
    static boolean crashed;
    /**
     * Counts bounces; the first one records `crashStep` and clears spin.
     */
    static int bounceCount;
    /**
     * Counts rim contacts that did not capture the ball; from the first one on, `cooldown2` mode
     * multiplies friction by 8.
     */
    static int stuckCount;
    /**
     * Selects alternate target behaviour for one shot and is always cleared to 0 after the loop;
     * when above 0 it blocks capture.
     */
    static byte cooldown2;
    /**
     * One bit per wall type hit, set as `1 << type`; bits 0 and 1 also drive `wallHitStep`,
     * `grassStep` and the spin reset on bounce.
     */
    static int collisionFlags;
    /**
     * When set, the ground phase uses `lastRightPos` instead of sampling the terrain normal, and
     * the power modifier is skipped.
     */
    public static boolean ignoreTerrain;
    /**
     * Extra rolling force that decays to nine tenths each time it is applied.
     */
    static int[] slideOffset;
    /**
     * Decremented on every ground step, so the slide lasts at most this many steps.
     */
    static int slideTicks;
    /**
     * Recorded path points indexed by `moveIdx`; the wall test and final rank read entry `moveIdx
     * - 1`.
     */
    static int[][] pathRecords;
    /**
     * Current path record count; stored in the event-step fields below.
     */
    static int moveIdx;
    static int pathOrigin;
    static int lapCount;
    /**
     * Result code of the current shot: 0 or one of the `BATTLE_*` values.
     */
    static int battleResult;
    static int finalRank;
    /**
     * First step in ground phase 1; 1000 means not reached, and 0 on a flat launch.
     */
    static int firstGreen;
    /**
     * Step of the first bounce, or of a landing on ground class 4 in race mode; -1 means none.
     */
    static int crashStep;
    /**
     * First step with downward vertical velocity before any bounce, which is the flight apex; -1
     * means none.
     */
    static int spinStart;
    /**
     * Step at which `BATTLE_WIN` was first seen; 1000 means unset until the end of the call.
     */
    static int finishStep;
    /**
     * First step whose horizontal speed dropped under 16384; 0 doubles as unset.
     */
    static int firstDrift;
    /**
     * First step with `collisionFlags` bit 0 set; -1 means none.
     */
    static int wallHitStep;
    static int grassStep;
    /**
     * -2 on launch; rewritten on each race-mode landing from the ground class (-1, 4, 5 or 6).
     */
    static int penaltyMode;
    static int cameraOffset;
    static int displacement_angle;
    static SceneResource sceneResource;
    static int sceneRepaint;
    static int stepFlag;
    static Graphics graphics;
    /**
     * Number of (step, wall type) pairs in `contactLog`.
     */
    static int checkCount;
    /**
     * Pairs stored flat: [2k] is the step before the contact and [2k+1] is the wall type.
     */
    static int[] contactLog;

    /**
     * Runs the ball until it rests, leaves, is captured or hits `MAX_ITER`, and returns
     * `battleResult`. With `reChecking` false it first rebuilds launch speed, spin and every event
     * field. With `reChecking` true it resumes from whatever static state is left, for example
     * after a call with `processMode`, which stops at the first bounce. `ObstacleCalc` replaces
     * terrain lookups with fixed values and skips out-of-bounds and target tests. `raceMode`
     * records trail points and penalties, and `renderMode` turns on wall collision in flight.
     */
    public static int simulateStep(int carIndex, int param_t, int param_u, int[] var_frame, int var_fall,
            boolean checkRoad, boolean processMode, boolean ObstacleCalc, boolean renderMode, boolean raceMode,
            boolean reChecking, int timeStep) {
        // The two shifts by 8 sign-extend the low 24 bits, and the final shift converts to a
        // 16-bit fraction; a stored 0x00FFFFFF becomes -1 and then -65536.
        int angleParam = segmentAngle[param_t] << 8 >> 8 << 16;
        int heightParam = carHeight[param_t] << 16;
        if (!reChecking) {
            if (!ObstacleCalc && !ignoreTerrain) {
                param_u = applyPowerModifier(param_u);
            }
            int segment = param_t;
            short tableScale = sinTable[clubRowIndex(segment) + 2 * conditionIndex(currentCondition)];
            // `param_u` acts as a percentage of the table strength `segmentWidth * tableScale /
            // 256`; for example, 50 gives half of it.
            int launchSpeed = param_u * (segmentWidth[segment] * tableScale >> 8 << 16) / 100;
            // These sentinels (10000, 1000, -1) mark events as not yet seen; later code compares
            // against exactly these values.
            battleResult = 0;
            pathOrigin = 0;
            lapCount = 1;
            bestFinish = 10000;
            moveIdx = 0;
            firstGreen = 1000;
            finishStep = 1000;
            firstDrift = 0;
            sceneRepaint = 0;
            // Seeds the trail with the start point before the path buffer is reset.
            HitRect.addNode(var_frame[0], var_frame[1], var_frame[2]);
            resetPath(pathBuffer);
            // Shifting by 4 lifts the trig result to a 16-bit fraction, matching the `>> 12` used
            // with the same function in the target test.
            normalA[0] = cosDegrees_(var_fall) << 4;
            normalA[1] = -sinDegrees_(var_fall) << 4;
            onGround = heightParam;
            int speedScale = fixedMul(launchSpeed, fixedDiv(3932160, 5570560));
            // The spin size is inversely proportional to the sign-extended angle parameter.
            int spinScale = fixedDiv(3932160, angleParam);
            int spin = fixedMul(fixedMul(205887, 9175), spinScale);
            setVector(tempVec, 0, 0, 0);
            if (checkRoad) {
                // Extra horizontal force applied while in flight
                setVector(tempVec, 65536 * cameraOffset, 0, 0);
                rotateVector(tempVec, displacement_angle);
                tempVec[1] = -tempVec[1];
                if (blockedFlagsA[courseIndex] == 3) {
                    tempVec[0] = tempVec[0] >> 1;
                    tempVec[1] = tempVec[1] >> 1;
                } else if (blockedFlagsB[courseIndex] == 3) {
                    tempVec[0] = tempVec[0] * 3 / 2;
                    tempVec[1] = tempVec[1] * 3 / 2;
                }
            }
            // Spin axis is perpendicular to the launch direction
            setVector(carAccel, 0, 0, 65536);
            crossProduct(carAccel, carAccel, normalA);
            // Negating the scale sets which way the ball spins about the perpendicular axis.
            scaleVector(carAccel, -spin);
            copyVector(carState, var_frame);
            copyVector(carPos, normalA);
            // 655360 is 10 as a 16-bit fraction, so this takes the integer part of 10 divided by
            // the height and uses it as the elevation for `sinFixed` and `cosFixed`. Any height
            // above 10 rounds it to 0, which picks the flat launch below.
            onGround = fixedDiv(655360, onGround) >> 16;
            carPos[2] = sinFixed(onGround);
            carPos[0] = fixedMul(cosFixed(onGround), carPos[0]);
            carPos[1] = fixedMul(cosFixed(onGround), carPos[1]);
            // Tilts the horizontal direction up by the elevation, then scales it to the launch
            // speed.
            scaleVector(carPos, speedScale);
            setVector(carVel, normalA[0], normalA[1], 0);
            setVector(tempForce, 0, 0, 0);
            // A zero elevation starts the ball on the ground with a ten times longer step and
            // leaves `raceState` as it was; otherwise it starts in flight.
            if (onGround == 0) {
                // Flat launch: the ball starts rolling on the ground
                timeStep *= 10;
                HitRect.updateAim();
                // Snaps the start onto the terrain height, since a rolling ball never runs the
                // bounce code that clamps z.
                carState[2] = heightAt(carState[0], carState[1]);
                firstGreen = 0;
            } else {
                raceState = 0;
            }
            crashed = false;
            bounceCount = 0;
            stuckCount = 0;
            crashStep = -1;
            spinStart = -1;
            wallHitStep = -1;
            grassStep = -1;
            penaltyMode = -2;
            checkCount = 0;
            collisionFlags = 0;
        }
        // Start of the current step, used by the swept target test and by trail interpolation, and
        // advanced at the end of each iteration.
        int[] previousPos = new int[3];
        copyVector(previousPos, carState);
        // [0] hit flag, [1] segment index, [6] damping, [7..9] wall normal
        int[] wallContact = new int[10];
        int iteration = 0;
        boolean stopped = false;
        int groundSpeed;
        do {
            switch (raceState) {
                case 0:
                    {
                        // Flight: gravity, drag and lift
                        int speed = vectorLength(carPos);
                        int spinRatio = fixedDiv(speed, vectorLength(carAccel));
                        int dragBase = fixedMul(1018, 2407);
                        int dragSpeed = fixedMul(dragBase, speed);
                        int dragSpeedSquared = fixedMul(dragSpeed, speed);
                        int airFactor = fixedDiv(6635, fixedMul(dragSpeedSquared, 1008));
                        int liftCoefficient = 4547 + fixedMul(spinRatio, 64744);
                        int dragCoefficient = fixedMul(spinRatio, 12384) + fixedMul(96012, fixedMul(spinRatio, spinRatio));
                        int drag = fixedMul(dragCoefficient, airFactor);
                        int lift = fixedMul(liftCoefficient, airFactor);
                        setVector(tempForce, 0, 0, -GRAVITY);
                        int dragForce = -fixedMul(GRAVITY, drag);
                        copyVector(workVec, carPos);
                        normalizeVector(workVec);
                        copyVector(forceVec, workVec);
                        scaleVector(forceVec, dragForce);
                        tempForce[0] += forceVec[0];
                        tempForce[1] += forceVec[1];
                        tempForce[2] += forceVec[2];
                        int liftForce = fixedMul(GRAVITY, lift);
                        copyVector(forceVec, workVec);
                        scaleVector(forceVec, liftForce);
                        // The lift force acts only on z; the horizontal parts come from `tempVec`.
                        tempForce[0] += tempVec[0];
                        tempForce[1] += tempVec[1];
                        tempForce[2] += liftForce;
                        // Old velocities are kept in `long` so that adding two `int`s before
                        // halving cannot overflow.
                        long oldVelX = carPos[0];
                        long oldVelY = carPos[1];
                        long oldVelZ = carPos[2];
                        carPos[0] += fixedMul(tempForce[0], timeStep);
                        carPos[1] += fixedMul(tempForce[1], timeStep);
                        carPos[2] += fixedMul(tempForce[2], timeStep);
                        // Moving by the mean of the old and new velocity (a trapezoid step) keeps
                        // the path closer to the curve than using either velocity alone.
                        int avgVelX = (int) ((carPos[0] + oldVelX) / 2L);
                        int avgVelY = (int) ((carPos[1] + oldVelY) / 2L);
                        int avgVelZ = (int) ((carPos[2] + oldVelZ) / 2L);
                        carState[0] += fixedMul(avgVelX, timeStep);
                        carState[1] += fixedMul(avgVelY, timeStep);
                        carState[2] += fixedMul(avgVelZ, timeStep);
                        // Marks the apex: the first downward step before any bounce.
                        if (spinStart < 0 && bounceCount == 0 && avgVelZ < 0) {
                            spinStart = moveIdx;
                        }
                        if (crashed) {
                            // After a bounce, horizontal speed is halved if the ball has bounced
                            // more than 4 times or is moving up only very slowly.
                            if (bounceCount > 4 || carPos[2] >= 0 && carPos[2] < 1000) {
                                carPos[0] = carPos[0] / 2;
                                carPos[1] = carPos[1] / 2;
                                HitRect.updateAim();
                            }
                            crashed = false;
                        }
                        break;
                    }
                case 1:
                case 2:
                    {
                        // Rolling on the ground
                        int surfaceType;
                        if (ObstacleCalc) {
                            if (onGround != 0) {
                                surfaceType = 1;
                            } else {
                                surfaceType = 2;
                            }
                        } else {
                            // Terrain type 4 and high-flag types end the roll, with results OUT
                            // and BAD.
                            if ((surfaceType = terrainTypeAt(carState)) == 4) {
                                stopped = true;
                                battleResult = BATTLE_OUT;
                            }
                            if (isHighFlag(surfaceType)) {
                                stopped = true;
                                battleResult = BATTLE_BAD;
                            }
                        }
                        if (!ObstacleCalc && !ignoreTerrain) {
                            getRoomTypeAt(contactForce, carState[0], carState[1]);
                            if (contactForce[0] != 0 || contactForce[1] != 0) {
                                // Doubling z before normalizing tilts the normal toward vertical,
                                // which softens the slope; a normal with x and y both zero skips
                                // this.
                                contactForce[2] <<= 1;
                                normalizeVector(contactForce);
                            }
                        } else {
                            copyVector(contactForce, lastRightPos);
                        }
                        int surfaceClass = normalizeIndex(surfaceType);
                        // `surfaceClass` must be 0 to 6 to stay within this `carIndex`'s seven
                        // entries.
                        int rollResistance = spriteIndexC[carIndex * 7 + surfaceClass];
                        boolean skipSlopeForces = normalizeIndex(terrainTypeAt(carState)) == 3;
                        // On a flat launch a nearly stopped ball gets a level normal, so the slope
                        // cannot keep it creeping.
                        if (onGround == 0 && absValue(carPos[0]) < 256 && absValue(carPos[1]) < 256) {
                            contactForce[0] = 0;
                            contactForce[1] = 0;
                        }
                        // `projVel` is the velocity plus its component along the normal; friction
                        // below acts against it.
                        long normalSpeed = dotProduct(carPos, contactForce);
                        long projVelX = carPos[0] + (normalSpeed * contactForce[0] >> 16);
                        long projVelY = carPos[1] + (normalSpeed * contactForce[1] >> 16);
                        long projVelZ = carPos[2] + (normalSpeed * contactForce[2] >> 16);
                        tempForce[0] = 0;
                        tempForce[1] = 0;
                        tempForce[2] = -GRAVITY;
                        if (!skipSlopeForces) {
                            // Keep only the part of gravity along the slope
                            long gravityNormal = dotProduct(tempForce, contactForce);
                            tempForce[0] -= (int) (gravityNormal * contactForce[0] >> 16);
                            tempForce[1] -= (int) (gravityNormal * contactForce[1] >> 16);
                            tempForce[2] -= (int) (gravityNormal * contactForce[2] >> 16);
                        }
                        // The decrement happens on every ground step, even when the other
                        // conditions block the slide force; for example, an offset of 1000 applies
                        // as 1000, then 900, then 810.
                        if (slideTicks-- > 0 && !isPointInsideSampledPolygon(carState[0], carState[1]) && !skipSlopeForces) {
                            tempForce[0] += slideOffset[0];
                            tempForce[1] += slideOffset[1];
                            slideOffset[0] = slideOffset[0] * 9 / 10;
                            slideOffset[1] = slideOffset[1] * 9 / 10;
                        }
                        long friction = rollResistance;
                        if (cooldown2 == 1 && stuckCount >= 1) {
                            // Shifting by 3 multiplies friction by 8 so that a ball that has hit
                            // the rim stops quickly.
                            friction <<= 3;
                        }
                        tempForce[0] = (int) (tempForce[0] - (friction * projVelX >> 16));
                        tempForce[1] = (int) (tempForce[1] - (friction * projVelY >> 16));
                        tempForce[2] = (int) (tempForce[2] - (friction * projVelZ >> 16));
                        long oldVelX = carPos[0];
                        long oldVelY = carPos[1];
                        carPos[0] += fixedMul(tempForce[0], timeStep);
                        carPos[1] += fixedMul(tempForce[1], timeStep);
                        carPos[2] += fixedMul(tempForce[2], timeStep);
                        int approachRate;
                        // `approachRate` turns negative only when the dot product with the launch
                        // direction `carVel` is negative, that is, once the velocity has turned
                        // more than 90 degrees from it.
                        if (cooldown2 == 0 && raceState != PHASE_SPIN && !checkCollision(carState, carPos) && onGround == 0
                                && (approachRate = fixedDiv(fixedMul(vectorLength(carPos), vectorLength(carVel)),
                                        dotProduct(carPos, carVel)) >> 4) < 0) {
                            // Rolled back against the shot direction: stop
                            carPos[0] = 0;
                            carPos[1] = 0;
                            carPos[2] = 0;
                            // This `break` leaves only the switch, so the position update is
                            // skipped but the rest of the step still runs.
                            break;
                        }
                        int avgVelX = (int) ((carPos[0] + oldVelX) / 2L);
                        int avgVelY = (int) ((carPos[1] + oldVelY) / 2L);
                        carState[0] += fixedMul(avgVelX, timeStep);
                        carState[1] += fixedMul(avgVelY, timeStep);
                        break;
                    }
                default:
                    break;
            }
            // Leaving the bounds ends the loop at once with BAD, before that step adds any trail
            // node.
            if (!isInBounds(carState) && !ObstacleCalc) {
                battleResult = BATTLE_BAD;
                break;
            }
            if (renderMode && raceState == 0) {
                // Check walls crossed since the last recorded position
                int[] prevRecord = pathRecords[moveIdx - 1];
                if (prevRecord[0] == carState[0] && prevRecord[1] == carState[1]) {
                    wallContact[0] = 0;
                } else {
                    // The rows scanned run from the previous y to the current y, widened by a
                    // fixed margin on each side.
                    int startRow = rowIndexForY(prevRecord[1] - 4718592);
                    int endRow = rowIndexForY(carState[1] + 4718592);
                    wallSearch: {
                        if (startRow < endRow) {
                            for (int row = startRow; row < endRow; row++) {
                                if (checkWallRow(wallContact, prevRecord, carState, row)) {
                                    break wallSearch;
                                }
                            }
                        } else {
                            // For a non-increasing range the scan runs downward starting one row
                            // lower; for example, startRow 5 and endRow 3 check rows 4 and then 3.
                            startRow--;
                            for (; startRow >= endRow; startRow--) {
                                if (checkWallRow(wallContact, prevRecord, carState, startRow)) {
                                    break wallSearch;
                                }
                            }
                        }
                        wallContact[0] = 0;
                    }
                    int segmentIndex;
                    // The first row that reports a hit ends the search and leaves its normal and
                    // damping in `wallContact`.
                    if (wallContact[0] == 1 && (segmentIndex = wallContact[1]) != -1) {
                        // Reflect the velocity off the wall and damp it
                        long normalDot = (long) carPos[0] * wallContact[7] + (long) carPos[1] * wallContact[8]
                                + (long) carPos[2] * wallContact[9] >> 16;
                        // Shifting by 15 instead of 16 subtracts twice the normal component, which
                        // mirrors the velocity about the wall.
                        carPos[0] -= (int) (normalDot * wallContact[7] >> 15);
                        carPos[1] -= (int) (normalDot * wallContact[8] >> 15);
                        carPos[2] -= (int) (normalDot * wallContact[9] >> 15);
                        carPos[0] = (int) ((long) carPos[0] * wallContact[6] >> 16);
                        carPos[1] = (int) ((long) carPos[1] * wallContact[6] >> 16);
                        // Wall type 31 makes vertical speed point upward instead of damping it.
                        if (segments[segmentIndex][3] == 31) {
                            if (carPos[2] < 0) {
                                carPos[2] = -carPos[2];
                            }
                        } else {
                            carPos[2] = (int) ((long) carPos[2] * wallContact[6] >> 16);
                        }
                        // Java uses only the low five bits of a shift count, so the type keeps
                        // this to bits 0 to 31.
                        collisionFlags |= 1 << segments[segmentIndex][3];
                        int wallType = segments[segmentIndex][3];
                        // Log the contact only when the wall type changes
                        if (checkCount != 0 && contactLog[(checkCount - 1 << 1) + 1] != wallType || checkCount == 0) {
                            contactLog[checkCount << 1] = moveIdx - 1;
                            contactLog[(checkCount << 1) + 1] = wallType;
                            checkCount++;
                        }
                    }
                }
            }
            if ((collisionFlags & 1) != 0 && wallHitStep < 0) {
                wallHitStep = moveIdx;
            }
            if ((collisionFlags & 2) != 0 && grassStep < 0) {
                grassStep = moveIdx;
            }
            // A bounce is detected only in flight, once z drops below zero.
            if (carState[2] < 0 && raceState == 0) {
                // Ball hit the ground during flight: bounce
                if (ObstacleCalc) {
                    copyVector(contactForce, lastRightPos);
                } else {
                    getRoomTypeAt(contactForce, carState[0], carState[1]);
                }
                int groundType;
                if (ObstacleCalc) {
                    groundType = 1;
                } else {
                    groundType = terrainTypeAt(carState);
                    if (raceMode) {
                        switch (normalizeIndex(groundType)) {
                            case 0:
                                penaltyMode = -1;
                                break;
                            case 1:
                                penaltyMode = 5;
                                break;
                            case 2:
                                penaltyMode = 5;
                                break;
                            case 3:
                                penaltyMode = 4;
                                break;
                            case 4:
                                crashStep = moveIdx;
                                penaltyMode = 6;
                                break;
                            case 6:
                                penaltyMode = -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // OUT and BAD landings end the loop at once.
                if (groundType == 4) {
                    battleResult = BATTLE_OUT;
                    break;
                }
                if (isHighFlag(groundType)) {
                    battleResult = BATTLE_BAD;
                    break;
                }
                // On class 1 ground, a normal nearly at right angles to the ball's direction
                // (|dot| under 50000, just below one) becomes (normal − direction) / 2. The shift
                // by 1 binds after the subtraction.
                if (normalizeIndex(groundType) == 1 && (contactForce[0] != 0 || contactForce[1] != 0)) {
                    int[] direction = new int[3];
                    copyVector(direction, carPos);
                    normalizeVector(direction);
                    int alignment = dotProduct(direction, contactForce);
                    if (absValue(alignment) < 50000) {
                        contactForce[0] = contactForce[0] - direction[0] >> 1;
                        contactForce[1] = contactForce[1] - direction[1] >> 1;
                        contactForce[2] = contactForce[2] - direction[2] >> 1;
                    }
                }
                // Type 6 ground removes all horizontal velocity before the normal is handled.
                if (groundType == 6) {
                    carPos[0] = 0;
                    carPos[1] = 0;
                }
                // Removing `normalVel` times the normal leaves only the tangential velocity; the
                // rebound is added back later through `bounceLoss`.
                int normalVel = dotProduct(carPos, contactForce);
                carPos[0] -= fixedMul(normalVel, contactForce[0]);
                carPos[1] -= fixedMul(normalVel, contactForce[1]);
                carPos[2] -= fixedMul(normalVel, contactForce[2]);
                // Hitting wall types 0 or 1 clears spin and the slide, so such shots bounce
                // without spin effects.
                if ((collisionFlags & 3) != 0) {
                    carAccel[0] = 0;
                    carAccel[1] = 0;
                    carAccel[2] = 0;
                    loopCount = 0;
                    nextId = 0;
                    slideOffset[0] = 0;
                    slideOffset[1] = 0;
                }
                int velCrossX = fixedMul(contactForce[1], carPos[2]) - fixedMul(contactForce[2], carPos[1]);
                int velCrossY = fixedMul(contactForce[2], carPos[0]) - fixedMul(contactForce[0], carPos[2]);
                int velCrossZ = fixedMul(contactForce[0], carPos[1]) - fixedMul(contactForce[1], carPos[0]);
                int spinCrossX = fixedMul(contactForce[1], carAccel[2]) - fixedMul(contactForce[2], carAccel[1]);
                int spinCrossY = fixedMul(contactForce[2], carAccel[0]) - fixedMul(contactForce[0], carAccel[2]);
                int spinCrossZ = fixedMul(contactForce[0], carAccel[1]) - fixedMul(contactForce[1], carAccel[0]);
                // Exchange between spin and tangential velocity on impact
                int retainFactor = fixedMul(32768,
                        fixedMul(458752, surfaceFriction(normalizeIndex(groundType), carIndex)) - 327680);
                carPos[0] = fixedMul(65536 - surfaceFriction(normalizeIndex(groundType), carIndex), spinCrossX)
                        + fixedMul(retainFactor, carPos[0]);
                carPos[1] = fixedMul(65536 - surfaceFriction(normalizeIndex(groundType), carIndex), spinCrossY)
                        + fixedMul(retainFactor, carPos[1]);
                carPos[2] = fixedMul(65536 - surfaceFriction(normalizeIndex(groundType), carIndex), spinCrossZ)
                        + fixedMul(retainFactor, carPos[2]);
                // Spin gains from the velocity cross product in proportion to f − 1, so f = 1.0
                // leaves the spin unchanged.
                int spinTransfer = fixedMul(165536, surfaceFriction(normalizeIndex(groundType), carIndex) - 65536);
                carAccel[0] += fixedMul(spinTransfer, velCrossX);
                carAccel[1] += fixedMul(spinTransfer, velCrossY);
                carAccel[2] += fixedMul(spinTransfer, velCrossZ);
                int groundClass = normalizeIndex(groundType);
                // With the normal facing away from the ground, a `normalVel` of −1.0 and a table
                // value of 0.5 leave +0.5 along the normal, which is the rebound.
                int bounceLoss = fixedMul(normalVel, brakeForce[carIndex * 7 + groundClass]);
                carPos[0] -= fixedMul(bounceLoss, contactForce[0]);
                carPos[1] -= fixedMul(bounceLoss, contactForce[1]);
                carPos[2] -= fixedMul(bounceLoss, contactForce[2]);
                setVector(tempVec, 0, 0, 0);
                if (carPos[2] >= 0 && carPos[2] <= 2000 && !processMode) {
                    HitRect.updateAim();
                }
                // The ball is clamped to ground level, and the phase stays at flight, so the next
                // step flies again from there.
                carState[2] = 0;
                crashed = true;
                // Only the first bounce records `crashStep` and clears spin; it overwrites the
                // value from the class-4 penalty case.
                if (bounceCount++ == 0) {
                    crashStep = moveIdx;
                    carAccel[0] = 0;
                    carAccel[1] = 0;
                    carAccel[2] = 0;
                }
                // In `processMode` the loop ends right after the first bounce.
                if (processMode) {
                    break;
                }
            }
            // The target test runs on steps that bounced or rolled, but never in `ObstacleCalc`.
            if (!ObstacleCalc && (crashed || raceState != 0)) {
                // Test the swept ball path against the target circle
                int heading = atan2Table(carState[0] - previousPos[0], carState[1] - previousPos[1]);
                // Both ends of the swept segment are pushed forward along the heading by a fixed
                // offset.
                long offsetX = 28672 * cosDegrees_(heading) >> 12;
                long offsetY = -28672 * sinDegrees_(heading) >> 12;
                long startRelX = previousPos[0] + offsetX - targetPos[0];
                long startRelY = previousPos[1] + offsetY - targetPos[1];
                long endRelX = carState[0] - targetPos[0];
                long endRelY = carState[1] - targetPos[1];
                long edgeEndX = endRelX + offsetX;
                long edgeEndY = endRelY + offsetY;
                holeCheck: {
                    // A cheap per-axis reject runs before the quadratic work.
                    if (absSum(absValue((int) startRelY), absValue((int) edgeEndY)) <= 49152
                            && absSum(absValue((int) startRelX), absValue((int) edgeEndX)) <= 49152) {
                        // Shifting down by 8 keeps the squared terms below well inside `long`
                        // range.
                        long sx0 = startRelX >> 8;
                        long sy0 = startRelY >> 8;
                        long sx1 = edgeEndX >> 8;
                        long sy1 = edgeEndY >> 8;
                        // These are the coefficients of |s0 + t(s1 − s0)|² for t from 0 to 1;
                        // `quadB` already includes the factor 2 of the middle term.
                        long quadA = (sx1 - sx0) * (sx1 - sx0) + (sy1 - sy0) * (sy1 - sy0);
                        long quadB = (sx1 - sx0) * sx0 + (sy1 - sy0) * sy0 << 1;
                        long quadC = sx0 * sx0 + sy0 * sy0;
                        boolean holed = false;
                        // A zero `quadA` means no movement at this scale, and it is handled by the
                        // final else-if.
                        if (quadA != 0L) {
                            boolean inside = raceState == PHASE_SPIN;
                            boolean centered = false;
                            if (!inside) {
                                long centerX = endRelX >> 8;
                                long centerY = endRelY >> 8;
                                long centerDistSq = centerX * centerX + centerY * centerY;
                                // 6400 is compared with a squared distance, so it is the squared
                                // radius of the inner circle.
                                if (centerDistSq < 6400L) {
                                    inside = true;
                                    centered = true;
                                } else {
                                    // This is the vertex −B / 2A scaled so that 256 is the end of
                                    // the segment; the closest point counts only when it lies
                                    // within 0 to 256.
                                    long closestT = -(quadB << 7) / quadA;
                                    long weight = 256L - closestT;
                                    long closestX = weight * sx0 + closestT * sx1 >> 8;
                                    long closestY = weight * sy0 + closestT * sy1 >> 8;
                                    long closestDistSq = closestX * closestX + closestY * closestY;
                                    inside = closestDistSq < 6400L && closestT >= 0L && closestT <= 256L;
                                }
                                if (cooldown2 > 0) {
                                    inside = false;
                                    centered = false;
                                }
                            }
                            long radiusTerm;
                            int bounceScale;
                            // Inside, the inner radius is used and the ball enters `PHASE_SPIN`.
                            // The first entry records `bestFinish` and the hole entry, and an
                            // endpoint already at the centre skips the rest.
                            if (inside) {
                                radiusTerm = quadC - 6400L;
                                bounceScale = 128;
                                raceState = PHASE_SPIN;
                                if (bestFinish > moveIdx) {
                                    bestFinish = moveIdx;
                                    HitRect.recordHoleEntry(carState, carPos);
                                    holed = true;
                                }
                                if (centered) {
                                    break holeCheck;
                                }
                            } else {
                                // Outside, a larger circle (36864 against squared distance) is
                                // tested instead, with a weaker reflection.
                                radiusTerm = quadC - 36864L;
                                bounceScale = 100;
                            }
                            // A negative discriminant means no crossing; outside `PHASE_SPIN`
                            // nothing more happens, while inside it is clamped to 0 so a position
                            // is still chosen.
                            long discriminant = quadB * quadB - (quadA * radiusTerm << 2);
                            if (discriminant < 0L) {
                                if (raceState != PHASE_SPIN) {
                                    break holeCheck;
                                }
                                discriminant = 0L;
                            }
                            long root = squareRoot(discriminant);
                            long negB = -quadB;
                            // Shifting by 9 and dividing by `quadA` gives (−B ± √D) / 2A scaled so
                            // that 1024 is the end of the segment.
                            int tNear = (int) ((negB + root << 9) / quadA);
                            int tFar = (int) ((negB - root << 9) / quadA);
                            if (tNear > tFar) {
                                int swap = tNear;
                                tNear = tFar;
                                tFar = swap;
                            }
                            // A crossing beyond the segment or behind it is ignored unless the
                            // ball is in `PHASE_SPIN`, where `tFar` is clamped to the segment.
                            if (tNear > 1024) {
                                if (raceState != PHASE_SPIN) {
                                    break holeCheck;
                                }
                                tFar = 1024;
                            }
                            if (tFar < 0) {
                                if (raceState != PHASE_SPIN) {
                                    break holeCheck;
                                }
                                tFar = 0;
                            }
                            if (tFar <= 1024) {
                                if (cooldown2 == 0 && raceState == PHASE_SPIN || stuckCount < 1) {
                                    // (s1 − s0) is scaled down by 256 and `tFar` by 1024, so
                                    // dividing by 4 gives the real offset; `tFar` = 512 moves
                                    // halfway along the step.
                                    carState[0] = (int) (previousPos[0] + (sx1 - sx0) * tFar / 4L);
                                    carState[1] = (int) (previousPos[1] + (sy1 - sy0) * tFar / 4L);
                                }
                                if (!holed) {
                                    // Each non-capturing contact raises `stuckCount`; in
                                    // `cooldown2` mode only the first contact goes on to the pull
                                    // below.
                                    stuckCount++;
                                    if (cooldown2 == 0 || stuckCount <= 1) {
                                        long toTargetX = targetPos[0] - carState[0];
                                        long toTargetY = targetPos[1] - carState[1];
                                        if (cooldown2 != 0) {
                                            long length;
                                            // A zero length is replaced by 1 to avoid dividing by
                                            // zero when the ball sits on the target centre.
                                            if ((length = isqrt(toTargetX * toTargetX + toTargetY * toTargetY)) == 0L) {
                                                length = 1L;
                                            }
                                            toTargetX = (toTargetX << 16) / length;
                                            toTargetY = (toTargetY << 16) / length;
                                            copyVector(normalB, carPos);
                                            normalB[2] = 0;
                                            normalizeVector(normalB);
                                            long facing = normalB[0] * toTargetX + normalB[1] * toTargetY >> 16;
                                            // `facing` below −65000 means the horizontal velocity
                                            // points almost opposite the direction to the target.
                                            // A random signed angle then rotates the velocity
                                            // direction, and its negation becomes the push
                                            // direction.
                                            if (facing < -65000L) {
                                                // Heading straight at the target: deflect by a random angle
                                                int randomAngle = (randomRange(0, 1) == 0 ? 1 : -1) * randomRange(341, 682);
                                                int cosValue = cosDegrees_(randomAngle);
                                                int sinValue = sinDegrees_(randomAngle);
                                                rotate2D(normalB, cosValue, sinValue);
                                                toTargetX = -normalB[0];
                                                toTargetY = -normalB[1];
                                            }
                                        }
                                        long length;
                                        if ((length = isqrt(toTargetX * toTargetX + toTargetY * toTargetY)) == 0L) {
                                            length = 1L;
                                        }
                                        long dirX = (toTargetX << 16) / length;
                                        long dirY = (toTargetY << 16) / length;
                                        // `speedToward` is the velocity component along the unit
                                        // direction to the target.
                                        long speedToward = carPos[0] * dirX + carPos[1] * dirY >> 16;
                                        if (cooldown2 != 0) {
                                            bounceScale = 256;
                                        }
                                        if (cooldown2 == 1 || raceState == PHASE_SPIN) {
                                            // Removes (1 + bounceScale/256) times that component.
                                            // For example, `speedToward` 1000 with `bounceScale`
                                            // 128 subtracts 1500, leaving −500; a scale of 256
                                            // fully reverses it.
                                            long pullX = (speedToward * dirX >> 16) * (bounceScale + 256) / 256L;
                                            long pullY = (speedToward * dirY >> 16) * (bounceScale + 256) / 256L;
                                            carPos[0] -= (int) pullX;
                                            carPos[1] -= (int) pullY;
                                        }
                                    }
                                }
                            }
                        } else if (raceState == PHASE_SPIN || quadC - 6400L <= 10L) {
                            raceState = PHASE_SPIN;
                            battleResult = BATTLE_WIN;
                            if (bestFinish > moveIdx) {
                                bestFinish = moveIdx;
                            }
                        }
                    }
                }
                // `BATTLE_WIN` ends the loop right away, so the capture step adds no interpolated
                // trail nodes.
                stepFlag = 1;
                if (battleResult == BATTLE_WIN) {
                    break;
                }
            }
            if (raceMode) {
                if (firstGreen == 1000 && raceState == 1) {
                    firstGreen = moveIdx;
                }
                if (finishStep == 1000 && battleResult == BATTLE_WIN) {
                    finishStep = moveIdx;
                }
                // Adds five points at 1/6 to 5/6 of the step; for example, x going from 0 to 600
                // gives 100 up to 500. The endpoint comes from the next step or from the node
                // added after the loop.
                if (timeStep != 6553 && raceState != PHASE_SPIN) {
                    // Interpolated trail points between the previous and current position
                    for (int sub = 1; sub < 6; sub++) {
                        HitRect.addNode(previousPos[0] + (carState[0] - previousPos[0]) * sub / 6,
                                previousPos[1] + (carState[1] - previousPos[1]) * sub / 6,
                                previousPos[2] + (carState[2] - previousPos[2]) * sub / 6);
                    }
                } else {
                    HitRect.addNode(carState[0], carState[1], carState[2]);
                }
            }
            copyVector(previousPos, carState);
            setVector(workVec, carPos[0], carPos[1], 0);
            // `firstDrift` uses 0 as unset, so a threshold crossing recorded at step 0 cannot be
            // told apart from none.
            if ((groundSpeed = vectorLength(workVec)) < 16384 && firstDrift == 0) {
                firstDrift = moveIdx;
            }
        } while ((groundSpeed >= 16384 || (onGround == 0 || groundSpeed >= 6553)
                && (groundSpeed >= 16384 || raceState == 1 && checkCollision(carState, carPos))
                && (groundSpeed >= 6553 || !checkCollision(carState, carPos))) && ++iteration < MAX_ITER && !stopped);
        int finalType;
        // A ball that hit any wall and came to rest on high-flag terrain is marked BAD.
        if (collisionFlags != 0 && battleResult != BATTLE_BAD && isHighFlag(finalType = terrainTypeAt(carState))) {
            battleResult = BATTLE_BAD;
        }
        cooldown2 = 0;
        // Any recorded target entry turns the result into a win, even after a later OUT or BAD.
        if (bestFinish < 10000) {
            battleResult = BATTLE_WIN;
            if (finishStep == 1000) {
                finishStep = moveIdx;
            }
        }
        HitRect.addNode(carState[0], carState[1], carState[2]);
        if (raceMode && !processMode) {
            // Trailing frames; when holed the ball is eased toward the target
            int steps = 20;
            if (battleResult == BATTLE_OUT || battleResult == BATTLE_BAD) {
                steps = 2;
            }
            int posX = carState[0];
            int posY = carState[1];
            int posZ = carState[2];
            int accelX = 0;
            int accelY = 0;
            int accelZ = 0;
            int velX = 0;
            int velY = 0;
            int velZ = 0;
            if (battleResult == BATTLE_WIN) {
                // The velocity starts at 15 × accel and drops by accel each frame for 15 frames,
                // moving 105 × accel = 210/225 of the gap. For example, a gap of 2250 gives an
                // accel of 20 and a travel of 2100; the last five frames repeat the final point.
                accelX = 2 * (targetPos[0] - posX) / 225;
                accelY = 2 * (targetPos[1] - posY) / 225;
                accelZ = 2 * (targetPos[2] - posZ) / 225;
                velX = accelX * 15;
                velY = accelY * 15;
                velZ = accelZ * 15;
            }
            for (int step = 0; step < steps; step++) {
                HitRect.addNode(posX, posY, posZ);
                if (step < 15) {
                    velX -= accelX;
                    velY -= accelY;
                    velZ -= accelZ;
                    posX += velX;
                    posY += velY;
                    posZ += velZ;
                }
            }
        }
        // Requires `moveIdx` to be at least 1, since the last recorded point is read.
        finalRank = statusText2(pathRecords[0], pathRecords[moveIdx - 1]);
        return battleResult;
    }
}
