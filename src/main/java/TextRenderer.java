import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and bitmap font: frames, animations and palettes read by load() from one archive entry.
 *
 * Data layout (little-endian; u = unsigned, s = signed), starting at the offset given to load():
 * <pre>
 * u16 F                    frame count
 * F x frame:
 *     u16 w, u16 h         frame size in pixels
 *     s16 ox, s16 oy       position of the frame's top-left pixel relative to the draw point
 *     u8  kind             0: no pixel data, draws nothing
 *                          1: w*h bytes follow, one palette index per pixel, rows top to bottom
 *                          2: u16 char code follows; a text glyph drawn with the MIDP system font
 *                             in colour 1 of the current palette; w and h are replaced at load by
 *                             the system font's charWidth and height
 * u16 A                    animation count
 * A x animation:
 *     u8  n                frame count of the animation
 *     n x (u16 frame, u8 duration)
 * u8  P                    palette count (0: one palette {transparent, black, white})
 * u16 C                    colours per palette
 * P*C x u16 colour         ARGB4444, alpha nibble 0 is transparent; a pixel index >= C is transparent
 * u8  size, u8 style       MIDP system font size and style for the glyphs
 * s8  charSpacing          pixels added to each glyph advance
 * s8  lineSpacing          pixels between text rows (setScale replaces it)
 * </pre>
 * Draw flags: 1 flips horizontally, 2 flips vertically, 4 rotates by 90 degrees clockwise.
 * A font's frame 1 is the space; characters it lacks are shown with frame 0.
 */
final class TextRenderer {
    // slice of the string that text measuring and drawing use; -1 means the string's start or end
    static int clipStart = -1;
    static int clipEnd = -1;
    // size of the text last measured by setText
    static int width;
    static int height;
    // rows of the text last wrapped by wrapText
    static short[] lineSpacing;

    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 7, 4, 6};

    short[] frameW;
    short[] frameH;
    private short[] frameX;
    private short[] frameY;
    byte[] frameKinds;
    // where each frame's pixels start in data, or the char code of a glyph frame
    int[] frameIndices;
    Image[][] frameImages;
    int spriteCount;
    private byte[] data;
    private short[][] animFrames;
    private byte[][] animDurations;
    private int[][] palettes;
    private int palette;
    private Font font;
    private int charSpacing;
    private int spacing;

    void load(byte[] data, int offset) {
        this.data = data;
        int pos = offset;
        spriteCount = readU16(data, pos);
        pos += 2;
        frameW = new short[spriteCount];
        frameH = new short[spriteCount];
        frameX = new short[spriteCount];
        frameY = new short[spriteCount];
        frameKinds = new byte[spriteCount];
        frameIndices = new int[spriteCount];
        for (int f = 0; f < spriteCount; f++) {
            frameW[f] = (short) readU16(data, pos);
            frameH[f] = (short) readU16(data, pos + 2);
            frameX[f] = (short) readU16(data, pos + 4);
            frameY[f] = (short) readU16(data, pos + 6);
            frameKinds[f] = data[pos + 8];
            pos += 9;
            if (frameKinds[f] == 1) {
                frameIndices[f] = pos;
                pos += frameW[f] * frameH[f];
            } else if (frameKinds[f] == 2) {
                frameIndices[f] = readU16(data, pos);
                pos += 2;
            }
        }
        int animCount = readU16(data, pos);
        pos += 2;
        animFrames = new short[animCount][];
        animDurations = new byte[animCount][];
        for (int a = 0; a < animCount; a++) {
            int n = data[pos++] & 255;
            animFrames[a] = new short[n];
            animDurations[a] = new byte[n];
            for (int i = 0; i < n; i++) {
                animFrames[a][i] = (short) readU16(data, pos);
                animDurations[a][i] = data[pos + 2];
                pos += 3;
            }
        }
        int paletteCount = data[pos++] & 255;
        int colours = readU16(data, pos);
        pos += 2;
        if (paletteCount == 0) {
            palettes = new int[][] {{0, 0xFF000000, 0xFFFFFFFF}};
        } else {
            palettes = new int[paletteCount][colours];
            for (int p = 0; p < paletteCount; p++) {
                for (int i = 0; i < colours; i++) {
                    palettes[p][i] = argb(readU16(data, pos));
                    pos += 2;
                }
            }
        }
        frameImages = new Image[palettes.length][spriteCount];
        int size = data[pos] & 255;
        int style = data[pos + 1] & 255;
        charSpacing = data[pos + 2];
        spacing = data[pos + 3];
        for (int f = 0; f < spriteCount; f++) {
            if (frameKinds[f] == 2) {
                if (font == null) {
                    font = Font.getFont(Font.FACE_SYSTEM, style, size);
                }
                frameW[f] = (short) font.charWidth((char) frameIndices[f]);
                frameH[f] = (short) font.getHeight();
            }
        }
    }

    private static int readU16(byte[] data, int pos) {
        return (data[pos] & 255) | (data[pos + 1] & 255) << 8;
    }

    // ARGB4444 to ARGB8888
    private static int argb(int c) {
        int a = c >> 12 & 15;
        if (a == 0) {
            return 0;
        }
        return (a * 17) << 24 | (c >> 8 & 15) * 17 << 16 | (c >> 4 & 15) * 17 << 8 | (c & 15) * 17;
    }

    /** Builds the images of frames first..last (-1: the last frame) in palette pal; source is always -1. */
    void attachAt(int pal, int first, int last, int source) {
        if (pal >= palettes.length) {
            pal = 0;
        }
        if (last < 0) {
            last = spriteCount - 1;
        }
        for (int f = first; f <= last; f++) {
            getImage(pal, f);
        }
    }

    /** Drops the pixel data: frames not built by then draw nothing. */
    void finish() {
        data = null;
    }

    Image getImage(int pal, int f) {
        Image img = frameImages[pal][f];
        if (img == null && data != null && frameKinds[f] == 1 && frameW[f] > 0 && frameH[f] > 0) {
            int n = frameW[f] * frameH[f];
            int[] rgb = new int[n];
            int[] colours = palettes[pal];
            int at = frameIndices[f];
            for (int i = 0; i < n; i++) {
                int idx = data[at + i] & 255;
                rgb[i] = idx < colours.length ? colours[idx] : 0;
            }
            img = frameImages[pal][f] = Image.createRGBImage(rgb, frameW[f], frameH[f], true);
        }
        return img;
    }

    int getColor() {
        return palette;
    }

    /** Selects the palette used by later draws; a number outside the palettes selects palette 0. */
    void setColor(int p) {
        palette = p < 0 || p >= palettes.length ? 0 : p;
    }

    /** Replaces palette 0 (ARGB4444 colours); it applies to glyphs and to images built afterwards. */
    void setPalette(short[] colours) {
        int[] pal = new int[colours.length];
        for (int i = 0; i < colours.length; i++) {
            pal[i] = argb(colours[i]);
        }
        palettes[0] = pal;
    }

    int getFrameCount() {
        return spriteCount;
    }

    int getFrameCount(int anim) {
        return animFrames[anim].length;
    }

    int getDuration(int anim, int frame) {
        return animDurations[anim][frame] & 255;
    }

    int frameWidth(int f) {
        return frameW[f];
    }

    int frameHeight(int f) {
        return frameH[f];
    }

    void draw(Graphics g, int anim, int frame, int x, int y, int flags) {
        draw(g, anim, frame, x, y, flags, 0, 0);
    }

    void draw(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, animFrames[anim][frame], x, y, flags, hx, hy);
    }

    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        drawFrame(g, f, x, y, flags, 0, 0);
    }

    /** Draws frame f so that its point (hx, hy) lands on (x, y), moved by the frame offset and flags. */
    void drawFrame(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
        int w = frameW[f];
        int h = frameH[f];
        int left = (flags & 1) != 0 ? -frameX[f] - w : frameX[f];
        int top = (flags & 2) != 0 ? -frameY[f] - h : frameY[f];
        if ((flags & 4) != 0) {
            int t = left;
            left = -top - h;
            top = t;
        }
        x += left - hx;
        y += top - hy;
        if (frameKinds[f] == 2) {
            int c = palettes[palette].length > 1 ? palettes[palette][1] : 0xFF000000;
            if (c != 0) {
                g.setColor(c);
                g.setFont(font);
                g.drawChar((char) frameIndices[f], x, y, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        Image img = getImage(palette, f);
        if (img != null) {
            g.drawRegion(img, 0, 0, w, h, TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame f with its top-left at (x, y), ignoring the frame offset. */
    void drawTile(Graphics g, int f, int x, int y, int flags) {
        Image img = getImage(palette, f);
        if (img != null) {
            g.drawRegion(img, 0, 0, frameW[f], frameH[f], TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns the pixels of src flipped (1 horizontally, 2 vertically) and then, with bit 4, turned
     * 90 degrees clockwise; w and h are the size of the result.
     */
    static int[] transformRgb(int[] src, int w, int h, int transform) {
        int sw = (transform & 4) != 0 ? h : w;
        int sh = (transform & 4) != 0 ? w : h;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = x;
                int sy = y;
                if ((transform & 4) != 0) {
                    sx = y;
                    sy = sh - 1 - x;
                }
                if ((transform & 1) != 0) {
                    sx = sw - 1 - sx;
                }
                if ((transform & 2) != 0) {
                    sy = sh - 1 - sy;
                }
                out[y * w + x] = src[sy * sw + sx];
            }
        }
        return out;
    }

    /** Frame of character c, or frame 0 when the font lacks it. */
    int glyphIndex(char c) {
        for (int f = 0; f < spriteCount; f++) {
            if (frameKinds[f] == 2 && frameIndices[f] == c) {
                return f;
            }
        }
        return 0;
    }

    int advance(int glyph, int part) {
        return frameW[glyph] + charSpacing;
    }

    int textAscent(int f, int part) {
        return frameY[f];
    }

    int getHeight() {
        return frameH[0];
    }

    int getSpacing() {
        return spacing;
    }

    void setScale(int lineSpacing) {
        spacing = lineSpacing;
    }

    /** Sets width and height to the size of s between clipStart and clipEnd. */
    void setText(String s) {
        width = measure(s, clipStart >= 0 ? clipStart : 0, clipEnd >= 0 ? clipEnd : s.length());
        height = getHeight();
    }

    private int measure(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c > 32) {
                w += advance(glyphIndex(c), 0);
            } else if (c == 32) {
                w += advance(1, 0);
            } else if (c == '\u0001') {
                i++;
            }
        }
        return w;
    }

    /** Draws s between clipStart and clipEnd; "\u0001" and a code selects palette code. */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        setText(s);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        int end = clipEnd >= 0 ? clipEnd : s.length();
        for (int i = clipStart >= 0 ? clipStart : 0; i < end; i++) {
            char c = s.charAt(i);
            if (c > 32) {
                int glyph = glyphIndex(c);
                drawFrame(g, glyph, x, y, 0, 0, 0);
                x += advance(glyph, 0);
            } else if (c == 32) {
                x += advance(1, 0);
            } else if (c == '\u0001') {
                setColor(s.charAt(++i));
            }
        }
    }

    /**
     * Draws count rows (-1: all) of s from row first, as wrapped by wrapText into rows; the anchor
     * places the whole block.
     */
    void drawText(Graphics g, String s, short[] rows, int x, int y, int first, int count, int anchor) {
        if (count < 0) {
            count = rows[0] - first;
        }
        int rowHeight = getHeight() + getSpacing();
        int blockHeight = count * rowHeight - getSpacing();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= blockHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight >> 1;
        }
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        for (int r = first; r < first + count; r++) {
            int start = r > 0 ? rows[(r << 1) - 1] : rows[rows.length - 1];
            int end = rows[(r << 1) + 1];
            if (end > start && s.charAt(end - 1) == ' ') {
                end--;
            }
            if (end > start && s.charAt(start) == ' ') {
                start++;
            }
            clipStart = start;
            clipEnd = end;
            drawText(g, s, x, y, anchor);
            y += rowHeight;
        }
        clipStart = -1;
        clipEnd = -1;
    }

    /**
     * Splits s from index from into rows no wider than maxWidth, breaking after a space where it
     * can and always at '\n'. Returns (and keeps in lineSpacing) the row count, then for each row k
     * its end index at 2k+1 and its width at 2k+2; row k starts where row k-1 ends, and the last
     * element holds from, where row 0 starts.
     */
    short[] wrapText(String s, int maxWidth, int from) {
        int len = s.length();
        short[] rows = new short[2 * (len - from) + 4];
        rows[rows.length - 1] = (short) from;
        int count = 0;
        int start = from;
        int lastSpace = -1;
        int w = 0;
        for (int i = from; i < len; i++) {
            char c = s.charAt(i);
            int adv = 0;
            if (c == '\n' && i > start) {
                rows[2 * count + 1] = (short) i;
                rows[2 * count + 2] = (short) w;
                count++;
                start = i;
                lastSpace = -1;
                w = 0;
                continue;
            } else if (c > 32) {
                adv = advance(glyphIndex(c), 0);
            } else if (c == 32) {
                adv = advance(1, 0);
                lastSpace = i;
            } else if (c == '\u0001') {
                i++;
                continue;
            }
            if (c > 32 && w + adv > maxWidth && i > start) {
                int end = lastSpace > start ? lastSpace + 1 : i;
                rows[2 * count + 1] = (short) end;
                rows[2 * count + 2] = (short) measure(s, start, lastSpace > start ? lastSpace : i);
                count++;
                start = end;
                lastSpace = -1;
                w = measure(s, start, i);
            }
            w += adv;
        }
        rows[2 * count + 1] = (short) len;
        rows[2 * count + 2] = (short) w;
        rows[0] = (short) (count + 1);
        lineSpacing = rows;
        return rows;
    }

    /**
     * Stores in starts the positions of the separators of s between from and to, with from - 1
     * before the first line and to after the last, and returns the line count.
     */
    static int lineWrapAll(String s, int from, int to, char separator, int[] starts) {
        int n = 0;
        starts[0] = from - 1;
        for (int i = from; i < to; i++) {
            if (s.charAt(i) == separator) {
                starts[++n] = i;
            }
        }
        starts[++n] = to;
        return n;
    }
}
