import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas
        implements Runnable {

    static final int baseValue;
    static int lastKey2;
    static boolean stateChanged;
    public static boolean soundReady;
    public static int activeCount;
    static GameData gameData;
    public static boolean quitRequested;
    static TextRenderer mainPanel;
    static TextRenderer sidePanel;
    static TextRenderer topPanel;
    public static String statusText;
    static int offsetX;
    static int offsetY;
    static int gameState;
    static boolean paused;
    static boolean redrawNeeded;
    static TextRenderer[] sprites;
    static long startTime;
    static short[] shortTable;
    private static boolean validContext;
    public static boolean isTouch;
    public static boolean downHeld;
    public static boolean keyPrev;
    public static boolean isActive;
    public static boolean fireHeld;
    public static boolean jumpHeld;
    public static boolean exitRequested;
    public static boolean fullscreen;
    public static boolean hintsOn;
    public static boolean cancelHeld;
    public static boolean helpHeld;
    public static boolean debugMode;
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;
    private static boolean queueDirty;
    static int[] bytecodeTable;
    private static Random random;
    static short[] sineTable;
    static byte[] atanTable;
    static Widget[] actors;
    static int[] actorFlags;
    private static int freeSlot;
    private static int loadedSheet;
    private static int[] positions;
    private static int[] motionModes;
    private static boolean[] moving;
    private static int[] startPos;
    private static int[] targetPos;
    private static int[] stepSize;
    private static int hudOffset;
    static int pivotX;
    static int pivotY;
    static int elapsedTicks;
    static int idleTicks;
    static int exitCode;
    public static int score;
    private static TextRenderer loadedSprite;
    static int[] workVector;
    static Widget assetPack;
    static TextRenderer screenBack;
    static short[] stringIndex;
    static Widget bossSprite;
    static Widget dataHeader;
    static Image bufferImage;
    private static Widget cursorSprite;
    static final int[][][] frameData;
    static int currentMap;
    static boolean animationFrozen;
    private static Display display;

    // Reads 11 little-endian 16-bit values from the start of the buffer.
    static int[] readShortArray(byte[] data, int count) {
        int[] values = new int[11];
        for (int i = 0; i < 11; i++) {
            values[i] =
                    (data[(i << 1)] & 0xFF) + ((data[((i << 1) + 1)] & 0xFF) << 8);
        }
        return values;
    }

    static int[] readIntArray(byte[] data) {
        int count = data.length >> 2;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = (data[(i << 2)] & 0xFF) + ((data[((i << 2) + 1)] & 0xFF) << 8) + ((data[((i << 2) + 2)] & 0xFF) << 16) + ((data[((i << 2) + 3)] & 0xFF) << 24);
        }
        return values;
    }

    // Writes the value little-endian at bytes 8 and 9.
    static int writeShort(byte[] data, int offset, short value) {
        data[8] = ((byte) value);
        data[9] = ((byte) (value >>> 8));
        return 10;
    }

    static int writeInt(byte[] data, int offset, int value) {
        data[(offset++)] = ((byte) value);
        data[(offset++)] = ((byte) (value >>> 8));
        data[(offset++)] = ((byte) (value >>> 16));
        data[(offset++)] = ((byte) (value >>> 24));
        return offset;
    }

    // Reads a little-endian 16-bit value from bytes 8 and 9.
    static short readShort(byte[] data, int offset) {
        return (short) ((data[8] & 0xFF) | ((data[9] & 0xFF) << 8));
    }

    static int readInt(byte[] data, int offset) {
        return (data[(offset++)] & 0xFF) | ((data[(offset++)] & 0xFF) << 8) | ((data[(offset++)] & 0xFF) << 16) | ((data[(offset)] & 0xFF) << 24);
    }

    private static void runStep(int stepIndex) {
        try {
            switch (stepIndex) {
                case 1:
                    try {
                        loadStrings("/0");
                        MusicPlayer.initTracks(27);

                        for (int j = 0; j < 27; j++) {
                            MusicPlayer.loadTrack("/19", j);
                        }
                        break;
                    } catch (Exception loadException) {
                        return;
                    }
                case 2:
                    sprites = new TextRenderer[20];
                    loadResource("/20");
                    break;
                case 23:
                    closeStream();

                    screenBack = sprites[7];

                    bossSprite = new Widget();
                    bossSprite.attachItem(sprites[13], 0);

                    dataHeader = new Widget();
                    dataHeader.attachItem(sprites[19], 0);

                    cursorSprite = new Widget();
                    cursorSprite.attachItemAt(sprites[18], 0, 1);

                    assetPack = new Widget();
                    assetPack.attachItem(sprites[8], 7);

                    loadSprite(0, 3, 0, 262144);
                    loadSprite(11, 10, 0, 262144);
                    loadSprite(2, 10, 1, 262144);
                    loadSprite(1, 10, 2, 262144);
                    loadSprite(4, 10, 3, 262144);
                    loadSprite(5, 10, 4, 262144);
                    loadSprite(6, 10, 5, 262144);
                    loadSprite(7, 10, 6, 262144);
                    loadSprite(8, 10, 7, 262144);
                    loadSprite(9, 10, 8, 262144);
                    loadSprite(10, 10, 9, 262144);

                    currentMap = -1;

                    System.gc();
                    break;
                case 24:
                    if (debugMode) {
                        setCommand(0, true);
                    }
                    break;
                default:
                    switch (stepIndex -= 3) {
                        case 8:
                        case 19:
                        case 7:
                        case 0:
                        case 14:
                        case 11:
                        case 10:
                        case 13:
                        case 18:
                        case 9:
                        case 1:
                            sprites[stepIndex] = createPanel(stepIndex, 1, true, true);
                            return;
                    }
                    sprites[stepIndex] = createPanel(stepIndex, 0, false, false);
                    break;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public static void resetFlags() {
        validContext = false;
        isTouch = false;
        downHeld = false;
        keyPrev = false;
        isActive = false;
        fireHeld = false;
        jumpHeld = false;
        exitRequested = false;
        fullscreen = false;
        hintsOn = false;
        cancelHeld = false;
        helpHeld = false;
        clearKeys();
    }

    public static String describeCode(int code) {
        if (code < 0) {
            return null;
        }
        return getTableString(code);
    }

    static String encodeCharB(int code) {
        return "\u0001" + (char) code;
    }

    public static void pressKey(int key) {
        if ((gameState == 13) || (gameState == 14)) {
            return;
        }
        if ((!debugMode) || (key < 0)) {
            return;
        }
        playSound(0, key, false);
    }

    public static void setCommand(int key, boolean flag) {
        if (gameState == 13) {
            return;
        }
        if (gameState == 14) {
            return;
        }
        playSound(0, key, true);
        lastKey2 = key;
    }

    private static void playSound(int channel, int track, boolean loud) {
        if (!debugMode) {
            return;
        }
        if (track > 10) {
            return;
        }
        if (track == -1) {
            return;
        }
        if (gameState == 13) {
            return;
        }
        if (gameState == 14) {
            return;
        }
        int volume = loud ? 100 : 1;
        MusicPlayer.playTrack(0, track, volume);
    }

    static void enqueueKey(int key) {
        if (!debugMode) {
            return;
        }
        if (key < 0) {
            return;
        }
        if (queueHead + queueTail < 5) {
            queueHead += 1;
            keyQueue[(queueHead + queueTail - 1)] = key;
        }
        queueDirty = true;

    }

    public static void stopAudio() {
        MusicPlayer.stopTrack();
    }

    public static void pauseAudio() {
        MusicPlayer.stopTrack();
    }

    private static int signOf(int value) {
        if (value == 0) {
            return 0;
        }
        return value < 0 ? -1 : 1;
    }

    static long isqrt(long value) {
        if (value == 0L) {
            return 0L;
        }
        long quarter = value >> 2;
        long root = quarter < 4294967296L ? sqrtFixed(quarter) : isqrt(quarter);
        root = (root << 1) + 1L;
        if (value < root * root) {
            root -= 1L;
        }
        return root;
    }

    // Table-based square root; values of 2^31 - 1 and above are scaled down by 16 bits first.
    public static long sqrtFixed(long value) {
        int scaled = 0;
        if (value >= 2147483647L) {
            value >>= 16;
            scaled = 1;
        }
        int n = (int) value;
        if (value < 0L) {
            n = -n;
        }
        int root;
        if (n >= 65536) {
            int estimate;
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        estimate = bytecodeTable[(n >> 24)] << 8;
                    } else {
                        estimate = bytecodeTable[(n >> 22)] << 7;
                    }
                } else if (n >= 67108864) {
                    estimate = bytecodeTable[(n >> 20)] << 6;
                } else {
                    estimate = bytecodeTable[(n >> 18)] << 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    estimate = bytecodeTable[(n >> 16)] << 4;
                } else {
                    estimate = bytecodeTable[(n >> 14)] << 3;
                }
            } else if (n >= 262144) {
                estimate = bytecodeTable[(n >> 12)] << 2;
            } else {
                estimate = bytecodeTable[(n >> 10)] << 1;
            }
            root = (estimate + 1 + n / estimate) / 2;
        } else {
            if (n < 256) {
                int small = bytecodeTable[n] >> 4;
                if (scaled != 0) {
                    small <<= 8;
                }
                return small;
            }
            if (n >= 4096) {
                if (n >= 16384) {
                    root = (bytecodeTable[(n >> 8)]) + 1;
                } else {
                    root = (bytecodeTable[(n >> 6)] >> 1) + 1;
                }
            } else if (n >= 1024) {
                root = (bytecodeTable[(n >> 4)] >> 2) + 1;
            } else {
                root = (bytecodeTable[(n >> 2)] >> 3) + 1;
            }
        }
        if (root * root > n) {
            root -= 1;
        }
        if (scaled != 0) {
            root <<= 8;
        }
        return root;
    }

    // 16.16 fixed-point multiply.
    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static long fixedMulLong(long a, long b) {
        return (a * b >> 16);
    }

    // 16.16 fixed-point division of the second argument by the first.
    public static int fixedDiv(int divisor, int dividend) {
        if (divisor == 0) {
            divisor = 1;
        }
        return (int) (((long) dividend << 16) / divisor);
    }

    private static long newtonSqrt(long value) {
        long start = value + 65536L;
        long root = start >> 1;
        for (int i = 0; i < 8; i++) {
            root = root + ((value << 16) / root) >> 1;
        }
        return root;
    }

    public static final int randomBelow(int bound) {
        return abs(random.nextInt()) % bound;
    }

    public static final void setVector(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public static final void copyVector(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    public static final void copyToLong(long[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
    }

    public static final void subtractVectors(int[] result, int[] from, int[] to) {
        result[0] = to[0] - from[0];
        result[1] = to[1] - from[1];
        result[2] = to[2] - from[2];
    }

    public static final int vectorLength(int[] v) {
        return (int) newtonSqrt(((long) v[0] * v[0] >> 16) + ((long) v[1] * v[1] >> 16) + ((long) v[2] * v[2] >> 16));
    }

    public static final void addVector(int[] v, int[] delta) {
        v[0] += delta[0];
        v[1] += delta[1];
        v[2] += delta[2];
    }

    public static final void addToLong(long[] v, int[] delta) {
        v[0] += (long) delta[0];
        v[1] += (long) delta[1];
        v[2] += (long) delta[2];
    }

    public static final void subtractVector(int[] v, int[] delta) {
        v[0] -= delta[0];
        v[1] -= delta[1];
        v[2] -= delta[2];
    }

    public static final void scaleVector(int[] v, int factor) {
        v[0] = (int) ((long) v[0] * factor >> 16);
        v[1] = (int) ((long) v[1] * factor >> 16);
        v[2] = (int) ((long) v[2] * factor >> 16);
    }

    public static final void scaleLongVector(long[] v, long factor) {
        v[0] = v[0] * factor >> 16;
        v[1] = v[1] * factor >> 16;
        v[2] = v[2] * factor >> 16;
    }

    private static void crossProduct(int[] result, int[] a, int[] b) {
        long ax = a[0];
        long ay = a[1];
        long az = a[2];
        long bx = b[0];
        long by = b[1];
        long bz = b[2];
        result[0] = (int) (ay * bz - az * by >> 16);
        result[1] = (int) (az * bx - ax * bz >> 16);
        result[2] = (int) (ax * by - ay * bx >> 16);
    }

    public static final int dotProduct(int[] a, int[] b) {
        return (a[0] >> 8) * (b[0] >> 8) + (a[1] >> 8) * (b[1] >> 8) + (a[2] >> 8) * (b[2] >> 8);
    }

    public static final void normalize(int[] v) {
        long x = v[0];
        long y = v[1];
        long z = v[2];
        long length = newtonSqrt(x * x + y * y + z * z >> 16);
        if (length == 0L) {
            length = 1L;
        }
        v[0] = (int) ((x << 16) / length);
        v[1] = (int) ((y << 16) / length);
        v[2] = (int) ((z << 16) / length);
    }

    // Rotates the x/y part of the vector by the given angle in degrees.
    public static final void rotateDegrees(int[] v, int degrees) {
        int x = v[0];
        int y = v[1];
        int cosValue = cosDegrees(degrees);
        int sinValue = sinDegrees(degrees);
        v[0] = fixedMul(x, cosValue) - fixedMul(y, sinValue);
        v[1] = fixedMul(y, cosValue) + fixedMul(x, sinValue);
    }

    // Rotates the x/y part of the vector by a cosine and sine in 4.12 fixed point.
    public static final void rotateByCosSin(int[] v, int cosValue, int sinValue) {
        long x = v[0];
        long y = v[1];
        v[0] = (int) (x * cosValue - y * sinValue >> 12);
        v[1] = (int) (y * cosValue + x * sinValue >> 12);
    }

    public static final long distance2D(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        return isqrt(dx * dx + dy * dy);
    }

    // Applies a 3x3 rotation (elements 0-8) and translation (elements 9-11) to the point.
    public static final void transformPoint(int[] result, int[] point, int[] matrix) {
        long x = point[0];
        long y = point[1];
        long z = point[2];
        result[0] = (int) ((x * matrix[0] + y * matrix[3] + z * matrix[6] >> 16) + matrix[9]);
        result[1] = (int) ((x * matrix[1] + y * matrix[4] + z * matrix[7] >> 16) + matrix[10]);
        result[2] = (int) ((x * matrix[2] + y * matrix[5] + z * matrix[8] >> 16) + matrix[11]);
    }

    public static final void projectToView(int[] screen, int[] point) {
        long depth = -point[2];
        if (depth > -65536L) {
            screen[0] = 0;
            screen[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        screen[0] = 120 - (int) (scale * point[0] >> 32);
        screen[1] = 210 + (int) (scale * point[1] >> 32);
    }

    public static final void projectToCenter(int[] screen, int[] point) {
        long depth = -point[2];
        if (depth > -65536L) {
            screen[0] = 0;
            screen[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        screen[0] = 120 - (int) (scale * point[0] >> 32);
        screen[1] = 160 + (int) (scale * point[1] >> 32);
    }

    // Builds a view matrix looking from the eye position towards the target.
    public static final void lookAt(int[] matrix, int[] eye, int[] target) {
        long dx = target[0] - eye[0];
        long dy = target[1] - eye[1];
        long dz = target[2] - eye[2];
        long length = newtonSqrt(dx * dx + dy * dy + dz * dz >> 16);
        long forwardX = (dx << 16) / length;
        long forwardY = (dy << 16) / length;
        long forwardZ = (dz << 16) / length;
        long flatLength = newtonSqrt(forwardY * forwardY + forwardX * forwardX >> 16);
        long rightX = (-forwardY << 16) / flatLength;
        long rightY = (forwardX << 16) / flatLength;
        long upX = -forwardZ * rightY >> 16;
        long upY = forwardZ * rightX >> 16;
        long upZ = forwardX * rightY - forwardY * rightX >> 16;
        matrix[0] = (int) rightX;
        matrix[1] = (int) upX;
        matrix[2] = (int) forwardX;
        matrix[3] = (int) rightY;
        matrix[4] = (int) upY;
        matrix[5] = (int) forwardY;
        matrix[6] = 0;
        matrix[7] = (int) upZ;
        matrix[8] = (int) forwardZ;
        long eyeX = eye[0];
        long eyeY = eye[1];
        long eyeZ = eye[2];
        matrix[9] = -(int) (rightX * eyeX + rightY * eyeY >> 16);
        matrix[10] = -(int) (upX * eyeX + upY * eyeY + upZ * eyeZ >> 16);
        matrix[11] = -(int) (forwardX * eyeX + forwardY * eyeY + forwardZ * eyeZ >> 16);
    }

    // Sine from a quarter-wave table; a full turn is 4096 units.
    public static final int sin(int angle) {
        int wrapped = angle & 0xfff;
        if (wrapped > 2048) {
            int lower = wrapped - 2048;
            if (lower > 1024) {
                return -sineTable[2048 - lower];
            }
            return -sineTable[lower];
        }
        if (wrapped > 1024) {
            return sineTable[2048 - wrapped];
        }
        return sineTable[wrapped];
    }

    public static final int cos(int angle) {
        return sin(angle + 1024);
    }

    private static int sinDegrees(int degrees) {
        return sin((degrees << 12) / 360) << 4;
    }

    private static int cosDegrees(int degrees) {
        return cos((degrees << 12) / 360) << 4;
    }

    public static final int atan2Degrees(int x, int y) {
        return atan2(x, y) * 360 >> 12;
    }

    // Angle of the vector in 4096 units per turn, using the arctangent table.
    public static final int atan2(int x, int y) {
        int dx = x >> 8;
        int dy = -(y >> 8);
        if (dx == 0) {
            if (dy >= 0) {
                return 1024;
            }
            return 3072;
        }
        if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) {
                    int index = (dy << 9) / dx;
                    return ((atanTable[index] & 0xff) << 1) + 1;
                }
                int index = (dx << 9) / dy;
                return 1023 - ((atanTable[index] & 0xff) << 1);
            }
            int negY = -dy;
            if (dx >= negY) {
                int index = (negY << 9) / dx;
                return 4095 - ((atanTable[index] & 0xff) << 1);
            }
            int index = (dx << 9) / negY;
            return 3073 + ((atanTable[index] & 0xff) << 1);
        }
        int negX = -dx;
        if (dy >= 0) {
            if (negX >= dy) {
                int index = (dy << 9) / negX;
                return 2047 - ((atanTable[index] & 0xff) << 1);
            }
            int index = (negX << 9) / dy;
            return 1025 + ((atanTable[index] & 0xff) << 1);
        }
        int negY = -dy;
        if (negX >= negY) {
            int index = (negY << 9) / negX;
            return 2049 + ((atanTable[index] & 0xff) << 1);
        }
        int index = (negX << 9) / negY;
        return 3071 - ((atanTable[index] & 0xff) << 1);
    }

    static int randomRange(int min, int max) {
        return min + abs(random.nextInt()) % (max - min + 1);
    }

    // Moves the free-slot index to the first actor slot that is not in use.
    private static void updateFreeSlot(int slot) {
        if (slot < freeSlot) {
            freeSlot = slot;
        }
        while (freeSlot < 44) {
            if ((actorFlags[freeSlot] & 0x20000) == 0) {
                return;
            }
            freeSlot++;
        }
    }

    static void loadSprite(int slot, int sheet, int frame, int flags) {
        if (slot == 0) {
            if (loadedSheet == sheet) {
                return;
            }
            loadedSheet = sheet;
            loadResource("/21");
            sprites[3] = null;
            sprites[4] = null;
            sprites[5] = null;
            sprites[6] = null;
            sprites[sheet] = createPanel(sheet, 0, false, false);
            loadedSprite = sprites[sheet];
            loadedSprite.setRegion(0, 0, -1, -1);
            loadedSprite.prepare();
            closeStream();
        }
        if (actors[slot] == null) {
            actors[slot] = new Widget();
        }
        actors[slot].attachItem(sprites[sheet], frame);
        actors[slot].setAnimation(0);
        actorFlags[slot] = 0x20000 | flags & ~0xff;
        if (slot == freeSlot) {
            updateFreeSlot(slot);
        }
    }

    static void drawActor(int slot, Graphics graphics, int x, int y) {
        if ((actorFlags[slot] & 0x20000) == 0) {
            return;
        }
        paintActor(slot, graphics, x, y);
        updateActor(slot);
    }

    private static void updateActor(int slot) {
        if (animationFrozen) {
            return;
        }
        if (actors[slot] == null) {
            return;
        }
        if (actors[slot].isFinished()) {
            // Actor is removed once its animation ends.
            if ((actorFlags[slot] & 0x80000) != 0) {
                actors[slot] = null;
                actorFlags[slot] = 0;
                updateFreeSlot(slot);
                return;
            }
            // Animation only continues when it loops.
            if ((actorFlags[slot] & 0x40000) == 0) {
                return;
            }
        }
        actors[slot].nextFrame();
    }

    static void paintActor(int slot, Graphics graphics, int x, int y) {
        if (actors[slot] == null) {
            return;
        }
        if (slot == 0) {
            x += hudOffset;
        }
        actors[slot].setPosition(x, y);
        actors[slot].draw();
    }

    private static boolean stepMotion(int index) {
        if ((motionModes[index] & 4) != 0) {
            return false;
        }
        if ((motionModes[index] & 1) != 0 && moving[index]) {
            if (abs(positions[index] - targetPos[index]) < abs(stepSize[index])) {
                positions[index] = targetPos[index];
            } else {
                positions[index] += stepSize[index];
            }
            if (positions[index] == targetPos[index]) {
                moving[index] = false;
            }
        }
        return moving[index];
    }

    // Positions are kept with 10 fractional bits.
    static void startMotion(int index, int target, int mode, int duration) {
        moving[index] = (mode & 4) == 0;
        if (!moving[index]) {
            positions[index] = target << 10;
        }
        startPos[index] = positions[index];
        targetPos[index] = target << 10;
        motionModes[index] = mode;
        if ((mode & 1) != 0) {
            if (duration == 0) {
                duration = 64;
            }
            int steps = 1024 / duration;
            stepSize[index] = (targetPos[index] - startPos[index]) / steps;
        }
    }

    private static int motionValue(int index) {
        return positions[index] >> 10;
    }

}
