import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen	extends FullCn implements Runnable
{
	
	public static boolean loaded;
	public static InputStream is;
	public static short[][] pal;
	public static byte[][] m_pixelMap;
	public static Animation[] currentFrames;
	public static InputHandler m_inputHandler;
	public static Image[][] m_blockTiles;
	public static Graphics bufferGraphics;
	public static Image[] m_actors;
	public static Image[] m_bgImages;
	public static byte[][] m_mapRows;
	public static int[][] m_actorData;
	public static int m_numActors;
	public static int m_playerIndex;
	public static Graphics canvasGraphics;
	public static int m_tapPositionY;
	public static int count;
	public static int[] sin;
	public static int[] cos;
	public static int[] tan;
	public static int scan;
	public static int currentScreenIndex;
	public static int m_tapPosition;
	public static int currentScreenY;
	public static int textOffsetX;
	public static byte chapter;
	public static byte[] m_levelData;
	public static short[][][] m_animData;
	public static short[][] m_actorConstants;
	public static short[][] treasureData;
	public static short[][] m_animFrames;
	public static int recordIndex;
	public static int flashCount;
	public static Sprite pika;
	public static Sprite barad;
	public static Sprite raichu;
	public static byte[][] pokemon;
	public static short[][][] imaExp;
	public static Image[][] imaImage;
	public static Animation[] imaAnim;
	public static Image[] imaActors;
	public static Image[] imaBgImages;
	public static byte[][] imaMapRows;
	public static int[][] imaInt;
	public static int[] imaActorIds;
	public static int[] imaMapIds;
	public static short[][][] imaShort;
	public static byte[][] imaScript;
	public static byte[] keyDraw;
	public static int intPoke;
	static {
		loaded = false;
		m_inputHandler = new InputHandler(null);
		m_animData = (short[][][])null;
		textOffsetX = -1;
		keyDraw = new byte[] {0, 1, 2, 3, 4};
	}
	
	// Restores level resources from the cached tables, driven by the
	// (type, id) pairs of the current level.
	public static final void loadImage() {
		for (int entry = 0; entry < m_levelData.length / 2; ++entry) {
			int type = m_levelData[entry * 2] & 0x1F;
			// id is a signed byte, so values above 127 arrive negative.
			byte id = m_levelData[entry * 2 + 1];
			intPoke = 3000 + 100 * type;
			switch (type) {
			case 0:
				if (imaActors == null) {
					break;
				}
				for (int n = 0; n < imaActorIds.length; ++n) {
					if (id == imaActorIds[n]) {
						// Actor entries do not advance recordIndex, so an actor lands in the slot
						// of the next type-1 entry.
						m_actors[recordIndex] = imaActors[n];
					}
				}
				break;
			case 1:
				if (imaMapRows == null) {
					// Every type-1 entry advances recordIndex, even when nothing is restored or id
					// is -1, so slot numbers stay tied to entry order.
					++recordIndex;
					break;
				}
				if (id != -1) {
					for (int n = 0; n < imaMapIds.length; ++n) {
						if (id == imaMapIds[n]) {
							m_mapRows[recordIndex] = imaMapRows[n];
							m_bgImages[recordIndex] = imaBgImages[n];
							m_actorData[recordIndex][2] = imaInt[n][2];
							m_actorData[recordIndex][3] = imaInt[n][3];
						}
					}
				}
				++recordIndex;
				break;
			case 2:
				if (imaAnim == null) {
					break;
				}
				currentFrames[id] = imaAnim[id];
				break;
			case 3:
				if (imaImage == null) {
					break;
				}
				if (id == 2 || id == 3 || id == 25) {
					byte group;
					// A chapter group outside keyDraw counts as group 0, and chapter 0 is compared
					// against group 0.
					if (getChapterGroup(chapter) < keyDraw.length) {
						group = keyDraw[getChapterGroup(chapter)];
					}
					else {
						group = 0;
					}
					byte previousGroup;
					if (chapter - 1 >= 0 && getChapterGroup(chapter - 1) < keyDraw.length) {
						previousGroup = keyDraw[getChapterGroup(chapter - 1)];
					}
					else {
						previousGroup = 0;
					}
					// The chapter group changed, so the cached images of this sprite are dropped.
					if (group != previousGroup) {
						if (id == 2) {
							if (pika != null && pika.frameSet != null) {
								pika.frameSet.images = null;
							}
						}
						else if (id == 3) {
							if (raichu != null && raichu.frameSet != null) {
								raichu.frameSet.images = null;
							}
						}
						else if (barad != null && barad.frameSet != null) {
							barad.frameSet.images = null;
						}
						// The slot stays null and the break skips the restore below, so no cached
						// tiles are put back for ids 2, 3 or 25 when the group changes.
						m_blockTiles[id] = null;
						break;
					}
				}
				m_blockTiles[id] = imaImage[id];
				break;
			case 4:
				if (imaShort == null) {
					break;
				}
				imaExp[id] = imaShort[id];
				pokemon[id] = imaScript[id];
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Same as getPakImageEx with numFrames 0.
	 */
	public static final Image getPakImage(
			String string,
			int index,
			int n,
			int aId) {
		return getPakImageEx(string,index,n,aId,0);
	}
	
	/**
	 * Renders string into a 28x10 scratch image (45 wide when align is 48). The result is stored
	 * in m_blockTiles[align][0], cropped at the last non-black column.
	 */
	public static final void initFont(
			String string,
			int align) {
		int intFont = 28;
		int textWidth = 0;
		if (align == 48) {
			intFont = 45;
		}
		Image imgFont = Image.createImage(intFont,10);
		Graphics linelist = canvasGraphics;
		// canvasGraphics is pointed at the scratch image for the drawString call and restored at
		// the end.
		canvasGraphics = imgFont.getGraphics();
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0,0,intFont,10);
		int[] rgbData = new int[intFont * 10];
		drawString(string,0,0,-2,20);
		imgFont.getRGB(rgbData,0,intFont,0,0,intFont,10);
		for (int x = intFont; x > 0; --x) {
			for (int y = 0; y < 10; ++y) {
				if ((rgbData[x + intFont * y] & 0xFFFFFF) != 0) {
					textWidth = x;
					break;
				}
			}
			if (textWidth != 0) {
				break;
			}
		}
		int[] rgb = new int[textWidth * 10];
		for (int x = 0; x < textWidth; ++x) {
			for (int y = 0; y < 10; ++y) {
				// Black pixels become fully transparent and all others fully opaque, so the black
				// fill acts as the background key.
				if ((rgbData[x + intFont * y] & 0xFFFFFF) == 0) {
					rgb[x + textWidth * y] = (rgbData[x + intFont * y] & 0xFFFFFF);
				}else{
					rgb[x + textWidth * y] = (rgbData[x + intFont * y] | 0xFF000000);
				}
			}
		}
		m_blockTiles[align][0] = null;
		m_blockTiles[align][0] = Image.createRGBImage(rgb,textWidth,10,true);
		canvasGraphics = linelist;
	}
	
	/**
	 * Builds one image from a pak record laid out as three little-endian 16-bit lengths (header,
	 * tail, frame), the header bytes, the tail bytes, a 16-bit frame count, then the frames. The
	 * buffer is assembled as header, chosen frame, tail, so each frame decodes as a complete
	 * image.
	 */
	public static final Image getPakImageEx(
			String aFileName,
			int index,
			int n,
			int aId,
			int numFrames) {
		Image image;
		try {
			openPakMethod(aFileName);
			if (count == -1) {
				findPakImage(index);
			}else{
				findPakExImage(index);
			}
			int headerLength = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
			int tailLength = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
			int frameLength = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
			byte[] array = new byte[headerLength + frameLength + tailLength];
			if (is.read(array,0,headerLength) != headerLength) {
				return null;
			}
			// The tail goes to the end of the buffer now, leaving the middle free for the frame
			// read below.
			if (is.read(array,headerLength + frameLength,tailLength) != tailLength) {
				return null;
			}
			int frameTotal = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8);
			if (count != -1) {
				// With count in use, the stream stays open and count tracks the bytes consumed up
				// to frame n. For example, header 100, tail 20, frame 50 and n 2 add 100+20+150+8
				// = 278.
				count += headerLength + tailLength + frameLength * (n + 1) + 8;
			}
			// An n equal to frameTotal is not rejected here; only a larger n returns null.
			if (frameTotal < n) {
				return null;
			}
			if (n != 0) {
				is.skip((long)(frameLength * n));
			}
			if (is.read(array,headerLength,frameLength) != frameLength) {
				return null;
			}
			image = Image.createImage(array,0,headerLength + frameLength + tailLength);
			// Bit 0 alone stores the image in slot 0 of the tile row. Bits 0 and 1 together store
			// it in slot n. Without bit 0, nothing is stored.
			if ((aId & 0x1) != 0 && (aId & 0x2) == 0) {
				for (int j = 0;j<1;j++)
					m_blockTiles[index][j] = image;
			}
			else if ((aId & 0x1) != 0 && (aId & 0x2) != 0) m_blockTiles[index][n] = image;
		}catch (Exception exception) {
			return null;
		}
		// The stream is closed only when count is -1; in counting mode, later reads continue from
		// where this one stopped.
		if (count == -1) {
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			}catch (Exception exception) {
			}
			System.gc();
		}
		return image;
	}
	
	/**
	 * Reads the LEVEL.pak entry for chapter. The stream is left open, and a read error leaves the
	 * tables partly filled.
	 */
	public static final void loadForm() {
		short keyValue = 0;
		short timeValue = 0;
		short frameCount = 0;
		short kind = 0;
		openPakMethod("/LEVEL.pak");
		findPakImage(chapter);
		try {
			// This is a single byte, so there are at most 255 (type, id) pairs.
			short entryCount = (short)(is.read());
			m_levelData = new byte[entryCount * 2];
			is.read(m_levelData);
			short actorCount = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			m_numActors = actorCount;
			m_actorData = new int[actorCount][];
			int index;
			for (index = 0; index < actorCount; ++index){
				m_actorData[index] = new int[11];
			}
			m_playerIndex = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			m_animData = new short[actorCount][][];
			for (index = 0; index < actorCount; ++index) {
				keyValue = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				timeValue = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				// The player's key value goes to field 7 and every other actor's to field 8; the
				// unused field is zeroed.
				if (index == m_playerIndex) {
					m_actorData[index][7] = keyValue;
					m_actorData[index][8] = 0;
				}else{
					m_actorData[index][8] = keyValue;
					m_actorData[index][7] = 0;
				}
				// Scaled by 10, so a stored 12 becomes 120.
				m_actorData[index][9] = timeValue * 10;
				frameCount = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				m_animData[index] = new short[frameCount][];
				for (int frame = 0; frame < frameCount; ++frame) {
					m_animData[index][frame] = new short[3];
					for (byte field = 0; field < 3; ++field) {
						m_animData[index][frame][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
				}
			}
			// Runs after the actor loop because it reads the player's field 7, which is set there.
			setKey(m_actorData[m_playerIndex][7]);
			short constantCount = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			m_actorConstants = new short[constantCount][];
			for (index = 0; index < constantCount; ++index) {
				m_actorConstants[index] = new short[8];
				for (byte field = 0; field < 8; ++field) {
					m_actorConstants[index][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				}
			}
			short treasureCount = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			treasureData = new short[treasureCount][];
			for (index = 0; index < treasureCount; ++index) {
				treasureData[index] = new short[4];
				for (byte field = 0; field < 4; ++field) {
					treasureData[index][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				}
			}
			short animCount = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			m_animFrames = new short[animCount][];
			for (int i = 0; i < animCount; ++i) {
				kind = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				// Each kind has a fixed number of 16-bit fields after the kind. An unknown kind
				// reads nothing and leaves its row null.
				switch (kind) {
				case 2:
					byte field = 0;
					m_animFrames[i] = new short[13];
					m_animFrames[i][0] = (short)kind;
					for (field = 1; field <= 12; ++field) {
						m_animFrames[i][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
					break;
				case 3:
					field = 0;
					m_animFrames[i] = new short[14];
					m_animFrames[i][0] = (short)kind;
					for (field = 1; field <= 13; ++field) {
						m_animFrames[i][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
					break;
				case 4:
					field = 0;
					m_animFrames[i] = new short[5];
					m_animFrames[i][0] = (short)kind;
					for (field = 1; field <= 4; ++field) {
						m_animFrames[i][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
					break;
				case 5:
					field = 0;
					m_animFrames[i] = new short[3];
					m_animFrames[i][0] = (short)kind;
					for (field = 1; field <= 2; ++field) {
						m_animFrames[i][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
					break;
				case 6:
					field = 0;
					m_animFrames[i] = new short[6];
					m_animFrames[i][0] = (short)kind;
					for (field = 1; field <= 5; ++field) {
						m_animFrames[i][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
					break;
				case 7:
					field = 0;
					m_animFrames[i] = new short[9];
					m_animFrames[i][0] = (short)kind;
					for (field = 1; field <= 8; ++field) {
						m_animFrames[i][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
					break;
				case 8:
				case 9:
					m_animFrames[i] = new short[2];
					m_animFrames[i][0] = (short)kind;
					m_animFrames[i][1] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					break;
				case 0:
					field = 0;
					m_animFrames[i] = new short[9];
					m_animFrames[i][0] = (short)kind;
					for (field = 1; field <= 8; ++field) {
						m_animFrames[i][field] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
					}
				default:
				}
			}
		}catch (Exception exception) {
		}
	}
	
	public static final void checkCanSkipThis(
			String aFileName,
			int aId,
			int bId) {
		try {
			openPakMethod(aFileName);
		}catch (Exception exception) {
		}
		loadForm(aId,bId);
	}
	
	/**
	 * Reads a map record from the already open stream. It expects three bytes of 10, two ignored
	 * bytes and a 16 before width and height. Any mismatch returns with the actor's map and size
	 * unchanged.
	 */
	public static final void loadForm(
			int aId,
			int bId) {
		int marker = 0;
		int width = 0;
		int height = 0;
		findPakImage(bId);
		try {
			if (is.read() != 10) {
				return;
			}
			if (is.read() != 10) {
				return;
			}
			if (is.read() != 10) {
				return;
			}
			is.read();
			is.read();
			marker = (byte)(is.read());
			if (marker != 16) {
				return;
			}
			width = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			height = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			m_actorData[aId][2] = width;
			m_actorData[aId][3] = height;
			m_mapRows[aId] = new byte[width * height];
			is.read(m_mapRows[aId]);
		}catch (Exception exception) {
		}
	}
	
	/**
	 * Reads SCRIPT.pak entry aId: a count, four 16-bit fields per entry, then a body whose length
	 * is the sum of fields 1 to 3 across all entries.
	 */
	public static final void loadPal(
			int aId) {
		byte[] array = null;
		openPakMethod("/SCRIPT.pak");
		if (count == -1) {
			findPakImage(aId);
		}else{
			findPakExImage(aId);
		}
		try {
			short entryCount = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			int total = 0;
			short[][] entries = new short[entryCount][];
			for (int index = 0; index < entryCount; ++index) {
				entries[index] = new short[4];
				entries[index][0] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				entries[index][1] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				entries[index][2] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				entries[index][3] = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				total += entries[index][1] + entries[index][2];
				total += entries[index][3];
			}
			array = new byte[total];
			is.read(array);
			if (count != -1) {
				// For example, two entries (a, 10, 4, 6) and (b, 3, 0, 1) give a total of 24 and
				// advance count by 2+16+24 = 42.
				count += 2 + entryCount * 8 + total;
			}
			pokemon[aId] = array;
			imaExp[aId] = entries;
		}catch (Exception exception) {
		}
		if (count == -1) {
			intPoke = 205;
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			}catch (Exception exception) {
			}
		}
	}
	
	/**
	 * Rows are length-prefixed. On a read error, the rows read so far are returned and the rest
	 * stay null. The stream is always closed.
	 */
	public static final byte[][] readTableEx(
			int aId) {
		byte[][] array = (byte[][])null;
		openPakMethod("/TEXT.pak");
		findPakImage(aId);
		try {
			short rowCount = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
			array = new byte[rowCount][];
			for (int index = 0; index < rowCount; ++index) {
				short rowLength = (short)(is.read() & 0xFF | (is.read() & 0xFF) << 8);
				byte[] row = new byte[rowLength];
				is.read(row);
				array[index] = row;
			}
		}catch (Exception exception) {
		}
		try {
			if (is != null) {
				is.close();
			}
			is = null;
		}catch (Exception exception) {
		}
		return array;
	}
	
	/**
	 * Entries 0, 1 and 2 of MATH.pak each hold 257 little-endian 32-bit values.
	 */
	public static final void loadTable() {
		try {
			openPakMethod("/MATH.pak");
			findPakImage(0);
			sin = new int[257];
			for (int index = 0; index < 257; ++index) {
				sin[index] = (is.read() & 0xFF | (is.read() & 0xFF) << 8) | ((is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
			}
			intPoke = 206;
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			}catch (Exception exception) {
			}
			sin[128] = -256;
			findPakImage(1);
			cos = new int[257];
			for (int index = 0; index < 257; ++index) {
				cos[index] = (is.read() & 0xFF | (is.read() & 0xFF) << 8) | ((is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
			}
			intPoke = 207;
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			}catch (Exception exception) {
			}
			findPakImage(2);
			tan = new int[257];
			for (int index = 0; index < 257; ++index) {
				tan[index] = (is.read() & 0xFF | (is.read() & 0xFF) << 8) | ((is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 24);
			}
			intPoke = 208;
			try {
				if (is != null) {
					is.close();
				}
				is = null;
			}catch (Exception exception) {
			}
		}catch (Exception exception) {
		}
	}
	
	public static final void clearTable() {
		sin = null;
		cos = null;
		tan = null;
	}
	
	/**
	 * The mask keeps angle in 0..255 and wraps negatives, so -1 reads index 255; index 256 is
	 * never read here.
	 */
	public static final int wsin(
			int angle) {
		return sin[angle & 0xFF];
	}
	
	public static final int wcos(
			int angle) {
		return cos[angle & 0xFF];
	}
	
	/**
	 * Approximates, in 256ths of a turn, the angle whose tangent is ratio/256. It is added to base
	 * for ratios up to 256 and subtracted from limit above that. Ratio 0 gives base, 256 gives
	 * base+33, and 512 gives limit-19.
	 */
	public static final int get(
			int base,
			int limit,
			int ratio) {
		if (ratio <= 256) {
			return base + 256 * ratio / (1536 + 432 * ratio * ratio / 65536);
		}
		return limit - ratio * 256 / (432 + ratio * ratio * 6 / 256);
	}
	
	// Angle of the vector (x, y) on a 256-step circle.
	public static final int angleOf(
			int x,
			int y) {
		// Directions are 0 for +x, 64 for +y, 128 for -x and 192 for -y; (0, 0) gives 0. The shift
		// needs |y| below 2^23 to stay in int range.
		if (x > 0) {
			if (y > 0) {
				return get(0,64,(y << 8) / x);
			}
			if (y == 0) {
				return 0;
			}
			// When |y|*256 is below x, get returns 0, and this yields 256 rather than 0.
			return 256 - get(0,64,(-y << 8) / x);
		}
		if (x == 0) {
			if (y > 0) {
				return 64;
			}
			if (y == 0) {
				return 0;
			}
			return 192;
		}
		if (y > 0) {
			return 128 - get(0,64,(-y << 8) / x);
		}
		if (y == 0) {
			return 128;
		}
		return get(128,192,(y << 8) / x);
	}
	
}
