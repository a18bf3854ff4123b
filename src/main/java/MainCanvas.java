/*
 * Reads packed game data from chunked archives and draws pixel fills, tiles and gradients onto the
 * screen Graphics. openArchive reads a header of chunk start entry numbers and chunk 0's offset
 * table. readEntry then moves to any entry number: it reopens the right chunk stream ("name.N"),
 * and either skips forward or restarts the stream when the wanted offset lies behind the read
 * position. All archive readers share one static stream, the byte counter streamPos and
 * currentByte, so only one archive is read at a time. readObject decodes typed nested arrays from
 * any stream, and readStringTable loads an offset-indexed string table.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so every caller shares one archive reader, one string table and one tint
 * tile.
 */
public final class MainCanvas
    extends Canvas
    implements Runnable
{
    private static int[] workInts;
    private static int stateIndex;
    private static int stateCounter;
    private static int stateTimer;
    private static boolean stateFlag;
    private static byte[] byteData;
    private static short[] shortData;
    private static short[] shortTable;
    private static int[][] intGrid;
    private static int tickCount;
    private static int frameCount;
    private static int stepCount;
    private static long startTime;
    private static long lastTime;
    private static short shortValue;
    public static Graphics screenGraphics;
    private static Graphics screenGraphics3;
    private static int screenWidth;
    private static int screenHeight;
    private static Display display;
    private static MIDlet midlet;
    static int appState;
    static MainCanvas instance;
    private static Hashtable cache;
    private static Random random2;
    private static String archiveName;
    private static InputStream currentStream;
    /**
     * 1 reads class resources and 3 reads from archiveBytes; openArchive always sets 1.
     */
    private static int sourceType;
    private static byte[] archiveBytes;
    private static int archiveOffset;
    /**
     * Bytes consumed since the stream was opened; seekEntry compares it with an entry's offset to
     * choose between skipping and reopening.
     */
    private static int streamPos;
    /**
     * First header value; it marks the end of the last chunk's entry range.
     */
    private static short lastChunkSize;
    /**
     * Byte offsets of the current chunk's entries from the start of the chunk stream; there is one
     * more offset than entries, so entry n spans offsets n to n+1.
     */
    private static int[] chunkOffsets;
    private static short chunkTotal;
    /**
     * First entry number held by each chunk, in ascending order.
     */
    private static short[] chunkStarts;
    private static int chunkIndex;
    /**
     * First byte of the entry last found by seekEntry; it is not included in the size seekEntry
     * returns.
     */
    static int currentByte;
    private static boolean ready;
    private static byte[] skipBuffer;
    private static byte[][] strings;
    private static int bytesRead;
    private static int tableCount;
    private static String encoding;
    private static byte[] stringBytes;
    /**
     * Index 0 is never written and stays 0, so string i spans stringOffsets[i] to
     * stringOffsets[i+1].
     */
    private static int[] stringOffsets;
    private static String[] stringCache;

    /**
     * The 240x302 default serves as the drawing bound when pixels go to screenGraphics3.
     */
    static
    {
        screenGraphics = null;
        screenGraphics3 = null;
        screenWidth = 240;
        screenHeight = 302;
        bytesRead = 0;
        encoding = "UTF-8";
    }
    //-- Fill state for tile drawing --
    private static int fillValue;
    /**
     * 256 copies of the tint colour, used as one 16x16 tile.
     */
    private static int[] fillColors2;

    /**
     * Reads chunkIndex's offset table at the current stream position as count+1 little-endian
     * ints. Example: chunkStarts {0, 40} and chunkIndex 0 give count 40, so 41 ints (164 bytes)
     * are read. It must run right after the chunk is opened, because those bytes also advance
     * streamPos.
     */
    private static void loadChunkIndex()
    {
        int count;
        // The last chunk has no following start, so lastChunkSize closes its range.
        if(chunkIndex == ((int) (chunkTotal - 1)))
            count = lastChunkSize - chunkStarts[chunkIndex];
        else
            count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        chunkOffsets = new int[count + 1];
        for(int i = 0; i < count + 1; i++)
            chunkOffsets[i] = (readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);

    }

    /**
     * Resolves the name against the class path through String's Class, as
     * Class.getResourceAsStream does.
     */
    public static InputStream openResource(String name)
    {
        String s = "";
        java.lang.Class class1 = s.getClass();
        InputStream inputstream = class1.getResourceAsStream(name);
        return inputstream;
    }

    /**
     * Does nothing when the same name is already open, which is why seekEntry clears archiveName
     * to force chunk 0 to be reread. The header holds lastChunkSize, chunkTotal and chunkTotal
     * start values, all 16-bit little-endian, followed by chunk 0's offset table.
     */
    static final void openArchive(String name)
    {
        sourceType = 1;
        String s = name;
        if(archiveName == null || s == null || s.compareTo(archiveName) != 0)
        {
            releaseStream();
            archiveName = s;
            archiveBytes = null;
            archiveOffset = 0;
            currentStream = openStream(archiveName);
            lastChunkSize = (short)readShort();
            chunkTotal = (short)readShort();
            chunkStarts = new short[chunkTotal];
            for(int i = 0; i < chunkTotal; i++)
                chunkStarts[i] = (short)readShort();

            chunkIndex = 0;
            loadChunkIndex();
        }
    }

    /**
     * Picks the byte source from sourceType: 1 opens a resource, and 3 wraps archiveBytes from
     * archiveOffset to the end.
     */
    private static InputStream openStream(String name)
    {
        InputStream inputstream = null;
        if(sourceType != 3)
        {
            if(sourceType != 2)
            {
                if(sourceType == 1)
                    inputstream = openResource(name);
            }
        } else
        {
            inputstream = new ByteArrayInputStream(archiveBytes, archiveOffset, archiveBytes.length - archiveOffset);
        }
        return inputstream;
    }

    /**
     * Memory archives also drop their byte array before garbage collection is requested.
     */
    static final void releaseStream()
    {
        closeInput();
        if(sourceType == 3)
            archiveBytes = null;
        System.gc();
    }

    /**
     * Close errors are ignored, and streamPos returns to 0 even when no stream was open, so
     * counting restarts with the next stream.
     */
    private static final void closeInput()
    {
        if(currentStream != null)
        {
            try
            {
                currentStream.close();
            }
            catch(Exception exception) { }
            currentStream = null;
        }
        streamPos = 0;
    }

    /**
     * Positions currentStream on entry position, loads its first byte into currentByte and returns
     * the bytes left after it. For example, a 10-byte entry returns 9.
     */
    private static int seekEntry(int position)
    {
        int chunkForPos;
        // Walks back to the last chunk whose start is not above position; starts {0, 40, 90} and
        // position 55 give chunk 1.
        for(chunkForPos = chunkTotal - 1; chunkForPos >= 0 && chunkStarts[chunkForPos] > position; chunkForPos--);
        // On a chunk change, chunk 0 goes through openArchive, which rereads the whole header,
        // while other chunks open "name.N" and read their own offset table.
        if(chunkIndex != chunkForPos)
        {
            chunkIndex = chunkForPos;
            releaseStream();
            if(chunkIndex == 0)
            {
                String s = archiveName;
                archiveName = null;
                openArchive(s);
            } else
            {
                currentStream = openStream(archiveName + "." + chunkIndex);
                loadChunkIndex();
            }
        } else
        if(currentStream == null)
            if(chunkIndex == 0)
            {
                String s1 = archiveName;
                archiveName = null;
                openArchive(s1);
            } else
            {
                currentStream = openStream(archiveName + "." + chunkIndex);
            }
        // Entry's index inside its chunk. Position 55 in a chunk starting at 40 gives 15, and its
        // size is chunkOffsets[16] - chunkOffsets[15].
        int sizeOnly = position - chunkStarts[chunkIndex];
        int startOffset = chunkOffsets[sizeOnly];
        int size = chunkOffsets[sizeOnly + 1] - chunkOffsets[sizeOnly];
        int skip = startOffset;
        if(streamPos != skip)
        {
            // Seeking backwards needs the stream reopened from its start
            if(streamPos > skip)
            {
                closeInput();
                if(chunkIndex == 0)
                    currentStream = openStream(archiveName);
                else
                    currentStream = openStream(archiveName + "." + chunkIndex);
            } else
            {
                // Forward moves skip only the gap between the current position and the entry.
                skip -= streamPos;
            }
            skipBytes(skip);
        }
        ready = false;
        // A zero-size entry returns 0 and leaves currentByte as it was.
        if(size > 0)
        {
            currentByte = readByte() & 0xff;
            size--;
        }
        return size;
    }

    /**
     * Entries of size 0 or 1 give an empty array, since the first byte has already gone to
     * currentByte.
     */
    static final byte[] readEntry(int position)
    {
        int size = seekEntry(position);
        byte[] buf = null;
        buf = new byte[size];
        readBytes(buf, 0, buf.length);
        return buf;
    }

    /**
     * Memory streams use skip; resource streams read through a 256-byte scratch buffer, for
     * example 600 bytes as 256, 256 and 88, and readBytes advances streamPos.
     */
    private static void skipBytes(int count)
    {
        if(count == 0) return;
        if(sourceType == 3)
        {
            streamPos += count;
            try
            {
                for(; count > 0; count -= currentStream.skip(count));
            }
            catch(Exception exception) { }
            return;
        }
        if(skipBuffer == null)
            skipBuffer = new byte[256];
        for(; count > 256; count -= 256)
            readBytes(skipBuffer, 0, 256);

        if(count > 0)
            readBytes(skipBuffer, 0, count);
    }

    /**
     * Any error leaves 0 as the result, and streamPos advances by one on every call whatever read
     * returns.
     */
    private static int readByte()
    {
        int i = 0;
        try
        {
            i = currentStream.read();
        }
        catch(Exception exception) { }
        streamPos++;
        return i;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort()
    {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. streamPos grows by the
     * full count even when an exception ends the loop early.
     */
    private static int readBytes(byte[] buffer, int offset, int count)
    {
        int read = 0;
        int remaining = count;
        try
        {
            while(remaining > 0) 
            {
                int n = currentStream.read(buffer, read, remaining);
                remaining -= n;
                read += n;
            }
        }
        catch(Exception exception) { }
        streamPos += count;
        return count;
    }

    /**
     * Runs only while strings is null, so the table loads once; the saved currentStream reference
     * is put back afterwards. The format is a count byte, then for each string a length byte and
     * that many bytes, which limits it to 255 strings of at most 255 bytes.
     */
    private static void loadStrings(String s)
    {
        if(strings == null)
        {
            InputStream inputstream = currentStream;
            int savedPos = streamPos;
            currentStream = openStream(s);
            int count;
            strings = new byte[count = readByte()][];
            for(int i = 0; i < count; i++)
            {
                int length = readByte();
                strings[i] = new byte[length];
                readBytes(strings[i], 0, length);
            }
            try
            {
                currentStream.close();
            }
            catch(Exception exception) { }
            currentStream = inputstream;
            streamPos = savedPos;
        }
    }

    /**
     * Needs loadStrings first; an index past the end or a decode failure gives "".
     */
    static String getString(int i)
    {
        if(i >= strings.length) return "";
        try
        {
            return new String(strings[i], "UTF-8");
        }
        catch(Exception exception) { }
        return "";
    }

    /**
     * Components are not masked, so each must already lie in 0..255 or it spills into the next
     * field.
     */
    private static void setRgbColor(int r, int g, int b)
    {
        screenGraphics.setColor(0xff000000 | r << 16 | g << 8 | b);
    }

    static final int clipX(Graphics g)
    {
        return g.getClipX();
    }

    static final int clipY(Graphics g)
    {
        return g.getClipY();
    }

    static final int clipWidth(Graphics g)
    {
        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g)
    {
        return g.getClipHeight();
    }

    private static void setClipRect(Graphics g, int x, int y, int size, int height)
    {
        g.setClip(x, y, size, height);
    }

    static final boolean isValid(Graphics g)
    {
        return g != null;
    }

    private static void drawLineOnCanvas(int i, int j, int k, int l)
    {
        drawLine(screenGraphics, i, j, k, l);
    }

    static final void drawLine(Graphics g, int i, int j, int k, int l)
    {
        g.drawLine(i, j, k, l);
    }

    static final void fillRect(Graphics g, int i, int j, int k, int l)
    {
        g.fillRect(i, j, k, l);
    }

    /**
     * Trims the source rectangle to the image before drawing. srcX -5 with width 20 becomes srcX 0
     * with width 15, and on a 100-wide image srcX 90 with width 20 becomes width 10.
     */
    private static void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor)
    {
        if(srcX < 0)
        {
            width += srcX;
            srcX = 0;
        }
        if(srcX + width >= image.getWidth())
            width += image.getWidth() - (srcX + width);
        if(srcY < 0)
        {
            height += srcY;
            srcY = 0;
        }
        if(srcY + height >= image.getHeight())
            height += image.getHeight() - (srcY + height);
        if(height > 0 && width > 0)
            try
            {
                screenGraphics.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 20);
            }
            catch(Exception exception) { }
    }

    /**
     * The flag tells createRGBImage whether to keep the alpha byte of each pixel.
     */
    static final Image createImage(int p[], int j, int k, boolean b)
    {
        return Image.createRGBImage(p, j, k, b);
    }

    /**
     * Untransformed form of drawTransformedPixels.
     */
    static final void drawPixels(Graphics g, int[] pixels, int j, int k, int l, int i1, int j1, int k1, boolean flag)
    {
        drawTransformedPixels(g, pixels, j, k, l, i1, j1, k1, flag, true, 0);
    }

    /**
     * Optionally reorders pixels through ImageTools, then splits offset into a source column and
     * row, so offset 35 with scanlength 16 gives column 3, row 2. Drawing to screenGraphics3 is
     * bounded by the screen size, and any other target by the right and bottom edges of its clip.
     */
    static final void drawTransformedPixels(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean flag, boolean flag1,
                                            int transform)
    {
        if(transform != 0)
        {
            // Bit 4 of the transform swaps width and height
            if((transform & 4) != 0)
            {
                int temp = width;
                width = height;
                height = temp;
                // After the swap the transformed rows are read as the new width long.
                scanlength = width;
            }
            pixels = ImageTools.transformPixels(pixels, width, height, transform);
        }
        if(g == screenGraphics3)
        {
            int i2 = offset % scanlength;
            int k2 = offset / scanlength;
            drawPixelsClipped(g, screenWidth, screenHeight, pixels, scanlength, i2, k2, x, y, width, height, flag);
        } else
        {
            int i1 = g.getClipX();
            int l1 = g.getClipY();
            int j2 = g.getClipWidth();
            int l2 = g.getClipHeight();
            int j3 = offset % scanlength;
            int l3 = offset / scanlength;
            drawPixelsClipped(g, i1 + j2, l1 + l2, pixels, scanlength, j3, l3, x, y, width, height, flag);
        }
    }

    /**
     * Returns early when the target rectangle, or screenGraphics's clip (whatever g is), lies
     * wholly outside 0..limit. Otherwise it trims the left and top by moving offset into the
     * array, and the right and bottom by shrinking the size. Example: x -4 with width 20 gives
     * offset +4, width 16 and x 0.
     */
    private static void drawPixelsClipped(Graphics g, int limitX, int limitY, int pixels[], int scanlength, int srcX, int srcY, int x, int y, int width, int height, boolean flag)
    {
        int offset = srcX + srcY * scanlength;
        if(x >= limitX || x + width <= 0 || y >= limitY || y + height <= 0) return;

        int clipLeft = screenGraphics.getClipX();
        int clipTop = screenGraphics.getClipY();
        int clipW = screenGraphics.getClipWidth();
        int clipH = screenGraphics.getClipHeight();
        if(clipLeft >= limitX || clipLeft + clipW <= 0 || clipTop >= limitY || clipTop + clipH <= 0) return;

        if(x <= 0)
        {
            offset -= x;
            width += x;
            x = 0;
        }
        if(x + width >= limitX)
            width = limitX - x;
        if(y + height >= limitY)
            height = limitY - y;
        if(y <= 0)
        {
            offset -= y * scanlength;
            height += y;
            y = 0;
        }
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, flag);
    }

    /**
     * Decodes one value. In the header byte, bits 0-2 give the kind (0 byte[], 1 short[], 2 int[],
     * higher values nested arrays), bit 3 selects a 16-bit length over an 8-bit one, and the high
     * nibble gives the element width or, for nested arrays, the depth. Example: 0x1A is an int[]
     * with a 16-bit length and 16-bit elements. Any read error at this level returns null.
     */
    private static Object readObject(InputStream stream)
    {
        Object res = null;
        try
        {
            int header = readUnsignedByte(stream), type = header >> 4, element = header & 7;
            int len = (header & 8) != 0 ? readUnsignedShort(stream) : readUnsignedByte(stream);

            switch(element)
            {
                case 0: // byte[]
                {
                    byte[] b = new byte[len];
                    for(int i = 0; i < len; ++i)
                        b[i] = (byte) readUnsignedByte(stream);
                    res = b;
                    break;
                }

                case 1: // short[]
                {
                    short[] w = new short[len];
                    if(type == 0) // byte-sized elements
                        for(int i = 0; i < len; ++i)
                            w[i] = (byte) readUnsignedByte(stream);
                    else
                        for(int i = 0; i < len; ++i)
                            w[i] = (short) readUnsignedShort(stream);
                    res = w;
                    break;
                }

                case 2: // int[]
                {
                    int[] w = new int[len];
                    if(type == 0) // byte-sized elements
                    {
                        for(int i = 0; i < len; ++i)
                            w[i] = (byte) readUnsignedByte(stream);
                    } else if(type == 1) // short-sized elements
                    {
                        for(int i = 0; i < len; ++i)
                        {
                            // The cast sign-extends, so 0xFFFF is stored as -1.
                            w[i] = (short) readUnsignedShort(stream);
                        }
                    } else // int-sized elements
                    {
                        for(int i = 0; i < len; ++i)
                        {
                            w[i] = readInt(stream);
                        }
                    }
                    res = w;
                    break;
                }

                default: // nested arrays
                {
                    Object[] buffer;
                    // Kinds 4-7 map by their low two bits, and kind 7 falls into the int case.
                    // Type 2 makes one more level of arrays, and any other type makes two.
                    switch(element & 3)
                    {
                        case 0: // byte[][]
                            buffer = type == 2 ? new byte[len][] : new byte[len][][];
                            break;

                        case 1: // short[][]
                            buffer = type == 2 ? new short[len][] : new short[len][][];
                            break;

                        default:
                        case 2: // int[][]
                            buffer = type == 2 ? new int[len][] : new int[len][][];
                            break;
                    }
                    for(int i = 0; i < len; ++i)
                        buffer[i] = readObject(stream);
                    res = buffer;
                    break;
                }
            } //-- switch: element

        } //-- try
        catch(Exception e)
        {
        }
        return res;
    }

    /**
     * bytesRead counts only real bytes; -1 at end of stream is returned uncounted.
     */
    private static int readUnsignedByte(InputStream stream)
        throws IOException
    {
        int res = stream.read();
        if(res >= 0) bytesRead++;
        return res;
    }

    private static int readUnsignedShort(InputStream stream)
        throws IOException
    {
        return (readUnsignedByte(stream) & 0xff) | ((readUnsignedByte(stream) & 0xff) << 8);
    }

    private static int readInt(InputStream stream)
        throws IOException
    {
        return (readUnsignedByte(stream) & 0xff) | ((readUnsignedByte(stream) & 0xff) << 8) | ((readUnsignedByte(stream) & 0xff) << 16) |
               ((readUnsignedByte(stream) & 0xff) << 24);
    }

    /**
     * Same loop as readBytes but on the given stream; bytesRead grows by the full length.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length)
    {
        int n = 0;
        int remaining = length;
        try
        {
            while(remaining > 0)
            {
                int read = stream.read(buffer, n, remaining);
                remaining -= read;
                n += read;
            }
        }
        catch(Exception exception)
        {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Format: an int count N, then N end offsets, then the bytes, all little-endian. It returns
     * the memory the table holds, the byte array plus 4 bytes per offset: N=3 with offsets 5, 9,
     * 12 gives 12 + 16 = 28.
     */
    private static int readStringTable(InputStream stream)
    {
        try
        {
            tableCount = readInt(stream);
            stringOffsets = new int[tableCount + 1];
            for(int i = 1; i < tableCount + 1; i++)
            {
                stringOffsets[i] = readInt(stream);
            }
            stringBytes = new byte[stringOffsets[tableCount]];
            readFully(stream, stringBytes, 0, stringBytes.length);
        }
        catch(Exception e)
        {
        }
        return stringBytes.length + ((tableCount + 1) << 2);
    }

    /**
     * Decodes with encoding (UTF-8 by default). An empty entry, an index out of range and a decode
     * error all give null.
     */
    private static String lookupString2(int i)
    {
        try
        {
            int len = stringOffsets[i + 1] - stringOffsets[i];
            if(len == 0) return null;
            return new String(stringBytes, stringOffsets[i], len, encoding);
        } catch(Exception e)
        {
        }
        return null;
    }

    /**
     * Clears the cache entries before dropping the arrays and resets the count to 0.
     */
    private static void releaseStringTable()
    {
        if(stringCache != null)
        {
            for(int i = 0; i < tableCount; i++)
                stringCache[i] = null;
            stringCache = null;
        }
        stringOffsets = null;
        stringBytes = null;
        tableCount = 0;
    }

    /**
     * Refills the tile only when the colour changes or the tile does not exist yet, so repeating a
     * colour costs nothing. The value is drawn as ARGB with alpha on, so 0x80FF0000 paints
     * half-transparent red.
     */
    public static void setTintColor(int i)
    {
        if(i != fillValue || fillColors2 == null)
        {
            fillValue = i;
            if(fillColors2 == null)
                fillColors2 = new int[16 * 16];
            for(int k = 16 * 16; k > 0;)
            {
                int[] local_fill_colors2 = fillColors2;
                local_fill_colors2[--k] = i;
            }

        }
    }

    /**
     * Intersects the rectangle with the clip, fills it under a temporary clip, then puts the old
     * clip back. Example: clip 0,0,240,302 and rectangle 230,10,20,5 give 230,10,10,5.
     */
    public static void fillTiledRect(Graphics g, int i, int j, int k, int l)
    {
        int i1 = g.getClipX();
        int j1 = g.getClipY();
        int k1 = g.getClipWidth();
        int l1 = g.getClipHeight();
        int i2 = i > i1 ? i : i1;
        int j2 = j > j1 ? j : j1;
        int k2 = (i + k) < (i1 + k1) ? (i + k) : (i1 + k1);
        int l2 = (j + l) < (j1 + l1) ? (j + l) : (j1 + l1);
        k2 -= i2;
        l2 -= j2;
        if(k2 <= 0 || l2 <= 0) return;

        setClipRect(g, i2, j2, k2, l2);
        // Under 256 pixels the area fits in the 256-entry tile, so one drawRGB with scanlength k2
        // covers it; 10x5 reads 50 entries.
        if(k2 * l2 < 256)
        {
            drawPixels(g, fillColors2, 0, k2, i2, j2, k2, l2, true);
        } else
        {
            // Large areas are covered with 16x16 tiles
            int y = j2 + l2;
            int x = i2 + k2;
            // Tiles may run past the right and bottom edges and rely on the temporary clip; a
            // width of 40 takes tiles at +0, +16 and +32.
            for(k2 = i2; k2 < x; k2 += 16)
            {
                for(l2 = j2; l2 < y; l2 += 16)
                    drawPixels(g, fillColors2, 0, 16, k2, l2, 16, 16, true);

            }
        }
        setClipRect(g, i1, j1, k1, l1);
    }

    /**
     * Fills i,j,k,l with lines whose colour runs linearly from i1 to j1. k1 sets the direction: 4
     * runs right to left, 8 left to right, 16 bottom to top and 32 top to bottom, and other values
     * draw nothing. Channels step in 16.16 fixed point: red 0 to 255 across width 256 has span 255
     * and step 65536, so each line adds 1. The span is size minus 1, so the width or height along
     * the gradient must exceed 1.
     */
    public static void drawGradientRect(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        int i2 = i1 >> 16 & 0xff;
        int j2 = i1 >> 8 & 0xff;
        int k2 = i1 & 0xff;
        int l2 = j1 >> 16 & 0xff;
        int i3 = j1 >> 8 & 0xff;
        int j3 = j1 & 0xff;
        int i4 = l2 - i2;
        int j4 = i3 - j2;
        int k4 = j3 - k2;
        // Inclusive right and bottom edges.
        int l4 = i + k - 1;
        int i5 = j + l - 1;
        // Start channels shifted into 16.16 fixed point; the shift right by 16 in each loop takes
        // the integer part.
        int l5 = i2 << 16;
        int i6 = j2 << 16;
        int j6 = k2 << 16;
        if(k1 == 4)
        {
            int k9 = l4 - i;
            int i10 = (i4 << 16) / k9;
            int j10 = (j4 << 16) / k9;
            int k10 = (k4 << 16) / k9;
            int i2a;
            for(i2a = l4; i2a >= i; i2a--)
            {
                setRgbColor(l5 >> 16, i6 >> 16, j6 >> 16);
                drawLineOnCanvas(i2a, j, i2a, i5);
                l5 += i10;
                i6 += j10;
                j6 += k10;
            }

            return;
        }
        if(k1 == 8)
        {
            int l9 = l4 - i;
            int j10 = (i4 << 16) / l9;
            int k10 = (j4 << 16) / l9;
            int l10 = (k4 << 16) / l9;
            int j2a;
            for(j2a = i; j2a <= l4; j2a++)
            {
                setRgbColor(l5 >> 16, i6 >> 16, j6 >> 16);
                drawLineOnCanvas(j2a, j, j2a, i5);
                l5 += j10;
                i6 += k10;
                j6 += l10;
            }

            return;
        }
        if(k1 == 16)
        {
            int i10 = i5 - j;
            int l10 = (i4 << 16) / i10;
            int i11 = (j4 << 16) / i10;
            int j11 = (k4 << 16) / i10;
            int k2a;
            for(k2a = i5; k2a >= j; k2a--)
            {
                setRgbColor(l5 >> 16, i6 >> 16, j6 >> 16);
                drawLineOnCanvas(i, k2a, l4, k2a);
                l5 += l10;
                i6 += i11;
                j6 += j11;
            }

            return;
        }
        if(k1 == 32)
        {
            int j10 = i5 - j;
            int i11 = (i4 << 16) / j10;
            int j11 = (j4 << 16) / j10;
            int k11 = (k4 << 16) / j10;
            int l2a;
            for(l2a = j; l2a <= i5; l2a++)
            {
                setRgbColor(l5 >> 16, i6 >> 16, j6 >> 16);
                drawLineOnCanvas(i, l2a, l4, l2a);
                l5 += i11;
                i6 += j11;
                j6 += k11;
            }

        }
    }

}
