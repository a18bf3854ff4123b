/*
 * A J2ME canvas whose static state and helpers cover key tracking, reading entries from a chunked
 * resource archive, decoding tagged binary arrays and string tables, and drawing with manual
 * clipping. Key events map each device code to a small slot and update a per-slot counter. Archive
 * reads follow a fixed order: loadResource reads the index and chunk 0's offset table, then
 * readBytes calls seekEntry to switch chunks, reopen or skip forward, and return the entry bytes.
 * These methods share resourceStream, streamPosition, currentChunk and blockOffsets, so
 * interleaving other reads on resourceStream moves the archive position. Most drawing goes through
 * the static gr, and some helpers take an explicit Graphics instead.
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

public final class GameState extends Canvas implements Runnable
{

	static int MAX_SCREEN;

	public static int score;

	static boolean active;

	static TextRenderer mainBank;
	static TextRenderer altBank;

	static int difficulty2;

	static int mapHeight2;
	static int mapWidth2;
	static int cameraX;
	static int cameraY;
	static int viewX;
	static int viewY;
	static int frameCounter;

	static TextRenderer activeBank;

	static int[] tileData;
	static int[] layerData;
	static int[] objectData;

	static short[] tileMap;
	static short[] tileAttributes;

	static Entity firstEntity;
	static Entity secondEntity;
	static Entity thirdEntity;

	static Image offscreenImage;
	static Graphics offscreenGraphics;

	static int[][][] palette;

	static short pageCount;

	public static Graphics gr = null;
	private static Graphics backGraphics = null;

	private static int screenWidth = 240;
	private static int screenHeight = 320;

	private static Display display;
	private static MIDlet midlet;
	static GameState instance;

	/**
	 * Per-slot key state indexed by keyIndex: keyCodes is updated by the key events, flagTable is
	 * what isKeyDown and isKeyFresh read.
	 */
	private static byte[] flagTable;
	private static byte[] keyCodes;

	private static int cursorX2;

	/**
	 * Both tables map an Integer key code to a slot index. keyCodeMap is consulted before
	 * keyCharMap.
	 */
	private static Hashtable keyCodeMap;
	private static Hashtable keyCharMap;

	/**
	 * clearKeys resets slots 0 to 23, so both key arrays must hold at least this many entries.
	 */
	private static int bufferSize = 24;

	private static Random random2;

	private static String currentResourceName;
	private static InputStream resourceStream;
	/**
	 * Selects the stream source in openStream: 1 opens a class resource, 3 wraps resourceData from
	 * resourceDataOffset, and any other value yields no stream.
	 */
	private static int loadMode;
	private static byte[] resourceData;
	private static int resourceDataOffset;
	/**
	 * Bytes consumed from the current stream since it was opened. seekEntry compares it with an
	 * entry's offset to choose between skipping forward and reopening.
	 */
	private static int streamPosition;
	/**
	 * Entry count of the whole archive, needed to size the last chunk's offset table.
	 */
	private static short totalEntries;
	/**
	 * Byte offsets of the current chunk's entries, with one extra trailing value so that entry i
	 * spans blockOffsets[i] to blockOffsets[i + 1].
	 */
	private static int[] blockOffsets;
	private static short chunkCount;
	/**
	 * Global index of the first entry in each chunk, in ascending order.
	 */
	private static short[] chunkStarts;
	private static int currentChunk;
	/**
	 * First byte of the most recently sought entry, stripped from the data that readBytes returns.
	 */
	static int entryHeader;
	private static boolean entryFlag;
	private static byte[] skipBuffer;

	/**
	 * Short byte strings loaded once by loadStrings and decoded on demand by getString.
	 */
	private static byte[][] textEntries;

	/**
	 * Running count of bytes consumed through the readStream helpers.
	 */
	private static int bytesRead = 0;
	private static int stringCount;
	private static String charsetName = "UTF-8";
	private static byte[] stringData;
	/**
	 * Holds stringCount + 1 end offsets with element 0 left at 0, so string i occupies stringData
	 * from stringOffsets[i] up to stringOffsets[i + 1].
	 */
	private static int[] stringOffsets;
	private static String[] stringCache;

	private static int fillColor;
	/**
	 * A 256-int buffer (16x16 pixels) filled with fillColor and drawn by fillPatternRect.
	 */
	private static int[] fillPattern;

	/**
	 * Starts a press only when the slot is not already positive, so auto-repeat events leave it
	 * unchanged. A released slot at -3 is reset to 0 and becomes 1, which marks a fresh press.
	 */
	protected final void keyPressed( int keyCode ) {

		// Unmapped codes resolve to slot 0, so they all share one slot.
		int tmpKey = keyIndex( keyCode );
		
		if (keyCodes == null)
			return;

		if( keyCodes[tmpKey] > 0 ) return;
		
		if( keyCodes[tmpKey] < 0 ) keyCodes[tmpKey] = 0;		
		if( keyCodes[tmpKey] < 126 ) ++keyCodes[tmpKey];  
	}
	
	/**
	 * Negating keeps the magnitude: a held slot at 1 becomes -1, and keyPressed later restarts it
	 * from 0.
	 */
	protected final void keyReleased( int keyCode ) {

		int tmpKey = keyIndex( keyCode );

		if (keyCodes == null)
			return;

		// A negative counter marks a released key
		if( keyCodes[tmpKey] > 0 ) keyCodes[tmpKey] = (byte) -keyCodes[tmpKey];  		
	}

	/**
	 * Tries keyCodeMap and then keyCharMap, returning 0 when keyCodeMap is null or neither table
	 * has the code. The mapped value is narrowed to a byte, so slots must stay within byte range.
	 */
	private static byte keyIndex( int key ) {
	
		Integer tmpKey = new Integer( key );
		Integer keyValue = null;
		
		if (keyCodeMap == null)
			return 0;

		if( ( keyValue = (Integer) keyCodeMap.get( tmpKey ) ) != null ) {
						
			return (byte) keyValue.intValue();
		}

		if( ( keyValue = (Integer) keyCharMap.get( tmpKey ) ) != null ) {

			
			return (byte) keyValue.intValue();
		}
		
		return (byte) 0;
	}
	
	public static void clearKeys() {
		
		if (flagTable == null || keyCodes == null)
			return;
		
		for( int cnt = 0; cnt < bufferSize; ++cnt ) {
						
			flagTable[cnt] = 0;
			keyCodes[cnt] = 0;
		}
	}
	
	private static boolean isKeyDown( int index ) {

		// If 1 or higher: Key is pressed
		if (flagTable[index] > 0)
			return true;

		return false;
	}

	public static boolean isKeyFresh( int index ) {

		// Exactly 1: Key has just been pressed
		if (flagTable[index] == 1)
			return true;

		return false;
	}
	
	static final void setCursorX( int value ) {
		cursorX2 = value;
	}
	
	/**
	 * Returns a value from min up to but excluding max, and returns max when both are equal. For
	 * min 3 and max 7, dif is 4, rnd is 0 to 3 and the result is 3 to 6. random2 must be set
	 * before the first call.
	 */
	static int randomRange2( int min, int max ) {

		int dif = max-min;
		
		if (dif != 0) {

			int rnd = Math.abs( random2.nextInt() ) % dif;
			
			return min+rnd;
		}
		
		return max;
	}	
	
	static final int absValue( int value ) {

		if (value < 0)
			return -value;

		return value;
	}

	// Reads the little-endian offset table of the current chunk
	private static void loadBlockOffsets() {

		int size = 0;

		// Entry count in this chunk is the next chunk's start minus this one. The last chunk uses
		// totalEntries, so with chunkStarts {0, 40} and 55 entries, chunk 0 has 40 and chunk 1 has
		// 15.
		if (currentChunk == chunkCount - 1)
			size = totalEntries - chunkStarts[currentChunk];
		else
			size = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];

		// One extra slot holds the end offset of the last entry.
		blockOffsets = new int[size + 1];

		// Each offset is four bytes, least significant first.
		for( int cnt = 0; cnt < size + 1; ++cnt )
			blockOffsets[cnt] = ( ( readUnsignedByte() & 0xff ) | ( ( readUnsignedByte() & 0xff ) << 8) | ( ( readUnsignedByte() & 0xff ) << 16 ) | ( ( readUnsignedByte() & 0xff ) << 24 ) );
	}

	/**
	 * Resolves the name through the class loader of String, and getResourceAsStream returns null
	 * when the resource is absent.
	 */
	public static InputStream openResource( String aFilename ) {
	
		InputStream is = ( "" ).getClass().getResourceAsStream( aFilename );
		return is;
	}
	
	/**
	 * Reopens only when the name differs or either name is null. The same name keeps the open
	 * stream and its position. The header is a 16-bit entry count, a 16-bit chunk count, one
	 * 16-bit start per chunk, then chunk 0's offset table.
	 */
	static final void loadResource( String resourceName ) {

		loadMode = 1;
	
		String localName = resourceName;
	
		if (currentResourceName == null || localName == null || localName.compareTo( currentResourceName ) != 0) {
	
			closeStream();
	
			currentResourceName = localName;
			resourceData = null;
			resourceDataOffset = 0;
	
			resourceStream = openStream( currentResourceName );
	
			// Load index
			totalEntries = (short) readUnsignedShort();
			// The chunk count is stored in chunkCount and also sizes chunkStarts.
			chunkStarts = new short[chunkCount = (short) readUnsignedShort()];
	
			for( int cnt = 0; cnt < chunkCount; ++cnt )
				chunkStarts[cnt] = (short) readUnsignedShort();
	
			currentChunk = 0;
			loadBlockOffsets();
		}
	}
	
	private static InputStream openStream( String resourceName ) {

		InputStream is = null;
		String localName = resourceName;

		if (loadMode != 3) {

			if (loadMode != 2) {

				if (loadMode == 1)
					is = openResource( localName );
			}
		}
		else is = new ByteArrayInputStream( resourceData, resourceDataOffset, resourceData.length - resourceDataOffset );
		
		return is;
	}

	/**
	 * In mode 3 the backing byte array is also dropped, so resourceData must be set again before
	 * the next open.
	 */
	static final void closeStream() {
		
		closeCurrentStream();
		
		if (loadMode != 3)
			return;

		resourceData = null;
	}
	
	private static final void closeCurrentStream() {

		if (resourceStream != null) {

			try {
				resourceStream.close();
			} catch (Exception e) {
			}

			resourceStream = null;
		}

		// A new stream always starts at byte 0, so the position resets even when nothing was open.
		streamPosition = 0;
	}
	
	/**
	 * Scans chunkStarts downward for the last chunk starting at or before the entry. With
	 * chunkStarts {0, 40}, entry 45 lands in chunk 1 at local index 5. Returns the entry's size
	 * minus its header byte.
	 */
	private static int seekEntry( int offset ) {
 
		int i;
 		
		for( i = chunkCount - 1; i >= 0 && chunkStarts[i] > offset; --i );

		
		if (currentChunk != i) {

			currentChunk = i;

			closeStream();

			// Chunk 0 is the main resource. Clearing currentResourceName forces loadResource to
			// reread the header and chunk 0's table. Other chunks open as name + "." + number and
			// read only their own offset table.
			if (currentChunk == 0) {
				String name = currentResourceName;
				currentResourceName = null;
				loadResource( name );
			} else {
				resourceStream = openStream( currentResourceName + "." + currentChunk );
				loadBlockOffsets();
			}
		} else if (resourceStream == null) {
			if (currentChunk == 0) {
				String name = currentResourceName;
				currentResourceName = null;
				loadResource( name );
			} else resourceStream = openStream( currentResourceName + "." + currentChunk );
		}


		// Converts the global entry index into an index within this chunk's offset table.
		offset -= chunkStarts[currentChunk];

		int offset2 = blockOffsets[offset];
		int size = blockOffsets[offset + 1] - blockOffsets[offset];


		offset = offset2; 
		
		// Offsets are measured from the start of the chunk stream. streamPosition counts from the
		// same point, including the header and offset table already read.
		if (streamPosition != offset) {

			// Streams cannot seek backwards: reopen and skip from the start
			if (streamPosition > offset) {

				closeCurrentStream();

				// After a reopen the offset table is not read again; skipping from byte 0 to the
				// entry offset passes over it.
				if (currentChunk == 0)
					resourceStream = openStream( currentResourceName );
				else resourceStream = openStream( currentResourceName + "." + currentChunk );
			} else
				offset -= streamPosition;

			skipBytes( offset );
		}

		entryFlag = false;
		// An empty entry leaves entryHeader holding the previous entry's value.
		if (size > 0) {
			entryHeader = readUnsignedByte() & 0xff;
			--size;
		}

		return size;
	}
	
	static final byte[] readBytes( int offset ) {

		// For an entry whose span is 10 bytes, entryHeader takes the first byte and a 9-byte array
		// is returned.
		int size = seekEntry( offset );
		byte[] buffer = new byte[size];
		readFully( buffer, 0, buffer.length );
		
		return buffer;
	}

	/**
	 * Mode 3 uses skip on the in-memory stream and advances streamPosition itself. Other modes
	 * read and discard through readFully, which advances the position, so 600 bytes go as 256, 256
	 * and 88.
	 */
	private static void skipBytes( int bytes ) {

		if (bytes == 0)
			return;

		if (loadMode == 3) {

			streamPosition += bytes;

			try {
				while( bytes > 0 )
					bytes -= resourceStream.skip( bytes );
			} catch (Exception e) {
			}

			return;
		}

		if (skipBuffer == null)
			skipBuffer = new byte[256];

		while( bytes > 256 ) {

			readFully( skipBuffer, 0, 256 );

			bytes -= 256;
		}

		if (bytes > 0)
			readFully( skipBuffer, 0, bytes );
	}
	
	/**
	 * Advances streamPosition even when read reports end of stream. Exceptions leave the result at
	 * 0.
	 */
	private static int readUnsignedByte() {

		int data = 0;
		try {
			data = resourceStream.read();
		} catch (Exception e) {
		}

		++streamPosition;

		return data;
	}

	/**
	 * Little-endian 16-bit value built from two bytes.
	 */
	private static int readUnsignedShort() {

		return (readUnsignedByte() & 0xff) | ((readUnsignedByte() & 0xff) << 8);
	} 
	
	// Always fills the buffer from its start
	private static int readFully( byte[] b, int off, int len ) {

		int pos = 0;
		int remaining = len;

		try {
			while( remaining > 0 ) {

				int cnt = resourceStream.read( b, pos, remaining );
				remaining -= cnt;
				pos += cnt;
			}
		} catch (Exception e) {
		}

		// Adds the requested length, not the count actually read.
		streamPosition += len;

		return len;
	}

	/**
	 * Loads only once per run. Opens through the current loadMode and swaps resourceStream,
	 * restoring it afterwards. The layout is a one-byte count followed by length-prefixed byte
	 * strings, so there are at most 255 entries of at most 255 bytes each.
	 */
	private static void loadStrings( String fileName ) {

		if (textEntries != null)
			return;

		InputStream oldStream = resourceStream;
		resourceStream = openStream( fileName );

		textEntries = new byte[readUnsignedByte()][];
		
		for( int cnt = 0; cnt < textEntries.length; ++cnt ) {

			int size = readUnsignedByte();
			textEntries[cnt] = new byte[size];
			readFully( textEntries[cnt], 0, size );
		} 

		try {
			resourceStream.close();
		} catch( Exception e ) {
		}

		resourceStream = oldStream;
		
	}

	/**
	 * Decodes the entry as UTF-8. An index past the end or a decoding failure returns "".
	 * loadStrings must have run first.
	 */
	static String getString( int tileIndex ) {

		if (tileIndex >= textEntries.length)
			return "";

		try {
			return new String( textEntries[tileIndex], "UTF-8" );
		} catch( Exception e ) { }

		return "";
	}

	/**
	 * Packs the channels into one RGB value with opaque alpha.
	 */
	private static void setRgbColor( int r, int g, int b ) {

		gr.setColor( 0xff000000 | ( r << 16 ) | ( g << 8 ) | b );
	}

	/**
	 * The arguments are ignored, and the clip is always reset to the full 240x320 screen.
	 */
	static final void resetClip( int x, int y, int width, int height ) {

		setClipRect( gr, 0, 0, 240, 320 );
	}

	static final int clipXOf( Graphics g ) {

		return g.getClipX();
	}

	static final int clipYOf( Graphics g ) {

		return g.getClipY();
	}

	static final int clipWidthOf( Graphics g ) {

		return g.getClipWidth();
	}

	static final int clipHeightOf( Graphics g ) {

		return g.getClipHeight();
	} 

	static final void setClipRect( Graphics g, int x, int y, int width, int height ) {

		g.setClip( x, y, width, height );
	}

	static final boolean isGraphicsValid( Graphics g ) {

		if( g == null ) return false;
		else return true;
	}

	private static void drawLineOnScreen( int x0, int y0, int x1, int y1 ) {

		drawLine( gr, x0, y0, x1, y1 );
	}

	static final void drawLine( Graphics graphics, int x0, int y0, int x1, int y1 ) {

		graphics.drawLine( x0, y0, x1, y1 );
	}

	static final void fillRect( Graphics g, int x, int y, int width, int height ) {

		g.fillRect( x, y, width, height );
	}

	/**
	 * Clamps the source rectangle to the image before drawing. xSrc -4 with width 20 becomes xSrc
	 * 0 with width 16. The result is drawn through gr at the top-left anchor without any
	 * transform, whatever transform and flags are passed.
	 */
	static final void drawImageRegion( Image source, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int flags ) {

		if( xSrc < 0 ) {

			width += xSrc;
			xSrc = 0;
		}

		if( ( xSrc + width ) >= source.getWidth() )
			width += source.getWidth() - ( xSrc + width );

		if( ySrc < 0 ) {

			height += ySrc;
			ySrc = 0;
		}

		if( ( ySrc + height ) >= source.getHeight() )
			height += source.getHeight() - ( ySrc + height );

		if( ( height <= 0 ) || ( width <= 0 ) ) return;

				try 
				{
					gr.drawRegion( source, xSrc, ySrc, width, height, 0, xDest, yDest, Graphics.TOP | Graphics.LEFT );
				}
				catch(Exception e)
				{
				}
		 
	}
 
	static final Image createRGBImage( int[] rgb, int width, int height, boolean processAlpha ) {

		Image img = Image.createRGBImage( rgb, width, height, processAlpha );

		return img;
	}

	static final void drawRgb( Graphics g, int[] data, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha ) {

		drawRgbTransformed( g, data, offset, scanLength, x, y, width, height, processAlpha, true, 0 );
	}

	static final void drawRgbTransformed( Graphics g, int[] data, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean optOffset,
			int transform ) {

		// The pixel data is replaced by the array that TextRenderer.transformRgb returns.
		if( transform != 0 ) {

			// Transforms with bit 4 set swap the axes
			if( ( transform & 4 ) != 0 ) {

				// Transform bit 4 swaps the axes, so the width and height swap and the new width
				// becomes the row stride.
				int tmp = width;
				width = height;
				height = tmp;
				scanLength = width;
			}

			data = TextRenderer.transformRgb( data, width, height, transform );
		}

		if( g == backGraphics ) {

			// The flat offset is split into a source column and row using scanLength. The back
			// buffer is bounded by the screen size, while other targets are bounded by the right
			// and bottom edges of their clip.
			drawRgbClipped( g, screenWidth, screenHeight, data, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha );
			return;
		}

		drawRgbClipped( g, clipXOf( g ) + clipWidthOf( g ), clipYOf( g ) + clipHeightOf( g ), data, scanLength, offset % scanLength, offset / scanLength, x, y, width, height,
				processAlpha );
	}

	/**
	 * Draws nothing when the destination lies wholly outside 0..maxX by 0..maxY, or when gr's clip
	 * does. Off-screen left and top parts are trimmed by advancing the source offset.
	 */
	private static void drawRgbClipped( Graphics g, int maxX, int maxY, int[] data, int scanLength, int srcX, int srcY, int destX, int destY, int width, int height,
			boolean processAlpha ) {

		int offset = srcX + srcY * scanLength;

		if( ( destX >= maxX ) || ( destX + width <= 0 ) || ( destY >= maxY ) || ( destY + height <= 0 ) ) return;

		int prevX = gr.getClipX();
		int prevY = gr.getClipY();
		int prevW = gr.getClipWidth();
		int prevH = gr.getClipHeight();

		if( ( prevX >= maxX ) || ( prevX + prevW <= 0 ) || ( prevY >= maxY ) || ( prevY + prevH <= 0 ) ) return;

		// With destX -5, width 20 and stride 20, the offset advances by 5, width becomes 15 and
		// destX becomes 0.
		if( destX <= 0 ) {

			offset -= destX;
			width += destX;
			destX = 0;
		}

		if( destX + width >= maxX ) width = maxX - destX;

		if (destY + height >= maxY)
			height = maxY - destY;

		if (destY <= 0) {

			offset -= destY * scanLength;
			height += destY;
			destY = 0;
		}
		
		g.drawRGB( data, offset, scanLength, destX, destY, width, height, processAlpha );
	}
 
	/**
	 * Decodes one tagged value recursively. In the flag byte, the low 3 bits give the type, bit 3
	 * selects a 16-bit count over an 8-bit one, and the high nibble gives the element size. A flag
	 * of 0x12 means an int array with an 8-bit count whose elements are sign-extended 16-bit
	 * values. Any exception returns null for that level.
	 */
	private static Object readObject( InputStream source ) {

		Object object = null;

		try {
			int totalFlags = readStreamByte( source );

			int elementSize = totalFlags >> 4;
			int type = totalFlags & 7;
			int size = ( totalFlags & 0x08 ) != 0 ? readStreamShort( source ) : readStreamByte( source );

			switch( type ) {
			case 0:
				byte[] tmpByteArray = new byte[size];

				for( int i = 0; i < size; ++i )
					tmpByteArray[i] = (byte) readStreamByte( source );

				object = tmpByteArray;
				break;

			case 1:
				short[] tmpShortArray = new short[size];

				if( elementSize == 0 ) {
					for( int i = 0; i < size; ++i )
						tmpShortArray[i] = (byte) readStreamByte( source );
				} else {
					for( int i = 0; i < size; ++i )
						tmpShortArray[i] = (short) readStreamShort( source );
				}

				object = tmpShortArray;
				break;

			case 2:
				int[] tmpIntArray = new int[size];

				if( elementSize == 0 ) {
					for( int i = 0; i < size; ++i )
						tmpIntArray[i] = (byte) readStreamByte( source );
				} else if( elementSize == 1 ) {
					for( int i = 0; i < size; ++i )
						tmpIntArray[i] = (short) readStreamShort( source );
				} else {
					for( int i = 0; i < size; ++i )
						tmpIntArray[i] = readStreamInt( source );
				}

				object = tmpIntArray;
				break;

			default:
				Object[] tmpObjectArray = null;

				// Types 3 and above build arrays of nested objects, with type & 3 choosing byte,
				// short or int. An element size of 2 makes a 2-D array and any other size makes a
				// 3-D one.
				switch( type & 3 ) {
				case 0:
					tmpObjectArray = ( elementSize == 2 ) ? (Object[]) new byte[size][] : (Object[]) new byte[size][][];
					break;
				case 1:
					tmpObjectArray = ( elementSize == 2 ) ? (Object[]) new short[size][] : (Object[]) new short[size][][];
					break;
				default:
					tmpObjectArray = ( elementSize == 2 ) ? (Object[]) new int[size][] : (Object[]) new int[size][][];
					break;
				}

				for( int i = 0; i < size; ++i )
					tmpObjectArray[i] = readObject( source );

				object = tmpObjectArray;
				break;
			}
		} catch( Exception e ) {
		}

		return object;
	}

	private static int readStreamByte( InputStream is ) throws IOException {

		int ret;

		// Only successful reads are counted; end of stream returns -1 without counting.
		if( ( ret = is.read() ) >= 0 ) ++bytesRead;

		return ret;
	}

	private static int readStreamShort( InputStream is ) throws IOException {

		return (readStreamByte( is ) & 0xff) | ((readStreamByte( is ) & 0xff) << 8);
	}

	private static int readStreamInt( InputStream is ) throws IOException {

		return (readStreamByte( is ) & 0xff) | ((readStreamByte( is ) & 0xff) << 8) | ((readStreamByte( is ) & 0xff) << 16) | ((readStreamByte( is ) & 0xff) << 24);
	}

	// Always fills the buffer from its start
	private static int readStreamFully( InputStream is, byte[] b, int off, int len ) {

		int cnt = 0;
		int rem = len;

		try {

			while( rem > 0 ) {

				int rd = is.read( b, cnt, rem );
				rem -= rd;
				cnt += rd;
			}

		} catch( Exception e ) {
		}

		// Counts the requested length, not the bytes actually read.
		bytesRead += len;

		return len;
	}

	/**
	 * The layout is a 32-bit count, that many 32-bit end offsets, then the string bytes. It
	 * returns the bytes consumed: 3 strings totalling 30 bytes give 30 + 16 = 46.
	 */
	private static int readStringTable( InputStream is ) {

		try {

			stringOffsets = new int[( stringCount = readStreamInt( is ) ) + 1];

			for( int i = 1; i < stringCount + 1; ++i )
				stringOffsets[i] = readStreamInt( is );

			stringData = new byte[stringOffsets[stringCount]];
			readStreamFully( is, stringData, 0, stringData.length );

		} catch( Exception e ) {
		}

		return stringData.length + ( ( stringCount + 1 ) << 2 );
	}

	private static String getTableString( int index ) {

		try {

			int len = 0;

			// An empty slot yields null rather than an empty string, and a bad index also ends in
			// null through the catch.
			if( ( len = stringOffsets[index + 1] - stringOffsets[index] ) == 0 ) return null;

			String str = new String( stringData, stringOffsets[index], len, charsetName );

			return str;

		} catch( Exception e ) {
		}

		return null;
	}

	private static void clearStringTable() {

		if( stringCache != null ) {

			for( int i = 0; i < stringCount; ++i )
				stringCache[i] = null;

			stringCache = null;
		}

		stringOffsets = null;
		stringData = null;
		stringCount = 0;
	}

	public static void setFillColor( int rgb ) {

		// Refills the buffer only when the colour changes or on the first call.
		if( rgb != fillColor || fillPattern == null ) {

			fillColor = rgb;

			if( fillPattern == null ) fillPattern = new int[256];

			int i = 256;

			while( i > 0 )
				fillPattern[--i] = rgb;
		}
	}

	public static void fillPatternRect( Graphics g, int x, int y, int width, int height ) {

		int minX = g.getClipX();
		int minY = g.getClipY();
		int maxW = g.getClipWidth();
		int maxH = g.getClipHeight();

		// Intersects the requested rectangle with the current clip and then clips to that
		// intersection, so tiles that overhang are trimmed.
		int left = x > minX ? x : minX;
		int top = y > minY ? y : minY;
		int width2 = x + width < minX + maxW ? x + width : minX + maxW;
		int height2 = y + height < minY + maxH ? y + height : minY + maxH;

		width2 -= left;
		height2 -= top;

		if( width2 <= 0 || height2 <= 0 ) return;

		setClipRect( g, left, top, width2, height2 );

		// Areas under 256 pixels fit inside the buffer, so one draw uses the area's width as
		// stride. A 10x20 area is 200 pixels and takes this path.
		if( width2 * height2 < 256 ) drawRgb( g, fillPattern, 0, width2, left, top, width2, height2, true );
		else {

			// Tile the 16x16 pattern over the area
			int iw = 16;
			int ih = 16;
			int maxW2 = left + width2;
			int maxH2 = top + height2;

			for( int i = left; i < maxW2; i += iw )
				for( int j = top; j < maxH2; j += ih )
					drawRgb( g, fillPattern, 0, iw, i, j, iw, ih, true );
		}

		// Restores the clip that was in place before the call.
		setClipRect( g, minX, minY, maxW, maxH );
	}

	public static void fillGradientRect( int x, int y, int width, int height, int color1, int color2, int side ) {

		int r = ( color1 >> 16 ) & 0x000000ff;
		int g = ( color1 >> 8 ) & 0x000000ff;
		int b = color1 & 0x000000ff;
		int r2 = ( color2 >> 16 ) & 0x000000ff;
		int g2 = ( color2 >> 8 ) & 0x000000ff;
		int b2 = color2 & 0x000000ff;

		int rd = r2 - r;
		int gd = g2 - g;
		int bd = b2 - b;

		// Turns the width and height into inclusive right and bottom coordinates.
		width += x - 1;
		height += y - 1;

		// Color channels in 16.16 fixed point
		int r16 = r << 16;
		int g16 = g << 16;
		int b16 = b << 16;

		int xx, yy;

		// Steps each channel by the difference divided by (width - 1) in 16.16 fixed point, so 5
		// columns going from 0 to 255 reach 255 on the last one. LEFT starts color1 at the right
		// edge, while RIGHT starts it at the left. Any other side draws nothing.
		if( side == Graphics.LEFT ) {

			int width2 = width - x;
			int rts = ( rd << 16 ) / width2;
			int gts = ( gd << 16 ) / width2;
			int bts = ( bd << 16 ) / width2;

			xx = width;

			while( xx >= x ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( xx, y, xx, height );
				r16 += rts;
				g16 += gts;
				b16 += bts;

				--xx;
			}
		} else if( side == Graphics.RIGHT ) {

			int width2 = width - x;
			int rts = ( rd << 16 ) / width2;
			int gts = ( gd << 16 ) / width2;
			int bts = ( bd << 16 ) / width2;

			xx = x;

			while( xx <= width ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( xx, y, xx, height );
				r16 += rts;
				g16 += gts;
				b16 += bts;
				++xx;
			}
		} else if( side == Graphics.TOP ) {

			// TOP starts color1 at the bottom row, while BOTTOM starts it at the top row.
			int height2 = height - y;
			int rts = ( rd << 16 ) / height2;
			int gts = ( gd << 16 ) / height2;
			int bts = ( bd << 16 ) / height2;

			yy = height;

			while( yy >= y ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( x, yy, width, yy );
				r16 += rts;
				g16 += gts;
				b16 += bts;
				--yy;
			}
		} else if( side == Graphics.BOTTOM ) {

			int height2 = height - y;
			int rts = ( rd << 16 ) / height2;
			int gts = ( gd << 16 ) / height2;
			int bts = ( bd << 16 ) / height2;

			yy = y;

			while( yy <= height ) {

				setRgbColor( r16 >> 16, g16 >> 16, b16 >> 16 );
				drawLineOnScreen( x, yy, width, yy );
				r16 += rts;
				g16 += gts;
				b16 += bts;
				++yy;
			}
		}
	}

}
