import com.hellomoto.fullscreen.FullCn;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {

	public static InputStream	resourceStream;
	public static boolean		loaded	= false;
	public static byte[][]		spriteData;
	public static short[][]	charMaps, levelData;
	public static Animation[]	animations2	= null;
	public static InputHandler	cursor		= new InputHandler(null);
	// Image/tile bank
	public static Image[][]	images		= null;
	public static Image[]		bgImages	= null;
	public static Image[]		bandImages	= null;
	public static byte[][]		tileData	= null;
	public static int[][]		actorStats	= null;

	public static int				playerIndex;

	public static Graphics	canvasGraphics	= null;																	// 绘图对象
	public static int				clockTicks		= 0;
	public static int						scrollX				= 0;
	public static boolean					animating			= true;
	public static int				menuIndex			= 0;
	public static int				blinkTimer			= 0;
	public static int				counter				= 0;

	public static InputHandler			hud	= new InputHandler(null);

	public static int				alphaLevel;
	public static byte				facing;
	public static int				pendingCount	= 0;

	public static int	comboCount2	= 0;

	public static int	level	= 0;

	public static short	flashTimer	= 0;

	public static int		bonus				= 0;
	public static byte		animationFrame	= (byte) 2;
	public static int[][]	positions		= (int[][]) null;															// 显示数字定位数据
	public static byte[][]	slotOffset		= (byte[][]) null;
	public static byte[]	saveBuffer		= null;																	// 每个数字的精灵表ID
	public static byte[]	delays			= null;																	// 每个数字的延迟时间
	public static byte		activeCount		= (byte) 0;																// 当前被使用的数字数量
	public static int		currentIcon			= -1;
	public static byte		chapter				= (byte) 0;
	public static byte[]	frameTable			= null;																// 当前资源载入表
	public static int		enemyCount			= 0;																	// 资源载入正在处理的对象指针
	public static byte		gaugeLevel			= 0;

	public static Sprite	player		= null;

	public static int		cameraY		= 0;
	public static short	hpMax		= 0;
	public static short	mpMax		= 0;

	public static Sprite[]		enemies			= null;
	public static Sprite[]		bullets			= null;
	public static Sprite[]		itemSprites			= null;
	public static Sprite[]		bulletSprites			= null;
	public static Sprite[]		barriers			= null;
	public static Sprite[]		bosses			= null;
	public static Sprite[]		shots		= null;
	public static Sprite[]		activeSprites		= null;
	public static byte[][]		animFrames			= (byte[][]) null;
	public static short[][][]	animFrameData		= (short[][][]) null;
	public static short[]		groupIds			= null;

	public static byte[]	groupCounts		= null;

	public static Sprite[]	effects		= null;

	public static Image[][]	bigFrames		= (Image[][]) null;
	public static Animation[]	oldAnimations	= null;
	public static Image[]		oldTilesets		= null;
	public static Image[]		iconImages		= null;
	public static byte[][]		idMap			= (byte[][]) null;

	public static int[][]	colorRows	= (int[][]) null;
	public static int[]	frameIds			= null;
	public static int[]	rowIds			= null;

	public static short[][][]	bossFrames		= (short[][][]) null;

	public static byte[][]	oldAnimFrames	= (byte[][]) null;
	public static int		baseX;
	public static int		baseY;
	public static int		cellW;																			// 加载文件计算的值
	// Input handling
	public static byte[]	keyCodes		= new byte[] { 0, 1, 2, 3, 4 };
	public static byte[]	inputBuffer	= new byte[10];																// 键盘缓冲池
	public static byte[]	keyState	= new byte[10];																// 按键状态

	public static byte	gameState	= (byte) 0;
	public static byte	bombCount;
	public static int	bestScore;

	public static final void advanceStage() {
		bombCount++;

		// bombCount is capped at 3. A capped gain returns without setting redraw bit 16.
		if (bombCount > 3) {
			bombCount = 3;
			return;
		}

		// alphaLevel holds dirty bits: 2 gauge, 4 score, 8 popup and 16 bombs.
		alphaLevel |= 16;
	}

	/** 道力增加 */
	public static final void increaseGauge() {

		// A negative gauge restarts at 0 before the gain, so -3 becomes 2.
		if (animationFrame < 0) {
			animationFrame = (byte) 0;
		}
		animationFrame += 2;
		if (animationFrame > 25) {
			animationFrame = (byte) 25;
		}
		alphaLevel |= 2;

		if (updateGaugeLevel()) {
			showPopup(29);
		}
	}

	/** 计算槽代数 */
	public static final boolean updateGaugeLevel() {

		byte oldLevel = gaugeLevel;

		// Gauge 0-3 is level 0, 4-6 is 1, 7-10 is 2, 11-14 is 3, 15-19 is 4, and 20 or more is 5.
		// The method returns true only when the level changes.
		if (animationFrame < 4) {
			gaugeLevel = (byte) 0;
		} else if (animationFrame < 7) {
			gaugeLevel = (byte) 1;
		} else if (animationFrame < 11) {
			gaugeLevel = (byte) 2;
		} else if (animationFrame < 15) {
			gaugeLevel = (byte) 3;
		} else if (animationFrame < 20) {
			gaugeLevel = (byte) 4;
		} else {
			gaugeLevel = (byte) 5;
		}

		if (oldLevel != gaugeLevel) {
			return true;
		}

		return false;
	}

	/** 道力减少 */
	public static final void decreaseGauge() {
		animationFrame--;
		// Dropping below -6 ends play through gameState 35, with no redraw flag.
		if (animationFrame < -6) {
			gameState = 35;
			return;
		}
		alphaLevel |= 2;

		// These values are each one below a threshold in updateGaugeLevel (4, 7, 11, 15, 20).
		// Stepping down by one keeps gaugeLevel in step without recomputing it, so both lists must
		// change together.
		if (animationFrame == 3 || animationFrame == 6
				|| animationFrame == 10 || animationFrame == 14
				|| animationFrame == 19) {
			gaugeLevel--;
			showPopup(30);
		}
	}

	/** 绘制道力槽 */
	public static final void drawGauge() {

		int width = 0;
		int color = 0;

		// 分隔线
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(-4, 110 - 1, 64, 9);
		canvasGraphics.drawLine(0, 108, 128, 108);
		// 槽子背景
		canvasGraphics.setColor(0xa0a0a0);
		canvasGraphics.drawRect(2 - 1, 112 - 2, 29 * 2, 4);

		int offset = 0;

		// The segment widths 3+3+4+4+5+6 add up to 25, the cap set in increaseGauge. Each unit is
		// 2 pixels wide, with one extra pixel per segment index as a gap. For example, segment 2
		// starts at offset 6, x = 2 + 12 + 2 + 1 = 17.
		for (int index = 0; index < 6; index++) {
			switch (index) {
			case 0:
				color = 0xffffff;
				width = 3;
				break;
			case 1:
				color = 0xfff5a7;
				width = 3;
				break;
			case 2:
				color = 0xffed64;
				width = 4;
				break;
			case 3:
				color = 0xffb60d;
				width = 4;
				break;
			case 4:
				color = 0xf8893f;
				width = 5;
				break;
			case 5:
				color = 0xff0000;
				width = 6;
				break;

			default:
				break;
			}
			// The track is drawn only for segments below animationFrame + 6. At 0 and above all
			// six show, and at -6 none do. While the gauge is negative its colour follows bit 4 of
			// bestScore.
			if (index < animationFrame + 6) {
				if (animationFrame < 0) {
					if ((bestScore & 4) != 0) {
						canvasGraphics.setColor(0xffff00);
					} else {
						canvasGraphics.setColor(0x000000);
					}
				} else {
					canvasGraphics.setColor(0x505050);
				}
				canvasGraphics.fillRect(2 + offset * 2 + index + 1, 112,
						width * 2, 1);
			}
			canvasGraphics.setColor(color);
			for (int unit = offset; unit < animationFrame
					&& unit < offset + width; unit++) {
				canvasGraphics.fillRect(2 + unit * 2 + index + 1, 112, 2, 1);
			}
			offset += width;
		}
	}

	public static final void addHealth(int amount) {
		bestScore += amount * 10;
		alphaLevel |= 4;
	}

	public static final void removeHealth(int amount) {
		bestScore -= amount * 10;
		if (bestScore < 0)
			bestScore = 0;

		alphaLevel |= 4;
	}

	public static final void addSlot(byte type, int x, int y) {

		// At most 6 slots exist, matching the arrays built in loadStage(0). Further calls are
		// dropped.
		if (activeCount < 6) {
			// The position is clamped to x 81 and y 96. With those values the offsets become 2 +
			// 17/21 = 2 and -2 + (-87/19) = -6, since Java division truncates toward zero.
			positions[activeCount][0] = x < 100 - 19 ? x : 100 - 19;
			positions[activeCount][1] = y < 105 - 9 ? y : 105 - 9;
			slotOffset[activeCount][0] = (byte) (2 + (98 - positions[activeCount][0])
					/ 21);
			slotOffset[activeCount][1] = (byte) (-2 + (9 - positions[activeCount][1])
					/ 19);
			saveBuffer[activeCount] = type;
			delays[activeCount] = (byte) 5;
			activeCount++;
		}
	}

	public static final void showPopup(int id) {
		currentIcon = id;
		flashTimer = (short) 5;
		alphaLevel |= 8;
		// Bit 256 is set by drawPopup while a red full-screen popup is showing. Replacing that
		// popup sets every low dirty bit so the whole screen is redrawn.
		if ((alphaLevel & 256) == 256) {
			alphaLevel &= 255;
			alphaLevel |= 255;
		}
	}

	public static final void drawPopup() {
		// Bit 256 lives only until the next draw. It is set again below only while a red popup is
		// visible.
		alphaLevel &= 255;
		if (flashTimer < 0) {
			currentIcon = -1;
		}

		if (currentIcon >= 0) {
			// The popup alternates between its colour and black whenever bit 2 of flashTimer
			// changes.
			if ((flashTimer & 2) == 2) {
				switch (currentIcon) {
				case 25:

				case 33:

					canvasGraphics.setColor(0xff0000);
					alphaLevel |= 256;
					break;

				case 31:

				case 32:

				case 34:

					canvasGraphics.setColor(0xfafa00);
					break;

				case 35:

					canvasGraphics.setColor(0xfad500);
					break;

				case 36:

					canvasGraphics.setColor(0xfaaf00);
					break;

				case 37:

					canvasGraphics.setColor(0xfa8600);
					break;

				case 38:

					canvasGraphics.setColor(0xfa6400);
					break;

				case 26:
					canvasGraphics.setColor(0xa5a4a3);

					break;

				case 27:
					canvasGraphics.setColor(0x0021ff);
					break;
				case 28:
					canvasGraphics.setColor(0xff007d);
					break;

				case 29:
					canvasGraphics.setColor(0xbd03bd);
					break;

				case 30:
					canvasGraphics.setColor(0xff0000);
					break;
				}
			} else {
				canvasGraphics.setColor(0);
			}

			// 全屏特效时补上四周的边框
			if (currentIcon == 25 || currentIcon == 33) {
				alphaLevel |= 255;
				canvasGraphics.setClip(0, 0, 128, 9);
				canvasGraphics.fillRect(0, 0, 128, 9);
				canvasGraphics.setClip(0, 108, 128, -14);
				canvasGraphics.fillRect(0, 108, 128, -14);
				canvasGraphics.setClip(0, 0, -1, 116);
				canvasGraphics.fillRect(0, 0, -1, 116);
				canvasGraphics.setClip(129, 0, -1, 116);
				canvasGraphics.fillRect(129, 0, -1, 116);
				alphaLevel |= 2;
			}

			canvasGraphics.setClip(62, 106, 55, 20);
			canvasGraphics.fillRect(62, 109, 55, 20);
			// spriteData is indexed by popup id, so ids 25 to 38 must exist in it.
			drawText(spriteData[currentIcon], 1, 88, 105, 17);
		} else {
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(60, 109, 128, 9);
		}
	}

	/** 雷达 */
	public static final void drawRadar() {

		int index;
		int x = 0;
		int y = 0;

		// Positions are in 8.8 fixed point. The sin and cos results are scaled by 10 per step.
		x = player.x + player.offset[0] << 8;
		y = player.y + player.offset[1] << 8;

		int slope = computeAngle((hpMax << 8) - x, (mpMax << 8) - y);
		int dx = (sinLookup(slope) * 10 * 256) >> 8;
		int dy = (cosLookup(slope) * 10 * 256) >> 8;

		for (int i = 0; i < 13; i++) {
			x += (dx);
			y += (dy);

			if (i == (facing) || i == (facing + 2)) {
				canvasGraphics.setColor(0xff67ff);
				index = 3;
				x -= 3;
				y -= 3;
			} else if (i == (facing + 1)) {
				canvasGraphics.setColor(0xffffff);
				index = 4;
				x -= 2;
				y -= 2;
			} else {
				canvasGraphics.setColor(0x921aa6);
				index = 2;
			}

			canvasGraphics.fillRect(x >> 8, y >> 8, index, index);
		}

		canvasGraphics.setColor(0);

		// The highlight cycles through the 13 dots, 0 to 12.
		if (animating) {
			facing++;
			if (facing == 13) {
				facing = 0;
			}
		}
	}

	public final void keyPressed(int keyCode) {

		byte action = keyToAction(keyCode);
		// A positive keyState counts how long a key has been held, and a negative one marks a
		// released key. A key that is already held is ignored, so keyRepeated has no effect while
		// it stays down.
		if (keyState[action] > 0) {
			return;
		}

		byte saved = keyState[action];
		// Only one key may be held at a time. Every other held key is turned into released before
		// this one is set to 1.
		for (byte slot = 0; slot < 10; slot++) {
			if (keyState[slot] > 0) {
				keyState[slot] *= -1;
			}
		}
		keyState[action] = saved;
		if (keyState[action] < 0) {
			keyState[action] = 0;
		}

		// 170 - 44 = 126 keeps the count inside a signed byte.
		if (keyState[action] < 170 - 44) {
			keyState[action]++;
		}
	}

	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {

		byte action = keyToAction(keyCode);
		if (keyState[action] > 0) {
			// Negating the count keeps how long the key was held.
			keyState[action] *= -1;
		}
	}

	/**
	 * Converts a key code or game action into an internal action code.
	 * 
	 * @param keyCode
	 *            keyCode or game action
	 * @return internal action code
	 */
	private byte keyToAction(int keyCode) {
		switch (keyCode) {
		case 35:
		case 42:
		case 48:
			return 0;
		case 49:
			return 2;
		case 50:
			return 6;
		case 51:
			return 3;
		case 52:
			return 5;
		case 53:
			return 1;
		case 54:
			return 4;
		case 55:
			return 3;
		case 56:
			return 7;
		case 57:
			return 2;
		case -1:
			return 6;
		case -2:
			return 5;
		case -5:
			return 4;
		case -6:
			return 7;
		case -22:
		case 22:
			return 8;
		case -21:
		case 21:
			return 9;
		case -20:
			return 1;
		}
		// Keys with no direct mapping fall back to the game action. Anything still unknown shares
		// action 0. All results stay within the 10 entries of keyState.
		switch (getGameAction(keyCode)) {
		case FIRE:
			return 1;
		case LEFT:
			return 5;
		case UP:
			return 6;
		case RIGHT:
			return 4;
		case DOWN:
			return 7;
		default:
			return 0;
		}
	}

	/**
	 * Clears all key states, buffered or otherwise.
	 */
	public static final void clearKeys() {
		for (int index = 0; index < 10; index++) {
			inputBuffer[index] = (byte) 0;
			keyState[index] = (byte) 0;
		}
	}

	public static final void loadFonts() {

		charMaps = new short[2][];
		levelData = new short[2][4];
		openResource("/FONT.pak");

		seekResource(0);

		try {

			// Each section holds a little-endian count, the highest code, 4 offsets and then count
			// codes. The table is sized to highest code + 1, and codes left unmapped stay -1.
			for (int section = 0; section < 2; section++) {

				// 载入字信息
				short width =
						(short) (resourceStream.read() & 0xff | (resourceStream
								.read() & 0xff) << 8);
				// LUT
				charMaps[section] =
						new short[(resourceStream.read() & 0xff | (resourceStream
								.read() & 0xff) << 8) + 1];

				// 每个语言的字库定位数据
				for (int idx = 0; idx < 4; idx++) {
					levelData[section][idx] =
							(short) (resourceStream.read() & 0xff | (resourceStream
									.read() & 0xff) << 8);
				}
				for (int idx = 0; idx < charMaps[section].length; idx++) {
					charMaps[section][idx] = -1;
				}
				for (int idx = 0; idx < width; idx++) {
					charMaps[section][resourceStream.read() & 0xff
							| (resourceStream.read() & 0xff) << 8] = (short) idx;
				}
			}
		} catch (Exception ex) {
		}
	}

	public static final void loadStage(int stage) {
		switch (stage) {
		case 0:

			hud.mode = 1;

			// Ids 44 to 48 built here are the image entries that step 2 carries over into the new
			// bank.
			buildTextLabel("+2 s", 44);
			buildTextLabel("+3 s", 45);
			buildTextLabel("+4 s", 46);
			buildTextLabel("+5 s", 47);
			buildTextLabel(new String(spriteData[24]), 48);

			hud.mode = 0;

			// These buffers back addSlot and hold 6 entries each.
			positions = new int[6][2];
			slotOffset = new byte[6][2];
			saveBuffer = new byte[6];
			delays = new byte[6];

			images[0][1] = null;
			images[40][0] = null;
			images[41][0] = null;
			images[42][0] = null;
			images[43][0] = null;

			for (int idx = 0; idx < (int) 1; idx = idx + 1) {
				images[26][idx] = null;
			}

			if (animations2[26] != null) {
				animations2[26].release();
			}
			cursor.data = null;
			cursor.buffer = null;
			break;

		case 1:
			colorRows = actorStats;
			loadLevel();
			break;

		case 2:

			if (activeSprites == null) {
				activeSprites = new Sprite[14];
			}
			if (shots == null) {
				shots = new Sprite[10];
			}
			// The pools are reused across stages. Each sprite is reset to inactive and registered
			// with its list.
			for (int idx = 0; idx < (int) 10; idx = idx + 1) {
				if (shots[idx] == null) {
					shots[idx] = new Sprite(5);
				}
				shots[idx].active = false;

				addToList(12, shots[idx]);
			}

			if (enemies == null) {
				enemies = new Sprite[18];
			}
			for (int idx = 0; idx < (int) 18; idx = idx + 1) {
				if (enemies[idx] == null) {
					enemies[idx] = new Sprite(7);
				}
				enemies[idx].active = false;

				addToList(7, enemies[idx]);
			}

			if (bullets == null) {
				bullets = new Sprite[12];
			}
			for (int idx = 0; idx < (int) 12; idx = idx + 1) {
				if (bullets[idx] == null) {
					bullets[idx] = new Sprite(5);
				}
				bullets[idx].active = false;

				addToList(8, bullets[idx]);
			}

			if (itemSprites == null) {
				itemSprites = new Sprite[40];
			}
			for (int idx = 0; idx < (int) 40; idx = idx + 1) {
				if (itemSprites[idx] == null) {
					itemSprites[idx] = new Sprite(5);
				}
				itemSprites[idx].active = false;

				addToList(9, itemSprites[idx]);
			}

			if (bulletSprites == null) {
				bulletSprites = new Sprite[16];
			}
			for (int idx = 0; idx < (int) 16; idx = idx + 1) {
				if (bulletSprites[idx] == null) {
					bulletSprites[idx] = new Sprite(2);
				}
				bulletSprites[idx].active = false;

				addToList(10, bulletSprites[idx]);
			}

			if (barriers == null) {
				barriers = new Sprite[6];
			}
			for (int idx = 0; idx < (int) 6; idx = idx + 1) {
				if (barriers[idx] == null) {
					barriers[idx] = new Sprite(2);
				}
				barriers[idx].active = false;

				addToList(11, barriers[idx]);
			}

			if (bosses == null) {
				bosses = new Sprite[10];
			}
			for (int idx = 0; idx < (int) 10; idx = idx + 1) {
				if (bosses[idx] == null) {
					bosses[idx] = new Sprite(15);
				}
				bosses[idx].active = false;

				addToList(13, bosses[idx]);
			}

			int length = actorStats.length;

			// The previous banks are kept in the old* fields before new ones are allocated. Only
			// the entries copied below survive into the new bank.
			oldTilesets = bgImages;
			bgImages = new Image[length];
			iconImages = bandImages;
			bandImages = new Image[length];
			idMap = tileData;
			tileData = new byte[length][];

			bigFrames = images;
			images = new Image[49][];
			images[0] = bigFrames[0];
			images[29] = bigFrames[29];
			images[41] = bigFrames[41];

			for (int idx = 44; idx < 49; idx++) {
				images[idx] = bigFrames[idx];
			}

			oldAnimations = animations2;
			animations2 = new Animation[39];
			animations2[0] = oldAnimations[0];
			animations2[29] = oldAnimations[29];

			bossFrames = animFrameData;
			animFrameData = new short[76][][];
			oldAnimFrames = animFrames;
			animFrames = new byte[76][];

			groupIds = new short[6];
			groupCounts = new byte[6];
			effects = new Sprite[6];
			break;

		case 3:
			loadMathTables();
			break;

		case 4:
			// The players are closed and memory is collected before tracks 6 to 14 are loaded.
			closePlayers();
			System.gc();
			for (int idx = 6; idx < 15; idx++) {
				playMusic(idx);
			}
			break;
		}
	}

	public static final void loadTile(int number) {

		// Each frameTable entry is two bytes: the low 5 bits of the first give the resource type,
		// its top 3 bits give cellW, and the second byte gives the id. For example, 0x43 gives
		// type 3 with cellW 2.
		baseX = frameTable[number * 2] & 0x1f;
		baseY = frameTable[number * 2 + 1];
		cellW = (frameTable[number * 2] & 0xe0) >> 5 & 0x1f;

		switch (baseX) {
		// 瓦片纹理！
		case 0:
			// Type 0 does not advance enemyCount, so the type 1 entry that follows shares this
			// slot.
			frameIds[enemyCount] = baseY;
			if (bgImages[enemyCount] != null) {
				break;
			}
			bgImages[enemyCount] =
					loadPakImage("/TILESET.pak", baseY, 0, 0);
			break;

		// 地图
		case 1:
			rowIds[enemyCount] = baseY;

			if (baseY != -1) {
				if (tileData[enemyCount] != null) {
					enemyCount++;
					break;
				}
				loadPakSection("/TILEMAP.pak", enemyCount, baseY);
				// The band image is 14 cells of 10 pixels wide and as tall as the map's row count.
				bandImages[enemyCount] =
						Image
								.createImage(14 * 10,
										actorStats[enemyCount][3] * 10);
			} else {
				// A map id of -1 takes its size from the tileset image in the same slot, 10 pixels
				// per cell. The type 0 entry for this slot must therefore come first, because type
				// 0 never advances enemyCount.
				actorStats[enemyCount][2] =
						bgImages[enemyCount].getWidth() / 10;
				actorStats[enemyCount][3] =
						bgImages[enemyCount].getHeight() / 10;
				tileData[enemyCount] = null;
				bandImages[enemyCount] = null;
			}
			enemyCount++;
			break;

		// ANIM : 单位动态
		case 2:
			// Types 2, 3 and 4 skip ids that are already loaded, including entries carried over by
			// loadStage(2).
			if (animations2[baseY] != null) {
				break;
			}

			animations2[baseY] = new Animation();
			openStreamed("/ANIM.pak");
			animations2[baseY].load(baseY);
			break;

		// SPRITE
		case 3:
			if (images[baseY][0] != null) {
				break;
			}
			openStreamed("/SPRITE.pak");
			if (baseY == 2 || baseY == 3 || baseY == 25) {
				// Ids 2, 3 and 25 pick their frame from keyCodes by chapter. Frame 0 is used once
				// the index runs past the table.
				if (toCellCount(chapter) < keyCodes.length) {
					images[baseY][0] =
							loadPakImageFrame("/SPRITE.pak", baseY,
									keyCodes[toCellCount(chapter)], 2,
									cellW);
				} else {
					images[baseY][0] =
							loadPakImageFrame("/SPRITE.pak", baseY, 0, 2,
									cellW);
				}
			} else {
				loadPakImageFrame("/SPRITE.pak", baseY, 0, 1, cellW);
			}
			break;

		case 4:
			if (animFrameData[baseY] != null)
				break;
			openStreamed("/SCRIPT.pak");

			loadScripts(baseY);

			break;
		}
	}
}
